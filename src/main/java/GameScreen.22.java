import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {
  private static int[] workInts;
  private static int frameCounter;
  private static byte[] iendTag = "IEND".getBytes();
  private static byte[] readBuffer = new byte[4096];
  private static byte[] imageBuffer = new byte[196386];
  private static int readOffset = 0;
  private static int writeOffset = 0;
  private static int cursorX;
  private static int cursorY;
  private static int cursorIndex;
  private static String[] texts = new String[697];
  private static int menuDepth = 0;
  private static ByteArrayOutputStream saveBuffer;
  private static DataOutputStream saveStream;
  public static Thread gameThread;
  private static int selectedItem;
  private static int itemCount;
  private static int currentMode;
  private static int scrollOffset;
  private static int selectedRow;
  private static int selectedColumn;
  private static int timer;
  private static int delay;
  private static int animFrame;
  private static int animStep;
  private static int blinkTimer;
  private static int pauseTimer;
  private static int viewX;
  private static int viewY;
  private static int viewWidth;
  private static int viewHeight;
  private static int viewOffset;
  private static String statusText;
  private static int[] menuParams;
  private static int screenState;
  private static short[] sineTable;
  private static int score;
  private static int money;
  private static int stage;
  private static int totalScore;
  private static int moneyEarned;
  private static int moneySpent;
  private static int[] firstHistory;
  private static int[] secondHistory;
  private static int[] thirdHistory;
  private static short firstHistoryCount;
  private static short secondHistoryCount;
  private static short thirdHistoryCount;
  private static short topRankCount;
  private static short eventCount;
  private static short soldCount;
  private static short resetCount;
  private static Button[] buttons;
  private static Building[] buildings;
  private static short[] levelData;
  private static int[] slotValues;
  private static int[] slotTotals;
  private static int[] slotFlags;
  private static int[] selectedCards;
  private static int[] sortKeys;
  private static int[] setBits;
  private static int[] valueTable;
  private static int[] matchValues;
  private static int[] auxValues;
  private static int[] slotData;
  private static int[] slotExtra;
  private static int entryCount;
  private static int entryIndex;
  private static int[] scheduleEntries;
  private static int[] scheduleData;
  private static int[] scheduleExtra;
  private static short[] spawnTable;
  private static int[] trackedStats;
  private static int[] valueCurve;
  private static int messageIndex;
  private static int[] messageQueue;
  private static int messageCount;
  private static boolean modeOneActive;
  private static int[] costLevelTable;
  private static int savedCounter;


  /**
   * Field order here is the save format; reading code must follow the same sequence, ending with
   * the fixed marker value.
   */
  private static void saveGame() {
    try {
      saveBuffer = new ByteArrayOutputStream();
      saveStream = new DataOutputStream(saveBuffer);
      saveStream.writeInt(score);
      saveStream.writeInt(money);
      saveStream.writeShort(stage);
      saveStream.writeInt(totalScore);
      saveStream.writeShort(firstHistoryCount);
      saveStream.writeShort(secondHistoryCount);
      saveStream.writeShort(thirdHistoryCount);

      for(int k = 0; k < 10; ++k) {
        saveStream.writeInt(firstHistory[k]);
        saveStream.writeInt(secondHistory[k]);
        saveStream.writeInt(thirdHistory[k]);
      }

      saveStream.writeShort(topRankCount);
      saveStream.writeShort(eventCount);
      saveStream.writeShort(soldCount);
      saveStream.writeShort(resetCount);

      for(int unit = 0; unit < 100; ++unit) {
        saveStream.writeByte(buttons[unit].kind);
        saveStream.writeByte(buttons[unit].state);
        saveStream.writeInt(buttons[unit].key);
        saveStream.writeInt(buttons[unit].startValue);
        saveStream.writeInt(buttons[unit].peakValue);
        saveStream.writeInt(buttons[unit].endValue);
        // Each time is truncated to 8 bits when packed, so all four must stay within 0..255 or
        // they spill into the neighbouring field; spawnUnit keeps rise and fall at 1..5 and hold
        // at 2..10.
        int packedTimes = buttons[unit].riseTime << 24 | buttons[unit].holdTime << 16 | buttons[unit].fallTime << 8 | buttons[unit].elapsed;
        saveStream.writeInt(packedTimes);
        saveStream.writeInt(buttons[unit].lag1);
        saveStream.writeInt(buttons[unit].lag2);
        saveStream.writeInt(buttons[unit].lag3);
        saveStream.writeInt(buttons[unit].lag4);
        saveStream.writeInt(buttons[unit].lag5);
        saveStream.writeByte(buttons[unit].rank);
        saveStream.writeInt(buttons[unit].totalValue);
        saveStream.writeBoolean(buttons[unit].scored);
        saveStream.writeInt(buttons[unit].slotId);
      }

      for(int slot = 0; slot < 50; ++slot) {
        saveStream.writeInt(buildings[slot].unitType);
        saveStream.writeInt(buildings[slot].baseValue);
        saveStream.writeInt(buildings[slot].position);
      }

      for(int k = 0; k < trackedStats.length; ++k) {
        saveStream.writeInt(trackedStats[k]);
      }

      saveStream.writeInt(savedCounter);
      writeExtraState();
      // Written last so a truncated record can be detected on load.
      saveStream.writeInt(16440237);
      byte[] data = saveBuffer.toByteArray();
      saveBuffer = null;
      saveStream = null;
      // Any exception leaves the previous record untouched; options are still saved below.
      writeRecord("stf", data);
    } catch (Exception e) {
    }

    saveOptions();
  }

  private static boolean spendBudget(int amount) {
    // Spending never fails, so money may go negative.
    moneySpent += amount;
    money -= amount;
    return true;
  }

  private static void addCost(int amount, boolean refund) {
    // Refunds add to money without counting as earnings.
    if(!refund) {
      moneyEarned += amount;
    }

    money += amount;
  }

  private static void addPoints(int points) {
    // Score is held at 0 or above, while totalScore takes the raw points including negatives.
    score = clamp(score + points, 0, Integer.MAX_VALUE);
    totalScore += points;
  }

  private static void addDefaultBonus() {
    addPoints(500);
  }

  private static int pickSpawnId(int mode) {
    int spawnId;
    boolean unique;
    do {
      int row = nextBoundedRandom(spawnTable.length / 3);
      int base = row * 3;
      int first = readTableValue(pickSetBit(spawnTable[base + 1])) - 545;
      int second;
      // The second pick is redrawn until it differs from the first.
      do {
        second = readTableValue(pickSetBit(spawnTable[base + 2])) - 545;
      } while(first == second);

      // The spawn id packs the table row in the top byte and the two picked values in two 12-bit
      // fields; values below 545 are stored as 0.
      spawnId = row << 24 | max(0, first) << 12 | max(0, second);
      unique = true;
      // Mode 2 rejects ids already in the schedule entries, mode 1 rejects ids held by a live
      // unit; any other mode accepts the first draw.
      if(mode == 2) {
        for(int entry = 0; entry < entryCount; ++entry) {
          for(int k = 0; k < scheduleEntries.length; k += 3) {
            unique &= scheduleEntries[k + 1] != entry || scheduleEntries[k] != spawnId;
          }
        }
      } else if(mode == 1) {
        for(int unit = 0; unit < 100; ++unit) {
          unique &= buttons[unit].kind == 127 || buttons[unit].key != spawnId;
        }
      }
    } while(!unique);

    return spawnId;
  }

  private static void pushHistory(int channel, int value) {
    if(channel == 0) {
      // Each channel is a ring of the last 10 values, overwritten oldest first once the count
      // passes 10.
      firstHistory[firstHistoryCount % 10] = value;
      ++firstHistoryCount;
    } else if(channel == 1) {
      secondHistory[secondHistoryCount % 10] = value;
      ++secondHistoryCount;
    } else if(channel == 2) {
      thirdHistory[thirdHistoryCount % 10] = value;
      ++thirdHistoryCount;
    }

  }

  private static String averageHistory(int channel) {
    int sum = 0;
    int samples = 0;

    for(int k = 0; k < 10; ++k) {
      if(channel == 0) {
        if(firstHistory[k] > 0) {
          sum += firstHistory[k];
          ++samples;
        }
      } else if(channel == 1) {
        if(secondHistory[k] > 0) {
          sum += secondHistory[k];
          ++samples;
        }
      } else if(channel == 2 && thirdHistory[k] > 0) {
        sum += thirdHistory[k];
        ++samples;
      }
    }

    // Only positive samples count; with none, 0 is formatted instead of dividing by zero.
    if(samples == 0) {
      return formatDecimal(0);
    } else {
      // Integer average first, then times 5, e.g. samples 7 and 8 give 7*5 = 35.
      return formatDecimal(sum / samples * 5);
    }
  }

  private static void resetUnit(int idx) {
    // Kind 127 marks an empty unit entry throughout this class.
    buttons[idx].kind = 127;
    buttons[idx].state = 0;
    buttons[idx].key = 0;
    buttons[idx].startValue = 0;
    buttons[idx].peakValue = 0;
    buttons[idx].endValue = 0;
    buttons[idx].riseTime = 0;
    buttons[idx].holdTime = 0;
    buttons[idx].fallTime = 0;
    buttons[idx].elapsed = 0;
    buttons[idx].lag1 = 0;
    buttons[idx].lag2 = 0;
    buttons[idx].lag3 = 0;
    buttons[idx].lag4 = 0;
    buttons[idx].lag5 = 0;
    buttons[idx].delta = 0;
    buttons[idx].rank = 0;
    buttons[idx].prevRank = 0;
    buttons[idx].totalValue = 0;
    buttons[idx].scored = false;
    buttons[idx].slotId = -1;
  }

  private static void removeUnitsOfType(int type) {
    for(int unit = 0; unit < 100; ++unit) {
      // Kinds 16 and up belong to building slot kind-16.
      if(buttons[unit].kind == type + 16) {
        resetUnit(unit);
      }
    }

  }

  /**
   * Callers using the result as an index into buildings need at least one slot without a unit.
   */
  private static int findFreeSlot() {
    // Starts at a random slot and probes forward with wrap-around, so all 50 slots are tried once;
    // -1 means every slot already has a unit.
    int slot = nextBoundedRandom(50);

    for(int attempt = 0; attempt < 50; ++attempt) {
      int found = 0;

      for(int unit = 0; unit < 100; ++unit) {
        if(buttons[unit].kind == slot + 16) {
          ++found;
          break;
        }
      }

      if(found == 0) {
        return slot;
      }

      slot = (slot + 1) % 50;
    }

    return -1;
  }

  private static int spawnUnit(int unitType, int key, int lane, int interval, int slotId) {
    // Lane is a 12-bit fixed-point position; with lane clamped to 4096..20480 by the caller,
    // (lane*5+2048)>>12 rounds to 5..25, and the clamp then holds the duration at 1..5.
    int duration = clamp(lane * 5 + 2048 >> 12, 1, 5);
    if(interval < 0) {
      interval = 256;
    }

    int baseValue = unitType >= 16?buildings[unitType - 16].baseValue : computeTotal(unitType);
    int curveValue;
    // valueCurve holds (threshold, value) pairs in descending threshold order; values above the
    // first threshold scale linearly from the first pair instead.
    if(baseValue <= valueCurve[0]) {
      // walk the (threshold, value) pairs and interpolate between neighbours
      int length = valueCurve.length;
      int k = 2;
      while(true) {
        if(k >= length) {
          curveValue = valueCurve[length - 1];
          break;
        }
        int threshold = valueCurve[k];
        if(baseValue >= threshold) {
          int previousThreshold = valueCurve[k - 2];
          int nextValue = valueCurve[k + 1];
          // Linear interpolation between this pair and the previous one, e.g. thresholds 1000 and
          // 500, baseValue 750, gives the midpoint of the two values.
          curveValue = nextValue + (valueCurve[k - 2] - nextValue) * (baseValue - threshold) / (previousThreshold - threshold);
          break;
        }
        k += 2;
      }
    } else {
      // Both operands are shifted down by 8 bits first so the product stays within int range for
      // large base values.
      curveValue = valueCurve[1] * (baseValue >> 8) / (valueCurve[0] >> 8);
    }

    // Interval is an 8.8 fixed-point factor: 256 leaves the curve value unchanged, 156..355 from
    // updateUnits gives about 0.6x to 1.4x.
    int scaled = curveValue * interval >> 8;
    // Random 205..307 times 217..317, shifted by 8, gives a peak factor of roughly 174..380, so
    // the peak is about 0.7x to 1.5x of the scaled value.
    int peakFactor = (307 - nextBoundedRandom(102)) * (192 + duration * 25) >> 8;
    // 51/256 and 102/256 set the start and end levels at about 20% and 40% of the scaled value.
    int startValue = scaled * 51 >> 8;
    int peakValue = peakFactor * scaled >> 8;
    int endValue = scaled * 102 >> 8;
    int holdTime = duration << 1;

    int slot = -1;
    // Takes the first free entry; if all 100 are in use slot stays -1 and the writes below throw.
    for(int unit = 0; unit < 100; ++unit) {
      if(buttons[unit].kind == 127) {
        resetUnit(unit);
        slot = unit;
        break;
      }
    }

    resetUnit(slot);
    buttons[slot].kind = (byte)unitType;
    buttons[slot].state = 1;
    buttons[slot].key = key;
    buttons[slot].startValue = startValue;
    buttons[slot].peakValue = peakValue;
    buttons[slot].endValue = endValue;
    buttons[slot].riseTime = (byte)duration;
    buttons[slot].holdTime = (byte)holdTime;
    buttons[slot].fallTime = (byte)duration;
    buttons[slot].slotId = slotId;
    return slot;
  }

  private static void updateUnits(int mode, boolean useRandomPos) {
    int active = 0;

    for(int unit = 0; unit < 100; ++unit) {
      byte kind = buttons[unit].kind;
      if(kind != 127 && buttons[unit].state == 1) {
        // A unit stays alive while it is still inside its rise+hold+fall span; units of kind 16
        // and up also need a non-zero last delta.
        if((buttons[unit].delta != 0 || kind < 16) && buttons[unit].elapsed < buttons[unit].riseTime + buttons[unit].holdTime + buttons[unit].fallTime) {
          ++active;
        } else {
          resetUnit(unit);
          if(kind >= 16) {
            int remaining = 0;

            for(int other = 0; other < 100; ++other) {
              if(buttons[unit].kind == kind) {
                ++remaining;
              }
            }

            if(remaining == 0) {
              removeUnitsOfType(kind - 16);
            }
          }
        }
      }
    }

    // Tops the field back up to 21 active units each update.
    for(int count = active; count < 21; ++count) {
      int slot = findFreeSlot();
      int interval = 156 + nextBoundedRandom(200);
      int offset = -4096 + nextBoundedRandom(12288);
      // Spawns are scattered up to one unit behind and two ahead of the building position, then
      // held to the 4096..20480 lane range.
      int lane = clamp(buildings[slot].position + offset, 4096, 20480);
      int unit = spawnUnit(slot + 16, pickSpawnId(1), lane, interval, -1);
      // Fast-forwarding a random number of steps makes fresh units appear at different points of
      // their curve.
      if(useRandomPos) {
        int steps = nextBoundedRandom(buttons[unit].riseTime + buttons[unit].holdTime + buttons[unit].fallTime);

        for(int step = 0; step < steps; ++step) {
          moveUnit(unit, true, 0);
        }
      }
    }

  }

  private static int moveUnit(int idx, boolean applyMovement, int keyIndex) {
    if(buttons[idx].kind != 127) {
      int value = 0;
      byte elapsed = buttons[idx].elapsed;
      if(elapsed < buttons[idx].riseTime + buttons[idx].holdTime + buttons[idx].fallTime) {
        int bonus = 0;
        if(buttons[idx].kind < 16) {
          int matched = sumMatchingValues(buttons[idx].kind);

          for(int k = 2; k < valueCurve.length; k += 2) {
            if(matched < valueCurve[k - 2] && matched > valueCurve[k]) {
              bonus = valueCurve[k + 1];
              break;
            }
          }
        }

        // rise, hold and fall phases follow the sine table
        int level;
        byte step = buttons[idx].elapsed;
        if(step < buttons[idx].riseTime) {
          // riseTime and holdTime are at least 1 for spawned units, so these divisions never
          // divide by zero.
          level = ((buttons[idx].peakValue - buttons[idx].startValue) * sineTable[step * 1024 / buttons[idx].riseTime >> 3 & 511] >> 12) + buttons[idx].startValue;
        } else {
          int holdStep = step - buttons[idx].riseTime;
          if(holdStep < buttons[idx].holdTime) {
            level = ((buttons[idx].peakValue - buttons[idx].endValue) * sineTable[1024 + holdStep * 1024 / buttons[idx].holdTime >> 3 & 511] >> 12) + buttons[idx].endValue;
          } else {
            int fallStep = holdStep - buttons[idx].holdTime;
            level = buttons[idx].endValue * (4096 + sineTable[2048 + fallStep / buttons[idx].fallTime >> 3 & 511]) >> 12;
          }
        }

        // Level is floored at 1 so every live unit has a positive value before bonus and the
        // delayed lag1 contribution.
        value = max(1, level) + bonus + buttons[idx].lag1;
        if(applyMovement) {
          buttons[idx].elapsed = (byte)(elapsed + 1);
          buttons[idx].totalValue += value;
          // The lag fields form a five-step delay line: a value placed in lag5 is added four steps
          // later through lag1.
          buttons[idx].lag1 = buttons[idx].lag2;
          buttons[idx].lag2 = buttons[idx].lag3;
          buttons[idx].lag3 = buttons[idx].lag4;
          buttons[idx].lag4 = buttons[idx].lag5;
          buttons[idx].lag5 = 0;
        }
      }

      buttons[idx].delta = value;
      buttons[idx].prevRank = buttons[idx].rank;
      buttons[idx].rank = 0;
      // larger values give smaller keys and sort first; the unit index sits in the low 9 bits
      sortKeys[keyIndex++] = 1048575 - value << 9 | idx;
    }

    return keyIndex;
  }

  private static void updateAllUnits(boolean applyMovement) {
    // Clearing the keys matters because sortRange only covers the entries written this pass.
    fillInts(sortKeys, 0);
    int keyCount = 0;

    for(int unit = 0; unit < 100; ++unit) {
      keyCount = moveUnit(unit, applyMovement, keyCount);
    }

    // keyCount can be 0, giving the range 0..-1.
    sortRange(sortKeys, 0, keyCount - 1);
    int rank = 0;

    for(int k = 0; k < keyCount; ++k) {
      int unit = sortKeys[k] & 511;
      ++rank;
      buttons[unit].rank = (byte)rank;
      // topRankCount counts each unit at most once, and only units created with a slot id.
      if(buttons[unit].rank == 1 && !buttons[unit].scored && buttons[unit].slotId > -1) {
        buttons[unit].scored = true;
        ++topRankCount;
      }

      // prevRank ends as old rank minus new rank, so a positive value means the unit climbed;
      // units on their first step report 0.
      buttons[unit].prevRank -= buttons[unit].rank;
      if(buttons[unit].elapsed == 0) {
        buttons[unit].prevRank = 0;
      }
    }

  }

  private static void startLevel2() {
    initTree();
    screenState = 27;
    showNextMessage();
    int soundId = 34;
    playSound(34, 1, 1);
  }

  private static void initMenu() {
    pushEntry(2013);
    initTree();
    screenState = 27;
  }

  private static void handleInput2(int key) {
    boolean skipAll = key == 4;
    // Key 4 skips the rest of the queue; otherwise messages are shown one per call until the queue
    // is used up.
    if(messageIndex < messageCount && !skipAll) {
      showNextMessage();
    } else {
      messageCount = 0;
      messageIndex = 0;
      fillInts(messageQueue, 0);
      popEntry();
      modeOneActive = false;
      if(1 == currentMode) {
        modeOneActive = true;
      }

    }
  }

  private static void showNextMessage() {
    closeMenu();
    // messageQueue holds triples of slot, type and parameter.
    int slot = messageQueue[messageIndex * 3];
    int type = messageQueue[messageIndex * 3 + 1];
    String template;
    // Message type picks the text block: 1..12 built labels, 13..14, 15..18, 19..23, and 24 onward
    // map into separate ranges of texts.
    if(type >= 1 && type <= 12) {
      template = buildLabel(type, 0);
      spawnSmoke(120, 160, 100, 50, 1300);
    } else if(type >= 15 && type <= 18) {
      template = texts[type + 263 - 15];
    } else if(type >= 19 && type < 24) {
      template = texts[type + 267 - 19];
    } else if(type >= 13 && type <= 14) {
      template = texts[type + 261 - 13];
    } else {
      template = texts[type + 272 - 24];
    }

    int slotValue = getSlotValue(slot, 0);
    String message;
    if(type >= 15 && type <= 18) {
      message = replacePlaceholder(template, texts[54 + messageQueue[messageIndex * 3 + 2] - 1], 1);
    } else {
      message = replacePlaceholder(template, texts[slotValue + 278], 1);
    }

    openMenu(message, true);
    menuParams[20] = 2;
    setMenuBounds(180, 180, 200, 250);
    resetRange();
    ++messageIndex;
    if(type >= 1 && type <= 12) {
      // costLevelTable has one entry per type 1..12; only levels 2, 3 and 5 award points.
      int level = costLevelTable[type - 1];
      switch(level) {
      case 2:
        addPoints(500);
        return;
      case 3:
        addPoints(1000);
        return;
      case 5:
        addPoints(2000);
        return;
      default:
        return;
      }
    } else if(type == 13) {
      int total = computeTotal(slot);
      // Selling a slot costs a tenth of its total.
      spendBudget(total / 10);
      ++soldCount;
      releaseSlot(slot);
    } else if(type == 14) {
      ++resetCount;
      money = 20000;
      entryCount = 0;
      entryIndex = 0;
      // Each slot record is 19 ints; fields 0 and 10 are reset to -1 as their empty marker.
      fillInts(slotData, 0);

      for(int k = 0; k < 5; ++k) {
        slotData[k * 19 + 0] = -1;
        slotData[k * 19 + 10] = -1;
      }

      fillInts(slotExtra, 0);
      fillInts(scheduleEntries, -1);
      fillInts(scheduleData, 0);
      fillInts(scheduleExtra, 0);
      fillInts(trackedStats, 0);
    } else if(type == 16) {
      slotData[slot * 19 + 11] = 7;
    } else if(type == 17) {
      slotData[slot * 19 + 11] = 6;
    } else if(type == 15) {
      money = money;
    }

  }

  private static boolean trySendGuard() {
    for(int unit = 0; unit < 100; ++unit) {
      // Each trySend helper queues the event for the first qualifying unit of kind below 16 only,
      // sets the matching flag bit, and returns true; false means no unit qualified.
      if(buttons[unit].kind < 16 && buttons[unit].rank <= 10) {
        queueEvent(3, buttons[unit].kind, getSelectedCard(buttons[unit].kind), -1);
        setFlagBit(3);
        return true;
      }
    }

    return false;
  }

  private static boolean trySendScout() {
    for(int unit = 0; unit < 100; ++unit) {
      if(buttons[unit].kind < 16 && buttons[unit].rank == 1) {
        queueEvent(7, buttons[unit].kind, getSelectedCard(buttons[unit].kind), -1);
        setFlagBit(7);
        return true;
      }
    }

    return false;
  }

  private static boolean trySendRanger() {
    for(int unit = 0; unit < 100; ++unit) {
      if(buttons[unit].kind < 16 && buttons[unit].rank <= 10 && findEmptySlot(buttons[unit].kind) == 1) {
        queueEvent(5, buttons[unit].kind, getSelectedCard(buttons[unit].kind), -1);
        setFlagBit(5);
        return true;
      }
    }

    return false;
  }

  private static boolean trySendCombo() {
    for(int unit = 0; unit < 100; ++unit) {
      if(buttons[unit].kind < 16 && buttons[unit].rank <= 10) {
        byte kind = buttons[unit].kind;
        int matches = 0;
        boolean qualifies = true;

        for(int slot = 0; slot < 5; ++slot) {
          int field = getSlotField(kind, slot, 15);
          // Any field of 0 disqualifies the kind; other non-1 values are simply not counted.
          if(field == 1) {
            ++matches;
          } else if(field == 0) {
            qualifies = false;
            break;
          }
        }

        if(qualifies && matches >= 3) {
          queueEvent(4, buttons[unit].kind, getSelectedCard(buttons[unit].kind), -1);
          setFlagBit(4);
          return true;
        }
      }
    }

    return false;
  }

  private static boolean trySendHealer() {
    for(int unit = 0; unit < 100; ++unit) {
      if(buttons[unit].kind < 16 && buttons[unit].rank == 1 && getSlotValue(buttons[unit].kind, 13) < 52) {
        queueEvent(6, buttons[unit].kind, getSelectedCard(buttons[unit].kind), -1);
        setFlagBit(6);
        return true;
      }
    }

    return false;
  }

  private static boolean trySendRunner() {
    for(int unit = 0; unit < 100; ++unit) {
      if(buttons[unit].kind < 16 && buttons[unit].rank <= 20) {
        queueEvent(2, buttons[unit].kind, getSelectedCard(buttons[unit].kind), -1);
        setFlagBit(2);
        return true;
      }
    }

    return false;
  }

  private static boolean trySendMatched() {
    for(int unit = 0; unit < 100; ++unit) {
      if(buttons[unit].kind < 16 && buttons[unit].rank == 1) {
        int base = buttons[unit].kind * 19;
        if(slotData[base + 17] == buttons[unit].key && slotData[base + 18] == buttons[unit].slotId) {
          queueEvent(8, buttons[unit].kind, getSelectedCard(buttons[unit].kind), -1);
          setFlagBit(8);
          return true;
        }
      }
    }

    return false;
  }

  private static boolean trySendPriest() {
    for(int unit = 0; unit < 100; ++unit) {
      if(buttons[unit].kind < 16 && buttons[unit].rank == 1 && getSelectedCard(buttons[unit].kind) == 20) {
        queueEvent(11, buttons[unit].kind, getSelectedCard(buttons[unit].kind), -1);
        setFlagBit(11);
        return true;
      }
    }

    return false;
  }

  private static boolean trySendBruiser() {
    for(int unit = 0; unit < 100; ++unit) {
      if(buttons[unit].kind < 16 && buttons[unit].rank == 1 && computeDefense(buttons[unit].kind) > 80) {
        queueEvent(9, buttons[unit].kind, getSelectedCard(buttons[unit].kind), -1);
        setFlagBit(9);
        return true;
      }
    }

    return false;
  }

}
