// Stand-in for the host platform's database service: string ids from the id generator.
package kd.bos.servicehelper;

import kd.bos.id.ID;

public class DBServiceHelper {
	public static String[] genStringIds(String entityName, int count) {
		String[] ids = new String[count];
		for (int i = 0; i < count; i++) {
			ids[i] = String.valueOf(ID.genLongId());
		}
		return ids;
	}
}
