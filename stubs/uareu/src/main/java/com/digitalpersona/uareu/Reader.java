// Stand-in for the fingerprint reader SDK (com.digitalpersona.uareu): a simulated USB fingerprint
// reader. The reader is a folder (see UareUGlobal); it is plugged in while the folder exists, and a
// finger is put on it by dropping an image file (PNG, JPEG, BMP, GIF) into that folder. A capture
// takes the oldest image in the folder and removes it, as a lifted finger.
package com.digitalpersona.uareu;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.Locale;
import java.util.Optional;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

public class Reader {

	public enum Priority {
		EXCLUSIVE
	}

	public enum ReaderStatus {
		READY, BUSY
	}

	public enum CaptureQuality {
		GOOD, NO_FINGER, TIMED_OUT, CANCELED
	}

	public enum ImageProcessing {
		IMG_PROC_DEFAULT
	}

	public static class Id {
		public int vendor_id;
		public int product_id;
		public String product_name;
	}

	public static class VersionNumber {
		public int major;
		public int minor;
	}

	public static class Version {
		public VersionNumber firmware_version;
		public VersionNumber hardware_version;
	}

	public static class Description {
		public String serial_number;
		public String name;
		public Id id;
		public Version version;
	}

	public static class Capabilities {
		public int[] resolutions;
	}

	public static class Status {
		public ReaderStatus status;
	}

	public static class CaptureResult {
		public CaptureQuality quality;
		public Fid image;
	}

	private static final int RESOLUTION = 500;
	private static final long POLL_MILLIS = 50;
	/** Files younger than this may still be being written. */
	private static final long SETTLE_MILLIS = 200;
	/** Less finger area than this in an image is no finger at all. */
	private static final double MIN_FINGER_AREA = 0.1;

	private final Path folder;
	private final String serialNumber;
	private boolean open;
	private boolean capturing;
	private volatile boolean cancelRequested;
	private volatile boolean unplugged;

	Reader(Path folder) {
		this.folder = folder;
		this.serialNumber = folder.getFileName().toString();
	}

	String serialNumber() {
		return serialNumber;
	}

	/** Seen gone by the reader collection: this object stays dead even if the folder comes back. */
	void unplug() {
		unplugged = true;
		cancelRequested = true;
	}

	private boolean plugged() {
		return !unplugged && Files.isDirectory(folder);
	}

	public Description GetDescription() {
		Description description = new Description();
		description.serial_number = serialNumber;
		description.name = folder.toAbsolutePath().toString();
		description.id = new Id();
		description.id.vendor_id = 0x05BA;
		description.id.product_id = 0x000A;
		description.id.product_name = "U.are.U\u00AE 4500 Fingerprint Reader";
		description.version = new Version();
		description.version.firmware_version = new VersionNumber();
		description.version.firmware_version.major = 1;
		description.version.hardware_version = new VersionNumber();
		description.version.hardware_version.major = 1;
		return description;
	}

	public synchronized void Open(Priority priority) throws UareUException {
		requirePlugged();
		if (open) throw new UareUException(UareUException.DEVICE_BUSY, "Reader " + serialNumber + " is already open");
		open = true;
	}

	public void Close() throws UareUException {
		synchronized (this) {
			if (!open) return;
			open = false;
		}
		cancelRequested = true;
	}

	public synchronized void Reset() throws UareUException {
		requireOpen();
	}

	public synchronized void Calibrate() throws UareUException {
		requireOpen();
	}

	public Capabilities GetCapabilities() throws UareUException {
		requirePlugged();
		Capabilities capabilities = new Capabilities();
		capabilities.resolutions = new int[] { RESOLUTION };
		return capabilities;
	}

	public synchronized Status GetStatus() throws UareUException {
		requireOpen();
		Status status = new Status();
		status.status = capturing ? ReaderStatus.BUSY : ReaderStatus.READY;
		return status;
	}

	/**
	 * Waits for a finger image in the reader's folder; a negative timeout waits until one comes or
	 * the capture is cancelled (CancelCapture, Close or an interrupt of the capturing thread).
	 */
	public CaptureResult Capture(Fid.Format format, ImageProcessing processing, int resolution, int timeout) throws UareUException {
		if (format != Fid.Format.ISO_19794_4_2005 || processing == null || resolution != RESOLUTION) {
			throw new UareUException(UareUException.INVALID_PARAMETER, "Unsupported capture parameters");
		}
		synchronized (this) {
			requireOpen();
			if (capturing) throw new UareUException(UareUException.DEVICE_BUSY, "Reader " + serialNumber + " is already capturing");
			capturing = true;
			cancelRequested = false;
		}
		try {
			long deadline = timeout < 0 ? Long.MAX_VALUE : System.currentTimeMillis() + timeout;
			while (true) {
				if (cancelRequested) return result(CaptureQuality.CANCELED, null);
				requirePlugged();
				Optional<Path> imageFile = nextImageFile();
				if (imageFile.isPresent()) return capture(imageFile.get());
				if (System.currentTimeMillis() >= deadline) return result(CaptureQuality.TIMED_OUT, null);
				try {
					Thread.sleep(POLL_MILLIS);
				} catch (InterruptedException ex) {
					// an interrupt of the capturing thread cancels the capture, and the thread keeps its interrupt
					Thread.currentThread().interrupt();
					return result(CaptureQuality.CANCELED, null);
				}
			}
		} finally {
			synchronized (this) {
				capturing = false;
			}
		}
	}

	public void CancelCapture() throws UareUException {
		requireOpen();
		cancelRequested = true;
	}

	private CaptureResult capture(Path imageFile) throws UareUException {
		BufferedImage image;
		try {
			image = ImageIO.read(imageFile.toFile());
			Files.deleteIfExists(imageFile);
		} catch (IOException ex) {
			throw new UareUException(UareUException.FAILURE, "Failed to read " + imageFile + ": " + ex.getMessage());
		}
		if (image == null) throw new UareUException(UareUException.INVALID_DATA, "Not an image: " + imageFile);
		int width = image.getWidth(), height = image.getHeight();
		byte[] grey = new byte[width * height];
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				int argb = image.getRGB(x, y);
				int alpha = argb >>> 24;
				int luminance = (299 * ((argb >> 16) & 0xFF) + 587 * ((argb >> 8) & 0xFF) + 114 * (argb & 0xFF)) / 1000;
				// transparent parts show the reader's empty, white glass
				grey[y * width + x] = (byte) ((luminance * alpha + 255 * (255 - alpha)) / 255);
			}
		}
		Fid fid = new Fid(Fid.Format.ISO_19794_4_2005, RESOLUTION, new Fid.Fiv(width, height, grey));
		boolean finger = Features.analyze(fid.getViews()[0]).foreground() >= MIN_FINGER_AREA;
		return result(finger ? CaptureQuality.GOOD : CaptureQuality.NO_FINGER, fid);
	}

	private static CaptureResult result(CaptureQuality quality, Fid image) {
		CaptureResult result = new CaptureResult();
		result.quality = quality;
		result.image = image;
		return result;
	}

	private Optional<Path> nextImageFile() throws UareUException {
		long settled = System.currentTimeMillis() - SETTLE_MILLIS;
		try (Stream<Path> files = Files.list(folder)) {
			return files.filter(file -> isImageFile(file) && lastModified(file) <= settled)
					.min(Comparator.comparingLong(Reader::lastModified).thenComparing(Path::getFileName));
		} catch (IOException ex) {
			throw new UareUException(UareUException.NOT_FOUND, "Reader " + serialNumber + " was unplugged");
		}
	}

	private static boolean isImageFile(Path file) {
		String name = file.getFileName().toString().toLowerCase(Locale.ROOT);
		return !name.startsWith(".") && Files.isRegularFile(file)
				&& (name.endsWith(".png") || name.endsWith(".jpg") || name.endsWith(".jpeg") || name.endsWith(".bmp") || name.endsWith(".gif"));
	}

	private static long lastModified(Path file) {
		try {
			return Files.getLastModifiedTime(file).toMillis();
		} catch (IOException ex) {
			return Long.MAX_VALUE;
		}
	}

	private void requirePlugged() throws UareUException {
		if (!plugged()) throw new UareUException(UareUException.NOT_FOUND, "Reader " + serialNumber + " is not connected");
	}

	private synchronized void requireOpen() throws UareUException {
		requirePlugged();
		if (!open) throw new UareUException(UareUException.NOT_OPEN, "Reader " + serialNumber + " is not open");
	}
}
