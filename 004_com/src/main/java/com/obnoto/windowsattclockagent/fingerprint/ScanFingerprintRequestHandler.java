/*
 * Serves a WebSocket request that scans a fingerprint on a named device and replies with the
 * result's ID, timestamp and size, plus an optional PNG of the image. handle starts one daemon
 * ScanFingerprintThread per request. That thread finds the driver through the hub, runs the
 * blocking scan, stores the result in FingerprintScanResultPool so later requests can refer to it
 * by ID, and completes a future. The returned stage maps the result into a response entity.
 * Aborting the request interrupts the thread, and checks between steps make the stage complete
 * exceptionally.
 */
package com.obnoto.windowsattclockagent.fingerprint;

import com.obnoto.windowsattclockagent.AbortSignal;
import com.obnoto.windowsattclockagent.networking.WebSocketRequestHandler;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.Base64;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;

import javax.imageio.ImageIO;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handle fingerprint scan request
 */
public class ScanFingerprintRequestHandler implements WebSocketRequestHandler<ScanFingerprintRequestHandler.ScanFingerprintRequestEntity,ScanFingerprintRequestHandler.ScanFingerprintResponseEntity> {

	/**
	 * Request payload; deviceId selects the reader and includeImageData asks for the PNG data URL
	 * in the reply.
	 */
	public static class ScanFingerprintRequestEntity {
		private String	deviceId;
		private boolean	includeImageData;
		public String getDeviceId() {
			return deviceId;
		}
		public boolean isIncludeImageData() {
			return includeImageData;
		}
	}	// ScanFingerprintRequestEntity

	/**
	 * Reply fields are fixed at construction; imageData is null when no image was requested or the
	 * PNG could not be built.
	 */
	public static class ScanFingerprintResponseEntity {
		private final String id;
		private final long timestamp;
		private final int imageWidth;
		private final int imageHeight;
		private final String imageData;
		public ScanFingerprintResponseEntity(FingerprintScanResult scanResult) {
			Objects.requireNonNull(scanResult);
			this.id = scanResult.getId();
			this.timestamp = scanResult.getTimestamp();
			this.imageWidth = scanResult.getImageWidth();
			this.imageHeight = scanResult.getImageHeight();
			this.imageData = null;
		}
		public ScanFingerprintResponseEntity(FingerprintScanResult scanResult, String imageData) {
			Objects.requireNonNull(scanResult);
			this.id = scanResult.getId();
			this.timestamp = scanResult.getTimestamp();
			this.imageWidth = scanResult.getImageWidth();
			this.imageHeight = scanResult.getImageHeight();
			this.imageData = Objects.requireNonNull(imageData);
		}
		public String getId() {
			return id;
		}
		public long getTimestamp() {
			return timestamp;
		}
		public int getImageWidth() {
			return imageWidth;
		}
		public int getImageHeight() {
			return imageHeight;
		}
		public String getImageData() {
			return imageData;
		}
	}	// ScanFingerprintResponseEntity

	/**
	 * Runs one scan off the caller's thread; the future is its only way of passing back a result
	 * or a failure.
	 */
	private static class ScanFingerprintThread extends Thread {
		private final String deviceId;
		private final AbortSignal abortSignal;
		private final CompletableFuture<FingerprintScanResult> promise = new CompletableFuture<>();
		public ScanFingerprintThread(String deviceId, AbortSignal abortSignal) {
			this.deviceId = Objects.requireNonNull(deviceId);
			this.abortSignal = Objects.requireNonNull(abortSignal);
			// An abort interrupts this thread so that a blocking wait during the scan can be cut
			// short; an interrupt sent before start has no effect, which is why run checks the
			// signal first.
			this.abortSignal.addAbortListener(this::interrupt);
		}
		public CompletionStage<FingerprintScanResult> getPromise() {
			return promise;
		}
		@Override
		public void run() {
			try {
				abortSignal.throwIfAborted();
				FingerprintReaderDriver driver = FingerprintReaderDriverHub.get().find(deviceId)
						.orElseThrow(() -> new IllegalArgumentException("Driver for device ID '" + deviceId + "' not found"));
				abortSignal.throwIfAborted();
				FingerprintScanResult scanResult = driver.scanFingerprint();
				// Checked again after the scan, so a result from an aborted request is never put
				// in the pool.
				abortSignal.throwIfAborted();
				FingerprintScanResultPool.get().add(scanResult);
				// Completed only after the pool holds the result, so the returned ID can be looked
				// up until it expires.
				promise.complete(scanResult);
			} catch (Throwable ex) {
				promise.completeExceptionally(ex);
			}
		}
	}	// ScanFingerprintThread class

	private static final Logger LOGGER = LoggerFactory.getLogger(ScanFingerprintRequestHandler.class);

	@Override
	public Class<ScanFingerprintRequestEntity> getPayloadType() {
		return ScanFingerprintRequestEntity.class;
	}

	@Override
	public Class<ScanFingerprintResponseEntity> getResultType() {
		return ScanFingerprintResponseEntity.class;
	}

	@Override
	public CompletionStage<ScanFingerprintResponseEntity> handle(ScanFingerprintRequestEntity payload, AbortSignal abortSignal) {
		Objects.requireNonNull(payload);
		Objects.requireNonNull(abortSignal);
		ScanFingerprintThread thread = new ScanFingerprintThread(payload.getDeviceId(), abortSignal);
		thread.setDaemon(true);
		thread.start();
		// A failed scan passes through thenApply unchanged, so the caller sees the same exception.
		return thread.getPromise().thenApply(scanResult -> prepareResponseEntity(payload, scanResult));
	}

	/**
	 * Builds the reply; if building the image fails, it logs the error and answers without image
	 * data rather than failing the request.
	 */
	private ScanFingerprintResponseEntity prepareResponseEntity(ScanFingerprintRequestEntity request, FingerprintScanResult scanResult) {
		Objects.requireNonNull(request);
		Objects.requireNonNull(scanResult);
		if (!request.isIncludeImageData()) {
			return new ScanFingerprintResponseEntity(scanResult);
		}
		try {
			int imageWidth = scanResult.getImageWidth();
			int imageHeight = scanResult.getImageHeight();
			byte[] imageData = scanResult.getImageData();	// get raw, one-dimensional array containing unsigned bytes, 0-255; allocated in pixel scanlines from top-left corner to bottom-right; 1 byte per pixel
			// Each gray byte is copied into red, green and blue at full alpha; for example, byte
			// -128 becomes 128 and gives 0xFF808080. The data must hold at least width × height
			// bytes, otherwise the index error is caught below.
			BufferedImage image = new BufferedImage(imageWidth, imageHeight, BufferedImage.TYPE_4BYTE_ABGR);
			int index = 0;
			for (int y = 0; y < imageHeight; y++) {
				for (int x = 0; x < imageWidth; x++) {
					int gray = imageData[index] & 0xff;	// convert signed byte to unsigned value
					int argb = (0xff << 24) | (gray << 16) | (gray << 8) | gray;	// build ARGB color from gray levels
					image.setRGB(x, y, argb);
					index++;
				}
			}
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			ImageIO.write(image, "png", baos);
			// Given as a data URL so the client can use the string directly as an image source.
			String base64Image = "data:image/png;base64," + Base64.getEncoder().encodeToString(baos.toByteArray());
			return new ScanFingerprintResponseEntity(scanResult, base64Image);
		} catch (Exception ex) {
			LOGGER.error("Failed to crete scan result PNG image", ex);
			return new ScanFingerprintResponseEntity(scanResult);
		}
	}	// prepareResponseEntity

}	// ScanFingerprintRequestHandler
