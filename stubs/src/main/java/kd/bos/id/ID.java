// Stand-in for the host platform's id generator: increasing longs, unique within the process.
package kd.bos.id;

import java.util.concurrent.atomic.AtomicLong;

public class ID {
	/** Starts above the ids preset rows are written with. */
	private static final AtomicLong NEXT = new AtomicLong(3_000_000_000_000_000_000L);

	public static long genLongId() {
		return NEXT.incrementAndGet();
	}
}
