/*
 * Runs the game through a single canvas instance. A thread calls Game.init once, then repeats
 * Game.update and an inner loop that paces frames, latches input and repaints until
 * stateChangePending becomes true. Key and pointer events fold into one keyState bitmask, which
 * each frame turns into currentKeys and edge-triggered pressedKeys. paint hands its Graphics to
 * static helpers so that Game.draw can draw sprites, lines, rectangles and bitmap-font text clipped
 * to a viewport, and then paint draws a fixed button strip below row 225. The class also loads
 * images, fonts and raw resources, and stores Game's saved state in a record store.
 */
package MILE;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * The main canvas. Runs the game loop and handles key and pointer input,
 * clipped drawing, bitmap fonts, resource loading and save data.
 */

final class GameCanvas extends Canvas implements Runnable
{
	/**
	 * Created when the class initialises, so a Game exists before any thread starts; openResource
	 * and repaintAndYield reach the canvas through this field.
	 */
	static GameCanvas instance = new GameCanvas();
	
	/**
	 * startThread starts the loop only while this is null, so calling it again does not start a
	 * second game loop.
	 */
	private volatile Thread thread = null;
	
	/**
	 * The outer loop in run checks this once per Game.update; when it is true the loop ends and
	 * MILEENTRY.quit is called.
	 */
	static boolean exiting = false;
	/**
	 * Cleared before each inner frame loop; the loop keeps painting frames until this becomes
	 * true, so Game.update only runs again after that.
	 */
	static boolean stateChangePending = false;
	/**
	 * Sets the minimum gap between frames as 1000 / targetFps in whole milliseconds; with 15 that
	 * is 66, so a frame runs once more than 66 ms have passed. It must never be zero, since run
	 * divides by it.
	 */
	static int targetFps = 15;
	/**
	 * Shared text buffer: drawText, measureTextWidth and countSpaces all read it, and loadFontFile
	 * uses it as scratch space, which overwrites whatever text it held.
	 */
	static StringBuffer text = new StringBuffer(32);
	static int frameCount = 0;
	private static boolean paused = false;
	private static Image buttonImage = null;
	private static long lastPaintTime = System.currentTimeMillis();
	/**
	 * State for nextRandom; because it always starts from the same value, the sequence is
	 * identical on every run unless this is reassigned.
	 */
	private static int randomSeed = 564356;
	/**
	 * Only set inside paint, so the drawing helpers may be used only during a paint, where
	 * Game.draw calls them.
	 */
	private static Graphics graphics;
	/**
	 * Running estimate of image memory, incremented by loadImage and never reduced.
	 */
	private static int imageBytes = 0;
	/**
	 * Viewport used by every drawing helper; right and bottom are exclusive, so the default covers
	 * x 0..239 and y 0..224.
	 */
	private static int clipLeft = 0;
	private static int clipTop = 0;
	private static int clipRight = 240;
	private static int clipBottom = 225;
	/**
	 * Added to every coordinate passed to the drawing helpers; setViewport resets both to zero.
	 */
	private static int offsetX = 0;
	private static int offsetY = 0;
	
	/**
	 * Live key bitmask, written by the event callbacks and copied once per frame by run.
	 */
	private static int keyState;
	private static int previousKeys;
	
	/**
	 * Per-frame snapshot of keyState; pressedKeys holds only bits that were up last frame.
	 * Example: previous 0x05 and current 0x07 give pressedKeys 0x02.
	 */
	static int currentKeys;
	static int pressedKeys;
	
	/**
	 * 99 means no key is recorded; keyPressed releases the recorded key before it records the new
	 * one, so at most one key bit set through keyPressed stays down at a time.
	 */
	private int lastKey = 99;			// key currently being held down
	
	/**
	 * Touch-button grid geometry: the first row spans y 236..277 and the second, 50 pixels lower,
	 * spans y 286..327. Each column is 30 pixels wide and starts at the x offsets listed in
	 * pointerPressed.
	 */
	private int buttonTopY = 236;
	private int buttonWidth = 30;
	private int buttonHeight = 41;
	
	/**
	 * Set by sizeChanged when the width exceeds 240; while it is true, paint draws only the
	 * orientation message.
	 */
	private static boolean tooWide = false;
	
	/**
	 * Record number that is read and written; writeSaveData treats -1 as "delete the store and
	 * write record 1".
	 */
	private static int recordId = 1;
	private static int recordCount = 0;
	static boolean active = true;
	
	private static SpriteFrame cursorSprite = null;
	private static SpriteFrame pointerSprite = null;
	private static SpriteFrame menuSprite = null;
	
	private static int lastSelection = -1;
	
	static
	{
		new Vector();
	}
	
	/**
	 * Creating the Game here, before startThread, means Game exists before run calls Game.init.
	 */
	public GameCanvas() {
		super();
		new Game();
		this.setFullScreenMode(true);
	}
	
	/**
	 * Starts the GameCanvas thread
	 */
	public final void startThread()
	{
		// A non-null thread means the loop is already running.
		if(this.thread != null)
			return;
		
		this.thread = new Thread(this);
		this.thread.start();
	}
	
	/**
	 * Called when this component is shown
	 */
	protected final void showNotify() 
	{
		// Clears the pause flag so that run and paint resume, and passes 2 to Game.setPaused.
		paused = false;
		
		Game.setPaused(2);
	}
	
	/**
	 * Called when this component is hidden from view
	 */
	protected final void hideNotify()
	{
		// Sets the pause flag that stops frames and painting, passes 1 to Game.setPaused and
		// closes the menu.
		paused = true;
		
		Game.setPaused(1);
				
		Config.menuOpen = false;
		
		// Clears every key state so that no key stays held while hidden and nothing shows up as
		// newly pressed on resume.
		currentKeys = 0x00;
		previousKeys = 0x00;
		pressedKeys = 0x00;
		keyState = 0x00;
	}

	public final void run() 
	{
		long lastFrameTime = 0;
		this.setFullScreenMode(true);		
		
		// Starting at 240 wide guarantees tooWide is false and runs showNotify, so the loop begins
		// unpaused.
		this.sizeChanged(240, 225);
	
		//  initialise the game
		Game.init();
		
		while (!exiting)
		{
			// Checked once per Game.update; a width over 240 sets tooWide and pauses through
			// sizeChanged. A narrower width is not rechecked here.
			if(this.getWidth() > 240)
			{
				this.sizeChanged(this.getWidth(), this.getHeight());
			}
			   
			//  gameloop
			Game.update();
   
			stateChangePending = false;
			
			// While paused, or before the frame interval has passed, this loop spins without
			// sleeping.
			while (!stateChangePending)
			{
				// Is the game active?
				if(paused == false)
				{
					
					long now = System.currentTimeMillis();
					if ((now - lastFrameTime) > (1000 / targetFps)) 
					{
						// Update the key stuff
						previousKeys = currentKeys;
						currentKeys = keyState;
						pressedKeys = (currentKeys & ~previousKeys);

						Thread.yield();

						// The 25 ms sleep runs inside every frame, in addition to the pacing
						// check.
						try { Thread.sleep(25); } catch ( Exception e) {}
						

						// The time is taken before the sleep and the paint, so the interval is
						// measured from the start of one frame to the start of the next.
						lastFrameTime = now;
						
						// Paint the game
						this.repaint();
						
						// Refresh any queued repaints
						this.serviceRepaints();
						
						Thread.yield();
		
						frameCount++;
					}
				}
			}
		}

		// Only reached once exiting is true.
		MILEENTRY.quit();
	}
	
	/**
	 * Custom paint logic
	 * @param graphics the graphics context to paint with
	 */
	
	public final void paint(Graphics graphics)
	{
		if(tooWide)
		{
			graphics.setColor(0x000000);
			graphics.setClip(0, 0, this.getWidth(), this.getHeight());
			graphics.fillRect(0,0,this.getWidth(), this.getHeight());
			graphics.setColor(0xffffff);
			
			String message = null;

			// Language values 1 to 5 pick a translation; any other value falls back to English.
			switch(Game.language)
			{
				case 1:
					message = "Ce jeu ne fonctionne qu'en mode \nportrait";					
					break;							
				case 2:
					message = "Questo gioco si pu\u00f2 eseguire solo \nin modalit\u00e0 verticale";					
					break;							
				case 3:
					message = "Dieses Spiel kann nur im \nPortrait-Modus gespielt werden.";					
					break;							
				case 4:
					message = "Este aplicaci\u00f3n s\u00f3lo se puede \njugar en vertical";
					break;							
				case 5:
					message = "Este jogo s\u00f3 pode ser jogado em \nmodo vertical";					
					break;							
				default:
					message = "This game can only be played in \nportrait mode";
					break;
			}
			
			
			// Centres the string horizontally using the default font's width of the whole string,
			// with its top edge at mid-height.
			graphics.drawString(message, 
					((this.getWidth() / 2) - (Font.getDefaultFont().stringWidth(message) / 2))
					, 
					this.getHeight()/2
					,
					Graphics.TOP | Graphics.LEFT
				);
			
			return;
		}
		
		// If more than 3000 ms have passed since the last paint (for example 3500 ms after a
		// stall), hiding and then showing again clears all key state and re-sends both pause
		// notifications before drawing.
		long now = Math.abs(System.currentTimeMillis());
		long sinceLastPaint = now - lastPaintTime;
		if (sinceLastPaint > 3000)
		{
			this.hideNotify();
			this.showNotify();
		}

		// Updated even when paused, so the gap check above measures only the time between paint
		// calls.
		lastPaintTime = System.currentTimeMillis();
		
		// Are we paused?
		if(paused == true)
			return;
		
		// Make the graphics context available to the drawing helpers
		GameCanvas.graphics = graphics;
		
		//  let the game draw itself
		Game.draw();
		
		// Load button images
        try 
        {
            // Loaded lazily on the first unpaused paint; if loading fails it stays null and is
            // retried on the next paint.
            if (buttonImage == null) 
            {
            	buttonImage = Image.createImage("/buttons.png");
			}
        }
        catch (Exception ex) 
        {
        	System.out.println("xxxx" + ex);
        }

			
		// Render the buttons
		graphics.setClip(0, 225, 240, this.getHeight());
		graphics.setColor(0x000000);
		graphics.fillRect(0,225,240, this.getHeight());
		if (buttonImage != null)
			graphics.drawImage(buttonImage, 0, 225, 0);
				
	}
		
	/**
	 * Advances the linear congruential generator and returns the next pseudo-random number
	 * @return a random number
	 * @type int
	 */
	
	static final int nextRandom()
	{
		// Linear congruential step; int overflow wraps, as Java defines. The seed can go negative
		// and Java division truncates toward zero, so results range from -32767 to 32767 and
		// callers can get negative values.
		randomSeed = randomSeed * 0x41c64e6d + 0x00003039;
		return ((randomSeed / 0x00010000) % 0x8000);
	}
	
	/**
	 * Returns the absolute value of an integer
	 * 
	 * @param value the integer to get the absolute value of
	 * @return the absolute value of the given integer
	 */
	
	static final int abs(int value)
	{	
		if(value < 0)
			return -value;
		
		return value;
	}
	
	/**
	 * Loads a PNG image resource
	 * @param resourcePath the path of the image without the ".png" extension
	 * @type String
	 * @return the sprite object
	 * @type Sprite
	 */
	
	static final Sprite loadImage(final String resourcePath)
	{			
		// A null path gives a null sprite without touching the image budget.
		if(resourcePath == null)
			return null;
		
		System.out.println("resourcePath: " + resourcePath);
		
		Sprite sprite = new Sprite();
		
		try 
		{
			// ".png" is appended here, so callers pass the path without an extension. On failure
			// null is returned, and the drawing helpers ignore null sprites.
			sprite.image = Image.createImage(resourcePath + ".png");			
		}
		catch(Exception e)
		{
			System.out.println("Failed to load image: " + resourcePath + ".png");
			e.printStackTrace();
			return null;
		}

		sprite.width = sprite.image.getWidth();
		sprite.height = sprite.image.getHeight();
		
		// estimate two bytes per pixel
		imageBytes += (sprite.width * sprite.height) * 2;
		System.out.println("Total Image space used: " + imageBytes + " bytes");
		
		return sprite;
	}
	
	/**
	 * Draws a width by height region of the sprite's image, starting at sourceX, sourceY in the image,
	 * with its top-left at x, y plus the offset, cropped to the viewport. In flipFlags, bit 1 mirrors
	 * horizontally (drawRegion transform 2), bit 2 gives transform 1, a vertical flip, and both
	 * together give 3, a 180-degree rotation.
	 */
	static final void drawSpriteRegion(
		Sprite sprite,
		int x, int y,
		int width, int height,
		int sourceX, int sourceY,
		int flipFlags
	){
		int transform = 0;
		int visibleX = 0;
		int visibleY = 0;
		int visibleWidth = 0;
		int visibleHeight = 0;

		// account for offsets
		x += offsetX;
		y += offsetY;
		
		// sanity checks to avoid null pointers and such
		if(sprite == null) return;
		if(sprite.image == null) return;
		
		// determine the drawRegion transform from the flip flags
		if((flipFlags & 1) == 1) transform = 2;
		if((flipFlags & 2) == 2) transform |= 1;

		// bounds check to see if anything's even on screen first
		if(x + width < clipLeft) return;
		if(x >= clipRight) return;
		if(y + height < clipTop) return;
		if(y >= clipBottom) return;
		
		// clip the rectangle to the viewport
		visibleX = x;
		visibleY = y;
		visibleWidth = width;
		visibleHeight = height;

		// Left
		if(visibleX < clipLeft)
		{										
			visibleWidth -= abs(visibleX - clipLeft);						
			visibleX = clipLeft;
		}

		// Top
		if(visibleY < clipTop)
		{							
			visibleHeight -= abs(visibleY-clipTop);			
			visibleY = clipTop;
		}

		// Right
		if((visibleX + visibleWidth) >= clipRight)
		{							
			visibleWidth = clipRight - visibleX;
		}
		
		if(visibleWidth < 0)
		{
			visibleWidth = 0;
		} 
		
		// Bottom
		if((visibleY + visibleHeight) >= clipBottom)
		{
			visibleHeight = clipBottom - visibleY;			
		}
		
		if(visibleHeight < 0)
		{
			visibleHeight = 0;
		}
	
		if(width < 0) width = 0;
		if(height < 0) height = 0;
		
		// The clip, not the drawRegion size, does the cropping: drawRegion below still receives
		// the full region at the unclipped x, y.
		graphics.setClip(visibleX, visibleY, visibleWidth, visibleHeight);
		
		// Clip the graphics
		graphics.clipRect(
			visibleX, 
			visibleY, 
			visibleWidth, 
			visibleHeight
		);
						
		// Draw the sprite region
		try
		{
			// MIDP drawRegion throws IllegalArgumentException when the source region lies outside
			// the image; that exception is swallowed here, so a bad region draws nothing.
			graphics.drawRegion(
				sprite.image,
				sourceX, sourceY, 
				width, height,
				transform,
				x, y,
				Graphics.LEFT | Graphics.TOP
			);	
		}
		catch(Exception e)
		{		
		}
	}
	
	/**
	 * Draws a sprite at the given coordinates
	 * @param sprite the sprite to draw
	 * @param x
	 * @param y
	 */
	
	static final void drawSprite(Sprite sprite, int x, int y)
	{
		// sanity checks to avoid null pointers and such
		if(sprite == null) return;
		if(sprite.image == null) return;

		// Account for the offset
		x += offsetX;
		y += offsetY;

		// clip the rectangle to the viewport

		int visibleX = x;
		int visibleY = y;
		int visibleWidth = sprite.width;
		int visibleHeight = sprite.height;

		if(visibleX < clipLeft)
		{
			// subtract amount outside left boundary
			visibleWidth -= abs(visibleX - clipLeft);			
			// this is where x starts to matter
			visibleX = clipLeft;
		}

		// Top
		if(visibleY < clipTop)
		{
			// subtract amount outside top boundary
			visibleHeight -= abs(visibleY-clipTop);			
			// this is where y starts to matter
			visibleY = clipTop;
		}

		// Right
		if((visibleX + visibleWidth ) >= clipRight)
		{
			// subtract amount outside right bounding
			visibleWidth = clipRight - visibleX;			
		}
		if(visibleWidth < 0)
		{
			visibleWidth = 0;
		} 
		
		// Bottom
		if((visibleY + visibleHeight) >= clipBottom)
		{
			// subtract amount outside bottom bounding
			visibleHeight = clipBottom - visibleY;			
		}
		if(visibleHeight < 0)
		{
			visibleHeight = 0;
		}							

		// Clip the graphics
		graphics.setClip(
			visibleX, visibleY, 
			visibleWidth, 
			visibleHeight
		);
		
		graphics.clipRect(
				visibleX, visibleY, 
				visibleWidth, 
				visibleHeight
			);
		
		// Draw the sprite		
		graphics.drawImage(
			sprite.image,					
			x,y,
			Graphics.LEFT | Graphics.TOP
		);			
	} 
	
	/**
	 * Draws a line onscreen
	 * @param x1
	 * @param y1
	 * @param x2
	 * @param y2
	 * @param color
	 */
	
	static void drawLine(
			int x1,
			int y1,
			int x2,
			int y2,
			int color
		)
	{		
		// account for offset
		x1 = x1 + offsetX;
		y1 = y1 + offsetY;
		x2 = x2 + offsetX;
		y2 = y2 + offsetY;

		// Clip the graphics
		graphics.setClip(
			clipLeft, clipTop, 
			clipRight-clipLeft,
			clipBottom-clipTop
		);

		graphics.clipRect(
			clipLeft, clipTop, 
			clipRight-clipLeft,
			clipBottom-clipTop
		);

		// Only the clip limits the line to the viewport; its endpoints are not adjusted.
		graphics.setColor(color);
		graphics.drawLine(
			x1,y1, 					
			x2,y2
		);	
	}
	
	/**
	 * Sets the viewport bounds and resets the drawing offset
	 */
	static void setViewport(int left, int top, int right, int bottom, int contextX, int contextY)
	{
		// Every helper crops to this rectangle; right and bottom are exclusive. Resetting the
		// offsets makes the next drawing use coordinates relative to the screen, not to any
		// earlier offset.
		clipLeft = left;
		clipTop = top;
		clipRight = right;
		clipBottom = bottom;

		offsetX = 0;
		offsetY = 0;	
	}
	
	/**
	 * Draws the outline of a rectangle clipped to the viewport
	 */
	static void drawRectOutline(
			int x, 
			int y, 
			int width, 
			int height,
			int color
		)
	{						
		// Computes the visible part of the rectangle and outlines that part, so a partly hidden
		// rectangle gets its outline drawn along the viewport edge.
		x += offsetX;
		y += offsetY;
		
		int visibleX = x;
		int visibleY = y;
		int visibleWidth = width;
		int visibleHeight = height;

		if(visibleX < clipLeft)
		{
			// subtract amount outside left boundary
			visibleWidth -= abs(visibleX-clipLeft);			
			// this is where x starts to matter
			visibleX = clipLeft;
		}

		// Top
		if(visibleY < clipTop)
		{
			// subtract amount outside top boundary
			visibleHeight -= abs(visibleY-clipTop);			
			// this is where y starts to matter
			visibleY = clipTop;
		}

		// Right
		if((visibleX + visibleWidth ) >= clipRight)
		{
			// subtract amount outside right bounding
			visibleWidth = clipRight - visibleX;			
		}
		if(visibleWidth < 0) visibleWidth = 0;
		
		// Bottom
		if((visibleY + visibleHeight) >= clipBottom)
		{
			// subtract amount outside bottom bounding
			visibleHeight = clipBottom - visibleY;			
		}
		if(visibleHeight < 0) visibleHeight = 0;		
		
		
		graphics.setClip(
				visibleX, visibleY, 
				(visibleWidth), 
				(visibleHeight));
			
		graphics.setColor(color);
		// MIDP drawRect covers width + 1 by height + 1 pixels, so subtracting one makes the
		// outline cover exactly visibleWidth by visibleHeight.
		graphics.drawRect(
			visibleX, visibleY, 
			(visibleWidth-1), 
			(visibleHeight-1));
	}
	
	/**
	 * Fills a square region of pixels in
	 * @param x
	 * @param y
	 */
	
	static void fillRect(
		int x, 
		int y, 
		int width, 
		int height,
		int color
	)
	{		
		// Fills the original rectangle and lets the clip computed below crop it to the viewport.
		x += offsetX;
		y += offsetY;
		
		int visibleX = x;
		int visibleY = y;
		int visibleWidth = width;
		int visibleHeight = height;

		if(visibleX < clipLeft)
		{
			// subtract amount outside left boundary
			visibleWidth -= abs(visibleX-clipLeft);			
			// this is where x starts to matter
			visibleX = clipLeft;
		}

		// Top
		if(visibleY < clipTop)
		{
			// subtract amount outside top boundary
			visibleHeight -= abs(visibleY-clipTop);			
			// this is where y starts to matter
			visibleY = clipTop;
		}

		// Right
		if((visibleX + visibleWidth ) >= clipRight)
		{
			// subtract amount outside right bounding
			visibleWidth = clipRight - visibleX;			
		}
		if(visibleWidth < 0) visibleWidth = 0;
		
		// Bottom
		if((visibleY + visibleHeight) >= clipBottom)
		{
			// subtract amount outside bottom bounding
			visibleHeight = clipBottom - visibleY;			
		}
		if(visibleHeight < 0) visibleHeight = 0;								

		// Clip the graphics
		graphics.setClip(
				visibleX, visibleY, 
				(visibleWidth), 
				(visibleHeight));
		
		graphics.clipRect(
				visibleX, visibleY, 
				(visibleWidth), 
				(visibleHeight));
			
		graphics.setColor(color);
		graphics.fillRect(
				x, y, 
				(width), 
				(height));
	}
		
	/**
	 * Repaints and yields the thread
	 */
	
	static final void repaintAndYield()
	{
		// Lets code outside the main loop, such as a long load, force a synchronous paint; while
		// paused it only yields.
		if(paused == false)
		{
			instance.repaint();
			instance.serviceRepaints();			
		}
		
		Thread.yield();				
	}
	
	/**
	 * Handles incoming keyPressed events
	 * @param key a key code
	 * @type int
	 */
	
	protected final void keyPressed(int key) 
	{		
		// Releases the previous key first, so a new press replaces a held key; pointerPressed
		// relies on this too.
		if(lastKey != 99)
		{
			keyReleased(lastKey);
		}
		
		lastKey = key;
		
		switch(key)
		{
			// Codes -1 to -7 map to bits 0x01 to 0x40. MIDP digit codes 49 to 57 map to 0x1000 to
			// 0x100000, star (42) to 0x400000 and pound (35) to 0x800000.
			case -1: keyState |= 0x01; break;			
			case -2: keyState |= 0x02; break;			
			case -3: keyState |= 0x04; break;						
			case -4: keyState |= 0x08; break;						
			case -5: keyState |= 0x10; break;									
			case -6: keyState |= 0x20; break;
			case -7: keyState |= 0x40; break;

			case KEY_NUM0: 
				break;
			
			// Number keys
			case KEY_NUM1: keyState |= 0x1000; break;
			case KEY_NUM2: keyState |= 0x2000; break;
			case KEY_NUM3: keyState |= 0x4000; break;
			case KEY_NUM4: keyState |= 0x8000; break;
			case KEY_NUM5: keyState |= 0x10000; break;
			case KEY_NUM6: keyState |= 0x20000; break;
			case KEY_NUM7: keyState |= 0x40000; break;
			case KEY_NUM8: keyState |= 0x80000; break;
			case KEY_NUM9: keyState |= 0x100000; break;
			case KEY_STAR: keyState |= 0x400000; break;
			case KEY_POUND: keyState |= 0x800000; break;
		}
	}
	
	/**
	 * Handles incoming keyReleased events
	 * @param key a key code
	 * @type int
	 */

	protected final void keyReleased(int key) 
	{
		// Clears the bit that keyPressed set for the same code.
		switch (key)
		{
			case -1: keyState &= ~0x01; break;			
			case -2: keyState &= ~0x02; break;			
			case -3: keyState &= ~0x04; break;
			case -4: keyState &= ~0x08; break;						
			case -5: keyState &= ~0x10; break;									
			case -6: keyState &= ~0x20; break;
			case -7: keyState &= ~0x40; break;
				
			case KEY_NUM0: 
				keyState &= ~0x200000;				
				break;
			
			// Number keys
			case KEY_NUM1: keyState &= ~0x1000; break;
			case KEY_NUM2: keyState &= ~0x2000; break;
			case KEY_NUM3: keyState &= ~0x4000; break;
			case KEY_NUM4: keyState &= ~0x8000; break;
			case KEY_NUM5: keyState &= ~0x10000; break;
			case KEY_NUM6: keyState &= ~0x20000; break;
			case KEY_NUM7: keyState &= ~0x40000; break;
			case KEY_NUM8: keyState &= ~0x80000; break;
			case KEY_NUM9: keyState &= ~0x100000; break;
			case KEY_STAR: keyState &= ~0x400000; break;
			case KEY_POUND: keyState &= ~0x800000; break;				
		}
	}
	
	/**
	 * Maps a touch to a key code: soft-key zones at y 200..225 sit above the button grid, which
	 * has two rows of seven buttons. The first match wins and the bounds are inclusive. Example: a
	 * tap at (40, 250) falls in column 36..66 of the first row and presses KEY_NUM2.
	 */
	protected final void pointerPressed(int x, int y) 
	{
		// Check the buttons		
		// Left soft key
		if(x >= 0 && x <= 47 && y >= 200 && y <= 225)
		{			
			 keyPressed(-6);
		}
		// Right soft key
		else if(x >= 193 && x <= 240 && y >= 200 && y <= 225)
		{		
			 keyPressed(-7);
		}
		// 1
		else if(x >= 0 && x <= buttonWidth && y >= buttonTopY && y <= buttonTopY+buttonHeight)
		{
			 keyPressed(KEY_NUM1);
		}
		// 2
		else if(x >= 36 && x <= 36+buttonWidth && y >= buttonTopY && y <= buttonTopY+buttonHeight)
		{		
			 keyPressed(KEY_NUM2);
		}
		// 3
		else if(x >= 70 && x <= 70+buttonWidth && y >= buttonTopY && y <= buttonTopY+buttonHeight)
		{		
			 keyPressed(KEY_NUM3);
		}
		// 4
		else if(x >= 104 && x <= 104+buttonWidth && y >= buttonTopY && y <= buttonTopY+buttonHeight)
		{		
			 keyPressed(KEY_NUM4);			
		}
		// 5
		else if(x >= 137 && x <= 137+buttonWidth && y >= buttonTopY && y <= buttonTopY+buttonHeight)
		{		
			 keyPressed(KEY_NUM5);
		}
		// 6
		else if(x >= 172 && x <= 172+buttonWidth && y >= buttonTopY && y <= buttonTopY+buttonHeight)
		{		
			 keyPressed(KEY_NUM6);			
		}
		// Up
		else if(x >= 206 && x <= 206+buttonWidth && y >= buttonTopY && y <= buttonTopY+buttonHeight)
		{
			 keyPressed(-1);
		}
		// 7
		else if(x >= 0 && x <= buttonWidth && y >= buttonTopY+50 && y <= buttonTopY+50+buttonHeight)
		{		
			 keyPressed(KEY_NUM7);
		}
		// 8
		else if(x >= 36 && x <= 36+buttonWidth && y >= buttonTopY+50 && y <= buttonTopY+50+buttonHeight)
		{		
			 keyPressed(KEY_NUM8);			
		}
		// 9
		else if(x >= 70 && x <= 70+buttonWidth && y >= buttonTopY+50 && y <= buttonTopY+50+buttonHeight)
		{		
			 keyPressed(KEY_NUM9);			
		}
		// Fire
		else if(x >= 104 && x <= 104+buttonWidth && y >= buttonTopY+50 && y <= buttonTopY+50+buttonHeight)
		{		
			 keyPressed(-5);			
		}
		// Left
		else if(x >= 137 && x <= 137+buttonWidth && y >= buttonTopY+50 && y <= buttonTopY+50+buttonHeight)
		{		
			 keyPressed(-3);			
		}
		// Right
		else if(x >= 172 && x <= 172+buttonWidth && y >= buttonTopY+50 && y <= buttonTopY+50+buttonHeight)
		{		
			 keyPressed(-4);		
		}
		// Down
		else if(x >= 206 && x <= 206+buttonWidth && y >= buttonTopY+50 && y <= buttonTopY+50+buttonHeight)
		{		
			 keyPressed(-2);			
		}
	}
		
	/**
	 * Uses the release position, so lifting off a different button releases that button's code
	 * instead. The original bit then stays set until the next keyPressed releases lastKey or
	 * hideNotify clears it.
	 */
	protected final void pointerReleased(int x, int y) 
	{
		// Check the buttons
		// Left soft key
		if(x >= 0 && x <= 47 && y >= 200 && y <= 225)
		{			
			 keyReleased(-6);
		}
		// Right soft key
		else if(x >= 193 && x <= 240 && y >= 200 && y <= 225)
		{			
			 keyReleased(-7);			
		}
		// 1
		else if(x >= 0 && x <= buttonWidth && y >= buttonTopY && y <= buttonTopY+buttonHeight)
		{		
			 keyReleased(KEY_NUM1);
		}
		// 2
		else if(x >= 36 && x <= 36+buttonWidth && y >= buttonTopY && y <= buttonTopY+buttonHeight)
		{		
			 keyReleased(KEY_NUM2);
		}
		// 3
		else if(x >= 70 && x <= 70+buttonWidth && y >= buttonTopY && y <= buttonTopY+buttonHeight)
		{		
			 keyReleased(KEY_NUM3);			
		}
		// 4
		else if(x >= 104 && x <= 104+buttonWidth && y >= buttonTopY && y <= buttonTopY+buttonHeight)
		{		
			 keyReleased(KEY_NUM4);			
		}
		// 5
		else if(x >= 137 && x <= 137+buttonWidth && y >= buttonTopY && y <= buttonTopY+buttonHeight)
		{		
			 keyReleased(KEY_NUM5);			
		}
		// 6
		else if(x >= 172 && x <= 172+buttonWidth && y >= buttonTopY && y <= buttonTopY+buttonHeight)
		{		
			 keyReleased(KEY_NUM6);			
		}
		// Up
		else if(x >= 206 && x <= 206+buttonWidth && y >= buttonTopY && y <= buttonTopY+buttonHeight)
		{			
			 keyReleased(-1);			
		}
		// 7
		else if(x >= 0 && x <= buttonWidth && y >= buttonTopY+50 && y <= buttonTopY+50+buttonHeight)
		{		
			 keyReleased(KEY_NUM7);			
		}
		// 8
		else if(x >= 36 && x <= 36+buttonWidth && y >= buttonTopY+50 && y <= buttonTopY+50+buttonHeight)
		{		
			 keyReleased(KEY_NUM8);			
		}
		// 9
		else if(x >= 70 && x <= 70+buttonWidth && y >= buttonTopY+50 && y <= buttonTopY+50+buttonHeight)
		{		
			 keyReleased(KEY_NUM9);			
		}
		// Fire
		else if(x >= 104 && x <= 104+buttonWidth && y >= buttonTopY+50 && y <= buttonTopY+50+buttonHeight)
		{		
			 keyReleased(-5);			
		}
		// Left
		else if(x >= 137 && x <= 137+buttonWidth && y >= buttonTopY+50 && y <= buttonTopY+50+buttonHeight)
		{		
			 keyReleased(-3);			
		}
		// Right
		else if(x >= 172 && x <= 172+buttonWidth && y >= buttonTopY+50 && y <= buttonTopY+50+buttonHeight)
		{		
			 keyReleased(-4);			
		}
		// Down
		else if(x >= 206 && x <= 206+buttonWidth && y >= buttonTopY+50 && y <= buttonTopY+50+buttonHeight)
		{		
			 keyReleased(-2);			
		}		
	}
	
	/**
	 * Called when the size of the screen changes
	 * @param width screen width
	 * @type int
	 * @param height screen height
	 * @type int
	 */
	
	protected final void sizeChanged(int width, int height)
	{
		// Called by run with 240 by 225 at startup and whenever the width exceeds 240; being too
		// wide pauses everything, while any other size resumes.
		if(width > 240)
		{
			tooWide = true;			
			this.hideNotify();					
			return;
		}
		
		tooWide = false;
		this.showNotify();
	}

	/**
	 * Read the specified resource into the given array.
	 * @param name
	 * @type String
	 * @param buffer
	 * @type byte[]
	 * @return
	 * @type int
	 */
	static int readResource(String name, byte[] buffer)
	{
		// Reads until the buffer is full or the stream ends. Any failure, including a missing
		// resource (getResourceAsStream returns null), prints a message and returns the count
		// reached so far.
		int count = 0;
		int bytesRead = 0;

		try
		{
			DataInputStream in = new DataInputStream(openResource(name));

			// Keep reading data until we fill the buffer
			do
			{
				count = in.read(buffer, bytesRead, buffer.length - bytesRead);
				if(count > 0) bytesRead += count;
			}
			while(count != -1 && bytesRead < (buffer.length));

			in.close();
		}
		catch(Exception e)
		{
			// Make a note of this
			System.out.println("Error: " + e.getMessage());
		}

		return bytesRead;
	}

	/**
	 * Opens a reader to read data from a resource.
	 * @param path
	 * @type String
	 * @return
	 * @type InputStream
	 */
	static InputStream openResource(String path)
	{
		// Open the resource and pass back the InputStream object
		return instance.getClass().getResourceAsStream(path);
	}
	
	/**
	 * Loads the saved game state from the record store
	 */
	
	static boolean readSaveData(String storeName) 
	{
        // Passing false means the store is never created here; a missing store throws, the
        // exception is swallowed, and Game.loadState is not called.
        RecordStore store = null;
        
        System.out.println("in ReadSaveData ");
          
        try 
        {
            store =
                RecordStore.openRecordStore(
                    storeName,
                    false
                );

            recordCount = store.getNumRecords();            
            
            System.out.println("recordstore: " + recordCount);
            
            store.getSizeAvailable();                			
            
            // Reads only the record numbered recordId and hands it to Game.loadState; every
            // failure is swallowed, and the method always returns true.
            byte[] recData = store.getRecord(recordId);

			if (recData != null) 
			{
				try 
				{
					DataInputStream in =
						new DataInputStream(new ByteArrayInputStream(recData));
					
					Game.loadState(in);
					
					in.close();
				} 
				catch (IOException e) {}
			}                
        }
        catch (Exception rse) {}
        
        if (store != null) 
        {
            try 
            {
                store.closeRecordStore();
            } 
            catch (RecordStoreException rse) {}
        }
        
        return true;
     }
	
	/**
	 * Saves the current game state to the record store
	 */

   static boolean writeSaveData(String storeName) 
   {
        RecordStore store = null;             
        byte[] recData = null;

        DataOutputStream out = null;

        // A recordId of -1 wipes the whole store before the new state is written.
        if (recordId == -1) 
        {
            try 
            {
                RecordStore.deleteRecordStore(storeName);
            } 
            catch (RecordStoreException wse) {}
        }

        try 
        {
            try 
            {
                // The state is serialised before the store is opened. An IOException becomes a
                // RecordStoreException, so the outer catch skips writing entirely.
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                out = new DataOutputStream(baos);
                Game.saveState(out);
                recData = baos.toByteArray();
                out.close();
            } 
            catch (IOException ioe) 
            {
            	System.out.println("error:" + ioe.toString());
                throw new RecordStoreException();
            }
            try 
            {
                store = RecordStore.openRecordStore(storeName, true);
            }
            catch (RecordStoreException e) { throw e; } 
            
            // fall back to the first record
            int recordNumber = recordId;
            
            if (recordNumber == -1) recordNumber = 1;
            
            // Overwrites the existing record; when it does not exist yet, MIDP throws
            // InvalidRecordIDException, a RecordStoreException, and the record is added instead.
            // On a fresh store the first added record gets id 1.
            try 
            {
                store.setRecord(recordNumber, recData, 0, recData.length);
            } 
            catch (RecordStoreException e) 
            {
                store.addRecord(recData, 0, recData.length);
            }
            
            System.out.println("no. of records: " + store.getNumRecords());

            if (store != null) 
            {
                try 
                {
                    store.closeRecordStore();
                } 
                catch (RecordStoreException rse) {}
            }
        } 
        catch (RecordStoreException rse)
        {
            // A store left open by a failed write is closed, and the failure is reported.
            if (store != null) 
            {
                try 
                {
                    store.closeRecordStore();
                } 
                catch (RecordStoreException rse2) {}
            }
            return false;
        }
        return true;
    }
	
	/**
	 * Draws the current text buffer with the given font
	 * @param font a font to use
	 * @param x
	 * @param y
	 * 
	 * @return the width of the text in pixels
	 */
	
	static int drawText(BitmapFont font, int x, int y)
	{
		// Draws the shared text buffer, shifting x according to BitmapFont.alignment. The returned
		// width is measured before any justification spacing.
		if(font == null)
			return 0;
		
		// For a fixed-width font, loadFontFile stores the glyph width in lineHeight, so this is
		// the width of every glyph.
		int charWidth = font.lineHeight;
		int spacesPassed = 0;
		int textWidth = measureTextWidth(font);
		
		// Horizontal alignment: 1 = centred, 2 = right aligned
		if(BitmapFont.alignment != 0)
		{
			if(BitmapFont.alignment == 1)
			{
				// Example: a 50-pixel string shifts left by 25 to centre it on x.
				x -= textWidth >> 1;
			}
			else if(BitmapFont.alignment == 2)
			{
				x -= textWidth;
			}
		}
		
		// Justified text spreads the slack to the line width over the spaces; the remainder goes
		// to the last space
		if(BitmapFont.alignment == 3)
		{
			int slack;
			if((slack = font.lineWidth - textWidth) > 0 && countSpaces(text) > 0)
			{
				font.spaceExtra = slack / countSpaces(text);
				font.spaceRemainder = slack % countSpaces(text);
				font.extraSpaceIndex = countSpaces(text);
			}
		}
		else
		{
			// Clears the justification spacing so that an earlier justified draw does not widen
			// the spaces in this one.
			font.spaceExtra = 0;
			font.spaceRemainder = 0;
		}
		
		for(int i = 0; i < text.length(); i++)
		{
			char chr = text.charAt(i);
			int sourceY = 0;
			int index;
			
			// Characters not in the font advance by fallbackWidth plus spacing, plus any
			// justification extra; they draw nothing.
			if((index = font.chars.indexOf(chr)) == -1)
			{
				// Unknown characters are treated as spaces
				int next = x + (font.fallbackWidth + font.spacing);
				spacesPassed++;
				x = next + font.spaceExtra;
				if(spacesPassed == font.extraSpaceIndex)
				{
					x += font.spaceRemainder;
				}
			}
			else
			{
				int sourceX;
				if(font.mode == 0)
				{
					// Proportional glyphs take their width and sheet position from the font's byte
					// arrays; masking with 0xff reads the positions as 0 to 255.
					charWidth = font.charWidths[index];
					sourceX = font.sourceX[index] & 0xff;
					sourceY = font.sourceY[index] & 0xff;
				}
				// Fixed-width glyphs wrap onto further rows of the sheet
				else if((sourceX = index * charWidth) >= font.sheet.width)
				{
					sourceY = sourceX / font.sheet.width * font.cellHeight;
					sourceX %= font.sheet.width;
				}
				
				// The glyph is clipped to the viewport like any sprite; a null sheet draws
				// nothing, but x still advances.
				drawSpriteRegion(font.sheet, x, y, charWidth, font.cellHeight, sourceX, sourceY, 0);
				
				if(font.mode == 0)
				{
					x += font.charWidths[index] + font.spacing;
				}
				else
				{
					x += font.lineHeight + font.spacing;
				}
			}
		}
		
		return textWidth;
	}
	
	/**
	 * Loads a bitmap font from its image and definition file
	 * @param basePath the path of both files without extension
	 * 
	 * @return the font
	 */
	
	static BitmapFont loadFont(final String basePath)
	{
		// Load the sprite
		Sprite sheet = loadImage(basePath);

		// Expects basePath.png and basePath.fnt. If the image fails to load, the font
		// still loads with a null sheet.
		return loadFontFile(basePath, sheet);
	}
	
	/**
	 * Creates a BitmapFont from a definition file
	 * @param filename the definition file without extension
	 * @type String
	 * @param sheet the sprite to set as the font's glyph sheet
	 * @type Sprite
	 * @return the font
	 * @type BitmapFont
	 */

	private final static BitmapFont loadFontFile(String filename, Sprite sheet)
	{				
		// The .fnt layout is a character count byte, a mode byte, a cell height byte and one byte
		// per character. After that come either three arrays of count bytes (source X, source Y,
		// widths) or a single fixed glyph width byte.
		int bytesRead = 0;
		BitmapFont font = new BitmapFont();
		font.sheet = sheet;
		
		try 
		{
			DataInputStream in = new DataInputStream(openResource(filename + ".fnt"));	
			
			int charCount = in.readUnsignedByte();
			
			// FONT MODE: 0 = per-character glyphs, 1 = fixed width
			font.mode = (in.readUnsignedByte() == 1) ? 0 : 1;

			// GLOBAL PROPERTIES
			font.cellHeight = in.readUnsignedByte();			
			
			// DEFINITIONS
			text.setLength(0);

			for(int i = 0; i < charCount; i++)
			{
				// Each character is one byte, so fonts can only hold codes 0 to 255.
				text.append((char)in.readUnsignedByte());
			}
			
			font.chars = text.toString();
			
			if(font.mode == 0)
			{					
				font.charWidths = new byte[charCount];
				font.sourceX = new byte[charCount];
				font.sourceY = new byte[charCount];				
				
				int count;
				// read can return fewer bytes than asked for, so it loops until the array is full
				// or the stream ends.
				do
				{
					count = in.read(font.sourceX, bytesRead, font.sourceX.length-bytesRead);
					bytesRead += count;
				}
				while(count != -1 && bytesRead < font.sourceX.length);
				
				bytesRead = 0;
				
				do
				{
					count = in.read(font.sourceY, bytesRead, font.sourceY.length-bytesRead);
					bytesRead += count;
				}
				while(count != -1 && bytesRead < font.sourceY.length);
				
				bytesRead = 0;
				
				do
				{
					count = in.read(font.charWidths, bytesRead, font.charWidths.length-bytesRead);
					bytesRead += count;
				}
				while(count != -1 && bytesRead < font.charWidths.length);
				
			}
			else
			{
				// Read the character width
				font.lineHeight = in.readUnsignedByte();					
			}

			in.close();

		}
		catch(Exception e)
		{
			System.out.println("Error reading font definition for " + filename);
			e.printStackTrace();
		}

		return font;
	}
	
	/**
	 * Returns width in pixels of the current text buffer
	 * @param font a font to use
	 * 
	 * @return the width of the string in pixels
	 */
	
	static int measureTextWidth(BitmapFont font)
	{
		// Adds each character's advance plus spacing, then removes the trailing spacing. Example:
		// "AB" with widths 5 and 6 and spacing 1 gives 5 + 1 + 6 + 1 - 1 = 12. An empty buffer
		// gives minus the spacing.
		int width = 0;
		
		for (int i = text.length()-1; i >= 0; i--)
		{			
			char chr = text.charAt(i);
			
			// Get the index of the character
			int index = font.chars.indexOf(chr);
			
			// Unknown characters use the fallback width
			if(index == -1)
			{
				width += font.fallbackWidth;
			}
			// Check the type of font
			else if(font.mode == 0)
			{
				// Add the width of the character
				width += font.charWidths[index];
			}
			// A fixed-width font
			else
			{
				width += font.lineHeight;
			}
			
			// Add the spacing between characters
			width += font.spacing;
		}
		
		// Remove the spacing from the last character
		width -= font.spacing;
		return width;
	}
	
	/**
	 * Returns the number of spaces within a string of text
	 * @param buffer a string of text
	 * 
	 * @return number of spaces
	 */
	
	private static int countSpaces(StringBuffer buffer)
	{
		// Counts only plain space characters; the unknown characters that drawText also advances
		// over as spaces are not counted.
		int count = 0;
		
		for(int i = buffer.length()-1; i >= 0; i--)
		{
			if(buffer.charAt(i) == ' ')
				count++;
		}
		
		return count;
	}
}
