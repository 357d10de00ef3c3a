/*
 * Shows an operator splash screen and a link prompt whose logo, menu label, message, prompt and
 * URL come from application properties. loadLogo fills images and logoPresent. loadGmgData then
 * reads the language-specific properties, falling back to the "gn" ones, and writes the results
 * into GameLogic.screenTexts[191], GameLogic.dialogs[14] and GameLogic.dialogs[15]. It also sets
 * dirty, messagePresent and promptPresent. loadLogo must run first, because loadGmgData checks
 * logoPresent in mode 3. paintGmg, drawGmgPrompt and processGmgInput then draw the logo or the
 * message, and launchUrl hands gmgUrl to the platform.
 */
package MILE;

import javax.microedition.midlet.MIDlet;

final class BattleEngine
{

	static long lastMusicTime;
	static Cell[] cells = null;
	static int cellCount;
	static int[] cellOrder = null;
	static StringBuffer[] textBuffers = null;
	static int frameCounter;
	static int alertState = 0;
	static int menuX = 0;
	static int eventFlags = 0;
	static int menuWidth = 0;
	static int menuHeight = 0;
	static int cursorStep;
	static int pendingAlerts = 0;
	static int[] packetBuffer = new int[2];
	static boolean busy;
	static boolean blinking;
	static int counter;
	static int lastTurn;
	static int[][] gridTable = (int[][])null;
	static final int[] digitKeys;
	static
	{
		lastMusicTime = -1L;
		digitKeys = new int[] {
			4, 5, 6, 7, 8, 9, 10, 11, 12, 13};
		
		cellCount = 0;
		frameCounter = 0;
		cursorStep = 0;
		busy = false;
		blinking = false;
		counter = 0;
	}

	/**
	 * Cleared by loadGmgData whenever the configuration is incomplete or the columnOffset mode is
	 * outside 1 to 3.
	 */
	static boolean dirty = false;
	static GameImage images;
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
				images = MainCanvas.loadImage("/"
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
				MainCanvas.fillRect(0, 0, 128, 128, 0xFF34C6C4);
				// Centres the image on a 128 by 128 area; for example a 100-pixel-wide image is
				// drawn at x = (128 - 100) >> 1 = 14.
				MainCanvas.drawImageClipped(images, (128 - images.width) >> 1, (128 - images.height)>> 1, images.width, images.height, 0, 0, 0);
			}
			else
			{
				GameLogic.drawScreen(GameLogic.currentState);
				GameLogic.drawPanel(1);
				GameLogic.drawMessage(GameLogic.dialogs[14]);
			}
			// The skip key is only accepted from the fifth call onward, so the splash stays up for
			// at least five frames.
			if (frameCount > 4 && GameLogic.isKeyPressed(65584))
			{
				GameLogic.skipIntro = true;
				GameLogic.setScreen(160);
				GameLogic.currentState = 0;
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
			GameLogic.promptShown = true;
			GameLogic.drawScreen(GameLogic.currentState);
			GameLogic.drawPanel(1);
			
			GameLogic.showHint(191);
			GameLogic.drawPanel(1);
			GameLogic.drawMessage(GameLogic.dialogs[15]);
			GameLogic.setTextPosition(4, 6);
			// Only confirms; the URL is launched only by the other key masks tested below.
			if ((MainCanvas.keysPressed & 0x40) != 0)
				GameLogic.confirm();
			if ((MainCanvas.keysPressed & 0x10010) != 0 || (MainCanvas.keysPressed & 0x20) != 0)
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
				GameLogic.setScreen(161);
		}
		catch (Exception e)
		{
			if (columnOffset == 1)
				MILEENTRY.exitApp();
			else
				GameLogic.setScreen(161);
		}
	}
 
	
		static void drawGmgPrompt()
		{
			if (logoPresent)
			{
				MainCanvas.fillRect(0, 0, 128, 128, 0xFF34C6C4);
				MainCanvas.drawImageClipped(images, (128 - images.width) >> 1, (128 - images.height)>> 1, images.width, images.height, 0, 0, 0);
			}
			else
			{
				GameLogic.drawPanel(1);
				GameLogic.drawMessage(GameLogic.dialogs[14]);
			}
			GameLogic.setTextPosition(4, -1); 
			if(GameLogic.isKeyPressed(65584))	
			{

				GameLogic.setScreen(161);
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
	 * Synchronized so that the shared GameLogic text slots and the presence flags are written by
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
           System.out.println("language    "+ GameLogic.language);
            if(dirty)
			{
            	
            	// If both this and the "gn" menu property are missing, unescapeUnicode fails on
            	// the null and the outer catch clears dirty.
            	gmgMenuText = ((MIDlet) MILEENTRY.instance).getAppProperty("Operator-Menu-" + GameLogic.language);
				 System.out.println("gmgMenue = "+gmgMenuText);
				 
				  if (gmgMenuText == null)
					  gmgMenuText = ((MIDlet) MILEENTRY.instance).getAppProperty("Operator-Menu-gn");
				  gmgMenuText = unescapeUnicode(gmgMenuText).toUpperCase();
            	System.out.println("gmgMenu = "+gmgMenuText);

            	GameLogic.screenTexts[191][0] = gmgMenuText;
				try{
				 gmgUrl = ((MIDlet) MILEENTRY.instance).getAppProperty("Operator-URL-gn");
				 	System.out.println(gmgUrl);
				}catch(Exception e){}
				 
				 // Mode 3 tolerates a missing URL; modes 1 and 2 turn the feature off.
				 if (gmgUrl == null && columnOffset < 3) {
					dirty = false;
				}
				 
				try{
				 GameLogic.dialogs[14]= new String[]{((MIDlet) MILEENTRY.instance).getAppProperty("Operator-Message-"+GameLogic.language)};
				 System.out.println("message "+GameLogic.dialogs[14][0]);
				}catch(Exception e){System.out.println("mess "+e);} 
				 
				// A message shorter than four characters is treated as absent, and the "gn"
				// property is tried instead.
				if (GameLogic.dialogs[14][0] == null || GameLogic.dialogs[14][0].length() < 4)
				{
					try{
					 GameLogic.dialogs[14] = new String[]{((MIDlet) MILEENTRY.instance).getAppProperty("Operator-Message-gn")};
					 System.out.println("gn message "+GameLogic.dialogs[14][0]);
					}catch(Exception e){} 
				}
				if (GameLogic.dialogs[14][0] != null && GameLogic.dialogs[14][0].length() >= 4)
				 {

						// The URL is appended before unescaping, so the URL text is also unescaped
						// and upper-cased.
						GameLogic.dialogs[14][0] += " " + gmgUrl;
						GameLogic.dialogs[14][0] = unescapeUnicode(GameLogic.dialogs[14][0]).toUpperCase();
                     
                     }
                     else
                     {
                          messagePresent = false;
                     }
                System.out.println("message length "+GameLogic.dialogs[14][0].length());

				System.out.println("gmgmessage "+GameLogic.dialogs[14][0]+"<<<<"); 
				try{
				 GameLogic.dialogs[15]= new String[]{((MIDlet) MILEENTRY.instance).getAppProperty("Operator-Prompt-"+GameLogic.language)};
				 System.out.println("prompt "+GameLogic.dialogs[15][0]);
				}catch(Exception e){} 
					
				// The same four-character threshold and "gn" fallback are applied to the prompt.
				if (GameLogic.dialogs[15][0] == null || GameLogic.dialogs[15][0].length()<4)
				{
					try{
					 GameLogic.dialogs[15]= new String[]{((MIDlet) MILEENTRY.instance).getAppProperty("Operator-Prompt-gn")};
					 System.out.println("gn prompt "+GameLogic.dialogs[15][0]);

					}catch(Exception e){System.out.println("caught in gmg"+e);} 
				}
				if (GameLogic.dialogs[15][0] != null && GameLogic.dialogs[15][0].length() >= 4)
				{

                                   GameLogic.dialogs[15][0] = unescapeUnicode(GameLogic.dialogs[15][0]).toUpperCase();
                     }
                     else
                     {
                     	promptPresent = false;
                     }
				System.out.println("gmgPromptPresent "+promptPresent); 
				System.out.println("prompt length "+GameLogic.dialogs[15][0].length());
				System.out.println("gmgptompt "+GameLogic.dialogs[15][0]+"<<<<"); 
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
				if (i > 0 && MainCanvas.textBuffer.charAt(MainCanvas.textBuffer.length() - 1) != '[')
				MainCanvas.textBuffer.append(separator);
            
			}
			catch (Exception e)
			{
				
			}
			MainCanvas.textBuffer.append(array[i]);
		}
	}


}
