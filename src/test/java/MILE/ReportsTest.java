package MILE;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import javax.microedition.rms.RecordStore;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The day report, finances, illness list, awards, hospital level and the end of a game, each
 * driven through the started MIDlet. The phone is started once per JVM, so the tests share one game and
 * run in name order; the bankruptcy test (last) ends the game.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ReportsTest {
  private static boolean inGame;

  /** Lets the game run until it reaches the state, closing the message inbox (84) whenever it opens. */
  static void runUntil(int state, long millis) throws Exception {
    long end = System.currentTimeMillis() + millis;
    while (GameEngine.gameState != state) {
      if (System.currentTimeMillis() > end) {
        throw new AssertionError("state " + GameEngine.gameState + ", expected " + state);
      }
      if (GameEngine.gameState == 84) {
        Phone.press(Phone.FIRE);
      } else {
        Thread.sleep(20);
      }
    }
  }

  /**
   * The hospital view of a game without the tutorial. The first time: main menu and a new game (the
   * day-1 message can open the inbox before Phone.newGame sees state 30; it is closed here).
   */
  static void hospital() throws Exception {
    if (!inGame) {
      inGame = true;
      Phone.toMainMenu();
      try {
        Phone.newGame(false);
      } catch (AssertionError e) {
        if (GameEngine.gameState != 84) {
          throw e;
        }
      }
    }
    // A report left open by a failed test is closed.
    for (int i = 0; i < 20 && GameEngine.gameState == 87; i++) {
      Phone.press(Phone.FIRE);
    }
    runUntil(30, 10000);
  }

  /** Puts the clock at 20:58 and lets the game reach 21:00, where the day ends. */
  static void endDay(int expectedState) throws Exception {
    GameEngine.clockMinute = 58;
    GameEngine.clockHour = 20;
    runUntil(expectedState, 20000);
  }

  /**
   * Presses a soft key until the state is reached. GameScreen ignores soft-key releases: the bit stays
   * down until the next key press clears it, and only a press 500 ms or more after the last one starts
   * afresh, so each press here waits that long.
   */
  static void softUntil(int key, int state) throws Exception {
    long end = System.currentTimeMillis() + 8000;
    while (GameEngine.gameState != state) {
      if (System.currentTimeMillis() > end) {
        throw new AssertionError("state " + GameEngine.gameState + ", expected " + state);
      }
      Thread.sleep(400);
      Phone.press(key);
    }
  }

  static int indexOf(int page) {
    for (int i = 0; i < GameEngine.reportPageCount; i++) {
      if (GameEngine.reportPages[i] == page) {
        return i;
      }
    }
    return -1;
  }

  /** Counts the pixels of one colour inside a rectangle of the last frame. */
  static int count(int x0, int y0, int w, int h, int rgb) {
    BufferedImage frame = Phone.frame();
    int n = 0;
    for (int y = y0; y < y0 + h; y++) {
      for (int x = x0; x < x0 + w; x++) {
        if ((frame.getRGB(x, y) & 0xffffff) == rgb) {
          n++;
        }
      }
    }
    return n;
  }

  /**
   * Fails when a band of rows of the last frame, above the soft-key bar, that hold pixels of the body
   * font's dark blue is taller than the font: lines of text drawn over each other make such a band.
   */
  static void assertTextLinesApart() {
    BufferedImage frame = Phone.frame();
    int tallest = 0;
    for (int y = 0, band = 0; y < GameEngine.buttonBarTop; y++) {
      boolean text = false;
      for (int x = 0; x < 240 && !text; x++) {
        int rgb = frame.getRGB(x, y);
        text = (rgb >> 16 & 0xff) < 100 && (rgb >> 8 & 0xff) < 100 && (rgb & 0xff) > (rgb >> 16 & 0xff) + 20;
      }
      band = text ? band + 1 : 0;
      tallest = Math.max(tallest, band);
    }
    assertTrue("text band " + tallest, tallest <= GameEngine.fonts[0].height);
  }

  /** Whether the saved game holds these ints one after another, as save() writes them. */
  static boolean saved(int[] ints) throws Exception {
    RecordStore rs = RecordStore.openRecordStore("8bithospv14", false);
    byte[] record = rs.getRecord(1);
    rs.closeRecordStore();
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);
    for (int i = 0; i < ints.length; i++) {
      out.writeInt(ints[i]);
    }
    return new String(record, "ISO-8859-1").indexOf(new String(bytes.toByteArray(), "ISO-8859-1")) >= 0;
  }

  @Test(timeout = 120000)
  public void a_dayEndsAt21WithItsReportAndTheLastPageStartsAndSavesTheNextDay() throws Exception {
    hospital();
    int day = GameEngine.clockDay;
    // Illness type 0 counted as diagnosed today: the report gets its diagnosed-types (152) and
    // illness-detail (164) pages.
    GameEngine.illnessDayCounts[0][7] = 1;
    endDay(87);
    int pages = GameEngine.reportPageCount;
    // The score page: the titles, the rows, the wrapped "Next level in" line and the page counter
    // each stand clear of the others.
    Thread.sleep(300);
    assertTextLinesApart();
    // Pages: 177 score summary, 152 diagnosed types, 164 illness detail, -1 money, -2 patients, then
    // 102 income and 103 spending.
    assertEquals(177, GameEngine.reportPages[0]);
    assertEquals(103, GameEngine.reportPages[pages - 1]);
    assertEquals(1, indexOf(152));
    assertEquals(2, indexOf(164));
    assertTrue(indexOf(-1) > 2 && indexOf(-2) == indexOf(-1) + 1);
    Phone.press(Phone.RIGHT);
    assertEquals(1, GameEngine.pageIndex);
    Phone.press(Phone.LEFT);
    assertEquals(0, GameEngine.pageIndex);
    for (int i = 1; i < pages; i++) {
      Phone.press(Phone.RIGHT);
    }
    assertEquals(pages - 1, GameEngine.pageIndex);
    Phone.press(Phone.FIRE);
    runUntil(30, 5000);
    assertEquals(day + 1, GameEngine.clockDay);
    assertEquals(9, GameEngine.clockHour);
    // The next day was saved as it began: 0 s, 0 min, 9 h and the new date.
    assertTrue(saved(new int[] {0, 0, 9, GameEngine.clockDay, GameEngine.clockMonth, GameEngine.clockYear}));
  }

  @Test(timeout = 60000)
  public void b_financesShowStatusThenTheFundsGraph() throws Exception {
    hospital();
    Phone.press('7');
    Phone.waitState(80, 3000);
    Thread.sleep(300);
    // The status page: "Finances" and the page's title "Status" on lines of their own.
    assertTextLinesApart();
    Phone.press(Phone.RIGHT);
    assertEquals(1, GameEngine.pageIndex);
    Thread.sleep(300);
    // The graph page: the red curve of the last 12 days between the axes (x 40..208, y 98..224).
    assertTrue("funds curve", count(41, 98, 168, 127, 0xff0000) >= 100);
    softUntil(Phone.RSK, 30);
  }

  @Test(timeout = 60000)
  public void c_illnessListPagesThroughTheTypes() throws Exception {
    hospital();
    Phone.press('8');
    Phone.waitState(90, 3000);
    Phone.press(Phone.RIGHT);
    Phone.press(Phone.RIGHT);
    assertEquals(2, GameEngine.pageIndex);
    softUntil(Phone.RSK, 30);
  }

  @Test(timeout = 120000)
  public void d_awardWonAddsItsPointsAndIsTicked() throws Exception {
    hospital();
    assertFalse(GameEngine.awardsWon[5]);
    // Award 5: a balance of 500000 at the day's settlement.
    GameEngine.money = 500000;
    int score = GameEngine.totalScore;
    endDay(87);
    assertTrue(GameEngine.awardsWon[5]);
    assertTrue(GameEngine.totalScore >= score + 5000);
    while (GameEngine.gameState == 87) {
      Phone.press(Phone.FIRE);
    }
    runUntil(30, 5000);
    Phone.press('9');
    Phone.waitState(91, 3000);
    Phone.press(Phone.RIGHT);
    assertEquals(3, GameEngine.cursor);
    Thread.sleep(300);
    // Page 2 lists awards 3, 4 and 5: only the box of award 5 (third row) holds the green tick.
    assertEquals(0, count(190, 80, 30, 50, 0x149628));
    assertTrue("tick", count(190, 130, 30, 30, 0x149628) >= 10);
    // The page counter stands below the three awards.
    assertTextLinesApart();
    softUntil(Phone.RSK, 30);
  }

  @Test(timeout = 120000)
  public void e_scorePastThresholdsRaisesTheLevel() throws Exception {
    hospital();
    int level = GameEngine.currentLevel;
    int types = GameEngine.illnessCountPerLevel[level];
    GameEngine.totalScore = 40000;
    endDay(87);
    assertTrue("level " + GameEngine.currentLevel, GameEngine.currentLevel >= 4);
    assertTrue(GameEngine.illnessCountPerLevel[GameEngine.currentLevel] > types);
    while (GameEngine.gameState == 87) {
      Phone.press(Phone.FIRE);
    }
    // The level message comes in the inbox.
    Phone.waitState(84, 5000);
    runUntil(30, 10000);
    Phone.press('8');
    Phone.waitState(90, 3000);
    Phone.press(Phone.RIGHT);
    // The second illness type is now listed.
    assertEquals(1, GameEngine.illnessRows[1][0]);
    softUntil(Phone.RSK, 30);
  }

  @Test(timeout = 120000)
  public void f_dayEndingInDebtGoesBankruptShowsTheScoreAndDeletesTheSave() throws Exception {
    hospital();
    // A continued game, as after a start with the save in the store: the main menu's cursor was last
    // on CONTINUE, and NEW GAME asked to overwrite the save.
    HospitalTest.quitToMainMenu();
    GameEngine.checkSaveExists();
    HospitalTest.pick(2);
    runUntil(30, 10000);
    // The new game was saved.
    RecordStore.openRecordStore("8bithospv14", false).closeRecordStore();
    GameEngine.money = -50000;
    endDay(34);
    Phone.pressUntil(Phone.FIRE, 95, 5000);
    Phone.pressUntil(Phone.FIRE, 161, 5000);
    String[] stores = RecordStore.listRecordStores();
    for (int i = 0; stores != null && i < stores.length; i++) {
      assertFalse(stores[i].equals("8bithospv14"));
    }
    // CONTINUE is hidden now: the cursor stands on a drawn row, and FIRE there is New game, with no
    // save to overwrite.
    HospitalTest.menu();
    assertTrue(GameEngine.cursor >= GameEngine.menus[GameEngine.activeMenu][0][2]);
    HospitalTest.pickRow(GameEngine.cursor);
    assertEquals(166, GameEngine.gameState);
    inGame = false;
  }
}
