package kd.isc.kem.core.subscribe.handler;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.script.Bindings;
import javax.script.ScriptEngine;
import javax.script.ScriptException;

import org.openjdk.nashorn.api.scripting.NashornScriptEngineFactory;
import org.openjdk.nashorn.api.scripting.ScriptObjectMirror;

import kd.isc.kem.common.exception.KemException;

/**
 * Scripts and parameter values of targets. Variables such as {@code $data} (the event payload) and
 * {@code $event} (the event header) are passed by name. A value is written as the value editor
 * leaves it: {@code "text"} a literal, {@code #{$data.x}} a variable, {@code <%expr%>} a script.
 */
public final class KemScript {
	private static final String ISC_KEM_FORMPLUGIN = "isc-kem-formplugin";
	private static final Pattern VARIABLE = Pattern.compile("#\\{([^}]+)}");

	private static ScriptEngine engine;

	private KemScript() {
	}

	/** Runs the script with vars as its variables; its last value as plain Java maps and lists. */
	public static synchronized Object eval(String script, Map<String, Object> vars) {
		// The engine is made once and shared. synchronized makes its creation and every evaluation
		// run one at a time.
		if (engine == null) {
			engine = new NashornScriptEngineFactory().getScriptEngine();
		}
		// Each call gets new bindings that hold only vars.
		Bindings bindings = engine.createBindings();
		bindings.putAll(vars);
		try {
			return toJava(engine.eval(script, bindings));
		} catch (ScriptException e) {
			throw new KemException(e, ISC_KEM_FORMPLUGIN, "脚本执行失败：{0}", e.getMessage());
		}
	}

	/** The value of a formatted parameter value; null for an empty one. */
	public static Object value(String value, Map<String, Object> vars) {
		if (value == null || value.isEmpty()) {
			return null;
		}
		if (isScript(value)) {
			// isScript requires at least 4 characters, so this substring cannot have a negative
			// length.
			return eval(value.substring(2, value.length() - 2), vars);
		}
		if (isVariable(value)) {
			return path(value.substring(2, value.length() - 1).trim(), vars);
		}
		return literalText(value);
	}

	/** The text of a literal value (without its quotes), or null for a variable or script. */
	public static String literalText(String value) {
		if (value == null || isScript(value) || isVariable(value)) {
			return null;
		}
		// Requires at least 2 characters, so a lone " is kept as the text itself.
		if (value.length() >= 2 && value.startsWith("\"") && value.endsWith("\"")) {
			return value.substring(1, value.length() - 1);
		}
		return value;
	}

	/** Whether a formatted value is a script, <%expr%>. */
	public static boolean isScript(String value) {
		return value.length() >= 4 && value.startsWith("<%") && value.endsWith("%>");
	}

	/** Whether a formatted value is a variable, #{$data.x}. */
	public static boolean isVariable(String value) {
		return value.length() >= 3 && value.startsWith("#{") && value.endsWith("}");
	}

	/** The text with each #{$data.x} replaced by that variable's value. */
	public static String fill(String text, Map<String, Object> vars) {
		if (text == null) {
			return null;
		}
		Matcher m = VARIABLE.matcher(text);
		StringBuilder out = new StringBuilder();
		while (m.find()) {
			Object v = path(m.group(1).trim(), vars);
			// quoteReplacement makes $ and \ in the value count literally. A missing value becomes
			// an empty string.
			m.appendReplacement(out, Matcher.quoteReplacement(v == null ? "" : v.toString()));
		}
		return m.appendTail(out).toString();
	}

	/** The value at a dotted path such as $data.order.no; null where a step is missing. */
	public static Object path(String path, Map<String, Object> vars) {
		Object v = vars;
		// The first step is looked up in vars itself, so it is the variable name, e.g. $data. A
		// key that contains a dot cannot be reached.
		for (String step : path.split("\\.")) {
			// A list or any other non-map step gives null. List indexes are not followed.
			if (!(v instanceof Map)) {
				return null;
			}
			v = ((Map<?, ?>) v).get(step);
		}
		return v;
	}

	/** Script objects as LinkedHashMap and ArrayList, undefined as null, all the way down. */
	public static Object toJava(Object o) {
		if (o instanceof ScriptObjectMirror) {
			ScriptObjectMirror mirror = (ScriptObjectMirror) o;
			// A ScriptObjectMirror is also a Map, so arrays must be caught here; otherwise they
			// would become maps keyed by index. Functions give null.
			if (mirror.isArray()) {
				List<Object> list = new ArrayList<>();
				for (Object e : mirror.values()) {
					list.add(toJava(e));
				}
				return list;
			}
			if (mirror.isFunction()) {
				return null;
			}
		}
		if (o instanceof Map) {
			Map<String, Object> map = new LinkedHashMap<>();
			((Map<?, ?>) o).forEach((k, v) -> map.put(String.valueOf(k), toJava(v)));
			return map;
		}
		if (o instanceof List) {
			List<Object> list = new ArrayList<>();
			((List<?>) o).forEach(e -> list.add(toJava(e)));
			return list;
		}
		// Below 1e15 a whole double converts to long exactly: 3.0 gives 3L, while 2.5 stays a
		// Double. NaN and Infinity fail this test and stay Double.
		if (o instanceof Double && (Double) o == Math.rint((Double) o) && Math.abs((Double) o) < 1e15) {
			// Script numbers have no integer type; whole ones come back as Long.
			return ((Double) o).longValue();
		}
		return ScriptObjectMirror.isUndefined(o) ? null : o;
	}
}
