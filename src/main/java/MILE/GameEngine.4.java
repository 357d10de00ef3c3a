package MILE;

final class GameEngine {
    static int[] indexTable = null;
    static int[] valueTable = null;
    static final int[] STEP_OFFSETS = {-2, 0, 2, 3, 4};
    static BitmapFont font = null;
    static boolean featureUnlocked;
    static String[][] texts = (String[][]) null;
    static String[][] extraTexts = (String[][]) null;
    static char currencySymbol;
    static int pendingValue = 0;
    static Sprite[][] sprites = {null, null, null, null, null};
    static int[] categoryCounts = new int[10];
    static int selectedCategory;
    static int[] spareList = null;
    /**
     * Per room and slot: [0] slot type and [1] the number of 12-value records in slotItems.
     */
    static int[][][] slotInfo = (int[][][]) null;
    static int[] scratchBuffer = new int[32];
    static int[] auxValues = null;
    static int[] categoryLabels = null;
    static int[][] layoutTable = (int[][]) null;
    static int[][] itemsByType = (int[][]) null;
    static int markerValue = 6307842;
    static int statusLevel = 0;
    // Per room and slot: records of 12 values for each placed item.
    static int[][][] slotItems = (int[][][]) null;
    static int selectedLevel = 0;
    static int spareIndex = 0;
    static int minimumValue = 1;
    static int defaultMode = 2;
    static int[] memberFlags = null;
    static int[][] memberStats = (int[][]) null;
    static int[][][] memberHistory = (int[][][]) null;
    static int timer = 0;
    static int delay = 0;
    static int phase = 0;
    static int memberCount = 0;
    static int mode;
    static int lastChoice = -1;
    static int rank = 0;
    static final int[] RANK_LIMITS = {0, 0, 0, 1, 1, 1, 1, 1, 2, 2, 3, 3};
    /**
     * How far money may fall below zero for each rank; nextItemLevel and buildItemMenu add it to
     * the budget.
     */
    static final int[] CREDIT_LIMITS = {-10000, -10000, -10000, -10000, -10000, -20000, -20000, -20000, -20000, -30000, -30000,
            -40000, -40000};
    static int screenIndex = 0;
    static int currentMenu = -1;
    static boolean refreshNeeded = false;
    static boolean menuDirty = false;
    static int menuCursor = 0;
    static boolean restoreCursor = false;
    static int menuIndex = -1;
    static int menuFirst = 0;
    static int menuLast = 0;
    static int itemHeight = 0;
    static int menuContentWidth = 0;
    static int menuWidth = 0;
    static int titleWidth = 0;
    static int menuX = 0;
    static int menuBottom = 0;
    // Row 0 of each menu is its header: [0] title text, [2] first entry, [3] last entry,
    // [4] bit mask of disabled entries. Other rows hold [0] text and [1] action.
    static int[][][] menus = (int[][][]) null;
    static int[] savedCursors = null;
    static final int[] rowCategories = new int[10];
    static int[][] categorySlots = (int[][]) null;
    static final int[] rowItems = new int[24];
    static final int[] rowLevels = new int[24];
    static final int[] memberOrder = new int[68];
    static int gameMode = 0;
    static boolean busy = false;
    static int scrollCol = 0;
    static int scrollRow = 0;
    static int mapOriginX = 0;
    static int mapOriginY = 0;
    static int cursorCol = 0;
    static int cursorRow = 0;
    static int money = 0;
    static int currentRoom = 0;
    static int pendingRoom = 0;
    static int currentSlot = 0;
    static int listOffset = 0;
    static int listScroll = 0;
    static int menuContext = 0;
    static boolean tutorialActive = true;
    static final boolean[] optionFlags = new boolean[2];
    static boolean[] tutorialSteps = null;
    static int availableCount = 0;
    static int tutorialBranch = 0;
    static int resourceCount = 0;
    static int activeMenu = -1;

    static final void appendMoneyInfo(int menuId) {
        if (menuId == 105 || menuId == 104) {
            // Only menus 104 and 105 get the money suffix; game modes 1, 4 and 5 leave out the
            // label.
            GameCanvas.textBuffer.append(" (");
            if (gameMode != 1 && gameMode != 5 && gameMode != 4) {
                GameCanvas.textBuffer.append(texts[37][0]);
                GameCanvas.textBuffer.append(": ");
            }
            GameCanvas.textBuffer.append(currencySymbol);
            GameCanvas.textBuffer.append(money);
            GameCanvas.textBuffer.append(')');
        }
    }

    static final void updateMenu(int style) {
        int unusedRow = 0;
        int unusedColumn = 0;
        BitmapFont.spacing = 0;
        int backAction = getBackAction();
        menuFirst = menus[menuIndex][0][2];
        menuLast = menus[menuIndex][0][3];
        // -1 in the header means the list runs to the last row of the table.
        if (menuLast == -1) {
            menuLast = menus[menuIndex].length - 2;
        }
        if (menuCursor < menuFirst) {
            if (menuCursor == -1) {
                menuDirty = true;
            }
            menuCursor = menuFirst;
        }
        // Entries are shown in pages of eight.
        int pageFirst = menuFirst + (menuCursor - menuFirst) / 8 * 8;
        int pageLast = pageFirst + 8 - 1;
        if (pageLast > menuLast) {
            pageLast = menuLast;
        }
        int pageSize = pageLast - pageFirst + 1;
        if (restoreCursor) {
            menuCursor = savedCursors[menuIndex];
            restoreCursor = false;
            menuDirty = true;
        }
        // Forces a full redraw twice in every 16 frames, on frames 0 and 8.
        int frame = GameCanvas.frameCounter & 0xf;
        if (frame == 0 || frame == 8) {
            menuDirty = true;
        }
        if (menuDirty) {
            if (menuIndex != -1) {
                int rowHeight = itemHeight + 0;
                int top = 0;
                if (style == 0) {
                    // Style 0 puts the bottom of the page on menuBottom; style 1 centres it
                    // vertically further down.
                    top = menuBottom - rowHeight * pageSize;
                }
                // The false pass runs before menuContentWidth is read below for the width.
                drawMenuItems(false, top, rowHeight, style, pageFirst, pageLast);
                if (style == 1) {
                    top = GameCanvas.height - rowHeight * pageSize >> 1;
                }
                top -= 3;
                selectFont(3);
                int titleText = menus[menuIndex][0][0];
                GameCanvas.textBuffer.setLength(0);
                GameCanvas.textBuffer.append(texts[titleText][0]);
                appendMoneyInfo(currentMenu);
                titleWidth = GameCanvas.measureText(font) + 10;
                menuWidth = menuContentWidth + Layout.metrics[7][2] + 8;
                if (menuWidth < titleWidth + 5) {
                    menuContentWidth += titleWidth + 5 - menuWidth;
                    menuWidth = titleWidth + 5;
                }
                if (style == 0) {
                    menuX = 1;
                    if (currentMenu >= 150) {
                        // Place the menu next to the selected map cell.
                        menuX = mapOriginX + (cursorCol - scrollCol) * 24;
                        if (menuX > titleWidth) {
                            menuX -= menuWidth;
                        } else if (menuX + 24 + titleWidth < 240) {
                            menuX += 24;
                        } else {
                            menuX += 12 - (titleWidth >> 1);
                        }
                        if (menuX < 0) {
                            menuX = 0;
                        }
                        int cellTop = mapOriginY + (cursorRow - scrollRow) * 24;
                        // The menu starts at the cell's top only while the whole page still ends
                        // above menuBottom.
                        if (cellTop + rowHeight * pageSize < menuBottom) {
                            top = cellTop;
                        }
                    }
                }
                if (style == 1) {
                    selectFont(6);
                    drawCursorAt(menus[menuIndex][0][0]);
                    drawSoftKeys(4, backAction);
                }
                // When the list spans more than one page, everything moves up one row.
                if (pageFirst != menuFirst || pageLast != menuLast) {
                    top -= rowHeight;
                }
                drawMenuItems(true, top, rowHeight, style, pageFirst, pageLast);
                if (style == 0) {
                    int titleHeight = Layout.metrics[8][3];
                    Engine.drawPanel(sprites[0][0], 8, menuX - 3, top - titleHeight, titleWidth);
                    selectFont(3);
                    GameCanvas.textBuffer.setLength(0);
                    GameCanvas.textBuffer.append(texts[titleText][0]);
                    appendMoneyInfo(currentMenu);
                    GameCanvas.drawText(font, menuX - 3 + 5, top - titleHeight + 5);
                }
            }
            if (currentMenu != 140 && style != 1) {
                drawFrame(4, backAction);
            }
            menuDirty = false;
        }
        boolean skipEntry = false;
        // If the page's first entry can't be chosen, skipEntry runs the down step below to move
        // off it.
        if (menuCursor == pageFirst) {
            skipEntry = !isItemSelectable(menuIndex, menuCursor);
        }
        if (hasKeyFlag(64)) {
            // The key bit is cleared so the back press is not handled again next frame; the menu
            // only closes when a back action exists.
            GameCanvas.pressedKeys &= ~0x40;
            if (backAction != -1) {
                closeMenu();
                return;
            }
        } else if (hasKeyFlag(32772)) {
            if (pageFirst > menuFirst) {
                menuCursor = pageFirst - 8;
                menuDirty = true;
                return;
            }
        } else if (hasKeyFlag(131080)) {
            if (pageLast < menuLast) {
                menuCursor = pageFirst + 8;
                menuDirty = true;
                return;
            }
        } else {
            if (hasKeyFlag(8193)) {
                int startCursor = menuCursor;
                GameCanvas.pressedKeys &= ~0x2001;
                do {
                    menuCursor--;
                    if (menuCursor < pageFirst) {
                        menuCursor = pageLast;
                    }
                } while (!isItemSelectable(menuIndex, menuCursor) && menuCursor != startCursor);
                menuDirty = true;
                return;
            }
            if (hasKeyFlag(524290) || skipEntry) {
                int startCursor = menuCursor;
                GameCanvas.pressedKeys &= ~0x80002;
                do {
                    menuCursor++;
                    if (menuCursor > pageLast) {
                        menuCursor = pageFirst;
                    }
                    menuDirty = true;
                } while (!isItemSelectable(menuIndex, menuCursor) && menuCursor != startCursor);
                return;
            }
            if (hasKeyFlag(65584)) {
                GameCanvas.pressedKeys &= ~0x10030;
                if (isItemSelectable(menuIndex, menuCursor)) {
                    // The cursor is an entry index, so its action sits in row menuCursor + 1; the
                    // cursor is saved per menu before the next one opens.
                    savedCursors[menuIndex] = menuCursor;
                    showMenu(menus[menuIndex][menuCursor + 1][1]);
                }
            }
        }
    }

    static final void refreshUnlock() {
        // Cleared first so a value left from earlier does not reach applyUnlock unless readStore
        // sets it.
        featureUnlocked = false;
        readStore(2, "8bithospv14");
        applyUnlock(featureUnlocked);
    }

    static final void applyUnlock(boolean unlocked) {
        int menu = findMenu(161);
        // menuFirst 1 keeps entry 0 out of the menu while locked.
        menus[menu][0][2] = 1;
        if (unlocked) {
            menus[menu][0][2] = 0;
            for (int row = 1; row < menus[menu].length; row++) {
                // When unlocked, every entry with text 11 is sent to action 165.
                if (menus[menu][row][0] == 11) {
                    menus[menu][row][1] = 165;
                }
            }
        }
    }

    static final void unlockFeature() {
        if (!featureUnlocked) {
            int menu = findMenu(161);
            menus[menu][0][2] = 0;
            featureUnlocked = true;
        }
    }

    static final void buildCategoryMenu(int menuId, int context, int room) {
        menuContext = context;
        pendingRoom = room;
        selectRoom(pendingRoom);
        int menu = findMenu(menuId);
        menus[menu][0][2] = 0;
        listOffset = 0;
        int row = listOffset + 1;
        int entry = 0;
        for (int category = 0; category < 10; category++) {
            int count = categoryCounts[category];
            // Categories 3, 4 and 5 never get an entry of their own; category 9 never appears and
            // category 8 is left out in context 50.
            if (category != 3 && category != 4 && category != 5) {
                if (category == 2) {
                    // Categories 2 to 5 share one entry.
                    count = categoryCounts[3] + categoryCounts[4] + categoryCounts[5] + categoryCounts[2];
                }
                // Categories 1 and 2 are listed even when empty, so [3] here is never below 1.
                if (category != 9 && (menuContext != 50 || category != 8) && (count > 0 || category == 1 || category == 2)) {
                    menus[menu][row][0] = categoryLabels[category];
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

    static final boolean hasItemOfLevel(int type, int level) {
        for (int slot = 0; slot < slotInfo[currentRoom].length; slot++) {
            int slotType = slotInfo[currentRoom][slot][0];
            boolean matches = slotType == type;
            if (type == 2) {
                matches = matches || slotType == 3 || slotType == 5 || slotType == 4;
            }
            // [1] > 0 means the slot holds at least one record; for type 2 the level comes from
            // the tier of the first record's item.
            if (matches && slotInfo[currentRoom][slot][1] > 0) {
                int itemLevel = slotItems[currentRoom][slot][2];
                if (type == 2) {
                    int item = slotItems[currentRoom][slot][0];
                    itemLevel = Screen.itemTier[item] + 1;
                }
                if (itemLevel == level) {
                    return true;
                }
            }
        }
        return false;
    }

    static final void buildSlotMenu(int category, int level) {
        int unusedRow = 0;
        selectedCategory = category;
        menus[4][0][2] = 0;
        int row = 1;
        listScroll = 0;
        for (int slot = 0; slot < slotInfo[currentRoom].length; slot++) {
            int slotType = slotInfo[currentRoom][slot][0];
            boolean matches = slotType == category;
            if (category == 2) {
                matches = matches || slotType == 3 || slotType == 5 || slotType == 4;
            }
            if (matches && slotInfo[currentRoom][slot][1] > 0) {
                int itemLevel = slotItems[currentRoom][slot][2];
                if (category == 2) {
                    int item = slotItems[currentRoom][slot][0];
                    itemLevel = Screen.itemTier[item] + 1;
                }
                if (itemLevel == level) {
                    // categorySlots maps each entry back to its slot.
                    categorySlots[category][row - 1] = slot;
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
        int unusedRow = 0;
        selectedCategory = category;
        menus[1][0][4] = 0;
        menus[1][0][2] = 0;
        int row = 1;
        int unusedColumn = 0;
        listScroll = 0;
        if (category != 2 && category != 1) {
            // Categories other than 1 and 2 get one entry per counted item.
            for (int index = 0; index < categoryCounts[category]; index++) {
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
                menus[1][row][0] = 170;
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

    static final boolean slotContainsItem(int item, int room, int slot) {
        int index = 0;
        int offset = 0;
        while (index < slotInfo[room][slot][1]) {
            if (slotItems[room][slot][offset + 0] == item) {
                return true;
            }
            index++;
            // Each record in slotItems is 12 values long; [0] is the item and [2] its level.
            offset += 12;
        }
        return false;
    }

    /**
     * Returns the 1-based level to place for item, or -1 when none is left; only the first record
     * of item in the slot is compared.
     */
    static final int nextItemLevel(int item, int room, int slot, boolean affordableOnly, boolean limitByRank) {
        int length = Screen.itemCosts[item].length;
        if (limitByRank) {
            // The rank caps the highest level at RANK_LIMITS[rank] + 1, e.g. rank 8 allows levels
            // 1 to 3.
            length = Math.min(RANK_LIMITS[rank] + 1, length);
        }
        int levels = length;
        if (affordableOnly) {
            levels = 0;
            for (int level = 0; level < length; level++) {
                // Money may go below zero down to the rank's credit limit, e.g. money 2000 at
                // limit -10000 leaves a budget of 12000.
                if (money - CREDIT_LIMITS[rank] >= Screen.itemCosts[item][level]) {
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
        while (index < slotInfo[room][slot][1]) {
            int placedLevel = slotItems[room][slot][offset + 2];
            if (slotItems[room][slot][offset + 0] != item) {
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

    static final void buildMemberMenu() {
        boolean blockIdle = false;
        boolean blockFromThird = false;
        if (tutorialActive) {
            if (tutorialSteps[17] && !tutorialSteps[19]) {
                blockIdle = true;
            }
            if (tutorialSteps[26] && !tutorialSteps[31]) {
                blockFromThird = true;
            }
        }
        int unusedRow = 0;
        menus[5][0][2] = 0;
        menus[5][0][4] = 0;
        // With no members this is -1, which updateMenu reads as up to the end of the table.
        menus[5][0][3] = memberCount - 1;
        sortRange(memberOrder, 0, memberCount);
        int index = 0;
        int row = 1;
        int unusedColumn = 0;
        while (index < memberCount) {
            int member = memberOrder[index];
            menus[5][row][0] = 57;
            menus[5][row][1] = 81;
            menus[5][row][2] = 0;
            // Column [2] holds flags: bit 1 for a busy member, bit 2 for a blocked one.
            if (isMemberBusy(member)) {
                menus[5][row][2] |= 1;
            }
            // Between tutorial steps 17 and 19 every member who is not busy is blocked.
            if (blockIdle && menus[5][row][2] == 0) {
                menus[5][row][2] |= 2;
            }
            if (blockFromThird && member >= 2) {
                menus[5][row][2] |= 2;
            }
            if (memberStats[member][67] > 0) {
                menus[5][row][2] |= 2;
            }
            index++;
            row++;
        }
    }

    static final void updateMemberActions(int member) {
        int unusedValue = 0;
        if (memberStats[member][35] <= 1) {
            enableAllEntries(155);
            return;
        }
        // Marks entries 0 to stat 35 minus 2 in [4], at most up to entry 2, e.g. 3 marks entries 0
        // and 1.
        enableEntryRange(155, 0, Math.min(memberStats[member][35] - 2, 2));
    }

    static final void updateMemberMenu(int member) {
        // Each tutorial case returns early, so the mask below is not rebuilt.
        if (tutorialActive) {
            if (!tutorialSteps[18]) {
                disableEntriesExcept(151, -1, -1, -1);
                return;
            }
            if (member >= 2 && !tutorialSteps[31]) {
                disableEntriesExcept(151, -1, -1, -1);
                return;
            }
            if (resourceCount <= 0) {
                disableEntriesExcept(151, -1, 27, 89);
                return;
            }
            if (tutorialSteps[26] && !tutorialSteps[31]) {
                disableEntriesExcept(151, -1, -1, 94);
                return;
            }
        }
        int menu = findMenu(151);
        menus[menu][0][4] = 0;
        boolean actionAvailable = memberActionAvailable(member);
        int row = 1;
        int bit = 1;
        // Each condition tests a different action, so += adds a bit at most once per row.
        while (row < menus[menu].length) {
            if (menus[menu][row][1] == 94 && !actionAvailable) {
                menus[menu][0][4] += bit;
            }
            if (menus[menu][row][1] == 89 && memberStats[member][60] != -1) {
                menus[menu][0][4] += bit;
            }
            if (tutorialActive && (menus[menu][row][1] == 155 || menus[menu][row][1] == 153) && (!tutorialSteps[24] || !tutorialSteps[2])) {
                menus[menu][0][4] += bit;
            }
            row++;
            bit <<= 1;
        }
    }

    static final void updateSlotMenu() {
        int slotType = slotInfo[currentRoom][currentSlot][0];
        int menu = findMenu(150);
        menus[menu][0][2] = 0;
        menus[menu][0][4] = 0;
        menus[menu][0][3] = -1;
        // Only slot types 1 and 2 show entry 0.
        if (slotType != 1 && slotType != 2) {
            menus[menu][0][2] = 1;
        }
        if (tutorialActive) {
            int bit = 1;
            int row = 1;
            while (row < menus[menu].length) {
                if (menus[menu][row][1] == 60 && availableCount <= 0) {
                    menus[menu][0][4] += bit;
                }
                if (optionFlags[0] && menus[menu][row][1] == 52) {
                    menus[menu][0][4] += bit;
                }
                row++;
                bit <<= 1;
            }
        }
    }

    static final void buildItemMenu(int level) {
        int unusedRow = 0;
        int slotType = slotInfo[currentRoom][currentSlot][0];
        selectedLevel = level;
        menus[3][0][2] = 0;
        int row = 1;
        int entry = -1;
        menus[3][0][4] = 0;
        for (int index = 0; index < itemsByType[slotType].length; index++) {
            int item = itemsByType[slotType][index];
            // Text and action are written to the current row even for an item that is turned down;
            // row only moves on for accepted items.
            menus[3][row][0] = Screen.itemNames[item];
            menus[3][row][1] = 104;
            if (slotType != 2 || Screen.itemTier[item] + 1 == level) {
                boolean special = isSpecialItem(item, markerValue);
                int unusedValue = 0;
                int itemLevel = nextItemLevel(item, currentRoom, currentSlot, false, false);
                if (special) {
                    itemLevel = level;
                }
                if (canPlaceItem(item, itemLevel)) {
                    entry++;
                    // rowItems holds the index into itemsByType and rowLevels the 0-based level
                    // for each entry.
                    rowItems[entry] = index;
                    rowLevels[entry] = itemLevel - 1;
                    boolean affordable = false;
                    if (special) {
                        rowLevels[entry] = level - 1;
                    }
                    // A level of -1 from nextItemLevel is never affordable, so its entry is
                    // marked.
                    if (itemLevel > 0) {
                        affordable = Screen.itemCosts[item][itemLevel - 1] <= money - CREDIT_LIMITS[rank];
                    }
                    if (tutorialActive) {
                        // In tutorial branch 0 only item 1 (after step 3) and in branch 1 only
                        // item 24 (after step 4) can be chosen.
                        if (tutorialBranch == 0 && (item != 1 || !tutorialSteps[3])) {
                            affordable = false;
                        }
                        if (tutorialBranch == 1 && (item != 24 || !tutorialSteps[4])) {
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
        selectRoom(currentRoom);
        int menu = findMenu(138);
        menus[menu][0][4] = 0;
        boolean firstAllowed = categoryCounts[1] < 8;
        // During the tutorial, branch 1 also blocks entry 0; branches 2 and up block neither.
        if (tutorialActive && (!tutorialSteps[3] || tutorialBranch != 0 && tutorialBranch < 2)) {
            firstAllowed = false;
        }
        if (!firstAllowed) {
            // [4] was just zeroed, so this sets bit 0 for entry 0.
            menus[menu][0][4]++;
        }
        boolean secondAllowed = categoryCounts[2] + categoryCounts[3] + categoryCounts[4] + categoryCounts[5] < 23;
        if (tutorialActive && (!tutorialSteps[4] || tutorialBranch != 1 && tutorialBranch < 2)) {
            secondAllowed = false;
        }
        if (!secondAllowed) {
            menus[menu][0][4] += 2;
        }
    }

    static final void updateUpgradeEntries() {
        boolean available = false;
        int slotType = slotInfo[currentRoom][currentSlot][0];
        // Entries are only offered while statusLevel is below -3.
        if (statusLevel < -3) {
            for (int index = 0; index < itemsByType[slotType].length; index++) {
                int item = itemsByType[slotType][index];
                if (isSpecialItem(item, markerValue)) {
                    available = true;
                    break;
                }
                if (canPlaceItem(item, nextItemLevel(item, currentRoom, currentSlot, false, false))) {
                    available = true;
                    break;
                }
            }
        }
        int menu = activeMenu;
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

    static final void enableEntryRange(int menuId, int first, int last) {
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
}
