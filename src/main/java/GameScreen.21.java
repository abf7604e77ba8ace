import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {
   private static int[] pixelData;
   private static int pixelWidth;
   private static int pixelHeight;
   private static byte[] iendTag = "IEND".getBytes();
   private static byte[] idatTag = "IDAT".getBytes();
   private static byte[] readBuffer = new byte[4096];
   private static byte[] imageBuffer = new byte[196386];
   private static int imageLength;
   private static byte[] imageBufferB = new byte[196386];
   private static int imageLengthB;
   private static int readPosition = 0;
   private static int writePosition = 0;
   private static Font menuFont = Font.getFont(64, 1, 0);
   private static int currentScreen;
   private static int nextScreen;
   private static int keyStates;
   private static int keyPressed;
   private static byte[] optionFlags;
   private static boolean repaintNeeded;
   private static byte animFrame;
   private static boolean soundEnabled;
   private static String[] stringTable = new String[697];
   private static boolean vibrationEnabled;
   private static Graphics graphics;
   private static boolean hasFocus = false;
   private static boolean paused;
   private static int boxX;
   private static int boxY;
   private static int boxWidth;
   private static int boxHeight;
   private static int scrollOffset;
   private static int scrollTarget;
   private static int scrollLimit;
   private static int frameTime;
   private static int frameCount;
   private static int tickCount;
   private static int barLimit;
   private static int selectedIndex;
   private static short[] imgData = new short[800];
   private static int elapsedTime;
   private static int cursorX;
   private static int cursorY;
   private static int cursorWidth;
   private static int cursorHeight;
   private static int cursorFlags;
   private static int[] counters;
   private static int[] actionFlags;
   private static int leftCommand;
   private static int cameraWidth;
   private static int[] keyCodes;
   private static int bestScore;
   private static int budget;
   private static int bestLevel;
   private static int bonusDelta;
   private static int baseScore;
   private static int extraScore;
   private static int penalty;
   private static int comboCount;
   private static int[] channelA;
   private static int[] channelB;
   private static int[] channelC;
   private static short heroHealth;
   private static short bulletX;
   private static short heroLevel;
   private static short cursorRow2;
   private static short attack;
   private static short bulletY;
   private static short bulletSpeed;
   private static Button[] items;
   private static Building[] buildings;
   private static int[] slotValues;
   private static int[] dialogBounds;
   private static int[] clipRect;
   private static int[] tempRect;
   private static int[] argsBuffer;
   private static int[] itemCounts;
   private static int itemCount3;
   // Pairs per list row: count, then index into items.
   private static int[] cloudX;
   private static int itemTotal;
   private static short[] cloudY;
   private static short[] cloudSpeed;
   private static int eventMode;
   private static int[] eventTable;
   private static int[] eventStates;
   private static int eventIndex;
   private static int[] drawRect;
   private static int[] layoutTableA;
   private static int[] layoutTableB;
   private static int[] layoutTableC;
   private static int[] bushX;
   private static int[] infoText;
   private static int[] bushSize;
   private static boolean fadeActive;
   private static int fadeStep;
   private static int[] curveTable;
   private static int audioOffset;

   private static void buildMenu() {
      initTree();
      // The width is the larger of the two, so 280, which exceeds 240 and switches to the wider
      // frame shifted left.
      int width = max(280, 216);
      int offsetX = 12;
      if (width > 240) {
         width = 264;
         offsetX = -12;
      }

      int frame = newNode(16, 0, offsetX, 16, width, 288, true);
      // 78 is held back from the frame width for the title and list columns.
      width -= 78;
      int fontHeight = getFontHeight(3);
      int title = newNode(17, frame, 25, 20, width, fontHeight, true);
      String template = stringTable[441];
      String count = new StringBuffer().append(countReadyItems()).toString();
      setNodeText(title, replacePlaceholder(template, count, 1));
      int listY = 20 + fontHeight;
      // The list fills the 288-high frame below the title, less 45 for margins.
      int listHeight = 288 - fontHeight - 45;
      int list = newNode(19, frame, 25, listY, width, listHeight, true);
      dialogBounds[0] = 0;
      dialogBounds[1] = listY;
      dialogBounds[2] = 240;
      dialogBounds[3] = listHeight;
      buildButtons(list, dialogBounds, false, 60, 1);
      setValue(list, 7, 1);
      int rowY = 5;
      // Each row is two lines of font 3 plus 6 of padding. drawItem trims 3 from each side of
      // that.
      int rowHeight = (getFontHeight(3) << 1) + 6;

      for(int row = 0; row < itemTotal; ++row) {
         // Odd slots of cloudX hold the item index for each row and even slots hold the count.
         int itemIndex = cloudX[(row << 1) + 1];
         int entry = newTextNode(20, list, formatItemName(items[itemIndex].nameCode), 5, rowY, width - 10, rowHeight);
         // Row numbers are stored offset by 256, and drawItem subtracts 256 to get the row back.
         setValue(entry, 1, row + 256);
         setValue(entry, 3, 1);
         rowY += rowHeight;
         // The first row created gets the initial selection.
         if (row == 0) {
            setSelectedNode2(entry);
         }
      }

      updateSpriteBounds(list, 0);
      addNodeMask(list, 28672);
   }

   private static void updateFlags(int mode) {
      boolean matches = false;
      if (mode == 4) {
         matches = true;
      }

      if (matches) {
         replaceEntry(2002, false);
      }

      if (counters[13] > -1) {
         closeMenu();
      }

   }

   private static int countReadyItems() {
      int count = 0;

      for(int row = 0; row < itemTotal; ++row) {
         int itemIndex = cloudX[(row << 1) + 1];
         if (itemIndex > -1) {
            byte kind = items[itemIndex].kind;
            // Only kinds below 16 count as ready. Rows with index -1 are skipped.
            if (kind < 16) {
               ++count;
            }
         }
      }

      return count;
   }

   private static void drawItem(int node, int[] args, int state, int x, int y, int width, int height) {
      if (state == 0) {
         switch(getValue(node, 0)) {
         case 16:
            drawFrame2(2208, x, y, width, height);
            break;
         case 17:
            String title = getNodeText(node);
            setClipRect(x, y, width, height);
            drawSpriteBox(2217, x, y, width);
            drawText(3, title, x + 10, y + (height - getFontHeight(3) >> 1), 20);
            break;
         case 19:
         default:
            break;
         case 20:
            // Recovers the row from the value stored offset by 256 in buildMenu.
            int row = args[1] - 256;
            String text = getNodeText(node);
            int rowY = y + 3;
            int rowHeight = height - 6;
            boolean ready = false;
            int icon = -1;
            // The item index is read and dereferenced before the itemIndex >= 0 test below. A row
            // holding -1 would throw here, so that later test only guards the label.
            int itemIndex = cloudX[(row << 1) + 1];
            byte kind = items[itemIndex].kind;
            if (kind < 16) {
               icon = getSlotValue(kind, 10) + 2240;
               ready = true;
            }

            String label;
            if (itemIndex >= 0) {
               kind = items[itemIndex].kind;
               // Kinds below 16 use a per-kind label through itemCounts with a stride of 19. Kind
               // 127 has no label, and other kinds map from 495 upward.
               if (kind < 16) {
                  label = stringTable[itemCounts[kind * 19] + 278];
               } else if (kind != 127) {
                  label = stringTable[kind - 16 + 495];
               } else {
                  label = "";
               }
            } else {
               label = "";
            }

            String count = stringTable[236];
            String number = new StringBuffer().append(cloudX[row << 1]).toString();
            count = replacePlaceholder(count, number, 1);
            graphics.setColor(0);
            int countWidth = getTextWidth(3, count) + 3;
            // The count badge sits above the row's vertical centre, one font height tall.
            graphics.fillRect(x, rowY + (rowHeight >> 1) - getFontHeight(3), countWidth, getFontHeight(3));
            dialogBounds[0] = x;
            dialogBounds[1] = rowY;
            dialogBounds[2] = countWidth;
            dialogBounds[3] = getFontHeight(3);
            drawTextInRect(3, count, dialogBounds);
            String price;
            if (items[itemIndex].value >= 1000) {
               int value = items[itemIndex].value;
               price = stringTable[440];
               // Values of 1000 and up are shown in thousands, rounded half up, e.g. 1499 gives 1
               // and 1500 gives 2.
               number = new StringBuffer().append((value + 500) / 1000).toString();
               price = replacePlaceholder(price, number, 1);
            } else {
               int value = items[itemIndex].value;
               price = stringTable[471];
               number = new StringBuffer().append(value).toString();
               price = replacePlaceholder(price, number, 1);
               price = replacePlaceholder(price, "", 2);
            }

            // The price column is sized for four digits whatever the actual price is, so labels
            // line up across rows.
            int priceWidth = getTextWidth(4, "9999") + 3;
            int offset = max(priceWidth, countWidth);
            drawText(4, price, x, rowY + rowHeight, 36);
            dialogBounds[0] = x + offset;
            dialogBounds[1] = rowY;
            dialogBounds[2] = width - 23 - offset;
            dialogBounds[3] = rowHeight;
            drawTextMarquee(4, label, dialogBounds, 0, 0, 0, node, false, true);
            drawTextMarquee(8, text, dialogBounds, 0, 4096, 0, node, false, true);
            if (!ready) {
               // Frame 2238 marks an item that is not ready and 2239 marks one that is ready. The
               // kind icon is then drawn over the same spot.
               drawFrame(2238, x + width, rowY + (rowHeight >> 1), 10, 0);
            } else {
               drawFrame(2239, x + width, rowY + (rowHeight >> 1), 10, 0);
            }

            if (icon > -1) {
               drawFrame(icon, x + width, rowY + (rowHeight >> 1), 10, 0);
            }
            break;
         }

      }
   }

   // Name code: template index in the top byte, two 12-bit word indices below it.
   private static String formatItemName(int nameCode) {
      // The template index comes from cloudSpeed, which uses a stride of 3 per template, while
      // both word indices are offset by 545 into stringTable. The >>> keeps the top byte unsigned,
      // so it stays in 0..255.
      String name = stringTable[cloudSpeed[(nameCode >>> 24) * 3]];
      name = replacePlaceholder(name, stringTable[((nameCode >> 12) & 4095) + 545], 1);
      name = replacePlaceholder(name, stringTable[(nameCode & 4095) + 545], 2);
      return name;
   }

   private static int pickSetBit(int mask) {
      if (mask == 0) {
         return 0;
      } else {
         int bit;
         do {
            // Retries random bit positions until one is set in mask. The zero check above is what
            // keeps this loop finite. With a single set bit it takes about 32 tries on average.
            bit = nextBoundedRandom(32);
         } while((mask & (1 << bit)) == 0);

         return bit;
      }
   }

   private static int readTableValue(int key) {
      for(int index = 0; index < cloudY.length; index += 3) {
         if (cloudY[index] == key) {
            // cloudY is read as triples of key, base and random spread. The first matching key
            // wins, and an absent key yields 0.
            return cloudY[index + 1] + nextBoundedRandom(cloudY[index + 2]);
         }
      }

      return 0;
   }

   private static void setScreen(int mode) {
      eventMode = mode;
      closeMenu();
      initLayoutTables();
      String text;
      if (eventMode == 2) {
         // eventTable holds four ints per event: reward, amount, icon count and duration.
         int reward = eventTable[eventIndex << 2];
         int amount = eventTable[(eventIndex << 2) + 1];
         int duration = eventTable[(eventIndex << 2) + 3];
         // Events 0-2, 3-5 and 6 onward take successive level names from 442, 443 and 444.
         String level = eventIndex >= 6 ? stringTable[444] : (eventIndex >= 3 ? stringTable[443] : stringTable[442]);
         text = replacePlaceholder(stringTable[447], level, 1);
         String number = new StringBuffer().append(duration).toString();
         text = replacePlaceholder(text, number, 2);
         number = new StringBuffer().append(amount).toString();
         text = replacePlaceholder(text, number, 3);
         number = new StringBuffer().append(reward).toString();
         text = replacePlaceholder(text, number, 4);
         openMenu(text, true);
         setRangeDefault();
         actionFlags[20] = 2;
      } else if (eventMode == 3) {
         // With no items, string 449 is shown whatever fadeActive is.
         if (itemCount3 > 0) {
            text = fadeActive ? stringTable[450] : stringTable[448];
         } else {
            text = stringTable[449];
         }

         openMenu(text, true);
         resetRange();
         actionFlags[20] = 2;
      }

      configureLayout();
   }

   private static void configureLayout() {
      resetKeys();
      switch(eventMode) {
      case 0:
      case 1:
         leftCommand = 5;
         cameraWidth = 6;
         break;
      case 2:
         leftCommand = 27;
         cameraWidth = 6;
         break;
      case 3:
         leftCommand = 27;
      }

   }

   private static void initLayoutTables() {
      // This is reset so that configureLayout sets it only in mode 0, and the hidden-state step at
      // the end is skipped otherwise.
      fadeStep = -1;
      clearTable(layoutTableB);
      setEntry(layoutTableB, 1, 0, 8);
      setEntry(layoutTableB, 1, 1, 42);
      setEntry(layoutTableB, 1, 2, 14);
      setEntry(layoutTableB, 1, 3, 26);
      setEntry(layoutTableB, 1, 4, 8);
      setEntry(layoutTableB, 0, 0, 8);
      // The column is wide enough for an eight-digit value but never narrower than 58.
      setEntry(layoutTableB, 0, 1, max(58, getTextWidth(3, "50000000")));
      setEntry(layoutTableB, 0, 2, 8);
      clearTable(layoutTableA);
      setEntry(layoutTableA, 1, 0, 16);
      setEntry(layoutTableA, 1, 1, 23);
      setEntry(layoutTableA, 1, 2, 8);
      // Index 3 is read back as the row height set for row 1 above. The same value is reused for
      // the 3 grid rows.
      int rowHeight = layoutTableB[3];

      for(int row = 0; row < 3; ++row) {
         setEntry(layoutTableA, 1, 3 + (row << 1), 19);
         setEntry(layoutTableA, 1, 4 + (row << 1), rowHeight);
      }

      setEntry(layoutTableA, 1, 9, 16);
      int columnWidth = layoutTableB[2];
      setEntry(layoutTableA, 0, 0, 16);
      setEntry(layoutTableA, 0, 1, columnWidth);
      setEntry(layoutTableA, 0, 2, columnWidth);
      setEntry(layoutTableA, 0, 3, columnWidth);
      setEntry(layoutTableA, 0, 4, 8);
      setEntry(layoutTableA, 0, 5, 116);
      setEntry(layoutTableA, 0, 6, 16);
      layoutText(infoText, 116);
      clearTable(bushX);
      setEntry(bushX, 1, 0, max(50, getFontHeight(3) * 3));
      setEntry(bushX, 0, 0, 51);
      setEntry(bushX, 0, 1, 18);
      setEntry(bushX, 0, 2, getTextWidth(3, "500000"));
      setEntry(bushX, 0, 3, 4);
      clearTable(layoutTableC);
      setEntry(layoutTableC, 0, 0, 16);
      setEntry(layoutTableC, 0, 1, columnWidth);
      setEntry(layoutTableC, 0, 2, 8);
      setEntry(layoutTableC, 0, 3, bushX[2]);
      setEntry(layoutTableC, 0, 4, 16);
      int totalWidth = 0;

      for(int column = 0; column < 3; ++column) {
         // layoutTableC[6] acts as the base offset of the column widths, and the three columns
         // after it are summed.
         totalWidth += layoutTableC[layoutTableC[6] + (column + 1)];
      }

      // Wrapped text is capped at 235 so it fits within the 240-wide screen.
      int textWidth = min(totalWidth, 235);
      layoutText(bushSize, textWidth);
      setEntry(layoutTableC, 1, 0, 16);
      setEntry(layoutTableC, 1, 1, textHeight(bushSize));
      setEntry(layoutTableC, 1, 2, 8);
      setEntry(layoutTableC, 1, 3, rowHeight);
      setEntry(layoutTableC, 1, 4, 16);
      // If the panel grows wider than the screen, the value column shrinks to fit four digits.
      if (layoutTableC[2] > 240) {
         setEntry(bushX, 0, 2, getTextWidth(3, "5000"));
      } else {
         setEntry(bushX, 0, 2, getTextWidth(3, "500000"));
      }

      // Centres the panel on the 240x320 screen.
      setPoint(layoutTableC, 240 - layoutTableC[2] >> 1, 320 - layoutTableC[3] >> 1);
      initTree();
      int root;
      switch(eventMode) {
      case 0:
         // Leaves room at the bottom for the soft-key bar, at least 26 high.
         root = newNode(1792, 0, 0, 0, 240, 320 - max(getFontHeight(3), 26), false);
         removeNodeFlags(root, 128);

         for(int row = 0; row < 3; ++row) {
            for(int column = 0; column < 3; ++column) {
               copyRect(layoutTableA, drawRect, column + 1, 4 + (row << 1));
               // Grid ids run 1..9 row by row. id 1 gets the first selection.
               int id = 1 + row * 3 + column;
               int entry = indexAtText(id, root, "", drawRect);
               setValue(entry, 1, 0);
               if (id == 1) {
                  selectTarget(id);
               }
            }
         }

         updateSpriteBounds(root, 0);
         addNodeMask(root, 29568);
         // Records the grid root so drawSelectionList can follow its scroll position.
         fadeStep = root;
         updateSpriteBounds(root, 50);
         addNodeMask(fadeStep, 29568);
         break;
      case 1:
         copyRect(layoutTableC, drawRect, 3, 3);
         root = indexAt(10, 0, drawRect, true);
         setValue(root, 1, 1);
         addNodeMask(root, 28672);
         copyBounds(bushX, drawRect);

         for(int index = 0; index < itemCount3; ++index) {
            int entry = indexAtText(index + 20, root, "", drawRect);
            setValue(entry, 1, 0);
            drawRect[1] += drawRect[3];
            if (index == 0) {
               selectTarget(20);
            }
         }

         updateSpriteBounds(root, 0);
         copyRect(layoutTableC, drawRect, 3, 3);
         // Scroll buttons are added only when the list area is shorter than barLimit, placed 11
         // below the area's top.
         if (drawRect[3] < barLimit) {
            setValue(root, 7, 1);
            copyRect(layoutTableC, drawRect, 3, 3);
            drawRect[1] += 11;
            drawRect[3] -= 11;
            buildButtons(root, drawRect, false, 45, 0);
         }
      }

      if (fadeStep > -1) {
         setHiddenState(fadeStep, true);
      }

      removeNodeMask(0, 29568);
   }

   private static void drawSelectionList() {
      int node = fadeStep;
      if (node != -1) {
         setPoint(layoutTableA, getScrollX(node), getScrollY(node));
      }

      copyBounds(layoutTableA, drawRect);
      drawSprite(2155, drawRect);
      mapRegionSpan(layoutTableA, drawRect, 1, 1, 5, 1);
      drawUnscaled(2236, drawRect);
      mapRegionSpan(layoutTableA, drawRect, 5, 3, 1, 6);
      drawScaled(2225, drawRect, 2048, 0);
      int textX = drawRect[0];
      int textY = drawRect[1] + 68;
      drawWrappedText(infoText, stringTable[infoText[1]], textX, textY, 0);
      int offsetY = 68 + textHeight(infoText);
      drawScaledAt(2235, drawRect, 2048, 0, 0, offsetY);
      offsetY += 14;

      for(int index = 0; index < 4; ++index) {
         drawScaledAt(2224, drawRect, 2048, 0, 0, offsetY);
         offsetY += 49;
      }

      for(int index = 0; index < 3; ++index) {
         mapRegionSpan(layoutTableA, drawRect, 1, 3 + (index << 1), 3, 1);
         drawSprite(38, drawRect);
         drawScaledAt(index + 2221, drawRect, 0, 2048, 4, 0);
         drawTextAt(3, stringTable[index + 442], drawRect, 4096, 2048, -4, 0);
      }

      if (eventMode != 0) {
         for(int row = 0; row < 3; ++row) {
            for(int column = 0; column < 3; ++column) {
               copyRect(layoutTableA, argsBuffer, column + 1, 4 + (row << 1));
               drawEntry(row * 3 + column, argsBuffer);
            }
         }
      }

   }

   private static void drawSelectedIcon(int index) {
      drawSprite(1489, layoutTableC);
      mapRegionSpan(layoutTableC, drawRect, 1, 1, 3, 1);
      String text = stringTable[bushSize[1]];
      // Centres the wrapped text in the region: the leftover space is halved with <<11>>12.
      int textX = drawRect[0] + (drawRect[2] - bushSize[2] << 11 >> 12);
      int textY = drawRect[1] + (drawRect[3] - textHeight(bushSize) << 11 >> 12);
      drawWrappedText(bushSize, text, textX, textY, 2048);
      copyRect(layoutTableC, drawRect, 1, 3);
      drawSprite(2262, drawRect);
      drawEntry(eventIndex, drawRect);
   }

   private static void drawStatsPanel(int node, int type, int[] position, boolean highlighted) {
      setPoint(bushX, position[0], position[1]);
      int slot = getSlotValue(type, 10);
      int defense = computeDefense(type);
      int total = computeTotal(type);
      int attackValue = computeAttack(type);
      int font = 3;
      if (highlighted) {
         drawIcon(2259, bushX);
         font = 4;
      }

      copyRect(bushX, drawRect, 0, 0);
      drawUnscaled(2028, drawRect);
      drawUnscaled(slot + 1972, drawRect);
      copyRect(bushX, drawRect, 1, 0);
      int spacing = max(14, getFontHeight(3));
      drawScaledAt(2055, drawRect, 0, 2048, 0, -spacing);
      drawScaledAt(2056, drawRect, 0, 2048, 0, 0);
      drawScaledAt(2058, drawRect, 0, 2048, 0, spacing);
      copyRect(bushX, drawRect, 2, 0);
      int parent = getNodeParent(node);
      int offsetY = sumAbsoluteY(parent, 0);
      int nodeHeight = getNodeHeight(parent);
      drawTextFitted(font, Integer.toString(total), drawRect, 0, 2048, 0, -spacing, 0, offsetY, nodeHeight, true);
      drawTextFitted(font, Integer.toString(defense), drawRect, 0, 2048, 0, 0, 0, offsetY, nodeHeight, true);
      drawTextFitted(font, Integer.toString(attackValue), drawRect, 0, 2048, 0, spacing, 0, offsetY, nodeHeight, true);
   }

   private static void drawEntry(int index, int[] position) {
      // Resets the clip only when fadeStep is not 0.
      if (fadeStep != 0) {
         setClipRect(0, 0, 240, 320);
      }

      setPoint(layoutTableB, position[0], position[1]);
      copyRect(layoutTableB, drawRect, 1, 1);
      drawUnscaled(index + 2226, drawRect);
      if (eventStates[index] != 0) {
         // An entry's state packs a level in the high 16 bits and a kind in the low 16 bits. The
         // cast to short keeps only the kind, with sign extension.
         int level = eventStates[index] >> 16;
         short kind = (short)eventStates[index];
         int slot = getSlotValue(kind, 10);
         // Bar width scales the elapsed levels to the 42-pixel cell over the entry's duration. For
         // example level 5, bestLevel 3 and duration 6 give (5-3+1)*42/6 = 21. A duration of zero
         // in eventTable would throw ArithmeticException.
         int barWidth = (level - bestLevel + 1) * 42 / eventTable[(index << 2) + 3];
         // Clips the progress sprite to the bar width, then restores the full-screen clip before
         // the icons are drawn.
         setClipRect(drawRect[0], drawRect[1], barWidth, drawRect[3]);
         drawUnscaled(70, drawRect);
         setClipRect(0, 0, 240, 320);
         drawUnscaled(2239, drawRect);
         drawUnscaled(slot + 2240, drawRect);
      }

      int count = eventTable[(index << 2) + 2];
      copyRect(layoutTableB, drawRect, 1, 2);

      // Icons 14 wide with 6 of overlap, centred in the cell.
      for(int icon = 0; icon < count; ++icon) {
         // Centres the icon strip in the cell: strip width is count*14 - (count-1)*6, e.g. count 3
         // gives 42-12=30, and the leftover space is halved with <<11>>12. Each later icon then
         // steps right by 8, which is 14 wide less the 6 of overlap.
         dialogBounds[0] = drawRect[0]
            + (drawRect[2] - (count * 14 + (count - 1) * -6) << 11 >> 12)
            + (icon << 3);
         dialogBounds[2] = 14;
         dialogBounds[1] = drawRect[1];
         dialogBounds[3] = drawRect[3];
         drawUnscaled(2055, dialogBounds);
      }

      int value = eventTable[index << 2];
      copyRect(layoutTableB, drawRect, 1, 3);
      drawCenteredText(drawRect, value, 3);
   }

   private static int sumMatchingValues(int kind) {
      int sum = 0;

      for(int index = 0; index < 9; ++index) {
         // An entry counts only when its state is positive, its low 16 bits equal kind and its
         // packed level has not dropped below bestLevel. A state with the top bit set is negative
         // and is never summed.
         if (eventStates[index] > 0 && (short)eventStates[index] == kind && bestLevel <= eventStates[index] >> 16) {
            sum += eventTable[(index << 2) + 1];
         }
      }

      return sum;
   }

   private static void resetGameState() {
      bestScore = 0;
      // A new game starts with a budget of 25000.
      budget = 25000;
      bestLevel = 0;
      bonusDelta = 0;

      for(int unit = 0; unit < 100; ++unit) {
         resetUnit(unit);
      }

      int pointCount = curveTable.length >> 1;

      for(int index = 0; index < 50; ++index) {
         removeUnitsOfType(index);
         buildings[index].state = 1;
         // Spreads the 50 buildings evenly along the curve's points, which are stored as pairs
         // with the x value first.
         int point = pointCount * index / 50;
         buildings[index].target = curveTable[point << 1];
         // Each building gets a base delay of 12288 plus up to 2047 of random jitter, so they do
         // not all fire at once.
         buildings[index].delay = 12288 + nextBoundedRandom(2048);
      }

      updateUnits(21, true);
      updateAllUnits(false);
      extraScore = 0;
      baseScore = 0;
      penalty = 0;
      comboCount = 0;
      // -1 marks empty channel slots.
      fillInts(channelA, -1);
      fillInts(channelB, -1);
      fillInts(channelC, -1);
      heroHealth = 0;
      bulletX = 0;
      heroLevel = 0;
      cursorRow2 = 0;
      attack = 0;
      bulletY = 0;
      bulletSpeed = 0;
      optionFlags[4] = 1;
      optionFlags[5] = 1;
      audioOffset = 0;
      // Clears every event's packed level and kind, so drawEntry shows no progress bar.
      fillInts(eventStates, 0);
      resetState3();
   }
}
