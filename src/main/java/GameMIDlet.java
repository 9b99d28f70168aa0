import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * Starts the game on the menu, at the stage that was saved last. A later startApp, the phone
 * giving the game back, shows the same canvas again.
 */
public class GameMIDlet extends MIDlet {
	protected void startApp() {
		if (GameUtil.canvas == null) {
			GameUtil.loadProgress();
			GameUtil.canvas = new MainCanvas(3);
		}
		// MicroEmulator hides even the canvas already shown when it is set again, which would
		// leave a pause request pending behind the pause screen.
		Display display = Display.getDisplay(this);
		if (display.getCurrent() != GameUtil.canvas) display.setCurrent(GameUtil.canvas);
		GameUtil.canvas.startThread();
	}

	protected void pauseApp() {
		GameUtil.handleInterruption();
	}

	protected void destroyApp(boolean unconditional) {
	}
}
