// Stand-in for the host platform's database access: SQL with parameters on the store's tables (see Store).
package kd.bos.db;

public class DB {
	/**
	 * The route is ignored here; every query runs on the Store's one database, unlike the
	 * platform, where the route picks the database.
	 */
	public static <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
		return Store.query(sql, params, handler);
	}

	/** For tests: drops every stored row and loads the presets again. */
	public static void reset() {
		Store.reset();
	}
}
