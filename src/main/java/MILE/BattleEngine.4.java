/*
 * Static helpers and shared state for the screens. They draw a clipped 16x16 tile layer and a
 * paged title screen, and build GameEngine's lookup tables. They pack unit slot numbers into index bits
 * and keep a short list of distinct ids. A scrolling message box is filled by loadLines, sized by
 * layoutMenu and then driven every frame by updateMenu, which can load a map or change screen when
 * confirmed. Framed boxes and a throttled music player round it out. menuLines, uniqueIds and
 * musicTracks start null, so each must be filled before the methods that index them are called.
 */
package MILE;

final class BattleEngine {

  /**
   * -1 marks that no track has been accepted yet, so playMusic's first request always goes through
   * whatever the clock says.
   */
  static long lastMusicTime = -1L;
  /**
   * Stays null until loadMusic runs; loadMusic fills entries 0 to 5 of the seven, so entry 6 stays
   * null, and the stop loop in playMusic skips null entries.
   */
  static TunePlayer[] musicTracks = null;
  static int uniqueIdCount = 0;
  /**
   * addUniqueId writes up to uniqueIdCount 10 without bounds checks, so this array must hold at
   * least 10 entries before the first call.
   */
  static int[] uniqueIds = null;
  /**
   * loadLines and layoutMenu write and read these buffers by line index, so there must be one
   * ready StringBuffer per line before either is called.
   */
  static StringBuffer[] menuLines = null;
  /**
   * Index of the first visible line; updateMenu moves it in steps of 5, one page of the box.
   */
  static int menuScroll = 0;
  /**
   * updateMenu sets this to 0 whenever the box is dismissed, and layoutMenu sets it when a new
   * text is laid out.
   */
  static int menuLineCount = 0;
  static int menuX = 0;
  static int menuY = 0;
  static int menuWidth = 0;
  static int menuHeight = 0;
  /**
   * Bits in mask 3 add the messages[187] prompt and a jump to state 2 on confirm; bit 4 adds the
   * messages[116] prompt and a map load on confirm. Set it before layoutMenu, which reads mask 3
   * to shift the box up.
   */
  static int menuFlags = 0;
  /**
   * Destination read on confirm: [0] is the floor, and [1] is stored into menuData[2][0] or
   * passed to switchState as the room.
   */
  static int[] menuTarget = new int[2];
  static boolean playingMusic = false;
  static boolean busy = false;
  static int counter = 0;

  static final int[] digitKeys;
  static boolean initialized;
  /**
   * Only the second-to-last entry, 16, is read by the slot helpers, which makes slot 48 (16 * 3)
   * the boundary between packed and whole-index slots.
   */
  static final int[] slotLimits;
  static
  {
	  digitKeys = new int[] {
	            4, 5, 6, 7, 8, 9, 10, 11, 12, 13
	        };

	  slotLimits = new int[] {
	            12, 16, 20
	        };
  }

  // Draws a grid of 16x16 tiles; each tile value holds the tile set index in its high byte
  // and the frame within that set in its low byte.
  private static void drawTileLayer(int[] tiles, int[][] tileSets, int x, int y,
                        int offset, int startRow, int cols, int rows, int startCol, int rowStride)
  {
    // Tiles are stored row-major, so the first cell is startCol plus rowStride times startRow;
    // offset is added again at the start of every row.
    int index = startCol + rowStride * startRow;
    int cellWidth = 0;
    // An entry stays 0 when its image is null; the later modulo by it then throws, and the catch
    // below skips that tile.
    int[] tilesPerRow = new int[tileSets.length];
    for(int s = 0; s < tileSets.length; s++)
      if(GameEngine.menuItems2[tileSets[s][0]][tileSets[s][1]] != null)
        tilesPerRow[s] = GameEngine.menuItems2[tileSets[s][0]][tileSets[s][1]].width / 16;

    int drawY = y;
    for(int row = 0; row < rows; row++)
    {
      int drawX = x;
      int pos = index + offset;
      int cellHeight = 16;
      int srcYOffset = 0;
      // A row partly above the top edge is trimmed. With drawY = -5, the height becomes 11, source
      // rows start 5 lower, and the row is drawn at y 0. The trim applies to every tile of that
      // row.
      if(drawY < 0 && drawY > -16)
      {
        cellHeight = 16 + drawY;
        srcYOffset = 0 - drawY;
        drawY = 0;
      }
      // A row crossing the bottom edge of the 128-pixel area is cut short. drawY 120 gives a
      // height of 8, after which drawY reaches exactly 128.
      if(((drawY + cellHeight >= 128 ? 1 : 0) & (drawY < 128 ? 1 : 0)) != 0)
        cellHeight = 128 - drawY;
      for(int col = 0; col < cols; col++)
      {
        try
        {
          int tile;
          if((tile = tiles[pos]) != -1)
          {
            cellWidth = 16;
            int set = tile / 256;
            int frame;
            // Tile 0x0203 with 4 frames per sheet row gives set 2 and frame 3, which is source x
            // 48 and source y 0 (plus any top trim).
            int srcX = (frame = tile % 256) % tilesPerRow[set] * 16;
            int srcY = srcYOffset + frame / tilesPerRow[set] * 16;
            // A left-clipped tile at drawX -6 draws 10 columns from source x + 6 at x 0. drawX
            // then advances by 10, so the next tile still lands on the 16-pixel grid.
            if(drawX < 0 && drawX > -16)
            {
              cellWidth = 16 + drawX;
              srcX -= drawX;
              drawX = 0;
            }
            GameScreen.drawTextureRegion(GameEngine.menuItems2[tileSets[set][0]][tileSets[set][1]], drawX, drawY, cellWidth, cellHeight, srcX, srcY, 0);
          }
        }
        catch(Exception exception) { }
        drawX += cellWidth;
        pos++;
      }

      drawY += cellHeight;
      index += rowStride;
    }

  }

  static void drawPageFrame(int[] pageTexts, int pageCount)
  {
    int page = GameEngine.cursorRow2;
    try
    {
      // The title image menuItems2[0][5] is centered horizontally: a width of 100 gives menuX (128 -
      // 100) >> 1 = 14. Everything else on the page is placed relative to menuX and menuY.
      int titleWidth = GameEngine.menuItems2[0][5].width;
      GameScreen.fillRectClipped(0, 0, 128, 128, 0xFF87ACCF);
      GameEngine.selectFont(1);
      GameEngine.menuY = -19;
      GameEngine.menuX = 128 - titleWidth >> 1;
      GameScreen.drawTexture(GameEngine.menuItems2[0][5], GameEngine.menuX, GameEngine.menuY);
      BitmapFont.alignment = 1;
      // Draws whatever the caller left in the shared text buffer, and only when it measures wider
      // than zero.
      if(GameScreen.measureText(GameEngine.font) > 0)
      {
        int textX = GameEngine.menuX + 65;
        GameScreen.drawText(GameEngine.font, textX, GameEngine.menuY + 37);
      }
      // The counter reads label, page + 1, '/', count, e.g. page 0 of 3 gives "1/3". Arrows sit 5
      // pixels outside the centered text at half the font height. The left arrow appears only
      // after the first page, the right one only before the last.
      if(pageCount > 1)
      {
        GameScreen.textBuffer.setLength(0);
        GameScreen.textBuffer.append(GameEngine.labels[170][0]);
        GameScreen.textBuffer.append(' ');
        GameScreen.textBuffer.append(page + 1);
        GameScreen.textBuffer.append('/');
        GameScreen.textBuffer.append(pageCount);
        GameScreen.drawText(GameEngine.font, 62, GameEngine.menuY + 130);
        int arrowY = GameEngine.menuY + 130 + (GameEngine.font.height >> 1);
        int textWidth = GameScreen.measureText(GameEngine.font);
        if(page > 0)
          drawMenuItem(0, 1, (128 - textWidth >> 1) - 5, arrowY);
        if(page < pageCount - 1)
          drawMenuItem(1, 0, (128 + textWidth >> 1) + 5, arrowY);
      }
      BitmapFont.alignment = 0;
      if(pageTexts != null)
      {
        // pageTexts is indexed by the current page, so it needs at least pageCount entries;
        // out-of-range access ends in the catch below.
        int textId = pageTexts[page];
        int textY = GameEngine.menuY + 44;
        GameScreen.textBuffer.setLength(0);
        // Id 152 adds a position inside its group: page 5 with groupStart 4 and groupSize 3 gives
        // "(2/3)". Ids 164 and negatives leave the buffer empty, but it is still drawn.
        if(textId == 152)
        {
          GameScreen.textBuffer.append(GameEngine.labels[152][0]);
          if(GameEngine.animFrame > 1)
          {
            GameScreen.textBuffer.append('(');
            GameScreen.textBuffer.append((page - GameEngine.animRow) + 1);
            GameScreen.textBuffer.append('/');
            GameScreen.textBuffer.append(GameEngine.animFrame);
            GameScreen.textBuffer.append(')');
          }
        } else
        if(textId != 164 && textId >= 0)
          GameScreen.textBuffer.append(GameEngine.labels[textId][0]);
        GameScreen.drawText(GameEngine.font, GameEngine.menuX + 14, textY);
      }
    }
    catch(Exception exception) { }
  }

  /**
   * SpriteAtlas.init and Stats.loadTables run first, then every GameEngine table is replaced with a
   * fresh array or literal. Calling it again resets all of them.
   */
  static void initTables() {
    SpriteAtlas.init();
    Stats.loadTables();
    GameEngine.cellQueues = new int[1][32][3 * GameEngine.KIND_SIX];
    GameEngine.candidateSprites = new int[10][3];
    GameEngine.menuEntries = new int[70][3];
    GameEngine.eventLog = new int[100];
    GameEngine.menuItems = new int[100];
    GameEngine.cardLinks = new int[1][32][12];
    // Only the first row gets longer arrays, 60 and 15 entries instead of 12 and 3; the other rows
    // keep the sizes allocated just above.
    GameEngine.cardLinks[0][0] = null;
    GameEngine.cardLinks[0][0] = new int[60];
    GameEngine.animationFrames = new int[1][32][3];
    GameEngine.animationFrames[0][0] = null;
    GameEngine.animationFrames[0][0] = new int[15];
    GameEngine.groupSlots = new int[10][3][22];
    GameEngine.targetList = new int[68];
    GameEngine.queueValues = new int[68];
    GameEngine.arrivalCounts = new int[32][8];
    GameEngine.tutorialFlags = new boolean[32];
    GameEngine.cellFlagsB = new boolean[32];
    // Field 1 set to -1 marks an empty team slot, and computeFlags skips such slots.
    for (int i = 0; i < 10; i++) {
        for (int j = 0; j < 3; j++) {
            GameEngine.groupSlots[i][j][1] = -1;
        }
    }
    GameEngine.unitStats = new int[68][71];
    GameEngine.patients = new int[30][46];
    GameEngine.budgetLimits = 
        (new int[] {
            	2, 50, 100, 10000                
            });
    GameEngine.bufferA = 
        (new int[] {
            	43200, 43200, 43200, 43200                
            });
    GameEngine.bufferB = 
        (new int[] {
            	100, 100, 100, 10000                
            });
    GameEngine.problemTypes = 
        (new int[] {
                5, 5, 5, 0
            });
    GameEngine.itemsByType = new int[][]{
        new int[0], {1, 21, 22, 14},
        {0, 23, 24, 25, 26, 4, 12, 13, 15, 16, 6, 10, 18, 19, 17, 20, 11, 27, 28, 29, 9, 2},
        {2}, {0}, {9}, new int[0], new int[0], new int[0]
    };
    GameEngine.frameTable = new int[][] {
        {0, 5, 0, 5, 0, 0, 18, 9, 1},
        {0, 5, 0, 5, 0, 0, 8, 9, 0},
        {0, 5, 0, 5, 0, 0, 8, 9, 2},
        {0, 6, 0, 5, 0, 0, 8, 9, 2},
        {0, 5, 0, 5, 0, 0, 8, 9, 1},
        {0, 5, 0, 5, 0, 0, 8, 9, 1},
        {0, 0, 0, 5, 0, 0, 8, 9, 1},
        {0, 0, 0, 5, 0, 0, 8, 9, 1},
        {0, 0, 0, 5, 0, 0, 8, 9, 1}
    };
    GameEngine.staffIds = new int[] {
        	6, 17, 53, 61, 65, 63, 19, 10, 13, 33, 59, 43, 104, 35, 25, 41, 39, 29, 55, 57, 
        	23, 51, 47, 27, 4, 45, 15, 37, 8, 21, 49, 31            	
        };
    GameEngine.bossMap = 
        (new int[][] {
            		{0, 0}, {0, 0}, {1, 0}, {0, 1}, {1, 0}, {1, 0}, {0, 0}, {0, 0},
            		{0, 0}, {0, 0}, {0, 1}, {0, 0}, {1, 0}, {0, 0}, {0, 0}, {0, 0},
            		{1, 0}, {1, 0}, {1, 1}, {0, 0}, {0, 0}, {0, 0}, {1, 0}, {1, 0},
            		{1, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {1, 1}, {0, 0}, {1, 0},            		
            });
    GameEngine.diagnosisRules = 
        (new int[][] {
            		{1, 1}, {1, 14}, {1, 14}, {1, 21}, {1, 14}, {2, 14}, {2, 22}, {2, 14},
            		{2, 21}, {2, 14}, {2, 14}, {2, 14}, {2, 21}, {2, 14}, {2, 14}, {2, 22},
            		{2, 22}, {2, 14}, {2, 14}, {2, 14}, {2, 21}, {3, 14}, {3, 1}, {3, 21},
            		{3, 1}, {3, 1}, {3, 22}, {4, 1}, {4, 21}, {4, 22}, {4, 14}, {4, 1},
            });
    GameEngine.itemMap = 
        (new int[][] {
            		{1, 24}, {1, 0}, {1, 0}, {1, 19}, {1, 26}, {1, 26}, {1, 4}, {1, 12},
            		{1, 13}, {1, 15}, {1, 0}, {1, 16}, {1, 6}, {1, 0}, {1, 11}, {1, 10},
            		{1, 2}, {1, 0}, {1, 0}, {1, 18}, {1, 25}, {1, 20}, {1, 9}, {1, 17},
            		{1, 2}, {1, 9}, {1, 27}, {1, 9}, {1, 28}, {1, 29}, {1, 2}, {1, 23},
            });
    GameEngine.patientStates = new int[] {
        	2700, 2700, 2700, 2700, 2700, 2700, 2700, 2700, 2700, 2700, 2700, 2700, 
        	2700, 2700, 2700, 2700, 2700, 2700, 2700, 2700, 2700, 2700, 2700, 2700, 
        	2700, 2700, 2700, 2700, 2700, 2700, 2700, 2700            	
        };
    GameEngine.patientTimers = new int[] {
        	2700, 8100, 8100, 2700, 2700, 2700, 2700, 2700, 2700, 2700, 8100, 2700, 
        	2700, 8100, 2700, 2700, 2700, 8100, 8100, 2700, 2700, 2700, 2700, 2700, 
        	2700, 2700, 2700, 2700, 2700, 2700, 2700, 2700            	
        };
    GameEngine.enemyState = 
        (new int[] {
    			1200, 1200, 1200, 1200, 1200, 2000, 2000, 2000,
        		2000, 2000, 2000, 2000, 2000, 2000, 2000, 2000,
        		2000, 2000, 2000, 2000, 2000, 6000, 6000, 6000,
            	6000, 6000, 6000, 18000, 18000, 18000, 18000,	
        		18000            	
        });
    GameEngine.roleEquipment = new int[][] {
        {7}, new int[0], new int[0], new int[0], new int[0], new int[0],
        new int[0], new int[] {1, 21, 22, 14}, new int[]{0},
        new int[] {25, 26, 4, 12, 13, 15, 16, 11, 10, 28, 23, 4, 27, 29, 24, 18, 19, 6, 17, 20, 2, 9}
    };
    GameEngine.animFrames = new int[][] {
        {60, 60}, {60, 60}, {60, 60}, {65, 65}, {75, 75}, {85, 85}, {75, 75},
        {200, 200}, {300, 300}, {400, 400}
    };
    GameEngine.patientCard = new int[][] {
        {20, 40, 1, 4}, {20, 40, 1, 4}, {20, 40, 1, 4}, {45, 55, 1, 4},
        {21, 40, 1, 4}, {30, 40, 1, 4}, {23, 40, 1, 4}, {25, 50, 1, 4},
        {30, 60, 1, 4}, {25, 40, 1, 4}
    };
    int[][] costTable = new int[][] {
        {100, 200, 300}, {100, 200, 300}, {100, 200, 300}, {300, 500, 600},
        {500, 1000, 1500}, {800, 1500, 2000}, {500, 1000, 1500},
        {1000, 2000, 2500}, {1200, 2400, 3000}, {1200, 2400, 3000}
    };
    GameEngine.countTable = new int[][] {
    		{21, 0, 120}, {22, 0, 121}, {14, 0, 98}, {1, 0, 97}, {0, 0, 77}, {23, 0, 122},
    		{24, 0, 123}, {25, 0, 124}, {26, 0, 125}, {4, 0, 96}, {12, 0, 126}, {13, 0, 127},
    		{15, 0, 128}, {16, 0, 129}, {6, 0, 45}, {11, 0, 153}, {10, 0, 110}, {2, 0, 34},
    		{9, 0, 23}, {18, 0, 107}, {19, 0, 112}, {20, 0, 108}, {17, 0, 88}, {27, 0, 155},
    		{28, 0, 156}, {29, 0, 157}
    };
    GameEngine.frameDelays = new int[] {
        19, 42, 52, 132, 53, 54, 55, 56, 76, 104
    };
    GameEngine.frameIndices = new int[] {
        72, 59, 58, 60, 72, 138, 59, 19, 40, 41, 72, 72, 72, 72, 74, 72, 74,
        58, 72, 58, 59
    };
    GameEngine.cardIds = new int[] {
        19, 20, 21, 22, 77, 23, 24, 93, 62
    };
    GameEngine.cardValues = new int[] {
        19, 40, 41, 22, 77, 23, 42, 93, 62
    };
    GameEngine.bedOrder = new int[] {
        0, 1, 1, 1, 1, 1, 1, 1, 1, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2,
        2, 2, 2, 2, 2, 2, 2, 2
    };
    System.out.println("GAME2.3750");
    // Halves every build and upgrade time, e.g. 2700 becomes 1350 and 8100 becomes 4050. The
    // literals are rebuilt above on every call, so repeated calls don't halve twice.
    for(int k = 0; k < GameEngine.patientStates.length; k++)
    {
      GameEngine.patientStates[k] /= 2;
      GameEngine.patientTimers[k] /= 2;
    }

    System.out.println("GAME2.3756");
    System.gc();
  }

  /**
   * Collects one flag bit per slot index used by any filled team slot (field 15) and by each of
   * the first unitCount units (field 45). When slotBits is non-null, the sub-slot bits are also
   * recorded per index.
   */
  private static int computeFlags(int[] slotBits)
  {
    int flags = 0;
    for(int j = 0; j < GameEngine.groupSlots.length; j++)
    {
      for(int i = 0; i < GameEngine.groupSlots[j].length; i++)
        if(GameEngine.groupSlots[j][i][1] != -1)
          flags = orSlotBit(flags, slotBits, GameEngine.groupSlots[j][i][15]);

    }

    for(int l = 0; l < GameEngine.itemLimit; l++)
      flags = orSlotBit(flags, slotBits, GameEngine.unitStats[l][45]);

    return flags;
  }

  // Slot numbers below the limit pack three sub-slots per index; those above take a whole index.
  private static int orSlotBit(int flags, int[] slotBits, int slot)
  {
    if(slot >= 0)
    {
      int index;
      // With limit 16, the boundary is 48. Slot 7 sets sub-bit 1 in slotBits[2] and flag bit 2.
      // Slot 50 maps to index 50 - 32 = 18, fills slotBits[18] with all three bits and sets flag
      // bit 18. Negative slots change nothing.
      if(slot >= slotLimits[slotLimits.length - 2] * 3)
      {
        index = slot - slotLimits[slotLimits.length - 2] * 2;
        if(slotBits != null)
          slotBits[index] = 7;
      } else
      {
        index = slot / 3;
        if(slotBits != null)
          slotBits[index] |= 1 << slot % 3;
      }
      flags |= 1 << index;
    }
    return flags;
  }

  /**
   * Same index mapping as orSlotBit, but without touching any bits; a negative slot returns -1.
   */
  static int slotIndex(int slot)
  {
    if(slot < 0)
      return -1;
    int limit = slotLimits[slotLimits.length - 2];
    int index = slot / 3;
    if(slot >= limit * 3)
      index = slot - limit * 2;
    return index;
  }

  /**
   * Gives the sub-slot (0 to 2) of a packed slot; whole-index slots at 48 and above always report
   * 0, and negative slots -1.
   */
  private static int bitOf(int slot)
  {
    if(slot < 0)
      return -1;
    int limit = slotLimits[slotLimits.length - 2];
    int bit = slot % 3;
    if(slot >= limit * 3)
      bit = 0;
    return bit;
  }

  /**
   * Inverse of slotIndex for an index drawn by GameEngine.randomInRange(0, count - 1). Index 5 with a random
   * sub-slot of 2 gives 5 * 3 + 2 = 17, and slotIndex(17) is 5. Index 20 gives 20 + 16 * 2 = 52,
   * and slotIndex(52) is 20.
   */
  private static int posFromIndex(int count)
  {
    int limit = slotLimits[slotLimits.length - 2];
    int factor;
    int base;
    int multiplier;
    if((factor = GameEngine.randomInRange(0, count - 1)) >= limit)
    {
      base = factor;
      multiplier = limit;
      factor = 2;
    } else
    {
      base = GameEngine.randomInRange(0, 2);
      multiplier = factor;
      factor = 3;
    }
    return base + (multiplier * factor);
  }

  /**
   * Returns true both when the id is newly stored and when it is already listed. Once 10 ids are
   * stored, it returns false without searching, even for an id already in the list.
   */
  static boolean addUniqueId(int id)
  {
    if(uniqueIdCount < 10)
    {
      for(int j = 0; j < uniqueIdCount; j++)
        if(uniqueIds[j] == id)
          return true;

      uniqueIds[uniqueIdCount++] = id;
      return true;
    } else
    {
      return false;
    }
  }

  /**
   * Copies each line of messages[index] into menuLines; menuLines needs at least that many
   * buffers.
   */
  static void loadLines(int index)
  {
    for(int j = 0; j < GameEngine.messages[index].length; j++)
    {
      menuLines[j].setLength(0);
      menuLines[j].append(GameEngine.messages[index][j]);
    }

    layoutMenu(GameEngine.messages[index].length);
  }

  /**
   * Width is the widest line plus 10. Height is 38 plus one line pitch per visible line, at most
   * 5. With a font height of 10 and 3 lines, that is 38 + 33 = 71, centered at y 28. Prompt menus
   * are raised by three pitches to make room for the prompt lines that updateMenu adds.
   */
  static void layoutMenu(int lineCount)
  {
    menuLineCount = lineCount;
    menuWidth = 0;
    GameEngine.selectFont(1);
    for(int k = 0; k < lineCount; k++)
    {
      GameScreen.textBuffer.setLength(0);
      GameScreen.textBuffer.append(menuLines[k]);
      int width;
      if((width = GameScreen.measureText(GameEngine.font)) > menuWidth)
        menuWidth = width;
    }

    menuScroll = 0;
    int visible = lineCount;
    if(lineCount > 5)
      visible = 5;
    menuWidth += 10;
    menuHeight = 38 + (1 + GameEngine.font.height) * visible;
    menuX = 128 - menuWidth >> 1;
    menuY = 128 - menuHeight >> 1;
    if((menuFlags & 3) != 0)
      menuY -= (1 + GameEngine.font.height) * 3;
    GameEngine.cursor = 0;
    playMusic(4);
  }

  /**
   * Called every frame while the box is open. It turns off GameEngine's own update and draw until a key
   * closes it, and extends the frame for the prompt lines.
   */
  static void updateMenu()
  {
    int height = menuHeight;
    if((menuFlags & 3) != 0)
      height += (1 + GameEngine.font.height) * 3;
    if((menuFlags & 4) != 0)
      height += (1 + GameEngine.font.height) * 2;
    // On the last page only the remaining lines show: 12 lines scrolled to 10 shows 2.
    int visible = menuLineCount;
    if(menuLineCount > 5)
    {
      visible = 5;
      if(menuScroll + 5 > menuLineCount)
        visible = menuLineCount - menuScroll;
    }
    GameEngine.updateEnabled = false;
    GameEngine.drawEnabled = false;
    drawFrame(menuX, menuY, menuWidth, height);
    int textY = menuY + 10 + 1 + 9;
    GameEngine.selectFont(1);
    BitmapFont.alignment = 1;
    for(int l = 0; l < visible; l++)
    {
      GameScreen.textBuffer.setLength(0);
      GameScreen.textBuffer.append(menuLines[menuScroll + l]);
      GameScreen.drawText(GameEngine.font, 64, textY);
      textY += 1 + GameEngine.font.height;
    }

    if(menuScroll > 0)
      drawMenuItem(2, 2, 64, menuY + 1);
    if(menuScroll < menuLineCount - 5)
      drawMenuItem(3, 3, 64, (menuY + height) - 1);
    if((menuFlags & 3) != 0)
    {
      GameScreen.textBuffer.setLength(0);
      GameScreen.textBuffer.append(GameEngine.messages[187][0]);
      GameScreen.drawText(GameEngine.font, 64, textY);
      textY += (1 + GameEngine.font.height) << 1;
      GameEngine.drawSoftKeys(3, 2);
      // Any key in 0x10070 closes the prompt; only keys also in 0x10030 confirm it. The bits are
      // cleared afterwards so the plain close check at the end of this method doesn't fire on the
      // same press.
      if(GameEngine.hasKeyFlag(65648))
      {
        menuFlags = 0;
        menuLineCount = 0;
        GameEngine.updateEnabled = true;
        GameEngine.drawEnabled = true;
        if(GameEngine.hasKeyFlag(65584))
        {
          GameEngine.menuPage = 2;
          GameEngine.selectedCategory = menuTarget[0];
          GameEngine.menuData[2][0] = menuTarget[1];
          GameEngine.cursor = 0;
          GameEngine.changeState(50);
        }
        GameScreen.pressedKeys &= ~0x10070;
      }
    }
    if((menuFlags & 4) != 0)
    {
      GameScreen.textBuffer.setLength(0);
      GameScreen.textBuffer.append(GameEngine.messages[116][0]);
      GameScreen.drawText(GameEngine.font, 64, textY);
      GameEngine.drawSoftKeys(3, 2);
      if(GameEngine.hasKeyFlag(65648))
      {
        menuFlags = 0;
        menuLineCount = 0;
        GameEngine.updateEnabled = true;
        GameEngine.drawEnabled = true;
        if(GameEngine.hasKeyFlag(65584))
        {
          // The room is reloaded only when floor or room differs. The loop then keeps the last menu
          // entry whose type field is 0 as the selected entry.
          if(GameEngine.activeRuleSet != menuTarget[0] || GameEngine.curTeam != menuTarget[1])
            GameEngine.switchState(menuTarget[0], menuTarget[1], false);
          GameEngine.changeState(30);
          for(int i1 = 0; i1 < GameEngine.menuSize; i1++)
            if(GameEngine.menuEntries[i1][0] == 0)
              GameEngine.menuSelected = i1;

        }
        GameScreen.pressedKeys &= ~0x10070;
        // Runs on every close of this prompt, confirmed or not: when tutorial step 2 is logged it
        // appends 1 and unit 2's fields 31 and 32, and raises the clock to at least 17.
        if(GameEngine.tryUnlock(2))
        {
          GameEngine.eventLog[GameEngine.eventCount++] = 1;
          GameEngine.eventLog[GameEngine.eventCount++] = GameEngine.unitStats[2][31];
          GameEngine.eventLog[GameEngine.eventCount++] = GameEngine.unitStats[2][32];
          if(GameEngine.clockMinute < 17)
            GameEngine.clockMinute = 17;
        }
      }
    }
    // Pages up only when a full page is above, and down while more than five lines remain below
    // the scroll position.
    if(GameEngine.hasKeyFlag(8193) && menuScroll >= 5)
      menuScroll -= 5;
    if(GameEngine.hasKeyFlag(524290) && menuScroll < menuLineCount - 5)
      menuScroll += 5;
    // Plain close: it also applies after the prompt branches, but their clearing of the key bits
    // keeps it from repeating a close.
    if(GameEngine.hasKeyFlag(65584))
    {
      menuLineCount = 0;
      GameScreen.pressedKeys &= ~0x10030;
      GameEngine.updateEnabled = true;
      GameEngine.drawEnabled = true;
    }
  }

  static void drawFrame(int x, int y, int width, int height) { 
	  drawFrame(x, y, width, height, 3); 
  }

  /**
   * The nine-slice drawn from menuItems2[0][0] is grown by border pixels on every side, and the
   * interior is then filled white, so content drawn later sits on white.
   */
  static void drawFrame(int x, int y, int width, int height, int border)
  {
    drawNineSlice(GameEngine.menuItems2[0][0], 5, 6, x - border, y - border, width + (border << 1), height + (border << 1));
    GameScreen.fillRectClipped(x, y, width, height, 0xffffffff);
  }

  static void loadMusic()
  {
      // Seven slots but six files, so entry 6 remains null.
      musicTracks = new TunePlayer[7];
      musicTracks[0] = GameScreen.createSound("/ab.mid");
      musicTracks[1] = GameScreen.createSound("/ac.mid");
      musicTracks[2] = GameScreen.createSound("/ad.mid");
      musicTracks[3] = GameScreen.createSound("/ae.mid");
      musicTracks[4] = GameScreen.createSound("/af.mid");
      musicTracks[5] = GameScreen.createSound("/ag.mid");
  }

  /**
   * A request within 500 ms of the last accepted one is dropped, not queued, unless it is the
   * first ever or track 0. For example, a request at 1000 ms plays, track 4 at 1300 ms is ignored,
   * and track 0 at 1300 ms plays. Every other loaded track is stopped first; track 0 is started
   * with -1 and the others with 1.
   */
  static void playMusic(int track)
  {
    long now;
    if((now = System.currentTimeMillis()) - lastMusicTime >= 500L || lastMusicTime == -1L || track == 0)
    {
      lastMusicTime = now;
      for(int i2 = 0; i2 < musicTracks.length; i2++)
        if(i2 != track && musicTracks[i2] != null)
          GameScreen.stopSound(musicTracks[i2]);

      GameScreen.playSound(musicTracks[track], track == 0 ? -1 : 1);
    }
  }

  static void stopMusic(int track)
  {
    GameScreen.stopSound(musicTracks[track]);    
  }

}
