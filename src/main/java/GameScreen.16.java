import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {
	
	private static int[] rgbData;
	private static int imageWidth;
	private static int imageHeight;
	private static byte[] trnsChunk = "tRNS".getBytes();
	private static byte[] iendChunk = "IEND".getBytes();
	private static byte[] readBuffer = new byte[4096];
	private static int readLength;
	private static byte[] pngBuffer = new byte[196386];
	private static int pngLength;
	private static int loadCursor = 0;
	private static int loadStep = 0;
	private static int gameState;
	private static int elapsedTicks;
	private static int keysHeld;
	private static int keysPressed;
	private static int frameCount;
	private static int lastFrameTime;
	private static byte[] statusBytes;
	private static boolean paused;
	private static String[] texts = new String[697];
	private static int[] counters = new int[20];
	private static Graphics graphics;
	private static boolean hasFocus = false;
	private static boolean soundOn;
	private static int cursorX;
	private static int cursorY;
	private static int cursorMode;
	private static int viewX;
	private static int viewY;
	private static int viewWidth;
	private static int viewHeight;
	private static int clipX;
	private static int clipY;
	private static int clipWidth;
	private static int clipHeight;
	private static boolean redrawAll;
	private static short[][] shortTables;
	private static int[] layerData;
	private static String statusText;
	private static int clock;
	private static int loadedGroups;
	private static short[] sineTable;
	private static boolean sceneReady;
	private static int[] menuX;
	private static int[] enemyY;
	private static int[] tempValues;
	private static int bestLevel;
	private static int[] waveData;
	private static short pointerX;
	private static short pointerY;
	private static short pointerState;
	private static boolean pointerDown;
	private static int[] entities;
	private static int[] indexes;
	private static short[] digitNames;
	private static int[] animFrames2;
	private static int[] animFrameOffsets;
	private static int[] boneZ;
	private static int[] boneKind;
	private static short[] animFlags;
	private static int[] boneX;
	private static int[] bandProgress;
	private static int[] boneAngle;
	private static int[] ammo2;
	private static int[] angles;
	private static int[] boneColor;
	private static int[] boneDepth;
	private static int[] boneAlpha;
	private static int[] boneScale;
	private static int[] boneLink;
	private static int[] boneType;
	private static byte[] mapData;
	private static short[] animFrames;
	private static int[] attackPower;
	private static int[] cardSlotB;
	private static int[] bandCounts;
	private static int[] polyU;
	private static int[] inputSequence;
	private static int[] buttonPositions;
	private static int[] cardOffsets;
	private static int[] effectX;
	private static int[] effectY;
	private static int[] effectZ;
	private static int selectTime;
	private static boolean highlightOn;
	private static int[] indexTable;
	private static int[] itemPositions;
	private static int menuTimer;
	private static int chargeMode;
	private static int chargeTime;
	private static int selectedMenu;
	private static int labelTextId;
	private static int labelFade;
	private static byte menuFlag;
	private static int[] buttonRects;
	private static int introMode;
	private static int introTime;
	private static int[] abValues;
	private static int[] argsBuffer;
	private static int[] colorB;
	private static int currentTarget;
	private static short[] blendTable;
	private static int[] slotX;
	private static int[] slotY;
	private static int[] slotWidth;
	private static int[] slotHeight;
	private static int[] slotState;
	private static int[] trackX;
	private static int[] trackY;
	private static int[] trackSpeed;
	private static int dotCount;
	private static int[] noteTimes;
	private static int[] noteLanes;
	private static int[] noteKinds;
	private static int[] noteHits;
	private static short[] abilityTable;
	private static BandEntry[] bandEntries;
	private static int[] layoutTable;
	private static int[] activeIds;
	private static int[] mapCounts;
	private static int[] optionTable;
	private static int[] buttonSize;
	private static int[] drawBuffer;
	private static int[] cachedSummary;
	private static int[] fogNear;
	private static int[] fogFar;
	private static int[] fogColor;
	private static int[] fogDensity;
	private static int[] scoreDigits;
	private static int[] scoreTargets;
	private static int[] bandX;
	private static short[] cloudY;
	private static short[] cloudSpeed;
	private static int[] bandY;
	private static int[] bandWidth;
	private static int[] bandHeight;
	private static int[] bandFrames;
	private static int[] bandTimers;
	private static int[] bandStates;
	private static int[] bandColors;
	private static int[] bandSpeeds;
	private static int[] bandDelays;
	private static int[] costValues;
	private static int[] costLevelTable;
	private static int bonusItem;
	private static int bonusActive;
	private static int bonusTime;
	private static byte[] audioBytes;
	private static int[] audioTable;

	// Releases the data of one resource group if it is currently loaded
	private static void freeResourceGroup(int group)
	{
		// Each group owns one bit of loadedGroups; an unloaded group is skipped, so calling this
		// twice for the same group is harmless.
		if ((loadedGroups & 1 << group) == 0) {
			return;
		}
		// The bit is cleared before the arrays are released, so a group is marked unloaded even if
		// a release step below throws.
		loadedGroups &= ~(1 << group);
		switch (group)
		{
		case 0: 
			effectX = null;
			effectY = null;
			effectZ = null;
			menuX = null;
			enemyY = null;
			abValues = null;
			argsBuffer = null;
			colorB = null;
			blendTable = null;
			buttonRects = null;
			indexTable = null;
			itemPositions = null;
			trackX = null;
			trackY = null;
			trackSpeed = null;
			noteTimes = null;
			noteLanes = null;
			noteKinds = null;
			noteHits = null;
			abilityTable = null;
			cloudY = null;
			cloudSpeed = null;
			costValues = null;
			costLevelTable = null;
			scoreDigits = null;
			scoreTargets = null;
			slotX = null;
			slotY = null;
			slotState = null;
			slotWidth = null;
			slotHeight = null;
			layoutTable = null;
			activeIds = null;
			mapCounts = null;
			optionTable = null;
			buttonSize = null;
			drawBuffer = null;
			cachedSummary = null;
			// Slots are cleared only when the array exists, because group 0 may be freed before
			// its band entries were built.
			if (bandEntries != null)
			{
				clearSlots(bandEntries);
				bandEntries = null;
			}
			bandX = null;
			bandWidth = null;
			bandY = null;
			bandHeight = null;
			bandFrames = null;
			bandTimers = null;
			bandStates = null;
			bandColors = null;
			bandSpeeds = null;
			bandDelays = null;
			audioBytes = null;
			audioTable = null;
			tempValues = null;
			break;
		case 5: 
			unloadImages(6);
			break;
		case 1: 
			fogDensity = null;
			fogNear = null;
			fogFar = null;
			fogColor = null;
			// Only entries 0 and 2 of shortTables belong to this group; the other entries stay
			// loaded.
			shortTables[0] = null;
			shortTables[2] = null;
			unloadImages(8);
			unloadImages(1);
			unloadStrings(3);
			unloadStrings(2);
			break;
		case 3: 
			unloadImages(3);
			releaseSound(2);
			cardSlotB = null;
			inputSequence = null;
			attackPower = null;
			buttonPositions = null;
			polyU = null;
			cardOffsets = null;
			bandCounts = null;
			break;
		// Group 6 owns no data here; freeing it only clears its loaded bit.
		case 6: 
			break;
		case 7: 
			unloadImages(7);
			break;
		case 2: 
			unloadImages(2);
			releaseSound(1);
			entities = null;
			boneZ = null;
			boneKind = null;
			animFrames2 = null;
			animFrameOffsets = null;
			indexes = null;
			digitNames = null;
			break;
		case 4: 
			unloadImages(4);
			releaseSound(3);
			ammo2 = null;
			boneColor = null;
			angles = null;
			boneDepth = null;
			animFlags = null;
			bandProgress = null;
			boneAngle = null;
			boneType = null;
			boneX = null;
			boneLink = null;
			animFrames = null;
			boneAlpha = null;
			boneScale = null;
			mapData = null;
			break;
		// Group 8 holds images in image set 5, not set 8, so group and set numbers do not line up.
		case 8: 
			unloadImages(5);
		}
	}
	
	private static void spawnSparks(int x, int y, int spreadX, int spreadY, int unused)
	{
		for (int i = 0; i < 50; i++)
		{
			int px = x + nextBoundedRandom(spreadX);
			int py = y + nextBoundedRandom(spreadY);
			int a = nextBoundedRandom(500);
			int speed = nextBoundedRandom(500) + 300;
			addObject(11, a + speed, px, py, a);
		}
	}
	
	private static void spawnSmoke(int x, int y, int spreadX, int spreadY, int unused)
	{
		for (int i = 0; i < 50; i++)
		{
			int baseSpeed = nextBoundedRandom(650);
			int angle = nextBoundedRandom(4096);
			int dist = nextBoundedRandom(100);
			// Point on a circle around (160, 120), packed as (y << 16) | x
			int yOffset = 120 + (sineTable[(angle >> 3) + 128 & 0x1FF] * dist >> 12);
			int xOffset = 160 + (sineTable[angle >> 3 & 0x1FF] * dist >> 12);
			// Both the position and the speed/distance pairs are packed into one int each, high
			// half first, each half masked to 16 bits.
			addObject(12, baseSpeed + 1300, (yOffset << 16) & 0xFFFF0000 | xOffset & 0xFFFF, (baseSpeed << 16) & 0xFFFF0000 | dist & 0xFFFF, angle);
		}
	}
	
	private static void spawnRing(int x, int y, int spreadX, int spreadY, boolean enlarge, boolean shrink)
	{
		// Every random part is drawn once and packed two to an int for addObject, with each half
		// masked to 16 bits.
		int baseAngle = 10 + nextBoundedRandom(60);
		int baseRadius = y + nextBoundedRandom(14);
		int color = nextBoundedRandom(1000);
		int centerX = 500 + nextBoundedRandom(200);
		// With shrink set, centerX ends up in 166..233 instead of 500..699.
		centerX /= shrink ? 3 : 1;
		addObject(13, color + centerX, (baseAngle << 16) & 0xFFFF0000 | baseRadius & 0xFFFF, (color << 16) & 0xFFFF0000 | nextBoundedRandom(3) & 0xFFFF, enlarge ? 1 : 0);
	}
	
	private static void resetMenuState()
	{
		labelTextId = -1;
		selectedMenu = 0;
		menuTimer = 0;
		chargeMode = 0;
		chargeTime = 0;
		labelFade = 0;
		menuFlag = 1;
	}
	
	private static void loadDefaults()
	{
		updateSpriteBounds(0, 50);
		addNodeMask(0, 29568);
		setAttribute(0, 14, 4096);
		setAttribute(0, 15, 4096);
	}
	
	private static void initMenu2()
	{
		initTree();
		initButtonRects();
		byte b = 0;
		for (int i = 0; i < 9; i++)
		{
			// Each button has four consecutive entries starting at index 1 (x, y, width, height),
			// so button i uses entries 4i+1 to 4i+4.
			b = (byte)((i << 2) + 1);
			newTextNode(i + 1, 0, "", buttonRects[b], buttonRects[(b + 1)], buttonRects[(b + 2)], buttonRects[(b + 3)]);
			// Items 1456 onward map to nodes 1 onward; canSelectItem also enables the node when it
			// returns true, so only locked items are disabled here.
			if (!canSelectItem(i + 1456)) {
				toggleItem(i + 1, false);
			}
		}
		// Nodes 7 to 9 are always disabled, whatever canSelectItem returned above.
		toggleItem(7, false);
		toggleItem(8, false);
		toggleItem(9, false);
		// restoreMenuItems needs the nodes created and toggled first, since it picks the target
		// from them.
		restoreMenuItems();
		
		loadDefaults();
	}
	
	private static void restoreMenuItems()
	{
		if (canSelectItem(1457)) {
			selectTarget(2);
		} else if (!canSelectItem(1456)) {
			// Loops over items 1..8 and keeps the last one that is selectable; 7 and 8 are skipped
			// and 9 is out of range.
			for (byte i = 1; i <= 8; i = (byte)(i + 1)) {
				if ((i != 7) && (i != 8) && (i != 9) && (canSelectItem((i + 1456 - 1)))) {
					selectTarget(i);
				}
			}
		} else {
			selectTarget(1);
		}
		// Item value 7 or 8 is folded into 1 or 3 by selectMenu.
		selectMenu(getEntryValue(currentTarget, 0));
	}
	
	private static void initButtonRects()
	{
		// Entries 1 to 36 are the x, y, width and height of nine buttons; entry 0 is left as it
		// is.
		buttonRects[5] = 110;
		buttonRects[6] = 150;
		buttonRects[7] = 50;
		buttonRects[8] = 50;
		buttonRects[9] = 36;
		buttonRects[10] = 193;
		buttonRects[11] = 75;
		buttonRects[12] = 50;
		
		buttonRects[29] = 10;
		buttonRects[30] = 160;
		buttonRects[31] = 90;
		buttonRects[32] = 33;
		
		buttonRects[13] = 88;
		buttonRects[14] = 237;
		buttonRects[15] = 54;
		buttonRects[16] = 50;
		buttonRects[21] = 14;
		buttonRects[22] = 53;
		buttonRects[23] = 95;
		buttonRects[24] = 43;
		buttonRects[17] = 212;
		buttonRects[18] = 60;
		buttonRects[19] = 50;
		buttonRects[20] = 50;
		
		buttonRects[1] = 164;
		buttonRects[2] = 135;
		buttonRects[3] = 75;
		buttonRects[4] = 65;
		
		buttonRects[25] = 115;
		buttonRects[26] = 200;
		buttonRects[27] = 115;
		buttonRects[28] = 35;
		
		buttonRects[33] = -50;
		buttonRects[34] = 115;
		buttonRects[35] = 50;
		buttonRects[36] = 50;
	}
	
	private static void drawBackground()
	{
		graphics.setColor(16761416);
		graphics.fillRect(0, 0, 240, 160);
		graphics.setColor(4991772);
		graphics.fillRect(0, 160, 240, 160);
		
		// The scroll is negated twice (here and in the subtractions below), so the layout moves in
		// the same direction as the scroll.
		int offsetX = -getScrollX(0);
		int offsetY = -getScrollY(0);
		// On screen entry 2009 the background ignores scrolling.
		if (peekEntry() == 2009)
		{
			offsetX = 0;
			offsetY = 0;
		}
		int x = -100;
		int y1 = -60;
		drawFrame(1, x - offsetX, y1 - offsetY, 20, 0);
		
		x -= offsetX;
		y1 -= offsetY;
		int t = 0;
		while (x > 0)
		{
			// 10649 in 20.12 fixed point is about 2.6 pixels of vertical drift for each 27-pixel
			// step.
			t += 10649;
			drawFrame(2, x, y1 - (t >> 12), 24, 0);
			x -= 27;
		}
		x = -100 - offsetX;
		x += gridStep(1);
		// 176128 is 43 in 20.12 fixed point, so the second row starts 43 pixels lower and keeps
		// dropping.
		t = 176128;
		while (x < 240)
		{
			t += 10649;
			drawFrame(2, x, y1 + (t >> 12), 20, 0);
			x += 27;
		}
	}
	
	private static void drawSelectedLabel()
	{
		if (labelTextId > -1)
		{
			int labelHeight = getFontHeight(3);
			String labelText = texts[labelTextId];
			int labelWidth = getTextWidth(3, labelText);
			
			int point = transformPoint(selectedMenu, 0, 0);
			if (selectedMenu > 0)
			{
				switch (selectedMenu)
				{
				case 5: 
					point = transformPoint(selectedMenu, 0, 4096);
					break;
				case 6: 
					point = transformPoint(selectedMenu, 2048, 4096);
				}
			}
			int pointX = point >> 16;
			// The point is packed as (x << 16) | y; the short cast restores the sign of y.
			int pointY = (short)point;
			int labelLeft = pointX - (labelWidth >> 1);
			int labelTop = pointY - (labelHeight >> 1);
			// The right edge is clamped first and the left edge last, so a label wider than 240 is
			// aligned to the left.
			if (labelLeft + labelWidth > 240) {
				labelLeft = 240 - labelWidth;
			}
			if (labelLeft < 0) {
				labelLeft = 0;
			}
			// labelFade ranges up to 200; at 200 or more the full framed label is drawn, and below
			// that a partial badge shows the fade.
			if (labelFade >= 200)
			{
				drawFrame2(1489, labelLeft - 6, labelTop - 6, labelWidth + 12, labelHeight + 12);
				drawText(3, labelText, labelLeft, labelTop, 20);
				return;
			}
			if (labelFade > 0) {
				drawArcBadge(labelLeft, labelTop, labelWidth, labelHeight, 12, labelFade, 200, true, true);
			}
		}
	}
	
	private static int adjustForCharge(int index, int position)
	{
		// Each charge mode moves exactly one item off screen, except for the currently selected
		// item.
		if (((chargeMode == 0) && (index == 1459)) || ((chargeMode == 1) && (index == 1458)) || ((chargeMode == 2) && (index == 1457)) || ((chargeMode == 3) && (index == 1456)) || ((chargeMode == 4) && (index == 1460)) || ((chargeMode == 5) && (index == 1461)))
		{
			if (selectedMenu - 1 + 1456 == index) {
				return position;
			}
			// When slideOffset gives 0, callers keep the original position.
			return slideOffset(-150, position, 20, chargeTime, 0, 250, 500, 700, 900);
		}
		return position;
	}
	
	private static void drawMenuItems()
	{
		int offsetX = -getScrollX(0);
		int offsetY = -getScrollY(0);
		int x = 0;
		int y = 0;
		for (int j = 0; j < indexTable.length; j++) {
			for (int i = 1456; i <= 1470; i++) {
				if (i == indexTable[j])
				{
					int point = lookupValue(i);
					int frame1 = i;
					int offset = 0;
					
					// The selected item bobs up and down
					if (selectedMenu - 1 == i - 1456) {
						// Square of the sine (4096 = 1.0) shifted up by 2, so the bob runs from 0
						// to about -4 pixels and never goes below the rest position.
						offset = -(multiplyFixed(sineTable[clock >> 3 & 0x1FF], sineTable[clock >> 3 & 0x1FF]) << 2 >> 12);
					}
					if (i == 1464)
					{
						if ((statusBytes[0] > 0) && (highlightOn))
						{
							frame1 = 1471 + (elapsedTicks >> 7) % 3;
							point = lookupValue(frame1);
						}
						else
						{
							frame1 = i;
							offset = 0;
						}
					}
					x = (point >> 16) - offsetX - 100;
					y = (short)point - offsetY - 60;
					if (canSelectItem(i))
					{
						if (i == 1461)
						{
							x = buttonRects[21] - offsetX;
							y = buttonRects[22] - offsetY;
							if (introMode == 5)
							{
								int val = valueForKey(i);
								if (introTime < val) {
									// Before its start time an item is not drawn at all during
									// intro mode 5.
									continue;
								}
								int cal = slideOffset(-150, y, 30, introTime - val, 200, 450, 700, 900, 1100);
								drawBadges(x, cal + offset + computeBonus(i, y + offset));
							}
							else
							{
								int adjY = adjustForCharge(i, y);
								if (adjY != 0) {
									y = adjY;
								}
								drawBadges(x, y + offset + computeBonus(i, y + offset));
							}
						}
						else if (introMode == 5)
						{
							if ((i < 1456) || (i >= 1461))
							{
								drawFrame(frame1, x, y + offset + computeBonus(i, y + offset), 20, 0);
							}
							else
							{
								int val = valueForKey(i);
								if (introTime < val) {
									continue;
								}
								int cal = slideOffset(-150, y, 30, introTime - val, 200, 450, 700, 900, 1100);
								drawFrame(frame1, x, cal + offset + computeBonus(i, y + offset), 20, 0);
								if (i == 1456) {
									drawDots(x, cal + offset + computeBonus(i, y + offset));
								}
							}
						}
						else
						{
							int adjY = adjustForCharge(i, y);
							if (adjY != 0) {
								y = adjY;
							}
							drawFrame(frame1, x, y + offset + computeBonus(i, y + offset), 20, 0);
							if (i == 1456) {
								drawDots(x, y + offset + computeBonus(i, y + offset));
							}
						}
					}
				}
			}
		}
	}
	
	private static void selectMenu(int index)
	{
		if (isActive()) {
			return;
		}
		// Menu indices 7 and 8 share labels with items 1 and 3, so the cases for 7 and 8 below can
		// never be reached.
		if (index == 7) {
			index = 1;
		} else if (index == 8) {
			index = 3;
		}
		selectTime = 0;
		int mode = -1;
		selectedMenu = index;
		// Menu indices start at 1 and items start at 1456.
		int item = index + 1456 - 1;
		switch (index)
		{
		case 1: 
		case 7: 
			if (canSelectItem(item)) {
				mode = 44;
			}
			break;
		case 2: 
			if (canSelectItem(item)) {
				mode = 45;
			}
			break;
		case 3: 
		case 8: 
			if (canSelectItem(item)) {
				mode = 46;
			}
			break;
		case 4: 
			if (canSelectItem(item))
			{
				if (hasSpriteData(getNodeParent(findSlot(index)))) {
					alignSprite(findSlot(4), 120, 160, 17);
				}
				mode = 47;
			}
			break;
		case 5: 
			if (canSelectItem(item)) {
				mode = 48;
			}
			break;
		case 6: 
			if (canSelectItem(item)) {
				mode = 49;
			}
			if (hasSpriteData(getNodeParent(findSlot(6)))) {
				alignSprite(findSlot(6), 120, 70, 17);
			}
		}
		// mode stays -1 when the item is locked, and -1 hides the label in drawSelectedLabel.
		labelTextId = mode;
		menuTimer = 0;
		labelFade = 0;
	}
	
	/**
	 * This has a side effect: when it returns true the matching node is enabled. Items outside
	 * 1456..1461 are always selectable.
	 */
	private static boolean canSelectItem(int item)
	{
		if (item == 1456)
		{
			if ((bestLevel >= 0) && (isBitSet(3)) && (isBitSet(1)) && (bonusItem != 3))
			{
				toggleItem(item - 1456 + 1, true);
				return true;
			}
		}
		else if (item == 1457)
		{
			if ((bestLevel >= 1) && (isBitSet(2)))
			{
				toggleItem(item - 1456 + 1, true);
				return true;
			}
		}
		else if (item == 1461)
		{
			if ((bestLevel >= 0) && (isBitSet(3)))
			{
				toggleItem(item - 1456 + 1, true);
				return true;
			}
		}
		else if (item == 1459)
		{
			if ((bestLevel >= 2) && (isBitSet(4)))
			{
				toggleItem(item - 1456 + 1, true);
				return true;
			}
		}
		else if (item == 1458)
		{
			if ((bestLevel >= 3) && (isBitSet(5)))
			{
				toggleItem(item - 1456 + 1, true);
				return true;
			}
		}
		else if (item == 1460)
		{
			if ((bestLevel >= 4) && (isBitSet(5)) && (bonusItem != 5) && (isBitSet(6)))
			{
				toggleItem(item - 1456 + 1, true);
				return true;
			}
		}
		else {
			return true;
		}
		return false;
	}
	
	private static int computeBonus(int index, int position)
	{
		boolean active = false;
		if (bonusActive == 1) {
			active = true;
		}
		if (!active) {
			return 0;
		}
		boolean hasBonus = false;
		// Only items 1456..1461 can receive a bonus; bonusItem values 1..6 each pick one of them.
		if ((index < 1456) || (index > 1461)) {
			return 0;
		}
		if (bonusItem == 1)
		{
			if (index == 1456) {
				hasBonus = true;
			}
		}
		else if (bonusItem == 2)
		{
			if (index == 1457) {
				hasBonus = true;
			}
		}
		else if (bonusItem == 3)
		{
			if (index == 1461) {
				hasBonus = true;
			}
		}
		else if (bonusItem == 4)
		{
			if (index == 1459) {
				hasBonus = true;
			}
		}
		else if (bonusItem == 5)
		{
			if (index == 1458) {
				hasBonus = true;
			}
		}
		else if ((bonusItem == 6) && 
				(index == 1460)) {
			hasBonus = true;
		}
		if (!hasBonus) {
			return 0;
		}
		int cal = slideOffset(-150, position, 30, bonusTime, 200, 450, 700, 900, 1100);
		// Returns only the displacement, so callers add it to their own position.
		return cal - position;
	}
	
	private static int getButtonCenter(int index)
	{
		int x = 0;
		int y = 0;
		// The rectangles are refilled before every read, so this works even before the menu is
		// built.
		initButtonRects();
		if (index == 1)
		{
			x = buttonRects[1] + buttonRects[3] / 2;
			y = buttonRects[2] + buttonRects[4] / 2;
		}
		else if (index == 2)
		{
			x = buttonRects[5] + buttonRects[7] / 2;
			// The height uses button 1's entry 4 rather than entry 8.
			y = buttonRects[6] + buttonRects[4] / 2;
		}
		else if (index == 4)
		{
			x = buttonRects[13] + buttonRects[15] / 2;
			y = buttonRects[14];
		}
		else if (index == 5)
		{
			x = buttonRects[9] + buttonRects[15] / 2;
			y = buttonRects[10];
		}
		else if (index == 6)
		{
			x = buttonRects[17] + buttonRects[19] / 2;
			y = buttonRects[18];
		}
		else if (index == 3)
		{
			x = buttonRects[21] + buttonRects[19] / 2;
			y = buttonRects[22] + buttonRects[24];
		}
		// Packed as (x << 16) | (y & 0xFFFF) in scrolled coordinates.
		return (x + getScrollX(0) << 16 & 0xFFFF0000) + (y + getScrollY(0) & 0xFFFF);
	}
	
	private static void drawBadges(int x, int y)
	{
		for (int i = 0; i < 12; i++)
		{
			// Twelve badges fill a 6 by 3 grid from right to left; row is i / 6 and column is i %
			// 6.
			int index = costLevelTable[(i + 1 - 1)];
			boolean on = !isBitClear(i + 1);
			int dx = 20;
			int dy = -22;
			int off = i % 6;
			if (off == 0) {
				dx += 62;
			} else if (off == 1) {
				dx += 46;
			} else if (off == 2) {
				dx += 30;
			} else if (off == 3) {
				dx += 15;
			} else if (off == 4) {
				dx += 0;
			} else if (off == 5) {
				dx += -15;
			}
			off = i / 6;
			if (off == 0) {
				dy += 45;
			} else if (off == 1) {
				dy += 22;
			} else if (off == 2) {
				dy += 0;
			}
			int line = on ? 1480 : 1484;
			drawFrame(1488, x + dx - 2, y + dy - 2, 20, 0);
			// Lit badges use frames from 1480 and unlit ones from 1484, both offset by the level
			// value minus 2.
			drawFrame(line + index - 2, x + dx, y + dy, 20, 0);
		}
	}
	
	private static void drawDots(int x, int y)
	{
		for (int i = 0; i < dotCount; i++)
		{
			int frame1 = 0;
			if (isAlive(i)) {
				frame1 = 2239;
			} else {
				frame1 = 2252 + (getSlotValue(i, 11) - 1);
			}
			// itemPositions holds x and y pairs, one pair per dot.
			drawFrame(frame1, x + itemPositions[(i * 2)], y + itemPositions[(i * 2 + 1)], 3, 0);
			int frame2 = 2240;
			drawFrame(frame2 += getSlotValue(i, 10), x + itemPositions[(i * 2)], y + itemPositions[(i * 2 + 1)], 3, 0);
		}
	}
}
