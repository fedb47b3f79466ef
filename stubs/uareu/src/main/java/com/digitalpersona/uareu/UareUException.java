// Stand-in for the fingerprint reader SDK (com.digitalpersona.uareu): the SDK's error type.
package com.digitalpersona.uareu;

public class UareUException extends Exception {

	static final int FAILURE = 1;
	static final int NOT_FOUND = 2;
	static final int INVALID_PARAMETER = 3;
	static final int DEVICE_BUSY = 4;
	static final int NOT_OPEN = 5;
	static final int INVALID_DATA = 6;
	static final int ENROLLMENT_FAILED = 7;

	private final int code;

	UareUException(int code, String message) {
		super(message);
		this.code = code;
	}

	public int getCode() {
		return code;
	}

	@Override
	public String toString() {
		return "UareUException(" + code + "): " + getMessage();
	}
}
