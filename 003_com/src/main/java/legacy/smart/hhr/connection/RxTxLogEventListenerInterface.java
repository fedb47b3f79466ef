/*
 * Used by Connection, TerminalCommand and JPanelTerminalAbstract:
 * receives the bytes a connection sends and receives, for terminals and logs.
 */
package legacy.smart.hhr.connection;

/** Listener of a connection's traffic. */
public interface RxTxLogEventListenerInterface {
    /** Event type of bytes received from the device. */
    int RX = 0;
    /** Event type of bytes sent to the device. */
    int TX = 1;
    /** Event type of bytes read by the connection's background reader. */
    int READER = 2;

    /**
     * Called with the bytes and their event type: 0 received, 1 sent, 2 read by the connection's
     * reader thread.
     */
    void log(byte[] bytes, int eventType);
}
