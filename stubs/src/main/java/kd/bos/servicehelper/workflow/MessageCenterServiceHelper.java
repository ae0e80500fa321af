// Stand-in for the host platform's message centre: its channels, and a send that delivers nothing and
// returns a new message id.
package kd.bos.servicehelper.workflow;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.id.ID;

public class MessageCenterServiceHelper {
	/** The enabled channels: key to shown name. */
	public static Map<String, Object> getEnableChannel() {
		Map<String, Object> channels = new LinkedHashMap<>();
		channels.put("sysnotice", new OrmLocaleValue("系统通知"));
		channels.put("email", new OrmLocaleValue("邮件"));
		channels.put("sms", new OrmLocaleValue("短信"));
		return channels;
	}

	/** Sends a message (here it goes nowhere); returns its id. */
	public static long sendMessage(String channel, String title, String content, List<Object> userIds) {
		return ID.genLongId();
	}
}
