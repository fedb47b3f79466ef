/*
 * Stand-in for Java Advanced Imaging 1.1 (javax.media.jai / com.sun.media.jai.widget; Maven
 * Central has only a POM for jai_core). Only what part 003_com calls, done with ImageIO and
 * Java2D: the "ImageRead", "filestore" and "scale" operations.
 */
package com.sun.media.jai.widget;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.image.RenderedImage;
import javax.swing.JPanel;

/** Swing panel that shows a rendered image. */
public class DisplayJAI extends JPanel {
    private static final long serialVersionUID = 1L;
    private RenderedImage source;

    public DisplayJAI(RenderedImage image) {
        set(image);
    }

    public void set(RenderedImage image) {
        this.source = image;
        if (image != null) {
            setPreferredSize(new Dimension(image.getWidth(), image.getHeight()));
        }
        revalidate();
        repaint();
    }

    public RenderedImage getSource() {
        return source;
    }

    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        if (source != null) {
            ((Graphics2D) g).drawRenderedImage(source, new java.awt.geom.AffineTransform());
        }
    }
}
