/*
 * Hooks Jetty's output writes to try to insert a script into the outgoing body before the original
 * write or print runs.
 */
package org.eclipse.jetty.server;

import com.blueware.api.agent.OneApm;
import com.blueware.api.agent.weaver.Weave;
import com.blueware.api.agent.weaver.Weaver;
import com.blueware.monitor.bridge.Tuple;
import com.blueware.monitor.bridge.exception.ScriptNotInsertException;

import java.io.IOException;
import java.util.logging.Level;

@Weave
public class HttpOutput {
	
	public void write(byte[] b, int off, int len) throws IOException {
		
		try{
			
			// The tuple holds the possibly new array and the number of bytes added. For example,
			// with len 100 and 40 bytes inserted, len becomes 140, and off is unchanged.
			Tuple<byte[], Integer> result = OneApm.insertScript(off, len, b);
			b = result.getLeft();
			len += result.getRight();
			
		}catch (ScriptNotInsertException e) {
			// nothing inserted; the original bytes are written unchanged
		}catch(Exception e) {
			OneApm.getAgent().getLogger().log(Level.FINER, "jetty browser insert error {0} ",
					new Object[] { e });		
		}
		
		Weaver.callOriginal();
	}
	
	public void print(String s) throws IOException {
		
		try{
			
			// A null s throws inside the try and is logged by the second catch. The added count is
			// not used, because the whole returned string replaces s.
			Tuple<String, Integer> result = OneApm.insertScript(0, s.length(), s);
			s = result.getLeft();
			
		}catch (ScriptNotInsertException e) {
			// nothing inserted; the original string is printed unchanged
		}catch(Exception e) {
			OneApm.getAgent().getLogger().log(Level.FINER, "jetty browser insert error {0} ",
					new Object[] { e });		
		}
		
		Weaver.callOriginal();
	}

}
