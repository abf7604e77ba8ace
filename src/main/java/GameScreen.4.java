import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {
    private static int[] intTable;
    private static int pngReadPos;
    private static int pngChunkLength;
    private static byte[] iendTag = "IEND".getBytes();
    private static byte[] idatTag = "IDAT".getBytes();
    private static byte[] chunkBuffer = new byte[4096];
    private static byte[] compressedData = new byte[196386];
    private static int compressedLength;
    private static boolean streamEnded;
    private static int bitBuffer;
    private static int bitCount;
    private static byte[] pixelData = new byte[196386];
    private static int pixelLength;
    private static int decodeIndex = 0;
    private static int decodeCount = 0;
    private static Object[] objectCache;
    private static boolean started = false;
    private static Font titleFont = Font.getFont(64, 1, 16);
    private static Font smallFont = Font.getFont(0, 0, 8);
    private static int textEffect;
    private static int currentState = -1;
    private static int pendingState;
    private static int previousState;
    private static int tickCount;
    private static int frameCount;
    private static int progressValue;
    private static boolean allowEdgeArrows;
    private static boolean altLayout;
    private static int activeScreen;
    private static byte[] optionFlags;
    private static byte[] saveData;
    private static short[] uiData;
    private static int[] layoutValues;
    private static boolean softKeyIconsEnabled;
    private static boolean paused3;
    private static int currentMenu;
    private static String[] stringTable = new String[697];
    private static boolean repaintPending;
    private static Graphics graphics;
    private static boolean overlayMode;
    private static boolean overlayMenu;
    private static boolean drawing;
    private static boolean loadingScreen;
    private static boolean scrollTextMode;
    private static boolean subMenuActive;
    private static int[] menuStack = new int[5];
    private static int[] visibleItems = new int[9];
    private static int menuDepth;
    private static int selectedItem;
    private static int itemCount;
    private static int menuType;
    private static int scrollValue;
    private static int visibleRows;
    private static int selectMode;
    private static Node[] nodes;
    private static int[] eventParams;
    private static int selectedNode;
    private static int hitNode;
    private static KeyBinding[] keyBindings;
    private static int keyBindingCount;
    private static int offsetRight;
    private static int offsetDown;
    private static int offsetLeft;
    private static int offsetUp;
    private static int scrollPosition;
    private static int lineCount;
    private static int areaX;
    private static int areaY;
    private static int areaWidth;
    private static int areaHeight;
    private static int textX;
    private static int textY;
    private static int topLine;
    private static int listX;
    private static int[] auxTable;

    private static void drawScrollArrows(boolean showUp, boolean showDown) {
        if (paused3) {
            return;
        }
        int stackEntry = 0;
        if (subMenuActive && menuDepth >= 0) {
            stackEntry = menuStack[menuDepth];
        }
        short menuId = uiData[5379 + stackEntry];
        boolean customArea = false;
        if ((uiData[menuId + 5305] & 0x8000) != 0) {
            customArea = true;
        }
        int x;
        int topY;
        int bottomY;
        // The fixed full-screen position is used unless the menu entry has the 0x8000 custom-area
        // bit or an overlay menu is showing; otherwise the arrows follow the current text area.
        if (!customArea && (!overlayMode || !overlayMenu && overlayMode)) {
            x = 120;
            topY = getTipY();
            bottomY = 320 - maxOf(getFontHeight(3), 26);
        } else {
            x = areaX + areaWidth / 2;
            topY = areaY;
            bottomY = topY + areaHeight;
        }
        if (showUp) {
            drawFrame(36, x, topY, 33, 1);
        }
        if (showDown) {
            drawFrame(36, x, bottomY, 17, 3);
        }
    }

    private static void drawSoftKeyLabels(int leftLabel, int rightLabel) {
        if (paused3) {
            return;
        }
        // An icon drawn in place of a label consumes it, so the text label is suppressed for that
        // side.
        if (drawHoveredItem(true, leftLabel)) {
            leftLabel = -1;
        }
        if (drawHoveredItem(false, rightLabel)) {
            rightLabel = -1;
        }
        textEffect = 0;
        graphics.setColor(8947848);
        if (leftLabel != -1) {
            drawText(3, stringTable[leftLabel], 3, 319, 36);
        }
        if (rightLabel != -1) {
            drawText(3, stringTable[rightLabel], 237, 319, 40);
        }
    }

    private static void renderScreen() {
        setClipRect(0, 0, 240, 320);
        if (scrollTextMode) {
            drawMenu();
            int textTop = textY;
            graphics.setColor(11184810);
            drawSelector(5, textX, textTop, scrollPosition >> 10);
            boolean canScrollUp = false;
            // Up is possible while any sub-line scroll remains even on the first line;
            // scrollPosition holds 10 fractional bits, hence the shift by 10 when drawing.
            if (topLine > 0 || scrollPosition > 0) {
                canScrollUp = true;
            }
            boolean canScrollDown = false;
            if (topLine < lineCount - 1) {
                canScrollDown = true;
            }
            drawScrollArrows(canScrollUp, canScrollDown);
            drawSoftKeyLabels(2, 3);
            return;
        }
        if (loadingScreen) {
            updateFrame(progressValue);
            paintScene();
            drawSoftKeyLabels(645, -1);
            return;
        }
        drawing = true;
        drawMenu();
        int y = getTipY();
        int leftLabel = -1;
        boolean canScrollUp = false;
        boolean canScrollDown = false;
        int rightLabel;
        if (menuDepth > 0) {
            rightLabel = 6;
        } else if (overlayMode) {
            rightLabel = -1;
        } else {
            rightLabel = 8;
        }
        switch (menuType) {
            case 0:
                for (int item = scrollValue; item < itemCount && item - scrollValue < visibleRows; item++) {
                    // Each menu item takes 4 shorts from offset 5391: type, option index, disabled
                    // flag and string id.
                    int entry = visibleItems[item] << 2;
                    short type = uiData[entry + 5391];
                    short option = uiData[5391 + (entry + 1)];
                    short disabled = uiData[5391 + (entry + 2)];
                    short textId = uiData[5391 + (entry + 3)];
                    String text = stringTable[textId];
                    int color = 16777215;
                    if (type == 4) {
                        String prefix = new StringBuffer().append(text).append(" : ").toString();
                        if (optionFlags[option] == 1) {
                            text = new StringBuffer().append(prefix).append(stringTable[10]).toString();
                        } else {
                            text = new StringBuffer().append(prefix).append(stringTable[11]).toString();
                        }
                    }
                    int x = 120;
                    if (type == 5) {
                        text = new StringBuffer().append(text).append(" : ").toString();
                        int textWidth = getTextWidth(5, text);
                        // Centres label plus 60-pixel bar as one block at x 120; the label is then
                        // centred on its own half. E.g. textWidth 40: barX 110, x 90.
                        int barX = 120 - (textWidth + 60 >> 1) + textWidth;
                        x = barX - (textWidth >> 1);
                        // Option 0 stands for the volume slider, whose level lives in
                        // optionFlags[2].
                        if (option == 0) {
                            drawProgressBar(barX, y, 60, getFontHeight(5), optionFlags[2]);
                        } else {
                            drawProgressBar(barX, y, 60, getFontHeight(5), optionFlags[option]);
                        }
                    }
                    if (disabled == 1) {
                        color = 5592405;
                    } else if (item == selectedItem) {
                        color = 8947848;
                        if (type == 4) {
                            leftLabel = 7;
                        } else if (type == 5) {
                            if (option == 0) {
                                int enabled = 0;
                                if (optionFlags[2] != 0) {
                                    enabled = 1;
                                }
                                // Picks string 10 or 11 by whether the option is currently
                                // non-zero.
                                leftLabel = enabled + 10;
                            } else {
                                int enabled = 0;
                                if (optionFlags[option] != 0) {
                                    enabled = 1;
                                }
                                leftLabel = enabled + 10;
                            }
                        } else {
                            leftLabel = 5;
                        }
                    }
                    textEffect = 0;
                    graphics.setColor(color);
                    drawText(item == selectedItem ? 6 : 5, text, x, y, 17);
                    if ((type == 5 || type == 6) && item == selectedItem) {
                        int labelWidth = getTextWidth(5,
                                new StringBuffer().append(stringTable[uiData[5391 + ((entry >> 2 << 2) + 3)]])
                                .append(type == 5 ? " : " : "").toString());
                        int extraWidth = 1;
                        if (type == 5) {
                            extraWidth = 60;
                        }
                        int rowY = y;
                        int totalWidth = labelWidth + extraWidth + 2 + 3;
                        if (!paused3) {
                            // left/right arrows around the selected adjustable item
                            int centerY = rowY + (getFontHeight(5) >> 1);
                            int halfHeight = getFontHeight(5) >> 1;
                            int halfWidth = totalWidth >> 1;
                            int leftX = 120 - halfWidth;
                            int rightX = halfWidth + 120;
                            // Arrow width is forced odd so the triangle tip sits on a whole pixel.
                            int arrowWidth = (halfHeight & 1) != 0 ? halfHeight : halfHeight + 1;
                            boolean clipped = false;
                            if (leftX - arrowWidth < 0) {
                                leftX = arrowWidth;
                                clipped = true;
                            }
                            if (rightX + arrowWidth >= 240) {
                                rightX = 240 - arrowWidth;
                                clipped = true;
                            }
                            // Arrows pushed in at the screen edge are drawn only if
                            // allowEdgeArrows is set.
                            if (!clipped || allowEdgeArrows) {
                                graphics.setColor(16777215);
                                DirectUtils.getDirectGraphics(graphics)
                                        .fillTriangle(leftX - 1, centerY - halfHeight, leftX - arrowWidth, centerY,
                                        leftX - 1, centerY + halfHeight, graphics.getColor() & 0xffffff | 0xff000000);
                                DirectUtils.getDirectGraphics(graphics)
                                        .fillTriangle(rightX + 1, centerY - halfHeight, rightX + arrowWidth, centerY,
                                        rightX + 1, centerY + halfHeight, graphics.getColor() & 0xffffff | 0xff000000);
                            }
                        }
                    }
                    y += getFontHeight(5);
                }
                if (scrollValue > 0) {
                    canScrollUp = true;
                }
                if (scrollValue < itemCount - visibleRows) {
                    canScrollDown = true;
                }
                drawScrollArrows(canScrollUp, canScrollDown);
                drawSoftKeyLabels(leftLabel, rightLabel);
                return;
            case 1:
                {
                    graphics.setColor(16777215);
                    drawSelector(5, 50, areaY, scrollPosition >> 10);
                    boolean upArrow = false;
                    if (topLine > 0 || scrollPosition > 0) {
                        upArrow = true;
                    }
                    boolean downArrow = false;
                    if (topLine < lineCount - 1) {
                        downArrow = true;
                    }
                    drawScrollArrows(upArrow, downArrow);
                    drawSoftKeyLabels(-1, rightLabel);
                    break;
                }
            case 5:
                for (int item = scrollValue; item < itemCount && item - scrollValue < visibleRows; item++) {
                    int entry = visibleItems[item] << 2;
                    short type = uiData[entry + 5391];
                    if (uiData[5391 + (entry + 2)] != 1 && item == selectedItem) {
                        if (type != 4 && type != 5) {
                            leftLabel = 5;
                        } else {
                            leftLabel = 7;
                        }
                    }
                    int index = entry >> 2;
                    int rowY = y;
                    int x = listX;
                    String text = stringTable[uiData[5391 + ((index << 2) + 3)]];
                    if (uiData[5391 + (index << 2)] == 5) {
                        getTextWidth(5, text);
                        drawProgressBar(120, rowY, 60, getFontHeight(5), optionFlags[2]);
                    }
                    if (uiData[5391 + (index << 2)] == 4) {
                        String withLabel = replacePlaceholder(stringTable[43], text, 1);
                        text = replacePlaceholder(withLabel,
                                optionFlags[uiData[5391 + ((index << 2) + 1)]] == 1 ? stringTable[10] : stringTable[11], 2);
                    }
                    int font;
                    // The highlight tile is drawn before the text so the text stays on top of it.
                    if (index != visibleItems[selectedItem]) {
                        font = 5;
                    } else {
                        drawTile(62, x - 5, rowY + (getFontHeight(6) - 20 >> 1), getTextWidth(6, text) + 10);
                        font = 6;
                    }
                    drawText(font, text, x, rowY, 20);
                    y += getScaledSpacing();
                }
                if (scrollValue > 0) {
                    canScrollUp = true;
                }
                if (scrollValue < itemCount - visibleRows) {
                    canScrollDown = true;
                }
                drawScrollArrows(canScrollUp, canScrollDown);
                drawSoftKeyLabels(leftLabel, rightLabel);
                return;
            default:
                break;
        }
    }

    private static boolean drawHoveredItem(boolean leftSide, int labelId) {
        int icon = -1;
        if (softKeyIconsEnabled) {
            int found = getSoftKeyIcon(labelId);
            if (found != -1) {
                icon = found;
            }
        }
        if (icon == -1) {
            return false;
        }
        int anchor = leftSide ? 36 : 40;
        int x = 1;
        // Anchor 40 has the RIGHT bit set, so the right-side icon is pinned at x 239; the left one
        // stays at x 1.
        if ((anchor & 0xd) == 8) {
            x = 239;
        }
        drawFrame(icon, x, 319, anchor, 0);
        return true;
    }

    private static void adjustVolume(int setting, int direction) {
        if (setting == 0) {
            byte previous = optionFlags[2];
            if (direction == 100) {
                if (optionFlags[2] > 0) {
                    optionFlags[2] = 0;
                } else {
                    optionFlags[2] = 64;
                }
            } else if (direction > 0) {
                // Stepping past 64 wraps to 0 and below 0 wraps to 64, so the volume cycles
                // through nine levels in steps of 8. Direction 100 toggles between mute and full.
                if ((optionFlags[2] += 8) > 64) {
                    optionFlags[2] = 0;
                }
            } else if ((optionFlags[2] -= 8) < 0) {
                optionFlags[2] = 64;
            }
            if (optionFlags[2] == 0) {
                optionFlags[0] = 0;
            } else {
                // Sounds are loaded whenever the volume is non-zero, so muting and then unmuting
                // loads them again.
                optionFlags[0] = 1;
                loadSounds();
            }
            // The intro cue only plays when sound switches between off and on, not on each volume
            // step.
            if (optionFlags[2] == 0 && previous != 0 || optionFlags[2] != 0 && previous == 0) {
                maybePlayIntro(2);
            }
            setVolume(optionFlags[2]);
        }
    }

    private static void drawProgressBar(int x, int y, int width, int height, int level) {
        int step = (width << 8) / 8;
        for (int segment = 0; segment < 8; segment++) {
            // Maps a 0..64 level onto 8 lit segments; e.g. level 24 gives 24*8/64 = 3 lit
            // segments. Segment width is kept in 8.8 fixed point.
            if (level << 3 >> 6 > segment) {
                graphics.setColor(-1);
            } else {
                graphics.setColor(-12303292);
            }
            graphics.fillRect(x + segment * (step >> 8), y + 1, (step >> 8) - 1, height - 2);
        }
    }

    private static int[] growIntArray(int[] values) {
        int[] grown;
        if (values != null) {
            // Doubles capacity and copies the old contents; a null array starts at 8 slots.
            grown = new int[values.length << 1];
            for (int i = 0; i < values.length; i++) {
                grown[i] = values[i];
            }
            return grown;
        }
        grown = new int[8];
        return grown;
    }

    private static int roundToNearestMultiple(int value, int step) {
        // For negative values the remainder is taken upward so it lands in [0, step); e.g. value
        // -7, step 5: remainder 3, result -5.
        int remainder = value >= 0 ? value % step : value - step * ((value + 1) / step - 1);
        // Ties round up: value 5, step 10 gives remainder 5, 10 < 10 fails, so the result is 10.
        if (remainder * 2 < step) {
            return value - remainder;
        }
        return value - remainder + step;
    }

    private static int findNodeIndex(int id) {
        // Node ids hash into a 250-slot table by id % 250; the search walks down from the home
        // slot first, then up from the slot above it, skipping removed entries. Returns -1 if no
        // live node has this id.
        for (int i = id % 250; i >= 0; i--) {
            if (!nodes[i].removed && nodes[i].id == id) {
                return i;
            }
        }
        for (int i = id % 250 + 1; i < 250; i++) {
            if (!nodes[i].removed && nodes[i].id == id) {
                return i;
            }
        }
        return -1;
    }

    private static void setSelectedNode(int nodeId) {
        // Clears state 1 on the old selection and on every ancestor still in state 1 before
        // marking the new chain, so only one path is ever highlighted.
        if (isValid(selectedNode) && selectedNode != -1) {
            int previous = selectedNode;
            setNodeState(previous, 0);
            for (int parent = nodes[findNodeIndex(previous)].parent; parent != -1; parent = nodes[findNodeIndex(parent)].parent) {
                if (getNodeState(parent) == 1) {
                    setNodeState(parent, 0);
                }
            }
        }
        // Only nodes with flag 0x80 that are not special types get marked; selectedNode is still
        // updated for any other id, including -1.
        if (nodeId != -1 && (nodes[findNodeIndex(nodeId)].flags & 0x80) != 0 && !isSpecialType(nodeId)) {
            setNodeState(nodeId, 1);
            for (int parent = nodes[findNodeIndex(nodeId)].parent; parent != -1; parent = nodes[findNodeIndex(parent)].parent) {
                if (getNodeState(parent) == 0) {
                    setNodeState(parent, 1);
                }
            }
        }
        selectedNode = nodeId;
    }

    private static int findNodeAt(int startId, int dx, int dy, boolean fallbackToRoot) {
        // fallbackToRoot is not forwarded; this overload always searches without wrap-around and
        // with no required flags.
        return findNodeAtWithDepth(startId, dx, dy, false, 0);
    }

    private static int findNodeAtWithDepth(int startId, int dx, int dy, boolean fallbackToRoot, int requiredFlags) {
        Node start = nodes[findNodeIndex(startId)];
        int px = start.width >> 1;
        int py = start.height >> 1;
        int found = -1;
        // Walks up the parent chain until a hit is found; px/py accumulate each level's offset so
        // the probe point stays in the next parent's coordinates.
        for (int id = startId; found == -1 && id != -1; id = nodes[findNodeIndex(id)].parent) {
            found = findHitNode(id, px, py, dx, dy, requiredFlags);
            px += nodes[findNodeIndex(id)].x;
            py += nodes[findNodeIndex(id)].y;
        }
        if (fallbackToRoot && found == -1) {
            // restart from the root's edge opposite to the movement direction
            Node root = nodes[findNodeIndex(0)];
            int backX = -dx;
            int backY = -dy;
            int edgeX = px;
            int edgeY = py;
            if (backX < 0) {
                edgeX = root.x;
            }
            if (backX > 0) {
                edgeX = root.x + root.width;
            }
            if (backY < 0) {
                edgeY = root.y;
            }
            if (backY > 0) {
                edgeY = root.y + root.height;
            }
            // Projects the start point along the movement line onto the chosen root edge, so the
            // wrap-around search keeps the same row or column. The dy form runs before the dx
            // form, and the dx form reuses the adjusted edgeX.
            if (dy != 0) {
                edgeX = (dx * (edgeY - py) + px * dy) / dy;
            }
            if (dx != 0) {
                edgeY = (dy * (edgeX - px) + py * dx) / dx;
            }
            found = findHitNode(0, edgeX, edgeY, dx, dy, requiredFlags);
        }
        return found;
    }

    private static void nudgeSelectedNode(int dx, int dy) {
        if (selectedNode == -1) {
            return;
        }
        int lengthSq = dx * dx + dy * dy;
        int root = 0;
        int shift = 0;
        // Shrinks the squared length by 4 per step until it is below 32768, so every candidate
        // squared in the 16-bit root search stays inside int range; the root is scaled back by the
        // same shift afterwards.
        while (lengthSq >= 32768) {
            lengthSq >>= 2;
            shift++;
        }
        // integer square root, one bit at a time
        for (int bit = 15; bit >= 0; bit--) {
            int candidate;
            if ((candidate = root | 1 << bit) * candidate <= lengthSq) {
                root |= candidate;
            }
        }
        int length = root << shift;
        // Unit direction in 1/128 fixed point; e.g. dx 1, dy 0 gives length 1 and unitX 128. A
        // zero vector would divide by zero, so callers pass a non-zero step.
        int unitX = (dx << 7) / length;
        int unitY = (dy << 7) / length;
        Node current = nodes[findNodeIndex(selectedNode)];
        eventParams[0] = unitX;
        eventParams[1] = unitY;
        applySpriteFlags(current.id, 2097152);
        int target;
        if (selectedNode == -1) {
            target = -1;
        } else {
            int[] direction = new int[2];
            direction[0] = unitX;
            direction[1] = unitY;
            target = findDirectionalTarget(selectedNode, 2, direction);
        }
        // Integer.MIN_VALUE from the directional lookup means no explicit target was found; only
        // then does the geometric search run, limited to nodes carrying flag 0x80.
        if (target != Integer.MIN_VALUE) {
            setSelectedNode(target);
            return;
        }
        int hitId;
        if ((hitId = findNodeAtWithDepth(selectedNode, unitX, unitY, true, 128)) != -1) {
            setSelectedNode(hitId);
        }
    }

    private static void clampNodeInParent(int nodeId) {
        Node node;
        // Climbs the tree and, at each level, retargets the parent so that applying its velocity
        // would not push this node outside the parent's bounds. Integer.MIN_VALUE leaves that axis
        // unchanged. Stops at the first parent with no velocity.
        for (; (node = nodes[findNodeIndex(nodeId)]).parent != -1; nodeId = node.parent) {
            Node parent = nodes[findNodeIndex(node.parent)];
            if (parent.velocity == null) {
                return;
            }
            int moveX = adjustedX(node.id, parent.velocity[0] >> 7);
            int moveY = adjustedY(node.id, parent.velocity[1] >> 7);
            if (node.x + moveX < 0) {
                setTarget(node.parent, -node.x, Integer.MIN_VALUE);
            } else if (node.x + node.width + moveX > parent.width) {
                setTarget(node.parent, parent.width - node.width - node.x, Integer.MIN_VALUE);
            }
            if (node.y + moveY < 0) {
                setTarget(node.parent, Integer.MIN_VALUE, -node.y);
            } else if (node.y + node.height + moveY > parent.height) {
                setTarget(node.parent, Integer.MIN_VALUE, parent.height - node.height - node.y);
            }
        }
    }

    private static void handleNavigationKeys(int key, boolean pressed) {
        if (pressed) {
            boolean handled = false;
            // Every matching binding runs, not just the first; the arrow and fire defaults only
            // apply when none consumed the key. A binding only fires after tickCount passes its
            // minTick.
            for (int i = 0; i < keyBindingCount; i++) {
                if (matchesKey(key, keyBindings[i].keyCode) && isValid(keyBindings[i].targetNode)
                        && tickCount > keyBindings[i].minTick) {
                    int target = keyBindings[i].targetNode;
                    int action = keyBindings[i].action;
                    boolean consumed;
                    if (isSpecialType(target)) {
                        consumed = false;
                    } else {
                        switch (action) {
                            case 0:
                                if (selectMode == 1) {
                                    setSelectedNode(target);
                                }
                                break;
                            case 1:
                                eventParams[2] = getNodeWidth(target) >> 1;
                                eventParams[3] = getNodeHeight(target) >> 1;
                                applySpriteFlags(target, 64);
                                break;
                            default:
                                break;
                        }
                        consumed = true;
                    }
                    if (consumed) {
                        handled = true;
                    }
                }
            }
            if (!handled) {
                if (matchesKey(key, 131074)) {
                    nudgeSelectedNode(0, 1);
                }
                if (matchesKey(key, 131072)) {
                    nudgeSelectedNode(0, -1);
                }
                if (matchesKey(key, 131076)) {
                    nudgeSelectedNode(-1, 0);
                }
                if (matchesKey(key, 131078)) {
                    nudgeSelectedNode(1, 0);
                }
                if (matchesKey(key, 196616)) {
                    applySpriteFlags(selectedNode, 64);
                }
            }
        }
    }

    private static int findHitNode(int parentId, int px, int py, int dx, int dy, int requiredFlags) {
        hitNode = -1;
        findHitNodeInChildren(parentId, px, py, dx, dy, requiredFlags, Integer.MIN_VALUE);
        return hitNode;
    }

    /**
     * Recursive search returning the best score so far; the winning child id is left in hitNode,
     * which findHitNode resets to -1 first.
     */
    private static int findHitNodeInChildren(int parentId, int px, int py, int dx, int dy, int requiredFlags, int bestScore) {
        Node parent = nodes[findNodeIndex(parentId)];
        if (parent.velocity != null) {
            adjustedX(parentId, parent.velocity[0] >> 7);
            adjustedY(parentId, parent.velocity[1] >> 7);
        }
        for (int childIndex = 0; childIndex < parent.childCount; childIndex++) {
            Node child = nodes[findNodeIndex(parent.children[childIndex])];
            // The selected node and special-type nodes are never candidates, so a move cannot land
            // back on the start.
            if (child.id != selectedNode && !isSpecialType(child.id)) {
                int left = child.x;
                int top = child.y;
                int width = child.width;
                int height = child.height;
                int right = left + width;
                int centerX = left + (width >> 1);
                int centerY = top + (height >> 1);
                if ((child.flags & requiredFlags) != requiredFlags) {
                    // not selectable itself: search inside it, in its own coordinates
                    computeBounds(child.id);
                    int padX = 0;
                    int padY = 0;
                    if ((dy < 0 ? -dy : dy) > (dx < 0 ? -dx : dx)) {
                        if (dy > 0) {
                            padY = 0 + offsetDown;
                        } else {
                            padY = 0 + offsetUp;
                        }
                    } else if (dx > 0) {
                        padX = 0 + offsetRight;
                    } else {
                        padX = 0 + offsetLeft;
                    }
                    bestScore = findHitNodeInChildren(child.id, px - left + padX, py - top + padY, dx, dy, requiredFlags, bestScore);
                } else {
                    int relX = px - centerX;
                    int relY = py - centerY;
                    if (relX != 0 || relY != 0) {
                        int cornerX = right - centerX;
                        int cornerY = top - centerY;
                        // which side of the child's diagonals the point lies on
                        boolean pastDiagonal = cornerX * relY < cornerY * relX;
                        boolean pastAntiDiagonal = cornerX * relY < -cornerY * relX;
                        boolean inDirection = pastDiagonal && pastAntiDiagonal ? dy > 0
                                : !pastDiagonal && !pastAntiDiagonal ? dy < 0
                                : pastDiagonal && !pastAntiDiagonal ? dx > 0 : dx < 0;
                        if (inDirection) {
                            int toX = -relX;
                            int toY = -relY;
                            int distanceSq = toX * toX + toY * toY;
                            if (distanceSq != 0) {
                                // Score is the dot product of the direction with the vector to the
                                // child, divided by the squared distance and scaled by 128, so
                                // nearer and better-aligned children score higher. Negative scores
                                // are rejected.
                                int score = ((toX * dx + toY * dy) << 7) / distanceSq;
                                if (score >= 0 && score > bestScore) {
                                    bestScore = score;
                                    hitNode = child.id;
                                }
                            }
                        }
                    }
                }
            }
        }
        return bestScore;
    }

    private static void setNodeSelected(int nodeId, int extra, boolean selected) {
        if (selected) {
            addNodeFlags(nodeId, 128);
            return;
        }
        removeNodeFlags(nodeId, 128);
    }

    private static void addNodeFlags(int nodeId, int flags) {
        Node node = nodes[findNodeIndex(nodeId)];
        node.flags |= flags;
    }

    private static void removeNodeFlags(int nodeId, int flags) {
        Node node = nodes[findNodeIndex(nodeId)];
        node.flags &= ~flags;
    }

    private static void removeNodeMask(int nodeId, int mask) {
        Node node = nodes[findNodeIndex(nodeId)];
        node.stateFlags &= ~mask;
    }

    private static void addNodeMask(int nodeId, int mask) {
        Node node = nodes[findNodeIndex(nodeId)];
        if ((mask & 0x7380) != 0) {
            resetLayoutDefaults(node);
        }
        node.stateFlags |= mask;
    }
}
