package com.welriria.androidsdk.util;

/**
 * Thrown by the billing helper when an operation can't start (not set up, another one running).
 */
public class IAPExceptionUtils extends RuntimeException {

	public IAPExceptionUtils(String message) {
		super(message);
	}
}
