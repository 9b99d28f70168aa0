/*
 * Moves a car over the road in 20-bit fixed point, where 1048576 is 1.0, and draws it. update
 * turns velocity into one step of motion. Up to ten times it finds the earliest road segment that
 * motion crosses and hands it to bounceOff, which stops the car at the hit, reflects and damps the
 * rest of the motion and shrinks stepFraction. The fields curX, curY, deltaX, deltaY, hitSegment
 * and stepFraction carry that state between the two methods. update then rebuilds velocity from
 * what remains, damps it, adds a constant downward pull and draws the car; reset brings the car
 * back when it leaves either end of the road.
 */
import javax.microedition.lcdui.Graphics;

public class Car {
	/**
	 * Velocity per 1.0 of SUB_DELTA; update multiplies it by SUB_DELTA to get one step's motion.
	 */
	public long velocityX;
	public long velocityY;
	/**
	 * Earliest crossing found in the current pass, as a fraction of the step; it starts at 2.0 so
	 * that any crossing in 0..1.0 beats it.
	 */
	public long bestTime;
	/**
	 * SUB_DELTA summed while the car's whole-pixel position stays the same; update returns true
	 * once this exceeds 209715, about 0.2 in this fixed point.
	 */
	public long stillTime;
	/**
	 * Share of the frame's step not yet used up by bounces; 1048576 means the whole step.
	 */
	public long stepFraction;
	/**
	 * Motion still to apply from curX, curY in the current collision pass.
	 */
	public long deltaX;
	public long deltaY;
	public long curX;
	public long curY;
	public Sprite carSprite = Sprite.load("/k25.hex");
	/**
	 * Segment bounced off in the previous pass, skipped in the next pass so the car is not caught
	 * again on the line it just left.
	 */
	public Road hitSegment;
	public int lastTileX;
	public int lastTileY;
	public Road nearest;
	public boolean forward;
	/**
	 * Search hint handed back to GameScreen.findSegment on every pass; reset clears it.
	 */
	public Road firstSegment;
	/**
	 * Car position; the bits above the lowest 20 are the pixel.
	 */
	public long carX;
	public long carY;

	/**
	 * Integer square root by the binary digit method: each block tries one root bit, with trial
	 * values from 2^30 down to 2^0, and subtracts it from the remainder when it fits. Inputs above
	 * 2^32 are first divided by 4 per round, and each round is paid back by one doubling in the
	 * final shift, so large inputs lose their lowest root bits. Example: isqrt(100) gives 10.
	 */
	public final static long isqrt(long n) {
		long g = 0; // root, built bit by bit
		long shift = 0; // halvings of the root owed for scaling n down
		while (n > 1L << 32) {
			n = n >> 2;
			shift++;
		}
		long di = n; // remainder
		long b; // trial value
		b = g + (1 << 30);
		g = g >> 1;
		if (b <= di) {
			di -= b;
			g |= 1 << 30;
		}
		b = g + (1 << 28);
		g = g >> 1;
		if (b <= di) {
			di -= b;
			g |= 1 << 28;
		}
		b = g + (1 << 26);
		g = g >> 1;
		if (b <= di) {
			di -= b;
			g |= 1 << 26;
		}
		b = g + (1 << 24);
		g = g >> 1;
		if (b <= di) {
			di -= b;
			g |= 1 << 24;
		}
		b = g + (1 << 22);
		g = g >> 1;
		if (b <= di) {
			di -= b;
			g |= 1 << 22;
		}
		b = g + (1 << 20);
		g = g >> 1;
		if (b <= di) {
			di -= b;
			g |= 1 << 20;
		}
		b = g + (1 << 18);
		g = g >> 1;
		if (b <= di) {
			di -= b;
			g |= 1 << 18;
		}
		b = g + (1 << 16);
		g = g >> 1;
		if (b <= di) {
			di -= b;
			g |= 1 << 16;
		}
		b = g + (1 << 14);
		g = g >> 1;
		if (b <= di) {
			di -= b;
			g |= 1 << 14;
		}
		b = g + (1 << 12);
		g = g >> 1;
		if (b <= di) {
			di -= b;
			g |= 1 << 12;
		}
		b = g + (1 << 10);
		g = g >> 1;
		if (b <= di) {
			di -= b;
			g |= 1 << 10;
		}
		b = g + (1 << 8);
		g = g >> 1;
		if (b <= di) {
			di -= b;
			g |= 1 << 8;
		}
		b = g + (1 << 6);
		g = g >> 1;
		if (b <= di) {
			di -= b;
			g |= 1 << 6;
		}
		b = g + (1 << 4);
		g = g >> 1;
		if (b <= di) {
			di -= b;
			g |= 1 << 4;
		}
		b = g + (1 << 2);
		g = g >> 1;
		if (b <= di) {
			di -= b;
			g |= 1 << 2;
		}
		b = g + (1 << 0);
		g = g >> 1;
		if (b <= di) {
			di -= b;
			g |= 1 << 0;
		}
		return g << (int) shift;
	}

	/**
	 * Puts the car at fraction t20 of its step, where it meets segment r. It mirrors the unused
	 * motion about the segment's direction, then scales that motion by how closely it follows the
	 * segment and by r.state. update supplies t20 from its crossing test.
	 */
	public final void bounceOff(Graphics g, Road r, long t20) {
		long sx20 = (long) r.pixelX << 20;
		long sy20 = (long) r.pixelY << 20;
		long bx20 = (long) r.baseX << 20;
		long by20 = (long) r.baseY << 20;
		long segDx = sx20 - bx20;
		long segDy = sy20 - by20;
		long carXTarget = this.curX + this.deltaX;
		long carYTarget = this.curY + this.deltaY;
		long carXFrame = this.curX;
		long carYFrame = this.curY;
		carXFrame += ((carXTarget - this.curX) * t20) >> 20;
		carYFrame += ((carYTarget - this.curY) * t20) >> 20;
		// The squared length carries 40 fractional bits; shifting by 20 before the root and by 10
		// after it keeps 20. Example: a 3 by 4 pixel segment puts 25<<20 under the root, gets
		// 5<<10 back and ends with len 5<<20.
		long len = isqrt((segDx * segDx + segDy * segDy) >> 20) << 10;
		if (len == 0)
			len = 1;
		// Projects the unused motion, target minus hit point, onto the segment; underDot divided
		// by overDot is the projection factor in fixed point.
		long underDot = (segDx * (carXTarget - carXFrame) >> 20) + (segDy * (carYTarget - carYFrame) >> 20);
		long overDot = ((segDx * segDx) >> 20) + ((segDy * segDy) >> 20);
		if (overDot == 0)
			overDot = 1;
		long toTangent = (underDot << 20) / overDot;
		long closestX = carXFrame + ((segDx * toTangent) >> 20);
		long closestY = carYFrame + ((segDy * toTangent) >> 20);
		// Mirrors the target across the line through the hit point along the segment; the closest
		// point on that line is the midpoint of the target and its mirror image.
		long mx20 = (closestX << 1) - carXTarget;
		long my20 = (closestY << 1) - carYTarget;
		// The step restarts at the hit point, with the mirrored remainder as its motion.
		this.curX = carXFrame;
		this.curY = carYFrame;
		this.deltaX = mx20 - carXFrame;
		this.deltaY = my20 - carYFrame;
		long unitDx20 = (segDx << 20) / len;
		long unitDy20 = (segDy << 20) / len;
		long lenInstant20 = isqrt((this.deltaX * this.deltaX + this.deltaY * this.deltaY) >> 20) << 10;
		if (lenInstant20 == 0)
			lenInstant20 = 1;
		long unitDxInstant = (this.deltaX << 20) / lenInstant20;
		long unitDyInstant = (this.deltaY << 20) / lenInstant20;
		// Absolute cosine between the segment and the new motion, capped at 1.0, so motion along
		// the surface keeps more speed than motion straight away from it.
		long fractionAligned = Math.abs((unitDx20 * unitDxInstant + unitDy20 * unitDyInstant) >> 20);
		fractionAligned = Math.min(fractionAligned, 1048576);
		// State 0 keeps about 0.9 of the alignment, state 1 adds a floor of about 0.06 to that,
		// and state 2 keeps about 0.4; the added 1 keeps the factor at least 1. Any other state
		// leaves the raw alignment.
		switch (r.state) {
			case 0:
				fractionAligned = 1 + ((Math.abs(fractionAligned) * 943718) >> 20);
				break;
			case 1:
				fractionAligned = 62915 + ((Math.abs(fractionAligned) * 943718) >> 20);
				break;
			case 2:
				fractionAligned = 1 + ((Math.abs(fractionAligned) * 419430) >> 20);
				break;
		}
		this.deltaX = (this.deltaX * fractionAligned) >> 20;
		this.deltaY = (this.deltaY * fractionAligned) >> 20;
		// Only the part of the step after the hit remains; for example, a hit at t20 = 524288
		// halves stepFraction.
		this.stepFraction = ((this.stepFraction * (1048576 - t20)) >> 20);
	}

	/**
	 * Drops the car at rest, facing forward, 100 pixels above the road and 160 pixels in from the
	 * start when start is true, or from the road's end otherwise.
	 */
	public final void reset(boolean start) {
		long restartX = start ? 160 : Road.totalLength - 160;
		Road r = GameScreen.findSegment((int) restartX, null);
		this.carX = restartX << 20;
		this.carY = (r.pixelY - 100) << 20;
		this.velocityX = 0;
		this.velocityY = 0;
		this.forward = true;
		this.firstSegment = null;
	}

	/**
	 * Advances the car by one step of SUB_DELTA, resolves up to ten bounces and draws the car; it
	 * returns true once the car has stayed on one pixel for long enough.
	 */
	public final boolean update(Graphics g, int cameraX, int cameraY, long SUB_DELTA) {
		int passes = 0;
		boolean anyHit = false;
		this.stepFraction = 1048576;
		this.curX = this.carX;
		this.curY = this.carY;
		this.deltaX = (this.velocityX * SUB_DELTA) >> 20;
		this.deltaY = (this.velocityY * SUB_DELTA) >> 20;
		this.hitSegment = null;
		do {
			this.nearest = null;
			this.bestTime = 1048576 * 2;
			// Box around the motion, widened by one pixel on each side, used to reject segments
			// cheaply.
			long minX20 = (this.deltaX < 0 ? this.curX + this.deltaX : this.curX) - 1048576;
			long maxX20 = (this.deltaX < 0 ? this.curX : this.curX + this.deltaX) + 1048576;
			long minY20 = (this.deltaY < 0 ? this.curY + this.deltaY : this.curY) - 1048576;
			long maxY20 = (this.deltaY < 0 ? this.curY : this.curY + this.deltaY) + 1048576;
			// Segments are scanned from 20 pixels left of the box until one starts 20 pixels past
			// its right edge.
			this.firstSegment = GameScreen.findSegment((int) (minX20 >> 20) - 20, this.firstSegment);
			long dy;
			for (Road seg = this.firstSegment; seg != null && seg.pixelX < (int) (maxX20 >> 20) + 20; seg = seg.next) {
				long sx20 = (long) seg.pixelX << 20;
				long sy20 = (long) seg.pixelY << 20;
				long bx20 = (long) seg.baseX << 20;
				long by20 = (long) seg.baseY << 20;
				long dx = sx20 - bx20;
				dy = sy20 - by20;
				long minSegY20;
				long maxSegY20;
				if (dy < 0) {
					minSegY20 = sy20;
					maxSegY20 = by20;
				} else {
					minSegY20 = by20;
					maxSegY20 = sy20;
				}
				if (this.hitSegment != seg && minX20 <= bx20 && maxX20 >= sx20 && minY20 <= maxSegY20 && maxY20 >= minSegY20) {
					// Solves cur + t*delta = s + u*(s - base) with cross products. This first
					// ratio is u, which must lie in -1..0 for the crossing to fall between the
					// pixel point and the base point.
					long segX = this.curX - sx20;
					long segY = this.curY - sy20;
					long a = ((-segX * this.deltaY) + (segY * this.deltaX)) >> 20;
					long b = ((-dx * this.deltaY) + (dy * this.deltaX)) >> 20;
					if (b == 0)
						b = 1;
					long nearestLine = (a << 20) / b;
					if (nearestLine >= -1048576 && nearestLine <= 0) {
						// The second ratio is t, the fraction of the step at which the crossing
						// happens, and it must lie within 0..1.0.
						a = ((segX * dy) - (segY * dx)) >> 20;
						b = ((-this.deltaX * dy) + (this.deltaY * dx)) >> 20;
						if (b == 0)
							b = 1;
						nearestLine = (a << 20) / b;
						// The sign test accepts crossings from one side of the segment only;
						// motion in the other direction is ignored.
						if (nearestLine >= 0 && nearestLine <= 1048576 && ((-this.deltaX * dy) + (this.deltaY * dx)) <= 0) {
							if (nearestLine < this.bestTime) {
								this.bestTime = nearestLine;
								this.nearest = seg;
							}
						}
					}
				}
			}
			if (this.nearest != null) {
				bounceOff(g, this.nearest, this.bestTime);
				this.hitSegment = this.nearest;
				anyHit = true;
			}
			passes++;
		} while (this.nearest != null && passes < 10);
		if (anyHit) {
			this.carX = this.curX + this.deltaX;
			this.carY = this.curY + this.deltaY;
			// A hit at the very end of the step leaves stepFraction at 0, which would break the
			// division below.
			if (this.stepFraction == 0)
				this.stepFraction = 1;
			// After bounces, delta covers only the fraction stepFraction of the step. Dividing by it
			// and by SUB_DELTA restores a per-unit velocity.
			this.velocityX = (((this.deltaX << 20) / this.stepFraction) << 20) / SUB_DELTA;
			this.velocityY = (((this.deltaY << 20) / this.stepFraction) << 20) / SUB_DELTA;
		} else {
			this.carX += this.deltaX;
			this.carY += this.deltaY;
		}
		// Drag multiplies velocity by 1 - 52428*SUB_DELTA, about 5% less per 1.0 of SUB_DELTA;
		// then 200 per unit is added downward.
		long travel = 52428 * SUB_DELTA;
		travel >>= 20;
		travel = 1048576 - travel;
		this.velocityX = (this.velocityX * travel) >> 20;
		this.velocityY = (this.velocityY * travel) >> 20;
		this.velocityY = this.velocityY + (200 * SUB_DELTA);
		int appliedCarX = (int) (this.carX >> 20);
		int appliedCarY = (int) (this.carY >> 20);
		// Leaving past the left edge restarts the car at the start, and leaving past totalLength
		// restarts it at the end.
		if (appliedCarX < 0)
			reset(true);
		if (appliedCarX >= Road.totalLength)
			reset(false);
		// The sprite is drawn 2 pixels up and left of the position, shifted by the camera.
		this.carSprite.draw(g, 0, appliedCarX + cameraX - 2, appliedCarY + cameraY - 2);
		this.forward = appliedCarX < Road.finishX;
		if (appliedCarX == this.lastTileX && appliedCarY == this.lastTileY) {
			this.stillTime += SUB_DELTA;
		} else {
			this.stillTime = 0;
			this.lastTileX = appliedCarX;
			this.lastTileY = appliedCarY;
		}
		return this.stillTime > 209715L;
	}

	/**
	 * Sets velocity to 600 times the given direction, with x mirrored once the car is past the
	 * finish.
	 */
	public final void setVelocity(long dx, long dy) {
		this.velocityX = 600 * dx;
		this.velocityY = 600 * dy;
		if (!this.forward)
			this.velocityX = 0 - this.velocityX;
	}
}
