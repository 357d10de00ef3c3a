/*
 * A Java Sound mixer provider that exposes a single mixer, which in turn hands out playback lines
 * that consume audio without output. getMixer builds a SilentMixer for the one registered info,
 * and that mixer's getLine builds a SilentLine for any request matching LINE. SilentPart keeps the
 * open flag and the empty control and listener handling that both share. SilentLine's write counts
 * frames and sleeps for the audio's playing time, and every position query is derived from that
 * frame count.
 */
package MILE;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Control;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.spi.MixerProvider;

/**
 * A stand-in for a sound card in the test JVM (tests only; registered in
 * META-INF/services/javax.sound.sampled.spi.MixerProvider). The build machine has none, so Java
 * Sound's synthesizer finds no SourceDataLine and MicroEmulator's MIDI players fail with "Can not
 * open line". This mixer offers one SourceDataLine that accepts the audio and discards it, taking
 * as long as the audio would take to play, so the synthesizer runs at its normal pace.
 */
public class SilentSoundCard extends MixerProvider {
  /**
   * The anonymous subclass is needed because Mixer.Info's constructor is protected.
   */
  static final Mixer.Info INFO = new Mixer.Info("Silent sound card", "MILE tests", "Discards audio", "1") {};
  /**
   * Signed 16-bit little-endian PCM; sample rate, channels, frame size and frame rate are left
   * unspecified, as are the buffer sizes.
   */
  static final Line.Info LINE = new DataLine.Info(SourceDataLine.class, new AudioFormat[] {
      new AudioFormat(AudioFormat.Encoding.PCM_SIGNED, AudioSystem.NOT_SPECIFIED, 16, AudioSystem.NOT_SPECIFIED,
          AudioSystem.NOT_SPECIFIED, AudioSystem.NOT_SPECIFIED, false)}, AudioSystem.NOT_SPECIFIED,
      AudioSystem.NOT_SPECIFIED);

  public Mixer.Info[] getMixerInfo() {
    return new Mixer.Info[] {INFO};
  }

  public Mixer getMixer(Mixer.Info info) {
    // Only the INFO object handed out by getMixerInfo is accepted; any other info throws.
    if (info != INFO) {
      throw new IllegalArgumentException(String.valueOf(info));
    }
    // Each call builds a new mixer, so open state is never shared between callers.
    return new SilentMixer();
  }

  /** Shared parts of the mixer and its line: open/close state, no controls, no listeners. */
  abstract static class SilentPart implements Line {
    volatile boolean open;

    public void open() {
      open = true;
    }

    public void close() {
      open = false;
    }

    public boolean isOpen() {
      return open;
    }

    public Control[] getControls() {
      return new Control[0];
    }

    public boolean isControlSupported(Control.Type type) {
      return false;
    }

    public Control getControl(Control.Type type) {
      throw new IllegalArgumentException(String.valueOf(type));
    }

    public void addLineListener(LineListener listener) {
    }

    public void removeLineListener(LineListener listener) {
    }
  }

  static final class SilentMixer extends SilentPart implements Mixer {
    public Line.Info getLineInfo() {
      return new Line.Info(Mixer.class);
    }

    public Mixer.Info getMixerInfo() {
      return INFO;
    }

    public Line.Info[] getSourceLineInfo() {
      return new Line.Info[] {LINE};
    }

    public Line.Info[] getTargetLineInfo() {
      return new Line.Info[0];
    }

    public Line.Info[] getSourceLineInfo(Line.Info info) {
      return isLineSupported(info) ? getSourceLineInfo() : new Line.Info[0];
    }

    public Line.Info[] getTargetLineInfo(Line.Info info) {
      return new Line.Info[0];
    }

    public boolean isLineSupported(Line.Info info) {
      // getLine, getMaxLines and the filtered getSourceLineInfo all use this one check, so they
      // accept exactly the same requests.
      return info.matches(LINE);
    }

    public Line getLine(Line.Info info) {
      if (!isLineSupported(info)) {
        throw new IllegalArgumentException(String.valueOf(info));
      }
      // Lines are not tracked, which is why getSourceLines reports none.
      return new SilentLine();
    }

    public int getMaxLines(Line.Info info) {
      // In Java Sound, NOT_SPECIFIED here means there is no limit on how many lines can be opened.
      return isLineSupported(info) ? AudioSystem.NOT_SPECIFIED : 0;
    }

    public Line[] getSourceLines() {
      return new Line[0];
    }

    public Line[] getTargetLines() {
      return new Line[0];
    }

    public void synchronize(Line[] lines, boolean maintainSync) {
      // This is consistent with isSynchronizationSupported, which always answers false.
      throw new IllegalArgumentException("no synchronization");
    }

    public void unsynchronize(Line[] lines) {
    }

    public boolean isSynchronizationSupported(Line[] lines, boolean maintainSync) {
      return false;
    }
  }

  /** Takes the audio written to it and drops it, waiting as long as playing it would take. */
  static final class SilentLine extends SilentPart implements SourceDataLine {
    /**
     * These defaults apply until open(format) is called: 44100 Hz, 16-bit stereo, signed
     * little-endian, which gives 4-byte frames.
     */
    AudioFormat format = new AudioFormat(44100, 16, 2, true, false);
    int bufferSize = 4096;
    volatile boolean running;
    long frames;

    public Line.Info getLineInfo() {
      return LINE;
    }

    public void open(AudioFormat format, int bufferSize) {
      this.format = format;
      // A non-positive size keeps the current one (4096 at first), and open(format) passes the
      // current size back in.
      if (bufferSize > 0) {
        this.bufferSize = bufferSize;
      }
      open = true;
    }

    public void open(AudioFormat format) {
      open(format, bufferSize);
    }

    public int write(byte[] data, int offset, int length) {
      // Example: at 44100 Hz with 4-byte frames, writing 17640 bytes is 4410 frames, giving
      // 1000*17640/4/44100 = 100 ms. Integer division turns writes of 176 bytes or fewer into a 0
      // ms sleep.
      long millis = 1000L * length / format.getFrameSize() / (long) format.getFrameRate();
      synchronized (this) {
        // The update runs under the lock because the synchronized position getters read this long,
        // and long reads and writes are not guaranteed atomic.
        frames += length / format.getFrameSize();
      }
      try {
        // The caller is held for the audio's real duration. On interrupt the sleep ends early and
        // the interrupt flag is set again.
        Thread.sleep(millis);
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
      }
      return length;
    }

    public void drain() {
    }

    public void flush() {
    }

    public void start() {
      running = true;
    }

    public void stop() {
      running = false;
    }

    public boolean isRunning() {
      return running;
    }

    public boolean isActive() {
      return running;
    }

    public AudioFormat getFormat() {
      return format;
    }

    public int getBufferSize() {
      return bufferSize;
    }

    public int available() {
      // The whole buffer is always reported free, so the pacing comes only from the sleep in
      // write.
      return bufferSize;
    }

    public synchronized int getFramePosition() {
      // The cast truncates once more than Integer.MAX_VALUE frames have been written.
      return (int) frames;
    }

    public synchronized long getLongFramePosition() {
      return frames;
    }

    public long getMicrosecondPosition() {
      // Example: 44100 frames at 44100 Hz gives 1000000 µs.
      return getLongFramePosition() * 1000000L / (long) format.getFrameRate();
    }

    public float getLevel() {
      return AudioSystem.NOT_SPECIFIED;
    }
  }
}
