/*
 * Plays the game through MicroEmulator, one job a test: each test begins with Phone.start, sends
 * keys with Phone.press or Phone.hold, and waits with Phone.waitFor on the GameScreen fields that
 * Phone.game reads from the canvas by reflection. Phone.between changes fields on the thread that
 * paints, so the game sees a change only between frames. The emulator and static fields such as
 * GameUtil.currentStage, PlayScreen.cheatMode and GameScreen.missCount outlive a test, so a test
 * that needs a known value of missCount or cheatMode sets it first.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDletStateChangeException;
import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

/** One test a job, each played from a start of the MIDlet in the emulator. */
public class JobsTest {

	@Test
	public void startOpensOnTheMenuAndFireStartsTheSavedStage() {
		Phone.start();
		// Phone.start returns once the menu has painted a frame, and no game screen exists yet.
		assertNull(Phone.game());
		// The menu names the stage in the font's white glyphs, centred, on black.
		Image menu = Phone.frame();
		// The stage line is drawn with its top at centerY - (fontHeight + lineGap), so this row
		// lies lineGap (2) rows into it; with a height of 320 and fontHeight 12, centerY is 154,
		// the text top 140 and the row sampled 142.
		int textY = (GameUtil.canvas.getHeight() - PlayScreen.fontHeight >> 1) - PlayScreen.fontHeight;
		assertNotEquals(0, Phone.pixel(menu, GameUtil.canvas.getWidth() / 2, textY));
		// Column 2 lies left of the centred text, so it keeps the black of the cleared screen.
		assertEquals(0, Phone.pixel(menu, 2, textY));
		Phone.press(Phone.FIRE);
		Phone.waitFor("the game", () -> Phone.game() != null);
		assertNull(Phone.menu());
		// The game begins at the stage held in GameUtil.currentStage, the one the menu names.
		assertEquals(GameUtil.currentStage, Phone.game().stage);
	}

	@Test
	public void stageIntroWaitsForFire() {
		Phone.start();
		Phone.press(Phone.FIRE);
		Phone.waitFor("the stage intro", () -> Phone.game() != null);
		Phone.pause(500);
		// Half a second later the intro is still up, so only fire moves it on.
		assertEquals(0, Phone.game().state);
		Phone.press(Phone.FIRE);
		Phone.waitFor("play", () -> Phone.game().state == 2);
	}

	@Test
	public void aShotLaunchesTheCarAndCountsATry() {
		Phone.start();
		GameScreen game = Phone.play();
		// Phase 1 is the car at rest, ready for a shot.
		Phone.waitFor("the car at rest", () -> game.phase == 1);
		int tries = game.repeatCount;
		long restX = game.car.carX;
		Phone.press(Phone.FIRE);
		Phone.waitFor("the gauge", () -> game.phase == 3);
		// The power left is what the first press takes off the full gauge.
		Phone.waitFor("the gauge to fall", () -> game.progress < 49152);
		Phone.press(Phone.FIRE);
		Phone.waitFor("the second gauge", () -> game.phase == 4);
		Phone.press(Phone.FIRE);
		Phone.waitFor("the launch", () -> game.phase == 6);
		Phone.waitFor("the car at rest again", () -> game.phase == 1);
		assertNotEquals(restX, game.car.carX);
		// One launch adds exactly one to repeatCount.
		assertEquals(tries + 1, game.repeatCount);
	}

	@Test
	public void holdingLeftOrRightPansTheView() {
		Phone.start();
		GameScreen game = Phone.play();
		Phone.waitFor("the car at rest", () -> game.phase == 1);
		long start = game.scrollX;
		// Holding, not pressing, keeps the key down while the view pans into phase 11.
		Phone.hold(Phone.RIGHT);
		Phone.waitFor("panning", () -> game.phase == 11);
		Phone.pause(300);
		Phone.release(Phone.RIGHT);
		assertTrue(game.scrollX > start);
		// Fire ends panning and brings back the car at rest.
		Phone.press(Phone.FIRE);
		Phone.waitFor("the end of panning", () -> game.phase == 1);
	}

	@Test
	public void aCarAtRestInTheFinishClearsTheStage() {
		Phone.start();
		GameScreen game = Phone.play();
		int stage = game.stage;
		Road road = Road.head;
		// The car drops into the finish while its first fall is still on.
		Phone.between(() -> {
			// Positions are fixed point with 20 fraction bits, so shifting by 20 turns the finish
			// pixel into car units.
			game.car.carX = (long) Road.finishX << 20;
			game.car.carY = (long) (Road.finishY - 10) << 20;
			return null;
		});
		Phone.waitFor("the cleared screen", () -> game.state == 4);
		assertEquals(stage + 1, game.stage);
		// Clearing a stage raises the game's stage and the saved GameUtil.currentStage together.
		assertEquals(stage + 1, GameUtil.currentStage);
		Phone.press(Phone.FIRE);
		Phone.waitFor("the stage picture", () -> game.state == 5);
		Phone.press(Phone.FIRE);
		Phone.waitFor("the next road", () -> game.state == 0);
		// A new road object at the head shows that a new road was built.
		assertNotSame(road, Road.head);
	}

	@Test
	public void runningOutOfTriesReplaysAndEveryFifthTimeOffersANewRoad() {
		Phone.start();
		GameScreen game = Phone.play();
		// missCount is static and carries over between tests, so it is cleared here to make the
		// fifth failure of this loop the one that offers a choice.
		Phone.between(() -> GameScreen.missCount = 0);
		Road road = Road.head;
		for (int failure = 1; failure <= 5; failure++) {
			failLastTry(game);
			Phone.press(Phone.FIRE);
			if (failure < 5) {
				Phone.waitFor("the same road again", () -> game.state == 0);
				// The first four failures replay the very same road object.
				assertSame(road, Road.head);
				Phone.press(Phone.FIRE);
			}
		}
		Phone.waitFor("the choice screen", () -> game.state == 10);
		// The left soft key on the choice screen builds a new road.
		Phone.press(Phone.SOFT_LEFT);
		Phone.waitFor("a new road", () -> game.state == 0);
		assertNotSame(road, Road.head);
		road = Road.head;
		Phone.press(Phone.FIRE);
		// With four misses already counted, the next failure is again the fifth and brings the
		// choice.
		Phone.between(() -> GameScreen.missCount = 4);
		failLastTry(game);
		Phone.press(Phone.FIRE);
		Phone.waitFor("the choice screen", () -> game.state == 10);
		// The right soft key keeps the same road.
		Phone.press(Phone.SOFT_RIGHT);
		Phone.waitFor("the same road", () -> game.state == 0);
		assertSame(road, Road.head);
	}

	/** Lets the car's first fall be the last try that the road allows, and waits for the result. */
	private static void failLastTry(GameScreen game) {
		Phone.waitFor("play", () -> game.state == 2);
		// Setting the tries used to the road's limit makes the running try the last.
		Phone.between(() -> game.repeatCount = game.tryCount);
		Phone.waitFor("the try-again screen", () -> game.state == 8);
	}

	@Test
	public void softKeysPauseResumeAndLeaveForTheMenu() throws MIDletStateChangeException {
		Phone.start();
		GameScreen game = Phone.play();
		// Both soft keys pause play, and the left soft key resumes it.
		for (int key : new int[] {Phone.SOFT_LEFT, Phone.SOFT_RIGHT}) {
			Phone.press(key);
			Phone.waitFor("the pause screen", () -> game.state == 3);
			Phone.press(Phone.SOFT_LEFT);
			Phone.waitFor("play", () -> game.state == 2);
		}
		// Another screen taking the phone's display pauses the game.
		Display display = Display.getDisplay(Phone.midlet);
		display.setCurrent(new Form("call"));
		Phone.waitFor("the game hidden", () -> !GameUtil.canvas.isShown());
		display.setCurrent(GameUtil.canvas);
		Phone.waitFor("the pause screen", () -> game.state == 3);
		Phone.press(Phone.SOFT_LEFT);
		Phone.waitFor("play", () -> game.state == 2);
		// The phone taking the game away and giving it back, as MicroEmulator does around a call.
		Road road = Road.head;
		MIDletAccess access = MIDletBridge.getMIDletAccess(Phone.midlet);
		// pauseApp raises GameUtil.menuRequested, which the game answers with its pause screen.
		access.pauseApp();
		Phone.waitFor("the pause screen", () -> game.state == 3);
		// startApp with a canvas in place reuses it, and the empty between lets one frame pass.
		access.startApp();
		Phone.between(() -> null);
		assertSame(game, Phone.game());
		assertEquals(3, game.state);
		// One press of the left soft key resumes, and play goes on.
		Phone.press(Phone.SOFT_LEFT);
		Phone.waitFor("play", () -> game.state == 2);
		// Play lasting 300 ms shows no pause request was left pending to send it back.
		Phone.pause(300);
		assertEquals(2, game.state);
		assertSame(road, Road.head);
		// The first right soft key pauses and the second leaves for the menu.
		Phone.press(Phone.SOFT_RIGHT);
		Phone.press(Phone.SOFT_RIGHT);
		Phone.waitFor("the menu", () -> Phone.menu() != null);
	}

	@Test
	public void theNextStartBeginsAtTheStageSaved() {
		Phone.start();
		// Star on the menu turns cheat mode on, so the later star in play clears the stage.
		Phone.press(Phone.STAR);
		GameScreen game = Phone.play();
		Phone.press(Phone.STAR);
		Phone.waitFor("the cleared screen", () -> game.state == 4);
		int saved = GameUtil.currentStage;
		// A new run of the program starts with stage 1 in memory.
		GameUtil.currentStage = 1;
		Phone.start();
		assertEquals(saved, GameUtil.currentStage);
		Phone.press(Phone.FIRE);
		Phone.waitFor("the game", () -> Phone.game() != null);
		assertEquals(saved, Phone.game().stage);
	}

	@Test
	public void starSkipsAStageOnlyAfterStarOnTheMenu() {
		// cheatMode is static and an earlier test may have set it.
		PlayScreen.cheatMode = false;
		Phone.start();
		GameScreen game = Phone.play();
		int stage = game.stage;
		Phone.press(Phone.STAR);
		Phone.pause(300);
		assertEquals(2, game.state);
		assertEquals(stage, game.stage);
		Phone.press(Phone.SOFT_RIGHT);
		Phone.press(Phone.SOFT_RIGHT);
		Phone.waitFor("the menu", () -> Phone.menu() != null);
		Phone.press(Phone.STAR);
		GameScreen cheating = Phone.play();
		Phone.press(Phone.STAR);
		Phone.waitFor("the cleared screen", () -> cheating.state == 4);
		assertEquals(stage + 1, cheating.stage);
	}
}
