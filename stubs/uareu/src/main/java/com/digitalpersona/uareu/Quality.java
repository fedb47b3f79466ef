// Stand-in for the fingerprint reader SDK (com.digitalpersona.uareu): image quality scoring.
package com.digitalpersona.uareu;

public class Quality {

	public enum QualityAlgorithm {
		QUALITY_NFIQ_NIST
	}

	Quality() {}

	/** An NFIQ class from 1 (best) to 5 (worst) for one view of the image. */
	public int NfiqFid(Fid fid, int viewIndex, QualityAlgorithm algorithm) throws UareUException {
		if (fid == null || algorithm == null || viewIndex < 0 || viewIndex >= fid.getViews().length) {
			throw new UareUException(UareUException.INVALID_PARAMETER, "Invalid quality parameters");
		}
		return Features.nfiq(Features.analyze(fid.getViews()[viewIndex]));
	}
}
