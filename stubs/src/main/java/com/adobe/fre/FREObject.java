// Stand-in for the Adobe AIR runtime's FREObject: an ActionScript value handed across (a String or an int).
package com.adobe.fre;

public class FREObject {
	private final Object value;

	private FREObject(Object value) {
		this.value = value;
	}

	public static FREObject newObject(String value) {
		return new FREObject(value);
	}

	public static FREObject newObject(int value) {
		return new FREObject(value);
	}

	/** @throws IllegalStateException when the value is not a String (or null), as the runtime refuses a wrong type */
	public String getAsString() {
		if (value == null || value instanceof String) {
			return (String) value;
		}
		throw new IllegalStateException("not a String: " + value);
	}

	/** @throws IllegalStateException when the value is not an int */
	public int getAsInt() {
		if (value instanceof Integer) {
			return (Integer) value;
		}
		throw new IllegalStateException("not an int: " + value);
	}
}
