/*
 * Creates, looks up and disposes one driver per fingerprint device ID, and notifies listeners when
 * drivers are disposed. create builds the driver from the device hub's current entry through its
 * reader type and does not call setup. dispose and disposeAll remove drivers and call teardown.
 * Every access to one ID goes through accessExclusively on that ID's own lock object, so work on
 * different IDs runs in parallel.
 */
package com.obnoto.windowsattclockagent.fingerprint;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FingerprintReaderDriverHub {

    private static final FingerprintReaderDriverHub INSTANCE = new FingerprintReaderDriverHub();
    private static final Logger LOGGER = LoggerFactory.getLogger(FingerprintDeviceHub.class);

    // Thread safety concept: We must allow creation or teardown of different drivers concurrently, but we must
    // secure concurrent driver access or creation with any same driver ID, i.e. only reads or creates of different drivers
    // can run in parallel, never two creates or a read and a create of the same driver. Therefore we lock driver
    // specifically by allocating locking objects for each driver ID and using them for synchronization.
    private final Map<String, Object> driverAccessLocks = new ConcurrentHashMap<>();
    /**
     * A concurrent map. Each device ID's entry is only read or written while that ID's lock is
     * held.
     */
    private final Map<String, FingerprintReaderDriver> activeDrivers = new ConcurrentHashMap<>();
    /**
     * Copy-on-write so fireDisposedEvent can iterate while other threads add or remove listeners.
     */
    private final List<Consumer<Set<FingerprintReaderDriver>>> disposeListeners = new CopyOnWriteArrayList<>();

    private FingerprintReaderDriverHub() {

    }

    /**
     * Returns a Runnable that unregisters the listener; registering an equal listener twice throws
     * IllegalArgumentException.
     */
    public Runnable addDisposeListener(Consumer<Set<FingerprintReaderDriver>> listener) {
        Objects.requireNonNull(listener);
        if (disposeListeners.contains(listener)) throw new IllegalArgumentException("Listener already added");
        disposeListeners.add(listener);
        return () -> disposeListeners.remove(listener);
    }

    /**
     * Throws IllegalStateException if a driver for the ID already exists, and
     * IllegalArgumentException from require if the device hub does not currently list the ID.
     */
    public void create(String deviceId) {
        Objects.requireNonNull(deviceId);
        accessExclusively(deviceId, new Runnable() {
            @Override
            public void run() {
                if (activeDrivers.containsKey(deviceId)) {
                    throw new IllegalStateException("Driver already exists for device " + deviceId);
                }
                FingerprintDevice device = FingerprintDeviceHub.get().require(deviceId);
                FingerprintReaderDriver driver = device.getType().createDriver(device);
                activeDrivers.put(deviceId, driver);
                LOGGER.info("Driver CREATED for: " + device);
            }
        });
    }

    /**
     * Taking the ID's lock makes a lookup wait for any create or dispose of the same ID in
     * progress, so it never sees a half-finished change.
     */
    public Optional<FingerprintReaderDriver> find(String deviceId) {
        Objects.requireNonNull(deviceId);
        FingerprintReaderDriver driver = accessExclusively(deviceId, () -> activeDrivers.get(deviceId));
        return Optional.ofNullable(driver);
    }

    /**
     * Listeners are notified after the ID's lock is released, so they can call back into the hub
     * for the same ID.
     */
    public boolean dispose(String deviceId) {
        Objects.requireNonNull(deviceId);
        FingerprintReaderDriver disposedDriver = accessExclusively(deviceId, () -> disposeDriver(deviceId));
        if (disposedDriver != null) fireDisposedEvent(Set.of(disposedDriver));
        return disposedDriver != null;
    }

    public boolean disposeAll() {
        Set<FingerprintReaderDriver> disposedDrivers = new HashSet<>();
        // Works on a snapshot of the IDs, locking and disposing each one separately; a driver
        // created after the snapshot stays active. One event carries all disposed drivers.
        for (String deviceId : Set.copyOf(activeDrivers.keySet())) {
            FingerprintReaderDriver disposedDriver = accessExclusively(deviceId, () -> disposeDriver(deviceId));
            if (disposedDriver != null) disposedDrivers.add(disposedDriver);
        }
        if (!disposedDrivers.isEmpty()) fireDisposedEvent(disposedDrivers);
        return !disposedDrivers.isEmpty();
    }

    /**
     * Removing before teardown takes the driver out of the map even when teardown throws; that
     * failure is logged and the driver still counts as disposed.
     */
    private FingerprintReaderDriver disposeDriver(String deviceId) {
        Objects.requireNonNull(deviceId);
        FingerprintReaderDriver driver = activeDrivers.remove(deviceId);
        if (driver == null) return null;
        try {
            driver.teardown();
        } catch (Exception ex) {
            LOGGER.error("Failed to teardown driver", ex);
        }
        return driver;
    }

    private void accessExclusively(String deviceId, Runnable action) {
        Object lock = getLock(deviceId);
        synchronized (lock) {
            action.run();
        }
    }

    private <T> T accessExclusively(String deviceId, Supplier<T> action) {
        Object lock = getLock(deviceId);
        synchronized (lock) {
            return action.get();
        }
    }

    /**
     * computeIfAbsent gives concurrent callers for the same ID the same lock object; entries stay
     * in the map once created.
     */
    private Object getLock(String deviceId) {
        Objects.requireNonNull(deviceId);
        return driverAccessLocks.computeIfAbsent(deviceId, key -> new Object());
    }

    private void fireDisposedEvent(Set<FingerprintReaderDriver> drivers) {
        final Set<FingerprintReaderDriver> eventDrivers = Collections.unmodifiableSet(Objects.requireNonNull(drivers));
        // An exception from one listener is logged and the remaining listeners are still notified.
        for (Consumer<Set<FingerprintReaderDriver>> listener : disposeListeners) {
            try {
                listener.accept(eventDrivers);
            } catch (Exception ex) {
                LOGGER.error("Failed to notify driver disposed listener", ex);
            }
        }
    }

    public static FingerprintReaderDriverHub get() {
        return INSTANCE;
    }
}
