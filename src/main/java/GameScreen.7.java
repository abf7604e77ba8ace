import java.io.DataInputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {
    private static int[] intData;
    private static int chunkLength;
    private static byte[] iendTag = "IEND".getBytes();
    private static int fontSize;
    private static int frameCounter2 = 0;
    private static int lastKey2 = -1;
    private static int clipX;
    private static int clipY;
    private static int clipWidth;
    private static int clipHeight;
    private static boolean paused3;
    private static DataInputStream dataStream;
    private static String[] stringTable = new String[697];
    private static boolean[] boolFlags = new boolean[111];
    private static Graphics graphics;
    private static boolean active2;
    private static boolean gameOver;
    private static boolean dialogConfirmable;
    private static int[] itemStates = new int[5];
    private static int[] itemIndices = new int[9];
    private static int[] horizontalShuffles;
    private static int adTimer;
    private static String titleText;
    private static short[] shortScratch = new short[4800];
    private static short[] glyphWidths = new short[800];
    private static short[] keyBuffer = new short[200];
    private static int colCount;
    private static int iconCount;
    private static int pageCount;
    private static int lineCount;
    private static int guideUsed;
    private static int totalTextHeight;
    private static int guideMax;
    private static int menuStartX;
    private static int activeSlot;
    private static int fontMetric;
    private static int axisIndex;
    private static int pageMax;
    private static int setFontRoutineID;
    private static int key1;
    private static int key2;
    private static String mainText2;
    private static boolean isLoaded;
    private static int itemCount2;
    private static int dialogState;
    private static int dialogTimer;
    private static int dialogIndex;
    private static int drawX;
    private static int drawY;
    private static int baseSpacingX;
    private static int baseSpacingY;
    private static int menuIndex4;
    private static int page2;
    private static int setLeft;
    private static int setHeight;
    private static int maxLineWidth;
    private static int areaFontId;
    private static int pageIndex;
    private static boolean isGameOver;
    private static short[][] tileMap;
    private static boolean needsRedraw;
    private static boolean busy;
    private static String statusText2;
    private static int[] actionFlags;
    private static boolean musicOn;
    private static int[] menuSprites;
    private static int elapsedSinceStart;
    private static short[] shortTable;
    private static int difficulty;
    private static int elapsedTotal;
    private static int speedStep;
    private static int creditCount2;
    private static int difficulty2;

    /**
     * Lays out text into word runs, control entries and image entries for drawMessage. Runs are
     * six shorts in shortScratch (start, length, x, y, width, height); negative entries are single
     * font or colour codes; images are four shorts in keyBuffer (id, x, y, height). glyphWidths
     * collects the top y of each line, with line 0 at 0.
     */
    private static void layoutMessage(int startFrame, int fontId, String text, int maxWidth, int maxHeight, boolean save, boolean centered) {
        pageIndex = 0;
        lineCount = 0;
        adTimer = 0;
        startScroll(0, 0);
        int startTime = (int) System.currentTimeMillis();
        isGameOver = false;
        // Only a saving call records its arguments, so the same layout can be built again later
        // from these fields.
        if (save) {
            menuStartX = startFrame;
            setFontRoutineID = fontId;
            key1 = maxWidth;
            key2 = maxHeight;
            mainText2 = text;
            isLoaded = centered;
        }
        guideMax = startFrame;
        titleText = null;
        titleText = text;
        guideUsed = maxHeight;
        colCount = 0;
        pageCount = 0;
        maxLineWidth = 0;
        activeSlot = -1;
        int runIdx = 0;
        int textPos = 0;
        int itemX = 0;
        int naturalY = 0;
        // fontH and spaceW follow the current font and are refreshed by every font code in the
        // text.
        int fontH = getFontHeight(fontId);
        int spaceW = getTextWidth(fontId, " ");
        int curY = 0;
        // Alignment modes are 0 left, 1 right and 2 centred; a centred call starts in mode 2.
        int alignMode = centered ? 2 : 0;
        glyphWidths[0] = 0;
        int lineIdx = 1;
        int cursorX = 0;
        int rightLimit = maxWidth;
        int iconIdx = 0;
        int leftMargin = 0;
        int winMaxWidth = maxWidth;
        // floatBottom stays -1 while no image is floating beside the text; otherwise it is the y
        // where the float ends.
        int floatBottom = -1;
        int iconAlignY = 0;
        int iconAlignX = 0;
        int wordWidth = 0;
        int runAlignY = 0;
        boolean alignChanged = false;
        int runAlignX = 0;
        int lineStartX = 0;
        int lineEndX = 0;
        int nextMargin = alignMode;
        int len = text.length();
        while (textPos < len) {
            // keep the screen updated while a long text is being laid out
            if ((!active2 || !gameOver && active2) && (int) (System.currentTimeMillis() - startTime) > 250) {
                paused3 = true;
                flushFrame();
                startTime = (int) System.currentTimeMillis();
            }
            char ch = text.charAt(textPos);
            textPos++;
            boolean linebreak = false;
            boolean explicitBreak = false;
            switch (ch) {
                case 10:
                    // A newline under a float makes sure the next line does not start higher than
                    // the bottom of that float.
                    if (naturalY < floatBottom - curY) {
                        naturalY = floatBottom - curY;
                    }
                    floatBottom = -1;
                    linebreak = true;
                    explicitBreak = true;
                    break;
                case 19:
                case 25:
                case 27:
                case 28: {
                    // control code followed by a decimal number and ':'
                    int cmdStart = textPos - 1;
                    int value = 0;
                    // The number must end with ':'; if it does not, charAt runs past the end of
                    // the text and throws.
                    for (; text.charAt(textPos) != ':'; textPos++) {
                        value = value * 10 + (text.charAt(textPos) - 48);
                    }
                    textPos++;
                    // Codes 25 and 28 are images; 27 is a colour and 19 is a font.
                    if (ch != '\u0019' && ch != '\u001c') {
                        if (ch == '\u001b') {
                            // Colour codes are stored as -(value + 16384), so drawMessage can tell
                            // them from font codes below 16383. For example, colour 2 is stored as
                            // -16386.
                            shortScratch[runIdx++] = (short) -(value + 1 + 16383);
                            break;
                        }
                        // Font codes are stored as -(value + 1), so font 0 becomes -1 and never
                        // collides with a run start of 0 or more.
                        shortScratch[runIdx++] = (short) -(value + 1);
                        fontId = mapChannel(value);
                        spaceW = getTextWidth(fontId, " ");
                        fontH = getFontHeight(fontId);
                        // At the start of a line the line height follows the new font and not the
                        // previous one.
                        if (cursorX == lineStartX) {
                            curY = fontH;
                        }
                        break;
                    }
                    int size = encodeLevel(value);
                    // encodeLevel returns width in the upper 16 bits and height in the lower 16.
                    int subW = (size >> 16) & 65535;
                    int subH = size & 65535;
                    if (ch == '\u0019') {
                        // image inside the line
                        itemX = cursorX;
                        // An image that does not fit wraps to the next line, but only if it would
                        // fit on an empty line; otherwise it overflows so the loop cannot repeat
                        // forever.
                        if ((cursorX += subW) > rightLimit && maxWidth >= subW) {
                            // textPos goes back to the control code so that the image is read
                            // again on the new line.
                            textPos = cmdStart;
                            linebreak = true;
                            cursorX -= subW;
                            break;
                        }
                        keyBuffer[iconIdx++] = (short) value;
                        keyBuffer[iconIdx++] = (short) itemX;
                        keyBuffer[iconIdx++] = (short) naturalY;
                        keyBuffer[iconIdx++] = (short) subH;
                        if (curY < subH) {
                            curY = subH;
                        }
                        lineEndX = cursorX;
                        if (textPos == len) {
                            linebreak = true;
                        }
                        break;
                    }
                    // A floating image can only start at the very beginning of a line; otherwise
                    // the line is broken and the code is read again on the next one.
                    if (cursorX == 0) {
                        // image the text flows around
                        switch (alignMode) {
                            case 0:
                                itemX = 0;
                                // A left float moves the text start of the following lines to the
                                // right of the image.
                                leftMargin = subW;
                                cursorX = subW;
                                break;
                            case 1: {
                                int right = maxWidth - subW;
                                itemX = right;
                                winMaxWidth = right;
                                rightLimit = right;
                                break;
                            }
                            case 2:
                                // A centred image sits alone on its line, and extra line marks are
                                // added every fontH pixels down its height, so scrolling can stop
                                // inside it.
                                itemX = (maxWidth - subW) / 2;
                                curY = subH;
                                linebreak = true;
                                explicitBreak = true;
                                for (int a = fontH; a < subH; a += fontH) {
                                    glyphWidths[lineIdx] = (short) (naturalY + a);
                                    lineIdx++;
                                }
                                break;
                            default:
                                break;
                        }
                        lineStartX = cursorX;
                        floatBottom = naturalY + subH + 2;
                        keyBuffer[iconIdx++] = (short) value;
                        keyBuffer[iconIdx++] = (short) itemX;
                        keyBuffer[iconIdx++] = (short) naturalY;
                        keyBuffer[iconIdx++] = (short) subH;
                        // The new image must not be shifted by the alignment pass of lines that
                        // are already finished.
                        iconAlignY = iconIdx;
                        iconAlignX = iconIdx;
                        break;
                    }
                    linebreak = true;
                    explicitBreak = true;
                    textPos = cmdStart;
                    break;
                }
                case 20:
                case 21:
                case 22:
                    alignChanged = true;
                    // Codes 20, 21 and 22 select alignment 0, 1 and 2 for the text that follows.
                    nextMargin = ch - 20;
                    // A switch away from right or centred alignment ends the current line only if
                    // that line already holds content.
                    if (centered && alignMode == 1 && nextMargin == 0 && cursorX > lineStartX) {
                        linebreak = true;
                    }
                    if (alignMode == 2 && nextMargin != 2 && cursorX > lineStartX) {
                        linebreak = true;
                    }
                    break;
                case 32:
                    // Leading spaces on a line take no width, and repeated spaces count as one.
                    if (cursorX > lineStartX) {
                        cursorX += spaceW;
                    }
                    for (; textPos < len && text.charAt(textPos) == ' '; textPos++) {}
                    break;
                default: {
                    textPos--;
                    int wStart = textPos;
                    int lastBreak = -1;
                    int availW = rightLimit - cursorX;
                    boolean breakAfter = false;
                    int availMaxW = winMaxWidth - leftMargin;
                    // Each pass of this loop tries to extend the word to the next separator.
                    // lastBreak remembers the last point that still fits.
                    for (; textPos <= len; textPos++) {
                        int c = textPos == len ? -1 : text.charAt(textPos);
                        if (c == 32 || c == 10 || c == 9 || c >= 19 && c <= 28 || c == -1) {
                            int curWidth = getTextWidth(fontId, text.substring(wStart, textPos));
                            if (curWidth > availW) {
                                if (lastBreak >= 0) {
                                    textPos = lastBreak;
                                    // If the overflow happens at a space and the rest would fit on
                                    // a fresh line, the line breaks after the part that fits.
                                    if (c == 32 && curWidth - wordWidth < availMaxW) {
                                        breakAfter = true;
                                    }
                                    break;
                                }
                                // A word that fits an empty line moves to the next line whole
                                // instead of being cut.
                                if (availW < availMaxW && curWidth < availMaxW) {
                                    textPos = wStart;
                                    linebreak = true;
                                    break;
                                }
                                // the word is wider than a line: cut it where it still fits
                                textPos = wStart + 1;
                                int partWidth;
                                int fitWidth = partWidth = getTextWidth(fontId, text.substring(wStart, textPos));
                                // The loop grows the part one character at a time until it reaches
                                // the available width; the decrement below takes off the character
                                // that overflowed.
                                for (; partWidth < availW; partWidth = getTextWidth(fontId, text.substring(wStart, textPos))) {
                                    textPos++;
                                    fitWidth = partWidth;
                                }
                                wordWidth = fitWidth;
                                // If not even one character fits, the line breaks when a fresh
                                // line would help; otherwise one character is placed anyway, so
                                // every pass moves forward.
                                if (wStart == --textPos) {
                                    if (partWidth < availMaxW) {
                                        linebreak = true;
                                        break;
                                    }
                                    textPos++;
                                    wordWidth = getTextWidth(fontId, text.substring(wStart, textPos));
                                }
                                break;
                            }
                            lastBreak = textPos;
                            wordWidth = curWidth;
                            if (c != 32) {
                                // Trailing spaces before a newline, tab or control code are not
                                // counted in the run width.
                                for (; text.charAt(textPos - 1) == ' '; textPos--) {}
                                int trimmedWidth = 0;
                                if (textPos > wStart) {
                                    trimmedWidth = getTextWidth(fontId, text.substring(wStart, textPos));
                                }
                                wordWidth = trimmedWidth;
                                break;
                            }
                        }
                    }
                    if (!linebreak) {
                        itemX = cursorX;
                        lineEndX = cursorX += wordWidth;
                        shortScratch[runIdx++] = (short) wStart;
                        shortScratch[runIdx++] = (short) (textPos - wStart);
                        shortScratch[runIdx++] = (short) itemX;
                        shortScratch[runIdx++] = (short) naturalY;
                        shortScratch[runIdx++] = (short) wordWidth;
                        shortScratch[runIdx++] = (short) fontH;
                        if (breakAfter) {
                            linebreak = true;
                        }
                        if (curY < fontH) {
                            curY = fontH;
                        }
                    }
                    break;
                }
            }
            if (textPos == len) {
                linebreak = true;
            }
            if (alignChanged || linebreak) {
                if (maxLineWidth < cursorX) {
                    maxLineWidth = cursorX;
                }
                if (alignMode != 0) {
                    // shift the finished part of the line for right or centred alignment
                    int shift = rightLimit - lineEndX;
                    if (alignMode == 2) {
                        shift = (shift + 1) / 2;
                    }
                    while (runAlignX < runIdx) {
                        // Negative control entries are one short long and have no x, so they are
                        // skipped one by one.
                        if (shortScratch[runAlignX] >= 0) {
                            shortScratch[runAlignX + 2] += shift;
                            runAlignX += 6;
                            continue;
                        }
                        runAlignX++;
                    }
                    for (; iconAlignX < iconIdx; iconAlignX += 4) {
                        keyBuffer[iconAlignX + 1] += shift;
                    }
                    if (alignMode == 1) {
                        maxLineWidth = rightLimit;
                        cursorX = lineStartX;
                        // After a right-aligned part, left text on the same line may only fill the
                        // space to the left of it.
                        rightLimit = lineStartX + shift;
                    } else if (nextMargin == 1) {
                        cursorX = lineEndX;
                    } else {
                        cursorX = lineStartX;
                        // After a centred part, text that follows is limited by taking away the
                        // width already used.
                        rightLimit -= lineEndX;
                    }
                } else {
                    // A left-aligned line needs no shift; the markers simply move past it.
                    runAlignX = runIdx;
                    iconAlignX = iconIdx;
                }
                lineStartX = cursorX;
                alignChanged = false;
                alignMode = nextMargin;
            }
            if (linebreak) {
                // centre the items of the line vertically
                while (runAlignY < runIdx) {
                    if (shortScratch[runAlignY] >= 0) {
                        shortScratch[runAlignY + 3] += (curY - shortScratch[runAlignY + 5]) / 2;
                        runAlignY += 6;
                        continue;
                    }
                    runAlignY++;
                }
                for (; iconAlignY < iconIdx; iconAlignY += 4) {
                    keyBuffer[iconAlignY + 2] += (curY - keyBuffer[iconAlignY + 3]) / 2;
                }
                naturalY += curY;
                curY = fontH;
                // Once the line is below a float, the full width comes back; until then the
                // float's margins stay in place.
                if (naturalY > floatBottom) {
                    cursorX = 0;
                    rightLimit = maxWidth;
                    leftMargin = 0;
                    winMaxWidth = maxWidth;
                } else {
                    cursorX = leftMargin;
                    rightLimit = winMaxWidth;
                }
                lineStartX = cursorX;
                lineEndX = cursorX;
                glyphWidths[lineIdx] = (short) naturalY;
                lineIdx++;
            }
        }
        // Lines are added until the text reaches past the last float, so the image is never cut
        // off at the bottom.
        while (naturalY <= floatBottom) {
            naturalY += fontH;
            glyphWidths[lineIdx] = (short) naturalY;
            lineIdx++;
        }
        totalTextHeight = naturalY;
        colCount = runIdx;
        iconCount = iconIdx;
        lineCount = lineIdx;
        // This finds the first line from which the rest of the text fits in maxHeight. That line
        // is the last scroll stop, and pageCount stores it.
        while (lineIdx > 1) {
            lineIdx--;
            if (glyphWidths[lineCount - 1] - glyphWidths[lineIdx - 1] > maxHeight) {
                lineIdx++;
                break;
            }
        }
        pageCount = lineIdx;
        // drawMessage draws nothing until this flag shows the layout is finished.
        isGameOver = true;
        paused3 = false;
    }

    /**
     * Draws the laid-out text, clipped to the text area. scrollY is capped so the last page lines
     * up with the bottom of the area.
     */
    private static void drawMessage(int fontId, int x, int y, int scrollY) {
        if (!isGameOver) {
            return;
        }
        int color = graphics.getColor();
        int baseFont = fontId;
        int runIdx = 0;
        int savedClipX = clipX;
        int savedClipY = clipY;
        int savedClipWidth = clipWidth;
        int savedClipHeight = clipHeight;
        int clipEndX = savedClipX + savedClipWidth;
        int clipEndY = savedClipY + savedClipHeight;
        int top = y - 1;
        int areaBottom = top + page2 - ((setHeight - baseSpacingY) << 1) + 2;
        int startClipX = savedClipX < 0 ? 0 : savedClipX;
        int startClipY = top > savedClipY ? top : savedClipY;
        // The clip is limited to the 240 pixel wide screen and to the bottom of the text area.
        setClipRect(startClipX, startClipY, (240 < clipEndX ? 240 : clipEndX) - startClipX, (areaBottom < clipEndY ? areaBottom : clipEndY) - startClipY);
        int offset = scrollY;
        // With an active slot, drawing stops at that line's y; otherwise it stops one pixel below
        // the visible height.
        int limit = activeSlot >= 0 ? (int) glyphWidths[activeSlot] : guideUsed + 1;
        int overflow;
        if ((overflow = totalTextHeight - guideUsed) > 0 && scrollY > overflow) {
            offset = overflow;
        }
        while (runIdx < colCount) {
            if (shortScratch[runIdx] < 0) {
                // negative entries switch the font or the colour
                int code = -shortScratch[runIdx] - 1;
                if (code < 16383) {
                    fontId = code == 0 ? baseFont : mapChannel(code);
                } else {
                    code -= 16383;
                    int newColor;
                    switch (code) {
                        case 0:
                            // Colour 0 goes back to the colour that was set on entry.
                            newColor = color;
                            break;
                        case 1:
                            newColor = 16777215;
                            break;
                        case 2:
                            newColor = 0;
                            break;
                        case 3:
                            newColor = 16777215;
                            break;
                        case 4:
                            newColor = 0;
                            break;
                        case 5:
                            newColor = 16777215;
                            break;
                        case 6:
                            newColor = 8947848;
                            break;
                        case 7:
                            newColor = 16745472;
                            break;
                        case 8:
                            newColor = 16711680;
                            break;
                        default:
                            newColor = 16777215;
                            break;
                    }
                    graphics.setColor(newColor);
                }
                runIdx++;
                continue;
            }
            int runY = shortScratch[runIdx + 3] - offset;
            // Runs are stored in order of y, so the first run past the limit ends the loop.
            if (runY >= limit) {
                break;
            }
            // A run is drawn if any part of its height is visible. A run below the visible area
            // ends the loop, but one above it is skipped.
            if (runY > -shortScratch[runIdx + 5] && runY <= guideUsed) {
                int textY = runY + y;
                int textX = x + shortScratch[runIdx + 2];
                short start = shortScratch[runIdx];
                drawText(fontId, titleText.substring(start, start + shortScratch[runIdx + 1]), textX, textY, 20);
            } else if (runY >= 0) {
                break;
            }
            runIdx += 6;
        }
        int iconY;
        for (int iconIdx = 0; iconIdx < iconCount && (iconY = keyBuffer[iconIdx + 2] - offset) < limit; iconIdx += 4) {
            if (iconY >= -keyBuffer[iconIdx + 3] && iconY < guideUsed) {
                int iconX = x + keyBuffer[iconIdx + 1];
                short kind = keyBuffer[iconIdx];
                int iconDrawY = iconY + y;
                int entry = peekEntry();
                // Live values for the icons are only drawn while active and not busy, and never
                // for entry 2002.
                if (active2 && !busy && peekEntry() != 2002) {
                    int amount = 0;
                    switch (kind) {
                        case 1: {
                            int font = getTileSize();
                            int value = 0;
                            if (entry != 2062 && (peekEntry() != 2012 || difficulty2 != 5)) {
                                if (entry != 2064 && (peekEntry() != 2012 || difficulty2 < 0 || difficulty2 > 4)) {
                                    if (entry == 2066 || peekEntry() == 2012 && difficulty2 == 6) {
                                        // Amounts use 12-bit fixed point: 5*x*10 >> 12 scales x by
                                        // 50/4096.
                                        value = 5 * getProgress2() * 10 >> 12;
                                    }
                                } else {
                                    value = (5 * nonNegativeCash() * 10 >> 12) + (5 * creditCount2 * 10 >> 12);
                                }
                            } else {
                                value = 5 * getProgress() * 10 >> 12;
                            }
                            // Icon values grow with getProgressFraction, which is also 12-bit
                            // fixed point.
                            int scaled = value * getProgressFraction(200, 800) >> 12;
                            int rowH = max(10, getFontHeight(font));
                            drawFrame(getSoundId(font), iconX, iconDrawY + (rowH >> 1), 6, 0);
                            drawText(font, formatTenths(scaled), iconX + (getTextWidth(3, "888") + 10), iconDrawY + ((rowH - getFontHeight(font)) >> 1), 24);
                            break;
                        }
                        case 2: {
                            int seconds = 0;
                            int font = getTileSize();
                            if (entry == 2062) {
                                seconds = elapsedSinceStart / 1000;
                            }
                            if (entry == 2064) {
                                seconds = speedStep / 1000;
                            }
                            if (entry == 2066 || entry == 2067) {
                                seconds = elapsedTotal / 1000;
                            }
                            int scaled = seconds * getProgressFraction(1000, 800) >> 12;
                            drawText(font, replacePlaceholder(stringTable[468], new StringBuffer().append(scaled).toString(), 1), iconX, iconDrawY, 20);
                            break;
                        }
                        case 3:
                            drawFrame(2056, iconX, iconDrawY, 20, 0);
                            break;
                        case 4:
                            drawFrame(2055, iconX, iconDrawY, 20, 0);
                            break;
                        case 5:
                            drawFrame(2058, iconX, iconDrawY, 20, 0);
                            break;
                        case 6:
                            drawFrame(2057, iconX, iconDrawY, 20, 0);
                            break;
                        case 7:
                            drawFrame(2059, iconX, iconDrawY, 20, 0);
                            break;
                        case 8: {
                            int font = getTileSize();
                            if (entry != 2064 && (peekEntry() != 2012 || difficulty2 < 0 || difficulty2 > 4)) {
                                if (entry == 2066 || entry == 2067 || peekEntry() == 2012 && difficulty2 == 6) {
                                    amount = difficulty * getProgressFraction(2000, 800) >> 12;
                                }
                            } else {
                                amount = computeScore() * getProgressFraction(200, 800) >> 12;
                            }
                            int textWidth = getTextWidth(font, formatSigned(amount));
                            // Anchor 17 centres the text horizontally, so half the width is added
                            // to put its centre at iconX plus half the width.
                            drawText(font, formatSigned(amount), iconX + textWidth / 2, iconDrawY, 17);
                            break;
                        }
                        case 9:
                            drawFrame(2060, iconX, iconDrawY, 20, 0);
                            break;
                        case 10:
                            drawFrame(2062, iconX + 17, iconDrawY, 20, 0);
                            break;
                        case 11:
                            drawFrame(2061, iconX, iconDrawY, 20, 0);
                            break;
                        case 12: {
                            // row of frames across the text area
                            int areaX = baseSpacingX;
                            int areaWidth = menuIndex4;
                            int margin = getMenuMargin(4);
                            // The row is clipped to the inner width. Afterwards the clip is reset
                            // to the full 240x320 screen, not to the clip saved earlier.
                            setClipRect(areaX, 0, areaWidth - margin, 320);
                            for (int offsetX = margin; offsetX < areaWidth - margin; offsetX += 35) {
                                drawFrame(entry == 2008 ? 2297 : 1498, areaX + offsetX, iconDrawY, 6, 0);
                            }
                            setClipRect(0, 0, 240, 320);
                            break;
                        }
                        case 13:
                            drawFrame(2062, iconX, iconDrawY, 20, 0);
                            break;
                        case 14: {
                            int font = getTileSize();
                            String str = formatTenths(5 * creditCount2 * 10 >> 12);
                            int rowH = max(10, getFontHeight(font));
                            drawFrame(getSoundId(font), iconX, iconDrawY + (rowH >> 1), 6, 0);
                            drawText(font, str, iconX + (getTextWidth(3, "888") + 10), iconDrawY, 24);
                            break;
                        }
                        case 15: {
                            int font = getTileSize();
                            String str = formatTenths(5 * nonNegativeCash() * 10 >> 12);
                            int rowH = max(10, getFontHeight(font));
                            drawFrame(getSoundId(font), iconX, iconDrawY + (rowH >> 1), 6, 0);
                            drawText(font, str, iconX + (getTextWidth(3, "888") + 10), iconDrawY, 24);
                            break;
                        }
                        case 16: {
                            int font = getTileSize();
                            int total = scaledTotal();
                            drawText(font, new StringBuffer().append(total).toString(), iconX, iconDrawY, 20);
                            break;
                        }
                        default:
                            break;
                    }
                }
            } else if (iconY >= 0) {
                break;
            }
        }
        // The caller's clip and colour are put back, even if codes in the text changed them.
        setClipRect(savedClipX, savedClipY, savedClipWidth, savedClipHeight);
        graphics.setColor(color);
    }

    /**
     * Lays out text inside a box with x and y padding and sets the page and scroll values. Bits 1
     * and 2 of align control horizontal placement and bits 4 and 8 control vertical placement.
     * When calc is true the results are also saved.
     */
    private static void setTextArea(int index, String text, int lx, int ly, int maxWidth, int maxHeight, int x, int y, int align, boolean calc) {
        int innerHeight = maxHeight - (y << 1);
        int innerWidth = maxWidth - (x << 1);
        // Two pixels are taken off the width as a margin for the centred layout.
        layoutMessage(-1, index, text, innerWidth - 2, innerHeight, calc, true);
        fontMetric = innerHeight / getFontHeight(index);
        if (fontMetric < 1) {
            fontMetric = 1;
        }
        // count the pages
        axisIndex = 1;
        for (int i = 1; i < lineCount; i++) {
            // A new page starts at the line before the one that would overflow the height, so
            // pages overlap by one line.
            if (glyphWidths[i] - glyphWidths[pageIndex] >= guideUsed) {
                pageIndex = i - 1;
                axisIndex++;
            }
        }
        pageMax = pageCount - 1;
        baseSpacingX = lx + x;
        baseSpacingY = ly + y;
        menuIndex4 = maxWidth - (x << 1);
        page2 = maxHeight - (y << 1);
        setLeft = baseSpacingX;
        setHeight = baseSpacingY;
        int textHeight = totalTextHeight;
        if (textHeight < page2) {
            // Text shorter than the area is centred vertically in it.
            setHeight += (page2 - textHeight) >> 1;
        }
        if (align != 0) {
            // Vertical alignment only applies when the text fits on one page.
            if (axisIndex == 1) {
                int spareY = maxHeight - (y << 1) - textHeight;
                if ((align & 4) != 0 && (align & 8) != 0) {
                    baseSpacingY += spareY >> 1;
                    page2 -= spareY;
                } else if ((align & 4) != 0) {
                    baseSpacingY = setHeight = baseSpacingY + page2 - textHeight;
                    page2 = textHeight;
                } else if ((align & 8) != 0) {
                    setHeight = baseSpacingY;
                    page2 = textHeight;
                }
            }
            int spareX = maxWidth - (x << 1) - maxLineWidth;
            if ((align & 1) != 0 && (align & 2) != 0) {
                baseSpacingX += spareX >> 1;
                menuIndex4 -= spareX;
            } else if ((align & 1) != 0) {
                baseSpacingX += spareX >> 1;
                menuIndex4 -= spareX >> 1;
            } else if ((align & 2) != 0) {
                menuIndex4 -= spareX >> 1;
            }
        }
        // The padding is added back, so the stored box is the outer frame.
        baseSpacingX -= x;
        baseSpacingY -= y;
        menuIndex4 += x << 1;
        page2 += y << 1;
        areaFontId = index;
        pageIndex = 0;
        if (calc) {
            itemCount2 = baseSpacingX;
            dialogState = baseSpacingY;
            dialogTimer = menuIndex4;
            dialogIndex = page2;
            drawX = setLeft;
            drawY = setHeight;
        }
    }

    /**
     * Scrolls by a line with key 2 (down) or 4 (up). It returns false at either end. adTimer holds
     * the scroll offset in 10-bit fixed point.
     */
    private static boolean handleScroll(int key) {
        // snap back to the current line when scrolling up from between lines
        if (key == 4 && (adTimer & 1023) != 0 && !isScrollActive()) {
            startScroll(250, -(adTimer - (glyphWidths[pageIndex] << 10)));
            return true;
        }
        if (key == 2 && ++pageIndex > pageMax) {
            pageIndex = pageMax;
            return false;
        }
        if (key == 4 && --pageIndex < 0) {
            pageIndex = 0;
            return false;
        }
        startScroll(250, (glyphWidths[pageIndex] << 10) - adTimer);
        return true;
    }

    /**
     * Loads table "k"+index once, reading col shorts into an array with one extra slot. Read
     * errors are ignored and leave a partly filled table.
     */
    private static void loadTileMap(int index, int col) {
        try {
            if (tileMap == null) {
                tileMap = new short[3][];
            }
            if (tileMap[index] == null) {
                tileMap[index] = new short[(col + 1)];
                openResource(new StringBuffer().append("k").append(index).toString(), 0L);
                for (int i = 0; i < col; i++) {
                    tileMap[index][i] = dataStream.readShort();
                }
                closeStream();
            }
        } catch (Exception e) {
        }
    }

    /**
     * The upper bits of i select the table and the low 13 bits select the entry. The entry at 1+f
     * is an offset from position 3 of that table.
     */
    private static short getTile(int i) {
        int i2 = i >>> 13;
        int f = i & 8191;
        int start = 3 + tileMap[i2][1 + f];
        return tileMap[i2][start];
    }
}
