/*
 * Drives the game screen that Harness starts once per JVM through the tutorial, walking and
 * collision, the links between maps, the soft-key menus, map sizes, view scrolling and scroll
 * redraws. Before each test, newGame puts the player back on map 16 with the tutor's dialog open,
 * so tests that need to move freely first close it with readDialog, or clear panel and
 * tutorialStage, before calling enterMap. Keys are device codes: -1 up, -2 down, -3 left, -4
 * right, -5 fire, and -6 and -7 the soft keys.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class MapTest {
    static GameScreen screen;

    @BeforeClass
    public static void start() throws Exception {
        screen = Harness.start();
    }

    @Before
    public void newGame() {
        screen.newGame();
    }

    @Test
    public void tutorialRunsFromStage0ToMap0() {
        assertEquals(16, screen.gameMap.mapIndex);
        Harness.readDialog();
        // Once the opening dialog is closed, fire is not the key this tutorial stage waits for, so
        // the panel shows a hint instead.
        Harness.press(-5);
        assertTrue("a wrong key shows the hint", screen.panel.text.toString().startsWith("小手别乱动"));
        Harness.playTutorial();
        assertEquals(-1, screen.tutorialStage);
        assertEquals(0, screen.gameMap.mapIndex);
        // The finished tutorial leaves statusFlags[0] with 1 in its upper 16 bits and 3 in its
        // lower 16 bits, which is 65539.
        assertEquals(1 << 16 | 3, GameScreen.statusFlags[0]);
    }

    @Test
    public void walkingIsStoppedByEdgesTerrainAndSprites() {
        Harness.readDialog();
        BattleSprite player = screen.player;
        // Tiles are 24 px, so posX 96 is column 4, and seven ticks of a held key carry the player
        // exactly one tile.
        assertEquals(4 * 24, player.posX);
        Harness.hold(-4, 7);
        assertEquals(5 * 24, player.posX);
        // Thirty more ticks would cover four tiles, but map 16 is only 8 tiles wide, so the walk
        // ends at column 7.
        Harness.hold(-4, 30);
        assertEquals("the map's right edge", 7 * 24, player.posX);
        // Index 2 * 8 + 7 is row 2, column 7 of the 8-wide map; terrain 14 there blocks the upward
        // walk.
        screen.gameMap.tiles[2 * 8 + 7] = 14;
        Harness.hold(-1, 14);
        assertEquals("terrain 14", 3 * 24 + 23, player.posY);
        // 29 ticks would cover four tiles, but walking left from column 7 the player bumps into
        // the tutor and stops at column 4.
        Harness.hold(-3, 4 * 7 + 1);
        assertEquals("the tutor at 3, 3 stops the player and talks", 4 * 24, player.posX);
        assertEquals("交谈", screen.panel.state);
    }

    @Test
    public void everyLinkLeadsToItsPairBothWays() {
        // With no panel and the tutorial over, no dialog or tutorial key check can swallow the
        // step.
        screen.panel = null;
        screen.tutorialStage = -1;
        for (int[] link : MapCanvas.links) {
            for (int end = 0; end < 2; end++) {
                int from = link[end];
                // Each link end packs its tile as x << 16 | y; link[0] and link[1] are the two map
                // numbers.
                int x = link[2 + end] >> 16;
                int y = link[2 + end] & 0xFFFF;
                // The map is loaded first so that mapWidth belongs to this end's map when the key
                // is chosen.
                screen.gameMap.loadMap(from);
                int w = screen.gameMap.mapWidth / 24;
                // A link on column 0 is entered walking left, one on the last column walking
                // right, one on row 0 walking up, and any other walking down; for example x 0, y 5
                // gives -3, and the player starts on 1, 5.
                int key = x == 0 ? -3 : x == w - 1 ? -4 : y == 0 ? -1 : -2;
                screen.enterMap(from, x - (key == -3 ? -1 : key == -4 ? 1 : 0), y - (key == -1 ? -1 : key == -2 ? 1 : 0));
                // Without sprites, no role can block the step or start a talk.
                Harness.clearSprites();
                Harness.step(key);
                assertEquals(link[1 - end], screen.gameMap.mapIndex);
                // Arriving on the other map, the player must stand on the other end's tile.
                assertEquals(link[3 - end], screen.player.posX / 24 << 16 | screen.player.posY / 24);
            }
        }
    }

    @Test
    public void softKeyMenusOpenEachScreenAndClose() {
        Harness.readDialog();
        screen.tutorialStage = -1;
        Harness.press(-7, -1);
        assertEquals("up wraps to the last item, and 新手村 has no 地图", "任务", screen.menu.currentItem());
        Harness.press(-7);
        // Map 0 is used from here on, so the menu has five items, the fifth being 地图.
        screen.enterMap(0, 3, 2);
        String[] screens = {"状态", "技能", "物品", "任务", "地图"};
        for (int i = 0; i < screens.length; i++) {
            Harness.press(-7);
            // Item i is reached by pressing down i times from the first item.
            for (int j = 0; j < i; j++) {
                Harness.press(-2);
            }
            Harness.press(-5);
            assertEquals(screens[i], screen.panel.state);
            Harness.ticks(2);
            Harness.press(-7);
            assertNull(screen.panel);
        }
        Harness.press(-6, -5);
        assertEquals("帮助", screen.panel.state);
        // Closes help, reopens the left soft-key menu and chooses its second item.
        Harness.press(-7, -6, -2, -5);
        assertNull("主菜单 goes back to the title", screen.player);
        assertNotNull(screen.titleMenu);
    }

    @Test
    public void everyMapLoadsWithTheSizeOfItsRegion() {
        // Width and height in tiles of maps 0 to 16; for example map 3 is 20 by 30 tiles, so 480
        // by 720 px with 600 bytes in tiles.
        int[][] tiles = {{10, 20}, {20, 10}, {20, 10}, {20, 30}, {20, 20}, {20, 20}, {10, 20}, {25, 20},
                {20, 25}, {20, 10}, {10, 25}, {30, 20}, {20, 10}, {20, 10}, {20, 15}, {20, 15}, {8, 9}};
        for (int i = 0; i < tiles.length; i++) {
            screen.gameMap.loadMap(i);
            assertEquals(tiles[i][0] * 24, screen.gameMap.mapWidth);
            assertEquals(tiles[i][1] * 24, screen.gameMap.mapHeight);
            assertEquals(tiles[i][0] * tiles[i][1], screen.gameMap.tiles.length);
        }
    }

    @Test
    public void theViewFollowsThePlayerAndStaysInsideTheMap() {
        screen.panel = null;
        screen.tutorialStage = -1;
        // Map 11 is 30 by 20 tiles, 720 by 480 px.
        screen.enterMap(11, 0, 0);
        assertEquals(0, screen.gameMap.scrollX);
        assertEquals(0, screen.gameMap.scrollY);
        screen.enterMap(11, 29, 19);
        // The 176 px wide view is clamped at the right edge: 720 - 176 = 544.
        assertEquals(30 * 24 - 176, screen.gameMap.scrollX);
        assertEquals("the bottom row shows above the 33 px bar", 20 * 24 - 175, screen.gameMap.scrollY);
        screen.enterMap(11, 10, 10);
        Harness.clearSprites();
        Harness.hold(-3, 7);
        // One step left from column 10 puts the player at x 216, and the view is kept 72 px to its
        // left: 216 - 72 = 144.
        assertEquals(9 * 24 - 72, screen.gameMap.scrollX);
    }

    @Test
    public void scrollingDrawsWhatAFullRedrawDraws() {
        screen.enterMap(11, 10, 10);
        MapCanvas map = screen.gameMap;
        // Four tiles in distinct colours, and neighbouring tiles cycling through them, so any
        // column or row drawn in the wrong place changes the frame.
        map.tileImage = Image.createImage(4 * 24, 24);
        Graphics g = map.tileImage.getGraphics();
        for (int i = 0; i < 4; i++) {
            g.setColor(0x400000 * i + 0x30);
            g.fillRect(i * 24, 0, 24, 24);
        }
        for (int i = 0; i < map.tiles.length; i++) {
            map.tiles[i] = (byte) (i % 4);
        }
        // scrollX, scrollY, step, direction: left and up past the edge, then up and down with
        // scrollX % 24 above 16, where the strip takes nine columns.
        int[][] scrolls = {{5, 40, 8, Canvas.LEFT}, {0, 5, 8, Canvas.UP}, {20, 50, 8, Canvas.UP},
                {20, 40, 8, Canvas.DOWN}};
        for (int i = 0; i < scrolls.length; i++) {
            map.scrollX = scrolls[i][0];
            map.scrollY = scrolls[i][1];
            // A full redraw first, so that handleKey starts from a correct picture and only draws
            // the newly exposed strip.
            map.refresh(false);
            map.handleKey(scrolls[i][2], scrolls[i][3]);
            int[] scrolled = frame(map);
            map.refresh(false);
            // A second full redraw at the new scroll position must match the frame left by the
            // scroll, pixel for pixel.
            assertArrayEquals("scroll " + i, frame(map), scrolled);
        }
    }

    /**
     * Paints the map into a 176 by 208 image and returns its pixels for comparing.
     */
    private static int[] frame(MapCanvas map) {
        Image image = Image.createImage(176, 208);
        map.paintMenu(image.getGraphics());
        int[] pixels = new int[176 * 208];
        image.getRGB(pixels, 0, 176, 0, 0, 176, 208);
        return pixels;
    }
}
