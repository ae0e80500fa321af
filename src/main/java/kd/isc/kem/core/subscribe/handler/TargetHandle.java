package kd.isc.kem.core.subscribe.handler;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Delivers an event to one target of a subscription, by the number of the target's action type.
 */
public interface TargetHandle {
	/** Key of the event payload in a target's input. */
	String ORIGINAL_DATA = "originalData";
	/** Key of the event header in a target's input. */
	String EVENT = "event";

	/**
	 * @param config the target's actionconfig_tag
	 * @param target the subscription's target_entry row
	 * @param input  the attempt's input, holding originalData and event; the handler adds what it
	 *               sends, so that the log shows it
	 * @return what the target answered; a failure throws
	 */
	Object handle(Map<String, Object> config, DynamicObject target, Map<String, Object> input);

	/** The handler of a built-in action type; null for any other. */
	static TargetHandle getTargetHandle(String number) {
		// A null number is treated like an unknown type.
		if (number == null) {
			return null;
		}
		switch (number) {
			case "restapi":
				// Each call returns a new handler.
				return new RestApiTargetHandle();
			case "webhook":
				return new WebHookTargetHandle();
			case "script":
				return new ScriptTargetHandle();
			case "msg":
				return new MsgTargetHandle();
			case "iscsf":
			case "pbc":
				// One class serves both types; the number decides which path it takes.
				return new ServiceFlowTargetHandle(number);
			default:
				return null;
		}
	}

	/** The script variables of an input: $data the payload, $event the header. */
	static Map<String, Object> vars(Map<String, Object> input) {
		// A new map on each call, so variables a handler adds, such as $body, never reach another
		// target.
		Map<String, Object> vars = new HashMap<>();
		vars.put("$data", input.get(ORIGINAL_DATA));
		vars.put("$event", input.get(EVENT));
		return vars;
	}
}
