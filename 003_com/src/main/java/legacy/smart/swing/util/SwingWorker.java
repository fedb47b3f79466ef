/*
 * The classic pre-Java-6 SwingWorker that its callers use
 * (construct() runs on a new thread, finished() afterwards on the event thread).
 */
package legacy.smart.swing.util;

import javax.swing.SwingUtilities;

/** Runs construct() on its own thread, then finished() on the event thread. */
public abstract class SwingWorker {
    private volatile Object value;
    private volatile Thread thread;

    /** Computes the value; runs on the worker thread. */
    public abstract Object construct();

    /** Called on the event thread after construct() returns. */
    public void finished() {
    }

    private synchronized Object getValue() {
        return value;
    }

    private synchronized void setValue(Object v) {
        value = v;
    }

    public SwingWorker() {
        thread = new Thread(() -> {
            try {
                setValue(construct());
            } finally {
                thread = null;
            }
            SwingUtilities.invokeLater(this::finished);
        }, "SwingWorker");
    }

    /** Starts the worker thread. */
    public void start() {
        Thread t = thread;
        if (t != null) {
            t.start();
        }
    }

    /** Interrupts the worker thread. */
    public void interrupt() {
        Thread t = thread;
        if (t != null) {
            t.interrupt();
        }
        thread = null;
    }

    /** Waits for construct() to end and returns its value (null when interrupted). */
    public Object get() {
        while (true) {
            Thread t = thread;
            if (t == null) {
                return getValue();
            }
            try {
                t.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return null;
            }
        }
    }
}
