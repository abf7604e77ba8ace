import java.io.DataInputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;

public final class GameScreen extends GameCanvas implements Runnable
{
    private static int pixels[];
    private static int imageWidth;
    private static int imageHeight;
    private static boolean imageReady;
    private static byte pngEndChunk[] = "IEND".getBytes();
    private static byte pngDataChunk[] = "IDAT".getBytes();
    private static byte chunkBuffer[] = new byte[4096];
    private static byte imageBuffer[] = new byte[196386];
    private static int imageLength = 0;
    private static int imageOffset = 0;
    private static Player player;
    private static int volumeLevel = 100;
    private static Font font = Font.getFont(0, 0, 8);
    private static int soundId;
    private static int queuedSound = -1;
    private static int currentSound = -1;
    private static int soundTimer;
    private static int vibrateTimer;
    private static int keyCode;
    private static int lastKeyTime;
    private static int frameDelta;
    private static int pressedKeys;
    private static int releasedKeys;
    private static int heldKeys;
    private static int repeatKeys;
    private static int startTime;
    private static byte options[];
    private static byte resourceBytes[];
    private static short data[];
    private static int intData[];
    private static boolean initialized;
    private static boolean layoutReady;
    private static byte savedVolume;
    private static boolean inputBlocked;
    private static DataInputStream input;
    private static String texts[] = new String[697];
    private static boolean repaintPending;
    private static boolean paintDone;
    private static boolean gameStarted;
    private static boolean inGame;
    private static boolean gamePainted;
    public static boolean paused;
    private static boolean needsRepaint;
    public static Thread thread;
    private static GameScreen instance;
    private static int lastActivity;
    private static Object idleLock = new Object();
    private static boolean idle;
    private static boolean menuDone;
    private static boolean showIntro;
    private static boolean confirmShown;
    private static boolean introStarted;
    private static boolean menusPrepared;
    private static String confirmText;
    private static int selectedRow;
    private static int menuType;
    private static int firstVisible;
    private static int pendingMenu;
    private static int resumeMenu;
    private static int visibleRows;
    private static int selectionY;
    private static int gameMode;
    private static Actor actors[];
    private static int actorSlots[];
    private static int actorOrder[];
    private static int actorCount;
    private static int tickAccumulator;
    private static int selectedItem;
    private static Effect effects[];
    private static int effectCount;
    private static int highlightColor;
    private static int lineOffset;
    private static int lineLimit;
    private static int lineStep;
    private static int scrollMode;
    private static int messageScrollMode;
    private static String pendingText;
    private static int pageCount;
    private static int savedMessageX;
    private static int savedMessageY;
    private static int savedMessageWidth;
    private static int savedMessageHeight;
    private static String savedMessage;
    private static boolean savedMessageFlag;
    private static int savedTextStart;
    private static int savedTextLength;
    private static int savedTextLine;
    private static int savedTextLines;
    private static int savedTextPage;
    private static int savedTextPages;
    private static int textStart;
    private static int textLength;
    private static int textLine;
    private static int textLines;
    private static int textPage;
    private static int textPages;
    private static int pageIndex;
    private static int pendingEvent;
    private static int eventDelay;
    private static boolean resumeRequested;
    private static boolean leaveGame;
    private static int history[];
    private static int historyIndex;
    private static int historyLength;
    private static int slotX[];
    private static int slotY[];
    private static int queueHead;
    private static int queueTail;
    private static int trackKeys[];
    private static int trackValues[];
    private static int bonusCount;
    private static short sineTable[];
    private static int bonusSlots[];
    private static boolean restartRequested;
    private static boolean quitRequested;
    private static boolean menuDirty;
    private static int scoreTable[];
    private static int spawnX[];
    private static int spawnY[];
    private static int spawnType[];
    private static Entity entities[];
    private static Particle particles[];
    private static boolean bossActive;
    private static int cameraX;
    private static int cameraY;
    private static int cameraShake;
    private static boolean cameraLocked;
    private static int scrollX;
    private static int scrollY;
    private static int velocityX;
    private static int velocityY;
    private static int velocityZ;
    private static int jumpTimer;
    private static int lives;
    private static int fallDistance;
    private static int hitTimer;
    private static int score;
    private static int bonusScore;
    private static int coins;
    private static int gems;
    private static int keysCollected;
    private static int kills;
    private static int combo;
    private static int comboTimer;
    private static int multiplier;
    private static int distance;
    private static int levelScore;
    private static int levelCoins;
    private static int levelGems;
    private static int levelKills;
    private static int levelTime;
    private static byte rank;
    private static boolean newRecord;
    private static int statPage;
    private static int statLine;
    private static int statTimer;
    private static int statCount;
    private static int statTotal;
    private static int statDelay;
    private static int maxHealth;
    private static boolean facingRight;
    private static boolean climbing;
    private static boolean falling;
    private static int climbTimer;
    private static int animFrame;
    private static int animDirection;
    private static boolean grounded;
    private static int walkTimer;
    private static int targetIndex;
    private static int lastTarget;
    private static int targetTimer;
    private static boolean targetLocked;
    private static int targetDelay;
    private static int hurtTimer;
    private static int pickupIndex;
    private static int pickupTimer;
    private static boolean invincible;
    private static int speedFactor;
    private static int jumpFactor;
    private static int carriedItem;
    private static boolean segmentsReady;
    private static Segment segments[];
    private static int segmentStart;
    private static int segmentEnd;
    private static int segmentCount;
    private static int segmentOffset;
    private static int segmentLength;
    private static int layerCount;
    private static int layerX;
    private static int layerY;
    private static boolean layersReady;
    private static int doorIndex;
    private static int doorTarget;
    private static boolean doorOpen;
    private static byte doorState;
    private static int doorTimer;
    private static int switchTimer;
    private static boolean switchOn;
    private static int bossHealth;
    private static int bossX;
    private static int bossY;
    private static int bossTimer;
    private static boolean bossHit;
    private static boolean bossDefeated;
    private static int bossPhase;
    private static int bossAttack;
    private static int bossAttackTimer;
    private static int bossMoveX;
    private static int bossMoveY;
    private static boolean bossCharging;
    private static boolean bossVisible;
    private static int bossFrame;
    private static int timeLimit;
    private static boolean timeOut;

    public final void run()
    {
        // Flags are reset before loading so that a failed load below leaves initialized false and
        // the full setup block still runs.
        initialized = false;
        paintDone = true;
        scrollMode = 0;
        setKeyState(0, 0);
        lineOffset = 0;
        lineStep = 0;
        lineLimit = 0;
        pendingText = null;
        // Reads the packed "i" resource: 7051 raw bytes, 7823 shorts into data, then 292 ints into
        // intData, in that order. Any exception is swallowed, so the arrays may be partly filled.
        try
        {
            openResource("i", 0L);
            resourceBytes = new byte[7051];
            readBytes(0, 7051, resourceBytes);
            data = new short[7823];
            for(int i = 0; i < 7823; i++)
            {
                data[i] = input.readShort();
            }

            intData = new int[292];
            for(int i = 0; i < 292; i++)
            {
                intData[i] = input.readInt();
            }

            closeResource();
        }
        catch(Exception exception) { }
        if(!initialized)
        {
            startTime = (int)System.currentTimeMillis();
            lastKeyTime = 0;
            pressedKeys = 0;
            releasedKeys = 0;
            clearKeys();
            // A missing record or one whose length is not 6 is replaced with defaults, so options
            // can always be indexed 0 to 5.
            if((options = loadRecord("ropt")) == null || options.length != 6)
            {
                options = new byte[6];
                for(int i = 0; i < 6; i++)
                {
                    options[i] = 0;
                }
                options[0] = 1;
                options[1] = 1;
                options[2] = 0;
            }
            // Index 0 is forced off at startup. The stored value of index 2 moves to savedVolume
            // and index 2 stays 0 until menu item 7 restores it.
            options[0] = 0;
            savedVolume = options[2];
            options[2] = 0;
            initSound(0);
            actors = new Actor[250];
            for(int i = 0; i < 250; i++)
            {
                actors[i] = new Actor();
            }
            actorOrder = new int[250];
            actorCount = 0;
            actorSlots = new int[4];
            effects = new Effect[25];
            for(int i = 0; i < 25; i++)
            {
                effects[i] = new Effect();
            }
            effectCount = 0;
            layoutScreen();
            showIntro = true;
            pendingMenu = -1;
            introStarted = false;
            menusPrepared = false;
            resumeMenu = -1;
            selectionY = -1;
            confirmShown = false;
            menuDirty = true;
            queueHead = 0;
            queueTail = 0;
            historyLength = 0;
            historyIndex = 0;
            bonusCount = 0;
            history = new int[16];
            bonusSlots = new int[4];
            trackKeys = new int[8];
            trackValues = new int[8];
            fillArray(trackKeys, -1);
            fillArray(trackValues, -1);
            // The sine table holds 512 steps per full turn, scaled so 4096 is the peak; index 128
            // is the maximum and index 384 the minimum.
            int shiftBase = 1;
            int shiftBits = 12;
            // 512-entry sine table scaled to 4096, built by a fixed-point recurrence
            short table[] = new short[512];
            // Seeds of the recurrence in 2^30 fixed point: the first is cos(0), the second the
            // cosine of one table step.
            long previous = 1073741824L;
            long current = 1073660973L;
            table[128] = 4096;
            table[129] = 4095;
            // Chebyshev step next = 2*cos(step)*current - previous. The multiplier is 2*cos(step)
            // in 2^30 fixed point, and >> 18 rescales the result from 2^30 to 4096, filling
            // indices 130 to 255.
            for(int i = 2; i < 128; i++)
            {
                long next = (current * 2147321946L >> 30) - previous;
                table[i + 128 & 0x1ff] = (short)(next >> 18);
                previous = current;
                current = next;
            }
            // Mirrors the rising quarter into indices 257 to 384 as negatives. This must run
            // before the next loop, which reads those entries.
            for(int i = 127; i >= 0; i--)
            {
                table[384 - i & 0x1ff] = (short)-table[i + 128 & 0x1ff];
            }
            // Fills 385 to 511 and wraps (mask 0x1ff) into 0 to 127 by negating the
            // half-turn-earlier entry. Index 256 is never written and stays 0.
            for(int i = 255; i > 0; i--)
            {
                table[i + 384 & 0x1ff] = (short)-table[i + 128 & 0x1ff];
            }
            sineTable = table;
            initTables();
            initColors();
            slotX = new int[23];
            slotY = new int[23];
            resetLevel();
            bossActive = false;
            timeLimit = 4320;
            timeOut = false;
            climbTimer = 0;
            climbing = false;
            falling = false;
            maxHealth = 4;
            facingRight = true;
            resetPlayer();
            cameraX = 250;
            cameraY = 250;
            velocityX = 0;
            velocityY = 0;
            velocityZ = 0;
            scrollX = 0;
            scrollY = 0;
            fallDistance = 0;
            cameraShake = 0;
            cameraLocked = false;
            lives = 4;
            jumpTimer = 0;
            hitTimer = 0;
            resetCamera();
            score = 0;
            bonusScore = 0;
            coins = 0;
            gems = 0;
            keysCollected = 0;
            kills = 0;
            combo = 0;
            comboTimer = 0;
            multiplier = 0;
            levelScore = 0;
            levelCoins = 0;
            levelGems = 0;
            levelKills = 0;
            levelTime = 0;
            rank = 0;
            newRecord = false;
            statPage = 0;
            statLine = 0;
            statTimer = 0;
            statCount = 0;
            statTotal = 0;
            statDelay = 0;
            distance = 0;
            hurtTimer = 0;
            pickupIndex = 0;
            pickupTimer = 0;
            invincible = false;
            animFrame = 1;
            animDirection = 1;
            walkTimer = 0;
            targetIndex = -1;
            grounded = true;
            lastTarget = -1;
            targetDelay = 0;
            targetTimer = 0;
            targetLocked = false;
            doorIndex = -1;
            doorTarget = -1;
            doorState = 4;
            doorTimer = 0;
            doorOpen = false;
            speedFactor = 1;
            jumpFactor = 1;
            pickupIndex = -1;
            carriedItem = -1;
            segmentStart = 0;
            segmentEnd = 0;
            segmentCount = 0;
            segmentOffset = 0;
            segmentLength = 0;
            segments = null;
            segmentsReady = false;
            switchTimer = 0;
            switchOn = false;
            layerCount = 1;
            layersReady = false;
            layerX = 0;
            layerY = 0;
            bossX = 0;
            bossY = 0;
            bossTimer = 0;
            bossHit = false;
            bossDefeated = false;
            spawnX = new int[10];
            spawnY = new int[10];
            spawnType = new int[10];
            entities = new Entity[100];
            for(int i = 0; i < 100; i++)
            {
                entities[i] = new Entity();
                resetEntity(i);
            }

            particles = new Particle[50];
            for(int i = 0; i < 50; i++)
            {
                particles[i] = new Particle();
                resetParticle(i);
            }

            bossHealth = 0;
            bossPhase = -1;
            bossAttack = 0;
            bossAttackTimer = 0;
            bossMoveX = 0;
            bossMoveY = 0;
            bossCharging = false;
            bossVisible = false;
            bossFrame = 0;
            resetGame();
            restartRequested = false;
            quitRequested = false;
            setScreenMode(0);
            initialized = true;
            prepareText(0);
            layoutReady = true;
        }
        gameStarted = false;
        inGame = false;
        gamePainted = false;
        needsRepaint = false;
        inputBlocked = false;
        paused = false;
        initMenu3();
        invalidate();
        // Every exit path tests thread for null, because shutdown() clears it from another thread
        // to stop this loop.
        mainLoop:
        while(true)
        {
            if(thread == null)
            {
                return;
            }
            idle = false;
            do
            {
                if(!paused)
                {
                    readKeys();
                    handleKeys();
                    if(thread == null)
                    {
                        return;
                    }
                    // Scrolling text moves 48 units per elapsed time unit. Up is allowed only when
                    // not at the top; down only before the last page.
                    if(scrollMode != 0 && (scrollMode & 1) != 0)
                    {
                        if(isKeyDown(131085) && !isScrollActive() && (pageIndex > 0 || lineOffset > 0))
                        {
                            scrollBy(-frameDelta * 48);
                        }
                        if(isKeyDown(131087) && !isScrollActive() && pageIndex < pageCount - 1)
                        {
                            scrollBy(frameDelta * 48);
                        }
                    }
                    // Logic advances in fixed 16-unit steps whatever the frame time. For example,
                    // a frameDelta of 40 gives two ticks and carries 8 into the next frame.
                    tickAccumulator += frameDelta;
                    while(tickAccumulator >= 16)
                    {
                        // In mode 1 the selection falls back to item 0 whenever the current item
                        // is no longer selectable.
                        if(gameMode == 1)
                        {
                            if(!canSelect(selectedItem))
                            {
                                selectedItem = 0;
                            }
                            selectItem(selectedItem);
                        }
                        tickActor(actors[0]);
                        tickAccumulator -= 16;
                    }
                    updateActor(actors[0]);
                    if(inGame)
                    {
                        if(!leaveGame)
                        {
                            // A pending event fires only after resume and only once its delay has
                            // reached 0. It is cleared before triggerEvent so a re-entrant trigger
                            // is not lost.
                            if(resumeRequested)
                            {
                                if(pendingEvent >= 0 && eventDelay == 0)
                                {
                                    int event = pendingEvent;
                                    pendingEvent = -1;
                                    triggerEvent(event, 0);
                                }
                                resumeRequested = false;
                            }
                            updateGame(frameDelta);
                            // No repaint is requested on the frame that leaves the game.
                            needsRepaint = !leaveGame;
                        }
                        if(leaveGame)
                        {
                            if(thread == null)
                            {
                                return;
                            }
                            // Images are released from index 31 down to 1; index 0 is kept.
                            for(int i = 31; i >= 1; i--)
                            {
                                releaseImage(i);
                            }
                            exitApp();
                            clearKeys();
                            gameStarted = false;
                            inGame = false;
                            needsRepaint = false;
                            initMenu3();
                            invalidate();
                        }
                    }
                    else
                    {
                        int menuBusy;
                        if(showIntro)
                        {
                            if(!introStarted && !confirmShown)
                            {
                                resetView();
                                timeLimit = 4320;
                                prepareScreen(7);
                                changeState(0, true);
                                introStarted = true;
                            }
                            needsRepaint = true;
                            menuBusy = 1;
                        }
                        else if(!menuDone)
                        {
                            // Slides the window just enough to keep selectedRow inside
                            // [firstVisible, firstVisible + visibleRows).
                            while(firstVisible > selectedRow)
                            {
                                firstVisible--;
                            }
                            while(firstVisible + visibleRows <= selectedRow)
                            {
                                firstVisible++;
                            }
                            updateScrollOffset();
                            renderMenu();
                            needsRepaint = true;
                            menuBusy = 1;
                        }
                        else
                        {
                            menuBusy = 0;
                        }
                        // menuBusy is 0 only when the menu has finished, which switches the loop
                        // into the game.
                        if(menuBusy == 0)
                        {
                            if(thread == null)
                            {
                                return;
                            }
                            needsRepaint = false;
                            inGame = true;
                            // A first entry resets view, level and game state. A later entry
                            // instead restores the saved message box and its text paging.
                            if(!gameStarted)
                            {
                                unloadScreen(2);
                                confirmText = null;
                                clearKeys();
                                gameStarted = true;
                                resetView();
                                resetView();
                                resetLevel();
                                resetGame();
                                changeState(2000, true);
                                leaveGame = false;
                            }
                            else if(savedMessage != null)
                            {
                                showMessage(savedMessageX, savedMessageY, savedMessage, savedMessageWidth, savedMessageHeight, false, savedMessageFlag);
                                textStart = savedTextStart;
                                textLength = savedTextLength;
                                textLine = savedTextLine;
                                textLines = savedTextLines;
                                textPage = savedTextPage;
                                textPages = savedTextPages;
                                scrollMode = messageScrollMode;
                            }
                            invalidate();
                        }
                    }
                    if(thread == null)
                    {
                        return;
                    }
                    updateTimers();
                    if(needsRepaint)
                    {
                        instance.requestRepaint();
                        // repaintPending is cleared each pass, so the loop waits until painting
                        // has finished and no new request arrived during the sleep.
                        do
                        {
                            repaintPending = false;
                            try
                            {
                                Thread.sleep(10L);
                            }
                            catch(Exception exception) { }
                        }
                        while(!paintDone || repaintPending);
                        needsRepaint = false;
                    }
                    else
                    {
                        if(thread == null)
                        {
                            return;
                        }
                        try
                        {
                            Thread.sleep(10L);
                        }
                        catch(Exception exception) { }
                    }
                    // Outside the game, after 10000 ms without activity, the thread blocks on
                    // idleLock for up to 10 s. Times are truncated to int, so the comparison
                    // relies on wrapping arithmetic. An interrupt counts as activity.
                    boolean canWait = !inGame & idle;
                    boolean timedOut = false;
                    if(lastActivity + 10000 < (int)System.currentTimeMillis())
                    {
                        timedOut = true;
                    }
                    if(canWait & timedOut)
                    {
                        synchronized(idleLock)
                        {
                            try
                            {
                                idleLock.wait(10000L);
                            }
                            catch(Exception exception)
                            {
                                lastActivity = (int)System.currentTimeMillis();
                            }
                        }
                    }
                    continue mainLoop;
                }
                try
                {
                    Thread.sleep(100L);
                }
                catch(Exception exception) { }
            }
            while(thread != null);
            return;
        }
    }

    /**
     * Clearing thread first makes the run loop return at its next check; the options are written
     * after sounds stop.
     */
    public static void shutdown()
    {
        thread = null;
        stopAllSounds();
        saveOptions();
    }

    private static void exitApp()
    {
        AppMidlet appmidlet;
        (appmidlet = midlet).destroyApp(false);
    }

    private static void reset()
    {
        int i = 1;
        stopAllSounds();
        inGame = false;
        initMenu3();
    }

    /**
     * With the intro pending, only the intro item 7 is offered and sound stays off. In game, the
     * resume menu or menu 2 is pushed. Otherwise the main menu is built.
     */
    private static void initMenu3()
    {
        if(showIntro)
        {
            setScreenMode(1);
            options[0] = 0;
            tryShowItem(7);
            return;
        }
        menuDone = false;
        // menuDepth -1 means an empty stack; pushMenu stores the first menu at 0.
        menuDepth = -1;
        if(gameStarted)
        {
            if(resumeMenu != -1)
            {
                pushMenu(resumeMenu);
                resumeMenu = -1;
            }
            else
            {
                pushMenu(2);
            }
            stopAllSounds();
            return;
        }
        setScreenMode(2);
        if(!menusPrepared)
        {
            try
            {
                String s;
                // Without the URL property, the state word of item 14 (5391 + 14*4 + 2) is set to
                // 2, which buildMenu treats as hidden.
                if((s = midlet.getAppProperty("X-Mrg-GMG-URL")) == null || s.equals(""))
                {
                    data[5449] = 2;
                }
            }
            catch(Exception exception)
            {
                data[5449] = 2;
            }
            insertItem(0, 14, 24);
            insertItem(2, 14, 24);
            if(!menusPrepared)
            {
                menuDone = true;
                menusPrepared = true;
            }
        }
        pushMenu(0);
        if(pendingMenu != -1)
        {
            pushMenu(pendingMenu);
            pendingMenu = -1;
        }
    }

    // Shows a confirmation box for items that need one; returns true when the item can run directly.
    private static boolean tryShowItem(int n)
    {
        short confirmFlag = data[5391 + ((n << 2) + 1)];
        if(!confirmShown && confirmFlag == 1)
        {
            confirmShown = true;
            confirmItem = n;
            savedScrollMode = scrollMode;
            String s = null;
            if(n == 7)
            {
                s = texts[41];
            }
            if((confirmText = s) == null)
            {
                // Items other than 7 build their prompt from template text 4 and the item's own
                // text id.
                confirmText = formatText(texts[4], texts[data[5391 + ((n << 2) + 3)]], 1);
            }
            // The box spans from the tip line to the bottom bar, whose height is the larger of
            // font 3's height and 26.
            drawTextBox(5, new StringBuffer("\26").append(confirmText).toString(), 50, getTipY(), 140, 320 - maxOf(getFontHeight(3), 26) - getTipY(), 0, 0, 15, false);
            setScrollTarget(-1, false);
            confirmPage = 0;
            return false;
        }
        else
        {
            return true;
        }
    }

    /**
     * action is 1 for select and 2 or 3 for raising or lowering an adjustable value; type selects
     * submenu (1), command (2, 3), toggle (4) or slider (5).
     */
    private static void handleMenuAction(int item, int action)
    {
        short type = data[5391 + (item << 2)];
        short value = data[5391 + ((item << 2) + 1)];
        if(action == 1 && item == 14)
        {
            checkUrlAndExit();
        }
        if(type == 1 && action == 1)
        {
            pushMenu(value);
        }
        if(type == 4 && action == 1)
        {
            // Toggles flip between 0 and 1 and are saved immediately.
            options[value] = (byte)(1 - options[value]);
            saveOptions();
            if(value == 0)
            {
                stopAllSounds();
            }
            if(value == 1 && options[1] != 0)
            {
                vibrate(100);
            }
            maybePlayIntro(value);
        }
        if(type == 5)
        {
            if(action == 1)
            {
                // Select on a slider passes 100 to adjustVolume; the arrow actions pass +1 and -1.
                adjustVolume(value, 100);
            }
            if(action == 2)
            {
                adjustVolume(value, 1);
            }
            if(action == 3)
            {
                adjustVolume(value, -1);
            }
            if(value == 0 && options[value] == 0)
            {
                stopAllSounds();
            }
            saveOptions();
            maybePlayIntro(value);
        }
        // Commands that need confirmation return here only once tryShowItem has accepted them.
        if(type == 2 && action == 1 && tryShowItem(item))
        {
            int selected = item;
            if(item == 9)
            {
                menuDone = true;
            }
            if(selected == 5)
            {
                exitApp();
            }
            if(selected == 11)
            {
                popMenu();
            }
            if(selected == 12)
            {
                // Item 12 confirms: it reruns the stored item's select action with the box still
                // marked shown, which lets that call pass tryShowItem, then restores scrolling.
                if(confirmItem != -1)
                {
                    handleMenuAction(confirmItem, 1);
                    confirmShown = false;
                    setScrollTarget(savedScrollMode, false);
                }
                else
                {
                    confirmShown = false;
                }
            }
            if(selected == 13)
            {
                confirmShown = false;
                if(confirmItem != -1)
                {
                    setScrollTarget(savedScrollMode, false);
                }
            }
            // Item 7 turns sound on, using the saved level or 64 when that was 0.
            if(selected == 7)
            {
                options[2] = savedVolume;
                if(options[2] == 0)
                {
                    options[2] = 64;
                }
                options[0] = 1;
                setVolume(options[2]);
                loadSounds();
            }
        }
        if(type == 3 && action == 1 && tryShowItem(item))
        {
            switch(item)
            {
            case 1:
                menuDone = true;
                return;

            case 9:
                menuDone = true;
                restartRequested = true;
                resumeRequested = true;
                return;

            case 10:
                return;

            case 21:
                clearScores();
                saveScores();
                return;

            case 22:
                menuDone = true;
                leaveGame = true;
                return;

            case 23:
                menuDone = true;
                changeState(2002, true);
                return;

            case 24:
                quitRequested = true;
                menuDone = true;
                enterState(2002, false);
                break;

            default:
                break;
            }
        }
    }

    /**
     * A menu record starts at data[5305 + offset], where offset comes from data[5379 + menu]. Word
     * 0 is the type (high bit masked off), word 2 the entry count, and entries start at word 3.
     */
    private static void buildMenu()
    {
        int menu = menuStack[menuDepth];
        short offset = data[menu + 5379];
        menuType = (short)(data[offset + 5305] & ~0x8000);
        itemCount = 0;
        firstVisible = 0;
        setScrollTarget(0, false);
        int rowHeight = getFontHeight(5);
        if(menuType == 5)
        {
            rowHeight = getScaledSpacing();
        }
        // Rows fit the height between the tip line and the bottom bar. For example, tipY 40 and
        // row height 20 give (320 - 26 - 40) / 20 = 12 rows.
        visibleRows = (320 - maxOf(getFontHeight(3), 26) - getTipY()) / rowHeight;
        if(firstVisible > selectedRow)
        {
            firstVisible = selectedRow;
        }
        if(firstVisible <= selectedRow - visibleRows)
        {
            firstVisible = (selectedRow - visibleRows) + 1;
        }
        if(menuType == 5)
        {
            visibleRows = (320 - maxOf(getFontHeight(3), 26) - getTipY()) / getScaledSpacing();
        }
        else
        {
            visibleRows = (320 - maxOf(getFontHeight(3), 26) - getTipY()) / getFontHeight(5);
        }
        if(menuType == 0 || menuType == 5)
        {
            int firstEnabled = -1;
            for(int k1 = 3; k1 < data[offset + 2 + 5305] + 3; k1++)
            {
                short entry;
                // Empty entries (-1) and hidden items (state 2) are left out of the list.
                if((entry = data[offset + k1 + 5305]) != -1 && data[(entry << 2) + 2 + 5391] != 2)
                {
                    menuItems[itemCount] = entry;
                    if(firstEnabled == -1 && data[(entry << 2) + 2 + 5391] == 0)
                    {
                        firstEnabled = itemCount;
                    }
                    itemCount++;
                }
            }

            // If the remembered row points at a non-enabled item, the first enabled one is chosen
            // instead.
            if(data[(menuItems[selectedRow] << 2) + 2 + 5391] != 0 && firstEnabled > -1)
            {
                selectedRow = firstEnabled;
            }
        }
        else
        if(menuType == 1)
        {
            String text = "";
            short count = data[offset + 2 + 5305];
            short textId = data[offset + 3 + 5305];
            if(count == 1)
            {
                text = texts[textId];
                if(menu == 3)
                {
                    text = new StringBuffer().append(text).append("\n\n").append(texts[648]).toString();
                }
            }
            drawTextBox(5, text, 50, getTipY(), 140, 320 - maxOf(getFontHeight(3), 26) - getTipY(), 0, 0, 15, false);
            setScrollTarget(-1, false);
            itemCount++;
        }
        menuDirty = false;
        if(layoutReady)
        {
            layoutScreen();
        }
        updateScrollOffset();
    }

    private static void pushMenu(int menu)
    {
        // The current row is stored so popMenu can return to it.
        if(menuDepth >= 0)
        {
            selectionStack[menuDepth] = selectedRow;
        }
        menuStack[++menuDepth] = menu;
        selectedRow = 0;
        buildMenu();
    }

    /**
     * Needs menuDepth of at least 1, since the entry below the top is read.
     */
    private static void popMenu()
    {
        selectedRow = selectionStack[--menuDepth];
        buildMenu();
    }

    private static int indexOfItem(int menu, int entry)
    {
        short offset = data[menu + 5379];
        for(int i = 0; i < data[offset + 5305 + 2]; i++)
        {
            if(data[offset + i + 3 + 5305] == entry)
            {
                return i;
            }
        }

        return -1;
    }

    private static void insertItem(int menu, int newItem, int anchorItem)
    {
        int anchorIndex = indexOfItem(menu, 24);
        short menuOffset = data[menu + 5379];
        short nextItem = data[menuOffset + 4 + anchorIndex + 5305];
        int item = 14;
        int index = indexOfItem(menu, nextItem);
        int value = item;
        short offset = data[menu + 5379];
        // Entries from index up are moved one place toward the end, dropping the last one, and the
        // new item goes into the freed slot.
        for(int l = data[offset + 2 + 5305] - 1; l > index; l--)
        {
            data[l + 3 + offset + 5305] = data[l + 2 + offset + 5305];
        }

        data[index + 3 + offset + 5305] = (short)value;
    }

    private static void checkUrlAndExit()
    {
        boolean opened;
        // The app closes only when the link was opened.
        if(opened = openLink(midlet.getAppProperty("X-Mrg-GMG-URL")))
        {
            exitApp();
        }
    }

    private static void updateScrollOffset()
    {
        if(menuType != 0 && menuType != 5)
        {
            selectionY = -1;
        }
        else
        {
            int rowHeight = getFontHeight(5);
            if(menuType == 5)
            {
                rowHeight = getScaledSpacing();
            }
            // Highlight position is the offset of the selection inside the visible window. For
            // example, tipY 40, row 5, firstVisible 2 and height 20 give 100. It is -1 while a
            // confirmation box is shown or the menu has no rows.
            selectionY = getTipY() + (selectedRow - firstVisible) * rowHeight;
        }
        if(confirmShown)
        {
            selectionY = -1;
        }
    }
}
