/*
 * Implemented by Connection: a source of traffic
 * events that terminals attach to.
 */
package legacy.smart.hhr.connection;

/** Sends traffic events to its listeners. */
public interface RxTxLogSenderInterface {
    void addLogListener(RxTxLogEventListenerInterface listener);

    void removeLogListener(RxTxLogEventListenerInterface listener);

    /** true suspends the events (nested: each true needs a false). */
    void suspendLog(boolean suspend);
}
