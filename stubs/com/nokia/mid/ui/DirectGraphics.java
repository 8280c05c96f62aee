package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

/**
 * Stand-in for the Nokia UI API's DirectGraphics (served by no registry here):
 * only setARGBColor(int), which sets the colour of the Graphics it wraps.
 * MIDP's Graphics has no alpha, so the alpha byte is dropped.
 */
public class DirectGraphics {

    private final Graphics graphics;

    DirectGraphics(Graphics graphics) {
        this.graphics = graphics;
    }

    public void setARGBColor(int argb) {
        graphics.setColor(argb & 0xFFFFFF);
    }
}
