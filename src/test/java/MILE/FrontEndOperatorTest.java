package MILE;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;

import org.junit.Test;

/**
 * Operator-Mode 3: the start-up shows the operator's splash (state 24) before the sound question.
 * The mode is read once at start-up, so this class starts the MIDlet in its own JVM with the
 * test-only operator-mode3.jad in place of MILE.jad (Phone's start, with that descriptor).
 */
public class FrontEndOperatorTest {
  static String jad() throws Exception {
    return new File(FrontEndOperatorTest.class.getResource("/operator-mode3.jad").toURI()).getPath();
  }

  static void start() throws Exception {
    Phone.start(jad());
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
    BufferedImage frame = Phone.frame();
    assertEquals(0x34c6c4, frame.getRGB(1, 1) & 0xffffff);
    int logo = frame.getRGB(64, 64) & 0xffffff;
    assertTrue(logo != 0x34c6c4);
    assertEquals(24, GameEngine.gameState);
    Phone.press(Phone.FIRE);
    Phone.waitState(160, 5000);
    assertTrue(GameEngine.languageMenuOpen);
    // Mode 3 does without a URL: the language chosen, the message is read and stands alone.
    Phone.useJad(Phone.jadWithout(jad(), "Operator-URL-"));
    while (GameEngine.languageMenuOpen) {
      Phone.press(Phone.FIRE);
    }
    assertEquals("GET MORE GAMES AT", GameEngine.helpText[14][0]);
  }
}
