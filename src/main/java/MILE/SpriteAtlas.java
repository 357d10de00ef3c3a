/*
 * Atlas and layout tables of the user interface. regions and arrowSprites are rectangles in the UI
 * sheet /bd (GameEngine.textureBlocks[0][0], 128x64). The tile scripts and tile maps draw the
 * people: patientTiles from /bi (textureBlocks[0][2]), staffTiles from /bg ([0][3]),
 * supportStaffTiles from /bh ([0][4]) and anim104Tiles from /bj ([0][14]), each cell 16x32 with
 * its anchor at the bottom centre. Nothing writes these tables after init.
 */
package MILE;

final class SpriteAtlas {

  /**
   * {srcX, srcY, width, height} in /bd. 0 bullet box (its width is the smallest soft-key width), 1
   * soft-key strip (GameEngine.buttonBarTop lies its height above the screen bottom), 2..4 thin
   * bar, 5 and 6 the top-left and bottom-right corners of the nine-slice box, 7 check mark and menu
   * cursor, 8..10 title bar, 11..13 spare bar, 14..16 soft-key bar, 17 one cell of the 8x2 grid of
   * hospital overview tiles. Rows drawn as caps and middles keep a width above 0, and row 6 lies
   * right of and below row 5 with a gap, or the frame loops never end.
   */
  static int[][] regions = {
    {56, 0, 12, 12},
    {16, 0, 16, 18},
    {48, 0, 2, 6},
    {50, 0, 4, 6},
    {54, 0, 2, 6},
    {80, 0, 6, 6},
    {90, 10, 6, 6},
    {68, 0, 10, 10},
    {0, 0, 4, 20},
    {4, 0, 8, 20},
    {12, 0, 4, 20},
    {32, 0, 4, 14},
    {36, 0, 8, 14},
    {44, 0, 4, 14},
    {16, 0, 4, 18},
    {20, 0, 8, 18},
    {28, 0, 4, 18},
    {0, 24, 14, 14}
  };

  /**
   * {srcX, srcY, width, height, offX, offY} in /bd: the four arrows, each at rest and nudged one
   * pixel in its own direction (the offset is subtracted from the draw position).
   */
  static int[][] arrowSprites = {
    {96, 0, 6, 9, 0, 0},
    {96, 0, 6, 9, 1, 0},
    {102, 0, 6, 9, 0, 0},
    {102, 0, 6, 9, -1, 0},
    {108, 0, 9, 6, 0, 0},
    {108, 0, 9, 6, 0, 1},
    {108, 6, 9, 6, 0, 0},
    {108, 6, 9, 6, 0, -1}
  };

  /**
   * One row per menu arrow (0 left, 1 right, 2 up, 3 down): {frame count, 0, 0, sprite of each
   * frame}. Eight frames, four at rest and four nudged, so an arrow bobs twice a second at 15 fps.
   */
  static int[][] arrowAnims = {
    {8, 0, 0, 0, 0, 0, 0, 1, 1, 1, 1},
    {8, 0, 0, 2, 2, 2, 2, 3, 3, 3, 3},
    {8, 0, 0, 4, 4, 4, 4, 5, 5, 5, 5},
    {8, 0, 0, 6, 6, 6, 6, 7, 7, 7, 7}
  };

  /**
   * Tile maps: {srcX, srcY, width, height, offX, offY}. Each person sheet holds its figures side by
   * side, 16x32 each, and the offset puts the anchor at the bottom centre of the figure. The
   * patients (sprite kinds 3, 5 and 13) are drawn from patientTiles, the janitor, handyman and
   * guard (kinds 4, 12 and 9) from supportStaffTiles, all other staff from staffTiles, and
   * animation 104 from anim104Tiles.
   */
  static int[][] patientTiles = null;
  static int[][] staffTiles = null;
  static int[][] supportStaffTiles = null;
  static int[][] anim104Tiles = null;

  /**
   * Tile scripts: {frame count, tiles per frame, 0, tile of each frame}. patientScripts is indexed
   * by animation id (at most 127), staffScripts by animation id plus up to 36, supportStaffScripts
   * by animation id plus up to 2. anim104Script is the script of animation 104.
   */
  static int[][] patientScripts = null;
  static int[][] staffScripts = null;
  static int[][] supportStaffScripts = null;
  static int[] anim104Script = null;

  /**
   * [low, high] pairs of tile ids: in a centred draw the first tile inside a pair is drawn centred
   * across the screen. Every figure counts.
   */
  static int[] patientRanges = null;
  static int[] anim104Ranges = null;

  /**
   * Figures on each of /bi, /bg and /bh; the script of an id n draws figure n modulo this count.
   */
  static final int FIGURES = 8;

  /**
   * Builds the tile maps and scripts. Every call makes fresh arrays with the same contents, so it
   * can run again.
   */
  static void init() {
    patientTiles = figureMap(FIGURES);
    staffTiles = figureMap(FIGURES);
    supportStaffTiles = figureMap(FIGURES);
    anim104Tiles = figureMap(1);
    patientScripts = figureScripts(128, FIGURES);
    staffScripts = figureScripts(163, FIGURES);
    supportStaffScripts = figureScripts(129, FIGURES);
    anim104Script = new int[] {1, 1, 0, 0};
    patientRanges = new int[] {0, FIGURES - 1};
    anim104Ranges = new int[] {0, 0};
  }

  // count figures of 16x32 in a row from the top-left corner of the sheet
  private static int[][] figureMap(int count) {
    int[][] map = new int[count][];
    for (int n = 0; n < count; n++) {
      map[n] = new int[] {n * 16, 0, 16, 32, 8, 32};
    }
    return map;
  }

  // one single-frame, single-tile script per id; id n shows figure n % figures
  private static int[][] figureScripts(int count, int figures) {
    int[][] scripts = new int[count][];
    for (int n = 0; n < count; n++) {
      scripts[n] = new int[] {1, 1, 0, n % figures};
    }
    return scripts;
  }
}
