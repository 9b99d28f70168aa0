/*
 * Runs one stage of a driving game: the int state picks which screen paintState draws, and inside
 * state 2 the int phase steps through a turn (free scrolling, two presses on a needle gauge, the
 * car's run, then the stop check). MainCanvas passes key events to onKeyAction and onKeyRelease,
 * which change state, phase and the held-arrow flags; drawScene reads them each frame together
 * with Car and the Road segment list to move the camera and draw. startLevel resets the
 * per-attempt fields, while nextStage and exitToMenu hand off through state 4 and pendingAction,
 * which takeAction reports back to MainCanvas. Time, camera, scroll and gauge values are fixed
 * point with 16 fractional bits.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameScreen {
	public static final int screenWidth;
	public static final int screenHeight;
	/**
	 * When false, drawScene skips the buffer image, the road, the car and the HUD, so earlier
	 * frame content stays on screen.
	 */
	public boolean redraw;
	/**
	 * Static, so it is created once and shared by every GameScreen. startLevel paints the stage
	 * background and frame into it.
	 */
	public static Image bufferImage;
	
	/**
	 * Values used: 0 title, 1 start, 2 play, 3 pause, 4 stage cleared, 5 showing gameSprite, 6 and
	 * 9 restart, 7 gameSprite with stage text, 8 out of tries, 10 after five misses.
	 */
	public int state;
	/**
	 * Frame delay saved on entering pause and put back by restorePrevState or exitToMenu.
	 */
	public int savedFrameDelay;
	public int stage;
	/**
	 * Zero means there is no previous frame, so drawScene uses a dt of 0.
	 */
	public long lastFrameTime;
	public boolean firstRun;
	public int phase;
	/**
	 * Gauge value at the first press (phase 3 to 4). secondPress holds the value at the second
	 * press.
	 */
	public long needleBase;
	public boolean blink;
	public Sprite frameSprite;
	public Sprite[] arrowSprites;
	public Sprite digitSprite;
	public Sprite gameSprite;
	public Sprite backgroundSprite;
	/**
	 * Attempts used on this road. When it equals tryCount as the car stops, the stage is lost.
	 */
	public int repeatCount;
	/**
	 * Camera pan in 16.16. Both fields at zero make drawScene snap to the target instead of easing
	 * toward it.
	 */
	public long cameraX;
	public long cameraY;
	public Car car;
	public int prevState;
	public long velocityX;
	public long velocityY;
	public long secondPress;
	/**
	 * Any nonzero value is returned by takeAction, which makes MainCanvas replace this screen.
	 */
	public int pendingAction = 0;
	
	public static Graphics bufferGraphics;
	
	/**
	 * Static, so it outlives each GameScreen. It counts lost stages, and five of them lead to
	 * state 10.
	 */
	public static int missCount;
	public int tryCount;
	/**
	 * These three fields hold the last segment found, passed back to findSegment so the walk
	 * starts nearby.
	 */
	public Road currentLevel;
	public Road nearLevel;
	public Road carSegment;
	
	public boolean leftHeld;
	public boolean rightHeld;
	public long scrollX;
	/**
	 * Time in 16.16 seconds that an arrow has been held in phase 11, capped at 2 s.
	 */
	public long holdTime;
	/**
	 * Countdown in 16.16 seconds, set to one second before a win or a loss takes effect.
	 */
	public int phaseTimer;
	/**
	 * Gauge value in 16.16, reset to 65536 when the car stops. Phase 3 lowers it toward 0, and
	 * phase 4 raises it up to 84541.
	 */
	public long progress;
	
	public String stageText;
	public String prompt;
	public String scoreLabel;
	public String okText;
	public String titleText;
	public String hintText;
	public String finishText;
	public String subtitle;
	public String levelText;
	public String tipText;
	public String statusText;
	public static final byte[] sineBytes;
	/**
	 * sinOf reads this table, which startLevel fills from sineBytes shifted left by 8. It stays
	 * all zeros until then.
	 */
	public static final int[] sineTable;
	
	public static final int hudTop;
	
	/**
	 * firstRun is true here, so startLevel generates the road for GameUtil.currentStage.
	 */
	public GameScreen() {
		redraw = true;
		stage = GameUtil.currentStage;
		firstRun = true;
		startLevel(true);
	}
	
	/**
	 * sinOf uses bits 8 to 15 of the angle, so 65536 is a full turn and adding 16384 shifts by a
	 * quarter turn.
	 */
	public static final int cosOf(int angle) {
		return sinOf(angle + 16384);
	}
	
	public final void enterOutOfTriesState() {
		state = 8;
	}
	
	/**
	 * Walks the doubly linked segment list, backward while i lies before pixelX and forward while
	 * it lies past baseX. It returns the covering segment, or the end segment of the list. A null
	 * hint starts from Road.head.
	 */
	public static final Road findSegment(int i, Road level) {
		if (level == null) level = Road.head;
		while (i < level.pixelX && level.prev != null) level = level.prev;
		while (i > level.baseX && level.next != null) level = level.next;
		return level;
	}
	
	public final void restorePrevState() {
		MainCanvas.setFrameDelay(savedFrameDelay);
		state = prevState;
		markDirty();
	}
	
	/**
	 * The pendingAction of 3 is picked up on the next paint through takeAction.
	 */
	public final void exitToMenu() {
		MainCanvas.setFrameDelay(savedFrameDelay);
		GameUtil.saveProgress();
		pendingAction = 3;
	}
	
	public final void startLevel(boolean generateNew) {
		state = 0;
		phase = 0;
		blink = true;
		// The road is regenerated only when firstRun is set. Otherwise the same road is replayed
		// with the car reset.
		markDirty();
		currentLevel = null;
		carSegment = null;
		nearLevel = null;
		cameraX = 0L;
		cameraY = 0L;
		leftHeld = false;
		rightHeld = false;
		gameSprite = null;
		// gameSprite is dropped before collecting so its memory can be reclaimed ahead of the
		// loads below.
		System.gc();
		if (firstRun) {
			firstRun = false;
			Road.generateLevel(stage - 1);
		}
		repeatCount = 0;
		// Read after any generation, so it matches the current road.
		tryCount = Road.tryCount;
		if (car == null) car = new Car();
		car.reset(true);
		// Assets are loaded once for each GameScreen, with backgroundSprite as the guard.
		if (backgroundSprite == null) {
			for (int i = 0; i < sineTable.length; i++) sineTable[i] = (sineBytes[i] & 0xff) << 8;
			digitSprite = Sprite.load("/k28.hex");
			arrowSprites = new Sprite[2];
			arrowSprites[0] = Sprite.load("/k27.hex");
			arrowSprites[1] = Sprite.load("/k27.hex", 32);
			this.frameSprite = Sprite.load("/k26.hex");
			this.backgroundSprite = Sprite.load("/k32.hex");
		}
		GameUtil.releaseResources();
		if (bufferGraphics == null) {
			bufferImage = Image.createImage(screenWidth, screenHeight);
			bufferGraphics = bufferImage.getGraphics();
		}
		// Background index cycles through ten values by stage. For example, stage 12 gives 1 + (11
		// % 10) = 2.
		new Sprite(4160, 1 + ((stage - 1) % 10)).draw(bufferGraphics, 0, 0, 0);
		this.frameSprite.draw(bufferGraphics, 0, 0, 0);
		this.stageText = GameUtil.getText(9);
		this.prompt = GameUtil.getText(0);
		this.scoreLabel = GameUtil.getText(14);
		this.okText = GameUtil.getText(6);
		this.titleText = GameUtil.getText(5);
		this.hintText = GameUtil.getText(7);
		this.finishText = GameUtil.getText(8);
		this.subtitle = GameUtil.getText(11);
		this.levelText = GameUtil.getText(10);
		this.tipText = GameUtil.getText(15);
		this.statusText = GameUtil.getText(16);
		MainCanvas.setFrameDelay(25);
	}
	
	public final void onKeyAction(int keyCode, int gameAction) {
		// On the state 10 screen, the left soft key restarts on a new random road and clears the
		// miss count. The right one replays the current road.
		if (state == 10) {
			if (isKeyLeft(keyCode)) {
				firstRun = true;
				missCount = 0;
				Road.seed = System.currentTimeMillis();
				state = 9;
				return;
			}
			if (isKeyRight(keyCode)) {
				state = 9;
				return;
			}
		}
		// The soft keys toggle pause: in state 3 the left key resumes and the right key exits.
		// They are ignored in states 4 and 5.
		if (isKeyLeft(keyCode)) {
			if (state != 4 && state != 5) {
				if (state == 3) restorePrevState();
				else enterPauseState(true);
			}
			return;
		}
		if (isKeyRight(keyCode)) {
			if (state != 4 && state != 5) {
				if (state == 3) exitToMenu();
				else enterPauseState(false);
			}
			return;
		}
		switch (keyCode) {
		case Canvas.KEY_STAR:
			if (PlayScreen.cheatMode) {
				nextStage();
			}
			break;
		default: {
			switch (gameAction) {
			// These flags stay set until onKeyRelease clears them, and drawScene reads them for
			// scrolling.
			case Canvas.LEFT:
				leftHeld = true;
				break;
			case Canvas.RIGHT:
				rightHeld = true;
				break;
			case Canvas.FIRE: {
				switch (state) {
				case 0:
					state = 1;
					break;
				case 2:
					switch (phase) {
					// Phase 1 to 2 starts the camera settling, and phase 11 to 1 ends free
					// scrolling. Phases 3 and 4 record the gauge at the first and second presses.
					case 1:
						phase = 2;
						break;
					case 11:
						phase = 1;
						break;
					case 3:
						needleBase = progress;
						phase = 4;
						break;
					case 4:
						secondPress = progress;
						phase = 5;
						break;
					}
					break;
				// nextStage has already increased stage, so stage - 2 selects the stage just
				// cleared. For example, stage 3 loads numbered sprite 2.
				case 4:
					gameSprite = null;
					System.gc();
					GameUtil.releaseResources();
					gameSprite = Sprite.loadNumbered(1 + ((stage - 2) % 10), 64);
					state = 5;
					break;
				// Each fifth miss goes to state 10 instead of replaying the road.
				case 8:
					state = 9;
					if (missCount >= 5) {
						state = 10;
						missCount = 0;
					}
					break;
				case 5:
					state = 7;
					break;
				}
				break;
			}
			default:
				break;
			}
			break;
		}
		}
	}
	
	public final boolean isKeyLeft(int i) {
		return i == MainCanvas.keyLeft;
	}
	
	public final boolean isKeyRight(int i) {
		return i == MainCanvas.keyRight;
	}
	
	public final void onKeyRelease(int keyCode, int gameAction) {
		// Soft keys are skipped so they never clear the held flags.
		if (!isKeyLeft(keyCode) && !isKeyRight(keyCode)) {
			switch (gameAction) {
			case Canvas.LEFT:
				leftHeld = false;
				break;
			case Canvas.RIGHT:
				rightHeld = false;
				break;
			}
		}
	}
	
	public final void paintState(Graphics graphics) {
		if (state == 7) {
			this.gameSprite.draw(graphics, 0, 0, 0);
			// After this one frame, state 6 restarts the level on the next paint.
			GameUtil.drawText(graphics, this.stageText, 10000, (screenHeight - GameUtil.font.height >> 1) - (PlayScreen.fontHeight >> 1));
			state = 6;
		} else {
			// States 5, 6 and 7 do not draw the scene. State 5 shows gameSprite instead.
			if (state != 6) {
				if (state == 5) this.gameSprite.draw(graphics, 0, 0, 0);
				else drawScene(graphics);
			}
			switch (state) {
			case 0:
				MainCanvas.setFrameDelay(200);
				drawBackground(graphics);
				drawCenteredText(graphics, this.titleText + " " + stage, null, false);
				blink = !blink;
				markDirty();
				break;
			case 1:
				MainCanvas.setFrameDelay(25);
				// A menu request made before play starts is discarded.
				GameUtil.menuRequested = false;
				state = 2;
				break;
			case 2:
				if (GameUtil.menuRequested) {
					GameUtil.menuRequested = false;
					prevState = state;
					savedFrameDelay = MainCanvas.getFrameDelay();
					state = 3;
				}
				break;
			case 3:
				MainCanvas.setFrameDelay(200);
				drawBackground(graphics);
				if (blink) {
					GameUtil.drawText(graphics, this.prompt, 1, screenHeight - PlayScreen.fontHeight - 1);
					// drawText called with null graphics supplies the text width, which
					// right-aligns the label 1 px from the edge.
					GameUtil.drawText(graphics, this.scoreLabel, screenWidth - GameUtil.drawText(null, this.scoreLabel, 0, 0) - 1, screenHeight - PlayScreen.fontHeight - 1);
				}
				blink = !blink;
				markDirty();
				break;
			case 4:
				MainCanvas.setFrameDelay(200);
				drawBackground(graphics);
				drawCenteredText(graphics, this.hintText, null, false);
				blink = !blink;
				markDirty();
				break;
			case 5:
				drawCenteredText(graphics, "", null, true);
				blink = !blink;
				break;
			case 6:
				startLevel(false);
				break;
			case 8:
				MainCanvas.setFrameDelay(200);
				drawBackground(graphics);
				drawCenteredText(graphics, this.finishText, null, false);
				blink = !blink;
				markDirty();
				break;
			case 9:
				startLevel(true);
				break;
			case 10:
				MainCanvas.setFrameDelay(200);
				drawBackground(graphics);
				// The centred lines are drawn with blink off so the OK text is hidden. The tip and
				// status texts then show on alternate frames.
				boolean wasBlinking = blink;
				blink = false;
				drawCenteredText(graphics, this.levelText, this.subtitle, true);
				blink = !wasBlinking;
				if (blink) {
					GameUtil.drawText(graphics, this.tipText, 1, screenHeight - PlayScreen.fontHeight - 1);
					GameUtil.drawText(graphics, this.statusText, screenWidth - GameUtil.drawText(null, this.statusText, 0, 0) - 1, screenHeight - PlayScreen.fontHeight - 1);
				}
				break;
			}
		}
	}
	
	/**
	 * Draws right to left by recursion: the last digit ends at right, and the rest end at that
	 * digit's left edge. For example, 305 draws 5, then 0, then 3. Zero draws a single 0.
	 */
	public final void drawNumber(Graphics graphics, int value, int right) {
		int rest = value / 10;
		int digit = value - rest * 10;
		int x = right - (digitSprite.frames[digit].getWidth() - 1);
		digitSprite.draw(graphics, digit, x, hudTop);
		if (rest > 0) drawNumber(graphics, rest, x);
	}
	
	public final void drawScene(Graphics graphics) {
		long now = System.currentTimeMillis();
		if (state != 2) lastFrameTime = 0L;
		// dt is elapsed seconds in 16.16, capped at 6553 (0.1 s). For example, 40 ms gives
		// 40*65536/1000 = 2621.
		long dt = lastFrameTime == 0L ? 0L : Math.min((now - lastFrameTime) * 65536L / 1000L, 6553L);
		lastFrameTime = now;
		if (redraw) graphics.drawImage(bufferImage, 0, 0, Graphics.TOP | Graphics.LEFT);
		// The car's position has 20 fractional bits. Its velocity shifted by 22 adds a look-ahead
		// offset to the camera focus.
		int cameraTargetX = (int) (car.carX >> 20);
		int cameraTargetY = (int) (car.carY >> 20);
		int carOffsetX = (int) (car.velocityX >> 22);
		int carOffsetY = (int) (car.velocityY >> 22);
		int focusX = cameraTargetX + carOffsetX;
		int focusY = cameraTargetY + carOffsetY;
		// Distance to the finish in units of 32 px, shown by the HUD.
		int distanceToFinish = Math.abs(cameraTargetX - Road.finishX) >> 5;
		boolean movedThisFrame = true;
		if (phase == 11) {
			if (leftHeld || rightHeld) holdTime += dt;
			else holdTime = 0L;
			if (holdTime > 131072L) holdTime = 131072L;
			// Speed grows from 200 to 600 px/s. A 2 s hold gives 200 + (200*131072 >> 16) = 600.
			int scrollSpeed = 200 + (int) ((200L * holdTime) >> 16);
			if (leftHeld) scrollX -= scrollSpeed * dt;
			if (rightHeld) scrollX += scrollSpeed * dt;
			if (scrollX < 0L) scrollX = 0L;
			if (scrollX >> 16 > Road.totalLength - screenWidth) scrollX = (Road.totalLength - screenWidth) << 16;
			focusX = (int) (scrollX >> 16);
			distanceToFinish = Math.abs(focusX - Road.finishX) >> 5;
			currentLevel = findSegment(focusX, currentLevel);
			// Vertical focus is the midpoint of the segment's two y values, because + binds
			// tighter than >>.
			focusY = currentLevel.baseY + currentLevel.pixelY >> 1;
		} else scrollX = car.carX >> 4;
		// panX keeps the focus centred but never goes above 0, and maxPanX below stops the view
		// past the road's end. panY puts the focus 50 px above the bottom.
		int panX = Math.min(0, (screenWidth >> 1) - focusX);
		int panY = screenHeight - 50 - focusY;
		int maxPanX = Math.max(-(int) (Road.totalLength - screenWidth), panX);
		if (cameraX == 0L && cameraY == 0L) {
			cameraX = maxPanX << 16;
			cameraY = panY << 16;
			velocityX = 0L;
			velocityY = 0L;
		} else {
			long deltaX = (maxPanX << 16) - cameraX;
			long deltaY = (panY << 16) - cameraY;
			// The camera counts as settled once it is within 1 px of the target on both axes.
			if (Math.abs(deltaX) < 65536L && Math.abs(deltaY) < 65536L) movedThisFrame = false;
			switch (phase) {
			case 2:
				if (!movedThisFrame) break;
				// falls through: the camera keeps easing until it has settled
			default:
				// Each frame closes 3*dt of the gap. At dt 2621 that is about 12 percent.
				cameraX += deltaX * dt * 3L >> 16;
				cameraY += deltaY * dt * 3L >> 16;
				break;
			// The camera stays frozen while the gauge runs.
			case 3:
			case 4:
				break;
			}
			maxPanX = (int) (cameraX >> 16);
			panY = (int) (cameraY >> 16);
		}
		carSegment = findSegment(cameraTargetX, carSegment);
		if (redraw) {
			graphics.translate(maxPanX, panY);
			// Draws from the segment 12 px left of the screen edge: back hills, road, finish, then
			// front hills on top.
			nearLevel = findSegment(-12 - maxPanX, nearLevel);
			Road.backHillIndex = nearLevel.drawHill(graphics, maxPanX, panY, Road.backHills, Road.backHillIndex);
			nearLevel.draw(graphics, maxPanX, panY);
			nearLevel.drawFinish(graphics, maxPanX, panY);
			Road.frontHillIndex = nearLevel.drawHill(graphics, maxPanX, panY, Road.frontHills, Road.frontHillIndex);
			graphics.translate(-maxPanX, -panY);
		}
		// Breaking phaseDone skips the gauge, drawGauge goes straight to the needle, and checkHeld
		// first lets a held arrow switch to phase 11.
		phaseDone: {
			drawGauge: {
				checkHeld: {
					switch (phase) {
					case 0:
					case 6: {
						// Once car.update returns true the run ends, and the gauge is reset for
						// the next turn.
						if (car.update(graphics, maxPanX, panY, dt << 4)) {
							phase = 1;
							progress = 65536L;
							needleBase = 0L;
							secondPress = 0L;
							// The car must stop within 8 px of the finish x and below finishY to
							// clear the stage. Otherwise a try is used, until the count reaches
							// tryCount.
							if (Math.abs((car.carX >> 20) - Road.finishX) < 8L && car.carY >> 20 > Road.finishY) {
								phase = 7;
								phaseTimer = 65536;
							} else if (repeatCount == tryCount) {
								phase = 9;
								phaseTimer = 65536;
							} else repeatCount++;
						}
						break phaseDone;
					}
					case 5: {
						// A lower first press gives more strength. The second press must land in
						// 57344..73728, which maps to 0..65536. Outside that window the car gets a
						// weak 6553 push at the middle angle.
						long progressRemaining = 65536L - needleBase;
						long phaseProgress = (4L * (secondPress - 57344L));
						long velocityCoeff;
						if (phaseProgress >= 0L && phaseProgress <= 65536L) {
							if (carSegment.state == 2) velocityCoeff = (progressRemaining * phaseProgress) >> 16;
							else velocityCoeff = progressRemaining;
						} else {
							velocityCoeff = 6553L;
							phaseProgress = 32768L;
						}
						// The angle runs from a quarter turn (16384) up to 16384 + 14563 as
						// phaseProgress goes 0 to 65536.
						int angle = (int) (16384L + ((phaseProgress * 32768L * 8L / 18L) >> 16));
						int newVelX = (int) ((velocityCoeff * sinOf(angle)) >> 12);
						int newVelY = (int) ((velocityCoeff * cosOf(angle)) >> 12);
						if (carSegment.state == 1) newVelY = 0;
						phase = 6;
						// The car is drawn once with zero time before its new velocity takes
						// effect in phase 6.
						car.update(graphics, maxPanX, panY, 0L);
						car.setVelocity(newVelX, newVelY);
						break phaseDone;
					}
					case 7:
					case 9:
						// phaseTimer counts down by dt and acts once it passes below 0. Phase 7
						// goes on to nextStage, and phase 9 counts a miss and enters state 8.
						phaseTimer = (int) (phaseTimer - dt);
						if (phaseTimer < 0) {
							if (phase == 7) {
								phase = 8;
								nextStage();
								break;
							}
							phase = 10;
							missCount++;
							enterOutOfTriesState();
						}
						break;
					case 1:
					case 11:
						break checkHeld;
					case 2:
						if (!movedThisFrame) phase = 3;
						break checkHeld;
					case 3:
					case 4:
						break drawGauge;
					case 8:
					case 10:
						break;
					default:
						break phaseDone;
					}
					// Phases 7 to 10 only draw the car and the HUD.
					car.update(graphics, maxPanX, panY, 0L);
					drawHud(graphics, distanceToFinish);
					break phaseDone;
				}
				if (leftHeld || rightHeld) phase = 11;
			}
			// The gauge is anchored 16 px above the car in screen coordinates.
			int needleX = cameraTargetX + maxPanX;
			int needleY = cameraTargetY + panY - 16;
			if (Road.isVisible(needleX - 40, 0, arrowSprites[0].width)) arrowSprites[car.forward ? 0 : 1].draw(graphics, 0, needleX - 40, needleY - 33);
			if (redraw) {
				car.update(graphics, maxPanX, panY, 0L);
				drawHud(graphics, distanceToFinish);
			}
			graphics.setColor(16777215);
			switch (phase) {
			case 3:
				// At half of dt per frame the gauge drains from 65536 to 0 in 2 s. Reaching 0
				// counts as the first press.
				progress -= dt >> 1;
				if (progress < 0L) {
					progress = 0L;
					needleBase = progress;
					phase = 4;
				}
				break;
			case 4:
				progress += dt >> 1;
				// Reaching the cap counts as the second press. While phase 4 runs, the first-press
				// needle stays drawn and the moving needle turns white inside the scoring window.
				if (progress > 84541L) {
					progress = 84541L;
					secondPress = progress;
					phase = 5;
				}
				drawNeedle(graphics, needleX, needleY, needleBase);
				if (progress >= 57344L && progress <= 73728L) graphics.setColor(16777215);
				else graphics.setColor(16753519);
				break;
			}
			drawNeedle(graphics, needleX, needleY, progress);
		}
		// With redraw off during the gauge, later frames only add the arrow and needles over the
		// kept picture.
		if (state == 2 && (phase == 3 || phase == 4)) redraw = false;
		else redraw = true;
	}
	
	public final void drawBackground(Graphics graphics) {
		for (int y = 0; y < screenHeight; y += this.backgroundSprite.height) {
			for (int x = 0; x < screenWidth; x += this.backgroundSprite.width) this.backgroundSprite.draw(graphics, 0, x, y);
		}
	}
	
	/**
	 * repeatCount and tryCount are each drawn as one glyph, so they index digitSprite.frames
	 * directly. Glyphs 10 and 11 are the extra symbols.
	 */
	public final void drawHud(Graphics graphics, int distance) {
		int right = screenWidth - this.digitSprite.frames[10].getWidth() - 1;
		this.digitSprite.draw(graphics, 10, right, hudTop);
		drawNumber(graphics, distance, right);
		int x = 1;
		this.digitSprite.draw(graphics, repeatCount, x, hudTop);
		x += this.digitSprite.frames[repeatCount].getWidth() - 2;
		this.digitSprite.draw(graphics, 11, x, hudTop);
		x += this.digitSprite.frames[11].getWidth() - 1;
		this.digitSprite.draw(graphics, tryCount, x, hudTop);
		x += this.digitSprite.frames[tryCount].getWidth() - 1;
	}
	
	public final void drawNeedle(Graphics graphics, int x, int y, long value) {
		// Value 0 gives a half turn and 65536 a full turn. The outer length grows from 31 px to 46
		// px.
		int angle = (int) (32768L + (value * 32768L) / 65536L);
		int innerX = x + ((25 * sinOf(angle)) >> 16);
		int innerY = y + ((25 * cosOf(angle)) >> 16);
		int length = 31 + (19 * (angle - 32768) / 40960);
		int outerX = x + ((length * sinOf(angle)) >> 16);
		int outerY = y + ((length * cosOf(angle)) >> 16);
		// When the car is not moving forward, the needle is mirrored about x and shifted 2 px.
		if (!car.forward) {
			innerX = (x << 1) - innerX;
			outerX = (x << 1) - outerX;
			innerX += 2;
			outerX += 2;
		}
		// The line is drawn four times at 1 px offsets to make it 2 px thick.
		graphics.drawLine(innerX, innerY, outerX, outerY);
		graphics.drawLine(innerX + 1, innerY, outerX + 1, outerY);
		graphics.drawLine(innerX, innerY + 1, outerX, outerY + 1);
		graphics.drawLine(innerX + 1, innerY + 1, outerX + 1, outerY + 1);
	}
	
	public final void drawCenteredText(Graphics graphics, String firstText, String secondText, boolean atBottom) {
		// With one line, the text sits half a line above centre and OK half a line below. With two
		// lines, they are a full line apart.
		int offset = (PlayScreen.fontHeight + PlayScreen.lineGap) / (secondText == null ? 2 : 1);
		int centerY = screenHeight - PlayScreen.fontHeight >> 1;
		GameUtil.drawText(graphics, firstText, 10000, centerY - offset);
		if (secondText != null) GameUtil.drawText(graphics, secondText, 10000, centerY);
		if (blink) {
			int okY = centerY + offset;
			if (atBottom) okY = screenHeight - PlayScreen.fontHeight - 1;
			GameUtil.drawText(graphics, this.okText, 10000, okY);
		}
	}
	
	public final void markDirty() {
		redraw = true;
	}
	
	/**
	 * Remembers the state and frame delay so restorePrevState can return to them.
	 */
	public final void enterPauseState(boolean fromLeftKey) {
		prevState = state;
		savedFrameDelay = MainCanvas.getFrameDelay();
		state = 3;
	}
	
	public static final int sinOf(int angle) {
		int index = (angle >> 8 & 0xff);
		if (index < 64) return sineTable[index];
		if (index < 128) return sineTable[127 - index];
		if (index < 192) return 0 - sineTable[index - 128];
		return 0 - sineTable[63 - (index - 192)];
	}
	
	public final int takeAction() {
		// The road is unloaded before the mode change is reported.
		if (pendingAction != 0) Road.unload();
		return pendingAction;
	}
	
	/**
	 * The stage is raised both globally and here, and a fresh seed with firstRun makes startLevel
	 * build a new road.
	 */
	public final void nextStage() {
		GameUtil.currentStage++;
		stage++;
		firstRun = true;
		Road.seed = System.currentTimeMillis();
		GameUtil.saveProgress();
		state = 4;
	}
	
	static {
		// Read once when the class loads, so GameUtil.canvas must exist before GameScreen is first
		// used.
		screenWidth = GameUtil.canvas.getWidth();
		screenHeight = GameUtil.canvas.getHeight();
		hudTop = screenHeight - 16;
		sineBytes = new byte[] { 0, 6, 12, 18, 25, 31, 37, 43, 49, 56, 62, 68, 74, 80, 86, 92, 97, 103, 109, 115, 120, 126, -125, -120, -114, -109, -104, -99, -94, -89, -85, -80, -75, -71, -67, -63, -59, -55, -51, -47, -44, -40, -37, -34, -31, -28, -25, -22, -20, -18, -15, -13, -12, -10, -8, -7, -5, -4, -3, -2, -2, -1, -1, -1 };
		sineTable = new int[sineBytes.length];
	}
}
