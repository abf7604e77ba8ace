import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {
    private static int[] paletteData;
    private static int readOffset;
    private static int readLimit;
    private static byte[] iendTag = "IEND".getBytes();
    private static byte[] idatTag = "IDAT".getBytes();
    private static byte[] readBuffer = new byte[4096];
    private static byte[] imageBuffer = new byte[196386];
    private static int textMode;
    private static int tickCount = 0;
    private static int volumeLevel = 100;
    private static Font menuFont = Font.getFont(64, 1, 0);
    private static int viewOffsetX;
    private static int viewOffsetY;
    private static int viewStep;
    private static boolean soundOn;
    private static boolean vibrationOn;
    private static boolean overlayShown;
    private static String[] stringTable = new String[697];
    private static int loadProgress = 0;
    private static boolean inputLocked;
    private static int inputKey;
    private static int inputRepeat;
    private static String statusText;
    private static int menuTop;
    private static int menuBottom;
    private static int menuLeft;
    private static int gameMode;
    private static int menuRight;
    private static int scrollTarget;
    private static int scrollPosition;
    private static int scrollLimit;
    private static int selectedOption;
    private static String bodyText;
    private static int savedState;
    private static Random random;
    private static String helpText;
    private static int[] layoutParams;
    private static short[] textOffsets;
    private static short textCount;
    private static boolean textReady;
    private static int[] rowX;
    private static int[] rowY;
    private static int[] rowWidth;
    private static int[] rowHeight;
    private static int[] rowType;
    private static int[] rowParent;
    private static int[] rowFlags;
    private static short[] rowIds;
    private static int[] rowOrder;
    private static int[] dialogMargins;
    private static int[] textRect;
    private static int gameState;
    private static int returnState;
    private static int battleRound;
    private static int panelIndex;
    private static int animTime;
    private static boolean isCompact;
    private static int cardCursor;
    private static int[] memberIcons;
    private static int activeItem;
    private static int[] frameRect;
    private static int[] frameLayout;
    private static int[] contentRect;
    private static int dwellTicks;
    private static boolean needsRefresh;
    private static int selectedMember;
    // each member occupies 19 entries; entries 5..9 hold its cards
    private static int[] itemCounts;
    private static int[] cardTable;
    private static int[] itemFlags;
    private static int itemCount3;
    private static int currentStage;
    private static short[] textStarts;
    private static short[] textLengths;

    private static void handleInput(int key) {
        // In mode 1, the first key after a refresh is used only to clear the flag, so that key
        // press does nothing else.
        if (needsRefresh && 1 == gameMode) {
            needsRefresh = false;
            return;
        }
        boolean selectPressed = key == 4;
        boolean backPressed = key == 1 || key == 3;
        boolean firePressed = key == 3;

        switch (gameState) {
            case 1:
                if (selectPressed) {
                    gameState = 1;
                    replaceEntry(2002, false);
                }
                return;

            case 2:
                if (selectPressed) {
                    if (itemCount3 == 0) {
                        gameState = 1;
                        replaceEntry(2002, false);
                        break;
                    }
                    setState(1, 1, false);
                }
                return;

            case 3:
                if (selectPressed) {
                    setState(1, 1, false);
                }
                return;

            case 5:
                if (selectPressed) {
                    setState(3, 3, false);
                    break;
                }
                if (firePressed) {
                    int slot = findEmptySlot(currentStage);
                    // The dwell step only moves on once dwellTicks has reached the empty-slot
                    // index. When there is no empty slot (slot <= 0), control falls through to the
                    // round check.
                    if (slot > 0 && dwellTicks >= slot) {
                        needsRefresh = true;
                        setState(6, 6, false);
                        break;
                    }
                    if (dwellTicks == battleRound) {
                        setState(16, 5, false);
                    }
                }
                return;

            case 6: {
                int id = findSlot(262);
                if (selectPressed) {
                    // When an item is active, the select key only closes it and restores the node
                    // mask. It does not leave the state.
                    if (activeItem != -1) {
                        activeItem = -1;
                        closeMenu();
                        addNodeMask(id, 896);
                        applyRecursive(true, id);
                        updateMenuState();
                        break;
                    }
                    if (isSlotOpen(currentStage)) {
                        setState(5, 5, false);
                        break;
                    }
                    discardSlot(currentStage);
                    // currentStage goes down after its slot is discarded, so the next stage
                    // handled is the one before it.
                    currentStage--;
                    setState(2, 2, false);
                }
                return;
            }

            case 8:
                if (backPressed) {
                    int slot = findEmptySlot(currentStage);
                    // cardCursor wraps with the modulo, so any non-negative cursor picks a valid
                    // available card. itemFlags holds offsets into cardTable, where each card
                    // takes 18 entries. Dividing by 18 gives the card number, and card * 18 is
                    // where its record starts.
                    int card = itemFlags[cardCursor % cardCount()] / 18;
                    // The index is read from findEmptySlot again here instead of reusing slot. The
                    // card lands in the first empty entry of the member's five card entries.
                    itemCounts[currentStage * 19 + 5 + findEmptySlot(currentStage)] = cardTable[card * 18];
                    // When the hand was empty before this card, the new card is marked as the
                    // selected one. Otherwise the member's attack is adjusted by 1.
                    if (slot == 0) {
                        markSlotSelected(currentStage, 0);
                    } else {
                        addAttack(currentStage, 1);
                    }
                    collectAvailableCards(itemFlags);
                    setState(5, 5, false);
                    playSound(36, 1, 1);
                    saveGame();
                }
                if (selectPressed) {
                    addNodeMask(findSlot(262), 896);
                    setState(6, 6, true);
                }
                return;

            case 9:
                if (backPressed) {
                    int base = currentStage * 19;
                    // remove the chosen card and shift the following ones down
                    itemCounts[base + 5 + battleRound] = 0;
                    // Shifts the cards after the removed one down by one place, from entry
                    // battleRound+5 up to entry 8. For example, with battleRound 1, entry 7 takes
                    // entry 8 and entry 8 takes entry 9, and entry 6 is then overwritten by entry
                    // 7. Entry 9 is cleared afterwards, so the hand stays packed from entry 5 with
                    // no gaps.
                    for (int i = battleRound + 5; i < 9; i++) {
                        itemCounts[base + i] = itemCounts[base + i + 1];
                    }
                    // Entry 9 would otherwise keep a copy of the card that was shifted down into
                    // entry 8.
                    itemCounts[base + 9] = 0;
                    needsRefresh = true;
                    playSound(37, 1, 1);
                    battleRound = 0;
                    if (isSlotOpen(currentStage)) {
                        boolean has = findSelectedSlot(currentStage) != -1;
                        if (!has) {
                            needsRefresh = true;
                            setState(11, 11, false);
                        } else {
                            setState(5, 5, false);
                        }
                    } else {
                        needsRefresh = true;
                        collectAvailableCards(itemFlags);
                        setState(6, 6, false);
                    }
                    needsRefresh = true;
                    // This runs after every branch above, so the -2 applies whichever state is
                    // entered next.
                    addAttack(currentStage, -2);
                    saveGame();
                }
                if (selectPressed) {
                    setState(5, 5, true);
                }
                return;

            case 10:
                if (backPressed) {
                    discardSlot(currentStage);
                    playSound(37, 1, 1);
                    saveGame();
                    setState(1, 1, false);
                    break;
                }
                setState(3, 3, false);
                return;

            case 12:
                if (backPressed) {
                    setState(3, 3, false);
                    needsRefresh = (1 == gameMode);
                }
                return;

            case 13:
                if (backPressed) {
                    setState(1, 1, true);
                    needsRefresh = true;
                }
                return;

            case 14:
                if (backPressed) {
                    discardSlot(currentStage);
                    playSound(37, 1, 1);
                    saveGame();
                    setState(1, 1, false);
                    break;
                }
                if (selectPressed) {
                    setState(5, 5, true);
                }
                return;

            case 15:
                if (backPressed) {
                    setState(3, 3, false);
                    needsRefresh = (1 == gameMode);
                }
                break;

            case 16:
                if (selectPressed) {
                    setState(5, 5, false);
                    break;
                }
                if (backPressed) {
                    // When no slots are filled and the chosen card is the selected one, the other
                    // confirmation dialog (state 14) is used in place of state 9.
                    if (countFilledSlots(currentStage) <= 0 && findSelectedSlot(currentStage) == battleRound) {
                        setState(14, 5, false);
                        break;
                    }
                    setState(9, 5, false);
                }
                return;

            default:
                break;
        }
    }

    private static void setState(int state, int returnTo, boolean reopen) {
        // Entering the state you return to without reopening is passed to reenterState first,
        // while gameState still holds the old value.
        if (returnTo == state && !reopen) {
            reenterState(returnTo, state);
        }
        gameState = state;
        returnState = returnTo;
        // Node 264 is hidden while the card detail dialog (state 16) is shown. It is shown again
        // only when state 5 is reopened.
        if (state == 16) {
            setNodeVisible(findSlot(264), false);
        } else if (state == 5 && reopen) {
            setNodeVisible(findSlot(264), true);
        }
        updateMenuState();
        // Each state change restarts the dwell counter that case 5 of handleInput compares
        // against.
        dwellTicks = 0;
        if (state == 5) {
            if (!isInputActive() && gameState == 5) {
                releaseFocus();
            }
            selectNode(1536 + battleRound);
        }
        closeMenu();
        if (gameState == 3) {
            computeLayout(frameRect, contentRect, 1, 1);
            // Centres 47 pixels of indent within the content width, never less than 0. For
            // example, a width of 147 gives (147 - 47) >> 1 = 50.
            int textIndent = maxOf(0, contentRect[2] - 47 >> 1);
            alignLayout(frameLayout, contentRect, 1, 1, 3, 1);
            int panelLeft = panelX(panelIndex, 0);
            int panelTop = panelY(panelIndex, 0);
            int member = currentStage;
            int top = panelTop + contentRect[1];
            // The bottom and right margins are measured from a 320 by 240 screen edge. The 11
            // pulls the bottom margin in by 11 pixels.
            int bottom = 320 - (panelTop + contentRect[1] + contentRect[3] - 11);
            int left = panelLeft + contentRect[0] + textIndent;
            int right = 240 - (panelLeft + contentRect[0] + contentRect[2]);
            String text = stringTable[52];
            // Entry 13 of the member's 19-entry record is formatted as the amount for placeholder
            // 7.
            String amount = formatAmount(itemCounts[member * 19 + 13]);
            text = fillPlaceholder(text, stringTable[278 + memberField(member, 0)], 1);
            text = fillPlaceholder(text, stringTable[titleIndex(member)], 2);
            text = fillPlaceholder(text, formatValue(mainStat(member)), 3);
            text = fillPlaceholder(text, "" + levelOf(member), 4);
            text = fillPlaceholder(text, formatValue(subStat(member)), 5);
            text = fillPlaceholder(text, "" + winsOf(member), 6);
            text = fillPlaceholder(text, "" + amount, 7);
            text = fillPlaceholder(text, "" + stringTable[classNameIndex(member)], 8);
            showMessage(text, true);
            dialogMargins[0] = top;
            dialogMargins[1] = bottom;
            dialogMargins[2] = left;
            dialogMargins[3] = right;
            applyMargins(dialogMargins, 15);
            layoutParams[20] = 0;
        } else if (gameState == 8) {
            // With no available cards, or a negative cursor, the code falls back to state 6
            // instead of showing an empty card dialog.
            if (cardCount() > 0 && cardCursor >= 0) {
                int card = itemFlags[cardCursor % cardCount()] / 18;
                String text = fillPlaceholder(stringTable[53], "" + stringTable[cardTable[card * 18 + 1]], 1);
                showMessage(text, true);
                setDialogSize(180, 180, 200, 250);
                addDialogButtons();
            } else {
                setState(6, 6, false);
            }
        } else if (gameState == 9) {
            String text = stringTable[138];
            int nameIndex = cardAttribute(currentStage, battleRound, 1);
            showMessage(fillPlaceholder(text, stringTable[nameIndex], 1), true);
            layoutParams[20] = 2;
            dialogMargins[1] = 32;
            dialogMargins[0] = 32;
            dialogMargins[3] = 20;
            dialogMargins[2] = 20;
            applyMargins(dialogMargins, 15);
            addDialogButtons();
        } else if (gameState == 14) {
            String text = stringTable[140];
            int nameIndex = cardAttribute(currentStage, battleRound, 1);
            showMessage(fillPlaceholder(text, stringTable[nameIndex], 1), true);
            layoutParams[20] = 2;
            dialogMargins[1] = 32;
            dialogMargins[0] = 32;
            dialogMargins[3] = 30;
            dialogMargins[2] = 30;
            applyMargins(dialogMargins, 15);
            addDialogButtons();
        } else if (gameState == 16) {
            // The low 6 bits of a card entry hold the card number plus one, so 0 means an empty
            // entry. Card number c uses text entry c + 79.
            int card = (itemCounts[currentStage * 19 + 5 + battleRound] & 0x3f) - 1;
            showMessage(stringTable[card + 79], true);
            layoutParams[20] = 2;
            dialogMargins[1] = 32;
            dialogMargins[0] = 32;
            dialogMargins[3] = 30;
            dialogMargins[2] = 30;
            applyMargins(dialogMargins, 15);
            layoutParams[21] = 169;
            layoutParams[22] = 6;
        } else if (gameState == 10) {
            showMessage(stringTable[139], true);
            layoutParams[20] = 2;
            dialogMargins[1] = 32;
            dialogMargins[0] = 32;
            dialogMargins[3] = 20;
            dialogMargins[2] = 20;
            applyMargins(dialogMargins, 15);
            addDialogButtons();
        } else if (gameState == 12) {
            String template = stringTable[488];
            String text;
            if (!hasStats(currentStage)) {
                text = stringTable[492];
            } else {
                text = fillPlaceholder(fillPlaceholder(template, describeStats(currentStage, true), 1),
                        describeStats(currentStage, false), 2);
            }
            showMessage(text, true);
            layoutParams[20] = 0;
            clearMargins(dialogMargins);
            // The top margin is twice the height of font 3, but never under 32, plus 23. For
            // example, a height of 20 gives max(40, 32) + 23 = 63.
            dialogMargins[0] = maxOf(getFontHeight(3) << 1, 32) + 23;
            dialogMargins[1] = 33;
            applyMargins(dialogMargins, 15);
        } else if (gameState == 15) {
            String template = stringTable[488];
            String text;
            if (!hasSkill(currentStage)) {
                text = stringTable[494];
            } else {
                text = fillPlaceholder(fillPlaceholder(template, skillText(currentStage), 1), "", 2);
            }
            showMessage(text, true);
            layoutParams[20] = 0;
            clearMargins(dialogMargins);
            dialogMargins[0] = maxOf(getFontHeight(3) << 1, 32) + 23;
            dialogMargins[1] = 33;
            applyMargins(dialogMargins, 15);
        } else if (gameState == 13) {
            showMessage(stringTable[141], true);
            layoutParams[20] = 2;
            dialogMargins[1] = 32;
            dialogMargins[0] = 32;
            dialogMargins[3] = 20;
            dialogMargins[2] = 20;
            applyMargins(dialogMargins, 15);
            addCloseButton();
        }
        refreshLayout();
    }

    private static void layoutMemberBar(int container) {
        int count = countEntries(memberIcons);
        int height = containerHeight(container);
        // Both end nodes are 37 wide and every icon node is 45 wide, all centred vertically (half
        // the height minus 22). Icons start at x 51 and are spaced 52 apart, leaving a gap of 7.
        addNode(0, container, "", 7, (height >> 1) - 22, 37, 45);
        int x = 51;
        for (int i = 0; i < count; i++) {
            // Icon node ids are 512 plus the member index. drawNode decodes them back with the
            // same offset.
            int node = addNode(i + 512, container, "", x, (height >> 1) - 22, 45, 45);
            setNodeStyle(node, 1, 18);
            x += 52;
        }
        addNode(0, container, "", x, (height >> 1) - 22, 37, 45);
        finishContainer(container, 0);
    }

    private static void drawNode(int node, int[] data, int pass, int x, int y, int width, int height) {
        // Only pass 0 draws anything. Every other pass is ignored.
        if (pass != 0) {
            return;
        }
        switch (nodeAttribute(node, 1)) {
            case 16:
                if (data[0] == 256) {
                    if (gameState == 1) {
                        x -= 10;
                        width += 20;
                    }
                    drawPanel(2146, x, y, width, height);
                }
                return;

            case 17:
                if (data[0] == 273) {
                    alignLayout(frameLayout, contentRect, 3, 0, 3, 3);
                    int member = currentStage;
                    int left = x + contentRect[0];
                    int baseY = y + contentRect[1] + contentRect[3];
                    int span = contentRect[2];
                    int base = member * 19;
                    int cards = 0;
                    for (int i = 5; i <= 9; i++) {
                        if (itemCounts[base + i] > 0) {
                            cards++;
                        }
                    }
                    // Each card needs 50 pixels. When that total is narrower than the content
                    // width, the row is narrowed and centred. Otherwise the full width is shared
                    // out.
                    int needed = cards * 50;
                    int center = left + (span >> 1);
                    if (center - (needed >> 1) > left) {
                        left = center - (needed >> 1);
                        span = needed;
                    }
                    // cards is never 0 here as long as the member has a card. An empty hand would
                    // divide by zero.
                    int step = span / cards;
                    int firstX = left + (step >> 1);
                    // selected is 4 when findSelectedSlot returns -1. That makes base + 4 an entry
                    // outside the hand.
                    int selected = findSelectedSlot(member) + 5;
                    // the selected card is drawn last so it lies on top
                    for (int i = 9; i >= 5; i--) {
                        if (itemCounts[base + i] > 0 && i != selected) {
                            // Each later card is drawn 3 pixels higher than the one before it, so
                            // the cards fan out. The selected card is drawn at baseY with no
                            // offset.
                            drawCard((itemCounts[base + i] & 0x3f) - 1, firstX + step * (i - 5), baseY - (i - 5) * 3, 33, true);
                        }
                    }
                    drawCard((itemCounts[base + selected] & 0x3f) - 1, firstX + step * (selected - 5), baseY, 33, true);
                }
                return;

            case 18: {
                int status = nodeStatus(node);
                int id = data[0];
                String text = nodeText(node);
                int focused = 0;
                if (status == 1 || status == 2) {
                    focused = 1;
                }
                if (id == 259) {
                    int lineHeight = getFontHeight(4);
                    int boxHeight = isCompact ? height - lineHeight : height;
                    int extra = isCompact ? 12 : 0;
                    drawPanel(2010, x, y + (boxHeight - extra >> 1), width - 23, lineHeight + extra);
                    textRect[0] = x;
                    textRect[1] = y + (boxHeight - extra >> 1);
                    textRect[2] = width - 47;
                    textRect[3] = lineHeight + extra;
                    drawTextMarquee(4, text, textRect, 204, 2048, 0, node, false, false);
                    // Cycles through 7 frames, moving one frame every 50 units of animTime.
                    drawSpriteMarked(animTime / 50 % 7 + 1999, x + width, y, 24, true);
                    if (!isCompact) {
                        drawText(4, stringTable[389], x + (width >> 1), y, 17);
                    }
                    break;
                }
                if (id == 261) {
                    int font = 6;
                    // The box width is the 47-pixel icon area, the text width, and 30 pixels of
                    // padding. When the node is not focused it is centred in the node, and in
                    // compact mode it is left-aligned.
                    int boxWidth = 47 + textWidth(5, text) + 30;
                    int boxX = isCompact ? x : x + (width - boxWidth >> 1);
                    if (focused == 0) {
                        drawButton(boxX, y, boxWidth, height, false);
                        font = 5;
                    }
                    drawText(font, text, boxX + 47 + 10, y + (height - getFontHeight(5) >> 1), 20);
                    drawSpriteMarked(71, boxX, y, 20, true);
                    break;
                }
                if (id != 263 && id != 272) {
                    if (id == 274) {
                        drawSpriteMarked(1998, x, y, 20, true);
                        break;
                    }
                    if (id == 275) {
                        drawSpriteMarked(2008, x, y, 20, true);
                        break;
                    }
                    if (id == 276) {
                        drawSpriteMarked(2006, x, y, 20, true);
                        break;
                    }
                    if (id == 278) {
                        drawArrow(x, y, true);
                        break;
                    }
                    if (id == 279) {
                        drawSprite(focused + 2052, x + (width >> 1), y + (height >> 1), 3, 0);
                        break;
                    }
                    // The id ranges from 512 and 768 upward are each 256 ids wide. The offset from
                    // the range start is the member or row number.
                    if (id >= 512 && id < 768) {
                        int member = id - 512;
                        if (id == 512 + selectedMember) {
                            drawSprite(2009, x + (width >> 1), y + (height >> 1), 3, 0);
                        }
                        drawSprite(1989, x + (width >> 1), y + (height >> 1), 3, 0);
                        drawSprite(1972 + memberIcons[member], x, y, 20, 0);
                        break;
                    }
                    if (id >= 768 && id < 1024) {
                        drawText(4, text, x, y + (height - getFontHeight(4) >> 1), 20);
                        break;
                    }
                    if (id >= 1024 && id < 1280) {
                        int font = 6;
                        int row = id - 1024;
                        if (focused != 0) {
                            font = 5;
                            drawButton(x, y, width, height, false);
                        }
                        // While the party is below maxPartySize, each later row shows member row -
                        // 1. Once it is full, rows match members one to one.
                        if (row != 0 || itemCount3 >= maxPartySize()) {
                            // while the party is not full, row 0 is the "new member" entry
                            int member = itemCount3 < maxPartySize() ? row - 1 : row;
                            int nameIndex = itemCounts[member * 19];
                            int icon = itemCounts[member * 19 + 10];
                            int title = titleIndex(member);
                            drawSprite(1989, x + 22, y + (height >> 1), 3, 0);
                            drawSprite(icon + 1972, x, y + (height >> 1), 6, 0);
                            // A focused row uses font 3 for the title, and an unfocused row uses
                            // font 4.
                            int titleFont = 4 - focused;
                            drawText(font, stringTable[nameIndex + 278], x + 55,
                                    y + (height - (getFontHeight(titleFont) + getFontHeight(font)) >> 1), 20);
                            drawText(titleFont, stringTable[title], x + 45 + 10,
                                    y + (height - (getFontHeight(titleFont) + getFontHeight(font)) >> 1) + getFontHeight(font),
                                    20);
                            break;
                        }
                        int centerY = y + (height >> 1);
                        drawSprite(1993, x, centerY, 6, 0);
                        drawSprite(1990, x, centerY, 6, 0);
                        drawText(font, stringTable[378], x + 47 + 10, y + (height - getFontHeight(font) >> 1), 20);
                    } else {
                        if (id == 265) {
                            drawArrow(x, y, false);
                            break;
                        }
                        // Ids from 1536 upward are card slots, matching selectNode(1536 +
                        // battleRound) in setState.
                        if (id >= 1536) {
                            int slot = id - 1536;
                            int cardId = cardAttribute(currentStage, slot, 0);
                            boolean isSelected = findSelectedSlot(currentStage) == slot;
                            int level = cardAttribute(currentStage, slot, 10);
                            // A slot with card id 0 or a level below 0 is drawn as an empty slot
                            // sprite.
                            if (cardId != 0 && level > -1) {
                                int current = 0;
                                if (battleRound == slot) {
                                    current = 1;
                                }
                                drawSprite(2028 + (1 - current), x, y, 20, 0);
                                drawSprite((battleRound == slot ? 2030 : 2041) + level, x, y, 20, 0);
                                if (isSelected) {
                                    drawSprite(2054, x, y, 20, 0);
                                }
                                break;
                            }
                            drawSpriteMarked(1991 - focused, x, y, 20, focused != 0);
                        }
                    }
                    return;
                }
                break;
            }

            case 19:
                drawSprite(1521, x, y, 20, 0);
                drawSprite(36, x, y + (height >> 1), 6, 0);
                return;

            case 20:
                drawSprite(1521, x + 1, y, 20, 4);
                drawSprite(36, x + 37, y + (height >> 1), 10, 4);
                return;

            case 21:
                // Items lying wholly outside the 240-pixel-wide screen are skipped.
                if (x > -width && x < 240) {
                    drawScrollItem(data[0], x, y, width, height);
                }
                break;

            default:
                break;
        }
    }

    private static void drawButton(int x, int y, int width, int height, boolean selected) {
        drawFrame(2087, x, y, width, height);
    }
}
