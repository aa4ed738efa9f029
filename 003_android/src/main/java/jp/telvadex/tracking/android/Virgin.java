/*
 * Base for browser-based tracking. Its Browser enum is read from the blowser metadata, and a
 * missing or unknown value is logged and treated as no match. createReference and
 * createReferenceForReferrer fill short-key maps and pass them to Rest.createBrowserReference,
 * which encrypts them into one URL. openBrowserVirgin resolves that URL and opens it with an
 * ACTION_VIEW intent.
 */
package jp.telvadex.tracking.android;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import java.util.HashMap;
import java.util.Map;

import jp.telvadex.tracking.android.bland.Service;
import jp.telvadex.tracking.android.code.EventType;
import jp.telvadex.tracking.android.code.Function;
import jp.telvadex.tracking.android.code.MetaData;
import jp.telvadex.tracking.android.utils.Logger;
import jp.telvadex.tracking.android.utils.MetaDataProxy;

/**
 * Brewserを開く
 */
public abstract class Virgin {

	/**
	 * 初回起動計測された事を知るフラグ
	 */
	protected static final String OPEN_FLG = "OpenedBrowser";

	/**
	 * Returns false when the metadata is absent or not an exact enum name, because valueOf throws
	 * and the exception is caught.
	 */
	public static final boolean isOpenBlowserByFoce(Context context){
		boolean isOpen = false;
		try
		{
			Browser blowser = Browser.valueOf(MetaDataProxy.getString(context, MetaData.blowser));
			isOpen = blowser.equals(Browser.activityAndForce);
		}
		catch (Exception e)
		{
			Logger.error(MetaData.blowser.getText(), "値が設定されていないか不正な値です", e);
		}
		return isOpen;
	}

	/**
	 * 指定したブラウザ起動タイミングと同じかどうか
	 * @param blowser ブラウザ起動タイミング
	 * @return 同じ場合true
	 */
	protected final boolean equalsOfBlowser(Context context, Browser blowser)
	{
		boolean isEquals = false;
		try
		{
			// valueOf matches names case-sensitively, so "Referrer" fails and yields false.
			Browser blow = Browser.valueOf(MetaDataProxy.getString(context, MetaData.blowser));
			isEquals = blow.equals(blowser);
		}
		catch (Exception e)
		{
			Logger.error(MetaData.blowser.getText(), "値が設定されていないか不正な値です", e);
		}

		return isEquals;
	}

	/**
	 * Each constant name must match the blowser metadata value exactly.
	 */
	protected enum Browser
	{
		referrer, activity, activityAndForce
	}

	/**
	 * Brewserで開く
	 * 
	 * 
	 * @param context
	 */
	protected final void openBrowserVirgin(Context context)
	{
		// Uses the metadata redirect URL, which may be null, in which case the default domain
		// applies.
		String redirectUrl = MetaDataProxy.getString(context, MetaData.RedirectUrl);
		openBrowserVirgin(context, redirectUrl);
	}

	/**
	 * Brewserで開く
	 * 
	 * 
	 * @param context
	 */
	protected final void openBrowserVirgin(Context context, String redirectUrl)
	{
		openBrowser(context, createReference(context, redirectUrl).getUrl());
	}

	private void openBrowser(Context context, String url)
	{
		Intent intent = new Intent();
		intent.setAction(android.content.Intent.ACTION_VIEW);
		intent.setData(Uri.parse(url));
		// NEW_TASK is required when startActivity is called from a Context that is not an
		// Activity.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	/**
	 * GrandtoolのURLを生成
	 */
	protected final Reference createReference(Context context, String redirectUrl)
	{
		// The keys u, a and r go into the encrypted query with their values as given.
		Map<String, String> map = new HashMap<String, String>();
		map.put("u", Reference.getDeviceId(context));
		map.put("a", MetaDataProxy.getString(context, MetaData.AccessCode));
		if (redirectUrl != null)
		{
			map.put("r", redirectUrl);
		}
		else
		{
			//デフォルトのリダイレクト先
			map.put("r", "http://" + Service.browserDomain.getText());
		}
		Rest rest = new Rest(context);
		Reference reference = rest.createBrowserReference(Function.virgin, EventType.start, map);

		return reference;
	}

	/**
	 * ReferrerのReferenceを作成
	 * @param context
	 * @return Referenceの作成した結果
	 */
	protected final Reference createReferenceForReferrer(Context context)
	{
		final SharedPreferences sp = MetaDataProxy.getPreferences(context);
		Map<String, String> map = new HashMap<String, String>();
		map.put("u", Reference.getDeviceId(context));
		// The stored Mark, or "" when none is saved.
		map.put("mk", sp.getString("Mark", ""));
		Rest rest = new Rest(context);
		Reference reference = rest.createBrowserReference(Function.referrer, EventType.start, map);

		return reference;
	}

}
