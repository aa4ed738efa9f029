/*
 * Provides static entry points for a Unity host. Each call first stores its arguments, such as the
 * access code, into metadata through MetaDataProxy. It then forwards to GrandConnector,
 * TrackVirgin, Rest or GrandDevice. track opens a browser and sends the tracking request on a
 * background thread. When no redirect URL is set, it waits for the browser chooser to close and
 * restarts the app's own activity.
 */
package jp.telvadex.tracking.android.unity;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;

import java.util.List;

import jp.telvadex.tracking.android.Application;
import jp.telvadex.tracking.android.GrandConnector;
import jp.telvadex.tracking.android.Rest;
import jp.telvadex.tracking.android.TrackVirgin;
import jp.telvadex.tracking.android.bland.Service;
import jp.telvadex.tracking.android.code.MetaData;
import jp.telvadex.tracking.android.utils.GrandDevice;
import jp.telvadex.tracking.android.utils.Logger;
import jp.telvadex.tracking.android.utils.MetaDataProxy;

/**
 * ユニティとの連携
 *
 */
public final class UnityConnector {

	private UnityConnector() {
	}

	/**
	 * 初期化
	 *
	 * deviceId: 端末識別子<br>
	 * hash: ハッシュ値を作成するかどうかのフラグ。true/false
	 * */
	public static void init(final Activity activity, final String deviceId, final String hash) {
		MetaDataProxy.putString(activity, MetaData.deviceId, deviceId);
		// Boolean.valueOf returns true only for "true", ignoring case, so null or any other string
		// stores false.
		MetaDataProxy.putBoolean(activity, MetaData.hash, Boolean.valueOf(hash));
	}

	/**
	 * トラッキング
	 */
	public static void track(final Activity activity,
			final String accessCode,final String redirectUrl) {
		// Both values are stored first because the checks below read the redirect URL back from
		// metadata.
		MetaDataProxy.putString(activity, MetaData.AccessCode, accessCode);
		MetaDataProxy.putString(activity, MetaData.RedirectUrl, redirectUrl);
		Logger.setup(activity);
		try {
		// On this path the browser opens on the calling thread, and the background thread waits
		// 700 ms before checking the redirect URL.
		if (TrackVirgin.isOpenBlowserByFoce(activity)) {
			final TrackVirgin tv = new TrackVirgin();
	        tv.openBrowserByForce(activity,null);
			new Thread(new Runnable() {
				public void run() {
					try {
						sleep();
						if (MetaDataProxy.getString(activity, MetaData.RedirectUrl) == null
								|| MetaDataProxy.getString(activity, MetaData.RedirectUrl).length() == 0) {
							// backStartPage runs on this same thread, so the Rest request waits
							// until its chooser loop ends.
							backStartPage(activity);
						}
						Application.generate(activity);
						Rest rest = new Rest(activity);
						rest.track();
					} catch (Exception e) {
						Logger.error(
								Service.name.getText() + " Track","track"
										+ "のデータ送信が失敗しました",e);
					}
				}
			}).start();
		}else {
		new Thread(new Runnable() {
			public void run() {
				try {
					Application app = Application.generate(activity);
                    TrackVirgin tv = new TrackVirgin();
					// Here the browser opens on the background thread after Application.generate,
					// and a return to the app is attempted only when openBrowser returns true.
					boolean isOpen = tv.openBrowser(activity,null, app);
					if ((MetaDataProxy.getString(activity, MetaData.RedirectUrl) == null
							|| MetaDataProxy.getString(activity, MetaData.RedirectUrl).length() == 0) && isOpen) {
						sleep();
						// backStartPage runs on its own thread, so the Rest request below goes out
						// without waiting for the chooser to close.
						new Thread(new Runnable() {
							public void run() {
								backStartPage(activity);
							}
						}).start();
					}
					Rest rest = new Rest(activity);
					rest.track();
				} catch (Exception e) {
					Logger.error(Service.name.getText()
							+ " Track", "アプリ起動に失敗しました",e);
				}
			}
		}).start();
		}
		} catch (Exception e) {
			// Catches failures on the calling thread; errors inside the threads are logged by
			// their own catch blocks.
			Logger.error(Service.name.getText()
					+ " Track", "アプリ起動に失敗しました",e);
		}
	}

	/**
	 * イベント発行
	 *
	 * */
	public static void event(final Activity activity,
			final String accessCode, final String eventCode) {
		event(activity, accessCode, eventCode, null);
	}

	/**
	 * イベント発行
	 *
	 * */
	public static void event(final Activity activity,
			final String accessCode, final String eventCode,final String memberId) {
		// The access code is stored before forwarding, and the course methods below follow the
		// same order.
		MetaDataProxy.putString(activity, MetaData.AccessCode, accessCode);
		GrandConnector.event(activity, eventCode, memberId);
	}

	/**
	 * コースの設定
	 *
	 * @param activity アクティビティ
	 * @param accessCode アクセスコード
	 * @param courseCode コースコード
	 * */
	public static void addCourse(final Activity activity,
			final String accessCode,final String courseCode,final String memberId) {
		MetaDataProxy.putString(activity, MetaData.AccessCode, accessCode);
		GrandConnector.addCourse(activity, courseCode, memberId);
	}

	/**
	 * コースの変更
	 *
	 * @param activity アクティビティ
	 * @param accessCode アクセスコード
	 * @param courseCode コースコード
	 * */
	public static void changeCourse(final Activity activity,
			final String accessCode,final String courseCode,final String memberId) {
		MetaDataProxy.putString(activity, MetaData.AccessCode, accessCode);
		GrandConnector.changeCourse(activity, courseCode, memberId);
	}

	/**
	 * コースの解除
	 *
	 * @param activity アクティビティ
	 * @param accessCode アクセスコード
	 * @param courseCode コースコード
	 * */
	public static void removeCourse(final Activity activity,
			final String accessCode,final String courseCode,final String memberId) {
		MetaDataProxy.putString(activity, MetaData.AccessCode, accessCode);
		GrandConnector.removeCourse(activity, courseCode, memberId);
	}

	/**
	 * URL取得
	 *
	 * @param activity アクティビティ
	 * @param accessCode アクセスコード
	 * @return ブラウザ起動URL
	 * */
	public static String getBrowserUrl(final Activity activity,
			final String accessCode) {
		MetaDataProxy.putString(activity, MetaData.AccessCode, accessCode);
		// The URL comes from GrandConnector, which is called right after the access code is
		// stored.
		return GrandConnector.getBrowserUrl(activity, null);
	}

	/**
	 * 端末識別子を返す
	 *
	 * @param activity アクティビティ
	 * @return 端末識別子
	 */
	public static String getDeviceId(final Activity activity) {
		return GrandDevice.getId(activity);
	}

	/**
	 * アプリに戻る処理
	 * */
	private static void backStartPage(final Activity activity) {
		// ブラウザ選択画面が閉じるまで待つ
		boolean browserSelected = true;
		// Polls every 700 ms while the top activity of the most recent task is the system chooser.
		// Once another activity is on top, the loop sleeps once more and exits, so with no chooser
		// it ends after one 700 ms wait.
		while (browserSelected) {
			ActivityManager activityManager = (ActivityManager) activity
					.getSystemService(Context.ACTIVITY_SERVICE);
			List<ActivityManager.RunningTaskInfo> info = activityManager
					.getRunningTasks(1);
			if ("com.android.internal.app.ResolverActivity".equals(info.get(0).topActivity.getClassName())) {
				sleep();
			} else {
				browserSelected = false;
				sleep();
			}
		}

		// Uses the Activity metadata value when it is non-empty, and otherwise the Unity player
		// activity class.
		String returnActivity=null;
		// トラッキングリクエスト後Activityへ戻る
		if (MetaDataProxy.getString(activity, MetaData.Activity) != null
				&& MetaDataProxy.getString(activity, MetaData.Activity)
						.length() > 0) {
			returnActivity = MetaDataProxy.getString(activity,
				MetaData.Activity);
		} else {
			returnActivity = "com.unity3d.player.UnityPlayerNativeActivity";
		}
		Intent intent = new Intent();
		intent.setClassName(activity.getApplicationContext().getPackageName(),returnActivity);
		// The activity is started from the application context, which requires
		// FLAG_ACTIVITY_NEW_TASK.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		activity.getApplicationContext().startActivity(intent);
	}

	/**
	 * A fixed 700 ms pause used by the polling loop and both track paths; an interrupt is printed
	 * and the pause ends early.
	 */
	private static void sleep() {
		try {
				Thread.sleep(700);
		} catch (InterruptedException e) {
				e.printStackTrace();
		}
	}

}
