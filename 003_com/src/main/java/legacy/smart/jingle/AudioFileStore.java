/*
 * Used by JingleProtocol, DownloadAudio and TestJingle: the list of
 * jingle (sound) files stored on the scanner, as last read with the file-store command.
 */
package legacy.smart.jingle;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/** Singleton store of the scanner's jingle files: index, name and size, plus free space. */
public final class AudioFileStore {
    private static final AudioFileStore INSTANCE = new AudioFileStore();

    /** Free space on the scanner, in bytes. */
    public long freeSpace;

    private final Map<Integer, String> names = new TreeMap<>();
    private final Map<Integer, Long> sizes = new TreeMap<>();

    private AudioFileStore() {
    }

    public static AudioFileStore get() {
        return INSTANCE;
    }

    public synchronized void set(int index, String name, long size) {
        names.put(index, name);
        sizes.put(index, size);
    }

    public synchronized void clear() {
        names.clear();
        sizes.clear();
    }

    /** Indexes in ascending order. */
    public synchronized List<Integer> getIndexList() {
        return new ArrayList<>(names.keySet());
    }

    public synchronized String getName(int index) {
        return names.get(index);
    }

    public synchronized long getSize(int index) {
        Long s = sizes.get(index);
        return s == null ? 0 : s;
    }

    @Override
    public synchronized String toString() {
        StringBuilder sb = new StringBuilder("AudioFileStore[free=" + freeSpace);
        for (Integer i : names.keySet()) {
            sb.append(", ").append(i).append(':').append(names.get(i)).append('(').append(sizes.get(i)).append(')');
        }
        return sb.append(']').toString();
    }
}
