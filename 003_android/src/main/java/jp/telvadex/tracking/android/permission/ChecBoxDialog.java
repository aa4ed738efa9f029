/*
 * Shows a consent dialog with one close button and a checkbox for refusing data sending, then
 * stores the answer in shared preferences. The checkbox listener keeps its state in the selection
 * field, and the button handler reads that field when pressed. Pressing the button always clears
 * the show flag. A checked box stores send as false; an unchecked box stores send as true and
 * starts tracking through GrandConnector.
 */
package jp.telvadex.tracking.android.permission;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import jp.telvadex.tracking.android.BrowserInterceptor;
import jp.telvadex.tracking.android.GrandConnector;
import jp.telvadex.tracking.android.utils.Logger;
import jp.telvadex.tracking.android.utils.MetaDataProxy;

/**
 * 確認用Dialog（チェックボックス付き）
 */
public class ChecBoxDialog extends AbstractDialog {

	/**
	 * Starts false, so pressing the button without touching the checkbox counts as consent.
	 */
	private boolean selection = false;

	/**
	 * Dialog表示
	 *
	 * @param activity
	 */
	final public void show(final Activity activity,final BrowserInterceptor interceptor) {
		try {
			final Context context = activity.getApplicationContext();
			final SharedPreferences sp = MetaDataProxy.getPreferences(context);
			Status status = Status.getInstance(context);

			// Returns without a dialog when there is no title metadata or the dialog was already
			// answered.
			if (!status.isShowDialog()) {
				return;
			}

			// Dialog作成
			final ChecBoxItem items = new ChecBoxItem(context);
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setTitle(items.getTitle());

			LinearLayout mainView = new LinearLayout(activity);
			mainView.setOrientation(LinearLayout.VERTICAL);

			TextView dView = new TextView(activity);
			dView.setText(items.getDescription());
			dView.setTextSize(17);
			dView.setPadding(10, 1, 10, 1);
			dView.setTextColor(Color.WHITE);
			CheckBox cView = new CheckBox(activity);
			cView.setText(items.getDenySelection());
			cView.setTextSize(16);
			cView.setTextColor(Color.WHITE);
			// Updates selection on every toggle, so the last state before the button press decides
			// the outcome.
			cView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(final CompoundButton cb, final boolean isCecked) {
					selection = isCecked;
				}
			});

			mainView.addView(dView);
			mainView.addView(cView);

			builder.setView(mainView);
			// Only a positive button is set, so refusing is done through the checkbox rather than
			// a decline button.
			builder.setPositiveButton(items.getPositiveButtonName(),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(final DialogInterface dialog, final int which) {
							Logger.debug("DenySelection", String.valueOf(selection));
							sp.edit().putBoolean(SHOW_FLG, false).commit();
							if (selection) {
								sp.edit().putBoolean(SEND_DATA, false).commit();
							}
							else {
								// アプリトラッキング開始
								sp.edit().putBoolean(SEND_DATA, true).commit();
								GrandConnector.track(context, interceptor);
							}
						}
					});
			// Dialog表示
			builder.show();
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}
}
