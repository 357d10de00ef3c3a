/*
 * Builds and presents battle state for a 128 by 128 pixel view, reading and writing the shared
 * static tables in GameLogic and drawing through MainCanvas. setCursorIndex fills one randomized
 * unit record in GameLogic.unitData, and updateUnitAnimation turns a unit state row into a packed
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
    static final int[] slotCountByRank = {12, 16, 20};

    /**
     * Fills row GameLogic.unitData[index][slot] with freshly drawn values. It sets the position
     * pair in fields 1 and 2, fields 3 to 6, a packed slot code in unitSlots, up to two bit picks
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
        // Redraws until GameLogic.isTaken rejects the pair, so at least one free pair must exist.
        // Index 0 and 4 to 6 draw from the 41..76 band and the rest from 0..40, while choice is
        // taken modulo 84.
        do {
            int startValue = 0;
            int endValue = 40;

            if (index == 0 || (index >= 4 && index <= 6)) {
                startValue = 41;
                endValue = 76;
            }
            temp = GameLogic.getBoundedRandom(startValue, endValue);
            choice = MainCanvas.abs(MainCanvas.nextRandom()) % 84;
        } while (GameLogic.isTaken(temp, choice));

        GameLogic.unitData[index][slot][1] = temp;
        GameLogic.unitData[index][slot][2] = choice;

        // Field 4 records which band field 1 came from, so it is 1 for index 0 and 4 to 6 and 0
        // for the rest.
        if (GameLogic.unitData[index][slot][1] >= 41) {
            GameLogic.unitData[index][slot][4] = 1;
        } else {
            GameLogic.unitData[index][slot][4] = 0;
        }
        // Field 3 is drawn inside unitRanges[index][0..1] and field 5 copies unitRanges[index][2].
        GameLogic.unitData[index][slot][3] = GameLogic.getBoundedRandom(GameLogic.unitRanges[index][0], GameLogic.unitRanges[index][1]);
        GameLogic.unitData[index][slot][5] = GameLogic.unitRanges[index][2];
        GameLogic.unitData[index][slot][12] = 0;

        // A slot code packs a group number shifted left by 7 or 8 plus spawnIndex plus one, and -1
        // means none. For example, if spawnIndex is 0, index 1 gets 2*256+0+1 = 513.
        GameLogic.unitSlots[index][slot] = -1;
        if (index == 1) {
            spawnIndex = GameLogic.getBoundedRandom(0, 0);
            GameLogic.unitSlots[index][slot] = (2 << 8) + spawnIndex + 1;
        }
        if (index == 2) {
            spawnIndex = GameLogic.getBoundedRandom(0, 0);
            GameLogic.unitSlots[index][slot] = (6 << 8) + spawnIndex + 1;
        }
        // Indices 1 and 2 already set spawnIndex, so this loop serves every other index. For
        // example, index 0 with spawnIndex 4 gets 7*128+4+1 = 901.
        if (spawnIndex == -1) {
            rolls = 1;
            while (rolls == 1) {
                if (index >= 7 && index <= 8) {
                    spawnIndex = GameLogic.getBoundedRandom(0, 7);
                    GameLogic.unitSlots[index][slot] = (1 << 8) + spawnIndex + 1;
                } else if (index == 0) {
                    spawnIndex = GameLogic.getBoundedRandom(0, 9);
                    GameLogic.unitSlots[index][slot] = (7 << 7) + spawnIndex + 1;
                } else if (index == 3) {
                    spawnIndex = GameLogic.getBoundedRandom(0, 0);
                    GameLogic.unitSlots[index][slot] = (9 << 7) + spawnIndex + 1;
                } else if (index == 9) {
                    spawnIndex = GameLogic.getBoundedRandom(0, 7);
                    GameLogic.unitSlots[index][slot] = (3 << 8) + spawnIndex + 1;
                } else {
                    spawnIndex = GameLogic.getBoundedRandom(0, 9);
                    GameLogic.unitSlots[index][slot] = (1 << 7) + spawnIndex + 1;
                }

                rolls = 0;

                // Index 3 skips the duplicate check, and with rolls already 0 this continue leaves
                // the loop.
                if (index == 3) continue;

                // roll again while another occupied slot already uses this value
                for (j = 0; j < 3; ++j) {
                    // Only the three slots 0 to 2 are compared, and a slot counts as occupied when
                    // its field 1 is not -1.
                    if (j != slot && GameLogic.unitData[index][j][1] != -1) {
                        if (GameLogic.unitSlots[index][j] == GameLogic.unitSlots[index][slot]) {
                            rolls = 1;
                        }
                    }
                }
            }
        }
        GameLogic.unitData[index][slot][15] = -1;
        // temp is reused here as the number of bit picks to make. Picks go to field 45+l-30, which
        // is 15+l, so at most fields 15 and 16 are used.
        temp = GameLogic.getBoundedRandom(1, 1);

        int tempScore = 0;
        int freeSpaces = 0;

        // tempScore ends as the last threshold index that playerRank reaches, or 0 if none is
        // reached. It indexes the three-entry slotCountByRank, so levelThresholds must not be
        // longer than three.
        for (j = 0; j < GameLogic.levelThresholds.length; ++j) {
            if (GameLogic.playerRank >= GameLogic.levelThresholds[j]) {
                tempScore = j;
            }
        }
        int freeBlocksCount = slotCountByRank[tempScore];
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
                    // In this party state, index 1 draws from 0..2 instead. It redraws while group
                    // 0 is not full and that bit is already set; otherwise continue ends the inner
                    // loop because k is no longer -1.
                    if (GameLogic.isValidParty && GameLogic.jarHalfEmpty == 0 && index == 1) {
                        int tmp = GameLogic.getBoundedRandom(0, 2);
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
                    int group = computeFlagsGroup(k);
                    if (allTaken == false && (defensePotential & (1 << group)) != 0) {
                        k = -1;
                    } else if (allTaken == true && flag == false && (freeBlocks[group] & (1 << squareKiller)) != 0) {
                        k = -1;
                    }

                    // In the same party state, indices other than 1 may never take group 0, so the
                    // whole pick restarts.
                    if (GameLogic.isValidParty && GameLogic.jarHalfEmpty == 0 && index != 1 && group == 0) {
                        continue retry;
                    }
                }
                // Stores the accepted pick and merges it into the mask and freeBlocks before the
                // next pick, so later picks avoid it.
                GameLogic.unitData[index][slot][45 + l - 30] = k;
                defensePotential = orSlotBit(defensePotential, freeBlocks, k);
                break;
            }
        }
        // Unused pick fields up to field 16 are set to -1.
        for (int l = temp; l < 2; ++l) {
            GameLogic.unitData[index][slot][45 + l - 30] = -1;
        }
        // Fields 13 and 14 are derived from the finished row starting at offset 30, so they must
        // be computed after the picks are stored.
        temp = pickTileIndex(GameLogic.unitData[index][slot], 30);
        GameLogic.unitData[index][slot][14] = moveCostFor(temp);
        GameLogic.unitData[index][slot][13] = temp;
        // Clears fields 17 to 21, which hold up to five options.
        for (int l = 0; l < 5; ++l) {
            GameLogic.unitData[index][slot][47 + l - 30] = -1;
        }
        if (index >= 4) {
            int m = 0;
            spawnIndex = -1;
            for (int l = 0; l < GameLogic.unitOptions[index].length; ++l) {
                // An option is listed when its flag bit is in the owned or unlocked set. Matches
                // are packed from field 17 upward in table order, and spawnIndex keeps the first
                // match.
                if (GameLogic.hasFlag(1 << GameLogic.unitOptions[index][l], GameLogic.ownedFlags | GameLogic.unlockedFlags)) {
                    if (spawnIndex == -1) {
                        spawnIndex = GameLogic.unitOptions[index][l];
                    }
                    GameLogic.unitData[index][slot][47 + m - 30] = GameLogic.unitOptions[index][l];
                    ++m;
                }
            }

            // With no match, spawnIndex is still -1, so field 17 stays -1.
            if (m == 0) {
                GameLogic.unitData[index][slot][17] = spawnIndex;
            }
        }
        GameLogic.unitData[index][slot][6] = GameLogic.getBoundedRandom(0, 4);
    }

    /**
     * Works out a packed animation code in unitStates[index][25] as (animSet << 7) + anim + 1,
     * draws the unit and any attached extra unit with it, then restores field 25 to its value on
     * entry on every path.
     */
    private static void updateUnitAnimation(int index) {
        int x = GameLogic.unitStates[index][0];
        int y = GameLogic.unitStates[index][1];

        int dx = GameLogic.unitStates[index][25];
        int i = GameLogic.unitStates[index][21];

        GameLogic.unitStates[index][8] = 0;
        // spriteTable maps the unit's type in field 21 to a base animation, and -1 leaves field 25
        // unchanged. Field 40 set to 1 forces animation 67.
        int anim2 = GameLogic.spriteTable[i];

        if (GameLogic.unitStates[index][40] == 1) {
            anim2 = 67;
        }
        if (anim2 != -1) {
            boolean flag = false;

            if (GameLogic.unitStates[index][38] != 1) {
                int tableindex;

                // Each cellData entry is 12 ints wide. Field 11 of an entry is an offset within
                // the entry, and the unit counts as linked when that position holds this index and
                // entry field 5 is 1.
                if (GameLogic.unitStates[index][5] == 9 && (tableindex = GameLogic.unitStates[index][7]) != -1) {
                    int slotOffset = GameLogic.cellData[x][y][(tableindex * 12) + 11];
                    if (slotOffset != -1 && GameLogic.cellData[x][y][(tableindex * 12) + slotOffset] == index
                            && GameLogic.cellData[x][y][(tableindex * 12) + 5] == 1) {
                        flag = true;
                    }
                }
            } else {
                flag = true;
            }

            // Unlinked units other than 63 and 65 use set 3, or set 5 when field 44 is 1. In state
            // 9, listed animations move to set 13: for example, 17 becomes 77, giving 13*128+77+1
            // = 1742, or 1743 when extraUnitFlags marks the type.
            if (flag != true) {
                if (anim2 != 65 && anim2 != 63) {
                    int animSet = 3;

                    if (GameLogic.unitStates[index][44] == 1) {
                        animSet = 5;
                    }
                    if (GameLogic.unitStates[index][5] == 9) {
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
                        if (animSet == 13 && GameLogic.extraUnitFlags[i][0] == 1) {
                            ++anim2;
                        }
                    }
                    GameLogic.unitStates[index][25] = (animSet << 7) + anim2 + 1;
                }
            } else if (anim2 == 65 || anim2 == 63) {
                GameLogic.unitStates[index][25] = 384;
                if (GameLogic.unitStates[index][44] == 1) {
                    GameLogic.unitStates[index][25] = 640;
                }
                GameLogic.unitStates[index][25] += ++anim2;
            }
        }
        // Drawing happens only while field 36 is 0.
        if (GameLogic.unitStates[index][36] == 0) {
            if (GameLogic.unitStates[index][40] == 1 && GameLogic.unitStates[index][41] == 1) {
                int extra = -1;
                // Takes the first extra unit whose field 4 is 0 and whose field 5 points at this
                // unit.
                for (int n = 0; n < GameLogic.extraUnitCount; ++n) {
                    if (GameLogic.extraUnits[n][4] == 0 && GameLogic.extraUnits[n][5] == index) {
                        extra = n;
                        break;
                    }
                }
                if (extra != -1) {
                    // Fields 25, 9, 3 and 4 are borrowed to draw code 397 at the extra unit's
                    // position and frame, then put back so the unit's own draw below uses its real
                    // values.
                    int savedAnim = GameLogic.unitStates[index][25];
                    int savedFrame = GameLogic.unitStates[index][9];
                    int savedX = GameLogic.unitStates[index][3];
                    int savedY = GameLogic.unitStates[index][4];

                    GameLogic.unitStates[index][25] = 397;
                    GameLogic.unitStates[index][9] = GameLogic.extraUnits[extra][6];
                    GameLogic.unitStates[index][3] = GameLogic.extraUnits[extra][0];
                    GameLogic.unitStates[index][4] = GameLogic.extraUnits[extra][1];

                    drawSpriteAt(GameLogic.unitStates[index], 16, 32, 16, 32, 1, -1, 2, false);

                    GameLogic.unitStates[index][25] = savedAnim;
                    GameLogic.unitStates[index][9] = savedFrame;
                    GameLogic.unitStates[index][3] = savedX;
                    GameLogic.unitStates[index][4] = savedY;
                }
            }

            int frames = 1;

            // On cells whose first value is 0, the frame count comes from field 30. A unit with
            // field 31 set is not drawn here at all.
            if (GameLogic.mapCells[x][y][0] == 0) {
                frames = GameLogic.unitStates[index][30];
                if (GameLogic.unitStates[index][31] != -1) {
                    GameLogic.unitStates[index][25] = dx;
                    return;
                }
            }
            // This test reads the current room's cell (currentRow, currentCol) rather than the
            // unit's x and y. It skips drawing when that entry's flag is available, its state is 2
            // and the unit's field 5 is nonzero.
            int cellindex = GameLogic.unitStates[index][7];
            if (cellindex != -1
                    && GameLogic.hasFlag(GameLogic.cellData[GameLogic.currentRow][GameLogic.currentCol][(cellindex * 12) + 0], GameLogic.availableFlags)
                    && GameLogic.cellData[GameLogic.currentRow][GameLogic.currentCol][(cellindex * 12) + 5] == 2
                    && GameLogic.unitStates[index][5] != 0) {
                GameLogic.unitStates[index][25] = dx;
                return;
            }

            // Field 8 was zeroed at the start, so w is 0. State 9 units whose level flag is 0 are
            // drawn with field 8 set to 7 for this call only.
            int w = GameLogic.unitStates[index][8];

            if (GameLogic.unitStates[index][5] == 9 && GameLogic.levelFlags[GameLogic.unitStates[index][21]][1] == 0) {
                GameLogic.unitStates[index][8] = 7;
            }

            drawSpriteAt(GameLogic.unitStates[index], 16, 32, 16, 32, frames, -1, 2, true);
            GameLogic.unitStates[index][8] = w;
        }
        GameLogic.unitStates[index][25] = dx;
    }

    /**
     * Sets mapWidth and mapHeight, from mapInfo for map 8 or otherwise from the first two bytes of
     * the named .map resource. It then centers the map in the 128 pixel view and derives the
     * scroll limits. When map 8 is not given and tileset is null, the previous dimensions are
     * kept.
     */
    private static void loadMapData(int x, int[] tileset) {

        if (x == 8) {
            GameLogic.mapWidth = GameLogic.mapInfo[x][6];
            GameLogic.mapHeight = GameLogic.mapInfo[x][7];
        } else {
            if (tileset != null) {
                byte[] data = new byte[tileset.length];
                String[] filenames = {"/ax", "/ay", "/az", "/bb", "/ba", "/bc", "/130x130_LowEnd/tileset/maintenance", "/130x130_LowEnd/tileset/bathroom", null};

                // The amount read is set by the length of tileset, so the caller must size it for
                // the whole file.
                MainCanvas.readResource(new StringBuffer().append(filenames[x]).append(".map").toString(), data);

                // bytes are stored unsigned
                for (int n = 0; n < data.length; ++n) {
                    tileset[n] = data[n];
                    if (tileset[n] < 0) {
                        tileset[n] += 256;
                    }
                }
                GameLogic.mapWidth = tileset[0];
                GameLogic.mapHeight = tileset[1];
            }
        }
        GameLogic.scrollCol = 0;
        GameLogic.scrollRow = 0;
        // A negative offset means the map is wider than the view. For example, width 6 gives
        // (128-96)>>1 = 16 pixels of margin, and width 11 gives -24.
        GameLogic.scrollOffsetX = (128 - (GameLogic.mapWidth * 16)) >> 1;
        GameLogic.scrollOffsetY = 0 + ((128 - (GameLogic.mapHeight * 16)) >> 1);

        GameLogic.visibleCols = GameLogic.mapWidth;

        if (GameLogic.scrollOffsetX < 0) {
            int olddx = GameLogic.scrollOffsetX;
            // Keeps only the part of the offset below one tile and moves whole tiles into
            // scrollCol. For width 11, -24 becomes -8 and scrollCol gains (-8+24)/16 = 1. Every
            // map except map 0 then drops back to offset 0 and column 0.
            GameLogic.scrollOffsetX = -(-GameLogic.scrollOffsetX % 16);
            GameLogic.scrollCol += (GameLogic.scrollOffsetX - olddx) / 16;
            if (x != 0) {
                GameLogic.scrollOffsetX = 0;
                GameLogic.scrollCol = 0;
            }

            // Counts the columns that cover the view, adding one when a partial tile is left. For
            // width 11 on map 0, (128+8)/16 = 8, and -8+128 = 120 leaves a gap, so the count
            // becomes 9.
            GameLogic.visibleCols = (128 - GameLogic.scrollOffsetX) / 16;
            if ((GameLogic.scrollOffsetX + (GameLogic.visibleCols * 16)) < 128) {
                GameLogic.visibleCols++;
            }
        }
        GameLogic.visibleRows = GameLogic.mapHeight;

        // Rows follow the same rule as columns, but no map resets the row offset.
        if (GameLogic.scrollOffsetY < 0) {
            int dy = GameLogic.scrollOffsetY;
            GameLogic.scrollOffsetY = -(-GameLogic.scrollOffsetY % 16);
            GameLogic.scrollRow += (GameLogic.scrollOffsetY - dy) / 16;
            GameLogic.visibleRows = (128 - GameLogic.scrollOffsetY) / 16;

            if ((GameLogic.scrollOffsetY + (GameLogic.visibleRows * 16)) < 128) {
                GameLogic.visibleRows++;
            }
        }
        GameLogic.cameraX = 0;
        GameLogic.cameraY = 0;

        GameLogic.centerCol = GameLogic.scrollCol + (GameLogic.visibleCols >> 1);
        GameLogic.centerRow = GameLogic.scrollRow + (GameLogic.visibleRows >> 1);

        int widthplusmapWidth = (2 + GameLogic.mapWidth) * 16;

        // A map whose width plus two tiles exceeds 128 pixels, which means 7 or more tiles,
        // scrolls with step 1 between leftCol and rightCol. For width 10 on map 1, centerCol 4
        // gives leftCol 4 and rightCol 10-8+4+1 = 7.
        if (128 < widthplusmapWidth) {
            GameLogic.leftCol = GameLogic.centerCol - GameLogic.scrollCol;

            if ((128 < ((GameLogic.mapWidth - 1) * 16)) && (GameLogic.mapWidth & 1) == 1) {
                if (GameLogic.scrollOffsetX < 0) {
                    --GameLogic.leftCol;
                }
            }

            GameLogic.rightCol = GameLogic.mapWidth - (GameLogic.scrollCol + GameLogic.visibleCols) + GameLogic.centerCol;

            if ((GameLogic.visibleCols * 16) > 128) {
                ++GameLogic.rightCol;
            }

            if (128 < (GameLogic.mapWidth - 1) * 16) {
                ++GameLogic.rightCol;
            }
            GameLogic.colSpan = 1;
        } else {
            // Narrower maps pin both limits to the center column, and colSpan is set to 50.
            GameLogic.leftCol = GameLogic.centerCol;
            GameLogic.rightCol = GameLogic.centerCol;
            GameLogic.scrollCol = 0;
            GameLogic.colSpan = 50;
        }
        int heightplusmapHeight = (2 + GameLogic.mapHeight) * 16;

        // Vertical limits follow the same steps, except that bottomRow also drops by one and
        // topRow also rises by one.
        if (128 < heightplusmapHeight) {
            GameLogic.bottomRow = GameLogic.centerRow - GameLogic.scrollRow;

            if ((128 < ((GameLogic.mapHeight - 1) * 16)) && ((GameLogic.mapHeight & 1) == 1)) {
                if (GameLogic.scrollOffsetY < 0) {
                    --GameLogic.bottomRow;
                }
            }
            GameLogic.topRow = GameLogic.mapHeight - (GameLogic.scrollRow + GameLogic.visibleRows) + GameLogic.centerRow;

            if ((GameLogic.visibleRows * 16) > 128) {
                ++GameLogic.topRow;
            }
            --GameLogic.bottomRow;

            if (128 < ((GameLogic.mapHeight - 1) * 16)) {
                ++GameLogic.topRow;
            }
            ++GameLogic.topRow;
            GameLogic.rowSpan = 1;
        } else {
            GameLogic.bottomRow = GameLogic.centerRow;
            GameLogic.topRow = GameLogic.centerRow;
            GameLogic.scrollRow = 0;
            GameLogic.rowSpan = 50;
        }

        GameLogic.viewCol = GameLogic.centerCol - GameLogic.scrollCol;
        setScrollOffset(GameLogic.scrollCol, GameLogic.scrollRow, true);
    }

    /**
     * Stores the column as both current and saved. The row is updated and saved only when scroll
     * is true.
     */
    static void setScrollOffset(int x, int y, boolean scroll) {
        GameLogic.scrollCol = x;

        GameLogic.savedCol = GameLogic.scrollCol;
        if (scroll) {
            GameLogic.scrollRow = y;
            GameLogic.savedRow = GameLogic.scrollRow;
        }
    }

    static void loadDictionaries() {
        System.out.println("loading Dictionaries");

        // Both dictionaries are picked by locale suffix, and entry [0][1] of the text dictionary
        // gets " 1.0.0" appended.
        GameLogic.dictionaryMain = loadDictionary(GameLogic.dictionaryMain, new StringBuffer().append("/aa.").append(GameLogic.localeSuffix).toString());
        GameLogic.dictionaryText = loadDictionary(GameLogic.dictionaryText, new StringBuffer().append("/ac.").append(GameLogic.localeSuffix).toString());
        GameLogic.dictionaryText[0][1] = new StringBuffer().append(GameLogic.dictionaryText[0][1]).append(" 1.0.0").toString();

        System.out.println("main text loaded");

        // Row 3 of the text dictionary is replaced by 100 null entries, discarding whatever was
        // loaded there, so the file must yield at least four rows.
        GameLogic.dictionaryText[3] = new String[100];

        // Appending the array itself prints its identity, not its contents.
        System.out.println(new StringBuffer().append("#############. DisplayText: ").append(GameLogic.dictionaryText).append(",").append(GameLogic.dictionaryText.length).toString());
        System.out.println("all dictionaries Loaded");

        loadGmgData();
    }

    /**
     * Swaps image and dictionary resources according to keyCode. Codes 140 and 14 are ignored, and
     * nothing happens unless bit value 2 of flagsMask is set.
     */
    static void handleKeyInput(int keyCode) {
        if (keyCode != 140) {
            if (keyCode == 14) {
                return;
            }
        } else {
            return;
        }

        if ((GameLogic.flagsMask & 2) == 0) {
            return;
        }

        if ((keyCode < 80) || (keyCode >= 100)) {
            // Codes 30..159 outside 80..99 undo the extra mode, but only while the extra
            // dictionary is loaded. They drop it and images 5 and 12, reload frames 2 to 4, then
            // rebuild the current room from its cell value.
            if ((keyCode >= 30) && (keyCode < 160) && (GameLogic.extraDictionary != null)) {
                int alpha = GameLogic.mapCells[GameLogic.currentRow][GameLogic.currentCol][0];
                GameLogic.extraDictionary = clearTable(GameLogic.extraDictionary);
                GameLogic.images[0][5] = MainCanvas.freeImage(GameLogic.images[0][5]);
                GameLogic.images[0][12] = MainCanvas.freeImage(GameLogic.images[0][12]);
                System.gc();
                GameLogic.loadFrame(0, 2, "/bi");
                GameLogic.loadFrame(0, 3, "/bg");
                GameLogic.loadFrame(0, 4, "/bh");
                GameLogic.releaseBuffers();
                GameLogic.loadRoom(alpha, GameLogic.currentRow, GameLogic.currentCol);
            }
            return;
        }

        // The extra dictionary loads once, after freeing buffers and images 2 to 4 for room. Any
        // exception is swallowed, which can leave it null.
        if (GameLogic.extraDictionary == null) {
            try {
                GameLogic.releaseBuffers();
                GameLogic.images[0][2] = MainCanvas.freeImage(GameLogic.images[0][2]);
                GameLogic.images[0][3] = MainCanvas.freeImage(GameLogic.images[0][3]);
                GameLogic.images[0][4] = MainCanvas.freeImage(GameLogic.images[0][4]);
                GameLogic.extraDictionary = loadDictionary(GameLogic.extraDictionary, new StringBuffer().append("/ab.").append(GameLogic.localeSuffix).toString());
            } catch (Exception ignored) {
            }
        }
        // Images 5 and 12 are never held together: loading one frees the other.
        if ((keyCode == 84) || (keyCode == 34) || (keyCode == 83)) {
            GameLogic.images[0][5] = MainCanvas.freeImage(GameLogic.images[0][5]);
            GameLogic.loadFrame(0, 12, "/be");
        } else {
            GameLogic.images[0][12] = MainCanvas.freeImage(GameLogic.images[0][12]);
            GameLogic.loadFrame(0, 5, "/bn");
        }
        if ((keyCode == 82) || (keyCode == 89)) {
            GameLogic.loadFrame(0, 3, "/bg");
            GameLogic.loadFrame(0, 4, "/bh");
        }
        if ((keyCode == 87) || (keyCode == 90)) {
            GameLogic.loadFrame(0, 2, "/bi");
            GameLogic.loadFrame(0, 14, "/bj");
        }
        return;
    }

    /**
     * Applies one step of a paired upgrade between the active slot and the slot picked for it. It
     * checks cost first, then raises the level in field 69, copies the delay and level to the
     * partner and logs events gated by flag bits. turnCount rises even when no partner is found.
     */
    static void processAttack() {
        int j = GameLogic.pickSlot(GameLogic.activeSlot);

        ++GameLogic.turnCount;

        if (j < 0) return;

        int baseStat = GameLogic.unitRows[GameLogic.activeSlot][38];

        // A level below the selected index, or a delay still running in field 68, blocks the step.
        // The block is only logged, with code 7 for a low level or 3 for a running delay, and both
        // units get their flags reset.
        if ((GameLogic.unitRows[GameLogic.activeSlot][69] < GameLogic.selectedIndex) || (GameLogic.unitRows[GameLogic.activeSlot][68] > 0)) {
            if (GameLogic.hasFlagBit(16384)) {
                GameLogic.eventLog[GameLogic.logCount++] = GameLogic.unitRows[j][31];
                GameLogic.eventLog[GameLogic.logCount++] = GameLogic.unitRows[j][32];
                GameLogic.eventLog[GameLogic.logCount++] = GameLogic.unitRows[GameLogic.activeSlot][31];
                GameLogic.eventLog[GameLogic.logCount++] = GameLogic.unitRows[GameLogic.activeSlot][32];
                GameLogic.eventLog[GameLogic.logCount] = 3;

                if (GameLogic.unitRows[GameLogic.activeSlot][69] < GameLogic.selectedIndex) {
                    GameLogic.eventLog[GameLogic.logCount] = 7;
                }
                ++GameLogic.logCount;

                resetUnitFlags(GameLogic.activeSlot);
                resetUnitFlags(j);

                GameLogic.dirty = true;
                GameLogic.sendEvent(30);
                GameLogic.sendEvent(84);
            }
        } else {
            // Costs are checked only from level 3 upward. Negative gold, or gold that would go
            // negative, returns with no change, firing the events only when canAfford accepts the
            // prompt.
            if (GameLogic.unitRows[GameLogic.activeSlot][69] >= 3) {
                if (GameLogic.gold < 0) {
                    if (GameLogic.canAfford(2, true, false)) {
                        GameLogic.sendEvent(30);
                        GameLogic.sendEvent(84);
                    }
                    return;
                }
                if ((GameLogic.gold - GameLogic.costs[GameLogic.costIndex]) < 0) {
                    if (GameLogic.canAfford(114, true, false)) {
                        GameLogic.sendEvent(30);
                        GameLogic.sendEvent(84);
                    }
                    return;
                }
            }
            GameLogic.spendPoints(1);
            GameLogic.unitRows[GameLogic.activeSlot][68] = GameLogic.upgradeDelays[GameLogic.selectedIndex];
            GameLogic.assignSlot(GameLogic.activeSlot, GameLogic.upgradeSlots[GameLogic.selectedIndex]);
            recalcStats(GameLogic.activeSlot);
            recalcStats(j);
            // Both gains are measured against the active unit's stat from before the step. For
            // example, a base of 20 raised to 26 and 23 gives gainActive 6 and gainPartner 3.
            int gainActive = GameLogic.unitRows[GameLogic.activeSlot][38] - baseStat;
            int gainPartner = GameLogic.unitRows[j][38] - baseStat;
            // Only selected indices below 4 raise the level.
            if (GameLogic.selectedIndex < 4) {
                ++GameLogic.unitRows[GameLogic.activeSlot][69];
            }
            GameLogic.unitRows[j][68] = GameLogic.unitRows[GameLogic.activeSlot][68];
            GameLogic.unitRows[j][69] = GameLogic.unitRows[GameLogic.activeSlot][69];
            // Reaching level 4 pays a bonus and resets both units. The six-entry log and the 5000
            // points, counted both in the total and in scores[5], are applied only when bit 131072
            // is set.
            if (GameLogic.unitRows[GameLogic.activeSlot][69] >= 4) {
                GameLogic.awardBonus(1000, 5);
                GameLogic.resetUnit(GameLogic.activeSlot);
                GameLogic.resetUnit(j);
                GameLogic.spendPoints(3);
                if (GameLogic.hasFlagBit(131072)) {
                    GameLogic.eventLog[GameLogic.logCount++] = GameLogic.unitRows[j][31];
                    GameLogic.eventLog[GameLogic.logCount++] = GameLogic.unitRows[j][32];
                    GameLogic.eventLog[GameLogic.logCount++] = GameLogic.unitRows[GameLogic.activeSlot][31];
                    GameLogic.eventLog[GameLogic.logCount++] = GameLogic.unitRows[GameLogic.activeSlot][32];
                    GameLogic.eventLog[GameLogic.logCount++] = gainPartner;
                    GameLogic.eventLog[GameLogic.logCount++] = gainActive;
                    GameLogic.addScore(5000);
                    GameLogic.scores[5] += 5000;
                    GameLogic.tryAction(31);
                    GameLogic.dirty = true;
                    GameLogic.sendEvent(30);
                    GameLogic.sendEvent(84);
                }
                return;
            } else if (GameLogic.hasFlagBit(65536)) {
                GameLogic.eventLog[GameLogic.logCount++] = GameLogic.unitRows[j][31];
                GameLogic.eventLog[GameLogic.logCount++] = GameLogic.unitRows[j][32];
                GameLogic.eventLog[GameLogic.logCount++] = GameLogic.unitRows[GameLogic.activeSlot][31];
                GameLogic.eventLog[GameLogic.logCount++] = GameLogic.unitRows[GameLogic.activeSlot][32];
                GameLogic.eventLog[GameLogic.logCount++] = gainPartner;
                GameLogic.eventLog[GameLogic.logCount++] = gainActive;
                // awardLevel only ever rises to 17 here and is never lowered.
                if (GameLogic.tryAction(31) && GameLogic.awardLevel < 17) {
                    GameLogic.awardLevel = 17;
                }
                GameLogic.sendEvent(30);
                GameLogic.sendEvent(84);
            }
        }
        return;
    }

    /**
     * Sets phase 2, leaves the status text plus gold in MainCanvas.textBuffer, draws the HUD
     * image, then draws one frame of a four-frame icon beside it.
     */
    static void drawHeader(boolean flag) {

        GameLogic.setPhase(2);
        Config.counter = 2;

        MainCanvas.textBuffer.setLength(0);
        MainCanvas.textBuffer.append(GameLogic.statusText);

        MainCanvas.textBuffer.append(GameLogic.gold);

        MainCanvas.drawImageAt(GameLogic.hudImage, 124, 1);

        int num = 0;
        if (GameLogic.flagsOn == true && !flag) {
            // The icon animates only while flagsOn is set and flag is false. It changes frame
            // every 4 frames; for example, frameCount 13 gives (13 & 15) >> 2 = 3.
            num = (MainCanvas.frameCount & 0xF) >> 2;
        }

        // the image holds four frames side by side
        int w = GameLogic.images[0][13].width >> 2;
        int h = GameLogic.images[0][13].height;

        int x = 5;
        // The icon's top sits 6 pixels below the HUD image's originY.
        int y = 1 + (GameLogic.hudImage.originY + 5);

        MainCanvas.drawImageClipped(GameLogic.images[0][13], x, y, w, h, w * num, 0, 0);
        return;
    }

    /**
     * Sets the viewport to the full 128 by 128 area. When camY is set or camOffset is nonzero, the
     * height becomes screenHeight - 98 + camOffset; for example, a 128 pixel screen with offset 0
     * gives 30.
     */
    static void drawBackground() {
        int x = 0;
        int y = 0;
        int width = 128;
        int height = 128;

        if (GameLogic.camY != -1 || GameLogic.camOffset != 0) {
            height = GameLogic.screenHeight - 14 - 84 + GameLogic.camOffset;
        }

        MainCanvas.setViewport(x, y, width, height, 0, 0);
    }
}
