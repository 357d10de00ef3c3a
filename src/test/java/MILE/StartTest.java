package MILE;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class StartTest {
  @Test(timeout = 60000)
  public void startedGameReachesMainMenu() throws Exception {
    Phone.toMainMenu();
    assertFalse(GameEngine.languageMenuOpen);
    // The menu takes the whole 320-pixel screen: its colour lies below y 297 as well.
    assertEquals(0x34c6c4, Phone.frame().getRGB(120, 310) & 0xffffff);
  }
}
