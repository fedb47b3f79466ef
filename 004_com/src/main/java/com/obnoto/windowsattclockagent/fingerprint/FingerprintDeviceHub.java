/*
 * Keeps a live set of recognized fingerprint readers and tells listeners when readers appear or
 * disappear. A daemon thread launched by start() polls the reader collection every two seconds. It
 * wraps each reader that FingerprintReaderType.recognize accepts and passes the resulting set to
 * setDevices. setDevices swaps the set in under a write lock and works out added and removed
 * devices by ID. find, require and getDevices read the set under the read lock from any thread,
 * and stop() interrupts and joins the poller.
 */
package com.obnoto.windowsattclockagent.fingerprint;

import com.digitalpersona.uareu.Reader;
import com.obnoto.windowsattclockagent.errors.ExceptUtils;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FingerprintDeviceHub {

    /**
     * Single shared hub reached through get(); the private constructor prevents any other
     * instance.
     */
    private static final FingerprintDeviceHub INSTANCE = new FingerprintDeviceHub();
    private static final Logger LOGGER = LoggerFactory.getLogger(FingerprintDeviceHub.class);

    /**
     * Fair read/write lock guarding devices: many lookups may run at once, while the poller's
     * replacement of the whole set is exclusive.
     */
    private final ReentrantReadWriteLock devicesLock = new ReentrantReadWriteLock(true);
    /**
     * Holds the devices from the most recent poll; only setDevices changes it, and it replaces the
     * whole content at once.
     */
    private final Set<FingerprintDevice> devices = new HashSet<>();
    /**
     * Copy-on-write so fireEvent can iterate while other threads add or remove listeners.
     */
    private final List<Consumer<DevicesChangeEvent>> listeners = new CopyOnWriteArrayList<>();
    /**
     * Current poller, or null when stopped or disabled; read and written only inside this hub's
     * monitor (start, stop and the poller's failure handling).
     */
    private RefresherThread refresherThread;

    private FingerprintDeviceHub() {

    }

    /**
     * Registers a change listener and returns a Runnable that unregisters it; adding an equal
     * listener twice throws IllegalArgumentException instead of delivering every event twice.
     */
    public Runnable addListener(Consumer<DevicesChangeEvent> listener) {
        Objects.requireNonNull(listener);
        if (listeners.contains(listener)) throw new IllegalArgumentException("Listener already added");
        listeners.add(listener);
        return () -> listeners.remove(listener);
    }

    /**
     * Does nothing when a poller is already registered, so repeated calls start at most one
     * thread; daemon status lets the JVM exit without stop().
     */
    public synchronized void start() {
        if (refresherThread != null) return;
        refresherThread = new RefresherThread();
        refresherThread.setDaemon(true);
        refresherThread.start();
    }

    /**
     * Clears the field inside the monitor first, so a failing poller sees it is no longer
     * registered and starts no replacement. The join runs outside the monitor because the poller's
     * failure path synchronizes on this hub and would wait on a thread blocked in join.
     */
    public void stop() {
        RefresherThread thread;
        synchronized (this) {
            thread = refresherThread;
            if (thread == null) return;
            refresherThread = null;
        }
        try {
            thread.interrupt();
            thread.join();
        } catch (InterruptedException ex) {
            // An interrupt while waiting for the poller is rethrown unchecked, and the poller may
            // then still be running.
            throw new RuntimeException(ex);
        }
    }

    /**
     * Same lookup as find, but an unknown ID throws an IllegalArgumentException naming the ID
     * instead of returning an empty Optional.
     */
    public FingerprintDevice require(String id) {
        Objects.requireNonNull(id);
        return find(id).orElseThrow(() -> new IllegalArgumentException("No fingerprint device with ID '" + id + "' found"));
    }

    /**
     * Linear search by ID over the current set under the read lock, so lookups overlap each other
     * but never a poll's swap.
     */
    public Optional<FingerprintDevice> find(String id) {
        Objects.requireNonNull(id);
        ReentrantReadWriteLock.ReadLock lock = devicesLock.readLock();
        try {
            lock.lockInterruptibly();
            for (FingerprintDevice device : devices) {
                if (id.equals(device.getId())) return Optional.of(device);
            }
        } catch (InterruptedException ex) {
            throw new RuntimeException(ex);
        } finally {
            // lockInterruptibly may have thrown before acquiring, leaving this thread without a
            // read hold; unlocking then would throw IllegalMonitorStateException, so the hold
            // count separates the two cases.
            if (devicesLock.getReadHoldCount() > 0) lock.unlock();
        }
        return Optional.empty();
    }

    public Set<FingerprintDevice> getDevices() {
        ReentrantReadWriteLock.ReadLock lock = devicesLock.readLock();
        try {
            lock.lockInterruptibly();
            // Returns an immutable copy so callers can iterate after the lock is released without
            // seeing the next poll's swap.
            return Set.copyOf(devices);
        } catch (InterruptedException ex) {
            throw new RuntimeException(ex);
        } finally {
            if (devicesLock.getReadHoldCount() > 0) lock.unlock();
        }
    }

    /**
     * Diffs by ID rather than by object because each poll builds new device objects and
     * ReaderFingerprintDevice does not override equals. Example: current {A, B}, new {B', C} gives
     * added {C} and removed {A}, and B is silently replaced by B'.
     */
    private void setDevices(Set<FingerprintDevice> newDevices) {
        Objects.requireNonNull(newDevices);
        ReentrantReadWriteLock.WriteLock lock = devicesLock.writeLock();
        Set<FingerprintDevice> addedDevices = new HashSet<>();
        Set<FingerprintDevice> removedDevices = new HashSet<>();
        try {
            lock.lockInterruptibly();
            Set<String> currentIds = devices.stream().map(FingerprintDevice::getId).collect(Collectors.toSet());
            Set<String> newIds = newDevices.stream().map(FingerprintDevice::getId).collect(Collectors.toSet());
            for (FingerprintDevice device : newDevices) {
                if (!currentIds.contains(device.getId())) addedDevices.add(device);
            }
            for (FingerprintDevice device : devices) {
                if (!newIds.contains(device.getId())) removedDevices.add(device);
            }
            // Once both diff sets are built the old contents can go; find now returns the new
            // objects even for IDs that did not change.
            devices.clear();
            devices.addAll(newDevices);
        } catch (InterruptedException ex) {
            throw new RuntimeException(ex);
        } finally {
            // Unlike the read paths, the write lock can report directly whether this thread holds
            // it.
            if (lock.isHeldByCurrentThread()) lock.unlock();
        }
        // Listeners run after the write lock is released, so a slow listener does not stall find
        // or getDevices; no event is sent when the set of IDs is unchanged.
        if (!addedDevices.isEmpty() || !removedDevices.isEmpty()) fireEvent(addedDevices, removedDevices);
    }

    private void fireEvent(Set<FingerprintDevice> addedDevices, Set<FingerprintDevice> removedDevices) {
        // All listeners receive the same event object, so unmodifiable views keep one listener
        // from changing the sets the others see.
        final Set<FingerprintDevice> eventAddedDevices = Collections.unmodifiableSet(Objects.requireNonNull(addedDevices));
        final Set<FingerprintDevice> eventRemovedDevices = Collections.unmodifiableSet(Objects.requireNonNull(removedDevices));
        DevicesChangeEvent event = new DevicesChangeEvent() {
            @Override
            public Set<FingerprintDevice> getAddedDevices() {
                return eventAddedDevices;
            }
            @Override
            public Set<FingerprintDevice> getRemovedDevices() {
                return eventRemovedDevices;
            }
        };
        // Listeners are called in registration order; an exception from one is logged and the
        // remaining listeners still get the event.
        for (Consumer<DevicesChangeEvent> listener : listeners) {
            try {
                listener.accept(event);
            } catch (Exception ex) {
                LOGGER.error("Failed to notify devices change listener", ex);
            }
        }
    }

    public static FingerprintDeviceHub get() {
        return INSTANCE;
    }

    /**
     * Poller thread; each instance owns one reader-collection accessor, created in its constructor
     * and disposed in run's finally block, so a replacement thread works with its own accessor.
     */
    private class RefresherThread extends Thread {

        private final UruReaderCollectionProxy.Accessor fingerprintReaderCollectionAccessor;

        public RefresherThread() {
            fingerprintReaderCollectionAccessor = UruReaderCollectionProxy.createAccessor();
        }

        @Override
        public void run() {
            try {
                // Loops until interrupted; an interrupt during the sleep throws
                // InterruptedException, which leaves the loop through the catch block.
                while (!isInterrupted()) {
                    // Poll the connected readers every 2 seconds
                    Thread.sleep(2 * 1000);
                    // Builds the device set while the accessor exposes the reader list; readers
                    // whose type is not recognized are skipped and never appear in the hub.
                    Set<FingerprintDevice> fingerprintDevices = fingerprintReaderCollectionAccessor.access(new Function<List<Reader>, Set<FingerprintDevice>>() {
                        @Override
                        public Set<FingerprintDevice> apply(List<Reader> readers) {
                            Set<FingerprintDevice> result = new HashSet<>();
                            for (Reader reader : readers) {
                                ReaderUsbDevice usbDevice = new ReaderUsbDevice(reader);
                                FingerprintReaderType readerType = FingerprintReaderType.recognize(usbDevice);
                                if (readerType == null) continue;
                                result.add(new ReaderFingerprintDevice(readerType, usbDevice));
                            }
                            return result;
                        }
                    });
                    setDevices(fingerprintDevices);
                }
            } catch (Exception ex) {
                // Interrupts can arrive wrapped, for example in the RuntimeException that
                // setDevices throws around an InterruptedException, hence the cause-chain check;
                // an interrupt ends the thread quietly.
                if (ExceptUtils.isOrWasCausedByExceptionOfType(ex, InterruptedException.class)) return; // Thread interrupted
                LOGGER.error("Fingerprint device hub refresher failed", ex);
                // Only the thread still registered as refresherThread may restart; if stop()
                // already cleared the field, the failure just ends this thread.
                synchronized (FingerprintDeviceHub.this) {
                    if (refresherThread == this) {
                        refresherThread = null;
                        // A cause chain containing UnsatisfiedLinkError is treated as permanent:
                        // the field stays null, so a later start() can still launch a new poller.
                        if (ExceptUtils.isOrWasCausedByExceptionOfType(ex, UnsatisfiedLinkError.class)) {
                            LOGGER.warn("Refresher thread failed because of a UnsatisfiedLinkError. It will remain disabled. No reason for restarting it as we assume that no fingerprint reader could ever be detected.");
                            /*
                                One can always manually re-start the refresher thread by the FingerprintDeviceHub object.
                            */
                            return;
                        }
                        // For any other failure a fresh poller with a new accessor takes over,
                        // while this thread's accessor is still disposed in the finally block.
                        refresherThread = new RefresherThread();
                        refresherThread.setDaemon(true);
                        refresherThread.start();
                    }
                }
            } finally {
                fingerprintReaderCollectionAccessor.dispose();
            }
        }
    }

    /**
     * Passed to listeners with the devices added and removed since the previous poll; both sets
     * are unmodifiable and at least one of them is non-empty.
     */
    public interface DevicesChangeEvent {

        Set<FingerprintDevice> getAddedDevices();

        Set<FingerprintDevice> getRemovedDevices();
    }

    /**
     * Snapshot of a reader's description taken once at construction; its ID is the reader's serial
     * number, which the hub and the driver hub use as the device ID.
     */
    private static class ReaderUsbDevice implements UsbDevice {

        private final String id;
        private final String name;
        private final int vendorId;
        private final int productId;
        private final String productName;

        private ReaderUsbDevice(Reader reader) {
            Objects.requireNonNull(reader);
            Reader.Description description = reader.GetDescription();
            this.id = description.serial_number;
            this.name = description.name;
            Reader.Id readerId = description.id;
            this.vendorId = readerId.vendor_id;
            this.productId = readerId.product_id;
            this.productName = readerId.product_name;
        }

        @Override
        public String getId() {
            return id;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public int getVendorId() {
            return vendorId;
        }

        @Override
        public int getProductId() {
            return productId;
        }

        @Override
        public String getProductName() {
            return productName;
        }

        @Override
        public String toString() {
            return "ReaderUsbDevice{" +
                    "id='" + id + '\'' +
                    ", name='" + name + '\'' +
                    ", vendorId=" + vendorId +
                    ", productId=" + productId +
                    ", productName='" + productName + '\'' +
                    '}';
        }
    }

    /**
     * Pairs a recognized reader type with its USB snapshot; getId returns the USB serial number,
     * the key that setDevices diffs on.
     */
    private static class ReaderFingerprintDevice implements FingerprintDevice {

        private final FingerprintReaderType type;
        private final ReaderUsbDevice usbDevice;

        public ReaderFingerprintDevice(FingerprintReaderType type, ReaderUsbDevice usbDevice) {
            this.type = Objects.requireNonNull(type);
            this.usbDevice = Objects.requireNonNull(usbDevice);
        }

        @Override
        public String getId() {
            return usbDevice.getId();
        }

        @Override
        public FingerprintReaderType getType() {
            return type;
        }

        @Override
        public UsbDevice getUsbDevice() {
            return usbDevice;
        }

        @Override
        public String toString() {
            return "ReaderFingerprintDevice{" +
                    "id=" + getId() +
                    ", type=" + type +
                    ", usbDevice=" + usbDevice +
                    '}';
        }
    }
}
