/*
 * Builds a column of shortcut buttons for a JFileChooser. Each button carries a target directory
 * in its "dir" client property, and one shared listener moves the chooser there on click. The
 * shortcuts are the first file-system root, that root's first entry, the chooser's default
 * directory, and the configuration repository under the application data path.
 */
package legacy.smart.swing.test;

import com.belnozo.model.resource.AppDataProps;
import com.belnozo.utilities.Log;

import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.filechooser.FileSystemView;

import legacy.smart.swing.util.JUtil;
import legacy.smart.util.LRes;

class HomeAccessory extends JPanel {

	private static final String CLASS_NAME = HomeAccessory.class.getSimpleName();
	JFileChooser jFileChooser;

	/**
	 * One listener serves every button. The target directory is read from whichever button was
	 * clicked.
	 */
	ActionListener al = new ActionListener() {
		public void actionPerformed(ActionEvent e) {
			JButton jb = (JButton) e.getSource();
			File dir = (File) jb.getClientProperty("dir");
			jFileChooser.setCurrentDirectory(dir);
		}
	};

	public HomeAccessory(JFileChooser _jFileChooser) {
		    // Ten rows in one column keep each of the four buttons at a tenth of the panel height,
		    // leaving the lower rows empty.
		    setLayout(new GridLayout(10, 1, 5, 5));
		    setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		    jFileChooser = _jFileChooser;

		    //======================
		    JButton myComputer = new JButton("myComputer");
		    myComputer.setIcon(JUtil.getIcon("gotodir.gif"));
			  // Cerca dir My Computer
		    FileSystemView fsv = FileSystemView.getFileSystemView();
			  File[] roots = fsv.getRoots();
			  for (File f : roots) {
			    	Log.info(CLASS_NAME, f.toString());
			  }

			  File[] files = roots[0].listFiles();
			  File start = files[0];
			  addDir(LRes.getString("DESKTOP"),roots[0]);
			  addDir(LRes.getString("MY_COMPUTER"),start);
			  // A null directory makes JFileChooser move to the user's default directory.
			  addDir(LRes.getString("MY_DOCUMENT"),null);
			  addDir(LRes.getString("Config_Repository"),new File(AppDataProps.get().getAppDataPath()+"/resource/ConfigRepository"));

	}

	private void addDir(String text,File dir) {
        JButton jb = new JButton(text);
        jb.setHorizontalAlignment(SwingConstants.LEFT);
        jb.setIcon(JUtil.getIcon("gotodir.gif"));
		jb.addActionListener(al);
		jb.putClientProperty("dir", dir);
		add(jb);
	}

}
