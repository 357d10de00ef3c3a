package MILE;

final class GameEngine {
	static int[] budgetLimits = null;
	static BitmapFont font = null;
	static int[] valueList = null;
	static String[][] labels = null;
	static String[][] messages = null;
	static char lastChar;
	static Sprite[][] menuItems = { null, null, null, null, null };
	static int[] statCounts = new int[10];
	static int[] bedOrder = null;
	static int[][][] cardData = null;
	static int[] slotCounts = new int[32];
	static int floorCount;
	static String[][] labelTable = null;
	static int[] roomRates = null;
	static int[] roomOrder = null;
	static int matchIndex = 0;
	static int[][] gridTable = null;
	static int[][] countTable = null;
	static int randomState = 1067433557;
	static int slotCount = 0;
	static int[][][] cardLinks = null;
	static int unlockIndex = 0;
	static int modeIndex = 0;
	static int nextIndex = 0;
	static int stepSize = 1;
	static int pageSize = 2;
	static int[][][] linkTable = null;
	static int[] itemIndices = null;
	static int[][] unitStats = null;
	static int activeCount2 = 0;
	static int itemLimit = 0;
	static int[][] rowTable = new int[3][7];
	static int[][] patients = null;
	static int patientCount = 0;
	static int sortMode = 0;
	static int tickCount = 0;
	static int unlockCount = 0;
	static int visibleCount = 0;
	static int saveSlot = 0;
	static int problemIndex = -1;
	static int totalScore = 0;
	static boolean assignedFlag = false;
	static boolean needsRedraw = false;
	static int cursorRow2 = 0;
	static int cursor = 0;
	static int anchorX = -1;
	static int anchorY = -1;
	static int pendingIndex = -1;
	static int queueHead = 0;
	static int queueTail = 0;
	static int activeSlot = -1;
	static int animTick = 0;
	static int animFrame = 0;
	static int scrollX = 0;
	static int scrollY = 0;
	static int scrollMax = 0;
	static boolean pausedFlag = false;
	static int pendingLanguage = -1;
	static String[][] helpText = null;
	static int difficulty = 1;
	static final int[] hitX = new int[6];
	static boolean helpPending = false;
	static boolean hasAlert = false;
	static int listIndex = 0;
	static int listOffset = 0;
	static int listCount = 0;
	static int eventCount = 0;
	static int[] eventLog = null;
	static boolean[] actionFlags = new boolean[10];
	static boolean dirty = false;
	static int bonusItem = -1;
	static int activeRuleSet = 0;
	static int curTeam = 0;
	static int selectedItem = 0;
	static int activeStage = 0;
	static boolean tutorialActive = true;
	static final boolean[] activeFlags = new boolean[2];
	static final boolean[] buttonPressed = new boolean[2];
	static final int[] helpCodes = { 171, 164, 165, 160, 161, 163, 166, 86, 88, 162, 90, 92, 94, 55, 57, 59, -1, 63,
			65, 67, 69, 71, 49, 6, 175, 176, 177, 180, 73, 70, 40, 75 };
	static boolean[] tutorialFlags = null;
	static boolean[] cellFlagsB = null;
	static int checkpointIndex = 0;
	static int energyLevel = 0;
	static int bestTime = 0;
	static int fuelLevel = 0;
	static int ammoLevel = 0;
	static int dialogDelay = 0;
	static int boostTimer = 0;
	static boolean[] eventFlags = new boolean[10];
	static final int[] pointValues = { 100, 200, 3000, 3000, 5000, 5000, 3000, 5000, 3000, 10000 };
	static int menuX = 0;
	static int menuY = 0;
	static final int[] noneSlot = { -1 };
	static int[][] itemSlots = null;
	static int markerCount = 0;
	static int markerEnd = 0;
	static int targetCount = 0;
	static int targetCursor = 0;
	static int[] targetList = null;
	static int[] targetWeights = null;
	static boolean cardPlaced = false;
	static boolean isHeld = false;
	static int refreshArg = 0;
	static int[] scrollBuffer = new int[8];

	static final boolean isSlotUsable(final int i) {
		return Engine.checkKey(i, 0);
	}

	/**
	 * The list is dropped only when every unread slot is unusable and the last slot is too.
	 */
	static final void trimSlots() {
		helpPending = false;
		cardPlaced = false;
		if (hasPlaceableSlot())
			return;
		if (!isSlotUsable(listCount - 1))
			listCount = 0;
	}

	static final boolean hasPlaceableSlot() {
		for (int index = 0; index < listCount; index++)
			if (!actionFlags[index] && isSlotUsable(index))
				return true;
		return false;
	}

	static final void drawSlotMenu() {
		boolean tick = false;
		// The redraw state is captured before the empty-list message clears needsRedraw, so the
		// frame still draws on that pass.
		final boolean lastDirty = needsRedraw;
		selectFont(1);

		final int msgH = font.lineHeight + 2;
		centerTitleImage(needsRedraw);

		int yy = menuY;
		int rectHeight = 90 - (msgH << 1);
		int visibleItems = rectHeight / font.lineHeight;

		if (isHeld) {
			isHeld = false;
			Engine.showNotice(refreshArg);
		}

		if (needsRedraw) {
			BitmapFont.style = 1;
			if (listCount <= 0) {
				Renderer.textBuffer.setLength(0);
				Renderer.textBuffer.append(messages[117][0]);
				Renderer.drawText(font, 120, 185 + yy);
				needsRedraw = false;
			}
		}
		if (listCount > 0) {
			yy += 185;
			if (hasKeyFlag(65616))
				Renderer.pressedKeys |= 0x80002;
			// tick is set only when the last line of the slot's text is visible. Paging to another
			// slot clears it, so a slot is marked read only on the pass that reaches its end.
			if (Engine.scrollPos + visibleItems >= Engine.scrollLimit)
				tick = true;
			int y = yy + rectHeight + 17;
			selectFont(1);
			Engine.drawPanel(helpText[pendingLanguage], 0, 1, 30, yy, 180, rectHeight, 0,
					rectHeight + 17, 17);
			if (!hasAlert) {
				if (listIndex > 0) {
					if (!Engine.hintShown) {
						Engine.drawArrow(0, 1, 108, y);
					}
					BitmapFont.style = 2;
					Renderer.textBuffer.setLength(0);
					Renderer.textBuffer.append(labels[192][0]);
					Renderer.drawText(font, 90, y);
					if (hasKeyFlag(32772)) {
						Renderer.pressedKeys = 0;
						tick = false;
						isSlotUsable(listIndex - 1);
					}
				}
				if (listIndex < listCount - 1) {
					if (!Engine.hintShown) {
						Engine.drawArrow(1, 0, 131, y);
					}
					BitmapFont.style = 0;
					Renderer.textBuffer.setLength(0);
					Renderer.textBuffer.append(labels[28][0]);
					Renderer.drawText(font, 149, y);
					if (hasKeyFlag(131080)) {
						Renderer.pressedKeys = 0;
						tick = false;
						isSlotUsable(listIndex + 1);
					}
				}
			}
		}

		BitmapFont.style = 0;
		int softkeyLabel = 28;
		boolean stateChanged = false;

		if (tick) {
			final boolean last = listIndex == listCount - 1;
			softkeyLabel = hasAlert ? 14 : 6;
			actionFlags[listIndex] = true;

			if (last)
				cardPlaced = true;

			// While an alert is up, every slot before the last shows label 5. Pressing confirm
			// there skips to the last slot instead of closing.
			if (hasAlert && !cardPlaced)
				softkeyLabel = 5;

			if (hasKeyFlag(65616)) {
				if (softkeyLabel != 5)
					stateChanged = true;
				else if (!hasPlaceableSlot())
					isSlotUsable(listCount - 1);
			}
		}

		if (lastDirty)
			drawFrame(-1, softkeyLabel);

		if (stateChanged) {
			hasAlert = false;
			updateHelpState();
			if (listOffset == 16) {
				tryUnlock(24);
				if (checkpointIndex <= 0)
					checkpointIndex = 1;
			}
			revertState();
		}
	}

	static final void maybeShowHint() {
		if (!tutorialActive)
			return;
		if (cardData[activeRuleSet][curTeam][3] > 0)
			tryUnlock(5);
	}

	/**
	 * The menu hint comes from the first unmet step in this chain, and each later check assumes
	 * the earlier ones passed. The menu flags are cleared first, so a return with no hint leaves
	 * nothing disabled.
	 */
	static final void updateHelpState() {
		clearMenuFlags(100);
		if (!tutorialActive)
			return;
		activeFlags[0] = !tutorialFlags[23];
		activeFlags[1] = tutorialFlags[17] && !tutorialFlags[19] || tutorialFlags[24] && !tutorialFlags[31];

		if (activeFlags[0]) {
			if (!tutorialFlags[0]) {
				if (tryUnlock(0)) {
					disableMenuItems(100, -1, -1, 84);
					hasAlert = false;
				}
				return;
			}
			if (!cellFlagsB[0]) {
				disableMenuItems(100, -1, -1, 84);
				return;
			}
			if (energyLevel <= 0) {
				disableMenuItems(100, -1, -1, 102);
				return;
			}
			if (!tutorialFlags[3]) {
				disableMenuItems(100, -1, -1, -1);
				return;
			}
			if (bestTime <= 0) {
				disableMenuItems(100, -1, -1, 138);
				return;
			}
			if (!tutorialFlags[7]) {
				disableMenuItems(100, -1, -1, -1);
				return;
			}
			if (!tutorialFlags[14]) {
				disableMenuItems(100, -1, -1, 102);
				return;
			}
			if (!tutorialFlags[4]) {
				disableMenuItems(100, -1, -1, -1);
				return;
			}
			if (fuelLevel <= 0) {
				disableMenuItems(100, -1, -1, 138);
				return;
			}
			if (!tutorialFlags[8]) {
				disableMenuItems(100, -1, -1, -1);
				return;
			}
			if (ammoLevel <= 0) {
				disableMenuItems(100, -1, -1, 102);
				return;
			}
			if (activeFlags[0]) {
				disableMenuItems(100, -1, -1, -1);
				if (tutorialFlags[9] && !tutorialFlags[23]) {
					bonusItem = curTeam;
					dirty = true;
				}
			}
		}
		else {
			// When step 17 unlocks, unit 0's fields 31 and 32 go to the event log as its two
			// arguments.
			if (tutorialFlags[16] && !tutorialFlags[17] && tryUnlock(17)) {
				eventLog[eventCount++] = unitStats[0][31];
				eventLog[eventCount++] = unitStats[0][32];
				activeFlags[1] = true;
			}
			if (tutorialFlags[19] && !tutorialFlags[26]) {
				clearMenuFlags(100);
				return;
			}
			if (activeFlags[1]) {
				disableMenuItems(100, -1, -1, 102);
			}
		}
	}

	/**
	 * Types 1 and 2 count only when field 1 is positive; other types count whenever present. Only
	 * types 0 to 9 are tallied.
	 */
	static final void countTypes(final int _levindex) {
		for (int i = 0; i < 10; i++) {
			statCounts[i] = 0;
			for (int k = 0; k < cardData[_levindex].length; k++)
				if (cardData[_levindex][k][0] == i)
					if (i == 2 || i == 1) {
						if (cardData[_levindex][k][1] > 0)
							statCounts[i]++;
					} else
						statCounts[i]++;
		}

	}

	/**
	 * Counts restart from zero on every call, so the labels number entries in floor order, for
	 * example the second type-3 card gets its name plus " 2". Type 1 and 2 cards with no links are
	 * neither counted nor labelled.
	 */
	static final void refreshLabels() {
		for (int it = 0; it < 10; it++)
			statCounts[it] = 0;
		for (int i = 0; i < countTable.length; i++)
			countTable[i][1] = 0;
		for (int i = 0; i < floorCount; i++)
			for (int k = 0; k < cardData[i].length; k++) {
				int type;
				if ((type = cardData[i][k][0]) == 2 || type == 1) {
					if (cardData[i][k][1] <= 0)
						continue;
				}
				statCounts[type]++;
				Renderer.textBuffer.setLength(0);
				Renderer.textBuffer.append(labels[roomRates[type]][0]);

				if (type != 0) {
					Renderer.textBuffer.append(' ');
					Renderer.textBuffer.append(statCounts[type]);
				}

				if (type == 1 || type == 2) {
					// each linked entry takes 12 values
					int off = 0;
					for (int j = 0; j < cardData[i][k][1]; j++) {
						int linkVal = cardLinks[i][k][0 + off];
						for (int r = 0; r < countTable.length; r++)
							if (linkVal == countTable[r][0]) {
								Renderer.textBuffer.setLength(0);
								Renderer.textBuffer.append(labels[countTable[r][2]][0]);
								Renderer.textBuffer.append(' ');
								Renderer.textBuffer.append(++countTable[r][1]);
							}

						off += 12;
					}
				}

				labelTable[i][k] = Renderer.textBuffer.toString();
			}

		System.gc();
	}

	static final void addHealth(final int _ind, final int _pnts) {
		unitStats[_ind][59] += _pnts;
		updateLevel(_ind);
	}

	static final void subtractHealth(final int _ind, final int _pnts) {
		final int old = unitStats[_ind][59];
		unitStats[_ind][59] -= _pnts;
		updateLevel(_ind);
		// The alert fires once, on the call that takes the value from above 20 to 20 or below. The
		// value is read after updateLevel has clamped it.
		if (old > 20 && unitStats[_ind][59] <= 20)
			if (canSendMessage(32768)) {
				eventLog[eventCount++] = unitStats[_ind][31];
				eventLog[eventCount++] = unitStats[_ind][32];
			}
	}

	/**
	 * Without a linked index the value is left as is, not even clamped. Otherwise it is floored at
	 * 0, snapped to the top two thresholds, and the level and value are copied to the linked unit.
	 */
	static final void updateLevel(final int _ind) {

		int link;
		if ((link = getLinkedIndex(_ind)) < 0)
			return;

		// lower bound
		if (unitStats[_ind][59] <= 0)
			unitStats[_ind][59] = 0;

		// values at or above the two top thresholds snap to them
		if (unitStats[_ind][59] >= budgetLimits[budgetLimits.length - 1])
			unitStats[_ind][59] = budgetLimits[budgetLimits.length - 1];
		else if (unitStats[_ind][59] >= budgetLimits[budgetLimits.length - 2])
			unitStats[_ind][59] = budgetLimits[budgetLimits.length - 2];

		unitStats[_ind][54] = 4;
		// The level is 4 << (i + 1) for the last threshold the value reaches, or 4 if it reaches
		// none. Reaching thresholds 0 and 1 gives 4 << 2 = 16.
		for (int i = 0; i < budgetLimits.length; i++)
			if (unitStats[_ind][59] >= budgetLimits[i])
				unitStats[_ind][54] = 4 << i + 1;

		unitStats[link][54] = unitStats[_ind][54];
		unitStats[link][59] = unitStats[_ind][59];
	}

	static final int halfCell(final int _adX, final int _adY) {
		return Screen.gridValues[_adX][_adY] >> 1;
	}


	/**
	 * Bits 31 and up always read as unset. Java masks the shift count, so 1 << 32 would equal 1
	 * and test bit 0 instead.
	 */
	static final boolean testBit(final int _bit, final int _bits) {
		if (_bit >= 31)
			return false;
		if ((1 << _bit & _bits) != 0)
			return true;
		return false;
	}

	static final void resetMenu() {
		buildStaffEntries(false, 0);
		cursor = cursorRow2 = 0;
	}

	static final void handleKeys() {
		Renderer.textBuffer.setLength(0);
		Engine.beginPanel(null, 32);
		drawProblemDetails();
		drawFrame(-1, 6);
		if (hasKeyFlag(32772)) {
			if (cursorRow2 > 0)
				cursorRow2--;
		}
		if (hasKeyFlag(131080)) {
			// The row is held between 0 and 31.
			if (cursorRow2 < 31)
				cursorRow2++;
		}
		if (hasKeyFlag(64))
			changeState(0);
	}

	/**
	 * A target is any other item whose matchScore is not -1. Both cursors restart at 0.
	 */
	static final void collectTargets() {
		cursorRow2 = targetCursor = targetCount = 0;
		for (int i = 0; i < itemLimit; i++) {
			if (i == selectedItem)
				continue;
			if (matchScore(i, selectedItem) == -1)
				continue;
			targetList[targetCount] = i;
			targetWeights[targetCount] = 1;
			targetCount++;
		}
	}

	static final void drawDetailPanel() {

		final int _ind = selectedItem;
		Renderer.textBuffer.setLength(0);
		if (targetCount <= 0) {
			Engine.beginPanel(null, 1);
			int x = menuX + 32;
			int y = menuY + 117;
			for (int i = 0; i < messages[154].length; i++) {
				Renderer.textBuffer.setLength(0);
				Renderer.textBuffer.append(messages[154][i]);
				Renderer.drawText(font, x, y);
				y += 14;
			}
			drawFrame(-1, 6);
			if (hasKeyFlag(64)) {
				changeState(0);
				return;
			}
			return;
		}
		final int target = targetList[targetCursor];
		appendEntryNames(target);
		Engine.beginPanel(noneSlot, noneSlot.length);

		int px = menuX + 175;
		int py = menuY + 131;
		Engine.drawSprite(px, py, 32, 64,
				32, 64, unitStats[target][25],
				4, 0, 0);

		int x = menuX + 32;
		int y = menuY + 89;
		if (targetCount > 1) {
			px = menuX + 175 + 16;
			Engine.drawArrow(2, 3, px, py - 5);
			Engine.drawArrow(3, 2, px, py + 64 + 5);
		}

		int msg = 66;
		Renderer.textBuffer.setLength(0);

		if (isAssigned(target)) {
			if (unitStats[activeStage][69] < 4)
				msg = 121;
			Renderer.textBuffer.append(messages[msg][0]);
			Renderer.textBuffer.append(':');
			Renderer.drawText(font, x, y);
			y += 14;

			Renderer.textBuffer.setLength(0);
			appendEntryNames(getLinkedIndex(target));
		} else {
			msg = 121;
			Renderer.textBuffer.append(messages[msg][0]);
			Renderer.textBuffer.append(':');
			Renderer.drawText(font, x, y);
			y += 14;

			Renderer.textBuffer.setLength(0);
			Renderer.textBuffer.append(messages[129][0]);
		}
		Renderer.drawText(font, x, y);

		y += 28;

		int count = 0;
		for (int i = 0; i < 2; i++) {

			int cause;
			if ((cause = unitStats[target][45 + i]) >= 0) {
				y = Engine.wrapText(messages[0], cause, x, y, 120);
				count++;
			}
		}
		if (count == 0) {
			Renderer.textBuffer.setLength(0);
			Renderer.textBuffer.append(messages[115][0]);
			Renderer.drawText(font, x, y);
			y += 14;
		}
		BitmapFont.style = 0;

		y += 28;

		final int regret = unitStats[target][36];
		Renderer.textBuffer.setLength(0);
		Renderer.textBuffer.append(messages[42][0]);
		Renderer.drawText(font, x, y);

		Engine.drawBar(0,
				4, menuX + 32, y + 14,
				Renderer.measureText(font) + 5);

		y += 28;

		Renderer.textBuffer.setLength(0);
		Renderer.textBuffer.append(messages[43][regret]);
		Renderer.drawText(font, x, y);
		drawFrame(4, 6);

		if (hasKeyFlag(64)) {
			changeState(0);
			return;
		}

		if (hasKeyFlag(8193)) {
			Renderer.pressedKeys &= ~8193;
			// Left and right wrap around the target list, so with 3 targets moving left from index
			// 0 goes to index 2.
			if (--targetCursor < 0) {
				targetCursor = targetCount - 1;
				return;
			}
		} else if (hasKeyFlag(524290)) {
			Renderer.pressedKeys &= ~524290;
			if (++targetCursor >= targetCount) {
				targetCursor = 0;
				return;
			}
		} else if (hasKeyFlag(32772)) {
			if (cursorRow2 > 0) {
				cursorRow2--;
				return;
			}
		} else if (hasKeyFlag(131080)) {
			if (cursorRow2 < noneSlot.length - 1) {
				cursorRow2++;
				return;
			}
		} else if (hasKeyFlag(65584)) {
			// During the tutorial, before step 19, an item holding a valid entry can be linked
			// only to the item it already matches. Any other choice goes to state 84 instead.
			if (tutorialActive && !tutorialFlags[19] && hasValidItem(_ind) && !isMatchedTo(_ind, target)) {
				if (tryUnlockHelp(28, true)) {
					eventLog[eventCount++] = unitStats[_ind][43];
				}
				changeState(84);
				return;
			}
			Renderer.pressedKeys &= ~65584;
			linkPair(_ind, target);
			unitStats[_ind][63] = 0;
			unitStats[target][63] = 0;
			if (tutorialActive && !tutorialFlags[19]) {
				if (tryUnlock(19)) {
					boostTimer = 1;
					changeState(30);
					return;
				}
			}
			changeState(0);
		}

	}

	/**
	 * Unless _extFlag is set, difficulty 1 or less adds nothing and returns index unchanged.
	 * Otherwise one marker is written per row of itemSlots, and always at least one, followed by
	 * the closing entry h.
	 */
	static final int buildPlanLayout(int index, final int[] _items, final int[] _vals, final boolean _extFlag) {
		int Help = 172, h = 173;
		if (_extFlag) {
			Help = 102;
			h = 103;
		} else if (difficulty <= 1)
			return index;

		if (hitX[0] > 0)
			_items[index++] = Help;
		markerEnd = index;
		markerCount = 0;
		for (int i = 0; i < itemSlots.length; i++)
			for (int j = 0; j < itemSlots[i].length; j++)
				itemSlots[i][j] = -1;
		int count = 0;
		// Positive entries of _vals fill itemSlots row by row. With rows of 4 and 6 positive
		// values, rows 0 and 1 are used and two markers are written.
		for (int i = 0; i < 32; i++)
			if (_vals[i] > 0) {
				int r = count / itemSlots[0].length;
				int k = count % itemSlots[0].length;
				itemSlots[r][k] = i;
				if (k == 0) {
					_items[index++] = Help;
					markerCount++;
				}
				count++;
			}
		if (markerCount == 0) {
			_items[index++] = Help;
			markerCount = 1;
		}
		_items[index++] = h;
		return index;
	}

	static final boolean tryUnlock(final int index) {
		return tryUnlockHelp(index, false);
	}

	/**
	 * Each tutorial step fires at most once unless _forceUnlock is set. Step 7 also waits for
	 * dialogDelay to be exactly 1.
	 */
	static final boolean tryUnlockHelp(final int index, final boolean _forceUnlock) {

		if (!tutorialActive)
			return false;

		if (index == 7 && dialogDelay != 1)
			return false;

		if (!tutorialFlags[index] || _forceUnlock) {
			boolean validMessage = false;

			// A -1 code sets the flag and the alert without logging an event, so such a step never
			// depends on canSendMessage.
			if (helpCodes[index] == -1) {
				validMessage = true;
				hasAlert = true;
			} else if (canSendMessage(4096)) {
				eventLog[eventCount++] = index;
				validMessage = true;
				hasAlert = true;
			}

			if (validMessage) {
				// The flag must be set before updateHelpState runs, because step 23's flag is what
				// switches that method to its second branch.
				tutorialFlags[index] = true;
				if (index == 23) {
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
	static final void drawScrollList() {
		int rowCount = 3;
		int height = 3;
		cursorRow2 = cursor / 3;

		if (rowCount + cursor > 10)
			rowCount = 10 - cursor;

		if (3 * rowCount != 10)
			height += 1;

		Renderer.textBuffer.setLength(0);
		Renderer.textBuffer.append(labels[190][0]);

		Engine.beginPanel(null, height);
		int y = menuY + 61;
		int x = menuX + 32;

		y += 42;

		BitmapFont.style = 0;

		int tx = menuX + 212 - 7 -
				Layout.table[7][2];
		// centres the check box on a 14-pixel row
		int boxOffset = 14 - Layout.table[7][3] >> 1;
		for (int i = cursor, k = 0; k < rowCount; i++, k++) {
			int ty = y + boxOffset;
			int outY = Engine.drawOption(messages[46], i, 1, x, y, tx - 1 - x,
					14, 0);
			y = outY + 14;

			Renderer.drawRectOutline(tx, ty,
					Layout.table[7][2], Layout.table[7][3], 0xFFFF0000);

			if (eventFlags[i])
				Engine.drawIcon(menuItems[0][0], 7, tx, ty, 0);
		}

		drawFrame(-1, 6);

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
	 * Field 2 is reset to -1 and the others to 0. The type comes from bedOrder for this slot, and
	 * anything occupying the card is then moved out.
	 */
	static final void initCard(final int floor, final int adB) {
		cardData[floor][adB][1] = 0;
		cardData[floor][adB][2] = -1;
		cardData[floor][adB][3] = 0;
		cardData[floor][adB][4] = 0;
		cardData[floor][adB][5] = 0;
		cardData[floor][adB][6] = 0;
		cardData[floor][adB][7] = 0;
		cardData[floor][adB][0] = bedOrder[adB];

		unlinkCard(floor, adB);
	}

	/**
	 * Card 0 of floor 0 is never emptied. It is where the patients and units from every other card
	 * are sent.
	 */
	static final void unlinkCard(final int floor, final int adB) {
		if (floor == 0 && adB == 0)
			return;
		for (int i = patientCount - 1; i >= 0; i--)
			if (patients[i][0] == floor && patients[i][1] == adB) {
				startAction(patients[i], 6);
				moveToRoom(i, 0, 0);
			}

		for (int i = itemLimit - 1; i >= 0; i--)
			if (unitStats[i][0] == floor && unitStats[i][1] == adB) {
				if (unitStats[i][21] == 2)
					unitStats[i][6] = -1;
				unitStats[i][7] = -1;
				startAction(unitStats[i], 1);
				moveUnit(i, 0, 0);
			}
	}

	/**
	 * Ids 10 and up are ignored, and each id pays its points only the first time.
	 */
	static final void unlockItem(final int _ind) {
		if (_ind >= 10)
			return;
		if (eventFlags[_ind])
			return;
		eventFlags[_ind] = true;
		addPoints(pointValues[_ind],
				0x4);
		if (canSendMessage(524288)) {
			eventLog[eventCount++] = _ind;
			hasAlert = true;
		}

		for (int i = 0; i < eventFlags.length; i++)
			if (eventFlags[i] == false)
				return;

		// every item is unlocked
		queueMessage(62, true, false);
	}

	/**
	 * kind indexes scrollBuffer, so it must be 0 to 7.
	 */
	static final void addPoints(final int _pts, int kind) {
		scrollBuffer[kind] += _pts;
		totalScore += _pts;
		updateScoreAndDifficulty(false);
	}

	static final void drawScoreMenu() {

		Renderer.textBuffer.setLength(0);
		Renderer.textBuffer.append(messages[181][0]);

		Engine.beginPanel(null, 1);

		int y = menuY + 117,
				x = menuX + 32;

		drawLabel(182, difficulty,
				x, y);

		y += 28;

		int tx = Engine.drawTextBlock(messages[56], x, y, 14);
		Renderer.textBuffer.setLength(0);
		Renderer.textBuffer.append(totalScore);
		BitmapFont.style = 2;
		Renderer.drawText(font, menuX + 212, tx);

		drawFrame(5, -1);
		if (hasKeyFlag(65584)) {
			deleteSavedGame();
			changeState(161);
		}
	}

	static final boolean hasValidItem(final int _ind) {
		if (getItemIndex(_ind) != -1)
			return true;
		return false;
	}

	/**
	 * Field 43 counts only while field 44 is not positive.
	 */
	static final int getItemIndex(final int _ind) {

		if (unitStats[_ind][43] != -1)
			if (unitStats[_ind][44] <= 0)
				return unitStats[_ind][43];
		return -1;
	}

	static final void clearItem(final int _ind) {

		// The active count drops only for an item that was valid, and never goes below 0.
		if (hasValidItem(_ind)) {
			activeCount2--;
			if (activeCount2 < 0)
				activeCount2 = 0;
		}
		unitStats[_ind][43] = -1;
		unitStats[selectedItem][40] = 0;
	}
}
