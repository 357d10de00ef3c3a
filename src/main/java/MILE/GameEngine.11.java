package MILE;

/**
 * Game engine code: satisfaction,
 * path tracking, re-routing, assignment and its messages.
 *
 */
// ============================================================================
// GAME ENGINE
// ============================================================================

final class GameEngine {

    static int[] bufferA = null;
    static int[] bufferB = null;
    static int[] freeSlots = null;
    static int[] bedOrder = null;
    static int[][][] cardData = null;
    static int floorCount;

    static int animFrame2 = 0;
    static int animStep2 = 0;
    static int magicSeedA = 1073740882;

    static int defaultSeed = 6307842;
    static int randomSeed = 1067433557;

    static int[][][] cardLinks = null;
    static int pendingEvent = 0;

    static int SLOT_X = 0;
    static int[] candidateList = null;

    static int[][] unitStats = null;

    static int activeCount2 = 0;

    static int itemLimit = 0;

    static int[][] patients = null;

    static int ammoCount = 0;

    static int cooldownFlag = 0;

    static int currentLevel = 0;

    /**
     * Must stay in ascending order: updateScoreAndDifficulty takes the first entry above the
     * high-water mark as the next target and treats the last entry as the top.
     */
    static final int[] priceThresholds = {
        5000, 10000, 20000, 40000, 50000, 60000, 70000, 80000, 90000, 100000, 110000
    };

    static int[][] diagnosisRules = null;

    static int[][] itemMap = null;

    static int patientCount = 0;

    static int ammoCount2 = 0;

    static int itemCount = 0;

    static int armorLevel = 0;

    static int diagnosisCount = 0;

    static int currentRange = 0;

    static int activeCount = 0;

    static int airTime = 0;

    static int cameraY2 = 0;
    static int activeItem = -1;

    static int totalScore = 0;

    /**
     * Highest totalScore seen so far; updateScoreAndDifficulty only ever raises it.
     */
    static int adjustY = 0;

    /**
     * Each entry that totalScore strictly exceeds adds one to cameraY2, which is capped at 3.
     */
    static final int[] bonusThresholds = {
        10000, 25000
    };

    static int[][] arrivalCounts = null;

    static int celebrityTimerState = -1;

    static int dirtyFlag = 0;

    static int flashTimer = 0;

    static int cursorRow2 = 0;

    static boolean introDone = false;

    static String[][] helpText = null;

    static int difficulty = 1;

    static int frameDelay = 0;

    /**
     * Only the last entry is read here, as the reference for a 500-point drop in
     * updateScoreAndDifficulty.
     */
    static int[] colBuffer = new int[12];

    static boolean helpPending = false;

    static boolean hasAlert = false;

    static int listCount = 0;

    static int eventCount = 0;

    static int[] eventLog = null;

    static boolean[] actionFlags = new boolean[10];

    static int activeRuleSet = 0;

    static int curTeam = 0;

    static boolean tutorialActive = true;

    static final boolean[] activeFlags = new boolean[2];

    static boolean[] tutorialFlags = null;

    static boolean[] eventFlags = new boolean[10];

    static int activeEvents = 0;

    static int eventCount2 = 0;

    static int[][] eventQueue = null;

    static boolean isHeld = false;

    static int refreshArg = 0;

    // ===== GameEngine =====
    static final void adjustSatisfaction(int patient, int unit, int delta, boolean resetFirst, boolean checkThresholds) {
        // Both scores are clamped to -10..20. The unit gets half the delta through an arithmetic
        // shift, which rounds down: -15 gives -8 and 9 gives 4.
        if (unit >= 0) {
            unitStats[unit][42] = Math.max(Math.min(unitStats[unit][42] + (delta >> 1), 20), -10);
        }

        if (patient >= 0) {
            // Only a positive score is wiped, so a penalty on a patient who had a bonus starts
            // from zero: 12 with delta -5 becomes -5, not 7. An existing negative score keeps
            // adding up.
            if (resetFirst && patients[patient][39] > 0) {
                patients[patient][39] = 0;
            }

            patients[patient][39] += delta;

            if (patients[patient][39] < -10) {
                patients[patient][39] = -10;
            }

            if (patients[patient][39] > 20) {
                patients[patient][39] = 20;
            }

            // Thresholds are tested after clamping, so a score at the -10 floor still awards the
            // low-score points. The two checks cannot both fire.
            if (checkThresholds) {
                if (patients[patient][39] <= -2) {
                    addPoints(10, 0);
                }

                if (patients[patient][39] >= 10) {
                    addPoints(60, 1);
                }
            }
        }

    }

    static final void tickPatients(boolean flag) {
        for (int p = 0; p < patientCount; p++) {
            if (patients[p][37] == 0) {
                adjustSatisfaction(p, -1, -15, false, true);
            } else if (patients[p][37] == 0) {
                adjustSatisfaction(p, -1, -9, false, true);
            }
        }

        int slot = 0;

        // Each slot claim is dropped and [7] is set to -1 before any removal, so swapPatients
        // skips its slot-queue remapping while the list is emptied.
        for (int p = 0; p < patientCount; p++) {
            if (patients[p][7] >= 0) {
                int base = patients[p][7] * 12;
                int floor = patients[p][0];
                int room = patients[p][1];
                cardLinks[floor][room][11 + base] = -1;

                for (int k = 0; k < 3; k++) {
                    cardLinks[floor][room][8 + k + base] = -1;
                }

                patients[p][7] = -1;
            }
        }

        // removePatient always lowers patientCount by one and swaps the last row into the removed
        // one, so removing row 0 repeatedly empties the list.
        while (0 < patientCount) {
            removePatient(patients[0]);
        }

        for (int floor = 0; floor < floorCount; floor++) {
            for (int room = 0; room < cardData[floor].length; room++) {
                if (cardData[floor][room][1] > 0) {
                    if (cardData[floor][room][3] <= 1) {
                        addPoints(20, 2);
                    }

                    if (cardData[floor][room][3] <= 5) {
                        addPoints(0, 3);
                    }
                }
            }
        }

        if (totalScore < 0) {
            totalScore = 0;
        }

        updateScoreAndDifficulty(flag);
    }

    static final void updateScoreAndDifficulty(boolean flag) {
        // With the loop below this gives 1 plus the number of bonusThresholds strictly exceeded,
        // capped at 3: a score of 30000 gives 3, and exactly 10000 gives 1.
        cameraY2 = 1;

        // A celebrityTimerState of 87 exempts the score from this clamp. The clamp in tickPatients
        // has no such exemption.
        if (celebrityTimerState != 87 && totalScore < 0) {
            totalScore = 0;
        }

        if (totalScore - colBuffer[colBuffer.length - 1] <= -500) {
            tryUnlock(29);
        }

        // One message is queued however many thresholds are crossed at once. Going from 9000 to
        // 21000 crosses 10000 and 20000 but still sends a single message.
        if (totalScore > adjustY) {
            int crossed = 0;

            for (int k = 0; k < priceThresholds.length; k++) {
                if (totalScore >= priceThresholds[k] && adjustY < priceThresholds[k]) {
                    crossed = 1;
                }
            }

            adjustY = totalScore;

            if (crossed != 0) {
                int msg = 174;

                countThresholds();

                if (currentLevel == 3 || currentLevel == 8 || currentLevel == 10) {
                    msg = 185;
                }

                queueMessage(msg, true, false);
            }
        }

        for (int k = 0; k < bonusThresholds.length; k++) {
            if (totalScore > bonusThresholds[k]) {
                cameraY2++;
            }
        }

        if (cameraY2 > 3) {
            cameraY2 = 3;
        }

        // activeItem is the distance from the current score to the first threshold above the
        // high-water mark. With adjustY 12000 and totalScore 11000 it is 20000-12000 + 1000 =
        // 9000. It stays -1 once adjustY reaches 110000.
        activeItem = -1;

        for (int k = 0; k < priceThresholds.length; k++) {
            if (adjustY < priceThresholds[k]) {
                activeItem = priceThresholds[k] - adjustY;
                break;
            }
        }

        if (activeItem != -1) {
            activeItem += adjustY - totalScore;
        }

        // This is reached on every call until eventFlags[9] is set.
        if (adjustY >= priceThresholds[priceThresholds.length - 1]
                && !eventFlags[9]) {
            unlockItem(9);
        }

    }

    static final void releaseAndReroute(int[] p) {
        p[43] = 0;

        int floor = p[0];
        int room = p[1];

        // This must run before releaseRoom. It reads p[7] to find the slot, and releaseRoom can
        // reset [7] to -1, which would make it return early.
        updatePatientPath(p, 2);
        releaseRoom(floor, room, p[7]);

        p[23] = 0;
        p[24] = 0;

        if (floor == 0 && room == 0) {
            startAction(p, 13);
            return;
        }

        int cardId;
        setAnimFrame((cardId = cardData[floor][room][0]), true);
        p[11] = animFrame2;
        p[12] = animStep2;
        p[13] = 13;
        startAction(p, 0);
    }

    /**
     * Swaps the 46-int rows of idxA and idxB and rewrites references to either index so they
     * follow the moved data. Each check compares the value read before the first write, so an
     * index swapped to idxA is not swapped back.
     */
    static final void swapPatients(int idxA, int idxB) {
        int spare1 = 0;
        int spare2 = 0;
        int floorA = patients[idxB][0];
        int roomA = patients[idxB][1];

        for (int k = 0; k < patientCount; k++) {
            int prev;

            if ((prev = patients[k][31]) == idxB) {
                patients[k][31] = idxA;
            }

            if (prev == idxA) {
                patients[k][31] = idxB;
            }
        }

        int slotIdx;

        if ((slotIdx = patients[idxB][7]) >= 0) {
            int base = slotIdx * 12;

            for (int k = 8; k < 11; k++) {
                int occ;

                if ((occ = cardLinks[floorA][roomA][base + k]) == idxB) {
                    cardLinks[floorA][roomA][base + k] = idxA;
                }

                if (occ == idxA) {
                    cardLinks[floorA][roomA][base + k] = idxB;
                }
            }
        }

        for (int k = 0; k < cardData[floorA][roomA][1]; k++) {
            int link;

            if ((link = cardData[floorA][roomA][2]) == idxB) {
                cardData[floorA][roomA][2] = idxA;
            }

            if (link == idxA) {
                cardData[floorA][roomA][2] = idxB;
            }
        }

        for (int k = 0; k < eventCount2; k++) {
            int ev;

            if ((ev = eventQueue[k][5]) == idxB) {
                eventQueue[k][5] = idxA;
            }

            if (ev == idxA) {
                eventQueue[k][5] = idxB;
            }
        }

        for (int k = 0; k < 46; k++) {
            int tmp = patients[idxA][k];
            patients[idxA][k] = patients[idxB][k];
            patients[idxB][k] = tmp;
        }

        // [29] holds a row's own index and was carried over by the copy, so it is reset here.
        patients[idxA][29] = idxA;
        patients[idxB][29] = idxB;
    }

    static final void removePatient(int[] p) {
        int idx = p[29];

        if (p[38] == 1) {
            addPendingEntry(p[21]);
        }

        // ammoCount is set to 3600 either way. cooldownFlag is cleared only if an eventQueue entry
        // with [4] == 0 points at this patient.
        if (p[40] == 1 && p[41] == 1) {
            ammoCount = 3600;
            cooldownFlag = 1;

            for (int k = 0; k < eventCount2; k++) {
                if (eventQueue[k][4] == 0 && eventQueue[k][5] == idx) {
                    ammoCount = 3600;
                    cooldownFlag = 0;
                }
            }

            activeEvents--;
        }

        // Removal works by swapping with the last row, so the list order is not kept. With a
        // single patient no swap is needed.
        if (patientCount > 1) {
            swapPatients(idx, patientCount - 1);
        }

        patientCount--;
    }

    static final boolean canDiagnoseAt(int floor, int room, int rule) {
        return hasRequiredRooms(floor, room, rule, diagnosisRules);
    }

    static final boolean canTreatAt(int floor, int room, int rule) {
        return hasRequiredRooms(floor, room, rule, itemMap);
    }

    static final boolean hasRequiredRooms(int floor, int room, int rule, int[][] table) {
        // The room needs [6] == 0. Every type listed in table[rule] from index 1 on must match
        // some 12-int card record. For the first listed type, the matching card also needs
        // [base+2] >= table[rule][0], [base+7] >= 0 and an empty entry among 8..10. Only the first
        // card of a matching type is examined.
        int status;
        if ((status = cardData[floor][room][6]) != 0) {
            return false;
        }

        for (int k = 1; k < table[rule].length; k++) {
            int found = 0;
            int base = 0;

            int card = 0;
            while (card < cardData[floor][room][1]) {
                if (cardLinks[floor][room][base + 0] != table[rule][k]) {
                    card++;
                    base += 12;
                    continue;
                }

                found = 1;

                if (k == 1) {
                    if (cardLinks[floor][room][base + 2] < table[rule][0]) {
                        return false;
                    }

                    found = 0;

                    if (cardLinks[floor][room][base + 7] >= 0) {
                        for (int s = 8; s < 11; s++) {
                            if (cardLinks[floor][room][base + s] == -1) {
                                found = 1;
                            }
                        }
                    }
                }

                break;
            }

            if (found == 0) {
                return false;
            }
        }

        return true;
    }

    static final void sendToDiagnosis(int p) {
        int rule = patients[p][21];

        // A -1 here skips the room search: the patient is marked [37] = 1 and sent straight to
        // treatment. If that fails too, the code falls through to the not-found handling below.
        if (diagnosisRules[rule][1] == -1) {
            arrivalCounts[patients[p][21]][3]++;
            arrivalCounts[patients[p][21]][1]++;
            patients[p][37] = 1;

            if (sendToTreatment(p)) {
                return;
            }
        } else {
            // The first room, in floor-then-room order, that passes canDiagnoseAt and that
            // moveToRoom accepts wins.
            for (int floor = 0; floor < floorCount; floor++) {
                for (int room = 0; room < cardData[floor].length; room++) {
                    if (canDiagnoseAt(floor, room, rule)) {
                        patients[p][34] = 0;

                        if (moveToRoom(p, floor, room)) {
                            System.out.println("Patient [" + patients[p][42]
                                    + "] sent to diagnosis room. floor: " + floor + " , room: " + room);
                            arrivalCounts[patients[p][21]][1]++;

                            diagnosisCount++;
                            activeCount++;
                            patients[p][43] = 1;
                            patients[p][45] = 1;
                            return;
                        }
                    }
                }
            }
        }

        System.out.println("NO DIAGNOSIS ROOM FOUND FOR Patient [" + patients[p][42] + "]");
        arrivalCounts[patients[p][21]][7] = 1;
        releaseRoom(patients[p][0], patients[p][1], patients[p][7]);
        startAction(patients[p], 6);
    }

    static final boolean sendToTreatment(int p) {
        int rule = patients[p][21];

        for (int floor = 0; floor < floorCount; floor++) {
            for (int room = 0; room < cardData[floor].length; room++) {
                if (canTreatAt(floor, room, rule)) {
                    patients[p][34] = 1;

                    if (moveToRoom(p, floor, room)) {
                        System.out.println("Patient [" + patients[p][42]
                                + "] sent to treatment room. floor: " + floor + " , room: " + room);
                        arrivalCounts[patients[p][21]][2]++;
                        currentRange++;
                        airTime++;
                        return true;
                    }
                }
            }
        }

        return false;
    }

    static final boolean moveToRoom(int p, int floor, int room) {
        if (p >= 0) {
            // Rooms with [3] above 4 refuse. Otherwise the move always reports success.
            if (cardData[floor][room][3] > 4) {
                return false;
            }

            int oldSlot = patients[p][7];

            // A patient standing in the current room (activeRuleSet, curTeam), unless that is
            // (0,0), first walks out with action 0, with the target in [23]/[24] and 12 in [13].
            // Anyone else has position and slot set directly.
            if (patients[p][0] == activeRuleSet && patients[p][1] == curTeam
                    && (activeRuleSet != 0 || curTeam != 0)) {
                updatePatientPath(patients[p], 2);
                releaseRoom(patients[p][0], patients[p][1], oldSlot);

                int cardId;
                setAnimFrame((cardId = cardData[activeRuleSet][curTeam][0]), true);
                patients[p][11] = animFrame2;
                patients[p][12] = animStep2;
                patients[p][23] = floor;
                patients[p][24] = room;
                patients[p][13] = 12;
                startAction(patients[p], 0);
            } else {
                releaseRoom(patients[p][0], patients[p][1], oldSlot);
                patients[p][0] = floor;
                patients[p][1] = room;
                tryEnterCell(patients[p], floor, room, 1);
                patients[p][23] = floor;
                patients[p][24] = room;
                startAction(patients[p], 12);
            }

            return true;
        }

        return false;
    }

    static final void updatePatientPath(int[] p, int mode) {
        try {
            int slot = p[7];
            int floor = p[0];
            int room = p[1];

            // [17] and [18] are cleared even when there is no slot. Any exception is swallowed, so
            // an out-of-range index can leave p[3]/p[4] half-updated.
            p[17] = 0;
            p[18] = 0;

            if (slot < 0) {
                return;
            }

            int kind = getSlotAt(slot, 0, floor, room);
            int baseX = getSlotAt(slot, 1, floor, room);
            int baseY = getSlotAt(slot, 2, floor, room);
            int width = Stats.table[kind][3];
            int height = Stats.table[kind][4];
            int oldX = p[3];
            int oldY = p[4];

            if (kind == 0) {
                if (mode == 2) {
                    p[3] = baseX - 1;

                    // Stats.dx and Stats.dy hold interleaved x,y pairs at 2k and 2k+1. If the old
                    // tile matches the k-th dx offset, the patient moves to the k-th dy offset.
                    // Otherwise x becomes baseX-1 and y is kept.
                    for (int k = 0; k < 3; k++) {
                        int tx = baseX + Stats.dx[k << 1];
                        int ty = baseY + Stats.dx[(k << 1) + 1];

                        if (tx == oldX && ty == oldY) {
                            p[3] = baseX + Stats.dy[k << 1];
                            p[4] = baseY + Stats.dy[(k << 1) + 1];
                            break;
                        }
                    }

                    return;
                }

                p[3] = baseX + 4;
                p[4] = baseY + 2;
                return;
            }

            if (testBit(kind, defaultSeed) && mode == 2) {
                p[3] = baseX + 1;
                p[4] = baseY + 4;
                return;
            }

            if (!testBit(kind, randomSeed) || mode != 2) {
                int flags;

                if (((flags = Stats.table[kind][2]) & 8) != 0) {
                    p[4] = baseY + height;
                    return;
                }

                if ((flags & 4) != 0) {
                    p[4] = baseY - 1;
                    return;
                }

                if ((flags & 1 | 2) != 0) {
                    p[4] = baseY + height;

                    // Picks the nearer side. For width 5 and baseX 10, p[3] of 11 goes to 9 and
                    // p[3] of 12 goes to 15.
                    if (p[3] < baseX + (width >> 1)) {
                        p[3] = baseX - 1;
                        return;
                    }

                    p[3] = baseX + width;
                    return;
                }

                p[3] = baseX;
                p[4] = baseY + height;
                return;
            }

            p[3] = baseX + 1;
            p[4] = baseY + 4;
        } catch (Exception ignored) {
            return;
        }

    }

    static final boolean releaseRoom(int floor, int room, int slot) {
        return freeRoomSlot(floor, room, slot, true);
    }

    /**
     * Each slot is a 12-int record. [base+8..10] hold queued patient indices, with -1 for empty,
     * and [base+11] holds the offset (8..10) of the owner's entry, or -1 if there is no owner.
     */
    static final boolean freeRoomSlot(int floor, int room, int slot, boolean keepOne) {
        if (slot < 0) {
            return false;
        }

        int base = slot * 12;
        int occupant = -1;

        int link;
        if ((link = cardLinks[floor][room][base + 11]) >= 0) {
            occupant = cardLinks[floor][room][base + link];
        }

        // With no owner, keepOne leaves everything as it is and returns false. Without keepOne
        // every queued patient is detached. releaseRoom always passes true.
        if (occupant == -1) {
            if (keepOne) {
                return false;
            }

            for (int k = 8; k < 11; k++) {
                int pid;

                if ((pid = cardLinks[floor][room][base + k]) != -1) {
                    patients[pid][7] = -1;
                    cardLinks[floor][room][base + k] = -1;
                }
            }

            return true;
        }

        // If the owner itself follows another patient, that patient is released instead.
        if (patients[occupant][31] != -1) {
            occupant = patients[occupant][31];
        }

        patients[occupant][7] = -1;
        startAction(patients[occupant], 6);

        int firstCandidate = -1;
        int ownSlot = -1;
        int lastSlot = -1;

        cardLinks[floor][room][base + 11] = -1;

        // hand the slot to the first waiting patient, the others queue behind it
        for (int k = 8; k < 11; k++) {
            int cand;

            if ((cand = cardLinks[floor][room][base + k]) != -1) {
                lastSlot = k;

                if (cand == occupant) {
                    ownSlot = k;
                } else if (patients[cand][31] == occupant
                        && (patients[cand][5] != 0 || !keepOne)) {
                    // The first follower becomes owner and inherits the count minus itself:
                    // registerPatientSlot adds one to the owner's [30] for each follower, so 3
                    // becomes 2. With keepOne, only followers with a nonzero [5] are promoted.
                    if (firstCandidate == -1) {
                        firstCandidate = cand;
                        patients[cand][31] = -1;
                        patients[cand][30] = patients[occupant][30] - 1;
                        cardLinks[floor][room][base + 11] = k;
                    } else {
                        patients[cand][31] = firstCandidate;
                    }
                }
            }
        }

        patients[occupant][30] = 1;

        if (ownSlot >= 0 && lastSlot >= 0) {
            cardLinks[floor][room][base + ownSlot] = -1;
        }

        cardLinks[floor][room][base + 3] = 0;
        cardLinks[floor][room][base + 4] = 0;
        cardLinks[floor][room][base + 5] = 2;
        redrawRoom();

        cardData[floor][room][2] = cardLinks[floor][room][base + 11];

        if (cardLinks[floor][room][base + 0] == 0) {
            cardData[floor][room][2] = -1;
        }

        return true;
    }

    static final boolean tryAssignEntrance(int p) {
        if (patients[p][0] == 0 && patients[p][1] == 0) {
            return findFreeRoom(8, 1, p, 7, 0, 0);
        }

        return false;
    }

    static final void reassignPatient(int p) {
        int floor = patients[p][0];
        int room = patients[p][1];

        int spareA = 0;

        int type = patients[p][21];
        int spareB = 0;
        int spareC = 0;
        patients[p][36] = 0;

        int minCount;
        int minRequired;
        int slotType;

        // [34] is 0 after sendToDiagnosis and 1 after sendToTreatment. Any other value leaves
        // without a change. [1] of the rule row is the card type and [0] is the minimum for
        // [base+2], as in hasRequiredRooms.
        if (patients[p][34] == 0) {
            minCount = diagnosisRules[type][1];
            minRequired = diagnosisRules[type][0];
            slotType = 8;
            patients[p][36] = 1;
        } else {
            if (patients[p][34] != 1) {
                return;
            }

            minCount = itemMap[type][1];
            minRequired = itemMap[type][0];
            slotType = 9;

            if (minCount != 0) {
                patients[p][36] = 1;
            }
        }

        if (patients[p][0] == 0 && patients[p][1] == 0) {
            return;
        }

        // On failure the diagnosis or treatment counter is undone and the patient is sent to
        // (0,0).
        if (!findFreeRoom(minCount, minRequired, p, slotType, floor, room)) {
            if (patients[p][34] == 0) {
                diagnosisCount--;
            }

            if (patients[p][34] == 1) {
                currentRange--;
            }

            moveToRoom(p, 0, 0);
            ammoCount2++;
        }
    }

    static final boolean findFreeRoom(int type, int minCount, int patient, int slotType, int floor, int room) {
        int found = -1;

        // Prefers the first matching card that has an empty entry and a guard of at least 0.
        // Failing that, the last matching card with an empty entry is used. For type 8 the guard
        // comes from the record two slots earlier.
        for (int k = 0; k < cardData[floor][room][1]; k++) {
            int base = k * 12;
            int linkType = cardLinks[floor][room][base + 0];
            int count = cardLinks[floor][room][base + 2];

            if (linkType == type && count >= minCount && cardLinks[floor][room][base + 1] > 0) {
                for (int s = 0; s < 3; s++) {
                    int occ;

                    if ((occ = cardLinks[floor][room][base + 8 + s]) == -1) {
                        int guard;

                        if (type == 8) {
                            guard = cardLinks[floor][room][base - 24 + 7];
                        } else {
                            guard = cardLinks[floor][room][base + 7];
                        }

                        if (guard >= 0) {
                            Engine.assignPatient(floor, room, k, patients[patient], slotType, patient, 2);
                            return true;
                        }

                        found = k;
                        break;
                    }
                }
            }
        }

        if (found != -1) {
            Engine.assignPatient(floor, room, found, patients[patient], slotType, patient, 2);
            return true;
        }

        return false;
    }

    static final void onPatientArrived(int p) {
        // Actions 8 and 9 need the room to themselves, with cardData[..][2] naming the patient
        // using it and -1 for nobody. A patient finding another holder sets [36] = 1 and waits.
        // With a slot, it starts only once [base+5] is 2.
        if (patients[p][13] == 8 || patients[p][13] == 9) {
            int floor = patients[p][0];
            int room = patients[p][1];
            int slot = patients[p][7];
            int spare = 0;
            int base = 0;

            if (slot >= 0) {
                base = slot * 12;
                int link;
                if ((link = cardLinks[floor][room][base + 0]) == 0) {
                    cardData[floor][room][2] = -1;
                }
            }

            if (cardData[floor][room][2] == -1) {
                patients[p][36] = 0;
            } else if (cardData[floor][room][2] != p) {
                patients[p][36] = 1;
                return;
            }

            cardData[floor][room][2] = p;

            if (slot >= 0 && cardLinks[floor][room][5 + base] != 2) {
                return;
            }
        }

        Engine.startPatient(patients[p], frameDelay, 2);
    }

    static final void registerPatientSlot(int[] p, int slot) {
        int floor = p[0];
        int room = p[1];
        // If the slot already has an owner, the patient queues behind it. Otherwise it becomes
        // owner only if its own index is found in entries 8..10; if not, only [32] changes.
        int base = p[7] * 12;
        p[32] = slot;

        int owner;
        if ((owner = cardLinks[floor][room][base + 11]) >= 0) {
            int ownerId = cardLinks[floor][room][base + owner];
            p[31] = ownerId;
            patients[ownerId][30]++;
            return;
        }

        for (int k = 8; k < 11; k++) {
            int occ;

            if ((occ = cardLinks[floor][room][base + k]) == p[29]) {
                cardLinks[floor][room][base + 11] = k;
                cardLinks[floor][room][base + 3] = 0;
                cardLinks[floor][room][base + 4] = 0;
                cardLinks[floor][room][base + 5] = 2;

                if (floor == activeRuleSet && room == curTeam
                        && testBit(cardLinks[floor][room][base + 0], magicSeedA)) {
                    cardLinks[floor][room][base + 5] = 0;
                }

                redrawRoom();
                return;
            }
        }
    }

    static final void updateCellState(int cell) {
        int unused = 0;
        renderObject(cell, getSlot(cell, 1), getSlot(cell, 2));
    }

    static final boolean queueMessage(int msg, boolean flag, boolean urgent) {
        // canSendMessage appends difficulty and size before msg, so each entry here is three ints.
        // queueStuckPatients appends four: difficulty, 256, then two unit values.
        int size = 8192;

        if (urgent) {
            size = 1048576;
        }

        if (canSendMessage(size)) {
            eventLog[eventCount++] = msg;

            if (flag) {
                hasAlert = true;
            }

            return true;
        }

        return false;
    }

    static final boolean canSendMessage(int bits) {
        // 0x101800 covers 1048576, 4096 and 2048. During the tutorial, 8192 and 256 are refused,
        // and urgent requests pass but are logged as 8192.
        if (tutorialActive && activeFlags[0]) {
            if ((bits & 0x101800) == 0) {
                return false;
            }

            if (bits == 1048576) {
                bits = 8192;
            }
        }

        if (listCount == 10 && !Engine.isSlotOpen(0, 1)) {
            return false;
        }

        // listCount is never lowered here, so at most ten entries are ever accepted.
        if (listCount < 10) {
            helpPending = true;
            eventLog[eventCount++] = difficulty;
            eventLog[eventCount++] = bits;
            actionFlags[listCount] = false;
            listCount++;
            isHeld = true;
            refreshArg = 5;

            if (bits == 128) {
                refreshArg = 3;
            }

            return true;
        }

        return false;
    }

    static final void countActivePatients() {
        activeCount2 = 0;

        for (int k = 0; k < itemLimit; k++) {
            if (hasValidItem(k)) {
                activeCount2++;
            }
        }

    }

    static final void queueStuckPatients() {
        for (int k = 0; k < itemLimit; k++) {
            // Thanks to the short-circuit, only units at or below -100 call canSendMessage and
            // take up list space.
            if (unitStats[k][38] <= -100 && canSendMessage(256)) {
                eventLog[eventCount++] = unitStats[k][31];
                eventLog[eventCount++] = unitStats[k][32];
                hasAlert = true;
            }
        }

    }

}
