package MILE;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

final class GameEngine {
    static int[] bufferA = null;
    static int[] bufferB = null;
    static int[] freeSlots = null;
    static int frameCounter = 0;
    static boolean optionsLoaded;

    static String[][] labels = (String[][])null;

    static Texture[][] menuItems2 = {null, null, null, null, null};
    static int[] bedOrder = null;
    static int[][][] cardData = (int[][][])null;
    static int[] bitBuffer = new int[32];
    static int floorCount;
    static int[] roomRates = null;
    static int[] freeSlots2 = null;
    static int[][] animTable = (int[][])null;
    static int randomSeed = 1067433557;
    static int[][][] cardLinks = (int[][][])null;
    static int pendingEvent = 0;
    static int MODE_NONE = 0;
    static int SLOT_X = 0;
    static int KIND_SIX = 6;
    static int[][][] cellQueues = (int[][][])null;
    static int[] candidateList = null;
    static int[][] unitStats = (int[][])null;
    static int clearedRows = 0;
    static int activeCount2 = 0;
    static int itemLimit = 0;
    static int[][] cellGrid = new int[3][7];
    static int elapsedTime;
    static int[][] patients = (int[][])null;
    static int bonusCount = 0;
    static int bonusLevel = 0;
    static int bonusTimer = 0;
    static int ammoCount = 0;
    static int currentLevel = 0;
    static int patientCount = 0;
    static int comboCount = 0;
    static int alarmTimer = 0;
    static int cameraX = 0;
    static int cameraY = 0;
    static int cureCount = 0;
    static int ammoCount2 = 0;
    static int itemCount = 0;
    static int armorLevel = 0;
    static int extraCount = 0;
    static int currentRange = 0;
    static int activeCount = 0;
    static int airTime = 0;
    static int groundTime = 0;
    static int jumpCount = 0;
    static int coinCount = 0;
    static int gemCount = 0;
    static int alertCount = 0;
    static int animStep = 0;
    static int totalScore = 0;
    static int adjustY = 0;
    static int bonusRate = 0;
    static int[][] arrivalCounts = (int[][])null;
    static int cursorOffset = 0;
    static int celebrityTimerState = -1;
    static boolean needsRedraw = false;
    static int cursorRow2 = 0;
    static int cursor = 0;
    static int dirtyFlag2 = 0;
    static int[][] menuEntries = (int[][])null;
    static int menuSize = 0;
    static final int[] entryIndexes = new int[24];
    static final int[] paletteData = new int[68];
    static boolean introDone = false;
    static int soundVolume = 0;
    static int musicVolume = 0;
    static int clockMinute = 0;
    static int clockDay = 0;
    static int clockMonth = 0;
    static int blinkTimer = 0;
    static int blinkRate = 0;
    static int difficulty = 1;
    static int timeScale = 1;
    static int tickStep = 0;
    static int frameDelay = 0;
    static int language = 1;
    static int bonusTimer2 = 0;
    static int bonusCount2 = 0;
    static int bonusStep = 0;
    static int bestTime2 = 0;
    static int[] fundsHistory = new int[12];
    static int[] colBuffer = new int[12];
    static int cursorX = 0;
    static int cursorY = 0;
    static final int[] animX = new int[32];
    static final int[] animY = new int[32];
    static final int[] hitX = new int[6];
    static final int[] hitY = new int[6];
    static int listCount = 0;
    static int eventCount = 0;
    static int[] eventLog = null;
    static boolean[] actionFlags = new boolean[10];
    static int gameMode;
    static int gameSubMode;
    static boolean cheatEnabled = false;
    static boolean isWon = false;
    static boolean dirty = false;
    static int bonusItem = -1;
    static int activeRuleSet = 0;
    static int curTeam = 0;
    static int selectedItem = 0;
    static int activeStage = 0;
    static boolean tutorialActive = true;
    static final boolean[] activeFlags = new boolean[2];
    static final boolean[] buttonPressed = new boolean[2];
    static boolean[] tutorialFlags = null;
    static boolean[] cellFlagsB = null;
    static int checkpointIndex = 0;
    static int energyLevel = 0;
    static int bestTime = 0;
    static int fastTimer = 0;
    static int fuelLevel = 0;
    static int fadeLevel = 0;
    static int ammoLevel = 0;
    static int celebritySlots = 0;
    static int freezeTimer = 0;
    static int dialogLines = 0;
    static int dialogIndex = 0;
    static int dialogDelay = 0;
    static int boostTimer = 0;
    static int lureTimer = 0;
    static int bombTimer = 0;
    static boolean[] eventFlags = new boolean[10];
    static final int[] characterIds = {126, 125, 143, 107};
    static boolean[] diagnosedFlags = new boolean[32];
    static int celebrityPatientCountdown = -1;
    static int eventCount2 = 0;
    static int[][] eventQueue = (int[][])null;
    static int[] scrollBuffer = new int[8];

    static final void logType(int type)
    {
        // Every call prints the type to standard output.
        System.out.println("type" + type);
        switch(type)
        {
            case 1:
                // State 140 or missing labels means nothing happens.
                if(celebrityTimerState == 140 || labels == null)
                    return;
                int mode = 7;
                // States from 30 up to 159 map to 140; every other state, including the initial
                // -1, maps to 7.
                if(celebrityTimerState < 160 && celebrityTimerState >= 30)
                    mode = 140;
                changeState(mode);
                break;

            case 2:
                needsRedraw = true;
                break;
        }
    }

    static final void drawSlideIn(int progress)
    {
        int offset;
        // progress 0..30 maps to a panel width of 0..240, e.g. 15 gives 120; from 30 up the width
        // is held at 240 and the panel covers the full width, so the centred texture is skipped.
        if((offset = (progress * 240) / 30) >= 240)
            offset = 240;
        else
            GameScreen.drawTexture(menuItems2[4][0], (240 - menuItems2[4][0].width) >> 1, (GameScreen.screenHeight - menuItems2[4][0].height) >> 1);
        // The clip is centred: a width of 120 gives x from 60 to 180.
        GameScreen.setClipArea((240 - offset) >> 1, 0, (240 + offset) >> 1, GameScreen.screenHeight, 0, 0);
        GameScreen.fillRectClipped(0, 0, 240, GameScreen.screenHeight, 0xff34c6c4);
        GameScreen.drawTexture(menuItems2[4][4], (240 - menuItems2[4][4].width) >> 1, 0);
        // The space between the top and bottom textures; menuItems2[4][1] is centred vertically
        // inside it.
        int middleSpace = (GameScreen.screenHeight - menuItems2[4][4].height) - menuItems2[4][2].height;
        int middleY = menuItems2[4][4].height + ((middleSpace - menuItems2[4][1].height) >> 1);
        GameScreen.drawTexture(menuItems2[4][1], (240 - menuItems2[4][1].width) >> 1, middleY);
        GameScreen.drawTexture(menuItems2[4][2], 0, GameScreen.screenHeight - menuItems2[4][2].height);
        GameScreen.drawTexture(menuItems2[4][3], 240 - menuItems2[4][3].width, GameScreen.screenHeight - menuItems2[4][3].height);
    }

    /**
     * Returns null for a null name or for any exception while loading, so callers must handle
     * null.
     */
    static final BitmapFont loadImage(String name) {
        if(name == null)
            return null;
        try
        {
            return GameScreen.loadFont(name);
        }
        catch(Exception e)
        {
            return null;
        }
    }

    static final void setModeAndOpen(int mode, String name)
    {
        // frameCounter is set before the GameScreen call so that load() and save() see the
        // intended record type if they run during it.
        frameCounter = mode;
        GameScreen.writeSaveData(name);
    }

    static final void setModeAndOpenAlt(int mode, String name)
    {
        frameCounter = mode;
        GameScreen.readSaveData(name);
    }

    /**
     * Throws EOFException if the stream ends before four bytes are read.
     */
    static final int readIntValue(DataInputStream stream) throws IOException
    {
        int readInt;
        return readInt = stream.readInt();
    }

    static final void writeIntValue(DataOutputStream stream, int value) throws IOException
    {
        stream.writeInt(value);
    }

    /**
     * Field order here must match save() exactly; the stream carries no tags or lengths for fixed
     * arrays, so one read added, dropped or moved shifts every value after it.
     */
    static final void load(DataInputStream stream) throws IOException {
        // Only a frameCounter of 0 restores game state; a value of 2 just sets optionsLoaded and
        // reads nothing.
        if (frameCounter == 2)
            optionsLoaded = true;
        if (frameCounter == 0) {
            for (int idx = 0; idx < 8; idx++)
                scrollBuffer[idx] = readIntValue(stream);
            for (int idx = 0; idx < 32; idx++)
                bitBuffer[idx] = readIntValue(stream);
            // Booleans are stored as ints; only 1 reads back as true, any other value gives false.
            for (int idx = 0; idx < 10; idx++)
                actionFlags[idx] = readIntValue(stream) == 1;
            celebritySlots = readIntValue(stream);
            alertCount = readIntValue(stream);
            animStep = readIntValue(stream);
            gameMode = readIntValue(stream);
            gameSubMode = readIntValue(stream);
            cureCount = readIntValue(stream);
            for (int idx = 0; idx < 10; idx++)
                eventFlags[idx] = readIntValue(stream) == 1;
            cursorOffset = readIntValue(stream);
            cheatEnabled = readIntValue(stream) == 1;
            ammoCount = readIntValue(stream);
            celebrityPatientCountdown = readIntValue(stream);
            tutorialActive = readIntValue(stream) == 1;

            // The tutorial block is present only when the flag just read is 1, matching the
            // condition in save().
            if (tutorialActive) {
                dialogDelay = readIntValue(stream);
                dialogIndex = readIntValue(stream);
                dialogLines = readIntValue(stream);
                freezeTimer = readIntValue(stream);
                energyLevel = readIntValue(stream);
                bombTimer = readIntValue(stream);
                boostTimer = readIntValue(stream);
                bestTime = readIntValue(stream);
                fastTimer = readIntValue(stream);
                fuelLevel = readIntValue(stream);
                checkpointIndex = readIntValue(stream);
                fadeLevel = readIntValue(stream);
                ammoLevel = readIntValue(stream);
                lureTimer = readIntValue(stream);
                for (int idx = 0; idx < 2; idx++)
                    buttonPressed[idx] = readIntValue(stream) == 1;
                // tutorialFlags and cellFlagsB start null, so both must be allocated with at least
                // 32 entries before a load or save with tutorialActive set.
                for (int idx = 0; idx < 32; idx++) {
                    tutorialFlags[idx] = readIntValue(stream) == 1;
                    cellFlagsB[idx] = readIntValue(stream) == 1;
                }
                for (int idx = 0; idx < 2; idx++)
                    activeFlags[idx] = readIntValue(stream) == 1;
            }
            // Counts read from the stream bound loops into arrays that already exist; eventQueue,
            // eventLog, unitStats and patients must be at least that large and non-null whenever
            // the count is above zero.
            eventCount2 = readIntValue(stream);
            for (int idx = 0; idx < eventCount2; idx++) {
                for (int sub = 0; sub < 10; sub++)
                    eventQueue[idx][sub] = readIntValue(stream);
            }
            clearedRows = readIntValue(stream);
            activeCount2 = readIntValue(stream);
            currentLevel = readIntValue(stream);
            language = readIntValue(stream);
            frameDelay = readIntValue(stream);
            bonusCount = readIntValue(stream);
            bonusLevel = readIntValue(stream);
            bonusTimer = readIntValue(stream);
            // Each diagnosedFlags entry is read again after every arrivalCounts value, so each
            // index takes 16 ints and the last copy read sets the flag.
            for (int idx = 0; idx < 32; idx++) {
                for (int sub = 0; sub < 8; sub++) {
                    arrivalCounts[idx][sub] = readIntValue(stream);
                    diagnosedFlags[idx] = readIntValue(stream) == 1;
                }
            }
            listCount = readIntValue(stream);
            eventCount = readIntValue(stream);
            for (int idx = 0; idx < eventCount; idx++)
                eventLog[idx] = readIntValue(stream);
            itemLimit = readIntValue(stream);
            for (int idx = 0; idx < itemLimit; idx++) {
                for (int sub = 0; sub < 71; sub++)
                    unitStats[idx][sub] = readIntValue(stream);
            }
            patientCount = readIntValue(stream);
            for (int idx = 0; idx < patientCount; idx++) {
                for (int sub = 0; sub < 46; sub++)
                    patients[idx][sub] = readIntValue(stream);
            }
            // elapsedTime is also the row count for cellGrid, which has 3 rows, so values above 3
            // throw ArrayIndexOutOfBoundsException.
            elapsedTime = readIntValue(stream);
            for (int idx = 0; idx < elapsedTime; idx++) {
                for (int sub = 0; sub < 7; sub++)
                    cellGrid[idx][sub] = readIntValue(stream);
            }
            bonusRate = readIntValue(stream);
            groundTime = readIntValue(stream);
            activeCount = readIntValue(stream);
            airTime = readIntValue(stream);
            extraCount = readIntValue(stream);
            currentRange = readIntValue(stream);
            itemCount = readIntValue(stream);
            armorLevel = readIntValue(stream);
            comboCount = readIntValue(stream);
            alarmTimer = readIntValue(stream);
            cameraX = readIntValue(stream);
            cameraY = readIntValue(stream);
            ammoCount2 = readIntValue(stream);
            jumpCount = readIntValue(stream);
            coinCount = readIntValue(stream);
            gemCount = readIntValue(stream);
            totalScore = readIntValue(stream);
            adjustY = readIntValue(stream);
            floorCount = readIntValue(stream);
            // This runs after floorCount is read and before any card data is read, so it sees the
            // loaded scalars but the card arrays as they were before the load.
            updateScoreAndDifficulty(false);

            for (int idx = 0; idx < floorCount; idx++) {
                // The number of cards per floor is not stored; it comes from the cardData array
                // already in memory, so cardData must have the same shape as when the data was
                // saved.
                for (int sub = 0; sub < cardData[idx].length; sub++) {
                    for (int st = 0; st < 8; st++)
                        cardData[idx][sub][st] = readIntValue(stream);

                    // Each card's entry 1 decides how many link and slot values follow. For
                    // example, a value of 3 means 36 cardLinks ints, then 9 slot ints in groups of
                    // three.
                    int num1 = 12 * cardData[idx][sub][1];
                    for (int num2 = 0; num2 < num1; num2++)
                        cardLinks[idx][sub][num2] = readIntValue(stream);

                    int num3 = cardData[idx][sub][1];
                    for (int num4 = 0; num4 < num3; num4++) {
                        setSlotAt(num4, 0, readIntValue(stream), idx, sub);
                        setSlotAt(num4, 1, readIntValue(stream), idx, sub);
                        setSlotAt(num4, 2, readIntValue(stream), idx, sub);
                    }

                    // Entry 3 times KIND_SIX gives the queue length, e.g. 2 * 6 = 12 ints.
                    int num5 = cardData[idx][sub][3] * KIND_SIX;
                    for (int num6 = 0; num6 < num5; num6++)
                        cellQueues[idx][sub][num6] = readIntValue(stream);
                }
            }

            soundVolume = readIntValue(stream);
            musicVolume = readIntValue(stream);
            clockMinute = readIntValue(stream);
            clockDay = readIntValue(stream);
            clockMonth = readIntValue(stream);
            blinkTimer = readIntValue(stream);
            blinkRate = readIntValue(stream);
            difficulty = readIntValue(stream);
            timeScale = readIntValue(stream);
            tickStep = readIntValue(stream);
            for (int idx = 0; idx < 32; idx++) {
                animX[idx] = readIntValue(stream);
                animY[idx] = readIntValue(stream);
            }
            for (int idx = 0; idx < 6; idx++) {
                hitX[idx] = readIntValue(stream);
                hitY[idx] = readIntValue(stream);
            }
            bestTime2 = readIntValue(stream);
            bonusTimer2 = readIntValue(stream);
            bonusCount2 = readIntValue(stream);
            bonusStep = readIntValue(stream);
            cursorX = readIntValue(stream);
            cursorY = readIntValue(stream);
            // The lengths of fundsHistory and colBuffer (12 each) are part of the format; changing
            // either breaks older data.
            for (int idx = 0; idx < fundsHistory.length; idx++)
                fundsHistory[idx] = readIntValue(stream);
            for (int idx = 0; idx < colBuffer.length; idx++)
                colBuffer[idx] = readIntValue(stream);
            // Income is recomputed only after fundsHistory and colBuffer are restored.
            computeTotalIncome();
            // Java evaluates arguments left to right, so the first int read is the one save()
            // wrote from activeRuleSet and the second is curTeam; they are passed on here instead
            // of being assigned.
            Engine.restoreState(readIntValue(stream), readIntValue(stream), true, true);
        }
    }

    static final void save(DataOutputStream stream) throws IOException
    {
        if(frameCounter == 0)
        {
            for(int idx = 0; idx < 8; idx++)
                writeIntValue(stream, scrollBuffer[idx]);

            for(int idx = 0; idx < 32; idx++)
                writeIntValue(stream, bitBuffer[idx]);

            for(int idx = 0; idx < 10; idx++)
                writeIntValue(stream, actionFlags[idx] ? 1 : 0);

            writeIntValue(stream, celebritySlots);
            writeIntValue(stream, alertCount);
            writeIntValue(stream, animStep);
            writeIntValue(stream, gameMode);
            writeIntValue(stream, gameSubMode);
            writeIntValue(stream, cureCount);
            for(int idx = 0; idx < 10; idx++)
                writeIntValue(stream, eventFlags[idx] ? 1 : 0);

            writeIntValue(stream, cursorOffset);
            writeIntValue(stream, cheatEnabled ? 1 : 0);
            writeIntValue(stream, ammoCount);
            writeIntValue(stream, celebrityPatientCountdown);
            writeIntValue(stream, tutorialActive ? 1 : 0);
            if(tutorialActive)
            {
                writeIntValue(stream, dialogDelay);
                writeIntValue(stream, dialogIndex);
                writeIntValue(stream, dialogLines);
                writeIntValue(stream, freezeTimer);
                writeIntValue(stream, energyLevel);
                writeIntValue(stream, bombTimer);
                writeIntValue(stream, boostTimer);
                writeIntValue(stream, bestTime);
                writeIntValue(stream, fastTimer);
                writeIntValue(stream, fuelLevel);
                writeIntValue(stream, checkpointIndex);
                writeIntValue(stream, fadeLevel);
                writeIntValue(stream, ammoLevel);
                writeIntValue(stream, lureTimer);
                for(int idx = 0; idx < 2; idx++)
                    writeIntValue(stream, buttonPressed[idx] ? 1 : 0);

                for(int idx = 0; idx < 32; idx++)
                {
                    writeIntValue(stream, tutorialFlags[idx] ? 1 : 0);
                    writeIntValue(stream, cellFlagsB[idx] ? 1 : 0);
                }

                for(int idx = 0; idx < 2; idx++)
                    writeIntValue(stream, activeFlags[idx] ? 1 : 0);

            }
            writeIntValue(stream, eventCount2);
            for(int idx = 0; idx < eventCount2; idx++)
            {
                for(int sub = 0; sub < 10; sub++)
                    writeIntValue(stream, eventQueue[idx][sub]);

            }

            writeIntValue(stream, clearedRows);
            writeIntValue(stream, activeCount2);
            writeIntValue(stream, currentLevel);
            writeIntValue(stream, language);
            writeIntValue(stream, frameDelay);
            writeIntValue(stream, bonusCount);
            writeIntValue(stream, bonusLevel);
            writeIntValue(stream, bonusTimer);
            // The flag is written after every arrivalCounts value, 8 times per index, to match the
            // layout load() expects.
            for(int idx = 0; idx < 32; idx++)
            {
                for(int sub = 0; sub < 8; sub++)
                {
                    writeIntValue(stream, arrivalCounts[idx][sub]);
                    writeIntValue(stream, diagnosedFlags[idx] ? 1 : 0);
                }

            }

            writeIntValue(stream, listCount);
            writeIntValue(stream, eventCount);
            for(int idx = 0; idx < eventCount; idx++)
                writeIntValue(stream, eventLog[idx]);

            writeIntValue(stream, itemLimit);
            for(int idx = 0; idx < itemLimit; idx++)
            {
                for(int sub = 0; sub < 71; sub++)
                    writeIntValue(stream, unitStats[idx][sub]);

            }

            writeIntValue(stream, patientCount);
            for(int idx = 0; idx < patientCount; idx++)
            {
                for(int sub = 0; sub < 46; sub++)
                    writeIntValue(stream, patients[idx][sub]);

            }

            writeIntValue(stream, elapsedTime);
            for(int idx = 0; idx < elapsedTime; idx++)
            {
                for(int sub = 0; sub < 7; sub++)
                    writeIntValue(stream, cellGrid[idx][sub]);

            }

            writeIntValue(stream, bonusRate);
            writeIntValue(stream, groundTime);
            writeIntValue(stream, activeCount);
            writeIntValue(stream, airTime);
            writeIntValue(stream, extraCount);
            writeIntValue(stream, currentRange);
            writeIntValue(stream, itemCount);
            writeIntValue(stream, armorLevel);
            writeIntValue(stream, comboCount);
            writeIntValue(stream, alarmTimer);
            writeIntValue(stream, cameraX);
            writeIntValue(stream, cameraY);
            writeIntValue(stream, ammoCount2);
            writeIntValue(stream, jumpCount);
            writeIntValue(stream, coinCount);
            writeIntValue(stream, gemCount);
            writeIntValue(stream, totalScore);
            writeIntValue(stream, adjustY);
            writeIntValue(stream, floorCount);
            for(int idx = 0; idx < floorCount; idx++)
            {
                for(int sub = 0; sub < cardData[idx].length; sub++)
                {
                    for(int st = 0; st < 8; st++)
                        writeIntValue(stream, cardData[idx][sub][st]);

                    int num1 = 12 * cardData[idx][sub][1];
                    for(int num2 = 0; num2 < num1; num2++)
                        writeIntValue(stream, cardLinks[idx][sub][num2]);

                    int num3 = cardData[idx][sub][1];
                    for(int num4 = 0; num4 < num3; num4++)
                    {
                        writeIntValue(stream, getSlotAt(num4, 0, idx, sub));
                        writeIntValue(stream, getSlotAt(num4, 1, idx, sub));
                        writeIntValue(stream, getSlotAt(num4, 2, idx, sub));
                    }

                    int num5 = cardData[idx][sub][3] * KIND_SIX;
                    for(int num6 = 0; num6 < num5; num6++)
                        writeIntValue(stream, cellQueues[idx][sub][num6]);
                }

            }

            writeIntValue(stream, soundVolume);
            writeIntValue(stream, musicVolume);
            writeIntValue(stream, clockMinute);
            writeIntValue(stream, clockDay);
            writeIntValue(stream, clockMonth);
            writeIntValue(stream, blinkTimer);
            writeIntValue(stream, blinkRate);
            writeIntValue(stream, difficulty);
            writeIntValue(stream, timeScale);
            writeIntValue(stream, tickStep);
            for(int idx = 0; idx < 32; idx++)
            {
                writeIntValue(stream, animX[idx]);
                writeIntValue(stream, animY[idx]);
            }

            for(int idx = 0; idx < 6; idx++)
            {
                writeIntValue(stream, hitX[idx]);
                writeIntValue(stream, hitY[idx]);
            }

            writeIntValue(stream, bestTime2);
            writeIntValue(stream, bonusTimer2);
            writeIntValue(stream, bonusCount2);
            writeIntValue(stream, bonusStep);
            writeIntValue(stream, cursorX);
            writeIntValue(stream, cursorY);
            for(int idx = 0; idx < fundsHistory.length; idx++)
                writeIntValue(stream, fundsHistory[idx]);

            for(int idx = 0; idx < colBuffer.length; idx++)
                writeIntValue(stream, colBuffer[idx]);

            // These two trail everything else; load() reads them last and passes them straight to
            // Engine.restoreState.
            writeIntValue(stream, activeRuleSet);
            writeIntValue(stream, curTeam);
            markOptionsLoaded();
        }
    }

    static final void playSfxSet()
    {
        changeState(30);
        changeState(51);
        changeState(135);
    }

    static final void resetState()
    {
        needsRedraw = true;
        isWon = true;
        dirty = true;
        bonusItem = -1;
        // Clears any pressed-key state kept in GameScreen.
        GameScreen.pressedKeys = 0;
    }

    static final void cacheImage(int row, int col, String name)
    {
        // Each slot is loaded once; if loadTexture returns null the slot stays empty and the next
        // call tries again.
        if(menuItems2[row][col] == null)
            menuItems2[row][col] = GameScreen.loadTexture(name);
    }

    static final void updateHud(int from, int to) {
        if (to >= 160) {
            if (from < 160)
            {
                Engine.playTrack(0);
            }
            // A move from 162 to 161 starts track 0 again even though both states are at or above
            // 160.
            if (from == 162 && to == 161)
                Engine.playTrack(0);
        } else if (from >= 160 && to != 0 && GameScreen.soundEnabled)
            Engine.stopTrack(0);
        // This runs after the block above, so a move from 140 to 162 first starts track 0 and then
        // stops it when sound is on.
        if (from == 140 && to == 162 && GameScreen.soundEnabled)
            Engine.stopTrack(0);
    }

    static final void initStage()
    {
        changeState(30);
        // The menu is rebuilt with the single current stage as its only entry.
        menuEntries[0][0] = 1;
        menuEntries[0][1] = activeStage;
        menuSize = 1;
        cycleMenuSelection(0);
        switchState(unitStats[activeStage][0], unitStats[activeStage][1], true);
    }

    static final void advanceStage()
    {
        if(tutorialActive)
            tryUnlock(27);
        if(celebrityTimerState == 155)
        {
            activeStage = selectedItem;
            changeState(30);
        } else
        {
            changeState(81);
        }
        // The offset is computed after activeStage may have been replaced by selectedItem. For
        // example, cursor 3 with unitStats[activeStage][35] of 4 gives 1.
        int offset = (cursor + 2) - unitStats[activeStage][35];
        finishRecord(activeStage, unitStats[activeStage][21], offset);
        changeState(30);
    }

    static final void exitStage()
    {
        if(celebrityTimerState == 140)
            GameScreen.frameDone = true;
        // Defaults of -1 for both apply unless the state is 151, which passes direction 1 and the
        // selected item.
        int dir = -1;
        int item = -1;
        if(celebrityTimerState == 151)
        {
            dir = 1;
            item = selectedItem;
        }
        buildMenu(item, dir);
        bonusItem = -1;
    }

    static final void finishStage()
    {
        // On failure the state switches to (0, 0) and nothing is saved.
        if(spawnObject(pendingEvent, MODE_NONE, Screen.levelSizes[pendingEvent][0], Screen.levelSizes[pendingEvent][1], true, true))
        {
            if(MODE_NONE == 3)
                unlockItem(8);
            // Only events 9, 0 and 2 restore the stored rule set and team.
            if(pendingEvent == 9 || pendingEvent == 0 || pendingEvent == 2)
                switchState(activeRuleSet, curTeam, false);
            refreshLabels();
            changeState(30);
            // Mode 0 selects the full game-state record in save().
            setModeAndOpen(0, "8bithospv14");
        } else
        {
            switchState(0, 0, false);
            changeState(30);
        }
    }

    static final void selectCharacter()
    {
        activeStage = paletteData[cursor];
        // The defaults are written on every call so a swapped order from an earlier selection
        // never carries over.
        characterIds[0] = 107;
        characterIds[1] = 178;
        characterIds[2] = 126;
        characterIds[3] = 125;
        if(hasValidItem(activeStage))
        {
            characterIds[0] = 178;
            characterIds[1] = 107;
            characterIds[2] = 126;
            characterIds[3] = 125;
        }
        Engine.selectStage(activeStage);
        cursorRow2 = 0;
        // The unlock is tried only for stage 0 in the tutorial once flag 17 is set, and state 84
        // follows only if tryUnlock succeeds.
        if(tutorialActive && activeStage == 0 && tutorialFlags[17] && tryUnlock(18))
        {
            changeState(84);
        }
    }

    static final void prepareLevelLayout() {
        // The first entry of the current card picks the animTable row; entryIndexes[cursor] picks
        // the column.
        int entry = cardData[activeRuleSet][curTeam][0];
        pendingEvent = animTable[entry][entryIndexes[cursor]];
        // MODE_NONE is set to 1 only when the bit test passes and is never reset here, so an
        // earlier value stays otherwise.
        if (testBit(pendingEvent, randomSeed))
            MODE_NONE = 1;
        changeState(32);
    }
}
