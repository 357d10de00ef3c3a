package MILE;

final class GameEngine {
  static final int halfScreenHeight = GameScreen.screenHeight >> 1;
  static int[] layoutValues = null;
  static int[] layoutOffsets = null;
  static BitmapFont cursorFont = null;
  static BitmapFont font = null;
  static BitmapFont[] fonts = null;
  static int[] spriteIds = null;
  static String[][] labels = null;
  static char inputChar;
  /**
   * Bit mask of loaded resource groups. 1 is block 1 (the two splash images), 2 is the core images
   * of block 0, 4 is blocks 2 and 0, 8 sets only the bit, 0x10 is block 3 and 0x20 is block 4.
   */
  static int currentPage = 0;
  /**
   * Texture blocks indexed by group. A null block is not loaded, and the load and unload methods
   * test for null before acting.
   */
  static Texture[][] menuItems2 = {null, null, null, null, null};
  static int[] scoreHistory = new int[10];
  static int selection;
  static int[] bedOrder = null;
  static int[][][] cardData = null;
  static int[] bitBuffer = new int[32];
  static int floorCount;
  static String[][] labelTable = null;
  static int[] roomLevels = null;
  static int randomSeed = 1067433557;
  static int animationTimer = 0;
  static int[][][] cardLinks = null;
  static int frameCount = 0;
  static int slotFirst = 1;
  static int slotSecond = 2;
  static int slotThird = 3;
  static int slotFourth = 4;
  static int slotFifth = 5;
  static int[][] unitStats = null;
  static int clearedRows = 0;
  static int activeCount2 = 0;
  static int itemLimit = 0;
  static int celebrityDay = -1;
  static int pendingCount = 0;
  static int queuedCount = 0;
  static int waitingCount = 0;
  static int servedCount = 0;
  static int ammoCount = 0;
  static int lostCount = 0;
  static int currentLevel = 0;
  static int visitCount = 0;
  static int patientCount = 0;
  static int comboCount = 0;
  static int alarmTimer = 0;
  static int cameraX = 0;
  static int cameraY = 0;
  static int cureCount = 0;
  static int ammoCount2 = 0;
  static int repairCount = 0;
  static int rangeBase = 0;
  static int currentRange = 0;
  static int activeCount = 0;
  static int airTime = 0;
  static int jumpCount = 0;
  static int coinCount = 0;
  static int gemCount = 0;
  static int alertCount = 0;
  static int animStep = 0;
  static int totalScore = 0;
  static int adjustY = 0;
  static final int[] bonusRates = {10, 20, 40, 60};
  static int bonusRate = 0;
  static int cursorOffset = 0;
  static int celebrityTimerState = -1;
  static boolean furnitureFlag = false;
  /**
   * Loading bar progress from 0 to 100, moved by dirtyFlag on each advanceAnim call.
   */
  static int fadeTimer = 0;
  /**
   * Step added to fadeTimer. Its sign flips at either end, so the bar sweeps back and forth
   * instead of overrunning.
   */
  static int dirtyFlag = 0;
  static long lastTime = -1L;
  static boolean needsRedraw = false;
  static boolean yearEndShown = false;
  static boolean menuOpen = false;
  static int pendingMessage = -1;
  static int messageTimer = 0;
  static int[][][] furnitureGrid = null;
  static int activeMenu = -1;
  static final int[][] helpTopics = {{17, 171}, {13, 170}, {182, 172}};
  static String[][] helpText = null;
  static int camX = 0;
  static int camY = 0;
  static int dragTargetX = 0;
  static int dragStartOffset = 0;
  static int dragWidth = 0;
  static int dragHeight = 0;
  static int cursorCol = 0;
  static int cursorRow = 0;
  static int clampMin = 0;
  static int clampMax = 0;
  static int[] highScores = null;
  static int musicVolume = 0;
  static int clockMinute = 0;
  static int difficulty = 1;
  static int timeScale = 1;
  static int tickStep = 0;
  static int frameDelay = 0;
  static int language = 1;
  static boolean gameOverFlag = false;
  static int bonusTimer2 = 0;
  static int bonusCount2 = 0;
  static int bonusStep = 0;
  static int[] fundsHistory = new int[12];
  static int[] colBuffer = new int[12];
  static int cursorX = 0;
  static int cursorY = 0;
  static boolean helpPending = false;
  static boolean hasAlert = false;
  static int listCount = 0;
  static int eventCount = 0;
  static int[] eventLog = null;
  static int gameMode;
  static int gameSubMode;
  static boolean cheatEnabled = false;
  static boolean isDead = false;
  static boolean isWon = false;
  static boolean dirty = false;
  static int activeRuleSet = 0;
  static int curTeam = 0;
  static StringBuffer[] textLines = new StringBuffer[2];
  static boolean tutorialActive = true;
  static final boolean[] activeFlags = new boolean[2];
  // day, hour and minute at which each timed help message appears
  static final int[][] timedHelpSchedule = {{1, 9, 0, 159}, {1, 20, 30, 44}};
  static final boolean[] buttonPressed = new boolean[2];
  static boolean[] tutorialFlags = null;
  static boolean[] cellFlagsB = null;
  static int checkpointIndex = 0;
  static int energyLevel = 0;
  static int bestTime = 0;
  static int maxTime = 600;
  static int fastTimer = 0;
  static int fuelLevel = 0;
  static int fadeLevel = 0;
  static int ammoLevel = 0;
  static int celebritySlots = 0;
  static int freezeTimer = 0;
  static int dialogLines = 0;
  static int dialogIndex = 0;
  static int dialogDelay = 0;
  static int boostTimer = 0;
  static int lureTimer = 0;
  static int bombTimer = 0;
  static boolean[] eventFlags = new boolean[10];
  static boolean[] diagnosedFlags = new boolean[32];
  static int celebrityPatientCountdown = -1;

  /**
   * Rebuilds three four-bit menu masks from the unit types: route 136 from types 7, 4, 9 and 8;
   * route 110 from types 0 to 3; route 130 from column 22. When enable is false, the first two
   * masks stay 0. The route 130 mask and the return value are computed whatever enable is.
   */
  static final boolean checkBlockedMenus(boolean enable) {
    int row = findRouteIndex(136);
    furnitureGrid[row][0][4] = 0;
    if (enable) {
      furnitureGrid[row][0][4] = 15;
      for (int unit = 0; unit < itemLimit; unit++) {
        if (unitStats[unit][21] == 7) {
          // ANDing with -2, -3, -5 or -9 clears bit 0, 1, 2 or 3 of the mask and leaves the other
          // bits alone.
          furnitureGrid[row][0][4] &= -2;
        }
        if (unitStats[unit][21] == 4) {
          furnitureGrid[row][0][4] &= -3;
        }
        if (unitStats[unit][21] == 9) {
          furnitureGrid[row][0][4] &= -5;
        }
        if (unitStats[unit][21] == 8) {
          furnitureGrid[row][0][4] &= -9;
        }
      }
    }
    int buildIndex = findRouteIndex(110);
    furnitureGrid[buildIndex][0][4] = 0;
    if (enable) {
      furnitureGrid[buildIndex][0][4] = 15;
      for (int unit = 0; unit < itemLimit; unit++) {
        if (unitStats[unit][21] == 0) {
          furnitureGrid[buildIndex][0][4] &= -2;
        }
        if (unitStats[unit][21] == 1) {
          furnitureGrid[buildIndex][0][4] &= -3;
        }
        if (unitStats[unit][21] == 2) {
          furnitureGrid[buildIndex][0][4] &= -5;
        }
        if (unitStats[unit][21] == 3) {
          furnitureGrid[buildIndex][0][4] &= -9;
        }
      }
    }
    int actionIndex = findRouteIndex(130);
    furnitureGrid[actionIndex][0][4] = 15;
    for (int unit = 0; unit < itemLimit; unit++) {
      if (unitStats[unit][22] == 2) {
        furnitureGrid[actionIndex][0][4] &= -3;
      }
      // Values 0 and 1 both clear bit 0, so they cannot be told apart in the mask.
      if (unitStats[unit][22] == 0) {
        furnitureGrid[actionIndex][0][4] &= -2;
      }
      if (unitStats[unit][22] == 1) {
        furnitureGrid[actionIndex][0][4] &= -2;
      }
    }
    // True once any unit has column 22 set to 0, 1 or 2.
    if (furnitureGrid[actionIndex][0][4] != 15) return true;
    return false;
  }

  /**
   * Writes a two-bit mask for route 102: bit 0 comes from a and bit 1 from b. Later checks
   * override earlier ones, so the tutorial flags 26/31 test wins over activeFlags.
   */
  static final void updateSoundMenu() {
    final int mIndex = findRouteIndex(102);
    int a = 0;
    int b = 0;
    if (tutorialActive) {
      if (activeFlags[0]) {
        a = 0;
        b = 1;
      }
      if (activeFlags[1]) {
        a = 1;
        b = 0;
      }
      if (tutorialFlags[26] && !tutorialFlags[31]) {
        a = 1;
        b = 0;
      }
    }
    // With no units, bit 1 is always set, whatever the tutorial state.
    if (itemLimit <= 0) {
      b = 1;
    }
    furnitureGrid[mIndex][0][4] = 0;
    if (a != 0) {
      furnitureGrid[mIndex][0][4] |= 1;
    }
    if (b != 0) {
      furnitureGrid[mIndex][0][4] |= 2;
    }
  }

  /**
   * Sizes the text area from block 4, image 1. Group 0x20 must be loaded first, or the
   * menuItems2[4] lookup fails.
   */
  static final void drawMessageBox(String[] tokens) {
    initCursor();
    int a = getMenuTop() + 6 + fonts[5].height + Layout.metrics[0][3];
    int b = menuItems2[4][1].width - fonts[5].height - (Layout.metrics[0][3] << 1) - 12;
    int c = menuItems2[4][1].height - 20;
    int d = 0;
    Engine.drawTextLines(tokens, 0, tokens.length, 120, a, c, b, 1);
  }

  static final void drawSelectedHelp() {
    if (needsRedraw) {
      // activeMenu must index helpTopics and helpText, which means 0 to 2 here. It is -1 when no
      // help is open.
      drawCursorAt(helpTopics[activeMenu][0]);
      drawSoftKeys(-1, 6);
    }
    selectFont(1);
    drawMessageBox(helpText[activeMenu]);
    if (hasKeyFlag(64)) {
      revertState();
    }
  }

  static final int findHelpTopic(int id) {
    for (int index = 0; index < helpTopics.length; index++) {
      if (helpTopics[index][1] == id) {
        return index;
      }
    }
    return -1;
  }

  // advances the loading bar and redraws the screen
  static final void advanceAnim() {
    int a = celebrityTimerState;
    fadeTimer += dirtyFlag;
    if (fadeTimer <= 0 || fadeTimer >= 100) {
      dirtyFlag = -dirtyFlag;
    }
    celebrityTimerState = 9;
    GameScreen.refresh();
    celebrityTimerState = a;
  }

  static final void drawTimerBar() {
    // The bar grows from the centre of the 180-pixel span. At fadeTimer 50, a is 90, b becomes 76
    // and a becomes 88, so the blue fill is 68 wide at x 86. At 100 the fill is exactly the
    // 158-wide black interior at x 41.
    int a = 180 * fadeTimer / 100;
    int b = 0 + 30 + ((180 - a) >> 1);
    b++;
    a -= 2;
    int c = 0;
    if (celebrityTimerState == 9 && furnitureFlag) {
      drawHelpBox();
    }
    GameScreen.fillRectClipped(40, 250, 160, 10, 0xffffffff);
    GameScreen.fillRectClipped(41, 251, 158, 8, 0xff000000);
    GameScreen.fillRectClipped(b + 10, 251, a - 20, 8, 0xff0000ff);
  }

  static final void drawHelpBox() {
    selectFont(1);
    BitmapFont.alignment = 1;
    GameScreen.textBuffer.setLength(0);
    GameScreen.textBuffer.append(labels[18][0]);
    int a = GameScreen.measureText(font);
    // Centres the label on x 120, half the 240-wide clip area. The black box is one pixel larger
    // on each side to form a border.
    int b = 120 - (a >> 1) - 1;
    int c = halfScreenHeight + 232;
    GameScreen.fillRectClipped(b - 1, c - 1, a + 4, font.height + 5, 0xff000000);
    GameScreen.fillRectClipped(b, c, a + 2, font.height + 3, 0xffffffff);
    GameScreen.drawText(font, 120, halfScreenHeight + 234);
  }

  /**
   * Loads only the groups in flags that are not already in currentPage. The per-block null checks
   * also stop repeat loads. If reset is true, the loading bar restarts at 0 with a step of 10.
   */
  static final void setLoadedResources(int flags, boolean reset) {
    int a = flags & ~currentPage;
    if (reset) {
      fadeTimer = 0;
      dirtyFlag = 10;
    }
    // Core comes before group 4. If both are requested, block 0 is already allocated with 22 slots
    // and group 4 only reloads slot 0.
    if ((a & 2) != 0) {
      loadCoreResources();
      currentPage |= 2;
    }
    if ((a & 0x20) != 0) {
      if (menuItems2[4] == null) {
        menuItems2[4] = new Texture[5];
        cacheImage(4, 0, "/bs");
        cacheImage(4, 1, "/bt");
        cacheImage(4, 2, "/bu");
        cacheImage(4, 3, "/bv");
        cacheImage(4, 4, "/bw");
        advanceAnim();
      }
      currentPage |= 0x20;
    }
    if ((a & 4) != 0) {
      if (menuItems2[2] == null) {
        menuItems2[2] = new Texture[0];
        advanceAnim();
      }
      if (menuItems2[0] == null) {
        menuItems2[0] = new Texture[22];
        cacheImage(0, 0, "/bd");
      }
      currentPage |= 4;
    }
    if ((a & 1) != 0) {
      if (menuItems2[1] == null) {
        menuItems2[1] = new Texture[2];
        for (int idx = 0; idx < 2; idx++) {
          cacheImage(1, idx, "/spl" + (idx + 1) + ".d5");
        }
        advanceAnim();
      }
      currentPage |= 1;
    }
    if ((a & 0x10) != 0) {
      if (menuItems2[3] == null) {
        menuItems2[3] = new Texture[2];
        advanceAnim();
      }
      currentPage |= 0x10;
    }
    if ((a & 8) != 0) {
      currentPage |= 8;
    }
  }

  /**
   * Releases every texture in the block. The loading bar advances once per slot, including empty
   * ones, so progress follows the block length.
   */
  static final void unloadBlock(int index) {
    if (menuItems2[index] != null) {
      for (int idx = 0; idx < menuItems2[index].length; idx++) {
        if (menuItems2[index][idx] != null) {
          menuItems2[index][idx] = GameScreen.unloadTexture(menuItems2[index][idx]);
          menuItems2[index][idx] = null;
        }
        advanceAnim();
      }
      menuItems2[index] = null;
      System.gc();
    }
  }

  /**
   * Frees only the groups in flags that are currently loaded. The loading bar always restarts
   * here.
   */
  static final void unloadResources(int flags) {
    System.gc();
    int a = flags & currentPage;
    fadeTimer = 0;
    dirtyFlag = 10;
    if ((a & 1) != 0) {
      unloadBlock(1);
      currentPage &= -2;
    }
    if ((a & 4) != 0) {
      // Group 4 also drops block 0, which holds the core images of group 2.
      unloadBlock(2);
      unloadBlock(0);
      currentPage &= -5;
    }
    if ((a & 2) != 0) {
      unloadBlock(0);
      advanceAnim();
      currentPage &= -3;
    }
    if ((a & 0x10) != 0) {
      unloadBlock(3);
      advanceAnim();
      currentPage &= ~0x10;
    }
    if ((a & 0x20) != 0) {
      unloadBlock(4);
      advanceAnim();
      currentPage &= ~0x20;
    }
    if ((a & 8) != 0) {
      currentPage &= -9;
    }
    System.gc();
  }

  static final void loadCoreResources() {
    System.gc();
    if (menuItems2[0] == null) {
      menuItems2[0] = new Texture[22];
    }
    cacheImage(0, 6, "/ar");
    cacheImage(0, 7, "/as");
    cacheImage(0, 8, "/at");
    cacheImage(0, 9, "/au");
    cacheImage(0, 10, "/av");
    cacheImage(0, 11, "/aw");
    cacheImage(0, 1, "/aq");
    cacheImage(0, 2, "/bi");
    cacheImage(0, 3, "/bg");
    cacheImage(0, 4, "/bh");
    cacheImage(0, 12, "/be");
    cacheImage(0, 0, "/bd");
    cacheImage(0, 5, "/bn");
    cacheImage(0, 13, "/bf");
    cacheImage(0, 14, "/bj");
    cacheImage(0, 15, "/bk");
    cacheImage(0, 20, "/bq");
    cacheImage(0, 16, "/bl");
    cacheImage(0, 17, "/bm");
    cacheImage(0, 18, "/bo");
    cacheImage(0, 19, "/bp");
    cacheImage(0, 21, "/br");
    System.gc();
  }

  static final void resetGame(int level) {
    System.out.println("###################");
    // 60 is 0x3C, so groups 4, 8, 0x10 and 0x20 are freed. Groups 1 and 2 are left as they are.
    unloadResources(60);
    System.out.println("*******************");
    // 18 requests core (2) and block 3 (0x10).
    setLoadedResources(18, false);
    System.out.println("!!!!!!!!!!!!!!!!!!!!");
    Engine.messageIndex = 0;
    // Allocated once and kept across resets.
    if (highScores == null) {
      highScores = new int[542];
    }
    // -1 until a rule set is chosen. handleTapCell indexes cardData with it, so it must be set to
    // 0 or more before a tap is handled.
    activeRuleSet = -1;
    animationTimer = 0;
    gameOverFlag = false;
    Engine.scrollX = 0;
    Engine.scrollY = 0;
    // Level 2 reopens the game without clearing progress, and only rebuilds the help and alert
    // flags from the pending list.
    if (level == 2) {
      setModeAndOpenAlt(0, "8bithospv14");
      helpPending = false;
      hasAlert = false;
      if (listCount > 0) {
        helpPending = true;
        if (tutorialActive) {
          updateHelpState();
          if (activeFlags[1]) {
            hasAlert = true;
          }
        }
      }
    } else {
      for (int idx = 0; idx < 32; idx++) {
        bitBuffer[idx] = -1;
      }
      alertCount = 0;
      animStep = 0;
      gameMode = 3;
      gameSubMode = 0;
      cheatEnabled = false;
      cursorOffset = 0;
      ammoCount = 0;
      bombTimer = 0;
      energyLevel = 0;
      boostTimer = 0;
      dialogIndex = 0;
      dialogLines = 0;
      freezeTimer = 0;
      bestTime = 0;
      fastTimer = 0;
      fuelLevel = 0;
      checkpointIndex = 0;
      fadeLevel = 0;
      ammoLevel = 0;
      celebritySlots = 0;
      lureTimer = 0;
      dialogDelay = 0;
      activeCount2 = 0;
      clearedRows = 0;
      currentLevel = 0;
      language = 1;
      tickStep = 60;
      frameDelay = 12;
      listCount = 0;
      eventCount = 0;
      Engine.overlayMode = 0;
      for (int idx = 0; idx < 2; idx++) {
        buttonPressed[idx] = false;
      }
      for (int idx = 0; idx < 32; idx++) {
        tutorialFlags[idx] = false;
        cellFlagsB[idx] = false;
      }
      for (int idx = 0; idx < 2; idx++) {
        activeFlags[idx] = false;
      }
      cureCount = 0;
      for (int idx = 0; idx < 10; idx++) {
        eventFlags[idx] = false;
      }
      for (int idx = 0; idx < fundsHistory.length; idx++) {
        fundsHistory[idx] = 0;
      }
      for (int idx = 0; idx < colBuffer.length; idx++) {
        colBuffer[idx] = 0;
      }
      jumpCount = 0;
      coinCount = 0;
      totalScore = 0;
      adjustY = 0;
      gemCount = 0;
      bonusRate = bonusRates[0];
      itemLimit = 0;
      patientCount = 0;
      // Set before the loop below, so only floor 0 is initialised on a new game.
      floorCount = 1;
      for (int idx = 0; idx < 32; idx++) {
        // Copies the bed order into floor 0 before initCard runs on those rooms.
        cardData[0][idx][0] = bedOrder[idx];
      }
      for (int floor = 0; floor < floorCount; floor++) {
        for (int room = 0; room < cardData[floor].length; room++) {
          initCard(floor, room);
        }
      }
      tickPatients(false);
      Engine.setScreen(0, 0, false, true);
      addObject(5, 5, 5, false, true);
      renderPanel();
      comboCount = 0;
      rangeBase = 0;
      currentRange = 0;
      alarmTimer = 0;
      cameraX = 0;
      cameraY = 0;
      ammoCount2 = 0;
      activeCount = 0;
      airTime = 0;
      bonusTimer2 = 20000;
      bonusCount2 = 0;
      bonusStep = 0;
      resetCounters();
      for (int idx = 0; idx < 32; idx++) {
        diagnosedFlags[idx] = false;
      }
      if (tutorialActive) {
        activeFlags[0] = true;
      }
      cursorX = -2000;
      cursorY = 2000;
      setModeAndOpen(0, "8bithospv14");
    }
    furnitureGrid[0][0][4] = 0;
    clearMenuFlags(100);
    clearMenuFlags(102);
    clearMenuFlags(130);
    clearMenuFlags(110);
    clearMenuFlags(112);
    clearMenuFlags(111);
    celebrityDay = -1;
    refreshLabels();
    countThresholds();
    isWon = true;
    dirty = true;
  }

  static final void switchState(int level, int mode, boolean a) {
    dirty = true;
    Engine.setScreen(level, mode, true, true);
    if (a) {
      setModeAndOpen(0, "8bithospv14");
    }
  }

  /**
   * Taps inside the current drag rectangle are ignored. Other taps scroll so the clamped column,
   * minus dragStartOffset, becomes the target. For example, with a clamp of 2 to 10 and an offset
   * of 3, column 14 gives a target of 7.
   */
  static final void handleTapCell() {
    if (cardData[activeRuleSet][curTeam][0] == 0) {
      if (cursorCol >= camX && cursorCol < camX + dragWidth && cursorRow >= camY && cursorRow < camY + dragHeight) {
        return;
      }
      int a;
      if ((a = cursorCol) < clampMin) {
        a = clampMin;
      }
      if (a > clampMax) {
        a = clampMax;
      }
      dragTargetX = a - dragStartOffset;
      Engine.scrollTo(dragTargetX, -1, false);
    }
  }

  /**
   * The percent starts at 100 and is lowered only for kinds 1 and 2 with a positive count, with
   * negative values raised to 0. Kind 0 averages the defense of up to two linked units at link
   * offsets 19 and 31. For example, 60 and 41 give 101 / 2 = 50 with integer division.
   */
  static final int computeCellScore(int floor, int room) {
    int percent = 100;
    int score = 0;
    int kind = cardData[floor][room][0];
    if (cardData[floor][room][1] > 0) {
      if ((kind == 1 || kind == 2) && (percent = cardLinks[floor][room][1]) < 0) {
        percent = 0;
      }
      int link;
      if (kind != 0 && (link = cardLinks[floor][room][7]) != -1) {
        score = unitDefense(link, -1, floor, room);
      }
    }
    if (kind == 0) {
      int count = 0;
      int pair = 0;
      int offset = 12;
      while (pair < 2) {
        int linked;
        if ((linked = cardLinks[floor][room][offset + 7]) != -1) {
          count++;
          score += unitDefense(linked, -1, floor, room);
        }
        pair++;
        offset += 12;
      }
      if (count > 0) {
        score /= count;
      }
    }
    // Below 12 percent the score is 0. Below 25 percent it is halved.
    if (percent < 12) {
      score = 0;
    } else if (percent < 25) {
      score >>= 1;
    }
    return score;
  }

  static final int computeCellLevel(int floor, int room) {
    // Maps score 0 to -200, 50 to 0 and 100 to 200 before classifying.
    return classifyValue(-200 + 400 * computeCellScore(floor, room) / 100);
  }

  /**
   * Each counter below stays idle at 0. Once it is positive, it advances by tickStep until it
   * reaches its limit.
   */
  static final void updateTimers() {
    if (!tutorialActive) {
      return;
    }
    for (int idx = 0; idx < 2; idx++) {
      // clockMinute is compared with schedule column 1 and musicVolume with column 2.
      // canSendMessage is tested last, so it is only called when the time test passes. Each entry
      // fires at most once per game, and eventLog must have room for it.
      if (!buttonPressed[idx] && difficulty >= timedHelpSchedule[idx][0] && (clockMinute > timedHelpSchedule[idx][1] || clockMinute == timedHelpSchedule[idx][1] && musicVolume >= timedHelpSchedule[idx][2]) && canSendMessage(2048)) {
        eventLog[eventCount++] = idx;
        hasAlert = true;
        buttonPressed[idx] = true;
        System.out.println("NEW TIMED HELP MESSAGE: " + idx);
      }
    }
    if (tutorialActive) {
      if (energyLevel > 0 && energyLevel < 1200) {
        energyLevel += tickStep;
        // On reaching the limit, the counter steps back below it and retries the unlock every tick
        // until tryUnlock succeeds. It is then pinned at the limit, which stops it. For example,
        // with tickStep 60, 1140 becomes 1200, goes back to 1140, and is retried.
        if (energyLevel >= 1200) {
          energyLevel -= tickStep;
          if (tryUnlock(3)) {
            energyLevel = 1200;
          }
        }
      }
      if (freezeTimer > 0 && freezeTimer < 1200) {
        freezeTimer += tickStep;
        if (freezeTimer >= 1200) {
          freezeTimer -= tickStep;
          if (tryUnlock(1)) {
            freezeTimer = 1200;
            celebrityPatientCountdown = 1;
          }
        }
      }
      if (dialogLines > 0 && dialogLines < 1200) {
        dialogLines += tickStep;
        if (dialogLines >= 1200) {
          dialogLines -= tickStep;
          if (tryUnlock(15)) {
            dialogLines = 1200;
          }
        }
      }
      if (bestTime > 0 && bestTime < maxTime) {
        bestTime += tickStep;
        if (bestTime >= maxTime) {
          bestTime -= tickStep;
          if (tryUnlock(7)) {
            bestTime = maxTime;
          }
        }
      }
      if (fastTimer > 0 && fastTimer < 1200) {
        fastTimer += tickStep;
        if (fastTimer >= 1200) {
          fastTimer -= tickStep;
          if (tryUnlock(4)) {
            fastTimer = 1200;
          }
        }
      }
      if (fuelLevel > 0 && fuelLevel < 1200) {
        fuelLevel += tickStep;
        if (fuelLevel >= 1200) {
          fuelLevel -= tickStep;
          if (tryUnlock(8)) {
            fuelLevel = 1200;
          }
        }
      }
      if (fadeLevel > 0 && fadeLevel < 1200) {
        fadeLevel += tickStep;
        if (fadeLevel >= 1200) {
          fadeLevel -= tickStep;
          if (tryUnlock(10)) {
            fadeLevel = 1200;
          }
        }
      }
      if (ammoLevel > 0 && ammoLevel < 1200) {
        ammoLevel += tickStep;
        if (ammoLevel >= 1200) {
          ammoLevel -= tickStep;
          if (tryUnlock(9)) {
            ammoLevel = 1200;
            timeScale = 1;
            bonusRate = bonusRates[0];
          }
        }
      }
      if (checkpointIndex > 0 && checkpointIndex < 600) {
        checkpointIndex += tickStep;
        if (checkpointIndex >= 600) {
          checkpointIndex -= tickStep;
          if (tryUnlock(26)) {
            checkpointIndex = 600;
            updateHelpState();
          }
        }
      }
      if (celebritySlots > 0 && celebritySlots < 1200) {
        celebritySlots += tickStep;
        if (celebritySlots >= 1200) {
          celebritySlots -= tickStep;
          if (tryUnlock(12)) {
            celebritySlots = 1200;
          }
        }
      }
      if (boostTimer > 0 && boostTimer < 1200) {
        boostTimer += tickStep;
        if (boostTimer >= 1200) {
          boostTimer -= tickStep;
          if (tryUnlock(20)) {
            boostTimer = 1200;
          }
        }
      }
    }
  }

  static final void renderFrame(boolean local) {
    // While key bit 0x200000 is held, no frame is updated or drawn.
    if ((GameScreen.keyStates & 0x200000) != 0) {
      return;
    }
    Engine.beginFrame();
    // During tutorial flag 9, until flag 23 is set, the frame is forced to be local, which freezes
    // the simulation.
    if (tutorialActive && tutorialFlags[9] && !tutorialFlags[23]) {
      local = true;
    }
    boolean yearEnd = checkYearEnd();
    isDead = local;
    // Simulation runs only when the frame is not local, no year end is showing, and overlayMode is
    // 0. Drawing still happens otherwise.
    if (!local && !yearEnd) {
      resetRoomFlags();
      if (Engine.overlayMode == 0) {
        updateTimers();
      }
      if (Engine.overlayMode == 0) {
        updatePatients();
        updateEmergency();
        updateAllPatients();
        updateObjects();
        Engine.updateWorld();
      }
    }
    Engine.updateView();
    Engine.prepareDraw();
    GameScreen.setClipArea(0, 0, 240, GameScreen.screenHeight, 0, 0);
    Engine.drawWorld(local);
    Engine.drawOverlay(local);
    if (!local) {
      if (yearEnd) {
        // At the year end the clock is not advanced, so time stays put until the year end is
        // cleared.
        return;
      }
      advanceClock();
      // Message 183 is queued only when no unit has column 21 equal to 0. It is checked again
      // every frame while the game-over flag stays set.
      if (gameOverFlag && (tutorialFlags[31] || !tutorialActive)) {
        int a = 1;
        for (int idx = 0; idx < itemLimit; idx++) {
          if (unitStats[idx][21] == 0) {
            a = 0;
          }
        }
        if (a != 0) {
          queueMessage(183, true, false);
        }
      }
    }
  }
}
