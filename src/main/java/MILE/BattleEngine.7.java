/*
 * Renders one room of a tile map and keeps some of its worker records up to date. drawCursor
 * clears the 128x128 screen and draws the room's tiles, and drawSprites then draws workers and
 * guests over them in depth order. drawObject and drawEntity place each worker's sprite, and
 * advanceAnimation moves its frame counters on. drawMenu draws a panel of the current floor's 32
 * rooms and handleInput draws a menu page and reads keys. moveToTarget and assignNearestTarget
 * rewrite worker records in GameEngine, which is where all of this shared state lives.
 */
package MILE;

final class BattleEngine
{
	/**
	 * Indexed by room type in drawMenu to pick the tile column in tile set 17, so room types must
	 * stay in 0..8.
	 */
	static final int[] sequence = {3, 1, 2, 0, 4, 5, 3, 3, 3};
	static Texture images;
	static String gmgUrl;
	static StringBuffer[] textBuffers = null;
	static int lastTurn = 0;
	static int eventFlags = 0;
	static int[] packetBuffer = new int[2];
	static boolean dirty;
	static boolean busy = false;
	static boolean blinking = false;
	static int columnOffset;
	static int frameCount;
	static final int[][] frameOffsets = {{0, 1}, {0, 6}, {0, 7}, {0, 8}, {0, 9}, {0, 10}, {0, 11}};

	static void drawCursor()
	{
		int xPos = GameEngine.hudHealth;
		int yPos = GameEngine.hudArmor;
		int startX = GameEngine.viewColumn;

		// A negative viewColumn means the view starts left of the map, so the origin moves right
		// 16 px per missing column: viewColumn -2 adds 32 to xPos and drawing starts at column 0.
		if (startX < 0)
		{
			xPos -= startX * 16;
			startX = 0;
		}

		int startY = GameEngine.viewRow;

		if (startY < 0)
		{
			yPos -= startY * 16;
			startY = 0;
		}

		int viewportWidth = GameEngine.textTimer;
		int viewportHeight = GameEngine.popupX;

		// Keeps the last drawn column inside the map: with mapColumns 10, offset 0, startX 4 and
		// width 8, 12 >= 10, so width becomes 10 - 1 - 4 = 5.
		if (viewportWidth + startX >= GameEngine.hudAmmo + GameEngine.mapColumnOffset)
		{
			viewportWidth = GameEngine.hudAmmo + GameEngine.mapColumnOffset - 1 - startX;
		}

		if (viewportHeight + startY >= GameEngine.textLines + GameEngine.mapRowOffset)
		{
			viewportHeight = GameEngine.textLines + GameEngine.mapRowOffset - 1 - startY;
		}

		GameScreen.fillRectClipped(0, 0, 128, 128, 0xFF000000);

		// Rooms of type 8 get only the black clear and no tiles.
		if (GameEngine.cardData[GameEngine.activeRuleSet][GameEngine.curTeam][0] != 8)
		{
			drawTileLayer(GameEngine.highScores, frameOffsets, xPos, yPos, startX, startY, viewportWidth, viewportHeight, 2, GameEngine.hudAmmo);

			if (GameEngine.cardData[GameEngine.activeRuleSet][GameEngine.curTeam][0] == 1 && GameEngine.cardData[GameEngine.activeRuleSet][GameEngine.curTeam][1] > 0)
			{
				// The bar is drawn only for type 1 rooms with a positive count whose slot field 5
				// equals 2.
				if (GameEngine.cardLinks[GameEngine.activeRuleSet][GameEngine.curTeam][5] == 2)
				{
					int barColumn = 2 + GameEngine.getSlot(0, 1);
					int barRow = 1 + GameEngine.getSlot(0, 2);

					if (barColumn >= startX && barRow >= startY)
					{
						int hp = GameEngine.cardLinks[GameEngine.activeRuleSet][GameEngine.curTeam][3];
						// The hp value modulo the table length picks both the y offset and the
						// colour. An offset of -1 means no bar, and the bar starts 5 px into its
						// tile.
						int barIndex = hp % Stats.barOffsets.length;
						int barYOffset = Stats.barOffsets[barIndex % Stats.barOffsets.length];

						if (barYOffset != -1)
						{
							int barXOffset = 0;
							barXOffset += 5 + (xPos + (barColumn - startX) * 16);
							barYOffset += yPos + (barRow - startY) * 16;
							GameScreen.fillRectClipped(barXOffset, barYOffset, 12, 1, Stats.barColors[barIndex]);
						}
					}
				}
			}
		}
	}

	// collects the visible workers and guests, sorts them by depth and draws them
	static void drawSprites()
	{
		int totalSprites = 0;
		int tileType = GameEngine.cardData[GameEngine.activeRuleSet][GameEngine.curTeam][0];
		// Each row holds a kind (1 worker, 2 guest), an index and a depth key. There are 98 rows,
		// so at most 98 sprites can be collected.
		int[][] spriteDepths = new int[98][3];

		for (int i = 0; i < GameEngine.itemLimit; i++)
		{
			// In type 8 rooms, workers show only while gameState is 151. Only columns inside the
			// scrolled view are kept.
			if (GameEngine.unitStats[i][0] == GameEngine.activeRuleSet &&
				GameEngine.unitStats[i][1] == GameEngine.curTeam &&
				(tileType != 8 || GameEngine.celebrityTimerState == 151) &&
				GameEngine.unitStats[i][3] >= GameEngine.camX &&
				GameEngine.unitStats[i][3] < GameEngine.camX + GameEngine.textTimer)
			{
				spriteDepths[totalSprites][0] = 1;
				spriteDepths[totalSprites][1] = i;
				// Depth key is the pixel y offset plus the tile row times 16. For example, row 3
				// with offset 4 gives 52.
				spriteDepths[totalSprites][2] = GameEngine.unitStats[i][18] + GameEngine.unitStats[i][4] * 16;
				totalSprites++;
			}
		}

		// Guests are never drawn in room 0 of floor 0.
		if (GameEngine.activeRuleSet != 0 || GameEngine.curTeam != 0)
		{
			for (int i = 0; i < GameEngine.patientCount; i++)
			{
				if (GameEngine.patients[i][0] == GameEngine.activeRuleSet &&
					GameEngine.patients[i][1] == GameEngine.curTeam &&
					GameEngine.patients[i][3] >= GameEngine.camX &&
					GameEngine.patients[i][3] < GameEngine.camX + GameEngine.textTimer)
				{
					spriteDepths[totalSprites][0] = 2;
					spriteDepths[totalSprites][1] = i;
					spriteDepths[totalSprites][2] = GameEngine.patients[i][18] + GameEngine.patients[i][4] * 16;
					totalSprites++;
				}
			}
		}

		sortRows(spriteDepths, totalSprites, 2);

		for (int i = 0; i < totalSprites; i++)
		{
			if (spriteDepths[i][0] == 1)
			{
				drawObject(spriteDepths[i][1]);
			}

			if (spriteDepths[i][0] == 2)
			{
				// Guests go through updateUnitAnimation, not drawEntity.
				updateUnitAnimation(spriteDepths[i][1]);
			}
		}
	}

	private static void drawObject(int obj)
	{
		// Field 25 is the frame-set value drawEntity draws with. It is saved here and restored at
		// the end, so overrides made below last for this draw only.
		int status = GameEngine.unitStats[obj][5];
		int labelIdx = GameEngine.rateStatus(GameEngine.unitStats[obj]);
		int savedFrame = GameEngine.unitStats[obj][25];
		int slot;

		// kind 8 workers at an empty slot switch to the frame set at 1408
		if (GameEngine.unitStats[obj][21] == 8 && (status == 2 || status == 3) && (slot = GameEngine.unitStats[obj][7]) != -1
			&& GameEngine.cardLinks[GameEngine.activeRuleSet][GameEngine.curTeam][slot * 12] == 0)
		{
			// Keeps the low 7 bits of the frame, so a frame of 5 becomes 1413.
			GameEngine.unitStats[obj][25] = 1408 + (GameEngine.unitStats[obj][25] & 0x7f);
		}

		int anchor;

		// Kind 3 workers with an anchor index also get frame 397 drawn at the anchor point. That
		// draw has no label and no animation step.
		if (GameEngine.unitStats[obj][21] == 3 && (anchor = GameEngine.unitStats[obj][6]) >= 0)
		{
			int savedColumn = GameEngine.unitStats[obj][9];
			int savedX = GameEngine.unitStats[obj][3];
			int savedY = GameEngine.unitStats[obj][4];
			int savedOffsetX = GameEngine.unitStats[obj][17];
			int savedOffsetY = GameEngine.unitStats[obj][18];

			// draw the extra sprite at the anchor point, then restore the worker's own values
			GameEngine.unitStats[obj][25] = 397;
			GameEngine.unitStats[obj][9] = GameEngine.eventQueue[anchor][6];
			GameEngine.unitStats[obj][3] = GameEngine.eventQueue[anchor][0];
			GameEngine.unitStats[obj][4] = GameEngine.eventQueue[anchor][1];
			GameEngine.unitStats[obj][17] = GameEngine.eventQueue[anchor][2];
			GameEngine.unitStats[obj][18] = GameEngine.eventQueue[anchor][3];
			drawEntity(GameEngine.unitStats[obj], 16, 32, 16, 32, 1, -1, 2, false);
			GameEngine.unitStats[obj][9] = savedColumn;
			GameEngine.unitStats[obj][3] = savedX;
			GameEngine.unitStats[obj][4] = savedY;
			GameEngine.unitStats[obj][17] = savedOffsetX;
			GameEngine.unitStats[obj][18] = savedOffsetY;
			GameEngine.unitStats[obj][25] = savedFrame;
		}

		drawEntity(GameEngine.unitStats[obj], 16, 32, 16, 32, 1, labelIdx, 1, true);
		GameEngine.unitStats[obj][25] = savedFrame;
	}

	/**
	 * Positions an entity by its tile column and row plus pixel offsets, skips it when off screen,
	 * and draws its frame bottom-centred at that point. It can then draw a number or icon label
	 * above it and advance its animation.
	 */
	private static void drawEntity(int[] entity, int width, int height, int frameWidth, int frameHeight, int labelMode, int labelIndex, int animMode, boolean animate)
	{
		int frameFlag = 1;

		// Frame flag 0 is used for statuses 2, 3 and 19 unless the kind is 4.
		if (entity[5] == 2 || entity[5] == 3 || entity[5] == 19)
		{
			if (entity[21] != 4)
			{
				frameFlag = 0;
			}
		}

		// Screen x is the origin + 8 + (column - scrollColumn) * 16 + offset. With origin 0,
		// column 5, scroll 3 and offset 2, this gives 42.
		int baseX = GameEngine.hudHealth + 8 + (entity[3] - GameEngine.camX) * 16;
		int baseY = GameEngine.hudArmor + 16 + (entity[4] - GameEngine.camY) * 16;
		int x = baseX + entity[17];
		int y = baseY + entity[18];
		int halfWidth = width >> 1;

		// Culls an entity once its centre is more than half a width past either side, or its feet
		// are above the screen or more than a height below it.
		if (x >= -halfWidth && x <= 128 + halfWidth)
		{
			if (y >= 0 && y <= 128 + height)
			{
				// Subtracting halfWidth and height makes (x, y) the bottom-centre of the sprite.
				drawStyledText(x - halfWidth, y - height, width, frameHeight, entity[25], entity[8], entity[9], frameFlag);

				if (labelMode > 1)
				{
					GameEngine.selectFont(1);
					BitmapFont.alignment = 1;
					GameScreen.textBuffer.setLength(0);
					GameScreen.textBuffer.append(entity[30]);
					GameScreen.drawText(GameEngine.font, x, y - height - GameEngine.font.height);
				}

				if (labelIndex >= 0)
				{
					drawIconLabel(1, 3, labelIndex, x, y - height - 0);
				}

				if (animate)
				{
					advanceAnimation(entity, animMode);
				}
			}
		}
	}

	/**
	 * Advances frame index sprite[9] once every 3 calls, using sprite[10] as the tick counter, and
	 * sets sprite[8] as the frame row. Nothing changes while animation is paused.
	 */
	private static void advanceAnimation(int[] sprite, int mode)
	{
		if (GameEngine.animationPaused)
		{
			return;
		}

		int dir = sprite[21];

		switch (sprite[5])
		{
			case 0:
			{
				int start = 1;
				int stop = 4;

				// In mode 2 the frame range comes from the cached table for the kind's animation.
				// If table[0] is 6, frames run 1..5, or 0..5 for animations 104 and 47.
				if (mode == 2)
				{
					int kindIdx = sprite[21];
					int anim = GameEngine.kindAnimations[kindIdx];
					int[] cacheTable;

					if (anim == 104)
					{
						start = 0;
						cacheTable = SpriteAtlas.buttonScript;
					}
					else
					{
						start = (anim == 47) ? 0 : 1;
						cacheTable = SpriteAtlas.tileScripts[anim];
					}

					stop = cacheTable[0] - 1;
				}
				else if (sprite[21] == 4)
				{
					stop = 3;
				}

				sprite[8] = 0;
				sprite[10]++;

				if (sprite[10] >= 3)
				{
					sprite[10] = 0;
					sprite[9]++;
				}

				// Wraps past stop back to start and also lifts a frame below start, so a stale
				// index from another status is corrected.
				if (sprite[9] > stop)
				{
					sprite[9] = start;
				}

				if (sprite[9] < start)
				{
					sprite[9] = start;
				}

				break;
			}
			case 2:
			case 3:
			case 19:
			{
				// Kinds 0 and 4 never animate in these statuses and sit on frame 0, row 0.
				if (dir != 4 && dir != 0)
				{
					boolean ok = false;

					if (sprite[5] == 19)
					{
						ok = true;
					}
					else
					{
						boolean okK = false;
						int slot = sprite[7];

						// sprite[0] and sprite[1] are used as floor and room here. A status 2 or 3
						// sprite animates if its slot's field 11 is set, or its kind is 1 or 2.
						if (slot != -1)
						{
							int idx = slot * 12;
							int tx = sprite[0];
							int ty = sprite[1];

							if (GameEngine.cardLinks[tx][ty][idx + 11] != -1)
							{
								okK = true;
							}
						}

						if (dir == 1)
						{
							okK = true;
						}

						if (dir == 2)
						{
							okK = true;
						}

						ok = okK;
					}

					if (ok)
					{
						sprite[10]++;
						// Row 5 holds a three-frame cycle; the index runs 0, 1, 2 and wraps.
						sprite[8] = 5;

						if (sprite[10] >= 3)
						{
							sprite[9]++;
							sprite[10] = 0;
						}

						if (sprite[9] >= 3)
						{
							sprite[9] = 0;
						}
					}
					else
					{
						sprite[9] = 0;
						sprite[8] = 0;
					}
				}
				else
				{
					sprite[9] = 0;
					sprite[8] = 0;
				}

				break;
			}
			default:
			{
				// Only status 9 sprites whose kind entry has 0 in field 1 keep cycling frames
				// 0..2. Every other status is reset to frame 0.
				if (sprite[5] != 9 || GameEngine.kindInfo[sprite[21]][1] != 0)
				{
					sprite[10] = 0;
					sprite[8] = 0;
					sprite[9] = 0;
					break;
				}

				sprite[10]++;

				if (sprite[10] >= 3)
				{
					sprite[10] = 0;
					sprite[9]++;
				}

				if (sprite[9] >= 3)
				{
					sprite[9] = 0;
				}

				break;
			}
		}
	}

	/**
	 * Draws an 84 px room panel with a 14 px name strip below it, ending 98 px above the screen
	 * bottom and moved down by yOffset. The panel uses a highlight colour while a room is hovered.
	 */
	static void drawMenu(int yOffset)
	{
		int panelTop = yOffset + GameScreen.screenHeight - 14 - 84;
		int labelBackgroundColor = (GameEngine.hoveredRoom == -1) ? 0xFF000000 : 0xFFF8B934;
		int currentY = panelTop;
		// redrawPanel is set here and cleared at the end, so every redrawPanel branch below runs
		// on each call.
		GameEngine.redrawPanel = true;

		if (GameEngine.redrawPanel)
		{
			GameScreen.setClipArea(0, 0, 128, 128, 0, 0);
			fillClipped(0, currentY, 128, 84, 0xFF000000);
			fillClipped(0, currentY + 2, 128, 80, labelBackgroundColor);
		}

		currentY += 84;

		int labelX = 0;
		int labelW = 0;

		if (GameEngine.hoveredRoom >= 24)
		{
			labelW = 64;

			if (GameEngine.hoveredRoom - 8 >= 4)
			{
				labelX = 64;
			}
		}

		// Because redrawPanel is true here, the strip always spans the full 128 px.
		if (GameEngine.redrawPanel)
		{
			labelX = 0;
			labelW = 128;
		}

		if (labelW > 0)
		{
			fillClipped(labelX, currentY, labelW, 14, 0xFF9CC5DE);
			currentY++;
			fillClipped(labelX, currentY, labelW, 12, 0xFFCDDEF6);
			fillClipped(labelX, currentY, labelW, 1, 0xFFE6FFFF);
		}

		int tileSetId = 17;
		int tileSize = SpriteAtlas.regions[tileSetId][2];
		int tileHeight = SpriteAtlas.regions[tileSetId][3];
		// Centres the 8-by-4 grid: with tileSize 14, the left edge is (128 - 112) / 2 = 8.
		int gridX = (128 - 8 * tileSize) >> 1;
		int gridY = panelTop + ((84 - 4 * tileHeight) >> 1);
		int tileSheetX = SpriteAtlas.regions[tileSetId][0];
		int tileBaseY = SpriteAtlas.regions[tileSetId][1];
		int drawY = gridY;
		int idx = 0;

		// 4 rows of 8 rooms of the current floor
		for (int row = 0; row < 4; row++)
		{
			int drawX = gridX;
			int sheetY = tileBaseY;

			// Odd rows take their art from the next row of the tile sheet.
			if ((row & 1) == 1)
			{
				sheetY += tileHeight;
			}

			for (int col = 0; col < 8; col++, idx++, drawX += tileSize)
			{
				if (idx >= 32)
				{
					continue;
				}

				int type = GameEngine.cardData[GameEngine.activeRuleSet][idx][0];
				int level = -1;
				int frame = sequence[type];
				boolean drawNow = GameEngine.redrawPanel;

				if (GameEngine.cardData[GameEngine.activeRuleSet][idx][1] > 0)
				{
					level = GameEngine.computeCellLevel(GameEngine.activeRuleSet, idx);
				}

				if (drawNow)
				{
					GameScreen.drawTextureRegion(GameEngine.menuItems2[0][0], drawX, drawY, tileSize, tileHeight, tileSheetX + frame * tileSize, sheetY, 0);

					if (level != -1)
					{
						drawIconLabel(0, 8, level, drawX + (tileSize >> 1), drawY + (tileHeight >> 1));
					}

					// The current room gets tile column 7 drawn over its own tile as a marker.
					if (idx == GameEngine.curTeam)
					{
						GameScreen.drawTextureRegion(GameEngine.menuItems2[0][0], drawX, drawY, tileSize, tileHeight, tileSheetX + 7 * tileSize, sheetY, 0);
					}
				}

				// The hover marker is drawn only in gameState 30 and only when the panel is not
				// offset.
				if (idx == GameEngine.hoveredRoom && GameEngine.celebrityTimerState == 30)
				{
					int centerX = drawX + (tileSize >> 1);

					if (yOffset == 0)
					{
						drawMenuItem(3, 3, centerX, drawY);
					}
				}
			}

			drawY += tileHeight;
		}

		if (GameEngine.redrawPanel)
		{
			GameEngine.selectFont(1);
			// Centres the text vertically in the 14 px strip.
			int textY = panelTop + 84 + ((14 - GameEngine.font.height) >> 1);

			if (GameEngine.celebrityTimerState == 30 && GameEngine.hoveredRoom != -1)
			{
				GameScreen.textBuffer.setLength(0);

				// Rooms with a positive count show their own name. The others show the text for
				// their room type.
				if (GameEngine.cardData[GameEngine.activeRuleSet][GameEngine.hoveredRoom][1] > 0)
				{
					GameScreen.textBuffer.append(GameEngine.labelTable[GameEngine.activeRuleSet][GameEngine.hoveredRoom]);
				}
				else
				{
					int typeId = GameEngine.cardData[GameEngine.activeRuleSet][GameEngine.hoveredRoom][0];
					GameScreen.textBuffer.append(GameEngine.labels[GameEngine.cardIds[typeId]][0]);
				}

				BitmapFont.alignment = 0;
				GameScreen.drawText(GameEngine.font, 10, textY);
			}
		}

		GameEngine.redrawPanel = false;
	}

	/**
	 * Clips only at the bottom edge. With y 120 and height 14, 8 rows are filled.
	 */
	private static void fillClipped(int x, int y, int width, int height, int color)
	{
		if (y + height >= 128)
		{
			height = 128 - y;
		}

		GameScreen.fillRectClipped(x, y, width, height, color);
	}

	/**
	 * Moves the selection to the first item, then recomputes the choice count from the menu layout
	 * before refreshing.
	 */
	static void resetSelection2()
	{
		GameEngine.cursorRow2 = 0;
		GameEngine.menuLength = GameEngine.buildPlanLayout(2, GameEngine.menuItems, GameEngine.animX, false);
		GameEngine.refreshMenu();
	}

	/**
	 * Returns the y of the last line drawn. For an empty array it returns y minus lineSpacing.
	 */
	static int drawLines(String[] lines, int x, int y, int lineSpacing)
	{
		for (int i = 0; i < lines.length; i++)
		{
			GameScreen.textBuffer.setLength(0);
			GameScreen.textBuffer.append(lines[i]);
			GameScreen.drawText(GameEngine.font, x, y);
			y += lineSpacing;
		}

		System.out.println("am in displayMultiLinedText");
		return y - lineSpacing;
	}

	/**
	 * Draws the menu page titled by text 178. Page 0 adds a money and stats summary above the menu
	 * body, then the keys move the selection or close the menu.
	 */
	static void handleInput()
	{
		int choiceCount = GameEngine.menuLength;
		GameScreen.textBuffer.setLength(0);
		GameScreen.textBuffer.append(GameEngine.labels[178][0]);
		drawPageFrame(GameEngine.menuItems, choiceCount);
		int lineStartX = GameEngine.menuX + 14;
		int rowY = GameEngine.menuY + 55;
		BitmapFont.alignment = 0;

		if (GameEngine.cursorRow2 == 0)
		{
			GameScreen.textBuffer.setLength(0);
			GameScreen.textBuffer.append(GameEngine.labels[37][0]);
			GameScreen.textBuffer.append(": ");
			BitmapFont.alignment = 0;
			GameScreen.drawText(GameEngine.font, lineStartX, rowY);
			GameScreen.textBuffer.setLength(0);
			GameScreen.textBuffer.append(GameEngine.keyChar);
			GameScreen.textBuffer.append(GameEngine.bonusTimer2);

			if (GameEngine.bonusTimer2 <= 0)
			{
				GameEngine.selectFont(1);
			}

			BitmapFont.alignment = 2;
			// The label is left-aligned at menuX + 14 and its value is right-aligned at menuX +
			// 116.
			GameScreen.drawText(GameEngine.font, GameEngine.menuX + 116, rowY);
			BitmapFont.alignment = 0;

			if (GameEngine.bonusTimer2 <= 0)
			{
				GameEngine.selectFont(1);
			}

			rowY += 7;
			BitmapFont.alignment = 0;
			rowY = drawLines(GameEngine.messages[155], lineStartX, rowY, 7);
			GameScreen.textBuffer.setLength(0);
			GameScreen.textBuffer.append(GameEngine.keyChar);
			// Integer thousands: 25999 prints as 25K.
			GameScreen.textBuffer.append(GameEngine.priceThresholds[GameEngine.currentLevel] / 1000);
			GameScreen.textBuffer.append('K');
			BitmapFont.alignment = 2;
			GameScreen.drawText(GameEngine.font, GameEngine.menuX + 116, rowY);
			rowY += 7;
			GameScreen.textBuffer.setLength(0);
			GameScreen.textBuffer.append(GameEngine.messages[105][0]);
			GameScreen.textBuffer.append(": ");
			BitmapFont.alignment = 0;
			GameScreen.drawText(GameEngine.font, lineStartX, rowY);
			GameScreen.textBuffer.setLength(0);
			GameEngine.appendDateTime();
			BitmapFont.alignment = 2;
			GameScreen.drawText(GameEngine.font, GameEngine.menuX + 116, rowY);
			rowY += 7;
			GameEngine.drawLabel(106, GameEngine.primaryStat, lineStartX, rowY);
			rowY += 14;
			GameEngine.drawLabel(48, GameEngine.secondaryStat, lineStartX, rowY);
		}

		GameEngine.drawGraphPanel(lineStartX, rowY, GameEngine.menuItems);

		// One key code moves the selection up and another moves it down, kept within
		// 0..choiceCount - 1.
		if (GameEngine.hasKeyFlag(32772))
		{
			if (GameEngine.cursorRow2 > 0)
			{
				--GameEngine.cursorRow2;
			}
		}
		else if (GameEngine.hasKeyFlag(131080))
		{
			if (GameEngine.cursorRow2 < choiceCount - 1)
			{
				++GameEngine.cursorRow2;
			}
		}

		GameEngine.drawSoftKeys(-1, 6);

		// The menu is closed only after this frame has been fully drawn.
		if (GameEngine.hasKeyFlag(64))
		{
			GameEngine.revertState();
		}
	}

	/**
	 * Gives a worker a walking target in its own room, or failing that moves it to another room.
	 * Returns false when neither is possible.
	 */
	static boolean moveToTarget(int target)
	{
		int mapRow = GameEngine.unitStats[target][0];
		int mapSlot = GameEngine.unitStats[target][1];

		int bestIndex = -1;
		int bestDistance = -1;
		int sourceX = GameEngine.unitStats[target][3];
		int sourceY = GameEngine.unitStats[target][4];
		int bestX = 0;
		int bestY = 0;

		// nearest free area of the worker's room with a walkable tile
		for (int i = 0, loopOffset = 0; i < GameEngine.cardData[mapRow][mapSlot][3]; i++, loopOffset += GameEngine.KIND_SIX)
		{
			if (GameEngine.hasUnitAt(mapRow, mapSlot, i))
			{
				continue;
			}

			int rangeOffset = loopOffset;
			int candidateX = GameEngine.cellQueues[mapRow][mapSlot][rangeOffset + GameEngine.SLOT_X];
			int candidateY = GameEngine.cellQueues[mapRow][mapSlot][rangeOffset + GameEngine.modeIdle];
			int candidateWidth = GameEngine.cellQueues[mapRow][mapSlot][rangeOffset + GameEngine.KIND_TWO];
			int candidateHeight = GameEngine.cellQueues[mapRow][mapSlot][rangeOffset + GameEngine.KIND_THREE];
			// Distance is Manhattan distance from the worker's tile to the area's corner. Only
			// areas strictly nearer than the best so far are scanned.
			int distance = GameScreen.abs(candidateX - sourceX) + GameScreen.abs(candidateY - sourceY);

			if (distance < bestDistance || bestDistance == -1)
			{
				for (int dy = 0; dy < candidateHeight; dy++)
				{
					for (int dx = 0; dx < candidateWidth; dx++)
					{
						// Candidate tiles are shifted one column right of the area's x. The first
						// walkable one in row-major order wins.
						if (GameEngine.isValid(candidateX + dx + 1, candidateY + dy))
						{
							bestIndex = i;
							bestDistance = distance;
							bestX = candidateX + dx + 1;
							bestY = candidateY + dy;
							// leave both loops
							dx += candidateWidth;
							dy += candidateHeight;
						}
					}
				}
			}
		}

		if (bestIndex != -1)
		{
			// Records the area index and target tile, sets field 13 to 2 and starts the move, then
			// clears field 2.
			GameEngine.unitStats[target][6] = bestIndex;
			GameEngine.unitStats[target][11] = bestX;
			GameEngine.unitStats[target][12] = bestY;
			GameEngine.unitStats[target][13] = 2;
			GameEngine.startAction(GameEngine.unitStats[target], 0);
			GameEngine.unitStats[target][2] = 0;
			return true;
		}

		// Moving to another room happens only when the worker's room is not the one on screen.
		if (GameEngine.activeRuleSet != mapRow || GameEngine.curTeam != mapSlot)
		{
			for (int ally = 0; ally < GameEngine.floorCount; ally++)
			{
				for (int slot = 0; slot < GameEngine.cardData[ally].length; slot++)
				{
					// The first other room with areas, without flag 32, and with no kind 2 worker
					// in it is taken.
					if ((ally == mapRow && slot == mapSlot) ||
						GameEngine.cardData[ally][slot][3] <= 0 ||
						GameEngine.slotContainsItem(32, ally, slot))
					{
						continue;
					}

					int occupied = 0;

					for (int other = 0; other < GameEngine.itemLimit; other++)
					{
						if (GameEngine.unitStats[other][0] == ally &&
							GameEngine.unitStats[other][1] == slot &&
							GameEngine.unitStats[other][21] == 2)
						{
							occupied = -1;
							break;
						}
					}

					if (occupied < 0)
					{
						continue;
					}

					GameEngine.unitStats[target][0] = ally;
					GameEngine.unitStats[target][1] = slot;
					GameEngine.tryEnterCell(GameEngine.unitStats[target], ally, slot, 1);
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * Picks a slot in a type 1 or 2 room whose field 6 is 1, where slot field 7 and fields 8 to 10
	 * are all -1. No distance is compared, so the last match in floor, room, slot order wins.
	 */
	static boolean assignNearestTarget(int target)
	{
		int bestX = -1;
		int bestY = -1;
		int bestSuccess = -1;

		for (int j = 0; j < GameEngine.floorCount; j++)
		{
			for (int k = 0; k < GameEngine.cardData[j].length; k++)
			{
				int x;

				if ((x = GameEngine.cardData[j][k][0]) != 1 && x != 2)
				{
					continue;
				}

				int loopOffset = 0;

				for (int l = 0; l < GameEngine.cardData[j][k][1]; l++, loopOffset += 12)
				{
					if (GameEngine.cardData[j][k][6] == 1 && GameEngine.cardLinks[j][k][loopOffset + 7] == -1)
					{
						boolean found = false;

						for (int field = 8; field < 11; field++)
						{
							if (GameEngine.cardLinks[j][k][loopOffset + field] != -1)
							{
								found = true;
							}
						}

						if (!found)
						{
							bestX = j;
							bestY = k;
							bestSuccess = l;
						}
					}
				}
			}
		}

		if (bestX != -1)
		{
			GameEngine.tryPlace(bestX, bestY, bestSuccess, target, 2);
			// Slot field 1 is read as a percentage of 21600: 50 gives 10800. The result is clamped
			// to 0..21599.
			GameEngine.unitStats[target][2] = GameEngine.cardLinks[bestX][bestY][1 + bestSuccess * 12] * 21600 / 100;

			if (GameEngine.unitStats[target][2] < 0)
			{
				GameEngine.unitStats[target][2] = 0;
			}

			if (GameEngine.unitStats[target][2] >= 21599)
			{
				GameEngine.unitStats[target][2] = 21599;
			}

			// Setting field 6 to 2 stops this room from matching on later calls.
			GameEngine.cardData[bestX][bestY][6] = 2;
			return true;
		}

		return false;
	}
}
