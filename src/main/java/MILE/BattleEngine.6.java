/*
 * Builds and presents battle state for a 128 by 128 pixel view, reading and writing the shared
 * static tables in GameEngine and drawing through GameScreen. setCursorIndex fills one randomized
 * unit record in GameEngine.groupSlots, and updateUnitAnimation turns a unit state row into a packed
 * animation code for drawing. loadMapData reads map dimensions and then works out the scroll
 * window; it always ends by calling setScrollOffset, so the saved scroll position matches the new
 * map. The other methods load dictionaries, swap image sets by key code, apply a paired upgrade
 * step with event logging, draw the HUD header and set the viewport.
 */
package MILE;

final class BattleEngine {

    static StringBuffer[] textBuffers = null;
    static int animationCounter = 0;
    static int alertState = 0;
    static int turn = 0;
    static int eventFlags = 0;
    static int[] buffer = new int[2];
    static boolean mutex = false;
    static int filesSize = 0;
    static String currentText;
    static int counter;
    static int hudHintTimer;
    // number of slot bits available at each rank threshold
    static final int[] slotLimits = {12, 16, 20};

    /**
     * Fills row GameEngine.groupSlots[index][slot] with freshly drawn values. It sets the position
     * pair in fields 1 and 2, fields 3 to 6, a packed slot code in candidateSprites, up to two bit picks
     * in fields 15 and 16, fields 13 and 14 from those picks, and an option list in fields 17 to
     * 21. Other slots of the same index are read to keep codes distinct, so they must already hold
     * -1 in field 1 when empty.
     */
    static void setCursorIndex(int index, int slot) {
        int k = 0, j = 0, defensePotential = 0;
        int spawnIndex = -1;
        int rolls = 0;
        int[] freeBlocks = new int[20];

        int temp;
        int choice = 0;
        // Redraws until GameEngine.isOccupied rejects the pair, so at least one free pair must exist.
        // Index 0 and 4 to 6 draw from the 41..76 band and the rest from 0..40, while choice is
        // taken modulo 84.
        do {
            int startValue = 0;
            int endValue = 40;

            if (index == 0 || (index >= 4 && index <= 6)) {
                startValue = 41;
                endValue = 76;
            }
            temp = GameEngine.randomInRange(startValue, endValue);
            choice = GameScreen.abs(GameScreen.nextRandom()) % 84;
        } while (GameEngine.isOccupied(temp, choice));

        GameEngine.groupSlots[index][slot][1] = temp;
        GameEngine.groupSlots[index][slot][2] = choice;

        // Field 4 records which band field 1 came from, so it is 1 for index 0 and 4 to 6 and 0
        // for the rest.
        if (GameEngine.groupSlots[index][slot][1] >= 41) {
            GameEngine.groupSlots[index][slot][4] = 1;
        } else {
            GameEngine.groupSlots[index][slot][4] = 0;
        }
        // Field 3 is drawn inside patientCard[index][0..1] and field 5 copies patientCard[index][2].
        GameEngine.groupSlots[index][slot][3] = GameEngine.randomInRange(GameEngine.patientCard[index][0], GameEngine.patientCard[index][1]);
        GameEngine.groupSlots[index][slot][5] = GameEngine.patientCard[index][2];
        GameEngine.groupSlots[index][slot][12] = 0;

        // A slot code packs a group number shifted left by 7 or 8 plus spawnIndex plus one, and -1
        // means none. For example, if spawnIndex is 0, index 1 gets 2*256+0+1 = 513.
        GameEngine.candidateSprites[index][slot] = -1;
        if (index == 1) {
            spawnIndex = GameEngine.randomInRange(0, 0);
            GameEngine.candidateSprites[index][slot] = (2 << 8) + spawnIndex + 1;
        }
        if (index == 2) {
            spawnIndex = GameEngine.randomInRange(0, 0);
            GameEngine.candidateSprites[index][slot] = (6 << 8) + spawnIndex + 1;
        }
        // Indices 1 and 2 already set spawnIndex, so this loop serves every other index. For
        // example, index 0 with spawnIndex 4 gets 7*128+4+1 = 901.
        if (spawnIndex == -1) {
            rolls = 1;
            while (rolls == 1) {
                if (index >= 7 && index <= 8) {
                    spawnIndex = GameEngine.randomInRange(0, 7);
                    GameEngine.candidateSprites[index][slot] = (1 << 8) + spawnIndex + 1;
                } else if (index == 0) {
                    spawnIndex = GameEngine.randomInRange(0, 9);
                    GameEngine.candidateSprites[index][slot] = (7 << 7) + spawnIndex + 1;
                } else if (index == 3) {
                    spawnIndex = GameEngine.randomInRange(0, 0);
                    GameEngine.candidateSprites[index][slot] = (9 << 7) + spawnIndex + 1;
                } else if (index == 9) {
                    spawnIndex = GameEngine.randomInRange(0, 7);
                    GameEngine.candidateSprites[index][slot] = (3 << 8) + spawnIndex + 1;
                } else {
                    spawnIndex = GameEngine.randomInRange(0, 9);
                    GameEngine.candidateSprites[index][slot] = (1 << 7) + spawnIndex + 1;
                }

                rolls = 0;

                // Index 3 skips the duplicate check, and with rolls already 0 this continue leaves
                // the loop.
                if (index == 3) continue;

                // roll again while another occupied slot already uses this value
                for (j = 0; j < 3; ++j) {
                    // Only the three slots 0 to 2 are compared, and a slot counts as occupied when
                    // its field 1 is not -1.
                    if (j != slot && GameEngine.groupSlots[index][j][1] != -1) {
                        if (GameEngine.candidateSprites[index][j] == GameEngine.candidateSprites[index][slot]) {
                            rolls = 1;
                        }
                    }
                }
            }
        }
        GameEngine.groupSlots[index][slot][15] = -1;
        // temp is reused here as the number of bit picks to make. Picks go to field 45+l-30, which
        // is 15+l, so at most fields 15 and 16 are used.
        temp = GameEngine.randomInRange(1, 1);

        int tempScore = 0;
        int freeSpaces = 0;

        // tempScore ends as the last threshold index that totalScore reaches, or 0 if none is
        // reached. It indexes the three-entry slotLimits, so priceTiers must not be
        // longer than three.
        for (j = 0; j < GameEngine.priceTiers.length; ++j) {
            if (GameEngine.totalScore >= GameEngine.priceTiers[j]) {
                tempScore = j;
            }
        }
        int freeBlocksCount = slotLimits[tempScore];
        for (j = 0; j < 20; ++j) {
            freeBlocks[j] = 0;
        }
        // computeFlags gets the zeroed freeBlocks array, and its return value seeds the group mask
        // that each pick is tested against.
        defensePotential = computeFlags(freeBlocks);

        for (int l = 0; l < temp; ++l) {
            boolean allTaken = false;
            // Keeps only the low freeBlocksCount bits of the mask. With 12 slot bits the full mask
            // is 4095, and allTaken is set only when every one of those groups is marked.
            freeSpaces = (1 << freeBlocksCount) - 1;
            freeSpaces &= defensePotential;

            if (freeSpaces == (1 << freeBlocksCount) - 1) {
                allTaken = true;
            }

            // flag is true only when every freeBlocks entry in range equals 7, that is, all three
            // of its low bits are set.
            boolean flag = true;
            for (j = 0; j < freeBlocksCount; ++j) {
                if (freeBlocks[j] != 7) {
                    flag = false;
                }
            }

            // a "continue retry" discards the current pick and draws again
            retry:
            while (true) {
                k = -1;
                while (k == -1) {
                    // In this tutorial state, index 1 draws from 0..2 instead. It redraws while group
                    // 0 is not full and that bit is already set; otherwise continue ends the inner
                    // loop because k is no longer -1.
                    if (GameEngine.tutorialActive && GameEngine.hiredRole1 == 0 && index == 1) {
                        int tmp = GameEngine.randomInRange(0, 2);
                        k = 0 + tmp;
                        if ((freeBlocks[0] & 7) != 7 && (freeBlocks[0] & (1 << tmp)) != 0) {
                            continue retry;
                        }
                        continue;
                    }
                    // A candidate is rejected when its group is already used while free groups
                    // remain. Once every group is used, it is rejected only if its bit inside the
                    // group is set and some group still has free bits.
                    int squareKiller = bitOf(k = posFromIndex(freeBlocksCount));
                    int group = slotIndex(k);
                    if (allTaken == false && (defensePotential & (1 << group)) != 0) {
                        k = -1;
                    } else if (allTaken == true && flag == false && (freeBlocks[group] & (1 << squareKiller)) != 0) {
                        k = -1;
                    }

                    // In the same tutorial state, indices other than 1 may never take group 0, so the
                    // whole pick restarts.
                    if (GameEngine.tutorialActive && GameEngine.hiredRole1 == 0 && index != 1 && group == 0) {
                        continue retry;
                    }
                }
                // Stores the accepted pick and merges it into the mask and freeBlocks before the
                // next pick, so later picks avoid it.
                GameEngine.groupSlots[index][slot][45 + l - 30] = k;
                defensePotential = orSlotBit(defensePotential, freeBlocks, k);
                break;
            }
        }
        // Unused pick fields up to field 16 are set to -1.
        for (int l = temp; l < 2; ++l) {
            GameEngine.groupSlots[index][slot][45 + l - 30] = -1;
        }
        // Fields 13 and 14 are derived from the finished row starting at offset 30, so they must
        // be computed after the picks are stored.
        temp = pickPosition(GameEngine.groupSlots[index][slot], 30);
        GameEngine.groupSlots[index][slot][14] = moveCostFor(temp);
        GameEngine.groupSlots[index][slot][13] = temp;
        // Clears fields 17 to 21, which hold up to five options.
        for (int l = 0; l < 5; ++l) {
            GameEngine.groupSlots[index][slot][47 + l - 30] = -1;
        }
        if (index >= 4) {
            int m = 0;
            spawnIndex = -1;
            for (int l = 0; l < GameEngine.roleEquipment[index].length; ++l) {
                // An option is listed when its flag bit is in the owned or unlocked set. Matches
                // are packed from field 17 upward in table order, and spawnIndex keeps the first
                // match.
                if (GameEngine.testBit(1 << GameEngine.roleEquipment[index][l], GameEngine.ownedFlags | GameEngine.unlockedFlags)) {
                    if (spawnIndex == -1) {
                        spawnIndex = GameEngine.roleEquipment[index][l];
                    }
                    GameEngine.groupSlots[index][slot][47 + m - 30] = GameEngine.roleEquipment[index][l];
                    ++m;
                }
            }

            // With no match, spawnIndex is still -1, so field 17 stays -1.
            if (m == 0) {
                GameEngine.groupSlots[index][slot][17] = spawnIndex;
            }
        }
        GameEngine.groupSlots[index][slot][6] = GameEngine.randomInRange(0, 4);
    }

    /**
     * Works out a packed animation code in patients[index][25] as (animSet << 7) + anim + 1,
     * draws the unit and any attached extra unit with it, then restores field 25 to its value on
     * entry on every path.
     */
    private static void updateUnitAnimation(int index) {
        int x = GameEngine.patients[index][0];
        int y = GameEngine.patients[index][1];

        int dx = GameEngine.patients[index][25];
        int i = GameEngine.patients[index][21];

        GameEngine.patients[index][8] = 0;
        // staffIds maps the unit's type in field 21 to a base animation, and -1 leaves field 25
        // unchanged. Field 40 set to 1 forces animation 67.
        int anim2 = GameEngine.staffIds[i];

        if (GameEngine.patients[index][40] == 1) {
            anim2 = 67;
        }
        if (anim2 != -1) {
            boolean flag = false;

            if (GameEngine.patients[index][38] != 1) {
                int tableindex;

                // Each cardLinks entry is 12 ints wide. Field 11 of an entry is an offset within
                // the entry, and the unit counts as linked when that position holds this index and
                // entry field 5 is 1.
                if (GameEngine.patients[index][5] == 9 && (tableindex = GameEngine.patients[index][7]) != -1) {
                    int slotOffset = GameEngine.cardLinks[x][y][(tableindex * 12) + 11];
                    if (slotOffset != -1 && GameEngine.cardLinks[x][y][(tableindex * 12) + slotOffset] == index
                            && GameEngine.cardLinks[x][y][(tableindex * 12) + 5] == 1) {
                        flag = true;
                    }
                }
            } else {
                flag = true;
            }

            // Unlinked units other than 63 and 65 use set 3, or set 5 when field 44 is 1. In state
            // 9, listed animations move to set 13: for example, 17 becomes 77, giving 13*128+77+1
            // = 1742, or 1743 when bossMap marks the type.
            if (flag != true) {
                if (anim2 != 65 && anim2 != 63) {
                    int animSet = 3;

                    if (GameEngine.patients[index][44] == 1) {
                        animSet = 5;
                    }
                    if (GameEngine.patients[index][5] == 9) {
                        if (anim2 == 17) {
                            animSet = 13;
                            anim2 = 77;
                        }
                        if (anim2 == 53) {
                            animSet = 13;
                            anim2 = 79;
                        }
                        if (anim2 == 29) {
                            animSet = 13;
                            anim2 = 69;
                        }
                        if (anim2 == 55) {
                            animSet = 13;
                            anim2 = 71;
                        }
                        if (anim2 == 59) {
                            animSet = 13;
                            anim2 = 73;
                        }
                        if (anim2 == 35) {
                            animSet = 13;
                            anim2 = 75;
                        }
                        if (anim2 == 67) {
                            animSet = 13;
                            anim2 = 81;
                        }
                        if (animSet == 13 && GameEngine.bossMap[i][0] == 1) {
                            ++anim2;
                        }
                    }
                    GameEngine.patients[index][25] = (animSet << 7) + anim2 + 1;
                }
            } else if (anim2 == 65 || anim2 == 63) {
                GameEngine.patients[index][25] = 384;
                if (GameEngine.patients[index][44] == 1) {
                    GameEngine.patients[index][25] = 640;
                }
                GameEngine.patients[index][25] += ++anim2;
            }
        }
        // Drawing happens only while field 36 is 0.
        if (GameEngine.patients[index][36] == 0) {
            if (GameEngine.patients[index][40] == 1 && GameEngine.patients[index][41] == 1) {
                int extra = -1;
                // Takes the first extra unit whose field 4 is 0 and whose field 5 points at this
                // unit.
                for (int n = 0; n < GameEngine.eventCount2; ++n) {
                    if (GameEngine.eventQueue[n][4] == 0 && GameEngine.eventQueue[n][5] == index) {
                        extra = n;
                        break;
                    }
                }
                if (extra != -1) {
                    // Fields 25, 9, 3 and 4 are borrowed to draw code 397 at the extra unit's
                    // position and frame, then put back so the unit's own draw below uses its real
                    // values.
                    int savedAnim = GameEngine.patients[index][25];
                    int savedFrame = GameEngine.patients[index][9];
                    int savedX = GameEngine.patients[index][3];
                    int savedY = GameEngine.patients[index][4];

                    GameEngine.patients[index][25] = 397;
                    GameEngine.patients[index][9] = GameEngine.eventQueue[extra][6];
                    GameEngine.patients[index][3] = GameEngine.eventQueue[extra][0];
                    GameEngine.patients[index][4] = GameEngine.eventQueue[extra][1];

                    drawEntity(GameEngine.patients[index], 16, 32, 16, 32, 1, -1, 2, false);

                    GameEngine.patients[index][25] = savedAnim;
                    GameEngine.patients[index][9] = savedFrame;
                    GameEngine.patients[index][3] = savedX;
                    GameEngine.patients[index][4] = savedY;
                }
            }

            int frames = 1;

            // On cells whose first value is 0, the frame count comes from field 30. A unit with
            // field 31 set is not drawn here at all.
            if (GameEngine.cardData[x][y][0] == 0) {
                frames = GameEngine.patients[index][30];
                if (GameEngine.patients[index][31] != -1) {
                    GameEngine.patients[index][25] = dx;
                    return;
                }
            }
            // This test reads the current room's cell (activeRuleSet, curTeam) rather than the
            // unit's x and y. It skips drawing when that entry's flag is available, its state is 2
            // and the unit's field 5 is nonzero.
            int cellindex = GameEngine.patients[index][7];
            if (cellindex != -1
                    && GameEngine.testBit(GameEngine.cardLinks[GameEngine.activeRuleSet][GameEngine.curTeam][(cellindex * 12) + 0], GameEngine.animatedKindMask)
                    && GameEngine.cardLinks[GameEngine.activeRuleSet][GameEngine.curTeam][(cellindex * 12) + 5] == 2
                    && GameEngine.patients[index][5] != 0) {
                GameEngine.patients[index][25] = dx;
                return;
            }

            // Field 8 was zeroed at the start, so w is 0. State 9 units whose level flag is 0 are
            // drawn with field 8 set to 7 for this call only.
            int w = GameEngine.patients[index][8];

            if (GameEngine.patients[index][5] == 9 && GameEngine.itemMap[GameEngine.patients[index][21]][1] == 0) {
                GameEngine.patients[index][8] = 7;
            }

            drawEntity(GameEngine.patients[index], 16, 32, 16, 32, frames, -1, 2, true);
            GameEngine.patients[index][8] = w;
        }
        GameEngine.patients[index][25] = dx;
    }

    /**
     * Sets hudAmmo and textLines, from frameTable for map 8 or otherwise from the first two bytes of
     * the named .map resource. It then centers the map in the 128 pixel view and derives the
     * scroll limits. When map 8 is not given and tileset is null, the previous dimensions are
     * kept.
     */
    private static void loadMapData(int x, int[] tileset) {

        if (x == 8) {
            GameEngine.hudAmmo = GameEngine.frameTable[x][6];
            GameEngine.textLines = GameEngine.frameTable[x][7];
        } else {
            if (tileset != null) {
                byte[] data = new byte[tileset.length];
                String[] filenames = {"/ax", "/ay", "/az", "/bb", "/ba", "/bc", "/130x130_LowEnd/tileset/maintenance", "/130x130_LowEnd/tileset/bathroom", null};

                // The amount read is set by the length of tileset, so the caller must size it for
                // the whole file.
                GameScreen.readResource(new StringBuffer().append(filenames[x]).append(".map").toString(), data);

                // bytes are stored unsigned
                for (int n = 0; n < data.length; ++n) {
                    tileset[n] = data[n];
                    if (tileset[n] < 0) {
                        tileset[n] += 256;
                    }
                }
                GameEngine.hudAmmo = tileset[0];
                GameEngine.textLines = tileset[1];
            }
        }
        GameEngine.camX = 0;
        GameEngine.camY = 0;
        // A negative offset means the map is wider than the view. For example, width 6 gives
        // (128-96)>>1 = 16 pixels of margin, and width 11 gives -24.
        GameEngine.hudHealth = (128 - (GameEngine.hudAmmo * 16)) >> 1;
        GameEngine.hudArmor = 0 + ((128 - (GameEngine.textLines * 16)) >> 1);

        GameEngine.textTimer = GameEngine.hudAmmo;

        if (GameEngine.hudHealth < 0) {
            int olddx = GameEngine.hudHealth;
            // Keeps only the part of the offset below one tile and moves whole tiles into
            // camX. For width 11, -24 becomes -8 and camX gains (-8+24)/16 = 1. Every
            // map except map 0 then drops back to offset 0 and column 0.
            GameEngine.hudHealth = -(-GameEngine.hudHealth % 16);
            GameEngine.camX += (GameEngine.hudHealth - olddx) / 16;
            if (x != 0) {
                GameEngine.hudHealth = 0;
                GameEngine.camX = 0;
            }

            // Counts the columns that cover the view, adding one when a partial tile is left. For
            // width 11 on map 0, (128+8)/16 = 8, and -8+128 = 120 leaves a gap, so the count
            // becomes 9.
            GameEngine.textTimer = (128 - GameEngine.hudHealth) / 16;
            if ((GameEngine.hudHealth + (GameEngine.textTimer * 16)) < 128) {
                GameEngine.textTimer++;
            }
        }
        GameEngine.popupX = GameEngine.textLines;

        // Rows follow the same rule as columns, but no map resets the row offset.
        if (GameEngine.hudArmor < 0) {
            int dy = GameEngine.hudArmor;
            GameEngine.hudArmor = -(-GameEngine.hudArmor % 16);
            GameEngine.camY += (GameEngine.hudArmor - dy) / 16;
            GameEngine.popupX = (128 - GameEngine.hudArmor) / 16;

            if ((GameEngine.hudArmor + (GameEngine.popupX * 16)) < 128) {
                GameEngine.popupX++;
            }
        }
        GameEngine.cursorDx = 0;
        GameEngine.cursorDy = 0;

        GameEngine.cursorCol = GameEngine.camX + (GameEngine.textTimer >> 1);
        GameEngine.cursorRow = GameEngine.camY + (GameEngine.popupX >> 1);

        int widthplusmapWidth = (2 + GameEngine.hudAmmo) * 16;

        // A map whose width plus two tiles exceeds 128 pixels, which means 7 or more tiles,
        // scrolls with step 1 between clampMin and clampMax. For width 10 on map 1, cursorCol 4
        // gives clampMin 4 and clampMax 10-8+4+1 = 7.
        if (128 < widthplusmapWidth) {
            GameEngine.clampMin = GameEngine.cursorCol - GameEngine.camX;

            if ((128 < ((GameEngine.hudAmmo - 1) * 16)) && (GameEngine.hudAmmo & 1) == 1) {
                if (GameEngine.hudHealth < 0) {
                    --GameEngine.clampMin;
                }
            }

            GameEngine.clampMax = GameEngine.hudAmmo - (GameEngine.camX + GameEngine.textTimer) + GameEngine.cursorCol;

            if ((GameEngine.textTimer * 16) > 128) {
                ++GameEngine.clampMax;
            }

            if (128 < (GameEngine.hudAmmo - 1) * 16) {
                ++GameEngine.clampMax;
            }
            GameEngine.dialogWidth = 1;
        } else {
            // Narrower maps pin both limits to the center column, and dialogWidth is set to 50.
            GameEngine.clampMin = GameEngine.cursorCol;
            GameEngine.clampMax = GameEngine.cursorCol;
            GameEngine.camX = 0;
            GameEngine.dialogWidth = 50;
        }
        int heightplusmapHeight = (2 + GameEngine.textLines) * 16;

        // Vertical limits follow the same steps, except that dialogX also drops by one and
        // dialogY also rises by one.
        if (128 < heightplusmapHeight) {
            GameEngine.dialogX = GameEngine.cursorRow - GameEngine.camY;

            if ((128 < ((GameEngine.textLines - 1) * 16)) && ((GameEngine.textLines & 1) == 1)) {
                if (GameEngine.hudArmor < 0) {
                    --GameEngine.dialogX;
                }
            }
            GameEngine.dialogY = GameEngine.textLines - (GameEngine.camY + GameEngine.popupX) + GameEngine.cursorRow;

            if ((GameEngine.popupX * 16) > 128) {
                ++GameEngine.dialogY;
            }
            --GameEngine.dialogX;

            if (128 < ((GameEngine.textLines - 1) * 16)) {
                ++GameEngine.dialogY;
            }
            ++GameEngine.dialogY;
            GameEngine.dialogHeight = 1;
        } else {
            GameEngine.dialogX = GameEngine.cursorRow;
            GameEngine.dialogY = GameEngine.cursorRow;
            GameEngine.camY = 0;
            GameEngine.dialogHeight = 50;
        }

        GameEngine.textSpeed = GameEngine.cursorCol - GameEngine.camX;
        setScrollOffset(GameEngine.camX, GameEngine.camY, true);
    }

    /**
     * Stores the column as both current and saved. The row is updated and saved only when scroll
     * is true.
     */
    static void setScrollOffset(int x, int y, boolean scroll) {
        GameEngine.camX = x;

        GameEngine.dragTargetX = GameEngine.camX;
        if (scroll) {
            GameEngine.camY = y;
            GameEngine.dialogResult = GameEngine.camY;
        }
    }

    static void loadDictionaries() {
        System.out.println("loading Dictionaries");

        // Both dictionaries are picked by locale suffix, and entry [0][1] of the text dictionary
        // gets " 1.0.0" appended.
        GameEngine.labels = loadDictionary(GameEngine.labels, new StringBuffer().append("/aa.").append(GameEngine.languageCode).toString());
        GameEngine.helpText = loadDictionary(GameEngine.helpText, new StringBuffer().append("/ac.").append(GameEngine.languageCode).toString());
        GameEngine.helpText[0][1] = new StringBuffer().append(GameEngine.helpText[0][1]).append(" 1.0.0").toString();

        System.out.println("main text loaded");

        // Row 3 of the text dictionary is replaced by 100 null entries, discarding whatever was
        // loaded there, so the file must yield at least four rows.
        GameEngine.helpText[3] = new String[100];

        // Appending the array itself prints its identity, not its contents.
        System.out.println(new StringBuffer().append("#############. DisplayText: ").append(GameEngine.helpText).append(",").append(GameEngine.helpText.length).toString());
        System.out.println("all dictionaries Loaded");

        loadGmgData();
    }

    /**
     * Swaps image and dictionary resources according to keyCode. Codes 140 and 14 are ignored, and
     * nothing happens unless bit value 2 of currentPage is set.
     */
    static void handleKeyInput(int keyCode) {
        if (keyCode != 140) {
            if (keyCode == 14) {
                return;
            }
        } else {
            return;
        }

        if ((GameEngine.currentPage & 2) == 0) {
            return;
        }

        if ((keyCode < 80) || (keyCode >= 100)) {
            // Codes 30..159 outside 80..99 undo the extra mode, but only while the extra
            // dictionary is loaded. They drop it and images 5 and 12, reload frames 2 to 4, then
            // rebuild the current room from its cell value.
            if ((keyCode >= 30) && (keyCode < 160) && (GameEngine.messages != null)) {
                int alpha = GameEngine.cardData[GameEngine.activeRuleSet][GameEngine.curTeam][0];
                GameEngine.messages = clearTable(GameEngine.messages);
                GameEngine.menuItems2[0][5] = GameScreen.unloadTexture(GameEngine.menuItems2[0][5]);
                GameEngine.menuItems2[0][12] = GameScreen.unloadTexture(GameEngine.menuItems2[0][12]);
                System.gc();
                GameEngine.cacheImage(0, 2, "/bi");
                GameEngine.cacheImage(0, 3, "/bg");
                GameEngine.cacheImage(0, 4, "/bh");
                GameEngine.releaseBuffers();
                GameEngine.loadRoom(alpha, GameEngine.activeRuleSet, GameEngine.curTeam);
            }
            return;
        }

        // The extra dictionary loads once, after freeing buffers and images 2 to 4 for room. Any
        // exception is swallowed, which can leave it null.
        if (GameEngine.messages == null) {
            try {
                GameEngine.releaseBuffers();
                GameEngine.menuItems2[0][2] = GameScreen.unloadTexture(GameEngine.menuItems2[0][2]);
                GameEngine.menuItems2[0][3] = GameScreen.unloadTexture(GameEngine.menuItems2[0][3]);
                GameEngine.menuItems2[0][4] = GameScreen.unloadTexture(GameEngine.menuItems2[0][4]);
                GameEngine.messages = loadDictionary(GameEngine.messages, new StringBuffer().append("/ab.").append(GameEngine.languageCode).toString());
            } catch (Exception ignored) {
            }
        }
        // Images 5 and 12 are never held together: loading one frees the other.
        if ((keyCode == 84) || (keyCode == 34) || (keyCode == 83)) {
            GameEngine.menuItems2[0][5] = GameScreen.unloadTexture(GameEngine.menuItems2[0][5]);
            GameEngine.cacheImage(0, 12, "/be");
        } else {
            GameEngine.menuItems2[0][12] = GameScreen.unloadTexture(GameEngine.menuItems2[0][12]);
            GameEngine.cacheImage(0, 5, "/bn");
        }
        if ((keyCode == 82) || (keyCode == 89)) {
            GameEngine.cacheImage(0, 3, "/bg");
            GameEngine.cacheImage(0, 4, "/bh");
        }
        if ((keyCode == 87) || (keyCode == 90)) {
            GameEngine.cacheImage(0, 2, "/bi");
            GameEngine.cacheImage(0, 14, "/bj");
        }
        return;
    }

    /**
     * Applies one step of a paired upgrade between the active slot and the slot picked for it. It
     * checks cost first, then raises the level in field 69, copies the delay and level to the
     * partner and logs events gated by flag bits. turnCount rises even when no partner is found.
     */
    static void processAttack() {
        int j = GameEngine.getLinkedIndex(GameEngine.selectedItem);

        ++GameEngine.turnCount;

        if (j < 0) return;

        int baseStat = GameEngine.unitStats[GameEngine.selectedItem][38];

        // A level below the selected index, or a delay still running in field 68, blocks the step.
        // The block is only logged, with code 7 for a low level or 3 for a running delay, and both
        // units get their flags reset.
        if ((GameEngine.unitStats[GameEngine.selectedItem][69] < GameEngine.cursor) || (GameEngine.unitStats[GameEngine.selectedItem][68] > 0)) {
            if (GameEngine.canSendMessage(16384)) {
                GameEngine.eventLog[GameEngine.eventCount++] = GameEngine.unitStats[j][31];
                GameEngine.eventLog[GameEngine.eventCount++] = GameEngine.unitStats[j][32];
                GameEngine.eventLog[GameEngine.eventCount++] = GameEngine.unitStats[GameEngine.selectedItem][31];
                GameEngine.eventLog[GameEngine.eventCount++] = GameEngine.unitStats[GameEngine.selectedItem][32];
                GameEngine.eventLog[GameEngine.eventCount] = 3;

                if (GameEngine.unitStats[GameEngine.selectedItem][69] < GameEngine.cursor) {
                    GameEngine.eventLog[GameEngine.eventCount] = 7;
                }
                ++GameEngine.eventCount;

                resetCombatSlots(GameEngine.selectedItem);
                resetCombatSlots(j);

                GameEngine.hasAlert = true;
                GameEngine.changeState(30);
                GameEngine.changeState(84);
            }
        } else {
            // Costs are checked only from level 3 upward. Negative funds, or funds that would go
            // negative, returns with no change, firing the events only when queueMessage accepts the
            // prompt.
            if (GameEngine.unitStats[GameEngine.selectedItem][69] >= 3) {
                if (GameEngine.bonusTimer2 < 0) {
                    if (GameEngine.queueMessage(2, true, false)) {
                        GameEngine.changeState(30);
                        GameEngine.changeState(84);
                    }
                    return;
                }
                if ((GameEngine.bonusTimer2 - GameEngine.costs[GameEngine.costIndex]) < 0) {
                    if (GameEngine.queueMessage(114, true, false)) {
                        GameEngine.changeState(30);
                        GameEngine.changeState(84);
                    }
                    return;
                }
            }
            GameEngine.spendPoints(1);
            GameEngine.unitStats[GameEngine.selectedItem][68] = GameEngine.upgradeDelays[GameEngine.cursor];
            GameEngine.addHealth(GameEngine.selectedItem, GameEngine.upgradeSlots[GameEngine.cursor]);
            updateStats(GameEngine.selectedItem);
            updateStats(j);
            // Both gains are measured against the active unit's stat from before the step. For
            // example, a base of 20 raised to 26 and 23 gives gainActive 6 and gainPartner 3.
            int gainActive = GameEngine.unitStats[GameEngine.selectedItem][38] - baseStat;
            int gainPartner = GameEngine.unitStats[j][38] - baseStat;
            // Only selected indices below 4 raise the level.
            if (GameEngine.cursor < 4) {
                ++GameEngine.unitStats[GameEngine.selectedItem][69];
            }
            GameEngine.unitStats[j][68] = GameEngine.unitStats[GameEngine.selectedItem][68];
            GameEngine.unitStats[j][69] = GameEngine.unitStats[GameEngine.selectedItem][69];
            // Reaching level 4 pays a bonus and settles both units' problems. The six-entry log and the 5000
            // points, counted both in the total and in scrollBuffer[5], are applied only when bit 131072
            // is set.
            if (GameEngine.unitStats[GameEngine.selectedItem][69] >= 4) {
                GameEngine.addPoints(1000, 5);
                GameEngine.addToQueue(GameEngine.selectedItem);
                GameEngine.addToQueue(j);
                GameEngine.spendPoints(3);
                if (GameEngine.canSendMessage(131072)) {
                    GameEngine.eventLog[GameEngine.eventCount++] = GameEngine.unitStats[j][31];
                    GameEngine.eventLog[GameEngine.eventCount++] = GameEngine.unitStats[j][32];
                    GameEngine.eventLog[GameEngine.eventCount++] = GameEngine.unitStats[GameEngine.selectedItem][31];
                    GameEngine.eventLog[GameEngine.eventCount++] = GameEngine.unitStats[GameEngine.selectedItem][32];
                    GameEngine.eventLog[GameEngine.eventCount++] = gainPartner;
                    GameEngine.eventLog[GameEngine.eventCount++] = gainActive;
                    GameEngine.addScore(5000);
                    GameEngine.scrollBuffer[5] += 5000;
                    GameEngine.tryUnlock(31);
                    GameEngine.hasAlert = true;
                    GameEngine.changeState(30);
                    GameEngine.changeState(84);
                }
                return;
            } else if (GameEngine.canSendMessage(65536)) {
                GameEngine.eventLog[GameEngine.eventCount++] = GameEngine.unitStats[j][31];
                GameEngine.eventLog[GameEngine.eventCount++] = GameEngine.unitStats[j][32];
                GameEngine.eventLog[GameEngine.eventCount++] = GameEngine.unitStats[GameEngine.selectedItem][31];
                GameEngine.eventLog[GameEngine.eventCount++] = GameEngine.unitStats[GameEngine.selectedItem][32];
                GameEngine.eventLog[GameEngine.eventCount++] = gainPartner;
                GameEngine.eventLog[GameEngine.eventCount++] = gainActive;
                // clockMinute only ever rises to 17 here and is never lowered.
                if (GameEngine.tryUnlock(31) && GameEngine.clockMinute < 17) {
                    GameEngine.clockMinute = 17;
                }
                GameEngine.changeState(30);
                GameEngine.changeState(84);
            }
        }
        return;
    }

    /**
     * Selects font 2, leaves the currency sign plus funds in GameScreen.textBuffer, draws the HUD
     * image, then draws one frame of a four-frame icon beside it.
     */
    static void drawHeader(boolean flag) {

        GameEngine.selectFont(2);
        BitmapFont.alignment = 2;

        GameScreen.textBuffer.setLength(0);
        GameScreen.textBuffer.append(GameEngine.keyChar);

        GameScreen.textBuffer.append(GameEngine.bonusTimer2);

        GameScreen.drawTexture(GameEngine.hudImage, 124, 1);

        int num = 0;
        if (GameEngine.hasAlert == true && !flag) {
            // The icon animates only while hasAlert is set and flag is false. It changes frame
            // every 4 frames; for example, frameCount 13 gives (13 & 15) >> 2 = 3.
            num = (GameScreen.frameCount & 0xF) >> 2;
        }

        // the image holds four frames side by side
        int w = GameEngine.menuItems2[0][13].width >> 2;
        int h = GameEngine.menuItems2[0][13].height;

        int x = 5;
        // The icon's top sits 6 pixels below the HUD image's originY.
        int y = 1 + (GameEngine.hudImage.originY + 5);

        GameScreen.drawTextureRegion(GameEngine.menuItems2[0][13], x, y, w, h, w * num, 0, 0);
        return;
    }

    /**
     * Sets the viewport to the full 128 by 128 area. When viewCamY is set or camOffset is nonzero, the
     * height becomes screenHeight - 98 + camOffset; for example, a 128 pixel screen with offset 0
     * gives 30.
     */
    static void drawBackground() {
        int x = 0;
        int y = 0;
        int width = 128;
        int height = 128;

        if (GameEngine.viewCamY != -1 || GameEngine.camOffset != 0) {
            height = GameScreen.screenHeight - 14 - 84 + GameEngine.camOffset;
        }

        GameScreen.setClipArea(x, y, width, height, 0, 0);
    }
}
