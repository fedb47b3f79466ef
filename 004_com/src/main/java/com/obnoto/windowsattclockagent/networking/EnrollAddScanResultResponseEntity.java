/*
 * Immutable reply to one enrollment scan. It is built only through its two factories, so exactly
 * one of finished and requiresAnotherScan is true. A finished reply must carry a non-null
 * fingerprint and format. A needs-another reply carries null for both, so callers check isFinished
 * before reading them.
 */
package com.obnoto.windowsattclockagent.networking;

import java.util.Objects;

public class EnrollAddScanResultResponseEntity
{
	private EnrollAddScanResultResponseEntity(boolean finished, boolean requiresAnotherScan, String fingerprint,
		String format)
	{
		this.finished = finished;
		this.requiresAnotherScan = requiresAnotherScan;
		this.fingerprint = fingerprint;
		this.format = format;
	}

	private final boolean finished;
	private final boolean requiresAnotherScan;
	private final String fingerprint;
	private final String format;

	public boolean isFinished()
	{
		return this.finished;
	}

	public boolean isRequiresAnotherScan()
	{
		return this.requiresAnotherScan;
	}

	/**
	 * The resulting fingerprint. Only present if the enrollment is finished.
	 */
	public String getFingerprint()
	{
		return this.fingerprint;
	}

	/**
	 * The resulting fingerprint format. Only present if the enrollment is finished.
	 */
	public String getFormat()
	{
		return this.format;
	}

	/**
	 * Fails with NullPointerException before building if either value is null, which keeps the
	 * finished state always paired with data.
	 */
	public static EnrollAddScanResultResponseEntity finished(String fingerprint, String format)
	{
		Objects.requireNonNull(fingerprint);
		Objects.requireNonNull(format);
		return new EnrollAddScanResultResponseEntity(true, false, fingerprint, format);
	}

	public static EnrollAddScanResultResponseEntity needsAnother()
	{
		return new EnrollAddScanResultResponseEntity(false, true, null, null);
	}
}
