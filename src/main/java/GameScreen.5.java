import java.io.DataOutputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas
implements Runnable {
    private static int[] crcTable;
    private static int currentLength;
    private static int chunkLength;
    private static byte[] IEND = "IEND".getBytes();
    private static byte[] IDAT = "IDAT".getBytes();
    private static byte[] CHARBUFFER = new byte[4096];
    private static int tileMapOriginY;
    private static int tileIndex;
    private static int tileMapOriginX;
    private static byte[] data;
    private static int soundVolume = 100;
    private static Font gameFont = Font.getFont(64, 1, 0);
    private static Font smallFont = Font.getFont(0, 0, 8);
    private static int keyState;
    private static int pressedKeyCode = -1;
    private static int releasedKeyCode = -1;
    private static Graphics screenGraphics = null;
    private static int frameCount;
    private static int frameDelay;
    private static boolean paused;
    private static boolean needsRepaint;
    private static byte[] resourceData;
    private static byte[] saveData;
    private static short[] stringTable;
    private static boolean soundEnabled;
    private static boolean vibrationEnabled;
    private static byte language;
    private static boolean running;
    private static boolean firstFrame = true;
    private static boolean[] keyFlags = new boolean[20];
    private static boolean loading;
    private static boolean debugMode = false;
    private static boolean exitRequested;
    private static DataOutputStream pngOutput;
    private static boolean navigationLocked;
    private static boolean navigationOverride;
    private static boolean dialogOpen;
    private static int focusMode;
    private static UiNode[] nodes;
    private static int nodeCount;
    private static int[] eventArgs;
    private static int nextNodeId;
    // Stack of unused slots in nodes
    private static int[] freeSlots;
    private static int freeSlotCount;
    private static int animStep;
    private static int modalNode;
    private static int selectionIndex;
    private static int pendingFocus;
    private static String statusText;
    private static short menuCursor;
    private static short menuTop;
    private static int[] tagNodes;
    private static int[] listSizes;
    private static int currentTag;
    // Rows of 7: screen, sub screen, tag, then the target tag for each of the four directions
    private static short[] navTable;
    private static int subScreen;
    private static int[] pageEntries;
    private static int dragNode;
    private static int scrollNode;
    private static int pageIndex;
    private static int stageCount;
    private static int listId;
    private static int tabIndex;
    private static int scrollTick;
    private static boolean inputBlocked;
    private static byte phase;

    private static void removeNode(int id, boolean parentRemoved) {
        // The removal event fires before any child is removed or the slot is released, so handlers
        // can still read the whole subtree.
        fireEvent(id, 131072);
        UiNode node = nodes[slotOf(id)];
        for (int i = 0; i < node.childCount; i++) {
            // Children are removed first and told their parent is going, so each child frees its
            // own slot without editing this node's child array while it is being walked.
            removeNode(node.children[i], true);
        }
        UiNode parent = nodes[slotOf(node.parentId)];
        // The parent lookup above runs before the -1 check, so slotOf(-1) is evaluated even for
        // the root; the unlink is skipped when the parent itself is being removed, since that
        // parent's child list is discarded anyway.
        if (node.parentId != -1 && !parentRemoved) {
            for (int i = 0; i < parent.childCount; i++) {
                if (parent.children[i] == id) {
                    for (int j = i; j < parent.childCount - 1; j++) {
                        parent.children[j] = parent.children[j + 1];
                    }
                    parent.childCount--;
                    break;
                }
            }
        }
        // The slot goes back on the free stack, and createNode hands out the most recently freed
        // slot next.
        freeSlots[freeSlotCount] = slotOf(id);
        freeSlotCount++;
        releaseNode(node);
        nodeCount--;
    }

    private static int childSlot(UiNode node, int index) {
        return slotOf(node.children[index]);
    }

    private static void setPriority(int id, int priority) {
        UiNode node = nodes[slotOf(id)];
        boolean raised = false;
        // Only a raised priority triggers a reorder; reorderInParent only moves a node toward the
        // front, so a lowered priority keeps its current position.
        if (priority > node.priority) {
            raised = true;
        }
        node.priority = priority;
        if (raised) {
            reorderInParent(id);
        }
    }

    // Moves the node forward among its siblings by priority, then does the same for each ancestor
    private static void reorderInParent(int id) {
        while (true) {
            UiNode node;
            if ((node = nodes[slotOf(id)]).parentId == -1) {
                return;
            }
            UiNode parent = nodes[slotOf(node.parentId)];
            int from = -1;
            for (int i = 0; i < parent.childCount; i++) {
                if (parent.children[i] == node.id) {
                    from = i;
                    break;
                }
            }
            int to = -1;
            // Scans back from the node's own index to the first sibling whose priority is strictly
            // higher; equal priorities do not pass each other, so among equals the earlier one
            // stays first.
            for (int i = from; i >= 0; i--) {
                if (i == 0 || nodes[slotOf(parent.children[i - 1])].priority > node.priority) {
                    to = i;
                    break;
                }
            }
            // Shifts the skipped siblings back one place to open the slot at index to; for
            // example, from 4 and to 1 moves entries 1..3 to 2..4.
            for (int i = from; i > to; i--) {
                parent.children[i] = parent.children[i - 1];
            }
            parent.children[to] = node.id;
            if (node.parentId == -1) {
                break;
            }
            // Climbs one level and repeats, so the parent is also moved forward among its own
            // siblings; the loop ends at the root, whose parentId is -1.
            id = node.parentId;
        }
    }

    private static void ensureTransform(UiNode node) {
        if (node.transform == null) {
            node.transform = new int[36];
            int[] t = node.transform;
            t[0] = t[1] = 0;
            t[2] = t[3] = 0;
            t[4] = t[5] = 0;
            t[6] = t[7] = 0;
            // Minimum and maximum sentinels at 8..11 and 28..29 mark bounds that have not been set
            // yet.
            t[11] = t[9] = Integer.MIN_VALUE;
            t[10] = t[8] = Integer.MAX_VALUE;
            t[28] = t[29] = Integer.MIN_VALUE;
            // 1024 and 256 are the starting values for these entries; animation positions in 0..3
            // use 7 fraction bits, as the >> 7 in findNearestChild shows.
            t[12] = 1024;
            t[13] = 1024;
            t[32] = 0;
            t[33] = 0;
            t[14] = 256;
            t[15] = 256;
            t[16] = 256;
            t[17] = 256;
            t[18] = 256;
            t[19] = 1024;
            t[20] = 1024;
            t[21] = 0;
            t[22] = 256;
            t[23] = 256;
        }
    }

    private static void setStateRecursive(int id, int state) {
        UiNode node = nodes[slotOf(id)];
        setState(id, state);
        for (int i = 0; i < node.childCount; i++) {
            setStateRecursive(node.children[i], state);
        }
    }

    private static void setEnabled(int id, boolean enabled) {
        if (!enabled) {
            setStateRecursive(id, 5);
            return;
        }
        if (getState(id) == 5) {
            setStateRecursive(id, 0);
        }
    }

    private static UiNode createNode(int type, int parentId) {
        // Takes the top of the free stack with no empty check, so creating a node when all 250
        // slots are in use fails on the array index.
        int slot = freeSlots[freeSlotCount - 1];
        freeSlotCount--;
        UiNode node;
        (node = nodes[slot]).free = false;
        node.id = nextNodeId++;
        node.parentId = parentId;
        node.types = null;
        node.typeCount = 0;
        node.handlers = null;
        node.handlerCount = 0;
        // types was nulled just above, so this always allocates a fresh array for the first type.
        if (node.types == null || node.typeCount >= node.types.length) {
            node.types = growArray(node.types);
        }
        node.types[node.typeCount] = type;
        node.typeCount++;
        node.name = null;
        node.priority = 0;
        node.height = 0;
        node.width = 0;
        node.y = 0;
        node.x = 0;
        node.value = 0;
        node.payload = null;
        node.flags = 831;
        node.color = 12520575;
        node.linkId = -1;
        node.transform = null;
        node.counter = 0;
        node.children = null;
        node.childCount = 0;
        node.vars = new int[24];
        nodeCount++;
        // Setting state to -1 first makes the setState(0) call below count as a change, so the new
        // node receives its state-change event.
        node.state = -1;
        setState(node.id, 0);
        if (parentId != -1) {
            UiNode parent = nodes[slotOf(parentId)];
            UiNode child = nodes[slotOf(node.id)];
            child.parentId = parent.id;
            // The child array grows only when full; growArray is called with null for a parent's
            // first child.
            if (parent.children == null || parent.childCount >= parent.children.length) {
                parent.children = growArray(parent.children);
            }
            parent.children[parent.childCount] = child.id;
            parent.childCount++;
        }
        // The creation event fires only after the node is linked into its parent.
        fireEvent(node.id, 1024);
        return node;
    }

    // anchor bits: 1 and 8 add half or all of the width, 2 and 0x20 half or all of the height
    private static int findNearestChild(int id, int x, int y, int anchor) {
        UiNode node;
        int originX = (node = nodes[slotOf(id)]).transform[0] >> 7;
        int originY = node.transform[1] >> 7;
        // Distances are squared and kept in longs so large offsets cannot overflow; a child
        // exactly 2147483647 or more away is never picked, and with no children the result is -1.
        long bestDistance = 2147483647L;
        int nearest = -1;
        for (int i = 0; i < node.childCount; i++) {
            UiNode child;
            int childX = (child = nodes[slotOf(node.children[i])]).x + layoutX(child.id, originX);
            int childY = child.y + layoutY(child.id, originY);
            if ((anchor & 1) != 0) {
                childX += child.width >> 1;
            }
            if ((anchor & 8) != 0) {
                childX += child.width;
            }
            if ((anchor & 2) != 0) {
                childY += child.height >> 1;
            }
            if ((anchor & 0x20) != 0) {
                childY += child.height;
            }
            long dx = childX - x;
            long dy = childY - y;
            long distance;
            if ((distance = dx * dx + dy * dy) < bestDistance) {
                bestDistance = distance;
                nearest = child.id;
            }
        }
        return nearest;
    }

    private static void setState(int id, int state) {
        if (id == -1) {
            return;
        }
        UiNode node;
        // State 4 is final: once a node reaches it, later state changes are ignored.
        if ((node = nodes[slotOf(id)]).state == 4) {
            return;
        }
        if (node.state != state) {
            int oldState = node.state;
            if (state == 4) {
                fireEvent(id, 2048);
            }
            if (state == 5) {
                fireEvent(id, 524288);
            } else if (node.state == 5) {
                fireEvent(id, 262144);
            }
            // Transitions into or out of state 3 fire none of the transition events below, but
            // still fire the generic change event at the end.
            if (state != 3 && node.state != 3) {
                if (node.state == 2) {
                    if (state == 0) {
                        fireEvent(id, 32);
                    }
                } else if (node.state == 0) {
                    if (state == 1) {
                        fireEvent(id, 4);
                    } else if (state == 2) {
                        fireEvent(id, 16);
                    }
                } else if (node.state == 1) {
                    if (state == 0) {
                        fireEvent(id, 8);
                    } else if (state == 2) {
                        fireEvent(id, 16);
                    }
                }
            }
            // Entering state 2 moves the node forward among siblings of higher or equal priority
            // before the new state is stored.
            if (state == 2) {
                reorderInParent(node.id);
            }
            node.state = state;
            // The generic change event receives the old and new state through eventArgs[0] and
            // eventArgs[1], and fires only for visible nodes.
            if (isVisible(id)) {
                eventArgs[0] = oldState;
                eventArgs[1] = state;
                fireEvent(id, 1048576);
            }
        }
    }

    private static int getState(int id) {
        if (id == -1) {
            return -1;
        }
        return nodes[slotOf(id)].state;
    }

    private static int getParent(int id) {
        if (id == -1) {
            // Unlike the other getters, a missing node reports parent 0, which is the root id.
            return 0;
        }
        return nodes[slotOf(id)].parentId;
    }

    private static int getX(int id) {
        if (id == -1) {
            return 0;
        }
        return nodes[slotOf(id)].x;
    }

    private static int getY(int id) {
        if (id == -1) {
            return 0;
        }
        return nodes[slotOf(id)].y;
    }

    private static int getWidth(int id) {
        if (id == -1) {
            return 0;
        }
        return nodes[slotOf(id)].width;
    }

    private static int getHeight(int id) {
        if (id == -1) {
            return 0;
        }
        return nodes[slotOf(id)].height;
    }

    // Mode 2 moves the focus by the key direction in args; the other modes give no layout override
    private static int resolveLayout(int id, int mode, int[] args) {
        if (id == -1) {
            return -1;
        }
        if (mode != 2) {
            return Integer.MIN_VALUE;
        }
        int stepX = args[0];
        int stepY = args[1];
        // Only the horizontal step is clamped to -1, 0 or 1; stepY keeps its raw sign and size.
        if (stepX > 0) {
            stepX = 1;
        } else if (stepX < 0) {
            stepX = -1;
        }
        if (currentScreen() == 2012 && id == 0) {
            return nodeForTag(29);
        }
        if (currentScreen() == 2008) {
            if (inputBlocked) {
                return id;
            }
            if (scrollTick > 12 && stepX > 0) {
                return id;
            }
        }
        if (getNodeInt(id, 1) == 1) {
            if (currentScreen() == 2008 && phase == 2 || currentScreen() == 2005 && dragNode != -1) {
                return id;
            }
            int moveX = args[0];
            int moveY = args[1];
            boolean scrolled;
            // Property 21 picks how a scrollable node handles keys: 2 moves horizontally, 3
            // vertically, by property 32792 per press; any other value jumps to a reachable child.
            switch (getProperty(id, 21)) {
                case 2:
                    if (moveX > 0) {
                        setPosition(id, getAnimX(id) - getProperty(id, 32792), getAnimY(id));
                    } else if (moveX < 0) {
                        setPosition(id, getAnimX(id) + getProperty(id, 32792), getAnimY(id));
                    }
                    scrolled = moveX != 0;
                    break;
                case 3:
                    if (moveY > 0) {
                        setPosition(id, getAnimX(id), getAnimY(id) - getProperty(id, 32792));
                    } else if (moveY < 0) {
                        setPosition(id, getAnimX(id), getAnimY(id) + getProperty(id, 32792));
                    }
                    scrolled = moveY != 0;
                    break;
                default: {
                    int target;
                    if ((target = findChildAt(getContentNode(id), moveX << 7, moveY << 7, false)) != -1 && canReach(id, target)) {
                        scrollIntoView(target, getProperty(id, 25), getProperty(id, 26), getProperty(id, 24));
                        scrolled = true;
                        break;
                    }
                    scrolled = false;
                    break;
                }
            }
            if (scrolled) {
                return id;
            }
        }
        if (stepY > 0 && currentScreen() == 2012 && tabIndex == 3) {
            int size = getListSize(listId);
            int tag;
            int next;
            // On the last list entry, pressing down leaves the list for tag 100 when that node is
            // visible; tags of list entries start at 1001.
            if ((tag = getNodeInt(id, 0)) >= size + 1001 - 1 && isVisible(next = nodeForTag(100))) {
                return next;
            }
        } else if (getNodeInt(id, 0) == 260 && currentScreen() == 2005) {
            // The page is clamped to the existing entries, and the strip only slides 60 pixels
            // when the page really changed.
            int page = clamp(pageIndex + stepX, 0, countEntries(pageEntries) - 1);
            if (stepX != 0 && pageIndex != page) {
                setPosition(nodeForTag(260), getAnimX(scrollNode) - stepX * 60, 0);
            }
            pageIndex = page;
            if (args[1] == 0) {
                return id;
            }
        }
        if (getNodeInt(id, 0) == 28 && currentScreen() == 2012) {
            if (stepY != 0) {
                currentTag = 29;
                return nodeForTag(29);
            }
            return id;
        } else if (getNodeInt(id, 0) == 29 && currentScreen() == 2012) {
            if (stepY != 0 && stageCount > 1) {
                currentTag = 28;
                return nodeForTag(28);
            }
            return id;
        } else if (currentScreen() == 2002) {
            if (!navigationOverride && navigationLocked) {
                return id;
            }
            int keyX = args[0];
            int keyY = args[1];
            int direction = -1;
            if (keyX != 0 && (currentScreen() == 2008 && phase == 2 || currentScreen() == 2005 && dragNode != -1)) {
                return id;
            }
            if (keyX != 0) {
                direction = keyX < 0 ? 0 : 1;
            } else if (keyY != 0) {
                direction = keyY < 0 ? 2 : 3;
            }
            int screen;
            // Key 19660801 is screen 300 with sub screen 1 packed as high and low 16 bits,
            // matching how navTable rows are searched; screen 2005 uses sub screen from subScreen.
            int key = (screen = currentScreen()) == 2002 ? 19660801
                    : screen == 2005 ? 0x10000 | subScreen & 0xFFFF : -1;
            int row = -1;
            if (key != -1) {
                int keyScreen = key >> 16;
                short keySub = (short) key;
                int tag = currentTag;
                for (int i = 0; i < navTable.length; i += 7) {
                    if (navTable[i] == keyScreen && navTable[i + 1] == keySub && navTable[i + 2] == tag) {
                        row = i;
                        break;
                    }
                }
            }
            if (row == -1) {
                return id;
            }
            short target;
            // In the table, -2 means no focus override for that direction and -1 keeps the focus
            // where it is.
            if ((target = navTable[row + 3 + direction]) == -2) {
                return Integer.MIN_VALUE;
            }
            if (target == -1) {
                return id;
            }
            if (currentScreen() == 2002 && (!isItemEnabled(target + 1456 - 1) || target == 7 || target == 8 || target == 9)) {
                // Pick the visible child of the root that lies most in the pressed direction
                int bestDot = -1;
                int bestDistance = Integer.MAX_VALUE;
                int best = -1;
                int fromX = getX(id) + getWidth(id) / 2;
                int fromY = getY(id) + getHeight(id) / 2;
                int visited = 0;
                // Walks the root's children exactly once, wrapping with the modulo; with no
                // children the loop never runs.
                int candidate = nodes[slotOf(0)].childCount > 0 ? nodes[slotOf(0)].children[0] : -1;
                while (visited < nodes[slotOf(0)].childCount) {
                    int left = getX(candidate);
                    int top = getY(candidate);
                    int width = getWidth(candidate);
                    int height = getHeight(candidate);
                    int centerX = left + width / 2;
                    int centerY = top + height / 2;
                    int dx = centerX - fromX;
                    int dy = centerY - fromY;
                    int distance = dx * dx + dy * dy;
                    int dot = dx * keyX + dy * keyY;
                    if (isVisible(candidate) && dot > 0) {
                        int tag = getNodeInt(candidate, 0);
                        // The first comparison divides by Integer.MAX_VALUE, giving a best score
                        // of 0, so any positive dot can win; distance is never 0 here because dot
                        // > 0 needs a nonzero offset.
                        int bestScore = bestDot * 100 / bestDistance;
                        // Score is the cosine-like ratio dot over squared distance times 100; for
                        // example, dx 10, dy 0 pressing right gives 10*100/100 = 10.
                        int score = dot * 100 / distance;
                        if (score > bestScore && candidate != id && (currentScreen() != 2002 || isItemEnabled(tag + 1456
                                - 1) && tag != 7 && tag != 8 && tag != 9)) {
                            best = candidate;
                            bestDot = dot;
                            bestDistance = distance;
                        }
                    }
                    int[] rootChildren = nodes[slotOf(0)].children;
                    visited++;
                    candidate = rootChildren[visited % nodes[slotOf(0)].childCount];
                }
                if (best != -1) {
                    currentTag = getNodeInt(best, 0);
                }
            } else {
                currentTag = target;
            }
            return nodeForTag(currentTag);
        }
        return Integer.MIN_VALUE;
    }

    private static int layoutX(int id, int fallback) {
        int resolved;
        if ((resolved = resolveLayout(id, 0, (int[]) null)) != Integer.MIN_VALUE) {
            fallback = resolved;
        }
        return fallback;
    }

    private static int layoutY(int id, int fallback) {
        int resolved;
        if ((resolved = resolveLayout(id, 1, (int[]) null)) != Integer.MIN_VALUE) {
            fallback = resolved;
        }
        return fallback;
    }

    // Blends the current and previous position by the animation step
    private static int getAnimX(int id) {
        UiNode node;
        if ((node = nodes[slotOf(id)]).transform == null) {
            return 0;
        }
        // animStep runs 0..16 in 128ths: at step 16 the weight is 128 and the current position in
        // slot 0 is used in full, at step 0 the previous position in slot 2 is used.
        long weight = ((long) animStep << 7) / 16L;
        // The shift by 14 removes both the 7 bits of the weight and the 7 fraction bits of the
        // stored position; for example, 1280 (10.0) at full weight gives 10.
        return (int) (node.transform[0] * weight + node.transform[2] * (128L - weight) >> 14);
    }

    private static int getAnimY(int id) {
        UiNode node;
        if ((node = nodes[slotOf(id)]).transform == null) {
            return 0;
        }
        long weight = ((long) animStep << 7) / 16L;
        return (int) (node.transform[1] * weight + node.transform[3] * (128L - weight) >> 14);
    }

    private static int toScreenX(int id, int x) {
        int parentId;
        for (; id != -1; id = parentId) {
            UiNode node = nodes[slotOf(id)];
            int offset = 0;
            if (node.parentId != -1) {
                // The offset comes from the parent's animated position unless resolveLayout
                // returns an override for this node.
                offset = layoutX(node.id, getAnimX(node.parentId));
            }
            parentId = node.parentId;
            x = x + node.x + offset;
        }
        return x;
    }

    private static int toScreenY(int id, int y) {
        int parentId;
        for (; id != -1; id = parentId) {
            UiNode node = nodes[slotOf(id)];
            int offset = 0;
            if (node.parentId != -1) {
                offset = layoutY(node.id, getAnimY(node.parentId));
            }
            parentId = node.parentId;
            y = y + node.y + offset;
        }
        return y;
    }

    private static void releaseNode(UiNode node) {
        if (node.children != null) {
            node.children = null;
        }
        if (node.types != null) {
            node.types = null;
            node.typeCount = 0;
        }
        if (node.vars != null) {
            node.vars = null;
        }
        if (node.transform != null) {
            node.transform = null;
        }
        if (node.name != null) {
            node.name = null;
        }
        node.free = true;
    }

    private static void setPendingFocus(int id) {
        pendingFocus = id;
        // Focus is applied at once only in focus mode 1 and when no modal node with flag 0x80 is
        // open; otherwise it stays pending.
        if (focusMode == 1 && pendingFocus != -1 && (modalNode == -1 || (nodes[slotOf(modalNode)].flags & 0x80) == 0)) {
            focusNode(pendingFocus);
        }
    }

    private static void resetNodes() {
        for (int i = 0; i < 250; i++) {
            releaseNode(nodes[i]);
        }
        freeSlotCount = 0;
        // Slots are pushed in descending order, so the first created node, the root, gets slot 0
        // and id 0.
        for (int i = 249; i >= 0; i--) {
            freeSlots[freeSlotCount] = i;
            freeSlotCount++;
        }
        nodeCount = 0;
        nextNodeId = 0;
        animStep = 0;
        UiNode root;
        UiNode rootNode = root = createNode(0, -1);
        root.y = 0;
        rootNode.x = 0;
        root.width = 240;
        root.height = 320;
        setNodeName(0, "ROOT");
        // Focus mode is switched to 1 only around the call, so clearing the pending focus applies
        // at once, then returns to 0.
        focusMode = 1;
        setPendingFocus(-1);
        focusMode = 0;
        setInputMode(1);
        modalNode = -1;
        focusNode(0);
        selectionIndex = 0;
        pendingFocus = -1;
    }

    private static void setNodeName(int id, String name) {
        nodes[slotOf(id)].name = new StringBuffer().append(name).toString();
    }

    private static String getNodeName(int id) {
        return nodes[slotOf(id)].name;
    }
}
