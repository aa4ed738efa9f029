package jp.telvadex.tracking.android.code;

/**
 * Settings read from the manifest's meta-data, or from the preferences, which come first.
 */
public enum MetaData {
	EconomyMode, AccessCode, RedirectUrl, blowser, alertTitle, alertDescription, alertButtonYes,
	alertButtonNo, alertDenySelection, alertButtonClose, deviceId, hash, Activity;

	/**
	 * @return the key of this setting in the meta-data and in the preferences
	 */
	public String getText() {
		return "jp.telvadex.tracking." + name();
	}
}
