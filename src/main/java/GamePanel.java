/*
 * Draws and runs the in-game menu screens on a MIDP canvas. These cover character status and
 * equipment, skill assignment and learning, the inventory, buying and selling, forging materials
 * into equipment, travel between maps, the quest log, a world map, NPC dialog and several
 * full-screen texts that scroll on their own or by key. A single string field, state, selects the
 * screen. setScreen primes the shared list and scroll fields for the chosen screen, and render
 * dispatches on state to one draw method. updateTick advances text scrolling, blinking and message
 * timeouts once per tick, and handleKey moves the selection or runs the screen's action, returning
 * a code the caller acts on. Descriptions are wrapped by wrapText into text and lineOffsets and
 * drawn line by line, while quest dialog reads and rewrites GameScreen's static statusFlags and
 * eventFlags and changes the player held in game.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import engine.ui.base.BaseCanvas;
import engine.ui.base.ScreenListener;

/**
 * Canvas whose whole behaviour hangs on the string in state. The list, scroll and text fields
 * below are one set reused by every screen, not kept per screen, so setScreen must run before a
 * screen is drawn or given keys.
 */
public class GamePanel extends BaseCanvas implements ScreenListener {

    // ---- Owner and current screen ----
    public String state = "";
    /**
     * Player object whose skills, inventory, equipment, quick slots, gold, level and experience
     * the panel reads for drawing. It writes to it directly when buying, selling, equipping,
     * forging, learning skills or handing in quests.
     */
    private BattleSprite game;

    // ---- List / scroll state ----
    private int selected = 0;
    /**
     * Left/right index whose meaning depends on the screen: the status tab (0 character, 1
     * equipment), the quest tab, the quick slot 0-4 a skill goes to, the forge material, or the
     * map's x scroll in 3-pixel steps. In dialog it is a pixel shift of the speaker icon.
     * Left/right keys keep it between 0 and maxRow.
     */
    private int slot = 0;
    /**
     * First visible row of a scrolling list, kept so that selected (the up/down index) stays
     * within scrollTop..scrollTop + pageSize, which gives a window of pageSize + 1 rows.
     */
    private int scrollTop = 0;
    /**
     * First visible quest tab, the left/right counterpart of scrollTop, kept against slot with the
     * same pageSize rule.
     */
    private int scrollOffset = 0;

    // ---- Text scroll ----
    private int textScroll = 64;
    /**
     * Counter shared by the dialog prompt blink and the map's edge arrows; setScreen seeds it from
     * spanLength and each of those draw methods wraps it back to 0 past its own bound.
     */
    private int animFrame;
    /**
     * Pixel span that setScreen and loadItemList divide among the rows that do not fit, to seed
     * animFrame.
     */
    private int spanLength;
    /**
     * Upper bound for selected, clamped by the down key: the last list row, the last start line of
     * scrollable text, or in dialog the wrapped line count.
     */
    private int maxIndex;
    /**
     * How far selected or slot may run ahead of scrollTop or scrollOffset before the view scrolls.
     */
    private int pageSize;
    /**
     * Upper bound for slot under the left/right keys; screens that do not set it keep the previous
     * screen's value.
     */
    private int maxRow;
    /**
     * Toggled between 0 and 1 on every updateTick; the skills screen frames the target quick slot
     * only on ticks where it is 1, which makes the frame flash.
     */
    private int blink = 0;
    /**
     * Ticks the current messageCode has been on screen; updateTick clears the message when this
     * reaches 10.
     */
    private int messageTimer = 0;

    // ---- Text wrapping ----
    /**
     * One entry per wrapped line.
     * Layout: low 16 bits = start offset, high 16 bits = length.
     */
    public int[] lineOffsets = new int[50];
    /**
     * Buffer the current description or text lives in. wrapText rewrites each newline in it to a
     * space, and lineOffsets only describe the buffer they were computed from, so the two must be
     * replaced together.
     */
    public StringBuffer text = null;
    /**
     * Number of valid entries in lineOffsets, set by wrapText; every line-drawing loop stops at
     * it.
     */
    private int lineCount = 0;

    // ---- Dialog interaction ----
    private boolean questPending = false;

    // ---- Item / skill data ----
    private int[][] items;
    /**
     * Item ids listed on the buy screen, each offered with a count of 1. Ids below 100 are
     * category 0 items that useItem places in the potion slot. The others step by 5 because (id -
     * 1) % 5 is an item's upgrade level, so each listed equipment id is the level 0 piece of its
     * family.
     */
    private int[] itemIds = {
            1, 2, 3, 4, 5,
            101, 106, 111, 116, 121, 126,
            131, 136, 141, 201, 206, 211,
            216, 221, 226, 231, 236, 241,
            301, 306, 311, 316, 321, 326,
            331, 336, 341
    };

    // ---- Story / help / credits texts ----
    private final String[] storyTexts = {
            "\u4eba\u7c7b\u5bf9\u9b54\u5e7b\u6c34\u6676\u4e25\u91cd\u4f9d\u8d56\u5bfc\u81f4\u7684\u8fc7\u91cf\u5f00\u91c7\uff0c\u7ec8\u4e8e\u6709\u4e00\u5929\uff0c\u9b54\u754c\u548c\u5730\u9762\u4e16\u754c\u7684\u901a\u9053\u4e0d\u614e\u88ab\u6253\u901a\uff0c\u9b54\u65cf\u5927\u91cf\u6d8c\u51fa\u5730\u9762\u5e76\u63a7\u5236\u4e86\u6240\u6709\u9b54\u6cd5\u6c34\u6676\u7684\u91c7\u96c6\u3002\n\n\u5927\u9646\u5c45\u6c11\u7684\u751f\u6d3b\u9677\u5165\u524d\u6240\u672a\u6709\u7684\u56f0\u5883\uff0c\u8fd9\u65f6\u62e5\u6709\u5723\u6218\u58eb\u795e\u5723\u8840\u7edf\u7684\u4f60\u633a\u8eab\u800c\u51fa\u51fb\u9000\u4e86\u68a6\u9b47\u5973\u5996\u3002\u4f46\u662f\uff0c\u9b54\u65cf\u7684\u5b9e\u529b\u5e76\u6ca1\u6709\u53d7\u5230\u91cd\u521b\uff0c\u9b54\u65cf\u6b63\u915d\u917f\u7740\u65b0\u4e00\u8f6e\u7684\u8fdb\u653b\uff0c\u90aa\u6076\u7684\u9b54\u738b\u7ec8\u4e8e\u73b0\u8eab\u4e86\uff01\n\n\u9b54\u5e7b\u5927\u9646\u6b63\u9762\u4e34\u524d\u6240\u672a\u6709\u7684\u5371\u673a\uff0c\u4f5c\u4e3a\u9b54\u5e7b\u52c7\u58eb\u7684\u4f60\u5fc5\u987b\u518d\u6b21\u963b\u6b62\u4ed6\u4eec\uff0c\u4e00\u573a\u4eba\u7c7b\u4e0e\u9b54\u65cf\u7684\u4e16\u7eaa\u4e4b\u6218\u5373\u5c06\u5c55\u5f00\u2026\u2026\n",
            "\u8fc7\u5ea6\u7684\u5f00\u91c7\u9b54\u5e7b\u6c34\u6676\u8ba9\u9b54\u5e7b\u5927\u9646\u9b54\u65cf\u91cd\u73b0\uff0c\u6c11\u4e0d\u804a\u751f\uff0c\u5728\u7ecf\u8fc7\u8270\u82e6\u7684\u6218\u4e89\u540e\uff0c\u9b54\u5e7b\u5927\u9646\u6062\u590d\u4e86\u4ee5\u5f80\u7684\u548c\u5e73\u3002\n\n\u5728\u8fd9\u6b21\u6218\u4e89\u4e2d\u4eba\u7c7b\u867d\u7136\u53d6\u5f97\u4e86\u6700\u7ec8\u7684\u80dc\u5229\uff0c\u4f46\u662f\u635f\u4f24\u60e8\u91cd\u2026\u2026\n\n\u9b54\u5e7b\u52c7\u58eb\u5219\u6210\u4e86\u9b54\u5e7b\u5927\u9646\u7684\u65b0\u9886\u8896\uff0c\u9996\u8981\u4efb\u52a1\u662f\u5e26\u9886\u9b54\u5e7b\u5927\u9646\u7684\u4eba\u6c11\u91cd\u5efa\u5bb6\u56ed\u3001\u6062\u590d\u9b54\u5e7b\u5927\u9646\u7684\u7e41\u534e\u3002\n\n\u5f85\u7eed\u2026\u2026",
            "\u6e38\u620f\u4ecb\u7ecd\uff1a\n\u8fd9\u662f\u4e00\u6b3e\u52a8\u4f5c\u89d2\u8272\u626e\u6f14\u6e38\u620f\uff0c\u6e38\u620f\u5145\u5206\u7a81\u51fa\u4e86\u6218\u6597\u7b56\u7565\u6027\u7684\u4e50\u8da3\u548c\u57f9\u517b\u4e3b\u89d2\u6210\u957f\u6240\u5e26\u6765\u6ee1\u8db3\u611f\u3002\n\u64cd\u4f5c\u8bf4\u660e\uff1a\n\u5de6\u8f6f\u952e\u8868\u793a\u786e\u5b9a\uff0c\u53f3\u8f6f\u952e\u8868\u793a\u53d6\u6d88\u3002\n1-6\u6570\u5b57\u952e\u5bf9\u5e945\u79cd\u6280\u80fd\u548c\u8840\u74f6\u7684\u4f7f\u7528\uff0c\u6280\u80fd\u4e0e\u6570\u5b57\u952e\u7684\u5bf9\u5e94\u5173\u7cfb\u53ef\u4ee5\u7531\u73a9\u5bb6\u559c\u597d\u6765\u8bbe\u5b9a\uff0c\u8bbe\u5b9a\u65b9\u6cd5\u662f\u5728\u53f3\u8f6f\u952e\u7684\u6280\u80fd\u83dc\u5355\u91cc\u4e0a\u4e0b\u9009\u62e9\u8981\u914d\u7f6e\u7684\u6280\u80fd\uff0c\u5de6\u53f3\u9009\u62e9\u8981\u914d\u7f6e\u5230\u7684\u4f4d\u7f6e\u3002\u6700\u5f00\u59cb\u53ea\u6709\u4e00\u4e2a\u6280\u80fd\uff0c\u9ed8\u8ba4\u5bf9\u5e94\u6570\u5b57\u952e1\uff0c\u6218\u6597\u4e2d\u6210\u529f\u51fb\u4e2d\u654c\u4eba\u53ef\u83b7\u5f97\u6012\u503c\uff0c\u6012\u503c\u51b3\u5b9a\u6280\u80fd\u7684\u91ca\u653e\u3002\n\u6b66\u5668\u9632\u5177\u88c5\u5907\u65b9\u6cd5:\u9009\u62e9\u8981\u88c5\u5907\u5bf9\u8c61\u7136\u540e\u6309\u5de6\u8f6f\u952e\u786e\u8ba4\u5373\u53ef\u3002\n\u5bfc\u5e08\u5904\u5b66\u6280\u80fd\uff0c\u5546\u4eba\u5904\u51fa\u552e\u751f\u547d\u836f\u6c34\u548c\u6b66\u5668\u9632\u5177\uff0c\u94c1\u5320\u5904\u53ef\u4ee5\u5347\u7ea7\u548c\u6253\u9020\u88c5\u5907\uff0c\u4e70\u4e86\u836f\u6c34\u8bb0\u5f97\u914d\u7f6e\u5230\u5feb\u6377\u680f6\u4e2d\uff0c\u914d\u7f6e\u65b9\u6cd5\u540c\u6280\u80fd\u914d\u7f6e\uff0c\u5728\u751f\u547d\u544a\u6025\u65f6\u6309\u6570\u5b57\u952e6\u5c31\u53ef\u4ee5\u52a0\u8840\uff0c\u52a0\u8840\u662f\u5c11\u91cf\u6301\u7eed\u6027\u7684\uff0c\u4e0d\u8981\u5230\u6700\u5371\u9669\u624d\u559d\uff0c\u5426\u5219\u4ecd\u53ef\u80fd\u7136\u6b7b\u4ea1\u3002\n\u5347\u7ea7\u7269\u54c1\u4ecb\u7ecd\uff1a\n  1.\u9b54\u5e7b\u77f3\u662f\u7528\u6765\u5347\u7ea7\u6b66\u5668\u548c\u88c5\u5907\u7b49\u7ea7\uff0c\u6700\u9ad8\u53ef\u4ee5\u5347\u7ea7\u5230+4; \n  2.\u5723\u7535\u77f3\u3001\u5723\u5149\u77f3\u3001\u751f\u547d\u77f3\u3001\u6012\u6c14\u77f3\u8fd9\u56db\u79cd\u5b9d\u77f3\u53ef\u4ee5\u589e\u52a0\u6b66\u5668\u548c\u88c5\u5907\u7684\u9644\u52a0\u5c5e\u6027\uff0c\u4f46\u4e0d\u80fd\u589e\u52a0\u6b66\u5668\u548c\u88c5\u5907\u7684\u7b49\u7ea7; \n  3.\u5723\u706b\uff08\u51b0\uff09\u73e0\u53ef\u4ee5\u589e\u52a0\u6b66\u5668\u7684\u7279\u6b8a\u653b\u51fb\u5c5e\u6027\uff0c\u6297\u706b\uff08\u51b0\uff09\u73e0\u53ef\u4ee5\u589e\u52a0\u88c5\u5907\u7684\u7279\u6b8a\u9632\u5fa1\u5c5e\u6027\u3002\n\u9576\u56db\u79cd\u9644\u52a0\u5b9d\u77f3\u7684\u6761\u4ef6\uff1a\n  1.\u88ab\u9576\u7269\u54c1\u5fc5\u987b+1\u6216\u4ee5\u4e0a\uff0c\n  2.+1\u7684\u7269\u54c1\u80fd\u9576\u5b9d\u77f31\u4e2a\uff0c+2\u80fd\u9576\u5b9d\u77f32\u4e2a\uff0c\u4e00\u4ef6\u7269\u54c1\u6700\u591a\u53ef\u4ee5\u95764\u4e2a\uff0c\u73a9\u5bb6\u53ef\u4ee5\u968f\u610f\u7ec4\u5408\u51fa\u6781\u54c1\u88c5\u5907\uff01\n",
            "\n  《魔幻传说II》V2.0\n"
                    + "\n  星海互动荣誉出品\n"
                    + "  监制：李明\n"
                    + "  策划：赵华\n"
                    + "  程序：陈强、刘  洋\n"
                    + "  美术：周平、吴静\n" + "\n" };

    // ---- Teleport destination descriptions ----
    private final String[] villageTexts = {
            "\u504f\u8fdc\u7684\u6751\u5e84\uff0c\u4ee5\u94f8\u9020\u8fc7\u4f17\u591a\u540d\u5251\u800c\u8457\u79f0\uff0c\u5bf9\u9b54\u5e7b\u5927\u9646\u6b66\u5668\u7684\u53d1\u5c55\u6709\u7740\u5de8\u5927\u7684\u63a8\u8fdb\u4f5c\u7528\u3002\n",
            "\u4f20\u8bf4\u9b54\u5e7b\u5927\u9646\u751f\u547d\u7684\u8d77\u6e90\u5730\uff0c\u5b55\u80b2\u4e86\u5927\u9646\u7684\u4e00\u5207\u751f\u547d\uff0c\u4e5f\u662f\u9b54\u5e7b\u5927\u9646\u6700\u7e41\u534e\u7684\u6751\u5e84\u3002\n",
            "\u6709\u7740\u60a0\u4e45\u7684\u5386\u53f2\uff0c\u957f\u8001\u7684\u5c45\u4f4f\u5730\uff0c\u4e5f\u662f\u4f60\u7684\u51fa\u751f\u4e4b\u5730\u3002\n",
            "\u9b54\u5e7b\u6c34\u6676\u7684\u76db\u4ea7\u5730\uff0c\u4e5f\u662f\u8854\u63a5\u5927\u9646\u4e0e\u5730\u72f1\u7684\u91cd\u8981\u5730\u5e26\uff0c\u8574\u85cf\u7740\u795e\u79d8\u7684\u8272\u5f69\u3002 \n"
    };

    // ---- Dialog lines, indexed by quest id - 1 and then by stage ----
    private final String[][] dialogTexts = {
        { "\u4f60\u73b0\u5728\u7684\u80fd\u529b\u8fd8\u4e0d\u8db3\u4ee5\u963b\u6b62\u9b54\u65cf\u7684\u8fdb\u653b\uff0c\u9700\u8981\u4e0d\u65ad\u63d0\u5347\u4f60\u7684\u80fd\u529b\u3002\u9b54\u5e7b\u5927\u9646\u4e0a\u6709\u8bb8\u591a\u795e\u77f3\uff0c\u5b83\u4eec\u80fd\u5347\u7ea7\u548c\u5f3a\u5316\u4f60\u7684\u88c5\u5907\uff0c\u8ba9\u4f60\u66f4\u52a0\u5f3a\u5927\uff01\u9b54\u5e7b\u77f3\u53ef\u4ee5\u5347\u7ea7\u88c5\u5907\u7684\u7b49\u7ea7\uff0c\u88c5\u5907\u6709\u706b\u7cfb\u548c\u51b0\u7cfb\u4e24\u79cd\uff0c\u4e24\u8005\u90fd\u6709\u76f8\u514b\u7684\u4f5c\u7528\u3002\u8fd8\u6709\u56db\u79cd\u5b9d\u77f3\u53ef\u4ee5\u9576\u5d4c\u5728\u88c5\u5907\u4e0a\u589e\u52a0\u7279\u6b8a\u5c5e\u6027\uff0c\u7b49\u7ea7\u8d8a\u9ad8\u9644\u52a0\u5c5e\u6027\u8d8a\u591a\u3002\u5957\u88c5\u53ef\u4ee5\u589e\u52a0\u4f60\u7684\u6574\u4f53\u9632\u5fa130\uff05\uff0c\u5957\u88c5\u6b66\u5668\u53ef\u4ee5\u589e\u52a0\u653b\u51fb30\uff05\uff0c\u6211\u80fd\u6559\u4f60\u7684\u5c31\u662f\u8fd9\u4e48\u591a\u4e86\uff0c\u5269\u4e0b\u7684\u4f60\u81ea\u5df1\u53bb\u63a2\u7d22\u5427\uff01\u6211\u7528\u4f20\u9001\u672f\u5c06\u4f60\u4f20\u9001\u5230\u738b\u5a46\uff0c\u5979\u4f1a\u6559\u4f60\u66f4\u591a\u7684\u6280\u80fd\n" },
        { "\u4f60\u662f\u957f\u8001\u63a8\u8350\u7684\u4eba\uff0c\u6211\u76f8\u4fe1\u4f60\u80af\u5b9a\u6709\u80fd\u529b\u5bf9\u4ed8\u9b54\u65cf,\u4e0d\u8fc7\u5728\u8fd9\u4e4b\u524d\u6211\u8981\u5148\u770b\u770b\u4f60\u7684\u80fd\u529b\uff0c\u4f60\u5148\u53bb\u57ce\u5916\u6d88\u706d10\u4e2a\u8840\u5ae1\u866b\uff0c\u5728\u5bfc\u5e08\u90a3\u91cc\u53ef\u4ee5\u5b66\u4e60\u548c\u5347\u7ea7\u6280\u80fd\n" },
        { "\u4f60\u73b0\u5728\u7684\u80fd\u529b\u8fd8\u4e0d\u8db3\u4ee5\u5bf9\u6297\u5f3a\u5927\u7684\u9b54\u65cf\uff0c\u5fc5\u987b\u8981\u62e5\u6709\u66f4\u5f3a\u5927\u7684\u529b\u91cf\u624d\u80fd\u51fb\u9000\u9b54\u65cf\u3002\u5b66\u4e60\u7684\u6280\u80fd\u8ddf\u4f60\u7684\u7b49\u7ea7\u548c\u5b66\u4e60\u70b9\u6570\u6709\u5173\uff0c\u6ee1\u8db3\u4e86\u4ee5\u4e0a\u6761\u4ef6\u5c31\u53ef\u4ee5\u6765\u6211\u8fd9\u91cc\u5b66\u4e60\u3002\u6211\u73b0\u5728\u6559\u4f60\u7684\u662f\u7279\u6b8a\u6280\u80fd-\u5524\u7075\uff0c\u8fd9\u662f\u524d\u9b54\u5e7b\u5927\u9646\u5b88\u62a4\u52c7\u58eb\u7684\u6280\u80fd\uff0c\u8981\u5b66\u4f1a\u8fd9\u4e2a\u6280\u80fd\u9700\u8981\u627e\u5230\u6280\u80fd\u77f3\uff0c\u6280\u80fd\u77f3\u53ef\u4ee5\u6253\u5524\u7075\u96ea\u5c71\u7684\u5b88\u62a4\u8005\u83b7\u5f97\uff0c\u4f60\u5fc5\u987b\u5148\u9a6f\u670d\u5b83\n" },
        { "\u9f99\u6f6d\u88ab\u9b54\u65cf\u56f4\u56f0\u4e86\uff0c\u9b54\u65cf\u7684\u4eba\u5360\u9886\u4e86\u6781\u5730\u51b0\u5ddd\uff0c\u6b63\u51c6\u5907\u5077\u88ad\u9f99\u6f6d\uff0c\u5fc5\u987b\u5728\u4ed6\u4eec\u884c\u52a8\u4e4b\u524d\u963b\u6b62\u4ed6\u4eec\uff0c\u6740\u6b7b10\u53ea22\u7ea7\u7075\u7ffc\u86c7 \u548c10\u53ea24\u7ea7\u7075\u7ffc\u86c7\n" },
        { "\u5feb\u6551\u6551\u6211\u5b59\u5973\u2026\u2026\u9b54\u65cf\u7684\u4eba\u521a\u6d17\u52ab\u4e86\u6751\u5b50\uff0c\u6211\u56de\u6765\u5c31\u53d1\u73b0\u6211\u5b59\u5973\u88ab\u6253\u6210\u91cd\u4f24\u4e86\u2026\u2026\u8981\u6cbb\u597d\u5979\u7684\u4f24\uff0c\u5fc5\u987b\u8981\u5f97\u523010\u4e2a\u6b7b\u4ea1\u6c99\u6f20\u7684\u725b\u89d2\u548c10\u4e2a\u7075\u9e6b\u5927\u5730\u7684\u95fd\u4e39\u8fd9\u4e24\u79cd\u7a00\u6709\u836f\u6750\uff0c\u90a3\u91cc\u7684\u602a\u7269\u90fd\u5f88\u5389\u5bb3\uff0c\u4f60\u8981\u5c0f\u5fc3\uff01\n" },
        { "\u9b54\u65cf\u5df2\u7ecf\u5411\u6211\u4eec\u903c\u8fd1\u4e86\uff0c\u6211\u4eec\u5f97\u60f3\u529e\u6cd5\u963b\u6b62\u4ed6\u4eec\uff01\u5728\u9b3c\u51a2\u8c37\u6709\u4e00\u4e2a\u6761\u6076\u9f99\uff0c\u90a3\u662f\u9b54\u65cf\u7684\u5b88\u62a4\u795e\uff0c\u5982\u679c\u6d88\u706d\u4e86\u5b83\uff0c\u9b54\u65cf\u7684\u5143\u6c14\u5c31\u4f1a\u5927\u4f24\uff0c\u6211\u4eec\u4eba\u7c7b\u4e5f\u5c31\u53ef\u4ee5\u5411\u9b54\u65cf\u53d1\u8d77\u53cd\u653b\u4e86\uff0c\u6076\u9f99\u4e0d\u662f\u90a3\u4e48\u5bb9\u6613\u5bf9\u4ed8\uff0c\u4f60\u8981\u5c0f\u5fc3\uff01\n",
            "\u505a\u7684\u597d\uff0c\u5e74\u8f7b\u4eba\uff01\u4f60\u5e2e\u4e86\u5927\u5fd9\u4e86\uff01\u563f\u563f\uff01\u4f60\u5df2\u7ecf\u6ca1\u6709\u5229\u7528\u4ef7\u503c\u4e86\uff01",
            "\u53ef\u6076\uff01\u539f\u6765\u4e00\u65e9\u5c31\u88ab\u4f60\u53d1\u73b0\u4e86\uff01\u6211\u5c31\u662f\u9b54\u65cf\u7684\u7edf\u9886\uff0c\u771f\u6b63\u7684\u957f\u8001\u65e9\u5c31\u88ab\u6211\u6740\u4e86\uff01\u8fd9\u5341\u5e74\u6765\uff0c\u662f\u6211\u8ba9\u4f60\u4eec\u8fc7\u5ea6\u7684\u91c7\u4f10\u6c34\u6676\uff0c\u76ee\u7684\u5c31\u662f\u6253\u901a\u9b54\u5e7b\u5927\u9646\u4e0e\u5730\u72f1\u7684\u5927\u95e8\uff01\u6211\u4eec\u9b54\u65cf\u9a6c\u4e0a\u5c31\u8981\u53d1\u52a8\u603b\u653b\u52bf\u4e86\uff01",
            "\u4f60\u8ba9\u6c34\u6676\u90e8\u843d\u5148\u505a\u597d\u51c6\u5907\u5427\uff01\u4f60\u4eec\u7684\u672b\u65e5\u5c31\u8981\u5230\u4e86\uff0c\u54c8\u54c8\u2026\u2026" },
        { "\u90a3\u6761\u9f99\u53eb\u708e\u9f99\uff0c\u662f\u5b88\u62a4\u9b3c\u51a2\u8c37\u7684\uff0c\u662f\u9b54\u65cf\u8fdb\u653b\u9b54\u5e7b\u5927\u9646\u7684\u5fc5\u7ecf\u4e4b\u5730\uff0c\u6740\u4e86\u6076\u9f99\u5c31\u7b49\u4e8e\u4e3a\u9b54\u65cf\u7684\u8fdb\u653b\u94fa\u8def\u4e86\uff01\u4f55\u51b5\u725b\u89d2\u548c\u95fd\u4e39\u6839\u672c\u5c31\u4e0d\u662f\u7597\u4f24\u836f\uff0c\u600e\u4e48\u80fd\u6cbb\u75c5\u5462\uff1f\u4e0d\u597d\uff01\u4e00\u5b9a\u51fa\u4e8b\u4e86\uff01\u4f60\u5feb\u56de\u6218\u795e\u6751\u770b\u770b\uff01\n" },
        { "\u9b54\u65cf\u8fdb\u653b\u6c34\u6676\u90e8\u843d\u7684\u540c\u65f6\u6709\u53ef\u80fd\u4f1a\u5077\u88ad\u5404\u5927\u6751\u5e84\uff0c\u4f60\u5e2e\u6211\u628a\u8fd9\u5c01\u4fe1\u4ea4\u7ed9\u52c7\u8005\u5927\u9646\u7684\u6751\u6c11\uff0c\u8ba9\u4ed6\u4eec\u505a\u597d\u9632\u8303\u7684\u51c6\u5907\n" },
        { "\u8981\u901a\u8fc7\u6211\u5c31\u8981\u5f97\u5230\u9b54\u5492\uff0c\u9b54\u5492\u53ea\u6709\u738b\u5a46\u624d\u77e5\u9053\u2026\u2026\n" },
        { "\u25ce\uff03\uffe5\uff05\u203b\u00d7\u2026\u2026\u4f60\u5230\u708e\u9f99\u9762\u524d\u5ff5\u51fa\u9b54\u5492\u5c31\u53ef\u4ee5\u901a\u8fc7\u9b3c\u51a2\u8c37\u4e86\u3002\n" },
        { "\u6700\u540e\u7684\u65f6\u523b\u7ec8\u4e8e\u6765\u4e34\u4e86\u2026\u2026\n" },
        { "\u6211\u7684\u5f1f\u5f1f\u79bb\u5f00\u5bb6\u5f88\u4e45\u4e86\u90fd\u6ca1\u6709\u6d88\u606f\uff0c\u542c\u4eba\u8bf4\u4ed6\u73b0\u5728\u5728\u9f99\u6f6d\uff0c\u4f60\u8def\u8fc7\u90a3\u91cc\u7684\u65f6\u5019\u80fd\u4e0d\u80fd\u5e2e\u6211\u628a\u8fd9\u5c01\u4fe1\u4ea4\u7ed9\u4ed6\uff1f\n" },
        { "\u6211\u8fd9\u91cc\u6709\u5757\u9b54\u5e7b\u6c34\u6676\uff0c\u5982\u679c\u4f60\u96c6\u9f50\u9b54\u5e7b\u77f3\uff0c\u5723\u7535\u77f3\uff0c\u5404\u4e24\u4e2a\uff0c\u6211\u5c31\u548c\u4f60\u4ea4\u6362\n" },
        { "\u6709\u4e86\u9b54\u5e7b\u6c34\u6676\u5c31\u53ef\u4ee5\u8fdb\u5165\u795e\u5723\u5730\u5e26\uff0c\u5728\u90a3\u91cc\u6709\u795e\u5723\u4e4b\u77f3\uff0c\u5982\u679c\u5f97\u5230\u6b64\u77f3\uff0c\u6211\u5c31\u53ef\u4ee5\u70bc\u51fa\u9b54\u5e7b\u5927\u9646\u7684\u7ec8\u6781\u6b66\u5668-\u795e\u517d\u5251\uff0c\u6b64\u5251\u8574\u542b\u4e86\u9b54\u5e7b\u5927\u9646\u7684\u4e07\u7269\u7075\u6c14\uff0c\u6740\u4f24\u529b\u60ca\u4eba\uff0c\u53ea\u6709\u9b54\u5e7b\u5927\u9646\u771f\u6b63\u7684\u52c7\u8005\u624d\u6709\u80fd\u529b\u5f97\u5230\u5b83\uff01\u8fd9\u4e48\u591a\u5e74\u6765\u90fd\u6ca1\u4eba\u80fd\u529e\u5230\uff0c\u4f60\u53ef\u4ee5\u53bb\u8bd5\u8bd5\n" },
        { "\u597d\u7684\u88c5\u5907\u80fd\u52a9\u4f60\u5b8c\u6210\u9664\u9b54\u5927\u4e1a\uff01\u6211\u53ef\u4ee5\u6253\u9020\u9b54\u5e7b\u5927\u9646\u4e0a\u6700\u5f3a\u7684\u88c5\u5907-\u795e\u517d\u88c5\uff0c\u4f46\u662f\u9700\u8981\u7279\u6b8a\u7684\u6750\u6599\u3002\u795e\u517d\u51ef\u9700\u898110\u4e2a\u7075\u7ffc\u86c7\u76ae\uff1b\u795e\u517d\u9774\u9700\u898110\u4e2a\u8840\u7329\u76ae\u3002\u5982\u679c\u4f60\u51d1\u9f50\u4e86\u7269\u54c1\u5c31\u53ef\u4ee5\u5230\u6211\u8fd9\u91cc\u953b\u9020\u3002\n" },
        { "\u52c7\u6562\u7684\u4eba\u554a~\u957f\u5f97\u771f\u662f\u6807\u5fd7\uff0c\u6211\u559c\u7231\u7f8e\u597d\u7684\u4e8b\u7269\uff0c\u5bf9\uff01\u6211\u5c31\u662f\u6218\u6597\u5bfc\u5e08\uff0c\u4e0b\u9762\u6211\u5c06\u6559\u4f60\u4e00\u4e9b\u751f\u5b58\u6cd5\u5219\u548c\u6210\u957f\u6280\u5de7\u3002\n\u65b9\u5411\u952e\u662f\u63a7\u5236\u56db\u65b9\u5411\u884c\u8d70\u7684\uff0c\u73b0\u5728\u542c\u6211\u53e3\u4ee4\uff0c\u5411\u524d\u3001\u5411\u540e\u3001\u5411\u5de6\u3001\u5411\u53f3\u5404\u8d70\u4e24\u6b65\u3002\n",
            "\u5f88\u597d~\u73b0\u5728\u7ee7\u7eed\u8bad\u7ec3\u3002\u6309\u5de6\u8f6f\u952e\uff0c\u8bb0\u4f4f\u91cc\u9762\u6709\u4e9b\u4ec0\u4e48\u5185\u5bb9\uff0c\u5f88\u591a\u5185\u5bb9\u5728\u4eca\u540e\u7684\u6218\u6597\u751f\u6daf\u4e2d\u90fd\u975e\u5e38\u91cd\u8981\u3002\n",
            "\u4e0d\u9519\u54e6~\u4f60\u662f\u6700\u68d2\u7684\uff01\u6211\u4eec\u7ee7\u7eed\u3002\u6309\u53f3\u8f6f\u952e\uff0c\u8bb0\u4f4f\u91cc\u9762\u6709\u4e9b\u4ec0\u4e48\u5185\u5bb9\uff0c\u5f88\u591a\u5185\u5bb9\u5728\u4eca\u540e\u7684\u6218\u6597\u751f\u6daf\u4e2d\u90fd\u975e\u5e38\u91cd\u8981\u3002\n",
            "\u4f60\u662f\u4e2a\u5c0f\u5929\u624d\uff0c\u8ba9\u6211\u4eec\u7ee7\u7eed\u3002\u836f\u6c34\u662f\u6218\u6597\u4e2d\u5341\u5206\u91cd\u8981\u7684\u7269\u54c1\uff0c\u5982\u679c\u65b9\u4fbf\u7684\u8bdd\u6700\u597d\u968f\u8eab\u643a\u5e26\uff0c\u53ef\u4ee5\u6062\u590d\u4f60\u7684\u751f\u547d\u54e6\uff0c\u5728\u4f60\u7684\u7269\u54c1\u9009\u9879\u4e2d\u6309\u65b9\u5411\u4e0a\u3001\u4e0b\u5065\u627e\u5230\u5b83\uff0c\u6309\u5de6\u8f6f\u952e\u628a\u5b83\u8bbe\u7f6e\u5230\u5feb\u6377\u680f\u4e2d\uff0c\u7136\u540e\u6309\u6570\u5b57\u952e6\u4f7f\u7528\u3002\u836f\u6c34\u6709\u6301\u7eed\u6027\u6548\u679c\uff0c\u6240\u4ee5\u4e0d\u8981\u5728\u6700\u5371\u9669\u7684\u65f6\u5019\u624d\u7528\uff0c\u5426\u5219\u6709\u53ef\u80fd\u6551\u4e0d\u4e86\u4f60\u7684\u547d\u54e6\u3002\n",
            "\u505a\u5f97\u597d\u3002\u6b66\u5668\u548c\u9632\u5177\u5728\u6218\u6597\u4e2d\u7684\u610f\u4e49\u4e5f\u662f\u5341\u5206\u91cd\u5927\u7684\uff0c\u73b0\u5728\u628a\u7269\u54c1\u4e2d\u7684\u6728\u5251\u3001\u5e03\u886b\u548c\u5e03\u978b\u5206\u522b\u6309\u5de6\u8f6f\u952e\u88c5\u914d\u597d\u3002\n",
            "\u597d\u6837\u513f\u7684\uff0c\u63a5\u4e0b\u6765\u6211\u8981\u544a\u8bc9\u4f60\u5982\u4f55\u4f7f\u7528\u6218\u6597\u6280\u80fd\uff0c\u5728\u6280\u80fd\u9009\u9879\u4e2d\u627e\u5230\u96f7\u9706\u4e00\u51fb\u8fd9\u4e2a\u6280\u80fd\u628a\u4ed6\u88c5\u914d\u5230\u5feb\u6377\u680f\u4e2d1\u7684\u4f4d\u7f6e\u4e0a\uff0c\u6309\u65b9\u5411\u952e\u4e0a\u4e0b\u5bfb\u627e\uff0c\u6309\u65b9\u5411\u952e\u5de6\u53f3\u9009\u62e9\u8981\u8bbe\u7f6e\u5230\u7684\u4f4d\u7f6e\uff0c\u786e\u5b9a\u540e\u6309\u5de6\u8f6f\u952e\u88c5\u914d\u3002\n",
            "\u4f60\u505a\u5f97\u771f\u597d\uff0c\u73b0\u5728\u4f60\u53ef\u4ee5\u5f88\u65b9\u4fbf\u7684\u4f7f\u7528\u6280\u80fd\u4e86\u3002\u5728\u6218\u6597\u4e2d\uff0c\u5f53\u4f60\u63a5\u89e6\u654c\u4eba\u65f6\u5c31\u4f1a\u5f00\u59cb\u653b\u51fb\uff0c\u4ece\u653b\u51fb\u4e2d\u53ef\u4ee5\u83b7\u5f97\u6012\u503c\uff0c\u5728\u6012\u503c\u8fbe\u5230\u6280\u80fd\u8981\u6c42\u5c31\u53ef\u4ee5\u6309\u5bf9\u5e94\u6570\u5b57\u952e\u65bd\u653e\u6280\u80fd\u4e86\u3002\u4f60\u73b0\u5728\u7684\u80fd\u529b\u8fd8\u4e0d\u8db3\u4ee5\u963b\u6b62\u9b54\u65cf\u7684\u8fdb\u653b\uff0c\u9700\u8981\u4e0d\u65ad\u63d0\u5347\u4f60\u7684\u80fd\u529b\u3002\u9b54\u5e7b\u5927\u9646\u4e0a\u6709\u8bb8\u591a\u795e\u77f3\uff0c\u5b83\u4eec\u80fd\u5347\u7ea7\u548c\u5f3a\u5316\u4f60\u7684\u88c5\u5907\uff0c\u8ba9\u4f60\u66f4\u52a0\u5f3a\u5927\uff01\u9b54\u5e7b\u77f3\u53ef\u4ee5\u5347\u7ea7\u88c5\u5907\u7684\u7b49\u7ea7\uff0c\u88c5\u5907\u6709\u706b\u7cfb\u548c\u51b0\u7cfb\u4e24\u79cd\uff0c\u4e24\u8005\u90fd\u6709\u76f8\u514b\u7684\u4f5c\u7528\u3002\u8fd8\u6709\u56db\u79cd\u5b9d\u77f3\u53ef\u4ee5\u9576\u5d4c\u5728\u88c5\u5907\u4e0a\u589e\u52a0\u7279\u6b8a\u5c5e\u6027\uff0c\u7b49\u7ea7\u8d8a\u9ad8\u9644\u52a0\u5c5e\u6027\u8d8a\u591a\u3002\u5957\u88c5\u53ef\u4ee5\u589e\u52a0\u4f60\u7684\u6574\u4f53\u9632\u5fa115\uff05\uff0c\u5957\u88c5\u6b66\u5668\u53ef\u4ee5\u589e\u52a0\u653b\u51fb10\uff05\uff0c\u6211\u80fd\u6559\u4f60\u7684\u5c31\u662f\u8fd9\u4e48\u591a\u4e86\uff0c\u5269\u4e0b\u7684\u4f60\u81ea\u5df1\u53bb\u63a2\u7d22\u5427\uff01\u6211\u7528\u4f20\u9001\u672f\u5c06\u4f60\u4f20\u9001\u5230\u738b\u5a46\uff0c\u5979\u4f1a\u6559\u4f60\u66f4\u591a\u7684\u6280\u80fd\n",
            "\u5c0f\u624b\u522b\u4e71\u52a8~\u53ea\u9700\u8981\u6309\u65b9\u5411\u952e\u5c31\u53ef\u4ee5\u79fb\u52a8\u4e86.\u4e0d\u8981\u6309\u5176\u4ed6\u952e\n",
            "\u6211\u4eb2\u7231\u7684\u52c7\u58eb.\u662f\u6309\u5de6\u8f6f\u952e\u54e6..\u522b\u6309\u9519\n",
            "\u82f1\u96c4~\u662f\u6309\u53f3\u8f6f\u952e\u54e6..\u522b\u6309\u9519\n",
            "\u6309\u5de6\u8f6f\u952e\u5c31\u53ef\u4ee5\u914d\u7f6e\u836f\u6c34\u4e86\n",
            "\u4e0a\u3001\u4e0b\u952e\u63a7\u5236\u9009\u6846\u7684\u79fb\u52a8,\u6309\u5de6\u8f6f\u952e\u5c31\u53ef\u4ee5\u628a\u9009\u6846\u4e2d\u7684\u88c5\u5907\u7ed9\u88c5\u5907\u4e0a\u4e86\n",
            "\u4e0a\u3001\u4e0b\u952e\u9009\u62e9\u6280\u80fd,\u5de6\u3001\u53f3\u952e\u9009\u62e9\u8981\u88c5\u5907\u5230\u5feb\u6377\u680f\u7684\u4f4d\u7f6e,\u6309\u5de6\u8f6f\u4ef6\u88c5\u914d.\u522b\u6309\u9519\u4e86\u54e6\n" } };

    // ---- Map region data (x, y, w, h per map) ----
    private int[][] mapRegions = {
            { 285, 120, 30, 60 }, { 225, 150, 60, 30 }, { 225, 120, 60, 30 }, { 225, 30, 60, 90 },
            { 225, 180, 60, 60 }, { 165, 180, 60, 60 }, { 195, 45, 30, 60 }, { 120, 45, 75, 60 },
            { 60, 30, 60, 75 }, { 60, 105, 60, 30 }, { 75, 135, 30, 75 }, { 45, 210, 90, 60 },
            { 60, 0, 60, 30 }, { 0, 75, 60, 30 }, { 0, 105, 60, 45 }, { 0, 30, 60, 45 }
    };

    /**
     * Quest definitions, indexed by quest id - 1:
     * type, two targets, target levels, gold << 16 | experience, reward item ids (high / low 16 bits).
     */
    public final int[][] recipes = {
            { 3, 1, 2, 0, 3276910, 0 },
            { 1, 65546, 0, 65536, 6553900, 26280345 },
            { 2, 32899073, 0, 655360, 9830900, 32833749 },
            { 1, 458762, 458762, 1441816, 65538000, 15073781 },
            { 2, 33030154, 33095690, 2424872, 3000, 15728980 },
            { 3, 1, 2, 0, 65540000, 0 },
            { 3, 1, 2, 0, 0, 0 },
            { 3, 1, 2, 0, 52433800, 16056320 },
            { 3, 1, 2, 0, 8000, 9502720 },
            { 3, 1, 2, 0, 8000, 26476949 },
            { 1, 851969, 0, 3932160, 3277200, 0 },
            { 3, 1, 2, 0, 13107200, 14745925 },
            { 2, 26279938, 26607618, 0, 0, 32964608 },
            { 2, 33292298, 0, 3145728, 6000, 9568256 },
            { 2, 33161226, 33226762, 2949166, 10000, 16122202 }
    };

    /**
     * Quest table layout (packed entries):
     * [key << 16 | count], followed by count entries of [questId << 16 | stage].
     */
    public int[] questTable = { 3801094, 65538, 131073, 393218, 458753, 589826, 655361, 4063233, 262145, 3932161,
            196609, 3735555, 327681, 393217, 458754, 3604481, 524289, 3866628, 393218, 589825,
            655362, 720897, 4259841, 786433, 4194305, 524290, 4325377, 786434, 3473409, 851969,
            4128769, 917505, 3538945, 983041 };

    // ---- Quests that can start without the previous quest being done ----
    private int[] specialQuests = { 1, 12, 13, 15 };

    // ---- Message feedback ----
    private int messageCode = -1;

    // ---- Images ----
    private Image itemIcons;
    /**
     * Player portrait; only a 24 by 28 area of it is shown on the status screen.
     */
    private Image portrait;
    /**
     * Strip of 3-pixel-wide digit glyphs drawn under the quick-slot bar.
     */
    private Image keyDigits;
    /**
     * Sheet of 17-pixel UI tiles (frame pieces, count and gold icons, comparison markers) plus
     * arrow sprites that the draw methods reach at an x offset of 204.
     */
    private Image iconSheet;
    /**
     * Speaker picture set by showText and drawn at the left edge of the dialog box.
     */
    private Image dialogIcon;

    /**
     * Stores the player and the shared image sheets. It picks the small plain system font (face 0,
     * style 0, size 8 in MIDP's Font constants) before opening initialState through setScreen,
     * because setScreen wraps text and so needs the font and the player in place.
     */
    public GamePanel(BattleSprite game, String initialState,
            Image portrait, Image itemIcons, Image keyDigits, Image iconSheet) {
        super("PANEL", 3, "PANEL", 176, 208, 4641, false);
        this.game = game;
        this.portrait = portrait;
        this.itemIcons = itemIcons;
        this.keyDigits = keyDigits;
        this.iconSheet = iconSheet;
        this.font = Font.getFont(0, 0, 8);
        setScreen(initialState);
    }

    /**
     * Switches to a named screen and primes its bounds: maxIndex and pageSize for up/down, maxRow
     * for left/right, spanLength and animFrame, and the wrapped text. A name with no branch only
     * changes state and leaves the old bounds. selected, slot and the scroll offsets carry over
     * from the previous screen unless a branch resets them.
     */
    public void setScreen(String screenName) {
        // state is set first because loadItemList and refreshText, called below, branch on it.
        state = screenName;

        // The skills and learn screens share one layout: the "技能" screen assigns learned skills to
        // quick slots and the "学习" screen learns them.
        if (state.equals("学习") || state.equals("技能")) {
            spanLength = 75;
            // game.skills must hold more than two entries, or this division has a zero divisor.
            animFrame = spanLength / (game.skills.length - 2);
            // List rows 0-6 with four visible at a time (pageSize 3), and quick slots 0-4 for
            // left/right.
            maxIndex = 6;
            pageSize = 3;
            maxRow = 4;
            // Builds the description of the row that stays selected from the previous screen.
            refreshText();
        } else if (state.equals("状态")) {
            // Two tabs, character (0) and equipment (1).
            maxRow = 1;
        } else if (state.equals("物品") || state.equals("买") || state.equals("卖")) {
            // loadItemList must rebuild items before refreshText reads items[selected] for the
            // description.
            loadItemList();
            pageSize = 4;
            refreshText();
        } else if (state.equals("打造")) {
            loadItemList();
            pageSize = 2;
            // The forge screen swaps the axes: left/right walks the materials that loadItemList
            // found, so their last index moves into maxRow before maxIndex is narrowed to the
            // three equipment slots 0-2.
            maxRow = (maxIndex > 0) ? maxIndex : 0;
            maxIndex = 2;
            refreshText();
        } else if (state.equals("传送")) {
            spanLength = 60;
            // MapCanvas.mapStates must hold more than two entries for this division.
            animFrame = spanLength / (MapCanvas.mapStates.length - 2);
            maxIndex = 3;
            pageSize = 2;
            maxRow = 0;
            // Starts with the first destination's text; refreshText swaps in
            // villageTexts[selected] on later up/down presses.
            text = new StringBuffer(villageTexts[0]);
            // A padding of 36 leaves screenWidth - 36 pixels per wrapped line.
            wrapText(36);
        } else if (screenName.equals("任务")) {
            int taskCount = -1;
            for (int i = 0; i < 3; i++) {
                if (GameScreen.statusFlags[i * 5] != 0)
                    taskCount++;
            }
            // One tab step per press over the three quest slots 0-2, opening on the first;
            // showTask then fills text for that slot.
            pageSize = 1;
            maxRow = 2;
            slot = 0;
            showTask();
        } else if (state.equals("地图")) {
            // The map scrolls in 3-pixel steps: selected is the y scroll, up to 70 steps, and slot
            // the x scroll, up to 55 steps.
            maxIndex = 70;
            maxRow = 55;
            // Starts the view at the current region's corner; a region at x 225, y 150 gives slot
            // 75 and selected 50, which the calls below then bring back within the bounds.
            slot = mapRegions[BattleSprite.gameMap.mapIndex][0] / 3;
            selected = mapRegions[BattleSprite.gameMap.mapIndex][1] / 3;
            // These two calls step the view one row down and one column right through the normal
            // key path, which clamps to the bounds and requests a repaint.
            handleKey(-2, 0);
            handleKey(-4, 0);
        } else if (state.equals("开场")) {
            text = new StringBuffer(storyTexts[0]);
            // The full-screen texts wrap with 24 pixels of padding.
            wrapText(24);
        } else if (state.equals("结束")) {
            text = new StringBuffer(storyTexts[1]);
            wrapText(24);
        } else if (state.equals("关于")) {
            text = new StringBuffer(storyTexts[3]);
            wrapText(24);
            // updateTick returns early on this screen, so this value is never advanced.
            // drawPlainText then puts the first line at y = -(h + 50) + h + 64 = 14 for any screen
            // height h.
            textScroll = screenHeight + 50;
        } else if (state.equals("帮助")) {
            text = new StringBuffer(storyTexts[2]);
            text.append("\n客服电话：0000-00000000\n客服Email：service@support.example\n\n星海互动\n\n  ");
            wrapText(24);
            // The last start line that still fills the area between the two 20-pixel bars. For a
            // text shorter than one page this is 0 or negative, and the down key then keeps
            // selected at 0.
            maxIndex = lineCount - (screenHeight - 40) / font.getHeight();
        }
    }

    // ---- Task management ----

    private void showTask() {
        // Each quest slot takes five ints of GameScreen.statusFlags from slot * 5: quest id << 16
        // | type, two targets, the two target levels packed high/low, and the dialog stage.
        int taskBase = slot * 5;
        // An empty slot holds 0, giving quest id 0 and an empty description.
        String taskText = getTaskDescription(GameScreen.statusFlags[taskBase] >> 16);

        // Type 1 quests, which completeTask treats as kill counts, get a line of what is left for
        // each nonzero target.
        if ((GameScreen.statusFlags[taskBase] & 0xFFFF) == 1) {
            taskText = new StringBuffer().append(taskText).append("\n 还剩下: \n").toString();
            for (int i = 1; i <= 2; i++) {
                if (GameScreen.statusFlags[taskBase + i] != 0) {
                    if (i == 1) {
                        // The first target's level is the high half of the level word and the
                        // second target's is the low half.
                        taskText = new StringBuffer().append(taskText).append(GameScreen.statusFlags[taskBase + 3] >> 16).toString();
                    } else {
                        taskText = new StringBuffer().append(taskText).append(GameScreen.statusFlags[taskBase + 3] & 0xFFFF).toString();
                    }
                    taskText = new StringBuffer().append(taskText).append("级").toString();
                    // A target's high half indexes BattleSprite.monsterNames, and its low half is
                    // the count still to go.
                    taskText = new StringBuffer().append(taskText).append(BattleSprite.monsterNames[GameScreen.statusFlags[taskBase + i] >> 16]).toString();
                    int remaining = (GameScreen.statusFlags[taskBase + i] & 0xFFFF) > 0 ? (GameScreen.statusFlags[taskBase + i] & 0xFFFF) : 0;
                    taskText = new StringBuffer().append(taskText).append(remaining).toString();
                    taskText = new StringBuffer().append(taskText).append(" 只\n").toString();
                }
            }
        }

        // Wrapped with 48 pixels of padding; drawTaskScreen shows nine lines starting at selected.
        text = new StringBuffer(taskText);
        wrapText(48);
        // maxIndex becomes the number of wrapped lines beyond what fits in screenHeight - 155
        // pixels, which is the last line up/down can scroll to.
        maxIndex = lineCount - (screenHeight - 155) / font.getHeight();
        // Falls back to 1 when nothing overflows, so the division below never has a zero divisor;
        // e.g. an overflow of 4 seeds animFrame with 128 / 4 = 32.
        int visibleLines = (maxIndex > 0) ? maxIndex : 1;
        spanLength = 128;
        animFrame = spanLength / visibleLines;
    }

    // ---- Item list management ----

    private void loadItemList() {
        // Rebuilds items for the current list screen and sets maxIndex to its last filled row, so
        // it must run after state is set and again whenever the inventory changes.
        int count = 0;
        // Every call moves selected and scrollTop back one row, never below 0, including the call
        // made when the screen first opens.
        selected = (selected - 1) >= 0 ? (selected - 1) : 0;
        scrollTop = (scrollTop - 1) >= 0 ? (scrollTop - 1) : 0;
        spanLength = 75;

        if (state.equals("买")) {
            // Buy list: fresh seven-int rows holding only id << 16 | 1, with zero in the element
            // and bonus fields.
            items = new int[itemIds.length][7];
            for (int i = 0; i < items.length; i++) {
                items[i][0] = (itemIds[i] << 16) | 1;
            }
        } else if (state.equals("打造")) {
            int idx = 0;
            // Forge list: up to nine material rows with ids 401-499. These are the inventory's own
            // row arrays, so changing a count through items changes the inventory.
            items = new int[9][7];
            for (int i = 0; i < game.inventory.length; i++) {
                if (game.inventory[i][0] >> 16 > 400 && game.inventory[i][0] >> 16 < 500) {
                    items[idx] = game.inventory[i];
                    idx++;
                }
            }
        } else {
            // The inventory and sell screens list the inventory array itself.
            items = game.inventory;
        }

        // Counts rows up to the first empty one, so only rows packed at the front of the array are
        // listed.
        for (int i = 0; i < items.length && items[i][0] != 0; i++) {
            count++;
        }
        // For an empty list maxIndex is -1; the down key then clamps selected to 0.
        maxIndex = count - 1;

        // With 7 rows, for example, animFrame starts at 75 / (7 - 3) = 18; up to three rows keep
        // the whole span.
        if (count > 3) {
            animFrame = spanLength / (count - 3);
        } else {
            animFrame = spanLength;
        }
    }

    // ---- Drawing: background border ----

    private void drawItemGrid(Graphics g, int x, int y,
            int w, int h, int countX, int countY) {
        // Frames the box at x, y, w, h with 17-pixel tiles from iconSheet. Each tile is cut by
        // clipping to one cell and offsetting the sheet so that the wanted column lands in the
        // clip; countX and countY give the number of edge tiles per side.
        int cellSize = 17;
        int originX = x;
        int originY = y;

        g.setColor(0xFF9A32);
        // Pass 0 draws the top and left edges, and pass 1 repeats them shifted by h - 5 and w - 5
        // to the bottom and right.
        for (int side = 0; side < 2; side++) {
            // Horizontal edges (top/bottom)
            for (int ix = 0; ix < countX; ix++) {
                int dx = ix * cellSize + 10 + x;
                int dy = y - 8 + (h - 5) * side + y;
                g.setClip(dx, dy, cellSize, cellSize);
                // Horizontal edge tiles come from sheet column 4.
                g.drawImage(iconSheet, dx - cellSize * 4, dy, Graphics.TOP | Graphics.LEFT);
            }

            // Vertical edges (left/right)
            for (int iy = 0; iy < countY; iy++) {
                int dx = x - 7 + (w - 5) * side + x;
                int dy = iy * cellSize + 10 + y;
                g.setClip(dx, dy, cellSize, cellSize);
                // Vertical edge tiles come from sheet column 5.
                g.drawImage(iconSheet, dx - cellSize * 5, dy, Graphics.TOP | Graphics.LEFT);
            }
        }

        // Corner decorations
        g.setClip(x, y, cellSize, cellSize);
        // The corners use sheet columns 0, 1, 3 and 2 in the order top-left, top-right,
        // bottom-right, bottom-left, with each offset chosen so that column sits under its clip.
        g.drawImage(iconSheet, x, y, Graphics.TOP | Graphics.LEFT);

        g.setClip(x + w - cellSize, y, cellSize, cellSize);
        g.drawImage(iconSheet, x + w - cellSize - cellSize, y, Graphics.TOP | Graphics.LEFT);

        g.setClip(x + w - cellSize, y + h - cellSize, cellSize, cellSize);
        g.drawImage(iconSheet, x + w - cellSize - cellSize * 3, y + h - cellSize, Graphics.TOP | Graphics.LEFT);

        g.setClip(x, y + h - cellSize, cellSize, cellSize);
        g.drawImage(iconSheet, x - cellSize - cellSize, y + h - cellSize,
                Graphics.TOP | Graphics.LEFT);

        // Restores the full-screen clip, which the callers' next drawing relies on.
        g.setClip(0, 0, screenWidth, screenHeight);
    }

    // ---- Drawing: task screen ----

    private void drawTaskScreen(Graphics g) {
        // Same outer frame as the other menu screens: a 174 by 189 box at 1,1 with 9 by 10 edge
        // tiles.
        drawItemGrid(g, 1, 1, 174, 189, 9, 10);

        // Panel border
        int bx = 10;
        int by = 32;
        g.setColor(0xDADADA);
        g.drawRect(bx, by, 156, 149);
        g.setColor(0x3D3D3D);
        g.fillRect(bx + 1, by + 1, 154, 147);

        // Task description text
        g.setColor(0xFF00);
        g.setClip(0, 0, screenWidth, screenHeight);
        // Nine wrapped lines from selected, so up/down scroll the quest description.
        drawTextLines(g, 19, 40, 9, selected);

        // Scroll arrows
        int cx = 151;
        int cy = 166;
        // Up and down arrows, cut from the sheet at x 204; the second one is flipped vertically.
        for (int i = 0; i < 2; i++) {
            g.setClip(cx, cy + i * 8, 12, 5);
            DirectUtils.getDirectGraphics(g)
                    .drawImage(iconSheet, cx - 204, cy + i * -4, Graphics.TOP | Graphics.LEFT,
                            i * DirectGraphics.FLIP_VERTICAL);
        }
        g.setClip(0, 0, screenWidth, screenHeight);

        // Task tab border (top bar)
        int lx = 17;
        int ly = 10;
        g.setColor(0xDADADA);
        // Highlights the active tab: slot - scrollOffset is its position among the two visible
        // 63-pixel tabs.
        g.drawRect(lx + Math.abs(slot - scrollOffset) * 63, ly, 63, 22);
        g.setColor(0x3D3D3D);
        g.fillRect(lx + 1 + Math.abs(slot - scrollOffset) * 63, ly + 1, 62, 23);

        // Task tab labels + scroll arrows
        for (int i = 0; i < 2; i++) {
            // Titles of the two visible slots, scrollOffset and scrollOffset + 1; an empty slot
            // gives an empty title.
            String title = getTaskTitle(GameScreen.statusFlags[(i + scrollOffset) * 5] >> 16);

            g.setClip(lx - 7 + i * 146, ly + 5, 5, 12);
            // Arrows at both ends of the tab bar, the left one a horizontally flipped copy.
            DirectUtils.getDirectGraphics(g)
                    .drawImage(iconSheet, lx - 7 + i * 146 - 204 * i - (1 - i) * 12, ly,
                            Graphics.TOP | Graphics.LEFT, (1 - i) * DirectGraphics.FLIP_HORIZONTAL);

            g.setColor(0xFF00);
            g.setClip(0, 0, screenWidth, screenHeight);
            g.drawString(title, lx + 5 + 63 * i, ly + 5, Graphics.TOP | Graphics.LEFT);

            title = null;
        }

        g.setClip(0, 0, screenWidth, screenHeight);
        // Only quests with an id above 11 get this label; the -5/-6 branch of handleKey abandons
        // the same quests.
        if ((GameScreen.statusFlags[slot * 5] >> 16) > 11) {
            g.drawString("放弃", 4, screenHeight - 4, Graphics.BOTTOM | Graphics.LEFT);
        }
    }

    // ---- Drawing: status screen ----

    private void drawStatus(Graphics g) {
        // Same outer frame and inner panel as the quest screen.
        drawItemGrid(g, 1, 1, 174, 189, 9, 10);

        // Panel border (same as task screen)
        int bx = 10;
        int by = 32;
        g.setColor(0xDADADA);
        g.drawRect(bx, by, 156, 149);
        g.setColor(0x3D3D3D);
        g.fillRect(bx + 1, by + 1, 154, 147);

        // Beveled portrait frame
        int fx = 20;
        int fy = 53;

        // Bevelled portrait frame: light top and left edges, darker bottom and right edges, then a
        // filled inner box.
        g.setColor(0xFEFFBB);
        g.drawLine(fx, fy, fx + 39, fy);
        g.drawLine(fx, fy, fx, fy + 52);
        g.setColor(0xFFAE00);
        g.drawLine(fx + 39, fy, fx + 39, fy + 53);
        g.drawLine(fx, fy + 52, fx + 39, fy + 52);

        g.setColor(0);
        int innerX = fx + 1;
        int innerY = fy + 1;
        g.drawLine(innerX, innerY, innerX + 37, innerY);
        g.drawLine(innerX, innerY, innerX, innerY + 48);
        g.setColor(0x522600);
        g.drawLine(innerX + 39, innerY, innerX + 39, innerY + 50);
        g.drawLine(innerX, innerY + 50, innerX + 39, innerY + 50);

        g.setColor(0x9A6600);
        g.drawRect(innerX + 1, innerY + 1, 35, 48);
        g.setColor(0xFFF200);
        g.fillRect(innerX + 2, innerY + 2, 34, 47);

        // Shows only a 24 by 28 area of the portrait.
        g.setClip(innerX + 8, innerY + 14, 24, 28);
        g.drawImage(portrait, innerX + 8, innerY + 14, Graphics.LEFT | Graphics.TOP);

        int infoX = 72;
        int infoY = 39;
        int lineHeight = 15;

        // slot 1 is the equipment tab and slot 0 the character tab; left/right switch between them
        // within maxRow 1 set by setScreen.
        if (slot != 0) {
            // Equipment overview
            int equipW = 24;

            g.setColor(0x0FFFFF);
            for (int i = 0; i < 3; i++) {
                g.setClip(infoX, infoY + i * equipW + i * 2, equipW, equipW);
                // Slot icons come from itemIcons columns 1-3, the columns drawInfoPanel uses for
                // category 1-3 items.
                g.drawImage(itemIcons, infoX - (i + 1) * equipW,
                        infoY + i * equipW + i * 2, Graphics.TOP | Graphics.LEFT);
                g.setClip(0, 0, screenWidth, screenHeight);
                // Item names come from the lookup on skills[0], keyed by the id in the high half.
                g.drawString(game.skills[0].getItemName(game.equipment[i][0] >> 16), infoX + 28,
                        infoY + i * equipW + i * 2 + 5, Graphics.TOP | Graphics.LEFT);
            }

            infoX = 20;
            infoY = 121;
            g.setColor(0xFF00);
            String[] statLabels = { "闪避率:", "致命一击率:", "附加生命:", "怒气增加:" };
            for (int i = 0; i < 4; i++) {
                // Each percentage sums one of fields 3-6 across the three equipped rows; bonuses
                // of 1, 2 and 0 show as 3%.
                String val = new StringBuffer()
                        .append(statLabels[i]).append(" ")
                        .append(game.equipment[0][i + 3] + game.equipment[1][i + 3] + game.equipment[2][i + 3])
                        .append("%").toString();
                g.drawString(val, infoX, infoY + lineHeight * i,
                        Graphics.TOP | Graphics.LEFT);
            }
        } else {
            // Character status
            g.setClip(0, 0, screenWidth, screenHeight);
            infoX = 75;
            infoY = 56;

            int atkBonus = 0;
            g.setColor(0xFF00);
            // Set bonus: ((id - 1) % 100) / 5 is the family of a piece within its hundred, so ids
            // 121, 221 and 321 all give 4, and three matching families show 30% attack. Only the
            // first slot is tested for being empty.
            if (game.equipment[0][0] != 0
                    && ((game.equipment[0][0] >> 16) - 1) % 100 / 5 == ((game.equipment[1][0] >> 16) - 1) % 100 / 5
                    && ((game.equipment[2][0] >> 16) - 1) % 100 / 5 == ((game.equipment[0][0] >> 16) - 1) % 100 / 5) {
                atkBonus = 30;
            }
            String atkStr = new StringBuffer().append("附加攻击:").append(atkBonus).append("%").toString();
            g.drawString(atkStr, infoX, infoY, Graphics.TOP | Graphics.LEFT);

            // Matching families in slots 1 and 2 alone show 30% defence.
            if (game.equipment[1][0] != 0
                    && ((game.equipment[1][0] >> 16) - 1) % 100 / 5 == ((game.equipment[2][0] >> 16) - 1) % 100 / 5) {
                atkBonus = 30;
            } else {
                atkBonus = 0;
            }
            atkStr = new StringBuffer().append("附加防御:")
                    .append(atkBonus).append("%").toString();
            g.drawString(atkStr, infoX, infoY + lineHeight, Graphics.TOP | Graphics.LEFT);

            // Field 1 of the first slot is its attack element, 1 or 2 as upgradeEquip sets it. The
            // percentage is the upgrade level times 5, so id 104 has level 3 and shows 15%.
            if (game.equipment[0][1] == 1) {
                g.drawString(new StringBuffer().append("火攻击:")
                        .append(((game.equipment[0][0] >> 16) - 1) % 5 * 5).append("%").toString(),
                        infoX, infoY + lineHeight * 2, Graphics.TOP | Graphics.LEFT);
            } else if (game.equipment[0][1] == 2) {
                g.drawString(new StringBuffer().append("冰攻击:")
                        .append(((game.equipment[0][0] >> 16) - 1) % 5 * 5).append("%").toString(),
                        infoX, infoY + lineHeight * 2, Graphics.TOP | Graphics.LEFT);
            }

            // Field 2 of slots 1 and 2 is a resist element worth level times 2. When both slots
            // carry the same element, the second slot's value replaces the first rather than
            // adding to it.
            atkBonus = 0;
            if (game.equipment[1][2] == 1) {
                atkBonus = ((game.equipment[1][0] >> 16) - 1) % 5 * 2;
            }
            if (game.equipment[2][2] == 1) {
                atkBonus = ((game.equipment[2][0] >> 16) - 1) % 5 * 2;
            }
            if (atkBonus != 0) {
                g.drawString(new StringBuffer().append("抗火攻击:")
                        .append(atkBonus).append("%").toString(), infoX, infoY + lineHeight * 3,
                        Graphics.TOP | Graphics.LEFT);
            }

            atkBonus = 0;
            if (game.equipment[1][2] == 2) {
                atkBonus = ((game.equipment[1][0] >> 16) - 1) % 5 * 2;
            }
            if (game.equipment[2][2] == 2) {
                atkBonus = ((game.equipment[2][0] >> 16) - 1) % 5 * 2;
            }
            if (atkBonus != 0) {
                g.drawString(new StringBuffer().append("抗冰攻击:")
                        .append(atkBonus).append("%").toString(), infoX, infoY + lineHeight * 4,
                        Graphics.TOP | Graphics.LEFT);
            }

            infoX = 20;
            infoY = 131;

            g.setColor(0xFF00);
            // The core stats come from the player's own getters, so this tab shows whatever those
            // compute from level and equipment.
            g.drawString(new StringBuffer().append("等级: ").append(game.level).toString(), infoX, infoY, Graphics.LEFT | Graphics.TOP);
            g.drawString(new StringBuffer().append("生命: ")
                    .append(game.health).append("/").append(game.computeMaxHealth()).toString(), infoX, infoY + lineHeight,
                    Graphics.LEFT | Graphics.TOP);
            g.drawString(new StringBuffer().append("经验: ")
                    .append(game.experience).append("/").append(game.nextLevelExperience()).toString(), infoX, infoY + lineHeight * 2,
                    Graphics.LEFT | Graphics.TOP);
            g.drawString(new StringBuffer()
                    .append("攻击: ").append(game.getMinAttack()).append(" - ").append(game.getMaxAttack()).toString(), infoX + 74, infoY + lineHeight * 0,
                    Graphics.LEFT | Graphics.TOP);
            g.drawString(new StringBuffer().append("防御: ").append(game.getDefense()).toString(), infoX + 74, infoY + lineHeight * 1,
                    Graphics.LEFT | Graphics.TOP);
        }
        g.setClip(0, 0, screenWidth, screenHeight);

        // Tab border
        int tx = 17;
        int ty = 10;
        g.setColor(0xDADADA);
        // Active tab box, 43 pixels per tab.
        g.drawRect(tx + slot * 43, ty, 43, 22);
        g.setColor(0x3D3D3D);
        g.fillRect(tx + 1 + slot * 43, ty + 1, 42, 23);

        // Tab labels + scroll arrows
        for (int i = 0; i < 2; i++) {
            String[] subTabs = { "状态", "装备" };

            g.setClip(tx - 7 + i * 96, ty + 5, 5, 12);
            DirectUtils.getDirectGraphics(g)
                    .drawImage(iconSheet, tx - 7 + i * 96 - 204 * i - (1 - i) * 12, ty,
                            Graphics.TOP | Graphics.LEFT, (1 - i) * DirectGraphics.FLIP_HORIZONTAL);
            g.setClip(0, 0, screenWidth, screenHeight);
            g.setColor(0xFF00);
            g.drawString(subTabs[i], tx + 5 + 44 * i, ty + 5, Graphics.TOP | Graphics.LEFT);

            subTabs = null;
        }
    }

    // ---- Drawing: skills/learn screen ----

    private void drawSkills(Graphics g) {
        drawItemGrid(g, 1, 1, 174, 189, 9, 10);

        int qx = 13;
        int qy = 13;
        g.setClip(0, 0, screenWidth, screenHeight);

        if (state.equals("技能")) {
            // The skills screen reuses the quick-slot bar at the top, without its background.
            drawInventoryBar(g, qx, qy, game, itemIcons, keyDigits, iconSheet, false);

            g.setColor(0xFEFFBB);
            // Frames the quick slot a fire press will assign to, on every other tick only.
            if (blink == 1) {
                // Slots sit 24 pixels wide with a 1-pixel gap, hence slot * 24 + slot.
                g.drawRect(qx + slot * 24 + slot - 1, qy - 1, 24, 24);
                g.drawRect(qx + slot * 24 + slot, qy, 24 - 1, 24 - 1);
            }
        } else if (state.equals("学习")) {
            g.setColor(0xFFFF00);
            // Below max level, shows the required level and skill points, and the player's gold
            // beside the sheet column 7 coin that drawInfoPanel also uses.
            if (game.skills[selected].level < game.skills[selected].maxLevel) {
                g.drawString(new StringBuffer().append("需要等级 : ").append(game.skills[selected].getPrereqLevel()).toString(), qx + 2, qy, Graphics.TOP | Graphics.LEFT);
                g.drawString(new StringBuffer().append("需要技能点 : ")
                        .append(game.skills[selected].getCost()).toString(), qx + 2, qy + 15,
                        Graphics.TOP | Graphics.LEFT);
                g.drawString(new StringBuffer().append("").append(game.gold).toString(), qx + 102, qy, Graphics.TOP | Graphics.LEFT);
                g.setClip(qx + 85, qy - 4, 17, 17);
                g.drawImage(iconSheet, qx + 85 - 119, qy - 4, Graphics.TOP | Graphics.LEFT);
                g.setClip(0, 0, screenWidth, screenHeight);
            } else {
                g.drawString("技能无法再提升！", qx + 2, qy, Graphics.TOP | Graphics.LEFT);
            }
        }

        // List scroll arrows
        int arrowX = 22;
        int arrowY = 49;
        for (int i = 0; i < 2; i++) {
            g.setClip(arrowX, arrowY + i * 119, 12, 5);
            DirectUtils.getDirectGraphics(g)
                    .drawImage(iconSheet, arrowX - 204, arrowY + i * 107,
                            Graphics.TOP | Graphics.LEFT, i * DirectGraphics.FLIP_VERTICAL);
        }
        g.setClip(0, 0, screenWidth, screenHeight);

        // List border
        int lx = 44;
        int ly = 55;
        g.setColor(0xDADADA);
        g.drawRect(lx, ly, 123, 108);
        // Rows are 27 pixels apart (24 icon plus 3 gap), so row d below scrollTop sits at ly + 27
        // * d; selected never drops below scrollTop, so d is never negative.
        g.drawRect(lx - 30, ly + (selected - scrollTop) * 3 + 24 * Math.abs(selected - scrollTop), 31, 27);
        g.setColor(0x3D3D3D);
        g.fillRect(lx + 1, ly + 1, 121, 106);
        g.fillRect(lx - 29, ly + 1 + (selected - scrollTop) * 3 + 24 * Math.abs(selected - scrollTop), 30, 26);

        // Skill icon column
        int sx = 16;
        int sy = 57;
        for (int i = 0; i < 4; i++) {
            // Skill icons start at column 15 of itemIcons, the offset drawInventoryBar also adds
            // to a quick slot's skill index.
            int iconIdx = scrollTop + 15;
            g.setClip(sx, sy + i * 24 + i * 3, 24, 24);
            g.drawImage(itemIcons, sx - (iconIdx + i) * 24,
                    sy + i * 24 + i * 3, Graphics.TOP | Graphics.LEFT);
            g.setClip(0, 0, screenWidth, screenHeight);
        }

        // Bottom action label
        g.setClip(0, 0, screenWidth, screenHeight);
        int bx = 4;
        int by = 45;
        g.setColor(0xFFFFFF);
        if (state.equals("学习")) {
            // The learn label needs both the level and the skill-point requirement, the same test
            // that greys the description below.
            if (game.level >= game.skills[selected].getPrereqLevel()
                    && game.skillPoints >= game.skills[selected].getCost()) {
                g.drawString("学习", bx, screenHeight - 4, Graphics.BOTTOM | Graphics.LEFT);
            }
        } else {
            g.drawString("确定", bx, screenHeight - 4, Graphics.BOTTOM | Graphics.LEFT);
        }

        // Description text, grayed out when unavailable
        int rx = 56;
        int ry = 65;
        // A skill not yet learned, or not yet learnable, has its description drawn in grey.
        if (state.equals("技能")) {
            if (game.skills[selected].level != 0) {
                g.setColor(0xFFFFFF);
            } else {
                g.setColor(0x818181);
            }
        } else if (state.equals("学习")) {
            if (game.level >= game.skills[selected].getPrereqLevel()
                    && game.skillPoints >= game.skills[selected].getCost()) {
                g.setColor(0xFFFFFF);
            } else {
                g.setColor(0x818181);
            }
        }
        g.setClip(0, 0, screenWidth, screenHeight);
        // Ten lines of the description that refreshText wrapped.
        drawTextLines(g, rx, ry, 10, 0);

        g.setColor(0xFF00);
        g.drawString(new StringBuffer().append("技能点数:").append(game.skillPoints).toString(), 79, 169, Graphics.TOP | Graphics.LEFT);
    }

    // ---- Drawing: text block ----

    private void drawTextLines(Graphics g, int x, int y, int count, int start) {
        // Draws count wrapped lines from start, one font height apart. The end offset is ((length)
        // + packed) & 0xFFFF because + binds tighter than &: for start 10 and length 5 the packed
        // value is 10 | 5 << 16, and (5 + packed) & 0xFFFF is 15, so substring takes characters 10
        // to 14.
        for (int i = start; i < start + count && i < lineCount; i++) {
            try {
                g.drawString(text.toString()
                        .substring(lineOffsets[i] & 0xFFFF, (lineOffsets[i] >> 16) + lineOffsets[i] & 0xFFFF),
                        x, (i - start) * font.getHeight() + y, Graphics.LEFT | Graphics.TOP);
            } catch (Exception e) {
                // Each line is guarded on its own, so one line that throws does not stop the lines
                // after it.
                e.printStackTrace();
            }
        }
    }

    // ---- Drawing: forge screen ----

    private void drawItemUse(Graphics g) {
        // Forge screen: up/down pick one of the three equipment slots through selected and
        // left/right pick a material through slot.
        drawItemGrid(g, 1, 1, 174, 189, 9, 10);

        g.setClip(0, 0, screenWidth, screenHeight);

        // List border
        int lx = 43;
        int ly = 15;
        g.setColor(0xDADADA);
        g.drawRect(lx, ly, 123, 81);
        // The selection box moves 27 pixels per equipment slot.
        g.drawRect(lx - 30, ly + selected * 3 + 24 * Math.abs(selected), 31, 27);
        g.setColor(0x3D3D3D);
        g.fillRect(lx + 1, ly + 1, 121, 80);
        g.fillRect(lx - 29, ly + 1 + selected * 3 + 24 * Math.abs(selected), 30, 26);

        // Scroll arrows
        int ax = 21;
        int ay = 8;
        for (int i = 0; i < 2; i++) {
            g.setClip(ax, ay + i * 90, 12, 5);
            DirectUtils.getDirectGraphics(g)
                    .drawImage(iconSheet, ax - 204, ay + i * 78,
                            Graphics.TOP | Graphics.LEFT, i * DirectGraphics.FLIP_VERTICAL);
        }

        // Three equipment slots
        int ex = 14;
        int ey = 16;
        for (int i = 0; i < 3; i++) {
            g.setClip(ex, ey + i * 24 + i * 3, 24, 24);
            // Slot icons use itemIcons columns 1-3, one per equipment category.
            g.drawImage(itemIcons, ex - (i + 1) * 24, ey + i * 24 + i * 3, Graphics.TOP | Graphics.LEFT);
        }

        // Equipment description
        g.setColor(0xFFFFFF);
        // The description only shows for a filled slot; it scrolls with textScroll inside a 115 by
        // 75 clip.
        if (game.equipment[selected][0] != 0) {
            g.setClip(ex + 37, ey + 4, 115, 75);
            // At textScroll 64 the text begins at ey + 30, 26 pixels below the clip top, and it
            // rises 3 pixels per tick from there.
            drawTextLines(g, ex + 37, ey + 4 - textScroll + 90, 15, 0);
            g.setClip(0, 0, screenWidth, screenHeight);
        }

        // Material selector arrows
        int tx = 17;
        int ty = 116;
        for (int i = 0; i < 2; i++) {
            g.setClip(tx - 7 + i * 40, ty + 5, 5, 12);
            DirectUtils.getDirectGraphics(g)
                    .drawImage(iconSheet, tx - 7 + i * 40 - 204 * i - (1 - i) * 12, ty,
                            Graphics.TOP | Graphics.LEFT, (1 - i) * DirectGraphics.FLIP_HORIZONTAL);
        }

        g.setClip(tx + 4, ty - 3, 24, 24);
        // The material icon column is id - 400 + 3, so id 401 uses column 4, the same mapping
        // drawInfoPanel uses for ids 401-499.
        g.drawImage(itemIcons, tx + 4 - ((items[slot][0] >> 16) - 400 + 3) * 24, ty - 3, Graphics.TOP | Graphics.LEFT);
        g.setClip(0, 0, screenWidth, screenHeight);

        // Material name followed by its count from the low 16 bits.
        g.drawString(new StringBuffer()
                .append(game.skills[0].getItemName(items[slot][0] >> 16)).append("  ").append(items[slot][0] & 0xFFFF).toString(), tx + 53, ty, Graphics.TOP | Graphics.LEFT);
        g.drawString(game.skills[0].getItemDescription(items[slot][0] >> 16),
                tx, ty + 24, Graphics.TOP | Graphics.LEFT);

        // Separator line
        int lineX = 8;
        int lineY = 106;
        g.setColor(0xFF00);
        g.drawLine(lineX, lineY, lineX + 160, lineY);

        g.drawString("使用", 4, screenHeight - 4, Graphics.BOTTOM | Graphics.LEFT);
    }

    // ---- Drawing: item list / shop screen ----

    private void drawInfoPanel(Graphics g) {
        // Shared by the inventory, buy and sell screens; the item list shows on the left with the
        // description beside it.
        drawItemGrid(g, 1, 1, 174, 189, 9, 10);

        // Count and gold icons
        int cx = 23;
        int cy = 13;
        g.setClip(cx, cy, 17, 17);
        // Count icon at sheet column 6 and gold icon at sheet column 7.
        g.drawImage(iconSheet, cx - 102, cy, Graphics.TOP | Graphics.LEFT);
        g.setClip(cx + 45, cy, 17, 17);
        g.drawImage(iconSheet, cx + 45 - 119, cy, Graphics.TOP | Graphics.LEFT);
        g.setClip(0, 0, screenWidth, screenHeight);

        // Shows the count of the first inventory row with the selected id, or 0 when the player
        // holds none, so the buy screen also shows how many are already owned.
        int count = 0;
        for (int i = 0; i < game.inventory.length; i++) {
            if (items[selected][0] >> 16 == game.inventory[i][0] >> 16) {
                count = game.inventory[i][0] & 0xFFFF;
                break;
            }
        }
        g.drawString(new StringBuffer().append("").append(count).toString(), cx + 22, cy + 4, Graphics.TOP | Graphics.LEFT);
        g.drawString(new StringBuffer().append("").append(game.gold).toString(), cx + 67, cy + 4, Graphics.TOP | Graphics.LEFT);

        // Comparison with the currently equipped item
        int eqState = 0;
        for (int i = 0; i < 3; i++) {
            // Equipment ids fall in hundreds, 101-199, 201-299 and 301-399 for slots 0-2, so only
            // the slot of the selected item's category is compared.
            if (items[selected][0] >> 16 > (i + 1) * 100 && items[selected][0] >> 16 < (i + 2) * 100) {
                if (game.equipment[i][0] != 0) {
                    // Marker column 9 when the equipped id is higher, 8 when it is lower or the
                    // slot is empty, and 10 when the ids are equal.
                    eqState = (game.equipment[i][0] >> 16 > items[selected][0] >> 16)
                            ? 9
                            : ((game.equipment[i][0] >> 16 < items[selected][0] >> 16)
                                    ? 8
                                    : 10);
                } else {
                    eqState = 8;
                }

                g.setColor(0);
                g.setClip(cx + 120, cy, 17, 17);
                g.fillRect(cx + 120, cy, 17, 17);
                g.drawImage(iconSheet, cx + 120 - eqState * 17, cy, Graphics.TOP | Graphics.LEFT);
            }
        }
        g.setClip(0, 0, screenWidth, screenHeight);

        // List area
        int lx = 43;
        int ly = 39;
        g.setColor(0xDADADA);
        g.drawRect(lx, ly, 123, 135);
        // Same 27-pixel row pitch as the skills list, measured from scrollTop.
        g.drawRect(lx - 30, ly + (selected - scrollTop) * 3 + 24 * Math.abs(selected - scrollTop), 31, 27);
        g.setColor(0x3D3D3D);
        g.fillRect(lx + 1, ly + 1, 121, 134);
        g.fillRect(lx - 29, ly + 1 + (selected - scrollTop) * 3 + 24 * Math.abs(selected - scrollTop), 30, 26);

        // List scroll arrows
        int ax = 20;
        int ay = 31;
        for (int i = 0; i < 2; i++) {
            g.setClip(ax, ay + i * 145, 12, 5);
            DirectUtils.getDirectGraphics(g)
                    .drawImage(iconSheet, ax - 204, ay + i * 133,
                            Graphics.TOP | Graphics.LEFT, i * DirectGraphics.FLIP_VERTICAL);
        }

        // Item icon column
        int ix = 14;
        int iy = 41;
        for (int i = 0; i < 5; i++) {
            if (items[i + scrollTop][0] != 0) {
                // Icon column by id: 401-499 go to id % 100 + 3, 501 goes to 13, other ids above
                // 500 go to 14, and the rest to id / 100, so potions use column 0 and equipment
                // uses columns 1-3.
                int iconIdx = ((items[i + scrollTop][0] >> 16 > 400) && (items[i + scrollTop][0] >> 16 < 500))
                        ? (items[i + scrollTop][0] >> 16) % 100 + 3
                        : ((items[i + scrollTop][0] >> 16 > 500)
                                ? ((items[i + scrollTop][0] >> 16 == 501) ? 13 : 14)
                                : (items[i + scrollTop][0] >> 16) / 100);

                g.setClip(ix, iy + i * 24 + i * 3, 24, 24);
                g.drawImage(itemIcons, ix - iconIdx * 24, iy + i * 24 + i * 3, Graphics.TOP | Graphics.LEFT);
            }
        }

        // Separator & selection marker
        g.setColor(0xFF00);
        g.drawLine(8, 116, screenWidth - 8, 116);
        // Marker box along the bottom edge at x 1 + 75 * slot.
        g.drawRect(1 + slot * 75, screenHeight - 18, 27, 17);

        // Item description
        int dx = 50;
        int dy = 44;
        // Only a description longer than eight lines scrolls with textScroll; a shorter one stays
        // fixed at the top.
        if (items[selected][0] >> 16 != 0) {
            g.setColor(0xFFFFFF);
            g.setClip(dx, dy, 115, 130);
            if (lineCount > 8) {
                drawTextLines(g, dx, dy + 64 - textScroll + 50, 15, 0);
            } else {
                drawTextLines(g, dx, dy, 8, 0);
            }
            g.setClip(0, 0, screenWidth, screenHeight);
        }

        g.setColor(0xFFFF00);
        // On the inventory screen, ids 101-400 get one action label and ids below 100 another,
        // matching the categories useItem handles; buy and sell show the state string itself as
        // the label.
        if (state.equals("物品")) {
            if (items[selected][0] != 0
                    && items[selected][0] >> 16 > 100
                    && items[selected][0] >> 16 <= 400) {
                g.drawString("装备", 3, screenHeight - 3, Graphics.LEFT | Graphics.BOTTOM);
            } else if (items[selected][0] >> 16 < 100) {
                g.drawString("装配", 3, screenHeight - 3, Graphics.LEFT | Graphics.BOTTOM);
            }
        } else {
            g.drawString(state, 3, screenHeight - 3, Graphics.LEFT | Graphics.BOTTOM);
        }
    }

    // ---- Drawing: teleport screen ----

    private void drawVillage(Graphics g) {
        drawItemGrid(g, 1, 1, 174, 189, 9, 10);

        int hx = 21;
        int hy = 15;
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(0xFFFFFF);
        // Travel costs ten gold per player level, the same amount handleKey charges.
        g.drawString(new StringBuffer().append("需要金钱 : ").append(game.level * 10).toString(), hx + 0, hy + 0, Graphics.TOP | Graphics.LEFT);

        int startY = 22;
        int ry = 39;

        for (int i = 0; i < 4; i++) {
            g.setClip(0, 0, screenWidth, screenHeight);
            // mapStates packs a map index in the high half; a destination is drawn active only
            // when its low half is nonzero, it is not the current map, and the player can pay.
            if ((((MapCanvas.mapStates[i] & 0xFFFF) != 0)
                    && MapCanvas.mapStates[i] >> 16 != BattleSprite.gameMap.mapIndex)
                    && game.gold >= game.level * 10) {
                g.setColor(0xFFFFFF);
            } else {
                g.setColor(0x818181);
            }
            g.drawString(MapCanvas.mapNames[MapCanvas.mapStates[i] >> 16], startY + 0, ry + i * 18 + 2 + 0,
                    Graphics.TOP | Graphics.LEFT);
        }

        // Selection marker
        g.setColor(0xFFFF00);
        // Selection marker, 18 pixels per destination row.
        g.drawRect(startY - 4, ry - 2 + 18 * Math.abs(selected),
                screenWidth - startY - 11, 18);

        // Description
        g.setColor(0xFF00);
        g.drawLine(8, 114, screenWidth - 8, 114);

        g.setClip(0, 0, screenWidth, screenHeight);
        // Seven lines of the selected destination's text below the separator.
        drawTextLines(g, 10, 116, 7, 0);

        // The confirm label needs the same nonzero low half and a map other than the current one.
        if ((MapCanvas.mapStates[selected] & 0xFFFF) != 0
                && (MapCanvas.mapStates[selected] >> 16) != (BattleSprite.gameMap.mapIndex)) {
            g.drawString("确定", 4, screenHeight - 4, Graphics.BOTTOM | Graphics.LEFT);
        }
    }

    // ---- Drawing: NPC dialog ----

    private void drawDialog(Graphics g) {
        // Draws only a 50-pixel box at the bottom, leaving whatever is already on screen above it.
        int boxHeight = 50;
        g.setClip(0, screenHeight - boxHeight, screenWidth, boxHeight);
        g.setColor(0x1A1364);
        g.fillRect(0, screenHeight - boxHeight, screenWidth, boxHeight);
        g.setColor(0xFFFF00);
        g.drawRect(0, screenHeight - boxHeight, screenWidth - 1,
                boxHeight - 1);

        try {
            g.setColor(0xFFFFFF);
            // Up to three wrapped lines from selected; handleKey moves selected three lines per
            // key, so each press shows the next box of text.
            for (int i = 0; i < 3 && (((selected + i) < maxIndex)); i++) {
                g.drawString(text.toString().substring(lineOffsets[selected + i] & 0xFFFF,
                        (lineOffsets[selected + i] >> 16) + lineOffsets[selected + i] & 0xFFFF), 26,
                        screenHeight - boxHeight + (boxHeight - 3 * font.getHeight() + 2) / 2 + i
                                * (font.getHeight() + 1),
                        Graphics.LEFT | Graphics.TOP);
            }

            // Prompt blink: hidden while animFrame counts 1-4, drawn from 5 through 11, and the
            // counter restarts after it passes 10.
            if (++animFrame >= 5) {
                g.setColor(0xFF00);
                g.fillArc(screenWidth - 12, screenHeight - 8, 7, 6, -360, -180);
                if (animFrame > 10) {
                    animFrame = 0;
                }
            }

            // The 27-pixel clip at the left edge shows part of the icon, and drawing at -3 - slot
            // shifts the image left by slot pixels, the npcSlot value that showText stored.
            g.setClip(-2, screenHeight - boxHeight - 1, 27, boxHeight - 2);
            g.drawImage(dialogIcon, -3 - slot, screenHeight - boxHeight / 2,
                    Graphics.LEFT | Graphics.VCENTER);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // ---- Shared: quick slot bar ----

    public static void drawInventoryBar(Graphics g, int x, int y,
            BattleSprite game, Image itemIconSheet, Image keyDigits, Image toolbarIcons,
            boolean drawBackground) {
        // Static, so it reads no panel fields and works in a fixed 176 by 208 area rather than
        // this panel's size.
        int sw = 176;
        int sh = 208;

        g.setClip(0, 0, sw, sh);
        // The background and its border lines are drawn only for callers that ask for them; the
        // skills screen passes false.
        if (drawBackground) {
            g.setColor(0x6DCFF6);
            g.fillRect(0, 175, 176, 33);

            // Corner decorations (4 corners)
            g.setClip(0, 174, 6, 6);
            g.drawImage(toolbarIcons, -187, 174, Graphics.TOP | Graphics.LEFT);

            g.setClip(sw - 6, 174, 6, 6);
            g.drawImage(toolbarIcons, sw - 12 - 187, 174, Graphics.TOP | Graphics.LEFT);

            g.setClip(0, sh - 6, 6, 6);
            g.drawImage(toolbarIcons, -187, sh - 12, Graphics.TOP | Graphics.LEFT);

            g.setClip(sw - 6, sh - 6, 6, 6);
            g.drawImage(toolbarIcons, sw - 12 - 187, sh - 12, Graphics.TOP | Graphics.LEFT);

            // Border lines around the bar
            g.setClip(0, 0, sw, sh);
            g.setColor(0);
            g.drawLine(5, 174, 172, 174);
            g.drawLine(5, 207, 172, 207);
            g.drawLine(5, 205, 172, 205);
            g.drawLine(5, 176, 172, 176);
            g.drawLine(5, 179, 172, 179);
            g.drawLine(0, 180, 0, 202);
            g.drawLine(2, 180, 2, 202);
            g.drawLine(175, 180, 175, 202);
            g.drawLine(173, 180, 173, 202);
            g.setColor(0xFFCC00);
            g.drawLine(5, 175, 172, 175);
            g.drawLine(5, 206, 172, 206);
            g.drawLine(1, 180, 1, 202);
            g.drawLine(174, 180, 174, 202);
        }

        // Five skill slots
        for (int i = 0; i < 5; i++) {
            // A filled slot's low half is the skill index and its icon is column index + 15 of the
            // item sheet, so skill 2 uses column 17. An empty slot gets a plain box.
            if (game.quickSlots[i] != 0) {
                int idx = game.quickSlots[i] & 0xFFFF;
                idx += 15;
                g.setClip(x + i * 24 + i, y, 24, 24);
                g.drawImage(itemIconSheet, x + i * 24 - idx * 24 + i, y, Graphics.TOP | Graphics.LEFT);
            } else {
                g.setClip(0, 0, sw, sh);
                g.setColor(0x603913);
                g.drawRect(x + i * 24 + i, y, 23, 23);
                g.setColor(0xFFFF00);
                g.fillRect(x + i * 24 + i + 1, y + 1, 22, 22);
            }
        }

        // Potion slot
        g.setClip(x + 120 + 5, y, 24, 24);
        // Quick slot 5, the potion slot, shows column 0 of the item sheet whenever it holds
        // anything.
        if (game.quickSlots[5] != 0) {
            g.drawImage(itemIconSheet, x + 120 + 5, y, Graphics.TOP | Graphics.LEFT);
        } else {
            g.setColor(0x603913);
            g.drawRect(x + 120 + 5, y, 23, 23);
            g.setColor(0x0099FF);
            g.fillRect(x + 120 + 6, y + 1, 22, 22);
        }

        // Key number labels
        for (int i = 0; i < game.quickSlots.length; i++) {
            g.setClip(25 * i + 15, y, 5, 7);
            g.setColor(0);
            g.fillRect(25 * i + 15, y, 5, 7);
            g.setClip(25 * i + 16, y + 1, 3, 5);
            // Key digits come from keyDigits in 3-pixel columns; slot i shows column i + 1.
            g.drawImage(keyDigits, 25 * i + 16 - (i + 1) * 3, y + 1, Graphics.TOP | Graphics.LEFT);
        }

        // Restore clip
        g.setClip(0, 0, sw, sh);
    }

    // ---- Tick: timing logic ----

    public int updateTick() {
        // Runs once per tick. It advances textScroll by 3 until it reaches textLen + screenWidth /
        // 2, then wraps it back to 64. It returns 1 only when an intro or ending text finishes
        // that run, and 0 otherwise.
        int textLen = 0;
        int result = 0;

        if (state.equals("物品") || state.equals("卖") || state.equals("买")) {
            if (items[selected][0] >> 16 != 0) {
                // An empty row gets no scroll length; an item row scrolls 10 pixels per wrapped
                // line.
                textLen = lineCount * 10;
            }
        } else if (state.equals("技能") || state.equals("学习")) {
            // Skill screens use the description's pixel width as the scroll length.
            textLen = font.stringWidth(game.skills[selected].getDescription());
        } else if (state.equals("打造")) {
            textLen = lineCount * 10;
        } else if (state.equals("开场") || state.equals("结束")) {
            // Intro and ending texts run their whole height plus one screen width before
            // finishing.
            textLen = font.getHeight() * lineCount + screenWidth;
        } else if (state.equals("关于")) {
            // The about screen never advances textScroll, blinks or times out messages, and no
            // repaint is requested from here.
            return result;
        }

        // Screens with no case above keep textLen 0, so textScroll runs only up to half the screen
        // width.
        int maxScroll = textLen + screenWidth / 2;
        if (textScroll < maxScroll) {
            textScroll += 3;
        } else {
            textScroll = 64;
            if (state.equals("开场") || state.equals("结束")) {
                return 1;
            }
        }

        // Flips on every tick, including ticks in which the text wrapped around.
        blink = blink == 0 ? 1 : 0;

        if (messageCode != -1) {
            messageTimer++;
        }
        // A message stays for 10 ticks after messageCode is set, then both are reset.
        if (messageTimer >= 10) {
            messageCode = -1;
            messageTimer = 0;
        }

        // Requests a repaint on every tick so that the scrolling and blinking show.
        requestRepaint(true, 1);
        return result;
    }

    // ---- Paint dispatch ----

    public void render(Graphics g) {
        // Dialog and the full-screen texts draw their own backgrounds; every other screen gets the
        // shared black menu background below.
        if (state.equals("交谈")) {
            drawDialog(g);
        } else if (state.equals("开场") || state.equals("结束")
                || state.equals("关于")) {
            drawPlainText(g);
        } else if (state.equals("帮助")) {
            drawHelp(g);
        } else {
            // Menu screens share a black background, a yellow border and a label at the bottom
            // right.
            g.setColor(0);
            g.fillRect(0, 0, screenWidth, screenHeight);
            g.setColor(0xFFF200);
            g.drawRect(0, 0, screenWidth - 1, screenHeight - 1);
            g.drawString("返回", screenWidth - 4, screenHeight - 4, Graphics.BOTTOM
                    | Graphics.RIGHT);

            if (state.equals("地图")) {
                // The map draws inside this background; no branch below matches its state.
                drawMap(g);
            }

            if (state.equals("状态")) {
                drawStatus(g);
            } else if (state.equals("技能") || state.equals("学习")) {
                drawSkills(g);
            } else if (state.equals("物品") || state.equals("买")
                    || state.equals("卖")) {
                drawInfoPanel(g);
            } else if (state.equals("打造")) {
                drawItemUse(g);
            } else if (state.equals("传送")) {
                drawVillage(g);
            } else if (state.equals("任务")) {
                drawTaskScreen(g);
            }

            // Codes 0-2 are also addItem's return values, which the buy action stores directly;
            // the others are set by useItem, by selling and by upgradeEquip.
            String msg = "";
            switch (messageCode) {
                case 0: msg = "购买成功"; break;
                case 1: msg = "物品已满";  break;
                case 2: msg = "物品栏已满"; break;
                case 3: msg = "无法装备"; break;
                case 4: msg = "金钱不足"; break;
                case 5: msg = "装备成功"; break;
                case 6: msg = "装配成功"; break;
                case 7: msg = "已售出"; break;
                case 8: msg = "升级成功";  break;
                case 9: msg = "升级失败"; break;
                case 10: msg = "无法升级"; break;
                default: break;
            }
            // Drawn in red beside the left label until updateTick clears it.
            if (messageCode != -1) {
                g.setClip(0, 0, screenWidth, screenHeight);
                g.setColor(0xFF0000);
                g.drawString(msg, screenWidth / 2 - 12, screenHeight - 3,
                        Graphics.BOTTOM | Graphics.LEFT);
            }
        }
    }

    // ---- Equipment upgrade (forge screen) ----

    private int upgradeEquip(int selectedAction) {
        // Applies the forge material with id selectedAction to equipment[selected]. It returns 1
        // on success, 0 when the random roll fails and 2 when the material does not apply to that
        // item, with messageCode set to 8, 9 or 10 to match. The caller uses up the material
        // unless 2 comes back.
        messageCode = 9;
        int result = -1;

        // The remainder of nextInt() % 100 lies between -99 and 99, so the roll is 0-99. The roll
        // succeeds when it is at most 70 - 10 * level, with level = (id - 1) % 5; for level 3 that
        // means a roll of 40 or less.
        if (Math.abs(BattleSprite.random.nextInt() % 100) > 70 - ((game.equipment[selected][0] >> 16) - 1) % 5 * 10) {
            result = 0;
        }

        System.out.println(new StringBuffer().append("upgrade").append(selectedAction).toString());

        // Material 401 raises the level by bumping the id, 102 to 103 for example, while keeping
        // the count in the low half. Level 4 is the cap, and past it the result is 2.
        if (selectedAction == 401) {
            if ((((game.equipment[selected][0] >> 16) - 1) % 5) < 4) {
                if (result != 0) {
                    game.equipment[selected][0] = ((game.equipment[selected][0] >> 16) + 1) << 16
                            | (game.equipment[selected][0] & 0xFFFF);
                    result = 1;
                    messageCode = 8;
                } else {
                    messageCode = 9;
                }
            } else {
                result = 2;
                messageCode = 10;
            }
        } else if (selectedAction >= 402 && selectedAction <= 403) {
            // 402 and 403 set attack element 1 or 2 on a piece with ids 101-199 that has no
            // element yet.
            if ((game.equipment[selected][1] == 0)
                    && (game.equipment[selected][0] >> 16 > 100)
                    && (game.equipment[selected][0] >> 16 < 200)) {
                if (result != 0) {
                    game.equipment[selected][1] = selectedAction - 401;
                    result = 1;
                    messageCode = 8;
                } else {
                    messageCode = 9;
                }
            } else {
                result = 2;
                messageCode = 10;
            }
        } else if (selectedAction >= 404 && selectedAction <= 405) {
            // 404 and 405 set resist element 1 or 2 on a piece with ids 201-399 that has none yet.
            if ((game.equipment[selected][2] == 0)
                    && (game.equipment[selected][0] >> 16 > 200)
                    && (game.equipment[selected][0] >> 16 < 400)) {
                if (result != 0) {
                    game.equipment[selected][2] = selectedAction - 403;
                    result = 1;
                    messageCode = 8;
                } else {
                    messageCode = 9;
                }
            } else {
                result = 2;
                messageCode = 10;
            }
        } else if (selectedAction >= 406 && selectedAction <= 409) {
            // 406-409 add one to a bonus field while the four bonus fields sum to less than the
            // upgrade level, so a level 2 piece takes two bonuses in total.
            int total = 0;
            for (int i = 3; i < 7; i++) {
                total += game.equipment[selected][i];
            }

            if (total < ((game.equipment[selected][0] >> 16) - 1) % 5) {
                if (result != 0) {
                    // selectedAction - 403 maps 406 to field 3 and 409 to field 6.
                    game.equipment[selected][selectedAction - 403]++;
                    result = 1;
                    messageCode = 8;
                } else {
                    messageCode = 9;
                }
            } else {
                result = 2;
                messageCode = 10;
            }
        }

        return result;
    }

    // ---- Item use / equip ----

    private void useItem() {
        // Acts on inventory row selected; on this screen items is the inventory itself, so the
        // rows line up with the list.
        if (game.inventory[selected][0] == 0) {
            return;
        }

        // The hundreds digit of the id is the category: 0 for quick-slot items and 1-3 for the
        // three equipment slots.
        int category = ((game.inventory[selected][0] >> 16) / 100);

        // Only slot 0 runs the action; any other slot leaves the item alone but still rebuilds the
        // list below.
        if (slot == 0) {
            switch (category) {
                case 0:
                    // Category 0 goes to quick slot 5 as '6' << 16 | id. 0x36 is the character
                    // code of the digit 6, the same digit-tag scheme handleKey uses for skill
                    // slots.
                    game.quickSlots[5] = 0x360000 | (game.inventory[selected][0] >> 16);
                    messageCode = 6;
                    break;
                case 1:
                case 2:
                case 3:
                    // The player's level must reach getRequiredLevel(id) to equip the item.
                    if (game.level < game.skills[0].getRequiredLevel(game.inventory[selected][0] >> 16)) {
                        messageCode = 3;
                    } else {
                        int returned = 0;
                        // A piece already worn is first returned to the inventory, and the new one
                        // is equipped only when addItem reports 0; otherwise messageCode 2 is
                        // shown and nothing changes.
                        if (game.equipment[category - 1][0] != 0) {
                            returned = game.addItem(game.equipment[category - 1]);
                        }

                        if (returned == 0) {
                            // All seven fields are copied, so id, elements and bonuses move with
                            // the piece before its inventory row is removed.
                            System.arraycopy(game.inventory[selected], 0, game.equipment[category - 1],
                                    0, game.equipment[0].length);
                            game.removeItem(game.inventory[selected][0] >> 16,
                                    selected);
                            messageCode = 5;
                        } else {
                            messageCode = 2;
                        }
                    }
                    break;
                default:
                    break;
            }
        }

        // Counts and rows may have changed, so the list and its description are rebuilt.
        loadItemList();
        refreshText();
    }

    // ---- Refresh description text ----

    private void refreshText() {
        // Builds the description of the selected row for the current screen and wraps it. Screens
        // without a case here keep their previous text and lineOffsets.
        String desc = null;
        int wrapWidth = 76;

        if (state.equals("技能") || state.equals("学习")) {
            // Skill name and level on the first line, followed by its description.
            desc = new StringBuffer().append("[")
                    .append(game.skills[selected].getName()).append("]").append("  等级 ").append(game.skills[selected].level).append("\n").append(game.skills[selected].getDescription())
                    .toString();
            wrapWidth = 76;
        } else if (state.equals("物品") || state.equals("买") || state.equals("卖")) {
            // Buy and sell put a price line first; the inventory screen leaves that first line
            // empty.
            String prefix = "";
            if (state.equals("买")) {
                prefix = new StringBuffer().append(prefix).append(state).append("价:")
                        .append(game.skills[0].getPrice(items[selected][0] >> 16))
                        .toString();
            } else if (state.equals("卖")) {
                prefix = new StringBuffer().append(prefix).append(state).append("价:")
                        .append(game.skills[0].getSellPrice(items[selected][0] >> 16))
                        .toString();
            }
            desc = new StringBuffer().append(prefix)
                    .append("\n").append(game.skills[0].getItemName(items[selected][0] >> 16)).append("\n").append(game.skills[0].getItemDescription(items[selected][0] >> 16))
                    .append("\n").append(game.skills[0].getStatDescription(items[selected]))
                    .toString();
            wrapWidth = 76;
        } else if (state.equals("打造")) {
            // The forge screen describes the piece worn in equipment slot selected, at the default
            // wrap width of 76.
            desc = new StringBuffer()
                    .append(game.skills[0].getItemName(game.equipment[selected][0] >> 16))
                    .append("\n").append(game.skills[0].getItemDescription(game.equipment[selected][0] >> 16))
                    .append("\n").append(game.skills[0].getStatDescription(game.equipment[selected]))
                    .toString();
        } else if (state.equals("传送")) {
            // Indexes villageTexts by selected, which maxIndex 3 keeps within its four entries.
            desc = villageTexts[selected];
            wrapWidth = 36;
        }

        if (desc != null) {
            text = null;
            text = new StringBuffer(desc);
            desc = null;
            wrapText(wrapWidth);
        }
    }

    // ---- Key handling ----

    public int handleKey(int key, int action) {
        // In dialog any key means next page. selected moves 2 here and 1 more through the down
        // case, which is three lines per press. With 7 lines the first press goes from 0 to 3, the
        // second from 3 to 6, and the third, reaching 8, closes the dialog.
        if (state.equals("交谈")) {
            selected += 2;
            if (selected >= maxIndex - 1) {
                // When getDialogText has just started a quest, the panel opens the quest log
                // instead of closing.
                if (questPending) {
                    selected = 0;
                    scrollTop = 0;
                    setScreen("任务");
                    questPending = false;
                    requestRepaint(true, 1);
                    return 0;
                }
                // -7 makes the switch below return 1, which closes the panel.
                key = -7;
            } else {
                key = 6;
            }
        } else if (state.equals("关于")) {
            // Any key closes the about screen.
            key = -7;
        }

        if (!(state.equals("开场") || state.equals("结束"))) {
            // Any key restarts description scrolling from half the screen width; the intro and
            // ending texts keep scrolling as they were.
            textScroll = screenWidth / 2;
        }

        switch (key) {
            // Returns 1 to close on every screen except the ending text, which ignores this key
            // and just repaints.
            case -7:
                if (!state.equals("结束")) {
                    return 1;
                }
                break;
            case 5:
            case -4:
                // Moves slot right, clamps it to maxRow and scrolls the quest tabs when slot
                // leaves the window of pageSize + 1 tabs.
                slot++;
                if (slot > maxRow) {
                    slot = maxRow;
                }
                if (slot > scrollOffset + pageSize) {
                    scrollOffset = slot - pageSize;
                }
                if (state.equals("任务")) {
                    showTask();
                }
                break;
            case 2:
            case -3:
                slot--;
                if (slot < 0) {
                    slot = 0;
                }
                if (slot < scrollOffset) {
                    scrollOffset = slot;
                }
                if (state.equals("任务")) {
                    showTask();
                }
                break;
            case 6:
            case -2:
                // Moves selected down, clamps it to maxIndex (or 0 when maxIndex is negative) and
                // scrolls the list when it passes scrollTop + pageSize.
                selected++;
                if (selected > maxIndex) {
                    selected = (maxIndex > 0) ? maxIndex : 0;
                }
                if (selected > scrollTop + pageSize) {
                    scrollTop = selected - pageSize;
                }
                // Both up and down rebuild the description, because it follows selected.
                refreshText();
                break;
            case 1:
            case -1:
                selected--;
                if (selected < 0) {
                    selected = 0;
                }
                if (selected < scrollTop) {
                    scrollTop = selected;
                }
                refreshText();
                break;
            case -5:
            case -6:
                // Puts the selected learned skill into quick slot slot, tagged with the character
                // code of the digit slot + 1 (48 is '0'), so slot 0 stores 49 << 16 | selected.
                // Any other slot holding the same skill is then cleared, so each skill sits in one
                // slot at most. Row 6 is never assigned.
                if (state.equals("技能") && selected != 6
                        && game.skills[selected].level > 0) {
                    game.quickSlots[slot] = (((slot + 1) + 48) << 16) | selected;
                    for (int i = 0; i < 5; i++) {
                        if ((game.quickSlots[i] & 0xFFFF) == selected && i != slot) {
                            game.quickSlots[i] = 0;
                        }
                    }
                } else if (state.equals("学习")) {
                    // Skill 3 is not learned here; completeTask teaches it when quest 3 is handed
                    // in.
                    if (selected != 3) {
                        game.skills[selected].learn(game);
                    }
                    refreshText();
                } else if (state.equals("物品")) {
                    useItem();
                } else if (state.equals("卖")) {
                    // Pays the sell price for one unit and decrements the count in the low half;
                    // at zero the row is removed and the list rebuilt.
                    if ((game.inventory[selected][0] & 0xFFFF) != 0) {
                        game.gold += game.skills[0].getSellPrice(game.inventory[selected][0] >> 16);
                        game.inventory[selected][0]--;
                        if ((game.inventory[selected][0] & 0xFFFF) == 0) {
                            game.removeItem(game.inventory[selected][0] >> 16, selected);
                            loadItemList();
                            refreshText();
                        }
                        messageCode = 7;
                    }
                } else if (state.equals("买")) {
                    if (game.gold >= game.skills[0].getPrice(items[selected][0] >> 16)) {
                        // addItem's result goes straight into messageCode, and gold is charged
                        // only when it is 0.
                        messageCode = game.addItem(items[selected]);
                        if (messageCode == 0) {
                            game.gold -= game.skills[0].getPrice(items[selected][0] >> 16);
                        }
                    } else {
                        messageCode = 4;
                    }
                } else if (state.equals("传送")) {
                    // Travel returns the destination map index plus 1000, which keeps it apart
                    // from the 0 and 1 returned elsewhere, after charging ten gold per level.
                    if ((MapCanvas.mapStates[selected] & 0xFFFF) != 0
                            && (MapCanvas.mapStates[selected] >> 16) != (BattleSprite.gameMap.mapIndex)
                            && game.gold >= game.level * 10) {
                        game.gold -= game.level * 10;
                        return (MapCanvas.mapStates[selected] >> 16) + 1000;
                    }
                } else if (state.equals("打造")) {
                    // Needs at least one of the chosen material and a filled equipment slot. The
                    // material is used up unless upgradeEquip returns 2, and because items rows
                    // are the inventory's own arrays the decrement lands in the inventory.
                    if ((items[slot][0] & 0xFFFF) > 0 && game.equipment[selected][0] != 0) {
                        if (upgradeEquip(items[slot][0] >> 16) != 2) {
                            items[slot][0]--;
                        }
                        if ((items[slot][0] & 0xFFFF) == 0) {
                            // A material whose count reaches 0 is removed from the inventory.
                            game.removeItem(items[slot][0] >> 16, 0);
                        }
                        loadItemList();
                        refreshText();
                        // Rebuilding the list resets maxIndex to the material count, so the axis
                        // swap that setScreen made is repeated here.
                        maxRow = (maxIndex > 0) ? maxIndex : 0;
                        maxIndex = 2;
                    }
                } else if (state.equals("任务")
                        && (GameScreen.statusFlags[slot * 5] >> 16) > 11) {
                    // Abandons a quest with an id above 11: its five ints are cleared and later
                    // slots shift up, as they do when completeTask finishes a quest, and the log
                    // is reopened so its bounds match.
                    for (int i = (slot * 5); i < (slot * 5 + 5); i++) {
                        GameScreen.statusFlags[i] = 0;
                    }
                    for (int i = slot; i < 2; i++) {
                        for (int j = 0; j < 5; j++) {
                            GameScreen.statusFlags[i * 5 + j] = GameScreen.statusFlags[(i + 1) * 5 + j];
                            GameScreen.statusFlags[(i + 1) * 5 + j] = 0;
                        }
                    }
                    setScreen("任务");
                }
                break;
            default:
                break;
        }

        // Every key that reaches here repaints and returns 0.
        requestRepaint(true, 1);
        return 0;
    }

    // ---- Release ----

    public void release() {
        // Drops the references to the player, state, list and images. render, handleKey and
        // updateTick all dereference state, so the panel must not be used after this.
        game = null;
        state = null;
        items = null;
        iconSheet = null;
        itemIcons = null;
        portrait = null;
        itemIcons = null;
        keyDigits = null;
    }

    // ---- Task data lookup ----

    private String getTaskTitle(int taskId) {
        // Short tab title for a quest id; 0, which an empty quest slot holds, and unknown ids give
        // an empty string.
        String title = "";
        switch (taskId) {
            case 0:
                title = "";
                break;
            case 1:
                title = "见王婆";
                break;
            case 2:
                title = "新手任务";
                break;
            case 3:
                title = "学习唤灵";
                break;
            case 4:
                title = "解围";
                break;
            case 5:
                title = "解救孙女n";
                break;
            case 6:
                title = "杀恶龙";
                break;
            case 7:
                title = "质问长老";
                break;
            case 8:
                title = "报信 ";
                break;
            case 9:
                title = "询问王婆";
                break;
            case 10:
                title = "\u6df1\u5165\u9b3c\u715e";
                break;
            case 11:
                title = "最后决斗";
                break;
            case 12:
                title = "送信";
                break;
            case 13:
                title = "送水晶";
                break;
            case 14:
                title = "神兽剑";
                break;
            case 15:
                title = "神兽套装";
                break;
            default:
                break;
        }
        return title;
    }

    private String getTaskDescription(int taskId) {
        // Quest log text for a quest id; showTask appends the remaining kill counts for type 1
        // quests after it.
        String desc = "";
        switch (taskId) {
            case 0:
                desc = "";
                break;
            case 1:
                desc = "\u4efb\u52a1\u8981\u6c42\uff1a\u89c1\u738b\u5a46\n\n\u4efb\u52a1\u5e2e\u52a9\uff1a\u548c\u738b\u5a46\u8bf4\u8bdd\n\n\u4efb\u52a1\u5956\u52b1\uff1a50\u91d1\u5e01 ,150\u7ecf\u9a8c   \n";
                break;
            case 2:
                desc = "\u4efb\u52a1\u8981\u6c42\uff1a\u6740\u5e7d\u60a0\u8c3710\u4e2a1\u7ea7\u8840\u5ae1\u866b \n\n\u4efb\u52a1\u5e2e\u52a9\uff1a\u57ce\u5916\u5c31\u6709\u8bb8\u591a\u8840\u5ae1\u866b\u602a\u5728\u5f98\u5f8a \n\n\u4efb\u52a1\u5956\u52b1\uff1a100\u91d1\u5e01 ,300\u7ecf\u9a8c ,\u9b54\u5e7b\u77f3 , \u6012\u6c14\u77f3\n";
                break;
            case 3:
                desc = "\u4efb\u52a1\u8981\u6c42\uff1a\u6740\u5524\u7075\u96ea\u5c71\u768410\u7ea7\u5b88\u62a4\u8005\u83b7\u5f97\u6280\u80fd\u77f3\n\n\u4efb\u52a1\u5e2e\u52a9\uff1a\u770b\u53f3\u8f6f\u952e\u83dc\u5355\u4e2d\u7684\u5730\u56fe\u53ef\u627e\u5230\u5524\u7075\u96ea\u5c71\u7684\u4f4d\u7f6e\u3002\n\n\u4efb\u52a1\u5956\u52b1\uff1a 150\u91d1\u5e01\uff0c500\u7ecf\u9a8c,\u53ec\u5524\u77f3,\u8725\u8734\u7532+2\n\n";
                break;
            case 4:
                desc = "\u4efb\u52a1\u8981\u6c42\uff1a \u6740\u6781\u5730\u51b0\u5ddd\u768410\u53ea22\u7ea7\u7075\u7ffc\u86c7 \u548c10\u53ea24\u7ea7\u7075\u7ffc\u86c7\n\n\u4efb\u52a1\u5e2e\u52a9\uff1a\u770b\u53f3\u8f6f\u952e\u83dc\u5355\u4e2d\u7684\u5730\u56fe\u53ef\u627e\u5230\u6781\u5730\u51b0\u5ddd\u7684\u4f4d\u7f6e\u3002\n\n\u4efb\u52a1\u5956\u52b1\uff1a1000\u91d1\u5e01\uff0c2000\u7ecf\u9a8c,\u5e1d\u738b\u5251+4,\u53ec\u5524\u77f3\n\n";
                break;
            case 5:
                desc = "\u4efb\u52a1\u8981\u6c42\uff1a \u6740\u6b7b\u4ea1\u6c99\u6f2037\u7ea7\u725b\u5934\u602a\u83b7\u5f9710\u4e2a\u725b\u89d2\n \u6740\u7075\u9e6b\u5927\u573040\u7ea7\u6bd2\u7075\u6cd5\u5e08\u83b7\u5f9710\u4e2a\u95fd\u4e39\n\n\u4efb\u52a1\u5e2e\u52a9\uff1a\u770b\u53f3\u8f6f\u952e\u83dc\u5355\u4e2d\u7684\u5730\u56fe\u53ef\u627e\u5230\u6b7b\u4ea1\u6c99\u6f20\u548c\u7075\u9e6b\u5927\u5730\u7684\u4f4d\u7f6e\u3002\n\n\u4efb\u52a1\u5956\u52b1\uff1a 3000\u7ecf\u9a8c,\u661f\u6708\u5957\u88c5+4\n";
                break;
            case 6:
                desc = "\u4efb\u52a1\u8981\u6c42\uff1a\u6740\u6b7b\u9b3c\u51a2\u8c37\u7684\u6076\u9f99\n \n\u4efb\u52a1\u5e2e\u52a9\uff1a\u770b\u53f3\u8f6f\u952e\u83dc\u5355\u4e2d\u7684\u5730\u56fe\u53ef\u627e\u5230\u9b3c\u51a2\u8c37\u7684\u4f4d\u7f6e\u3002\n\n\u4efb\u52a1\u5956\u52b1\uff1a 4000\u7ecf\u9a8c  1000\u91d1\u5e01\n";
                break;
            case 7:
                desc = "\u4efb\u52a1\u8981\u6c42\uff1a \u56de\u6218\u795e\u6751\u8d28\u95ee\u957f\u8001\n\n\u4efb\u52a1\u5e2e\u52a9\uff1a\u770b\u53f3\u8f6f\u952e\u83dc\u5355\u4e2d\u7684\u5730\u56fe\u53ef\u627e\u5230\u6218\u795e\u6751\u7684\u4f4d\u7f6e\u3002\n\n";
                break;
            case 8:
                desc = "\u4efb\u52a1\u8981\u6c42\uff1a \u9001\u4fe1\u7ed9\u52c7\u8005\u5927\u9646\u6751\u6c11\n\n\u4efb\u52a1\u5e2e\u52a9\uff1a\u770b\u53f3\u8f6f\u952e\u83dc\u5355\u4e2d\u7684\u5730\u56fe\u53ef\u627e\u5230\u52c7\u8005\u5927\u9646\u7684\u4f4d\u7f6e\u3002\n\n\u4efb\u52a1\u5956\u52b1\uff1a 800\u91d1\u5e01\uff0c5000\u7ecf\u9a8c ,\u4f20\u8bf4\u7532+4 \n";
                break;
            case 9:
                desc = "\u4efb\u52a1\u8981\u6c42\uff1a\u9b3c\u51a2\u8c37\u6709\u708e\u9f99\u770b\u5b88\u7740\uff0c\u53bb\u738b\u5a46\u90a3\u91cc\u7684\u5230\u9b54\u5492 \n\n\u4efb\u52a1\u5e2e\u52a9\uff1a\u770b\u53f3\u8f6f\u952e\u83dc\u5355\u4e2d\u7684\u5730\u56fe\u53ef\u4ee5\u627e\u5230\u540d\u5251\u5e84\u7684\u4f4d\u7f6e\n\n\u4efb\u52a1\u5956\u52b1\uff1a8000\u7ecf\u9a8c,\u4f20\u8bf4\u5251+4\n";
                break;
            case 10:
                desc = "\u4efb\u52a1\u8981\u6c42\uff1a\u89e3\u5f00\u708e\u9f99\u9b54\u5492\uff0c\u8fdb\u5165\u9b3c\u715e\u5730\u72f1 \n\n\u4efb\u52a1\u5e2e\u52a9\uff1a\u770b\u53f3\u8f6f\u952e\u83dc\u5355\u4e2d\u7684\u5730\u56fe\u53ef\u4ee5\u627e\u5230\u9b3c\u8c37\u4f4d\u7f6e\n\n\u4efb\u52a1\u5956\u52b1\uff1a 8000\u7ecf\u9a8c, \u6297\u706b\u77f3, \u6297\u51b0\u77f3";
                break;
            case 11:
                desc = "\u4efb\u52a1\u8981\u6c42\uff1a\u6740\u6b7b\u9b54\u738b \n\n\u4efb\u52a1\u5e2e\u52a9\uff1a\u9b54\u738b\u5728\u9b3c\u715e\u5730\u72f1\u6df1\u5904\n\n";
                break;
            case 12:
                desc = "\u4efb\u52a1\u8981\u6c42\uff1a\u9001\u4fe1\u7ed9\u6751\u6c11\u7684\u5f1f\u5f1f \n\n\u4efb\u52a1\u5e2e\u52a9\uff1a\u6309\u53f3\u8f6f\u952e\u83dc\u5355\u4e2d\u7684\u5730\u56fe\u53ef\u4ee5\u627e\u5230\u9f99\u6f6d\u7684\u4f4d\u7f6e\n\n\u4efb\u52a1\u5956\u52b1\uff1a200\u91d1\u5e01,\u9ed1\u91d1\u5957\u88c5+4\n";
                break;
            case 13:
                desc = "\u4efb\u52a1\u8981\u6c42\uff1a\u6536\u96c6\u9b54\u5e7b\u77f3\u3001\u5723\u7535\u77f3\u5404\u4e24\u4e2a \n\n\u4efb\u52a1\u5e2e\u52a9\uff1a\u9b54\u5e7b\u5927\u9646\u7684\u4efb\u4f55\u602a\u7269\u90fd\u53ef\u80fd\u6389\u8fd9\u4e9b\u5b9d\u77f3\n\n\u4efb\u52a1\u5956\u52b1\uff1a\u9b54\u5e7b\u6c34\u6676\n";
                break;
            case 14:
                desc = "\u4efb\u52a1\u8981\u6c42\uff1a\u6740\u795e\u5723\u5730\u5e26\u768448\u7ea7\u6bd2\u7075\u6cd5\u5e08\u83b7\u5f9710\u4e2a\u795e\u5723\u4e4b\u77f3 \n\n\u4efb\u52a1\u5e2e\u52a9\uff1a48\u7ea7\u6bd2\u7075\u6cd5\u5e08\u8eab\u4e0a\u643a\u5e26\u7740\n\n\u4efb\u52a1\u5956\u52b1\uff1a\u795e\u517d\u5251,6000\u7ecf\u9a8c\n";
                break;
            case 15:
                desc = "\u4efb\u52a1\u8981\u6c42\uff1a\u6740\u6b7b\u4ea1\u6c99\u6f2045\u7075\u7ffc\u86c7\u83b7\u5f9710\u4e2a\u7075\u7ffc\u86c7\u76ae\uff0c\n \u6740\u6b7b\u4ea1\u6c99\u6f2046\u8840\u7329\u4eba\u83b7\u5f9710\u4e2a\u8840\u7329\u76ae \n\n\u4efb\u52a1\u5e2e\u52a9\uff1a45\u7ea7\u7075\u7ffc\u86c7,46\u7ea7\u8840\u7329\u4eba\n\n\u4efb\u52a1\u5956\u52b1\uff1a\u795e\u517d\u5957\u88c5,10000\u7ecf\u9a8c\n";
                break;
            default:
                break;
        }
        return desc;
    }

    // ---- Quest completion dialog text ----

    private String getDialogLine(int taskId) {
        // Line an NPC says when completeTask reports a quest finished (result 2); ids 1 and 11
        // give only a newline.
        String line = "";
        switch (taskId) {
            case 0:
                line = "";
                break;
            case 1:
                line = "\n";
                break;
            case 2:
                line = "\u4e0d\u9519\uff0c\u4f60\u7684\u786e\u5c31\u662f\u6211\u4eec\u8981\u627e\u7684\u4f20\u8bf4\u4e2d\u7684\u52c7\u58eb\uff0c\u5728\u5bfc\u5e08\u90a3\u91cc\u53ef\u4ee5\u5b66\u5230\u6280\u80fd\n";
                break;
            case 3:
                line = "\u5f88\u597d\uff01\u4f60\u5df2\u7ecf\u5b66\u4f1a\u4e86\u5524\u7075\u6280\u80fd\uff0c\u53ea\u8981\u62e5\u6709\u53ec\u5524\u77f3\uff0c\u5c31\u53ef\u4ee5\u53ec\u5524\u76f8\u5e94\u7b49\u7ea7\u7684\u602a\u7269\u4e86\uff0c\u53ec\u5524\u77f3\u53ef\u4ee5\u6253\u602a\u7269\u83b7\u5f97\uff0c\u53ec\u5524\u8fc7\u6765\u7684\u602a\u7269\u662f\u6709\u751f\u547d\u503c\u7684\uff0c\u5207\u6362\u573a\u666f\u4e5f\u4f1a\u6d88\u5931\u3002\u5728\u4ee5\u540e\u7684\u5347\u7ea7\u8fc7\u7a0b\u4e2d\u6162\u6162\u4f53\u4f1a\u5427\uff01\u9f99\u6f6d\u51fa\u73b0\u7d27\u6025\u72b6\u51b5\uff0c\u4f60\u5feb\u8d76\u53bb\u770b\u4e0b\uff01\n";
                break;
            case 4:
                line = "\u9b54\u65cf\u5df2\u7ecf\u88ab\u51fb\u9000\u4e86\uff0c\u8c22\u8c22\u4f60,\u957f\u8001\u5728\u6218\u795e\u6751\u7b49\u4f60\n";
                break;
            case 5:
                line = "\u628a\u836f\u7ed9\u6211\u5427\uff0c\u6211\u73b0\u5728\u5c31\u8fdb\u53bb\u66ff\u5979\u7597\u4f24\u3002\u2026\u2026\u2026\u2026\u2026\u2026\u2026\u2026\u7b49\u4e00\u4e0b\u518d\u627e\u6211\u5427.\n";
                break;
            case 6:
                line = "\u9b54\u65cf\u6d3e\u4e86\u6697\u9ed1\u8005\u6765\u6740\u6211\uff0c\u4f60\u662f\u4e0d\u662f\u88ab\u9b54\u65cf\u7684\u4eba\u5229\u7528\u5566\uff1f\u56de\u53bb\u95ee\u4e0b\u738b\u5a46\u5427\uff01\n";
                break;
            case 7:
                line = "\u505a\u7684\u597d\uff0c\u5e74\u8f7b\u4eba\uff01\u4f60\u5e2e\u4e86\u5927\u5fd9\u4e86\uff01\u563f\u563f\uff01\u4f60\u5df2\u7ecf\u6ca1\u6709\u5229\u7528\u4ef7\u503c\u4e86\uff01\n";
                break;
            case 8:
                line = "\u6211\u77e5\u9053\u4e86\uff0c\u6211\u4eec\u4f1a\u6309\u7167\u65cf\u957f\u7684\u610f\u601d\u53bb\u505a\uff0c\u4e00\u5b9a\u4f1a\u5b88\u597d\u52c7\u8005\u5927\u9646\u7684\uff01\u6211\u4f1a\u901a\u77e5\u5176\u4ed6\u7684\u6751\u5e84\uff0c\u653e\u5fc3\u5427\uff01\u65cf\u957f\u8fd8\u8ba9\u4f60\u5077\u5077\u6f5c\u5165\u9b3c\u715e\u5730\u72f1\u6d88\u706d\u9b54\u738b\uff0c\u9b54\u738b\u4e00\u6b7b\u9b54\u65cf\u5c31\u5927\u4e71\uff0c\u6211\u4eec\u5c31\u53ef\u4ee5\u53cd\u51fb\u4e86\uff01\n";
                break;
            case 9:
                line = "\u901a\u8fc7\u9b3c\u51a2\u8c37\uff0c\u9700\u8981\u6709\u9b54\u5492\uff0c\u9b54\u5492\u5c31\u5728\u6211\u8eab\u4e0a\uff0c\u6211\u73b0\u5728\u5c31\u62ff\u51fa\u6765\u544a\u8bc9\u4f60\u2026\u2026\n";
                break;
            case 10:
                line = "\u4f60\u53ef\u4ee5\u901a\u8fc7\u4e86\n";
                break;
            case 11:
                line = "\n";
                break;
            case 12:
                line = "\u975e\u5e38\u611f\u8c22\u4f60\uff0c\u6211\u9a6c\u4e0a\u5c31\u56de\u53bb\u89c1\u6211\u7684\u5144\u957f\n";
                break;
            case 13:
                line = "\u4e0d\u9519\uff0c\u8fd9\u662f\u9b54\u5e7b\u6c34\u6676\uff0c\u4ee5\u540e\u53ef\u80fd\u4f1a\u5bf9\u4f60\u6709\u7528\u7684\n";
                break;
            case 14:
                line = "\u5f88\u597d\uff01\u4f60\u5c31\u662f\u9b54\u5e7b\u5927\u9646\u771f\u6b63\u7684\u52c7\u8005\uff0c\u8fd9\u628a\u5251\u5c31\u9001\u7ed9\u4f60\u4e86\uff01\u4ee5\u540e\u9b54\u5e7b\u5927\u9646\u7684\u548c\u5e73\u5c31\u9760\u4f60\u4e86\uff01\n";
                break;
            case 15:
                line = "\u6253\u9020\u5b8c\u6210\uff0c\u795e\u517d\u5957\u88c5\u5df2\u7ecf\u5b58\u653e\u5728\u4f60\u7269\u54c1\u680f\u4e2d\n";
                break;
            default:
                break;
        }

        return line;
    }

    /**
     * Chooses what the NPC with key roleKind says and drives quest progress. It finds the NPC's
     * block in questTable and takes the first listed quest not yet done. It then greets if that
     * quest is done or the NPC has no block, advances or completes the quest through completeTask
     * if it already sits in a slot, or starts it in an empty slot when the entry is at stage 1 and
     * the previous quest is done. Starting a quest sets questPending, so the next key opens the
     * quest log.
     */
    public String getDialogText(int roleKind) {
        String resultText = "你好！见到你真高兴！\n";
        int questId = 0;
        int stage = 0;

        // Blocks are walked by skipping count + 1 ints: a header with count 2 is followed by two
        // quest entries, so the next header sits three ints later.
        for (int i = 0; i < questTable.length; i += (questTable[i] & 0xFFFF) + 1) {
            if (roleKind == (questTable[i] >> 16)) {
                // Takes the first entry whose quest is not done (eventFlags[questId - 1] == 0). If
                // every entry is done, questId and stage keep the values of the last entry.
                for (int j = i + 1; j <= (i + (questTable[i] & 0xFFFF)); j++) {
                    questId = questTable[j] >> 16;
                    stage = questTable[j] & 0xFFFF;

                    if (GameScreen.eventFlags[(questTable[j] >> 16) - 1] == 0) {
                        break;
                    }
                }
                break;
            }
        }

        // questId 0 means the key was not found in questTable.
        if (questId == 0) {
            return resultText;
        }

        // Checks the three quest slots in order and stops at the first that decides the reply.
        for (int i = 0; i < 3; i++) {
            int taskBase = i * 5;

            // A finished quest only gets the repeat greeting.
            if (GameScreen.eventFlags[questId - 1] == 1) {
                resultText = "啊,勇士,又见到你真高兴\n";
                break;
            } else if (GameScreen.statusFlags[taskBase] >> 16 == questId) {
                // Quest id and stage are packed as questId << 16 | stage for completeTask.
                int result = completeTask(questId << 16 | stage, taskBase);

                switch (result) {
                    case 0:
                        resultText = "我的心正在忙着呢，请暂时不要打扰我的心\n";
                        break;

                    case 1:
                        // Result 1 means still in progress; one reply is used when the slot's
                        // stored stage equals this entry's stage and another when it differs.
                        if (GameScreen.statusFlags[taskBase + 4] == stage) {
                            resultText = "拜托你的事情完成得怎样了,勇士?\n";
                            break;
                        }
                        resultText = "\u554a,\u4f60\u770b\u4e0a\u53bb\u76f8\u5f53\u5fd9\u5462\uff0c\u7b49\u4f60\u5fd9\u5b8c\u540e\u662f\u5426\u53ef\u4ee5\u6765\u6211\u8fd9\u91cc\u4e5f\u5e2e\u6211\u4e00\u4e0b\u5462\uff1f\u6211\u4e25\u91cd\u8981\u6c42\u4f60\u6765\u5e2e\u4e00\u4e0b\u6211\uff0c\u611f\u8c22~\n";
                        break;

                    case 2:
                        resultText = getDialogLine(questId);
                        break;

                    case 3:
                        resultText = "你身上的物品太多了,请清理一下。\n";
                        break;

                    case 4:
                        // Result 4 means a dialog quest moved to this stage, so that stage's text
                        // is shown; dialogTexts is indexed with stage - 1.
                        resultText = dialogTexts[questId - 1][stage - 1];
                        break;

                    default:
                        break;
                }
                break;
            } else if (GameScreen.statusFlags[taskBase] != 0 || stage != 1) {
                continue;
            } else {
                int specialFound = 0;
                // The previous quest is questId - 1, whose flag sits at eventFlags[questId - 2];
                // quest 1 falls back to index 0.
                int previousFlag = questId - 2 >= 0 ? questId - 2 : 0;

                // A quest starts when the previous one is done or it is listed as special
                for (int j = 0; j < specialQuests.length; j++) {
                    if (specialQuests[j] == questId) {
                        specialFound = 1;
                        break;
                    }
                }

                // Without a finished previous quest, and when the quest is not listed as special,
                // the plain greeting is kept and the next slot is tried.
                if (GameScreen.eventFlags[previousFlag] != 1 && specialFound == 0) {
                    resultText = "啊,勇士,见到你真高兴\n";
                    continue;
                }

                // Initialize quest progress tracking
                GameScreen.statusFlags[taskBase] = (questId << 16
                        | recipes[questId - 1][0]);
                for (int j = taskBase + 1; j < 5 + taskBase; j++) {
                    GameScreen.statusFlags[j] = recipes[questId - 1][j - taskBase];
                }

                GameScreen.statusFlags[taskBase + 4] = 1;
                resultText = dialogTexts[questId - 1][stage - 1];
                questPending = true;
                return resultText;
            }
        }

        return resultText;
    }

    /**
     * Checks the progress of the quest stored at taskBase and hands out rewards when it is done.
     *
     * @return 0=nothing, 1=still in progress, 2=completed, 3=inventory full, 4=next dialog stage
     */
    private int completeTask(int questAndStage, int taskBase) {
        // questAndStage is quest id << 16 | stage, as getDialogText builds it. The quest type in
        // the slot's low half picks the check: 1 compares kill counters, 2 searches the inventory,
        // 3 steps through dialog stages. Rewards are given and the slot freed only when the result
        // is 2.
        int result = 0;
        // Item ids found for a collect quest, -1 where none was found; they are removed from the
        // inventory once the quest completes.
        int[] deliveredItems = { -1, -1 };

        if ((GameScreen.statusFlags[taskBase] & 0xFFFF) == 1) {
            // Kill quest: done when both remaining counters reached zero
            if (GameScreen.statusFlags[taskBase] >> 16 == questAndStage >> 16
                    && (GameScreen.statusFlags[taskBase + 1] & 0xFFFF) <= 0
                    && (GameScreen.statusFlags[taskBase + 2] & 0xFFFF) <= 0) {
                // The slot's quest must also be the one this NPC entry names, or the result stays
                // 1.
                result = 2;
            } else {
                result = 1;
            }
        } else if ((GameScreen.statusFlags[taskBase] & 0xFFFF) == 2) {
            // Collector quest — check inventory for needed items
            int itemsMatched = 0;
            int requiredItems = 0;

            // For each nonzero requirement (id << 16 | count), scans inventory rows up to the
            // first empty one for the same id with at least that count. requiredItems ends as the
            // last requirement index that was scanned, so two requirements that are both found
            // give 2 and 2, which completes.
            for (int requiredIdx = 1; requiredIdx <= 2; requiredIdx++) {
                for (int invIdx = 0; invIdx < game.inventory.length
                        && (GameScreen.statusFlags[requiredIdx + taskBase] != 0
                                && game.inventory[invIdx][0] != 0); invIdx++) {
                    requiredItems = requiredIdx;

                    if (GameScreen.statusFlags[requiredIdx + taskBase] >> 16 == game.inventory[invIdx][0] >> 16
                            && (GameScreen.statusFlags[requiredIdx + taskBase] & 0xFFFF) <= (game.inventory[invIdx][0] & 0xFFFF)) {
                        deliveredItems[requiredIdx - 1] = GameScreen.statusFlags[requiredIdx + taskBase] >> 16;
                        itemsMatched++;
                        break;
                    }
                }
            }

            // A collect quest can only be completed from the NPC's stage 1 entry.
            if (itemsMatched == requiredItems && (GameScreen.statusFlags[taskBase] >> 16) == questAndStage >> 16
                    && ((questAndStage & 0xFFFF) == 1)) {
                result = 2;
            } else {
                result = 1;
            }
        } else if ((GameScreen.statusFlags[taskBase] & 0xFFFF) == 3) {
            // Multi-stage dialog quest — advance one stage per talk
            if (GameScreen.statusFlags[taskBase] >> 16 == questAndStage >> 16
                    && GameScreen.statusFlags[taskBase + 1] == ((questAndStage & 0xFFFF) - 1)) {
                // Field 1 of a dialog quest holds the last stage talked through, and the next
                // stage either completes the quest, when it equals the recipe's final stage in
                // field 2, or is recorded with result 4. If field 1 holds 1 and recipe field 2 is
                // 2, the stage 2 entry completes the quest.
                if ((questAndStage & 0xFFFF) == recipes[(questAndStage >> 16) - 1][2]) {
                    result = 2;
                } else {
                    GameScreen.statusFlags[taskBase + 1] = (questAndStage & 0xFFFF);
                    result = 4;
                }
            } else {
                result = 1;
            }
        }

        if (result == 2) {
            // Quest complete — reward item 1
            if ((recipes[(GameScreen.statusFlags[taskBase] >> 16) - 1][5] >> 16) != 0) {
                int[] reward = new int[] {
                        recipes[(GameScreen.statusFlags[taskBase] >> 16) - 1][5] >> 16 << 16 | 1,
                        0, 0, 0, 0, 0, 0 };

                // Ids 201-399 get resist element 1 and ids 101-199 attack element 1, the same
                // fields upgradeEquip sets.
                if (reward[0] >> 16 > 200 && reward[0] >> 16 < 400) {
                    reward[2] = 1;
                } else if (reward[0] >> 16 > 100 && reward[0] >> 16 < 200) {
                    reward[1] = 1;
                }

                // Add two random bonus points to stats 3-6
                for (int k = 0; k < 2; k++) {
                    // Two random +1s among bonus fields 3-6; both can land on the same field.
                    reward[Math.abs(BattleSprite.random.nextInt() % 4) + 3]++;
                }

                // Special item overrides
                if (reward[0] >> 16 == 246 || reward[0] >> 16 == 346
                        || reward[0] >> 16 == 146) {
                    // Ids 146, 246 and 346 are replaced with no element and 2 in each of the four
                    // bonus fields.
                    reward = (new int[] {
                            (reward[0] >> 16) << 16 | 1,
                            0, 0, 2, 2, 2, 2 });
                }

                // A full inventory returns 3 before gold, experience or the done flag are applied,
                // so the quest stays in its slot.
                if (game.addItem(reward) != 0) {
                    return 3;
                }
                // Each reward is appended to the player's status message.
                game.statusMessage = new StringBuffer()
                        .append(game.statusMessage).append("  获得: ")
                        .append(game.skills[0].getItemName(recipes[(GameScreen.statusFlags[taskBase] >> 16) - 1][5] >> 16))
                        .toString();
            }

            // Quest complete — reward item 2
            if ((recipes[(GameScreen.statusFlags[taskBase] >> 16) - 1][5] & 0xFFFF) != 0) {
                int[] reward = new int[] {
                        (recipes[(GameScreen.statusFlags[taskBase] >> 16) - 1][5] & 0xFFFF) << 16 | 1,
                        0, 0, 0, 0, 0, 0 };

                if (reward[0] >> 16 > 200 && reward[0] >> 16 < 400) {
                    reward[2] = 1;
                } else if (reward[0] >> 16 > 100 && reward[0] >> 16 < 200) {
                    reward[1] = 1;
                }

                for (int k = 0; k < 2; k++) {
                    reward[Math.abs(BattleSprite.random.nextInt() % 4) + 3]++;
                }

                if (reward[0] >> 16 == 246 || reward[0] >> 16 == 346
                        || reward[0] >> 16 == 146) {
                    reward = (new int[] {
                            (reward[0] >> 16) << 16 | 1,
                            0, 0, 2, 2, 2, 2 });
                }

                // Same rule as the first reward: a refused item returns 3 before anything else is
                // granted.
                if (game.addItem(reward) != 0) {
                    return 3;
                }
                game.statusMessage = new StringBuffer()
                        .append(game.statusMessage).append("  获得: ")
                        .append(game.skills[0].getItemName(recipes[(GameScreen.statusFlags[taskBase] >> 16) - 1][5] & 0xFFFF))
                        .toString();
            }

            // Gold and experience rewards
            game.gold += recipes[(GameScreen.statusFlags[taskBase] >> 16) - 1][4] >> 16;
            game.statusMessage = new StringBuffer().append(game.statusMessage)
                    .append("  获得金钱: ")
                    .append(recipes[(GameScreen.statusFlags[taskBase] >> 16) - 1][4] >> 16)
                    .toString();
            // Gold is the high half of recipe field 4 and experience the low half; 3 << 16 | 500
            // would give 3 gold and 500 experience.
            game.experience += recipes[(GameScreen.statusFlags[taskBase] >> 16) - 1][4] & 0xFFFF;
            game.statusMessage = new StringBuffer().append(game.statusMessage)
                    .append("  获得经验: ")
                    .append(recipes[(GameScreen.statusFlags[taskBase] >> 16) - 1][4] & 0xFFFF)
                    .toString();

            // Levels are applied after the experience is added.
            game.levelUp();

            // Quest 5 also fills experience up to the next level's requirement and calls levelUp
            // once more.
            if ((GameScreen.statusFlags[taskBase] >> 16) == 5) {
                game.experience = game.nextLevelExperience();
                game.levelUp();
            }

            // Quest 3 teaches skill 3, which the learn screen refuses to learn.
            if ((GameScreen.statusFlags[taskBase] >> 16) == 3) {
                game.skills[3].learn(game);
            }

            // Consume delivered quest items
            for (int i = 1; i >= 0; i--) {
                // Delivered items are removed second first, each by id.
                if (deliveredItems[i] != -1) {
                    game.removeItem(deliveredItems[i], 0);
                }
            }

            // Mark event complete
            GameScreen.eventFlags[(GameScreen.statusFlags[taskBase] >> 16) - 1] = 1;

            // Shift quest slots
            for (int i = taskBase; i < taskBase + 5; i++) {
                // Clears this slot, then shifts later slots up: finishing slot 0 moves slot 1 to 0
                // and slot 2 to 1 and clears slot 2, so filled slots stay packed at the front.
                GameScreen.statusFlags[i] = 0;
            }

            for (int i = taskBase / 5; i < 2; i++) {
                for (int j = 0; j < 5; j++) {
                    GameScreen.statusFlags[i * 5 + j] = GameScreen.statusFlags[(i + 1) * 5 + j];
                    GameScreen.statusFlags[(i + 1) * 5 + j] = 0;
                }
            }
            return result;
        }

        return result;
    }

    // ---- Show text ----

    protected void showText(int npcAndStage, Image icon, int npcSlot, boolean isTaskTrigger) {
        try {
            // A task trigger runs the full quest logic with npcAndStage as the NPC key. Otherwise
            // the high half is a quest id and the low half indexes dialogTexts directly from 0,
            // unlike getDialogText's stage - 1.
            if (isTaskTrigger) {
                text = new StringBuffer(getDialogText(npcAndStage));
            } else {
                text = new StringBuffer(dialogTexts[(npcAndStage >> 16) - 1][npcAndStage & 0xFFFF]);
            }

            // Dialog wraps with 36 pixels of padding, and maxIndex becomes the line count at which
            // drawDialog and handleKey stop.
            wrapText(36);
            maxIndex = lineCount;
            this.dialogIcon = icon;
            // npcSlot is kept in slot, which drawDialog uses as a pixel shift for the icon.
            slot = npcSlot;
        } catch (Exception error) {
            error.printStackTrace();
        }
    }

    // ---- Plain text (story/about) ----

    private void drawPlainText(Graphics g) {
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        g.setColor(0xFFF200);

        // Line i sits at screenHeight + 64 - textScroll + i * (fh + 2). At the start value 64 the
        // first line begins at the bottom edge, and it rises 3 pixels per tick as updateTick
        // advances textScroll.
        for (int i = 0; i < lineOffsets.length && i < lineCount; i++) {
            try {
                g.drawString(text.toString()
                        .substring(lineOffsets[i] & 0xFFFF, (lineOffsets[i] >> 16) + lineOffsets[i] & 0xFFFF),
                        12, -1 * textScroll + screenHeight + 64 + i * (font.getHeight() + 2), Graphics.LEFT
                                | Graphics.TOP);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    // ---- Scrollable help text ----

    private void drawHelp(Graphics g) {
        g.setClip(0, 0, screenWidth, screenHeight);
        // Font height, used to centre the title and back label in their 20-pixel bars.
        int fh = font.getHeight();

        // Title bar
        g.setColor(0xD6D3D6);
        g.fillRect(0, 0, screenWidth, 20);
        g.setColor(0x000000);
        // A black copy one pixel right and down, drawn before the blue title, gives it a shadow.
        g.drawString("用户指南", screenWidth / 2 + 1, 11 - fh / 2, Graphics.TOP
                | Graphics.HCENTER);
        g.setColor(0x0000FF);
        g.drawString("用户指南", screenWidth / 2, 10 - fh / 2, Graphics.TOP | Graphics.HCENTER);

        // Bottom bar
        g.setColor(0xFFFFFF);
        g.fillRect(0, screenHeight - 20, screenWidth, 20);
        g.setColor(0);
        g.drawString("返回", screenWidth - 4, screenHeight - (20 - fh) / 2, Graphics.BOTTOM
                | Graphics.RIGHT);

        // Content area
        g.setColor(0xEFEBEF);
        g.fillRect(0, 20, screenWidth, screenHeight - 40);
        g.setColor(0x000000);

        // Number of lines that fit between the two 20-pixel bars.
        int contentHeight = (screenHeight - 40) / font.getHeight();

        // Draws one line fewer than fits, starting at selected.
        for (int i = selected; i < selected + contentHeight - 1 && i < lineCount; i++) {
            try {
                g.drawString(text.toString().substring(lineOffsets[i] & 0xFFFF,
                        (lineOffsets[i] >> 16) + lineOffsets[i] & 0xFFFF), 0,
                        (i - selected) * font.getHeight() + 20,
                        Graphics.LEFT | Graphics.TOP);
            } catch (Exception error) {
                error.printStackTrace();
            }
        }

        // Scrollbar
        int scrollWidth = screenWidth / 20;
        g.setColor(0);
        g.fillRect(screenWidth - screenWidth / 20, 20, scrollWidth, screenHeight - 40);
        g.setColor(0xFF6500);

        // Stripes the scrollbar track every second pixel row.
        for (int i = 20; i < screenHeight - 20; i += 2) {
            g.drawLine(screenWidth - scrollWidth, i, screenWidth, i);
        }

        g.setColor(0xFF0000);
        // The 30-pixel thumb travels the track height minus its own height as selected goes from 0
        // to the last start line; when everything fits it is not drawn.
        int totalLines = lineCount - (screenHeight - 40) / font.getHeight();
        if (totalLines > 0) {
            g.fillRect(screenWidth - scrollWidth,
                    selected * (screenHeight - 40 - 30) / totalLines + 20, scrollWidth, 30);
        }
    }

    // ---- Word wrap ----

    public void wrapText(int padding) {
        // Breaks text into lines no wider than screenWidth - padding and stores each as start |
        // length << 16 in lineOffsets, counting them in lineCount. A newline ends its line and is
        // kept inside it as a space. Characters after the last break get no entry.
        int lineStart = 0;
        boolean lineBroken = false;
        int i = 0;
        lineCount = 0;
        try {
            while (i < text.length() && text != null) {
                if (text.charAt(i) == '\n') {
                    // The newline becomes a space, so drawn lines contain no control characters.
                    text.setCharAt(i, ' ');
                    lineBroken = true;
                } else if (lineStart != i
                        && font.stringWidth(text.toString().substring(lineStart, i)) >= screenWidth
                                - padding) {
                    // The characters from lineStart up to i have reached the width, so the line
                    // closes before i. i-- makes the stored length i - lineStart, lineStart
                    // becomes the old i, and the i++ below revisits that character as the first of
                    // the next line. With lineStart 0 and the limit reached at i 12, the entry is
                    // 0 | 12 << 16 and the next line starts at 12.
                    lineBroken = true;
                    i--;
                }

                if (lineBroken) {
                    // The length runs through i, so a line ended by a newline includes the space
                    // that replaced it.
                    lineOffsets[lineCount++] = lineStart | (i - lineStart + 1) << 16;
                    lineStart = i + 1;
                    lineBroken = false;
                }

                i++;
            }
        } catch (Exception error) {
            error.printStackTrace();
        }
    }

    // ---- Map drawing ----

    private void drawMap(Graphics g) {
        // The clip keeps the map inside the border and above the bottom label strip.
        g.setClip(4, 4, screenWidth - 8, screenHeight - 23);

        for (int i = 0; i < mapRegions.length; i++) {
            // Regions are coloured by index in four groups; the index is the same map index
            // BattleSprite.gameMap.mapIndex uses.
            if (i == 0 || i == 1 || i == 2 || i == 8 || i == 12
                    || i == 13) {
                g.setColor(0x67CB33);
            } else if (i == 4 || i == 6 || i == 7 || i == 14) {
                g.setColor(0x99CDFF);
            } else if (i == 3 || i == 9 || i == 15) {
                g.setColor(0xFFCC00);
            } else {
                g.setColor(0x998675);
            }

            // Every region shifts 3 pixels per scroll step of slot and selected.
            g.fillRect(mapRegions[i][0] + 4 - slot * 3,
                    mapRegions[i][1] + 4 - selected * 3, mapRegions[i][2], mapRegions[i][3]);

            // Player position marker
            if (BattleSprite.gameMap.mapIndex == i) {
                // Player marker: each 24-pixel tile of the current map becomes 3 map pixels, so
                // posX 120 is 5 tiles and 15 pixels into the region.
                g.setColor(0xFF);
                g.fillRect(
                        mapRegions[i][0] + 3 - slot * 3
                                + game.posX / 24 * 3,
                        mapRegions[i][1] + 3 - selected * 3
                                + game.posY / 24 * 3,
                        6, 6);
            }

            g.setColor(0);
            g.drawRect(mapRegions[i][0] + 4 - slot * 3,
                    mapRegions[i][1] + 4 - selected * 3, mapRegions[i][2] - 1,
                    mapRegions[i][3] - 1);

            // Three regions get stacked one-character labels 15 pixels apart instead of their name
            // from MapCanvas.mapNames.
            if (i == 0) {
                g.drawString("名", mapRegions[i][0] + 4 + mapRegions[i][2] / 2
                        - slot * 3, mapRegions[i][1] + 4 + mapRegions[i][3] / 2
                        - 5 - selected * 3 - 15, Graphics.TOP | Graphics.HCENTER);
                g.drawString("剑", mapRegions[i][0] + 4 + mapRegions[i][2] / 2
                        - slot * 3, mapRegions[i][1] + 4 + mapRegions[i][3] / 2
                        - 5 - selected * 3 - 15 + 15, Graphics.TOP
                        | Graphics.HCENTER);
                g.drawString("庄", mapRegions[i][0] + 4 + mapRegions[i][2] / 2
                        - slot * 3, mapRegions[i][1] + 4 + mapRegions[i][3] / 2
                        - 5 - selected * 3 - 15 + 15 + 15, Graphics.TOP
                        | Graphics.HCENTER);
            } else if (i == 6) {
                g.drawString("龙", mapRegions[i][0] + 4 + mapRegions[i][2] / 2
                        - slot * 3, mapRegions[i][1] + 4 + mapRegions[i][3] / 2
                        - 5 - selected * 3 - 15, Graphics.TOP | Graphics.HCENTER);
                g.drawString("潭", mapRegions[i][0] + 4 + mapRegions[i][2] / 2
                        - slot * 3, mapRegions[i][1] + 4 + mapRegions[i][3] / 2
                        - 5 - selected * 3 + 15, Graphics.TOP
                        | Graphics.HCENTER);
            } else if (i == 10) {
                g.drawString("鬼", mapRegions[i][0] + 4 + mapRegions[i][2] / 2
                        - slot * 3, mapRegions[i][1] + 4 + mapRegions[i][3] / 2
                        - 5 - selected * 3 - 15, Graphics.TOP | Graphics.HCENTER);
                g.drawString("冢", mapRegions[i][0] + 4 + mapRegions[i][2] / 2
                        - slot * 3, mapRegions[i][1] + 4 + mapRegions[i][3] / 2
                        - 5 - selected * 3 - 15 + 15, Graphics.TOP
                        | Graphics.HCENTER);
                g.drawString("谷", mapRegions[i][0] + 4 + mapRegions[i][2] / 2
                        - slot * 3, mapRegions[i][1] + 4 + mapRegions[i][3] / 2
                        - 5 - selected * 3 - 15 + 15 + 15, Graphics.TOP
                        | Graphics.HCENTER);
            } else {
                g.drawString(MapCanvas.mapNames[i],
                        mapRegions[i][0] + 4 + mapRegions[i][2] / 2 - slot * 3,
                        mapRegions[i][1] + 4 + mapRegions[i][3] / 2 - 5 - selected * 3,
                        Graphics.TOP | Graphics.HCENTER);
            }
        }

        // Blinking scroll arrows at the four edges
        if (++animFrame >= 3) {
            // Edge arrows blink: drawn while animFrame runs from 3 through 7, and the counter
            // restarts after it passes 6.
            g.setColor(0xFF0000);
            g.setClip(0, 0, screenWidth, 6);
            // Each arrow is a 60-degree wedge of a circle centred off-screen, clipped to a 6-pixel
            // strip along its edge.
            g.fillArc(35, -60, 120, 120, 240, 60);

            g.setClip(0, screenHeight - 6, screenWidth, 6);
            g.fillArc(35, 147, 120, 120, 60, 60);

            g.setClip(0, 0, 6, screenHeight);
            g.fillArc(-60, 44, 120, 120, 330, 60);

            g.setClip(screenWidth - 5, 0, 6, screenHeight);
            g.fillArc(115, 44, 120, 120, 150, 60);
            if (animFrame > 6) {
                animFrame = 0;
            }
        }
    }

    /**
     * Loads an image resource whole when maximumSize - minimumSize is not positive. Otherwise it
     * decodes only the bytes from offset minimumSize up to maximumSize of that resource. It
     * returns null if anything throws.
     */
    private Image loadImage(String resourcePath, int minimumSize, int maximumSize) {
        Image imageResult = null;

        try {
            if ((maximumSize - minimumSize) <= 0) {
                imageResult = Image.createImage(resourcePath);
            } else {
                InputStream inputStream = getClass().getResourceAsStream(resourcePath);
                byte[] pixelBuffer = new byte[maximumSize - minimumSize];
                // Skips to minimumSize, then reads the slice into a buffer sized to the range
                // before decoding it.
                inputStream.skip(minimumSize);
                inputStream.read(pixelBuffer);
                inputStream.close();
                inputStream = null;
                imageResult = Image.createImage(pixelBuffer, 0, pixelBuffer.length);
            }
        } catch (Exception error) {
            error.printStackTrace();
        }

        return imageResult;
    }
}
