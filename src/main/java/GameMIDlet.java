import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * Starts the game on the menu, at the stage that was saved last.
 */
public class GameMIDlet extends MIDlet {
	protected void startApp() {
		GameUtil.loadProgress();
		GameUtil.canvas = new MainCanvas(3);
		Display.getDisplay(this).setCurrent(GameUtil.canvas);
		GameUtil.canvas.startThread();
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
	}
}
