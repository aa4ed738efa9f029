package jp.telvadex.tracking.android.utils;

/**
 * boolean型のサポートclass
 */
public final class BooleanSupport {
    /**
     * private
     */
    private BooleanSupport() {
    }

    /**
     * Booleanをon/offに変換する
     * 
     * @param value
     * boolean値
     * @return on/offの文字列
     */
    public static String toStringOnOff(boolean value) {
        if (value) {
            return "on";
        }
        return "off";
    }

    /**
     * on/offからBooleanに変換する
     * 
     * @param value
     * 値
     * @return boolean
     */
    public static boolean toBooleanOnOff(String value) {
        return "on".equalsIgnoreCase(value);
    }
}
