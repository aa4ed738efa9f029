package jp.telvadex.tracking.android.code;

/**
 * Whether the server takes packets. Rest.send sends nothing while it is stop.
 */
public enum PacketStatus {
	active, stop
}
