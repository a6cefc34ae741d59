/*
 * Stand-in for the Nokia UI API's DirectGraphics, a device API that no package registry serves.
 * Only the members the game calls, drawn for real through MIDP 2's Graphics.drawRegion and
 * Graphics.drawRGB.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class DirectGraphics {
    public static final int FLIP_HORIZONTAL = 8192;
    public static final int FLIP_VERTICAL = 16384;

    private final Graphics graphics;

    DirectGraphics(Graphics graphics) {
        this.graphics = graphics;
    }

    /**
     * Draws the whole image, mirrored left to right for FLIP_HORIZONTAL and upside down for
     * FLIP_VERTICAL.
     */
    public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
        int transform = Sprite.TRANS_NONE;
        if (manipulation == FLIP_HORIZONTAL) {
            transform = Sprite.TRANS_MIRROR;
        } else if (manipulation == FLIP_VERTICAL) {
            transform = Sprite.TRANS_MIRROR_ROT180;
        }
        graphics.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, anchor);
    }

    /**
     * Draws ARGB 8888 pixels; with transparency false the alpha bytes are ignored.
     */
    public void drawPixels(int[] pixels, boolean transparency, int offset, int scanlength,
            int x, int y, int width, int height, int manipulation, int format) {
        graphics.drawRGB(pixels, offset, scanlength, x, y, width, height, transparency);
    }
}
