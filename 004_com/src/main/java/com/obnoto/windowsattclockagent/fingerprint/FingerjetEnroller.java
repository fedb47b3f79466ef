/*
 * Drives a multi-scan fingerprint enrollment with the UareU engine, one enroller per session kept
 * in a static map under a random UUID. The constructor starts an EnrollThread that calls
 * CreateEnrollmentFmd, and the engine pulls scans through GetFmd, which blocks on a queue until
 * enrollFingerprint offers a scan result id. When the engine returns, the thread stores the FMD or
 * the error and releases the semaphore once, which is how enrollFingerprint learns the outcome.
 * Sessions are made with create, found with require and ended with dispose or disposeAll.
 */
package com.obnoto.windowsattclockagent.fingerprint;

import com.digitalpersona.uareu.Engine;
import com.digitalpersona.uareu.Fmd;
import com.digitalpersona.uareu.UareUException;
import com.digitalpersona.uareu.UareUGlobal;
import com.obnoto.windowsattclockagent.errors.AppException;
import com.obnoto.windowsattclockagent.errors.ExceptUtils;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FingerjetEnroller {
  
  private static final Logger LOGGER = LoggerFactory.getLogger(FingerjetEnroller.class);

  /**
   * The map is synchronized, but iterating its values still needs the explicit lock taken in
   * disposeAll.
   */
  private static final Map<String, FingerjetEnroller> INSTANCES = Collections.synchronizedMap(new HashMap<>());

  private final String id;
  private final EnrollThread enrollThread;
  private final LinkedBlockingQueue<String> scanResultQueue;
  private final Semaphore completionSemaphore;
  private final AtomicBoolean disposed;

  /**
   * Written by EnrollThread before it releases completionSemaphore, and read by enrollFingerprint
   * after acquiring it.
   */
  private Fmd enrollFmd;
  private Exception enrollError;

  private FingerjetEnroller() {
    this.id = UUID.randomUUID().toString();
    this.disposed = new AtomicBoolean(false);
    this.scanResultQueue = new LinkedBlockingQueue(); // Fetch returns immediately if there is any pending scan result ID, otherwise waits
    this.completionSemaphore = new Semaphore(0);

    this.enrollThread = new EnrollThread();
    this.enrollThread.start();
  }

  public String getId() {
    return id;
  }

  public EnrollResult enrollFingerprint(String scanResultId) throws Exception {
    checkIfNotDisposed();
    
    this.scanResultQueue.offer(scanResultId);
    // Waits up to one second. A release means the engine has returned, while a timeout is reported
    // to the caller as needing another scan.
    boolean acquired = this.completionSemaphore.tryAcquire(1, TimeUnit.SECONDS);
    
    // Checked again because dispose may have run during the wait, in which case the call throws
    // instead of returning a result.
    checkIfNotDisposed();

    if (acquired) {
      if (this.enrollError != null) {
        throw this.enrollError;
      }
      EnrollResult enrollResult = new EnrollResult();
      enrollResult.setFinished(true);
      enrollResult.setFmd(this.enrollFmd);
      return enrollResult;
    }
    EnrollResult enrollResult = new EnrollResult();
    enrollResult.setFinished(false);
    enrollResult.setRequiresAnotherScan(true);
    return enrollResult;
  }

  private void checkIfNotDisposed() throws Exception {
    if (this.disposed.get()) {
      throw new Exception("Enroller is alrady disposed");
    }
  }

  public void dispose() {
    // compareAndSet makes the interrupt happen once, even when dispose is called repeatedly or
    // concurrently.
    if (this.disposed.compareAndSet(false, true)) {
      this.enrollThread.interrupt();
    }
  }

  //
  // Static API
  //

  public static FingerjetEnroller create() {
    FingerjetEnroller enroller = new FingerjetEnroller();
    INSTANCES.put(enroller.getId(), enroller);
    return enroller;
  }

  /**
   * An unknown id throws NullPointerException with a message naming the id.
   */
  public static FingerjetEnroller require(String id) {
    Objects.requireNonNull(id);
    return Objects.requireNonNull(INSTANCES.get(id), "Enroller with ID '" + id + "' not found");
  }

  public static void dispose(String id) {
    Objects.requireNonNull(id);
    // Removing before disposing means a second call for the same id finds nothing and does
    // nothing.
    Optional.ofNullable(INSTANCES.remove(id)).ifPresent(FingerjetEnroller::dispose);
  }

  public static void disposeAll() {
    // The lock keeps other threads from changing the map while its values are iterated and
    // cleared.
    synchronized (INSTANCES) {
      INSTANCES.values().forEach(FingerjetEnroller::dispose);
      INSTANCES.clear();
    }
  }

  //
  // Inner classes
  //

  public static class EnrollResult {

    private boolean finished;
    private boolean requiresAnotherScan;
    private Fmd fmd;

    public boolean isFinished() {
      return finished;
    }

    public void setFinished(boolean finished) {
      this.finished = finished;
    }

    public boolean isRequiresAnotherScan() {
      return requiresAnotherScan;
    }

    public void setRequiresAnotherScan(boolean requiresAnotherScan) {
      this.requiresAnotherScan = requiresAnotherScan;
    }

    public Fmd getFmd() {
      return fmd;
    }

    public void setFmd(Fmd fmd) {
      this.fmd = fmd;
    }
  }

  private class EnrollThread extends Thread implements Engine.EnrollmentCallback {

    private Throwable fmdError;

    @Override
    public void run() {
      try {
        Engine engine = UareUGlobal.GetEngine();
          
        // Initialize the enroll FMD
        FingerjetEnroller.this.enrollFmd = engine.CreateEnrollmentFmd(Fmd.Format.ISO_19794_2_2005, this);

        // A null FMD means enrollment did not complete. The interrupt flag, which GetFmd restores
        // on cancellation, is checked first so disposal surfaces as InterruptedException, and any
        // error GetFmd stored is checked next.
        if (FingerjetEnroller.this.enrollFmd == null) {
          if (isInterrupted()) {
            throw new InterruptedException();
          }
          if (fmdError != null) {
            throw fmdError;
          }
          throw new Exception("NULL enroll FMD");
        }
      } catch (Throwable ex) {
        
        // Interruptions come from dispose and are expected, so only other failures are logged.
        if (!ExceptUtils.isOrWasCausedByExceptionOfType(ex, InterruptedException.class)) {
          LOGGER.error("Error while enrolling fingerprint", ex);
        }

        // Stop the enroll and pass the exception
        FingerjetEnroller.this.enrollError = ExceptUtils.asErrorOfType(ex, Exception.class);
        // A UareU failure replaces the generic error with an AppException whose code is the
        // engine's numeric code as a string.
        if (ex instanceof UareUException uareUEx) {
          FingerjetEnroller.this.enrollError = new AppException(uareUEx.toString(), String.valueOf(uareUEx.getCode()), ex);
        }
      }

      // Finish the enrollment process
      FingerjetEnroller.this.completionSemaphore.release();
    }

    @Override
    public Engine.PreEnrollmentFmd GetFmd(Fmd.Format format) {
      try {
        // Wait for the next submitted scan result
        String scanResultId = FingerjetEnroller.this.scanResultQueue.take();
        
        Engine.PreEnrollmentFmd preFMD = new Engine.PreEnrollmentFmd();
        preFMD.fmd = FingerprintUtils.scanResultToFmd(scanResultId);
        preFMD.view_index = 0;
        
        return preFMD;
      } catch (Throwable ex) {
        if (!(ex instanceof InterruptedException)) {
          LOGGER.error("Error while generating enrollment FMD", ex);
          fmdError = ex;
        } else {
          // take() cleared the flag; set it again so run() sees the cancellation
          interrupt();
        }
        return null;
      }
    }
  }
}
