// Stand-in for the fingerprint reader SDK (com.digitalpersona.uareu): the feature extraction and
// matching behind the stand-in's Engine and Quality (segmentation, ridge thinning, minutiae by
// crossing number, and matching by aligned minutiae pairs).
package com.digitalpersona.uareu;

import java.util.ArrayList;
import java.util.List;

final class Features {

	/** Dissimilarity of two unrelated fingers; scores are false-match odds scaled to this. */
	static final int MAX_SCORE = Integer.MAX_VALUE;

	private static final int BLOCK = 12;
	private static final double MIN_BLOCK_DEVIATION = 20;
	private static final int MIN_MINUTIA_DISTANCE = 9;
	private static final double MAX_ROTATION = Math.toRadians(30);
	private static final double MATCH_DISTANCE = 10;
	private static final double MATCH_ANGLE = Math.toRadians(20);

	record Analysis(double foreground, List<Fmd.Minutia> minutiae) {}

	private Features() {}

	static Analysis analyze(Fid.Fiv view) {
		int w = view.getWidth(), h = view.getHeight();
		byte[] pixels = view.pixels();
		int bw = w / BLOCK, bh = h / BLOCK;
		if (bw < 3 || bh < 3) return new Analysis(0, List.of());
		double[] img = new double[w * h];
		for (int i = 0; i < img.length; i++) img[i] = pixels[i] & 0xFF;
		double[] smooth = boxBlur(img, w, h, 1);

		// foreground: blocks with ridge contrast, kept where most neighbours agree
		boolean[] rawMask = new boolean[bw * bh];
		int foregroundBlocks = 0;
		for (int by = 0; by < bh; by++) {
			for (int bx = 0; bx < bw; bx++) {
				double sum = 0, sq = 0;
				for (int y = by * BLOCK; y < (by + 1) * BLOCK; y++) {
					for (int x = bx * BLOCK; x < (bx + 1) * BLOCK; x++) {
						double v = img[y * w + x];
						sum += v;
						sq += v * v;
					}
				}
				double n = BLOCK * BLOCK, mean = sum / n;
				rawMask[by * bw + bx] = Math.sqrt(Math.max(0, sq / n - mean * mean)) > MIN_BLOCK_DEVIATION;
			}
		}
		boolean[] mask = new boolean[bw * bh];
		for (int by = 0; by < bh; by++) {
			for (int bx = 0; bx < bw; bx++) {
				int neighbours = countBlocks(rawMask, bw, bh, bx, by);
				mask[by * bw + bx] = rawMask[by * bw + bx] ? neighbours >= 3 : neighbours >= 6;
				if (mask[by * bw + bx]) foregroundBlocks++;
			}
		}
		double foreground = foregroundBlocks / (double) (bw * bh);

		double[] orientation = orientationField(smooth, w, h, bw, bh);

		// ridges are the pixels darker than their neighbourhood
		double[] localMean = boxBlur(smooth, w, h, 7);
		boolean[] ridge = new boolean[w * h];
		for (int y = 1; y < h - 1; y++) {
			for (int x = 1; x < w - 1; x++) {
				int b = Math.min(by(y), bh - 1) * bw + Math.min(bx(x), bw - 1);
				ridge[y * w + x] = mask[b] && smooth[y * w + x] < localMean[y * w + x];
			}
		}
		thin(ridge, w, h);

		List<Fmd.Minutia> found = new ArrayList<>();
		for (int y = 1; y < h - 1; y++) {
			for (int x = 1; x < w - 1; x++) {
				if (!ridge[y * w + x]) continue;
				int bx = Math.min(bx(x), bw - 1), by = Math.min(by(y), bh - 1);
				// only well inside the finger, so the edge of the print gives no minutiae
				if (countBlocks(mask, bw, bh, bx, by) < 8 || !mask[by * bw + bx]) continue;
				int cn = crossingNumber(ridge, w, x, y);
				int type = cn == 1 ? Fmd.TYPE_ENDING : cn == 3 ? Fmd.TYPE_BIFURCATION : 0;
				if (type == 0) continue;
				int angle = (int) Math.round(orientation[by * bw + bx] / (2 * Math.PI) * 256) & 0xFF;
				found.add(new Fmd.Minutia(type, x, y, angle));
			}
		}
		// minutiae closer than a ridge period come from breaks, spurs and noise: drop both
		boolean[] drop = new boolean[found.size()];
		for (int i = 0; i < found.size(); i++) {
			for (int j = i + 1; j < found.size(); j++) {
				if (distance(found.get(i), found.get(j)) < MIN_MINUTIA_DISTANCE) {
					drop[i] = true;
					drop[j] = true;
				}
			}
		}
		List<Fmd.Minutia> minutiae = new ArrayList<>();
		for (int i = 0; i < found.size(); i++) {
			if (!drop[i]) minutiae.add(found.get(i));
		}
		return new Analysis(foreground, minutiae);
	}

	/** NFIQ-like class, 1 (best) to 5 (worst), from the finger area and the minutiae found. */
	static int nfiq(Analysis analysis) {
		int score = 1;
		if (analysis.foreground() < 0.35) score++;
		if (analysis.foreground() < 0.2) score++;
		if (analysis.minutiae().size() < 25) score++;
		if (analysis.minutiae().size() < 12) score++;
		return score;
	}

	/**
	 * Dissimilarity of two templates: the odds that an unrelated finger lines up as many minutiae,
	 * scaled to {@link #MAX_SCORE}; 0 is a certain match.
	 */
	static int dissimilarity(Fmd probe, Fmd candidate) {
		int matched = matchedMinutiae(probe.minutiae(), candidate.minutiae());
		// Unrelated fingers of about 30 minutiae line up 6 by chance at best alignment, and each
		// further one is about 4 times less likely (measured on pairs of distinct fingers): 15
		// lined up minutiae are odds of 1 in 100000.
		double odds = Math.pow(10, -(matched - 7) * 0.63);
		return (int) Math.round(Math.min(1, odds) * MAX_SCORE);
	}

	static int matchedMinutiae(List<Fmd.Minutia> p, List<Fmd.Minutia> q) {
		int best = 0;
		for (Fmd.Minutia a : p) {
			for (Fmd.Minutia b : q) {
				double rotation = angleDifference(angle(b), angle(a));
				if (Math.abs(rotation) > MAX_ROTATION) continue;
				double cos = Math.cos(rotation), sin = Math.sin(rotation);
				double tx = b.x() - (cos * a.x() - sin * a.y());
				double ty = b.y() - (sin * a.x() + cos * a.y());
				best = Math.max(best, countMatches(p, q, cos, sin, tx, ty, rotation));
			}
		}
		return best;
	}

	private static int countMatches(List<Fmd.Minutia> p, List<Fmd.Minutia> q, double cos, double sin, double tx, double ty, double rotation) {
		boolean[] used = new boolean[q.size()];
		int count = 0;
		for (Fmd.Minutia a : p) {
			double x = cos * a.x() - sin * a.y() + tx;
			double y = sin * a.x() + cos * a.y() + ty;
			int bestIndex = -1;
			double bestDistance = MATCH_DISTANCE;
			for (int j = 0; j < q.size(); j++) {
				if (used[j]) continue;
				Fmd.Minutia b = q.get(j);
				double d = Math.hypot(b.x() - x, b.y() - y);
				if (d <= bestDistance && Math.abs(angleDifference(angle(b), angle(a) + rotation)) <= MATCH_ANGLE) {
					bestDistance = d;
					bestIndex = j;
				}
			}
			if (bestIndex >= 0) {
				used[bestIndex] = true;
				count++;
			}
		}
		return count;
	}

	/** Ridge orientation is undirected, so angles are compared modulo half a turn. */
	private static double angleDifference(double a, double b) {
		double d = (a - b) % Math.PI;
		if (d > Math.PI / 2) d -= Math.PI;
		if (d <= -Math.PI / 2) d += Math.PI;
		return d;
	}

	private static double angle(Fmd.Minutia minutia) {
		return minutia.angle() * 2 * Math.PI / 256;
	}

	private static double distance(Fmd.Minutia a, Fmd.Minutia b) {
		return Math.hypot(a.x() - b.x(), a.y() - b.y());
	}

	private static int bx(int x) {
		return x / BLOCK;
	}

	private static int by(int y) {
		return y / BLOCK;
	}

	private static int countBlocks(boolean[] mask, int bw, int bh, int bx, int by) {
		int count = 0;
		for (int dy = -1; dy <= 1; dy++) {
			for (int dx = -1; dx <= 1; dx++) {
				int x = bx + dx, y = by + dy;
				if ((dx != 0 || dy != 0) && x >= 0 && y >= 0 && x < bw && y < bh && mask[y * bw + x]) count++;
			}
		}
		return count;
	}

	/** Ridge direction of each block (0..pi), from averaged squared gradients over 3x3 blocks. */
	private static double[] orientationField(double[] img, int w, int h, int bw, int bh) {
		double[] gxx = new double[bw * bh], gxy = new double[bw * bh];
		for (int y = 1; y < h - 1; y++) {
			for (int x = 1; x < w - 1; x++) {
				int bx = bx(x), by = by(y);
				if (bx >= bw || by >= bh) continue;
				double gx = img[(y - 1) * w + x + 1] + 2 * img[y * w + x + 1] + img[(y + 1) * w + x + 1]
						- img[(y - 1) * w + x - 1] - 2 * img[y * w + x - 1] - img[(y + 1) * w + x - 1];
				double gy = img[(y + 1) * w + x - 1] + 2 * img[(y + 1) * w + x] + img[(y + 1) * w + x + 1]
						- img[(y - 1) * w + x - 1] - 2 * img[(y - 1) * w + x] - img[(y - 1) * w + x + 1];
				gxx[by * bw + bx] += gx * gx - gy * gy;
				gxy[by * bw + bx] += 2 * gx * gy;
			}
		}
		double[] orientation = new double[bw * bh];
		for (int by = 0; by < bh; by++) {
			for (int bx = 0; bx < bw; bx++) {
				double sxx = 0, sxy = 0;
				for (int dy = -1; dy <= 1; dy++) {
					for (int dx = -1; dx <= 1; dx++) {
						int x = bx + dx, y = by + dy;
						if (x < 0 || y < 0 || x >= bw || y >= bh) continue;
						sxx += gxx[y * bw + x];
						sxy += gxy[y * bw + x];
					}
				}
				double theta = 0.5 * Math.atan2(sxy, sxx) + Math.PI / 2;
				orientation[by * bw + bx] = theta >= Math.PI ? theta - Math.PI : theta;
			}
		}
		return orientation;
	}

	private static double[] boxBlur(double[] img, int w, int h, int radius) {
		double[] integral = new double[(w + 1) * (h + 1)];
		for (int y = 0; y < h; y++) {
			double row = 0;
			for (int x = 0; x < w; x++) {
				row += img[y * w + x];
				integral[(y + 1) * (w + 1) + x + 1] = integral[y * (w + 1) + x + 1] + row;
			}
		}
		double[] out = new double[w * h];
		for (int y = 0; y < h; y++) {
			int y0 = Math.max(0, y - radius), y1 = Math.min(h, y + radius + 1);
			for (int x = 0; x < w; x++) {
				int x0 = Math.max(0, x - radius), x1 = Math.min(w, x + radius + 1);
				double sum = integral[y1 * (w + 1) + x1] - integral[y0 * (w + 1) + x1] - integral[y1 * (w + 1) + x0] + integral[y0 * (w + 1) + x0];
				out[y * w + x] = sum / ((x1 - x0) * (y1 - y0));
			}
		}
		return out;
	}

	/** Zhang-Suen thinning: ridges become one pixel wide lines. */
	private static void thin(boolean[] img, int w, int h) {
		boolean changed = true;
		List<Integer> remove = new ArrayList<>();
		while (changed) {
			changed = false;
			for (int pass = 0; pass < 2; pass++) {
				remove.clear();
				for (int y = 1; y < h - 1; y++) {
					for (int x = 1; x < w - 1; x++) {
						int i = y * w + x;
						if (!img[i]) continue;
						boolean p2 = img[i - w], p3 = img[i - w + 1], p4 = img[i + 1], p5 = img[i + w + 1];
						boolean p6 = img[i + w], p7 = img[i + w - 1], p8 = img[i - 1], p9 = img[i - w - 1];
						int b = count(p2, p3, p4, p5, p6, p7, p8, p9);
						if (b < 2 || b > 6 || crossingNumber(img, w, x, y) != 1) continue;
						if (pass == 0 ? (p2 && p4 && p6) || (p4 && p6 && p8) : (p2 && p4 && p8) || (p2 && p6 && p8)) continue;
						remove.add(i);
					}
				}
				for (int i : remove) img[i] = false;
				changed |= !remove.isEmpty();
			}
		}
	}

	private static int count(boolean... values) {
		int count = 0;
		for (boolean value : values) if (value) count++;
		return count;
	}

	/** Half the number of ridge/valley changes around the 8 neighbours of a pixel. */
	private static int crossingNumber(boolean[] img, int w, int x, int y) {
		int i = y * w + x;
		boolean[] n = { img[i - w], img[i - w + 1], img[i + 1], img[i + w + 1], img[i + w], img[i + w - 1], img[i - 1], img[i - w - 1] };
		int changes = 0;
		for (int k = 0; k < 8; k++) {
			if (n[k] != n[(k + 1) % 8]) changes++;
		}
		return changes / 2;
	}
}
