package MILE;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreFullException;

import org.junit.Test;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;

/**
 * New game, continue, the hospital view (state 30) and the in-game menus (100, 140), driven through the
 * real MIDlet with the phone's keys. Each test starts its own game from the main menu.
 */
public class HospitalTest {
  private static boolean started;

  /**
   * Presses a key once the game has drawn two more frames: a screen change can load images for longer
   * than a key is held, and a key pressed and released between two frames is never seen.
   */
  static void press(int key) throws Exception {
    frames(2);
    Phone.press(key);
  }

  /** Waits until the game has drawn n more frames. */
  static void frames(int n) throws Exception {
    long end = System.currentTimeMillis() + 5000;
    int frame = GameScreen.frameCount;
    while (GameScreen.frameCount < frame + n && System.currentTimeMillis() < end) {
      Thread.sleep(10);
    }
  }

  /** Waits for the menu of the current state and returns its rows (row 0 is the header). */
  static int[][] menu() throws Exception {
    // The menu takes its cursor in its first frame.
    frames(2);
    long end = System.currentTimeMillis() + 5000;
    while (GameEngine.activeMenu < 0 || GameEngine.cursor < 0
        || GameEngine.menus[GameEngine.activeMenu][0][1] != GameEngine.gameState) {
      assertTrue("no menu in state " + GameEngine.gameState, System.currentTimeMillis() < end);
      Thread.sleep(20);
    }
    return GameEngine.menus[GameEngine.activeMenu];
  }

  /** Moves the menu cursor to the row and selects it. */
  static void pickRow(int row) throws Exception {
    menu();
    for (int n = 0; GameEngine.cursor != row; n++) {
      assertTrue("row " + row + " of state " + GameEngine.gameState + " cannot be chosen", n < 20);
      press(GameEngine.cursor < row ? Phone.DOWN : Phone.UP);
    }
    // A key pressed while the screen is still loading is dropped: press until the state changes.
    int from = GameEngine.gameState;
    long end = System.currentTimeMillis() + 5000;
    while (GameEngine.gameState == from) {
      assertTrue("row " + row + " of state " + from + " did not open", System.currentTimeMillis() < end);
      press(Phone.FIRE);
    }
  }

  static boolean hasRow(int target) throws Exception {
    int[][] menu = menu();
    for (int r = 1; r < menu.length; r++) {
      if (menu[r][1] == target) {
        return true;
      }
    }
    return false;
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

  /** From anywhere in the game: RSK until the pause menu, then quit to the main menu (161). */
  static void quitToMainMenu() throws Exception {
    // An inbox the running game opens at that moment can take a key; then the way is tried again.
    for (int n = 0; GameEngine.gameState != 161; n++) {
      assertTrue("state " + GameEngine.gameState + ", expected 161", n < 3);
      softUntil(Phone.RSK, 140);
      pick(162);
      if (GameEngine.gameState == 162) {
        pick(161);
      }
      frames(3);
    }
    Phone.waitState(161, 10000);
  }

  /**
   * Presses a soft key (LSK/RSK). GameScreen never releases a soft key on keyReleased: the next soft key
   * press releases it, and only a press 500 ms or more after the last key makes a new key edge.
   */
  static void soft(int key) throws Exception {
    Thread.sleep(550);
    press(key);
  }

  /** Presses the soft key until the state is reached. */
  static void softUntil(int key, int state) throws Exception {
    long end = System.currentTimeMillis() + 10000;
    while (GameEngine.gameState != state) {
      assertTrue("state " + GameEngine.gameState + ", expected " + state, System.currentTimeMillis() < end);
      soft(key);
    }
  }

  /** A new game from the main menu (through the overwrite question when a save exists), in state 30. */
  static void newGame(boolean tutorial) throws Exception {
    if (!started) {
      started = true;
      Phone.toMainMenu();
    } else if (GameEngine.gameState != 161) {
      quitToMainMenu();
    }
    if (hasRow(165)) {
      pick(165);
      Phone.waitState(165, 5000);
    }
    pick(166);
    Phone.waitState(166, 5000);
    // Row 0 is "yes" (tutorialActive = cursor == 0).
    pickRow(tutorial ? 0 : 1);
    waitHospital();
  }

  /** Waits for the hospital view (30) or the inbox it opens at once (84). */
  static void waitHospital() throws Exception {
    long end = System.currentTimeMillis() + 20000;
    while (GameEngine.gameState != 30 && GameEngine.gameState != 84) {
      assertTrue("state " + GameEngine.gameState, System.currentTimeMillis() < end);
      Thread.sleep(20);
    }
  }

  /**
   * A new game without the tutorial, its opening inbox closed and a receptionist hired (shortcut 1, the
   * hire screen, FIRE): without one, a message about it opens the inbox every game hour.
   */
  static void openHospital() throws Exception {
    newGame(false);
    for (int n = 0; GameEngine.staffTotal == 0; n++) {
      assertTrue(n < 5);
      toView();
      press('1');
      frames(3);
      if (GameEngine.gameState == 108 || GameEngine.gameState == 82) {
        Phone.waitState(82, 5000);
        press(Phone.FIRE);
        frames(3);
      }
    }
    toView();
  }

  /**
   * Back to the hospital view with nothing over it. The running game opens the inbox (84) or a message
   * box on its own; FIRE closes them. A paint more than 3 s after the last one counts as the canvas
   * hidden and opens the pause menu (140) on a busy machine; RSK resumes.
   */
  static void toView() throws Exception {
    long end = System.currentTimeMillis() + 15000;
    while (GameEngine.gameState != 30 || BattleEngine.boxLineCount > 0) {
      assertTrue("state " + GameEngine.gameState, System.currentTimeMillis() < end);
      if (GameEngine.gameState == 84
          || (GameEngine.gameState == 30 && BattleEngine.boxLineCount > 0)) {
        Phone.press(Phone.FIRE);
      } else if (GameEngine.gameState == 140) {
        soft(Phone.RSK);
      }
      Thread.sleep(20);
    }
    frames(2);
  }

  /** In the hospital view: presses the key until the room selection cursor is on the room. */
  private static void cursorToRoom(int key, int room) throws Exception {
    for (int n = 0; GameEngine.cursorRoom != room; n++) {
      assertTrue("room " + GameEngine.cursorRoom + ", expected " + room, n < 3);
      toView();
      press(key);
    }
  }

  /** In a room: presses the key until the entry of the room's list is selected. */
  private static void cursorToEntry(int key, int entry) throws Exception {
    for (int n = 0; GameEngine.roomEntryIndex != entry; n++) {
      assertTrue("entry " + GameEngine.roomEntryIndex + ", expected " + entry, n < 3);
      toView();
      press(key);
    }
  }

  /**
   * In a room: moves the selection with the key (LEFT/RIGHT) to the entry, FIRE, checks that the state
   * opened and goes back to the view with RSK. An inbox that opens meanwhile rebuilds the room's list
   * (selection back on entry 0), so the whole step is retried.
   */
  private static void fireOn(int key, int entry, int state) throws Exception {
    for (int n = 0; GameEngine.gameState != state; n++) {
      assertTrue("state " + GameEngine.gameState + ", expected " + state, n < 3);
      if (GameEngine.gameState != 30) {
        softUntil(Phone.RSK, 30);
      }
      cursorToEntry(key, entry);
      Phone.press(Phone.FIRE);
      frames(3);
    }
    softUntil(Phone.RSK, 30);
  }

  /** In the hospital view: presses the key until the state is reached. */
  private static void open(int key, int state) throws Exception {
    for (int n = 0; GameEngine.gameState != state; n++) {
      assertTrue("state " + GameEngine.gameState + ", expected " + state, n < 3);
      toView();
      if (key == Phone.LSK || key == Phone.RSK) {
        soft(key);
      } else {
        press(key);
      }
      frames(3);
    }
  }

  /** Presses FIRE until the opening inbox is closed and the hospital view (30) is back. */
  static void closeInbox() throws Exception {
    Phone.waitState(84, 10000);
    Phone.pressUntil(Phone.FIRE, 30, 10000);
  }

  static int minutes() {
    return GameEngine.clockHour * 60 + GameEngine.clockMinute;
  }

  static byte[] savedGame() throws Exception {
    RecordStore rs = RecordStore.openRecordStore("8bithospv14", false);
    try {
      return rs.getRecord(1);
    } finally {
      rs.closeRecordStore();
    }
  }

  @Test(timeout = 90000)
  public void newGameOpensAFreshHospitalWithTheChosenTutorial() throws Exception {
    newGame(true);
    assertFresh();
    assertTrue(GameEngine.tutorialActive);
    // The first tutorial message opens the inbox; FIRE closes it.
    closeInbox();
    // As on a start of the MIDlet with this save in the store: CONTINUE shows and NEW GAME asks first.
    quitToMainMenu();
    GameEngine.checkSaveExists();
    assertTrue(hasRow(2));
    pick(165);
    Phone.waitState(165, 5000);
    pick(166);
    Phone.waitState(166, 5000);
    pickRow(1);
    waitHospital();
    assertFresh();
    assertFalse(GameEngine.tutorialActive);
    closeInbox();
  }

  @Test(timeout = 120000)
  public void continueRestoresTheSavedHospital() throws Exception {
    newGame(false);
    closeInbox();
    Thread.sleep(1000);
    // Quitting to the main menu saves; the game stands still there, so memory holds what the store holds.
    quitToMainMenu();
    byte[] save = savedGame();
    int money = GameEngine.money;
    int time = minutes();
    int day = GameEngine.clockDay;
    int staff = GameEngine.staffTotal;
    int patients = GameEngine.patientCount;
    int[] illnesses = new int[patients];
    for (int p = 0; p < patients; p++) {
      illnesses[p] = GameEngine.patients[p][21];
    }
    int[][] rooms = copy(GameEngine.rooms[0]);
    // Play on from it and quit again: the store now holds a later game.
    pick(2);
    waitHospital();
    playUntil(time + 30);
    quitToMainMenu();
    // The first save back into the store, as after a restart of the MIDlet, and CONTINUE.
    RecordStore rs = RecordStore.openRecordStore("8bithospv14", false);
    rs.setRecord(1, save, 0, save.length);
    rs.closeRecordStore();
    pick(2);
    waitHospital();
    assertEquals(money, GameEngine.money);
    assertEquals(day, GameEngine.clockDay);
    assertTrue(minutes() + " " + time, minutes() >= time && minutes() < time + 10);
    assertEquals(staff, GameEngine.staffTotal);
    // A patient may arrive in the frames between the load and this check.
    assertTrue(GameEngine.patientCount == patients || GameEngine.patientCount == patients + 1);
    for (int p = 0; p < patients; p++) {
      assertEquals(illnesses[p], GameEngine.patients[p][21]);
    }
    for (int r = 0; r < rooms.length; r++) {
      assertArrayEquals(rooms[r], GameEngine.rooms[0][r]);
    }
    // A store the phone cannot open (full) fails the save: the quit still reaches the main menu, and
    // the store keeps the save it had.
    Common common = Phone.common();
    final RecordStoreManager stores = common.getRecordStoreManager();
    common.setRecordStoreManager((RecordStoreManager) Proxy.newProxyInstance(getClass().getClassLoader(),
        new Class[] {RecordStoreManager.class}, new InvocationHandler() {
          public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            if (method.getName().equals("openRecordStore")) {
              throw new RecordStoreFullException();
            }
            return method.invoke(stores, args);
          }
        }));
    try {
      quitToMainMenu();
    } finally {
      common.setRecordStoreManager(stores);
    }
    assertArrayEquals(save, savedGame());
  }

  @Test(timeout = 120000)
  public void hospitalViewSelectsRoomsAndOpensWhatARoomHolds() throws Exception {
    openHospital();
    int time = minutes();
    // The receptionist stands in room (0,0). In a room LEFT/RIGHT cycle its staff, objects and the exit
    // (the list starts again at its first entry in the view); FIRE opens the staff menu or the inbox.
    assertEquals(2, GameEngine.roomEntryCount);
    fireOn(Phone.RIGHT, 1, 84);
    fireOn(Phone.LEFT, 0, 151);
    // DOWN opens room selection on the current room; two rows of 16, arrows move, UP from the top row leaves.
    cursorToRoom(Phone.DOWN, 0);
    cursorToRoom(Phone.RIGHT, 1);
    cursorToRoom(Phone.DOWN, 17);
    cursorToRoom(Phone.LEFT, 16);
    cursorToRoom(Phone.UP, 0);
    cursorToRoom(Phone.LEFT, 15);
    cursorToRoom(Phone.UP, -1);
    cursorToRoom(Phone.DOWN, 0);
    cursorToRoom(Phone.DOWN, 16);
    // FIRE enters room 16; it is empty, so the purchase menu opens: buy the first object there.
    open(Phone.FIRE, 135);
    assertEquals(16, GameEngine.currentRoom);
    pickRow(0);
    Phone.waitState(105, 5000);
    pickRow(0);
    // With one level to choose, the level menu (104) goes on to the purchase (32) by itself.
    if (GameEngine.gameState == 104) {
      pickRow(0);
    }
    Phone.waitState(30, 5000);
    assertEquals(1, GameEngine.rooms[0][16][1]);
    assertEquals(0, GameEngine.roomEntries[0][0]);
    fireOn(Phone.RIGHT, 0, 150);
    // The clock has run.
    assertTrue(minutes() > time);
  }

  @Test(timeout = 120000)
  public void digitKeysOpenTheirScreensOnceTheTutorialAllowsThem() throws Exception {
    // In the tutorial, before its step 31, the digit keys do nothing.
    newGame(true);
    closeInbox();
    press('7');
    press(Phone.FIRE);
    assertTrue(GameEngine.gameState != 80);
    openHospital();
    int[][] keys = {{'1', 82}, {'2', 137}, {'3', 84}, {'4', 138}, {'7', 80}, {'8', 90}, {'9', 91}};
    for (int k = 0; k < keys.length; k++) {
      open(keys[k][0], keys[k][1]);
      softUntil(Phone.RSK, 30);
    }
  }

  @Test(timeout = 120000)
  public void inGameMenuOpensItsSubMenusAndGoesBack() throws Exception {
    openHospital();
    open(Phone.LSK, 100);
    int[] rows = {102, 138, 101, 80, 84, 90, 91};
    for (int r = 0; r < rows.length; r++) {
      pick(rows[r]);
      Phone.waitState(rows[r], 5000);
      softUntil(Phone.RSK, 100);
    }
    pick(102);
    Phone.waitState(102, 5000);
    pick(108);
    Phone.waitState(82, 5000);
    softUntil(Phone.RSK, 102);
    softUntil(Phone.RSK, 100);
    softUntil(Phone.RSK, 30);
  }

  @Test(timeout = 120000)
  public void pauseMenuResumesShowsHelpTogglesSoundSpeedsUpAndQuits() throws Exception {
    openHospital();
    byte[] save = savedGame();
    open(Phone.RSK, 140);
    pick(83);
    Phone.waitState(83, 5000);
    softUntil(Phone.RSK, 140);
    // Sound and speed act without leaving the menu.
    boolean sound = GameScreen.soundEnabled;
    pickAction(14);
    assertEquals(!sound, GameScreen.soundEnabled);
    int perFrame = GameEngine.tickStep;
    pickAction(15);
    assertEquals(2 * perFrame, GameEngine.tickStep);
    // RSK resumes; the clock now runs twice as fast per frame.
    softUntil(Phone.RSK, 30);
    int frame = GameScreen.frameCount;
    int time = minutes();
    frames(10);
    int framesDrawn = GameScreen.frameCount - frame;
    assertTrue((minutes() - time) * 60 >= 2 * perFrame * (framesDrawn - 2));
    // Nothing of the pause menu stays beside the view: right of the view and its floor panel is black.
    assertEquals(30, GameEngine.gameState);
    assertEquals(100 * 80, ReportsTest.count(135, 130, 100, 80, 0));
    // Hiding the canvas (another screen on the display) opens the pause menu.
    Display display = Display.getDisplay(MILEENTRY.instance);
    display.setCurrent(new Form("call"));
    Phone.waitState(140, 5000);
    display.setCurrent(GameScreen.instance);
    // Quit to the main menu saves the game that was running.
    pick(162);
    Phone.waitState(162, 5000);
    pick(161);
    Phone.waitState(161, 10000);
    assertFalse(java.util.Arrays.equals(save, savedGame()));
  }

  /** Selects the menu row leading to an action state (14, 15) that does its work and stays in the menu. */
  static void pickAction(int target) throws Exception {
    int[][] menu = menu();
    int row = -1;
    for (int r = 1; r < menu.length; r++) {
      if (menu[r][1] == target) {
        row = r - 1;
      }
    }
    for (int n = 0; GameEngine.cursor != row; n++) {
      assertTrue(n < 20);
      press(GameEngine.cursor < row ? Phone.DOWN : Phone.UP);
    }
    press(Phone.FIRE);
    frames(2);
  }

  /** Lets the game run until the clock passes the time (minutes of the day), closing the inbox when it opens. */
  static void playUntil(int time) throws Exception {
    long end = System.currentTimeMillis() + 20000;
    while (GameEngine.gameState != 30 || minutes() <= time) {
      assertTrue("state " + GameEngine.gameState, System.currentTimeMillis() < end);
      if (GameEngine.gameState == 84) {
        press(Phone.FIRE);
      }
      Thread.sleep(50);
    }
  }

  private static int[][] copy(int[][] rows) {
    int[][] copied = new int[rows.length][];
    for (int i = 0; i < rows.length; i++) {
      copied[i] = (int[]) rows[i].clone();
    }
    return copied;
  }

  private static void assertFresh() {
    assertEquals(20000, GameEngine.money);
    assertEquals(0, GameEngine.currentFloor);
    assertEquals(0, GameEngine.currentRoom);
    assertEquals(1, GameEngine.clockDay);
    assertEquals(1, GameEngine.clockMonth);
    assertEquals(9, GameEngine.clockHour);
    assertEquals(0, GameEngine.staffTotal);
  }
}
