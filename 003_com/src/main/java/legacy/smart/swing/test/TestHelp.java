/*
 * Groups device help folders by the CRC32 of a zip file per device, then merges each group into
 * one shared copy. The first pass walks every repository device by name and firmware release and
 * files each help folder under its checksum. The second pass copies one existing folder per group
 * into src/resource/helpDevice, deletes the originals, and leaves a HelpUrl.txt pointing at the
 * shared copy.
 */
package legacy.smart.swing.test;

import com.belnozo.model.device.DeviceId;
import com.belnozo.utilities.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.zip.CRC32;
import java.util.zip.CheckedInputStream;

import legacy.smart.hhr.configuration.ConfigRepository;
import legacy.smart.util.FileUtil;

public class TestHelp {

	private static final String CLASS_NAME = TestHelp.class.getSimpleName();

	/**
	 * Reads to the end in 128-byte blocks so the CRC32 covers every byte. Any IOException,
	 * including a missing file, returns 0, so all unreadable files share the key 0.
	 */
	private static long doChecksum(String fileName) {
		CheckedInputStream cis = null;
		try {

			cis = new CheckedInputStream(new FileInputStream(fileName), new CRC32());

			new File(fileName).length();
			byte[] buf = new byte[128];
			while(cis.read(buf) >= 0) {
			}

			long checksum = cis.getChecksum().getValue();
			return checksum;
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (cis != null) {
				try {
					cis.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return 0;
	}


	public static void main(String[] args) throws Exception {
		Map<Long,List<String>> mapHelp = new HashMap();

		Map deviceRepMap  = ConfigRepository.get().getRepository();
		Vector<String> devicesList = new Vector(deviceRepMap.keySet());
		Collections.sort(devicesList);

		for( String deviceName : devicesList ){
			Log.info(CLASS_NAME, deviceName + ":");
			List devices = (List)deviceRepMap.get(deviceName);
			List<String> swReleases = new ArrayList();
			Iterator it = devices.iterator();
			while (it.hasNext()) {
				DeviceId repE = (DeviceId) it.next();
				swReleases.add(repE.getFirmwareRelease());
			}
			// Sorting then reversing gives descending order by character, so "1.10" and "1.9" come
			// out as "1.9" then "1.10".
			Collections.sort(swReleases);
			Collections.reverse(swReleases);
			for (String swRelease : swReleases) {
				DeviceId deviceId = ConfigRepository.get().getDeviceByNameAndSwRelease(deviceName, swRelease);
				String help = deviceId.getHelp();
				String helpZip = new File("src/"+help).getParent();

				ZipUtilnoSvn udZipUtility = new ZipUtilnoSvn();
				udZipUtility.strSource = helpZip;
				udZipUtility.strTarget = "c:/temp/Aladdin/help"+deviceId+".zip";
				long chk = doChecksum(udZipUtility.strTarget);

				List devicesChk = mapHelp.get(chk);
				if( devicesChk == null ){
					devicesChk = new ArrayList();
					mapHelp.put(chk,devicesChk);
				}
				devicesChk.add(helpZip);
				Log.info(CLASS_NAME, "\t "+ swRelease +":"+deviceId+"="+chk);
			}


		}
		Log.info(CLASS_NAME,"\n--------------");


		for(Long chk : mapHelp.keySet()){
			List<String> dvs = mapHelp.get(chk);
			Log.info(CLASS_NAME,chk+":"+dvs);

			boolean copiato = false;
			for (String help : dvs) {
				String device = help;

				if (device.lastIndexOf("\\")==-1) {
					continue;
				}
				// Keeps the name of the help folder's parent: "src\res\devA\help" becomes
				// "src\res\devA" and then "devA". Paths without a backslash were skipped above.
				device = device.substring(0,device.lastIndexOf("\\"));
				device = device.substring(device.lastIndexOf("\\")+1);
				Log.info(CLASS_NAME,device);
				if( !copiato ) {
					if( new File(help).exists()) {
						FileUtil.copyDir(help,"src/resource/helpDevice/"+device,true,true);
						// Set once a folder is copied, so each checksum group copies at most
						// one folder.
						copiato = true;
					}
				}


				if( new File(help).exists())
					FileUtil.delDir(help);

				FileUtil.writeEntireFile(help+"/../HelpUrl.txt","helpDevice/"+device);
			}


		}


	}
}
