/*
 * Adds the checkbox label and the close-button label to the dialog texts; each is read from
 * metadata and has a built-in default.
 */
package jp.telvadex.tracking.android.permission;

import android.content.Context;
import android.content.pm.PackageManager;

import jp.telvadex.tracking.android.code.MetaData;
import jp.telvadex.tracking.android.utils.MetaDataProxy;

public class ChecBoxItem extends AbstractItem {
    public ChecBoxItem(final Context pApplicationContext) throws PackageManager.NameNotFoundException {
        super(pApplicationContext);
    }

    public final String getDenySelection() {
        String meta = MetaDataProxy.getString(getContext(), MetaData.alertDenySelection);
        // A null or empty alertDenySelection falls back to the built-in label, and the close label
        // below falls back the same way.
        return meta == null || meta.equals("") ? "IMEIを送信しない" : meta;
    }

    public final String getPositiveButtonName() {
        String meta = MetaDataProxy.getString(getContext(), MetaData.alertButtonClose);
        return meta == null || meta.equals("") ? "閉じる" : meta;
    }

}
