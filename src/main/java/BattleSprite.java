/*
 * A grid-based battle actor whose integer kind selects its rules. Kind 0 scrolls the view and
 * carries inventory, equipment and skills; 1 to 13 index monsterNames; 50 to 100 are named roles;
 * and capture adds 100 to a kind. updateAction is the per-frame input step: it walks a sprite cell
 * by cell through the map overlay, bumps a neighbour or starts a skill animation. tick then runs
 * the timed statuses and render draws the result through the inherited frame calls. Combat flows
 * through calcDamage, which attackTarget, meleeAttack and applySkillEffect all reach, and onKill
 * turns a defeat into experience, quest counts and loot. Every sprite shares the static gameMap,
 * which each constructor overwrites, and the static random.
 */
import com.nokia.mid.ui.DirectGraphics;

import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import engine.ui.base.BaseCanvas;
import engine.ui.base.ScreenListener;

public class BattleSprite
extends BaseCanvas
implements ScreenListener {
    /**
     * Selects tables and formulas: 0 scrolls the view and uses the player formulas, 1 to 13 are
     * frameSizes rows, 50 to 100 are roles drawn from spriteOffsets, and capture adds 100, so kind
     * 4 becomes 104 and kind - 100 recovers its table row.
     */
    protected int kind;
    /**
     * posX is the left pixel of the sprite's 24-pixel cell and posY its bottom pixel row, so the
     * cell row is (posY - 23) / 24; the constructor's 47 is the bottom of row 1.
     */
    public int posX;
    public int posY;
    public int animFrame;
    /**
     * Holds the last direction key: -1 up, -2 down, -3 left, -4 right. tryStepTo compares it with
     * the new key, so a first press in a new direction only turns the sprite.
     */
    protected int facing;
    public int moveSpeed;
    /**
     * Sprite-sheet row: 0 down, 1 up, 2 right, 3 left; drawing for 3 reuses the row-2 frames
     * mirrored.
     */
    public int direction;
    /**
     * Column offset added to the attack frame in drawAttackAnim; advanceWalk sets 2 and then 3 on
     * the attackTimings frames.
     */
    private int attackPhase;
    /**
     * Shared by every sprite and replaced by each constructor, so all sprites work on the map
     * passed most recently.
     */
    public static MapCanvas gameMap = null;
    public Image spriteSheet = null;
    public String statusMessage = "";
    public int healPerTick;
    /**
     * After initialize only 129 and 130 occur: updateAction toggles between them for kinds 0 and
     * 13 on each bump, and drawAttackAnim reads the low four bits, 1 or 2, to choose a frame set
     * and overlays.
     */
    public int effectTick;
    /**
     * Width and height per row: rows 0 to 12 by kind, 13 for kind 67, 14 for most roles and 15 for
     * role 59.
     */
    private static final int[][] frameSizes = new int[][]{{24, 28}, {27, 22}, {27, 22}, {27, 26}, {27, 27}, {27, 30}, {27, 26}, {27, 26}, {27, 28}, {27, 30}, {27, 26}, {27, 25}, {27, 30}, {43, 40}, {27, 28}, {27, 28}};
    private static final int[] baseSpeeds = new int[]{4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4};
    /**
     * Each row holds the frame on which a bump reaches phase 2 and the frame of phase 3 or of the
     * lunge; advanceWalk uses row 0 unless flag 4 on kind 0 picks another.
     */
    public static final int[][] attackTimings = new int[][]{{5, 11}, {3, 6}, {2, 5}, {2, 4}, {1, 3}, {1, 2}};
    public static final String[] monsterNames = new String[]{"", "\u8840\u5ae1\u866b", "\u7403\u8759\u8760", "\u6bd2\u8747\u8702", "\u53cc\u89d2\u602a", "\u6bdb\u8c5a\u602a", "\u5b88\u62a4\u8005", "\u7075\u7ffc\u86c7", "\u8840\u7329\u4eba", "\u6bd2\u7075\u6cd5\u5e08", "\u725b\u5934\u517d", "\u9ab7\u9ac5\u7532\u5175", "\u6697\u9ed1\u8005", "\u9ed1\u9f99"};
    private int effectFrame = 0;
    private int actionTimer = 0;
    public int experience;
    public int health;
    public int mana;
    public int level;
    public int gold;
    public int skillPoints;
    /**
     * High half is the duration in frames of flag 1 or 4, counted by effectFrame; low half is the
     * duration of flag 0x10 or 2, counted by actionTimer.
     */
    public int statusData;
    /**
     * Bit 1 is damage over time and bit 2 a marker drawn above the sprite. Bit 4 is a timed state
     * read by getArmorDefense and advanceWalk. Bit 8 drains mana and recasts skill 5, and bit 0x10
     * is healing over time.
     */
    public int statusFlags;
    /**
     * 0 idle or stepping, 1 bump, 3 to 9 a skill animation (2 plus the skill type), -1 once health
     * reaches 0; 10000 or more makes render use drawFlash and updateAction do nothing.
     */
    public int actionState;
    public int flashTimer = 0;
    /**
     * -1 means nothing to show; render draws the value rising with damageTimer and sets it back to
     * -1 once damageTimer passes 9.
     */
    public int lastDamage = -1;
    /**
     * Three rows of seven ints: field 0 the item word, field 1 a class tag matched against kind,
     * and fields 3 to 6 miss, critical, health and mana bonuses summed over the rows. Row 0 feeds
     * attack, rows 1 and 2 defense.
     */
    public int[][] equipment = null;
    public int[][] inventory;
    public Skill[] skills;
    /**
     * Words of key in the high half and skill index in the low half for the first five; the last
     * holds an item id in its low half for key 54.
     */
    public int[] quickSlots;
    /**
     * Set by every calcDamage call that gets past the miss test.
     */
    public boolean critical = false;
    /**
     * Shared by all sprites for miss, damage, loot, capture and wandering rolls.
     */
    public static final Random random = new Random();
    /**
     * Only value 1 lets attackTarget and updateAction stop and start effects.
     */
    public static int gameMode = 1;
    /**
     * Indexed by skill slot as found by findSkillSlot, plus entry 6, which a normal hit starts.
     */
    public Skill[] effects;
    /**
     * Frames since the last hit, capped at 10 by tick; render lifts the damage text by that many
     * pixels.
     */
    private int damageTimer;
    /**
     * Column in the role sheet for kind 51 onward; drawSprite multiplies it by the frame width.
     */
    public static int[] spriteOffsets = new int[]{6, 4, 6, 4, 5, 0, 3, 2, 7, 1, 1, 1, 1, 0, 0, 0};

    public BattleSprite(int kind, int code, MapCanvas mapCanvas, Image image, boolean fullState, int level) {
        super("SP_" + kind, 3, "SP", 176, 175, code, false);
        this.kind = kind;
        gameMap = mapCanvas;
        this.frameImage = image;
        this.posX = 0;
        this.posY = 2 * 24 - 1;
        this.facing = -2;
        this.direction = 0;
        // Kinds from 50 up keep moveSpeed at 0; baseSpeeds has fourteen rows, for kinds 0 to 13.
        if (kind < 50) {
            this.moveSpeed = baseSpeeds[kind];
        }
        this.initialize(level, fullState);
    }

    /**
     * fullState true builds the full player state. Level and equipment are set before
     * computeMaxHealth, which reads both.
     */
    public void initialize(int level, boolean fullState) {
        this.level = level;
        this.mana = 0;
        this.statusFlags = 0;
        this.actionState = 0;
        // Restarts at 129, the first of the two values drawAttackAnim alternates between.
        this.effectTick = 129;
        if (fullState) {
            this.experience = 0;
            this.equipment = new int[3][7];
            this.health = this.computeMaxHealth();
            this.inventory = new int[40][7];
            // Starting kit as item words: 65546 is id 1 with 10 units, and the next three are ids
            // 101, 201 and 301 with one unit each, which lie in the non-stacking range, so each
            // takes its own slot.
            this.addItem(new int[]{65546, 0, 0, 0, 0, 0, 0});
            this.addItem(new int[]{6619137, 0, 0, 0, 0, 0, 0});
            this.addItem(new int[]{13172737, 0, 0, 0, 0, 0, 0});
            this.addItem(new int[]{19726337, 0, 0, 0, 0, 0, 0});
            this.skills = new Skill[7];
            this.quickSlots = new int[6];
            this.skills[0] = new Skill(1);
            this.skills[1] = new Skill(2);
            this.skills[2] = new Skill(3);
            this.skills[3] = new Skill(4);
            this.skills[4] = new Skill(5);
            this.skills[5] = new Skill(6);
            this.skills[6] = new Skill(7);
            this.gold = 300;
        } else {
            // Without full state the sprite gets health from the level curve and a gold reward for
            // whoever defeats it.
            this.health = this.maxHealthForLevel(level);
            this.gold = this.rollReward();
        }
    }

    /**
     * Yields 3 * level to 5 * level - 1: level 4 gives 12 plus 0 to 7, so 12 to 19. Level 0 makes
     * the modulo throw.
     */
    public int rollReward() {
        return this.level * 3 + Math.abs(random.nextInt() % (this.level * 2));
    }

    public void levelUp() {
        // Loops so one large gain can raise several levels, carrying the surplus: at level 1 the
        // threshold is 12, so 15 experience leaves 3 at level 2. Each level adds 5 skill points
        // plus 3 per full 20 levels (level 40 gives 11), refills health, and sets flashTimer to
        // 17, which render counts up to 24 for the ring.
        while (this.experience >= this.nextLevelExperience()) {
            this.experience = Math.abs(this.nextLevelExperience() - this.experience);
            ++this.level;
            this.skillPoints += 5 + this.level / 20 * 3;
            this.health = this.computeMaxHealth();
            if (GameScreen.eventFlags[2] == 1) {
                this.skills[3].learn(this);
            }
            this.statusMessage = this.statusMessage + "\u7b49\u7ea7\u63d0\u5347" + "   ";
            this.flashTimer = 17;
        }
    }

    // item words hold the item id in the high 16 bits and the count in the low 16 bits
    public int addItem(int[] item) {
        int result = 0;
        int slot = 0;
        while (slot < this.inventory.length) {
            // Slots with ids 100 to 400 never stack, nor do empty slots or other ids. An empty
            // slot takes the item whole and returns 0; any other slot moves on with result 2,
            // which is returned if the scan runs out.
            if (this.inventory[slot][0] >> 16 >= 100 && this.inventory[slot][0] >> 16 <= 400 || this.inventory[slot][0] >> 16 == 0 || item[0] >> 16 != this.inventory[slot][0] >> 16) {
                if (this.inventory[slot][0] >> 16 == 0) {
                    for (int i = 0; i < item.length; i++) {
                        this.inventory[slot][i] = item[i];
                    }
                    return 0;
                }
                result = 2;
                slot++;
                continue;
            }
            // A matching stack under 100 absorbs the incoming count and gives 0; at 100 or more
            // the add is refused with 1. The test reads the count before the add.
            if ((this.inventory[slot][0] & 0xFFFF) < 100) {
                this.inventory[slot][0] += item[0] & 0xFFFF;
                result = 0;
            } else {
                result = 1;
            }
            break;
        }
        return result;
    }

    /**
     * Clears the first slot holding id. slot 0 means any slot, otherwise only that slot. Later rows
     * then shift up one so the empty slots stay at the end.
     */
    public void removeItem(int id, int slot) {
        try {
            int row = 0;
            for (row = 0; row < this.inventory.length; ++row) {
                // row ends at inventory.length when no slot matches, so the shift loop below does
                // not run.
                if (this.inventory[row][0] >> 16 != id || slot != 0 && slot != row) continue;
                for (int i = 0; i < this.inventory[row].length; i++) {
                    this.inventory[row][i] = 0;
                }
                break;
            }
            // Moves every later row up one over the cleared row: clearing row 2 of 40 copies rows
            // 3 to 39 into 2 to 38, and the last row is then zeroed.
            for (int i = row; i < this.inventory.length - 1; i++) {
                for (int j = 0; j < this.inventory[i].length; j++) {
                    this.inventory[i][j] = this.inventory[i + 1][j];
                }
            }
            for (int i = 0; i < this.inventory[0].length; i++) {
                this.inventory[this.inventory.length - 1][i] = 0;
            }
            return;
        }
        catch (Exception exception) {
            exception.printStackTrace();
            return;
        }
    }

    /**
     * Each roll is |nextInt % 100|, from 0 to 99, and skills[6].dropChance lowers every threshold.
     * With no bonus the chances are: gold 49%, the level item 10%, a 401 to 409 item 5%, item 501
     * 2%, and 5% for each of the three equipment rolls.
     */
    private int grantLoot(BattleSprite battleSprite) {
        int n = 0;
        String string = "";
        if (Math.abs(random.nextInt() % 100) > 50 - this.skills[6].dropChance) {
            this.gold += battleSprite.gold;
            string = string + battleSprite.gold + "\u91d1\u5e01" + "   ";
        }
        if (Math.abs(random.nextInt() % 100) > 89 - this.skills[6].dropChance) {
            // The level item id is target level / 10 + 1, capped at 5, so level 23 gives id 3.
            int n2 = battleSprite.level / 10 + 1;
            int n3 = n2 > 5 ? 5 : n2;
            this.addItem(new int[]{n3 << 16 | 1, 0, 0, 0, 0, 0, 0});
            string = string + this.skills[0].getItemName(n3) + "   ";
        }
        if (Math.abs(random.nextInt() % 100) > 94 - this.skills[6].dropChance) {
            int n2 = Math.abs(random.nextInt() % 100);
            // A second roll picks the id: 0 to 30 gives 401, 31 to 50 gives 402 or 403 by parity,
            // 51 to 70 gives 404 or 405, and higher rolls take a third roll / 25 for 406 to 409.
            int n3 = n2 <= 30 ? 401 : (n2 <= 50 ? 402 + n2 % 2 : (n2 <= 70 ? 404 + n2 % 2 : Math.abs(random.nextInt() % 100) / 25 + 406));
            this.addItem(new int[]{n3 << 16 | 1, 0, 0, 0, 0, 0, 0});
            string = string + this.skills[0].getItemName(n3) + "  ";
        }
        if (Math.abs(random.nextInt() % 100) > 97 - this.skills[6].dropChance) {
            this.addItem(new int[]{32833537, 0, 0, 0, 0, 0, 0});
            string = string + this.skills[0].getItemName(501) + "  ";
        }
        // One chance for each equipment band 100, 200 and 300, skipped above target level 43. The
        // level used is the target's (roll over 50), one off (26 to 50) or two off (11 to 25); a
        // roll of 10 or less keeps the roll itself. Levels with n % 5 of 3 or 4 drop nothing, and
        // the rest clamp to 1..45, so level 12 in band 2 gives id 212 while level 13 gives
        // nothing.
        for (int n6 = 1; n6 <= 3; ++n6) {
            if (Math.abs(random.nextInt() % 100) <= 94 - this.skills[6].dropChance || battleSprite.level > 43) continue;
            int n7 = Math.abs(random.nextInt() % 100) > 50 ? 1 : -1;
            int n2 = Math.abs(random.nextInt() % 100);
            if (n2 > 50) {
                n2 = battleSprite.level;
            } else if (n2 > 25) {
                n2 = battleSprite.level + n7;
            } else if (n2 > 10) {
                n2 = battleSprite.level + n7 * 2;
            }
            if (n2 % 5 >= 3) continue;
            int n3 = n2 < 1 ? 1 : n2;
            int n4 = n3 > 45 ? 45 : n3;
            this.addItem(new int[]{n4 + 100 * n6 << 16 | 1, 0, 0, 0, 0, 0, 0});
            string = string + this.skills[0].getItemName(n4 + 100 * n6) + "   ";
        }
        // GameScreen.statusFlags holds three groups of five words. A group whose first word has
        // low half 2 pays out: words 1 and 2 are item words, granted when the target's level
        // equals the high half (word 1) or low half (word 2) of word 3.
        for (int i = 0; i < 15; i += 5) {
            if ((GameScreen.statusFlags[i] & 0xFFFF) != 2) continue;
            int n2 = GameScreen.statusFlags[i + 3] >> 16;
            for (int j = 1; j <= 2; ++j) {
                if (GameScreen.statusFlags[i + j] != 0 && battleSprite.level == n2) {
                    this.addItem(new int[]{GameScreen.statusFlags[i + j] >> 16 << 16 | 1, 0, 0, 0, 0, 0, 0});
                    string = string + this.skills[0].getItemName(GameScreen.statusFlags[i + j] >> 16) + "   ";
                }
                n2 = GameScreen.statusFlags[i + 3] & 0xFFFF;
            }
        }
        if (string.length() > 0) {
            this.statusMessage = this.statusMessage + "\u83b7\u5f97 " + string;
        }
        // Always 0; the loot itself goes to gold, inventory and statusMessage.
        return n;
    }

    /**
     * The player's hit on a target, with a flat bonus. The critical chance is the sum of field 4
     * over the three equipment rows.
     */
    public int attackTarget(BattleSprite battleSprite, int bonus) {
        int i = 0;
        int damage = this.calcDamage(this.getMinAttack(), this.getMaxAttack(), this.getDefense(), this.level, battleSprite.level, bonus, 0, this.equipment[0][4] + this.equipment[1][4] + this.equipment[2][4], 200);
        // Class match: kinds 5 to 8 need weapon field 1 equal to 1, and kinds 9 to 12 need 2. The
        // bonus is 6% per (id - 1) % 5, so weapon id 4 adds 18%.
        if (this.kind >= 5 && this.kind <= 8 && this.equipment[0][1] == 1 || this.kind >= 9 && this.kind <= 12 && this.equipment[0][1] == 2) {
            damage = damage * (100 + 6 * (((this.equipment[0][0] >> 16) - 1) % 5)) / 100;
        }
        if (this.kind >= 5 && this.kind <= 8 && (this.statusFlags & 4) == 4 || this.kind >= 9 && this.kind <= 12 && (this.statusFlags & 8) == 8) {
            damage = damage * (100 + this.skills[this.kind - 2].damage) / 100;
        }
        // Mana grows only on a hit while under 100, by 4 to 8 plus the field 6 sum, and is clamped
        // to 100.
        if (damage > 0 && this.mana < 100) {
            this.mana += Math.abs(random.nextInt()) % 5 + 4 + this.equipment[0][6] + this.equipment[1][6] + this.equipment[2][6];
            this.mana = this.mana < 100 ? this.mana : 100;
        }
        battleSprite.health -= damage;
        battleSprite.lastDamage = damage;
        battleSprite.damageTimer = 0;
        // actionState -1 marks defeat; only states 0 and up are overwritten.
        if (battleSprite.health <= 0 && battleSprite.actionState > -1) {
            battleSprite.actionState = -1;
        }
        // In gameMode 1 every effect is stopped and entry 6 started, so effects must be set by
        // then.
        if (gameMode != 1) return damage;
        i = 0;
        while (i < this.effects.length) {
            this.effects[i].stop();
            i++;
        }
        this.effects[6].start();
        return damage;
    }

    public void onKill(BattleSprite battleSprite) {
        int n2 = this.level;
        int n3 = battleSprite.level;
        int n4 = battleSprite.kind;
        int n5;
        if (n2 >= n3) {
            n5 = (n2 - n3) * 30 <= 90 ? (n2 - n3) * 30 : 95;
        } else {
            n5 = (n3 - n2) * 50 < 200 ? -((n3 - n2) * 50) : -200;
        }
        // Experience falls 30% per level the player is above the monster (95% at most) and rises
        // 50% per level below it (200% at most), and is never under 1.
        int n6 = this.experienceValue(n3) * (100 - n5) / 100 > 0 ? this.experienceValue(n3) * (100 - n5) / 100 : 1;
        // Worked: level 6 beating level 5 gains 13 * 70 / 100 = 9; level 5 beating level 7 gains
        // 21 * 200 / 100 = 42.
        this.experience += n6;
        if (this.experience >= this.nextLevelExperience()) {
            this.levelUp();
        }
        // Groups whose first word has low half 1 count kills. Word 1 holds kind in its high half
        // and remaining count in its low half, paired with the level in the high half of word 3;
        // word 2 pairs with the low half of word 3. A kill counts toward at most one word per
        // group, and counts stop at 0.
        for (int i = 0; i < 15; i += 5) {
            if ((GameScreen.statusFlags[i] & 0xFFFF) == 1) {
                if (GameScreen.statusFlags[i + 1] >> 16 == n4 && GameScreen.statusFlags[i + 3] >> 16 == n3) {
                    if ((GameScreen.statusFlags[i + 1] & 0xFFFF) > 0) {
                        GameScreen.statusFlags[i + 1]--;
                    }
                } else if (GameScreen.statusFlags[i + 2] >> 16 == n4 && (GameScreen.statusFlags[i + 3] & 0xFFFF) == n3 && (GameScreen.statusFlags[i + 2] & 0xFFFF) > 0) {
                    GameScreen.statusFlags[i + 2]--;
                }
            }
        }
        this.grantLoot(battleSprite);
    }

    /**
     * A hit from this sprite on the target. Against kind 0, the target's getArmorDefense is the
     * defense value and its field 3 sum adds miss chance. Its armor rows 1 and 2 each cut 2% per
     * ((id - 1) % 5) when their field 1 matches this sprite's kind range.
     */
    public int meleeAttack(BattleSprite battleSprite) {
        int n = 0;
        int n2 = 0;
        if (battleSprite.kind == 0) {
            // Against kind 0 the range comes from minDamageTo and maxDamageTo, with extra miss
            // chance and no critical. Other targets use getDefense, level * 12, and no extras.
            n2 = this.calcDamage(this.minDamageTo(battleSprite), this.maxDamageTo(battleSprite), battleSprite.getArmorDefense(), this.level, battleSprite.level, 0, battleSprite.equipment[0][3] + battleSprite.equipment[1][3] + battleSprite.equipment[2][3], 0, 0);
            n = 1;
            while (n < 3) {
                if (this.kind >= 5 && this.kind <= 8 && battleSprite.equipment[n][1] == 1 || this.kind >= 9 && this.kind <= 12 && battleSprite.equipment[n][1] == 2) {
                    // Armor id 3 gives (2 % 5) = 2, a 4% cut, so 50 damage becomes 48.
                    n2 = n2 * (100 - 2 * (((battleSprite.equipment[n][0] >> 16) - 1) % 5)) / 100;
                }
                n++;
            }
        } else {
            n2 = this.calcDamage(this.minDamageTo(battleSprite), this.maxDamageTo(battleSprite), battleSprite.getDefense(), this.level, battleSprite.level, 0, 0, 0, 0);
        }
        battleSprite.health -= n2;
        battleSprite.lastDamage = n2;
        battleSprite.damageTimer = 0;
        if (battleSprite.health < 1 && battleSprite.actionState > -1) {
            battleSprite.actionState = -1;
        }
        return n2;
    }

    /**
     * Arguments, in order: minimum and maximum damage, a defense value, attacker level, defender
     * level, flat bonus, extra miss chance, critical chance in percent and critical factor in
     * percent. max must be at least min and attackerLevel must be non-zero, or the modulo or the
     * division throws.
     */
    public int calcDamage(int min, int max, int defense, int attackerLevel, int defenderLevel, int bonus, int missBonus, int criticalChance, int criticalFactor) {
        int n10 = 0;
        // With an attacker at or above the defender's level the chance is 5 minus the gap:
        // attacker 8 against 5 gives 2, and a gap of 5 or more never misses. A higher defender
        // adds 10 per level, so a 3-level gap gives 35.
        int missChance = attackerLevel >= defenderLevel ? 5 + defenderLevel - attackerLevel : 5 + (defenderLevel - attackerLevel) * 10;
        int totalMiss = missChance + missBonus;
        // A miss returns 0 before critical is assigned, so critical keeps its value from the
        // previous call.
        if ((totalMiss < 80 ? totalMiss : 80) > Math.abs(random.nextInt()) % 100 + 1) {
            return 0;
        }
        int roll = Math.abs(random.nextInt()) % (max - min + 1);
        // Defense is divided by attacker level and capped at 80 percent: defense 60 against level
        // 5 is a 12% cut.
        int reduction = defense / attackerLevel < 80 ? defense / attackerLevel : 80;
        int isCritical;
        if (criticalChance >= Math.abs(random.nextInt()) % 100 + 1) {
            isCritical = 1;
            this.critical = true;
        } else {
            isCritical = 0;
            this.critical = false;
        }
        // Trace: min 3, max 7, bonus 0, roll 2, cut 12 gives (2 + 3) * 88 / 100 = 4, and a
        // critical with factor 200 makes 8.
        int damage = (roll + (min + bonus)) * (100 - reduction) / 100;
        return isCritical == 1 ? damage * criticalFactor / 100 : damage;
    }

    /**
     * Casts the skill at index skill on every listed sprite in range. paid true pays mana and the
     * skill-3 item.
     * false is the free recast made from tick. Null entries and kinds 50 and up are never hit.
     */
    public void castSkill(int skill, BattleSprite[] battleSpriteArray, boolean paid, GameScreen gameScreen) {
        int index;
        int step;
        int stone = 0;
        if (paid) {
            if (this.mana - this.skills[skill].manaCost < 0) {
                return;
            }
            if (this.skills[skill].level > 0) {
                this.mana -= this.skills[skill].manaCost;
            }
            // Skill 3 also needs item 501 in the inventory and no GameScreen.targetIndex set; one
            // unit is taken, and an emptied stack is removed by id, which finds this same first
            // slot.
            if (skill == 3) {
                stone = -1;
                int i = 0;
                while (i < this.inventory.length) {
                    if (this.inventory[i][0] >> 16 == 501) {
                        stone = i;
                        break;
                    }
                    i++;
                }
                if (stone == -1 || GameScreen.targetIndex >= 0) {
                    return;
                }
                this.inventory[stone][0]--;
                if ((this.inventory[stone][0] & 0xFFFF) <= 0) {
                    this.removeItem(this.inventory[stone][0] >> 16, 0);
                }
            }
        }
        // Turns facing into a signed step: -1 gives -1, -2 gives 1, -3 gives -2, -4 gives 2.
        // Magnitude 1 is vertical and 2 is horizontal. So step / 2 * 24 and step * 24 are the pixel
        // offsets of the cell ahead.
        step = -(this.facing % 2 + this.facing / 2) * (this.facing % 2 * 2 + 1);
        index = 0;
        while (index < battleSpriteArray.length) {
            if (!(battleSpriteArray[index] == null || battleSpriteArray[index].kind >= 50)) {
                // With range 0 the skill hits only the cell ahead, within 24 pixels on the other
                // axis. Otherwise it hits every sprite within range pixels on both axes.
                if (this.skills[skill].range == 0) {
                    // Positions are compared exactly, so a target partway between cells is not
                    // hit.
                    if (this.posX + step / 2 * 24 == battleSpriteArray[index].posX && Math.abs(this.posY - battleSpriteArray[index].posY) < 24 && Math.abs(step) == 2 || this.posY + step * 24 == battleSpriteArray[index].posY && Math.abs(this.posX - battleSpriteArray[index].posX) < 24 && Math.abs(step) == 1) {
                        this.applySkillEffect(skill, battleSpriteArray[index], index, gameScreen);
                    }
                } else if (Math.abs(battleSpriteArray[index].posX - this.posX) < this.skills[skill].range && Math.abs(battleSpriteArray[index].posY - this.posY) < this.skills[skill].range) {
                    this.applySkillEffect(skill, battleSpriteArray[index], index, gameScreen);
                }
            }
            index++;
        }
    }

    /**
     * Only skills 2 and 5, and only once learned: sets flag 4 or 8 and stores the duration in the
     * high half of statusData, keeping the low half. effectFrame restarts so tick counts the new
     * duration; flag 8 instead lasts until tick finds mana spent.
     */
    private void applySkillStatus(int n) {
        switch (n) {
            case 2: {
                if (this.skills[n].level <= 0) break;
                this.statusFlags |= 4;
                this.statusData = this.skills[n].duration << 16 | this.statusData & 0xFFFF;
                this.effectFrame = 0;
                break;
            }
            case 5: {
                if (this.skills[n].level <= 0) break;
                this.statusFlags |= 8;
                this.statusData = this.skills[n].duration << 16 | this.statusData & 0xFFFF;
                this.effectFrame = 0;
                break;
            }
        }
    }

    /**
     * Applies skill n to one target; n2 is the target's index in the caller's array, which capture
     * stores. Every path ends with the defeat check.
     */
    private void applySkillEffect(int n, BattleSprite battleSprite, int n2, GameScreen gameScreen) {
        switch (n) {
            case 0: {
                battleSprite.lastDamage = this.attackTarget(battleSprite, this.skills[n].damage);
                battleSprite.damageTimer = 0;
                break;
            }
            case 1: {
                // Starts damage over time: duration into the high half, immediate damage and the
                // palette image. tick then deals the caster's skills[1].damage every 10 frames and
                // restores spriteImages[kind - 1] at expiry.
                battleSprite.statusData = this.skills[n].duration << 16 | battleSprite.statusData & 0xFFFF;
                battleSprite.statusFlags |= 1;
                battleSprite.effectFrame = 0;
                battleSprite.health -= this.skills[n].damage;
                battleSprite.frameImage = gameScreen.paletteSprites[battleSprite.kind - 1];
                break;
            }
            case 2: {
                battleSprite.health -= this.skills[n].damage;
                battleSprite.lastDamage = this.skills[n].damage;
                battleSprite.damageTimer = 0;
                break;
            }
            case 3: {
                int n3 = 0;
                // Capture chance is 0 above level skills[3].level * 10. Otherwise health at or
                // below 20% gives 100, else 120 minus the health percent, minus 10 per level above
                // the caster: 30 of 50 health is 60%, so 60, and two levels above leaves 40.
                if (battleSprite.level <= this.skills[3].level * 10) {
                    if (battleSprite.health <= battleSprite.maxHealthForLevel(battleSprite.level) * 20 / 100) {
                        n3 = 100;
                    } else {
                        n3 = 120 - battleSprite.health * 100 / battleSprite.maxHealthForLevel(battleSprite.level);
                    }
                    if (battleSprite.level > this.level) {
                        n3 -= 10 * (battleSprite.level - this.level);
                    }
                }
                // The roll is 0 to 100, so chance 100 always succeeds and chance 0 still passes on
                // a roll of 0. A living target becomes kind + 100, restarts at 20% health, becomes
                // GameScreen.targetIndex and keeps only status bits 0x10 to 0x80.
                if (battleSprite.actionState >= 0 && n3 >= Math.abs(random.nextInt() % 101)) {
                    battleSprite.kind += 100;
                    battleSprite.health = battleSprite.maxHealthForLevel(battleSprite.level) * 20 / 100;
                    GameScreen.targetIndex = n2;
                    battleSprite.statusFlags &= 240;
                    battleSprite.frameImage = null;
                    battleSprite.frameImage = gameScreen.spriteImages[battleSprite.kind - 100 - 1];
                    this.damageTimer = 10;
                    break;
                }
                break;
            }
            case 4: {
                battleSprite.lastDamage = this.attackTarget(battleSprite, this.skills[n].damage);
                // Adds 10 per skill level against kinds 3 and 5 to 9, also counted in lastDamage;
                // skill 5 below does the same against kinds 1, 2, 4 and 10 to 12.
                if (battleSprite.kind == 3 || battleSprite.kind >= 5 && battleSprite.kind <= 9) {
                    battleSprite.health -= this.skills[n].level * 10;
                    battleSprite.lastDamage += this.skills[n].level * 10;
                }
                battleSprite.damageTimer = 0;
                break;
            }
            case 5: {
                battleSprite.lastDamage = this.attackTarget(battleSprite, this.skills[n].damage);
                if (battleSprite.kind == 4 || battleSprite.kind >= 1 && battleSprite.kind <= 2 || battleSprite.kind >= 10 && battleSprite.kind <= 12) {
                    battleSprite.health -= this.skills[n].level * 10;
                    battleSprite.lastDamage += this.skills[n].level * 10;
                }
                battleSprite.damageTimer = 0;
                break;
            }
        }
        if (battleSprite.health <= 0 && battleSprite.actionState > -1) {
            battleSprite.actionState = -1;
        }
    }

    public int getDefense() {
        return this.level * 12;
    }

    public int minDamageTo(BattleSprite battleSprite) {
        // Base level + 1. While this sprite has flag 1, the victim's skills[4] level cuts 10% plus
        // 10% per level, so the victim must have skills: level 5 with skill level 2 gives 6 * 70 /
        // 100 = 4. Captured kinds triple it.
        int n = this.level + 1;
        if ((this.statusFlags & 1) == 1) {
            n = (100 - (battleSprite.skills[4].level + 1) * 10) * n / 100;
        }
        if (this.kind > 100) {
            n *= 3;
        }
        return n;
    }

    public int maxDamageTo(BattleSprite battleSprite) {
        // Base level + 3, plus 1 on odd levels, so levels 5 and 6 both give 9; the same flag 1 cut
        // and tripling follow.
        int n = this.level + 3 + this.level % 2;
        if ((this.statusFlags & 1) == 1) {
            n = (100 - (battleSprite.skills[4].level + 1) * 10) * n / 100;
        }
        if (this.kind > 100) {
            n *= 3;
        }
        return n;
    }

    public int maxHealthForLevel(int level) {
        // 30 plus 10 per level above 1 plus the triangular number of level - 1: level 1 gives 30
        // and level 5 gives 30 + 40 + 10 = 80.
        return 30 + (level - 1) * 10 + (1 + (level - 1)) * (level - 1) / 2;
    }

    public int experienceValue(int n) {
        // Levels 1 to 3 give 3, 5 and 7 and level 4 gives 10; from 5 the odd and even formulas
        // give 13, 17, 21 and 26 for levels 5 to 8. Level 0 or below gives 0.
        int n2 = 0;
        if (n >= 1 && n <= 3) {
            n2 = 3 + (n - 1) * 2;
        } else if (n == 4) {
            n2 = 10;
        } else if (n >= 5) {
            n2 = n % 2 == 0 ? 3 + (2 + n / 2) * ((n - 1) / 2) + n / 2 + 1 : 3 + (2 + (n / 2 + 1)) * (n / 2);
        }
        return n2;
    }

    public int computeMaxHealth() {
        // Base 30 + 12 per level plus 50 times GameScreen.eventFlags[2], raised 2% per point of
        // the field 5 sum: level 5 with sum 10 gives 90 * 120 / 100 = 108. equipment must exist.
        return (30 + this.level * 12 + GameScreen.eventFlags[2] * 50) * (this.equipment[0][5] * 2 + this.equipment[1][5] * 2 + this.equipment[2][5] * 2 + 100) / 100;
    }

    public int getMinAttack() {
        // Level part (level - 1) / 2 + 1 plus the weapon minimum from skills[0]. The 30% set bonus
        // needs all three rows to share ((id - 1) % 100) / 5: ids 12, 113 and 214 all give 2. An
        // empty row gives -1 / 5 = 0, the group of ids 1 to 5.
        int n = (this.level - 1) / 2 + 1;
        if (this.equipment[0][0] != 0) {
            n += this.skills[0].getMinAttack(this.equipment[0][0] >> 16);
        }
        if (this.equipment[0][0] != 0 && ((this.equipment[0][0] >> 16) - 1) % 100 / 5 == ((this.equipment[1][0] >> 16) - 1) % 100 / 5 && ((this.equipment[2][0] >> 16) - 1) % 100 / 5 == ((this.equipment[0][0] >> 16) - 1) % 100 / 5) {
            n = n * 130 / 100;
        }
        return n;
    }

    public int getMaxAttack() {
        // Level part level + 2, then the weapon maximum and the same set test as getMinAttack.
        int n = this.level - 1 + 3;
        if (this.equipment[0][0] != 0) {
            n += this.skills[0].getMaxAttack(this.equipment[0][0] >> 16);
        }
        if (this.equipment[0][0] != 0 && ((this.equipment[0][0] >> 16) - 1) % 100 / 5 == ((this.equipment[1][0] >> 16) - 1) % 100 / 5 && ((this.equipment[2][0] >> 16) - 1) % 100 / 5 == ((this.equipment[0][0] >> 16) - 1) % 100 / 5) {
            n = n * 130 / 100;
        }
        return n;
    }

    public int getArmorDefense() {
        // 10 per level plus both armor pieces' defense from skills[0]. The 30% set bonus compares
        // (id % 100) / 5 of rows 1 and 2, and flag 4 then lowers the total by skills[2].extraPower
        // percent.
        int n = this.level * 10;
        if (this.equipment[1][0] != 0) {
            n += this.skills[0].getDefense(this.equipment[1][0] >> 16);
        }
        if (this.equipment[2][0] != 0) {
            n += this.skills[0].getDefense(this.equipment[2][0] >> 16);
        }
        if (this.equipment[1][0] != 0 && (this.equipment[1][0] >> 16) % 100 / 5 == (this.equipment[2][0] >> 16) % 100 / 5) {
            n = n * 130 / 100;
        }
        if ((this.statusFlags & 4) == 4) {
            n = n * (100 - this.skills[2].extraPower) / 100;
        }
        return n;
    }

    public int nextLevelExperience() {
        // Level 1 needs 4 * 3 = 12; at level 12 both rules give 15 * 50 = 750, so the curve joins
        // there.
        return this.level <= 12 ? (this.level + 3) * this.experienceValue(this.level) : 15 * this.experienceValue(this.level);
    }

    /**
     * quickSlots words hold a key in the high half and a skill index in the low half, and the
     * first slot bound to the key decides. Returns that skill's type, or -1 when the key is unbound
     * or mana is short.
     */
    public int findReadySkill(int key) {
        int type = -1;
        for (int i = 0; i < this.quickSlots.length; i++) {
            if (this.quickSlots[i] >> 16 != key) continue;
            type = this.skills[this.quickSlots[i] & 0xFFFF].type;
            // The mana check uses the first skill of that type through findSkillSlot, so the type
            // must be present in skills.
            if (this.mana < this.skills[this.findSkillSlot(type)].manaCost) {
                type = -1;
            }
            return type;
        }
        return type;
    }

    /**
     * Places the sprite; for kind 0 it also scrolls the view. Then it writes an occupant code into
     * the map at the new spot and refreshes: roles 50 to 100 write -kind, all others the caller's
     * code.
     */
    public void moveTo(int x, int y, int code) {
        this.posX = x;
        this.posY = y;
        if (this.kind == 0) {
            // Horizontally the view keeps the sprite a whole number of cells from the left: a
            // screenWidth of 176 gives 176 / 24 / 2 * 24 = 72, so posX 200 scrolls to 128. Near
            // the edges it clamps to 0 or mapWidth - screenWidth.
            if (this.posX >= this.screenWidth / 24 / 2 * 24 && this.posX <= gameMap.mapWidth - this.screenWidth / 24 / 2 * 24 - 24) {
                gameMap.scrollX = this.posX - this.screenWidth / 24 / 2 * 24;
            } else if (this.posX < this.screenWidth / 24 / 2 * 24) {
                gameMap.scrollX = 0;
            } else {
                gameMap.scrollX = gameMap.mapWidth - this.screenWidth;
            }
            // Vertically the view keeps the sprite's tile 96 pixels from the top. At the bottom of
            // the map it shows the last 175 pixels, the part above the 33 px bar.
            if (this.posY >= 96 && this.posY <= gameMap.mapHeight - 96 - 24) {
                gameMap.scrollY = this.posY - 24 + 1 - 96;
            } else if (this.posY < 96) {
                gameMap.scrollY = 0;
            } else {
                gameMap.scrollY = gameMap.mapHeight - 175;
            }
            this.animFrame = 0;
        }
        if (this.kind >= 50 && this.kind <= 100) {
            gameMap.setTile(this.posX, this.posY, (byte)-10, (byte)(-1 * this.kind), true);
        } else {
            gameMap.setTile(this.posX, this.posY, (byte)-10, (byte)code, true);
        }
        gameMap.refresh(false);
    }

    /**
     * Top edge of the frame, posY minus height plus 1, so the frame's bottom row sits on posY:
     * kind 1, 22 high at posY 47, starts at 26. Unlisted roles count as 28 high.
     */
    public int getDrawY() {
        if (this.kind >= 51 && this.kind <= 66 && this.kind != 59) {
            return this.posY - frameSizes[14][1] + 1;
        }
        if (this.kind == 59) {
            return this.posY - frameSizes[15][1] + 1;
        }
        if (this.kind == 67) {
            return this.posY - frameSizes[13][1] + 1;
        }
        if (this.kind < 50) {
            return this.posY - frameSizes[this.kind][1] + 1;
        }
        if (this.kind > 100) {
            return this.posY - frameSizes[this.kind - 100][1] + 1;
        }
        return this.posY - 27;
    }

    /**
     * Same row choice as getDrawY; roles with no row of their own are 24 wide.
     */
    public int getFrameWidth() {
        if (this.kind >= 51 && this.kind <= 66 && this.kind != 59) {
            return frameSizes[14][0];
        }
        if (this.kind == 59) {
            return frameSizes[15][0];
        }
        if (this.kind == 67) {
            return frameSizes[13][0];
        }
        if (this.kind < 50) {
            return frameSizes[this.kind][0];
        }
        if (this.kind <= 100) return 24;
        return frameSizes[this.kind - 100][0];
    }

    public int getFrameHeight() {
        if (this.kind >= 51 && this.kind <= 66 && this.kind != 59) {
            return frameSizes[14][1];
        }
        if (this.kind == 59) {
            return frameSizes[15][1];
        }
        if (this.kind == 67) {
            return frameSizes[13][1];
        }
        if (this.kind < 50) {
            return frameSizes[this.kind][1];
        }
        if (this.kind <= 100) return 28;
        return frameSizes[this.kind - 100][1];
    }

    /**
     * Draws in two layers: with drawLayer 1 the body or attack frame goes through the inherited
     * flush, then with drawLayer 3 markers, labels and damage text are drawn straight on graphics.
     */
    public void render(Graphics graphics) {
        this.drawLayer = 1;
        // flashTimer 17 to 24 draws the level-up ring: a filled 48 by 24 ellipse under the feet
        // and eight 30-degree sectors set 45 degrees apart, turned 45 degrees more each frame,
        // after which flashTimer returns to 0.
        if (this.flashTimer > 16) {
            graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
            graphics.setColor(4556544);
            graphics.fillArc(this.posX - gameMap.scrollX - 12, this.getDrawY() - gameMap.scrollY + 12, 24 * 2, 24, 0, 360);
            for (int i = 0; i < 8; ++i) {
                graphics.setColor(i * 30, 87, (this.flashTimer - 16) * 30);
                graphics.fillArc(this.posX - gameMap.scrollX - 12, this.getDrawY() - gameMap.scrollY + 12, 24 * 2, 24, (i + this.flashTimer - 17) * 45, 30);
            }
            if (++this.flashTimer > 24) {
                this.flashTimer = 0;
            }
        }
        // Idle, stepping and defeated sprites draw the body, 10000 and up use drawFlash, and kind
        // 67 draws its body in every state.
        if (this.actionState <= 0) {
            this.drawSprite();
        } else if (this.actionState >= 10000) {
            this.drawFlash(graphics);
        }
        if (this.kind == 67) {
            this.drawSprite();
        }
        // A bump shows attack frames for kind 0 and the body for monster and captured kinds. Skill
        // states 3 to 9 show attack frames, with attackPhase back to 0 from animFrame 2.
        switch (this.actionState) {
            case 1: {
                switch (this.kind) {
                    case 0: {
                        this.drawAttackAnim(graphics);
                        break;
                    }
                    case 1: 
                    case 2: 
                    case 5: 
                    case 7: 
                    case 8: 
                    case 9: 
                    case 10: 
                    case 11: 
                    case 12: 
                    case 13: 
                    case 101: 
                    case 102: 
                    case 103: 
                    case 104: 
                    case 105: 
                    case 106: 
                    case 107: 
                    case 108: 
                    case 109: 
                    case 110: 
                    case 111: 
                    case 112: 
                    case 113: {
                        this.drawSprite();
                        break;
                    }
                    case 3: 
                    case 4: 
                    case 6: {
                        this.drawSprite();
                    }
                }
                break;
            }
            case 3: 
            case 4: 
            case 5: 
            case 6: 
            case 7: 
            case 8: 
            case 9: {
                if (this.animFrame >= 2) {
                    this.attackPhase = 0;
                }
                if (this.kind == 67) break;
                this.drawAttackAnim(graphics);
                break;
            }
        }
        super.flush(graphics);
        this.drawLayer = 3;
        if ((this.statusFlags & 2) == 2) {
            graphics.setColor(16711680);
            graphics.fillRect(this.posX + 11 - gameMap.scrollX, this.getDrawY() - 8 - gameMap.scrollY, 3, 6);
            graphics.fillArc(this.posX + 10 - gameMap.scrollX - 1, this.getDrawY() - 8 - gameMap.scrollY + 3, 7, 5, -360, -180);
        }
        // Damage over time shows two strip frames of spriteSheet, at x 265 and 283, on the first
        // two of every ten effectFrame values, clipped at the screen bottom.
        if ((this.statusFlags & 1) == 1 && this.kind < 50 && this.effectFrame % 10 < 2) {
            int n = this.posX - gameMap.scrollX;
            int n2 = this.getDrawY() + (this.getFrameHeight() - this.spriteSheet.getHeight()) / 2 - gameMap.scrollY;
            if (this.effectFrame % 10 == 0) {
                graphics.setClip(n + 5, n2, 17, this.clampHeight(n2, 19));
                graphics.drawImage(this.spriteSheet, n - 265 + 5, n2, 4 | 0x10);
            } else if (this.effectFrame % 10 == 1) {
                graphics.setClip(n, n2, 27, this.clampHeight(n2, 19));
                graphics.drawImage(this.spriteSheet, n - 283, n2, 4 | 0x10);
            }
        }
        graphics.setColor(0);
        // Anchor 17 is Graphics.TOP | HCENTER, so labels center 12 pixels above the frame top.
        // Roles take GameScreen.roleNames[kind - 51], in another colour on map 6.
        if (gameMap.showLevels && this.kind < 50) {
            graphics.drawString("LV." + this.level, this.posX + 12 - gameMap.scrollX, this.getDrawY() - 12 - gameMap.scrollY, 17);
        } else if (this.kind >= 50 && this.kind <= 100) {
            String string = GameScreen.roleNames[this.kind - 50 - 1];
            graphics.setColor(16777215);
            if (gameMap.mapIndex == 6) {
                graphics.setColor(987168);
            }
            graphics.drawString(string, this.posX + 12 - gameMap.scrollX, this.getDrawY() - 12 - gameMap.scrollY, 17);
        }
        // Damage text rises one pixel per damageTimer frame; 0 shows a fixed text instead of the
        // number.
        if (this.lastDamage >= 0) {
            if (this.kind == 0) {
                graphics.setColor(16711935);
            } else {
                graphics.setColor(16711680);
            }
            graphics.drawString(this.lastDamage == 0 ? "\u95ea\u8eb2" : this.lastDamage + "", this.posX + 12 - gameMap.scrollX, this.getDrawY() - 12 - gameMap.scrollY - this.damageTimer, 17);
            if (this.damageTimer > 9) {
                this.lastDamage = -1;
            }
        }
    }

    private void drawSprite() {
        // Source x is direction * n * width, plus one width on odd animFrame, with n frames per
        // direction: 2 for kinds 1 to 13 and captured kinds, 6 otherwise. Kind 1 at direction 2,
        // animFrame 1, starts at 2 * 2 * 27 + 27 = 135. Frames wider than 24 are centered on the
        // cell by (width - 24) / 2.
        int n = 6;
        if (this.kind > 0 && this.kind <= 13 || this.kind > 100) {
            n = 2;
        }
        int n2 = this.getFrameWidth();
        int n3 = this.getFrameHeight();
        if (this.kind >= 50 && this.kind <= 100 && this.kind != 67) {
            this.setFrame(spriteOffsets[this.kind - 50 - 1] * n2, 0, n2, n3, this.posX - gameMap.scrollX - (n2 - 24) / 2, this.getDrawY() - gameMap.scrollY, 0);
        } else if (this.kind == 67) {
            this.setFrame(0, 0, n2, n3, this.posX - gameMap.scrollX - (n2 - 24) / 2, this.getDrawY() - gameMap.scrollY, 0);
        } else if (this.direction == 3) {
            this.setFrame((this.direction - 1) * n * n2 + this.animFrame % 2 * n2, 0, n2, n3, this.posX - gameMap.scrollX - (n2 - 24) / 2, this.getDrawY() - gameMap.scrollY, DirectGraphics.FLIP_HORIZONTAL);
        } else {
            this.setFrame(this.direction * n * n2 + this.animFrame % 2 * n2, 0, n2, n3, this.posX - gameMap.scrollX - (n2 - 24) / 2, this.getDrawY() - gameMap.scrollY, 0);
        }
        // A sprite below the view's bottom gets its clip height limited to the screen.
        if (this.posY >= gameMap.scrollY + this.screenHeight) {
            this.clipHeight = this.screenHeight - this.clipTop;
        }
    }

    /**
     * Draws the whole frameImage centered on the cell. On phases 2 and 3 of actionState % 4 it
     * draws two halves, each widened by the phase, with the left one that many pixels further
     * left; the left half is flushed before the right is set.
     */
    private void drawFlash(Graphics graphics) {
        int n = this.frameImage.getWidth();
        int n2 = this.frameImage.getHeight();
        int n3 = this.actionState % 4;
        if (n3 < 2) {
            this.setFrame(0, 0, n, n2, this.posX - gameMap.scrollX - (n - 24) / 2, this.getDrawY() - gameMap.scrollY - (n2 - 24) / 2, 0);
        } else {
            this.setFrame(0, 0, n / 2 + n3, n2, this.posX - gameMap.scrollX - (n - 24) / 2 - n3, this.getDrawY() - gameMap.scrollY - (n2 - 24) / 2, 0);
            super.flush(graphics);
            this.resetFrame(true, 1);
            this.setFrame(n / 2 - n3, 0, n / 2 + n3, n2, this.posX - gameMap.scrollX - (n - 24) / 2 + n / 2, this.getDrawY() - gameMap.scrollY - (n2 - 24) / 2, 0);
        }
    }

    /**
     * Runs one frame for the key: -1 up, -2 down, -3 left, -4 right, 49 to 53 quick skills, 54 quick
     * item. code is what is written into the map overlay. Returns 0 while a step proceeds, or -1
     * when nothing happened or the move was refused. Returns 1 when a bump starts or ends, a role
     * code of -51 or less, or -1000000 when the quick item runs out. Otherwise it returns the
     * action state that just finished.
     */
    public int updateAction(int key, int code) {
        int result = -1;
        if (this.actionState >= 10000) {
            return result;
        }
        // Saved so a refused move or any non-step result returns the sprite to its cell.
        int oldX = this.posX;
        int oldY = this.posY;
        switch (this.actionState) {
            case 0: {
                // Each direction moves by moveSpeed, clamps to the map and probes the cell at the
                // leading edge: right uses (posX + 23) / 24, up the top row (posY - 23) / 24, down
                // posY / 24. posX 48 moving right by 4 probes column (52 + 23) / 24 = 3.
                switch (key) {
                    case -4: {
                        this.posX += this.moveSpeed;
                        if (this.kind < 100) {
                            if (this.posX > gameMap.mapWidth - 24) {
                                this.posX = gameMap.mapWidth - 24;
                            }
                        } else if (this.posX > gameMap.mapWidth - 24) {
                            this.posX = gameMap.mapWidth - 24;
                        }
                        this.direction = 2;
                        result = this.tryStepTo(key, (this.posY - 24 + 1) / 24 * (gameMap.mapWidth / 24) + (this.posX + 24 - 1) / 24, code);
                        break;
                    }
                    case -3: {
                        this.posX -= this.moveSpeed;
                        if (this.posX < 0) {
                            this.posX = 0;
                        }
                        this.direction = 3;
                        result = this.tryStepTo(key, (this.posY - 24 + 1) / 24 * (gameMap.mapWidth / 24) + this.posX / 24, code);
                        break;
                    }
                    case -1: {
                        this.posY -= this.moveSpeed;
                        if (this.getDrawY() < 0) {
                            // 23 is the bottom row of the first cell row.
                            this.posY = 23;
                        }
                        this.direction = 1;
                        result = this.tryStepTo(key, (this.posY - 24 + 1) / 24 * (gameMap.mapWidth / 24) + this.posX / 24, code);
                        break;
                    }
                    case -2: {
                        this.posY += this.moveSpeed;
                        if (this.posY > gameMap.mapHeight - 1) {
                            this.posY = gameMap.mapHeight - 1;
                        }
                        this.direction = 0;
                        result = this.tryStepTo(key, this.posY / 24 * (gameMap.mapWidth / 24) + this.posX / 24, code);
                        break;
                    }
                    case 49: 
                    case 50: 
                    case 51: 
                    case 52: 
                    case 53: {
                        int type;
                        // Only from rest and for a ready skill of type 1 or more; actionState
                        // becomes 2 + type, so type 1 gives state 3 and type 7 gives 9.
                        if (this.animFrame != 0 || (type = this.findReadySkill(key)) <= 0) break;
                        this.attackPhase = 2;
                        this.actionState = 2 + type;
                        this.markTargetTiles(type);
                        // Effects switch only in gameMode 1 on maps other than 0, 6, 9, 12 and 13.
                        // The first of the five skill slots bound to the key picks the effect to
                        // start, and a failed lookup is caught.
                        if (gameMode != 1 || gameMap == null || gameMap.mapIndex == 0 || gameMap.mapIndex == 6 || gameMap.mapIndex == 9 || gameMap.mapIndex == 12 || gameMap.mapIndex == 13) break;
                        int i = 0;
                        while (i < this.effects.length) {
                            this.effects[i].stop();
                            i++;
                        }
                        i = 0;
                        while (i < 5) {
                            if (this.quickSlots[i] >> 16 == key) {
                                int slotType = this.skills[this.quickSlots[i] & 0xFFFF].type;
                                try {
                                    this.effects[this.findSkillSlot(slotType)].start();
                                    break;
                                }
                                catch (Exception exception) {
                                    exception.printStackTrace();
                                    break;
                                }
                            }
                            i++;
                        }
                        break;
                    }
                    case 54: {
                        // Uses the item id in the low half of the last quick slot; -1000000
                        // reports that its last unit was spent.
                        if (this.useItem(this.quickSlots[this.quickSlots.length - 1] & 0xFFFF) != 2) break;
                        result = -1000000;
                        break;
                    }
                }
                this.resetFrame(true, 1);
                // Result 0 keeps the new position of a step in progress. Anything else restores
                // the saved position and resets animFrame, so skill states count from 0. A
                // positive result is a new bump: kinds 0 and 13 toggle effectTick between 129 and
                // 130, and the first bump frame runs at once.
                if (result == 0) break;
                this.posX = oldX;
                this.posY = oldY;
                this.animFrame = 0;
                if (result <= 0) break;
                if ((this.kind == 0 || this.kind == 13) && ++this.effectTick >= 131) {
                    this.effectTick = 129;
                }
                this.advanceWalk(key);
                break;
            }
            case 1: {
                result = this.advanceWalk(key);
                break;
            }
            case 3: {
                // Skill states last a fixed number of calls: 3 to 5 end after ten, 6 after three,
                // 7 and 8 after eleven, 9 after five.
                if (++this.animFrame > 9) {
                    result = this.finishAction();
                }
                break;
            }
            case 4: {
                if (++this.animFrame > 9) {
                    result = this.finishAction();
                }
                break;
            }
            case 5: {
                if (++this.animFrame > 9) {
                    result = this.finishAction();
                }
                break;
            }
            case 6: {
                if (++this.animFrame > 2) {
                    result = this.finishAction();
                }
                break;
            }
            case 7: {
                if (++this.animFrame > 10) {
                    result = this.finishAction();
                }
                break;
            }
            case 8: {
                if (++this.animFrame > 10) {
                    result = this.finishAction();
                }
                break;
            }
            case 9: {
                // State 9 clears flag 4 and advances attackPhase every frame.
                this.statusFlags &= -5;
                this.attackPhase++;
                if (++this.animFrame >= 5) {
                    result = this.finishAction();
                }
                break;
            }
        }
        return result;
    }

    /**
     * Returns the state that just ended and puts the sprite back at rest.
     */
    private int finishAction() {
        int n = this.actionState;
        this.animFrame = 0;
        this.attackPhase = 0;
        this.actionState = 0;
        return n;
    }

    /**
     * Runs the bump of state 1 one frame per call; returns 1 on the frame it finishes, else -1.
     */
    private int advanceWalk(int n) {
        int n2 = -1;
        this.animFrame++;
        int n4 = 0;
        // Flag 4 on kind 0 picks row 7 - skills[2].prereqPoints, so prereqPoints must lie within 2
        // to 7 to index the six rows.
        if (this.kind == 0 && (this.statusFlags & 4) == 4) {
            n4 = 7 - this.skills[2].prereqPoints;
        }
        int n5 = this.kind;
        if (this.kind > 100) {
            n5 = this.kind - 100;
        }
        switch (n5) {
            case 0: {
                // Kind 0 on row 0: phase 2 on frame 5, phase 3 on frame 11, finished on frame 12.
                if (this.animFrame == attackTimings[n4][0]) {
                    this.attackPhase = 2;
                    break;
                }
                if (this.animFrame == attackTimings[n4][1]) {
                    this.attackPhase = 3;
                    break;
                }
                if (this.animFrame <= attackTimings[n4][1]) break;
                this.finishAction();
                n2 = 1;
                break;
            }
            case 1: 
            case 2: 
            case 3: 
            case 4: 
            case 5: 
            case 6: 
            case 7: 
            case 8: 
            case 9: 
            case 10: 
            case 11: 
            case 12: 
            case 13: {
                // Monsters and captured sprites lunge 10 pixels toward the key on the row's second
                // frame, then step back and finish on the next; on row 0 that is frames 11 and 12.
                if (this.animFrame == attackTimings[n4][1]) {
                    this.posX = this.getNeighborX(n, 10, false);
                    this.posY = this.getNeighborY(n, 10, false);
                    break;
                }
                if (this.animFrame <= attackTimings[n4][1]) break;
                this.posX = this.getNeighborX(n, -10, false);
                this.posY = this.getNeighborY(n, -10, false);
                this.finishAction();
                n2 = 1;
            }
        }
        return n2;
    }

    // -10 marks a free cell in the map overlay
    private int tryStepTo(int key, int cell, int code) {
        // A step completes every 24 / moveSpeed frames, 6 at speed 4, and the cell just left,
        // behind the probed one, is freed.
        if (++this.animFrame >= 24 / this.moveSpeed) {
            this.animFrame = 0;
            switch (key) {
                case -4: {
                    gameMap.overlay[cell - 1] = -10;
                    break;
                }
                case -3: {
                    gameMap.overlay[cell + 1] = -10;
                    break;
                }
                case -1: {
                    gameMap.overlay[cell + gameMap.mapWidth / 24] = -10;
                    break;
                }
                case -2: {
                    gameMap.overlay[cell - gameMap.mapWidth / 24] = -10;
                }
            }
        }
        // Cells are checked only on the first frame of each step; later frames return 0 and keep
        // moving.
        if (this.animFrame == 1) {
            // An occupied cell is never entered: role codes of -51 or below go back to the caller,
            // the bump rules below return 1, and the rest give -1 unless
            // GameScreen.lastTargetIndex is set.
            if (gameMap.overlay[cell] != -10) {
                this.facing = key;
                if (gameMap.overlay[cell] <= -51) {
                    return gameMap.overlay[cell];
                }
                if (this.kind > 0 && this.kind < 50 && gameMap.overlay[cell] == -1) {
                    this.actionState = 1;
                    if (gameMap.overlay[cell] > -1) {
                        gameMap.hitSprite = 0x100000 | gameMap.overlay[cell];
                    }
                    return 1;
                }
                if (this.kind > 100 && gameMap.overlay[cell] > -1) {
                    this.actionState = 1;
                    return 1;
                }
                // The player bumps any sprite index except GameScreen.targetIndex. hitSprite
                // records it as 0x100000 | index, so index 3 gives 0x100003.
                if (this.kind == 0 && gameMap.overlay[cell] > -1 && gameMap.overlay[cell] != GameScreen.targetIndex) {
                    this.actionState = 1;
                    if (gameMap.overlay[cell] > -1) {
                        gameMap.hitSprite = 0x100000 | gameMap.overlay[cell];
                    }
                    return 1;
                }
                if (this.kind > 0 && this.kind < 100 && gameMap.overlay[cell] == GameScreen.targetIndex) {
                    this.actionState = 1;
                    GameScreen.lastTargetIndex = code;
                    return 1;
                }
                if (GameScreen.lastTargetIndex < 0) return -1;
                this.actionState = 1;
                return 1;
            }
            // A free cell is refused by terrain 14 or above, or when the key differs from facing,
            // so a new direction costs one press. Otherwise the sprite claims the cell by writing
            // code.
            if (gameMap.tiles[cell] >= 14 || key != this.facing) {
                this.facing = key;
                return -1;
            }
            gameMap.overlay[cell] = (byte)code;
        }
        this.facing = key;
        return 0;
    }

    public void release() {
        // Monsters built without full state have no skills, which the null check lets through.
        if (this.skills != null) {
            for (int n = 0; n < this.skills.length; n++) {
                this.skills[n].release();
            }
        }
        this.skills = null;
        this.equipment = null;
        this.inventory = null;
        this.quickSlots = null;
        this.spriteSheet = null;
        this.effects = null;
    }

    public int pickDirection() {
        // Only kinds above 0, at rest. Shifting left then unsigned right clears the sign bit, so
        // the modulo gives 0 to 3 and facing -1 to -4.
        if (this.kind > 0 && this.animFrame == 0) {
            this.facing = -((random.nextInt() << 1 >>> 1) % 4 + 1);
        }
        return this.facing;
    }

    /**
     * index selects six bytes of gateData whose second and third give an origin cell. Captured
     * sprites get a box as large as the map from there, others 5 cells; both ends are inclusive
     * and y is taken from the cell's bottom row. Origin (2, 3) admits x 48 to 168.
     */
    public boolean isInBounds(int x, int y, int index) {
        int rows;
        int columns;
        if (this.kind > 100) {
            columns = gameMap.mapWidth / 24;
            rows = gameMap.mapHeight / 24;
        } else {
            columns = 5;
            rows = 5;
        }
        byte originX = gameMap.gateData[index * 6 + 1];
        byte originY = gameMap.gateData[index * 6 + 2];
        return x - originX * 24 <= columns * 24 && x - originX * 24 >= 0 && y - originY * 24 - 1 <= rows * 24 && y - originY * 24 - 1 >= 0;
    }

    /**
     * Probes moveSpeed pixels ahead of the leading edge. Returns 0 for free, 1 for occupied and 14
     * for blocked. Terrain 14 or above wins over everything. code is the caller's overlay code.
     */
    public int evaluateTile(int key, int code) {
        int x = this.getNeighborX(key, this.moveSpeed, true);
        int y = this.getNeighborY(key, this.moveSpeed, true);
        byte occupant = gameMap.getTile(x, y, true);
        if (gameMap.getTile(x, y, false) >= 14) {
            return 14;
        }
        // Caller code -1: free gives 0, the set GameScreen.targetIndex gives 14, anything else 1.
        if (code == -1) {
            if (occupant == -10) {
                return 0;
            }
            if (occupant != GameScreen.targetIndex || GameScreen.targetIndex < 0) return 1;
            return 14;
        }
        // A caller that is the target: a cell holding -1 gives 14, free 0, else 1.
        if (code == GameScreen.targetIndex) {
            if (occupant == -1) {
                return 14;
            }
            if (occupant == -10) {
                return 0;
            }
            return 1;
        }
        // Other callers, whose code is also their gateData index: a free cell counts only inside
        // their isInBounds box, a cell holding -1 or the target gives 1, and any other occupant
        // 14.
        if (occupant == -10) {
            if (this.isInBounds(x, y, code)) {
                return 0;
            }
            return 14;
        }
        if (occupant != -1) {
            if (occupant != GameScreen.targetIndex) return 14;
        }
        return 1;
    }

    public int getNeighborX(int key, int distance, boolean fromEdge) {
        int x = this.posX;
        if (key == -3) {
            x -= distance;
        } else if (key == -4) {
            // With fromEdge, a move to the right is measured from the right edge (posX + 24).
            x = fromEdge ? x + distance + 24 : (x += distance);
        }
        return x;
    }

    public int getNeighborY(int key, int distance, boolean fromEdge) {
        int y = this.posY;
        if (key == -2) {
            y += distance;
        } else if (key == -1) {
            // With fromEdge, an upward move is measured from the tile's top row: posY 47 moving up
            // 4 probes y 20.
            y = fromEdge ? y - 24 + 1 - distance : (y -= distance);
        }
        return y;
    }

    /**
     * n is not read. Against kind 0, captured sprites always reach and others need |dx| at most 48
     * and |dy| under 48; against a captured sprite the same box applies; any other target gives 0.
     */
    public int canTarget(int n, BattleSprite battleSprite) {
        if (battleSprite.kind == 0) {
            if (this.kind > 100) {
                return 1;
            }
            if (Math.abs(battleSprite.posX - this.posX) <= 48 && Math.abs(battleSprite.posY - this.posY) < 48) {
                return 1;
            }
        } else if (battleSprite.kind > 100 && Math.abs(battleSprite.posX - this.posX) <= 48 && Math.abs(battleSprite.posY - this.posY) < 48) {
            return 1;
        }
        return 0;
    }

    /**
     * Column = (direction * 6 + attackPhase + n) * 24, with n 0 at effectTick 129 and 2 at 130
     * once attackPhase is above 0: direction 2, phase 3, tick 130 gives (12 + 3 + 2) * 24 = 408.
     * Reads frameSizes[kind], so kind must be below 16.
     */
    private void drawAttackAnim(Graphics graphics) {
        int n = 0;
        if (this.attackPhase > 0) {
            n = (this.effectTick & 0xF) / 2 * 2;
        }
        if (this.direction == 3) {
            this.setFrame(((this.direction - 1) * 6 + this.attackPhase + n) * 24, 0, frameSizes[this.kind][0], frameSizes[this.kind][1], this.posX - gameMap.scrollX, this.getDrawY() - gameMap.scrollY, DirectGraphics.FLIP_HORIZONTAL);
        } else {
            this.setFrame((this.direction * 6 + this.attackPhase + n) * 24, 0, frameSizes[this.kind][0], frameSizes[this.kind][1], this.posX - gameMap.scrollX, this.getDrawY() - gameMap.scrollY, 0);
        }
        // At effectTick low bits 1, small pieces from x 432 to 444 of the sheet are drawn beside
        // the sprite in phase 2 or 3, depending on direction; each flushes the frame set so far
        // before setting the next.
        if ((this.effectTick & 0xF) == 1) {
            switch (this.direction) {
                case 0: {
                    if (this.attackPhase != 2) break;
                    super.flush(graphics);
                    this.resetFrame(true, 1);
                    this.setFrame(432, 0, 5, 17, this.posX - gameMap.scrollX - 5, this.getDrawY() - gameMap.scrollY - 4, 0);
                    break;
                }
                case 1: {
                    if (this.attackPhase != 3) break;
                    super.flush(graphics);
                    this.resetFrame(true, 1);
                    this.setFrame(437, 0, 3, 6, this.posX - gameMap.scrollX + 19, this.getDrawY() - gameMap.scrollY - 6, 0);
                    break;
                }
                case 2: {
                    if (this.attackPhase == 2) {
                        super.flush(graphics);
                        this.resetFrame(true, 1);
                        this.setFrame(440, 0, 4, 5, this.posX - gameMap.scrollX - 4, this.getDrawY() - gameMap.scrollY - 2, 0);
                        break;
                    }
                    if (this.attackPhase != 3) break;
                    super.flush(graphics);
                    this.resetFrame(true, 1);
                    this.setFrame(437, 6, 8, 3, this.posX - gameMap.scrollX + 24, this.getDrawY() - gameMap.scrollY + 17, 0);
                    break;
                }
                case 3: {
                    if (this.attackPhase == 2) {
                        super.flush(graphics);
                        this.resetFrame(true, 1);
                        this.setFrame(440, 0, 4, 5, this.posX - gameMap.scrollX + 24, this.getDrawY() - gameMap.scrollY - 2, DirectGraphics.FLIP_HORIZONTAL);
                        break;
                    }
                    if (this.attackPhase != 3) break;
                    super.flush(graphics);
                    this.resetFrame(true, 1);
                    this.setFrame(437, 6, 8, 3, this.posX - gameMap.scrollX - 8, this.getDrawY() - gameMap.scrollY + 17, DirectGraphics.FLIP_HORIZONTAL);
                }
            }
        }
        // Ticks of 128 and up, as 129 and 130 are, add a piece in phase 3 for directions 0, 2 and
        // 3, the choice depending on whether the low bits equal 1.
        if (this.effectTick < 128) return;
        n = this.effectTick & 0xF;
        switch (this.direction) {
            case 0: {
                if (this.attackPhase != 3) return;
                super.flush(graphics);
                this.resetFrame(true, 1);
                if (n == 1) {
                    this.setFrame(445, 0, 14, 28, this.posX - gameMap.scrollX - 2, this.getDrawY() - gameMap.scrollY, 0);
                    return;
                }
                this.setFrame(445, 0, 14, 28, this.posX - gameMap.scrollX + 2, this.getDrawY() - gameMap.scrollY, DirectGraphics.FLIP_HORIZONTAL);
                return;
            }
            case 2: {
                if (this.attackPhase != 3) return;
                super.flush(graphics);
                this.resetFrame(true, 1);
                if (n == 1) {
                    this.setFrame(459, 0, 16, 28, this.posX - gameMap.scrollX + 16, this.getDrawY() - gameMap.scrollY, 0);
                    return;
                }
                this.setFrame(475, 0, 11, 28, this.posX - gameMap.scrollX + 18, this.getDrawY() - gameMap.scrollY, 0);
                return;
            }
            case 3: {
                if (this.attackPhase != 3) return;
                super.flush(graphics);
                this.resetFrame(true, 1);
                if (n == 1) {
                    this.setFrame(459, 0, 16, 28, this.posX - gameMap.scrollX - 7, this.getDrawY() - gameMap.scrollY, DirectGraphics.FLIP_HORIZONTAL);
                    return;
                }
                this.setFrame(475, 0, 11, 28, this.posX - gameMap.scrollX - 5, this.getDrawY() - gameMap.scrollY - 1, DirectGraphics.FLIP_HORIZONTAL);
                return;
            }
        }
    }

    /**
     * Returns -1 when no skill has that type or skills is null. Callers index with the result
     * directly, so the type must exist.
     */
    public int findSkillSlot(int type) {
        if (this.skills != null) {
            for (int i = 0; i < this.skills.length; i++) {
                if (this.skills[i].type == type) {
                    return i;
                }
            }
            return -1;
        }
        return -1;
    }

    /**
     * Records in gameMap.hitSprite, as 0x100000 | index, the first sprite a skill of this type
     * reaches. Types 1 and 2 probe 8 pixels past the facing edge. Types 3 and 4 scan a 3 by 3 grid
     * of points from (posX - 8, posY - 31) in 24-pixel steps, row by row, for indexes 0 to 49.
     * Types 5 and up record nothing.
     */
    private void markTargetTiles(int n) {
        if (n < 3) {
            byte by = gameMap.getTile(this.getNeighborX(this.facing, 8, true), this.getNeighborY(this.facing, 8, true), true);
            if (by > -1) {
                gameMap.hitSprite = 0x100000 | by;
            }
        } else if (n < 5) {
            int n2 = this.getNeighborX(-3, 8, true);
            int n3 = this.getNeighborY(-1, 8, true);
            for (int i = 0; i < 3; i++) {
                for (int j = 0; j < 3; j++) {
                    byte by = gameMap.getTile(n2 + j * 24, n3 + i * 24, true);
                    if (by <= -1 || by >= 50) continue;
                    gameMap.hitSprite = 0x100000 | by;
                    return;
                }
            }
            return;
        }
    }

    /**
     * Uses one unit from the first non-empty slot with that id and starts a heal. The heal sets bit
     * 0x10, puts 150 frames in the low half of statusData and takes healPerTick from getPrice of
     * the id. tick heals every 10 frames, so at most 15 times. Returns 0 when not found, 1 when
     * used and 2 when the last unit was used.
     */
    public int useItem(int id) {
        int result;
        int slot = 0;
        // Skips empty stacks and other ids; ending at inventory.length means not found.
        for (slot = 0; slot < this.inventory.length && ((this.inventory[slot][0] & 0xFFFF) == 0 || this.inventory[slot][0] >> 16 != id); ++slot) {
        }
        if (slot == this.inventory.length) {
            return 0;
        }
        if ((this.inventory[slot][0] & 0xFFFF) > 0) {
            this.inventory[slot][0]--;
            this.statusFlags |= 0x10;
            this.actionTimer = 0;
            // Only the low half is replaced, so a running flag 1 or 4 duration in the high half
            // survives.
            this.statusData &= -65536;
            this.statusData |= 150;
            this.healPerTick = this.skills[0].getPrice(this.inventory[slot][0] >> 16);
            if ((this.inventory[slot][0] & 0xFFFF) == 0) {
                if (this.inventory[slot][0] >> 16 == (this.quickSlots[5] & 0xFFFF)) {
                    this.quickSlots[5] = 0;
                }
                this.removeItem(this.inventory[slot][0] >> 16, 0);
                result = 2;
            } else {
                result = 1;
            }
            return result;
        }
        return 0;
    }

    /**
     * Runs once per frame for this sprite. battleSprite is the caster of the effects on it and
     * must have skills. frame 9 marks the tick that drains mana. Kinds of 100 or more only advance
     * damageTimer.
     */
    public void tick(BattleSprite battleSprite, int frame, BattleSprite[] battleSpriteArray, GameScreen gameScreen) {
        if (this.damageTimer < 10) {
            this.damageTimer++;
        }
        if (this.kind >= 100) return;
        if (this.kind == 0 && this.actionState == 0 && frame == 9) {
            this.mana -= 2;
        }
        if (this.mana < 0) {
            this.mana = 0;
        }
        // Flags 4 and 1 share effectFrame, and flag 1 advances only while flag 4 is off. Each ends
        // when effectFrame equals the high half exactly.
        if ((this.statusFlags & 4) == 4) {
            if (++this.effectFrame == this.statusData >> 16) {
                this.effectFrame = 0;
                this.statusFlags &= -5;
            }
        } else if ((this.statusFlags & 1) == 1) {
            this.effectFrame++;
            if (this.effectFrame % 10 == 0) {
                // Damage comes from the caster's skills[1] every tenth frame, so a 50-frame
                // duration deals it five times.
                this.health -= battleSprite.skills[1].damage;
                this.lastDamage = battleSprite.skills[1].damage;
                this.damageTimer = 0;
            }
            if (this.effectFrame == this.statusData >> 16) {
                this.statusFlags &= -2;
                this.effectFrame = 0;
                this.frameImage = gameScreen.spriteImages[this.kind - 1];
            }
        }
        // The heal and flag 2 share actionTimer, and flag 2 counts only while no heal runs. A heal
        // stops at its 150 frames or on reaching full health.
        if ((this.statusFlags & 0x10) == 16) {
            this.actionTimer++;
            if (this.actionTimer % 10 == 0) {
                this.health += this.healPerTick;
                if (this.health > this.computeMaxHealth()) {
                    this.health = this.computeMaxHealth();
                }
            }
            if (this.actionTimer == (this.statusData & 0xFFFF) || this.health == this.computeMaxHealth()) {
                this.actionTimer = 0;
                this.statusFlags &= -17;
            }
        } else if ((this.statusFlags & 2) == 2) {
            if (this.animFrame == 0) {
            }
            if (++this.actionTimer == (this.statusData & 0xFFFF)) {
                this.statusFlags &= -3;
                this.actionTimer = 0;
            }
        }
        // Flag 8 costs 5 mana on frame 9 and recasts skill 5 through the caster for free; running
        // out of mana ends it.
        if ((this.statusFlags & 8) == 8 && frame == 9) {
            if ((this.mana -= 5) <= 0) {
                this.statusFlags &= -9;
            } else {
                battleSprite.castSkill(5, battleSpriteArray, false, gameScreen);
            }
        }
        if (this.health <= 0 && this.actionState > -1) {
            this.actionState = -1;
        }
    }

    /**
     * Shortens height so a clip starting at y stops at the screen bottom: y 160 and height 32 with
     * screenHeight 175 give 15. It never lengthens, and a y past the bottom gives a negative
     * height.
     */
    public int clampHeight(int y, int height) {
        if (y + height > this.screenHeight) {
            return this.screenHeight - y;
        }
        return height;
    }

    /**
     * Draws the skill overlay for actionState 3 to 8 from animFrame 2 on. nArray lists the left x
     * of each piece in the effect strip, so piece k is nArray[k + 1] - nArray[k] wide.
     */
    protected void drawSkillEffects(Graphics graphics, GameScreen gameScreen) {
        int n = 0;
        int n2 = 0;
        int[] nArray = new int[]{0, 20, 40, 55, 90, 125, 166, 188, 208, 232, 239, 262};
        if (this.animFrame >= 2) {
            if (this.actionState < 3) return;
            int[] nArray2 = new int[]{-1, -3, -2, -4};
            // Turns facing into a direction index: -1 gives 0 (up), -3 gives 1 (left), -2 gives 2
            // (down), -4 gives 3 (right).
            int n3 = Math.abs(-(this.facing % 2 + this.facing / 2) * (this.facing % 2 * 2 + 1) + 1);
            switch (this.actionState) {
                case 3: {
                    int n4 = this.getNeighborX(this.facing, 12, true) / 24 * 24 + 12 - gameMap.scrollX;
                    int n5 = this.getNeighborY(this.facing, 12, true) / 24 * 24 + 12 - gameMap.scrollY;
                    int n6 = 0;
                    for (int i = -1; i < 2; ++i) {
                        for (int j = -1; j < 2; ++j) {
                            int n7 = 0;
                            // Shows level / 2 + 1 of the nine pieces from the start and level -
                            // level / 2 from the end: level 3 shows pieces 0, 1, 7 and 8, level 0
                            // only piece 0. Pieces move outward with animFrame, alternate two
                            // 20-pixel frames and are anchored LEFT | VCENTER.
                            if (n6 <= this.skills[0].level / 2) {
                                n7 = 1;
                            } else if (n6 + (this.skills[0].level - this.skills[0].level / 2) >= 9) {
                                n7 = 1;
                            }
                            ++n6;
                            if (n7 == 0) continue;
                            int n8 = this.clampHeight(n5 + i * 24 / 2 + i * 4 - (this.animFrame - 1) * i * 4 - 32, 32);
                            graphics.setClip(n4 + j * 24 / 2 - (this.animFrame - 1) * j * 2 - 6, n5 + i * 24 / 2 + i * 4 - (this.animFrame - 1) * i * 4 - 32, 20, n8);
                            graphics.drawImage(this.spriteSheet, n4 + j * 24 / 2 - (this.animFrame - 1) * j * 2 - 6 - (0 + this.animFrame % 2 * 20), n5 + i * 24 / 2 + i * 4 - (this.animFrame - 1) * i * 4, 4 | 2);
                        }
                    }
                    break;
                }
                case 4: {
                    int n4 = this.posY - 24 / 2 - gameMap.scrollY;
                    int n5 = this.posX + 24 / 2 - gameMap.scrollX;
                    // Piece 2, 15 pixels wide, flies 3 pixels per frame from the sprite toward the
                    // facing direction, centered across its path.
                    int n6 = nArray[3] - nArray[2];
                    int n7 = n6;
                    if (n3 != 0 && n3 != 2) {
                        if (n3 == 1 || n3 == 3) {
                            n5 = n5 + (n3 - 2) * 3 * (this.animFrame - 2) + (n3 - 3) * 3;
                            n4 -= n7 >> 1;
                        }
                    } else {
                        n5 -= n6 >> 1;
                        n4 = n4 + (n3 - 1) * 3 * (this.animFrame - 2) + (n3 - 2) * 8;
                    }
                    graphics.setClip(n5, n4, n6, this.clampHeight(n4, 32));
                    graphics.drawImage(this.spriteSheet, n5 - nArray[2], n4, 4 | 0x10);
                    break;
                }
                case 5: {
                    // A six-frame cycle of three layouts of four pieces: two frames on the four
                    // neighbouring cells, then two turned sets offset by 8 and 20 pixels. Pieces 3
                    // and 4, both 35 wide, alternate each frame.
                    if ((this.animFrame - 2) % 6 < 2) {
                        for (int i = 0; i < 4; i++) {
                            int n4 = this.posX - gameMap.scrollX;
                            int n5 = this.posY - gameMap.scrollY;
                            if (i != 0 && i != 2) {
                                if (i == 1 || i == 3) {
                                    n4 += (i - 2) * 24;
                                }
                            } else {
                                n5 += (i - 1) * 24;
                            }
                            int n6 = nArray[4] - nArray[3];
                            graphics.setClip(n4 - (n6 - 24 >> 1), n5 - 32, n6, this.clampHeight(n5 - 32, 32));
                            graphics.drawImage(this.spriteSheet, n4 - nArray[3 + (this.animFrame - 2) % 2] - (n6 - 24 >> 1), n5, 4 | 0x20);
                        }
                        break;
                    }
                    if ((this.animFrame - 2) % 6 < 4) {
                        for (int i = 0; i < 4; i++) {
                            int n4 = this.posX - gameMap.scrollX;
                            int n5 = this.posY - gameMap.scrollY;
                            int n6 = 4;
                            if (i == 0) {
                                n5 -= n6 * 2;
                                n4 -= n6 * 5;
                            } else if (i == 2) {
                                n5 += n6 * 2;
                                n4 += n6 * 5;
                            } else if (i == 1) {
                                n4 -= n6 * 2;
                                n5 += n6 * 5;
                            } else if (i == 3) {
                                n4 += n6 * 2;
                                n5 -= n6 * 5;
                            }
                            int n7 = nArray[4] - nArray[3];
                            graphics.setClip(n4 - (n7 - 24 >> 1), n5 - 32, n7, this.clampHeight(n5 - 32, 32));
                            graphics.drawImage(this.spriteSheet, n4 - nArray[3 + (this.animFrame - 2) % 2] - (n7 - 24 >> 1), n5, 4 | 0x20);
                        }
                        break;
                    }
                    for (int i = 0; i < 4; i++) {
                        int n4 = this.posX - gameMap.scrollX;
                        int n5 = this.posY - gameMap.scrollY;
                        int n6 = 4;
                        if (i == 0) {
                            n4 -= n6 * 2;
                            n5 -= n6 * 5;
                        } else if (i == 2) {
                            n4 += n6 * 2;
                            n5 += n6 * 5;
                        } else if (i == 1) {
                            n4 -= n6 * 5;
                            n5 += n6 * 2;
                        } else if (i == 3) {
                            n4 += n6 * 5;
                            n5 -= n6 * 2;
                        }
                        int n7 = nArray[4] - nArray[3];
                        graphics.setClip(n4 - (n7 - 24 >> 1), n5 - 32, n7, this.clampHeight(n5 - 32, 32));
                        graphics.drawImage(this.spriteSheet, n4 - nArray[3 + (this.animFrame - 2) % 2] - (n7 - 24 >> 1), n5, 4 | 0x20);
                    }
                    break;
                }
                case 7: {
                    int n4 = this.getNeighborX(this.facing, 12, true) / 24 * 24 + 12 - gameMap.scrollX;
                    int n5 = this.getNeighborY(this.facing, 12, true) / 24 * 24 + 12 - gameMap.scrollY;
                    // Anchored on the center of the cell ahead, moved per direction. Piece 6
                    // slides in diagonally 3 pixels per frame until frame 5, piece 7 shows for
                    // frames 6 and 7, then piece 8.
                    if (n3 == 0) {
                        n4 -= 24 >> 1;
                        n5 += 24 >> 1;
                    } else if (n3 == 1) {
                        n5 += 24;
                    } else if (n3 == 2) {
                        n4 -= 24 >> 1;
                        n5 += 24 >> 1;
                    } else if (n3 == 3) {
                        n4 -= 24;
                        n5 += 24;
                    }
                    if (this.animFrame < 6) {
                        int n6 = n4 + 14 - (this.animFrame - 2) * 3;
                        int n7 = n5 - 14 + (this.animFrame - 2) * 3;
                        int n8 = nArray[7] - nArray[6];
                        int n9 = this.spriteSheet.getHeight();
                        graphics.setClip(n6, n7 - n9, n8, this.clampHeight(n7 - n9, 32));
                        graphics.drawImage(this.spriteSheet, n6 - nArray[6], n7, 4 | 0x20);
                        break;
                    }
                    if (this.animFrame < 8) {
                        int n6 = nArray[8] - nArray[7];
                        int n7 = this.spriteSheet.getHeight();
                        graphics.setClip(n4, n5 - n7, n6, this.clampHeight(n5 - n7, 32));
                        graphics.drawImage(this.spriteSheet, n4 - nArray[7], n5, 4 | 0x20);
                        break;
                    }
                    int n6 = nArray[9] - nArray[8];
                    int n7 = this.spriteSheet.getHeight();
                    graphics.setClip(n4, n5 - n7, n6, this.clampHeight(n5 - n7, 32));
                    graphics.drawImage(this.spriteSheet, n4 - nArray[8], n5, 4 | 0x20);
                    break;
                }
                case 8: {
                    int n4 = this.getNeighborX(this.facing, 12, true) / 24 * 24 + 12 - gameMap.scrollX;
                    int n5 = this.getNeighborY(this.facing, 12, true) / 24 * 24 + 12 - gameMap.scrollY;
                    if (n3 == 0) {
                        n4 -= 24 >> 1;
                        n5 += 24;
                    } else if (n3 == 1) {
                        n4 -= 24 >> 1;
                        n5 += 24;
                    } else if (n3 == 2) {
                        n4 -= 24 >> 1;
                        n5 += 24;
                    } else if (n3 == 3) {
                        n4 -= 24 >> 1;
                        n5 += 24;
                    }
                    // Three copies of piece 9, 7 pixels wide, fall 6 pixels per frame until frame
                    // 5, spread 10 - animFrame apart; from frame 6 piece 10 is drawn. States 6 and
                    // 9 draw nothing.
                    if (this.animFrame < 6) {
                        int n6 = n4 + (24 >> 1 >> 1);
                        int n7 = n5 - 30 + (this.animFrame - 2) * 6;
                        int n8 = nArray[10] - nArray[9];
                        int n9 = this.spriteSheet.getHeight();
                        int n10 = n8 + (n8 >> 1) - this.animFrame;
                        int n11 = this.clampHeight(n7 - n9, 32);
                        graphics.setClip(n6, n7 - n9, n8, n11);
                        graphics.drawImage(this.spriteSheet, n6 - nArray[9], n7, 4 | 0x20);
                        graphics.setClip(n6 - n10, n7 - n9, n8, n11);
                        graphics.drawImage(this.spriteSheet, n6 - n10 - nArray[9], n7, 4 | 0x20);
                        graphics.setClip(n6 + n10, n7 - n9, n8, n11);
                        graphics.drawImage(this.spriteSheet, n6 + n10 - nArray[9], n7, 4 | 0x20);
                        break;
                    }
                    if (this.animFrame < 8) {
                        int n6 = nArray[11] - nArray[10];
                        int n7 = this.spriteSheet.getHeight();
                        graphics.setClip(n4, n5 - n7, n6, this.clampHeight(n5 - n7, 32));
                        graphics.drawImage(this.spriteSheet, n4 - nArray[10], n5, 4 | 0x20);
                        break;
                    }
                    int n6 = nArray[11] - nArray[10];
                    int n7 = this.spriteSheet.getHeight();
                    graphics.setClip(n4, n5 - n7, n6, this.clampHeight(n5 - n7, 32));
                    graphics.drawImage(this.spriteSheet, n4 - nArray[10], n5, 4 | 0x20);
                    break;
                }
                default: {
                    break;
                }
            }
        }
    }

    /**
     * Row from the top pixel row times cells per row, plus the column: posX 48, posY 47 on a
     * 240-wide map gives 1 * 10 + 2 = 12.
     */
    public int getTileIndex() {
        return (this.posY - 24 + 1) / 24 * (gameMap.mapWidth / 24) + this.posX / 24;
    }

}
