/*
 * Static entry points for apps. Each public call wraps its Rest request in a Runnable and hands it
 * to send. send sets up logging, drops the call when Status does not allow sending, and otherwise
 * runs it on a new thread, logging any exception. track chains three steps on one thread: fetching
 * the app status, which stores the packet status, then TrackVirgin's browser step, then the track
 * request. getBrowserUrl instead runs on the caller's thread and sends nothing.
 */
package jp.telvadex.tracking.android;

import android.content.Context;

import jp.telvadex.tracking.android.bland.Service;
import jp.telvadex.tracking.android.entity.GrandOrderDetail;
import jp.telvadex.tracking.android.permission.Status;
import jp.telvadex.tracking.android.utils.Logger;

/**
 * The public API for apps. Requests are sent off the main thread, and only while the user's
 * consent (Status) allows it.
 */
public final class GrandConnector {

	/**
	 * Private, so the class is only used through its static methods.
	 */
	private GrandConnector() {
	}

	/**
	 * Install tracking: the app's status, the browser (per TrackVirgin.openBrowser), then the track.
	 */
	public static void track(final Context context, final BrowserInterceptor interceptor) {
		send(context, "track", new Runnable() {
			public void run() {
				// Runs first, so the packet status Rest reads is current and the browser step has
				// the server's answer.
				Application app = Application.generate(context);
				new TrackVirgin().openBrowser(context, interceptor, app);
				new Rest(context).track();
			}
		});
	}

	public static void event(Context context, String eventCode) {
		// With no member id.
		event(context, eventCode, null);
	}

	public static void event(final Context context, final String eventCode, final String memberId) {
		send(context, "event", new Runnable() {
			public void run() {
				new Rest(context).event(eventCode, memberId);
			}
		});
	}

	public static void addCourse(final Context context, final String courseCode, final String memberId) {
		send(context, "addCourse", new Runnable() {
			public void run() {
				new Rest(context).addCourse(courseCode, memberId);
			}
		});
	}

	public static void changeCourse(final Context context, final String courseCode, final String memberId) {
		send(context, "changeCourse", new Runnable() {
			public void run() {
				new Rest(context).changeCourse(courseCode, memberId);
			}
		});
	}

	public static void removeCourse(final Context context, final String courseCode, final String memberId) {
		send(context, "removeCourse", new Runnable() {
			public void run() {
				new Rest(context).removeCourse(courseCode, memberId);
			}
		});
	}

	public static void order(final Context context, final String orderId, final int total, final String memberId,
			final GrandOrderDetail orderDetail) {
		send(context, "order", new Runnable() {
			public void run() {
				new Rest(context).order(orderId, total, memberId, orderDetail);
			}
		});
	}

	/**
	 * @return the URL the install track would open in the browser; nothing is opened
	 */
	public static String getBrowserUrl(Context context) {
		// With no interceptor.
		return getBrowserUrl(context, null);
	}

	public static String getBrowserUrl(Context context, BrowserInterceptor interceptor) {
		return new TrackVirgin().getBrowserUrl(context, interceptor);
	}

	private static void send(Context context, final String name, final Runnable request) {
		// Runs before the consent check, so logging is set up even when the call is dropped.
		Logger.setup(context);
		if (!Status.getInstance(context).isSend()) {
			return;
		}
		// Each call gets its own thread with no queue, so two calls may reach the server in either
		// order.
		new Thread(new Runnable() {
			public void run() {
				try {
					request.run();
				} catch (Exception e) {
					// Tagging the log with the call's name tells which request failed; Errors are
					// not caught here.
					Logger.error(Service.name.getText() + " " + name, "sending " + name + " failed", e);
				}
			}
		}).start();
	}
}
