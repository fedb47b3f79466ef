/*
 * Declares the operations that turn a handheld position into ready-to-send daisy chain frames;
 * implementations choose the wire format, the three query builders take only the position, and
 * passthru also wraps a host command with a timeout.
 */
package com.belnozo.service.DaisyChain;

public interface DaisyChainCommandBuilder {

    byte[] buildGetInfoCommand(String handheldPosition);

    byte[] buildGetHealthCommand(String handheldPosition);

    byte[] buildGetStatisticsCommand(String handheldPosition);

    /**
     * Builds a pass-through command between dock and handheld.
     *
     * @param handheldPosition   Target handheld position (1 or 2)
     * @param secTimeout         Timeout in seconds (0–99)
     * @param hostCommandBytes   Raw command to be sent
     * @return full command bytes for daisy chain
     */
    byte[] buildPassthruCommand(String handheldPosition, int secTimeout, byte[] hostCommandBytes);
}
