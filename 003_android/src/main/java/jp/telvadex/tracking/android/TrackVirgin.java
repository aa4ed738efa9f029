/*
 * Decides whether to open the browser-based first-launch tracking URL, at most once per install,
 * guarded by the OpenedBrowser preference. The public openBrowser checks that flag, the blowser
 * metadata, the app's no-open version and the browser status before delegating to the private
 * openBrowser. That method launches the URL through Virgin and then sets the flag. getBrowserUrl
 * builds the same URL without opening it or touching the flag.
 */
package jp.telvadex.tracking.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import jp.telvadex.tracking.android.bland.Service;
import jp.telvadex.tracking.android.code.BrowserStatus;
import jp.telvadex.tracking.android.code.MetaData;
import jp.telvadex.tracking.android.utils.Logger;
import jp.telvadex.tracking.android.utils.MetaDataProxy;

/**
 * Brewserを開いて計測する
 */
public class TrackVirgin extends Virgin{

	/**
	 * 初回起動データの計測とブラウザで開くURLを発行
	 * ・該当のアプリ／端末で既にブラウザが開かれていたらfalseを返す
	 * @param context
	 * @param app 分岐したい場合アプリのインスタンス
	 * @return OpenBrowserが実行されたらtrue, 実行されなかった場合false 
	 */
	public final boolean openBrowser(Context context, BrowserInterceptor browserInterceptor, Application app)
	{
		Logger.setup(context);
		SharedPreferences sp = MetaDataProxy.getPreferences(context);
		// Once the flag is set, every later call returns false without checking anything else.
		if (sp.getBoolean(OPEN_FLG, false))
		{
			return false;
		}
		try
		{
			//リファラーで計測する設定の場合は何もせずにfalseを返す
			if (equalsOfBlowser(context, Virgin.Browser.referrer))
			{
				return false;
			}
			PackageInfo packageInfo = null;
			// If the package lookup fails, the catch below logs the error and the method returns
			// false.
			packageInfo=context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES);
			//ブラウザを開かないバージョンと一致したら何もしない
			if(app.getNotOpenBrowserVersion()!= null && app.getNotOpenBrowserVersion().length() > 0){
				// The comparison is an exact string match against the installed versionName.
				if(app.getNotOpenBrowserVersion().equals(packageInfo.versionName)){
					return false;
				}
			}
			
			//強制起動の設定の場合　または　ブラウザステータスがactiveの場合は実行する
			if (equalsOfBlowser(context, Virgin.Browser.activityAndForce) || BrowserStatus.active.equals(app.getBrowserStatus()))
			{
				// Forced mode ignores the app's browser status. Otherwise the status must be
				// active.
				openBrowser(context, browserInterceptor);
				return true;
			}
			else
			{
				return false;
			}
		}
		catch (PackageManager.NameNotFoundException e)
		{
			Logger.error(Service.name.getText(), "メタデータにアプリバージョン情報が存在しません。" ,e);
		}
		return false;
	}

	/**
	 * 初回起動データの計測と強制的にブラウザ起動
	 * @param context
	 * @param browserInterceptor
	 * @return 既にブラウザが開かれていたらfalse / 開いたらtrue
	 */
	public final boolean openBrowserByForce(Context context, BrowserInterceptor browserInterceptor)
	{
		Logger.setup(context);
		SharedPreferences sp = MetaDataProxy.getPreferences(context);
		if (sp.getBoolean(OPEN_FLG, false))
		{
			return false;
		}
		// Skips the metadata, version and status checks that the public openBrowser applies.
		openBrowser(context, browserInterceptor);
		return true;
	}

	/**
	 * ブラウザで開くURLを発行
	 * @param context
	 * @param browserInterceptor
	 */
	private void openBrowser(Context context, BrowserInterceptor browserInterceptor)
	{
		SharedPreferences sp = MetaDataProxy.getPreferences(context);
		// Without an interceptor, the redirect comes from metadata. With one, null selects the
		// default domain in createReference, and the interceptor then starts its own activity.
		if (browserInterceptor == null)
		{
			//リダイレクトURLがnullの場合にWEB側で指定したリダイレクトURLに遷移させる
			String redirectUrl = MetaDataProxy.getString(context, MetaData.RedirectUrl);
			super.openBrowserVirgin(context, redirectUrl);
		}
		else
		{
			super.openBrowserVirgin(context, null);
			browserInterceptor.startActivity(context);
		}
		//ブラウザを開いた事のフラグをONへ
		sp.edit().putBoolean(OPEN_FLG, true).commit();
	}

	public final String getBrowserUrl(Context context, BrowserInterceptor browserInterceptor)
	{
		if (browserInterceptor == null)
		{
			//リダイレクトURLがnullの場合にWEB側で指定したリダイレクトURLに遷移させる
			String redirectUrl = MetaDataProxy.getString(context, MetaData.RedirectUrl);
			// This builds the URL only, so it neither checks nor sets the opened flag.
			return createReference(context, redirectUrl).getUrl();
		}
		else
		{
			return createReference(context, null).getUrl();
		}
	}

}
