import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {
  public static Thread gameThread;
  private static GameScreen instance;
  private static Graphics graphics;
  private static boolean alarm;
  private static boolean dirty3;
  private static int[] clipRect;
  private static int levelIndex;
  private static int frameCounter;
  private static int clipX;
  private static int clipY;
  private static int clipWidth;
  private static int clipHeight;
  private static int[] animLoops;
  private static int[] animSpeeds;
  private static int fontSize;
  private static int chunkLength;
  private static byte[] iendTag = "IEND".getBytes();
  private static byte[] idatTag = "IDAT".getBytes();
  private static byte[] readBuffer = new byte[4096];
  private static byte[] imageBuffer = new byte[196386];
  private static int imageBufferLength;
  private static byte[] imageBufferB = new byte[196386];
  private static int imageBufferBLength;
  private static int[] abValues;
  private static int chainCount;
  private static int[] bonusValues;
  private static int adTick;
  private static boolean isGameOver;
  private static boolean isLoaded;
  private static String statusText2;
  private static int[] actionFlags;
  private static short[] sineTable;
  private static int navPending;
  private static int[] enemyY;
  private static int camX;
  private static int camY;
  private static int[] menuSprites;
  private static int[] menuX;
  private static int[] pixelBuffer;
  private static boolean hasPendingHit;
  private static boolean hasSelection2;
  private static short bulletX;

  private static int[] createTable(int columns, int rows) {
    // Layout: slots 0-3 hold totals and scratch, 4-5 the column and row counts, 6-9 the start
    // indices of the column sizes, row sizes, column offsets and row offsets. For 3 columns and 2
    // rows the array is 10 + 10 = 20 ints, with starts 10, 13, 15 and 18.
    int[] table = new int[10 + (columns + rows << 1)];
    fillInts(table, 0);
    table[4] = columns;
    table[5] = rows;
    table[6] = 10;
    table[7] = columns + 10;
    table[8] = columns + 10 + rows;
    table[9] = 10 + (columns << 1) + rows;
    return table;
  }

  private static void clearTable(int[] table) {
    int columns = table[4];
    int rows = table[5];

    int i;
    for(i = 0; i < 4; ++i) {
      table[i] = 0;
    }

    // Shift binds looser than plus, so this clears (columns + rows) * 2 entries: the sizes and
    // offsets of both axes, leaving the layout header in slots 4-9 intact.
    for(i = 0; i < columns + rows << 1; ++i) {
      table[i + 10] = 0;
    }

  }

  // Rebuilds the running offsets of both axes from the stored sizes and keeps the totals in slots 2 and 3.
  private static void accumulateTable(int[] table) {
    for(int axis = 0; axis < 2; ++axis) {
      int count = table[axis + 4];
      // The first offset is 0 and each later one is the previous offset plus the previous size.
      // Sizes 5, 7, 3 give offsets 0, 5, 12 and a total of 15.
      table[table[axis + 8]] = 0;

      int i;
      for(i = 1; i < count; ++i) {
        table[table[axis + 8] + i] = table[table[axis + 8] + (i - 1)] + table[table[axis + 6] + (i - 1)];
      }

      // Reads index count - 1, so an axis with a count of 0 reads the slot just before its own
      // offsets.
      table[axis + 2] = table[table[axis + 8] + (count - 1)] + table[table[axis + 6] + (count - 1)];
    }

  }

  private static void setEntry(int[] table, int axis, int index, int size) {
    table[table[axis + 6] + index] = size;
    accumulateTable(table);
  }

  // Shares the space left by the fixed entries among the weighted ones.
  private static void distributeValues(int[] table, int axis, int total, int[] weights) {
    int count = table[axis + 4];
    int weightSum = 0;

    int i;
    for(i = 0; i < count; ++i) {
      // A weight of 0 marks a fixed entry whose stored size is kept and taken off the total first.
      if (weights[i] == 0) {
        total -= table[table[axis + 6] + i];
      } else {
        weightSum += weights[i];
      }
    }

    for(i = 0; i < count; ++i) {
      if (weights[i] > 0) {
        // Both the remaining weight and the remaining total shrink after each share, so the last
        // weighted entry takes whatever is left and rounding never loses pixels. Total 10 with
        // weights 1, 1, 1 gives 3, 3, 4. If every weight is 0, weightSum stays 0 but this line is
        // never reached.
        int share = total * weights[i] / weightSum;
        weightSum -= weights[i];
        total -= share;
        table[table[axis + 6] + i] = share;
      }
    }

    accumulateTable(table);
  }

  private static void setPoint(int[] point, int x, int y) {
    point[0] = x;
    point[1] = y;
  }

  private static int indexAt(int depth, int color, int[] rect, boolean filled) {
    return newNode(depth, color, rect[0], rect[1], rect[2], rect[3], filled);
  }

  private static int indexAtText(int depth, int color, String text, int[] rect) {
    return newTextNode(depth, color, text, rect[0], rect[1], rect[2], rect[3]);
  }

  private static void sortRange(int[] values, int low, int high) {
    int right;
    // Only the left part is sorted by recursion; the right part is handled by looping, which keeps
    // the recursion depth down on that side.
    for(; low < high; low = right + 1) {
      int left = low + 1;
      right = high;
      int pivot = values[low];

      while(true) {
        // Scans right past values not above the pivot; the right scan stops at values not above
        // it, so equal values gather on the left.
        if (left <= high && values[left] <= pivot) {
          ++left;
          continue;
        }

        while(right > low && values[right] > pivot) {
          --right;
        }

        if (left >= right) {
          break;
        }

        int swap = values[left];
        values[left] = values[right];
        values[right] = swap;
      }

      // Right now marks the last value not above the pivot, so the pivot is swapped there and is
      // in its final place.
      values[low] = values[right];
      values[right] = pivot;
      sortRange(values, low, right - 1);
    }
  }

  private static void shiftLeft(int[] values, int length, int offset, int shift, int fill) {
    if (shift > 0) {
      // Moves length - shift values down by shift and fills the freed tail. A shift of 0 or less
      // does nothing, and a shift larger than length only fills.
      int kept = length - shift;

      int i;
      for(i = 0; i < kept; ++i) {
        values[offset + i] = values[offset + i + shift];
      }

      for(i = kept; i < length; ++i) {
        values[offset + i] = fill;
      }
    }
  }

  private static int allocNode(int header) {
    // Nodes are 8-int blocks whose header in slot 0 is non-zero while in use. With no free block
    // the array is doubled and the search runs again, so the call always returns a node. The
    // header must be non-zero or the block would still look free.
    while(true) {
      int length = menuX.length;

      for(int node = 0; node < length; node += 8) {
        if (menuX[node] == 0) {
          menuX[node] = header;
          return node;
        }
      }

      int[] grown = new int[length << 1];
      fillInts(grown, 0);
      System.arraycopy(menuX, 0, grown, 0, length);
      menuX = null;
      menuX = grown;
    }
  }

  private static void resetTables() {
    fillInts(enemyY, 0);
    fillInts(menuX, 0);
    // slot 0 holds the list head and is never handed out
    menuX[0] = -559087361;
  }

  private static int lookupValue(int id) {
    int[] table = abValues;
    int length = table.length;
    int packed = 0;

    int i;
    for(i = 0; i < length; i += 5) {
      if (table[i] == id) {
        // The packed value holds the field at i + 1 in the upper 16 bits and the low 16 bits of
        // the field at i + 2 in the lower half. A packed value of 0 counts as not found and falls
        // through to menuSprites.
        packed = table[i + 1] << 16 & -65536 | table[i + 2] & '\uffff';
        break;
      }
    }

    if (packed != 0) {
      return packed;
    }

    length = menuSprites.length;

    for(i = 0; i < length; i += 5) {
      if (menuSprites[i] == id) {
        return menuSprites[i + 1] << 16 & -65536 | menuSprites[i + 2] & '\uffff';
      }
    }

    return 0;
  }

  private static int lookupPacked(int id) {
    int[] table = menuSprites;
    int length = table.length;

    for(int i = 0; i < length; i += 5) {
      // Always searches entry 1916; the id argument is ignored.
      if (table[i] == 1916) {
        return table[i + 3] << 16 & -65536 | table[i + 4] & '\uffff';
      }
    }

    return getWidth(1916) << 16 & -65536 | getHeight(1916) & '\uffff';
  }

  private static void drawAnchored(int frame, int x, int y, int anchor, int unused) {
    if (frame >= 0) {
      int length = menuSprites.length;

      for(int i = 0; i < length; i += 5) {
        if (menuSprites[i] == frame) {
          int offsetX = menuSprites[i + 1];
          int offsetY = menuSprites[i + 2];
          int width = menuSprites[i + 3];
          int height = menuSprites[i + 4];
          int drawX = x + offsetX;
          int drawY = y + offsetY;
          // Mask 13 picks the horizontal anchor bits: 8 shifts left by the full width and 1 shifts
          // left by half. Mask 50 does the same vertically with 32 and 2. The frame is then drawn
          // top-left (20) at the adjusted point.
          if ((anchor & 13) == 8) {
            drawX -= width;
          } else if ((anchor & 13) == 1) {
            drawX -= width / 2;
          }

          if ((anchor & 50) == 32) {
            drawY -= height;
          } else if ((anchor & 50) == 2) {
            drawY -= height / 2;
          }

          drawFrame(frame, drawX, drawY, 20, 0);
          return;
        }
      }

      // A frame with no menuSprites entry is drawn with the caller's anchor unchanged.
      drawFrame(frame, x, y, anchor, 0);
    }
  }

  private static int addObject(int kind, int duration, int param1, int param2, int param3) {
    int node = allocNode(3 | kind << 8);
    menuX[node + 3] = 0;
    // Duration is at least 1 because the draw code divides by it.
    menuX[node + 4] = max(1, duration);
    menuX[node + 5] = param1;
    menuX[node + 6] = param2;
    menuX[node + 7] = param3;
    return node;
  }

  private static void drawAll(int offsetX, int offsetY) {
    int layerX = 0;
    int layerY = 0;
    int index = 0;
    int threshold = enemyY[0];

    for(int node = menuX[2]; node != 0; node = menuX[node + 2]) {
      int depth = menuX[node + 1];

      // enemyY holds triples of depth threshold, x and y, ended by a threshold of 0 or less. Each
      // node takes the offset of the last threshold its depth has reached.
      while(threshold > 0 && depth >= threshold) {
        layerX = enemyY[index + 1];
        layerY = enemyY[index + 2];
        index += 3;
        threshold = enemyY[index];
      }

      drawNode(node, layerX, layerY);
    }

    int length = menuX.length;

    // Nodes of depth 0 are not in the draw list; they are drawn last, without a layer offset.
    for(int node = 0; node < length; node += 8) {
      if (menuX[node] != 0 && menuX[node + 1] == 0) {
        drawNode(node, 0, 0);
      }
    }

  }

  private static void drawNode(int node, int offsetX, int offsetY) {
    int x = menuX[node + 3] + offsetX;
    int y = menuX[node + 4] + offsetY;
    int type;
    if ((type = menuX[node] & 255) == 1) {
      int frame;
      if ((frame = menuX[node + 5]) != -1) {
        int repeat;
        if ((repeat = menuX[node + 6]) == 0) {
          drawFrame(frame, x, y, 20, menuX[node + 7]);
          return;
        }

        int width = getWidth(frame);
        int height = getHeight(frame);
        // The repeat slot packs the column count into the upper 16 bits and the row count into the
        // lower 16.
        int columns = repeat >> 16;
        short rows = (short)repeat;
        int transform = menuX[node + 7];
        int rowY = y;

        for(int row = 0; row < rows; ++row) {
          int columnX = x;

          for(int column = 0; column < columns; ++column) {
            drawFrame(frame, columnX, rowY, 20, transform);
            columnX += width;
          }

          rowY += height;
        }
      }
      return;
    }

    if (type == 4) {
      int width = menuX[node + 5] >> 16;
      short height = (short)menuX[node + 5];
      int color = menuX[node + 6];
      int fill = menuX[node + 7];
      graphics.setColor(color);
      if (fill != -1) {
        graphics.fillRect(x, y, width, height);
        return;
      }

      graphics.drawRect(x, y, width, height);
    } else if (type == 3) {
      int effect = menuX[node] >> 8;
      int elapsed = menuX[node + 3];
      int duration = menuX[node + 4];
      int param1 = menuX[node + 5];
      int param2 = menuX[node + 6];
      int param3 = menuX[node + 7];
      if (effect == 6) {
        if (elapsed >= param3) {
          int progress = elapsed - param3;
          int frameStep = progress * 6 / duration;
          int pathIndex = 4 - progress * 4 / duration;
          // The frame advances through 0-5 over the run and pathIndex walks from 4 down toward 1.
          // Camera-relative values are in 12-bit fixed point, moved to the screen centre (120,
          // 160) plus a packed offset.
          drawFrame((param1 < 1 ? 1546 : 1966) + frameStep, (animLoops[pathIndex] - camX >> 12) + 120 + (param2 >> 16), (animSpeeds[pathIndex] - camY >> 12) + 160 + (short)param2, 3, 0);
        }
      } else if (effect == 7) {
        int frameStep;
        // The frame counts down to at most -6 over the run. A duration below 6 makes duration / 6
        // zero here.
        if ((frameStep = -elapsed / (duration / 6)) < -6) {
          frameStep = -6;
        }

        drawFrame(frameStep + 1884, param1 >> 16, (short)param1 + ((param3 << 12) * elapsed / duration >> 12), 3, 0);
      } else if (effect == 9) {
        int frameStep = elapsed * 5 / duration;
        int overlayStep = elapsed * 4 / duration;
        drawAnchored(frameStep + 1917, param1, param2, 20, 0);
        drawFrame(overlayStep + 1927, param1 + 25, param2 + 25, 6, 0);
      } else if (effect == 11) {
        if (elapsed >= param3) {
          int progress = elapsed - param3;
          drawFrame(progress * 6 / duration + 1966, param1, param2 + progress * -7 / duration, 3, 0);
        }
      } else if (effect == 12) {
        int startX = param1 >> 16;
        short startY = (short)param1;
        int delay = param2 >> 16;
        short distance = (short)param2;
        if (elapsed >= delay) {
          int progress = elapsed - delay;
          int frameStep = progress * 15 / duration;
          int travelled = distance * progress / duration;
          // sineTable has 512 entries and a quarter turn is 128, so the +128 index reads the
          // cosine. param3 >> 3 is the angle, and the 12-bit products scale it by the distance so
          // far.
          drawAnchored(frameStep + 1499, startX + (sineTable[(param3 >> 3) + 128 & 511] * travelled >> 12), startY + (sineTable[param3 >> 3 & 511] * travelled >> 12), 3, 0);
        }
      } else if (effect == 13) {
        int startX = param1 >> 16;
        short startY = (short)param1;
        int delay = param2 >> 16;
        short variant = (short)param2;
        if (elapsed >= delay) {
          int progress = elapsed - delay;
          int frameStep = progress * 6 / duration;
          int rise = 10;
          // Effect 13 rises by 10 pixels over its run, or sinks by 10 while chainCount is
          // positive.
          if (chainCount > 0) {
            rise = -10;
          }

          int offset = rise * progress / duration;
          drawAnchored(1524 + variant * 6 + frameStep, startX, startY + offset, 3, 0);
        }
      }
    }

  }

  private static void updateNodes(int delta) {
    int length = menuX.length;

    for(int node = 0; node < length; node += 8) {
      if ((menuX[node] & 255) == 3) {
        int duration = menuX[node + 4];
        // Elapsed is clamped to the duration, so a finished node stays at its last state until it
        // is freed.
        int elapsed = min(menuX[node + 3] + delta, duration);
        menuX[node + 3] = elapsed;
        int effect = menuX[node] >> 8;
        boolean finished = elapsed >= duration;
        if (effect == 13 && menuX[node + 7] == 1 && finished && peekEntry() == 2061) {
          drawObject(10, 296, 60, 14, true, false);
        }

        // Only headers that are positive are freed. Unlinking before zeroing keeps the list from
        // pointing into a cleared block.
        if (elapsed == duration && menuX[node] > 0) {
          // unlink the finished node from the draw list, then free its slot
          int previous = 0;

          for(int current = menuX[2]; current > 0; current = menuX[current + 2]) {
            if (current == node) {
              // When the node is first, previous is 0, so this rewrites the list head in menuX[2].
              menuX[previous + 2] = menuX[current + 2];
              break;
            }

            previous = current;
          }

          for(int i = 0; i < 8; ++i) {
            menuX[node + i] = 0;
          }
        }
      }
    }

  }

  private static void drawFrame2(int frame, int x, int y, int width, int height) {
    int leftWidth = getWidth(frame + 1);
    int rightWidth = getWidth(frame + 7);
    int topHeight = getHeight(frame + 3);
    int bottomHeight = getHeight(frame + 5);
    int minWidth = leftWidth + rightWidth;
    int minHeight = topHeight + bottomHeight;
    int innerWidth = width - minWidth;
    int innerHeight = height - minHeight;
    // A box smaller than its edges is centred on the requested area and drawn at the minimum size.
    // Shifting a negative value right rounds toward minus infinity here, unlike the division in
    // drawBorder.
    if (innerWidth < 0) {
      x += innerWidth >> 1;
      innerWidth = 0;
      width = minWidth;
    }

    if (innerHeight < 0) {
      y += innerHeight >> 1;
      innerHeight = 0;
      height = minHeight;
    }

    drawFrame(frame, x, y, 20, 0);
    drawFrame(frame + 6, x + width, y, 24, 0);
    drawFrame(frame + 2, x, y + height, 36, 0);
    drawFrame(frame + 8, x + width, y + height, 40, 0);
    fillTiled(frame + 3, x + leftWidth, y, innerWidth, getHeight(frame + 3));
    fillTiled(frame + 1, x, y + topHeight, getWidth(frame + 1), innerHeight);
    fillTiled(frame + 7, x + width - rightWidth, y + topHeight, getWidth(frame + 7), innerHeight);
    fillTiled(frame + 5, x + leftWidth, y + height - bottomHeight, innerWidth, getHeight(frame + 5));
    fillTiled(frame + 4, x + leftWidth, y + topHeight, innerWidth, innerHeight);
  }

  private static void drawBorderAt(int frame, int[] rect) {
    drawBorder(frame, rect[0], rect[1], rect[2], rect[3]);
  }

  private static void inflateRect(int[] rect, int dx, int dy) {
    rect[0] -= dx;
    rect[1] -= dy;
    rect[2] += dx << 1;
    rect[3] += dy << 1;
  }

  private static void setRect(int[] rect, int[] source, int left, int right, int top, int bottom) {
    rect[0] = source[0] - left;
    rect[1] = source[1] - top;
    rect[2] = source[2] + left + right;
    rect[3] = source[3] + top + bottom;
  }

  private static void drawSprite(int frame, int[] rect) {
    drawFrame2(frame, rect[0], rect[1], rect[2], rect[3]);
  }

  private static void drawBorder(int frame, int x, int y, int width, int height) {
    int cornerWidth = getWidth(frame);
    int cornerHeight = getHeight(frame);
    int innerWidth = width - (cornerWidth << 1);
    int innerHeight = height - (cornerHeight << 1);
    if (innerWidth < 0) {
      x += innerWidth / 2;
      innerWidth = 0;
      width = cornerWidth << 1;
    }

    if (innerHeight < 0) {
      y += innerHeight / 2;
      innerHeight = 0;
      height = cornerHeight << 1;
    }

    int right = x + width;
    int bottom = y + height;
    drawFrame(frame, x, y, 20, 0);
    drawFrame(frame + 6, right - cornerWidth, y, 20, 0);
    drawFrame(frame + 2, x, bottom - cornerHeight, 20, 0);
    drawFrame(frame + 8, right - cornerWidth, bottom - cornerHeight, 20, 0);
    if (innerWidth > 0) {
      drawTiled(frame + 3, x + cornerWidth, y, innerWidth, cornerHeight);
      drawTiled(frame + 5, x + cornerWidth, bottom - cornerHeight, innerWidth, cornerHeight);
    }

    if (innerHeight > 0) {
      drawTiled(frame + 1, x, y + cornerHeight, cornerWidth, innerHeight);
      drawTiled(frame + 7, right - cornerWidth, y + cornerHeight, cornerWidth, innerHeight);
      if (innerWidth > 0) {
        drawTiled(frame + 4, x + cornerWidth, y + cornerHeight, innerWidth, innerHeight);
      }
    }

  }

  private static void drawTiled(int frame, int x, int y, int width, int height) {
    int savedX = clipX;
    int savedY = clipY;
    int savedWidth = clipWidth;
    int savedHeight = clipHeight;
    clipRect[0] = savedX;
    clipRect[1] = savedY;
    clipRect[2] = savedWidth;
    clipRect[3] = savedHeight;

    // intersect the current clip with the target area on both axes
    for(int axis = 0; axis < 2; ++axis) {
      int start = axis == 0 ? x : y;
      int size = axis == 0 ? width : height;
      // Trims the clip's far edge, then its near edge, to the target area. The saved clip is
      // restored afterwards even when nothing was drawn.
      int overflow = clipRect[axis] + clipRect[axis + 2] - (start + size);
      if (overflow > 0) {
        clipRect[axis + 2] -= overflow;
      }

      int inset = start - clipRect[axis];
      if (inset > 0) {
        clipRect[axis] += inset;
        clipRect[axis + 2] -= inset;
      }
    }

    if (clipRect[2] > 0 && clipRect[3] > 0) {
      setClipRect(clipRect[0], clipRect[1], clipRect[2], clipRect[3]);
      int tileWidth = getWidth(frame);
      int tileHeight = getHeight(frame);

      for(int tileY = y; tileY < y + height; tileY += tileHeight) {
        for(int tileX = x; tileX < x + width; tileX += tileWidth) {
          drawFrame(frame, tileX, tileY, 20, 0);
        }
      }
    }

    setClipRect(savedX, savedY, savedWidth, savedHeight);
  }

  private static void drawUnscaled(int frame, int[] rect) {
    drawScaledAt(frame, rect, 2048, 2048, 0, 0);
  }

  private static void drawScaled(int frame, int[] rect, int alignX, int alignY) {
    // alignX is ignored; the image is always centred horizontally. Alignment is 12-bit fixed
    // point, so 2048 means half and 4096 means the far edge.
    drawScaledAt(frame, rect, 2048, alignY, 0, 0);
  }

  private static void drawScaledAt(int frame, int[] rect, int alignX, int alignY, int offsetX, int offsetY) {
    drawFrame(frame, offsetX + (rect[0] + ((rect[2] - getWidth(frame)) * alignX >> 12)), offsetY + (rect[1] + ((rect[3] - getHeight(frame)) * alignY >> 12)), 20, 0);
  }

  private static void drawTextCentered(int font, String text, int[] rect) {
    drawTextAt(font, text, rect, 2048, 2048, 0, 0);
  }

  private static void drawTextScaled(int font, String text, int[] rect, int alignX, int alignY) {
    drawTextAt(font, text, rect, alignX, alignY, 0, 0);
  }

  private static void drawTextAt(int font, String text, int[] rect, int alignX, int alignY, int offsetX, int offsetY) {
    drawText(font, text, offsetX + (rect[0] + ((rect[2] - getTextWidth(font, text)) * alignX >> 12)), offsetY + (rect[1] + ((rect[3] - getFontHeight(font)) * alignY >> 12)), 20);
  }

  private static void drawTextMarquee(int font, String text, int[] rect, int alignX, int alignY, int padding, int node, boolean scroll, boolean showOverflow) {
    boolean scrollable = false;
    int clipTop = 0;
    int clipSize = 0;
    if (node != -1) {
      int parent = getNodeParent(node);
      int kind = getKind(node);
      if (kind == 1 || kind == 2) {
        scrollable = true;
      }

      clipTop = sumAbsoluteY(parent, 0);
      clipSize = getNodeHeight(parent);
    }

    drawTextFitted(font, text, rect, alignX, alignY, 0, 0, padding, clipTop, clipSize, scrollable || scroll);
    if (showOverflow && getTextWidth(font, text) > rect[2]) {
      drawFrame(1521, rect[0] + rect[2], rect[1], 24, 4);
    }
  }

  private static void drawTextFitted(int font, String text, int[] rect, int alignX, int alignY, int offsetX, int offsetY, int padding, int clipTop, int clipSize, boolean scroll) {
    int textX = rect[0] + ((rect[2] - getTextWidth(font, text)) * alignX >> 12);
    int textY = offsetY + (rect[1] + ((rect[3] - getFontHeight(font)) * alignY >> 12));
    int savedX = clipX;
    int savedY = clipY;
    int savedWidth = clipWidth;
    int savedHeight = clipHeight;
    if (clipSize == 0) {
      setClipRect(rect[0], rect[1], rect[2] - (padding << 1), rect[3]);
    } else {
      setClipRect(rect[0], clipTop, rect[2] - (padding << 1), clipSize);
    }

    int visibleWidth = rect[2] - (padding << 1);
    int textWidth = getTextWidth(font, text);
    if (textWidth >= visibleWidth && scroll) {
      // text wider than the box: hold for 3 s, then scroll it through in 4 s with a trailing copy
      int left = rect[0];
      int gap = 0;
      int shift = padding;
      // navPending is used as a millisecond clock with a 7-second cycle. The trailing copy sits
      // textWidth + 15 pixels after the first and is drawn only while it starts before x 240
      // within the box.
      int phase = navPending % 7000;
      if (phase >= 3000) {
        int scrollTime = phase - 3000;
        gap = textWidth + 15;
        shift = padding - gap * (scrollTime % 4000) / 4000;
      }

      drawText(font, text, shift + left, textY, 20);
      if (gap > 0) {
        int next = shift + gap;
        if (next < 240) {
          drawText(font, text, next + left, textY, 20);
        }
      }
    } else {
      drawText(font, text, textX, textY, 20);
    }

    setClipRect(savedX, savedY, savedWidth, savedHeight);
  }
}
