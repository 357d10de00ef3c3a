package MILE;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.FileReader;
import java.lang.reflect.Field;

import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.ui.DisplayRepaintListener;
import org.microemu.device.MutableImage;
import org.microemu.device.j2se.J2SEMutableImage;
import org.microemu.util.JadProperties;

/**
 * Starts the real MIDlet in MicroEmulator's headless phone inside the test JVM (once per JVM: the game's
 * classes are static, like on the handset) and drives it through GameScreen's key methods.
 */
final class Phone {
  static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LSK = -6, RSK = -7;

  private static boolean started;
  private static volatile BufferedImage lastFrame;

  static void start() throws Exception {
    start("MILE.jad");
  }

  /** Starts the MIDlet with the given descriptor (its Operator-* properties). */
  static synchronized void start(String jad) throws Exception {
    if (started) {
      return;
    }
    started = true;
    Headless.main(new String[] {"--resizableDevice", "240", "320", "--propertiesjad", jad,
        "--appclassloader", "system", "MILE.MILEENTRY"});
    Field instanceField = Common.class.getDeclaredField("instance");
    instanceField.setAccessible(true);
    Common common = (Common) instanceField.get(null);
    Field contextField = Common.class.getDeclaredField("emulatorContext");
    contextField.setAccessible(true);
    ((org.microemu.EmulatorContext) contextField.get(common)).getDisplayComponent().addDisplayRepaintListener(
        new DisplayRepaintListener() {
          public void repaintInvoked(MutableImage image) {
            java.awt.Image awt = ((J2SEMutableImage) image).getImage();
            BufferedImage copy = new BufferedImage(240, 320, BufferedImage.TYPE_INT_RGB);
            copy.getGraphics().drawImage(awt, 0, 0, null);
            lastFrame = copy;
          }
        });
  }

  /** The descriptor file's properties less those whose names start with the prefix. */
  static JadProperties jadWithout(String file, String prefix) throws Exception {
    StringBuffer text = new StringBuffer();
    BufferedReader in = new BufferedReader(new FileReader(file));
    for (String line = in.readLine(); line != null; line = in.readLine()) {
      if (!line.startsWith(prefix)) {
        text.append(line).append('\n');
      }
    }
    in.close();
    JadProperties jad = new JadProperties();
    jad.read(new ByteArrayInputStream(text.toString().getBytes("UTF-8")));
    return jad;
  }

  /** MicroEmulator's running phone. */
  static Common common() throws Exception {
    Field instanceField = Common.class.getDeclaredField("instance");
    instanceField.setAccessible(true);
    return (Common) instanceField.get(null);
  }

  /** Puts the properties in place of the running phone's descriptor, and returns the ones it had. */
  static JadProperties useJad(JadProperties jad) throws Exception {
    Field jadField = Common.class.getDeclaredField("jad");
    jadField.setAccessible(true);
    JadProperties had = (JadProperties) jadField.get(common());
    jadField.set(common(), jad);
    return had;
  }

  /** Starts the MIDlet and takes it through the language menu and the sound question to the main menu. */
  static void toMainMenu() throws Exception {
    start();
    waitState(160, 30000);
    // The language menu opens over the sound question; its keys count after a short wait.
    while (GameEngine.languageMenuOpen) {
      press(FIRE);
    }
    pressUntil(FIRE, 161, 10000);
  }

  /** From the main menu: New game, then the tutorial question answered yes or no, into the hospital. */
  static void newGame(boolean tutorial) throws Exception {
    pressUntil(FIRE, 166, 10000);
    if (!tutorial) {
      press(DOWN);
    }
    press(FIRE);
    waitState(30, 20000);
  }

  /** Waits until the game's state is the given one, or fails after the timeout. */
  static void waitState(int state, long millis) throws InterruptedException {
    long end = System.currentTimeMillis() + millis;
    while (GameEngine.gameState != state) {
      if (System.currentTimeMillis() > end) {
        throw new AssertionError("state " + GameEngine.gameState + ", expected " + state);
      }
      Thread.sleep(20);
    }
  }

  /** Presses the key every half second until the game reaches the state, or fails after the timeout. */
  static void pressUntil(int keyCode, int state, long millis) throws InterruptedException {
    long end = System.currentTimeMillis() + millis;
    while (GameEngine.gameState != state) {
      if (System.currentTimeMillis() > end) {
        throw new AssertionError("state " + GameEngine.gameState + ", expected " + state);
      }
      press(keyCode);
    }
  }

  static void press(int keyCode) throws InterruptedException {
    GameScreen.instance.keyPressed(keyCode);
    Thread.sleep(200);
    GameScreen.instance.keyReleased(keyCode);
    Thread.sleep(150);
  }

  static BufferedImage frame() {
    return lastFrame;
  }
}
