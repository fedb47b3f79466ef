/*
 * Shows an embedded browser page in a Swing dialog where the user picks how to look for a device:
 * the service port, a serial COM port with its line settings, an Ethernet host or Bluetooth. Those
 * choices become property-change events for listeners. The constructor gets a secondary browser,
 * registers two load listeners, queues the dialog build on the event thread and navigates to the
 * detection route. When the main frame finishes loading, Java callbacks are placed on the page's
 * window object. When a frame document finishes loading, the labels are localized, the dropdowns
 * are filled and click listeners are attached. closePage releases the browser, stops the Bluetooth
 * executor, disposes the dialog and fires the closed event.
 */
package com.belnozo.view.jxbrowser.swing;

import com.belnozo.controller.detection.BluetoothController;
import com.belnozo.controller.system.ChromiumEngine;
import com.belnozo.model.resource.AppDataProps;
import com.belnozo.utilities.Log;
import com.belnozo.utilities.TextUtils;
import com.jgoodies.binding.beans.Model;
import com.teamdev.jxbrowser.browser.Browser;
import com.teamdev.jxbrowser.dom.Document;
import com.teamdev.jxbrowser.dom.Element;
import com.teamdev.jxbrowser.dom.InputElement;
import com.teamdev.jxbrowser.dom.OptionElement;
import com.teamdev.jxbrowser.dom.SelectElement;
import com.teamdev.jxbrowser.dom.event.EventType;
import com.teamdev.jxbrowser.frame.Frame;
import com.teamdev.jxbrowser.js.JsFunctionCallback;
import com.teamdev.jxbrowser.js.JsObject;
import com.teamdev.jxbrowser.navigation.event.FrameDocumentLoadFinished;
import com.teamdev.jxbrowser.navigation.event.LoadFinished;
import com.teamdev.jxbrowser.view.swing.BrowserView;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;

import jssc.SerialPortList;

import legacy.smart.hhr.connection.ConnectionLine;
import legacy.smart.hhr.connection.serial.HHRSerialUtility;
import legacy.smart.hhr.connection.socket.HHRSocket;
import legacy.smart.util.LRes;

/**
 * Extends the binding Model so that listeners registered through it receive the events below, each
 * fired with its constant as the property name.
 */
public class DeviceDetectionPage extends Model{

    private static final String CLASS_NAME = DeviceDetectionPage.class.getSimpleName();

    // FIRE PROPERTY EVENTS
    public static final String SEARCH_ON_SERVICE_PORT = "SEARCH_ON_SERVICE_PORT";
    /**
     * Fired with a LinkedHashMap from a port label to a list of connection-line strings; both the
     * serial search and the Ethernet callback use it.
     */
    public static final String SEARCH_ON_SELECTED_PORT = "SEARCH_ON_SELECTED_PORT";
    public static final String SEARCH_ON_SELECTED_HOST = "SEARCH_ON_SELECTED_HOST";
    public static final String SEARCH_ON_CUSTOM_HOST = "SEARCH_ON_CUSTOM_HOST";
    /**
     * Fired by closePage only after the browser, executor and dialog have been released.
     */
    public static final String DEVICE_DETECTION_PAGE_CLOSED = "DEVICE_DETECTION_PAGE_CLOSED";
    
    private JDialog mJDialogMain = null;
    /**
     * Main frame captured on each main-frame load; every script call and callback registration in
     * onFrameLoadFinished goes through it.
     */
    private Frame frame = null;
    private java.awt.Frame mJFrameParent = null;
    private JButton mJButtonClose = null;
    /**
     * Replaced by a new instance on every main-frame load and bound to that frame; closePage shuts
     * down its executor and drops it.
     */
    private BluetoothController bluetoothController = null;
    // FOR JXBROWSER COMPONENTS
    private Browser mJxBrowser = null;
    private Document mJxDocument = null;
    private Element mJxDocElement = null;
    /**
     * Element handles are looked up by id in onDocumentLoadFinished and stay null until then; most
     * helpers below return early or return empty values on null.
     */
    private Element mJxElementSelectPort = null;
    private Element mJxElementSelectBaudrate = null;
    private Element mJxElementSelectParity = null;
    private Element mJxElementSelectDatabit = null;
    private Element mJxElementSelectStopbit = null;
    private Element mJxElementSelectIPHost = null;
    private Element mJxElementInputIPHost = null;
    private Element mJxElementBtnSearchOnCustomHost = null;
    
    /**
     * Port list last written by the COM dropdown click handler. It starts null and the first fill
     * does not set it, so arraysEqual fails on the first click and the list is rebuilt once.
     */
    private String[] previousComPortList = null;
    
    public final String museoPort = "51000";
    public final String baseChargerPort = "59180";
    public final String FRSPort = "24959";
    /**
     * Ports tried by an Ethernet search, in this order; the order of connection lines sent to
     * listeners follows it.
     */
    private List<String> portNumbers = new ArrayList<String>() {
        {
            add(FRSPort);
            add(baseChargerPort);
            add(museoPort);
        }
    };

    /**
     * URL of the last processed document; a later load of the same URL, compared ignoring case, is
     * skipped so listeners are not attached a second time.
     */
    private String msURL = "";

    /**
     * The dialog is built later on the event thread, so it may not exist yet when the constructor
     * returns.
     */
    public DeviceDetectionPage(java.awt.Frame parent, boolean modal, String httpServerPath) {
        mJFrameParent = parent;
        initializeComponents(parent, modal, httpServerPath);
    }

    /**
     * Does nothing until the queued task in initializeComponents has created the dialog.
     */
    public void openPage() {
        if (mJDialogMain != null) {
            mJDialogMain.setVisible(true);
        }
    }

    /**
     * Runs once per instance: the browser it closes on its first line is set to null further down.
     * Order matters, because the event goes out last, when listeners see the page fully released
     * and no longer registered.
     */
    public void closePage() {
        mJxBrowser.close();
        if(bluetoothController != null && bluetoothController.getExecutorService() != null)
            bluetoothController.getExecutorService().shutdown();
        bluetoothController = null;
        mJxBrowser = null;
        if (mJDialogMain != null) {
            mJDialogMain.setVisible(false);
            mJDialogMain.dispose();
            mJDialogMain = null;
        }
        // Clears the application-wide reference to this page so nothing reaches it after it is
        // closed.
        com.belnozo.model.Model.getInstance().setDeviceDetectionPage(null);
        System.gc();
        firePropertyChange(DeviceDetectionPage.DEVICE_DETECTION_PAGE_CLOSED, null, null);
    }

    /**
     * Both load listeners are registered before loadUrl so neither event is missed. The Swing part
     * is queued with invokeLater, while navigation starts at once on the calling thread.
     */
    private void initializeComponents(java.awt.Frame parent, boolean modal, String httpServerPath) {

        mJxBrowser = ChromiumEngine.getInstance().getSecondaryBrowser(DeviceDetectionPage.class.getName());

        if (mJxBrowser == null) {
            // Every later step needs the browser, so construction stops here without one.
            throw new NullPointerException("Secondary browser is null.");
        }

        // Each finished main-frame load installs the Java callbacks in the page.
        mJxBrowser.navigation().on(LoadFinished.class, event -> {
            onFrameLoadFinished(event);
        });

        // Each finished frame document load localizes the page and wires its controls.
        mJxBrowser.navigation().on(FrameDocumentLoadFinished.class, event -> {
            onDocumentLoadFinished(event);
        });

        // Swing components are created on the event dispatch thread, as Swing requires.
        SwingUtilities.invokeLater(() -> {
            BrowserView view = BrowserView.newInstance(mJxBrowser);
            // Drag and drop into the browser view is turned off.
            view.dragAndDrop().disable();

            JPanel jPanelFooter = new javax.swing.JPanel();

            mJButtonClose = new javax.swing.JButton();
            mJButtonClose.setText(LRes.getString("HOME_PAGE_CLOSE"));
            mJButtonClose.addActionListener(evt -> jButtonCloseActionPerformed(evt));

            // A leading gap of at least 697 that may grow without limit pushes the close button to
            // the right edge of the footer.
            GroupLayout jPanel1Layout = new GroupLayout(jPanelFooter);
            jPanelFooter.setLayout(jPanel1Layout);
            jPanel1Layout.setHorizontalGroup(
                    jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                            .addGroup(javax.swing.GroupLayout.Alignment.TRAILING,
                                    jPanel1Layout.createSequentialGroup()
                                            .addContainerGap(697, Short.MAX_VALUE)
                                            .addComponent(mJButtonClose)
                                            .addContainerGap()));
            jPanel1Layout.setVerticalGroup(
                    jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                            .addGroup(javax.swing.GroupLayout.Alignment.TRAILING,
                                    jPanel1Layout.createSequentialGroup()
                                            .addContainerGap(-1, Short.MAX_VALUE)
                                            .addComponent(mJButtonClose)
                                            .addContainerGap()));

            JPanel panelBody = new JPanel(new BorderLayout());
            panelBody.add(view, BorderLayout.CENTER);
            panelBody.add(jPanelFooter, BorderLayout.SOUTH);

            // The dialog takes the parent's title and modality, and its body holds the browser
            // view above the footer.
            mJDialogMain = new JDialog(parent, modal);
            mJDialogMain.setTitle(parent.getTitle());
            // Closing the window runs closePage only while the close button is enabled;
            // onDocumentLoadFinished disables that button while it works.
            mJDialogMain.addWindowListener(new WindowAdapter() {
                @Override
                public void windowClosing(WindowEvent e) {
                    if (mJButtonClose.isEnabled()) {
                        closePage();
                    }
                }
            });
            mJDialogMain.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
            mJDialogMain.add(panelBody, BorderLayout.CENTER);
            // Fixed 900 by 710 size, centered on the parent, and shown right away.
            mJDialogMain.setSize(900, 710);
            mJDialogMain.setLocationRelativeTo(parent);
            mJDialogMain.setVisible(true);
        });

        String htmlFilePath = AppDataProps.get().getAppDataPath() + TextUtils.addSeparator("/datalogic-aladdin/deviceAutoDetection/index.html");
        // Loads the detection route of the web app served at httpServerPath; the fragment selects
        // the view on the client side.
        mJxBrowser.navigation().loadUrl(httpServerPath + "/#/detection");

    }

    /**
     * Same cleanup path as closing the window with the button enabled.
     */
    private void jButtonCloseActionPerformed(ActionEvent evt) {
        closePage();
    }

    /**
     * Keeps the main frame and binds a fresh BluetoothController to it, passes the OS name into
     * the page, then adds four window functions that page script can call back into Java. Script
     * calls are wrapped in the component's zone.run so they run inside that zone.
     */
    private void onFrameLoadFinished(LoadFinished event) {
        event.navigation().browser().mainFrame().ifPresent(fr -> {
            frame =  fr;
            bluetoothController = new BluetoothController();
            bluetoothController.setFrame(fr);
        });
        // Lower-cased OS name, for example "Windows 10" becomes "windows 10", placed inside a
        // single-quoted script string.
        String os = System.getProperty("os.name").toLowerCase();
        frame.executeJavaScript("window.deviceDetectionComponent.zone.run(() => {"
                + "window.deviceDetectionComponent.setOsNameFromJava('"+os+"')});");
        // Callbacks are set as properties on the page's window object, so page script can call
        // them as global functions.
        JsObject window = (JsObject) frame.executeJavaScript("window");
        if (window != null) {
            // EACH CALLBACK HANDLES ONLY THE FIRST ARGUMENT
            window.putProperty("deviceDetectionComponent_action", new JsFunctionCallback() {
                @Override
                public Object invoke(Object... args) {
                    String response = "";
                    if (args.length > 0) {
                        Object arg = args[0];
                        Log.info(CLASS_NAME,"Bluetooth action = " + arg);
                        String argStr = arg.toString();
                        // DETECT, matched ignoring case, fires a service-port search. Any other
                        // action is dropped while the controller is SCANNING, so a second SCAN
                        // cannot start a parallel scan; otherwise only SCAN starts work.
                        if(argStr.equalsIgnoreCase(BluetoothController.Action.DETECT.toString()))
                            firePropertyChange(DeviceDetectionPage.SEARCH_ON_SERVICE_PORT, null, null);
                        else{
                            if(bluetoothController.getState().equals(BluetoothController.State.SCANNING))
                                return null;
                            if(argStr.equalsIgnoreCase(BluetoothController.Action.SCAN.toString())){
                                bluetoothController.executeTask(BluetoothController.Task.SCAN, null);
                            }
                        }
                    }
                    // Every callback returns an empty string except the SCANNING early exit above,
                    // which returns null.
                    return response;
                }
            });  
            // Passes the string form of the first argument as the MAC for CONNECT_BY_MAC; a call
            // with no arguments does nothing.
            window.putProperty("deviceDetectionComponent_connect", new JsFunctionCallback() {
                @Override
                public Object invoke(Object... args) {
                    String response = "";
                    if (args.length > 0) {
                        Object arg = args[0];
                        Log.info(CLASS_NAME,"Bluetooth request to connect MacAdress = " + arg);
                        String argStr = arg.toString();
                        bluetoothController.executeTask(BluetoothController.Task.CONNECT_BY_MAC, argStr);
                    }
                    return response;
                }
            });  
            // Same shape as the connect callback, but it queues REMOVE_BY_MAC.
            window.putProperty("deviceDetectionComponent_remove", new JsFunctionCallback() {
                @Override
                public Object invoke(Object... args) {
                    String response = "";
                    if (args.length > 0) {
                        Object arg = args[0];
                        Log.info(CLASS_NAME,"Bluetooth request to remove MacAdress = " + arg);
                        String argStr = arg.toString();
                        bluetoothController.executeTask(BluetoothController.Task.REMOVE_BY_MAC, argStr);
                    }
                    return response;
                }
            });  
            // The argument is only logged; the host is read from the page's inputIPHost field
            // captured at document load.
            window.putProperty("deviceDetectionComponent_ethSearch", new JsFunctionCallback() {
                @Override
                public Object invoke(Object... args) {
                    String response = "";
                    if (args.length > 0) {
                        Object arg = args[0];
                        Log.info(CLASS_NAME,"arg = " + arg);
                    }
                    
                    Map selectedPortMap = new LinkedHashMap();
                    List connectionList = new ArrayList();

                    // With no captured field, getElementText returns an empty string before
                    // HHRSocket.getIp normalizes it.
                    String ip = getElementText(mJxElementInputIPHost);
                    ip = HHRSocket.getIp(ip);
                    // Builds one line per port and drops duplicates, so three ports give up to
                    // three lines, in portNumbers order.
                    for(String portNumber : portNumbers) {
                        String line = HHRSocket.getConnectionLineByIpAndPortNumber(ip, portNumber);
                        if (!connectionList.contains(line)) {
                            connectionList.add(line);
                        }
                    }

                    // SEGNALO IL NOME DELLA PORTA
                    selectedPortMap.put("ETHERNET:" + ip, connectionList);
                    // Map key is "ETHERNET:" followed by the IP, with all lines for that IP as its
                    // value.
                    firePropertyChange(DeviceDetectionPage.SEARCH_ON_SELECTED_PORT, null, selectedPortMap);
                    
                    
                    return response;
                }
            });  
        }
        
        // Tells the page that Java setup is done; it runs after the callbacks exist, so the page
        // can call them straight away.
        frame.executeJavaScript("window.deviceDetectionComponent.zone.run(() => {"
                + "window.deviceDetectionComponent.setIsDocumentLoadFinishedFromJava()});");

        frame.executeJavaScript("window.deviceDetectionComponent.zone.run(() => {"
                + "window.deviceDetectionComponent.setIsDocumentLoadFinishedFromJava()});");
    }

    /**
     * Sets the text of known element ids to localized strings and skips ids the page lacks. The
     * two intro elements use innerHtml, so their strings may contain markup; the rest use
     * textContent, which sets plain text.
     */
    private void localizeGUI(Element docElement) {
        if (docElement == null) {
            return;
        }

        docElement.findElementById("idIntro1").ifPresent(btnElement -> {
            btnElement.innerHtml(LRes.getString("DEVICE_AUTO_DETECTION_INTRO1"));
        });
        docElement.findElementById("idIntro2").ifPresent(btnElement -> {
            btnElement.innerHtml(LRes.getString("DEVICE_AUTO_DETECTION_INTRO2"));
        });

        docElement.findElementById("btnSearchOnServicePort").ifPresent(btnElement -> {
            btnElement.textContent(LRes.getString("DEVICE_AUTO_DETECTION_ON_SERVICE_PORT"));
        });

        docElement.findElementById("lblCOMSelectionTitle").ifPresent(btnElement -> {
            btnElement.textContent(LRes.getString("DEVICE_AUTO_DETECTION_COM_SELECTION_TITLE"));
        });

        docElement.findElementById("lblCOMPort").ifPresent(btnElement -> {
            btnElement.textContent(LRes.getString("DEVICE_AUTO_DETECTION_COM_PORT"));
        });

        docElement.findElementById("lblBaudrate").ifPresent(btnElement -> {
            btnElement.textContent(LRes.getString("DEVICE_AUTO_DETECTION_COM_BAUDRATE"));
        });

        docElement.findElementById("lblParity").ifPresent(btnElement -> {
            btnElement.textContent(LRes.getString("DEVICE_AUTO_DETECTION_COM_PARITY"));
        });

        docElement.findElementById("lblDatabits").ifPresent(btnElement -> {
            btnElement.textContent(LRes.getString("DEVICE_AUTO_DETECTION_COM_DATABITS"));
        });

        docElement.findElementById("lblStopbits").ifPresent(btnElement -> {
            btnElement.textContent(LRes.getString("DEVICE_AUTO_DETECTION_COM_STOPBITS"));
        });

        docElement.findElementById("btnRefreshComPort").ifPresent(btnElement -> {
            btnElement.textContent(LRes.getString("DEVICE_AUTO_DETECTION_COM_REFRESH"));
        });

        docElement.findElementById("btnSearchOnSelectedPort").ifPresent(btnElement -> {
            btnElement.textContent(LRes.getString("DEVICE_AUTO_DETECTION_COM_SEARCH_ON"));
        });
        
        docElement.findElementById("btnSearchOnSelectedHost").ifPresent(btnElement -> {
            btnElement.textContent(LRes.getString("DEVICE_AUTO_DETECTION_ETH_SEARCH_ON"));
        });

        docElement.findElementById("lblETHCustomTitle").ifPresent(btnElement -> {
            btnElement.textContent(LRes.getString("DEVICE_AUTO_DETECTION_ETH_CUSTOM_TITLE"));
        });

        docElement.findElementById("lblETHCustomHost").ifPresent(btnElement -> {
            btnElement.textContent(LRes.getString("DEVICE_AUTO_DETECTION_ETH_HOST"));
        });

        // Uses the same localized key as btnSearchOnSelectedHost.
        docElement.findElementById("btnSearchOnCustomHost").ifPresent(btnElement -> {
            btnElement.textContent(LRes.getString("DEVICE_AUTO_DETECTION_ETH_SEARCH_ON"));
        });
    }

    /**
     * The close button is disabled for the whole run. The finally block enables it again after
     * normal completion, the same-URL early return or an exception, and exceptions are only
     * logged.
     */
    private void onDocumentLoadFinished(FrameDocumentLoadFinished event) {
        try {
            // DISABILITO IL BOTTONE DI CHIUSURA FINO A CHE NON SPAZZOLATO IL FILE
            SwingUtilities.invokeLater(() -> mJButtonClose.setEnabled(false));
            // Compares the browser's URL rather than the frame's, so every frame document of one
            // page load after the first is skipped.
            String sURL = event.navigation().browser().url();
            // SE L'URL E' LO STESSO NON FACCIO NULLA
            if(msURL.equalsIgnoreCase(sURL))
                return;
            msURL = sURL;
            event.frame().document().ifPresent(document -> {
                mJxDocument = document;
                document.documentElement().ifPresent(documentElement -> {
                    mJxDocElement = documentElement;
                    // LOCALIZZO LE DESCRIZIONI DEGLI ELEMENTI DELL'HTML
                    localizeGUI(documentElement);

                    // The service-port button fires the same event as the DETECT action of the
                    // script callback.
                    mJxDocElement.findElementById("btnSearchOnServicePort").ifPresent(btnElement -> {
                        btnElement.addEventListener(EventType.CLICK, (eClick) -> {
                            firePropertyChange(DeviceDetectionPage.SEARCH_ON_SERVICE_PORT, null, null);
                        }, false);
                    });
                    
                    // The port list is cleared and the line parameters reread before the dropdowns
                    // below read ConnectionLine's arrays.
                    HHRSerialUtility.clearPortList();
                    ConnectionLine.readParamList();
                    
                    // Existing options are removed first, so a reload does not duplicate entries.
                    // Each port name becomes both the option value and its text, and the dropdown
                    // is then enabled. With no ports, the dropdown is left empty.
                    mJxDocElement.findElementById("selectCOMPort").ifPresent(btnElement -> {
                       mJxElementSelectPort = btnElement;
                       mJxElementSelectPort.children().forEach(item -> {
                            mJxElementSelectPort.removeChild(item);
                       });
                       
                        
                       String[] arrayComPorts = SerialPortList.getPortNames();
                       for(int i=0; i<arrayComPorts.length; i++){
                           addSelectOption(mJxElementSelectPort, arrayComPorts[i], arrayComPorts[i]);
                       }

                       enableElement(btnElement);
                    });
                    
                    // Baud rate, parity, data bits and stop bits follow the COM pattern, with
                    // values from ConnectionLine's arrays.
                    mJxDocElement.findElementById("selectBaudrate").ifPresent(btnElement -> {
                       mJxElementSelectBaudrate = btnElement;
                       mJxElementSelectBaudrate.children().forEach(item -> {
                            mJxElementSelectBaudrate.removeChild(item);
                       });
                       for(int i=0; i<ConnectionLine.baudRate.length; i++){
                           addSelectOption(mJxElementSelectBaudrate, ConnectionLine.baudRate[i], ConnectionLine.baudRate[i]);
                       }
                       enableElement(btnElement);
                    });

                    mJxDocElement.findElementById("selectParity").ifPresent(btnElement -> {
                       mJxElementSelectParity = btnElement;
                       mJxElementSelectParity.children().forEach(item -> {
                            mJxElementSelectParity.removeChild(item);
                       });
                       for(int i=0; i<ConnectionLine.parity.length; i++){
                           addSelectOption(mJxElementSelectParity, ConnectionLine.parity[i], ConnectionLine.parity[i]);
                       }
                       enableElement(btnElement);
                    });

                    mJxDocElement.findElementById("selectDatabit").ifPresent(btnElement -> {
                       mJxElementSelectDatabit = btnElement;
                       mJxElementSelectDatabit.children().forEach(item -> {
                            mJxElementSelectDatabit.removeChild(item);
                       });
                       for(int i=0; i<ConnectionLine.dataBit.length; i++){
                           addSelectOption(mJxElementSelectDatabit, ConnectionLine.dataBit[i], ConnectionLine.dataBit[i]);
                       }
                       enableElement(btnElement);
                    });

                    mJxDocElement.findElementById("selectStopbit").ifPresent(btnElement -> {
                       mJxElementSelectStopbit = btnElement;
                       mJxElementSelectStopbit.children().forEach(item -> {
                            mJxElementSelectStopbit.removeChild(item);
                       });
                       for(int i=0; i<ConnectionLine.stopBit.length; i++){
                           addSelectOption(mJxElementSelectStopbit, ConnectionLine.stopBit[i], ConnectionLine.stopBit[i]);
                       }
                       enableElement(btnElement);
                    });

                    // On each click the port list is re-queried, and options are rebuilt only when
                    // it differs from the last written list and the dropdown has no disabled
                    // attribute; errors are only logged.
                    mJxDocElement.findElementById("selectCOMPort").ifPresent(dropdownElement -> {
                       dropdownElement.addEventListener(EventType.CLICK, (eClick) -> {
                           try{
                                String[] arrayComPorts = SerialPortList.getPortNames();
                                if(!arraysEqual(previousComPortList, arrayComPorts) && isElementEnable(dropdownElement)){
                                   mJxElementSelectPort.children().forEach(item -> {
                                        mJxElementSelectPort.removeChild(item);
                                   });
                                   for(String port : arrayComPorts)
                                       addSelectOption(mJxElementSelectPort, port, port);
                                   previousComPortList = arrayComPorts;
                                } 
                           } catch(Exception ex){
                               Log.error(CLASS_NAME, ex.getMessage());
                            }
                        }, false);
                    });


                    // Ignored while the button carries a disabled attribute. Otherwise it joins
                    // the selected values into one line; for example COM3, 9600, N, 8 and 1 give
                    // "RS232:COM3:9600:N:8:1", sent under key COM3.
                    mJxDocElement.findElementById("btnSearchOnSelectedPort").ifPresent(btnElement -> {
                        btnElement.addEventListener(EventType.CLICK, (eClick) -> {
                            if(!isElementEnable(btnElement))
                                return;

                            Map selectedPortMap = new LinkedHashMap();
                            List connectionList = new ArrayList();

                            String selectedPortName = getSelectedOptionValue(mJxElementSelectPort);
                            String selectedBaudrate = getSelectedOptionValue(mJxElementSelectBaudrate);
                            String selectedParity = getSelectedOptionValue(mJxElementSelectParity);
                            String selectedDatabit = getSelectedOptionValue(mJxElementSelectDatabit);
                            String selectedStopbit = getSelectedOptionValue(mJxElementSelectStopbit);

                            String line = "RS232:" + selectedPortName;
                            line += ":" + selectedBaudrate;
                            line += ":" + selectedParity;
                            line += ":" + selectedDatabit;
                            line += ":" + selectedStopbit;

                            connectionList.add(line);
                            // SEGNALO IL NOME DELLA PORTA
                            selectedPortMap.put(selectedPortName, connectionList);
                            firePropertyChange(DeviceDetectionPage.SEARCH_ON_SELECTED_PORT, null, selectedPortMap);
                        }, false);

                    });


                    // Stored for the Ethernet callback, which reads its value as the host.
                    mJxDocElement.findElementById("inputIPHost").ifPresent(btnElement -> {
                        mJxElementInputIPHost = btnElement;
                    });

                    mJxDocElement.findElementById("btnSearchOnCustomHost").ifPresent(btnElement -> {
                        mJxElementBtnSearchOnCustomHost = btnElement;
                    });


                });
            });
        } catch (Exception ex) {
            Log.error(CLASS_NAME, ex.getMessage());
        } finally {
            //ENABLE CLOSE BUTTON
            SwingUtilities.invokeLater(() -> mJButtonClose.setEnabled(true));
        }
    }
    
    /**
     * Needs mJxDocument to be set, because the option is created from it, and expects a select
     * element; it appends the option after any existing ones.
     */
    private void addSelectOption(Element element, String val, String text){
        if (element == null) {
            return;
        }
        SelectElement selectElement = ((SelectElement)element);
        OptionElement opt = (OptionElement)mJxDocument.createElement("option");
        opt.attributes().put("value", val);
        opt.textContent(text);
        selectElement.appendChild(opt);
    }
    
    /**
     * Returns the value attribute of the first selected option, or an empty string when no option
     * is selected.
     */
    private String getSelectedOptionValue(Element element){

        SelectElement selectElement = ((SelectElement)element);
        Iterator it = selectElement.options().iterator();
        while(it.hasNext()){
            OptionElement optionElement = (OptionElement)it.next();
            if(optionElement.isSelected()){
                return optionElement.attributes().get("value");
            }
        }
        return "";
    }
    
    /**
     * Picks the reading method from the element's XPath text: an input whose type is text yields
     * its value, a label yields its text content, and anything else yields an empty string.
     */
    private String getElementText(Element element){
        if (element == null) {
            return "";
        }
        String text = "";
        String xPath = element.xPath();
        if(xPath.contains("input") && element.attributes().get("type").equalsIgnoreCase("text"))
            text = ((InputElement)element).value();         // GESTISCO IL CASO DI UNA INPUT TEXT BOX
        else if(xPath.contains("label"))
            text = element.textContent();

        return text;
    }
    
    /**
     * Buttons, recognized by "button" in their XPath, get the plain class list; every element
     * loses its disabled attribute.
     */
    private void enableElement(Element element){
        if (element == null) {
            return;
        }
        String xPath = element.xPath();
        if(xPath.contains("button"))
            element.attributes().put("class", "btn btn-outline-warning btn-lg");
        element.attributes().remove("disabled");
    }
    
    /**
     * Mirror of enableElement: buttons get the extra "disabled" class, and every element gets an
     * empty disabled attribute.
     */
    private void disableElement(Element element){
        if (element == null) {
            return;
        }
        
        String xPath = element.xPath();
        if(xPath.contains("button"))
            element.attributes().put("class", "btn btn-outline-warning btn-lg disabled");
        element.attributes().put("disabled", "");
    }
    
    /**
     * Only whether the disabled attribute is present counts, whatever its value; a null element
     * counts as not enabled.
     */
    private boolean isElementEnable(Element element){
        if (element == null) {
            return false;
        }
        boolean isDisabled = element.attributes().contains("disabled");
        return !isDisabled;
    }

    /**
     * Two nulls are equal, and one null is unequal to anything. Comparison is by position, so
     * {"COM1","COM3"} and {"COM3","COM1"} differ and trigger a rebuild.
     */
    private boolean arraysEqual(String[] array1, String[] array2) {
        if (array1 == null || array2 == null) {
            return array1 == array2;
        }

        if (array1.length != array2.length) {
            return false;
        }

        for (int i = 0; i < array1.length; i++) {
            if (!array1[i].equals(array2[i])) {
                return false;
            }
        }
        return true;
    }
    
    /**
     * Selects the Nimbus look and feel when it is installed, logs a failure, then prints a message
     * on the event thread.
     */
    public static void main(String args[]) {
        /* Set the Nimbus look and feel */
        try {
            for (UIManager.LookAndFeelInfo info : UIManager.getInstalledLookAndFeels()) {
                if ("Nimbus".equals(info.getName())) {
                    UIManager.setLookAndFeel(info.getClassName());
                    break;
                }
            }
        } catch (ClassNotFoundException | InstantiationException | IllegalAccessException | UnsupportedLookAndFeelException ex) {
            Log.error(CLASS_NAME, ex.getMessage());
        }

        java.awt.EventQueue.invokeLater(new Runnable() {
            @Override
            public void run() {
                
                System.out.print("END TEST");
            }
        });
    }
}
