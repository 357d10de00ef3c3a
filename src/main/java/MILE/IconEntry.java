/*
 * Mutable record pairing a string and an LCDUI image with two integers; its fields have no access
 * modifier, so only code in package MILE can reach them.
 */
package MILE;

import javax.microedition.lcdui.Image;

public final class IconEntry {
    String text;
    int index;
    int count;
    Image icon;
}
