/*
 * Provides static Swing helpers that turn image names into cached icons and images, size and
 * center windows, build buttons and number fields, run file open and save dialogs, and load help
 * sets. Every image request goes through getImageURL, which picks an OS-dependent resource path
 * and falls back to a blank image, so a missing name usually still yields a usable URL. The icon
 * and image caches are shared static maps that are filled the first time each name is asked for.
 * File dialogs use the active window from ActiveWindowTracker as parent when none is given.
 */
package legacy.smart.swing.util;

import com.belnozo.utilities.Log;
import com.jgoodies.forms.builder.DefaultFormBuilder;
import com.jgoodies.forms.debug.FormDebugPanel;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Image;
import java.awt.KeyboardFocusManager;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.net.URL;
import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Map;

import javax.help.DefaultHelpBroker;
import javax.help.HelpBroker;
import javax.help.HelpSet;
import javax.help.WindowPresentation;
import javax.imageio.ImageIO;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFormattedTextField;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileSystemView;
import javax.swing.text.DefaultFormatter;
import javax.swing.text.DefaultFormatterFactory;
import javax.swing.text.NumberFormatter;

import legacy.smart.util.FileUtil;

public class JUtil {
	private static final String CLASS_NAME = JUtil.class.getSimpleName();

	/**
	 * Keys are the exact name strings callers pass in, so two spellings of one path are cached
	 * twice. Entries are never removed, and the plain HashMap has no locking.
	 */
	public static Map iconMap = new HashMap();
	public static Map imageMap = new HashMap();
	/**
	 * cl reads instance, and static fields initialize in textual order, so this line must stay
	 * above cl; otherwise class initialization fails on a null instance.
	 */
	public static JUtil instance = new JUtil();
	public static ClassLoader cl = instance.getClass().getClassLoader();

	/**
	 * getIcon
	 * 
	 * @param image
	 *            String
	 * @return ImageIcon
	 */
	public static ImageIcon getIcon(String image) {
		// A hit returns the same shared ImageIcon to every caller, so changes one caller makes to
		// it are seen by all.
		ImageIcon icon = (ImageIcon) iconMap.get(image);
		if (icon != null)
			return icon;
		URL url = getImageURL(image);
		icon = new ImageIcon(url);
		iconMap.put(image, icon);
		return icon;
	}

	public static Image getImage(String name) {
		Image image = (Image) imageMap.get(name);
		if (image != null)
			return image;
		URL url = getImageURL(name);
		// On IOException the image stays null, and a null entry is not treated as a hit at the
		// cache check, so the next call for this name tries the read again.
		try {
			image = ImageIO.read(url);
		}
		catch (IOException e) {
			Log.error(CLASS_NAME, e.getMessage());
		}
		imageMap.put(name, image);
		return image;
	}

	public static ImageIcon getLogo16Icon() {
		if (com.belnozo.run.MainClass.currentOs.equals("Windows"))
			return getIcon("logo/logo32.png");
		else
			return getIcon("logo" + File.separator + "logo32.png");
	}

	public static Image getLogo16() {
		if (com.belnozo.run.MainClass.currentOs.equals("Windows"))
			return getImage("logo/logo32.png");
		else
			return getImage("logo" + File.separator + "logo32.png");
	}

	public static Image getLogo1616() {
		if (com.belnozo.run.MainClass.currentOs.equals("Windows"))
			return getImage("logo/logo16.png");
		else
			return getImage("logo" + File.separator + "logo16.png");
	}

	public static Image getSplashImage() {
		if (com.belnozo.run.MainClass.currentOs.equals("Windows"))
			return getImage("logo/splash.png");
		else
			return getImage("logo" + File.separator + "splash.png");
	}

	public static ImageIcon getLogoBig() {
		if (com.belnozo.run.MainClass.currentOs.equals("Windows"))
			return getIcon("logo/logobig.gif");
		else
			return getIcon("logo" + File.separator + "logobig.gif");
	}

	public static Image getFirmware_Upgrade() {
		if (com.belnozo.run.MainClass.currentOs.equals("Windows"))
			return getImage("logo/Firmware_Upgrade.gif");
		else
			return getImage("logo" + File.separator + "Firmware_Upgrade.gif");
	}

	public static Image getTrayIcon() {
		if (com.belnozo.run.MainClass.currentOs.equals("Windows"))
			return getImage("logo/tray_icon.png");
		else
			return getImage("logo" + File.separator + "tray_icon.png");
	}

	/**
	 * Lookup order is "resource/images/<name>", then the bare name, then blank1.gif under
	 * resource/images. For example, "text_edit.gif" is first tried as
	 * "resource/images/text_edit.gif". Null comes back only if even the blank image is missing.
	 */
	public static URL getImageURL(String name) {
		String nameR = "";
		if (com.belnozo.run.MainClass.currentOs.equals("Windows"))
			nameR = "resource/images/" + name;
		else
			nameR = "resource" + File.separator + "images" + File.separator
					+ name;
		URL url = cl.getResource(nameR);
		if (url == null) {
			// nameR is reassigned so the log message reports the last path that was actually
			// tried.
			nameR = name;
			url = cl.getResource(nameR);
		}
		if (url == null) {
			Log.info(CLASS_NAME, "image not found. Original image =  " + name
					+ ". Name searched: " + nameR);
			if (com.belnozo.run.MainClass.currentOs.equals("Windows"))
				url = cl.getResource("resource/images/blank1.gif");
			else
				url = cl.getResource("resource" + File.separator + "images"
						+ File.separator + "blank1.gif");
		}
		return url;
	}

	public static Component getParent() {
		return ActiveWindowTracker.findActiveWindow();
	}

	/**
	 * A null owner, or a component not yet placed in any window, falls back to the focused window.
	 * That can still be null when none of the application's windows has focus. A Window passed in
	 * is returned unchanged.
	 */
	public static Window getWindow(Component owner) {
		if (owner == null) {
			return KeyboardFocusManager.getCurrentKeyboardFocusManager()
					.getFocusedWindow();
		}

		Window window = (owner instanceof Window) ? (Window) owner
				: SwingUtilities.getWindowAncestor(owner);
		if (window == null) {
			window = KeyboardFocusManager.getCurrentKeyboardFocusManager()
					.getFocusedWindow();
		}

		return window;
	}

	/**
	 * The title gets a leading space, as in showDialog. A parent that is not a Frame goes through
	 * the Dialog constructor.
	 */
	public static JDialog getJDialog(String title, boolean modal) {
		Window parent = ActiveWindowTracker.findActiveWindow();
		if (parent instanceof Frame)
			return new JDialog((Frame) parent, " " + title, modal);
		else
			return new JDialog((Dialog) parent, " " + title, modal);
	}

	/**
	 * Blocks until the modal dialog closes. A pane value that is not an Integer, as when the
	 * window is closed without pressing a button, is reported as CANCEL_OPTION.
	 */
	public static int showDialog(Component parent, JOptionPane jOptionPane,
			String title) {
		JDialog dialog = jOptionPane.createDialog(parent, " " + title);
		dialog.setModal(true);
		dialog.setResizable(true);
		dialog.pack();
		// Positioning has to happen before setVisible, because a modal setVisible does not return
		// until the dialog closes.
		JUtil.locateOnScreenCenter(dialog);
		dialog.setVisible(true);
		int result = JOptionPane.CANCEL_OPTION;
		Object selectedValue = jOptionPane.getValue();
		if (selectedValue instanceof Integer)
			result = (Integer) selectedValue;

		return result;
	}

	/**
	 * Shrinks the component to keep at least 150 px of vertical and 50 px of horizontal margin,
	 * then centers it on the default screen. Example: a 600x1000 component on 1920x1080 is cut to
	 * 600x930 and placed at (660, 75).
	 */
	public static void locateOnScreenCenter(Component component) {
		Dimension screenSize = component.getToolkit().getScreenSize();
		if ((component.getSize().height + 150) > screenSize.height) {
			component.setSize(component.getSize().width, screenSize.height
					- 150);
		}

		if ((component.getSize().width + 50) > screenSize.width) {
			component.setSize(screenSize.width - 50, component.getSize().height);
		}

		Dimension paneSize = component.getSize();
		component.setLocation((screenSize.width - paneSize.width) / 2,
				(screenSize.height - paneSize.height) / 2);
	}

	/**
	 * center
	 * 
	 * @param component
	 *            Component
	 */
	public static void center(Component component) {
		try {
			Component parent = JUtil.getWindow(component);
			if (parent == null) {
				locateOnScreenCenter(component);
				return;
			}
			Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
			Rectangle bounds = parent.getGraphicsConfiguration().getBounds();
			int w = component.getWidth();
			int h = component.getHeight();
			int x = bounds.x + (bounds.width - w) / 2;
			int y = bounds.y + (bounds.height - h) / 2;
			component.setLocation(x, y);
		}
		catch (Exception ex) {
		}

	}

	public static ImageIcon getThumbnail(byte[] content) {
		// The default thumbnail bound is 65 px on each side.
		return getThumbnail(content, 65);
	}

	public static ImageIcon getThumbnail(byte[] content, int maxDim) {

		// Null or empty content is never decoded. A fixed icon name is used instead, and that name
		// resolves through getImageURL's fallback chain.
		if (content == null || content.length == 0) {
			return getIcon("???");
		}
		ImageIcon theIcon = new ImageIcon(content);
		return thumbnail(theIcon, maxDim);
	}

	/**
	 * Scales in two passes: first to fit the width, then to fit the height. Passing -1 to
	 * getScaledInstance keeps the aspect ratio. Example with max 65: a 100x300 image becomes about
	 * 65x195 after the width pass, then about 21x65. Images already within bounds are returned as
	 * is, and a null icon returns null.
	 */
	public static ImageIcon thumbnail(ImageIcon tmpIcon, int max) {
		ImageIcon thumbnail = tmpIcon;
		if (tmpIcon != null) {
			int maxW = max;
			int maxE = max;
			if (tmpIcon.getIconWidth() > maxW) {
				thumbnail = new ImageIcon(tmpIcon.getImage().
						getScaledInstance(maxW, -1, Image.SCALE_DEFAULT));
			}
			else
				thumbnail = tmpIcon;

			tmpIcon = thumbnail;
			if (tmpIcon.getIconHeight() > maxE) {
				thumbnail = new ImageIcon(tmpIcon.getImage().
						getScaledInstance(-1, maxE, Image.SCALE_DEFAULT));
			}
			else
				thumbnail = tmpIcon;

		}
		return thumbnail;
	}

	public static JButton getJButton() {
		return getJButton((Icon) null);
	}

	public static JButton getJButton(String image) {
		return getJButton(getIcon(image));
	}

	public static JButton getJButton(Icon icon) {
		final JButton jb = new JButton();
		if (icon != null)
			jb.setIcon(icon);
		return jb;
	}

	/**
	 * setAction copies the action's name into the button text, and that text becomes the tooltip.
	 * The tooltip is a snapshot and does not follow later name changes.
	 */
	public static JButton getJButton(Action action) {
		JButton jb = getJButton();
		jb.setAction(action);
		jb.setToolTipText(jb.getText());
		return jb;
	}

	public static void setJButtonAction(JButton jb, Action action) {
		jb.setAction(action);
		jb.setToolTipText(jb.getText());
	}

	/**
	 * The border appears only while the mouse is over the button, giving a flat toolbar look.
	 */
	public static JButton getJButtonToolBar(Icon icon) {
		final JButton jb = new JButton();
		if (icon != null)
			jb.setIcon(icon);
		jb.setBorderPainted(false);

		jb.addMouseListener(new java.awt.event.MouseAdapter() {
			public void mouseEntered(MouseEvent evt) {
				jb.setBorderPainted(true);
			}

			public void mouseExited(MouseEvent evt) {
				jb.setBorderPainted(false);
			}
		});
		return jb;
	}

	/**
	 * viewHelp
	 * 
	 * @param hb
	 *            HelpBroker
	 */
	public static void viewHelp(HelpBroker hb) {
		WindowPresentation wp = ( (DefaultHelpBroker) hb).getWindowPresentation();
		wp.getLocation();
		final JFrame jfrmHelp = (JFrame) wp.getHelpWindow();
		jfrmHelp.setIconImage(getLogo16());
		jfrmHelp.setVisible(true);
	}

		public static JFormattedTextField getJFormattedTextFieldBigInteger(
				BigInteger bigInteger) {
					// The null-to-zero default ensures getValue() is non-null on the next lines,
					// since its class becomes the formatter's value class.
					if (bigInteger == null)
						bigInteger = new BigInteger("0");
					JFormattedTextField textField = new JFormattedTextFieldNull(bigInteger);
	
					// "#" formats with no grouping and no fraction. One formatter serves as the
					// default, display and edit formatter. Setting the value class makes parsed
					// text come back as the type of the initial value.
					DefaultFormatter fmt = new NumberFormatter(new DecimalFormat("#"));
					fmt.setValueClass(textField.getValue().getClass());
					DefaultFormatterFactory fmtFactory = new DefaultFormatterFactory(
			fmt, fmt, fmt);
	
					textField.setFormatterFactory(fmtFactory);
					return textField;
				}
	
				public static JFormattedTextField getJFormattedTextFieldBigDecimal(
						BigDecimal bigDecimal) {
							if (bigDecimal == null)
								bigDecimal = new BigDecimal("0");
							JFormattedTextField textField = new JFormattedTextFieldNull(bigDecimal);
			
							// "#.00" always shows two decimals and drops a leading zero, so 0
							// displays as ".00" and 3.456 as "3.46".
							DefaultFormatter fmt = new NumberFormatter(new DecimalFormat("#.00"));
							fmt.setValueClass(textField.getValue().getClass());
							DefaultFormatterFactory fmtFactory = new DefaultFormatterFactory(
			fmt, fmt, fmt);
			
							textField.setFormatterFactory(fmtFactory);
							return textField;
						}
	
						/**
						 * Lets the user empty the field: when focus is lost with blank or
						 * whitespace-only text, the value becomes null.
						 */
						public static class JFormattedTextFieldNull extends JFormattedTextField {
	
							public JFormattedTextFieldNull(Object o) {
								super(o);
							}
	
							protected void processFocusEvent(FocusEvent e) {
								if (e.getID() == FocusEvent.FOCUS_LOST) {
									if (getText() == null || getText().length() == 0 ||
											getText().trim().length() == 0)
										setValue(null);
								}
								super.processFocusEvent(e);
							}
	
						}
	
						/**
						 * Returns the chooser without showing it. It starts at the file stored in
						 * the LASTDIR preference, and each approved selection overwrites that
						 * preference with the file's absolute path.
						 */
						public static JFileChooser getJFileChooser() {
		final JFileChooser fc = new JFileChooser();
		final HomeAccessory homeA = new HomeAccessory(fc);
		fc.setAccessory(homeA);

		String lastDir = AppPreference.get().getProperty("LASTDIR", null);
		if (lastDir != null)
			fc.setSelectedFile(new File(lastDir));
		fc.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (JFileChooser.APPROVE_SELECTION.equals(e.getActionCommand())) {
					File f = fc.getSelectedFile();
					if (f != null)
						AppPreference.get().setProperty("LASTDIR", f.getAbsolutePath());
				}
			}
		});
		return fc;
	}

	public static File getFileOpen(String[] exts, String descr,
			String fileSelected) {
		return getFileOpen(exts, descr, null, fileSelected);
	}

	/**
	 * Only the extension filter is offered, and only one file can be chosen. exts must be non-null
	 * and is passed to the filter. Null means the dialog was cancelled or the chosen file does not
	 * exist.
	 */
	public static File getFileOpen(String[] exts, String descr, Component parent,
			String fileSelected) {

		final JFileChooser fc = new JFileChooser();
		final HomeAccessory homeA = new HomeAccessory(fc);
		homeA.setExts(exts);
		fc.setAccessory(homeA);

	    if (System.getProperty("os.name").toLowerCase().contains("window")) {
	        // on Windows, switch the chooser to the list view
	        Action details = fc.getActionMap().get("viewTypeList");
	        details.actionPerformed(null);
	    }

		final ExampleFileFilter filter = new ExampleFileFilter(exts, descr);

		fc.putClientProperty("FileChooser.useShellFolder", Boolean.FALSE);

		fc.addChoosableFileFilter(filter);
		fc.setAcceptAllFileFilterUsed(false);
		fc.setMultiSelectionEnabled(false);

		if (fileSelected != null) {
			File fs = new File(fileSelected);
			if (fs.exists()) {
				// If preselecting the file throws, the code waits one second and tries once more.
				// If that wait is interrupted, the first exception is logged; an exception from
				// the retry itself propagates.
				try {
					fc.setSelectedFile(fs);
				}
				catch (Exception ex) {
					try
					{
						Thread.sleep(1000);
						fc.setSelectedFile(fs);
					}
					catch (InterruptedException ex1) {
						Log.error(CLASS_NAME,ex.getMessage());
					}
				}
				FileSystemView fsv = FileSystemView.getFileSystemView();
				File homeDirectory = fsv.getParentDirectory(fs);
				File oldDirectory = fsv.getChild(homeDirectory, fs.getName());
				fc.setCurrentDirectory(oldDirectory);
			}
		}

		if (parent == null)
			parent = ActiveWindowTracker.findActiveWindow();
		int returnVal = fc.showOpenDialog(parent);

		if (returnVal == JFileChooser.APPROVE_OPTION) {
			File file = fc.getSelectedFile();
			String extF = FileUtil.getExtension(file);
			// A name typed without an extension gets the first extension appended. For example,
			// "report" with {"csv"} becomes "report.csv".
			if (extF == null)
				file = new File(file.getAbsolutePath() + "." + exts[0]);
			if (!file.exists()) {
				// The existence check runs after the extension is appended, so the completed name
				// is the one tested.
				JOptionPane.showMessageDialog(parent, "File " + file +
						" doesn't exists.", "Open", JOptionPane.ERROR_MESSAGE);
				return null;
			}
			return file;
		}
		else {
			return null;
		}
	}

	public static File getFileSave(String ext, String fileSelected) {
		return getFileSave(ext, null, fileSelected);
	}

	public static File getFileSave(String ext, Component parent,
			String fileSelected) {
		final String[] exts = {ext};
		// A single extension is wrapped in an array with an empty filter description.
		return getFileSave(exts, "", parent, fileSelected);
	}

	public static File getFileSave(String[] exts, String descr,
			String fileSelected) {
		return getFileSave(exts, descr, null, fileSelected);
	}

	/**
	 * A filter is added only when extensions are given. Without one, no extension is appended and
	 * the name is used exactly as typed.
	 */
	public static File getFileSave(String[] exts, String descr,
			Component parent, String fileSelected) {
		final JFileChooser fc = new JFileChooser();
		HomeAccessory homeA = new HomeAccessory(fc);
		fc.setAccessory(homeA);

		if (exts != null && exts.length > 0) {
			final ExampleFileFilter filter = new ExampleFileFilter(exts, descr);
			fc.addChoosableFileFilter(filter);
		}

		fc.putClientProperty("FileChooser.useShellFolder", Boolean.FALSE);
		fc.setAcceptAllFileFilterUsed(false);
		fc.setMultiSelectionEnabled(false);

		if (fileSelected != null) {
			fc.setSelectedFile(new File(fileSelected));
		}
		if (parent == null)
			parent = ActiveWindowTracker.findActiveWindow();
		int returnVal = fc.showSaveDialog(parent);

		if (returnVal == JFileChooser.APPROVE_OPTION) {
			File file = fc.getSelectedFile();
			String extF = FileUtil.getExtension(file);
			if (extF == null && exts != null && exts.length > 0) {
				file = new File(file.getAbsolutePath() + "." + exts[0]);
			}
			if (file.exists()) {
				// Any answer other than Yes, including closing the confirm dialog, returns null,
				// so the caller writes nothing.
				int n = JOptionPane.showConfirmDialog(
						parent,
						"File " + file + " exist. Overwrite?",
						"Save",
						JOptionPane.YES_NO_OPTION);
				if (n != JOptionPane.YES_OPTION) {
					return null;
				}
			}
			return file;
		}
		return null;
	}

	/**
	 * Icon-only 16x16 button on a white background. The tooltip is a fixed prefix followed by
	 * text. No action is attached, so the caller must add one.
	 */
	public static JButton getButtonSingolEdit(String text) {
		JButton jb = new JButton(JUtil.getIcon("text_edit.gif"));
		jb.setPreferredSize(new Dimension(16, 16));
		jb.setBackground(Color.WHITE);
		jb.setBorderPainted(false);
		jb.setToolTipText("modifica " + text);
		return jb;
	}

	public static JButton getButtonSingolNew(String text) {
		JButton jb = new JButton(JUtil.getIcon("text_new.gif"));
		jb.setPreferredSize(new Dimension(16, 16));
		jb.setBackground(Color.WHITE);
		jb.setBorderPainted(false);
		jb.setToolTipText("crea " + text);
		return jb;
	}

	/**
	 * FormDebugPanel paints the layout grid, which helps when debugging form layout. The builder
	 * is otherwise the same.
	 */
	public static DefaultFormBuilder getFormBuilder(FormLayout layout,
			boolean debugForm) {
		DefaultFormBuilder builder;
		if (debugForm)
			builder = new DefaultFormBuilder(layout, new FormDebugPanel());
		else
			builder = new DefaultFormBuilder(layout);
		return builder;
	}

	/**
	 * Returns null when the help set cannot be located or parsed; both failures are logged, so
	 * callers must check for null.
	 */
	public static HelpSet getHelpSet(String helpsetfile) {
		HelpSet hs = null;
		try {
			URL hsURL = HelpSet.findHelpSet(cl, helpsetfile);
			hs = new HelpSet(null, hsURL);
		}
		catch (Exception ex) {
			Log.error(CLASS_NAME,"HelpSet: " + ex.getMessage());
			Log.error(CLASS_NAME,"HelpSet: " + helpsetfile + " not found");
		}
		return hs;
	}

}
