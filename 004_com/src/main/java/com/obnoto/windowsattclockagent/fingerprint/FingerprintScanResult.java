package com.obnoto.windowsattclockagent.fingerprint;

import java.util.UUID;

/**
 * One scanned fingerprint image: 8-bit grey pixels row by row, with a unique ID and the time of the
 * scan, by which the scan result pool finds and expires it.
 */
public class FingerprintScanResult {

	private final String id = UUID.randomUUID().toString();
	private final long timestamp = System.currentTimeMillis();
	private int imageWidth;
	private int imageHeight;
	private byte[] imageData;

	public String getId() {
		return id;
	}

	/**
	 * Milliseconds since the epoch at which the result was created.
	 */
	public long getTimestamp() {
		return timestamp;
	}

	public int getImageWidth() {
		return imageWidth;
	}

	public void setImageWidth(int imageWidth) {
		this.imageWidth = imageWidth;
	}

	public int getImageHeight() {
		return imageHeight;
	}

	public void setImageHeight(int imageHeight) {
		this.imageHeight = imageHeight;
	}

	public byte[] getImageData() {
		return imageData;
	}

	public void setImageData(byte[] imageData) {
		this.imageData = imageData;
	}

}	// FingerprintScanResult
