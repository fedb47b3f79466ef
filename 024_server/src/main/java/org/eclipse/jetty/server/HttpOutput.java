/*
 * Intercepts the annotated HttpOutput's write and print: each hands its data to the agent's render
 * call, uses the returned content when its reported length is positive, then calls
 * Inspecter.callOriginal.
 */
package org.eclipse.jetty.server;

import com.calvevo.agent.proxy.RumMetadata;
import com.calvevo.api.agent.CalveVo;
import com.calvevo.api.agent.inspect.Inspect;
import com.calvevo.api.agent.inspect.Inspecter;

import java.io.IOException;

@Inspect
public class HttpOutput {

    public void write(byte b[], int off, int len) throws IOException {

        try {
            RumMetadata<byte[], Integer> result = CalveVo.renderRUMScript(off, len, b);
            if (result.getLength() > 0) {
                b = result.getContent();
                // The reported length is added to len rather than assigned, so 100 plus 30 gives
                // 130, while off is kept.
                len = len + result.getLength();
            }

        } catch (Throwable e) {
            // Any Throwable is only logged at debug level, so callOriginal below still runs.
            CalveVo.getAgent().getLogger().debug("jetty browser insert write(b, off, len) error" );
        }
        Inspecter.callOriginal();
    }

    public void print(String s) throws IOException{
        try {
            RumMetadata<String,Integer> result = CalveVo.renderRUMScript(0, s.length(), s);
            if (result.getLength() > 0) {
                s = result.getContent();
            }

        }catch (Throwable e) {
            // As in write, a failure here, such as a null s, is only logged and print still
            // reaches callOriginal.
            CalveVo.getAgent().getLogger().debug("jetty browser insert print(s) error" );
        }
        Inspecter.callOriginal();
    }

}
