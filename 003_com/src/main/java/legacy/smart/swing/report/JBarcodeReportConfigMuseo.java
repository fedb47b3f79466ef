/*
 * Builds a printable HTML sheet of configuration barcodes for the device held by a DeviceManager,
 * shows it in an XHTML panel, and lets the user print it or save it as PDF. getBarcodeInfoList
 * gathers BarCodeInfo entries from the configuration's pre-print list, the changed parameters, the
 * ULE commands (only when isMuseo is true) and the post-print list. getText then prefixes each
 * value with the programming control string, can join parameter entries into combined codes
 * through split and concatenate, and merges everything into a Velocity template. makeText writes
 * the result to a temp file and loads it, and every toolbar control saves its value to
 * AppPreference and regenerates the sheet through makeTextWorker.
 */
package legacy.smart.swing.report;

import com.belnozo.controller.system.ChromiumEngine;
import com.belnozo.utilities.Log;
import com.lowagie.tools.Executable;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;

import legacy.smart.hhr.configuration.Configuration;
import legacy.smart.hhr.configuration.PackParameter;
import legacy.smart.hhr.configuration.Parameter;
import legacy.smart.hhr.configuration.parametertype.ParameterUle;
import legacy.smart.hhr.device.DeviceManager;
import legacy.smart.hhr.ule.UleParameter;
import legacy.smart.swing.component.monitor.JmProgressMonitor;
import legacy.smart.swing.component.monitor.ProgressUtil;
import legacy.smart.swing.util.AppPreference;
import legacy.smart.swing.util.JException;
import legacy.smart.swing.util.JUtil;
import legacy.smart.swing.util.LResAction;
import legacy.smart.util.ARes;
import legacy.smart.util.BarCodeInfo;
import legacy.smart.util.CharsUtil;
import legacy.smart.util.EntitiesUtil;
import legacy.smart.util.FileUtil;
import legacy.smart.util.LRes;
import legacy.smart.util.VelocityHelper;

import org.apache.commons.lang.StringUtils;
import org.apache.velocity.Template;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.Velocity;
import org.xhtmlrenderer.simple.FSScrollPane;
import org.xhtmlrenderer.simple.PDFRenderer;
import org.xhtmlrenderer.simple.XHTMLPanel;

public class JBarcodeReportConfigMuseo extends JBarcodeReport {

    private static final String CLASS_NAME = JBarcodeReportConfigMuseo.class.getSimpleName();
    XHTMLPanel panel;
    FSScrollPane scroll;
    private File html;
    Component parent;
    boolean concatenate = false;
    boolean hidetext = false;
    boolean barcode2D = false;
    /**
     * Prefix placed before every barcode value when the constructor gets _barcode2D false; it is
     * copied into PROG_CTLR when an instance is created, so later assignments only affect later
     * instances.
     */
    public static String PROG_CTLR_LINEAR = "\u0082";
    /**
     * Prefix used instead when the constructor gets _barcode2D true.
     */
    public static String PROG_CTLR_2D = "~rp";
    /**
     * Chosen once in the constructor and prepended by makeForMuseo to every value on the sheet.
     */
    private String PROG_CTLR = PROG_CTLR_LINEAR;
    /**
     * Defaults for the toolbar settings; the constructor replaces them with saved preferences when
     * those exist.
     */
    int height = 12;
    int margin = 20;
    int narrowestBarWidth = 2;
    int sizeIntList = 40;
    String menuSep = "  ";
    /**
     * Rebuilt on every getBarcodeInfoList call: pre-print entries, changed parameters, ULE
     * commands and post-print entries.
     */
    List<BarCodeInfo> barcodeListPre = new ArrayList();
    List<BarCodeInfo> barcodeList = new ArrayList();
    List<BarCodeInfo> barcodeListUle = new ArrayList();
    List<BarCodeInfo> barcodeListPost = new ArrayList();
    /**
     * Parameters already turned into entries during the current pass; addParam checks it so that a
     * parameter found in two sources is added only once.
     */
    List parameterList = new ArrayList();
    private DeviceManager deviceManager;

    public JBarcodeReportConfigMuseo(Component _parent, DeviceManager deviceManager) throws Exception {
        this(_parent, deviceManager, deviceManager.getConf().museo2D);
    }

    /**
     * Stores the device and mode, builds the toolbar controls, restores saved settings and renders
     * the first sheet before returning.
     */
    public JBarcodeReportConfigMuseo(Component _parent, DeviceManager deviceManager, boolean _barcode2D) throws Exception {
        this.deviceManager = deviceManager;
        parent = _parent;
        barcode2D = _barcode2D;
        if (barcode2D) {
            PROG_CTLR = PROG_CTLR_2D;
        }

        // Creates jToolBar1, which every add call below needs; run later, those calls would throw
        // NullPointerException.
        initComponents();

        // A stored preference wins; the field's current value is used only when no key is saved
        // yet.
        concatenate = AppPreference.getPreferences().getBoolean("BARCODE_CONCATENATE", concatenate);
        hidetext = AppPreference.getPreferences().getBoolean("BARCODE_HIDETEXT", hidetext);
        height = AppPreference.getPreferences().getInt("BARCODE_HEIGHT", height);
        margin = AppPreference.getPreferences().getInt("BARCODE_MARGIN", margin);
        narrowestBarWidth = AppPreference.getPreferences().getInt("BARCODE_NARROWESTBARWIDTH", narrowestBarWidth);

        panel = new XHTMLPanel();
        scroll = new FSScrollPane(panel);

        JToggleButton ufConcatenateButton = new JToggleButton(JUtil.getIcon(LRes.getString("BARCODE_CONCATENATE_IMAGE")));
        JToggleButton ufTextButton = new JToggleButton(JUtil.getIcon(LRes.getString("BARCODE_HIDETEXT_IMAGE")));
        ufConcatenateButton.setToolTipText(LRes.getString("BARCODE_CONCATENATE_TOOLTIP"));
        ufTextButton.setToolTipText(LRes.getString("BARCODE_HIDETEXT_TOOLTIP"));
        // Height choices run from 1 to 100, margin from 1 to 200 and narrowest bar width from 1 to
        // 5, as boxed Integers.
        Vector hV = new Vector();
        for (int i = 1; i <= 100; i++) {
            hV.add(i);
        }
        JComboBox jcHList = new JComboBox(hV);
        jcHList.setToolTipText(LRes.getString("BARCODE_HEIGHT_TOOPTIP"));
        jcHList.setMaximumSize(new Dimension(sizeIntList, Short.MAX_VALUE));
        Vector mV = new Vector();
        for (int i = 1; i <= 200; i++) {
            mV.add(i);
        }
        JComboBox jcMList = new JComboBox(mV);
        jcMList.setToolTipText(LRes.getString("BARCODE_MARGIN_TOOLTIP"));
        jcMList.setMaximumSize(new Dimension(sizeIntList, Short.MAX_VALUE));
        Vector nwV = new Vector();
        for (int i = 1; i <= 5; i++) {
            nwV.add(i);
        }
        JComboBox jcNWList = new JComboBox(nwV);
        jcNWList.setToolTipText(LRes.getString("BARCODE_NARROWESTBARWIDTH_TOOLTIP"));
        jcNWList.setMaximumSize(new Dimension(sizeIntList, Short.MAX_VALUE));

        // Set before the listeners are attached, so these calls neither store nor regenerate; a
        // saved value outside the list leaves the uneditable combo's selection unchanged.
        jcHList.setSelectedItem(height);
        jcMList.setSelectedItem(margin);
        jcNWList.setSelectedItem(narrowestBarWidth);

        ufConcatenateButton.setSelected(concatenate);
        ufTextButton.setSelected(hidetext);
        // Each listener copies the new setting into its field, saves it, then regenerates the
        // whole sheet under a modal progress monitor.
        ufConcatenateButton.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent evt) {
                concatenate = ufConcatenateButton.isSelected();
                AppPreference.getPreferences().putBoolean("BARCODE_CONCATENATE", concatenate);
                makeTextWorker();
            }
        });
        ufTextButton.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent evt) {
                hidetext = ufTextButton.isSelected();
                AppPreference.getPreferences().putBoolean("BARCODE_HIDETEXT", hidetext);
                makeTextWorker();
            }
        });

        jcHList.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent evt) {
                // The cast and unboxing assignment sit in the try, so a failure there is swallowed
                // and the previous height stays in effect.
                Integer i = (Integer) jcHList.getSelectedItem();
                try {
                    height = i;
                    AppPreference.getPreferences().putInt("BARCODE_HEIGHT", height);
                    makeTextWorker();
                } catch (Exception e) {
                }
            }
        });

        jcMList.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent evt) {
                Integer i = (Integer) jcMList.getSelectedItem();
                try {
                    margin = i;
                    AppPreference.getPreferences().putInt("BARCODE_MARGIN", margin);
                    makeTextWorker();
                } catch (Exception e) {
                }
            }
        });
        
        jcNWList.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent evt) {
                Integer i = (Integer) jcNWList.getSelectedItem();
                try {
                    narrowestBarWidth = i;
                    AppPreference.getPreferences().putInt("BARCODE_NARROWESTBARWIDTH", narrowestBarWidth);
                    makeTextWorker();
                } catch (Exception e) {
                }
            }
        });

        jToolBar1.add(LResAction.getJButtonToolBar(ACT_PRINT_REPORT));
        jToolBar1.add(LResAction.getJButtonToolBar(ACT_PDF_REPORT));

        jToolBar1.add(new JLabel(menuSep + LRes.getString("BARCODE_CONCATENATE_LABEL") + ":"));

        jToolBar1.add(ufConcatenateButton);

        jToolBar1.add(new JLabel(menuSep + LRes.getString("BARCODE_HIDETEXT_LABEL") + ":"));
        jToolBar1.add(ufTextButton);

        jToolBar1.add(new JLabel(menuSep + LRes.getString("BARCODE_HEIGHT_LABEL2D") + ":"));
        jToolBar1.add(jcHList);
        
        jToolBar1.add(new JLabel(menuSep + LRes.getString("BARCODE_MARGIN_LABEL") + ":"));
        jToolBar1.add(jcMList);
        
        // The bar width control is shown only for linear codes, but its saved value still reaches
        // the template in 2D mode.
        if (!barcode2D) {
            jToolBar1.add(new JLabel(menuSep + LRes.getString("BARCODE_NARROWESTBARWIDTH_LABEL") + ":"));
            jToolBar1.add(jcNWList);
        }

        add(scroll, BorderLayout.CENTER);

        // First render; it sets html, which getHtml and both report actions read, and any
        // exception here propagates out of the constructor.
        makeText();
    }

    /**
     * Starts every pass from fresh lists, so a parameter changed since the last render is picked
     * up and stale entries vanish.
     */
    private void getBarcodeInfoList() {

        barcodeListPre = new ArrayList();
        barcodeList = new ArrayList();
        barcodeListUle = new ArrayList();
        barcodeListPost = new ArrayList();

        parameterList = new ArrayList();

        Configuration conf = deviceManager.getConf();

        // prePrintConf may hold ready BarCodeInfo entries or Parameters; developer-flagged items
        // of either kind are skipped unless ChromiumEngine reports developer mode.
        Iterator it = conf.prePrintConf.iterator();
        while (it.hasNext()) {
            Object o = it.next();
            if (o instanceof BarCodeInfo) {
                BarCodeInfo b = (BarCodeInfo) o;
                if (!ChromiumEngine.getInstance().IsDeveloperMode() && b.isDeveloper()) {
                    continue;
                }
                barcodeListPre.add((BarCodeInfo) o);
            } else if (o instanceof Parameter) {
                Parameter param = (Parameter) o;
                if (ChromiumEngine.getInstance().IsDeveloperMode() || !param.isDeveloper()) {
                    addParam(param, barcodeListPre);
                }
            }

        }

        // A parameter becomes an entry only if it survives filterParameterList, is sent to the
        // device, is enabled and holds a non-default value; one with neither parent nor children
        // also needs a page in rootPage.
        List pList = conf.getParameterList();
        List pList2 = new ArrayList();
        pList2 = conf.filterParameterList(pList);
        Iterator it1 = pList2.iterator();
        while (it1.hasNext()) {
            Object o = it1.next();
            Parameter param = (Parameter) o;
            if (!param.isSendToDevice()) {
                continue;
            }
            if ((!param.hasParent() && !param.hasChilds()) && (conf.rootPage.getPageForParameter(param) == null)) {
                continue;
            }
            if (!param.isEnableState()) {
                continue;
            }

            if (!param.isActualValueNotDefault()) {
                continue;
            }

            addParam(param, barcodeList);
        }

        // ULE commands are listed only when there is more than one; each gets a ParameterUle whose
        // name gets a running counter, so three commands end in " 1", " 2" and " 3".
        if (deviceManager.isMuseo()) {
            List cmdList = UleParameter.getUleCmdList(deviceManager.getUle());
            if (cmdList.size() > 1) {
                int i = 1;
                Iterator it2 = cmdList.iterator();
                while (it2.hasNext()) {
                    String uleCmd = (String) it2.next();
                    ParameterUle p = new ParameterUle();
                    p.setActualValue(uleCmd);
                    p.setName(p.getName() + " " + i++);
                    Log.info(CLASS_NAME, "p.getName(): " + p.getName());
                    addParam(p, barcodeListUle);
                }

            }

        }

        // Same filtering as the pre-print loop, feeding barcodeListPost.
        it = conf.postPrintConf.iterator();
        while (it.hasNext()) {
            Object o = it.next();
            if (o instanceof BarCodeInfo) {
                BarCodeInfo b = (BarCodeInfo) o;
                if (!ChromiumEngine.getInstance().IsDeveloperMode() && b.isDeveloper()) {
                    continue;
                }
                barcodeListPost.add((BarCodeInfo) o);
            } else if (o instanceof Parameter) {
                Parameter param = (Parameter) o;
                if (ChromiumEngine.getInstance().IsDeveloperMode() || !param.isDeveloper()) {
                    addParam(param, barcodeListPost);
                }
            }

        }

    }

    /**
     * Because parameterList lasts the whole pass, the first list to add a parameter keeps it; a
     * later source offering an equal parameter adds nothing.
     */
    private void addParam(Parameter param, List listToAdd) {

        if (parameterList.contains(param)) {
            return;
        }

        // Recorded before the checks below, so a PackParameter rejected by isSendToDevice is also
        // blocked from every later list in this pass.
        parameterList.add(param);

        // A PackParameter yields a bracket of entries: its pre-command, one per child that is sent
        // and enabled, then its post-command; any blank command is dropped by addParamBarCodeInfo.
        if (param instanceof PackParameter) {
            PackParameter packParam = (PackParameter) param;
            if (!param.isSendToDevice()) {
                return;
            }

            if (packParam.isActualValueNotDefaultAndEnable()) {
                addParamBarCodeInfo(listToAdd, packParam.getNameLang(), packParam.getPreCmd(), packParam.getName());

                List list = packParam.getChildParameters();
                Iterator itp = list.iterator();
                while (itp.hasNext()) {
                    Parameter sp = (Parameter) itp.next();
                    if (!sp.isSendToDevice()) {
                        continue;
                    }
                    if (!sp.isEnableState()) {
                        continue;
                    }
                    addParamBarCodeInfo(listToAdd, sp.getNameLang() + ": " + sp.getActualViewValue().getView(), sp.getCmdValue(), sp.getName());

                }

                addParamBarCodeInfo(listToAdd, packParam.getNameLang(), packParam.getPostCmd(), packParam.getName());

            }
        } else if (param instanceof ParameterUle) {
            // A ULE entry is labelled with its name only, while other parameters read "name: shown
            // value".
            addParamBarCodeInfo(listToAdd, param.getNameLang(), param.getCmdValue(), param.getName());
        } else {
            addParamBarCodeInfo(listToAdd, param.getNameLang() + ": " + param.getActualViewValue().getView(), param.getCmdValue(), param.getName());
        }

    }

    /**
     * makeText runs on the calling thread, which for the toolbar listeners is the event thread; on
     * failure the error is shown and the sheet keeps its last content.
     */
    private void makeTextWorker() {
        JmProgressMonitor monitor = ProgressUtil.createModalProgressMonitor(parent);
        try {
            makeText();

        } catch (Exception x) {
            ProgressUtil.stopMonitor(monitor);
            JException.showException(x);
            return;
        } finally {
            ProgressUtil.stopMonitor(monitor);
        }
    }

    private void makeText() throws Exception {
        // VelocityHelper state is cleared and its 2D flag set before getText asks it for the
        // context.
        VelocityHelper.clear(true);
        VelocityHelper.is2d = barcode2D;
        String text = getText();

        // The name depends only on the device id, so each render overwrites the same temp file.
        html = new File(VelocityHelper.getTempDir() + "/" + deviceManager.getDeviceId().getName() + ".html");

        getHtml().deleteOnExit();
        FileUtil.writeEntireFileUTF8(getHtml(), text);
        panel.setDocument(getHtml());
        // Points relative references in the HTML at the temp file's location, so they resolve
        // against the directory the file was written to.
        panel.getSharedContext().getUac().setBaseURL(getHtml().toURI().toURL().toExternalForm());
        panel.getSharedContext().setInteractive(false);
    }

    public String getText() {
        
        getBarcodeInfoList();
        
        // A missing or non-positive concatenateMatrixLabelMax means no limit, so split then puts
        // all parameter entries into a single combined code.
        int maxItemConcatenate = ARes.getInt("concatenateMatrixLabelMax", 0);
        if (maxItemConcatenate <= 0) {
            maxItemConcatenate = Integer.MAX_VALUE;
        }

        VelocityContext context = VelocityHelper.getVelocityContext();
        context.put("deviceManager", deviceManager);
        context.put("LRes", new LRes());
        context.put("size", Integer.MAX_VALUE);
        // Toolbar units are scaled by 5 for the template, so height 12 becomes 60 and margin 20
        // becomes 100.
        context.put("height", height * 5);
        context.put("margin", margin * 5);
        context.put("viewtext", !hidetext);

        context.put("LABEL_RESOLUTION", LRes.getString("BARCODE_HEIGHT_LABEL2D"));
        
        context.put("narrowestBarWidth", narrowestBarWidth);
        
        context.put("applicationShortVersion", ARes.getShortVersion());

        String template = "resource/printconfMuseo.html";

        List preMuseo = new ArrayList();
        List museo = new ArrayList();
        List postMuseo = new ArrayList();

        // Without concatenation every entry is its own code; barcodeList gets the ULE entries
        // appended here, and since getBarcodeInfoList rebuilds it on the next call they never pile
        // up.
        if (!concatenate) {
            Iterator i = barcodeListPre.iterator();
            while (i.hasNext()) {
                BarCodeInfo b = (BarCodeInfo) i.next();
                preMuseo.add(makeForMuseo(b, false));
            }

            barcodeList.addAll(barcodeListUle);
            Iterator i1 = barcodeList.iterator();
            while (i1.hasNext()) {
                BarCodeInfo b = (BarCodeInfo) i1.next();
                museo.add(makeForMuseo(b, true));
            }

            Iterator i2 = barcodeListPost.iterator();
            while (i2.hasNext()) {
                BarCodeInfo b = (BarCodeInfo) i2.next();
                postMuseo.add(makeForMuseo(b, false));
            }

        } else {
            BarCodeInfo enterConfig = null;
            BarCodeInfo exitConfig = null;

            Iterator i = barcodeListPre.iterator();
            while (i.hasNext()) {
                BarCodeInfo b = (BarCodeInfo) i.next();
                if (b.getNameOriginal().equals("ENTER_CONFIG")) {
                    enterConfig = b;
                    continue;
                }
            }

            Iterator i1 = barcodeListPost.iterator();
            while (i1.hasNext()) {
                BarCodeInfo b = (BarCodeInfo) i1.next();
                if (b.getNameOriginal().equals("EXIT_CONFIG")) {
                    exitConfig = b;
                    continue;
                }
            }
            // Even in concatenation mode the pre and post entries stay one per code; only
            // parameter and ULE entries are combined.
            for (BarCodeInfo b : barcodeListPre) {
                BarCodeInfo bOne = makeForMuseo(b, false);
                preMuseo.add(bOne);
            }

            for (BarCodeInfo b : barcodeListPost) {
                BarCodeInfo bOne = makeForMuseo(b, false);
                postMuseo.add(bOne);
            }

            if (enterConfig != null) {
                BarCodeInfo clone = enterConfig.clone();
                String value = StringUtils.replace(clone.getValue(), "\\n", "");
                clone.setValue(value);
                enterConfig = clone;
            }
            if (exitConfig != null) {
                BarCodeInfo clone = exitConfig.clone();
                String value = StringUtils.replace(clone.getValue(), "\\n", "");
                clone.setValue(value);
                exitConfig = clone;
            }
            // Parameter entries are cut into combined codes first, then ULE entries are cut
            // separately and appended after them in museo.
            if (!barcodeList.isEmpty() || !barcodeListUle.isEmpty()) {
                if (barcodeListUle.isEmpty()) {
                    split(barcodeList, museo, maxItemConcatenate, null, null);
                } else {
                    split(barcodeList, museo, maxItemConcatenate, null, null);
                    int concatenateMuseoUle = 1;
                    // The first ULE entry's size is the default row size; a second entry, when
                    // present, supplies the row size used for the division.
                    int sizeUleRow = barcodeListUle.get(0).getSize(); // ule row default
                    if (barcodeListUle.size() > 1) {
                        sizeUleRow = barcodeListUle.get(1).getSize(); // ule row
                    }
                    Log.info(CLASS_NAME, "concatenateMatrixLabelUleByteMax: " + deviceManager.getConf().concatenateMatrixLabelUleByteMax);
                    Log.info(CLASS_NAME, "size ule row: " + sizeUleRow);

                    // With a byte budget of 1000, a first entry of 200 and a row size of 300, each
                    // combined code holds max(1, 1000 / 300) = 3 ULE entries; if the budget does
                    // not exceed the first entry's size, each holds one.
                    if (deviceManager.getConf().concatenateMatrixLabelUleByteMax > barcodeListUle.get(0).getSize()) { // no concat if row too big
                        concatenateMuseoUle = Math.max(1, deviceManager.getConf().concatenateMatrixLabelUleByteMax / sizeUleRow);
                    }

                    Log.info(CLASS_NAME, "concatenateMuseoUle: " + concatenateMuseoUle);

                    split(barcodeListUle, museo, concatenateMuseoUle, null, null);
                }
            }
        }

        context.put("barcodeListPre", preMuseo);
        context.put("barcodeList", museo);
        context.put("barcodeListPost", postMuseo);

        // Template loading and merge failures are shown to the user and the literal "Error" is
        // returned, which makeText then writes and displays as the page.
        Template velocityTemplate = null;
        try {
            velocityTemplate = Velocity.getTemplate(template);
            StringWriter sw = new StringWriter();
            velocityTemplate.merge(context, sw);
            String text = sw.toString();
            return text;
        } catch (Exception x) {
            JException.showException(parent, x);
            return "Error";
        }
    }

    /**
     * Cuts barList into consecutive chunks of max entries, so 7 entries with max 3 give chunks of
     * 3, 3 and 1, each becoming one combined entry in toList; an empty barList adds nothing.
     */
    private void split(List<BarCodeInfo> barList, List toList, int max, BarCodeInfo enterConfig, BarCodeInfo exitConfig) {
        List<List<BarCodeInfo>> listN = new ArrayList();
        List<BarCodeInfo> tempList = new ArrayList();
        for (BarCodeInfo bci : barList) {
            tempList.add(bci);
            if (tempList.size() == max) {
                listN.add(tempList);
                tempList = new ArrayList();
            }
        }
        if (!tempList.isEmpty()) {
            listN.add(tempList);
        }

        // An enter entry goes to the front of the first chunk and an exit entry to the end of the
        // last, with the empty tempList standing in as a chunk when barList was empty.
        if (enterConfig != null) {
            if (listN.isEmpty()) {
                listN.add(tempList);
            }
            listN.get(0).add(0, enterConfig);
        }

        if (exitConfig != null) {
            if (listN.isEmpty()) {
                listN.add(tempList);
            }
            listN.get(listN.size() - 1).add(exitConfig);
        }

        for (List<BarCodeInfo> list : listN) {
            // Each chunk is copied so concatenate's insertions do not change listN.
            toList.add(concatenate(new ArrayList(list), null, null));
        }
    }

    /**
     * Joins entries into one code whose value starts with a single "$" and whose names and values
     * are comma-separated; for values "A1" and "$X" it builds "$CA1,X".
     */
    private BarCodeInfo concatenate(List barList, BarCodeInfo enterConfig, BarCodeInfo exitConfig) {
        if (enterConfig != null) {
            barList.add(0, enterConfig);
        }
        if (exitConfig != null) {
            barList.add(exitConfig);
        }

        BarCodeInfo bOne = new BarCodeInfo();
        bOne.setValue("$");
        String sep = "";
        Iterator i = barList.iterator();
        while (i.hasNext()) {
            BarCodeInfo b = (BarCodeInfo) i.next();
            BarCodeInfo clone = b.clone();
            // Every value is forced to start with "$" here, so the next check always holds and
            // strips exactly that one "$", turning "A1" into "CA1" and "$X" into "X".
            if (!clone.getValue().startsWith("$")) {
                clone.setValue("$C" + clone.getValue());
            }
            if (clone.getValue().startsWith("$")) {
                clone.setValue(clone.getValue().substring(1));
            }

            bOne.setName(bOne.getName() + sep + clone.getName());
            bOne.setValue(bOne.getValue() + sep + clone.getValue());

            sep = ",";
        }

        // The joined value already starts with "$", so makeForMuseo only wraps it with the control
        // prefix and the trailing carriage return.
        bOne = makeForMuseo(bOne, true);
        Log.info(CLASS_NAME, "bOne getName: " + bOne.getName());

        return bOne;
    }

    /**
     * Works on a clone so the source lists keep their raw values. A parameter gets "$C" if needed
     * plus a trailing carriage return, so "A1" in 2D mode becomes "~rp$CA1\r"; other entries only
     * get the prefix, with each literal backslash-n pair replaced by a carriage return.
     */
    private BarCodeInfo makeForMuseo(BarCodeInfo b, boolean isParameter) {
        BarCodeInfo clone = b.clone();
        if (isParameter) {
            if (!clone.getValue().startsWith("$")) {
                clone.setValue("$C" + clone.getValue());
            }
            clone.setValue(PROG_CTLR + clone.getValue() + "\r");
        } else {
            String value = StringUtils.replace(clone.getValue(), "\\n", "\r");
            clone.setValue(PROG_CTLR + value);
        }
        return clone;
    }

    /**
     * Entries whose command is blank are dropped. The label is made printable, then entity-encoded
     * for the HTML; if either step throws, the text converted so far is kept.
     */
    private void addParamBarCodeInfo(List _barcodeList, String name, String value, String nameOriginal) {
        if (StringUtils.isNotBlank(value)) {
            BarCodeInfo b = new BarCodeInfo();
            String valueEnc = name;
            try {
                valueEnc = CharsUtil.get(true).getPrintableString(valueEnc);
                valueEnc = EntitiesUtil.insertEntities(valueEnc);
            } catch (Exception e) {
            }

            b.setName(valueEnc);
            b.setValue(value);
            b.setNameOriginal(nameOriginal);
            _barcodeList.add(b);
        }
    }

    /**
     * Null until the constructor's first makeText call has run.
     */
    @Override
    public File getHtml() {
        return html;
    }

    /**
     * Renders the current HTML to a PDF beside it, named with ".pdf" appended, and hands that file
     * to Executable.printDocument; the PDF is deleted when the JVM exits.
     */
    private LResAction ACT_PRINT_REPORT = new LResAction("ACT_PRINT_REPORT") {

        public void actionPerformed(ActionEvent e) {
            try {
                // Printing like a document
                File pdf = new File(getHtml() + ".pdf");
                pdf.deleteOnExit();
                PDFRenderer.renderToPDF(getHtml().toURI().toURL().toExternalForm(), pdf.toString());
                Executable.printDocument(pdf);
            } catch (Exception ex) {
                JException.showException(parent, ex);
            }
        }
    };

    /**
     * Asks for a save location, does nothing if the dialog returns null, then renders and opens
     * the PDF, which is kept after exit.
     */
    private LResAction ACT_PDF_REPORT = new LResAction("ACT_PDF_REPORT") {

        public void actionPerformed(ActionEvent e) {
            try {
                File pdf = JUtil.getFileSave("pdf", null);
                if (pdf != null) {
                    // Opening into default PDF viewer
                    PDFRenderer.renderToPDF(getHtml().toURI().toURL().toExternalForm(), pdf.toString());
                    Executable.openDocument(pdf);
                }
            } catch (Exception ex) {
                JException.showException(parent, ex);
            }
        }
    };
    private JToolBar jToolBar1;

    /**
     * Sets a BorderLayout with a fixed toolbar at the top; the constructor later puts the scroll
     * pane in the centre.
     */
    private void initComponents() {
        jToolBar1 = new JToolBar();

        setLayout(new BorderLayout());

        jToolBar1.setFloatable(false);
        add(jToolBar1, BorderLayout.NORTH);

    }

}
