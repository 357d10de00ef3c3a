package MILE;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import javax.imageio.ImageIO;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Staff jobs through the phone's keys: hire (108/82), staff list and record (137, 151, 81, 55), train
 * (155, 56), fire (153), pairing (89) and pair tiers (94, 58). One game is shared by the tests, in name
 * order (fire leaves nobody, so the hire test starts with an empty roster).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StaffTest {
  private static boolean inGame;

  static void shot(String name) throws Exception {
    ImageIO.write(Phone.frame(), "png", new File("/tmp/job12-" + name + ".png"));
  }

  static int state() {
    return GameEngine.gameState;
  }

  /** Starts a game without the tutorial once, then returns to the hospital view. */
  static void hospital() throws Exception {
    if (!inGame) {
      inGame = true;
      Phone.toMainMenu();
      Phone.pressUntil(Phone.FIRE, 166, 10000);
      Phone.press(Phone.DOWN);
      Phone.press(Phone.FIRE);
      // The first inbox message opens over the hospital at once, so state 30 may last one frame.
      long end = System.currentTimeMillis() + 20000;
      while (state() < 30 || state() >= 160) {
        assertTrue("state " + state(), System.currentTimeMillis() < end);
        Thread.sleep(20);
      }
    }
    // Closes messages, boxes and menus until the hospital view stays up.
    long end = System.currentTimeMillis() + 20000;
    int still = 0;
    while (still < 4) {
      assertTrue("state " + state(), System.currentTimeMillis() < end);
      if (inHospital()) {
        still++;
        Thread.sleep(250);
      } else {
        still = 0;
        closeOne();
      }
    }
  }

  static boolean inHospital() {
    return state() == 30 && BattleEngine.boxLineCount == 0;
  }

  /** One key that closes what is open: a message box or the inbox (FIRE), the day report (FIRE), a menu (RSK). */
  static void closeOne() throws Exception {
    boolean fire = state() == 30 || state() == 84 || state() == 87;
    Phone.press(fire ? Phone.FIRE : Phone.RSK);
    // Soft keys count again only 500 ms after the last one.
    Thread.sleep(200);
  }

  /** Presses a shortcut key in the hospital view until its screen opens, closing messages that come first. */
  static void shortcut(int key, int target) throws Exception {
    long end = System.currentTimeMillis() + 10000;
    while (state() != target) {
      assertTrue("state " + state(), System.currentTimeMillis() < end);
      if (inHospital()) {
        Phone.press(key);
        Thread.sleep(200);
      } else if (state() == 30 || state() == 84 || state() == 87) {
        closeOne();
      } else {
        Thread.sleep(50);
      }
    }
    Thread.sleep(300);
  }

  /** In-game menu, staff, hire: the candidate screen (state 82). */
  static void openHire() throws Exception {
    hospital();
    shortcut(Phone.LSK, 100);
    Phone.pressUntil(Phone.FIRE, 102, 3000);
    Phone.pressUntil(Phone.FIRE, 82, 3000);
  }

  /** Key 1 (hire shortcut), DOWN to the candidate, select: returns the new staff index. */
  static int hire(int candidate) throws Exception {
    shortcut('1', 82);
    for (int i = 0; i < candidate; i++) {
      Phone.press(Phone.DOWN);
    }
    int before = GameEngine.staffTotal;
    Phone.press(Phone.FIRE);
    Thread.sleep(300);
    assertEquals(before + 1, GameEngine.staffTotal);
    hospital();
    return before;
  }

  /** Key 2 (staff list shortcut, 137), the person's row: their record (81). */
  static void openRecord(int staff) throws Exception {
    shortcut('2', 137);
    int row = 0;
    while (GameEngine.sortedStaff[row] != staff) {
      row++;
    }
    for (int i = 0; i < row; i++) {
      Phone.press(Phone.DOWN);
    }
    Phone.pressUntil(Phone.FIRE, 81, 3000);
    Thread.sleep(300);
  }

  /** The person's menu (151): record, select (55 jumps to their room), select on them. */
  static void openStaffMenu(int staff) throws Exception {
    openRecord(staff);
    Phone.press(Phone.FIRE);
    long end = System.currentTimeMillis() + 3000;
    while (state() != 151) {
      assertTrue("state " + state(), System.currentTimeMillis() < end);
      if (state() == 30) {
        Phone.press(Phone.FIRE);
      } else {
        Thread.sleep(50);
      }
    }
    assertEquals(staff, GameEngine.selectedItem);
  }

  /** In an open menu: DOWN to the row that leads to the target state (disabled rows are skipped), select. */
  static void menuRow(int target) throws Exception {
    Thread.sleep(300);
    for (int i = 0; i < 8 && GameEngine.menus[GameEngine.activeMenu][GameEngine.cursor + 1][1] != target; i++) {
      Phone.press(Phone.DOWN);
    }
    assertEquals(target, GameEngine.menus[GameEngine.activeMenu][GameEngine.cursor + 1][1]);
    int from = state();
    Phone.press(Phone.FIRE);
    long end = System.currentTimeMillis() + 3000;
    while (state() == from) {
      assertTrue("state " + state(), System.currentTimeMillis() < end);
      Thread.sleep(20);
    }
  }

  /** Ends the day (the clock jumps to 21:00) and pages through the day report to the next morning. */
  static void nextDay() throws Exception {
    GameEngine.clockHour = 21;
    Phone.waitState(87, 5000);
    hospital();
  }

  /** Staff name as the list sorts it: surname, then first name. */
  static String sortKey(int staff) {
    return GameEngine.labels[57][77 + GameEngine.staffRecords[staff][32]] + "\u0000"
        + GameEngine.labels[57][GameEngine.staffRecords[staff][31]];
  }

  @Test(timeout = 120000)
  public void hireFromTheInGameMenu() throws Exception {
    hospital();
    openHire();
    Phone.press(Phone.DOWN);
    int role = GameEngine.hireRole;
    int slot = GameEngine.hireSlot;
    int name = GameEngine.hireCandidates[role][slot][1];
    shot("hire82");
    int before = GameEngine.staffTotal;
    Phone.press(Phone.FIRE);
    Thread.sleep(300);
    assertEquals(1, slot);
    assertEquals(before + 1, GameEngine.staffTotal);
    int[] hired = GameEngine.staffRecords[before];
    assertEquals(name, hired[31]);
    assertEquals(role, hired[21]);
    // The new person stands in the room the player is looking at, and the candidate is gone.
    assertEquals(GameEngine.currentFloor, hired[0]);
    assertEquals(GameEngine.currentRoom, hired[1]);
    assertEquals(-1, GameEngine.hireCandidates[role][slot][1]);
    // With nobody hired the first role offered in the reception is 0; such a person takes an object of
    // their role (roleEquipment) in their room.
    assertEquals(0, role);
    long end = System.currentTimeMillis() + 10000;
    while (hired[7] < 0) {
      assertTrue(System.currentTimeMillis() < end);
      Thread.sleep(100);
    }
    int kind = GameEngine.roomObjects[hired[0]][hired[1]][12 * hired[7]];
    assertEquals(GameEngine.roleEquipment[role][0], kind);
    hospital();
  }

  @Test(timeout = 120000)
  public void hireWithTheRosterFullIsRefused() throws Exception {
    hospital();
    shortcut('1', 82);
    int count = GameEngine.staffTotal;
    GameEngine.staffTotal = 68;
    try {
      Phone.press(Phone.FIRE);
      Thread.sleep(500);
      assertEquals(82, state());
      assertEquals(68, GameEngine.staffTotal);
    } finally {
      GameEngine.staffTotal = count;
    }
    hospital();
    assertEquals(count, GameEngine.staffTotal);
  }

  @Test(timeout = 120000)
  public void staffListAndRecord() throws Exception {
    hospital();
    hire(0);
    int staff = hire(1);
    shortcut('2', 137);
    shot("list137");
    // One row per person, sorted by surname then first name.
    assertEquals(GameEngine.staffTotal - 1, GameEngine.menus[GameEngine.activeMenu][0][3]);
    for (int r = 1; r < GameEngine.staffTotal; r++) {
      assertTrue(sortKey(GameEngine.sortedStaff[r - 1]).compareTo(sortKey(GameEngine.sortedStaff[r])) <= 0);
    }
    int row = 0;
    while (GameEngine.sortedStaff[row] != staff) {
      row++;
    }
    for (int i = 0; i < row; i++) {
      Phone.press(Phone.DOWN);
    }
    Phone.pressUntil(Phone.FIRE, 81, 3000);
    assertEquals(staff, GameEngine.focusedStaff);
    // Four record pages: info, problems, partner and item, stats; RIGHT stops on the last.
    for (int page = 0; page < 4; page++) {
      Thread.sleep(300);
      assertEquals(page, GameEngine.pageIndex);
      shot("record" + page);
      Phone.press(Phone.RIGHT);
    }
    assertEquals(3, GameEngine.pageIndex);
    // Select jumps to the person's room (55) and back to the hospital view.
    Phone.press(Phone.FIRE);
    Thread.sleep(500);
    assertTrue("state " + state(), state() == 30 || state() == 151);
    assertEquals(GameEngine.staffRecords[staff][0], GameEngine.currentFloor);
    assertEquals(GameEngine.staffRecords[staff][1], GameEngine.currentRoom);
    assertEquals(staff, GameEngine.roomEntries[0][1]);
    // The person's menu (151) opens the same record.
    if (state() == 30) {
      Phone.pressUntil(Phone.FIRE, 151, 3000);
    }
    menuRow(81);
    assertEquals(81, state());
    assertEquals(staff, GameEngine.focusedStaff);
    hospital();
  }

  @Test(timeout = 120000)
  public void train() throws Exception {
    hospital();
    int staff = hire(2);
    int skill = GameEngine.staffRecords[staff][35];
    int wage = GameEngine.computeStaffSalary(staff);
    openStaffMenu(staff);
    menuRow(155);
    Thread.sleep(300);
    shot("train155");
    int funds = GameEngine.money;
    Phone.press(Phone.FIRE);
    Thread.sleep(300);
    // The first open row trains to the next level, for the role's fee for that row.
    assertEquals(funds - GameEngine.costTable[GameEngine.staffRecords[staff][21]][skill - 1], GameEngine.money);
    // Away on the training floor for the row's time.
    assertEquals(1, GameEngine.staffRecords[staff][0]);
    assertTrue(GameEngine.staffRecords[staff][67] > 0);
    hospital();
    GameEngine.staffRecords[staff][67] = 1;
    long end = System.currentTimeMillis() + 5000;
    while (GameEngine.staffRecords[staff][0] != 0 || GameEngine.staffRecords[staff][35] == skill) {
      assertTrue("floor " + GameEngine.staffRecords[staff][0] + " skill " + GameEngine.staffRecords[staff][35],
          System.currentTimeMillis() < end);
      Thread.sleep(50);
    }
    // Back with the next skill level, and the daily wage follows the skill.
    assertEquals(skill + 1, GameEngine.staffRecords[staff][35]);
    assertEquals(wage + GameEngine.roleWages[GameEngine.staffRecords[staff][21]][1], GameEngine.computeStaffSalary(staff));
    hospital();
  }

  @Test(timeout = 120000)
  public void fire() throws Exception {
    hospital();
    int staff = hire(0);
    int total = GameEngine.staffTotal;
    openStaffMenu(staff);
    menuRow(153);
    Thread.sleep(300);
    assertEquals(total - 1, GameEngine.staffTotal);
    hospital();
    shortcut('2', 137);
    assertEquals(total - 2, GameEngine.menus[GameEngine.activeMenu][0][3]);
    hospital();
  }

  @Test(timeout = 180000)
  public void pairingSolvesProblemsAndPointsRaiseTheTier() throws Exception {
    hospital();
    int a = hire(0);
    int b = hire(1);
    while (GameEngine.staffRecords[b][45] < 0) {
      b = hire(1);
    }
    // a's problem is one b's trait solves; it shows after its waiting time (one day here).
    GameEngine.staffRecords[a][43] = BattleEngine.traitGroup(GameEngine.staffRecords[b][45]);
    GameEngine.staffRecords[a][44] = 1;
    nextDay();
    assertTrue(GameEngine.hasProblem(a));
    // Pair a with b (89): the request is answered the next morning.
    openStaffMenu(a);
    menuRow(89);
    Thread.sleep(300);
    for (int i = 0; i < 70 && GameEngine.pairCandidates[GameEngine.pairCandidateIndex] != b; i++) {
      Phone.press(Phone.DOWN);
    }
    shot("pair89");
    Phone.press(Phone.FIRE);
    Thread.sleep(300);
    assertEquals(b, GameEngine.staffRecords[a][60]);
    hospital();
    nextDay();
    assertEquals(b, GameEngine.getLinkedIndex(a));
    assertEquals(a, GameEngine.getLinkedIndex(b));
    assertTrue(!GameEngine.hasProblem(a));
    // Tiers (94): a day's points raise the pair one tier (58).
    int points = GameEngine.trainingPoints - GameEngine.trainingPointsSpent;
    assertTrue(points > 0);
    openStaffMenu(a);
    menuRow(94);
    Thread.sleep(300);
    shot("tier94");
    Phone.press(Phone.FIRE);
    Thread.sleep(500);
    assertEquals(1, GameEngine.staffRecords[a][69]);
    assertEquals(1, GameEngine.staffRecords[b][69]);
    assertEquals(points - 1, GameEngine.trainingPoints - GameEngine.trainingPointsSpent);
    assertEquals(GameEngine.bondStepDelays[0], GameEngine.staffRecords[a][68]);
    hospital();
    // The fourth tier, once the pair has the other three and funds are not negative.
    GameEngine.staffRecords[a][69] = GameEngine.staffRecords[b][69] = 3;
    GameEngine.staffRecords[a][68] = GameEngine.staffRecords[b][68] = 0;
    GameEngine.trainingPoints++;
    openStaffMenu(a);
    menuRow(94);
    Thread.sleep(300);
    Phone.press(Phone.FIRE);
    Thread.sleep(500);
    assertEquals(4, GameEngine.staffRecords[a][69]);
    hospital();
  }
}
