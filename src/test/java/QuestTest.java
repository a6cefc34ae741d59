/*
 * Tests the roles of the first village, map 0: quests, the tutor, the merchant, the smith, the
 * teleporter, the ending and dialog branches. Before each test a new game is started from the
 * title, its tutorial is played and the player is put on tile 3, 2 of map 0. talkTo puts the
 * player below a role and steps up into it. Quest progress lives in the static
 * GameScreen.eventFlags and statusFlags, which several tests write directly to skip ahead.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class QuestTest {
    static GameScreen screen;
    BattleSprite player;

    @BeforeClass
    public static void start() throws Exception {
        screen = Harness.start();
    }

    @Before
    public void inTheFirstVillage() {
        // A fixed seed makes random outcomes, such as forging, the same on every run.
        BattleSprite.random.setSeed(3);
        player = Harness.play(0, 3, 2);
    }

    @Test
    public void questsStartAdvanceAndCompleteWithTheirRewards() {
        int gold = player.gold;
        Harness.talkTo(0, 4, 8);
        assertEquals("quest 1 done at 王婆", 1, GameScreen.eventFlags[0]);
        assertEquals(gold + 50, player.gold);
        Harness.talkTo(0, 4, 8);
        assertEquals("a new quest opens 任务", "任务", screen.panel.state);
        // Quest 2 is now active: 2 in the upper 16 bits of statusFlags[0] and 1 in the lower.
        assertEquals(2 << 16 | 1, GameScreen.statusFlags[0]);
        Harness.press(-7);
        // Writing 1 << 16 into statusFlags[1] meets quest 2's goal, so the next talk completes it.
        GameScreen.statusFlags[1] = 1 << 16;
        Harness.talkTo(0, 4, 8);
        assertEquals(1, GameScreen.eventFlags[1]);
        assertEquals(0, GameScreen.statusFlags[0]);
        // 50 gold for quest 1 and 100 for quest 2.
        assertEquals(gold + 150, player.gold);
        assertTrue(player.statusMessage.indexOf(player.skills[0].getItemName(401)) >= 0);
    }

    @Test
    public void theTutorTeaches() {
        player.level = 4;
        player.skillPoints = 10;
        Harness.talkTo(0, 2, 4);
        assertEquals("学习", screen.panel.state);
        // Down selects the second skill and the left soft key learns it for 5 of the 10 points.
        Harness.press(-2, -6);
        assertEquals(1, player.skills[1].level);
        assertEquals(5, player.skillPoints);
    }

    @Test
    public void theMerchantSellsAndBuys() {
        int gold = player.gold;
        Harness.talkTo(0, 7, 4);
        assertEquals("the merchant's quest comes first", "任务", screen.panel.state);
        // Closes the quest panel, then fire chooses the first trade option.
        Harness.press(-7, -5);
        assertEquals("买", screen.panel.state);
        Harness.press(-6, -7);
        assertEquals(gold - player.skills[0].getPrice(1), player.gold);
        // The low 16 bits of an inventory entry hold the count, here 10 before the purchase.
        assertEquals(11, player.inventory[0][0] & 0xFFFF);
        Harness.talkTo(0, 7, 4);
        Harness.press(-2, -5);
        assertEquals("卖", screen.panel.state);
        Harness.press(-6);
        assertEquals(gold - player.skills[0].getPrice(1) + player.skills[0].getSellPrice(1), player.gold);
        assertEquals(10, player.inventory[0][0] & 0xFFFF);
    }

    @Test
    public void theSmithForgesWithAMaterial() {
        // Three of item 401: the item number goes in the upper 16 bits and the count in the lower.
        player.addItem(new int[]{401 << 16 | 3, 0, 0, 0, 0, 0, 0});
        Harness.talkTo(0, 2, 12);
        Harness.press(-7);
        assertEquals("打造", screen.panel.state);
        for (int i = 0; i < 3; i++) {
            Harness.press(-6);
        }
        assertEquals("three stones used", 0, player.useItem(401));
        // The upper 16 bits of the first equipment slot hold the item number, which must now be
        // above 101.
        assertTrue(player.equipment[0][0] >> 16 > 101);
    }

    @Test
    public void theTeleporterTakesThePlayerToAnOpenVillage() {
        // Visiting map 6 first opens it as a teleport destination.
        screen.enterMap(6, 3, 7);
        screen.enterMap(0, 3, 2);
        int gold = player.gold;
        Harness.talkTo(0, 7, 12);
        assertEquals("传送", screen.panel.state);
        // The first destination is map 0, where the player already is, so nothing happens.
        Harness.press(-6);
        assertEquals("not to the map it is on", "传送", screen.panel.state);
        Harness.press(-2, -2, -6);
        assertEquals("水晶部落 is not open yet", "传送", screen.panel.state);
        // The fare is level * 10 gold, so this is one gold short.
        player.gold = player.level * 10 - 1;
        Harness.press(-1, -6);
        assertEquals("not without the fare", "传送", screen.panel.state);
        player.gold = gold;
        Harness.press(-6);
        assertNull(screen.panel);
        assertEquals(6, screen.gameMap.mapIndex);
        assertEquals(3 * 24, player.posX);
        // facing holds the key code of the direction, -3 for left.
        assertEquals(-3, player.facing);
        assertEquals(gold - player.level * 10, player.gold);
    }

    @Test
    public void completingTheLastFightRunsTheEndingAndThenTheTitle() {
        for (int quest : new int[]{6, 9, 10}) {
            // eventFlags is indexed by quest number minus one.
            GameScreen.eventFlags[quest - 1] = 1;
        }
        GameScreen.statusFlags[0] = 11 << 16 | 1;
        GameScreen.statusFlags[1] = 13 << 16;
        GameScreen.statusFlags[2] = 0;
        GameScreen.statusFlags[3] = 60 << 16;
        Harness.talkTo(10, 5, 20);
        assertEquals("结束", screen.panel.state);
        Harness.press(-7);
        assertEquals("the ending ignores the soft key", "结束", screen.panel.state);
        // The ending plays on ticks until it drops the player and shows the title again.
        for (int i = 0; i < 1000 && screen.player != null; i++) {
            screen.tick();
        }
        assertNull(screen.player);
        assertNotNull(screen.titleMenu);
    }

    @Test
    public void dialogBranchesAndAFullInventory() {
        // Each getDialogText call with a role number also moves quest state on, so repeated calls
        // for role 58 return successive lines.
        GamePanel panel = new GamePanel(player, "交谈", null, null, null, null);
        assertEquals("no quest of its own", "你好！见到你真高兴！\n", panel.getDialogText(61));
        assertEquals("quest 4 waits for quest 3", "啊,勇士,见到你真高兴\n", panel.getDialogText(62));
        assertEquals("quest 1 completed", "\n", panel.getDialogText(58));
        assertEquals(1, GameScreen.eventFlags[0]);
        assertTrue("quest 2 started", panel.getDialogText(58).startsWith("你是长老推荐的人"));
        assertEquals("拜托你的事情完成得怎样了,勇士?\n", panel.getDialogText(58));
        assertEquals("ten kills still to go", 0, GameScreen.eventFlags[1]);
        GameScreen.statusFlags[1] = 1 << 16;
        // Forty stacks of item 102 fill the inventory, so the reward for quest 2 cannot be handed
        // out and no flag changes.
        for (int i = 0; i < 40; i++) {
            player.addItem(new int[]{102 << 16 | 1, 0, 0, 0, 0, 0, 0});
        }
        assertEquals("你身上的物品太多了,请清理一下。\n", panel.getDialogText(58));
        assertEquals(0, GameScreen.eventFlags[1]);
        assertEquals(2 << 16 | 1, GameScreen.statusFlags[0]);
    }
}
