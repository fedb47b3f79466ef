// Stand-in for the fingerprint reader SDK (com.digitalpersona.uareu): reads stored templates back.
package com.digitalpersona.uareu;

public class Importer {

	Importer() {}

	public Fmd ImportFmd(byte[] data, Fmd.Format from, Fmd.Format to) throws UareUException {
		if (from != Fmd.Format.ISO_19794_2_2005 || to != Fmd.Format.ISO_19794_2_2005) {
			throw new UareUException(UareUException.INVALID_PARAMETER, "Only ISO_19794_2_2005 templates are read");
		}
		return Fmd.parse(data);
	}
}
