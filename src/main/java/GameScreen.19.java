import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {
  private static int[] pixelBuffer;
  private static int frameCounter;
  private static byte[] iendTag = "IEND".getBytes();
  private static byte[] idatTag = "IDAT".getBytes();
  private static byte[] readBuffer = new byte[4096];
  private static byte[] imageBuffer = new byte[196386];
  private static int fontSize;
  private static int animTick2;
  private static byte[] iconData;
  private static int speedLimit = 100;
  private static Font smallFont = Font.getFont(0, 0, 8);
  private static int clipX;
  private static int clipY;
  private static int clipWidth;
  private static int clipHeight;
  private static int layerIndex;
  private static byte[] packData;
  private static String[] stringTable = new String[697];
  private static int[] keyQueue = new int[20];
  private static DataOutputStream output;
  private static DataInputStream dataIn;
  private static int scrollX;
  private static int scrollY;
  private static Entity[] entities;
  private static int entityCount;
  private static short[] pathNodes = new short[200];
  private static int cameraX;
  private static int cameraY;
  private static int cameraW;
  private static int cameraH;
  private static int saveSlot;
  private static String statusText;
  private static int[] nodeData;
  private static short[] textIds;
  private static int displayValue;
  private static Button[] buttons;
  private static int[] listX;
  private static int[] listY;
  private static int[] listW;
  private static int[] listH;
  private static int[] rowX;
  private static int[] rowY;
  private static int[] rowW;
  private static int[] rowH;
  private static int[] rowState;
  private static short[] rowText;
  private static int[] iconX;
  private static int[] iconY;
  private static int[] iconState;
  private static int[] boxCoords;
  private static int[] spawnTable;
  private static short[] dialogText;
  private static int gameState;
  private static int stateMark;
  private static int battleRound;
  private static int aimOffset;
  private static int activeItem;
  private static int[] actionTable;
  private static int[] boundsRect;
  // 19 ints per slot; entries 5..9 hold card ids (low 6 bits) and the selection flag (0x100)
  private static int[] itemCounts;
  // 18 ints per card; entry 0 is the card id
  private static int[] cardTable;
  private static int[] itemFlags;
  private static int itemCount3;
  private static int currentStage;
  private static int[] activeTowers;
  private static int[] edgeB;
  private static int[] edgeC;
  private static int[] edgeD;
  private static short[] messageIds;
  private static int gold;
  private static int[] mistY;
  private static int[] eventStates;
  private static int flagBits2;
  private static int lives;
  private static int bonus3;
  private static boolean introShown;
  private static boolean hintShown;

  private static void drawCardSlot(int iSlot, int x, int y, int w, int h) {
    if (iSlot == GameScreen.activeItem) {
      drawBorder(2073, x, y, w, h);
    } else {
      int iCard = GameScreen.currentStage * 19;
      int n = -1;
      if (GameScreen.gameState == 11) {
        int iSkipped = iSlot - 1280;
        int iPos = -1;
        for (int iItem = 5; iItem <= 9; ++iItem) {
          // Only entries from 1 to 20 count as filled; values holding the 0x100 selection flag are
          // above 20 and are skipped. The card shown is the one at position (iSlot - 1280) among
          // the filled entries.
          if (GameScreen.itemCounts[iCard + iItem] > 0 && GameScreen.itemCounts[iCard + iItem] <= 20 && ++iPos >= iSkipped) {
            // Card ids are 1-based, so id 3 maps to row offset (3 - 1) * 18 = 36 in cardTable.
            n = ((GameScreen.itemCounts[iCard + iItem] & 0x3F) - 1) * 18;
            break;
          }
        }
      } else if (iSlot == 264) {
        // Slot 264 shows the card at the current battle round's position, counted from entry 5.
        n = ((GameScreen.itemCounts[iCard + 5 + GameScreen.battleRound] & 0x3F) - 1) * 18;
      } else {
        // In this branch itemFlags already holds a row offset into cardTable rather than a card
        // id.
        n = GameScreen.itemFlags[iSlot - 1280];
      }
      int k = GameScreen.cardTable[n + 1];
      int iAttack = GameScreen.cardTable[n + 3];
      int iDefense = GameScreen.cardTable[n + 4];
      int nCost = GameScreen.cardTable[n + 8];
      int nIsSpell = GameScreen.cardTable[n + 10];
      // Card ids stored in cardTable are 1-based, while the frame index needs a 0-based value.
      int nCardId = GameScreen.cardTable[n] - 1;
      int dx = 0;
      int nAnchorBottom = y + h;
      if (iSlot != 264) {
        drawBorder(2064, x, y, w, h);
        mapRegion(GameScreen.actionTable, GameScreen.boundsRect, 4, 1);
        drawFrame(2052, x + GameScreen.boundsRect[0] +
                  (GameScreen.boundsRect[2] >> 1), y +
                  GameScreen.boundsRect[1] +
                  (GameScreen.boundsRect[3] >> 1), 3, 0);
        mapRegion(GameScreen.actionTable, GameScreen.boundsRect, 1, 1);
        drawText(6, GameScreen.stringTable[k], x +
                 GameScreen.boundsRect[0], y +
                 GameScreen.boundsRect[1] +
                 GameScreen.boundsRect[3], 36);
      } else {
        mapRegion(GameScreen.actionTable, GameScreen.boundsRect, 1, 9);
        nAnchorBottom = GameScreen.boundsRect[1] +
                        ((GameScreen.boundsRect[3] - 47) >> 1);
        // Centers a 47-pixel-wide block in the region; max keeps the offset from going negative
        // when the region is narrower than 47.
        dx = max(0, (GameScreen.boundsRect[2] - 47) >> 1);
        fillTiled(1498, x +
                  GameScreen.boundsRect[0] + dx, y +
                  nAnchorBottom, w -
                  ((GameScreen.boundsRect[0] + dx) << 1), 4);
        mapRegion(GameScreen.actionTable, GameScreen.boundsRect, 1, 2);
        drawText(6, GameScreen.stringTable[k], x +
                 GameScreen.boundsRect[0] + dx, y +
                 GameScreen.boundsRect[1] +
                 GameScreen.boundsRect[3] - 7, 36);
      }
      // Skips the stat text when the card is more than half off the left edge of the 240-pixel
      // screen.
      if (x > -(w >> 1)) {
        int nFontSize = 4;
        int nFontHeight = getFontHeight(4);
        mapRegion(GameScreen.actionTable, GameScreen.boundsRect, 1, 8);
        if (iSlot != 264) {
          GameScreen.boundsRect[0] += x;
          GameScreen.boundsRect[1] += y;
          drawCenteredText(GameScreen.boundsRect, nCost, 3);
        } else {
          drawFrame(2057, x + GameScreen.boundsRect[0] + dx, y +
                    GameScreen.boundsRect[1] +
                    (GameScreen.boundsRect[3] >> 1), 6, 0);
          drawText(4, new StringBuffer().append("").append(nCost).toString(), x +
                   GameScreen.boundsRect[0] + 14 + 4 + dx, y +
                   GameScreen.boundsRect[1] +
                   ((GameScreen.boundsRect[3] - nFontHeight) >> 1), 20);
        }
        mapRegion(GameScreen.actionTable, GameScreen.boundsRect, 1, 6);
        drawFrame(2056, x + GameScreen.boundsRect[0] + dx, y +
                  GameScreen.boundsRect[1] + (GameScreen.boundsRect[3] >> 1),
                  6, 0);
        drawText(4, formatNumber(iAttack), x +
                 GameScreen.boundsRect[0] + 14 + 4 + dx, y +
                 GameScreen.boundsRect[1] + ((GameScreen.boundsRect[3] -
                                              nFontHeight) >> 1), 20);
        mapRegion(GameScreen.actionTable, GameScreen.boundsRect, 1, 7);
        drawFrame(2058, x + GameScreen.boundsRect[0] + dx, y +
                  GameScreen.boundsRect[1] + (GameScreen.boundsRect[3] >> 1),
                  6, 0);
        drawText(4, formatNumber(iDefense), x +
                 GameScreen.boundsRect[0] + 14 + 4 + dx, y +
                 GameScreen.boundsRect[1] + ((GameScreen.boundsRect[3] -
                                              nFontHeight) >> 1), 20);
        for (int iProp = 0; iProp < 3; ++iProp) {
          int nPropId = GameScreen.cardTable[n + 5 + iProp];
          // A property value of 20 means the property is empty; other values are offsets into
          // stringTable starting at 104.
          if (nPropId != 20) {
            nPropId += 104;
            mapRegion(GameScreen.actionTable, GameScreen.boundsRect, 1, iProp + 3);
            if (iProp == 1) {
              nFontSize = 8;
            }
            drawText(nFontSize, GameScreen.stringTable[nPropId], x +
                     GameScreen.boundsRect[0] + dx, y +
                     GameScreen.boundsRect[1] + GameScreen.boundsRect[3], 36);
          }
        }
      }
      // Skips the artwork when the card is more than half off the right edge of the 240-pixel
      // screen.
      if (x < 240 - (w >> 1)) {
        int iRegion = 0;
        if (iSlot == 264) {
          iRegion = 1;
        }
        mapRegion(GameScreen.actionTable, GameScreen.boundsRect, iRegion + 4, 2);
        // The current clip is saved here and restored below, so nothing drawn after this card
        // inherits the narrowed clip.
        int iClipX = GameScreen.clipX;
        int iClipY = GameScreen.clipY;
        int iClipW = GameScreen.clipWidth;
        int iClipH = GameScreen.clipHeight;
        if (iSlot != 264) {
          int iClipWidth = w - 3;
          int iClipX2 = x;
          // Narrows the clip to the saved clip on the right and on the left, so card art does not
          // spill past the visible list area.
          if (iClipX + iClipW < x + w) {
            iClipWidth = iClipW;
            iClipX2 = iClipX;
          }
          if (x < iClipX) {
            iClipX2 = iClipX;
            iClipWidth -= iClipX - x;
          }
          setClipRect(iClipX2, y, iClipWidth, h - 3);
          drawAnimatedFrame(nCardId, x + GameScreen.boundsRect[0], y +
                            GameScreen.boundsRect[1], 17, true);
          mapRegion(GameScreen.actionTable, GameScreen.boundsRect, 2, 6);
          drawFrame(2028, x +
                    GameScreen.boundsRect[0] +
                    (GameScreen.boundsRect[2] >> 1), y +
                    GameScreen.boundsRect[1], 17, 0);
          drawFrame(nIsSpell + 2030, x +
                    GameScreen.boundsRect[0] +
                    (GameScreen.boundsRect[2] >> 1), y +
                    GameScreen.boundsRect[1], 17, 0);
        } else {
          setClipRect(x, y, w, nAnchorBottom);
          drawFrame(2063, x + GameScreen.boundsRect[0] + 5, y +
                    GameScreen.boundsRect[1] +
                    (getCardLabelWidth(nCardId) >> 1), 17, 0);
          drawAnimatedFrame(nCardId, x + GameScreen.boundsRect[0], y +
                            GameScreen.boundsRect[1], 17, true);
        }
        setClipRect(iClipX, iClipY, iClipW, iClipH);
      }
    }
  }

  private static void drawStatusBanner() {
    String str = "";
    boolean bHasText = false;
    if (GameScreen.stateMark == 5 || GameScreen.stateMark == 3 ||
        GameScreen.stateMark == 6) {
      str = formatSigned(GameScreen.displayValue);
      int nStrWidth = getTextWidth(3, str);
      int nFontHeight3 = getFontHeight(3) * 3 / 2;
      // The trailing "* 0 >> 12" terms always evaluate to 0 and have no effect on the position.
      drawBorder(38, (240 - nStrWidth) >> 1, 320 - nFontHeight3 /
                 1 + (nFontHeight3 * 0 >> 12), nStrWidth, nFontHeight3);
      drawText(3, str, 120, 320 - getFontHeight(3) /
               3 + (nFontHeight3 * 0 >> 12), 33);
    }
    if (GameScreen.stateMark == 1) {
      bHasText = true;
      str = GameScreen.stringTable[379];
    } else if (GameScreen.stateMark == 2) {
      bHasText = true;
      str = GameScreen.stringTable[378];
    } else if (GameScreen.stateMark == 3) {
      bHasText = true;
      str = GameScreen.stringTable[384];
    } else if (GameScreen.stateMark == 5) {
      bHasText = true;
      str = GameScreen.stringTable[383];
    } else if (GameScreen.stateMark == 6) {
      bHasText = true;
      // Chooses between two texts depending on whether the current stage still has a free card
      // entry.
      if (!isSlotOpen(GameScreen.currentStage)) {
        str = GameScreen.stringTable[382];
      } else {
        str = GameScreen.stringTable[381];
      }
    } else if (GameScreen.stateMark == 11) {
      bHasText = true;
      str = GameScreen.stringTable[385];
    } else if (GameScreen.stateMark == 12) {
      bHasText = true;
      str = GameScreen.stringTable[386];
    } else if (GameScreen.stateMark == 15) {
      bHasText = true;
      str = GameScreen.stringTable[387];
    }
    // The background is repainted only while stateMark differs from gameState.
    if (GameScreen.stateMark != GameScreen.gameState) {
      fillTiled(37, 0, 0, 240, 320);
    }
    if (bHasText) {
      int nStrWidth2 = getTextWidth(3, str);
      drawBorder(38, (240 - nStrWidth2) >> 1, -(0 *
        getFontHeight(3) * 3 / 2 >> 12), nStrWidth2, getFontHeight(3) *
               3 / 2);
      drawText(3, str, 120, getFontHeight(3) / 3 - (0 *
        getFontHeight(3) * 3 / 2 >> 12), 17);
    }
  }

  private static void drawCenteredSlot(int iSlot) {
    if (isValid(iSlot)) {
      int iParentNode = getNodeParent(iSlot);
      int iW = getNodeWidth(iParentNode);
      // Offset that centers the child inside its parent, e.g. a parent 200 wide and a child 50
      // wide gives -100 + 25 = -75.
      int iAnchor = -(iW / 2) + getNodeWidth(iSlot) / 2;
      if (hasSpriteData(iParentNode)) {
        setTarget(iParentNode, -getNodeX(iSlot) - iAnchor, 0);
      }
    }
  }

  private static void resetSelection() {
    GameScreen.activeItem = -1;
    int n = -1;
    // Picks the position of the aimOffset-th filled entry, counting from 0; if no entry qualifies,
    // n stays -1 and is still passed on to markSlotSelected.
    int iPos = GameScreen.aimOffset;
    int n2 = -1;
    int iBase = GameScreen.currentStage * 19;
    for (int i = 5; i <= 9; ++i) {
      if (GameScreen.itemCounts[iBase + i] > 0 &&
          GameScreen.itemCounts[iBase + i] <= 20 && ++n2 >= iPos) {
        n = i - 5;
        break;
      }
    }
    markSlotSelected(GameScreen.currentStage, n);
    setState(5, 5, false);
    // Saves right after the selection is marked, so the stored data includes the 0x100 flag.
    saveGame();
  }

  private static void saveState() {
    try {
      // The field order here must match loadState exactly, because the stream carries no tags or
      // lengths; any write error is swallowed.
      output.writeByte(GameScreen.itemCount3);
      output.writeByte(GameScreen.currentStage);
      for (int i = 0; i < GameScreen.itemCounts.length; ++i) {
        output.writeInt(GameScreen.itemCounts[i]);
      }
      for (int i = 0; i < GameScreen.itemFlags.length; ++i) {
        output.writeInt(GameScreen.itemFlags[i]);
      }
      for (int i = 0; i < GameScreen.activeTowers.length; ++i) {
        output.writeInt(GameScreen.activeTowers[i]);
      }
      for (int i = 0; i < GameScreen.edgeB.length; ++i) {
        output.writeInt(GameScreen.edgeB[i]);
      }
      for (int i = 0; i < GameScreen.edgeC.length; ++i) {
        output.writeInt(GameScreen.edgeC[i]);
      }
      for (int i = 0; i < GameScreen.mistY.length; ++i) {
        output.writeInt(GameScreen.mistY[i]);
      }
      for (int i = 0; i < GameScreen.edgeD.length; ++i) {
        output.writeInt(GameScreen.edgeD[i]);
      }
      output.writeInt(GameScreen.gold);
      output.writeInt(GameScreen.flagBits2);
      output.writeInt(GameScreen.lives);
      output.writeInt(GameScreen.bonus3);
      for (int i = 0; i < GameScreen.eventStates.length; ++i) {
        output.writeInt(GameScreen.eventStates[i]);
      }
    } catch (Exception e) {
    }
  }

  private static void loadState() {
    try {
      // Reads back in the same order saveState writes; a failed read stops at that point and
      // leaves the remaining fields unchanged.
      GameScreen.itemCount3 = dataIn.readByte();
      GameScreen.currentStage = dataIn.readByte();
      for (int i = 0; i < GameScreen.itemCounts.length; ++i) {
        GameScreen.itemCounts[i] = dataIn.readInt();
      }
      for (int i = 0; i < GameScreen.itemFlags.length; ++i) {
        GameScreen.itemFlags[i] = dataIn.readInt();
      }
      for (int i = 0; i < GameScreen.activeTowers.length; ++i) {
        GameScreen.activeTowers[i] = dataIn.readInt();
      }
      for (int i = 0; i < GameScreen.edgeB.length; ++i) {
        GameScreen.edgeB[i] = dataIn.readInt();
      }
      for (int i = 0; i < GameScreen.edgeC.length; ++i) {
        GameScreen.edgeC[i] = dataIn.readInt();
      }
      for (int i = 0; i < GameScreen.mistY.length; ++i) {
        GameScreen.mistY[i] = dataIn.readInt();
      }
      for (int i = 0; i < GameScreen.edgeD.length; ++i) {
        GameScreen.edgeD[i] = dataIn.readInt();
      }
      GameScreen.gold = dataIn.readInt();
      GameScreen.flagBits2 = dataIn.readInt();
      GameScreen.lives = dataIn.readInt();
      GameScreen.bonus3 = dataIn.readInt();
      for (int i = 0; i < GameScreen.eventStates.length; ++i) {
        GameScreen.eventStates[i] = dataIn.readInt();
      }
    } catch (Exception e) {
    }
  }

  private static void resetState3() {
    GameScreen.itemCount3 = 0;
    GameScreen.currentStage = 0;
    // Every item entry starts as -1, which marks it empty; entries 0 and 10 of the first five
    // slots are set to -1 once more.
    fillInts(GameScreen.itemCounts, -1);
    for (int i = 0; i < 5; ++i) {
      GameScreen.itemCounts[i * 19] = -1;
      GameScreen.itemCounts[i * 19 + 10] = -1;
    }
    fillInts(GameScreen.itemFlags, 0);
    fillInts(GameScreen.activeTowers, -1);
    fillInts(GameScreen.edgeB, 0);
    fillInts(GameScreen.edgeC, 0);
    fillInts(GameScreen.mistY, 0);
    GameScreen.lives = 0;
    GameScreen.bonus3 = 0;
    GameScreen.gold = 0;
    GameScreen.flagBits2 = 0;
    GameScreen.introShown = false;
    GameScreen.hintShown = false;
  }

  private static void removeSlot(int iSlot) {
    // Entries are 3 ints wide with the slot index in entry 1; every entry that names the removed
    // slot is cleared, not just the first.
    for (int iEntry = 0; iEntry < GameScreen.activeTowers.length; iEntry += 3) {
      if (GameScreen.activeTowers[iEntry + 1] == iSlot) {
        GameScreen.activeTowers[iEntry] = -1;
        GameScreen.activeTowers[iEntry + 1] = -1;
        GameScreen.activeTowers[iEntry + 2] = 0;
      }
    }
    // Entries are 4 ints wide with the slot index in entry 1.
    for (int iEntry = 0; iEntry < GameScreen.edgeB.length; iEntry += 4) {
      if (GameScreen.edgeB[iEntry + 1] == iSlot) {
        GameScreen.edgeB[iEntry] = -1;
        GameScreen.edgeB[iEntry + 1] = -1;
        GameScreen.edgeB[iEntry + 2] = 0;
        GameScreen.edgeB[iEntry + 3] = 0;
      }
    }
    // Entries are 5 ints wide with the slot index in entry 2.
    for (int iEntry = 0; iEntry < GameScreen.edgeC.length; iEntry += 5) {
      if (GameScreen.edgeC[iEntry + 2] == iSlot) {
        GameScreen.edgeC[iEntry] = 0;
        GameScreen.edgeC[iEntry + 1] = 0;
        GameScreen.edgeC[iEntry + 2] = -1;
        GameScreen.edgeC[iEntry + 3] = 0;
      }
    }
    // Removing a slot closes the gap: every later 19-int block moves down one block and the freed
    // tail is refilled with -1, so slot indices above iSlot drop by one.
    int iBase = iSlot * 19;
    if (GameScreen.itemCount3 > 0) {
      shiftAndFill(GameScreen.itemCounts, GameScreen.itemCounts.length -
                   iBase, iBase, 19, -1);
      GameScreen.itemCount3 -= 1;
      GameScreen.itemCounts[(getSlotCount() - 1) * 19] = -1;
      GameScreen.itemCounts[(getSlotCount() - 1) * 19 + 10] = -1;
    }
    // After the shift, links, edges and event states that pointed past the removed slot must be
    // decremented so they still name the same slot as before.
    if (GameScreen.itemCount3 > iSlot) {
      for (int iEntry = 0; iEntry < GameScreen.activeTowers.length; iEntry += 3) {
        if (GameScreen.activeTowers[iEntry + 1] > iSlot) {
          int[] tmp = GameScreen.activeTowers;
          tmp[iEntry + 1] -= 1;
        }
      }
      for (int iEntry = 0; iEntry < GameScreen.edgeB.length; iEntry += 4) {
        if (GameScreen.edgeB[iEntry + 1] > iSlot) {
          int[] tmp2 = GameScreen.edgeB;
          tmp2[iEntry + 1] -= 1;
        }
      }
      for (int iEntry = 0; iEntry < GameScreen.edgeC.length; iEntry += 5) {
        if (GameScreen.edgeC[iEntry + 2] > iSlot) {
          int[] tmp3 = GameScreen.edgeC;
          tmp3[iEntry + 2] -= 1;
        }
      }
    }
    // the low 16 bits of each event state hold a slot index
    for (int i = 0; i < 9; ++i) {
      if (GameScreen.eventStates[i] > 0) {
        short nState = (short)GameScreen.eventStates[i];
        if (iSlot == nState) {
          GameScreen.eventStates[i] = 0;
        } else if (nState > iSlot) {
          int[] tmp4 = GameScreen.eventStates;
          // Keeps the upper 16 bits and writes the slot index minus one into the low 16 bits, e.g.
          // 0x00030005 becomes 0x00030004 when slot 2 is removed.
          tmp4[i] = GameScreen.eventStates[i] >> 16 << 16 &
                    0xFFFF0000 | nState - 1 & 0xFFFF;
        }
      }
    }
    int iSrc = iSlot;
    // Buttons whose owner is the removed slot are handed to a free slot with a fresh spawn id;
    // owner values 16 and up are not slot indices and are left unchanged.
    for (int i = 0; i < 100; ++i) {
      int iSlotNum = GameScreen.buttons[i].owner;
      if (iSrc == iSlotNum) {
        int iFreeSlot = findFreeSlot();
        int nItem = pickSpawnId(1);
        GameScreen.buttons[i].owner = (byte)(16 + iFreeSlot);
        GameScreen.buttons[i].itemId = nItem;
      } else if (iSlotNum > iSrc && iSlotNum < 16) {
        Button[] tmp5 = GameScreen.buttons;
        tmp5[i].owner--;
      }
    }
  }

  private static int findEmptySlot(int iSlot) {
    int iBase = iSlot * 19;
    for (int i = 5; i <= 9; ++i) {
      // Treats both -1 and 0 as empty, and returns the entry's position from 0 to 4 or -1 when all
      // are taken.
      if (GameScreen.itemCounts[iBase + i] == -1 || GameScreen.itemCounts[iBase + i] ==
          0) {
        return i - 5;
      }
    }
    return -1;
  }

  private static int getSlotIcon(int iSlot) {
    int iBase = iSlot * 19;
    int iSelected = findSelectedSlot(iSlot);
    // Assumes a selected entry exists; if findSelectedSlot returns -1, this reads entry 4 of the
    // slot block instead.
    int iCard = GameScreen.itemCounts[iBase + iSelected + 5] & 0x3F;
    return lookupCardField(iCard, 5) + 104;
  }

  private static int pickDominantIcon(int iSlot) {
    int iBase = iSlot * 19;
    fillInts(GameScreen.boxCoords, 0);
    int iCount = 0;
    // Counts how often each property (card fields 5 to 7) appears among the slot's unselected
    // cards; a value of 20 means no property.
    for (int iItem = 5; iItem <= 9; ++iItem) {
      if (GameScreen.itemCounts[iBase + iItem] > 0) {
        ++iCount;
        int iCard = GameScreen.itemCounts[iBase + iItem] & 0x3F;
        if (iCard != getSelectedCard(iSlot)) {
          for (int iLevel = 5; iLevel <= 7; ++iLevel) {
            int iField = lookupCardField(iCard, iLevel);
            if (iField != 20) {
              int[] tmp = GameScreen.boxCoords;
              tmp[iField]++;
            }
          }
        }
      }
    }
    // With only one card in the slot, that card's own field 6 is used.
    if (iCount == 1) {
      return 104 + lookupCardField(getSelectedCard(iSlot), 6);
    }
    int iMax = 0;
    int iMaxIdx = -1;
    for (int k = 0; k < GameScreen.boxCoords.length; ++k) {
      if (GameScreen.boxCoords[k] > iMax) {
        iMax = GameScreen.boxCoords[k];
        iMaxIdx = k;
      }
    }
    boolean bTed = false;
    // When more than one property shares the highest count, the first unselected card's field 5
    // wins; if none is found, the selected card's field 6 is used.
    for (int k = 0; k < GameScreen.boxCoords.length; ++k) {
      if (GameScreen.boxCoords[k] == iMax && iMaxIdx != k) {
        bTed = true;
        break;
      }
    }
    if (bTed) {
      int iIcon = 0;
      for (int iItem = 5; iItem <= 9; ++iItem) {
        if (GameScreen.itemCounts[iBase + iItem] > 0) {
          int iCard = GameScreen.itemCounts[iBase + iItem] & 0x3F;
          if (iCard != getSelectedCard(iSlot)) {
            int iField = lookupCardField(iCard, 5);
            if (iField != 20) {
              iIcon = iField;
              break;
            }
          }
        }
      }
      if (iIcon == 0) {
        return 104 + lookupCardField(getSelectedCard(iSlot), 6);
      }
      return 104 + iIcon;
    }
    return 104 + iMaxIdx;
  }

  private static boolean isSlotOpen(int iSlot) {
    int iEmpty = findEmptySlot(iSlot);
    boolean bRet = false;
    // Returns true when the first free entry is not position 0, or when there is no free entry at
    // all.
    if (iEmpty > 0 || iEmpty == -1) {
      bRet = true;
    }
    return bRet;
  }

  private static int countFilledSlots(int iSlot) {
    int iCount = 0;
    int iBase = iSlot * 19;
    for (int iItem = 5; iItem <= 9; ++iItem) {
      if (GameScreen.itemCounts[iBase + iItem] > 0 &&
          GameScreen.itemCounts[iBase + iItem] <= 20) {
        ++iCount;
      }
    }
    return iCount;
  }

  private static int lookupCardField(int iCardId, int iField) {
    for (int iRow = 0; iRow < GameScreen.cardTable.length; iRow += 18) {
      if (GameScreen.cardTable[iRow] == iCardId) {
        return GameScreen.cardTable[iRow + iField];
      }
    }
    return -1;
  }

  private static int getSlotField(int iSlot, int nPos, int iField) {
    int iCardIdx = GameScreen.itemCounts[iSlot * 19 + 5 + nPos];
    int iCard = iCardIdx & 0x3F;
    int iRet = lookupCardField(iCard, iField);
    return iRet;
  }

  private static boolean isCardUnused(int iCard) {
    for (int iBase = 0; iBase < GameScreen.itemCounts.length; iBase += 19) {
      for (int iItem = 5; iItem <= 9; ++iItem) {
        int iEntry = GameScreen.itemCounts[iBase + iItem] & 0x3F;
        // Card ids live in the low 6 bits, so a selected entry (with 0x100 set) still counts as
        // using its card.
        if (iEntry == iCard &&
            iEntry <= 20) {
          return false;
        }
      }
    }
    return true;
  }

  private static int sumSlotValues(int iSlot) {
    int iTotal = 0;
    int iBase = iSlot * 19;
    for (int iItem = 5; iItem <= 9; ++iItem) {
      if ((GameScreen.itemCounts[iBase + iItem] & 0x3F) > 0) {
        iTotal += lookupCardField(GameScreen.itemCounts[iBase + iItem] & 0x3F, 8);
      }
    }
    return iTotal;
  }

  private static int getSlotValue(int iSlot, int nValueIdx) {
    if (iSlot < 0) {
      return -1;
    }
    return GameScreen.itemCounts[iSlot * 19 + nValueIdx];
  }

  private static int countAvailableCards() {
    int iCount = 0;
    for (int iEntry = 0; iEntry < GameScreen.cardTable.length; iEntry += 18) {
      if (isCardUnused(GameScreen.cardTable[iEntry]) &&
          lookupAndCheck(GameScreen.cardTable[iEntry])) {
        ++iCount;
      }
    }
    return iCount;
  }

  private static void collectAvailableCards(int[] arr) {
    int iCount = 0;
    fillInts(arr, -1);
    for (int iEntry = 0; iEntry < GameScreen.cardTable.length; iEntry += 18) {
      if (isCardUnused(GameScreen.cardTable[iEntry]) &&
          lookupAndCheck(GameScreen.cardTable[iEntry])) {
        arr[iCount] = iEntry;
        ++iCount;
      }
    }
  }

  private static void markSlotSelected(int iSlot, int nPos) {
    int[] tmp = GameScreen.itemCounts;
    int iIdx = iSlot * 19 + 5 + nPos;
    tmp[iIdx] |= 0x100;
  }

  private static int findSelectedSlot(int iSlot) {
    int iBase = iSlot * 19;
    int iRet = -1;
    if (iBase < 0) {
      return iRet;
    }
    for (int iItem = 5; iItem <= 9; ++iItem) {
      // Matches only when bit 8 is the sole bit above the low byte, so any higher bit stops an
      // entry from counting as selected.
      if (GameScreen.itemCounts[iBase + iItem] >> 8 == 1) {
        iRet = iItem - 5;
        break;
      }
    }
    return iRet;
  }

  private static int getSelectedCard(int iSlot) {
    int iIdx = findSelectedSlot(iSlot);
    return GameScreen.itemCounts[iSlot * 19 + iIdx + 5] & 0x3F;
  }

  private static int findFreeEntry(int[] arr, int nStep) {
    for (int iEntry = 0; iEntry < arr.length; iEntry += nStep) {
      // Both 0 and -1 mark an unused entry; the return value is the array index of that entry, not
      // the entry number.
      if (arr[iEntry] == 0 || arr[iEntry] == -1) {
        return iEntry;
      }
    }
    return -1;
  }

  private static int getRuleValue(int iKey, int iSlot) {
    // Matches on entry 0 of each 5-int block and returns entry 3; iSlot is not used.
    for (int iEntry = 0; iEntry < GameScreen.edgeC.length; iEntry += 5) {
      if (GameScreen.edgeC[iEntry] == iKey) {
        return GameScreen.edgeC[iEntry + 3];
      }
    }
    return -1;
  }

  private static void setRuleValue(int iKey, int iSlot, int iVal) {
    for (int iEntry = 0; iEntry < GameScreen.edgeC.length; iEntry += 5) {
      if (GameScreen.edgeC[iEntry] == iKey) {
        GameScreen.edgeC[iEntry + 3] = iVal;
      }
    }
  }

  private static int countLinks(int iSlot) {
    int iCount = 0;
    for (int iEntry = 0; iEntry < GameScreen.activeTowers.length; iEntry += 3) {
      if (GameScreen.activeTowers[iEntry + 1] == iSlot &&
          GameScreen.activeTowers[iEntry + 2] > 0) {
        ++iCount;
      }
    }
    return iCount;
  }

  private static int findLinkIndex(int iSlot, int iLinkIdx) {
    // The bound is checked against countLinks, which counts only entries with entry 2 greater than
    // 0, while the loop below counts every entry that names the slot.
    if (iLinkIdx <= countLinks(iSlot) && iLinkIdx >= -1) {
      int iPos = 0;
      for (int iEntry = 0; iEntry < GameScreen.activeTowers.length; iEntry += 3) {
        if (GameScreen.activeTowers[iEntry + 1] == iSlot) {
          if (iPos == iLinkIdx) {
            return iEntry;
          }
          ++iPos;
        }
      }
      return -1;
    }
    return -1;
  }

  private static boolean hasRuleFor(int iKey) {
    int iCount = 0;
    for (int iEntry = 0; iEntry < GameScreen.edgeC.length; iEntry += 5) {
      if (GameScreen.edgeC[iEntry + 2] == iKey && GameScreen.edgeC[iEntry + 1] != 0) {
        ++iCount;
      }
    }
    boolean bRet = false;
    if (iCount > 0) {
      bRet = true;
    }
    return bRet;
  }
}
