/*
 * Draws the UI from SpriteAtlas regions and GameEngine images: word-wrapped and paged text,
 * animated sprites placed by an alignment code, glyph and item tile sets, and clipped frames built
 * from atlas pieces. Text goes through layoutNextLine, which writes wrapped rows into gridTable
 * and uses lastTurn as the row counter. drawWrappedText runs that layout while busy is set and
 * afterwards reuses lastTurn as the first visible row, so resetTextLayout must run whenever the
 * text changes. The level text screen calls initLevelText once and then updateLevelText every
 * frame. Item and glyph drawing passes from drawStyledText through drawGlyph or drawItemFrame to
 * drawTiles.
 */
package MILE;

import java.io.InputStream;
import java.util.Vector;

final class BattleEngine {

    // Lays out the whole text at once and draws every line, returns the y below the last line
    static int drawTextLines(String[] line, int startLine, int lineCount, int x, int y, int width, int lineHeight) {
        // Passing -1 as linesPerPage makes lastTurn % linesPerPage always 0 in Java, so a '[' at
        // the start of a row is always skipped and never pads to a page. When this returns, busy
        // is still true and lastTurn still holds the row count.
        resetTextLayout();
        while (layoutNextLine(line, startLine, lineCount, -1, width)) {
        }
        renderLines = lastTurn;
        int count = 0;
        int row = 0;
        while (count < renderLines) {
            // Each gridTable row is {source line, start, end exclusive}, written by
            // layoutNextLine.
            int lineIndex = gridTable[row][0];
            int start = gridTable[row][1];
            int end = gridTable[row][2];
            // textBuffer receives the whole source line, is cut at end, and then loses its first
            // start chars, so it holds only that row; for "ab cd ef" with row {0, 6, 8} it becomes
            // "ef". A row with start -1 is blank but still moves y down by one lineHeight.
            if (start != -1) {
                GameScreen.textBuffer.setLength(0);
                GameScreen.textBuffer.append(line[lineIndex]);
                GameScreen.textBuffer.setLength(end);
                GameScreen.textBuffer.delete(0, start);
                GameScreen.drawText(GameEngine.font, x, y);
            }
            y += lineHeight;
            count++;
            row++;
        }
        return y;
    }

    static int drawWrappedLine(String[] line, int startLine, int x, int y, int width) {
        // Lays out only line[startLine] at a fixed 7 pixel line height; the result matches the y
        // that drawTextLines returns.
        drawTextLines(line, startLine, 1, x, y, width, 7);
        return y + renderLines * 7;
    }

    // Text table keys for each page, selected by GameEngine.selectedIndex
    static final int[] digitKeys = {4, 5, 6, 7, 8, 9, 10, 11, 12, 13};

    static void drawWrappedText(String[] line, int startLine, int lineCount, int x, int y, int width, int height, int selectLine) {
        // With -1 for both offsets, the long form places the up arrow 1 pixel above y and the down
        // arrow 1 pixel below y + height.
        drawWrappedText(line, startLine, lineCount, x, y, width, height, selectLine, -1, -1);
    }

    private static String[][] loadDictionary(String[][] dicts, String resourceName) {
        // The parsed result is cached by the caller: a non-null table is handed back without
        // reading the resource again.
        if (dicts != null) {
            return dicts;
        }
        int b;
        StringBuffer buf = new StringBuffer();
        Vector tempStrings = null;
        Vector entries = null;
        InputStream is;
        String resName = resourceName;
        is = GameScreen.openResource(resName);
        try {
            // Each byte read becomes one char with no multi-byte decoding; '\r' is dropped, '\n'
            // ends a line, and '|' ends an entry, so "a\n|b" yields entries ["a"] and ["b"].
            while ((b = is.read()) != -1) {
                if (b == '\r') {
                    continue;
                } else if (b == '\n') {
                    if (tempStrings == null) {
                        tempStrings = new Vector();
                    }
                    tempStrings.addElement(buf.toString());
                    buf.setLength(0);
                } else if (b == '|') {
                    // '|' closes an entry made of the lines read so far
                    buf.setLength(0);
                    // buf is cleared before the entry is closed, so text between the last newline
                    // and the '|' is dropped. A '|' with no collected lines adds no entry.
                    if ((tempStrings != null) && (tempStrings.size() > 0)) {
                        String[] result = new String[tempStrings.size()];
                        tempStrings.copyInto(result);
                        tempStrings.setSize(0);
                        if (entries == null) {
                            entries = new Vector(50);
                        }
                        entries.addElement(result);
                    }
                } else {
                    buf.append((char) b);
                }
            }
            if (tempStrings == null) {
                tempStrings = new Vector();
            }
            tempStrings.addElement(buf.toString());
            buf.setLength(0);
            if ((tempStrings != null) && (tempStrings.size() > 0)) {
                String[] result = new String[tempStrings.size()];
                tempStrings.copyInto(result);
                tempStrings.setSize(0);
                if (entries == null) {
                    entries = new Vector(50);
                }
                entries.addElement(result);
            }

            is.close();
            dicts = new String[entries.size()][];
            entries.copyInto(dicts);
        } catch (Exception ioe) {
            System.out.println("Error loading Dictionary: " + resName + " : " + ioe.toString());
            ioe.printStackTrace();
        }
        return dicts;
    }

    static TunePlayer[] cells = null;
    static int counter = 0;
    static int frameCounter = 0;
    static int lastMenu = 0;
    static int eventFlags = 0;
    /**
     * True while layout is still running; drawWrappedText draws nothing and the level arrows stay
     * hidden until it clears.
     */
    static boolean busy = false;
    /**
     * Picks the scroll mode in drawWrappedText: true scrolls one row at a time on held keys, false
     * pages with arrow sprites.
     */
    static boolean blinking = false;
    /**
     * Number of wrapped rows the finished layout produced.
     */
    static int renderLines = 0;
    /**
     * During layout this counts the rows written so far and is the next free gridTable row; after
     * layout it is the first visible row, i.e. the scroll position.
     */
    static int lastTurn = 0;
    /**
     * Must have a row for every wrapped line the text can produce.
     */
    static int[][] gridTable = null;

    static void drawMenuItem(int menuId, int alignment, int x, int y) {
        // Cycles the animation frame by GameScreen.frameCount modulo the frame count stored in
        // animDefs[menuId][0].
        int frame = GameScreen.frameCount % (SpriteAtlas.animDefs[menuId][0] * 1) / 1;
        // Sprites 0 and 1 are nudged 3 pixels right and left.
        if (menuId == 0) {
            x += 3;
        } else if (menuId == 1) {
            x -= 3;
        }
        drawSpriteAligned(menuId, alignment, x, y, frame);
    }

    static private void drawSpriteAligned(int menuId, int alignment, int x, int y, int pIndex) {

        // Alignment uses the first frame's size, so every frame of the animation shares one
        // anchor; the chosen frame's own offsets are applied afterwards.
        int frameIndex = SpriteAtlas.animDefs[menuId][3];
        int totalWidth = SpriteAtlas.sprites[frameIndex][2];
        int totalHeight = SpriteAtlas.sprites[frameIndex][3];

        int index = SpriteAtlas.animDefs[menuId][3 + pIndex]; //get frame

        int frameWidth = SpriteAtlas.sprites[index][2];
        int frameHeight = SpriteAtlas.sprites[index][3];
        int frameZ = SpriteAtlas.sprites[index][0];
        int frameY = SpriteAtlas.sprites[index][1];

        // Codes: 0 left and vertical centre, 1 right and vertical centre, 2 horizontal centre and
        // top, 3 horizontal centre and bottom, 5 right and top, 6 right and bottom, 7 left and
        // bottom; any other value leaves x,y as the top-left. For example, a 10x8 sprite with code
        // 1 at x 55 starts at x 45 and 4 pixels higher.
        if (alignment == 0) {
            y -= totalHeight >> 1;
        }
        if (alignment == 1) {
            x -= totalWidth;
            y -= totalHeight >> 1;
        }
        if (alignment == 2) {
            x -= totalWidth >> 1;
        }
        if (alignment == 3) {
            x -= totalWidth >> 1;
            y -= totalHeight;
        }
        if (alignment == 5) {
            x -= totalWidth;
        }

        if (alignment == 6) {
            x -= totalWidth;
            y -= totalHeight;
        }
        if (alignment == 7) {
            y -= totalHeight;
        }

        // Columns 4 and 5 of the frame entry shift it inside the shared box before drawing from
        // image [0][0].
        x -= SpriteAtlas.sprites[index][4];
        y -= SpriteAtlas.sprites[index][5];
        GameScreen.drawTextureRegion(GameEngine.menuItems2[0][0],
                x, y,
                frameWidth, frameHeight,
                frameZ,
                frameY,
                0);
    }

    static void drawIconLabel(int iconId, int alignment, int position, int x, int y) {

        // Image [0][19] is a strip of five equal-width cells, and position picks the cell.
        int iconW = GameEngine.menuItems2[0][19].width / 5;
        int iconH = GameEngine.menuItems2[0][19].height;
        int iconZ = iconW * position;
        // Only codes 0, 1, 3 and 8 move the icon; 8 centres it on both axes, and any other code
        // draws it from the top-left.
        if (alignment == 0) {
            y -= iconH >> 1;
        }
        if (alignment == 1) {
            x -= iconW;
            y -= iconH >> 1;
        }

        if (alignment == 3) {
            x -= iconW >> 1;
            y -= iconH;
        }
        if (alignment == 8) {
            x -= iconW >> 1;
            y -= iconH >> 1;
        }

        GameScreen.drawTextureRegion(GameEngine.menuItems2[0][19], x, y, (iconW), (iconH), iconZ, 0, 0);
    }

    // style packs the kind in the high bits and the glyph index + 1 in the low 7 bits
    static void drawStyledText(int x, int y, int width, int height, int style, int color, int lostSel, int alignment) {
        // For example, style 389 gives kind 3 and glyph index 4, while low bits of 0 give an index
        // of -1.
        int selInfo = 0;
        int icon = style >> 7;
        int hi = (style & 0x007F) - 1;
        int midX = x + (width >> 1);
        int flags = 0 | alignment;

        int posStartY = y;
        // An alignment with bit value 2 set raises the drawing start by height, so y acts as the
        // bottom.
        if ((flags & 0x2) != 0) {
            posStartY -= height;
        }

        // Kinds 3, 5 and 13 go to drawGlyph, with lostSel as the animation frame and color as the
        // selection value. Every other kind goes to drawItemFrame, which receives the alignment as
        // its flags.
        if ((icon == 3)
                || (icon == 5)
                || (icon == 13)) {
            drawGlyph(icon, hi, midX, posStartY, lostSel, color, false);
        } else {
            drawItemFrame(icon, hi, flags, midX, posStartY, color, lostSel);
        }

    }

    static int drawGlyph(int id, int glyph, int x, int y, int frameIndex, int selInfo, boolean centered) {

        // Returns the y reported by drawTiles: y+32 when not centred, or the bottom of the tile
        // that was drawn when centred and a tile in range was found.
        int[] ranges = null;

        if (id == 13) {
            x += 8;
        }
        if (centered == false) {
            y += 32;
        }

        // Glyph 104 is drawn from image [0][14] with the button tables instead of an animation
        // script.
        if (glyph == 104) {
            if (centered == true) {
                ranges = SpriteAtlas.buttonRanges;
            }
            return drawTiles(14, SpriteAtlas.buttonFrames, SpriteAtlas.buttonScript, ranges, x, y, frameIndex, 1);
        }

        int script = glyph;
        if (centered == true) {
            ranges = SpriteAtlas.glyphRanges;
        }
        // For kind 5, glyphs from 4 upward take the next animation script, except glyphs equal to
        // 'A' or '?'.
        if ((glyph >= 0x04) && (glyph != 'A') && (glyph != '?') && (id == 5)) {
            script++;
        }
        int end = drawTiles(2, SpriteAtlas.glyphMetrics, SpriteAtlas.tileScripts[script], ranges, x, y, frameIndex, 1);

        // When not centred and the selection value is 7, a cursor is drawn at x and at the
        // returned y.
        if ((centered == false) && (selInfo == 7)) {
            drawCursor(x, end, frameIndex);
        }
        return end;

    }

    private static void drawCursor(int startX, int end, int selectBIT) {
        // Image [0][15] holds three cells side by side; a frame of 3 or more falls back to cell 0.
        // The cell is centred at (startX + 5, end - 30).
        if (selectBIT >= 3) {
            selectBIT = 0;
        }

        int iconW = GameEngine.menuItems2[0][15].width / 3;
        int iconH = GameEngine.menuItems2[0][15].height;

        GameScreen.drawTextureRegion(GameEngine.menuItems2[0][15], startX + (5 - (iconW >> 1)), end + (-30 - (iconH >> 1)), iconW, iconH, iconW * selectBIT, 0, 0);
    }

    private static void drawSideMarkers(int startX, int startY, int frameIndex, int selLost, int side) {

        // The kind maps to a cell column of image [0][17]: 12 gives 1; 2, 11 and 6 give 0; 9 gives
        // 3; 4 gives 2. Other kinds draw no markers.
        int cursor = -1;
        if (selLost == 12) {
            cursor = 1;
        }
        if ((selLost == 2) || (selLost == 11) || (selLost == 6)) {
            cursor = 0;
        }
        if (selLost == 9) {
            cursor = 3;
        }

        if (selLost == 4) {
            cursor = 2;
        }

        // Image [0][16] is three rows tall, and frameIndex picks the row.
        if ((cursor != -1) && (GameEngine.menuItems2[0][16] != null)) {

            int iconW = GameEngine.menuItems2[0][16].width;
            int iconH = GameEngine.menuItems2[0][16].height / 3;
            int iconpy = 0;

            int ofy = iconH * frameIndex;

            int drawMiddleX;
            int drawTopY;

            // Side 0 puts the marker 16 pixels left of startX and 24 pixels down; any other side
            // puts it 16 pixels right. Kind 11 uses ±26 and 8 pixels down instead.
            if (side == 0) {
                drawMiddleX = startX - 16;
                drawTopY = startY + 24;

                if (selLost == 11) {
                    iconpy = -26;
                    drawMiddleX = startX + iconpy;
                    drawTopY = startY + 8;
                }

            } else {
                drawMiddleX = startX + 16;
                drawTopY = startY + 24;

                if (selLost == 11) {
                    iconpy = 26;
                    drawMiddleX = startX + iconpy;
                    drawTopY = startY + 8;
                }
            }

            // Both images are centred on the same point, the [0][17] cell on top.
            GameScreen.drawTextureRegion(GameEngine.menuItems2[0][16],
                    drawMiddleX - ((iconW) >> 1), drawTopY - ((iconH) >> 1),
                    iconW, iconH, 0, ofy, 0);

            int aaxx = GameEngine.menuItems2[0][17].width / 4;
            int aayy = GameEngine.menuItems2[0][17].height;
            GameScreen.drawTextureRegion(GameEngine.menuItems2[0][17],
                    drawMiddleX - (aaxx >> 1), drawTopY - (aayy >> 1),
                    aaxx, aayy, aaxx * cursor, 0, 0);
        }

    }

    static private void drawItemFrame(int id, int glyph, int flags, int x, int y, int color, int frameIndex) {
        // The tile script index is the glyph plus an offset for each kind. Kinds 12, 4 and 9 use
        // image 4 with the icon tables; all others use image 3 with the digit tables. For example,
        // kind 6 with glyph 3 runs spriteCommands[23].
        int end = glyph;
        int btn = 1;
        int markerFrame = frameIndex;

        // The caller's frame is kept for the side markers, while color 5 draws the body itself at
        // frame 0.
        if (color == 5) {
            frameIndex = 0;
        }

        if (id == 12) {
            end += 0;
            btn = 2;
        }
        if (id == 4) {
            end += 2;
            btn = 2;
        }
        if (id == 9) {
            end += 1;
            btn = 2;
        }

        if (id == 7) {
            end += 0;
        }
        if (id == 1) {
            end += 10;
        }
        if (id == 6) {
            end += 20;
        }
        if (id == 2) {
            end += 28;
        }
        // Kind 11 also moves 8 pixels right and forces flags to 0, so it is never mirrored and its
        // markers always go to side 0.
        if (id == 11) {
            end += 36;
            flags = 0;
            x += 8;
        }

        int imageId;
        int[][] map;
        int[][] commands;

        if (btn == 1) {
            imageId = 3;
            map = SpriteAtlas.digitFrames;
            commands = SpriteAtlas.spriteCommands;
        } else {
            imageId = 4;
            map = SpriteAtlas.iconFrames;
            commands = SpriteAtlas.iconCommands;
        }

        // The flags go on as drawTiles' flipAxis: a value of 1 mirrors tile placement about x, and
        // the value also reaches drawImageClipped unchanged.
        drawTiles(imageId, map, commands[end], null, x, y + 32, frameIndex, flags);

        // drawSideMarkers receives the kind as its selection value and the flags as the side.
        if (color == 5) {
            drawSideMarkers(x, y, markerFrame, id, flags);
        }
    }

    // table: [0] = frame count, [1] = tiles per frame, tile indexes from [3].
    // With ranges the first tile inside one of the index ranges is drawn centred on the screen.
    static private int drawTiles(int id, int[][] map, int[] table, int[] ranges, int anchorX, int anchorY, int frameIndex, int flipAxis) {
        // Tile indexes are stored frame by frame from index 3, so tile count of frame f sits at
        // table[3 + count + f * len]. Without ranges, only the requested frame is drawn and
        // anchorY is returned unchanged. With ranges, frames are scanned from 0 until one holds a
        // tile whose index falls inside a [low, high] pair; only that tile is drawn, and anchorY
        // plus its height is returned. If no tile matches, anchorY is returned.
        int height = 0;
        int len = table[1];
        int max = table[0];
        boolean found = false;
        // A frame index past the last frame wraps to frame 0.
        if (frameIndex >= max) {
            frameIndex = 0;
        }
        if (ranges != null) {
            frameIndex = 0;
        }

        for (int line = 0; (line < max) && (found == false); line++) {
            for (int count = 0; count < len; count++) {
                int index = table[3 + count + frameIndex * len];
                // An index of -1 marks an empty slot in the frame.
                if (index == -1) {
                    continue;
                }

                if (ranges != null) {
                    for (int i = 0; i < ranges.length; i += 2) {
                        if ((index >= ranges[i]) && (index <= ranges[i + 1])) {
                            found = true;
                            break;
                        }
                    }

                    if (found == false) {
                        continue;
                    }
                }
                int srcX = map[index][0];
                int srcY = map[index][1];
                int tileWidth = map[index][2];
                height = map[index][3];
                int offsetX = map[index][4];
                int offsetY = map[index][5];

                // Tiles are normally placed with their offset subtracted. When mirrored, the
                // offset is added and the width removed: anchor 64, offset 5 and width 20 give x
                // 59 normally or 49 mirrored.
                int px = anchorX - offsetX;
                int py = anchorY - offsetY;
                if (flipAxis == 1) {
                    px = anchorX + offsetX - tileWidth;
                }
                // A matched tile is centred across 128 pixels, e.g. width 20 lands at x 54, top at
                // anchorY, and is drawn unmirrored.
                if (ranges != null) {
                    px = (128 - tileWidth) >> 1;
                    py = anchorY;
                    flipAxis = 0;
                }

                GameScreen.drawTextureRegion(GameEngine.menuItems2[0][id],
                        px, py,
                        tileWidth, height, srcX, srcY, flipAxis);

                if (ranges != null) {
                    break;
                }
            }
            if (ranges == null) {
                return anchorY;
            }
            if (found == true) {
                anchorY += height;
                return anchorY;
            }
            frameIndex++;
        }

        return anchorY;
    }

    static void initLevelText() {
        // Starts the level text screen on page 0 with a fresh layout.
        setLevelIndex(0);
    }

    private static void setLevelIndex(int newIndex) {
        // newIndex must lie within 0 to digitKeys.length-1. The reset makes the next
        // updateLevelText run the layout for the new page.
        GameEngine.selectedIndex = newIndex;
        GameEngine.selectedKey = digitKeys[GameEngine.selectedIndex];
        resetTextLayout();
    }

    static void updateLevelText() {
        // Called every frame; it draws the current page, its scroll arrows, and the arrows that
        // change page.
        GameEngine.selectFont(1);
        int fontH = GameEngine.font.height + 1;
        GameEngine.centerTitleImage(GameEngine.needsRedraw);
        int aaBaseY = GameEngine.menuY;
        // For example, font.height 8 gives fontH 9, a text height of 20 and linesPerPage 20/8 = 2.
        int textHeight = 38 - (fontH << 1);
        aaBaseY += 87;
        int arrowY = aaBaseY + textHeight + 10;

        int swidth = 93;
        // Up offset textHeight+10 and down offset 10 place both scroll arrows on the same row as
        // the page arrows, arrowY.
        drawWrappedText(GameEngine.helpText[GameEngine.selectedKey], 0, GameEngine.helpText[GameEngine.selectedKey].length, 17, aaBaseY, swidth, textHeight, 0, textHeight + 10, 10);

        if (GameEngine.selectedIndex > 0) {
            // Page arrows stay hidden during the frame that runs the layout.
            if (busy == false) {
                drawMenuItem(0, 1, 55, arrowY);
            }
            if (GameEngine.hasKeyFlag(32772)) {
                setLevelIndex(GameEngine.selectedIndex - 1);
            }
        }

        if (GameEngine.selectedIndex < (digitKeys.length - 1)) {
            if (busy == false) {
                drawMenuItem(1, 0, 73, arrowY);
            }
            if (GameEngine.hasKeyFlag(131080)) {
                GameScreen.pressedKeys &= ~0x8004;
                setLevelIndex(GameEngine.selectedIndex + 1);
            }
        }

        GameEngine.drawSoftKeys(-1, 6);
        if (GameEngine.hasKeyFlag(64)) {
            GameEngine.revertState();
        }

    }

    static void resetTextLayout() {
        // Forces a redraw, restarts layout at row 0 and returns to page-by-page scrolling.
        GameEngine.needsRedraw = true;
        busy = true;
        lastTurn = 0;
        blinking = false;
    }

    static void drawWrappedText(String[] line, int startLine, int lineCount, int x, int y, int width, int height, int selectLine, int upOffset, int downOffset) {
        // When height is less than font.height, linesPerPage is 0, and a '[' reached during layout
        // would then divide by zero in layoutNextLine.
        int linesPerPage = height / GameEngine.font.height;
        // The branch lays out one row and then calls itself again, so the whole layout completes
        // within this one call, with recursion as deep as the row count. That frame draws nothing;
        // drawing starts on the next call.
        if (busy) {
            // Lays out one more line on each call until the text is done
            if (!layoutNextLine(line, startLine, lineCount, linesPerPage, width)) {
                busy = false;
                // From here on, lastTurn is the scroll position, starting at the top.
                renderLines = lastTurn;
                lastTurn = 0;
                for (int i = 0; i < renderLines; i++) {
                }
            } else {
                drawWrappedText(line, startLine, lineCount, x, y, width, height, selectLine);
            }
            return;
        }
        int drawX = x;
        int drawY = y + 2;
        int visible = linesPerPage;
        // On the last page only the remaining rows are drawn: with 5 rows, 2 per page and lastTurn
        // 4, one row is drawn.
        if (lastTurn + linesPerPage > renderLines) {
            visible = renderLines - lastTurn;
        }
        BitmapFont.alignment = selectLine;
        // Text is drawn only while GameEngine.needsRedraw is set, starting at y+2 and moving down
        // font.height per row.
        if (GameEngine.needsRedraw) {
            int count = 0;
            int row = lastTurn;
            while (count < visible) {
                int lineIndex = gridTable[row][0];
                int start = gridTable[row][1];
                int end = gridTable[row][2];
                if (start != -1) {
                    GameScreen.textBuffer.setLength(0);
                    GameScreen.textBuffer.append(line[lineIndex]);
                    GameScreen.textBuffer.setLength(end);
                    GameScreen.textBuffer.delete(0, start);
                    GameScreen.drawText(GameEngine.font, drawX, drawY);
                }
                drawY += GameEngine.font.height;
                count++;
                row++;
            }
        }
        int newTurn;
        if (blinking) {
            // Line by line scrolling on the held keys
            if ((GameScreen.currentKeys & 0x80002) == 0) {
                // The first key mask, when held, moves down one row and stops at renderLines -
                // linesPerPage. Otherwise the second mask moves up one row and stops at 0.
                if ((GameScreen.currentKeys & 0x2001) == 0 || lastTurn <= 0) {
                    return;
                }
                newTurn = lastTurn - 1;
            } else {
                if (lastTurn >= renderLines - linesPerPage) {
                    return;
                }
                newTurn = lastTurn + 1;
            }
        } else {
            // Page by page scrolling with arrows
            int step = linesPerPage;
            boolean upPressed = GameEngine.hasKeyFlag(8193);
            boolean downPressed = GameEngine.hasKeyFlag(524290);
            // A down offset of -1 means 1; an up offset of -1 stays -1.
            if (upOffset == -1) {
                upOffset = -1;
            }
            if (downOffset == -1) {
                downOffset = 1;
            }
            int upY = upOffset + y;
            int downY = downOffset + (y + height);
            // The up arrow shows only when scrolled down. Pressing it moves back one page, clamped
            // at 0.
            if (lastTurn > 0) {
                drawMenuItem(2, 3, 64, upY + 1);
                if (upPressed) {
                    GameScreen.pressedKeys &= ~0x80002;
                    lastTurn -= step;
                    if (lastTurn < 0) {
                        lastTurn = 0;
                    }
                    GameEngine.needsRedraw = true;
                }
            }
            // No down arrow once the last row is visible.
            if (lastTurn + linesPerPage >= renderLines) {
                return;
            }
            drawMenuItem(3, 2, 64, downY - 2);
            if (!downPressed) {
                return;
            }
            // Paging down is not clamped, so with 5 rows and 2 per page the view steps 0, 2, 4 and
            // the last page shows one row.
            newTurn = lastTurn + step;
        }
        lastTurn = newTurn;
        GameEngine.needsRedraw = true;
    }

    // Stores the next wrapped line in gridTable[lastTurn] as {source line, start, end}; false when the text is done
    private static boolean layoutNextLine(String[] line, int lTxtStartLine, int lTxtLineCount, int linesPerPage, int width) {
        // Resumes after the previous row: from that row's source line at its end position, or at
        // the next source line once that line is used up. It skips the leading separators, then
        // grows the row word by word until the next word would reach width. For "ab cd ef" with
        // room for "ab cd" only, the first call writes {0,0,5} ("ab cd"), the next skips the space
        // and writes {0,6,8} ("ef"), and the third moves past the line.
        int test = lTxtStartLine + lTxtLineCount;
        int inde = lTxtStartLine;
        int starting = 0;

        // Empty rows store an end of 1, so a resume always sees the line as used up and moves on.
        if (lastTurn > 0) {
            inde = gridTable[lastTurn - 1][0];
            starting = gridTable[lastTurn - 1][2];
            if (starting >= line[inde].length()) {
                inde++;
                starting = 0;
                if (inde >= test) {
                    return false;
                }
            }
        }

        while (true) {
            if (starting >= line[inde].length()) {
                if (starting == 0) {
                    // Empty source line
                    gridTable[lastTurn][0] = inde;
                    gridTable[lastTurn][1] = -1;
                    gridTable[lastTurn][2] = 1;
                    lastTurn++;
                    return true;
                }

                starting = 0;
                inde++;
                if (inde >= test) {
                    return false;
                }
                continue;
            }

            char erch = line[inde].charAt(starting);
            // Spaces are always skipped. A '\n' is skipped unless it is the first char or follows
            // '['. A '[' is skipped only when the row starts a page; elsewhere it stops here, and
            // the scan below writes an empty row at the same position. Repeated calls therefore
            // pad with blank rows until the next page start, where the '[' is dropped.
            if (" ".indexOf(erch) != -1) {
                starting++;
            } else if ((starting > 0) && ("\n".indexOf(erch) != -1) && ("[".indexOf(line[inde].charAt(starting - 1)) == -1)) {
                starting++;
            } else if ((erch == '[') && ((lastTurn % linesPerPage) == 0)) {
                starting++;
            } else {
                break;
            }
        }

        // textBuffer collects the row text for measuring, messageBuffers[0] holds the current word, and
        // wordEnd is the index of the last char of that word.
        int lastBreakIndex = starting;
        int wordEnd = starting;
        int ch = starting;
        GameScreen.textBuffer.setLength(0);
        GameEngine.messageBuffers[0].setLength(0);
        while (true) {
            if (ch < line[inde].length()) {
                char erch = line[inde].charAt(ch);

                // At a separator the pending word is added and measured. If the row then reaches
                // width, the row ends at the previous word and the word moves to the next row.
                if (" \n[".indexOf(erch) != -1) {
                    GameScreen.textBuffer.append(GameEngine.messageBuffers[0]);
                    if (GameScreen.measureText(GameEngine.font) >= width) {
                        break;
                    }
                    lastBreakIndex = wordEnd;
                    // A '[' ends the row. When it is the row's first char, the end equals the
                    // start, which gives the empty padding row.
                    if (erch == '[') {
                        if (starting == ch) {
                            lastBreakIndex = ch - 1;
                        }
                        break;
                    }
                    if (erch == '\n') {
                        break;
                    }
                    GameEngine.messageBuffers[0].setLength(0);
                    GameScreen.textBuffer.append(erch);
                } else {
                    wordEnd = ch;
                    GameEngine.messageBuffers[0].append(erch);

                    // A first word wider than the line is cut at the width
                    if ((lastBreakIndex == starting) && (ch > starting)) {
                        GameScreen.textBuffer.setLength(0);
                        GameScreen.textBuffer.append(GameEngine.messageBuffers[0]);
                        int lastLength = GameScreen.measureText(GameEngine.font);
                        GameScreen.textBuffer.setLength(0);
                        // The char that makes the first word reach width stays on this row, so the
                        // cut row can be as wide as width or wider.
                        if (lastLength >= width) {
                            lastBreakIndex = ch;
                            break;
                        }
                    }
                }

                ch++;
                continue;
            }

            // When the line ends inside a word, that word is kept only if the whole row still
            // fits.
            if (wordEnd == ch - 1) {
                GameScreen.textBuffer.append(GameEngine.messageBuffers[0]);
                if (GameScreen.measureText(GameEngine.font) < width) {
                    lastBreakIndex = wordEnd;
                }
            }
            break;
        }

        gridTable[lastTurn][0] = inde;
        gridTable[lastTurn][1] = starting;
        gridTable[lastTurn][2] = lastBreakIndex + 1;

        if ((starting == lastBreakIndex)
                && (lastBreakIndex >= line[inde].length())) {
            gridTable[lastTurn][1] = -1;
        }

        lastTurn++;
        return true;

    }

    static void drawFrame(Texture image, int srcIndex, int startX, int startY, int mAnimal_Item_per_Line) {

        // Draws regions[srcIndex] ({x, y, width, height} in the source image), trimmed to the
        // 128x128 area. A region with no width or height draws nothing.
        int startMosaicIndex = srcIndex;
        int srcWidth = SpriteAtlas.regions[startMosaicIndex][2];
        int srcHeight = SpriteAtlas.regions[startMosaicIndex][3];
        int srcX = SpriteAtlas.regions[startMosaicIndex][0];
        int srcY = SpriteAtlas.regions[startMosaicIndex][1];

        if ((srcWidth == 0)
                || (srcHeight == 0)) {
            // Empty region, nothing to draw
            return;
        }

        // Trimming moves the source start too: startX -5 with width 20 and srcX 10 draws 15 pixels
        // from srcX 15 at x 0.
        if (startX < 0) {

            srcWidth += startX;
            srcX -= startX;
            startX = 0;

        }
        // Make it not go offscreen to the right
        if ((startX + srcWidth) > 128) {

            srcWidth = 128 - startX;

        }

        if (startY < 0) {
            srcHeight += startY;
            srcY -= startY;
            startY = 0;
        }
        // Make it not go offscreen at the bottom
        if ((startY + srcHeight) > 128) {
            srcHeight = 128 - startY;
        }

        // The last argument goes to drawImageClipped as the transform, unchanged.
        int flip = mAnimal_Item_per_Line;
        GameScreen.drawTextureRegion(image,
                startX, startY,
                srcWidth, srcHeight, srcX, srcY, flip);
    }

    // Draws a left cap, a repeated middle piece and a right cap over the given width
    static void drawVerticalFrame(Texture image, int frameStartIndex, int startX, int startY, int width) {
        // Regions frameStartIndex, +1 and +2 are the left cap, the middle piece and the right cap,
        // all drawn on one row at startY. lastY is the x where the right cap begins.
        int lastY = startX + width - SpriteAtlas.regions[frameStartIndex + 2][2];

        drawFrame(image, frameStartIndex, startX, startY, 0);

        drawFrame(image, frameStartIndex + 2, lastY, startY, 0);

        int edge = startX + SpriteAtlas.regions[frameStartIndex][2];

        int segmentWidth = SpriteAtlas.regions[frameStartIndex + 1][2];
        int segmentHeight = SpriteAtlas.regions[frameStartIndex + 1][3];
        int srcX = SpriteAtlas.regions[frameStartIndex + 1][0];
        int srcY = SpriteAtlas.regions[frameStartIndex + 1][1];

        // The middle piece is tiled from the end of the left cap to the right cap. With caps 8
        // wide, a middle piece 10 wide and width 50, pieces start at x 8, 18 and 28, and the piece
        // at 38 is cut to 4. These pieces are not trimmed to 128.
        while (edge < lastY) {

            // Shorten the last segment to meet the right cap
            if ((edge + segmentWidth) > lastY) {

                segmentWidth = (lastY - edge);
            }

            GameScreen.drawTextureRegion(image, edge, startY,
                    segmentWidth, segmentHeight, srcX, srcY, 0);

            edge += segmentWidth;
        }
    }

    private static void drawNineSlice(Texture image, int TLmainFrameUIs, int BRmainFrameUIs, int x, int y, int w, int h) {

        // TL is the top-left corner region and BR the bottom-right, taken from one source image in
        // which the edge and centre pixels lie between them. cx and cy are the inner width and
        // height of the frame.
        int cx = w - SpriteAtlas.regions[BRmainFrameUIs][2] - SpriteAtlas.regions[TLmainFrameUIs][2];
        int cy = h - SpriteAtlas.regions[BRmainFrameUIs][3] - SpriteAtlas.regions[TLmainFrameUIs][3];
        // The size of the source gap between TL's far edge and BR's origin; the middle pieces are
        // tiled in these steps.
        int xpx = SpriteAtlas.regions[BRmainFrameUIs][0] - SpriteAtlas.regions[TLmainFrameUIs][2] - SpriteAtlas.regions[TLmainFrameUIs][0];
        int xpy = SpriteAtlas.regions[BRmainFrameUIs][1] - SpriteAtlas.regions[TLmainFrameUIs][3] - SpriteAtlas.regions[TLmainFrameUIs][1];
        int xx = x;
        // xw and yy are where the right column and bottom row start, i.e. x + w - BR width and y +
        // h - BR height.
        int xw = x + SpriteAtlas.regions[TLmainFrameUIs][2] + cx;
        int yh = y;
        int yy = y + SpriteAtlas.regions[TLmainFrameUIs][3] + cy;

        // Left side corners
        GameScreen.drawTextureRegion(image, xx, yh, SpriteAtlas.regions[TLmainFrameUIs][2],
                SpriteAtlas.regions[TLmainFrameUIs][3], SpriteAtlas.regions[TLmainFrameUIs][0], SpriteAtlas.regions[TLmainFrameUIs][1], 0);

        // The bottom-left corner takes TL's source column with BR's source row, and the top-right
        // takes BR's column with TL's row, so all four corners come from the two regions.
        GameScreen.drawTextureRegion(image, xx, yy, SpriteAtlas.regions[TLmainFrameUIs][2],
                SpriteAtlas.regions[BRmainFrameUIs][3], SpriteAtlas.regions[TLmainFrameUIs][0], SpriteAtlas.regions[BRmainFrameUIs][1], 0);

        // Right side corners
        GameScreen.drawTextureRegion(image, xw, yh, SpriteAtlas.regions[BRmainFrameUIs][2],
                SpriteAtlas.regions[TLmainFrameUIs][3], SpriteAtlas.regions[BRmainFrameUIs][0], SpriteAtlas.regions[TLmainFrameUIs][1], 0);

        GameScreen.drawTextureRegion(image, xw, yy, SpriteAtlas.regions[BRmainFrameUIs][2],
                SpriteAtlas.regions[BRmainFrameUIs][3], SpriteAtlas.regions[BRmainFrameUIs][0], SpriteAtlas.regions[BRmainFrameUIs][1], 0);

        // Top and bottom middle, with the centre filled column by column
        int xxCxX = x + SpriteAtlas.regions[TLmainFrameUIs][2];
        int yyCyY = y + SpriteAtlas.regions[TLmainFrameUIs][3] + cy;
        int length = xpx;

        int px = SpriteAtlas.regions[TLmainFrameUIs][0]
                + SpriteAtlas.regions[TLmainFrameUIs][2];
        int py = SpriteAtlas.regions[TLmainFrameUIs][1]
                + SpriteAtlas.regions[TLmainFrameUIs][3];

        // Columns xpx wide run from x + TL width to xw, and the last one is cut to fit: w 40 with
        // corners 6 wide and xpx 10 gives columns at +6, +16 and +26, the last 8 wide. Each column
        // draws a piece of the top and bottom edge and then fills the centre downward in steps of
        // xpy.
        while (xxCxX < xw) {

            if ((xxCxX + length) > xw) {

                length = (xw - xxCxX);
            }
            // Top border
            GameScreen.drawTextureRegion(image, xxCxX, yh,
                    length, SpriteAtlas.regions[TLmainFrameUIs][3], px, SpriteAtlas.regions[TLmainFrameUIs][1], 0);

            // Bottom border
            GameScreen.drawTextureRegion(image, xxCxX, yyCyY,
                    length, SpriteAtlas.regions[BRmainFrameUIs][3], px, SpriteAtlas.regions[BRmainFrameUIs][1], 0);

            int hgChar = yh + SpriteAtlas.regions[TLmainFrameUIs][3];
            int heightY = xpy;

            while (hgChar < yyCyY) {

                if ((hgChar + heightY) > yyCyY) {

                    heightY = (yyCyY - hgChar);
                }

                GameScreen.drawTextureRegion(image, xxCxX, hgChar,
                        length, heightY, px, py, 0);

                hgChar += heightY;
            }

            xxCxX += length;
        }

        // Left and right middle
        int edgeX = x;
        int edgeY = y + SpriteAtlas.regions[TLmainFrameUIs][3];
        int xapt = xpy;

        // The left and right edges are filled downward in steps of xpy. Their source x comes from
        // the TL and BR columns, and their source y starts at the centre row py.
        while (edgeY < yyCyY) {
            if ((edgeY + xapt) > yyCyY) {
                xapt = yyCyY - edgeY;
            }

            GameScreen.drawTextureRegion(image, edgeX, edgeY,
                    SpriteAtlas.regions[TLmainFrameUIs][2], xapt,
                    SpriteAtlas.regions[TLmainFrameUIs][0],
                    py,
                    0
            );
            GameScreen.drawTextureRegion(image, xw, edgeY,
                    SpriteAtlas.regions[BRmainFrameUIs][2],
                    xapt,
                    SpriteAtlas.regions[BRmainFrameUIs][0], py, 0);

            edgeY += xapt;

        }

    }
}
