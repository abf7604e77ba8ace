import java.io.ByteArrayInputStream;
import java.io.DataOutputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {

    private static AppMidlet app;
    private static Graphics graphics;
    public static boolean paused = false;
    private static DataOutputStream dataOut;
    private static ByteArrayInputStream dataIn;

    private static String[] stringTable = new String[697];
    private static int fontSize;

    private static boolean dirty;

    private static int[] counters;
    private static int menuIndex;
    private static int groupSize;
    private static int menuIndex2;

    private static short[][] tileMap;
    private static int pageCount;

    private static int defaultX;
    private static boolean busy;
    private static boolean toggled;

    private static int keyHits[] = new int[5];
    private static int ammo;

    private static int adTimer;
    private static int cooldown;
    private static int bonusScore;

    private static int cooldownTicks;
    private static int cursorY;
    private static short bulletY;

    private static short[] shortScratch = new short[4800];

    private static int[] laneIndex;
    private static int[] leftSoftKey;
    private static int[] rightSoftKey;
    private static int[] clipRect;
    private static int[] bonusValues;

    private static int menuIndex3;

    private static String statusText2;
    private static String helpText;

    private static int[] actionFlags;
    private static int offsetX;
    private static int offsetY;

    private static int lives2;
    private static int bfCounter;
    private static int cameraWidth;

    private static int gameMode2;
    private static int elapsedTicks;

    private static int apCounter;
    private static int cellWidth;
    private static int cellHeight;
    private static int areaX;
    private static int areaY;
    private static int areaWidth;
    private static int areaHeight;
    private static int pageIndex;

    private static byte[] iendTag = "IEND".getBytes();
    private static byte[] readBuffer = new byte[4096];

    private static boolean updateMenuLayout(int[] state, int menuId, int side) {
        // Layout is recomputed only when the requested entry differs from the cached one in
        // state[4]; passing the same id again keeps the old geometry and just reports whether the
        // slot is shown.
        if (state[4] != menuId) {
            state[4] = menuId;
            int strId = -1, iconId = -1;
            int width = 0, height = 0;
            if (menuId != -1) {
                iconId = findIconId(menuId);
                if (iconId != -1) {
                    width = getEntryWidth(iconId);
                    height = getEntryHeight(iconId);
                } else {
                    strId = menuId;
                    height = getFontHeight(3);
                    width = getTextWidth(3, stringTable[strId]);
                    if (menuId == 36)
                    {
                        // Entry 36 is drawn with the following string (37) on a second line, so
                        // the width must fit the wider of both and never less than 29 pixels for
                        // the icon.
                        width = max(width, getTextWidth(3, stringTable[37]));
                        width = max(width, 29);
                        // Entry 36 is three rows high: two text lines of the given height plus a
                        // 32-pixel icon row, e.g. a 16-pixel font gives 16+16+32=64.
                        height += (height + 32);
                    }
                }
            }
            // With no label and no icon (menuId -1 or zero size) the previous position is kept;
            // only the ids in state[5] and state[6] are overwritten.
            if (width > 0 && height > 0) {
                int anchor = (side == 0) ? 36 : 40; // left/right ? BOTTOM | LEFT : BOTTOM | RIGHT
                int x = (side == 0) ? 1 : 239; // left / right
                // Only bits 0xd are tested, so VCENTER/TOP/BOTTOM bits in the anchor never shift
                // x; with the two fixed anchors only the RIGHT case fires, moving the right soft
                // key left by its full width from x=239.
                if ((anchor & 0xd) == 1) { // HCENTER
                    x -= (width >> 1);
                }
                else if ((anchor & 0xd) == 8) { // RIGHT
                    x -= width;
                }
                state[0] = x;

                int y = 319;
                // Vertical bits are masked with 0x32; with BOTTOM (32) the item top becomes
                // 319-height, e.g. a 20-pixel-high label starts at y=299.
                if ((anchor & 0x32) == 2) { // VCENTER
                    y = 319-(height >> 1);
                }
                else if ((anchor & 0x32) == 32) { // BOTTOM
                    y = 319-height;
                }
                state[1] = y;
                state[2] = width;
                state[3] = height;
                state[7] = anchor;
            }
            state[5] = strId;
            state[6] = iconId;
        }
        boolean changed = false;
        if (state[4] != -1) {
            changed = true;
        }
        return changed;
    }

    private static void updateMenuItems(int menu1, int menu2) {
        if (updateMenuLayout(leftSoftKey, menu1, 0/*left*/)) {
            drawMenuItem(leftSoftKey);
        }
        if (updateMenuLayout(rightSoftKey, menu2, 1/*right*/)) {
            drawMenuItem(rightSoftKey);
        }
    }

    /**
     * State layout: [0]=x, [1]=y, [2]=width, [3]=height, [4]=entry id, [5]=string id, [6]=icon id,
     * [7]=anchor; an id of -1 means the slot is empty.
     */
    private static void drawMenuItem(int[] state) {
        if (state[4] == -1) {
            return;
        }
        int anchor = state[7];
        int width = state[2];
        int strId = state[5];
        int translate = 0;
        int baseY;
        if ((anchor & 0x32) == 16) { // TOP
            baseY = 0;
            translate = 5;
        }
        else {
            baseY = 294;
        }
        int height = state[3] + 2;
        graphics.setColor(0);
        int alt = 0;
        // These four entries on top of the stack switch both the soft-key graphics and the label
        // font to the alternate set.
        if (peekEntry() == 2061 || peekEntry() == 2062
                || peekEntry() == 2063 || peekEntry() == 2064) {
            alt = 1;
        }
        if (state[4] != 36) { // single-line item
            int fillId = alt != 0 ? 12 : 10;
            int capId = alt != 0 ? 13 : 11;
            if ((anchor & 0xd) == 4) { // LEFT
                fillTiled(fillId, 0, baseY, width - 13, 26);
                drawFrame(capId, width + 0 - 13, baseY, 20, translate);
            }
            else {
                // Right-hand caps reuse the left cap image with a different transform, so the
                // frame is mirrored rather than stored twice.
                int capTranslate = translate != 0 ? 2 : 4;
                int x = 240 - width - 13;
                drawFrame(capId, x, baseY, 20, capTranslate);
                fillTiled(fillId, x + 40, baseY, width - 13, 26);
            }
        }
        else {
            int top = state[1];
            if ((anchor & 0x32) == 16) { // TOP
                top = 0;
            }
            graphics.setColor(0);
            int w = 0, h = 0;
            // The 29-pixel corner frames already cover part of the edge, so the filler strips only
            // span what remains and never go negative.
            if (width - 29 > 0) {
                w = width - 29;
            }
            if (height - 29 > 0) {
                h = height - 29;
            }
            if ((anchor & 0xd) == 4) { // LEFT
                if ((anchor & 0x32) == 16) { // TOP
                    graphics.fillRect(0, top, width, height);
                    drawFrame(1522, width + 0, top + height, 24, 4);
                    drawFrame(1523, width + 0, top + height, 36, 4);
                    graphics.fillRect(0, top + height, w, 9);
                    graphics.fillRect(width + 0, top, 9, h);
                }
                else {
                    graphics.fillRect(0, top, width, height);
                    drawFrame(1522, width + 0, top, 40, 2);
                    drawFrame(1523, width + 0, top, 20, 2);
                    graphics.fillRect(0, top - 9, w, 9);
                    graphics.fillRect(width + 0, top + height - h, 9, h);
                }
            }
            else if ((anchor & 0x32) == 16) { // TOP
                int x = 240 - width;
                graphics.fillRect(x, top, width, height);
                drawFrame(1522, x, top + height, 20, 0);
                drawFrame(1523, x, top + height, 40, 0);
                graphics.fillRect(x + width - w, top + height, w, 9);
                graphics.fillRect(x - 9, top, 9, h);
            }
            else {
                int x = 240 - width;
                graphics.fillRect(x, top, width, height);
                drawFrame(1522, x, top, 36, 5);
                drawFrame(1523, x, top, 24, 5);
                graphics.fillRect(x + width - w, top - 9, w, 9);
                graphics.fillRect(x - 9, top + height - h, 9, h);
            }
        }

        // draw the item's label
        int x2 = state[0];
        int y2 = state[1];
        int font = alt + 3;
        int gap = 0;
        // The assignment inside the condition centres the label across width+13; a label wider
        // than that yields a negative gap, clamped to 0. Entry 36 keeps gap 0.
        if (state[4] != 36 && (gap = (width + 13
                - getTextWidth(3, stringTable[strId].toLowerCase()))/2) < 0) {
            gap = 0;
        }
        int gap2 = 0;
        // Only left-anchored items use the centring gap; right-anchored labels start at state[0].
        if ((anchor & 0xd) == 4) { // LEFT
            gap2 = gap;
        }
        drawText(font, stringTable[strId].toLowerCase(), x2+gap2,
                y2, 20/*TOP | LEFT*/);
        if (state[4] == 36)
        { // second line and icon
            int itemHeight = getFontHeight(3);
            // Entry 36 relies on the next string id holding its second line.
            drawText(font, stringTable[strId+1].toLowerCase(),
                    x2, y2+itemHeight, 20/*TOP | LEFT*/);
            drawFrame ( 75, x2, y2+(itemHeight << 1), 20,  0 );
        }
    }

    private static int getMenuX() {
        // The menu position overrides the default only while a menu is active and at least one of
        // its coordinates is set; x alone being -1 still returns -1.
        if (counters[13] > -1
                && (counters[21] != -1
                || counters[22] != -1))
        {
            return counters[21];
        }
        return bfCounter;
    }

    private static int getMenuY() {
        if (counters[13] > -1
                &&( counters[21] != -1
                || counters[22] != -1))
        {
            return counters[22];
        }
        return cameraWidth;
    }

    private static void resetMenu() {
        // counters[13] is the menu phase: -1 hidden, 0 opening or shown, 1 closing.
        counters[13] = -1;
        helpText = "";
        actionFlags[13] = -1;
        statusText2 = "";
        setScrollTarget(0,true);

        busy = false;

        offsetX = offsetY = 0;

        setMenuBounds(0, 0, 0, 0);
    }

    private static void closeMenu() {
        // Only a menu in phase 0 is switched to closing; its timer restarts at 0 so the close
        // animation plays from its start.
        if (counters[13] == 0) {
            counters[13] = 1;
            counters[17] = 0;
        }
        setScrollTarget(0,true);
        dirty = false;
        setMenuBounds(0, 0, 0, 0);
    }

    private static void openMenu(String text, boolean animate) {
        defaultX = 0;
        statusText2 = text;
        // actionFlags holds the pending menu; updateMenuTimer copies it into counters once the
        // current menu is gone.
        fillInts(actionFlags, 0);
        actionFlags[21] = -1;
        actionFlags[22] = -1;
        for (int i = 0; i < 4; ++i) {
            // -2 in a slot means use the default margin (32 for the first two, 24 for the others);
            // other negative values leave the slot unchanged.
            clipRect[i] = -2;
        }
        setMenuSlots(clipRect, 15);
        actionFlags[20] = 2;
        setMenuTimer(1, 0, 3, 250, 0, 0);
        setMenuTimer(1, 1, 3, 150, 0, 0);
        actionFlags[13] = 0;
        // A menu already showing is asked to close first; the new one is swapped in after the
        // close animation ends.
        if (counters[13] > -1)
        {
            closeMenu();
        }
    }

    private static void setMenuBounds(int xArea, int yArea,
            int widthArea, int heightArea)
    {
        actionFlags[9] = xArea;
        // Order matters: indices 9–12 are read back by layoutMenu as min width, min height, max
        // width, max height.
        actionFlags[10] = widthArea;
        actionFlags[11] = yArea;
        actionFlags[12] = heightArea;
        layoutMenu(1);
    }

    private static void setMenuSlots(int[] params, int arg) {
        actionFlags[4] = 15;
        for (int i = 0; i < 4; ++i) {
            int slot = params[i];
            if (slot == -2) { // default slot value
                slot = (i < 2) ? 32 : 24;
                actionFlags[5 + i] = slot;
            } else if (slot >= 0) {
                actionFlags[5 + i] = slot;
            }
        }
        layoutMenu(1);
    }

    private static void loadMenuSlots(int[] state) {
        for (int i = 0; i < 4; ++i) {
            state[i] = actionFlags[5 + i];
        }
    }

    private static int[] getMenuState(int id) {
        if (id == 0) {
            return counters;
        } else if (id == 1)  {
            return actionFlags;
        }
        return null;
    }

    private static void setMenuTimer(int id, int index,
            int messageType, int duration, int unused1, int unused2)
    {
        int[] state = getMenuState(1);
        // Each int packs two 16-bit halves, one per phase (0 opening, 1 closing): [15] holds the
        // transition type, [16] its duration in time units.
        state[15] = packHalf(state[15],
                index, 3);
        state[16] = packHalf(state[16],
                index, duration);
        state[17] = 0;
        if (index == 0) {
            state[18] = state[19] = 0;
        }
    }

    private static void layoutMenu(int id) {
        // Any id other than 0 or 1 lays out menu 1 first and then continues as menu 0.
        for (; id != 0 && id != 1; id = 0) {
            layoutMenu(1);
        }
        // The loop body repeats the same id twice, so the layout is computed twice with identical
        // input.
        for (int i = 0; i < 2; ++i) {
            int[] state = getMenuState(id);
            if (state[13] == -1) {
                continue;
            }
            int top = state[5];
            int left = state[7];
            // The bottom keeps one and a half font lines free for the soft keys, e.g. a 16-pixel
            // font leaves 24 pixels.
            int bottom = min(320 - getFontHeight(3) * 3 / 2,
                    320 - state[6]);
            int right = 240 - state[8];
            int width = right - left;
            int height = bottom - top;
            int centerX = left + width / 2;
            int centerY = top + height / 2;

            int minWidth = state[9];
            int minHeight = state[10];
            int maxWidth = state[11];
            int maxHeight = state[12];
            // A size is only clamped when a maximum is set; the box then shrinks around the
            // original centre and never exceeds the 240-pixel width.
            if (maxWidth > 0) {
                width = min(clamp(width, minWidth, maxWidth), 240);
                left = centerX - width / 2;
                right = left + width;
            }
            if (maxHeight > 0) {
                height = min(clamp(height, minHeight, maxHeight), 320
                        - state[6]);
                top = centerY - height / 2;
            }

            state[0] = right;
            state[1] = top;
            state[2] = width;
            state[3] = height;
            if (id == 0) {
                int margin = getMenuMargin(state[20]);
                drawTextBox(3, helpText, left, top, width, height, margin, margin,
                        state[4], true);
                setScrollTarget(-1,true);
            }
        }
    }

    private static void updateMenuTimer(int time) {
        if (counters[13] > -1) {
            int phase = counters[13];
            int modeState = counters[17] + time;
            int remain = 0;
            // A positive type in the half for this phase means a transition is running; once the
            // elapsed time reaches its duration the type is cleared to 0, ending it.
            if ((remain = getHalfWord(counters[15], phase)) > 0) {
                if (modeState >= getHalfWord(counters[16], phase)) {
                    modeState = 0;
                    remain = 0;
                    counters[15] = packHalf(
                            counters[15], phase, 0);
                }
            }
            counters[17] = modeState;
            // Finishing the closing transition hides the menu, which lets a pending menu be
            // promoted below in the same call.
            if (remain == 0 && phase == 1) {
                counters[13] = -1;
                setScrollTarget(0,true);
            }
        }
        if (counters[13] <= -1) {
            if (actionFlags[13] > -1) {
                // All 23 state entries are copied, so both arrays must hold at least 23 ints.
                for (int i = 0; i < 23; ++i) {
                    counters[i] = actionFlags[i];
                }
                fillInts(actionFlags, 0);
                actionFlags[13] = -1;
                helpText = statusText2;
                statusText2 = "";
                layoutMenu(0);
            }
        }
        if (counters[13] <= -1) {
            busy = false;
        }
    }

    /**
     * Draws the menu background, or its transition while the menu opens or closes.
     */
    private static boolean drawMenu2() {
        if (counters[13] > -1) {
            int style = counters[20];
            int size = getMenuMargin(style);
            int left = areaX - size;
            int top = areaY - size;
            int width = areaWidth + (size << 1);
            int height = areaHeight + (size << 1);
            boolean called = true;
            int phase = counters[13];
            int remain = getHalfWord(counters[15], phase);
            int parTime = getHalfWord(counters[16], phase);
            int modeState = counters[17];
            // While a transition is running only the animated badge is drawn and false is returned
            // so the caller skips the menu contents.
            if (remain > 0 ) {
                called = false;
                if (phase == 1) {
                    // Closing runs the opening animation backwards by counting down from the
                    // duration.
                    modeState = parTime - modeState;
                }
                if (remain == 3) {
                    // The high half of [15] is the closing type; zero there selects the opening
                    // direction of the badge.
                    int normalChat = counters[15] >> 16;
                    int size2 = counters[20];
                    boolean hFlip = false;
                    if (size2 == 1 || style == 2
                            || style == 3
                            || style == 6)
                    {
                        hFlip = true;
                    }
                    if (peekEntry() == 2061 || peekEntry() == 2062
                            || peekEntry() == 2063 || peekEntry() == 2064)
                    {
                        hFlip = false;
                    }
                    if (style != 0) {
                        drawArcBadge(left, top, width, height, 0,
                                modeState, parTime, (normalChat == 0), hFlip);
                    }
                }
            }
            if (called) {
                if (style != 0) {
                    fillTiled(37, 0, 0, 240, 320);
                }
                if (style == 1) {
                    graphics.setColor(0xaaaaaa);
                    graphics.fillRect(left, top, width, height);
                    graphics.setColor(0); // black border
                    graphics.drawRect(left, top, width, height);
                    graphics.setColor(0xffffff); // inner white border
                    graphics.drawRect(left + 2, top + 2, width - 4, height - 4);
                } else if (style == 2) {
                    drawFrame2(14 ,left, top, width, height );
                } else if (style == 3) {
                    drawFrame2(1489, left, top, width, height);
                } else if (style == 4) {
                    drawFrame2(23, left, top, width, height);
                } else if (style == 6)
                {
                    int id = peekEntry();
                    int defFlip = (id == 2061 || id == 2063) ? 1 : 0;
                    if (counters[13] > -1) {
                        int x = 0, y = 0, id2 = 0, transform = 0, anchor = 0;
                        int dir = getDirection(getItemX(), getItemY());
                        switch(dir) {
                            case 0:
                                x = left + width / 2;
                                y = top + height;
                                id2 = (defFlip == 0) ? 56 : 58;
                                transform = 5; anchor = 17;
                                break;
                            case 1:
                                x = left + width / 2;
                                y = top;
                                id2 = (defFlip == 0) ? 56 : 58;
                                transform = 0; anchor = 33;
                                break;
                            case 2:
                                x = left + 3;
                                y = top + 5;
                                id2 = (defFlip == 0) ? 57 : 59;
                                transform = 4; anchor = 3;
                                break;
                            case 3:
                                x = left + width - 5;
                                y = top + 5;
                                id2 = (defFlip == 0) ? 57 : 59;
                                transform = 0; anchor = 3;
                                break;
                            case 4:
                                x = left;
                                y = top + height - 5;
                                id2 = (defFlip == 0) ? 57 : 59;
                                transform = 2; anchor = 3;
                                break;
                            case 5:
                                x = left + width;
                                y = top + height - 5;
                                id2 = (defFlip == 0) ? 57 : 59;
                                transform = 5; anchor = 3;
                                break;
                            case 7:
                                x = left;
                                y = top + height / 2;
                                id2 = (defFlip == 0) ? 56 : 58;
                                transform = 3; anchor = 10;
                                break;
                            case 8:
                                x = left + width - 1;
                                y = top + height / 2;
                                id2 = (defFlip == 0) ? 56 : 58;
                                transform = 1; anchor = 6;
                                break;
                            default:
                                break;
                        }
                        // Direction 6 has no pointer, and while closing the pointer is only drawn
                        // after the closing transition has ended.
                        if (dir != 6
                                && (counters[13] != 1
                                || (short)counters[15] == 0)
                        ) {
                            drawFrame ( id2, x, y, anchor, transform );
                        }
                    }
                    drawFrame2(defFlip == 0 ? 38 : 47, left-1, top-1, width+2, height+2 );
                }
            }
            return called;
        }
        return false;
    }

    private static void drawScrollArrows() {
        graphics.setColor(0xffffff);
        drawStatusBars(apCounter,cellWidth,cellHeight,ammo >> 10);
        boolean draw1 = false, draw2 = false;
        // The up arrow also appears on the first page while ammo is positive, i.e. when the view
        // is scrolled within that page.
        if (pageIndex > 0 || ammo > 0) {
            draw1 = true;
        }
        if (pageIndex < pageCount - 1) {
            draw2 = true;
        }
        drawArrowIcons(draw1,draw2);
    }

    private static int getProgressFraction(int min, int max) {
        if (counters[13] == 0 && min >= 0) {
            int prog = clamp(counters[17], min, min + 800);
            // Progress is 4096-based fixed point over 800 time units, e.g. 400 units past min
            // gives 2048, half way; it stays 0 unless the menu is in phase 0.
            return (4096 * (prog - min)) / 800;
        }
        return 0;
    }

    /**
     * Sizes 1 and 6 get a 5-pixel margin, 2 and 4 get 10, anything else none.
     */
    private static int getMenuMargin(int menuSize) {
        if (menuSize == 1) {
            return 5;
        } else if (menuSize == 2) {
            return 10;
        } else if (menuSize == 4) {
            return 10;
        } else if (menuSize == 6)
        {
            return 5;
        }
        return 0;
    }

    private static void checkCooldown() {
        if (cooldownTicks <= 0) {
            initModule(0);
        }
    }

}
