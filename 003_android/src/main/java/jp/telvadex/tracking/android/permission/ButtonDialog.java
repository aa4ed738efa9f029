/*
 * Shows a two-button consent dialog built from the ButtonItem texts and stores the answer in
 * shared preferences. Status decides whether the dialog appears. Either button clears the show
 * flag, so Status reports no dialog on later calls. Only the positive button sets the send flag
 * and starts tracking through GrandConnector.
 */
package jp.telvadex.tracking.android.permission;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.widget.LinearLayout;
import android.widget.TextView;

import jp.telvadex.tracking.android.BrowserInterceptor;
import jp.telvadex.tracking.android.GrandConnector;
import jp.telvadex.tracking.android.utils.MetaDataProxy;

/**
 * 確認用Dialog（二択のみ）
 */
public class ButtonDialog extends AbstractDialog {

	/**
	 * Dialog表示
	 * @param activity
	 */
	final public void show(final Activity activity,final BrowserInterceptor interceptor) {
		try {
			final Context context = activity.getApplicationContext();
			final SharedPreferences sp = MetaDataProxy.getPreferences(context);
			Status status = Status.getInstance(context);
			// Status returns false when there is no title metadata or the dialog was already
			// answered, so nothing is shown.
			if (!status.isShowDialog()) {
				return;
			}

			final ButtonItem items = new ButtonItem(context);
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setTitle(items.getTitle());

			LinearLayout mainView = new LinearLayout(activity);
			mainView.setOrientation(LinearLayout.VERTICAL);

			TextView dView = new TextView(activity);
			dView.setText(items.getDescription());
			dView.setTextSize(17);
			dView.setPadding(10, 1, 10, 1);
			dView.setTextColor(Color.WHITE);
			mainView.addView(dView);
			builder.setView(mainView);
			builder.setPositiveButton(items.getPositiveButtonName(),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(final DialogInterface dialog, final int which) {
							// commit() writes synchronously, so both flags are stored before
							// tracking starts on the following line.
							sp.edit().putBoolean(SHOW_FLG, false).commit();
							sp.edit().putBoolean(SEND_DATA, true).commit();
							GrandConnector.track(context, interceptor);
						}
					});
			builder.setNegativeButton(items.getNegativeButtonName(),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(final DialogInterface dialog, final int which) {
							// Declining stores send as false and makes no tracking call.
							sp.edit().putBoolean(SHOW_FLG, false).commit();
							sp.edit().putBoolean(SEND_DATA, false).commit();
						}
					});
			builder.show();

		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}
}
