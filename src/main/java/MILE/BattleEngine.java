/*
 * Shows an operator splash screen and a link prompt whose logo, menu label, message, prompt and
 * URL come from application properties. loadLogo fills images and logoPresent. loadGmgData then
 * reads the language-specific properties, falling back to the "gn" ones, and writes the results
 * into GameEngine.labels[191], GameEngine.helpText[14] and GameEngine.helpText[15]. It also sets
 * dirty, messagePresent and promptPresent. loadLogo must run first, because loadGmgData checks
 * logoPresent in mode 3. paintGmg, drawGmgPrompt and processGmgInput then draw the logo or the
 * message, and launchUrl hands gmgUrl to the platform.
 */
package MILE;

import javax.microedition.midlet.MIDlet;

final class BattleEngine
{

	static long lastMusicTime;
	static TunePlayer[] cells = null;
	static int uniqueIdCount;
	static int[] cellOrder = null;
	static StringBuffer[] textBuffers = null;
	static int menuScroll;
	static int alertState = 0;
	static int menuX = 0;
	static int eventFlags = 0;
	static int menuWidth = 0;
	static int menuHeight = 0;
	static int menuFlags;
	static int pendingAlerts = 0;
	static int[] packetBuffer = new int[2];
	static boolean busy;
	static boolean blinking;
	static int renderLines;
	static int lastTurn;
	static int[][] gridTable = (int[][])null;
	static final int[] digitKeys;
	static
	{
		lastMusicTime = -1L;
		digitKeys = new int[] {
			4, 5, 6, 7, 8, 9, 10, 11, 12, 13};
		
		uniqueIdCount = 0;
		menuScroll = 0;
		menuFlags = 0;
		busy = false;
		blinking = false;
		renderLines = 0;
	}

	/**
	 * Cleared by loadGmgData whenever the configuration is incomplete or the columnOffset mode is
	 * outside 1 to 3.
	 */
	static boolean dirty = false;
	static Texture images;
	static String gmgUrl;
	static String gmgMenuText;
	/**
	 * Mode read by loadGmgData and launchUrl; values outside 1 to 3 are reset to 0.
	 */
	static int columnOffset = 0;
	static boolean logoPresent = false;
	static boolean messagePresent = true;
	static boolean promptPresent = true;
	static int frameCount = 0;
	/**
	 * Lets loadLogo do its work only on the first call.
	 */
	static boolean logoPending = true;
    
   
   
	// Insertion sort of the first rowCount rows by the value in the given column.
	static void sortRows(int[][] rows, int rowCount, int column)
	{
		Object unused = null;

		// The comparison is strictly greater, so equal keys keep their order. For column values
		// [5,2,9,1], row 1 (key 2) moves to slot 0 giving [2,5,9,1], row 2 stays put, and row 3
		// (key 1) moves to slot 0 giving [1,2,5,9].
		for(int row1 = 1; row1 < rowCount; row1++)
		{
			int key = rows[row1][column];
			int pos1;
			for(pos1 = row1; pos1 > 0 && rows[pos1 - 1][column] > key; pos1--) {}

			if(pos1 < row1)
			{
				int[] movedRow = rows[row1];
				// Shifts the row references between pos1 and row1 up by one slot, which frees slot
				// pos1 for the saved row.
				System.arraycopy(rows, pos1, rows, pos1 + 1, row1 - pos1);
				rows[pos1] = movedRow;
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
				String hex;
				// parseInt throws NumberFormatException on non-hex digits, and that exception
				// reaches the caller.
				buffer.append((char)Integer.parseInt(hex = text.substring(index + 2 , index + 6), 16));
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
			logoName = ((MIDlet) MILEENTRY.instance).getAppProperty(
					"Operator-Logo");}catch(Exception e){}
			if (logoName == null)
				logoName = "gmg.png";

			try
			{
				// A name with no '.' makes substring throw; the catch below swallows it, images
				// stays null and logoPresent stays false.
				images = GameScreen.loadTexture("/"
						+ logoName.substring(0, logoName.indexOf("."))); // strip the file extension
			}
			catch (Exception e)
			{
			
			}
			if (images != null)
				logoPresent = true;
		}
			
	}
	
	
	static void paintGmg()
	{
		try
        {
			frameCount++;
			if (logoPresent)
			{
				GameScreen.fillRectClipped(0, 0, 128, 128, 0xFF34C6C4);
				// Centres the image on a 128 by 128 area; for example a 100-pixel-wide image is
				// drawn at x = (128 - 100) >> 1 = 14.
				GameScreen.drawTextureRegion(images, (128 - images.width) >> 1, (128 - images.height)>> 1, images.width, images.height, 0, 0, 0);
			}
			else
			{
				GameEngine.drawSlideIn(GameEngine.frameLimit);
				GameEngine.selectFont(1);
				GameEngine.drawMessageBox(GameEngine.helpText[14]);
			}
			// The skip key is only accepted from the fifth call onward, so the splash stays up for
			// at least five frames.
			if (frameCount > 4 && GameEngine.hasKeyFlag(65584))
			{
				GameEngine.languageMenuOpen = true;
				GameEngine.changeState(160);
				GameEngine.frameLimit = 0;
			}
        }
        catch (Exception e)
        {
        }
	}

	static void processGmgInput()
	{
		if (promptPresent)
		{
			GameEngine.needsRedraw = true;
			GameEngine.drawSlideIn(GameEngine.frameLimit);
			GameEngine.selectFont(1);
			
			GameEngine.drawCursorAt(191);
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
			((MIDlet) MILEENTRY.instance).platformRequest(gmgUrl);
			if (columnOffset == 1)
				MILEENTRY.exitApp();
			else
				GameEngine.changeState(161);
		}
		catch (Exception e)
		{
			if (columnOffset == 1)
				MILEENTRY.exitApp();
			else
				GameEngine.changeState(161);
		}
	}
 
	
		static void drawGmgPrompt()
		{
			if (logoPresent)
			{
				GameScreen.fillRectClipped(0, 0, 128, 128, 0xFF34C6C4);
				GameScreen.drawTextureRegion(images, (128 - images.width) >> 1, (128 - images.height)>> 1, images.width, images.height, 0, 0, 0);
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
	

static final int[] sizeSteps =
{
12, 16, 20
};
static final int[][] frameOffsets =
{

{0, 1},{0, 6},{0, 7},{0, 8},{0, 9},{0, 10},{0, 11}
}
;

	
static final int[] sequence =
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
            dirty = true;
            // Only modes 1 to 3 read any properties.
            if(columnOffset>=1 && columnOffset<=3)
			{
            }
            else
			{
                columnOffset = 0;
                dirty = false;
            }
            
            System.out.println("gmgMode = " + columnOffset);
           System.out.println("language    "+ GameEngine.languageCode);
            if(dirty)
			{
            	
            	// If both this and the "gn" menu property are missing, unescapeUnicode fails on
            	// the null and the outer catch clears dirty.
            	gmgMenuText = ((MIDlet) MILEENTRY.instance).getAppProperty("Operator-Menu-" + GameEngine.languageCode);
				 System.out.println("gmgMenue = "+gmgMenuText);
				 
				  if (gmgMenuText == null)
					  gmgMenuText = ((MIDlet) MILEENTRY.instance).getAppProperty("Operator-Menu-gn");
				  gmgMenuText = unescapeUnicode(gmgMenuText).toUpperCase();
            	System.out.println("gmgMenu = "+gmgMenuText);

            	GameEngine.labels[191][0] = gmgMenuText;
				try{
				 gmgUrl = ((MIDlet) MILEENTRY.instance).getAppProperty("Operator-URL-gn");
				 	System.out.println(gmgUrl);
				}catch(Exception e){}
				 
				 // Mode 3 tolerates a missing URL; modes 1 and 2 turn the feature off.
				 if (gmgUrl == null && columnOffset < 3) {
					dirty = false;
				}
				 
				try{
				 GameEngine.helpText[14]= new String[]{((MIDlet) MILEENTRY.instance).getAppProperty("Operator-Message-"+GameEngine.languageCode)};
				 System.out.println("message "+GameEngine.helpText[14][0]);
				}catch(Exception e){System.out.println("mess "+e);} 
				 
				// A message shorter than four characters is treated as absent, and the "gn"
				// property is tried instead.
				if (GameEngine.helpText[14][0] == null || GameEngine.helpText[14][0].length() < 4)
				{
					try{
					 GameEngine.helpText[14] = new String[]{((MIDlet) MILEENTRY.instance).getAppProperty("Operator-Message-gn")};
					 System.out.println("gn message "+GameEngine.helpText[14][0]);
					}catch(Exception e){} 
				}
				if (GameEngine.helpText[14][0] != null && GameEngine.helpText[14][0].length() >= 4)
				 {

						// The URL is appended before unescaping, so the URL text is also unescaped
						// and upper-cased.
						GameEngine.helpText[14][0] += " " + gmgUrl;
						GameEngine.helpText[14][0] = unescapeUnicode(GameEngine.helpText[14][0]).toUpperCase();
                     
                     }
                     else
                     {
                          messagePresent = false;
                     }
                System.out.println("message length "+GameEngine.helpText[14][0].length());

				System.out.println("gmgmessage "+GameEngine.helpText[14][0]+"<<<<"); 
				try{
				 GameEngine.helpText[15]= new String[]{((MIDlet) MILEENTRY.instance).getAppProperty("Operator-Prompt-"+GameEngine.languageCode)};
				 System.out.println("prompt "+GameEngine.helpText[15][0]);
				}catch(Exception e){} 
					
				// The same four-character threshold and "gn" fallback are applied to the prompt.
				if (GameEngine.helpText[15][0] == null || GameEngine.helpText[15][0].length()<4)
				{
					try{
					 GameEngine.helpText[15]= new String[]{((MIDlet) MILEENTRY.instance).getAppProperty("Operator-Prompt-gn")};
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
				System.out.println("prompt length "+GameEngine.helpText[15][0].length());
				System.out.println("gmgptompt "+GameEngine.helpText[15][0]+"<<<<"); 
				// In mode 3, having neither a logo nor a message disables the feature.
				if (columnOffset == 3 && !logoPresent && !messagePresent)
                {
                	dirty = false;
                }
				
                System.out.println("gmgPresent = " + dirty);
                System.out.println("gmgLogoPresent = " + logoPresent);
                
            }
        }
        catch(Exception e)
		{
        	System.out.println("caught in gmg"+e);
            dirty = false;
        }
    }  
	
	private static void appendWithSeparator(String[] array, char separator) {
		for (int i=0; i<array.length; i++) {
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
			GameScreen.textBuffer.append(array[i]);
		}
	}


}
