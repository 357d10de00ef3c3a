package MILE;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

/**
 * Operator-Mode 3 with a logo that cannot be loaded (operator-mode3-nologo.jad, in its own JVM): the
 * splash (state 24) shows the operator's message in its panel instead, and FIRE goes on.
 */
public class FrontEndOperatorMessageTest {
  @Test(timeout = 60000)
  public void modeThreeWithoutALogoShowsTheMessageAndGoesOn() throws Exception {
    Phone.start(new File(FrontEndOperatorMessageTest.class.getResource("/operator-mode3-nologo.jad").toURI()).getPath());
    Phone.waitState(24, 30000);
    Thread.sleep(1500);
    assertFalse(BattleEngine.logoPresent);
    assertEquals("GET MORE GAMES AT HTTP://LOCALHOST/MILE/GAMES", GameEngine.helpText[14][0]);
    assertTrue(FrontEndTest.textLines(Phone.frame(), 60, 240) > 0);
    Phone.press(Phone.FIRE);
    Phone.waitState(160, 5000);
  }
}
