/*
 * Keeps a lazily created singleton that maps counter names to Long totals. Both decrement and
 * report go through the synchronized increment.
 */
package unnamed;

import java.util.Hashtable;

/**
 * Named counters of running threads and errors. Nothing reads them back.
 */
public final class Bootstrap {
	private static Bootstrap instance;
	private final Hashtable counters = new Hashtable();

	public static synchronized void init() {
		if (instance == null) {
			instance = new Bootstrap();
		}
	}

	public static Bootstrap getInstance() {
		init();
		return instance;
	}

	public synchronized void increment(String name, long by) {
		Long v = (Long) this.counters.get(name);
		// A name not seen before counts from 0, so its first call stores "by" itself.
		this.counters.put(name, new Long((v == null ? 0L : v.longValue()) + by));
	}

	public void decrement(String name, long by) {
		increment(name, -by);
	}

	public void report(String name, long by) {
		increment(name, by);
	}
}
