package MILE;

import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class StartTest {
  @Test(timeout = 60000)
  public void startedGameReachesMainMenu() throws Exception {
    Phone.toMainMenu();
    assertFalse(GameEngine.languageMenuOpen);
  }
}
