/*
 * Holds the enrolled fingerprints in memory and uses them to identify or enroll a scanned
 * template. Two parallel lists store each fingerprint's string ID and its decoded Fmd at the same
 * index. Every mutating method keeps the two lists aligned under the instance monitor. identify
 * and removeMatchingFingerprints both rely on identifyCandidates. It matches the probe against the
 * gallery in chunks through the UareU engine, then ranks the per-chunk winners in a final pass.
 */
package com.obnoto.windowsattclockagent.fingerprint;

import com.digitalpersona.uareu.Engine;
import com.digitalpersona.uareu.Fmd;
import com.digitalpersona.uareu.UareUGlobal;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FingerprintGallery {

    /**
     * Number of gallery templates passed to one engine Identify call; larger galleries are split
     * into chunks of this size.
     */
    private static final int CANDIDATE_CHUNK_SIZE = 175;
    public static final int FALSE_POSITIVE_IDENTIFICATION_TRESHOLD = 21474;

    private static final Logger LOGGER = LoggerFactory.getLogger(FingerprintGallery.class);

    private static final FingerprintGallery INSTANCE = new FingerprintGallery();

    /**
     * fingerprints.get(i) is the string ID of fmds.get(i); that shared index is how
     * identifyCandidates results are mapped back to IDs.
     */
    private final List<String> fingerprints = new ArrayList<>();
    private final List<Fmd> fmds = new ArrayList<>();

    private FingerprintGallery() {

    }

    /**
     * Replaces the whole gallery; duplicate IDs and IDs that decode to null are skipped, and if
     * decoding throws partway the entries added before the failure remain.
     */
    public synchronized void set(Collection<String> fingerprints) {
        Objects.requireNonNull(fingerprints);
        clear();
        fingerprints.forEach(this::addFingerprint);
    }

    /**
     * Decodes the ID into an Fmd and appends both; returns false for an ID already present or one
     * that decodes to null, and rethrows any decoding failure as a RuntimeException.
     */
    public synchronized boolean addFingerprint(String fingerprint) {
        Objects.requireNonNull(fingerprint);
        if (!fingerprints.contains(fingerprint)) {
            Fmd fmd;
            try {
                fmd = FingerprintUtils.fingerprintIdToFmd(fingerprint);
            } catch (Throwable ex) {
                throw new RuntimeException(ex);
            }
            if (fmd != null) {
                fmds.add(fmd);
                fingerprints.add(fingerprint);
                return true;
            }
        }
        return false;
    }

    /**
     * Duplicates are detected by string ID, so the Fmd is converted first; two templates producing
     * the same ID count as one entry.
     */
    public synchronized boolean addFingerprint(Fmd fmd) {
        Objects.requireNonNull(fmd);
        String fingerprint = FingerprintUtils.fmdToFingerprintId(fmd);
        if (!fingerprints.contains(fingerprint)) {
            fingerprints.add(fingerprint);
            fmds.add(fmd);
            return true;
        }
        return false;
    }

    /**
     * Removes the entry with exactly this ID from both lists at the same position.
     */
    public synchronized boolean removeFingerprint(String fingerprint) {
        Objects.requireNonNull(fingerprint);
        int index = fingerprints.indexOf(fingerprint);
        if (index >= 0) {
            fingerprints.remove(index);
            fmds.remove(index);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Unlike removeFingerprint, this removes every entry the engine matches against the decoded
     * template, not only an equal ID; asking for fmds.size() candidates lets all matches come
     * back.
     */
    public synchronized boolean removeMatchingFingerprints(String fingerprint) throws Exception {
        Objects.requireNonNull(fingerprint);
        if (fmds.isEmpty()) return false;
        Fmd fmd = FingerprintUtils.fingerprintIdToFmd(fingerprint);
        if (fmd == null) return false;
        List<Integer> candidateIndexes = identifyCandidates(fmd, fmds.size());
        // Remove from the highest index down so earlier removals don't shift later ones
        List<Integer> sortedIndexes = new ArrayList<>(candidateIndexes);
        sortedIndexes.sort(Collections.reverseOrder());
        // candidateIndex is an int, so List.remove(int) removes by position rather than by value.
        for (int candidateIndex : sortedIndexes) {
            fingerprints.remove(candidateIndex);
            fmds.remove(candidateIndex);
        }
        return !candidateIndexes.isEmpty();
    }

    public synchronized boolean clear() {
        boolean wasEmpty = fingerprints.isEmpty();
        fingerprints.clear();
        fmds.clear();
        return !wasEmpty;
    }

    /**
     * Adds the template only if no enrolled entry matches it; returns false both for a match and
     * for a duplicate ID.
     */
    public synchronized boolean enrollFingerprint(Fmd fmd) throws Exception {
        String matchingFingerprint = identify(fmd);
        if (matchingFingerprint == null) return addFingerprint(fmd); // Also checks if input errors exist
        return false; // Fingerprint already known, hence not enrollable
    }

    public synchronized String identify(Fmd fmd) throws Exception {
        Objects.requireNonNull(fmd);
        if (!fmds.isEmpty()) {
            // One candidate is enough; its ID is returned, or null when the gallery is empty or no
            // template passes the threshold.
            List<Integer> candidateIndexes = identifyCandidates(fmd, 1);
            if (!candidateIndexes.isEmpty()) {
                LOGGER.info("Fingerprint gallery: identify - gallery size: " + fmds.size()+ ", recognized: true");
                return fingerprints.get(candidateIndexes.get(0));
            }
        }
        LOGGER.info("Fingerprint gallery: identify - gallery size: " + fmds.size()+ ", recognized: false");
        return null;
    }

    /**
     * Returns the gallery indexes of at most numberOfCandidates templates that pass
     * FALSE_POSITIVE_IDENTIFICATION_TRESHOLD, in the order the final engine call reports them.
     */
    private List<Integer> identifyCandidates(Fmd fmd, int numberOfCandidates) throws Exception {
        Engine engine = UareUGlobal.GetEngine();
        List<CandidateFmd> candidateFmds = new ArrayList<>();
        // Example: 400 templates give ceil(400 / 175) = 3 chunks, [0,175), [175,350) and
        // [350,400); an empty gallery gives 0 chunks and an empty result.
        int numberOfChunks = (int) Math.ceil(fmds.size() / (double) CANDIDATE_CHUNK_SIZE);
        for (int chunkIndex = 0; chunkIndex < numberOfChunks; chunkIndex++) {
            int chunkStart = chunkIndex * CANDIDATE_CHUNK_SIZE; // Starting @ 0
            int chunkEnd = Math.min(fmds.size(), chunkStart + CANDIDATE_CHUNK_SIZE);
            List<Fmd> fmdChunk = fmds.subList(chunkStart, chunkEnd);
            Fmd[] fmdArray = fmdChunk.toArray(new Fmd[fmdChunk.size()]);
            // Each chunk yields at most min(numberOfCandidates, chunk size) candidates, so the
            // combined list can hold that many per chunk.
            Engine.Candidate[] chunkCandidates = engine.Identify(fmd, 0, fmdArray,
                    FALSE_POSITIVE_IDENTIFICATION_TRESHOLD, Math.min(numberOfCandidates, fmdChunk.size()));
            for (Engine.Candidate candidate : chunkCandidates) {
                Fmd candidateFmd = fmdArray[candidate.fmd_index];
                // fmd_index is relative to the chunk array, and adding chunkStart restores the
                // gallery index: index 10 in the third chunk is 350 + 10 = 360.
                int globalIndex = chunkStart + candidate.fmd_index;
                candidateFmds.add(new CandidateFmd(candidateFmd, globalIndex));
            }
        }
        List<Integer> candidateIndexes = List.of();
        // A single candidate needs no ranking pass.
        if (candidateFmds.size() == 1) {
            candidateIndexes = Collections.singletonList(candidateFmds.get(0).index());
        } else if (candidateFmds.size() > 1) {
            // Now the final identification amongst the candidates
            Fmd[] fmdArray = new Fmd[candidateFmds.size()];
            for (int index = 0; index < candidateFmds.size(); index++) {
                fmdArray[index] = candidateFmds.get(index).fmd();
            }
            // With several per-chunk winners, a second Identify over only those templates picks
            // the overall top numberOfCandidates; its fmd_index points into candidateFmds, which
            // carries the gallery index.
            Engine.Candidate[] candidates = engine.Identify(fmd, 0, fmdArray,
                    FALSE_POSITIVE_IDENTIFICATION_TRESHOLD, Math.min(numberOfCandidates, candidateFmds.size()));
            candidateIndexes = new ArrayList<>(numberOfCandidates);
            for (int index = 0; index < candidates.length; index++) {
                Engine.Candidate candidate = candidates[index];
                candidateIndexes.add(candidateFmds.get(candidate.fmd_index).index());
            }
        }
        return candidateIndexes;
    }

    /**
     * Accepts only FINGERPRINT_ISO IDs, throwing IllegalArgumentException for any other recognized
     * type, and returns the ID without its prefix.
     */
    private String getFingerprintHash(String fingerprintId) throws IllegalArgumentException {
        FingerprintAttendanceIdType type = FingerprintAttendanceIdType.recognize(fingerprintId);
        if (FingerprintAttendanceIdType.FINGERPRINT_ISO != type) {
            throw new IllegalArgumentException("Unsupported fingerprint ID type: " + type);
        }
        return type.removePrefix(fingerprintId);
    }

    public static FingerprintGallery get() {
        return INSTANCE;
    }
}
