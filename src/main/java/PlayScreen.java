import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The menu. Fire starts the game (mode 5) at GameUtil.currentStage, and '*' turns on cheat mode,
 * in which '*' in play skips a stage.
 */
public class PlayScreen {
	public static boolean cheatMode;
	public static final int fontHeight = GameUtil.font.height;
	public static final int lineGap = 2;
	public int frameCount;
	private int nextMode = 0;

	public PlayScreen(int mode) {
	}

	public final int nextMode() {
		return nextMode;
	}

	public final void keyDown(int keyCode, int gameAction) {
		if (keyCode == Canvas.KEY_STAR) cheatMode = true;
		else if (gameAction == Canvas.FIRE) nextMode = 5;
	}

	public final void keyUp(int keyCode, int gameAction) {
	}

	public final void render(Graphics g) {
		int height = GameUtil.canvas.getHeight();
		g.setColor(0);
		g.fillRect(0, 0, GameUtil.canvas.getWidth(), height);
		// The stage that fire starts, with the prompt blinking every 16 frames below it.
		int centerY = height - fontHeight >> 1;
		GameUtil.drawText(g, GameUtil.getText(5) + " " + GameUtil.currentStage, 10000, centerY - (fontHeight + lineGap));
		if ((frameCount & 16) == 0) GameUtil.drawText(g, GameUtil.getText(6), 10000, centerY + fontHeight + lineGap);
	}
}
