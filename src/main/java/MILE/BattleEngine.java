/*
 * Shows an operator splash screen and a link prompt whose logo, menu label, message, prompt and
 * URL come from application properties. loadLogo fills gmgLogo and logoPresent. loadGmgData then
 * reads the language-specific properties, falling back to the "gn" ones, and writes the results
 * into GameEngine.labels[191], GameEngine.helpText[14] and GameEngine.helpText[15]. It also sets
 * gmgPresent, messagePresent and promptPresent. loadLogo must run first, because loadGmgData checks
 * logoPresent in mode 3. paintGmg (the mode 3 splash, state 24) and updateGmgMessage (state 21)
 * draw the logo or the message; updateGmgPrompt (state 20, the main menu's extra row) draws the
 * prompt, and launchUrl hands gmgUrl to the platform.
 */
package MILE;

import java.io.InputStream;
import java.util.Vector;

final class BattleEngine
{


	/**
	 * Cleared by loadGmgData whenever the configuration is incomplete or the mode (gmgMode) is
	 * outside 1 to 3.
	 */
	static boolean gmgPresent = false;
	static Texture gmgLogo;
	static String gmgUrl;
	static String gmgMenuText;
	/**
	 * Mode read by loadGmgData and launchUrl; values outside 1 to 3 are reset to 0.
	 */
	static int gmgMode = 0;
	static boolean logoPresent = false;
	static boolean messagePresent = true;
	static boolean promptPresent = true;
	static int splashFrames = 0;
	/**
	 * Lets loadLogo do its work only on the first call.
	 */
	static boolean logoPending = true;
    
   
   
	// Insertion sort of the first rowCount rows by the value in the given column.
	static void sortRows(int[][] rows, int rowCount, int column)
	{
		// The comparison is strictly greater, so equal keys keep their order. For column values
		// [5,2,9,1], row 1 (key 2) moves to slot 0 giving [2,5,9,1], row 2 stays put, and row 3
		// (key 1) moves to slot 0 giving [1,2,5,9].
		for(int row = 1; row < rowCount; row++)
		{
			int key = rows[row][column];
			int pos;
			for(pos = row; pos > 0 && rows[pos - 1][column] > key; pos--) {}

			if(pos < row)
			{
				int[] movedRow = rows[row];
				// Shifts the row references between pos and row up by one slot, which frees slot
				// pos for the saved row.
				System.arraycopy(rows, pos, rows, pos + 1, row - pos);
				rows[pos] = movedRow;
			}
		}

		System.gc();
	}
	// Replaces "\\uXXXX" escape sequences with the characters they encode.
	private static final String unescapeUnicode(String text)
	{
		System.out.println("converting " + text);
		int index = 0;
		int length = text.length();
		StringBuffer buffer = new StringBuffer();

		while(index < length)
		{
			char ch;
			if ((ch = text.charAt(index)) == '\\' && index + 6 <= length && text.charAt(index+1) == 'u')
			{
				// parseInt throws NumberFormatException on non-hex digits, and that exception
				// reaches the caller.
				buffer.append((char)Integer.parseInt(text.substring(index + 2, index + 6), 16));
				index += 6;
			}
			else
			{
				buffer.append(ch);
				index++;
			}
		}
		return buffer.toString();
	}




	
	public static void loadLogo()
	{
		if(logoPending)
		{
			logoPending = false;
			String logoName = "gmg.png";
			try{
			// Any exception from the property lookup leaves the default name in place; a null
			// result is replaced with the default on the next line.
			logoName = MILEENTRY.instance.getAppProperty(
					"Operator-Logo");}catch(Exception e){}
			if (logoName == null)
				logoName = "gmg.png";

			try
			{
				// A name with no '.' makes substring throw; the catch below swallows it, gmgLogo
				// stays null and logoPresent stays false.
				gmgLogo = GameScreen.loadTexture("/"
						+ logoName.substring(0, logoName.indexOf("."))); // strip the file extension
			}
			catch (Exception e)
			{
			
			}
			if (gmgLogo != null)
				logoPresent = true;
		}
			
	}
	
	
	static void paintGmg()
	{
		try
        {
			splashFrames++;
			if (logoPresent)
			{
				GameScreen.fillRectClipped(0, 0, 128, 128, 0xFF34C6C4);
				// Centres the image on a 128 by 128 area; for example a 100-pixel-wide image is
				// drawn at x = (128 - 100) >> 1 = 14.
				GameScreen.drawTextureRegion(gmgLogo, (128 - gmgLogo.width) >> 1, (128 - gmgLogo.height)>> 1, gmgLogo.width, gmgLogo.height, 0, 0, 0);
			}
			else
			{
				// The panel slides in over 30 frames, as the menus' panel does.
				if (GameEngine.slideInFrame < 30)
					GameEngine.slideInFrame++;
				GameEngine.drawSlideIn(GameEngine.slideInFrame);
				GameEngine.selectFont(1);
				GameEngine.drawMessageBox(GameEngine.helpText[14]);
			}
			// The skip key is only accepted from the fifth call onward, so the splash stays up for
			// at least five frames.
			if (splashFrames > 4 && GameEngine.hasKeyFlag(65584))
			{
				GameEngine.languageMenuOpen = true;
				GameEngine.changeState(160);
				GameEngine.slideInFrame = 0;
			}
        }
        catch (Exception e)
        {
        }
	}

	static void updateGmgPrompt()
	{
		if (promptPresent)
		{
			GameEngine.needsRedraw = true;
			GameEngine.drawSlideIn(GameEngine.slideInFrame);
			GameEngine.selectFont(1);
			
			GameEngine.drawTitle(191);
			GameEngine.selectFont(1);
			GameEngine.drawMessageBox(GameEngine.helpText[15]);
			GameEngine.drawSoftKeys(4, 6);
			// Only goes back; the URL is launched only by the other key masks tested below.
			if ((GameScreen.pressedKeys & 0x40) != 0)
				GameEngine.revertState();
			if ((GameScreen.pressedKeys & 0x10010) != 0 || (GameScreen.pressedKeys & 0x20) != 0)
			{
				launchUrl();
				return;
			}
		}
		else
		{
			// Without a prompt the URL is opened immediately, with nothing drawn.
			launchUrl();
		}
		

	}

	private static void launchUrl() {
		// The success and failure paths do the same thing, so the app always exits in mode 1 and
		// otherwise always moves to screen 161, even when platformRequest throws.
		try
		{
			MILEENTRY.instance.platformRequest(gmgUrl);
			if (gmgMode == 1)
				MILEENTRY.exitApp();
			else
				GameEngine.changeState(161);
		}
		catch (Exception e)
		{
			if (gmgMode == 1)
				MILEENTRY.exitApp();
			else
				GameEngine.changeState(161);
		}
	}
 
	
		static void updateGmgMessage()
		{
			if (logoPresent)
			{
				GameScreen.fillRectClipped(0, 0, 128, 128, 0xFF34C6C4);
				GameScreen.drawTextureRegion(gmgLogo, (128 - gmgLogo.width) >> 1, (128 - gmgLogo.height)>> 1, gmgLogo.width, gmgLogo.height, 0, 0, 0);
			}
			else
			{
				GameEngine.selectFont(1);
				GameEngine.drawMessageBox(GameEngine.helpText[14]);
			}
			GameEngine.drawSoftKeys(4, -1); 
			if(GameEngine.hasKeyFlag(65584))	
			{

				GameEngine.changeState(161);
			}
		}
	


	/**
	 * Indexed by room type in drawFloorPanel to pick the tile column in tile set 17, so room types
	 * must stay in 0..8.
	 */
static final int[] roomTileColumns =
	{
	3, 1, 2, 0, 4, 5, 3, 3, 3
	};

	
	/**
	 * Synchronized so that the shared GameEngine text slots and the presence flags are written by
	 * one thread at a time.
	 */
	private static synchronized void loadGmgData()
	{
        System.out.println("getGMGData()");
        try
		{
            gmgPresent = true;
            // Only modes 1 to 3 read any properties.
            if(gmgMode>=1 && gmgMode<=3)
			{
            }
            else
			{
                gmgMode = 0;
                gmgPresent = false;
            }
            
            System.out.println("gmgMode = " + gmgMode);
           System.out.println("language    "+ GameEngine.languageCode);
            if(gmgPresent)
			{
            	
            	// If both this and the "gn" menu property are missing, unescapeUnicode fails on
            	// the null and the outer catch clears gmgPresent.
            	gmgMenuText = MILEENTRY.instance.getAppProperty("Operator-Menu-" + GameEngine.languageCode);
				 System.out.println("gmgMenue = "+gmgMenuText);
				 
				  if (gmgMenuText == null)
					  gmgMenuText = MILEENTRY.instance.getAppProperty("Operator-Menu-gn");
				  gmgMenuText = unescapeUnicode(gmgMenuText).toUpperCase();
            	System.out.println("gmgMenu = "+gmgMenuText);

            	GameEngine.labels[191][0] = gmgMenuText;
				try{
				 gmgUrl = MILEENTRY.instance.getAppProperty("Operator-URL-gn");
				 	System.out.println(gmgUrl);
				}catch(Exception e){}
				 
				 // Mode 3 tolerates a missing URL; modes 1 and 2 turn the feature off.
				 if (gmgUrl == null && gmgMode < 3) {
					gmgPresent = false;
				}
				 
				try{
				 GameEngine.helpText[14]= new String[]{MILEENTRY.instance.getAppProperty("Operator-Message-"+GameEngine.languageCode)};
				 System.out.println("message "+GameEngine.helpText[14][0]);
				}catch(Exception e){System.out.println("mess "+e);} 
				 
				// A message shorter than four characters is treated as absent, and the "gn"
				// property is tried instead.
				if (GameEngine.helpText[14][0] == null || GameEngine.helpText[14][0].length() < 4)
				{
					try{
					 GameEngine.helpText[14] = new String[]{MILEENTRY.instance.getAppProperty("Operator-Message-gn")};
					 System.out.println("gn message "+GameEngine.helpText[14][0]);
					}catch(Exception e){} 
				}
				if (GameEngine.helpText[14][0] != null && GameEngine.helpText[14][0].length() >= 4)
				 {

						// The URL is appended before unescaping, so the URL text is also unescaped
						// and upper-cased.
						// With no URL (mode 3 allows it) the message stands alone.
						if (gmgUrl != null)
							GameEngine.helpText[14][0] += " " + gmgUrl;
						GameEngine.helpText[14][0] = unescapeUnicode(GameEngine.helpText[14][0]).toUpperCase();
                     
                     }
                     else
                     {
                          messagePresent = false;
                     }
                System.out.println("message length "+(messagePresent ? GameEngine.helpText[14][0].length() : 0));

				System.out.println("gmgmessage "+GameEngine.helpText[14][0]+"<<<<"); 
				try{
				 GameEngine.helpText[15]= new String[]{MILEENTRY.instance.getAppProperty("Operator-Prompt-"+GameEngine.languageCode)};
				 System.out.println("prompt "+GameEngine.helpText[15][0]);
				}catch(Exception e){} 
					
				// The same four-character threshold and "gn" fallback are applied to the prompt.
				if (GameEngine.helpText[15][0] == null || GameEngine.helpText[15][0].length()<4)
				{
					try{
					 GameEngine.helpText[15]= new String[]{MILEENTRY.instance.getAppProperty("Operator-Prompt-gn")};
					 System.out.println("gn prompt "+GameEngine.helpText[15][0]);

					}catch(Exception e){System.out.println("caught in gmg"+e);} 
				}
				if (GameEngine.helpText[15][0] != null && GameEngine.helpText[15][0].length() >= 4)
				{

                                   GameEngine.helpText[15][0] = unescapeUnicode(GameEngine.helpText[15][0]).toUpperCase();
                     }
                     else
                     {
                     	promptPresent = false;
                     }
				System.out.println("gmgPromptPresent "+promptPresent); 
				System.out.println("prompt length "+(promptPresent ? GameEngine.helpText[15][0].length() : 0));
				System.out.println("gmgptompt "+GameEngine.helpText[15][0]+"<<<<"); 
				// In mode 3, having neither a logo nor a message disables the feature.
				if (gmgMode == 3 && !logoPresent && !messagePresent)
                {
                	gmgPresent = false;
                }
				
                System.out.println("gmgPresent = " + gmgPresent);
                System.out.println("gmgLogoPresent = " + logoPresent);
                
            }
        }
        catch(Exception e)
		{
        	System.out.println("caught in gmg"+e);
            gmgPresent = false;
        }
    }  
	
	private static void appendWithSeparator(String[] parts, char separator) {
		for (int i=0; i<parts.length; i++) {
			try
			{
				// Skips the separator right after a '[' so that bracketed lists do not start with
				// one. The try covers charAt on an empty buffer, which happens when earlier
				// elements were empty strings.
				if (i > 0 && GameScreen.textBuffer.charAt(GameScreen.textBuffer.length() - 1) != '[')
				GameScreen.textBuffer.append(separator);
            
			}
			catch (Exception e)
			{
				
			}
			GameScreen.textBuffer.append(parts[i]);
		}
	}


/*
 * Walks a packed int stream of variable-length event entries held in GameEngine, either to render
 * one entry as display text or to delete it in place. Each entry is a two-int header (a number
 * shown in the description, then a type code) followed by a payload. The payload length depends on
 * the type and, for type 0x1000, on a sub-id, so entry N can only be found by parsing every entry
 * before it. Description text is assembled in GameScreen.textBuffer from GameEngine.labels and
 * GameEngine.messages rows, then published to GameEngine.helpText and the render state fields.
 * Removal shifts the tail of the stream and the messagesRead entries down over the deleted entry,
 * then shrinks the stored length and count.
 */


  /**
   * Returns true once entry targetIndex has been described (operation 0) or removed (operation 1),
   * and false for an out-of-range index or any other operation value. With another operation value
   * the walk still reaches the target, clears textBuffer and writes its header line, but stores
   * nothing and ends by returning false. The type checks are separate ifs, but each compares with
   * a different constant, so at most one payload branch runs per entry. A type matching none of
   * them skips no payload, so the next entry is taken to start right after its header.
   */
  static boolean describeOrRemove(int targetIndex, int operation) {
    boolean describe = operation == 0;
    boolean remove = operation == 1;
    // entryPos is the read cursor into the stream, and prevPos keeps the start of the current
    // entry so removal knows where the deleted span begins. The other locals are scratch slots
    // that several branches reuse for different fields.
    int entryPos = 0, prevPos = 0, type, score, subScore, smallScore, eventID, value, itemID, bonus;
    // data and readFlags alias the GameEngine arrays, so the in-place copies during removal change
    // the shared state directly.
    int[] data = GameEngine.messageData;
    boolean[] readFlags = GameEngine.messagesRead;

    // checks index range
    if(targetIndex < 0 || targetIndex >= GameEngine.messageCount)
      return false;

    // Entries before the target are visited only to advance entryPos past them; entry i begins
    // where entry i-1's payload ended.
    for(int i = 0; i < GameEngine.messageCount; i++) {
      // prevPos is captured before the header is consumed, so after the payload branches the range
      // prevPos..entryPos spans exactly this entry.
      prevPos = entryPos;
      // The header line is written before the type branches, so every description starts with
      // labels[84][0], a space, the entry's first int and a newline; a first int of 42 gives that
      // label, " 42" and a line break. Clearing the buffer here discards any earlier text.
      if(i == targetIndex) {
        GameScreen.textBuffer.setLength(0);
        score = data[entryPos + 0];
        GameScreen.textBuffer.append(GameEngine.labels[84][0]);
        GameScreen.textBuffer.append(' ');
        GameScreen.textBuffer.append(score);
        GameScreen.textBuffer.append('\n');
      }

      // event-type
      type = data[entryPos + 1];
      // Consumes the two header ints; every branch below reads its payload from entryPos onward.
      entryPos += 2;

      // Four-int payload: a labels row, a column in that row, a column of labels[146], and a flag
      // that picks the messages[54] row when it is 1 and messages[100] otherwise.
      if(type == 0x40000) {
        if(i == targetIndex && describe) {
          eventID = data[entryPos];
          score = data[entryPos + 1];
          itemID = data[entryPos + 2];
          subScore = data[entryPos + 3];
          GameScreen.textBuffer.append(GameEngine.messages[99][0]);
          GameScreen.textBuffer.append(":\n");
          GameScreen.textBuffer.append(GameEngine.labels[eventID][score]);
          GameScreen.textBuffer.append(' ');
          GameScreen.textBuffer.append(GameEngine.labels[146][itemID]);

          GameScreen.textBuffer.append('\n');
          appendWithSeparator(
            subScore == 1 ? GameEngine.messages[54] :
            GameEngine.messages[100],
            '\n'
          );
        }
        // The skip happens for every entry of this type, not only the target, so the cursor stays
        // aligned whether or not text is produced.
        entryPos += 4;
      }
      // Four-int payload read as two pairs. Each pair is a column of labels[57] plus a second
      // value offset by 77 into the same row, and the pairs are joined by labels[130][2] and
      // closed by messages[10][0]. Types 0x2, 0x4, 0x4000, 0x8000, 0x10, 0x10000, 0x20000, 0x100,
      // 0x80, 0x200 and 0x200000 use the same pair layout.
      if(type == 0x20) {
        if(i == targetIndex && describe) {
          GameScreen.textBuffer.append(GameEngine.labels[57][data[entryPos]]);
          GameScreen.textBuffer.append(' ');
          GameScreen.textBuffer.append(GameEngine.labels[57][77 + data[entryPos + 1]]);
          GameScreen.textBuffer.append(' ');

          GameScreen.textBuffer.append(GameEngine.labels[130][2]);
          GameScreen.textBuffer.append(' ');

          GameScreen.textBuffer.append(GameEngine.labels[57][data[entryPos + 2]]);
          GameScreen.textBuffer.append(' ');
          GameScreen.textBuffer.append(GameEngine.labels[57][77 + data[entryPos + 3]]);

          GameScreen.textBuffer.append(' ');
          GameScreen.textBuffer.append(GameEngine.messages[10][0]);
        }
        entryPos += 4;
      }
      // Same four-int layout as 0x20, but finished with the messages[118] row and '!'.
      if(type == 0x2) {
        if(i == targetIndex && describe) {
          GameScreen.textBuffer.append(GameEngine.labels[57][data[entryPos]]);
          GameScreen.textBuffer.append(' ');
          GameScreen.textBuffer.append(GameEngine.labels[57][77 + data[entryPos + 1]]);
          GameScreen.textBuffer.append(' ');

          GameScreen.textBuffer.append(GameEngine.labels[130][2]);
          GameScreen.textBuffer.append(' ');

          GameScreen.textBuffer.append(GameEngine.labels[57][data[entryPos + 2]]);
          GameScreen.textBuffer.append(' ');
          GameScreen.textBuffer.append(GameEngine.labels[57][77 + data[entryPos + 3]]);

          GameScreen.textBuffer.append(' ');
          appendWithSeparator(GameEngine.messages[118], '\n');

          GameScreen.textBuffer.append('!');
        }
        entryPos += 4;
      }

      // Seven-int payload: a flag mask at offset 0, two bonus values at offsets 1 and 2, and two
      // pairs at offsets 3-4 and 5-6. Each bonus is printed as "+n" under its pair's name: offset
      // 1 under the first pair and offset 2 under the second.
      if(type == 0x10) {
        if(i == targetIndex && describe) {
          smallScore = data[entryPos];
          bonus = data[entryPos + 1];
          score = data[entryPos + 2];
          itemID = data[entryPos + 3];
          subScore = 77 + data[entryPos + 4];
          eventID = data[entryPos + 5];
          value = 77 + data[entryPos + 6];

          // A zero or negative bonus is displayed as 20, so a stored -1 prints ": +20". Only the
          // displayed value changes; the stream is untouched.
          if(score <= 0) score = 20;
          if(bonus <= 0) bonus = 20;

          GameScreen.textBuffer.append(GameEngine.labels[57][itemID]);
          GameScreen.textBuffer.append(' ');
          GameScreen.textBuffer.append(GameEngine.labels[57][subScore]);
          GameScreen.textBuffer.append(' ');

          GameScreen.textBuffer.append(GameEngine.labels[130][2]);
          GameScreen.textBuffer.append(' ');

          GameScreen.textBuffer.append(GameEngine.labels[57][eventID]);
          GameScreen.textBuffer.append(' ');
          GameScreen.textBuffer.append(GameEngine.labels[57][value]);
          GameScreen.textBuffer.append(' ');

          GameScreen.textBuffer.append(GameEngine.labels[130][4]);
          GameScreen.textBuffer.append(' ');

          GameScreen.textBuffer.append(GameEngine.messages[119][0]);
          GameScreen.textBuffer.append('!');
          GameScreen.textBuffer.append('\n');

          GameScreen.textBuffer.append(GameEngine.labels[57][itemID]);
          GameScreen.textBuffer.append(' ');
          GameScreen.textBuffer.append(GameEngine.labels[57][subScore]);
          GameScreen.textBuffer.append(' ');

          GameScreen.textBuffer.append(GameEngine.messages[110][0]);
          GameScreen.textBuffer.append(" : +");
          GameScreen.textBuffer.append(bonus);
          GameScreen.textBuffer.append('\n');

          GameScreen.textBuffer.append(GameEngine.labels[57][eventID]);
          GameScreen.textBuffer.append(' ');
          GameScreen.textBuffer.append(GameEngine.labels[57][value]);
          GameScreen.textBuffer.append(' ');

          GameScreen.textBuffer.append(GameEngine.messages[110][0]);
          GameScreen.textBuffer.append(" : +");
          GameScreen.textBuffer.append(score);

          // The mask's low two bits annotate the first pair and bits 2-3 annotate the second.
          // Within each pair the lower bit picks the messages[58] prefix over messages[60], but
          // the higher bit still adds the messages[60][1] line. Mask 6 gives messages[60][0] with
          // the first pair plus the messages[60][1] line, then messages[58][0] with the second
          // pair and no extra line.
          if(smallScore != 0) {
            GameScreen.textBuffer.append('[');
            if((smallScore & 3) != 0) {
              if((smallScore & 1) != 0)
                GameScreen.textBuffer.append(GameEngine.messages[58][0]);
              else if((smallScore & 2) != 0)
                GameScreen.textBuffer.append(GameEngine.messages[60][0]);
              GameScreen.textBuffer.append(' ');
              GameScreen.textBuffer.append(GameEngine.labels[57][itemID]);
              GameScreen.textBuffer.append(' ');
              GameScreen.textBuffer.append(GameEngine.labels[57][subScore]);

              if((smallScore & 2) != 0) {
                GameScreen.textBuffer.append('\n');
                GameScreen.textBuffer.append(GameEngine.messages[60][1]);
              }

              GameScreen.textBuffer.append('\n');
            }
            if((smallScore & 12) != 0) {
              if((smallScore & 4) != 0)
                GameScreen.textBuffer.append(GameEngine.messages[58][0]);
              else if((smallScore & 8) != 0)
                GameScreen.textBuffer.append(GameEngine.messages[60][0]);
              GameScreen.textBuffer.append(' ');
              GameScreen.textBuffer.append(GameEngine.labels[57][eventID]);
              GameScreen.textBuffer.append(' ');
              GameScreen.textBuffer.append(GameEngine.labels[57][value]);

              if((smallScore & 8) != 0) {
                GameScreen.textBuffer.append('\n');
                GameScreen.textBuffer.append(GameEngine.messages[60][1]);
              }
            }
          }
        }
        // Seven ints are skipped for every 0x10 entry regardless of the target.
        entryPos += 7;
      }

      // Five-int payload: a flag mask at offset 0, then two pairs at offsets 1-2 and 3-4. Only
      // mask bits 2 and 8 add text. Any other nonzero mask, such as 1, still adds the '[' and the
      // trailing newline with nothing between them.
      if(type == 0x4) {
        if(i == targetIndex && describe) {
          eventID = data[entryPos + 0];
          smallScore = data[entryPos + 1];
          score = 77 + data[entryPos + 2];
          itemID = data[entryPos + 3];
          subScore = 77 + data[entryPos + 4];

          GameScreen.textBuffer.append(GameEngine.labels[57][smallScore]);
          GameScreen.textBuffer.append(' ');
          GameScreen.textBuffer.append(GameEngine.labels[57][score]);
          GameScreen.textBuffer.append(' ');

          GameScreen.textBuffer.append(GameEngine.labels[130][2]);
          GameScreen.textBuffer.append(' ');

          GameScreen.textBuffer.append(GameEngine.labels[57][itemID]);
          GameScreen.textBuffer.append(' ');
          GameScreen.textBuffer.append(GameEngine.labels[57][subScore]);
          GameScreen.textBuffer.append(' ');

          GameScreen.textBuffer.append(GameEngine.labels[130][4]);
          GameScreen.textBuffer.append(' ');
          GameScreen.textBuffer.append(GameEngine.messages[120][0]);
          GameScreen.textBuffer.append('!');

          if(eventID != 0) {
            GameScreen.textBuffer.append('[');
            if((eventID & 2) != 0) {
              GameScreen.textBuffer.append(GameEngine.messages[60][0]);
              GameScreen.textBuffer.append(' ');
              GameScreen.textBuffer.append(GameEngine.labels[57][smallScore]);
              GameScreen.textBuffer.append(' ');
              GameScreen.textBuffer.append(GameEngine.labels[57][score]);
            }

            if((eventID & 8) != 0) {
              GameScreen.textBuffer.append(GameEngine.messages[60][0]);
              GameScreen.textBuffer.append(' ');
              GameScreen.textBuffer.append(GameEngine.labels[57][itemID]);
              GameScreen.textBuffer.append(' ');
              GameScreen.textBuffer.append(GameEngine.labels[57][subScore]);
            }

            GameScreen.textBuffer.append('\n');
          }
        }
        entryPos += 5;
      }
      // Five-int payload in which offset 4 selects the wording. When it equals 7, the second pair
      // at offsets 2-3 is named between messages[4][0] and messages[5][0], followed by
      // messages[7][0]. Otherwise only the first pair is named, followed by messages[3][0] and
      // messages[5][0]. All five ints are skipped in both cases.
      if(type == 0x4000) {
        if(i == targetIndex && describe) {
          eventID = data[entryPos + 4];
          GameScreen.textBuffer.append(GameEngine.labels[57][data[entryPos]]);
          GameScreen.textBuffer.append(' ');
          GameScreen.textBuffer.append(GameEngine.labels[57][77 + data[entryPos + 1]]);
          GameScreen.textBuffer.append(' ');

          if(eventID == 0x7) {
            GameScreen.textBuffer.append(GameEngine.messages[4][0]);
            GameScreen.textBuffer.append(' ');
            GameScreen.textBuffer.append(GameEngine.labels[57][data[entryPos + 2]]);
            GameScreen.textBuffer.append(' ');
            GameScreen.textBuffer.append(GameEngine.labels[57][77 + data[entryPos + 3]]);
            GameScreen.textBuffer.append(' ');
            GameScreen.textBuffer.append(GameEngine.messages[5][0]);
            GameScreen.textBuffer.append(' ');
            GameScreen.textBuffer.append(GameEngine.messages[7][0]);
          }
          else {
            GameScreen.textBuffer.append(GameEngine.messages[3][0]);
            GameScreen.textBuffer.append(' ');
            GameScreen.textBuffer.append(GameEngine.messages[5][0]);
          }
        }
        entryPos += 5;
      }

      // Two-int payload holding a single pair, followed by messages[8][0].
      if(type == 0x8000) {
        if(i == targetIndex && describe) {
          GameScreen.textBuffer.append(GameEngine.labels[57][data[entryPos]]);
          GameScreen.textBuffer.append(' ');
          GameScreen.textBuffer.append(GameEngine.labels[57][77 + data[entryPos + 1]]);
          GameScreen.textBuffer.append(' ');
          GameScreen.textBuffer.append(GameEngine.messages[8][0]);
        }
        entryPos += 2;
      }

      // Six-int payload: two pairs at offsets 0-3, then two bonus values at offsets 4 and 5, each
      // shown as "+n" after its pair. As in the 0x10 branch, values of zero or below are shown as
      // 20.
      if(type == 0x10000) {
        if(i == targetIndex && describe) {
          subScore = data[entryPos];
          score = 77 + data[entryPos + 1];
          itemID = data[entryPos + 2];
          smallScore = 77 + data[entryPos + 3];
          eventID = data[entryPos + 4];
          value = data[entryPos + 5];
          if(eventID <= 0) eventID = 20;
          if(value <= 0) value = 20;
          GameScreen.textBuffer.append(GameEngine.labels[57][subScore]);
          GameScreen.textBuffer.append(' ');
          GameScreen.textBuffer.append(GameEngine.labels[57][score]);
          GameScreen.textBuffer.append(' ');
          GameScreen.textBuffer.append(GameEngine.messages[9][0]);
          GameScreen.textBuffer.append('\n');

          GameScreen.textBuffer.append(GameEngine.labels[57][subScore]);
          GameScreen.textBuffer.append(' ');
          GameScreen.textBuffer.append(GameEngine.labels[57][score]);
          GameScreen.textBuffer.append(' ');

          GameScreen.textBuffer.append(GameEngine.messages[110][0]);
          GameScreen.textBuffer.append(" : +");
          GameScreen.textBuffer.append(eventID);
          GameScreen.textBuffer.append('\n');
          GameScreen.textBuffer.append('\n');

          GameScreen.textBuffer.append(GameEngine.labels[57][itemID]);
          GameScreen.textBuffer.append(' ');
          GameScreen.textBuffer.append(GameEngine.labels[57][smallScore]);
          GameScreen.textBuffer.append(' ');
          GameScreen.textBuffer.append(GameEngine.messages[110][0]);
          GameScreen.textBuffer.append(" : +");
          GameScreen.textBuffer.append(value);
        }
        entryPos += 6;
      }
      // Same six-int layout and default of 20 as 0x10000. Here the two pairs are first joined by
      // labels[130][2] and followed by messages[11][0] and '['.
      if(type == 0x20000) {
        if(i == targetIndex && describe) {
          subScore = data[entryPos];
          score = 77 + data[entryPos + 1];
          itemID = data[entryPos + 2];
          smallScore = 77 + data[entryPos + 3];
          eventID = data[entryPos + 4];
          value = data[entryPos + 5];
          if(eventID <= 0) eventID = 20;
          if(value <= 0) value = 20;
          GameScreen.textBuffer.append(GameEngine.labels[57][subScore]);
          GameScreen.textBuffer.append(' ');
          GameScreen.textBuffer.append(GameEngine.labels[57][score]);
          GameScreen.textBuffer.append(' ');

          GameScreen.textBuffer.append(GameEngine.labels[130][2]);
          GameScreen.textBuffer.append(' ');
          GameScreen.textBuffer.append(GameEngine.labels[57][itemID]);
          GameScreen.textBuffer.append(' ');
          GameScreen.textBuffer.append(GameEngine.labels[57][smallScore]);
          GameScreen.textBuffer.append(' ');

          GameScreen.textBuffer.append(GameEngine.messages[11][0]);
          GameScreen.textBuffer.append('[');

          GameScreen.textBuffer.append(GameEngine.labels[57][subScore]);
          GameScreen.textBuffer.append(' ');
          GameScreen.textBuffer.append(GameEngine.labels[57][score]);
          GameScreen.textBuffer.append(' ');

          GameScreen.textBuffer.append(GameEngine.messages[110][0]);
          GameScreen.textBuffer.append(" : +");
          GameScreen.textBuffer.append(eventID);
          GameScreen.textBuffer.append('\n');

          GameScreen.textBuffer.append(GameEngine.labels[57][itemID]);
          GameScreen.textBuffer.append(' ');
          GameScreen.textBuffer.append(GameEngine.labels[57][smallScore]);
          GameScreen.textBuffer.append(' ');

          GameScreen.textBuffer.append(GameEngine.messages[110][0]);
          GameScreen.textBuffer.append(" : +");
          GameScreen.textBuffer.append(value);
        }
        entryPos += 6;
      }
      // Two-int payload: one pair shown in parentheses between the two columns of messages[139].
      // 0x80 does the same with messages[140], and 0x200 with the whole messages[74] row.
      if(type == 0x100) {
        if(i == targetIndex && describe) {
          GameScreen.textBuffer.append(GameEngine.messages[139][0]);
          GameScreen.textBuffer.append(" (");
          GameScreen.textBuffer.append(GameEngine.labels[57][data[entryPos]]);
          GameScreen.textBuffer.append(' ');
          GameScreen.textBuffer.append(GameEngine.labels[57][77 + data[entryPos + 1]]);
          GameScreen.textBuffer.append("). ");
          GameScreen.textBuffer.append(GameEngine.messages[139][1]);

        }
        entryPos += 2;
      }
      if(type == 0x80) {
        if(i == targetIndex && describe) {
          GameScreen.textBuffer.append(GameEngine.messages[140][0]);
          GameScreen.textBuffer.append(" (");
          GameScreen.textBuffer.append(GameEngine.labels[57][data[entryPos]]);
          GameScreen.textBuffer.append(' ');
          GameScreen.textBuffer.append(GameEngine.labels[57][77 + data[entryPos + 1]]);
          GameScreen.textBuffer.append("). ");
          GameScreen.textBuffer.append(GameEngine.messages[140][1]);
        }
        entryPos += 2;
      }
      if(type == 0x200) {
        if(i == targetIndex && describe) {
          appendWithSeparator(GameEngine.messages[74], '\n');
          GameScreen.textBuffer.append(" (");
          GameScreen.textBuffer.append(GameEngine.labels[57][data[entryPos]]);
          GameScreen.textBuffer.append(' ');
          GameScreen.textBuffer.append(GameEngine.labels[57][77 + data[entryPos + 1]]);
          GameScreen.textBuffer.append("). ");
        }
        entryPos += 2;
      }
      // One-int payload used twice: as a column of messages[46] and as an index into
      // GameEngine.awardPoints.
      if(type == 0x80000) {
        if(i == targetIndex && describe) {
          subScore = eventID = data[entryPos];
          GameScreen.textBuffer.append(GameEngine.messages[45][0]);
          GameScreen.textBuffer.append('\n');
          GameScreen.textBuffer.append(GameEngine.messages[46][subScore]);
          GameScreen.textBuffer.append('\n');
          GameScreen.textBuffer.append(GameEngine.messages[47][0]);
          GameScreen.textBuffer.append(' ');
          GameScreen.textBuffer.append(GameEngine.awardPoints[eventID]);
          GameScreen.textBuffer.append('!');
        }
        entryPos++;
      }
      // Three-int payload: one pair, then a value offset by 184 that selects a whole labels row
      // joined with spaces; a stored 2 selects labels[186].
      if(type == 0x200000) {
        if(i == targetIndex && describe) {
          score = data[entryPos];
          itemID = 77 + data[entryPos + 1];
          subScore = 184 + data[entryPos + 2];

          GameScreen.textBuffer.append(GameEngine.labels[183][0]);
          GameScreen.textBuffer.append(' ');
          GameScreen.textBuffer.append(GameEngine.labels[57][score]);
          GameScreen.textBuffer.append(' ');
          GameScreen.textBuffer.append(GameEngine.labels[57][itemID]);
          GameScreen.textBuffer.append(' ');

          appendWithSeparator(GameEngine.labels[subScore], ' ');
        }
        entryPos += 3;
      }
      // One-int payload naming a timedHelp row. Column 3 of that row is the messages row shown, so
      // the text comes from timedHelp rather than from the stream.
      if(type == 0x800) {
        if(i == targetIndex && describe) {
          subScore = data[entryPos];
          score = GameEngine.timedHelp[subScore][3];
          appendWithSeparator(GameEngine.messages[score], '\n');
        }
        entryPos++;
      }
      // For every 0x1000 entry, not only the target, the sub-id is read and mapped through
      // stepMessages to a messages row, because the sub-id decides how many ints to skip.
      // Sub-id 0x11 takes 3 ints, 0x2 takes 4, 0x19 and 0x1c take 2, and all others, including
      // 0x1a, take 1. Describing a sub-id marks GameEngine.stepMessagesRead for it; walking past it
      // does not.
      if(type == 0x1000) {
        eventID = data[entryPos];
        score = GameEngine.stepMessages[eventID];
        // Shows the row from stepMessages, then the pair at offsets 1-2, then the row that
        // follows it (score + 1).
        if(eventID == 0x11) {
          if(i == targetIndex && describe) {
            appendWithSeparator(GameEngine.messages[score], '\n');
            GameScreen.textBuffer.append(GameEngine.labels[57][data[entryPos + 1]]);
            GameScreen.textBuffer.append(' ');
            GameScreen.textBuffer.append(GameEngine.labels[57][77 + data[entryPos + 2]]);
            GameScreen.textBuffer.append(". ");
            score++;
            appendWithSeparator(GameEngine.messages[score], '\n');
            GameEngine.stepMessagesRead[eventID] = true;
          }
          entryPos += 3;
        }
        else if(eventID == 0x2) {
          if(i == targetIndex && describe) {
            boolean cancelled = data[entryPos + 1] == 1;
            appendWithSeparator(GameEngine.messages[score], '\n');
            if(cancelled) {
              subScore = data[entryPos + 2];
              smallScore = 77 + data[entryPos + 3];
              GameScreen.textBuffer.append('\n');
              GameScreen.textBuffer.append(GameEngine.messages[186][0]);
              GameScreen.textBuffer.append(' ');
              GameScreen.textBuffer.append(GameEngine.labels[57][subScore]);
              GameScreen.textBuffer.append(' ');
              GameScreen.textBuffer.append(GameEngine.labels[57][smallScore]);
            }
            GameEngine.stepMessagesRead[eventID] = true;
          }
          entryPos += 4;
        }
        else if(eventID == 0x1a) {
          if(i == targetIndex && describe) {
            subScore = GameEngine.staffRecords[0][31];
            itemID = 77 + GameEngine.staffRecords[0][32];

            smallScore = GameEngine.staffRecords[1][31];
            value = 77 + GameEngine.staffRecords[1][32];

            appendWithSeparator(GameEngine.messages[177], '\n');
            GameScreen.textBuffer.append('\n');
            GameScreen.textBuffer.append(GameEngine.messages[72][0]);
            GameScreen.textBuffer.append(' ');
            GameScreen.textBuffer.append(GameEngine.labels[57][subScore]);
            GameScreen.textBuffer.append(' ');
            GameScreen.textBuffer.append(GameEngine.labels[57][itemID]);
            GameScreen.textBuffer.append(' ');

            GameScreen.textBuffer.append(GameEngine.labels[130][2]);
            GameScreen.textBuffer.append(' ');

            GameScreen.textBuffer.append(GameEngine.labels[57][smallScore]);
            GameScreen.textBuffer.append(' ');
            GameScreen.textBuffer.append(GameEngine.labels[57][value]);
            GameScreen.textBuffer.append(' ');

            GameScreen.textBuffer.append(GameEngine.messages[72][1]);
            GameScreen.textBuffer.append('\n');
            GameScreen.textBuffer.append(GameEngine.messages[72][2]);
            GameEngine.stepMessagesRead[eventID] = true;
          }
          entryPos++;
        }
        else if(eventID == 0x19) {
          if(i == targetIndex && describe) {
            GameScreen.textBuffer.append(GameEngine.messages[score][0]);
            GameScreen.textBuffer.append('\n');
            GameScreen.textBuffer.append(GameEngine.messages[1][data[entryPos + 1]]);
            GameScreen.textBuffer.append('[');
            GameScreen.textBuffer.append(GameEngine.messages[score][1]);

            GameEngine.stepMessagesRead[eventID] = true;
          }
          entryPos += 2;
        }
        else if(eventID == 0x1c) {
          if(i == targetIndex && describe) {
            GameScreen.textBuffer.append(GameEngine.messages[score][0]);
            GameScreen.textBuffer.append('[');
            GameScreen.textBuffer.append(GameEngine.messages[score][1]);
            GameScreen.textBuffer.append('\n');

            GameScreen.textBuffer.append(GameEngine.messages[1][data[entryPos + 1]]);
            GameScreen.textBuffer.append('[');
            GameScreen.textBuffer.append(GameEngine.messages[score][2]);

            GameEngine.stepMessagesRead[eventID] = true;
          }
          entryPos += 2;
        }
        else {
          if(i == targetIndex && describe) {
            appendWithSeparator(GameEngine.messages[score], '\n');
            GameEngine.stepMessagesRead[eventID] = true;
          }
          entryPos++;
        }
      }
      // One-int payload giving a messages row directly.
      if(type == 0x2000) {
        if(i == targetIndex && describe) {
          subScore = data[entryPos];
          appendWithSeparator(GameEngine.messages[subScore], '\n');
        }
        entryPos++;
      }
      // Reached only after the payload branches, so entryPos already points at the next entry,
      // which the removal copy relies on.
      if(i == targetIndex) {
        if(describe) {
          // Dropping the old string before toString builds the new one leaves it collectable by
          // the System.gc request that follows.
          GameEngine.helpText[3][0] = null;
          GameEngine.helpText[3][0] = GameScreen.textBuffer.toString();
          System.gc();
          GameEngine.messageQueued = false;
          resetTextLayout();

          // Publishes the text as help topic 3 (helpText[3]), together with the entry index and its
          // type code.
          GameEngine.helpTopic = 3;
          GameEngine.messageIndex = targetIndex;
          GameEngine.messageType = type;
          return true;
        }
        if(remove) {
          // remove the entry and its read flag
          System.arraycopy(data, entryPos, data, prevPos, GameEngine.messageDataLength - entryPos);

          // The flags shift only when a later entry exists; for the last entry, the count
          // decrement alone drops it.
          if(i < GameEngine.messageCount - 1)
            System.arraycopy(readFlags, i + 1, readFlags, i, GameEngine.messageCount - i - 1);

          // prevPos - entryPos is minus the entry's size, including its two header ints.
          GameEngine.messageDataLength += (prevPos - entryPos);
          GameEngine.messageCount--;
          return true;
        }
      }
    }

    // Reached only when the target was passed with neither operation selected.
    return false;
  }

  /**
   * Sets every row reference of the table to null and requests a collection; the table array keeps
   * its length. Always returns null, including when table is null.
   */
  private static String[][] clearTable(String[][] table) {
    if(table != null) {
      for(int i = 0; i < table.length; i++)
        table[i] = null;
      System.gc();
    }
    return null;
  }
/*
 * Draws the UI from SpriteAtlas regions and GameEngine images: word-wrapped and paged text,
 * animated sprites placed by an alignment code, patient and staff figures, and clipped frames built
 * from atlas pieces. Text goes through layoutNextLine, which writes wrapped rows into wrappedRows
 * and uses rowCursor as the row counter. drawWrappedText runs that layout while layoutPending is
 * set and afterwards reuses rowCursor as the first visible row, so resetTextLayout must run
 * whenever the text changes. The help screen calls initHelpPages once and then updateHelpPages
 * every frame. Figure drawing passes from drawSprite through drawPatientFigure or drawStaffFigure
 * to drawTiles.
 */



    // Lays out the whole text at once and draws every line, returns the y below the last line
    static int drawTextLines(String[] lines, int startLine, int lineCount, int x, int y, int width, int lineHeight) {
        // Passing -1 as linesPerPage makes rowCursor % linesPerPage always 0 in Java, so a '[' at
        // the start of a row is always skipped and never pads to a page. When this returns,
        // layoutPending is still true and rowCursor still holds the row count.
        resetTextLayout();
        while (layoutNextLine(lines, startLine, lineCount, -1, width)) {
        }
        layoutRowCount = rowCursor;
        int count = 0;
        int row = 0;
        while (count < layoutRowCount) {
            // Each wrappedRows row is {source line, start, end exclusive}, written by
            // layoutNextLine.
            int lineIndex = wrappedRows[row][0];
            int start = wrappedRows[row][1];
            int end = wrappedRows[row][2];
            // textBuffer receives the whole source line, is cut at end, and then loses its first
            // start chars, so it holds only that row; for "ab cd ef" with row {0, 6, 8} it becomes
            // "ef". A row with start -1 is blank but still moves y down by one lineHeight.
            if (start != -1) {
                GameScreen.textBuffer.setLength(0);
                GameScreen.textBuffer.append(lines[lineIndex]);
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

    static int drawWrappedLine(String[] lines, int startLine, int x, int y, int width) {
        // Lays out only lines[startLine], its rows the current font's height plus 2 apart; the
        // result matches the y that drawTextLines returns.
        int lineHeight = GameEngine.font.height + 2;
        drawTextLines(lines, startLine, 1, x, y, width, lineHeight);
        return y + layoutRowCount * lineHeight;
    }

    static void drawWrappedText(String[] lines, int startLine, int lineCount, int x, int y, int width, int height, int selectLine) {
        // With -1 for both offsets, the long form places the up arrow 1 pixel above y and the down
        // arrow 1 pixel below y + height.
        drawWrappedText(lines, startLine, lineCount, x, y, width, height, selectLine, -1, -1);
    }

    private static String[][] loadDictionary(String[][] table, String resourceName) {
        // The parsed result is cached by the caller: a non-null table is handed back without
        // reading the resource again.
        if (table != null) {
            return table;
        }
        int c;
        StringBuffer buf = new StringBuffer();
        Vector lines = null;
        Vector entries = null;
        InputStream in;
        in = GameScreen.openResource(resourceName);
        try {
            // Each byte read becomes one char with no multi-byte decoding; '\r' is dropped, '\n'
            // ends a line, and '|' ends an entry, so "a\n|b" yields entries ["a"] and ["b"].
            while ((c = in.read()) != -1) {
                if (c == '\r') {
                    continue;
                } else if (c == '\n') {
                    if (lines == null) {
                        lines = new Vector();
                    }
                    lines.addElement(buf.toString());
                    buf.setLength(0);
                } else if (c == '|') {
                    // '|' closes an entry made of the lines read so far
                    buf.setLength(0);
                    // buf is cleared before the entry is closed, so text between the last newline
                    // and the '|' is dropped. A '|' with no collected lines adds no entry.
                    if ((lines != null) && (lines.size() > 0)) {
                        String[] result = new String[lines.size()];
                        lines.copyInto(result);
                        lines.setSize(0);
                        if (entries == null) {
                            entries = new Vector(50);
                        }
                        entries.addElement(result);
                    }
                } else {
                    buf.append((char) c);
                }
            }
            if (lines == null) {
                lines = new Vector();
            }
            lines.addElement(buf.toString());
            buf.setLength(0);
            if ((lines != null) && (lines.size() > 0)) {
                String[] result = new String[lines.size()];
                lines.copyInto(result);
                lines.setSize(0);
                if (entries == null) {
                    entries = new Vector(50);
                }
                entries.addElement(result);
            }

            in.close();
            table = new String[entries.size()][];
            entries.copyInto(table);
        } catch (Exception e) {
            System.out.println("Error loading Dictionary: " + resourceName + " : " + e.toString());
            e.printStackTrace();
        }
        return table;
    }

    /**
     * True while layout is still running; drawWrappedText draws nothing and the help page arrows
     * stay hidden until it clears.
     */
    static boolean layoutPending = false;
    /**
     * Picks the scroll mode in drawWrappedText: true scrolls one row at a time on held keys, false
     * pages with arrow sprites.
     */
    static boolean scrollByRow = false;
    /**
     * Number of wrapped rows the finished layout produced.
     */
    static int layoutRowCount = 0;
    /**
     * During layout this counts the rows written so far and is the next free wrappedRows row; after
     * layout it is the first visible row, i.e. the scroll position.
     */
    static int rowCursor = 0;
    /**
     * Must have a row for every wrapped line the text can produce.
     */
    static int[][] wrappedRows = null;

    static void drawArrow(int arrow, int alignment, int x, int y) {
        // Cycles the animation frame by GameScreen.frameCount modulo the frame count stored in
        // arrowAnims[arrow][0].
        int frame = GameScreen.frameCount % SpriteAtlas.arrowAnims[arrow][0];
        // Sprites 0 and 1 are nudged 3 pixels right and left.
        if (arrow == 0) {
            x += 3;
        } else if (arrow == 1) {
            x -= 3;
        }
        drawSpriteAligned(arrow, alignment, x, y, frame);
    }

    static private void drawSpriteAligned(int animId, int alignment, int x, int y, int frame) {

        // Alignment uses the first frame's size, so every frame of the animation shares one
        // anchor; the chosen frame's own offsets are applied afterwards.
        int firstRegion = SpriteAtlas.arrowAnims[animId][3];
        int totalWidth = SpriteAtlas.arrowSprites[firstRegion][2];
        int totalHeight = SpriteAtlas.arrowSprites[firstRegion][3];

        int region = SpriteAtlas.arrowAnims[animId][3 + frame]; //get frame

        int frameWidth = SpriteAtlas.arrowSprites[region][2];
        int frameHeight = SpriteAtlas.arrowSprites[region][3];
        int srcX = SpriteAtlas.arrowSprites[region][0];
        int srcY = SpriteAtlas.arrowSprites[region][1];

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
        x -= SpriteAtlas.arrowSprites[region][4];
        y -= SpriteAtlas.arrowSprites[region][5];
        GameScreen.drawTextureRegion(GameEngine.textureBlocks[0][0],
                x, y,
                frameWidth, frameHeight,
                srcX,
                srcY,
                0);
    }

    static void drawMoodIcon(int iconId, int alignment, int mood, int x, int y) {

        // Image [0][19] is a strip of five equal-width mood faces, from very good (0) to very bad
        // (4), and mood picks one of them.
        int iconW = GameEngine.textureBlocks[0][19].width / 5;
        int iconH = GameEngine.textureBlocks[0][19].height;
        int srcX = iconW * mood;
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

        GameScreen.drawTextureRegion(GameEngine.textureBlocks[0][19], x, y, iconW, iconH, srcX, 0, 0);
    }

    // spriteCode packs the kind in the high bits and the animation index + 1 in the low 7 bits
    static void drawSprite(int x, int y, int width, int height, int spriteCode, int frameRow, int frame, int alignment) {
        // For example, spriteCode 389 gives kind 3 and animation index 4, while low bits of 0 give
        // an index of -1.
        int kind = spriteCode >> 7;
        int anim = (spriteCode & 0x007F) - 1;
        int midX = x + (width >> 1);
        int flags = alignment;

        int top = y;
        // An alignment with bit value 2 set raises the drawing start by height, so y acts as the
        // bottom.
        if ((flags & 0x2) != 0) {
            top -= height;
        }

        // Kinds 3, 5 and 13 go to drawPatientFigure and every other kind to drawStaffFigure, each
        // with the frame and the frame row; drawStaffFigure also receives the alignment as its
        // flags.
        if ((kind == 3)
                || (kind == 5)
                || (kind == 13)) {
            drawPatientFigure(kind, anim, midX, top, frame, frameRow, false);
        } else {
            drawStaffFigure(kind, anim, flags, midX, top, frameRow, frame);
        }

    }

    static int drawPatientFigure(int kind, int anim, int x, int y, int frame, int frameRow, boolean centered) {

        // Returns the y reported by drawTiles: y+32 when not centred, or the bottom of the tile
        // that was drawn when centred and a tile in range was found.
        int[] ranges = null;

        if (kind == 13) {
            x += 8;
        }
        if (!centered) {
            y += 32;
        }

        // Animation 104 is drawn from image [0][14] with the anim104 tables instead of an animation
        // script.
        if (anim == 104) {
            if (centered) {
                ranges = SpriteAtlas.anim104Ranges;
            }
            return drawTiles(14, SpriteAtlas.anim104Tiles, SpriteAtlas.anim104Script, ranges, x, y, frame, 1);
        }

        int script = anim;
        if (centered) {
            ranges = SpriteAtlas.patientRanges;
        }
        // For kind 5, animations from 4 upward take the next animation script, except 65 and 63.
        if ((anim >= 0x04) && (anim != 65) && (anim != 63) && (kind == 5)) {
            script++;
        }
        int end = drawTiles(2, SpriteAtlas.patientTiles, SpriteAtlas.patientScripts[script], ranges, x, y, frame, 1);

        // When not centred and the frame row is 7, a cursor is drawn at x and at the
        // returned y.
        if (!centered && (frameRow == 7)) {
            drawCursor(x, end, frame);
        }
        return end;

    }

    private static void drawCursor(int x, int y, int frame) {
        // Image [0][15] holds three cells side by side; a frame of 3 or more falls back to cell 0.
        // The cell is centred at (x + 5, y - 30).
        if (frame >= 3) {
            frame = 0;
        }

        int iconW = GameEngine.textureBlocks[0][15].width / 3;
        int iconH = GameEngine.textureBlocks[0][15].height;

        GameScreen.drawTextureRegion(GameEngine.textureBlocks[0][15], x + (5 - (iconW >> 1)), y + (-30 - (iconH >> 1)), iconW, iconH, iconW * frame, 0, 0);
    }

    private static void drawSideMarkers(int x, int y, int frame, int kind, int side) {

        // The kind maps to a cell column of image [0][17]: 12 gives 1; 2, 11 and 6 give 0; 9 gives
        // 3; 4 gives 2. Other kinds draw no markers.
        int cell = -1;
        if (kind == 12) {
            cell = 1;
        }
        if ((kind == 2) || (kind == 11) || (kind == 6)) {
            cell = 0;
        }
        if (kind == 9) {
            cell = 3;
        }

        if (kind == 4) {
            cell = 2;
        }

        // Image [0][16] is three rows tall, and frame picks the row.
        if ((cell != -1) && (GameEngine.textureBlocks[0][16] != null)) {

            int iconW = GameEngine.textureBlocks[0][16].width;
            int iconH = GameEngine.textureBlocks[0][16].height / 3;
            int offsetX = 0;

            int srcY = iconH * frame;

            int centreX;
            int centreY;

            // Side 0 puts the marker 16 pixels left of x and 24 pixels down; any other side
            // puts it 16 pixels right. Kind 11 uses ±26 and 8 pixels down instead.
            if (side == 0) {
                centreX = x - 16;
                centreY = y + 24;

                if (kind == 11) {
                    offsetX = -26;
                    centreX = x + offsetX;
                    centreY = y + 8;
                }

            } else {
                centreX = x + 16;
                centreY = y + 24;

                if (kind == 11) {
                    offsetX = 26;
                    centreX = x + offsetX;
                    centreY = y + 8;
                }
            }

            // Both images are centred on the same point, the [0][17] cell on top.
            GameScreen.drawTextureRegion(GameEngine.textureBlocks[0][16],
                    centreX - ((iconW) >> 1), centreY - ((iconH) >> 1),
                    iconW, iconH, 0, srcY, 0);

            int cellW = GameEngine.textureBlocks[0][17].width / 4;
            int cellH = GameEngine.textureBlocks[0][17].height;
            GameScreen.drawTextureRegion(GameEngine.textureBlocks[0][17],
                    centreX - (cellW >> 1), centreY - (cellH >> 1),
                    cellW, cellH, cellW * cell, 0, 0);
        }

    }

    static private void drawStaffFigure(int kind, int anim, int flags, int x, int y, int frameRow, int frame) {
        // The tile script index is the animation plus an offset for each kind. Kinds 12, 4 and 9
        // use image 4 with the support staff tables; all others use image 3 with the staff tables.
        // For example, kind 6 with animation 3 runs staffScripts[23].
        int script = anim;
        int tableSet = 1;
        int markerFrame = frame;

        // The caller's frame is kept for the side markers, while frame row 5 draws the body itself
        // at frame 0.
        if (frameRow == 5) {
            frame = 0;
        }

        if (kind == 12) {
            script += 0;
            tableSet = 2;
        }
        if (kind == 4) {
            script += 2;
            tableSet = 2;
        }
        if (kind == 9) {
            script += 1;
            tableSet = 2;
        }

        if (kind == 7) {
            script += 0;
        }
        if (kind == 1) {
            script += 10;
        }
        if (kind == 6) {
            script += 20;
        }
        if (kind == 2) {
            script += 28;
        }
        // Kind 11 also moves 8 pixels right and forces flags to 0, so it is never mirrored and its
        // markers always go to side 0.
        if (kind == 11) {
            script += 36;
            flags = 0;
            x += 8;
        }

        int imageId;
        int[][] map;
        int[][] commands;

        if (tableSet == 1) {
            imageId = 3;
            map = SpriteAtlas.staffTiles;
            commands = SpriteAtlas.staffScripts;
        } else {
            imageId = 4;
            map = SpriteAtlas.supportStaffTiles;
            commands = SpriteAtlas.supportStaffScripts;
        }

        // The flags go on as drawTiles' flipAxis: a value of 1 mirrors tile placement about x, and
        // the value also reaches drawImageClipped unchanged.
        drawTiles(imageId, map, commands[script], null, x, y + 32, frame, flags);

        // drawSideMarkers receives the kind, and the flags as the side.
        if (frameRow == 5) {
            drawSideMarkers(x, y, markerFrame, kind, flags);
        }
    }

    // table: [0] = frame count, [1] = tiles per frame, tile indexes from [3].
    // With ranges the first tile inside one of the index ranges is drawn centred on the screen.
    static private int drawTiles(int imageId, int[][] map, int[] table, int[] ranges, int anchorX, int anchorY, int frameIndex, int flipAxis) {
        // Tile indexes are stored frame by frame from index 3, so tile count of frame f sits at
        // table[3 + count + f * tilesPerFrame]. Without ranges, only the requested frame is drawn
        // and anchorY is returned unchanged. With ranges, frames are scanned from 0 until one holds
        // a tile whose index falls inside a [low, high] pair; only that tile is drawn, and anchorY
        // plus its height is returned. If no tile matches, anchorY is returned.
        int height = 0;
        int tilesPerFrame = table[1];
        int frameCount = table[0];
        boolean found = false;
        // A frame index past the last frame wraps to frame 0.
        if (frameIndex >= frameCount) {
            frameIndex = 0;
        }
        if (ranges != null) {
            frameIndex = 0;
        }

        for (int scanned = 0; (scanned < frameCount) && !found; scanned++) {
            for (int count = 0; count < tilesPerFrame; count++) {
                int index = table[3 + count + frameIndex * tilesPerFrame];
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

                    if (!found) {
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

                GameScreen.drawTextureRegion(GameEngine.textureBlocks[0][imageId],
                        px, py,
                        tileWidth, height, srcX, srcY, flipAxis);

                if (ranges != null) {
                    break;
                }
            }
            if (ranges == null) {
                return anchorY;
            }
            if (found) {
                anchorY += height;
                return anchorY;
            }
            frameIndex++;
        }

        return anchorY;
    }

    static void initHelpPages() {
        // Starts the help screen on page 0 with a fresh layout.
        setHelpPage(0);
    }

    private static void setHelpPage(int page) {
        // page must lie within 0 to helpPageTexts.length-1. The reset makes the next
        // updateHelpPages run the layout for the new page.
        GameEngine.helpPage = page;
        GameEngine.helpPageRow = helpPageTexts[GameEngine.helpPage];
        resetTextLayout();
    }

    static void updateHelpPages() {
        // Called every frame; it draws the current page, its scroll arrows, and the arrows that
        // change page.
        GameEngine.selectFont(1);
        int fontH = GameEngine.font.height + 1;
        GameEngine.centerTitleImage(GameEngine.needsRedraw);
        int textY = GameEngine.menuY;
        // For example, font.height 8 gives fontH 9, a text height of 20 and linesPerPage 20/8 = 2.
        int textHeight = 38 - (fontH << 1);
        textY += 87;
        int arrowY = textY + textHeight + 10;

        int textWidth = 93;
        // Up offset textHeight+10 and down offset 10 place both scroll arrows on the same row as
        // the page arrows, arrowY.
        drawWrappedText(GameEngine.helpText[GameEngine.helpPageRow], 0, GameEngine.helpText[GameEngine.helpPageRow].length, 17, textY, textWidth, textHeight, 0, textHeight + 10, 10);

        if (GameEngine.helpPage > 0) {
            // Page arrows stay hidden during the frame that runs the layout.
            if (!layoutPending) {
                drawArrow(0, 1, 55, arrowY);
            }
            if (GameEngine.hasKeyFlag(32772)) {
                setHelpPage(GameEngine.helpPage - 1);
            }
        }

        if (GameEngine.helpPage < (helpPageTexts.length - 1)) {
            if (!layoutPending) {
                drawArrow(1, 0, 73, arrowY);
            }
            if (GameEngine.hasKeyFlag(131080)) {
                GameScreen.pressedKeys &= ~0x8004;
                setHelpPage(GameEngine.helpPage + 1);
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
        layoutPending = true;
        rowCursor = 0;
        scrollByRow = false;
    }

    static void drawWrappedText(String[] lines, int startLine, int lineCount, int x, int y, int width, int height, int selectLine, int upOffset, int downOffset) {
        // When height is less than font.height, linesPerPage is 0, and a '[' reached during layout
        // would then divide by zero in layoutNextLine.
        int linesPerPage = height / GameEngine.font.height;
        // The branch lays out one row and then calls itself again, so the whole layout completes
        // within this one call, with recursion as deep as the row count. That frame draws nothing;
        // drawing starts on the next call.
        if (layoutPending) {
            // Lays out one more line on each call until the text is done
            if (!layoutNextLine(lines, startLine, lineCount, linesPerPage, width)) {
                layoutPending = false;
                // From here on, rowCursor is the scroll position, starting at the top.
                layoutRowCount = rowCursor;
                rowCursor = 0;
            } else {
                drawWrappedText(lines, startLine, lineCount, x, y, width, height, selectLine);
            }
            return;
        }
        int drawX = x;
        int drawY = y + 2;
        int visible = linesPerPage;
        // On the last page only the remaining rows are drawn: with 5 rows, 2 per page and rowCursor
        // 4, one row is drawn.
        if (rowCursor + linesPerPage > layoutRowCount) {
            visible = layoutRowCount - rowCursor;
        }
        BitmapFont.alignment = selectLine;
        // Text is drawn only while GameEngine.needsRedraw is set, starting at y+2 and moving down
        // font.height per row.
        if (GameEngine.needsRedraw) {
            int count = 0;
            int row = rowCursor;
            while (count < visible) {
                int lineIndex = wrappedRows[row][0];
                int start = wrappedRows[row][1];
                int end = wrappedRows[row][2];
                if (start != -1) {
                    GameScreen.textBuffer.setLength(0);
                    GameScreen.textBuffer.append(lines[lineIndex]);
                    GameScreen.textBuffer.setLength(end);
                    GameScreen.textBuffer.delete(0, start);
                    GameScreen.drawText(GameEngine.font, drawX, drawY);
                }
                drawY += GameEngine.font.height;
                count++;
                row++;
            }
        }
        int newRow;
        if (scrollByRow) {
            // Line by line scrolling on the held keys
            if ((GameScreen.currentKeys & 0x80002) == 0) {
                // The first key mask, when held, moves down one row and stops at layoutRowCount -
                // linesPerPage. Otherwise the second mask moves up one row and stops at 0.
                if ((GameScreen.currentKeys & 0x2001) == 0 || rowCursor <= 0) {
                    return;
                }
                newRow = rowCursor - 1;
            } else {
                if (rowCursor >= layoutRowCount - linesPerPage) {
                    return;
                }
                newRow = rowCursor + 1;
            }
        } else {
            // Page by page scrolling with arrows
            int step = linesPerPage;
            boolean upPressed = GameEngine.hasKeyFlag(8193);
            boolean downPressed = GameEngine.hasKeyFlag(524290);
            // A down offset of -1 means 1; an up offset of -1 stays -1.
            if (downOffset == -1) {
                downOffset = 1;
            }
            int upY = upOffset + y;
            int downY = downOffset + (y + height);
            // The up arrow shows only when scrolled down. Pressing it moves back one page, clamped
            // at 0.
            if (rowCursor > 0) {
                drawArrow(2, 3, 64, upY + 1);
                if (upPressed) {
                    GameScreen.pressedKeys &= ~0x80002;
                    rowCursor -= step;
                    if (rowCursor < 0) {
                        rowCursor = 0;
                    }
                    GameEngine.needsRedraw = true;
                }
            }
            // No down arrow once the last row is visible.
            if (rowCursor + linesPerPage >= layoutRowCount) {
                return;
            }
            drawArrow(3, 2, 64, downY - 2);
            if (!downPressed) {
                return;
            }
            // Paging down is not clamped, so with 5 rows and 2 per page the view steps 0, 2, 4 and
            // the last page shows one row.
            newRow = rowCursor + step;
        }
        rowCursor = newRow;
        GameEngine.needsRedraw = true;
    }

    // Stores the next wrapped line in wrappedRows[rowCursor] as {source line, start, end}; false
    // when the text is done
    private static boolean layoutNextLine(String[] lines, int startLine, int lineCount, int linesPerPage, int width) {
        // Resumes after the previous row: from that row's source line at its end position, or at
        // the next source line once that line is used up. It skips the leading separators, then
        // grows the row word by word until the next word would reach width. For "ab cd ef" with
        // room for "ab cd" only, the first call writes {0,0,5} ("ab cd"), the next skips the space
        // and writes {0,6,8} ("ef"), and the third moves past the line.
        int endLine = startLine + lineCount;
        int lineIndex = startLine;
        int start = 0;

        // Empty rows store an end of 1, so a resume always sees the line as used up and moves on.
        if (rowCursor > 0) {
            lineIndex = wrappedRows[rowCursor - 1][0];
            start = wrappedRows[rowCursor - 1][2];
            if (start >= lines[lineIndex].length()) {
                lineIndex++;
                start = 0;
                if (lineIndex >= endLine) {
                    return false;
                }
            }
        }

        while (true) {
            if (start >= lines[lineIndex].length()) {
                if (start == 0) {
                    // Empty source line
                    wrappedRows[rowCursor][0] = lineIndex;
                    wrappedRows[rowCursor][1] = -1;
                    wrappedRows[rowCursor][2] = 1;
                    rowCursor++;
                    return true;
                }

                start = 0;
                lineIndex++;
                if (lineIndex >= endLine) {
                    return false;
                }
                continue;
            }

            char c = lines[lineIndex].charAt(start);
            // Spaces are always skipped. A '\n' is skipped unless it is the first char or follows
            // '['. A '[' is skipped only when the row starts a page; elsewhere it stops here, and
            // the scan below writes an empty row at the same position. Repeated calls therefore
            // pad with blank rows until the next page start, where the '[' is dropped.
            if (" ".indexOf(c) != -1) {
                start++;
            } else if ((start > 0) && ("\n".indexOf(c) != -1) && ("[".indexOf(lines[lineIndex].charAt(start - 1)) == -1)) {
                start++;
            } else if ((c == '[') && ((rowCursor % linesPerPage) == 0)) {
                start++;
            } else {
                break;
            }
        }

        // textBuffer collects the row text for measuring, messageBuffers[0] holds the current word,
        // and wordEnd is the index of the last char of that word.
        int lastBreakIndex = start;
        int wordEnd = start;
        int pos = start;
        GameScreen.textBuffer.setLength(0);
        GameEngine.messageBuffers[0].setLength(0);
        while (true) {
            if (pos < lines[lineIndex].length()) {
                char c = lines[lineIndex].charAt(pos);

                // At a separator the pending word is added and measured. If the row then reaches
                // width, the row ends at the previous word and the word moves to the next row.
                if (" \n[".indexOf(c) != -1) {
                    GameScreen.textBuffer.append(GameEngine.messageBuffers[0]);
                    if (GameScreen.measureText(GameEngine.font) >= width) {
                        break;
                    }
                    lastBreakIndex = wordEnd;
                    // A '[' ends the row. When it is the row's first char, the end equals the
                    // start, which gives the empty padding row.
                    if (c == '[') {
                        if (start == pos) {
                            lastBreakIndex = pos - 1;
                        }
                        break;
                    }
                    if (c == '\n') {
                        break;
                    }
                    GameEngine.messageBuffers[0].setLength(0);
                    GameScreen.textBuffer.append(c);
                } else {
                    wordEnd = pos;
                    GameEngine.messageBuffers[0].append(c);

                    // A first word wider than the line is cut at the width; the row's text
                    // buffer is still empty only while the scan is in that first word.
                    if ((GameScreen.textBuffer.length() == 0) && (pos > start)) {
                        GameScreen.textBuffer.setLength(0);
                        GameScreen.textBuffer.append(GameEngine.messageBuffers[0]);
                        int wordWidth = GameScreen.measureText(GameEngine.font);
                        GameScreen.textBuffer.setLength(0);
                        // The char that makes the first word reach width stays on this row, so the
                        // cut row can be as wide as width or wider.
                        if (wordWidth >= width) {
                            lastBreakIndex = pos;
                            break;
                        }
                    }
                }

                pos++;
                continue;
            }

            // When the line ends inside a word, that word is kept only if the whole row still
            // fits.
            if (wordEnd == pos - 1) {
                GameScreen.textBuffer.append(GameEngine.messageBuffers[0]);
                if (GameScreen.measureText(GameEngine.font) < width) {
                    lastBreakIndex = wordEnd;
                }
            }
            break;
        }

        wrappedRows[rowCursor][0] = lineIndex;
        wrappedRows[rowCursor][1] = start;
        wrappedRows[rowCursor][2] = lastBreakIndex + 1;

        if ((start == lastBreakIndex)
                && (lastBreakIndex >= lines[lineIndex].length())) {
            wrappedRows[rowCursor][1] = -1;
        }

        rowCursor++;
        return true;

    }

    static void drawRegion(Texture image, int srcIndex, int startX, int startY, int transform) {

        // Draws regions[srcIndex] ({x, y, width, height} in the source image), trimmed to the
        // 240-wide screen. A region with no width or height draws nothing.
        int srcWidth = SpriteAtlas.regions[srcIndex][2];
        int srcHeight = SpriteAtlas.regions[srcIndex][3];
        int srcX = SpriteAtlas.regions[srcIndex][0];
        int srcY = SpriteAtlas.regions[srcIndex][1];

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
        if ((startX + srcWidth) > 240) {

            srcWidth = 240 - startX;

        }

        if (startY < 0) {
            srcHeight += startY;
            srcY -= startY;
            startY = 0;
        }
        // Make it not go offscreen at the bottom
        if ((startY + srcHeight) > GameScreen.screenHeight) {
            srcHeight = GameScreen.screenHeight - startY;
        }

        // The last argument goes to drawImageClipped as the transform, unchanged.
        GameScreen.drawTextureRegion(image,
                startX, startY,
                srcWidth, srcHeight, srcX, srcY, transform);
    }

    // Draws a left cap, a repeated middle piece and a right cap over the given width
    static void drawCappedBar(Texture image, int firstRegion, int startX, int startY, int width) {
        // Regions firstRegion, +1 and +2 are the left cap, the middle piece and the right cap,
        // all drawn on one row at startY. rightCapX is the x where the right cap begins.
        int rightCapX = startX + width - SpriteAtlas.regions[firstRegion + 2][2];

        drawRegion(image, firstRegion, startX, startY, 0);

        drawRegion(image, firstRegion + 2, rightCapX, startY, 0);

        int edge = startX + SpriteAtlas.regions[firstRegion][2];

        int segmentWidth = SpriteAtlas.regions[firstRegion + 1][2];
        int segmentHeight = SpriteAtlas.regions[firstRegion + 1][3];
        int srcX = SpriteAtlas.regions[firstRegion + 1][0];
        int srcY = SpriteAtlas.regions[firstRegion + 1][1];

        // The middle piece is tiled from the end of the left cap to the right cap. With caps 8
        // wide, a middle piece 10 wide and width 50, pieces start at x 8, 18 and 28, and the piece
        // at 38 is cut to 4. These pieces are not trimmed to 128.
        while (edge < rightCapX) {

            // Shorten the last segment to meet the right cap
            if ((edge + segmentWidth) > rightCapX) {

                segmentWidth = (rightCapX - edge);
            }

            GameScreen.drawTextureRegion(image, edge, startY,
                    segmentWidth, segmentHeight, srcX, srcY, 0);

            edge += segmentWidth;
        }
    }

    private static void drawNineSlice(Texture image, int topLeft, int bottomRight, int x, int y, int w, int h) {

        // TL (topLeft) is the top-left corner region and BR (bottomRight) the bottom-right, taken
        // from one source image in which the edge and centre pixels lie between them. innerW and
        // innerH are the inner width and height of the frame.
        int innerW = w - SpriteAtlas.regions[bottomRight][2] - SpriteAtlas.regions[topLeft][2];
        int innerH = h - SpriteAtlas.regions[bottomRight][3] - SpriteAtlas.regions[topLeft][3];
        // The size of the source gap between TL's far edge and BR's origin; the middle pieces are
        // tiled in these steps.
        int pieceW = SpriteAtlas.regions[bottomRight][0] - SpriteAtlas.regions[topLeft][2] - SpriteAtlas.regions[topLeft][0];
        int pieceH = SpriteAtlas.regions[bottomRight][1] - SpriteAtlas.regions[topLeft][3] - SpriteAtlas.regions[topLeft][1];
        int left = x;
        // rightX and bottomY are where the right column and bottom row start, i.e. x + w - BR width
        // and y + h - BR height.
        int rightX = x + SpriteAtlas.regions[topLeft][2] + innerW;
        int top = y;
        int bottomY = y + SpriteAtlas.regions[topLeft][3] + innerH;

        // Left side corners
        GameScreen.drawTextureRegion(image, left, top, SpriteAtlas.regions[topLeft][2],
                SpriteAtlas.regions[topLeft][3], SpriteAtlas.regions[topLeft][0], SpriteAtlas.regions[topLeft][1], 0);

        // The bottom-left corner takes TL's source column with BR's source row, and the top-right
        // takes BR's column with TL's row, so all four corners come from the two regions.
        GameScreen.drawTextureRegion(image, left, bottomY, SpriteAtlas.regions[topLeft][2],
                SpriteAtlas.regions[bottomRight][3], SpriteAtlas.regions[topLeft][0], SpriteAtlas.regions[bottomRight][1], 0);

        // Right side corners
        GameScreen.drawTextureRegion(image, rightX, top, SpriteAtlas.regions[bottomRight][2],
                SpriteAtlas.regions[topLeft][3], SpriteAtlas.regions[bottomRight][0], SpriteAtlas.regions[topLeft][1], 0);

        GameScreen.drawTextureRegion(image, rightX, bottomY, SpriteAtlas.regions[bottomRight][2],
                SpriteAtlas.regions[bottomRight][3], SpriteAtlas.regions[bottomRight][0], SpriteAtlas.regions[bottomRight][1], 0);

        // Top and bottom middle, with the centre filled column by column
        int columnX = x + SpriteAtlas.regions[topLeft][2];
        int bottomEdgeY = y + SpriteAtlas.regions[topLeft][3] + innerH;
        int columnW = pieceW;

        int centreSrcX = SpriteAtlas.regions[topLeft][0]
                + SpriteAtlas.regions[topLeft][2];
        int centreSrcY = SpriteAtlas.regions[topLeft][1]
                + SpriteAtlas.regions[topLeft][3];

        // Columns pieceW wide run from x + TL width to rightX, and the last one is cut to fit: w 40
        // with corners 6 wide and pieceW 10 gives columns at +6, +16 and +26, the last 8 wide. Each
        // column draws a piece of the top and bottom edge and then fills the centre downward in
        // steps of pieceH.
        while (columnX < rightX) {

            if ((columnX + columnW) > rightX) {

                columnW = (rightX - columnX);
            }
            // Top border
            GameScreen.drawTextureRegion(image, columnX, top,
                    columnW, SpriteAtlas.regions[topLeft][3], centreSrcX, SpriteAtlas.regions[topLeft][1], 0);

            // Bottom border
            GameScreen.drawTextureRegion(image, columnX, bottomEdgeY,
                    columnW, SpriteAtlas.regions[bottomRight][3], centreSrcX, SpriteAtlas.regions[bottomRight][1], 0);

            int fillY = top + SpriteAtlas.regions[topLeft][3];
            int fillH = pieceH;

            while (fillY < bottomEdgeY) {

                if ((fillY + fillH) > bottomEdgeY) {

                    fillH = (bottomEdgeY - fillY);
                }

                GameScreen.drawTextureRegion(image, columnX, fillY,
                        columnW, fillH, centreSrcX, centreSrcY, 0);

                fillY += fillH;
            }

            columnX += columnW;
        }

        // Left and right middle
        int edgeX = x;
        int edgeY = y + SpriteAtlas.regions[topLeft][3];
        int edgeH = pieceH;

        // The left and right edges are filled downward in steps of pieceH. Their source x comes
        // from the TL and BR columns, and their source y starts at the centre row centreSrcY.
        while (edgeY < bottomEdgeY) {
            if ((edgeY + edgeH) > bottomEdgeY) {
                edgeH = bottomEdgeY - edgeY;
            }

            GameScreen.drawTextureRegion(image, edgeX, edgeY,
                    SpriteAtlas.regions[topLeft][2], edgeH,
                    SpriteAtlas.regions[topLeft][0],
                    centreSrcY,
                    0
            );
            GameScreen.drawTextureRegion(image, rightX, edgeY,
                    SpriteAtlas.regions[bottomRight][2],
                    edgeH,
                    SpriteAtlas.regions[bottomRight][0], centreSrcY, 0);

            edgeY += edgeH;

        }

    }
/*
 * Static helpers and shared state for the screens. They draw a clipped 16x16 tile layer and a paged
 * title screen, and build GameEngine's lookup tables. They pack trait numbers into group bits and
 * keep a short queue of message boxes to show. A scrolling message box is filled by showMessageBox,
 * sized by layoutBox and then driven every frame by updateBox, which can load a map or change
 * screen when confirmed. Framed boxes and a throttled music player round it out. boxLines, boxQueue
 * and musicTracks start null, so each must be filled before the methods that index them are called.
 */


  /**
   * -1 marks that no track has been accepted yet, so playMusic's first request always goes through
   * whatever the clock says.
   */
  static long lastMusicTime = -1L;
  /**
   * Stays null until loadMusic runs; loadMusic fills entries 0 to 5 of the seven, so entry 6 stays
   * null, and the stop loop in playMusic skips null entries.
   */
  static TunePlayer[] musicTracks = null;
  static int boxQueueCount = 0;
  /**
   * queueMessageBox writes up to boxQueueCount 10 without bounds checks, so this array must hold at
   * least 10 entries before the first call.
   */
  static int[] boxQueue = null;
  /**
   * showMessageBox and layoutBox write and read these buffers by line index, so there must be one
   * ready StringBuffer per line before either is called. sendToObject fills them with a room name
   * and every line of label 117, and updatePublicity with the lines of label 147 and the news text
   * after them, so there must be one more buffer than label 147 has lines.
   */
  static StringBuffer[] boxLines = null;
  /**
   * Index of the first visible line; updateBox moves it in steps of 5, one page of the box.
   */
  static int boxScroll = 0;
  /**
   * updateBox sets this to 0 whenever the box is dismissed, and layoutBox sets it when a new text
   * is laid out. While it is nonzero, sendToObject opens no room box and updatePublicity returns at
   * once, freezing the news countdown and any pending news requests.
   */
  static int boxLineCount = 0;
  static int boxX = 0;
  static int boxY = 0;
  static int boxWidth = 0;
  static int boxHeight = 0;
  /**
   * Bits in mask 3 add the messages[187] prompt and a jump to state 50 on confirm; bit 4 adds the
   * messages[116] prompt and a map load on confirm. Set it before layoutBox, which reads mask 3 to
   * shift the box up. sendToObject sets 4 with the room in boxTarget; updatePublicity sets 2 or 1,
   * the pending news bit it served.
   */
  static int boxFlags = 0;
  /**
   * Destination read on confirm: [0] is the floor, and [1] is stored into menuRooms[2][0] or
   * passed to goToRoom as the room.
   */
  static int[] boxTarget = new int[2];

  // The helpText rows shown as the help screen's pages, selected by GameEngine.helpPage.
  static final int[] helpPageTexts;
  /**
   * The number of trait groups that problems and new traits are drawn from, by score tier. Only
   * the second-to-last entry, 16, is read by the trait helpers, which makes trait 48 (16 * 3) the
   * boundary between traits packed three to a group and traits that take a whole group.
   */
  static final int[] traitGroupCounts;
  static
  {
	  helpPageTexts = new int[] {
	            4, 5, 6, 7, 8, 9, 10, 11, 12, 13
	        };

	  traitGroupCounts = new int[] {
	            12, 16, 20
	        };
  }

  // Draws a grid of 16x16 tiles; each tile value holds the tile set index in its high byte
  // and the frame within that set in its low byte.
  private static void drawTileLayer(int[] tiles, int[][] tileSets, int x, int y,
                        int startCol, int startRow, int cols, int rows, int dataStart, int rowStride)
  {
    // Tiles are stored row-major after dataStart leading ints (the map's width and height), so a
    // row starts at dataStart plus rowStride times its number; startCol is added to each row start.
    int index = dataStart + rowStride * startRow;
    int cellWidth = 0;
    // An entry stays 0 when its image is null; the later modulo by it then throws, and the catch
    // below skips that tile.
    int[] tilesPerRow = new int[tileSets.length];
    for(int s = 0; s < tileSets.length; s++)
      if(GameEngine.textureBlocks[tileSets[s][0]][tileSets[s][1]] != null)
        tilesPerRow[s] = GameEngine.textureBlocks[tileSets[s][0]][tileSets[s][1]].width / 16;

    int drawY = y;
    for(int row = 0; row < rows; row++)
    {
      int drawX = x;
      int pos = index + startCol;
      int cellHeight = 16;
      int srcYOffset = 0;
      // A row partly above the top edge is trimmed. With drawY = -5, the height becomes 11, source
      // rows start 5 lower, and the row is drawn at y 0. The trim applies to every tile of that
      // row.
      if(drawY < 0 && drawY > -16)
      {
        cellHeight = 16 + drawY;
        srcYOffset = 0 - drawY;
        drawY = 0;
      }
      // A row crossing the bottom edge of the 128-pixel area is cut short. drawY 120 gives a
      // height of 8, after which drawY reaches exactly 128.
      if(((drawY + cellHeight >= 128 ? 1 : 0) & (drawY < 128 ? 1 : 0)) != 0)
        cellHeight = 128 - drawY;
      for(int col = 0; col < cols; col++)
      {
        try
        {
          int tile;
          if((tile = tiles[pos]) != -1)
          {
            cellWidth = 16;
            int set = tile / 256;
            int frame;
            // Tile 0x0203 with 4 frames per sheet row gives set 2 and frame 3, which is source x
            // 48 and source y 0 (plus any top trim).
            int srcX = (frame = tile % 256) % tilesPerRow[set] * 16;
            int srcY = srcYOffset + frame / tilesPerRow[set] * 16;
            // A left-clipped tile at drawX -6 draws 10 columns from source x + 6 at x 0. drawX
            // then advances by 10, so the next tile still lands on the 16-pixel grid.
            if(drawX < 0 && drawX > -16)
            {
              cellWidth = 16 + drawX;
              srcX -= drawX;
              drawX = 0;
            }
            GameScreen.drawTextureRegion(GameEngine.textureBlocks[tileSets[set][0]][tileSets[set][1]], drawX, drawY, cellWidth, cellHeight, srcX, srcY, 0);
          }
        }
        catch(Exception exception) { }
        drawX += cellWidth;
        pos++;
      }

      drawY += cellHeight;
      index += rowStride;
    }

  }

  static void drawPageFrame(int[] pageTexts, int pageCount)
  {
    int page = GameEngine.pageIndex;
    try
    {
      // The title image textureBlocks[0][5] is centered horizontally: a width of 100 gives menuX
      // (128 - 100) >> 1 = 14. Everything else on the page is placed relative to menuX and menuY.
      int titleWidth = GameEngine.textureBlocks[0][5].width;
      GameScreen.fillRectClipped(0, 0, 240, GameScreen.screenHeight, 0xFF87ACCF);
      GameEngine.selectFont(1);
      // The title and the page title stand one line apart above the rows, which start at menuY +
      // 55 (menuY + 44 where no page title is drawn). The page counter stands 18 pixels above the
      // page's bottom edge, below the rows.
      int lineHeight = GameEngine.font.height + 2;
      GameEngine.menuY = -19;
      int counterY = GameEngine.menuY + GameEngine.textureBlocks[0][5].height - 18;
      GameEngine.menuX = 128 - titleWidth >> 1;
      GameScreen.drawTexture(GameEngine.textureBlocks[0][5], GameEngine.menuX, GameEngine.menuY);
      BitmapFont.alignment = 1;
      // Draws whatever the caller left in the shared text buffer, and only when it measures wider
      // than zero.
      if(GameScreen.measureText(GameEngine.font) > 0)
      {
        int textX = GameEngine.menuX + 65;
        GameScreen.drawText(GameEngine.font, textX, GameEngine.menuY + 55 - 2 * lineHeight);
      }
      // The counter reads label, page + 1, '/', count, e.g. page 0 of 3 gives "1/3". Arrows sit 5
      // pixels outside the centered text at half the font height. The left arrow appears only
      // after the first page, the right one only before the last.
      if(pageCount > 1)
      {
        GameScreen.textBuffer.setLength(0);
        GameScreen.textBuffer.append(GameEngine.labels[170][0]);
        GameScreen.textBuffer.append(' ');
        GameScreen.textBuffer.append(page + 1);
        GameScreen.textBuffer.append('/');
        GameScreen.textBuffer.append(pageCount);
        GameScreen.drawText(GameEngine.font, 62, counterY);
        int arrowY = counterY + (GameEngine.font.height >> 1);
        int textWidth = GameScreen.measureText(GameEngine.font);
        if(page > 0)
          drawArrow(0, 1, (128 - textWidth >> 1) - 5, arrowY);
        if(page < pageCount - 1)
          drawArrow(1, 0, (128 + textWidth >> 1) + 5, arrowY);
      }
      BitmapFont.alignment = 0;
      if(pageTexts != null)
      {
        // pageTexts is indexed by the current page, so it needs at least pageCount entries;
        // out-of-range access ends in the catch below.
        int textId = pageTexts[page];
        int textY = GameEngine.menuY + 55 - lineHeight;
        GameScreen.textBuffer.setLength(0);
        // Id 152 adds a position inside its group: page 5 with firstNewIllnessPage 4 and
        // newIllnessPageCount 3 gives "(2/3)". Ids 164 and negatives leave the buffer empty, but it
        // is still drawn.
        if(textId == 152)
        {
          GameScreen.textBuffer.append(GameEngine.labels[152][0]);
          if(GameEngine.newIllnessPageCount > 1)
          {
            GameScreen.textBuffer.append('(');
            GameScreen.textBuffer.append((page - GameEngine.firstNewIllnessPage) + 1);
            GameScreen.textBuffer.append('/');
            GameScreen.textBuffer.append(GameEngine.newIllnessPageCount);
            GameScreen.textBuffer.append(')');
          }
        } else
        if(textId != 164 && textId >= 0)
          GameScreen.textBuffer.append(GameEngine.labels[textId][0]);
        GameScreen.drawText(GameEngine.font, GameEngine.menuX + 14, textY);
      }
    }
    catch(Exception exception) { }
  }

  /**
   * SpriteAtlas.init and Stats.loadTables run first, then every GameEngine table is replaced with a
   * fresh array or literal. Calling it again resets all of them.
   */
  static void initTables() {
    SpriteAtlas.init();
    Stats.loadTables();
    GameEngine.litter = new int[1][32][3 * GameEngine.LITTER_SIZE];
    GameEngine.candidateSprites = new int[10][3];
    GameEngine.roomEntries = new int[70][3];
    GameEngine.messageData = new int[100];
    GameEngine.reportPages = new int[100];
    GameEngine.roomObjects = new int[1][32][12];
    // Only the first row gets longer arrays, 60 and 15 entries instead of 12 and 3; the other rows
    // keep the sizes allocated just above.
    GameEngine.roomObjects[0][0] = null;
    GameEngine.roomObjects[0][0] = new int[60];
    GameEngine.objectPlacements = new int[1][32][3];
    GameEngine.objectPlacements[0][0] = null;
    GameEngine.objectPlacements[0][0] = new int[15];
    GameEngine.hireCandidates = new int[10][3][22];
    GameEngine.pairCandidates = new int[68];
    GameEngine.pairCandidateFlags = new int[68];
    GameEngine.illnessDayCounts = new int[32][8];
    GameEngine.tutorialFlags = new boolean[32];
    GameEngine.stepMessagesRead = new boolean[32];
    // Field 1 set to -1 marks an empty candidate slot, and usedTraitGroups skips such slots.
    for (int i = 0; i < 10; i++) {
        for (int j = 0; j < 3; j++) {
            GameEngine.hireCandidates[i][j][1] = -1;
        }
    }
    GameEngine.staffRecords = new int[68][71];
    GameEngine.patients = new int[30][46];
    GameEngine.bondThresholds = 
        (new int[] {
            	2, 50, 100, 10000                
            });
    GameEngine.bondStepDelays = 
        (new int[] {
            	43200, 43200, 43200, 43200                
            });
    GameEngine.bondStepGains = 
        (new int[] {
            	100, 100, 100, 10000                
            });
    GameEngine.bondDecay = 
        (new int[] {
                5, 5, 5, 0
            });
    GameEngine.itemsByRoomType = new int[][]{
        new int[0], {1, 21, 22, 14},
        {0, 23, 24, 25, 26, 4, 12, 13, 15, 16, 6, 10, 18, 19, 17, 20, 11, 27, 28, 29, 9, 2},
        {2}, {0}, {9}, new int[0], new int[0], new int[0]
    };
    GameEngine.roomLayouts = new int[][] {
        {0, 5, 0, 5, 0, 0, 18, 9, 1},
        {0, 5, 0, 5, 0, 0, 8, 9, 0},
        {0, 5, 0, 5, 0, 0, 8, 9, 2},
        {0, 6, 0, 5, 0, 0, 8, 9, 2},
        {0, 5, 0, 5, 0, 0, 8, 9, 1},
        {0, 5, 0, 5, 0, 0, 8, 9, 1},
        {0, 0, 0, 5, 0, 0, 8, 9, 1},
        {0, 0, 0, 5, 0, 0, 8, 9, 1},
        {0, 0, 0, 5, 0, 0, 8, 9, 1}
    };
    GameEngine.illnessAnims = new int[] {
        	6, 17, 53, 61, 65, 63, 19, 10, 13, 33, 59, 43, 104, 35, 25, 41, 39, 29, 55, 57, 
        	23, 51, 47, 27, 4, 45, 15, 37, 8, 21, 49, 31            	
        };
    GameEngine.patientLooks = 
        (new int[][] {
            		{0, 0}, {0, 0}, {1, 0}, {0, 1}, {1, 0}, {1, 0}, {0, 0}, {0, 0},
            		{0, 0}, {0, 0}, {0, 1}, {0, 0}, {1, 0}, {0, 0}, {0, 0}, {0, 0},
            		{1, 0}, {1, 0}, {1, 1}, {0, 0}, {0, 0}, {0, 0}, {1, 0}, {1, 0},
            		{1, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {1, 1}, {0, 0}, {1, 0},            		
            });
    GameEngine.diagnosisRules = 
        (new int[][] {
            		{1, 1}, {1, 14}, {1, 14}, {1, 21}, {1, 14}, {2, 14}, {2, 22}, {2, 14},
            		{2, 21}, {2, 14}, {2, 14}, {2, 14}, {2, 21}, {2, 14}, {2, 14}, {2, 22},
            		{2, 22}, {2, 14}, {2, 14}, {2, 14}, {2, 21}, {3, 14}, {3, 1}, {3, 21},
            		{3, 1}, {3, 1}, {3, 22}, {4, 1}, {4, 21}, {4, 22}, {4, 14}, {4, 1},
            });
    GameEngine.treatmentRules = 
        (new int[][] {
            		{1, 24}, {1, 0}, {1, 0}, {1, 19}, {1, 26}, {1, 26}, {1, 4}, {1, 12},
            		{1, 13}, {1, 15}, {1, 0}, {1, 16}, {1, 6}, {1, 0}, {1, 11}, {1, 10},
            		{1, 2}, {1, 0}, {1, 0}, {1, 18}, {1, 25}, {1, 20}, {1, 9}, {1, 17},
            		{1, 2}, {1, 9}, {1, 27}, {1, 9}, {1, 28}, {1, 29}, {1, 2}, {1, 23},
            });
    GameEngine.diagnosisTimes = new int[] {
        	2700, 2700, 2700, 2700, 2700, 2700, 2700, 2700, 2700, 2700, 2700, 2700, 
        	2700, 2700, 2700, 2700, 2700, 2700, 2700, 2700, 2700, 2700, 2700, 2700, 
        	2700, 2700, 2700, 2700, 2700, 2700, 2700, 2700            	
        };
    GameEngine.treatmentTimes = new int[] {
        	2700, 8100, 8100, 2700, 2700, 2700, 2700, 2700, 2700, 2700, 8100, 2700, 
        	2700, 8100, 2700, 2700, 2700, 8100, 8100, 2700, 2700, 2700, 2700, 2700, 
        	2700, 2700, 2700, 2700, 2700, 2700, 2700, 2700            	
        };
    GameEngine.treatmentFees = 
        (new int[] {
    			1200, 1200, 1200, 1200, 1200, 2000, 2000, 2000,
        		2000, 2000, 2000, 2000, 2000, 2000, 2000, 2000,
        		2000, 2000, 2000, 2000, 2000, 6000, 6000, 6000,
            	6000, 6000, 6000, 18000, 18000, 18000, 18000,	
        		18000            	
        });
    GameEngine.roleEquipment = new int[][] {
        {7}, new int[0], new int[0], new int[0], new int[0], new int[0],
        new int[0], new int[] {1, 21, 22, 14}, new int[]{0},
        new int[] {25, 26, 4, 12, 13, 15, 16, 11, 10, 28, 23, 4, 27, 29, 24, 18, 19, 6, 17, 20, 2, 9}
    };
    GameEngine.roleWages = new int[][] {
        {60, 60}, {60, 60}, {60, 60}, {65, 65}, {75, 75}, {85, 85}, {75, 75},
        {200, 200}, {300, 300}, {400, 400}
    };
    GameEngine.roleProfiles = new int[][] {
        {20, 40, 1, 4}, {20, 40, 1, 4}, {20, 40, 1, 4}, {45, 55, 1, 4},
        {21, 40, 1, 4}, {30, 40, 1, 4}, {23, 40, 1, 4}, {25, 50, 1, 4},
        {30, 60, 1, 4}, {25, 40, 1, 4}
    };
    GameEngine.costTable = new int[][] {
        {100, 200, 300}, {100, 200, 300}, {100, 200, 300}, {300, 500, 600},
        {500, 1000, 1500}, {800, 1500, 2000}, {500, 1000, 1500},
        {1000, 2000, 2500}, {1200, 2400, 3000}, {1200, 2400, 3000}
    };
    GameEngine.equipmentLabels = new int[][] {
    		{21, 0, 120}, {22, 0, 121}, {14, 0, 98}, {1, 0, 97}, {0, 0, 77}, {23, 0, 122},
    		{24, 0, 123}, {25, 0, 124}, {26, 0, 220}, {4, 0, 96}, {12, 0, 206}, {13, 0, 127},
    		{15, 0, 128}, {16, 0, 129}, {6, 0, 45}, {11, 0, 153}, {10, 0, 110}, {2, 0, 34},
    		{9, 0, 23}, {18, 0, 212}, {19, 0, 112}, {20, 0, 108}, {17, 0, 88}, {27, 0, 155},
    		{28, 0, 156}, {29, 0, 157}
    };
    GameEngine.roleNames = new int[] {
        19, 42, 52, 132, 53, 54, 55, 56, 76, 104
    };
    GameEngine.staffStatusNames = new int[] {
        72, 59, 58, 60, 72, 138, 59, 19, 40, 41, 72, 72, 72, 72, 74, 72, 74,
        58, 72, 58, 59
    };
    GameEngine.roomTypeNames = new int[] {
        19, 20, 21, 22, 77, 23, 24, 93, 62
    };
    GameEngine.roomTypeMenuLabels = new int[] {
        19, 40, 41, 22, 77, 23, 24, 93, 62
    };
    GameEngine.defaultRoomTypes = new int[] {
        0, 1, 1, 1, 1, 1, 1, 1, 1, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2,
        2, 2, 2, 2, 2, 2, 2, 2
    };
    System.out.println("GAME2.3750");
    // Halves every diagnosis and treatment time, e.g. 2700 becomes 1350 and 8100 becomes 4050. The
    // literals are rebuilt above on every call, so repeated calls don't halve twice.
    for(int k = 0; k < GameEngine.diagnosisTimes.length; k++)
    {
      GameEngine.diagnosisTimes[k] /= 2;
      GameEngine.treatmentTimes[k] /= 2;
    }

    System.out.println("GAME2.3756");
    System.gc();
  }

  /**
   * Collects one bit per trait group used by the first trait (field 15) of any filled hiring
   * candidate and by the first trait (field 45) of each staff member. When groupBits is non-null,
   * the bits of the traits within each group are also recorded per group.
   */
  private static int usedTraitGroups(int[] groupBits)
  {
    int groups = 0;
    for(int role = 0; role < GameEngine.hireCandidates.length; role++)
    {
      for(int slot = 0; slot < GameEngine.hireCandidates[role].length; slot++)
        if(GameEngine.hireCandidates[role][slot][1] != -1)
          groups = addTraitGroup(groups, groupBits, GameEngine.hireCandidates[role][slot][15]);

    }

    for(int staff = 0; staff < GameEngine.staffTotal; staff++)
      groups = addTraitGroup(groups, groupBits, GameEngine.staffRecords[staff][45]);

    return groups;
  }

  // Trait numbers below the limit pack three traits per group; those above take a whole group.
  private static int addTraitGroup(int groups, int[] groupBits, int trait)
  {
    if(trait >= 0)
    {
      int group;
      // With limit 16, the boundary is 48. Trait 7 sets bit 1 in groupBits[2] and group bit 2.
      // Trait 50 maps to group 50 - 32 = 18, fills groupBits[18] with all three bits and sets group
      // bit 18. Negative traits change nothing.
      if(trait >= traitGroupCounts[traitGroupCounts.length - 2] * 3)
      {
        group = trait - traitGroupCounts[traitGroupCounts.length - 2] * 2;
        if(groupBits != null)
          groupBits[group] = 7;
      } else
      {
        group = trait / 3;
        if(groupBits != null)
          groupBits[group] |= 1 << trait % 3;
      }
      groups |= 1 << group;
    }
    return groups;
  }

  /**
   * Same group mapping as addTraitGroup, but without touching any bits; a negative trait returns
   * -1.
   */
  static int traitGroup(int trait)
  {
    if(trait < 0)
      return -1;
    int limit = traitGroupCounts[traitGroupCounts.length - 2];
    int group = trait / 3;
    if(trait >= limit * 3)
      group = trait - limit * 2;
    return group;
  }

  /**
   * Gives the place (0 to 2) of a trait within its group; traits at 48 and above, which take a
   * whole group, always report 0, and negative traits -1.
   */
  private static int traitBit(int trait)
  {
    if(trait < 0)
      return -1;
    int limit = traitGroupCounts[traitGroupCounts.length - 2];
    int bit = trait % 3;
    if(trait >= limit * 3)
      bit = 0;
    return bit;
  }

  /**
   * Inverse of traitGroup for a group drawn by GameEngine.randomInRange(0, groupCount - 1).
   * Group 5 with a random place of 2 gives 5 * 3 + 2 = 17, and traitGroup(17) is 5. Group 20
   * gives 20 + 16 * 2 = 52, and traitGroup(52) is 20.
   */
  private static int randomTrait(int groupCount)
  {
    int limit = traitGroupCounts[traitGroupCounts.length - 2];
    int factor;
    int base;
    int multiplier;
    if((factor = GameEngine.randomInRange(0, groupCount - 1)) >= limit)
    {
      base = factor;
      multiplier = limit;
      factor = 2;
    } else
    {
      base = GameEngine.randomInRange(0, 2);
      multiplier = factor;
      factor = 3;
    }
    return base + (multiplier * factor);
  }

  /**
   * Returns true both when the message is newly queued and when it is already queued. Once 10
   * messages are queued, it returns false without searching, even for one already in the queue.
   */
  static boolean queueMessageBox(int message)
  {
    if(boxQueueCount < 10)
    {
      for(int j = 0; j < boxQueueCount; j++)
        if(boxQueue[j] == message)
          return true;

      boxQueue[boxQueueCount++] = message;
      return true;
    } else
    {
      return false;
    }
  }

  /**
   * Copies each line of messages[message] into boxLines; boxLines needs at least that many
   * buffers.
   */
  static void showMessageBox(int message)
  {
    for(int j = 0; j < GameEngine.messages[message].length; j++)
    {
      boxLines[j].setLength(0);
      boxLines[j].append(GameEngine.messages[message][j]);
    }

    layoutBox(GameEngine.messages[message].length);
  }

  /**
   * Width is the widest line plus 10. Height is 38 plus one line pitch per visible line, at most
   * 5. With a font height of 10 and 3 lines, that is 38 + 33 = 71, centered at y 28. Prompt menus
   * are raised by three pitches to make room for the prompt lines that updateBox adds.
   */
  static void layoutBox(int lineCount)
  {
    boxLineCount = lineCount;
    boxWidth = 0;
    GameEngine.selectFont(1);
    for(int k = 0; k < lineCount; k++)
    {
      GameScreen.textBuffer.setLength(0);
      GameScreen.textBuffer.append(boxLines[k]);
      int width;
      if((width = GameScreen.measureText(GameEngine.font)) > boxWidth)
        boxWidth = width;
    }

    boxScroll = 0;
    int visible = lineCount;
    if(lineCount > 5)
      visible = 5;
    boxWidth += 10;
    boxHeight = 38 + (1 + GameEngine.font.height) * visible;
    boxX = 128 - boxWidth >> 1;
    boxY = 128 - boxHeight >> 1;
    if((boxFlags & 3) != 0)
      boxY -= (1 + GameEngine.font.height) * 3;
    // A box that would reach past the screen's left or top edge starts inside it, past its
    // 3-pixel border.
    if(boxX < 3)
      boxX = 3;
    if(boxY < 3)
      boxY = 3;
    GameEngine.cursor = 0;
    playMusic(4);
  }

  /**
   * Called every frame while the box is open. It turns off GameEngine's own update and draw until a
   * key closes it, and extends the frame for the prompt lines.
   */
  static void updateBox()
  {
    int height = boxHeight;
    // Lines and arrows are centred on the box: x 64, the view's centre, unless the box was moved
    // inside the screen.
    int centreX = boxX + (boxWidth >> 1);
    if((boxFlags & 3) != 0)
      height += (1 + GameEngine.font.height) * 3;
    if((boxFlags & 4) != 0)
      height += (1 + GameEngine.font.height) * 2;
    // On the last page only the remaining lines show: 12 lines scrolled to 10 shows 2.
    int visible = boxLineCount;
    if(boxLineCount > 5)
    {
      visible = 5;
      if(boxScroll + 5 > boxLineCount)
        visible = boxLineCount - boxScroll;
    }
    GameEngine.updateEnabled = false;
    GameEngine.drawEnabled = false;
    drawFrame(boxX, boxY, boxWidth, height);
    int textY = boxY + 10 + 1 + 9;
    GameEngine.selectFont(1);
    BitmapFont.alignment = 1;
    for(int l = 0; l < visible; l++)
    {
      GameScreen.textBuffer.setLength(0);
      GameScreen.textBuffer.append(boxLines[boxScroll + l]);
      GameScreen.drawText(GameEngine.font, centreX, textY);
      textY += 1 + GameEngine.font.height;
    }

    if(boxScroll > 0)
      drawArrow(2, 2, centreX, boxY + 1);
    if(boxScroll < boxLineCount - 5)
      drawArrow(3, 3, centreX, (boxY + height) - 1);
    if((boxFlags & 3) != 0)
    {
      GameScreen.textBuffer.setLength(0);
      GameScreen.textBuffer.append(GameEngine.messages[187][0]);
      GameScreen.drawText(GameEngine.font, centreX, textY);
      textY += (1 + GameEngine.font.height) << 1;
      GameEngine.drawSoftKeys(3, 2);
      // Any key in 0x10070 closes the prompt; only keys also in 0x10030 confirm it. The bits are
      // cleared afterwards so the plain close check at the end of this method doesn't fire on the
      // same press.
      if(GameEngine.hasKeyFlag(65648))
      {
        boxFlags = 0;
        boxLineCount = 0;
        GameEngine.updateEnabled = true;
        GameEngine.drawEnabled = true;
        if(GameEngine.hasKeyFlag(65584))
        {
          GameEngine.listedRoomType = 2;
          GameEngine.selectedFloor = boxTarget[0];
          GameEngine.menuRooms[2][0] = boxTarget[1];
          GameEngine.cursor = 0;
          GameEngine.changeState(50);
        }
        GameScreen.pressedKeys &= ~0x10070;
      }
    }
    if((boxFlags & 4) != 0)
    {
      GameScreen.textBuffer.setLength(0);
      GameScreen.textBuffer.append(GameEngine.messages[116][0]);
      GameScreen.drawText(GameEngine.font, centreX, textY);
      GameEngine.drawSoftKeys(3, 2);
      if(GameEngine.hasKeyFlag(65648))
      {
        boxFlags = 0;
        boxLineCount = 0;
        GameEngine.updateEnabled = true;
        GameEngine.drawEnabled = true;
        if(GameEngine.hasKeyFlag(65584))
        {
          // The room is reloaded only when floor or room differs. The loop then keeps the last menu
          // entry whose type field is 0 as the selected entry.
          if(GameEngine.currentFloor != boxTarget[0] || GameEngine.currentRoom != boxTarget[1])
            GameEngine.goToRoom(boxTarget[0], boxTarget[1], false);
          GameEngine.changeState(30);
          for(int entry = 0; entry < GameEngine.roomEntryCount; entry++)
            if(GameEngine.roomEntries[entry][0] == 0)
              GameEngine.roomEntryIndex = entry;

        }
        GameScreen.pressedKeys &= ~0x10070;
        // Runs on every close of this prompt, confirmed or not: when tutorial step 2 is logged it
        // appends 1 and staff member 2's names (31, 32), and raises the clock to at least 17.
        if(GameEngine.tryTutorialStep(2))
        {
          GameEngine.messageData[GameEngine.messageDataLength++] = 1;
          GameEngine.messageData[GameEngine.messageDataLength++] = GameEngine.staffRecords[2][31];
          GameEngine.messageData[GameEngine.messageDataLength++] = GameEngine.staffRecords[2][32];
          if(GameEngine.clockHour < 17)
            GameEngine.clockHour = 17;
        }
      }
    }
    // Pages up only when a full page is above, and down while more than five lines remain below
    // the scroll position.
    if(GameEngine.hasKeyFlag(8193) && boxScroll >= 5)
      boxScroll -= 5;
    if(GameEngine.hasKeyFlag(524290) && boxScroll < boxLineCount - 5)
      boxScroll += 5;
    // Plain close: it also applies after the prompt branches, but their clearing of the key bits
    // keeps it from repeating a close.
    if(GameEngine.hasKeyFlag(65584))
    {
      boxLineCount = 0;
      GameScreen.pressedKeys &= ~0x10030;
      GameEngine.updateEnabled = true;
      GameEngine.drawEnabled = true;
    }
  }

  static void drawFrame(int x, int y, int width, int height) { 
	  drawFrame(x, y, width, height, 3); 
  }

  /**
   * The nine-slice drawn from textureBlocks[0][0] is grown by border pixels on every side, and the
   * interior is then filled white, so content drawn later sits on white.
   */
  static void drawFrame(int x, int y, int width, int height, int border)
  {
    drawNineSlice(GameEngine.textureBlocks[0][0], 5, 6, x - border, y - border, width + (border << 1), height + (border << 1));
    GameScreen.fillRectClipped(x, y, width, height, 0xffffffff);
  }

  static void loadMusic()
  {
      // Seven slots but six files, so entry 6 remains null.
      musicTracks = new TunePlayer[7];
      musicTracks[0] = GameScreen.createSound("/ab.mid");
      musicTracks[1] = GameScreen.createSound("/ac.mid");
      musicTracks[2] = GameScreen.createSound("/ad.mid");
      musicTracks[3] = GameScreen.createSound("/ae.mid");
      musicTracks[4] = GameScreen.createSound("/af.mid");
      musicTracks[5] = GameScreen.createSound("/ag.mid");
  }

  /**
   * A request within 500 ms of the last accepted one is dropped, not queued, unless it is the
   * first ever or track 0. For example, a request at 1000 ms plays, track 4 at 1300 ms is ignored,
   * and track 0 at 1300 ms plays. Every other loaded track is stopped first; track 0 is started
   * with -1 and the others with 1.
   */
  static void playMusic(int track)
  {
    long now;
    if((now = System.currentTimeMillis()) - lastMusicTime >= 500L || lastMusicTime == -1L || track == 0)
    {
      lastMusicTime = now;
      for(int other = 0; other < musicTracks.length; other++)
        if(other != track && musicTracks[other] != null)
          GameScreen.stopSound(musicTracks[other]);

      GameScreen.playSound(musicTracks[track], track == 0 ? -1 : 1);
    }
  }

  static void stopMusic(int track)
  {
    GameScreen.stopSound(musicTracks[track]);    
  }

/*
 * Resolves staff pairings and moves people toward objects in the rooms, all through GameEngine's
 * shared staff, patient, object and event arrays. resolveMeetings visits each staff member whose
 * field 60 names the staff member it met, rolls whether the two only queue an event or pair up, and
 * then clears both meetings. pairUp resets the pair fields, picks problems and recomputes stats for
 * both sides and any former partner. sendToObject claims a seat or the object, computes a target
 * and, when the object is in another room, stages a two-leg route that stepPerson then follows in
 * sixteen-step cells. showObjectDetails draws a panel for the object under the cursor.
 */


  /**
   * The image pairs (textureBlocks indexes) that drawTileLayer draws a room's tiles from, by tile
   * set.
   */
  static final int[][] roomTileSets = {
      {0, 1},
      {0, 6},
      {0, 7},
      {0, 8},
      {0, 9},
      {0, 10},
      {0, 11},
  };

  /**
   * Runs once per pass over all staff; each resolved pair may append words to
   * GameEngine.messageData, which is indexed by messageDataLength with no bound check here.
   */
  static void resolveMeetings() {

    // Resolves every pending meeting.
    for (int staff = 0; staff < GameEngine.staffTotal; staff++) {

      int other;
      // Field 60 holds the index of the staff member met, or -1 when the staff member has no
      // pending meeting.
      if ((other = GameEngine.staffRecords[staff][60]) == -1) {
        continue;
      }

      // Field 38 is read before pairUp so the change it causes can be queued afterwards.
      int moraleBefore = GameEngine.staffRecords[staff][38];
      int otherMoraleBefore = GameEngine.staffRecords[other][38];

      boolean eventQueued = false;

      // The base chance is 25; the same field 36, a trait of either answering the other's problem,
      // or peaceMode with no peaceTurns left set it to -1, and since the roll is at least 1, such
      // pairs always take the pairUp branch.
      int chance = 25;
      if (GameEngine.staffRecords[staff][36] == GameEngine.staffRecords[other][36]) {
        chance = -1;
      }
      if (GameEngine.traitsAnswerProblem(staff, other)) {
        chance = -1;
      }
      if (GameEngine.traitsAnswerProblem(other, staff)) {
        chance = -1;
      }
      if (GameEngine.peaceMode && GameEngine.peaceTurns <= 0) {
        chance = -1;
      }

      // Bit 2 marks that the first member has a problem (GameEngine.hasProblem) and bit 8 the
      // second; this word leads each queued event.
      int cond = 0;
      if (GameEngine.hasProblem(staff)) {
        cond = 2;
      }
      if (GameEngine.hasProblem(other)) {
        cond |= 8;
      }
      // With chance 25, rolls 1 to 24 succeed, i.e. 24 chances in 100.
      if (GameEngine.randomInRange(1, 100) < chance) {
        // Only the cond word is queued on this branch; the field 38 deltas exist only after pairUp.
        if (GameEngine.canSendMessage(4)) {

          if (!GameEngine.hasProblem(staff) &&
              (cond & 2) != 0) {
            cond &= ~2;
          }
          if (!GameEngine.hasProblem(other) &&
              (cond & 8) != 0) {
            cond &= ~8;
          }

          eventQueued = true;

          GameEngine.hasAlert = true;
          GameEngine.messageData[GameEngine.messageDataLength++] = cond;
        }

      } else {

        pairUp(staff, other);
        // Queues cond followed by the change in field 38 for each member, e.g. 40 before and 35
        // after gives -5.
        if (GameEngine.canSendMessage(16)) {

          if (!GameEngine.hasProblem(staff) &&
              (cond & 2) != 0) {
              cond = (cond & ~2) | 1;
          }
          if (!GameEngine.hasProblem(other) &&
              (cond & 8) != 0) {
            cond = (cond & ~8) | 4;
          }

          eventQueued = true;

          GameEngine.hasAlert = true;

          GameEngine.messageData[GameEngine.messageDataLength++] = cond;
          GameEngine.messageData[GameEngine.messageDataLength++] = (GameEngine.
                                         staffRecords[staff][38] - moraleBefore);
          GameEngine.messageData[GameEngine.messageDataLength++] = (GameEngine.
                                         staffRecords[other][38] - otherMoraleBefore);
        }
      }

      // The names (fields 31 and 32) of both members follow the cond words, so a queued entry is 5
      // words after a roll and 7 after pairing up.
      if (eventQueued) {
        GameEngine.messageData[GameEngine.messageDataLength++] = GameEngine.staffRecords[staff][31];
        GameEngine.messageData[GameEngine.messageDataLength++] = GameEngine.staffRecords[staff][32];
        GameEngine.messageData[GameEngine.messageDataLength++] = GameEngine.staffRecords[other][31];
        GameEngine.messageData[GameEngine.messageDataLength++] = GameEngine.staffRecords[other][32];
      }

      // Clearing the other member's slot too means the loop skips that member when it reaches it,
      // so a pair resolves once per call.
      GameEngine.staffRecords[staff][60] = -1;
      GameEngine.staffRecords[other][60] = -1;
    }
  }

  // Pairs up two staff members who met: each becomes the other's partner (field 53).
  private static void pairUp(int staff, int other) {

    // Former partners are broken off first, so their slots and problems are in place before the
    // new pair's.
    if (GameEngine.isAssigned(staff)) {
      breakOldPair(staff, GameEngine.getLinkedIndex(staff));
    }
    if (GameEngine.isAssigned(other)) {
      breakOldPair(other, GameEngine.getLinkedIndex(other));
    }

    resetPairFields(staff);
    resetPairFields(other);

    // 32 equals 4 << 3, so updateStats adds GameEngine.pairLevelBonuses[3] to a paired member's
    // activity.
    GameEngine.staffRecords[staff][54] = 32;
    GameEngine.staffRecords[other][54] = 32;

    // Field 59 is compared against the last bondThresholds entry in assignProblem's retry
    // loop.
    GameEngine.staffRecords[staff][59] = 100;
    GameEngine.staffRecords[other][59] = 100;

    // Each becomes the other's partner.
    GameEngine.staffRecords[staff][53] = other;
    GameEngine.staffRecords[other][53] = staff;

    // Problems are picked only after both partner fields (53) point at each other.
    assignProblem(staff);
    assignProblem(other);

    // updateStats comes last because it reads the field 54 value written above.
    updateStats(staff);
    updateStats(other);
  }

  // Breaks off the former partner of a staff member who pairs up anew and logs their argument
  // (event 32).
  private static void breakOldPair(int staff, int partner) {

    // A negative partner index means there is no partner and nothing is done.
    if (partner >= 0) {

      resetPairFields(partner);
      updateStats(partner);

      // This entry is the two names (fields 31 and 32 of each) with no cond word, partner first.
      if (GameEngine.canSendMessage(32)) {
        GameEngine.messageData[GameEngine.messageDataLength++] = GameEngine.staffRecords[partner][31];
        GameEngine.messageData[GameEngine.messageDataLength++] = GameEngine.staffRecords[partner][32];
        GameEngine.messageData[GameEngine.messageDataLength++] = GameEngine.staffRecords[staff][31];
        GameEngine.messageData[GameEngine.messageDataLength++] = GameEngine.staffRecords[staff][32];
      }

      assignProblem(partner);
    }
  }

  /**
   * Resets the two partner field pairs plus fields 68 and 69 so a member starts each pairing clean.
   */
  private static void resetPairFields(int staff) {

    int j = 0;

    // With j stepping 0 then 2, this zeroes fields 54 and 56 and sets fields 53 and
    // 55 to -1.
    for (int l = 0; l < 2; l++, j += 2) {
      GameEngine.staffRecords[staff][j + 54] = 0;
      GameEngine.staffRecords[staff][j + 53] = -1;
    }

    GameEngine.staffRecords[staff][68] = 0;
    GameEngine.staffRecords[staff][69] = 0;
  }

  /**
   * Recomputes activity (field 39) and morale (field 41) from scratch each call, so repeated calls
   * give the same values.
   */
  static void updateStats(int staff) {

    int pairCode = GameEngine.staffRecords[staff][54];

    int activity = 100;
    int morale = 0;

    if (GameEngine.isAssigned(staff)) {

      GameEngine.updatePairLevel(staff);
      for (int k = 0; k < 5; k++) {
        // Only exact values 4, 8, 16, 32 or 64 in field 54 earn a bonus; e.g. 16 = 4 << 2 adds
        // GameEngine.pairLevelBonuses[2], and any other value adds nothing.
        if (pairCode == (4 << k)) {
          activity += GameEngine.pairLevelBonuses[k];
        }
      }

    } else {
      // Unpaired staff drop to 50 activity.
      activity = activity - 50;
    }

    if (GameEngine.hasProblem(staff)) {
      morale -= 50;
    }

    GameEngine.staffRecords[staff][39] = activity;
    GameEngine.staffRecords[staff][41] = morale;

    // Field 40 is cleared only when morale stayed 0, which happens only for staff without a
    // problem.
    if (morale == 0) {
      GameEngine.staffRecords[staff][40] = 0;
    }

    // Called last so it sees the new fields 39 and 41.
    GameEngine.updateMorale(staff);
  }

  /**
   * Gives a member a problem in field 43 and the days before it counts in field 44 only if it has
   * none; members that already have one only have it cleared when their partner's traits answer it.
   */
  private static void assignProblem(int staff) {

    if (GameEngine.staffRecords[staff][43] == -1) {

      // Unpaired staff repeat until pickProblem returns a problem; paired ones also stop once slot
      // 59 reaches the last bondThresholds entry.
      boolean paired = GameEngine.isAssigned(staff);
      int partner = GameEngine.getLinkedIndex(staff);

      // Retry until the member gets a problem its partner's traits do not answer.
      while ((GameEngine.staffRecords[staff][43] == -1) &&
             (!paired ||
              GameEngine.staffRecords[staff][59] <
              GameEngine.bondThresholds[GameEngine.bondThresholds.length - 1])) {

        GameEngine.staffRecords[staff][43] =
            pickProblem(GameEngine.staffRecords[staff], 0);
        GameEngine.staffRecords[staff][44] = 0;

        if (paired) {
          if (GameEngine.traitsAnswerProblem(staff, partner)) {
            GameEngine.staffRecords[staff][43] = -1;
          }
        }
      }

      // problemDelay returns 0 if field 43 is still -1 after the loop.
      GameEngine.staffRecords[staff][44] =
          problemDelay(GameEngine.staffRecords[staff][43]);

    } else {
      if (GameEngine.isAssigned(staff)) {
        clearAnsweredProblem(staff, GameEngine.getLinkedIndex(staff));
      }
    }
  }

  /**
   * Clears the member's problem when one of its partner's traits answers it.
   */
  private static void clearAnsweredProblem(int staff, int partner) {

    if (GameEngine.traitsAnswerProblem(staff, partner)) {
      GameEngine.clearProblem(staff);
    }
  }

  /**
   * -1 means no problem and a delay of 0; any other problem waits 3 days, or 2 from day 16 on.
   */
  static int problemDelay(int problem) {

    if (problem == -1) {
      return 0;
    }

    int delay = 3;
    if (GameEngine.dayNumber >= 16) {
      delay = 2;
    }
    return delay;
  }

  /**
   * Draws a problem, a trait group in 0..traitGroupCounts[tier]-1 for the score tier reached, e.g.
   * tier 1 allows 0..15; every value stays below 32, so 1 << problem fits an int mask. shift is 0
   * for a staff record and 30 for a hiring candidate's row, whose fields sit 30 places lower.
   */
  private static int pickProblem(int[] record, int shift) {

    int problem = -1;

    int tier = 0;
    // Keeps the highest score tier reached, and that tier selects an entry of traitGroupCounts.
    for (int k = 0; k < GameEngine.traitTierScores.length; k++) {
      if (GameEngine.totalScore >= GameEngine.traitTierScores[k]) {
        tier = k;
      }
    }

    int maxProblem = traitGroupCounts[tier] - 1;

    // usedTraitGroups gives a bit mask over trait groups that is tested only for a staff record
    // (shift 0).
    int usedGroups = usedTraitGroups(null);

    int attempt = 0;

    while (problem == -1) {

      problem = GameEngine.randomInRange(0, maxProblem);

      // For a staff record a draw of a used group skips the own-trait check; the 50-attempt limit
      // returns -1, which makes assignProblem retry.
      if ((shift == 0) && ((usedGroups & (1 << problem)) != 0)) {
        if (++attempt >= 50) {
          problem = -1;
          break;
        }
      } else {

        // Skip a draw equal to either of the record's two traits.
        for (int k = 0; k < 2; k++) {
          // For shift 0 the index is k + 45, so the draw is compared with record[45] and
          // record[46]; a match resets problem and the outer loop draws again.
          if (record[k + 45 - shift] == problem) {
            problem = -1;
            break;
          }
        }
      }
    }

    return problem;
  }

  /**
   * Fields 0 and 1 are the person's floor and room, 3 and 4 its cell within the room, 11 and 12 the
   * target cell, and 17 and 18 the sub-cell progress along x and y.
   */
  static void stepPerson(int[] person, int step,
                              int mode) {
    if ((person[0] == GameEngine.currentFloor) &&
        (person[1] == GameEngine.currentRoom) &&
        ((person[11] != person[3]) ||
         (person[12] != person[4]))) {

      if ((person[17] == 0) && (person[18] == 0)) {

        // Pick the axis to move along next.
        person[19] = 0;
        // The x axis is always finished before y, because y is chosen only once field 3 equals
        // field 11.
        if (person[3] < person[11]) {
          person[17] = 1;
        } else if (person[3] > person[11]) {
          person[17] = -1;
        } else if (person[4] < person[12]) {
          person[18] = 1;
        } else if (person[4] > person[12]) {
          person[18] = -1;
        }
        return;
      }

      // step is added on each call until it reaches 16, e.g. step 4 moves one cell after
      // four calls; field 8 is set to 1 only when moving toward smaller y.
      if (person[17] > 0) {
        person[8] = 0;
        person[17] += step;
        if (person[17] < 16) {
          return;
        }
        person[3]++;

      } else if (person[17] < 0) {
        person[8] = 0;
        person[17] -= step;
        if (person[17] > -16) {
          return;
        }
        person[3]--;

      } else if (person[18] > 0) {
        person[8] = 0;
        person[18] += step;
        if (person[18] < 16) {
          return;
        }
        person[4]++;

      } else if (person[18] < 0) {
        person[8] = 1;
        person[18] -= step;
        if (person[18] > -16) {
          return;
        }
        person[4]--;

      } else {
        return;
      }

      // A whole cell has been crossed.
      person[17] = 0;
      person[18] = 0;
      return;
    }

    // Reached when the person is outside the current room or already on its target.
    person[17] = 0;
    person[18] = 0;

    // Movement continues in another room.
    if (person[13] == 18) {
      int floor = person[23];
      int room = person[24];

      person[0] = floor;
      person[1] = room;

      GameEngine.setRoomTarget(GameEngine.rooms[floor][room][0], false);

      person[3] = GameEngine.roomTargetX;
      person[4] = GameEngine.roomTargetY;
      person[11] = person[14];
      person[12] = person[15];
      person[13] = person[16];

      GameEngine.startAction(person, 0);
      return;
    }

    // Snaps to the target before setTargetPosition picks the next one, so no partial progress
    // carries over.
    person[3] = person[11];
    person[4] = person[12];

    setTargetPosition(person,
                        mode);

    GameEngine.startAction(person, person[13]);
  }

  /**
   * Sets the next target cell next to the object in field 7; each object uses 12 ints in
   * roomObjects[floor][room], with its type at offset 0, so slot 2 starts at 24. mode is 1 for a
   * staff member and 2 for a patient, as in sendToObject.
   */
  private static void setTargetPosition(int[] person,
                                               int mode) {

    int floor = person[0];
    int room = person[1];

    int slot;
    if ((slot = person[7]) >= 0) {

      int base = slot * 12;

      int objectType;
      if ((objectType = GameEngine.roomObjects[floor][room][0 + base]) ==
          9) {

        // mode 2 leads to the left edge and other modes to x + 3, both on row y + 3.
        if (mode == 2) {
          person[3] =
              GameEngine.getObjectFieldAt(slot, 1, floor, room) +
              0;
          person[4] =
              GameEngine.getObjectFieldAt(slot, 2, floor, room) +
              3;
        } else {
          person[3] =
              GameEngine.getObjectFieldAt(slot, 1, floor, room) +
              3;
          person[4] =
              GameEngine.getObjectFieldAt(slot, 2, floor, room) +
              3;
        }

      } else if (objectType == 0) {

        int baseX = GameEngine.getObjectFieldAt(slot, 1, floor, room);
        int baseY = GameEngine.getObjectFieldAt(slot, 2, floor, room);

        person[3] = baseX + 4;
        person[4] = baseY + 1;

        // Otherwise the default (4, 1) is kept when the person's id in field 29 is in none of the
        // three seats at offsets 8 to 10.
        if (mode == 2) {

          // Target the seat taken by this person.
          for (int seat = 0; seat < 3; seat++) {

            if (GameEngine.roomObjects[floor][room][
                base + 8 + seat] ==
                person[29]) {

              person[3] = baseX + Stats.seatOffsets[seat << 1];
              person[4] = baseY + Stats.seatOffsets[(seat << 1) + 1];
              break;
            }
          }
        }

      } else if (objectType == 7) {

        person[3] =
            GameEngine.getObjectFieldAt(slot, 1, floor, room);
        person[4] =
            GameEngine.getObjectFieldAt(slot, 2, floor, room);

      } else if (GameEngine.testBit(objectType, GameEngine.diagnosisKindMask)) {

        person[3] =
            GameEngine.getObjectFieldAt(slot, 1, floor, room);
        person[4] =
            GameEngine.getObjectFieldAt(slot, 2, floor, room);

        if (mode == 2) {
          person[4] += 3;
          person[3]++;
        } else {
          person[4] += 3;
          person[3] += 4;
        }

      } else if (GameEngine.testBit(objectType, GameEngine.treatmentKindMask)) {

        person[3] =
            GameEngine.getObjectFieldAt(slot, 1, floor, room);
        person[4] =
            GameEngine.getObjectFieldAt(slot, 2, floor, room);

        if (mode == 2) {
          person[4] += 3;
          person[3]++;
        } else {
          person[4] += 3;
          person[3] += 5;
        }

      } else if ((Stats.objectDefs[objectType][2] & 3) != 0) {

        if (mode != 1) {
          person[3] = GameEngine.getObjectFieldAt(slot, 1, floor, room);
          person[4] =
              GameEngine.getObjectFieldAt(slot, 2, floor, room) +
              (Stats.objectDefs[objectType][4] - 1);
        } else {
          person[3] =
              GameEngine.getObjectFieldAt(slot, 1, floor, room) +
              Stats.objectDefs[objectType][3];
          person[4] =
              GameEngine.getObjectFieldAt(slot, 2, floor, room) +
              (Stats.objectDefs[objectType][4] - 1);
        }

      } else {

        // Other types are approached from the row just below their height, at the rightmost column
        // for mode 2; types 31 and 14 use one row higher.
        person[3] = GameEngine.getObjectFieldAt(slot, 1, floor, room);
        person[4] =
            GameEngine.getObjectFieldAt(slot, 2, floor, room) +
            Stats.objectDefs[objectType][4];
        if (mode == 2) {
          person[3] += (Stats.objectDefs[objectType][3] - 1);
        }

        if ((objectType == 31) || (objectType == 14)) {
          person[4]--;
        }
      }
    }
  }

  /**
   * mode is 1 for a staff member and 2 for a patient. Returns false without changing the person
   * when a patient's claim (mode 2) finds zero condition or no
   * free seat; otherwise records personIndex in the object, gives the person a target and type, and
   * returns true.
   */
  static boolean sendToObject(int floor, int room,
                               int slot,
                               int[] person,
                               int action,
                               int personIndex, int mode) {

    int base = slot * 12;

    int objectType = GameEngine.roomObjects[floor][room][0 + base];
    int roomType = GameEngine.rooms[floor][room][0];

    if (mode == 2) {

      // Offset 1 holds the condition; an object at 0 or below can't be claimed.
      if (GameEngine.roomObjects[floor][room][base + 1] <= 0) {
        return false;
      }

      // Grab a free seat.
      int freeSeat = -1;
      // Seats at offsets 8 to 10 are free when they hold -1; the first free one stores personIndex.
      int seatOffset = 8 + base;
      for (int u = 0; u < 3; u++, seatOffset++) {
        if (GameEngine.roomObjects[floor][room][seatOffset] == -1) {
          freeSeat = seatOffset;
          break;
        }
      }
      if (freeSeat == -1) {
        return false;
      }

      GameEngine.roomObjects[floor][room][freeSeat] = personIndex;

      if (objectType == 8) {
        GameEngine.renderWaitingPatients();
      }

      // The condition drops on each claim only for types other than 5, 7 and 8 in room types 1 and
      // 2.
      if (objectType != 5 &&
          objectType != 7 &&
          objectType != 8 &&
          (roomType == 1 || roomType == 2)) {
        boolean wearsDown = true;

        // Example: 11 points gives 11 > 10 and 10 <= 10, so this claim would cross down to 10 and
        // flags the room box.
        if ((GameEngine.roomObjects[floor][room][base + 1] > 10) &&
            ((GameEngine.roomObjects[floor][room][base + 1] - 1) <= 10)) {
          wearsDown = false;
        }

        if ((GameEngine.step3Timer > 0) &&
            (objectType == 1) && !GameEngine.tutorialFlags[2]) {
          wearsDown = false;
        }

        // Show a box about this room instead.
        if (!wearsDown && boxLineCount == 0) {
          int line = 0;
          wearsDown = true;
          boxLines[0].setLength(0);
          boxLines[line++].append(GameEngine.roomNames[floor][room]);
          for (int p = 0; p < GameEngine.labels[117].length; p++) {
            boxLines[line].setLength(0);
            boxLines[line++].append(GameEngine.labels[117][p]);
          }
          boxFlags = 4;
          boxTarget[0] = floor;
          boxTarget[1] = room;
          layoutBox(line);
        }

        if (wearsDown) {
          GameEngine.roomObjects[floor][room][base + 1]--;

          // Up to day 14 a claim never takes an object below 1 point.
          if ((GameEngine.dayNumber <= 14) &&
              (GameEngine.roomObjects[floor][room][base + 1] ==
               0)) {
            GameEngine.roomObjects[floor][room][base + 1] = 1;
          }
        }
      }

    } else {
      // Any other mode only records personIndex at offset 7 and takes no slot.
      GameEngine.roomObjects[floor][room][base + 7] = personIndex;
    }

    // Destination relative to the object.
    int destX;
    int destY;

    int defFlags = Stats.objectDefs[objectType][2];
    if (objectType == 9) {

      destX = GameEngine.getObjectFieldAt(slot, 1, floor, room);
      destY = GameEngine.getObjectFieldAt(slot, 2, floor, room);
      if (mode == 2) {
        destX += 0;
        destY += 4;
      } else {
        destX += 3;
        destY += 4;
      }

    } else if (objectType == 0) {

      destX = GameEngine.getObjectFieldAt(slot, 1, floor, room) +
          4;
      destY = GameEngine.getObjectFieldAt(slot, 2, floor, room) +
          2;

      if (mode == 2) {
        // Uses the Stats.approachOffsets pair of the seat holding the person's id from field 29,
        // e.g. seat 1 reads entries 2 and 3.
        for (int seat = 0; seat < 3; seat++) {
          if (GameEngine.roomObjects[floor][room][
              base + 8 + seat] ==
              person[29]) {
            destX = GameEngine.getObjectFieldAt(slot, 1,
                                     floor, room) +
                Stats.approachOffsets[seat << 1];
            destY = GameEngine.getObjectFieldAt(slot, 2,
                                     floor, room) +
                Stats.approachOffsets[(seat << 1) + 1];
          }
        }
      }

    } else if (GameEngine.testBit(objectType, GameEngine.diagnosisKindMask)) {

      if (mode == 2) {
        destX = GameEngine.getObjectFieldAt(slot, 1, floor, room) +
            0;
        destY = GameEngine.getObjectFieldAt(slot, 2, floor, room) +
            4;
      } else {
        destX = GameEngine.getObjectFieldAt(slot, 1, floor, room) +
            3;
        destY = GameEngine.getObjectFieldAt(slot, 2, floor, room) +
            3;
      }

    } else if (GameEngine.testBit(objectType, GameEngine.treatmentKindMask)) {

      if (mode == 2) {
        destX = GameEngine.getObjectFieldAt(slot, 1, floor, room) +
            0;
        destY = GameEngine.getObjectFieldAt(slot, 2, floor, room) +
            4;
      } else {
        destX = GameEngine.getObjectFieldAt(slot, 1, floor, room) +
            5;
        destY = GameEngine.getObjectFieldAt(slot, 2, floor, room) +
            3;
      }

    } else if ((defFlags & 3) != 0) {

      destX = mode == 1
          ? GameEngine.getObjectFieldAt(slot, 1, floor, room) +
            Stats.objectDefs[objectType][3]
          : GameEngine.getObjectFieldAt(slot, 1, floor, room) -
            1;
      destY = GameEngine.getObjectFieldAt(slot, 2, floor, room) +
          Stats.objectDefs[objectType][4];

    } else {
      destX = GameEngine.getObjectFieldAt(slot, 1, floor, room);
      destY = GameEngine.getObjectFieldAt(slot, 2, floor, room) +
          Stats.objectDefs[objectType][4];
      if (mode == 2) {
        destX += Stats.objectDefs[objectType][3] - 1;
      }
    }

    int baseX = GameEngine.getObjectFieldAt(slot, 1, floor, room);
    int baseY = GameEngine.getObjectFieldAt(slot, 2, floor, room);

    int width = Stats.objectDefs[objectType][3];
    int height = Stats.objectDefs[objectType][4];

    // Type 7 targets sit higher by its own height.
    if (objectType != 8 && objectType == 7) {
      destY -= Stats.objectDefs[7][4];
    }

    // Keep the destination off the object's edges within the area.
    if ((defFlags & 12) != 0) {

      int minY = GameEngine.roomLayouts[roomType][3];
      int maxY = GameEngine.roomLayouts[roomType][7] - 1 -
          GameEngine.roomLayouts[roomType][5];

      if ((destY == baseY) && (destY > minY)) {
        destY--;
      }

      if ((destY == baseY + height - 1) &&
          (destY < maxY)) {
        destY++;
      }

    }

    if ((defFlags & 3) != 0) {

      int maxX = GameEngine.roomLayouts[roomType][6] - 1 -
          GameEngine.roomLayouts[roomType][4] - 0;

      if ((destX == baseX) && (destX > maxX)) {
        destX--;
      }

      if ((destX == baseX + width - 1) &&
          (destX < maxX)) {
        destX++;
      }

    }

    // The target is written before GameEngine.placeBesideObject, which receives the person with it
    // in place.
    person[11] = destX;
    person[12] = destY;

    GameEngine.placeBesideObject(person, mode);

    person[7] = slot;

    person[13] = action;

    // The person first has to leave its current room.
    if ((person[0] != floor) ||
        (person[1] != room)) {
      // When the object is in another room, the person first heads to the exit cell from
      // GameEngine.setRoomTarget; the real target goes to fields 14 and 15, the room to 23 and 24,
      // the type to 16, and type 18 tells stepPerson to switch rooms on arrival.
      GameEngine.setRoomTarget(GameEngine.rooms[person[0]][person[1]][0], true);

      person[11] = GameEngine.roomTargetX;
      person[12] = GameEngine.roomTargetY;

      person[14] = destX;
      person[15] = destY;

      person[23] = floor;
      person[24] = room;
      person[16] = person[13];
      person[13] = 18;

    }

    GameEngine.startAction(person, 0);

    return true;
  }

  static void showObjectDetails() {
    // The box lies over the room view, redrawn every frame without running the game.
    GameEngine.renderFrame(true);

    // GameEngine.selectedItem picks which 12-int object record on the cursor tile is shown.
    int base = GameEngine.selectedItem * 12;

    int objectType = GameEngine.roomObjects[GameEngine.currentFloor][GameEngine.currentRoom][
        0 + base];
    // Offset 2 holds a 1-based level; level is 0-based for Stats.prices and label 193, while
    // shownLevel shows it 1-based unless the type takes its level from Stats.tiers.
    int level = GameEngine.roomObjects[GameEngine.currentFloor][GameEngine.currentRoom][
        2 + base] - 1;

    int price = Stats.prices[objectType][level];

    int shownLevel = level + 1;

    int roomType = GameEngine.rooms[GameEngine.currentFloor][GameEngine.currentRoom][0];

    GameEngine.selectFont(1);

    int lineHeight = GameEngine.font.height + 1;

    // Four rows below a 20-pixel top, plus one condition row on room types 1 and 2.
    int boxHeight = 20 + (lineHeight * 4);

    if ((roomType == 1) || (roomType == 2)) {
      boxHeight += lineHeight;
    }

    if (GameEngine.testBit(objectType, GameEngine.treatmentKindMask)) {
      shownLevel = Stats.tiers[objectType] + 1;
    }

    drawFrame(12, 10, 98, boxHeight);

    BitmapFont.alignment = 1;

    GameScreen.textBuffer.setLength(0);
    GameScreen.textBuffer.append(
        GameEngine.labels[179][0]);
    GameScreen.textBuffer.append(":");

    if (roomType == 1) {
      GameScreen.textBuffer.append(
          GameEngine.labels[193][level]);
    }

    GameScreen.textBuffer.append(
        GameEngine.labels[Stats.nameIds[objectType]][0]);

    GameScreen.drawText(GameEngine.font, 64, 20);
    int textY = 20 + lineHeight;

    if ((roomType == 1) || (roomType == 2)) {
      GameScreen.textBuffer.setLength(0);
      GameScreen.textBuffer.append(
          GameEngine.labels[188][0]);
      GameScreen.textBuffer.append(":");
      // Multiplying by 100 and dividing by 100 yields the stored condition unchanged, shown with a
      // percent sign.
      GameScreen.textBuffer.append(
          (GameEngine.roomObjects[GameEngine.currentFloor][GameEngine.currentRoom][
          1 + base] * 100) /
          100);
      GameScreen.textBuffer.append('%');

      GameScreen.drawText(GameEngine.font, 64, textY);
      textY += lineHeight;
    }

    GameScreen.textBuffer.setLength(0);
    GameScreen.textBuffer.append(GameEngine.labels[27][0]);
    GameScreen.textBuffer.append(":");

    // Label 59 is the default; 181 applies when the condition is gone and all three seats are free;
    // 180 overrides both when offset 11 isn't -1.
    int statusLabel = 59;
    if ((roomType == 1) || (roomType == 2)) {
      if (GameEngine.roomObjects[GameEngine.currentFloor][GameEngine.currentRoom][
          1 + base] <= 0) {
        statusLabel = 181;

        for (int seat = 8; seat < 11; seat++) {
          if (GameEngine.roomObjects[GameEngine.currentFloor][GameEngine.currentRoom][
              seat + base] != -1) {
            statusLabel = 59;
          }
        }
      }
    }
    if (GameEngine.roomObjects[GameEngine.currentFloor][GameEngine.currentRoom][
        11 + base] != -1) {
      statusLabel = 180;
    }
    GameScreen.textBuffer.append(GameEngine.labels[statusLabel][0]);

    GameScreen.drawText(GameEngine.font, 64, textY);
    textY += lineHeight;

    GameScreen.textBuffer.setLength(0);
    GameScreen.textBuffer.append(
        GameEngine.labels[139][0]);
    GameScreen.textBuffer.append(":");
    GameScreen.textBuffer.append(shownLevel);

    GameScreen.drawText(GameEngine.font, 64, textY);
    textY += lineHeight;

    GameScreen.textBuffer.setLength(0);
    GameScreen.textBuffer.append(
        GameEngine.labels[175][0]);
    GameScreen.textBuffer.append(":");
    GameScreen.textBuffer.append(GameEngine.currencySign);
    GameScreen.textBuffer.append(price);

    GameScreen.drawText(GameEngine.font, 64, textY);

    GameEngine.showButtonBar(5, -1);
    // The panel stays open until this key mask is pressed, which switches to state 0.
    if (GameEngine.hasKeyFlag(65584)) {
      GameEngine.changeState(0);
    }

  }

/*
 * Builds and presents hospital state for a 128 by 128 pixel view, reading and writing the shared
 * static tables in GameEngine and drawing through GameScreen. generateCandidate fills one
 * randomized candidate record in GameEngine.hireCandidates, and drawPatient turns a patient's row
 * into a packed animation code for drawing. loadMapData reads map dimensions and then works out the
 * scroll window; it always ends by calling setScrollOffset, so the saved scroll position matches
 * the new map. The other methods load dictionaries, swap image sets by game state, train a staff
 * member and the partner with event logging, draw the HUD header and set the viewport.
 */


    /**
     * Fills row GameEngine.hireCandidates[role][slot] with freshly drawn values. It sets the name
     * pair in fields 1 and 2, fields 3 to 6, a packed sprite code in candidateSprites, up to two
     * traits in fields 15 and 16, fields 13 and 14 from those picks, and an option list in fields
     * 17 to 21. Other slots of the same role are read to keep codes distinct, so they must already
     * hold -1 in field 1 when empty.
     */
    static void generateCandidate(int role, int slot) {
        int trait = 0, j = 0, usedGroups = 0;
        int variant = -1;
        int reroll = 0;
        int[] groupBits = new int[20];

        int temp;
        int surname = 0;
        // Redraws while GameEngine.isNameTaken finds the pair in use, so at least one free pair
        // must exist. Roles 0 and 4 to 6 draw the first name from the 41..76 band and the rest from
        // 0..40, while the surname is taken modulo 84.
        do {
            int startValue = 0;
            int endValue = 40;

            if (role == 0 || (role >= 4 && role <= 6)) {
                startValue = 41;
                endValue = 76;
            }
            temp = GameEngine.randomInRange(startValue, endValue);
            surname = GameScreen.abs(GameScreen.nextRandom()) % 84;
        } while (GameEngine.isNameTaken(temp, surname));

        GameEngine.hireCandidates[role][slot][1] = temp;
        GameEngine.hireCandidates[role][slot][2] = surname;

        // Field 4 records which band field 1 came from, so it is 1 for roles 0 and 4 to 6 and 0
        // for the rest.
        if (GameEngine.hireCandidates[role][slot][1] >= 41) {
            GameEngine.hireCandidates[role][slot][4] = 1;
        } else {
            GameEngine.hireCandidates[role][slot][4] = 0;
        }
        // Field 3 is drawn inside roleProfiles[role][0..1] and field 5 copies
        // roleProfiles[role][2].
        GameEngine.hireCandidates[role][slot][3] = GameEngine.randomInRange(GameEngine.roleProfiles[role][0], GameEngine.roleProfiles[role][1]);
        GameEngine.hireCandidates[role][slot][5] = GameEngine.roleProfiles[role][2];
        GameEngine.hireCandidates[role][slot][12] = 0;

        // A sprite code packs a sprite set shifted left by 7 or 8 plus variant plus one, and -1
        // means none. For example, if variant is 0, role 1 gets 2*256+0+1 = 513.
        GameEngine.candidateSprites[role][slot] = -1;
        if (role == 1) {
            variant = GameEngine.randomInRange(0, 0);
            GameEngine.candidateSprites[role][slot] = (2 << 8) + variant + 1;
        }
        if (role == 2) {
            variant = GameEngine.randomInRange(0, 0);
            GameEngine.candidateSprites[role][slot] = (6 << 8) + variant + 1;
        }
        // Roles 1 and 2 already set variant, so this loop serves every other role. For
        // example, role 0 with variant 4 gets 7*128+4+1 = 901.
        if (variant == -1) {
            reroll = 1;
            while (reroll == 1) {
                if (role >= 7 && role <= 8) {
                    variant = GameEngine.randomInRange(0, 7);
                    GameEngine.candidateSprites[role][slot] = (1 << 8) + variant + 1;
                } else if (role == 0) {
                    variant = GameEngine.randomInRange(0, 9);
                    GameEngine.candidateSprites[role][slot] = (7 << 7) + variant + 1;
                } else if (role == 3) {
                    variant = GameEngine.randomInRange(0, 0);
                    GameEngine.candidateSprites[role][slot] = (9 << 7) + variant + 1;
                } else if (role == 9) {
                    variant = GameEngine.randomInRange(0, 7);
                    GameEngine.candidateSprites[role][slot] = (3 << 8) + variant + 1;
                } else {
                    variant = GameEngine.randomInRange(0, 9);
                    GameEngine.candidateSprites[role][slot] = (1 << 7) + variant + 1;
                }

                reroll = 0;

                // Role 3 skips the duplicate check, and with reroll already 0 this continue leaves
                // the loop.
                if (role == 3) continue;

                // roll again while another occupied slot already uses this value
                for (j = 0; j < 3; ++j) {
                    // Only the three slots 0 to 2 are compared, and a slot counts as occupied when
                    // its field 1 is not -1.
                    if (j != slot && GameEngine.hireCandidates[role][j][1] != -1) {
                        if (GameEngine.candidateSprites[role][j] == GameEngine.candidateSprites[role][slot]) {
                            reroll = 1;
                        }
                    }
                }
            }
        }
        GameEngine.hireCandidates[role][slot][15] = -1;
        // temp is reused here as the number of traits to pick. Picks go to field 45+l-30, which
        // is 15+l, so at most fields 15 and 16 are used.
        temp = GameEngine.randomInRange(1, 1);

        int tier = 0;
        int usedMask = 0;

        // tier ends as the last threshold index that totalScore reaches, or 0 if none is
        // reached. It indexes the three-entry traitGroupCounts, so traitTierScores must not be
        // longer than three.
        for (j = 0; j < GameEngine.traitTierScores.length; ++j) {
            if (GameEngine.totalScore >= GameEngine.traitTierScores[j]) {
                tier = j;
            }
        }
        int groupCount = traitGroupCounts[tier];
        for (j = 0; j < 20; ++j) {
            groupBits[j] = 0;
        }
        // usedTraitGroups gets the zeroed groupBits array, and its return value seeds the group
        // mask that each pick is tested against.
        usedGroups = usedTraitGroups(groupBits);

        for (int pick = 0; pick < temp; ++pick) {
            boolean allTaken = false;
            // Keeps only the low groupCount bits of the mask. With 12 groups the full mask
            // is 4095, and allTaken is set only when every one of those groups is marked.
            usedMask = (1 << groupCount) - 1;
            usedMask &= usedGroups;

            if (usedMask == (1 << groupCount) - 1) {
                allTaken = true;
            }

            // allFull is true only when every groupBits entry in range equals 7, that is, all three
            // of its low bits are set.
            boolean allFull = true;
            for (j = 0; j < groupCount; ++j) {
                if (groupBits[j] != 7) {
                    allFull = false;
                }
            }

            // a "continue retry" discards the current pick and draws again
            retry:
            while (true) {
                trait = -1;
                while (trait == -1) {
                    // In this tutorial state, role 1 draws from 0..2 instead. It redraws while
                    // group 0 is not full and that bit is already set; otherwise continue ends the
                    // inner loop because trait is no longer -1.
                    if (GameEngine.tutorialActive && GameEngine.hiredRole1 == 0 && role == 1) {
                        int tutorialPlace = GameEngine.randomInRange(0, 2);
                        trait = tutorialPlace;
                        if ((groupBits[0] & 7) != 7 && (groupBits[0] & (1 << tutorialPlace)) != 0) {
                            continue retry;
                        }
                        continue;
                    }
                    // A candidate is rejected when its group is already used while free groups
                    // remain. Once every group is used, it is rejected only if its bit inside the
                    // group is set and some group still has free bits.
                    int place = traitBit(trait = randomTrait(groupCount));
                    int group = traitGroup(trait);
                    if (!allTaken && (usedGroups & (1 << group)) != 0) {
                        trait = -1;
                    } else if (allTaken && !allFull && (groupBits[group] & (1 << place)) != 0) {
                        trait = -1;
                    }

                    // In the same tutorial state, roles other than 1 may never take group 0, so the
                    // whole pick restarts.
                    if (GameEngine.tutorialActive && GameEngine.hiredRole1 == 0 && role != 1 && group == 0) {
                        continue retry;
                    }
                }
                // Stores the accepted pick and merges it into the mask and groupBits before the
                // next pick, so later picks avoid it.
                GameEngine.hireCandidates[role][slot][45 + pick - 30] = trait;
                usedGroups = addTraitGroup(usedGroups, groupBits, trait);
                break;
            }
        }
        // Unused pick fields up to field 16 are set to -1.
        for (int pick = temp; pick < 2; ++pick) {
            GameEngine.hireCandidates[role][slot][45 + pick - 30] = -1;
        }
        // Fields 13 and 14 are derived from the finished row starting at offset 30, so they must
        // be computed after the picks are stored.
        temp = pickProblem(GameEngine.hireCandidates[role][slot], 30);
        GameEngine.hireCandidates[role][slot][14] = problemDelay(temp);
        GameEngine.hireCandidates[role][slot][13] = temp;
        // Clears fields 17 to 21, which hold up to five options.
        for (int option = 0; option < 5; ++option) {
            GameEngine.hireCandidates[role][slot][47 + option - 30] = -1;
        }
        if (role >= 4) {
            int optionCount = 0;
            variant = -1;
            for (int l = 0; l < GameEngine.roleEquipment[role].length; ++l) {
                // An option is listed when its flag bit is in the owned or unlocked set. Matches
                // are packed from field 17 upward in table order, and variant keeps the first
                // match.
                if (GameEngine.testBit(1 << GameEngine.roleEquipment[role][l], GameEngine.ownedFlags | GameEngine.unlockedFlags)) {
                    if (variant == -1) {
                        variant = GameEngine.roleEquipment[role][l];
                    }
                    GameEngine.hireCandidates[role][slot][47 + optionCount - 30] = GameEngine.roleEquipment[role][l];
                    ++optionCount;
                }
            }

            // With no match, variant is still -1, so field 17 stays -1.
            if (optionCount == 0) {
                GameEngine.hireCandidates[role][slot][17] = variant;
            }
        }
        GameEngine.hireCandidates[role][slot][6] = GameEngine.randomInRange(0, 4);
    }

    /**
     * Works out a packed animation code in patients[patient][25] as (animSet << 7) + anim + 1,
     * draws the patient and any celebrity entry attached to it, then restores field 25 to its value
     * on entry on every path.
     */
    private static void drawPatient(int patient) {
        int floor = GameEngine.patients[patient][0];
        int room = GameEngine.patients[patient][1];

        int entryAnim = GameEngine.patients[patient][25];
        int illness = GameEngine.patients[patient][21];

        GameEngine.patients[patient][8] = 0;
        // illnessAnims maps the patient's illness in field 21 to a base animation, and -1 leaves
        // field 25 unchanged. Field 40 set to 1 forces animation 67.
        int anim = GameEngine.illnessAnims[illness];

        if (GameEngine.patients[patient][40] == 1) {
            anim = 67;
        }
        if (anim != -1) {
            boolean linked = false;

            if (GameEngine.patients[patient][38] != 1) {
                int slot;

                // Each roomObjects entry is 12 ints wide. Field 11 of an entry is an offset within
                // the entry, and the patient counts as linked when that position holds this index
                // and entry field 5 is 1.
                if (GameEngine.patients[patient][5] == 9 && (slot = GameEngine.patients[patient][7]) != -1) {
                    int slotOffset = GameEngine.roomObjects[floor][room][(slot * 12) + 11];
                    if (slotOffset != -1 && GameEngine.roomObjects[floor][room][(slot * 12) + slotOffset] == patient
                            && GameEngine.roomObjects[floor][room][(slot * 12) + 5] == 1) {
                        linked = true;
                    }
                }
            } else {
                linked = true;
            }

            // Unlinked patients other than 63 and 65 use set 3, or set 5 when field 44 is 1. In
            // state 9, listed animations move to set 13: for example, 17 becomes 77, giving
            // 13*128+77+1 = 1742, or 1743 when patientLooks marks the illness.
            if (!linked) {
                if (anim != 65 && anim != 63) {
                    int animSet = 3;

                    if (GameEngine.patients[patient][44] == 1) {
                        animSet = 5;
                    }
                    if (GameEngine.patients[patient][5] == 9) {
                        if (anim == 17) {
                            animSet = 13;
                            anim = 77;
                        }
                        if (anim == 53) {
                            animSet = 13;
                            anim = 79;
                        }
                        if (anim == 29) {
                            animSet = 13;
                            anim = 69;
                        }
                        if (anim == 55) {
                            animSet = 13;
                            anim = 71;
                        }
                        if (anim == 59) {
                            animSet = 13;
                            anim = 73;
                        }
                        if (anim == 35) {
                            animSet = 13;
                            anim = 75;
                        }
                        if (anim == 67) {
                            animSet = 13;
                            anim = 81;
                        }
                        if (animSet == 13 && GameEngine.patientLooks[illness][0] == 1) {
                            ++anim;
                        }
                    }
                    GameEngine.patients[patient][25] = (animSet << 7) + anim + 1;
                }
            } else if (anim == 65 || anim == 63) {
                GameEngine.patients[patient][25] = 384;
                if (GameEngine.patients[patient][44] == 1) {
                    GameEngine.patients[patient][25] = 640;
                }
                GameEngine.patients[patient][25] += ++anim;
            }
        }
        // Drawing happens only while field 36 is 0.
        if (GameEngine.patients[patient][36] == 0) {
            if (GameEngine.patients[patient][40] == 1 && GameEngine.patients[patient][41] == 1) {
                int celebrityEntry = -1;
                // Takes the first celebrity entry whose field 4 is 0 and whose field 5 points at
                // this patient.
                for (int entry = 0; entry < GameEngine.celebrityEntryCount; ++entry) {
                    if (GameEngine.celebrityEntries[entry][4] == 0 && GameEngine.celebrityEntries[entry][5] == patient) {
                        celebrityEntry = entry;
                        break;
                    }
                }
                if (celebrityEntry != -1) {
                    // Fields 25, 9, 3 and 4 are borrowed to draw code 397 at the celebrity entry's
                    // position and frame, then put back so the patient's own draw below uses its
                    // real values.
                    int savedAnim = GameEngine.patients[patient][25];
                    int savedFrame = GameEngine.patients[patient][9];
                    int savedX = GameEngine.patients[patient][3];
                    int savedY = GameEngine.patients[patient][4];

                    GameEngine.patients[patient][25] = 397;
                    GameEngine.patients[patient][9] = GameEngine.celebrityEntries[celebrityEntry][6];
                    GameEngine.patients[patient][3] = GameEngine.celebrityEntries[celebrityEntry][0];
                    GameEngine.patients[patient][4] = GameEngine.celebrityEntries[celebrityEntry][1];

                    drawEntity(GameEngine.patients[patient], 16, 32, 16, 32, 1, -1, 2, false);

                    GameEngine.patients[patient][25] = savedAnim;
                    GameEngine.patients[patient][9] = savedFrame;
                    GameEngine.patients[patient][3] = savedX;
                    GameEngine.patients[patient][4] = savedY;
                }
            }

            int groupSize = 1;

            // In rooms of type 0 patients at one object form a group: the owner's field 30 counts
            // it and is drawn above the owner when over 1, and a follower (field 31 names its
            // owner, not -1) is not drawn here at all.
            if (GameEngine.rooms[floor][room][0] == 0) {
                groupSize = GameEngine.patients[patient][30];
                if (GameEngine.patients[patient][31] != -1) {
                    GameEngine.patients[patient][25] = entryAnim;
                    return;
                }
            }
            // This test reads the current room (currentFloor, currentRoom) rather than the
            // patient's floor and room. It skips drawing when the patient's object there is of an
            // animated kind, its state (field 5) is 2 and the patient's field 5 is nonzero.
            int slot = GameEngine.patients[patient][7];
            if (slot != -1
                    && GameEngine.testBit(GameEngine.roomObjects[GameEngine.currentFloor][GameEngine.currentRoom][(slot * 12) + 0], GameEngine.animatedKindMask)
                    && GameEngine.roomObjects[GameEngine.currentFloor][GameEngine.currentRoom][(slot * 12) + 5] == 2
                    && GameEngine.patients[patient][5] != 0) {
                GameEngine.patients[patient][25] = entryAnim;
                return;
            }

            // Field 8 was zeroed at the start, so savedRow is 0. Patients in state 9 whose illness
            // has 0 in treatmentRules[illness][1] are drawn with field 8 set to 7 for this call
            // only.
            int savedRow = GameEngine.patients[patient][8];

            if (GameEngine.patients[patient][5] == 9 && GameEngine.treatmentRules[GameEngine.patients[patient][21]][1] == 0) {
                GameEngine.patients[patient][8] = 7;
            }

            drawEntity(GameEngine.patients[patient], 16, 32, 16, 32, groupSize, -1, 2, true);
            GameEngine.patients[patient][8] = savedRow;
        }
        GameEngine.patients[patient][25] = entryAnim;
    }

    /**
     * Sets mapWidth and mapHeight, from roomLayouts for map 8 or otherwise from the first two bytes
     * of the named .map resource. It then centers the map in the 128 pixel view and derives the
     * scroll limits. When map 8 is not given and mapCells is null, the previous dimensions are
     * kept.
     */
    private static void loadMapData(int roomType, int[] mapCells) {

        if (roomType == 8) {
            GameEngine.mapWidth = GameEngine.roomLayouts[roomType][6];
            GameEngine.mapHeight = GameEngine.roomLayouts[roomType][7];
        } else {
            if (mapCells != null) {
                byte[] data = new byte[mapCells.length];
                String[] filenames = {"/ax", "/ay", "/az", "/bb", "/ba", "/bc", "/130x130_LowEnd/tileset/maintenance", "/130x130_LowEnd/tileset/bathroom", null};

                // The amount read is set by the length of mapCells, so the caller must size it for
                // the whole file.
                GameScreen.readResource(filenames[roomType] + ".map", data);

                // bytes are stored unsigned
                for (int n = 0; n < data.length; ++n) {
                    mapCells[n] = data[n];
                    if (mapCells[n] < 0) {
                        mapCells[n] += 256;
                    }
                }
                GameEngine.mapWidth = mapCells[0];
                GameEngine.mapHeight = mapCells[1];
            }
        }
        GameEngine.camX = 0;
        GameEngine.camY = 0;
        // A negative offset means the map is wider than the view. For example, width 6 gives
        // (128-96)>>1 = 16 pixels of margin, and width 11 gives -24.
        GameEngine.mapOffsetX = (128 - (GameEngine.mapWidth * 16)) >> 1;
        GameEngine.mapOffsetY = 0 + ((128 - (GameEngine.mapHeight * 16)) >> 1);

        GameEngine.viewColumns = GameEngine.mapWidth;

        if (GameEngine.mapOffsetX < 0) {
            int oldOffset = GameEngine.mapOffsetX;
            // Keeps only the part of the offset below one tile and moves whole tiles into
            // camX. For width 11, -24 becomes -8 and camX gains (-8+24)/16 = 1. Every
            // map except map 0 then drops back to offset 0 and column 0.
            GameEngine.mapOffsetX = -(-GameEngine.mapOffsetX % 16);
            GameEngine.camX += (GameEngine.mapOffsetX - oldOffset) / 16;
            if (roomType != 0) {
                GameEngine.mapOffsetX = 0;
                GameEngine.camX = 0;
            }

            // Counts the columns that cover the view, adding one when a partial tile is left. For
            // width 11 on map 0, (128+8)/16 = 8, and -8+128 = 120 leaves a gap, so the count
            // becomes 9.
            GameEngine.viewColumns = (128 - GameEngine.mapOffsetX) / 16;
            if ((GameEngine.mapOffsetX + (GameEngine.viewColumns * 16)) < 128) {
                GameEngine.viewColumns++;
            }
        }
        GameEngine.viewRows = GameEngine.mapHeight;

        // Rows follow the same rule as columns, but no map resets the row offset.
        if (GameEngine.mapOffsetY < 0) {
            int oldRowOffset = GameEngine.mapOffsetY;
            GameEngine.mapOffsetY = -(-GameEngine.mapOffsetY % 16);
            GameEngine.camY += (GameEngine.mapOffsetY - oldRowOffset) / 16;
            GameEngine.viewRows = (128 - GameEngine.mapOffsetY) / 16;

            if ((GameEngine.mapOffsetY + (GameEngine.viewRows * 16)) < 128) {
                GameEngine.viewRows++;
            }
        }
        GameEngine.cursorDx = 0;
        GameEngine.cursorDy = 0;

        GameEngine.cursorCol = GameEngine.camX + (GameEngine.viewColumns >> 1);
        GameEngine.cursorRow = GameEngine.camY + (GameEngine.viewRows >> 1);

        int paddedWidth = (2 + GameEngine.mapWidth) * 16;

        // A map whose width plus two tiles exceeds 128 pixels, which means 7 or more tiles,
        // scrolls with step 1 between clampMin and clampMax. For width 10 on map 1, cursorCol 4
        // gives clampMin 4 and clampMax 10-8+4+1 = 7.
        if (128 < paddedWidth) {
            GameEngine.clampMin = GameEngine.cursorCol - GameEngine.camX;

            if ((128 < ((GameEngine.mapWidth - 1) * 16)) && (GameEngine.mapWidth & 1) == 1) {
                if (GameEngine.mapOffsetX < 0) {
                    --GameEngine.clampMin;
                }
            }

            GameEngine.clampMax = GameEngine.mapWidth - (GameEngine.camX + GameEngine.viewColumns) + GameEngine.cursorCol;

            if ((GameEngine.viewColumns * 16) > 128) {
                ++GameEngine.clampMax;
            }

            if (128 < (GameEngine.mapWidth - 1) * 16) {
                ++GameEngine.clampMax;
            }
            GameEngine.extraColumns = 1;
        } else {
            // Narrower maps pin both limits to the center column, and extraColumns is set to 50.
            GameEngine.clampMin = GameEngine.cursorCol;
            GameEngine.clampMax = GameEngine.cursorCol;
            GameEngine.camX = 0;
            GameEngine.extraColumns = 50;
        }
        int paddedHeight = (2 + GameEngine.mapHeight) * 16;

        // Vertical limits follow the same steps, except that rowClampMin also drops by one and
        // rowClampMax also rises by one.
        if (128 < paddedHeight) {
            GameEngine.rowClampMin = GameEngine.cursorRow - GameEngine.camY;

            if ((128 < ((GameEngine.mapHeight - 1) * 16)) && ((GameEngine.mapHeight & 1) == 1)) {
                if (GameEngine.mapOffsetY < 0) {
                    --GameEngine.rowClampMin;
                }
            }
            GameEngine.rowClampMax = GameEngine.mapHeight - (GameEngine.camY + GameEngine.viewRows) + GameEngine.cursorRow;

            if ((GameEngine.viewRows * 16) > 128) {
                ++GameEngine.rowClampMax;
            }
            --GameEngine.rowClampMin;

            if (128 < ((GameEngine.mapHeight - 1) * 16)) {
                ++GameEngine.rowClampMax;
            }
            ++GameEngine.rowClampMax;
            GameEngine.extraRows = 1;
        } else {
            GameEngine.rowClampMin = GameEngine.cursorRow;
            GameEngine.rowClampMax = GameEngine.cursorRow;
            GameEngine.camY = 0;
            GameEngine.extraRows = 50;
        }

        GameEngine.cursorViewColumn = GameEngine.cursorCol - GameEngine.camX;
        setScrollOffset(GameEngine.camX, GameEngine.camY, true);
    }

    /**
     * Stores the column as both current and saved. The row is updated and saved only when scroll
     * is true.
     */
    static void setScrollOffset(int x, int y, boolean scroll) {
        GameEngine.camX = x;

        GameEngine.savedCamX = GameEngine.camX;
        if (scroll) {
            GameEngine.camY = y;
            GameEngine.savedCamY = GameEngine.camY;
        }
    }

    static void loadDictionaries() {
        System.out.println("loading Dictionaries");

        // Both dictionaries are picked by locale suffix, and entry [0][1] of the text dictionary
        // gets " 1.0.0" appended.
        GameEngine.labels = loadDictionary(GameEngine.labels, "/aa." + GameEngine.languageCode);
        GameEngine.helpText = loadDictionary(GameEngine.helpText, "/ac." + GameEngine.languageCode);
        GameEngine.messages = loadDictionary(GameEngine.messages, "/ab." + GameEngine.languageCode);
        GameEngine.helpText[0][1] = GameEngine.helpText[0][1] + " 1.0.0";

        System.out.println("main text loaded");

        // Row 3 of the text dictionary is replaced by 100 null entries, discarding whatever was
        // loaded there, so the file must yield at least four rows.
        GameEngine.helpText[3] = new String[100];

        // Appending the array itself prints its identity, not its contents.
        System.out.println("#############. DisplayText: " + GameEngine.helpText + "," + GameEngine.helpText.length);
        System.out.println("all dictionaries Loaded");

        loadGmgData();
    }

    /**
     * Swaps image and dictionary resources for the given game state. States 140 and 14 are ignored,
     * and nothing happens unless bit value 2 of loadedGroups is set.
     */
    static void swapStateResources(int state) {
        if (state != 140) {
            if (state == 14) {
                return;
            }
        } else {
            return;
        }

        if ((GameEngine.loadedGroups & 2) == 0) {
            return;
        }

        if ((state < 80) || (state >= 100)) {
            // States 30..159 outside 80..99 undo the extra mode, but only while the extra
            // dictionary is loaded. They drop it and images 5 and 12, reload frames 2 to 4, then
            // rebuild the current room from its room type.
            if ((state >= 30) && (state < 160) && (GameEngine.messages != null)) {
                int roomType = GameEngine.rooms[GameEngine.currentFloor][GameEngine.currentRoom][0];
                GameEngine.messages = clearTable(GameEngine.messages);
                GameEngine.textureBlocks[0][5] = GameScreen.unloadTexture(GameEngine.textureBlocks[0][5]);
                GameEngine.textureBlocks[0][12] = GameScreen.unloadTexture(GameEngine.textureBlocks[0][12]);
                System.gc();
                GameEngine.cacheImage(0, 2, "/bi");
                GameEngine.cacheImage(0, 3, "/bg");
                GameEngine.cacheImage(0, 4, "/bh");
                GameEngine.releaseBuffers();
                GameEngine.loadRoom(roomType, GameEngine.currentFloor, GameEngine.currentRoom);
            }
            return;
        }

        // The extra dictionary loads once, after freeing buffers and images 2 to 4 for room. Any
        // exception is swallowed, which can leave it null.
        if (GameEngine.messages == null) {
            try {
                GameEngine.releaseBuffers();
                GameEngine.textureBlocks[0][2] = GameScreen.unloadTexture(GameEngine.textureBlocks[0][2]);
                GameEngine.textureBlocks[0][3] = GameScreen.unloadTexture(GameEngine.textureBlocks[0][3]);
                GameEngine.textureBlocks[0][4] = GameScreen.unloadTexture(GameEngine.textureBlocks[0][4]);
                GameEngine.messages = loadDictionary(GameEngine.messages, "/ab." + GameEngine.languageCode);
            } catch (Exception ignored) {
            }
        }
        // Images 5 and 12 are never held together: loading one frees the other.
        if ((state == 84) || (state == 34) || (state == 83)) {
            GameEngine.textureBlocks[0][5] = GameScreen.unloadTexture(GameEngine.textureBlocks[0][5]);
            GameEngine.cacheImage(0, 12, "/be");
        } else {
            GameEngine.textureBlocks[0][12] = GameScreen.unloadTexture(GameEngine.textureBlocks[0][12]);
            GameEngine.cacheImage(0, 5, "/bn");
        }
        if ((state == 82) || (state == 89)) {
            GameEngine.cacheImage(0, 3, "/bg");
            GameEngine.cacheImage(0, 4, "/bh");
        }
        if ((state == 87) || (state == 90)) {
            GameEngine.cacheImage(0, 2, "/bi");
            GameEngine.cacheImage(0, 14, "/bj");
        }
        return;
    }

    /**
     * Trains the selected staff member at the skill tier under the cursor (chosen on the skill
     * levels page), together with its partner. It checks cost first, then raises the tier in field
     * 69, copies the delay and tier to the partner and logs events gated by flag bits. trainingsStarted
     * rises even when no partner is found.
     */
    static void trainSelectedStaff() {
        int partner = GameEngine.getLinkedIndex(GameEngine.selectedItem);

        ++GameEngine.trainingsStarted;

        if (partner < 0) return;

        int moraleBefore = GameEngine.staffRecords[GameEngine.selectedItem][38];

        // A tier reached below the chosen one, or a delay still running in field 68, blocks the
        // step. The block is only logged, with code 7 for a low tier or 3 for a running delay, and
        // both members get their pair fields reset.
        if ((GameEngine.staffRecords[GameEngine.selectedItem][69] < GameEngine.cursor) || (GameEngine.staffRecords[GameEngine.selectedItem][68] > 0)) {
            if (GameEngine.canSendMessage(16384)) {
                GameEngine.messageData[GameEngine.messageDataLength++] = GameEngine.staffRecords[partner][31];
                GameEngine.messageData[GameEngine.messageDataLength++] = GameEngine.staffRecords[partner][32];
                GameEngine.messageData[GameEngine.messageDataLength++] = GameEngine.staffRecords[GameEngine.selectedItem][31];
                GameEngine.messageData[GameEngine.messageDataLength++] = GameEngine.staffRecords[GameEngine.selectedItem][32];
                GameEngine.messageData[GameEngine.messageDataLength] = 3;

                if (GameEngine.staffRecords[GameEngine.selectedItem][69] < GameEngine.cursor) {
                    GameEngine.messageData[GameEngine.messageDataLength] = 7;
                }
                ++GameEngine.messageDataLength;

                resetPairFields(GameEngine.selectedItem);
                resetPairFields(partner);

                GameEngine.hasAlert = true;
                GameEngine.changeState(30);
                GameEngine.changeState(84);
            }
        } else {
            // Funds are checked only from tier 3 upward. Negative funds, or funds below the
            // level's credit limit, returns with no change, firing the events only when
            // queueMessage accepts the prompt.
            if (GameEngine.staffRecords[GameEngine.selectedItem][69] >= 3) {
                if (GameEngine.money < 0) {
                    if (GameEngine.queueMessage(2, true, false)) {
                        GameEngine.changeState(30);
                        GameEngine.changeState(84);
                    }
                    return;
                }
                if ((GameEngine.money - GameEngine.CREDIT_LIMITS[GameEngine.currentLevel]) < 0) {
                    if (GameEngine.queueMessage(114, true, false)) {
                        GameEngine.changeState(30);
                        GameEngine.changeState(84);
                    }
                    return;
                }
            }
            GameEngine.spendPoints(1);
            GameEngine.staffRecords[GameEngine.selectedItem][68] = GameEngine.bondStepDelays[GameEngine.cursor];
            GameEngine.addPairBond(GameEngine.selectedItem, GameEngine.bondStepGains[GameEngine.cursor]);
            updateStats(GameEngine.selectedItem);
            updateStats(partner);
            // Both gains are measured against the selected member's morale from before the step.
            // For example, a base of 20 raised to 26 and 23 gives gainSelected 6 and gainPartner 3.
            int gainSelected = GameEngine.staffRecords[GameEngine.selectedItem][38] - moraleBefore;
            int gainPartner = GameEngine.staffRecords[partner][38] - moraleBefore;
            // Only chosen tiers below 4 raise the tier reached.
            if (GameEngine.cursor < 4) {
                ++GameEngine.staffRecords[GameEngine.selectedItem][69];
            }
            GameEngine.staffRecords[partner][68] = GameEngine.staffRecords[GameEngine.selectedItem][68];
            GameEngine.staffRecords[partner][69] = GameEngine.staffRecords[GameEngine.selectedItem][69];
            // Reaching tier 4 pays a bonus and settles both members' problems. The six-entry log
            // and the 5000 points, counted both in the total and in pointsByKind[5], are applied
            // only when bit 131072 is set.
            if (GameEngine.staffRecords[GameEngine.selectedItem][69] >= 4) {
                GameEngine.addPoints(1000, 5);
                GameEngine.settleProblem(GameEngine.selectedItem);
                GameEngine.settleProblem(partner);
                GameEngine.spendPoints(3);
                if (GameEngine.canSendMessage(131072)) {
                    GameEngine.messageData[GameEngine.messageDataLength++] = GameEngine.staffRecords[partner][31];
                    GameEngine.messageData[GameEngine.messageDataLength++] = GameEngine.staffRecords[partner][32];
                    GameEngine.messageData[GameEngine.messageDataLength++] = GameEngine.staffRecords[GameEngine.selectedItem][31];
                    GameEngine.messageData[GameEngine.messageDataLength++] = GameEngine.staffRecords[GameEngine.selectedItem][32];
                    GameEngine.messageData[GameEngine.messageDataLength++] = gainPartner;
                    GameEngine.messageData[GameEngine.messageDataLength++] = gainSelected;
                    GameEngine.addScore(5000);
                    GameEngine.pointsByKind[5] += 5000;
                    GameEngine.tryTutorialStep(31);
                    GameEngine.hasAlert = true;
                    GameEngine.changeState(30);
                    GameEngine.changeState(84);
                }
                return;
            } else if (GameEngine.canSendMessage(65536)) {
                GameEngine.messageData[GameEngine.messageDataLength++] = GameEngine.staffRecords[partner][31];
                GameEngine.messageData[GameEngine.messageDataLength++] = GameEngine.staffRecords[partner][32];
                GameEngine.messageData[GameEngine.messageDataLength++] = GameEngine.staffRecords[GameEngine.selectedItem][31];
                GameEngine.messageData[GameEngine.messageDataLength++] = GameEngine.staffRecords[GameEngine.selectedItem][32];
                GameEngine.messageData[GameEngine.messageDataLength++] = gainPartner;
                GameEngine.messageData[GameEngine.messageDataLength++] = gainSelected;
                // clockHour only ever rises to 17 here and is never lowered.
                if (GameEngine.tryTutorialStep(31) && GameEngine.clockHour < 17) {
                    GameEngine.clockHour = 17;
                }
                GameEngine.changeState(30);
                GameEngine.changeState(84);
            }
        }
        return;
    }

    /**
     * Selects font 2, leaves the currency sign plus funds in GameScreen.textBuffer, draws the HUD
     * image, then draws one frame of a four-frame icon beside it.
     */
    static void drawHeader(boolean frozen) {

        GameEngine.selectFont(2);
        BitmapFont.alignment = 2;

        GameScreen.textBuffer.setLength(0);
        GameScreen.textBuffer.append(GameEngine.currencySign);

        GameScreen.textBuffer.append(GameEngine.money);

        GameScreen.drawText(GameEngine.font, 124, 1);

        int frame = 0;
        if (GameEngine.hasAlert && !frozen) {
            // The icon animates only while hasAlert is set and the game is not frozen. It changes
            // frame every 4 frames; for example, frameCount 13 gives (13 & 15) >> 2 = 3.
            frame = (GameScreen.frameCount & 0xF) >> 2;
        }

        // the image holds four frames side by side
        int iconW = GameEngine.textureBlocks[0][13].width >> 2;
        int iconH = GameEngine.textureBlocks[0][13].height;

        int x = 5;
        // The icon's top sits 6 pixels below the HUD image's originY.
        int y = 1 + (GameEngine.font.height + 5);

        GameScreen.drawTextureRegion(GameEngine.textureBlocks[0][13], x, y, iconW, iconH, iconW * frame, 0, 0);
        return;
    }

    /**
     * Sets the viewport to the full 128 by 128 area. When viewCamY is set or camOffset is nonzero,
     * the height becomes screenHeight - 98 + camOffset; for example, a 128 pixel screen with offset
     * 0 gives 30.
     */
    static void setRoomClip() {
        int x = 0;
        int y = 0;
        int width = 128;
        int height = 128;

        if (GameEngine.viewCamY != -1 || GameEngine.camOffset != 0) {
            height = GameScreen.screenHeight - 14 - 84 + GameEngine.camOffset;
        }

        GameScreen.setClipArea(x, y, width, height, 0, 0);
    }
/*
 * Renders one room of a tile map and keeps some of its staff records up to date. drawRoomTiles
 * clears the 128x128 screen and draws the room's tiles, and drawSprites then draws staff and
 * patients over them in depth order. drawStaff and drawEntity place each person's sprite, and
 * advanceAnimation moves its frame counters on. drawFloorPanel draws a panel of the current floor's
 * 32 rooms and showFinances draws the finances page and reads keys. moveToLitter and
 * assignRepair rewrite staff records in GameEngine, which is where all of this shared state
 * lives.
 */

	static void drawRoomTiles()
	{
		int originX = GameEngine.mapOffsetX;
		int originY = GameEngine.mapOffsetY;
		int firstCol = GameEngine.camX;

		// A negative camX means the view starts left of the map, so the origin moves right
		// 16 px per missing column: camX -2 adds 32 to originX and drawing starts at column 0.
		if (firstCol < 0)
		{
			originX -= firstCol * 16;
			firstCol = 0;
		}

		int firstRow = GameEngine.camY;

		if (firstRow < 0)
		{
			originY -= firstRow * 16;
			firstRow = 0;
		}

		int cols = GameEngine.viewColumns;
		int rows = GameEngine.viewRows;

		// Keeps the last drawn column inside the map: with mapWidth 10, extraColumns 0, firstCol 4
		// and cols 8, 12 >= 10, so cols becomes 10 - 1 - 4 = 5.
		if (cols + firstCol >= GameEngine.mapWidth + GameEngine.extraColumns)
		{
			cols = GameEngine.mapWidth + GameEngine.extraColumns - 1 - firstCol;
		}

		if (rows + firstRow >= GameEngine.mapHeight + GameEngine.extraRows)
		{
			rows = GameEngine.mapHeight + GameEngine.extraRows - 1 - firstRow;
		}

		GameScreen.fillRectClipped(0, 0, 128, 128, 0xFF000000);

		// Rooms of type 8 get only the black clear and no tiles.
		if (GameEngine.rooms[GameEngine.currentFloor][GameEngine.currentRoom][0] != 8)
		{
			drawTileLayer(GameEngine.roomMap, roomTileSets, originX, originY, firstCol, firstRow, cols, rows, 2, GameEngine.mapWidth);

			if (GameEngine.rooms[GameEngine.currentFloor][GameEngine.currentRoom][0] == 1 && GameEngine.rooms[GameEngine.currentFloor][GameEngine.currentRoom][1] > 0)
			{
				// The bar is drawn only for type 1 rooms with a positive count whose object 0 field
				// 5 equals 2.
				if (GameEngine.roomObjects[GameEngine.currentFloor][GameEngine.currentRoom][5] == 2)
				{
					int barColumn = 2 + GameEngine.getObjectField(0, 1);
					int barRow = 1 + GameEngine.getObjectField(0, 2);

					if (barColumn >= firstCol && barRow >= firstRow)
					{
						int frame = GameEngine.roomObjects[GameEngine.currentFloor][GameEngine.currentRoom][3];
						// The frame (object field 3) modulo the table length picks both the y
						// offset and the colour. An offset of -1 means no bar, and the bar starts 5
						// px into its tile.
						int barIndex = frame % Stats.barOffsets.length;
						int barYOffset = Stats.barOffsets[barIndex % Stats.barOffsets.length];

						if (barYOffset != -1)
						{
							int barXOffset = 0;
							barXOffset += 5 + (originX + (barColumn - firstCol) * 16);
							barYOffset += originY + (barRow - firstRow) * 16;
							GameScreen.fillRectClipped(barXOffset, barYOffset, 12, 1, Stats.barColors[barIndex]);
						}
					}
				}
			}
		}
	}

	// collects the visible staff and patients, sorts them by depth and draws them
	static void drawSprites()
	{
		int totalSprites = 0;
		int roomType = GameEngine.rooms[GameEngine.currentFloor][GameEngine.currentRoom][0];
		// Each row holds a kind (1 staff, 2 patient), an index and a depth key. There are 98 rows,
		// so at most 98 sprites can be collected.
		int[][] spriteDepths = new int[98][3];

		for (int staff = 0; staff < GameEngine.staffTotal; staff++)
		{
			// In type 8 rooms, staff show only while gameState is 151. Only columns inside the
			// scrolled view are kept.
			if (GameEngine.staffRecords[staff][0] == GameEngine.currentFloor &&
				GameEngine.staffRecords[staff][1] == GameEngine.currentRoom &&
				(roomType != 8 || GameEngine.gameState == 151) &&
				GameEngine.staffRecords[staff][3] >= GameEngine.camX &&
				GameEngine.staffRecords[staff][3] < GameEngine.camX + GameEngine.viewColumns)
			{
				spriteDepths[totalSprites][0] = 1;
				spriteDepths[totalSprites][1] = staff;
				// Depth key is the pixel y offset plus the tile row times 16. For example, row 3
				// with offset 4 gives 52.
				spriteDepths[totalSprites][2] = GameEngine.staffRecords[staff][18] + GameEngine.staffRecords[staff][4] * 16;
				totalSprites++;
			}
		}

		// Patients are never drawn in room 0 of floor 0.
		if (GameEngine.currentFloor != 0 || GameEngine.currentRoom != 0)
		{
			for (int patient = 0; patient < GameEngine.patientCount; patient++)
			{
				if (GameEngine.patients[patient][0] == GameEngine.currentFloor &&
					GameEngine.patients[patient][1] == GameEngine.currentRoom &&
					GameEngine.patients[patient][3] >= GameEngine.camX &&
					GameEngine.patients[patient][3] < GameEngine.camX + GameEngine.viewColumns)
				{
					spriteDepths[totalSprites][0] = 2;
					spriteDepths[totalSprites][1] = patient;
					spriteDepths[totalSprites][2] = GameEngine.patients[patient][18] + GameEngine.patients[patient][4] * 16;
					totalSprites++;
				}
			}
		}

		sortRows(spriteDepths, totalSprites, 2);

		for (int i = 0; i < totalSprites; i++)
		{
			if (spriteDepths[i][0] == 1)
			{
				drawStaff(spriteDepths[i][1]);
			}

			if (spriteDepths[i][0] == 2)
			{
				// Patients go through drawPatient, not drawEntity.
				drawPatient(spriteDepths[i][1]);
			}
		}
	}

	private static void drawStaff(int staff)
	{
		// Field 25 is the frame-set value drawEntity draws with. It is saved here and restored at
		// the end, so overrides made below last for this draw only.
		int action = GameEngine.staffRecords[staff][5];
		int mood = GameEngine.moraleRating(GameEngine.staffRecords[staff]);
		int savedAnim = GameEngine.staffRecords[staff][25];
		int slot;

		// role 8 staff at an object of type 0 switch to the frame set at 1408
		if (GameEngine.staffRecords[staff][21] == 8 && (action == 2 || action == 3) && (slot = GameEngine.staffRecords[staff][7]) != -1
			&& GameEngine.roomObjects[GameEngine.currentFloor][GameEngine.currentRoom][slot * 12] == 0)
		{
			// Keeps the low 7 bits of the frame, so a frame of 5 becomes 1413.
			GameEngine.staffRecords[staff][25] = 1408 + (GameEngine.staffRecords[staff][25] & 0x7f);
		}

		int celebrityEntry;

		// Role 3 staff with a celebrity entry also get frame 397 drawn at the entry's point. That
		// draw has no label and no animation step.
		if (GameEngine.staffRecords[staff][21] == 3 && (celebrityEntry = GameEngine.staffRecords[staff][6]) >= 0)
		{
			int savedFrame = GameEngine.staffRecords[staff][9];
			int savedX = GameEngine.staffRecords[staff][3];
			int savedY = GameEngine.staffRecords[staff][4];
			int savedOffsetX = GameEngine.staffRecords[staff][17];
			int savedOffsetY = GameEngine.staffRecords[staff][18];

			// draw the extra sprite at the entry's point, then restore the member's own values
			GameEngine.staffRecords[staff][25] = 397;
			GameEngine.staffRecords[staff][9] = GameEngine.celebrityEntries[celebrityEntry][6];
			GameEngine.staffRecords[staff][3] = GameEngine.celebrityEntries[celebrityEntry][0];
			GameEngine.staffRecords[staff][4] = GameEngine.celebrityEntries[celebrityEntry][1];
			GameEngine.staffRecords[staff][17] = GameEngine.celebrityEntries[celebrityEntry][2];
			GameEngine.staffRecords[staff][18] = GameEngine.celebrityEntries[celebrityEntry][3];
			drawEntity(GameEngine.staffRecords[staff], 16, 32, 16, 32, 1, -1, 2, false);
			GameEngine.staffRecords[staff][9] = savedFrame;
			GameEngine.staffRecords[staff][3] = savedX;
			GameEngine.staffRecords[staff][4] = savedY;
			GameEngine.staffRecords[staff][17] = savedOffsetX;
			GameEngine.staffRecords[staff][18] = savedOffsetY;
			GameEngine.staffRecords[staff][25] = savedAnim;
		}

		drawEntity(GameEngine.staffRecords[staff], 16, 32, 16, 32, 1, mood, 1, true);
		GameEngine.staffRecords[staff][25] = savedAnim;
	}

	/**
	 * Positions an entity by its tile column and row plus pixel offsets, skips it when off screen,
	 * and draws its frame bottom-centred at that point. It can then draw the group size (field 30,
	 * when groupSize is over 1) or a mood icon above it and advance its animation.
	 */
	private static void drawEntity(int[] entity, int width, int height, int frameWidth, int frameHeight, int groupSize, int mood, int animMode, boolean animate)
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

		// Screen x is the origin + 8 + (column - camX) * 16 + offset. With origin 0,
		// column 5, scroll 3 and offset 2, this gives 42.
		int baseX = GameEngine.mapOffsetX + 8 + (entity[3] - GameEngine.camX) * 16;
		int baseY = GameEngine.mapOffsetY + 16 + (entity[4] - GameEngine.camY) * 16;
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
				drawSprite(x - halfWidth, y - height, width, frameHeight, entity[25], entity[8], entity[9], frameFlag);

				if (groupSize > 1)
				{
					GameEngine.selectFont(1);
					BitmapFont.alignment = 1;
					GameScreen.textBuffer.setLength(0);
					GameScreen.textBuffer.append(entity[30]);
					GameScreen.drawText(GameEngine.font, x, y - height - GameEngine.font.height);
				}

				if (mood >= 0)
				{
					drawMoodIcon(1, 3, mood, x, y - height - 0);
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

		int kind = sprite[21];

		switch (sprite[5])
		{
			case 0:
			{
				int start = 1;
				int stop = 4;

				// In mode 2 the frame range comes from the animation script for the kind.
				// If script[0] is 6, frames run 1..5, or 0..5 for animations 104 and 47.
				if (mode == 2)
				{
					int anim = GameEngine.illnessAnims[kind];
					int[] script;

					if (anim == 104)
					{
						start = 0;
						script = SpriteAtlas.anim104Script;
					}
					else
					{
						start = (anim == 47) ? 0 : 1;
						script = SpriteAtlas.patientScripts[anim];
					}

					stop = script[0] - 1;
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
				if (kind != 4 && kind != 0)
				{
					boolean animates = false;

					if (sprite[5] == 19)
					{
						animates = true;
					}
					else
					{
						boolean inUse = false;
						int slot = sprite[7];

						// sprite[0] and sprite[1] are used as floor and room here. A status 2 or 3
						// sprite animates if its object's field 11 is set, or its kind is 1 or 2.
						if (slot != -1)
						{
							int base = slot * 12;
							int floor = sprite[0];
							int room = sprite[1];

							if (GameEngine.roomObjects[floor][room][base + 11] != -1)
							{
								inUse = true;
							}
						}

						if (kind == 1)
						{
							inUse = true;
						}

						if (kind == 2)
						{
							inUse = true;
						}

						animates = inUse;
					}

					if (animates)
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
				if (sprite[5] != 9 || GameEngine.treatmentRules[sprite[21]][1] != 0)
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
	static void drawFloorPanel(int yOffset)
	{
		int panelTop = yOffset + GameScreen.screenHeight - 14 - 84;
		int panelColor = (GameEngine.cursorRoom == -1) ? 0xFF000000 : 0xFFF8B934;
		int currentY = panelTop;
		// GameEngine.dirty is set here and cleared at the end, so every branch on it below runs
		// on each call.
		GameEngine.dirty = true;

		if (GameEngine.dirty)
		{
			GameScreen.setClipArea(0, 0, 240, GameScreen.screenHeight, 0, 0);
			fillClipped(0, currentY, 128, 84, 0xFF000000);
			fillClipped(0, currentY + 2, 128, 80, panelColor);
		}

		currentY += 84;

		int stripX = 0;
		int stripWidth = 0;

		if (GameEngine.cursorRoom >= 24)
		{
			stripWidth = 64;

			if (GameEngine.cursorRoom - 8 >= 4)
			{
				stripX = 64;
			}
		}

		// Because GameEngine.dirty is true here, the strip always spans the full 128 px.
		if (GameEngine.dirty)
		{
			stripX = 0;
			stripWidth = 128;
		}

		if (stripWidth > 0)
		{
			fillClipped(stripX, currentY, stripWidth, 14, 0xFF9CC5DE);
			currentY++;
			fillClipped(stripX, currentY, stripWidth, 12, 0xFFCDDEF6);
			fillClipped(stripX, currentY, stripWidth, 1, 0xFFE6FFFF);
		}

		int tileRegion = 17;
		int tileWidth = SpriteAtlas.regions[tileRegion][2];
		int tileHeight = SpriteAtlas.regions[tileRegion][3];
		// Centres the 8-by-4 grid: with tileWidth 14, the left edge is (128 - 112) / 2 = 8.
		int gridX = (128 - 8 * tileWidth) >> 1;
		int gridY = panelTop + ((84 - 4 * tileHeight) >> 1);
		int sheetX = SpriteAtlas.regions[tileRegion][0];
		int sheetTopY = SpriteAtlas.regions[tileRegion][1];
		int drawY = gridY;
		int room = 0;

		// 4 rows of 8 rooms of the current floor
		for (int row = 0; row < 4; row++)
		{
			int drawX = gridX;
			int sheetY = sheetTopY;

			// Odd rows take their art from the next row of the tile sheet.
			if ((row & 1) == 1)
			{
				sheetY += tileHeight;
			}

			for (int col = 0; col < 8; col++, room++, drawX += tileWidth)
			{
				if (room >= 32)
				{
					continue;
				}

				int roomType = GameEngine.rooms[GameEngine.currentFloor][room][0];
				int rating = -1;
				int tileColumn = roomTileColumns[roomType];
				boolean drawNow = GameEngine.dirty;

				if (GameEngine.rooms[GameEngine.currentFloor][room][1] > 0)
				{
					rating = GameEngine.computeRoomRating(GameEngine.currentFloor, room);
				}

				if (drawNow)
				{
					GameScreen.drawTextureRegion(GameEngine.textureBlocks[0][0], drawX, drawY, tileWidth, tileHeight, sheetX + tileColumn * tileWidth, sheetY, 0);

					if (rating != -1)
					{
						drawMoodIcon(0, 8, rating, drawX + (tileWidth >> 1), drawY + (tileHeight >> 1));
					}

					// The current room gets tile column 7 drawn over its own tile as a marker.
					if (room == GameEngine.currentRoom)
					{
						GameScreen.drawTextureRegion(GameEngine.textureBlocks[0][0], drawX, drawY, tileWidth, tileHeight, sheetX + 7 * tileWidth, sheetY, 0);
					}
				}

				// The hover marker is drawn only in gameState 30 and only when the panel is not
				// offset.
				if (room == GameEngine.cursorRoom && GameEngine.gameState == 30)
				{
					int centerX = drawX + (tileWidth >> 1);

					if (yOffset == 0)
					{
						drawArrow(3, 3, centerX, drawY);
					}
				}
			}

			drawY += tileHeight;
		}

		if (GameEngine.dirty)
		{
			GameEngine.selectFont(1);
			// Centres the text vertically in the 14 px strip.
			int textY = panelTop + 84 + ((14 - GameEngine.font.height) >> 1);

			if (GameEngine.gameState == 30 && GameEngine.cursorRoom != -1)
			{
				GameScreen.textBuffer.setLength(0);

				// Rooms with a positive count show their own name. The others show the text for
				// their room type.
				if (GameEngine.rooms[GameEngine.currentFloor][GameEngine.cursorRoom][1] > 0)
				{
					GameScreen.textBuffer.append(GameEngine.roomNames[GameEngine.currentFloor][GameEngine.cursorRoom]);
				}
				else
				{
					int roomType = GameEngine.rooms[GameEngine.currentFloor][GameEngine.cursorRoom][0];
					GameScreen.textBuffer.append(GameEngine.labels[GameEngine.roomTypeNames[roomType]][0]);
				}

				BitmapFont.alignment = 0;
				GameScreen.drawText(GameEngine.font, 10, textY);
			}
		}

		GameEngine.dirty = false;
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
	 * Moves to the first finance page, then recomputes the page count (reportPageCount) with
	 * addFinancePages before refreshing.
	 */
	static void initFinances()
	{
		GameEngine.pageIndex = 0;
		GameEngine.reportPageCount = GameEngine.addFinancePages(2, GameEngine.financePages, GameEngine.curesToday, false);
		GameEngine.resetState();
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
	static void showFinances()
	{
		int pageCount = GameEngine.reportPageCount;
		GameScreen.textBuffer.setLength(0);
		GameScreen.textBuffer.append(GameEngine.labels[178][0]);
		drawPageFrame(GameEngine.financePages, pageCount);
		int lineStartX = GameEngine.menuX + 14;
		int rowY = GameEngine.menuY + 55;
		BitmapFont.alignment = 0;

		if (GameEngine.pageIndex == 0)
		{
			GameScreen.textBuffer.setLength(0);
			GameScreen.textBuffer.append(GameEngine.labels[37][0]);
			GameScreen.textBuffer.append(": ");
			BitmapFont.alignment = 0;
			GameScreen.drawText(GameEngine.font, lineStartX, rowY);
			GameScreen.textBuffer.setLength(0);
			GameScreen.textBuffer.append(GameEngine.currencySign);
			GameScreen.textBuffer.append(GameEngine.money);

			if (GameEngine.money <= 0)
			{
				GameEngine.selectFont(1);
			}

			BitmapFont.alignment = 2;
			// The label is left-aligned at menuX + 14 and its value is right-aligned at menuX +
			// 116.
			GameScreen.drawText(GameEngine.font, GameEngine.menuX + 116, rowY);
			BitmapFont.alignment = 0;

			if (GameEngine.money <= 0)
			{
				GameEngine.selectFont(1);
			}

			rowY += 14;
			BitmapFont.alignment = 0;
			rowY = drawLines(GameEngine.messages[155], lineStartX, rowY, 14);
			GameScreen.textBuffer.setLength(0);
			GameScreen.textBuffer.append(GameEngine.currencySign);
			// Integer thousands: 25999 prints as 25K.
			GameScreen.textBuffer.append(GameEngine.levelScores[GameEngine.currentLevel] / 1000);
			GameScreen.textBuffer.append('K');
			BitmapFont.alignment = 2;
			GameScreen.drawText(GameEngine.font, GameEngine.menuX + 116, rowY);
			rowY += 14;
			GameScreen.textBuffer.setLength(0);
			GameScreen.textBuffer.append(GameEngine.messages[105][0]);
			GameScreen.textBuffer.append(": ");
			BitmapFont.alignment = 0;
			GameScreen.drawText(GameEngine.font, lineStartX, rowY);
			GameScreen.textBuffer.setLength(0);
			GameEngine.appendDateTime();
			BitmapFont.alignment = 2;
			GameScreen.drawText(GameEngine.font, GameEngine.menuX + 116, rowY);
			rowY += 14;
			GameEngine.drawLabel(106, GameEngine.totalPatients, lineStartX, rowY);
			rowY += 14;
			GameEngine.drawLabel(48, GameEngine.totalScore, lineStartX, rowY);
		}

		GameEngine.drawGraphPanel(lineStartX, rowY, GameEngine.financePages);

		// One key code moves the selection up and another moves it down, kept within
		// 0..pageCount - 1.
		if (GameEngine.hasKeyFlag(32772))
		{
			if (GameEngine.pageIndex > 0)
			{
				--GameEngine.pageIndex;
			}
		}
		else if (GameEngine.hasKeyFlag(131080))
		{
			if (GameEngine.pageIndex < pageCount - 1)
			{
				++GameEngine.pageIndex;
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
	 * Gives a janitor (role 1) a walking target at the nearest litter in its own room, or failing
	 * that moves it to another room with litter. Returns false when neither is possible.
	 */
	static boolean moveToLitter(int staff)
	{
		int floor = GameEngine.staffRecords[staff][0];
		int room = GameEngine.staffRecords[staff][1];

		int bestLitter = -1;
		int bestDistance = -1;
		int sourceX = GameEngine.staffRecords[staff][3];
		int sourceY = GameEngine.staffRecords[staff][4];
		int bestX = 0;
		int bestY = 0;

		// nearest unattended litter of the member's room with a walkable tile
		for (int litter = 0, offset = 0; litter < GameEngine.rooms[floor][room][3]; litter++, offset += GameEngine.LITTER_SIZE)
		{
			if (GameEngine.isLitterClaimed(floor, room, litter))
			{
				continue;
			}

			int candidateX = GameEngine.litter[floor][room][offset + GameEngine.LITTER_X];
			int candidateY = GameEngine.litter[floor][room][offset + GameEngine.LITTER_Y];
			int candidateWidth = GameEngine.litter[floor][room][offset + GameEngine.LITTER_WIDTH];
			int candidateHeight = GameEngine.litter[floor][room][offset + GameEngine.LITTER_HEIGHT];
			// Distance is Manhattan distance from the member's tile to the litter's corner. Only
			// litter strictly nearer than the best so far are scanned.
			int distance = GameScreen.abs(candidateX - sourceX) + GameScreen.abs(candidateY - sourceY);

			if (distance < bestDistance || bestDistance == -1)
			{
				for (int dy = 0; dy < candidateHeight; dy++)
				{
					for (int dx = 0; dx < candidateWidth; dx++)
					{
						// Candidate tiles are shifted one column right of the litter's x. The first
						// walkable one in row-major order wins.
						if (GameEngine.isValid(candidateX + dx + 1, candidateY + dy))
						{
							bestLitter = litter;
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

		if (bestLitter != -1)
		{
			// Records the litter index and target tile, sets field 13 to 2 and starts the move,
			// then clears field 2.
			GameEngine.staffRecords[staff][6] = bestLitter;
			GameEngine.staffRecords[staff][11] = bestX;
			GameEngine.staffRecords[staff][12] = bestY;
			GameEngine.staffRecords[staff][13] = 2;
			GameEngine.startAction(GameEngine.staffRecords[staff], 0);
			GameEngine.staffRecords[staff][2] = 0;
			return true;
		}

		// Moving to another room happens only when the member's room is not the one on screen.
		if (GameEngine.currentFloor != floor || GameEngine.currentRoom != room)
		{
			for (int otherFloor = 0; otherFloor < GameEngine.floorCount; otherFloor++)
			{
				for (int otherRoom = 0; otherRoom < GameEngine.rooms[otherFloor].length; otherRoom++)
				{
					// The first other room with litter, without flag 32, and with no role 2 member
					// in it is taken.
					if ((otherFloor == floor && otherRoom == room) ||
						GameEngine.rooms[otherFloor][otherRoom][3] <= 0 ||
						GameEngine.roomContainsItem(32, otherFloor, otherRoom))
					{
						continue;
					}

					int occupied = 0;

					for (int other = 0; other < GameEngine.staffTotal; other++)
					{
						if (GameEngine.staffRecords[other][0] == otherFloor &&
							GameEngine.staffRecords[other][1] == otherRoom &&
							GameEngine.staffRecords[other][21] == 2)
						{
							occupied = -1;
							break;
						}
					}

					if (occupied < 0)
					{
						continue;
					}

					GameEngine.staffRecords[staff][0] = otherFloor;
					GameEngine.staffRecords[staff][1] = otherRoom;
					GameEngine.placeInRoom(GameEngine.staffRecords[staff], otherFloor, otherRoom, 1);
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * Sends the staff member to repair an object in a type 1 or 2 room whose repair was asked for
	 * (room field 6 is 1, as GameEngine.showObjectInfo sets it), where the object's field 7 and its
	 * seats 8 to 10 are all -1. No distance is compared, so the last match in floor, room, slot
	 * order wins.
	 */
	static boolean assignRepair(int staff)
	{
		int bestFloor = -1;
		int bestRoom = -1;
		int bestSlot = -1;

		for (int floor = 0; floor < GameEngine.floorCount; floor++)
		{
			for (int room = 0; room < GameEngine.rooms[floor].length; room++)
			{
				int roomType;

				if ((roomType = GameEngine.rooms[floor][room][0]) != 1 && roomType != 2)
				{
					continue;
				}

				int loopOffset = 0;

				for (int slot = 0; slot < GameEngine.rooms[floor][room][1]; slot++, loopOffset += 12)
				{
					if (GameEngine.rooms[floor][room][6] == 1 && GameEngine.roomObjects[floor][room][loopOffset + 7] == -1)
					{
						boolean seated = false;

						for (int seat = 8; seat < 11; seat++)
						{
							if (GameEngine.roomObjects[floor][room][loopOffset + seat] != -1)
							{
								seated = true;
							}
						}

						if (!seated)
						{
							bestFloor = floor;
							bestRoom = room;
							bestSlot = slot;
						}
					}
				}
			}
		}

		if (bestFloor != -1)
		{
			GameEngine.sendStaffToObject(bestFloor, bestRoom, bestSlot, staff, 2);
			// The condition (object field 1) is read as a percentage of 21600: 50 gives 10800. The
			// result is clamped to 0..21599.
			GameEngine.staffRecords[staff][2] = GameEngine.roomObjects[bestFloor][bestRoom][1 + bestSlot * 12] * 21600 / 100;

			if (GameEngine.staffRecords[staff][2] < 0)
			{
				GameEngine.staffRecords[staff][2] = 0;
			}

			if (GameEngine.staffRecords[staff][2] >= 21599)
			{
				GameEngine.staffRecords[staff][2] = 21599;
			}

			// Setting field 6 to 2 (a repairer on the way) stops this room from matching on later
			// calls.
			GameEngine.rooms[bestFloor][bestRoom][6] = 2;
			return true;
		}

		return false;
	}
/*
 * Manages staff in a grid of rooms on several floors. It picks a room slot for a staff member by
 * equipment ranking, draws and handles the training-tier and hiring menus, hires a chosen candidate
 * into a new staff record, rebuilds room indices and slots when the view changes room, and runs
 * timed publicity that adjusts funds. Nearly all state sits in GameEngine static arrays:
 * staffRecords rows addressed by field number, rooms rows, and roomObjects holding 12-int records
 * per slot. Hiring flows from showStaffMenu through stepHireRole to addStaff, which calls
 * setStaffRole and, in the tutorial, setStaffProblem.
 */

    /**
     * Bit 0x2 and bit 0x1 each request a publicity story (label rows 145 and 144). updatePublicity
     * serves one bit per call, 0x2 first.
     */
    static int pendingPublicity = 0;

    /**
     * Scans every room slot for one this staff member can use and assigns the best one through
     * GameEngine.sendStaffToObject. The ranking comes from the order of the role's list in
     * roleEquipment, and a staff member's field 35 must reach the slot's requirement. Returns
     * without any change when no slot qualifies.
     */
    static void assignBestSlot(int staff)
    {
        // Field 21 holds the role written by setStaffRole. It selects the object list in
        // roleEquipment that both filters and ranks slots.
        int role = GameEngine.staffRecords[staff][21];

        // Four candidate picks, each a floor, room and slot index, all -1 until found. last is the
        // best-ranked unowned slot. alt is the best slot held by an owner whose field 5 is 3. free
        // is the first qualifying unowned slot. support is the first qualifying unowned slot whose
        // field 11 is not -1.
        int lastRoom = -1;
        int lastFloor = -1;
        int lastSlot = -1;
        int altRoom = -1;
        int altFloor = -1;
        int altSlot = -1;
        int freeFloor = -1;
        int freeRoom = -1;
        int freeSlot = -1;
        int supportFloor = -1;
        int supportRoom = -1;
        int supportSlot = -1;

        for (int floor = 0; floor < GameEngine.floorCount; floor++) {
            for (int room = 0; room < GameEngine.rooms[floor].length; room++) {
                // Rooms with a nonzero field 6 are skipped entirely, slots and all.
                if (GameEngine.rooms[floor][room][6] != 0)
                    continue;
                int slot = 0;
                int offset = 0;
                // every slot record takes 12 ints
                while (slot < GameEngine.rooms[floor][room][1]) {
                    // Slot record layout as used here: field 0 is the object, field 1 must be
                    // positive for the slot to count, field 2 is the required level, field 7 is
                    // the owning staff index (-1 when free), and field 11 marks a support slot.
                    int owner = GameEngine.roomObjects[floor][room][(offset + 7)];
                    int object = GameEngine.roomObjects[floor][room][(offset + 0)];
                    int need = GameEngine.roomObjects[floor][room][(offset + 2)];

                    // An upgraded object replaces the stored requirement with its upgrade level
                    // plus one. For example, upgrade level 2 means field 35 must be at least 3.
                    if (GameEngine.testBit(object, GameEngine.treatmentKindMask))
                        need = Stats.tiers[object] + 1;
                    if (GameEngine.roomObjects[floor][room][(offset + 1)] > 0) {
                        if (owner == -1) {
                            // free is only filled once, so it keeps the first qualifying unowned
                            // slot in floor, room and slot scan order.
                            if (freeSlot == -1)
                                for (int k = 0; k < GameEngine.roleEquipment[role].length; k++) {
                                    if ((GameEngine.roleEquipment[role][k] != object) || (GameEngine.staffRecords[staff][35] < need))
                                        continue;
                                    freeSlot = slot;
                                    freeFloor = floor;
                                    freeRoom = room;
                                }

                            int objectAt;
                            int needAt;
                            // Object and requirement of the current last pick, or -1 when none
                            // exists, so the stop test in the next loop cannot match before a
                            // first pick.
                            if (lastSlot >= 0) {
                                objectAt = GameEngine.roomObjects[lastFloor][lastRoom][(lastSlot * 12 + 0)];
                                needAt = GameEngine.roomObjects[lastFloor][lastRoom][(lastSlot * 12 + 2)];
                            }
                            else {
                                objectAt = -1;
                                needAt = -1;
                            }

                            // Walks the role's list in order. Whichever comes first wins: the entry
                            // matching this slot's object takes the slot, while the entry matching
                            // the current pick's object keeps the old pick. With list {5, 9} and a
                            // pick holding object 9, a new object-5 slot replaces it at k=0. With
                            // the pick holding 5, a new object-9 slot stops at k=0. An equal object
                            // replaces, so the later slot wins ties.
                            for (int k = 0; k < GameEngine.roleEquipment[role].length; k++) {
                                if ((GameEngine.roleEquipment[role][k] == object) && (GameEngine.staffRecords[staff][35] >= need)) {
                                    // Only the first qualifying slot with field 11 set becomes
                                    // support. Every later qualifying slot competes for last
                                    // instead.
                                    if ((supportSlot == -1) && (GameEngine.roomObjects[floor][room][(offset + 11)] != -1)) {
                                        supportSlot = slot;
                                        supportFloor = floor;
                                        supportRoom = room;
                                    } else {
                                        lastSlot = slot;
                                        lastFloor = floor;
                                        lastRoom = room;
                                    }
                                    break;
                                }
                                if ((GameEngine.roleEquipment[role][k] != objectAt) || (GameEngine.staffRecords[staff][35] < needAt))
                                    continue;
                                break;
                            }

                            // Once a support slot is known, this room's remaining slots are
                            // skipped, though later rooms are still scanned.
                            if (supportSlot != -1) {
                                break;
                            }

                        } else {
                            int objectAt;
                            int needAt;
                            if (altSlot >= 0) {
                                objectAt = GameEngine.roomObjects[altFloor][altRoom][(altSlot * 12 + 0)];
                                needAt = GameEngine.roomObjects[altFloor][altRoom][(altSlot * 12 + 2)];
                            } else {
                                objectAt = -1;
                                needAt = -1;
                            }

                            // Same ranking as above for owned slots, counting only those whose
                            // owner's field 5 equals 3.
                            for (int k = 0; k < GameEngine.roleEquipment[role].length; k++) {
                                if ((GameEngine.roleEquipment[role][k] == object) && (GameEngine.staffRecords[staff][35] >= need) && (GameEngine.staffRecords[owner][5] == 3)) {
                                    altSlot = slot;
                                    altFloor = floor;
                                    altRoom = room;
                                    break;
                                }
                                if ((GameEngine.roleEquipment[role][k] != objectAt) || (GameEngine.staffRecords[staff][35] < needAt))
                                    continue;
                                break;
                            }

                        }

                    }

                    slot++;
                    offset += 12;
                }
            }

        }

        int targetFloor;
        int targetRoom;
        int targetSlot;
        int targetStaff;
        int mode;
        // Priority order is support, then last, then alt, then free. The first two assign in mode
        // 2.
        if (supportSlot >= 0) {
            targetFloor = supportFloor;
            targetRoom = supportRoom;
            targetSlot = supportSlot;
            targetStaff = staff;
            mode = 2;
        } else if (lastSlot >= 0) {
            targetFloor = lastFloor;
            targetRoom = lastRoom;
            targetSlot = lastSlot;
            targetStaff = staff;
            mode = 2;
        } else if (altSlot >= 0) {
            // The current user is looked up before GameEngine.sendStaffToObject so the displaced
            // staff member can be re-placed afterwards.
            int displaced = GameEngine.detachStaff(altFloor, altRoom, altSlot);
            GameEngine.sendStaffToObject(altFloor, altRoom, altSlot, staff, 2);
            if (displaced >= 0)
                if ((altFloor == GameEngine.currentFloor) && (altRoom == GameEngine.currentRoom)) {
                    GameEngine.staffRecords[displaced][29] = -1;
                    GameEngine.placeStaffNear(displaced, altFloor, altRoom, GameEngine.staffRecords[displaced][3], GameEngine.staffRecords[displaced][4]);
                    GameEngine.staffRecords[displaced][29] = displaced;
                } else {
                    // Outside the current room, the displaced member is placed again through
                    // GameEngine.placeInRoom with 1.
                    GameEngine.placeInRoom(GameEngine.staffRecords[displaced], altFloor, altRoom, 1);
                }
            return;
        } else {
            if (freeSlot < 0) {
                return;
            }

            targetFloor = freeFloor;
            targetRoom = freeRoom;
            targetSlot = freeSlot;
            targetStaff = staff;
            // A free slot is taken in mode 2 for role 0 and in mode 3 for every other role.
            mode = role == 0 ? 2 : 3;
        }

        GameEngine.sendStaffToObject(targetFloor, targetRoom, targetSlot, targetStaff, mode);
    }

    /**
     * Draws the training-tier panel for the selected staff member and handles its keys. It only
     * offers tiers while unspent points remain.
     */
    static void showSkillLevels() {
        // remaining is unspent points. reached is field 69 of the selected staff member, the count
        // of tiers already reached (0 to 4); addStaff starts it at 0.
        int remaining = GameEngine.trainingPoints - GameEngine.trainingPointsSpent;
        int reached = GameEngine.staffRecords[GameEngine.selectedItem][69];

        GameScreen.textBuffer.setLength(0);
        GameScreen.textBuffer.append(GameEngine.labels[150][0]);
        drawPageFrame(null, 1);
        int x = GameEngine.menuX + 14;
        int y = GameEngine.menuY + 44;
        int lineY = drawLines(GameEngine.messages[112], x, y, GameEngine.font.height + 2);
        GameScreen.textBuffer.setLength(0);
        GameScreen.textBuffer.append(remaining);
        // Alignment 2 anchors the number at menuX + 116. It is reset to 0 so later text draws
        // with alignment 0.
        BitmapFont.alignment = 2;
        GameScreen.drawText(GameEngine.font, (GameEngine.menuX + 116), lineY);
        BitmapFont.alignment = 0;
        lineY += 14;

        if (remaining > 0) {
            lineY += 3;
            int colX = x + SpriteAtlas.regions[0][2];

            // Keeps the cursor off tiers already reached, e.g. reached 2 moves a cursor at 0 up to
            // 2.
            if (GameEngine.cursor < reached)
                GameEngine.cursor = reached;
            for (int tier = 0; tier < 4; tier++) {
                if (tier == GameEngine.cursor)
                    drawArrow(1, 0, x, lineY);
                GameScreen.textBuffer.setLength(0);
                GameScreen.textBuffer.append(GameEngine.messages[150][tier]);
                int labelWidth = GameScreen.measureText(GameEngine.font);
                // Each label is drawn half a line height above lineY, so the 2-pixel bar at lineY
                // - 1 crosses its middle.
                GameScreen.drawText(GameEngine.font, colX, lineY - (GameEngine.font.height >> 1));
                // strike out tiers already reached, or locked by the tutorial
                if (tier < reached)
                    GameScreen.fillRectClipped(colX, lineY - 1, labelWidth, 2, -65536);
                if ((GameEngine.tutorialActive) && (tier > 0) && (!GameEngine.tutorialFlags[31]))
                    GameScreen.fillRectClipped(colX, lineY - 1, labelWidth, 2, -65536);
                lineY += 14;
            }

            // Once all four tiers are reached, the select soft key is hidden (-1) and the confirm
            // key does nothing.
            boolean canTrain = (reached < 4);
            GameEngine.drawSoftKeys(canTrain ? 4 : -1, 6);
            if (GameEngine.hasKeyFlag(65584)) {
                if (canTrain)
                    GameEngine.changeState(58);
            } else if (GameEngine.hasKeyFlag(64)) {
                GameEngine.revertState();
            } else {
                // During the tutorial, until entry 31 is seen, the cursor keys are ignored and the
                // cursor stays on the first unreached tier.
                if ((GameEngine.tutorialActive) && (!GameEngine.tutorialFlags[31])) {
                    return;
                }
                if (GameEngine.hasKeyFlag(8193)) {
                    // Key mask 8193 moves the cursor back, never below reached. Mask 524290 moves
                    // it forward, never past 3.
                    if (GameEngine.cursor > reached) {
                        GameEngine.cursor -= 1;
                    }
                    return;
                }
                if ((!GameEngine.hasKeyFlag(524290)) || (GameEngine.cursor >= 3)) return;
                GameEngine.cursor += 1;
            }
        } else {
            // With no points left, only an explanatory message and the close key are offered.
            lineY += 14;
            drawWrappedLine(GameEngine.messages[113], 0, x, lineY, 80);
            GameEngine.drawSoftKeys(-1, 6);
            if (GameEngine.hasKeyFlag(64))
                GameEngine.revertState();
        }
    }

    /**
     * Makes the given room current. On first entry it reclassifies a type-2 room by its roles. It
     * redoes the intro and the floor's type index when the room or floor changes, then rebuilds the
     * current slot list from roomObjects.
     */
    static void enterRoom(int floor, int room, boolean notify) {
        int type = GameEngine.rooms[floor][room][0];
        // The checks run in order and later ones overwrite earlier ones, so role 2 gives 3 over
        // role 9 giving 5 over role 0 giving 4. Writing the type back means the room is no longer
        // type 2, so this runs only once per room.
        if (type == 2) {
            if (GameEngine.roomContainsItem(0, floor, room))
                type = 4;
            if (GameEngine.roomContainsItem(9, floor, room))
                type = 5;
            if (GameEngine.roomContainsItem(2, floor, room))
                type = 3;
            GameEngine.rooms[floor][room][0] = type;
        }

        // Entry effects run only when the room actually changes, or when gameState is 52 or 32,
        // which force them for the same room.
        if ((GameEngine.currentFloor != floor) || (GameEngine.currentRoom != room) || (GameEngine.gameState == 52) || (GameEngine.gameState == 32)) {
            if (notify)
                GameEngine.unloadResources(2);
            loadMapData(type, GameEngine.roomMap);
            if (notify) {
                GameEngine.setLoadedResources(2, true);
                setRoomClip();
            }
            // roomsByType lists rooms per type for one floor only, so it is rebuilt only when
            // the floor changes.
            if (floor != GameEngine.currentFloor) {
                // rebuild the per-type room index for the new floor
                for (int k = 0; k < 10; k++)
                    GameEngine.roomTypeCounts[k] = 0;
                for (int j = 0; j < GameEngine.rooms[floor].length; j++) {
                    int roomType = GameEngine.rooms[floor][j][0];
                    // Type 1 and type 2 rooms with no slots are left out of the index. Every other
                    // room is listed under its type.
                    if (((roomType == 2) || (roomType == 1)) && (GameEngine.rooms[floor][j][1] <= 0))
                        continue;
                    GameEngine.roomsByType[roomType][GameEngine.roomTypeCounts[roomType]] = j;
                    GameEngine.roomTypeCounts[roomType] += 1;
                }
            }
        }

        GameEngine.currentFloor = floor;
        GameEngine.currentRoom = room;

        // The object count is read before roomRecord[1] is zeroed, so the loop still visits every
        // old record. base advances 12 per slot to reach each record's field 2.
        int count = GameEngine.rooms[GameEngine.currentFloor][GameEngine.currentRoom][1];
        int[] roomRecord = GameEngine.rooms[GameEngine.currentFloor][GameEngine.currentRoom];
        GameEngine.objectCount = 0;
        roomRecord[1] = 0;
        for (int slot = 0, base = 0; slot < count; slot++, base += 12) {
            GameEngine.spawnObject(GameEngine.getObjectField(slot, 0), GameEngine.roomObjects[floor][room][(base + 2)], GameEngine.getObjectField(slot, 1), GameEngine.getObjectField(slot, 2), false, false);
        }

        GameEngine.redrawRoom();
        GameEngine.refreshRoomNames();
    }

    /**
     * Counts down the running publicity and settles it when it expires, then starts a new story if
     * one is pending. Does nothing while boxLineCount is nonzero.
     */
    static void updatePublicity() { if (boxLineCount != 0) {
        return;
    }

        // publicityTimer falls by tickStep each call, and the publicity settles on the call where
        // it reaches zero or below.
        if (GameEngine.publicityTimer > 0) {
            GameEngine.publicityTimer -= GameEngine.tickStep;

            if (GameEngine.publicityTimer <= 0) {
                // With game flag 262144 set, each settled story appends four log entries:
                // category, message, subject and outcome.
                if (GameEngine.canSendMessage(262144)) {
                    GameEngine.hasAlert = true;
                    GameEngine.messageData[(GameEngine.messageDataLength++)] = GameEngine.newsSourceRow;
                    GameEngine.messageData[(GameEngine.messageDataLength++)] = GameEngine.newsSource;
                    GameEngine.messageData[(GameEngine.messageDataLength++)] = GameEngine.newsTopic;
                    GameEngine.messageData[(GameEngine.messageDataLength++)] = GameEngine.goodPublicity;
                }

                int amount;
                int kind;
                // Outcome 0 costs 1000 under kind 7. Any other outcome adds 1000 under kind 6.
                if (GameEngine.goodPublicity == 0) {
                    amount = -1000;
                    kind = 7;
                } else {
                    amount = 1000;
                    kind = 6;
                }
                GameEngine.addPoints(amount, kind);
                // Clears any negative remainder so the timer cannot settle again.
                GameEngine.publicityTimer = 0;
            }
        }

        if ((pendingPublicity & 0x3) != 0) {
            int lineCount = GameEngine.labels[147].length;
            GameEngine.newsTopic = GameEngine.randomInRange(0, GameEngine.labels[146].length - 1);

            int newsKind;
            if ((pendingPublicity & 0x2) != 0) {
                GameEngine.newsSourceRow = 145;
                // -3 equals ~2, so only bit 0x2 is cleared. A request in bit 0x1 survives and is
                // served on the next call.
                pendingPublicity &= -3;
                newsKind = 2;
            } else {
                GameEngine.newsSourceRow = 144;
                pendingPublicity &= -2;
                newsKind = 1;
            }
            boxFlags = newsKind;
            GameEngine.newsSource = GameEngine.randomInRange(0, GameEngine.labels[GameEngine.newsSourceRow].length - 1);
            // Header lines come from labels[147] ("Hospital news"), and the last one gets a colon.
            // Example: with two header lines, buffers 0 and 1 hold the header, buffer 2 holds
            // "message subject", and layoutBox receives 3.
            for (int k = 0; k < lineCount; k++) {
                boxLines[k].setLength(0);
                boxLines[k].append(GameEngine.labels[147][k]);
            }
            boxLines[(lineCount - 1)].append(':');
            boxLines[lineCount].setLength(0);
            boxLines[lineCount].append(GameEngine.labels[GameEngine.newsSourceRow][GameEngine.newsSource]);
            boxLines[lineCount].append(' ');
            boxLines[(lineCount++)].append(GameEngine.labels[146][GameEngine.newsTopic]);
            layoutBox(lineCount);
        }
    }

    /**
     * Calls GameEngine.revertState count times. showStaffMenu passes 2 on its back key.
     */
    private static void revertStates(int count) {
        for (int k = 0; k < count; k++)
            GameEngine.revertState();
    }

    /**
     * Moves hireRole one step through a fixed role order and reports whether the new role may be
     * hired. Callers repeat the call until it returns true, so disabled roles are skipped.
     */
    static boolean stepHireRole(int step) { int[] order = {
      0, 1, 2, 8, 3, 7, 4, 9
    };
        boolean[] disabled = new boolean[order.length];

        for (int k = 0; k < disabled.length; k++)
            disabled[k] = false;

        // Tutorial stages are checked in order. Each stage either disables every role or leaves
        // only the role to hire next. The stage after role 7 is hired only shows a hint and leaves
        // the roles as they are.
        if (GameEngine.tutorialActive) {
            if (!GameEngine.tutorialFlags[0]) {
                for (int k = 0; k < disabled.length; k++)
                    disabled[k] = true;
            }
            else if (GameEngine.step3Timer <= 0) {
                for (int k = 0; k < disabled.length; k++)
                    disabled[k] = (order[k] != 0);
            }
            else if (!GameEngine.tutorialFlags[7]) {
                for (int k = 0; k < disabled.length; k++)
                    disabled[k] = true;
            }
            else if (GameEngine.step4Timer <= 0) {
                for (int k = 0; k < disabled.length; k++)
                    disabled[k] = (order[k] != 7);
            }
            else if (!GameEngine.tutorialFlags[8]) {
                GameEngine.disableEntryRange(130, 0, 1);
            }
            else if (GameEngine.step9Timer <= 0) {
                for (int k = 0; k < disabled.length; k++)
                    disabled[k] = (order[k] != 9);
            }
            else if (!GameEngine.tutorialFlags[10]) {
                for (int k = 0; k < disabled.length; k++)
                    disabled[k] = true;
            }
            else if (GameEngine.hiredRole4 <= 0) {
                for (int k = 0; k < disabled.length; k++) {
                    disabled[k] = (order[k] != 4);
                }
            }

            // Throughout the tutorial, role 1 stays locked until entry 2 is seen, role 2 until
            // entry 5 is seen, and roles 8 and 3 until extraRolesUnlocked is positive.
            for (int k = 0; k < disabled.length; k++) {
                if ((order[k] == 1) && (!GameEngine.tutorialFlags[2]))
                    disabled[k] = true;
                if ((order[k] == 2) && (!GameEngine.tutorialFlags[5]))
                    disabled[k] = true;
                if (((order[k] == 8) || (order[k] == 3)) && (GameEngine.extraRolesUnlocked <= 0))
                    disabled[k] = true;
            }

        }

        // If hireRole is not in order, the search starts from position 0.
        int current = 0;
        for (int position = 0; position < order.length; position++) {
            if (order[position] == GameEngine.hireRole)
                current = position;
        }

        // step with wrap-around
        int next = current + step;
        if (next < 0)
            next = order.length - 1;

        if (next >= order.length)
            next = 0;

        // hireRole moves even when the result is disabled, so the next call continues from there
        // rather than from the old role.
        GameEngine.hireRole = order[next];
        if (!disabled[next]) {
            return true;
        }

        return false; }

    /**
     * Draws the hiring screen for the candidate at hireRole and hireSlot (three candidates per
     * role, slots 0 to 2) and handles paging, browsing and hiring.
     */
    static void showStaffMenu()
    {
        // Candidate field 1 indexes the first name in labels[57], and field 2 picks a surname
        // stored from entry 77 on.
        int firstName = GameEngine.hireCandidates[GameEngine.hireRole][GameEngine.hireSlot][1];
        int surname = GameEngine.hireCandidates[GameEngine.hireRole][GameEngine.hireSlot][2];
        int selectKey = 4;

        GameScreen.textBuffer.setLength(0);
        GameScreen.textBuffer.append(GameEngine.labels[57][firstName]);
        GameScreen.textBuffer.append(' ');
        GameScreen.textBuffer.append(GameEngine.labels[57][(77 + surname)]);

        int pageCount = GameEngine.hiringPages.length;

        if (GameEngine.noHireableRole) {
            // While hiring is locked, every key bit except 64 is dropped, so only the close key
            // below can fire. The select soft key is hidden.
            GameScreen.pressedKeys &= 64;
            selectKey = -1;

            GameScreen.textBuffer.setLength(0);
            drawPageFrame(null, 1);
            int x = GameEngine.menuX + 14;
            int y = GameEngine.menuY + 55;
            GameScreen.textBuffer.setLength(0);
            drawWrappedLine(GameEngine.messages[41], 0, x, y, 80);
        }
        else {
            drawPageFrame(GameEngine.hiringPages, pageCount);

            int x = GameEngine.menuX + 95;
            int y = GameEngine.menuY + 63;
            drawSprite(x, y, 16, 32, GameEngine.candidateSprites[GameEngine.hireRole][GameEngine.hireSlot], 4, 0, 0);

            int arrowX = GameEngine.menuX + 95 + 8;
            drawArrow(2, 3, arrowX, y - 5);
            drawArrow(3, 2, arrowX, y + 32 + 5);

            int leftX = GameEngine.menuX + 14;
            int textY = GameEngine.menuY + 55;

            if (GameEngine.pageIndex == 0) {
                int traitCount = 0;

                GameScreen.textBuffer.setLength(0);
                GameScreen.textBuffer.append(GameEngine.labels[GameEngine.roleNames[GameEngine.hireRole]][0]);
                GameScreen.drawText(GameEngine.font, leftX, textY);
                textY += 14;

                GameScreen.textBuffer.setLength(0);
                GameScreen.textBuffer.append(GameEngine.labels[68][0]);
                GameScreen.drawText(GameEngine.font, leftX, textY);
                textY += 14;

                for (int pick = 0; pick < 2; pick++) {
                    // 45 + slot - 30 reads candidate fields 15 and 16, which addStaff later copies
                    // to staff fields 45 and 46. A negative value means no trait.
                    int trait = GameEngine.hireCandidates[GameEngine.hireRole][GameEngine.hireSlot][(45 + pick - 30)];
                    if (trait < 0)
                        continue;
                    textY = drawWrappedLine(GameEngine.messages[0], trait, leftX, textY, 65);
                    traitCount++;
                }
                if (traitCount == 0) {
                    GameScreen.textBuffer.setLength(0);
                    GameScreen.textBuffer.append(GameEngine.messages[115][0]);
                    GameScreen.drawText(GameEngine.font, leftX, textY);
                }
            }

            if (GameEngine.pageIndex == 1) {
                int attitude = GameEngine.hireCandidates[GameEngine.hireRole][GameEngine.hireSlot][6];
                // Daily wage from roleWages times 365 gives a yearly figure.
                int salary = GameEngine.roleWages[GameEngine.hireRole][0] * 365;

                int lineY = drawLines(GameEngine.messages[124], leftX, textY, GameEngine.font.height + 2);

                lineY += 14;
                GameScreen.textBuffer.setLength(0);
                GameScreen.textBuffer.append(GameEngine.currencySign);
                // thousands separator with zero padding
                if (salary >= 1000) {
                    GameScreen.textBuffer.append(salary / 1000);
                    GameScreen.textBuffer.append(',');
                    salary %= 1000;
                    if (salary < 100)
                        GameScreen.textBuffer.append('0');
                    if (salary < 10)
                        GameScreen.textBuffer.append('0');
                }
                GameScreen.textBuffer.append(salary);
                GameScreen.drawText(GameEngine.font, leftX, lineY);

                lineY += 14;
                GameScreen.textBuffer.setLength(0);
                GameScreen.textBuffer.append(GameEngine.messages[42][0]);
                GameScreen.drawText(GameEngine.font, leftX, lineY);

                lineY += 14;
                GameScreen.textBuffer.setLength(0);
                GameScreen.textBuffer.append(GameEngine.messages[43][attitude]);
                GameScreen.drawText(GameEngine.font, leftX, lineY);
            }

        }

        GameEngine.drawSoftKeys(selectKey, 6);

        if (GameEngine.hasKeyFlag(64)) {
            revertStates(2);
            return;
        }
        if (GameEngine.hasKeyFlag(8193)) {
            // The handled bit is cleared from pressedKeys so later checks in the same frame do not
            // see it again.
            GameScreen.pressedKeys &= -8194;
            GameEngine.hireSlot -= 1;
            if (GameEngine.hireSlot < 0) {
                // Stepping back past slot 0 moves to the previous enabled role and lands on its
                // last candidate, slot 2.
                while (!stepHireRole(-1))
                    ;
                GameEngine.hireSlot = 2;
                return;
            }

        } else if (GameEngine.hasKeyFlag(524290)) {
            GameScreen.pressedKeys &= -524291;
            GameEngine.hireSlot += 1;
            if (GameEngine.hireSlot >= 3) {
                // Stepping past slot 2 moves to the next enabled role and starts at its slot 0.
                while (!stepHireRole(1))
                    ;
                GameEngine.hireSlot = 0;
                return;
            }

        } else if (GameEngine.hasKeyFlag(32772)) {
            if (GameEngine.pageIndex > 0)
                GameEngine.pageIndex -= 1;
        } else if (GameEngine.hasKeyFlag(131080)) {
            if (GameEngine.pageIndex < pageCount - 1)
                GameEngine.pageIndex += 1;
        } else if (GameEngine.hasKeyFlag(65584)) {
            GameScreen.pressedKeys &= -65585;
            // On a successful hire the candidate's name field becomes -1 and the state changes to
            // 30. On failure the menu stays as it was.
            if (addStaff(GameEngine.hireRole, GameEngine.hireSlot, GameEngine.currentFloor, GameEngine.currentRoom)) {
                GameEngine.hireCandidates[GameEngine.hireRole][GameEngine.hireSlot][1] = -1;
                GameEngine.changeState(30);
            }

        }
    }

    /**
     * Field 22 groups roles: roles below 4 get 2, roles 4 to 6 get 0, and 7 and above get 1.
     */
    private static void setStaffRole(int staff, int role) {
        GameEngine.staffRecords[staff][21] = role;
        if (role < 4) {
            GameEngine.staffRecords[staff][22] = 2;
        } else {
            if (role < 7) {
                GameEngine.staffRecords[staff][22] = 0;
            } else
                GameEngine.staffRecords[staff][22] = 1;
        }
    }

    private static void setStaffProblem(int staff, int problem, int delay) {
        // Skips staff who already have a problem, a problem of -1, or a delay of 0 or less.
        // Otherwise fields 43 and 44 take the problem and its delay.
        if ((GameEngine.hasProblem(staff)) || (problem == -1) || (delay <= 0)) return;
        GameEngine.staffRecords[staff][43] = problem;
        GameEngine.staffRecords[staff][44] = delay;
    }

    /**
     * Fills the record at index staffTotal from the chosen candidate and places it in the given
     * room. Returns false without counting the record when the roster is full or the room has no
     * space.
     */
    private static boolean addStaff(int role, int slot, int floor, int room)
    {
        // The roster holds at most 68 staff records, indices 0 to 67.
        if (GameEngine.staffTotal >= 68) {
            System.out.println("Staff roster full");
            queueMessageBox(41);
            return false;
        }
        setStaffRole(GameEngine.staffTotal, role);
        GameEngine.staffRecords[GameEngine.staffTotal][0] = floor;
        GameEngine.staffRecords[GameEngine.staffTotal][1] = room;
        // Field 29 is set to the record's own index before GameEngine.placeInRoom receives the
        // record.
        GameEngine.staffRecords[GameEngine.staffTotal][29] = GameEngine.staffTotal;

        // On failure staffTotal is unchanged, so the partly written record is overwritten by the
        // next hire.
        if (!GameEngine.placeInRoom(GameEngine.staffRecords[GameEngine.staffTotal], floor, room, 1)) {
            System.out.println("No space for new staff in this room");
            queueMessageBox(41);
            return false;
        }

        GameEngine.staffRecords[GameEngine.staffTotal][61] = 0;
        // Roles 1 and 2 start field 61 at 5, and every other role starts at 0.
        if (role == 1) {
            GameEngine.staffRecords[GameEngine.staffTotal][61] = 5;
        }
        if (role == 2) {
            GameEngine.staffRecords[GameEngine.staffTotal][61] = 5;
        }
        GameEngine.startAction(GameEngine.staffRecords[GameEngine.staffTotal], 1);
        GameEngine.staffRecords[GameEngine.staffTotal][7] = -1;
        resetPairFields(GameEngine.staffTotal);
        GameEngine.staffRecords[GameEngine.staffTotal][60] = -1;

        // copy the candidate's 22 attributes into the staff record
        System.arraycopy(GameEngine.hireCandidates[role][slot], 0, GameEngine.staffRecords[GameEngine.staffTotal], 30, 22);

        // The copy above puts candidate field i into staff field 30 + i. Candidate field 5 becomes
        // field 35, the level assignBestSlot checks, and the name index lands in field 31. A
        // negative candidate sprite keeps whatever field 25 already holds.
        if (GameEngine.candidateSprites[role][slot] >= 0) {
            GameEngine.staffRecords[GameEngine.staffTotal][25] = GameEngine.candidateSprites[role][slot];
        }
        GameEngine.staffRecords[GameEngine.staffTotal][62] = 0;

        GameEngine.staffRecords[GameEngine.staffTotal][39] = 0;
        GameEngine.staffRecords[GameEngine.staffTotal][40] = 0;
        GameEngine.staffRecords[GameEngine.staffTotal][41] = 0;

        updateStats(GameEngine.staffTotal);

        // Fields 64 to 70 start at zero, including field 69, which showSkillLevels reads as tiers
        // reached.
        GameEngine.staffRecords[GameEngine.staffTotal][64] = 0;
        GameEngine.staffRecords[GameEngine.staffTotal][65] = 0;
        GameEngine.staffRecords[GameEngine.staffTotal][66] = 0;
        GameEngine.staffRecords[GameEngine.staffTotal][67] = 0;
        GameEngine.staffRecords[GameEngine.staffTotal][68] = 0;
        GameEngine.staffRecords[GameEngine.staffTotal][69] = 0;
        GameEngine.staffRecords[GameEngine.staffTotal][70] = 0;

        GameEngine.staffRecords[GameEngine.staffTotal][6] = -1;

        // Tutorial milestones react only to the first hire of each role, tracked by GameEngine
        // counters that stepHireRole reads.
        if (GameEngine.tutorialActive) {
            if ((role == 0) && (GameEngine.step3Timer == 0)) {
                // Field 45 is set to 1 here, overriding the value copied from candidate field 15.
                GameEngine.staffRecords[GameEngine.staffTotal][45] = 1;

                GameEngine.step3Timer = 1;

                GameEngine.tryTutorialStep(13);
            }

            if ((role == 3) && (GameEngine.hiredRole3 == 0))
            {
                GameEngine.hiredRole3 = 1;
                GameEngine.tryTutorialStep(13);
            }
            if ((role == 1) && (GameEngine.hiredRole1 == 0))
                GameEngine.hiredRole1 = 1;
            if ((role == 7) && (GameEngine.step4Timer == 0)) {
                GameEngine.focusOnStaff(GameEngine.staffTotal);

                GameEngine.step4Timer = 1;
                // Gives staff 0 the problem that the new record's first trait (field 45) answers,
                // with a delay of 1, subject to setStaffProblem's checks.
                setStaffProblem(0, traitGroup(GameEngine.staffRecords[GameEngine.staffTotal][45]), 1);

                GameEngine.tryTutorialStep(14);
            }
            if ((role == 9) && (GameEngine.step9Timer == 0)) {
                GameEngine.step9Timer = 1;
                // Only when the new hire is record 2 does it get problem 0 with a delay of 2.
                if (GameEngine.staffTotal == 2)
                    setStaffProblem(2, 0, 2);
            }
            if ((role == 4) && (GameEngine.hiredRole4 == 0)) {
                GameEngine.hiredRole4 = 1;

                GameEngine.disableEntriesExcept(100, -1, -1, -1);

                GameEngine.tryTutorialStep(22);
            }
        }

        // staffTotal is raised only at the end, so every write above targets the new record and a
        // failed hire leaves the count unchanged.
        GameEngine.staffTotal += 1;
        return true;
    }
}
