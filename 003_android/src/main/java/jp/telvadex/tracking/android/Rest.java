/*
 * Builds tracking requests and sends them as HTTP requests. Each public action picks a Function
 * and EventType and calls createSocketReference, which funnels into creatReference. That method
 * gathers access code, device, locale, app-version and device-ID parameters plus any caller map
 * and a random number into a scratch Reference, encrypts its query string, and puts the result on
 * the target Reference as the single parameter "xa". send first checks the stored packet status
 * and the clock year, and only then does sendRequest open the connection and read the body.
 * createBrowserReference builds the same encrypted URL on the browser base, which Virgin opens
 * instead of requesting.
 */
package jp.telvadex.tracking.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.format.Time;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

import jp.telvadex.tracking.android.code.EventType;
import jp.telvadex.tracking.android.code.Function;
import jp.telvadex.tracking.android.code.MetaData;
import jp.telvadex.tracking.android.code.PacketStatus;
import jp.telvadex.tracking.android.entity.GrandOrderDetail;
import jp.telvadex.tracking.android.utils.BooleanSupport;
import jp.telvadex.tracking.android.utils.Crypto;
import jp.telvadex.tracking.android.utils.Encoder;
import jp.telvadex.tracking.android.utils.GrandDevice;
import jp.telvadex.tracking.android.utils.Logger;
import jp.telvadex.tracking.android.utils.MetaDataProxy;

/**
 * 計測の送信部分REST
 */
public class Rest {

	private static final String PARAM_ACCESS_CODE = "accessCode";
	private static final String PARAM_EVENT_TYPE	= "eventType";
	private static final String PARAM_EVENT_CODE	= "eventCode";
	private static final String PARAM_UNIQUE_DEVICE_ID	= "udid";
	private static final String PARAM_DEVICE_NAME 	= "deviceName";
	private static final String PARAM_DEVICE_TYPE 	= "deviceType";
	private static final String PARAM_OS_VERSION 	= "osVersion";
	private static final String PARAM_COUNTRY_CODE 	= "countryCode";
	private static final String PARAM_LANGUAGE_CODE	= "languageCode";
	private static final String PARAM_APP_VERSION	= "appVersion";
	private static final String PARAM_MEMBER_ID		= "memberId";
	private static final String PARAM_SDK_VERSIOM	= "sdkVersion";
	/**
	 * Sent as sdkVersion in every reference built by creatReference.
	 */
	private static final String PARAM_SDK_VERSIOM_VALUE = "4.21.1";

	private static final String PARAM_UDID_TYPE	= "udidType";
	private static final String PARAM_UDID_HASH	= "udidHash";

	private static final String PARAM_DEVICE_ID_IMEI			= "imei";
	private static final String PARAM_DEVICE_ID_UUID			= "uuid";
	private static final String PARAM_DEVICE_ID_ANDROID_ID		= "androidId";
	private static final String PARAM_DEVICE_ID_MAC_ADDRESS		= "macAddress";
	private static final String PARAM_DEVICE_ID_ODIN			= "odin";
	private static final String PARAM_DEVICE_ID_ADVERTISING_ID	= "advertisingId";

	private static final String PARAM_PUBLISHER_KEY	= "publisherKey";

	private static final String PARAM_TOTAL = "total";
	private static final String PARAM_MIN_ORDER_DETAIL = "od";

	/**
	 * The random value sits inside the encrypted plaintext and ranges from 0 to 999.
	 */
	public static final String PARAM_RANDOM = "rmd";
	/**
	 * Preference key that send reads. When the key is absent it counts as active, so sending is
	 * allowed.
	 */
	public static final String PACKET_STATUS = "packetStatus";
	public static final String APP_VERSION = "appVersion";

	/**
	 * The only query parameter on the outgoing URL. It carries the Base64 AES-encrypted query
	 * string of all the other parameters.
	 */
	public static final String PARAM_AES = "xa";

	/**
	 * Both timeouts are in milliseconds and are passed to setConnectTimeout and setReadTimeout.
	 */
	private static final int CONNECTION_TIMEOUT = 1500;
	private static final int DATA_GETTING_TIMEOUT = 3000;


	/* この年より後でなければ送信しない */
	private static final int THRAESHOLD_SENDING_DATA = 2010;




	/**
	 * Only set and read when EconomyMode is on. Once it is true, track returns null without
	 * sending.
	 */
	protected static final String TRACK_FLG = "SendTrack";


	/**
	 * Used for preferences, manifest metadata, package info and device IDs.
	 */
	private Context context = null;

	/**
	 * 初期化
	 * @param context
	 */
	public Rest(Context context)
	{
		this.context = context;
	}

	/**
	 * インストールした瞬間に送る計測情報
	 * @return Sendの結果
	 */
	public final String track()
	{
		// In economy mode the flag is committed before sending. A later call therefore returns
		// null even if this send returned null or threw.
		boolean isTrack = MetaDataProxy.getBoolean(context, MetaData.EconomyMode, false);
		if (isTrack)
		{
			SharedPreferences sp = MetaDataProxy.getPreferences(context);
			boolean sendTrack = sp.getBoolean(TRACK_FLG, false);
			if (sendTrack)
			{
				return null;
			}
			else
			{
				sp.edit().putBoolean(TRACK_FLG, true).commit();
				// getReferrerMap returns null when no referrer is stored, and then no publisherKey
				// is added.
				return send(createSocketReference(Function.track, EventType.start, getReferrerMap()));
			}
		}
		else
		{
			return send(createSocketReference(Function.track, EventType.start, getReferrerMap()));
		}
	}

	/**
	 * カスタム計測
	 * @param eventCode 識別したい項目を文字列で連結する(AHWEFAW_4 など)
	 * @param memberId メンバーID
	 * @return カスタム計測の結果
	 */
	public final String event(String eventCode, String memberId)
	{
		// The event code travels as the eventCode parameter, and there are no extra parameters.
		return send(createSocketReference(Function.event, EventType.custom, eventCode, memberId, null));
	}

	/**
	 * コースの追加
	 * @param courseCode 追加したいコースコード
	 * @param memberId メンバーID
	 * @return コース追加の結果
	 */
	public final String addCourse(String courseCode, String memberId)
	{
		// The three course methods share Function.course and differ only in their EventType.
		return send(createSocketReference(Function.course, EventType.courseAdd, courseCode, memberId, null));
	}

	/**
	 * コースの変更
	 * @param courseCode 変更したいコースコード
	 * @param memberId メンバーID
	 * @return コースの変更の結果
	 */
	public final String changeCourse(String courseCode, String memberId)
	{
		return send(createSocketReference(Function.course, EventType.courseChange, courseCode, memberId, null));
	}

	/**
	 * コースの削除
	 * @param courseCode 削除したいコースコード
	 * @param memberId メンバーID
	 * @return コースの削除の結果
	 */
	public final String removeCourse(String courseCode, String memberId)
	{
		return send(createSocketReference(Function.course, EventType.courseRemove, courseCode, memberId, null));
	}

	/**
	 * The caller's map is added to the plaintext query as given, with no event code or member ID.
	 */
	public final String nonclickInstall(Map<String, String> parameter)
	{
		Reference rf = createSocketReference(Function.nci, EventType.start, null, null, parameter);
		Logger.info("NonclickInstallUrl Url : ", rf.getUrl());
		return send(rf);
	}

	/**
	 * 注文情報の送信
	 * @param orderId 注文ID
	 * @param total 購入した合計金額
	 * @param memberId
	 * @param orderDetail
	 * @return Sendの結果
	 */
	public final String order(String orderId, int total, String memberId, GrandOrderDetail orderDetail)
	{
		// The order ID travels in the eventCode slot. For example, total 1500 becomes "total=1500"
		// inside the encrypted query.
		return send(createSocketReference(Function.order, EventType.itemOrder, orderId, memberId, getOrderMap(total, orderDetail)));
	}

	public final String getAppStatus()
	{
		// A bare status URL with no parameters and no "xa". It still goes through send, so the
		// same status and year gate applies.
		String response = send(new Reference(Reference.SOCKET_URL + Function.status));
		return response;
	}

	/**
	 * 送信の共通メゾット
	 * @param ref Reference
	 * @return Sendの結果
	 */
	public final String send(Reference ref)
	{
		/* ステータスのチェック */
		SharedPreferences sp = MetaDataProxy.getPreferences(context);
		Time time = new Time();
		time.setToNow();
		// This returns null without any request when packetStatus is "stop" or the device clock's
		// year is 2010 or earlier. For example, a clock set to 2009 sends nothing.
		if(!PacketStatus.stop.name().equals(sp.getString(PACKET_STATUS, PacketStatus.active.name())) && time.year > THRAESHOLD_SENDING_DATA){
			return sendRequest(ref);
		}
		return null;
	}
	/**
	 * Any failure, including a timeout or an error status that makes getInputStream throw, is
	 * rethrown as a RuntimeException. Callers of send therefore get an unchecked exception, not
	 * null, for network errors.
	 */
	private String sendRequest(Reference ref){
		Logger.debug("Request URL", ref.getUrl());

		String responseBody = null;
		String line = null;
		HttpURLConnection conn = null;
		BufferedReader bd = null;
		InputStreamReader isr = null;

		try {
			URL httpURL = new URL(ref.getUrl());
			conn = (HttpURLConnection)httpURL.openConnection();
			conn.setConnectTimeout(CONNECTION_TIMEOUT); //connection timeout
			conn.setReadTimeout(DATA_GETTING_TIMEOUT); //get data timeout

			// The auth header carries the access code from metadata as is, without Encoder.encode.
			conn.setRequestProperty("auth", MetaDataProxy.getString(context, MetaData.AccessCode));
			responseBody = conn.getResponseMessage();
			conn.connect();
			isr = new InputStreamReader(conn.getInputStream());
			bd = new BufferedReader(isr);
			StringBuilder sb = new StringBuilder();
			// Every line gets '\n' appended, so the body "ok" becomes "ok\n".
			while(( line = bd.readLine() ) != null){
				sb.append(line+'\n');
			}
			responseBody = sb.toString();

			Logger.debug("Http Status Code", String.valueOf(conn.getResponseCode()));
			Logger.debug("Http Response Size", String.valueOf(responseBody.length()));
			Logger.verbose("Http Response Body", responseBody);

		} catch (Exception e) {
			throw new RuntimeException(e);
		} finally {
			// The reader is closed before its underlying stream. Close failures are only logged,
			// and disconnect runs regardless.
			try {
				if(bd != null){
					bd.close();
				}
				if(isr != null){
					isr.close();
				}
			} catch (IOException e) {
				Logger.error("Stream Close", "Fail", e);
			}
			if(conn != null){
				conn.disconnect();
			}
		}
		return responseBody;
	}

	/**
	 * Public form for callers outside this class, such as Virgin. It carries no event code or
	 * member ID.
	 */
	public final Reference createBrowserReference(Function func, EventType et, Map<String, String> addParameter)
	{
		return createBrowserReference(func, et, null, null, addParameter);
	}
	
	private Reference createBrowserReference(Function func, EventType et, String eventCode, String memberId, Map<String, String> addParameter)
	{
		// The URL is the browser base plus the enum name, so Function.virgin yields BROWSER_URL +
		// "virgin".
		Reference reference = new Reference(Reference.BROWSER_URL + func.name());
		return creatReference(reference,func, et, eventCode, memberId,addParameter);
	}

	public final Reference createSocketReference(Function func, EventType et, Map<String, String> addParameter)
	{
		return createSocketReference(func, et, null, null, addParameter);
	}
	
	/**
	 * Referenceの雛形作成
	 * @param func 
	 * @param et 
	 * @param eventCode イベントコード
	 * @param memberId 会員ID
	 * @param addParameter 追加パラメータ
	 * @return 実行に必要なReferenceの雛形
	 */
	private Reference createSocketReference(Function func, EventType et, String eventCode, String memberId, Map<String, String> addParameter)
	{
		Reference reference = new Reference(Reference.SOCKET_URL + func.name());
		return creatReference(reference,func, et, eventCode, memberId,addParameter);
	}
	
	/**
	 * Plain parameters collect in the local ref. Only their encrypted query string is attached to
	 * the passed-in reference, which is returned. A missing own package becomes a
	 * RuntimeException.
	 */
	private Reference creatReference(Reference reference, Function func, EventType et, String eventCode, String memberId, Map<String, String> addParameter){

		try {

			Reference ref = new Reference();

			//アクセス用キー
			ref.addQueryParameter(PARAM_ACCESS_CODE, Encoder.encode(MetaDataProxy.getString(context, MetaData.AccessCode)));
			//イベントタイプ
			ref.addQueryParameter(PARAM_EVENT_TYPE, Encoder.encode(et.name()));
			//イベントコード
			ref.addQueryParameter(PARAM_EVENT_CODE, Encoder.encode(eventCode));

			//端末ID
			ref.addQueryParameter(PARAM_UNIQUE_DEVICE_ID, Encoder.encode(Reference.getDeviceId(context)));
			//端末名
			ref.addQueryParameter(PARAM_DEVICE_NAME, Encoder.encode(Build.MODEL));
			//デバイスタイプ
			ref.addQueryParameter(PARAM_DEVICE_TYPE, Encoder.encode("android"));
			//OSバージョン
			ref.addQueryParameter(PARAM_OS_VERSION, Encoder.encode(Build.VERSION.RELEASE));
			//国コード
			ref.addQueryParameter(PARAM_COUNTRY_CODE, Encoder.encode(Locale.getDefault().getCountry()));
			//言語コード
			ref.addQueryParameter(PARAM_LANGUAGE_CODE, Encoder.encode(Locale.getDefault().getLanguage()));
			//バージョン
			PackageManager manager = context.getPackageManager();
			PackageInfo packageInfo = manager.getPackageInfo(context.getPackageName(), 0);
			ref.addQueryParameter(PARAM_APP_VERSION, Encoder.encode(packageInfo.versionName));
			//会員ID
			ref.addQueryParameter(PARAM_MEMBER_ID, Encoder.encode(memberId));
			//SDKのバージョン
			ref.addQueryParameter(PARAM_SDK_VERSIOM, Encoder.encode(PARAM_SDK_VERSIOM_VALUE));
			//UDIDTypeがすべてのものではない場合UDIDもパラメータに加える
			GrandDevice.DeviceId deviceId = GrandDevice.getDeviceIdType(context);
			// udidType follows the type reported by GrandDevice. Each single type sends its own
			// text. "all" sends the advertisingId text plus every ID in its own parameter. Any
			// other value, including null, falls to the final else with the advertisingId text.
			if(GrandDevice.DeviceId.imei.equals(deviceId))
			{
				ref.addQueryParameter(PARAM_UDID_TYPE, Encoder.encode(GrandDevice.DeviceId.imei.getText()));
			}
			else if(GrandDevice.DeviceId.uuid.equals(deviceId))
			{
				ref.addQueryParameter(PARAM_UDID_TYPE, Encoder.encode(GrandDevice.DeviceId.uuid.getText()));
			}
			else if(GrandDevice.DeviceId.androidId.equals(deviceId))
			{
				ref.addQueryParameter(PARAM_UDID_TYPE, Encoder.encode(GrandDevice.DeviceId.androidId.getText()));
			}
			else if(GrandDevice.DeviceId.macAddress.equals(deviceId))
			{
				ref.addQueryParameter(PARAM_UDID_TYPE, Encoder.encode(GrandDevice.DeviceId.macAddress.getText()));
			}
			else if(GrandDevice.DeviceId.odin.equals(deviceId))
			{
				ref.addQueryParameter(PARAM_UDID_TYPE, Encoder.encode(GrandDevice.DeviceId.odin.getText()));
			}
			else if(GrandDevice.DeviceId.advertisingId.equals(deviceId))
			{
				ref.addQueryParameter(PARAM_UDID_TYPE, Encoder.encode(GrandDevice.DeviceId.advertisingId.getText()));
			}
			else if(GrandDevice.DeviceId.all.equals(deviceId))
			{
				ref.addQueryParameter(PARAM_UDID_TYPE, Encoder.encode(GrandDevice.DeviceId.advertisingId.getText()));
				ref.addQueryParameter(PARAM_DEVICE_ID_IMEI, Encoder.encode(GrandDevice.getId(context, GrandDevice.DeviceId.imei)));
				ref.addQueryParameter(PARAM_DEVICE_ID_UUID, Encoder.encode(GrandDevice.getId(context, GrandDevice.DeviceId.uuid)));
				ref.addQueryParameter(PARAM_DEVICE_ID_ANDROID_ID, Encoder.encode(GrandDevice.getId(context, GrandDevice.DeviceId.androidId)));
				ref.addQueryParameter(PARAM_DEVICE_ID_MAC_ADDRESS, Encoder.encode(GrandDevice.getId(context, GrandDevice.DeviceId.macAddress)));
				ref.addQueryParameter(PARAM_DEVICE_ID_ODIN, Encoder.encode(GrandDevice.getId(context, GrandDevice.DeviceId.odin)));
				ref.addQueryParameter(PARAM_DEVICE_ID_ADVERTISING_ID, Encoder.encode(GrandDevice.getId(context, GrandDevice.DeviceId.advertisingId)));
			}
			else
				ref.addQueryParameter(PARAM_UDID_TYPE, GrandDevice.DeviceId.advertisingId.getText());

			// For every type but "all", advertisingId is added here, so it appears exactly once in
			// both cases.
			if(!GrandDevice.DeviceId.all.equals(deviceId))
			{
				ref.addQueryParameter(PARAM_DEVICE_ID_ADVERTISING_ID, Encoder.encode(GrandDevice.getId(context, GrandDevice.DeviceId.advertisingId)));
			}

			//UDIDのハッシュ化
			ref.addQueryParameter(PARAM_UDID_HASH, Encoder.encode(BooleanSupport.toStringOnOff(GrandDevice.isHash(context))));

			//上記以外のパラメータ
			if (addParameter != null)
			{
				// Values are added as given, so callers encode where needed, as getTrackParameterMap
				// and getOrderMap do.
				for (Map.Entry<String, String> entry : addParameter.entrySet())
				{
					ref.addQueryParameter(entry.getKey(), entry.getValue());
				}
			}

			//乱数
			ref.addQueryParameter(PARAM_RANDOM, String.valueOf(new Random().nextInt(1000)));

			//暗号化
			reference.addQueryParameter(PARAM_AES, Encoder.encode(Crypto.encryptAesWithBase64(ref.getQueryString())));
			// The caller's reference now holds only "xa", added on top of its base URL.
			return reference;
		}
		catch (PackageManager.NameNotFoundException e)
		{
			// Reached when getPackageInfo cannot find this app's own package name.
			throw new RuntimeException("アプリのバージョン取得に失敗しました");
		}
	
	}

	/**
	 * リファラパラメータMapの作成
	 *
	 * @param key キー
	 * @param value バリュー
	 * @return リファラパラメータMap
	 */
	private Map<String, String> getTrackParameterMap(String key, String value)
	{
		// A single-entry map whose value is already encoded, so creatReference adds it as given.
		Map<String, String> map = new HashMap<String, String>();
		map.put(key, Encoder.encode(value));

		return map;
	}

	/**
	 * 購入情報Mapの作成
	 *
	 * @param total 合計値段
	 * @param orderDetail 注文品の詳細
	 * @return 購入情報Map
	 */
	private Map<String, String> getOrderMap(int total, GrandOrderDetail orderDetail)
	{
		//パラメータMapの作成(key)
		Map<String, String> map = new HashMap<String, String>();
		//総合計金額
		map.put(PARAM_TOTAL, String.valueOf(total));
		//注文詳細
		map.put(PARAM_MIN_ORDER_DETAIL, Encoder.encode(orderDetail.getParameterValeu()));

		// The total is a plain decimal string, while the order detail is encoded. A null
		// orderDetail throws before any request is built.
		return map;
	}

	/**
	 * リファラパラメータMapの作成
	 *
	 * @return リファラパラメータMap
	 */
	private Map<String, String> getReferrerMap()
	{
		SharedPreferences sp = MetaDataProxy.getPreferences(context);
		String referrer = sp.getString("Referrer", "");

		// The "" default makes an absent key take this branch, so track then sends no
		// publisherKey.
		if (referrer == null || referrer.length() == 0)
		{
			return null;
		}

		// Stored "abc" yields publisherKey equal to the encoded form of "referrer=abc".
		return getTrackParameterMap(PARAM_PUBLISHER_KEY, "referrer=" + sp.getString("Referrer", ""));
	}
}
