// Stand-in for the host platform's database access: SQL with parameters on the store's tables (see Store).
package kd.bos.db;

import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;

public class DB {
	public static <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
		return Store.query(sql, params, handler);
	}

	public static int execute(DBRoute route, String sql, Object[] params) {
		return Store.execute(sql, params);
	}

	/** For tests: drops every stored row, loads the presets again and forgets the messages sent. */
	public static void reset() {
		Store.reset();
		MessageCenterServiceHelper.getSentMessages().clear();
	}
}
