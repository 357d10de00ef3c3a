package MILE;

final class GameEngine {

    static int[] nextAction = null;
    static int[] actionTime = null;
    static int[] actionState = null;
    static String[][] texts = null;
    static int[] indexTable = null;
    static int[][][] cardData = null;
    static int floorCount;
    static int[] valueTable = null;
    static int animFrame2 = 0;
    static int animStep2 = 0;
    static int[][] furnitureTreatment = null;
    static int seedHigh = 1073740882;
    static int seedLow = 1067433557;
    static int[][][] roomData = null;
    static int[][][] cellLayers = null;
    static int[] flagTable = null;
    static int[][] slotTable = null;
    static int[][] patientCard = null;
    static int[][] patientState = null;
    static int counter = 0;
    static int total = 0;
    static int k_patients = 0;
    static int lastValue;
    static int selection = -1;
    static int mode = 0;
    static int[][] staffing = null;
    static int offsetX = 0;
    static int offsetY = 0;
    static int step = 0;
    static int limit = 0;
    static int[] eventX = null;
    static int[] eventY = null;
    static int k_staff = 0;
    static int comboCount = 0;
    static int level = 0;
    static int phase = 0;
    static int stage = 0;
    static int flags = 0;
    static int alertCount = 0;
    static int[][] arrivalCounts = null;
    static boolean active = false;
    static boolean paused = false;
    static boolean dirty = false;
    static String[] languageNames = {"ENGLISH", "OK", "FRAN\u00c7AIS", "OUI", "ITALIANO", "S\u00cc", "DEUTSCH", "JA",
            "ESPA\u00d1OL", "S\u00cd", "PORTUGU\u00caS", "SIM"};
    static String pendingText = null;
    static int tickStep = 0;
    static boolean hint = false;
    static int eventCount = 0;
    static int[] eventLog = null;
    static boolean hudRedraw = false;
    static int exitX = 0;
    static int exitY = 0;
    static int descCount = 0;
    static int[][] descQueue = null;

    static final void startAction(int[] objdata, int newa) {
        // update special action data (if any)
        switch (newa) {
            case 7:
                System.out.println("patient [" + objdata[42] + "] joined reception queue");
                registerPatientSlot(objdata, 60);
                break;

            case 8:
                // A negative [21] cannot index eventX, so 6000 is used instead. Case 9 does the
                // same with eventY.
                if (objdata[21] < 0) {
                    registerPatientSlot(objdata, 6000);
                    break;
                }
                registerPatientSlot(objdata, eventX[objdata[21]]);
                break;

            case 9:
                if (objdata[21] < 0) {
                    registerPatientSlot(objdata, 6000);
                    break;
                }
                registerPatientSlot(objdata, eventY[objdata[21]]);
                break;

            case 12: {
                int x = objdata[23];
                int y = objdata[24];
                objdata[0] = x;
                objdata[1] = y;
                setAnimFrame(cardData[x][y][0], false);
                objdata[3] = animFrame2;
                objdata[4] = animStep2;
                objdata[36] = 1;
                // The recursive call with 11 sets the action, resets the timers and sets the
                // condition, so this case returns rather than falling through to the shared tail.
                startAction(objdata, 11);
                return;
            }

            // Both branches return early, so [5], the timers and the condition are left untouched
            // here. At (0,0) the patient is counted and removed; anywhere else it is moved to
            // (0,0) first.
            case 13:
                if (objdata[0] == 0 && objdata[1] == 0) {
                    comboCount++;
                    arrivalCounts[objdata[21]][0]++;
                    removePatient(objdata);
                    return;
                }
                objdata[0] = 0;
                objdata[1] = 0;
                setAnimFrame(0, false);
                objdata[3] = animFrame2;
                objdata[4] = animStep2;
                releaseAndReroute(objdata);
                return;

            case 15: {
                int x = objdata[23];
                int y = objdata[24];
                objdata[0] = x;
                objdata[1] = y;
                final int obj1 = cardData[x][y][0];
                tryEnterCell(objdata, x, y, 1);
                // [63] is set after startAction(1). On a type 8 cell this starts the partner wait
                // in updatePatient2, which counts down by one per update rather than by tickStep.
                startAction(objdata, 1);
                if (obj1 == 8) {
                    objdata[63] = 3600;
                }
                return;
            }

            case 19: {
                int j;
                if ((j = objdata[6]) != -1) {
                    descQueue[j][4] = 2;
                }
                break;
            }

            case 20:
                objdata[61] = 1;
                break;

            default:
                break;
        }

        // in all general cases, set the new action as current
        // also, reset timers
        objdata[5] = newa;
        objdata[9] = 0;
        objdata[10] = 0;

        // set corresponding action condition
        switch (newa) {
            case 0:
                // Action 0 gets condition 7 only when both [17] and [18] are zero, and 0
                // otherwise.
                if (objdata[17] == 0 && objdata[18] == 0) {
                    objdata[8] = 7;
                    return;
                }
                objdata[8] = 0;
                return;
            case 1:
                objdata[8] = 4;
                return;
            case 7:
                objdata[8] = 8;
                return;
            default:
                objdata[8] = 7;
                return;
        }
    }

    static final void updateObjects() {
        for (int i = 0; i < descCount; i++) {
            updateStaffState(i);
        }
    }

    static final void updatePatients() {
        int i;
        for (i = k_patients - 1; i >= 0; i--) {
            updatePatient2(i);
        }
    }

    /**
     * checks if this patient is assigned to another
     */
    static final boolean isAssigned(final int i) {
        // check patient state
        if ((patientState[i][54] & 0x7C) == 0 || getLinkedIndex(i) == -1) {
            return false;
        }
        return true;
    }

    /**
     * gets the index from another patient we're assigned
     */
    static final int getLinkedIndex(final int i) {
        return patientState[i][53];
    }

    /**
     * find another patient to pair with this one
     */
    static final boolean pairWithPartner(final int i) {
        final int x = patientState[i][0];
        final int y = patientState[i][1];
        int best, bestVal, match1, match2, val;

        if (isAssigned(i)) {
            return false;
        }

        best = -1;
        bestVal = -1;
        for (int i2 = 0; i2 < k_patients; i2++) {
            // matching location
            // other patient is assignable
            // current patient matches with it
            if (i2 != i
                    && patientState[i2][0] == x && patientState[i2][1] == y
                    && (match1 = matchScore(i2, i)) != -1
                    && (match2 = matchScore(i, i2)) != -1
                    && (!isAssigned(i2)
                    || match1 >= 6)) {
                val = match2;
                // Only a strictly higher match2 replaces the best, so on a tie the lowest index
                // wins.
                if (best == -1 || val > bestVal) {
                    bestVal = val;
                    best = i2;
                }
            }
        }
        if (best != -1) {
            linkPair(i, best);
            // Clearing [63] on both patients ends their partner wait in updatePatient2.
            patientState[i][63] = 0;
            patientState[best][63] = 0;
            return true;
        } else {
            return false;
        }
    }

    /**
     * How well do two patients match?
     */
    static final int matchScore(final int i1, final int i2) {
        int score2;
        int score = 0;
        score2 = 0;

        // check patient states
        if (i1 == -1 || i2 == -1) {
            return -1;
        }

        if (patientState[i1][60] != -1) {
            return -1;
        }
        if (patientState[i2][60] != -1) {
            return -1;
        }
        if (isAssigned(i1) && getLinkedIndex(i1) == i2) {
            return -1;
        }
        // cannot pair up with someone another patient is already paired with
        for (int j = 0; j < k_patients; j++) {
            if (patientState[j][60] == i2) {
                return -1;
            }
        }
        final int i1_type = patientState[i1][45];
        final int i2_type = patientState[i2][45];

        if (i1_type == i2_type) {
            score += 1;
        }
        int i1_pos;
        if ((i1_pos = getItemIndex(i2)) != -1 && i1_type == i1_pos) {
            score2++;
        }
        int i2_pos;
        if ((i2_pos = getItemIndex(i1)) != -1 && i2_type == i2_pos) {
            score2++;
        }

        if (score2 != 0) {
            score2 *= 20;
        }
        if (score2 <= 0 && score <= 0) {
            return 0;
        } else {
            return score + (score2 * 20);
        }
    }

    /**
     * match them
     */
    static final void linkPair(final int i1, final int i2) {
        patientState[i1][60] = i2;
        patientState[i2][60] = i1;
        // Four entries are written, so eventCount grows by 4 each time a message is allowed.
        if (canSendMessage(2)) {
            eventLog[eventCount++] = patientState[i1][31];
            eventLog[eventCount++] = patientState[i1][32];
            eventLog[eventCount++] = patientState[i2][31];
            eventLog[eventCount++] = patientState[i2][32];
        }
    }

    /**
     * check if item is for patient
     */
    static final boolean isMatchedTo(final int i1, final int i2) {
        if (!hasValidItem(i1) || i2 == -1) {
            return false;
        }

        // check patient against both order slots
        for (int i = 0; i < 2; i++) {
            if (matchesSlot(patientState[i1][43], patientState[i2][45 + i])) {
                return true;
            }
        }
        return false;
    }

    /**
     * check if cmd can fill a slot
     */
    static final boolean matchesSlot(final int cmd, final int slot) {
        final int slotcatsyn;

        // check slot order
        if ((slotcatsyn = Engine.convertOrderToLetters(slot)) == -1) {
            return false;
        }

        // equivalent => true
        if (slotcatsyn == cmd) {
            return true;
        }

        return false;
    }

    /**
     * push an item into the delivery queue
     */
    static final void addToQueue(final int i) {
        if (hasValidItem(i)) {
            // Only the first 10 valid items count toward alertCount; each valid item after that
            // calls unlockItem(7) instead. The item is cleared in every case.
            if (alertCount < 10) {
                alertCount++;
            } else {
                unlockItem(7);
            }
        }
        clearItem(i);
    }

    /**
     * update score and modifiers
     */
    static final void updateScore(final int i) {

        patientState[i][38] = patientState[i][39] + patientState[i][40];
        if (patientState[i][38] < -200) {
            patientState[i][38] = -200;
        }
        if (patientState[i][38] > 200) {
            patientState[i][38] = 200;
        }

        // This runs after the clamp, so a patient with [70] below 1 always ends at 100 whatever
        // the sum was.
        if (patientState[i][70] < 1) {
            patientState[i][38] = 100;
        }

    }

    /**
     * check if another unit already stands on the same spot
     */
    static final boolean isOccupiedAt(final int[] index) {
        final int x, y;
        final int cardidx, objidx;
        int i;

        x = index[0];
        y = index[1];
        cardidx = index[22];
        objidx = index[29];

        // against patients
        for (i = 0; i < k_patients; i++) {
            // The unit skips itself only when both the index and the card ([22]) match. Units with
            // action 0 are ignored, and a collision needs the same cell and the same [3]/[4]
            // sub-position.
            if (((i != objidx) || (patientState[i][22] != cardidx))
                    && patientState[i][5] != 0
                    && patientState[i][0] == x && patientState[i][1] == y
                    && patientState[i][3] == index[3]
                    && patientState[i][4] == index[4]) {
                return true;
            }
        }

        // against other staff
        for (i = 0; i < k_staff; i++) {
            if (((i != objidx) || (staffing[i][22] != cardidx))
                    && staffing[i][5] != 0
                    && staffing[i][0] == x && staffing[i][1] == y
                    && staffing[i][3] == index[3]
                    && staffing[i][4] == index[4]) {
                return true;
            }
        }

        // no collisions
        return false;
    }

    /**
     * update patient's stats
     */
    static final void updatePatient2(final int i) {
        final int x, y;
        final int patientType;

        // quick references
        x = patientState[i][0];
        y = patientState[i][1];
        patientType = patientState[i][21];

        // check if in respawn state
        if (patientState[i][67] > 0) {
            patientState[i][67] -= tickStep;
            if (patientState[i][67] <= 0) {
                patientState[i][67] = 0;
                // reactivate
                patientState[i][5] = 1;
                patientState[i][65] |= 0x10;
                patientState[i][0] = 0;
                patientState[i][1] = 0;
                tryEnterCell(patientState[i], 0, 0, 1);
            }
            return;
        }

        // message text for this patient
        int msgFlags;
        if (Engine.messageState == 0 && (msgFlags = patientState[i][65]) > 0) {
            GameScreen.textBuffer.setLength(0);
            appendEntryNames(i);
            Engine.messageBuffers[2].setLength(0);
            Engine.messageBuffers[2].append((Object) GameScreen.textBuffer);
            // Bit 0x10 replaces buffers 0 and 1 with texts[137] and is then cleared, so that text
            // appears once. The ':' is appended to buffer 1 either way.
            if ((msgFlags & 0x10) != 0) {
                for (int i3 = 0; i3 < 2; i3++) {
                    Engine.messageBuffers[i3].setLength(0);
                    Engine.messageBuffers[i3].append(texts[137][i3]);
                }
                patientState[i][65] &= ~0x10;
            }
            Engine.messageBuffers[1].append(':');
            Engine.showMessage(3);
        }
        if (patientState[i][67] <= 0
                && patientState[i][64] >= 43200) {
            // Subtracting 43200 rather than zeroing keeps the remainder. [35] rises by at most one
            // step per update and is capped at patientCard[type][3].
            patientState[i][64] -= 43200;
            patientState[i][35]++;
            if (patientState[i][35] >= patientCard[patientType][3]) {
                patientState[i][35] = patientCard[patientType][3];
            }
        }
        // small checks (instant)
        if (patientState[i][68] > 0) {
            patientState[i][68] -= tickStep;
        }
        // waiting for a partner
        if ((x < floorCount) && (cardData[x][y][0] == 8) && (patientState[i][63] > 0)) {
            pairWithPartner(i);
            if (patientState[i][63] > 0) {
                patientState[i][63]--;
                return;
            }
            startAction(patientState[i], 1);
            return;
        }
        if (patientState[i][21] != 2) {
            updateRoomState(x, y, patientState[i], false);
        }

        switch (patientState[i][5]) {
            case 0: {
                if (x == exitX && y == exitY || patientState[i][13] != 1) {
                    if (patientState[i][21] == 2 && !isValid(patientState[i][11], patientState[i][12])) {
                        startAction(patientState[i], 1);
                        return;
                    }
                    refreshUnit(i);
                    return;
                }
                tryEnterCell(patientState[i], x, y, 1);
                startAction(patientState[i], 1);
                return;
            }

            case 1:
                if (patientType == 3) {
                    int card;
                    if ((card = patientState[i][6]) >= 0) {
                        int cx = descQueue[card][8];
                        int cy = descQueue[card][9];
                        if (cardData[cx][cy][7] == 1) {
                            patientState[i][13] = 19;
                            patientState[i][11] = descQueue[card][0] + 1;
                            patientState[i][12] = descQueue[card][1];
                            startAction(patientState[i], 0);
                        }
                    }
                } else if (patientState[i][21] == 1) {
                    if (Engine.tryMoveToRoom(i)) {
                        return;
                    }
                } else if (patientState[i][21] == 2) {
                    if (Engine.tryLeaveRoom(i)) {
                        return;
                    }
                } else if (patientState[i][21] == 4) {
                    tryJoinQueue(i);
                } else {
                    Engine.tickUnit(i);
                }
                if (patientState[i][5] == 1) {
                    if (patientState[i][21] == 3) {
                        seekRoom(i);
                        return;
                    }
                    int rx0 = patientState[i][0];
                    int ry0 = patientState[i][1];
                    if (patientState[i][21] == 4) {
                        seekTreatmentCell(i);
                        return;
                    }
                    if (cardData[rx0][ry0][0] != 0) {
                        moveUnit(i, 0, 0);
                        return;
                    }
                }
                break;

            case 2:
                if (patientState[i][21] == 1) {
                    if (patientState[i][7] != -1) {
                        cardData[x][y][6] = 3;
                    }
                    patientState[i][2] += percentOf(tickStep, i, -1, x, y) * patientState[i][35];
                    int offset = patientState[i][7] * 12;
                    int prevscore = roomData[x][y][offset + 1];
                    // Progress is stored as a percentage of 21600. For example, [2] = 10800 gives
                    // 50 and [2] = 21600 gives 100.
                    roomData[x][y][offset + 1] = 100 * patientState[i][2] / 21600;
                    if (prevscore != roomData[x][y][offset + 1]) {
                        hudRedraw = true;
                    }
                    if (roomData[x][y][offset + 1] < 0) {
                        roomData[x][y][offset + 1] = 0;
                    }
                    if (roomData[x][y][offset + 1] > 21600) {
                        roomData[x][y][offset + 1] = 21600;
                    }
                    // Once complete, the slot shows 100, the cell's [6] mark is cleared and the
                    // object is removed.
                    if (patientState[i][2] >= 21600) {
                        unlockItem(2);
                        cardData[x][y][6] = 0;
                        roomData[x][y][offset + 1] = 100;
                        scheduleAction(patientState[i], 1);
                        removeObject(x, y, patientState[i][7]);
                        return;
                    }
                    break;
                }
                if (patientState[i][21] == 2) {
                    patientState[i][2] += percentOf(tickStep, i, -1, x, y) * patientState[i][35];
                    // Type 2 finishes at 7200 and gives up its room slot; [6] is reset to -1 so
                    // the slot index is not reused.
                    if (patientState[i][2] >= 7200) {
                        startAction(patientState[i], 1);
                        removeRoomSlot(patientState[i][0], patientState[i][1], patientState[i][6]);
                        patientState[i][6] = -1;
                        return;
                    }
                    break;
                }
                if (patientState[i][21] == 4) {
                    tryStartTreatment(i);
                    return;
                }
                updateTreatment(i);
                return;

            case 3:
                updateTreatment(i);
                break;

            case 17:
                patientState[i][61] += tickStep;
                // After 10800 units of [61], types 1 and 2 restart the counter at 5 instead of 0
                // before returning to action 1.
                if (patientState[i][61] >= 10800) {
                    if (patientState[i][21] == 1) {
                        patientState[i][61] = 5;
                    }
                    if (patientState[i][21] == 2) {
                        patientState[i][61] = 5;
                    }
                    startAction(patientState[i], 1);
                    return;
                }
                break;

            case 19: {
                int card;
                // The patient waits here until its descQueue card reaches state 3. The cell mark
                // [7] and the card link are then released.
                if ((card = patientState[i][6]) != -1 && descQueue[card][4] == 3) {
                    int state2 = 1;
                    cardData[x][y][7] = 0;
                    // 40% chance of the alternative action
                    if (randomInRange(1, 100) <= 40) {
                        state2 = 20;
                    }
                    patientState[i][6] = -1;
                    startAction(patientState[i], state2);
                }
                return;
            }

            case 20:
                if (patientType == 3) {
                    patientState[i][61] += tickStep;
                    // After 3600 units the unit is removed. When message 2097152 is allowed, three
                    // entries are logged first and hint is set.
                    if (patientState[i][61] >= 3600) {
                        if (canSendMessage(2097152)) {
                            eventLog[eventCount++] = patientState[i][31];
                            eventLog[eventCount++] = patientState[i][32];
                            eventLog[eventCount++] = randomInRange(0, 2);
                            hint = true;
                        }
                        removeStaff(i);
                        return;
                    }
                }
                break;

            default:
                break;
        }
    }

    static final void seekRoom(final int i) {
        int x;
        int y;
        int target_x = 0, target_y = 0;

        x = patientState[i][0];
        y = patientState[i][1];

        // A unit that already holds a card ([6] >= 0) does not search.
        if (patientState[i][6] >= 0) {
            return;
        }

        // pick the last free card whose cell is marked, unless we already stand on one
        for (int c = 0; c < descCount; c++) {
            if (descQueue[c][4] == 0) {
                int cx = descQueue[c][8];
                int cy = descQueue[c][9];
                // Cards at (0,0) are skipped and the last matching card wins. If none match, the
                // target stays (0,0), so the unit heads there.
                if ((cx != 0 || cy != 0) && cardData[cx][cy][7] == 1) {
                    target_x = descQueue[c][8];
                    target_y = descQueue[c][9];
                    if (cx == x && cy == y) {
                        return;
                    }
                }
            }
        }
        // move towards it
        if (target_x != x || target_y != y) {
            moveUnit(i, target_x, target_y);
        }
    }

    static final int countAtCell(int x, int y, int objidx, int stat) {
        int i, c;

        c = 0;
        for (i = 0; i < k_patients; i++) {
            // Only type 4 patients are counted, objidx is excluded, and stat -1 matches any
            // action.
            if (i != objidx && patientState[i][0] == x && patientState[i][1] == y
                    && (patientState[i][5] == stat || stat == -1)
                    && patientState[i][21] == 4) {
                c++;
            }
        }
        return c;
    }

    static final int countWaitingAt(int x, int y) {
        int c, i;

        c = 0;
        for (i = 0; i < k_patients; i++) {
            if (patientState[i][0] == x && patientState[i][1] == y
                    && testBit(patientState[i][21], 640)) {
                c++;
            }
        }
        return c;
    }

    static final void tryJoinQueue(final int i) {
        int rx0, ry0;
        int activecount, waitingcount;

        rx0 = patientState[i][0];
        ry0 = patientState[i][1];

        int room;

        // Only cells whose type passes testBit(…, 46) can hold a queue. The target comes from that
        // type's furnitureTreatment row.
        if (testBit(room = cardData[rx0][ry0][0], 46)) {
            waitingcount = countWaitingAt(rx0, ry0);
            activecount = countAtCell(rx0, ry0, i, 2);
            // only enter if someone is waiting and nobody is being served
            if (waitingcount > 0 && activecount == 0) {
                patientState[i][13] = 2;
                patientState[i][11] = furnitureTreatment[room][2];
                patientState[i][12] = furnitureTreatment[room][3];
                startAction(patientState[i], 0);
            }
        }
    }

    static final void tryStartTreatment(int i) {
        int rx0, ry0;
        int activecount, waitingcount;

        rx0 = patientState[i][0];
        ry0 = patientState[i][1];

        int room;
        // The target is the current [3] plus the animStep2 from setAnimFrame(room, true), with
        // [13] = 1.
        if (testBit(room = cardData[rx0][ry0][0], 46)) {
            waitingcount = countWaitingAt(rx0, ry0);
            activecount = countAtCell(rx0, ry0, i, 2);
            // leave once nobody waits or someone else is being served
            if (waitingcount == 0 || activecount > 0) {
                patientState[i][13] = 1;
                setAnimFrame(room, true);
                patientState[i][11] = patientState[i][3];
                patientState[i][12] = animStep2;
                startAction(patientState[i], 0);
            }
        }
    }

    static final void seekTreatmentCell(int i) {
        int activecount, waitingcount, cursta;
        int x, y, h2, h3;

        x = patientState[i][0];
        y = patientState[i][1];
        // first try the current cell
        if ((cursta = cardData[x][y][0]) != 0
                && cardData[x][y][1] > 0) {
            waitingcount = countWaitingAt(x, y);
            activecount = countAtCell(x, y, i, 2);
            if (activecount == 0 && waitingcount > 0) {
                tryJoinQueue(i);
                return;
            }
        }
        // then look for another cell where someone waits and nobody is served
        for (h2 = 0; h2 < floorCount; h2++) {
            for (h3 = 0; h3 < cardData[h2].length; h3++) {
                if (cardData[h2][h3][0] != 0 && cardData[h2][h3][1] > 0
                        && (h2 != x || h3 != y)
                        && countWaitingAt(h2, h3) > 0
                        && countAtCell(h2, h3, i, 2) == 0) {
                    moveUnit(i, h2, h3);
                    return;
                }
            }
        }
        // move towards exit
        if (cursta != 0) {
            moveUnit(i, 0, 0);
        }
    }

    static final void updateTreatment(int i) {
        int n;
        int rx0, ry0;

        if ((n = patientState[i][7]) < 0) {
            return;
        }

        rx0 = patientState[i][0];
        ry0 = patientState[i][1];

        int offset = 12 * n;
        // Slot n takes 12 ints starting at 12 * n, and [offset + 7] holds the patient in
        // treatment. A patient can claim the slot only while it is free (-1) and [offset + 1] is
        // positive; otherwise it is sent back to action 1, but the rest of this method still runs
        // this tick.
        if (roomData[rx0][ry0][offset + 7] != i) {
            // try to join treatment
            if (roomData[rx0][ry0][offset + 7] == -1
                    && roomData[rx0][ry0][offset + 1] > 0) {
                roomData[rx0][ry0][offset + 7] = i;
            } else {
                startAction(patientState[i], 1);
            }
        }
        if (roomData[rx0][ry0][offset + 0] == 7) {
            offset += 24;
        }
        int current;
        int staff;
        // With a type 7 slot the staff indices sit 24 ints further on, so [offset + 11] picks
        // which of [offset + 0..10] holds the serving staff index; a negative value at either step
        // means nobody is serving.
        if ((current = roomData[rx0][ry0][offset + 11]) >= 0 && (staff = roomData[rx0][ry0][offset + current]) >= 0) {
            int defense;
            if ((defense = unitDefense(i, staffing[staff][21], rx0, ry0)) <= 0) {
                return;
            }
            int amount = percentage(tickStep, defense);
            int roomtype = roomData[rx0][ry0][offset + 0];
            if (Assets.roomObjects[roomtype] != null) {
                // Progress is added only when the room type has an entry in Assets.roomObjects.
                roomData[rx0][ry0][offset + 4] += amount;
            }
            // With [offset + 5] equal to 2, the same amount is also taken from the staff member's
            // [32].
            if (roomData[rx0][ry0][offset + 5] == 2) {
                staffing[staff][32] -= amount;
                if (roomData[rx0][ry0][offset + 0] == 8) {
                    System.out.println("patient [" + staffing[staff][42] + "] wait time: " + staffing[staff][32]);
                }
            }
        }
        if (cardData[rx0][ry0][6] != 0) {
            // remove once all three slots are free
            for (int k = 8; k < 11; k++) {
                if (roomData[rx0][ry0][offset + k] != -1) {
                    return;
                }
            }
            removeObject(rx0, ry0, n);
        }
    }
}
