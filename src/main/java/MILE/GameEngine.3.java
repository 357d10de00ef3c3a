package MILE;

import javax.microedition.midlet.MIDlet;

final class GameEngine {
    static int[] bufferA;
    static int[] bufferB;
    static BitmapFont cursorSprite;
    static BitmapFont font;
    static BitmapFont[] fonts;
    static int[] freeSlots;
    static int frameCounter;
    static boolean optionsLoaded;
    static String[][] labels;
    static String[][] messages;
    static char keyChar;
    static int currentPage;
    static Image[][] menuItems2;
    static int menuPage;
    static int[] bedOrder;
    static int[][][] cardData;
    static int[] bitBuffer;
    static String[][] labelTable;
    static int[] roomRates;
    static int[] freeSlots2;
    static int[][] animTable;
    static int[][][] animationFrames;
    static int[][][] cardLinks;
    static int pendingEvent;
    static int MODE_NONE;
    static int SLOT_X;
    static int modeIdle;
    static int KIND_TWO;
    static int KIND_THREE;
    static int KIND_FOUR;
    static int KIND_FIVE;
    static int KIND_SIX;
    static int[][] unitStats;
    static int activeCount2;
    static int departures;
    static int itemLimit;
    static int elapsedTime;
    static int celebrityDay;
    static int celebrityCounter;
    static int cooldownFlag;
    static int currentLevel;
    static final int[] difficultyLevels;
    static int ammoCount2;
    static int celebrityTimerState;
    static int flashTimer;
    static long lastTickTime;
    static long lastFrameTime;
    static final int[] colorTable;
    static boolean needsRedraw;
    static boolean inputLocked;
    static int cursor;
    static boolean alertShown;
    static boolean cancelFlag;
    static int animX2;
    static int animY2;
    static boolean animating;
    static int activeMenu;
    static int dirtyFlag2;
    static int lastRow;
    static final int[] keyStates;
    static int historyTop;
    static int levelTime;
    static int columnX;
    static int columnWidth;
    static int bulletCount;
    static int arrowX;
    static int bottomMargin;
    static int[][][] furnitureGrid;
    static int[] cursorSlots;
    static final int[] keyTimers;
    static int[][] menuData;
    static final int[] entryIndexes;
    static final int[] entryRanges;
    static final int[] paletteData;
    static boolean introDone;
    static int pendingLanguage;
    static int tickStep;
    static int frameDelay;
    static int language;
    static int activeRuleSet;
    static int bestRange;
    static int curTeam;
    static int selectedItem;
    static int bossHealth;
    static int entryTotal;
    static int lastScreen;
    static boolean tutorialActive;
    static final boolean[] activeFlags;
    static boolean[] tutorialFlags;
    static int frameLimit;
    static int frameRate;
    static int cursorBaseY;

    static final void changeState(int i) {
        System.out.println(new StringBuffer().append("state :").append(i).toString());
        resetState();
        updateHud(celebrityTimerState, i);
        if (celebrityTimerState == 140 && i >= 30 && i < 160) GameScreen.frameDone = true;
        // These cases run an action without leaving the current state. Those that return skip the
        // history push and the state change below.
        switch (i) {
            case 0x0:
                revertState();
                return;
            case 0x7:
                GameScreen.frameDone = true;
                break;
            case 0xe:
                setMusicEnabled(!GameScreen.soundEnabled);
                return;
            case 0xf:
                cycleSpeed();
                return;
            case 0x14:
                System.out.println(new StringBuffer().append("state").append(i).append("GMG").toString());
                Engine.prepareScreen();
                break;
            case 0x1e:
                exitStage();
                break;
            case 0x37:
                initStage();
                return;
            case 0x38:
                advanceStage();
                return;
            case 0x3a:
                Engine.performAction();
                return;
            case 0x51:
                if (celebrityTimerState == 151) paletteData[cursor] = selectedItem;
                break;
            case 0x53:
                Engine.refresh();
                GameScreen.frameDone = true;
                break;
            case 0x5b:
                resetScroll();
                break;
            case 0x5e:
                cursor = unitStats[selectedItem][0x45];
                break;
            case 0x87:
                setMenuRange(135, difficultyLevels[currentLevel] + 1, -1);
                break;
            case 0x8c:
                lastScreen = celebrityTimerState;
                GameScreen.frameDone = true;
                break;
            case 0x96:
                buildTargetMenu();
                break;
            case 0x97:
                updateMenuFlags(selectedItem);
                break;
            case 0x9b:
                setSpecialOption(selectedItem);
                break;
        }
        // A state already on the history stack is not pushed again: the stack is cut back to that
        // entry and revertState replays it, so re-entering a screen acts like pressing back until
        // it is reached.
        if (!cancelFlag) {
            for (int i2 = 0; i2 <= historyTop; i2++) {
                if (keyStates[i2] == i) {
                    historyTop = i2;
                    revertState();
                    return;
                }
            }
        }
        inputLocked = true;
        switch (i) {
            case 0x1:
                inputLocked = false;
                flashTimer = 0;
                lastTickTime = -1;
                frameRate = 0;
                frameLimit = 0;
                break;
            case 0x2:
            case 0x3:
            case 0xa1:
                GameScreen.frameDone = true;
                break;
        }
        // Going back pops one entry instead of pushing. State 7 is never recorded, so back never
        // returns to it. The stack holds at most 20 entries, the length of keyStates.
        if (cancelFlag) historyTop--; else if (celebrityTimerState != 7) {
            keyStates[++historyTop] = celebrityTimerState;
        }
        if (celebrityTimerState == 162 && i == 161 && optionsLoaded) {
            loadFontsAndOpen(0, "8bithospv14");
        }
        celebrityTimerState = i;
        // States from 170 up are help pages. They take no cursor and pick their help entry from
        // the state number.
        if (celebrityTimerState >= 170) {
            inputLocked = false;
            Engine.prepareScreen();
            pendingLanguage = findHelpIndex(celebrityTimerState);
        } else {
            // States below 30 only record the state. States 30 to 99 run their setup but build no
            // menu. States 100 to 169 also open the menu routed for the state. State 161 is the
            // root and clears the history.
            if (celebrityTimerState < 160) {
                if (celebrityTimerState < 30) return;
                switch (celebrityTimerState) {
                    case 0x20:
                        if (!cancelFlag) {
                            finishStage();
                            return;
                        }
                        break;
                    case 0x34:
                        removeCurrent(selectedItem);
                        initCard(activeRuleSet, curTeam);
                        // This nested call pushes 52 onto the history and ends in state 51. State
                        // 51 is below 100, so the menu setup that follows does not run.
                        changeState(51);
                        break;
                    case 0x3c:
                        showPrompt(selectedItem);
                        break;
                    case 0x50:
                        Engine.beginPlay();
                        break;
                    case 0x51:
                        if (!cancelFlag) selectCharacter();
                        break;
                    case 0x54:
                        trimSlots();
                        break;
                    case 0x59:
                        collectTargets();
                        break;
                    case 0x5a:
                        resetMenu();
                        break;
                    case 0x64:
                        // When entered forward, state 100 replaces the previous history top with
                        // 30, so back from it leads to state 30 whatever screen opened it.
                        if (!cancelFlag) keyStates[historyTop] = 30;
                        updateHelpState();
                        break;
                    case 0x65:
                        buildOptionList(101, 50, activeRuleSet);
                        break;
                    case 0x66:
                        updateSoundMenu();
                        break;
                    case 0x68:
                        if (!cancelFlag) prepareLevelLayout();
                        break;
                    case 0x69:
                        buildCandidateList(cursor + 1);
                        break;
                    case 0x6a:
                        if (!cancelFlag) buildSlotMenu(keyTimers[cursor - bossHealth]);
                        break;
                    case 0x6b:
                        updateToggleFlags();
                        break;
                    case 0x6c:
                        if (!cancelFlag) {
                            computePhase();
                            changeState(82);
                        }
                        // This returns before the menu setup for 108. Going forward always jumps
                        // on to 82, and going back leaves 108 as the current state with no menu
                        // set up.
                        return;
                    case 0x6d:
                        checkBlockedMenus(true);
                        // The menu set up below is the one for state 130, although the history has
                        // already recorded the state that led here.
                        celebrityTimerState = 130;
                        break;
                    case 0x86:
                        if (!cancelFlag) buildRuleMenu(menuPage, (cursor - entryTotal) + 1);
                        break;
                    case 0x89:
                        buildItemMenu();
                        break;
                    case 0x8a:
                        updateCountMenu();
                        break;
                    case 0x99:
                        removeStaff(selectedItem);
                        break;
                }
                if (celebrityTimerState >= 100) {
                    inputLocked = false;
                    resetCursor();
                    if (celebrityTimerState == 161) historyTop = -1;
                    activeMenu = findRouteIndex(celebrityTimerState);
                    cursor = -1;
                }
            } else {
                inputLocked = false;
                resetCursor();
                if (celebrityTimerState == 161) historyTop = -1;
                activeMenu = findRouteIndex(celebrityTimerState);
                cursor = -1;
            }
        }
    }

	/**
	 * Back from the root state 161 goes to 163 instead of popping. Back from 131 drops one extra
	 * entry, skipping the screen beneath it. cancelFlag must be cleared afterwards, or the next
	 * forward move would pop instead of push.
	 */
	static final void revertState() {
        if (celebrityTimerState == 161) {
            changeState(163);
        } else {
            if (celebrityTimerState == 131) {
                historyTop--;
            }
            cancelFlag = true;
            changeState(keyStates[historyTop]);
            cancelFlag = false;
            // This flag makes updateMenu restore the cursor row saved in cursorSlots instead of
            // starting on the first row.
            if (celebrityTimerState >= 160 && celebrityTimerState < 170) {
                alertShown = true;
            }
        }
    }

    /**
     * Message ids: link 100 at slot 1+i*12 gives 67. Card field 6 values 1, 3 and 2 give 63, 64
     * and 65. A value of 0 gives 66 when no unit has stat 67 at or below 0 with stat 21 equal to
     * 1. If such a unit exists, the field becomes 1 and no message is shown.
     */
    static final void showPrompt(int i) {
        int i2 = 67;
        changeState(30);
        if (cardLinks[activeRuleSet][curTeam][1 + (i * 12)] != 100) {
            int i3;
            int i4 = cardData[activeRuleSet][curTeam][6];
            if (i4 == 0) {
                i2 = 66;
                i3 = 0;
                while (i3 < itemLimit) {
                    if (unitStats[i3][67] > 0 || unitStats[i3][21] != 1) {
                        i3++;
                    } else {
                        cardData[activeRuleSet][curTeam][6] = 1;
                        return;
                    }
                }
            }
            if (i4 == 1) {
                i2 = 63;
            }
            if (i4 == 3) {
                i2 = 64;
            }
            if (i4 == 2) {
                i2 = 65;
            }
        }
        Engine.showMessage(i2);
    }

    /**
     * This fills iArr[0..i2) with the ids i..i+i2-1 and insertion-sorts them. The first key is
     * label 77+stat 32 and the second is label stat 31, both compared with String.compareTo, which
     * is case-sensitive. This is the same order appendEntryNamesReversed prints. Entries equal on
     * both keys do not keep their index order.
     */
    static final void sortByName(int[] iArr, int i, int i2) {
        for (int i3 = 0; i3 < i2; i3++) {
            iArr[i3] = i + i3;
        }
        for (int i4 = 1; i4 < i2; i4++) {
            int i6 = i4;
            int i7 = 77 + unitStats[iArr[i4]][32];
            int i8 = unitStats[iArr[i4]][31];
            while (i6 > 0) {
                int i9 = 77 + unitStats[iArr[i6 - 1]][32];
                int i10 = unitStats[iArr[i6 - 1]][31];
                int compareTo = labels[57][i9].compareTo(labels[57][i7]);
                if (compareTo < 0 || (compareTo == 0 && labels[57][i10].compareTo(labels[57][i8]) < 0)) {
                    break;
                }
                i6--;
            }
            if (i6 < i4) {
                int i11 = iArr[i4];
                System.arraycopy(iArr, i6, iArr, i6 + 1, i4 - i6);
                iArr[i6] = i11;
            }
        }
    }

    /**
     * Both ends are inclusive and i2 must not be below i. For example, (3, 5) gives 3 + r % 3, so
     * the result is 3, 4 or 5.
     */
    static final int randomInRange(int i, int i2) {
        return i + GameScreen.abs(GameScreen.nextRandom()) % (i2 + 1 - i);
    }

    /**
     * Each row of animationFrames holds three entries in one flat array. Row i and column i2 map
     * to index i2 + 3*i, so (2, 1) reads index 7. The *At variants take the rule set and team
     * explicitly instead of the current ones.
     */
    static final int getSlot(int i, int i2) {
        return animationFrames[activeRuleSet][curTeam][i2 + (3 * i)];
    }

    static final int getSlotAt(int i, int i2, int i3, int i4) {
        return animationFrames[i3][i4][i2 + (3 * i)];
    }

    static final void setSlot(int i, int i2, int i3) {
        animationFrames[activeRuleSet][curTeam][i2 + (3 * i)] = i3;
    }

    static final void setSlotAt(int i, int i2, int i3, int i4, int i5) {
        animationFrames[i4][i5][i2 + (3 * i)] = i3;
    }

    static final void appendEntryNames(int i) {
        GameScreen.textBuffer.append(labels[57][unitStats[i][31]]);
        GameScreen.textBuffer.append(" ");
        GameScreen.textBuffer.append(labels[57][77 + unitStats[i][32]]);
    }

    static final void appendEntryNamesReversed(int i) {
        GameScreen.textBuffer.append(labels[57][77 + unitStats[i][32]]);
        GameScreen.textBuffer.append(", ");
        GameScreen.textBuffer.append(labels[57][unitStats[i][31]]);
    }

    /**
     * The result is true if any bit of the mask is pressed, so one mask can cover several keys.
     */
    static final boolean hasKeyFlag(int i) {
        if ((GameScreen.pressedKeys & i) != 0) {
            return true;
        }
        return false;
    }

    /**
     * Font numbers are 1-based. Font n uses fonts[n-1] with colour freeSlots[n-1].
     */
    static final void selectFont(int i) {
        font = fonts[i - 1];
        font.color = freeSlots[i - 1];
    }

    static final int measureText(int i) {
        return drawText(i, 0);
    }

    /**
     * A negative label group leaves the buffer empty, so the returned width is that of empty text.
     */
    static final int drawText(int i, int i2) {
        GameScreen.textBuffer.setLength(0);
        if (i >= 0) {
            GameScreen.textBuffer.append(labels[i][i2]);
        }
        return GameScreen.measureText(font);
    }

    static final void drawTextAt(int i, int i2, int i3) {
        measureText(i);
        GameScreen.drawText(font, i2, i3);
    }

    static final void drawTextList(int i, int i2, int i3) {
        BitmapFont.alignment = 1;
        for (int i4 = 0; i4 < labels[i].length; i4++) {
            drawText(i, i4);
            GameScreen.drawText(font, i2, i3);
            i3 += font.lineHeight;
        }
    }

    static final void initCursor() {
        // The -1 value marks the base line as not yet computed. It is set once from the menu top
        // and then reused.
        if (cursorBaseY == -1 && cursorBaseY == -1) {
            cursorBaseY = getMenuTop() + 6;
        }
    }

    static final void drawCursorAt(int i) {
        initCursor();
        drawCursorLabel(i, cursorBaseY);
    }

    static final void drawCursorLabel(int i, int i2) {
        selectFont(6);
        drawTextList(i, 120, i2);
    }

    /**
     * Intro sequence. Steps 0 and 1 draw a centred splash image on the colour from colorTable, and
     * a missing image skips its step at once. Step 2 runs the slide-in. Splashes advance after 1 s
     * and step 2 after 5 s, or any step advances early on key mask 65552.
     */
    static final void updateTimer() {
        frameRate++;
        frameLimit = 0;
        if (flashTimer < 2) {
            GameScreen.fillRectClipped(0, 0, 240, GameScreen.screenHeight, colorTable[flashTimer]);
            if (menuItems2[1][flashTimer] == null) {
                flashTimer++;
                lastTickTime = -1;
            } else {
                GameScreen.drawTexture(menuItems2[1][flashTimer], (240 - menuItems2[1][flashTimer].width) >> 1, (GameScreen.screenHeight - menuItems2[1][flashTimer].height) >> 1);
            }
        }
        if (flashTimer == 2) {
            drawSlideIn(0);
        }
        if (lastTickTime < 0) {
            lastTickTime = System.currentTimeMillis();
        }
        lastFrameTime = System.currentTimeMillis();
        if ((lastFrameTime - lastTickTime > 1000 && flashTimer < 2) || hasKeyFlag(65552) || (lastFrameTime - lastTickTime > 5000 && flashTimer == 2)) {
            GameScreen.pressedKeys = 0;
            flashTimer++;
            lastTickTime = -1;
            lastTickTime = System.currentTimeMillis();
            frameRate = 0;
            if (flashTimer > 2) {
                GameScreen.textBuffer.setLength(0);
                GameScreen.setClipArea(0, 0, 240, GameScreen.screenHeight, 0, 0);
                Engine.operatorMode = 0;
                try {
                    // If the Operator-Mode application property is missing or not a number, the
                    // mode stays 0. Mode 3 leads to state 24 instead of the main menu (160).
                    Engine.operatorMode = Integer.parseInt(((MIDlet) MILEENTRY.instance).getAppProperty("Operator-Mode"));
                } catch (Exception e) {
                }
                Engine.applyOperatorMode();
                if (Engine.operatorMode == 3) {
                    Engine.prepareScreen();
                    changeState(24);
                    frameLimit = 0;
                    return;
                }
                introDone = true;
                changeState(160);
                frameLimit = 0;
            }
        }
    }

    /**
     * Label 15 or 16 shows music on or off. In menu 164 only the first row whose action is 6 is
     * relabelled. In menu 140 every row whose action is 14 is relabelled. Row 0 is the header and
     * is skipped.
     */
    static final void setMusicEnabled(boolean z) {
        int i = z ? 15 : 16;
        GameScreen.soundEnabled = z;
        int findRouteIndex = findRouteIndex(164);
        int i2 = 1;
        while (true) {
            if (i2 < furnitureGrid[findRouteIndex].length) {
                if (furnitureGrid[findRouteIndex][i2][1] == 6) {
                    furnitureGrid[findRouteIndex][i2][0] = i;
                    break;
                }
                i2++;
            } else {
                break;
            }
        }
        int findRouteIndex2 = findRouteIndex(140);
        for (int i3 = 1; i3 < furnitureGrid[findRouteIndex2].length; i3++) {
            if (furnitureGrid[findRouteIndex2][i3][1] == 14) {
                furnitureGrid[findRouteIndex2][i3][0] = i;
            }
        }
        if (!z) {
            Engine.stopSound(0);
        }
    }

    /**
     * Cycles modes 0, 1, 2 with tickStep 30, 60, 120 and frameDelay 6, 12, 24. Any other value of
     * language is left unchanged.
     */
    static final void cycleSpeed() {
        if (language == 0) {
            language = 1;
            tickStep = 60;
            frameDelay = 12;
            return;
        }
        if (language == 1) {
            language = 2;
            tickStep = 120;
            frameDelay = 24;
            return;
        }
        if (language == 2) {
            language = 0;
            tickStep = 30;
            frameDelay = 6;
            if (tickStep <= 0) {
                tickStep = 1;
            }
            if (frameDelay <= 0) {
                frameDelay = 1;
            }
        }
    }

    /**
     * Passing -1 omits a key. The left label is left-aligned at x 10 and the right label is
     * right-aligned at x 230.
     */
    static final void drawSoftKeys(int i, int i2) {
        selectFont(1);
        if (i != -1) {
            BitmapFont.alignment = 0;
            drawTextAt(i, 10, (GameScreen.screenHeight - 1) - font.lineHeight);
        }
        if (i2 != -1) {
            BitmapFont.alignment = 2;
            drawTextAt(i2, 230, (GameScreen.screenHeight - 1) - font.lineHeight);
        }
    }

    static final void setAnimation(int i, int i2) {
        animX2 = i;
        animY2 = i2;
        animating = true;
    }

    /**
     * From bottomMargin down, this paints bands of 1, 1, 6 and 4 pixels, then fills to the screen
     * bottom. Each button is as wide as its text plus 8, and never narrower than
     * Layout.sizes[0][2]. The current font is saved and put back afterwards.
     */
    static final void drawFrame(int i, int i2) {
        animating = false;
        int i3 = bottomMargin;
        GameScreen.fillRectClipped(0, i3, 240, 1, -16777216);
        i3++;
        GameScreen.fillRectClipped(0, i3, 240, 1, -6502946);
        i3++;
        GameScreen.fillRectClipped(0, i3, 240, 6, -8147763);
        i3 += 6;
        GameScreen.fillRectClipped(0, i3, 240, 4, -8674107);
        i3 += 4;
        GameScreen.fillRectClipped(0, i3, 240, GameScreen.screenHeight - i3, -9794644);
        cursorSprite = font;
        selectFont(1);
        BitmapFont.alignment = 1;
        if (i != -1) {
            GameScreen.textBuffer.setLength(0);
            GameScreen.textBuffer.append(labels[i][0]);
            int measureText = Math.max(GameScreen.measureText(font) + 8, Layout.sizes[0][2]);
            int i7 = measureText >> 1;
            Engine.drawBar(menuItems2[0][0], 14, 0, bottomMargin, measureText);
            GameScreen.drawText(font, i7, (GameScreen.screenHeight - 2) - font.lineHeight);
        }
        if (i2 != -1) {
            GameScreen.textBuffer.setLength(0);
            GameScreen.textBuffer.append(labels[i2][0]);
            int max = Math.max(GameScreen.measureText(font) + 8, Layout.sizes[0][2]);
            int i8 = 240 - (max >> 1);
            Engine.drawBar(menuItems2[0][0], 14, 240 - max, bottomMargin, max);
            GameScreen.drawText(font, i8, (GameScreen.screenHeight - 2) - font.lineHeight);
        }
        font = cursorSprite;
    }

    /**
     * Row 0 is a 6-int header: title label, menu state, first row, last row (-1 for the last row
     * present), disabled-row bit mask, and soft-key kind. Item rows 1..i4 hold label, target state
     * and flags. The row 0 created by the array allocation is released before the header replaces
     * it.
     */
    static final void allocateLevel(int i, int i2, int i3, int i4, int i5, int i6) {
        furnitureGrid[i] = new int[i4 + 1][i5];
        furnitureGrid[i][0] = null;
        System.gc();
        furnitureGrid[i][0] = new int[]{i2, i3, 0, -1, 0, i6};
        System.gc();
    }

    static final void resetCursor() {
        cursor = 0;
    }

    /**
     * Soft-key kind 0 gives 7 on menu 161, 80 on menu 140 and 14 elsewhere. Kind 1 gives 6. Any
     * other kind gives -1, meaning no back key.
     */
    static final int getSoftKeyAction() {
        if (furnitureGrid[activeMenu][0][5] == 0) {
            if (furnitureGrid[activeMenu][0][1] == 161) return 7;
            if (furnitureGrid[activeMenu][0][1] == 140) return 80;
            return 14;
        }
        if (furnitureGrid[activeMenu][0][5] == 1) return 6;
        return -1;
    }

    static final void updateMenu() {
        // This counter drives the slide-in and stops at 30.
        if (frameLimit < 30) {
            frameLimit++;
        }
        int i = 0;
        int i2 = 0;
        int i3 = 0;
        int i4 = 0;
        int softKeyAction = getSoftKeyAction();
        if (alertShown) {
            cursor = cursorSlots[activeMenu];
            alertShown = false;
            needsRedraw = true;
        }
        // A cursor of -1, as set by changeState, starts on the header's first row.
        if (cursor == -1) {
            cursor = furnitureGrid[activeMenu][0][2];
            needsRedraw = true;
        }
        dirtyFlag2 = furnitureGrid[activeMenu][0][2];
        lastRow = furnitureGrid[activeMenu][0][3];
        if (lastRow == -1) {
            // Header plus items, made zero-based. A length of 5 has item rows 1 to 4, so the last
            // row is 3.
            lastRow = furnitureGrid[activeMenu].length - 2;
        }
        // The root menu hides its last row unless the extra item is enabled and the operator mode
        // is neither 0 nor 3.
        if (furnitureGrid[activeMenu][0][1] == 161 && (!Engine.extraItemEnabled || Engine.operatorMode == 3 || Engine.operatorMode == 0)) {
            lastRow--;
        }
        int i6 = 1 + lastRow - dirtyFlag2;
        selectFont(6);
        int menuTop = getMenuTop();
        int length = menuItems2[4][1].height;
        int i7 = menuTop;
        if (furnitureGrid[activeMenu][0][1] != 161) {
            int length2 = labels[furnitureGrid[activeMenu][0][0]].length * font.lineHeight;
            menuTop += 6;
            int i8 = menuTop;
            selectFont(6);
            i7 = i8 + length2;
            length -= length2 + 6;
        }
        selectFont(6);
        // Row pitch is a sixth of the space left after 12 pixels, but at least lineHeight+1. For
        // example, a height of 120, lineHeight 14 and 4 rows give max(18, 15) = 18 and a top
        // offset of (120-72)/2 = 24.
        int max = Math.max((length - 12) / 6, 1 + font.lineHeight);
        int i9 = i7 + ((length - (i6 * max)) >> 1);
        if (activeMenu != -1) {
            drawSlideIn(frameLimit);
            if (furnitureGrid[activeMenu][0][1] != 161) {
                selectFont(6);
                drawCursorLabel(furnitureGrid[activeMenu][0][0], menuTop);
            }
            int i10 = 0;
            for (int i11 = dirtyFlag2; i11 <= lastRow; i11++) {
                BitmapFont.alignment = 0;
                if (i11 == cursor) {
                    Engine.drawArrow(1, 0, 15, i9 + (i10 * max) + ((font.lineHeight - 2) >> 1));
                    Engine.drawArrow(0, 1, 225, i9 + (i10 * max) + ((font.lineHeight - 2) >> 1));
                }
                BitmapFont.alignment = 1;
                int i12 = furnitureGrid[activeMenu][i11 + 1][0];
                GameScreen.textBuffer.setLength(0);
                GameScreen.textBuffer.append(labels[i12][0]);
                if (i12 == 151) {
                    GameScreen.textBuffer.append(": ");
                    GameScreen.textBuffer.append(labels[i12][language + 1]);
                }
                GameScreen.drawText(font, 120, i9 + (i10 * max));
                i10++;
            }
        }
        selectFont(1);
        drawSoftKeys(4, softKeyAction);
        if (hasKeyFlag(8193)) {
            if (cursor > dirtyFlag2) {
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
            cursorSlots[activeMenu] = cursor;
            changeState(furnitureGrid[activeMenu][cursor + 1][1]);
        } else if (hasKeyFlag(64) && softKeyAction != -1) {
            // Back from menu 140 returns to 87 directly when 140 was opened from there.
            if (celebrityTimerState == 140 && lastScreen == 87) {
                changeState(87);
            } else {
                revertState();
            }
        }
    }

	/**
	 * When z is false, nothing is drawn: this pass measures the widest row into columnX. When z is
	 * true, rows are drawn i2 pixels apart. Rows i4..i5 are drawn, and x comes from i3 below state
	 * 150 or from arrowX at 150 and above.
	 */
	static final void drawMenuItems(boolean z, int i, int i2, int i3, int i4, int i5) {
        // shifts the item text right when the upper scroll arrow is shown
        int offset = 0;
        bulletCount = 0;
        selectFont(1);
        BitmapFont.alignment = 0;
        if (z) {
            if (celebrityTimerState < 150) {
                if (i3 == 0) {
                    bulletCount = 1;
                }
                if (i3 == 1) {
                    bulletCount = (240 - columnWidth) >> 1;
                }
            } else {
                bulletCount = arrowX;
            }
        } else {
            columnX = 0;
        }
        if (z) {
            int i6 = columnWidth;
            int i7 = i2 * ((i5 + 1) - i4);
            int i8 = i7;
            if (i4 > dirtyFlag2) {
                offset += 15;
                i6 += 15;
                i8 = i7 + i2;
            }
            if (i5 < lastRow) {
                i6 += 15;
                i8 = i7 + i2;
            }
            Engine.drawPanel(bulletCount, i, i6, i8, 3);
            if (i4 > dirtyFlag2) {
                Engine.drawArrow(0, 7, bulletCount + 0, i + i8);
            }
            if (i5 < lastRow) {
                Engine.drawArrow(1, 6, (bulletCount + i6) - 0, i + i8);
            }
        }
        for (int i9 = i4; i9 <= i5; i9++) {
            int i10 = furnitureGrid[activeMenu][i9 + 1][0];
            GameScreen.textBuffer.setLength(0);
            if (i10 == -1) {
                GameScreen.textBuffer.append(labelTable[bestRange][menuData[menuPage][i9 - entryTotal]]);
            } else if (i10 == 57) {
                if (celebrityTimerState == 137) {
                    int i11 = 1;
                    if ((furnitureGrid[activeMenu][i9 + 1][2] & 1) != 0) {
                        i11 = 3;
                    }
                    selectFont(i11);
                    appendEntryNamesReversed(paletteData[i9]);
                } else {
                    appendEntryNames(paletteData[i9]);
                }
            } else {
                if (celebrityTimerState == 105 && cardData[activeRuleSet][curTeam][0] == 1) {
                    GameScreen.textBuffer.append(labels[193][MODE_NONE - 1]);
                }
                GameScreen.textBuffer.append(labels[i10][0]);
                if (celebrityTimerState == 104) {
                    GameScreen.textBuffer.append(' ');
                    GameScreen.textBuffer.append(keyChar);
                    // Prices are shown in thousands, so 125000 becomes 125K.
                    GameScreen.textBuffer.append(Stats.prices[pendingEvent][i9 - i4] / 1000);
                    GameScreen.textBuffer.append('K');
                }
                if (celebrityTimerState == 105) {
                    int i12 = cardData[activeRuleSet][curTeam][0];
                    int i13 = animTable[i12][entryIndexes[i9]];
                    GameScreen.textBuffer.append(' ');
                    GameScreen.textBuffer.append(keyChar);
                    GameScreen.textBuffer.append(Stats.prices[i13][entryRanges[i9]] / 1000);
                    GameScreen.textBuffer.append('K');
                }
                if (celebrityTimerState == 155) {
                    GameScreen.textBuffer.append(" (");
                    // Row durations step by 24: the first row shows 24 and the second shows 48.
                    GameScreen.textBuffer.append((i9 + 1 - i4) * 24);
                    GameScreen.textBuffer.append(' ');
                    GameScreen.textBuffer.append(labels[148][0]);
                    GameScreen.textBuffer.append(")");
                }
            }
            if (z) {
                // A row is disabled when its bit is set in the header mask or it has flag 2. Only
                // rows 0 to 31 can be masked. A disabled row gets no cursor marker and is struck
                // through in red.
                boolean z2 = ((1 << i9) & furnitureGrid[activeMenu][0][4]) == 0;
                if (furnitureGrid[activeMenu][i9 + 1].length > 2 && (furnitureGrid[activeMenu][i9 + 1][2] & 2) != 0) {
                    z2 = false;
                }
                if (i9 == cursor && z2) {
                    Engine.drawSpriteFrame(menuItems2[0][0], 7, bulletCount + offset + 5 + columnX + 4, i, 0);
                }
                boolean z3 = true;
                if (z2 && tutorialActive) {
                    for (int i14 = 0; i14 < 2; i14++) {
                        // While tutorial flags are set, selectable rows blink, hidden 8 frames out
                        // of every 16.
                        if (activeFlags[i14] && (GameScreen.frameCount & 15) > 7) {
                            z3 = false;
                            break;
                        }
                    }
                    if (furnitureGrid[activeMenu][0][1] == 151 && furnitureGrid[activeMenu][i9 + 1][1] == 81 && !tutorialFlags[19]) {
                        z3 = true;
                    }
                }
                if (z3) {
                    GameScreen.drawText(font, bulletCount + offset + 5, i + 0);
                }
                if (!z2) {
                    GameScreen.fillRectClipped(bulletCount + offset + 5, i + 0 + (font.lineHeight >> 1), columnX, 1, -65536);
                }
                i += i2;
            } else {
                int measureText = GameScreen.measureText(font);
                if (measureText > columnX) {
                    columnX = measureText;
                }
            }
        }
        columnX += 4;
    }

	/**
	 * Applies the disable rule used when drawing the rows: flag 2 on the row, or the row's bit in
	 * header field 4.
	 */
	static final boolean isItemSelectable(int menu, int row) {
        if (furnitureGrid[menu][row + 1].length > 2 && (furnitureGrid[menu][row + 1][2] & 2) != 0) {
            return false;
        }
        if (isBitSet(row, furnitureGrid[menu][0][4])) return false;
        return true;
    }

	static {
        frameCounter = 0;
        currentPage = 0;
        menuItems2 = (new Image[][] {
            null, null, null, null, null
        });
        bedOrder = null;
        cardData = (int[][][]) null;
        bitBuffer = new int[32];
        labelTable = (String[][]) null;
        roomRates = null;
        freeSlots2 = null;
        animTable = (int[][]) null;
        animationFrames = (int[][][]) null;
        cardLinks = (int[][][]) null;
        pendingEvent = 0;
        MODE_NONE = 0;
        SLOT_X = 0;
        modeIdle = 1;
        KIND_TWO = 2;
        KIND_THREE = 3;
        KIND_FOUR = 4;
        KIND_FIVE = 5;
        KIND_SIX = 6;
        unitStats = (int[][]) null;
        activeCount2 = 0;
        departures = 0;
        itemLimit = 0;
        celebrityDay = -1;
        celebrityCounter = 0;
        cooldownFlag = 0;
        currentLevel = 0;
        difficultyLevels = (new int[] {
            0, 0, 0, 1, 1, 1, 1, 1, 2, 2, 
            3, 3
        });
        ammoCount2 = 0;
        // Starting at -1 means no real state matches before the first changeState. Empty-history
        // and not-yet-set markers also use -1 below.
        celebrityTimerState = -1;
        flashTimer = 0;
        lastTickTime = -1L;
        lastFrameTime = -1L;
        colorTable = (new int[] {
            -1, -1, -16777216
        });
        needsRedraw = false;
        inputLocked = false;
        cursor = 0;
        alertShown = false;
        cancelFlag = false;
        animX2 = -1;
        animY2 = -1;
        animating = false;
        activeMenu = -1;
        dirtyFlag2 = 0;
        lastRow = 0;
        keyStates = new int[20];
        historyTop = -1;
        levelTime = 0;
        columnX = 0;
        columnWidth = 0;
        bulletCount = 0;
        arrowX = 0;
        bottomMargin = 0;
        furnitureGrid = (int[][][]) null;
        cursorSlots = null;
        keyTimers = new int[10];
        menuData = (int[][]) null;
        entryIndexes = new int[24];
        entryRanges = new int[24];
        paletteData = new int[68];
        introDone = false;
        pendingLanguage = -1;
        tickStep = 0;
        frameDelay = 0;
        language = 1;
        activeRuleSet = 0;
        bestRange = 0;
        curTeam = 0;
        selectedItem = 0;
        bossHealth = 0;
        entryTotal = 0;
        lastScreen = 0;
        tutorialActive = true;
        activeFlags = new boolean[2];
        tutorialFlags = null;
        frameLimit = 60;
        cursorBaseY = -1;
    }
}
