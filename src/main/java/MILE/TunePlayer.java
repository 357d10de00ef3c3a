package MILE;

import javax.microedition.media.Player;

public final class TunePlayer {

	Player player;
	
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
