package com.example.android.trivialdrivesample.util;

/**
 * The outcome of a billing operation: a Play response code (0 = OK, 1 = user canceled, ...) or one of
 * IabHelper's own codes (negative), and a message.
 */
public class IabResult {
	int mResponse;
	String mMessage;

	public IabResult(int response, String message) {
		mResponse = response;
		mMessage = message + " (response: " + response + ")";
	}

	public int getResponse() { return mResponse; }
	public String getMessage() { return mMessage; }
	public boolean isSuccess() { return mResponse == IabHelper.BILLING_RESPONSE_RESULT_OK; }
	public boolean isFailure() { return !isSuccess(); }
	public String toString() { return "IabResult: " + getMessage(); }
}
