/*
 * Six event kinds named after the tracking calls: start, custom, course changes and orders.
 */
package jp.telvadex.tracking.android.code;

public enum EventType {
	start, custom, courseAdd, courseChange, courseRemove, itemOrder
}
