package MILE;

import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class StartTest {
  @Test(timeout = 60000)
  public void startedGameReachesMainMenu() throws Exception {
    Phone.start();
    Phone.waitState(160, 30000);
    // The language menu opens over the sound question; its keys count after a short wait.
    while (GameEngine.languageMenuOpen) {
      Phone.press(Phone.FIRE);
    }
    assertFalse(GameEngine.languageMenuOpen);
    Phone.pressUntil(Phone.FIRE, 161, 10000);
  }
}
