/*
 * Manages staff in a grid of rooms on several floors. It picks a room slot for a staff member by
 * equipment ranking, draws and handles the training-tier and hiring menus, hires a chosen
 * candidate into a new staff record, rebuilds room indices and slots when the view changes room,
 * and runs a timed alert that adjusts funds. Nearly all state sits in GameEngine static arrays:
 * staffData rows addressed by field number, rooms cells, and roomSlots holding 12-int records per
 * slot. Hiring flows from showStaffMenu through nextAvailableOption to addStaff, which calls
 * setStaffRole and, in the tutorial, setStaffTarget.
 */
package MILE;

final class BattleEngine {
    static int cellCount = 0;
    /**
     * Lines for the alert panel, filled by updateAlerts. It needs at least one more entry than
     * texts[147] has lines, because the alert text goes after the header lines.
     */
    static StringBuffer[] menuLines = null;
    static int frameCounter = 0;
    /**
     * Any nonzero value makes updateAlerts return at once, freezing both the alert countdown and
     * any pending alert requests.
     */
    static int menuLineCount = 0;
    static int eventFlags = 0;
    /**
     * Set by updateAlerts to 2 or 1 to record which pending alert bit was shown last.
     */
    static int menuFlags = 0;
    /**
     * Bit 0x2 and bit 0x1 each request an alert. updateAlerts serves one bit per call, 0x2 first.
     */
    static int pendingAlerts = 0;
    static int counter = 0;
    static int[][] gridTable = (int[][]) null;
    static final int[] bitWidths = {
        12, 16, 20
    };

    /**
     * Scans every room slot for one this staff member can use and assigns the best one through
     * GameEngine.tryPlace. The ranking comes from the order of the role's list in roleEquipment,
     * and a staff member's field 35 must reach the slot's requirement. Returns without any change
     * when no slot qualifies.
     */
    static void moveStaffToward(int staff)
    {
        int mark = 0;
        int tally = 0;
        // Field 21 holds the role written by setStaffRole. It selects the unit list in
        // roleEquipment that both filters and ranks slots.
        int kind = GameEngine.unitStats[staff][21];

        // Four candidate picks, each a row, col and slot index, all -1 until found. last is the
        // best-ranked unowned slot. alt is the best slot held by an owner whose field 5 is 3. free
        // is the first qualifying unowned slot. support is the first qualifying unowned slot whose
        // field 11 is not -1.
        int lastCol = -1;
        int lastRow = -1;
        int lastIndex = -1;
        int altCol = -1;
        int altRow = -1;
        int altIndex = -1;
        int freeRow = -1;
        int freeCol = -1;
        int freeIndex = -1;
        int supportRow = -1;
        int supportCol = -1;
        int supportIndex = -1;

        for (int row = 0; row < GameEngine.floorCount; row++) {
            for (int col = 0; col < GameEngine.cardData[row].length; col++) {
                // Rooms with a nonzero field 6 are skipped entirely, slots and all.
                if (GameEngine.cardData[row][col][6] != 0)
                    continue;
                int index = 0;
                int offset = 0;
                // every slot record takes 12 ints
                while (index < GameEngine.cardData[row][col][1]) {
                    // Slot record layout as used here: field 0 is the unit, field 1 must be
                    // positive for the slot to count, field 2 is the required level, field 7 is
                    // the owning staff index (-1 when free), and field 11 marks a support slot.
                    int owner = GameEngine.cardLinks[row][col][(offset + 7)];
                    int unit = GameEngine.cardLinks[row][col][(offset + 0)];
                    int need = GameEngine.cardLinks[row][col][(offset + 2)];

                    // An upgraded unit replaces the stored requirement with its upgrade level plus
                    // one. For example, upgrade level 2 means field 35 must be at least 3.
                    if (GameEngine.testBit(unit, GameEngine.upgradeMask))
                        need = Stats.tiers[unit] + 1;
                    if (GameEngine.cardLinks[row][col][(offset + 1)] > 0) {
                        if (owner == -1) {
                            // free is only filled once, so it keeps the first qualifying unowned
                            // slot in floor, room and slot scan order.
                            if (freeIndex == -1)
                                for (int k = 0; k < GameEngine.roleEquipment[kind].length; k++) {
                                    if ((GameEngine.roleEquipment[kind][k] != unit) || (GameEngine.unitStats[staff][35] < need))
                                        continue;
                                    freeIndex = index;
                                    freeRow = row;
                                    freeCol = col;
                                }

                            int unitAt;
                            int needAt;
                            // Unit and requirement of the current last pick, or -1 when none
                            // exists, so the stop test in the next loop cannot match before a
                            // first pick.
                            if (lastIndex >= 0) {
                                unitAt = GameEngine.cardLinks[lastRow][lastCol][(lastIndex * 12 + 0)];
                                needAt = GameEngine.cardLinks[lastRow][lastCol][(lastIndex * 12 + 2)];
                            }
                            else {
                                unitAt = -1;
                                needAt = -1;
                            }
                            int lastNeed = needAt;

                            // Walks the role's list in order. Whichever comes first wins: the
                            // entry matching this slot's unit takes the slot, while the entry
                            // matching the current pick's unit keeps the old pick. With list {5,
                            // 9} and a pick holding unit 9, a new unit-5 slot replaces it at k=0.
                            // With the pick holding 5, a new unit-9 slot stops at k=0. An equal
                            // unit replaces, so the later slot wins ties.
                            for (int k = 0; k < GameEngine.roleEquipment[kind].length; k++) {
                                if ((GameEngine.roleEquipment[kind][k] == unit) && (GameEngine.unitStats[staff][35] >= need)) {
                                    // Only the first qualifying slot with field 11 set becomes
                                    // support. Every later qualifying slot competes for last
                                    // instead.
                                    if ((supportIndex == -1) && (GameEngine.cardLinks[row][col][(offset + 11)] != -1)) {
                                        supportIndex = index;
                                        supportRow = row;
                                        supportCol = col;
                                    } else {
                                        lastIndex = index;
                                        lastRow = row;
                                        lastCol = col;
                                    }
                                    break;
                                }
                                if ((GameEngine.roleEquipment[kind][k] != unitAt) || (GameEngine.unitStats[staff][35] < lastNeed))
                                    continue;
                                break;
                            }

                            // Once a support slot is known, this room's remaining slots are
                            // skipped, though later rooms are still scanned.
                            if (supportIndex != -1) {
                                break;
                            }

                        } else {
                            int unitAt;
                            int needAt;
                            if (altIndex >= 0) {
                                unitAt = GameEngine.cardLinks[altRow][altCol][(altIndex * 12 + 0)];
                                needAt = GameEngine.cardLinks[altRow][altCol][(altIndex * 12 + 2)];
                            } else {
                                unitAt = -1;
                                needAt = -1;
                            }
                            int escortNeed = needAt;

                            // Same ranking as above for owned slots, counting only those whose
                            // owner's field 5 equals 3.
                            for (int k = 0; k < GameEngine.roleEquipment[kind].length; k++) {
                                if ((GameEngine.roleEquipment[kind][k] == unit) && (GameEngine.unitStats[staff][35] >= need) && (GameEngine.unitStats[owner][5] == 3)) {
                                    altIndex = index;
                                    altRow = row;
                                    altCol = col;
                                    break;
                                }
                                if ((GameEngine.roleEquipment[kind][k] != unitAt) || (GameEngine.unitStats[staff][35] < escortNeed))
                                    continue;
                                break;
                            }

                        }

                    }

                    index++;
                    offset += 12;
                }
            }

        }

        int targetRow;
        int targetCol;
        int targetIndex;
        int targetStaff;
        int mode;
        // Priority order is support, then last, then alt, then free. The first two assign in mode
        // 2.
        if (supportIndex >= 0) {
            targetRow = supportRow;
            targetCol = supportCol;
            targetIndex = supportIndex;
            targetStaff = staff;
            mode = 2;
        } else if (lastIndex >= 0) {
            targetRow = lastRow;
            targetCol = lastCol;
            targetIndex = lastIndex;
            targetStaff = staff;
            mode = 2;
        } else if (altIndex >= 0) {
            // The current user is looked up before assignSlot so the displaced staff member can be
            // re-placed afterwards.
            int found = GameEngine.removeObject(altRow, altCol, altIndex);
            GameEngine.tryPlace(altRow, altCol, altIndex, staff, 2);
            if (found >= 0)
                if ((altRow == GameEngine.activeRuleSet) && (altCol == GameEngine.curTeam)) {
                    GameEngine.unitStats[found][29] = -1;
                    GameEngine.placeUnit(found, altRow, altCol, GameEngine.unitStats[found][3], GameEngine.unitStats[found][4]);
                    GameEngine.unitStats[found][29] = found;
                } else {
                    // Outside the current room, the displaced member is placed again through
                    // placeInRoom with 1.
                    GameEngine.tryEnterCell(GameEngine.unitStats[found], altRow, altCol, 1);
                }
            return;
        } else {
            if (freeIndex < 0) {
                return;
            }

            targetRow = freeRow;
            targetCol = freeCol;
            targetIndex = freeIndex;
            targetStaff = staff;
            // A free slot is taken in mode 2 for role 0 and in mode 3 for every other role.
            mode = kind == 0 ? 2 : 3;
        }

        GameEngine.tryPlace(targetRow, targetCol, targetIndex, targetStaff, mode);
    }

    /**
     * Draws the training-tier panel for the selected staff member and handles its keys. It only
     * offers tiers while unspent points remain.
     */
    static void showOptions() {
        // remaining is unspent points. ready is field 69 of the selected staff member, the count
        // of tiers already reached (0 to 4); addStaff starts it at 0.
        int remaining = GameEngine.pointsTotal - GameEngine.pointsUsed;
        int ready = GameEngine.unitStats[GameEngine.selectedItem][69];
        int spare = 0;

        GameScreen.textBuffer.setLength(0);
        GameScreen.textBuffer.append(GameEngine.labels[150][0]);
        drawPageFrame(null, '\001');
        int x = GameEngine.menuX + 14;
        int y = GameEngine.menuY + 44;
        int lineY = drawLines(GameEngine.messages[112], x, y, 7);
        GameScreen.textBuffer.setLength(0);
        GameScreen.textBuffer.append(remaining);
        // Alignment 2 anchors the number at panelX + 116. It is reset to 0 so later text draws
        // with alignment 0.
        BitmapFont.alignment = 2;
        GameScreen.drawText(GameEngine.font, (GameEngine.menuX + 116), lineY);
        BitmapFont.alignment = 0;
        lineY += 14;

        if (remaining > 0) {
            lineY += 3;
            int colX = x + SpriteAtlas.regions[0][2];

            // Keeps the cursor off tiers already reached, e.g. ready 2 moves a cursor at 0 up to
            // 2.
            if (GameEngine.cursor < ready)
                GameEngine.cursor = ready;
            for (int tier = 0; tier < 4; tier++) {
                if (tier == GameEngine.cursor)
                    drawMenuItem(1, 0, x, lineY);
                GameScreen.textBuffer.setLength(0);
                GameScreen.textBuffer.append(GameEngine.messages[150][tier]);
                int w = GameScreen.measureText(GameEngine.font);
                // Each label is drawn half a line height above lineY, so the 2-pixel bar at lineY
                // - 1 crosses its middle.
                GameScreen.drawText(GameEngine.font, colX, lineY - (GameEngine.font.height >> 1));
                // strike out tiers already reached, or locked by the tutorial
                if (tier < ready)
                    GameScreen.fillRectClipped(colX, lineY - 1, w, 2, -65536);
                if ((GameEngine.tutorialActive) && (tier > 0) && (!GameEngine.tutorialFlags[31]))
                    GameScreen.fillRectClipped(colX, lineY - 1, w, 2, -65536);
                lineY += 14;
            }

            // Once all four tiers are reached, the select soft key is hidden (-1) and the confirm
            // key does nothing.
            boolean choice = (ready < 4);
            GameEngine.drawSoftKeys(choice ? 4 : -1, 6);
            if (GameEngine.hasKeyFlag(65584)) {
                if (choice)
                    GameEngine.changeState(58);
            } else if (GameEngine.hasKeyFlag(64)) {
                GameEngine.revertState();
            } else {
                // During the tutorial, until entry 31 is seen, the cursor keys are ignored and the
                // cursor stays on the first unreached tier.
                if ((GameEngine.tutorialActive) && (!GameEngine.tutorialFlags[31])) {
                    return;
                }
                if (GameEngine.hasKeyFlag(8193)) {
                    // Key mask 8193 moves the cursor back, never below ready. Mask 524290 moves it
                    // forward, never past 3.
                    if (GameEngine.cursor > ready) {
                        GameEngine.cursor -= 1;
                    }
                    return;
                }
                if ((!GameEngine.hasKeyFlag(524290)) || (GameEngine.cursor >= 3)) return;
                GameEngine.cursor += 1;
            }
        } else {
            // With no points left, only an explanatory message and the close key are offered.
            lineY += 14;
            drawWrappedLine(GameEngine.messages[113], 0, x, lineY, 80);
            GameEngine.drawSoftKeys(-1, 6);
            if (GameEngine.hasKeyFlag(64))
                GameEngine.revertState();
        }
    }

    /**
     * Makes the given room current. On first entry it reclassifies a type-2 room by its roles. It
     * redoes the intro and the row's type index when the room or row changes, then rebuilds the
     * current slot list from roomSlots.
     */
    static void enterRoom(int row, int col, boolean notify) {
        int type = GameEngine.cardData[row][col][0];
        // The checks run in order and later ones overwrite earlier ones, so role 2 gives 3 over
        // role 9 giving 5 over role 0 giving 4. Writing the type back means the cell is no longer
        // type 2, so this runs only once per room.
        if (type == 2) {
            if (GameEngine.slotContainsItem(0, row, col))
                type = 4;
            if (GameEngine.slotContainsItem(9, row, col))
                type = 5;
            if (GameEngine.slotContainsItem(2, row, col))
                type = 3;
            GameEngine.cardData[row][col][0] = type;
        }

        // Entry effects run only when the room actually changes, or when gameState is 52 or 32,
        // which force them for the same room.
        if ((GameEngine.activeRuleSet != row) || (GameEngine.curTeam != col) || (GameEngine.celebrityTimerState == 52) || (GameEngine.celebrityTimerState == 32)) {
            if (notify)
                GameEngine.beginTransition(2);
            loadMapData(type, GameEngine.highScores);
            if (notify) {
                GameEngine.setPanelState(2, true);
                GameEngine.resetView();
                GameEngine.showRoomIntro(type, row, col);
            }
            // roomsByType lists room columns per type for one row only, so it is rebuilt only when
            // the row changes.
            if (row != GameEngine.activeRuleSet) {
                // rebuild the per-type room index for the new row
                for (int k = 0; k < 10; k++)
                    GameEngine.statCounts[k] = 0;
                int r = row;
                for (int j = 0; j < GameEngine.cardData[r].length; j++) {
                    int kind = GameEngine.cardData[r][j][0];
                    // Type 1 and type 2 rooms with no slots are left out of the index. Every other
                    // room is listed under its type.
                    if (((kind == 2) || (kind == 1)) && (GameEngine.cardData[r][j][1] <= 0))
                        continue;
                    GameEngine.roomsByType[kind][GameEngine.statCounts[kind]] = j;
                    GameEngine.statCounts[kind] += 1;
                }
            }
        }

        GameEngine.activeRuleSet = row;
        GameEngine.curTeam = col;

        // The slot count is read before cell[1] is zeroed, so the loop still visits every old
        // record. j advances 12 per slot to reach each record's field 2.
        int count = GameEngine.cardData[GameEngine.activeRuleSet][GameEngine.curTeam][1];
        int[] cell = GameEngine.cardData[GameEngine.activeRuleSet][GameEngine.curTeam];
        GameEngine.objectCount = 0;
        cell[1] = 0;
        for (int k = 0, j = 0; k < count; k++, j += 12) {
            GameEngine.addSlot(GameEngine.getSlot(k, 0), GameEngine.cardLinks[row][col][(j + 2)], GameEngine.getSlot(k, 1), GameEngine.getSlot(k, 2), false);
        }

        GameEngine.redrawRoom();
        GameEngine.updateRoomView();
    }

    /**
     * Counts down the running alert and settles it when it expires, then starts a new alert if one
     * is pending. Does nothing while menuLineCount is nonzero.
     */
    static void updateAlerts() { if (menuLineCount != 0) {
        return;
    }

        // alertTimer falls by frameDelta each call, and the alert settles on the call where it
        // reaches zero or below.
        if (GameEngine.alertTimer > 0) {
            GameEngine.alertTimer -= GameEngine.tickStep;

            if (GameEngine.alertTimer <= 0) {
                // With game flag 262144 set, each settled alert appends four log entries:
                // category, message, subject and outcome.
                if (GameEngine.canSendMessage(262144)) {
                    GameEngine.hasAlert = true;
                    GameEngine.eventLog[(GameEngine.eventCount++)] = GameEngine.alertCategory;
                    GameEngine.eventLog[(GameEngine.eventCount++)] = GameEngine.alertMessage;
                    GameEngine.eventLog[(GameEngine.eventCount++)] = GameEngine.alertSubject;
                    GameEngine.eventLog[(GameEngine.eventCount++)] = GameEngine.alertOutcome;
                }

                int amount;
                int kind;
                // Outcome 0 costs 1000 under kind 7. Any other outcome adds 1000 under kind 6.
                if (GameEngine.alertOutcome == 0) {
                    amount = -1000;
                    kind = 7;
                } else {
                    amount = 1000;
                    kind = 6;
                }
                GameEngine.addPoints(amount, kind);
                // Clears any negative remainder so the timer cannot settle again.
                GameEngine.alertTimer = 0;
            }
        }

        if ((pendingAlerts & 0x3) != 0) {
            int length = GameEngine.labels[147].length;
            GameEngine.alertSubject = GameEngine.randomInRange(0, GameEngine.labels[146].length - 1);

            int sel;
            if ((pendingAlerts & 0x2) != 0) {
                GameEngine.alertCategory = 145;
                // -3 equals ~2, so only bit 0x2 is cleared. A request in bit 0x1 survives and is
                // served on the next call.
                pendingAlerts &= -3;
                sel = 2;
            } else {
                GameEngine.alertCategory = 144;
                pendingAlerts &= -2;
                sel = 1;
            }
            menuFlags = sel;
            GameEngine.alertMessage = GameEngine.randomInRange(0, GameEngine.labels[GameEngine.alertCategory].length - 1);
            // Header lines come from texts[147], and the last one gets a colon. Example: with two
            // header lines, buffers 0 and 1 hold the header, buffer 2 holds "message subject", and
            // layoutMenu receives 3.
            for (int k = 0; k < length; k++) {
                menuLines[k].setLength(0);
                menuLines[k].append(GameEngine.labels[147][k]);
            }
            menuLines[(length - 1)].append(':');
            menuLines[length].setLength(0);
            menuLines[length].append(GameEngine.labels[GameEngine.alertCategory][GameEngine.alertMessage]);
            menuLines[length].append(' ');
            menuLines[(length++)].append(GameEngine.labels[146][GameEngine.alertSubject]);
            layoutMenu(length);
        }
    }

    /**
     * Calls closeMenu count times. showStaffMenu passes 2 on its back key.
     */
    private static void advanceTurns(int count) {
        for (int k = 0; k < count; k++)
            GameEngine.revertState();
    }

    /**
     * Moves hireRole one step through a fixed role order and reports whether the new role may be
     * hired. Callers repeat the call until it returns true, so disabled roles are skipped.
     */
    static boolean nextAvailableOption(int step) { int[] order = {
      0, 1, 2, 8, 3, 7, 4, 9
    };
        boolean[] disabled = new boolean[order.length];

        for (int k = 0; k < disabled.length; k++)
            disabled[k] = false;

        // Tutorial stages are checked in order. Each stage either disables every role or leaves
        // only the role to hire next. The stage after role 7 is hired only shows a hint and leaves
        // the roles as they are.
        if (GameEngine.tutorialActive) {
            if (!GameEngine.tutorialFlags[0]) {
                for (int k = 0; k < disabled.length; k++)
                    disabled[k] = true;
            }
            else if (GameEngine.bestTime <= 0) {
                for (int k = 0; k < disabled.length; k++)
                    disabled[k] = (order[k] != 0);
            }
            else if (!GameEngine.tutorialFlags[7]) {
                for (int k = 0; k < disabled.length; k++)
                    disabled[k] = true;
            }
            else if (GameEngine.fuelLevel <= 0) {
                for (int k = 0; k < disabled.length; k++)
                    disabled[k] = (order[k] != 7);
            }
            else if (!GameEngine.tutorialFlags[8]) {
                GameEngine.showHint(130, 0, 1);
            }
            else if (GameEngine.fadeLevel <= 0) {
                for (int k = 0; k < disabled.length; k++)
                    disabled[k] = (order[k] != 9);
            }
            else if (!GameEngine.tutorialFlags[10]) {
                for (int k = 0; k < disabled.length; k++)
                    disabled[k] = true;
            }
            else if (GameEngine.hiredRole4 <= 0) {
                for (int k = 0; k < disabled.length; k++) {
                    disabled[k] = (order[k] != 4);
                }
            }

            // Throughout the tutorial, role 1 stays locked until entry 2 is seen, role 2 until
            // entry 5 is seen, and roles 8 and 3 until extraRolesUnlocked is positive.
            for (int k = 0; k < disabled.length; k++) {
                if ((order[k] == 1) && (!GameEngine.tutorialFlags[2]))
                    disabled[k] = true;
                if ((order[k] == 2) && (!GameEngine.tutorialFlags[5]))
                    disabled[k] = true;
                if (((order[k] == 8) || (order[k] == 3)) && (GameEngine.extraRolesUnlocked <= 0))
                    disabled[k] = true;
            }

        }

        // If hireRole is not in order, the search starts from position 0.
        int cur = 0;
        for (int m = 0; m < order.length; m++) {
            if (order[m] == GameEngine.goldCount)
                cur = m;
        }

        // step with wrap-around
        int next = cur + step;
        if (next < 0)
            next = order.length - 1;

        if (next >= order.length)
            next = 0;

        // hireRole moves even when the result is disabled, so the next call continues from there
        // rather than from the old role.
        GameEngine.goldCount = order[next];
        if (!disabled[next]) {
            return true;
        }

        return false; }

    /**
     * Draws the hiring screen for the candidate at hireRole and hireSlot (three candidates per
     * role, slots 0 to 2) and handles paging, browsing and hiring.
     */
    static void showStaffMenu()
    {
        // Candidate field 1 indexes the name in texts[57], and field 2 picks a descriptor stored
        // from entry 77 on.
        int nameIdx = GameEngine.groupSlots[GameEngine.goldCount][GameEngine.actionStep][1];
        int descIdx = GameEngine.groupSlots[GameEngine.goldCount][GameEngine.actionStep][2];
        int select = 4;

        GameScreen.textBuffer.setLength(0);
        GameScreen.textBuffer.append(GameEngine.labels[57][nameIdx]);
        GameScreen.textBuffer.append(' ');
        GameScreen.textBuffer.append(GameEngine.labels[57][(77 + descIdx)]);

        int unitCount = GameEngine.hirePages.length;

        if (GameEngine.advanceBlocked) {
            // While hiring is locked, every key bit except 64 is dropped, so only the close key
            // below can fire. The select soft key is hidden.
            GameScreen.pressedKeys &= 64;
            select = -1;

            GameScreen.textBuffer.setLength(0);
            drawPageFrame(null, '\001');
            int x = GameEngine.menuX + 14;
            int y = GameEngine.menuY + 55;
            GameScreen.textBuffer.setLength(0);
            drawWrappedLine(GameEngine.messages[41], 0, x, y, 80);
        }
        else {
            drawPageFrame(GameEngine.hirePages, unitCount);

            int x = GameEngine.menuX + 95;
            int y = GameEngine.menuY + 63;
            drawStyledText(x, y, 16, 32, GameEngine.candidateSprites[GameEngine.goldCount][GameEngine.actionStep], 4, 0, 0);

            int labelX = GameEngine.menuX + 95 + 8;
            drawMenuItem(2, 3, labelX, y - 5);
            drawMenuItem(3, 2, labelX, y + 32 + 5);

            int leftX = GameEngine.menuX + 14;
            int textY = GameEngine.menuY + 55;

            if (GameEngine.cursorRow2 == 0) {
                int count = 0;

                GameScreen.textBuffer.setLength(0);
                GameScreen.textBuffer.append(GameEngine.labels[GameEngine.roleTitleIds[GameEngine.goldCount]][0]);
                GameScreen.drawText(GameEngine.font, leftX, textY);
                textY += 14;

                GameScreen.textBuffer.setLength(0);
                GameScreen.textBuffer.append(GameEngine.labels[68][0]);
                GameScreen.drawText(GameEngine.font, leftX, textY);
                textY += 14;

                for (int slot = 0; slot < 2; slot++) {
                    // 45 + slot - 30 reads candidate fields 15 and 16, which addStaff later copies
                    // to staff fields 45 and 46. A negative value means no trait.
                    int idx = GameEngine.groupSlots[GameEngine.goldCount][GameEngine.actionStep][(45 + slot - 30)];
                    if (idx < 0)
                        continue;
                    textY = drawWrappedLine(GameEngine.messages[0], idx, leftX, textY, 65);
                    count++;
                }
                if (count == 0) {
                    GameScreen.textBuffer.setLength(0);
                    GameScreen.textBuffer.append(GameEngine.messages[115][0]);
                    GameScreen.drawText(GameEngine.font, leftX, textY);
                }
            }

            if (GameEngine.cursorRow2 == 1) {
                int tag = GameEngine.groupSlots[GameEngine.goldCount][GameEngine.actionStep][6];
                // Daily wage from roleWages times 365 gives a yearly figure.
                int days = GameEngine.roleWages[GameEngine.goldCount][0] * 365;

                int lineY = drawLines(GameEngine.messages[124], leftX, textY, 7);

                lineY += 14;
                GameScreen.textBuffer.setLength(0);
                GameScreen.textBuffer.append(GameEngine.keyChar);
                // thousands separator with zero padding
                if (days >= 1000) {
                    GameScreen.textBuffer.append(days / 1000);
                    GameScreen.textBuffer.append(',');
                    days %= 1000;
                    if (days < 100)
                        GameScreen.textBuffer.append('0');
                    if (days < 10)
                        GameScreen.textBuffer.append('0');
                }
                GameScreen.textBuffer.append(days);
                GameScreen.drawText(GameEngine.font, leftX, lineY);

                lineY += 14;
                GameScreen.textBuffer.setLength(0);
                GameScreen.textBuffer.append(GameEngine.messages[42][0]);
                GameScreen.drawText(GameEngine.font, leftX, lineY);

                lineY += 14;
                GameScreen.textBuffer.setLength(0);
                GameScreen.textBuffer.append(GameEngine.messages[43][tag]);
                GameScreen.drawText(GameEngine.font, leftX, lineY);
            }

        }

        GameEngine.drawSoftKeys(select, 6);

        if (GameEngine.hasKeyFlag(64)) {
            advanceTurns(2);
            return;
        }
        if (GameEngine.hasKeyFlag(8193)) {
            // The handled bit is cleared from keyState so later checks in the same frame do not
            // see it again.
            GameScreen.pressedKeys &= -8194;
            GameEngine.actionStep -= 1;
            if (GameEngine.actionStep < 0) {
                // Stepping back past slot 0 moves to the previous enabled role and lands on its
                // last candidate, slot 2.
                while (!nextAvailableOption(-1))
                    ;
                GameEngine.actionStep = 2;
                return;
            }

        } else if (GameEngine.hasKeyFlag(524290)) {
            GameScreen.pressedKeys &= -524291;
            GameEngine.actionStep += 1;
            if (GameEngine.actionStep >= 3) {
                // Stepping past slot 2 moves to the next enabled role and starts at its slot 0.
                while (!nextAvailableOption(1))
                    ;
                GameEngine.actionStep = 0;
                return;
            }

        } else if (GameEngine.hasKeyFlag(32772)) {
            if (GameEngine.cursorRow2 > 0)
                GameEngine.cursorRow2 -= 1;
        } else if (GameEngine.hasKeyFlag(131080)) {
            if (GameEngine.cursorRow2 < unitCount - 1)
                GameEngine.cursorRow2 += 1;
        } else if (GameEngine.hasKeyFlag(65584)) {
            GameScreen.pressedKeys &= -65585;
            // On a successful hire the candidate's name field becomes -1 and the state changes to
            // 30. On failure the menu stays as it was.
            if (addStaff(GameEngine.goldCount, GameEngine.actionStep, GameEngine.activeRuleSet, GameEngine.curTeam)) {
                GameEngine.groupSlots[GameEngine.goldCount][GameEngine.actionStep][1] = -1;
                GameEngine.changeState(30);
            }

        }
    }

    /**
     * Field 22 groups roles: roles below 4 get 2, roles 4 to 6 get 0, and 7 and above get 1.
     */
    private static void setStaffRole(int staff, int role) {
        GameEngine.unitStats[staff][21] = role;
        if (role < 4) {
            GameEngine.unitStats[staff][22] = 2;
        } else {
            if (role < 7) {
                GameEngine.unitStats[staff][22] = 0;
            } else
                GameEngine.unitStats[staff][22] = 1;
        }
    }

    private static void setStaffTarget(int staff, int targetRow, int targetCol) {
        // Skips busy staff, a target row of -1, or a column of 0 or less. Otherwise fields 43 and
        // 44 take the target row and column.
        if ((GameEngine.isMemberBusy(staff)) || (targetRow == -1) || (targetCol <= 0)) return;
        GameEngine.unitStats[staff][43] = targetRow;
        GameEngine.unitStats[staff][44] = targetCol;
    }

    /**
     * Fills the record at index staffCount from the chosen candidate and places it in the given
     * room. Returns false without counting the record when the roster is full or the room has no
     * space.
     */
    private static boolean addStaff(int kind, int slot, int row, int col)
    {
        // The roster holds at most 68 staff records, indices 0 to 67.
        if (GameEngine.itemLimit >= 68) {
            System.out.println("Staff roster full");
            addUniqueId(114);
            return false;
        }
        setStaffRole(GameEngine.itemLimit, kind);
        GameEngine.unitStats[GameEngine.itemLimit][0] = row;
        GameEngine.unitStats[GameEngine.itemLimit][1] = col;
        // Field 29 is set to the record's own index before placeInRoom receives the record.
        GameEngine.unitStats[GameEngine.itemLimit][29] = GameEngine.itemLimit;

        // On failure staffCount is unchanged, so the partly written record is overwritten by the
        // next hire.
        if (!GameEngine.tryEnterCell(GameEngine.unitStats[GameEngine.itemLimit], row, col, 1)) {
            System.out.println("No space for new staff in this room");
            addUniqueId(115);
            return false;
        }

        GameEngine.unitStats[GameEngine.itemLimit][61] = 0;
        // Kinds 1 and 2 start field 61 at 5, and every other kind starts at 0.
        if (kind == 1) {
            GameEngine.unitStats[GameEngine.itemLimit][61] = 5;
        }
        if (kind == 2) {
            GameEngine.unitStats[GameEngine.itemLimit][61] = 5;
        }
        GameEngine.startAction(GameEngine.unitStats[GameEngine.itemLimit], 1);
        GameEngine.unitStats[GameEngine.itemLimit][7] = -1;
        resetCombatSlots(GameEngine.itemLimit);
        GameEngine.unitStats[GameEngine.itemLimit][60] = -1;

        // copy the candidate's 22 attributes into the staff record
        System.arraycopy(GameEngine.groupSlots[kind][slot], 0, GameEngine.unitStats[GameEngine.itemLimit], 30, 22);

        // The copy above puts candidate field i into staff field 30 + i. Candidate field 5 becomes
        // field 35, the level moveStaffToward checks, and the name index lands in field 31. A
        // negative candidate sprite keeps whatever field 25 already holds.
        if (GameEngine.candidateSprites[kind][slot] >= 0) {
            GameEngine.unitStats[GameEngine.itemLimit][25] = GameEngine.candidateSprites[kind][slot];
        }
        GameEngine.unitStats[GameEngine.itemLimit][62] = 0;

        GameEngine.unitStats[GameEngine.itemLimit][39] = 0;
        GameEngine.unitStats[GameEngine.itemLimit][40] = 0;
        GameEngine.unitStats[GameEngine.itemLimit][41] = 0;

        updateStats(GameEngine.itemLimit);

        // Fields 64 to 70 start at zero, including field 69, which showOptions reads as tiers
        // reached.
        GameEngine.unitStats[GameEngine.itemLimit][64] = 0;
        GameEngine.unitStats[GameEngine.itemLimit][65] = 0;
        GameEngine.unitStats[GameEngine.itemLimit][66] = 0;
        GameEngine.unitStats[GameEngine.itemLimit][67] = 0;
        GameEngine.unitStats[GameEngine.itemLimit][68] = 0;
        GameEngine.unitStats[GameEngine.itemLimit][69] = 0;
        GameEngine.unitStats[GameEngine.itemLimit][70] = 0;

        GameEngine.unitStats[GameEngine.itemLimit][6] = -1;

        // Tutorial milestones react only to the first hire of each kind, tracked by the hiredRole
        // counters that nextAvailableOption reads.
        if (GameEngine.tutorialActive) {
            if ((kind == 0) && (GameEngine.bestTime == 0)) {
                // Field 45 is set to 1 here, overriding the value copied from candidate field 15.
                GameEngine.unitStats[GameEngine.itemLimit][45] = 1;

                GameEngine.bestTime = 1;

                GameEngine.tryUnlock(13);
            }

            if ((kind == 3) && (GameEngine.hiredRole3 == 0))
            {
                GameEngine.hiredRole3 = 1;
                GameEngine.tryUnlock(13);
            }
            if ((kind == 1) && (GameEngine.hiredRole1 == 0))
                GameEngine.hiredRole1 = 1;
            if ((kind == 7) && (GameEngine.fuelLevel == 0)) {
                GameEngine.focusOnStaff(GameEngine.itemLimit);

                GameEngine.fuelLevel = 1;
                // Sends staff 0 toward row slotIndex(field 45 of the new record) and column 1,
                // subject to setStaffTarget's checks.
                setStaffTarget(0, slotIndex(GameEngine.unitStats[GameEngine.itemLimit][45]), 1);

                GameEngine.tryUnlock(14);
            }
            if ((kind == 9) && (GameEngine.fadeLevel == 0)) {
                GameEngine.fadeLevel = 1;
                // Only when the new hire is record 2 does it get a target of row 0, column 2.
                if (GameEngine.itemLimit == 2)
                    setStaffTarget(2, 0, 2);
            }
            if ((kind == 4) && (GameEngine.hiredRole4 == 0)) {
                GameEngine.hiredRole4 = 1;

                GameEngine.disableEntriesExcept(100, -1, -1, -1);

                GameEngine.tryUnlock(22);
            }
        }

        // staffCount is raised only at the end, so every write above targets the new record and a
        // failed hire leaves the count unchanged.
        GameEngine.itemLimit += 1;
        return true;
    }
}
