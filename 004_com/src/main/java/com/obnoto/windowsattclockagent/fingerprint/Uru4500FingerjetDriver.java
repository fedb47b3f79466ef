/*
 * Drives one fingerprint reader through the vendor U.are.U library, finding it by matching the
 * reader's serial number to the device ID. The constructor opens, resets and calibrates the reader
 * once as a check, then releases it. setup reopens it exclusively and must run before
 * scanFingerprint, and teardown releases it again. A scan captures one image, requires GOOD
 * quality, then fills a Uru4500ProprietaryScanResult with the image view, a best-effort NFIQ score
 * and a best-effort gallery identification. Reader lookups go through UruReaderCollectionProxy
 * accessors, which share the native reader collection and must each be disposed.
 */
package com.obnoto.windowsattclockagent.fingerprint;

import com.digitalpersona.uareu.Fid;
import com.digitalpersona.uareu.Fmd;
import com.digitalpersona.uareu.Quality;
import com.digitalpersona.uareu.Reader;
import com.digitalpersona.uareu.UareUGlobal;
import com.obnoto.windowsattclockagent.errors.AppException;
import com.obnoto.windowsattclockagent.errors.ExceptUtils;

import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Driver for DigitalPersona 4500 fingerprint reader
 */
public class Uru4500FingerjetDriver extends FingerprintReaderDriver {

	/**
	 * Thrown from {@link #setup()}
	 */
	public static final String ERROR_CODE_READER_OPEN_FAILED = "readerOpenFailed";

	private static final ThreadPoolExecutor TPE = new ThreadPoolExecutor(2, 2, 1, TimeUnit.MINUTES, new LinkedBlockingQueue<>(100));

	/**
	 * Carries a string code such as ERROR_CODE_READER_OPEN_FAILED, so callers can tell failure
	 * kinds apart without parsing the message.
	 */
	public static class Uru4500FingerjetDriverException extends Exception {
		private final String code;
		public Uru4500FingerjetDriverException(String code) {
			this.code = code;
		}
		public Uru4500FingerjetDriverException(String message, String code) {
			super(message);
			this.code = code;
		}
		public Uru4500FingerjetDriverException(Throwable cause, String code) {
			super(cause);
			this.code = code;
		}
		public String getCode() {
			return code;
		}
	}	// Uru4500FingerjetDriverException

	/**
	 * Scan result extended with the raw capture and analysis values; the NFIQ and identification
	 * flags turn true only when the matching setter ran, so a failed analysis step leaves its flag
	 * false.
	 */
	public static class Uru4500ProprietaryScanResult extends FingerprintScanResult {
		private Reader.CaptureResult captureResult;
		private int minutiaeCount = 666;
		private boolean minutiaeCountSet = true;
		private int nfiqScore;
		private boolean nfiqScoreSet;
		private String identifiedFingerprint;
		private boolean identifiedFingerprintSet;
		public Reader.CaptureResult getCaptureResult() {
			return captureResult;
		}
		public void setCaptureResult(Reader.CaptureResult captureResult) {
			this.captureResult = captureResult;
		}
		public boolean isMinutiaeCountSet() {
			return minutiaeCountSet;
		}
		public int getMinutiaeCount() {
			return minutiaeCount;
		}
		public void setMinutiaeCount(int minutiaeCount) {
			this.minutiaeCount = minutiaeCount;
			minutiaeCountSet = true;
		}
		public boolean isNfiqScoreSet() {
			return nfiqScoreSet;
		}
		public Integer getNfiqScore() {
			return nfiqScore;
		}
		public void setNfiqScore(int nfiqScore) {
			this.nfiqScore = nfiqScore;
			this.nfiqScoreSet = true;
		}
		public boolean isIdentifiedFingerprintSet() {
			return identifiedFingerprintSet;
		}
		public String getIdentifiedFingerprint() {
			return identifiedFingerprint;
		}
		public void setIdentifiedFingerprint(String identifiedFingerprint) {
			this.identifiedFingerprint = identifiedFingerprint;
			this.identifiedFingerprintSet = true;
		}
	}	// Uru4500ProprietaryScanResult

	private static final Logger LOGGER = LoggerFactory.getLogger(Uru4500FingerjetDriver.class);

	/**
	 * Accessor registered by the latest requireReader call; whoever triggered that call is
	 * responsible for disposing it.
	 */
	private UruReaderCollectionProxy.Accessor fingerprintReaderCollectionAccessor;
	private Reader fingerprintReader;
	private int resolution;
	/**
	 * Set by a completed setup and cleared by teardown; scanFingerprint refuses to run while it is
	 * false.
	 */
	private boolean initialized = false;

	/**
	 * Creates new {@link Uru4500FingerjetDriver}. Performs fingerprint device tests
	 * @param device	Fingerprint device for which this driver is being created
	 * @throws RuntimeException Thrown if failed to create and test fingerprint device
	 */
	public Uru4500FingerjetDriver(FingerprintDevice device) {
		super(device);
		Reader reader = null;
		try {
			// quick device check during creation
			reader = requireReader();
			// Device check with pauses between the open, reset and calibrate steps; any failure is
			// logged and rethrown unchecked, so no driver is created for a failing device.
			reader.Open(Reader.Priority.EXCLUSIVE);
			Thread.sleep(200);
			reader.Reset();
			Thread.sleep(200);
			reader.Calibrate();
			Thread.sleep(200);
			Reader.Version version = reader.GetDescription().version;
			LOGGER.info("URU4500 driver: created. Firmware " + version.firmware_version.major + "." + version.firmware_version.minor + ", hardware " + version.hardware_version.major + "." + version.hardware_version.minor);
		} catch (Throwable ex) {
			LOGGER.error("Failed to create fingerprint reader driver", ex);
			throw ExceptUtils.asRuntimeException(ex);
		} finally {
			// Runs on success and on failure, so a freshly constructed driver holds neither an
			// open reader nor an accessor until setup is called.
			if (reader != null) {
				try {
					reader.Close();
				} catch (Throwable ex) {
					LOGGER.error("Failed to close driver", ex);
				}
			}
			if (fingerprintReaderCollectionAccessor != null) {
				try {
					// If this was the last registered accessor, disposing it also destroys the
					// shared native reader collection.
					fingerprintReaderCollectionAccessor.dispose();
				} catch (Throwable ex) {
					LOGGER.error("Failed to dispose reader collection accessor", ex);
				}
				fingerprintReaderCollectionAccessor = null;
			}
		}
	}	// constructor

	/**
	 * Setup fingerprint reader device driver, acquire handle to device and verify it is in READY state
	 * @throws Exception Thrown if fingerprint reader device isn't ready, also when failed to open device
	 */
	@Override
	public void setup() throws Exception {
		LOGGER.info("URU4500 driver: setup");
		// This sets the accessor field; the constructor has already disposed its own accessor.
		fingerprintReader = requireReader();
		try {
			// Only an open failure gets the readerOpenFailed code; a missing reader or a reader
			// that is not ready surfaces as a plain Exception.
			fingerprintReader.Open(Reader.Priority.EXCLUSIVE);
		} catch (Throwable ex) {
			throw new Uru4500FingerjetDriverException(ex, ERROR_CODE_READER_OPEN_FAILED);
		}
		Reader.Capabilities readerCapabilities = fingerprintReader.GetCapabilities();
		// The first resolution the reader reports is used for every capture.
		resolution = readerCapabilities.resolutions[0];
		verifyReaderIsInReadyState();
		// Set only after every check passes; if the ready check fails, the reader stays open and
		// the accessor stays registered until teardown.
		initialized = true;
	}	// setup

	private Reader requireReader() throws Exception {
		// Each call registers a new accessor: the constructor disposes its own, teardown() the one
		// of setup.
		fingerprintReaderCollectionAccessor = UruReaderCollectionProxy.createAccessor();
		// Returns the first reader whose serial number equals the device ID, or null, which is
		// turned into an exception below.
		Reader reader = fingerprintReaderCollectionAccessor.access(new Function<List<Reader>, Reader>() {
			@Override
			public Reader apply(List<Reader> readers) {
				for (Reader reader : readers) {
					Reader.Description description = reader.GetDescription();
					if (Objects.equals(description.serial_number, device.getId())) {
						return reader;
					}
				}	// for readers
				return null;
			}
		});
		if (reader == null) {
			throw new Exception("Fingerprint reader not found");
		}
		return reader;
	}	// requireReader

	/**
	 * Reads the live status each time, so it runs both at setup and before every capture.
	 */
	private void verifyReaderIsInReadyState() throws Exception {
		Reader.Status status = fingerprintReader.GetStatus();
		boolean readerReady = status.status == Reader.ReaderStatus.READY;
		if (!readerReady) {
			throw new Exception("Reader is not in ready state. State: " + status.status);
		}
	}	// verifyReaderIsInReadyState

	@Override
	public Uru4500ProprietaryScanResult scanFingerprint() throws Exception {
		LOGGER.info("URU4500 driver: scan fingerprint");
		if (!initialized) {
			throw new IllegalStateException("Driver needs to be initialized first");
		}
		verifyReaderIsInReadyState();
		Reader.CaptureResult captureResult = fingerprintReader.Capture(Fid.Format.ISO_19794_4_2005, Reader.ImageProcessing.IMG_PROC_DEFAULT, resolution, -1);	// can throw UareUException
		if (captureResult == null) {
			throw new IllegalStateException("NULL capture result");
		}
		Reader.CaptureQuality captureQuality = captureResult.quality;
		// Only a GOOD capture with an image is accepted; any other quality becomes an AppException
		// whose code is the quality's enum name.
		if ((captureQuality == Reader.CaptureQuality.GOOD) && (captureResult.image != null)) {
			return prepareScanResult(captureResult);
		} else {
			throw new AppException("Failed to scan fingerprint: " + captureQuality, captureQuality.name());
		}
	}	// scanFingerprint

	private Uru4500ProprietaryScanResult prepareScanResult(Reader.CaptureResult captureResult) {
		// Reader::CaptureResult -> Fid -> [Fiv] -> View
		Fid.Fiv imageView = captureResult.image.getViews()[0];
		Uru4500ProprietaryScanResult scanResult = new Uru4500ProprietaryScanResult();
		scanResult.setImageWidth(imageView.getWidth());
		scanResult.setImageHeight(imageView.getHeight());
		scanResult.setImageData(imageView.getImageData());
		scanResult.setCaptureResult(captureResult);
		var os = Optional.ofNullable(System.getProperty("os.name")).orElse("");
		boolean windows = os.toLowerCase().contains("windows");
		// Both analysis steps read the stored capture, so they must run after setCaptureResult;
		// each catches its own failures, so the scan still succeeds with that value unset.
		calculateNfiqScore(scanResult);
		identifyFingerprintInGallery(scanResult);
		LOGGER.info("URU4500 driver: scan result prepared");
		return scanResult;
	}	// prepareScanResult

	private void calculateNfiqScore(Uru4500ProprietaryScanResult scanResult) {
		try {
			Objects.requireNonNull(scanResult);
			Quality quality = UareUGlobal.GetQuality();
			int nfiqScore = quality.NfiqFid(scanResult.getCaptureResult().image, 0, Quality.QualityAlgorithm.QUALITY_NFIQ_NIST);
			scanResult.setNfiqScore(nfiqScore);
		} catch (Throwable ex) {
			LOGGER.error("Failed to calculate nfiq score", ex);
		}
	}	// calculateNfiqScore

	private void identifyFingerprintInGallery(Uru4500ProprietaryScanResult scanResult) {
		try {
			Objects.requireNonNull(scanResult);
			// Converts the captured image to an ISO 19794-2 template and asks the gallery which
			// stored fingerprint it matches.
			Fmd fmd = FingerprintUtils.scanResultToFmd(scanResult);
			String fingerprint = FingerprintGallery.get().identify(fmd);
			scanResult.setIdentifiedFingerprint(fingerprint);
		} catch (Throwable ex) {
			LOGGER.error("Failed to identify fingerprint in gallery", ex);
		}
	}	// identifyFingerprintInGallery

	/**
	 * Release all resources held by this driver
	 */
	@Override
	public void teardown() throws Exception {
		// Cancels any pending capture before closing, ignoring errors, so a scan blocked on
		// another thread is released; fields are nulled, so repeated calls skip work already done.
		LOGGER.info("URU4500 driver: teardown");
		if (fingerprintReader != null) {
			try {
				fingerprintReader.CancelCapture();
			} catch (Exception iex) {
				// ignore
			}
			fingerprintReader.Close();
			fingerprintReader = null;
		}
		if (fingerprintReaderCollectionAccessor != null) {
			fingerprintReaderCollectionAccessor.dispose();
			fingerprintReaderCollectionAccessor = null;
		}
		initialized = false;
	}	// teardown

}	// Uru4500FingerjetDriver
