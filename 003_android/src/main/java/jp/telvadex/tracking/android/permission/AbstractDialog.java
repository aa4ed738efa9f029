/*
 * Holds the two shared preference keys that both consent dialogs write and Status reads back.
 */
package jp.telvadex.tracking.android.permission;

public abstract class AbstractDialog {
	
	/**
	 * Dialog表示フラグ
	 */
    public static final String SHOW_FLG = "showedDialog";
    
	/**
	 * Dialog選択結果
	 */
    public static final String SEND_DATA = "sendData";

   
}
