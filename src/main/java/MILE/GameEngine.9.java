package MILE;

/**
 * Shared static state and drawing for the record, finance and summary screens. Labels start at
 * menuX + 32, values right-align at menuX + 212, and rows step by 14 or 28 pixels.
 */
final class GameEngine {

    static int[] cursorStates = null;
    static BitmapFont font = null;
    static String[][] labels = (String[][]) null;
    static String[][] messages = (String[][]) null;
    static char keyChar;
    static int[] slotTable = null;
    static int locationLimit;
    static int[] indexTable = null;
    static int stepCount = 0;
    static int screenMode = 1;
    static int[][][] layoutTable = (int[][][]) null;
    static int[] statusLabelIds = null;
    static int[] iconIndex = null;
    static int[][] valueGrid = (int[][]) null;
    static int[][] unitStats = (int[][]) null;
    static int departures = 0;
    static int currentLevel = 0;
    static final int[] goldThresholds = {5000, 10000, 20000, 40000, 50000, 60000, 70000, 80000, 90000, 100000, 110000};
    static int bonusPoints = 0;
    static int[] enemyState = null;
    static int idleTicks = 0;
    static int itemCount = 0;
    static int armorLevel = 0;
    static int reservedCount = 0;
    static int savedCount = 0;
    static int activeCount = 0;
    static int airTime = 0;
    static int groundTime = 0;
    static int waitCount = 0;
    static int activeItem = -1;
    static int totalScore = 0;
    static int adjustY = 0;
    static final int[] bonusRates = {10, 20, 40, 60};
    static final int[] cashBreaks = {0, 15000, 30000, 50000};
    static int bonusRate = 0;
    static int celebrityTimerState = -1;
    static boolean furnitureFlag = false;
    static int cursorRow2 = 0;
    static boolean refreshFlag = false;
    static boolean activeFlag = false;
    static String pendingText = null;
    static int soundVolume = 0;
    static int musicVolume = 0;
    static int clockMinute = 0;
    static int clockDay = 0;
    static int clockMonth = 0;
    static int clockYear = 0;
    static int blinkTimer = 0;
    static int difficulty = 1;
    static int timeScale = 1;
    static int tickStep = 0;
    static boolean gameOverFlag = false;
    static int bonusCount2 = 0;
    static int bonusStep = 0;
    static int[] fundsHistory = new int[12];
    static int[] colBuffer = new int[12];
    static int graphMin = 0;
    static int graphMax = 0;
    static final int[] animX = new int[32];
    static final int[] animY = new int[32];
    static final int[] hitX = new int[6];
    static final int[] hitY = new int[6];
    static final int[] keyCodes = {160, 161, 160, 138, 162, 100};
    static int eventCount = 0;
    static int[] eventLog = null;
    static final int[] goldThresholdsAlt = {38980, 50000};
    static int gameMode;
    static int gameSubMode;
    static int activeStage = 0;
    static int lockFlagA = 0;
    static int lockFlagB = 0;
    static StringBuffer[] messageBuffers = new StringBuffer[2];
    static boolean tutorialActive = true;
    static final boolean[] activeFlags = new boolean[2];
    static final boolean[] pendingFlags = new boolean[2];
    static boolean[] tutorialFlags = null;
    static final int[] characterIds = {126, 125, 143, 107};
    static int menuX = 0;
    static int menuY = 0;
    static int[][] itemSlots = (int[][]) null;
    static int markerEnd = 0;
    static int[] scrollBuffer = new int[8];

    static final int drawItemRows(int[] states, int[] amounts, int[] prices, int x, int y, boolean withTotal) {
        if (states[cursorRow2] == 102 || states[cursorRow2] == 172) {
            if (cursorRow2 < markerEnd) {
                if (amounts[0] > 0) {
                    drawCharValue(labels[160][0], keyChar, amounts[0], x, y);
                    y += 28;
                }
            } else {
                // The empty message shows only on the first slot row, and only when its first
                // entry is -1.
                if (cursorRow2 == markerEnd && itemSlots[0][0] == -1) {
                    Screen.textBuffer.setLength(0);
                    Screen.textBuffer.append(messages[96][0]);
                    Screen.drawText(font, x, y);
                    y += 28;
                }
                int unusedCount = 0;
                int itemId;
                // A slot row ends at its first -1 or at its full length, whichever comes first.
                // Item ids index prices and enemyState.
                for (int idx = 0; idx < itemSlots[cursorRow2 - markerEnd].length && (itemId = itemSlots[cursorRow2 - markerEnd][idx]) != -1; idx++) {
                    Screen.textBuffer.setLength(0);
                    Screen.textBuffer.append(labels[85][itemId]);
                    Screen.drawText(font, x, y);
                    // Each item takes 42 pixels: the name, then quantity times price with the
                    // product right-aligned.
                    y += 14;
                    Screen.textBuffer.setLength(0);
                    Screen.textBuffer.append('(');
                    Screen.textBuffer.append(keyChar);
                    Screen.textBuffer.append(enemyState[itemId]);
                    Screen.textBuffer.append(" X ");
                    Screen.textBuffer.append(prices[itemId]);
                    Screen.textBuffer.append(')');
                    Screen.drawText(font, x, y);
                    BitmapFont.alignment = 2;
                    Screen.textBuffer.setLength(0);
                    Screen.textBuffer.append(keyChar);
                    Screen.textBuffer.append(prices[itemId] * enemyState[itemId]);
                    Screen.drawText(font, menuX + 180 + 32, y);
                    BitmapFont.alignment = 0;
                    y += 28;
                }
            }
        }
        if (states[cursorRow2] == 103 || states[cursorRow2] == 173) {
            if (withTotal) {
                computeTotalIncome();
            }
            int labelCount = 0;
            // Indices 1 to 5 of amounts pair with keyCodes[1..5] as label rows, while index 0
            // belongs to the 102/172 section. amounts therefore needs at least six entries.
            for (int idx = 1; idx <= 5; idx++) {
                if (amounts[idx] > 0) {
                    drawCharValue(labels[keyCodes[idx]][0], keyChar, amounts[idx], x, y);
                    y += 14;
                    labelCount++;
                }
            }
            if (labelCount == 0) {
                Screen.textBuffer.setLength(0);
                Screen.textBuffer.append(messages[96][0]);
                Screen.drawText(font, x, y);
                y += 28;
            }
        }
        return y;
    }

    static final void drawGraphPanel(int x, int y, int[] states) {
        if (states[cursorRow2] == 131) {
            Screen.fillRectClipped(menuX + 32, menuY + 117, 1, 126, 0xff000000);
            Screen.fillRectClipped(menuX + 32, menuY + 117 + 63, 168, 1, 0xff000000);
            int startX = menuX + 32;
            // The curve starts on the mid axis, not at the first value.
            int startY = menuY + 117 + 63;
            // There are twelve points, one per fundsHistory entry, 14 pixels apart, filling the
            // 168-pixel axis.
            for (int bar = 0; bar < 12; bar++) {
                int nextX;
                Screen.fillRectClipped(nextX = startX + 14, menuY + 117 + 63 - 5, 1, 5, 0xff000000);
                int value;
                if ((value = fundsHistory[bar]) < graphMin) {
                    value = graphMin;
                }
                if (value > graphMax) {
                    value = graphMax;
                }
                int span = value - graphMin;
                // graphMin maps to the bottom edge (menuY + 243) and graphMax to the top (menuY +
                // 117). graphMax must exceed graphMin or this divides by zero. Example: with
                // 0..1000, a value of 500 lands at menuY + 180, the mid axis.
                int nextY = menuY + 117 + 126 - span * 126 / (graphMax - graphMin);
                Screen.drawLine(startX, startY, nextX, nextY, 0xff0000);
                startX = nextX;
                startY = nextY;
            }
        }
        // This branch passes the Y arrays and skips the income recomputation that the default
        // branch asks for.
        if (celebrityTimerState == 80) {
            drawItemRows(states, hitY, animY, x, y, false);
            return;
        }
        drawItemRows(states, hitX, animX, x, y, true);
    }

    static final void drawSummary() {
        // This is read before updateScoreAndDifficulty, so any change that call makes to
        // scrollBuffer[4] is not shown here.
        int bonus = scrollBuffer[4];
        updateScoreAndDifficulty(false);
        int total;
        // total is the gain over the last colBuffer entry, and delta is that gain without the
        // bonus. Example: totalScore 12000, last entry 10000 and bonus 500 give "+1500".
        int delta = (total = totalScore - colBuffer[colBuffer.length - 1]) - bonus;
        int x = menuX + 32;
        int y = menuY + 117;
        BitmapFont.alignment = 0;
        int y1 = Widgets.drawWrappedText(messages[50], x, y, 14);
        Screen.textBuffer.setLength(0);
        // Only positives get a sign added, because append already writes the minus of a negative.
        if (delta > 0) {
            Screen.textBuffer.append('+');
        }
        Screen.textBuffer.append(delta);
        BitmapFont.alignment = 2;
        Screen.drawText(font, menuX + 180 + 32, y1);
        y1 += 28;
        BitmapFont.alignment = 0;
        int y2 = Widgets.drawWrappedText(messages[184], x, y1, 14);
        Screen.textBuffer.setLength(0);
        if (bonus < 0) {
            Screen.textBuffer.append('-');
        }
        if (bonus > 0) {
            Screen.textBuffer.append('+');
        }
        Screen.textBuffer.append(bonus);
        BitmapFont.alignment = 2;
        Screen.drawText(font, menuX + 180 + 32, y2);
        y2 += 28;
        BitmapFont.alignment = 0;
        int y3 = Widgets.drawWrappedText(messages[56], x, y2, 14);
        Screen.textBuffer.setLength(0);
        Screen.textBuffer.append(totalScore);
        BitmapFont.alignment = 2;
        Screen.drawText(font, menuX + 180 + 32, y3);
        y3 += 28;
        BitmapFont.alignment = 0;
        if (activeItem > 0) {
            int y4 = Widgets.drawWrappedTextBox(messages[111], 0, x, y3, 180);
            Screen.textBuffer.setLength(0);
            Screen.textBuffer.append(activeItem);
            Screen.textBuffer.append(' ');
            Screen.textBuffer.append(messages[110][0]);
            Screen.drawText(font, x, y4);
        }
    }

    static final void appendYearlyCost(int unit) {
        // Example: a daily cost of 20 gives 7300, printed as "7,300", and 5007 prints as "5,007".
        // Only one separator is written, so 1234567 prints as "1234,567".
        int cost = getDailyCost(unit) * 365;
        Screen.textBuffer.append(keyChar);
        if (cost >= 1000) {
            // thousands separator with zero-padded remainder
            Screen.textBuffer.append(cost / 1000);
            Screen.textBuffer.append(',');
            if ((cost %= 1000) < 100) {
                Screen.textBuffer.append('0');
            }
            if (cost < 10) {
                Screen.textBuffer.append('0');
            }
        }
        Screen.textBuffer.append(cost);
    }

    static final void scheduleUnit(int unit, int ignored, int periods) {
        // Floor and room are read before being replaced, because releaseSlot needs the old
        // location. A negative slot means none is held.
        int floor = unitStats[unit][0];
        int room = unitStats[unit][1];
        // periods are counted in half days (43200 seconds)
        unitStats[unit][67] = (periods + unitStats[unit][35] - 1) * 43200;
        unitStats[unit][64] += periods * 43200;
        int slot;
        if ((slot = unitStats[unit][7]) >= 0) {
            releaseSlot(floor, room, slot);
        }
        if (unitStats[unit][21] == 2) {
            unitStats[unit][6] = -1;
        }
        unitStats[unit][0] = 1;
        unitStats[unit][1] = 0;
        setUnitStatus(unitStats[unit], 5);
    }

    static final int rateStatus(int[] stats) {
        // This call is made only for its effect; the result depends on stats[38] alone.
        Widgets.applyRating(stats[29]);
        return classifyValue(stats[38]);
    }

    /**
     * A lower result means a higher value: 100 and up gives 0, 50..99 gives 1, -49..49 gives 2,
     * -99..-50 gives 3, and -100 and below gives 4.
     */
    static final int classifyValue(int value) {
        if (value <= -50) {
            if (value <= -100) {
                return 4;
            }
            return 3;
        }
        if (value >= 50) {
            if (value >= 100) {
                return 0;
            }
            return 1;
        }
        return 2;
    }

    static final void drawLabel(int labelIndex, int value, int x, int y) {
        drawCharValue(messages[labelIndex][0], ' ', value, x, y);
    }

    static final void drawCharLabel(int labelIndex, char c, int value, int x, int y) {
        drawCharValue(messages[labelIndex][0], c, value, x, y);
    }

    static final void drawCharValue(String text, char c, int value, int x, int y) {
        // messageBuffers starts with null entries, so messageBuffers[1] must be allocated before
        // the first call.
        messageBuffers[1].setLength(0);
        messageBuffers[1].append(c);
        messageBuffers[1].append(value);
        drawTextLine(text, x, y);
    }

    static final void drawKeyValue(String key, int value, int x, int y) {
        Screen.textBuffer.setLength(0);
        Screen.textBuffer.append(key);
        Screen.textBuffer.append(':');
        Screen.drawText(font, x, y);
        // The sprite frame is the value itself, centred on the text line.
        Widgets.drawSprite(0, 1, value, menuX + 180 + 32, y + (font.height >> 1));
    }

    /**
     * The value comes from messageBuffers[1], which the caller fills first, and is right-aligned
     * at menuX + 212. A null label draws only the value. Alignment is 0 on return.
     */
    static final void drawTextLine(String label, int x, int y) {
        if (label != null) {
            BitmapFont.alignment = 0;
            Screen.textBuffer.setLength(0);
            Screen.textBuffer.append(label);
            Screen.textBuffer.append(':');
            Screen.drawText(font, x, y);
        }
        BitmapFont.alignment = 2;
        Screen.textBuffer.setLength(0);
        Screen.textBuffer.append((Object) messageBuffers[1]);
        Screen.drawText(font, menuX + 180 + 32, y);
        BitmapFont.alignment = 0;
    }

    static final void drawRecordDetail(boolean showControls) {
        int itemIndex = getItemIndex(activeStage);
        int roomType = unitStats[activeStage][21];
        int icon = iconIndex[roomType];
        int count = characterIds.length;
        Screen.textBuffer.setLength(0);
        appendEntryNames(activeStage);
        Widgets.navigate(characterIds, count);
        int x = menuX + 32;
        int y = menuY + 117;
        if (characterIds[cursorRow2] == 125) {
            Screen.textBuffer.setLength(0);
            Screen.textBuffer.append(labels[icon][0]);
            Screen.drawText(font, x, y);
            y += 28;
            drawCharValue(messages[145][1], ' ', unitStats[activeStage][35], x, y);
            y += 28;
            y = Widgets.drawWrappedText(messages[124], x, y, 14);
            Screen.textBuffer.setLength(0);
            appendYearlyCost(activeStage);
            BitmapFont.alignment = 2;
            Screen.drawText(font, menuX + 180 + 32, y);
            BitmapFont.alignment = 0;
            y += 28;
            int field = unitStats[activeStage][5];
            messageBuffers[1].setLength(0);
            // Floor 0, room 33 replaces the status label with messages[147].
            if (unitStats[activeStage][0] == 0 && unitStats[activeStage][1] == 33) {
                messageBuffers[1].append(messages[147][0]);
            } else {
                messageBuffers[1].append(labels[statusLabelIds[field]][0]);
            }
            if (field == 5) {
                // remaining time rounded up to whole hours
                int value = unitStats[activeStage][67] / 3600;
                if (unitStats[activeStage][67] % 3600 > 0) {
                    value++;
                }
                messageBuffers[1].append(" (");
                messageBuffers[1].append(value);
                messageBuffers[1].append(' ');
                messageBuffers[1].append(labels[148][0]);
                messageBuffers[1].append(')');
            }
            drawTextLine(labels[27][0], x, y);
        }
        if (characterIds[cursorRow2] == 126) {
            int field = unitStats[activeStage][36];
            Screen.textBuffer.setLength(0);
            Screen.textBuffer.append(messages[42][0]);
            Screen.textBuffer.append(": ");
            Screen.drawText(font, x, y);
            y += 28;
            Screen.textBuffer.setLength(0);
            Screen.textBuffer.append(messages[43][field]);
            Screen.drawText(font, x, y);
            y += 28;
            Screen.textBuffer.setLength(0);
            Screen.textBuffer.append(labels[68][0]);
            Screen.textBuffer.append(": ");
            Screen.drawText(font, x, y);
            y += 28;
            BitmapFont.alignment = 0;
            int shown = 0;
            for (int slotIdx = 0; slotIdx < 2; slotIdx++) {
                int slotValue;
                if ((slotValue = unitStats[activeStage][45 + slotIdx]) >= 0) {
                    Widgets.drawWrappedTextBox(messages[0], slotValue, x, y, 180);
                    shown++;
                }
            }
            if (shown == 0) {
                Screen.textBuffer.setLength(0);
                Screen.textBuffer.append(messages[115][0]);
                Screen.drawText(font, 120, y);
                y += 14;
            }
            BitmapFont.alignment = 0;
        }
        if (characterIds[cursorRow2] == 178) {
            Screen.textBuffer.setLength(0);
            Screen.textBuffer.append(messages[178][0]);
            Screen.textBuffer.append(": ");
            Screen.drawText(font, x, y);
            if (itemIndex == -1) {
                BitmapFont.alignment = 2;
                Screen.textBuffer.setLength(0);
                Screen.textBuffer.append(messages[115][0]);
                Screen.drawText(font, menuX + 180 + 32, y);
                BitmapFont.alignment = 0;
                y += 28;
            } else {
                y += 14;
                y = Widgets.drawWrappedTextBox(messages[1], itemIndex, x, y, 180);
                y += 14;
            }
            if (isAssigned(activeStage)) {
                Screen.textBuffer.setLength(0);
                int labelIdx = 66;
                if (unitStats[activeStage][69] < 4) {
                    labelIdx = 121;
                }
                Screen.textBuffer.append(messages[labelIdx][0]);
                Screen.textBuffer.append(':');
                Screen.drawText(font, x, y);
                y += 14;
                Screen.textBuffer.setLength(0);
                appendEntryNames(getLinkedIndex(activeStage));
                Screen.drawText(font, x, y);
                y += 28;
            } else {
                messageBuffers[1].setLength(0);
                messageBuffers[1].append(messages[12][0]);
                drawTextLine(labels[27][0], x, y);
                y += 28;
            }
        }
        if (characterIds[cursorRow2] == 107) {
            drawLabel(110, unitStats[activeStage][38], x, y);
            y += 28;
            drawKeyValue(messages[148][0], computeRange(activeStage), x, y);
            y += 28;
            drawKeyValue(messages[107][0], rateStatus(unitStats[activeStage]), x, y);
            y += 28;
            int nextY = drawTypeRow(x, y, activeStage, true, true);
            if (hasValidItem(activeStage)) {
                Widgets.drawWrappedTextBox(messages[13], 0, x, nextY, 180);
            }
        }
        if (showControls) {
            int canTreat = 0;
            if (itemIndex >= 0 && tutorialActive && !tutorialFlags[19] && tutorialFlags[17] && !tutorialFlags[25]) {
                canTreat = 1;
            }
            resetRecordFlags(activeStage);
            if (lockFlagA == -1 && lockFlagB == -1) {
                drawFrame(-1, 6);
            } else {
                int frameArg = 12;
                // Outside canTreat the frame flashes, shown for 8 of every 16 frames; with
                // canTreat it stays on.
                if (tutorialActive && tutorialFlags[17] && !tutorialFlags[19] && ((Screen.frameCount & 0xf) > 7 || canTreat != 0)) {
                    frameArg = -1;
                }
                drawFrame(frameArg, 6);
            }
            if (canTreat != 0 && Screen.pressedKeys != 0) {
                // If the unlock fails, nothing else in this call runs, the cursor keys included.
                if (!tryUnlock(25)) {
                    return;
                }
                // Keys are cleared before the state change so this press is consumed here.
                eventLog[eventCount++] = itemIndex;
                Screen.pressedKeys = 0;
                changeState(84);
            }
            // The key checks form one chain, so a press that cannot move the cursor at an edge
            // does not fall through to the later keys.
            if (hasKeyFlag(32772)) {
                if (cursorRow2 > 0) {
                    cursorRow2--;
                    return;
                }
            } else if (hasKeyFlag(131080)) {
                if (cursorRow2 < count - 1) {
                    cursorRow2++;
                    return;
                }
            } else {
                if (hasKeyFlag(65584)) {
                    changeState(55);
                    return;
                }
                if (hasKeyFlag(64)) {
                    revertState();
                }
            }
        }
    }

    static final int drawTypeRow(int x, int y, int unit, boolean withLabel, boolean unusedFlag) {
        if (withLabel) {
            updateLevel(unit);
            int mask = unitStats[unit][54];
            int level = 4;
            if (isAssigned(unit)) {
                // Only masks 8, 16, 32 and 64 map to levels 3 down to 0; any other mask keeps
                // level 4.
                if (mask == 8) {
                    level = 3;
                }
                if (mask == 16) {
                    level = 2;
                }
                if (mask == 32) {
                    level = 1;
                }
                if (mask == 64) {
                    level = 0;
                }
                drawKeyValue(messages[143][0], level, x, y);
            } else {
                messageBuffers[1].setLength(0);
                messageBuffers[1].append(messages[115][0]);
                drawTextLine(messages[143][0], x, y);
            }
            y += 28;
        }
        return y;
    }

    static final void resetRecordFlags(int index) {
        lockFlagA = 0;
        lockFlagB = -1;
        // lockFlagA becomes -1 when the unit's floor is at or past locationLimit. lockFlagB is 56
        // only when [67] is 0, and -1 otherwise.
        if (unitStats[index][0] >= locationLimit) {
            lockFlagA = -1;
        }
        if (unitStats[index][67] == 0) {
            lockFlagB = 56;
        }
    }

    static final void resetGame() {
        blinkTimer = 0;
        gameOverFlag = false;
        difficulty = 1;
        // timeScale must be set before resetClock, because resetStats reads it to decide whether
        // to count thresholds and queue message 174.
        timeScale = tutorialActive ? -1 : 1;
        resetClock();
        clockDay = 1;
        clockMonth = 1;
        clockYear = 2007;
    }

    static final void resetClock() {
        soundVolume = 0;
        musicVolume = 0;
        clockMinute = 9;
        resetStats();
        cursorRow2 = 0;
    }

    static final void resetStats() {
        bonusRate = 0;
        // cashBreaks and bonusRates are parallel and ascending, and the last break reached wins.
        // Example: adjustY 35000 passes 0, 15000 and 30000, giving rate 40. A negative adjustY
        // leaves the rate at 0.
        for (int idx = 0; idx < cashBreaks.length; idx++) {
            if (adjustY >= cashBreaks[idx]) {
                bonusRate = bonusRates[idx];
            }
        }
        groundTime = 0;
        bonusPoints = 0;
        activeCount = 0;
        airTime = 0;
        itemCount = activeCount;
        armorLevel = airTime;
        bonusCount2 = 0;
        bonusStep = 0;
        for (int idx = 0; idx < 6; idx++) {
            hitX[idx] = 0;
        }
        for (int idx = 0; idx < 32; idx++) {
            animX[idx] = 0;
        }
        for (int idx = 0; idx < 8; idx++) {
            scrollBuffer[idx] = 0;
        }
        int timeFlag;
        // This is true only when timeScale is exactly 1: outside the tutorial, before advanceDate
        // has raised it.
        if ((timeFlag = timeScale == 1 ? 1 : 0) != 0) {
            countThresholds();
            queueMessage(174, true, false);
        }
        departures = 0;
        gameSubMode = 0;
        gameMode = 3;
        // gameMode ends up 3, 4 or 5. Example: adjustY 45000 passes only 38980 and gives 4.
        for (int idx = 0; idx < goldThresholdsAlt.length; idx++) {
            if (adjustY >= goldThresholdsAlt[idx]) {
                gameMode++;
            }
        }
    }

    static final void countThresholds() {
        currentLevel = 0;
        // goldThresholds must stay ascending. currentLevel counts the thresholds reached, 0 to 11;
        // adjustY 25000 gives 3.
        for (int idx = 0; idx < goldThresholds.length; idx++) {
            if (adjustY >= goldThresholds[idx]) {
                currentLevel++;
            }
        }
    }

    static final void advanceClock() {
        // gameOverFlag is cleared on every call and set only on the call that advances
        // clockMinute, so it is true for one call per carry.
        gameOverFlag = false;
        // Every early return in the tutorial block freezes the whole clock, blinkTimer included.
        if (tutorialActive) {
            if (activeFlags[0]) {
                return;
            }
            // While difficulty is still 1, once musicVolume passes 5 before clockMinute reaches
            // 14, the clock jumps straight to 14 with both lower counters zeroed.
            if (difficulty == 1 && clockMinute < 14 && musicVolume > 5) {
                soundVolume = 0;
                musicVolume = 0;
                clockMinute = 14;
                return;
            }
            if (difficulty == 2) {
                if (!tutorialFlags[19]) {
                    return;
                }
                if (tutorialFlags[20] && clockMinute < 17) {
                    clockMinute = 17;
                }
            }
            if (tutorialFlags[26] && !tutorialFlags[31]) {
                return;
            }
        }
        blinkTimer++;
        // tickStep units carry into musicVolume at 60, and musicVolume carries into clockMinute at
        // 60. Example: soundVolume 50 plus tickStep 20 raises musicVolume by 1 and leaves
        // soundVolume at 10. Through the division, a large tickStep can carry several at once.
        soundVolume += tickStep;
        if (soundVolume >= 60) {
            musicVolume += soundVolume / 60;
            soundVolume %= 60;
            if (musicVolume >= 60) {
                clockMinute += musicVolume / 60;
                musicVolume %= 60;
                gameOverFlag = true;
            }
        }
    }

    static final void advanceDate() {
        // difficulty and timeScale also count days. timeScale is left alone while below 1, so the
        // -1 set for the tutorial never reaches 1.
        clockDay++;
        difficulty++;
        if (timeScale >= 1) {
            timeScale++;
        }
        // months with 31 days
        if (clockDay == 32 && (1 << clockMonth & 0x15aa) != 0) {
            clockMonth++;
            clockDay = 1;
            if (clockMonth > 12) {
                clockMonth = 1;
                clockYear++;
            }
        }
        // months with 30 days
        if (clockDay == 31 && (1 << clockMonth & 0xa50) != 0) {
            clockMonth++;
            clockDay = 1;
        }
        // February, with a leap day every fourth year
        if (clockMonth == 2) {
            // lastDay is the first day past the month. 29 gives a 28-day February, and 30 gives a
            // 29-day one when the year is divisible by 4, with no century exception.
            int lastDay = 29;
            if ((clockYear & 3) == 0) {
                lastDay = 30;
            }
            if (clockDay == lastDay) {
                clockMonth = 3;
                clockDay = 1;
            }
        }
        updateStaffAndProblems();
    }
}
