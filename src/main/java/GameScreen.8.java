import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {
    private static int[] rgbBuffer;
    private static int imageWidth;
    private static int imageHeight;
    private static byte[] iendTag = "IEND".getBytes();
    private static byte[] idatTag = "IDAT".getBytes();
    private static byte[] imageBuffer = new byte[196386];
    private static int loadProgress;

    // Current clip rectangle.
    private static int clipX;
    private static int clipY;
    private static int clipWidth;
    private static int clipHeight;

    private static int keysDown;
    private static int keysPressed;
    private static int keysReleased;
    private static int lastKey;
    private static int pointerX;
    private static int pointerY;
    private static int frameCount;
    private static int lastTime;
    private static int[] sndLoops = new int[4];
    private static byte[] optionFlags;
    private static byte[] byteData;
    private static short[] codeTable;
    private static int[] offsets;
    private static boolean hasPendingHit;
    private static int cursorY;
    private static String[] stringTable = new String[697];
    private static boolean[] stateFlags = new boolean[111];
    private static int pendingCount = 0;
    private static Image bufferImage;
    private static Graphics bufferGraphics;
    private static Graphics g2d;
    private static ByteArrayOutputStream byteOut;
    private static DataOutputStream dataOut;
    private static DataInputStream dataIn;
    private static boolean active2;
    private static boolean isPaused;
    private static boolean isLoading;
    private static boolean isRunning;
    private static boolean inGame;
    private static boolean hasSelection2;
    private static int[] itemStates = new int[5];
    private static int[] itemIndices = new int[9];
    private static int groupSize;
    private static int bonusScore;
    private static int itemCount;
    private static int cooldown;
    private static int menuHeight;
    private static int animTimer;
    private static String infoText;
    private static short[] shortBuffer = new short[4800];
    private static short[][] tileMap;
    private static int[] frameValues = new int[512];
    private static Random RND;
    private static int arCounter;
    private static int scrollPos;
    private static boolean needsRedraw;
    private static int menuX;
    private static int menuWidth;

    // Screen history stack.
    private static int[] history;
    private static int historyCount;
    private static int additionalInteract;
    private static int[] layerData;
    private static String statusText;
    private static int[] scoreTable;
    private static int[] levelTable;
    private static int[] timeTable;
    private static int[] bonusTable;
    private static int[] rankTable;
    private static int[] unlockTable;

    /**
     * Frame ids keep the sprite index in the bits above 13 and a frame index of 0..8191 below; the
     * frame's offset table starts one past the sprite's first entry.
     */
    private static short readPackedShort(int p) {
        int sprite = p >>> 13;
        return tileMap[sprite][4 + tileMap[sprite][(p & 8191) + 1]];
    }

    // Frame ids hold the sprite in the bits above 13 and the frame below; blend runs from 0 to 65536
    // between the two palettes.
    private static void drawSprite(int frameId, int pal1, int pal2, int blend, int xi, int yi, int sx, int mode) {
        // Past the halfway point the palettes swap and blend mirrors, so the arithmetic below only
        // sees weights of 0..32767; 40000 becomes 25536 toward the former pal1.
        if (blend > 32767) {
            int _t = pal1;
            pal1 = pal2;
            pal2 = _t;
            blend = 65536 - blend;
        }
        short[] sprite = tileMap[frameId >>> 13];
        int p = sprite[(frameId & 8191) + 1];
        short stride = sprite[p++];
        int left;
        int top;
        // A value of 1024 means no anchor; the frame's own stored origin is used, and mode 4
        // measures it from the right edge instead.
        if (sx != 1024) {
            left = xi - anchorX(sx, frameWidth(frameId));
            top = yi - anchorY(sx, readPackedShort(frameId));
        } else {
            left = xi - (mode != 4 ? (int) sprite[p] : sprite[p + 2] - sprite[p]);
            top = yi - sprite[p + 1];
        }
        // Frames lying wholly outside the 240x320 screen draw nothing.
        if (left < 240 && top < 320 && left + sprite[p + 2] > 0 && top + sprite[p + 3] > 0) {
            int heapSize = 0;
            // This holds only for a frame id of -1; that case works through 120x160 screen cells,
            // at most three in each direction from the top-left visible cell.
            if (frameId + 1 == 0) {
                int cols = (sprite[p + 2] + 120 - 1) / 120;
                int rows = (sprite[p + 3] + 160 - 1) / 160;
                int row;
                int rowEnd = (row = -top / 160) + 3;
                for (; row < rowEnd; row++) {
                    int col;
                    int colEnd = (col = -left / 120) + 3;
                    for (; col < colEnd; col++) {
                        if (col >= 0 && row >= 0 && col < cols && row < rows) {
                            int cell = row * cols + col;
                            for (int i = ((short[]) null)[cell]; i < ((short[]) null)[cell + 1]; i++) {
                                int pos = heapSize++;
                                short j = ((short[]) null)[i];
                                short k;
                                int parent;
                                // A binary min-heap insert: the parent of slot pos is (pos - 1) >>
                                // 1, and larger parents move down until the new value fits.
                                for (; pos > 0 && (k = ((short[]) null)[parent = pos - 1 >> 1]) > j; pos = parent) {
                                    ((short[]) null)[pos] = k;
                                }
                                ((short[]) null)[pos] = j;
                            }
                        }
                    }
                }
                ((short[]) null)[heapSize] = 32767;
            }
            p += 4;
            short segHeader;
            // A zero header ends the segment list; the low 8 bits give how many values follow.
            while ((segHeader = sprite[p++]) != 0) {
                short passFlag = 0;
                // With a stride above 1, a bit mask comes next; set bits mark values that hold one
                // entry per palette, read at offsets pal1 and pal2 and then skipped by stride.
                if (stride > 1) {
                    passFlag = sprite[p++];
                }
                short palMask = passFlag;
                int segLength = segHeader & 0xff;
                int bits = palMask;
                int pIndex = 0;
                while (pIndex < segLength) {
                    if ((bits & 1) == 0) {
                        // Entries 0..255 hold the first palette's values and 256..511 the
                        // second's; fixed values go into both halves.
                        frameValues[pIndex] = frameValues[pIndex + 256] = sprite[p++];
                    } else {
                        frameValues[pIndex] = sprite[p + pal1];
                        frameValues[pIndex + 256] = sprite[p + pal2];
                        p += stride;
                    }
                    pIndex++;
                    bits >>= 1;
                }
                int srcClr = frameValues[2];
                int destClr = frameValues[258];
                // Mixes two RGB565 colours by blend/65536 and widens them to 8-bit channels;
                // multiplying by 33 or 65 copies the top bits into the low bits, so 0x1f becomes
                // 0xff.
                g2d.setColor(((srcClr & 0xf800) * (65536 - blend) + (destClr & 0xf800) * blend >>> 13) * 33 & 0xff0000
                        | ((srcClr & 0x7e0) * (65536 - blend) + (destClr & 0x7e0) * blend >>> 17) * 65 & 0xff00
                        | ((srcClr & 0x1f) * (65536 - blend) + (destClr & 0x1f) * blend) * 33 >>> 18 & 0xff);
                // Segments with bit 14 set only set the colour and draw nothing.
                if ((segHeader & 0x4000) != 16384) {
                    int command = segHeader & 0x3fff;
                    // Blend the whole value set towards the second palette.
                    for (int i = 0; i < 256; i++) {
                        int delta = frameValues[i + 256] - frameValues[i];
                        frameValues[i + 256] = frameValues[i];
                        // The +32768 rounds to nearest; afterwards the upper half holds the values
                        // before mixing, so entry 258 is still the raw frame code of the first
                        // palette.
                        frameValues[i] += delta * blend + 32768 >> 16;
                    }
                    int offX = frameValues[0];
                    int offY = frameValues[1];
                    if (mode == 4) {
                        if (command >> 8 == 0) {
                            if (frameValues[258] == -1) {
                                continue;
                            }
                            int width = tileWidth(frameValues[258] >> 3);
                            // The mask 0xca picks transforms 1, 3, 6 and 7, which swap width and
                            // height, so the mirrored offset must use the other side.
                            if ((1 << (frameValues[258] & 7) & 0xca) != 0) {
                                width = tileHeight(frameValues[258] >> 3);
                            }
                            // Mirrors the offset across the frame; an odd width shifts it one more
                            // pixel so the sides stay lined up.
                            offX = -offX - (width & 1);
                            // Changes the transform code to its horizontally mirrored form.
                            frameValues[258] ^= (frameValues[258] - 1 & 2) == 0 ? 7 : 4;
                        }
                        offX += frameWidth(frameId);
                    }
                    int drawX = offX + left;
                    int drawY = offY + top;
                    switch (command >> 8) {
                        case 0:
                            if (frameValues[258] != -1) {
                                drawFrame(frameValues[258] >> 3, drawX, drawY, 3, frameValues[258] & 7);
                            }
                            continue;
                        case 1:
                            {
                                int tileH = tileHeight(frameValues[2] >> 3);
                                int tileW = tileWidth(frameValues[2] >> 3);
                                if ((1 << (frameValues[2] & 7) & 0xca) != 0) {
                                    int swap = tileW;
                                    tileW = tileH;
                                    tileH = swap;
                                }
                                int areaW = frameValues[3];
                                int areaH = frameValues[4];
                                int clipTop = drawY;
                                int clipLeft = drawX;
                                int clipRight = drawX + areaW;
                                int clipBottom = clipTop + areaH;
                                if (clipLeft < clipX) {
                                    clipLeft = clipX;
                                }
                                if (clipTop < clipY) {
                                    clipTop = clipY;
                                }
                                if (clipRight > clipWidth + clipX) {
                                    clipRight = clipWidth + clipX;
                                }
                                if (clipBottom > clipHeight + clipY) {
                                    clipBottom = clipHeight + clipY;
                                }
                                g2d.setClip(clipLeft, clipTop, clipRight - clipLeft, clipBottom - clipTop);
                                int endX = drawX + frameValues[3];
                                int endY = drawY + frameValues[4];
                                if (drawX < 0) {
                                    // Moves a negative start forward by whole tiles toward 0, so
                                    // the tile pattern stays aligned and fewer off-screen tiles
                                    // are drawn.
                                    drawX -= drawX / tileW * tileW;
                                }
                                if (drawY < 0) {
                                    drawY -= drawY / tileH * tileH;
                                }
                                if (endX > 240) {
                                    endX = 240;
                                }
                                if (endY > 320) {
                                    endY = 320;
                                }
                                for (int ty = drawY; ty < endY; ty += tileH) {
                                    for (int tx = drawX; tx < endX; tx += tileW) {
                                        drawFrame(frameValues[2] >> 3, tx, ty, 0, frameValues[2] & 7);
                                    }
                                }
                                // Puts back the clip saved in clipX..clipHeight, which setClip
                                // above changed.
                                restoreClip();
                                continue;
                            }
                        default:
                            continue;
                    }
                }
            }
            return;
        }
    }

    private static int findCharIndex(int sp, char ch) {
        // Characters for font sp take the codeTable range 70+[start, end), where start and end
        // come from the table at 60 indexed by sp - 3; fonts begin at 3.
        for (int i = 0; i < codeTable[60 + (sp + 1 - 3)] - codeTable[60 + (sp - 3)]; i++) {
            if (codeTable[70 + (codeTable[60 + (sp - 3)] + i)] == ch) {
                return i;
            }
        }
        // A character not found uses glyph 0.
        return 0;
    }

    private static void drawText(int sp, String s, int x, int y) {
        for (int i = 0; i < s.length(); i++) {
            int c = findCharIndex(sp, s.charAt(i));
            short frame;
            // Stored frame numbers are one higher than the real ones; 0 means the glyph has no
            // image, though its advance is still applied.
            if ((frame = codeTable[5501 + (codeTable[5491 + (sp - 3)] + c)]) > 0) {
                drawFrame(frame - 1, x + byteData[2322 + (codeTable[40 + (sp - 3)] + c)],
                        y + byteData[4644 + (codeTable[50 + (sp - 3)] + c)], 20, 0);
            }
            x += byteData[codeTable[30 + (sp - 3)] + c];
        }
    }

    private static int abs(int v) {
        return v < 0 ? -v : v;
    }
    
    private static int nextRandom() {
        if (RND == null) {
            RND = new Random();
        }
        // Masking the sign bit keeps the result in 0..2^31-1, so callers may use % without a
        // negative result.
        return RND.nextInt() & Integer.MAX_VALUE;
    }

    private static int interpolate(int min, int max, int req, int len) {
        // Eases the progress req/len along a curve; out is below 0 early on and above len late,
        // and both get clamped to the end values.
        int out = (req * 4 * req / len - req) / 3;
        if (out < 0) {
            return min;
        } else if (out > len) {
            return max;
        } else {
            return (min * (len - out) + max * out) / len;
        }
    }

    private static int interpolateClamped(int min, int max, int req, int len, int eps) {
        if (req < 0) {
            return min;
        } else if (req > len) {
            return max;
        } else {
            // Works in 16.16 fixed point to get t*(2 - t), an ease-out; with len = 4 and req = 2
            // the weight is 3 and the result is (min + 3*max)/4.
            int out = -0x10000 / len;
            return (min * (len - (req * (out * req + 0x20000) >> 16)) + max * (req * (out * req + 0x20000) >> 16)) / len;
        }
    }
    
    private static String insertSeparators(String txt, String sep) {
        int txtLen = txt.length();
        StringBuffer res = new StringBuffer();
        int i;
        // The first group has txtLen % 3 characters, so "1234567" becomes "1" + sep + "234" + sep
        // + "567"; the i > 0 check keeps a separator off the front when the length divides by 3.
        res.append(txt.substring(0, i = txtLen % 3));
        for (; i < txtLen; i += 3) {
            if (i > 0) {
                res.append(sep);
            }
            res.append(txt.substring(i, i + 3));
        }
        return res.toString();
    }

    private static void fillTiled(int frame, int x, int y, int w, int h) {
        int cx = clipX;
        int cy = clipY;
        int cw = clipWidth;
        int ch = clipHeight;
        // The saved clip is put back afterwards, so any clip the caller set survives this call.
        setClipRect(x, y, w, h);
        int tW = tileWidth(frame);
        int tH = tileHeight(frame);
        for (int y2 = y; y2 < y + h; y2 += tH) {
            for (int x2 = x; x2 < x + w; x2 += tW) {
                drawFrame(frame, x2, y2, 20, 0);
            }
        }
        setClipRect(cx, cy, cw, ch);
    }

    // Fills full-width bands fading from black towards color2.
    private static void drawGradient(int x, int y, int w, int h, int color1, int color2, int steps) {
        if (y >= 320 || y + h < 0 || h < 0) {
            return;
        }
        // Band height and colour steps use 8 fractional bits, so rounding does not add up over
        // many steps; each band gets one extra pixel so there are no gaps between them.
        int dh = (h << 8) / steps;
        int rh = (dh >> 8) + 1;
        int dr = (((color2 >> 16) & 255) << 8) / steps;
        int dg = (((color2 >> 8) & 255) << 8) / steps;
        int db = ((color2 & 255) << 8) / steps;
        int r = 0;
        int g = 0;
        int b = 0;
        // Bands always span the full 240 width whatever x and w say, and stop at the bottom of the
        // screen.
        for (int _y = (y << 8); _y < ((y + h) << 8); _y += dh) {
            if ((_y >> 8) >= 320) {
                return;
            }
            g2d.setColor((r << 8) & 16711680 | (g) & 65280 | (b >> 8) & 255);
            g2d.fillRect(0, _y >> 8, 240, rh);
            r += dr;
            g += dg;
            b += db;
        }
    }

    private static int multiplyFixed(int x, int y) {
        // Both operands drop 6 fractional bits before multiplying, which keeps the product from
        // overflowing at the cost of precision.
        return ((x >> 6) * (y >> 6));
    }

    private static int scaleFixed(int x, int y) {
        return ((x << 6) / 20480 << 6);
    }

    private static int clampStep(int x, int y, int x2, int act) {
        int diff = y - x;
        int dx = (diff >> 6);
        dx = dx * (x2 >> 6);
        if (diff < 0) {
            // Goes from x toward y by a proportion of the gap plus a fixed step act, and never
            // goes past y.
            if ((dx -= act) < diff) {
                return y;
            }
        } else if ((dx += act) > diff) {
            return y;
        }
        return x + dx;
    }

    private static int max(int a, int b) {
        return a > b ? a : b;
    }

    private static int min(int a, int b) {
        return a < b ? a : b;
    }

    private static int clamp(int v, int min, int max) {
        if (v <= min) {
            return min;
        } else if (v >= max) {
            return max;
        } else {
            return v;
        }
    }

    private static int absValue(int v) {
        return v < 0 ? -v : v;
    }

    private static int fmod(int x, int y) {
        int v;
        // Java's % keeps the sign of x; this moves it into 0..y-1, so fmod(-1, 5) is 4.
        if ((v = x % y) < 0) {
            v += y;
        }
        return v;
    }

    private static int nextBoundedRandom(int x) {
        // A bound of zero or less is returned as it is, not drawn at random.
        return x > 0 ? nextRandom() % x : x;
    }

    private static int getHalfWord(int x, int idx) {
        // An even idx reads the signed high 16 bits and an odd idx the signed low 16 bits.
        return (idx & 1) == 0 ? x >> 16 : (short) x;
    }

    private static int packHighHalf(int x, int c) {
        return x & 65535 | c << 16;
    }

    private static int replaceLowHalf(int x, int c) {
        return x & -65536 | c & 65535;
    }

    private static int packHalf(int x, int idx, int c) {
        return (idx & 1) == 0 ? packHighHalf(x, c) : replaceLowHalf(x, c);
    }

    private static void resetScreen() {
        stopAllSounds();
        arCounter = -1;
        needsRedraw = false;
        scrollPos = 0;
    }

    private static void switchScreenIfDifferent(int s) {
        if (arCounter != s) {
            switchScreen(s, 0);
        }
    }

    private static void switchScreen(int s, int delay) {
        if (arCounter != s) {
            // Stops sounds and sets the state back before the new screen id is stored;
            // restartCurrentScreen then starts its sound.
            resetScreen();

            arCounter = s;
            scrollPos = 0;
            restartCurrentScreen();
        }
    }

    private static void playSoundEffect(int s) {
        playSound(s, 1, 1);
    }

    private static void restartCurrentScreen() {
        // An id of -1 means no screen is active.
        if (arCounter != -1) {
            stopAllSounds();
            playSound(arCounter, 200, scrollPos);
        }
    }

    
    private static void drawMenu() {
        int w = 0;
        if (!inGame) {
            for (int i = 0; i < itemCount; i++) {
                int idx, w2;
                // Each menu entry takes four shorts from 5391: type, option index, another value,
                // and string id; a negative index or string id skips it.
                if ((idx = itemIndices[i]) >= 0 && (w2 = codeTable[5391 + (idx << 2) + 3]) >= 0) {
                    String t = stringTable[w2];
                    if (codeTable[5391 + ((idx) << 2)] == 4) {
                        t = replacePlaceholder(stringTable[43], t, 1);
                        t = replacePlaceholder(t,
                                optionFlags[codeTable[5391 + (idx << 2) + 1]] == 1 ? stringTable[10] : stringTable[11], 2);
                    }
                    // The selected entry is measured in font 6, the others in font 5, so the width
                    // fits whichever is highlighted.
                    w2 = getTextWidth(5 + (idx == itemIndices[bonusScore] ? 1 : 0), t);
                    if (codeTable[5391 + ((idx) << 2)] == 5) {
                        w2 += 64;
                    }
                    w = max(w, w2);
                }
            }
        }

        // The menu is never narrower than 168 pixels.
        w = max(w, 168);
        menuWidth = w + 33;
        menuX = (240 - w) >> 1;

        drawGradient(0, 0, 240, 320, 0, 0, 40);

        int y;
        if (hasPendingHit) {
            if (!inGame) {
                drawBackground();
            } else {
                drawFrame(68, 120, 160, 3, 0);
            }

            fillTiled(37, 0, 0, 240, 320);

            // Item states 6..10 hide the logo strip, and the panel then starts at the top.
            boolean b = ((hasSelection2 && groupSize >= 0 ? itemStates[groupSize] : 0) == 6
                    || (hasSelection2 && groupSize >= 0 ? itemStates[groupSize] : 0) == 7
                    || (hasSelection2 && groupSize >= 0 ? itemStates[groupSize] : 0) == 8
                    || (hasSelection2 && groupSize >= 0 ? itemStates[groupSize] : 0) == 9
                    || (hasSelection2 && groupSize >= 0 ? itemStates[groupSize] : 0) == 10);

            y = 0;

            if (!b) {
                int x = 64;
                int logoY = 63;
                for (int i = 0; i < 3; i++) {
                    drawFrame(67, x, logoY, 33, 0);
                    logoY -= 21;
                    x += 56;
                }

                drawFrame(65, 120, 10, 17, 0);

                y = 90;
            }

            w = max(menuWidth, 168) - 40;

            g2d.setColor(0);
            g2d.fillRect((240 - w) >> 1, y, w, 320 - y);

            int ww = 20;

            int leftX = (240 - w >> 1) - ww;

            setClipRect(leftX, 0, ww, 320);
            for (int rowY = y; rowY < 320; rowY += 55) {
                drawFrame(66, leftX, rowY, 20, 0);
            }

            int rightX = leftX + (w + ww);
            setClipRect(rightX, 0, ww, 320);
            for (int rowY = y; rowY < 320; rowY += 55) {
                drawFrame(66, rightX + ww, rowY, 24, 0);
            }

            setClipRect(0, 0, 240, 320);
        }

        if (cooldown == 0 && !inGame) {
            int idx = itemIndices[bonusScore] << 2;

            int M = codeTable[5391 + idx + 1];
            StringBuffer tmp = new StringBuffer();
            tmp.append(stringTable[codeTable[5391 + idx + 3]]);

            if (codeTable[5391 + idx] == 4) {
                tmp.append(" : ");
                tmp.append(optionFlags[M] != 0 ? stringTable[10] : stringTable[11]);
                w = getTextWidth(6, tmp.toString());
            } else if (codeTable[5391 + idx] == 5) {
                tmp.append(" : ");
                int textW = getTextWidth(6, tmp.toString()) + 60 + 2 + 3;
                int half;
                // An odd half height keeps the slider graphic centred on a whole pixel.
                if (((half = getFontHeight(5) >> 1) & 1) == 0) {
                    half++;
                }
                w = textW + half * 2;
            } else {
                w = getTextWidth(6, tmp.toString());
            }

            y = menuHeight;
            int x = 120 - w / 2;
            int h = menuHeight + getFontHeight(5) - y;
            int tipY = getTipY();

            // Keeps the highlight bar below the tip area and above the bottom soft-key row, which
            // is at least 26 pixels high.
            setClipRect(0, tipY, 240, 320 - max(getFontHeight(3), 26) - tipY);
            drawTile(62, x - 10, y + (h - 20 >> 1), w + (10 << 1));
            setClipRect(0, 0, 240, 320);
        }
    }

    private static int getTipY() {
        return hasPendingHit && ((hasSelection2 && groupSize >= 0 ? itemStates[groupSize] : 0) >= 6
                && (hasSelection2 && groupSize >= 0 ? itemStates[groupSize] : 0) <= 10)
                ? tileHeight(36)
                : 63 + max(31, 5);
    }

    private static int mapAction(int action) {
        switch (action) {
            case 645:
                return 0;
            default:
                return -1;
        }
    }

    private static int getScaledSpacing() {
        return (getFontHeight(5) * 3 / 2);
    }

    private static void maybePlayIntro(int i) {
        if (i == 0) {
            if (optionFlags[0] != 0 && active2) {
                playSound(1, 1, 1);
            }
        }
    }

    private static void resetToEntry(int i) {
        replaceEntry(i, true);
    }

    private static void replaceEntry(int i, boolean reset) {
        // A reset empties the history; otherwise the top entry is replaced.
        if (reset) {
            historyCount = 0;
        } else {
            historyCount--;
        }

        pushEntry(i);
    }

    private static void pushEntry(int i) {
        // There is no bounds check; the history array has to be large enough for the deepest chain
        // of screens.
        history[historyCount++] = i;
        additionalInteract = 0;
        resetKeys();
        enterState(i, false);
    }

    private static void popEntry() {
        historyCount--;
        additionalInteract = 0;
        resetKeys();
        // Re-enters the screen now on top, and true marks this entry as a return rather than a new
        // one.
        enterState(peekEntry(), true);
    }

    private static int peekEntry() {
        // An empty stack gives -1.
        if (historyCount <= 0) {
            return -1;
        } else {
            return history[historyCount - 1];
        }
    }
}
