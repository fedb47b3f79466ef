/*
 * Side panel for a JFileChooser, holding a column of buttons that move the chooser to fixed
 * places: the first file-system root, its first entry, the default directory and the configuration
 * repository under the application data path. Each button carries its target folder as the client
 * property "dir", which its listener reads back. Plain buttons install a filter built from exts.
 * The last button instead installs a filter that shows only folders named after currently detected
 * device products and files whose names contain an entry of exts. setExts must be called before
 * any button is clicked, because both listeners read exts at click time.
 */
package legacy.smart.swing.util;

import com.belnozo.model.connection.DeviceConnectionDetectAndMonitor;
import com.belnozo.model.device.DeviceId;
import com.belnozo.model.resource.AppDataProps;

import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.filechooser.FileFilter;
import javax.swing.filechooser.FileSystemView;

import legacy.smart.util.LRes;

/**
 * 
 * A accessory panel (a kind of left band) containing some usefully buttons to
 * automatically navigate to some well known directory.
 * 
 */

public class HomeAccessory extends JPanel {
	JFileChooser jFileChooser;

	public HomeAccessory(JFileChooser _jFileChooser) {
		// Fixes ten equal rows, so the five buttons take the top half of the band.
		this.setLayout(new GridLayout(10, 1, 5, 5));
		this.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		jFileChooser = _jFileChooser;
		
		JButton myComputer = new JButton("myComputer");
		myComputer.setIcon(JUtil.getIcon("gotodir.gif"));

		FileSystemView fsv;
		fsv = FileSystemView.getFileSystemView();

		File[] roots = fsv.getRoots();
		File[] files = roots[0].listFiles();
		File start = files[0];

		addDir(LRes.getString("DESKTOP"), roots[0]);
		addDir(LRes.getString("MY_COMPUTER"), start);
		// A null directory makes JFileChooser.setCurrentDirectory fall back to the user's default
		// directory.
		addDir(LRes.getString("MY_DOCUMENT"), null);
		addDir(LRes.getString("Config_Repository"), new File(AppDataProps.get().getAppDataPath()
				+ "/datalogic-aladdin/assets/data/ConfigRepository"));
		addDirWithFilter(LRes.getString("DETECTED_DEV_PACKAGES"), new File(AppDataProps.get().getAppDataPath()
				+ "/datalogic-aladdin/assets/data/ConfigRepository"));
	
	}

	private void addDir(String text, File dir) {
		JButton jb = new JButton(text);
		jb.setHorizontalAlignment(JButton.LEFT);
		jb.setIcon(JUtil.getIcon("gotodir.gif"));
		jb.addActionListener(al);
		jb.putClientProperty("dir", dir);
		this.add(jb);

	}

	private void addDirWithFilter(String text, File dir) {
		JButton jb = new JButton(text);
		jb.setHorizontalAlignment(JButton.LEFT);
		jb.setIcon(JUtil.getIcon("gotodir.gif"));
		jb.addActionListener(detectedAction);
		jb.putClientProperty("dir", dir);
		this.add(jb);

	}

	private String exts[] = null;

	public void setExts(String exts[]) {
		this.exts = exts;
	}

	ActionListener al = new ActionListener() {
		@Override
		public void actionPerformed(ActionEvent e) {
			JButton jb = (JButton) e.getSource();
			jFileChooser.resetChoosableFileFilters();
			jFileChooser.addChoosableFileFilter(new ExampleFileFilter(exts, "firmware"));

			// The folder comes from the clicked button, so one listener serves every plain button.
			File dir = (File) jb.getClientProperty("dir");
			jFileChooser.setCurrentDirectory(dir);
		}
	};

	/**
	 * Shows only the directories of the detected device models and the firmware files.
	 */
	ActionListener detectedAction = new ActionListener() {
		@Override
		public void actionPerformed(ActionEvent e) {
			JButton jb = (JButton) e.getSource();

			File dir = (File) jb.getClientProperty("dir");
			LinkedHashMap<String, DeviceId> detectedDeviceIdMap = DeviceConnectionDetectAndMonitor.detectedDevIdList;

			// Product names are collected once per click, without duplicates and in the detection
			// map's order. The filter below keeps using this snapshot.
			final List<String> packages = new ArrayList<>();
			Set<String> keys = detectedDeviceIdMap.keySet();
			Iterator<String> iter = keys.iterator();
			while (iter.hasNext()) {
				String key = iter.next();
				DeviceId deviceId = detectedDeviceIdMap.get(key);
				String devName = deviceId.getProductName();
				if (!packages.contains(devName)){
				 packages.add(devName);
				}
			}
			jFileChooser.setCurrentDirectory(dir);
			jFileChooser.resetChoosableFileFilters();
			jFileChooser.addChoosableFileFilter(new FileFilter() {

				@Override
				public boolean accept(File file) {
					boolean isDetectedModel = false;
					boolean isFirmware = false;
					Iterator<String> packIt = packages.iterator();
					while (packIt.hasNext()) {
						String pack = packIt.next();
						// A folder matches when its name contains any detected product name,
						// compared case-insensitively.
						if (file.getName().toLowerCase().contains(pack.toLowerCase()))
							isDetectedModel = true;
					}
					for (String firm : exts) {
						if (file.getName().toLowerCase().contains(firm.toLowerCase()))
							isFirmware = true;
					}

					// Folders without a matching product and files without a matching exts entry
					// are both hidden.
					return (file.isDirectory() && isDetectedModel) || (file.isFile() && isFirmware);
				}

				@Override
				public String getDescription() {
					// With exts {"hex", "bin"} the loop builds "(.hex, .bin, ." and the trailing
					// ", ." is cut, giving "firmware (.hex, .bin)".
					String out = "(.";
					for (String e : exts)
						out += e + ", .";

					out = out.substring(0, out.length() - 3);
					out += ")";
					return "firmware " + out;
				}
			});

		}
	};

}
