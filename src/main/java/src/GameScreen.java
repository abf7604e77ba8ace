import java.io.DataInputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {

    private static int[] pixelBuffer;
    private static int bufferCount;
    private static int frameCounter;
    private static int chunkLength;
    private static byte[] iendTag = "IEND".getBytes();
    private static byte[] idatTag = "IDAT".getBytes();
    private static byte[] readBuffer = new byte[4096];
    private static byte[] imageBuffer = new byte[196386];
    private static int currentSprite;
    private static int bufferOffset;
    private static int paused2 = 0;
    private static boolean paused1 = false;
    private static Font largeFont = Font.getFont(64, 1, 16);
    private static Font smallFont = Font.getFont(0, 0, 8);
    private static int lastCommand = -1;
    private static Graphics lastGraphics = null;
    private static int clipX;
    private static int clipY;
    private static int clipWidth;
    private static int clipHeight;
    private static int elapsedTicks;
    private static int blinkTime;
    private static int cameraY;
    private static short[] codeTable;
    private static boolean dirty2;
    private static boolean hasPendingHit;
    private static byte currentMode;
    private static boolean paused3;
    private static boolean active = true;
    private static DataInputStream dataStream;
    private static boolean[] keyQueued = new boolean[20];
    private static boolean active2;
    private static boolean gameOver;
    private static int cameraX;
    private static Bone[] nodes;
    private static int bonus2;
    private static int activeAnim;
    private static int blinkCount;
    private static int barLimit;

    // Appends zero entries to the node's item list, then stores the value at the given index.
    private static void setValue(int id, int index, int value) {
        // A negative index skips the growth loop. The store below then throws
        // ArrayIndexOutOfBoundsException.
        if (index >= 0) {
            // The loop runs index + 1 times regardless of the current itemCount. A write to slot 3
            // appends four zeros, even if slots already exist.
            for (int i = 0; i <= index; i++) {
                if (nodes[findNodeIndex(id)].items == null || nodes[findNodeIndex(id)].itemCount >= nodes[findNodeIndex(id)].items.length) {
                    nodes[findNodeIndex(id)].items = growIntArray(nodes[findNodeIndex(id)].items);
                }
                nodes[findNodeIndex(id)].items[nodes[findNodeIndex(id)].itemCount] = 0;
                nodes[findNodeIndex(id)].itemCount++;
            }
        }
        nodes[findNodeIndex(id)].items[index] = value;
    }

    private static int getValue(int id, int index) {
        return nodes[findNodeIndex(id)].items[index];
    }

    private static void drawSprite(Bone bone) {
        if ((bone.flags & 1) != 0) {
            int savedClipX = clipX;
            int savedClipY = clipY;
            int savedClipWidth = clipWidth;
            int savedClipHeight = clipHeight;
            int originX = sumAbsoluteX(bone.id, 0);
            int originY = sumAbsoluteY(bone.id, 0);
            if ((bone.flags & 64) != 0) {
                paintItem(bone.id, bone.items, 0, originX, originY, bone.width, bone.height);
            }
            int w = bone.width + 1;
            int h = bone.height + 1;
            // Children are clipped to the intersection of this node's area and the current clip.
            int left = originX;
            int top = originY;
            int rightEdge = originX + w;
            int bottomEdge = originY + h;
            int right = clipX + clipWidth;
            int bottom = clipY + clipHeight;
            if (originX < clipX) {
                left = clipX;
            }
            if (rightEdge > right) {
                rightEdge = right;
            }
            if (originY < clipY) {
                top = clipY;
            }
            if (bottomEdge > bottom) {
                bottomEdge = bottom;
            }
            // The width or height can go negative when there is no overlap.
            setClipRect(left, top, rightEdge - left, bottomEdge - top);
            // Children are drawn last to first, so index 0 ends up on top.
            for (int k = bone.childCount - 1; k >= 0; k--) {
                drawSprite(nodes[childIdAt(bone, k)]);
            }
            setClipRect(savedClipX, savedClipY, savedClipWidth, savedClipHeight);
            if ((bone.flags & 64) != 0) {
                paintItem(bone.id, bone.items, 1, originX, originY, bone.width, bone.height);
            }
        }
    }

    // Removes the first node whose timer has run out.
    private static void processNext() {
        // This scans the 250 slots starting at slot 0. A nextTime of -1 means no timer and -2
        // means expire immediately. At most one node is removed per call.
        int index = 0;
        int id = nodes[0].id;
        while (index < 250) {
            Bone bone;
            if (!nodes[index].removed && (bone = nodes[findNodeIndex(id)]).nextTime != -1) {
                if (elapsedTicks - bone.nextTime >= bone.interval || bone.nextTime == -2) {
                    removeNode(bone.id, false);
                    return;
                }
            }
            index++;
            id = nodes[index % 250].id;
        }
    }

    private static void updateFlags(Bone bone) {
        // Expired nodes are removed both before and after the subtree walk. If this node itself
        // was removed, its flags and children are skipped.
        processNext();
        if (bone.removed) {
            return;
        }
        Bone current = bone;
        if (bone.attrs != null) {
            int fastX = 0;
            if ((getOffsetX(current.id) < 0 ? -getOffsetX(current.id) : getOffsetX(current.id)) >= 64 || getNodeState(current.id) == 3) {
                fastX = 1;
            }
            int movingX = fastX;
            int fastY = 0;
            if ((getSpriteFlag(current.id) < 0 ? -getSpriteFlag(current.id) : getSpriteFlag(current.id)) >= 64 || getNodeState(current.id) == 3) {
                fastY = 1;
            }
            int movingY = fastY;
            int moving = 0;
            if (movingX != 0 || movingY != 0) {
                moving = 1;
            }
            int isMoving = moving;
            int wasFlagged = 0;
            if ((current.flagBits & 1) != 0) {
                wasFlagged = 1;
            }
            int flagged = wasFlagged;
            // Event 8388608 fires once, on the frame a node goes from moving to still. Bit 1 of
            // flagBits remembers the previous frame's moving state.
            if (isMoving == 0 && flagged != 0) {
                applySpriteFlags(current.id, 8388608);
            }
            current.flagBits &= ~1;
            if (isMoving != 0) {
                current.flagBits |= 1;
            }
        }
        for (int i = 0; i < bone.childCount; i++) {
            updateFlags(nodes[childIdAt(bone, i)]);
        }
        processNext();
    }

    private static void computeBounds(int id) {
        // This computes the union of the children's rectangles into bonus2/activeAnim (minimum
        // left/top) and blinkCount/barLimit (maximum right/bottom). With no children they stay at
        // MAX_VALUE and MIN_VALUE.
        bonus2 = Integer.MAX_VALUE;
        activeAnim = Integer.MAX_VALUE;
        blinkCount = Integer.MIN_VALUE;
        barLimit = Integer.MIN_VALUE;
        Bone bone = nodes[findNodeIndex(id)];
        for (int i = 0; i < bone.childCount; i++) {
            Bone child = nodes[findNodeIndex(bone.children[i])];
            if (bonus2 > child.left) {
                bonus2 = child.left;
            }
            if (activeAnim > child.top) {
                activeAnim = child.top;
            }
            if (blinkCount < child.left + child.width) {
                blinkCount = child.left + child.width;
            }
            if (barLimit < child.top + child.height) {
                barLimit = child.top + child.height;
            }
        }
    }

    private static void drawRoot() {
        drawSprite(nodes[0]);
    }

    private static int newNode(int parentId, int index, int left, int top, int width, int height, boolean hasItems) {
        Bone node;
        (node = allocNode(parentId, index)).left = left;
        node.top = top;
        node.width = width;
        node.height = height;
        if (hasItems) {
            node.flags |= 64;
        }
        return node.id;
    }

    private static int newTextNode(int parentId, int index, String text, int left, int top, int width, int height) {
        int id;
        // A text node always has item painting enabled (flag 64) and is marked with flag 128.
        setNodeText(id = newNode(parentId, index, left, top, width, height, true), text);
        addNodeFlags(id, 128);
        return id;
    }

    private static boolean isSpecialType(int id) {
        int state = getNodeState(id);
        boolean result = false;
        if (state == 5 || state == 4) {
            result = true;
        }
        return result;
    }

    private static void setLimits(int id, int minX, int minY, int maxX, int maxY) {
        Bone bone;
        // Limits take whole units. updatePhysics shifts them into fixed point.
        resetLayoutDefaults(bone = nodes[findNodeIndex(id)]);
        bone.attrs[8] = maxX;
        bone.attrs[10] = maxY;
        bone.attrs[9] = minX;
        bone.attrs[11] = minY;
    }

    private static boolean isValid(int id) {
        boolean result = false;
        if (findNodeIndex(id) != -1) {
            result = true;
        }
        return result;
    }

    private static int getCount() {
        return cameraX;
    }

    // Attribute ids with bit 0x8000 set are read and written as whole units (7 fractional bits).
    private static void setAttribute(int id, int attr, int value) {
        if ((attr & 0x8000) != 0) {
            attr &= ~0x8000;
            // Shifting left by 7 converts whole units to fixed point. For example, 5 becomes 640.
            value <<= 7;
        }
        resetLayoutDefaults(nodes[findNodeIndex(id)]);
        nodes[findNodeIndex(id)].attrs[attr] = value;
    }

    private static int getAttribute(int id, int attr) {
        resetLayoutDefaults(nodes[findNodeIndex(id)]);
        if ((attr & 0x8000) != 0) {
            // The arithmetic shift rounds toward negative infinity. For example, -1 reads back as
            // -1.
            return nodes[findNodeIndex(id)].attrs[attr & ~0x8000] >> 7;
        }
        return nodes[findNodeIndex(id)].attrs[attr];
    }

    private static int offsetY(Bone bone, int pos) {
        int result = 0;
        if (bone.attrs != null) {
            int lowY = bone.attrs[11];
            int highY = bone.attrs[10];
            // The bounds are in whole units, so they are shifted into 7-bit fixed point.
            // Integer.MIN_VALUE and Integer.MAX_VALUE mean unbounded and disable the check. The
            // return value is the signed distance back inside the bounds, or 0 when inside.
            if (pos < lowY << 7 && lowY != Integer.MIN_VALUE) {
                result = (lowY << 7) - pos;
            }
            if (pos > highY << 7 && highY != Integer.MAX_VALUE) {
                result = (highY << 7) - pos;
            }
        }
        return result;
    }

    private static int offsetX(Bone bone, int pos) {
        int result = 0;
        if (bone.attrs != null) {
            int lowX = bone.attrs[9];
            int highX = bone.attrs[8];
            // This is the same rule as offsetY, applied to attrs[9] (min) and attrs[8] (max).
            if (pos < lowX << 7 && lowX != Integer.MIN_VALUE) {
                result = (lowX << 7) - pos;
            }
            if (pos > highX << 7 && highX != Integer.MAX_VALUE) {
                result = (highX << 7) - pos;
            }
        }
        return result;
    }

    private static boolean hasChild(int id, int childId) {
        int index = 0;
        // Since the scan starts at index 0, the modulo only wraps back to children[0] after the
        // last child. Each child is compared once.
        int first = nodes[findNodeIndex(id)].childCount > 0 ? nodes[findNodeIndex(id)].children[0] : -1;
        while (index < nodes[findNodeIndex(id)].childCount) {
            if (first == childId) {
                return true;
            }
            int[] children = nodes[findNodeIndex(id)].children;
            index++;
            first = children[index % nodes[findNodeIndex(id)].childCount];
        }
        return false;
    }

    private static void setTarget(int id, int x, int y) {
        Bone bone = nodes[findNodeIndex(id)];
        if (x != Integer.MIN_VALUE) {
            // The target is clamped to the whole-unit bounds before being stored as fixed point.
            // Integer.MIN_VALUE leaves that axis unchanged.
            if (x < bone.attrs[9]) {
                x = bone.attrs[9];
            }
            if (x > bone.attrs[8]) {
                x = bone.attrs[8];
            }
            bone.attrs[28] = x << 7;
        }
        if (y != Integer.MIN_VALUE) {
            if (y < bone.attrs[11]) {
                y = bone.attrs[11];
            }
            if (y > bone.attrs[10]) {
                y = bone.attrs[10];
            }
            bone.attrs[29] = y << 7;
        }
    }

    private static int getProgress(int id) {
        Bone bone;
        int value = (bone = nodes[findNodeIndex(id)]).attrs[27];
        switch (bone.attrs[21]) {
            case 1:
                return value;
            case 2:
            case 3:
                // In grid modes attrs[27] holds a position, so dividing by the span gives a cell
                // index. For example, 96 / 32 = 3. A span below one whole unit makes this divide
                // by zero.
                return value / (bone.attrs[24] >> 7);
            default:
                return 0;
        }
    }

    // Fixed-point (7 fractional bits) movement step for a node, including snapping, then its children.
    private static void updatePhysics(Bone bone) {
        if (bone.attrs != null) {
            int posX = bone.attrs[0];
            int posY = bone.attrs[1];
            int targetX = bone.attrs[6];
            int targetY = bone.attrs[7];
            int baseX = bone.attrs[4];
            int baseY = bone.attrs[5];
            int minX = bone.attrs[9];
            int maxX = bone.attrs[8];
            int minY = bone.attrs[11];
            int maxY = bone.attrs[10];
            int prevX = bone.attrs[2];
            int prevY = bone.attrs[3];
            int setX = bone.attrs[28];
            int setY = bone.attrs[29];
            int mulX = bone.attrs[12];
            int mulY = bone.attrs[13];
            int mulOffX = bone.attrs[14];
            int dampX = bone.attrs[15];
            int stretchX = bone.attrs[16];
            int stretchY = bone.attrs[17];
            int dampFactor = bone.attrs[18];
            int accelX = bone.attrs[22];
            int accelY = bone.attrs[23];
            int current = bone.attrs[27];
            int anchorX = bone.attrs[30] << 7;
            int anchorY = bone.attrs[31] << 7;
            int useX = 0;
            if ((bone.flags & 512) != 0) {
                useX = 1;
            }
            int flagX = useX;
            int useY = 0;
            if ((bone.flags & 256) != 0) {
                useY = 1;
            }
            int flagY = useY;
            int curX = posX;
            int curY = posY;
            int dxTarget = targetX - baseX;
            int dyTarget = targetY - baseY;
            int offX = offsetX(bone, posX);
            int offY = offsetY(bone, posY);
            // Each axis's out-of-bounds correction is kept only when its flag is set. Flag 512
            // keeps Y (offY) and flag 256 keeps X (offX).
            if (flagX == 0) {
                offY = 0;
            }
            if (flagY == 0) {
                offX = 0;
            }
            int dxPrev = posX - prevX;
            int dyPrev = posY - prevY;
            long wY1 = dampX * offY;
            long wX1 = mulY * dyTarget;
            long wX2 = mulOffX * offX;
            long wY2 = mulX * dxTarget;
            int accelMode = bone.attrs[21];
            int modeOn = 0;
            if (accelMode != 0) {
                modeOn = 1;
            }
            int isAccel = modeOn;
            int pullX = 0;
            int pullY = 0;
            if (isAccel != 0) {
                int slotY = bone.attrs[26];
                int slotX = bone.attrs[25];
                long dragX = dxPrev;
                int signDX = 0;
                if (dxPrev != 0) {
                    signDX = dxPrev < 0 ? -1 : 1;
                }
                long relX = dragX - (long) signDX * stretchX;
                long dragY = dyPrev;
                int signDY = 0;
                if (dyPrev != 0) {
                    signDY = dyPrev < 0 ? -1 : 1;
                }
                long relY = dragY - (long) signDY * stretchY;
                int signDX2 = 0;
                if (dxPrev != 0) {
                    signDX2 = dxPrev < 0 ? -1 : 1;
                }
                // The stretch-adjusted velocity squared over stretch, halved and signed like the
                // velocity, projects how far the node would still coast. A zero stretchX or
                // stretchY throws ArithmeticException here when the velocity is non-zero.
                long pullXv = signDX2 * (relX * relX / stretchX) >> 1;
                int signDY2 = 0;
                if (dyPrev != 0) {
                    signDY2 = dyPrev < 0 ? -1 : 1;
                }
                long pullYv = signDY2 * (relY * relY / stretchY) >> 1;
                int anchorPushX = 0;
                int anchorPushY = 0;
                // This adds a push of attrs[32] (X) or attrs[33] (Y) whole units toward the anchor
                // (attrs[30], attrs[31]). There is no push when the node sits exactly on the
                // anchor.
                if (posX - anchorX > 0) {
                    anchorPushX = -bone.attrs[32] << 7;
                }
                if (posX - anchorX < 0) {
                    anchorPushX = bone.attrs[32] << 7;
                }
                if (posY - anchorY > 0) {
                    anchorPushY = -bone.attrs[33] << 7;
                }
                if (posY - anchorY < 0) {
                    anchorPushY = bone.attrs[33] << 7;
                }
                if (accelMode == 1) {
                    int spanX = (slotX << 7) - (int) pullXv;
                    int spanY = (slotY << 7) - (int) pullYv;
                    int span = bone.attrs[24];
                    // Snapping to a node takes effect only when the projected rest point and the
                    // current point resolve to the same nearest node.
                    int nodeA = findNearestNode(bone.id, anchorPushX + spanX >> 7, anchorPushY + spanY >> 7, span);
                    int nodeB = findNearestNode(bone.id, (anchorPushX >> 7) + slotX, (anchorPushY >> 7) + slotY, span);
                    if (nodeA != -1 && nodeB != -1 && nodeA == nodeB) {
                        Bone other = nodes[findNodeIndex(nodeA)];
                        if (current != nodeB) {
                            setSlot(0, nodeA);
                            bone.attrs[27] = nodeA;
                            applySpriteFlags(bone.id, 65536);
                            current = nodeB;
                        }
                        // The snap pull is applied only in node states 0 and 1.
                        if (bone.state == 0 || bone.state == 1) {
                            int ox = other.left + (posX >> 7);
                            int oy = other.top + (posY >> 7);
                            if ((span & 1) != 0) {
                                ox += other.width >> 1;
                            }
                            if ((span & 8) != 0) {
                                ox += other.width;
                            }
                            if ((span & 2) != 0) {
                                oy += other.height >> 1;
                            }
                            if ((span & 32) != 0) {
                                oy += other.height;
                            }
                            pullX = slotX - ox << 7;
                            pullY = slotY - oy << 7;
                        }
                    }
                }
                if (accelMode == 2 || accelMode == 3) {
                    int span = bone.attrs[24] >> 7;
                    if (accelMode == 2) {
                        // eA is the grid cell at the projected rest position and eB the cell at
                        // the current position. Both are clamped to [minX, maxX]. Pull toward eA
                        // applies only when they agree.
                        int eA = roundToNearestMultiple(anchorPushX + posX + (int) pullXv >> 7, span);
                        int eB = roundToNearestMultiple(anchorPushX + posX >> 7, span);
                        if (eA < minX) {
                            eA = minX;
                        }
                        if (eB < minX) {
                            eB = minX;
                        }
                        if (eA > maxX) {
                            eA = maxX;
                        }
                        if (eB > maxX) {
                            eB = maxX;
                        }
                        if (current != eA) {
                            // The slot index is eA / span. A span of zero (attrs[24] >> 7 == 0)
                            // throws here.
                            setSlot(0, eA / span);
                            applySpriteFlags(bone.id, 65536);
                            current = eA;
                        }
                        if (eA == eB && (bone.state == 0 || bone.state == 1)) {
                            pullX = (eA << 7) - posX;
                        }
                    }
                    if (accelMode == 3) {
                        int eA = roundToNearestMultiple(anchorPushY + posY + (int) pullYv >> 7, span);
                        int eB = roundToNearestMultiple(anchorPushY + posY >> 7, span);
                        if (eA < minY) {
                            eA = minY;
                        }
                        if (eB < minY) {
                            eB = minY;
                        }
                        if (eA > maxY) {
                            eA = maxY;
                        }
                        if (eB > maxY) {
                            eB = maxY;
                        }
                        if (current != eA) {
                            setSlot(0, eA / span);
                            applySpriteFlags(bone.id, 65536);
                            current = eA;
                        }
                        if (eA == eB && (bone.state == 0 || bone.state == 1)) {
                            pullY = (eA << 7) - posY;
                        }
                    }
                }
            }
            int setDX = 0;
            int setDY = 0;
            // Once a set target is within one whole unit, it is cleared to Integer.MIN_VALUE,
            // which stops further steering. setDX still holds this frame's remaining distance.
            if (setX != Integer.MIN_VALUE && (setDX = setX - posX) >> 7 == 0) {
                bone.attrs[28] = Integer.MIN_VALUE;
            }
            if (setY != Integer.MIN_VALUE && (setDY = setY - posY) >> 7 == 0) {
                bone.attrs[29] = Integer.MIN_VALUE;
            }
            // While a set target is active, it overrides any snap pull on that axis.
            if (setDX != 0) {
                pullX = 0;
            }
            if (setDY != 0) {
                pullY = 0;
            }
            long accX1 = accelX * pullX;
            long accY1 = accelY * pullY;
            long accX2 = accelX * setDX;
            long accY2 = accelY * setDY;
            int forceX = (int) (wX2 + wY2 + accX1 + accX2 >> 7);
            int forceY = (int) (wX1 + wY1 + accY1 + accY2 >> 7);
            int limitX = 35 * bone.attrs[19];
            int limitY = 35 * bone.attrs[20];
            // The per-frame force is clamped to 35 times attrs[19] (X) or attrs[20] (Y). For
            // example, attrs[19] = 4 gives a limit of ±140, which is about 1.09 units at 7
            // fractional bits.
            int clampX = forceX < -limitX ? -limitX : forceX > limitX ? limitX : forceX;
            int clampY = forceY < -limitY ? -limitY : forceY > limitY ? limitY : forceY;
            int nextX = dxPrev + clampX;
            int nextY = dyPrev + clampY;
            int dampXv = stretchX;
            int dampYv = stretchY;
            // Friction is multiplied by dampFactor only while the node is out of bounds or its
            // target moved this frame.
            if (offX != 0 || dxTarget != 0) {
                dampXv = stretchX * dampFactor;
            }
            if (offY != 0 || dyTarget != 0) {
                dampYv = stretchY * dampFactor;
            }
            int dampXa = dampXv;
            int signNX = 0;
            if (nextX != 0) {
                signNX = nextX < 0 ? -1 : 1;
            }
            // Drag opposes the new velocity. Below, it is capped at the velocity's own magnitude
            // so friction can stop motion but never reverse it.
            int dragXv = dampXa * -signNX;
            int dampYa = dampYv;
            int signNY = 0;
            if (nextY != 0) {
                signNY = nextY < 0 ? -1 : 1;
            }
            int dragYv = dampYa * -signNY;
            if ((dragXv < 0 ? -dragXv : dragXv) > (nextX < 0 ? -nextX : nextX)) {
                dragXv = -nextX;
            }
            if ((dragYv < 0 ? -dragYv : dragYv) > (nextY < 0 ? -nextY : nextY)) {
                dragYv = -nextY;
            }
            int finalX = nextX + dragXv;
            int finalY = nextY + dragYv;
            long sumY = accY2 + accY1 + wY1 + wX1;
            int massX = 0;
            if (offY != 0) {
                massX = dampX;
            }
            int massXsum = massX + mulY;
            int massY = 0;
            if (pullY != 0) {
                massY = accelY;
            }
            int massYsum = massXsum + massY;
            int massYExtra = 0;
            if (setDY != 0) {
                massYExtra = accelY;
            }
            // This divides the total Y force by the summed weights of the active terms, giving an
            // equilibrium offset. The sum includes mulY whether or not its term is active, so a
            // zero mulY with no other active weight makes the divisor zero.
            int divY = (int) (sumY / (massYsum + massYExtra));
            if (clampY != 0) {
                int signFY = 0;
                if (finalY + (clampY >> 1) != 0) {
                    signFY = finalY + (clampY >> 1) < 0 ? -1 : 1;
                }
                int signDivY = 0;
                if (divY != 0) {
                    signDivY = divY < 0 ? -1 : 1;
                }
                int lenY;
                // Rescaling happens only when the overshoot has the same sign as divY, is strictly
                // larger in magnitude, and is non-zero. lenY is assigned only inside this
                // condition, so the division never sees zero.
                if (signFY == signDivY
                        && (divY < 0 ? -divY : divY) < (finalY + (clampY >> 1) < 0 ? -(finalY + (clampY >> 1)) : finalY + (clampY >> 1))
                        && (lenY = finalY + (clampY >> 1) < 0 ? -(finalY + (clampY >> 1)) : finalY + (clampY >> 1)) > 0) {
                    // When the clamped step overshoots the equilibrium divY, the step and clampY
                    // are rescaled by |divY| / |finalY + clampY/2| and then halved. The
                    // intermediate products use long, so a large divY times clampY cannot
                    // overflow. The result is narrowed to int before the shift back by 7.
                    clampY = (int) (((long) (int) ((long) (divY < 0 ? -divY : divY) * clampY >> 7) << 7) / lenY) >> 1;
                    finalY = (int) (((long) (int) ((long) (divY < 0 ? -divY : divY) * finalY >> 7) << 7) / lenY) >> 1;
                }
            }
            long sumX = accX2 + accX1 + wX2 + wY2;
            int massXb = 0;
            if (offX != 0) {
                massXb = mulOffX;
            }
            int massXc = massXb + mulX;
            int massXd = 0;
            if (pullX != 0) {
                massXd = accelX;
            }
            int massXtotal = massXc + massXd;
            int massXe = 0;
            if (setDX != 0) {
                massXe = accelX;
            }
            // This is the X counterpart of divY. The divisor always includes mulX, and the other
            // weights count only when offX, pullX or setDX is non-zero.
            int divX = (int) (sumX / (massXtotal + massXe));
            if (clampX != 0) {
                int signFX = 0;
                if (finalX + (clampX >> 1) != 0) {
                    signFX = finalX + (clampX >> 1) < 0 ? -1 : 1;
                }
                int signDivX = 0;
                if (divX != 0) {
                    signDivX = divX < 0 ? -1 : 1;
                }
                int lenX;
                if (signFX == signDivX
                        && (divX < 0 ? -divX : divX) < (finalX + (clampX >> 1) < 0 ? -(finalX + (clampX >> 1)) : finalX + (clampX >> 1))
                        && (lenX = finalX + (clampX >> 1) < 0 ? -(finalX + (clampX >> 1)) : finalX + (clampX >> 1)) > 0) {
                    // This is the same overshoot rescale as on the Y axis, using |divX| / lenX and
                    // then halving.
                    clampX = (int) (((long) (int) ((long) (divX < 0 ? -divX : divX) * clampX >> 7) << 7) / lenX) >> 1;
                    finalX = (int) (((long) (int) ((long) (divX < 0 ? -divX : divX) * finalX >> 7) << 7) / lenX) >> 1;
                }
            }
            int boundX = finalX < -limitX ? -limitX : finalX > limitX ? limitX : finalX;
            int boundY = finalY < -limitY ? -limitY : finalY > limitY ? limitY : finalY;
            int halfX = boundX + (clampX >> 1);
            int halfY = boundY + (clampY >> 1);
            // attrs[34] and attrs[35] keep this frame's velocity. getOffsetX and getSpriteFlag
            // compare it against 64 (half a unit) to decide whether the node is moving.
            bone.attrs[34] = halfX;
            bone.attrs[35] = halfY;
            int newX = posX + halfX;
            int newY = posY + halfY;
            // The position from before this step becomes the previous position used for next
            // frame's velocity.
            bone.attrs[2] = curX;
            bone.attrs[3] = curY;
            bone.attrs[6] = targetX;
            bone.attrs[7] = targetY;
            bone.attrs[0] = newX;
            bone.attrs[1] = newY;
            bone.attrs[27] = current;
        }
        // Children step after the parent, depth first.
        for (int i = 0; i < bone.childCount; i++) {
            updatePhysics(nodes[childIdAt(bone, i)]);
        }
    }

    private static int getOffsetX(int id) {
        return nodes[findNodeIndex(id)].attrs[34];
    }

}
