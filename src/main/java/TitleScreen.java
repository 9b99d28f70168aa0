/*
 * Plays one round of a launch-and-aim game. A state field selects which full-screen message or
 * gameplay view render paints, and subState steps the gameplay through aiming, launching, flight
 * and a win or out-of-tries ending. handleKey and handleKeyRelease only set flags and advance
 * states; drawScene does the timing, camera easing, road drawing and launch maths each frame, in
 * 16.16 fixed point. Angles use a 65536-per-turn scale served by sinLookup from a table built in
 * reset. A request to leave for another screen is kept in pendingAction, which the canvas reads
 * through takePendingAction.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TitleScreen
{
    public static final int SCREEN_WIDTH = 176;
    public static final int SCREEN_HEIGHT = 204;

    /**
     * Top-level mode read by render. 2 runs gameplay through drawScene, 3 is the pause with
     * previousState saved, 4 follows a cleared level, 8 follows running out of tries, and 10
     * follows five such losses. 6 and 9 reset on the next paint.
     */
    public int state = 0;
    public long scrollX;
    public boolean leftHeld;
    public boolean rightHeld;
    /**
     * Free camera x in 16.16 pixels while panning in subState 11. Otherwise it tracks the player,
     * since carX >> 4 turns 20 fraction bits into 16.
     */
    public long cameraPos;
    public long cameraVelX;
    public long scrollY;
    public long cameraVelY;
    /**
     * Gameplay phase inside state 2. 1 and 11 wait for input, 11 also pans, 2 waits for the
     * camera, 3 and 4 sweep the gauge, 5 launches, 0 and 6 run the car, and 7 and 9 count down to
     * a win or a loss.
     */
    public int subState;
    /**
     * Gauge values in 16.16. powerMax is the moving needle; powerMin is its value when the sweep
     * turned from falling to rising.
     */
    public long powerMax;
    public long powerMin;
    /**
     * Seconds in 16.16 that a pan key has been held, capped at two.
     */
    public long holdTime;

    public Road cameraSegment;
    public Road trackSegment;
    public Road playerSegment;

    public Sprite levelImage;
    public Sprite tileImage;

    public String startLabel;
    public String promptLabel;
    public String infoLabel;
    public String bottomLabel;
    public String subLabel;
    public String retryLabel;
    public String resultLabel;
    public String bonusLabel;
    public String footerLabel;
    public String appName;
    public String centerText;

    public Sprite digitFont;

    public Sprite titleImage;

    public Sprite[] buttonImages;

    public static Graphics backGraphics;
    public static Image backImage;

    public Car player;

    public boolean needsRedraw=true;
    public int level=GameUtil.currentStage;
    public int previousState;
    public long lastFrameTime;
    public int savedFrameDelay;

    public int tryCount;
    public int repeatCount;

    /**
     * Counts rounds that ran out of tries. It is static, so it survives the reset between rounds.
     */
    public static int deathCount;

    public static final int hudBaseline = SCREEN_HEIGHT - 21;

    public int flashTimer;

    public boolean firstRun = true;

    // Quarter-wave sine table; each entry is scaled by 256 when the table is built.
    public static final byte[] sinBytes = {0,6,12,18,25,31,37,43,49,56,62,68,74,80,86,92,97,103,109,115,120,126,-125,-120,-114,-109,-104,-99,-94,-89,-85,-80,-75,-71,-67,-63,-59,-55,-51,-47,-44,-40,-37,-34,-31,-28,-25,-22,-20,-18,-15,-13,-12,-10,-8,-7,-5,-4,-3,-2,-2,-1,-1,-1};
    public final static int[] sinTable=new int[sinBytes.length];

    public boolean blinkOn;

    /**
     * Screen id handed to the canvas, where 0 means stay; exitToMenu sets 3.
     */
    public int pendingAction = 0;

    public long releaseX;

    public TitleScreen() {
        reset(true);
    }

    public static final int cosLookup(int angle) {
        return sinLookup(angle + 16384);
    }

    public final void markDeathDone() {
        state = 8;
    }

    /**
     * Walks back, then forward, from the hint until x lies in [startX, endX]. A null hint starts
     * at Road.head. An x past either end returns the first or last segment. Passing the previous
     * result keeps the walk short from frame to frame.
     */
    public static final Road findSegment(int x, Road startSegment) {
        Road level = startSegment == null ? Road.head : startSegment;
        while (x < level.pixelX && level.prev != null) {
            level = level.prev;
        }
        while (x > level.baseX && level.next != null) {
            level = level.next;
        }
        return level;
    }

    /**
     * Restores the mode and frame delay saved on pausing, and forces a full redraw because the
     * pause screen painted over the scene.
     */
    public final void resumeState() {
        GameCanvas.setFrameDelay(savedFrameDelay);
        state = previousState;
        requestRedraw();
    }

    public final void exitToMenu() {
        GameCanvas.setFrameDelay(savedFrameDelay);
        GameUtil.saveProgress();
        pendingAction = 3;
    }

    /**
     * Prepares a round by clearing the camera and segment caches. The road is rebuilt only when
     * firstRun is set, and sprites and sinTable are built only while tileImage is still null. The
     * shared back buffer is redrawn each time with backdrop (level-1)%10 + 1, so levels 1 and 11
     * share a backdrop.
     */
    public final void reset(boolean fullReset) {
        state = 0;
        subState = 0;
        blinkOn = true;
        needsRedraw = true;
        cameraSegment = null;
        trackSegment = null;
        playerSegment = null;
        scrollX = scrollY = 0;
        leftHeld = rightHeld = false;
        levelImage = null;
        System.gc();
        if(firstRun)
        {
            firstRun = false;
            Road.generateLevel(level-1);
        }
        tryCount=Road.tryCount;
        repeatCount=0;
        if(player==null)
        {
            player = new Car();
        }
        player.reset(true);
        if(tileImage==null)
        {
            for(int i=0; i<sinTable.length; i++)
            {
                // Shifting each unsigned byte left by 8 keeps every entry below 65536, because 255
                // << 8 is 65280.
                sinTable[i] = ((sinBytes[i] & 0xFF) << 8);
            }
            digitFont = Sprite.load("/k28.hex");
            buttonImages = new Sprite[2];
            buttonImages[0] = Sprite.load("/k27.hex");
            buttonImages[1] = Sprite.load("/k27.hex",1<<5);
            titleImage = Sprite.load("/k26.hex");
            tileImage =Sprite.load("/k32.hex");
        }
        GameUtil.releaseResources();
        if(backGraphics==null)
        {
            backImage = Image.createImage(SCREEN_WIDTH,SCREEN_HEIGHT);
            backGraphics=backImage.getGraphics();
        }

        Sprite backSheet = new Sprite(4160,1+(level-1)%10);
        backSheet.draw(backGraphics,0,0,-4);

        titleImage.draw(backGraphics,0,0,-4);
        centerText=GameUtil.getText(9);

        startLabel = GameUtil.getText(0);
        bottomLabel = GameUtil.getText(14);
        promptLabel = GameUtil.getText(6);
        appName = GameUtil.getText(5);
        infoLabel = GameUtil.getText(7);
        retryLabel = GameUtil.getText(8);
        subLabel = GameUtil.getText(11);
        resultLabel = GameUtil.getText(10);
        bonusLabel = GameUtil.getText(15);
        footerLabel = GameUtil.getText(16);
        GameCanvas.setFrameDelay(25);
    }

    public final void handleKey(int keyCode, int action) {
        // The soft keys are checked before the directions so that they act in every state. On the
        // result screen fire clears deathCount and reseeds a new road, while back replays the
        // current road because firstRun stays false.
        if(state==10&&isFire(keyCode)) {
            firstRun=true;
            deathCount = 0;
            Road.seed=System.currentTimeMillis();
            state=9;
            return;
        }
        else if(state==10&&isBack(keyCode)) {
            state=9;
            return;
        }

        if(isFire(keyCode)) {
            // While a level change is shown (state 4 or 5) the soft keys do nothing. Otherwise
            // fire pauses, or resumes a pause, and back pauses, or leaves a pause for the menu.
            if (state==5||state==4) return;
            if (state==3) resumeState(); else pauseGame(true);
            return;
        }
        if(isBack(keyCode)) {
            if (state==5||state==4) return;
            if (state==3) exitToMenu(); else pauseGame(false);
            return;
        }

        switch (keyCode) {
            case Canvas.KEY_STAR:
                if (PlayScreen.cheatMode) nextLevel();
                return;
        }

        switch (action) {
        case Canvas.LEFT:
            leftHeld = true;
            break;
        case Canvas.RIGHT:
            rightHeld = true;
            break;
        case Canvas.FIRE:
            // The action key steps the aim. In 1 it starts the camera move (2). In 3 it freezes
            // the lower end and starts the rise (4). In 4 it releases at the needle's current
            // value (5). In 11 it stops panning (1).
            switch (state) {
            case 0:
                state=1;
                break;
            case 2:
                switch(subState)
                {
                case 1:
                    subState=2;
                    break;
                case 3:
                    powerMin=powerMax;
                    subState=4;
                    break;
                case 4:
                    releaseX=powerMax;
                    subState=5;
                    break;
                case 11:
                    subState=1;
                    break;
                }
                break;
            case 4:
                levelImage=null;
                System.gc();
                GameUtil.releaseResources();
                // nextLevel has already incremented level, so 1 + (level-2)%10 picks the picture
                // slot of the level just cleared.
                levelImage = Sprite.loadNumbered(1 + (level - 2) % 10, 64);
                state=5;
                break;
            case 5:
                state=7;
                break;
            case 8:
                state=9;
                // A fifth loss leads to the result screen instead of a plain retry.
                if(deathCount>=5)
                {
                    state=10;
                    deathCount=0;
                }
                break;
            }
            break;
        default:
            break;
        }
    }

    public final boolean isFire(int keyCode)
    {
        return keyCode == GameCanvas.FIRE_KEY_CODE;
    }

    public final boolean isBack(int keyCode)
    {
        return keyCode == GameCanvas.BACK_KEY_CODE;
    }

    public final void handleKeyRelease(int keyCode, int action) {
        // Soft keys are skipped on release so they never clear the direction flags.
        if(isFire(keyCode)||isBack(keyCode)) return;

        switch (action) {
        case Canvas.LEFT:
            leftHeld = false;
            break;
        case Canvas.RIGHT:
            rightHeld = false;
            break;
        }
    }

    public final void render(Graphics g) {
        // State 7 paints the level picture and centre text once, then moves to 6. State 6 skips
        // drawing and resets on the following paint, so the picture stays up until the new round
        // is built.
        if(state==7) {
            g.translate(0,-4);
            levelImage.draw(g, 0, 0, 0);
            g.translate(0,4);
            GameUtil.drawText(g,centerText,10000,(SCREEN_HEIGHT- GameUtil.font.height>>1)-(PlayScreen.fontHeight >>1));
            state=6;
        } else {
            if(state!=6) {
                if(state==5) {
                    g.translate(0,-4);
                    levelImage.draw(g, 0, 0, 0);
                    g.translate(0,4);
                }
                else drawScene(g);
            }

            switch (state) {
            case 0:
                // Message screens slow the loop to 200 ms and flip blinkOn each frame, so the
                // prompt blinks on and off every 400 ms.
                GameCanvas.setFrameDelay(200);
                drawBackground(g);
                drawText(g,appName+" "+level,null,false);
                blinkOn=!blinkOn;
                requestRedraw();
                break;
            case 1:
                GameCanvas.setFrameDelay(25);
                // Clears any menu request left from before, so play does not pause at once.
                GameUtil.menuRequested = false;
                state = 2;
                break;
            case 2:
                if (GameUtil.menuRequested) {
                    GameUtil.menuRequested = false;
                    previousState = state;
                    savedFrameDelay = GameCanvas.getFrameDelay();
                    state = 3;
                }
                break;
            case 3:
                GameCanvas.setFrameDelay(200);
                drawBackground(g);
                if(blinkOn)
                {
                    GameUtil.drawText(g,startLabel,1,SCREEN_HEIGHT - PlayScreen.fontHeight-1);
                    // drawText with a null Graphics only measures, so its width right-aligns the
                    // label 1 px from the edge.
                    GameUtil.drawText(g,bottomLabel,SCREEN_WIDTH-GameUtil.drawText(null,bottomLabel,0,0)-1,SCREEN_HEIGHT-PlayScreen.fontHeight-1);
                }
                blinkOn=!blinkOn;
                requestRedraw();
                break;
            case 4:
                GameCanvas.setFrameDelay(200);
                drawBackground(g);
                drawText(g,infoLabel,null,false);
                blinkOn=!blinkOn;
                requestRedraw();
                break;
            case 5:
                drawText(g,"",null,true);
                blinkOn=!blinkOn;
                break;
            case 6:
                reset(false);
                break;
            case 8:
                GameCanvas.setFrameDelay(200);
                drawBackground(g);
                drawText(g,retryLabel,null,false);
                blinkOn=!blinkOn;
                requestRedraw();
                break;
            case 9:
                reset(true);
                break;
            case 10:
                {
                    GameCanvas.setFrameDelay(200);
                    drawBackground(g);
                    // Draws the two labels with the prompt held off, then sets the flipped blink
                    // value that decides whether the bottom line shows.
                    boolean prevBlink = blinkOn;
                    blinkOn = false;
                    drawText(g,resultLabel,subLabel,true);
                    blinkOn = !prevBlink;
                    if(blinkOn)
                    {
                        GameUtil.drawText(g,bonusLabel,1,SCREEN_HEIGHT - PlayScreen.fontHeight-1);
                        GameUtil.drawText(g,footerLabel,SCREEN_WIDTH-GameUtil.drawText(null,footerLabel,0,0)-1,SCREEN_HEIGHT-PlayScreen.fontHeight-1);
                    }
                    break;
                }
            }
        }
    }

    /**
     * Draws the digits right to left by recursion: 47 draws 7 ending at rightX, then 4 ending
     * where the 7 begins. 0 draws a single 0.
     */
    public final void drawNumber(Graphics g, int number, int rightX) {
        int tens = number / 10;
        int ones = number - (tens * 10);
        int charX = rightX - (digitFont.frames[ones].getWidth() - 1);
        digitFont.draw(g, ones, charX, hudBaseline);
        if (tens > 0) {
            drawNumber(g, tens, charX);
        }
    }

    public final void drawScene(Graphics g) {
        long nowMs = System.currentTimeMillis();
        // Outside play the timer is cleared, so the first frame back gets dt 0 instead of the
        // length of the pause.
        if (state != 2) {
            lastFrameTime = 0;
        }
        long dt;
        if (lastFrameTime == 0) {
            dt = 0;
        } else {
            // dt is seconds in 16.16, so 40 ms gives 2621. The cap of 6553 limits one frame to
            // about a tenth of a second.
            dt = Math.min((nowMs - lastFrameTime << 16) / 1000, 6553);
        }
        lastFrameTime = nowMs;
        if(needsRedraw)
        {
            g.drawImage(backImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        }

        boolean cameraSettled = false;
        // Positions carry 20 fraction bits. The velocity shifts by 22 give the camera's lead ahead
        // of the player.
        int playerX = (int)(player.carX >> 20);
        int playerY = (int)(player.carY >> 20);
        int playerHalfW = (int)(player.velocityX >> 22);
        int playerHalfH = (int)(player.velocityY >> 22);
        int playerRightX = playerX + playerHalfW;
        int playerBottomY = playerY + playerHalfH;
        int scoreValue = Math.abs(playerX - Road.finishX) >> 5;

        if (subState == 11) {
            if (leftHeld || rightHeld) {
                holdTime += dt;
            } else {
                holdTime = 0;
            }
            if (holdTime > (2 << 16)) holdTime = (2 << 16);
            // Holding a pan key raises the pan speed from 200 to 600 px per second over two
            // seconds; after one second it is 400.
            int panSpeed = 200 + (int)(200 * holdTime >> 16);
            if (leftHeld) cameraPos -= (panSpeed * dt);
            if (rightHeld) cameraPos += (panSpeed * dt);
            if (cameraPos < 0) cameraPos = 0;
            if (cameraPos >> 16 > Road.totalLength - SCREEN_WIDTH) {
                cameraPos = (Road.totalLength - SCREEN_WIDTH) << 16;
            }
            // While panning, the view follows the free camera instead of the player.
            playerRightX = (int)(cameraPos >> 16);
            scoreValue = Math.abs(playerRightX - Road.finishX) >> 5;
            cameraSegment = findSegment(playerRightX, cameraSegment);
            playerBottomY = cameraSegment.pixelY + cameraSegment.baseY >> 1;
        } else {
            cameraPos = player.carX >> 4;
        }
        // The target keeps the focus point at mid-screen horizontally, clamped between the road
        // start and its end, and 60 px above the bottom edge.
        int scrollDx = Math.min(0, (SCREEN_WIDTH >> 1) - playerRightX);
        int scrollDy = SCREEN_HEIGHT - 60 - playerBottomY;
        scrollDx = Math.max(-(int)(Road.totalLength - SCREEN_WIDTH), scrollDx);
        // Both scroll values are zero only after reset, so a fresh round snaps the camera to the
        // target instead of easing toward it.
        if (scrollX == 0 && scrollY == 0) {
            scrollX = scrollDx << 16;
            scrollY = scrollDy << 16;
            cameraVelX = 0;
            cameraVelY = 0;
        } else {
            long deltaX = (scrollDx << 16) - scrollX;
            long deltaY = (scrollDy << 16) - scrollY;
            // The camera counts as settled when both gaps are under one pixel.
            if (Math.abs(deltaX) < 65536 && Math.abs(deltaY) < 65536) {
                cameraSettled = true;
            }
            switch (subState) {
            case 2:
                if (cameraSettled) {
                    break;
                }
            default:
                // Each frame closes 3*dt of the remaining gap, about 12 percent when dt is 2621.
                // subState 2 eases only until settled, and 3 and 4 hold the view still during
                // aiming.
                scrollX += deltaX * dt * 3 >> 16;
                scrollY += deltaY * dt * 3 >> 16;
                break;
            case 3:
            case 4:
                break;
            }
            scrollDx = (int) (scrollX >> 16);
            scrollDy = (int) (scrollY >> 16);
        }

        // Find which level segment the player is on
        trackSegment = findSegment(playerX, trackSegment);

        if (needsRedraw) {
            g.translate(scrollDx, scrollDy);
            // The search starts 12 px left of the visible edge, so segments only partly on screen
            // are drawn too. Back hills, road, finish and front hills are layered in that order,
            // and the hill indices are stored back in Road for the next frame.
            playerSegment = findSegment(-12 - scrollDx, playerSegment);
            Road.backHillIndex = playerSegment.drawHill(g, scrollDx, scrollDy, Road.backHills, Road.backHillIndex);
            playerSegment.draw(g, scrollDx, scrollDy);
            playerSegment.drawFinish(g, scrollDx, scrollDy);
            Road.frontHillIndex = playerSegment.drawHill(g, scrollDx, scrollDy, Road.frontHills, Road.frontHillIndex);
            g.translate(-scrollDx, -scrollDy);
        }

        switch (subState) {
        case 0:
        case 6:
            // dt << 4 turns 16.16 seconds into the player's 20 fraction bits. When update returns
            // true the gauge is re-armed. Within 8 px of targetX and below targetY leads to 7.
            // repeatCount equal to tryCount leads to 9. Otherwise repeatCount is counted
            // up.
            if (player.update(g, scrollDx, scrollDy, dt << 4)) {
                subState = 1;
                this.powerMax = 65536;
                this.powerMin = 0;
                releaseX = 0;
                if (Math.abs((player.carX >> 20) - Road.finishX) < 8 && player.carY >> 20 > Road.finishY) {
                    subState = 7;
                    flashTimer = 65536;
                } else if (repeatCount == tryCount) {
                    subState = 9;
                    flashTimer = 65536;
                } else {
                    repeatCount++;
                }
            }
            break;
        case 2:
            if (cameraSettled) {
                subState = 3;
            }
            // fall through
        case 1:
        case 11:
            if (leftHeld || rightHeld) {
                subState = 11;
            }
            // fall through
        case 3:
        case 4:
            // Screen position of the aim point, 20 px above the player; the button sits 50 px to
            // its left.
            int inputX = playerX + scrollDx;
            int inputY = playerY + scrollDy - 20;
            if (Road.isVisible(inputX - 50, 0, buttonImages[0].width)) {
                buttonImages[player.forward ? 0 : 1].draw(g, 0, inputX - 50, inputY - 42);
            }
            if (needsRedraw) {
                player.update(g, scrollDx, scrollDy, 0);
                drawHud(g, scoreValue);
            }
            g.setColor(16777215);
            switch (subState) {
            case 3:
                // The needle falls by half a unit per second, so going from 65536 to 0 takes two
                // seconds, after which it starts rising by itself.
                powerMax -= dt >> 1;
                if (this.powerMax < 0) {
                    this.powerMax = 0;
                    powerMin = this.powerMax;
                    subState = 4;
                }
                break;
            case 4:
                this.powerMax += dt >> 1;
                // The rise stops at 84541 and then releases by itself.
                if (this.powerMax > 84541) {
                    this.powerMax = 84541;
                    releaseX = this.powerMax;
                    subState = 5;
                }
                drawGauge(g, inputX, inputY, powerMin);
                // Outside 57344..73728 the needle is drawn in the second colour; the same range
                // gives a full-strength launch in subState 5.
                if (powerMax < 57344 || powerMax > 73728) {
                    g.setColor(16753519);
                } else {
                    g.setColor(16777215);
                }
                break;
            }
            drawGauge(g, inputX, inputY, powerMax);
            break;
        case 5:
            {
                // fillRatio is the strength, set by how low the first press stopped the needle.
                // gaugeTime maps a release in 57344..73728 onto 0..65536, and any other release
                // gives a weak fixed launch at a mid angle. Segment state 2 scales the strength by
                // gaugeTime, and state 1 zeroes the vertical part.
                long fillRatio = 65536 - powerMin;
                long gaugeTime = 4 * (releaseX - 57344);
                if (gaugeTime < 0 || gaugeTime > 65536) {
                    fillRatio = 6553;
                    gaugeTime = 32768;
                } else {
                    if (trackSegment.state == 2) {
                        fillRatio = fillRatio * gaugeTime >> 16;
                    }
                }
                // The angle runs from 16384 up by at most 4/9 of a half turn. A release at 65536
                // gives gaugeTime 32768 and angle 16384 + 7281 = 23665.
                gaugeTime = 16384 + (gaugeTime * 32768 * 8 / 18 >> 16);
                int launchX = (int)(fillRatio * sinLookup((int)gaugeTime) >> 12);
                int launchY = (int)(fillRatio * cosLookup((int)gaugeTime) >> 12);
                if (trackSegment.state == 1) {
                    launchY = 0;
                }
                subState = 6;
                player.update(g, scrollDx, scrollDy, 0);
                player.setVelocity(launchX, launchY);
            }
            break;
        case 7:
        case 9:
            // flashTimer starts at 65536, so the win or loss follows after one second of dt.
            flashTimer = (int)(flashTimer - dt);
            if (flashTimer < 0) {
                if (subState == 7) {
                    subState = 8;
                    nextLevel();
                } else {
                    subState = 10;
                    deathCount++;
                    markDeathDone();
                }
            }
            // fall through to draw player + HUD
        case 8:
        case 10:
            player.update(g, scrollDx, scrollDy, 0);
            drawHud(g, scoreValue);
            break;
        default:
            break;
        }

        // During aiming (subStates 3 and 4) the next frames skip the backdrop, road, player and
        // HUD, and draw only the button and needle.
        needsRedraw = !(state == 2 && (subState == 3 || subState == 4));
    }

    public final void drawBackground(Graphics g)
    {
        int y = 0;
        while(y < SCREEN_HEIGHT)
        {
            for(int x = 0; x < SCREEN_WIDTH; x += tileImage.width)
            {
                tileImage.draw(g, 0, x, y);
            }
            y += tileImage.height;
        }
    }

    /**
     * Frames 10 and 11 are fixed glyphs, and the score is right-aligned against frame 10.
     * repeatCount and tryCount are each drawn as one frame, so each must be a valid frame
     * index.
     */
    public final void drawHud(Graphics g, int score) {
        int rightX = SCREEN_WIDTH - digitFont.frames[10].getWidth() - 2;
        digitFont.draw(g, 10, rightX, hudBaseline);
        drawNumber(g, score, rightX);
        int leftX = 2;
        digitFont.draw(g, repeatCount, leftX, hudBaseline);
        leftX += digitFont.frames[repeatCount].getWidth() - 2;
        digitFont.draw(g, 11, leftX, hudBaseline);
        leftX += digitFont.frames[11].getWidth() - 1;
        digitFont.draw(g, tryCount, leftX, hudBaseline);
        leftX += digitFont.frames[tryCount].getWidth() - 1;
    }

    // Draws the aiming needle as a thick line, mirrored when the player faces left.
    public final void drawGauge(Graphics g, int centerX, int centerY, long value) {
        // A value of 0 points at half a turn, and each 65536 of value adds another half turn. At
        // 65536 the needle is 40 + 16 = 56 px long.
        int angle = (int)(32768 + value * 32768 / (32768*2));
        int innerR = 30;
        int innerX = centerX + (innerR * sinLookup(angle) >> 16);
        int innerY = centerY + (innerR * cosLookup(angle) >> 16);
        // Gauge length grows with (angle - 32768)
        int len = 40 + 20 * (angle - 32768) / 40960;
        int outerX = centerX + (len * sinLookup(angle) >> 16);
        int outerY = centerY + (len * cosLookup(angle) >> 16);
        if (!player.forward) {
            // Mirrors both ends about centerX.
            innerX = (centerX << 1) - innerX;
            outerX = (centerX << 1) - outerX;
        }
        g.drawLine(innerX, innerY, outerX, outerY);
        // The four lines, each offset by one pixel, draw the needle 2 px thick.
        g.drawLine(innerX + 1, innerY, outerX + 1, outerY);
        g.drawLine(innerX, innerY + 1, outerX, outerY + 1);
        g.drawLine(innerX + 1, innerY + 1, outerX + 1, outerY + 1);
    }

    public final void drawText(Graphics g, String title, String subtitle, boolean isBonus) {
        // With a subtitle the lines sit a full line apart, without one half a line. A bonus screen
        // moves the prompt to the bottom edge.
        int spacing = (PlayScreen.fontHeight + PlayScreen.lineGap) / (subtitle == null ? 2 : 1);
        int center = SCREEN_HEIGHT - PlayScreen.fontHeight >> 1;
        GameUtil.drawText(g,title,10000,center-spacing);
        if(subtitle!=null) GameUtil.drawText(g,subtitle,10000,center);
        if (blinkOn) {
            int promptY = center + spacing;
            if (isBonus) promptY = SCREEN_HEIGHT - PlayScreen.fontHeight - 1;
            GameUtil.drawText(g,promptLabel,10000,promptY);
        }
    }

    public final void requestRedraw()
    {
        needsRedraw=true;
    }

    public final void pauseGame(boolean fromLeftKey) {
        previousState = state;
        savedFrameDelay = GameCanvas.getFrameDelay();
        state = 3;
    }

    /**
     * The top 8 bits of the 16-bit angle give one of 256 steps, and bits above 16 are ignored. The
     * four quadrants fold onto the 64 table entries: the table is read backwards in the second and
     * fourth, and negated in the third and fourth.
     */
    public static final int sinLookup(int angle) {
        int index = (angle >> 8) & 255;
        if (index < 64) {
            return sinTable[index];
        }
        if (index < 128) {
            return sinTable[127 - index];
        }
        if (index < 192) {
            return 0 - sinTable[index - 128];
        }
        return 0 - sinTable[63 - (index - 192)];
    }

    public final int takePendingAction() {
        // Any exit request unloads the road before the canvas swaps screens.
        if (pendingAction != 0) Road.unload();
        return pendingAction;
    }

    /**
     * Advances both the saved stage and this screen's level. It reseeds and sets firstRun so the
     * next reset builds a new road, saves progress, and then shows the cleared-level message in
     * state 4.
     */
    public final void nextLevel() {
        GameUtil.currentStage++;
        level++;
        firstRun = true;
        Road.seed=System.currentTimeMillis();
        GameUtil.saveProgress();
        state = 4;
    }
}
