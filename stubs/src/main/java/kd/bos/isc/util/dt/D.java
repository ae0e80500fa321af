// Stand-in for the integration platform's utility: value conversions, as kd.isc.iscb.util.dt.D.
package kd.bos.isc.util.dt;

public final class D {
	private D() {
	}

	/** null stays null, anything else is its toString(). */
	public static String s(Object o) {
		return kd.isc.iscb.util.dt.D.s(o);
	}
}
