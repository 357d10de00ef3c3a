package MILE;

import javax.microedition.rms.RecordStore;

final class Game {

    static int[] budgetLimits = null;

    static int[] bufferA = null;

    static int[] bufferB = null;

    static int[] problemTypes = null;

    static BitmapFont font = null;

    static int[] freeSlots = null;

    static boolean optionsLoaded;

    static String[][] labels = (String[][]) null;

    static String[][] messages = (String[][]) null;

    static char keyChar;

    static Picture[][] menuItems2 = { null, null, null, null, null };

    static int[] bedOrder = null;

    /** [floor][room][field] */
    static int[][][] cardData = (int[][][]) null;

    static int floorCount;

    static int[] roomRates = null;

    static int[][] frameTable = (int[][]) null;

    static int randomSeed = 1067433557;

    static int pendingEvent = 0;

    static int[][] incomeCoefficients = (int[][]) null;

    static int[][] gridMap = (int[][]) null;

    static int[][] unitStats = (int[][]) null;

    static int clearedRows = 0;

    static int activeCount2 = 0;

    static int departures = 0;

    static int itemLimit = 0;

    static int[][] cellGrid = new int[3][7];

    static int elapsedTime;

    static int[][] patients = (int[][]) null;

    static final int[] staffCountPerLevel = { 1, 4, 5, 9, 12, 15, 18, 21, 24, 27, 29, 32 };

    static int currentLevel = 0;

    /**
     * These are the year-end thresholds by currentLevel; a settled balance at or below the entry
     * leads to state 34.
     */
    static final int[] damageTable = { -10000, -10000, -10000, -10000, -10000, -20000, -20000, -20000, -20000, -30000, -30000, -40000, -40000 };

    static int[] hitBuffer = null;

    static int[][] bossMap = (int[][]) null;

    static int[][] diagnosisRules = (int[][]) null;

    static int[][] itemMap = (int[][]) null;

    static int patientCount = 0;

    static int comboCount = 0;

    static int alarmTimer = 0;

    static int cameraX = 0;

    static int cameraY = 0;

    static int ammoCount2 = 0;

    static int itemCount = 0;

    static int rangeCount = 0;

    static int currentRange = 0;

    static int activeCount = 0;

    static int airTime = 0;

    static int groundTime = 0;

    static int jumpCount = 0;

    static int coinCount = 0;

    static int gemCount = 0;

    static int alertCount = 0;

    static int animStep = 0;

    static int cameraY2 = 0;

    static int activeItem = -1;

    static int totalScore = 0;

    static int adjustY = 0;

    static int bonusRate = 0;

    static int[][] arrivalCounts = (int[][]) null;

    static int cursorOffset = 0;

    static int celebrityTimerState = -1;

    static boolean furnitureFlag = false;

    static int flashTimer = 0;

    static boolean needsRedraw = false;

    static boolean inputLocked = false;

    static int cursorRow2 = 0;

    static boolean cancelFlag = false;

    static int bottomMargin = 0;

    static int difficultyLevel = 0;

    static String[][] helpText = (String[][]) null;

    static int musicVolume = 0;

    static int clockMinute = 0;

    static int clockDay = 0;

    static int clockMonth = 0;

    static int difficulty = 1;

    static int bonusTimer2 = 0;

    static int bonusCount2 = 0;

    static int bonusStep = 0;

    static int bestTime2 = 0;

    static int cheatFlags = 0;

    /**
     * These are the last 12 period balances, oldest first, with the newest at the end.
     */
    static int[] fundsHistory = new int[12];

    static int[] colBuffer = new int[12];

    static int cursorX = 0;

    static int cursorY = 0;

    static final int[] animX = new int[32];

    static final int[] animY = new int[32];

    static final int[] hitX = new int[6];

    static final int[] hitY = new int[6];

    static boolean helpPending = false;

    static boolean hasAlert = false;

    static int clearedRowsTotal = 0;

    static int eventCount = 0;

    static int[] eventLog = null;

    static boolean[] actionFlags = new boolean[10];

    static int savedKey = 0;

    static StringBuffer[] messageBuffers = new StringBuffer[2];

    static boolean tutorialActive = true;

    static final boolean[] activeFlags = new boolean[2];

    static boolean[] tutorialFlags = null;

    static int dialogLines = 0;

    static int dialogIndex = 0;

    static int bombTimer = 0;

    static int menuX = 0;

    static int menuY = 0;

    static int menuLength = 0;

    static int[] menuItems = null;

    static int[][] animTable2 = (int[][]) null;

    static int animFrame = 0;

    static int animRow = 0;

    static int[][] spriteRows = (int[][]) null;

    static boolean[] diagnosedFlags = new boolean[32];

    static int listCount2 = 0;

    static int listStart = 0;

    static int freeCapacity = 0;

    static int activeEvents = 0;

    static int eventCount2 = 0;

    static final void updateStaffAndProblems() {
        // This is the net balance for the period: total income minus total spending.
        int balance = (bonusCount2 - bonusStep);
        // At most 2 problems may be open, 3 from difficulty 16, and 5 from difficulty 30.
        int maxProblems = 2;
        if (difficulty >= 16) {
            maxProblems = 3;
        }
        if (difficulty >= 30) {
            maxProblems = 5;
        }
        for (int slot = 0; slot < clearedRowsTotal; slot++) {
            actionFlags[slot] = true;
        }
        elapsedTime = 0;
        clearedRows++;
        // The graph range is at least -2000..2000 and widens to cover the new balance and every
        // kept value. A balance of 500 with a kept value of -3000 gives -3000..2000.
        cursorX = Math.min( -2000, balance );
        cursorY = Math.max( 2000, balance );
        // Shift the 12-entry window one place left, dropping the oldest value. Each kept value is
        // checked against the range as it moves.
        for (int slot = 0; slot < fundsHistory.length - 1; slot++) {
            fundsHistory[slot] = fundsHistory[slot + 1];
            if (fundsHistory[slot] < cursorX) {
                cursorX = fundsHistory[slot];
            }
            if (fundsHistory[slot] > cursorY) {
                cursorY = fundsHistory[slot];
            }
        }
        fundsHistory[fundsHistory.length - 1] = balance;
        for (int slot = 0; slot < colBuffer.length - 1; slot++) {
            colBuffer[slot] = colBuffer[slot + 1];
        }
        colBuffer[colBuffer.length - 1] = totalScore;
        // Copy this period's counters into the previous-period arrays before they are reset for
        // the new period.
        for (int slot = 0; slot < hitX.length; slot++) {
            hitY[slot] = hitX[slot];
        }
        for (int slot = 0; slot < animX.length; slot++) {
            animY[slot] = animX[slot];
        }
        comboCount = 0;
        rangeCount = 0;
        currentRange = alarmTimer = cameraX = cameraY = ammoCount2 = 0;
        // arrivalCounts must have at least 32 rows of 8 fields.
        for (int slot = 0; slot < 32; slot++) {
            for (int cell = 0; cell < 8; cell++) {
                arrivalCounts[slot][cell] = 0;
            }
        }
        helpPending = false;
        System.out.println( "updating joy and problems.\nnumStaff:" + itemLimit + "\nnumExistingProblems:" + activeCount2 + "\nmaxProblems:" + maxProblems );
        int staff = 0;
        while (staff < itemLimit) {
            unitStats[staff][68] = 0;
            // Field 70 counts up once per pass and stops at 20000.
            if (unitStats[staff][70] < 20000) {
                unitStats[staff][70]++;
            }
            if (unitStats[staff][21] == 3 && unitStats[staff][6] != -1) {
                unitStats[staff][6] = -1;
                startAction( unitStats[staff], 1 );
            }
            if (unitStats[staff][67] == 0) {
                unitStats[staff][40] += unitStats[staff][41];
                updateScore( staff );
                // Health drops only for assigned staff whose field 59 is under the last
                // budgetLimits entry. Field 68 was zeroed above, so its test passes unless a call
                // in between raised it.
                if (isAssigned( staff ) && unitStats[staff][59] < budgetLimits[budgetLimits.length - 1] && unitStats[staff][68] <= 0) {
                    unitStats[staff][68] = 0;
                    subtractHealth( staff, problemTypes[unitStats[staff][69]] );
                }
                // Staff whose field 38 falls to -200 or lower leave, with an alert queued first if
                // a message slot is free.
                if (unitStats[staff][38] <= -200) {
                    // both branches go back to the loop test without advancing the index
                    if (tutorialActive && !tutorialFlags[20]) {
                        continue;
                    }
                    if (canSendMessage( 0x80 )) {
                        // Each message takes two eventLog entries, the staff's fields 31 and 32.
                        eventLog[eventCount++] = unitStats[staff][31];
                        eventLog[eventCount++] = unitStats[staff][32];
                        hasAlert = true;
                    }
                    removeStaff( staff );
                    continue;
                }
                int spare1 = 0;
                int spare2 = 0;
                // New problems start only below the cap and while departures is under 1.
                // Departures rises with the first problem, so one call starts at most one problem.
                if (( activeCount2 < maxProblems) && departures < 1) {
                    if (unitStats[staff][69] < 4 && unitStats[staff][43] >= 0) {
                        if (unitStats[staff][44] > 0) {
                            unitStats[staff][44]--;
                            // The wait has run out. It is set to 1 to mean ready, and the tutorial
                            // may raise it to 2 to hold it for this pass.
                            if (unitStats[staff][44] <= 0) {
                                unitStats[staff][44] = 1;
                                if (tutorialActive) {
                                    if (!tutorialFlags[20]) {
                                        unitStats[staff][44] = 2;
                                        if (staff == 0 && !tutorialFlags[0x10] && !activeFlags[0] && bombTimer == 0 && tryUnlock( 0x10 )) {
                                            bombTimer++;
                                            unitStats[staff][44] = 1;
                                        }
                                    }
                                    else if (dialogLines == 0) {
                                        unitStats[staff][44] = 2;
                                        if (staff == 2 && dialogIndex == 0) {
                                            dialogIndex = 1;
                                            unitStats[staff][44] = 1;
                                        }
                                    }
                                }
                                // A ready timer starts a problem only if the message can be sent.
                                // Otherwise it stays at 1 and is tried again on the next pass. A
                                // held timer of 2 is stored back as 1, so it fires on the first
                                // pass after the hold ends.
                                if (unitStats[staff][44] <= 1) {
                                    if (canSendMessage( 0x200 )) {
                                        System.out.println( "problem message added" );
                                        eventLog[eventCount++] = unitStats[staff][31];
                                        eventLog[eventCount++] = unitStats[staff][32];
                                        activeCount2++;
                                        departures++;
                                        // clearedRows counts the passes since the last problem
                                        // started, since every call adds one.
                                        clearedRows = 0;
                                        unitStats[staff][44] = 0;
                                        hasAlert = true;
                                    }
                                }
                                else {
                                    unitStats[staff][44] = 1;
                                }
                            }
                        }
                    }
                }
            }
            staff++;
        }
        // Once the cap is reached, every waiting timer gets a fresh wait from field 43. The
        // exceptions are the timers the tutorial holds: staff 2 before the first dialog, and staff
        // 0 before tutorial flag 20.
        if( (( activeCount2 >= maxProblems) || departures >= 1)) {		// already too many problems
            for (int s = 0; s < itemLimit; s++) {
                if (unitStats[s][44] > 0) {
                    if (!tutorialActive || ((dialogLines != 0 || s != 2) && (tutorialFlags[20] || s != 0))) {
                        unitStats[s][44] = Gui.computeWaitTime(unitStats[s][43]);
                    }
                }
            }
        }
        eventCount2 = activeEvents = 0;
    }

    /**
     * Helper: append date/time to textBuffer for status bar.
     */
    static final void appendDateTime() {
        // Pad to two digits, so day 7 prints as 07. Appending the int 0 gives the same digit as
        // the char.
        if (clockDay < 10) {
            Renderer.textBuffer.append( '0' );
        }
        Renderer.textBuffer.append( clockDay );
        Renderer.textBuffer.append( ' ' );
        // clockMonth is 1-based.
        Renderer.textBuffer.append( labels[131][clockMonth - 1] );
        Renderer.textBuffer.append( ' ' );
        if (clockMinute < 10) {
            Renderer.textBuffer.append( 0 );
        }
        Renderer.textBuffer.append( clockMinute );
        Renderer.textBuffer.append( ':' );
        if (musicVolume < 10) {
            Renderer.textBuffer.append( 0 );
        }
        Renderer.textBuffer.append( musicVolume );
    }

    /**
     * Shows date/time status bar below game screen.
     */
    static final void showDateBanner() {
        Renderer.textBuffer.setLength( 0 );
        appendDateTime();
        selectFont( 1 );
        Renderer.measureText( font );
        BitmapFont.style = 1;
        // The text is anchored at x 120, with its bottom 2 pixels above the screen edge.
        Renderer.drawText(font, 120, Renderer.screenHeight - 2 - font.height );
    }

    /**
     * Ends the day once the clock reaches 21. Returns true if triggered.
     */
    static final boolean checkYearEnd() {
        // States 0x57 and 34 are the two results of settling, so a day that is already settled is
        // never settled again.
        if (celebrityTimerState == 0x57) {
            return false;
        }
        if (celebrityTimerState == 34) {
            return false;
        }
        if (clockMinute >= 21) {
            // Settle first so that the threshold test sees the final balance.
            settleFunds();
            // Keep the state to return to; the summary screen restores it when its last page is
            // confirmed.
            savedKey = celebrityTimerState;
            // The threshold comes from damageTable by level. At level 0, a balance of -10000 or
            // lower gives state 34.
            if (bonusTimer2 <= damageTable[currentLevel]) {
                changeState( 34 );
            }
            else {
                Gui.setPhase(2);
                celebrityTimerState = 0x57;
                buildMenuItems();
            }
            return true;
        }
        return false;
    }

    /**
     * Centers a title full-screen image and optionally draws.
     */
    static final void centerTitleImage(boolean draw) {
        // Center the image in the 240-pixel-wide layout; an image 200 wide sits at x 20.
        menuX = (240 - menuItems2[0][12].width) >> 1;
        menuY = 0;
        if (draw) {
            Renderer.drawTexture(menuItems2[0][12], menuX, menuY);
        }
    }

    /**
     * Displays the title screen with background image and options.
     */
    static final void showTitleScreen() {
        selectFont(1);
        int unused1 = 0;
        centerTitleImage( true );
        int unused2 = 0;
        int menuYLocal = menuY;
        menuYLocal += 185;
        BitmapFont.style = 0;
        Gui.drawWrappedText( messages[153], 0, messages[153].length, 30, menuYLocal, 180, font.height, 0 );
        drawFrame( 5, -1 );
        if (hasKeyFlag( 65584 )) {
            celebrityTimerState = 0x5F;
        }
    }

    static final void deleteSaveData() {
        // The flags are reset only when deletion succeeds; a failure, including a store that does
        // not exist, leaves them unchanged.
        try {
            RecordStore.deleteRecordStore( "8bithospv14" );
            optionsLoaded = false;
            setSubmenuLocked( false );
        }
        catch (Exception e1) {
        }

    }

    static final void buildMenuItems() {
        // freeCapacity is groundTime less the activeCount, airTime and cameraY amounts.
        freeCapacity = groundTime - activeCount - airTime - cameraY;
        for (int slot = 0; slot < menuItems.length; slot++) {
            menuItems[slot] = -1;
        }
        cursorRow2 = 0;
        menuLength = 0;
        menuItems[menuLength++] = 48;
        animFrame = 0;
        listCount2 = 0;
        // animRow keeps the index of the first 152 page, so a cursor position maps back to an
        // animTable2 row.
        animRow = menuLength;
        for (int row = 0; row < animTable2.length; row++) {
            for (int col = 0; col < animTable2[row].length; col++) {
                animTable2[row][col] = -1;
            }
        }
        int idx = 0;
        // Types whose arrivalCounts field 7 is 1 fill animTable2 row by row, and each new row adds
        // a 152 page. With rows of 5, seven types fill two rows and add two pages. animTable2 must
        // have room for every such type.
        for (int type = 0; type < 32; type++) {
            if (arrivalCounts[type][7] == 1) {
                int row = idx / animTable2[0].length;
                int col = idx % animTable2[0].length;
                animTable2[row][col] = type;
                if (col == 0) {
                    menuItems[menuLength] = 152;
                    animFrame++;
                    menuLength++;
                }
                idx++;
            }
        }
        menuLength = buildStaffEntries(true, menuLength);
        // The last two pages are always the -1 and -2 pages.
        menuItems[menuLength++] = -1;
        menuItems[menuLength++] = -2;
        if (celebrityTimerState == 87) {
            menuLength = appendMenuEntries( menuLength, menuItems, animX, true );
        }
        cursorRow2 = 0;
        tickPatients( true );
    }

    static final int buildStaffEntries(boolean flag, int start) {
        listCount2 = 0;
        for (int row = 0; row < spriteRows.length; row++) {
            for (int col = 0; col < spriteRows[row].length; col++) {
                spriteRows[row][col] = -1;
            }
        }
        // listStart keeps the index of the first 164 page, so a cursor position maps back to a
        // spriteRows row.
        listStart = start;
        int idx = 0;
        // Only the first staffCountPerLevel[currentLevel] types are listed. That table has 12
        // entries, so currentLevel must stay in 0..11.
        for (int type = 0; type < staffCountPerLevel[currentLevel]; type++) {
            // With flag set, types whose field 7 is 0 are skipped.
            if (flag && arrivalCounts[type][7] == 0) {
                continue;
            }
            int row = idx / spriteRows[0].length;
            int col = idx % spriteRows[0].length;
            spriteRows[row][col] = type;
            if (col == 0) {
                menuItems[start] = 164;
                start++;
                listCount2++;
            }
            idx++;
        }
        return start;
    }

    static final void drawProblemDetails() {
        int x1 = menuX;
        x1 += 32;
        int y1 = menuY + 89;
        Renderer.textBuffer.setLength( 0 );
        Renderer.textBuffer.append( labels[164][0] );
        Renderer.drawText( font, x1, y1 );
        y1 += 21;
        // This is valid only while the cursor is on a 164 page; cursorRow2 - listStart picks that
        // page's row of spriteRows.
        for (int slot = 0; slot < spriteRows[cursorRow2 - listStart].length; slot++) {
            int entry;
            if ((entry = spriteRows[cursorRow2 - listStart][slot]) == -1) {
                y1 = Gui.drawTextBlock( messages[0x61], x1, menuY + 159, 14 );
                y1 += 14;
            }
            else {
                int kind = diagnosisRules[entry][1];
                int group = diagnosisRules[entry][0];
                int typeIdx = itemMap[entry][1];
                // The level is shown 1-based.
                int rangeLvl = GameData.typeLevels[typeIdx] + 1;
                int icon;
                if ((icon = hitBuffer[entry]) != -1) {
                    int iconKind = 3;
                    if (bossMap[entry][0] == 1) {
                        iconKind = 5;
                    }
                    y1 = Gui.drawTypeIcon( iconKind, icon, -1, y1, -1, 0, true );
                }
                int rem;
                // Snap y1 up to the next 14-pixel line, measured from menuY+89. A remainder over 7
                // adds one more line. An offset of 33 goes to 42; an offset of 38 goes to 42 and
                // then to 56.
                if ((rem = (y1 - (menuY + 89)) % 14) != 0) {
                    y1 += 14 - rem;
                }
                if (rem > 7) {
                    y1 += 14;
                }
                Renderer.textBuffer.setLength( 0 );
                Renderer.textBuffer.append( labels[0x55][entry] );
                Renderer.drawText( font, x1, y1 );
                y1 += 14;
                Renderer.textBuffer.setLength( 0 );
                Renderer.textBuffer.append( messages[0x9D][0] );
                Renderer.textBuffer.append( ':' );
                Renderer.drawText( font, x1, y1 );
                y1 += 14;
                Renderer.textBuffer.setLength( 0 );
                // Group numbers are 1-based here.
                Renderer.textBuffer.append( labels[0xC1][group - 1] );
                Renderer.textBuffer.append( labels[GameData.labelRows[kind]][0] );
                Renderer.drawText( font, x1, y1 );
                y1 += 14;
                Renderer.textBuffer.setLength( 0 );
                Renderer.textBuffer.append( messages[0x9E][0] );
                Renderer.textBuffer.append( ':' );
                Renderer.drawText( font, x1, y1 );
                y1 += 14;
                if (diagnosedFlags[entry]) {
                    Renderer.textBuffer.setLength( 0 );
                    Renderer.textBuffer.append( labels[GameData.labelRows[typeIdx]][0] );
                    Renderer.textBuffer.append( '(' );
                    Renderer.textBuffer.append( labels[0x8B][0] );
                    Renderer.textBuffer.append( rangeLvl );
                    Renderer.textBuffer.append( ')' );
                    Renderer.drawText( font, x1, y1 );
                    y1 += 28;
                }
                else {
                    for (int line = 0; line < messages[ 0x33].length; line++) {
                        Renderer.textBuffer.setLength( 0 );
                        Renderer.textBuffer.append( messages[ 0x33][line] );
                        Renderer.drawText( font, x1, y1 );
                        y1 += 14;
                    }
                    y1 += 14;
                }
            }
        }
    }

    static final void drawSummaryScreen() {
        int savedCount = menuLength;
        int funds = activeCount;
        int bonus = airTime;
        int spent = cameraY;
        int target = ammoCount2;
        if (celebrityTimerState == 87) {
            // In state 87, target is what remains of groundTime, so spent + target equals
            // groundTime.
            target = groundTime - spent;
        }
        Renderer.textBuffer.setLength( 0 );
        Renderer.textBuffer.append( messages[ 0x25][0] );
        Renderer.textBuffer.append( ' ' );
        Renderer.textBuffer.append( difficulty );
        Gui.drawGraphPanel( menuItems, savedCount );
        int menuX1 = menuX;
        menuX1 += 32;
        int rowY = menuY + 117;
        if (menuItems[cursorRow2] == -1) {
            int y1 = menuY + 89;
            int mode = 0;
            // The mode is 1 when spending exceeds income, 2 when income exceeds spending, and 0
            // when they match.
            if (bonusCount2 < bonusStep) {
                mode = 1;
            }
            if (bonusCount2 > bonusStep) {
                mode = 2;
            }
            rowY = Gui.drawWrappedText( messages[ 0x65], mode, 1, menuX1, y1, 180, 14, 0 );
            rowY += 28;
            drawCharLabel( 0x66, keyChar, bonusCount2, menuX1, rowY );
            rowY += 28;
            drawCharLabel( 0x67, keyChar, bonusStep, menuX1, rowY );
            rowY += 28;
            drawCharLabel( 0x68, keyChar, bonusTimer2, menuX1, rowY );
        }
        if (menuItems[cursorRow2] == -2) {
            int y1 = menuY + 89;
            y1 = Gui.drawTextBlock( messages[ 0x8D], menuX1, y1, 14 );
            BitmapFont.style = 2;
            Renderer.textBuffer.setLength( 0 );
            Renderer.textBuffer.append( groundTime );
            Renderer.drawText( font, menuX + 212, y1 );
            BitmapFont.style = 0;
            y1 += 28;
            messageBuffers[1].setLength( 0 );
            messageBuffers[1].append( spent );
            messageBuffers[1].append( '/' );
            messageBuffers[1].append( spent + target );
            drawTextLine( messages[ 0x6C][0], menuX1, y1 );
            y1 += 28;
            y1 = Gui.drawTextBlock( messages[ 0x8E], menuX1, y1, 14 );
            BitmapFont.style = 2;
            Renderer.textBuffer.setLength( 0 );
            Renderer.textBuffer.append( target );
            Renderer.textBuffer.append( '/' );
            Renderer.textBuffer.append( spent + target );
            Renderer.drawText( font, menuX + 212, y1 );
            BitmapFont.style = 0;
            y1 += 28;
            y1 = Gui.drawTextBlock( messages[ 0x95], menuX1, y1, 14 );
            BitmapFont.style = 2;
            Renderer.textBuffer.setLength( 0 );
            Renderer.textBuffer.append( freeCapacity );
            Renderer.drawText( font, menuX + 212, y1 );
            BitmapFont.style = 0;
            y1 += 28;
            y1 = Gui.drawTextBlock( messages[ 0xA8], menuX1, y1, 14 );
            BitmapFont.style = 2;
            Renderer.textBuffer.setLength( 0 );
            Renderer.textBuffer.append( funds );
            Renderer.drawText( font, menuX + 212, y1 );
            BitmapFont.style = 0;
            // Levels 4 and 5 use half the usual gap before the last line.
            if (difficultyLevel == 4 || difficultyLevel == 5) {
                y1 += 14;
            }
            if (difficultyLevel != 4 && difficultyLevel != 5) {
                y1 += 28;
            }
            rowY = Gui.drawTextBlock( messages[ 0xA9], menuX1, y1, 14 );
            BitmapFont.style = 2;
            Renderer.textBuffer.setLength( 0 );
            Renderer.textBuffer.append( bonus );
            Renderer.drawText( font, menuX + 212, rowY );
            BitmapFont.style = 0;
            rowY += 28;
        }
        if (menuItems[cursorRow2] == 48) {
            drawSummary();
        }
        if (menuItems[cursorRow2] == 0x98) {
            for (int j = 0; j < animTable2[cursorRow2 - animRow].length; j++) {
                final int val;
                if ((val = animTable2[cursorRow2 - animRow][j]) == -1) {
                    break;
                }
                Renderer.textBuffer.setLength( 0 );
                Renderer.textBuffer.append( labels[0x55][val] );
                Renderer.drawText( font, menuX1, rowY );
                rowY += 14;
            }
        }
        if (menuItems[cursorRow2] == 164) {
            drawProblemDetails();
        }
        drawPageMarkers( menuX1, rowY, menuItems );
        if (hasKeyFlag( 32772 ) && cursorRow2 > 0) {
            cursorRow2--;
        }
        if (hasKeyFlag( 131080 ) && cursorRow2 < savedCount - 1) {
            cursorRow2++;
        }
        int frame = 28;
        // On the last page, confirm closes the summary; in state 87 it also restores the saved
        // state and starts the next day. On any other page, confirm moves to the next page.
        if (cursorRow2 == savedCount - 1) {
            frame = 5;
            if (hasKeyFlag( 65584 )) {
                needsRedraw = true;
                if (celebrityTimerState == 87) {
                    celebrityTimerState = savedKey;
                    resetState();
                    advanceDate();
                    clearRecords();
                    Gui.resetMenu();
                    resetRoomFlagsHelper();
                    resetStatsHelper();
                }
            }
        }
        else if (hasKeyFlag( 65584 )) {
            cursorRow2++;
        }
        drawFrame( frame, -1 );
    }

    static final void settleFunds() {
        computeTotalIncome();
        // Order matters. The income total is computed first, then bestTime2 and that total are
        // applied. bestTime2 is cleared so a later settlement cannot add it again.
        increaseFunds( bestTime2 );
        reduceFunds( cheatFlags, false );
        bestTime2 = 0;
    }

    static final int computeStaffIncome(int staff) {
        int type = unitStats[staff][21];
        // The result is base plus rate times the amount by which fields 62 and 35 exceed the
        // type's gridMap value. Base 100, rate 5 and 12 against 10 give 110. Below the gridMap
        // value the result falls under the base.
        return incomeCoefficients[type][0] + incomeCoefficients[type][1] * (unitStats[staff][62] + unitStats[staff][35] - gridMap[type][2]);
    }

    static final void reduceFunds(int amount, boolean flag) {
        System.out.println( "reduceFunds: " + amount );
        bonusTimer2 -= amount;
        bonusStep += amount;
        // The unlock fires only when this call takes the balance from zero or more to below zero,
        // for example 300 minus 500. A balance that is already negative does not repeat it.
        if (bonusTimer2 < 0 && bonusTimer2 + amount >= 0) {
            tryUnlock( 0x1E );
        }
    }

    static final void increaseFunds(int amount) {
        System.out.println( "increaseFunds: " + amount );
        bonusTimer2 += amount;
        bonusCount2 += amount;
        // This is checked on every call while the balance is 500000 or more, not just when it
        // first crosses.
        if (bonusTimer2 >= 500000) {
            unlockItem( 5 );
        }
    }

    static final void computeTotalIncome() {
        cheatFlags = 0;
        hitX[4] = 0;
        // hitX[4] collects the total over all staff, and cheatFlags then takes that total.
        for (int staff = 0; staff < itemLimit; staff++) {
            hitX[4] += computeStaffIncome( staff );
        }
        cheatFlags += hitX[4];
    }

    static final void resetRoomFlags() {
        for (int floor = 0; floor < floorCount; floor++) {
            for (int room = 0; room < cardData[floor].length; room++) {
                cardData[floor][room][5] = 1;
            }
        }
    }

    /**
     * Searches rings of growing radius around (cx, cy) inside the room for a cell
     * with no object, staff member or patient and writes it to self[3..4].
     * If none is free, the least occupied cell seen is used instead.
     * Returns false only when no cell of the room was examined.
     */
    static final boolean findFreeSlot(int[] self, final int group, final int index, final int cx, final int cy, final int extraRows) {
        int radius = 0;
        int bestCount = -1;
        int bestX = -1;
        int bestY = -1;
        final int roomType = cardData[group][index][0];
        final int minY = frameTable[roomType][3];										// top of room
        final int minX = frameTable[roomType][2];												// left of room
        final int zeroOffset = 0;
        // This is the rightmost column at which something extraRows wide still fits in the room.
        final int maxX = frameTable[roomType][6] - 1 - frameTable[roomType][4] - (extraRows - 1);						// right of room (last col)
        final int zeroLimit = 0;
        // This is the last row above the bottom margin. A bottomMargin of 302 gives (302 - 62) /
        // 24 - 1 = 9.
        final int maxY = (bottomMargin - 14 - 48 - zeroLimit) / 24 - 1;	// bottom of room
        while (true) {
            int left = cx - radius;
            int top = cy - radius;
            int right = cx + radius;
            int bottom = cy + radius;
            // Stop only when the ring lies past every side of the room, so every cell of the room
            // has been on some ring.
            if (left < minX && right > maxX && top < minY && bottom > maxY) {
                // Every exit clears fields 17 and 18 along with setting the position.
                if (bestCount >= 0) {
                    self[3] = bestX;		// use least occupied x,y
                    self[4] = bestY;
                    self[17] = 0;
                    self[18] = 0;
                    return true;
                }
                self[3] = cx;
                self[4] = cy;
                self[17] = 0;
                self[18] = 0;
                return false;
            }
            // clamp to room bounds
            if (left < minX) {
                left = minX;
            }
            if (right > maxX) {
                right = maxX;
            }
            if (top < minY) {
                top = minY;
            }
            if (bottom > maxY) {
                bottom = maxY;
            }
            final int pad = 0;
            for (int y = top; y <= bottom; y++) {
                final int rowHits = 0;
                for (int x = left; x <= right; x++) {
                    int count = 0;
                    if (Renderer.abs( x - cx) == radius || Renderer.abs( y - cy) == radius)// only cells on the current ring
                    {
                        // Objects cover half-open rectangles: one at x 2 that is 2 wide covers
                        // columns 2 and 3 only.
                        for (int k = 0; k < cardData[group][index][1]; k++) {
                            final int spriteIndex = spriteOf(k, 0, group, index);
                            final int spriteX = spriteOf(k, 1, group, index);
                            final int spriteY = spriteOf(k, 2, group, index);
                            final int sprW = GameData.objectSizes[spriteIndex][3];
                            final int sprH = GameData.objectSizes[spriteIndex][4];

                            if (spriteY <= y && (spriteY + sprH) > y && spriteX <= x && (spriteX + sprW) > x) {
                                count++;
                            }
                        }
                        for (int k = 0; k < itemLimit; k++) {
                            // Entries are compared by reference, so the caller's own entry never
                            // counts against its current cell.
                            if (unitStats[k] != self	&& unitStats[k][0] == group && unitStats[k][1] == index
                                    && unitStats[k][3] == x && unitStats[k][4] == y) {
                                count++;
                            }
                        }
                        for (int k = 0; k < patientCount; k++) {
                            if (patients[k] != self && patients[k][0] == group && patients[k][1] == index
                                    && patients[k][3] == x && patients[k][4] == y) {
                                count++;
                            }
                        }
                        if (count == 0) {
                            self[3] = x;
                            self[4] = y;
                            self[17] = 0;
                            self[18] = 0;
                            return true;
                        }
                    }
                    if (bestCount == -1 || count < bestCount) {
                        bestCount = count;
                        bestX = x;
                        bestY = y;
                    }
                }
            }

            radius++;
        }
    }

    /**
     * Adds an entry for the given bossMap row to cellGrid if fewer than three are queued.
     */
    static final boolean addPendingEntry(int bossIdx) {
        int level;
        // cellGrid has 3 rows, and elapsedTime counts the rows in use; updateStaffAndProblems sets
        // it back to 0.
        if (elapsedTime < 3) {
            if ((level = bossMap[bossIdx][1]) == 0) {
                int kind = bossMap[bossIdx][0];
                // level is 0 here, so the value is 643, or 385 when kind is 0.
                cellGrid[elapsedTime][4 ] = 5 * 128 + (2 + level) + 1;
                if (kind == 0) {
                    cellGrid[elapsedTime][4 ] = 0x180 + (0 + level) + 1;
                }
                cellGrid[elapsedTime][0] = 0;
                cellGrid[elapsedTime][1] = 6;
                cellGrid[elapsedTime][2] = 0;
                cellGrid[elapsedTime][3] = 0;
                cellGrid[elapsedTime][5] = 1;
                cellGrid[elapsedTime][6] = 0;
                elapsedTime++;
                return true;
            }
        }
        return false;
    }

}
