import java.io.DataOutputStream;
import javax.microedition.lcdui.game.GameCanvas;

// Game canvas: screen switching, the band menu layout and the command and selection handling.
public final class MainCanvas extends GameCanvas implements Runnable {
    private static int[] pixelBuffer;
    private static int fontSize;
    private static int frameCounter;
    private static byte[] iendTag = "IEND".getBytes();
    private static byte[] idatTag = "IDAT".getBytes();
    private static byte[] imageBuffer = new byte[196386];
    private static int chunkLength;
    private static byte[] imageBufferB = new byte[196386];
    private static int frameCounter2 = 0;
    private static int tickCounter = 0;
    private static int speedLimit = 100;
    private static int tickCounter2;
    private static int clipX;
    private static int clipY;
    private static int clipWidth;
    private static int itemCount3;
    private static int itemCount;
    private static int cursorX;
    private static int cursorY;
    private static String[] stringTable = new String[697];
    private static int bonusCount = 0;
    private static DataOutputStream output;
    private static boolean exitRequested;
    private static int fontMetric;
    private static int menuIndex;
    private static String statusText;
    private static int menuIndex2;
    private static int pendingBand;
    private static int menuLayerB;
    private static int menuLayerC;
    private static int cursor2;
    private static int axisIndex;
    private static int activeButton;
    private static int bandIndex;
    private static int activeSlot;
    private static int barLimit;
    private static short[] glyphWidths = new short[800];
    private static int activeAnim;
    private static int animFrame;
    private static int animTimer;
    private static int elapsedTicks;
    private static int accumulatedTime;
    private static int backTarget;
    private static int attackBonus;
    private static int freeCount;
    private static String statusText2;
    private static int[] actionFlags;
    private static int leftSoftKey;
    private static int rightSoftKey;
    private static int[] inputSequence;
    private static int budget;
    private static short heroHealth;
    private static int bandTimer;
    private static int[] itemCounts;
    private static int[] animSpeeds;
    private static int[] animLoops;
    private static int[] bandCounts;
    private static int returnScreen;
    private static int[] optionTable;
    private static int[] buttonPositions;
    private static int[] bonusValues;
    private static int[] tempValues;
    private static int[] dialogBounds;
    private static byte flagBits;
    private static int[] bandStats;
    private static int bandCount;
    private static int currentStage;
    private static int[] activeTowers;
    private static int[] edgeD;
    private static int gameMode;
    private static int prevScreenId;
    private static int difficulty2;
    private static BandEntry[] bandEntries;
    private static boolean fullRoster;
    private static int[] mapCounts;
    private static int menuRoot;
    private static int commandList;
    private static int bandList;
    private static int exitTarget;
    private static int listLayer;
    private static int rollScore;
    private static int rollValueA;
    private static int rollValueB;
    private static int rollValueC;
    private static int rollBonus;
    private static int[] menuLayout;
    private static int[] buttonLayout;
    private static int[] drawBuffer;
    private static byte dialogState2;
    private static short[] cloudSpeed;
    private static int shownMessageCount;
    private static int[] messageQueue;
    private static int queuedMessageCount;

    private static void showScreen(int screen) {
        activeButton = -1;
        switch (screen) {
            case 1:
                setRangeFlag(50000, 50003, true);
                clearRange(50004, 50005);
                setHiddenState(menuRoot, true);
                addNodeFlags(menuRoot, 128);
                addNodeFlags(commandList, 128);
                selectTarget(29);
                break;
            case 2:
                setHiddenState(menuRoot, false);
                setHiddenState(commandList, false);
                setHiddenState(bandList, false);
                applyRecursive(false, menuRoot);
                applyRecursive(false, commandList);
                setRangeFlag(50000, 50003, false);
                break;
            case 3:
                {
                    // Old entries release their slots before the array is rebuilt for the current
                    // band's link count.
                    if (bandEntries != null) {
                        clearSlots(bandEntries);
                    }
                    int memberCount = countLinks(currentStage);
                    BandEntry[] entries = new BandEntry[memberCount];
                    for (int i = 0; i < memberCount; i++) {
                        entries[i] = new BandEntry();
                        entries[i].text = null;
                    }
                    bandEntries = entries;
                    setHiddenState(menuRoot, false);
                    setHiddenState(commandList, false);
                    setHiddenState(bandList, false);
                    applyRecursive(false, menuRoot);
                    applyRecursive(false, commandList);
                    setRangeFlag(50000, 50003, false);
                    fillInts(mapCounts, 0);
                    layoutMainMenu();

                    int totalItemNum = countLinks(currentStage);
                    copyRect(drawBuffer, dialogBounds);
                    // The exit panel is 23 pixels taller than the draw area to make room for the
                    // row of 47-pixel buttons along its bottom.
                    dialogBounds[3] += 23;
                    setNodeSelected(exitTarget = indexAt(10000, 0, dialogBounds, true), 128, false);
                    setPriority(exitTarget, 10);
                    int basePosX = drawBuffer[0];
                    int basePosY = drawBuffer[1];
                    setPoint(drawBuffer, 0, 0);
                    copyRect(drawBuffer, dialogBounds);
                    int tempPosX = dialogBounds[0];
                    int tempPosY = dialogBounds[1];
                    int tempWidth = dialogBounds[2];
                    int tempHeight = dialogBounds[3];
                    int leftPosX = tempPosX + 23;
                    int rightPosX = tempPosX + tempWidth - 70;
                    int buttonPosY = tempPosY + tempHeight - 23;

                    int slot;
                    setPriority(slot = newTextNode(100, exitTarget, "", leftPosX, buttonPosY, 47, 47), 11);
                    setValue(slot, 3, 1);
                    // When upgrade 2 is locked a centre button 102 is created, and the priority
                    // and value below then go to it instead of being set again on button 100.
                    if (isUpgradeLocked(2)) {
                        slot = newTextNode(102, exitTarget, "", tempPosX + tempWidth / 2 - 23, buttonPosY, 47, 47);
                    }
                    setPriority(slot, 11);
                    setValue(slot, 3, 1);
                    int rightSlot;
                    setPriority(rightSlot = newTextNode(101, exitTarget, "", rightPosX, buttonPosY, 47, 47), 11);
                    setValue(rightSlot, 3, 1);

                    mapRegion(drawBuffer, dialogBounds, 3, 3);
                    int wrapWidth = dialogBounds[2];
                    mapRegionSpan(drawBuffer, dialogBounds, 1, 3, 4, 1);
                    listLayer = indexAt(10002, exitTarget, dialogBounds, true);
                    setNodeSelected(exitTarget, 128, false);
                    int listWidth = dialogBounds[2];
                    int posY = 0;
                    for (int i = 0; i < totalItemNum; i++) {
                        int itemIndex = findLinkIndex(currentStage, i);
                        int itemId = activeTowers[itemIndex];
                        bandEntries[i].text = newTextEntry(3, itemId);
                        int[] nowBand = bandEntries[i].text;
                        wrapText(nowBand, wrapWidth, formatItemName(nowBand[1]));
                        int entryHeight = textHeight(bandEntries[i].text);
                        // List nodes get ids 1001 upward and are stacked by each entry's wrapped
                        // text height, so their ids match the toggles in handleCommand.
                        int node = newTextNode(i + 1001, listLayer, "", 0, posY, listWidth, entryHeight);
                        posY += entryHeight;
                        setValue(node, 0, i + 1001);
                        setValue(node, 1, 0);
                        setValue(node, 2, 0);
                        // The first member row takes the selection so the list opens with a
                        // highlighted entry.
                        if (i == 0) {
                            selectTarget(1001);
                        }
                    }
                    addNodeMask(listLayer, 28672);
                    updateSpriteBounds(listLayer, 10);
                    // The draw buffer origin was zeroed for local layout and is put back here
                    // before the scroll check uses the dialog bounds.
                    setPoint(drawBuffer, basePosX, basePosY);
                    // The list does not fit: add scroll buttons beside it
                    if (dialogBounds[3] < barLimit) {
                        centerSprite(listLayer);
                        mapRegionSpan(drawBuffer, dialogBounds, 1, 3, 4, 1);
                        buildButtons(listLayer, dialogBounds, false, 50, 12);
                    }
                    break;
                }
            default:
                setHiddenState(menuRoot, false);
                setHiddenState(commandList, false);
                setHiddenState(bandList, false);
                setRangeFlag(50000, 50003, false);
                removeNodeFlags(menuRoot, 128);
                removeNodeFlags(commandList, 128);
                break;
        }
        // The previous screen is saved before gameMode changes so the return path knows where it
        // came from; closeMenu must run before the new screen opens its own menu.
        prevScreenId = gameMode;
        gameMode = screen;
        closeMenu();

        if (gameMode == 2) {
            String messageString = "";
            if (difficulty2 >= 0 && difficulty2 <= 4) {
                String template = stringTable[451];
                // Each of commands 0 to 4 uses a five-int edgeD record: field 0 is a string id for
                // the name, 1 the power, 3 the price.
                int idx = difficulty2 * 5;
                int nameId = edgeD[idx];
                int power = edgeD[idx + 1];
                int price = edgeD[idx + 3];
                int bandNameId = 278 + getSlotValue(currentStage, 0);
                String label = labelFor(currentStage, difficulty2, false);
                String extraLabel = labelFor(currentStage, difficulty2, true);
                messageString = replacePlaceholder(template, stringTable[nameId], 1);
                messageString = replacePlaceholder(messageString, stringTable[bandNameId], 2);
                messageString = replacePlaceholder(messageString, label, 5);
                int rank = 0;
                // Power is bucketed into ranks 0 to 4 at 1000, 3000, 10000 and 30000, so a power
                // of 5000 gives rank 2 and string 393.
                if (power >= 30000) {
                    rank = 4;
                } else if (power >= 10000) {
                    rank = 3;
                } else if (power >= 3000) {
                    rank = 2;
                } else if (power >= 1000) {
                    rank = 1;
                }
                messageString = replacePlaceholder(messageString, stringTable[rank + 391], 6);
                String priceText = stringTable[391];
                // A price that is none of the five listed values keeps the default string 391.
                switch (price) {
                    case 200:
                        priceText = stringTable[391];
                        break;
                    case 1000:
                        priceText = stringTable[392];
                        break;
                    case 5000:
                        priceText = stringTable[393];
                        break;
                    case 25000:
                        priceText = stringTable[394];
                        break;
                    case 125000:
                        priceText = stringTable[395];
                        break;
                    default:
                        break;
                }
                messageString = replacePlaceholder(messageString, priceText, 7);
                messageString = replacePlaceholder(messageString, extraLabel, 8);
            } else if (difficulty2 == 5) {
                messageString = stringTable[164];
            } else if (difficulty2 == 6) {
                messageString = stringTable[165];
            } else if (difficulty2 == 7) {
                messageString = stringTable[166];
            } else if (difficulty2 == 8) {
                messageString = stringTable[167];
            }
            openMenu(messageString, true);
            leftSoftKey = 32;
            rightSoftKey = 31;
            actionFlags[20] = 2;
            setMenuBounds(180, 180, 200, 250);
        } else if (gameMode == 5) {
            if (difficulty2 >= 0 && difficulty2 <= 4) {
                initValues();
                setMenuBounds(180, 180, 200, 250);
            } else if (difficulty2 == 5) {
                // The timer is a random 0 to 299 plus twice the defense, clamped to 0 to 500, so a
                // defense of 150 gives at least 300.
                bandTimer = clamp(bandTimer = nextBoundedRandom(300) + (computeDefense(currentStage) << 1), 0, 500);
                showResult(true);
                setMenuBounds(180, 180, 200, 250);
            } else if (difficulty2 == 6) {
                returnScreen = budget;
                startLevel();
            } else if (difficulty2 == 8) {
                String messageString = replacePlaceholder(stringTable[452],
                        replacePlaceholder(stringTable[470], new StringBuffer().append(rollValueA).toString(), 1), 1);
                if (rollValueC < 0) {
                    String missText = replacePlaceholder(stringTable[455], new StringBuffer().append(rollValueC).toString(), 1);
                    messageString = new StringBuffer().append(messageString).append(missText).toString();
                }
                openMenu(messageString, true);
                resetRange();
                setMenuBounds(180, 180, 200, 250);
            } else if (difficulty2 == 7) {
                String messageString = replacePlaceholder(stringTable[453],
                        replacePlaceholder(stringTable[470], new StringBuffer().append(rollScore).toString(), 1), 1);
                if (rollBonus > 0) {
                    String bonusText = replacePlaceholder(stringTable[458],
                            replacePlaceholder(stringTable[470], new StringBuffer().append(rollBonus).toString(), 1), 1);
                    messageString = new StringBuffer().append(messageString).append(bonusText).toString();
                }
                if (rollValueB < 0) {
                    String missText = replacePlaceholder(stringTable[456], new StringBuffer().append(rollValueB).toString(), 1);
                    messageString = new StringBuffer().append(messageString).append(missText).toString();
                }
                openMenu(messageString, true);
                resetRange();
                setMenuBounds(180, 180, 200, 250);
            }
        } else if (gameMode == 6) {
            int status = getItemStatus(currentStage, difficulty2);
            // Status values 0 to 5 map to consecutive strings starting at 459; status 2 fills in
            // the required total from the third field of the command's five-int edgeD record.
            String messageString = stringTable[status + 459];
            if (status == 2) {
                int requiredValue = edgeD[difficulty2 * 5 + 2];
                messageString = replacePlaceholder(messageString, new StringBuffer().append(requiredValue).toString(), 1);
            }
            openMenu(messageString, true);
            resetRange();
            setMenuBounds(180, 180, 200, 250);
        } else if (gameMode == 8) {
            openMenu(stringTable[142], true);
            setMenuBounds(180, 180, 200, 250);
        }
        setCursorForScreen();
    }

    private static void layoutMainMenu() {
        setEntry(buttonLayout, 1, 0, getFontHeight(5));
        setEntry(buttonLayout, 1, 1, getFontHeight(3));
        setEntry(buttonLayout, 1, 2, getFontHeight(3));
        setEntry(buttonLayout, 1, 3, max(45, getFontHeight(3) * 3));
        setEntry(buttonLayout, 0, 1, 45);
        setEntry(buttonLayout, 0, 2, 20);
        setEntry(buttonLayout, 0, 3, 40);
        int widest = getTextWidth(6, stringTable[454]);
        for (int i = 0; i < bandCount; i++) {
            int width;
            if ((width = getTextWidth(6, stringTable[278 + getSlotValue(i, 0)])) > widest) {
                widest = width;
            }
        }
        // Widen the band buttons when a name does not fit
        if (widest > buttonLayout[2]) {
            for (int i = 0; i < 5; i++) {
                tempValues[i] = 0;
            }
            tempValues[0] = 1;
            tempValues[4] = 1;
            distributeValues(buttonLayout, 0, widest, tempValues);
        }
        clearTable(menuLayout);
        setEntry(menuLayout, 1, 0, 67 + getFontHeight(3));
        setEntry(menuLayout, 1, 2, buttonLayout[3]);
        menuLayout[menuLayout[7] + 1] = 23;
        accumulateTable(menuLayout);
        int height;
        // A menu taller than 320 has its spacer row shrunk to 343 - height so the total fits the
        // screen again.
        if ((height = menuLayout[3]) > 320) {
            menuLayout[menuLayout[7] + 1] = 343 - height;
            accumulateTable(menuLayout);
        }
        setEntry(menuLayout, 0, 0, alignPosition(240));
        // With these fixed arguments clamp gives 212 for the height and 190 for the width, so top
        // is 54 and the panel x is 25.
        int top = 160 - clamp(212, 150, 220) / 2;
        setPoint(drawBuffer, 120 - clamp(120, 190, 230) / 2, top);
        setEntry(drawBuffer, 1, 0, 16);
        setEntry(drawBuffer, 1, 1, getFontHeight(5) + 23);
        setEntry(drawBuffer, 1, 2, 8);
        setEntry(drawBuffer, 1, 3, 8);
        setEntry(drawBuffer, 1, 4, 48);
        fillInts(tempValues, 0);
        tempValues[2] = 1;
        tempValues[3] = 10;
        distributeValues(drawBuffer, 1, clamp(212, 150, 220), tempValues);
        setEntry(drawBuffer, 0, 0, 16);
        setEntry(drawBuffer, 0, 1, 11);
        setEntry(drawBuffer, 0, 2, 8);
        setEntry(drawBuffer, 0, 3, 8);
        setEntry(drawBuffer, 0, 4, 11 + getTextWidth(3, "888"));
        setEntry(drawBuffer, 0, 5, 16);
        fillInts(tempValues, 0);
        tempValues[2] = 1;
        tempValues[3] = 10;
        distributeValues(drawBuffer, 0, clamp(120, 190, 230), tempValues);
    }

    private static void buildBandMenu() {
        resetKeys();
        applyRecursive(false, 0);
        removeNodeFlags(0, 128);
        // The menu is centred horizontally: 240 - width shifted left 11 and right 12 halves it.
        // Vertically 2730/4096 is about two thirds, so a 200 high menu sits at 120 * 2730 >> 12 =
        // 79.
        setPoint(menuLayout, 240 - menuLayout[2] << 11 >> 12, (320 - menuLayout[3]) * 2730 >> 12);
        mapRegionSpan(menuLayout, dialogBounds, 0, 0, 0, 3);
        menuRoot = indexAt(27, 0, dialogBounds, true);
        int offsetY = menuLayout[1];
        setPoint(menuLayout, 0, 0);
        mapRegion(menuLayout, dialogBounds, 0, 2);
        dialogBounds[2] -= 3;
        setValue(bandList = indexAt(28, menuRoot, dialogBounds, true), 1, 1);
        if (bandCount != 0) {
            int posX = 0;
            for (int i = 0; i < bandCount; i++) {
                int node;
                // Band buttons are spaced by their width plus 32, and the first one makes band 0
                // the current stage.
                setValue(node = newTextNode(i, bandList, new StringBuffer("Band button ").append(i).toString(), posX, 0, buttonLayout[2], buttonLayout[3]), 1, 0);
                posX += buttonLayout[2] + 32;
                setValue(node, 3, 1);
                if (i == 0) {
                    currentStage = 0;
                }
            }
        } else {
            int node;
            setValue(node = newTextNode(6, bandList, stringTable[454], 0, 0, buttonLayout[2], buttonLayout[3]), 1, 0);
            setNodeSelected(node, 128, true);
            removeNodeMask(bandList, 896);
        }
        mapRegion(menuLayout, dialogBounds, 0, 2);
        dialogBounds[0] += 19;
        dialogBounds[1] += offsetY;
        dialogBounds[2] = 202;
        buildButtons(bandList, dialogBounds, true, buttonLayout[2], 0);
        // The scroll mask is turned on only when there is more than one band to move between.
        if (bandCount > 1) {
            addNodeMask(bandList, 896);
        }
        centerSprite(bandList);
        mapRegion(menuLayout, dialogBounds, 0, 0);
        dialogBounds[2] -= 3;
        setValue(commandList = indexAt(29, menuRoot, dialogBounds, true), 1, 1);
        int buttonWidth = max(72, getTextWidth(3, stringTable[120]));
        int buttonHeight = dialogBounds[3];
        int posX = 0;
        // The command row has nine buttons starting at id 50 when bit 22 and the full roster both
        // hold, otherwise five starting at 54, so ids always end at 58.
        for (int i = 0; i < (isBitSet(22) && fullRoster ? 5 : 1) + 4; i++) {
            int node;
            setValue(node = newTextNode(i + 50 + (isBitSet(22) && fullRoster ? 0 : 4), commandList, "", posX, 0, buttonWidth, buttonHeight), 1, 0);
            posX += buttonWidth + 8;
            setValue(node, 3, 1);
        }
        mapRegion(menuLayout, dialogBounds, 0, 0);
        dialogBounds[0] += 19;
        dialogBounds[1] += offsetY;
        dialogBounds[2] = 202;
        buildButtons(commandList, dialogBounds, true, buttonWidth + 8, 0);
        addNodeMask(commandList, 896);
        updateSpriteBounds(commandList, 0);
        centerSprite(commandList);
        applyRecursive(false, 0);
        setNodeSelected(commandList, 128, true);
        setNodeSelected(bandList, 128, true);
    }

    private static void showQueuedMessages() {
        if (queuedMessageCount > 0) {
            showNextMessage();
            prevScreenId = gameMode;
            gameMode = 7;
        }
    }

    private static void setCursorForScreen() {
        resetSoftKeys();
        switch (gameMode) {
            case 1:
                leftSoftKey = 27;
                rightSoftKey = 6;
                return;
            case 2:
                leftSoftKey = 32;
                rightSoftKey = 31;
                return;
            case 3:
                leftSoftKey = 5;
                rightSoftKey = 6;
                return;
            case 5:
                leftSoftKey = 27;
                return;
            case 6:
                leftSoftKey = 27;
                return;
            case 8:
                leftSoftKey = 32;
                rightSoftKey = 31;
                break;
            default:
                break;
        }
    }

    private static void confirmSelection() {
        closeMenu();
        if (gameMode == 7) {
            // Messages are shown one at a time; only after the last one is the queue reset and the
            // screen returned to 1.
            if (shownMessageCount < queuedMessageCount) {
                showQueuedMessages();
                return;
            }
            showScreen(1);
            queuedMessageCount = 0;
            shownMessageCount = 0;
            fillInts(messageQueue, 0);
            return;
        }
        if (gameMode == 2) {
            boolean busy;
            // A band with status 17 only gets its queued messages shown, yet for command 7 or 8
            // further down the state is still set even though busy is known to be false there.
            if (busy = hasStatus(currentStage, 17)) {
                showQueuedMessages();
                return;
            }
            if (difficulty2 < 5) {
                startUnit(currentStage, 1, difficulty2);
                if (!busy) {
                    replaceEntry(2063, false);
                    prevScreenId = gameMode;
                    gameMode = 1;
                }
            } else {
                if (difficulty2 != 5) {
                    if (difficulty2 == 7) {
                        if (busy) {
                            setState(currentStage, 4);
                            return;
                        }
                        playSound(39, 1, 1);
                        int band = currentStage;
                        // Strength starts at 1 or 2, then a roll of 0 to 99 moves it to 4 above
                        // the window or to 1 below it. With defense 30 the spread is 30 and the
                        // low limit 70 * 30 / 100 = 21, so rolls 51 and up give 4 and rolls below
                        // 21 give 1.
                        int strength = nextBoundedRandom(2) + 1;
                        int defense = computeDefense(band);
                        // The spread is the defense itself up to 50, otherwise its distance from
                        // 100, and never below 20; for defense 90 that is max(10, 20) = 20.
                        int spread = max(defense <= 50 ? defense : absValue(defense - 100), 20);
                        int lowLimit = (100 - spread) * defense / 100;
                        int roll;
                        if ((roll = nextBoundedRandom(100)) >= lowLimit + spread) {
                            strength = 4;
                        } else if (roll < lowLimit) {
                            strength = 1;
                        }
                        rollScore = rollDamage(100 - defense, strength);
                        addBonus(band, rollScore);
                        rollBonus = 0;
                        // An extra point is granted only when the band still has a target and its
                        // defense is below 100, and rollBonus records it for the result screen.
                        if (findTarget(band, 0) > -1 && computeDefense(band) < 100) {
                            addBonus(band, 1);
                            rollBonus = 1;
                        }
                        setState(band, 4);
                        rollValueB = rollMiss(band);
                        showScreen(5);
                        saveGame();
                    } else if (difficulty2 == 8) {
                        if (!busy) {
                            playSound(38, 1, 1);
                            int band = currentStage;
                            // Fields 14 and 16 of the band's nineteen-int bandStats record are
                            // cleared before the attack roll.
                            bandStats[band * 19 + 14] = 0;
                            bandStats[band * 19 + 16] = 0;
                            setState(band, 5);
                            int attack;
                            // A zero attack is raised to 1 so the window below and the 100 -
                            // attack passed to rollDamage come from a non-zero attack.
                            if ((attack = computeAttack(band)) == 0) {
                                attack = 1;
                            }
                            int strength = nextBoundedRandom(2) + 1;
                            int spread = max(attack <= 50 ? attack : absValue(attack - 100), 20);
                            int lowLimit = (100 - spread) * attack / 100;
                            int roll;
                            if ((roll = nextBoundedRandom(100)) >= lowLimit + spread) {
                                strength = 4;
                            } else if (roll < lowLimit) {
                                strength = 1;
                            }
                            int damage = rollDamage(100 - attack, strength);
                            addAttack(band, damage);
                            // One in four attacks costs a point
                            if (nextBoundedRandom(4096) < 1024) {
                                addBonus(band, -1);
                                rollValueC = -1;
                            } else {
                                rollValueC = 0;
                            }
                            rollValueA = damage;
                            showScreen(5);
                            saveGame();
                            return;
                        }
                        setState(currentStage, 5);
                    }
                    return;
                }
                setState(currentStage, 2);
                if (!busy) {
                    replaceEntry(2061, false);
                    prevScreenId = gameMode;
                    gameMode = 1;
                }
            }
        } else {
            if (gameMode == 5) {
                showScreen(1);
                showQueuedMessages();
                return;
            }
            if (gameMode == 6) {
                showScreen(1);
                return;
            }
            if (gameMode == 3) {
                // At least three members must be selected before this confirm applies; the list is
                // destroyed first so neither the busy path nor applySelection leaves it on screen.
                if (countSelected() < 3) {
                    return;
                }
                boolean busy = hasStatus(currentStage, 17);
                destroyNode(exitTarget);
                if (busy) {
                    showQueuedMessages();
                    setState(currentStage, 3);
                    selectTarget(29);
                    return;
                }
                applySelection();
                setState(currentStage, 3);
                replaceEntry(2065, false);
            }
        }
    }

    private static void handleCommand(int command) {
        // While queued messages are showing, any command just advances the queue instead of acting
        // on the current screen.
        if (peekEntry() == 7) {
            confirmSelection();
            return;
        }
        // Commands 100 and 103 confirm; everything else falls through to the list toggles and
        // command 7 once the cases for 101 and 102 are ruled out.
        if (command != 100 && command != 103) {
            if (command == 102) {
                closeMenu();
                selectTarget(29);
                if (gameMode == 2) {
                    boolean busy;
                    if (busy = hasStatus(currentStage, 17)) {
                        showQueuedMessages();
                    }
                    // Only the first five commands start a unit when bit 22 and the full roster
                    // both hold, otherwise only command 0 does; higher values stop here, except
                    // command 5 which first sets state 2.
                    if (difficulty2 >= (isBitSet(22) && fullRoster ? 5 : 1)) {
                        if (difficulty2 == 5 && !busy) {
                            setState(currentStage, 2);
                            showScreen(5);
                        }
                        return;
                    }
                    startUnit(currentStage, 1, difficulty2);
                    if (!busy) {
                        showScreen(5);
                    }
                } else if (gameMode == 3) {
                    if (countSelected() <= 0) {
                        return;
                    }
                    boolean busy;
                    if (busy = hasStatus(currentStage, 17)) {
                        showQueuedMessages();
                        setState(currentStage, 3);
                        return;
                    }
                    applySelection();
                    setState(currentStage, 3);
                    showScreen(5);
                    destroyNode(exitTarget);
                }
                return;
            }
            if (command == 101) {
                if (gameMode == 3) {
                    destroyNode(exitTarget);
                }
                showScreen(1);
                return;
            }
        } else {
            confirmSelection();
        }
        // Toggle a band member in the list; at most three may be selected
        if (command >= 1001 && command < 1021) {
            // A new member may not be added once three are selected, but a selected one can always
            // be removed, so the count never exceeds three.
            if (countSelected() >= 3 && mapCounts[command - 1001] == 0) {
                return;
            }
            // The count only ever holds 0 or 1, so adding one modulo two flips the member between
            // selected and not.
            mapCounts[command - 1001] = (mapCounts[command - 1001] + 1) % 2;
            return;
        }
        if (command == 7 && canUseCommand(currentStage, difficulty2)) {
            if (difficulty2 == 6) {
                if (countLinks(currentStage) < 3) {
                    showScreen(6);
                    return;
                }
                showScreen(3);
            } else {
                showScreen(2);
            }
            return;
        }
        if (command == 7) {
            showScreen(6);
        }
    }

    private static boolean isCommandInUse(int command) {
        for (int i = 0; i < bandCount; i++) {
            if (getSlotValue(i, 15) == command) {
                return true;
            }
        }
        return false;
    }

    private static boolean canUseCommand(int band, int command) {
        if (band >= 0 && command >= 0) {
            if (!isAlive(band)) {
                return false;
            }
            // The group command needs three linked members, the same count confirmSelection
            // demands before applying the selection.
            if (command == 6 && countLinks(band) < 3) {
                return false;
            }
            if (command < 5) {
                // Commands 0 to 4 each own a five-int record in edgeD; field 2 is the total the
                // band must reach, so command 3 reads edgeD[17].
                if (edgeD[command * 5 + 2] > computeTotal(band)) {
                    return false;
                }
                if (isCommandInUse(command)) {
                    return false;
                }
            }
            // Command 5 adds a member, so it is refused once the band has twenty, matching the
            // 1001 to 1020 id range the member list toggles use.
            if (command == 5 && countLinks(currentStage) >= 20) {
                return false;
            }
            return true;
        }
        return false;
    }

    // Returns why a command cannot be used, or -1 when it can
    private static int getItemStatus(int band, int command) {
        if (bandCount < 1) {
            // Status codes: 3 = no bands at all, -2 = negative command, 0 = band not alive, 1 =
            // fewer than three links for command 6, 2 = total below the edgeD requirement, 4 =
            // command already held by a band, 5 = band already has twenty links; -1 means usable.
            return 3;
        }
        if (command < 0) {
            return -2;
        }
        if (!isAlive(band)) {
            return 0;
        }
        if (command == 6 && countLinks(band) < 3) {
            return 1;
        }
        if (command < 5) {
            if (edgeD[command * 5 + 2] > computeTotal(band)) {
                return 2;
            }
            if (isCommandInUse(command)) {
                return 4;
            }
        }
        if (command == 5 && countLinks(currentStage) >= 20) {
            return 5;
        }
        return -1;
    }

    private static void drawPanel(int[] bounds) {
        // The clip keeps a 5-pixel margin on both sides of the clip area over the full 320 height
        // before the bordered panel is drawn.
        setClipRect(clipX + 5, 0, clipWidth - 10, 320);
        setRect(dialogBounds, bounds, 16, 8, 8, 8);
        drawBorderAt(2019, dialogBounds);
    }
}
