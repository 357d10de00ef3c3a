/*
 * MIDlet entry point that starts the game screen and shows it; exitApp lets other code end the app
 * through the stored instance.
 */
package MILE;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class MILEENTRY extends MIDlet
{
	static MILEENTRY instance;

	protected final void startApp() throws MIDletStateChangeException
	{	        
		// exitApp depends on this being set before it is called.
		instance=this;
		GameScreen.instance.start();
		Display.getDisplay(this).setCurrent(GameScreen.instance);
	}

	protected final void destroyApp(boolean unconditional) throws MIDletStateChangeException
	{
		GameEngine.shutdown();
    }

	protected final void pauseApp()
	{
	}
	public static void exitApp()
	{
		// Failures are swallowed so notifyDestroyed still runs.
		try{instance.destroyApp(true);}catch(Exception e){}
		instance.notifyDestroyed();
		instance=null;
	}
}
