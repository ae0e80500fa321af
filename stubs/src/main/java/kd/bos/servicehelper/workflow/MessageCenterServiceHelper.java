// Stand-in for the host platform's message centre: its channels, and the messages sent, kept in a list the
// console prints.
package kd.bos.servicehelper.workflow;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.id.ID;

public class MessageCenterServiceHelper {
	/** One message sent: channel key, title, content and the receivers' user ids. */
	public record SentMessage(long id, String channel, String title, String content, List<Object> userIds, Date sendTime) {
	}

	private static final List<SentMessage> SENT = Collections.synchronizedList(new ArrayList<>());

	/** The enabled channels: key to shown name. */
	public static Map<String, Object> getEnableChannel() {
		Map<String, Object> channels = new LinkedHashMap<>();
		channels.put("sysnotice", new OrmLocaleValue("系统通知"));
		channels.put("email", new OrmLocaleValue("邮件"));
		channels.put("sms", new OrmLocaleValue("短信"));
		return channels;
	}

	/** Sends (keeps) a message; returns its id. */
	public static long sendMessage(String channel, String title, String content, List<Object> userIds) {
		SentMessage message = new SentMessage(ID.genLongId(), channel, title, content, new ArrayList<>(userIds), new Date());
		SENT.add(message);
		return message.id();
	}

	/** The messages sent since the start or the last DB.reset(), oldest first. */
	public static List<SentMessage> getSentMessages() {
		return SENT;
	}
}
