package MILE;

final class GameEngine {
    static int[]        bufferA     = null;
    static final int[]  directionOffsets = {
        -2,
        0,
        2,
        3,
        4
    };
    static String[][]     labels      = (String[][]) null;
    static int[]       bedOrder    = null;
    static int[][][]   cardData    = (int[][][]) null;
    static int[]       freeSlots2  = null;
    static int          animStep2   = 0;
    static int[][]     frameTable  = (int[][]) null;
    static int          defaultSeed = 6307842;
    static int[][][]   cardLinks   = (int[][][]) null;
    static int          MODE_NONE   = 0;
    /**
     * These are field offsets in a KIND_SIX-int slot record: x, y, width, height, room kind, and
     * unit index (-1 when none). Every slot loop steps by KIND_SIX, so the offsets must stay
     * distinct and below it.
     */
    static int          SLOT_X      = 0;
    static int          modeIdle    = 1;
    static int          KIND_TWO    = 2;
    static int          KIND_THREE  = 3;
    static int          KIND_FOUR   = 4;
    static int          KIND_FIVE   = 5;
    static int          KIND_SIX    = 6;
    static int[][][]   cellQueues  = (int[][][]) null;
    static int[][]    unitStats   = (int[][]) null;
    static int[][]    queueFlags  = (int[][]) null;
    static int          itemLimit   = 0;
    static int[][]           cellGrid    = new int[3][7];
    static int          elapsedTime;
    static int          celebrityDay  = -1;
    static int          celebrityCounter = 0;
    static int[][]        patients    = (int[][]) null;
    /**
     * Indexed by currentLevel, which must stay below 12. The value minus one is the highest type
     * spawnPatient draws.
     */
    static final int[]  staffCountPerLevel = {
        1,
        4,
        5,
        9,
        12,
        15,
        18,
        21,
        24,
        27,
        29,
        32
    };
    static int          currentLevel  = 0;
    static int          bonusPoints = 0;
    static int[][]    bossMap     = (int[][]) null;
    static int[][]   diagnosisRules = (int[][]) null;
    static int[][]    itemMap     = (int[][]) null;
    static int[] enemyState  = null;
    static int          patientCount = 0;
    static int          alarmTimer  = 0;
    static int          cameraX     = 0;
    static int          cameraY     = 0;
    static int          cureCount   = 0;
    static int          ammoCount2  = 0;
    static int          itemCount   = 0;
    static int          armorLevel  = 0;
    static int          stageCounter = 0;
    static int          activeCount = 0;
    static int          airTime     = 0;
    static int          groundTime  = 0;
    static int          jumpCount   = 0;
    static int          animStep    = 0;
    static int          bonusRate   = 0;
    static int[][]              arrivalCounts = (int[][]) null;
    static int          cursorOffset = 0;
    static int          celebrityTimerState  = -1;
    static boolean          furnitureFlag  = false;
    static int          fadeTimer   = 0;
    static int          dirtyFlag  = 0;
    static boolean     animating   = false;
    static int[][][]   furnitureGrid = (int[][][]) null;
    static int          camX        = 0;
    static int          camY        = 0;
    static int          hudHealth   = 0;
    static int          hudArmor   = 0;
    static int          hudAmmo    = 0;
    static int[] highScores  = null;
    static int          clockMinute    = 0;
    static int          timeScale    = 1;
    static int          tickStep    = 0;
    static int          frameDelay   = 0;
    static int          bestTime2      = 0;
    static final int[]  animX      = new int[32];
    static int          activeRuleSet        = 0;
    static int          curTeam       = 0;
    static boolean          tutorialActive      = true;
    static final boolean[]      activeFlags    = new boolean[2];
    static boolean[]             tutorialFlags  = null;
    static boolean[]             cellFlagsB = null;
    static int          celebritySlots = 0;
    static boolean[]          eventFlags    = new boolean[10];
    /**
     * Patient types must stay below 32, because diagnosedFlags, animX and the bits of cursorOffset
     * are 32 wide.
     */
    static boolean[]         diagnosedFlags    = new boolean[32];
    static int          celebrityPatientCountdown   = -1;
    static int          activeEvents  = 0;
    static int          eventCount2 = 0;
    static int[][]     eventQueue  = (int[][]) null;
    static int          emergencyTimer = -1;

    static final void updateAllPatients() {
        // Runs from the last row down because removePatient moves the last row into slot a and
        // shrinks elapsedTime. Going downward, the moved row has already been updated this pass
        // and is not visited twice.
        for (int a = elapsedTime - 1; a >= 0; a--) {
            updatePatientTimers(a);
        }
    }

    static final void updatePatientTimers(int a) {
        int b = 0;
        int pos = 0;
        // cellGrid holds three rows of seven, and elapsedTime counts the live rows. Every 24 units
        // of frameDelay advance field 0, and any excess over 24 is dropped on reset.
        cellGrid[a][2] += frameDelay;
        if (cellGrid[a][2] >= 24) {
            cellGrid[a][0]++;
            cellGrid[a][2] = 0;
            // The row is removed once field 0 reaches frameTable[0][6] - frameTable[0][4]. The
            // return keeps the code from touching the slot, which now holds another row.
            if (cellGrid[a][0] >= frameTable[0][6] - frameTable[0][4]) {
                removePatient(a);
                return;
            }

            if (cellGrid[a][0] == 13 && celebrityDay == -1) {
                celebrityDay = 0;
                celebrityCounter = 0;
                if (cardData[activeRuleSet][curTeam][0] == 0) {
                    Engine.triggerEffect(1);
                }
            }
        }
        // Field 5 steps every third call and is held in 1..2, so it alternates 1, 2, 1.
        cellGrid[a][6]++;
        if (cellGrid[a][6] >= 3) {
            cellGrid[a][6] = 0;
            cellGrid[a][5]++;
        }
        if (cellGrid[a][5] > 2) {
            cellGrid[a][5] = 1;
        }
        if (cellGrid[a][5] < 1) {
            cellGrid[a][5] = 1;
        }
    }

    static final void removePatient(int a) {
        // Removal moves the last row into slot a, so row order is not kept. When a is the last row
        // it copies onto itself and only the count drops.
        System.arraycopy(cellGrid[elapsedTime - 1], 0, cellGrid[a], 0, 7);
        elapsedTime--;
    }

    static final void drawPatientSprite(int[] a) {
        // Tiles are 24 pixels. +12 - 16 centres the 32-pixel sprite on the tile, and +24 - 64 puts
        // its bottom on the tile's bottom edge. Culling uses a fixed width of 240.
        int b = hudHealth + (a[0] - camX) * 24;
        int pos = hudArmor + (a[1] - camY) * 24;
        b += a[2] + 12 - 16;
        pos += a[3] + 24 - 64;
        if (b < -32 || b >= 240) {
            return;
        }
        if (pos < -64 || pos >= GameScreen.screenHeight) {
            return;
        }
        Engine.drawRegion(b, pos, 32, 64, 32, 64, a[4], 0, a[5], 0);
        Engine.drawMarker(1, 3, 0, b + 16, pos);
    }

    static final boolean spawnPatient() {
        // A spawn is refused during the tutorial flag, once groundTime reaches bonusRate, at 30
        // rows, or when the entrance cell's field 3 exceeds 4.
        if (tutorialActive && activeFlags[0]) {
            return false;
        }

        if (bonusRate <= groundTime) {
            return false;
        }

        if (patientCount >= 30) {
            return false;
        }

        if (cardData[0][0][3] > 4) {
            return false;
        }

        patients[patientCount][0] = 0;
        patients[patientCount][1] = 0;
        startAction(patients[patientCount], 6);
        patients[patientCount][31] = -1;
        patients[patientCount][30] = 1;
        patients[patientCount][7] = -1;
        patients[patientCount][22] = 3;
        int b = 0;
        int pos = 0;
        countThresholds();
        b = staffCountPerLevel[currentLevel] - 1;
        // Draws types until one with a nonzero count in field 6 comes up, or accepts any type
        // while bonusPoints is below 8. Once bonusPoints is 8, some type in range must already
        // have a nonzero count for the loop to end. At level 0 the range is only type 0.
        while (true) {
            patients[patientCount][21] = randomInRange(0, b);
            if (arrivalCounts[patients[patientCount][21]][6] != 0) {
                break;
            }

            if (bonusPoints < 8) {
                bonusPoints++;
                break;
            }
        }
        arrivalCounts[patients[patientCount][21]][6]++;
        pos = 0;
        // If no unit has field 21 at zero with field 7 set, field 7 of this type's arrival counts
        // is set to 1.
        for (int a = 0; a < itemLimit; a++) {
            if (unitStats[a][21] == 0 && unitStats[a][7] != -1) {
                pos = 1;
            }
        }

        if (pos == 0) {
            arrivalCounts[patients[patientCount][21]][7] = 1;
        }
        b = bossMap[patients[patientCount][21]][0];
        patients[patientCount][44] = b;
        if (b == 0) {
            b = bossMap[patients[patientCount][21]][1];
            pos = 0 + b;
            if (b >= 2) {
                pos = 67;
            }

            // The sprite code is bank * 128 + index + 1, where 384 is 3 << 7 and 640 is 5 << 7.
            // Example: bank 384 with bossMap value 1 gives 386, and values 2 and up use index 67,
            // giving 452.
            patients[patientCount][25] = 384 + pos + 1;
        } else {
            b = bossMap[patients[patientCount][21]][1];
            pos = 2 + b;
            if (b >= 2) {
                pos = 67;
            }

            patients[patientCount][25] = 640 + pos + 1;
        }
        patients[patientCount][35] = randomInRange(0, 5);
        patients[patientCount][2] = 0;
        patients[patientCount][36] = 0;
        patients[patientCount][29] = patientCount;
        patients[patientCount][45] = 0;
        patients[patientCount][37] = 0;
        patients[patientCount][38] = 0;
        patients[patientCount][43] = 0;
        patients[patientCount][39] = 0;
        patients[patientCount][40] = 0;
        patients[patientCount][41] = 0;
        System.out.println("PATIENT [" + groundTime + "] CREATED: " + labels[85][patients[patientCount][21]]);
        System.out.print("celebrityPatientCountdown: " + celebrityPatientCountdown + ",");
        // -1 means unarmed, so this spawn starts a new countdown. At 0 the value is set to 1
        // before trying, so a failed attempt is retried two spawns later (1, then 0, then
        // attempt). Success returns it to -1.
        if (celebrityPatientCountdown == -1) {
            celebrityPatientCountdown = randomInRange(5, 5);
        } else if (celebrityPatientCountdown == 0) {
            celebrityPatientCountdown = 1;
            if (tryAssignCelebrity(patientCount, 1)) {
                celebrityPatientCountdown = -1;
            }
        } else {
            celebrityPatientCountdown--;
        }
        System.out.println(celebrityPatientCountdown);

        // Routing and the serial in field 42 use patientCount before the increment, so both
        // address the new row.
        routePatientToRoom(patientCount, 0, 0, 1, 5);
        patients[patientCount][42] = groundTime;
        patientCount++;
        jumpCount++;
        groundTime++;
        return true;
    }

    static final boolean tryAssignCelebrity(int a, int pos) {
        if (pos == 1) {
            if (celebritySlots <= 0 || clockMinute >= 17 || activeEvents >= 1) {
                return false;
            }
            if (tutorialActive && !tutorialFlags[1]) {
                return false;
            }
            if (itemMap[patients[a][21]][1] == 0 && addStaffMember(a)) {
                patients[a][40] = 1;
                pos = 3;
                int b = 0;
                if (patients[a][44] == 1) {
                    pos = 5;
                }
                // Uses the same encoding as spawnPatient: index 67 in bank 3, or in bank 5 when
                // field 44 is 1, giving 452 or 708.
                patients[a][25] = 67 + (pos << 7) + 1;
                activeEvents++;
                System.out.println("CELEBRITY CREATED");
                return true;
            }
        } else {
            patients[a][40] = pos;
            return true;
        }
        return false;
    }

    static final boolean addStaffMember(int a) {
        if (a < 0) {
            return false;
        }
        // The queue holds at most 10 entries. When it is full, nothing is queued and the call
        // returns false.
        if (eventCount2 < 10) {
            eventQueue[eventCount2][8] = patients[a][0];
            eventQueue[eventCount2][9] = patients[a][1];
            eventQueue[eventCount2][0] = patients[a][3] - 1;
            eventQueue[eventCount2][1] = patients[a][4];
            eventQueue[eventCount2][2] = 0;
            eventQueue[eventCount2][3] = 0;
            eventQueue[eventCount2][4] = 0;
            eventQueue[eventCount2][5] = a;
            eventQueue[eventCount2][6] = 0;
            eventQueue[eventCount2][7] = 0;
            eventCount2++;
            return true;
        }
        return false;
    }

    static final void updateStaffState(int pos) {
        int a = 0;
        int b = 0;
        int c = 0;
        // Field 4 is the state. 0 tracks the patient named in field 5, 1 holds frame 0, and 2
        // plays three 180-unit frames and then moves to 3.
        if (eventQueue[pos][4] == 0) {
            c = eventQueue[pos][5];
            a = patients[c][0];
            b = patients[c][1];
            int n = cardData[a][b][0];
            eventQueue[pos][8] = a;
            eventQueue[pos][9] = b;
            eventQueue[pos][0] = patients[c][3] - 1;
            eventQueue[pos][1] = frameTable[n][1] + 1;
            eventQueue[pos][2] = patients[c][17];
            // While the patient's field 17 and this entry's field 3 are both zero, time
            // accumulates. After 480 the entry shows frame 3 for 180, then returns to frame 0.
            if (eventQueue[pos][2] == 0 && eventQueue[pos][3] == 0) {
                eventQueue[pos][7] += tickStep;
                if (eventQueue[pos][6] == 3) {
                    if (eventQueue[pos][7] >= 180) {
                        eventQueue[pos][6] = 0;
                        eventQueue[pos][7] = 0;
                    }
                } else if (eventQueue[pos][7] >= 480) {
                    eventQueue[pos][6] = 3;
                    eventQueue[pos][7] = 0;
                }
                // In a kind-4 room marked 1, the first ready unit is claimed: its field 6 points
                // back to this entry, and the entry moves to state 1. The method returns whether
                // or not a unit was found.
                if (cardData[a][b][0] == 4 && cardData[a][b][7] == 1) {
                    c = -1;
                    for (int i = 0; i < itemLimit; i++) {
                        if (isRoomReadyForStaff(i)) {
                            c = i;
                            break;
                        }
                    }
                    if (c != -1) {
                        unitStats[c][6] = pos;
                        unitStats[c][5] = 1;
                        eventQueue[pos][4] = 1;
                        eventQueue[pos][7] = 0;
                        eventQueue[pos][6] = 0;
                    }
                    return;
                }
            } else if (eventQueue[pos][7] >= 180) {
                eventQueue[pos][6]++;
                if (eventQueue[pos][6] >= 3) {
                    eventQueue[pos][6] = 0;
                }
            }
        } else if (eventQueue[pos][4] == 1) {
            eventQueue[pos][6] = 0;
        } else if (eventQueue[pos][4] == 2) {
            eventQueue[pos][7] += tickStep;
            if (eventQueue[pos][7] >= 180) {
                eventQueue[pos][7] = 0;
                eventQueue[pos][6]++;
                if (eventQueue[pos][6] >= 3) {
                    eventQueue[pos][6] = 0;
                    eventQueue[pos][4] = 3;
                    // animStep counts up to 25 finished runs. After that, each run calls
                    // unlockItem(6) instead.
                    if (animStep < 25) {
                        animStep++;
                    } else {
                        unlockItem(6);
                    }
                }
            }
        }
    }

    static final boolean isRoomReadyForStaff(int pos) {
        if (unitStats[pos][21] == 3) {
            if (unitStats[pos][5] == 1) {
                return true;
            }

            if (unitStats[pos][5] == 0 && unitStats[pos][13] == 15) {
                int a = unitStats[pos][23];
                int b = unitStats[pos][24];
                if (cardData[a][b][0] == 0) {
                    return true;
                }
            }
        }
        return false;
    }

    static final boolean routePatientToRoom(int a, int b, int pos, int c, int n) {
        return findFreeSlot(patients[a], b, pos, c, n, 1);
    }

    static final void updateEmergency() {
        // A negative emergencyTimer means unarmed. It is cleared even when spawnPatient refuses,
        // so the next call arms a new wait of 900 to 1200.
        if (celebrityTimerState == 30) {
            if (emergencyTimer < 0) {
                emergencyTimer = randomInRange(900, 1200);
            } else if (emergencyTimer < tickStep) {
                spawnPatient();
                emergencyTimer = -1;
            } else {
                emergencyTimer -= tickStep;
            }
        }
        for (int a = 0; a < patientCount; a++) {
            updatePatient(a);
        }
    }

    static final boolean tryQueueStaffTask(int a) {
        int b = 0;
        int pos = 0;
        int c = 0;
        int n = 0;
        int i = 0;
        b = patients[a][0];
        pos = patients[a][1];
        c = patients[a][7];
        if (c >= 0) {
            i = c - 2;
            // Slot rows are 12 ints, read for slot c - 2. A nonnegative link at offset 7 returns
            // false.
            if (cardLinks[b][pos][7 + i * 12] >= 0) {
                return false;
            }
            n = cardLinks[b][pos][7 + i * 12];
            if (n == -1) {
                int j = 0;
                int k = 0;
                for (k = 0; k < cardData[b][pos][1]; k++) {
                    // Looks for another linked slot of kind 7. Field 11 of the row 24 ints on
                    // gives the offset of a patient index. If there is none, or that patient's
                    // field 30 is below 3, this patient releases its slot and asks findFreeRoom
                    // for kind 8.
                    if (k != i && cardLinks[b][pos][0 + j] == 7 && cardLinks[b][pos][7 + j] != -1) {
                        int row = j + 24;
                        n = cardLinks[b][pos][11 + row];
                        if (n == -1) {
                            releaseRoom(b, pos, c);
                            findFreeRoom(8, 1, a, 7, b, pos);
                            return true;
                        }
                        int m = cardLinks[b][pos][n + row];
                        if (patients[m][30] < 3) {
                            releaseRoom(b, pos, c);
                            findFreeRoom(8, 1, a, 7, b, pos);
                            return true;
                        }
                    }
                    j += 12;
                }
                return true;
            }
        }
        return false;
    }

    static final void removeRoomSlot(int a, int b, int pos) {
        if (pos >= cardData[a][b][3]) {
            return;
        }
        cardData[a][b][3]--;
        int c = cardData[a][b][3];
        int n = pos;
        int i = 0;
        i = n * KIND_SIX + KIND_FIVE;
        int j = 0;
        j = cellQueues[a][b][i];
        if (j != -1) {
            unitStats[j][6] = -1;
            startAction(unitStats[j], 6);
        }

        // Move the last slot into the freed position
        if (c != n) {
            // Keeps slots packed: the last record (index c, now past the count) fills the hole.
            // Example: with three slots, removing slot 0 copies record 2 into position 0.
            System.arraycopy(cellQueues[a][b], c * KIND_SIX, cellQueues[a][b], n * KIND_SIX, KIND_SIX);
            // i still addresses field KIND_FIVE at position n, so this reads the moved record's
            // unit and repoints that unit's field 6 to n.
            j = cellQueues[a][b][i];
            if (j != -1) {
                unitStats[j][6] = n;
            }
        }

        if (a == activeRuleSet && b == curTeam) {
            // activeRuleSet is set to -1 before enterRoom, so the shown room no longer equals the
            // room being entered. enterRoom must set it again, because redrawRoom indexes cardData
            // with it.
            c = activeRuleSet;
            activeRuleSet = -1;
            Engine.enterRoom(c, curTeam, false, false);
            redrawRoom();
        }
    }

    static final void updateRoomState(int a, int b, int[] pos, boolean c) {
        if (cardData[a][b][5] == 1) {
            // The flag in field 5 is consumed once. Time is added only when rule 32 is absent.
            cardData[a][b][5] = 0;
            if (!containsRule(32, a, b)) {
                cardData[a][b][4] += tickStep;
            }
        }

        // Fires only once field 4 reaches 43200 and the patient's state is 0, 1, 6 or 7. A failed
        // placement keeps the time, so placement is retried on later calls.
        if (c && cardData[a][b][4] >= 43200 && (pos[5] == 0 || pos[5] == 6 || pos[5] == 1 || pos[5] == 7) && tryPlaceRoomSlot(a, b, pos[3], pos[4])) {
            cardData[a][b][4] = 0;
            for (int n = 0; n < itemLimit; n++) {
                Engine.refreshStaff(n);
            }

        }
    }

    static final boolean tryPlaceRoomSlot(int a, int b, int pos, int c) {
        // A room holds at most three slots, each a KIND_SIX-int record in cellQueues.
        if (cardData[a][b][3] >= 3) {
            return false;
        }

        if (timeScale <= 5) {
            return false;
        }

        int n = cardData[a][b][0];
        // animStep2 is compared with row c only after setAnimFrame has run for this room kind.
        setAnimFrame(n, false);
        if (c != animStep2) {
            return false;
        }

        // x must lie strictly inside the room margins. Example: a frameTable row with [2] = 1, [4]
        // = 2 and [6] = 12 accepts x from 3 to 7.
        if (pos <= frameTable[n][2] + 1 || pos >= frameTable[n][6] - 1 - frameTable[n][4] - 1) {
            return false;
        }

        int ii = frameTable[n][8];
        int w = Screen.furnitureTiles[ii].length;
        int jj = 0;
        int h = 0;
        int kk = 0;
        int ytemp2 = 0;
        int b2 = 1;
        int count = cardData[a][b][3];
        int r1x = pos;
        int r1y = c;
        int j = 0;
        boolean overlap = true;
        // Reject the position if it intersects any existing slot
        for (int i = 0; i < count; i++) {
            int r2x = cellQueues[a][b][j + SLOT_X];
            int r2y = cellQueues[a][b][j + modeIdle];
            int r2w = cellQueues[a][b][j + KIND_TWO];
            int r2h = cellQueues[a][b][j + KIND_THREE];
            // Standard rectangle intersection against the new item of width w and height 1.
            // overlap stays true only while no existing slot intersects it.
            if (r1x < r2x + r2w && r1x + w > r2x && r1y < r2y + r2h && r1y + 1 > r2y) {
                overlap = false;
            }

            j += KIND_SIX;
        }

        if (!overlap) {
            return false;
        }

        ii = KIND_SIX * count;
        cellQueues[a][b][ii + SLOT_X] = pos;
        cellQueues[a][b][ii + modeIdle] = c;
        cellQueues[a][b][ii + KIND_TWO] = w;
        cellQueues[a][b][ii + KIND_THREE] = 1;
        cellQueues[a][b][ii + KIND_FOUR] = n;
        cellQueues[a][b][ii + KIND_FIVE] = -1;
        cardData[a][b][3]++;
        if (a == activeRuleSet && b == curTeam) {
            redrawRoom();
        }
        return true;
    }

    static final void drawFurniture(int pos, int a, int b) {
        int c = pos * KIND_SIX;
        int i = cellQueues[a][b][c + KIND_TWO];
        int n = cellQueues[a][b][c + KIND_THREE];
        int j = cellQueues[a][b][c + SLOT_X];
        int k = cellQueues[a][b][c + modeIdle];
        int m = cellQueues[a][b][c + KIND_FOUR];
        // The tile map has rows hudAmmo wide and starts 2 entries in. Example: hudAmmo 20, x 3, y
        // 4 gives start index 85. Each written tile is offset by 1536.
        int jj = 2 + hudAmmo * k + j;
        int kk = 0;
        // Copy the item's tiles into the room tile map
        for (int h = 0; h < n; h++) {
            int w = jj;
            for (int ii = 0; ii < i; ii++) {
                highScores[w++] = Screen.furnitureTiles[m][kk++] + 1536;
            }

            jj += hudAmmo;
        }
    }

    static final void redrawRoom() {
        int a = 0;
        for (a = 0; a < cardData[activeRuleSet][curTeam][3]; a++) {
            drawFurniture(a, activeRuleSet, curTeam);
        }
        for (a = 0; a < cardData[activeRuleSet][curTeam][1]; a++) {
            updateCardSlot(a);
        }
        renderPanel();
    }

    static final void updatePatient(int a) {
        int pos = patients[a][0];
        int b = patients[a][1];
        // Field 41 makes this run once per celebrity. It sets bit 1 or 2 of the flags according to
        // field 44, and marks the room with 2.
        if (patients[a][41] != 1 && patients[a][40] == 1 && cardData[pos][b][0] == 4) {
            patients[a][41] = 1;
            if (patients[a][44] == 0) {
                Engine.celebrityFlags |= 1;
            } else {
                Engine.celebrityFlags |= 2;
            }
            cardData[pos][b][7] = 2;
            Engine.celebrityRoom[0] = pos;
            Engine.celebrityRoom[1] = b;
        }
        if (pos != 0 || b != 0) {
            updateRoomState(pos, b, patients[a], true);
        }

        // Patients with field 31 set skip the state handling below.
        if (patients[a][31] != -1) {
            return;
        }
        switch(patients[a][5]) {
        case 0:
            onPatientArrived(a);
            break;
        case 6: {
            // When entrance assignment succeeds and the patient is still at cell (0, 0), its
            // position is copied from fields 11 and 12.
            if (tryAssignEntrance(a)) {
                if (patients[a][0] != 0 || patients[a][1] != 0) {
                    break;
                }

                patients[a][3] = patients[a][11];
                patients[a][4] = patients[a][12];
                return;
            } else if (activeRuleSet == 0 && curTeam == 0) {
                break;
            }

            boolean c = false;
            if (c = isOccupiedAt(patients[a])) {
                findFreeSlot(patients[a], pos, b, patients[a][3], patients[a][4], 1);
            } else if (pos != activeRuleSet || b != curTeam) {
                tryEnterCell(patients[a], pos, b, 1);
            }

            return;
        }
        case 11:
            reassignPatient(a);
            break;
        case 9:
            if (patients[a][32] <= 0) {
                if (activeRuleSet == pos && curTeam == b) {
                    Engine.triggerEffect(1);
                }
                patients[a][32] = 0;
                cardData[pos][b][2] = -1;
                bestTime2 += enemyState[patients[a][21]];
                animX[patients[a][21]]++;
                patients[a][36] = 0;
                patients[a][38] = 1;
                arrivalCounts[patients[a][21]][7] = 0;
                int roomIndex = findFurnitureForPatient(a);
                System.out.println("PATIENT [" + patients[a][42] + "] HAS BEEN TREATED. floor: " + pos + ", room: " + b);
                System.err.println("17258: " + cursorOffset + "," + -1);
                // cursorOffset is a bitmask of cured types, and masking with ~0 leaves it
                // unchanged. -1 means all 32 bits are set, so message 39 is queued once, on the
                // cure that fills the last bit; type 31 sets the sign bit.
                if ((cursorOffset & ~0) != -1) {
                    System.err.println("17261: " + patients[a][21]);
                    cursorOffset |= 1 << patients[a][21];
                    System.err.println("17263: " + cursorOffset + "," + -1);
                    if ((cursorOffset & ~0) == -1) {
                        queueMessage(39, true, false);
                    }
                }
                arrivalCounts[patients[a][21]][4]++;
                arrivalCounts[patients[a][21]][5]++;
                cameraX++;
                cameraY++;
                // cureCount stops at 20000, and unlockItem(0) fires only on the fifth cure.
                if (cureCount < 20000) {
                    cureCount++;
                    if (cureCount == 5) {
                        unlockItem(0);
                    }
                }
                adjustSatisfaction(a, roomIndex, 8, false, true);
                airTime--;
                patients[a][43] = 0;
                releaseAndReroute(patients[a]);
            }
            break;
        case 14:
            patients[a][32] -= tickStep;
            if (patients[a][32] <= 0) {
                patients[a][32] = 0;
                if (pos == activeRuleSet && b == curTeam) {
                    updatePatientPath(patients[a], 2);
                }
                int c = patients[a][7];
                if (c >= 0) {
                    releaseRoom(pos, b, c);
                }
                startAction(patients[a], 6);
            }
            break;
        case 7:
            if (patients[a][32] <= 0) {
                patients[a][32] = 0;
                findFurnitureForPatient(a);
                if (patients[a][37] == 0) {
                    sendToDiagnosis(a);
                } else {
                    sendToTreatment(a);
                }
                renderPanel();
            } else {
                tryQueueStaffTask(a);
            }
            break;
        case 8:
            if (patients[a][32] <= 0) {
                if (activeRuleSet == pos && curTeam == b) {
                    Engine.triggerEffect(1);
                }
                patients[a][32] = 0;
                patients[a][36] = 0;
                cardData[pos][b][2] = -1;
                patients[a][37] = 1;
                diagnosedFlags[patients[a][21]] = true;
                int j = patients[a][21];
                if (diagnosisRules[j][0] >= 2) {
                    unlockItem(4);
                }
                int roomIndex = findFurnitureForPatient(a);
                System.out.println("PATIENT [" + patients[a][42] + "] HAS BEEN DIAGNOSED. floor: " + pos + ", room: " + b);
                alarmTimer++;
                arrivalCounts[patients[a][21]][3]++;
                activeCount--;
                // A diagnosed patient that cannot go to treatment leaves with -9 satisfaction, and
                // ammoCount2 counts these cases.
                if (!sendToTreatment(a)) {
                    System.out.println("PATIENT TYPE NOT CURED(DIAGNOSED): " + labels[85][patients[a][21]] + "," + patients[a][42]);
                    arrivalCounts[patients[a][21]][7] = 1;
                    adjustSatisfaction(a, roomIndex, -9, false, true);
                    releaseAndReroute(patients[a]);
                    ammoCount2++;
                }
            }
            break;
        }
    }

    static final int findFurnitureForPatient(int a) {
        int b = 0;
        int pos = 0;
        int c = 0;
        int n = 0;
        b = patients[a][7];
        pos = patients[a][0];
        c = patients[a][1];
        if (b > 0) {
            // Link rows are 12 ints per slot. A row whose kind field is 8 is read from two rows
            // earlier (24 ints back) instead.
            n = 12 * b;
            if (cardLinks[pos][c][n + 0] == 8) {
                n -= 24;
            }

            int i = cardLinks[pos][c][n + 7];
            if (isAssigned(i)) {
                int j = unitStats[i][54];
                for (int k = 0; k < 5; k++) {
                    // Unit field 54 holds one bit, 4 << k with k in 0..4 (4, 8, 16, 32, 64). The
                    // matching k picks the satisfaction change from directionOffsets, so 16 gives
                    // k = 2 and +2; any other value adds nothing.
                    if (j == 4 << k) {
                        adjustSatisfaction(a, i, directionOffsets[k], false, false);
                    }
                }

            }
            // The unit index is returned whether or not it is assigned. Slot 0 and negative slots
            // give -1.
            return i;
        }
        return -1;
    }
}
