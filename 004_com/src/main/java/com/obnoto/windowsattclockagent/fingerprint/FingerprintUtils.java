package com.obnoto.windowsattclockagent.fingerprint;

import com.digitalpersona.uareu.Engine;
import com.digitalpersona.uareu.Fmd;
import com.digitalpersona.uareu.UareUException;
import com.digitalpersona.uareu.UareUGlobal;
import com.obnoto.windowsattclockagent.fingerprint.Uru4500FingerjetDriver.Uru4500ProprietaryScanResult;

import java.util.Base64;
import java.util.Objects;

/**
 * Common conversion methods
 */
public class FingerprintUtils {

	private FingerprintUtils() {}

	/**
	 * Parse specified fingerprint ID and return {@link Fmd} object.
	 * Supports only ISO format and raw binary data encoded with Base64.
	 * @param 	fingerprintId	Fingerprint ID to be parsed
	 * @return					Parsed {@link Fmd} object
	 * @throws IllegalArgumentException Thrown if specified fingerprint ID has unsupported type
	 * @throws UareUException			Thrown if failed to parse fingerprint ID into {@link Fmd} object
	 */
	public static Fmd fingerprintIdToFmd(String fingerprintId) throws IllegalArgumentException, UareUException {
		// Only FINGERPRINT_ISO IDs are accepted. The prefix is stripped, and the Base64 payload
		// must hold ISO 19794-2:2005 template bytes.
		Objects.requireNonNull(fingerprintId);
		FingerprintAttendanceIdType type = FingerprintAttendanceIdType.recognize(fingerprintId);
		if (FingerprintAttendanceIdType.FINGERPRINT_ISO != type) {
			throw new IllegalArgumentException("Unsupported fingerprint ID type: " + type);
		}
		String fingerprintHash = type.removePrefix(fingerprintId);
		// Base64 decoding throws IllegalArgumentException on malformed input, before the SDK is
		// reached.
		byte[] data = Base64.getDecoder().decode(fingerprintHash);
		return UareUGlobal.GetImporter().ImportFmd(data, Fmd.Format.ISO_19794_2_2005, Fmd.Format.ISO_19794_2_2005);
	}

	/**
	 * Convert specified {@link Fmd} object to fingerprint ID string.
	 * Fingerprint ID string contains raw data stored in specified {@link Fmd} object
	 * and encoded with Base64.
	 * @param 	fmd	{@link Fmd} object to be converted into fingerprint ID
	 * @return		Fingerprint ID
	 */
	public static String fmdToFingerprintId(Fmd fmd) {
		Objects.requireNonNull(fmd);
		byte[] data = fmd.getData();
		String fingerprintId = Base64.getEncoder().encodeToString(data);
		// Output is the inverse of fingerprintIdToFmd, assuming the Fmd is in ISO format.
		return FingerprintAttendanceIdType.FINGERPRINT_ISO.addPrefix(fingerprintId);
	}

	/**
	 * Convert fingerprint scan result stored in results pool into {@link Fmd} object.
	 * @param 	scanId	Scan ID used to identify scan result in results pool
	 * @return			{@link Fmd} created from scan result image
	 */
	public static Fmd scanResultToFmd(String scanId) throws Exception {
		Objects.requireNonNull(scanId);
		// The cast assumes every pooled result came from the URU4500 driver. It throws
		// ClassCastException for other result types, and NoSuchElementException if the ID has
		// expired.
		Uru4500FingerjetDriver.Uru4500ProprietaryScanResult scanResult = (Uru4500ProprietaryScanResult)FingerprintScanResultPool.get().require(scanId);
		return scanResultToFmd(scanResult);
	}

	/**
	 * Convert specified fingerprint scan result into {@link Fmd} object.
	 * @param 	scanResult	Fingerprint scan result
	 * @return				{@link Fmd} created from scan result image
	 */
	public static Fmd scanResultToFmd(Uru4500ProprietaryScanResult scanResult) throws Exception {
		Objects.requireNonNull(scanResult);
		Engine engine = UareUGlobal.GetEngine();
		return engine.CreateFmd(scanResult.getCaptureResult().image, Fmd.Format.ISO_19794_2_2005);
	}

}	// FingerprintUtils
