/*
 * A full-screen MIDP canvas, kept as one shared instance, runs the game loop thread and forwards
 * visibility and paint events to GameEngine. It also offers static helpers for clipped drawing,
 * bitmap text, key bitmasks, resources, record-store saves and sound slots. The loop thread calls
 * GameEngine.initGame once, then GameEngine.handleStateChange for each state, followed by frames:
 * each frame latches the key bits and repaints, and paint stores its Graphics and runs
 * GameEngine.updateFrame. The draw helpers use that stored Graphics along with the shared clip
 * rectangle and offset. Key callbacks set bits in heldKeys on the event thread, and drawText and
 * measureText read their input from the shared textBuffer.
 */
package MILE;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

final class GameScreen extends Canvas implements Runnable 
{

	/**
	 * sounds gets maxSounds+1 slots, 10 in all; playSound uses the last slot as scratch space
	 * while it swaps two clips.
	 */
	static int maxSounds = 9;

	/**
	 * This instance is created during class initialization, before the static initializers
	 * declared below it run. The constructor, and the GameEngine it creates, therefore see those
	 * later fields at their defaults: textBuffer and sounds are null and clipRight is 0. Any value
	 * the constructor gives a later field that has an initializer is overwritten afterwards.
	 */
	static GameScreen instance = new GameScreen();
	/**
	 * This is non-null once start has run, and start uses it to refuse a second loop thread.
	 */
	private volatile Thread thread;
	static boolean quit; //Loop Parameters
	static boolean stateChangePending;
	/**
	 * This is the target frames per second. run waits more than 1000/frameRate ms between frames
	 * (more than 66 ms at 15), so the value must stay above zero.
	 */
	static int frameRate;

	// Draw Text
	static StringBuffer textBuffer = new StringBuffer(32);
	static int frameCount = 0;
	/**
	 * paint compares the current time against this value to detect a gap of more than 3 seconds
	 * between paints.
	 */
	public static long lastPaintTime = System.currentTimeMillis();

	/**
	 * This is the state of nextRandom. It starts at a fixed value, so the sequence is the same on
	 * every launch unless the field is reassigned.
	 */
	static int randomSeed  = 564356;

	/**
	 * paint sets this at the start of each call. It is null before the first paint, so the draw
	 * helpers only work inside a paint pass.
	 */
	static Graphics graphics; 

	/**
	 * This is an estimate at 2 bytes per pixel. loadTexture raises it and unloadTexture lowers it.
	 */
	static int imageBytes = 0; // Load Texture

	static int screenHeight; // set by the constructor (instance is made first); an initial value would overwrite it
	/**
	 * The clip rectangle is kept as four edges, with right and bottom exclusive in the visibility
	 * tests. offsetX and offsetY are added to every drawing coordinate before clipping.
	 */
	static int clipLeft = 0;
	static int clipTop = 0;
	static int clipRight = 240;
	static int clipBottom;
	static int offsetX = 0;
	static int offsetY = 0;

	/**
	 * Key callbacks write this bitmask. Codes -1 to -7 map to bits 0x1 through 0x40, digits 1 to 9
	 * map to 0x1000 through 0x100000, star is 0x400000 and pound is 0x800000. Digit 0 sets no bit.
	 */
	static int heldKeys;
	static int previousKeys;
	/**
	 * updateKeys copies heldKeys into this field once per frame, so all reads within one frame see
	 * the same value. pressedKeys keeps only the bits that were newly set since the previous
	 * frame.
	 */
	static int currentKeys;
	static int pressedKeys;

	/**
	 * This holds the code of the most recent keyPressed. It starts at -1, so the first soft-key
	 * press may release bit 0x1.
	 */
	public static int lastKey = -1;
	public static long lastKeyTime = System.currentTimeMillis();

	/**
	 * This is the record that is read and written in the save store. A value of -1 makes
	 * writeSaveData delete the store and write record 1.
	 */
	static int recordId = 1; 
	/**
	 * readSaveData sets this to the number of records in the store.
	 */
	static int recordCount = 0;

	/**
	 * When this is false, playSound returns false without playing anything.
	 */
	static boolean soundEnabled = true;
	static TunePlayer[] sounds;
	/**
	 * This is the next free slot in sounds and the id of the next sound. createSound throws
	 * ArrayIndexOutOfBoundsException once it reaches sounds.length.
	 */
	static int soundCount = 0;
	/**
	 * This block runs after instance was constructed, so clipBottom picks up the height the
	 * constructor read. If the block were placed above the instance field, clipBottom would be 0.
	 */
	static 
	{
		quit = false;
		stateChangePending = false;
		frameRate = 15;
		clipBottom = screenHeight;
		sounds = new TunePlayer[maxSounds+1];
	}

	public GameScreen() {
		super();

		// GameEngine is created before full-screen mode is set, so it runs while screenHeight is
		// still 0.
		new GameEngine();

		//Fullscreen mode
		setFullScreenMode(true);

		//Get screen size to draw on
		screenHeight = getHeight();
	}

	/**
	 * Starts the loop thread only once. Later calls return at once because thread stays non-null,
	 * even after run has finished.
	 */
	public final void start() 
	{
		if (thread != null)
			return;

		thread = new Thread(this);
		thread.start();
	}

	protected final void showNotify()
	{
		GameEngine.onVisibilityChange(2);
	}

	/**
	 * Clears every key mask, so no bit stays set for a key whose release is never delivered.
	 */
	protected final void hideNotify()
	{
		GameEngine.onVisibilityChange(1);
		clearKeys();
	}

	/**
	 * Runs on the thread created by start. The code works with a fixed width of 240 pixels, while
	 * the height comes from getHeight. quit is only checked after a state's inner loop ends. Once
	 * it is set, the app leaves through MILEENTRY.exitApp.
	 */
	public final void run()
	{
		long lastFrameTime = 0;

		//Set fullscreen mode
		setFullScreenMode(true);

		//Setup orientation
		this.sizeChanged(240, screenHeight);

		// Run init func
		GameEngine.initGame();

		//Main loop
		while (!quit)
		{
			//Run update function
			GameEngine.handleStateChange();

			//No state change requested yet
			stateChangePending = false;
			// Busy-waits until stateChangePending is set elsewhere; without that the next update
			// never runs.
			while (!stateChangePending)
			{
				long currentTime = System.currentTimeMillis();
				// The test uses a strict comparison and integer division. At 15 fps the gap must
				// exceed 66 ms, and the 20 ms sleep adds to each frame's length.
				if ((currentTime - lastFrameTime) > (1000/frameRate))
				{
					//Update key states
					updateKeys();

					lastFrameTime = currentTime;

					//Redraw screen
					repaint();
					// serviceRepaints blocks until paint, and with it GameEngine.updateFrame, has
					// finished. The frame is therefore drawn before the sleep and the next key
					// update.
					serviceRepaints();

					try 
					{
						Thread.sleep(20);
					}
					catch (Exception e) {}
					Thread.yield();

					frameCount++;
				}
			}
		}
		MILEENTRY.exitApp();
	}

	protected final void paint(Graphics gr)
	{
		// A gap of more than 3000 ms between paints is treated as if the canvas had been hidden
		// and shown again. The engine receives both visibility codes and the key state is cleared.
		long sinceLastPaint=System.currentTimeMillis() - lastPaintTime;
		if(sinceLastPaint>3000)
		{
			hideNotify();
			showNotify();
		}
		lastPaintTime=System.currentTimeMillis();

		// The static helpers draw through this field; only the Graphics of the current paint call
		// is valid.
		graphics = gr;

		//Run paint function
		GameEngine.updateFrame();
	}

	/**
	 * A linear congruential step using wrapping int arithmetic. Java division and remainder keep
	 * the sign of the dividend, so results range from -32767 to 32767, not only 0 to 32767.
	 */
	static final int nextRandom() 
	{
		randomSeed = 1103515245*randomSeed + 12345;
		return (randomSeed / 65536) % 32768;
	}

	/**
	 * abs(Integer.MIN_VALUE) returns MIN_VALUE, because its negation overflows.
	 */
	static final int abs(int value) 
	{
		if (value < 0)
			return -value;

		return value;
	}

	/**
	 * Loads name plus ".png" through Image.createImage and returns null on any failure. A 32 by 16
	 * image adds 1024 to imageBytes.
	 */
	static final Texture loadTexture(String name) 
	{
		System.out.println("Creating: " + name);
		Texture texture = new Texture();
		texture.name = name;

		try 
		{
			texture.image = Image.createImage(name+".png");
		}
		catch (Exception e) 
		{
			System.out.println("Failed to load image: " + name + ".png");
			e.printStackTrace();
			return null;
		}

		texture.width = texture.image.getWidth();
		texture.height = texture.image.getHeight();
		imageBytes += 2*texture.width*texture.height;
		System.out.println("Total Image space used: " + imageBytes + " bytes");
		return texture;
	}

	/**
	 * Returns null so callers can write texture = unloadTexture(texture). Only the image is
	 * dropped; width and height keep their values, and a texture without an image leaves
	 * imageBytes unchanged.
	 */
	static final Texture unloadTexture(Texture texture) {
		if (texture == null)
			return texture;

		if (texture.image != null) 
		{
			imageBytes -= 2*texture.width*texture.height;
			System.out.println("Total Image space used: " + imageBytes + " bytes (" + imageBytes/2 + ")");
			texture.image = null;
		}

		return null;
	}

	/**
	 * Draws a width by height region, taken from (sampleX, sampleY), at (left, top) plus the
	 * offset. Nothing is drawn when texture or its image is null, or when none of the four corners
	 * lies inside the clip.
	 */
	static final void drawTextureRegion(Texture texture, int left, int top, int width, int height, int sampleX, int sampleY, int flags)
	{
		int transform = 0;

		int x = left + offsetX;
		int y = top + offsetY;
		if (texture == null) 
		{
			return;
		}

		if (texture.image == null) 
		{
			return;
		}

		// Bit 1 mirrors horizontally, bit 2 flips vertically
		if ((flags & 1) == 1) 
		{
			// 2 and 1 are the Sprite transform values for a mirror and a vertical flip. Setting
			// both flags gives 3, which is a 180-degree rotation.
			transform = 2;
		}

		if ((flags & 2) == 2) 
		{
			transform |= 1;
		}

		// Each of the four tests checks one corner of the destination rectangle against the clip
		// edges.
		boolean offScreen = true;

		if (x >= clipLeft && x < clipRight && y >= clipTop && y < clipBottom) 
		{
			offScreen = false;
		}

		if (x+width >= clipLeft && x+width < clipRight && y+height >= clipTop && y+height < clipBottom) 
		{
			offScreen = false;
		}

		if (x >= clipLeft && x < clipRight && y+height >= clipTop && y+height < clipBottom) 
		{
			offScreen = false;
		}

		if (x+width >= clipLeft && x+width < clipRight && y >= clipTop && y < clipBottom) 
		{
			offScreen = false;
		}

		if (offScreen) 
		{
			return;
		}

		// Example: with x at -5, width 20 and clipLeft 0, the clip becomes 15 wide starting at 0.
		// With x at 230, width 20 and clipRight 240, the clip is 10 wide.
		int clipOffsetX = x;
		int clipOffsetY = y;
		int clipWidth = width;
		int clipHeight = height;

		if (clipOffsetX < clipLeft) 
		{
			clipWidth = width - abs(clipOffsetX - clipLeft);
			clipOffsetX = clipLeft;
		}

		if (clipOffsetY < clipTop) 
		{
			clipHeight = height - abs(clipOffsetY - clipTop);
			clipOffsetY = clipTop;
		}

		if (clipOffsetX + clipWidth >= clipRight) 
		{
			clipWidth = clipRight - clipOffsetX;
		}

		// A rectangle that ends left of clipLeft produces a negative width; it is floored at 0 so
		// setClip gets a valid size.
		if (clipWidth < 0) 
		{
			clipWidth = 0;
		}

		if (clipOffsetY + clipHeight >= clipBottom) 
		{
			clipHeight = clipBottom - clipOffsetY;
		}

		if (clipHeight < 0) 
		{
			clipHeight = 0;
		}

		graphics.setClip(clipOffsetX,clipOffsetY,clipWidth,clipHeight);

		graphics.clipRect(clipOffsetX,clipOffsetY,clipWidth,clipHeight);

		try 
		{
			// drawRegion throws when the region exceeds the image; that error is caught here and
			// logged with the texture name.
			graphics.drawRegion(texture.image, sampleX, sampleY, width, height, transform, x, y, Graphics.TOP | Graphics.LEFT);
		} 
		catch (Exception e)
		{
			System.out.println("texture error: " + texture.name);
		}
	}

	/**
	 * Draws the whole texture with no corner test and relies on the clip alone. For example, x at
	 * 250 with width 16 gives a clip width of -10, which becomes 0, so nothing shows.
	 */
	static final void drawTexture(Texture texture, int left, int top)
	{
		if (texture == null) 
		{
			return;
		}

		if (texture.image == null) 
		{
			return;
		}
		int x = left + offsetX;
		int y = top + offsetY;

		int clipOffsetX = x;
		int clipOffsetY = y;
		int clipWidth = texture.width;
		int clipHeight = texture.height;

		if (clipOffsetX < clipLeft) 
		{
			clipWidth = texture.width - abs(clipOffsetX - clipLeft);
			clipOffsetX = clipLeft;
		}

		if (clipOffsetY < clipTop) 
		{
			clipHeight = texture.height - abs(clipOffsetY - clipTop);
			clipOffsetY = clipTop;
		}

		if (clipOffsetX + clipWidth >= clipRight) 
		{
			clipWidth = clipRight - clipOffsetX;
		}

		if (clipWidth < 0) 
		{
			clipWidth = 0;
		}

		if (clipOffsetY + clipHeight >= clipBottom) 
		{
			clipHeight = clipBottom - clipOffsetY;
		}

		if (clipHeight < 0) 
		{
			clipHeight = 0;
		}

		graphics.setClip(clipOffsetX,clipOffsetY,clipWidth,clipHeight);

		graphics.clipRect(clipOffsetX,clipOffsetY,clipWidth,clipHeight);

		graphics.drawImage(texture.image, x, y, Graphics.TOP | Graphics.LEFT);
	}

	static final void drawLine(int startX, int startY, int endX, int endY, int color) 
	{
		// A line is clipped only to the whole clip area; its endpoints are shifted by the offset
		// without any clipping of their own.
		graphics.setClip(clipLeft,clipTop,clipRight-clipLeft,clipBottom-clipTop);

		graphics.clipRect(clipLeft,clipTop,clipRight-clipLeft,clipBottom-clipTop);

		graphics.setColor(color);
		graphics.drawLine(startX + offsetX, startY + offsetY, endX + offsetX, endY + offsetY);
	}

	/**
	 * Sets the clip rectangle by its four edges, and the offset added to every draw position.
	 */
	static final void setClipArea(int left, int top, int right, int bottom, int offX, int offY) {
		clipLeft = left;
		clipTop = top;
		clipRight = right;
		clipBottom = bottom;
		offsetX = offX;
		offsetY = offY;
	}

	/**
	 * Called first in every frame: the viewport goes back to the whole screen with no offset, as
	 * it stands at start-up, so a clip narrowed in the last frame does not carry over.
	 */
	static final void resetClipArea() {
		setClipArea(0, 0, 240, screenHeight, 0, 0);
	}

	/**
	 * Draws the outline of the rectangle after clipping, not the original one, so a box cut by the
	 * clip shows an edge along the clip border.
	 */
	static final void drawRectOutline(int left, int top, int width, int height, int color) {
		int x = left + offsetX;
		int y = top + offsetY;

		int clipOffsetX = x;
		int clipOffsetY = y;
		int clipWidth = width;
		int clipHeight = height;

		if (clipOffsetX < clipLeft) {
			clipWidth = width - abs(clipOffsetX - clipLeft);
			clipOffsetX = clipLeft;
		}

		if (clipOffsetY < clipTop) {
			clipHeight = height - abs(clipOffsetY - clipTop);
			clipOffsetY = clipTop;
		}

		if (clipOffsetX + clipWidth >= clipRight) {
			clipWidth = clipRight - clipOffsetX;
		}

		if (clipWidth < 0) {
			clipWidth = 0;
		}

		if (clipOffsetY + clipHeight >= clipBottom) {
			clipHeight = clipBottom - clipOffsetY;
		}

		if (clipHeight < 0) {
			clipHeight = 0;
		}

		graphics.setClip(clipOffsetX,clipOffsetY,clipWidth,clipHeight);

		graphics.setColor(color);

		// One is subtracted because Graphics.drawRect covers width+1 by height+1 pixels.
		graphics.drawRect(clipOffsetX , clipOffsetY , clipWidth - 1 , clipHeight - 1);
	}

	static final void fillRectClipped(int left, int top, int width, int height, int color) {
		int x = left + offsetX;
		int y = top + offsetY;

		int clipOffsetX = x;
		int clipOffsetY = y;
		int clipWidth = width;
		int clipHeight = height;

		if (clipOffsetX < clipLeft) {
			clipWidth = width - abs(clipOffsetX - clipLeft);
			clipOffsetX = clipLeft;
		}

		if (clipOffsetY < clipTop) {
			clipHeight = height - abs(clipOffsetY - clipTop);
			clipOffsetY = clipTop;
		}

		if (clipOffsetX + clipWidth >= clipRight) {
			clipWidth = clipRight - clipOffsetX;
		}

		if (clipWidth < 0) {
			clipWidth = 0;
		}

		if (clipOffsetY + clipHeight >= clipBottom) {
			clipHeight = clipBottom - clipOffsetY;
		}

		if (clipHeight < 0) {
			clipHeight = 0;
		}

		graphics.setClip(clipOffsetX,clipOffsetY,clipWidth,clipHeight);

		graphics.clipRect(clipOffsetX,clipOffsetY,clipWidth,clipHeight);

		graphics.setColor(color);
		// Fills the unclipped rectangle and lets the clip set above trim it.
		graphics.fillRect(x, y, width, height);
	}

	/**
	 * Repaints and blocks until paint has finished, so a redraw can be forced outside the frame
	 * loop.
	 */
	static final void refresh() 
	{
		instance.repaint();
		instance.serviceRepaints();
		Thread.yield();
	}

	static final void updateKeys() {
		previousKeys = currentKeys;
		currentKeys = heldKeys;
		// Example: previous 0x1 and current 0x3 give pressed 0x2. A key held across several frames
		// appears in pressedKeys only on its first frame.
		pressedKeys = currentKeys & (currentKeys ^ previousKeys);
	}

	/**
	 * Forgets every key, including keys still physically down, until they are pressed again.
	 */
	static final void clearKeys() {
		heldKeys = previousKeys = currentKeys = pressedKeys = 0;
	}

	// Negative key codes are device-specific keys; -6 and -7 are the soft keys
	protected final void keyPressed(int keyCode) 
	{   

		long sinceLastKey=System.currentTimeMillis()-lastKeyTime;
		// A soft key pressed 500 ms or more after the last key releases that other key, latches
		// once, then clears all masks. A quicker soft-key press only releases the last key's bit.
		// The soft key's own bit is set afterwards by the switch.
		if(keyCode == -6 || keyCode == -7)
		{
			if(sinceLastKey>=500)
			{
				if(lastKey!=keyCode)
					releaseKey(lastKey);
				updateKeys();
				clearKeys();
			}
			else
			{
				releaseKey(lastKey);
			}
		}
		// lastKey is recorded only after the soft-key check, because that check compares against
		// the previous key.
		lastKey = keyCode;
		lastKeyTime = System.currentTimeMillis();
		switch (keyCode) 
		{
		case -7:
			heldKeys |= 0x40;
			break;
		case -6:
			heldKeys |= 0x20;
			break;
		case -5:
			heldKeys |= 0x10;
			break;
		case -4:
			heldKeys |= 0x8;
			break;
		case -3:
			heldKeys |= 0x4;
			break;
		case -2:
			heldKeys |= 0x2;
			break;
		case -1:
			heldKeys |= 0x1;
			break;
		case Canvas.KEY_POUND:
			heldKeys |= 0x800000;
			break;
		case Canvas.KEY_STAR:
			heldKeys |= 0x400000;
			break;
		case Canvas.KEY_NUM0:
			break;
		case Canvas.KEY_NUM1:
			heldKeys |= 0x1000;
			break;
		case Canvas.KEY_NUM2:
			heldKeys |= 0x2000;
			break;
		case Canvas.KEY_NUM3:
			heldKeys |= 0x4000;
			break;
		case Canvas.KEY_NUM4:
			heldKeys |= 0x8000;
			break;
		case Canvas.KEY_NUM5:
			heldKeys |= 0x10000;
			break;
		case Canvas.KEY_NUM6:
			heldKeys |= 0x20000;
			break;
		case Canvas.KEY_NUM7:
			heldKeys |= 0x40000;
			break;
		case Canvas.KEY_NUM8:
			heldKeys |= 0x80000;
			break;
		case Canvas.KEY_NUM9:
			heldKeys |= 0x100000;
			break;
		default:
			break;
		}
	}

	/**
	 * Uses the same code-to-bit mapping as keyPressed but clears the bit; unknown codes change
	 * nothing.
	 */
	protected final void releaseKey(int keyCode){

		switch (keyCode) 
		{
		case -7:
			heldKeys &= ~0x40;
			break;
		case -6:
			heldKeys &=~ 0x20;
			break;
		case -5:
			heldKeys &= ~0x10;
			break;
		case -4:
			heldKeys &= ~0x8;
			break;
		case -3:
			heldKeys &= ~0x4;
			break;
		case -2:
			heldKeys &= ~0x2;
			break;
		case -1:
			heldKeys &= ~0x1;
			break;
		case Canvas.KEY_POUND:
			heldKeys &= ~0x800000;
			break;
		case Canvas.KEY_STAR:
			heldKeys &= ~0x400000;
			break;
		case Canvas.KEY_NUM0:
			break;
		case Canvas.KEY_NUM1:
			heldKeys &= ~0x1000;
			break;
		case Canvas.KEY_NUM2:
			heldKeys &=~ 0x2000;
			break;
		case Canvas.KEY_NUM3:
			heldKeys &=~ 0x4000;
			break;
		case Canvas.KEY_NUM4:
			heldKeys &=~ 0x8000;
			break;
		case Canvas.KEY_NUM5:
			heldKeys &=~ 0x10000;
			break;
		case Canvas.KEY_NUM6:
			heldKeys &=~ 0x20000;
			break;
		case Canvas.KEY_NUM7:
			heldKeys &=~ 0x40000;
			break;
		case Canvas.KEY_NUM8:
			heldKeys &=~ 0x80000;
			break;
		case Canvas.KEY_NUM9:
			heldKeys &=~ 0x100000;
			break;
		default:
			break;
		}
	}
	protected final void keyReleased(int keyCode)
	{
		// Releases of soft keys are ignored. Their bits stay set until the next soft-key press
		// clears them through releaseKey or clearKeys, or until hideNotify runs.
		if(keyCode == -6 || keyCode == -7)
		{
			; 
		}
		else
		{
			switch (keyCode) 
			{
			case -7:
				heldKeys &= ~0x40;
				break;
			case -6:
				heldKeys &=~ 0x20;
				break;
			case -5:
				heldKeys &= ~0x10;
				break;
			case -4:
				heldKeys &= ~0x8;
				break;
			case -3:
				heldKeys &= ~0x4;
				break;
			case -2:
				heldKeys &= ~0x2;
				break;
			case -1:
				heldKeys &= ~0x1;
				break;
			case Canvas.KEY_POUND:
				heldKeys &= ~0x800000;
				break;
			case Canvas.KEY_STAR:
				heldKeys &= ~0x400000;
				break;
			case Canvas.KEY_NUM0:
				break;
			case Canvas.KEY_NUM1:
				heldKeys &= ~0x1000;
				break;
			case Canvas.KEY_NUM2:
				heldKeys &=~ 0x2000;
				break;
			case Canvas.KEY_NUM3:
				heldKeys &=~ 0x4000;
				break;
			case Canvas.KEY_NUM4:
				heldKeys &=~ 0x8000;
				break;
			case Canvas.KEY_NUM5:
				heldKeys &=~ 0x10000;
				break;
			case Canvas.KEY_NUM6:
				heldKeys &=~ 0x20000;
				break;
			case Canvas.KEY_NUM7:
				heldKeys &=~ 0x40000;
				break;
			case Canvas.KEY_NUM8:
				heldKeys &=~ 0x80000;
				break;
			case Canvas.KEY_NUM9:
				heldKeys &=~ 0x100000;
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Fills buffer up to its length and returns the number of bytes read. Bytes past the end of
	 * the file are left untouched. A missing resource makes getResourceAsStream return null, the
	 * resulting exception is caught, and 0 is returned.
	 */
	static final int readResource(String name, byte[] buffer) 
	{
		int bytesRead = 0;
		int len = 0;
		try 
		{
			InputStream is = openResource(name);
			DataInputStream dis = new DataInputStream(is);

			do 
			{
				// read may return fewer bytes than asked for, so the loop repeats until the buffer
				// is full or the stream ends.
				len = dis.read(buffer, bytesRead, buffer.length - bytesRead);
				if (len != -1)
					bytesRead += len;
			}
			while(len != -1 && bytesRead < buffer.length);

			dis.close();
		}
		catch (Exception e) {
			System.out.println("Error: " + e.getMessage());
		}

		return bytesRead;
	}

	static final InputStream openResource(String name) 
	{
		// A name without a leading '/' resolves relative to this class's package.
		return instance.getClass().getResourceAsStream(name);
	}

	static final boolean readSaveData(String storeName) 
	{
		RecordStore rs = null;
		ByteArrayInputStream bais = null;
		DataInputStream dis = null;

		System.out.println("in ReadSaveData ");

		try
		{   
			rs = RecordStore.openRecordStore(storeName,false); //Opening the RecordStore

			/*** Getting the record Count now***/      

			recordCount = rs.getNumRecords();
			System.out.println("recordstore: "+recordCount);            
			rs.getSizeAvailable();

			// Reads only the record at recordId; a missing store or record leaves the game
			// state untouched. Always returns true.
			byte[] recData = rs.getRecord(recordId);            
			if(recData!=null)
			{
				try 
				{
					bais = new ByteArrayInputStream(recData);
					dis = new DataInputStream(bais);

					// GameEngine.load reads a DataInputStream, so its reads must match, in order
					// and type, what GameEngine.save writes.
					GameEngine.load(dis);
					dis.close();
				}
				catch (IOException e)
				{
				}
			}
		}
		catch (Exception e)
		{
		}

		/********closing the RecordStore********/ 
		if (rs!=null)
			try 
			{
				rs.closeRecordStore();
			}
		catch (RecordStoreException ex)
		{
		}  
		return true;
	}

	/**
	 * The game state is serialized before the store is opened. Returns false when serializing,
	 * opening or adding the record fails.
	 */
	static final boolean writeSaveData(String storeName)
	{
		RecordStore rs = null;
		byte[] saveBuf = null;
		ByteArrayOutputStream baos = null;
		DataOutputStream dos = null;


		// A recordId of -1 starts from an empty store, and the save is then written as record
		// 1.
		if (recordId == -1)
		{
			try 
			{
				RecordStore.deleteRecordStore(storeName);
			} 
			catch (RecordStoreException e)
			{
			}
		}

		try
		{

			//Make a ByteArrayOutputStream    
			try 
			{
				baos = new ByteArrayOutputStream();
				dos = new DataOutputStream(baos);

				GameEngine.save(dos);
				saveBuf = baos.toByteArray();
				dos.close();
			}
			catch (IOException e) 
			{
				System.out.println("error:"+e.toString());
				// The failure is rethrown as a RecordStoreException so the single outer catch
				// closes the store and returns false.
				throw new RecordStoreException();
			}

			try 
			{
				rs = RecordStore.openRecordStore(storeName,true);    //Creates the store if it does not exist
			}
			catch (RecordStoreException ex)
			{
				throw ex;
			}


			int recordNumber = recordId;
			if (recordNumber == -1) 
			{
				recordNumber = 1;
			}

			//Overwrite the record, or add it if it does not exist yet
			try 
			{
				// setRecord throws InvalidRecordIDException, a RecordStoreException, when the
				// record does not exist. addRecord then assigns the next id, which is 1 in a fresh
				// store.
				rs.setRecord(recordNumber,saveBuf,0,saveBuf.length);
			} 
			catch (RecordStoreException e)
			{
				rs.addRecord(saveBuf,0,saveBuf.length);
			}

			System.out.println("no. of records: "+rs.getNumRecords() ); 


			//Closing     
			if (rs!=null)
				try 
				{
					rs.closeRecordStore();
				}
			catch (RecordStoreException ex) 
			{
			} 
		}
		catch (RecordStoreException e)
		{
			// A store left open by a failed write is closed, and the failure is reported.
			if (rs != null)
				try 
				{
					rs.closeRecordStore();
				}
			catch (RecordStoreException ex) 
			{
			} 
			return false;
		}

		return true;
	}

	/**
	 * The new sound's id equals its slot index at creation time, and slots fill in order from 0.
	 */
	static final TunePlayer createSound(String name) 
	{
		System.out.println("CreateSound");
		TunePlayer sound = new TunePlayer();
		sound.name = name;
		sound.id = soundCount;

		sound.load();

		sounds[soundCount] = sound;

		soundCount++;
		return sound;
	}

	/**
	 * A prefetched sound plays directly. Otherwise the sound is played only if it sits in slot 3
	 * or above. The call returns false for null, when sound is disabled, for a sound that is not
	 * in the array, or for one in slots 0 to 2.
	 */
	static final boolean playSound(TunePlayer sound, int loops)
	{
		if (sound == null)
			return false;

		System.out.println("PlaySOUND: " + sound.id + " " + sound.name);
		if (!soundEnabled)
			return false;

		if (sound.player.getState() != Player.PREFETCHED) 
		{
			System.out.println("Sound is not prefetched");
			int index = -1;
			for (int i = 0; i < sounds.length; i++) 
			{
				if (sounds[i] == sound) 
				{
					index = i;
					break;
				}
			}

			if (index == -1)
				return false;

			if (index >= 3) 
			{
				int frontSlot = 0;
				if (index == 0)
					frontSlot = 1;

				// The clip sitting in frontSlot moves to the caller's old slot and the caller's
				// clip takes frontSlot, so the clip played moves to the front.
				sounds[sounds.length-1] = sounds[frontSlot];

				sounds[frontSlot] = sound;

				sounds[index] = sounds[sounds.length-1];
				sounds[sounds.length-1] = null;

				// Both clips are unloaded, the requested clip is reloaded and played, and the
				// displaced clip is reloaded afterwards. The result of play is what gets returned.
				sounds[index].unload();
				sound.unload();

				sound.load();

				boolean result = sound.play(loops, 255);

				sounds[index].load();

				return result;		
			}
			else 
			{
				return false;
			}
		}           
		return sound.play(loops, 255);
	}

	static final boolean stopSound(TunePlayer sound)
	{
		if (sound == null)
			return false;

		sound.stop();

		return true;
	}

	/**
	 * Draws the current contents of textBuffer, so the caller fills the buffer first. Returns the
	 * width measured before any justification.
	 */
	static final int drawText(BitmapFont font, int left, int top)
	{
		if (font == null)
			return 0;

		int glyphWidth = font.charWidth;
		int spacesSeen = 0;

		int textWidth = measureText(font);

		// Alignment: 0 left, 1 centered, 2 right, 3 justified
		if (BitmapFont.alignment != 0)
		{
			if (BitmapFont.alignment == 1) 
			{
				// Example: width 50 centered at 120 starts at 95; right-aligned at 120 it starts
				// at 70.
				left = left - (textWidth >> 1);
			}
			else if (BitmapFont.alignment == 2)
			{
				left = left - textWidth;  
			}
		}

		// Justified text spreads the gap to lineWidth over the spaces; e.g. gap 10 with 3 spaces
		// gives 3 extra each, and the last space (remainderSpace 3) gets the remainder 1. No gap,
		// no spread.
		if (BitmapFont.alignment == 3) 
		{
			font.justifyExtra = 0;
			font.justifyRemainder = 0;
			int missingSpace = font.lineWidth - textWidth;
			if (missingSpace > 0) 
			{
				int spaceCount = countSpaces(textBuffer);
				if (spaceCount > 0) 
				{
					font.justifyExtra = missingSpace / spaceCount;
					font.justifyRemainder = missingSpace % spaceCount;
					font.remainderSpace = spaceCount;
				}
			}
		}
		else 
		{
			font.justifyExtra = 0;
			font.justifyRemainder = 0;
		}

		for (int i = 0; i < textBuffer.length(); i++) 
		{
			char c = textBuffer.charAt(i);
			int sampleY = 0;

			int charIndex = font.chars.indexOf(c);
			if (charIndex == -1) 
			{
				// Characters missing from the font advance like a space
				left += font.spaceWidth + font.charSpacing;
				spacesSeen++;
				left += font.justifyExtra;
				if (spacesSeen == font.remainderSpace)
				{
					left += font.justifyRemainder;
				}
			}
			else 
			{
				int sampleX;
				if (font.type == 0)
				{
					glyphWidth = font.charWidths[charIndex];
					// The values are stored in signed bytes and masked back to 0 to 255, so glyph
					// positions cannot exceed 255.
					sampleX = font.charX[charIndex] & 0xff;
					sampleY = font.charY[charIndex] & 0xff;
				}
				else 
				{
					sampleX = charIndex * glyphWidth;
					if (sampleX >= font.texture.width)
					{
						// In a grid font the glyphs wrap onto rows. Example: charWidth 8, texture
						// width 64 and index 10 give 80, which becomes sampleX 16 in row 1 at
						// sampleY equal to the font height.
						sampleY = (sampleX / font.texture.width) * font.height;
						sampleX = sampleX % font.texture.width;
					}
				}

				drawTextureRegion(font.texture, left, top, glyphWidth, font.height, sampleX, sampleY, 0);

				if (font.type == 0) 
				{
					left += font.charWidths[charIndex] + font.charSpacing;
				}
				else 
				{
					left += font.charWidth + font.charSpacing;                
				}
			}
		}

		return textWidth;
	}

	/**
	 * Reads the ".fnt" file as bytes: the character count, the file type, the height, then one
	 * byte per character. A per-character font follows with all X values, then all Y values, then
	 * all widths; a grid font follows with a single width. On error the partly filled font is
	 * returned, and its texture is null if the image failed to load.
	 */
	static final BitmapFont loadFont(String name)
	{
		int xRead = 0;
		int i = 0;

		BitmapFont font = new BitmapFont();

		font.texture = loadTexture(name);

		DataInputStream dis;
		try 
		{
			InputStream is = openResource(name+".fnt");
			dis = new DataInputStream(is);

			int charCount = dis.readUnsignedByte();
			int fontType = dis.readUnsignedByte();
			// A file of type 1 has per-character metrics (font.type 0), any other a fixed-width grid
			// (font.type 1)
			if (fontType == 1) 
			{
				font.type = 0;
			}
			else 
			{
				font.type = 1;
			}

			font.height = dis.readUnsignedByte();
			// textBuffer is reused as scratch space here, which erases any text placed in it
			// before; refill it after loading a font.
			textBuffer.setLength(0);

			for(i = 0; i < charCount; i++) 
			{
				textBuffer.append((char)dis.readUnsignedByte());
			}

			font.chars = textBuffer.toString();

			if (font.type == 0) 
			{
				font.charWidths = new byte[charCount];
				font.charX = new byte[charCount];
				font.charY = new byte[charCount];

				int len;
				do {
					len = dis.read(font.charX, xRead, font.charX.length - xRead);
					xRead += len;
				} while(len != -1 && xRead < font.charX.length);

				int yRead = 0;
				do {
					len = dis.read(font.charY, yRead, font.charY.length - yRead);
					yRead += len;
				} while(len != -1 && yRead < font.charY.length);

				int widthsRead = 0;
				do {
					len = dis.read(font.charWidths, widthsRead, font.charWidths.length - widthsRead);
					widthsRead += len;
				} while(len != -1 && widthsRead < font.charWidths.length);

			}
			else 
			{
				font.charWidth = dis.readUnsignedByte();
			}

			dis.close();
		}
		catch (Exception ex)
		{
			System.out.println("Error reading font definition for " + name);
			ex.printStackTrace();
		}

		return font;
	}

	/**
	 * Sums each glyph's width plus charSpacing, then removes the final spacing. Characters not in
	 * the font count as spaceWidth. Example: widths 5 and 6 with spacing 1 give 12. An empty
	 * buffer gives -charSpacing.
	 */
	static final int measureText(BitmapFont font)
	{
		int width = 0;
		for(int i = textBuffer.length() -1; i >= 0; i--) 
		{
			char c = textBuffer.charAt(i);

			int charIndex = font.chars.indexOf(c);
			if (charIndex == -1) 
			{
				width += font.spaceWidth;
			}
			else 
			{
				if (font.type == 0) 
				{
					width += font.charWidths[charIndex];
				}
				else 
				{
					width += font.charWidth;
				}
			}

			width += font.charSpacing;
		}

		width -= font.charSpacing;        
		return width;
	}

	/**
	 * Counts only the ' ' character. drawText, however, spreads the justification over characters
	 * not found in the font.
	 */
	static final int countSpaces(StringBuffer buffer) 
	{
		int spaceCount = 0;
		for (int i = buffer.length() - 1; i >= 0; i--) 
		{
			char c = buffer.charAt(i);

			if (c == ' ')
			{
				spaceCount++;
			}
		}

		return spaceCount;
	}
}
