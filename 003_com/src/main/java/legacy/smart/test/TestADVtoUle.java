/*
 * Runs an external converter program, feeds a local text file into its standard input, saves what
 * it writes to standard output into a fixed file, then logs and exits. Two Runnables hold the two
 * copy loops. The output copy runs on its own thread while the main thread copies the input.
 */
package legacy.smart.test;

import com.belnozo.utilities.Log;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class TestADVtoUle {

	private static final String CLASS_NAME = TestADVtoUle.class.getSimpleName();

	public TestADVtoUle() {
	}

	public static void main(String[] args) throws Exception {
		
		String cmd = "cmd /c AFtoULE.exe <  C:\\temp\\uleadv\\AdvFmtConfig3.txt > C:\\temp\\uleadv\\myule.txt";
		cmd = "AFtoULE.exe";
		
		String fileADV = "AdvFmtConfig3.txt";
		String fileUle = "C:\\temp\\uleadv\\myule.txt";
		
		// Only the bare executable name is run, so no shell redirection takes place; the two copy
		// loops below move the data instead.
		final Process p = Runtime.getRuntime().exec(cmd);

		Runnable rb = new Runnable() {
			// read the result
			public void run() {
				OutputStream os;
				try {
					os = new FileOutputStream("C:\\temp\\uleadv\\myule.txt");
					InputStream is = p.getInputStream();
		
					byte[] buffer = new byte[1024];

					int len;
					// Reads until -1, which arrives once the process closes its output.
					while ((len = is.read(buffer)) != -1) {
						//Write data to output stream
						os.write(buffer, 0, len);
						os.flush();
					}
					is.close();
					os.close();
				} catch (Exception x) {
					x.printStackTrace();
				}		
			}
		};
		
		Runnable ra = new Runnable() {
			public void run() {

				// write the input
				InputStream isA;
				try {
					isA = new FileInputStream("AdvFmtConfig3.txt");
					OutputStream osA = p.getOutputStream();
		
					byte[] bufferA = new byte[1024];

					int lenA;
					while ((lenA = isA.read(bufferA)) != -1) {
						//Write data to output stream
						osA.write(bufferA, 0, lenA);
						osA.flush();
					}
					isA.close();
					// Closing the process input tells the program that its input has ended, so it
					// can finish and close its output.
					osA.close();
				} catch (Exception x) {
					x.printStackTrace();
				}		
			}
		};

		
		// The output is read on a separate thread while the input is written, so neither pipe
		// can fill up and block the other side.
		Thread tb = new Thread(rb);
		tb.start();
		ra.run();
		tb.join();

		Log.info(CLASS_NAME,"end adv processing");		
		System.exit(0); 		
	}
}
