import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {
	private static int[] crcTable;
	private static int crcValue;
	private static int chunkLength;
	private static byte[] iendTag = "IEND".getBytes();
	private static byte[] idatTag = "IDAT".getBytes();
	private static byte[] chunkBuffer = new byte[4096];
	private static byte[] pngData = new byte[196386];
	private static int pngDataLength;
	private static byte[] pngOutput = new byte[196386];
	private static int pngOutputPos = 0;
	private static int randomSeed;
	private static int tickCount;
	private static String[] stringTable = new String[697];
	private static Graphics graphics;
	private static ByteArrayOutputStream byteStream;
	private static DataOutputStream dataStream;
	private static int currentKey;
	private static int lastKey;
	private static int keyHoldTime;
	private static int menuIndex;
	private static int menuCount;
	private static int menuTop;
	private static int menuScroll;
	private static int dialogState;
	private static int dialogTimer;
	private static int scrollX;
	private static int scrollY;
	private static int loadProgress;
	private static int loadStep;
	private static int soundVolume;
	private static int[] layoutValues;
	private static int[] actionFlags;
	private static int clock;
	private static int nextScreen;
	private static int screenDelay;
	private static int[] optionValues;
	private static short[] sineTable;
	private static int[] sceneParams;
	private static int bestLevel;
	private static short cursorX;
	private static short cursorY;
	private static int[] cardTable;
	private static int[] nameTable;
	private static int[] difficultyTable;
	private static int[] historyTable;
	private static int[] slotTable;
	private static int[] attackPower;
	private static int[] cardSlotB;
	private static int[] bandCounts;
	private static int[] polyU;
	private static int gaugeMax;
	private static int fundAmount;
	private static int releaseCount;
	private static int chargeLevel;
	private static int comboStep;
	private static int cardIndex;
	private static boolean isBetting;
	private static int[] inputSequence;
	private static int dropTimer;
	private static int moveFrom;
	private static int errorCount;
	private static int fadeLevel;
	private static int pauseTimer;
	private static int speedStep;
	private static int flashTimer;
	private static int flashLevel;
	private static boolean hasBonusStage;
	private static int cashCount;
	private static int creditCount;
	private static int[] buttonPositions;
	private static int[] cardOffsets;
	private static int accuracy;
	private static int gameMode;
	private static int beatCount;
	private static int cameraWidth;
	private static int posZ;
	private static int bombCount;
	private static int progressValue;
	private static int roundPhase;
	private static int roundStreak;
	private static int phaseLimit;
	private static boolean isBonusShown;
	private static int bonusTimer;
	private static boolean isWideLayout;
	private static boolean isFirstLoad;
	private static byte keyState;
	private static int[] itemCounts;
	private static int currentStage;
	private static int[] edgeD;
	private static int difficulty2;

	private static void tickRound(int delta) {
		// Outside mode 5 the round logic is skipped and only the cards keep scrolling.
		if(gameMode != 5)
		{
			for(int i = 0; i < cardOffsets.length; i++)
			{
				cardOffsets[i]+=81;
			}
			return;
		}
		speedStep+=delta;
		if(roundPhase == 0) pauseTimer+=delta;
		// Only the first overrun starts the compare phase with vibration and sound; once
		// roundPhase is 1 the overrun just resets the timer.
		if(pauseTimer > phaseLimit) {
			if(roundPhase != 1){
				vibrate(100);
				playSound(64, 1, 1);
			}
			isBetting = false;
			roundPhase = 1;
			pauseTimer = 0;
		}
		if(clock - flashLevel > 100) {
			flashTimer = -1;
		}
		// 比大小阶段, 持续300帧
		if(roundPhase == 1)
		{
			accuracy+=delta;
			// After 300 accumulated ticks the compare phase ends and the bet is settled exactly
			// once, because roundPhase moves to 2 and accuracy is reset.
			if(accuracy > 300) // 300帧过后 切换到下一个小阶段
			{
				roundPhase = 2;
				if(isBetting) { // 如果是押注的
					int win; // 收益
					releaseCount += 1; // 胜利次数
					roundStreak = (roundStreak+1); // 连胜次数
					// 大球数量 = 连胜次数 除以 2
					int ballseed=roundStreak/2;
					for (int i = 0; i < ballseed; i++) {
						// 加入大球
						addObject(7, 1000, (48+nextBoundedRandom(80))<<16 & ~0xffff | 0x100, 0, -(20+nextBoundedRandom(10)));
					}
					// attackPower holds the card level offset by 10; levels up to 4, 5..9, and 10
					// or more map to the three payout tiers 81, 409 and 819.
					int level = attackPower[cardIndex] - 10;
					if(level <= 4) {
						win = 81;
						playSound(65, 1, 1);
						scatterParticles(fundAmount / 10, 4096, 2); // 代币微粒效果
					}
					else if(level <= 9)
					{
						win = 409;
						playSound(66, 1, 1);
						scatterParticles(fundAmount / 10, 4096, 4);// 代币微粒效果
					}
					else
					{
						win = 819;
						playSound(67, 1, 1);
						scatterParticles(fundAmount / 10, 4096, 6);// 代币微粒效果
					}
					if(hasBonusStage == false) cashCount += win; // 非奖励模式计入现金
					else creditCount += win; // 奖励模式计入代币
					gaugeMax = cashCount + creditCount; // 总盈利
				}
				else // 如果没有押注
				{
					int level = attackPower[cardIndex] - 10;
					int lossCount;
					if(level <= 4) {
						lossCount = 81;
					}
					else if(level <= 9)
					{
						lossCount = 409;
					}
					else
					{
						lossCount = 819;
					}
					// Cash may go negative here; only credit is clamped at zero, and a total at or
					// below zero triggers the reset below.
					if(hasBonusStage == false)cashCount -= lossCount;//减少
					else {
						creditCount -= lossCount;
						if(creditCount < 0) creditCount = 0;
					}
					gaugeMax = cashCount + creditCount;
					roundStreak = 0;
				}
				// Caps the combined total at 4096 by trimming only creditCount; cashCount is left
				// as is, so creditCount may become negative if cashCount alone exceeds 4096.
				if(gaugeMax > 4096) creditCount = 4096 - cashCount;

				cardIndex++;
				comboStep = 0;
				fillInts(inputSequence, -1);
				errorCount += 204800;
				// Bankrupt: all money is cleared and entry 2064 is replaced, which the command
				// handler maps to nextScreen 27.
				if(gaugeMax <= 0){
					fundAmount = 0;
					cashCount = 0;
					creditCount = 0;
					replaceEntry(2064, false);
					playSound(69, 1, 1);
				}
				fillInts(polyU, 0);
				accuracy = 0; //比大小阶段的滚动条
				dropTimer = 0;
				pauseTimer = 0;
			}
			// Counts elapsed 60-tick blocks; drawBoard flashes the current card on even values.
			dropTimer = accuracy / 60;
		}
		for(int i = 0; i < cardOffsets.length; i++) // 移动卡片
		{
			cardOffsets[i]+=81;
		}
		// The bonus effect fires once when chargeLevel first reaches 32768; isBonusShown stops it
		// from repeating.
		if(chargeLevel >= 32768 && isBonusShown == false) {
			isBonusShown = true;
			bonusTimer = 0;
			int x = 240 - (isWideLayout ? 22 : 34) - 8;
			int y = 107;
			spawnSparks(x, y, 38, 106, 50);
		}
		if(isBonusShown)
			bonusTimer += delta;
	}

	private static void drawBoard() {
		graphics.setColor(0x0);
		graphics.fillRect(0, 0, 240, 320);
		drawFrame(1878, (isWideLayout ? 12 : 7) + 46 + (posZ>>12), 0, 20, 0);

		//底色渐变
		drawGradient(0, 116, 240, 320, 0, 3358248, 25);

		int stage = currentStage;
		int top = 80 + (posZ>>12);
		int bottom = 192 + (posZ>>12);
		int py = top;
		int base = stage*19;
		int shown = 0;
		for (int kk = 5; kk <=9 ; kk++) {
			if(itemCounts[base+kk]>0) {
				shown++;
			}
		}
		// One fewer gap than shown markers; forcing at least 1 avoids dividing by zero when zero
		// or one marker is shown.
		if(--shown <= 0) shown = 1;
		int step = (bottom - py) / shown;
		for (int kk = 5; kk <=9 ; kk++) { //由于这些道具需要永久显示, 所以单独显示
			if(itemCounts[base+kk]>0) { // 如果这种道具≥1
				// Marker spacing follows the item slot (kk - 5), not the count of shown items, so
				// an absent item leaves a gap; only the low 6 bits of the count pick the marker.
				drawMarker((itemCounts[base+kk]&0x3F)-1, py + step*(kk-5), 160, 3, true);
			}
		}

		//3行条纹背景
		for(int j=0;j < 3;j++)
		{
			// 浪花起伏
			int h;
			// Wave height scales with the win streak; the index is masked to 0..511, so sineTable
			// must hold at least 512 entries, and negative heights are clamped to 0.
			h = (sineTable[(cardOffsets[j]>>3) & 0x1FF]*(5 + roundStreak)) >> 12;
			if(h < 0) h = 0;
			for (int i = 0; i < 3; i++) {
				drawFrame(1877,
						i*237 - (cameraWidth>>12) - 240 + j*10,
						320+h,
						36, 0);
			}
		}
		// 奖励模式只显示第10张以后的卡牌
		for(int j = 0; j < (hasBonusStage == false ? 10 : 16); j++)
		{
			// In bonus mode only indices 11..15 are drawn; in normal mode 0..9 are drawn.
			if(j > 10 || !hasBonusStage) {
				int x;
				x = (isWideLayout ? 12 : 7) + j * 46 - (moveFrom / 50 * 46 >> 12);
				int y;
				y = max(26, 20);
				if(j == cardIndex)
				{
					drawTimerBar(x, max(26, 20), true);
					if(roundPhase == 1 && isBetting == false) {
						drawProgressBar(x, max(26, 20), true);
					} else {
						drawProgressBar(x, max(26, 20), false);
					}
				} else if(j == cardIndex - 1 && roundPhase == 2) {
					//倒计时剩余
					drawTimerBar(x, max(26, 20), false);
				}
				drawCard(x + (bombCount>>12), y,
						attackPower[j],
						false, bandCounts[j] == 1, false);
				if(cardIndex == j)
				{
					int x1 = x + 22;
					int y1 = y + 36 + 4;
					y1 += 5;
					for (int i = 0; i < 4; i++) {
						// findSlot returns index + 1, or -1 when the current card is missing; in
						// that case k + i can index cardSlotB at -1 and throw.
						int k = findSlot();
						int k2 = cardSlotB[k + i];
						int n = i;
						int z = polyU[(n<<1) + 0];
						int dir = polyU[(n<<1) + 1];
						int day = (clock-z)/60;

						setClipRect(0, max(26, 20) + 31, 240, 320);
						// Content slides up by (4096 - fadeLevel)/4096 of 158 pixels, so it rests
						// in place once fadeLevel reaches 4096.
						int drawY = y1 - ((4096 - fadeLevel) * (max(26, 20) + 132) >> 12);
						if(dir == 0) drawFrame(1876, x1, drawY, 17, 0); //表情
						else if(dir == 1) {
							int frame = 1870;
							// During the first 300 ticks after z, the frame steps once every 60
							// ticks to animate the face.
							if(clock-z < 300) frame = day + 1866;
							drawFrame(frame, x1, drawY, 17, 0);
						}
						else if(dir == 3) {
							int frame = 1875;
							if(clock-z < 300) frame = 1875 - day;
							drawFrame(frame, x1, drawY, 17, 0);
						}
						drawFrame(k2 + 1799, x1, drawY + 15, 3, 0);
						setClipRect(0, 0, 240, 320);
						y1 += 12*2;
					}
					drawCard(x, y, attackPower[j], true, true, false);
					// 未押注时闪烁
					if(roundPhase == 1 && isBetting == false && dropTimer % 2 == 0)
						drawCard(x, y, attackPower[j], true, true, true);
				}
			}
		}
		if(gameMode != 5) {
			if(hasBonusStage){
				drawText(5, stringTable[124], beatCount >> 12, 80, 20);
			} else {
				int index = difficulty2 * 5;
				int id_header = edgeD[index];
				int nameId = lookupCardField(currentStage, 0) + 278;
				drawText(5, stringTable[nameId], beatCount >> 12, 80, 20);
				drawText(3, stringTable[id_header], beatCount >> 12, 80 + getFontHeight(5), 20);
				measureText(3, stringTable[126]);
				getFontHeight(5);
				String fmt = labelFor(currentStage, difficulty2, true);
				String msg = stringTable[126];
				drawText(3, replacePlaceholder(msg, fmt, 1), beatCount >> 12, 80 + getFontHeight(5) * 3, 20);
			}
		}

		for(int j = 0; j < 8; j += 2) {
			int n = j / 2;
			int offsetyInt;
			if(gameMode == 5) {
				offsetyInt = buttonPositions[(n << 1) + 1];
			}
			else {
				int reached = progressValue/4096;
				if(reached < n){
					offsetyInt = 370;
				} else if(n == reached)
				{
					// 按钮从屏幕外滑入
					int rY = buttonPositions[(n << 1) + 1];
					// progressValue counts buttons in 4096 units; with progressValue = 6144,
					// reached = 1 and k0 = 2048, so button 1 is halfway in.
					int k0 = progressValue - (reached<<12);
					// Linear blend in 12-bit fixed point: k0 is the fraction of the current step
					// (0..4095), so the button slides from y = 370 toward its rest y. With k0 =
					// 2048 and rY = 156, (2048*370 + 2048*156) >> 12 = 263.
					offsetyInt = (4096 - k0) * 370 + k0 * rY >> 12;
				}else{
					offsetyInt = reached > n ? buttonPositions[(n << 1) + 1] : 0;
				}
			}
			if(flashTimer != j/2) {
				drawFrame(1833, buttonPositions[j], offsetyInt, 20, 0); //按钮图标
				drawFrame(1803 + j/2, buttonPositions[j]+26, offsetyInt + 26, 3, 0); //按钮标签
			} else {
				drawFrame(1834, buttonPositions[j], offsetyInt, 20, 0);
				drawFrame(1807 + j/2, buttonPositions[j]+26, offsetyInt + 26, 3, 0);
			}
		}
		drawFundBar(20, fundAmount/10, 4096, -1, true);
		// 绘制盈利进度条
		if(gameMode == 5 && !hasBonusStage) {
			drawGauge(1888, 1891, 240 - (isWideLayout ? 22 : 34), 107, 106, min(chargeLevel, 32768), 32768, true, true);
			if(isBonusShown && bonusTimer <= 3000) {
				int y = 160 + (sineTable[((clock*3)>>3)&0x1FF]*20 >> 12) - 3;
				drawText(3, stringTable[124], 240 - (isWideLayout ? 22 : 34) - 3, y - getFontHeight(3) / 2, 24);
				drawText(3, stringTable[125], 240 - (isWideLayout ? 22 : 34) - 3, y + getFontHeight(3) / 2, 24);
			}
		}
	}

	private static void initButtonPositions() {
		isWideLayout = false;
		for (int i = 0; i < 2; i++) {
			isWideLayout = true;
			// The condition is always true, so the fixed diamond layout below is used and the loop
			// and the code after the return never run.
			if (true != false) {
				buttonPositions[0] = 120;
				buttonPositions[1] = 156;
				buttonPositions[2] = buttonPositions[0];
				buttonPositions[3] = buttonPositions[1] + 82;
				buttonPositions[4] = buttonPositions[0] - 41;
				buttonPositions[5] = buttonPositions[1] + 41;
				buttonPositions[6] = buttonPositions[0] + 41;
				buttonPositions[7] = buttonPositions[1] + 41;
				return;
			}
			int spacing = clamp(48, 52, 104);
			buttonPositions[0] = isWideLayout ? 12 : 7;
			buttonPositions[1] = 248;
			buttonPositions[2] = buttonPositions[0] + spacing;
			buttonPositions[3] = 258;
			buttonPositions[6] = 178;
			buttonPositions[7] = 248;
			buttonPositions[4] = buttonPositions[6] - spacing;
			buttonPositions[5] = 258;
		}
	}

	private static void drawCard(int p1, int p2, int p3, boolean isborder, boolean has00, boolean close) {
		// Levels are stored offset by 10; subtracting it picks the face frame tier and the digit
		// frame 1817 + level.
		p3 -= 10;
		int p6; // 按等级选择卡牌图层
		if(p3 <= 4)
			p6 = 1885;
		else if(p3 <= 9)
			p6 = 1886;
		else
			p6 = 1887;
		if(has00)
		{
			if(!close)
				drawFrame(p6, p1+2, p2+2, 20, 0);
			else
				drawFrame(1835, p1+2, p2+2, 20, 0);
		}
		else if(!isborder)
			drawFrame(1815, p1+2, p2+2, 20, 0);
		else
			drawFrame(p6, p1+2, p2+2, 20, 0);

		if(has00) {
			drawFrame(p3 + 1817, p1+2, p2+2, 20, 0);
		}
	}

	private static int findSlot() {
		int found = -1; // 未发现
		for (int i = 0; i < cardSlotB.length; i++) {
			if(cardSlotB[i] == attackPower[cardIndex]) {
				// Returns a 1-based position so that -1 can mean not found.
				found = i + 1;
				break;
			}
		}
		return found;
	}

	private static void drawTimerBar(int xx, int yy, boolean isTurn) {
		// fadeLevel is a 12-bit fraction: the bar grows from 0 to 146 while it is the current turn
		// and shrinks on the card before it, never below 42.
		int lineWidth = 146*fadeLevel >> 12;
		if(isTurn == false) {
			if(fadeLevel < 4096)
				lineWidth = 146*(4096 - fadeLevel) >> 12;
			else
				lineWidth = 146;
		}
		drawTileVertical(1812, xx, yy, max(lineWidth, 42));
	}

	private static void drawProgressBar(int xx, int yy, boolean isTurn) {
		// 限定长度
		int lineWidth = 146*pauseTimer/phaseLimit;
		lineWidth = max(lineWidth, 42);
		int fi;
		if(isTurn)
			fi = 1845;
		else
			fi = 1848;
		drawTileVertical(fi, xx, yy, lineWidth);
	}

	private static void resetOffsets(boolean isInit) {
		beatCount = 983040;
		if(isInit == false)
		{
			cameraWidth = -983040;
			posZ = 983040;
			bombCount = 983040;
		}
	}

	private static void initValues() {
		// 难度 id
		int difficulty = pickSlotIndex(currentStage, difficulty2);
		// 系数
		int coeff;
		if(difficulty == 0) {
			coeff = 6;
		} else if(difficulty == 1) {
			coeff = 3;
		} else if(difficulty == 2) {
			coeff = 1;
		} else coeff = 1;

		// The base roll lies in 0..8191 plus a defense bonus, divided by 5, then scaled by the
		// difficulty factor (coeff*1024) and clamped to 0..4096.
		gaugeMax = (nextBoundedRandom(8192) + 8192 * computeDefense(currentStage) / 100) / 5;
		gaugeMax = applyFactor(gaugeMax, coeff * 1024);
		gaugeMax = clamp(gaugeMax, 0, 4096);
		creditCount = 0;

		if(gaugeMax > 2457){
			// Above 2457 (about 60% of 4096), up to 4 * 4096 / 25 = 655 of the total is moved into
			// credit.
			creditCount = (nextBoundedRandom(5)<<12) / 25;
		}
		cashCount = gaugeMax - creditCount;
		showResult2(true);
	}

	private static int computeScore() {
		// 0~4096
		int finalValue = gaugeMax;
		if(finalValue < 0) finalValue = 0;
		int coeff = edgeD[difficulty2 * 5 + 1];

		int ndiff = findEmptySlot(currentStage);
		// When no empty slot is found, the multiplier is treated as 5.
		if(ndiff < 0) ndiff = 5;

		// coeff is a 12-bit fraction of the clamped total; with coeff 2048 and total 4096 the
		// result is 5 * 2048 = 10240 when ndiff is 5.
		return ndiff * (coeff * finalValue >> 12);
	}

	private static int clampedTotal() {
		// 0~4096 //总金额
		int total = cashCount + creditCount;
		total=clamp(total, 0, 0x1000);
		return total;
	}

	private static int scaledTotal() {
		int coeff = edgeD[difficulty2 * 5 + 3];
		// 0~4096
		int total = clampedTotal();
		int obtain2 = coeff * total;
		// 12-bit fixed-point scale: coeff 4096 passes the clamped total through unchanged.
		obtain2 >>= 12;
		return obtain2;
	}

	private static int nonNegativeCash() {
		// 0~4096
		return cashCount < 0 ? 0 : cashCount;
	}

	private static void showResult2(boolean isWin) {
		// 成绩单
		pushHistory(0, clampedTotal());
		tryAbility(currentStage, 16);
		tryAbility(currentStage, 15);

		int needSThalfPoint = computeScore(); // 申请
		addCost(needSThalfPoint, false);

		int spoil = scaledTotal(); // 缴获
		adjustStat(currentStage, spoil, true);

		int g = rollMiss(currentStage);
		saveGame();
		String retryMessageLevel = isWin ? stringTable[456] : stringTable[457];
		// 成绩单标题
		String retryMessage1 = isWin ? stringTable[656] : stringTable[655];

		// The level text is appended only when rollMiss returns a negative value.
		if(g < 0){
			String retryMessageLevel2 = replacePlaceholder(retryMessageLevel, new StringBuffer().append(g).toString(), 1);
			retryMessage1 += retryMessageLevel2;
		}
		openMenu(retryMessage1, true);
		if(!isWin)
		{
			// Marks the result menu as a loss for later handling.
			actionFlags[20] = 4;
		}
		setMenuBounds(180, 180, 200, 250);
		resetRange();
	}

	private static void refreshSlot() {
		int mode = readCardAttribute(getSelectedCard(currentStage), 16);
		resetScreen();
		switchScreen(mode, 0);
	}

	private static void handleCommand(int command) {
		resetKeys();
		switch(command) {
			case 2001:
				nextScreen = 27;
				break;
			case 2002:
				// On a first load this command only acts once bestLevel exceeds 4.
				if(!isFirstLoad || bestLevel > 4)
				{
					if(isBitSet(32))
						nextScreen = 36;
					screenDelay = 30;
				}
				break;
			case 2003:
				screenDelay = 6;
				break;
			case 2005:
				updateMenuState();
				break;
			case 2007:
				nextScreen = 27;
				screenDelay = 6;
				break;
			case 2008:
				nextScreen = 27;
				screenDelay = 6;
				break;
			case 2009:
				configureLayout();
				break;
			case 2011:
				nextScreen = 27;
				break;
			case 2012:
				nextScreen = 27;
				screenDelay = 6;
				break;
			case 2013:
				nextScreen = 27;
				break;
			case 2061:
				screenDelay = 30;
				break;
			case 2062:
				nextScreen = 27;
				break;
			case 2063:
				screenDelay = 30;
				break;
			case 2064:
				nextScreen = 27;
				break;
			case 2065:
				reloadGame();
				break;
			case 2066:
				nextScreen = 27;
				break;
			case 2067:
				nextScreen = 27;
				break;
			default:
				break;
		}
	}

}
