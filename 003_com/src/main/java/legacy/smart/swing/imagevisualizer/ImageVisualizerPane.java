/*
 * Used by the image capture panels: the tab that shows one captured
 * image through ImageVisualizer, with a tool bar to fit it to the tab, zoom in and out, save and
 * print it.
 */
package legacy.smart.swing.imagevisualizer;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JToolBar;

import legacy.smart.swing.util.JException;
import legacy.smart.swing.util.JUtil;
import legacy.smart.util.LRes;

public class ImageVisualizerPane extends JPanel {

    private static final long serialVersionUID = 1L;

    private final ImageVisualizer visualizer;
    private final JScrollPane scroll;
    private JTabbedPane tab;

    public ImageVisualizerPane(byte[] image) throws Exception {
        this(new ImageVisualizer(image));
    }

    public ImageVisualizerPane(ImageVisualizer visualizer) {
        super(new BorderLayout());
        this.visualizer = visualizer;
        scroll = new JScrollPane(visualizer.getDisplay());
        JToolBar bar = new JToolBar();
        bar.setFloatable(false);
        bar.add(button("IMAGE_FIT_LABEL", e -> setFit()));
        bar.add(button("IMAGE_ZOOM_IN_LABEL", e -> visualizer.setZoom(1.25f)));
        bar.add(button("IMAGE_ZOOM_OUT_LABEL", e -> visualizer.setZoom(0.8f)));
        bar.add(button("IMAGE_SAVE_LABEL", e -> save()));
        bar.add(button("IMAGE_PRINT_LABEL", e -> visualizer.printImage()));
        add(bar, BorderLayout.NORTH);
        add(scroll, BorderLayout.CENTER);
    }

    private static JButton button(String key, java.awt.event.ActionListener l) {
        JButton jb = new JButton(LRes.getString(key));
        jb.addActionListener(l);
        return jb;
    }

    public String getFormat() {
        return visualizer.getFormat();
    }

    /** The tabbed pane the image is shown in; fitting uses its size. */
    public void setTab(JTabbedPane tab) {
        this.tab = tab;
    }

    /** Scales the image to the visible area (of the tab when it has one). */
    public void setFit() {
        Dimension d = tab != null ? tab.getSize() : scroll.getViewport().getExtentSize();
        int w = Math.max(d.width - 30, 50);
        int h = Math.max(d.height - 70, 50);
        visualizer.setFit(w, h);
    }

    private void save() {
        File f = JUtil.getFileSave(new String[] { "jpg", "tif" }, LRes.getString("IMAGE_SAVE_LABEL"), null);
        if (f == null) {
            return;
        }
        try {
            if (f.getName().toLowerCase().endsWith(".tif")) {
                visualizer.saveTiff(f.getAbsolutePath());
            } else {
                visualizer.saveJpeg(f.getAbsolutePath());
            }
        } catch (Exception ex) {
            JException.showException(ex);
        }
    }
}
