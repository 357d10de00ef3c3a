package MILE;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

final class MainCanvas extends Canvas implements Runnable
{
	static MainCanvas canvas = new MainCanvas();		// Used to access methods & properties
	private volatile Thread thread = null;
	static Graphics graphics;

	/**
	 * Written by the key event methods and copied once per drawn frame by updateKeys.
	 */
	static int heldKeys;
	static int previousKeys;
	static int currentKeys;
	static int pressedKeys;
	// bits set in heldKeys for the device's directional, select and soft keys
	static final int KEY_CODE_UP = 0x00000001;
	static final int KEY_CODE_DOWN = 0x00000002;
	static final int KEY_CODE_LEFT = 0x00000004;
	static final int KEY_CODE_RIGHT = 0x00000008;
	static final int KEY_CODE_FIRE = 0x00000010;
	static final int KEY_CODE_LEFT_SOFT = 0x00000020;
	static final int KEY_CODE_RIGHT_SOFT = 0x00000040;
	static final int KEY_CODE_POUND = 0x00800000;
	static final int KEY_CODE_STAR = 0x00400000;
	static final int KEY_CODE_0 = 0x00200000;
	static final int KEY_CODE_1 = 0x00001000;
	static final int KEY_CODE_2 = 0x00002000;
	static final int KEY_CODE_3 = 0x00004000;
	static final int KEY_CODE_4 = 0x00008000;
	static final int KEY_CODE_5 = 0x00010000;
	static final int KEY_CODE_6 = 0x00020000;
	static final int KEY_CODE_7 = 0x00040000;
	static final int KEY_CODE_8 = 0x00080000;
	static final int KEY_CODE_9 = 0x00100000;

	static boolean stopped = false;

	static StringBuffer text = new StringBuffer(32);

	static boolean stateChangePending = false;
	static int frameRate = 15;
	static int frameCount = 0;

	static boolean paused = false;

	static int randomSeed = 564356;

	static int imageBytes = 0;

	static int clipLeft = 0;
	static int clipTop = 0;
	static int clipRight = 128;
	static int clipBottom = 128;
	static int gfxOffsetX = 0;
	static int gfxOffsetY = 0;


	static int recordId = 1;
	static int recordCount = 0;

	//////////////// Sound ///////////////////////////////////////////////////////////

	static boolean soundEnabled = true;
	static RiffPlayer currentSound = null;
	static RiffPlayer pendingSound = null;
	static RiffPlayer pendingStopSound = null;
	static int pendingLoops = -1;

	static Vector sounds = new Vector();


	// constructor
	public MainCanvas()
	{
		new GameLogic();
	}


	public final void start()
	{
		if (thread == null) { thread = new Thread(this); thread.start(); }
	}

	protected final void showNotify()
	{
		paused = false;
		GameLogic.setPhase(2);
		System.out.println("State : "+GameLogic.state);
	}

	protected final void hideNotify()
	{
		// Keys are cleared so a key released while hidden does not stay set in heldKeys after
		// showNotify.
		paused = true;
        GameLogic.setPhase(1);
        stopPendingSound();
		resetKeys();
	}




	///////////////////////// Run logic ///////////////////////////////////////////////////////////


	public final void run()
	{
		long now = 0, lastFrameTime = 0;

		setFullScreenMode(true);
        // The viewport defaults assume a 128 by 128 screen.
        sizeChanged(128,128);

		GameLogic.init();

		while(!stopped)
		{
			GameLogic.update();
			stateChangePending = false;
			// Frames keep being drawn until stateChangePending becomes true. Only then does the
			// next GameLogic.update run.
			while(!stateChangePending)
			{
				// While paused this inner loop spins without yielding, and the frame cannot
				// complete until paused is cleared.
				if (paused) continue;
				// The frame interval is integer milliseconds: at frameRate 15 it is 1000/15 = 66,
				// so a frame is drawn only after more than 66 ms. A frameRate of 0 would divide by
				// zero.
				if ((now = System.currentTimeMillis()) - lastFrameTime > (1000/frameRate))
				{
					updateKeys();

					lastFrameTime = now;
					repaint();
					// Blocks until paint has run, so graphics and the rendered frame belong to this
					// iteration before sounds are serviced.
					serviceRepaints();

					Thread.yield();

					if (pendingSound!=null)
					{
						// The queued sound is cleared only when the start succeeds. A start that
						// fails or is refused while paused is retried on the next drawn frame.
						if (startPendingSound()) pendingSound = null;
					}
                    if (pendingStopSound != null)
                    {
                        stopPendingSound();
                        pendingStopSound = null;
                    }

                    frameCount ++;
				}
			}

		}
        MILEENTRY.exitApp();
	}


    ////////////////// paint ///////////////////////////////////////////////////////////////
    public final void paint(Graphics graphics)
    {
        if (!paused)
        {
            MainCanvas.graphics = graphics;
            GameLogic.render();
        }
    }


	/////////////////// random and general math ////////////////////////////////////////////
	static int nextRandom()
	{
		// Linear congruential step that relies on int overflow wrapping. The seed can go negative,
		// and Java division and remainder keep the sign, so results range from -32767 to 32767,
		// not 0 to 32767.
		return (randomSeed = ((randomSeed * 1103515245) + 12345))/65536 % 32768;
	}

	static int abs(int value)
	{
		if (value < 0) return -value;
		else return value;
	}

	/////////////////////// in-memory images ////////////////////////////////
    static GameImage loadImage(String resourcePath)
	{
		if (resourcePath == null) return null;

		System.out.println("resourcePath: " + resourcePath);

		GameImage image = new GameImage();

		try { image.img = Image.createImage(resourcePath+".png"); }
		catch(Exception e) { System.out.println("Failed to load image: "+resourcePath+".png"); e.printStackTrace(); return  null; }

		image.w = image.img.getWidth();
		image.h = image.img.getHeight();

		// estimated memory use, 2 bytes per pixel
		imageBytes += (image.w)*(image.h)*2;

		System.out.println("Total Image space used: " + imageBytes + " bytes");

		return image;
	}


	/**
	 * size must be at least the file length, because readResource fills at most size bytes.
	 * dataOffset is where the RGB triples sit in the file. The four alpha bytes go after
	 * palette.length entries, not after paletteSize entries. With dataOffset 41 and 4 colours, RGB
	 * fills bytes 41..52 and alpha fills 53..56.
	 */
	private static GameImage loadImageWithPalette(String resourcePath, int size, int[] palette, int dataOffset, int paletteSize, int alpha)
	{
		if (!resourcePath.endsWith(".png")) resourcePath += ".png";

		byte[] resourceData = new byte[size];
		GameImage image = new GameImage();

		try
		{
			int bytesRead = readResource(resourcePath, resourceData);
			// A missing resource yields a null stream, whose read throws inside readResource and
			// leaves 0 bytes.
			if (bytesRead == 0) { System.out.println("could not load "+resourcePath+" of reported size "+size); return null; }

			// this code will take the table of palette colors, and use it to rewrite the palette data in the loaded file
			if (palette != null)
			{
				for(int i=0;i<paletteSize;i++)
				{
					resourceData[dataOffset+i*3 + 0] = (byte)(palette[i]>>16&0xff);
					resourceData[dataOffset+i*3 + 1] = (byte)(palette[i]>>8&0xff);
					resourceData[dataOffset+i*3 + 2] = (byte)(palette[i]&0xff);
				}

				resourceData[dataOffset + ((palette.length)*3) + 0] = (byte)(alpha>>24&0xff);
				resourceData[dataOffset + ((palette.length)*3) + 1] = (byte)(alpha>>16&0xff);
				resourceData[dataOffset + ((palette.length)*3) + 2] = (byte)(alpha>>8&0xff);
				resourceData[dataOffset + ((palette.length)*3) + 3] = (byte)(alpha&0xff);
			}

			image.img = Image.createImage(resourceData,0,bytesRead);
			System.gc();

		}
		catch(Exception e) { System.out.println("could not load palette image: "+resourcePath); e.printStackTrace(); return null; }

		image.w = image.img.getWidth();
		image.h = image.img.getHeight();

		return image;
	}


	/**
	 * Returns null so callers can write image = freeImage(image). The byte estimate is reduced only when
	 * an image is still held.
	 */
	static GameImage freeImage(GameImage image)
	{
		if (image == null) return image;

		if (image.img != null)
		{
			imageBytes -= (image.w)*(image.h)*2;
			System.out.println("Total Image space used: " + imageBytes + " bytes ("+(imageBytes/2)+")");
			image.img = null;
		}

		return null;
	}


	static void drawImageClipped(GameImage image, int x, int y, int width, int height, int sourceX, int sourceY, int flipFlags)
	{

        DirectGraphics directGraphics = DirectUtils.getDirectGraphics(graphics);

		boolean outside = true;
		int transform = 0;
		int frameX = sourceX;
		int frameY = sourceY;

		if (image == null) return;
		if (image.img == null) return;

		// Mirrors the source rectangle for the flip. For image width 64, sourceX 8 and width 16, the
		// frame starts at 40 in the flipped image. The image is drawn at x - frameX so that frame
		// lands at x.
		if ((flipFlags&1) == 1) { transform = directGraphics.FLIP_HORIZONTAL; frameX = image.w-sourceX-width; }
		if ((flipFlags&2) == 2)
		{
			if (transform == directGraphics.FLIP_HORIZONTAL) transform |= directGraphics.FLIP_VERTICAL;
			else transform = directGraphics.FLIP_VERTICAL;
			frameY = image.h-sourceY-height;
		}

		// skip drawing unless the image overlaps the clip area
		int sx = x + gfxOffsetX;
		int sy = y + gfxOffsetY;
		if ((sx >= clipLeft) && (sx < clipRight)  && (sy >= clipTop) && (sy < clipBottom)) outside = false;
		if ((sx+width >= clipLeft)  && (sx+width < clipRight)  && (sy+height>=clipTop)   && (sy+height < clipBottom) ) outside = false;
		if ((sx >= clipLeft)  && (sx < clipRight) && (sy+height >= clipTop)  && (sy+height < clipBottom)) outside = false;
		if ((sx+width >= clipLeft)  && (sx+width < clipRight)  && (sy >= clipTop)&& (sy < clipBottom)) outside = false;
		// an image larger than the clip area covers it with every corner outside
		if ((sx < clipRight) && (sx+width > clipLeft) && (sy < clipBottom) && (sy+height > clipTop)) outside = false;
		if (outside) return;

		sx = x + gfxOffsetX; sy = y + gfxOffsetY; int sw = width, sh = height;
		// Intersects the target rectangle with the viewport, keeping width and height at zero or
		// above. For example, sx -5 and width 20 with clipLeft 0 give sx 0 and sw 15.
		if (sx < clipLeft) { sw -= abs(sx - clipLeft); sx = clipLeft; }
		if (sy < clipTop) { sh -= abs(sy - clipTop); sy = clipTop; }
		if (sx + sw >= clipRight) sw = clipRight - sx;
		if (sw < 0) sw = 0;
		if (sy + sh >= clipBottom) sh = clipBottom - sy;
		if (sh < 0) sh = 0;
		graphics.setClip(sx,sy,sw,sh);
		graphics.clipRect(sx,sy,sw,sh);
		if (transform != 0)
				directGraphics.drawImage(image.img, x+gfxOffsetX-frameX, y+gfxOffsetY-frameY, Graphics.TOP|Graphics.LEFT, transform);
		else
				graphics.drawImage(image.img, x+gfxOffsetX-frameX, y+gfxOffsetY-frameY, Graphics.TOP|Graphics.LEFT);
	}


	static void drawImageAt(GameImage image, int x, int y)
	{
		if (image == null) return;
		if (image.img == null) return;

		int sx = x + gfxOffsetX;
		int sy = y + gfxOffsetY;
		int sw = image.w, sh = image.h;
		if (sx < clipLeft) { sw -= abs(sx - clipLeft); sx = clipLeft; }
		if (sy < clipTop) { sh -= abs(sy - clipTop); sy = clipTop; }
		if (sx + sw >= clipRight) sw = clipRight - sx;
		if (sw < 0) sw = 0;
		if (sy + sh >= clipBottom) sh = clipBottom - sy;
		if (sh < 0) sh = 0;
		graphics.setClip(sx,sy,sw,sh);
		graphics.clipRect(sx,sy,sw,sh);
		graphics.drawImage(image.img, x+gfxOffsetX, y+gfxOffsetY, Graphics.TOP|Graphics.LEFT);
	}


	static void drawLine(int x1, int y1, int x2, int y2, int color)
	{
		x1 += gfxOffsetX;  y1 += gfxOffsetY;
		x2 += gfxOffsetX;  y2 += gfxOffsetY;
		graphics.setClip(clipLeft, clipTop, clipRight-clipLeft, clipBottom-clipTop);
		graphics.clipRect(clipLeft, clipTop, clipRight-clipLeft, clipBottom-clipTop);
		graphics.setColor(color);
		graphics.drawLine(x1,y1,x2,y2);
	}

	/**
	 * Right and bottom are exclusive screen coordinates. The offsets are added to every x and y
	 * passed to the draw methods.
	 */
	static void setViewport(int left, int top, int right, int bottom, int offsetX, int offsetY)
	{
		clipLeft = left;
		clipTop = top;
		clipRight = right;
		clipBottom = bottom;
		gfxOffsetX = offsetX;
		gfxOffsetY = offsetY;
	}


	static void drawRect(int x, int y, int width, int height, int color)
	{
		x += gfxOffsetX;
		y += gfxOffsetY;
		int sx = x, sy = y, sw = width, sh = height;
		if (sx < clipLeft) { sw -= abs(sx - clipLeft); sx = clipLeft; }
		if (sy < clipTop) { sh -= abs(sy - clipTop); sy = clipTop; }
		if (sx + sw >= clipRight) sw = clipRight - sx;
		if (sw < 0) sw = 0;
		if (sy + sh >= clipBottom) sh = clipBottom - sy;
		if (sh < 0) sh = 0;
		graphics.setClip(sx, sy, sw, sh);
		graphics.setColor(color);
		// The outline follows the clipped rectangle, so a rectangle that crosses the viewport gets
		// its edge drawn at the viewport border.
		graphics.drawRect(sx, sy, sw-1, sh-1);
	}


	static void fillRect(int x,int y,int width,int height,int color)
	{
		x += gfxOffsetX;
		y += gfxOffsetY;
		int sx = x, sy = y, sw = width, sh = height;
		if (sx < clipLeft) { sw -= abs(sx - clipLeft); sx = clipLeft; }
		if (sy < clipTop) { sh -= abs(sy - clipTop); sy = clipTop; }
		if (sx + sw >= clipRight) sw = clipRight - sx;
		if (sw < 0) sw = 0;
		if (sy + sh >= clipBottom) sh = clipBottom - sy;
		if (sh < 0) sh = 0;
		graphics.setClip(sx, sy, sw, sh);
		graphics.clipRect(sx, sy, sw, sh);
		graphics.setColor(color);
		// Draws the unclipped rectangle and relies on the clip set above to trim it.
		graphics.fillRect(x, y, width, height);
	}



	//////////////////// the details of keyPressed / KeyReleased //////////////////////////////////////
	private static void updateKeys()
	{
		previousKeys = currentKeys;
		currentKeys = heldKeys;
		// Bits that are held now but were not held on the previous drawn frame, so a press is
		// reported for exactly one frame. For example, previous 0x11 and current 0x13 give 0x02.
		pressedKeys = currentKeys & (~previousKeys);
	}


	private static void resetKeys()
	{
		pressedKeys = previousKeys = currentKeys = heldKeys = 0;
	}


	protected final void keyPressed(int keyCode)
	{
		switch(keyCode)
		{
			case -7:
				heldKeys |= KEY_CODE_RIGHT_SOFT;
				break;

			case -6:
				heldKeys |= KEY_CODE_LEFT_SOFT;
				break;

			case -5:
				heldKeys |= KEY_CODE_FIRE;
				break;

			case -4:
				heldKeys |= KEY_CODE_RIGHT;
				break;

			case -3:
				heldKeys |= KEY_CODE_LEFT;
				break;

			case -2:
				heldKeys |= KEY_CODE_DOWN;
				break;

			case -1:
				heldKeys |= KEY_CODE_UP;
				break;

			case KEY_STAR:
				heldKeys |= KEY_CODE_STAR;
				break;

			case KEY_POUND:
				heldKeys |= KEY_CODE_POUND;
				break;

			case KEY_NUM0:
				heldKeys |= KEY_CODE_0;
				break;

			case KEY_NUM1:
				heldKeys |= KEY_CODE_1;
				break;

			case KEY_NUM2:
				heldKeys |= KEY_CODE_2;
				break;

			case KEY_NUM3:
				heldKeys |= KEY_CODE_3;
				break;

			case KEY_NUM4:
				heldKeys |= KEY_CODE_4;
				break;

			case KEY_NUM5:
				heldKeys |= KEY_CODE_5;
				break;

			case KEY_NUM6:
				heldKeys |= KEY_CODE_6;
				break;

			case KEY_NUM7:
				heldKeys |= KEY_CODE_7;
				break;

			case KEY_NUM8:
				heldKeys |= KEY_CODE_8;
				break;

			case KEY_NUM9:
				heldKeys |= KEY_CODE_9;
				break;
		}
	}


	protected final void keyReleased(int keyCode)
	{
		switch(keyCode)
		{
			case -7:
				heldKeys &= ~KEY_CODE_RIGHT_SOFT;
				break;

			case -6:
				heldKeys &= ~KEY_CODE_LEFT_SOFT;
				break;

			case -5:
				heldKeys &= ~KEY_CODE_FIRE;
				break;

			case -4:
				heldKeys &= ~KEY_CODE_RIGHT;
				break;

			case -3:
				heldKeys &= ~KEY_CODE_LEFT;
				break;

			case -2:
				heldKeys &= ~KEY_CODE_DOWN;
				break;

			case -1:
				heldKeys &= ~KEY_CODE_UP;
				break;

			case KEY_STAR:
				heldKeys &= ~KEY_CODE_STAR;
				break;

			case KEY_POUND:
				heldKeys &= ~KEY_CODE_POUND;
				break;

			case KEY_NUM0:
				heldKeys &= ~KEY_CODE_0;
				break;

			case KEY_NUM1:
				heldKeys &= ~KEY_CODE_1;
				break;

			case KEY_NUM2:
				heldKeys &= ~KEY_CODE_2;
				break;

			case KEY_NUM3:
				heldKeys &= ~KEY_CODE_3;
				break;

			case KEY_NUM4:
				heldKeys &= ~KEY_CODE_4;
				break;

			case KEY_NUM5:
				heldKeys &= ~KEY_CODE_5;
				break;

			case KEY_NUM6:
				heldKeys &= ~KEY_CODE_6;
				break;

			case KEY_NUM7:
				heldKeys &= ~KEY_CODE_7;
				break;

			case KEY_NUM8:
				heldKeys &= ~KEY_CODE_8;
				break;

			case KEY_NUM9:
				heldKeys &= ~KEY_CODE_9;
				break;
		}

	}


	static int readResource(String resourcePath, byte[] buffer)
	{
		int bytesRead = 0;
		int count=0;

		try
		{
			DataInputStream in = new DataInputStream(getResourceStream(resourcePath));
			// Reads until the buffer is full or the stream ends. Bytes past buffer.length are never
			// read.
			while(true)
			{
				count = in.read(buffer,bytesRead,buffer.length-bytesRead);
				if (count > 0) bytesRead += count;
				if (count == -1 || bytesRead >= buffer.length) break;
			}
			in.close();
			return bytesRead;

		}
		catch (Exception e)
		{
			System.out.println("Error: " + e.getMessage());
			return bytesRead;
		}
	}

	static InputStream getResourceStream(String path)
	{
		return canvas.getClass().getResourceAsStream(path);
	}


	/**
	 * Loads only record recordId from an existing store; it never creates the store. Every failure
	 * is swallowed and true is always returned.
	 */
	static boolean readSaveData(String storeName)
	{
		RecordStore store = null;

		System.out.println("in ReadSaveData ");

		try
		{
			store = RecordStore.openRecordStore(storeName,false);
			recordCount = store.getNumRecords();
			System.out.println("recordstore: "+recordCount);

			store.getSizeAvailable();

			byte[] data = store.getRecord(recordId);

			DataInputStream input = null;

			if (data != null)
			{
				try
				{
					input  = new DataInputStream( new ByteArrayInputStream(data));
					GameLogic.readState(input);
					input.close();
					input = null;
				}
				catch (IOException ioe) {  }
			}
		}
		catch (Exception e) {}

		if (store != null)
		{
			try { store.closeRecordStore(); } catch (RecordStoreException rse) {}
		}

		return true;
	}

	static boolean writeSaveData(String storeName)
	{
		RecordStore store = null;
		ByteArrayOutputStream output = null;
		DataOutputStream dataOut = null;
		byte[] data = null;

		// A recordId of -1 discards the whole store and then writes record 1.
		if (recordId == -1)
		{
			try { RecordStore.deleteRecordStore(storeName); }
			catch (RecordStoreException rse) {}
		}

		try
		{
			try
			{
				output = new ByteArrayOutputStream();
				dataOut = new DataOutputStream(output);
				GameLogic.writeState(dataOut);
				data = output.toByteArray();
				dataOut.close();
			}
			catch(IOException ioe) {System.out.println("error:" + ioe.toString()); throw new RecordStoreException(); }

			try { store = RecordStore.openRecordStore(storeName, true); }
			catch (RecordStoreException rse) { throw rse; }

			int recordNumber = recordId;
			if (recordNumber == -1) recordNumber = 1;

			try { store.setRecord(recordNumber, data, 0, data.length); }
			catch(RecordStoreException rse2) { store.addRecord(data, 0, data.length); }
			System.out.println("no. of records: " + store.getNumRecords());

			if (store != null)
			{
				try { store.closeRecordStore(); } catch (RecordStoreException rse) { }
			}
			store = null;
		}
		catch(RecordStoreException rse)
		{
			// A store left open by a failed write is closed, and the failure is reported.
			if (store != null)
			{
				try { store.closeRecordStore(); } catch (RecordStoreException rse2) { }
			}
			return false;
		}

		return true;
	}

	//////////////// RIFF midi Sound ///////////////////////////////////////////////////////////

	static RiffPlayer loadSound(String path)
	{
		while (paused) Thread.yield();

        RiffPlayer sound = new RiffPlayer();

		try
		{
			InputStream is = MainCanvas.getResourceStream(path);

			while (paused) Thread.yield();

			sound.player = Manager.createPlayer(is, "audio/midi");

			while (paused) Thread.yield();

			sound.player.realize();

			while (paused) Thread.yield();

            sound.player.setMediaTime(0);
        	is.close();
		}
		catch (Exception e)
		{
			System.out.println("CreateSound Error: "+e.toString());
		}

		if (sounds.indexOf(sound) == -1) sounds.addElement(sound);

		return sound;
	}


	/**
	 * Only queues the sound. The game loop starts it after the next drawn frame, and a second call
	 * before then replaces the first.
	 */
	static boolean playSound(RiffPlayer sound, int loops)
	{
		if (!soundEnabled) return false;

		pendingLoops = loops;
		pendingSound = sound;

		return true;
	}



	/**
	 * Returning true means the queue slot may be cleared: started, sound disabled, or nothing
	 * queued. Returning false means retry later.
	 */
	private static boolean startPendingSound()
	{
		if (paused) return false;

		if (!soundEnabled) return true;
		if (pendingSound == null) return true;

		// The previous sound is stopped and deallocated first, so at most one queued sound plays
		// at a time.
		if (currentSound != null && currentSound.player != null)
		{
			if (currentSound.player.getState() == Player.STARTED ) { try { currentSound.player.stop(); } catch (Exception me) {}  }
			try { currentSound.player.deallocate(); } catch (Exception e) {}
		}

		// currentSound is switched before the start is attempted, so after a failure it refers to
		// the sound still queued.
		currentSound = pendingSound;

		try
		{
			pendingSound.player.prefetch();
			pendingSound.player.setLoopCount(pendingLoops);
			pendingSound.player.start();
            return true;
        }
        catch (Exception e)
        {
            return false;
        }
    }


	static boolean stopSound(RiffPlayer sound)
	{
		if (sound != null && sound.player != null)
		{
			try { sound.player.stop(); } catch (Exception me) {}
		}
		return true;
	}


    /**
     * Only pendingStopSound is stopped; currentSound is left as it is.
     */
    private static void stopPendingSound()
    {
        if (pendingStopSound != null && pendingStopSound.player != null)
        {
            try { pendingStopSound.player.stop(); } catch (Exception e) {}
        }
    }


	/**
	 * Releases every loaded sound but keeps them in the vector.
	 */
	static void releaseSounds()
	{
		int count = sounds.size();
		for(int i=0;i<count;i++)
		{
			RiffPlayer sound = (RiffPlayer)sounds.elementAt(i);
			sound.release();
		}
	}


	///////////////////// Fonts ////////////////////////////////
	static int drawText(TuneState font, int x, int y)
	{
		int sourceX = 0, sourceY = 0;
		int glyphWidth = 0, glyphIndex = 0, spacesPassed = 0, textWidth = 0;

		if (font == null) return 0;

		glyphWidth = font.offset;
		textWidth = measureText(font);

		if (TuneState.counter != 0)
		{
			if (TuneState.counter==1) x -= (textWidth>>1);
			else if (TuneState.counter==2) x -= textWidth;
		}

		if (TuneState.counter == 3)
		{
			// spread the remaining width over the spaces of the text; no spread when none remains
			font.size = 0;
			font.flags = 0;
			if ( ( ( font.position - textWidth) > 0) &&	(countSpaces(text) > 0) )
			{
				// For example, position 100, width 90 and 3 spaces give 3 extra pixels per space
				// (size), remainder 1 (flags) on space 3 (mode), the last.
				font.size = (( font.position - textWidth) / countSpaces(text) );
				font.flags = (( font.position - textWidth) % countSpaces(text));
				font.mode = countSpaces(text);
			}
		}
		else
		{
			font.size = 0;
			font.flags = 0;
		}

		int length = text.length();
		for(int i=0; i<length; i++)
		{
			char c = text.charAt(i);
			glyphIndex = font.name.indexOf(c);
			if (glyphIndex != -1)
			{
				if(font.index == 0)
				{
					glyphWidth = font.tempBuffer[glyphIndex];
					sourceX = font.data[glyphIndex] & 0xFF;
					sourceY = font.buffer[glyphIndex] & 0xFF;
				}
				else if (font.handler != null)
				{
					// Grid fonts wrap glyph cells across the image width. With cell width 8, image
					// width 64 and glyph 10, sourceX is 80, giving row 1 (sourceY = length) and
					// sourceX 16.
					sourceX = glyphIndex * glyphWidth;
					int row = (sourceX / font.handler.w );
					sourceY = row * font.length;
					sourceX = sourceX % font.handler.w ;
				}
				drawImageClipped(font.handler,x,y,glyphWidth,font.length,sourceX,sourceY,0);

				if(font.index == 0) x += glyphWidth;
				else x +=  (font.offset);
				x += font.step;
			}
			else
			{
				// Characters missing from the font advance by limit + step plus the justify share.
				// The remainder is added when the count of missing characters reaches font.mode.
				x +=  (font.limit + font.step);
				x+=font.size;
				spacesPassed++;
				if(spacesPassed==font.mode) x+= font.flags;
			}
		}
		return textWidth;
	}

	static TuneState loadFontWithPalette(String fontPath, int size, int[] palette, int dataOffset, int paletteSize, int alpha)
	{
		GameImage image = loadImageWithPalette(fontPath, size, palette, dataOffset, paletteSize, alpha);
        return buildFont(fontPath, image);
	}


	static TuneState loadFont(String fontPath)
	{
        GameImage image = loadImage(fontPath);
        return buildFont(fontPath, image);
	}


    /**
     * Font file layout: glyph count, type byte, glyph height, the glyph characters, then either
     * three byte tables (x, y, width) or one fixed cell width. This overwrites the shared buffer
     * text. On a read error it returns the partly filled font.
     */
    private static TuneState buildFont(String fontPath, GameImage image)
    {
        TuneState font = null;
        int glyphCount = 0,bytesRead = 0,count = 0,j=0;

        font = new TuneState();
        font.handler = image;

        try
        {
            InputStream is = MainCanvas.getResourceStream(fontPath+".fnt");
            DataInputStream in = new DataInputStream(is);
            glyphCount = in.readUnsignedByte();
            font.index = in.readUnsignedByte();
            // Type 1 is stored as index 0, meaning per-glyph tables. Any other value is stored as
            // index 1, meaning a fixed grid.
            if(font.index == 1) font.index = 0;
            else font.index = 1;
            font.length = in.readUnsignedByte();

            text.setLength(0);
            for(j=0;j<glyphCount;j++) text.append( (char) in.readUnsignedByte() );
            font.name = text.toString();
            if (font.index == 0)
            {
                font.tempBuffer = new byte[glyphCount]; font.data = new byte[glyphCount]; font.buffer = new byte[glyphCount];

                while(true)
                {
                    count = in.read(font.data,bytesRead,font.data.length-bytesRead);
                    bytesRead += count;
                    if (count == -1 || bytesRead >= font.data.length) break;
                }

                bytesRead = 0;
                while(true) { count = in.read(font.buffer,bytesRead,font.buffer.length-bytesRead); bytesRead += count; if (count == -1 || bytesRead >= font.buffer.length) break; }

                bytesRead = 0;
                while (true) { count = in.read(font.tempBuffer,bytesRead,font.tempBuffer.length-bytesRead); bytesRead += count; if (count == -1 || bytesRead >= font.tempBuffer.length) break;  }
            }
            else
            {
                font.offset = in.readUnsignedByte();
            }

            in.close(); in = null; is = null;
        }
        catch(Exception e) { System.out.println("Error reading font definition for "+fontPath); e.printStackTrace(); return font; }

        return font;
    }


	/**
	 * Sums the advances of text, with step between characters but not after the last. For 3 glyphs of
	 * width 5 and step 1 the result is 17. An empty text gives -step.
	 */
	static int measureText(TuneState font)
	{
		int width = 0;
		int i = 0, index = 0;
		int length = text.length();

		width = 0;
		for(i=length-1;i>=0;i--)
		{
			char c = text.charAt(i);
			index = font.name.indexOf(c);
			if (index == -1) width += font.limit;
			else if(font.index == 0) width += font.tempBuffer[index];
			else width+= font.offset;
			width += font.step;
		}
		width -= font.step;
		return width;
	}


	/**
	 * Counts only the ' ' character.
	 */
	private static int countSpaces(StringBuffer buffer)
	{
		int length = 0, count = 0;
		length = buffer.length();
		for(int i=length-1;i>=0;i--)
		{
			if (buffer.charAt(i) == ' ' ) count++;
		}
		return count;
	}

}
