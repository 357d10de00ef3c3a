package MILE;

final class GameEngine {
    /**
     * Computed once at class load; later changes to the screen height do not update it.
     */
    static final int halfScreenHeight = GameScreen.screenHeight >> 1;
    static int[] budgetLimits = null;
    static int[] bufferA = null;
    static int[] bufferB = null;
    static int[] problemTypes = null;
    static final int[] angleOffsets = { -200, -160, 0, 100, 200 };
    static final int[] directionOffsets = { -2, 0, 2, 3, 4 };
    static BitmapFont cursorSprite = null;
    static BitmapFont font = null;
    static BitmapFont[] fonts = null;
    static int[] freeSlots = null;
    static int frameCounter = 0;
    static boolean optionsLoaded;
    static String[][] labels = null;
    static String[][] messages = null;
    static char keyChar;
    static int currentPage = 0;
    static Texture[][] menuItems2 = {
        null, null, null, null, null
    };
    static int[] statCounts = new int[10];
    static int menuPage;
    static int[] bedOrder = null;
    static int[][][] cardData = null;
    static int[] bitBuffer = new int[32];
    static int selectedCard;
    static String[][] labelTable = null;
    static int[] cardIds = null;
    static int[] cardValues = null;
    static int cardCount = 0;
    static int cardIndex = 0;
    static int[][] mapGrid = null;
    static int[][] pathGrid = null;
    static int[][] costGrid = null;
    static int seedLow = 1073740882;
    static int seedMid = 6307842;
    static int seedHigh = 1067433557;
    static int[][][] pathTable = null;
    static int pathCount = 0;
    static int[][][] layerData = null;
    static int layerCount = 0;
    static int activeLayer = 0;
    static int layerBackground = 0;
    static int layerFloor = 1;
    static int layerWalls = 2;
    static int layerObjects = 3;
    static int layerPeople = 4;
    static int layerEffects = 5;
    static int layerOverlay = 6;
    static int[][][] spriteFrames = null;
    static int[] frameIndices = null;
    static int[] frameDelays = null;
    static int[][] animFrames = null;
    static int[][] animOffsets = null;
    static int[][] animTimers = null;
    static int[][] animStates = null;
    static int[][][] tileSets = null;
    static int[][] tileMap = null;
    static final int[] priceTiers = { 0, 100, 50000 };
    static int balance = 0;
    static int income = 0;
    static int expenses = 0;
    static int profit = 0;
    static int[][] weeklyStats = new int[3][7];
    static int dayOfWeek;
    static int selectedBuilding = -1;
    static int buildingCount = 0;
    static int[][] buildings = null;
    static int reputation = 0;
    static int staffCount = 0;
    static int patientsTreated = 0;
    static int patientsLost = 0;
    static int visitorCount = 0;
    static final int[] unlockLevels = { 1, 4, 5, 9, 12, 15, 18, 21, 24, 27, 29, 32 };
    static int currentLevel = 0;
    static final int[] levelTargets = { 5000, 10000, 20000, 40000, 50000, 60000, 70000, 80000, 90000, 100000, 110000 };
    static final int[] levelDifficulty = { 0, 0, 0, 1, 1, 1, 1, 1, 2, 2, 3, 3 };
    static final int[] debtLimits = { -10000, -10000, -10000, -10000, -10000, -20000, -20000, -20000, -20000, -30000, -30000,
            -40000, -40000 };
    static int debt = 0;
    static int[] staffIds = null;
    static int[][] staffData = null;
    static int[][] staffSchedule = null;
    static int[][] staffPositions = null;
    static int[] patientQueue = null;
    static int[] patientStates = null;
    static int[] patientTimers = null;
    static int queueHead = 0;
    static int queueTail = 0;
    static int queueSize = 0;
    static int waitTime = 0;
    static int cureRate = 0;
    static int deathCount = 0;
    static int cleanliness = 0;
    static int comfort = 0;
    static int hygiene = 0;
    static int satisfaction = 0;
    static int staffMorale = 0;
    static int salaryTotal = 0;
    static int upkeepTotal = 0;
    static int loanAmount = 0;
    static int interestRate = 0;
    static int taxRate = 0;
    static int bonusAmount = 0;
    static int penaltyAmount = 0;
    static int researchPoints = 0;
    static int researchLevel = 0;
    static int researchTarget = -1;
    static int researchProgress = 0;
    static int researchCost = 0;
    static final int[] loanOptions = { 10000, 25000 };
    static final int[] salaryLevels = { 10, 20, 40, 60 };
    static final int[] upgradeCosts = { 0, 15000, 30000, 50000 };
    static int upgradeLevel = 0;
    static int[][] upgradeTable = null;
    static int eventTimer = 0;
    static int celebrityTimerState = -1;
    static boolean paused = false;
    static int pauseTimer = 0;
    static int scrollX = 0;
    static int scrollY = 0;
    static long lastTickTime = -1L;
    static long startTime = -1L;
    static final int[] backgroundColors = { -1, -1, -16777216 };
    static boolean slidingIn = false;
    static boolean slideInPending = false;
    static boolean slidingOut = false;
    static int slideOffset = 0;
    static int cursor = 0;
    static boolean slidingBack = false;
    static boolean slidingHalf = false;
    static int animX2 = -1;
    static int animY2 = -1;
    static boolean overlayVisible = false;
    static int overlayIndex = -1;
    static int overlayTimer = 0;
    static int overlayFrame = 0;
    static final int[] overlayItems = new int[20];
    static int hoverIndex = -1;
    static int levelTime = 0;
    static int timeElapsed = 0;
    static int timeScale = 0;
    static int clockHour = 0;
    static int clockMinute = 0;
    static int clockDay = 0;
    static int bottomMargin = 0;
    static int[][][] routes = null;
    static int[] routeSelections = null;
    static int[][] routeCache = null;
    static int routeDepth = 0;
    static int routeCursor = 0;
    static final int[] routeStack = new int[10];
    static int[][] menuData = null;
    static final int[] hourlyIncome = new int[24];
    static final int[] hourlyExpenses = new int[24];
    static final int[] itemCounts = new int[68];
    static int languageIndex = 0;
    static boolean languageMenuOpen = false;
    // Each language name is followed by its confirm word.
    static String[] languageNames = { "ENGLISH", "OK", "FRAN\u00c7AIS", "OUI", "ITALIANO", "S\u00cc", "DEUTSCH", "JA",
            "ESPA\u00d1OL", "S\u00cd", "PORTUGU\u00caS", "SIM" };
    /**
     * Same order and count as the pairs in languageNames above.
     */
    static String[] languageCodes = { "en", "fr", "it", "de", "es", "po" };
    static String languageCode = null;
    static int selectedEntry = -1;
    static final int[][] shortcutKeys = { { 17, 171 }, { 13, 170 }, { 182, 172 } };
    static String[][] helpTexts = null;
    static int textX = 0;
    static int textY = 0;
    static int textWidth = 0;
    static int textHeight = 0;
    static int textLine = 0;
    static int textLines = 0;
    static int textScroll = 0;
    static int textSpeed = 0;
    static int textTimer = 0;
    static int popupX = 0;
    static int popupY = 0;
    static int popupWidth = 0;
    static int popupHeight = 0;
    static int popupTimer = 0;
    static int popupType = 0;
    static int popupValue = 0;
    static int dialogX = 0;
    static int dialogY = 0;
    static int dialogWidth = 0;
    static int dialogHeight = 0;
    static int dialogResult = 0;
    static int[] highScores = null;
    static int graphX = 0;
    static int graphY = 0;
    static int graphWidth = 0;
    static int graphHeight = 0;
    static int graphMin = 0;
    static int graphMax = 0;
    static int graphStep = 0;
    static int zoomLevel = 1;
    static int zoomTarget = 1;
    static int cameraX = 0;
    static int cameraY = 0;
    static int gameSpeed = 1;
    static boolean fastForward = false;
    static int tickDelay = 0;
    static int tickAccumulator = 0;
    static int dayCounter = 0;
    static int weekCounter = 0;
    static int monthCounter = 0;
    static int[] monthlyIncome = new int[12];
    static int[] monthlyExpenses = new int[12];
    static int incomeTotal = 0;
    static int expenseTotal = 0;
    static final int[] roomCosts = new int[32];
    static final int[] roomValues = new int[32];
    static final int[] awardProgress = new int[6];
    static final int[] awardTargets = new int[6];
    static final int[] awardMenus = { 160, 161, 160, 138, 162, 100 };
    static boolean awardShown = false;
    static boolean awardPending = false;
    static int awardIndex = 0;
    static int awardTimer = 0;
    static int awardX = 0;
    static int awardY = 0;
    static int[] awardList = null;
    static boolean[] unlockedItems = new boolean[10];
    static final int[] goalValues = { 38980, 50000 };
    static int goalProgress;
    static int goalTarget;
    static boolean alarmActive = false;
    static boolean alarmAcknowledged = false;
    static boolean panelLocked = false;
    static boolean slideReset = false;
    static int selectedItem = -1;
    static int itemCount = 0;
    static int selectedCategory = 0;
    static int categoryCount = 0;
    static int selectedAction = 0;
    static int actionTimer = 0;
    static int actionStep = 0;
    static int actionTarget = 0;
    static int actionCost = 0;
    static int actionCount = 0;
    static int actionResult = 0;
    static int listOffset = 0;
    static int listSize = 0;
    static int listScroll = 0;
    static int listMax = 0;
    static StringBuffer[] messageBuffers = new StringBuffer[2];
    static boolean tutorialActive = true;
    static final boolean[] messageVisible = new boolean[2];
    static final int[][] messageLayouts = { { 1, 9, 0, 159 }, { 1, 20, 30, 44 } };
    static final boolean[] messageDirty = new boolean[2];
    static final int[] iconIds = { 171, 164, 165, 160, 161, 163, 166, 86, 88, 162, 90, 92, 94, 55, 57, 59, -1, 63, 65, 67,
            69, 71, 49, 6, 175, 176, 177, 180, 73, 70, 40, 75 };
    static boolean[] iconVisible = null;
    static boolean[] iconBlinking = null;
    static int iconIndex = 0;
    static int iconTimer = 0;
    static int iconFrame = 0;
    static int eventInterval = 600;
    static int eventCountdown = 0;
    static int eventType = 0;
    static int eventTarget = 0;
    static int eventValue = 0;
    static int eventX = 0;
    static int eventY = 0;
    static int eventDuration = 0;
    static int eventCooldown = 0;
    static int eventChance = 0;
    static int eventCount = 0;
    static int eventFlags = 0;
    static int eventResult = 0;
    static boolean[] goalsReached = new boolean[10];
    static final int[] goalRewards = { 100, 200, 3000, 3000, 5000, 5000, 3000, 5000, 3000, 10000 };
    static final int[] goalIcons = { 126, 125, 143, 107 };
    static int menuX = 0;
    static int menuY = 0;
    static int menuWidth = 0;
    static int[] menuEntries = null;
    static int[][] animTable2 = null;
    static int animIndex = 0;
    static int animFrame = 0;
    static int[][] spriteRows = null;
    static boolean[] rowVisible = new boolean[32];
    static int rowCount = 0;
    static int rowStart = 0;
    static int rowEnd = 0;
    static final int[] softKeyLabels = { -1, -1 };
    static final int[] singleSoftKey = { -1 };
    static final int[] softKeySet = { 128, 131, -1, -1, -1, -1, -1, -1 };
    static int softKeyState = 0;
    static int[][] itemSlots = null;
    static int slotIndex = 0;
    static int slotCount = 0;
    static int slotSelected = -1;
    static int slotX = 0;
    static int slotY = 0;
    static int[][] eventQueue = null;
    static int inputDelay = 60;
    static int queueLength;
    static boolean queueBusy = false;
    static int queueRead = 0;
    static int queueWrite = 0;
    static int[] queueTypes = null;
    static int[] queueValues = null;
    static int homeRouteIndex = -1;
    static int homeRouteMask = -1;
    public static boolean isRunning = false;
    static int touchX = -1;
    static int touchY = -1;
    static boolean touchActive = false;
    static boolean touchReleased = false;
    static int touchTimer = 0;
    static int[] touchHistory = new int[8];

    // Top of the content area between the panel's header and footer sprites.
    static final int menuContentTop() {
        int freeHeight = GameScreen.screenHeight - menuItems2[4][4].height - menuItems2[4][2].height;
        // The shift binds after the subtraction, centring the body sprite in the free space. With
        // screen 320, header 40 and footer 30, the free space is 250; a 200-high body then starts
        // at 40 + (50 >> 1) = 65.
        return menuItems2[4][4].height + (freeHeight - menuItems2[4][1].height >> 1);
    }

    static final void drawLanguageMenu() {
        BitmapFont.drawMode = 1;
        if (inputDelay < 30) {
            inputDelay++;
        }
        drawSlideIn(30);
        selectFont(6);
        int top = menuContentTop();
        int areaHeight;
        // Six rows, one per language pair, inside the body height less a 12-pixel margin. A body
        // of 180 gives (180 - 12) / 6 = 28 per row.
        int rowHeight = ((areaHeight = menuItems2[4][1].height) - 12) / 6;
        // Centres the block of rows. With 180 and 28, the leftover 12 puts the first row 6 below
        // the content top.
        int firstRowY = top + (areaHeight - rowHeight * 6 >> 1);
        int index = 0;
        int y = firstRowY;
        // languageNames holds name and confirm-word pairs, so half its length is the number of
        // languages.
        while (index < languageNames.length >> 1) {
            GameScreen.textBuffer.setLength(0);
            GameScreen.textBuffer.append(languageNames[index << 1]);
            GameScreen.drawText(font, 120, y);
            if (index == languageIndex) {
                Engine.drawSelectionArrow(1, 0, 15, y + (font.lineHeight - 2 >> 1));
                Engine.drawSelectionArrow(0, 1, 225, y + (font.lineHeight - 2 >> 1));
            }
            index++;
            y += rowHeight;
        }
        if (languageIndex >= 0) {
            selectFont(1);
            GameScreen.textBuffer.setLength(0);
            // The odd slot of the pair is the confirm word shown at the bottom left.
            GameScreen.textBuffer.append(languageNames[(languageIndex << 1) + 1]);
            BitmapFont.drawMode = 0;
            GameScreen.drawText(font, 10, GameScreen.screenHeight - 1 - font.lineHeight);
        }
        // Keys are ignored until inputDelay reaches 30. It starts at 60 and only counts up while
        // below 30, so the wait applies only after something lowers it.
        if (inputDelay >= 30) {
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
                Engine.reloadTexts();
            }
        }
    }

    /**
     * Linear scan matching the state stored in each menu's header row. Returns -1 when no menu has
     * that state. Every slot is dereferenced, so the leading null slots must hold menus before
     * this runs.
     */
    static final int findRoute(int state) {
        for (int index = 0; index < routes.length; index++) {
            if (routes[index][0][1] == state) {
                return index;
            }
        }
        return -1;
    }

    static final void initRoutes() {
        // Each menu starts with a header row whose second value is its state, followed by its entries.
        routes = new int[][][]{null, null, null, null, null,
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
        // -1 after initRoutes, so that call must come first.
        routeSelections = new int[routes.length];
        addRouteEntry(0, 25, 101, 21, 2, 1);
        // Overrides the fifth header value of the first menu after its entry is added.
        routes[0][0][4] = 0;
        addRouteEntry(3, 31, 105, 30, 2, 1);
        addRouteEntry(5, 176, 137, 68, 3, 1);
        addRouteEntry(4, 36, 134, 23, 2, 1);
        addRouteEntry(1, 36, 106, 30, 2, 1);
        addRouteEntry(2, -1, 131, 22, 2, 1);
        homeRouteIndex = findRoute(100);
        // The shift binds after the subtraction, so this sets one bit per entry row below the
        // header. The state-100 menu as listed has a header and seven entries, so its mask is (1
        // << 7) - 1 = 127. A state-100 menu must exist, or findRoute returns -1 and the index
        // fails.
        homeRouteMask = (1 << routes[homeRouteIndex].length - 1) - 1;
    }

    static final void initGame() {
        // Two categories: 32 eight-value cards, then a single card.
        cardData = new int[][][]{ new int[32][8], { { 9, 0, 0, 0, 0, 0, 0 } } };

        Engine.resetTables();
        System.gc();
        GameScreen.soundEnabled = false;
        Engine.loadLayout();
        for (int n = 0; n < messageBuffers.length; n++) {
            messageBuffers[n] = new StringBuffer();
        }

        Engine.eventTable = new int[500][3];
        menuData = new int[10][23];
        spriteRows = new int[32][1];
        animTable2 = new int[5][7];
        itemSlots = new int[12][3];
        eventQueue = new int[10][10];
        Engine.soundHandles = new int[10];
        Engine.logBuffers = new StringBuffer[20];
        for (int n = 0; n < Engine.logBuffers.length; n++) {
            Engine.logBuffers[n] = new StringBuffer();
        }

        initRoutes();
        bottomMargin = GameScreen.screenHeight - Layout.layoutTable[1][3];
        GameScreen.frameRate = 15;
        languageCode = "efigsp";
        fonts = new BitmapFont[6];
        freeSlots = new int[6];
        fonts[0] = loadImage("/ak");
        fonts[1] = loadImage("/am");
        fonts[2] = loadImage("/an");
        fonts[3] = loadImage("/al");
        fonts[4] = loadImage("/ao");
        fonts[5] = loadImage("/ap");
        freeSlots[0] = 1;
        freeSlots[1] = 0;
        freeSlots[2] = 1;
        freeSlots[3] = 1;
        freeSlots[4] = 1;
        freeSlots[5] = 1;
        keyChar = '$';
        languageMenuOpen = false;
        levelTime = Layout.layoutTable[7][3];
        initOptions();

        // Runs after initOptions, so every menu starts with no selection.
        for (int n = 0; n < routeSelections.length; n++) {
            routeSelections[n] = -1;
        }

        resetCursor();
        setLoadedResources(61, true);
        changeState(1);

        // labelTable mirrors the shape of cardData at this point, one string slot per card.
        labelTable = new String[cardData.length][0];
        for (int i = 0; i < cardData.length; i++) {
            labelTable[i] = new String[cardData[i].length];
        }
        System.gc();
    }

    static final void handleStateChange() {
        switch (celebrityTimerState) {
        case 83:
            unloadResources(60);
            setLoadedResources(18, false);
            break;
        case 140:
            unloadResources(currentPage);
            setLoadedResources(60, false);
            break;
        case 30:
            unloadResources(60);
            setLoadedResources(18, false);
            break;
        case 3:
            // The tutorial flag is set before resetGame runs, so the reset sees the player's
            // choice.
            tutorialActive = cursor == 0;
            resetGame(1);
            changeState(30);
            break;
        case 2:
            resetGame(2);
            changeState(30);
            break;
        case 161:
        case 162:
            // Skips the unload when page 60 is already the current one; the high score list is
            // dropped only on that path.
            if (currentPage != 60) {
                unloadResources(currentPage);
                setLoadedResources(60, false);
                highScores = null;
                System.gc();
            }
            break;
        case 7:
            unloadResources(currentPage);
            setLoadedResources(60, false);
            break;
        case 12:
            unloadResources(currentPage);
            setLoadedResources(60, false);
            revertState();
            break;
        default:
            // Any other state from 30 to 159 repositions the menu and clips drawing to the
            // 240-wide screen.
            if (celebrityTimerState >= 30 && celebrityTimerState < 160 && celebrityTimerState != 140) {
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
        if (slidingIn || slidingOut) {
            if (celebrityTimerState >= 170) {
                drawSlideIn(30);
            }
        }

        if (celebrityTimerState >= 170) {
            drawSelectedHelp();
            return true;
        } else if (celebrityTimerState >= 160) {
            try {
                // Exceptions from the 160-169 menu states are swallowed so the frame still counts
                // as handled. The 140-149 call below has no such guard.
                updateMenu();
            } catch (Exception ignored) {
            }
            return true;
        } else if (celebrityTimerState < 30) {
            return false;
        } else {
            if (celebrityTimerState >= 140 && celebrityTimerState < 150) {
                if (slidingIn) {
                    drawSlideIn(30);
                }

                updateMenu();
                return true;
            }

            if (celebrityTimerState >= 100) {
                if (slidingIn) {
                    slideReset = true;
                    renderFrame(true);
                }

                layoutPageEntries(0);
            } else if (celebrityTimerState < 80) {
                // Releases at most one queued handle per frame, and only when nothing is loading.
                // The rest are shifted left so the oldest stays at slot 0.
                if (Engine.pendingLoads <= 0 && Engine.handleCount > 0) {
                    Engine.releaseHandle(Engine.soundHandles[0]);
                    Engine.handleCount -= 1;
                    if (Engine.handleCount > 0) {
                        System.arraycopy(Engine.soundHandles, 1, Engine.soundHandles, 0, Engine.handleCount);
                    }
                }

                // While loads are pending, a loading overlay is drawn and true is returned so the
                // state switch in updateFrame is skipped. The second check lets the frame that
                // finishes loading fall through.
                if (Engine.pendingLoads > 0) {
                    renderFrame(true);
                    setAnimation(5, -1);
                    Engine.flush();
                    drawOverlay(animX2, animY2);
                    if (Engine.pendingLoads > 0) {
                        return true;
                    }

                    return false;
                }

                // Only states 50 to 79 pass true.
                renderFrame(celebrityTimerState >= 50);
            }

           return false;
        }
    }

    static final void handlePressAnyKey() {
        int pressed = 0;
        drawSlideIn(30);
        selectFont(6);
        // Without labels, a plain text prompt accepts any key. Otherwise only the key flag 64
        // counts.
        if (labels == null) {
            int top = menuContentTop();
            int lineHeight = menuItems2[4][1].height;
            GameScreen.textBuffer.setLength(0);
            GameScreen.textBuffer.append("PRESS ANY KEY");
            BitmapFont.drawMode = 1;
            GameScreen.drawText(font, 120, top + (lineHeight >> 1));
            if (GameScreen.pressedKeys != 0) {
                pressed = 1;
            }
        } else {
            drawCursorAt(9);
            drawSoftKeys(-1, 80);
            if (hasKeyFlag(64)) {
                pressed = 1;
            }
        }

        if (pressed != 0) {
           isRunning = false;
            // The press is cleared so it does not carry into the next state. State 12 is set
            // directly rather than through changeState.
            GameScreen.pressedKeys = 0;
           celebrityTimerState = 12;
            GameScreen.frameDone = true;
        }
    }

    static final void updateFrame() {
        if (celebrityTimerState < 0) {
            return;
        }

        // The language menu replaces every screen except state 7 while it is open.
        if (celebrityTimerState != 7 && languageMenuOpen) {
            drawLanguageMenu();
            return;
        }

        GameScreen.resetBudget();
        animX2 = -1;
        animY2 = -1;
        // Overlay position and visibility are cleared each frame, so only a state that sets them
        // this frame gets drawn at the end.
        overlayVisible = false;

        switch (celebrityTimerState) {
        case 8:
        case 9:
            // States 8 and 9 draw only the timer bar, skipping the slide and screen updates.
            drawTimerBar();
            return;
        default:
            // A pending slide-in only becomes active at the start of the next frame.
            if (slideInPending) {
                slidingIn = true;
                slideInPending = false;
            }

            if (updateCurrentScreen()) {
                return;
            }

            switch (celebrityTimerState) {
            case 1:
                updateTimer();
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
                handlePressAnyKey();
                break;
            case 20:
                Engine.openOptions();
                break;
            case 21:
                Engine.openHelp();
                break;
            case 84:
               drawSlotMenu();
               break;
            case 4:
                GameScreen.frameDone = true;
                GameScreen.quit = true;
                break;
            case 80:
                Engine.openScores();
                break;
            case 82:
                Engine.openSettings();
                break;
            case 88:
                Engine.openSaveMenu();
                break;
            case 94:
                Engine.openQuitPrompt();
                break;
            case 90:
                handleKeys();
                break;
            case 34:
                loadScores();
                break;
            case 81:
                loadMap(true);
                break;
            case 83:
                Engine.loadProgress();
                break;
            case 24:
                Engine.loadSave();
                break;
            case 50:
                // cursor is absolute and listOffset is the scroll of the list, so the difference
                // indexes the visible page. cursor must not be below listOffset.
                applyCard(selectedCategory, menuData[menuPage][cursor - listOffset], true);
                changeState(30);
                break;
            case 51:
                applyCard(0, 0, false);
                changeState(30);
                break;
            case 54:
                processTurn(selectedAction, selectedCategory, menuData[menuPage][cursor - listOffset]);
                changeState(30);
                break;
            case 53:
                processTurn(selectedAction, 0, 0);
                changeState(30);
                break;
            case 76:
                applyCard(0, 0, true);
                changeState(30);
                break;
            case 59:
            case 61:
                // State 59 looks for kind 2 and state 61 for kind 1.
                activateItem(celebrityTimerState == 59 ? 2 : 1);
                break;
            case 87:
                drawSummaryScreen();
                break;
            case 89:
               drawArrows();
               break;
            case 91:
                drawMenuPanel();
                break;
            case 95:
                drawStatPage();
                break;
            default:
               break;
            }

            if (overlayVisible) {
                drawOverlay(animX2, animY2);
               drawGrid();
            }
            return;
        }
    }

    /**
     * Applies only the first card in the selected category whose kind matches and whose second
     * value is zero or below. The sound plays even if no card matched.
     */
    static final void activateItem(int kind) {
        for (int i = 0; i < cardData[selectedCategory].length; i++) {
            if (cardData[selectedCategory][i][0] == kind && cardData[selectedCategory][i][1] <= 0) {
                applyCard(selectedCategory, i, false);
                refreshLabels();
                break;
            }
        }

        playSfxSet();
    }
}
