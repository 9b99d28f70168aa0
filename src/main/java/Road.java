/*
 * Builds and draws a level's road as a doubly linked list of nodes reached from head.
 * generateLevel seeds the shared random source and lays a cubic spline through flat and randomly
 * raised control points. It samples the spline into sloped tiles 12 pixels wide and splices in a
 * five-node finish block. It marks a stretch around the finish as state 1 and random holes in the
 * leading state-0 stretch as state 2, then place assigns coordinates from head. buildSegments and
 * buildPoints need those coordinates and totalLength, so they run after place. The static sprites,
 * segment table and hill arrays are shared by all nodes; draw, drawFinish and drawHill render them
 * against the camera, and unload drops them.
 */
import javax.microedition.lcdui.Graphics;

public class Road {
	public static final int screenWidth = GameScreen.screenWidth;
	public static final int screenHeight = GameScreen.screenHeight;
	/**
	 * For each finish node, type 32 to 36: the x advance and y change from its start point to its
	 * end point, used by place.
	 */
	public static final int[] xOffsets = {2, 0, 9, 0, 2};
	public static final int[] yOffsets = {1, 12, 0, -12, -1};
	/**
	 * Fill colour below a tile, indexed by state; 3039778 also fills under caps.
	 */
	public static final int[] stateColors = {3039778, 7974253, 15659695};
	/**
	 * Tile frame from tileCodes for road nodes, 7 when flat; 32 to 36 mark the five finish nodes.
	 */
	public byte type;
	/**
	 * 0 for the open road, 1 for the stretch around the finish, 2 for a hole; it selects the
	 * sprite set, the fill colour and the bounce damping in Car.
	 */
	public byte state;
	/**
	 * Signed pixel rise over the node's 12 pixels; place puts the end y at start y minus slope.
	 */
	public byte slope;
	public Road next;
	public Road prev;
	/**
	 * pixelX and pixelY are the node's start point, baseX and baseY its end point; place sets all
	 * four.
	 */
	public int pixelX;
	public int baseX;
	public int pixelY;
	public int baseY;
	public static long totalLength;
	public static int finishX;
	public static int finishY;
	public static Sprite[] leftSprites;
	public static Sprite finishSprite;
	public static Sprite hillSprite;
	public static Sprite leftCap;
	public static Sprite rightPost;
	public static Sprite rightCap;
	public static Sprite leftPost;
	public static Sprite[] rightSprites;
	public static int tryCount;
	public static int backHillIndex;
	public static int frontHillIndex;
	public static int[] backHills;
	public static int[] frontHills;
	public static long seed;
	public static Road head;
	/**
	 * Pairs of x,y where state changes along the road, filled by buildSegments; drawFinish reads
	 * them four at a time as a left and a right cap. The array holds eight pairs.
	 */
	public static int[] segments;
	public static int segmentCount;
	/**
	 * slopeSteps and tileCodes are indexed together by slopeIndex: the step is the slope in
	 * pixels, the code is the tile frame.
	 */
	public static final byte[] slopeSteps = {0, 1, 2, 3, 4, 6, 8, 12, 18};
	public static final byte[] tileCodes = {7, 6, 6, 5, 4, 3, 2, 1, 0};
	public static final int[] holeCounts = {0, 0, 1, 1, 1, 2, 2, 3};
	public static final int[] lengthLimits = {70, 70, 65, 60, 55, 50, 45, 40};
	public static final int[] spacingLimits = {200, 205, 210, 215, 220, 225, 230, 235, 240, 250};
	public static final int[] heightBonus = {2, 2, 2, 1, 1, 1, 1, 0};

	/**
	 * Loads all sprite assets if not already present.
	 */
	public Road() {
		// The first node loads the sprites, and later nodes load them again only after unload has
		// cleared hillSprite.
		if (hillSprite == null) {
			leftSprites = new Sprite[3];
			rightSprites = new Sprite[3];
			leftSprites[0] = Sprite.load("/k20.hex");
			leftSprites[1] = Sprite.load("/k20.hex", 8192);
			leftSprites[2] = Sprite.load("/k21.hex");
			rightSprites[0] = Sprite.load("/k20.hex", 32);
			rightSprites[1] = Sprite.load("/k20.hex", 8224);
			rightSprites[2] = Sprite.load("/k21.hex", 32);
			finishSprite = Sprite.load("/k22.hex");
			leftCap = Sprite.load("/k24.hex");
			rightCap = Sprite.load("/k24.hex", 32);
			rightPost = Sprite.load("/k29.hex");
			leftPost = Sprite.load("/k29.hex", 32);
			hillSprite = Sprite.load("/k23.hex");
		}
		// Equals tileCodes[0], the flat frame.
		type = 7;
	}

	/**
	 * Picks hill sprite positions at random spacing along the plain parts of the road.
	 *
	 * @return a flat array of x,y pairs for hill placement
	 */
	public final static int[] buildPoints(int xOffset, int yOffset) {
		// One x,y pair per screen width of road, because the cast binds first and / before <<,
		// giving (totalLength / screenWidth) * 2.
		int[] points = new int[(int) totalLength / screenWidth << 1];
		Road node = null;
		int i = 0;
		while (i < points.length) {
			// Each candidate lies one screen width, one hill width and a random amount past the
			// last; candidates on state 1 or 2 nodes are skipped, and the loop runs until the
			// array is full.
			xOffset += screenWidth + hillSprite.width + GameUtil.nextInt(screenWidth);
			node = GameScreen.findSegment(xOffset, node);
			if (node.state == 0) {
				points[i++] = xOffset;
				// + binds tighter than >>, so this is the mean of the node's two end heights,
				// lowered by half the slope's size, plus yOffset.
				points[i++] = (node.pixelY + node.baseY >> 1) + Math.abs(node.slope >> 1) + yOffset;
			}
		}
		return points;
	}

	/**
	 * Generates a complete level using cubic spline terrain.
	 *
	 * @param level the level difficulty index
	 */
	public final static void generateLevel(int level) {
		GameUtil.rng.setSeed(seed);
		int x = 0;
		int y = screenHeight >> 1;
		// Control points: two flat, then hills random ones 200 apart, three flat, two more random
		// and two flat; the Spline is sized to exactly that many.
		int hills = 5 + GameUtil.nextInt(6);
		int spacing = pick(spacingLimits, level);
		Spline spline = new Spline(2 + hills + 3 + 2 + 2);
		for (int i = 0; i < 2; i++) {
			spline.addPoint(x, y);
			x += 100;
		}
		for (int i = 0; i < hills; i++) {
			spline.addPoint(x, y);
			y += spacing - GameUtil.nextInt(spacing << 1);
			x += 200;
		}
		// Control point just past the middle; the finish is spliced in halfway through the spline
		// segment that starts there.
		int idx = (spline.count >> 1) + 1;
		for (int i = 0; i < 3; i++) {
			spline.addPoint(x, y);
			x += 100;
		}
		for (int i = 0; i < 2; i++) {
			spline.addPoint(x, y);
			y += spacing - GameUtil.nextInt(spacing << 1);
			x += 200;
		}
		for (int i = 0; i < 2; i++) {
			spline.addPoint(x, y);
			x += 100;
		}
		spline.computeCurves();
		Road node = null;
		Road finishNode = null;
		int cx = 0;
		// cx is the spline segment, cz the 16.16 parameter inside it, advanced by cy per node
		long cy = 1966;
		long cz = cy;
		int px = spline.evaluate(spline.yCoeffs, 0, 0L);
		head = null;
		// yCoeffs holds four coefficients per segment, so this walks every segment; at 1966/65536
		// per node, each segment yields about 33 nodes.
		while (cx << 2 < spline.yCoeffs.length) {
			Road next = appendNode(node);
			int py = spline.evaluate(spline.yCoeffs, cx, cz);
			cz += cy;
			while (cz >= 65536L) {
				cz -= 65536L;
				cx++;
			}
			// Halfway into segment idx, five finish nodes typed 32 to 36 are appended in place of
			// a sloped tile; setting idx to -1 stops this from happening again.
			if (idx == cx && cz > 32768L) {
				for (byte j = 0; j < 5; j++) {
					next = appendNode(node);
					next.type = (byte) (32 + j);
					node = next;
				}
				finishNode = node;
				idx = -1;
			} else {
				// px holds the previous sample, so the slope is the rise since the last node.
				// Example: samples 150 then 145 give dy 5, slope 4 and frame 4.
				next.setSlope(px - py);
			}
			px = py;
			node = next;
		}
		// State 1 spreads stateCount/2 nodes in each direction from the finish node.
		int stateCount = 30 + GameUtil.nextInt(pick(lengthLimits, level));
		Road n1 = finishNode;
		Road n2 = finishNode;
		for (int i = 0; i < stateCount >> 1; i++) {
			n1.state = 1;
			n2.state = 1;
			n1 = n1.next;
			n2 = n2.prev;
		}
		head.place(0, 150);
		// Example: finishX 3680 gives diff 110 and 4 tries.
		int diff = Math.abs(160 - finishX) >> 5;
		if (diff < 110)
			tryCount = 3;
		else if (diff < 140)
			tryCount = 4;
		else
			tryCount = 5;
		tryCount += pick(heightBonus, level);
		// gap counts the state-0 nodes before the first state-1 node, and holes are placed inside
		// that span.
		int gap = 0;
		Road n3 = head;
		while (n3.state == 0) {
			gap++;
			n3 = n3.next;
		}
		// Each hole is 20 plus a random number of state-2 nodes, starting at least 33 nodes in;
		// gap shrinks by 33 on every pass, so later holes have a narrower range.
		for (int i = 0; i < pick(holeCounts, level); i++) {
			int offset = 33;
			gap -= offset;
			int holeWidth = 20 + GameUtil.nextInt(20);
			int holeX = offset + GameUtil.nextInt(gap - holeWidth - 6);
			n3 = head;
			while (holeX > 0) {
				holeX--;
				n3 = n3.next;
			}
			while (holeWidth > 0) {
				n3.state = 2;
				holeWidth--;
				n3 = n3.next;
			}
		}
		// The back row of hills starts one screen left of the road and sits 16 pixels higher; the
		// front row starts at 160 and sits 20 pixels lower.
		buildSegments();
		backHills = buildPoints(0 - screenWidth, -16);
		frontHills = buildPoints(160, 20);
	}

	/**
	 * Records each point where neighbouring nodes differ in state. leftSide alternates: pairs that
	 * open a run use the next node's start x, and pairs that close one are moved left by the cap
	 * width. The y is one below the next node's start, and one more when the run being opened or
	 * closed has state 1.
	 */
	public final static void buildSegments() {
		int leftSide = 1;
		Road node = head;
		segmentCount = 0;
		segments = new int[16];
		while (node.next != null) {
			if (node.state != node.next.state) {
				segments[segmentCount] = node.next.pixelX - (leftSide != 0 ? 0 : leftCap.width);
				segments[segmentCount + 1] = node.next.pixelY + 1;
				int state = leftSide != 0 ? node.next.state : node.state;
				if (state == 1)
					segments[segmentCount + 1]++;
				segmentCount += 2;
				leftSide ^= 1;
			}
			node = node.next;
		}
	}

	/**
	 * Clamps level to the table's last entry, so later levels reuse it; for example,
	 * pick(holeCounts, 10) is 3.
	 */
	public static final int pick(int[] arr, int level) {
		return arr[Math.min(level, arr.length - 1)];
	}

	/**
	 * Maps a rise of 1 or more to a slopeSteps index from 1 to 8, choosing the largest step not
	 * above the rise; for example, 7 gives index 5 and step 6.
	 */
	public final byte slopeIndex(int dy) {
		if (dy < 2)
			return 1;
		if (dy < 3)
			return 2;
		if (dy < 4)
			return 3;
		if (dy < 6)
			return 4;
		if (dy < 8)
			return 5;
		if (dy < 12)
			return 6;
		if (dy < 18)
			return 7;
		return 8;
	}

	/**
	 * Lays out this node from (x, y), then recursively lays out every following node from this
	 * node's end, so the recursion is as deep as the nodes left. A road tile spans 12 pixels and
	 * ends at y minus slope, so slope 4 at (0,150) ends at (12,146). Finish nodes use xOffsets and
	 * yOffsets, and type 32 records the finish point. The last node's end x becomes totalLength.
	 */
	public final void place(int x, int y) {
		this.pixelX = x;
		this.pixelY = y;
		int py;
		if (type < 32) {
			py = y - this.slope;
			x += 12;
		} else {
			if (type == 32) {
				finishX = x + 5;
				finishY = y + 2;
			}
			x += xOffsets[type - 32];
			py = y + yOffsets[type - 32];
		}
		this.baseX = x;
		this.baseY = py;
		if (this.next == null)
			totalLength = this.baseX;
		else
			this.next.place(x, py);
	}

	/**
	 * Links a new node after node, or makes it head when node is null.
	 */
	public final static Road appendNode(Road node) {
		Road next = new Road();
		if (node == null)
			head = next;
		else {
			node.next = next;
			next.prev = node;
		}
		return next;
	}

	/**
	 * Draws this tile, then the rest of the list while this node's end lies left of the screen's
	 * right edge. A sloped tile uses the right sprite set when rising and the left one otherwise,
	 * drawn from its upper end. Below the tile, a column in the state colour runs to the screen
	 * bottom, starting 22 pixels under the lower end, or 5 pixels for holes. Of the finish nodes,
	 * only type 32 draws anything.
	 */
	public final void draw(Graphics g, int cameraX, int cameraY) {
		int topY;
		if (type < 32) {
			if (slope > 0) {
				if (cameraY + baseY < screenHeight)
					rightSprites[state].draw(g, type, pixelX, baseY);
				topY = pixelY;
			} else {
				if (cameraY + pixelY < screenHeight)
					leftSprites[state].draw(g, type, pixelX, pixelY);
				topY = baseY;
			}
			if (state == 2)
				topY += 5;
			else
				topY += 22;
			int rectHeight = screenHeight - (cameraY + topY);
			if (rectHeight > 0) {
				g.setColor(stateColors[state]);
				g.fillRect(pixelX, topY, 12, rectHeight);
			}
		} else if (type == 32) {
			finishSprite.draw(g, 0, pixelX, pixelY - 88);
			topY = pixelY + 21;
			int rectHeight = screenHeight - (cameraY + topY);
			if (rectHeight > 0) {
				g.setColor(7974253);
				g.fillRect(pixelX, topY, 13, rectHeight);
			}
		}
		if (next != null && cameraX + baseX < screenWidth)
			next.draw(g, cameraX, cameraY);
	}

	/**
	 * Draws frame 1 of the finish sprite when it is on screen, then a left and a right cap for
	 * each pair of run boundaries in segments.
	 */
	public final void drawFinish(Graphics g, int cameraX, int cameraY) {
		if (isVisible(finishX - 5, cameraX, finishSprite.width))
			finishSprite.draw(g, 1, finishX - 5, finishY - 88 - 2);
		for (int i = 0; i < segmentCount; i += 4) {
			drawCap(g, cameraX, cameraY, segments[i + 0], segments[i + 1], leftCap, true);
			drawCap(g, cameraX, cameraY, segments[i + 2], segments[i + 3], rightCap, false);
		}
	}

	/**
	 * Draws a piece at (x, y) with a green fill beneath it, then recurses with a post beside it: a
	 * left cap gets the right post on its right, a right cap gets the left post on its left, each
	 * raised 2 pixels into the piece above. The recursion ends once a piece's bottom reaches the
	 * screen's bottom edge; posts are stacked even when the cap itself is off screen horizontally.
	 */
	public final void drawCap(Graphics g, int cameraX, int cameraY, int x, int y, Sprite cap, boolean left) {
		int capBottom = y + cap.height;
		int rectHeight = screenHeight - (cameraY + capBottom);
		boolean visible = isVisible(x, cameraX, cap.width);
		if (visible && y + cameraY < screenHeight)
			cap.draw(g, 0, x, y);
		if (rectHeight > 0) {
			if (visible) {
				g.setColor(3039778);
				g.fillRect(x, capBottom, cap.width, rectHeight);
			}
			int postY = y + cap.height;
			int postX;
			Sprite post;
			if (left) {
				postX = x + cap.width;
				post = rightPost;
			} else {
				post = leftPost;
				postX = x - post.width;
			}
			drawCap(g, cameraX, cameraY, postX, postY - 2, post, left);
		}
	}

	/**
	 * True when the span x..x+width, shifted by cameraX, overlaps 0..screenWidth.
	 */
	public static final boolean isVisible(int x, int cameraX, int width) {
		return x + width + cameraX > 0 && x + cameraX < screenWidth;
	}

	/**
	 * idx is a cursor into an array of x,y pairs. It moves left while the previous hill lies right
	 * of the left margin, and right while the next hill starts before the right margin. Only the
	 * hill at the cursor is drawn, and the cursor is returned for the next call.
	 */
	public final int drawHill(Graphics g, int cameraX, int cameraY, int[] hills, int idx) {
		int start = 0 - cameraX;
		int halfWidth = hillSprite.width >> 1;
		while (idx > 0 && hills[idx - 2] > start - halfWidth)
			idx -= 2;
		while (hills[idx + 2] < start + screenWidth + halfWidth)
			idx += 2;
		int x = hills[idx] - halfWidth;
		int y = hills[idx + 1];
		if (isVisible(x, cameraX, hillSprite.width) && y + cameraY < screenHeight)
			hillSprite.draw(g, 0, x, y);
		return idx;
	}

	/**
	 * Clearing hillSprite makes the next Road constructor load every sprite again.
	 */
	public final static void unload() {
		Road.rightSprites = null;
		Road.leftSprites = null;
		finishSprite = null;
		hillSprite = null;
		leftCap = null;
		rightCap = null;
		rightPost = null;
		leftPost = null;
		head = null;
		segments = null;
		backHills = null;
		frontHills = null;
	}

	/**
	 * A rise of zero gives index 0, which means slope 0 and flat frame 7. Otherwise the sign of dy
	 * is kept and its size is rounded down to a slopeSteps value; for example, dy -5 gives slope
	 * -4 and frame 4.
	 */
	public final void setSlope(int dy) {
		byte idx = 0;
		this.slope = 0;
		if (dy > 0) {
			idx = slopeIndex(dy);
			this.slope = slopeSteps[idx];
		}
		if (dy < 0) {
			idx = slopeIndex(-dy);
			this.slope = (byte) -slopeSteps[idx];
		}
		this.type = tileCodes[idx];
	}
}
