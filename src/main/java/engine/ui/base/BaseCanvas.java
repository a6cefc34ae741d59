package engine.ui.base;

import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Base of everything drawn on the game screen: a named area with a state, and one cut of
 * frameImage that setFrame chooses and flush draws.
 */
public class BaseCanvas {
    /**
     * The canvas that requestRepaint repaints; the game screen sets it.
     */
    public static Canvas screen;

    public String name;
    public int state;
    public int x;
    public int y;
    public int width;
    public int height;
    // The game always draws a 176x208 screen, whatever the area's own size.
    public int screenWidth = 176;
    public int screenHeight = 208;
    public Font font = Font.getDefaultFont();
    public Image frameImage;
    public int drawLayer;
    /**
     * Top and height on screen of the cut that flush draws.
     */
    public int clipTop;
    public int clipHeight;

    private boolean hasFrame;
    private int frameX;
    private int frameY;
    private int frameWidth;
    private int destX;
    private int manipulation;

    public BaseCanvas(String name, int layer, String type, int width, int height, int state,
            boolean visible) {
        this.name = name;
        this.width = width;
        this.height = height;
        this.state = state;
    }

    /**
     * Chooses the cut of frameImage at srcX, srcY of w by h pixels, drawn at destX, destY;
     * manipulation 8192 mirrors it left to right.
     */
    public void setFrame(int srcX, int srcY, int w, int h, int destX, int destY, int manipulation) {
        hasFrame = true;
        frameX = srcX;
        frameY = srcY;
        frameWidth = w;
        this.destX = destX;
        clipTop = destY;
        clipHeight = h;
        this.manipulation = manipulation;
    }

    public void resetFrame(boolean clear, int layer) {
        hasFrame = false;
    }

    public void flush(Graphics g) {
        if (!hasFrame || frameImage == null) {
            return;
        }
        g.setClip(destX, clipTop, frameWidth, clipHeight);
        if (manipulation == 0) {
            g.drawImage(frameImage, destX - frameX, clipTop - frameY, Graphics.LEFT | Graphics.TOP);
        } else {
            // The whole sheet is mirrored, so the cut lands at the mirrored column.
            DirectUtils.getDirectGraphics(g).drawImage(frameImage,
                    destX - (frameImage.getWidth() - frameX - frameWidth), clipTop - frameY,
                    Graphics.LEFT | Graphics.TOP, manipulation);
        }
        g.setClip(0, 0, screenWidth, screenHeight);
    }

    public void requestRepaint(boolean flush, int layer) {
        if (screen != null) {
            screen.repaint();
        }
    }
}
