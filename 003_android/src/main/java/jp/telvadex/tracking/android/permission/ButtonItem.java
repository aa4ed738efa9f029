/*
 * Adds yes and no button labels, read from metadata, to the shared dialog texts.
 */
package jp.telvadex.tracking.android.permission;

import android.content.Context;
import android.content.pm.PackageManager;

import jp.telvadex.tracking.android.code.MetaData;
import jp.telvadex.tracking.android.utils.MetaDataProxy;

public class ButtonItem extends AbstractItem {
	public ButtonItem(final Context context) throws PackageManager.NameNotFoundException {
		super(context);
	}

	public final String getPositiveButtonName() {
		String meta = MetaDataProxy.getString(getContext(), MetaData.alertButtonYes);
		// A null or empty value falls back to a default label; for example, an unset
		// alertButtonYes gives "OK". The negative label works the same way with "NG".
		return meta == null || meta.equals("") ? "OK" : meta;
	}

	public final String getNegativeButtonName() {
		String meta = MetaDataProxy.getString(getContext(), MetaData.alertButtonNo);
		return meta == null || meta.equals("") ? "NG" : meta;
	}

}
