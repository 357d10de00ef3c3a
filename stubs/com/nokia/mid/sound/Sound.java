/*
 * Stand-in for the Nokia device API class com.nokia.mid.sound.Sound, which no registry serves;
 * it lets SoundClip compile and run off a Nokia handset. It holds only the members SoundClip
 * calls. It keeps the sound data and type it is given and reports the state a Sound goes
 * through (stopped after init and stop, playing after play); no host plays Nokia tone data, so
 * it makes no sound.
 */
package com.nokia.mid.sound;

public class Sound {

	private static final int SOUND_PLAYING = 0;
	private static final int SOUND_STOPPED = 1;
	private static final int SOUND_UNINITIALIZED = 3;

	private byte[] data;
	private int type;
	private int state = SOUND_UNINITIALIZED;

	public Sound(byte[] data, int type) {
		init(data, type);
	}

	public void init(byte[] data, int type) {
		this.data = data;
		this.type = type;
		state = SOUND_STOPPED;
	}

	public void play(int loop) {
		state = SOUND_PLAYING;
	}

	public void stop() {
		state = SOUND_STOPPED;
	}

	public int getState() {
		return state;
	}
}
