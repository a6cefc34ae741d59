/*
 * Draws a vertical list of menu items cut from one sprite image and moves a wrapping selection
 * through it with the keys. The image holds two columns with one row per label: paintMenu draws
 * every row from the left column, then redraws the selected row from the right column over it.
 * handleKey changes selected and asks for a repaint, and its confirm keys pass the whole menu to
 * the host GameScreen through handleDialogResult, which can then read currentLabel. release drops
 * the label, image and host references, and paintMenu then draws nothing because labels is null.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import engine.ui.base.BaseCanvas;
import engine.ui.base.ScreenListener;

public class ImageMenu extends BaseCanvas implements ScreenListener {
    protected int menuX;

    protected int menuY;

    protected boolean visible;

    protected String[] labels;

    protected Image itemImage;

    protected int itemWidth;

    protected int itemHeight;

    protected volatile int spacing;

    protected volatile int selected = 0;

    private GameScreen host;

    public ImageMenu(int x, int y, Image image, String[] labels, GameScreen host) {
        super("menu", 3, "ImageMenu", 0, 0, 16777201, false);
        this.menuX = x;
        this.menuY = y;
        this.host = host;
        visible = true;
        itemImage = image;
        this.labels = labels;
        // Half the image width: the left half is drawn for every item, the right half only for the
        // selected one.
        itemWidth = this.itemImage.getWidth() / 2;
        // Each label gets an equal band of the image height, e.g. a 120 px tall image with 4
        // labels gives 30 px rows; with null or no labels itemHeight stays 0.
        if (labels != null && labels.length > 0)
            itemHeight = this.itemImage.getHeight()
                    / labels.length;
        spacing = 0;
    }

    /**
     * @param graphics
     */
    public void paintMenu(Graphics graphics) {
        if (!visible || labels == null) {
            return;
        }
        int x = menuX;
        int y = menuY;
        for (int i = 0; i < labels.length; i++) {
            graphics.setClip(x, y, itemWidth, itemHeight);
            // The clip is the item's slot, and shifting the image up by i rows puts row i in it;
            // with itemHeight 30, spacing 4 and i=2 the slot is at menuY+68 and the image top at
            // menuY+8.
            graphics.drawImage(itemImage, x, y - i * itemHeight,Graphics.LEFT | Graphics.TOP);
            y += itemHeight + spacing;
        }
        // This is the same slot the loop gave the selected row. Drawing at x-itemWidth brings the
        // right column into the clip, and the y term reduces to menuY+selected*spacing, so that
        // column's selected row lines up with the slot.
        graphics.setClip(x, menuY + selected * (spacing+itemHeight),
                itemWidth, itemHeight);
        graphics.drawImage(itemImage, x - itemWidth, menuY + selected
                * (spacing+itemHeight) - selected * itemHeight, Graphics.LEFT
                | Graphics.TOP);
    }

    /**
     * Key -6 and FIRE hand this menu to the host, and -6 returns without a repaint; -7 returns 1
     * with no repaint; all other keys return 0 after a repaint request.
     */
    public int handleKey(int key, int gameAction) {
        if (key == -6) {
            host.handleDialogResult(this);
            return 0;
        }
        if (key == -7) {
            return 1;
        }
        switch (gameAction) {
            case Canvas.UP:
            case Canvas.DOWN:
                // Up at the first item wraps to the last, and down at the last wraps to the first.
                if (gameAction == Canvas.UP) {
                    if (selected > 0)
                        selected--;
                    else
                        selected = labels.length - 1;
                } else {
                    if (selected < labels.length - 1)
                        selected++;
                    else
                        selected = 0;
                }
                requestRepaint(true, 1);
                break;
            case Canvas.FIRE:
                host.handleDialogResult(this);
                break;
        }
        requestRepaint(true, 1);
        return 0;
    }

    /**
     * 释放系统资源
     */
    public void release() {
        labels=null;
        itemImage=null;
        host=null;
        System.gc();
    }

    public final void setSpacing(int spacing) {
        this.spacing = spacing;
    }

    public final String currentLabel() {
        // Locks on the labels array itself, so labels must not be null here.
        synchronized (labels) {
            return labels[selected].toString();
        }
    }
}
