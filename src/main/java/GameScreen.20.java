import java.io.DataOutputStream;
import java.util.Random;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {
	private static int[] scratchInts;
	private static int scratchValue;
	private static byte[] iendTag = "IEND".getBytes();
	private static byte[] idatTag = "IDAT".getBytes();
	private static byte[] readBuffer = new byte[4096];
	private static byte[] imageBuffer = new byte[196386];
	private static byte[] imageBufferB = new byte[196386];
	private static int speedLimit = 100;
	private static int tickCounter2;
	private static int accumulatedTime;
	private static int levelIndex;
	private static String[] stringTable = new String[697];
	private static int bonusCount = 0;
	private static DataOutputStream output;
	private static int menuIndex;
	private static int bonus;
	private static int freeCount;
	private static int attackBonus;
	private static int activeButton;
	private static int bonusPoints;
	private static Entry[] entries;
	private static int blinkCount;
	private static int animTick;
	private static int spawnCount;
	private static Random random;
	private static int bestLevel;
	private static short heroHealth;
	private static short cursorRow2;
	private static Button[] buttons;
	private static int[] indexes;
	private static short[] digitNames;
	private static int[] animFrames2;
	private static int[] animSpeeds;
	private static int[] boneX;
	private static int[] bandProgress;
	private static int[] boneAlpha;
	private static int[] boneScale;
	private static int[] cardSlotB;
	private static int[] polyU;
	private static int[] boxCoords;
	private static int[] cells;
	private static int[] itemPositions;
	private static byte flagBits;
	private static int[] buttonRects;
	// 19 ints per slot
	private static int[] itemCounts;
	private static int[] cardTable;
	private static int itemCount3;
	// 3 ints per entry
	private static int[] activeTowers;
	// 4 ints per entry
	private static int[] edgeB;
	// 5 ints per entry: id, value, slot, level, creation stamp
	private static int[] edgeC;
	private static int[] edgeD;
	private static short[] abilityTable;
	private static boolean fullRoster;
	private static int[] layoutTable;
	private static int[] cachedSummary;
	private static short[] cloudY;
	private static short[] cloudSpeed;

	private static void addSlotGroup(int groupId, int[] slots) {
		int total = 0;
		int count = 0;
		int slot = findFreeEntry(edgeB, 4);
		int idx;
		// Stops at the first negative index, so the slots array may be padded with -1 after the
		// last real index.
		for (int n = 0; n < slots.length && (idx = slots[n]) >= 0; n++) {
			edgeB[slot] = activeTowers[idx];
			edgeB[slot + 1] = activeTowers[idx + 1];
			edgeB[slot + 2] = activeTowers[idx + 2];
			edgeB[slot + 3] = groupId;
			slot += 4;
			total += activeTowers[idx + 2];
			count++;
			// Marks the moved tower with -10 so the loop below can drop it; the mark goes into the
			// slot field, so the entry no longer matches any slot index.
			activeTowers[idx + 1] = -10;
		}
		// Walks the 3-int entries from the last one down so that shifting a marked entry out never
		// skips an entry not yet checked; index 0 is never visited, so a mark left on the first
		// entry stays.
		for (int n = activeTowers.length - 3; n > 0; n -= 3) {
			if (activeTowers[n + 1] == -10) shiftAndFill(activeTowers, activeTowers.length - n, n, 3, -1);
		}
		if (count > 0) {
			// Stores the integer average of the moved towers' third values; for 7, 8 and 10 the
			// average is 25 / 3 = 8.
			setRuleValue(groupId, 3, total / count);
		} else {
			setRuleValue(groupId, 3, 0);
		}
	}

	private static int allocateGroup(int id, int slotIndex) {
		int step = 9;
		int key = slotIndex;
		// Runs at most ten rounds, evicting one group per round, until a slot holds no more than
		// nine live groups (value field above zero).
		for (int round = 0; round < step + 1; round++) {
			int matches = 0;
			int best = -1;
			int bestValue = Integer.MAX_VALUE;
			for (int n = 0; n < edgeC.length; n += 5) {
				if (edgeC[n + 2] == key && edgeC[n + 1] > 0) {
					matches++;
					// Picks the group with the smallest creation stamp, which is the oldest one.
					if (edgeC[n + 4] < bestValue) {
						best = n;
						bestValue = edgeC[n + 4];
					}
				}
			}
			if (matches <= step) break;
			if (matches > 0) {
				// drop the oldest group of this slot
				int oldId = edgeC[best];
				int target = edgeC[best];
				int kind = key;
				// Only the first button that belongs to the evicted group is moved to a free slot
				// offset by 16; any later matching button keeps its group id.
				for (int m = 0; m < 100; m++) {
					if (buttons[m].slot != kind || buttons[m].groupId != target) continue;
					int freeSlot = findFreeSlot();
					int spawn = pickSpawnId(1);
					buttons[m].slot = (byte)(freeSlot + 16);
					buttons[m].spawnId = spawn;
					break;
				}
				edgeC[best] = 0;
				edgeC[best + 1] = 0;
				edgeC[best + 2] = -1;
				edgeC[best + 3] = 0;
				// Clears every edgeB entry that was tied to the evicted group id.
				for (int q = 0; q < edgeB.length; q += 4) {
					if (oldId != edgeB[q + 3]) continue;
					edgeB[q] = -1;
					edgeB[q + 1] = -1;
					edgeB[q + 2] = 0;
					edgeB[q + 3] = 0;
				}
			}
		}
		int slot = findFreeEntry(edgeC, 5);
		// Group ids are the entry position plus one, so id 0 never names a live group; a freed
		// entry has id 0.
		edgeC[slot] = slot / 5 + 1;
		edgeC[slot + 1] = id;
		edgeC[slot + 2] = slotIndex;
		// The creation stamp is bestLevel, which is what the eviction above compares.
		edgeC[slot + 4] = bestLevel;
		int base = slotIndex * 19;
		// A value of -1 marks a slot with no first group yet; only the first group allocated for
		// the slot is recorded there.
		if (itemCounts[base + 17] == -1) {
			itemCounts[base + 17] = id;
			itemCounts[base + 18] = edgeC[slot];
		}
		return edgeC[slot];
	}

	private static String describeGroups(int slotIndex, boolean flag) {
		StringBuffer buffer = new StringBuffer();
		int i = 0;
		while (i < edgeC.length) {
			int found = 0;
			int k = 0;
			while (k < 100) {
				if (buttons[k].groupId == edgeC[i]) found = 1;
				k++;
			}
			// With flag set, only groups that some button refers to are listed; without it, only
			// groups no button refers to.
			if ((!flag || found != 0) && (flag || found == 0) && edgeC[i + 2] == slotIndex && edgeC[i + 1] > 0) {
				String text;
				// The third field is multiplied by 5 for display, so a stored 8 is shown as 40.
				buffer.append(replacePlaceholder(replacePlaceholder(text = flag ? stringTable[490] : stringTable[489], formatItemName(edgeC[i + 1]), 1), formatDecimal(edgeC[i + 3] * 5), 2));
				buffer.append(describeSlots(edgeC[i]));
				buffer.append("\n");
			}
			i += 5;
		}
		String text;
		return text = buffer.toString();
	}

	private static String describeSlots(int groupId) {
		StringBuffer buffer = new StringBuffer();
		for (int i = 0; i < edgeB.length; i += 4) {
			if (edgeB[i + 3] != groupId || edgeB[i] <= 0) continue;
			String text;
			buffer.append(replacePlaceholder(text = stringTable[491], formatItemName(edgeB[i]), 1));
		}
		String text;
		return text = buffer.toString();
	}

	private static String describeBlocks(int slotIndex) {
		StringBuffer buffer = new StringBuffer();
		for (int i = 0; i < activeTowers.length; i += 3) {
			if (activeTowers[i + 1] != slotIndex || activeTowers[i] <= 0) continue;
			String text;
			buffer.append(replacePlaceholder(replacePlaceholder(text = stringTable[493], formatItemName(activeTowers[i]), 1), formatDecimal(5 * activeTowers[i + 2]), 2));
		}
		String text;
		return text = buffer.toString();
	}

	private static boolean hasBlock(int slotIndex) {
		for (int i = 0; i < activeTowers.length; i += 3) {
			if (activeTowers[i + 1] != slotIndex || activeTowers[i] <= 0) continue;
			return true;
		}
		return false;
	}

	private static int groupOf(int id) {
		for (int i = 0; i < edgeC.length; i += 5) {
			if (edgeC[i] != id) continue;
			return edgeC[i + 1];
		}
		return -1;
	}

	private static void adjustStat(int slotIndex, int amount, boolean addPts) {
		// Field 3 of a slot is never left below zero, but addPoints still receives the full
		// amount, including the part that was clipped.
		itemCounts[slotIndex * 19 + 3] += amount;
		if (addPts) {
			int amount2 = amount;
			addPoints(amount2);
		}
		if (itemCounts[slotIndex * 19 + 3] < 0) {
			itemCounts[slotIndex * 19 + 3] = 0;
		}
	}

	private static void addBonus(int slotIndex, int amount) {
		itemCounts[slotIndex * 19 + 2] += amount;
	}

	private static int computeDefense(int slotIndex) {
		int sum = 0;
		int count = 0;
		for (int n = 0; n < 5; n++) {
			int base = slotIndex * 19;
			int idx;
			// The low six bits of a card field hold a card id starting at 1; the table holds 18
			// ints per card. A zero id gives a negative index and is skipped.
			if (itemCounts[base + 5 + n] <= 0 || (idx = ((itemCounts[base + 5 + n] & 63) - 1) * 18) < 0) continue;
			sum += cardTable[idx + 3];
			count++;
		}
		if (count > 0) {
			// Takes the integer average over the filled card fields only; an empty slot gives 0
			// plus the bonus.
			sum /= count;
		}
		// The result is clamped to the range 0 to 100.
		return clamp(sum + itemCounts[slotIndex * 19 + 2], 0, 100);
	}

	private static int computeTotal(int slotIndex) {
		return itemCounts[slotIndex * 19 + 3] + getSlotCount2(slotIndex);
	}

	private static int computeAttack(int slotIndex) {
		int sum = 0;
		int count = 0;
		for (int n = 0; n < 5; n++) {
			int base = slotIndex * 19;
			int idx;
			if (itemCounts[base + 5 + n] <= 0 || (idx = ((itemCounts[base + 5 + n] & 63) - 1) * 18) < 0) continue;
			sum += cardTable[idx + 4];
			count++;
		}
		if (count > 0) {
			sum /= count;
		}
		return clamp(sum + itemCounts[slotIndex * 19 + 12], 0, 100);
	}

	private static void addAttack(int slotIndex, int amount) {
		itemCounts[slotIndex * 19 + 12] += amount;
	}

	private static int rollMiss(int slotIndex) {
		int result = 0;
		itemCounts[slotIndex * 19 + 14]++;
		int roll;
		// The miss chance grows by 2 each call, because field 14 is incremented first: 52 out of
		// 101 on the first roll, then 54, and so on.
		if ((roll = nextBoundedRandom(101)) < 50 + 2 * itemCounts[slotIndex * 19 + 14]) {
			addAttack(slotIndex, -1);
			result = -1;
		}
		return result;
	}

	private static void advanceTurn() {
		for (int base = 0; base < itemCounts.length; base += 19) {
			// State 7 falls back to 6 for one more turn; every other state resets to 0.
			if (itemCounts[base + 11] == 7) {
				itemCounts[base + 11] = 6;
			} else {
				itemCounts[base + 11] = 0;
			}
			// A negative first field marks an unused slot, so its counters are left alone.
			if (itemCounts[base] < 0) continue;
			itemCounts[base + 13]++;
			itemCounts[base + 15] = -1;
		}
	}

	private static void setState(int slotIndex, int state) {
		itemCounts[slotIndex * 19 + 11] = state;
	}

	private static void startUnit(int slotIndex, int mode, int target) {
		int base = slotIndex * 19;
		setState(slotIndex, 1);
		itemCounts[base + 15] = target;
	}

	private static int pickSlotIndex(int slotIndex, int iconIndex) {
		// Icon values are offset by 104; the subtraction gives a position from 0 up.
		int x = getSlotIcon(slotIndex) - 104;
		int y = pickDominantIcon(slotIndex) - 104;
		int target = edgeD[iconIndex * 5 + 4];
		if (x == target) {
			return 0;
		}
		if (y == target) {
			return 1;
		}
		return 2;
	}

	private static String labelFor(int slotIndex, int iconIndex, boolean flag) {
		int pos = pickSlotIndex(slotIndex, iconIndex);
		if (!flag) {
			return stringTable[pos + 130];
		}
		return stringTable[pos + 127];
	}

	private static int findTarget(int slotIndex, int bit) {
		int base = slotIndex * 19;
		for (int n = 5; n <= 9; n++) {
			int id;
			int value;
			// Returns the first card in fields 5 to 9 whose field 2 has the given bit set.
			if (itemCounts[base + n] <= 0 || ((value = lookupCardField(id = itemCounts[base + n] & 63, 2)) & 1 << bit) == 0) continue;
			return id;
		}
		return -1;
	}

	private static boolean tryAbility(int slotIndex, int abilityId) {
		int key = abilityId;
		int n = 0;
		int idx;
		while (true) {
			if (n >= abilityTable.length) {
				idx = -1;
				break;
			}
			if (abilityTable[n] == key) {
				idx = n;
				break;
			}
			n += 4;
		}
		int pos = idx;
		short chance = abilityTable[pos + 3];
		short limit = abilityTable[pos + 1];
		int target = findTarget(slotIndex, chance);
		int pos2 = getSelectedCard(slotIndex);
		// A limit of -1 means the ability always fires once a target exists; otherwise it fires
		// when a roll from 0 to 100 falls below the limit.
		if (target <= -1 || nextBoundedRandom(101) >= limit && limit != -1) return false;
		queueEvent(abilityId, slotIndex, pos2, target);
		return true;
	}

	private static void buildOrder(int[] order) {
		fillInts(order, -1);
		fillInts(cells, -1);
		for (int i = 0; i < getSlotCount(); i++) {
			cells[i] = getSlotValue(i, 0);
		}
		for (int i = 0; i < 100; i++) {
			order[i] = i;
		}
		for (int i = 0; i < 5; i++) {
			for (int j = 0; j < 100; j++) {
				if (cells[i] == -1 || cells[i] != order[j]) continue;
				// Removes the ids held in the first five cells from the 0..99 order, shifting
				// later entries forward and filling the tail with 0.
				shiftAndFill(order, order.length - j, j, 1, 0);
			}
		}
	}

	private static int collectFreeSlots(int[] free) {
		fillInts(free, -1);
		int count = 0;
		// Positions 0 to 10 count as free when no live slot has that position in field 10.
		for (int i = 0; i < 11; i++) {
			int used = 0;
			for (int n = 0; n < getSlotCount(); n++) {
				if (getSlotValue(n, 0) < 0 || getSlotValue(n, 10) != i) continue;
				used = 1;
			}
			if (used != 0) continue;
			free[count] = i;
			count++;
		}
		return count;
	}

	private static boolean isAlive(int slotIndex) {
		int value;
		if ((value = getSlotValue(slotIndex, 11)) > 0) {
			return false;
		}
		return true;
	}

	private static int pickRandomTarget() {
		fillInts(cells, 0);
		int count = 0;
		for (int i = 0; i < itemCount3; i++) {
			int x = getSlotIcon(i) - 104;
			int y = pickDominantIcon(i) - 104;
			int ok = 0;
			if (x >= 0 && x <= 19 && y >= 0 && y <= 19) {
				ok = 1;
			}
			int flag = ok;
			if (ok == 0) continue;
			// Stores each position as an x,y pair at i*2, so the random pick may return either
			// coordinate.
			cells[i << 1] = x;
			cells[(i << 1) + 1] = y;
			count += 2;
		}
		if (count > 0) {
			return cells[nextBoundedRandom(count)];
		}
		return -1;
	}

	private static int alignPosition(int position) {
		int block = position / 44;
		int aligned;
		if ((aligned = block * 44) < 200) {
			// Positions below 200 use a 46-unit step; for 100 the block is 2, giving 92 instead of
			// 88.
			aligned = block * 46;
		}
		return aligned;
	}

	private static void shuffleLayout() {
		int[] is = new int[5];
		int[] is1 = new int[5];
		fillInts(boxCoords, 0);
		fillInts(cells, 0);
		int count = 0;
		// The first 30 layout ints form five 6-int rows; entries from index 30 on are 3-int rows.
		for (int i = 0; i < 30; i += 6) {
			boxCoords[count] = layoutTable[i + 1];
			boxCoords[count + 1] = layoutTable[i];
			count += 2;
		}
		pickWeighted(is, 0, 5, boxCoords, 5);
		int k = 0;
		for (int i = 30; i < layoutTable.length; i += 3) {
			boxCoords[k] = layoutTable[i];
			boxCoords[k + 1] = k / 2;
			k += 2;
		}
		pickWeighted(is1, 0, 5, boxCoords, 5);
		fillInts(cells, 0);
		fillInts(boxCoords, -1);
		for (int i = 0; i < 5; i++) {
			int roll = nextBoundedRandom(20);
			int done = 0;
			int tries = 0;
			if (i == 0) {
				roll = pickRandomTarget();
				// The first entry tries up to ten times to reuse a board position from 0 to 19,
				// then falls back to a plain roll.
				while ((roll < 0 || roll > 19) && tries < 10) {
					roll = pickRandomTarget();
					tries++;
				}
				if (roll >= 0 && roll <= 19) {
					done = 1;
				}
				if (done == 0) {
					roll = nextBoundedRandom(20);
				}
			}
			// reroll until the position is not taken yet
			while (done == 0) {
				int dup = 0;
				for (int j = 0; j < i; j++) {
					if (boxCoords[j] == roll) {
						dup = 1;
						roll = nextBoundedRandom(20);
						break;
					}
				}
				if (dup == 0) {
					done = 1;
				}
			}
			if (roll < 0 && roll > 19) {
				roll = 19;
			}
			boxCoords[i] = roll;
			int a6 = (is[i] - 1) * 6;
			int b7 = is1[i] * 3 + 30;
			int c8 = layoutTable[b7 + 1];
			int d9 = layoutTable[b7 + 2];
			int e10 = clamp(is[i] - 1 + d9, -1, 4) * 6;
			int f11 = clamp(is[i] - 1 + c8, -1, 4) * 6;
			// A neighbour index clamped to -1 means it is off the table, so fixed defaults of 50
			// and 5 are used.
			int f12 = e10 < 0 ? 50 : layoutTable[e10 + 2];
			int f13 = f11 < 0 ? 5 : layoutTable[f11 + 4];
			int f14 = a6 < 0 ? 0 : layoutTable[a6 + 5];
			int base = i * 5;
			edgeD[base] = roll + 143;
			edgeD[base + 1] = f12;
			edgeD[base + 2] = f14;
			edgeD[base + 3] = f13;
			edgeD[base + 4] = roll;
		}
		// Only the first entry is sorted and kept unless bit 22 is set and the full roster is on.
		System.arraycopy(edgeD, 0, cachedSummary, 0, 5 * (isBitSet(22) && fullRoster ? 5 : 1));
		fillInts(boxCoords, -1);
		// order the entries by their third value, highest first
		for (int i = 0; i < (isBitSet(22) && fullRoster ? 5 : 1); i++) {
			int best = Integer.MIN_VALUE;
			for (int n = 0; n < (isBitSet(22) && fullRoster ? 5 : 1); n++) {
				int used = 0;
				for (int j = 0; j < i; j++) {
					if (boxCoords[j] != n) continue;
					used = 1;
					break;
				}
				int value;
				if (used != 0 || (value = cachedSummary[n * 5 + 2]) < best) continue;
				best = value;
				boxCoords[i] = n;
			}
			int src = boxCoords[i] * 5;
			System.arraycopy(cachedSummary, src, edgeD, i * 5, 5);
		}
		if (isBitSet(22) && fullRoster) return;
		int first;
		if (itemCount3 > 0) {
			first = getSlotIcon(0) - 104;
		} else {
			first = nextBoundedRandom(20);
		}
		// Without the full roster the fifth entry is fixed, with only its position taken from the
		// first slot's icon or a random roll.
		edgeD[20] = 663;
		edgeD[21] = 300;
		edgeD[22] = 0;
		edgeD[23] = 200;
		edgeD[24] = first;
	}
}
