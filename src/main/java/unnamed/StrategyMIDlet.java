package unnamed;

/**
 * The strategy half's MIDlet: shows the host canvas, which runs the half.
 */
public final class StrategyMIDlet extends javax.microedition.midlet.MIDlet {
	protected void startApp() {
		// Only the first start builds the canvas; later calls keep the one shown.
		if (Config.display == null) {
			Config.display = javax.microedition.lcdui.Display.getDisplay(this);
			Config.display.setCurrent(new Config(this));
		}
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
	}
}
