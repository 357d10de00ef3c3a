package MILE;

import javax.microedition.lcdui.Image;

/**
 * An image loaded by GameScreen.loadTexture: the decoded image, its size in pixels and the
 * resource name it came from. Drawn from its top-left corner.
 */
final class Texture {
	Image image;
	int width;
	int height;
	String name;
	/**
	 * Vertical offset of the image's origin from its top edge. Every image is drawn TOP|LEFT, so
	 * no loader sets it and it stays 0.
	 */
	int originY;
}
