// Stand-in for the fingerprint reader SDK (com.digitalpersona.uareu): the template engine
// (feature extraction, enrollment, identification) on the stand-in's own minutiae matcher.
package com.digitalpersona.uareu;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;

public class Engine {

	/** Hands the engine one sample after another; null stops the enrollment. */
	public interface EnrollmentCallback {
		PreEnrollmentFmd GetFmd(Fmd.Format format);
	}

	public static class PreEnrollmentFmd {
		public Fmd fmd;
		public int view_index;
	}

	public static class Candidate {
		public int fmd_index;

		Candidate(int fmdIndex) {
			this.fmd_index = fmdIndex;
		}
	}

	/** Samples that must agree with each other before a finger counts as enrolled. */
	private static final int ENROLLMENT_SAMPLES = 3;
	private static final int MAX_ENROLLMENT_SAMPLES = 10;
	/** Enrollment samples agree at false-match odds of 1 in 100000. */
	private static final int ENROLLMENT_THRESHOLD = Features.MAX_SCORE / 100000;

	Engine() {}

	public Fmd CreateFmd(Fid fid, Fmd.Format format) throws UareUException {
		if (fid == null || format != Fmd.Format.ISO_19794_2_2005) {
			throw new UareUException(UareUException.INVALID_PARAMETER, "Need an image and the ISO_19794_2_2005 format");
		}
		Fid.Fiv view = fid.getViews()[0];
		Features.Analysis analysis = Features.analyze(view);
		int quality = 20 * (6 - Features.nfiq(analysis));
		return Fmd.create(view.getWidth(), view.getHeight(), fid.resolution(), quality, analysis.minutiae());
	}

	/**
	 * Asks for samples until {@value #ENROLLMENT_SAMPLES} of them match one another, and returns the
	 * template of the sample that the most others match.
	 */
	public Fmd CreateEnrollmentFmd(Fmd.Format format, EnrollmentCallback callback) throws UareUException {
		if (format != Fmd.Format.ISO_19794_2_2005 || callback == null) {
			throw new UareUException(UareUException.INVALID_PARAMETER, "Need the ISO_19794_2_2005 format and a callback");
		}
		List<Fmd> samples = new ArrayList<>();
		while (samples.size() < MAX_ENROLLMENT_SAMPLES) {
			PreEnrollmentFmd sample = callback.GetFmd(format);
			if (sample == null || sample.fmd == null) {
				return null;
			}
			samples.add(sample.fmd);
			Fmd best = null;
			int bestAgreeing = 0;
			for (Fmd anchor : samples) {
				int agreeing = 0;
				for (Fmd other : samples) {
					if (other != anchor && Features.dissimilarity(anchor, other) < ENROLLMENT_THRESHOLD) agreeing++;
				}
				if (agreeing > bestAgreeing || (agreeing == bestAgreeing && best != null && anchor.minutiae().size() > best.minutiae().size())) {
					best = anchor;
					bestAgreeing = agreeing;
				}
			}
			if (bestAgreeing >= ENROLLMENT_SAMPLES - 1) {
				return best;
			}
		}
		throw new UareUException(UareUException.ENROLLMENT_FAILED, "No " + ENROLLMENT_SAMPLES + " of " + MAX_ENROLLMENT_SAMPLES + " samples came from one finger");
	}

	/**
	 * Returns the gallery entries whose dissimilarity to the probe is below the threshold, best
	 * first, at most {@code candidateCount} of them.
	 */
	public Candidate[] Identify(Fmd probe, int viewIndex, Fmd[] gallery, int threshold, int candidateCount) throws UareUException {
		if (probe == null || gallery == null || viewIndex != 0 || candidateCount < 1) {
			throw new UareUException(UareUException.INVALID_PARAMETER, "Invalid identification parameters");
		}
		List<int[]> hits = new ArrayList<>();
		for (int index = 0; index < gallery.length; index++) {
			int score = Features.dissimilarity(probe, Objects.requireNonNull(gallery[index]));
			if (score < threshold) hits.add(new int[] { index, score });
		}
		hits.sort(Comparator.comparingInt((int[] hit) -> hit[1]));
		return hits.stream().limit(candidateCount).map(hit -> new Candidate(hit[0])).toArray(Candidate[]::new);
	}
}
