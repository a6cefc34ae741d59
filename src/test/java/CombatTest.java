/*
 * JUnit tests that play combat through the real GameScreen, which Harness starts once for the
 * class and the tests drive with ticks, key presses and held keys. Before each test the random
 * source is seeded with 7 and the player is put on map 1 at tile 3, 2, facing left towards the
 * only sprite kept, the monster at tile 2, 2. Quest flags are static and shared, so the tests that
 * check quest counters set them first.
 */
import static org.junit.Assert.*;

import javax.microedition.media.Player;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class CombatTest {
    /**
     * Static because the screen is started once for all tests in the class.
     */
    static GameScreen screen;
    BattleSprite player;
    /** Sprite 0 of 幽悠谷 (map 1): a level 1 血蠕虫 (kind 1) whose area starts at tile 2, 2. */
    BattleSprite monster;

    @BeforeClass
    public static void start() throws Exception {
        screen = Harness.start();
    }

    @Before
    public void nextToAMonster() {
        // A fixed seed makes wandering, critical hits and drops repeat on every run.
        BattleSprite.random.setSeed(7);
        player = Harness.play(1, 3, 2);
        Harness.keepOnly(0);
        monster = screen.sprites[0];
        // Facing -3 is left, and direction 3 is what teleport's table pairs with it.
        player.facing = -3;
        player.direction = 3;
    }

    @Test
    public void monstersComeFromTheMapsRecordsAndWalkInsideTheirAreas() {
        screen.enterMap(1, 19, 4);
        assertEquals(13, screen.sprites.length);
        int level1Worms = 0;
        for (int i = 0; i < 13; i++) {
            BattleSprite sprite = screen.sprites[i];
            assertEquals(screen.gameMap.gateData[i * 6], sprite.kind);
            // The map's overlay holds each sprite's index on its tile.
            assertEquals(i, screen.gameMap.getTile(sprite.posX, sprite.posY, true));
            if (sprite.kind == 1 && sprite.level == 1) {
                level1Worms++;
            }
        }
        assertEquals("quest 2 needs ten", 10, level1Worms);
        int[] startX = new int[13];
        for (int i = 0; i < 13; i++) {
            // x + y * 1000 packs both coordinates into one int that changes if either does, while
            // x stays under 1000.
            startX[i] = screen.sprites[i].posX + screen.sprites[i].posY * 1000;
        }
        Harness.ticks(100);
        int moved = 0;
        for (int i = 0; i < 13; i++) {
            BattleSprite sprite = screen.sprites[i];
            assertTrue(sprite.isInBounds(sprite.posX, sprite.posY, i));
            moved += startX[i] != sprite.posX + sprite.posY * 1000 ? 1 : 0;
        }
        assertTrue(moved > 0);
    }

    @Test
    public void bumpsKillAMonsterForExperienceLootAndTheQuestCounter() {
        // Quest slot 0 is id 2 of type 1, slot 1 asks for ten of kind 1, and slot 3 sets level 1
        // for it.
        GameScreen.statusFlags[0] = 2 << 16 | 1;
        GameScreen.statusFlags[1] = 1 << 16 | 10;
        GameScreen.statusFlags[3] = 1 << 16;
        player.skills[6].dropChance = 100;
        int gold = player.gold;
        int monsterGold = monster.gold;
        // Up to 60 rounds of holding left for 12 ticks, each bumping into the monster, until its
        // slot is emptied.
        for (int i = 0; i < 60 && screen.sprites[0] != null; i++) {
            Harness.hold(-3, 12);
        }
        assertNull(screen.sprites[0]);
        // The monster's old cell holds -10 once it is removed.
        assertEquals(-10, screen.gameMap.getTile(2 * 24, 2 * 24, true));
        assertEquals(3, player.experience);
        assertEquals(gold + monsterGold, player.gold);
        assertEquals(9, GameScreen.statusFlags[1] & 0xFFFF);
        assertTrue(player.statusMessage.startsWith("获得 "));
    }

    @Test
    public void aMonsterInReachHitsThePlayer() {
        int max = player.computeMaxHealth();
        for (int i = 0; i < 300 && player.health == max; i++) {
            screen.tick();
        }
        assertTrue(player.health < max);
    }

    @Test
    public void aCriticalHitDoublesTheBlow() {
        // Resetting the seed repeats the same roll, so with equipment[0][4] at 100 as the only
        // change the blow must double.
        BattleSprite.random.setSeed(1);
        int blow = player.attackTarget(monster, 0);
        assertTrue(blow > 0);
        player.equipment[0][4] = 100;
        BattleSprite.random.setSeed(1);
        assertEquals(2 * blow, player.attackTarget(monster, 0));
    }

    @Test
    public void aSkillCostsManaAndHitsTheCellAhead() {
        player.mana = 100;
        // Key 1, code 49, holds skill 0; the mana bound leaves room for 8 points gained back
        // during the ten ticks.
        player.quickSlots[0] = 49 << 16 | 0;
        Harness.press(49);
        assertEquals(3, player.actionState);
        Harness.ticks(10);
        assertEquals(0, player.actionState);
        assertTrue(player.mana <= 100 - 15 + 8);
        assertTrue(monster.health < monster.maxHealthForLevel(1));
    }

    @Test
    public void summoningCapturesAWeakMonsterUntilTheMapChanges() {
        player.skills[3].learn(player);
        player.addItem(new int[]{501 << 16 | 1, 0, 0, 0, 0, 0, 0});
        player.mana = 100;
        player.quickSlots[1] = 50 << 16 | 3;
        // Low health lets the capture work; a captured monster becomes kind 101, over 100, which
        // makes it move with the player.
        monster.health = 5;
        Harness.press(50);
        Harness.ticks(3);
        assertEquals(0, GameScreen.targetIndex);
        assertEquals(101, monster.kind);
        assertEquals(0, player.useItem(501));
        Harness.hold(-4, 4 * 7);
        Harness.ticks(40);
        assertTrue("it follows the player", monster.posX > 3 * 24);
        screen.enterMap(1, 3, 2);
        assertEquals(-1, GameScreen.targetIndex);
    }

    @Test
    public void aPotionHealsOverTime() {
        Harness.clearSprites();
        player.health = 10;
        // 0x360000 | 1 is 54 << 16 | 1, putting item 1 on key 6.
        player.quickSlots[5] = 0x360000 | 1;
        screen.keyPressed(-4);
        Harness.ticks(2);
        // Pressed in the middle of a step the key is ignored, and the step still finishes one tile
        // right at 4 * 24 because walkKey keeps its way after the release.
        Harness.press(54);
        screen.keyReleased(-4);
        Harness.ticks(6);
        assertEquals("pressed mid-step, it neither drinks nor stops the step off the grid", 4 * 24, player.posX);
        assertEquals(10, player.inventory[0][0] & 0xFFFF);
        Harness.press(54);
        assertEquals(9, player.inventory[0][0] & 0xFFFF);
        Harness.ticks(20);
        assertEquals(10 + 2 * player.skills[0].getPrice(1), player.health);
    }

    @Test
    public void thePlayersDeathReturnsToTheTitleMenu() {
        // The sound is taken before death so it can be checked after the player is gone.
        Player sound = player.effects[0].pl;
        player.health = 0;
        screen.tick();
        assertNull(screen.player);
        assertNotNull(screen.titleMenu);
        assertEquals("its sounds are closed", Player.CLOSED, sound.getState());
    }

    @Test
    public void killCountersMatchKindAndLevelAndExperienceFollowsTheLevelGap() {
        player.level = 4;
        player.onKill(new BattleSprite(1, 0, screen.gameMap, null, false, 1));
        assertEquals("90% less from a monster three levels below, but at least 1", 1, player.experience);
        player.level = 1;
        player.experience = 0;
        player.onKill(new BattleSprite(1, 0, screen.gameMap, null, false, 2));
        assertEquals("50% more from one a level above", 5 * 150 / 100, player.experience);
        // Indexes 5 to 9 are the second quest slot, laid out like slot 0 at indexes 0 to 4.
        GameScreen.statusFlags[5] = 4 << 16 | 1;
        GameScreen.statusFlags[6] = 7 << 16 | 10;
        GameScreen.statusFlags[7] = 7 << 16 | 10;
        GameScreen.statusFlags[8] = 22 << 16 | 24;
        player.onKill(new BattleSprite(7, 0, screen.gameMap, null, false, 24));
        player.onKill(new BattleSprite(7, 0, screen.gameMap, null, false, 23));
        player.onKill(new BattleSprite(8, 0, screen.gameMap, null, false, 22));
        assertEquals(7 << 16 | 10, GameScreen.statusFlags[6]);
        assertEquals(7 << 16 | 9, GameScreen.statusFlags[7]);
        assertTrue("two levels from one big gain", player.level >= 3);
        assertTrue(player.experience < player.nextLevelExperience());
    }

    @Test
    public void theInventoryStacksPotionsButNotEquipmentUntilItIsFull() {
        // addItem returns 0 when the item fits, and a kind already held stacks: 10 + 5 gives 15.
        assertEquals(0, player.addItem(new int[]{1 << 16 | 5, 0, 0, 0, 0, 0, 0}));
        assertEquals(15, player.inventory[0][0] & 0xFFFF);
        int used = 0;
        while (player.inventory[used][0] != 0) {
            used++;
        }
        for (int i = used; i < 40; i++) {
            assertEquals(0, player.addItem(new int[]{102 << 16 | 1, 0, 0, 0, 0, 0, 0}));
        }
        // Forty slots are the limit, and a further item returns 2.
        assertEquals("full", 2, player.addItem(new int[]{102 << 16 | 1, 0, 0, 0, 0, 0, 0}));
        // Removing from slot used moves the later items down one place, so slot 39 is empty and
        // slot 38 holds the last one.
        player.removeItem(102, used);
        assertEquals(0, player.inventory[39][0]);
        assertEquals(102 << 16 | 1, player.inventory[38][0]);
    }
}
