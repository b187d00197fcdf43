package unnamed;

import com.ea.sdk.SDKMIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * The shooter half's MIDlet: shows the game canvas and starts the pause monitor.
 */
public final class ShooterMIDlet extends SDKMIDlet
{
	protected void startApp() throws MIDletStateChangeException
	{
		// Read before super.startApp; only when it was false are the canvas shown and a
		// PauseMonitor started.
		boolean first = !a_2();
		super.startApp();
		if (first)
		{
			javax.microedition.lcdui.Display.getDisplay(this).setCurrent(GameCanvas.getInstance());
			new PauseMonitor().start();
		}
	}

	protected void destroyApp(boolean unconditional) throws MIDletStateChangeException
	{
		super.destroyApp(unconditional);
		// The canvas is released after the SDK's own teardown.
		GameCanvas.getInstance().release();
	}
}
