/*
 * Builds a fresh snapshot from metadata and stored preferences on every call. The snapshot says
 * whether data may be sent and whether the consent dialog should appear.
 */
package jp.telvadex.tracking.android.permission;

import android.content.Context;
import android.content.SharedPreferences;

import jp.telvadex.tracking.android.code.MetaData;
import jp.telvadex.tracking.android.utils.Logger;
import jp.telvadex.tracking.android.utils.MetaDataProxy;

public class Status {

	private boolean send = true;
	private boolean showDialog = false;

	public final boolean isSend() {
		return send;
	}

	public final void setSend(boolean send) {
		this.send = send;
	}

	public final boolean isShowDialog() {
		return showDialog;
	}

	public final void setShowDialog(boolean showDialog) {
		this.showDialog = showDialog;
	}

	public static final Status getInstance(Context context) {
		Status status = new Status();
		try {

			final SharedPreferences sp = MetaDataProxy.getPreferences(context);
			String title = MetaDataProxy.getString(context, MetaData.alertTitle);
			// Titleが設定されていない場合、Dialog でない
			if (title == null || title.equals("")) {
				Logger.debug("SDK don't find Title ",null);
				status.setSend(true);
				status.setShowDialog(false);
				return status;
			}
			else {
				// Before any answer is stored, send defaults to false and show to true, so the
				// dialog appears and nothing is sent.
				status.setSend(sp.getBoolean(AbstractDialog.SEND_DATA, false));
				status.setShowDialog(sp.getBoolean(AbstractDialog.SHOW_FLG, true));
			}
		} catch (Exception e) {
			e.printStackTrace();
			// Any failure while reading blocks both sending and the dialog.
			status.setSend(false);
			status.setShowDialog(false);
		}
		return status;
	}
}
