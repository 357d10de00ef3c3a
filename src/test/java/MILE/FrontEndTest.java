package MILE;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.lang.reflect.Field;
import java.util.Vector;

import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.app.Common;
import org.microemu.app.ui.DisplayRepaintListener;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;
import org.microemu.device.MutableImage;
import org.microemu.device.j2se.J2SEMutableImage;
import org.microemu.util.JadProperties;

/**
 * Start-up and the front-end menus, played with the phone's keys. The MIDlet runs once per JVM, so
 * the tests run in name order: the first one watches the start-up, the last one exits.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FrontEndTest {
  static boolean started;
  /** Blue fill seen inside the loading bar on a frame painted in state 9, before the splash. */
  static volatile boolean loadingBarFilled;
  static volatile boolean splashBeforeBar;
  static final Vector platformMessages = new Vector();
  static volatile BufferedImage lastFrame;

  /**
   * Starts the phone, watching each painted frame for the loading bar, and MicroEmulator's messages.
   * The display keeps one repaint listener, so this one also keeps the last frame, as Phone's does.
   */
  static void start() throws Exception {
    if (started) {
      return;
    }
    started = true;
    Phone.start();
    Field instanceField = Common.class.getDeclaredField("instance");
    instanceField.setAccessible(true);
    Field contextField = Common.class.getDeclaredField("emulatorContext");
    contextField.setAccessible(true);
    ((org.microemu.EmulatorContext) contextField.get(instanceField.get(null))).getDisplayComponent().addDisplayRepaintListener(
        new DisplayRepaintListener() {
          public void repaintInvoked(MutableImage image) {
            int state = GameEngine.gameState;
            BufferedImage copy = new BufferedImage(240, 320, BufferedImage.TYPE_INT_RGB);
            copy.getGraphics().drawImage(((J2SEMutableImage) image).getImage(), 0, 0, null);
            lastFrame = copy;
            if (state == 1 && !loadingBarFilled) {
              splashBeforeBar = true;
            }
            if (state == 9) {
              BufferedImage frame = copy;
              // GameEngine.drawLoadingBar: white frame at (40,250), black inside, blue fill at y 251..258.
              boolean bar = (frame.getRGB(40, 250) & 0xffffff) == 0xffffff
                  && (frame.getRGB(41, 252) & 0xffffff) == 0;
              for (int x = 41; bar && x < 199; x++) {
                if ((frame.getRGB(x, 254) & 0xffffff) == 0x0000ff) {
                  loadingBarFilled = true;
                }
              }
            }
          }
        });
    Message.addListener(new MessageListener() {
      public void showMessage(int level, String title, String text, Throwable throwable) {
        platformMessages.addElement(String.valueOf(text));
      }
    });
  }

  /** Takes a fresh start through the language menu (English) and the sound question (yes). */
  static void mainMenu() throws Exception {
    if (!started) {
      start();
      Phone.waitState(160, 30000);
      while (GameEngine.languageMenuOpen) {
        press(Phone.FIRE);
      }
      press(Phone.DOWN);
      for (int i = 0; i < 20 && GameEngine.gameState != 161; i++) {
        press(Phone.FIRE);
      }
    }
    settle(161);
  }

  /** Waits for the state and for the menu graphics that handleStateChange loads on entering it. */
  static void settle(int state) throws Exception {
    Phone.waitState(state, 20000);
    while (GameEngine.loadedGroups != 60 || GameEngine.cursor < 0) {
      Thread.sleep(20);
    }
    Thread.sleep(200);
  }

  /**
   * Holds the key for two frames of the game loop, then leaves it up for two, so that a busy machine
   * (a frame held up) loses no press.
   */
  static void press(int keyCode) throws Exception {
    GameScreen.instance.keyPressed(keyCode);
    waitFrames(2);
    GameScreen.instance.keyReleased(keyCode);
    waitFrames(2);
  }

  /** Waits for the game loop to finish the frames, or 5 s once the loop has ended. */
  static void waitFrames(int frames) throws Exception {
    int end = GameScreen.frameCount + frames;
    for (int i = 0; i < 500 && GameScreen.frameCount < end; i++) {
      Thread.sleep(10);
    }
  }

  /**
   * Presses a soft key. GameScreen ignores soft-key releases and keeps the bit down; a soft-key press
   * within 500 ms of the last key then gives no new press, so this waits that long first.
   */
  static void softKey(int keyCode) throws Exception {
    while (System.currentTimeMillis() - GameScreen.lastKeyTime < 550) {
      Thread.sleep(20);
    }
    press(keyCode);
  }

  static int rowLabel() {
    return GameEngine.menus[GameEngine.activeMenu][GameEngine.cursor + 1][0];
  }

  /** Moves the cursor of the open menu to the row with the label and selects it. */
  static void selectRow(int label) throws Exception {
    while (GameEngine.cursor < 0) {
      Thread.sleep(20);
    }
    int[][] menu = GameEngine.menus[GameEngine.activeMenu];
    int row = -1;
    for (int r = 1; r < menu.length; r++) {
      if (menu[r][0] == label) {
        row = r - 1;
      }
    }
    for (int i = 0; i < 10 && GameEngine.cursor != row; i++) {
      press(GameEngine.cursor < row ? Phone.DOWN : Phone.UP);
    }
    assertEquals("row of label " + label, row, GameEngine.cursor);
    press(Phone.FIRE);
  }

  /** The labels of the rows the cursor can reach, top to bottom. */
  static String reachableRows() throws Exception {
    int previous;
    do {
      previous = GameEngine.cursor;
      press(Phone.UP);
    } while (GameEngine.cursor != previous);
    StringBuffer rows = new StringBuffer();
    do {
      previous = GameEngine.cursor;
      rows.append(rowLabel()).append(' ');
      press(Phone.DOWN);
    } while (GameEngine.cursor != previous);
    return rows.toString().trim();
  }

  /** Opens the language menu again the way the start-up opens it (no texts loaded) and picks a row. */
  static void chooseLanguage(int index) throws Exception {
    GameEngine.languageMenuOpen = true;
    GameEngine.labels = null;
    GameEngine.helpText = null;
    while (GameEngine.languageIndex > index) {
      press(Phone.UP);
    }
    while (GameEngine.languageIndex < index) {
      press(Phone.DOWN);
    }
    press(Phone.FIRE);
    assertFalse(GameEngine.languageMenuOpen);
    settle(161);
  }

  static int menuTrackState() {
    return BattleEngine.musicTracks[0].player.getState();
  }

  static void waitTrack(int state) throws Exception {
    for (int i = 0; i < 100 && menuTrackState() != state; i++) {
      Thread.sleep(20);
    }
    assertEquals(state, menuTrackState());
  }

  /** Dark text rows drawn inside the panel body (x 20..220), counted as separate bands. */
  static int textLines(BufferedImage frame, int top, int bottom) {
    int bands = 0;
    boolean inText = false;
    for (int y = top; y < bottom; y++) {
      boolean dark = false;
      for (int x = 20; x < 220 && !dark; x++) {
        int rgb = frame.getRGB(x, y);
        dark = ((rgb >> 16) & 0xff) + ((rgb >> 8) & 0xff) + (rgb & 0xff) < 300;
      }
      if (dark && !inText) {
        bands++;
      }
      inText = dark;
    }
    return bands;
  }

  @Test(timeout = 90000)
  public void a_startUpShowsLoadingBarSplashLanguageSoundQuestionAndMainMenu() throws Exception {
    start();
    Phone.waitState(1, 30000);
    long splashStart = System.currentTimeMillis();
    Thread.sleep(300);
    // Key 5 skips a splash step at a time; untouched, the two splashes and the panel take 7 s.
    while (GameEngine.gameState == 1) {
      press('5');
    }
    assertTrue(System.currentTimeMillis() - splashStart < 4000);
    assertTrue("loading bar painted before the splash", loadingBarFilled && !splashBeforeBar);
    assertEquals(160, GameEngine.gameState);
    assertTrue(GameEngine.languageMenuOpen);
    assertNull(GameEngine.labels);
    while (GameEngine.languageMenuOpen) {
      press(Phone.FIRE);
    }
    assertEquals("en", GameEngine.languageCode);
    assertEquals("Enable sound?", GameEngine.labels[0][0]);
    assertEquals(160, GameEngine.gameState);
    press(Phone.DOWN);
    for (int i = 0; i < 20 && GameEngine.gameState != 161; i++) {
      press(Phone.FIRE);
    }
    settle(161);
    // No saved game yet: CONTINUE (label 10) is hidden; NEW GAME, OPTIONS, HELP, ABOUT, MORE GAMES.
    assertEquals("11 12 13 17 191", reachableRows());

    // A game saved by playing shows CONTINUE on the way back to the main menu.
    selectRow(11);
    Phone.waitState(166, 5000);
    selectRow(2);
    // Into the hospital (30; the inbox, 84, may open over it at once).
    for (int i = 0; i < 1500 && (GameEngine.gameState < 30 || GameEngine.gameState >= 160); i++) {
      Thread.sleep(20);
    }
    for (int i = 0; i < 20 && GameEngine.gameState != 140; i++) {
      softKey(Phone.RSK);
    }
    selectRow(81);
    Phone.waitState(162, 5000);
    selectRow(3);
    settle(161);
    assertEquals("10 11 12 13 17 191", reachableRows());
  }

  @Test(timeout = 60000)
  public void b_musicFollowsTheSoundQuestionAndTheOptionsToggle() throws Exception {
    mainMenu();
    // Yes to the sound question: the menu track plays through MMAPI.
    assertTrue(GameScreen.soundEnabled);
    waitTrack(Player.STARTED);
    selectRow(12);
    settle(164);
    assertEquals(15, rowLabel());
    selectRow(15);
    settle(164);
    assertFalse(GameScreen.soundEnabled);
    waitTrack(Player.PREFETCHED);
    assertEquals(16, rowLabel());
    selectRow(16);
    settle(164);
    assertTrue(GameScreen.soundEnabled);
    waitTrack(Player.STARTED);
    softKey(Phone.RSK);
    settle(161);
  }

  @Test(timeout = 90000)
  public void c_eachLanguageReloadsTheMenuTexts() throws Exception {
    mainMenu();
    String[] newGame = {"New game", "Nouvelle partie", "Nuova partita", "Neues Spiel", "Nueva partida", "Novo jogo"};
    String englishHelp = GameEngine.helpText[1][0];
    for (int n = 1; n <= 6; n++) {
      int index = n % 6;
      chooseLanguage(index);
      assertEquals(GameEngine.languageCodes[index], GameEngine.languageCode);
      assertEquals(newGame[index], GameEngine.labels[11][0]);
      assertEquals(index == 0, englishHelp.equals(GameEngine.helpText[1][0]));
    }
  }

  @Test(timeout = 60000)
  public void d_optionsPageHelpAndAboutShowWrappedTextAndGoBack() throws Exception {
    mainMenu();
    selectRow(12);
    settle(164);
    selectRow(182);
    Phone.waitState(172, 5000);
    Thread.sleep(500);
    // The title and every line of /ac group 2.
    assertTrue(textLines(lastFrame, 30, 260) >= GameEngine.helpText[2].length + 1);
    softKey(Phone.RSK);
    settle(164);
    softKey(Phone.RSK);
    settle(161);
    selectRow(13);
    Phone.waitState(170, 5000);
    Thread.sleep(500);
    // Group 1's long lines are wrapped to the panel: more rows than the title and the lines.
    assertTrue(textLines(lastFrame, 30, 260) > GameEngine.helpText[1].length + 1);
    softKey(Phone.RSK);
    settle(161);
    selectRow(17);
    Phone.waitState(171, 5000);
    assertEquals("Version 1.0.0", GameEngine.helpText[0][1]);
    softKey(Phone.RSK);
    settle(161);
    // Help in Italian: a row that starts with a one-letter word ("e") is measured with that word,
    // so no row is wider than the text width, centred on x 120 inside the panel's border.
    chooseLanguage(2);
    selectRow(13);
    Phone.waitState(170, 5000);
    Thread.sleep(500);
    int half = (GameEngine.textureBlocks[4][1].height - 20) / 2;
    for (int y = 60; y < 240; y++) {
      for (int x = 11; x < 229; x++) {
        int rgb = lastFrame.getRGB(x, y);
        boolean dark = ((rgb >> 16) & 0xff) + ((rgb >> 8) & 0xff) + (rgb & 0xff) < 300;
        assertTrue("text at " + x + "," + y, !dark || (x >= 120 - half && x < 120 + half));
      }
    }
    softKey(Phone.RSK);
    settle(161);
    chooseLanguage(0);
  }

  @Test(timeout = 60000)
  public void e_hidingTheCanvasPausesAndTheSoftKeyResumes() throws Exception {
    mainMenu();
    selectRow(12);
    settle(164);
    GameScreen.instance.hideNotify();
    settle(7);
    GameScreen.instance.showNotify();
    press(Phone.LEFT);
    assertEquals(7, GameEngine.gameState);
    softKey(Phone.RSK);
    settle(164);
    softKey(Phone.RSK);
    settle(161);
  }

  @Test(timeout = 90000)
  public void f_operatorRowOpensThePromptAndTheLinkAndIsHiddenWithoutProperties() throws Exception {
    mainMenu();
    assertTrue(reachableRows().endsWith(" 191"));
    selectRow(191);
    Phone.waitState(20, 5000);
    assertEquals("OPEN THE GAMES PAGE? THIS STARTS THE BROWSER.", GameEngine.helpText[15][0]);
    assertEquals("GET MORE GAMES AT HTTP://LOCALHOST/MILE/GAMES", GameEngine.helpText[14][0]);
    assertTrue(BattleEngine.logoPresent);
    softKey(Phone.RSK);
    settle(161);
    platformMessages.removeAllElements();
    selectRow(191);
    Phone.waitState(20, 5000);
    press(Phone.FIRE);
    // Operator-Mode 2 returns to the main menu after the platform request.
    settle(161);
    assertTrue(platformMessages.toString(),
        platformMessages.toString().indexOf("handle the following URL: http://localhost/mile/games") >= 0);

    // The same reading code keeps the row without the message (the logo stands for it) or without
    // the prompt (the link then opens at once), and leaves it out with no Operator-* properties.
    JadProperties mileJad = Phone.useJad(Phone.jadWithout("MILE.jad", "Operator-Message-"));
    try {
      chooseLanguage(0);
      assertTrue(reachableRows().endsWith(" 191"));
      Phone.useJad(Phone.jadWithout("MILE.jad", "Operator-Prompt-"));
      chooseLanguage(0);
      assertTrue(reachableRows().endsWith(" 191"));
      JadProperties bare = new JadProperties();
      bare.read(FrontEndTest.class.getResourceAsStream("/no-operator.jad"));
      Phone.useJad(bare);
      assertNull(MILEENTRY.instance.getAppProperty("Operator-Menu-gn"));
      chooseLanguage(0);
      assertEquals("11 12 13 17", reachableRows().replaceFirst("^10 ", ""));
    } finally {
      Phone.useJad(mileJad);
      chooseLanguage(0);
    }
    assertTrue(reachableRows().endsWith(" 191"));
  }

  @Test(timeout = 60000)
  public void z_exitAsksThenEndsTheMidlet() throws Exception {
    mainMenu();
    softKey(Phone.RSK);
    settle(163);
    selectRow(2);
    settle(161);
    softKey(Phone.RSK);
    settle(163);
    MIDlet midlet = MILEENTRY.instance;
    assertNotNull(midlet);
    selectRow(3);
    for (int i = 0; i < 250 && MILEENTRY.instance != null; i++) {
      Thread.sleep(20);
    }
    assertNull(MILEENTRY.instance);
    assertTrue(GameScreen.quit);
    Field destroyed = MIDlet.class.getDeclaredField("destroyed");
    destroyed.setAccessible(true);
    assertTrue(destroyed.getBoolean(midlet));
  }
}
