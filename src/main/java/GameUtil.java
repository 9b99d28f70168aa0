import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * State shared by the screens: the canvas, the random numbers, the stage reached and its record
 * store, the pause request, the key table and the text table with the font that draws it.
 */
public final class GameUtil {
	public static MainCanvas canvas;
	public static final Random rng = new Random();
	public static int currentStage = 1;
	public static boolean menuRequested;
	/** Frame i is the glyph of character 32 + i. */
	public static final Sprite font = Sprite.load("/k30.hex");
	private static String[] texts;

	public static final int nextInt(int n) {
		return rng.nextInt(n);
	}

	public static final byte[] loadKeyCodes() {
		return readResource("/keys.bin");
	}

	/**
	 * The stage reached is kept as its decimal digits in the first record of the store.
	 */
	public static final void saveProgress() {
		try {
			RecordStore store = RecordStore.openRecordStore("progress", true);
			byte[] data = Integer.toString(currentStage).getBytes();
			if (store.getNumRecords() == 0) store.addRecord(data, 0, data.length);
			else store.setRecord(1, data, 0, data.length);
			store.closeRecordStore();
		} catch (RecordStoreException e) {
			// The stage reached is then not kept.
		}
	}

	public static final void loadProgress() {
		try {
			RecordStore store = RecordStore.openRecordStore("progress", true);
			if (store.getNumRecords() > 0) currentStage = Integer.parseInt(new String(store.getRecord(1)));
			store.closeRecordStore();
		} catch (RecordStoreException e) {
			// The game then starts from the stage it holds.
		}
	}

	public static final void handleInterruption() {
		menuRequested = true;
	}

	/**
	 * The text table has one entry a line, in the characters that the font holds.
	 */
	public static final String getText(int index) {
		if (texts == null) {
			String all = new String(readResource("/texts.txt"));
			Vector lines = new Vector();
			for (int start = 0, end; (end = all.indexOf('\n', start)) >= 0; start = end + 1) lines.addElement(all.substring(start, end));
			texts = new String[lines.size()];
			lines.copyInto(texts);
		}
		return texts[index];
	}

	/**
	 * Returns the width of s. A null g only measures, and x 10000 centres the text on the screen.
	 */
	public static final int drawText(Graphics g, String s, int x, int y) {
		if (x == 10000) x = canvas.getWidth() - drawText(null, s, 0, 0) >> 1;
		int start = x;
		for (int i = 0; i < s.length(); i++) {
			if (g != null) font.draw(g, s.charAt(i) - 32, x, y);
			x += font.frames[s.charAt(i) - 32].getWidth();
		}
		return x - start;
	}

	public static final void releaseResources() {
		texts = null;
	}

	private static byte[] readResource(String path) {
		try {
			InputStream in = GameUtil.class.getResourceAsStream(path);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			for (int b = in.read(); b >= 0; b = in.read()) out.write(b);
			in.close();
			return out.toByteArray();
		} catch (IOException e) {
			throw new RuntimeException(path + ": " + e);
		}
	}
}
