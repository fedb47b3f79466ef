/*
 * Builds an about screen as a read-only HTML pane filled by merging the Velocity template
 * "resource/about.html" with a context of license files, system properties, two logo URLs and the
 * short application version. The constructor lays out the panel first, then collects the context
 * values, then merges the template; getLicenses supplies the license list by walking a directory
 * tree. main shows the panel in a standalone frame and has to prepare Velocity before building it.
 */
package legacy.smart.swing.component;

import com.belnozo.utilities.Log;
import com.jgoodies.looks.plastic.Plastic3DLookAndFeel;

import java.awt.BorderLayout;
import java.io.File;
import java.io.StringWriter;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JToolBar;
import javax.swing.UIManager;
import javax.swing.text.html.HTMLEditorKit;

import legacy.smart.swing.util.JUtil;
import legacy.smart.util.ARes;
import legacy.smart.util.FileUtil;
import legacy.smart.util.VelocityHelper;

import org.apache.velocity.Template;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.Velocity;

public class JAboutPanel extends JPanel {

	private static final String CLASS_NAME = JAboutPanel.class.getSimpleName();

	/**
	 * initComponents must run first: it installs the BorderLayout that the scroll pane is added to
	 * at CENTER below.
	 */
	public JAboutPanel() {
		initComponents();

		jTextAreaPreview = new JEditorPane("text/html", "");
		jTextAreaPreview.setEditable(false);
		jTextAreaPreview.setEditorKit(new HTMLEditorKit());
		// Link clicks in the rendered page are passed to Hyperactive, which receives the pane it
		// serves.
		jTextAreaPreview.addHyperlinkListener(new Hyperactive(jTextAreaPreview));

		add(new JScrollPane(jTextAreaPreview), BorderLayout.CENTER);

		VelocityContext context = VelocityHelper.getVelocityContext();

		// Holds File objects for every .txt file under the relative "lib" directory, resolved
		// against the working directory; the list is empty when that directory is missing.
		List listLincense = getLicenses("lib");
		context.put("licenses", listLincense);
		List enviroment = new ArrayList();
		// Each system property becomes one "key: value" string; the order follows the Properties
		// key enumeration and is not sorted.
		Enumeration keys = System.getProperties().keys();
		while (keys.hasMoreElements()) {
			String key = (String) keys.nextElement();
			String value = System.getProperty(key);
			enviroment.add(key + ": " + value);
		}
		context.put("enviroment", enviroment);

		// Logo paths are classpath resources (JUtil gives the blank image for a missing one), passed
		// as external URL strings so the template can reference them as image sources.

		URL url = JUtil.getImageURL("logo/Logo-Aladdin24.png");
		context.put("datalogiclogo", url.toExternalForm());

		url = JUtil.getImageURL("logo/smart16.gif");
		context.put("smartlogo", url.toExternalForm());

		context.put("applicationShortVersion", ARes.getShortVersion());

		String template = "resource/about.html";
		Template velocityTemplate = null;
		try {
			velocityTemplate = Velocity.getTemplate(template);

			StringWriter sw = new StringWriter();
			velocityTemplate.merge(context, sw);

			jTextAreaPreview.setText(sw.toString());
			// Moving the caret to 0 keeps the view at the top of the text just set.
			jTextAreaPreview.setCaretPosition(0);
		} catch (Exception x) {
			x.printStackTrace();
		}
	}

	/**
	 * Recurses depth-first, building child paths as dir + "/" + name, and keeps plain files whose
	 * extension equals "txt" in any case; for example lib/x/NOTICE.TXT is kept and lib/a.jar is
	 * not. listFiles returns null for a path that is not a readable directory, which yields an
	 * empty list.
	 */
	static List getLicenses(String dir) {
		File dirLib = new File(dir);
		File[] dirList = dirLib.listFiles();
		List jarList = new ArrayList();
		if (dirList == null)
			return jarList;

		for (int f = 0; f < dirList.length; f++) {
			if (dirList[f].isDirectory()) {
				jarList.addAll(getLicenses(dir + "/" + dirList[f].getName()));
			} else {
				if ("txt".equalsIgnoreCase(FileUtil.getExtension(dirList[f])))
					jarList.add(dirList[f]);
			}
		}
		return jarList;
	}

	/**
	 * The toolbar is added at NORTH with no actions, so it shows as an empty strip above the text.
	 */
	private void initComponents() {
		jToolBar1 = new JToolBar();

		setLayout(new BorderLayout());
		add(jToolBar1, BorderLayout.NORTH);
	}

	/**
	 * VelocityHelper.init is called before the panel is built because the constructor loads its
	 * template through Velocity; any failure is logged by message only.
	 */
	public static void main(String[] args) {
		try {
			UIManager.setLookAndFeel(new Plastic3DLookAndFeel());

			VelocityHelper.init();

			JPanel panel = new JAboutPanel();
			String title = ARes.getApplicationNameAndVersionAndBuilNamber();
			JFrame frame = new JFrame(title);
			frame.setDefaultCloseOperation(javax.swing.JFrame.EXIT_ON_CLOSE);
			frame.setIconImage(JUtil.getLogo16());
			frame.getContentPane().add(panel);
			frame.setSize(600, 500);

			JUtil.locateOnScreenCenter(frame);

			frame.setVisible(true);
		} catch (Exception ex) {
			Log.error(CLASS_NAME, ex.getMessage());
		}
	}

	private JEditorPane jTextAreaPreview;
	private JToolBar jToolBar1;
}
