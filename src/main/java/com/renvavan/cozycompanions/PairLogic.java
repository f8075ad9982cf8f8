/*
 * Computes positions for two boxes inside a room rectangle, each box given by x, y, width and
 * height and aligned on its bottom edge, with every result clamped to stay inside.
 */
package com.renvavan.cozycompanions;

/** Pure room-pair geometry. */
final class PairLogic {
	/**
	 * A non-finite value returns low. If high is below low, the result is low.
	 */
	static double clamp(double value, double low, double high) {
		if (!Double.isFinite(value))
			return low;
		return Math.max(low, Math.min(Math.max(low, high), value));
	}

	/** Returns leftX,leftY,rightX,rightY for a close, readable meeting. */
	static double[] meeting(double minX, double minY, double maxX, double maxY, double ax, double ay, double aw,
			double ah, double bx, double by, double bw, double bh, boolean romantic) {
		double widest = Math.max(aw, bw);
		double aw2 = aw / 2;
		double bw2 = bw / 2;
		// The gap between the two centers is 0.44 or 0.72 of the wider width. With both widths 100
		// in romantic mode, half is 22, so the boxes overlap by 56.
		double half = widest * (romantic ? .22 : .36);
		double center = clamp((ax + aw2 + bx + bw2) / 2, minX + half + aw2, maxX - half - bw2);
		double y = clamp((ay + ah + by + bh) / 2, minY + Math.max(ah, bh), maxY);
		return new double[] {clamp(center - half - aw2, minX, maxX - aw), clamp(y - ah, minY, maxY - ah),
				clamp(center + half - bw2, minX, maxX - bw), clamp(y - bh, minY, maxY - bh)};
	}

	static double[] follow(double minX, double minY, double maxX, double maxY, double ax, double ay, double aw,
			double ah, int direction, double bw, double bh) {
		// With aw and bw of 50, near is 48. An owner at x 100 facing right has its center at 125,
		// which puts the follower at 52.
		double near = (aw + bw) * .48;
		double owner = ax + aw / 2;
		// Trail behind the owner, or switch to the other side when that leaves the room.
		double x = owner - (direction >= 0 ? 1 : -1) * near - bw / 2;
		if (x < minX || x > maxX - bw)
			x = owner + (direction >= 0 ? 1 : -1) * near - bw / 2;
		return new double[] {clamp(x, minX, maxX - bw), clamp(ay + ah - bh, minY, maxY - bh)};
	}

	/**
	 * Rises with gap up to 1 at gap 1.2, then falls as gap approaches readable. For example, gap
	 * 0.6 with readable 2 gives min(0.5, 1.4), which is 0.5.
	 */
	static double hugAmount(double gap, double readable) {
		return clamp(Math.min(gap / 1.2, readable - gap), 0, 1);
	}

	/**
	 * A tier of 0 or above count disables the skip. For example, current 2, tier 3 and count 5
	 * return 4.
	 */
	static int nextMoment(int current, int intimateTier, int count) {
		int next = current + 1;
		// Skip one moment once a tier within the count has been reached.
		if (intimateTier >= 1 && intimateTier <= count && next >= intimateTier)
			next = current + 2;
		return next;
	}
}
