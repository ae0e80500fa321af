package kd.isc.kem.core.subscribe.definition;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.isc.kem.common.exception.KemException;
import kd.isc.kem.core.subscribe.handler.KemScript;

/**
 * The condition rows of a subscription as one JavaScript expression, and its evaluation.
 * <p>
 * A row compares {@code paraname}, a variable path such as {@code $data.order.no} or
 * {@code $event.name}, by {@code condtype} with {@code paravalue}. The value is written as the
 * value editor leaves it: {@code "text"} a literal (numbers, true and false stay unquoted),
 * {@code #{$data.x}} another variable, {@code <%expr%>} a script expression. Each row becomes one
 * parenthesised term; a path through a missing object counts as null instead of failing, e.g.
 * {@code ($data.order != null && $data.order.no == "A1")}. Rows without paraname or condtype are
 * left out; no rows give {@code true}.
 */
public final class FilterDefinition {
	private static final String ISC_KEM_FORMPLUGIN = "isc-kem-formplugin";
	/**
	 * A path step matching this is written with a dot; any other step, such as order-no or 1st, is
	 * put in brackets as a JSON string.
	 */
	private static final Pattern IDENTIFIER = Pattern.compile("[\\p{L}_$][\\p{L}\\p{N}_$]*");
	/**
	 * Only plain decimals stay unquoted, e.g. 12 or -3.5. Values such as 012, +1 or 1e3 become
	 * strings.
	 */
	private static final Pattern NUMBER = Pattern.compile("-?(0|[1-9]\\d*)(\\.\\d+)?");

	private FilterDefinition() {
	}

	/**
	 * @param rows        the subcond_entry rows
	 * @param all         true when every row must hold (&&), false when one is enough (||)
	 * @param matchScript the subscription's own match script, which must hold as well; null for none
	 */
	public static String buildRuleScript(DynamicObjectCollection rows, boolean all, String matchScript) {
		List<String> terms = new ArrayList<>();
		for (DynamicObject row : rows) {
			String name = row.getString("paraname");
			String type = row.getString("condtype");
			if (name != null && !name.isBlank() && type != null && !type.isBlank()) {
				terms.add(term(name.trim(), type, row.getString("paravalue")));
			}
		}
		// Every term carries its own parentheses, so joining them with one operator cannot mix the
		// precedence of one row with the next.
		String script = terms.isEmpty() ? "true" : String.join(all ? " && " : " || ", terms);
		if (matchScript != null && !matchScript.isBlank()) {
			// The match script goes in as a JSON string literal, so its quotes and line breaks
			// cannot end the expression. !! turns its result into a boolean, and the outer
			// parentheses keep a || join from binding to the &&.
			script = "(" + script + ") && !!eval(" + JSON.toJSONString(matchScript) + ")";
		}
		return script;
	}

	/**
	 * Evaluates a rule script; each entry of vars is a variable of the script, e.g. "$data" the
	 * event payload and "$event" the event header. True only when the script gives true.
	 */
	public static boolean match(String script, Map<String, Object> vars) {
		// A result that is not Boolean true, such as 1 or "true", counts as no match.
		return Boolean.TRUE.equals(KemScript.eval(script, vars));
	}

	private static String term(String name, String type, String value) {
		String x = path(name);
		String v = value(value);
		String expr;
		boolean negative = false;
		boolean leafGuard = false;
		switch (type) {
			case "EQUAL":
				expr = x + " == " + v;
				break;
			case "NOT_EQUAL":
				expr = x + " != " + v;
				negative = true;
				break;
			case "GREATER":
				expr = x + " > " + v;
				break;
			case "GREATER_EQUAL":
				expr = x + " >= " + v;
				break;
			case "LESS":
				expr = x + " < " + v;
				break;
			case "LESS_EQUAL":
				expr = x + " <= " + v;
				break;
			case "LIKE":
				expr = "String(" + x + ").indexOf(" + v + ") >= 0";
				leafGuard = true;
				break;
			case "NOT_LIKE":
				expr = "String(" + x + ").indexOf(" + v + ") < 0";
				negative = true;
				leafGuard = true;
				break;
			case "IN":
				// Passes the raw value as well, so a literal list can be split before its items
				// are quoted.
				expr = in(x, value, v);
				break;
			case "NOT_IN":
				expr = "!" + in(x, value, v);
				negative = true;
				break;
			case "IS_NULL":
				expr = x + " == null";
				negative = true;
				break;
			case "IS_NOT_NULL":
				expr = x + " != null";
				break;
			default:
				throw new KemException((Throwable) null, ISC_KEM_FORMPLUGIN, "不支持的比较方式：{0}", type);
		}
		// Every object on the way to the value (and, for LIKE, the value itself) must exist; a
		// missing one makes the row false, or true for the negative comparisons.
		String[] parts = name.split("\\.");
		StringBuilder term = new StringBuilder("(");
		String prefix = parts[0];
		// The guard starts at the second part and leaves out the last part, except for LIKE. For
		// $data.order.no EQUAL only $data.order is checked. LIKE also checks $data.order.no,
		// because String(null) gives "null", which would match "nu".
		for (int i = 1; i < parts.length - (leafGuard ? 0 : 1); i++) {
			prefix += "." + parts[i];
			term.append(path(prefix)).append(negative ? " == null || " : " != null && ");
		}
		return term.append(expr).append(")").toString();
	}

	/** A list value is a comma separated literal; a variable or script value must give an array. */
	private static String in(String x, String raw, String v) {
		String text = KemScript.literalText(raw);
		if (text == null) {
			// Uses loose ==, so "1" in the array matches 1.
			return "Array.prototype.some.call(" + v + ", function (e) { return e == " + x + "; })";
		}
		List<String> items = new ArrayList<>();
		// Splits on both the ASCII and the full-width comma. For example, A, 2，B gives (x == "A"
		// || x == 2 || x == "B").
		for (String item : text.split("[,，]")) {
			items.add(x + " == " + literal(item.trim()));
		}
		return "(" + String.join(" || ", items) + ")";
	}

	private static String value(String value) {
		if (value == null || value.isEmpty()) {
			return "null";
		}
		if (KemScript.isScript(value)) {
			// Drops <% and %>. The parentheses keep the expression's operators apart from the
			// comparison.
			return "(" + value.substring(2, value.length() - 2) + ")";
		}
		if (KemScript.isVariable(value)) {
			return path(value.substring(2, value.length() - 1).trim());
		}
		// Script, variable and empty values have already returned, so literalText never gives null
		// here.
		return literal(KemScript.literalText(value));
	}

	private static String literal(String text) {
		if (NUMBER.matcher(text).matches() || "true".equals(text) || "false".equals(text)) {
			return text;
		}
		return JSON.toJSONString(text);
	}

	/** $data.order.no as it is; names that are no identifiers in brackets: $data["order-no"]. */
	private static String path(String name) {
		String[] parts = name.split("\\.");
		StringBuilder js = new StringBuilder(parts[0]);
		for (int i = 1; i < parts.length; i++) {
			js.append(IDENTIFIER.matcher(parts[i]).matches() ? "." + parts[i] : "[" + JSON.toJSONString(parts[i]) + "]");
		}
		return js.toString();
	}
}
