import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Runs the game's MIDlet in MicroEmulator's headless phone and plays it as a person would, with
 * the key codes that MicroEmulator's default phone sends.
 */
final class Phone {
	static final int FIRE = -5, LEFT = -3, RIGHT = -4, SOFT_LEFT = -6, SOFT_RIGHT = -7, STAR = 42;
	static GameMIDlet midlet;

	/**
	 * Starts a new run of the MIDlet, the first time in the emulator and then in the same one,
	 * and returns once its menu is painted.
	 */
	static void start() {
		if (midlet == null) {
			System.setProperty("java.awt.headless", "true");
			Headless.main(new String[] {"--appclassloader", "system", "GameMIDlet"});
		} else {
			// A new run of the program begins with no canvas.
			GameUtil.canvas = null;
			((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
		}
		midlet = (GameMIDlet) MIDletBridge.getCurrentMIDlet();
		waitFor("the menu", () -> menu() != null && menu().frameCount > 0);
	}

	/** Starts the game from the menu and waits for the stage to be in play. */
	static GameScreen play() {
		press(FIRE);
		waitFor("the stage intro", () -> game() != null && game().state == 0);
		press(FIRE);
		waitFor("play", () -> game().state == 2);
		return game();
	}

	static void press(int keyCode) {
		hold(keyCode);
		release(keyCode);
	}

	static void hold(int keyCode) {
		display().keyPressed(keyCode);
	}

	static void release(int keyCode) {
		display().keyReleased(keyCode);
	}

	static DisplayAccess display() {
		return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
	}

	static GameScreen game() {
		return (GameScreen) field("gameScreen");
	}

	static PlayScreen menu() {
		return (PlayScreen) field("playScreen");
	}

	private static Object field(String name) {
		try {
			Field field = MainCanvas.class.getDeclaredField(name);
			field.setAccessible(true);
			return field.get(GameUtil.canvas);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/** Runs the work between two frames, on the thread that paints them and takes the keys. */
	static <T> T between(Callable<T> work) {
		FutureTask<T> task = new FutureTask<T>(work);
		Display.getDisplay(midlet).callSerially(task);
		try {
			return task.get(10, TimeUnit.SECONDS);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	/** Paints the next frame onto an Image, as the phone would paint it on its screen. */
	static Image frame() {
		Image image = Image.createImage(GameUtil.canvas.getWidth(), GameUtil.canvas.getHeight());
		return between(() -> {
			GameUtil.canvas.paint(image.getGraphics());
			return image;
		});
	}

	static int pixel(Image image, int x, int y) {
		int[] rgb = new int[1];
		image.getRGB(rgb, 0, 1, x, y, 1, 1);
		return rgb[0] & 0xffffff;
	}

	interface Condition {
		boolean holds();
	}

	/** Waits for the condition, then for the frame in which it came true to end. */
	static void waitFor(String what, Condition condition) {
		long end = System.currentTimeMillis() + 30000;
		while (!condition.holds()) {
			if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
			pause(10);
		}
		between(() -> null);
	}

	/** Holds for the given time, in which the game keeps running. */
	static void pause(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
	}
}
