package MILE;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class TunePlayer {

	Player player;
	String name;
	int id;
	
	/**
	 * Creates the player from the MIDI resource at name, realized and prefetched. On failure
	 * player stays null.
	 */
	final boolean load() {
		
		try {
			InputStream is = getClass().getResourceAsStream(name);
			player = Manager.createPlayer(is, "audio/midi");
			player.realize();
			player.prefetch();
			return true;
		}
		catch (Exception e) {
			System.out.println("error loading tune "+name+" "+e.toString());
			player = null;
			return false;
		}
	}
	
	/**
	 * Starts the tune from its beginning; loops -1 repeats it until stopped. volume 0..255 is
	 * scaled to the 0..100 of a VolumeControl where the player has one.
	 */
	final boolean play(int loops, int volume) {
		
		stop();
		if (player == null) {
			return false;
		}
		
		try {
			player.setMediaTime(0);
			player.setLoopCount(loops);
			VolumeControl control = (VolumeControl)player.getControl("VolumeControl");
			if (control != null) control.setLevel(volume*100/255);
			player.start();
			return true;
		}
		catch (Exception e) {
			System.out.println("error playing tune "+name+" "+e.toString());
			return false;
		}
	}
	
	/**
	 * Stops a started tune; the player stays prefetched, so it can be played again at once.
	 */
	final boolean stop() {
		
		if (player == null) {
			return false;
		}
		
		try { 
			if (player.getState() == Player.STARTED) player.stop();
		} catch (Exception e) {}
		
		return true;
	}
	
	final boolean unload() {
		
		return release();
	}
	
	private boolean stopPlayer() {
		
		if (player == null) {
			return false;
		}
				
		try {			
			
			// Stop and deallocate each swallow their own exceptions, so a failed stop still lets
			// deallocate run.
			try { 
				if (player.getState() == Player.STARTED) player.stop();
			} catch (Exception e) {}
			
			try { player.deallocate(); } catch (Exception e) {}
			
			return true;
		}
		catch (Exception e) {
			System.out.println("error stopping tune "+e.toString());
			return false;
		}
	}

	final boolean release() {
		
		// Returns false only when no player is held, so release on an already released player does
		// nothing.
		if (!stopPlayer()) {
			return false;
		}
		
		try {
			player.deallocate(); 			
			player.close();
			player = null;
		} catch (Exception e) {			
		}		
		
		return true;		
	}
}
