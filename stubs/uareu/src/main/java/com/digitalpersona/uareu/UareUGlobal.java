// Stand-in for the fingerprint reader SDK (com.digitalpersona.uareu): the SDK's entry points.
// The simulated readers live in the folder named by the system property "uareu.readers", else by
// the environment variable UAREU_READERS, else in <java.io.tmpdir>/uareu-readers.
package com.digitalpersona.uareu;

import java.nio.file.Path;

public class UareUGlobal {

	private static final Engine ENGINE = new Engine();
	private static final Quality QUALITY = new Quality();
	private static final Importer IMPORTER = new Importer();

	private static ReaderCollection readerCollection;

	private UareUGlobal() {}

	public static synchronized ReaderCollection GetReaderCollection() throws UareUException {
		if (readerCollection == null) {
			Path folder = readersFolder();
			System.err.println("Fingerprint reader stand-in: readers are the folders in " + folder.toAbsolutePath());
			readerCollection = new ReaderCollection(folder);
		}
		return readerCollection;
	}

	public static synchronized void DestroyReaderCollection() throws UareUException {
		readerCollection = null;
	}

	public static Engine GetEngine() {
		return ENGINE;
	}

	public static Quality GetQuality() {
		return QUALITY;
	}

	public static Importer GetImporter() {
		return IMPORTER;
	}

	private static Path readersFolder() {
		String folder = System.getProperty("uareu.readers");
		if (folder == null || folder.isBlank()) folder = System.getenv("UAREU_READERS");
		if (folder == null || folder.isBlank()) return Path.of(System.getProperty("java.io.tmpdir"), "uareu-readers");
		return Path.of(folder);
	}
}
