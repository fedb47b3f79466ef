/*
 * Keeps fingerprint scan results in one process-wide map keyed by result ID, so a later request
 * can fetch a scan by its ID, and drops results older than one minute. Results enter through add,
 * which keeps the first result stored under an ID. get returns an Optional, and require throws
 * when the ID is absent. A daemon housekeeping thread, created by start and ended by stop, sweeps
 * the map once per minute. Every compound access locks the map itself, so a sweep never
 * interleaves with callers.
 */
package com.obnoto.windowsattclockagent.fingerprint;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FingerprintScanResultPool {

	/**
	 * Sweep loop that sleeps before each pass, so a result can outlive the TTL by up to one
	 * period: a result stored 10 s after the thread starts is 50 s old at the first sweep and
	 * kept, then 110 s old at the second sweep and removed.
	 */
	private class HousekeepingThread extends Thread {

		public HousekeepingThread(String name) {
			super(name);
		}

		@Override
		public void run() {
			try {
				while (!isInterrupted()) {
					Thread.sleep(EXPIRED_RESULTS_REMOVAL_PERIOD);
					long now = System.currentTimeMillis();
					synchronized (fingerprintScanResults) {
						Iterator<Map.Entry<String,FingerprintScanResult>> iterator = fingerprintScanResults.entrySet().iterator();
						while (iterator.hasNext()) {
							FingerprintScanResult fingerprintScanResult = iterator.next().getValue();
							long scanResultAgeInMillis = now - fingerprintScanResult.getTimestamp();
							// Strictly greater, so a result exactly 60000 ms old survives this
							// pass.
							if (scanResultAgeInMillis > SCAN_RESULT_TTL) {
								iterator.remove();
							}
						}
					}
				}	// while not interrupted
			} catch (Exception ex) {
				// An interrupt, as sent by stop, ends the thread quietly; any other failure is
				// logged and a new thread with the same name replaces this one, so sweeping goes
				// on.
				if (ex instanceof InterruptedException) {
					return;
				}
				LOGGER.error("Error in FingerprintScanResultPool.HousekeepingThread", ex);
				housekeepingThread = new HousekeepingThread(getName());
				housekeepingThread.setDaemon(true);
				housekeepingThread.start();
			}	// catch
		}	// run
	}	// HousekeepingThread class

	/**
	 * Both periods are 60000 ms.
	 */
	private static final int SCAN_RESULT_TTL = (int)TimeUnit.MINUTES.toMillis(1);
	private static final int EXPIRED_RESULTS_REMOVAL_PERIOD = (int)TimeUnit.MINUTES.toMillis(1);

	private static final Logger LOGGER = LoggerFactory.getLogger(FingerprintScanResultPool.class);
	private static final FingerprintScanResultPool INSTANCE = new FingerprintScanResultPool();

	/**
	 * The synchronized wrapper alone does not cover iteration or check-then-put, so those lock
	 * this map explicitly.
	 */
	private final Map<String,FingerprintScanResult> fingerprintScanResults = Collections.synchronizedMap(new HashMap<>());
	private HousekeepingThread housekeepingThread;

	private FingerprintScanResultPool() {}

	public void add(FingerprintScanResult fingerprintScanResult) {
		if (fingerprintScanResult != null) {
			synchronized (fingerprintScanResults) {
				// For a duplicate ID the first stored result wins.
				if (!fingerprintScanResults.containsKey(fingerprintScanResult.getId())) {
					fingerprintScanResults.put(fingerprintScanResult.getId(), fingerprintScanResult);
				}
			}
		}
	}

	public FingerprintScanResult require(String id) {
		Objects.requireNonNull(id);
		return get(id).orElseThrow();
	}

	public Optional<FingerprintScanResult> get(String id) {
		Objects.requireNonNull(id);
		synchronized (fingerprintScanResults) {
			return Optional.ofNullable(fingerprintScanResults.get(id));
		}
	}

	public void clear() {
		synchronized (fingerprintScanResults) {
			fingerprintScanResults.clear();
		}
	}

	/**
	 * Does nothing while a thread exists; start and stop both lock the pool instance.
	 */
	public synchronized void start() {
		if (housekeepingThread == null) {
			housekeepingThread = new HousekeepingThread(getClass() + " - housekeeping");
			housekeepingThread.setDaemon(true);
			housekeepingThread.start();
		}
	}

	/**
	 * Interrupts the sweep thread and waits for it to end; the field is cleared even if that wait
	 * is interrupted, which is rethrown unchecked, so start can create a new thread afterwards.
	 */
	public synchronized void stop() {
		if (housekeepingThread == null) {
			return;
		}
		try {
			housekeepingThread.interrupt();
			housekeepingThread.join();
		} catch (InterruptedException ex) {
			throw new RuntimeException(ex);
		} finally {
			housekeepingThread = null;
		}
	}

	public static FingerprintScanResultPool get() {
		return INSTANCE;
	}

}	// FingerprintScanResultPool
