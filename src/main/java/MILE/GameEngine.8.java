package MILE;

// Room objects are kept as 12-int records in roomObjects: [0] type, [1] condition, [2] variant,
// [3] animation frame, [4] animation timer, [5] state, [6] owning object, [7] assigned unit,
// [8..10] seated occupants, [11] record offset of the occupant in use.
final class GameEngine {
    static int[] auxTable = null;
    static int[] spareTable = null;
    static int[] extraTable = null;
    static int[] reserveTable = null;
    static int[][][] roomInfo = null;
    static int[] scratchValues = new int[32];
    static int targetX = 0;
    static int targetY = 0;
    static int animatedKindMask = 1073740882;
    static int firstKindMask = 6307842;
    static int secondKindMask = 1067433557;
    static int[][][] roomObjectCoords = null;
    static int objectCount = 0;
    static int[][][] roomObjects = null;
    static int spareCount = 0;
    static int[][] auxGrid = null;
    static int[][] spareGrid = null;
    static int[][] units = null;
    static int[][][] groupSlots = null;
    static int unitCount = 0;
    static int[][] statsGrid = new int[3][7];
    static int[][] seatOccupants = null;
    static int auxValue = 0;
    static int spareValue = 0;
    /**
     * Indexed by unlockLevel, 0 to 11.
     */
    static final int[] unlockThresholds = { 1, 4, 5, 9, 12, 15, 18, 21, 24, 27, 29, 32 };
    static int unlockLevel = 0;
    static int[][] unlockedItems = null;
    static int extraValue = 0;
    static int reserveValue = 0;
    static int pendingValue = 0;
    static int idleValue = 0;
    static long lastTimestamp = -1L;
    static boolean auxFlag = false;
    static int groupCursor = 0;
    static boolean spareFlag = false;
    static int activeMenu = -1;
    static boolean alertPresented = false;
    /**
     * Each language is a name followed by its confirm word, in the same order as languageCodes, so
     * code i uses entries 2i and 2i+1.
     */
    static String[] languageOptions = { "ENGLISH", "OK", "FRAN\u00c7AIS", "OUI", "ITALIANO", "S\u00cc", "DEUTSCH", "JA",
            "ESPA\u00d1OL", "S\u00cd", "PORTUGU\u00caS", "SIM" };
    static String[] languageCodes = { "en", "fr", "it", "de", "es", "po" };
    static String pendingText = null;
    static int hudAmmo = 0;
    static int cursorCol = 0;
    static int cursorRow = 0;
    static int[] lastScore = null;
    static int tickStep = 0;
    static int animStep = 0;
    static final int[] financeTotals = new int[6];
    static boolean[] findAnimIndex = new boolean[10];
    static int activeRuleSet = 0;
    static int curTeam = 0;
    static int goldCount = 0;
    static int pickCount = 0;
    static int activeStage = 0;
    static StringBuffer[] stringBuffers = new StringBuffer[2];
    static boolean hintsEnabled = true;
    static int typeOneHintShown = 0;
    static int fuelLevel = 0;
    static int typeZeroPlaced = 0;
    static int hintCounter = 0;
    static boolean advanceBlocked = false;

    static final void updateUnitTimer(int gameLayerIndex, int planeIndex, int cardSlotIndex) {
        int unitSlot = cardSlotIndex * 12;
        int itemSlot;
        if (!testBit(itemSlot = roomObjects[gameLayerIndex][planeIndex][unitSlot + 0], animatedKindMask))
            return;
        int state = roomObjects[gameLayerIndex][planeIndex][unitSlot + 5];
        boolean needB = testBit(itemSlot, firstKindMask);
        boolean needC = testBit(itemSlot, secondKindMask);
        if (state == 2) {
            // Frames advance once the timer reaches 120, and the timer then restarts at 0. In
            // state 2 this method never adds to the timer.
            if (roomObjects[gameLayerIndex][planeIndex][unitSlot + 4] >= 120) {
                int typeId = roomObjects[gameLayerIndex][planeIndex][unitSlot + 3];
                int maxFrames = Screen.objectFrames[itemSlot].length - 1;
                // A frames entry of length 2 holds a single frame, so the kind's own frame table
                // sets the cycle length instead.
                if (maxFrames == 1) {
                    if (needB)
                        maxFrames = Screen.firstKindFrames.length;
                    if (needC)
                        maxFrames = Screen.secondKindFrameTiles.length;
                }
                typeId++;
                if (typeId >= maxFrames) {
                    // Plain animated objects stop on their last frame, length minus 2, because
                    // renderObject reads frames at index 1 plus frame. First and second kinds
                    // restart at 0 and return to state 2, or to state 1 in the active room.
                    typeId = Screen.objectFrames[itemSlot].length - 1 - 1;
                    if (needB || needC) {
                        typeId = 0;
                        roomObjects[gameLayerIndex][planeIndex][unitSlot + 5] = 2;
                        if (gameLayerIndex == activeRuleSet && planeIndex == curTeam)
                            roomObjects[gameLayerIndex][planeIndex][unitSlot + 5] = 1;
                    }
                }
                roomObjects[gameLayerIndex][planeIndex][unitSlot + 3] = typeId;
                roomObjects[gameLayerIndex][planeIndex][unitSlot + 4] = 0;
                redrawRoom();
            }
        } else {
            roomObjects[gameLayerIndex][planeIndex][unitSlot + 4] += tickStep;
            // Objects outside the active room skip the animation and go straight to state 2, frame
            // 0.
            if (gameLayerIndex != activeRuleSet || planeIndex != curTeam) {
                roomObjects[gameLayerIndex][planeIndex][unitSlot + 5] = 2;
                roomObjects[gameLayerIndex][planeIndex][unitSlot + 3] = 0;
                roomObjects[gameLayerIndex][planeIndex][unitSlot + 4] = 0;
                redrawRoom();
                return;
            }
            if (roomObjects[gameLayerIndex][planeIndex][unitSlot + 4] >= 120) {
                int typeId = roomObjects[gameLayerIndex][planeIndex][unitSlot + 3];
                if (needB || needC) {
                    int divisor = Screen.firstKindTiles.length;
                    if (needC)
                        divisor = Screen.secondKindTiles.length;
                    typeId++;
                    int key;
                    // Offset 11 holds a record offset (8 to 10), so the second read fetches the
                    // occupant index from that seat.
                    if ((key = roomObjects[gameLayerIndex][planeIndex][unitSlot + 11]) != -1
                            && (key = roomObjects[gameLayerIndex][planeIndex][unitSlot + key]) >= 0) {
                        seatOccupants[key][36] = 1;
                        if (state == 0)
                            seatOccupants[key][36] = 0;
                        // Occupant entry 36 starts at 1 in state 1 and at 0 in state 0, and flips
                        // for the second half of the cycle. For example, with 8 tiles frames 4 to
                        // 7 are flipped.
                        if (typeId >= divisor >> 1)
                            seatOccupants[key][36] ^= 1;
                    }
                    if (typeId >= divisor) {
                        typeId = 0;
                        if (state == 1 && key != -1)
                            seatOccupants[key][32] = 0;
                        roomObjects[gameLayerIndex][planeIndex][unitSlot + 5] = 2;
                    }
                }
                roomObjects[gameLayerIndex][planeIndex][unitSlot + 3] = typeId;
                roomObjects[gameLayerIndex][planeIndex][unitSlot + 4] = 0;
                redrawRoom();
            }
        }
    }

    static final int percentOf(int percent, int gameLayerIndex, int planeIndex, int cardSlotIndex, int cellIndex) {
        int total = unitDefense(gameLayerIndex, planeIndex, cardSlotIndex, cellIndex);
        return percentage(percent, total);
    }

    static final int percentage(int percent, int total) {
        // Integer division truncates toward zero; for example, 30 percent of 55 is 1650 / 100 =
        // 16. percent times total must fit in an int.
        return percent * total / 100;
    }

    static final int unitDefense(int gameLayerIndex, int planeIndex, int cardSlotIndex, int cellIndex) {
        if (gameLayerIndex == -1)
            return 0;
        int col = units[gameLayerIndex][0];
        int row = units[gameLayerIndex][1];
        Engine.refreshUnitStats(gameLayerIndex);
        // Maps entry 38 from -200..200 onto 0..100. For example, -200 gives 0, 0 gives 50 and 200
        // gives 100.
        int defense = ((units[gameLayerIndex][38] - -200) * 100) / 400;
        if (testBit(units[gameLayerIndex][21], 640))
            if (countAtCell(col, row, -1, -1) <= 0)
                defense >>= 1;

        return defense;
    }

    static final int computeRange(int gameLayerIndex) {
        int defense = unitDefense(activeStage, -1, -1, -1);
        // Reverses the mapping in unitDefense for activeStage; for example, 50 gives 0. Integer
        // division loses precision: a raw 1 maps to 50 and back to 0.
        return classifyValue(-200 + (400 * defense) / 100);
    }

    static final void refreshUnit(int gameLayerIndex) {
        Engine.animateUnit(units[gameLayerIndex], animStep, 1);
    }

    static final boolean hasUnitAt(int col, int row, int planeIndex) {
        for (int u = 0; u < unitCount; u++)
            if (units[u][21] == 2)
                if (units[u][0] == col)
                    if (units[u][1] == row)
                        if (units[u][6] == planeIndex)
                            return true;

        return false;
    }

    static final void tryPlace(int gameLayerIndex, int planeIndex, int cardSlotIndex, int cellIndex, int value) {
        if (Engine.useObject(gameLayerIndex, planeIndex, cardSlotIndex, units[cellIndex], value, cellIndex, 1))
            roomInfo[gameLayerIndex][planeIndex][6] = 0;
    }

    static final int removeObject(int ruleSet, int team, int index) {
        if (index == -1)
            return -1;
        int unit;
        // Returns -1 when there is no slot or no assigned unit. Otherwise it detaches the unit on
        // both sides and returns its index.
        if ((unit = roomObjects[ruleSet][team][12 * index + 7]) == -1)
            return -1;
        updatePatientPath(units[unit], 1);
        roomObjects[ruleSet][team][12 * index + 7] = -1;
        units[unit][7] = -1;
        startAction(units[unit], 1);
        // A status-1 unit leaving resets roomInfo entry 6 from 3 to 0.
        if (units[unit][21] == 1)
            if (roomInfo[ruleSet][team][6] == 3)
                roomInfo[ruleSet][team][6] = 0;
        return unit;
    }

    static final void moveUnit(int unit, int col, int row) {
        updatePatientPath(units[unit], 1);
        int index;
        if ((index = units[unit][7]) >= 0)
            removeObject(units[unit][0], units[unit][1], index);
        units[unit][13] = 15;
        // targetX and targetY are read right after setAnimFrame, so that call must leave the
        // room's target position there.
        setAnimFrame(roomInfo[units[unit][0]][units[unit][1]][0], true);
        units[unit][11] = targetX;
        units[unit][12] = targetY;
        units[unit][23] = col;
        units[unit][24] = row;
        startAction(units[unit], 0);
    }

    static final boolean tryEnterCell(int[] item, int ruleSet, int team, int index) {
        int typeId;
        setAnimFrame(typeId = roomInfo[ruleSet][team][0], false);
        int x = targetX;
        int y = targetY;
        // Rooms of nonzero type put the item straight on the target; type 0 rooms search for a
        // free slot.
        if (typeId != 0) {
            item[3] = x;
            item[4] = y;
            return true;
        }
        return findFreeSlot(item, ruleSet, team, x, y, index);
    }

    static final boolean placeUnit(int unit, int ruleSet, int team, int validateFlag, int slot) {
        return findFreeSlot(units[unit], ruleSet, team, validateFlag, slot, 1);
    }

    static final void renderObject(int x, int toolId, int nextToolId) {
        int ruleSet = activeRuleSet;
        int team = curTeam;
        int slot;
        int itemType = roomObjects[ruleSet][team][slot = 12 * x + 0];
        int width = Screen.objectLayouts[itemType][3];
        int height = Screen.objectLayouts[itemType][4];
        // lastScore is a grid with row stride hudAmmo and two leading cells. nextToolId picks the
        // row and toolId the column.
        int offset = 2 + hudAmmo * nextToolId;
        boolean needB = testBit(itemType, firstKindMask);
        boolean needC = testBit(itemType, secondKindMask);
        boolean needD = testBit(itemType, animatedKindMask);
        for (int c = 0, s = 5; c < height; c++) {
            int pos = offset + toolId;
            for (int r = 0; r < width; r++) {
                // Negative layout entries leave the cell untouched, but s and pos still advance so
                // the layout stays aligned.
                if (Screen.objectLayouts[itemType][s] >= 0) {
                    int matrix = Screen.objectLayouts[itemType][s];
                    int layer = 1;
                    if (needB)
                        layer = 0;
                    if (needC)
                        if (needD)
                            layer = 2;
                    if (Screen.objectFrames[itemType] != null)
                        if (roomObjects[ruleSet][team][slot + 5] == 2) {
                            if (needC) {
                                if (r == 3)
                                    if (c == 1) {
                                        int frame = roomObjects[ruleSet][team][slot + 3];
                                        // Frame tables of length 2 or less hold one frame, so
                                        // frame 0 is used.
                                        if (Screen.objectFrames[itemType].length <= 2)
                                            frame = 0;
                                        int idx = 1 + frame;
                                        if (Screen.objectFrames[itemType][idx] >= 0) {
                                            matrix = Screen.objectFrames[itemType][idx];
                                            layer = 3;
                                            // Each type threshold passed shifts the tile by
                                            // another 9, so types 26 and up add 27.
                                            if (itemType >= 13)
                                                matrix += 9;
                                            if (itemType >= 19)
                                                matrix += 9;
                                            if (itemType >= 26)
                                                matrix += 9;
                                        }
                                    }
                                if (r == 4)
                                    if (c == 1) {
                                        int frame = roomObjects[ruleSet][team][slot + 3];
                                        matrix = Screen.secondKindFrameTiles[frame % Screen.secondKindFrameTiles.length];
                                    }
                            }
                        } else {
                            if (needB) {
                                if (r == 1) {
                                    int set = c - 1;
                                    int frame = roomObjects[ruleSet][team][slot + 3];
                                    if (set >= 0)
                                        if (set < Screen.firstKindTiles[frame].length)
                                            matrix = Screen.firstKindTiles[frame][set];
                                }
                            }
                            if (needC) {
                                if (r == 1) {
                                    int set = c - 1;
                                    int frame = roomObjects[ruleSet][team][slot + 3];
                                    if (set >= 0)
                                        if (set < Screen.secondKindTiles[frame].length)
                                            matrix = Screen.secondKindTiles[frame][set];
                                }
                            }
                        }
                    // Each cell stores tile plus (layer + 1) * 256; for example, tile 10 on layer
                    // 3 becomes 1034.
                    lastScore[pos] = matrix + (layer + 1) * 256;
                }
                s++;
                pos++;
            }
            offset += hudAmmo;
        }
    }

    static final void renderPanel() {
        if (activeRuleSet == 0)
            if (curTeam == 0) {
                int slot = 12 * 3;
                int pos = 7 + hudAmmo * 3;
                for (int side = 0; side < 2; side++) {
                    for (int col = 8; col < 8 + 3; col++) {
                        // 33 marks an empty seat. An occupied seat shows occupant entry 35 on
                        // layer 5 (plus 1280).
                        int v = 33;
                        int idx = roomObjects[activeRuleSet][curTeam][slot + col];
                        if (side == 0)
                            idx = roomObjects[activeRuleSet][curTeam][slot + 8 + 11 - 1 - col];
                        if (idx != -1)
                            v = 0 + seatOccupants[idx][35] + (256 * 5);
                        lastScore[pos++] = v;
                    }
                    slot += 12;
                }
            }
    }

    static final boolean addObject(int x, int toolId, int nextToolId, boolean deselectOnFail, boolean add) {
        return spawnObject(x, 1, toolId, nextToolId, deselectOnFail, add);
    }

    static final boolean spawnObject(int x, int att, int y, int id, boolean deselectOnFail, boolean add) {
        // A room of nonzero type takes only one object, and only objects added with add are
        // limited.
        if (add)
            if (roomInfo[activeRuleSet][curTeam][0] != 0)
                if (objectCount >= 1) {
                    System.out.println("Object limit reached");
                    return false;
                }
        // setSlot keeps type, column and row so removeObjectSlot can rebuild the room through
        // addObject.
        setSlot(objectCount, 0, x);
        setSlot(objectCount, 1, y);
        setSlot(objectCount, 2, id);
        int f = 12 * objectCount;
        roomObjects[activeRuleSet][curTeam][0 + f] = x;
        roomObjects[activeRuleSet][curTeam][2 + f] = att;
        if (add) {
            clearSlot(activeRuleSet, curTeam, objectCount);
            roomObjects[activeRuleSet][curTeam][1 + f] = 100;
            roomObjects[activeRuleSet][curTeam][3 + f] = 0;
            roomObjects[activeRuleSet][curTeam][4 + f] = 0;
            roomObjects[activeRuleSet][curTeam][5 + f] = 2;
        }
        renderObject(objectCount, y, id);
        int anOld = objectCount;
        // roomInfo entry 1 is kept equal to objectCount for the active room.
        roomInfo[activeRuleSet][curTeam][1] = ++objectCount;
        if (add) {
            int price;
            // Variant att is 1 based, so the price column is att - 1.
            reduceFunds(price = Screen.objectPrices[x][att - 1], false);
            financeTotals[2] += price;
            if (x == 5) {
                // this object comes with four attached parts that point back to it
                clearSlot(activeRuleSet, curTeam, objectCount);
                addObject(7, y + 4, id + 0, false, false);
                clearSlot(activeRuleSet, curTeam, objectCount);
                addObject(7, y + 5, id + 0, false, false);
                clearSlot(activeRuleSet, curTeam, objectCount);
                addObject(8, y + 2, id + 0, false, false);
                clearSlot(activeRuleSet, curTeam, objectCount);
                addObject(8, y + 3, id + 0, false, false);
                for (int u = 0; u < 4; u++) {
                    roomObjects[activeRuleSet][curTeam][1 + f + 12 * (u + 1)] = 100;
                    roomObjects[activeRuleSet][curTeam][6 + f + 12 * (u + 1)] = anOld;
                }
            } else {
                if (hintsEnabled)
                    if (hintCounter < 100) {
                        hintCounter++;
                        if (x == 1)
                            if (typeOneHintShown == 0) {
                                typeOneHintShown = 1;
                                // The first type 1 object starts at condition 50 instead of 100.
                                roomObjects[activeRuleSet][curTeam][1 + f] = 50;
                                updateHelpState();
                            }
                        if (x == 24)
                            if (fuelLevel == 0) {
                                fuelLevel = 1;
                                tryUnlock(21);
                                updateHelpState();
                            }
                    }
                if (x == 0)
                    if (typeZeroPlaced == 0)
                        typeZeroPlaced = 1;
            }
        }
        return true;
    }

    static final void removeCurrent(int selected) {
        removeObjectSlot(selected, activeRuleSet, curTeam);
    }

    static final void removeObjectSlot(int selected, int ruleSet, int team) {
        int stationCount = roomInfo[ruleSet][team][1];
        // Negative indices and indices at or beyond the room's count are ignored.
        if (selected < 0)
            return;
        if (selected >= stationCount)
            return;
        int scz = 12 * selected + 0;
        int type = roomObjects[ruleSet][team][scz + 0];
        int subtype = roomObjects[ruleSet][team][scz + 2];
        if (type == 5)
            for (int u = 4; u > 0; u--)
                removeObjectSlot(selected + u, ruleSet, team);
        int price;
        increaseFunds(price = halfCell(type, subtype - 1));
        financeTotals[0] += price;
        int idx = 12 * selected;
        if (roomObjects[ruleSet][team][7 + idx] >= 0)
            removeObject(ruleSet, team, selected);
        // This loop ends only once releaseRoom sets offset 11 back to -1.
        while (roomObjects[ruleSet][team][idx + 11] != -1)
            releaseRoom(ruleSet, team, selected);
        for (int u = 8; u < 8 + 3; u++) {
            int patient;
            if ((patient = roomObjects[ruleSet][team][idx + u]) != -1) {
                seatOccupants[u][7] = -1;
                moveToRoom(patient, 0, 0);
                roomObjects[ruleSet][team][idx + u] = -1;
            }
        }
        clearSlot(ruleSet, team, selected);
        roomInfo[ruleSet][team][2] = -1;
        if (stationCount > 1) {
            int last = stationCount - 1;
            // When the last record is an attached part, every record above the hole shifts down
            // one so parts stay directly after their owner. Otherwise the last record simply fills
            // the hole.
            if (roomObjects[ruleSet][team][0 + 12 * last] == 8) {
                for (int s = selected; s < last; s++)
                    moveSlot(ruleSet, team, s + 1, s);
            } else
                moveSlot(ruleSet, team, last, selected);
        }
        roomInfo[ruleSet][team][1]--;
        // Attached parts, types 7 and 8, skip the room rebuild.
        if (type != 7)
            if (type != 8) {
                if (ruleSet == activeRuleSet)
                    if (team == curTeam) {
                        int typeId;
                        // Room types 3, 4 and 5 fall back to type 2 once an object is removed.
                        if ((typeId = roomInfo[ruleSet][team][0]) == 4 || typeId == 5 || typeId == 3)
                            roomInfo[ruleSet][team][0] = 2;
                        int count = roomInfo[activeRuleSet][curTeam][1];
                        // The room is reloaded and every remaining object is re-added with add
                        // false, so nothing is charged again. The cursor position is kept across
                        // loadRoom.
                        roomInfo[activeRuleSet][curTeam][1] = objectCount = 0;
                        int oldCursorCol = cursorCol;
                        int oldCursorRow = cursorRow;
                        Engine.loadRoom(activeRuleSet, curTeam, false, false);
                        cursorCol = oldCursorCol;
                        cursorRow = oldCursorRow;
                        for (int i = 0; i < count; i++)
                            addObject(getSlot(i, 0), getSlot(i, 1), getSlot(i, 2), false, false);
                        redrawRoom();
                    }
                roomInfo[ruleSet][team][2] = -1;
            }
    }

    static final void moveSlot(int ruleSet, int team, int from, int to) {
        int idx = 12 * to;
        // Coordinates take 3 ints per slot and records take 12. Back references in units and seat
        // occupants are pointed at the new slot.
        System.arraycopy(roomObjectCoords[ruleSet][team], 3 * from, roomObjectCoords[ruleSet][team], 3 * to, 3);
        System.arraycopy(roomObjects[ruleSet][team], 12 * from, roomObjects[ruleSet][team], idx, 12);
        int uid;
        if ((uid = roomObjects[ruleSet][team][7 + idx]) >= 0)
            units[uid][7] = to;
        for (int u = 8; u < 8 + 3; u++) {
            int patient;
            if ((patient = roomObjects[ruleSet][team][u + idx]) >= 0)
                seatOccupants[patient][7] = to;
        }
    }

    static final void clearSlot(int ruleSet, int team, int slot) {
        int idx = 12 * slot;
        roomObjects[activeRuleSet][curTeam][7 + idx] = -1;
        for (int u = 8; u < 8 + 3; u++)
            roomObjects[activeRuleSet][curTeam][u + idx] = -1;
        roomObjects[activeRuleSet][curTeam][11 + idx] = -1;
        roomInfo[ruleSet][team][2] = -1;
    }

    static final int countMatching(int ruleSet, int team, int x, int y) {
        int count = 0;
        int offset = 0;
        boolean needB = testBit(x, firstKindMask);
        boolean needC = testBit(x, secondKindMask);
        for (int i = 0; i < roomInfo[ruleSet][team][1]; i++) {
            int b = roomObjects[ruleSet][team][offset + 2];
            int typeId = roomObjects[ruleSet][team][offset + 0];
            if (typeId == x) {
                if (!needB)
                    if (b == y)
                        count++;
            } else {
                if (needB)
                    if (testBit(typeId, firstKindMask))
                        count++;
                if (needC)
                    if (testBit(typeId, secondKindMask))
                        count++;
            }
            offset += 12;
        }
        return count;
    }

    static final boolean canSpawn(int itemIndex, int maxAllowed) {
        // Variants are 1 based, so anything below 1 is rejected.
        if (maxAllowed < 1)
            return false;
        // Only the first unlockThresholds[unlockLevel] unlocked entries count; for example, level
        // 2 allows 5. unlockLevel must stay in 0..11.
        int maxCount = unlockThresholds[unlockLevel];
        boolean needC = testBit(itemIndex, secondKindMask);
        if (needC) {
            boolean found = false;
            for (int i1 = 0; i1 < maxCount; i1++)
                if (unlockedItems[i1][1] == itemIndex)
                    found = true;
            if (!found)
                return false;
        }
        int limit;
        // A negative limit means no limit. maxAllowed is passed to countMatching as the variant.
        if ((limit = Screen.objectLimits[itemIndex]) >= 0)
            if (countMatching(activeRuleSet, curTeam, itemIndex, maxAllowed) >= limit)
                return false;
        return true;
    }

    static final boolean isValid(int col, int row) {
        return true;
    }

    static final boolean tryAdvanceTurn() {
        int segment = goldCount;
        // advanceHint(0) starts and advanceHint(1) continues. A continuing step that returns false
        // without changing goldCount counts as stuck and fails instead of looping forever.
        // goldCount is restored so computePhase can run the steps again.
        for (int index = 0; !Engine.advanceHint(index); index = 1) {
            if (goldCount == segment && index != 0)
                return false;
        }
        goldCount = segment;
        return true;
    }

    static final void computePhase() {
        int type = roomInfo[activeRuleSet][curTeam][0];
        int size = roomInfo[activeRuleSet][curTeam][1];
        goldCount = 0;
        // Type 0: at least two status-0 units give 1, and 2 when status-1 units outnumber status-2
        // units.
        if (type == 0) {
            int mergeMax = 0;
            int wasteGlassCount = 0;
            int gl = 0;
            for (int i1 = 0; i1 < unitCount; i1++) {
                if (units[i1][21] == 0)
                    mergeMax++;
                if (units[i1][21] == 1)
                    wasteGlassCount++;
                if (units[i1][21] == 2)
                    gl++;
            }
            if (mergeMax >= 2) {
                goldCount = 1;
                if (wasteGlassCount > gl)
                    goldCount = 2;
            }
        }
        if (type == 1) {
            goldCount = 7;
            // For the other types the lower value applies when the first object record has an
            // assigned unit.
            if (size > 0)
                if (roomObjects[activeRuleSet][curTeam][7] != -1)
                    goldCount = 4;
        }
        if (type == 4) {
            goldCount = 8;
            if (size > 0)
                if (roomObjects[activeRuleSet][curTeam][7] != -1)
                    goldCount = 3;
        }
        if (type == 2 || type == 5 || type == 3) {
            goldCount = 9;
            if (size > 0)
                if (roomObjects[activeRuleSet][curTeam][7] != -1)
                    goldCount = 4;
        }
        resetGroup(1);
        resetGroup(0);
        resetGroup(8);
        resetGroup(7);
        resetGroup(2);
        resetGroup(3);
        resetGroup(9);
        resetGroup(4);
        advanceBlocked = !tryAdvanceTurn();
        // This loop has no stuck check, so it runs only after tryAdvanceTurn has seen the same
        // steps finish.
        if (!advanceBlocked) {
            // step until the engine reports that it is done
            for (int index = 0; !Engine.advanceHint(index); index = 1) {
            }
        }
    }

    static final void resetGroup(int group) {
        for (int gl = 0; gl < 3; gl++)
            if (groupSlots[group][gl][1] == -1)
                Engine.spawnGroupMember(group, gl);
        pickCount = 0;
        groupCursor = 0;
    }

    static final boolean isOccupied(int col, int row) {
        for (int i = 0; i < unitCount; i++)
            if (units[i][31] == col)
                if (units[i][32] == row)
                    return true;
        // Group members count as well as units, across 10 groups of 3.
        for (int gl = 0; gl < 10; gl++) {
            for (int item = 0; item < 3; item++)
                if (groupSlots[gl][item][1] == col)
                    if (groupSlots[gl][item][2] == row)
                        return true;
        }
        return false;
    }
}
