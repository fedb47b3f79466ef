/*
 * Runs a console upgrade of the jingles in a DFX archive over a serial connection. It logs the
 * archive contents and sends setup commands. Then, for each jingle, it selects the index with $JM,
 * uploads the file with DownloadAudio and closes the step with $JC. Every text command must be
 * answered with "$>", or the process exits at once.
 */
package legacy.smart.jingle;

import com.belnozo.utilities.Log;

import java.io.File;

import legacy.smart.hhr.ShowMessage;
import legacy.smart.hhr.connection.CmdList;
import legacy.smart.hhr.connection.Connection;
import legacy.smart.hhr.upfirmware.DFXReader;
import legacy.smart.hhr.upfirmware.JingleDFX;
import legacy.smart.util.ProgressMonitorInterface;

public class JingleUpgradeTest {
	private static final String CLASS_NAME = JingleUpgradeTest.class.getSimpleName();
	/**
	 * Console progress monitor: the two-argument setCurrent prints a dot, the one-argument form
	 * used in the loop prints nothing, and isStopped always returns false.
	 */
	private static ProgressMonitorInterface monitor = new ProgressMonitorInterface() {
		public void setCurrent(String status, int current) {
			System.out.print(".");
		}

		public void setCurrent(String status) {
		}

		public boolean isStopped() {
			return false;
		}

		public boolean isConsole() {
			return true;
		}
	};
	
	/**
	 * Exits the JVM on any reply that doesn't start with "$>"; System.exit here skips main's
	 * finally block, so the connection is not closed on that path.
	 */
	private static void testResponse(String response) {
		if (!response.startsWith("$>"))
			System.exit(0);
	}
	
	public static void main(String[] args) throws Exception {
		Connection connection = null;
		try {
			String f = "C:\\j\\Datalogic\\Materiale\\JingleDFX\\DFX.ZIP.DFX";
			DFXReader dwx = new DFXReader().read(new File(f));
			
			Log.info(CLASS_NAME, "-------------");
			Log.info(CLASS_NAME, new File(f).getName() + ": " + dwx.isError());
			Log.info(CLASS_NAME, "jngles: " + dwx.getJingles( ));
			Log.info(CLASS_NAME, "dfw: " + dwx.getFileDFW( )+ " - " + dwx.getNameDFW());
			Log.info(CLASS_NAME, "s37: " + dwx.getFileS37()+ " - " + dwx.getNameS37());
			Log.info(CLASS_NAME, "image.bim: " + dwx.getFileBackupBin()+ " - " + dwx.getNameBackupBin()); 
			Log.info(CLASS_NAME, "backupBin: " + dwx.getFileImageBin()+ " - " + dwx.getNameImageBin());
			
			connection = Connection.get("RS232:COM3:9600:N:8:1");
			connection.setMuseo(true);

			String tx = CmdList.SW_RELEASE;
			String response = connection.sendReceive(tx);
			Log.info(CLASS_NAME, tx + ": " + response);
			
			//Clear
			connection.clearRx(-1L);
			
			// $S, $JE and $JECR must each be accepted before any jingle is sent.
			tx = "$S";
			response = connection.sendReceive(tx);
			testResponse(response);

			response = connection.sendReceive("$JE");
			testResponse(response);

			response = connection.sendReceive("$JECR");
			testResponse(response);

			JingleProtocol jp = new JingleProtocol();
			int ameCounter = 1;
			// ameCounter starts at 1 and goes up by one per jingle, so each ame chunk carries that
			// jingle's position in the archive's key order.
			for (Integer index : dwx.getJingles( ).keySet()) {
				JingleDFX jingleDFX = dwx.getJingles( ).get(index);
				response = connection.sendReceive("$JM" + JpUtil.toHexString2(index));
				testResponse(response);
				// setAme comes before the first go() so that the inserted chunk is part of the
				// uploaded content.
				DownloadAudio da = new DownloadAudio(jp, connection, jingleDFX.wavName, new File(jingleDFX.file));
				da.setAme(jingleDFX.sapName, ameCounter);
				ameCounter++;
				da.setDownload(true);
				int ret = -1;
				// One go() per exchange. An error is shown through ShowMessage and ends this
				// jingle's loop, but $JC is still sent and its reply checked.
				do {
					ret = da.go();
					if (ret == DownloadAudio.error)
						ShowMessage.show("Jingle", da.faseMessage + ": " + da.errorMessage, 0);
					else
						monitor.setCurrent(da.faseMessage);
					
				} while (ret != DownloadAudio.error && ret != DownloadAudio.end);

				Log.info(CLASS_NAME, "\n\n\n------------------");
				response = connection.sendReceive("$JC");
				testResponse(response);
			}
		} catch (Exception x) {
			x.printStackTrace();
		}
		finally {
			// The connection is closed even after an exception, but not when testResponse has
			// exited the JVM.
			if (connection != null)
				connection.close();
		}
		System.exit(0);
	}
}
