/*
 * A full-screen Canvas that runs the game loop. run repaints every frameDelay ms on its own
 * thread, and paint first applies any mode change, then draws the active screen. Key events go to
 * the active screen. setScreen keeps exactly one of gameScreen and playScreen set, and each screen
 * changes the shared static frameDelay.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class MainCanvas extends Canvas implements Runnable {
    private int mode;
    private PlayScreen playScreen = null;
    private GameScreen gameScreen = null;
    private volatile Thread thread = null;
    private long frameTime = 0L;
    private long lastFrameTime = 0L;
    private boolean needsStart = true;
    private static int frameDelay = 25;

    /**
     * Static initializers run in order, so lookup fills keyCodes here. The later declaration has
     * no initializer and does not clear it. Byte codes are sign-extended, so negative codes keep
     * their sign.
     */
    public static final int keyLeft = MainCanvas.lookup(20);
    public static final int keyRight = MainCanvas.lookup(21);
    public static byte[] keyCodes;

    public MainCanvas(int mode) {
        this.mode = mode;
        setFullScreenMode(true);
    }

    public static final int lookup(int index) {
        if (keyCodes == null) keyCodes = GameUtil.loadKeyCodes();
        return keyCodes[index];
    }

    public static final int getFrameDelay() {
        return frameDelay;
    }

    public static final void setFrameDelay(int delay) {
        frameDelay = delay;
    }

    /**
     * A mode of 0 means no change. Any other mode drops both screens and builds the new one.
     */
    protected final void setScreen(int nextMode) {
        if (nextMode != 0) {
            GameUtil.releaseResources();
            playScreen = null;
            gameScreen = null;
            System.gc();
            MainCanvas.setFrameDelay(25);
            this.mode = nextMode;
            // Mode 5 runs a GameScreen, every other mode a PlayScreen.
            if (this.mode == 5) {
                gameScreen = new GameScreen();
            } else {
                playScreen = new PlayScreen(this.mode);
            }
            frameTime = System.currentTimeMillis();
        }
    }

    @Override
    protected final void hideNotify() {
        GameUtil.handleInterruption();
    }

    @Override
    protected final void keyPressed(int keyCode) {
        dispatchKey(true, keyCode);
    }

    @Override
    protected final void keyReleased(int keyCode) {
        dispatchKey(false, keyCode);
    }

    private void dispatchKey(boolean isPress, int keyCode) {
        int gameAction = 0;
        try {
            // getGameAction throws for keys with no mapping, leaving the action at 0.
            gameAction = getGameAction(keyCode);
        } catch (Exception e) {
            // Ignore key mapping errors.
        }
        if (gameScreen != null) {
            if (isPress) {
                gameScreen.onKeyAction(keyCode, gameAction);
            } else {
                gameScreen.onKeyRelease(keyCode, gameAction);
            }
        }
        if (playScreen != null) {
            if (isPress) {
                playScreen.keyDown(keyCode, gameAction);
            } else {
                playScreen.keyUp(keyCode, gameAction);
            }
        }
    }

    @Override
    protected final void paint(Graphics graphics) {
        // The first screen is built on the first paint rather than in the constructor.
        if (needsStart) {
            needsStart = false;
            setScreen(mode);
        }
        try {
            if (playScreen != null) {
                playScreen.frameCount++;
            }
            int nextMode = 0;
            if (playScreen != null) {
                nextMode = playScreen.nextMode();
            }
            if (gameScreen != null) {
                nextMode = gameScreen.takeAction();
            }
            setScreen(nextMode);
            if (playScreen == null) gameScreen.paintState(graphics);
            if (gameScreen == null) playScreen.render(graphics);
        } catch (Exception e) {
        }
    }

    public final void run() {
        try {
            long currentTime;
            // The loop ends once startThread replaces thread, since the field is volatile.
            while (Thread.currentThread() == thread) {
                frameTime = System.currentTimeMillis();
                // Interrupt the game when more than three seconds have passed since the last frame.
                if (lastFrameTime != 0L && frameTime - lastFrameTime > 3000L) {
                    GameUtil.handleInterruption();
                }
                lastFrameTime = frameTime;
                repaint();
                serviceRepaints();
                currentTime = System.currentTimeMillis();
                // Waits the rest of the delay. For example, a delay of 25 ms with 10 ms of work
                // waits 15 ms, and any overrun waits 2 ms.
                long sleepTime = frameTime + frameDelay - currentTime;
                // Wait out the rest of the frame delay.
                if (sleepTime <= 0L) sleepTime = 2L;
                synchronized (this) {
                    this.wait(sleepTime);
                }
            }
            return;
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    public final synchronized void startThread() {
        thread = new Thread(this);
        thread.start();
    }

}
