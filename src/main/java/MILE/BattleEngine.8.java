/*
 * Manages staff in a grid of rooms on several floors. It picks a room slot for a staff member by
 * equipment ranking, draws and handles the training-tier and hiring menus, hires a chosen
 * candidate into a new staff record, rebuilds room indices and slots when the view changes room,
 * and runs a timed alert that adjusts funds. Nearly all state sits in GameData static arrays:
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
    static StringBuffer[] textBuffers = null;
    static int frameCounter = 0;
    /**
     * Any nonzero value makes updateAlerts return at once, freezing both the alert countdown and
     * any pending alert requests.
     */
    static int alertState = 0;
    static int eventFlags = 0;
    /**
     * Set by updateAlerts to 2 or 1 to record which pending alert bit was shown last.
     */
    static int cursorStep = 0;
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
     * GameData.assignSlot. The ranking comes from the order of the role's list in roleEquipment,
     * and a staff member's field 35 must reach the slot's requirement. Returns without any change
     * when no slot qualifies.
     */
    static void moveStaffToward(int staff)
    {
        int mark = 0;
        int tally = 0;
        // Field 21 holds the role written by setStaffRole. It selects the unit list in
        // roleEquipment that both filters and ranks slots.
        int kind = GameData.staffData[staff][21];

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

        for (int row = 0; row < GameData.floorCount; row++) {
            for (int col = 0; col < GameData.rooms[row].length; col++) {
                // Rooms with a nonzero field 6 are skipped entirely, slots and all.
                if (GameData.rooms[row][col][6] != 0)
                    continue;
                int index = 0;
                int offset = 0;
                // every slot record takes 12 ints
                while (index < GameData.rooms[row][col][1]) {
                    // Slot record layout as used here: field 0 is the unit, field 1 must be
                    // positive for the slot to count, field 2 is the required level, field 7 is
                    // the owning staff index (-1 when free), and field 11 marks a support slot.
                    int owner = GameData.roomSlots[row][col][(offset + 7)];
                    int unit = GameData.roomSlots[row][col][(offset + 0)];
                    int need = GameData.roomSlots[row][col][(offset + 2)];

                    // An upgraded unit replaces the stored requirement with its upgrade level plus
                    // one. For example, upgrade level 2 means field 35 must be at least 3.
                    if (GameData.isUpgraded(unit, GameData.upgradeMask))
                        need = Input.upgradeLevels[unit] + 1;
                    if (GameData.roomSlots[row][col][(offset + 1)] > 0) {
                        if (owner == -1) {
                            // free is only filled once, so it keeps the first qualifying unowned
                            // slot in floor, room and slot scan order.
                            if (freeIndex == -1)
                                for (int k = 0; k < GameData.roleEquipment[kind].length; k++) {
                                    if ((GameData.roleEquipment[kind][k] != unit) || (GameData.staffData[staff][35] < need))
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
                                unitAt = GameData.roomSlots[lastRow][lastCol][(lastIndex * 12 + 0)];
                                needAt = GameData.roomSlots[lastRow][lastCol][(lastIndex * 12 + 2)];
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
                            for (int k = 0; k < GameData.roleEquipment[kind].length; k++) {
                                if ((GameData.roleEquipment[kind][k] == unit) && (GameData.staffData[staff][35] >= need)) {
                                    // Only the first qualifying slot with field 11 set becomes
                                    // support. Every later qualifying slot competes for last
                                    // instead.
                                    if ((supportIndex == -1) && (GameData.roomSlots[row][col][(offset + 11)] != -1)) {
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
                                if ((GameData.roleEquipment[kind][k] != unitAt) || (GameData.staffData[staff][35] < lastNeed))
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
                                unitAt = GameData.roomSlots[altRow][altCol][(altIndex * 12 + 0)];
                                needAt = GameData.roomSlots[altRow][altCol][(altIndex * 12 + 2)];
                            } else {
                                unitAt = -1;
                                needAt = -1;
                            }
                            int escortNeed = needAt;

                            // Same ranking as above for owned slots, counting only those whose
                            // owner's field 5 equals 3.
                            for (int k = 0; k < GameData.roleEquipment[kind].length; k++) {
                                if ((GameData.roleEquipment[kind][k] == unit) && (GameData.staffData[staff][35] >= need) && (GameData.staffData[owner][5] == 3)) {
                                    altIndex = index;
                                    altRow = row;
                                    altCol = col;
                                    break;
                                }
                                if ((GameData.roleEquipment[kind][k] != unitAt) || (GameData.staffData[staff][35] < escortNeed))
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
            int found = GameData.findSlotUser(altRow, altCol, altIndex);
            GameData.assignSlot(altRow, altCol, altIndex, staff, 2);
            if (found >= 0)
                if ((altRow == GameData.currentRow) && (altCol == GameData.currentCol)) {
                    GameData.staffData[found][29] = -1;
                    GameData.placeStaff(found, altRow, altCol, GameData.staffData[found][3], GameData.staffData[found][4]);
                    GameData.staffData[found][29] = found;
                } else {
                    // Outside the current room, the displaced member is placed again through
                    // placeInRoom with 1.
                    GameData.placeInRoom(GameData.staffData[found], altRow, altCol, 1);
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

        GameData.assignSlot(targetRow, targetCol, targetIndex, targetStaff, mode);
    }

    /**
     * Draws the training-tier panel for the selected staff member and handles its keys. It only
     * offers tiers while unspent points remain.
     */
    static void showOptions() {
        // remaining is unspent points. ready is field 69 of the selected staff member, the count
        // of tiers already reached (0 to 4); addStaff starts it at 0.
        int remaining = GameData.pointsTotal - GameData.pointsUsed;
        int ready = GameData.staffData[GameData.selectedStaff][69];
        int spare = 0;

        Graphics.textBuffer.setLength(0);
        Graphics.textBuffer.append(GameData.texts[150][0]);
        appendWithSeparator(null, '\001');
        int x = GameData.panelX + 14;
        int y = GameData.panelY + 44;
        int lineY = drawLines(GameData.menuTexts[112], x, y, 7);
        Graphics.textBuffer.setLength(0);
        Graphics.textBuffer.append(remaining);
        // Alignment 2 anchors the number at panelX + 116. It is reset to 0 so later text draws
        // with alignment 0.
        Config.textAlign = 2;
        Graphics.drawString(GameData.font, (GameData.panelX + 116), lineY);
        Config.textAlign = 0;
        lineY += 14;

        if (remaining > 0) {
            lineY += 3;
            int colX = x + Layout.cacheHints[0][2];

            // Keeps the cursor off tiers already reached, e.g. ready 2 moves a cursor at 0 up to
            // 2.
            if (GameData.menuCursor < ready)
                GameData.menuCursor = ready;
            for (int tier = 0; tier < 4; tier++) {
                if (tier == GameData.menuCursor)
                    drawMenuItem(1, 0, x, lineY);
                Graphics.textBuffer.setLength(0);
                Graphics.textBuffer.append(GameData.menuTexts[150][tier]);
                int w = Graphics.stringWidth(GameData.font);
                // Each label is drawn half a line height above lineY, so the 2-pixel bar at lineY
                // - 1 crosses its middle.
                Graphics.drawString(GameData.font, colX, lineY - (GameData.font.lineHeight >> 1));
                // strike out tiers already reached, or locked by the tutorial
                if (tier < ready)
                    Graphics.fillRect(colX, lineY - 1, w, 2, -65536);
                if ((GameData.tutorialActive) && (tier > 0) && (!GameData.tutorialSeen[31]))
                    Graphics.fillRect(colX, lineY - 1, w, 2, -65536);
                lineY += 14;
            }

            // Once all four tiers are reached, the select soft key is hidden (-1) and the confirm
            // key does nothing.
            boolean choice = (ready < 4);
            GameData.setSoftKeys(choice ? 4 : -1, 6);
            if (GameData.isKeyPressed(65584)) {
                if (choice)
                    GameData.changeState(58);
            } else if (GameData.isKeyPressed(64)) {
                GameData.closeMenu();
            } else {
                // During the tutorial, until entry 31 is seen, the cursor keys are ignored and the
                // cursor stays on the first unreached tier.
                if ((GameData.tutorialActive) && (!GameData.tutorialSeen[31])) {
                    return;
                }
                if (GameData.isKeyPressed(8193)) {
                    // Key mask 8193 moves the cursor back, never below ready. Mask 524290 moves it
                    // forward, never past 3.
                    if (GameData.menuCursor > ready) {
                        GameData.menuCursor -= 1;
                    }
                    return;
                }
                if ((!GameData.isKeyPressed(524290)) || (GameData.menuCursor >= 3)) return;
                GameData.menuCursor += 1;
            }
        } else {
            // With no points left, only an explanatory message and the close key are offered.
            lineY += 14;
            drawWrappedLine(GameData.menuTexts[113], 0, x, lineY, 80);
            GameData.setSoftKeys(-1, 6);
            if (GameData.isKeyPressed(64))
                GameData.closeMenu();
        }
    }

    /**
     * Makes the given room current. On first entry it reclassifies a type-2 room by its roles. It
     * redoes the intro and the row's type index when the room or row changes, then rebuilds the
     * current slot list from roomSlots.
     */
    static void enterRoom(int row, int col, boolean notify) {
        int type = GameData.rooms[row][col][0];
        // The checks run in order and later ones overwrite earlier ones, so role 2 gives 3 over
        // role 9 giving 5 over role 0 giving 4. Writing the type back means the cell is no longer
        // type 2, so this runs only once per room.
        if (type == 2) {
            if (GameData.roomHasRole(0, row, col))
                type = 4;
            if (GameData.roomHasRole(9, row, col))
                type = 5;
            if (GameData.roomHasRole(2, row, col))
                type = 3;
            GameData.rooms[row][col][0] = type;
        }

        // Entry effects run only when the room actually changes, or when gameState is 52 or 32,
        // which force them for the same room.
        if ((GameData.currentRow != row) || (GameData.currentCol != col) || (GameData.gameState == 52) || (GameData.gameState == 32)) {
            if (notify)
                GameData.beginTransition(2);
            describeOrRemove(type, GameData.roomInfo);
            if (notify) {
                GameData.setPanelState(2, true);
                GameData.resetView();
                GameData.showRoomIntro(type, row, col);
            }
            // roomsByType lists room columns per type for one row only, so it is rebuilt only when
            // the row changes.
            if (row != GameData.currentRow) {
                // rebuild the per-type room index for the new row
                for (int k = 0; k < 10; k++)
                    GameData.roomTypeCounts[k] = 0;
                int r = row;
                for (int j = 0; j < GameData.rooms[r].length; j++) {
                    int kind = GameData.rooms[r][j][0];
                    // Type 1 and type 2 rooms with no slots are left out of the index. Every other
                    // room is listed under its type.
                    if (((kind == 2) || (kind == 1)) && (GameData.rooms[r][j][1] <= 0))
                        continue;
                    GameData.roomsByType[kind][GameData.roomTypeCounts[kind]] = j;
                    GameData.roomTypeCounts[kind] += 1;
                }
            }
        }

        GameData.currentRow = row;
        GameData.currentCol = col;

        // The slot count is read before cell[1] is zeroed, so the loop still visits every old
        // record. j advances 12 per slot to reach each record's field 2.
        int count = GameData.rooms[GameData.currentRow][GameData.currentCol][1];
        int[] cell = GameData.rooms[GameData.currentRow][GameData.currentCol];
        GameData.slotCount = 0;
        cell[1] = 0;
        for (int k = 0, j = 0; k < count; k++, j += 12) {
            GameData.addSlot(GameData.slotValue(k, 0), GameData.roomSlots[row][col][(j + 2)], GameData.slotValue(k, 1), GameData.slotValue(k, 2), false);
        }

        GameData.refreshRoom();
        GameData.updateRoomView();
    }

    /**
     * Counts down the running alert and settles it when it expires, then starts a new alert if one
     * is pending. Does nothing while alertState is nonzero.
     */
    static void updateAlerts() { if (alertState != 0) {
        return;
    }

        // alertTimer falls by frameDelta each call, and the alert settles on the call where it
        // reaches zero or below.
        if (GameData.alertTimer > 0) {
            GameData.alertTimer -= GameData.frameDelta;

            if (GameData.alertTimer <= 0) {
                // With game flag 262144 set, each settled alert appends four log entries:
                // category, message, subject and outcome.
                if (GameData.hasGameFlag(262144)) {
                    GameData.logDirty = true;
                    GameData.eventLog[(GameData.eventLogSize++)] = GameData.alertCategory;
                    GameData.eventLog[(GameData.eventLogSize++)] = GameData.alertMessage;
                    GameData.eventLog[(GameData.eventLogSize++)] = GameData.alertSubject;
                    GameData.eventLog[(GameData.eventLogSize++)] = GameData.alertOutcome;
                }

                int amount;
                int kind;
                // Outcome 0 costs 1000 under kind 7. Any other outcome adds 1000 under kind 6.
                if (GameData.alertOutcome == 0) {
                    amount = -1000;
                    kind = 7;
                } else {
                    amount = 1000;
                    kind = 6;
                }
                GameData.adjustFunds(amount, kind);
                // Clears any negative remainder so the timer cannot settle again.
                GameData.alertTimer = 0;
            }
        }

        if ((pendingAlerts & 0x3) != 0) {
            int length = GameData.texts[147].length;
            GameData.alertSubject = GameData.randomBetween(0, GameData.texts[146].length - 1);

            int sel;
            if ((pendingAlerts & 0x2) != 0) {
                GameData.alertCategory = 145;
                // -3 equals ~2, so only bit 0x2 is cleared. A request in bit 0x1 survives and is
                // served on the next call.
                pendingAlerts &= -3;
                sel = 2;
            } else {
                GameData.alertCategory = 144;
                pendingAlerts &= -2;
                sel = 1;
            }
            cursorStep = sel;
            GameData.alertMessage = GameData.randomBetween(0, GameData.texts[GameData.alertCategory].length - 1);
            // Header lines come from texts[147], and the last one gets a colon. Example: with two
            // header lines, buffers 0 and 1 hold the header, buffer 2 holds "message subject", and
            // layoutMenu receives 3.
            for (int k = 0; k < length; k++) {
                textBuffers[k].setLength(0);
                textBuffers[k].append(GameData.texts[147][k]);
            }
            textBuffers[(length - 1)].append(':');
            textBuffers[length].setLength(0);
            textBuffers[length].append(GameData.texts[GameData.alertCategory][GameData.alertMessage]);
            textBuffers[length].append(' ');
            textBuffers[(length++)].append(GameData.texts[146][GameData.alertSubject]);
            layoutMenu(length);
        }
    }

    /**
     * Calls closeMenu count times. showStaffMenu passes 2 on its back key.
     */
    private static void advanceTurns(int count) {
        for (int k = 0; k < count; k++)
            GameData.closeMenu();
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
        if (GameData.tutorialActive) {
            if (!GameData.tutorialSeen[0]) {
                for (int k = 0; k < disabled.length; k++)
                    disabled[k] = true;
            }
            else if (GameData.hiredRole0 <= 0) {
                for (int k = 0; k < disabled.length; k++)
                    disabled[k] = (order[k] != 0);
            }
            else if (!GameData.tutorialSeen[7]) {
                for (int k = 0; k < disabled.length; k++)
                    disabled[k] = true;
            }
            else if (GameData.hiredRole7 <= 0) {
                for (int k = 0; k < disabled.length; k++)
                    disabled[k] = (order[k] != 7);
            }
            else if (!GameData.tutorialSeen[8]) {
                GameData.showHint(130, 0, 1);
            }
            else if (GameData.hiredRole9 <= 0) {
                for (int k = 0; k < disabled.length; k++)
                    disabled[k] = (order[k] != 9);
            }
            else if (!GameData.tutorialSeen[10]) {
                for (int k = 0; k < disabled.length; k++)
                    disabled[k] = true;
            }
            else if (GameData.hiredRole4 <= 0) {
                for (int k = 0; k < disabled.length; k++) {
                    disabled[k] = (order[k] != 4);
                }
            }

            // Throughout the tutorial, role 1 stays locked until entry 2 is seen, role 2 until
            // entry 5 is seen, and roles 8 and 3 until extraRolesUnlocked is positive.
            for (int k = 0; k < disabled.length; k++) {
                if ((order[k] == 1) && (!GameData.tutorialSeen[2]))
                    disabled[k] = true;
                if ((order[k] == 2) && (!GameData.tutorialSeen[5]))
                    disabled[k] = true;
                if (((order[k] == 8) || (order[k] == 3)) && (GameData.extraRolesUnlocked <= 0))
                    disabled[k] = true;
            }

        }

        // If hireRole is not in order, the search starts from position 0.
        int cur = 0;
        for (int m = 0; m < order.length; m++) {
            if (order[m] == GameData.hireRole)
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
        GameData.hireRole = order[next];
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
        int nameIdx = GameData.candidates[GameData.hireRole][GameData.hireSlot][1];
        int descIdx = GameData.candidates[GameData.hireRole][GameData.hireSlot][2];
        int select = 4;

        Graphics.textBuffer.setLength(0);
        Graphics.textBuffer.append(GameData.texts[57][nameIdx]);
        Graphics.textBuffer.append(' ');
        Graphics.textBuffer.append(GameData.texts[57][(77 + descIdx)]);

        int unitCount = GameData.hirePages.length;

        if (GameData.hiringLocked) {
            // While hiring is locked, every key bit except 64 is dropped, so only the close key
            // below can fire. The select soft key is hidden.
            Graphics.keyState &= 64;
            select = -1;

            Graphics.textBuffer.setLength(0);
            appendWithSeparator(null, '\001');
            int x = GameData.panelX + 14;
            int y = GameData.panelY + 55;
            Graphics.textBuffer.setLength(0);
            drawWrappedLine(GameData.menuTexts[41], 0, x, y, 80);
        }
        else {
            drawPageFrame(GameData.hirePages, unitCount);

            int x = GameData.panelX + 95;
            int y = GameData.panelY + 63;
            drawStyledText(x, y, 16, 32, GameData.candidateSprites[GameData.hireRole][GameData.hireSlot], 4, 0, 0);

            int labelX = GameData.panelX + 95 + 8;
            drawMenuItem(2, 3, labelX, y - 5);
            drawMenuItem(3, 2, labelX, y + 32 + 5);

            int leftX = GameData.panelX + 14;
            int textY = GameData.panelY + 55;

            if (GameData.hirePage == 0) {
                int count = 0;

                Graphics.textBuffer.setLength(0);
                Graphics.textBuffer.append(GameData.texts[GameData.roleTitleIds[GameData.hireRole]][0]);
                Graphics.drawString(GameData.font, leftX, textY);
                textY += 14;

                Graphics.textBuffer.setLength(0);
                Graphics.textBuffer.append(GameData.texts[68][0]);
                Graphics.drawString(GameData.font, leftX, textY);
                textY += 14;

                for (int slot = 0; slot < 2; slot++) {
                    // 45 + slot - 30 reads candidate fields 15 and 16, which addStaff later copies
                    // to staff fields 45 and 46. A negative value means no trait.
                    int idx = GameData.candidates[GameData.hireRole][GameData.hireSlot][(45 + slot - 30)];
                    if (idx < 0)
                        continue;
                    textY = drawWrappedLine(GameData.menuTexts[0], idx, leftX, textY, 65);
                    count++;
                }
                if (count == 0) {
                    Graphics.textBuffer.setLength(0);
                    Graphics.textBuffer.append(GameData.menuTexts[115][0]);
                    Graphics.drawString(GameData.font, leftX, textY);
                }
            }

            if (GameData.hirePage == 1) {
                int tag = GameData.candidates[GameData.hireRole][GameData.hireSlot][6];
                // Daily wage from roleWages times 365 gives a yearly figure.
                int days = GameData.roleWages[GameData.hireRole][0] * 365;

                int lineY = drawLines(GameData.menuTexts[124], leftX, textY, 7);

                lineY += 14;
                Graphics.textBuffer.setLength(0);
                Graphics.textBuffer.append(GameData.currencySymbol);
                // thousands separator with zero padding
                if (days >= 1000) {
                    Graphics.textBuffer.append(days / 1000);
                    Graphics.textBuffer.append(',');
                    days %= 1000;
                    if (days < 100)
                        Graphics.textBuffer.append('0');
                    if (days < 10)
                        Graphics.textBuffer.append('0');
                }
                Graphics.textBuffer.append(days);
                Graphics.drawString(GameData.font, leftX, lineY);

                lineY += 14;
                Graphics.textBuffer.setLength(0);
                Graphics.textBuffer.append(GameData.menuTexts[42][0]);
                Graphics.drawString(GameData.font, leftX, lineY);

                lineY += 14;
                Graphics.textBuffer.setLength(0);
                Graphics.textBuffer.append(GameData.menuTexts[43][tag]);
                Graphics.drawString(GameData.font, leftX, lineY);
            }

        }

        GameData.setSoftKeys(select, 6);

        if (GameData.isKeyPressed(64)) {
            advanceTurns(2);
            return;
        }
        if (GameData.isKeyPressed(8193)) {
            // The handled bit is cleared from keyState so later checks in the same frame do not
            // see it again.
            Graphics.keyState &= -8194;
            GameData.hireSlot -= 1;
            if (GameData.hireSlot < 0) {
                // Stepping back past slot 0 moves to the previous enabled role and lands on its
                // last candidate, slot 2.
                while (!nextAvailableOption(-1))
                    ;
                GameData.hireSlot = 2;
                return;
            }

        } else if (GameData.isKeyPressed(524290)) {
            Graphics.keyState &= -524291;
            GameData.hireSlot += 1;
            if (GameData.hireSlot >= 3) {
                // Stepping past slot 2 moves to the next enabled role and starts at its slot 0.
                while (!nextAvailableOption(1))
                    ;
                GameData.hireSlot = 0;
                return;
            }

        } else if (GameData.isKeyPressed(32772)) {
            if (GameData.hirePage > 0)
                GameData.hirePage -= 1;
        } else if (GameData.isKeyPressed(131080)) {
            if (GameData.hirePage < unitCount - 1)
                GameData.hirePage += 1;
        } else if (GameData.isKeyPressed(65584)) {
            Graphics.keyState &= -65585;
            // On a successful hire the candidate's name field becomes -1 and the state changes to
            // 30. On failure the menu stays as it was.
            if (addStaff(GameData.hireRole, GameData.hireSlot, GameData.currentRow, GameData.currentCol)) {
                GameData.candidates[GameData.hireRole][GameData.hireSlot][1] = -1;
                GameData.changeState(30);
            }

        }
    }

    /**
     * Field 22 groups roles: roles below 4 get 2, roles 4 to 6 get 0, and 7 and above get 1.
     */
    private static void setStaffRole(int staff, int role) {
        GameData.staffData[staff][21] = role;
        if (role < 4) {
            GameData.staffData[staff][22] = 2;
        } else {
            if (role < 7) {
                GameData.staffData[staff][22] = 0;
            } else
                GameData.staffData[staff][22] = 1;
        }
    }

    private static void setStaffTarget(int staff, int targetRow, int targetCol) {
        // Skips busy staff, a target row of -1, or a column of 0 or less. Otherwise fields 43 and
        // 44 take the target row and column.
        if ((GameData.isStaffBusy(staff)) || (targetRow == -1) || (targetCol <= 0)) return;
        GameData.staffData[staff][43] = targetRow;
        GameData.staffData[staff][44] = targetCol;
    }

    /**
     * Fills the record at index staffCount from the chosen candidate and places it in the given
     * room. Returns false without counting the record when the roster is full or the room has no
     * space.
     */
    private static boolean addStaff(int kind, int slot, int row, int col)
    {
        // The roster holds at most 68 staff records, indices 0 to 67.
        if (GameData.staffCount >= 68) {
            System.out.println("Staff roster full");
            addUniqueId(114);
            return false;
        }
        setStaffRole(GameData.staffCount, kind);
        GameData.staffData[GameData.staffCount][0] = row;
        GameData.staffData[GameData.staffCount][1] = col;
        // Field 29 is set to the record's own index before placeInRoom receives the record.
        GameData.staffData[GameData.staffCount][29] = GameData.staffCount;

        // On failure staffCount is unchanged, so the partly written record is overwritten by the
        // next hire.
        if (!GameData.placeInRoom(GameData.staffData[GameData.staffCount], row, col, 1)) {
            System.out.println("No space for new staff in this room");
            addUniqueId(115);
            return false;
        }

        GameData.staffData[GameData.staffCount][61] = 0;
        // Kinds 1 and 2 start field 61 at 5, and every other kind starts at 0.
        if (kind == 1) {
            GameData.staffData[GameData.staffCount][61] = 5;
        }
        if (kind == 2) {
            GameData.staffData[GameData.staffCount][61] = 5;
        }
        GameData.initStaff(GameData.staffData[GameData.staffCount], 1);
        GameData.staffData[GameData.staffCount][7] = -1;
        resetUnitFlags(GameData.staffCount);
        GameData.staffData[GameData.staffCount][60] = -1;

        // copy the candidate's 22 attributes into the staff record
        System.arraycopy(GameData.candidates[kind][slot], 0, GameData.staffData[GameData.staffCount], 30, 22);

        // The copy above puts candidate field i into staff field 30 + i. Candidate field 5 becomes
        // field 35, the level moveStaffToward checks, and the name index lands in field 31. A
        // negative candidate sprite keeps whatever field 25 already holds.
        if (GameData.candidateSprites[kind][slot] >= 0) {
            GameData.staffData[GameData.staffCount][25] = GameData.candidateSprites[kind][slot];
        }
        GameData.staffData[GameData.staffCount][62] = 0;

        GameData.staffData[GameData.staffCount][39] = 0;
        GameData.staffData[GameData.staffCount][40] = 0;
        GameData.staffData[GameData.staffCount][41] = 0;

        recalcStats(GameData.staffCount);

        // Fields 64 to 70 start at zero, including field 69, which showOptions reads as tiers
        // reached.
        GameData.staffData[GameData.staffCount][64] = 0;
        GameData.staffData[GameData.staffCount][65] = 0;
        GameData.staffData[GameData.staffCount][66] = 0;
        GameData.staffData[GameData.staffCount][67] = 0;
        GameData.staffData[GameData.staffCount][68] = 0;
        GameData.staffData[GameData.staffCount][69] = 0;
        GameData.staffData[GameData.staffCount][70] = 0;

        GameData.staffData[GameData.staffCount][6] = -1;

        // Tutorial milestones react only to the first hire of each kind, tracked by the hiredRole
        // counters that nextAvailableOption reads.
        if (GameData.tutorialActive) {
            if ((kind == 0) && (GameData.hiredRole0 == 0)) {
                // Field 45 is set to 1 here, overriding the value copied from candidate field 15.
                GameData.staffData[GameData.staffCount][45] = 1;

                GameData.hiredRole0 = 1;

                GameData.showTutorial(13);
            }

            if ((kind == 3) && (GameData.hiredRole3 == 0))
            {
                GameData.hiredRole3 = 1;
                GameData.showTutorial(13);
            }
            if ((kind == 1) && (GameData.hiredRole1 == 0))
                GameData.hiredRole1 = 1;
            if ((kind == 7) && (GameData.hiredRole7 == 0)) {
                GameData.focusOnStaff(GameData.staffCount);

                GameData.hiredRole7 = 1;
                // Sends staff 0 toward row slotIndex(field 45 of the new record) and column 1,
                // subject to setStaffTarget's checks.
                setStaffTarget(0, slotIndex(GameData.staffData[GameData.staffCount][45]), 1);

                GameData.showTutorial(14);
            }
            if ((kind == 9) && (GameData.hiredRole9 == 0)) {
                GameData.hiredRole9 = 1;
                // Only when the new hire is record 2 does it get a target of row 0, column 2.
                if (GameData.staffCount == 2)
                    setStaffTarget(2, 0, 2);
            }
            if ((kind == 4) && (GameData.hiredRole4 == 0)) {
                GameData.hiredRole4 = 1;

                GameData.triggerEvent(100, -1, -1, -1);

                GameData.showTutorial(22);
            }
        }

        // staffCount is raised only at the end, so every write above targets the new record and a
        // failed hire leaves the count unchanged.
        GameData.staffCount += 1;
        return true;
    }
}
