// Stand-in for the integration platform's utility: null-tolerant value conversions.
package kd.isc.iscb.util.dt;

import java.math.BigDecimal;

public final class D {
	private D() {
	}

	/** null stays null, anything else is its toString(). */
	public static String s(Object o) {
		return o == null ? null : o.toString();
	}

	/** null or blank gives 0; numbers and numeric text are converted. */
	public static long l(Object o) {
		if (o instanceof Number) {
			return ((Number) o).longValue();
		}
		String s = o == null ? "" : o.toString().trim();
		return s.isEmpty() ? 0L : new BigDecimal(s).longValue();
	}

	/** null or blank gives 0; numbers and numeric text are converted. */
	public static int i(Object o) {
		return (int) l(o);
	}
}
