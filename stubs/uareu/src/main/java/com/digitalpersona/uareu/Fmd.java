// Stand-in for the fingerprint reader SDK (com.digitalpersona.uareu): a fingerprint template,
// held as an ISO/IEC 19794-2:2005 minutiae record.
package com.digitalpersona.uareu;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class Fmd {

	public enum Format {
		ISO_19794_2_2005
	}

	static final int TYPE_ENDING = 1;
	static final int TYPE_BIFURCATION = 2;

	/** A minutia: x, y in pixels, angle in 1/256 of a full turn. */
	record Minutia(int type, int x, int y, int angle) {}

	private static final byte[] MAGIC = "FMR\0 20\0".getBytes(StandardCharsets.US_ASCII);
	private static final int HEADER_LENGTH = 24;

	private final byte[] data;
	private final int width;
	private final int height;
	private final List<Minutia> minutiae;

	private Fmd(byte[] data, int width, int height, List<Minutia> minutiae) {
		this.data = data;
		this.width = width;
		this.height = height;
		this.minutiae = List.copyOf(minutiae);
	}

	public byte[] getData() {
		return data.clone();
	}

	int width() {
		return width;
	}

	int height() {
		return height;
	}

	List<Minutia> minutiae() {
		return minutiae;
	}

	static Fmd create(int width, int height, int resolutionDpi, int quality, List<Minutia> minutiae) {
		int count = Math.min(255, minutiae.size());
		int length = HEADER_LENGTH + 4 + 6 * count + 2;
		int pixelsPerCm = (int) Math.round(resolutionDpi / 2.54);
		ByteBuffer buffer = ByteBuffer.allocate(length);
		buffer.put(MAGIC).putInt(length).putShort((short) 0)
				.putShort((short) width).putShort((short) height)
				.putShort((short) pixelsPerCm).putShort((short) pixelsPerCm)
				.put((byte) 1).put((byte) 0);
		// one view: unknown finger, view 0, live-scan plain impression
		buffer.put((byte) 0).put((byte) 0).put((byte) quality).put((byte) count);
		for (Minutia minutia : minutiae.subList(0, count)) {
			buffer.putShort((short) ((minutia.type() << 14) | minutia.x()));
			buffer.putShort((short) minutia.y());
			buffer.put((byte) minutia.angle()).put((byte) 60);
		}
		buffer.putShort((short) 0); // no extended data
		return new Fmd(buffer.array(), width, height, minutiae.subList(0, count));
	}

	/** Reads an ISO/IEC 19794-2:2005 record of one view; anything else is refused. */
	static Fmd parse(byte[] data) throws UareUException {
		if (data == null || data.length < HEADER_LENGTH + 6) {
			throw new UareUException(UareUException.INVALID_DATA, "FMD too short");
		}
		ByteBuffer buffer = ByteBuffer.wrap(data);
		for (byte b : MAGIC) {
			if (buffer.get() != b) throw new UareUException(UareUException.INVALID_DATA, "Not an ISO 19794-2:2005 record");
		}
		long length = buffer.getInt() & 0xFFFFFFFFL;
		if (length != data.length) throw new UareUException(UareUException.INVALID_DATA, "Record length " + length + " does not match " + data.length + " bytes");
		buffer.getShort();
		int width = buffer.getShort() & 0xFFFF;
		int height = buffer.getShort() & 0xFFFF;
		buffer.getShort();
		buffer.getShort();
		int views = buffer.get() & 0xFF;
		buffer.get();
		if (views < 1) throw new UareUException(UareUException.INVALID_DATA, "Record has no finger view");
		buffer.get();
		buffer.get();
		buffer.get();
		int count = buffer.get() & 0xFF;
		if (buffer.remaining() < 6 * count + 2) throw new UareUException(UareUException.INVALID_DATA, "Record truncated");
		List<Minutia> minutiae = new ArrayList<>(count);
		for (int i = 0; i < count; i++) {
			int typeX = buffer.getShort() & 0xFFFF;
			int y = buffer.getShort() & 0x3FFF;
			int angle = buffer.get() & 0xFF;
			buffer.get();
			int x = typeX & 0x3FFF;
			int type = typeX >>> 14;
			if (x >= width || y >= height) throw new UareUException(UareUException.INVALID_DATA, "Minutia outside the image");
			minutiae.add(new Minutia(type, x, y, angle));
		}
		// only the first view is used; further views and extended data are kept in the bytes as they are
		return new Fmd(data.clone(), width, height, minutiae);
	}
}
