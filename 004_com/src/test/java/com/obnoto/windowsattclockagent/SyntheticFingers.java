package com.obnoto.windowsattclockagent;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Random;

import javax.imageio.ImageIO;

/**
 * Test fixture: draws fingerprint-like images (ridges of a seeded phase field, with a minutia at
 * every phase spiral), so the same seed is the same finger and scans differ only by placement and
 * noise. As a program it writes sample scans for the stand-in reader:
 * {@code SyntheticFingers <folder> <finger seed> <scans>}.
 */
public final class SyntheticFingers {

	private static final int WIDTH = 320;
	private static final int HEIGHT = 360;
	private static final double RIDGE_PERIOD = 9;

	private SyntheticFingers() {}

	/** One scan of a finger, moved by (dx, dy) pixels and turned by the given degrees. */
	public static BufferedImage scan(long finger, double dx, double dy, double degrees, long noise) {
		Random random = new Random(finger);
		double cx = WIDTH / 2.0 + random.nextGaussian() * 15, cy = HEIGHT * 0.45 + random.nextGaussian() * 15;
		double squash = 0.7 + random.nextDouble() * 0.5;
		double[][] warps = new double[3][];
		for (int i = 0; i < warps.length; i++) {
			warps[i] = new double[] { 0.5 + random.nextDouble(), 2 * Math.PI / (120 + random.nextDouble() * 120),
					random.nextDouble() * Math.PI, random.nextDouble() * 2 * Math.PI };
		}
		double[][] spirals = new double[30 + random.nextInt(10)][];
		for (int i = 0; i < spirals.length; i++) {
			double r = Math.sqrt(random.nextDouble()) * 0.8, a = random.nextDouble() * 2 * Math.PI;
			spirals[i] = new double[] { WIDTH / 2.0 + r * 130 * Math.cos(a), HEIGHT / 2.0 + r * 160 * Math.sin(a), random.nextBoolean() ? 1 : -1 };
		}
		Random noiseRandom = new Random(noise);
		double cos = Math.cos(Math.toRadians(-degrees)), sin = Math.sin(Math.toRadians(-degrees));
		BufferedImage image = new BufferedImage(WIDTH, HEIGHT, BufferedImage.TYPE_BYTE_GRAY);
		for (int v = 0; v < HEIGHT; v++) {
			for (int u = 0; u < WIDTH; u++) {
				double ux = u - dx - WIDTH / 2.0, uy = v - dy - HEIGHT / 2.0;
				double x = cos * ux - sin * uy + WIDTH / 2.0, y = sin * ux + cos * uy + HEIGHT / 2.0;
				double ex = (x - WIDTH / 2.0) / 140, ey = (y - HEIGHT / 2.0) / 170;
				double value = 235;
				if (ex * ex + ey * ey < 1) {
					double phase = Math.hypot(x - cx, (y - cy) * squash) / RIDGE_PERIOD;
					for (double[] w : warps) phase += w[0] * Math.sin(w[1] * (x * Math.cos(w[2]) + y * Math.sin(w[2])) + w[3]);
					for (double[] s : spirals) phase += s[2] * Math.atan2(y - s[1], x - s[0]) / (2 * Math.PI);
					value = 128 - 100 * Math.cos(2 * Math.PI * phase);
				}
				value += noiseRandom.nextGaussian() * 8;
				int grey = (int) Math.max(0, Math.min(255, value));
				image.getRaster().setSample(u, v, 0, grey);
			}
		}
		return image;
	}

	/** An empty reader glass: no finger on it. */
	public static BufferedImage blank() {
		BufferedImage image = new BufferedImage(WIDTH, HEIGHT, BufferedImage.TYPE_BYTE_GRAY);
		for (int v = 0; v < HEIGHT; v++) {
			for (int u = 0; u < WIDTH; u++) image.getRaster().setSample(u, v, 0, 235);
		}
		return image;
	}

	public static void main(String[] args) throws IOException {
		Path folder = Files.createDirectories(Path.of(args[0]));
		long finger = Long.parseLong(args[1]);
		int scans = args.length > 2 ? Integer.parseInt(args[2]) : 1;
		Random placement = new Random();
		for (int i = 0; i < scans; i++) {
			BufferedImage image = scan(finger, placement.nextInt(21) - 10, placement.nextInt(21) - 10, placement.nextInt(11) - 5, placement.nextLong());
			File file = folder.resolve("finger-" + finger + "-" + System.nanoTime() + ".png").toFile();
			ImageIO.write(image, "png", file);
			System.out.println(file);
		}
	}
}
