/*
 * Supplies device identifiers for tracking. getId asks getDeviceIdType which identifier is
 * configured, fetches the raw value through getIdAsRaw's dispatch, and MD5-hashes it when isHash
 * is true. Both settings are read through MetaDataProxy, so a stored preference overrides the
 * manifest meta-data. getAllId instead collects every identifier into a DeviceID and can hash each
 * one. The getters run on the calling thread and some of them block; the MAC address lookup can
 * sleep for tens of seconds and switch Wi-Fi on and off.
 */
package jp.telvadex.tracking.android.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.util.UUID;

import jp.telvadex.tracking.android.bland.Service;
import jp.telvadex.tracking.android.code.MetaData;
import jp.telvadex.tracking.android.entity.DeviceID;

/**
 * デバイス情報提供.<br>
 * getIdメソッド : metadataの値によりID取得方法を変える<br>
 * getAllIdメソッド : 全IDを一気に取得する.
 */
public final class GrandDevice {
    /** コンストラクタ */
    private GrandDevice() {
    }

    /**
     * DeviceIdを取得(Stringで返却する).
     * @param context Context
     * @return デバイスID
     */
    public static String getId(Context context) {
        // With no configured type this resolves to advertisingId, so the default path calls
        // AdvertisingIdClient.
        DeviceId did = getDeviceIdType(context);
        return getId(context, did);
    }

    /**
     * DeviceIDを取得(Stringで返却する).<br>
     * 
     * @param context Context
     * @param did DeviceId
     * @return デバイスID
     */
    public static String getId(Context context, DeviceId did) {
        if (isHash(context)) {
            // encryptMd5 returns null for a null or empty raw value, so an identifier that is not
            // available stays null instead of becoming a hash.
            return Crypto.encryptMd5(getIdAsRaw(context, did));
        }
        return getIdAsRaw(context, did);
    }

    /**
     * DeviceIDを取得(Stringで返却する).<br>
     * ハッシュ化されない.
     * 
     * @param context Context
     * @param did DeviceId
     * @return デバイスID
     */
    public static String getIdAsRaw(Context context, DeviceId did) {
        if (DeviceId.imei.equals(did)) {
            return getImei(context);
        }
        // Here all yields only the advertising ID; gathering every identifier is done by getAllId.
        if (DeviceId.all.equals(did)) {
            return getAdvertisingId(context);
        }
        if (DeviceId.uuid.equals(did)) {
            return getUuid(context);
        }
        if (DeviceId.androidId.equals(did)) {
            return getAndroidId(context);
        }
        if (DeviceId.macAddress.equals(did)) {
            return getMacAddress(context);
        }
        if (DeviceId.odin.equals(did)) {
            return getOdin(context);
        }
        if (DeviceId.advertisingId.equals(did)) {
            return getAdvertisingId(context);
        }

        // A null or unmatched type also ends up here, because equals on an enum constant never
        // matches null.
        return getAdvertisingId(context);
    }

    /**
     * DeviceIdを一括取得する.
     * @param context Context
     * @return デバイスID
     */
    public static DeviceID getAllId(Context context) {
        return getAllId(context, false);
    }

    /**
     * DeviceIdを一括取得する.
     * @param context Context
     * @param isEncrypt 暗号化
     * @return デバイスID
     */
    public static DeviceID getAllId(Context context, boolean isEncrypt) {
        DeviceID devid = new DeviceID();

        // Each identifier is hashed on its own. getImei never returns null, so the hashed IMEI is
        // always set, while ODIN is hashed twice: MD5 over the SHA hex of the MAC. getMacAddress
        // runs twice per call, once directly and once inside getOdin, so its waits can happen
        // twice.
        if (isEncrypt) {
            devid.setImei(Crypto.encryptMd5(getImei(context)));
            devid.setUuid(Crypto.encryptMd5(getUuid(context)));
            devid.setMacAddress(Crypto.encryptMd5(getMacAddress(context)));
            devid.setAndroidId(Crypto.encryptMd5(getAndroidId(context)));
            devid.setOdin(Crypto.encryptMd5(getOdin(context)));
            devid.setAdvertisingId(Crypto.encryptMd5(getAdvertisingId(context)));
        } else {
            devid.setImei(getImei(context));
            devid.setUuid(getUuid(context));
            devid.setMacAddress(getMacAddress(context));
            devid.setAndroidId(getAndroidId(context));
            devid.setOdin(getOdin(context));
            devid.setAdvertisingId(getAdvertisingId(context));
        }

        return devid;
    }

    /**
     * get IMEI(Internal use).
     * @param context Context
     * @return IMEI
     */
    private static String getImei(Context context) {
        TelephonyManager tm = null;
        String deviceId = null;

        tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            try {
                deviceId = tm.getDeviceId();
            } catch (SecurityException e) {
                // Refused without READ_PHONE_STATE: the zeros below stand in.
            }
        }

        // Missing, empty or all-zero values are normalised to fifteen zeros. The result is
        // therefore never null or empty, and a refused, absent or zero ID all read the same.
        if (deviceId == null 
                || deviceId.length() == 0
                || deviceId.equals("000000000000000")
                || deviceId.equals("0")) {
            deviceId = "000000000000000";
        }

        return deviceId;
    }

    /**
     * get UUID(Internal use).
     * @param context Context
     * @return UUID
     */
    private static String getUuid(Context context) {
        SharedPreferences sp = MetaDataProxy.getPreferences(context);
        // The key is the enum name "uuid". The first call generates a random UUID and commits it
        // synchronously to the same preference file that MetaDataProxy uses, so later calls return
        // that value for as long as the file is kept.
        String deviceId = sp.getString(DeviceId.uuid.name(), null);
        if (deviceId == null) {
            deviceId = UUID.randomUUID().toString();
            sp.edit().putString(DeviceId.uuid.name(), deviceId).commit();
        }
        return deviceId;
    }

    /**
     * get AndroidID(Internal use).
     * @param context Context
     * @return AndroidID
     */
    private static String getAndroidId(Context context) {
        String deviceId = Settings.Secure.getString(
                context.getContentResolver(), 
                Settings.Secure.ANDROID_ID);

        return deviceId;
    }

    /**
     * get MacAddress(Internal use).
     * @param context Context
     * @return MacAddress
     */
    private static String getMacAddress(Context context) {
        // Worst case when Wi-Fi reports no MAC: ten polls, each followed by a 2000 ms sleep, about
        // 20 s in all. Then 10000 ms more pass before Wi-Fi is switched back off if it started
        // disabled. A sleep follows every poll, so even a success on the first retry costs 2 s.
        int sleepTime = 2000;
        int wifiTime = 10000;
        int iterate = 10;
        String deviceId = null;
        WifiManager wifiManager = null;
        boolean wifiStatus = true;

        try {
            wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            deviceId = wifiManager.getConnectionInfo().getMacAddress();
            if (deviceId == null) {
                // wifiStatus keeps the starting state, so only Wi-Fi that this method turned on is
                // switched off again, both below and in the interrupt handler.
                wifiStatus = wifiManager.isWifiEnabled();
                if (!wifiStatus) {
                    wifiManager.setWifiEnabled(true);
                }
                for (int i = 0; i < iterate && deviceId == null; i++) {
                    deviceId = wifiManager.getConnectionInfo().getMacAddress();
                    Thread.sleep(sleepTime);
                }
                if (!wifiStatus) {
                    Thread.sleep(wifiTime);
                    wifiManager.setWifiEnabled(false);
                }
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag that the exception cleared, so code up the stack still
            // sees the interruption. Any MAC read so far is dropped and null is returned.
            Thread.currentThread().interrupt();
            if (!wifiStatus) {
                wifiManager.setWifiEnabled(false);
            }
            Logger.error(Service.name.getText(), "割り込みが発生しました", e);
            return null;
        }
        return deviceId;
    }

    /**
     * get ODIN(Internal use).
     * @param context Context
     * @return ODIN
     */
    private static String getOdin(Context context) {
        // A null MAC makes encryptSha return null, so ODIN is null whenever the MAC is.
        return Crypto.encryptSha(getMacAddress(context));
    }

    /**
     * get AdvertisingId.
     * @param context Context
     * @return AdvertisingId.
     */
    private static String getAdvertisingId(Context context) {
        AdvertisingIdClient.Info adInfo;
        try {
            // Any failure from the client, checked or unchecked, is logged and turned into null
            // rather than thrown.
            adInfo = AdvertisingIdClient.getAdvertisingIdInfo(
                    context.getApplicationContext());
            return adInfo.getId();
        } catch (Exception e) {
            Logger.error(Service.name.getText(), "AdvertisingIDの取得失敗.", e);
        }

        return null;
    }

    /** デバイスタイプ */
    public enum DeviceId {
        /** all */
        all("All"),
        /** IMEI */
        imei("IMEI"),
        /** UUID */
        uuid("UUID"),
        /** AndroidID */
        androidId("AndroidID"),
        /** MACAddress */
        macAddress("MacAddress"),
        /** ODIN */
        odin("ODIN"),
        /** Advertising ID */
        advertisingId("AdvertisingID");

        /** テキスト */
        private String text = null;

        /**
         * コンストラクタ
         * @param txt テキスト
         */
        private DeviceId(String txt) {
            text = txt;
        }

        /**
         * テキストの取得
         * @return テキスト
         */
        public String getText() {
            return text;
        }
    };

    /**
     * DeviceIdTypeを取得.<br>
     * metadataに未設定の場合,「AdvertisingID」を返す.
     * @param context Context
     * @return デバイスIDタイプ
     */
    public static DeviceId getDeviceIdType(Context context) {
        // Matching compares against the constants' names and ignores case. Each display text
        // differs from its name only by case, so both "androidId" and "AndroidID" select
        // androidId. A missing value or anything unrecognised selects advertisingId.
        String str = MetaDataProxy.getString(
                context,
                MetaData.deviceId);
        if (str == null) {
            return DeviceId.advertisingId;
        }
        if (DeviceId.imei.name().equalsIgnoreCase(str)) {
            return DeviceId.imei;
        }
        if (DeviceId.uuid.name().equalsIgnoreCase(str)) {
            return DeviceId.uuid;
        }
        if (DeviceId.androidId.name().equalsIgnoreCase(str)) {
            return DeviceId.androidId;
        }
        if (DeviceId.macAddress.name().equalsIgnoreCase(str)) {
            return DeviceId.macAddress;
        }
        if (DeviceId.odin.name().equalsIgnoreCase(str)) {
            return DeviceId.odin;
        }
        if (DeviceId.advertisingId.name().equalsIgnoreCase(str)) {
            return DeviceId.advertisingId;
        }
        if (DeviceId.all.name().equalsIgnoreCase(str)) {
            return DeviceId.all;
        }

        return DeviceId.advertisingId;
    }

    /**
     * ID 暗号化設定.
     * @param context Context
     * @return 暗号化する場合には{@code true} 上記以外は{@code false}
     */
    public static boolean isHash(Context context) {
        // Hashing stays on unless a preference or a meta-data entry sets it to false.
        return MetaDataProxy.getBoolean(
                context,
                MetaData.hash,
                true);
    }
}
