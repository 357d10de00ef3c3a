package MILE;

final class BitmapFont {

	int justifyExtra;
	byte[] charY;	
	byte[] charWidths;	
	int charWidth;
	int height;
	Texture texture;
	
	byte[] charX;
	int lineWidth;
	
	/**
	 * Static, so one alignment is shared by every BitmapFont.
	 */
	static int alignment=0;
	int justifyRemainder;
	int remainderSpace;
	int type=0;
	int charSpacing=1;
	int spaceWidth=5;
	String chars;
	int color;
	
	BitmapFont() {
		
	}
}
