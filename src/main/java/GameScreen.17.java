import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {
    private static int[] palette;
    private static int imageWidth;
    private static int imageHeight;
    private static byte[] iendTag = "IEND".getBytes();
    private static byte[] idatTag = "IDAT".getBytes();
    private static byte[] chunkBuffer = new byte[4096];
    private static byte[] compressedData = new byte[196386];
    private static int compressedLength;
    private static int decodedLength;
    private static byte[] decodedData = new byte[196386];
    private static int decodePos;
    private static int volume = 100;
    private static Font smallFont = Font.getFont(0, 0, 8);
    private static int frameCounter;
    private static int pressedKey = -1;
    private static int lastKey = -1;
    private static int clipX;
    private static int clipY;
    private static int clipWidth;
    private static int clipHeight;
    private static int tickCount;
    private static boolean paused;
    private static boolean soundOn = true;
    private static String[] texts = new String[697];
    private static boolean[] settings = new boolean[20];
    private static Image bufferImage;
    private static Graphics graphics;
    private static boolean initialized = false;
    private static boolean needsRedraw;
    private static boolean loading;
    private static String statusText;
    private static int screenState;
    private static int nextScreenState;
    private static UiNode[] nodes;
    private static int focusedNode;
    private static int menuIndex;
    private static int menuCount;
    private static int menuScroll;
    private static int menuTimer;
    private static String titleText;
    private static String messageText;
    private static int[] scores;
    private static short soundId;
    private static Record[] records;
    private static boolean menuVisible;
    private static boolean menuClosing;
    private static int[] levelData;
    private static int[] boxCoords;
    private static int[] workRect;
    private static int[] buttonRects;
    private static int transitionProgress;
    private static int chargeStage;
    private static int[] drawRect;
    private static int[] focusRect;
    private static boolean focusRectValid;
    private static int focusedId;
    private static int selectedSlot;
    private static int entryCount;
    private static int unlockedBits;
    private static int[] levelStats;
    private static int gameMode;
    private static int currentLevel;
    private static boolean bonusUnlocked;
    private static int headerNode;
    private static int footerNode;
    private static int[] footerRect;
    private static byte subState;

    // Returns the screen position packed as (x << 16) | (y & 0xFFFF); relX and relY are 12-bit fractions of the rect.
    private static int transformPoint(int id, int relX, int relY) {
        // The offsets are the negated scroll of node 0, so subtracting them adds the root scroll
        // back into the result.
        int offX = -getScrollX(0);
        int offY = -getScrollY(0);
        int rectX = 0;
        int rectY = 0;
        int rectW = 0;
        int rectH = 0;
        // Ids outside 1 to 6 leave the rect at zero, and the result is then just the scroll
        // offset.
        if (id == 1) {
            rectX = buttonRects[1];
            rectY = buttonRects[2];
            rectW = buttonRects[3];
            rectH = buttonRects[4];
        } else if (id == 2) {
            rectX = buttonRects[5];
            rectY = buttonRects[6];
            rectW = buttonRects[7];
            rectH = buttonRects[8];
        } else if (id == 4) {
            rectX = buttonRects[13];
            rectY = buttonRects[14];
            rectW = buttonRects[15];
            rectH = buttonRects[16];
        } else if (id == 3) {
            rectX = buttonRects[9];
            rectY = buttonRects[10];
            rectW = buttonRects[11];
            rectH = buttonRects[12];
        } else if (id == 5) {
            rectX = buttonRects[17];
            rectY = buttonRects[18];
            rectW = buttonRects[19];
            rectH = buttonRects[20];
        } else if (id == 6) {
            rectX = buttonRects[21];
            rectY = buttonRects[22];
            rectW = buttonRects[23];
            rectH = buttonRects[24];
        }
        // relX and relY are 12-bit fractions, so 4096 is the full extent: relX 2048 on a rect 100
        // wide at x 10 gives 10 + 50 = 60 before the scroll offset is subtracted.
        int x = rectX + (rectW * relX >> 12) - offX;
        int y = rectY + (rectH * relY >> 12) - offY;
        // The packed value only round-trips when x and y each fit in 16 bits; callers must take y
        // back with a sign-extending shift, for example (short) result, if y can be negative.
        return (x << 16) & 0xFFFF0000 | y & 65535;
    }

    /**
     * Piecewise offset over time x. Before frontInDur it eases in from -150 to start. It then dips
     * toward start - end (entry) or start - end/3 (exit) and eases back to start. Outside every
     * window it stays at start.
     */
    private static int slideOffset(int t, int start, int end, int x, int frontInDur, int frontHoldDur, int stop1, int backInDur, int backHoldEnd) {
        if (x < frontInDur) {
            int result = interpolate(-150, start, x, frontInDur);
            return result;
        }
        // The entry window runs from frontInDur to frontHoldDur and the exit window from stop1 to
        // backInDur. The exit uses a third of the overshoot, so end 90 dips 90 on entry but only
        // 30 on exit.
        if ((x >= frontInDur && x < frontHoldDur) || (x >= stop1 && x < backInDur)) {
            boolean exit = x >= stop1;
            int localTime = x - (exit ? stop1 : frontInDur);
            int denom = exit ? 3 : 1;
            int overshoot = end / denom;
            int result = interpolateClamped(start, start - overshoot, localTime, 250, 0);
            return result;
        }
        // Recovery windows follow each dip. On exit the return takes 200 time units instead of
        // 250, so it is slightly quicker.
        if ((x >= frontHoldDur && x < stop1) || (x >= backInDur && x < backHoldEnd)) {
            boolean exit = x >= backInDur;
            int localTime = x - (exit ? backInDur : frontHoldDur);
            int denom = exit ? 3 : 1;
            int overshoot = end / denom;
            int d = exit ? 200 : 250;
            int result = interpolate(start - overshoot, start, localTime, d);
            return result;
        }
        return start;
    }

    private static void drawScreenFrame() {
        int curtainSize = 240;
        // The progress is a 12-bit fraction of ten curtain widths: progress 20480 (5.0) gives 5 *
        // 240 / 10 = 120 pixels.
        int offset = transitionProgress * curtainSize / 10 >> 12;
        // Stages 2 and 3 force a fully closed curtain and stage 4 a fully open one, whatever the
        // progress value is.
        if ((chargeStage == 3) || (chargeStage == 2)) {
            offset = 240;
        } else if (chargeStage == 4) {
            offset = 0;
        }
        int i;
        // Stages 0 and 2 grow the curtain from the left edge; every other stage grows it from the
        // right edge.
        if ((chargeStage == 0) || (chargeStage == 2)) {
            fillTiled(37, 0, 0, offset, 320);
            setClipRect(0, 0, offset, 320);
        } else {
            fillTiled(37, 240 - offset, 0, offset, 320);
            setClipRect(240 - offset, 0, offset, 320);
        }
        // boxCoords is read as 50 triples (x, y, graphic), so it must hold at least 150 entries.
        // The boxes are clipped to the curtain area.
        for (i = 0; i < 150; i += 3) {
            int x = boxCoords[i];
            int y = boxCoords[i + 1];
            int graphicId = boxCoords[i + 2];
            drawFrame(2271 + graphicId, x, y, 20, 0);
        }
        // The clip is reset to the full 240x320 screen before the menu draws, so the menu is not
        // cut to the curtain.
        setClipRect(0, 0, 240, 320);
        if (chargeStage == 5) {
            drawMenuItems();
        }
    }

    private static int valueForKey(int key) {
        if (key == 1456) {
            return 500;
        }
        if (key == 1457) {
            return 400;
        }
        if (key == 1461) {
            return 200;
        }
        if (key == 1459) {
            return 0;
        }
        if (key == 1458) {
            return 50;
        }
        if (key == 1460) {
            return 600;
        }
        // Any key not listed, and key 1459, maps to 0.
        return 0;
    }

    private static void toggleItem(int id, boolean show) {
        int node = findSlot(id);
        if (!isValid(node)) {
            return;
        }
        if (show) {
            addNodeFlags(node, 128);
        } else {
            removeNodeFlags(node, 128);
        }
    }

    private static void clearItem(int node) {
        if (isValid(node)) {
            focusedNode = -1;
            UiNode entry = nodes[slotIndex(node)];
            entry.targetX = -2;
            entry.targetY = -2;
            setNodeState(node, 4);
        }
    }

    private static void buildButtons(int rectKey, int[] dims, boolean horizontal, int scrollX, int scrollY) {
        int width = horizontal ? 17 : 23;
        int height = horizontal ? 23 : 17;
        boolean empty = false;
        int index = 0;
        // find the first free pair of arrow ids
        while (!empty) {
            int currentId = 50000 + index;
            if (!isValid(findSlot(currentId))) {
                empty = true;
            } else {
                index += 2;
            }
        }

        int primaryX = 0;
        int primaryY = 0;
        int secondaryX = 0;
        int secondaryY = 0;
        if (horizontal) {
            primaryX = dims[0] - width;
            // Horizontal arrows sit just outside the left and right edges, centred vertically.
            // Vertical arrows sit above the rect and below it, offset by half their height.
            primaryY = dims[1] + dims[3] / 2 - height / 2;
            secondaryX = dims[0] + dims[2];
            secondaryY = primaryY;
        } else {
            primaryX = dims[0] + dims[2] / 2 - height / 2;
            primaryY = dims[1] - width;
            secondaryX = primaryX;
            secondaryY = dims[1] + dims[3] + width / 2;
        }

        for (int side = 0; side < 2; side++) {
            int x;
            int y;
            if (horizontal) {
                x = side == 0 ? primaryX : secondaryX;
                y = primaryY;
            } else {
                x = primaryX;
                y = side == 0 ? primaryY : secondaryY;
            }
            int id = 50000 + index + side;
            int button = newTextNode(id, 0, "", x, y, width, height);
            setValue(button, 2, rectKey);
            setValue(button, 3, horizontal ? 1 : 0);
            setValue(button, 4, scrollX);
            setValue(button, 5, 0);
            // Value 6 holds the scroll direction: -1 for the first arrow, +1 for the second.
            setValue(button, 6, (side << 1) - 1);
            setValue(button, 7, 0);
            // Arrows get a priority one above scrollY, so they sort over the content they scroll.
            setPriority(button, scrollY + 1);
            setNodeSelected(button, 128, false);
        }
    }

    private static void clearRange(int fromId, int toId) {
        for (int id = fromId; id <= toId; id++) {
            clearItem(findSlot(id));
        }
    }

    private static void setRangeFlag(int fromId, int toId, boolean hidden) {
        for (int id = fromId; id <= toId; id++) {
            int node;
            if (isValid(node = findSlot(id))) {
                setHiddenState(node, hidden);
            }
        }
    }

    private static void setRootChildrenVisible(boolean visible) {
        int i = 0;
        // Children form a ring indexed modulo childCount. Each pass re-reads the count, so
        // visiting every child depends on it not changing while the loop runs.
        int child = nodes[slotIndex(0)].childCount > 0 ? nodes[slotIndex(0)].children[0] : -1;
        while (i < nodes[slotIndex(0)].childCount) {
            setHiddenState(child, !visible);
            int[] children = nodes[slotIndex(0)].children;
            i++;
            child = children[i % nodes[slotIndex(0)].childCount];
        }
    }

    /**
     * Recursion follows the child tree, so a cycle in the children would never end.
     */
    private static void setNodeFlagsRecursive(boolean set, int node) {
        if (set) {
            addNodeFlags(node, 128);
        } else {
            removeNodeFlags(node, 128);
        }
        int i = 0;
        int child = nodes[slotIndex(node)].childCount > 0 ? nodes[slotIndex(node)].children[0] : -1;
        while (i < nodes[slotIndex(node)].childCount) {
            setNodeFlagsRecursive(set, child);
            int[] children = nodes[slotIndex(node)].children;
            i++;
            child = children[i % nodes[slotIndex(node)].childCount];
        }
    }

    private static int nodeStateOf(int node) {
        if (isValid(node)) {
            return getNodeState(node);
        }
        // A handle that is not valid reports state 5, which callers treat as neither focused nor
        // pressed.
        return 5;
    }

    private static void drawNode(int node, int[] data, int pass, int x, int y, int width, int height) {
        if (currentScreen() == 0) {
            return;
        }
        // Non-zero passes only record the focus rect and draw nothing. focusRectValid stays set
        // until something outside this method clears it.
        if (pass != 0) {
            int state = nodeStateOf(node);
            boolean focused = false;
            if (getValue(node, 3) == 1 && (state == 1 || state == 2)) {
                focused = true;
            }
            if (focused) {
                focusRect[0] = x;
                focusRect[1] = y;
                focusRect[2] = width;
                focusRect[3] = height;
                focusRectValid = true;
            }
            // Node id 259 widens focusRect even when this node is not focused, so it can enlarge a
            // rect left over from an earlier node.
            if (getValue(node, 0) == 259) {
                growRect(focusRect, 5, 5);
            }
            if (focused && currentScreen() == 2003) {
                growRect(focusRect, 8, 8);
            }
            return;
        }
        drawRect[0] = x;
        drawRect[1] = y;
        drawRect[2] = width;
        drawRect[3] = height;
        switch (currentScreen()) {
            case 2003:
                drawHudNode(node, data, pass, x, y, width, height);
                break;
            case 2005:
                drawListNode(node, data, pass, x, y, width, height);
                break;
            case 2007:
                drawPanelNode(node, pass, x, y, width, height);
                break;
            case 2008:
                drawDialogNode(node, pass, x, y, width, height);
                break;
            case 2009:
                {
                    int[] rect = drawRect;
                    if (pass != 1) {
                        int id = getValue(node, 0);
                        int state = nodeStateOf(node);
                        boolean focused = false;
                        if (state == 1 || state == 2) {
                            focused = true;
                        }
                        if (id == 10) {
                            drawSpecialSlot(id);
                            break;
                        }
                        if (id < 10) {
                            drawSlot(id - 1, rect);
                            if (focused) {
                                drawHighlight(rect, 0);
                            }
                            break;
                        }
                        if (id >= 20 && id < 20 + entryCount + 1) {
                            drawEntry(node, id - 20, rect, focused);
                        }
                    }
                    break;
                }
            case 2012:
                {
                    int[] rect = drawRect;
                    if (pass == 0) {
                        if (node == headerNode) {
                            int savedX = clipX;
                            int savedY = clipY;
                            int savedW = clipWidth;
                            int savedH = clipHeight;
                            setClipRect(0, 0, 240, 320);
                            offsetRect(workRect, rect, 0, 0, 40, 16);
                            workRect[2] = roundWidth(workRect[2]);
                            drawBox(2128, workRect);
                            setClipRect(savedX, savedY, savedW, savedH);
                        }
                        if (node == footerNode) {
                            copyRect(footerRect, workRect);
                            drawBox(14, workRect);
                            layoutCell(footerRect, workRect, 1, 1, 4, 1);
                            drawText(5, texts[137], workRect, 0, 682);
                            int stars = starCount();
                            cellRect(footerRect, workRect, 4, 1);
                            drawText(5, new StringBuffer().append(stars).append("/3").toString(), workRect, 2048, 682);
                        }
                        int id;
                        if ((id = getValue(node, 0)) >= 50 && id < 60) {
                            int[] slotRect = rect;
                            int level = id - 50;
                            int savedX = clipX;
                            int savedY = clipY;
                            int savedW = clipWidth;
                            int savedH = clipHeight;
                            // The clip is narrowed by 5 pixels on each side of the current clip
                            // and restored below. Every early exit inside this block would need to
                            // restore it too.
                            setClipRect(clipX + 5, 0, clipWidth - 10, 320);
                            int labelHeight = fontHeight(4) + 2;
                            offsetRect(workRect, slotRect, 0, 0, -labelHeight, 0);
                            int textId;
                            int frameId;
                            if (level < 5) {
                                // levelStats holds 5 ints per level: index 1 is the score, 3 the
                                // best and 4 the medal.
                                int medal = levelStats[level * 5 + 4];
                                textId = medal + 104;
                                // Without flag 22 and the bonus unlock, every medal text is
                                // replaced by text 663.
                                if (!isFlagSet(22) || !bonusUnlocked) {
                                    textId = 663;
                                }
                                frameId = medal + 2276;
                                int[] box = workRect;
                                box[2] = frameWidth(frameId);
                                box[3] = frameHeight(frameId);
                                // Shifting left 11 and then right 12 halves the difference, which
                                // centres the frame box inside workRect.
                                box[0] = box[0] + (workRect[2] - box[2] << 11 >> 12);
                                box[1] = box[1] + (workRect[3] - box[3] << 11 >> 12);
                                int savedWidth = workRect[2];
                                workRect[2] = maxValue(72, textWidth(3, texts[120]));
                                offsetRect(workRect, workRect, 4, 4, 4, 8);
                                drawBox(2100, workRect);
                                workRect[2] = savedWidth;
                                offsetRect(workRect, slotRect, 0, 0, -labelHeight, 0);
                            } else {
                                textId = 133 + (level - 5);
                                frameId = 2110 + (level - 5);
                                drawCentered(2109, workRect);
                            }
                            drawFrameInRect(frameId, workRect, 2048, 2048);
                            // Scores show for the first 5 levels when the bonus is unlocked, and
                            // otherwise only for level 0.
                            if (level < (isFlagSet(22) && bonusUnlocked ? 5 : 1)) {
                                int top = slotRect[1];
                                int best = levelStats[level * 5 + 3];
                                int score = levelStats[level * 5 + 1];
                                drawNumberLeft(workRect[0], top + fontHeight(4) + 61, score);
                                drawNumberRight(workRect[0] + workRect[2], top + fontHeight(4) + 61, best);
                            }
                            drawText(4, texts[textId], slotRect, 2048, 0);
                            if (!isBitSet(unlockedBits, level)) {
                                drawStretched(2258, slotRect[0], slotRect[1], slotRect[2], slotRect[3]);
                            }
                            drawLevelBadge(level, slotRect[0] + (slotRect[2] >> 1), slotRect[1] + (slotRect[3] + labelHeight >> 1));
                            setClipRect(savedX, savedY, savedW, savedH);
                        } else if (id >= 0 && id < entryCount) {
                            drawSlotCard(id, rect);
                        } else if (id == 6) {
                            drawPanel(rect);
                            drawLabel(6, texts[454], rect);
                        } else if (id >= 1001 && id <= 1021) {
                            int state = nodeStateOf(node);
                            boolean focused = false;
                            if (state == 1 || state == 2) {
                                focused = true;
                            }
                            drawOptionRow(id, rect, focused);
                        } else if (id == 7) {
                            drawCentered(isBitSet(unlockedBits, currentLevel) ? 70 : 1992, rect);
                            drawCentered(2296, rect);
                        }
                        if (gameMode == 3) {
                            int iconX = rect[0];
                            int iconY = rect[1];
                            if (id == 100) {
                                drawIcon(71, iconX, iconY, 20, starCount() >= 3);
                                break;
                            }
                            if (id == 102) {
                                drawIcon(35, iconX, iconY, 20, starCount() >= 3);
                                break;
                            }
                            if (id == 101) {
                                drawIcon(34, iconX, iconY, 20, true);
                            }
                        }
                    }
                    break;
                }
            case 2065:
                {
                    if (getValue(node, 0) == 1) {
                        drawFrame(1961, 240, 320, 40, 2);
                        drawFrame(1962, x + 8, y + 10, 20, 0);
                    }
                    break;
                }
            default:
                break;
        }
        int id = getValue(node, 0);
        int target;
        if (!isValid(target = getValue(node, 2))) {
            return;
        }
        boolean showArrows;
        if (currentScreen() != 2012) {
            showArrows = true;
        } else {
            showArrows = findSlot(focusedId) == target;
            if (gameMode == 3 && (getValue(target, 0) == 28 || getValue(target, 0) == 29)) {
                showArrows = false;
            }
            if (getValue(target, 0) == 28 && entryCount < 2) {
                showArrows = false;
            }
        }
        // Arrows are hidden when screen 2008 is in sub-state 2, or when screen 2005 has no slot
        // selected.
        if ((currentScreen() != 2008 || subState != 2) && (currentScreen() != 2005 || selectedSlot == -1) && showArrows) {
            boolean atLimit = false;
            int scrolled = getValue(node, 2);
            int direction = getValue(node, 6);
            if (getValue(scrolled, 7) != 0) {
                int first = -1;
                int last = -1;
                int focusedChild = -1;
                int count = 0;
                int i = 0;
                int child = nodes[slotIndex(scrolled)].childCount > 0 ? nodes[slotIndex(scrolled)].children[0] : -1;
                while (i < nodes[slotIndex(scrolled)].childCount) {
                    if (count == 0) {
                        first = child;
                    }
                    if (getNodeState(child) == 1) {
                        focusedChild = child;
                    }
                    last = child;
                    count++;
                    int[] children = nodes[slotIndex(scrolled)].children;
                    i++;
                    child = children[i % nodes[slotIndex(scrolled)].childCount];
                }
                // An arrow hides when focus already sits on the first child (backward arrow) or
                // the last child (forward arrow).
                if (last != -1 && first != -1 && focusedChild != -1) {
                    if (direction < 0 && first == focusedChild) {
                        atLimit = true;
                    }
                    if (direction > 0 && last == focusedChild) {
                        atLimit = true;
                    }
                }
                int scrollPos = getScrollY(scrolled);
                int scrollStart = getAttribute(scrolled, 10);
                int scrollEnd = getAttribute(scrolled, 11);
                // It also hides once the scroll has passed the start or end bound for its
                // direction.
                if (direction < 0 && scrollPos >= scrollStart || direction > 0 && scrollPos <= scrollEnd) {
                    atLimit = true;
                }
            } else if (getAttribute(scrolled, 21) == 1) {
                // Otherwise it tests whether a step of 128 units in that direction would be
                // allowed.
                atLimit = !canScrollTo(scrolled, addOffset(getScrollPos(scrolled), direction << 7, 0, false));
            }
            if (!atLimit) {
                // Even ids are the first arrow of a pair and odd ids the second; only the first
                // three pairs are drawn.
                if (id == 50000 || id == 50002 || id == 50004) {
                    int horizontal = 0;
                    if (1 == getValue(node, 3)) {
                        horizontal = 1;
                    }
                    drawFrame(36, x, y, 20, 1 - horizontal);
                    return;
                }
                if (id == 50001 || id == 50003 || id == 50005) {
                    int horizontal = 0;
                    if (1 == getValue(node, 3)) {
                        horizontal = 1;
                    }
                    drawFrame(36, x, y, 20, horizontal + 3);
                }
            }
        }
    }

    private static void focusById(int id) {
        int node;
        if (isValid(node = findSlot(id))) {
            focusedId = id;
            focusNode(node);
        }
    }

    /**
     * This scans all 250 slots starting at slot 0 and returns the handle of the first used slot
     * whose value 0 equals id, or -1 if none matches.
     */
    private static int findSlot(int id) {
        int i = 0;
        int handle = nodes[0].handle;
        while (i < 250) {
            if (!nodes[i].free && getValue(handle, 0) == id) {
                return handle;
            }
            i++;
            handle = nodes[i % 250].handle;
        }
        return -1;
    }

    private static int drawBar(int width, boolean top, boolean visible, int progress, boolean selected) {
        fontHeight(3);
        if (currentScreen() == 2002) {
            fontHeight(3);
            fontHeight(7);
        }
        int barWidth = width - 104;
        int left = 240 - barWidth >> 1;
        int barY = top ? 0 : 285;
        int transform = top ? 5 : 0;
        // Progress is a 12-bit fraction of the 35-pixel bar height: 4096 moves the bar a full 35
        // pixels up, off the top edge.
        int offset = -(progress * 35 >> 12);
        if (visible) {
            graphics.setColor(0);
            graphics.fillRect(left, barY + offset, barWidth, 35);
            drawFrame(3, left, barY + offset, 24, transform);
            drawFrame(3, left + barWidth, barY + offset, 20, top ? 2 : 4);
        }
        return 0;
    }

    private static void drawGauge(int frame, int fillFrame, int x, int y, int length, int value, int max, boolean vertical, boolean reversed) {
        int piece = frame;
        int capSize = vertical ? frameHeight(frame) : frameWidth(frame);
        int thickness = vertical ? frameWidth(frame) : frameHeight(frame);
        int middle = length - (capSize << 1);
        // max must be non-zero. With length 100, value 30 and max 60, 50 pixels are filled.
        int filled = length * value / max;
        int pos = 0;
        // first pass draws the background, second pass the filled part
        for (int layer = 0; layer < 2; layer++) {
            if (layer == 1) {
                piece = fillFrame;
            }
            if (reversed) {
                // Reversed gauges start two frames later and step backward through them on the
                // vertical path.
                piece += 2;
            }
            for (int part = 0; part < 3; part++) {
                int size = part % 2 == 0 ? capSize : middle;
                // Only the fill layer is cut short at the filled length; a partly filled piece is
                // drawn at the remaining size.
                if (layer == 1 && filled < pos + size) {
                    size = filled - pos;
                }
                if (!vertical) {
                    fillTiled(piece++, x + pos, y, size, thickness);
                } else if (reversed) {
                    fillTiled(piece--, x, y + length - pos - size, thickness, size);
                } else {
                    fillTiled(piece++, x, y + pos, thickness, size);
                }
                pos += size;
                if (layer == 1 && filled <= pos) {
                    break;
                }
            }
            pos = 0;
        }
    }

    private static void drawHorizontalFrameInRect(int frame, int[] rect) {
        // Shifting by 2 places the frame a quarter of the spare height down, not centred.
        int frameY = rect[1] + (rect[3] - frameHeight(frame) >> 2);
        drawHorizontalFrame(frame, rect[0], frameY, rect[2]);
    }

    private static void drawHorizontalFrame(int frame, int x, int y, int width) {
        int capWidth = frameWidth(frame);
        int capHeight = frameHeight(frame);
        drawFrame(frame, x, y, 20, 0);
        // The middle piece is frame + 1 stretched between the two caps. It goes negative when
        // width is less than twice the cap width.
        drawStretched(frame + 1, x + capWidth, y, width - capWidth * 2, capHeight);
        drawFrame(frame + 2, x + width - capWidth, y, 20, 0);
    }

    private static void drawVerticalFrame(int frame, int x, int y, int height) {
        int capWidth = frameWidth(frame);
        int capHeight = frameHeight(frame);
        drawFrame(frame, x, y, 20, 0);
        drawStretched(frame + 1, x, y + capHeight, capWidth, height - capHeight * 2);
        drawFrame(frame + 2, x, y + height - capHeight, 20, 0);
    }
}
