// Stand-in for the fingerprint reader SDK (com.digitalpersona.uareu): the connected readers, one
// for each folder inside the readers folder (the folder's name is the reader's serial number).
package com.digitalpersona.uareu;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.AbstractList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class ReaderCollection extends AbstractList<Reader> {

	/** A reader stays the same object while its folder stays, across collections too. */
	private static final Map<String, Reader> CONNECTED = new HashMap<>();

	private final Path folder;
	private volatile List<Reader> readers = List.of();

	ReaderCollection(Path folder) {
		this.folder = folder;
	}

	/** Looks again at which readers are plugged in. */
	public void GetReaders() throws UareUException {
		Set<Path> present;
		if (Files.isDirectory(folder)) {
			try (Stream<Path> entries = Files.list(folder)) {
				present = entries.filter(entry -> Files.isDirectory(entry) && !entry.getFileName().toString().startsWith("."))
						.collect(Collectors.toSet());
			} catch (IOException ex) {
				throw new UareUException(UareUException.FAILURE, "Failed to list readers in " + folder + ": " + ex.getMessage());
			}
		} else {
			present = Set.of();
		}
		synchronized (CONNECTED) {
			Set<String> serials = present.stream().map(path -> path.getFileName().toString()).collect(Collectors.toSet());
			CONNECTED.entrySet().removeIf(entry -> {
				boolean gone = !serials.contains(entry.getKey());
				if (gone) entry.getValue().unplug();
				return gone;
			});
			for (Path path : present) {
				CONNECTED.computeIfAbsent(path.getFileName().toString(), serial -> new Reader(path));
			}
			readers = present.stream().sorted().map(path -> CONNECTED.get(path.getFileName().toString())).toList();
		}
	}

	@Override
	public Reader get(int index) {
		return readers.get(index);
	}

	@Override
	public int size() {
		return readers.size();
	}
}
