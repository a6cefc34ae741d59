/*
 * Runs the game on one canvas: a thread calls tick under the canvas lock every 100 ms and then
 * repaints, while key presses go to the open panel first, then the open text menu, then the title
 * menu when no game is running, and otherwise to play. A null player means the title is up, and
 * endGame and newGame switch between the two. In play, playTick advances the player, acts on the
 * code its action returns (a talk, a bump hit or a skill), moves the monsters, removes dead
 * sprites, scrolls the view and follows map links. The static quest flags and capture indexes are
 * shared with other classes and are reset by newGame and enterMap.
 */
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import engine.ui.base.BaseCanvas;
import engine.ui.base.ScreenListener;

/**
 * 游戏主界面: the canvas that makes the title menu, the map, the sprites, the menus and the panels,
 * runs them on a 100 ms tick and hands each key press to whichever of them is open.
 */
public class GameScreen extends Canvas implements Runnable {
    /**
     * One flag per quest, eventFlags[id - 1] = 1 once it is done.
     */
    public static int[] eventFlags = new int[15];
    /**
     * Three quest slots of five ints: id << 16 | type, two targets, target levels, stage.
     */
    public static int[] statusFlags = new int[15];
    /**
     * Sprite index of the monster captured by 唤灵, or -1.
     */
    public static int targetIndex = -1;
    /**
     * Sprite index of the monster whose bump is aimed at the captured one, or -1.
     */
    public static int lastTargetIndex = -1;
    /**
     * Role names, indexed by kind - 51.
     */
    public static String[] roleNames = {"战斗导师", "村民", "商人", "铁匠", "族长", "村民", "长老", "王婆",
            "炎龙", "导师", "村民", "村长", "导师", "村民", "村民", "弟弟", "传送使"};

    /**
     * Monster sheets and their poisoned look, indexed by kind - 1.
     */
    public Image[] spriteImages = new Image[13];
    public Image[] paletteSprites = new Image[13];

    /**
     * Used only to exit when the title menu's 退出 is chosen.
     */
    private TheMidlet midlet;
    /**
     * Read by the tick thread on each loop and cleared by release, so the loop ends after its
     * current pass.
     */
    volatile boolean running;
    /**
     * Counts ticks; frame % 10 is passed to every sprite tick, and frame % 3 paces wandering
     * monsters to one new step every third tick.
     */
    private int frame;

    /**
     * The sheets are loaded once in the constructor; any of them is null if its file failed to
     * load.
     */
    private Image tileImage;
    private Image playerSheet;
    private Image roleSheet;
    private Image effectSheet;
    private Image itemIcons;
    private Image iconSheet;
    private Image keyDigits;
    private Image portrait;
    private Image titleSheet;

    //标题菜单
    ImageMenu titleMenu;
    //打开的面板, 文字菜单
    GamePanel panel;
    /**
     * The open text menu, opened by the soft keys or the merchant; the game stands still while it
     * is open.
     */
    MapCanvas menu;
    MapCanvas gameMap;
    /**
     * Null on the title screen and after death; keyPressed, tick and paint all branch on it.
     */
    BattleSprite player;
    /**
     * Indexed like the map's six-int sprite records; a removed sprite leaves a null slot, so
     * indexes kept in targetIndex and the map overlay stay valid.
     */
    BattleSprite[] sprites;

    /**
     * The arrow key being held, or 0; it starts a new step each time the player is idle.
     */
    private int heldKey;
    /**
     * The way of the step in progress, so a step still finishes after its key is released.
     */
    private int walkKey;
    /**
     * Links are checked only when the player stands idle on a tile other than this one.
     */
    private int lastTile;
    /**
     * Ticks the status message has been shown; it is cleared after 30 ticks, about three seconds.
     */
    private int messageTimer;
    /**
     * The role kind whose talk is open; its service follows when the talk closes.
     */
    private int talkKind;
    /**
     * Tutorial stage 0 to 6, or -1 once it is over.
     */
    int tutorialStage = -1;
    /**
     * The tutor line open in the panel, or -1; closePanel uses it to tell a tutor line from a
     * role's talk.
     */
    private int shownLine = -1;
    /**
     * One bit per arrow key, bit -keyCode - 1, so codes -1 to -4 set bits 0 to 3 and 15 means all
     * four ways were walked.
     */
    private int walkedWays;
    /**
     * Set when the left soft key menu opens and checked at tutorial stage 1; rightMenuSeen does
     * the same for stage 2.
     */
    private boolean leftMenuSeen;
    private boolean rightMenuSeen;

    /**
     * Registers itself as BaseCanvas.screen so requestRepaint reaches it, loads every sheet plus
     * m1 to m13 and p1 to p13, and opens the title; the tick thread only starts with startThread.
     */
    public GameScreen(TheMidlet midlet) {
        this.midlet = midlet;
        setFullScreenMode(true);
        BaseCanvas.screen = this;
        tileImage = loadImage("/tiles.png");
        playerSheet = loadImage("/player.png");
        roleSheet = loadImage("/roles.png");
        effectSheet = loadImage("/effect.png");
        itemIcons = loadImage("/items.png");
        iconSheet = loadImage("/icons.png");
        keyDigits = loadImage("/keys.png");
        portrait = loadImage("/portrait.png");
        titleSheet = loadImage("/title.png");
        for (int i = 0; i < 13; i++) {
            spriteImages[i] = loadImage("/m" + (i + 1) + ".png");
            paletteSprites[i] = loadImage("/p" + (i + 1) + ".png");
        }
        showTitle();
    }

    /**
     * Prints the failure and returns null instead of throwing, so one missing file does not stop
     * the screen from being built.
     */
    private static Image loadImage(String path) {
        try {
            return Image.createImage(path);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * running is set before the thread starts so that run enters its loop.
     */
    public void startThread() {
        running = true;
        new Thread(this).start();
    }

    /**
     * tick runs under this lock, like keyPressed and paint, so keys and painting never see half a
     * tick; the sleep fills the rest of 100 ms, e.g. a 30 ms tick sleeps 70 ms and a 120 ms tick
     * sleeps 1 ms.
     */
    public void run() {
        while (running) {
            long start = System.currentTimeMillis();
            synchronized (this) {
                tick();
            }
            repaint();
            long rest = 100 - (System.currentTimeMillis() - start);
            try {
                Thread.sleep(rest > 0 ? rest : 1);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /**
     * 释放系统资源
     */
    public synchronized void release() {
        // Stops the loop, frees the game's sounds and map, then releases whichever of the three
        // parts exist.
        running = false;
        endGame();
        ScreenListener[] parts = {titleMenu, panel, menu};
        for (int i = 0; i < parts.length; i++) {
            if (parts[i] != null) {
                parts[i].release();
            }
        }
        titleMenu = null;
        panel = null;
        menu = null;
    }

    // ---- Title ----

    void showTitle() {
        // Any game in progress is dropped first, so the title always appears with a null player.
        endGame();
        panel = null;
        menu = null;
        titleMenu = new ImageMenu(58, 60, titleSheet, new String[]{"开始游戏", "帮助", "关于", "退出"}, this);
    }

    void endGame() {
        if (player != null) {
            // Each skill sound is released before the player itself; clearing player is what
            // returns keys, ticks and paint to title mode.
            for (int i = 0; i < player.effects.length; i++) {
                player.effects[i].release();
            }
            player.release();
        }
        if (gameMap != null) {
            gameMap.release();
        }
        player = null;
        gameMap = null;
        sprites = null;
    }

    /**
     * Called back by the title menu and by the text menus with themselves.
     */
    public void handleDialogResult(BaseCanvas source) {
        // On the title, 开始游戏 opens the 开场 panel, whose end starts newGame, and the other labels
        // open a panel of the same name; a menu choice clears menu before acting, so 主菜单 goes to
        // the title and any other item opens the panel it names.
        if (source == titleMenu) {
            String label = titleMenu.currentLabel();
            if (label.equals("退出")) {
                midlet.exit();
            } else {
                openPanel(label.equals("开始游戏") ? "开场" : label);
            }
        } else if (source == menu) {
            String item = menu.currentItem();
            menu = null;
            if (item.equals("主菜单")) {
                showTitle();
            } else {
                openPanel(item);
            }
        }
    }

    /**
     * Replaces any open panel; player may be null here while the title is up.
     */
    private void openPanel(String screen) {
        panel = new GamePanel(player, screen, portrait, itemIcons, keyDigits, iconSheet);
    }

    /**
     * Each row is the default font height plus 4, with 14 more for the frame: a 16 pixel font
     * gives two rows a height of 54.
     */
    private void openMenu(String[] items, int x) {
        menu = new MapCanvas(this);
        menu.setItems(items);
        int rowHeight = Font.getDefaultFont().getHeight() + 4;
        menu.setArea(x, 20, 72, items.length * rowHeight + 14);
    }

    // ---- New game, maps ----

    void newGame() {
        // Quest flags are zeroed and every map state keeps its upper half, the map number that
        // teleport matches, while its lower half is cleared before bit 0 of the first entry is
        // set.
        endGame();
        panel = null;
        for (int i = 0; i < 15; i++) {
            eventFlags[i] = 0;
            statusFlags[i] = 0;
        }
        for (int i = 0; i < MapCanvas.mapStates.length; i++) {
            MapCanvas.mapStates[i] &= 0xFFFF0000;
        }
        MapCanvas.mapStates[0] |= 1;
        gameMap = new MapCanvas(tileImage);
        // The player is kind 0 with sprite index -1 at level 1, and its seven skill sounds load
        // from s0.mid to s6.mid.
        player = new BattleSprite(0, -1, gameMap, playerSheet, true, 1);
        player.spriteSheet = effectSheet;
        player.effects = new Skill[7];
        for (int i = 0; i < 7; i++) {
            player.effects[i] = new Skill("/s" + i + ".mid", "audio/midi");
        }
        heldKey = 0;
        walkedWays = 0;
        leftMenuSeen = false;
        rightMenuSeen = false;
        // The game starts on map 16 at tile 4, 3 with the first tutor line.
        enterMap(16, 4, 3);
        tutorialStage = 0;
        showLine(0);
    }

    /**
     * Loads map mapNo with its monsters and roles and puts the player on tile x, y.
     */
    void enterMap(int mapNo, int x, int y) {
        // Each sprite record is six ints: kind, tile x, tile y and level at indexes 0 to 3. The
        // count comes from the record offsets, e.g. offsets 60 and 138 give 23 - 10 = 13 sprites.
        // Kinds under 50 use their own monster sheet, kind 1 using spriteImages[0], and the rest
        // share the role sheet. posY is the tile's bottom row, tile * 24 + 23.
        gameMap.loadMap(mapNo);
        // A capture never survives a map change.
        targetIndex = -1;
        lastTargetIndex = -1;
        int count = MapCanvas.offsets[1][mapNo + 1] / 6 - MapCanvas.offsets[1][mapNo] / 6;
        sprites = new BattleSprite[count];
        for (int i = 0; i < count; i++) {
            int kind = gameMap.gateData[i * 6];
            Image image = kind < 50 ? spriteImages[kind - 1] : roleSheet;
            BattleSprite sprite = new BattleSprite(kind, i, gameMap, image, false, gameMap.gateData[i * 6 + 3]);
            sprite.spriteSheet = effectSheet;
            sprite.moveTo(gameMap.gateData[i * 6 + 1] * 24, gameMap.gateData[i * 6 + 2] * 24 + 23, i);
            sprites[i] = sprite;
        }
        player.actionState = 0;
        player.moveTo(x * 24, y * 24 + 23, -1);
        // Setting lastTile here keeps an arrival on a link tile from sending the player straight
        // back.
        lastTile = player.getTileIndex();
        follow();
        gameMap.refresh(false);
    }

    /**
     * Scrolls the view so that it keeps the player, drawing only the uncovered strip.
     */
    private void follow() {
        // The player is kept near 72, 119 in a 176 by 175 view, clamped to the map: posX 300 on a
        // 480 wide map gives min(228, 304) = 228. The difference to the current scroll is passed
        // as a pixel count with its direction.
        int x = Math.max(0, Math.min(player.posX - 72, gameMap.mapWidth - 176));
        int y = Math.max(0, Math.min(player.posY - 119, gameMap.mapHeight - 175));
        if (x > gameMap.scrollX) {
            gameMap.handleKey(x - gameMap.scrollX, RIGHT);
        } else if (x < gameMap.scrollX) {
            gameMap.handleKey(gameMap.scrollX - x, LEFT);
        }
        if (y > gameMap.scrollY) {
            gameMap.handleKey(y - gameMap.scrollY, DOWN);
        } else if (y < gameMap.scrollY) {
            gameMap.handleKey(gameMap.scrollY - y, UP);
        }
    }

    /**
     * On a links tile, goes to the other map of that row and its paired tile.
     */
    private void checkLinks() {
        // Each link row holds two map numbers and then their two tiles packed as x << 16 | y; a
        // match on end 0 goes to map link[1] at tile link[3], and a match on end 1 goes to the
        // reverse.
        int x = player.posX / 24;
        int y = player.posY / 24;
        for (int i = 0; i < MapCanvas.links.length; i++) {
            int[] link = MapCanvas.links[i];
            for (int end = 0; end < 2; end++) {
                if (link[end] == gameMap.mapIndex && link[2 + end] == (x << 16 | y)) {
                    enterMap(link[1 - end], link[3 - end] >> 16, link[3 - end] & 0xFFFF);
                    return;
                }
            }
        }
    }

    /**
     * The arrival used sits at the same index as the map state whose upper half is mapNo;
     * arrival[1] is the facing, and the table turns facing -1, -2, -3 or -4 into direction 1, 0, 3
     * or 2.
     */
    private void teleport(int mapNo) {
        for (int i = 0; i < MapCanvas.mapStates.length; i++) {
            if (MapCanvas.mapStates[i] >> 16 == mapNo) {
                int[] arrival = gameMap.arrivals[i];
                enterMap(mapNo, arrival[0] >> 16, arrival[0] & 0xFFFF);
                player.facing = arrival[1];
                player.direction = new int[]{1, 0, 3, 2}[-arrival[1] - 1];
            }
        }
    }

    // ---- Talks and the tutorial ----

    private void talk(int kind) {
        // talkKind is kept so that closePanel opens this role's service once the talk ends; kind
        // 67 uses portrait offset 0, and the others use their sprite offset times 27.
        talkKind = kind;
        openPanel("交谈");
        panel.showText(kind, roleSheet, kind == 67 ? 0 : BattleSprite.spriteOffsets[kind - 51] * 27, true);
    }

    /**
     * Shows line n of the battle tutor: a stage, or a hint from 7 on.
     */
    private void showLine(int n) {
        // 16 << 16 | n packs the tutor's text id with the line, and the portrait is the first
        // role's, 战斗导师.
        shownLine = n;
        openPanel("交谈");
        panel.showText(16 << 16 | n, roleSheet, BattleSprite.spriteOffsets[0] * 27, false);
    }

    /**
     * Stage 0 needs all four ways walked, stages 1 and 2 the two soft key menus, stage 3 a filled
     * sixth quick slot, stage 4 all three equipment slots, and stage 5 the first quick slot
     * holding 49 << 16 | 0; stage 6 is never done here.
     */
    private boolean stageDone() {
        switch (tutorialStage) {
            case 0:
                return walkedWays == 15;
            case 1:
                return leftMenuSeen;
            case 2:
                return rightMenuSeen;
            case 3:
                return player.quickSlots[5] != 0;
            case 4:
                return player.equipment[0][0] != 0 && player.equipment[1][0] != 0 && player.equipment[2][0] != 0;
            case 5:
                return player.quickSlots[0] == (49 << 16 | 0);
        }
        return false;
    }

    /**
     * Back in play after a panel or a menu: the tutorial moves on, or with hint repeats its hint.
     */
    private void backToPlay(boolean hint) {
        if (tutorialStage < 0 || tutorialStage == 6) {
            return;
        }
        if (stageDone()) {
            tutorialStage++;
            showLine(tutorialStage);
        } else if (hint && tutorialStage >= 3) {
            showLine(tutorialStage + 7);
        }
    }

    private void closePanel() {
        // The panel's state and first recipe row are read before the panel is dropped.
        String screen = panel.state;
        int[] firstQuest = panel.recipes[0];
        panel = null;
        if (player == null) {
            if (screen.equals("开场")) {
                newGame();
            }
        } else if (shownLine >= 0) {
            int line = shownLine;
            shownLine = -1;
            if (line == 6) {
                // The tutor's last line hands over quest 1 and sends the player to 王婆.
                tutorialStage = -1;
                // Quest slot 0 gets id 1 with the first recipe row's type, its targets and levels
                // go to slots 1 to 3, and slot 4, the stage, starts at 1.
                statusFlags[0] = 1 << 16 | firstQuest[0];
                for (int i = 1; i < 4; i++) {
                    statusFlags[i] = firstQuest[i];
                }
                statusFlags[4] = 1;
                enterMap(0, 4, 10);
            } else {
                backToPlay(false);
            }
        } else if (talkKind != 0) {
            int kind = talkKind;
            talkKind = 0;
            // Once eventFlags[10] is set, any talk opens the 结束 panel instead of a role's service.
            if (eventFlags[10] == 1) {
                openPanel("结束");
            } else if (kind == 60 || kind == 63) {
                openPanel("学习");
            } else if (kind == 53) {
                openMenu(new String[]{"买", "卖"}, 100);
            } else if (kind == 54) {
                openPanel("打造");
            } else if (kind == 67) {
                openPanel("传送");
            }
        } else {
            backToPlay(true);
        }
    }

    // ---- Keys ----

    protected synchronized void keyPressed(int keyCode) {
        // getGameAction throws for codes that map to no action, so action stays 0 for them.
        int action = 0;
        try {
            action = getGameAction(keyCode);
        } catch (IllegalArgumentException e) {
            // A key with no game action.
        }
        if (panel != null) {
            int result = panel.handleKey(keyCode, action);
            // A panel result of 1000 or more carries a map number, e.g. 1003 teleports to map 3; 1
            // closes the panel.
            if (result >= 1000) {
                panel = null;
                teleport(result - 1000);
            } else if (result == 1) {
                closePanel();
            }
        } else if (menu != null) {
            // The right soft key closes a menu without a choice and may show the tutorial's hint.
            if (keyCode == -7) {
                menu = null;
                backToPlay(true);
            } else {
                menu.handleKey(keyCode, action);
            }
        } else if (player == null) {
            titleMenu.handleKey(keyCode, action);
        } else {
            playKey(keyCode);
        }
        repaint();
    }

    protected synchronized void keyReleased(int keyCode) {
        // Releasing some other key does not stop a walk.
        if (keyCode == heldKey) {
            heldKey = 0;
        }
    }

    private void playKey(int keyCode) {
        // Codes -1 to -4 are taken as the four arrows.
        boolean arrow = keyCode <= -1 && keyCode >= -4;
        if (tutorialStage >= 0) {
            // While the tutorial runs, stage 0 accepts only arrows, stage 1 only the left soft key
            // and later stages only the right one; any other key shows the hint line stage + 7 and
            // does nothing else.
            int wanted = tutorialStage == 1 ? -6 : -7;
            if (tutorialStage == 0 ? !arrow : keyCode != wanted) {
                showLine(tutorialStage + 7);
                return;
            }
            if (arrow) {
                walkedWays |= 1 << (-keyCode - 1);
            }
        }
        if (arrow) {
            heldKey = keyCode;
        } else if (keyCode == -6) {
            leftMenuSeen = true;
            openMenu(new String[]{"帮助", "主菜单"}, 4);
        } else if (keyCode == -7) {
            rightMenuSeen = true;
            // mapRegions has no region for 新手村 (map 16).
            openMenu(gameMap.mapIndex == 16 ? new String[]{"状态", "技能", "物品", "任务"}
                    : new String[]{"状态", "技能", "物品", "任务", "地图"}, 100);
        } else if (keyCode >= 49 && keyCode <= 54 && player.actionState == 0 && player.animFrame == 0) {
            player.updateAction(keyCode, -1);
        }
    }

    // ---- Tick ----

    synchronized void tick() {
        frame++;
        if (panel != null) {
            // When a panel reports its end, the 开场 panel starts a game and any other panel returns
            // to the title.
            if (panel.updateTick() == 1) {
                if (panel.state.equals("开场")) {
                    newGame();
                } else {
                    showTitle();
                }
            }
        } else if (menu == null && player != null) {
            playTick();
        }
    }

    private void playTick() {
        int result = -1;
        // A step or action in progress goes on in walkKey's way, and a new one starts only from
        // idle with a key held.
        if (player.actionState != 0 || player.animFrame != 0) {
            result = player.updateAction(walkKey, -1);
        } else if (heldKey != 0) {
            walkKey = heldKey;
            result = player.updateAction(walkKey, -1);
        }
        // Codes from -51 down to just above -1000000 mean a role was reached, e.g. -53 opens the
        // talk of kind 53.
        if (result <= -51 && result > -1000000) {
            talk(-result);
            return;
        }
        // Code 1 once the player is idle again is a finished bump, hitting the sprite whose index
        // is in the low half of hitSprite; codes 3 to 9 cast skills 0 to 6.
        if (result == 1 && player.actionState == 0) {
            int index = gameMap.hitSprite & 0xFFFF;
            if (index < sprites.length && sprites[index] != null) {
                player.attackTarget(sprites[index], 0);
            }
        } else if (result >= 3 && result <= 9) {
            player.castSkill(result - 3, sprites, true, this);
        }
        player.tick(player, frame % 10, sprites, this);
        for (int i = 0; i < sprites.length; i++) {
            BattleSprite sprite = sprites[i];
            if (sprite == null) {
                continue;
            }
            sprite.tick(player, frame % 10, sprites, this);
            if (sprite.actionState == -1) {
                remove(i);
            } else if (sprite.kind < 50 || sprite.kind > 100) {
                // Monsters and the captured one move; roles stand still.
                moveSprite(i);
            }
        }
        // A dead player ends the game at once, after the sprites' tick.
        if (player.actionState == -1) {
            showTitle();
            return;
        }
        follow();
        // Links are followed only when a step has ended on a new tile.
        if (player.animFrame == 0 && player.actionState == 0 && player.getTileIndex() != lastTile) {
            lastTile = player.getTileIndex();
            checkLinks();
        }
        if (player.statusMessage.length() > 0 && ++messageTimer > 30) {
            player.statusMessage = "";
            messageTimer = 0;
        }
        // Stage 0 can end without a panel closing, so it is checked here once all four ways are
        // walked and the step is over.
        if (tutorialStage == 0 && stageDone() && player.animFrame == 0) {
            backToPlay(false);
        }
    }

    /**
     * A dead monster goes to the player's kill; it and a dead captured one leave the map.
     */
    private void remove(int index) {
        // Only monsters, kind under 50, count as kills; a dead captured one just leaves the map.
        if (sprites[index].kind < 50) {
            player.onKill(sprites[index]);
        }
        if (index == targetIndex) {
            targetIndex = -1;
        }
        // Overlay cells still pointing at this index are set to -10, so no later hit lands on the
        // removed sprite.
        for (int i = 0; i < gameMap.overlay.length; i++) {
            if (gameMap.overlay[i] == index) {
                gameMap.overlay[i] = -10;
            }
        }
        sprites[index] = null;
    }

    /**
     * One tick of a monster, or of the captured one: it goes on with its step or bump, turns on
     * what it reaches, or wanders inside its area.
     */
    private void moveSprite(int index) {
        // When a bump ends, the captured one (kind over 100) hits whatever sprite fills the cell
        // ahead, and a monster hits the player, or the captured one if its bump was aimed at it; a
        // sprite never hits itself.
        BattleSprite sprite = sprites[index];
        if (sprite.actionState != 0 || sprite.animFrame != 0) {
            if (sprite.updateAction(sprite.facing, index) == 1 && sprite.actionState == 0) {
                BattleSprite target = player;
                if (sprite.kind > 100) {
                    int hit = gameMap.getTile(sprite.getNeighborX(sprite.facing, sprite.moveSpeed, true),
                            sprite.getNeighborY(sprite.facing, sprite.moveSpeed, true), true);
                    target = hit >= 0 && hit < sprites.length ? sprites[hit] : null;
                } else if (lastTargetIndex == index && targetIndex >= 0) {
                    target = sprites[targetIndex];
                    lastTargetIndex = -1;
                }
                if (target != null && target != sprite) {
                    sprite.meleeAttack(target);
                }
            }
            return;
        }
        BattleSprite target = null;
        // The captured one chases the last monster in the array it can reach, and otherwise
        // follows the player once they are more than 48 pixels, two tiles, apart.
        if (sprite.kind > 100) {
            for (int i = 0; i < sprites.length; i++) {
                if (sprites[i] != null && sprites[i].kind < 50 && sprites[i].canTarget(0, sprite) == 1) {
                    target = sprites[i];
                }
            }
            if (target == null && Math.abs(player.posX - sprite.posX) + Math.abs(player.posY - sprite.posY) > 48) {
                target = player;
            }
        } else if (sprite.canTarget(0, player) == 1) {
            target = player;
        } else if (targetIndex >= 0 && sprite.canTarget(0, sprites[targetIndex]) == 1) {
            target = sprites[targetIndex];
        }
        int direction;
        if (target != null) {
            // The larger gap chooses the way, and a tie goes to the vertical: dx 30 and dy -10
            // give -4, to the right.
            int dx = target.posX - sprite.posX;
            int dy = target.posY - sprite.posY;
            direction = Math.abs(dx) > Math.abs(dy) ? (dx > 0 ? -4 : -3) : (dy > 0 ? -2 : -1);
        } else if (frame % 3 == 0) {
            direction = sprite.pickDirection();
        } else {
            return;
        }
        // A step starts only when evaluateTile for that way does not return 14.
        if (sprite.evaluateTile(direction, index) != 14) {
            sprite.updateAction(direction, index);
        }
    }

    // ---- Paint ----

    protected synchronized void paint(Graphics g) {
        // The whole screen is cleared to black each paint before anything is drawn.
        g.setClip(0, 0, getWidth(), getHeight());
        g.setColor(0);
        g.fillRect(0, 0, getWidth(), getHeight());
        // The panels measure their text in the small font.
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        if (player == null) {
            if (panel != null) {
                panel.render(g);
            } else if (titleMenu != null) {
                titleMenu.paintMenu(g);
                // The sheet is art without text, so the labels are written over its rows.
                g.setClip(0, 0, getWidth(), getHeight());
                // Labels are centred at x 88, half of the 176 pixel screen, one row apart from y
                // 64; the selected label is yellow.
                for (int i = 0; i < titleMenu.labels.length; i++) {
                    g.setColor(i == titleMenu.selected ? 0xFFFF00 : 0xFFFFFF);
                    g.drawString(titleMenu.labels[i], 88, 64 + i * titleMenu.itemHeight, Graphics.TOP | Graphics.HCENTER);
                }
            }
            return;
        }
        // Only the 交谈 panel is drawn over the map; every other panel covers it.
        if (panel == null || panel.state.equals("交谈")) {
            drawPlay(g);
        }
        if (panel != null) {
            panel.render(g);
        }
        if (menu != null) {
            menu.paintMenu(g);
        }
    }

    /**
     * Draw order sets layering: map, monsters and roles, player, skill effects, item bar, then the
     * bars and text on top.
     */
    private void drawPlay(Graphics g) {
        gameMap.paintMenu(g);
        for (int i = 0; i < sprites.length; i++) {
            if (sprites[i] != null) {
                sprites[i].render(g);
            }
        }
        player.render(g);
        player.drawSkillEffects(g, this);
        GamePanel.drawInventoryBar(g, 13, 180, player, itemIcons, keyDigits, iconSheet, true);
        g.setClip(0, 0, 176, 208);
        g.setColor(0xFF0000);
        // The health bar is 50 pixels at full health and never negative: 30 of 60 gives 25 pixels.
        g.fillRect(2, 2, 50 * Math.max(player.health, 0) / player.computeMaxHealth(), 4);
        g.setColor(0x0000FF);
        // Mana draws at half width, so 100 mana gives 50 pixels.
        g.fillRect(2, 7, player.mana / 2, 4);
        g.setColor(0xFFFFFF);
        g.drawString(player.health + "/" + player.computeMaxHealth() + " 怒" + player.mana, 56, 0, Graphics.TOP | Graphics.LEFT);
        if (player.statusMessage.length() > 0) {
            g.drawString(player.statusMessage, 2, 172, Graphics.BOTTOM | Graphics.LEFT);
        }
    }
}
