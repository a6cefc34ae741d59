import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the real TheMidlet in MicroEmulator's headless mode, once per test JVM, stops its timer
 * thread and lets a test press keys and run ticks itself.
 */
final class Harness {
    static TheMidlet midlet;
    static GameScreen screen;

    static GameScreen start() throws Exception {
        if (screen == null) {
            Headless.main(new String[]{"--rms", "memory", "--appclassloader", "system", "TheMidlet"});
            midlet = (TheMidlet) MIDletBridge.getCurrentMIDlet();
            Displayable current = null;
            for (int i = 0; i < 100 && current == null; i++) {
                Thread.sleep(50);
                current = Display.getDisplay(midlet).getCurrent();
            }
            screen = (GameScreen) current;
            screen.running = false;
            Thread.sleep(300);
        }
        return screen;
    }

    static void press(int... keys) {
        for (int key : keys) {
            screen.keyPressed(key);
            screen.keyReleased(key);
        }
    }

    /** Holds a key down for n ticks. */
    static void hold(int key, int n) {
        screen.keyPressed(key);
        ticks(n);
        screen.keyReleased(key);
    }

    /** Walks one tile: holds the key until the step starts, then lets the step finish. */
    static void step(int key) {
        BattleSprite player = screen.player;
        int x = player.posX;
        int y = player.posY;
        screen.keyPressed(key);
        for (int i = 0; i < 3 && player.posX == x && player.posY == y; i++) {
            screen.tick();
        }
        screen.keyReleased(key);
        for (int i = 0; i < 6 && screen.player.animFrame != 0; i++) {
            screen.tick();
        }
    }

    static void ticks(int n) {
        for (int i = 0; i < n; i++) {
            screen.tick();
        }
    }

    /** Plays a new game's tutorial, from its first line, through to 名剑庄. */
    static void playTutorial() {
        readDialog();
        for (int key : new int[]{-4, -1, -3, -2}) {
            hold(key, 7);
        }
        readDialog();
        press(-6, -7);
        readDialog();
        press(-7, -7);
        readDialog();
        // 物品: the potion to the quick bar, then 木剑, 布衫 and 布鞋.
        press(-7, -2, -2, -5, -6);
        for (int i = 0; i < 3; i++) {
            press(-2, -6);
        }
        press(-7);
        readDialog();
        // 技能: 雷霆一击 to quick slot 1.
        press(-7, -2, -5, -6, -7);
        readDialog();
    }

    /** Takes every monster and role off the map, leaving the player alone on it. */
    static void clearSprites() {
        keepOnly(-1);
    }

    /** Takes every sprite but sprite index off the map. */
    static void keepOnly(int index) {
        for (int i = 0; i < screen.sprites.length; i++) {
            if (i != index) {
                screen.sprites[i] = null;
            }
        }
        for (int i = 0; i < screen.gameMap.overlay.length; i++) {
            if (screen.gameMap.overlay[i] != -1 && screen.gameMap.overlay[i] != index) {
                screen.gameMap.overlay[i] = -10;
            }
        }
    }

    /** A new game from the title menu, played through its tutorial, then put on tile x, y of map mapNo. */
    static BattleSprite play(int mapNo, int x, int y) {
        screen.showTitle();
        press(-5, -7);
        playTutorial();
        screen.enterMap(mapNo, x, y);
        return screen.player;
    }

    /** Walks up into the role standing on tile x, y of map mapNo and reads what it says. */
    static void talkTo(int mapNo, int x, int y) {
        screen.enterMap(mapNo, x, y + 1);
        step(-1);
        readDialog();
    }

    /** Closes the dialog that is open by turning its pages. */
    static void readDialog() {
        for (int i = 0; i < 20 && screen.panel != null && "交谈".equals(screen.panel.state); i++) {
            press(-5);
        }
    }
}
