package MILE;

final class GameEngine {
	static int[] bufferA = null;
	static BitmapFont font = null;
	static int[] freeSlots = null;
	static boolean optionsLoaded;
	static String[][] labels = (String[][]) null;
	static char keyChar;
	static int currentPage = 0;
	static Texture[][] menuItems2 = { null, null, null, null, null };
	static int[] bedOrder = null;
	static int[][][] cardData = (int[][][]) null;
	static int floorCount;
	static String[][] labelTable = (String[][]) null;
	static int[] freeSlots2 = null;
	static int animFrame2 = 0;
	static int animStep2 = 0;
	static int[][] frameTable = (int[][]) null;
	static int[][] countTable = (int[][]) null;
	static int[][][] animationFrames = (int[][][]) null;
	static int animationTimer = 0;
	static int[][][] cardLinks = (int[][][]) null;
	static int pendingEvent = 0;
	static int KIND_SIX = 6;
	static int[] candidateList = null;
	static int[][] unitStats = (int[][]) null;
	static int clearedRows = 0;
	static int activeCount2 = 0;
	static int itemLimit = 0;
	static int[][] patients = (int[][]) null;
	static int cooldownFlag = 0;
	static int currentLevel = 0;
	static int patientCount = 0;
	static int comboCount = 0;
	static int alarmTimer = 0;
	static int cursor = 0;
	static int animY2 = -1;
	static int dirtyFlag2 = 0;
	static int[][][] furnitureGrid = (int[][][]) null;
	static int[][] menuEntries = (int[][]) null;
	static int menuSize = 0;
	static int menuSelected = 0;
	static final int[] paletteData = new int[68];
	static String langName = null;
	static int camX = 0;
	static int camY = 0;
	static int hudHealth = 0;
	static int hudArmor = 0;
	static int hudAmmo = 0;
	static int hudFuel = 0;
	static int cursorCol = 0;
	static int cursorRow = 0;
	static int cursorDx = 0;
	static int cursorDy = 0;
	static boolean hasAlert = false;
	static boolean isWon = false;
	static boolean dirty = false;
	static int bonusItem = -1;
	static int activeRuleSet = 0;
	static int curTeam = 0;
	static int selectedItem = 0;
	static boolean tutorialActive = true;
	static final boolean[] activeFlags = new boolean[2];
	static boolean[] tutorialFlags = null;
	static boolean[] eventFlags = new boolean[10];
	static int menuIndex = -1;
	static int routeEnd = -1;

	static final boolean showRoomInfo() {
		// While key bit 0x200000 is held this overlay replaces the room view and returns true,
		// which makes updateGameTick return before any object or input processing.
		if ((GameScreen.currentKeys & 0x200000) != 0) {
			int floor = activeRuleSet;
			int room = curTeam;
			if (bonusItem != -1)
				room = bonusItem;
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
			GameScreen.textBuffer.append(cardData[floor][room][1]);
			GameScreen.drawText(font, 120, 20);
			y += 10;
			int objectType = cardData[floor][room][0];
			if (cardData[floor][room][1] > 0) {
				GameScreen.textBuffer.setLength(0);
				GameScreen.textBuffer.append("ACTIVE PATIENT: ");
				GameScreen.textBuffer.append(cardData[floor][room][2]);
				GameScreen.drawText(font, 120, 30);
				y += 10;
				int offset = 0;
				// Room 0 reads its object fields from the fourth 12-int record (offset 36) instead
				// of the first.
				if (room == 0)
					offset += 36;
				GameScreen.textBuffer.setLength(0);
				GameScreen.textBuffer.append("OBJECT LEVEL: ");
				GameScreen.textBuffer.append(cardLinks[floor][room][offset + 2]);
				GameScreen.drawText(font, 120, 40);
				y += 10;
				if (objectType == 1 || objectType == 2) {
					GameScreen.textBuffer.setLength(0);
					GameScreen.textBuffer.append("OBJECT LIFE: ");
					GameScreen.textBuffer.append(cardLinks[floor][room][offset + 1]);
					GameScreen.drawText(font, 120, 50);
					y += 10;
				}
				int staffIndex = cardLinks[floor][room][offset + 7];
				GameScreen.textBuffer.setLength(0);
				GameScreen.textBuffer.append("CONNECTED STAFF MEMBER: ");
				GameScreen.textBuffer.append(staffIndex);
				GameScreen.drawText(font, 120, y);
				y += 10;
				if (staffIndex >= 0) {
					GameScreen.textBuffer.setLength(0);
					appendEntryNames(staffIndex);
					GameScreen.drawText(font, 120, y);
					y += 10;
					GameScreen.textBuffer.setLength(0);
					GameScreen.textBuffer.append("SKILL: ");
					GameScreen.textBuffer.append(unitStats[staffIndex][35]);
					GameScreen.drawText(font, 120, y);
					y += 10;
					int stateIndex = unitStats[staffIndex][5];
					GameScreen.textBuffer.setLength(0);
					GameScreen.textBuffer.append("STATE: ");
					GameScreen.textBuffer.append(stateIndex);
					// The state label lookup may throw for state values outside the tables; it is
					// caught so the line still draws with the state number. The comma is appended
					// before the lookup and stays either way.
					try {
						GameScreen.textBuffer.append(',');
						GameScreen.textBuffer.append(labels[candidateList[stateIndex]][0]);
					} catch (Exception e) {
					}
					GameScreen.drawText(font, 120, y);
					y += 10;
				}
				GameScreen.textBuffer.setLength(0);
				GameScreen.textBuffer.append("PATIENTS: ");
				for (int slot = 8; slot < 11; slot++) {
					int patient = cardLinks[floor][room][offset + slot];
					GameScreen.textBuffer.append(patient);
					GameScreen.textBuffer.append(',');
				}
				GameScreen.drawText(font, 120, y);
				y += 10;
				GameScreen.textBuffer.setLength(0);
				GameScreen.textBuffer.append('(');
				GameScreen.textBuffer.append(cardLinks[floor][room][offset + 11]);
				GameScreen.textBuffer.append(')');
				GameScreen.drawText(font, 120, y);
			}
			return true;
		}
		return false;
	}

	static final void updateObjectStates() {
		for (int floor = 0; floor < floorCount; floor++) {
			for (int room = 0; room < cardData[floor].length; room++) {
				if (cardData[floor][room][1] <= 0)
					continue;
				int type = cardData[floor][room][0];
				int staff;
				// keep starts at 1 when no patient is active. Otherwise it becomes 1 only if the
				// active patient is still found in a slot. Types 0 and 4 never lose their active
				// patient this way.
				int keep = (staff = cardData[floor][room][2]) == -1 ? 1 : 0;
				int offset = 0;
				int count = 0;
				while (count < cardData[floor][room][1]) {
					for (int slot = 8; slot < 11; slot++) {
						int patientId;
						if ((patientId = cardLinks[floor][room][offset + slot]) == -1)
							continue;
						if (patientId == staff)
							keep = 1;
						// Slots 8 to 10 hold patient ids. A patient whose field 7 no longer names
						// this object index is unlinked here.
						if (patients[patientId][7] == count)
							continue;
						cardLinks[floor][room][offset + slot] = -1;
						int partner;
						if ((partner = cardLinks[floor][room][offset + 11]) != -1) {
							if (cardLinks[floor][room][offset + partner] == slot) {
								cardLinks[floor][room][offset + 11] = -1;
								cardData[floor][room][2] = -1;
							}
						}
					}
					count++;
					offset += 12;
				}
				if (type != 0 && type != 4 && keep == 0)
					cardData[floor][room][2] = -1;
			}
		}
	}

	static final void processRoomObjects() {
		for (int floor = 0; floor < floorCount; floor++) {
			for (int room = 0; room < cardData[floor].length; room++) {
				int unusedCount = 0;
				int unusedTotal = 0;
				for (int k = 0; k < cardData[floor][room][1]; k++)
					updateUnitTimer(floor, room, k);
			}
		}
	}

	static final boolean tickObjectTimers() {
		for (int floor = 0; floor < floorCount; floor++) {
			for (int room = 0; room < cardData[floor].length; room++) {
				int offset = 0;
				int type = cardData[floor][room][0];
				int k = 0;
				while (k < cardData[floor][room][1]) {
					if (type == 1 || type == 2) {
						// Negative life is a countdown: each tick lowers it further, and past -300
						// the object is removed. For example, -1 reaches -301 after 300 more
						// ticks.
						if (cardLinks[floor][room][offset + 1] < 0) {
							cardLinks[floor][room][offset + 1]--;
							if (cardLinks[floor][room][offset + 1] < -300) {
								int target = k;
								int kind;
								// For kinds 7 and 8, field 6 names the object index to remove
								// instead of this one.
								if ((kind = cardLinks[floor][room][offset + 0]) == 7 || kind == 8)
									target = cardLinks[floor][room][offset + 6];
								removeObjectSlot(target, floor, room);
								initCard(activeRuleSet, curTeam);
								int idx;
								for (idx = 0; idx < labels[83].length; idx++) {
									Ui.textBuffers[idx].setLength(0);
									Ui.textBuffers[idx].append(labels[83][idx]);
								}
								// The room name goes into the buffer right after the label lines,
								// so Ui.textBuffers needs at least the label count plus one
								// entries.
								int length = labels[83].length;
								Ui.textBuffers[length].setLength(0);
								Ui.textBuffers[length++].append(labelTable[floor][room]);
								Ui.setMode(3);
								Ui.showDialog(length);
								if (floor == activeRuleSet && room == curTeam) {
									removeCurrent(idx);
									initCard(activeRuleSet, curTeam);
									changeState(51);
								}
								// At most one timer event is handled per tick. A true result makes
								// updateGameTick return early.
								return true;
							}
						} else if (cardLinks[floor][room][offset + 1] == 0) {
							int occupied = 0;
							for (int slot = 8; slot < 11; slot++) {
								if (cardLinks[floor][room][offset + slot] != -1)
									occupied = 1;
							}
							if (occupied == 0) {
								int staffIndex;
								if ((staffIndex = cardLinks[floor][room][offset + 7]) != -1) {
									updatePatientPath(unitStats[staffIndex], 1);
									removeObject(floor, room, k);
									startAction(unitStats[staffIndex], 1);
								}
								int unusedA = 0;
								int unusedB = 0;
								for (int i = 0; i < labels[82].length; i++) {
									Ui.textBuffers[i].setLength(0);
									Ui.textBuffers[i].append(labels[82][i]);
								}
								int length = labels[82].length;
								Ui.textBuffers[length].setLength(0);
								Ui.textBuffers[length++].append(labelTable[floor][room]);
								Ui.showDialog(length);
								// Dropping life from 0 to -1 starts the countdown above, so this
								// dialog appears only once.
								cardLinks[floor][room][offset + 1]--;
								return true;
							}
						}
					}
					k++;
					offset += 12;
				}
			}
		}
		return false;
	}

	static final void updateGameTick() {
		// key mask and the state it switches to
		int[][] keyStates = { { 4096, 108 }, { 8192, 137 }, { 16384, 84 }, { 32768, 138 }, { 131072, 51 }, { 262144, 80 },
				{ 524288, 90 }, { 1048576, 91 } };
		int unusedFlag = 0;
		int busyFlag = 0;
		int staffCount = 0;
		int waitingCount = 0;
		if (cardData[activeRuleSet][curTeam][0] == 4) {
			int roomState = cardData[activeRuleSet][curTeam][7];
			for (int idx = 0; idx < itemLimit; idx++) {
				if (unitStats[idx][21] == 3) {
					staffCount++;
					if (isRoomReadyForStaff(idx))
						busyFlag = 1;
				}
			}
			for (int idx = 0; idx < patientCount; idx++) {
				if (patients[idx][40] == 1 && patients[idx][0] == activeRuleSet
						&& patients[idx][1] == curTeam)
					waitingCount++;
			}
			// For type 4 rooms, field 7 is downgraded from 3 to 2 when a staff member with field
			// 21 equal to 3 is ready, and reset to 0 when no patient of this room has field 40
			// set.
			if (roomState == 3 && busyFlag != 0)
				roomState = 2;
			if (waitingCount <= 0)
				roomState = 0;
			cardData[activeRuleSet][curTeam][7] = roomState;
		}
		int full = cardData[activeRuleSet][curTeam][7] == 2 ? 1 : 0;
		if (showRoomInfo())
			return;
		int option = full != 0 ? 132 : 35;
		if (tutorialActive) {
			for (int j = 0; j < 2; j++) {
				if (activeFlags[j] && furnitureGrid[menuIndex][0][4] != 0 && furnitureGrid[menuIndex][0][4] != routeEnd) {
					option = 35;
					// Blinks the option off for 8 of every 16 frames.
					if ((GameScreen.frameCount & 0xf) > 7)
						option = -1;
					break;
				}
			}
		}
		setAnimation(option, 79);
		// Order matters: timers are refreshed, stale patient links are pruned, and only then are
		// life countdowns checked.
		processRoomObjects();
		updateObjectStates();
		if (tickObjectTimers())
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
			if (full != 0) {
				if (cardData[activeRuleSet][curTeam][7] == 2) {
					if (staffCount != 0) {
						int ok = 0;
						for (int k = 0; k < itemLimit; k++) {
							if (isRoomReadyForStaff(k)) {
								ok = 1;
								break;
							}
						}
						if (ok != 0) {
							cardData[activeRuleSet][curTeam][7] = 1;
						} else {
							cardData[activeRuleSet][curTeam][7] = 3;
							queueMessage(53, true, false);
						}
					} else {
						cardData[activeRuleSet][curTeam][7] = 3;
						queueMessage(52, true, false);
					}
				}
			} else {
				changeState(100);
			}
		} else {
			int allowed = 1;
			// Key shortcuts stay disabled during the tutorial until flag 31 is set.
			if (tutorialActive && !tutorialFlags[31])
				allowed = 0;
			if (allowed != 0) {
				for (int k = 0; k < keyStates.length; k++) {
					if (hasKeyFlag(keyStates[k][0])) {
						GameScreen.pressedKeys = 0;
						changeState(keyStates[k][1]);
					}
				}
			}
		}
		int clearFlag = 0;
		if (tutorialActive && !tutorialFlags[9]) {
			bonusItem = -1;
			clearFlag = 1;
		}
		if (bonusItem == -1)
			drawMenu(true);
		if (bonusItem == -1) {
			if (clearFlag == 0) {
				if (tutorialActive && !tutorialFlags[23] && GameScreen.pressedKeys != 0
						&& (GameScreen.pressedKeys & ~0x80002) != 0)
					queueMessage(68, true, true);
				if (hasKeyFlag(524290)) {
					bonusItem = curTeam;
					dirty = true;
					return;
				}
			}
		} else {
			if (hasKeyFlag(65552)) {
				if (bonusItem != curTeam) {
					GameScreen.pressedKeys = 0;
					if (tutorialActive && tutorialFlags[9] && !tutorialFlags[23]
							&& cardData[activeRuleSet][bonusItem][1] == 0)
						queueMessage(179, true, true);
					else {
						// Emptiness is captured before switchState, which may change the object
						// count.
						int empty = cardData[activeRuleSet][bonusItem][1] <= 0 ? 1 : 0;
						tryUnlock(23);
						switchState(activeRuleSet, bonusItem, empty == 0);
						isWon = true;
						if (cardData[activeRuleSet][bonusItem][0] != 0) {
							dirty = true;
							if (empty != 0) {
								refreshLabels();
								playSfxSet();
							}
						}
						buildMenu(-1, -1);
					}
				}
				bonusItem = -1;
			}
			if (hasKeyFlag(32772)) {
				// Indices 0 to 31 form two rows of 16. Left wraps within the row, so 16 goes to 31
				// and 0 goes to 15.
				int rowBase = bonusItem / 16 * 16;
				bonusItem %= 16;
				bonusItem--;
				if (bonusItem < 0)
					bonusItem = 15;
				bonusItem += rowBase;
				if (bonusItem >= 32)
					bonusItem = 31;
				dirty = true;
				// Clears the bits of every direction combination (0x8004, 0x20008, 0x2001,
				// 0x80002) so later checks in this call ignore the same press.
				GameScreen.pressedKeys &= ~0xaa00f;
			}
			if (hasKeyFlag(131080)) {
				int rowBase = bonusItem / 16 * 16;
				// Right wraps within the row, so 15 goes to 0, and 31 or above goes to the row
				// start (16).
				if (bonusItem >= 31) {
					bonusItem = rowBase;
				} else {
					bonusItem %= 16;
					bonusItem++;
					if (bonusItem >= 16)
						bonusItem = 0;
					bonusItem += rowBase;
				}
				dirty = true;
				GameScreen.pressedKeys &= ~0xaa00f;
			}
			if (hasKeyFlag(8193)) {
				GameScreen.pressedKeys &= ~0xaa00f;
				int doMove = 1;
				if (tutorialActive && tutorialFlags[9] && !tutorialFlags[23] && bonusItem < 16)
					doMove = 0;
				if (doMove != 0) {
					dirty = true;
					bonusItem -= 16;
					// Moving up from the top row leaves room selection (-1) and rebuilds the menu.
					if (bonusItem < 0) {
						bonusItem = -1;
						buildMenu(-1, -1);
					}
				}
			}
			if (bonusItem < 16 && hasKeyFlag(524290)) {
				dirty = true;
				GameScreen.pressedKeys &= ~0xaa00f;
				bonusItem += 16;
			}
		}
	}

	static final void buildMenu(int entryIndex, int entryType) {
		int found = -1;
		menuSize = 0;
		if (activeRuleSet != 0 || curTeam != 0) {
			// Objects are listed for every room except floor 0, room 0. Entries are [type, index,
			// sort key], with type 0 for objects and 1 for staff, sorted by the key.
			for (int k = 0; k < animationTimer; k++) {
				menuEntries[menuSize][0] = 0;
				menuEntries[menuSize][1] = k;
				menuEntries[menuSize][2] = getSlot(k, 1);
				menuSize++;
			}
		}
		for (int k = 0; k < itemLimit; k++) {
			if (unitStats[k][0] == activeRuleSet && unitStats[k][1] == curTeam) {
				menuEntries[menuSize][0] = 1;
				menuEntries[menuSize][1] = k;
				menuEntries[menuSize][2] = unitStats[k][3];
				menuSize++;
			}
		}
		Ui.sortEntries(menuEntries, menuSize, 2);
		// A type 4 entry (the exit) is always appended last after sorting, so menuSize is at least
		// 1. menuEntries needs room for the objects, the staff and this entry.
		menuEntries[menuSize][0] = 4;
		menuEntries[menuSize][1] = 0;
		menuSize++;
		if (menuSize > 0)
			found = 0;
		menuSelected = 0;
		int newMenu = 1;
		// When rebuilding around an existing entry, it is found again by index and type because
		// sorting may move it. drawMenu is then skipped.
		if (entryIndex != -1) {
			for (int i = 0; i < menuSize; i++) {
				if (menuEntries[i][1] == entryIndex && menuEntries[i][0] == entryType) {
					newMenu = 0;
					found = i;
				}
			}
		}
		if (found != -1) {
			menuSelected = found;
			moveMenuSelection(0);
		}
		if (newMenu != 0)
			drawMenu(false);
	}

	static final void drawMenu(boolean draw) {
		cursorDx = 0;
		cursorDy = 0;
		int selIndex = -1;
		int selType = -1;
		if (menuSize > 0) {
			selIndex = menuEntries[menuSelected][1];
			selType = menuEntries[menuSelected][0];
		}
		if (hasKeyFlag(163852) && selIndex >= 0)
			buildMenu(selIndex, selType);
		if (menuSize > 0) {
			if (hasKeyFlag(32772)) {
				moveMenuSelection(-1);
				dirty = true;
			} else if (hasKeyFlag(131080)) {
				moveMenuSelection(1);
				dirty = true;
			} else if (hasKeyFlag(65552)) {
				if (menuEntries[menuSelected][0] == 4)
					changeState(84);
				else
					cycleMenuSelection(0);
			} else if (menuEntries[menuSelected][0] == 1) {
				int unitIdx = menuEntries[menuSelected][1];
				// A staff entry whose unit has left this room makes the menu stale, so it is
				// rebuilt and drawing restarts.
				if (unitStats[unitIdx][0] != activeRuleSet || unitStats[unitIdx][1] != curTeam) {
					buildMenu(-1, -1);
					drawMenu(draw);
					return;
				}
				cursorCol = unitStats[unitIdx][3];
				cursorRow = unitStats[unitIdx][4];
				handleTapCell();
				cursorDx = unitStats[unitIdx][17];
			}
		} else {
			cursorCol = hudAmmo >> 1;
			cursorRow = hudFuel >> 1;
			if (cardData[activeRuleSet][curTeam][0] == 0) {
				cursorCol = 12;
				cursorRow = 4;
			}
			handleTapCell();
		}
		if (draw) {
			Ui.clearDraw();
			if (menuEntries[menuSelected][0] == 4) {
				// Cells are 24 px. For example, column 5 with camX 2 and no HUD offset or nudge
				// gives x = 3 * 24 + 12 = 84, the cell centre.
				Ui.drawCursor(2, 2, 235 - (menuItems2[0][13].width >> 3), 31 + font.lineHeight + 5 + menuItems2[0][13].height);
			} else
				Ui.drawCursor(2, 2, hudHealth + cursorDx + (cursorCol - camX) * 24 + 12,
						hudArmor + cursorDy + (cursorRow - camY) * 24 + 24);
			GameScreen.setClipArea(0, 0, 240, GameScreen.screenHeight, 0, 0);
		}
	}

	static final void moveMenuSelection(int step) {
		if (menuSize == 0)
			return;
		int next;
		// Wraps at both ends. Step 0 only re-centres the cursor on the current entry.
		if ((next = menuSelected + step) >= menuSize)
			next = 0;
		if (next < 0)
			next = menuSize - 1;
		menuSelected = next;
		int idx = menuEntries[next][1];
		if (menuEntries[next][0] == 1) {
			cursorCol = unitStats[idx][3];
			cursorRow = unitStats[idx][4];
		} else {
			if (menuEntries[next][0] != 0)
				return;
			int kind = getSlot(idx, 0);
			int x = getSlot(idx, 1);
			int y = getSlot(idx, 2);
			int width = Stats.table[kind][3];
			int height = Stats.table[kind][4];
			// The cursor goes to the footprint centre. For example, x 4 with width 3 gives column
			// 5.
			cursorCol = x + (width >> 1);
			cursorRow = y + (height >> 1);
			if (kind == 9)
				cursorCol = hudAmmo >> 1;
		}
		handleTapCell();
	}

	static final void cycleMenuSelection(int step) {
		if (step != 0 && menuSize <= 1)
			return;
		// Adding menuSize keeps the index non-negative for step -1. Step 0 acts on the current
		// entry.
		menuSelected = (menuSelected + step + menuSize) % menuSize;
		if (menuEntries[menuSelected][0] == 0) {
			selectedItem = menuEntries[menuSelected][1];
			changeState(150);
			return;
		}
		if (menuEntries[menuSelected][0] == 1) {
			selectedItem = menuEntries[menuSelected][1];
			changeState(151);
			cursor = 0;
			paletteData[cursor] = selectedItem;
		}
	}

	static final void removeStaff(int unit) {
		int roomSlot = unitStats[unit][7];
		int floor = unitStats[unit][0];
		int room = unitStats[unit][1];
		int unusedCount = 0;
		if (roomSlot != -1)
			removeObject(floor, room, roomSlot);
		for (int idx = 0; idx < itemLimit; idx++) {
			if (idx == unit)
				continue;
			int changed = 0;
			int k = 0;
			int off = 0;
			while (k < 2) {
				int linked;
				// Fields 53 and 55 hold linked unit indices, each followed by a value field (54,
				// 56). Links to the removed unit become -1 with the value zeroed before the swap,
				// so they are not repointed to the moved record.
				if ((linked = unitStats[idx][53 + off]) == unit) {
					changed = 1;
					unitStats[idx][53 + off] = -1;
					unitStats[idx][54 + off] = 0;
				}
				k++;
				off += 2;
			}
			if (unitStats[idx][60] == unit) {
				changed = 1;
				unitStats[idx][60] = -1;
			}
			if (changed != 0)
				Ui.removeEntry(idx);
		}
		// move the last staff member into the freed slot and repoint its links
		int last = itemLimit - 1;
		// Swap-remove: the last staff record (71 ints) is copied over the removed one, so every
		// reference to the old last index must be repointed to unit below. When unit is already
		// the last index this copies the record onto itself and the count drop alone removes it.
		System.arraycopy(unitStats[last], 0, unitStats[unit], 0, 71);
		int newSlot = unitStats[unit][7];
		int newFloor = unitStats[unit][0];
		int newRoom = unitStats[unit][1];
		if (newSlot != -1)
			cardLinks[newFloor][newRoom][newSlot * 12 + 7] = unit;
		for (int idx = 0; idx < last; idx++) {
			if (idx == unit)
				continue;
			int k = 0;
			int off = 0;
			while (k < 2) {
				int linked;
				if ((linked = unitStats[idx][53 + off]) == last)
					unitStats[idx][53 + off] = unit;
				k++;
				off += 2;
			}
			if (unitStats[idx][60] == last)
				unitStats[idx][60] = unit;
		}
		// Field 29 holds the record's own index, which changes after the copy.
		unitStats[unit][29] = unit;
		itemLimit--;
		changeState(30);
	}

	static final void setAnimFrame(int index, boolean reverse) {
		animFrame2 = frameTable[index][0];
		animStep2 = frameTable[index][1];
		animStep2++;
		if (index != 0) {
			animFrame2 = frameTable[index][2];
			if (reverse)
				animFrame2 = frameTable[index][6] - 1 - frameTable[index][4];
		}
	}
}
