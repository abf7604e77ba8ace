import java.io.DataInputStream;
import java.io.DataOutputStream;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {
  private static int[] imagePixels;
  private static int imageWidth;
  private static int imageHeight;
  private static byte[] iendTag = "IEND".getBytes();
  private static byte[] idatTag = "IDAT".getBytes();
  private static byte[] chunkBuffer = new byte[4096];
  private static byte[] compressedBuffer = new byte[196386];
  private static byte[] pixelBuffer = new byte[196386];
  private static int loadStep = 0;
  private static int loadStepCount = 100;
  private static Object[] cachedObjects;
  private static int canvasWidth;
  private static int canvasHeight;
  private static int frameCount;
  private static int lastKeys;
  private static int tickTime;
  private static int[] clipBounds = new int[4];
  private static byte[] noticeFlags;
  private static int fontHeight;
  private static String[] stringTable = new String[697];
  private static boolean[] unlockFlags = new boolean[111];
  private static DataOutputStream saveOutput;
  private static DataInputStream saveInput;
  private static int saveVersion;
  private static boolean soundEnabled;
  private static int menuCursor;
  private static int menuScroll;
  private static int menuCount;
  private static int menuTop;
  private static int dialogState;
  private static int dialogTimer;
  private static int dialogLine;
  private static int scrollX;
  private static int scrollY;
  private static int scrollTargetX;
  private static int scrollTargetY;
  private static int popupState;
  private static int popupTimer;
  private static int popupX;
  private static int popupY;
  private static int popupWidth;
  private static int popupHeight;
  private static short[] textOffsets = new short[200];
  private static int listCursor;
  private static int listScroll;
  private static int listSize;
  private static int listTop;
  private static int listHeight;
  private static int listTimer;
  private static String statusText;
  private static int statusTimer;
  private static int statusColor;
  private static int statusX;
  private static int statusY;
  private static int fadeLevel;
  private static int fadeTarget;
  private static int fadeSpeed;
  private static int[] playerStats;
  private static int[] slotStates;
  private static int keyState;
  private static int[] rosterIds;
  private static int[] rosterStats;
  private static int careerScore;
  private static int balance;
  private static int rankIndex;
  private static int scoreDelta;
  private static int baseIncome;
  private static int bonusIncome;
  private static int expenses;
  private static int turnCount;
  private static short seasonYear;
  private static int cursorX;
  private static int cursorY;
  private static int cursorVelX;
  private static int cursorVelY;
  private static int zoomLevel;
  private static int zoomCurrent;
  private static int mapScore;
  private static int mapHits;
  private static int mapTimer;
  private static int mapPhase;
  private static int mapVariant;
  private static int mapCombo;
  private static int mapLives;
  private static int[] mapTargetsX;
  private static int[] mapTargetsY;
  private static int mapStep;
  private static int mapLevel;
  private static int mapTargetCount;
  private static int[] barBase;
  private static int[] barTarget;
  private static int[] barValue;
  private static int[] barGlow;
  private static int[] barFlash;
  private static int rewardRate;
  private static int targetCount;
  private static int resultState;
  private static int[] laneSpeeds;
  private static int[] laneOffsets;
  private static int[] laneEnabled;
  private static int[] laneTimers;
  private static int baseSpeed;
  private static int displaySpeed;
  private static int hitCount;
  private static int displayHits;
  private static int stepTimer;
  private static int stepIndex;
  private static boolean stepLocked;
  private static int[] laneMarks;
  private static int streak;
  private static int distanceShown;
  private static int distanceTarget;
  private static int distanceScale;
  private static int comboCount;
  private static int trackOffsetX;
  private static int trackOffsetY;
  private static int bonusCount;
  private static boolean bonusRound;
  private static int bonusSpeed;
  private static int[] noiseSeeds;
  private static int bonusTimer;
  private static int bannerStage;
  private static int bannerX;
  private static int bannerFade;
  private static int bannerScale;
  private static int titleAlpha;
  private static int countdownValue;
  private static int turnPhase;
  private static int spawnInterval;
  private static int[] workValues;
  private static int[] cellTypes;
  private static int pendingScreen;
  private static boolean hasPendingScreen;
  private static byte soundMode;
  private static int[] optionValues;
  private static int summaryFade;
  private static int summaryPhase;
  private static int summaryTimer;
  private static int[] ownedItems;
  private static int[] levelTable;
  private static int stageNumber;
  private static int activeUnit;
  private static int selectedTarget;
  private static boolean levelUpPending;
  private static int difficulty;
  private static boolean marketVisited;
  private static int[] targetBuffer;
  private static int firstItem;
  private static int secondItem;
  private static int thirdItem;
  private static int selectedEntry;
  private static int pageLayer;
  private static int pageIndex;
  private static int pageNumber;
  private static boolean pageTurning;
  private static byte pagePhase;
  private static int pageFade;
  private static boolean scheduleVisited;
  private static boolean achievementsUnlocked;
  private static boolean trainingVisited;
  private static boolean pagesVisited;

  private static void handleCommand(int id, boolean resuming) {
    resetOverlay();
    loadStateAssets(id);
    switch (id) {
    case 2000:
      initModule(1);
      setControlMode(true);
      resetTables();
      // The boot command chains straight into the main menu setup.
      queueState(2002);
      return;
    case 2001:
      resetInput();
      return;
    case 2002:
      buildMainMenu();
      buildStatusPanel();
      resetTables();
      resetToEntry(2);
      resetToEntry(4);
      resetToEntry(3);
      resetToEntry(6);
      resetToEntry(8);
      initModule(5);
      initModule(1);
      setControlMode(true);
      // The pending screen is switched to only after every table and module is reset, so the new
      // screen sees fresh state.
      if (hasPendingScreen) {
        switchScreen(pendingScreen, 0);
      }
      return;
    case 2003:
      prepareSchedule();
      refreshSchedule();
      scheduleVisited = true;
      return;
    case 2005:
      {
        startTrack(11);
        int mode = 1;
        // Stage 0 uses training mode 2; every later stage uses mode 1.
        if (stageNumber == 0) {
          mode = 2;
        }
        setupTraining(mode, mode, false);
        trainingVisited = true;
        noticeFlags[4] = 0;
        levelUpPending = false;
        return;
      }
    case 2007:
      openShop(1);
      return;
    case 2008:
      loadPages();
      pagePhase = 4;
      activeUnit = -1;
      pageIndex = -1;
      pageNumber = -1;
      refreshPages();
      pagesVisited = true;
      noticeFlags[5] = 0;
      return;
    case 2009:
      selectTab(0);
      setAlpha(0, 50);
      setLayerFlags(0, 29568);
      return;
    case 2011:
      // A resumed summary keeps its phase, but the fade always restarts from 0.
      if (!resuming) {
        summaryPhase = 0;
      }
      summaryFade = 0;
      // triples of x, y and speed
      for (int i = 0; i < 150; i += 3) {
        workValues[i] = randomInt(360) - 120;
        workValues[i + 1] = randomInt(480) - 160;
        workValues[i + 2] = randomInt(5);
      }
      resetFade();
      return;
    case 2012:
      {
        resetFade();
        resetTables();
        resetToEntry(2);
        resetToEntry(4);
        resetToEntry(3);
        resetToEntry(6);
        resetToEntry(8);
        initModule(5);
        initModule(1);
        setControlMode(true);
        int mode = 1;
        selectedEntry = -1;
        activeUnit = -1;
        refreshMarket();
        refreshOffers();
        setMarketMode(1);
        refreshPrices();
        boolean eventActive;
        // While event 34 is active, the three offer items and entries 50000..50003 are hidden, and
        // the first two items are also set to half alpha.
        if (eventActive = isEventActive(34)) {
          setItemVisible(firstItem, false);
          setItemVisible(secondItem, false);
          setItemVisible(thirdItem, false);
          setItemRangeVisible(50000, 50003, false);
          setItemAlpha(firstItem, 128);
          setItemAlpha(secondItem, 128);
        }
        marketVisited = true;
        if (hasPendingScreen) {
          switchScreen(pendingScreen, 0);
        }
        return;
      }
    case 2013:
      openEnding();
      break;
    case 2061:
      {
        resetToEntry(5);
        initModule(2);
        initModule(8);
        mapPhase = 1;
        mapTimer = 0;
        mapVariant = randomInt(4);
        startTrack(11);
        int level = mapLevel = getLevel(activeUnit);
        int fieldIndex = 11;
        int searchLevel = level;
        int rowStart = 0;
        // level table rows are 18 values wide
        for (int row = 0; row < levelTable.length; row += 18) {
          if (levelTable[row] == searchLevel) {
            rowStart = row;
            break;
          }
        }
        // Column 11 of the matched row feeds getTargetTotal; a third of that total becomes the
        // number of map targets.
        mapTargetCount = getTargetTotal(levelTable[rowStart + 11]) / 3;
        mapStep = 0;
        mapLives = 4;
        cursorX = 250;
        cursorY = 250;
        cursorVelX = 0;
        cursorVelY = 0;
        for (int slot = 1; slot <= 3; slot++) {
          resetSlot(slot, true);
        }
        mapScore = 0;
        mapStep = 0;
        zoomLevel = 0;
        zoomCurrent = 0;
        // 1024000 is 250 << 12. It puts the cursor at the centre of the 0..500 map in 12-bit fixed
        // point; updateState reads the position back with >> 12.
        cursorX = 1024000;
        cursorY = 1024000;
        cursorVelX = 0;
        cursorVelY = 0;
        mapHits = 0;
        mapCombo = 0;
        resetInput();
        switchScreen(40, 0);
        setControlMode(false);
        resetFade();
        return;
      }
    case 2062:
      resetInput();
      startMapGame(false);
      return;
    case 2063:
      {
        resetFade();
        resetToEntry(5);
        initModule(3);
        initModule(6);
        initModule(8);
        resetTrack();
        trackOffsetX = 0;
        trackOffsetY = 0;
        startTrack(12);
        fillArray(laneSpeeds, -1);
        fillArray(laneTimers, 0);
        fillArray(workValues, 0);
        fillArray(cellTypes, 0);
        int experience = getExperience(activeUnit);
        // pairs of weight and cell type
        workValues[0] = 40;
        workValues[1] = 1;
        workValues[2] = experience / 15;
        workValues[3] = 2;
        workValues[4] = experience / 30;
        workValues[5] = 3;
        int[] cells = cellTypes;
        int[] weightTable = workValues;
        int pairCount = 3;
        int[] weights = weightTable;
        int remaining = 16;
        int cellIndex = 0;
        int[] target = cells;
        int totalWeight = 0;
        // first pass sums the weights, second pass fills the cells in proportion
        for (int pass = 0; pass < 2; pass++) {
          for (int i = 0; i < 6; i += 2) {
            int weight;
            if ((weight = weights[i]) > 0) {
              if (pass != 0) {
                int countToFill = remaining * weight / totalWeight;
                for (int c = 0; c < countToFill; c++) {
                  target[cellIndex++] = weights[i + 1];
                }
                totalWeight -= weight;
                remaining -= countToFill;
                continue;
              }
              totalWeight += weight;
            }
          }
        }
        int[] shuffled = cellTypes;
        int cellCount = 16;
        int[] order = shuffled;
        // Each cell i is swapped with one picked from i to 15, so every arrangement of the 16 cell
        // types is possible. The last cell needs no swap.
        for (int i = 0; i < 15; i++) {
          int swapIndex = i + nextRandom() % (16 - i);
          int temp = order[i];
          order[i] = order[swapIndex];
          order[swapIndex] = temp;
        }
        // The speed depends on the cell type: type 1 adds 10 to randomInt(5), type 2 adds 15 to
        // randomInt(6), and type 3 adds 20 to randomInt(5). Any other type leaves 0.
        for (int i = 0; i < 16; i++) {
          int type = cellTypes[i];
          int amount = 0;
          if (type == 1) {
            amount = randomInt(5) + 10;
          } else if (type == 2) {
            amount = randomInt(6) + 4 + 1 + 10;
          } else if (type == 3) {
            amount = randomInt(5) + 9 + 1 + 10;
          }
          laneSpeeds[i] = amount;
        }
        stepTimer = 0;
        stepIndex = -1;
        streak = 0;
        stepLocked = false;
        distanceShown = 0;
        distanceTarget = 0;
        comboCount = 0;
        // 819 is about 0.2 in 12-bit fixed point (4096 = 1.0). displaySpeed starts at ten times
        // this, the same target that updateState eases it toward.
        baseSpeed = 819;
        hitCount = 0;
        bonusCount = 0;
        bonusRound = false;
        bonusTimer = 0;
        setBonusMode(false);
        bannerStage = 0;
        bonusSpeed = 819;
        displaySpeed = baseSpeed * 10;
        for (int i = 0; i < noiseSeeds.length; i++) {
          noiseSeeds[i] = randomInt(4096);
        }
        fillArray(laneEnabled, 0);
        if (isBitSet(22)) {
          int slotIndex = pickSlotIndex(activeUnit, difficulty);
          spawnInterval = 1250;
          int chance = 0;
          if (slotIndex == 0) {
            spawnInterval = 4000;
            chance = 0;
          } else if (slotIndex == 1) {
            spawnInterval = 2500;
            chance = 25;
          } else if (slotIndex == 2) {
            spawnInterval = 1250;
            chance = 50;
          }
          // chance is a percentage tested against randomInt(101). A lane that passes the test is
          // stored as 0 (off); every other lane stays 1 (on), so slot 0 with chance 0 leaves all
          // lanes on.
          for (int i = 0; i < laneEnabled.length; i++) {
            int val = 0;
            if (randomInt(101) < chance) {
              val = 1;
            }
            laneEnabled[i] = 1 - val;
          }
        } else {
          spawnInterval = 4000;
          fillArray(laneEnabled, 1);
          // The three picks can hit the same lane, so between one and three lanes end up off.
          for (int i = 0; i < 3; i++) {
            laneEnabled[randomInt(16)] = 0;
          }
          // In this branch lanes 2 and 3 always get fixed speeds, overriding the random ones set
          // above.
          laneSpeeds[2] = 24;
          laneSpeeds[3] = 19;
        }
        playJingle(62);
        resetTrackView();
        resetTimers();
        setControlMode(false);
        return;
      }
    case 2064:
      resetInput();
      startRaceGame(false);
      return;
    case 2065:
      resetToEntry(5);
      // A negative target count is replaced with 5.
      if ((targetCount = getTargetCount(activeUnit)) < 0) {
        targetCount = 5;
      }
      initModule(6);
      initModule(4);
      initModule(8);
      resetBars();
      resetTimers();
      setControlMode(false);
      // This state reloads its assets after setting up the bars; loadStateAssets already ran at
      // the top of handleCommand.
      loadStateAssets(id);
      return;
    case 2066:
      {
        resetInput();
        String template = stringTable[657];
        int pool = pickOpponentPool(1);
        boolean skipped = false;
        // 3276 is about 0.8 in 12-bit fixed point, so the trait check only runs when randomFixed()
        // falls below it.
        if (randomFixed() < 3276) {
          skipped = hasTrait(activeUnit, 18);
        }
        // A skipped match still reports the opponent pool's name and still applies any penalty,
        // but gives no reward and no fatigue.
        if (skipped) {
          String text = replaceToken(template, getName(pool), 1);
          int penalty;
          // applyPenalty reports a loss as a negative value; only then is the penalty text
          // appended to the message.
          if ((penalty = applyPenalty(activeUnit)) < 0) {
            String penaltyTemplate;
            String penaltyText = replaceToken(penaltyTemplate = stringTable[456], new StringBuffer().append(penalty).toString(), 1);
            text = new StringBuffer().append(text).append(penaltyText).toString();
          }
          showMessage(text, true);
          waitForMessage();
        } else {
          collectTargets(selectedTarget = chooseTarget(pool, activeUnit), targetBuffer);
          addFatigue(activeUnit, 3);
          int stat;
          // The target's stat 3 is replaced by the mean of its old value and a random fixed-point
          // value, which pulls it toward the random draw.
          int averaged = ((stat = getStat(selectedTarget, 3)) + randomFixed()) / 2;
          setStat(selectedTarget, 3, averaged);
          setStatBonus(2, randomFixed());
          int nameId;
          String text = replaceToken(template, getName(nameId = getTargetNameId(selectedTarget)), 1);
          recordResult(activeUnit, nameId, averaged * 5, -1, selectedTarget);
          // 20480 is 5.0 in fixed point, and the product is divided by 10 before dropping the 12
          // fraction bits. If fixedMul returns 20480, a skill of 100 gives 100*20480/10 >> 12 =
          // 50. Large skill values can overflow int before the shift.
          int reward = getSkill(activeUnit) * fixedMul(rewardRate, 20480) / 10 >> 12;
          addMoney(activeUnit, reward, true);
          updateRankings();
          int penalty;
          if ((penalty = applyPenalty(activeUnit)) < 0) {
            String penaltyTemplate;
            String penaltyText = replaceToken(penaltyTemplate = stringTable[456], new StringBuffer().append(penalty).toString(), 1);
            text = new StringBuffer().append(text).append(penaltyText).toString();
          }
          showMessage(text, true);
          waitForMessage();
        }
        setMessageBox(180, 180, 200, 250);
        saveGame();
        return;
      }
    case 2067:
      {
        resetInput();
        resultState = 0;
        String text;
        showMessage(text = stringTable[660], true);
        waitForMessage();
        applyPenalty(activeUnit);
        setEnding(computeEnding());
        return;
      }
    default:
      break;
    }
  }

  private static void updateState(int id) {
    switch (id) {
    case 2008:
      if (pagePhase == 1) {
        // Phase 1 fades in by 204 per frame, about 20 frames to reach 4096, before the page opens.
        // The layer is then shifted 149 pixels per page, so page 3 sits at -298.
        if ((pageFade = approach(pageFade, 4096, 0, 204)) == 4096) {
          pagePhase = 2;
          openPage(pageIndex);
          moveLayer(pageLayer, -(pageNumber - 1) * 149, 0);
        }
        return;
      }
      // Phase 3 fades out and returns to phase 4, the idle state. pageIndex is reset to -1 so that
      // no page counts as open.
      if (pagePhase == 3 && (pageFade = approach(pageFade, 0, 0, 204)) == 0) {
        resetOverlay();
        pagePhase = 4;
        pageTurning = false;
        pageIndex = -1;
        setLayerFlags(pageLayer, 896);
      }
      break;
    case 2011:
      if (summaryPhase == 0) {
        // 40960 is 10.0 in fixed point. Reaching it moves to phase 3, which builds the summary
        // once and parks in phase 2 until something else sets phase 1.
        if ((summaryFade = approach(summaryFade, 40960, 409, 2048)) == 40960) {
          summaryPhase = 3;
        }
        break;
      }
      if (summaryPhase == 1) {
        if ((summaryFade = approach(summaryFade, 0, 409, 2048)) == 0) {
          summaryPhase = 4;
        }
        break;
      }
      if (summaryPhase == 3) {
        // The net figure counts bonus income as income before subtracting expenses.
        int net = baseIncome + bonusIncome - expenses;
        String rankName = getRankName(rankIndex);
        String[] values = new String[7];
        values[0] = new StringBuffer().append(stageNumber).toString();
        values[1] = new StringBuffer().append(turnCount).toString();
        values[2] = formatMoney(baseIncome + bonusIncome);
        values[3] = formatMoney(expenses);
        values[4] = formatMoney(net);
        values[5] = rankName;
        int delta = scoreDelta;
        String deltaTemplate;
        String deltaText;
        String signedText;
        // Negative deltas already carry their minus sign, so "+" is inserted only for zero or
        // positive values.
        values[6] = signedText = replaceToken(deltaText = replaceToken(deltaTemplate = stringTable[473], new StringBuffer().append(delta).toString(), 1),
            delta < 0 ? "" : "+", 2);
        String[] summaryValues = values;
        resetOverlay();
        showMessage(formatText(stringTable[476], summaryValues), true);
        slotStates[20] = 4;
        resetCells(cellTypes);
        setMessageBox(180, 180, 200, 250);
        summaryPhase = 2;
        break;
      }
      if (summaryPhase == 4) {
        // The turn is closed before the per-turn totals are zeroed. Each achievement is only
        // checked while it is still locked.
        endTurn();
        scoreDelta = 0;
        bonusIncome = 0;
        expenses = 0;
        boolean unlocked = false;
        if (isAchievementLocked(5)) {
          unlocked = false | checkAchievement5();
        }
        if (isAchievementLocked(3)) {
          unlocked |= checkAchievement3();
        }
        if (isAchievementLocked(12)) {
          boolean before = unlocked;
          boolean reached;
          if (balance >= 1000000) {
            showNotice(12, -1, 1000, -1);
            markAchievement(12);
            reached = true;
          } else {
            reached = false;
          }
          unlocked = before | reached;
        }
        if (isAchievementLocked(4)) {
          unlocked |= checkAchievement4();
        }
        if (isAchievementLocked(6)) {
          unlocked |= checkAchievement6();
        }
        if (isAchievementLocked(1)) {
          boolean before = unlocked;
          boolean reached;
          if (ownedItems[0] >= 0) {
            showNotice(1, 0, getLevel(0), -1);
            markAchievement(1);
            reached = true;
          } else {
            reached = false;
          }
          unlocked = before | reached;
        }
        if (isAchievementLocked(2)) {
          unlocked |= checkAchievement2();
        }
        if (isAchievementLocked(8)) {
          unlocked |= checkAchievement8();
        }
        if (isAchievementLocked(10)) {
          boolean before = unlocked;
          boolean reached;
          if (careerScore > 1000000) {
            showNotice(10, -1, 1001, -1);
            markAchievement(10);
            reached = true;
          } else {
            reached = false;
          }
          unlocked = before | reached;
        }
        if (isAchievementLocked(11)) {
          unlocked |= checkAchievement11();
        }
        if (isAchievementLocked(9)) {
          unlocked |= checkAchievement9();
        }
        if (isAchievementLocked(7)) {
          unlocked |= checkAchievement7();
        }
        int sound = 35;
        playSound(35, 1, 1);
        boolean debtsChanged;
        // The non-short-circuit | makes every check below run, so each can show its own notice
        // even when an earlier one already returned true.
        boolean noticesShown = debtsChanged = false | checkDebts();
        boolean overdrawn;
        if (balance < -10000) {
          showNotice(14, 0, 1000, -1);
          overdrawn = true;
        } else {
          overdrawn = false;
        }
        boolean afterDebts = noticesShown | overdrawn;
        levelUpPending = checkLevelUp();
        boolean afterLevelUp;
        boolean afterGoal0;
        boolean afterGoal1;
        boolean afterGoal2;
        // All three goals are always evaluated, for the same reason.
        boolean afterGoals = afterGoal2 = (afterGoal1 = (afterGoal0 = (afterLevelUp = afterDebts | levelUpPending) | checkGoal(0)) | checkGoal(1)) | checkGoal(2);
        int badgeGranted;
        if (careerScore >= 1000 && isBadgeAvailable(8)) {
          grantBadge(8);
          badgeGranted = 1;
        } else {
          badgeGranted = 0;
        }
        boolean badgeShown;
        if (badgeGranted != 0) {
          showNotice(27, 0, 1003, -1);
          badgeShown = true;
        } else {
          badgeShown = false;
        }
        boolean anyNotice;
        // A single notice sound plays no matter how many notices were raised.
        if (anyNotice = afterGoals | badgeShown) {
          int noticeSound = 34;
          playSound(34, 1, 1);
        }
        achievementsUnlocked = unlocked;
        // Achievements are saved only when at least one was newly unlocked; the game itself is
        // always saved.
        if (unlocked) {
          saveAchievements();
        }
        saveGame();
        resetOverlay();
        summaryTimer = 0;
        summaryPhase = 5;
        // The per-day visit flags are cleared only after the day advances, so each screen counts
        // as unvisited for the new day.
        advanceDay();
        refreshSummary();
        scheduleVisited = false;
        trainingVisited = false;
        pagesVisited = false;
        marketVisited = false;
      }
      return;
    case 2061:
      if (!isPaused() && mapPhase >= 4) {
        // friction on released directions
        if (cursorVelX > 0 && !matchesKey(keyState, 131078)) {
          cursorVelX -= 315;
        } else if (cursorVelX < 0 && !matchesKey(keyState, 131076)) {
          cursorVelX += 315;
        }
        if (cursorVelY > 0 && !matchesKey(keyState, 131074)) {
          cursorVelY -= 315;
        } else if (cursorVelY < 0 && !matchesKey(keyState, 131072)) {
          cursorVelY += 315;
        }
        cursorX += cursorVelX;
        cursorY += cursorVelY;
        int x = cursorX >> 12;
        int y = cursorY >> 12;
        // Leaving 0..500 on either axis undoes this frame's move and sends the cursor back at half
        // speed. For example, a velocity of 4096 becomes -2048.
        if (x > 500 || y > 500 || x < 0 || y < 0) {
          // bounce off the map edge
          cursorX -= cursorVelX;
          cursorY -= cursorVelY;
          cursorVelX = -cursorVelX / 2;
          cursorVelY = -cursorVelY / 2;
          int sound = 41;
          playSound(41, 1, 1);
        }
        // zoomLevel is a whole step, so it is shifted into fixed point before easing.
        zoomCurrent = approach(zoomCurrent, zoomLevel << 12, 256, 256);
      }
      return;
    case 2063:
      if (!isPaused()) {
        if (bannerStage != 5) {
          switch (bannerStage) {
          case 0:
            bannerX = approach(bannerX, 245760, 409, 1);
            bannerFade = approach(bannerFade, 0, 0, 2048);
            bannerScale = approach(bannerScale, 0, 0, 2048);
            // Stage 0 ends as soon as bannerX is at or below 60.0.
            if (bannerX <= 245760) {
              bannerStage = 1;
            }
            break;
          case 1:
            {
              int labelId = getSlotValue(activeUnit, 0) + 278;
              int labelWidth = getTextWidth(3, stringTable[labelId]);
              // The target is the smaller of -120 and the label width minus 10, always in whole
              // pixels scaled by 4096.
              bannerX = approach(bannerX, 4096 * min(-120, labelWidth - 10), 819, 819);
              bannerFade = approach(bannerFade, 0, 409, 819);
              if ((bannerScale = approach(bannerScale, 0, 409, 1)) == 0) {
                bannerStage = 2;
              }
              break;
            }
          case 2:
            if ((titleAlpha = approach(titleAlpha, 0, 409, 819)) == 0) {
              bannerStage = 3;
            }
            break;
          case 3:
            // The countdown ends at 5.0. Only then does the race step start and turnPhase become
            // 2.
            if ((countdownValue = approach(countdownValue, 20480, 102, 819)) == 20480) {
              bannerStage = 5;
              turnPhase = 2;
              stepIndex++;
            }
            break;
          // Stage 4 slides the banner out at the start of the bonus round. It returns early, so
          // the speed and hit displays are not eased during it.
          case 4:
            if ((bannerX = approach(bannerX, -491520, 102, 4096)) == -491520) {
              bannerStage = 5;
            }
            return;
          default:
            return;
          }
        } else {
          if (turnPhase == 2) {
            distanceShown = approach(distanceShown, distanceTarget, 512, 512);
            // distanceScale falls below 4096 by 1/50 of the remaining gap and reaches 4096 once
            // the shown distance catches up.
            distanceScale = 4096 - (distanceTarget - distanceShown) / 50;
            if (distanceShown == distanceTarget) {
              turnPhase = 0;
              // After step 10, fewer than 8 hits ends the race. Otherwise a bonus round starts and
              // runs until step 16.
              if (stepIndex == 10 && !bonusRound) {
                if (hitCount < 8) {
                  replaceEntry(2064, false);
                  int sound = 68;
                  playSound(68, 1, 1);
                } else {
                  distanceScale = 0;
                  int sound = 68;
                  playSound(68, 1, 1);
                  bonusRound = true;
                  bannerStage = 4;
                  setBonusMode(true);
                  turnPhase = 1;
                  bonusTimer = 0;
                  streak = 0;
                  comboCount = 0;
                }
              }
              if (stepIndex == 16 && bonusRound) {
                replaceEntry(2064, false);
                int sound = 68;
                playSound(68, 1, 1);
              }
            }
          }
          displaySpeed = approach(displaySpeed, baseSpeed * 10, 204, 204);
          displayHits = approach(displayHits, 4096 * hitCount, 204, 204);
        }
      }
      return;
    case 2065:
      if (!isPaused()) {
        for (int i = 0; i < 5; i++) {
          barValue[i] = approach(barValue[i], barTarget[i], 819, 204);
          // The glow is 3276 (about 0.8) minus how far the bar has risen above its base, kept
          // within 0..4096.
          barGlow[i] = approach(barGlow[i], 3276 - (barValue[i] - barBase[i]), 819, 204);
          barGlow[i] = clamp(barGlow[i], 0, 4096);
          barFlash[i] = approach(barFlash[i], 0, 819, 204);
        }
        return;
      }
      return;
    default:
      break;
    }
  }
}
