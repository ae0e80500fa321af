package kd.isc.kem.core.subscribe.handler;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * A script target: runs the target's script with $data and $event; its last value is the output.
 */
public class ScriptTargetHandle implements TargetHandle {
	@Override
	public Object handle(Map<String, Object> config, DynamicObject target, Map<String, Object> input) {
		Object script = config.get("script");
		// The script's last value, converted by toJava, is the output. A target without a script
		// gives null.
		return script == null ? null : KemScript.eval(script.toString(), TargetHandle.vars(input));
	}
}
