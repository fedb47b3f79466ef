// Stand-in for the fingerprint reader SDK (com.digitalpersona.uareu): a captured finger image.
package com.digitalpersona.uareu;

import java.util.Objects;

public class Fid {

	public enum Format {
		ISO_19794_4_2005
	}

	/** One view of the finger: 8-bit grey pixels, row by row from the top left corner. */
	public static class Fiv {
		private final int width;
		private final int height;
		private final byte[] imageData;

		Fiv(int width, int height, byte[] imageData) {
			if (imageData.length != width * height) throw new IllegalArgumentException("Image data does not fit " + width + "x" + height);
			this.width = width;
			this.height = height;
			this.imageData = imageData;
		}

		public int getWidth() {
			return width;
		}

		public int getHeight() {
			return height;
		}

		public byte[] getImageData() {
			return imageData.clone();
		}

		byte[] pixels() {
			return imageData;
		}
	}

	private final Format format;
	private final int resolution;
	private final Fiv[] views;

	Fid(Format format, int resolution, Fiv view) {
		this.format = Objects.requireNonNull(format);
		this.resolution = resolution;
		this.views = new Fiv[] { Objects.requireNonNull(view) };
	}

	public Fiv[] getViews() {
		return views.clone();
	}

	Format format() {
		return format;
	}

	int resolution() {
		return resolution;
	}
}
