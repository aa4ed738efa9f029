package jp.telvadex.tracking.android.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Bundle;

import jp.telvadex.tracking.android.bland.Service;
import jp.telvadex.tracking.android.code.MetaData;

/**
 * MetaData/SharedPreferencesの値のやり取り.<br>
 * MetaData,SharedPreferencesの参照優先順位は,"SharedPreferences -> MetaData"の順<br>
 * 上記理由により,getXXXでMetaData/SharedPreferencesの読み取りが出来る.<br>
 * ただしputXXXはSharedPreferencesのみへの反映となる.
 *
 */
public final class MetaDataProxy {
    /**
     * constructor
     */
    private MetaDataProxy() {
    }

    /**
     * put String to SharedPreferences.
     * 
     * @param context
     * to get the shared preferences
     * @param key
     * key name
     * @param value
     * value
     */
    public static void putString(Context context, MetaData key, String value) {
        SharedPreferences sp = getPreferences(context);
        sp.edit().putString(key.getText(), value).commit();
    }

    /**
     * put boolean to SharedPreferences.
     * 
     * @param context
     * to get the shared preferences
     * @param key
     * key name
     * @param value
     * value
     */
    public static void putBoolean(Context context, MetaData key, boolean value) {
        SharedPreferences sp = getPreferences(context);
        sp.edit().putBoolean(key.getText(), value).commit();
    }

    /**
     * get a value from MetaData/SharedPreferences.
     * 
     * @param context
     * Context
     * @param key
     * key name
     * @return {@code SharedPreferences} value -> {@code MetaData} value -> null
     */
    public static String getString(Context context, MetaData key) {
        SharedPreferences sp = getPreferences(context);
        if (sp.contains(key.getText())) {
            return sp.getString(key.getText(), null);
        }

        try {
            Bundle bundle = getBundle(context);
            if (bundle == null) {
                return null;
            }
            return bundle.getString(key.getText());
        } catch (NameNotFoundException e) {
            return null;
        }
    }

    /**
     * get a value from MetaData/SharedPreferences.
     * 
     * @param context
     * Context
     * @param key
     * key name
     * @param defaultValue
     * default value
     * @return {@code SharedPreferences} value -> {@code MetaData} value ->
     * defaultValue
     */
    public static boolean getBoolean(Context context, MetaData key, boolean defaultValue) {
        SharedPreferences sp = getPreferences(context);
        if (sp.contains(key.getText())) {
            return sp.getBoolean(key.getText(), defaultValue);
        }

        try {
            Bundle bundle = getBundle(context);
            if (bundle == null) {
                return defaultValue;
            }
            return bundle.getBoolean(key.getText(), defaultValue);
        } catch (NameNotFoundException e) {
            return defaultValue;
        }
    }

    /**
     * get SharedPreferences.
     * 
     * @param context
     * 参照先のContext
     * @return SharedPreferences
     */
    public static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(Service.preference.getText(), Context.MODE_PRIVATE);
    }

    /**
     * アプリケーションのMetaData取得.
     * 
     * @param context to get the Bundle
     * @return Application's Bundle
     * @throws NameNotFoundException Package IDと合致するMetaDataが取得出来ない場合
     * @see ApplicationInfo
     */
    private static Bundle getBundle(Context context) throws NameNotFoundException {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(
                    context.getPackageName(),
                    PackageManager.GET_META_DATA);
            return info.metaData;
        } catch (NameNotFoundException e) {
            Logger.error("ApplicationInfo", "取得に失敗しました", e);
            throw e;
        }
    }
}
