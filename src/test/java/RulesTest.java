/*
 * Checks the static road generation in Road, the car's motion, the spline, Car.isqrt and sprite
 * mirroring against the running phone. Road tests set Road.seed and call Road.generateLevel, then
 * walk the list from Road.head; road turns a whole road into text so two generations can be
 * compared.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import org.junit.BeforeClass;
import org.junit.Test;

/** The rules that the jobs rest on: the road, the car's motion, the spline and the art. */
public class RulesTest {

	@BeforeClass
	public static void startThePhone() {
		// The game's classes read the screen and load their art from the running phone.
		Phone.start();
	}

	private static String road() {
		StringBuffer text = new StringBuffer();
		for (Road node = Road.head; node != null; node = node.next) {
			// Type, state and pixel position of every node, plus both hill arrays, make up the
			// text compared.
			text.append(node.type).append(',').append(node.state).append(',').append(node.pixelX).append(',').append(node.pixelY).append(' ');
		}
		return text.append(java.util.Arrays.toString(Road.backHills)).append(java.util.Arrays.toString(Road.frontHills)).toString();
	}

	@Test
	public void oneSeedGivesOneRoad() {
		Road.seed = 1234;
		// The same seed and level must give the same text, and another seed different text.
		Road.generateLevel(4);
		String first = road();
		Road.seed = 99;
		Road.generateLevel(4);
		assertFalse(first.equals(road()));
		Road.seed = 1234;
		Road.generateLevel(4);
		assertEquals(first, road());
	}

	@Test
	public void theFiveFinishPiecesStandInTheFinishStretch() {
		Road.seed = 7;
		Road.generateLevel(0);
		int pieces = 0;
		Road node = Road.head;
		while (node.type != 32) node = node.next;
		// The finish point sits 5 pixels right of and 2 pixels below the first type-32 node.
		assertEquals(node.pixelX + 5, Road.finishX);
		assertEquals(node.pixelY + 2, Road.finishY);
		for (int type = 32; type <= 36; type++, node = node.next, pieces++) {
			assertEquals(type, node.type);
			assertEquals(1, node.state);
		}
		// Subtracting every node of type 32 or more must cancel the five counted, so no finish
		// piece lies elsewhere.
		for (node = Road.head; node != null; node = node.next) if (node.type >= 32) pieces--;
		assertEquals(0, pieces);
	}

	@Test
	public void holesComeWithTheLevelAndStayBeforeTheFinish() {
		for (long seed = 1; seed <= 5; seed++) {
			Road.seed = seed;
			Road.generateLevel(1);
			// For seeds 1 to 5, level 1 has no hole nodes and level 7 at least 20.
			assertEquals(0, holeNodes());
			Road.generateLevel(7);
			assertTrue(holeNodes() >= 20);
		}
	}

	/** Counts the nodes in holes, checking that none lies past the start of the finish stretch. */
	private static int holeNodes() {
		int holes = 0;
		boolean finish = false;
		for (Road node = Road.head; node != null; node = node.next) {
			// Once a node of state 1 starts the finish, the flag stays set, so any later hole
			// fails the check.
			finish |= node.state == 1;
			if (node.state == 2) {
				assertFalse(finish);
				holes++;
			}
		}
		return holes;
	}

	/** The road's height under x, from the segment that spans it. */
	private static int roadY(long x20) {
		Road node = GameScreen.findSegment((int) (x20 >> 20), null);
		long along = x20 - ((long) node.pixelX << 20);
		// Linear interpolation in 20-bit fixed point: for a segment from (100, 50) to (120, 60)
		// and x of 110 << 20, along is 10 << 20 and the height is 50 + 10 * (10 << 20) / (20 <<
		// 20) = 55.
		return node.pixelY + (int) ((node.baseY - node.pixelY) * along / ((long) (node.baseX - node.pixelX) << 20));
	}

	@Test
	public void theCarLandsOnTheRoadAndComesToRest() {
		Road.seed = 3;
		Road.generateLevel(0);
		Graphics g = Image.createImage(GameScreen.screenWidth, GameScreen.screenHeight).getGraphics();
		Car car = new Car();
		car.reset(true);
		// Falling fast enough to cross the road in one 50 ms step.
		car.velocityY = 4000L << 20;
		boolean rest = false;
		for (int step = 0; step < 400 && !rest; step++) {
			// update returns true once the car is at rest, and 400 steps bound the wait.
			rest = car.update(g, 0, 0, 3276L << 4);
			// The car may sink at most one pixel past the road line, even at this speed.
			assertTrue("below the road at step " + step, car.carY >> 20 <= roadY(car.carX) + 1);
		}
		assertTrue(rest);
		// At rest the car stays within two pixels of the road.
		assertTrue(car.carY >> 20 >= roadY(car.carX) - 2);
	}

	@Test
	public void theSplinePassesThroughItsPoints() {
		int[] xs = {0, 100, 200, 300, 400};
		int[] ys = {110, 60, 240, 90, 90};
		Spline spline = new Spline(xs.length);
		for (int i = 0; i < xs.length; i++) spline.addPoint(xs[i], ys[i]);
		spline.computeCurves();
		for (int i = 0; i + 1 < xs.length; i++) {
			// The last argument runs in 16.16 from 0 at a segment's start to 65536 at its end, and
			// the curve meets its points exactly there.
			assertEquals(ys[i], spline.evaluate(spline.yCoeffs, i, 0L));
			assertEquals(ys[i + 1], spline.evaluate(spline.yCoeffs, i, 65536L));
			assertEquals(xs[i + 1], spline.evaluate(spline.xCoeffs, i, 65536L));
		}
		// Points on a straight line, in steps as large as the values allow, give that line.
		int[] line = {-30000, -10000, 10000, 30000};
		spline = new Spline(line.length);
		for (int i = 0; i < line.length; i++) spline.addPoint(line[i], line[i]);
		spline.computeCurves();
		// 32768 is the middle of a segment, so on this line, with points 20000 apart, it gives
		// line[i] + 10000 within 2.
		for (int i = 0; i + 1 < line.length; i++) assertEquals(line[i] + 10000, spline.evaluate(spline.yCoeffs, i, 32768L), 2);
	}

	@Test
	public void isqrtRoundsDownAndScalesLargeInputs() {
		assertEquals(0, Car.isqrt(0));
		assertEquals(12, Car.isqrt(144));
		// The root rounds down: 13 squared is 169, so 168 gives 12.
		assertEquals(12, Car.isqrt(168));
		assertEquals(65535, Car.isqrt(65535L * 65535L));
		// (3 << 17) squared is 9 << 34, so a large input still gives the exact root.
		assertEquals(3L << 17, Car.isqrt(9L << 34));
	}

	@Test
	public void flag32MirrorsEachFrameInPlace() {
		Sprite plain = Sprite.load("/mirror.hex");
		Sprite mirrored = Sprite.load("/mirror.hex", 32);
		// Mirroring keeps each frame's width, so every frame stays where it was in the strip.
		assertEquals(plain.width, mirrored.width);
		for (int frame = 0; frame < 2; frame++) {
			int[] left = pixels(plain.frames[frame]);
			int[] right = pixels(mirrored.frames[frame]);
			for (int i = 0; i < left.length; i++) assertEquals(left[i], right[left.length - 1 - i]);
		}
		// Frame 0 of the plain picture is one red and one green pixel, which the mirrored frame
		// holds reversed.
		assertArrayEquals(new int[] {0xff0000, 0x00ff00}, pixels(plain.frames[0]));
	}

	private static int[] pixels(Image frame) {
		int[] rgb = new int[frame.getWidth()];
		// Only the top row is read, and the alpha byte is masked off so colours compare alone.
		frame.getRGB(rgb, 0, rgb.length, 0, 0, rgb.length, 1);
		for (int i = 0; i < rgb.length; i++) rgb[i] &= 0xffffff;
		return rgb;
	}
}
