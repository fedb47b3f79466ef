/*
 * The shared settings of the ADDP (Advanced Device Discovery Protocol) client AddpClient: UDP port
 * 2362 (the protocol's), magic cookie "DIGI", 2 s wait. Requests go to the protocol's multicast
 * group 224.0.5.128 unless the system property addp.address names another target (127.0.0.1 for a
 * device on this host); addp.port changes the port. Callers change them through AddpClient's
 * setters.
 */
package com.pelviza.addp.utils;

import com.pelviza.addp.IPAddress;
import com.pelviza.addp.MagicCookie;

import java.util.ArrayList;
import java.util.List;

/** ADDP client settings. */
public final class Globals {
    /** UDP port that discovery requests are sent to. */
    public static int BROADCAST_PORT = Integer.getInteger("addp.port", 2362);

    /** Address that discovery requests are sent to. */
    public static IPAddress BROADCAST_IP = new IPAddress(System.getProperty("addp.address", "224.0.5.128"));

    /** Seconds to wait for answers. */
    public static int QUERY_TIMEOUT = 2;

    /** Magic cookies; one discovery request is sent for each. */
    public static final List<MagicCookie> COOKIES = new ArrayList<>();

    static {
        MagicCookie digi = new MagicCookie();
        digi.setBytes(new byte[] {'D', 'I', 'G', 'I'});
        COOKIES.add(digi);
    }

    private Globals() {
    }
}
