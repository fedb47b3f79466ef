/*
 * Used by JMain, the welcome pages, RemoteUtil and JDialogMuseoReset:
 * the main window of the Swing program. JMain builds it, calls initJFrameMain, shows the home page
 * with setContent(0, null) and adds the menus with makeMenu; jf is the window for the classes that
 * have no parent at hand. The content is one of three pages:
 *   0 the home page (JHome: autodetection, choose device, preferences, help) over the devices
 *     found (WelcomeDeviceList),
 *   1 the device choice from the configuration repository (JChooseDevice),
 *   2 the configuration of the device set in WelcomeDeviceList: its parameter pages with one editor
 *     each (ParamEditorFactory), read from and written to the device, loaded from and saved to a file.
 * The menus open the tools: terminal, configuration compare, barcode report, macros, image capture
 * and viewer, reset, reset label, program update and about.
 */
package legacy.smart.swing;

import com.belnozo.model.device.DeviceId;
import com.belnozo.utilities.Log;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.io.File;
import java.util.Iterator;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeSelectionModel;

import legacy.smart.hhr.configuration.Configuration;
import legacy.smart.hhr.configuration.ConfigurationFactory;
import legacy.smart.hhr.configuration.ConfigurationRW;
import legacy.smart.hhr.configuration.Page;
import legacy.smart.hhr.configuration.SimpleParameter;
import legacy.smart.hhr.connection.Connection;
import legacy.smart.hhr.connection.ConnectionLine;
import legacy.smart.hhr.device.DeviceManager;
import legacy.smart.hhr.device.DeviceManagerList;
import legacy.smart.swing.component.JAboutPanel;
import legacy.smart.swing.component.JResetMuseo;
import legacy.smart.swing.component.JViewImageMuseoPanel;
import legacy.smart.swing.component.JViewImagePanel;
import legacy.smart.swing.component.JViewImageUSBCOMPanel;
import legacy.smart.swing.component.monitor.JmProgressMonitor;
import legacy.smart.swing.component.monitor.ProgressUtil;
import legacy.smart.swing.component.terminal.JDialogTerminal;
import legacy.smart.swing.component.terminal.JPanelTerminal;
import legacy.smart.swing.editdevice.ParamEditorFactory;
import legacy.smart.swing.imagevisualizer.ImageVisualizer;
import legacy.smart.swing.imagevisualizer.ImageVisualizerPane;
import legacy.smart.swing.preferences.PrefsBean;
import legacy.smart.swing.report.JBarcodeReportConfigMuseo;
import legacy.smart.swing.upfirmw.JDialogMuseoReset;
import legacy.smart.swing.upfirmw.JResetLabel;
import legacy.smart.swing.util.AppPreference;
import legacy.smart.swing.util.JException;
import legacy.smart.swing.util.JUtil;
import legacy.smart.swing.util.LResAction;
import legacy.smart.swing.util.SwingWorker;
import legacy.smart.swing.welcome.JChooseDevice;
import legacy.smart.swing.welcome.JDeviceConfigNotFoundDialog;
import legacy.smart.swing.welcome.JHome;
import legacy.smart.swing.welcome.JSelectConnectionDialog;
import legacy.smart.swing.welcome.WelcomeDeviceList;
import legacy.smart.swing.xmlcompare.JXMLCompare;
import legacy.smart.util.ARes;
import legacy.smart.util.LRes;

public class JFrameMain extends JFrame {

	private static final long serialVersionUID = 1L;

	private static final String CLASS_NAME = JFrameMain.class.getSimpleName();

	/** The main window, once built. */
	public static JFrameMain jf;

	/** The page shown: 0 home, 1 choose device, 2 device configuration. */
	private int content = -1;

	/** The device whose configuration page 2 shows. */
	private DeviceManager deviceManager;

	private final JPanel jpContent = new JPanel(new BorderLayout());

	public JFrameMain() {
		super(ARes.getApplicationNameAndVersion());
		jf = this;
	}

	public void initJFrameMain() {
		setIconImage(JUtil.getLogo16());
		setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(jpContent, BorderLayout.CENTER);
		setMinimumSize(new Dimension(800, 560));
		setSize(1000, 700);
		setLocationRelativeTo(null);
	}

	public int getContent() {
		return content;
	}

	public DeviceManager getDeviceManager() {
		return deviceManager;
	}

	/**
	 * Shows page n (0 home, 1 choose device, 2 configuration of WelcomeDeviceList's device); the
	 * page is built on the event thread, page 2 after its device was read.
	 */
	public void setContent(final int n, Object param) {
		if (n == 2) {
			DeviceId id = param instanceof DeviceId ? (DeviceId) param : WelcomeDeviceList.get().getDeviceId();
			openDevice(id);
			return;
		}
		runOnEdt(new Runnable() {
			public void run() {
				showPage(n == 1 ? new JChooseDevice(JFrameMain.this) : homePage());
				content = n;
			}
		});
	}

	/** The home page with, under it, the devices found; a double click or Configure opens one. */
	private JPanel homePage() {
		JPanel home = new JPanel(new BorderLayout());
		JHome jHome = new JHome(this);
		home.add(jHome, BorderLayout.NORTH);
		final javax.swing.DefaultListModel model = new javax.swing.DefaultListModel();
		for (DeviceId id : WelcomeDeviceList.get().getDeviceList()) {
			model.addElement(id);
		}
		final javax.swing.JList list = new javax.swing.JList(model);
		list.setCellRenderer(new javax.swing.DefaultListCellRenderer() {
			@Override
			public Component getListCellRendererComponent(javax.swing.JList l, Object v, int i, boolean sel, boolean focus) {
				return super.getListCellRendererComponent(l, ((DeviceId) v).getNameAndConnection(), i, sel, focus);
			}
		});
		list.setSelectedValue(WelcomeDeviceList.get().getDeviceIdSelected(), true);
		list.addListSelectionListener(e -> {
			if (!e.getValueIsAdjusting() && list.getSelectedValue() != null) {
				WelcomeDeviceList.get().setDeviceIdSelected((DeviceId) list.getSelectedValue());
			}
		});
		final Runnable configure = () -> {
			final DeviceId id = (DeviceId) list.getSelectedValue();
			if (id != null) {
				WelcomeDeviceList.get().setDeviceId(id);
				work(() -> setContent(2, null));
			}
		};
		list.addMouseListener(new java.awt.event.MouseAdapter() {
			@Override
			public void mouseClicked(java.awt.event.MouseEvent me) {
				if (me.getClickCount() == 2) {
					configure.run();
				}
			}
		});
		javax.swing.JButton jbConfigure = new javax.swing.JButton(LRes.getString("ACT_CONFIGURE_DEVICE.LABEL"));
		jbConfigure.addActionListener(e -> configure.run());
		JPanel devices = new JPanel(new BorderLayout(6, 6));
		devices.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createEmptyBorder(0, 40, 30, 40),
				BorderFactory.createTitledBorder(LRes.getString("DEVICE_FOUND_LABEL"))));
		devices.add(new JScrollPane(list), BorderLayout.CENTER);
		JPanel south = new JPanel(new java.awt.FlowLayout(java.awt.FlowLayout.LEFT));
		south.add(jbConfigure);
		devices.add(south, BorderLayout.SOUTH);
		devices.setOpaque(false);
		home.add(devices, BorderLayout.CENTER);
		home.setBackground(jHome.getBackground());
		return home;
	}

	private void showPage(Component page) {
		jpContent.removeAll();
		jpContent.add(page, BorderLayout.CENTER);
		jpContent.revalidate();
		jpContent.repaint();
	}

	private static void runOnEdt(Runnable r) {
		if (SwingUtilities.isEventDispatchThread()) {
			r.run();
		} else {
			try {
				SwingUtilities.invokeAndWait(r);
			} catch (Exception ex) {
				Log.error(CLASS_NAME, ex.toString());
			}
		}
	}

	/**
	 * Reads the configuration of the device (and, when it is connected, its parameter values)
	 * under a progress monitor, then shows page 2. A device without a configuration in the
	 * repository gets the not-found dialog.
	 */
	private void openDevice(DeviceId id) {
		if (id == null) {
			return;
		}
		if (id.getXml() == null) {
			new JDeviceConfigNotFoundDialog(id, this, true).setVisible(true);
			return;
		}
		JmProgressMonitor monitor = ProgressUtil.createModalProgressMonitor(this, false, false);
		monitor.setCurrent(id.getName() + ": " + LRes.getString("READ_ALL_DEVICE_PARAMETER"));
		try {
			DeviceManager dm = DeviceManagerList.get().getDeviceManager(id);
			if (dm == null) {
				dm = new DeviceManager(id.getDevice(), id.getXml());
				dm.setDeviceId(id);
				DeviceManagerList.get().addDeviceManager(dm);
				dm.readConfiguration();
				if (!dm.isOffline()) {
					dm.readAllParam();
					AppPreference.get().setProperty(AppPreference.CONNECTION_LINE, id.getConnectionLine());
				}
			}
			DeviceManagerList.get().setDeviceManagerSelected(dm);
			final DeviceManager opened = dm;
			ProgressUtil.stopMonitor(monitor);
			runOnEdt(new Runnable() {
				public void run() {
					deviceManager = opened;
					showPage(new DevicePage(opened));
					content = 2;
				}
			});
		} catch (Exception ex) {
			ProgressUtil.stopMonitor(monitor);
			JException.showException(ex);
		} finally {
			ProgressUtil.stopMonitor(monitor);
		}
	}

	/** Runs the task off the event thread; a failure is shown in the error dialog. */
	private static void work(final Task task) {
		new SwingWorker() {
			@Override
			public Object construct() {
				try {
					task.run();
				} catch (Exception ex) {
					JException.showException(ex);
				}
				return null;
			}
		}.start();
	}

	private interface Task {
		void run() throws Exception;
	}

	private DeviceManager requireDevice() {
		if (deviceManager == null) {
			JOptionPane.showMessageDialog(this, LRes.getString("NO_DEVICE_SELECTED_LABEL", "No device open"),
					ARes.getApplicationNameAndVersion(), JOptionPane.WARNING_MESSAGE);
		}
		return deviceManager;
	}

	/* ------------------------------------------------------------------ actions */

	/**
	 * Searches the connection line the user picks ("*": every known line, the last used first)
	 * and lists the devices found on the home page.
	 */
	public final LResAction ACT_AUTODETECTION = new LResAction("ACT_AUTODETECTION") {
		@Override
		public void actionPerformed(ActionEvent e) {
			JSelectConnectionDialog cd = JSelectConnectionDialog.get(true);
			JUtil.locateOnScreenCenter(cd);
			cd.setConnectionLine("*");
			cd.setVisible(true);
			if (cd.getReturnStatus() != JSelectConnectionDialog.RET_OK || cd.getConnectionLine() == null) {
				return;
			}
			final String selected = cd.getConnectionLine();
			work(new Task() {
				public void run() throws Exception {
					JmProgressMonitor monitor = ProgressUtil.createModalProgressMonitor(JFrameMain.this, true, false);
					try {
						List lines;
						if (selected.equals("*")) {
							lines = ConnectionLine.getConnectionLines(AppPreference.get().getProperty(AppPreference.CONNECTION_LINE, null));
						} else {
							lines = java.util.Collections.singletonList(selected);
						}
						int i = 1;
						int found = 0;
						for (Iterator it = lines.iterator(); it.hasNext() && !monitor.isStopped();) {
							String line = (String) it.next();
							monitor.setCurrent((i++) + ": " + line);
							List l = Connection.searchDevice(line);
							found += l.size();
							WelcomeDeviceList.get().addAllDevice(l);
						}
						ProgressUtil.stopMonitor(monitor);
						if (found == 0) {
							JOptionPane.showMessageDialog(JFrameMain.this, LRes.getString("DEVICE_NOT_FOUND_WARNING_LABEL"),
									ARes.getApplicationNameAndVersion(), JOptionPane.WARNING_MESSAGE);
						}
					} finally {
						ProgressUtil.stopMonitor(monitor);
					}
					setContent(0, null);
				}
			});
		}
	};

	public final LResAction ACT_CHOOSE_DEVICE = new LResAction("ACT_CHOOSE_DEVICE") {
		@Override
		public void actionPerformed(ActionEvent e) {
			setContent(1, null);
		}
	};

	public final LResAction ACT_HOME = new LResAction("ACT_HOME") {
		@Override
		public void actionPerformed(ActionEvent e) {
			setContent(0, null);
		}
	};

	public final LResAction ACT_PREFERENCE = new LResAction("ACT_PREFERENCE") {
		@Override
		public void actionPerformed(ActionEvent e) {
			new PrefsBean().showDialog(JFrameMain.this);
		}
	};

	/** The help of the selected device, else the about page. */
	public final LResAction ACT_HELP = new LResAction("ACT_HELP") {
		@Override
		public void actionPerformed(ActionEvent e) {
			DeviceId id = WelcomeDeviceList.get().getDeviceIdSelected();
			String help = id != null ? id.getHelp() : null;
			if (help != null && new File(help).exists()) {
				try {
					java.awt.Desktop.getDesktop().open(new File(help));
					return;
				} catch (Exception ex) {
					Log.error(CLASS_NAME, ex.getMessage());
				}
			}
			ACT_ABOUT.actionPerformed(e);
		}
	};

	public final LResAction ACT_ABOUT = new LResAction("ACT_ABOUT") {
		@Override
		public void actionPerformed(ActionEvent e) {
			showInDialog(new JAboutPanel(), ARes.getApplicationNameAndVersionAndBuilNamber(), 600, 500);
		}
	};

	public final LResAction ACT_EXIT = new LResAction("ACT_EXIT") {
		@Override
		public void actionPerformed(ActionEvent e) {
			dispatchEvent(new java.awt.event.WindowEvent(JFrameMain.this, java.awt.event.WindowEvent.WINDOW_CLOSING));
		}
	};

	/** Loads a configuration file into the open device's parameters. */
	public final LResAction ACT_OPEN_FILE = new LResAction("ACT_OPEN_FILE") {
		@Override
		public void actionPerformed(ActionEvent e) {
			final DeviceManager dm = requireDevice();
			if (dm == null) {
				return;
			}
			final File f = JUtil.getFileOpen(new String[] { "xml" }, LRes.getString("ACT_OPEN_FILE.LABEL"), null);
			if (f == null) {
				return;
			}
			work(new Task() {
				public void run() throws Exception {
					new ConfigurationRW(dm).load(f.getAbsolutePath());
				}
			});
		}
	};

	/** Saves the open device's current parameter values to a configuration file. */
	public final LResAction ACT_SAVE_FILE = new LResAction("ACT_SAVE_FILE") {
		@Override
		public void actionPerformed(ActionEvent e) {
			final DeviceManager dm = requireDevice();
			if (dm == null) {
				return;
			}
			final File f = JUtil.getFileSave("xml", null);
			if (f == null) {
				return;
			}
			work(new Task() {
				public void run() throws Exception {
					new ConfigurationRW(dm).saveAllActual(f.getAbsolutePath());
				}
			});
		}
	};

	public final LResAction ACT_READ_DEVICE = new LResAction("ACT_READ_DEVICE") {
		@Override
		public void actionPerformed(ActionEvent e) {
			final DeviceManager dm = requireDevice();
			if (dm != null) {
				runWithMonitor(LRes.getString("READ_ALL_DEVICE_PARAMETER"), new Task() {
					public void run() throws Exception {
						dm.readAllParam();
					}
				});
			}
		}
	};

	public final LResAction ACT_WRITE_DEVICE = new LResAction("ACT_WRITE_DEVICE") {
		@Override
		public void actionPerformed(ActionEvent e) {
			final DeviceManager dm = requireDevice();
			if (dm != null) {
				runWithMonitor(LRes.getString("ACT_WRITE_DEVICE.LABEL"), new Task() {
					public void run() throws Exception {
						dm.writeAllParam();
					}
				});
			}
		}
	};

	public final LResAction ACT_RESTORE_DEFAULT = new LResAction("ACT_RESTORE_DEFAULT") {
		@Override
		public void actionPerformed(ActionEvent e) {
			final DeviceManager dm = requireDevice();
			if (dm != null) {
				runWithMonitor(LRes.getString("ACT_RESTORE_DEFAULT.LABEL"), new Task() {
					public void run() throws Exception {
						dm.execMessage("RestoreDefault");
						dm.readAllParam();
					}
				});
			}
		}
	};

	private void runWithMonitor(final String text, final Task task) {
		work(new Task() {
			public void run() throws Exception {
				JmProgressMonitor monitor = ProgressUtil.createModalProgressMonitor(JFrameMain.this, false, false);
				monitor.setCurrent(text);
				try {
					task.run();
				} finally {
					ProgressUtil.stopMonitor(monitor);
				}
			}
		});
	}

	public final LResAction ACT_TERMINAL = new LResAction("ACT_TERMINAL") {
		@Override
		public void actionPerformed(ActionEvent e) {
			JDialogTerminal dialog = new JDialogTerminal(JFrameMain.this, false);
			dialog.setSize(700, 500);
			JUtil.locateOnScreenCenter(dialog);
			dialog.setVisible(true);
		}
	};

	/** A terminal on the connection of the open device. */
	public final LResAction ACT_TERMINAL_DEVICE = new LResAction("ACT_TERMINAL_DEVICE") {
		@Override
		public void actionPerformed(ActionEvent e) {
			DeviceManager dm = requireDevice();
			if (dm == null) {
				return;
			}
			final JPanelTerminal terminal = new JPanelTerminal();
			terminal.setConnection(dm.getConnection());
			JDialog dialog = showInDialog(terminal, LRes.getString("ACT_TERMINAL.LABEL") + ": " + dm.getDeviceId().getNameAndConnection(), 700, 500);
			dialog.addWindowListener(new java.awt.event.WindowAdapter() {
				@Override
				public void windowClosed(java.awt.event.WindowEvent we) {
					terminal.close();
				}
			});
		}
	};

	/** Compares two configuration files chosen by the user. */
	public final LResAction ACT_COMPARE_CONF = new LResAction("COMPARE_CONF") {
		@Override
		public void actionPerformed(ActionEvent e) {
			String[] exts = { "xml" };
			final File f1 = JUtil.getFileOpen(exts, LRes.getString("COMPARE_CONF.LABEL"), null);
			final File f2 = f1 == null ? null : JUtil.getFileOpen(exts, LRes.getString("COMPARE_CONF.LABEL"), null);
			if (f2 == null) {
				return;
			}
			work(new Task() {
				public void run() throws Exception {
					final Configuration conf1 = loadConfiguration(f1);
					final Configuration conf2 = loadConfiguration(f2);
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							JXMLCompare compare = new JXMLCompare(JFrameMain.this, false, conf1, conf2);
							JUtil.locateOnScreenCenter(compare);
							compare.setVisible(true);
						}
					});
				}
			});
		}
	};

	/**
	 * A saved configuration file (the device's configuration with a values element), read as
	 * JXMLCompare's own main reads it: its parameters, then its values.
	 */
	public static Configuration loadConfiguration(File f) throws Exception {
		Configuration conf = ConfigurationFactory.elabConfig(f.getAbsolutePath());
		new ConfigurationRW(conf).load(conf.getXml());
		return conf;
	}

	public final LResAction ACT_BARCODE_REPORT = new LResAction("ACT_BARCODE_REPORT") {
		@Override
		public void actionPerformed(ActionEvent e) {
			final DeviceManager dm = requireDevice();
			if (dm == null) {
				return;
			}
			try {
				JBarcodeReportConfigMuseo report = new JBarcodeReportConfigMuseo(JFrameMain.this, dm);
				showInDialog(report, LRes.getString("ACT_BARCODE_REPORT.LABEL"), 900, 700);
			} catch (Exception ex) {
				JException.showException(ex);
			}
		}
	};

	public final LResAction ACT_MACRO = new LResAction("ACT_MACRO") {
		@Override
		public void actionPerformed(ActionEvent e) {
			JDialogMacro.openJDialogMacro(JFrameMain.this, false);
		}
	};

	public final LResAction ACT_IMAGE_CAPTURE = new LResAction("ACT_IMAGE_CAPTURE") {
		@Override
		public void actionPerformed(ActionEvent e) {
			DeviceManager dm = requireDevice();
			if (dm == null) {
				return;
			}
			try {
				if (dm.isMuseo()) {
					// the device leaves configuration while the (modal) capture dialog is open
					JViewImageMuseoPanel panel = JViewImageMuseoPanel.get(JFrameMain.this, dm);
					panel.start();
					panel.pack();
					JUtil.locateOnScreenCenter(panel);
					try {
						panel.setVisible(true);
					} finally {
						panel.stop();
					}
				} else if (dm.getConnection().isUSBCOM()) {
					JViewImageUSBCOMPanel.get(dm).setVisible(true);
				} else {
					// images announced by the scanner while the (modal) dialog is open
					JViewImagePanel panel = JViewImagePanel.get(dm);
					panel.start();
					try {
						panel.setVisible(true);
					} finally {
						panel.stop();
					}
				}
			} catch (Exception ex) {
				JException.showException(ex);
			}
		}
	};

	/** Shows an image file. */
	public final LResAction ACT_IMAGE_VISUALIZER = new LResAction("ACT_IMAGE_VISUALIZER") {
		@Override
		public void actionPerformed(ActionEvent e) {
			File f = JUtil.getFileOpen(new String[] { "bmp", "jpg", "jpeg", "png", "gif", "tif", "tiff" },
					LRes.getString("ACT_IMAGE_VISUALIZER.LABEL"), null);
			if (f == null) {
				return;
			}
			try {
				ImageVisualizerPane pane = new ImageVisualizerPane(new ImageVisualizer(f));
				showInDialog(pane, f.getName(), 800, 600);
				pane.setFit();
			} catch (Exception ex) {
				JException.showException(ex);
			}
		}
	};

	/** Forces the application start of a scanner (serial or USB HID). */
	public final LResAction ACT_RESET = new LResAction("ACT_RESET") {
		@Override
		public void actionPerformed(ActionEvent e) {
			JDialogMuseoReset.openJDialogMuseoReset(JFrameMain.this, true, null);
		}
	};

	/** Resets the open device on its own connection. */
	public final LResAction ACT_RESET_DEVICE = new LResAction("ACT_RESET_DEVICE") {
		@Override
		public void actionPerformed(ActionEvent e) {
			final DeviceManager dm = requireDevice();
			if (dm == null) {
				return;
			}
			work(new Task() {
				public void run() throws Exception {
					String answer = JResetMuseo.resetMuseo(dm.getConnection(), JFrameMain.this);
					Log.info(CLASS_NAME, "reset: " + answer);
				}
			});
		}
	};

	public final LResAction ACT_RESET_LABEL = new LResAction("ACT_RESET_LABEL") {
		@Override
		public void actionPerformed(ActionEvent e) {
			showInDialog(new JResetLabel(), LRes.getString("ACT_RESET_LABEL.LABEL"), 700, 500);
		}
	};

	public final LResAction ACT_UPD_PROGRAM = new LResAction("ACT_UPD_PROGRAM") {
		@Override
		public void actionPerformed(ActionEvent e) {
			work(new Task() {
				public void run() throws Exception {
					JDownloadProgram.downloadProgram(JFrameMain.this, null, true);
				}
			});
		}
	};

	private JDialog showInDialog(JComponent panel, String title, int w, int h) {
		JDialog dialog = new JDialog(this, title, false);
		dialog.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
		dialog.getContentPane().add(panel);
		dialog.setSize(w, h);
		JUtil.locateOnScreenCenter(dialog);
		dialog.setVisible(true);
		return dialog;
	}

	/** The menu bar with the actions above. */
	public void makeMenu() {
		JMenuBar bar = new JMenuBar();
		JMenu file = new JMenu(LRes.getString("MENU_FILE"));
		file.add(ACT_HOME);
		file.add(ACT_OPEN_FILE);
		file.add(ACT_SAVE_FILE);
		file.addSeparator();
		file.add(ACT_PREFERENCE);
		file.addSeparator();
		file.add(ACT_EXIT);
		bar.add(file);
		JMenu device = new JMenu(LRes.getString("MENU_DEVICE"));
		device.add(ACT_AUTODETECTION);
		device.add(ACT_CHOOSE_DEVICE);
		device.addSeparator();
		device.add(ACT_READ_DEVICE);
		device.add(ACT_WRITE_DEVICE);
		device.add(ACT_RESTORE_DEFAULT);
		device.add(ACT_TERMINAL_DEVICE);
		device.add(ACT_RESET_DEVICE);
		bar.add(device);
		JMenu tools = new JMenu(LRes.getString("MENU_TOOLS"));
		tools.add(ACT_TERMINAL);
		tools.add(ACT_COMPARE_CONF);
		tools.add(ACT_BARCODE_REPORT);
		tools.add(ACT_MACRO);
		tools.addSeparator();
		tools.add(ACT_IMAGE_CAPTURE);
		tools.add(ACT_IMAGE_VISUALIZER);
		tools.addSeparator();
		tools.add(ACT_RESET);
		tools.add(ACT_RESET_LABEL);
		bar.add(tools);
		JMenu help = new JMenu(LRes.getString("MENU_HELP"));
		help.add(ACT_HELP);
		help.add(ACT_UPD_PROGRAM);
		help.add(ACT_ABOUT);
		bar.add(help);
		setJMenuBar(bar);
		getRootPane().revalidate();
	}

	/**
	 * Page 2: the parameter pages of the device in a tree, the editors of the chosen page beside
	 * it, and a tool bar to read, write, load and save.
	 */
	class DevicePage extends JPanel {

		private static final long serialVersionUID = 1L;

		private final JPanel jpParams = new JPanel(new GridBagLayout());

		DevicePage(DeviceManager dm) {
			super(new BorderLayout());
			JPanel bar = new JPanel(new java.awt.GridLayout(0, 5, 2, 2));
			for (LResAction a : new LResAction[] { ACT_HOME, ACT_READ_DEVICE, ACT_WRITE_DEVICE, ACT_OPEN_FILE, ACT_SAVE_FILE,
					ACT_BARCODE_REPORT, ACT_TERMINAL_DEVICE, ACT_IMAGE_CAPTURE, ACT_RESET_DEVICE }) {
				// text beside the icon: the actions may have no icon
				javax.swing.JButton jb = new javax.swing.JButton(a);
				jb.setFocusable(false);
				bar.add(jb);
			}
			add(bar, BorderLayout.NORTH);

			JLabel title = new JLabel(dm.getDeviceId().getNameAndConnection());
			title.setBorder(BorderFactory.createEmptyBorder(4, 8, 4, 8));

			Configuration conf = dm.getConf();
			DefaultMutableTreeNode root = new DefaultMutableTreeNode(conf.rootPage);
			addPages(root, conf.rootPage);
			final JTree tree = new JTree(root);
			tree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
			tree.addTreeSelectionListener(e -> {
				DefaultMutableTreeNode node = (DefaultMutableTreeNode) tree.getLastSelectedPathComponent();
				if (node != null) {
					showParams((Page) node.getUserObject());
				}
			});
			JPanel right = new JPanel(new BorderLayout());
			right.add(title, BorderLayout.NORTH);
			JPanel holder = new JPanel(new BorderLayout());
			holder.add(jpParams, BorderLayout.NORTH);
			right.add(new JScrollPane(holder), BorderLayout.CENTER);
			JSplitPane split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, new JScrollPane(tree), right);
			split.setDividerLocation(260);
			add(split, BorderLayout.CENTER);
			for (int i = 0; i < tree.getRowCount(); i++) {
				tree.expandRow(i);
			}
			tree.setSelectionRow(tree.getRowCount() > 1 ? 1 : 0);
		}

		private void addPages(DefaultMutableTreeNode node, Page page) {
			if (page == null) {
				return;
			}
			for (Iterator it = page.pages.iterator(); it.hasNext();) {
				Page sub = (Page) it.next();
				if (sub.isDeveloper() && !AppPreference.get().getProperty(AppPreference.DEVELOPER, "false").equals("true")) {
					continue;
				}
				DefaultMutableTreeNode child = new DefaultMutableTreeNode(sub);
				node.add(child);
				addPages(child, sub);
			}
		}

		/** One row a parameter of the page: its name and its editor. */
		private void showParams(Page page) {
			jpParams.removeAll();
			GridBagConstraints c = new GridBagConstraints();
			c.insets = new Insets(3, 8, 3, 8);
			c.anchor = GridBagConstraints.WEST;
			int row = 0;
			for (Iterator it = page.getContents().iterator(); it.hasNext();) {
				Object o = it.next();
				if (!(o instanceof SimpleParameter)) {
					continue;
				}
				SimpleParameter p = (SimpleParameter) o;
				JComponent editor = ParamEditorFactory.getEditor(p);
				if (editor == null) {
					continue;
				}
				c.gridy = row++;
				c.gridx = 0;
				c.weightx = 0;
				c.fill = GridBagConstraints.NONE;
				jpParams.add(new JLabel(p.getNameLangEditor()), c);
				c.gridx = 1;
				c.weightx = 1;
				c.fill = GridBagConstraints.HORIZONTAL;
				jpParams.add(editor, c);
			}
			jpParams.revalidate();
			jpParams.repaint();
		}
	}
}
