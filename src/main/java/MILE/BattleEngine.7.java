/*
 * Renders one room of a tile map and keeps some of its worker records up to date. drawCursor
 * clears the 128x128 screen and draws the room's tiles, and drawSprites then draws workers and
 * guests over them in depth order. drawObject and drawEntity place each worker's sprite, and
 * advanceAnimation moves its frame counters on. drawMenu draws a panel of the current floor's 32
 * rooms and handleInput draws a menu page and reads keys. moveToTarget and assignNearestTarget
 * rewrite worker records in GameData, which is where all of this shared state lives.
 */
package MILE;

final class BattleEngine
{
	/**
	 * Indexed by room type in drawMenu to pick the tile column in tile set 17, so room types must
	 * stay in 0..8.
	 */
	static final int[] sequence = {3, 1, 2, 0, 4, 5, 3, 3, 3};
	static Picture images;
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
		int xPos = GameData.mapOriginX;
		int yPos = GameData.mapOriginY;
		int startX = GameData.viewColumn;

		// A negative viewColumn means the view starts left of the map, so the origin moves right
		// 16 px per missing column: viewColumn -2 adds 32 to xPos and drawing starts at column 0.
		if (startX < 0)
		{
			xPos -= startX * 16;
			startX = 0;
		}

		int startY = GameData.viewRow;

		if (startY < 0)
		{
			yPos -= startY * 16;
			startY = 0;
		}

		int viewportWidth = GameData.viewColumns;
		int viewportHeight = GameData.viewRows;

		// Keeps the last drawn column inside the map: with mapColumns 10, offset 0, startX 4 and
		// width 8, 12 >= 10, so width becomes 10 - 1 - 4 = 5.
		if (viewportWidth + startX >= GameData.mapColumns + GameData.mapColumnOffset)
		{
			viewportWidth = GameData.mapColumns + GameData.mapColumnOffset - 1 - startX;
		}

		if (viewportHeight + startY >= GameData.mapRows + GameData.mapRowOffset)
		{
			viewportHeight = GameData.mapRows + GameData.mapRowOffset - 1 - startY;
		}

		Graphics.fillRect(0, 0, 128, 128, 0xFF000000);

		// Rooms of type 8 get only the black clear and no tiles.
		if (GameData.roomInfo[GameData.currentFloor][GameData.currentRoom][0] != 8)
		{
			drawTileLayer(GameData.roomTiles, frameOffsets, xPos, yPos, startX, startY, viewportWidth, viewportHeight, 2, GameData.mapColumns);

			if (GameData.roomInfo[GameData.currentFloor][GameData.currentRoom][0] == 1 && GameData.roomInfo[GameData.currentFloor][GameData.currentRoom][1] > 0)
			{
				// The bar is drawn only for type 1 rooms with a positive count whose slot field 5
				// equals 2.
				if (GameData.roomSlots[GameData.currentFloor][GameData.currentRoom][5] == 2)
				{
					int barColumn = 2 + GameData.roomProperty(0, 1);
					int barRow = 1 + GameData.roomProperty(0, 2);

					if (barColumn >= startX && barRow >= startY)
					{
						int hp = GameData.roomSlots[GameData.currentFloor][GameData.currentRoom][3];
						// The hp value modulo the table length picks both the y offset and the
						// colour. An offset of -1 means no bar, and the bar starts 5 px into its
						// tile.
						int barIndex = hp % Input.barOffsets.length;
						int barYOffset = Input.barOffsets[barIndex % Input.barOffsets.length];

						if (barYOffset != -1)
						{
							int barXOffset = 0;
							barXOffset += 5 + (xPos + (barColumn - startX) * 16);
							barYOffset += yPos + (barRow - startY) * 16;
							Graphics.fillRect(barXOffset, barYOffset, 12, 1, Input.barColors[barIndex]);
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
		int tileType = GameData.roomInfo[GameData.currentFloor][GameData.currentRoom][0];
		// Each row holds a kind (1 worker, 2 guest), an index and a depth key. There are 98 rows,
		// so at most 98 sprites can be collected.
		int[][] spriteDepths = new int[98][3];

		for (int i = 0; i < GameData.workerCount; i++)
		{
			// In type 8 rooms, workers show only while gameState is 151. Only columns inside the
			// scrolled view are kept.
			if (GameData.workers[i][0] == GameData.currentFloor &&
				GameData.workers[i][1] == GameData.currentRoom &&
				(tileType != 8 || GameData.gameState == 151) &&
				GameData.workers[i][3] >= GameData.scrollColumn &&
				GameData.workers[i][3] < GameData.scrollColumn + GameData.viewColumns)
			{
				spriteDepths[totalSprites][0] = 1;
				spriteDepths[totalSprites][1] = i;
				// Depth key is the pixel y offset plus the tile row times 16. For example, row 3
				// with offset 4 gives 52.
				spriteDepths[totalSprites][2] = GameData.workers[i][18] + GameData.workers[i][4] * 16;
				totalSprites++;
			}
		}

		// Guests are never drawn in room 0 of floor 0.
		if (GameData.currentFloor != 0 || GameData.currentRoom != 0)
		{
			for (int i = 0; i < GameData.guestCount; i++)
			{
				if (GameData.guests[i][0] == GameData.currentFloor &&
					GameData.guests[i][1] == GameData.currentRoom &&
					GameData.guests[i][3] >= GameData.scrollColumn &&
					GameData.guests[i][3] < GameData.scrollColumn + GameData.viewColumns)
				{
					spriteDepths[totalSprites][0] = 2;
					spriteDepths[totalSprites][1] = i;
					spriteDepths[totalSprites][2] = GameData.guests[i][18] + GameData.guests[i][4] * 16;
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
		int status = GameData.workers[obj][5];
		int labelIdx = GameData.labelIndexOf(GameData.workers[obj]);
		int savedFrame = GameData.workers[obj][25];
		int slot;

		// kind 8 workers at an empty slot switch to the frame set at 1408
		if (GameData.workers[obj][21] == 8 && (status == 2 || status == 3) && (slot = GameData.workers[obj][7]) != -1
			&& GameData.roomSlots[GameData.currentFloor][GameData.currentRoom][slot * 12] == 0)
		{
			// Keeps the low 7 bits of the frame, so a frame of 5 becomes 1413.
			GameData.workers[obj][25] = 1408 + (GameData.workers[obj][25] & 0x7f);
		}

		int anchor;

		// Kind 3 workers with an anchor index also get frame 397 drawn at the anchor point. That
		// draw has no label and no animation step.
		if (GameData.workers[obj][21] == 3 && (anchor = GameData.workers[obj][6]) >= 0)
		{
			int savedColumn = GameData.workers[obj][9];
			int savedX = GameData.workers[obj][3];
			int savedY = GameData.workers[obj][4];
			int savedOffsetX = GameData.workers[obj][17];
			int savedOffsetY = GameData.workers[obj][18];

			// draw the extra sprite at the anchor point, then restore the worker's own values
			GameData.workers[obj][25] = 397;
			GameData.workers[obj][9] = GameData.anchorPoints[anchor][6];
			GameData.workers[obj][3] = GameData.anchorPoints[anchor][0];
			GameData.workers[obj][4] = GameData.anchorPoints[anchor][1];
			GameData.workers[obj][17] = GameData.anchorPoints[anchor][2];
			GameData.workers[obj][18] = GameData.anchorPoints[anchor][3];
			drawEntity(GameData.workers[obj], 16, 32, 16, 32, 1, -1, 2, false);
			GameData.workers[obj][9] = savedColumn;
			GameData.workers[obj][3] = savedX;
			GameData.workers[obj][4] = savedY;
			GameData.workers[obj][17] = savedOffsetX;
			GameData.workers[obj][18] = savedOffsetY;
			GameData.workers[obj][25] = savedFrame;
		}

		drawEntity(GameData.workers[obj], 16, 32, 16, 32, 1, labelIdx, 1, true);
		GameData.workers[obj][25] = savedFrame;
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
		int baseX = GameData.mapOriginX + 8 + (entity[3] - GameData.scrollColumn) * 16;
		int baseY = GameData.mapOriginY + 16 + (entity[4] - GameData.scrollRow) * 16;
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
				drawSpriteFrame(x - halfWidth, y - height, width, frameHeight, entity[25], entity[8], entity[9], frameFlag);

				if (labelMode > 1)
				{
					GameData.selectFont(1);
					Config.textAlign = 1;
					Graphics.textBuffer.setLength(0);
					Graphics.textBuffer.append(entity[30]);
					Graphics.drawText(GameData.font, x, y - height - GameData.font.lineHeight);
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
		if (GameData.animationPaused)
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
					int anim = GameData.kindAnimations[kindIdx];
					int[] cacheTable;

					if (anim == 104)
					{
						start = 0;
						cacheTable = Cache.defaultFrames;
					}
					else
					{
						start = (anim == 47) ? 0 : 1;
						cacheTable = Cache.frameTables[anim];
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

							if (GameData.roomSlots[tx][ty][idx + 11] != -1)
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
				if (sprite[5] != 9 || GameData.kindInfo[sprite[21]][1] != 0)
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
		int panelTop = yOffset + GameData.screenHeight - 14 - 84;
		int labelBackgroundColor = (GameData.hoveredRoom == -1) ? 0xFF000000 : 0xFFF8B934;
		int currentY = panelTop;
		// redrawPanel is set here and cleared at the end, so every redrawPanel branch below runs
		// on each call.
		GameData.redrawPanel = true;

		if (GameData.redrawPanel)
		{
			Graphics.setClip(0, 0, 128, 128, 0, 0);
			fillClipped(0, currentY, 128, 84, 0xFF000000);
			fillClipped(0, currentY + 2, 128, 80, labelBackgroundColor);
		}

		currentY += 84;

		int labelX = 0;
		int labelW = 0;

		if (GameData.hoveredRoom >= 24)
		{
			labelW = 64;

			if (GameData.hoveredRoom - 8 >= 4)
			{
				labelX = 64;
			}
		}

		// Because redrawPanel is true here, the strip always spans the full 128 px.
		if (GameData.redrawPanel)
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
		int tileSize = Cache.regions[tileSetId][2];
		int tileHeight = Cache.regions[tileSetId][3];
		// Centres the 8-by-4 grid: with tileSize 14, the left edge is (128 - 112) / 2 = 8.
		int gridX = (128 - 8 * tileSize) >> 1;
		int gridY = panelTop + ((84 - 4 * tileHeight) >> 1);
		int tileSheetX = Cache.regions[tileSetId][0];
		int tileBaseY = Cache.regions[tileSetId][1];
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

				int type = GameData.roomInfo[GameData.currentFloor][idx][0];
				int level = -1;
				int frame = sequence[type];
				boolean drawNow = GameData.redrawPanel;

				if (GameData.roomInfo[GameData.currentFloor][idx][1] > 0)
				{
					level = GameData.roomIcon(GameData.currentFloor, idx);
				}

				if (drawNow)
				{
					Graphics.drawRegion(GameData.sprites[0][0], drawX, drawY, tileSize, tileHeight, tileSheetX + frame * tileSize, sheetY, 0);

					if (level != -1)
					{
						drawIconLabel(0, 8, level, drawX + (tileSize >> 1), drawY + (tileHeight >> 1));
					}

					// The current room gets tile column 7 drawn over its own tile as a marker.
					if (idx == GameData.currentRoom)
					{
						Graphics.drawRegion(GameData.sprites[0][0], drawX, drawY, tileSize, tileHeight, tileSheetX + 7 * tileSize, sheetY, 0);
					}
				}

				// The hover marker is drawn only in gameState 30 and only when the panel is not
				// offset.
				if (idx == GameData.hoveredRoom && GameData.gameState == 30)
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

		if (GameData.redrawPanel)
		{
			GameData.selectFont(1);
			// Centres the text vertically in the 14 px strip.
			int textY = panelTop + 84 + ((14 - GameData.font.lineHeight) >> 1);

			if (GameData.gameState == 30 && GameData.hoveredRoom != -1)
			{
				Graphics.textBuffer.setLength(0);

				// Rooms with a positive count show their own name. The others show the text for
				// their room type.
				if (GameData.roomInfo[GameData.currentFloor][GameData.hoveredRoom][1] > 0)
				{
					Graphics.textBuffer.append(GameData.roomNames[GameData.currentFloor][GameData.hoveredRoom]);
				}
				else
				{
					int typeId = GameData.roomInfo[GameData.currentFloor][GameData.hoveredRoom][0];
					Graphics.textBuffer.append(GameData.texts[GameData.roomTypeTexts[typeId]][0]);
				}

				Config.textAlign = 0;
				Graphics.drawText(GameData.font, 10, textY);
			}
		}

		GameData.redrawPanel = false;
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

		Graphics.fillRect(x, y, width, height, color);
	}

	/**
	 * Moves the selection to the first item, then recomputes the choice count from the menu layout
	 * before refreshing.
	 */
	static void resetSelection2()
	{
		GameData.selectedIndex = 0;
		GameData.choiceCount = GameData.layoutMenu(2, GameData.menuId, GameData.menuItems, false);
		GameData.refreshMenu();
	}

	/**
	 * Returns the y of the last line drawn. For an empty array it returns y minus lineSpacing.
	 */
	static int drawLines(String[] lines, int x, int y, int lineSpacing)
	{
		for (int i = 0; i < lines.length; i++)
		{
			Graphics.textBuffer.setLength(0);
			Graphics.textBuffer.append(lines[i]);
			Graphics.drawText(GameData.font, x, y);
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
		int choiceCount = GameData.choiceCount;
		Graphics.textBuffer.setLength(0);
		Graphics.textBuffer.append(GameData.texts[178][0]);
		drawPageFrame(GameData.menuId, choiceCount);
		int lineStartX = GameData.menuX + 14;
		int rowY = GameData.menuY + 55;
		Config.textAlign = 0;

		if (GameData.selectedIndex == 0)
		{
			Graphics.textBuffer.setLength(0);
			Graphics.textBuffer.append(GameData.texts[37][0]);
			Graphics.textBuffer.append(": ");
			Config.textAlign = 0;
			Graphics.drawText(GameData.font, lineStartX, rowY);
			Graphics.textBuffer.setLength(0);
			Graphics.textBuffer.append(GameData.currencySymbol);
			Graphics.textBuffer.append(GameData.money);

			if (GameData.money <= 0)
			{
				GameData.selectFont(1);
			}

			Config.textAlign = 2;
			// The label is left-aligned at menuX + 14 and its value is right-aligned at menuX +
			// 116.
			Graphics.drawText(GameData.font, GameData.menuX + 116, rowY);
			Config.textAlign = 0;

			if (GameData.money <= 0)
			{
				GameData.selectFont(1);
			}

			rowY += 7;
			Config.textAlign = 0;
			rowY = drawLines(GameData.textBlocks[155], lineStartX, rowY, 7);
			Graphics.textBuffer.setLength(0);
			Graphics.textBuffer.append(GameData.currencySymbol);
			// Integer thousands: 25999 prints as 25K.
			Graphics.textBuffer.append(GameData.levelValues[GameData.level] / 1000);
			Graphics.textBuffer.append('K');
			Config.textAlign = 2;
			Graphics.drawText(GameData.font, GameData.menuX + 116, rowY);
			rowY += 7;
			Graphics.textBuffer.setLength(0);
			Graphics.textBuffer.append(GameData.textBlocks[105][0]);
			Graphics.textBuffer.append(": ");
			Config.textAlign = 0;
			Graphics.drawText(GameData.font, lineStartX, rowY);
			Graphics.textBuffer.setLength(0);
			GameData.appendStatus();
			Config.textAlign = 2;
			Graphics.drawText(GameData.font, GameData.menuX + 116, rowY);
			rowY += 7;
			GameData.drawLabeledValue(106, GameData.primaryStat, lineStartX, rowY);
			rowY += 14;
			GameData.drawLabeledValue(48, GameData.secondaryStat, lineStartX, rowY);
		}

		GameData.drawMenuBody(lineStartX, rowY, GameData.menuId);

		// One key code moves the selection up and another moves it down, kept within
		// 0..choiceCount - 1.
		if (GameData.isKeyPressed(32772))
		{
			if (GameData.selectedIndex > 0)
			{
				--GameData.selectedIndex;
			}
		}
		else if (GameData.isKeyPressed(131080))
		{
			if (GameData.selectedIndex < choiceCount - 1)
			{
				++GameData.selectedIndex;
			}
		}

		GameData.drawSoftKeys(-1, 6);

		// The menu is closed only after this frame has been fully drawn.
		if (GameData.isKeyPressed(64))
		{
			GameData.closeMenu();
		}
	}

	/**
	 * Gives a worker a walking target in its own room, or failing that moves it to another room.
	 * Returns false when neither is possible.
	 */
	static boolean moveToTarget(int target)
	{
		int mapRow = GameData.workers[target][0];
		int mapSlot = GameData.workers[target][1];

		int bestIndex = -1;
		int bestDistance = -1;
		int sourceX = GameData.workers[target][3];
		int sourceY = GameData.workers[target][4];
		int bestX = 0;
		int bestY = 0;

		// nearest free area of the worker's room with a walkable tile
		for (int i = 0, loopOffset = 0; i < GameData.roomInfo[mapRow][mapSlot][3]; i++, loopOffset += GameData.areaStride)
		{
			if (GameData.isAreaUsed(mapRow, mapSlot, i))
			{
				continue;
			}

			int rangeOffset = loopOffset;
			int candidateX = GameData.roomAreas[mapRow][mapSlot][rangeOffset + GameData.areaX];
			int candidateY = GameData.roomAreas[mapRow][mapSlot][rangeOffset + GameData.areaY];
			int candidateWidth = GameData.roomAreas[mapRow][mapSlot][rangeOffset + GameData.areaWidth];
			int candidateHeight = GameData.roomAreas[mapRow][mapSlot][rangeOffset + GameData.areaHeight];
			// Distance is Manhattan distance from the worker's tile to the area's corner. Only
			// areas strictly nearer than the best so far are scanned.
			int distance = Graphics.abs(candidateX - sourceX) + Graphics.abs(candidateY - sourceY);

			if (distance < bestDistance || bestDistance == -1)
			{
				for (int dy = 0; dy < candidateHeight; dy++)
				{
					for (int dx = 0; dx < candidateWidth; dx++)
					{
						// Candidate tiles are shifted one column right of the area's x. The first
						// walkable one in row-major order wins.
						if (GameData.isWalkable(candidateX + dx + 1, candidateY + dy))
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
			GameData.workers[target][6] = bestIndex;
			GameData.workers[target][11] = bestX;
			GameData.workers[target][12] = bestY;
			GameData.workers[target][13] = 2;
			GameData.startMove(GameData.workers[target], 0);
			GameData.workers[target][2] = 0;
			return true;
		}

		// Moving to another room happens only when the worker's room is not the one on screen.
		if (GameData.currentFloor != mapRow || GameData.currentRoom != mapSlot)
		{
			for (int ally = 0; ally < GameData.floorCount; ally++)
			{
				for (int slot = 0; slot < GameData.roomInfo[ally].length; slot++)
				{
					// The first other room with areas, without flag 32, and with no kind 2 worker
					// in it is taken.
					if ((ally == mapRow && slot == mapSlot) ||
						GameData.roomInfo[ally][slot][3] <= 0 ||
						GameData.hasRoomFlag(32, ally, slot))
					{
						continue;
					}

					int occupied = 0;

					for (int other = 0; other < GameData.workerCount; other++)
					{
						if (GameData.workers[other][0] == ally &&
							GameData.workers[other][1] == slot &&
							GameData.workers[other][21] == 2)
						{
							occupied = -1;
							break;
						}
					}

					if (occupied < 0)
					{
						continue;
					}

					GameData.workers[target][0] = ally;
					GameData.workers[target][1] = slot;
					GameData.moveActorToRoom(GameData.workers[target], ally, slot, 1);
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

		for (int j = 0; j < GameData.floorCount; j++)
		{
			for (int k = 0; k < GameData.roomInfo[j].length; k++)
			{
				int x;

				if ((x = GameData.roomInfo[j][k][0]) != 1 && x != 2)
				{
					continue;
				}

				int loopOffset = 0;

				for (int l = 0; l < GameData.roomInfo[j][k][1]; l++, loopOffset += 12)
				{
					if (GameData.roomInfo[j][k][6] == 1 && GameData.roomSlots[j][k][loopOffset + 7] == -1)
					{
						boolean found = false;

						for (int field = 8; field < 11; field++)
						{
							if (GameData.roomSlots[j][k][loopOffset + field] != -1)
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
			GameData.assignToSlot(bestX, bestY, bestSuccess, target, 2);
			// Slot field 1 is read as a percentage of 21600: 50 gives 10800. The result is clamped
			// to 0..21599.
			GameData.workers[target][2] = GameData.roomSlots[bestX][bestY][1 + bestSuccess * 12] * 21600 / 100;

			if (GameData.workers[target][2] < 0)
			{
				GameData.workers[target][2] = 0;
			}

			if (GameData.workers[target][2] >= 21599)
			{
				GameData.workers[target][2] = 21599;
			}

			// Setting field 6 to 2 stops this room from matching on later calls.
			GameData.roomInfo[bestX][bestY][6] = 2;
			return true;
		}

		return false;
	}
}
