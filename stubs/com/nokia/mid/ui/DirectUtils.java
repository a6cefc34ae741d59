/*
 * Stand-in for the Nokia UI API's DirectUtils, a device API that no package registry serves.
 * Only the member the game calls; the drawing goes through MIDP 2's Graphics.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public class DirectUtils {

    public static DirectGraphics getDirectGraphics(Graphics g) {
        return new DirectGraphics(g);
    }
}
