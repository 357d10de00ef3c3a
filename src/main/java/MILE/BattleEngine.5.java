/*
 * Resolves unit pairings and moves units toward structures on a tile map, all through GameEngine's
 * shared unit, structure and event arrays. resolveEncounters visits each unit whose slot 60 names
 * an opponent, rolls whether the pair only queues an event or engages, and then clears both
 * pairings. engage resets combat slots, picks positions and recomputes stats for both sides and
 * any partner. sendUnit claims a structure slot, computes a target and, when the structure is on
 * another tile, stages a two-leg route that stepUnit then follows in sixteen-step tiles.
 * showUnitDetails draws a panel for the structure under the cursor.
 */
package MILE;

final class BattleEngine {

  /**
   * Filled by sendUnit with a tile name followed by every line of text 117, so it must be
   * allocated with at least that many buffers before sendUnit reaches its menu branch; it starts
   * as null.
   */
  static StringBuffer[] menuLines = null;
  static int selection = 0;
  /**
   * sendUnit builds its tile menu only while this is 0.
   */
  static int menuLineCount = 0;
  static int scrollOffset = 0;
  /**
   * sendUnit sets this to 4 and stores the tile's x and y in menuTarget when it opens the tile
   * menu.
   */
  static int menuFlags = 0;
  static int[] menuTarget = new int[2];
  static int frameX = 0;
  static int frameY = 0;
  static String caption;
  static int itemCount;

  /**
   * pickPosition draws positions in 0..width-1 from the entry chosen by progress, e.g. entry 1
   * allows 0..15; every value stays below 32, so 1 << position fits an int flag mask.
   */
  static final int[] slotLimits = {
      12, 16, 20};

  static final int[][] frameOffsets = {
      {0, 1},
      {0, 6},
      {0, 7},
      {0, 8},
      {0, 9},
      {0, 10},
      {0, 11},
  };

  /**
   * Runs once per pass over all units; each resolved pair may append words to GameEngine.eventLog,
   * which is indexed by eventCount with no bound check here.
   */
  static void resolveEncounters() {

    // Process all pending battle encounters.
    for (int i = 0; i < GameEngine.itemLimit; i++) {

      int j;
      // Slot 60 holds the opponent's unit index, or -1 when the unit has no pending encounter.
      if ((j = GameEngine.unitStats[i][60]) == -1) {
        continue;
      }

      // Slot 38 is read before engage so the change it causes can be queued afterwards.
      int k = GameEngine.unitStats[i][38];
      int l = GameEngine.unitStats[j][38];

      boolean startMapBattle = false;

      // The base chance is 25; same side (slot 36), alliance in either direction, or peace mode
      // with no turns left set it to -1, and since the roll is at least 1, such pairs always take
      // the engage branch.
      int percent = 25;
      if (GameEngine.unitStats[i][36] == GameEngine.unitStats[j][36]) {
        percent = -1;
      }
      if (GameEngine.isMatchedTo(i, j)) {
        percent = -1;
      }
      if (GameEngine.isMatchedTo(j, i)) {
        percent = -1;
      }
      if (GameEngine.peaceMode && GameEngine.peaceTurns <= 0) {
        percent = -1;
      }

      // Bit 2 marks the first unit as a player unit and bit 8 the second; this word leads each
      // queued event.
      int cond = 0;
      if (GameEngine.hasValidItem(i)) {
        cond = 2;
      }
      if (GameEngine.hasValidItem(j)) {
        cond |= 8;
      }
      // With percent 25, rolls 1 to 24 succeed, i.e. 24 chances in 100.
      if (GameEngine.randomInRange(1, 100) < percent) {
        // Only the cond word is queued on this branch; the slot 38 deltas exist only after engage.
        if (GameEngine.canSendMessage(4)) {

          if (!GameEngine.hasValidItem(i) &&
              (cond & 2) != 0) {
            cond &= ~2;
          }
          if (!GameEngine.hasValidItem(j) &&
              (cond & 8) != 0) {
            cond &= ~8;
          }

          startMapBattle = true;

          GameEngine.hasAlert = true;
          GameEngine.eventLog[GameEngine.eventCount++] = cond;
        }

      } else {

        engage(i, j);
        // Queues cond followed by the change in slot 38 for each unit, e.g. 40 before and 35 after
        // gives -5.
        if (GameEngine.canSendMessage(16)) {

          if (!GameEngine.hasValidItem(i) &&
              (cond & 2) != 0) {
              cond = (cond & ~2) | 1;
          }
          if (!GameEngine.hasValidItem(j) &&
              (cond & 8) != 0) {
            cond = (cond & ~8) | 4;
          }

          startMapBattle = true;

          GameEngine.hasAlert = true;

          GameEngine.eventLog[GameEngine.eventCount++] = cond;
          GameEngine.eventLog[GameEngine.eventCount++] = (GameEngine.
                                         unitStats[i][38] - k);
          GameEngine.eventLog[GameEngine.eventCount++] = (GameEngine.
                                         unitStats[j][38] - l);
        }
      }

      // Positions (slots 31 and 32) of both units follow the cond words, so a queued entry is 5
      // words after a roll and 7 after an engage.
      if (startMapBattle) {
        GameEngine.eventLog[GameEngine.eventCount++] = GameEngine.unitStats[i][31];
        GameEngine.eventLog[GameEngine.eventCount++] = GameEngine.unitStats[i][32];
        GameEngine.eventLog[GameEngine.eventCount++] = GameEngine.unitStats[j][31];
        GameEngine.eventLog[GameEngine.eventCount++] = GameEngine.unitStats[j][32];
      }

      // Clearing the opponent's slot too means the loop skips that unit when it reaches it, so a
      // pair resolves once per call.
      GameEngine.unitStats[i][60] = -1;
      GameEngine.unitStats[j][60] = -1;
    }
  }

  // Engages two units in battle.
  private static void engage(int i, int j) {

    // Partners are set up before the main units so their slots and positions are in place first.
    if (GameEngine.isAssigned(i)) {
      addSupport(i, GameEngine.getLinkedIndex(i));
    }
    if (GameEngine.isAssigned(j)) {
      addSupport(j, GameEngine.getLinkedIndex(j));
    }

    resetCombatSlots(i);
    resetCombatSlots(j);

    // 32 equals 4 << 3, so updateStats adds bonusTable[3] to a hero's activity.
    GameEngine.unitStats[i][54] = 32;
    GameEngine.unitStats[j][54] = 32;

    // Slot 59 is compared against the last activityLevels entry in assignMovePosition's retry
    // loop.
    GameEngine.unitStats[i][59] = 100;
    GameEngine.unitStats[j][59] = 100;

    // Point targets to each other.
    GameEngine.unitStats[i][53] = j;
    GameEngine.unitStats[j][53] = i;

    // Positions are picked only after both target slots (53) point at each other.
    assignMovePosition(i);
    assignMovePosition(j);

    // updateStats comes last because it reads the slot 54 value written above.
    updateStats(i);
    updateStats(j);
  }

  // Adds the supporting unit of a given unit in combat.
  private static void addSupport(int i, int j) {

    // A negative partner index means there is no partner and nothing is done.
    if (j >= 0) {

      resetCombatSlots(j);
      updateStats(j);

      // This entry is four coordinate words with no cond word, partner first.
      if (GameEngine.canSendMessage(32)) {
        GameEngine.eventLog[GameEngine.eventCount++] = GameEngine.unitStats[j][31];
        GameEngine.eventLog[GameEngine.eventCount++] = GameEngine.unitStats[j][32];
        GameEngine.eventLog[GameEngine.eventCount++] = GameEngine.unitStats[i][31];
        GameEngine.eventLog[GameEngine.eventCount++] = GameEngine.unitStats[i][32];
      }

      assignMovePosition(j);
    }
  }

  /**
   * Resets the two combat slot pairs plus slots 68 and 69 so a unit starts each engagement clean.
   */
  private static void resetCombatSlots(int i) {

    int j = 0;
    int k = 0;

    // With j stepping 0 then 2 and k fixed at 0, this zeroes slots 54 and 56 and sets slots 53 and
    // 55 to -1.
    for (int l = 0; l < 2; l++, j += 2) {
      GameEngine.unitStats[i][k + j + 54] = 0;
      GameEngine.unitStats[i][k + j + 53] = -1;
    }

    GameEngine.unitStats[i][68] = 0;
    GameEngine.unitStats[i][69] = 0;
  }

  /**
   * Recomputes activity (slot 39) and morale (slot 41) from scratch each call, so repeated calls
   * give the same values.
   */
  static void updateStats(int i) {

    int j = GameEngine.unitStats[i][54];

    int activity = 100;
    int morale = 0;

    if (GameEngine.isAssigned(i)) {

      GameEngine.updateLevel(i);
      for (int k = 0; k < 5; k++) {
        // Only exact values 4, 8, 16, 32 or 64 in slot 54 earn a bonus; e.g. 16 = 4 << 2 adds
        // bonusTable[2], and any other value adds nothing.
        if (j == (4 << k)) {
          activity += GameEngine.directionOffsets[k];
        }
      }

    } else {
      // Units without a hero drop to 50 activity.
      activity = activity - 50;
    }

    if (GameEngine.hasValidItem(i)) {
      morale -= 50;
    }

    GameEngine.unitStats[i][39] = activity;
    GameEngine.unitStats[i][41] = morale;

    // Slot 40 is cleared only when morale stayed 0, which happens only for non-player units.
    if (morale == 0) {
      GameEngine.unitStats[i][40] = 0;
    }

    // Called last so it sees the new slots 39 and 41.
    GameEngine.updateScore(i);
  }

  /**
   * Gives a unit a position in slot 43 and its move cost in slot 44 only if it has none; units
   * that already have one only get their partner link checked.
   */
  private static void assignMovePosition(int i) {

    if (GameEngine.unitStats[i][43] == -1) {

      // Non-hero units repeat until pickPosition returns a position; heroes also stop once slot 59
      // reaches the last activityLevels entry.
      boolean c = GameEngine.isAssigned(i);
      int d = GameEngine.getLinkedIndex(i);

      // Retry until the unit gets a position its partner does not conflict with.
      while ((GameEngine.unitStats[i][43] == -1) &&
             (!c ||
              GameEngine.unitStats[i][59] <
              GameEngine.budgetLimits[GameEngine.budgetLimits.length - 1])) {

        GameEngine.unitStats[i][43] =
            pickPosition(GameEngine.unitStats[i], 0);
        GameEngine.unitStats[i][44] = 0;

        if (c) {
          if (GameEngine.isMatchedTo(i, d)) {
            GameEngine.unitStats[i][43] = -1;
          }
        }
      }

      // moveCostFor returns 0 if slot 43 is still -1 after the loop.
      GameEngine.unitStats[i][44] =
          moveCostFor(GameEngine.unitStats[i][43]);

    } else {
      if (GameEngine.isAssigned(i)) {
        checkPair(i, GameEngine.getLinkedIndex(i));
      }
    }
  }

  /**
   * Breaks the unit's link when it and its partner are allied.
   */
  private static void checkPair(int i, int j) {

    if (GameEngine.isMatchedTo(i, j)) {
      GameEngine.clearItem(i);
    }
  }

  /**
   * -1 means no position and costs 0; any other position costs 3, or 2 from stage 16 onward.
   */
  static int moveCostFor(int movePos) {

    if (movePos == -1) {
      return 0;
    }

    int moveCost = 3;
    if (GameEngine.stage >= 16) {
      moveCost = 2;
    }
    return moveCost;
  }

  private static int pickPosition(int[] unit, int mode) {

    int position = -1;

    int j = 0;
    int offset = 0;
    // Keeps the highest index whose threshold progress has reached, and that index selects an
    // entry of slotLimits.
    for (int k = 0; k < GameEngine.thresholds.length; k++) {
      if (GameEngine.progress >= GameEngine.thresholds[k]) {
        j = k;
      }
    }

    int maxPos = slotLimits[j] - 1;

    // computeFlags gives a bit mask over positions that is tested only in mode 0.
    int positionFlags = computeFlags((int[]) null);

    int attempt = 0;

    while (position == -1) {

      position = GameEngine.randomInRange(0, maxPos);

      // In mode 0 a flagged draw skips the previous-position check; the 50-attempt limit returns
      // -1, which makes assignMovePosition retry.
      if ((mode == 0) && ((positionFlags & (1 << position)) != 0)) {
        if (++attempt >= 50) {
          position = -1;
          break;
        }
      } else {

        // Skip the unit's two previous positions.
        for (int k = 0; k < 2; k++) {
          int iOffset = mode;
          // For mode 0 the index is k + 45, so positions are compared with unit[45] and unit[46];
          // a match resets position and the outer loop draws again.
          if (unit[k + offset +
              (2 + 43 - iOffset)] ==
              position) {
            position = -1;
            break;
          }
        }
      }
    }

    return position;
  }

  /**
   * Slots 0 and 1 are the unit's tile, 3 and 4 its cell within the tile, 11 and 12 the target
   * cell, and 17 and 18 the sub-cell progress along x and y.
   */
  static void stepUnit(int[] unit, int movePos,
                              int path) {
    if ((unit[0] == GameEngine.activeRuleSet) &&
        (unit[1] == GameEngine.curTeam) &&
        ((unit[11] != unit[3]) ||
         (unit[12] != unit[4]))) {

      if ((unit[17] == 0) && (unit[18] == 0)) {

        // Pick the axis to move along next.
        unit[19] = 0;
        // The x axis is always finished before y, because y is chosen only once slot 3 equals slot
        // 11.
        if (unit[3] < unit[11]) {
          unit[17] = 1;
        } else if (unit[3] > unit[11]) {
          unit[17] = -1;
        } else if (unit[4] < unit[12]) {
          unit[18] = 1;
        } else if (unit[4] > unit[12]) {
          unit[18] = -1;
        }
        return;
      }

      // movePos is added on each call until it reaches 16, e.g. movePos 4 moves one cell after
      // four calls; slot 8 is set to 1 only when moving toward smaller y.
      if (unit[17] > 0) {
        unit[8] = 0;
        unit[17] += movePos;
        if (unit[17] < 16) {
          return;
        }
        unit[3]++;

      } else if (unit[17] < 0) {
        unit[8] = 0;
        unit[17] -= movePos;
        if (unit[17] > -16) {
          return;
        }
        unit[3]--;

      } else if (unit[18] > 0) {
        unit[8] = 0;
        unit[18] += movePos;
        if (unit[18] < 16) {
          return;
        }
        unit[4]++;

      } else if (unit[18] < 0) {
        unit[8] = 1;
        unit[18] -= movePos;
        if (unit[18] > -16) {
          return;
        }
        unit[4]--;

      } else {
        return;
      }

      // A whole tile has been crossed.
      unit[17] = 0;
      unit[18] = 0;
      return;
    }

    // Reached when the unit is off the cursor tile or already on its target.
    unit[17] = 0;
    unit[18] = 0;

    // Movement continues on another tile.
    if (unit[13] == 18) {
      int x = unit[23];
      int y = unit[24];

      unit[0] = x;
      unit[1] = y;

      GameEngine.setAnimFrame(GameEngine.cardData[x][y][0], false);

      unit[3] = GameEngine.animFrame2;
      unit[4] = GameEngine.animStep2;
      unit[11] = unit[14];
      unit[12] = unit[15];
      unit[13] = unit[16];

      GameEngine.startAction(unit, 0);
      return;
    }

    // Snaps to the target before setTargetPosition picks the next one, so no partial progress
    // carries over.
    unit[3] = unit[11];
    unit[4] = unit[12];

    setTargetPosition(unit,
                        path);

    GameEngine.startAction(unit, unit[13]);
  }

  /**
   * Sets the next target cell next to the structure in slot 7; each structure uses 12 ints in
   * structures[x][y], with its type at offset 0, so index 2 starts at 24.
   */
  private static void setTargetPosition(int[] unit,
                                               int path) {

    int unitX = unit[0];
    int unitY = unit[1];

    int moveIrnt;
    if ((moveIrnt = unit[7]) >= 0) {

      int j = moveIrnt * 12;

      int k;
      if ((k = GameEngine.cardLinks[unitX][unitY][0 + j]) ==
          9) {

        // path 2 leads to the left edge and other paths to x + 3, both on row y + 3.
        if (path == 2) {
          unit[3] =
              GameEngine.getSlotAt(moveIrnt, 1, unitX, unitY) +
              0;
          unit[4] =
              GameEngine.getSlotAt(moveIrnt, 2, unitX, unitY) +
              3;
        } else {
          unit[3] =
              GameEngine.getSlotAt(moveIrnt, 1, unitX, unitY) +
              3;
          unit[4] =
              GameEngine.getSlotAt(moveIrnt, 2, unitX, unitY) +
              3;
        }

      } else if (k == 0) {

        int baseX = GameEngine.getSlotAt(moveIrnt, 1, unitX, unitY);
        int baseY = GameEngine.getSlotAt(moveIrnt, 2, unitX, unitY);

        unit[3] = baseX + 4;
        unit[4] = baseY + 1;

        // Otherwise the default (4, 1) is kept when the unit's id in slot 29 is in none of the
        // three slots at offsets 8 to 10.
        if (path == 2) {

          // Target the slot taken by this unit.
          for (int l = 0; l < 3; l++) {

            if (GameEngine.cardLinks[unitX][unitY][
                j + 8 + l] ==
                unit[29]) {

              unit[3] = baseX + Stats.seatOffsets[l << 1];
              unit[4] = baseY + Stats.seatOffsets[(l << 1) + 1];
              break;
            }
          }
        }

      } else if (k == 7) {

        unit[3] =
            GameEngine.getSlotAt(moveIrnt, 1, unitX, unitY);
        unit[4] =
            GameEngine.getSlotAt(moveIrnt, 2, unitX, unitY);

      } else if (GameEngine.testBit(k, GameEngine.firstKindMask)) {

        unit[3] =
            GameEngine.getSlotAt(moveIrnt, 1, unitX, unitY);
        unit[4] =
            GameEngine.getSlotAt(moveIrnt, 2, unitX, unitY);

        if (path == 2) {
          unit[4] += 3;
          unit[3]++;
        } else {
          unit[4] += 3;
          unit[3] += 4;
        }

      } else if (GameEngine.testBit(k, GameEngine.secondKindMask)) {

        unit[3] =
            GameEngine.getSlotAt(moveIrnt, 1, unitX, unitY);
        unit[4] =
            GameEngine.getSlotAt(moveIrnt, 2, unitX, unitY);

        if (path == 2) {
          unit[4] += 3;
          unit[3]++;
        } else {
          unit[4] += 3;
          unit[3] += 5;
        }

      } else if ((Stats.objectDefs[k][2] & 3) != 0) {

        if (path != 1) {
          unit[3] = GameEngine.getSlotAt(moveIrnt, 1, unitX, unitY);
          unit[4] =
              GameEngine.getSlotAt(moveIrnt, 2, unitX, unitY) +
              (Stats.objectDefs[k][4] - 1);
        } else {
          unit[3] =
              GameEngine.getSlotAt(moveIrnt, 1, unitX, unitY) +
              Stats.objectDefs[k][3];
          unit[4] =
              GameEngine.getSlotAt(moveIrnt, 2, unitX, unitY) +
              (Stats.objectDefs[k][4] - 1);
        }

      } else {

        // Other types are approached from the row just below their height, at the rightmost column
        // for path 2; types 31 and 14 use one row higher.
        unit[3] = GameEngine.getSlotAt(moveIrnt, 1, unitX, unitY);
        unit[4] =
            GameEngine.getSlotAt(moveIrnt, 2, unitX, unitY) +
            Stats.objectDefs[k][4];
        if (path == 2) {
          unit[3] += (Stats.objectDefs[k][3] - 1);
        }

        if ((k == 31) || (k == 14)) {
          unit[4]--;
        }
      }
    }
  }

  /**
   * Returns false without changing the unit when a claim (movePos 2) finds zero hit points or no
   * free slot; otherwise records dirs in the structure, gives the unit a target and type, and
   * returns true.
   */
  static boolean sendUnit(int worldX, int worldY,
                               int moveIrnt,
                               int[] unit,
                               int unitIrnt,
                               int dirs, int movePos) {

    int j = moveIrnt * 12;

    int k = GameEngine.cardLinks[worldX][worldY][0 + j];
    int l = GameEngine.cardData[worldX][worldY][0];

    if (movePos == 2) {

      // Offset 1 holds hit points; a structure at 0 or below can't be claimed.
      if (GameEngine.cardLinks[worldX][worldY][j + 1] <= 0) {
        return false;
      }

      // Grab a free slot.
      int planter = -1;
      // Slots at offsets 8 to 10 are free when they hold -1; the first free one stores dirs.
      int t = 8 + j;
      for (int u = 0; u < 3; u++, t++) {
        if (GameEngine.cardLinks[worldX][worldY][t] == -1) {
          planter = t;
          break;
        }
      }
      if (planter == -1) {
        return false;
      }

      GameEngine.cardLinks[worldX][worldY][planter] = dirs;

      if (k == 8) {
        GameEngine.refreshDefence();
      }

      // Hit points drop on each claim only for types other than 5, 7 and 8 on tile kinds 1 and 2.
      if (k != 5 &&
          k != 7 &&
          k != 8 &&
          (l == 1 || l == 2)) {
        boolean editedHp = true;

        // Example: 11 points gives 11 > 10 and 10 <= 10, so this claim would cross down to 10 and
        // flags the tile menu.
        if ((GameEngine.cardLinks[worldX][worldY][j + 1] > 10) &&
            ((GameEngine.cardLinks[worldX][worldY][j + 1] - 1) <= 10)) {
          editedHp = false;
        }

        if ((GameEngine.airUnits > 0) &&
            (k == 1) && !GameEngine.features[2]) {
          editedHp = false;
        }

        // Show a menu about this tile instead.
        if (!editedHp && menuLineCount == 0) {
          int o = 0;
          editedHp = true;
          menuLines[0].setLength(0);
          menuLines[o++].append(GameEngine.labelTable[worldX][worldY]);
          for (int p = 0; p < GameEngine.labels[117].length; p++) {
            menuLines[o].setLength(0);
            menuLines[o++].append(GameEngine.labels[117][p]);
          }
          menuFlags = 4;
          menuTarget[0] = worldX;
          menuTarget[1] = worldY;
          layoutMenu(o);
        }

        if (editedHp) {
          GameEngine.cardLinks[worldX][worldY][j + 1]--;

          // Up to tech level 14 a claim never takes a structure below 1 point.
          if ((GameEngine.techLevel <= 14) &&
              (GameEngine.cardLinks[worldX][worldY][j + 1] ==
               0)) {
            GameEngine.cardLinks[worldX][worldY][j + 1] = 1;
          }
        }
      }

    } else {
      // Any other movePos only records dirs at offset 7 and takes no slot.
      GameEngine.cardLinks[worldX][worldY][j + 7] = dirs;
    }

    // Destination relative to the structure.
    int destX;
    int destY;

    int t = Stats.objectDefs[k][2];
    if (k == 9) {

      destX = GameEngine.getSlotAt(moveIrnt, 1, worldX, worldY);
      destY = GameEngine.getSlotAt(moveIrnt, 2, worldX, worldY);
      if (movePos == 2) {
        destX += 0;
        destY += 4;
      } else {
        destX += 3;
        destY += 4;
      }

    } else if (k == 0) {

      destX = GameEngine.getSlotAt(moveIrnt, 1, worldX, worldY) +
          4;
      destY = GameEngine.getSlotAt(moveIrnt, 2, worldX, worldY) +
          2;

      if (movePos == 2) {
        // Uses the plantOffsets pair of the slot holding the unit's id from slot 29, e.g. slot 1
        // reads entries 2 and 3.
        for (int v = 0; v < 3; v++) {
          if (GameEngine.cardLinks[worldX][worldY][
              j + 8 + v] ==
              unit[29]) {
            destX = GameEngine.getSlotAt(moveIrnt, 1,
                                     worldX, worldY) +
                Stats.approachOffsets[v << 1];
            destY = GameEngine.getSlotAt(moveIrnt, 2,
                                     worldX, worldY) +
                Stats.approachOffsets[(v << 1) + 1];
          }
        }
      }

    } else if (GameEngine.testBit(k, GameEngine.firstKindMask)) {

      if (movePos == 2) {
        destX = GameEngine.getSlotAt(moveIrnt, 1, worldX, worldY) +
            0;
        destY = GameEngine.getSlotAt(moveIrnt, 2, worldX, worldY) +
            4;
      } else {
        destX = GameEngine.getSlotAt(moveIrnt, 1, worldX, worldY) +
            3;
        destY = GameEngine.getSlotAt(moveIrnt, 2, worldX, worldY) +
            3;
      }

    } else if (GameEngine.testBit(k, GameEngine.secondKindMask)) {

      if (movePos == 2) {
        destX = GameEngine.getSlotAt(moveIrnt, 1, worldX, worldY) +
            0;
        destY = GameEngine.getSlotAt(moveIrnt, 2, worldX, worldY) +
            4;
      } else {
        destX = GameEngine.getSlotAt(moveIrnt, 1, worldX, worldY) +
            5;
        destY = GameEngine.getSlotAt(moveIrnt, 2, worldX, worldY) +
            3;
      }

    } else if ((t & 3) != 0) {

      destX = movePos == 1
          ? GameEngine.getSlotAt(moveIrnt, 1, worldX, worldY) +
            Stats.objectDefs[k][3]
          : GameEngine.getSlotAt(moveIrnt, 1, worldX, worldY) -
            1;
      destY = GameEngine.getSlotAt(moveIrnt, 2, worldX, worldY) +
          Stats.objectDefs[k][4];

    } else {
      destX = GameEngine.getSlotAt(moveIrnt, 1, worldX, worldY);
      destY = GameEngine.getSlotAt(moveIrnt, 2, worldX, worldY) +
          Stats.objectDefs[k][4];
      if (movePos == 2) {
        destX += Stats.objectDefs[k][3] - 1;
      }
    }

    int baseX = GameEngine.getSlotAt(moveIrnt, 1, worldX, worldY);
    int baseY = GameEngine.getSlotAt(moveIrnt, 2, worldX, worldY);

    int width = Stats.objectDefs[k][3];
    int height = Stats.objectDefs[k][4];

    // Type 7 targets sit higher by its own height.
    if (k != 8 && k == 7) {
      destY -= Stats.objectDefs[7][4];
    }

    // Keep the destination off the structure's edges within the area.
    if ((t & 12) != 0) {

      int v = GameEngine.frameTable[l][3];
      int w = GameEngine.frameTable[l][7] - 1 -
          GameEngine.frameTable[l][5];

      if ((destY == baseY) && (destY > v)) {
        destY--;
      }

      if ((destY == baseY + height - 1) &&
          (destY < w)) {
        destY++;
      }

    }

    if ((t & 3) != 0) {

      int w = GameEngine.frameTable[l][6] - 1 -
          GameEngine.frameTable[l][4] - 0;

      if ((destX == baseX) && (destX > w)) {
        destX--;
      }

      if ((destX == baseX + width - 1) &&
          (destX < w)) {
        destX++;
      }

    }

    // The target is written before alignUnit, which receives the unit with it in place.
    unit[11] = destX;
    unit[12] = destY;

    GameEngine.updatePatientPath(unit, movePos);

    unit[7] = moveIrnt;

    unit[13] = unitIrnt;

    // The unit first has to leave its current tile.
    if ((unit[0] != worldX) ||
        (unit[1] != worldY)) {
      // When the structure is on another tile, the unit first heads to the exit cell from
      // locateTile; the real target goes to slots 14 and 15, the tile to 23 and 24, the type to
      // 16, and type 18 tells stepUnit to switch tiles on arrival.
      GameEngine.setAnimFrame(GameEngine.cardData[unit[0]][unit[1]][0], true);

      unit[11] = GameEngine.animFrame2;
      unit[12] = GameEngine.animStep2;

      unit[14] = destX;
      unit[15] = destY;

      unit[23] = worldX;
      unit[24] = worldY;
      unit[16] = unit[13];
      unit[13] = 18;

    }

    GameEngine.startAction(unit, 0);

    return true;
  }

  static void showUnitDetails() {

    // selectedSlot picks which 12-int structure record on the cursor tile is shown.
    int base = GameEngine.selectedItem * 12;

    int i = GameEngine.cardLinks[GameEngine.activeRuleSet][GameEngine.curTeam][
        0 + base];
    // Offset 2 holds a 1-based level; j is 0-based for costOf and the text table, while l shows it
    // 1-based unless the type takes its level from baseLevels.
    int j = GameEngine.cardLinks[GameEngine.activeRuleSet][GameEngine.curTeam][
        2 + base] - 1;

    int k = GameEngine.costOf(i, j);

    int l = j + 1;

    int m = GameEngine.cardData[GameEngine.activeRuleSet][GameEngine.curTeam][0];

    GameEngine.selectFont(1);

    int q = GameEngine.font.height + 1;

    // Four rows below a 20-pixel top, plus one hit-point row on tile kinds 1 and 2.
    int r = 20 + (q * 4);

    if ((m == 1) || (m == 2)) {
      r += q;
    }

    if (GameEngine.testBit(i, GameEngine.levelledTypes)) {
      l = Stats.tiers[i] + 1;
    }

    drawFrame(12, 10, 98, r);

    int s = 0;

    BitmapFont.alignment = 1;

    GameScreen.textBuffer.setLength(0);
    GameScreen.textBuffer.append(
        GameEngine.labels[179][s]);
    GameScreen.textBuffer.append(":");

    if (m == 1) {
      GameScreen.textBuffer.append(
          GameEngine.labels[193][j]);
    }

    GameScreen.textBuffer.append(
        GameEngine.labels[Stats.nameIds[i]][s]);

    GameScreen.drawText(GameEngine.font, 64, 20);
    int n = 20 + q;

    if ((m == 1) || (m == 2)) {
      GameScreen.textBuffer.setLength(0);
      GameScreen.textBuffer.append(
          GameEngine.labels[188][s]);
      GameScreen.textBuffer.append(":");
      // Multiplying by 100 and dividing by 100 yields the stored points unchanged, shown with a
      // percent sign.
      GameScreen.textBuffer.append(
          (GameEngine.cardLinks[GameEngine.activeRuleSet][GameEngine.curTeam][
          1 + base] * 100) /
          100);
      GameScreen.textBuffer.append('%');

      GameScreen.drawText(GameEngine.font, 64, n);
      n += q;
    }

    GameScreen.textBuffer.setLength(0);
    GameScreen.textBuffer.append(GameEngine.labels[27][s]);
    GameScreen.textBuffer.append(":");

    // Text 59 is the default; 181 applies when points are gone and all three slots are free; 180
    // overrides both when offset 11 isn't -1.
    int u = 59;
    if ((m == 1) || (m == 2)) {
      if (GameEngine.cardLinks[GameEngine.activeRuleSet][GameEngine.curTeam][
          1 + base] <= 0) {
        u = 181;

        for (int v = 8; v < 11; v++) {
          if (GameEngine.cardLinks[GameEngine.activeRuleSet][GameEngine.curTeam][
              v + base] != -1) {
            u = 59;
          }
        }
      }
    }
    if (GameEngine.cardLinks[GameEngine.activeRuleSet][GameEngine.curTeam][
        11 + base] != -1) {
      u = 180;
    }
    GameScreen.textBuffer.append(GameEngine.labels[u][s]);

    GameScreen.drawText(GameEngine.font, 64, n);
    n += q;

    GameScreen.textBuffer.setLength(0);
    GameScreen.textBuffer.append(
        GameEngine.labels[139][s]);
    GameScreen.textBuffer.append(":");
    GameScreen.textBuffer.append(l);

    GameScreen.drawText(GameEngine.font, 64, n);
    n += q;

    GameScreen.textBuffer.setLength(0);
    GameScreen.textBuffer.append(
        GameEngine.labels[152][s]);
    GameScreen.textBuffer.append(":");
    GameScreen.textBuffer.append(GameEngine.keyChar);
    GameScreen.textBuffer.append(k);

    GameScreen.drawText(GameEngine.font, 64, n);

    GameEngine.drawSoftKeys(5, -1);
    // The panel stays open until this key mask is pressed, which switches to state 0.
    if (GameEngine.hasKeyFlag(65584)) {
      GameEngine.changeState(0);
    }

  }

}
