import java.io.DataInputStream;
import java.io.IOException;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A picture cut into frames. Each .hex file holds a big-endian short frame count, then each frame's
 * width as a short, then a PNG strip with the frames side by side from left to right, all of the
 * strip's height. The numbered pictures are /k1.hex to /k10.hex. Flag 32 mirrors every frame left
 * to right; the other flag bits are carried and change nothing.
 */
public class Sprite {
	public Image[] frames;
	public int width;
	public int height;

	public Sprite(int flags, int number) {
		this("/k" + number + ".hex", flags);
	}

	private Sprite(String path, int flags) {
		try {
			DataInputStream in = new DataInputStream(Sprite.class.getResourceAsStream(path));
			frames = new Image[in.readShort()];
			int[] widths = new int[frames.length];
			for (int i = 0; i < frames.length; i++) widths[i] = in.readShort();
			Image strip = Image.createImage(in);
			in.close();
			height = strip.getHeight();
			int transform = (flags & 32) != 0 ? javax.microedition.lcdui.game.Sprite.TRANS_MIRROR : javax.microedition.lcdui.game.Sprite.TRANS_NONE;
			for (int i = 0, x = 0; i < frames.length; x += widths[i++]) {
				frames[i] = Image.createImage(strip, x, 0, widths[i], height, transform);
			}
			width = widths[0];
		} catch (IOException e) {
			throw new RuntimeException(path + ": " + e);
		}
	}

	public static final Sprite load(String path) {
		return load(path, 0);
	}

	public static final Sprite load(String path, int flags) {
		return new Sprite(path, flags);
	}

	public static final Sprite loadNumbered(int number, int flags) {
		return new Sprite(flags, number);
	}

	public final void draw(Graphics g, int frame, int x, int y) {
		g.drawImage(frames[frame], x, y, Graphics.TOP | Graphics.LEFT);
	}
}
