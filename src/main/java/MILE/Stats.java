/*
 * Tables of the 32 object kinds a room can hold. Kinds 1, 14, 21 and 22 are the diagnosis
 * machines (GameEngine diagnosisKindMask, room type 1), bought at level 1 to 4. Kinds 0, 2, 4, 6, 9 to
 * 13, 15 to 20 and 23 to 29 are the treatments (treatmentKindMask, room type 2; kind 0 turns its room
 * into type 4, kind 2 into type 3 and kind 9 into type 5), bought at level 1. Kind 5 is the lobby
 * counter with its attached parts 7 (receptionist post) and 8 (waiting bench); kinds 3, 30 and 31
 * are furnishings. Cells are 16-px tiles of the room map; object tiles lie on the tile sheets of
 * their layer: diagnosis machines /ar, animated treatments /at with their screens on /au, all other
 * objects /as, litter /aw. Nothing writes these tables after loadTables.
 */
package MILE;

final class Stats {

  /**
   * Per kind {0, 0, access flags, width, height, layout tile of each cell row by row}; filled by
   * loadTables from defWidth, defHeight and defFirstTile. Flag 8: a patient walks to the row below
   * the object.
   */
  static int[][] objectDefs = null;

  // width and height in cells, and the first layout tile; -1 leaves the cells untouched
  private static final int[] defWidth = {
    6, 4, 5, 1, 5, 6, 5, 1, 1, 6, 5, 5, 5, 5, 4, 5,
    5, 5, 5, 5, 5, 4, 4, 5, 5, 5, 5, 5, 5, 5, 1, 2
  };
  private static final int[] defHeight = {
    2, 4, 4, 1, 4, 2, 4, 1, 1, 4, 4, 4, 4, 4, 4, 4,
    4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 2, 2
  };
  private static final int[] defFirstTile = {
    0, 0, 12, 56, 0, 57, 0, -1, -1, 32, 0, 0, 0, 0, 16, 0,
    0, 0, 0, 0, 0, 32, 48, 0, 0, 0, 0, 0, 0, 0, 69, 71
  };
  private static final int ACCESS_BELOW = 8;

  /**
   * Kind 0 (the desk): the cell in front of waiting chair v, as (dx, dy) pairs from the desk's
   * top-left cell; a patient arriving there sits down on seatOffsets' chair v.
   */
  static int[] approachOffsets = {0, 2, 1, 2, 2, 2};
  static int[] seatOffsets = {0, 3, 1, 3, 2, 3};

  /**
   * Tier of a treatment, 0 to 3, shown as level 1 to 4: the build menu lists a treatment under
   * level tier + 1, and staff need skill tier + 1 to run it. A treatment's tier is the hospital's
   * tier limit (RANK_LIMITS) at the level that unlocks the first illness it treats. Other kinds 0.
   */
  static int[] tiers = {
    0, 0, 1, 0, 1, 0, 1, 0, 0, 2, 1, 1, 1, 1, 0, 1,
    1, 2, 1, 0, 2, 0, 0, 3, 0, 1, 0, 2, 3, 3, 0, 0
  };

  /**
   * Label row (/aa) of each kind's name: rows 194 to 225, one per kind, after every row the code
   * uses for something else.
   */
  static int[] nameIds = null;
  private static final int FIRST_NAME_ROW = 194;

  /**
   * Price of each level: [kind][level - 1]. Diagnosis machines have four levels, everything else
   * one; the lobby counter and its parts come with the hospital and cost nothing. All are whole
   * thousands, as the menus show them in K.
   */
  static int[][] prices = {
    {3000},
    {3000, 6000, 12000, 24000},
    {12000},
    {1000},
    {8000},
    {0},
    {10000},
    {0},
    {0},
    {20000},
    {11000},
    {10000},
    {8000},
    {9000},
    {4000, 8000, 16000, 32000},
    {9000},
    {10000},
    {18000},
    {11000},
    {5000},
    {16000},
    {5000, 10000, 20000, 40000},
    {6000, 12000, 24000, 48000},
    {30000},
    {4000},
    {12000},
    {6000},
    {20000},
    {25000},
    {28000},
    {2000},
    {3000}
  };

  /**
   * How many objects of the kind's group a room may hold before canBuyObject refuses another: one
   * machine per room; -1 means no limit.
   */
  static int[] objectLimits = {
    1, 1, 1, -1, 1, -1, 1, -1, -1, 1, 1, 1, 1, 1, 1, 1,
    1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, -1, -1
  };

  /**
   * Frames of the animated kinds (every kind of GameEngine animatedKindMask has a row); null for
   * still objects. {0, tile}: one frame, so the cycle length comes from diagnosisIdleFrames or
   * treatmentLampTiles. A treatment's tile is its screen on /au at cell (3, 1); renderObject adds
   * 9 for kinds from 13, 18 from 19 and 27 from 26, so each group of kinds counts from 0.
   */
  static int[][] objectFrames = {
    null,
    {0, -1},
    null,
    null,
    {0, 0},
    null,
    {0, 1},
    null,
    null,
    null,
    {0, 2},
    {0, 3},
    {0, 4},
    {0, 0},
    {0, -1},
    {0, 1},
    {0, 2},
    {0, 3},
    {0, 4},
    {0, 0},
    {0, 1},
    {0, -1},
    {0, -1},
    {0, 2},
    {0, 3},
    {0, 4},
    {0, 0},
    {0, 1},
    {0, 2},
    {0, 3},
    null,
    null
  };

  /**
   * Diagnosis machines: four idle frames; a use runs eight frames, in which the patient's tiles of
   * column 1, rows 1 to 3, come from diagnosisUseTiles[frame] (/ar): four looks, shown twice.
   */
  static int[] diagnosisIdleFrames = {0, 1, 2, 3};
  static int[][] diagnosisUseTiles = {
    {64, 65, 66},
    {67, 68, 69},
    {70, 71, 72},
    {73, 74, 75},
    {64, 65, 66},
    {67, 68, 69},
    {70, 71, 72},
    {73, 74, 75}
  };

  /**
   * Treatments: a use runs eight frames with column 1, rows 1 to 3, from treatmentUseTiles[frame]
   * (four looks, shown twice); idle, the lamp at cell (4, 1) cycles through treatmentLampTiles
   * (/at).
   */
  static int[][] treatmentUseTiles = {
    {20, 21, 22},
    {23, 24, 25},
    {26, 27, 28},
    {29, 30, 31},
    {20, 21, 22},
    {23, 24, 25},
    {26, 27, 28},
    {29, 30, 31}
  };
  static int[] treatmentLampTiles = {32, 33, 34, 35};

  /**
   * Litter dropped in a room, one row per room type 0 to 8: one cell wide, tile 0 of /aw.
   */
  static int[][] litterTiles = {
    {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}
  };

  /**
   * Cell (column, row) where a bought object is placed in its room (8x9 cells; the floor starts at
   * row 5, the top margin of BattleEngine.initTables' room rows). A 4-row machine at row 1 stands
   * against the back wall with its patient spot on row 5; the desk's patients queue on rows 5 and 6.
   * Kind 5 is placed at (5, 5) in the lobby with its parts 8 at columns 7 and 8 and 7 at 9 and 10.
   */
  static int[][] placeCells = {
    {1, 3}, {2, 1}, {1, 1}, {1, 4}, {1, 1}, {5, 5}, {1, 1}, {9, 5},
    {7, 5}, {1, 1}, {1, 1}, {1, 1}, {1, 1}, {1, 1}, {2, 1}, {1, 1},
    {1, 1}, {1, 1}, {1, 1}, {1, 1}, {1, 1}, {2, 1}, {2, 1}, {1, 1},
    {1, 1}, {1, 1}, {1, 1}, {1, 1}, {1, 1}, {1, 1}, {1, 3}, {1, 3}
  };

  /**
   * Scan line on an idle diagnosis machine: y offset inside its tile (-1 = none) and colour, picked
   * by the animation frame.
   */
  static int[] barOffsets = {2, 5, 8, 11};
  static int[] barColors = {0xFF00FF00, 0xFF00FF00, 0xFF00FF00, 0xFF00FF00};

  /**
   * Builds objectDefs and nameIds. Every call makes fresh arrays with the same contents, so it can
   * run again.
   */
  static void loadTables() {
    objectDefs = new int[32][];
    for (int k = 0; k < 32; k++) {
      int cells = defWidth[k] * defHeight[k];
      int[] def = new int[5 + cells];
      def[2] = ACCESS_BELOW;
      def[3] = defWidth[k];
      def[4] = defHeight[k];
      for (int c = 0; c < cells; c++) {
        def[5 + c] = -1;
        if (defFirstTile[k] >= 0) {
          def[5 + c] = defFirstTile[k] + c;
        }
      }
      objectDefs[k] = def;
    }
    nameIds = new int[32];
    for (int k = 0; k < 32; k++) {
      nameIds[k] = FIRST_NAME_ROW + k;
    }
  }
}
