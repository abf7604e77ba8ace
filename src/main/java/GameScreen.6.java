import java.io.DataInputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.game.GameCanvas;

// The game canvas class
public final class GameScreen extends GameCanvas implements Runnable {
    private static int frameCounter;
    private static int chunkLength;
    private static byte[] iendTag = "IEND"
            .getBytes();
    private static byte[] idatTag = "IDAT"
            .getBytes();
    private static byte[] readBuffer = new byte[4096];
    private static int fontSize;
    private static int currentSprite;
    private static int tickCounter = 0;
    private static byte[] iconData;
    private static Object[] cachedObjects;
    private static Font smallFont = Font
            .getFont(0,
                    0,
                    8);
    private static int tickCounter2;
    private static int lastCommand = -1;
    private static int clipX;
    private static int clipY;
    private static int clipWidth;
    private static int clipHeight;
    private static int frameCounter2;
    private static int elapsedTicks;
    private static int cursorY;
    private static boolean allowEdgeHints;
    private static int blinkTime;
    private static boolean isSelecting;
    private static int lives2;
    private static int gameMode2;
    private static int anchorX;
    private static int anchorY;
    private static byte[] optionFlags;
    private static byte[] glyphMetrics;
    private static boolean paused3;
    private static DataInputStream dataStream;
    private static String[] stringTable = new String[697];
    private static int[] keyQueue = new int[20];
    private static boolean dirty3;
    private static boolean hasFocus = false;
    private static boolean hasSelection;
    private static boolean active2;
    private static boolean gameOver;
    private static boolean dialogOpen;
    private static boolean exitRequested;
    private static boolean inShop;
    private static boolean bossSpawned;
    private static int ammo;
    private static int cursor;
    private static int lastKey;
    private static int cursorX;
    private static int cameraX;
    private static int menuHeight;
    private static Bone[] nodes;
    private static int[] cursorDelta;
    private static Slot[] entries;
    private static int actionCount;
    private static int combo;
    private static int bonus2;
    private static int activeAnim;
    private static int blinkCount;
    private static int barLimit;
    private static int scrollPos;
    private static int adjustY;
    private static int scrollDuration;
    private static int scrollStartTime;
    private static int scrollDistance;
    private static int delay;
    private static int animPhase;
    private static int animStep;
    private static int pendingCount;
    private static String titleText;
    private static short[] glyphWidths = new short[800];
    private static int pageCount;
    private static int pageIndex;
    private static int[] counters;
    private static String statusText2;
    private static int[] actionFlags;
    private static int stageResult;
    private static int budget;
    private static short bulletSpeed;
    private static int[] indexes;
    private static int[] boneColor;
    private static int[] boneZ;
    private static int[] cardSlotB;
    private static int[] buttonPositions;
    private static int[] boxCoords;
    private static int cursorRow;
    private static boolean hasSave;
    private static int idleFrames;
    private static int holdFrames;
    private static byte flagBits;
    private static int currentCommand;
    private static int gameState;
    private static int battleRound;
    private static int aimOffset;
    private static int aimSlot;
    private static int activeItem;
    private static int pickedSlot;
    private static int itemCount3;
    private static int currentStage;
    private static int difficulty2;
    private static int productState;
    private static int selectedItem;
    private static int productCount;
    private static int[] mistY;
    private static int currentSlot;
    private static int dialogChoice;
    private static boolean isBusy;
    private static byte dialogState2;
    private static int dialogDelay;
    private static int eventMode;
    private static int[] eventTable;
    private static int[] eventStates;
    private static int eventIndex;
    private static int eventTarget;
    private static boolean fadeActive;
    private static boolean resultPending;
    private static boolean resumeFlag;

    // Returns attribute 35 of node id.
    private static int getSpriteFlag(int id) {
        Bone b = nodes[findNodeIndex(id)];
        return b.attributes[35];
    }

    // Switches the menu to mode 1 and reselects the current item.
    private static void resetMenu(int k) {
        if (menuHeight != 1) {
            int previous = menuHeight;
            menuHeight = 1;
            if (combo != -1) {
                selectMenu(combo);
            }
            else {
                selectMenu(0);
            }

            if (previous == 1) {
                selectMenu(-1);
            }
        }
    }

    // Sets the cursorDelta slot to the given value.
    private static void setSlot(int i, int n) {
        cursorDelta[i] = n;
    }

    // Returns true if the node has an attributes array.
    private static boolean hasSpriteData(int id) {
        return nodes[findNodeIndex(id)].attributes != null;
    }

    // Returns the first value of cursorDelta.
    private static int getPrimarySlot(int i) {
        return cursorDelta[0];
    }

    // Handles event n on the node with the given id; events the node does not accept go to its parent.
    private static void applySpriteFlags(int id, int n) {
        // A node id of -1 ends the climb up the parent chain, so an event that no ancestor accepts
        // is dropped without effect.
        if (id == -1) return;
        Bone b = nodes[findNodeIndex(id)];
        // The event goes to the nearest node, this one or an ancestor, whose eventMask shares at
        // least one bit with n. Only that node records times and runs the handlers below.
        if ((n & b.eventMask) == 0) {
            applySpriteFlags(b.parent, n);
            return;
        }
        int n2 = n;
        // Each of the low 24 bits of n that is set stamps the matching eventTimes slot with the
        // current tick. Bits above 23 are never recorded.
        for (int i = 0; i < 24; ++i) {
            if ((n2 & 1) == 1) {
                b.eventTimes[i] = elapsedTicks;
            }
            n2 >>= 1;
        }
        if (n == 128) {
            b.attributes[30] = getScrollX(id);
        }
        if (n == 4096) {
            b.attributes[31] = getScrollY(id);
        }
        // This branch removes every queued action that belongs to this node. The entries after the
        // match shift down one place and actionCount shrinks.
        if (n == 131072) {
            // remove node's actions
            int n3 = id;
            for (int j = 0; j < actionCount; ++j) {
                if (entries[j].nodeId == n3) {
                    int n4 = j;
                    --actionCount;
                    for (int k = n4; k < actionCount; ++k) {
                        entries[k].code = entries[k + 1].code;
                        entries[k].nodeId = entries[k + 1].nodeId;
                        entries[k].param = entries[k + 1].param;
                        entries[k].value = entries[k + 1].value;
                    }
                    // After the shift, index j holds the entry that came after the removed one.
                    // Stepping back makes sure that entry is checked too, so adjacent matches are
                    // all removed.
                    --j;
                }
            }
        }
        int[] args = b.eventArgs;
        int n5 = peekEntry();
        idleFrames = 0;
        holdFrames = 0;
        // The second and third conditions together reduce to gameOver, so this branch runs only
        // while both active2 and gameOver hold.
        if (n == 1
                && active2
                && (gameOver
                || !active2)) {
            int primary = getPrimarySlot(0);
            int n6 = args[0];
            int n7 = primary;
            int n8 = n6;
            int n9 = id;
            int n10 = n5;

            if (isValid(n9)) {
                switch (n10) {
                    case 2005: {
                        if (isActive()) {
                            return;
                        }
                        if (matchesKey(n7, 43) || matchesKey(n7, 43)) {
                            handleInput(4);
                            return;
                        }
                        if (matchesKey(n7, 196616)) {
                            handleInput(3);
                            return;
                        }
                        break;
                    }

                    case 2008: {
                        if (!matchesKey(n7, 44)
                                && !matchesKey(n7, 131083)) {
                            break;
                        }
                        if (isActive()) {
                            return;
                        }
                        // Only choices from 1 to 13 are accepted; any other value leaves the
                        // dialog unchanged.
                        if (dialogChoice < 1 || dialogChoice > 13) {
                            return;
                        }

                        int choice = dialogChoice;
                        if (choice != dialogChoice
                                && choice + 10 != 100) {
                            return;
                        }
                        // Dialog state 2 closes the menu and moves to state 3, while state 4 moves
                        // back to state 1. Both set isBusy.
                        if (dialogState2 == 2) {
                            closeMenu();
                            clearItem(findSlot(100));
                            dialogState2 = 3;
                            isBusy = true;
                            return;
                        }
                        if (dialogState2 == 4) {
                            dialogState2 = 1;
                            isBusy = true;
                        }

                        currentSlot = choice;
                        return;
                    }

                    default: {
                        break;
                    }
                }

                if (!isActive()) {
                    handleKeyInput(n7);
                }

                if (n10 != 2061) {
                    clearButton();
                }
            }
            return;
        }

        if (n == 2 && active2 && (gameOver || !active2) && n5 == 2061) {
            clearButton();
        }

        if (n == 64) {
            int value = args[0];
            int primary2 = getPrimarySlot(0);
            int n14 = id;

            if (isActive()) {
                onKeyAction(3);
            }
            else if (n14 != 0 && !isActive()) {
                int entry = peekEntry();
                if (entry == 2002) {
                    int command = currentCommand;
                    if (!isActive()) {
                        if (resumeFlag && 1 == getCount()) {
                            resumeFlag = false;
                        }
                        else {
                            if (counters[13] > -1) {
                                closeMenu();
                            }

                            int button = command;
                            // Commands 7 and 8 reuse the handlers of buttons 1 and 3.
                            if (command == 7) {
                                button = 1;
                            }
                            else if (button == 8) {
                                button = 3;
                            }

                            // Item ids start at 1456 for button 1, so button 2 maps to 1457 and
                            // button 6 to 1461. Button 9 gets item 1464, but its case below never
                            // uses it.
                            int item = button + 1456 - 1;
                            boolean select = false;
                            switch (button) {
                                case 1:
                                case 7: {
                                    if (canSelectItem(item)) {
                                        playSoundEffect(31);
                                        replaceEntry(2005, false);
                                        select = true;
                                    }
                                    break;
                                }

                                case 2: {
                                    if (canSelectItem(item)) {
                                        playSoundEffect(32);
                                        replaceEntry(2012, false);
                                        select = true;
                                    }
                                    break;
                                }

                                case 3:
                                case 8: {
                                    if (canSelectItem(item)) {
                                        playSoundEffect(29);
                                        replaceEntry(2009, false);
                                        select = true;
                                    }
                                    break;
                                }

                                case 4: {
                                    if (canSelectItem(item)) {
                                        playSoundEffect(34);
                                        replaceEntry(2007, false);
                                        select = true;
                                    }
                                    break;
                                }

                                case 5: {
                                    if (canSelectItem(item)) {
                                        playSoundEffect(30);
                                        replaceEntry(2003, false);
                                        select = true;
                                    }
                                    break;
                                }

                                case 6: {
                                    if (canSelectItem(item)) {
                                        playSoundEffect(33);
                                        replaceEntry(2008, false);
                                        select = true;
                                    }
                                    break;
                                }

                                case 9: {
                                    // The cycle resets and returns to row 4 after itemCount3 + 2
                                    // presses.
                                    if (++flagBits == itemCount3 + 2) {
                                        hasSave = false;
                                        resetScreen();
                                        cursorRow = 4;
                                        flagBits = 0;
                                    }
                                    else if (!hasSave) {
                                        cursorRow = 4;
                                        hasSave = true;
                                        switchScreenIfDifferent(cursorRow);
                                    }
                                    else {
                                        // step to the next row that one of the cards uses, or row 4
                                        boolean found = false;
                                        // Rows wrap modulo 25, and a row is accepted if any card
                                        // uses it or if it is row 4, so the loop ends within 25
                                        // steps. When itemCount3 is 0 the loop does not run and
                                        // cursorRow stays as it was.
                                        while (!found && itemCount3 > 0) {
                                            cursorRow = (cursorRow + 1) % 25;
                                            for (int i = 0; i < itemCount3; ++i) {
                                                int card = getSelectedCard(i);
                                                int row = getProperty(card, 16);
                                                if (!hasSave) {
                                                    cursorRow = 4;
                                                    hasSave = true;
                                                    found = true;
                                                    switchScreenIfDifferent(cursorRow);
                                                    break;
                                                }
                                                if (cursorRow == row || 4 == cursorRow) {
                                                    hasSave = true;
                                                    found = true;
                                                    switchScreenIfDifferent(cursorRow);
                                                    break;
                                                }
                                            }
                                        }
                                    }
                                    break;
                                }

                                default: {
                                    break;
                                }
                            }

                            // if select item, play sound
                            if (select) {
                                playSoundEffect(1);
                            }

                            idleFrames = 0;
                        }
                    }
                }
                else if (entry == 2065) {
                    if (value == 1 && !matchesKey(primary2, 131083)) {
                        handleCommand(entry, 4);
                    }
                }
                else if (entry == 2005) {
                    selectTarget(value, n14, primary2);
                }
                else if (entry == 2012) {
                    handleStageChoice(value);
                }
                else if (entry == 2007) {
                    int n17 = value;
                    if (productState == 1) {
                        if (productCount != 0) {
                            if (n17 >= 10
                                    && n17 <= 40) {
                                // Values 10 to 40 list the products in reverse order. With
                                // productCount 5, value 10 selects item 4 and value 14 selects
                                // item 0.
                                selectedItem = productCount - (n17 - 10) - 1;
                                showScreen2(2);
                            }
                        }
                    }
                    else if (productState == 2 && n17 == 1) {
                        // mistY stores 6 ints per item, and slot 2 of each record is the one set
                        // here.
                        int n18 = selectedItem * 6;
                        mistY[n18 + 2] = 1;
                        showScreen2(1);
                    }
                }
                else if (entry == 2009) {
                    int n21 = value;
                    if (resultPending) {
                        resultPending = false;
                    }
                    else if (n21 == 100) {
                        handleCommand(peekEntry(), 3);
                    }
                    else if (n21 == 101) {
                        handleCommand(peekEntry(), 4);
                    }
                    else if (0 == eventMode) {
                        eventIndex = n21 - 1;

                        // eventTable stores 4 ints per event, with the cost first. The shift by 2
                        // multiplies the index by 4, and this check keeps the read inside the
                        // table.
                        if (eventIndex << 2 < eventTable.length) {
                            int cost = eventTable[eventIndex << 2];
                            if (itemCount3 > 0
                                    && eventStates[eventIndex] == 0) {
                                // A purchase is allowed while the budget after the cost stays at
                                // -10000 or above, so the budget may go negative down to that
                                // floor.
                                if (budget - cost >= -10000) {
                                    setScreen(1);
                                }
                                else {
                                    fadeActive = true;
                                    setScreen(3);
                                }
                            }
                            else {
                                fadeActive = false;
                                setScreen(3);
                            }
                        }
                    }
                    else if (2 == eventMode) {
                        setScreen(0);
                    }
                    else if (1 == eventMode
                            && n21 >= 20
                            && n21 < 20 + itemCount3 + 1) {
                        eventTarget = n21 - 20;
                        setScreen(2);
                    }
                }
                else if (entry == 2013) {
                    handleCommand(entry, 3);
                }
                else if (entry == 2066) {
                    handleCommand(entry, 3);
                }
                else if (entry == 2067) {
                    handleCommand(entry, 3);
                }
                else if (entry == 2062) {
                    handleCommand(entry, 3);
                }
                else if (entry == 2064) {
                    handleCommand(entry, 3);
                }
            }
        }

        if (n == 4) {
            int n23 = args[0];
            int n24 = id;
            if (n24 != 0) {
                int entry = peekEntry();
                if (entry == 2002) {
                    navigateTo(n23);
                }
                else if (entry == 2005 && gameState == 5
                        && n23 >= 1536
                        && n23 < 1541) {
                    pickedSlot = n23 - 1536;
                    int limit;
                    if ((limit = findEmptySlot(currentStage)) > 0
                            && n23 >= limit + 1536) {
                        stageResult = 34;
                    }
                    else if (pickedSlot == battleRound) {
                        stageResult = 388;
                    }
                    else {
                        stageResult = 5;
                    }
                }
            }
        }

        if (n == 65536) {
            if (n5 == 2005) {
                int[] animIds = args;
                if (activeItem == -1
                        && counters[13] <= -1
                        && actionFlags[13] <= -1) {
                    if (gameState != 8
                            && animIds[0] == 262) {
                        aimSlot = getPrimarySlot(0);
                        // aimOffset is stored relative to 1280.
                        aimOffset = getValue(aimSlot, 0) - 1280;
                    }
                }
            }
            else if (n5 == 2012) {
                int primarySlot = getPrimarySlot(0);
                int primarySlotValue = getValue(primarySlot, 0);
                // One value range sets the stage (0 to 4) and another sets the difficulty (50 to
                // 59 maps to 0 to 9). Values outside both ranges change neither.
                if (primarySlotValue >= 0 && primarySlotValue < 5) {
                    currentStage = primarySlotValue;
                }
                if (primarySlotValue >= 50 && primarySlotValue < 60) {
                    difficulty2 = primarySlotValue - 50;
                }
            }
            else if (n5 == 2008) {
                int primarySlot2 = getPrimarySlot(0);
                if (dialogDelay <= 0) {
                    if (dialogState2 == 4) {
                        // Dialog values are offset by 10, so value 11 becomes choice 1.
                        dialogChoice = getValue(primarySlot2, 0) - 10;
                    }
                }
            }
        }

        if (n == 16) {
            int n27 = args[0];
            int n28 = id;
            if (n28 != 0) {
                if (!isActive() && peekEntry() == 2002) {
                    navigateTo(n27);
                }
            }
        }

        if (n == 32) {
            int nodeId = id;

            if (nodeId != 0 && peekEntry() == 2002 && !isActive()) {
                closeMenu();
            }
        }

        // Of the bits 128, 256 and 512, only 512 may be set, so an event that also carries bit 128
        // or 256 does not cancel the dialog here.
        if ((n & 0x380) == 512
                && n5 == 2008) {
            currentSlot = -1;
            closeMenu();
            clearItem(findSlot(100));
        }
    }

    // Computes the node's bounds and sets its limits with margin n2.
    private static void updateSpriteBounds(int n, int n2) {
        computeBounds(n);
        int nodeHeight = getNodeHeight(n);
        int nodeWidth = getNodeWidth(n);
        // A negative measured extent is pushed outward by the margin n2, while any other value
        // becomes just the margin. For example, with n2 = 4 and a width excess of -10, the limit
        // is -14.
        int n3 = -activeAnim;
        int n4 = nodeHeight - barLimit;
        int n5 = -bonus2;
        int n6 = nodeWidth - blinkCount;
        int n7 = n6 < 0 ? n6 - n2 : (-n2);
        int n8 = n4 < 0 ? n4 - n2 : (-n2);
        int n9 = n5 > 0 ? n5 + n2 : n2;
        int n10 = n3 > 0 ? n3 + n2 : n2;
        setLimits(n, n7, n8, n9, n10);
    }

    // Centers the sprite with the given id.
    private static void centerSprite(int id) {
        int n = Integer.MAX_VALUE;
        int n2 = Integer.MIN_VALUE;
        int n3 = Integer.MAX_VALUE;
        int n4 = Integer.MIN_VALUE;
        int i = 0;
        // This loop scans the children for the smallest and largest center coordinates.
        int n5 = (nodes[findNodeIndex(id)].childCount > 0) ? nodes[findNodeIndex(id)].children[0] : -1;
        while (i < nodes[findNodeIndex(id)].childCount) {
            final int n6 = getNodeX(n5) + (getNodeWidth(n5) >> 1);
            final int n7 = getNodeY(n5) + (getNodeHeight(n5) >> 1);
            if (n6 < n) {
                n = n6;
            }
            if (n6 > n2) {
                n2 = n6;
            }
            if (n7 < n3) {
                n3 = n7;
            }
            if (n7 > n4) {
                n4 = n7;
            }
            // The modulo makes the last step read children[0] in place of indexing past
            // childCount, and the loop condition then stops the scan.
            n5 = nodes[findNodeIndex(id)].children[++i % nodes[findNodeIndex(id)].childCount];
        }
        final int n8 = getNodeWidth(id) >> 1;
        final int n9 = getNodeHeight(id) >> 1;
        final int n10 = n9 - n3;
        final int n11 = n9 - n4;
        final int n12 = n8 - n;
        final int n13 = n8 - n2;
        // Each limit is the distance from this node's center to the farthest child center on that
        // side, and a side with no excess gets 0. For example, with a half width of 50 and child
        // centers at x = 20 and 90, the limits are -40 on one side and 30 on the other.
        setLimits(id, (n13 < 0) ? n13 : 0, (n11 < 0) ? n11 : 0, (n12 > 0) ? n12 : 0, (n10 > 0) ? n10 : 0);
        setAttribute(id, 21, 1);
        setAttribute(id, 24, 3);
        setAttribute(id, 25, getNodeWidth(id) >> 1);
        setAttribute(id, 26, getNodeHeight(id) >> 1);
    }

    // Moves the parent of the sprite with the given id so that the sprite's anchor lies at the given position.
    private static void alignSprite(int id, int n, int n2, int n3) {
        Bone b = nodes[findNodeIndex(id)];
        int adjustedX = adjustedX(id, getScrollX(b.parent));
        int adjustedY = adjustedY(id, getScrollY(b.parent));
        int n4 = b.x + adjustedX;
        int n5 = b.y + adjustedY;
        int n6 = getNodeWidth(id);
        int n7 = getNodeHeight(id);
        // the bits in 0xD pick the horizontal anchor, the bits in 0x32 the vertical one
        if ((n3 & 0xD) == 0x1) n4 += n6 >> 1;
        if ((n3 & 0xD) == 0x8) n4 += n6;
        if ((n3 & 0x32) == 0x2) n5 += n7 >> 1;
        if ((n3 & 0x32) == 0x20) n5 += n7;
        // The parent moves by the distance between the wanted point (n, n2) and the anchor point
        // the sprite has now.
        setTarget(b.parent, adjustedX + (n - n4), adjustedY + (n2 - n5));
    }

    // Returns true if scrolling is currently taking place.
    private static boolean isScrollActive() {
        boolean b = false;
        // Scrolling counts as active until scrollStartTime + scrollDuration ticks have passed.
        // When scrollDuration is 0 it is never active.
        if (scrollStartTime + scrollDuration > elapsedTicks) {
            b = true;
        }
        return b;
    }

    // Start scrolling
    private static void startScroll(int n, int n2) {
        // An eased scroll starts from the current position, and scrollDistance is measured in the
        // same units as scrollPos.
        adjustY = scrollPos;
        scrollStartTime = elapsedTicks;
        scrollDistance = n2;
        scrollDuration = n;
        delay = 0;
    }

    /**
     * Adds momentum to the scroll. Setting scrollDistance to 0 keeps the non-eased path of
     * updateScroll from jumping once momentum has run out.
     */
    private static void addScroll(int n) {
        delay += n;
        scrollDistance = 0;
    }

    private static void clampScroll() {
        // scrollPos is kept between 0 and the last glyphWidths entry shifted left by 10, so it
        // uses 1024 units for each glyphWidths unit.
        if (scrollPos < 0) {
            scrollPos = 0;
            return;
        }
        if (pageCount > 0
                && scrollPos > (int) glyphWidths[pageCount - 1] << 10) {
            scrollPos = (int) glyphWidths[pageCount - 1] << 10;
        }
    }

    private static void updateScroll() {
        if (titleText == null) {
            return;
        }
        if (scrollStartTime + scrollDuration > elapsedTicks
                && scrollDuration != 0) {
            // ease in and out over the scroll duration
            int offset = elapsedTicks - scrollStartTime - (scrollDuration >> 1);
            int abs = offset < 0 ? -offset : offset;
            int n2 = (scrollDuration >> 1) - abs;
            int n3 = (scrollDuration >> 1) - n2 * n2 / (scrollDuration >> 1);
            if (offset < 0) {
                n3 = -n3;
            }
            scrollPos = adjustY + (n3 + (scrollDuration >> 1)) * scrollDistance / scrollDuration;
            return;
        }
        if (delay != 0) {
            // Momentum is applied once for each 10 units of animPhase gathered through cursorY.
            animPhase += cursorY;
            while (animPhase > 10) {
                adjustY = scrollPos += delay;
                // Each step keeps 920/1024 of the speed, about 0.9, so 1000 becomes 898. Speeds
                // below 10 in magnitude snap to 0, which ends the momentum.
                delay = delay * 920 >> 10;
                if (delay > -10
                        && delay < 10) {
                    delay = 0;
                }
                clampScroll();
                animPhase -= 10;
            }
        }
        else {
            scrollPos = adjustY + scrollDistance;
        }
        clampScroll();
        // Page i covers glyphWidths[i] up to glyphWidths[i+1], so the table needs pageCount + 1
        // ascending entries. If no page matches, pageIndex keeps its old value.
        for (int i = 0; i < pageCount; ++i) {
            if (glyphWidths[i] <= scrollPos >> 10
                    && glyphWidths[i + 1] > scrollPos >> 10) {
                pageIndex = i;
                return;
            }
        }
    }

    private static void setScrollTarget(int i, boolean b) {
        // animStep is always set, but pendingCount is updated only when b is true.
        if (b) {
            pendingCount = i;
        }
        animStep = i;
    }
}
