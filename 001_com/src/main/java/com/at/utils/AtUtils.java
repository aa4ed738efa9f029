/*
 * Static helpers that a Lua script calls for a Cocos2d-x activity: alert dialogs, a progress
 * spinner, local notifications, device and network details, a screen wake lock, a loading overlay,
 * and full-screen video played from assets. init must run first. It stores the activity, the class
 * a notification opens, and the icon, and it attaches a LoadingView to the window's decor view. UI
 * work is posted to the UI thread. Each Lua callback runs on the GL thread and is then released,
 * so a callback handle passed in is called once. Video state is split between the on-screen view
 * and a VideoData record, so saveVideo and reloadVideo can take the view down and bring it back at
 * the saved position.
 */
package com.at.utils;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.PowerManager;
import android.view.ViewGroup;

import java.io.IOException;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;

public class AtUtils {

	/**
	 * Set by init. Most methods do nothing while it is null, but openUrl and wakeLock_instance
	 * dereference it without checking.
	 */
	private static Cocos2dxActivity m_activity;
	/**
	 * Created on first use by wakeLock_instance and then reused.
	 */
	private static PowerManager.WakeLock m_wakeLock;
	/**
	 * Resource id used as the icon for notifications and dialogs.
	 */
	private static int drawable_icon;
	/**
	 * Activity class that opens when a notification is tapped.
	 */
	private static Class<?> ActivityClass;
	/**
	 * The window's decor view. The loading view and each video view are added to it and removed
	 * from it.
	 */
	private static ViewGroup m_viewGroup;
	/**
	 * The video view currently attached. It is null while no video is showing or while a video has
	 * been saved and taken down.
	 */
	private static Video m_video;
	/**
	 * The pending or playing video: asset name, Lua callback and resume position. It survives
	 * saveVideo and is cleared only when playback finishes.
	 */
	private static VideoData m_videoData = null;
	private static LoadingView m_gameLoadingView = null;
	/**
	 * Holds the dialog most recently shown by showProgress. A second showProgress replaces this
	 * reference, so cleanProgress then reaches only the newer dialog.
	 */
	private static ProgressDialog m_progressDialog = null;
	

	/**
	 * Cancels every notification this app has posted, whatever id localNotification gave it.
	 */
	public static void cleanLocalNotification() {
		if (m_activity != null) {
			final NotificationManager nm = (NotificationManager) m_activity
					.getSystemService(m_activity.NOTIFICATION_SERVICE);
			nm.cancelAll();
		}
	}
	
	/**
	 * 清除loadingView
	 */
	public static void removeGameLoading() {
		// The field is not cleared after removal, so setLoadingBitmap still reaches the detached
		// view.
		if (m_activity != null)
		{
			m_activity.runOnUiThread(new Runnable(){
				@Override
				public void run() {
					if(m_gameLoadingView != null)
					{
						m_viewGroup.removeView(m_gameLoadingView);
					}
				}
			});
		}
	}

	/**
	 * Because it is posted to the UI thread, it runs after a showProgress posted earlier from the
	 * same thread.
	 */
	public static void cleanProgress() {
		if (m_activity != null) {
			m_activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (m_progressDialog != null) {
						m_progressDialog.dismiss();
						m_progressDialog = null;
					}
				}
			});
		}
	}

	public static void getActiveNetType() {
		if (m_activity != null) {
			ConnectivityManager cm = (ConnectivityManager) m_activity.getSystemService(
					m_activity.CONNECTIVITY_SERVICE);
			NetworkInfo netInfo = cm.getActiveNetworkInfo();
			if (netInfo == null || !netInfo.isAvailable()) {

				return;
			}

			int nType = netInfo.getType();
			if (nType == ConnectivityManager.TYPE_WIFI) {
				// wifi
			} else if (nType == ConnectivityManager.TYPE_MOBILE) {
				// mobile
			}

		}
	}

	/**
	 * Returns the package's versionName. It returns "" when there is no activity or when the
	 * lookup throws.
	 */
	public static String getAppVersion() {
		String version;
		if (m_activity == null) {
			version = "";
		} else {
			try {
				PackageInfo i = m_activity.getPackageManager().getPackageInfo(
						m_activity.getPackageName(), 0);
				version = i.versionName;
			} catch (Exception e) {
				e.printStackTrace();
				version = "";
			}
		}
		return version;
	}

	/**
	 * Returns "" when there is no activity, no WifiManager, no connection info, a null address, or
	 * any exception.
	 */
	public static String getMacAddress() {
		
		String mac;
		if (m_activity == null) {
			mac = "";
		} else {
			try {
				WifiManager wifi = (WifiManager) m_activity.getSystemService(Context.WIFI_SERVICE);
				WifiInfo info = wifi == null ? null : wifi.getConnectionInfo();
				if (info != null) {
					mac = info.getMacAddress();
					if (mac == null) {
						System.out
								.println("@AtUtil.getMacAddress(). mac is null");
						mac = "";
					}
				} else {
					mac = "";
				}
			} catch (java.lang.Exception e) {
				System.out.println("@AtUtil.getMacAddress(). Exception");
				mac = "";
			}
		}
		return mac;
		
	}

	/**
	 * The overlay view is added directly rather than posted, so this must run on the UI thread.
	 * Calling init again attaches another LoadingView and loses the reference to the earlier one.
	 */
	public static void init(Cocos2dxActivity activity, Class<?> classType,
			int icon) {
		m_activity = activity;//传递activity对象
		ActivityClass = classType;
		drawable_icon = icon;
		m_viewGroup = (ViewGroup) m_activity.getWindow().getDecorView();//拿到游戏的view对象 主要用于在游戏的view对象上面添加自定义的view 使之显示在Screen上面
		// Added on top of the decor view's existing children, so it covers the game until
		// removeGameLoading runs.
		m_gameLoadingView = new LoadingView(m_activity);
		m_viewGroup.addView(m_gameLoadingView);
	}

	/**
	 * Returns true on the first network entry whose type name is "WIFI" and that is connected. It
	 * returns false when there is no activity, no manager or no entries.
	 */
	public static boolean isWifiAvailable() {
		boolean r = false;
		if (m_activity != null) {
			ConnectivityManager manager = (ConnectivityManager) m_activity.getSystemService(Context.CONNECTIVITY_SERVICE);
			if (manager != null) {
				NetworkInfo[] netFlows = manager.getAllNetworkInfo();
				if (netFlows != null) {
					for (int i = 0; i < netFlows.length; i++) {
						if (netFlows[i].getTypeName().equals("WIFI")) {
							if (netFlows[i].isConnected()) {
								r = true;
								break;
							}
						}
					}
				}
			}
		}
		return r;
	}

	/**
	 * Posting again with the same id replaces the earlier notification. SINGLE_TOP means that
	 * tapping it reuses the activity if that activity is already at the top.
	 */
	public static void localNotification(String text, String msg, int id) {
		if (m_activity != null) {
			final NotificationManager nm = (NotificationManager) m_activity
					.getSystemService(m_activity.NOTIFICATION_SERVICE);

			final Notification notifyDetails = new Notification(
					drawable_icon, text,
					System.currentTimeMillis());
			final Intent intent = new Intent(m_activity, ActivityClass);
			
			intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			
			// Request code 0 and the same intent are used every time, so every notification
			// resolves to one shared PendingIntent.
			final PendingIntent contentIntent = PendingIntent.getActivity(
					m_activity, 0, intent, 0);
			notifyDetails.setLatestEventInfo(m_activity, text, msg,
					contentIntent);
			// 发起Notification
			nm.notify(id, notifyDetails);
		}
	}

	/**
	 * Opens the URL with an ACTION_VIEW intent. This requires init to have run.
	 */
	public static void openUrl(String url) {
			Intent intent = new Intent();
			intent.setAction("android.intent.action.VIEW");
			Uri content_url = Uri.parse(url);
			intent.setData(content_url);
			m_activity.startActivity(intent);
	}
	/**
	 * Acts only while a video view is attached. A saved video that has not been reloaded is left
	 * alone.
	 */
	public static void pauseVideo() {
		if (m_activity != null) {
			m_activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if(m_video!=null && m_videoData != null){
						m_video.pause();
					}
				}
			});
		}
	}
	
	/**
	 * Must run on the UI thread. It does nothing unless a VideoData exists and no view is
	 * attached. It builds a fresh view and starts it at the stored playPosition. When playback
	 * finishes, it takes the view down, clears both fields, and then calls the Lua callback with
	 * null on the GL thread and releases it.
	 */
	private static void playCurVideoOnUiThread(){
		if (m_video == null  && m_videoData != null)
		{
			m_video = new Video(m_activity);
			m_video.setOnFinishListener(new Video.OnFinishListener(){
				@Override
				public void onVideoFinish() {
					m_viewGroup.removeView(m_video);
					m_video = null;
					// Copied first because the next line drops the only reference to the record
					// that holds it.
					final int luaCallbackFunction = m_videoData.luaCallbackFunction;
					m_videoData = null;
					
					m_activity.runOnGLThread(new Runnable(){
						@Override
						public void run() {
							Cocos2dxLuaJavaBridge.callLuaFunctionWithString(
									luaCallbackFunction, null);
							Cocos2dxLuaJavaBridge
									.releaseLuaFunction(luaCallbackFunction);
						}	
					});
				}
			});
			
			AssetFileDescriptor afd;
			try {
				// If the asset cannot be opened, the exception is printed and the view is still
				// added, with no video source set.
				afd = m_activity.getAssets().openFd(m_videoData.name);
				m_video.setVideo(afd, m_videoData.playPosition);
			} catch (IOException e) {
				e.printStackTrace();
			}
			m_viewGroup.addView(m_video);
			// Raises this surface above the window's ordinary surface views, such as the game's GL
			// surface.
			m_video.setZOrderMediaOverlay(true);
		}
	}
	
	/**
	 * Ignored if any video is attached or saved. In that case the new Lua callback is neither
	 * called nor released.
	 */
	public static void playVideo(final String name, final int luaCallbackFunction) {
		if (m_activity != null) {
			m_activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
				
					if (m_video == null && m_videoData == null)
					{	
						m_videoData = new VideoData();
						m_videoData.name = name;
						m_videoData.luaCallbackFunction = luaCallbackFunction;
						playCurVideoOnUiThread();			
					}
				}
			});
		}
	}

	/**
	 * Recreates the view for a video that saveVideo took down. Through playCurVideoOnUiThread it
	 * resumes at the position saveVideo recorded.
	 */
	public static void reloadVideo() {
		if (m_activity != null) {
			m_activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (m_video == null  && m_videoData != null)
					{
						playCurVideoOnUiThread();
					}
				}
			});
		}
	}

	public static void resumeVideo() {
		if (m_activity != null) {
			m_activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (m_video != null && m_videoData != null) {
						m_video.resume();
					}
				}
			});
		}
	}

	/**
	 * Records the position and detaches the view but keeps m_videoData. This lets reloadVideo
	 * continue playback later and makes playVideo refuse new videos until then.
	 */
	public static void saveVideo() {
		if (m_activity != null) {
			m_activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if(m_video!=null && m_videoData != null){
						m_videoData.playPosition = m_video.getPlayPosition();
						m_viewGroup.removeView(m_video);
						m_video = null;
					}
				}
			});
		}
	}

	/**
	 * LoadingView draws the bitmap only when its surface is created. A bitmap set after that point
	 * appears only if the surface is created again.
	 */
	public static void setLoadingBitmap(Bitmap bitmap){
		if(m_gameLoadingView != null)
		{
			m_gameLoadingView.setLoadingBitmap(bitmap);
		}
	}
	
	/**
	 * The dialog cannot be cancelled, so its single button is the way to close it. The button
	 * passes "1" to Lua and then releases the callback.
	 */
	public static void showAlertDialog(final String title,
			final String message, final String btnLabel,
			final int luaCallbackFunction) {
		if (m_activity != null) {
			m_activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					AlertDialog ad = (new AlertDialog.Builder(m_activity)).create();
					ad.setTitle(title);
					ad.setMessage(message);
					ad.setIcon(drawable_icon);
					ad.setCanceledOnTouchOutside(false);
					ad.setCancelable(false);
					ad.setButton(btnLabel, 
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							m_activity.runOnGLThread(new Runnable() {
								@Override
								public void run() {
									Cocos2dxLuaJavaBridge
											.callLuaFunctionWithString(
													luaCallbackFunction, "1");
									Cocos2dxLuaJavaBridge
											.releaseLuaFunction(luaCallbackFunction);
								}
							});
						}
					});
					ad.show();
				}
			});
		}
	}

	/**
	 * The positive button sends "1" and the negative button sends "2". Each button releases the
	 * callback after calling it.
	 */
	public static void showAlertDialogWith2Btns(final String title,
			final String message, final String btnLabel1,
			final String btnLabel2, final int luaCallbackFunction) {
		if (m_activity != null) {
			m_activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {

					AlertDialog dialog = new AlertDialog.Builder(m_activity).setTitle(title) 
							.setMessage(message) 
							.setIcon(drawable_icon) 
							.setPositiveButton(btnLabel1,
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											m_activity.runOnGLThread(new Runnable() {
												@Override
												public void run() {
													Cocos2dxLuaJavaBridge
															.callLuaFunctionWithString(
																	luaCallbackFunction,
																	"1");
													Cocos2dxLuaJavaBridge
															.releaseLuaFunction(luaCallbackFunction);
												}
											});
										}
									}).setNegativeButton(btnLabel2,
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											m_activity.runOnGLThread(new Runnable() {
												@Override
												public void run() {
													Cocos2dxLuaJavaBridge
															.callLuaFunctionWithString(
																	luaCallbackFunction,
																	"2");
													Cocos2dxLuaJavaBridge
															.releaseLuaFunction(luaCallbackFunction);
												}
											});
										}
									}).create();
					dialog.setCanceledOnTouchOutside(false);
					dialog.setCancelable(false);
					dialog.show();
				}
			});
		}
	}

	/**
	 * The positive button sends "1", the neutral button sends "2", and the negative button sends
	 * "3". Cancel and outside touches are disabled.
	 */
	public static void showAlertDialogWith3Btns(final String title,
			final String message, final String btnLabel1,
			final String btnLabel2, final String btnLabel3,
			final int luaCallbackFunction) {
		if (m_activity != null) {
			m_activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {

					AlertDialog dialog = new AlertDialog.Builder(m_activity)
							.setTitle(title)
							.setMessage(message)
							.setIcon(drawable_icon)
							.setPositiveButton(btnLabel1,
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											m_activity.runOnGLThread(new Runnable() {
												@Override
												public void run() {
													Cocos2dxLuaJavaBridge
															.callLuaFunctionWithString(
																	luaCallbackFunction,
																	"1");
													Cocos2dxLuaJavaBridge
															.releaseLuaFunction(luaCallbackFunction);
												}
											});
										}
									}).setNeutralButton(btnLabel2,
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {

											m_activity.runOnGLThread(new Runnable() {
												@Override
												public void run() {
													Cocos2dxLuaJavaBridge
															.callLuaFunctionWithString(
																	luaCallbackFunction,
																	"2");
													Cocos2dxLuaJavaBridge
															.releaseLuaFunction(luaCallbackFunction);
												}
											});
										}
									}).setNegativeButton(btnLabel3,
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {

											m_activity.runOnGLThread(new Runnable() {
												@Override
												public void run() {
													Cocos2dxLuaJavaBridge
															.callLuaFunctionWithString(
																	luaCallbackFunction,
																	"3");
													Cocos2dxLuaJavaBridge
															.releaseLuaFunction(luaCallbackFunction);
												}
											});
										}
									}).create();
					dialog.setCanceledOnTouchOutside(false);
					dialog.setCancelable(false);
					dialog.show();
				}
			});
		}
	}

	/**
	 * Shows a non-cancellable spinner with no text and stores it for cleanProgress.
	 */
	public static void showProgress() {
		if (m_activity != null) {
			m_activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					ProgressDialog mProgressDialog = new ProgressDialog(m_activity);
				    mProgressDialog.setCancelable(false);
				    mProgressDialog.setCanceledOnTouchOutside(false);
				    mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				    mProgressDialog.show();			
				    m_progressDialog = mProgressDialog;
				}
			});
		}
	}
	
	/**
	 * Acts only while a view is attached. It leaves m_video and m_videoData in place.
	 */
	public static void stopVideo() {
		if (m_activity != null) {
			m_activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (m_video != null && m_videoData != null) {
						m_video.stop();
					}
				}
			});
		}
	}
	/**
	 * The isHeld check stops release from running on a lock that is not held.
	 */
	public static void wakeLockOff() {
		if (wakeLock_instance().isHeld()) {
			m_wakeLock.release();
		}
	}

	/**
	 * The isHeld check means repeated calls acquire the lock once, so one wakeLockOff call
	 * releases it.
	 */
	public static void wakeLockOn() {
		if (!wakeLock_instance().isHeld()) {
			m_wakeLock.acquire();
		}
	}

	/**
	 * Keeps the screen on at full brightness. ON_AFTER_RELEASE lets it stay lit briefly after
	 * release. It needs m_activity to be set.
	 */
	public static PowerManager.WakeLock wakeLock_instance() {
		if (m_wakeLock == null) {
			PowerManager pm = (PowerManager) m_activity.getSystemService(Context.POWER_SERVICE);
			m_wakeLock = pm.newWakeLock(
					PowerManager.SCREEN_BRIGHT_WAKE_LOCK
							| PowerManager.ON_AFTER_RELEASE, "m_activity");
		}
		return m_wakeLock;
	}

}
