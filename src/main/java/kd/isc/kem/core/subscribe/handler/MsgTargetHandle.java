package kd.isc.kem.core.subscribe.handler;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.core.type.TypeReference;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.isc.kem.common.exception.KemException;
import kd.isc.kem.common.util.JacksonUtil;

/**
 * A message target: sends title and content, with their #{$data.x} variables filled, through the
 * message centre on the target's channel. msg_user_type "0" sends to users (msg_user ids and the
 * ids the param_user parameters hold), "1" to outside receivers (the phone or email of each
 * msg_user_ext row and the values the param_user_ext parameters hold).
 */
public class MsgTargetHandle implements TargetHandle {
	private static final String ISC_KEM_FORMPLUGIN = "isc-kem-formplugin";

	@Override
	public Object handle(Map<String, Object> config, DynamicObject target, Map<String, Object> input) {
		Map<String, Object> vars = TargetHandle.vars(input);
		List<Object> receivers = new ArrayList<>();
		// String.valueOf lets both 1 and "1" select outside receivers. Any other value, or none,
		// sends to users.
		if ("1".equals(String.valueOf(config.get("msg_user_type")))) {
			Object ext = config.get("msg_user_ext");
			if (ext != null && !ext.toString().isBlank()) {
				for (Map<String, String> user : JacksonUtil.readValue(ext.toString(), new TypeReference<List<Map<String, String>>>() {
				})) {
					String phone = user.get("userphone");
					// The phone is used whenever it is set; the email only when the phone is
					// empty.
					receivers.add(phone == null || phone.isEmpty() ? user.get("useremail") : phone);
				}
			}
			addParams(receivers, config.get("param_user_ext"), vars);
		} else {
			// A msg_user that is not a collection adds no receivers.
			if (config.get("msg_user") instanceof Collection) {
				receivers.addAll((Collection<?>) config.get("msg_user"));
			}
			addParams(receivers, config.get("param_user"), vars);
		}
		// Checked before the message is built, so nothing is sent without receivers.
		if (receivers.isEmpty()) {
			throw new KemException((Throwable) null, ISC_KEM_FORMPLUGIN, "消息没有接收人。");
		}
		String title = KemScript.fill((String) config.get("msg_title"), vars);
		String content = KemScript.fill((String) config.get("msg_content"), vars);
		String channel = (String) config.get("msg_channel");
		Map<String, Object> message = new LinkedHashMap<>();
		message.put("channel", channel);
		message.put("title", title);
		message.put("content", content);
		message.put("receivers", receivers);
		// Recorded before sending, so the log shows the request even when sendMessage throws.
		input.put("request", message);
		return Map.of("messageId", MessageCenterServiceHelper.sendMessage(channel, title, content, receivers));
	}

	/** The values of comma-separated parameter paths such as $data.userId; a list adds each item. */
	private static void addParams(List<Object> receivers, Object params, Map<String, Object> vars) {
		if (params == null) {
			return;
		}
		// Only ASCII commas separate paths. Blank entries and paths that give null add nothing.
		for (String param : params.toString().split(",")) {
			Object value = param.isBlank() ? null : KemScript.path(param.trim(), vars);
			if (value instanceof Collection) {
				receivers.addAll((Collection<?>) value);
			} else if (value != null) {
				receivers.add(value);
			}
		}
	}
}
