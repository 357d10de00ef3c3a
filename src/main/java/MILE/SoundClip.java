package MILE;

import com.nokia.mid.sound.Sound;

import java.io.InputStream;

public final class SoundClip {
  Sound player = null;
  byte[] toneData = null;
  String resourcePath;

  final boolean load() {
    try {
      InputStream stream = this.getClass().getResourceAsStream(resourcePath);
      toneData = null;
      toneData = new byte[200];
      stream.read(toneData, 0, toneData.length);
      player = null;
      // type 1: Nokia tone data
      player = new Sound(toneData, 1);
      player.init(toneData, 1);
      stream.close();
      return true;
    } catch (Exception e) {
      // Any failure, including a missing resource that yields a null stream, clears toneData and
      // returns false.
      toneData = null;
      System.gc();
      return false;
    }
  }

  // Retries playback up to twice while the player still reports state 1 after a play call.
  final boolean play(int loops) {
    stop();
    if (player != null) {
      player.play(loops);
      if (player.getState() == 1) {
        try {
          Thread.sleep(400L);
        } catch (Exception e) {
        }
        player.play(loops);
        if (player.getState() == 1) {
          try {
            Thread.sleep(200L);
          } catch (Exception e) {
          }
          player.play(loops);
        }
      }
    } else {
      return false;
    }
    // Returns true whenever a player exists, even if it still reports state 1 after the third play
    // call.
    return true;
  }

  final boolean stop() {
    if (player == null) {
      return false;
    }
    player.stop();
    return true;
  }

  final boolean release() {
    // With no player, nothing is cleared and false is returned; toneData stays set either way.
    if (!stop()) {
      return false;
    }
    player = null;
    return true;
  }
}
