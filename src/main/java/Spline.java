/**
 * Natural cubic spline through the added points, using 16 fraction bits throughout.
 */
public final class Spline {
	public int[] points;
	public int count;
	public long[] xCoeffs;
	public long[] yCoeffs;

	/**
	 * Computes natural cubic spline coefficients for the given control values.
	 *
	 * @param segments the number of spline segments
	 * @param values   the control point values
	 * @return packed coefficient array
	 */
	public final long[] computeCoeffs(int segments, int[] values) {
		// A tridiagonal solve for the slope at each point: forward sweep into coeffs and tangents,
		// then back substitution into m. It needs at least two values, each within ±32767, because
		// values[i] << 16 happens in int.
		long[] coeffs = new long[segments + 1];
		long[] tangents = new long[segments + 1];
		long[] m = new long[segments + 1];
		long scale = 1L << 32;
		// 0.5, from the natural end row 2, 1.
		coeffs[0] = 1 << 15;
		for (int i = 1; i < segments; i++)
			coeffs[i] = scale / ((4 << 16) - coeffs[i - 1]);
		coeffs[segments] = scale / ((2 << 16) - coeffs[segments - 1]);
		tangents[0] = (3 * (values[1] - values[0])) * coeffs[0];
		for (int i = 1; i < segments; i++)
			tangents[i] = ((3 * ((long) (values[i + 1] - values[i - 1]) << 16) - tangents[i - 1]) * coeffs[i]) >> 16;
		tangents[segments] = ((3 * ((long) (values[segments] - values[segments - 1]) << 16) - tangents[segments - 1]) * coeffs[segments]) >> 16;
		m[segments] = tangents[segments];
		for (int i = segments - 1; i >= 0; i--)
			m[i] = tangents[i] - ((coeffs[i] * m[i + 1]) >> 16);
		// Four coefficients per segment: value, slope and two higher terms, which sum to the next
		// value.
		long[] coeffsOut = new long[segments << 2];
		int idx = 0;
		for (int i = 0; i < segments; i++) {
			coeffsOut[idx++] = values[i] << 16;
			coeffsOut[idx++] = m[i];
			coeffsOut[idx++] = (3 * (long) (values[i + 1] - values[i]) << 16) - (2 * m[i]) - m[i + 1];
			coeffsOut[idx++] = (2 * (long) (values[i] - values[i + 1]) << 16) + m[i] + m[i + 1];
		}
		return coeffsOut;
	}

	/**
	 * Recomputes the x and y spline coefficients from the current control points.
	 */
	public final void computeCurves() {
		int[] xs = new int[count >> 1];
		int[] ys = new int[count >> 1];
		for (int i = 0; i < count; i += 2) {
			xs[i >> 1] = points[i];
			ys[i >> 1] = points[i + 1];
		}
		xCoeffs = computeCoeffs(xs.length - 1, xs);
		yCoeffs = computeCoeffs(ys.length - 1, ys);
	}

	/**
	 * Evaluates a Hermite spline at parameter t within the given coefficient
	 * array.
	 *
	 * @param coeffs the packed coefficient array
	 * @param seg    the spline segment index
	 * @param t      the sub-segment parameter
	 * @return the evaluated value
	 */
	public final int evaluate(long[] coeffs, int seg, long t) {
		int idx = seg << 2;
		long a = coeffs[idx++];
		long b = coeffs[idx++];
		long c = coeffs[idx++];
		long d = coeffs[idx++];
		// Horner form. t runs from 0 to 65536, giving values[seg] at 0 and values[seg + 1] at
		// 65536.
		return (int) ((((((((d * t) >> 16) + c) * t) >> 16) + b) * t >> 16) + a >> 16);
	}

	public Spline(int pointCount) {
		points = new int[pointCount << 1];
		count = 0;
	}

	/**
	 * count counts ints, two per point. Points beyond capacity are dropped.
	 */
	public final void addPoint(int x, int y) {
		if (count < points.length) {
			points[count++] = x;
			points[count++] = y;
		}
	}
}
