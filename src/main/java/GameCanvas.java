/*
 * Runs the frame loop on its own thread: each pass repaints the canvas and then waits out the rest
 * of a target interval. Painting and key events go to whichever screen object is live. Each paint
 * first asks that screen for a next-screen id, and setScreen drops both screens and builds the new
 * one before drawing, so one screen is live at a time. The frame interval is a static value that
 * the screens change through setFrameDelay. A long stall between frames, or a hide notification,
 * is reported to GameUtil as an interruption.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

// Full-screen canvas that runs the frame loop and passes key events and
// painting on to the active screen (TitleScreen or PlayScreen).
public final class GameCanvas extends Canvas implements Runnable
{
    /**
     * Resolved during class initialisation through lookup, which loads the key table on first use.
     * lookupTable has no initializer of its own, so the table stored by this call stays in place.
     */
    public static final int FIRE_KEY_CODE = GameCanvas.lookup(20);
    public static final int BACK_KEY_CODE = GameCanvas.lookup(21);
    public static byte[] lookupTable;

    private int screenId;
    private TitleScreen titleScreen = null;
    private PlayScreen playScreen = null;
    private long frameStart = 0;
    private long prevFrameStart = 0;
    /**
     * Screen construction waits for the first paint rather than the constructor; paint clears this
     * flag and builds the screen from screenId.
     */
    private boolean pendingInit = true;

    /**
     * The loop in run continues only while this field names the running thread, so starting a new
     * thread makes any older loop exit at its next check.
     */
    private volatile Thread gameThread = null;

    /**
     * Target milliseconds per frame, shared through the static accessors; setScreen puts it back
     * to 25 on every switch.
     */
    private static int frameDelay = 25;

    public GameCanvas(int screenId) {
        titleScreen = null;
        this.screenId = screenId;
        setFullScreenMode(true);
    }

    public static final int getFrameDelay() {
        return frameDelay;
    }

    public static final int lookup(int keyType) {
        if(lookupTable==null) lookupTable = GameUtil.loadKeyCodes();
        return lookupTable[keyType];
    }

    private void dispatchKey(boolean keyDown, int keyCode) {
        int gameAction = 0;
        try {
            // getGameAction may throw for a code with no game action. The action then stays 0 and
            // the key is still dispatched.
            gameAction = getGameAction(keyCode);
        } catch (Exception e) {
        }
        if (titleScreen != null) {
            if(keyDown) titleScreen.handleKey(keyCode,gameAction);
            else titleScreen.handleKeyRelease(keyCode,gameAction);
        }
        if (playScreen != null) {
            if(keyDown) playScreen.keyDown(keyCode,gameAction);
            else playScreen.keyUp(keyCode,gameAction);
        }
    }

    public static final void setFrameDelay(int delay) {
        frameDelay = delay;
    }

    protected final void setScreen(int screenId) {
        // 0 keeps the current screen. Id 5 builds a TitleScreen and any other id a PlayScreen. The
        // old screens are dropped and collected first.
        if (screenId != 0) {
            GameUtil.releaseResources();
            titleScreen = null;
            playScreen = null;
            System.gc();
            setFrameDelay(25);
            this.screenId=screenId;
            if (this.screenId==5) {
                titleScreen = new TitleScreen();
            } else {
                playScreen = new PlayScreen(this.screenId);
            }
            frameStart = System.currentTimeMillis();
        }
    }

    protected final void hideNotify() {
        GameUtil.handleInterruption();
    }

    protected final void keyPressed(int keyCode) {
        dispatchKey(true, keyCode);
    }
    protected final void keyReleased(int keyCode) {
        dispatchKey(false, keyCode);
    }

    protected final void paint(Graphics g) {
        if (this.pendingInit) {
            this.pendingInit = false;
            setScreen(this.screenId);
        }
        try {
            int nextScreen = 0;
            if (playScreen != null)
                playScreen.frameCount++;

            if (playScreen != null)
                nextScreen = playScreen.nextMode();
            if (titleScreen != null)
                nextScreen = titleScreen.takePendingAction();
            // The switch happens before drawing, so a new screen renders in the same paint that
            // created it.
            setScreen(nextScreen);

            if (playScreen == null) {
                titleScreen.render(g);
            }
            if (titleScreen == null) {
                playScreen.render(g);
            }
        } catch (Exception e) {
            // ignore
        }
    }

    public final void run() {
        try
        {
            while (Thread.currentThread() == this.gameThread)
            {
                frameStart = System.currentTimeMillis();

                // A gap of over three seconds between frame starts means the loop was held up, and
                // it is handled the same way as hideNotify.
                if (prevFrameStart != 0 && frameStart - prevFrameStart > 3000L)
                {
                    GameUtil.handleInterruption();
                }
                prevFrameStart = frameStart;
                repaint();
                serviceRepaints();

                // Waits for what remains of the frame. With a 25 ms delay and 10 ms spent painting
                // it waits 15 ms; an overrun still waits 2 ms.
                long waitMs = frameStart + frameDelay - System.currentTimeMillis();
                if (waitMs <= 0) {
                    waitMs = 2;
                }

                synchronized (this) {
                    this.wait(waitMs);
                }
            }
        } catch (InterruptedException e){
            e.printStackTrace();
        }
    }

    public synchronized final void startGameThread()
    {
        this.gameThread=new Thread(this);
        this.gameThread.start();
    }

}
