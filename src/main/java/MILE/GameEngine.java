package MILE;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import javax.microedition.rms.RecordStore;

final class GameEngine {
    /**
     * Computed once at class load; later changes to the screen height do not update it.
     */
    static final int halfScreenHeight = GameScreen.screenHeight >> 1;
    static int[] bondThresholds = null;
    static int[] bondStepDelays = null;
    static int[] bondStepGains = null;
    static int[] bondDecay = null;
    static final int[] unusedOffsets = { -200, -160, 0, 100, 200 };
    static final int[] pairLevelBonuses = { -2, 0, 2, 3, 4 };
    static BitmapFont savedFont = null;
    static BitmapFont font = null;
    static BitmapFont[] fonts = null;
    static int[] fontColors = null;
    static int activeRecordKind = 0;
    static boolean saveExists;
    static String[][] labels = null;
    static String[][] messages = null;
    static char currencySign;
  /**
   * Bit mask of loaded resource groups. 1 is block 1 (the two splash images), 2 is the core images
   * of block 0, 4 is blocks 2 and 0, 8 sets only the bit, 0x10 is block 3 and 0x20 is block 4.
   */
    static int loadedGroups = 0;
  /**
   * Texture blocks indexed by group. A null block is not loaded, and the load and unload methods
   * test for null before acting.
   */
    static Texture[][] textureBlocks = {
        null, null, null, null, null
    };
    static int[] roomTypeCounts = new int[10];
    static int listedRoomType;
    static int[] defaultRoomTypes = null;
    /**
     * [floor][room][field]. Per floor and room: [0] room type and [1] the number of 12-value records
     * in roomObjects.
     */
    static int[][][] rooms = null;
    static int[] unusedSaveInts = new int[32];
    static int floorCount;
    static String[][] roomNames = null;
    static int[] roomTypeNames = null;
    static int[] roomTypeMenuLabels = null;
	static int roomTargetX = 0;
	static int roomTargetY = 0;
    static int[][] roomLayouts = null;
    static int[][] itemsByRoomType = null;
	static int[][] equipmentLabels = null;
    static int animatedKindMask = 1073740882;
    static int diagnosisKindMask = 6307842;
    static int treatmentKindMask = 1067433557;
	static int[][][] objectPlacements = null;
    static int objectCount = 0;
    // Per floor and room: records of 12 values for each placed item.
    static int[][][] roomObjects = null;
    static int itemToBuy = 0;
    static int levelToBuy = 0;
    /**
     * These are field offsets in a LITTER_SIZE-int litter record: x, y, width, height, room type,
     * and the staff member who claimed it (-1 when none). Every litter loop steps by LITTER_SIZE,
     * so the offsets must stay distinct and below it.
     */
    static int LITTER_X = 0;
    static int          LITTER_Y    = 1;
    static int          LITTER_WIDTH    = 2;
    static int          LITTER_HEIGHT  = 3;
    static int          LITTER_ROOM_TYPE   = 4;
    static int          LITTER_CLAIMER   = 5;
    static int LITTER_SIZE = 6;
    static int[][][] litter = null;
    static int[] staffStatusNames = null;
    static int[] roleNames = null;
    static int[][] roleWages = null;
    static int[][] roleProfiles = null;
    static int[][] staffRecords = null;
    static int[][] animStates = null;
    static int[][][] hireCandidates = null;
    static int[][] tileMap = null;
    static final int[] traitTierScores = { 0, 100, 50000 };
    static int daysSinceProblem = 0;
    static int openProblems = 0;
    static int problemsToday = 0;
    static int staffTotal = 0;
    static int[][] leavingPatients = new int[3][7];
    static int leavingCount;
  static int leaverJinglePlayed = -1;
    static int unusedCountC = 0;
    static int[][] patients = null;
    static int newsSourceRow = 0;
    static int newsSource = 0;
    static int newsTopic = 0;
    static int publicityTimer = 0;
    static int goodPublicity = 0;
    /**
     * Indexed by currentLevel, which must stay below 12. The value minus one is the highest type
     * spawnPatient draws.
     */
    static final int[] illnessCountPerLevel = { 1, 4, 5, 9, 12, 15, 18, 21, 24, 27, 29, 32 };
    static int currentLevel = 0;
    /**
     * Must stay in ascending order: updateScoreAndDifficulty takes the first entry above the
     * high-water mark as the next target and treats the last entry as the top.
     */
    static final int[] levelScores = {
        5000, 10000, 20000, 40000, 50000, 60000, 70000, 80000, 90000, 100000, 110000
    };
    static final int[] topItemLevels = { 0, 0, 0, 1, 1, 1, 1, 1, 2, 2, 3, 3 };
    /**
     * How far money may fall below zero for each rank; nextItemLevel and buildItemMenu add it to
     * the budget. These are also the day-end thresholds by currentLevel; a settled balance at or
     * below the entry leads to state 34.
     */
    static final int[] CREDIT_LIMITS = {-10000, -10000, -10000, -10000, -10000, -20000, -20000, -20000, -20000, -30000, -30000,
            -40000, -40000};
    static int newTypesToday = 0;
    static int[] illnessAnims = null;
    static int[][] patientLooks = null;
    static int[][] diagnosisRules = null;
    static int[][] treatmentRules = null;
    static int[] treatmentFees = null;
    static int[] diagnosisTimes = null;
    static int[] treatmentTimes = null;
    static int patientCount = 0;
    static int departedToday = 0;
    static int diagnosedToday = 0;
    static int cureTally = 0;
    static int curedToday = 0;
    static int cureCount = 0;
    static int lostToday = 0;
    static int unusedDayCountB = 0;
    static int unusedDayCountA = 0;
    static int diagnosesStarted = 0;
    static int treatmentsToday = 0;
    static int inDiagnosisCount = 0;
    static int inTreatmentCount = 0;
    static int patientsToday = 0;
    static int totalPatients = 0;
    static int unusedCountA = 0;
    static int unusedCountB = 0;
    static int problemsSettled = 0;
    static int celebrityEntriesDone = 0;
    static int scoreTier = 0;
    static int pointsToNextLevel = -1;
    static int totalScore = 0;
    /**
     * Highest totalScore seen so far; updateScoreAndDifficulty only ever raises it.
     */
    static int bestScore = 0;
    /**
     * Each entry that totalScore strictly exceeds adds one to scoreTier, which is capped at 3.
     */
    static final int[] scoreTierThresholds = {
        10000, 25000
    };
  static final int[] dailyPatientLimits = {10, 20, 40, 60};
    static final int[] patientLimitScores = {0, 15000, 30000, 50000};
    static int dailyPatientLimit = 0;
    static int[][] illnessDayCounts = null;
    static int curedTypesMask = 0;
    static int gameState = -1;
    static boolean paused = false;
  /**
   * Loading bar progress from 0 to 100, moved by loadingStep on each advanceLoadingBar call.
   */
  static int loadingProgress = 0;
  /**
   * Step added to loadingProgress. Its sign flips at either end, so the bar sweeps back and forth
   * instead of overrunning.
   */
  static int loadingStep = 0;
    static int splashStep = 0;
    static long splashStartTime = -1L;
    static long splashTime = -1L;
    static final int[] splashColors = { -1, -1, -16777216 };
    static boolean needsRedraw = false;
    static boolean slideInPending = false;
    static boolean slidingOut = false;
    static int pageIndex = 0;
    static int cursor = 0;
    static boolean restoreMenuCursor;
    static boolean goingBack = false;
    static int buttonBarLeft = -1;
    static int buttonBarRight = -1;
    static boolean buttonBarPending = false;
    static int activeMenu = -1;
    static int firstRow = 0;
    static int lastRow;
    static final int[] stateHistory = new int[20];
    static int historyTop = -1;
    static int menuRowHeight = 0;
    static int itemTextWidth;
    static int menuWidth = 0;
    static int titleWidth = 0;
    static int menuLeft;
    static int mapMenuLeft;
    static int buttonBarTop = 0;
    // Row 0 of each menu is its header: [0] title text, [2] first entry, [3] last entry,
    // [4] bit mask of disabled entries. Other rows hold [0] text and [1] action.
    static int[][][] menus = null;
    static int[] menuCursors = null;
    static int[][] roomEntries = null;
    static int roomEntryCount = 0;
	static int roomEntryIndex = 0;
    static final int[] rowCategories = new int[10];
    static int[][] menuRooms = null;
    static final int[] entryIndexes = new int[24];
    static final int[] rowLevels = new int[24];
    static final int[] sortedStaff = new int[68];
    static int languageIndex = 0;
    static boolean languageMenuOpen = false;
    /**
     * Each language is a name followed by its confirm word, in the same order as languageCodes, so
     * code i uses entries 2i and 2i+1.
     */
    static String[] languageNames = { "ENGLISH", "OK", "FRAN\u00c7AIS", "OUI", "ITALIANO", "S\u00cc", "DEUTSCH", "JA",
            "ESPA\u00d1OL", "S\u00cd", "PORTUGU\u00caS", "SIM" };
    /**
     * Same order and count as the pairs in languageNames above.
     */
    static String[] languageCodes = { "en", "fr", "it", "de", "es", "po" };
    static String languageCode = null;
	static int helpTopic = -1;
  static final int[][] helpTopics = {{17, 171}, {13, 170}, {182, 172}};
    static String[][] helpText = null;
  static int camX = 0;
  static int camY = 0;
	static int mapOffsetX = 0;
	static int mapOffsetY = 0;
	static int mapWidth = 0;
    static int mapHeight = 0;
  static int savedCamX = 0;
    static int cursorViewColumn = 0;
    static int viewColumns = 0;
    static int viewRows = 0;
    static int cursorCol = 0;
    static int cursorRow = 0;
	static int cursorDx = 0;
	static int cursorDy = 0;
  static int clampMin = 0;
  static int clampMax = 0;
    static int rowClampMin = 0;
    static int rowClampMax = 0;
    static int extraColumns = 0;
    static int extraRows = 0;
    static int savedCamY = 0;
    static int[] roomMap = null;
    static int clockSecond = 0;
    static int clockMinute = 0;
    static int clockHour = 0;
    static int clockDay = 0;
    static int clockMonth = 0;
    static int clockYear = 0;
    static int clockTicks = 0;
    static int dayNumber = 1;
    static int freePlayDay = 1;
    static int tickStep = 0;
    static int frameDelay = 0;
    static int speedMode = 1;
  static boolean hourChanged = false;
    static int money = 0;
    static int incomeToday = 0;
    static int costsToday = 0;
    static int pendingFees = 0;
    static int totalSalaries = 0;
    /**
     * These are the last 12 period balances, oldest first, with the newest at the end.
     */
    static int[] fundsHistory = new int[12];
    /**
     * Only the last entry is read here, as the reference for a 500-point drop in
     * updateScoreAndDifficulty.
     */
    static int[] scoreHistory = new int[12];
    static int fundsGraphMin = 0;
    static int fundsGraphMax = 0;
    static final int[] curesToday = new int[32];
    static final int[] curesYesterday = new int[32];
    static final int[] amountsToday = new int[6];
    static final int[] amountsYesterday = new int[6];
    static final int[] amountLabels = { 160, 161, 25, 138, 161, 100 };
    static boolean messageQueued = false;
    static boolean hasAlert = false;
	static int messageIndex = 0;
    static int messageType = 0;
    static int messageCount = 0;
    static int messageDataLength = 0;
    static int[] messageData = null;
    static boolean[] messagesRead = new boolean[10];
    static final int[] trainingPointThresholds = {38980, 50000};
    static int trainingPoints;
    static int trainingPointsSpent;
    static boolean cheatEnabled = false;
    static boolean animationPaused = false;
    static boolean roomChanged = false;
    static boolean dirty = false;
    static int cursorRoom = -1;
    static int currentFloor = 0;
    static int selectedFloor = 0;
    static int currentRoom = 0;
    static int selectedItem = 0;
    static int hireRole = 0;
    static int hireSlot = 0;
    static int focusedStaff = 0;
    static int lockFlagA = 0;
    static int lockFlagB = 0;
    static int categoryRowOffset = 0;
    static int listOffset = 0;
    static int lastScreen;
    static int listScroll = 0;
    static int menuContext = 0;
    static StringBuffer[] messageBuffers = new StringBuffer[2];
    static boolean tutorialActive = true;
    static final boolean[] tutorialPhases = new boolean[2];
  // day, hour and minute at which each timed help message appears, then its messages row
    static final int[][] timedHelp = { { 1, 9, 0, 159 }, { 1, 20, 30, 44 } };
    static final boolean[] timedHelpShown = new boolean[2];
    static final int[] stepMessages = { 171, 164, 165, 160, 161, 163, 166, 86, 88, 162, 90, 92, 94, 55, 57, 59, -1, 63, 65, 67,
            69, 71, 49, 6, 175, 176, 177, 180, 73, 70, 40, 75 };
    static boolean[] tutorialFlags = null;
    static boolean[] stepMessagesRead = null;
    static int step26Timer = 0;
    static int step3Timer = 0;
    static int step7Timer = 0;
  static int step7Limit = 600;
    static int step4Timer = 0;
    static int step8Timer = 0;
    static int step10Timer = 0;
    static int step9Timer = 0;
    static int step12Timer = 0;
    static int step1Timer = 0;
    static int step15Timer = 0;
    static int staff2ProblemReleased = 0;
    static int tutorialObjectsAdded = 0;
    static int step20Timer = 0;
    static int unusedTutorialTimer = 0;
    static int step16Given = 0;
    static boolean[] awardsWon = new boolean[10];
    static final int[] awardPoints = { 100, 200, 3000, 3000, 5000, 5000, 3000, 5000, 3000, 10000 };
    static final int[] staffPages = {126, 125, 171, 107};
    static int menuX = 0;
    static int menuY = 0;
    static int reportPageCount = 0;
    static int[] reportPages = null;
    static int[][] newIllnessRows = null;
    static int newIllnessPageCount = 0;
    static int firstNewIllnessPage = 0;
    static int[][] illnessRows = null;
    /**
     * Patient types must stay below 32, because diagnosedFlags, curesToday and the bits of curedTypesMask
     * are 32 wide.
     */
    static boolean[] diagnosedFlags = new boolean[32];
    static int illnessPageCount = 0;
    static int firstIllnessPage = 0;
    static int patientsWaiting = 0;
    static final int[] hiringPages = { -1, -1 };
	static final int[] singlePage = { -1 };
    static final int[] financePages = { 27, 37, -1, -1, -1, -1, -1, -1 };
    static int hintCounter = 0;
    static int[][] incomeRows = null;
	static int incomePageCount = 0;
    static int firstIncomePage = 0;
    static int celebrityPatientCountdown = -1;
    static int celebritiesPresent = 0;
    static int celebrityEntryCount = 0;
    static int[][] celebrityEntries = null;
    static int slideInFrame = 60;
    static int splashStepFrames;
    static boolean noHireableRole = false;
	static int pairCandidateCount = 0;
	static int pairCandidateIndex = 0;
	static int[] pairCandidates = null;
    static int[] pairCandidateFlags = null;
    static int buildMenuIndex = -1;
    static int buildMenuAllMask = -1;
	static boolean lastMessageSeen = false;
    static int titleY = -1;
    static int          patientSpawnTimer = -1;
    static boolean messageSoundPending = false;
    static boolean touchReleased = false;
    static int messageSound = 0;
    static int[] pointsByKind = new int[8];
    static int exitFloor = 0;
    static int exitRoom = 0;
    // Top of the content area between the panel's header and footer sprites.
    static final int menuContentTop() {
        int freeHeight = GameScreen.screenHeight - textureBlocks[4][4].height - textureBlocks[4][2].height;
        // The shift binds after the subtraction, centring the body sprite in the free space. With
        // screen 320, header 40 and footer 30, the free space is 250; a 200-high body then starts
        // at 40 + (50 >> 1) = 65.
        return textureBlocks[4][4].height + (freeHeight - textureBlocks[4][1].height >> 1);
    }

    static final void drawLanguageMenu() {
        BitmapFont.alignment = 1;
        if (slideInFrame < 30) {
            slideInFrame++;
        }
        drawSlideIn(30);
        selectFont(6);
        int top = menuContentTop();
        int areaHeight = textureBlocks[4][1].height;
        // Six rows, one per language pair, inside the body height less a 12-pixel margin. A body
        // of 180 gives (180 - 12) / 6 = 28 per row.
        int rowHeight = (areaHeight - 12) / 6;
        // Centres the block of rows. With 180 and 28, the leftover 12 puts the first row 6 below
        // the content top.
        int y = top + (areaHeight - rowHeight * 6 >> 1);
        int language = 0;
        // languageNames holds name and confirm-word pairs, so half its length is the number of
        // languages.
        while (language < languageNames.length >> 1) {
            GameScreen.textBuffer.setLength(0);
            GameScreen.textBuffer.append(languageNames[language << 1]);
            GameScreen.drawText(font, 120, y);
            if (language == languageIndex) {
                BattleEngine.drawArrow(1, 0, 15, y + (font.height - 2 >> 1));
                BattleEngine.drawArrow(0, 1, 225, y + (font.height - 2 >> 1));
            }
            language++;
            y += rowHeight;
        }
        if (languageIndex >= 0) {
            selectFont(1);
            GameScreen.textBuffer.setLength(0);
            // The odd slot of the pair is the confirm word shown at the bottom left.
            GameScreen.textBuffer.append(languageNames[(languageIndex << 1) + 1]);
            BitmapFont.alignment = 0;
            GameScreen.drawText(font, 10, GameScreen.screenHeight - 1 - font.height);
        }
        // Keys are ignored until slideInFrame reaches 30. It starts at 60 and only counts up while
        // below 30, so the wait applies only after something lowers it.
        if (slideInFrame >= 30) {
            if (hasKeyFlag(8193) && languageIndex > 0) {
                languageIndex--;
            }
            // Clamps the index to the last pair, so it can never step past languageCodes.
            if (hasKeyFlag(524290) && languageIndex < (languageNames.length >> 1) - 1) {
                languageIndex++;
            }
            if (hasKeyFlag(65584)) {
                languageMenuOpen = false;
                // languageCodes must stay index-aligned with the pairs in languageNames; both hold
                // six languages.
                languageCode = languageCodes[languageIndex];
                BattleEngine.loadDictionaries();
            }
        }
    }

    /**
     * Linear scan matching the state stored in each menu's header row. Returns -1 when no menu has
     * that state. Every slot is dereferenced, so the leading null slots must hold menus before
     * this runs.
     */
    static final int findMenu(int state) {
        for (int menu = 0; menu < menus.length; menu++) {
            if (menus[menu][0][1] == state) {
                return menu;
            }
        }
        return -1;
    }

    static final void initMenus() {
        // Each menu starts with a header row whose second value is its state, followed by its entries.
        menus = new int[][][]{null, null, null, null, null,
                null, {{0, 160, 0, -1, 0, 2}, {2, 5}, {3, 5}}, {{1, 163, 0, -1, 0, 2}, {2, 0}, {3, 4}},
                {{106, 166, 0, -1, 0, 2}, {3, 3}, {2, 3}}, {{1, 162, 0, -1, 0, 2}, {2, 0}, {3, 161}},
                {{8, 161, 0, -1, 0, 0}, {10, 2}, {11, 166}, {12, 164}, {13, 170}, {17, 171}, {191, 20}},
                {{78, 165, 0, -1, 0, 2}, {3, 166}, {2, 0}}, {{12, 164, 0, -1, 0, 1}, {15, 6}, {182, 172}},
                {{35, 100, 0, -1, 0, 0}, {46, 102}, {165, 138}, {25, 101}, {178, 80}, {113, 84}, {164, 90}, {190, 91}},
                {{46, 102, 0, -1, 0, 1}, {47, 108}, {176, 137}}, {{165, 138, 0, -1, 0, 1}, {40, 61}, {41, 59}},
                {{46, 130, 0, -1, 0, 1}, {174, 136}, {48, 110}},
                {{174, 136, 0, -1, 0, 1}, {56, 121}, {53, 118}, {104, 123}, {76, 122}},
                {{48, 110, 0, -1, 0, 1}, {19, 114}, {42, 115}, {52, 116}, {132, 117}},
                {{49, 111, 0, -1, 0, 1}, {53, 118}, {54, 119}, {55, 120}},
                {{50, 112, 0, -1, 0, 1}, {56, 121}, {76, 122}, {104, 123}}, {{51, 113, 0, -1, 0, 1}},
                {{12, 107, 0, -1, 0, 0}, {31, 135}, {46, 102}, {8, 100}},
                {{31, 135, 0, -1, 0, 1}, {140, 105}, {141, 105}, {142, 105}, {143, 105}},
                {{139, 104, 0, -1, 0, 1}, {140, 32}, {141, 32}, {142, 32}, {143, 32}},
                {{12, 150, 0, -1, 0, 0}, {70, 60}, {38, 88}, {39, 52}},
                {{12, 151, 0, -1, 0, 0}, {27, 81}, {163, 89}, {150, 94}, {138, 155}, {159, 153}},
                {{138, 155, 0, -1, 0, 1}, {141, 56}, {142, 56}, {143, 56}},
                {{9, 140, 0, -1, 0, 0}, {13, 83}, {15, 14}, {151, 15}, {81, 162}}};
        // One selection per menu, sized to the table as built above. initGame sets every entry to
        // -1 after initMenus, so that call must come first.
        menuCursors = new int[menus.length];
        allocateMenu(0, 25, 101, 21, 2, 1);
        // Overrides the fifth header value of the first menu after its entry is added.
        menus[0][0][4] = 0;
        allocateMenu(3, 31, 105, 30, 2, 1);
        allocateMenu(5, 176, 137, 68, 3, 1);
        allocateMenu(4, 36, 134, 23, 2, 1);
        allocateMenu(1, 36, 106, 30, 2, 1);
        allocateMenu(2, -1, 131, 22, 2, 1);
        buildMenuIndex = findMenu(100);
        // The shift binds after the subtraction, so this sets one bit per entry row below the
        // header. The state-100 menu as listed has a header and seven entries, so its mask is (1
        // << 7) - 1 = 127. A state-100 menu must exist, or findMenu returns -1 and the index
        // fails.
        buildMenuAllMask = (1 << menus[buildMenuIndex].length - 1) - 1;
    }

    static final void initGame() {
        // Two floors: 32 rooms of eight values, then a single room.
        rooms = new int[][][]{ new int[32][8], { { 9, 0, 0, 0, 0, 0, 0 } } };

        BattleEngine.initTables();
        System.gc();
        GameScreen.soundEnabled = false;
        BattleEngine.loadMusic();
        for (int n = 0; n < messageBuffers.length; n++) {
            messageBuffers[n] = new StringBuffer();
        }

        BattleEngine.wrappedRows = new int[500][3];
        menuRooms = new int[10][23];
        illnessRows = new int[32][1];
        newIllnessRows = new int[5][7];
        incomeRows = new int[12][3];
        celebrityEntries = new int[10][10];
        BattleEngine.boxQueue = new int[10];
        BattleEngine.boxLines = new StringBuffer[20];
        for (int n = 0; n < BattleEngine.boxLines.length; n++) {
            BattleEngine.boxLines[n] = new StringBuffer();
        }

        initMenus();
        buttonBarTop = GameScreen.screenHeight - SpriteAtlas.regions[1][3];
        GameScreen.frameRate = 15;
        languageCode = "efigsp";
        fonts = new BitmapFont[6];
        fontColors = new int[6];
        fonts[0] = loadFontOrNull("/ak");
        fonts[1] = loadFontOrNull("/am");
        fonts[2] = loadFontOrNull("/an");
        fonts[3] = loadFontOrNull("/al");
        fonts[4] = loadFontOrNull("/ao");
        fonts[5] = loadFontOrNull("/ap");
        fontColors[0] = 1;
        fontColors[1] = 0;
        fontColors[2] = 1;
        fontColors[3] = 1;
        fontColors[4] = 1;
        fontColors[5] = 1;
        currencySign = '$';
        languageMenuOpen = false;
        menuRowHeight = SpriteAtlas.regions[7][3];
        checkSaveExists();

        // Runs after checkSaveExists, so every menu starts with no selection.
        for (int n = 0; n < menuCursors.length; n++) {
            menuCursors[n] = -1;
        }

        resetCursor();
        setLoadedResources(61, true);
        changeState(1);

        // roomNames mirrors the shape of rooms at this point, one string slot per room.
        roomNames = new String[rooms.length][0];
        for (int i = 0; i < rooms.length; i++) {
            roomNames[i] = new String[rooms[i].length];
        }
        System.gc();
    }

    static final void handleStateChange() {
        switch (gameState) {
        case 83:
            unloadResources(60);
            setLoadedResources(18, false);
            break;
        case 140:
            unloadResources(loadedGroups);
            setLoadedResources(60, false);
            break;
        case 30:
            unloadResources(60);
            setLoadedResources(18, false);
            break;
        case 3:
            // The tutorial flag is set before startGame runs, so the reset sees the player's
            // choice.
            tutorialActive = cursor == 0;
            startGame(1);
            changeState(30);
            break;
        case 2:
            startGame(2);
            changeState(30);
            break;
        case 161:
        case 162:
            // Skips the unload when the loaded groups are already 60; the room map is dropped only
            // on that path.
            if (loadedGroups != 60) {
                unloadResources(loadedGroups);
                setLoadedResources(60, false);
                roomMap = null;
                System.gc();
            }
            break;
        case 7:
            unloadResources(loadedGroups);
            setLoadedResources(60, false);
            break;
        case 12:
            unloadResources(loadedGroups);
            setLoadedResources(60, false);
            revertState();
            break;
        default:
            // Any other state from 30 to 159 repositions the menu and clips drawing to the
            // 240-wide screen.
            if (gameState >= 30 && gameState < 160 && gameState != 140) {
                menuX = -76;
                menuY = 0;
                GameScreen.setClipArea(0, 0, 240, GameScreen.screenHeight, 0, 0);
                unloadResources(60);
                setLoadedResources(18, false);
            }
           break;
        }
    }

    /**
     * Returns true when this frame is fully handled and updateFrame must not run its per-state
     * switch. States 80 to 99 do nothing here.
     */
    static final boolean updateCurrentScreen() {
        if (needsRedraw || slidingOut) {
            if (gameState >= 170) {
                drawSlideIn(30);
            }
        }

        if (gameState >= 170) {
            drawSelectedHelp();
            return true;
        } else if (gameState >= 160) {
            try {
                // Exceptions from the 160-169 menu states are swallowed so the frame still counts
                // as handled. The 140-149 call below has no such guard.
                updateFullScreenMenu();
            } catch (Exception ignored) {
            }
            return true;
        } else if (gameState < 30) {
            return false;
        } else {
            if (gameState >= 140 && gameState < 150) {
                if (needsRedraw) {
                    drawSlideIn(30);
                }

                updateFullScreenMenu();
                return true;
            }

            if (gameState >= 100) {
                if (needsRedraw) {
                    dirty = true;
                    renderFrame(true);
                }

                updateListMenu(0);
            } else if (gameState < 80) {
                // Opens at most one queued message box per frame, and only when no box is open.
                // The rest are shifted left so the oldest stays at slot 0.
                if (BattleEngine.boxLineCount <= 0 && BattleEngine.boxQueueCount > 0) {
                    BattleEngine.showMessageBox(BattleEngine.boxQueue[0]);
                    BattleEngine.boxQueueCount -= 1;
                    if (BattleEngine.boxQueueCount > 0) {
                        System.arraycopy(BattleEngine.boxQueue, 1, BattleEngine.boxQueue, 0, BattleEngine.boxQueueCount);
                    }
                }

                // While a message box is open, it is drawn over the frame and true is returned so the
                // state switch in updateFrame is skipped. The second check lets the frame that
                // closes the box fall through.
                if (BattleEngine.boxLineCount > 0) {
                    renderFrame(true);
                    showButtonBar(5, -1);
                    BattleEngine.updateBox();
                    drawButtonBar(buttonBarLeft, buttonBarRight);
                    if (BattleEngine.boxLineCount > 0) {
                        return true;
                    }

                    return false;
                }

                // Only states 50 to 79 pass true.
                renderFrame(gameState >= 50);
            }

           return false;
        }
    }

    static final void updatePausedScreen() {
        int pressed = 0;
        drawSlideIn(30);
        selectFont(6);
        // Without labels, a plain text prompt accepts any key. Otherwise only the key flag 64
        // counts.
        if (labels == null) {
            int top = menuContentTop();
            int lineHeight = textureBlocks[4][1].height;
            GameScreen.textBuffer.setLength(0);
            GameScreen.textBuffer.append("PRESS ANY KEY");
            BitmapFont.alignment = 1;
            GameScreen.drawText(font, 120, top + (lineHeight >> 1));
            if (GameScreen.pressedKeys != 0) {
                pressed = 1;
            }
        } else {
            drawTitle(9);
            drawSoftKeys(-1, 80);
            if (hasKeyFlag(64)) {
                pressed = 1;
            }
        }

        if (pressed != 0) {
           lastMessageSeen = false;
            // The press is cleared so it does not carry into the next state. State 12 is set
            // directly rather than through changeState.
            GameScreen.pressedKeys = 0;
           gameState = 12;
            GameScreen.stateChangePending = true;
        }
    }

    static final void updateFrame() {
        if (gameState < 0) {
            return;
        }

        // The language menu replaces every screen except state 7 while it is open.
        if (gameState != 7 && languageMenuOpen) {
            drawLanguageMenu();
            return;
        }

        GameScreen.resetClipArea();
        buttonBarLeft = -1;
        buttonBarRight = -1;
        // The button bar's labels and pending flag are cleared each frame, so only a state that
        // sets them this frame gets it drawn at the end.
        buttonBarPending = false;

        switch (gameState) {
        case 8:
        case 9:
            // States 8 and 9 draw only the loading bar, skipping the slide and screen updates.
            drawLoadingBar();
            return;
        default:
            // A pending slide-in only becomes active at the start of the next frame.
            if (slideInPending) {
                needsRedraw = true;
                slideInPending = false;
            }

            if (updateCurrentScreen()) {
                return;
            }

            switch (gameState) {
            case 1:
                updateSplash();
                break;
            case 30:
                updateGameTick();
                break;
            case 5:
                setMusicEnabled(cursor == 1);
                changeState(161);
                // Recurses so the state chosen by changeState is drawn in this same frame. It
                // relies on that state not leading straight back into 5 or 6.
                updateFrame();
                break;
            case 6:
               // Toggles music relative to the current sound flag, then returns to the previous
               // state.
               setMusicEnabled(!GameScreen.soundEnabled);
               revertState();
               updateFrame();
                break;
            case 7:
                updatePausedScreen();
                break;
            case 20:
                BattleEngine.updateGmgPrompt();
                break;
            case 21:
                BattleEngine.updateGmgMessage();
                break;
            case 84:
               drawInbox();
               break;
            case 4:
                GameScreen.stateChangePending = true;
                GameScreen.quit = true;
                break;
            case 80:
                BattleEngine.showFinances();
                break;
            case 82:
                BattleEngine.showStaffMenu();
                break;
            case 88:
                BattleEngine.showObjectDetails();
                break;
            case 94:
                BattleEngine.showSkillLevels();
                break;
            case 90:
                showIllnessesPage();
                break;
            case 34:
                showBankruptcyScreen();
                break;
            case 81:
                drawRecordDetail(true);
                break;
            case 83:
                BattleEngine.updateHelpPages();
                break;
            case 24:
                BattleEngine.paintGmg();
                break;
            case 50:
                // cursor is absolute and listOffset is the scroll of the list, so the difference
                // indexes the visible page. cursor must not be below listOffset.
                goToRoom(selectedFloor, menuRooms[listedRoomType][cursor - listOffset], true);
                changeState(30);
                break;
            case 51:
                goToRoom(0, 0, false);
                changeState(30);
                break;
            case 54:
                moveToRoom(selectedItem, selectedFloor, menuRooms[listedRoomType][cursor - listOffset]);
                changeState(30);
                break;
            case 53:
                moveToRoom(selectedItem, 0, 0);
                changeState(30);
                break;
            case 76:
                goToRoom(0, 0, true);
                changeState(30);
                break;
            case 59:
            case 61:
                // State 59 looks for room type 2 and state 61 for room type 1.
                enterEmptyRoomOfKind(gameState == 59 ? 2 : 1);
                break;
            case 87:
                drawDayReport();
                break;
            case 89:
               drawPairingPage();
               break;
            case 91:
                drawAwardsPage();
                break;
            case 95:
                drawFinalScore();
                break;
            default:
               break;
            }

            if (buttonBarPending) {
                drawButtonBar(buttonBarLeft, buttonBarRight);
               showDateBanner();
            }
            return;
        }
    }

    /**
     * Enters only the first room on the selected floor whose type matches and which holds no
     * object (field 1 zero or below). The Buy items menu opens even if no room matched.
     */
    static final void enterEmptyRoomOfKind(int roomType) {
        for (int room = 0; room < rooms[selectedFloor].length; room++) {
            if (rooms[selectedFloor][room][0] == roomType && rooms[selectedFloor][room][1] <= 0) {
                goToRoom(selectedFloor, room, false);
                refreshRoomNames();
                break;
            }
        }

        openBuyItemsMenu();
    }

    static final void onVisibilityChange(int event)
    {
        // Every call prints the type to standard output.
        System.out.println("type" + event);
        switch(event)
        {
            case 1:
                // State 140 or missing labels means nothing happens.
                if(gameState == 140 || labels == null)
                    return;
                int state = 7;
                // States from 30 up to 159 map to 140; every other state, including the initial
                // -1, maps to 7.
                if(gameState < 160 && gameState >= 30)
                    state = 140;
                changeState(state);
                break;

            case 2:
                needsRedraw = true;
                break;
        }
    }

    static final void drawSlideIn(int progress)
    {
        int panelWidth = (progress * 240) / 30;
        // progress 0..30 maps to a panel width of 0..240, e.g. 15 gives 120; from 30 up the width
        // is held at 240 and the panel covers the full width, so the centred texture is skipped.
        if(panelWidth >= 240)
            panelWidth = 240;
        else
            GameScreen.drawTexture(textureBlocks[4][0], (240 - textureBlocks[4][0].width) >> 1, (GameScreen.screenHeight - textureBlocks[4][0].height) >> 1);
        // The clip is centred: a width of 120 gives x from 60 to 180.
        GameScreen.setClipArea((240 - panelWidth) >> 1, 0, (240 + panelWidth) >> 1, GameScreen.screenHeight, 0, 0);
        GameScreen.fillRectClipped(0, 0, 240, GameScreen.screenHeight, 0xff34c6c4);
        GameScreen.drawTexture(textureBlocks[4][4], (240 - textureBlocks[4][4].width) >> 1, 0);
        // The space between the top and bottom textures; textureBlocks[4][1] is centred vertically
        // inside it.
        int middleSpace = (GameScreen.screenHeight - textureBlocks[4][4].height) - textureBlocks[4][2].height;
        int middleY = textureBlocks[4][4].height + ((middleSpace - textureBlocks[4][1].height) >> 1);
        GameScreen.drawTexture(textureBlocks[4][1], (240 - textureBlocks[4][1].width) >> 1, middleY);
        GameScreen.drawTexture(textureBlocks[4][2], 0, GameScreen.screenHeight - textureBlocks[4][2].height);
        GameScreen.drawTexture(textureBlocks[4][3], 240 - textureBlocks[4][3].width, GameScreen.screenHeight - textureBlocks[4][3].height);
    }

    /**
     * Returns null for a null name or for any exception while loading, so callers must handle
     * null.
     */
    static final BitmapFont loadFontOrNull(String name) {
        if(name == null)
            return null;
        try
        {
            return GameScreen.loadFont(name);
        }
        catch(Exception e)
        {
            return null;
        }
    }

    static final void writeSave(int recordKind, String storeName)
    {
        // activeRecordKind is set before the GameScreen call so that load() and save() see the
        // intended record type if they run during it.
        activeRecordKind = recordKind;
        GameScreen.writeSaveData(storeName);
    }

    static final void readSave(int recordKind, String storeName)
    {
        activeRecordKind = recordKind;
        GameScreen.readSaveData(storeName);
    }

    /**
     * Throws EOFException if the stream ends before four bytes are read.
     */
    static final int readIntValue(DataInputStream stream) throws IOException
    {
        return stream.readInt();
    }

    static final void writeIntValue(DataOutputStream stream, int value) throws IOException
    {
        stream.writeInt(value);
    }

    /**
     * Field order here must match save() exactly; the stream carries no tags or lengths for fixed
     * arrays, so one read added, dropped or moved shifts every value after it.
     */
    static final void load(DataInputStream stream) throws IOException {
        // Only an activeRecordKind of 0 restores game state; a value of 2 just sets saveExists and
        // reads nothing.
        if (activeRecordKind == 2)
            saveExists = true;
        if (activeRecordKind == 0) {
            for (int idx = 0; idx < 8; idx++)
                pointsByKind[idx] = readIntValue(stream);
            for (int idx = 0; idx < 32; idx++)
                unusedSaveInts[idx] = readIntValue(stream);
            // Booleans are stored as ints; only 1 reads back as true, any other value gives false.
            for (int idx = 0; idx < 10; idx++)
                messagesRead[idx] = readIntValue(stream) == 1;
            step12Timer = readIntValue(stream);
            problemsSettled = readIntValue(stream);
            celebrityEntriesDone = readIntValue(stream);
            trainingPoints = readIntValue(stream);
            trainingPointsSpent = readIntValue(stream);
            cureCount = readIntValue(stream);
            for (int idx = 0; idx < 10; idx++)
                awardsWon[idx] = readIntValue(stream) == 1;
            curedTypesMask = readIntValue(stream);
            cheatEnabled = readIntValue(stream) == 1;
            publicityTimer = readIntValue(stream);
            celebrityPatientCountdown = readIntValue(stream);
            tutorialActive = readIntValue(stream) == 1;

            // The tutorial block is present only when the flag just read is 1, matching the
            // condition in save().
            if (tutorialActive) {
                tutorialObjectsAdded = readIntValue(stream);
                staff2ProblemReleased = readIntValue(stream);
                step15Timer = readIntValue(stream);
                step1Timer = readIntValue(stream);
                step3Timer = readIntValue(stream);
                step16Given = readIntValue(stream);
                step20Timer = readIntValue(stream);
                step7Timer = readIntValue(stream);
                step4Timer = readIntValue(stream);
                step8Timer = readIntValue(stream);
                step26Timer = readIntValue(stream);
                step10Timer = readIntValue(stream);
                step9Timer = readIntValue(stream);
                unusedTutorialTimer = readIntValue(stream);
                for (int idx = 0; idx < 2; idx++)
                    timedHelpShown[idx] = readIntValue(stream) == 1;
                // tutorialFlags and stepMessagesRead start null, so both must be allocated with at
                // least 32 entries before a load or save with tutorialActive set.
                for (int idx = 0; idx < 32; idx++) {
                    tutorialFlags[idx] = readIntValue(stream) == 1;
                    stepMessagesRead[idx] = readIntValue(stream) == 1;
                }
                for (int idx = 0; idx < 2; idx++)
                    tutorialPhases[idx] = readIntValue(stream) == 1;
            }
            // Counts read from the stream bound loops into arrays that already exist;
            // celebrityEntries, messageData, staffRecords and patients must be at least that large
            // and non-null whenever the count is above zero.
            celebrityEntryCount = readIntValue(stream);
            for (int idx = 0; idx < celebrityEntryCount; idx++) {
                for (int sub = 0; sub < 10; sub++)
                    celebrityEntries[idx][sub] = readIntValue(stream);
            }
            daysSinceProblem = readIntValue(stream);
            openProblems = readIntValue(stream);
            currentLevel = readIntValue(stream);
            speedMode = readIntValue(stream);
            frameDelay = readIntValue(stream);
            newsSourceRow = readIntValue(stream);
            newsSource = readIntValue(stream);
            newsTopic = readIntValue(stream);
            // Each diagnosedFlags entry is read again after every illnessDayCounts value, so each
            // index takes 16 ints and the last copy read sets the flag.
            for (int idx = 0; idx < 32; idx++) {
                for (int sub = 0; sub < 8; sub++) {
                    illnessDayCounts[idx][sub] = readIntValue(stream);
                    diagnosedFlags[idx] = readIntValue(stream) == 1;
                }
            }
            messageCount = readIntValue(stream);
            messageDataLength = readIntValue(stream);
            for (int idx = 0; idx < messageDataLength; idx++)
                messageData[idx] = readIntValue(stream);
            staffTotal = readIntValue(stream);
            for (int idx = 0; idx < staffTotal; idx++) {
                for (int sub = 0; sub < 71; sub++)
                    staffRecords[idx][sub] = readIntValue(stream);
            }
            patientCount = readIntValue(stream);
            for (int idx = 0; idx < patientCount; idx++) {
                for (int sub = 0; sub < 46; sub++)
                    patients[idx][sub] = readIntValue(stream);
            }
            // leavingCount is also the row count for leavingPatients, which has 3 rows, so values above 3
            // throw ArrayIndexOutOfBoundsException.
            leavingCount = readIntValue(stream);
            for (int idx = 0; idx < leavingCount; idx++) {
                for (int sub = 0; sub < 7; sub++)
                    leavingPatients[idx][sub] = readIntValue(stream);
            }
            dailyPatientLimit = readIntValue(stream);
            patientsToday = readIntValue(stream);
            inDiagnosisCount = readIntValue(stream);
            inTreatmentCount = readIntValue(stream);
            diagnosesStarted = readIntValue(stream);
            treatmentsToday = readIntValue(stream);
            unusedDayCountB = readIntValue(stream);
            unusedDayCountA = readIntValue(stream);
            departedToday = readIntValue(stream);
            diagnosedToday = readIntValue(stream);
            cureTally = readIntValue(stream);
            curedToday = readIntValue(stream);
            lostToday = readIntValue(stream);
            totalPatients = readIntValue(stream);
            unusedCountA = readIntValue(stream);
            unusedCountB = readIntValue(stream);
            totalScore = readIntValue(stream);
            bestScore = readIntValue(stream);
            floorCount = readIntValue(stream);
            // This runs after floorCount is read and before any room data is read, so it sees the
            // loaded scalars but the room arrays as they were before the load.
            updateScoreAndDifficulty(false);

            for (int floor = 0; floor < floorCount; floor++) {
                // The number of rooms per floor is not stored; it comes from the rooms array
                // already in memory, so rooms must have the same shape as when the data was
                // saved.
                for (int room = 0; room < rooms[floor].length; room++) {
                    for (int field = 0; field < 8; field++)
                        rooms[floor][room][field] = readIntValue(stream);

                    // Each room's entry 1, its object count, decides how many object values follow.
                    // For example, a value of 3 means 36 roomObjects ints, then 9 ints of kind, x
                    // and y in groups of three.
                    int objectInts = 12 * rooms[floor][room][1];
                    for (int valueIndex = 0; valueIndex < objectInts; valueIndex++)
                        roomObjects[floor][room][valueIndex] = readIntValue(stream);

                    int objects = rooms[floor][room][1];
                    for (int object = 0; object < objects; object++) {
                        setObjectFieldAt(object, 0, readIntValue(stream), floor, room);
                        setObjectFieldAt(object, 1, readIntValue(stream), floor, room);
                        setObjectFieldAt(object, 2, readIntValue(stream), floor, room);
                    }

                    // Entry 3 times LITTER_SIZE gives the litter ints, e.g. 2 * 6 = 12 ints.
                    int litterInts = rooms[floor][room][3] * LITTER_SIZE;
                    for (int litterIndex = 0; litterIndex < litterInts; litterIndex++)
                        litter[floor][room][litterIndex] = readIntValue(stream);
                }
            }

            clockSecond = readIntValue(stream);
            clockMinute = readIntValue(stream);
            clockHour = readIntValue(stream);
            clockDay = readIntValue(stream);
            clockMonth = readIntValue(stream);
            clockYear = readIntValue(stream);
            clockTicks = readIntValue(stream);
            dayNumber = readIntValue(stream);
            freePlayDay = readIntValue(stream);
            tickStep = readIntValue(stream);
            for (int idx = 0; idx < 32; idx++) {
                curesToday[idx] = readIntValue(stream);
                curesYesterday[idx] = readIntValue(stream);
            }
            for (int idx = 0; idx < 6; idx++) {
                amountsToday[idx] = readIntValue(stream);
                amountsYesterday[idx] = readIntValue(stream);
            }
            pendingFees = readIntValue(stream);
            money = readIntValue(stream);
            incomeToday = readIntValue(stream);
            costsToday = readIntValue(stream);
            fundsGraphMin = readIntValue(stream);
            fundsGraphMax = readIntValue(stream);
            // The lengths of fundsHistory and scoreHistory (12 each) are part of the format;
            // changing either breaks older data.
            for (int idx = 0; idx < fundsHistory.length; idx++)
                fundsHistory[idx] = readIntValue(stream);
            for (int idx = 0; idx < scoreHistory.length; idx++)
                scoreHistory[idx] = readIntValue(stream);
            // Income is recomputed only after fundsHistory and scoreHistory are restored.
            computeTotalSalaries();
            // Java evaluates arguments left to right, so the first int read is the one save()
            // wrote from currentFloor and the second is currentRoom; they are passed on here
            // instead of being assigned.
            BattleEngine.enterRoom(readIntValue(stream), readIntValue(stream), true);
        }
    }

    static final void save(DataOutputStream stream) throws IOException
    {
        if(activeRecordKind == 0)
        {
            for(int idx = 0; idx < 8; idx++)
                writeIntValue(stream, pointsByKind[idx]);

            for(int idx = 0; idx < 32; idx++)
                writeIntValue(stream, unusedSaveInts[idx]);

            for(int idx = 0; idx < 10; idx++)
                writeIntValue(stream, messagesRead[idx] ? 1 : 0);

            writeIntValue(stream, step12Timer);
            writeIntValue(stream, problemsSettled);
            writeIntValue(stream, celebrityEntriesDone);
            writeIntValue(stream, trainingPoints);
            writeIntValue(stream, trainingPointsSpent);
            writeIntValue(stream, cureCount);
            for(int idx = 0; idx < 10; idx++)
                writeIntValue(stream, awardsWon[idx] ? 1 : 0);

            writeIntValue(stream, curedTypesMask);
            writeIntValue(stream, cheatEnabled ? 1 : 0);
            writeIntValue(stream, publicityTimer);
            writeIntValue(stream, celebrityPatientCountdown);
            writeIntValue(stream, tutorialActive ? 1 : 0);
            if(tutorialActive)
            {
                writeIntValue(stream, tutorialObjectsAdded);
                writeIntValue(stream, staff2ProblemReleased);
                writeIntValue(stream, step15Timer);
                writeIntValue(stream, step1Timer);
                writeIntValue(stream, step3Timer);
                writeIntValue(stream, step16Given);
                writeIntValue(stream, step20Timer);
                writeIntValue(stream, step7Timer);
                writeIntValue(stream, step4Timer);
                writeIntValue(stream, step8Timer);
                writeIntValue(stream, step26Timer);
                writeIntValue(stream, step10Timer);
                writeIntValue(stream, step9Timer);
                writeIntValue(stream, unusedTutorialTimer);
                for(int idx = 0; idx < 2; idx++)
                    writeIntValue(stream, timedHelpShown[idx] ? 1 : 0);

                for(int idx = 0; idx < 32; idx++)
                {
                    writeIntValue(stream, tutorialFlags[idx] ? 1 : 0);
                    writeIntValue(stream, stepMessagesRead[idx] ? 1 : 0);
                }

                for(int idx = 0; idx < 2; idx++)
                    writeIntValue(stream, tutorialPhases[idx] ? 1 : 0);

            }
            writeIntValue(stream, celebrityEntryCount);
            for(int idx = 0; idx < celebrityEntryCount; idx++)
            {
                for(int sub = 0; sub < 10; sub++)
                    writeIntValue(stream, celebrityEntries[idx][sub]);

            }

            writeIntValue(stream, daysSinceProblem);
            writeIntValue(stream, openProblems);
            writeIntValue(stream, currentLevel);
            writeIntValue(stream, speedMode);
            writeIntValue(stream, frameDelay);
            writeIntValue(stream, newsSourceRow);
            writeIntValue(stream, newsSource);
            writeIntValue(stream, newsTopic);
            // The flag is written after every illnessDayCounts value, 8 times per index, to match the
            // layout load() expects.
            for(int idx = 0; idx < 32; idx++)
            {
                for(int sub = 0; sub < 8; sub++)
                {
                    writeIntValue(stream, illnessDayCounts[idx][sub]);
                    writeIntValue(stream, diagnosedFlags[idx] ? 1 : 0);
                }

            }

            writeIntValue(stream, messageCount);
            writeIntValue(stream, messageDataLength);
            for(int idx = 0; idx < messageDataLength; idx++)
                writeIntValue(stream, messageData[idx]);

            writeIntValue(stream, staffTotal);
            for(int idx = 0; idx < staffTotal; idx++)
            {
                for(int sub = 0; sub < 71; sub++)
                    writeIntValue(stream, staffRecords[idx][sub]);

            }

            writeIntValue(stream, patientCount);
            for(int idx = 0; idx < patientCount; idx++)
            {
                for(int sub = 0; sub < 46; sub++)
                    writeIntValue(stream, patients[idx][sub]);

            }

            writeIntValue(stream, leavingCount);
            for(int idx = 0; idx < leavingCount; idx++)
            {
                for(int sub = 0; sub < 7; sub++)
                    writeIntValue(stream, leavingPatients[idx][sub]);

            }

            writeIntValue(stream, dailyPatientLimit);
            writeIntValue(stream, patientsToday);
            writeIntValue(stream, inDiagnosisCount);
            writeIntValue(stream, inTreatmentCount);
            writeIntValue(stream, diagnosesStarted);
            writeIntValue(stream, treatmentsToday);
            writeIntValue(stream, unusedDayCountB);
            writeIntValue(stream, unusedDayCountA);
            writeIntValue(stream, departedToday);
            writeIntValue(stream, diagnosedToday);
            writeIntValue(stream, cureTally);
            writeIntValue(stream, curedToday);
            writeIntValue(stream, lostToday);
            writeIntValue(stream, totalPatients);
            writeIntValue(stream, unusedCountA);
            writeIntValue(stream, unusedCountB);
            writeIntValue(stream, totalScore);
            writeIntValue(stream, bestScore);
            writeIntValue(stream, floorCount);
            for(int floor = 0; floor < floorCount; floor++)
            {
                for(int room = 0; room < rooms[floor].length; room++)
                {
                    for(int field = 0; field < 8; field++)
                        writeIntValue(stream, rooms[floor][room][field]);

                    int objectInts = 12 * rooms[floor][room][1];
                    for(int valueIndex = 0; valueIndex < objectInts; valueIndex++)
                        writeIntValue(stream, roomObjects[floor][room][valueIndex]);

                    int objects = rooms[floor][room][1];
                    for(int object = 0; object < objects; object++)
                    {
                        writeIntValue(stream, getObjectFieldAt(object, 0, floor, room));
                        writeIntValue(stream, getObjectFieldAt(object, 1, floor, room));
                        writeIntValue(stream, getObjectFieldAt(object, 2, floor, room));
                    }

                    int litterInts = rooms[floor][room][3] * LITTER_SIZE;
                    for(int litterIndex = 0; litterIndex < litterInts; litterIndex++)
                        writeIntValue(stream, litter[floor][room][litterIndex]);
                }

            }

            writeIntValue(stream, clockSecond);
            writeIntValue(stream, clockMinute);
            writeIntValue(stream, clockHour);
            writeIntValue(stream, clockDay);
            writeIntValue(stream, clockMonth);
            writeIntValue(stream, clockYear);
            writeIntValue(stream, clockTicks);
            writeIntValue(stream, dayNumber);
            writeIntValue(stream, freePlayDay);
            writeIntValue(stream, tickStep);
            for(int idx = 0; idx < 32; idx++)
            {
                writeIntValue(stream, curesToday[idx]);
                writeIntValue(stream, curesYesterday[idx]);
            }

            for(int idx = 0; idx < 6; idx++)
            {
                writeIntValue(stream, amountsToday[idx]);
                writeIntValue(stream, amountsYesterday[idx]);
            }

            writeIntValue(stream, pendingFees);
            writeIntValue(stream, money);
            writeIntValue(stream, incomeToday);
            writeIntValue(stream, costsToday);
            writeIntValue(stream, fundsGraphMin);
            writeIntValue(stream, fundsGraphMax);
            for(int idx = 0; idx < fundsHistory.length; idx++)
                writeIntValue(stream, fundsHistory[idx]);

            for(int idx = 0; idx < scoreHistory.length; idx++)
                writeIntValue(stream, scoreHistory[idx]);

            // These two trail everything else; load() reads them last and passes them straight to
            // BattleEngine.enterRoom.
            writeIntValue(stream, currentFloor);
            writeIntValue(stream, currentRoom);
            markSaveExists();
        }
    }

    static final void openBuyItemsMenu()
    {
        changeState(30);
        changeState(51);
        changeState(135);
    }

    static final void resetState()
    {
        needsRedraw = true;
        roomChanged = true;
        dirty = true;
        cursorRoom = -1;
        // Clears any pressed-key state kept in GameScreen.
        GameScreen.pressedKeys = 0;
    }

    static final void cacheImage(int block, int slot, String name)
    {
        // Each slot is loaded once; if loadTexture returns null the slot stays empty and the next
        // call tries again.
        if(textureBlocks[block][slot] == null)
            textureBlocks[block][slot] = GameScreen.loadTexture(name);
    }

    static final void switchMusic(int from, int to) {
        if (to >= 160) {
            if (from < 160)
            {
                BattleEngine.playMusic(0);
            }
            // A move from 162 to 161 starts track 0 again even though both states are at or above
            // 160.
            if (from == 162 && to == 161)
                BattleEngine.playMusic(0);
        } else if (from >= 160 && to != 0 && GameScreen.soundEnabled)
            BattleEngine.stopMusic(0);
        // This runs after the block above, so a move from 140 to 162 first starts track 0 and then
        // stops it when sound is on.
        if (from == 140 && to == 162 && GameScreen.soundEnabled)
            BattleEngine.stopMusic(0);
    }

    static final void showStaffInRoom()
    {
        changeState(30);
        // The room's entry list is rebuilt with the focused staff member as its only entry.
        roomEntries[0][0] = 1;
        roomEntries[0][1] = focusedStaff;
        roomEntryCount = 1;
        openRoomEntry(0);
        goToRoom(staffRecords[focusedStaff][0], staffRecords[focusedStaff][1], true);
    }

    static final void startTraining()
    {
        if(tutorialActive)
            tryTutorialStep(27);
        if(gameState == 155)
        {
            focusedStaff = selectedItem;
            changeState(30);
        } else
        {
            changeState(81);
        }
        // The periods are computed after focusedStaff may have been replaced by selectedItem. For
        // example, cursor 3 with staffRecords[focusedStaff][35] of 4 gives 1.
        int periods = (cursor + 2) - staffRecords[focusedStaff][35];
        sendToTraining(focusedStaff, staffRecords[focusedStaff][21], periods);
        changeState(30);
    }

    static final void returnToRoomView()
    {
        if(gameState == 140)
            GameScreen.stateChangePending = true;
        // Defaults of -1 for both apply unless the state is 151, which keeps the entry of type 1
        // (staff) for the selected staff member.
        int keptType = -1;
        int keptIndex = -1;
        if(gameState == 151)
        {
            keptType = 1;
            keptIndex = selectedItem;
        }
        buildRoomEntries(keptIndex, keptType);
        cursorRoom = -1;
    }

    static final void placeBoughtItem()
    {
        // On failure the view goes to floor 0, room 0 and nothing is saved.
        if(spawnObject(itemToBuy, levelToBuy, Stats.placeCells[itemToBuy][0], Stats.placeCells[itemToBuy][1], true, true))
        {
            if(levelToBuy == 3)
                grantAward(8);
            // Only items 9, 0 and 2 go back to the current floor and room.
            if(itemToBuy == 9 || itemToBuy == 0 || itemToBuy == 2)
                goToRoom(currentFloor, currentRoom, false);
            refreshRoomNames();
            changeState(30);
            // Record kind 0 selects the full game-state record in save().
            writeSave(0, "8bithospv14");
        } else
        {
            goToRoom(0, 0, false);
            changeState(30);
        }
    }

    static final void selectStaffMember()
    {
        focusedStaff = sortedStaff[cursor];
        // The defaults are written on every call so a swapped order from an earlier selection
        // never carries over.
        staffPages[0] = 107;
        staffPages[1] = 171;
        staffPages[2] = 126;
        staffPages[3] = 125;
        if(hasProblem(focusedStaff))
        {
            staffPages[0] = 171;
            staffPages[1] = 107;
            staffPages[2] = 126;
            staffPages[3] = 125;
        }
        BattleEngine.updateStats(focusedStaff);
        pageIndex = 0;
        // The tutorial step is tried only for staff member 0 once flag 17 is set, and state 84
        // follows only if tryTutorialStep succeeds.
        if(tutorialActive && focusedStaff == 0 && tutorialFlags[17] && tryTutorialStep(18))
        {
            changeState(84);
        }
    }

    static final void chooseItemToBuy() {
        // The current room's type picks the itemsByRoomType row; entryIndexes[cursor] picks the
        // column.
        int roomType = rooms[currentFloor][currentRoom][0];
        itemToBuy = itemsByRoomType[roomType][entryIndexes[cursor]];
        // levelToBuy is set to 1 only when the bit test passes and is never reset here, so an
        // earlier value stays otherwise.
        if (testBit(itemToBuy, treatmentKindMask))
            levelToBuy = 1;
        changeState(32);
    }

    static final void changeState(int newState) {
        System.out.println(new StringBuffer().append("state :").append(newState).toString());
        resetState();
        switchMusic(gameState, newState);
        if (gameState == 140 && newState >= 30 && newState < 160) GameScreen.stateChangePending = true;
        // These cases run an action without leaving the current state. Those that return skip the
        // history push and the state change below.
        switch (newState) {
            case 0x0:
                revertState();
                return;
            case 0x7:
                GameScreen.stateChangePending = true;
                break;
            case 0xe:
                setMusicEnabled(!GameScreen.soundEnabled);
                return;
            case 0xf:
                cycleSpeed();
                return;
            case 0x14:
                System.out.println(new StringBuffer().append("state").append(newState).append("GMG").toString());
                BattleEngine.resetTextLayout();
                break;
            case 0x1e:
                returnToRoomView();
                break;
            case 0x37:
                showStaffInRoom();
                return;
            case 0x38:
                startTraining();
                return;
            case 0x3a:
                BattleEngine.trainSelectedStaff();
                return;
            case 0x51:
                if (gameState == 151) sortedStaff[cursor] = selectedItem;
                break;
            case 0x53:
                BattleEngine.initHelpPages();
                GameScreen.stateChangePending = true;
                break;
            case 0x5b:
                resetScroll();
                break;
            case 0x5e:
                cursor = staffRecords[selectedItem][0x45];
                break;
            case 0x87:
                disableEntryRange(135, topItemLevels[currentLevel] + 1, -1);
                break;
            case 0x8c:
                lastScreen = gameState;
                GameScreen.stateChangePending = true;
                break;
            case 0x96:
                updateObjectOptionsMenu();
                break;
            case 0x97:
                updateStaffOptionsMenu(selectedItem);
                break;
            case 0x9b:
                updateTrainingMenu(selectedItem);
                break;
        }
        // A state already on the history stack is not pushed again: the stack is cut back to that
        // entry and revertState replays it, so re-entering a screen acts like pressing back until
        // it is reached.
        if (!goingBack) {
            for (int index = 0; index <= historyTop; index++) {
                if (stateHistory[index] == newState) {
                    historyTop = index;
                    revertState();
                    return;
                }
            }
        }
        slideInPending = true;
        switch (newState) {
            case 0x1:
                slideInPending = false;
                splashStep = 0;
                splashStartTime = -1;
                splashStepFrames = 0;
                slideInFrame = 0;
                break;
            case 0x2:
            case 0x3:
            case 0xa1:
                GameScreen.stateChangePending = true;
                break;
        }
        // Going back pops one entry instead of pushing. State 7 is never recorded, so back never
        // returns to it. The stack holds at most 20 entries, the length of stateHistory.
        if (goingBack) historyTop--; else if (gameState != 7) {
            stateHistory[++historyTop] = gameState;
        }
        if (gameState == 162 && newState == 161 && saveExists) {
            writeSave(0, "8bithospv14");
        }
        gameState = newState;
        // States from 170 up are help pages. They take no cursor and pick their help entry from
        // the state number.
        if (gameState >= 170) {
            slideInPending = false;
            BattleEngine.resetTextLayout();
            helpTopic = findHelpTopic(gameState);
        } else {
            // States below 30 only record the state. States 30 to 99 run their setup but build no
            // menu. States 100 to 169 also open the menu routed for the state. State 161 is the
            // root and clears the history.
            if (gameState < 160) {
                if (gameState < 30) return;
                switch (gameState) {
                    case 0x20:
                        if (!goingBack) {
                            placeBoughtItem();
                            return;
                        }
                        break;
                    case 0x34:
                        removeCurrentRoomObject(selectedItem);
                        resetRoom(currentFloor, currentRoom);
                        // This nested call pushes 52 onto the history and ends in state 51. State
                        // 51 is below 100, so the menu setup that follows does not run.
                        changeState(51);
                        break;
                    case 0x3c:
                        showObjectInfo(selectedItem);
                        break;
                    case 0x50:
                        BattleEngine.initFinances();
                        break;
                    case 0x51:
                        if (!goingBack) selectStaffMember();
                        break;
                    case 0x54:
                        openInbox();
                        break;
                    case 0x59:
                        collectPairCandidates();
                        break;
                    case 0x5a:
                        resetMenu();
                        break;
                    case 0x64:
                        // When entered forward, state 100 replaces the previous history top with
                        // 30, so back from it leads to state 30 whatever screen opened it.
                        if (!goingBack) stateHistory[historyTop] = 30;
                        updateHelpState();
                        break;
                    case 0x65:
                        buildCategoryMenu(101, 50, currentFloor);
                        break;
                    case 0x66:
                        updateStaffMenu();
                        break;
                    case 0x68:
                        if (!goingBack) chooseItemToBuy();
                        break;
                    case 0x69:
                        buildItemMenu(cursor + 1);
                        break;
                    case 0x6a:
                        if (!goingBack) buildCategoryListMenu(rowCategories[cursor - categoryRowOffset]);
                        break;
                    case 0x6b:
                        updateBuyItemsEntries();
                        break;
                    case 0x6c:
                        if (!goingBack) {
                            prepareHireMenu();
                            changeState(82);
                        }
                        // This returns before the menu setup for 108. Going forward always jumps
                        // on to 82, and going back leaves 108 as the current state with no menu
                        // set up.
                        return;
                    case 0x6d:
                        disableRolesWithoutStaff(true);
                        // The menu set up below is the one for state 130, although the history has
                        // already recorded the state that led here.
                        gameState = 130;
                        break;
                    case 0x86:
                        if (!goingBack) buildRoomListMenu(listedRoomType, (cursor - listOffset) + 1);
                        break;
                    case 0x89:
                        buildStaffListMenu();
                        break;
                    case 0x8a:
                        updateBuildMenu();
                        break;
                    case 0x99:
                        removeStaff(selectedItem);
                        break;
                }
                if (gameState >= 100) {
                    slideInPending = false;
                    resetCursor();
                    if (gameState == 161) historyTop = -1;
                    activeMenu = findMenu(gameState);
                    cursor = -1;
                }
            } else {
                slideInPending = false;
                resetCursor();
                if (gameState == 161) historyTop = -1;
                activeMenu = findMenu(gameState);
                cursor = -1;
            }
        }
    }

	/**
	 * Back from the root state 161 goes to 163 instead of popping. Back from 131 drops one extra
	 * entry, skipping the screen beneath it. goingBack must be cleared afterwards, or the next
	 * forward move would pop instead of push.
	 */
	static final void revertState() {
        if (gameState == 161) {
            changeState(163);
        } else {
            if (gameState == 131) {
                historyTop--;
            }
            goingBack = true;
            changeState(stateHistory[historyTop]);
            goingBack = false;
            // This flag makes updateFullScreenMenu restore the cursor row saved in menuCursors instead of
            // starting on the first row.
            if (gameState >= 160 && gameState < 170) {
                restoreMenuCursor = true;
            }
        }
    }

    /**
     * Message ids: condition 100 (roomObjects index 1+object*12) gives 80. Room field 6 values 1, 3
     * and 2 give 76, 77 and 78. A value of 0 gives 79 when no staff member has field 67 at or below
     * 0 with field 21 equal to 1. If one exists, the room field becomes 1 and no message is shown.
     * They say the object's state: full condition, a repair asked for, under repair, someone on
     * the way, nobody free to repair it (63 to 67 are tutorial texts and the partner label).
     */
    static final void showObjectInfo(int object) {
        int message = 80;
        changeState(30);
        if (roomObjects[currentFloor][currentRoom][1 + (object * 12)] != 100) {
            int staff;
            int repairState = rooms[currentFloor][currentRoom][6];
            if (repairState == 0) {
                message = 79;
                staff = 0;
                while (staff < staffTotal) {
                    if (staffRecords[staff][67] > 0 || staffRecords[staff][21] != 1) {
                        staff++;
                    } else {
                        rooms[currentFloor][currentRoom][6] = 1;
                        return;
                    }
                }
            }
            if (repairState == 1) {
                message = 76;
            }
            if (repairState == 3) {
                message = 77;
            }
            if (repairState == 2) {
                message = 78;
            }
        }
        BattleEngine.showMessageBox(message);
    }

    /**
     * This fills ids[0..count) with the ids first..first+count-1 and insertion-sorts them. The first
     * key is the surname, label 77 + field 32, and the second the first name, label field 31, both
     * compared with String.compareTo, which is case-sensitive. This is the same order appendStaffNameSurnameFirst prints. Entries equal on
     * both keys do not keep their index order.
     */
    static final void sortByName(int[] ids, int first, int count) {
        for (int n = 0; n < count; n++) {
            ids[n] = first + n;
        }
        for (int next = 1; next < count; next++) {
            int pos = next;
            int surname = 77 + staffRecords[ids[next]][32];
            int firstName = staffRecords[ids[next]][31];
            while (pos > 0) {
                int prevSurname = 77 + staffRecords[ids[pos - 1]][32];
                int prevFirstName = staffRecords[ids[pos - 1]][31];
                int order = labels[57][prevSurname].compareTo(labels[57][surname]);
                if (order < 0 || (order == 0 && labels[57][prevFirstName].compareTo(labels[57][firstName]) < 0)) {
                    break;
                }
                pos--;
            }
            if (pos < next) {
                int id = ids[next];
                System.arraycopy(ids, pos, ids, pos + 1, next - pos);
                ids[pos] = id;
            }
        }
    }

    /**
     * Both ends are inclusive and max must not be below min. For example, (3, 5) gives 3 + r % 3, so
     * the result is 3, 4 or 5.
     */
    static final int randomInRange(int min, int max) {
        return min + GameScreen.abs(GameScreen.nextRandom()) % (max + 1 - min);
    }

    /**
     * Each object of a room holds three fields (kind, x, y) in one flat array: a field of an object
     * is at index field + 3*object, so (2, 1) reads index 7. The *At variants take the floor and
     * room explicitly instead of the current ones.
     */
    static final int getObjectField(int object, int field) {
        return objectPlacements[currentFloor][currentRoom][field + (3 * object)];
    }

    static final int getObjectFieldAt(int object, int field, int floor, int room) {
        return objectPlacements[floor][room][field + (3 * object)];
    }

    static final void setObjectField(int object, int field, int value) {
        objectPlacements[currentFloor][currentRoom][field + (3 * object)] = value;
    }

    static final void setObjectFieldAt(int object, int field, int value, int floor, int room) {
        objectPlacements[floor][room][field + (3 * object)] = value;
    }

    static final void appendStaffName(int staff) {
        GameScreen.textBuffer.append(labels[57][staffRecords[staff][31]]);
        GameScreen.textBuffer.append(" ");
        GameScreen.textBuffer.append(labels[57][77 + staffRecords[staff][32]]);
    }

    static final void appendStaffNameSurnameFirst(int staff) {
        GameScreen.textBuffer.append(labels[57][77 + staffRecords[staff][32]]);
        GameScreen.textBuffer.append(", ");
        GameScreen.textBuffer.append(labels[57][staffRecords[staff][31]]);
    }

    /**
     * The result is true if any bit of the mask is pressed, so one mask can cover several keys.
     */
    static final boolean hasKeyFlag(int mask) {
        if ((GameScreen.pressedKeys & mask) != 0) {
            return true;
        }
        return false;
    }

    /**
     * Font numbers are 1-based. Font n uses fonts[n-1] with colour fontColors[n-1].
     */
    static final void selectFont(int number) {
        font = fonts[number - 1];
        font.color = fontColors[number - 1];
    }

    static final int bufferFirstLabel(int group) {
        return bufferLabel(group, 0);
    }

    /**
     * A negative label group leaves the buffer empty, so the returned width is that of empty text.
     */
    static final int bufferLabel(int group, int line) {
        GameScreen.textBuffer.setLength(0);
        if (group >= 0) {
            GameScreen.textBuffer.append(labels[group][line]);
        }
        return GameScreen.measureText(font);
    }

    static final void drawLabelAt(int group, int x, int y) {
        bufferFirstLabel(group);
        GameScreen.drawText(font, x, y);
    }

    static final void drawLabelList(int group, int x, int y) {
        BitmapFont.alignment = 1;
        for (int line = 0; line < labels[group].length; line++) {
            bufferLabel(group, line);
            GameScreen.drawText(font, x, y);
            y += font.height;
        }
    }

    static final void initTitleY() {
        // The -1 value marks the base line as not yet computed. It is set once from the menu top
        // and then reused.
        if (titleY == -1) {
            titleY = menuContentTop() + 6;
        }
    }

    static final void drawTitle(int group) {
        initTitleY();
        drawTitleAt(group, titleY);
    }

    static final void drawTitleAt(int group, int y) {
        selectFont(6);
        drawLabelList(group, 120, y);
    }

    /**
     * Intro sequence. Steps 0 and 1 draw a centred splash image on the colour from splashColors, and
     * a missing image skips its step at once. Step 2 runs the slide-in. Splashes advance after 1 s
     * and step 2 after 5 s, or any step advances early on key mask 65552.
     */
    static final void updateSplash() {
        splashStepFrames++;
        slideInFrame = 0;
        if (splashStep < 2) {
            GameScreen.fillRectClipped(0, 0, 240, GameScreen.screenHeight, splashColors[splashStep]);
            if (textureBlocks[1][splashStep] == null) {
                splashStep++;
                splashStartTime = -1;
            } else {
                GameScreen.drawTexture(textureBlocks[1][splashStep], (240 - textureBlocks[1][splashStep].width) >> 1, (GameScreen.screenHeight - textureBlocks[1][splashStep].height) >> 1);
            }
        }
        if (splashStep == 2) {
            drawSlideIn(0);
        }
        if (splashStartTime < 0) {
            splashStartTime = System.currentTimeMillis();
        }
        splashTime = System.currentTimeMillis();
        if ((splashTime - splashStartTime > 1000 && splashStep < 2) || hasKeyFlag(65552) || (splashTime - splashStartTime > 5000 && splashStep == 2)) {
            GameScreen.pressedKeys = 0;
            splashStep++;
            splashStartTime = System.currentTimeMillis();
            splashStepFrames = 0;
            if (splashStep > 2) {
                GameScreen.textBuffer.setLength(0);
                GameScreen.setClipArea(0, 0, 240, GameScreen.screenHeight, 0, 0);
                BattleEngine.gmgMode = 0;
                try {
                    // If the Operator-Mode application property is missing or not a number, the
                    // mode stays 0. Mode 3 leads to state 24 instead of the main menu (160).
                    BattleEngine.gmgMode = Integer.parseInt(MILEENTRY.instance.getAppProperty("Operator-Mode"));
                } catch (Exception e) {
                }
                BattleEngine.loadLogo();
                if (BattleEngine.gmgMode == 3) {
                    BattleEngine.loadDictionaries();
                    BattleEngine.resetTextLayout();
                    changeState(24);
                    slideInFrame = 0;
                    return;
                }
                languageMenuOpen = true;
                changeState(160);
                slideInFrame = 0;
            }
        }
    }

    /**
     * Label 15 or 16 shows music on or off. In menu 164 only the first row whose action is 6 is
     * relabelled. In menu 140 every row whose action is 14 is relabelled. Row 0 is the header and
     * is skipped.
     */
    static final void setMusicEnabled(boolean enabled) {
        int label = enabled ? 15 : 16;
        GameScreen.soundEnabled = enabled;
        int optionsMenu = findMenu(164);
        int optionsRow = 1;
        while (true) {
            if (optionsRow < menus[optionsMenu].length) {
                if (menus[optionsMenu][optionsRow][1] == 6) {
                    menus[optionsMenu][optionsRow][0] = label;
                    break;
                }
                optionsRow++;
            } else {
                break;
            }
        }
        int pauseMenu = findMenu(140);
        for (int pauseRow = 1; pauseRow < menus[pauseMenu].length; pauseRow++) {
            if (menus[pauseMenu][pauseRow][1] == 14) {
                menus[pauseMenu][pauseRow][0] = label;
            }
        }
        if (!enabled) {
            BattleEngine.stopMusic(0);
        }
    }

    /**
     * Cycles modes 0, 1, 2 with tickStep 30, 60, 120 and frameDelay 6, 12, 24. Any other value of
     * speedMode is left unchanged.
     */
    static final void cycleSpeed() {
        if (speedMode == 0) {
            speedMode = 1;
            tickStep = 60;
            frameDelay = 12;
            return;
        }
        if (speedMode == 1) {
            speedMode = 2;
            tickStep = 120;
            frameDelay = 24;
            return;
        }
        if (speedMode == 2) {
            speedMode = 0;
            tickStep = 30;
            frameDelay = 6;
        }
    }

    /**
     * Passing -1 omits a key. The left label is left-aligned at x 10 and the right label is
     * right-aligned at x 230.
     */
    static final void drawSoftKeys(int leftGroup, int rightGroup) {
        selectFont(1);
        if (leftGroup != -1) {
            BitmapFont.alignment = 0;
            drawLabelAt(leftGroup, 10, (GameScreen.screenHeight - 1) - font.height);
        }
        if (rightGroup != -1) {
            BitmapFont.alignment = 2;
            drawLabelAt(rightGroup, 230, (GameScreen.screenHeight - 1) - font.height);
        }
    }

    static final void showButtonBar(int leftGroup, int rightGroup) {
        buttonBarLeft = leftGroup;
        buttonBarRight = rightGroup;
        buttonBarPending = true;
    }

    /**
     * From buttonBarTop down, this paints bands of 1, 1, 6 and 4 pixels, then fills to the screen
     * bottom. Each button is as wide as its text plus 8, and never narrower than
     * SpriteAtlas.regions[0][2]. The current font is saved and put back afterwards.
     */
    static final void drawButtonBar(int leftGroup, int rightGroup) {
        buttonBarPending = false;
        int y = buttonBarTop;
        GameScreen.fillRectClipped(0, y, 240, 1, -16777216);
        y++;
        GameScreen.fillRectClipped(0, y, 240, 1, -6502946);
        y++;
        GameScreen.fillRectClipped(0, y, 240, 6, -8147763);
        y += 6;
        GameScreen.fillRectClipped(0, y, 240, 4, -8674107);
        y += 4;
        GameScreen.fillRectClipped(0, y, 240, GameScreen.screenHeight - y, -9794644);
        savedFont = font;
        selectFont(1);
        BitmapFont.alignment = 1;
        if (leftGroup != -1) {
            GameScreen.textBuffer.setLength(0);
            GameScreen.textBuffer.append(labels[leftGroup][0]);
            int leftWidth = Math.max(GameScreen.measureText(font) + 8, SpriteAtlas.regions[0][2]);
            int leftX = leftWidth >> 1;
            BattleEngine.drawCappedBar(textureBlocks[0][0], 14, 0, buttonBarTop, leftWidth);
            GameScreen.drawText(font, leftX, (GameScreen.screenHeight - 2) - font.height);
        }
        if (rightGroup != -1) {
            GameScreen.textBuffer.setLength(0);
            GameScreen.textBuffer.append(labels[rightGroup][0]);
            int rightWidth = Math.max(GameScreen.measureText(font) + 8, SpriteAtlas.regions[0][2]);
            int rightX = 240 - (rightWidth >> 1);
            BattleEngine.drawCappedBar(textureBlocks[0][0], 14, 240 - rightWidth, buttonBarTop, rightWidth);
            GameScreen.drawText(font, rightX, (GameScreen.screenHeight - 2) - font.height);
        }
        font = savedFont;
    }

    /**
     * Row 0 is a 6-int header: title label, menu state, first row, last row (-1 for the last row
     * present), disabled-row bit mask, and soft-key kind. Item rows 1..entryCount hold label, target state
     * and flags. The row 0 created by the array allocation is released before the header replaces
     * it.
     */
    static final void allocateMenu(int menu, int titleLabel, int state, int entryCount, int rowLength, int softKeyKind) {
        menus[menu] = new int[entryCount + 1][rowLength];
        menus[menu][0] = null;
        System.gc();
        menus[menu][0] = new int[]{titleLabel, state, 0, -1, 0, softKeyKind};
        System.gc();
    }

    static final void resetCursor() {
        cursor = 0;
    }

    /**
     * Soft-key kind 0 gives 7 on menu 161, 80 on menu 140 and 14 elsewhere. Kind 1 gives 6. Any
     * other kind gives -1, meaning no back key.
     */
    static final int getBackAction() {
        if (menus[activeMenu][0][5] == 0) {
            if (menus[activeMenu][0][1] == 161) return 7;
            if (menus[activeMenu][0][1] == 140) return 80;
            return 14;
        }
        if (menus[activeMenu][0][5] == 1) return 6;
        return -1;
    }

    static final void updateFullScreenMenu() {
        // This counter drives the slide-in and stops at 30.
        if (slideInFrame < 30) {
            slideInFrame++;
        }
        int backAction = getBackAction();
        if (restoreMenuCursor) {
            cursor = menuCursors[activeMenu];
            restoreMenuCursor = false;
            needsRedraw = true;
        }
        // A cursor of -1, as set by changeState, or one restored onto a row hidden since (CONTINUE
        // after the save is deleted) starts on the header's first row.
        if (cursor < menus[activeMenu][0][2]) {
            cursor = menus[activeMenu][0][2];
            needsRedraw = true;
        }
        firstRow = menus[activeMenu][0][2];
        lastRow = menus[activeMenu][0][3];
        if (lastRow == -1) {
            // Header plus items, made zero-based. A length of 5 has item rows 1 to 4, so the last
            // row is 3.
            lastRow = menus[activeMenu].length - 2;
        }
        // The root menu hides its last row unless the extra item is enabled and the operator mode
        // is neither 0 nor 3.
        if (menus[activeMenu][0][1] == 161 && (!BattleEngine.gmgPresent || BattleEngine.gmgMode == 3 || BattleEngine.gmgMode == 0)) {
            lastRow--;
        }
        int rowCount = 1 + lastRow - firstRow;
        selectFont(6);
        int menuTop = menuContentTop();
        int areaHeight = textureBlocks[4][1].height;
        int areaTop = menuTop;
        if (menus[activeMenu][0][1] != 161) {
            int titleHeight = labels[menus[activeMenu][0][0]].length * font.height;
            menuTop += 6;
            selectFont(6);
            areaTop = menuTop + titleHeight;
            areaHeight -= titleHeight + 6;
        }
        selectFont(6);
        // Row pitch is a sixth of the space left after 12 pixels, but at least lineHeight+1. For
        // example, a height of 120, lineHeight 14 and 4 rows give max(18, 15) = 18 and a top
        // offset of (120-72)/2 = 24.
        int rowHeight = Math.max((areaHeight - 12) / 6, 1 + font.height);
        int firstRowY = areaTop + ((areaHeight - (rowCount * rowHeight)) >> 1);
        if (activeMenu != -1) {
            drawSlideIn(slideInFrame);
            if (menus[activeMenu][0][1] != 161) {
                selectFont(6);
                drawTitleAt(menus[activeMenu][0][0], menuTop);
            }
            int shown = 0;
            for (int row = firstRow; row <= lastRow; row++) {
                BitmapFont.alignment = 0;
                if (row == cursor) {
                    BattleEngine.drawArrow(1, 0, 15, firstRowY + (shown * rowHeight) + ((font.height - 2) >> 1));
                    BattleEngine.drawArrow(0, 1, 225, firstRowY + (shown * rowHeight) + ((font.height - 2) >> 1));
                }
                BitmapFont.alignment = 1;
                int label = menus[activeMenu][row + 1][0];
                GameScreen.textBuffer.setLength(0);
                GameScreen.textBuffer.append(labels[label][0]);
                if (label == 151) {
                    GameScreen.textBuffer.append(": ");
                    GameScreen.textBuffer.append(labels[label][speedMode + 1]);
                }
                GameScreen.drawText(font, 120, firstRowY + (shown * rowHeight));
                shown++;
            }
        }
        selectFont(1);
        drawSoftKeys(4, backAction);
        if (hasKeyFlag(8193)) {
            if (cursor > firstRow) {
                cursor--;
                needsRedraw = true;
            }
        } else if (hasKeyFlag(524290)) {
            if (cursor < lastRow) {
                cursor++;
                needsRedraw = true;
            }
        } else if (hasKeyFlag(65584)) {
            // The row is remembered so that coming back to this menu restores it.
            menuCursors[activeMenu] = cursor;
            changeState(menus[activeMenu][cursor + 1][1]);
        } else if (hasKeyFlag(64) && backAction != -1) {
            // Back from menu 140 returns to 87 directly when 140 was opened from there.
            if (gameState == 140 && lastScreen == 87) {
                changeState(87);
            } else {
                revertState();
            }
        }
    }

	/**
	 * When draw is false, nothing is drawn: this pass measures the widest row into itemTextWidth. When
	 * draw is true, rows are drawn rowHeight pixels apart. Rows first..last are drawn, and x comes
	 * from style below state 150 or from mapMenuLeft at 150 and above.
	 */
	static final void drawMenuItems(boolean draw, int y, int rowHeight, int style, int first, int last) {
        // shifts the item text right when the upper scroll arrow is shown
        int offset = 0;
        menuLeft = 0;
        selectFont(1);
        BitmapFont.alignment = 0;
        if (draw) {
            if (gameState < 150) {
                if (style == 0) {
                    menuLeft = 1;
                }
                if (style == 1) {
                    menuLeft = (240 - menuWidth) >> 1;
                }
            } else {
                menuLeft = mapMenuLeft;
            }
        } else {
            itemTextWidth = 0;
        }
        if (draw) {
            int frameWidth = menuWidth;
            int rowsHeight = rowHeight * ((last + 1) - first);
            int frameHeight = rowsHeight;
            if (first > firstRow) {
                offset += 15;
                frameWidth += 15;
                frameHeight = rowsHeight + rowHeight;
            }
            if (last < lastRow) {
                frameWidth += 15;
                frameHeight = rowsHeight + rowHeight;
            }
            BattleEngine.drawFrame(menuLeft, y, frameWidth, frameHeight, 3);
            if (first > firstRow) {
                BattleEngine.drawArrow(0, 7, menuLeft, y + frameHeight);
            }
            if (last < lastRow) {
                BattleEngine.drawArrow(1, 6, menuLeft + frameWidth, y + frameHeight);
            }
        }
        for (int row = first; row <= last; row++) {
            int label = menus[activeMenu][row + 1][0];
            GameScreen.textBuffer.setLength(0);
            if (label == -1) {
                GameScreen.textBuffer.append(roomNames[selectedFloor][menuRooms[listedRoomType][row - listOffset]]);
            } else if (label == 57) {
                if (gameState == 137) {
                    int fontNumber = 1;
                    if ((menus[activeMenu][row + 1][2] & 1) != 0) {
                        fontNumber = 3;
                    }
                    selectFont(fontNumber);
                    appendStaffNameSurnameFirst(sortedStaff[row]);
                } else {
                    appendStaffName(sortedStaff[row]);
                }
            } else {
                if (gameState == 105 && rooms[currentFloor][currentRoom][0] == 1) {
                    GameScreen.textBuffer.append(labels[193][levelToBuy - 1]);
                }
                GameScreen.textBuffer.append(labels[label][0]);
                if (gameState == 104) {
                    GameScreen.textBuffer.append(' ');
                    GameScreen.textBuffer.append(currencySign);
                    // Prices are shown in thousands, so 125000 becomes 125K.
                    GameScreen.textBuffer.append(Stats.prices[itemToBuy][row - first] / 1000);
                    GameScreen.textBuffer.append('K');
                }
                if (gameState == 105) {
                    int roomType = rooms[currentFloor][currentRoom][0];
                    int item = itemsByRoomType[roomType][entryIndexes[row]];
                    GameScreen.textBuffer.append(' ');
                    GameScreen.textBuffer.append(currencySign);
                    GameScreen.textBuffer.append(Stats.prices[item][rowLevels[row]] / 1000);
                    GameScreen.textBuffer.append('K');
                }
                if (gameState == 155) {
                    GameScreen.textBuffer.append(" (");
                    // Row durations step by 24: the first row shows 24 and the second shows 48.
                    GameScreen.textBuffer.append((row + 1 - first) * 24);
                    GameScreen.textBuffer.append(' ');
                    GameScreen.textBuffer.append(labels[148][0]);
                    GameScreen.textBuffer.append(")");
                }
            }
            if (draw) {
                // A row is disabled when its bit is set in the header mask or it has flag 2. Only
                // rows 0 to 31 can be masked. A disabled row gets no cursor marker and is struck
                // through in red.
                boolean enabled = ((1 << row) & menus[activeMenu][0][4]) == 0;
                if (menus[activeMenu][row + 1].length > 2 && (menus[activeMenu][row + 1][2] & 2) != 0) {
                    enabled = false;
                }
                if (row == cursor && enabled) {
                    BattleEngine.drawRegion(textureBlocks[0][0], 7, menuLeft + offset + 5 + itemTextWidth + 4, y, 0);
                }
                boolean visible = true;
                if (enabled && tutorialActive) {
                    for (int flag = 0; flag < 2; flag++) {
                        // While tutorial flags are set, selectable rows blink, hidden 8 frames out
                        // of every 16.
                        if (tutorialPhases[flag] && (GameScreen.frameCount & 15) > 7) {
                            visible = false;
                            break;
                        }
                    }
                    if (menus[activeMenu][0][1] == 151 && menus[activeMenu][row + 1][1] == 81 && !tutorialFlags[19]) {
                        visible = true;
                    }
                }
                if (visible) {
                    GameScreen.drawText(font, menuLeft + offset + 5, y);
                }
                if (!enabled) {
                    GameScreen.fillRectClipped(menuLeft + offset + 5, y + (font.height >> 1), itemTextWidth, 1, -65536);
                }
                y += rowHeight;
            } else {
                int width = GameScreen.measureText(font);
                if (width > itemTextWidth) {
                    itemTextWidth = width;
                }
            }
        }
        itemTextWidth += 4;
    }

	/**
	 * Applies the disable rule used when drawing the rows: flag 2 on the row, or the row's bit in
	 * header field 4.
	 */
	static final boolean isItemSelectable(int menu, int row) {
        if (menus[menu][row + 1].length > 2 && (menus[menu][row + 1][2] & 2) != 0) {
            return false;
        }
        if (testBit(row, menus[menu][0][4])) return false;
        return true;
    }


    static final void appendMoneyInfo(int menuId) {
        if (menuId == 105 || menuId == 104) {
            // Only menus 104 and 105 get the money suffix; languages 1, 4 and 5 (French, Spanish
            // and Portuguese) leave out the label.
            GameScreen.textBuffer.append(" (");
            if (languageIndex != 1 && languageIndex != 5 && languageIndex != 4) {
                GameScreen.textBuffer.append(labels[37][0]);
                GameScreen.textBuffer.append(": ");
            }
            GameScreen.textBuffer.append(currencySign);
            GameScreen.textBuffer.append(money);
            GameScreen.textBuffer.append(')');
        }
    }

    static final void updateListMenu(int style) {
        BitmapFont.alignment = 0;
        int backAction = getBackAction();
        firstRow = menus[activeMenu][0][2];
        lastRow = menus[activeMenu][0][3];
        // -1 in the header means the list runs to the last row of the table.
        if (lastRow == -1) {
            lastRow = menus[activeMenu].length - 2;
        }
        if (cursor < firstRow) {
            if (cursor == -1) {
                needsRedraw = true;
            }
            cursor = firstRow;
        }
        // Entries are shown in pages of eight.
        int pageFirst = firstRow + (cursor - firstRow) / 8 * 8;
        int pageLast = pageFirst + 8 - 1;
        if (pageLast > lastRow) {
            pageLast = lastRow;
        }
        int pageSize = pageLast - pageFirst + 1;
        if (restoreMenuCursor) {
            cursor = menuCursors[activeMenu];
            restoreMenuCursor = false;
            needsRedraw = true;
        }
        // Forces a full redraw twice in every 16 frames, on frames 0 and 8.
        int frame = GameScreen.frameCount & 0xf;
        if (frame == 0 || frame == 8) {
            needsRedraw = true;
        }
        if (needsRedraw) {
            if (activeMenu != -1) {
                int rowHeight = menuRowHeight;
                int top = 0;
                if (style == 0) {
                    // Style 0 puts the bottom of the page on buttonBarTop; style 1 centres it
                    // vertically further down.
                    top = buttonBarTop - rowHeight * pageSize;
                }
                // The false pass runs before itemTextWidth is read below for the width.
                drawMenuItems(false, top, rowHeight, style, pageFirst, pageLast);
                if (style == 1) {
                    top = GameScreen.screenHeight - rowHeight * pageSize >> 1;
                }
                top -= 3;
                selectFont(3);
                int titleLabel = menus[activeMenu][0][0];
                GameScreen.textBuffer.setLength(0);
                GameScreen.textBuffer.append(labels[titleLabel][0]);
                appendMoneyInfo(gameState);
                titleWidth = GameScreen.measureText(font) + 10;
                menuWidth = itemTextWidth + SpriteAtlas.regions[7][2] + 8;
                if (menuWidth < titleWidth + 5) {
                    itemTextWidth += titleWidth + 5 - menuWidth;
                    menuWidth = titleWidth + 5;
                }
                if (style == 0) {
                    menuLeft = 1;
                    if (gameState >= 150) {
                        // Place the menu next to the selected map cell.
                        menuLeft = mapOffsetX + (cursorCol - camX) * 24;
                        if (menuLeft > titleWidth) {
                            menuLeft -= menuWidth;
                        } else if (menuLeft + 24 + titleWidth < 240) {
                            menuLeft += 24;
                        } else {
                            menuLeft += 12 - (titleWidth >> 1);
                        }
                        if (menuLeft < 0) {
                            menuLeft = 0;
                        }
                        int cellTop = mapOffsetY + (cursorRow - camY) * 24;
                        // The menu starts at the cell's top only while the whole page still ends
                        // above buttonBarTop.
                        if (cellTop + rowHeight * pageSize < buttonBarTop) {
                            top = cellTop;
                        }
                    }
                }
                if (style == 1) {
                    selectFont(6);
                    drawTitle(menus[activeMenu][0][0]);
                    drawSoftKeys(4, backAction);
                }
                // When the list spans more than one page, everything moves up one row.
                if (pageFirst != firstRow || pageLast != lastRow) {
                    top -= rowHeight;
                }
                drawMenuItems(true, top, rowHeight, style, pageFirst, pageLast);
                if (style == 0) {
                    int titleHeight = SpriteAtlas.regions[8][3];
                    BattleEngine.drawCappedBar(textureBlocks[0][0], 8, menuLeft - 3, top - titleHeight, titleWidth);
                    selectFont(3);
                    GameScreen.textBuffer.setLength(0);
                    GameScreen.textBuffer.append(labels[titleLabel][0]);
                    appendMoneyInfo(gameState);
                    GameScreen.drawText(font, menuLeft - 3 + 5, top - titleHeight + 5);
                }
            }
            if (gameState != 140 && style != 1) {
                drawButtonBar(4, backAction);
            }
            needsRedraw = false;
        }
        boolean skipEntry = false;
        // If the page's first entry can't be chosen, skipEntry runs the down step below to move
        // off it.
        if (cursor == pageFirst) {
            skipEntry = !isItemSelectable(activeMenu, cursor);
        }
        if (hasKeyFlag(64)) {
            // The key bit is cleared so the back press is not handled again next frame; the menu
            // only closes when a back action exists.
            GameScreen.pressedKeys &= ~0x40;
            if (backAction != -1) {
                revertState();
                return;
            }
        } else if (hasKeyFlag(32772)) {
            if (pageFirst > firstRow) {
                cursor = pageFirst - 8;
                needsRedraw = true;
                return;
            }
        } else if (hasKeyFlag(131080)) {
            if (pageLast < lastRow) {
                cursor = pageFirst + 8;
                needsRedraw = true;
                return;
            }
        } else {
            if (hasKeyFlag(8193)) {
                int startCursor = cursor;
                GameScreen.pressedKeys &= ~0x2001;
                do {
                    cursor--;
                    if (cursor < pageFirst) {
                        cursor = pageLast;
                    }
                } while (!isItemSelectable(activeMenu, cursor) && cursor != startCursor);
                needsRedraw = true;
                return;
            }
            if (hasKeyFlag(524290) || skipEntry) {
                int startCursor = cursor;
                GameScreen.pressedKeys &= ~0x80002;
                do {
                    cursor++;
                    if (cursor > pageLast) {
                        cursor = pageFirst;
                    }
                    needsRedraw = true;
                } while (!isItemSelectable(activeMenu, cursor) && cursor != startCursor);
                return;
            }
            if (hasKeyFlag(65584)) {
                GameScreen.pressedKeys &= ~0x10030;
                if (isItemSelectable(activeMenu, cursor)) {
                    // The cursor is an entry index, so its action sits in row cursor + 1; the
                    // cursor is saved per menu before the next one opens.
                    menuCursors[activeMenu] = cursor;
                    changeState(menus[activeMenu][cursor + 1][1]);
                }
            }
        }
    }

    static final void checkSaveExists() {
        // Cleared first so a value left from earlier does not reach applySaveExists unless readSave
        // sets it.
        saveExists = false;
        readSave(2, "8bithospv14");
        applySaveExists(saveExists);
    }

    static final void applySaveExists(boolean saveExists) {
        int menu = findMenu(161);
        // firstRow 1 keeps entry 0 (Continue) out of the menu while there is no save.
        menus[menu][0][2] = 1;
        if (saveExists) {
            menus[menu][0][2] = 0;
        }
        for (int row = 1; row < menus[menu].length; row++) {
            // With a save, every entry with text 11 is sent to action 165, the overwrite
            // question; with none (as after a bankruptcy), to the new game's 166.
            if (menus[menu][row][0] == 11) {
                menus[menu][row][1] = saveExists ? 165 : 166;
            }
        }
    }

    static final void markSaveExists() {
        if (!saveExists) {
            int menu = findMenu(161);
            menus[menu][0][2] = 0;
            saveExists = true;
        }
    }

    static final void buildCategoryMenu(int menuId, int context, int floor) {
        menuContext = context;
        selectedFloor = floor;
        countRoomTypes(selectedFloor);
        int menu = findMenu(menuId);
        menus[menu][0][2] = 0;
        listOffset = 0;
        int row = listOffset + 1;
        int entry = 0;
        for (int category = 0; category < 10; category++) {
            int count = roomTypeCounts[category];
            // Categories 3, 4 and 5 never get an entry of their own; category 9 never appears and
            // category 8 is left out in context 50.
            if (category != 3 && category != 4 && category != 5) {
                if (category == 2) {
                    // Categories 2 to 5 share one entry.
                    count = roomTypeCounts[3] + roomTypeCounts[4] + roomTypeCounts[5] + roomTypeCounts[2];
                }
                // Categories 1 and 2 are listed even when empty, so [3] here is never below 1.
                if (category != 9 && (menuContext != 50 || category != 8) && (count > 0 || category == 1 || category == 2)) {
                    menus[menu][row][0] = roomTypeMenuLabels[category];
                    menus[menu][row][1] = 106;
                    if (category == 0) {
                        menus[menu][row][1] = 53;
                        if (menuContext == 50) {
                            menus[menu][row][1] = 76;
                        }
                    }
                    // Maps each entry back to its category for the chosen row.
                    rowCategories[entry] = category;
                    row++;
                    entry++;
                }
            }
        }
        // Four entries leave row at 5, giving last entry 3.
        menus[menu][0][3] = row - 2;
    }

    static final boolean hasItemOfLevel(int roomType, int level) {
        for (int room = 0; room < rooms[currentFloor].length; room++) {
            int type = rooms[currentFloor][room][0];
            boolean matches = type == roomType;
            if (roomType == 2) {
                matches = matches || type == 3 || type == 5 || type == 4;
            }
            // [1] > 0 means the room holds at least one object; for type 2 the level comes from
            // the tier of the first record's item.
            if (matches && rooms[currentFloor][room][1] > 0) {
                int itemLevel = roomObjects[currentFloor][room][2];
                if (roomType == 2) {
                    int item = roomObjects[currentFloor][room][0];
                    itemLevel = Stats.tiers[item] + 1;
                }
                if (itemLevel == level) {
                    return true;
                }
            }
        }
        return false;
    }

    static final void buildRoomListMenu(int roomType, int level) {
        listedRoomType = roomType;
        menus[4][0][2] = 0;
        int row = 1;
        listScroll = 0;
        for (int room = 0; room < rooms[currentFloor].length; room++) {
            int type = rooms[currentFloor][room][0];
            boolean matches = type == roomType;
            if (roomType == 2) {
                matches = matches || type == 3 || type == 5 || type == 4;
            }
            if (matches && rooms[currentFloor][room][1] > 0) {
                int itemLevel = roomObjects[currentFloor][room][2];
                if (roomType == 2) {
                    int item = roomObjects[currentFloor][room][0];
                    itemLevel = Stats.tiers[item] + 1;
                }
                if (itemLevel == level) {
                    // menuRooms maps each entry back to its room.
                    menuRooms[roomType][row - 1] = room;
                    menus[4][row][0] = -1;
                    menus[4][row][1] = 54;
                    if (menuContext == 50) {
                        menus[4][row][1] = 50;
                    }
                    row++;
                }
            }
        }
        // With no match row stays 1 and [3] would be -1, which reads as the whole table; max keeps
        // it at the first entry.
        menus[4][0][3] = Math.max(row - 2, menus[4][0][2]);
    }

    static final void buildCategoryListMenu(int category) {
        listedRoomType = category;
        menus[1][0][4] = 0;
        menus[1][0][2] = 0;
        int row = 1;
        listScroll = 0;
        if (category != 2 && category != 1) {
            // Categories other than 1 and 2 get one entry per room of that type.
            for (int index = 0; index < roomTypeCounts[category]; index++) {
                menus[1][row][0] = -1;
                menus[1][row][1] = 54;
                if (menuContext == 50) {
                    menus[1][row][1] = 50;
                }
                row++;
            }
            menus[1][0][3] = Math.max(row - 2, menus[1][0][2]);
            return;
        }
        rowCategories[0] = category;
        // Categories 1 and 2 get four level entries instead; a level with no placed item of that
        // level is marked in [4].
        for (int level = 0; level < 4; level++) {
            menus[1][row][0] = 166;
            if (category == 1) {
                menus[1][row][0] = 140;
            }
            menus[1][row][0] += level;
            menus[1][row][1] = 134;
            if (!hasItemOfLevel(category, level + 1)) {
                menus[1][0][4] |= 1 << row - 1;
            }
            row++;
        }
        menus[1][0][3] = Math.max(row - 2, menus[1][0][2]);
    }

    static final boolean roomContainsItem(int item, int floor, int room) {
        int index = 0;
        int offset = 0;
        while (index < rooms[floor][room][1]) {
            if (roomObjects[floor][room][offset + 0] == item) {
                return true;
            }
            index++;
            // Each record in roomObjects is 12 values long; [0] is the item and [2] its level.
            offset += 12;
        }
        return false;
    }

    /**
     * Returns the 1-based level to place for item, or -1 when none is left; only the first record
     * of item in the room is compared.
     */
    static final int nextItemLevel(int item, int floor, int room, boolean affordableOnly, boolean limitByRank) {
        int length = Stats.prices[item].length;
        if (limitByRank) {
            // The rank caps the highest level at topItemLevels[currentLevel] + 1, e.g. rank 8 allows
            // levels 1 to 3.
            length = Math.min(topItemLevels[currentLevel] + 1, length);
        }
        int levels = length;
        if (affordableOnly) {
            levels = 0;
            for (int level = 0; level < length; level++) {
                // Money may go below zero down to the rank's credit limit, e.g. money 2000 at
                // limit -10000 leaves a budget of 12000.
                if (money - CREDIT_LIMITS[currentLevel] >= Stats.prices[item][level]) {
                    levels++;
                }
            }
            if (levels <= 0) {
                return -1;
            }
        }
        int result = levels;
        int index = 0;
        int offset = 0;
        while (index < rooms[floor][room][1]) {
            int placedLevel = roomObjects[floor][room][offset + 2];
            if (roomObjects[floor][room][offset + 0] != item) {
                index++;
                offset += 12;
                continue;
            }
            // If that record already holds the top allowed level, the result steps down one, e.g.
            // 3 levels with level 3 placed gives 2.
            if (placedLevel == result) {
                result--;
            }
            break;
        }
        if (result <= 0) {
            result = -1;
        }
        return result;
    }

    static final void buildStaffListMenu() {
        boolean blockIdle = false;
        boolean blockFromThird = false;
        if (tutorialActive) {
            if (tutorialFlags[17] && !tutorialFlags[19]) {
                blockIdle = true;
            }
            if (tutorialFlags[26] && !tutorialFlags[31]) {
                blockFromThird = true;
            }
        }
        menus[5][0][2] = 0;
        menus[5][0][4] = 0;
        // With no members this is -1, which updateListMenu reads as up to the end of the table.
        menus[5][0][3] = staffTotal - 1;
        sortByName(sortedStaff, 0, staffTotal);
        int index = 0;
        int row = 1;
        while (index < staffTotal) {
            int staff = sortedStaff[index];
            menus[5][row][0] = 57;
            menus[5][row][1] = 81;
            menus[5][row][2] = 0;
            // Column [2] holds flags: bit 1 for a busy member, bit 2 for a blocked one.
            if (hasProblem(staff)) {
                menus[5][row][2] |= 1;
            }
            // Between tutorial steps 17 and 19 every member who is not busy is blocked.
            if (blockIdle && menus[5][row][2] == 0) {
                menus[5][row][2] |= 2;
            }
            if (blockFromThird && staff >= 2) {
                menus[5][row][2] |= 2;
            }
            if (staffRecords[staff][67] > 0) {
                menus[5][row][2] |= 2;
            }
            index++;
            row++;
        }
    }

    static final void updateTrainingMenu(int staff) {
        if (staffRecords[staff][35] <= 1) {
            enableAllEntries(155);
            return;
        }
        // Marks entries 0 to field 35 minus 2 in [4], at most up to entry 2, e.g. 3 marks entries 0
        // and 1.
        disableEntryRange(155, 0, Math.min(staffRecords[staff][35] - 2, 2));
    }

    static final void updateStaffOptionsMenu(int staff) {
        // Each tutorial case returns early, so the mask below is not rebuilt.
        if (tutorialActive) {
            if (!tutorialFlags[18]) {
                disableEntriesExcept(151, -1, -1, -1);
                return;
            }
            if (staff >= 2 && !tutorialFlags[31]) {
                disableEntriesExcept(151, -1, -1, -1);
                return;
            }
            if (step20Timer <= 0) {
                disableEntriesExcept(151, -1, 27, 89);
                return;
            }
            if (tutorialFlags[26] && !tutorialFlags[31]) {
                disableEntriesExcept(151, -1, -1, 94);
                return;
            }
        }
        int menu = findMenu(151);
        menus[menu][0][4] = 0;
        boolean actionAvailable = isAssigned(staff);
        int row = 1;
        int bit = 1;
        // Each condition tests a different action, so += adds a bit at most once per row.
        while (row < menus[menu].length) {
            if (menus[menu][row][1] == 94 && !actionAvailable) {
                menus[menu][0][4] += bit;
            }
            if (menus[menu][row][1] == 89 && staffRecords[staff][60] != -1) {
                menus[menu][0][4] += bit;
            }
            if (tutorialActive && (menus[menu][row][1] == 155 || menus[menu][row][1] == 153) && (!tutorialFlags[24] || !tutorialFlags[2])) {
                menus[menu][0][4] += bit;
            }
            row++;
            bit <<= 1;
        }
    }

    static final void updateObjectOptionsMenu() {
        int roomType = rooms[currentFloor][currentRoom][0];
        int menu = findMenu(150);
        menus[menu][0][2] = 0;
        menus[menu][0][4] = 0;
        menus[menu][0][3] = -1;
        // Only room types 1 and 2 (diagnosis and treatment) show entry 0 (Info).
        if (roomType != 1 && roomType != 2) {
            menus[menu][0][2] = 1;
        }
        if (tutorialActive) {
            int bit = 1;
            int row = 1;
            while (row < menus[menu].length) {
                if (menus[menu][row][1] == 60 && step3Timer <= 0) {
                    menus[menu][0][4] += bit;
                }
                if (tutorialPhases[0] && menus[menu][row][1] == 52) {
                    menus[menu][0][4] += bit;
                }
                row++;
                bit <<= 1;
            }
        }
    }

    static final void buildItemMenu(int level) {
        int roomType = rooms[currentFloor][currentRoom][0];
        levelToBuy = level;
        menus[3][0][2] = 0;
        int row = 1;
        int entry = -1;
        menus[3][0][4] = 0;
        for (int index = 0; index < itemsByRoomType[roomType].length; index++) {
            int item = itemsByRoomType[roomType][index];
            // Text and action are written to the current row even for an item that is turned down;
            // row only moves on for accepted items.
            menus[3][row][0] = Stats.nameIds[item];
            menus[3][row][1] = 104;
            if (roomType != 2 || Stats.tiers[item] + 1 == level) {
                boolean diagnosisItem = testBit(item, diagnosisKindMask);
                int itemLevel = nextItemLevel(item, currentFloor, currentRoom, false, false);
                if (diagnosisItem) {
                    itemLevel = level;
                }
                if (canBuyObject(item, itemLevel)) {
                    entry++;
                    // entryIndexes holds the index into itemsByRoomType and rowLevels the 0-based level
                    // for each entry.
                    entryIndexes[entry] = index;
                    rowLevels[entry] = itemLevel - 1;
                    boolean affordable = false;
                    if (diagnosisItem) {
                        rowLevels[entry] = level - 1;
                    }
                    // A level of -1 from nextItemLevel is never affordable, so its entry is
                    // marked.
                    if (itemLevel > 0) {
                        affordable = Stats.prices[item][itemLevel - 1] <= money - CREDIT_LIMITS[currentLevel];
                    }
                    if (tutorialActive) {
                        // In tutorial branch 0 only item 1 (after step 3) and in branch 1 only
                        // item 24 (after step 4) can be chosen.
                        if (tutorialObjectsAdded == 0 && (item != 1 || !tutorialFlags[3])) {
                            affordable = false;
                        }
                        if (tutorialObjectsAdded == 1 && (item != 24 || !tutorialFlags[4])) {
                            affordable = false;
                        }
                    }
                    if (!affordable) {
                        menus[3][0][4] += 1 << entry;
                    }
                    row++;
                }
            }
        }
        // Keeps [3] at 0 or more so an empty list is not read as the whole table.
        if (row < 2) {
            row = 2;
        }
        menus[3][0][3] = row - 2;
    }

    static final void updateBuildMenu() {
        countRoomTypes(currentFloor);
        int menu = findMenu(138);
        menus[menu][0][4] = 0;
        boolean firstAllowed = roomTypeCounts[1] < 8;
        // During the tutorial, branch 1 also blocks entry 0; branches 2 and up block neither.
        if (tutorialActive && (!tutorialFlags[3] || tutorialObjectsAdded != 0 && tutorialObjectsAdded < 2)) {
            firstAllowed = false;
        }
        if (!firstAllowed) {
            // [4] was just zeroed, so this sets bit 0 for entry 0.
            menus[menu][0][4]++;
        }
        boolean secondAllowed = roomTypeCounts[2] + roomTypeCounts[3] + roomTypeCounts[4] + roomTypeCounts[5] < 23;
        if (tutorialActive && (!tutorialFlags[4] || tutorialObjectsAdded != 1 && tutorialObjectsAdded < 2)) {
            secondAllowed = false;
        }
        if (!secondAllowed) {
            menus[menu][0][4] += 2;
        }
    }

    static final void updateBuyItemsEntries() {
        boolean available = false;
        int roomType = rooms[currentFloor][currentRoom][0];
        // Entries are only offered while objectCount is below -3.
        if (objectCount < -3) {
            for (int index = 0; index < itemsByRoomType[roomType].length; index++) {
                int item = itemsByRoomType[roomType][index];
                if (testBit(item, diagnosisKindMask)) {
                    available = true;
                    break;
                }
                if (canBuyObject(item, nextItemLevel(item, currentFloor, currentRoom, false, false))) {
                    available = true;
                    break;
                }
            }
        }
        int menu = buildMenuIndex;
        for (int row = 1; row < menus[menu].length; row++) {
            if (menus[menu][row][1] == 135) {
                int bit = 1 << row - 1;
                // Only the bit of each row with action 135 changes, in both this menu and menu
                // 107; other bits stay.
                menus[menu][0][4] &= ~bit;
                if (!available) {
                    menus[menu][0][4] |= bit;
                }
            }
        }
        int otherMenu = findMenu(107);
        for (int row = 1; row < menus[otherMenu].length; row++) {
            if (menus[otherMenu][row][1] == 135) {
                int bit = 1 << row - 1;
                menus[otherMenu][0][4] &= ~bit;
                if (!available) {
                    menus[otherMenu][0][4] |= bit;
                }
            }
        }
    }

    static final void enableAllEntries(int menuId) {
        int menu = findMenu(menuId);
        menus[menu][0][4] = 0;
    }

    static final void disableEntriesExcept(int menuId, int keptRow, int keptText, int keptAction) {
        int menu = findMenu(menuId);
        // Starts with one bit set for every entry, since rows 1 to length - 1 are entries 0 to
        // length - 2.
        menus[menu][0][4] = (1 << menus[menu].length - 1) - 1;
        int bit = 1;
        int row = 1;
        while (row < menus[menu].length) {
            int action = menus[menu][row][1];
            int text = menus[menu][row][0];
            // Entries with actions 30, 100 or 161 are always left clear; a keptRow of -1 matches
            // no row because rows start at 1.
            if (row == keptRow + 1 || text == keptText || action == keptAction || action == 30 || action == 100 || action == 161) {
                menus[menu][0][4] &= ~bit;
            }
            row++;
            bit <<= 1;
        }
    }

    static final void disableEntryRange(int menuId, int first, int last) {
        int menu = findMenu(menuId);
        // -1 stands for the last entry; a table with rows 0 to n has entries 0 to n - 1.
        if (last == -1) {
            last = menus[menu].length - 2;
        }
        // The mask sets bits first through last of [4], e.g. first 1, last 3 gives ((1 << 3) - 1)
        // << 1 = 0b1110; a range that is reversed or runs past the last entry leaves [4] at 0.
        menus[menu][0][4] = (1 << last + 1 - first) - 1 << first;
        if (last < first || last >= menus[menu].length - 1) {
            menus[menu][0][4] = 0;
        }
    }

  /**
   * Rebuilds three four-bit menu masks from the staff roles (field 21), disabling each entry that
   * nobody on the staff fills: menu 136 (care staff) from roles 7, 4, 9 and 8; menu 110 (support
   * staff) from roles 0 to 3; menu 130 (the two groups) from field 22. When enable is false, the
   * first two masks stay 0. The menu 130 mask and the return value are computed whatever enable is.
   */
  static final boolean disableRolesWithoutStaff(boolean enable) {
    int careMenu = findMenu(136);
    menus[careMenu][0][4] = 0;
    if (enable) {
      menus[careMenu][0][4] = 15;
      for (int staff = 0; staff < staffTotal; staff++) {
        if (staffRecords[staff][21] == 7) {
          // ANDing with -2, -3, -5 or -9 clears bit 0, 1, 2 or 3 of the mask and leaves the other
          // bits alone.
          menus[careMenu][0][4] &= -2;
        }
        if (staffRecords[staff][21] == 4) {
          menus[careMenu][0][4] &= -3;
        }
        if (staffRecords[staff][21] == 9) {
          menus[careMenu][0][4] &= -5;
        }
        if (staffRecords[staff][21] == 8) {
          menus[careMenu][0][4] &= -9;
        }
      }
    }
    int supportMenu = findMenu(110);
    menus[supportMenu][0][4] = 0;
    if (enable) {
      menus[supportMenu][0][4] = 15;
      for (int staff = 0; staff < staffTotal; staff++) {
        if (staffRecords[staff][21] == 0) {
          menus[supportMenu][0][4] &= -2;
        }
        if (staffRecords[staff][21] == 1) {
          menus[supportMenu][0][4] &= -3;
        }
        if (staffRecords[staff][21] == 2) {
          menus[supportMenu][0][4] &= -5;
        }
        if (staffRecords[staff][21] == 3) {
          menus[supportMenu][0][4] &= -9;
        }
      }
    }
    int groupMenu = findMenu(130);
    menus[groupMenu][0][4] = 15;
    for (int staff = 0; staff < staffTotal; staff++) {
      if (staffRecords[staff][22] == 2) {
        menus[groupMenu][0][4] &= -3;
      }
      // Values 0 and 1 both clear bit 0, so they cannot be told apart in the mask.
      if (staffRecords[staff][22] == 0) {
        menus[groupMenu][0][4] &= -2;
      }
      if (staffRecords[staff][22] == 1) {
        menus[groupMenu][0][4] &= -2;
      }
    }
    // True once any staff member has field 22 set to 0, 1 or 2.
    if (menus[groupMenu][0][4] != 15) return true;
    return false;
  }

  /**
   * Writes a two-bit mask for menu 102: bit 0 (Hire staff) comes from hireBlocked and bit 1 (Staff
   * list) from listBlocked. Later checks override earlier ones, so the tutorial flags 26/31 test
   * wins over tutorialPhases.
   */
  static final void updateStaffMenu() {
    final int menu = findMenu(102);
    int hireBlocked = 0;
    int listBlocked = 0;
    if (tutorialActive) {
      if (tutorialPhases[0]) {
        hireBlocked = 0;
        listBlocked = 1;
      }
      if (tutorialPhases[1]) {
        hireBlocked = 1;
        listBlocked = 0;
      }
      if (tutorialFlags[26] && !tutorialFlags[31]) {
        hireBlocked = 1;
        listBlocked = 0;
      }
    }
    // With no staff, bit 1 is always set, whatever the tutorial state.
    if (staffTotal <= 0) {
      listBlocked = 1;
    }
    menus[menu][0][4] = 0;
    if (hireBlocked != 0) {
      menus[menu][0][4] |= 1;
    }
    if (listBlocked != 0) {
      menus[menu][0][4] |= 2;
    }
  }

  /**
   * Sizes the text area from block 4, image 1. Group 0x20 must be loaded first, or the
   * textureBlocks[4] lookup fails.
   */
  static final void drawMessageBox(String[] tokens) {
    initTitleY();
    int top = menuContentTop() + 6 + fonts[5].height + SpriteAtlas.regions[0][3];
    int width = textureBlocks[4][1].width - fonts[5].height - (SpriteAtlas.regions[0][3] << 1) - 12;
    int height = textureBlocks[4][1].height - 20;
    BattleEngine.drawWrappedText(tokens, 0, tokens.length, 120, top, height, width, 1);
  }

  static final void drawSelectedHelp() {
    if (needsRedraw) {
      // helpTopic must index helpTopics and helpText, which means 0 to 2 here. It is -1 when no
      // help is open.
      drawTitle(helpTopics[helpTopic][0]);
      drawSoftKeys(-1, 6);
    }
    selectFont(1);
    drawMessageBox(helpText[helpTopic]);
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
  static final void advanceLoadingBar() {
    int savedState = gameState;
    loadingProgress += loadingStep;
    if (loadingProgress <= 0 || loadingProgress >= 100) {
      loadingStep = -loadingStep;
    }
    gameState = 9;
    GameScreen.refresh();
    gameState = savedState;
  }

  static final void drawLoadingBar() {
    // The bar grows from the centre of the 180-pixel span. At loadingProgress 50, fillWidth is 90, fillX
    // becomes 76 and fillWidth 88, so the blue fill is 68 wide at x 86. At 100 the fill is exactly the
    // 158-wide black interior at x 41.
    int fillWidth = 180 * loadingProgress / 100;
    int fillX = 30 + ((180 - fillWidth) >> 1);
    fillX++;
    fillWidth -= 2;
    if (gameState == 9 && paused) {
      drawLoadingLabel();
    }
    GameScreen.fillRectClipped(40, 250, 160, 10, 0xffffffff);
    GameScreen.fillRectClipped(41, 251, 158, 8, 0xff000000);
    GameScreen.fillRectClipped(fillX + 10, 251, fillWidth - 20, 8, 0xff0000ff);
  }

  static final void drawLoadingLabel() {
    selectFont(1);
    BitmapFont.alignment = 1;
    GameScreen.textBuffer.setLength(0);
    GameScreen.textBuffer.append(labels[18][0]);
    int width = GameScreen.measureText(font);
    // Centres the label on x 120, half the 240-wide clip area. The black box is one pixel larger
    // on each side to form a border.
    int boxX = 120 - (width >> 1) - 1;
    int boxY = halfScreenHeight + 232;
    GameScreen.fillRectClipped(boxX - 1, boxY - 1, width + 4, font.height + 5, 0xff000000);
    GameScreen.fillRectClipped(boxX, boxY, width + 2, font.height + 3, 0xffffffff);
    GameScreen.drawText(font, 120, halfScreenHeight + 234);
  }

  /**
   * Loads only the groups in flags that are not already in loadedGroups. The per-block null checks
   * also stop repeat loads. If reset is true, the loading bar restarts at 0 with a step of 10.
   */
  static final void setLoadedResources(int flags, boolean reset) {
    int toLoad = flags & ~loadedGroups;
    if (reset) {
      loadingProgress = 0;
      loadingStep = 10;
    }
    // Core comes before group 4. If both are requested, block 0 is already allocated with 22 slots
    // and group 4 only reloads slot 0.
    if ((toLoad & 2) != 0) {
      loadCoreResources();
      loadedGroups |= 2;
    }
    if ((toLoad & 0x20) != 0) {
      if (textureBlocks[4] == null) {
        textureBlocks[4] = new Texture[5];
        cacheImage(4, 0, "/bs");
        cacheImage(4, 1, "/bt");
        cacheImage(4, 2, "/bu");
        cacheImage(4, 3, "/bv");
        cacheImage(4, 4, "/bw");
        advanceLoadingBar();
      }
      loadedGroups |= 0x20;
    }
    if ((toLoad & 4) != 0) {
      if (textureBlocks[2] == null) {
        textureBlocks[2] = new Texture[0];
        advanceLoadingBar();
      }
      if (textureBlocks[0] == null) {
        textureBlocks[0] = new Texture[22];
        cacheImage(0, 0, "/bd");
      }
      loadedGroups |= 4;
    }
    if ((toLoad & 1) != 0) {
      if (textureBlocks[1] == null) {
        textureBlocks[1] = new Texture[2];
        for (int idx = 0; idx < 2; idx++) {
          cacheImage(1, idx, "/spl" + (idx + 1) + ".d5");
        }
        advanceLoadingBar();
      }
      loadedGroups |= 1;
    }
    if ((toLoad & 0x10) != 0) {
      if (textureBlocks[3] == null) {
        textureBlocks[3] = new Texture[2];
        advanceLoadingBar();
      }
      loadedGroups |= 0x10;
    }
    if ((toLoad & 8) != 0) {
      loadedGroups |= 8;
    }
  }

  /**
   * Releases every texture in the block. The loading bar advances once per slot, including empty
   * ones, so progress follows the block length.
   */
  static final void unloadBlock(int block) {
    if (textureBlocks[block] != null) {
      for (int slot = 0; slot < textureBlocks[block].length; slot++) {
        if (textureBlocks[block][slot] != null) {
          textureBlocks[block][slot] = GameScreen.unloadTexture(textureBlocks[block][slot]);
          textureBlocks[block][slot] = null;
        }
        advanceLoadingBar();
      }
      textureBlocks[block] = null;
      System.gc();
    }
  }

  /**
   * Frees only the groups in flags that are currently loaded. The loading bar always restarts
   * here.
   */
  static final void unloadResources(int flags) {
    System.gc();
    int toUnload = flags & loadedGroups;
    loadingProgress = 0;
    loadingStep = 10;
    if ((toUnload & 1) != 0) {
      unloadBlock(1);
      loadedGroups &= -2;
    }
    if ((toUnload & 4) != 0) {
      // Group 4 also drops block 0, which holds the core images of group 2, so both are unloaded.
      unloadBlock(2);
      unloadBlock(0);
      loadedGroups &= -7;
    }
    if ((toUnload & 2) != 0) {
      unloadBlock(0);
      advanceLoadingBar();
      loadedGroups &= -3;
    }
    if ((toUnload & 0x10) != 0) {
      unloadBlock(3);
      advanceLoadingBar();
      loadedGroups &= ~0x10;
    }
    if ((toUnload & 0x20) != 0) {
      unloadBlock(4);
      advanceLoadingBar();
      loadedGroups &= ~0x20;
    }
    if ((toUnload & 8) != 0) {
      loadedGroups &= -9;
    }
    System.gc();
  }

  static final void loadCoreResources() {
    System.gc();
    if (textureBlocks[0] == null) {
      textureBlocks[0] = new Texture[22];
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

  static final void startGame(int mode) {
    System.out.println("###################");
    // 60 is 0x3C, so groups 4, 8, 0x10 and 0x20 are freed. Groups 1 and 2 are left as they are.
    unloadResources(60);
    System.out.println("*******************");
    // 18 requests core (2) and block 3 (0x10).
    setLoadedResources(18, false);
    System.out.println("!!!!!!!!!!!!!!!!!!!!");
    BattleEngine.boxScroll = 0;
    // Allocated once and kept across resets.
    if (roomMap == null) {
      roomMap = new int[542];
    }
    // -1 until a floor is shown. scrollToCursor indexes rooms with it, so it must be set to
    // 0 or more before the cursor is scrolled.
    currentFloor = -1;
    objectCount = 0;
    hourChanged = false;
    BattleEngine.rowCursor = 0;
    BattleEngine.layoutRowCount = 0;
    // Mode 2 reopens the saved game without clearing progress, and only rebuilds the help and alert
    // flags from the pending list.
    if (mode == 2) {
      readSave(0, "8bithospv14");
      messageQueued = false;
      hasAlert = false;
      if (messageCount > 0) {
        messageQueued = true;
        if (tutorialActive) {
          updateHelpState();
          if (tutorialPhases[1]) {
            hasAlert = true;
          }
        }
      }
    } else {
      for (int idx = 0; idx < 32; idx++) {
        unusedSaveInts[idx] = -1;
      }
      problemsSettled = 0;
      celebrityEntriesDone = 0;
      trainingPoints = 3;
      trainingPointsSpent = 0;
      cheatEnabled = false;
      curedTypesMask = 0;
      publicityTimer = 0;
      step16Given = 0;
      step3Timer = 0;
      step20Timer = 0;
      staff2ProblemReleased = 0;
      step15Timer = 0;
      step1Timer = 0;
      step7Timer = 0;
      step4Timer = 0;
      step8Timer = 0;
      step26Timer = 0;
      step10Timer = 0;
      step9Timer = 0;
      step12Timer = 0;
      unusedTutorialTimer = 0;
      tutorialObjectsAdded = 0;
      openProblems = 0;
      daysSinceProblem = 0;
      currentLevel = 0;
      speedMode = 1;
      tickStep = 60;
      frameDelay = 12;
      messageCount = 0;
      messageDataLength = 0;
      BattleEngine.boxLineCount = 0;
      for (int idx = 0; idx < 2; idx++) {
        timedHelpShown[idx] = false;
      }
      for (int idx = 0; idx < 32; idx++) {
        tutorialFlags[idx] = false;
        stepMessagesRead[idx] = false;
      }
      for (int idx = 0; idx < 2; idx++) {
        tutorialPhases[idx] = false;
      }
      cureCount = 0;
      for (int idx = 0; idx < 10; idx++) {
        awardsWon[idx] = false;
      }
      for (int idx = 0; idx < fundsHistory.length; idx++) {
        fundsHistory[idx] = 0;
      }
      for (int idx = 0; idx < scoreHistory.length; idx++) {
        scoreHistory[idx] = 0;
      }
      totalPatients = 0;
      unusedCountA = 0;
      totalScore = 0;
      bestScore = 0;
      unusedCountB = 0;
      dailyPatientLimit = dailyPatientLimits[0];
      staffTotal = 0;
      patientCount = 0;
      // Set before the loop below, so only floor 0 is initialised on a new game.
      floorCount = 1;
      for (int idx = 0; idx < 32; idx++) {
        // Copies the default room types into floor 0 before resetRoom runs on those rooms.
        rooms[0][idx][0] = defaultRoomTypes[idx];
      }
      for (int floor = 0; floor < floorCount; floor++) {
        for (int room = 0; room < rooms[floor].length; room++) {
          resetRoom(floor, room);
        }
      }
      sendPatientsHome(false);
      BattleEngine.enterRoom(0, 0, false);
      addObject(5, 5, 5, false, true);
      renderWaitingPatients();
      departedToday = 0;
      unusedDayCountA = 0;
      treatmentsToday = 0;
      diagnosedToday = 0;
      cureTally = 0;
      curedToday = 0;
      lostToday = 0;
      inDiagnosisCount = 0;
      inTreatmentCount = 0;
      money = 20000;
      incomeToday = 0;
      costsToday = 0;
      resetGame();
      for (int idx = 0; idx < 32; idx++) {
        diagnosedFlags[idx] = false;
      }
      if (tutorialActive) {
        tutorialPhases[0] = true;
      }
      fundsGraphMin = -2000;
      fundsGraphMax = 2000;
      writeSave(0, "8bithospv14");
    }
    menus[0][0][4] = 0;
    enableAllEntries(100);
    enableAllEntries(102);
    enableAllEntries(130);
    enableAllEntries(110);
    enableAllEntries(112);
    enableAllEntries(111);
    leaverJinglePlayed = -1;
    refreshRoomNames();
    computeCurrentLevel();
    roomChanged = true;
    dirty = true;
  }

  static final void goToRoom(int floor, int room, boolean save) {
    dirty = true;
    BattleEngine.enterRoom(floor, room, true);
    if (save) {
      writeSave(0, "8bithospv14");
    }
  }

  /**
   * Acts only in a room of type 0, and not while the cursor is inside the view. Otherwise the view
   * scrolls so the clamped column, minus cursorViewColumn, becomes the target. For example, with a
   * clamp of 2 to 10 and an offset of 3, column 14 gives a target of 7.
   */
  static final void scrollToCursor() {
    if (rooms[currentFloor][currentRoom][0] == 0) {
      if (cursorCol >= camX && cursorCol < camX + viewColumns && cursorRow >= camY && cursorRow < camY + viewRows) {
        return;
      }
      int column = cursorCol;
      if (column < clampMin) {
        column = clampMin;
      }
      if (column > clampMax) {
        column = clampMax;
      }
      savedCamX = column - cursorViewColumn;
      BattleEngine.setScrollOffset(savedCamX, -1, false);
    }
  }

  /**
   * The percent starts at 100 and is lowered only for room types 1 and 2 with a positive count,
   * with negative values raised to 0. Room type 0 averages the work rate of up to two linked staff
   * members at object offsets 19 and 31. For example, 60 and 41 give 101 / 2 = 50 with integer
   * division.
   */
  static final int computeRoomScore(int floor, int room) {
    int percent = 100;
    int score = 0;
    int roomType = rooms[floor][room][0];
    if (rooms[floor][room][1] > 0) {
      if ((roomType == 1 || roomType == 2) && (percent = roomObjects[floor][room][1]) < 0) {
        percent = 0;
      }
      int staff;
      if (roomType != 0 && (staff = roomObjects[floor][room][7]) != -1) {
        score = workRate(staff, -1, floor, room);
      }
    }
    if (roomType == 0) {
      int count = 0;
      int pair = 0;
      int offset = 12;
      while (pair < 2) {
        int linked = roomObjects[floor][room][offset + 7];
        if (linked != -1) {
          count++;
          score += workRate(linked, -1, floor, room);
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

  static final int computeRoomRating(int floor, int room) {
    // Maps score 0 to -200, 50 to 0 and 100 to 200 before classifying.
    return classifyValue(-200 + 400 * computeRoomScore(floor, room) / 100);
  }

  /**
   * Each counter below stays idle at 0. Once it is positive, it advances by tickStep until it
   * reaches its limit, where stepNTimer unlocks tutorial step N.
   */
  static final void updateTutorialTimers() {
    if (!tutorialActive) {
      return;
    }
    for (int idx = 0; idx < 2; idx++) {
      // clockHour is compared with schedule column 1 and clockMinute with column 2.
      // canSendMessage is tested last, so it is only called when the time test passes. Each entry
      // fires at most once per game, and messageData must have room for it.
      if (!timedHelpShown[idx] && dayNumber >= timedHelp[idx][0] && (clockHour > timedHelp[idx][1] || clockHour == timedHelp[idx][1] && clockMinute >= timedHelp[idx][2]) && canSendMessage(2048)) {
        messageData[messageDataLength++] = idx;
        hasAlert = true;
        timedHelpShown[idx] = true;
        System.out.println("NEW TIMED HELP MESSAGE: " + idx);
      }
    }
    if (tutorialActive) {
      if (step3Timer > 0 && step3Timer < 1200) {
        step3Timer += tickStep;
        // On reaching the limit, the counter steps back below it and retries the unlock every tick
        // until tryTutorialStep succeeds. It is then pinned at the limit, which stops it. For
        // example, with tickStep 60, 1140 becomes 1200, goes back to 1140, and is retried.
        if (step3Timer >= 1200) {
          step3Timer -= tickStep;
          if (tryTutorialStep(3)) {
            step3Timer = 1200;
          }
        }
      }
      if (step1Timer > 0 && step1Timer < 1200) {
        step1Timer += tickStep;
        if (step1Timer >= 1200) {
          step1Timer -= tickStep;
          if (tryTutorialStep(1)) {
            step1Timer = 1200;
            celebrityPatientCountdown = 1;
          }
        }
      }
      if (step15Timer > 0 && step15Timer < 1200) {
        step15Timer += tickStep;
        if (step15Timer >= 1200) {
          step15Timer -= tickStep;
          if (tryTutorialStep(15)) {
            step15Timer = 1200;
          }
        }
      }
      if (step7Timer > 0 && step7Timer < step7Limit) {
        step7Timer += tickStep;
        if (step7Timer >= step7Limit) {
          step7Timer -= tickStep;
          if (tryTutorialStep(7)) {
            step7Timer = step7Limit;
          }
        }
      }
      if (step4Timer > 0 && step4Timer < 1200) {
        step4Timer += tickStep;
        if (step4Timer >= 1200) {
          step4Timer -= tickStep;
          if (tryTutorialStep(4)) {
            step4Timer = 1200;
          }
        }
      }
      if (step8Timer > 0 && step8Timer < 1200) {
        step8Timer += tickStep;
        if (step8Timer >= 1200) {
          step8Timer -= tickStep;
          if (tryTutorialStep(8)) {
            step8Timer = 1200;
          }
        }
      }
      if (step10Timer > 0 && step10Timer < 1200) {
        step10Timer += tickStep;
        if (step10Timer >= 1200) {
          step10Timer -= tickStep;
          if (tryTutorialStep(10)) {
            step10Timer = 1200;
          }
        }
      }
      if (step9Timer > 0 && step9Timer < 1200) {
        step9Timer += tickStep;
        if (step9Timer >= 1200) {
          step9Timer -= tickStep;
          if (tryTutorialStep(9)) {
            step9Timer = 1200;
            freePlayDay = 1;
            dailyPatientLimit = dailyPatientLimits[0];
          }
        }
      }
      if (step26Timer > 0 && step26Timer < 600) {
        step26Timer += tickStep;
        if (step26Timer >= 600) {
          step26Timer -= tickStep;
          if (tryTutorialStep(26)) {
            step26Timer = 600;
            updateHelpState();
          }
        }
      }
      if (step12Timer > 0 && step12Timer < 1200) {
        step12Timer += tickStep;
        if (step12Timer >= 1200) {
          step12Timer -= tickStep;
          if (tryTutorialStep(12)) {
            step12Timer = 1200;
          }
        }
      }
      if (step20Timer > 0 && step20Timer < 1200) {
        step20Timer += tickStep;
        if (step20Timer >= 1200) {
          step20Timer -= tickStep;
          if (tryTutorialStep(20)) {
            step20Timer = 1200;
          }
        }
      }
    }
  }

  static final void renderFrame(boolean frozen) {
    // While key bit 0x200000 is held, no frame is updated or drawn.
    if ((GameScreen.currentKeys & 0x200000) != 0) {
      return;
    }
    // The view and its panels cover part of the 240-wide screen; the rest is cleared to the view's
    // black so no earlier screen shows beside them.
    GameScreen.fillRectClipped(0, 0, 240, GameScreen.screenHeight, 0xFF000000);
    BattleEngine.setRoomClip();
    // During tutorial flag 9, until flag 23 is set, the frame is forced to be frozen, which freezes
    // the simulation.
    if (tutorialActive && tutorialFlags[9] && !tutorialFlags[23]) {
      frozen = true;
    }
    boolean dayEnd = checkDayEnd();
    animationPaused = frozen;
    // Simulation runs only when the frame is not frozen and no day end is showing; all of it but
    // armLitterClocks also waits while a message box is open. Drawing still happens otherwise.
    if (!frozen && !dayEnd) {
      armLitterClocks();
      if (BattleEngine.boxLineCount == 0) {
        updateTutorialTimers();
      }
      if (BattleEngine.boxLineCount == 0) {
        updateStaffMembers();
        updatePatients();
        updateLeavingPatients();
        updateCelebrityEntries();
        BattleEngine.updatePublicity();
      }
    }
    BattleEngine.drawRoomTiles();
    BattleEngine.drawSprites();
    GameScreen.setClipArea(0, 0, 240, GameScreen.screenHeight, 0, 0);
    BattleEngine.drawFloorPanel(0);
    BattleEngine.drawHeader(frozen);
    if (!frozen) {
      if (dayEnd) {
        // At the day end the clock is not advanced, so time stays put until the day end is
        // cleared.
        return;
      }
      advanceClock();
      // Message 183 is queued only when nobody has role 0 (field 21), the receptionist. It is
      // checked again at each hour the clock passes.
      if (hourChanged && (tutorialFlags[31] || !tutorialActive)) {
        int noReceptionist = 1;
        for (int staff = 0; staff < staffTotal; staff++) {
          if (staffRecords[staff][21] == 0) {
            noReceptionist = 0;
          }
        }
        if (noReceptionist != 0) {
          queueMessage(183, true, false);
        }
      }
    }
  }

	static final boolean showRoomDebugInfo() {
		// While key bit 0x200000 is held this overlay replaces the room view and returns true,
		// which makes updateGameTick return before any object or input processing.
		if ((GameScreen.currentKeys & 0x200000) != 0) {
			int floor = currentFloor;
			int room = currentRoom;
			if (cursorRoom != -1)
				room = cursorRoom;
			selectFont(1);
			GameScreen.fillRectClipped(0, 0, 240, GameScreen.screenHeight, -1);
			int y = 10;
			BitmapFont.alignment = 1;
			GameScreen.textBuffer.setLength(0);
			GameScreen.textBuffer.append("ROOM: ");
			GameScreen.textBuffer.append(room);
			GameScreen.drawText(font, 120, 10);
			y += 10;
			GameScreen.textBuffer.setLength(0);
			GameScreen.textBuffer.append("NUM OBJECTS: ");
			GameScreen.textBuffer.append(rooms[floor][room][1]);
			GameScreen.drawText(font, 120, 20);
			y += 10;
			int roomType = rooms[floor][room][0];
			if (rooms[floor][room][1] > 0) {
				GameScreen.textBuffer.setLength(0);
				GameScreen.textBuffer.append("ACTIVE PATIENT: ");
				GameScreen.textBuffer.append(rooms[floor][room][2]);
				GameScreen.drawText(font, 120, 30);
				y += 10;
				int offset = 0;
				// Room 0 reads its object fields from the fourth 12-int record (offset 36) instead
				// of the first.
				if (room == 0)
					offset += 36;
				GameScreen.textBuffer.setLength(0);
				GameScreen.textBuffer.append("OBJECT LEVEL: ");
				GameScreen.textBuffer.append(roomObjects[floor][room][offset + 2]);
				GameScreen.drawText(font, 120, 40);
				y += 10;
				if (roomType == 1 || roomType == 2) {
					GameScreen.textBuffer.setLength(0);
					GameScreen.textBuffer.append("OBJECT LIFE: ");
					GameScreen.textBuffer.append(roomObjects[floor][room][offset + 1]);
					GameScreen.drawText(font, 120, 50);
					y += 10;
				}
				int staff = roomObjects[floor][room][offset + 7];
				GameScreen.textBuffer.setLength(0);
				GameScreen.textBuffer.append("CONNECTED STAFF MEMBER: ");
				GameScreen.textBuffer.append(staff);
				GameScreen.drawText(font, 120, y);
				y += 10;
				if (staff >= 0) {
					GameScreen.textBuffer.setLength(0);
					appendStaffName(staff);
					GameScreen.drawText(font, 120, y);
					y += 10;
					GameScreen.textBuffer.setLength(0);
					GameScreen.textBuffer.append("SKILL: ");
					GameScreen.textBuffer.append(staffRecords[staff][35]);
					GameScreen.drawText(font, 120, y);
					y += 10;
					int stateIndex = staffRecords[staff][5];
					GameScreen.textBuffer.setLength(0);
					GameScreen.textBuffer.append("STATE: ");
					GameScreen.textBuffer.append(stateIndex);
					// The state label lookup may throw for state values outside the tables; it is
					// caught so the line still draws with the state number. The comma is appended
					// before the lookup and stays either way.
					try {
						GameScreen.textBuffer.append(',');
						GameScreen.textBuffer.append(labels[staffStatusNames[stateIndex]][0]);
					} catch (Exception e) {
					}
					GameScreen.drawText(font, 120, y);
					y += 10;
				}
				GameScreen.textBuffer.setLength(0);
				GameScreen.textBuffer.append("PATIENTS: ");
				for (int slot = 8; slot < 11; slot++) {
					int patient = roomObjects[floor][room][offset + slot];
					GameScreen.textBuffer.append(patient);
					GameScreen.textBuffer.append(',');
				}
				GameScreen.drawText(font, 120, y);
				y += 10;
				GameScreen.textBuffer.setLength(0);
				GameScreen.textBuffer.append('(');
				GameScreen.textBuffer.append(roomObjects[floor][room][offset + 11]);
				GameScreen.textBuffer.append(')');
				GameScreen.drawText(font, 120, y);
			}
			return true;
		}
		return false;
	}

	static final void releaseStalePatients() {
		for (int floor = 0; floor < floorCount; floor++) {
			for (int room = 0; room < rooms[floor].length; room++) {
				if (rooms[floor][room][1] <= 0)
					continue;
				int type = rooms[floor][room][0];
				int activePatient = rooms[floor][room][2];
				// keep starts at 1 when no patient is active. Otherwise it becomes 1 only if the
				// active patient is still found in a slot. Types 0 and 4 never lose their active
				// patient this way.
				int keep = activePatient == -1 ? 1 : 0;
				int offset = 0;
				int object = 0;
				while (object < rooms[floor][room][1]) {
					for (int slot = 8; slot < 11; slot++) {
						int patient = roomObjects[floor][room][offset + slot];
						if (patient == -1)
							continue;
						if (patient == activePatient)
							keep = 1;
						// Slots 8 to 10 hold patient ids. A patient whose field 7 no longer names
						// this object index is unlinked here.
						if (patients[patient][7] == object)
							continue;
						roomObjects[floor][room][offset + slot] = -1;
						int seatField = roomObjects[floor][room][offset + 11];
						if (seatField != -1) {
							if (roomObjects[floor][room][offset + seatField] == slot) {
								roomObjects[floor][room][offset + 11] = -1;
								rooms[floor][room][2] = -1;
							}
						}
					}
					object++;
					offset += 12;
				}
				if (type != 0 && type != 4 && keep == 0)
					rooms[floor][room][2] = -1;
			}
		}
	}

	static final void updateObjectAnimations() {
		for (int floor = 0; floor < floorCount; floor++) {
			for (int room = 0; room < rooms[floor].length; room++) {
				for (int object = 0; object < rooms[floor][room][1]; object++)
					updateObjectAnimation(floor, room, object);
			}
		}
	}

	static final boolean checkBrokenEquipment() {
		for (int floor = 0; floor < floorCount; floor++) {
			for (int room = 0; room < rooms[floor].length; room++) {
				int offset = 0;
				int type = rooms[floor][room][0];
				int object = 0;
				while (object < rooms[floor][room][1]) {
					if (type == 1 || type == 2) {
						// Negative life is a countdown: each tick lowers it further, and past -300
						// the object is removed. For example, -1 reaches -301 after 300 more
						// ticks.
						if (roomObjects[floor][room][offset + 1] < 0) {
							roomObjects[floor][room][offset + 1]--;
							if (roomObjects[floor][room][offset + 1] < -300) {
								int target = object;
								int objectType = roomObjects[floor][room][offset + 0];
								// For object types 7 and 8, field 6 names the object index to remove
								// instead of this one.
								if (objectType == 7 || objectType == 8)
									target = roomObjects[floor][room][offset + 6];
								removeObjectSlot(target, floor, room);
								resetRoom(currentFloor, currentRoom);
								int line;
								for (line = 0; line < labels[83].length; line++) {
									BattleEngine.boxLines[line].setLength(0);
									BattleEngine.boxLines[line].append(labels[83][line]);
								}
								// The room name goes into the buffer right after the label lines,
								// so BattleEngine.boxLines needs at least the label count plus one
								// entries.
								int lineCount = labels[83].length;
								BattleEngine.boxLines[lineCount].setLength(0);
								BattleEngine.boxLines[lineCount++].append(roomNames[floor][room]);
								BattleEngine.boxFlags = 3;
								BattleEngine.layoutBox(lineCount);
								if (floor == currentFloor && room == currentRoom) {
									removeCurrentRoomObject(line);
									resetRoom(currentFloor, currentRoom);
									changeState(51);
								}
								// At most one timer event is handled per tick. A true result makes
								// updateGameTick return early.
								return true;
							}
						} else if (roomObjects[floor][room][offset + 1] == 0) {
							int occupied = 0;
							for (int slot = 8; slot < 11; slot++) {
								if (roomObjects[floor][room][offset + slot] != -1)
									occupied = 1;
							}
							if (occupied == 0) {
								int staff = roomObjects[floor][room][offset + 7];
								if (staff != -1) {
									placeBesideObject(staffRecords[staff], 1);
									detachStaff(floor, room, object);
									startAction(staffRecords[staff], 1);
								}
								for (int line = 0; line < labels[82].length; line++) {
									BattleEngine.boxLines[line].setLength(0);
									BattleEngine.boxLines[line].append(labels[82][line]);
								}
								int lineCount = labels[82].length;
								BattleEngine.boxLines[lineCount].setLength(0);
								BattleEngine.boxLines[lineCount++].append(roomNames[floor][room]);
								BattleEngine.layoutBox(lineCount);
								// Dropping life from 0 to -1 starts the countdown above, so this
								// dialog appears only once.
								roomObjects[floor][room][offset + 1]--;
								return true;
							}
						}
					}
					object++;
					offset += 12;
				}
			}
		}
		return false;
	}

	static final void updateGameTick() {
		// key mask and the state it switches to
		int[][] shortcuts = { { 4096, 108 }, { 8192, 137 }, { 16384, 84 }, { 32768, 138 }, { 131072, 51 }, { 262144, 80 },
				{ 524288, 90 }, { 1048576, 91 } };
		int guardReady = 0;
		int guardCount = 0;
		int waitingCount = 0;
		if (rooms[currentFloor][currentRoom][0] == 4) {
			int guardCallState = rooms[currentFloor][currentRoom][7];
			for (int staff = 0; staff < staffTotal; staff++) {
				if (staffRecords[staff][21] == 3) {
					guardCount++;
					if (isGuardAvailable(staff))
						guardReady = 1;
				}
			}
			for (int patient = 0; patient < patientCount; patient++) {
				if (patients[patient][40] == 1 && patients[patient][0] == currentFloor
						&& patients[patient][1] == currentRoom)
					waitingCount++;
			}
			// For type 4 rooms, field 7 is downgraded from 3 to 2 when a staff member with field
			// 21 equal to 3 is ready, and reset to 0 when no patient of this room has field 40
			// set.
			if (guardCallState == 3 && guardReady != 0)
				guardCallState = 2;
			if (waitingCount <= 0)
				guardCallState = 0;
			rooms[currentFloor][currentRoom][7] = guardCallState;
		}
		int guardCallable = rooms[currentFloor][currentRoom][7] == 2 ? 1 : 0;
		if (showRoomDebugInfo())
			return;
		int leftLabel = guardCallable != 0 ? 132 : 35;
		if (tutorialActive) {
			for (int phase = 0; phase < 2; phase++) {
				if (tutorialPhases[phase] && menus[buildMenuIndex][0][4] != 0 && menus[buildMenuIndex][0][4] != buildMenuAllMask) {
					leftLabel = 35;
					// Blinks the option off for 8 of every 16 frames.
					if ((GameScreen.frameCount & 0xf) > 7)
						leftLabel = -1;
					break;
				}
			}
		}
		showButtonBar(leftLabel, 79);
		// Order matters: animations are advanced, stale patient links are pruned, and only then are
		// life countdowns checked.
		updateObjectAnimations();
		releaseStalePatients();
		if (checkBrokenEquipment())
			return;
		if (hasAlert) {
			changeState(84);
			updateFrame();
			return;
		}
		maybeShowHint();
		if (hasKeyFlag(64)) {
			changeState(140);
		} else if (hasKeyFlag(32)) {
			if (guardCallable != 0) {
				if (rooms[currentFloor][currentRoom][7] == 2) {
					if (guardCount != 0) {
						int guardFree = 0;
						for (int staff = 0; staff < staffTotal; staff++) {
							if (isGuardAvailable(staff)) {
								guardFree = 1;
								break;
							}
						}
						if (guardFree != 0) {
							rooms[currentFloor][currentRoom][7] = 1;
						} else {
							rooms[currentFloor][currentRoom][7] = 3;
							queueMessage(53, true, false);
						}
					} else {
						rooms[currentFloor][currentRoom][7] = 3;
						queueMessage(52, true, false);
					}
				}
			} else {
				changeState(100);
			}
		} else {
			int shortcutsAllowed = 1;
			// Key shortcuts stay disabled during the tutorial until flag 31 is set.
			if (tutorialActive && !tutorialFlags[31])
				shortcutsAllowed = 0;
			if (shortcutsAllowed != 0) {
				for (int k = 0; k < shortcuts.length; k++) {
					if (hasKeyFlag(shortcuts[k][0])) {
						GameScreen.pressedKeys = 0;
						changeState(shortcuts[k][1]);
					}
				}
			}
		}
		int roomPickBlocked = 0;
		if (tutorialActive && !tutorialFlags[9]) {
			cursorRoom = -1;
			roomPickBlocked = 1;
		}
		if (cursorRoom == -1)
			updateRoomCursor(true);
		if (cursorRoom == -1) {
			if (roomPickBlocked == 0) {
				if (tutorialActive && !tutorialFlags[23] && GameScreen.pressedKeys != 0
						&& (GameScreen.pressedKeys & ~0x80002) != 0)
					queueMessage(68, true, true);
				if (hasKeyFlag(524290)) {
					cursorRoom = currentRoom;
					dirty = true;
					return;
				}
			}
		} else {
			if (hasKeyFlag(65552)) {
				if (cursorRoom != currentRoom) {
					GameScreen.pressedKeys = 0;
					if (tutorialActive && tutorialFlags[9] && !tutorialFlags[23]
							&& rooms[currentFloor][cursorRoom][1] == 0)
						queueMessage(179, true, true);
					else {
						// Emptiness is captured before goToRoom, which may change the object
						// count.
						int empty = rooms[currentFloor][cursorRoom][1] <= 0 ? 1 : 0;
						tryTutorialStep(23);
						goToRoom(currentFloor, cursorRoom, empty == 0);
						roomChanged = true;
						if (rooms[currentFloor][cursorRoom][0] != 0) {
							dirty = true;
							if (empty != 0) {
								refreshRoomNames();
								openBuyItemsMenu();
							}
						}
						buildRoomEntries(-1, -1);
					}
				}
				cursorRoom = -1;
			}
			if (hasKeyFlag(32772)) {
				// Indices 0 to 31 form two rows of 16. Left wraps within the row, so 16 goes to 31
				// and 0 goes to 15.
				int rowBase = cursorRoom / 16 * 16;
				cursorRoom %= 16;
				cursorRoom--;
				if (cursorRoom < 0)
					cursorRoom = 15;
				cursorRoom += rowBase;
				if (cursorRoom >= 32)
					cursorRoom = 31;
				dirty = true;
				// Clears the bits of every direction combination (0x8004, 0x20008, 0x2001,
				// 0x80002) so later checks in this call ignore the same press.
				GameScreen.pressedKeys &= ~0xaa00f;
			}
			if (hasKeyFlag(131080)) {
				int rowBase = cursorRoom / 16 * 16;
				// Right wraps within the row, so 15 goes to 0, and 31 or above goes to the row
				// start (16).
				if (cursorRoom >= 31) {
					cursorRoom = rowBase;
				} else {
					cursorRoom %= 16;
					cursorRoom++;
					if (cursorRoom >= 16)
						cursorRoom = 0;
					cursorRoom += rowBase;
				}
				dirty = true;
				GameScreen.pressedKeys &= ~0xaa00f;
			}
			if (hasKeyFlag(8193)) {
				GameScreen.pressedKeys &= ~0xaa00f;
				int doMove = 1;
				if (tutorialActive && tutorialFlags[9] && !tutorialFlags[23] && cursorRoom < 16)
					doMove = 0;
				if (doMove != 0) {
					dirty = true;
					cursorRoom -= 16;
					// Moving up from the top row leaves room selection (-1) and rebuilds the room entries.
					if (cursorRoom < 0) {
						cursorRoom = -1;
						buildRoomEntries(-1, -1);
					}
				}
			}
			if (cursorRoom < 16 && hasKeyFlag(524290)) {
				dirty = true;
				GameScreen.pressedKeys &= ~0xaa00f;
				cursorRoom += 16;
			}
		}
	}

	static final void buildRoomEntries(int keptIndex, int keptType) {
		int found = -1;
		roomEntryCount = 0;
		if (currentFloor != 0 || currentRoom != 0) {
			// Objects are listed for every room except floor 0, room 0. Entries are [type, index,
			// sort key], with type 0 for objects and 1 for staff, sorted by the key.
			for (int object = 0; object < objectCount; object++) {
				roomEntries[roomEntryCount][0] = 0;
				roomEntries[roomEntryCount][1] = object;
				roomEntries[roomEntryCount][2] = getObjectField(object, 1);
				roomEntryCount++;
			}
		}
		for (int staff = 0; staff < staffTotal; staff++) {
			if (staffRecords[staff][0] == currentFloor && staffRecords[staff][1] == currentRoom) {
				roomEntries[roomEntryCount][0] = 1;
				roomEntries[roomEntryCount][1] = staff;
				roomEntries[roomEntryCount][2] = staffRecords[staff][3];
				roomEntryCount++;
			}
		}
		BattleEngine.sortRows(roomEntries, roomEntryCount, 2);
		// A type 4 entry (the exit) is always appended last after sorting, so roomEntryCount is at
		// least 1. roomEntries needs room for the objects, the staff and this entry.
		roomEntries[roomEntryCount][0] = 4;
		roomEntries[roomEntryCount][1] = 0;
		roomEntryCount++;
		if (roomEntryCount > 0)
			found = 0;
		roomEntryIndex = 0;
		int freshCursor = 1;
		// When rebuilding around an existing entry, it is found again by index and type because
		// sorting may move it. updateRoomCursor is then skipped.
		if (keptIndex != -1) {
			for (int i = 0; i < roomEntryCount; i++) {
				if (roomEntries[i][1] == keptIndex && roomEntries[i][0] == keptType) {
					freshCursor = 0;
					found = i;
				}
			}
		}
		if (found != -1) {
			roomEntryIndex = found;
			moveRoomCursor(0);
		}
		if (freshCursor != 0)
			updateRoomCursor(false);
	}

	static final void updateRoomCursor(boolean draw) {
		cursorDx = 0;
		cursorDy = 0;
		int selIndex = -1;
		int selType = -1;
		if (roomEntryCount > 0) {
			selIndex = roomEntries[roomEntryIndex][1];
			selType = roomEntries[roomEntryIndex][0];
		}
		if (hasKeyFlag(163852) && selIndex >= 0)
			buildRoomEntries(selIndex, selType);
		if (roomEntryCount > 0) {
			if (hasKeyFlag(32772)) {
				moveRoomCursor(-1);
				dirty = true;
			} else if (hasKeyFlag(131080)) {
				moveRoomCursor(1);
				dirty = true;
			} else if (hasKeyFlag(65552)) {
				if (roomEntries[roomEntryIndex][0] == 4)
					changeState(84);
				else
					openRoomEntry(0);
			} else if (roomEntries[roomEntryIndex][0] == 1) {
				int staff = roomEntries[roomEntryIndex][1];
				// A staff entry whose member has left this room makes the entry list stale, so it is
				// rebuilt and drawing restarts.
				if (staffRecords[staff][0] != currentFloor || staffRecords[staff][1] != currentRoom) {
					buildRoomEntries(-1, -1);
					updateRoomCursor(draw);
					return;
				}
				cursorCol = staffRecords[staff][3];
				cursorRow = staffRecords[staff][4];
				scrollToCursor();
				cursorDx = staffRecords[staff][17];
			}
		} else {
			cursorCol = mapWidth >> 1;
			cursorRow = mapHeight >> 1;
			if (rooms[currentFloor][currentRoom][0] == 0) {
				cursorCol = 12;
				cursorRow = 4;
			}
			scrollToCursor();
		}
		if (draw) {
			BattleEngine.setRoomClip();
			if (roomEntries[roomEntryIndex][0] == 4) {
				// Cells are 24 px. For example, column 5 with camX 2 and no HUD offset or nudge
				// gives x = 3 * 24 + 12 = 84, the cell centre.
				BattleEngine.drawArrow(2, 2, 235 - (textureBlocks[0][13].width >> 3), 31 + font.height + 5 + textureBlocks[0][13].height);
			} else
				BattleEngine.drawArrow(2, 2, mapOffsetX + cursorDx + (cursorCol - camX) * 24 + 12,
						mapOffsetY + cursorDy + (cursorRow - camY) * 24 + 24);
			GameScreen.setClipArea(0, 0, 240, GameScreen.screenHeight, 0, 0);
		}
	}

	static final void moveRoomCursor(int step) {
		if (roomEntryCount == 0)
			return;
		int next = roomEntryIndex + step;
		// Wraps at both ends. Step 0 only re-centres the cursor on the current entry.
		if (next >= roomEntryCount)
			next = 0;
		if (next < 0)
			next = roomEntryCount - 1;
		roomEntryIndex = next;
		int idx = roomEntries[next][1];
		if (roomEntries[next][0] == 1) {
			cursorCol = staffRecords[idx][3];
			cursorRow = staffRecords[idx][4];
		} else {
			if (roomEntries[next][0] != 0)
				return;
			int objectType = getObjectField(idx, 0);
			int x = getObjectField(idx, 1);
			int y = getObjectField(idx, 2);
			int width = Stats.objectDefs[objectType][3];
			int height = Stats.objectDefs[objectType][4];
			// The cursor goes to the footprint centre. For example, x 4 with width 3 gives column
			// 5.
			cursorCol = x + (width >> 1);
			cursorRow = y + (height >> 1);
			if (objectType == 9)
				cursorCol = mapWidth >> 1;
		}
		scrollToCursor();
	}

	static final void openRoomEntry(int step) {
		if (step != 0 && roomEntryCount <= 1)
			return;
		// Adding roomEntryCount keeps the index non-negative for step -1. Step 0 acts on the current
		// entry.
		roomEntryIndex = (roomEntryIndex + step + roomEntryCount) % roomEntryCount;
		if (roomEntries[roomEntryIndex][0] == 0) {
			selectedItem = roomEntries[roomEntryIndex][1];
			changeState(150);
			return;
		}
		if (roomEntries[roomEntryIndex][0] == 1) {
			selectedItem = roomEntries[roomEntryIndex][1];
			changeState(151);
			cursor = 0;
			sortedStaff[cursor] = selectedItem;
		}
	}

	static final void removeStaff(int staff) {
		int object = staffRecords[staff][7];
		int floor = staffRecords[staff][0];
		int room = staffRecords[staff][1];
		if (object != -1)
			detachStaff(floor, room, object);
		for (int other = 0; other < staffTotal; other++) {
			if (other == staff)
				continue;
			int changed = 0;
			int link = 0;
			int off = 0;
			while (link < 2) {
				// Fields 53 and 55 hold linked staff indices, each followed by a value field (54,
				// 56). Links to the removed member become -1 with the value zeroed before the swap,
				// so they are not repointed to the moved record.
				if (staffRecords[other][53 + off] == staff) {
					changed = 1;
					staffRecords[other][53 + off] = -1;
					staffRecords[other][54 + off] = 0;
				}
				link++;
				off += 2;
			}
			if (staffRecords[other][60] == staff) {
				changed = 1;
				staffRecords[other][60] = -1;
			}
			if (changed != 0)
				BattleEngine.updateStats(other);
		}
		// move the last staff member into the freed slot and repoint its links
		int last = staffTotal - 1;
		// Swap-remove: the last staff record (71 ints) is copied over the removed one, so every
		// reference to the old last index must be repointed to staff below. When staff is already
		// the last index this copies the record onto itself and the count drop alone removes it.
		System.arraycopy(staffRecords[last], 0, staffRecords[staff], 0, 71);
		int newObject = staffRecords[staff][7];
		int newFloor = staffRecords[staff][0];
		int newRoom = staffRecords[staff][1];
		if (newObject != -1)
			roomObjects[newFloor][newRoom][newObject * 12 + 7] = staff;
		for (int other = 0; other < last; other++) {
			if (other == staff)
				continue;
			int link = 0;
			int off = 0;
			while (link < 2) {
				if (staffRecords[other][53 + off] == last)
					staffRecords[other][53 + off] = staff;
				link++;
				off += 2;
			}
			if (staffRecords[other][60] == last)
				staffRecords[other][60] = staff;
		}
		// Field 29 holds the record's own index, which changes after the copy.
		staffRecords[staff][29] = staff;
		staffTotal--;
		changeState(30);
	}

	static final void setRoomTarget(int roomType, boolean reverse) {
		roomTargetX = roomLayouts[roomType][0];
		roomTargetY = roomLayouts[roomType][1];
		roomTargetY++;
		if (roomType != 0) {
			roomTargetX = roomLayouts[roomType][2];
			if (reverse)
				roomTargetX = roomLayouts[roomType][6] - 1 - roomLayouts[roomType][4];
		}
	}

    static final void startAction(int[] person, int action) {
        // update special action data (if any)
        switch (action) {
            case 7:
                System.out.println("patient [" + person[42] + "] joined reception queue");
                registerPatientSlot(person, 60);
                break;

            case 8:
                // A negative [21] cannot index diagnosisTimes, so 6000 is used instead. Case 9 does the
                // same with treatmentTimes.
                if (person[21] < 0) {
                    registerPatientSlot(person, 6000);
                    break;
                }
                registerPatientSlot(person, diagnosisTimes[person[21]]);
                break;

            case 9:
                if (person[21] < 0) {
                    registerPatientSlot(person, 6000);
                    break;
                }
                registerPatientSlot(person, treatmentTimes[person[21]]);
                break;

            case 12: {
                int floor = person[23];
                int room = person[24];
                person[0] = floor;
                person[1] = room;
                setRoomTarget(rooms[floor][room][0], false);
                person[3] = roomTargetX;
                person[4] = roomTargetY;
                person[36] = 1;
                // The recursive call with 11 sets the action, resets the timers and sets the
                // condition, so this case returns rather than falling through to the shared tail.
                startAction(person, 11);
                return;
            }

            // Both branches return early, so [5], the timers and the condition are left untouched
            // here. At (0,0) the patient is counted and removed; anywhere else it is moved to
            // (0,0) first.
            case 13:
                if (person[0] == 0 && person[1] == 0) {
                    departedToday++;
                    illnessDayCounts[person[21]][0]++;
                    removePatient(person);
                    return;
                }
                person[0] = 0;
                person[1] = 0;
                setRoomTarget(0, false);
                person[3] = roomTargetX;
                person[4] = roomTargetY;
                releaseAndReroute(person);
                return;

            case 15: {
                int floor = person[23];
                int room = person[24];
                person[0] = floor;
                person[1] = room;
                final int roomType = rooms[floor][room][0];
                placeInRoom(person, floor, room, 1);
                // [63] is set after startAction(1). In a type 8 room this starts the partner wait
                // in updateStaffMember, which counts down by one per update rather than by tickStep.
                startAction(person, 1);
                if (roomType == 8) {
                    person[63] = 3600;
                }
                return;
            }

            case 19: {
                int entry = person[6];
                if (entry != -1) {
                    celebrityEntries[entry][4] = 2;
                }
                break;
            }

            case 20:
                person[61] = 1;
                break;

            default:
                break;
        }

        // in all general cases, set the new action as current
        // also, reset timers
        person[5] = action;
        person[9] = 0;
        person[10] = 0;

        // set corresponding action condition
        switch (action) {
            case 0:
                // Action 0 gets condition 7 only when both [17] and [18] are zero, and 0
                // otherwise.
                if (person[17] == 0 && person[18] == 0) {
                    person[8] = 7;
                    return;
                }
                person[8] = 0;
                return;
            case 1:
                person[8] = 4;
                return;
            case 7:
                person[8] = 8;
                return;
            default:
                person[8] = 7;
                return;
        }
    }

    static final void updateCelebrityEntries() {
        for (int entry = 0; entry < celebrityEntryCount; entry++) {
            updateCelebrityEntry(entry);
        }
    }

    static final void updateStaffMembers() {
        for (int staff = staffTotal - 1; staff >= 0; staff--) {
            updateStaffMember(staff);
        }
    }

    /**
     * checks if this staff member is assigned to another
     */
    static final boolean isAssigned(final int staff) {
        // check staff member state
        if ((staffRecords[staff][54] & 0x7C) == 0 || getLinkedIndex(staff) == -1) {
            return false;
        }
        return true;
    }

    /**
     * gets the index of the staff member we're assigned to
     */
    static final int getLinkedIndex(final int staff) {
        return staffRecords[staff][53];
    }

    /**
     * find another staff member to pair with this one
     */
    static final boolean pairWithPartner(final int staff) {
        final int floor = staffRecords[staff][0];
        final int room = staffRecords[staff][1];
        int best, bestMatch, scoreFromOther, scoreFromStaff, match;

        if (isAssigned(staff)) {
            return false;
        }

        best = -1;
        bestMatch = -1;
        for (int other = 0; other < staffTotal; other++) {
            // matching location
            // other staff member is assignable
            // current staff member matches with it
            if (other != staff
                    && staffRecords[other][0] == floor && staffRecords[other][1] == room
                    && (scoreFromOther = matchScore(other, staff)) != -1
                    && (scoreFromStaff = matchScore(staff, other)) != -1
                    && (!isAssigned(other)
                    || scoreFromOther >= 6)) {
                match = scoreFromStaff;
                // Only a strictly higher scoreFromStaff replaces the best, so on a tie the lowest
                // index wins.
                if (best == -1 || match > bestMatch) {
                    bestMatch = match;
                    best = other;
                }
            }
        }
        if (best != -1) {
            linkPair(staff, best);
            // Clearing [63] on both staff members ends their partner wait in updateStaffMember.
            staffRecords[staff][63] = 0;
            staffRecords[best][63] = 0;
            return true;
        } else {
            return false;
        }
    }

    /**
     * How well do two staff members match?
     */
    static final int matchScore(final int staff, final int other) {
        int traitScore = 0;
        int problemScore = 0;

        // check staff member states
        if (staff == -1 || other == -1) {
            return -1;
        }

        if (staffRecords[staff][60] != -1) {
            return -1;
        }
        if (staffRecords[other][60] != -1) {
            return -1;
        }
        if (isAssigned(staff) && getLinkedIndex(staff) == other) {
            return -1;
        }
        // cannot pair up with someone another staff member is already paired with
        for (int j = 0; j < staffTotal; j++) {
            if (staffRecords[j][60] == other) {
                return -1;
            }
        }
        final int staffTrait = staffRecords[staff][45];
        final int otherTrait = staffRecords[other][45];

        if (staffTrait == otherTrait) {
            traitScore += 1;
        }
        int otherProblem = getProblem(other);
        if (otherProblem != -1 && staffTrait == otherProblem) {
            problemScore++;
        }
        int staffProblem = getProblem(staff);
        if (staffProblem != -1 && otherTrait == staffProblem) {
            problemScore++;
        }

        if (problemScore != 0) {
            problemScore *= 20;
        }
        if (problemScore <= 0 && traitScore <= 0) {
            return 0;
        } else {
            return traitScore + (problemScore * 20);
        }
    }

    /**
     * match them
     */
    static final void linkPair(final int staff, final int partner) {
        staffRecords[staff][60] = partner;
        staffRecords[partner][60] = staff;
        // Four entries are written, so messageDataLength grows by 4 each time a message is allowed.
        if (canSendMessage(2)) {
            messageData[messageDataLength++] = staffRecords[staff][31];
            messageData[messageDataLength++] = staffRecords[staff][32];
            messageData[messageDataLength++] = staffRecords[partner][31];
            messageData[messageDataLength++] = staffRecords[partner][32];
        }
    }

    /**
     * check if one of other's two traits answers staff's problem
     */
    static final boolean traitsAnswerProblem(final int staff, final int other) {
        if (!hasProblem(staff) || other == -1) {
            return false;
        }

        // check both of other's traits
        for (int trait = 0; trait < 2; trait++) {
            if (traitAnswers(staffRecords[staff][43], staffRecords[other][45 + trait])) {
                return true;
            }
        }
        return false;
    }

    /**
     * check if trait answers problem
     */
    static final boolean traitAnswers(final int problem, final int trait) {
        final int solved = BattleEngine.traitGroup(trait);

        // check the trait's group
        if (solved == -1) {
            return false;
        }

        // equivalent => true
        if (solved == problem) {
            return true;
        }

        return false;
    }

    /**
     * settle the staff member's problem, if there is one
     */
    static final void settleProblem(final int staff) {
        if (hasProblem(staff)) {
            // Only the first 10 problems settled count toward problemsSettled; each one after that
            // calls grantAward(7) instead. The problem is cleared in every case.
            if (problemsSettled < 10) {
                problemsSettled++;
            } else {
                grantAward(7);
            }
        }
        clearProblem(staff);
    }

    /**
     * update morale ([38], shown after message 110, "Morale"): activity [39] plus the accumulated [40],
     * held to -200..200
     */
    static final void updateMorale(final int staff) {

        staffRecords[staff][38] = staffRecords[staff][39] + staffRecords[staff][40];
        if (staffRecords[staff][38] < -200) {
            staffRecords[staff][38] = -200;
        }
        if (staffRecords[staff][38] > 200) {
            staffRecords[staff][38] = 200;
        }

        // This runs after the clamp, so a staff member with [70] below 1 always ends at 100 whatever
        // the sum was.
        if (staffRecords[staff][70] < 1) {
            staffRecords[staff][38] = 100;
        }

    }

    /**
     * check if another person (staff member or patient) already stands on the same spot
     */
    static final boolean isOccupiedAt(final int[] person) {
        final int floor, room;
        final int selfGroup, selfIndex;
        int i;

        floor = person[0];
        room = person[1];
        selfGroup = person[22];
        selfIndex = person[29];

        // against staff
        for (i = 0; i < staffTotal; i++) {
            // The person skips itself only when both the index and the group ([22]) match. People with
            // action 0 are ignored, and a collision needs the same room and the same [3]/[4]
            // position.
            if (((i != selfIndex) || (staffRecords[i][22] != selfGroup))
                    && staffRecords[i][5] != 0
                    && staffRecords[i][0] == floor && staffRecords[i][1] == room
                    && staffRecords[i][3] == person[3]
                    && staffRecords[i][4] == person[4]) {
                return true;
            }
        }

        // against patients
        for (i = 0; i < patientCount; i++) {
            if (((i != selfIndex) || (patients[i][22] != selfGroup))
                    && patients[i][5] != 0
                    && patients[i][0] == floor && patients[i][1] == room
                    && patients[i][3] == person[3]
                    && patients[i][4] == person[4]) {
                return true;
            }
        }

        // no collisions
        return false;
    }

    /**
     * update a staff member
     */
    static final void updateStaffMember(final int staff) {
        final int floor, room;
        final int role;

        // quick references
        floor = staffRecords[staff][0];
        room = staffRecords[staff][1];
        role = staffRecords[staff][21];

        // away training: count down, then start again at floor 0, room 0
        if (staffRecords[staff][67] > 0) {
            staffRecords[staff][67] -= tickStep;
            if (staffRecords[staff][67] <= 0) {
                staffRecords[staff][67] = 0;
                // reactivate
                staffRecords[staff][5] = 1;
                staffRecords[staff][65] |= 0x10;
                staffRecords[staff][0] = 0;
                staffRecords[staff][1] = 0;
                placeInRoom(staffRecords[staff], 0, 0, 1);
            }
            return;
        }

        // message text for this staff member
        int msgFlags;
        if (BattleEngine.boxLineCount == 0 && (msgFlags = staffRecords[staff][65]) > 0) {
            GameScreen.textBuffer.setLength(0);
            appendStaffName(staff);
            BattleEngine.boxLines[2].setLength(0);
            BattleEngine.boxLines[2].append((Object) GameScreen.textBuffer);
            // Bit 0x10 replaces buffers 0 and 1 with labels[137] and is then cleared, so that text
            // appears once. The ':' is appended to buffer 1 either way.
            if ((msgFlags & 0x10) != 0) {
                for (int line = 0; line < 2; line++) {
                    BattleEngine.boxLines[line].setLength(0);
                    BattleEngine.boxLines[line].append(labels[137][line]);
                }
                staffRecords[staff][65] &= ~0x10;
            }
            BattleEngine.boxLines[1].append(':');
            BattleEngine.layoutBox(3);
        }
        if (staffRecords[staff][67] <= 0
                && staffRecords[staff][64] >= 43200) {
            // Subtracting 43200 rather than zeroing keeps the remainder. [35] rises by at most one
            // step per update and is capped at roleProfiles[role][3].
            staffRecords[staff][64] -= 43200;
            staffRecords[staff][35]++;
            if (staffRecords[staff][35] >= roleProfiles[role][3]) {
                staffRecords[staff][35] = roleProfiles[role][3];
            }
        }
        // the wait after a pair training step (field 68, set from bondStepDelays) runs down
        if (staffRecords[staff][68] > 0) {
            staffRecords[staff][68] -= tickStep;
        }
        // waiting for a partner
        if ((floor < floorCount) && (rooms[floor][room][0] == 8) && (staffRecords[staff][63] > 0)) {
            pairWithPartner(staff);
            if (staffRecords[staff][63] > 0) {
                staffRecords[staff][63]--;
                return;
            }
            startAction(staffRecords[staff], 1);
            return;
        }
        if (staffRecords[staff][21] != 2) {
            updateLitter(floor, room, staffRecords[staff], false);
        }

        switch (staffRecords[staff][5]) {
            case 0: {
                if (floor == exitFloor && room == exitRoom || staffRecords[staff][13] != 1) {
                    if (staffRecords[staff][21] == 2 && !isValid(staffRecords[staff][11], staffRecords[staff][12])) {
                        startAction(staffRecords[staff], 1);
                        return;
                    }
                    stepStaff(staff);
                    return;
                }
                placeInRoom(staffRecords[staff], floor, room, 1);
                startAction(staffRecords[staff], 1);
                return;
            }

            case 1:
                if (role == 3) {
                    int celebrityEntry = staffRecords[staff][6];
                    if (celebrityEntry >= 0) {
                        int entryFloor = celebrityEntries[celebrityEntry][8];
                        int entryRoom = celebrityEntries[celebrityEntry][9];
                        if (rooms[entryFloor][entryRoom][7] == 1) {
                            staffRecords[staff][13] = 19;
                            staffRecords[staff][11] = celebrityEntries[celebrityEntry][0] + 1;
                            staffRecords[staff][12] = celebrityEntries[celebrityEntry][1];
                            startAction(staffRecords[staff], 0);
                        }
                    }
                } else if (staffRecords[staff][21] == 1) {
                    if (BattleEngine.moveToLitter(staff)) {
                        return;
                    }
                } else if (staffRecords[staff][21] == 2) {
                    if (BattleEngine.assignRepair(staff)) {
                        return;
                    }
                } else if (staffRecords[staff][21] == 4) {
                    tryStartAssisting(staff);
                } else {
                    BattleEngine.assignBestSlot(staff);
                }
                if (staffRecords[staff][5] == 1) {
                    if (staffRecords[staff][21] == 3) {
                        seekCelebrityRoom(staff);
                        return;
                    }
                    int staffFloor = staffRecords[staff][0];
                    int staffRoom = staffRecords[staff][1];
                    if (staffRecords[staff][21] == 4) {
                        seekRoomToAssist(staff);
                        return;
                    }
                    if (rooms[staffFloor][staffRoom][0] != 0) {
                        sendStaffToRoom(staff, 0, 0);
                        return;
                    }
                }
                break;

            case 2:
                if (staffRecords[staff][21] == 1) {
                    if (staffRecords[staff][7] != -1) {
                        rooms[floor][room][6] = 3;
                    }
                    staffRecords[staff][2] += scaleByWorkRate(tickStep, staff, -1, floor, room) * staffRecords[staff][35];
                    int offset = staffRecords[staff][7] * 12;
                    int previousProgress = roomObjects[floor][room][offset + 1];
                    // Progress is stored as a percentage of 21600. For example, [2] = 10800 gives
                    // 50 and [2] = 21600 gives 100.
                    roomObjects[floor][room][offset + 1] = 100 * staffRecords[staff][2] / 21600;
                    if (previousProgress != roomObjects[floor][room][offset + 1]) {
                        roomChanged = true;
                    }
                    if (roomObjects[floor][room][offset + 1] < 0) {
                        roomObjects[floor][room][offset + 1] = 0;
                    }
                    if (roomObjects[floor][room][offset + 1] > 21600) {
                        roomObjects[floor][room][offset + 1] = 21600;
                    }
                    // Once complete, the object shows 100, the room's [6] mark is cleared and the
                    // staff member is detached from the object.
                    if (staffRecords[staff][2] >= 21600) {
                        grantAward(2);
                        rooms[floor][room][6] = 0;
                        roomObjects[floor][room][offset + 1] = 100;
                        placeBesideObject(staffRecords[staff], 1);
                        detachStaff(floor, room, staffRecords[staff][7]);
                        return;
                    }
                    break;
                }
                if (staffRecords[staff][21] == 2) {
                    staffRecords[staff][2] += scaleByWorkRate(tickStep, staff, -1, floor, room) * staffRecords[staff][35];
                    // Role 2 finishes at 7200 and removes the litter; [6] is reset to -1 so the
                    // litter index is not reused.
                    if (staffRecords[staff][2] >= 7200) {
                        startAction(staffRecords[staff], 1);
                        removeLitter(staffRecords[staff][0], staffRecords[staff][1], staffRecords[staff][6]);
                        staffRecords[staff][6] = -1;
                        return;
                    }
                    break;
                }
                if (staffRecords[staff][21] == 4) {
                    tryStopAssisting(staff);
                    return;
                }
                updateTreatment(staff);
                return;

            case 3:
                updateTreatment(staff);
                break;

            case 17:
                staffRecords[staff][61] += tickStep;
                // After 10800 units of [61], roles 1 and 2 restart the counter at 5 instead of 0
                // before returning to action 1.
                if (staffRecords[staff][61] >= 10800) {
                    if (staffRecords[staff][21] == 1) {
                        staffRecords[staff][61] = 5;
                    }
                    if (staffRecords[staff][21] == 2) {
                        staffRecords[staff][61] = 5;
                    }
                    startAction(staffRecords[staff], 1);
                    return;
                }
                break;

            case 19: {
                int celebrityEntry = staffRecords[staff][6];
                // The staff member waits here until its celebrityEntries entry reaches state 3. The
                // room mark [7] and the entry link are then released.
                if (celebrityEntry != -1 && celebrityEntries[celebrityEntry][4] == 3) {
                    int nextAction = 1;
                    rooms[floor][room][7] = 0;
                    // 40% chance of the alternative action
                    if (randomInRange(1, 100) <= 40) {
                        nextAction = 20;
                    }
                    staffRecords[staff][6] = -1;
                    startAction(staffRecords[staff], nextAction);
                }
                return;
            }

            case 20:
                if (role == 3) {
                    staffRecords[staff][61] += tickStep;
                    // After 3600 units the staff member is removed. When message 2097152 is
                    // allowed, three entries are logged first and messageQueued is set.
                    if (staffRecords[staff][61] >= 3600) {
                        if (canSendMessage(2097152)) {
                            messageData[messageDataLength++] = staffRecords[staff][31];
                            messageData[messageDataLength++] = staffRecords[staff][32];
                            messageData[messageDataLength++] = randomInRange(0, 2);
                            messageQueued = true;
                        }
                        removeStaff(staff);
                        return;
                    }
                }
                break;

            default:
                break;
        }
    }

    static final void seekCelebrityRoom(final int staff) {
        int targetFloor = 0, targetRoom = 0;

        int floor = staffRecords[staff][0];
        int room = staffRecords[staff][1];

        // A guard that already follows a celebrity entry ([6] >= 0) does not search.
        if (staffRecords[staff][6] >= 0) {
            return;
        }

        // pick the last waiting celebrity entry whose room is marked, unless the guard already
        // stands in one
        for (int entry = 0; entry < celebrityEntryCount; entry++) {
            if (celebrityEntries[entry][4] == 0) {
                int entryFloor = celebrityEntries[entry][8];
                int entryRoom = celebrityEntries[entry][9];
                // Entries at (0,0) are skipped and the last matching entry wins. If none match, the
                // target stays (0,0), so the guard heads there.
                if ((entryFloor != 0 || entryRoom != 0) && rooms[entryFloor][entryRoom][7] == 1) {
                    targetFloor = celebrityEntries[entry][8];
                    targetRoom = celebrityEntries[entry][9];
                    if (entryFloor == floor && entryRoom == room) {
                        return;
                    }
                }
            }
        }
        // move towards it
        if (targetFloor != floor || targetRoom != room) {
            sendStaffToRoom(staff, targetFloor, targetRoom);
        }
    }

    static final int countNursesAt(int floor, int room, int exceptStaff, int action) {
        int staff, count;

        count = 0;
        for (staff = 0; staff < staffTotal; staff++) {
            // Only nurses (role 4) are counted, exceptStaff is excluded, and action -1 matches any
            // action.
            if (staff != exceptStaff && staffRecords[staff][0] == floor && staffRecords[staff][1] == room
                    && (staffRecords[staff][5] == action || action == -1)
                    && staffRecords[staff][21] == 4) {
                count++;
            }
        }
        return count;
    }

    static final int countTechsAndSpecialistsAt(int floor, int room) {
        int count, staff;

        count = 0;
        for (staff = 0; staff < staffTotal; staff++) {
            if (staffRecords[staff][0] == floor && staffRecords[staff][1] == room
                    && testBit(staffRecords[staff][21], 640)) {
                count++;
            }
        }
        return count;
    }

    static final void tryStartAssisting(final int nurse) {
        int workingNurses, assistable;

        int floor = staffRecords[nurse][0];
        int room = staffRecords[nurse][1];

        int roomType;

        // Only rooms whose type passes testBit(…, 46) take an assisting nurse. The target comes
        // from that type's roomLayouts row.
        if (testBit(roomType = rooms[floor][room][0], 46)) {
            assistable = countTechsAndSpecialistsAt(floor, room);
            workingNurses = countNursesAt(floor, room, nurse, 2);
            // only enter if a technician or specialist is here and no other nurse assists
            if (assistable > 0 && workingNurses == 0) {
                staffRecords[nurse][13] = 2;
                staffRecords[nurse][11] = roomLayouts[roomType][2];
                staffRecords[nurse][12] = roomLayouts[roomType][3];
                startAction(staffRecords[nurse], 0);
            }
        }
    }

    static final void tryStopAssisting(int nurse) {
        int workingNurses, assistable;

        int floor = staffRecords[nurse][0];
        int room = staffRecords[nurse][1];

        int roomType;
        // The target is the current [3] plus the roomTargetY from setRoomTarget(roomType, true),
        // with [13] = 1.
        if (testBit(roomType = rooms[floor][room][0], 46)) {
            assistable = countTechsAndSpecialistsAt(floor, room);
            workingNurses = countNursesAt(floor, room, nurse, 2);
            // leave once no technician or specialist is here or another nurse assists
            if (assistable == 0 || workingNurses > 0) {
                staffRecords[nurse][13] = 1;
                setRoomTarget(roomType, true);
                staffRecords[nurse][11] = staffRecords[nurse][3];
                staffRecords[nurse][12] = roomTargetY;
                startAction(staffRecords[nurse], 0);
            }
        }
    }

    static final void seekRoomToAssist(int nurse) {
        int workingNurses, assistable, roomType;
        int otherFloor, otherRoom;

        int floor = staffRecords[nurse][0];
        int room = staffRecords[nurse][1];
        // first try the current room
        if ((roomType = rooms[floor][room][0]) != 0
                && rooms[floor][room][1] > 0) {
            assistable = countTechsAndSpecialistsAt(floor, room);
            workingNurses = countNursesAt(floor, room, nurse, 2);
            if (workingNurses == 0 && assistable > 0) {
                tryStartAssisting(nurse);
                return;
            }
        }
        // then look for another room with a technician or specialist and no assisting nurse
        for (otherFloor = 0; otherFloor < floorCount; otherFloor++) {
            for (otherRoom = 0; otherRoom < rooms[otherFloor].length; otherRoom++) {
                if (rooms[otherFloor][otherRoom][0] != 0 && rooms[otherFloor][otherRoom][1] > 0
                        && (otherFloor != floor || otherRoom != room)
                        && countTechsAndSpecialistsAt(otherFloor, otherRoom) > 0
                        && countNursesAt(otherFloor, otherRoom, nurse, 2) == 0) {
                    sendStaffToRoom(nurse, otherFloor, otherRoom);
                    return;
                }
            }
        }
        // move towards exit
        if (roomType != 0) {
            sendStaffToRoom(nurse, 0, 0);
        }
    }

    static final void updateTreatment(int staff) {
        int slot;
        int floor, room;

        if ((slot = staffRecords[staff][7]) < 0) {
            return;
        }

        floor = staffRecords[staff][0];
        room = staffRecords[staff][1];

        int offset = 12 * slot;
        // The object takes 12 ints starting at 12 * slot, and [offset + 7] holds its assigned
        // staff member. A staff member can claim the object only while it is free (-1) and
        // [offset + 1] is positive; otherwise it is sent back to action 1, but the rest of this
        // method still runs this tick.
        if (roomObjects[floor][room][offset + 7] != staff) {
            // try to join treatment
            if (roomObjects[floor][room][offset + 7] == -1
                    && roomObjects[floor][room][offset + 1] > 0) {
                roomObjects[floor][room][offset + 7] = staff;
            } else {
                startAction(staffRecords[staff], 1);
            }
        }
        if (roomObjects[floor][room][offset + 0] == 7) {
            offset += 24;
        }
        int seatField;
        int patient;
        // With a type 7 object the seats are read from the record 24 ints further on, so
        // [offset + 11] picks which of [offset + 8..10] holds the patient being served; a negative
        // value at either step means nobody is being served.
        if ((seatField = roomObjects[floor][room][offset + 11]) >= 0 && (patient = roomObjects[floor][room][offset + seatField]) >= 0) {
            int rate;
            if ((rate = workRate(staff, patients[patient][21], floor, room)) <= 0) {
                return;
            }
            int amount = percentage(tickStep, rate);
            int objectType = roomObjects[floor][room][offset + 0];
            if (Stats.objectFrames[objectType] != null) {
                // Progress is added only when the object type has an entry in Stats.objectFrames.
                roomObjects[floor][room][offset + 4] += amount;
            }
            // With [offset + 5] equal to 2, the same amount is also taken from the patient's
            // remaining time, [32].
            if (roomObjects[floor][room][offset + 5] == 2) {
                patients[patient][32] -= amount;
                if (roomObjects[floor][room][offset + 0] == 8) {
                    System.out.println("patient [" + patients[patient][42] + "] wait time: " + patients[patient][32]);
                }
            }
        }
        if (rooms[floor][room][6] != 0) {
            // detach the staff member once all three seats are free
            for (int seat = 8; seat < 11; seat++) {
                if (roomObjects[floor][room][offset + seat] != -1) {
                    return;
                }
            }
            detachStaff(floor, room, slot);
        }
    }

// Room objects are kept as 12-int records in roomObjects: [0] type, [1] condition, [2] variant,
// [3] animation frame, [4] animation timer, [5] state, [6] owning object, [7] assigned staff
// member, [8..10] seated occupants, [11] record offset of the occupant in use.
    static final void updateObjectAnimation(int floor, int room, int slot) {
        int base = slot * 12;
        int objectType;
        if (!testBit(objectType = roomObjects[floor][room][base + 0], animatedKindMask))
            return;
        int state = roomObjects[floor][room][base + 5];
        boolean isDiagnosisKind = testBit(objectType, diagnosisKindMask);
        boolean isTreatmentKind = testBit(objectType, treatmentKindMask);
        if (state == 2) {
            // Frames advance once the timer reaches 120, and the timer then restarts at 0. In
            // state 2 this method never adds to the timer.
            if (roomObjects[floor][room][base + 4] >= 120) {
                int frame = roomObjects[floor][room][base + 3];
                int maxFrames = Stats.objectFrames[objectType].length - 1;
                // A frames entry of length 2 holds a single frame, so the kind's own frame table
                // sets the cycle length instead.
                if (maxFrames == 1) {
                    if (isDiagnosisKind)
                        maxFrames = Stats.diagnosisIdleFrames.length;
                    if (isTreatmentKind)
                        maxFrames = Stats.treatmentLampTiles.length;
                }
                frame++;
                if (frame >= maxFrames) {
                    // Plain animated objects stop on their last frame, length minus 2, because
                    // renderObject reads frames at index 1 plus frame. First and second kinds
                    // restart at 0 and return to state 2, or to state 1 in the active room.
                    frame = Stats.objectFrames[objectType].length - 1 - 1;
                    if (isDiagnosisKind || isTreatmentKind) {
                        frame = 0;
                        roomObjects[floor][room][base + 5] = 2;
                        if (floor == currentFloor && room == currentRoom)
                            roomObjects[floor][room][base + 5] = 1;
                    }
                }
                roomObjects[floor][room][base + 3] = frame;
                roomObjects[floor][room][base + 4] = 0;
                redrawRoom();
            }
        } else {
            roomObjects[floor][room][base + 4] += tickStep;
            // Objects outside the active room skip the animation and go straight to state 2, frame
            // 0.
            if (floor != currentFloor || room != currentRoom) {
                roomObjects[floor][room][base + 5] = 2;
                roomObjects[floor][room][base + 3] = 0;
                roomObjects[floor][room][base + 4] = 0;
                redrawRoom();
                return;
            }
            if (roomObjects[floor][room][base + 4] >= 120) {
                int frame = roomObjects[floor][room][base + 3];
                if (isDiagnosisKind || isTreatmentKind) {
                    int divisor = Stats.diagnosisUseTiles.length;
                    if (isTreatmentKind)
                        divisor = Stats.treatmentUseTiles.length;
                    frame++;
                    int occupant;
                    // Offset 11 holds a record offset (8 to 10), so the second read fetches the
                    // occupant index from that seat.
                    if ((occupant = roomObjects[floor][room][base + 11]) != -1
                            && (occupant = roomObjects[floor][room][base + occupant]) >= 0) {
                        patients[occupant][36] = 1;
                        if (state == 0)
                            patients[occupant][36] = 0;
                        // Occupant entry 36 starts at 1 in state 1 and at 0 in state 0, and flips
                        // for the second half of the cycle. For example, with 8 tiles frames 4 to
                        // 7 are flipped.
                        if (frame >= divisor >> 1)
                            patients[occupant][36] ^= 1;
                    }
                    if (frame >= divisor) {
                        frame = 0;
                        if (state == 1 && occupant != -1)
                            patients[occupant][32] = 0;
                        roomObjects[floor][room][base + 5] = 2;
                    }
                }
                roomObjects[floor][room][base + 3] = frame;
                roomObjects[floor][room][base + 4] = 0;
                redrawRoom();
            }
        }
    }

    static final int scaleByWorkRate(int amount, int staff, int illness, int floor, int room) {
        int rate = workRate(staff, illness, floor, room);
        return percentage(amount, rate);
    }

    static final int percentage(int percent, int total) {
        // Integer division truncates toward zero; for example, 30 percent of 55 is 1650 / 100 =
        // 16. percent times total must fit in an int.
        return percent * total / 100;
    }

    static final int workRate(int staff, int illness, int floor, int room) {
        if (staff == -1)
            return 0;
        int staffFloor = staffRecords[staff][0];
        int staffRoom = staffRecords[staff][1];
        BattleEngine.updateStats(staff);
        // Maps entry 38 from -200..200 onto 0..100. For example, -200 gives 0, 0 gives 50 and 200
        // gives 100.
        int rate = ((staffRecords[staff][38] - -200) * 100) / 400;
        if (testBit(staffRecords[staff][21], 640))
            if (countNursesAt(staffFloor, staffRoom, -1, -1) <= 0)
                rate >>= 1;

        return rate;
    }

    static final int workRateRating(int staff) {
        int rate = workRate(focusedStaff, -1, -1, -1);
        // Reverses the mapping in workRate for focusedStaff; for example, 50 gives 0. Integer
        // division loses precision: a raw 1 maps to 50 and back to 0.
        return classifyValue(-200 + (400 * rate) / 100);
    }

    static final void stepStaff(int staff) {
        BattleEngine.stepPerson(staffRecords[staff], frameDelay, 1);
    }

    static final boolean isLitterClaimed(int floor, int room, int litter) {
        for (int staff = 0; staff < staffTotal; staff++)
            if (staffRecords[staff][21] == 2)
                if (staffRecords[staff][0] == floor)
                    if (staffRecords[staff][1] == room)
                        if (staffRecords[staff][6] == litter)
                            return true;

        return false;
    }

    static final void sendStaffToObject(int floor, int room, int slot, int staff, int action) {
        if (BattleEngine.sendToObject(floor, room, slot, staffRecords[staff], action, staff, 1))
            rooms[floor][room][6] = 0;
    }

    static final int detachStaff(int floor, int room, int slot) {
        if (slot == -1)
            return -1;
        int staff;
        // Returns -1 when there is no slot or no assigned staff member. Otherwise it detaches the
        // staff member on both sides and returns its index.
        if ((staff = roomObjects[floor][room][12 * slot + 7]) == -1)
            return -1;
        placeBesideObject(staffRecords[staff], 1);
        roomObjects[floor][room][12 * slot + 7] = -1;
        staffRecords[staff][7] = -1;
        startAction(staffRecords[staff], 1);
        // A role-1 staff member leaving resets rooms entry 6 from 3 to 0.
        if (staffRecords[staff][21] == 1)
            if (rooms[floor][room][6] == 3)
                rooms[floor][room][6] = 0;
        return staff;
    }

    static final void sendStaffToRoom(int staff, int floor, int room) {
        placeBesideObject(staffRecords[staff], 1);
        int slot;
        if ((slot = staffRecords[staff][7]) >= 0)
            detachStaff(staffRecords[staff][0], staffRecords[staff][1], slot);
        staffRecords[staff][13] = 15;
        // roomTargetX and roomTargetY are read right after setRoomTarget, so that call must leave the
        // room's target position there.
        setRoomTarget(rooms[staffRecords[staff][0]][staffRecords[staff][1]][0], true);
        staffRecords[staff][11] = roomTargetX;
        staffRecords[staff][12] = roomTargetY;
        staffRecords[staff][23] = floor;
        staffRecords[staff][24] = room;
        startAction(staffRecords[staff], 0);
    }

    static final boolean placeInRoom(int[] person, int floor, int room, int width) {
        int roomType;
        setRoomTarget(roomType = rooms[floor][room][0], false);
        int x = roomTargetX;
        int y = roomTargetY;
        // Rooms of nonzero type put the person straight on the target; type 0 rooms search for a
        // free spot.
        if (roomType != 0) {
            person[3] = x;
            person[4] = y;
            return true;
        }
        return findFreeSpot(person, floor, room, x, y, width);
    }

    static final boolean placeStaffNear(int staff, int floor, int room, int x, int y) {
        return findFreeSpot(staffRecords[staff], floor, room, x, y, 1);
    }

    static final void renderObject(int slot, int col, int row) {
        int floor = currentFloor;
        int room = currentRoom;
        int base;
        int objectType = roomObjects[floor][room][base = 12 * slot + 0];
        int width = Stats.objectDefs[objectType][3];
        int height = Stats.objectDefs[objectType][4];
        // roomMap is a grid with row stride mapWidth and two leading cells. row picks the
        // grid's row and col its column.
        int offset = 2 + mapWidth * row;
        boolean isDiagnosisKind = testBit(objectType, diagnosisKindMask);
        boolean isTreatmentKind = testBit(objectType, treatmentKindMask);
        boolean isAnimatedKind = testBit(objectType, animatedKindMask);
        for (int dy = 0, defIndex = 5; dy < height; dy++) {
            int cell = offset + col;
            for (int dx = 0; dx < width; dx++) {
                // Negative layout entries leave the map cell untouched, but defIndex and cell still
                // advance so the layout stays aligned.
                if (Stats.objectDefs[objectType][defIndex] >= 0) {
                    int tile = Stats.objectDefs[objectType][defIndex];
                    int layer = 1;
                    if (isDiagnosisKind)
                        layer = 0;
                    if (isTreatmentKind)
                        if (isAnimatedKind)
                            layer = 2;
                    if (Stats.objectFrames[objectType] != null)
                        if (roomObjects[floor][room][base + 5] == 2) {
                            if (isTreatmentKind) {
                                if (dx == 3)
                                    if (dy == 1) {
                                        int frame = roomObjects[floor][room][base + 3];
                                        // Frame tables of length 2 or less hold one frame, so
                                        // frame 0 is used.
                                        if (Stats.objectFrames[objectType].length <= 2)
                                            frame = 0;
                                        int idx = 1 + frame;
                                        if (Stats.objectFrames[objectType][idx] >= 0) {
                                            tile = Stats.objectFrames[objectType][idx];
                                            layer = 3;
                                            // Each type threshold passed shifts the tile by
                                            // another 9, so types 26 and up add 27.
                                            if (objectType >= 13)
                                                tile += 9;
                                            if (objectType >= 19)
                                                tile += 9;
                                            if (objectType >= 26)
                                                tile += 9;
                                        }
                                    }
                                if (dx == 4)
                                    if (dy == 1) {
                                        int frame = roomObjects[floor][room][base + 3];
                                        tile = Stats.treatmentLampTiles[frame % Stats.treatmentLampTiles.length];
                                    }
                            }
                        } else {
                            if (isDiagnosisKind) {
                                if (dx == 1) {
                                    int set = dy - 1;
                                    int frame = roomObjects[floor][room][base + 3];
                                    if (set >= 0)
                                        if (set < Stats.diagnosisUseTiles[frame].length)
                                            tile = Stats.diagnosisUseTiles[frame][set];
                                }
                            }
                            if (isTreatmentKind) {
                                if (dx == 1) {
                                    int set = dy - 1;
                                    int frame = roomObjects[floor][room][base + 3];
                                    if (set >= 0)
                                        if (set < Stats.treatmentUseTiles[frame].length)
                                            tile = Stats.treatmentUseTiles[frame][set];
                                }
                            }
                        }
                    // Each cell stores tile plus (layer + 1) * 256; for example, tile 10 on layer
                    // 3 becomes 1034.
                    roomMap[cell] = tile + (layer + 1) * 256;
                }
                defIndex++;
                cell++;
            }
            offset += mapWidth;
        }
    }

    static final void renderWaitingPatients() {
        if (currentFloor == 0)
            if (currentRoom == 0) {
                int base = 12 * 3;
                int cell = 7 + mapWidth * 3;
                for (int side = 0; side < 2; side++) {
                    for (int seat = 8; seat < 8 + 3; seat++) {
                        // 33 marks an empty seat. An occupied seat shows occupant entry 35 on
                        // layer 5 (plus 1280).
                        int tile = 33;
                        int patient = roomObjects[currentFloor][currentRoom][base + seat];
                        if (side == 0)
                            patient = roomObjects[currentFloor][currentRoom][base + 8 + 11 - 1 - seat];
                        if (patient != -1)
                            tile = 0 + patients[patient][35] + (256 * 5);
                        roomMap[cell++] = tile;
                    }
                    base += 12;
                }
            }
    }

    static final boolean addObject(int type, int col, int row, boolean deselectOnFail, boolean buy) {
        return spawnObject(type, 1, col, row, deselectOnFail, buy);
    }

    static final boolean spawnObject(int type, int variant, int col, int row, boolean deselectOnFail, boolean buy) {
        // A room of nonzero type takes only one object, and only objects added with buy are
        // limited.
        if (buy)
            if (rooms[currentFloor][currentRoom][0] != 0)
                if (objectCount >= 1) {
                    System.out.println("Object limit reached");
                    return false;
                }
        // setObjectField keeps type, column and row so removeObjectSlot can rebuild the room through
        // addObject.
        setObjectField(objectCount, 0, type);
        setObjectField(objectCount, 1, col);
        setObjectField(objectCount, 2, row);
        int base = 12 * objectCount;
        roomObjects[currentFloor][currentRoom][0 + base] = type;
        roomObjects[currentFloor][currentRoom][2 + base] = variant;
        if (buy) {
            clearSlot(currentFloor, currentRoom, objectCount);
            roomObjects[currentFloor][currentRoom][1 + base] = 100;
            roomObjects[currentFloor][currentRoom][3 + base] = 0;
            roomObjects[currentFloor][currentRoom][4 + base] = 0;
            roomObjects[currentFloor][currentRoom][5 + base] = 2;
        }
        renderObject(objectCount, col, row);
        int ownerSlot = objectCount;
        // rooms entry 1 is kept equal to objectCount for the active room.
        rooms[currentFloor][currentRoom][1] = ++objectCount;
        if (buy) {
            int price;
            // The variant is 1 based, so the price column is variant - 1.
            reduceFunds(price = Stats.prices[type][variant - 1], false);
            amountsToday[2] += price;
            if (type == 5) {
                // this object comes with four attached parts that point back to it
                clearSlot(currentFloor, currentRoom, objectCount);
                addObject(7, col + 4, row + 0, false, false);
                clearSlot(currentFloor, currentRoom, objectCount);
                addObject(7, col + 5, row + 0, false, false);
                clearSlot(currentFloor, currentRoom, objectCount);
                addObject(8, col + 2, row + 0, false, false);
                clearSlot(currentFloor, currentRoom, objectCount);
                addObject(8, col + 3, row + 0, false, false);
                for (int part = 0; part < 4; part++) {
                    roomObjects[currentFloor][currentRoom][1 + base + 12 * (part + 1)] = 100;
                    roomObjects[currentFloor][currentRoom][6 + base + 12 * (part + 1)] = ownerSlot;
                }
            } else {
                if (tutorialActive)
                    if (tutorialObjectsAdded < 100) {
                        tutorialObjectsAdded++;
                        if (type == 1)
                            if (step7Timer == 0) {
                                step7Timer = 1;
                                // The first type 1 object starts at condition 50 instead of 100.
                                roomObjects[currentFloor][currentRoom][1 + base] = 50;
                                updateHelpState();
                            }
                        if (type == 24)
                            if (step8Timer == 0) {
                                step8Timer = 1;
                                tryTutorialStep(21);
                                updateHelpState();
                            }
                    }
                if (type == 0)
                    if (step12Timer == 0)
                        step12Timer = 1;
            }
        }
        return true;
    }

    static final void removeCurrentRoomObject(int slot) {
        removeObjectSlot(slot, currentFloor, currentRoom);
    }

    static final void removeObjectSlot(int slot, int floor, int room) {
        int objects = rooms[floor][room][1];
        // Negative indices and indices at or beyond the room's count are ignored.
        if (slot < 0)
            return;
        if (slot >= objects)
            return;
        int base = 12 * slot + 0;
        int type = roomObjects[floor][room][base + 0];
        int variant = roomObjects[floor][room][base + 2];
        if (type == 5)
            for (int part = 4; part > 0; part--)
                removeObjectSlot(slot + part, floor, room);
        int price;
        increaseFunds(price = resalePrice(type, variant - 1));
        amountsToday[0] += price;
        int idx = 12 * slot;
        if (roomObjects[floor][room][7 + idx] >= 0)
            detachStaff(floor, room, slot);
        // This loop ends only once releaseObjectSlot sets offset 11 back to -1.
        while (roomObjects[floor][room][idx + 11] != -1)
            releaseObjectSlot(floor, room, slot);
        for (int seat = 8; seat < 8 + 3; seat++) {
            int patient;
            if ((patient = roomObjects[floor][room][idx + seat]) != -1) {
                patients[patient][7] = -1;
                moveToRoom(patient, 0, 0);
                roomObjects[floor][room][idx + seat] = -1;
            }
        }
        clearSlot(floor, room, slot);
        rooms[floor][room][2] = -1;
        if (objects > 1) {
            int last = objects - 1;
            // When the last record is an attached part, every record above the hole shifts down
            // one so parts stay directly after their owner. Otherwise the last record simply fills
            // the hole.
            if (roomObjects[floor][room][0 + 12 * last] == 8) {
                for (int s = slot; s < last; s++)
                    moveSlot(floor, room, s + 1, s);
            } else
                moveSlot(floor, room, last, slot);
        }
        rooms[floor][room][1]--;
        // Attached parts, types 7 and 8, skip the room rebuild.
        if (type != 7)
            if (type != 8) {
                if (floor == currentFloor)
                    if (room == currentRoom) {
                        int roomType;
                        // Room types 3, 4 and 5 fall back to type 2 once an object is removed.
                        if ((roomType = rooms[floor][room][0]) == 4 || roomType == 5 || roomType == 3)
                            rooms[floor][room][0] = 2;
                        int count = rooms[currentFloor][currentRoom][1];
                        // The room is reloaded and every remaining object is re-added with buy
                        // false, so nothing is charged again. The cursor position is kept across
                        // loadRoom.
                        rooms[currentFloor][currentRoom][1] = objectCount = 0;
                        int oldCursorCol = cursorCol;
                        int oldCursorRow = cursorRow;
                        BattleEngine.enterRoom(currentFloor, currentRoom, false);
                        cursorCol = oldCursorCol;
                        cursorRow = oldCursorRow;
                        for (int i = 0; i < count; i++)
                            addObject(getObjectField(i, 0), getObjectField(i, 1), getObjectField(i, 2), false, false);
                        redrawRoom();
                    }
                rooms[floor][room][2] = -1;
            }
    }

    static final void moveSlot(int floor, int room, int from, int to) {
        int base = 12 * to;
        // Coordinates take 3 ints per slot and records take 12. Back references in staff and seat
        // occupants are pointed at the new slot.
        System.arraycopy(objectPlacements[floor][room], 3 * from, objectPlacements[floor][room], 3 * to, 3);
        System.arraycopy(roomObjects[floor][room], 12 * from, roomObjects[floor][room], base, 12);
        int staff;
        if ((staff = roomObjects[floor][room][7 + base]) >= 0)
            staffRecords[staff][7] = to;
        for (int seat = 8; seat < 8 + 3; seat++) {
            int patient;
            if ((patient = roomObjects[floor][room][seat + base]) >= 0)
                patients[patient][7] = to;
        }
    }

    static final void clearSlot(int floor, int room, int slot) {
        int base = 12 * slot;
        roomObjects[currentFloor][currentRoom][7 + base] = -1;
        for (int seat = 8; seat < 8 + 3; seat++)
            roomObjects[currentFloor][currentRoom][seat + base] = -1;
        roomObjects[currentFloor][currentRoom][11 + base] = -1;
        rooms[floor][room][2] = -1;
    }

    static final int countMatching(int floor, int room, int type, int variant) {
        int count = 0;
        int base = 0;
        boolean isDiagnosisKind = testBit(type, diagnosisKindMask);
        boolean isTreatmentKind = testBit(type, treatmentKindMask);
        for (int slot = 0; slot < rooms[floor][room][1]; slot++) {
            int slotVariant = roomObjects[floor][room][base + 2];
            int slotType = roomObjects[floor][room][base + 0];
            if (slotType == type) {
                if (!isDiagnosisKind)
                    if (slotVariant == variant)
                        count++;
            } else {
                if (isDiagnosisKind)
                    if (testBit(slotType, diagnosisKindMask))
                        count++;
                if (isTreatmentKind)
                    if (testBit(slotType, treatmentKindMask))
                        count++;
            }
            base += 12;
        }
        return count;
    }

    static final boolean canBuyObject(int type, int variant) {
        // Variants are 1 based, so anything below 1 is rejected.
        if (variant < 1)
            return false;
        // Only the first illnessCountPerLevel[currentLevel] unlocked entries count; for example, level
        // 2 allows 5. currentLevel must stay in 0..11.
        int maxCount = illnessCountPerLevel[currentLevel];
        boolean isTreatmentKind = testBit(type, treatmentKindMask);
        if (isTreatmentKind) {
            boolean found = false;
            for (int illness = 0; illness < maxCount; illness++)
                if (treatmentRules[illness][1] == type)
                    found = true;
            if (!found)
                return false;
        }
        int limit;
        // A negative limit means no limit.
        if ((limit = Stats.objectLimits[type]) >= 0)
            if (countMatching(currentFloor, currentRoom, type, variant) >= limit)
                return false;
        return true;
    }

    static final boolean isValid(int x, int y) {
        return true;
    }

    static final boolean findHireableRole() {
        int startRole = hireRole;
        // BattleEngine.stepHireRole(0) starts and stepHireRole(1) continues. A continuing step
        // that returns false while hireRole equals startRole counts as stuck and fails instead of
        // looping forever.
        // hireRole is restored so prepareHireMenu can run the steps again.
        for (int step = 0; !BattleEngine.stepHireRole(step); step = 1) {
            if (hireRole == startRole && step != 0)
                return false;
        }
        hireRole = startRole;
        return true;
    }

    static final void prepareHireMenu() {
        int roomType = rooms[currentFloor][currentRoom][0];
        int objects = rooms[currentFloor][currentRoom][1];
        hireRole = 0;
        // Type 0: with at least two receptionists (role 0) the suggested role is 1, or 2 when
        // repairers (role 1) outnumber cleaners (role 2).
        if (roomType == 0) {
            int receptionists = 0;
            int repairers = 0;
            int cleaners = 0;
            for (int staff = 0; staff < staffTotal; staff++) {
                if (staffRecords[staff][21] == 0)
                    receptionists++;
                if (staffRecords[staff][21] == 1)
                    repairers++;
                if (staffRecords[staff][21] == 2)
                    cleaners++;
            }
            if (receptionists >= 2) {
                hireRole = 1;
                if (repairers > cleaners)
                    hireRole = 2;
            }
        }
        if (roomType == 1) {
            hireRole = 7;
            // For the other types the lower value applies when the first object record has an
            // assigned staff member.
            if (objects > 0)
                if (roomObjects[currentFloor][currentRoom][7] != -1)
                    hireRole = 4;
        }
        if (roomType == 4) {
            hireRole = 8;
            if (objects > 0)
                if (roomObjects[currentFloor][currentRoom][7] != -1)
                    hireRole = 3;
        }
        if (roomType == 2 || roomType == 5 || roomType == 3) {
            hireRole = 9;
            if (objects > 0)
                if (roomObjects[currentFloor][currentRoom][7] != -1)
                    hireRole = 4;
        }
        refillHireCandidates(1);
        refillHireCandidates(0);
        refillHireCandidates(8);
        refillHireCandidates(7);
        refillHireCandidates(2);
        refillHireCandidates(3);
        refillHireCandidates(9);
        refillHireCandidates(4);
        noHireableRole = !findHireableRole();
        // This loop has no stuck check, so it runs only after findHireableRole has seen the same
        // steps finish.
        if (!noHireableRole) {
            // step until the engine reports that it is done
            for (int step = 0; !BattleEngine.stepHireRole(step); step = 1) {
            }
        }
    }

    static final void refillHireCandidates(int role) {
        for (int slot = 0; slot < 3; slot++)
            if (hireCandidates[role][slot][1] == -1)
                BattleEngine.generateCandidate(role, slot);
        hireSlot = 0;
        pageIndex = 0;
    }

    static final boolean isNameTaken(int firstName, int lastName) {
        for (int staff = 0; staff < staffTotal; staff++)
            if (staffRecords[staff][31] == firstName)
                if (staffRecords[staff][32] == lastName)
                    return true;
        // Hire candidates count as well as staff, across 10 roles of 3.
        for (int role = 0; role < 10; role++) {
            for (int slot = 0; slot < 3; slot++)
                if (hireCandidates[role][slot][1] == firstName)
                    if (hireCandidates[role][slot][2] == lastName)
                        return true;
        }
        return false;
    }

/**
 * Shared static state and drawing for the record, finance and summary screens. Labels start at
 * menuX + 32, values right-align at menuX + 212, and rows step by 14 or 28 pixels.
 */
    static final int drawItemRows(int[] pages, int[] amounts, int[] cures, int x, int y, boolean withTotal) {
        if (pages[pageIndex] == 102 || pages[pageIndex] == 172) {
            if (pageIndex < firstIncomePage) {
                if (amounts[0] > 0) {
                    drawCharValue(labels[160][0], currencySign, amounts[0], x, y);
                    y += 28;
                }
            } else {
                // The empty message shows only on the first income page, and only when its first
                // entry is -1.
                if (pageIndex == firstIncomePage && incomeRows[0][0] == -1) {
                    GameScreen.textBuffer.setLength(0);
                    GameScreen.textBuffer.append(messages[96][0]);
                    GameScreen.drawText(font, x, y);
                    y += 28;
                }
                int illness;
                // A row of incomeRows ends at its first -1 or at its full length, whichever comes
                // first. Its illnesses index cures and treatmentFees.
                for (int idx = 0; idx < incomeRows[pageIndex - firstIncomePage].length && (illness = incomeRows[pageIndex - firstIncomePage][idx]) != -1; idx++) {
                    GameScreen.textBuffer.setLength(0);
                    GameScreen.textBuffer.append(labels[85][illness]);
                    GameScreen.drawText(font, x, y);
                    // Each illness takes 42 pixels: the name, then fee times cures with the
                    // product right-aligned.
                    y += 14;
                    GameScreen.textBuffer.setLength(0);
                    GameScreen.textBuffer.append('(');
                    GameScreen.textBuffer.append(currencySign);
                    GameScreen.textBuffer.append(treatmentFees[illness]);
                    GameScreen.textBuffer.append(" X ");
                    GameScreen.textBuffer.append(cures[illness]);
                    GameScreen.textBuffer.append(')');
                    GameScreen.drawText(font, x, y);
                    BitmapFont.alignment = 2;
                    GameScreen.textBuffer.setLength(0);
                    GameScreen.textBuffer.append(currencySign);
                    GameScreen.textBuffer.append(cures[illness] * treatmentFees[illness]);
                    GameScreen.drawText(font, menuX + 180 + 32, y);
                    BitmapFont.alignment = 0;
                    y += 28;
                }
            }
        }
        if (pages[pageIndex] == 103 || pages[pageIndex] == 173) {
            if (withTotal) {
                computeTotalSalaries();
            }
            int labelCount = 0;
            // Indices 1 to 5 of amounts pair with amountLabels[1..5] as label rows, while index 0
            // belongs to the 102/172 section. amounts therefore needs at least six entries.
            for (int idx = 1; idx <= 5; idx++) {
                if (amounts[idx] > 0) {
                    drawCharValue(labels[amountLabels[idx]][0], currencySign, amounts[idx], x, y);
                    y += 14;
                    labelCount++;
                }
            }
            if (labelCount == 0) {
                GameScreen.textBuffer.setLength(0);
                GameScreen.textBuffer.append(messages[96][0]);
                GameScreen.drawText(font, x, y);
                y += 28;
            }
        }
        return y;
    }

    static final void drawGraphPanel(int x, int y, int[] pages) {
        if (pages[pageIndex] == 37) {
            GameScreen.fillRectClipped(menuX + 32, menuY + 117, 1, 126, 0xff000000);
            GameScreen.fillRectClipped(menuX + 32, menuY + 117 + 63, 168, 1, 0xff000000);
            int startX = menuX + 32;
            // The curve starts on the mid axis, not at the first value.
            int startY = menuY + 117 + 63;
            // There are twelve points, one per fundsHistory entry, 14 pixels apart, filling the
            // 168-pixel axis.
            for (int bar = 0; bar < 12; bar++) {
                int nextX;
                GameScreen.fillRectClipped(nextX = startX + 14, menuY + 117 + 63 - 5, 1, 5, 0xff000000);
                int value;
                if ((value = fundsHistory[bar]) < fundsGraphMin) {
                    value = fundsGraphMin;
                }
                if (value > fundsGraphMax) {
                    value = fundsGraphMax;
                }
                int span = value - fundsGraphMin;
                // fundsGraphMin maps to the bottom edge (menuY + 243) and fundsGraphMax to the top
                // (menuY + 117). fundsGraphMax must exceed fundsGraphMin or this divides by zero.
                // Example: with 0..1000, a value of 500 lands at menuY + 180, the mid axis.
                int nextY = menuY + 117 + 126 - span * 126 / (fundsGraphMax - fundsGraphMin);
                GameScreen.drawLine(startX, startY, nextX, nextY, 0xff0000);
                startX = nextX;
                startY = nextY;
            }
        }
        // This branch passes yesterday's arrays and skips the salary recomputation that the default
        // branch asks for.
        if (gameState == 80) {
            drawItemRows(pages, amountsYesterday, curesYesterday, x, y, false);
            return;
        }
        drawItemRows(pages, amountsToday, curesToday, x, y, true);
    }

    static final void drawSummary() {
        // This is read before updateScoreAndDifficulty, so any change that call makes to
        // pointsByKind[4] is not shown here.
        int bonus = pointsByKind[4];
        updateScoreAndDifficulty(false);
        // delta is the gain over the last scoreHistory entry without the bonus. Example:
        // totalScore 12000, last entry 10000 and bonus 500 give "+1500".
        int delta = totalScore - scoreHistory[scoreHistory.length - 1] - bonus;
        int x = menuX + 32;
        int y = menuY + 117;
        BitmapFont.alignment = 0;
        int y1 = BattleEngine.drawLines(messages[50], x, y, 14);
        GameScreen.textBuffer.setLength(0);
        // Only positives get a sign added, because append already writes the minus of a negative.
        if (delta > 0) {
            GameScreen.textBuffer.append('+');
        }
        GameScreen.textBuffer.append(delta);
        BitmapFont.alignment = 2;
        GameScreen.drawText(font, menuX + 180 + 32, y1);
        y1 += 28;
        BitmapFont.alignment = 0;
        int y2 = BattleEngine.drawLines(messages[184], x, y1, 14);
        GameScreen.textBuffer.setLength(0);
        if (bonus < 0) {
            GameScreen.textBuffer.append('-');
        }
        if (bonus > 0) {
            GameScreen.textBuffer.append('+');
        }
        GameScreen.textBuffer.append(Math.abs(bonus));
        BitmapFont.alignment = 2;
        GameScreen.drawText(font, menuX + 180 + 32, y2);
        y2 += 28;
        BitmapFont.alignment = 0;
        int y3 = BattleEngine.drawLines(messages[56], x, y2, 14);
        GameScreen.textBuffer.setLength(0);
        GameScreen.textBuffer.append(totalScore);
        BitmapFont.alignment = 2;
        GameScreen.drawText(font, menuX + 180 + 32, y3);
        y3 += 28;
        BitmapFont.alignment = 0;
        if (pointsToNextLevel > 0) {
            int y4 = BattleEngine.drawWrappedLine(messages[111], 0, x, y3, 180);
            GameScreen.textBuffer.setLength(0);
            GameScreen.textBuffer.append(pointsToNextLevel);
            GameScreen.textBuffer.append(' ');
            GameScreen.textBuffer.append(messages[81][0]);
            GameScreen.drawText(font, x, y4);
        }
    }

    static final void appendYearlyCost(int staff) {
        // Example: a daily cost of 20 gives 7300, printed as "7,300", and 5007 prints as "5,007".
        // Only one separator is written, so 1234567 prints as "1234,567".
        int cost = computeStaffSalary(staff) * 365;
        GameScreen.textBuffer.append(currencySign);
        if (cost >= 1000) {
            // thousands separator with zero-padded remainder
            GameScreen.textBuffer.append(cost / 1000);
            GameScreen.textBuffer.append(',');
            if ((cost %= 1000) < 100) {
                GameScreen.textBuffer.append('0');
            }
            if (cost < 10) {
                GameScreen.textBuffer.append('0');
            }
        }
        GameScreen.textBuffer.append(cost);
    }

    static final void sendToTraining(int staff, int role, int periods) {
        // Floor and room are read before being replaced, because detachStaff needs the old
        // location. A negative slot means none is held.
        int floor = staffRecords[staff][0];
        int room = staffRecords[staff][1];
        // The fee is the role's price for the chosen row, the level trained to less 2.
        reduceFunds(costTable[role][periods + staffRecords[staff][35] - 2], false);
        // periods are counted in half days (43200 seconds)
        staffRecords[staff][67] = (periods + staffRecords[staff][35] - 1) * 43200;
        staffRecords[staff][64] += periods * 43200;
        int slot;
        if ((slot = staffRecords[staff][7]) >= 0) {
            detachStaff(floor, room, slot);
        }
        if (staffRecords[staff][21] == 2) {
            staffRecords[staff][6] = -1;
        }
        staffRecords[staff][0] = 1;
        staffRecords[staff][1] = 0;
        startAction(staffRecords[staff], 5);
    }

    static final int moraleRating(int[] record) {
        // This call is made only for its effect; the result depends on record[38] alone.
        BattleEngine.updateStats(record[29]);
        return classifyValue(record[38]);
    }

    /**
     * A lower result means a higher value: 100 and up gives 0, 50..99 gives 1, -49..49 gives 2,
     * -99..-50 gives 3, and -100 and below gives 4.
     */
    static final int classifyValue(int value) {
        if (value <= -50) {
            if (value <= -100) {
                return 4;
            }
            return 3;
        }
        if (value >= 50) {
            if (value >= 100) {
                return 0;
            }
            return 1;
        }
        return 2;
    }

    static final void drawLabel(int messageIndex, int value, int x, int y) {
        drawCharValue(messages[messageIndex][0], ' ', value, x, y);
    }

    static final void drawCharLabel(int messageIndex, char c, int value, int x, int y) {
        drawCharValue(messages[messageIndex][0], c, value, x, y);
    }

    static final void drawCharValue(String text, char c, int value, int x, int y) {
        // messageBuffers starts with null entries, so messageBuffers[1] must be allocated before
        // the first call.
        messageBuffers[1].setLength(0);
        messageBuffers[1].append(c);
        messageBuffers[1].append(value);
        drawTextLine(text, x, y);
    }

    static final void drawKeyValue(String key, int value, int x, int y) {
        GameScreen.textBuffer.setLength(0);
        GameScreen.textBuffer.append(key);
        GameScreen.textBuffer.append(':');
        GameScreen.drawText(font, x, y);
        // The sprite frame is the value itself, centred on the text line.
        BattleEngine.drawMoodIcon(0, 1, value, menuX + 180 + 32, y + (font.height >> 1));
    }

    /**
     * The value comes from messageBuffers[1], which the caller fills first, and is right-aligned
     * at menuX + 212. A null label draws only the value. Alignment is 0 on return.
     */
    static final void drawTextLine(String label, int x, int y) {
        if (label != null) {
            BitmapFont.alignment = 0;
            GameScreen.textBuffer.setLength(0);
            GameScreen.textBuffer.append(label);
            GameScreen.textBuffer.append(':');
            GameScreen.drawText(font, x, y);
        }
        BitmapFont.alignment = 2;
        GameScreen.textBuffer.setLength(0);
        GameScreen.textBuffer.append((Object) messageBuffers[1]);
        GameScreen.drawText(font, menuX + 180 + 32, y);
        BitmapFont.alignment = 0;
    }

    static final void drawRecordDetail(boolean showControls) {
        int staffProblem = getProblem(focusedStaff);
        int role = staffRecords[focusedStaff][21];
        int roleLabel = roleNames[role];
        int pageCount = staffPages.length;
        GameScreen.textBuffer.setLength(0);
        appendStaffName(focusedStaff);
        BattleEngine.drawPageFrame(staffPages, pageCount);
        int x = menuX + 32;
        int y = menuY + 117;
        if (staffPages[pageIndex] == 125) {
            GameScreen.textBuffer.setLength(0);
            GameScreen.textBuffer.append(labels[roleLabel][0]);
            GameScreen.drawText(font, x, y);
            y += 28;
            drawCharValue(messages[145][1], ' ', staffRecords[focusedStaff][35], x, y);
            y += 28;
            y = BattleEngine.drawLines(messages[124], x, y, 14);
            GameScreen.textBuffer.setLength(0);
            appendYearlyCost(focusedStaff);
            BitmapFont.alignment = 2;
            GameScreen.drawText(font, menuX + 180 + 32, y);
            BitmapFont.alignment = 0;
            y += 28;
            int action = staffRecords[focusedStaff][5];
            messageBuffers[1].setLength(0);
            // Floor 0, room 33 replaces the status label with messages[147].
            if (staffRecords[focusedStaff][0] == 0 && staffRecords[focusedStaff][1] == 33) {
                messageBuffers[1].append(messages[147][0]);
            } else {
                messageBuffers[1].append(labels[staffStatusNames[action]][0]);
            }
            if (action == 5) {
                // remaining time rounded up to whole hours
                int value = staffRecords[focusedStaff][67] / 3600;
                if (staffRecords[focusedStaff][67] % 3600 > 0) {
                    value++;
                }
                messageBuffers[1].append(" (");
                messageBuffers[1].append(value);
                messageBuffers[1].append(' ');
                messageBuffers[1].append(labels[148][0]);
                messageBuffers[1].append(')');
            }
            drawTextLine(labels[27][0], x, y);
        }
        if (staffPages[pageIndex] == 126) {
            int attitude = staffRecords[focusedStaff][36];
            GameScreen.textBuffer.setLength(0);
            GameScreen.textBuffer.append(messages[42][0]);
            GameScreen.textBuffer.append(": ");
            GameScreen.drawText(font, x, y);
            y += 28;
            GameScreen.textBuffer.setLength(0);
            GameScreen.textBuffer.append(messages[43][attitude]);
            GameScreen.drawText(font, x, y);
            y += 28;
            GameScreen.textBuffer.setLength(0);
            GameScreen.textBuffer.append(labels[68][0]);
            GameScreen.textBuffer.append(": ");
            GameScreen.drawText(font, x, y);
            y += 28;
            BitmapFont.alignment = 0;
            int shown = 0;
            for (int traitIdx = 0; traitIdx < 2; traitIdx++) {
                int trait;
                if ((trait = staffRecords[focusedStaff][45 + traitIdx]) >= 0) {
                    y = BattleEngine.drawWrappedLine(messages[0], trait, x, y, 180);
                    shown++;
                }
            }
            if (shown == 0) {
                GameScreen.textBuffer.setLength(0);
                GameScreen.textBuffer.append(messages[115][0]);
                GameScreen.drawText(font, 120, y);
                y += 14;
            }
            BitmapFont.alignment = 0;
        }
        if (staffPages[pageIndex] == 171) {
            GameScreen.textBuffer.setLength(0);
            GameScreen.textBuffer.append(messages[178][0]);
            GameScreen.textBuffer.append(": ");
            GameScreen.drawText(font, x, y);
            if (staffProblem == -1) {
                BitmapFont.alignment = 2;
                GameScreen.textBuffer.setLength(0);
                GameScreen.textBuffer.append(messages[115][0]);
                GameScreen.drawText(font, menuX + 180 + 32, y);
                BitmapFont.alignment = 0;
                y += 28;
            } else {
                y += 14;
                y = BattleEngine.drawWrappedLine(messages[1], staffProblem, x, y, 180);
                y += 14;
            }
            if (isAssigned(focusedStaff)) {
                GameScreen.textBuffer.setLength(0);
                int labelIdx = 66;
                if (staffRecords[focusedStaff][69] < 4) {
                    labelIdx = 121;
                }
                GameScreen.textBuffer.append(messages[labelIdx][0]);
                GameScreen.textBuffer.append(':');
                GameScreen.drawText(font, x, y);
                y += 14;
                GameScreen.textBuffer.setLength(0);
                appendStaffName(getLinkedIndex(focusedStaff));
                GameScreen.drawText(font, x, y);
                y += 28;
            } else {
                messageBuffers[1].setLength(0);
                messageBuffers[1].append(messages[12][0]);
                drawTextLine(labels[27][0], x, y);
                y += 28;
            }
        }
        if (staffPages[pageIndex] == 107) {
            drawLabel(110, staffRecords[focusedStaff][38], x, y);
            y += 28;
            drawKeyValue(messages[148][0], workRateRating(focusedStaff), x, y);
            y += 28;
            drawKeyValue(messages[107][0], moraleRating(staffRecords[focusedStaff]), x, y);
            y += 28;
            int nextY = drawPairLevelRow(x, y, focusedStaff, true, true);
            if (hasProblem(focusedStaff)) {
                BattleEngine.drawWrappedLine(messages[13], 0, x, nextY, 180);
            }
        }
        if (showControls) {
            int canTreat = 0;
            if (staffProblem >= 0 && tutorialActive && !tutorialFlags[19] && tutorialFlags[17] && !tutorialFlags[25]) {
                canTreat = 1;
            }
            resetRecordFlags(focusedStaff);
            if (lockFlagA == -1 && lockFlagB == -1) {
                drawButtonBar(-1, 6);
            } else {
                int leftLabel = 12;
                // Outside canTreat the frame flashes, shown for 8 of every 16 frames; with
                // canTreat it stays on.
                if (tutorialActive && tutorialFlags[17] && !tutorialFlags[19] && ((GameScreen.frameCount & 0xf) > 7 || canTreat != 0)) {
                    leftLabel = -1;
                }
                drawButtonBar(leftLabel, 6);
            }
            if (canTreat != 0 && GameScreen.pressedKeys != 0) {
                // If the unlock fails, nothing else in this call runs, the cursor keys included.
                if (!tryTutorialStep(25)) {
                    return;
                }
                // Keys are cleared before the state change so this press is consumed here.
                messageData[messageDataLength++] = staffProblem;
                GameScreen.pressedKeys = 0;
                changeState(84);
            }
            // The key checks form one chain, so a press that cannot move the cursor at an edge
            // does not fall through to the later keys.
            if (hasKeyFlag(32772)) {
                if (pageIndex > 0) {
                    pageIndex--;
                    return;
                }
            } else if (hasKeyFlag(131080)) {
                if (pageIndex < pageCount - 1) {
                    pageIndex++;
                    return;
                }
            } else {
                if (hasKeyFlag(65584)) {
                    changeState(55);
                    return;
                }
                if (hasKeyFlag(64)) {
                    revertState();
                }
            }
        }
    }

    static final int drawPairLevelRow(int x, int y, int staff, boolean withLabel, boolean unusedFlag) {
        if (withLabel) {
            updatePairLevel(staff);
            int pairBit = staffRecords[staff][54];
            int level = 4;
            if (isAssigned(staff)) {
                // Only masks 8, 16, 32 and 64 map to levels 3 down to 0; any other mask keeps
                // level 4.
                if (pairBit == 8) {
                    level = 3;
                }
                if (pairBit == 16) {
                    level = 2;
                }
                if (pairBit == 32) {
                    level = 1;
                }
                if (pairBit == 64) {
                    level = 0;
                }
                drawKeyValue(messages[143][0], level, x, y);
            } else {
                messageBuffers[1].setLength(0);
                messageBuffers[1].append(messages[115][0]);
                drawTextLine(messages[143][0], x, y);
            }
            y += 28;
        }
        return y;
    }

    static final void resetRecordFlags(int staff) {
        lockFlagA = 0;
        lockFlagB = -1;
        // lockFlagA becomes -1 when the staff member's floor is at or past floorCount. lockFlagB is
        // 56 only when [67] is 0, and -1 otherwise.
        if (staffRecords[staff][0] >= floorCount) {
            lockFlagA = -1;
        }
        if (staffRecords[staff][67] == 0) {
            lockFlagB = 56;
        }
    }

    static final void resetGame() {
        clockTicks = 0;
        hourChanged = false;
        dayNumber = 1;
        // freePlayDay must be set before resetClock, because resetStats reads it to decide whether
        // to count thresholds and queue message 174.
        freePlayDay = tutorialActive ? -1 : 1;
        resetClock();
        clockDay = 1;
        clockMonth = 1;
        clockYear = 2007;
    }

    static final void resetClock() {
        clockSecond = 0;
        clockMinute = 0;
        clockHour = 9;
        resetStats();
        pageIndex = 0;
    }

    static final void resetStats() {
        dailyPatientLimit = 0;
        // patientLimitScores and dailyPatientLimits are parallel and ascending, and the last break reached wins.
        // Example: bestScore 35000 passes 0, 15000 and 30000, giving rate 40. A negative bestScore
        // leaves the rate at 0.
        for (int idx = 0; idx < patientLimitScores.length; idx++) {
            if (bestScore >= patientLimitScores[idx]) {
                dailyPatientLimit = dailyPatientLimits[idx];
            }
        }
        patientsToday = 0;
        newTypesToday = 0;
        inDiagnosisCount = 0;
        inTreatmentCount = 0;
        unusedDayCountB = inDiagnosisCount;
        unusedDayCountA = inTreatmentCount;
        incomeToday = 0;
        costsToday = 0;
        for (int idx = 0; idx < 6; idx++) {
            amountsToday[idx] = 0;
        }
        for (int idx = 0; idx < 32; idx++) {
            curesToday[idx] = 0;
        }
        for (int idx = 0; idx < 8; idx++) {
            pointsByKind[idx] = 0;
        }
        // This is true only when freePlayDay is exactly 1: outside the tutorial, before advanceDate
        // has raised it.
        if (freePlayDay == 1) {
            computeCurrentLevel();
            queueMessage(174, true, false);
        }
        problemsToday = 0;
        trainingPointsSpent = 0;
        trainingPoints = 3;
        // trainingPoints ends up 3, 4 or 5. Example: bestScore 45000 passes only 38980 and gives 4.
        for (int idx = 0; idx < trainingPointThresholds.length; idx++) {
            if (bestScore >= trainingPointThresholds[idx]) {
                trainingPoints++;
            }
        }
    }

    static final void computeCurrentLevel() {
        currentLevel = 0;
        // levelScores must stay ascending. currentLevel counts the thresholds reached, 0 to 11;
        // bestScore 25000 gives 3.
        for (int idx = 0; idx < levelScores.length; idx++) {
            if (bestScore >= levelScores[idx]) {
                currentLevel++;
            }
        }
    }

    static final void advanceClock() {
        // hourChanged is cleared on every call and set only on the call that advances
        // clockHour, so it is true for one call per carry.
        hourChanged = false;
        // Every early return in the tutorial block freezes the whole clock, clockTicks included.
        if (tutorialActive) {
            if (tutorialPhases[0]) {
                return;
            }
            // While dayNumber is still 1, once clockMinute passes 5 before clockHour reaches
            // 14, the clock jumps straight to 14 with both lower counters zeroed.
            if (dayNumber == 1 && clockHour < 14 && clockMinute > 5) {
                clockSecond = 0;
                clockMinute = 0;
                clockHour = 14;
                return;
            }
            if (dayNumber == 2) {
                if (!tutorialFlags[19]) {
                    return;
                }
                if (tutorialFlags[20] && clockHour < 17) {
                    clockHour = 17;
                }
            }
            if (tutorialFlags[26] && !tutorialFlags[31]) {
                return;
            }
        }
        clockTicks++;
        // tickStep units carry into clockMinute at 60, and clockMinute carries into clockHour at
        // 60. Example: clockSecond 50 plus tickStep 20 raises clockMinute by 1 and leaves
        // clockSecond at 10. Through the division, a large tickStep can carry several at once.
        clockSecond += tickStep;
        if (clockSecond >= 60) {
            clockMinute += clockSecond / 60;
            clockSecond %= 60;
            if (clockMinute >= 60) {
                clockHour += clockMinute / 60;
                clockMinute %= 60;
                hourChanged = true;
            }
        }
    }

    static final void advanceDate() {
        // dayNumber and freePlayDay also count days. freePlayDay is left alone while below 1, so
        // the -1 set for the tutorial never reaches 1.
        clockDay++;
        dayNumber++;
        if (freePlayDay >= 1) {
            freePlayDay++;
        }
        // months with 31 days
        if (clockDay == 32 && (1 << clockMonth & 0x15aa) != 0) {
            clockMonth++;
            clockDay = 1;
            if (clockMonth > 12) {
                clockMonth = 1;
                clockYear++;
            }
        }
        // months with 30 days
        if (clockDay == 31 && (1 << clockMonth & 0xa50) != 0) {
            clockMonth++;
            clockDay = 1;
        }
        // February, with a leap day every fourth year
        if (clockMonth == 2) {
            // lastDay is the first day past the month. 29 gives a 28-day February, and 30 gives a
            // 29-day one when the year is divisible by 4, with no century exception.
            int lastDay = 29;
            if ((clockYear & 3) == 0) {
                lastDay = 30;
            }
            if (clockDay == lastDay) {
                clockMonth = 3;
                clockDay = 1;
            }
        }
        updateStaffAndProblems();
    }

    static final void updateLeavingPatients() {
        // Runs from the last row down because removeLeavingPatient moves the last row into the
        // removed one and shrinks leavingCount. Going downward, the moved row has already been
        // updated this pass and is not visited twice.
        for (int row = leavingCount - 1; row >= 0; row--) {
            updateLeavingPatient(row);
        }
    }

    static final void updateLeavingPatient(int row) {
        // leavingPatients holds three rows of seven, and leavingCount counts the live rows. Every 24 units
        // of frameDelay advance field 0, and any excess over 24 is dropped on reset.
        leavingPatients[row][2] += frameDelay;
        if (leavingPatients[row][2] >= 24) {
            leavingPatients[row][0]++;
            leavingPatients[row][2] = 0;
            // The row is removed once field 0 reaches roomLayouts[0][6] - roomLayouts[0][4]. The
            // return keeps the code from touching the row, which now holds another patient.
            if (leavingPatients[row][0] >= roomLayouts[0][6] - roomLayouts[0][4]) {
                removeLeavingPatient(row);
                return;
            }

            if (leavingPatients[row][0] == 13 && leaverJinglePlayed == -1) {
                leaverJinglePlayed = 0;
                unusedCountC = 0;
                if (rooms[currentFloor][currentRoom][0] == 0) {
                    BattleEngine.playMusic(1);
                }
            }
        }
        // Field 5 steps every third call and is held in 1..2, so it alternates 1, 2, 1.
        leavingPatients[row][6]++;
        if (leavingPatients[row][6] >= 3) {
            leavingPatients[row][6] = 0;
            leavingPatients[row][5]++;
        }
        if (leavingPatients[row][5] > 2) {
            leavingPatients[row][5] = 1;
        }
        if (leavingPatients[row][5] < 1) {
            leavingPatients[row][5] = 1;
        }
    }

    static final void removeLeavingPatient(int row) {
        // Removal moves the last row into the given one, so row order is not kept. When row is the
        // last row it copies onto itself and only the count drops.
        System.arraycopy(leavingPatients[leavingCount - 1], 0, leavingPatients[row], 0, 7);
        leavingCount--;
    }

    static final void drawPatientSprite(int[] walker) {
        // Tiles are 24 pixels. +12 - 16 centres the 32-pixel sprite on the tile, and +24 - 64 puts
        // its bottom on the tile's bottom edge. Culling uses a fixed width of 240.
        int x = mapOffsetX + (walker[0] - camX) * 24;
        int y = mapOffsetY + (walker[1] - camY) * 24;
        x += walker[2] + 12 - 16;
        y += walker[3] + 24 - 64;
        if (x < -32 || x >= 240) {
            return;
        }
        if (y < -64 || y >= GameScreen.screenHeight) {
            return;
        }
        BattleEngine.drawSprite(x, y, 32, 64, walker[4], 0, walker[5], 0);
        BattleEngine.drawMoodIcon(1, 3, 0, x + 16, y);
    }

    static final boolean spawnPatient() {
        // A spawn is refused in tutorial phase 0, once patientsToday reaches dailyPatientLimit,
        // at 30 rows, or when the entrance room holds more than 4 pieces of litter (field 3).
        if (tutorialActive && tutorialPhases[0]) {
            return false;
        }

        if (dailyPatientLimit <= patientsToday) {
            return false;
        }

        if (patientCount >= 30) {
            return false;
        }

        if (rooms[0][0][3] > 4) {
            return false;
        }

        patients[patientCount][0] = 0;
        patients[patientCount][1] = 0;
        startAction(patients[patientCount], 6);
        patients[patientCount][31] = -1;
        patients[patientCount][30] = 1;
        patients[patientCount][7] = -1;
        patients[patientCount][22] = 3;
        int b = 0;
        int pos = 0;
        computeCurrentLevel();
        b = illnessCountPerLevel[currentLevel] - 1;
        // Draws types until one with a nonzero count in field 6 comes up, or accepts any type
        // while newTypesToday is below 8. Once newTypesToday is 8, some type in range must already
        // have a nonzero count for the loop to end. At level 0 the range is only type 0.
        while (true) {
            patients[patientCount][21] = randomInRange(0, b);
            if (illnessDayCounts[patients[patientCount][21]][6] != 0) {
                break;
            }

            if (newTypesToday < 8) {
                newTypesToday++;
                break;
            }
        }
        illnessDayCounts[patients[patientCount][21]][6]++;
        pos = 0;
        // If no receptionist (role 0) has field 7 set, field 7 of this type's arrival counts is set
        // to 1.
        for (int staff = 0; staff < staffTotal; staff++) {
            if (staffRecords[staff][21] == 0 && staffRecords[staff][7] != -1) {
                pos = 1;
            }
        }

        if (pos == 0) {
            illnessDayCounts[patients[patientCount][21]][7] = 1;
        }
        b = patientLooks[patients[patientCount][21]][0];
        patients[patientCount][44] = b;
        if (b == 0) {
            b = patientLooks[patients[patientCount][21]][1];
            pos = 0 + b;
            if (b >= 2) {
                pos = 67;
            }

            // The sprite code is bank * 128 + index + 1, where 384 is 3 << 7 and 640 is 5 << 7.
            // Example: bank 384 with patientLooks value 1 gives 386, and values 2 and up use index 67,
            // giving 452.
            patients[patientCount][25] = 384 + pos + 1;
        } else {
            b = patientLooks[patients[patientCount][21]][1];
            pos = 2 + b;
            if (b >= 2) {
                pos = 67;
            }

            patients[patientCount][25] = 640 + pos + 1;
        }
        patients[patientCount][35] = randomInRange(0, 5);
        patients[patientCount][2] = 0;
        patients[patientCount][36] = 0;
        patients[patientCount][29] = patientCount;
        patients[patientCount][45] = 0;
        patients[patientCount][37] = 0;
        patients[patientCount][38] = 0;
        patients[patientCount][43] = 0;
        patients[patientCount][39] = 0;
        patients[patientCount][40] = 0;
        patients[patientCount][41] = 0;
        System.out.println("PATIENT [" + patientsToday + "] CREATED: " + labels[85][patients[patientCount][21]]);
        System.out.print("celebrityPatientCountdown: " + celebrityPatientCountdown + ",");
        // -1 means unarmed, so this spawn starts a new countdown. At 0 the value is set to 1
        // before trying, so a failed attempt is retried two spawns later (1, then 0, then
        // attempt). Success returns it to -1.
        if (celebrityPatientCountdown == -1) {
            celebrityPatientCountdown = randomInRange(5, 5);
        } else if (celebrityPatientCountdown == 0) {
            celebrityPatientCountdown = 1;
            if (tryAssignCelebrity(patientCount, 1)) {
                celebrityPatientCountdown = -1;
            }
        } else {
            celebrityPatientCountdown--;
        }
        System.out.println(celebrityPatientCountdown);

        // Routing and the serial in field 42 use patientCount before the increment, so both
        // address the new row.
        placePatientNear(patientCount, 0, 0, 1, 5);
        patients[patientCount][42] = patientsToday;
        patientCount++;
        totalPatients++;
        patientsToday++;
        return true;
    }

    static final boolean tryAssignCelebrity(int patient, int pos) {
        if (pos == 1) {
            if (step12Timer <= 0 || clockHour >= 17 || celebritiesPresent >= 1) {
                return false;
            }
            if (tutorialActive && !tutorialFlags[1]) {
                return false;
            }
            if (treatmentRules[patients[patient][21]][1] == 0 && addCelebrityEntry(patient)) {
                patients[patient][40] = 1;
                pos = 3;
                if (patients[patient][44] == 1) {
                    pos = 5;
                }
                // Uses the same encoding as spawnPatient: index 67 in bank 3, or in bank 5 when
                // field 44 is 1, giving 452 or 708.
                patients[patient][25] = 67 + (pos << 7) + 1;
                celebritiesPresent++;
                System.out.println("CELEBRITY CREATED");
                return true;
            }
        } else {
            patients[patient][40] = pos;
            return true;
        }
        return false;
    }

    static final boolean addCelebrityEntry(int patient) {
        if (patient < 0) {
            return false;
        }
        // The queue holds at most 10 entries. When it is full, nothing is queued and the call
        // returns false.
        if (celebrityEntryCount < 10) {
            celebrityEntries[celebrityEntryCount][8] = patients[patient][0];
            celebrityEntries[celebrityEntryCount][9] = patients[patient][1];
            celebrityEntries[celebrityEntryCount][0] = patients[patient][3] - 1;
            celebrityEntries[celebrityEntryCount][1] = patients[patient][4];
            celebrityEntries[celebrityEntryCount][2] = 0;
            celebrityEntries[celebrityEntryCount][3] = 0;
            celebrityEntries[celebrityEntryCount][4] = 0;
            celebrityEntries[celebrityEntryCount][5] = patient;
            celebrityEntries[celebrityEntryCount][6] = 0;
            celebrityEntries[celebrityEntryCount][7] = 0;
            celebrityEntryCount++;
            return true;
        }
        return false;
    }

    static final void updateCelebrityEntry(int entry) {
        int floor = 0;
        int room = 0;
        int c = 0;
        // Field 4 is the state. 0 tracks the patient named in field 5, 1 holds frame 0, and 2
        // plays three 180-unit frames and then moves to 3.
        if (celebrityEntries[entry][4] == 0) {
            c = celebrityEntries[entry][5];
            floor = patients[c][0];
            room = patients[c][1];
            int roomType = rooms[floor][room][0];
            celebrityEntries[entry][8] = floor;
            celebrityEntries[entry][9] = room;
            celebrityEntries[entry][0] = patients[c][3] - 1;
            celebrityEntries[entry][1] = roomLayouts[roomType][1] + 1;
            celebrityEntries[entry][2] = patients[c][17];
            // While the patient's field 17 and this entry's field 3 are both zero, time
            // accumulates. After 480 the entry shows frame 3 for 180, then returns to frame 0.
            if (celebrityEntries[entry][2] == 0 && celebrityEntries[entry][3] == 0) {
                celebrityEntries[entry][7] += tickStep;
                if (celebrityEntries[entry][6] == 3) {
                    if (celebrityEntries[entry][7] >= 180) {
                        celebrityEntries[entry][6] = 0;
                        celebrityEntries[entry][7] = 0;
                    }
                } else if (celebrityEntries[entry][7] >= 480) {
                    celebrityEntries[entry][6] = 3;
                    celebrityEntries[entry][7] = 0;
                }
                // In a type 4 room marked 1, the first available guard is claimed: its field 6
                // points back to this entry, and the entry moves to state 1. The method returns
                // whether or not a guard was found.
                if (rooms[floor][room][0] == 4 && rooms[floor][room][7] == 1) {
                    c = -1;
                    for (int staff = 0; staff < staffTotal; staff++) {
                        if (isGuardAvailable(staff)) {
                            c = staff;
                            break;
                        }
                    }
                    if (c != -1) {
                        staffRecords[c][6] = entry;
                        staffRecords[c][5] = 1;
                        celebrityEntries[entry][4] = 1;
                        celebrityEntries[entry][7] = 0;
                        celebrityEntries[entry][6] = 0;
                    }
                    return;
                }
            } else if ((celebrityEntries[entry][7] += tickStep) >= 180) {
                celebrityEntries[entry][7] = 0;
                celebrityEntries[entry][6]++;
                if (celebrityEntries[entry][6] >= 3) {
                    celebrityEntries[entry][6] = 0;
                }
            }
        } else if (celebrityEntries[entry][4] == 1) {
            celebrityEntries[entry][6] = 0;
        } else if (celebrityEntries[entry][4] == 2) {
            celebrityEntries[entry][7] += tickStep;
            if (celebrityEntries[entry][7] >= 180) {
                celebrityEntries[entry][7] = 0;
                celebrityEntries[entry][6]++;
                if (celebrityEntries[entry][6] >= 3) {
                    celebrityEntries[entry][6] = 0;
                    celebrityEntries[entry][4] = 3;
                    // celebrityEntriesDone counts up to 25 finished runs. After that, each run calls
                    // grantAward(6) instead.
                    if (celebrityEntriesDone < 25) {
                        celebrityEntriesDone++;
                    } else {
                        grantAward(6);
                    }
                }
            }
        }
    }

    static final boolean isGuardAvailable(int staff) {
        if (staffRecords[staff][21] == 3) {
            if (staffRecords[staff][5] == 1) {
                return true;
            }

            if (staffRecords[staff][5] == 0 && staffRecords[staff][13] == 15) {
                int targetFloor = staffRecords[staff][23];
                int targetRoom = staffRecords[staff][24];
                if (rooms[targetFloor][targetRoom][0] == 0) {
                    return true;
                }
            }
        }
        return false;
    }

    static final boolean placePatientNear(int patient, int floor, int room, int x, int y) {
        return findFreeSpot(patients[patient], floor, room, x, y, 1);
    }

    static final void updatePatients() {
        // A negative patientSpawnTimer means unarmed. It is cleared even when spawnPatient refuses,
        // so the next call arms a new wait of 900 to 1200.
        if (gameState == 30) {
            if (patientSpawnTimer < 0) {
                patientSpawnTimer = randomInRange(900, 1200);
            } else if (patientSpawnTimer < tickStep) {
                spawnPatient();
                patientSpawnTimer = -1;
            } else {
                patientSpawnTimer -= tickStep;
            }
        }
        for (int patient = 0; patient < patientCount; patient++) {
            updatePatient(patient);
        }
    }

    static final boolean tryMoveToStaffedDesk(int patient) {
        int floor = patients[patient][0];
        int room = patients[patient][1];
        int slot = patients[patient][7];
        int n = 0;
        int deskSlot = 0;
        if (slot >= 0) {
            deskSlot = slot - 2;
            // Object records are 12 ints, read for slot - 2. An assigned staff member at offset 7
            // returns false.
            if (roomObjects[floor][room][7 + deskSlot * 12] >= 0) {
                return false;
            }
            n = roomObjects[floor][room][7 + deskSlot * 12];
            if (n == -1) {
                int base = 0;
                int object = 0;
                for (object = 0; object < rooms[floor][room][1]; object++) {
                    // Looks for another type 7 object with a staff member. Field 11 of the record
                    // 24 ints on gives the offset of a patient index. If there is none, or that
                    // patient's field 30 is below 3, this patient releases its slot and asks
                    // sendToFreeObject for type 8.
                    if (object != deskSlot && roomObjects[floor][room][0 + base] == 7 && roomObjects[floor][room][7 + base] != -1) {
                        int otherBase = base + 24;
                        n = roomObjects[floor][room][11 + otherBase];
                        if (n == -1) {
                            releaseObjectSlot(floor, room, slot);
                            sendToFreeObject(8, 1, patient, 7, floor, room);
                            return true;
                        }
                        int otherPatient = roomObjects[floor][room][n + otherBase];
                        if (patients[otherPatient][30] < 3) {
                            releaseObjectSlot(floor, room, slot);
                            sendToFreeObject(8, 1, patient, 7, floor, room);
                            return true;
                        }
                    }
                    base += 12;
                }
                return true;
            }
        }
        return false;
    }

    static final void removeLitter(int floor, int room, int index) {
        if (index >= rooms[floor][room][3]) {
            return;
        }
        rooms[floor][room][3]--;
        int last = rooms[floor][room][3];
        int claimerField = index * LITTER_SIZE + LITTER_CLAIMER;
        int claimer = litter[floor][room][claimerField];
        if (claimer != -1) {
            staffRecords[claimer][6] = -1;
            startAction(staffRecords[claimer], 6);
        }

        // Move the last litter record into the freed position
        if (last != index) {
            // Keeps litter packed: the last record (now past the count) fills the hole.
            // Example: with three pieces, removing piece 0 copies record 2 into position 0.
            System.arraycopy(litter[floor][room], last * LITTER_SIZE, litter[floor][room], index * LITTER_SIZE, LITTER_SIZE);
            // claimerField still addresses field LITTER_CLAIMER at position index, so this reads
            // the moved record's staff member and repoints that staff member's field 6 to index.
            claimer = litter[floor][room][claimerField];
            if (claimer != -1) {
                staffRecords[claimer][6] = index;
            }
        }

        if (floor == currentFloor && room == currentRoom) {
            // currentFloor is set to -1 before enterRoom, so the shown room no longer equals the
            // room being entered. enterRoom must set it again, because redrawRoom indexes rooms
            // with it.
            currentFloor = -1;
            BattleEngine.enterRoom(floor, currentRoom, false);
            redrawRoom();
        }
    }

    static final void updateLitter(int floor, int room, int[] person, boolean canDrop) {
        if (rooms[floor][room][5] == 1) {
            // The flag in field 5 is consumed once. Time is added only when rule 32 is absent.
            rooms[floor][room][5] = 0;
            if (!roomContainsItem(32, floor, room)) {
                rooms[floor][room][4] += tickStep;
            }
        }

        // Fires only once field 4 reaches 43200 and the patient's state is 0, 1, 6 or 7. A failed
        // placement keeps the time, so placement is retried on later calls.
        if (canDrop && rooms[floor][room][4] >= 43200 && (person[5] == 0 || person[5] == 6 || person[5] == 1 || person[5] == 7) && tryDropLitter(floor, room, person[3], person[4])) {
            rooms[floor][room][4] = 0;
            for (int staff = 0; staff < staffTotal; staff++) {
                BattleEngine.assignBestSlot(staff);
            }

        }
    }

    static final boolean tryDropLitter(int floor, int room, int x, int y) {
        // A room holds at most three pieces of litter, each a LITTER_SIZE-int record in litter.
        if (rooms[floor][room][3] >= 3) {
            return false;
        }

        if (freePlayDay <= 5) {
            return false;
        }

        int roomType = rooms[floor][room][0];
        // roomTargetY is compared with y only after setRoomTarget has run for this room type.
        setRoomTarget(roomType, false);
        if (y != roomTargetY) {
            return false;
        }

        // x must lie strictly inside the room margins. Example: a roomLayouts row with [2] = 1, [4]
        // = 2 and [6] = 12 accepts x from 3 to 7.
        if (x <= roomLayouts[roomType][2] + 1 || x >= roomLayouts[roomType][6] - 1 - roomLayouts[roomType][4] - 1) {
            return false;
        }

        int width = Stats.litterTiles[roomLayouts[roomType][8]].length;
        int count = rooms[floor][room][3];
        int r1x = x;
        int r1y = y;
        int base = 0;
        boolean spotFree = true;
        // Reject the position if it intersects any existing litter
        for (int i = 0; i < count; i++) {
            int r2x = litter[floor][room][base + LITTER_X];
            int r2y = litter[floor][room][base + LITTER_Y];
            int r2w = litter[floor][room][base + LITTER_WIDTH];
            int r2h = litter[floor][room][base + LITTER_HEIGHT];
            // Standard rectangle intersection against the new litter, width wide and 1 high.
            // spotFree stays true only while no existing litter intersects it.
            if (r1x < r2x + r2w && r1x + width > r2x && r1y < r2y + r2h && r1y + 1 > r2y) {
                spotFree = false;
            }

            base += LITTER_SIZE;
        }

        if (!spotFree) {
            return false;
        }

        int newBase = LITTER_SIZE * count;
        litter[floor][room][newBase + LITTER_X] = x;
        litter[floor][room][newBase + LITTER_Y] = y;
        litter[floor][room][newBase + LITTER_WIDTH] = width;
        litter[floor][room][newBase + LITTER_HEIGHT] = 1;
        litter[floor][room][newBase + LITTER_ROOM_TYPE] = roomType;
        litter[floor][room][newBase + LITTER_CLAIMER] = -1;
        rooms[floor][room][3]++;
        if (floor == currentFloor && room == currentRoom) {
            redrawRoom();
        }
        return true;
    }

    static final void drawLitter(int index, int floor, int room) {
        int base = index * LITTER_SIZE;
        int width = litter[floor][room][base + LITTER_WIDTH];
        int height = litter[floor][room][base + LITTER_HEIGHT];
        int x = litter[floor][room][base + LITTER_X];
        int y = litter[floor][room][base + LITTER_Y];
        int roomType = litter[floor][room][base + LITTER_ROOM_TYPE];
        // The tile map has rows mapWidth wide and starts 2 entries in. Example: mapWidth 20, x 3, y
        // 4 gives start index 85. Each written tile is offset by 1536.
        int rowStart = 2 + mapWidth * y + x;
        int tile = 0;
        // Copy the litter's tiles into the room tile map
        for (int row = 0; row < height; row++) {
            int cell = rowStart;
            for (int col = 0; col < width; col++) {
                roomMap[cell++] = Stats.litterTiles[roomType][tile++] + 1536;
            }

            rowStart += mapWidth;
        }
    }

    static final void redrawRoom() {
        int index = 0;
        for (index = 0; index < rooms[currentFloor][currentRoom][3]; index++) {
            drawLitter(index, currentFloor, currentRoom);
        }
        for (index = 0; index < rooms[currentFloor][currentRoom][1]; index++) {
            redrawObject(index);
        }
        renderWaitingPatients();
    }

    static final void updatePatient(int patient) {
        int floor = patients[patient][0];
        int room = patients[patient][1];
        // Field 41 makes this run once per celebrity. It sets bit 1 or 2 of the flags according to
        // field 44, and marks the room with 2.
        if (patients[patient][41] != 1 && patients[patient][40] == 1 && rooms[floor][room][0] == 4) {
            patients[patient][41] = 1;
            if (patients[patient][44] == 0) {
                BattleEngine.pendingPublicity |= 1;
            } else {
                BattleEngine.pendingPublicity |= 2;
            }
            rooms[floor][room][7] = 2;
            BattleEngine.boxTarget[0] = floor;
            BattleEngine.boxTarget[1] = room;
        }
        if (floor != 0 || room != 0) {
            updateLitter(floor, room, patients[patient], true);
        }

        // Patients with field 31 set skip the state handling below.
        if (patients[patient][31] != -1) {
            return;
        }
        switch(patients[patient][5]) {
        case 0:
            onPatientArrived(patient);
            break;
        case 6: {
            // When entrance assignment succeeds and the patient is still in room (0, 0), its
            // position is copied from fields 11 and 12.
            if (tryJoinReceptionQueue(patient)) {
                if (patients[patient][0] != 0 || patients[patient][1] != 0) {
                    break;
                }

                patients[patient][3] = patients[patient][11];
                patients[patient][4] = patients[patient][12];
                return;
            } else if (currentFloor == 0 && currentRoom == 0) {
                break;
            }

            if (isOccupiedAt(patients[patient])) {
                findFreeSpot(patients[patient], floor, room, patients[patient][3], patients[patient][4], 1);
            } else if (floor != currentFloor || room != currentRoom) {
                placeInRoom(patients[patient], floor, room, 1);
            }

            return;
        }
        case 11:
            reassignPatient(patient);
            break;
        case 9:
            if (patients[patient][32] <= 0) {
                if (currentFloor == floor && currentRoom == room) {
                    BattleEngine.playMusic(1);
                }
                patients[patient][32] = 0;
                rooms[floor][room][2] = -1;
                pendingFees += treatmentFees[patients[patient][21]];
                curesToday[patients[patient][21]]++;
                patients[patient][36] = 0;
                patients[patient][38] = 1;
                illnessDayCounts[patients[patient][21]][7] = 0;
                int staff = findServingStaff(patient);
                System.out.println("PATIENT [" + patients[patient][42] + "] HAS BEEN TREATED. floor: " + floor + ", room: " + room);
                System.err.println("17258: " + curedTypesMask + "," + -1);
                // curedTypesMask is a bitmask of cured types, and masking with ~0 leaves it
                // unchanged. -1 means all 32 bits are set, so message 39 is queued once, on the
                // cure that fills the last bit; type 31 sets the sign bit.
                if ((curedTypesMask & ~0) != -1) {
                    System.err.println("17261: " + patients[patient][21]);
                    curedTypesMask |= 1 << patients[patient][21];
                    System.err.println("17263: " + curedTypesMask + "," + -1);
                    if ((curedTypesMask & ~0) == -1) {
                        queueMessage(39, true, false);
                    }
                }
                illnessDayCounts[patients[patient][21]][4]++;
                illnessDayCounts[patients[patient][21]][5]++;
                cureTally++;
                curedToday++;
                // cureCount stops at 20000, and grantAward(0) fires only on the fifth cure.
                if (cureCount < 20000) {
                    cureCount++;
                    if (cureCount == 5) {
                        grantAward(0);
                    }
                }
                adjustSatisfaction(patient, staff, 8, false, true);
                inTreatmentCount--;
                patients[patient][43] = 0;
                releaseAndReroute(patients[patient]);
            }
            break;
        case 14:
            patients[patient][32] -= tickStep;
            if (patients[patient][32] <= 0) {
                patients[patient][32] = 0;
                if (floor == currentFloor && room == currentRoom) {
                    placeBesideObject(patients[patient], 2);
                }
                int slot = patients[patient][7];
                if (slot >= 0) {
                    releaseObjectSlot(floor, room, slot);
                }
                startAction(patients[patient], 6);
            }
            break;
        case 7:
            if (patients[patient][32] <= 0) {
                patients[patient][32] = 0;
                findServingStaff(patient);
                if (patients[patient][37] == 0) {
                    sendToDiagnosis(patient);
                } else {
                    sendToTreatment(patient);
                }
                renderWaitingPatients();
            } else {
                tryMoveToStaffedDesk(patient);
            }
            break;
        case 8:
            if (patients[patient][32] <= 0) {
                if (currentFloor == floor && currentRoom == room) {
                    BattleEngine.playMusic(1);
                }
                patients[patient][32] = 0;
                patients[patient][36] = 0;
                rooms[floor][room][2] = -1;
                patients[patient][37] = 1;
                diagnosedFlags[patients[patient][21]] = true;
                int illness = patients[patient][21];
                if (diagnosisRules[illness][0] >= 2) {
                    grantAward(4);
                }
                int staff = findServingStaff(patient);
                System.out.println("PATIENT [" + patients[patient][42] + "] HAS BEEN DIAGNOSED. floor: " + floor + ", room: " + room);
                diagnosedToday++;
                illnessDayCounts[patients[patient][21]][3]++;
                inDiagnosisCount--;
                // A diagnosed patient that cannot go to treatment leaves with -9 satisfaction, and
                // lostToday counts these cases.
                if (!sendToTreatment(patient)) {
                    System.out.println("PATIENT TYPE NOT CURED(DIAGNOSED): " + labels[85][patients[patient][21]] + "," + patients[patient][42]);
                    illnessDayCounts[patients[patient][21]][7] = 1;
                    adjustSatisfaction(patient, staff, -9, false, true);
                    releaseAndReroute(patients[patient]);
                    lostToday++;
                }
            }
            break;
        }
    }

    static final int findServingStaff(int patient) {
        int slot = patients[patient][7];
        int floor = patients[patient][0];
        int room = patients[patient][1];
        int base = 0;
        if (slot > 0) {
            // Object records are 12 ints per slot. An object of type 8 is read from two records
            // earlier (24 ints back) instead.
            base = 12 * slot;
            if (roomObjects[floor][room][base + 0] == 8) {
                base -= 24;
            }

            int staff = roomObjects[floor][room][base + 7];
            if (isAssigned(staff)) {
                int pairLevel = staffRecords[staff][54];
                for (int k = 0; k < 5; k++) {
                    // Staff field 54 holds one bit, 4 << k with k in 0..4 (4, 8, 16, 32, 64). The
                    // matching k picks the satisfaction change from pairLevelBonuses, so 16 gives
                    // k = 2 and +2; any other value adds nothing.
                    if (pairLevel == 4 << k) {
                        adjustSatisfaction(patient, staff, pairLevelBonuses[k], false, false);
                    }
                }

            }
            // The staff index is returned whether or not it is assigned. Slot 0 and negative slots
            // give -1.
            return staff;
        }
        return -1;
    }

    // Patient satisfaction, re-routing, object assignment and the message queue follow.
    static final void adjustSatisfaction(int patient, int staff, int delta, boolean resetFirst, boolean checkThresholds) {
        // Both scores are clamped to -10..20. The staff member gets half the delta through an
        // arithmetic shift, which rounds down: -15 gives -8 and 9 gives 4.
        if (staff >= 0) {
            staffRecords[staff][42] = Math.max(Math.min(staffRecords[staff][42] + (delta >> 1), 20), -10);
        }

        if (patient >= 0) {
            // Only a positive score is wiped, so a penalty on a patient who had a bonus starts
            // from zero: 12 with delta -5 becomes -5, not 7. An existing negative score keeps
            // adding up.
            if (resetFirst && patients[patient][39] > 0) {
                patients[patient][39] = 0;
            }

            patients[patient][39] += delta;

            if (patients[patient][39] < -10) {
                patients[patient][39] = -10;
            }

            if (patients[patient][39] > 20) {
                patients[patient][39] = 20;
            }

            // Thresholds are tested after clamping, so a score at the -10 floor still awards the
            // low-score points. The two checks cannot both fire.
            if (checkThresholds) {
                if (patients[patient][39] <= -2) {
                    addPoints(10, 0);
                }

                if (patients[patient][39] >= 10) {
                    addPoints(60, 1);
                }
            }
        }

    }

    static final void sendPatientsHome(boolean flag) {
        for (int patient = 0; patient < patientCount; patient++) {
            if (patients[patient][37] == 0) {
                adjustSatisfaction(patient, -1, -15, false, true);
            } else if (patients[patient][37] != 0) {
                adjustSatisfaction(patient, -1, -9, false, true);
            }
        }

        // Each slot claim is dropped and [7] is set to -1 before any removal, so swapPatients
        // skips its slot-queue remapping while the list is emptied.
        for (int patient = 0; patient < patientCount; patient++) {
            if (patients[patient][7] >= 0) {
                int base = patients[patient][7] * 12;
                int floor = patients[patient][0];
                int room = patients[patient][1];
                roomObjects[floor][room][11 + base] = -1;

                for (int seat = 0; seat < 3; seat++) {
                    roomObjects[floor][room][8 + seat + base] = -1;
                }

                patients[patient][7] = -1;
            }
        }

        // removePatient always lowers patientCount by one and swaps the last row into the removed
        // one, so removing row 0 repeatedly empties the list.
        while (0 < patientCount) {
            removePatient(patients[0]);
        }

        for (int floor = 0; floor < floorCount; floor++) {
            for (int room = 0; room < rooms[floor].length; room++) {
                if (rooms[floor][room][1] > 0) {
                    if (rooms[floor][room][3] <= 1) {
                        addPoints(20, 2);
                    }

                    if (rooms[floor][room][3] <= 5) {
                        addPoints(0, 3);
                    }
                }
            }
        }

        if (totalScore < 0) {
            totalScore = 0;
        }

        updateScoreAndDifficulty(flag);
    }

    static final void updateScoreAndDifficulty(boolean flag) {
        // With the loop below this gives 1 plus the number of scoreTierThresholds strictly exceeded,
        // capped at 3: a score of 30000 gives 3, and exactly 10000 gives 1.
        scoreTier = 1;

        // A gameState of 87 exempts the score from this clamp. The clamp in sendPatientsHome
        // has no such exemption.
        if (gameState != 87 && totalScore < 0) {
            totalScore = 0;
        }

        if (totalScore - scoreHistory[scoreHistory.length - 1] <= -500) {
            tryTutorialStep(29);
        }

        // One message is queued however many thresholds are crossed at once. Going from 9000 to
        // 21000 crosses 10000 and 20000 but still sends a single message.
        if (totalScore > bestScore) {
            int crossed = 0;

            for (int k = 0; k < levelScores.length; k++) {
                if (totalScore >= levelScores[k] && bestScore < levelScores[k]) {
                    crossed = 1;
                }
            }

            bestScore = totalScore;

            if (crossed != 0) {
                int msg = 174;

                computeCurrentLevel();

                if (currentLevel == 3 || currentLevel == 8 || currentLevel == 10) {
                    msg = 185;
                }

                queueMessage(msg, true, false);
            }
        }

        for (int k = 0; k < scoreTierThresholds.length; k++) {
            if (totalScore > scoreTierThresholds[k]) {
                scoreTier++;
            }
        }

        if (scoreTier > 3) {
            scoreTier = 3;
        }

        // pointsToNextLevel is the distance from the current score to the first threshold above the
        // high-water mark. With bestScore 12000 and totalScore 11000 it is 20000-12000 + 1000 =
        // 9000. It stays -1 once bestScore reaches 110000.
        pointsToNextLevel = -1;

        for (int k = 0; k < levelScores.length; k++) {
            if (bestScore < levelScores[k]) {
                pointsToNextLevel = levelScores[k] - bestScore;
                break;
            }
        }

        if (pointsToNextLevel != -1) {
            pointsToNextLevel += bestScore - totalScore;
        }

        // This is reached on every call until awardsWon[9] is set.
        if (bestScore >= levelScores[levelScores.length - 1]
                && !awardsWon[9]) {
            grantAward(9);
        }

    }

    static final void releaseAndReroute(int[] record) {
        record[43] = 0;

        int floor = record[0];
        int room = record[1];

        // This must run before releaseObjectSlot. It reads record[7] to find the slot, and
        // releaseObjectSlot can reset [7] to -1, which would make it return early.
        placeBesideObject(record, 2);
        releaseObjectSlot(floor, room, record[7]);

        record[23] = 0;
        record[24] = 0;

        if (floor == 0 && room == 0) {
            startAction(record, 13);
            return;
        }

        setRoomTarget(rooms[floor][room][0], true);
        record[11] = roomTargetX;
        record[12] = roomTargetY;
        record[13] = 13;
        startAction(record, 0);
    }

    /**
     * Swaps the 46-int rows of idxA and idxB and rewrites references to either index so they
     * follow the moved data. Each check compares the value read before the first write, so an
     * index swapped to idxA is not swapped back.
     */
    static final void swapPatients(int idxA, int idxB) {
        int floorB = patients[idxB][0];
        int roomB = patients[idxB][1];

        for (int patient = 0; patient < patientCount; patient++) {
            int prev;

            if ((prev = patients[patient][31]) == idxB) {
                patients[patient][31] = idxA;
            }

            if (prev == idxA) {
                patients[patient][31] = idxB;
            }
        }

        int slotIdx;

        if ((slotIdx = patients[idxB][7]) >= 0) {
            int base = slotIdx * 12;

            for (int seat = 8; seat < 11; seat++) {
                int occ;

                if ((occ = roomObjects[floorB][roomB][base + seat]) == idxB) {
                    roomObjects[floorB][roomB][base + seat] = idxA;
                }

                if (occ == idxA) {
                    roomObjects[floorB][roomB][base + seat] = idxB;
                }
            }
        }

        if (rooms[floorB][roomB][1] > 0) {
            int link;

            if ((link = rooms[floorB][roomB][2]) == idxB) {
                rooms[floorB][roomB][2] = idxA;
            }

            if (link == idxA) {
                rooms[floorB][roomB][2] = idxB;
            }
        }

        for (int entry = 0; entry < celebrityEntryCount; entry++) {
            int patient;

            if ((patient = celebrityEntries[entry][5]) == idxB) {
                celebrityEntries[entry][5] = idxA;
            }

            if (patient == idxA) {
                celebrityEntries[entry][5] = idxB;
            }
        }

        for (int field = 0; field < 46; field++) {
            int tmp = patients[idxA][field];
            patients[idxA][field] = patients[idxB][field];
            patients[idxB][field] = tmp;
        }

        // [29] holds a row's own index and was carried over by the copy, so it is reset here.
        patients[idxA][29] = idxA;
        patients[idxB][29] = idxB;
    }

    static final void removePatient(int[] record) {
        int patient = record[29];

        if (record[38] == 1) {
            addLeavingPatient(record[21]);
        }

        // publicityTimer is set to 3600 either way. goodPublicity is cleared only if a
        // celebrityEntries entry with [4] == 0 points at this patient.
        if (record[40] == 1 && record[41] == 1) {
            publicityTimer = 3600;
            goodPublicity = 1;

            for (int entry = 0; entry < celebrityEntryCount; entry++) {
                if (celebrityEntries[entry][4] == 0 && celebrityEntries[entry][5] == patient) {
                    publicityTimer = 3600;
                    goodPublicity = 0;
                }
            }

            celebritiesPresent--;
        }

        // Removal works by swapping with the last row, so the list order is not kept. With a
        // single patient no swap is needed.
        if (patientCount > 1) {
            swapPatients(patient, patientCount - 1);
        }

        patientCount--;
    }

    static final boolean canDiagnoseAt(int floor, int room, int illness) {
        return hasRequiredObjects(floor, room, illness, diagnosisRules);
    }

    static final boolean canTreatAt(int floor, int room, int illness) {
        return hasRequiredObjects(floor, room, illness, treatmentRules);
    }

    static final boolean hasRequiredObjects(int floor, int room, int illness, int[][] table) {
        // The room needs [6] == 0. Every type listed in table[illness] from index 1 on must match
        // some 12-int object record. For the first listed type, the matching object also needs
        // [base+2] >= table[illness][0], [base+7] >= 0 and an empty entry among 8..10. Only the
        // first object of a matching type is examined.
        if (rooms[floor][room][6] != 0) {
            return false;
        }

        for (int k = 1; k < table[illness].length; k++) {
            int found = 0;
            int base = 0;

            int slot = 0;
            while (slot < rooms[floor][room][1]) {
                if (roomObjects[floor][room][base + 0] != table[illness][k]) {
                    slot++;
                    base += 12;
                    continue;
                }

                found = 1;

                if (k == 1) {
                    if (roomObjects[floor][room][base + 2] < table[illness][0]) {
                        return false;
                    }

                    found = 0;

                    if (roomObjects[floor][room][base + 7] >= 0) {
                        for (int seat = 8; seat < 11; seat++) {
                            if (roomObjects[floor][room][base + seat] == -1) {
                                found = 1;
                            }
                        }
                    }
                }

                break;
            }

            if (found == 0) {
                return false;
            }
        }

        return true;
    }

    static final void sendToDiagnosis(int patient) {
        int illness = patients[patient][21];

        // A -1 here skips the room search: the patient is marked [37] = 1 and sent straight to
        // treatment. If that fails too, the code falls through to the not-found handling below.
        if (diagnosisRules[illness][1] == -1) {
            illnessDayCounts[patients[patient][21]][3]++;
            illnessDayCounts[patients[patient][21]][1]++;
            patients[patient][37] = 1;

            if (sendToTreatment(patient)) {
                return;
            }
        } else {
            // The first room, in floor-then-room order, that passes canDiagnoseAt and that
            // moveToRoom accepts wins.
            for (int floor = 0; floor < floorCount; floor++) {
                for (int room = 0; room < rooms[floor].length; room++) {
                    if (canDiagnoseAt(floor, room, illness)) {
                        patients[patient][34] = 0;

                        if (moveToRoom(patient, floor, room)) {
                            System.out.println("Patient [" + patients[patient][42]
                                    + "] sent to diagnosis room. floor: " + floor + " , room: " + room);
                            illnessDayCounts[patients[patient][21]][1]++;

                            diagnosesStarted++;
                            inDiagnosisCount++;
                            patients[patient][43] = 1;
                            patients[patient][45] = 1;
                            return;
                        }
                    }
                }
            }
        }

        System.out.println("NO DIAGNOSIS ROOM FOUND FOR Patient [" + patients[patient][42] + "]");
        illnessDayCounts[patients[patient][21]][7] = 1;
        releaseObjectSlot(patients[patient][0], patients[patient][1], patients[patient][7]);
        startAction(patients[patient], 6);
    }

    static final boolean sendToTreatment(int patient) {
        int illness = patients[patient][21];

        for (int floor = 0; floor < floorCount; floor++) {
            for (int room = 0; room < rooms[floor].length; room++) {
                if (canTreatAt(floor, room, illness)) {
                    patients[patient][34] = 1;

                    if (moveToRoom(patient, floor, room)) {
                        System.out.println("Patient [" + patients[patient][42]
                                + "] sent to treatment room. floor: " + floor + " , room: " + room);
                        illnessDayCounts[patients[patient][21]][2]++;
                        treatmentsToday++;
                        inTreatmentCount++;
                        return true;
                    }
                }
            }
        }

        return false;
    }

    static final boolean moveToRoom(int patient, int floor, int room) {
        if (patient >= 0) {
            // Rooms with more than 4 pieces of litter ([3]) refuse. Otherwise the move always
            // reports success.
            if (rooms[floor][room][3] > 4) {
                return false;
            }

            int oldSlot = patients[patient][7];

            // A patient standing in the current room (currentFloor, currentRoom), unless that is
            // (0,0), first walks out with action 0, with the target in [23]/[24] and 12 in [13].
            // Anyone else has position and slot set directly.
            if (patients[patient][0] == currentFloor && patients[patient][1] == currentRoom
                    && (currentFloor != 0 || currentRoom != 0)) {
                placeBesideObject(patients[patient], 2);
                releaseObjectSlot(patients[patient][0], patients[patient][1], oldSlot);

                setRoomTarget(rooms[currentFloor][currentRoom][0], true);
                patients[patient][11] = roomTargetX;
                patients[patient][12] = roomTargetY;
                patients[patient][23] = floor;
                patients[patient][24] = room;
                patients[patient][13] = 12;
                startAction(patients[patient], 0);
            } else {
                releaseObjectSlot(patients[patient][0], patients[patient][1], oldSlot);
                patients[patient][0] = floor;
                patients[patient][1] = room;
                placeInRoom(patients[patient], floor, room, 1);
                patients[patient][23] = floor;
                patients[patient][24] = room;
                startAction(patients[patient], 12);
            }

            return true;
        }

        return false;
    }

    static final void placeBesideObject(int[] person, int mode) {
        try {
            int slot = person[7];
            int floor = person[0];
            int room = person[1];

            // [17] and [18] are cleared even when there is no slot. Any exception is swallowed, so
            // an out-of-range index can leave person[3]/person[4] half-updated.
            person[17] = 0;
            person[18] = 0;

            if (slot < 0) {
                return;
            }

            int objectType = getObjectFieldAt(slot, 0, floor, room);
            int baseX = getObjectFieldAt(slot, 1, floor, room);
            int baseY = getObjectFieldAt(slot, 2, floor, room);
            int width = Stats.objectDefs[objectType][3];
            int height = Stats.objectDefs[objectType][4];
            int oldX = person[3];
            int oldY = person[4];

            if (objectType == 0) {
                if (mode == 2) {
                    person[3] = baseX - 1;

                    // Stats.approachOffsets and Stats.seatOffsets hold interleaved x,y pairs at 2k
                    // and 2k+1. If the old tile matches the k-th approach offset, the patient moves
                    // to the k-th seat offset.
                    // Otherwise x becomes baseX-1 and y is kept.
                    for (int k = 0; k < 3; k++) {
                        int tx = baseX + Stats.approachOffsets[k << 1];
                        int ty = baseY + Stats.approachOffsets[(k << 1) + 1];

                        if (tx == oldX && ty == oldY) {
                            person[3] = baseX + Stats.seatOffsets[k << 1];
                            person[4] = baseY + Stats.seatOffsets[(k << 1) + 1];
                            break;
                        }
                    }

                    return;
                }

                person[3] = baseX + 4;
                person[4] = baseY + 2;
                return;
            }

            if (testBit(objectType, diagnosisKindMask) && mode == 2) {
                person[3] = baseX + 1;
                person[4] = baseY + 4;
                return;
            }

            if (!testBit(objectType, treatmentKindMask) || mode != 2) {
                int flags;

                if (((flags = Stats.objectDefs[objectType][2]) & 8) != 0) {
                    person[4] = baseY + height;
                    return;
                }

                if ((flags & 4) != 0) {
                    person[4] = baseY - 1;
                    return;
                }

                if ((flags & (1 | 2)) != 0) {
                    person[4] = baseY + height;

                    // Picks the nearer side. For width 5 and baseX 10, person[3] of 11 goes to 9
                    // and person[3] of 12 goes to 15.
                    if (person[3] < baseX + (width >> 1)) {
                        person[3] = baseX - 1;
                        return;
                    }

                    person[3] = baseX + width;
                    return;
                }

                person[3] = baseX;
                person[4] = baseY + height;
                return;
            }

            person[3] = baseX + 1;
            person[4] = baseY + 4;
        } catch (Exception ignored) {
            return;
        }

    }

    static final boolean releaseObjectSlot(int floor, int room, int slot) {
        return freeObjectSlot(floor, room, slot, true);
    }

    /**
     * Each slot is a 12-int record. [base+8..10] hold queued patient indices, with -1 for empty,
     * and [base+11] holds the offset (8..10) of the owner's entry, or -1 if there is no owner.
     */
    static final boolean freeObjectSlot(int floor, int room, int slot, boolean keepOne) {
        if (slot < 0) {
            return false;
        }

        int base = slot * 12;
        int occupant = -1;

        int seatField;
        if ((seatField = roomObjects[floor][room][base + 11]) >= 0) {
            occupant = roomObjects[floor][room][base + seatField];
        }

        // With no owner, keepOne leaves everything as it is and returns false. Without keepOne
        // every queued patient is detached. releaseObjectSlot always passes true.
        if (occupant == -1) {
            if (keepOne) {
                return false;
            }

            for (int seat = 8; seat < 11; seat++) {
                int patient;

                if ((patient = roomObjects[floor][room][base + seat]) != -1) {
                    patients[patient][7] = -1;
                    roomObjects[floor][room][base + seat] = -1;
                }
            }

            return true;
        }

        // If the owner itself follows another patient, that patient is released instead.
        if (patients[occupant][31] != -1) {
            occupant = patients[occupant][31];
        }

        patients[occupant][7] = -1;
        startAction(patients[occupant], 6);

        int firstCandidate = -1;
        int ownSeat = -1;
        int lastSeat = -1;

        roomObjects[floor][room][base + 11] = -1;

        // hand the slot to the first waiting patient, the others queue behind it
        for (int seat = 8; seat < 11; seat++) {
            int cand;

            if ((cand = roomObjects[floor][room][base + seat]) != -1) {
                lastSeat = seat;

                if (cand == occupant) {
                    ownSeat = seat;
                } else if (patients[cand][31] == occupant
                        && (patients[cand][5] != 0 || !keepOne)) {
                    // The first follower becomes owner and inherits the count minus itself:
                    // registerPatientSlot adds one to the owner's [30] for each follower, so 3
                    // becomes 2. With keepOne, only followers with a nonzero [5] are promoted.
                    if (firstCandidate == -1) {
                        firstCandidate = cand;
                        patients[cand][31] = -1;
                        patients[cand][30] = patients[occupant][30] - 1;
                        roomObjects[floor][room][base + 11] = seat;
                    } else {
                        patients[cand][31] = firstCandidate;
                    }
                }
            }
        }

        patients[occupant][30] = 1;

        if (ownSeat >= 0 && lastSeat >= 0) {
            roomObjects[floor][room][base + ownSeat] = -1;
        }

        roomObjects[floor][room][base + 3] = 0;
        roomObjects[floor][room][base + 4] = 0;
        roomObjects[floor][room][base + 5] = 2;
        redrawRoom();

        rooms[floor][room][2] = roomObjects[floor][room][base + 11];

        if (roomObjects[floor][room][base + 0] == 0) {
            rooms[floor][room][2] = -1;
        }

        return true;
    }

    static final boolean tryJoinReceptionQueue(int patient) {
        if (patients[patient][0] == 0 && patients[patient][1] == 0) {
            return sendToFreeObject(8, 1, patient, 7, 0, 0);
        }

        return false;
    }

    static final void reassignPatient(int patient) {
        int floor = patients[patient][0];
        int room = patients[patient][1];

        int illness = patients[patient][21];
        patients[patient][36] = 0;

        int objectType;
        int minVariant;
        int action;

        // [34] is 0 after sendToDiagnosis and 1 after sendToTreatment. Any other value leaves
        // without a change. [1] of the rule row is the object type and [0] is the minimum for
        // [base+2], as in hasRequiredObjects.
        if (patients[patient][34] == 0) {
            objectType = diagnosisRules[illness][1];
            minVariant = diagnosisRules[illness][0];
            action = 8;
            patients[patient][36] = 1;
        } else {
            if (patients[patient][34] != 1) {
                return;
            }

            objectType = treatmentRules[illness][1];
            minVariant = treatmentRules[illness][0];
            action = 9;

            if (objectType != 0) {
                patients[patient][36] = 1;
            }
        }

        if (patients[patient][0] == 0 && patients[patient][1] == 0) {
            return;
        }

        // On failure the diagnosis or treatment counter is undone and the patient is sent to
        // (0,0).
        if (!sendToFreeObject(objectType, minVariant, patient, action, floor, room)) {
            if (patients[patient][34] == 0) {
                diagnosesStarted--;
            }

            if (patients[patient][34] == 1) {
                treatmentsToday--;
            }

            moveToRoom(patient, 0, 0);
            lostToday++;
        }
    }

    static final boolean sendToFreeObject(int type, int minVariant, int patient, int action, int floor, int room) {
        int found = -1;

        // Prefers the first matching object that has an empty entry and an assigned staff member.
        // Failing that, the last matching object with an empty entry is used. For type 8 the staff
        // member comes from the record two slots earlier.
        for (int slot = 0; slot < rooms[floor][room][1]; slot++) {
            int base = slot * 12;
            int objectType = roomObjects[floor][room][base + 0];
            int variant = roomObjects[floor][room][base + 2];

            if (objectType == type && variant >= minVariant && roomObjects[floor][room][base + 1] > 0) {
                for (int seat = 0; seat < 3; seat++) {
                    if (roomObjects[floor][room][base + 8 + seat] == -1) {
                        int staff;

                        if (type == 8) {
                            staff = roomObjects[floor][room][base - 24 + 7];
                        } else {
                            staff = roomObjects[floor][room][base + 7];
                        }

                        if (staff >= 0) {
                            BattleEngine.sendToObject(floor, room, slot, patients[patient], action, patient, 2);
                            return true;
                        }

                        found = slot;
                        break;
                    }
                }
            }
        }

        if (found != -1) {
            BattleEngine.sendToObject(floor, room, found, patients[patient], action, patient, 2);
            return true;
        }

        return false;
    }

    static final void onPatientArrived(int patient) {
        // Actions 8 and 9 need the room to themselves, with rooms[..][2] naming the patient
        // using it and -1 for nobody. A patient finding another holder sets [36] = 1 and waits.
        // With a slot, it starts only once [base+5] is 2.
        if (patients[patient][13] == 8 || patients[patient][13] == 9) {
            int floor = patients[patient][0];
            int room = patients[patient][1];
            int slot = patients[patient][7];
            int base = 0;

            if (slot >= 0) {
                base = slot * 12;
                if (roomObjects[floor][room][base + 0] == 0) {
                    rooms[floor][room][2] = -1;
                }
            }

            if (rooms[floor][room][2] == -1) {
                patients[patient][36] = 0;
            } else if (rooms[floor][room][2] != patient) {
                patients[patient][36] = 1;
                return;
            }

            rooms[floor][room][2] = patient;

            if (slot >= 0 && roomObjects[floor][room][5 + base] != 2) {
                return;
            }
        }

        BattleEngine.stepPerson(patients[patient], frameDelay, 2);
    }

    static final void registerPatientSlot(int[] record, int duration) {
        int floor = record[0];
        int room = record[1];
        // If the slot already has an owner, the patient queues behind it. Otherwise it becomes
        // owner only if its own index is found in entries 8..10; if not, only [32] changes.
        int base = record[7] * 12;
        record[32] = duration;

        int seatField;
        if ((seatField = roomObjects[floor][room][base + 11]) >= 0) {
            int owner = roomObjects[floor][room][base + seatField];
            record[31] = owner;
            patients[owner][30]++;
            return;
        }

        for (int seat = 8; seat < 11; seat++) {
            if (roomObjects[floor][room][base + seat] == record[29]) {
                roomObjects[floor][room][base + 11] = seat;
                roomObjects[floor][room][base + 3] = 0;
                roomObjects[floor][room][base + 4] = 0;
                roomObjects[floor][room][base + 5] = 2;

                if (floor == currentFloor && room == currentRoom
                        && testBit(roomObjects[floor][room][base + 0], animatedKindMask)) {
                    roomObjects[floor][room][base + 5] = 0;
                }

                redrawRoom();
                return;
            }
        }
    }

    static final void redrawObject(int slot) {
        renderObject(slot, getObjectField(slot, 1), getObjectField(slot, 2));
    }

    static final boolean queueMessage(int msg, boolean alert, boolean urgent) {
        // canSendMessage appends dayNumber and size before msg, so each entry here is three ints.
        // queueUnhappyStaffAlerts appends four: dayNumber, 256, then the staff member's two name
        // indices.
        int size = 8192;

        if (urgent) {
            size = 1048576;
        }

        if (canSendMessage(size)) {
            messageData[messageDataLength++] = msg;

            if (alert) {
                hasAlert = true;
            }

            return true;
        }

        return false;
    }

    static final boolean canSendMessage(int bits) {
        // 0x101800 covers 1048576, 4096 and 2048. During the tutorial, 8192 and 256 are refused,
        // and urgent requests pass but are logged as 8192.
        if (tutorialActive && tutorialPhases[0]) {
            if ((bits & 0x101800) == 0) {
                return false;
            }

            if (bits == 1048576) {
                bits = 8192;
            }
        }

        if (messageCount == 10 && !BattleEngine.describeOrRemove(0, 1)) {
            return false;
        }

        // messageCount is never lowered here, so at most ten entries are ever accepted.
        if (messageCount < 10) {
            messageQueued = true;
            messageData[messageDataLength++] = dayNumber;
            messageData[messageDataLength++] = bits;
            messagesRead[messageCount] = false;
            messageCount++;
            messageSoundPending = true;
            messageSound = 5;

            if (bits == 128) {
                messageSound = 3;
            }

            return true;
        }

        return false;
    }

    static final void countStaffWithProblems() {
        openProblems = 0;

        for (int staff = 0; staff < staffTotal; staff++) {
            if (hasProblem(staff)) {
                openProblems++;
            }
        }

    }

    static final void queueUnhappyStaffAlerts() {
        for (int staff = 0; staff < staffTotal; staff++) {
            // Thanks to the short-circuit, only staff at or below -100 call canSendMessage and take
            // up list space.
            if (staffRecords[staff][38] <= -100 && canSendMessage(256)) {
                messageData[messageDataLength++] = staffRecords[staff][31];
                messageData[messageDataLength++] = staffRecords[staff][32];
                hasAlert = true;
            }
        }

    }


	static final boolean showMessage(final int index) {
		return BattleEngine.describeOrRemove(index, 0);
	}

	/**
	 * The list is dropped only when no unread message can be shown and the last message cannot
	 * either.
	 */
	static final void openInbox() {
		messageQueued = false;
		lastMessageSeen = false;
		if (showFirstUnread())
			return;
		if (!showMessage(messageCount - 1))
			messageCount = 0;
	}

	static final boolean showFirstUnread() {
		for (int index = 0; index < messageCount; index++)
			if (!messagesRead[index] && showMessage(index))
				return true;
		return false;
	}

	static final void drawInbox() {
		boolean readToEnd = false;
		// The redraw state is captured before the empty-list message clears needsRedraw, so the
		// frame still draws on that pass.
		final boolean lastDirty = needsRedraw;
		selectFont(1);

		final int lineHeight = font.height + 2;
		centerTitleImage(needsRedraw);

		int yy = menuY;
		int rectHeight = 90 - (lineHeight << 1);
		int visibleItems = rectHeight / font.height;

		if (messageSoundPending) {
			messageSoundPending = false;
			BattleEngine.playMusic(messageSound);
		}

		if (needsRedraw) {
			BitmapFont.alignment = 1;
			if (messageCount <= 0) {
				GameScreen.textBuffer.setLength(0);
				GameScreen.textBuffer.append(messages[117][0]);
				GameScreen.drawText(font, 120, 185 + yy);
				needsRedraw = false;
			}
		}
		if (messageCount > 0) {
			yy += 185;
			if (hasKeyFlag(65616))
				GameScreen.pressedKeys |= 0x80002;
			// readToEnd is set only when the last line of the message's text is visible. Paging to
			// another message clears it, so a message is marked read only on the pass that reaches
			// its end.
			if (BattleEngine.rowCursor + visibleItems >= BattleEngine.layoutRowCount)
				readToEnd = true;
			int y = yy + rectHeight + 17;
			selectFont(1);
			BattleEngine.drawWrappedText(helpText[helpTopic], 0, 1, 30, yy, 180, rectHeight, 0,
					rectHeight + 17, 17);
			if (!hasAlert) {
				if (messageIndex > 0) {
					if (!BattleEngine.layoutPending) {
						BattleEngine.drawArrow(0, 1, 108, y);
					}
					BitmapFont.alignment = 2;
					GameScreen.textBuffer.setLength(0);
					GameScreen.textBuffer.append(labels[192][0]);
					GameScreen.drawText(font, 90, y);
					if (hasKeyFlag(32772)) {
						GameScreen.pressedKeys = 0;
						readToEnd = false;
						showMessage(messageIndex - 1);
					}
				}
				if (messageIndex < messageCount - 1) {
					if (!BattleEngine.layoutPending) {
						BattleEngine.drawArrow(1, 0, 131, y);
					}
					BitmapFont.alignment = 0;
					GameScreen.textBuffer.setLength(0);
					GameScreen.textBuffer.append(labels[28][0]);
					GameScreen.drawText(font, 149, y);
					if (hasKeyFlag(131080)) {
						GameScreen.pressedKeys = 0;
						readToEnd = false;
						showMessage(messageIndex + 1);
					}
				}
			}
		}

		BitmapFont.alignment = 0;
		int softkeyLabel = 28;
		boolean stateChanged = false;

		if (readToEnd) {
			final boolean last = messageIndex == messageCount - 1;
			softkeyLabel = hasAlert ? 14 : 6;
			messagesRead[messageIndex] = true;

			if (last)
				lastMessageSeen = true;

			// While an alert is up and the last message is unseen, label 5 is shown. Pressing
			// confirm there skips to the first unread message, or the last one, instead of closing.
			if (hasAlert && !lastMessageSeen)
				softkeyLabel = 5;

			if (hasKeyFlag(65616)) {
				if (softkeyLabel != 5)
					stateChanged = true;
				else if (!showFirstUnread())
					showMessage(messageCount - 1);
			}
		}

		if (lastDirty)
			drawButtonBar(-1, softkeyLabel);

		if (stateChanged) {
			hasAlert = false;
			updateHelpState();
			if (messageType == 16) {
				tryTutorialStep(24);
				if (step26Timer <= 0)
					step26Timer = 1;
			}
			revertState();
		}
	}

	static final void maybeShowHint() {
		if (!tutorialActive)
			return;
		if (rooms[currentFloor][currentRoom][3] > 0)
			tryTutorialStep(5);
	}

	/**
	 * The menu hint comes from the first unmet step in this chain, and each later check assumes
	 * the earlier ones passed. The menu flags are cleared first, so a return with no hint leaves
	 * nothing disabled.
	 */
	static final void updateHelpState() {
		enableAllEntries(100);
		if (!tutorialActive)
			return;
		tutorialPhases[0] = !tutorialFlags[23];
		tutorialPhases[1] = tutorialFlags[17] && !tutorialFlags[19] || tutorialFlags[24] && !tutorialFlags[31];

		if (tutorialPhases[0]) {
			if (!tutorialFlags[0]) {
				if (tryTutorialStep(0)) {
					disableEntriesExcept(100, -1, -1, 84);
					hasAlert = false;
				}
				return;
			}
			if (!stepMessagesRead[0]) {
				disableEntriesExcept(100, -1, -1, 84);
				return;
			}
			if (step3Timer <= 0) {
				disableEntriesExcept(100, -1, -1, 102);
				return;
			}
			if (!tutorialFlags[3]) {
				disableEntriesExcept(100, -1, -1, -1);
				return;
			}
			if (step7Timer <= 0) {
				disableEntriesExcept(100, -1, -1, 138);
				return;
			}
			if (!tutorialFlags[7]) {
				disableEntriesExcept(100, -1, -1, -1);
				return;
			}
			if (!tutorialFlags[14]) {
				disableEntriesExcept(100, -1, -1, 102);
				return;
			}
			if (!tutorialFlags[4]) {
				disableEntriesExcept(100, -1, -1, -1);
				return;
			}
			if (step8Timer <= 0) {
				disableEntriesExcept(100, -1, -1, 138);
				return;
			}
			if (!tutorialFlags[8]) {
				disableEntriesExcept(100, -1, -1, -1);
				return;
			}
			if (step9Timer <= 0) {
				disableEntriesExcept(100, -1, -1, 102);
				return;
			}
			if (tutorialPhases[0]) {
				disableEntriesExcept(100, -1, -1, -1);
				if (tutorialFlags[9] && !tutorialFlags[23]) {
					cursorRoom = currentRoom;
					dirty = true;
				}
			}
		}
		else {
			// When step 17 unlocks, staff member 0's fields 31 and 32 go to the event log as its two
			// arguments.
			if (tutorialFlags[16] && !tutorialFlags[17] && tryTutorialStep(17)) {
				messageData[messageDataLength++] = staffRecords[0][31];
				messageData[messageDataLength++] = staffRecords[0][32];
				tutorialPhases[1] = true;
			}
			if (tutorialFlags[19] && !tutorialFlags[26]) {
				enableAllEntries(100);
				return;
			}
			if (tutorialPhases[1]) {
				disableEntriesExcept(100, -1, -1, 102);
			}
		}
	}

	/**
	 * Types 1 and 2 count only when field 1 is positive; other types count whenever present. Only
	 * types 0 to 9 are tallied.
	 */
	static final void countRoomTypes(final int floor) {
		for (int type = 0; type < 10; type++) {
			roomTypeCounts[type] = 0;
			for (int room = 0; room < rooms[floor].length; room++)
				if (rooms[floor][room][0] == type)
					if (type == 2 || type == 1) {
						if (rooms[floor][room][1] > 0)
							roomTypeCounts[type]++;
					} else
						roomTypeCounts[type]++;
		}

	}

	/**
	 * Counts restart from zero on every call, so the labels number entries in floor order, for
	 * example the second type-3 room gets its name plus " 2". Type 1 and 2 rooms with no objects
	 * are neither counted nor labelled.
	 */
	static final void refreshRoomNames() {
		for (int type = 0; type < 10; type++)
			roomTypeCounts[type] = 0;
		for (int entry = 0; entry < equipmentLabels.length; entry++)
			equipmentLabels[entry][1] = 0;
		for (int floor = 0; floor < floorCount; floor++)
			for (int room = 0; room < rooms[floor].length; room++) {
				int type;
				if ((type = rooms[floor][room][0]) == 2 || type == 1) {
					if (rooms[floor][room][1] <= 0)
						continue;
				}
				roomTypeCounts[type]++;
				GameScreen.textBuffer.setLength(0);
				GameScreen.textBuffer.append(labels[roomTypeNames[type]][0]);

				if (type != 0) {
					GameScreen.textBuffer.append(' ');
					GameScreen.textBuffer.append(roomTypeCounts[type]);
				}

				if (type == 1 || type == 2) {
					// each object record takes 12 values
					int base = 0;
					for (int slot = 0; slot < rooms[floor][room][1]; slot++) {
						int objectType = roomObjects[floor][room][0 + base];
						for (int entry = 0; entry < equipmentLabels.length; entry++)
							if (objectType == equipmentLabels[entry][0]) {
								GameScreen.textBuffer.setLength(0);
								GameScreen.textBuffer.append(labels[equipmentLabels[entry][2]][0]);
								GameScreen.textBuffer.append(' ');
								GameScreen.textBuffer.append(++equipmentLabels[entry][1]);
							}

						base += 12;
					}
				}

				roomNames[floor][room] = GameScreen.textBuffer.toString();
			}

		System.gc();
	}

	static final void addPairBond(final int staff, final int points) {
		staffRecords[staff][59] += points;
		updatePairLevel(staff);
	}

	static final void reducePairBond(final int staff, final int points) {
		final int old = staffRecords[staff][59];
		staffRecords[staff][59] -= points;
		updatePairLevel(staff);
		// The alert fires once, on the call that takes the value from above 20 to 20 or below. The
		// value is read after updatePairLevel has clamped it.
		if (old > 20 && staffRecords[staff][59] <= 20)
			if (canSendMessage(32768)) {
				messageData[messageDataLength++] = staffRecords[staff][31];
				messageData[messageDataLength++] = staffRecords[staff][32];
			}
	}

	/**
	 * Without a linked index the value is left as is, not even clamped. Otherwise it is floored at 0,
	 * snapped to the top two thresholds, and the level and value are copied to the partner.
	 */
	static final void updatePairLevel(final int staff) {

		int partner;
		if ((partner = getLinkedIndex(staff)) < 0)
			return;

		// lower bound
		if (staffRecords[staff][59] <= 0)
			staffRecords[staff][59] = 0;

		// values at or above the two top thresholds snap to them
		if (staffRecords[staff][59] >= bondThresholds[bondThresholds.length - 1])
			staffRecords[staff][59] = bondThresholds[bondThresholds.length - 1];
		else if (staffRecords[staff][59] >= bondThresholds[bondThresholds.length - 2])
			staffRecords[staff][59] = bondThresholds[bondThresholds.length - 2];

		staffRecords[staff][54] = 4;
		// The level is 4 << (i + 1) for the last threshold the value reaches, or 4 if it reaches
		// none. Reaching thresholds 0 and 1 gives 4 << 2 = 16.
		for (int i = 0; i < bondThresholds.length; i++)
			if (staffRecords[staff][59] >= bondThresholds[i])
				staffRecords[staff][54] = 4 << i + 1;

		staffRecords[partner][54] = staffRecords[staff][54];
		staffRecords[partner][59] = staffRecords[staff][59];
	}

	static final int resalePrice(final int type, final int priceColumn) {
		return Stats.prices[type][priceColumn] >> 1;
	}


	/**
	 * Bits 31 and up always read as unset. Java masks the shift count, so 1 << 32 would equal 1
	 * and test bit 0 instead.
	 */
	static final boolean testBit(final int bit, final int mask) {
		if (bit >= 31)
			return false;
		if ((1 << bit & mask) != 0)
			return true;
		return false;
	}

	static final void resetMenu() {
		buildIllnessPages(false, 0);
		cursor = pageIndex = 0;
	}

	static final void showIllnessesPage() {
		GameScreen.textBuffer.setLength(0);
		BattleEngine.drawPageFrame(null, 32);
		drawIllnessDetails();
		drawButtonBar(-1, 6);
		if (hasKeyFlag(32772)) {
			if (pageIndex > 0)
				pageIndex--;
		}
		if (hasKeyFlag(131080)) {
			// The page is held between 0 and 31, one per illness.
			if (pageIndex < 31)
				pageIndex++;
		}
		if (hasKeyFlag(64))
			changeState(0);
	}

	/**
	 * A candidate is any other staff member whose matchScore with selectedItem is not -1. Both
	 * cursors restart at 0.
	 */
	static final void collectPairCandidates() {
		pageIndex = pairCandidateIndex = pairCandidateCount = 0;
		for (int staff = 0; staff < staffTotal; staff++) {
			if (staff == selectedItem)
				continue;
			if (matchScore(staff, selectedItem) == -1)
				continue;
			pairCandidates[pairCandidateCount] = staff;
			pairCandidateFlags[pairCandidateCount] = 1;
			pairCandidateCount++;
		}
	}

	static final void drawPairingPage() {

		final int staff = selectedItem;
		GameScreen.textBuffer.setLength(0);
		if (pairCandidateCount <= 0) {
			BattleEngine.drawPageFrame(null, 1);
			int x = menuX + 32;
			int y = menuY + 117;
			for (int line = 0; line < messages[154].length; line++) {
				GameScreen.textBuffer.setLength(0);
				GameScreen.textBuffer.append(messages[154][line]);
				GameScreen.drawText(font, x, y);
				y += 14;
			}
			drawButtonBar(-1, 6);
			if (hasKeyFlag(64)) {
				changeState(0);
				return;
			}
			return;
		}
		final int candidate = pairCandidates[pairCandidateIndex];
		appendStaffName(candidate);
		BattleEngine.drawPageFrame(singlePage, singlePage.length);

		int px = menuX + 175;
		int py = menuY + 131;
		BattleEngine.drawSprite(px, py, 32, 64,
				staffRecords[candidate][25],
				4, 0, 0);

		int x = menuX + 32;
		int y = menuY + 89;
		if (pairCandidateCount > 1) {
			px = menuX + 175 + 16;
			BattleEngine.drawArrow(2, 3, px, py - 5);
			BattleEngine.drawArrow(3, 2, px, py + 64 + 5);
		}

		int msg = 66;
		GameScreen.textBuffer.setLength(0);

		if (isAssigned(candidate)) {
			if (staffRecords[focusedStaff][69] < 4)
				msg = 121;
			GameScreen.textBuffer.append(messages[msg][0]);
			GameScreen.textBuffer.append(':');
			GameScreen.drawText(font, x, y);
			y += 14;

			GameScreen.textBuffer.setLength(0);
			appendStaffName(getLinkedIndex(candidate));
		} else {
			msg = 121;
			GameScreen.textBuffer.append(messages[msg][0]);
			GameScreen.textBuffer.append(':');
			GameScreen.drawText(font, x, y);
			y += 14;

			GameScreen.textBuffer.setLength(0);
			GameScreen.textBuffer.append(messages[129][0]);
		}
		GameScreen.drawText(font, x, y);

		y += 28;

		int count = 0;
		for (int traitIdx = 0; traitIdx < 2; traitIdx++) {

			int trait;
			if ((trait = staffRecords[candidate][45 + traitIdx]) >= 0) {
				y = BattleEngine.drawWrappedLine(messages[0], trait, x, y, 120);
				count++;
			}
		}
		if (count == 0) {
			GameScreen.textBuffer.setLength(0);
			GameScreen.textBuffer.append(messages[115][0]);
			GameScreen.drawText(font, x, y);
			y += 14;
		}
		BitmapFont.alignment = 0;

		y += 28;

		final int attitude = staffRecords[candidate][36];
		GameScreen.textBuffer.setLength(0);
		GameScreen.textBuffer.append(messages[42][0]);
		GameScreen.drawText(font, x, y);

		BattleEngine.drawCappedBar(textureBlocks[0][0],
				4, menuX + 32, y + 14,
				GameScreen.measureText(font) + 5);

		y += 28;

		GameScreen.textBuffer.setLength(0);
		GameScreen.textBuffer.append(messages[43][attitude]);
		GameScreen.drawText(font, x, y);
		drawButtonBar(4, 6);

		if (hasKeyFlag(64)) {
			changeState(0);
			return;
		}

		if (hasKeyFlag(8193)) {
			GameScreen.pressedKeys &= ~8193;
			// Left and right wrap around the candidate list, so with 3 candidates moving left from
			// index 0 goes to index 2.
			if (--pairCandidateIndex < 0) {
				pairCandidateIndex = pairCandidateCount - 1;
				return;
			}
		} else if (hasKeyFlag(524290)) {
			GameScreen.pressedKeys &= ~524290;
			if (++pairCandidateIndex >= pairCandidateCount) {
				pairCandidateIndex = 0;
				return;
			}
		} else if (hasKeyFlag(32772)) {
			if (pageIndex > 0) {
				pageIndex--;
				return;
			}
		} else if (hasKeyFlag(131080)) {
			if (pageIndex < singlePage.length - 1) {
				pageIndex++;
				return;
			}
		} else if (hasKeyFlag(65584)) {
			// During the tutorial, before step 19, a staff member with a problem can be paired
			// only with a candidate whose traits answer it (traitsAnswerProblem). Any other choice
			// goes to state 84 instead.
			if (tutorialActive && !tutorialFlags[19] && hasProblem(staff) && !traitsAnswerProblem(staff, candidate)) {
				if (showTutorialStep(28, true)) {
					messageData[messageDataLength++] = staffRecords[staff][43];
				}
				changeState(84);
				return;
			}
			GameScreen.pressedKeys &= ~65584;
			linkPair(staff, candidate);
			staffRecords[staff][63] = 0;
			staffRecords[candidate][63] = 0;
			if (tutorialActive && !tutorialFlags[19]) {
				if (tryTutorialStep(19)) {
					step20Timer = 1;
					changeState(30);
					return;
				}
			}
			changeState(0);
		}

	}

	/**
	 * Unless today is set, dayNumber 1 or less adds nothing and returns index unchanged.
	 * Otherwise one marker is written per row of incomeRows, and always at least one, followed by
	 * the closing entry costsPage.
	 */
	static final int addFinancePages(int index, final int[] pages, final int[] cures, final boolean today) {
		int incomePage = 172, costsPage = 173;
		if (today) {
			incomePage = 102;
			costsPage = 103;
		} else if (dayNumber <= 1)
			return index;

		if (amountsToday[0] > 0)
			pages[index++] = incomePage;
		firstIncomePage = index;
		incomePageCount = 0;
		for (int i = 0; i < incomeRows.length; i++)
			for (int j = 0; j < incomeRows[i].length; j++)
				incomeRows[i][j] = -1;
		int count = 0;
		// The illnesses with positive cures fill incomeRows row by row, three to a row. With 5
		// of them, rows 0 and 1 are used and two markers are written.
		for (int illness = 0; illness < 32; illness++)
			if (cures[illness] > 0) {
				int row = count / incomeRows[0].length;
				int col = count % incomeRows[0].length;
				incomeRows[row][col] = illness;
				if (col == 0) {
					pages[index++] = incomePage;
					incomePageCount++;
				}
				count++;
			}
		if (incomePageCount == 0) {
			pages[index++] = incomePage;
			incomePageCount = 1;
		}
		pages[index++] = costsPage;
		return index;
	}

	static final boolean tryTutorialStep(final int step) {
		return showTutorialStep(step, false);
	}

	/**
	 * Each tutorial step fires at most once unless force is set. Step 7 also waits for
	 * tutorialObjectsAdded to be exactly 1.
	 */
	static final boolean showTutorialStep(final int step, final boolean force) {

		if (!tutorialActive)
			return false;

		if (step == 7 && tutorialObjectsAdded != 1)
			return false;

		if (!tutorialFlags[step] || force) {
			boolean validMessage = false;

			// A -1 code sets the flag and the alert without logging an event, so such a step never
			// depends on canSendMessage.
			if (stepMessages[step] == -1) {
				validMessage = true;
				hasAlert = true;
			} else if (canSendMessage(4096)) {
				messageData[messageDataLength++] = step;
				validMessage = true;
				hasAlert = true;
			}

			if (validMessage) {
				// The flag must be set before updateHelpState runs, because step 23's flag is what
				// switches that method to its second branch.
				tutorialFlags[step] = true;
				if (step == 23) {
					updateHelpState();
				}
				System.out.println("NEW MISC HELP MESSAGE");
				return true;
			}
		}
		return false;
	}

	static final void resetScroll() {
		cursor = 0;
	}

	/**
	 * There are 10 entries, shown at most 3 at a time. From cursor 9 only one row remains, because
	 * 10 - 9 = 1.
	 */
	static final void drawAwardsPage() {
		int rowCount = 3;
		int height = 3;
		pageIndex = cursor / 3;

		if (rowCount + cursor > 10)
			rowCount = 10 - cursor;

		if (3 * rowCount != 10)
			height += 1;

		GameScreen.textBuffer.setLength(0);
		GameScreen.textBuffer.append(labels[190][0]);

		BattleEngine.drawPageFrame(null, height);
		int y = menuY + 61;
		int x = menuX + 32;

		y += 42;

		BitmapFont.alignment = 0;

		int tx = menuX + 212 - 7 -
				SpriteAtlas.regions[7][2];
		// centres the check box on a 14-pixel row
		int boxOffset = 14 - SpriteAtlas.regions[7][3] >> 1;
		for (int award = cursor, row = 0; row < rowCount; award++, row++) {
			int ty = y + boxOffset;
			int outY = BattleEngine.drawTextLines(messages[46], award, 1, x, y, tx - 1 - x,
					14);
			y = outY + 14;

			GameScreen.drawRectOutline(tx, ty,
					SpriteAtlas.regions[7][2], SpriteAtlas.regions[7][3], 0xFFFF0000);

			if (awardsWon[award])
				BattleEngine.drawRegion(textureBlocks[0][0], 7, tx, ty, 0);
		}

		drawButtonBar(-1, 6);

		if (hasKeyFlag(32772)) {
			// Up always steps back 3 and stops at 0, while down advances by the rows just drawn.
			cursor -= 3;
			if (cursor < 0) {
				cursor = 0;
				return;
			}
		} else if (hasKeyFlag(131080)) {
			if (cursor + rowCount < 10) {
				cursor += rowCount;
				return;
			}
		} else if (hasKeyFlag(64)) {
			revertState();
			return;
		}

	}

	/**
	 * Field 2 is reset to -1 and the others to 0. The type comes from defaultRoomTypes for this room,
	 * and anyone in the room is then moved out.
	 */
	static final void resetRoom(final int floor, final int room) {
		rooms[floor][room][1] = 0;
		rooms[floor][room][2] = -1;
		rooms[floor][room][3] = 0;
		rooms[floor][room][4] = 0;
		rooms[floor][room][5] = 0;
		rooms[floor][room][6] = 0;
		rooms[floor][room][7] = 0;
		rooms[floor][room][0] = defaultRoomTypes[room];

		evacuateRoom(floor, room);
	}

	/**
	 * Room 0 of floor 0 is never emptied. It is where the patients and staff from every other room
	 * are sent.
	 */
	static final void evacuateRoom(final int floor, final int room) {
		if (floor == 0 && room == 0)
			return;
		for (int patient = patientCount - 1; patient >= 0; patient--)
			if (patients[patient][0] == floor && patients[patient][1] == room) {
				startAction(patients[patient], 6);
				moveToRoom(patient, 0, 0);
			}

		for (int staff = staffTotal - 1; staff >= 0; staff--)
			if (staffRecords[staff][0] == floor && staffRecords[staff][1] == room) {
				if (staffRecords[staff][21] == 2)
					staffRecords[staff][6] = -1;
				staffRecords[staff][7] = -1;
				startAction(staffRecords[staff], 1);
				sendStaffToRoom(staff, 0, 0);
			}
	}

	/**
	 * Ids 10 and up are ignored, and each id pays its points only the first time.
	 */
	static final void grantAward(final int award) {
		if (award >= 10)
			return;
		if (awardsWon[award])
			return;
		awardsWon[award] = true;
		addPoints(awardPoints[award],
				0x4);
		if (canSendMessage(524288)) {
			messageData[messageDataLength++] = award;
			hasAlert = true;
		}

		for (int i = 0; i < awardsWon.length; i++)
			if (awardsWon[i] == false)
				return;

		// every award is granted
		queueMessage(62, true, false);
	}

	/**
	 * kind indexes pointsByKind, so it must be 0 to 7.
	 */
	static final void addPoints(final int points, int kind) {
		pointsByKind[kind] += points;
		totalScore += points;
		updateScoreAndDifficulty(false);
	}

	static final void drawFinalScore() {

		GameScreen.textBuffer.setLength(0);
		GameScreen.textBuffer.append(messages[181][0]);

		BattleEngine.drawPageFrame(null, 1);

		int y = menuY + 117,
				x = menuX + 32;

		drawLabel(182, dayNumber,
				x, y);

		y += 28;

		int scoreY = BattleEngine.drawLines(messages[56], x, y, 14);
		GameScreen.textBuffer.setLength(0);
		GameScreen.textBuffer.append(totalScore);
		BitmapFont.alignment = 2;
		GameScreen.drawText(font, menuX + 212, scoreY);

		drawButtonBar(5, -1);
		if (hasKeyFlag(65584)) {
			deleteSaveData();
			changeState(161);
		}
	}

	static final boolean hasProblem(final int staff) {
		if (getProblem(staff) != -1)
			return true;
		return false;
	}

	/**
	 * Field 43 counts only while field 44 is not positive.
	 */
	static final int getProblem(final int staff) {

		if (staffRecords[staff][43] != -1)
			if (staffRecords[staff][44] <= 0)
				return staffRecords[staff][43];
		return -1;
	}

	static final void clearProblem(final int staff) {

		// The open count drops only for a staff member that had a problem, and never goes below 0.
		if (hasProblem(staff)) {
			openProblems--;
			if (openProblems < 0)
				openProblems = 0;
		}
		staffRecords[staff][43] = -1;
		staffRecords[staff][40] = 0;
	}

    static final void updateStaffAndProblems() {
        // This is the net balance for the period: total income minus total spending.
        int balance = (incomeToday - costsToday);
        // At most 2 problems may be open, 3 from day 16, and 5 from day 30.
        int maxProblems = 2;
        if (dayNumber >= 16) {
            maxProblems = 3;
        }
        if (dayNumber >= 30) {
            maxProblems = 5;
        }
        for (int message = 0; message < messageCount; message++) {
            messagesRead[message] = true;
        }
        leavingCount = 0;
        daysSinceProblem++;
        // The graph range is at least -2000..2000 and widens to cover the new balance and every
        // kept value. A balance of 500 with a kept value of -3000 gives -3000..2000.
        fundsGraphMin = Math.min( -2000, balance );
        fundsGraphMax = Math.max( 2000, balance );
        // Shift the 12-entry window one place left, dropping the oldest value. Each kept value is
        // checked against the range as it moves.
        for (int entry = 0; entry < fundsHistory.length - 1; entry++) {
            fundsHistory[entry] = fundsHistory[entry + 1];
            if (fundsHistory[entry] < fundsGraphMin) {
                fundsGraphMin = fundsHistory[entry];
            }
            if (fundsHistory[entry] > fundsGraphMax) {
                fundsGraphMax = fundsHistory[entry];
            }
        }
        fundsHistory[fundsHistory.length - 1] = balance;
        for (int entry = 0; entry < scoreHistory.length - 1; entry++) {
            scoreHistory[entry] = scoreHistory[entry + 1];
        }
        scoreHistory[scoreHistory.length - 1] = totalScore;
        // Copy this period's counters into the previous-period arrays before they are reset for
        // the new period.
        for (int kind = 0; kind < amountsToday.length; kind++) {
            amountsYesterday[kind] = amountsToday[kind];
        }
        for (int illness = 0; illness < curesToday.length; illness++) {
            curesYesterday[illness] = curesToday[illness];
        }
        departedToday = 0;
        unusedDayCountA = 0;
        treatmentsToday = diagnosedToday = cureTally = curedToday = lostToday = 0;
        // illnessDayCounts must have at least 32 rows of 8 fields.
        for (int illness = 0; illness < 32; illness++) {
            for (int field = 0; field < 8; field++) {
                illnessDayCounts[illness][field] = 0;
            }
        }
        messageQueued = false;
        System.out.println( "updating joy and problems.\nnumStaff:" + staffTotal + "\nnumExistingProblems:" + openProblems + "\nmaxProblems:" + maxProblems );
        int staff = 0;
        while (staff < staffTotal) {
            staffRecords[staff][68] = 0;
            // Field 70 counts up once per pass and stops at 20000.
            if (staffRecords[staff][70] < 20000) {
                staffRecords[staff][70]++;
            }
            if (staffRecords[staff][21] == 3 && staffRecords[staff][6] != -1) {
                staffRecords[staff][6] = -1;
                startAction( staffRecords[staff], 1 );
            }
            if (staffRecords[staff][67] == 0) {
                staffRecords[staff][40] += staffRecords[staff][41];
                updateMorale( staff );
                // The pair bond drops only for assigned staff whose field 59 is under the last
                // bondThresholds entry. Field 68 was zeroed above, so its test passes unless a call
                // in between raised it.
                if (isAssigned( staff ) && staffRecords[staff][59] < bondThresholds[bondThresholds.length - 1] && staffRecords[staff][68] <= 0) {
                    staffRecords[staff][68] = 0;
                    reducePairBond( staff, bondDecay[staffRecords[staff][69]] );
                }
                // Staff whose field 38 falls to -200 or lower leave, with an alert queued first if
                // a message slot is free.
                if (staffRecords[staff][38] <= -200) {
                    // The tutorial keeps them and goes on to the next; a removal goes back to the
                    // loop test without advancing the index, as the last entry moves into it.
                    if (tutorialActive && !tutorialFlags[20]) {
                        staff++;
                        continue;
                    }
                    if (canSendMessage( 0x80 )) {
                        // Each message takes two messageData entries, the staff's fields 31 and 32.
                        messageData[messageDataLength++] = staffRecords[staff][31];
                        messageData[messageDataLength++] = staffRecords[staff][32];
                        hasAlert = true;
                    }
                    removeStaff( staff );
                    continue;
                }
                // New problems start only below the cap and while problemsToday is under 1.
                // problemsToday rises with the first problem, so one call starts at most one problem.
                if (( openProblems < maxProblems) && problemsToday < 1) {
                    if (staffRecords[staff][69] < 4 && staffRecords[staff][43] >= 0) {
                        if (staffRecords[staff][44] > 0) {
                            staffRecords[staff][44]--;
                            // The wait has run out. It is set to 1 to mean ready, and the tutorial
                            // may raise it to 2 to hold it for this pass.
                            if (staffRecords[staff][44] <= 0) {
                                staffRecords[staff][44] = 1;
                                if (tutorialActive) {
                                    if (!tutorialFlags[20]) {
                                        staffRecords[staff][44] = 2;
                                        if (staff == 0 && !tutorialFlags[0x10] && !tutorialPhases[0] && step16Given == 0 && tryTutorialStep( 0x10 )) {
                                            step16Given++;
                                            staffRecords[staff][44] = 1;
                                        }
                                    }
                                    else if (step15Timer == 0) {
                                        staffRecords[staff][44] = 2;
                                        if (staff == 2 && staff2ProblemReleased == 0) {
                                            staff2ProblemReleased = 1;
                                            staffRecords[staff][44] = 1;
                                        }
                                    }
                                }
                                // A ready timer starts a problem only if the message can be sent.
                                // Otherwise it stays at 1 and is tried again on the next pass. A
                                // held timer of 2 is stored back as 1, so it fires on the first
                                // pass after the hold ends.
                                if (staffRecords[staff][44] <= 1) {
                                    if (canSendMessage( 0x200 )) {
                                        System.out.println( "problem message added" );
                                        messageData[messageDataLength++] = staffRecords[staff][31];
                                        messageData[messageDataLength++] = staffRecords[staff][32];
                                        openProblems++;
                                        problemsToday++;
                                        // daysSinceProblem counts the passes since the last problem
                                        // started, since every call adds one.
                                        daysSinceProblem = 0;
                                        staffRecords[staff][44] = 0;
                                        hasAlert = true;
                                    }
                                }
                                else {
                                    staffRecords[staff][44] = 1;
                                }
                            }
                        }
                    }
                }
            }
            staff++;
        }
        // Once the cap is reached, every waiting timer gets a fresh wait from field 43. The
        // exceptions are the timers the tutorial holds: staff 2 while step15Timer is 0, and staff
        // 0 before tutorial flag 20.
        if( (( openProblems >= maxProblems) || problemsToday >= 1)) {		// already too many problems
            for (int member = 0; member < staffTotal; member++) {
                if (staffRecords[member][44] > 0) {
                    if (!tutorialActive || ((step15Timer != 0 || member != 2) && (tutorialFlags[20] || member != 0))) {
                        staffRecords[member][44] = BattleEngine.problemDelay(staffRecords[member][43]);
                    }
                }
            }
        }
        celebrityEntryCount = celebritiesPresent = 0;
    }

    /**
     * Helper: append date/time to textBuffer for status bar.
     */
    static final void appendDateTime() {
        // Pad to two digits, so day 7 prints as 07. Appending the int 0 gives the same digit as
        // the char.
        if (clockDay < 10) {
            GameScreen.textBuffer.append( '0' );
        }
        GameScreen.textBuffer.append( clockDay );
        GameScreen.textBuffer.append( ' ' );
        // clockMonth is 1-based.
        GameScreen.textBuffer.append( labels[131][clockMonth - 1] );
        GameScreen.textBuffer.append( ' ' );
        if (clockHour < 10) {
            GameScreen.textBuffer.append( 0 );
        }
        GameScreen.textBuffer.append( clockHour );
        GameScreen.textBuffer.append( ':' );
        if (clockMinute < 10) {
            GameScreen.textBuffer.append( 0 );
        }
        GameScreen.textBuffer.append( clockMinute );
    }

    /**
     * Shows date/time status bar below game screen.
     */
    static final void showDateBanner() {
        GameScreen.textBuffer.setLength( 0 );
        appendDateTime();
        selectFont( 1 );
        GameScreen.measureText( font );
        BitmapFont.alignment = 1;
        // The text is anchored at x 120, with its bottom 2 pixels above the screen edge.
        GameScreen.drawText(font, 120, GameScreen.screenHeight - 2 - font.height );
    }

    /**
     * Ends the day once the clock reaches 21. Returns true if triggered.
     */
    static final boolean checkDayEnd() {
        // States 0x57 and 34 are the two results of settling, so a day that is already settled is
        // never settled again.
        if (gameState == 0x57) {
            return false;
        }
        if (gameState == 34) {
            return false;
        }
        if (clockHour >= 21) {
            // Settle first so that the threshold test sees the final balance.
            settleFunds();
            // Keep the state to return to; the summary screen restores it when its last page is
            // confirmed.
            lastScreen = gameState;
            // The threshold comes from CREDIT_LIMITS by level. At level 0, a balance of -10000 or
            // lower gives state 34.
            if (money <= CREDIT_LIMITS[currentLevel]) {
                changeState( 34 );
            }
            else {
                BattleEngine.playMusic(2);
                gameState = 0x57;
                buildDayReport();
            }
            return true;
        }
        return false;
    }

    /**
     * Centers a title full-screen image and optionally draws.
     */
    static final void centerTitleImage(boolean draw) {
        // Center the image in the 240-pixel-wide layout; an image 200 wide sits at x 20.
        menuX = (240 - textureBlocks[0][12].width) >> 1;
        menuY = 0;
        if (draw) {
            GameScreen.drawTexture(textureBlocks[0][12], menuX, menuY);
        }
    }

    /**
     * Shows the bankruptcy message over the title image; confirm goes on to state 0x5F.
     */
    static final void showBankruptcyScreen() {
        selectFont(1);
        centerTitleImage( true );
        BitmapFont.alignment = 0;
        BattleEngine.drawTextLines( messages[153], 0, messages[153].length, 30, menuY + 185, 180, font.height );
        drawButtonBar( 5, -1 );
        if (hasKeyFlag( 65584 )) {
            gameState = 0x5F;
        }
    }

    static final void deleteSaveData() {
        // The flags are reset only when deletion succeeds; a failure, including a store that does
        // not exist, leaves them unchanged.
        try {
            RecordStore.deleteRecordStore( "8bithospv14" );
            saveExists = false;
            applySaveExists( false );
        }
        catch (Exception e1) {
        }

    }

    static final void buildDayReport() {
        // patientsWaiting is patientsToday less the inDiagnosisCount, inTreatmentCount and
        // curedToday amounts.
        patientsWaiting = patientsToday - inDiagnosisCount - inTreatmentCount - curedToday;
        for (int page = 0; page < reportPages.length; page++) {
            reportPages[page] = -1;
        }
        pageIndex = 0;
        reportPageCount = 0;
        reportPages[reportPageCount++] = 177;
        newIllnessPageCount = 0;
        illnessPageCount = 0;
        // firstNewIllnessPage keeps the index of the first 152 page, so a cursor position maps back
        // to a newIllnessRows row.
        firstNewIllnessPage = reportPageCount;
        for (int row = 0; row < newIllnessRows.length; row++) {
            for (int col = 0; col < newIllnessRows[row].length; col++) {
                newIllnessRows[row][col] = -1;
            }
        }
        int idx = 0;
        // Types whose illnessDayCounts field 7 is 1 fill newIllnessRows row by row, and each new
        // row adds a 152 page. With rows of 5, seven types fill two rows and add two pages.
        // newIllnessRows must have room for every such type.
        for (int type = 0; type < 32; type++) {
            if (illnessDayCounts[type][7] == 1) {
                int row = idx / newIllnessRows[0].length;
                int col = idx % newIllnessRows[0].length;
                newIllnessRows[row][col] = type;
                if (col == 0) {
                    reportPages[reportPageCount] = 152;
                    newIllnessPageCount++;
                    reportPageCount++;
                }
                idx++;
            }
        }
        reportPageCount = buildIllnessPages(true, reportPageCount);
        // The last two pages are always the -1 and -2 pages.
        reportPages[reportPageCount++] = -1;
        reportPages[reportPageCount++] = -2;
        if (gameState == 87) {
            reportPageCount = addFinancePages( reportPageCount, reportPages, curesToday, true );
        }
        pageIndex = 0;
        sendPatientsHome( true );
    }

    static final int buildIllnessPages(boolean flaggedOnly, int start) {
        illnessPageCount = 0;
        for (int row = 0; row < illnessRows.length; row++) {
            for (int col = 0; col < illnessRows[row].length; col++) {
                illnessRows[row][col] = -1;
            }
        }
        // firstIllnessPage keeps the index of the first 164 page, so a cursor position maps back to
        // an illnessRows row.
        firstIllnessPage = start;
        int idx = 0;
        // Only the first illnessCountPerLevel[currentLevel] types are listed. That table has 12
        // entries, so currentLevel must stay in 0..11.
        for (int type = 0; type < illnessCountPerLevel[currentLevel]; type++) {
            // With flaggedOnly set, types whose field 7 is 0 are skipped.
            if (flaggedOnly && illnessDayCounts[type][7] == 0) {
                continue;
            }
            int row = idx / illnessRows[0].length;
            int col = idx % illnessRows[0].length;
            illnessRows[row][col] = type;
            if (col == 0) {
                reportPages[start] = 164;
                start++;
                illnessPageCount++;
            }
            idx++;
        }
        return start;
    }

    static final void drawIllnessDetails() {
        int x = menuX;
        x += 32;
        int y = menuY + 89;
        GameScreen.textBuffer.setLength( 0 );
        GameScreen.textBuffer.append( labels[164][0] );
        GameScreen.drawText( font, x, y );
        y += 21;
        // This is valid only while the cursor is on a 164 page; pageIndex - firstIllnessPage picks
        // that page's row of illnessRows.
        for (int col = 0; col < illnessRows[pageIndex - firstIllnessPage].length; col++) {
            int illness;
            if ((illness = illnessRows[pageIndex - firstIllnessPage][col]) == -1) {
                y = BattleEngine.drawLines( messages[0x61], x, menuY + 159, 14 );
                y += 14;
            }
            else {
                int diagnosisObject = diagnosisRules[illness][1];
                int diagnosisLevel = diagnosisRules[illness][0];
                int treatmentObject = treatmentRules[illness][1];
                // The level is shown 1-based.
                int treatmentLevel = Stats.tiers[treatmentObject] + 1;
                int icon;
                if ((icon = illnessAnims[illness]) != -1) {
                    int iconKind = 3;
                    if (patientLooks[illness][0] == 1) {
                        iconKind = 5;
                    }
                    y = BattleEngine.drawPatientFigure( iconKind, icon, -1, y, -1, 0, true );
                }
                int rem;
                // Snap y up to the next 14-pixel line, measured from menuY+89. A remainder over 7
                // adds one more line. An offset of 33 goes to 42; an offset of 38 goes to 42 and
                // then to 56.
                if ((rem = (y - (menuY + 89)) % 14) != 0) {
                    y += 14 - rem;
                }
                if (rem > 7) {
                    y += 14;
                }
                GameScreen.textBuffer.setLength( 0 );
                GameScreen.textBuffer.append( labels[0x55][illness] );
                GameScreen.drawText( font, x, y );
                y += 14;
                GameScreen.textBuffer.setLength( 0 );
                GameScreen.textBuffer.append( messages[0x9D][0] );
                GameScreen.textBuffer.append( ':' );
                GameScreen.drawText( font, x, y );
                y += 14;
                GameScreen.textBuffer.setLength( 0 );
                // Diagnosis levels are 1-based here.
                GameScreen.textBuffer.append( labels[0xC1][diagnosisLevel - 1] );
                GameScreen.textBuffer.append( labels[Stats.nameIds[diagnosisObject]][0] );
                GameScreen.drawText( font, x, y );
                y += 14;
                GameScreen.textBuffer.setLength( 0 );
                GameScreen.textBuffer.append( messages[0x9E][0] );
                GameScreen.textBuffer.append( ':' );
                GameScreen.drawText( font, x, y );
                y += 14;
                if (diagnosedFlags[illness]) {
                    GameScreen.textBuffer.setLength( 0 );
                    GameScreen.textBuffer.append( labels[Stats.nameIds[treatmentObject]][0] );
                    GameScreen.textBuffer.append( '(' );
                    GameScreen.textBuffer.append( labels[0x8B][0] );
                    GameScreen.textBuffer.append( treatmentLevel );
                    GameScreen.textBuffer.append( ')' );
                    GameScreen.drawText( font, x, y );
                    y += 28;
                }
                else {
                    for (int line = 0; line < messages[ 0x33].length; line++) {
                        GameScreen.textBuffer.setLength( 0 );
                        GameScreen.textBuffer.append( messages[ 0x33][line] );
                        GameScreen.drawText( font, x, y );
                        y += 14;
                    }
                    y += 14;
                }
            }
        }
    }

    static final void drawDayReport() {
        int pageCount = reportPageCount;
        int inDiagnosis = inDiagnosisCount;
        int inTreatment = inTreatmentCount;
        int cured = curedToday;
        int lost = lostToday;
        if (gameState == 87) {
            // In state 87, lost is what remains of patientsToday, so cured + lost equals
            // patientsToday.
            lost = patientsToday - cured;
        }
        GameScreen.textBuffer.setLength( 0 );
        GameScreen.textBuffer.append( messages[ 0x25][0] );
        GameScreen.textBuffer.append( ' ' );
        GameScreen.textBuffer.append( dayNumber );
        BattleEngine.drawPageFrame( reportPages, pageCount );
        int x = menuX;
        x += 32;
        int rowY = menuY + 117;
        if (reportPages[pageIndex] == -1) {
            int y1 = menuY + 89;
            int mode = 0;
            // The mode is 1 when spending exceeds income, 2 when income exceeds spending, and 0
            // when they match.
            if (incomeToday < costsToday) {
                mode = 1;
            }
            if (incomeToday > costsToday) {
                mode = 2;
            }
            rowY = BattleEngine.drawTextLines( messages[ 0x65], mode, 1, x, y1, 180, 14 );
            rowY += 28;
            drawCharLabel( 0x66, currencySign, incomeToday, x, rowY );
            rowY += 28;
            drawCharLabel( 0x67, currencySign, costsToday, x, rowY );
            rowY += 28;
            drawCharLabel( 0x68, currencySign, money, x, rowY );
        }
        if (reportPages[pageIndex] == -2) {
            int y1 = menuY + 89;
            y1 = BattleEngine.drawLines( messages[ 0x8D], x, y1, 14 );
            BitmapFont.alignment = 2;
            GameScreen.textBuffer.setLength( 0 );
            GameScreen.textBuffer.append( patientsToday );
            GameScreen.drawText( font, menuX + 212, y1 );
            BitmapFont.alignment = 0;
            y1 += 28;
            messageBuffers[1].setLength( 0 );
            messageBuffers[1].append( cured );
            messageBuffers[1].append( '/' );
            messageBuffers[1].append( cured + lost );
            drawTextLine( messages[ 0x6C][0], x, y1 );
            y1 += 28;
            y1 = BattleEngine.drawLines( messages[ 0x8E], x, y1, 14 );
            BitmapFont.alignment = 2;
            GameScreen.textBuffer.setLength( 0 );
            GameScreen.textBuffer.append( lost );
            GameScreen.textBuffer.append( '/' );
            GameScreen.textBuffer.append( cured + lost );
            GameScreen.drawText( font, menuX + 212, y1 );
            BitmapFont.alignment = 0;
            y1 += 28;
            y1 = BattleEngine.drawLines( messages[ 0x95], x, y1, 14 );
            BitmapFont.alignment = 2;
            GameScreen.textBuffer.setLength( 0 );
            GameScreen.textBuffer.append( patientsWaiting );
            GameScreen.drawText( font, menuX + 212, y1 );
            BitmapFont.alignment = 0;
            y1 += 28;
            y1 = BattleEngine.drawLines( messages[ 0xA8], x, y1, 14 );
            BitmapFont.alignment = 2;
            GameScreen.textBuffer.setLength( 0 );
            GameScreen.textBuffer.append( inDiagnosis );
            GameScreen.drawText( font, menuX + 212, y1 );
            BitmapFont.alignment = 0;
            // Languages 4 and 5 use half the usual gap before the last line.
            if (languageIndex == 4 || languageIndex == 5) {
                y1 += 14;
            }
            if (languageIndex != 4 && languageIndex != 5) {
                y1 += 28;
            }
            rowY = BattleEngine.drawLines( messages[ 0xA9], x, y1, 14 );
            BitmapFont.alignment = 2;
            GameScreen.textBuffer.setLength( 0 );
            GameScreen.textBuffer.append( inTreatment );
            GameScreen.drawText( font, menuX + 212, rowY );
            BitmapFont.alignment = 0;
            rowY += 28;
        }
        if (reportPages[pageIndex] == 177) {
            drawSummary();
        }
        if (reportPages[pageIndex] == 0x98) {
            for (int col = 0; col < newIllnessRows[pageIndex - firstNewIllnessPage].length; col++) {
                final int illness;
                if ((illness = newIllnessRows[pageIndex - firstNewIllnessPage][col]) == -1) {
                    break;
                }
                GameScreen.textBuffer.setLength( 0 );
                GameScreen.textBuffer.append( labels[0x55][illness] );
                GameScreen.drawText( font, x, rowY );
                rowY += 14;
            }
        }
        if (reportPages[pageIndex] == 164) {
            drawIllnessDetails();
        }
        drawGraphPanel( x, rowY, reportPages );
        if (hasKeyFlag( 32772 ) && pageIndex > 0) {
            pageIndex--;
        }
        if (hasKeyFlag( 131080 ) && pageIndex < pageCount - 1) {
            pageIndex++;
        }
        int leftLabel = 28;
        // On the last page, confirm closes the summary; in state 87 it also restores the saved
        // state, starts the next day and saves it. On any other page, confirm moves to the next page.
        if (pageIndex == pageCount - 1) {
            leftLabel = 5;
            if (hasKeyFlag( 65584 )) {
                needsRedraw = true;
                if (gameState == 87) {
                    gameState = lastScreen;
                    resetState();
                    advanceDate();
                    countStaffWithProblems();
                    BattleEngine.resolveMeetings();
                    queueUnhappyStaffAlerts();
                    resetClock();
                    writeSave(0, "8bithospv14");
                }
            }
        }
        else if (hasKeyFlag( 65584 )) {
            pageIndex++;
        }
        drawButtonBar( leftLabel, -1 );
    }

    static final void settleFunds() {
        computeTotalSalaries();
        // Order matters. The income total is computed first, then pendingFees and that total are
        // applied. pendingFees is cleared so a later settlement cannot add it again.
        increaseFunds( pendingFees );
        reduceFunds( totalSalaries, false );
        pendingFees = 0;
    }

    static final int computeStaffSalary(int staff) {
        int role = staffRecords[staff][21];
        // The result is base plus rate times the amount by which fields 62 and 35 exceed the
        // role's roleProfiles value. Base 100, rate 5 and 12 against 10 give 110. Below the roleProfiles
        // value the result falls under the base.
        return roleWages[role][0] + roleWages[role][1] * (staffRecords[staff][62] + staffRecords[staff][35] - roleProfiles[role][2]);
    }

    static final void reduceFunds(int amount, boolean flag) {
        System.out.println( "reduceFunds: " + amount );
        money -= amount;
        costsToday += amount;
        // The unlock fires only when this call takes the balance from zero or more to below zero,
        // for example 300 minus 500. A balance that is already negative does not repeat it.
        if (money < 0 && money + amount >= 0) {
            tryTutorialStep( 0x1E );
        }
    }

    static final void increaseFunds(int amount) {
        System.out.println( "increaseFunds: " + amount );
        money += amount;
        incomeToday += amount;
        // This is checked on every call while the balance is 500000 or more, not just when it
        // first crosses.
        if (money >= 500000) {
            grantAward( 5 );
        }
    }

    static final void computeTotalSalaries() {
        totalSalaries = 0;
        amountsToday[4] = 0;
        // amountsToday[4] collects the total over all staff, and totalSalaries then takes that
        // total.
        for (int staff = 0; staff < staffTotal; staff++) {
            amountsToday[4] += computeStaffSalary( staff );
        }
        totalSalaries += amountsToday[4];
    }

    static final void armLitterClocks() {
        for (int floor = 0; floor < floorCount; floor++) {
            for (int room = 0; room < rooms[floor].length; room++) {
                rooms[floor][room][5] = 1;
            }
        }
    }

    /**
     * Searches rings of growing radius around (cx, cy) inside the room for a cell
     * with no object, staff member or patient and writes it to person[3..4].
     * If none is free, the least occupied cell seen is used instead.
     * Returns false only when no cell of the room was examined.
     */
    static final boolean findFreeSpot(int[] person, final int floor, final int room, final int cx, final int cy, final int width) {
        int radius = 0;
        int bestCount = -1;
        int bestX = -1;
        int bestY = -1;
        final int roomType = rooms[floor][room][0];
        final int minY = roomLayouts[roomType][3];										// top of room
        final int minX = roomLayouts[roomType][2];												// left of room
        // This is the rightmost column at which something width cells wide still fits in the room.
        final int maxX = roomLayouts[roomType][6] - 1 - roomLayouts[roomType][4] - (width - 1);						// right of room (last col)
        // This is the last row above the bottom margin. A buttonBarTop of 302 gives (302 - 62) /
        // 24 - 1 = 9.
        final int maxY = (buttonBarTop - 14 - 48) / 24 - 1;	// bottom of room
        while (true) {
            int left = cx - radius;
            int top = cy - radius;
            int right = cx + radius;
            int bottom = cy + radius;
            // Stop only when the ring lies past every side of the room, so every cell of the room
            // has been on some ring.
            if (left < minX && right > maxX && top < minY && bottom > maxY) {
                // Every exit clears fields 17 and 18 along with setting the position.
                if (bestCount >= 0) {
                    person[3] = bestX;		// use least occupied x,y
                    person[4] = bestY;
                    person[17] = 0;
                    person[18] = 0;
                    return true;
                }
                person[3] = cx;
                person[4] = cy;
                person[17] = 0;
                person[18] = 0;
                return false;
            }
            // clamp to room bounds
            if (left < minX) {
                left = minX;
            }
            if (right > maxX) {
                right = maxX;
            }
            if (top < minY) {
                top = minY;
            }
            if (bottom > maxY) {
                bottom = maxY;
            }
            for (int y = top; y <= bottom; y++) {
                for (int x = left; x <= right; x++) {
                    int count = 0;
                    if (GameScreen.abs( x - cx) == radius || GameScreen.abs( y - cy) == radius)// only cells on the current ring
                    {
                        // Objects cover half-open rectangles: one at x 2 that is 2 wide covers
                        // columns 2 and 3 only.
                        for (int slot = 0; slot < rooms[floor][room][1]; slot++) {
                            final int objectType = getObjectFieldAt(slot, 0, floor, room);
                            final int objectX = getObjectFieldAt(slot, 1, floor, room);
                            final int objectY = getObjectFieldAt(slot, 2, floor, room);
                            final int objectWidth = Stats.objectDefs[objectType][3];
                            final int objectHeight = Stats.objectDefs[objectType][4];

                            if (objectY <= y && (objectY + objectHeight) > y && objectX <= x && (objectX + objectWidth) > x) {
                                count++;
                            }
                        }
                        for (int staff = 0; staff < staffTotal; staff++) {
                            // Records are compared by reference, so the caller's own record never
                            // counts against its current cell.
                            if (staffRecords[staff] != person	&& staffRecords[staff][0] == floor && staffRecords[staff][1] == room
                                    && staffRecords[staff][3] == x && staffRecords[staff][4] == y) {
                                count++;
                            }
                        }
                        for (int patient = 0; patient < patientCount; patient++) {
                            if (patients[patient] != person && patients[patient][0] == floor && patients[patient][1] == room
                                    && patients[patient][3] == x && patients[patient][4] == y) {
                                count++;
                            }
                        }
                        if (count == 0) {
                            person[3] = x;
                            person[4] = y;
                            person[17] = 0;
                            person[18] = 0;
                            return true;
                        }
                        if (bestCount == -1 || count < bestCount) {
                            bestCount = count;
                            bestX = x;
                            bestY = y;
                        }
                    }
                }
            }

            radius++;
        }
    }

    /**
     * Adds an entry for the given patientLooks row to leavingPatients if fewer than three are queued.
     */
    static final boolean addLeavingPatient(int illness) {
        int level;
        // leavingPatients has 3 rows, and leavingCount counts the rows in use; updateStaffAndProblems sets
        // it back to 0.
        if (leavingCount < 3) {
            if ((level = patientLooks[illness][1]) == 0) {
                int kind = patientLooks[illness][0];
                // level is 0 here, so the value is 643, or 385 when kind is 0.
                leavingPatients[leavingCount][4 ] = 5 * 128 + (2 + level) + 1;
                if (kind == 0) {
                    leavingPatients[leavingCount][4 ] = 0x180 + (0 + level) + 1;
                }
                leavingPatients[leavingCount][0] = 0;
                leavingPatients[leavingCount][1] = 6;
                leavingPatients[leavingCount][2] = 0;
                leavingPatients[leavingCount][3] = 0;
                leavingPatients[leavingCount][5] = 1;
                leavingPatients[leavingCount][6] = 0;
                leavingCount++;
                return true;
            }
        }
        return false;
    }


    /**
     * Called by MILEENTRY.destroyApp. Ends the run loop as state 4 does and, while sound is on,
     * stops the looping menu track as switchMusic does on leaving the menus. The game saves at its
     * own points during play, so nothing is written here.
     */
    static final void shutdown() {
        if (GameScreen.soundEnabled)
            BattleEngine.stopMusic(0);
        GameScreen.stateChangePending = true;
        GameScreen.quit = true;
    }

    static int helpPage = 0;
    static int helpPageRow = 0;
    static boolean peaceMode = false;
    static int peaceTurns = 0;
    static int[][] candidateSprites = null;
    static int[][] roleEquipment = null;
    static int[][] roomsByType = new int[10][32];
    static int hiredRole1 = 0;
    static int hiredRole3 = 0;
    static int hiredRole4 = 0;
    static int extraRolesUnlocked = 0;
    static boolean updateEnabled = true;
    static boolean drawEnabled = true;
    static int ownedFlags = 0;
    static int unlockedFlags = 0;
    static int trainingsStarted = 0;
    static int[][] costTable = null;
    static int viewCamY = -1;
    static int camOffset = 0;

    static final void addScore(int points) {
        totalScore += points;
        updateScoreAndDifficulty(false);
    }

    static final void spendPoints(int points) {
        trainingPointsSpent += points;
    }

    static final void releaseBuffers() {
        roomMap = null;
        System.gc();
    }

    static final void loadRoom(int type, int floor, int room) {
        if (roomMap == null) {
            roomMap = new int[542];
        }
        currentFloor = -1;
        BattleEngine.enterRoom(floor, room, false);
        redrawRoom();
    }

    static final void focusOnStaff(int staff) {
        focusedStaff = staff;
    }
}
