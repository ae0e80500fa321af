package kd.isc.kem.common.constants;

import kd.bos.db.DBRoute;

/**
 * Settings shared by the module.
 */
public class ConfigConstant {

	/**
	 * Route of the database that holds the module's runtime tables, such as t_kem_queue.
	 */
	public static final DBRoute DB_ROUTE = DBRoute.of("isc");

	/**
	 * Holds only constants, so no instance is ever made.
	 */
	private ConfigConstant() {
	}
}
