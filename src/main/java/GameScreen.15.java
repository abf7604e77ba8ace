import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {
    private static int[] workTable;
    private static int workIndex;
    private static boolean workFlag;
    private static byte[] iendTag = "IEND".getBytes();
    private static byte[] idatTag = "IDAT".getBytes();
    private static byte[] readBuffer = new byte[4096];
    private static byte[] imageBuffer = new byte[196386];
    private static byte[] imageBufferB = new byte[196386];
    private static int paintCounter = 0;
    private static int actionCounter = 0;
    private static int delay = 100;
    private static int paintOffsetY;
    private static int paintOffsetX;
    private static int journeyStep;
    private static int numOfActions;
    private static int frameValue;
    private static short[] codeTable;
    private static boolean pause = true;
    private static DataInputStream input;
    private static DataOutputStream output;
    private static ByteArrayInputStream phoneInputStream;
    private static DataInputStream phoneInput;
    private static boolean canResume;
    private static GameScreen instance;
    private static int gameMode;
    private static boolean menuVisible;
    private static int frameTimer;
    private static int loadProgress;
    private static int menuIndex;
    private static int menuOffset;
    private static int menuCount;
    private static int cursorX;
    private static int cursorY;
    private static int scrollPosition;
    private static int scrollSpeed;
    private static int scrollTarget;
    private static short[] glyphWidths = new short[800];
    private static int lineCount;
    private static int lineLimit;
    private static int pageHeight;
    private static int textColor;
    private static int textX;
    private static int lastLine;
    private static int textY;
    private static int textWidth;
    private static int textHeight;
    private static int textStyle;
    private static int firstLine;
    private static int currentLine;
    private static int[] gameVars;
    private static String statusText;
    private static int[] statusValues;
    private static int inputDx;
    private static int inputDy;
    private static int keyHoldTime;
    private static int loadedModules;
    private static int[] eventFlags;
    private static int[] eventTimers;
    private static int[] mapData;
    private static int savedScore;
    private static int savedCash;
    private static int dayCount;
    private static int savedTime;
    private static int totalEarned;
    private static int earningCount;
    private static int[] recordValues;
    private static int[] recordDays;
    private static int[] recordTimes;
    private static short savedLevel;
    private static short savedStage;
    private static short savedBonus;
    private static short savedRank;
    private static short savedMood;
    private static short savedWeather;
    private static short savedSeason;
    private static Entity[] entities;
    private static Marker[] markers;
    private static int[] particleData;
    private static int[] particleTable;
    private static int shakeX;
    private static int shakeY;
    private static int effectTimer;
    private static int effectStage;
    private static short[] effectPoints;
    private static int[] trailX;
    private static int[] trailY;
    private static int[] slotsA;
    private static int[] slotsB;
    private static int[] spriteIds;
    private static int[] spriteFrames;
    private static short[] spriteOffsets;
    private static int[] buttonStates;
    private static int[] buttonLayout;
    private static int[] panelX;
    private static int[] panelY;
    private static int[] panelFlags;
    private static int[] tabStates;
    private static int[] tabCounts;
    private static int[] queueItems;
    private static int[] queueTimes;
    private static int[] queueHeads;
    private static int[] priceTable;
    private static int[] costTable;
    private static int hoverIndex;
    private static int[] noticeList;
    private static int noticeState;
    private static int noticeTimer;
    private static int[] levelTable;
    private static int[] levelValues;
    private static int[] levelLimits;
    private static short[] layoutTable;
    private static int tutorialStep;
    private static int tutorialPage;
    private static int tutorialTimer;
    private static int tutorialX;
    private static int tutorialY;
    private static boolean tutorialDone;
    private static int[] staffList;
    private static int[] staffCounts;
    private static int selectedStaff;
    private static int[] staffTable;
    private static int[] staffStats;
    private static int[] staffSlots;
    private static boolean staffChanged;
    private static int[] itemStock;
    private static int[] itemTable;
    private static int[] itemFlags;
    private static int selectedItem;
    private static int[] orderList;
    private static int[] orderTimes;
    private static int[] orderCosts;
    private static int[] orderSlots;
    private static short[] orderLayout;
    private static int orderState;
    private static int previousOrderState;
    private static int selectedCategory;
    private static boolean deliveryAllowed;
    private static int[] categoryTable;
    private static int[] requestList;
    private static int[] requestFlags;
    private static int pendingOrder;
    private static int[] supplierTable;
    private static int[] supplierStock;
    private static int[] supplierPrices;
    private static int[] supplierSlots;
    private static int taskState;
    private static int[] taskSlots;
    private static int selectedTask;
    private static int[] taskData;
    private static boolean eventFinished;
    private static byte eventStage;
    private static int[] eventData;
    private static short[] mapTiles;
    private static short[] mapObjects;
    private static int shopState;
    private static int[] shopOffers;
    private static int[] activeOffers;
    private static int selectedOffer;
    private static int offerTarget;
    private static int[] offerSlots;
    private static int[] bonusTable;
    private static int[] bonusLevels;
    private static int[] bonusCosts;
    private static int[] bonusFlags;
    private static int[] goalTable;
    private static int[] goalRewards;
    private static boolean goalReached;
    private static int goalIndex;
    private static boolean hasSingleOption;
    private static int[] achievementTable;
    private static int[] achievementState;
    private static int[] achievementRewards;
    private static boolean bonusUnlocked;
    private static boolean bonusShown;
    private static byte[] trophyFlags;
    private static int[] trophyTable;
    private static int playTime;

    // Handles a key action on a screen: 1 and 3 confirm, 4 goes back, 2 is a held key.
    private static void handleScreenKey(int screen, int action) {
        int originalAction = action;
        int handled;
        // The labelled blocks pick one outcome for action 1: consume it here (handled = 1), or
        // fall through to the screen dispatch below (handled = 0).
        dialog: {
            if (action == 1) {
                fallback: {
                    int scrollMode;
                    // gameVars[13] selects how a confirm press is spent. When it is 0, the high
                    // half of gameVars[15] must be clear before the text can page forward.
                    if ((scrollMode = gameVars[13]) == 0) {
                        advance: {
                            int highHalf;
                            // A nonzero high half means a step is still pending. The press only
                            // clears it and the text does not scroll.
                            if ((highHalf = gameVars[15] >> 16) == 0) {
                                // Paging only happens while a later line exists. On the last line,
                                // control falls through to the screen's own confirm handling.
                                if (currentLine < lineCount - 1) {
                                    int step = 1;
                                    int line = currentLine + 1;
                                    // This scans forward for the furthest line whose cumulative
                                    // offset stays within one page height of the current line. It
                                    // stops at lineLimit or after lastLine.
                                    while (true) {
                                        int moved;
                                        // Reaching lineLimit before a page boundary means nothing
                                        // moves (moved = 0), and the key falls through to screen
                                        // handling.
                                        if (line >= lineLimit) {
                                            moved = 0;
                                        } else {
                                            // glyphWidths holds a running offset per line. The
                                            // difference between two entries is the height between
                                            // those lines. For example, offsets of 40 and 130 with
                                            // a pageHeight of 100 fit on one page.
                                            if (glyphWidths[line] - glyphWidths[currentLine] <= pageHeight && line <= lastLine) {
                                                line++;
                                                continue;
                                            }
                                            // Step back to the last line that still fit.
                                            line--;
                                            // If not even the next line fits, advance by one
                                            // anyway so a press never leaves the view stuck.
                                            if (currentLine != line) {
                                                currentLine = line;
                                            } else {
                                                currentLine++;
                                            }
                                            // The target is the line offset in the <<10
                                            // fixed-point units that scrollPosition uses. The
                                            // argument is the distance still to travel, not an
                                            // absolute position.
                                            startScroll(500, (glyphWidths[currentLine] << 10) - scrollPosition);
                                            moved = 1;
                                        }
                                        if (moved != 0) {
                                            break advance;
                                        }
                                        break;
                                    }
                                }
                                break fallback;
                            }
                        }
                        // The pending step is cleared and the hold time reset, so a held key does
                        // not repeat the press straight away.
                        gameVars[15] = withHighHalf(gameVars[15], 0);
                        keyHoldTime = 0;
                        handled = 1;
                        break dialog;
                    }
                    // In mode 1 the press only clears a nonzero low half of gameVars[15].
                    if (scrollMode == 1 && (short) gameVars[15] != 0) {
                        gameVars[15] = withLowHalf(gameVars[15], 0);
                        keyHoldTime = 0;
                        handled = 1;
                        break dialog;
                    }
                }
                // If nothing above consumed action 1, an open dialog gets it as a confirm (3).
                // Otherwise only the listed screens, or screen 2005 at tutorialStep 8, re-enter
                // with action 3. All other screens go on to the general dispatch with action 1.
                int screenId = currentScreen();
                if (isDialogOpen()) {
                    handleDialogKey(3);
                    handled = 1;
                } else if (screenId != 2003 && (screenId == 2011 || screenId == 2013 || screenId == 2062 || screenId == 2063 || screenId == 2064
                        || screenId == 2005 && tutorialStep == 8)) {
                    // This is a recursive call with action 3. It cannot loop, because this branch
                    // only runs for action 1.
                    handleScreenKey(screenId, 3);
                    handled = 1;
                } else {
                    handled = 0;
                }
            } else {
                handled = 0;
            }
        }
        if (handled != 0) {
            return;
        }
        // Both 1 and 3 count as confirm; only 4 counts as back.
        int confirmValue = 0;
        if (action == 1 || action == 3) {
            confirmValue = 1;
        }
        int confirm = confirmValue;
        int backValue = 0;
        if (action == 4) {
            backValue = 1;
        }
        int back = backValue;
        // An open dialog takes every remaining key ahead of the screen handlers.
        if (isDialogOpen()) {
            handleDialogKey(action);
            return;
        }
        if (screen == 2001) {
            if (confirm != 0) {
                setScreen(2002);
            }
            return;
        }
        if (screen == 2002) {
            if (back != 0) {
                closeMenus();
                keyHoldTime = 0;
                // Going back returns to the game if it can be resumed. Otherwise the state changes
                // to 2 instead.
                if (!canResume) {
                    changeState(2);
                    return;
                }
                resumeGame();
            } else if (action == 3 && hasFlag(32) && !isDialogOpen() && currentLocation() == 36) {
                // The day count goes up first, so the expiry check below compares against the new
                // day.
                dayCount++;
                triggerEvent(21, false);
                refresh(true);
                // The daily totals are reset before the loop, because the loop adds into them for
                // every active group.
                totalEarned = 0;
                earningCount = 0;
                for (int group = 0; group < groupCount(); group++) {
                    if (isGroupActive(group)) {
                        int earned = 0;
                        // Exactly 100 entities are scanned. This matches the count that is loaded
                        // from the save record.
                        for (int index = 0; index < 100; index++) {
                            if (entities[index].owner == group && entities[index].earnings > 0) {
                                earned += entities[index].earnings;
                                earningCount++;
                            }
                        }
                        int income = groupIncome(group);
                        totalEarned += earned;
                        // Each group's entity earnings are added to the score, and the group's own
                        // income is added to funds.
                        addScore(earned, true);
                        addFunds(income);
                    }
                }
                // Offers keep their expiry day in the high half; expired ones are cleared.
                for (int offer = 0; offer < 9; offer++) {
                    int expiry = activeOffers[offer] >> 16;
                    // An offer stays active through its expiry day and is cleared on the first day
                    // after it. For example, an expiry of 12 is cleared when dayCount reaches 13.
                    // An offer of 0 means an empty slot.
                    if (activeOffers[offer] > 0 && dayCount > expiry) {
                        activeOffers[offer] = 0;
                    }
                }
                openScreen(2011);
                playMusic(27);
                return;
            }
            return;
        }
        if (screen == 2062) {
            if (confirm != 0) {
                showScreen(2012, false);
                rebuildMenu();
                refreshScreen();
            }
            return;
        }
        if (screen == 2064) {
            if (confirm != 0) {
                showScreen(2012, false);
                rebuildMenu();
                refreshScreen();
            }
            return;
        }
        if (screen == 2066) {
            if (confirm != 0) {
                showScreen(2012, false);
                // Only screen 2066 adds pendingFunds() before returning to screen 2012.
                addFunds(pendingFunds());
                rebuildMenu();
                refreshScreen();
            }
            return;
        }
        if (screen == 2067) {
            showScreen(2012, false);
            return;
        }
        if (screen == 2005) {
            if (action == 3 || action == 4) {
                handleTravelKey(action);
            }
            return;
        }
        if (screen == 2012) {
            int key = action;
            int goBackValue = 0;
            if (key == 4) {
                goBackValue = 1;
            }
            int goBack = goBackValue;
            int acceptValue = 0;
            if (key == 1 || key == 3) {
                acceptValue = 1;
            }
            int accept = acceptValue;
            if (goBack != 0 || accept != 0) {
                // The order screen is a state machine. Each state decides what accept and back
                // mean.
                switch (orderState) {
                    case 1:
                        // Category 6 goes to state 3 only at item level 3 or above, and sets
                        // requestFlags[0]. Below that it goes to state 6.
                        if (accept != 0 && canUse(selectedItem, selectedCategory)) {
                            if (selectedCategory == 6) {
                                if (itemLevel(selectedItem) >= 3) {
                                    setOrderState(3);
                                    requestFlags[0] = 1;
                                    break;
                                }
                                setOrderState(6);
                                break;
                            }
                            setOrderState(2);
                            break;
                        }
                        // If the item cannot be used, accept stays in state 1 while gameVars[13]
                        // is not negative, and goes to state 6 otherwise. Back leaves for screen
                        // 2002.
                        if (accept != 0 && gameVars[13] > -1) {
                            setOrderState(1);
                            break;
                        }
                        if (accept != 0) {
                            setOrderState(6);
                            break;
                        }
                        showScreen(2002, false);
                        break;
                    case 2:
                        {
                            boolean unlocked = false;
                            if (accept != 0) {
                                // Categories 0–4 need unlock 0, flag 22 and delivery to be
                                // allowed. Categories 5 and 6 each need their own unlock.
                                if (selectedCategory >= 0 && selectedCategory <= 4) {
                                    boolean available = false;
                                    if (isUnlocked(0) && hasFlag(22) && deliveryAllowed) {
                                        available = true;
                                    }
                                    unlocked = available;
                                }
                                if (selectedCategory == 5) {
                                    unlocked = isUnlocked(1);
                                }
                                if (selectedCategory == 6) {
                                    unlocked = isUnlocked(2);
                                }
                                // Categories 7 and 8 never reach state 8, even when unlocked.
                                if (unlocked && selectedCategory != 8 && selectedCategory != 7) {
                                    setOrderState(8);
                                    break;
                                }
                                closeOrder();
                                break;
                            }
                            // This branch runs inside case 2, where orderState is 2.
                            if (orderState == 3) {
                                cancelOrder(pendingOrder);
                            }
                            setOrderState(1);
                            break;
                        }
                    case 3:
                        if (goBack != 0) {
                            cancelOrder(pendingOrder);
                            setOrderState(1);
                        }
                        break;
                    case 5:
                        setOrderState(1);
                        confirmOrder();
                        break;
                    case 6:
                        setOrderState(1);
                        break;
                    case 7:
                        closeOrder();
                        break;
                    case 8:
                        // State 8 returns to the state that came before it before acting on the
                        // key.
                        orderState = previousOrderState;
                        if (accept != 0) {
                            showMessage(102);
                            break;
                        }
                        closeOrder();
                        break;
                    default:
                        break;
                }
                // A negative gameVars[13] skips the final redraw.
                if (gameVars[13] > -1) {
                    refreshScreen();
                }
            }
            return;
        }
        if (screen == 2009) {
            if (back != 0 || confirm != 0) {
                int key = action;
                int goBackValue = 0;
                if (key == 4) {
                    goBackValue = 1;
                }
                int goBack = goBackValue;
                int acceptValue = 0;
                if (key == 1 || key == 3) {
                    acceptValue = 1;
                }
                int accept = acceptValue;
                // Shop state 3 is a notice that only accept closes. Afterwards, hasSingleOption
                // records whether exactly one option remains.
                if (shopState == 3) {
                    if (accept != 0) {
                        setShopState(0);
                        boolean single = false;
                        if (optionCount() == 1) {
                            single = true;
                        }
                        hasSingleOption = single;
                    }
                    return;
                }
                if (shopState == 0) {
                    if (goBack != 0) {
                        showScreen(2002, false);
                    }
                    return;
                }
                if (shopState == 1) {
                    if (goBack != 0) {
                        setShopState(0);
                    }
                    return;
                }
                if (shopState == 2) {
                    if (accept != 0) {
                        // Each shop offer takes 4 ints. Index 0 is the price and index 3 is the
                        // duration in days.
                        int price = shopOffers[selectedOffer << 2];
                        int duration = shopOffers[(selectedOffer << 2) + 3];
                        // Expiry day in the high half, target in the low half.
                        activeOffers[selectedOffer] = dayCount + duration << 16 & ~0xffff | offerTarget & (char) -1;
                        // The stat rises by a tenth of the price, using integer division, so a
                        // price of 95 gives 9.
                        adjustStat(offerTarget, price / 10, false);
                        addFunds(price);
                        updateOffers();
                        setShopState(0);
                        boolean single = false;
                        if (optionCount() == 1) {
                            single = true;
                        }
                        hasSingleOption = single;
                        return;
                    }
                    if (goBack != 0) {
                        setShopState(0);
                    }
                }
            }
            return;
        }
        if (screen == 2011) {
            if (confirm != 0 || back != 0) {
                hoverIndex = -1;
                // Each notice state moves on by one step per key. State 5 instead sets noticeTimer
                // to 1700.
                if (noticeState == 0) {
                    noticeState = 3;
                    return;
                }
                if (noticeState == 2) {
                    noticeState = 1;
                    return;
                }
                if (noticeState == 5) {
                    noticeTimer = 1700;
                }
            }
            return;
        }
        if (screen == 2007) {
            int key = action;
            int goBackValue = 0;
            if (key == 4) {
                goBackValue = 1;
            }
            int goBack = goBackValue;
            int acceptValue = 0;
            if (key == 1 || key == 3) {
                acceptValue = 1;
            }
            int accept = acceptValue;
            if (acceptValue != 0 || goBack != 0) {
                switch (taskState) {
                    case 1:
                        if (goBack != 0) {
                            showScreen(2002, false);
                        }
                        break;
                    case 2:
                        {
                            setTaskState(1);
                            // Each task takes 6 ints. Slot 2 is marked 1 when the task is
                            // accepted.
                            int taskOffset = selectedTask * 6;
                            taskData[taskOffset + 2] = 1;
                            refreshScreen();
                            break;
                        }
                    default:
                        break;
                }
                if (gameVars[13] > -1) {
                    refreshScreen();
                }
            }
            return;
        }
        if (screen == 2061) {
            if (back != 0) {
                closeMenus();
                keyHoldTime = 0;
                if (!canResume) {
                    changeState(2);
                    return;
                }
                resumeGame();
            } else {
                int dx = inputDx;
                int dy = inputDy;
                int stepX = dx;
                int key = action;
                int acceptValue = 0;
                if (key == 1 || key == 3) {
                    acceptValue = 1;
                }
                int accept = acceptValue;
                int heldValue = 0;
                if (key == 2) {
                    heldValue = 1;
                }
                int held = heldValue;
                // Before stage 4, accept jumps straight to stage 4 with timer 2501 and spawns 10
                // particles. Other keys are ignored.
                if (effectStage < 4) {
                    if (accept != 0) {
                        effectTimer = 2501;
                        effectStage = 4;
                        for (int n = 0; n < 10; n++) {
                            spawnParticle(10, 286, 60, 14, true, false);
                        }
                        return;
                    }
                    return;
                }
                if (held != 0) {
                    // While the key is held, the shake offset moves in the input direction by a
                    // random step. The step is random(2, 3) << 12 plus 315, which is fixed-point
                    // with 4096 per unit.
                    shakeX += stepX * ((random(2, 3) << 12) + 315);
                    shakeY += dy * ((random(2, 3) << 12) + 315);
                    // The shake is clamped to a random bound of 1 to 5 units (times 4096), with
                    // each bound drawn separately.
                    shakeX = clamp(shakeX, -(4096 * random(1, 5)), 4096 * random(1, 5));
                    shakeY = clamp(shakeY, -(4096 * random(1, 5)), 4096 * random(1, 5));
                }
            }
            return;
        }
        if (screen == 2063) {
            if (back != 0) {
                closeMenus();
                keyHoldTime = 0;
                if (!canResume) {
                    changeState(2);
                    return;
                }
                resumeGame();
            } else {
                moveCursor(inputDx, inputDy);
            }
            return;
        }
        if (screen == 2065) {
            handleMapKey(action, inputDx, inputDy);
            return;
        }
        if (screen == 2008) {
            int key = action;
            int goBackValue = 0;
            if (key == 4) {
                goBackValue = 1;
            }
            int goBack = goBackValue;
            if (goBackValue != 0) {
                // At event stage 2, back cancels the order found by findOrder(100) and marks the
                // event finished instead of leaving the screen.
                if (eventStage == 2) {
                    refreshScreen();
                    cancelOrder(findOrder(100));
                    eventStage = 3;
                    eventFinished = true;
                    return;
                }
                showScreen(2002, false);
            }
            return;
        }
        if (screen == 2003) {
            handleOptionsKey(action);
            return;
        }
        if (screen == 2013) {
            handleStatsKey(action);
        }
    }

    /**
     * Switches a fixed set of codeTable entries between 0 and 2, mirrored by which way enabled
     * points. Entry 5433 is always set to 2. pause is left as the inverse of enabled.
     */
    private static void setSoftkeyMode(boolean enabled) {
        codeTable[5485] = (short) (enabled ? 2 : 0);
        codeTable[5429] = (short) (enabled ? 2 : 0);
        codeTable[5477] = (short) (enabled ? 0 : 2);
        codeTable[5405] = (short) (enabled ? 0 : 2);
        codeTable[5489] = (short) (enabled ? 0 : 2);
        codeTable[5481] = (short) (enabled ? 0 : 2);
        codeTable[5433] = 2;
        pause = !enabled;
    }

    // Loads a module once; loadedModules keeps one bit per module already loaded.
    private static void loadModule(int module) {
        // A module whose bit is already set is skipped, so repeated calls are harmless.
        if ((loadedModules & 1 << module) != 0) {
            return;
        }
        // The bit is set before loading, so a load that fails partway is still never retried.
        loadedModules |= 1 << module;
        switch (module) {
            case 0:
                {
                    queueItems = new int[200];
                    queueTimes = new int[200];
                    queueHeads = new int[4];
                    eventFlags = new int[128];
                    eventTimers = new int[30];
                    rebuildMenu();
                    // Each loadInts call reads a block of the given length from resource 0 at the
                    // given offset.
                    mapData = loadInts(0, 0, 1920, (int[]) null);
                    shopOffers = loadInts(0, 5700, 144, (int[]) null);
                    activeOffers = new int[9];
                    offerSlots = new int[4];
                    bonusTable = allocTable(7, 10);
                    bonusLevels = allocTable(3, 5);
                    bonusCosts = allocTable(5, 5);
                    bonusFlags = allocTable(4, 1);
                    goalTable = loadTable(4, 446);
                    goalRewards = loadTable(5, 445);
                    goalReached = false;
                    goalIndex = -1;
                    hasSingleOption = false;
                    achievementTable = loadInts(0, 5380, 320, (int[]) null);
                    taskSlots = new int[5];
                    taskData = new int[180];
                    itemStock = new int[95];
                    itemFlags = new int[25];
                    itemTable = loadInts(0, 2856, 1800, (int[]) null);
                    orderList = new int[300];
                    orderTimes = new int[600];
                    orderCosts = new int[250];
                    orderLayout = loadShorts(0, 5844, 32, (short[]) null);
                    initOrders();
                    orderSlots = new int[25];
                    // fillArray is used here to give achievementState a starting value of 0 in
                    // every entry.
                    fillArray(achievementState = new int[150], 0);
                    achievementRewards = loadInts(0, 5876, 48, (int[]) null);
                    levelTable = loadInts(0, 1920, 40, (int[]) null);
                    levelValues = new int[4];
                    levelLimits = new int[4];
                    layoutTable = loadShorts(0, 5986, 168, (short[]) null);
                    noticeList = new int[50];
                    priceTable = loadInts(0, 1960, 60, (int[]) null);
                    costTable = loadInts(0, 5166, 40, (int[]) null);
                    mapTiles = loadShorts(0, 5206, 78, (short[]) null);
                    mapObjects = loadShorts(0, 5284, 96, (short[]) null);
                    staffList = new int[100];
                    staffCounts = new int[11];
                    staffSlots = new int[4];
                    staffTable = allocTable(7, 11);
                    staffStats = allocTable(7, 4);
                    tutorialStep = 1;
                    tutorialPage = 1;
                    selectedStaff = -1;
                    tutorialTimer = 0;
                    tutorialX = 0;
                    tutorialY = 0;
                    tutorialDone = false;
                    staffChanged = false;
                    categoryTable = loadInts(0, 4656, 180, (int[]) null);
                    selectedItem = -1;
                    selectedCategory = -1;
                    pendingOrder = -1;
                    supplierTable = allocTable(1, 3);
                    supplierStock = allocTable(5, 4);
                    supplierPrices = allocTable(6, 5);
                    requestList = new int[50];
                    requestFlags = new int[50];
                    supplierSlots = new int[25];
                    eventData = new int[40];
                    resetAchievements();
                    bonusUnlocked = false;
                    bonusShown = false;
                    trophyTable = loadInts(0, 5924, 36, (int[]) null);
                    trophyFlags = loadBytes(0, 5960, 26, (byte[]) null);
                    // Defaults are reset first, so a missing record still leaves a complete state.
                    resetSaveData();
                    int loaded = 0;
                    byte[] data;
                    // The "stf" record is read as fixed-width fields in a fixed order. Any change
                    // to the order, widths or counts makes older records unreadable.
                    if ((data = readRecord("stf")) != null) {
                        try {
                            phoneInputStream = new ByteArrayInputStream(data);
                            savedScore = (phoneInput = new DataInputStream(phoneInputStream)).readInt();
                            savedCash = phoneInput.readInt();
                            // The day count is stored as a short, so it is limited to 32767 in the
                            // record.
                            dayCount = phoneInput.readShort();
                            savedTime = phoneInput.readInt();
                            savedLevel = phoneInput.readShort();
                            savedStage = phoneInput.readShort();
                            savedBonus = phoneInput.readShort();
                            for (int n = 0; n < 10; n++) {
                                recordValues[n] = phoneInput.readInt();
                                recordDays[n] = phoneInput.readInt();
                                recordTimes[n] = phoneInput.readInt();
                            }
                            savedRank = phoneInput.readShort();
                            savedMood = phoneInput.readShort();
                            savedWeather = phoneInput.readShort();
                            savedSeason = phoneInput.readShort();
                            for (int n = 0; n < 100; n++) {
                                entities[n].owner = phoneInput.readByte();
                                entities[n].kind = phoneInput.readByte();
                                entities[n].posX = phoneInput.readInt();
                                entities[n].posY = phoneInput.readInt();
                                entities[n].targetX = phoneInput.readInt();
                                entities[n].targetY = phoneInput.readInt();
                                // Four bytes are stored packed in one int.
                                int packed = phoneInput.readInt();
                                // The packed int is split into four bytes, high byte first. The >>
                                // shifts are fine because each result is cast down to a byte.
                                entities[n].packedHigh = (byte) (packed >>> 24);
                                entities[n].packedUpper = (byte) (packed >> 16);
                                entities[n].packedLower = (byte) (packed >> 8);
                                entities[n].packedLow = (byte) packed;
                                entities[n].timer = phoneInput.readInt();
                                entities[n].health = phoneInput.readInt();
                                entities[n].energy = phoneInput.readInt();
                                entities[n].mood = phoneInput.readInt();
                                entities[n].wage = phoneInput.readInt();
                                entities[n].level = phoneInput.readByte();
                                entities[n].experience = phoneInput.readInt();
                                entities[n].active = phoneInput.readBoolean();
                                entities[n].cooldown = phoneInput.readInt();
                            }
                            for (int n = 0; n < 50; n++) {
                                markers[n].x = phoneInput.readInt();
                                markers[n].y = phoneInput.readInt();
                                markers[n].value = phoneInput.readInt();
                            }
                            // The number of offers read is activeOffers.length, which is 9. This
                            // ties the record layout to that array size.
                            for (int n = 0; n < activeOffers.length; n++) {
                                activeOffers[n] = phoneInput.readInt();
                            }
                            playTime = phoneInput.readInt();
                            // The loaded data is applied before the check value is read. A record
                            // with a bad check value has already changed the state, and
                            // resetSaveData below is what overwrites it.
                            applyLoadedData();
                            // The record ends with a check value; only then is it valid.
                            int validValue = 0;
                            // Only a matching trailing value marks the record as loaded. A short
                            // read throws, and the exception leaves loaded at 0.
                            if (phoneInput.readInt() == 16440237) {
                                validValue = 1;
                            }
                            loaded = validValue;
                            phoneInputStream = null;
                            phoneInput = null;
                        } catch (Exception ignored) {}
                    }
                    // If the check fails, or any read fails, the defaults are restored.
                    if (loaded == 0) {
                        resetSaveData();
                    }
                    refresh(false);
                    finishSetup();
                    return;
                }
            case 1:
                prepareStage();
                loadImages(1);
                loadGraphics(3);
                loadGraphics(2);
                return;
            case 2:
                loadImages(2);
                // Each stage module loads its own image set and unloads the one before it. Because
                // of this, modules 2–4 are meant to load in sequence.
                unloadImages(1);
                particleData = new int[1800];
                fillArray(slotsA = new int[6], 0);
                fillArray(slotsB = new int[6], 0);
                trailX = new int[300];
                particleTable = loadInts(0, 4836, 180, (int[]) null);
                trailY = new int[300];
                (effectPoints = new short[6])[0] = 107;
                effectPoints[1] = 46;
                effectPoints[2] = 119;
                effectPoints[3] = 60;
                effectPoints[4] = 107;
                effectPoints[5] = 126;
                return;
            case 3:
                loadImages(3);
                unloadImages(2);
                buttonLayout = loadInts(0, 2020, 300, (int[]) null);
                panelFlags = new int[4];
                buttonStates = new int[16];
                tabStates = new int[8];
                panelY = new int[8];
                tabCounts = new int[3];
                panelX = new int[16];
                return;
            case 4:
                loadImages(4);
                unloadImages(3);
                setupScene();
                return;
            case 5:
                loadImages(6);
                return;
            case 6:
                return;
            case 7:
                loadImages(7);
                return;
            case 8:
                loadImages(5);
                break;
            default:
                break;
        }
    }
}
