package jp.telvadex.tracking.android.entity;

/**
 * Holder for one device's identifiers. Every field starts null and nothing here fills or checks
 * them, so any getter may return null. The fields are independent: setting one never changes
 * another.
 */
public class DeviceID {
	
	private String	imei;
	private String	uuid;
	private String	androidId;
	private String	macAddress;
	private String	odin;
	private String	advertisingId;
	
	/**
	 * @return 端末識別ID.IMEI
	 */
	public final String getImei() {
		return imei;
	}
	
	/**
	 * @param imei 端末識別ID.IMEI
	 */
	public final void setImei(String imei) {
		this.imei = imei;
	}
	
	/**
	 * @return 端末識別ID.UUID
	 */
	public final String getUuid() {
		return uuid;
	}
	
	/**
	 * @param uuid 端末識別ID.UUID
	 */
	public final void setUuid(String uuid) {
		this.uuid = uuid;
	}
	
	/**
	 * @return 端末識別ID.Android ID
	 */
	public final String getAndroidId() {
		return androidId;
	}
	
	/**
	 * @param androidId 端末識別ID.Android ID
	 */
	public final void setAndroidId(String androidId) {
		this.androidId = androidId;
	}
	
	/**
	 * @return 端末識別ID.MACアドレス
	 */
	public final String getMacAddress() {
		return macAddress;
	}
	
	/**
	 * @param macAddress 端末識別ID.MACアドレス
	 */
	public final void setMacAddress(String macAddress) {
		this.macAddress = macAddress;
	}
	
	/**
	 * @return 端末識別ID.ODIN
	 */
	public final String getOdin() {
		return odin;
	}
	
	/**
	 * @param odin 端末識別ID.ODIN
	 */
	public final void setOdin(String odin) {
		this.odin = odin;
	}
	
	
	/**
	 * @return 端末識別ID.ADID
	 */
	public final String getAdvertisingId() {
		return advertisingId;
	}
	
	/**
	 * @param advertisingId 端末識別ID.ADID
	 */
	public final void setAdvertisingId(String advertisingId) {
		this.advertisingId = advertisingId;
	}
	
}
