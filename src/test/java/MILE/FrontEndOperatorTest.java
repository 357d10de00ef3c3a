package MILE;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;

import org.junit.Test;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.ui.DisplayRepaintListener;
import org.microemu.device.MutableImage;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * Operator-Mode 3: the start-up shows the operator's splash (state 24) before the sound question.
 * The mode is read once at start-up, so this class starts the MIDlet in its own JVM with the
 * test-only operator-mode3.jad in place of MILE.jad (Phone's start, with that descriptor).
 */
public class FrontEndOperatorTest {
  static volatile BufferedImage lastFrame;

  static void start() throws Exception {
    String jad = new File(FrontEndOperatorTest.class.getResource("/operator-mode3.jad").toURI()).getPath();
    Headless.main(new String[] {"--resizableDevice", "240", "320", "--propertiesjad", jad,
        "--appclassloader", "system", "MILE.MILEENTRY"});
    Field f = Common.class.getDeclaredField("instance");
    f.setAccessible(true);
    Field c = Common.class.getDeclaredField("emulatorContext");
    c.setAccessible(true);
    ((org.microemu.EmulatorContext) c.get(f.get(null))).getDisplayComponent().addDisplayRepaintListener(
        new DisplayRepaintListener() {
          public void repaintInvoked(MutableImage image) {
            BufferedImage copy = new BufferedImage(240, 320, BufferedImage.TYPE_INT_RGB);
            copy.getGraphics().drawImage(((J2SEMutableImage) image).getImage(), 0, 0, null);
            lastFrame = copy;
          }
        });
  }

  @Test(timeout = 60000)
  public void modeThreeShowsTheOperatorSplashBeforeTheSoundQuestion() throws Exception {
    start();
    assertEquals("3", MILEENTRY.instance.getAppProperty("Operator-Mode"));
    Phone.waitState(1, 30000);
    Phone.waitState(24, 15000);
    Thread.sleep(1000);
    // The logo (/gmg.png) on the operator colour, in the 128x128 corner the BattleEngine screens use.
    assertTrue(BattleEngine.logoPresent);
    assertEquals(0x34c6c4, lastFrame.getRGB(1, 1) & 0xffffff);
    int logo = lastFrame.getRGB(64, 64) & 0xffffff;
    assertTrue(logo != 0x34c6c4);
    assertEquals(24, GameEngine.celebrityTimerState);
    Phone.press(Phone.FIRE);
    Phone.waitState(160, 5000);
    assertTrue(GameEngine.languageMenuOpen);
  }
}
