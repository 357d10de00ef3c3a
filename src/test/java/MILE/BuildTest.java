package MILE;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import javax.imageio.ImageIO;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

/**
 * Building rooms (menu 138), buying equipment (135, 105, 104 -> 32) and the object menu (150: info 60,
 * details 88, sell 52), driven through the real MIDlet with the phone's keys. Each test starts its own
 * game from the main menu, without the tutorial.
 */
public class BuildTest {
  private static boolean started;

  static void shot(String name) throws Exception {
    ImageIO.write(Phone.frame(), "png", new File("/tmp/job11-" + name + ".png"));
  }

  /** Waits until the game has drawn n more frames. */
  static void frames(int n) throws Exception {
    long end = System.currentTimeMillis() + 5000;
    int frame = GameScreen.frameCount;
    while (GameScreen.frameCount < frame + n && System.currentTimeMillis() < end) {
      Thread.sleep(10);
    }
  }

  /** Presses a key once the game has drawn two more frames (a key between two frames is never seen). */
  static void press(int key) throws Exception {
    frames(2);
    Phone.press(key);
  }

  /** Soft keys make a new key edge only 500 ms or more after the last key. */
  static void soft(int key) throws Exception {
    Thread.sleep(550);
    press(key);
  }

  static void until(int key, int state) throws Exception {
    long end = System.currentTimeMillis() + 30000;
    while (GameEngine.gameState != state) {
      assertTrue("state " + GameEngine.gameState + ", expected " + state, System.currentTimeMillis() < end);
      if (state != 140) {
        settle();
      }
      int from = GameEngine.gameState;
      if (from == state) {
        break;
      }
      if (key == Phone.LSK || key == Phone.RSK) {
        soft(key);
      } else {
        press(key);
      }
      // A key that changes the state may be followed by a slow screen change: wait for it.
      for (int n = 0; n < 100 && GameEngine.gameState == from; n++) {
        Thread.sleep(20);
      }
      frames(2);
    }
  }

  /** True while the test itself goes through the pause menu (quitting to the main menu). */
  private static boolean quitting;

  /**
   * Paints more than 3 s apart count as the canvas hidden and shown (GameScreen.paint): a slow load
   * then opens the pause menu (140, or 7 outside the game). Resumes from it, and closes an inbox (84)
   * that opened.
   */
  static void settle() throws Exception {
    int state;
    while (!quitting && ((state = GameEngine.gameState) == 140 || state == 7 || state == 84)) {
      if (state == 140 || state == 7) {
        soft(Phone.RSK);
      } else {
        press(Phone.FIRE);
      }
      frames(2);
    }
  }

  static void waitFor(int state) throws Exception {
    long end = System.currentTimeMillis() + 30000;
    while (GameEngine.gameState != state) {
      assertTrue("state " + GameEngine.gameState + ", expected " + state, System.currentTimeMillis() < end);
      settle();
      Thread.sleep(20);
    }
  }

  /** Waits for the menu of the current state and returns its rows (row 0 is the header). */
  static int[][] menu() throws Exception {
    long end = System.currentTimeMillis() + 15000;
    settle();
    while (GameEngine.activeMenu < 0 || GameEngine.cursor < 0
        || GameEngine.menus[GameEngine.activeMenu][0][1] != GameEngine.gameState) {
      assertTrue("no menu in state " + GameEngine.gameState, System.currentTimeMillis() < end);
      Thread.sleep(20);
      settle();
    }
    frames(2);
    return GameEngine.menus[GameEngine.activeMenu];
  }

  static boolean selectable(int row) throws Exception {
    menu();
    return GameEngine.isItemSelectable(GameEngine.activeMenu, row);
  }

  /** Moves the menu cursor to the row and selects it, pressing FIRE until the state changes. */
  static void pickRow(int row) throws Exception {
    menu();
    for (int n = 0; GameEngine.cursor != row; n++) {
      assertTrue("row " + row + " of state " + GameEngine.gameState + " cannot be chosen", n < 20);
      settle();
      press(GameEngine.cursor < row ? Phone.DOWN : Phone.UP);
    }
    int from = GameEngine.gameState;
    long end = System.currentTimeMillis() + 15000;
    while (GameEngine.gameState == from) {
      assertTrue("row " + row + " of state " + from + " did not open", System.currentTimeMillis() < end);
      press(Phone.FIRE);
    }
  }

  /** Selects the row of the current menu that leads to the target state. */
  static void pick(int target) throws Exception {
    int[][] menu = menu();
    int row = -1;
    for (int r = 1; r < menu.length; r++) {
      if (menu[r][1] == target) {
        row = r - 1;
      }
    }
    assertTrue("state " + GameEngine.gameState + " has no row to " + target, row >= 0);
    pickRow(row);
  }

  /** A new game without the tutorial, in the hospital view (30) with the opening inbox closed. */
  static void newGame() throws Exception {
    if (!started) {
      started = true;
      Phone.toMainMenu();
    } else {
      quitting = true;
      until(Phone.RSK, 140);
      pick(162);
      waitFor(162);
      pick(161);
      waitFor(161);
      quitting = false;
    }
    int[][] main = menu();
    for (int r = 1; r < main.length; r++) {
      if (main[r][1] == 165) {
        pick(165);
        waitFor(165);
      }
    }
    pick(166);
    waitFor(166);
    pickRow(1);
    toView();
  }

  /** Back to the hospital view: closes an inbox that opened. */
  static void toView() throws Exception {
    waitFor(30);
    frames(2);
  }

  /** Shortcut 4 (build), the diagnosis room row, tier Level 1, the first item. */
  static void buildDiagnosisRoom() throws Exception {
    toView();
    until('4', 138);
    pick(61);
    waitFor(135);
    pickRow(0);
    waitFor(105);
    pickRow(0);
    toView();
  }

  static int money() {
    return GameEngine.money;
  }

  static int objects(int room) {
    return GameEngine.rooms[0][room][1];
  }

  @Test(timeout = 200000)
  public void buildingRoomsChargesThemAndStopsAtTheLimit() throws Exception {
    newGame();
    assertEquals(20000, money());
    // The in-game menu's Build row, then the diagnosis room (type 1): the first empty type-1 room
    // (room 1) is entered and the equipment menu opens.
    until(Phone.LSK, 100);
    pick(138);
    shot("build-menu");
    assertTrue(selectable(0));
    pick(61);
    waitFor(135);
    assertEquals(1, GameEngine.currentRoom);
    pickRow(0);
    waitFor(105);
    pickRow(0);
    toView();
    assertEquals(1, objects(1));
    assertEquals(17000, money());
    assertEquals(1, GameEngine.roomObjects[0][1][0]);
    // The room is on the floor now: it has its name (shown when the room is chosen on the floor plan).
    String name = null;
    for (int r = 0; r < GameEngine.equipmentLabels.length; r++) {
      if (GameEngine.equipmentLabels[r][0] == 1) {
        name = GameEngine.labels[GameEngine.equipmentLabels[r][2]][0] + " 1";
      }
    }
    assertEquals(name, GameEngine.roomNames[0][1]);
    // Rooms 2..8 are the other seven type-1 rooms; funds may go down to the credit limit.
    for (int room = 2; room <= 8; room++) {
      buildDiagnosisRoom();
      assertEquals(1, objects(room));
    }
    assertEquals(20000 - 8 * 3000, money());
    // All 8 type-1 rooms exist: the diagnosis row is disabled, the treatment row still works.
    until('4', 138);
    assertFalse(selectable(0));
    assertTrue(selectable(1));
    assertEquals(1, GameEngine.cursor);
    frames(4);
    shot("build-limit");
    pick(59);
    waitFor(135);
    assertEquals(9, GameEngine.currentRoom);
  }

  @Test(timeout = 120000)
  public void anItemTheFundsCannotPayForIsRefused() throws Exception {
    newGame();
    // 2000 above the credit limit of -10000: less than any diagnosis machine costs.
    GameEngine.money = -8000;
    until('4', 138);
    pick(61);
    waitFor(135);
    pickRow(0);
    waitFor(105);
    int[][] items = menu();
    for (int row = 0; row <= items[0][3]; row++) {
      assertFalse("row " + row, selectable(row));
    }
    frames(4);
    shot("too-poor");
    press(Phone.FIRE);
    press(Phone.FIRE);
    frames(4);
    assertEquals(105, GameEngine.gameState);
    assertEquals(-8000, money());
    assertEquals(0, objects(1));
  }

  @Test(timeout = 120000)
  public void theObjectMenuShowsInfoAndDetailsAndSells() throws Exception {
    newGame();
    buildDiagnosisRoom();
    assertEquals(17000, money());
    assertEquals(1, GameEngine.currentRoom);
    // FIRE on the object (the cursor starts on it) opens the object menu.
    until(Phone.FIRE, 150);
    menu();
    shot("object-menu");
    // Info: the object's status message (a new object in full condition: message 80) in a box.
    pick(60);
    long end = System.currentTimeMillis() + 15000;
    while (BattleEngine.boxLineCount == 0) {
      assertTrue(System.currentTimeMillis() < end);
      Thread.sleep(20);
    }
    assertEquals(GameEngine.messages[80][0], BattleEngine.boxLines[0].toString());
    frames(4);
    shot("object-info");
    while (BattleEngine.boxLineCount != 0) {
      press(Phone.FIRE);
    }
    // The details page (88): its select key goes back to the object menu.
    until(Phone.FIRE, 150);
    menu();
    frames(4);
    BufferedImage options = Phone.frame();
    pick(88);
    frames(4);
    shot("object-details");
    assertEquals(88, GameEngine.gameState);
    // The box has a bar of its own: no label on the right (the bar's fill there as beside the date),
    // and the view is drawn again where the object menu stood left of the box.
    BufferedImage details = Phone.frame();
    for (int y = GameEngine.buttonBarTop; y < GameScreen.screenHeight; y++) {
      assertEquals("y " + y, details.getRGB(180, y), details.getRGB(235, y));
    }
    int kept = 0;
    for (int y = 45; y < 95; y++) {
      for (int x = 0; x < 12; x++) {
        kept += options.getRGB(x, y) == details.getRGB(x, y) ? 1 : 0;
      }
    }
    assertTrue(kept + " of 600 pixels of the menu kept", kept < 300);
    until(Phone.FIRE, 150);
    // Sell: half the price back, the object gone, back in the lobby.
    pick(52);
    toView();
    assertEquals(17000 + 1500, money());
    assertEquals(0, objects(1));
    assertEquals(0, GameEngine.currentRoom);
  }

  @Test(timeout = 120000)
  public void theDiagnosisLevelRowsThePageWordAndTheFinanceTitlesAreDifferentTexts() throws Exception {
    newGame();
    // LSK, Equipment, Diagnosis room: its "Choose room" menu (106) has four level rows.
    until(Phone.LSK, 100);
    pick(101);
    int[][] roomTypes = menu();
    int row = 0;
    while (roomTypes[row + 1][0] != GameEngine.roomTypeMenuLabels[1]) {
      row++;
    }
    pickRow(row);
    waitFor(106);
    int[][] levels = menu();
    shot("diagnosis-levels");
    // The rows read as the treatment rows do ("Level 1" to "Level 4"); the page counter's word
    // (170) and the finance titles (172, 173) are other texts.
    String others = "|" + GameEngine.labels[170][0] + "|" + GameEngine.labels[172][0] + "|" + GameEngine.labels[173][0] + "|";
    for (int level = 0; level < 4; level++) {
      String text = GameEngine.labels[levels[level + 1][0]][0];
      assertEquals(GameEngine.labels[166 + level][0], text);
      assertFalse(text, others.indexOf("|" + text + "|") >= 0);
    }
    assertFalse(GameEngine.labels[170][0].equals(GameEngine.labels[172][0]) || GameEngine.labels[172][0].equals(GameEngine.labels[173][0]));
  }
}
