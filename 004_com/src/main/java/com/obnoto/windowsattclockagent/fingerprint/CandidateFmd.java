package com.obnoto.windowsattclockagent.fingerprint;

import com.digitalpersona.uareu.Fmd;

/**
 * Used for gallery identification only!
 * Do not reuse in any other context!
 */
record CandidateFmd(Fmd fmd, int index) {

}
