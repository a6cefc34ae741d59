/*
 * Tests the title menu, which showTitle restores before each test: the help and about panels, the
 * intro into a new game, and exit; plus BaseCanvas.setFrame cutting and mirroring a frame.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import engine.ui.base.BaseCanvas;

/**
 * Tests run in name order, so upWrapsToExitWhichEndsTheMidlet, which stops the screen, runs last.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TitleTest {
    static GameScreen screen;

    @BeforeClass
    public static void start() throws Exception {
        screen = Harness.start();
    }

    @Before
    public void title() {
        screen.showTitle();
    }

    @Test
    public void helpScrollsAndAboutClosesOnAnyKey() {
        Harness.press(-2, -5);
        assertEquals("帮助", screen.panel.state);
        Harness.press(-2, -2, -5);
        assertEquals("帮助", screen.panel.state);
        Harness.press(-7);
        assertNull(screen.panel);
        // The cursor stays on 帮助 after help closes, so one down reaches 关于.
        Harness.press(-2, -5);
        assertEquals("关于", screen.panel.state);
        Harness.press(-3);
        assertNull(screen.panel);
        assertNull(screen.player);
    }

    @Test
    public void introEndOrRightSoftKeyStartsTheNewGame() {
        Harness.press(-5);
        assertEquals("开场", screen.panel.state);
        // The intro runs on ticks until it creates the player.
        for (int i = 0; i < 1000 && screen.player == null; i++) {
            screen.tick();
        }
        assertEquals(16, screen.gameMap.mapIndex);
        screen.showTitle();
        // The right soft key skips the intro.
        Harness.press(-5, -7);
        assertEquals(16, screen.gameMap.mapIndex);
        assertEquals("the tutor speaks first", "交谈", screen.panel.state);
    }

    @Test
    public void setFrameCutsFrameImageAndMirrorsIt() {
        // A 3 by 1 sheet of red, green and blue pixels.
        Image sheet = Image.createImage(3, 1);
        Graphics g = sheet.getGraphics();
        int[] colours = {0xFF0000, 0x00FF00, 0x0000FF};
        for (int i = 0; i < 3; i++) {
            g.setColor(colours[i]);
            g.fillRect(i, 0, 1, 1);
        }
        BaseCanvas canvas = new BaseCanvas("t", 3, "t", 0, 0, 0, false);
        canvas.frameImage = sheet;
        int[] pixels = new int[2];
        for (int manipulation = 0; manipulation <= 8192; manipulation += 8192) {
            Image out = Image.createImage(2, 1);
            // Cuts the 2 px frame starting at x 1, green then blue; manipulation 8192 mirrors it
            // to blue then green.
            canvas.setFrame(1, 0, 2, 1, 0, 0, manipulation);
            canvas.flush(out.getGraphics());
            out.getRGB(pixels, 0, 2, 0, 0, 2, 1);
            int first = manipulation == 0 ? 0x00FF00 : 0x0000FF;
            assertEquals(first, pixels[0] & 0xFFFFFF);
            // The second pixel is whichever of green and blue is not first.
            assertEquals(0x00FF00 + 0x0000FF - first, pixels[1] & 0xFFFFFF);
        }
    }

    @Test
    public void upWrapsToExitWhichEndsTheMidlet() {
        // Up from the first item wraps to the last.
        Harness.press(-1);
        assertEquals("退出", screen.titleMenu.currentLabel());
        Harness.press(-5);
        assertNull(screen.titleMenu);
        assertFalse(screen.running);
    }
}
