package MILE;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import javax.imageio.ImageIO;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Patients, celebrities, news events and messages, in one game without the tutorial (the last
 * test quits it and starts one with the tutorial). The game's classes are static, so the tests share the
 * game and run in name order. Direct GameEngine calls are made only while the inbox (state 84) holds the
 * simulation still.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PatientsTest {
  private static boolean inGame;

  private static void game() throws Exception {
    if (inGame) {
      return;
    }
    Phone.toMainMenu();
    Phone.pressUntil(Phone.FIRE, 166, 10000);
    Phone.press(Phone.DOWN);
    Phone.press(Phone.FIRE);
    // The game enters 30 and opens the inbox (84) for the day's first message at once.
    waitFor(84, 20000);
    Phone.pressUntil(Phone.FIRE, 30, 10000);
    inGame = true;
  }

  private static void waitFor(int state, long millis) throws InterruptedException {
    long end = System.currentTimeMillis() + millis;
    while (GameEngine.gameState != state && System.currentTimeMillis() < end) {
      Thread.sleep(20);
    }
  }

  /**
   * Holds the simulation still: the inbox (84, shortcut key 3) is a full-screen page, so no tick runs
   * while it is open, and the world's images stay loaded (the pause menu 140 unloads them).
   */
  private static void pause() throws Exception {
    long end = System.currentTimeMillis() + 10000;
    while (GameEngine.gameState != 84) {
      assertTrue("inbox", System.currentTimeMillis() < end);
      Phone.press(GameEngine.gameState == 30 ? '3' : Phone.FIRE);
    }
  }

  private static void resume() throws Exception {
    Phone.pressUntil(Phone.FIRE, 30, 10000);
  }

  /** GameScreen takes a soft key again only 500 ms after the last key. */
  private static void soft(int key) throws Exception {
    Thread.sleep(600);
    Phone.press(key);
  }

  private static void shot(String name) throws Exception {
    Thread.sleep(300);
    ImageIO.write(Phone.frame(), "png", new File("/tmp/" + name + ".png"));
  }

  @Test(timeout = 90000)
  public void a_patientsArriveWithAnIllnessTheLevelAllows() throws Exception {
    game();
    long end = System.currentTimeMillis() + 30000;
    while (GameEngine.patientCount < 2 && System.currentTimeMillis() < end) {
      Thread.sleep(100);
      if (GameEngine.gameState == 84) {
        Phone.press(Phone.FIRE);
      }
    }
    assertTrue("patients arrived: " + GameEngine.patientCount, GameEngine.patientCount >= 2);
    for (int p = 0; p < GameEngine.patientCount; p++) {
      assertTrue(GameEngine.patients[p][21] < GameEngine.illnessCountPerLevel[GameEngine.currentLevel]);
    }
  }

  @Test(timeout = 60000)
  public void b_patientWhomNoRoomTreatsLeavesUnhappy() throws Exception {
    game();
    pause();
    // A flu patient (the only illness of level 0) finishes its diagnosis; no room has the pharmacy
    // that treats flu, so the patient is sent away with -9 satisfaction, which scores low-mood points.
    GameEngine.spawnPatient();
    int p = GameEngine.patientCount - 1;
    int illness = GameEngine.patients[p][21];
    int lost = GameEngine.lostToday;
    int score = GameEngine.totalScore;
    GameEngine.patients[p][5] = 8;
    GameEngine.patients[p][32] = 0;
    GameEngine.updatePatient(p);
    assertEquals(-9, GameEngine.patients[p][39]);
    assertEquals(1, GameEngine.patients[p][37]);
    assertEquals(lost + 1, GameEngine.lostToday);
    assertEquals(1, GameEngine.illnessDayCounts[illness][7]);
    assertEquals(score + 10, GameEngine.totalScore);
    resume();
  }

  @Test(timeout = 60000)
  public void c_celebrityComesOnceAConsultationStands() throws Exception {
    game();
    pause();
    GameEngine.spawnPatient();
    int p = GameEngine.patientCount - 1;
    // Illness 1 is treated in a consultation (object kind 0): only such patients can be celebrities.
    GameEngine.patients[p][21] = 1;
    GameEngine.clockHour = 10;
    assertTrue("no celebrity before a consultation stands", !GameEngine.tryAssignCelebrity(p, 1));
    // The purchase's last step (state 32) places a consultation in the first empty treatment room.
    int room = 0;
    while (GameEngine.rooms[0][room][0] != 2 || GameEngine.rooms[0][room][1] > 0) {
      room++;
    }
    GameEngine.goToRoom(0, room, false);
    GameEngine.itemToBuy = 0;
    GameEngine.levelToBuy = 1;
    GameEngine.placeBoughtItem();
    pause();
    assertTrue("step12Timer started by the consultation", GameEngine.step12Timer > 0);
    assertEquals(4, GameEngine.rooms[0][room][0]);
    assertTrue(GameEngine.tryAssignCelebrity(p, 1));
    assertEquals(1, GameEngine.patients[p][40]);
    assertEquals(1, GameEngine.celebritiesPresent);
    consultation = room;
    resume();
  }

  /** In the menu of state, moves to the row that leads to target and selects it (false: no such row). */
  private static boolean choose(int state, int target) throws Exception {
    waitFor(state, 10000);
    Thread.sleep(500);
    for (int i = 0; i < 8; i++) {
      if (GameEngine.cursor >= 0 && GameEngine.menus[GameEngine.activeMenu][1 + GameEngine.cursor][1] == target) {
        Phone.pressUntil(Phone.FIRE, target == 0 ? -2 : target, 5000);
        return true;
      }
      Phone.press(Phone.DOWN);
    }
    return false;
  }

  /** Rows move when patients leave, so the celebrity is looked up by its mark. */
  private static int celebrity() {
    for (int p = 0; p < GameEngine.patientCount; p++) {
      if (GameEngine.patients[p][40] == 1) {
        return p;
      }
    }
    throw new AssertionError("no celebrity");
  }

  private static int consultation = -1;

  @Test(timeout = 120000)
  public void d_celebrityInItsRoomMakesNewsAndLeavingUnservedCosts1000() throws Exception {
    game();
    pause();
    // The celebrity reaches the consultation room: the game marks the room (state 2, waiting for a
    // guard) and shows the news box "header: phrase subject" with the prompt to go there.
    int p = celebrity();
    assertTrue(GameEngine.moveToRoom(p, 0, consultation));
    resume();
    long end = System.currentTimeMillis() + 10000;
    while (BattleEngine.boxLineCount == 0 && System.currentTimeMillis() < end) {
      Thread.sleep(20);
    }
    assertTrue("news box", BattleEngine.boxLineCount > 0);
    assertEquals(2, GameEngine.rooms[0][consultation][7]);
    int header = GameEngine.labels[147].length;
    assertEquals(GameEngine.labels[147][header - 1] + ":", BattleEngine.boxLines[header - 1].toString());
    shot("job13-news");
    // The box and its 3-pixel border lie inside the screen.
    assertTrue(BattleEngine.boxX >= 3 && BattleEngine.boxY >= 3 && BattleEngine.boxX + BattleEngine.boxWidth <= 237);
    // Yes: the view goes to the celebrity's room.
    Phone.press(Phone.FIRE);
    waitFor(30, 5000);
    assertEquals(0, BattleEngine.boxLineCount);
    assertEquals(consultation, GameEngine.currentRoom);
    // LSK there calls a guard; with no guard hired the room gives up (3) and says why.
    // (The inbox may open meanwhile; it is closed first.)
    for (int i = 0; i < 10 && GameEngine.rooms[0][consultation][7] == 2; i++) {
      if (GameEngine.gameState != 30) {
        resume();
      }
      soft(Phone.LSK);
    }
    assertEquals(3, GameEngine.rooms[0][consultation][7]);
    pause();
    // Unserved, the celebrity leaves: a while later the news costs 1000 points and goes to the inbox.
    // Score kind 7 holds the bad news (the total itself stops at 0).
    int score = GameEngine.pointsByKind[7];
    int messages = GameEngine.messageCount;
    // (moveToRoom above left it the reception slot number; it holds no slot in its room.)
    int celebrityRow = celebrity();
    GameEngine.patients[celebrityRow][7] = -1;
    GameEngine.removePatient(GameEngine.patients[celebrityRow]);
    assertEquals(0, GameEngine.goodPublicity);
    assertEquals(3600, GameEngine.publicityTimer);
    resume();
    end = System.currentTimeMillis() + 60000;
    while (GameEngine.pointsByKind[7] != score - 1000 && System.currentTimeMillis() < end) {
      Thread.sleep(50);
      if (GameEngine.gameState == 84) {
        Phone.press(Phone.FIRE);
      }
    }
    assertEquals(score - 1000, GameEngine.pointsByKind[7]);
    waitFor(84, 5000);
    assertTrue(GameEngine.messageCount > messages);
    shot("job13-news-inbox");
    resume();
  }

  @Test(timeout = 120000)
  public void dd_guardCalledWithLskServesTheCelebrity() throws Exception {
    game();
    // Hire a guard: key 1 opens the candidates (82), DOWN steps through them to role 3's.
    StaffTest.shortcut('1', 82);
    for (int i = 0; i < 30 && GameEngine.hireRole != 3; i++) {
      Phone.press(Phone.DOWN);
    }
    int guard = GameEngine.staffTotal;
    Phone.press(Phone.FIRE);
    Thread.sleep(300);
    assertEquals(guard + 1, GameEngine.staffTotal);
    assertEquals(3, GameEngine.staffRecords[guard][21]);
    pause();
    GameEngine.spawnPatient();
    int p = GameEngine.patientCount - 1;
    GameEngine.patients[p][21] = 1;
    GameEngine.clockHour = 10;
    assertTrue(GameEngine.tryAssignCelebrity(p, 1));
    assertTrue(GameEngine.moveToRoom(p, 0, consultation));
    resume();
    long end = System.currentTimeMillis() + 10000;
    while (BattleEngine.boxLineCount == 0 && System.currentTimeMillis() < end) {
      Thread.sleep(20);
    }
    Phone.press(Phone.FIRE);
    waitFor(30, 5000);
    // LSK calls the guard (1); the guard comes, and the celebrity, served, counts for the award.
    int served = GameEngine.celebrityEntriesDone;
    for (int i = 0; i < 10 && GameEngine.rooms[0][consultation][7] == 2; i++) {
      if (GameEngine.gameState != 30) {
        resume();
      }
      soft(Phone.LSK);
    }
    assertEquals(1, GameEngine.rooms[0][consultation][7]);
    end = System.currentTimeMillis() + 60000;
    while (GameEngine.celebrityEntriesDone == served && System.currentTimeMillis() < end) {
      Thread.sleep(50);
      if (GameEngine.gameState == 84) {
        Phone.press(Phone.FIRE);
      }
    }
    shot("job13-guard");
    assertEquals(served + 1, GameEngine.celebrityEntriesDone);
  }

  @Test(timeout = 60000)
  public void e_inboxShowsMessagesOneByOne() throws Exception {
    game();
    pause();
    Phone.pressUntil(Phone.FIRE, 30, 5000);
    // Key 3 opens the inbox on the last message; LEFT and RIGHT page between the messages.
    pause();
    assertTrue(GameEngine.messageCount >= 2);
    int last = GameEngine.messageIndex;
    Phone.press(Phone.LEFT);
    assertEquals(last - 1, GameEngine.messageIndex);
    shot("job13-inbox-left");
    Phone.press(Phone.RIGHT);
    assertEquals(last, GameEngine.messageIndex);
    resume();
  }

  @Test(timeout = 60000)
  public void ee_dayEndSendsThePatientsHomeLessSatisfied() throws Exception {
    game();
    pause();
    // By 9 when field 37 is set (as for a patient sent away), by 15 otherwise: from 0, each patient
    // then scores the low-mood points.
    GameEngine.spawnPatient();
    GameEngine.patients[GameEngine.patientCount - 1][37] = 1;
    int low = GameEngine.pointsByKind[0];
    int count = GameEngine.patientCount;
    for (int q = 0; q < count; q++) {
      GameEngine.patients[q][39] = 0;
    }
    GameEngine.sendPatientsHome(false);
    assertEquals(low + 10 * count, GameEngine.pointsByKind[0]);
    resume();
  }

  @Test(timeout = 60000)
  public void ef_aRemovedPatientsPlaceGoesToTheLastWhoKeepsTheRoomItHolds() throws Exception {
    game();
    pause();
    // The reception (room 0, type 0) with one of its five objects sold, a receptionist post: the last
    // of two new patients is the one it serves. Removal moves that patient into the removed one's row,
    // and the room follows it there.
    BattleEngine.enterRoom(0, 0, false);
    int slot = 0;
    while (GameEngine.roomObjects[0][0][12 * slot] == 5) {
      slot++;
    }
    GameEngine.removeObjectSlot(slot, 0, 0);
    assertEquals(4, GameEngine.rooms[0][0][1]);
    // (The day's ten arrivals have come; the count starts again as on a new day.)
    GameEngine.patientsToday = 0;
    GameEngine.spawnPatient();
    GameEngine.spawnPatient();
    int last = GameEngine.patientCount - 1;
    int moved = last - 1;
    GameEngine.rooms[0][0][2] = last;
    GameEngine.removePatient(GameEngine.patients[moved]);
    assertEquals(moved, GameEngine.rooms[0][0][2]);
    resume();
  }

  @Test(timeout = 120000)
  public void f_tutorialStepsShowMessagesAndOpenMenusInTurn() throws Exception {
    game();
    // Quit to the main menu (pause, quit, yes) and start a new game with the tutorial.
    long end = System.currentTimeMillis() + 10000;
    while (GameEngine.gameState != 140) {
      assertTrue("pause", System.currentTimeMillis() < end);
      if (GameEngine.gameState == 30) {
        soft(Phone.RSK);
      } else {
        Phone.press(Phone.FIRE);
      }
    }
    choose(140, 162);
    choose(162, 161);
    // NEW GAME leads to 166, or to 165 (overwrite?) when CONTINUE shows.
    if (!choose(161, 166)) {
      choose(161, 165);
      choose(165, 166);
    }
    waitFor(166, 5000);
    while (GameEngine.cursor != 0) {
      Phone.press(Phone.UP);
    }
    Phone.press(Phone.FIRE);
    waitFor(84, 20000);
    assertTrue(GameEngine.tutorialActive);
    // The day's timed help opens the inbox; on closing it, step 0 queues its message and the in-game
    // menu opens only the inbox, and once that is read, only the staff menu (hire a receptionist).
    Phone.pressUntil(Phone.FIRE, 30, 5000);
    assertTrue(GameEngine.tutorialFlags[0]);
    int home = GameEngine.findMenu(100);
    end = System.currentTimeMillis() + 20000;
    while (GameEngine.gameState != 82) {
      assertTrue("hire page", System.currentTimeMillis() < end);
      if (GameEngine.gameState == 30) {
        soft(Phone.LSK);
      } else {
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
      }
    }
    assertEquals(0x7f & ~1, GameEngine.menus[home][0][4] & 0x7f);
    shot("job13-tutorial-hire");
    Phone.press(Phone.FIRE);
    assertTrue("step 13 after the first hire", GameEngine.tutorialFlags[13]);
    // The receptionist's counter runs to step 3, which opens the build menu (row 1) alone.
    end = System.currentTimeMillis() + 30000;
    while (!GameEngine.tutorialFlags[3]) {
      assertTrue("step 3", System.currentTimeMillis() < end);
      Phone.press(GameEngine.gameState == 84 ? Phone.FIRE : Phone.UP);
    }
    // Step 3's message is read in the inbox; closing it rebuilds the menu.
    waitFor(84, 5000);
    Phone.pressUntil(Phone.FIRE, 30, 5000);
    assertEquals(0x7f & ~2, GameEngine.menus[home][0][4] & 0x7f);
    // Staff whose morale falls to -200 stay while the tutorial runs, and the day's update goes on to
    // the next. (Hidden, the game holds the simulation still.)
    GameScreen.instance.hideNotify();
    waitFor(7, 5000);
    assertTrue(!GameEngine.tutorialFlags[20] && GameEngine.staffTotal > 0);
    int staff = GameEngine.staffTotal;
    GameEngine.staffRecords[0][39] = -400;
    Thread update = new Thread() {
      public void run() {
        GameEngine.updateStaffAndProblems();
      }
    };
    update.setDaemon(true);
    update.start();
    update.join(5000);
    assertTrue("the update ends", !update.isAlive());
    assertEquals(staff, GameEngine.staffTotal);
  }
}
