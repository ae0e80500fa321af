// Stand-in for the host platform's query filter: "property op value" conditions joined with and,
// evaluated in memory over rows. A dotted property goes through references and entries;
// over an entry's rows a condition holds when it holds for one of them.
package kd.bos.orm.query;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.property.DateProp;

public class QFilter {
	private final String property;
	private final String cp;
	private final Object value;
	private final List<QFilter> nests = new ArrayList<>();

	public QFilter(String property, String cp, Object value) {
		this.property = property;
		this.cp = cp.trim().toLowerCase();
		this.value = value;
	}

	public QFilter and(QFilter other) {
		nests.add(other);
		return this;
	}

	public QFilter and(String property, String cp, Object value) {
		return and(new QFilter(property, cp, value));
	}

	public QFilter[] toArray() {
		return new QFilter[] { this };
	}

	/** The properties this filter and the ones joined to it name. */
	public List<String> getProperties() {
		List<String> names = new ArrayList<>();
		names.add(property);
		for (QFilter nest : nests) {
			names.addAll(nest.getProperties());
		}
		return names;
	}

	/** Whether the row passes, reading the entries named in entryRows from that one row of each. */
	public boolean test(DynamicObject row, Map<String, DynamicObject> entryRows) {
		boolean result = holds(row, entryRows);
		for (QFilter nest : nests) {
			result = result && nest.test(row, entryRows);
		}
		return result;
	}

	/** Whether every filter passes; null filters and a null array pass. */
	public static boolean testAll(QFilter[] filters, DynamicObject row, Map<String, DynamicObject> entryRows) {
		if (filters != null) {
			for (QFilter filter : filters) {
				if (filter != null && !filter.test(row, entryRows)) {
					return false;
				}
			}
		}
		return true;
	}

	private boolean holds(DynamicObject row, Map<String, DynamicObject> entryRows) {
		List<Object> found = resolve(row, property, entryRows);
		if (found.isEmpty()) {
			found = Collections.singletonList(null);
		}
		for (Object v : found) {
			if (compare(v)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The values at a dotted path: through references, and through entries (one value per entry row, or the
	 * chosen row of an entry named in entryRows). A row holding the whole path as a name gives that value.
	 */
	public static List<Object> resolve(DynamicObject row, String path, Map<String, DynamicObject> entryRows) {
		List<Object> current = new ArrayList<>();
		if (row.getValues().containsKey(path) || !path.contains(".")) {
			current.add(row.get(path));
			return current;
		}
		current.add(row);
		String[] segments = path.split("\\.");
		for (int i = 0; i < segments.length; i++) {
			List<Object> next = new ArrayList<>();
			for (Object v : current) {
				if (!(v instanceof DynamicObject)) {
					next.add(null);
					continue;
				}
				Object child = i == 0 && entryRows.containsKey(segments[i]) ? entryRows.get(segments[i])
						: ((DynamicObject) v).get(segments[i]);
				if (child instanceof DynamicObjectCollection && i < segments.length - 1) {
					next.addAll((DynamicObjectCollection) child);
				} else {
					next.add(child);
				}
			}
			current = next;
		}
		return current;
	}

	private boolean compare(Object v) {
		switch (cp) {
		case "=":
			return same(v, value);
		case "!=":
		case "<>":
			return !same(v, value);
		case "<":
			return order(v, value) < 0;
		case "<=":
			return order(v, value) <= 0;
		case ">":
			return order(v, value) > 0 && order(v, value) != Integer.MAX_VALUE;
		case ">=":
			return order(v, value) >= 0 && order(v, value) != Integer.MAX_VALUE;
		case "in":
			return values().stream().anyMatch(x -> same(v, x));
		case "not in":
			return values().stream().noneMatch(x -> same(v, x));
		case "like":
			return v != null && likePattern(String.valueOf(value)).matcher(plain(v).toString()).matches();
		case "ftlike":
			return v != null && plain(v).toString().toLowerCase().contains(String.valueOf(value).toLowerCase());
		case "is null":
			return isNull(v);
		case "is not null":
			return !isNull(v);
		default:
			throw new IllegalArgumentException("unknown compare operator " + cp);
		}
	}

	private List<Object> values() {
		List<Object> list = new ArrayList<>();
		if (value instanceof Collection) {
			list.addAll((Collection<?>) value);
		} else if (value != null && value.getClass().isArray()) {
			for (int i = 0; i < Array.getLength(value); i++) {
				list.add(Array.get(value, i));
			}
		} else {
			list.add(value);
		}
		return list;
	}

	private static Pattern likePattern(String like) {
		StringBuilder regex = new StringBuilder();
		for (char c : like.toCharArray()) {
			regex.append(c == '%' ? ".*" : c == '_' ? "." : Pattern.quote(String.valueOf(c)));
		}
		return Pattern.compile(regex.toString(), Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
	}

	/** A reference as its primary key, a multi-language text as its text. */
	private static Object plain(Object v) {
		if (v instanceof DynamicObject) {
			return ((DynamicObject) v).getPkValue();
		}
		return v instanceof LocaleString ? ((LocaleString) v).getLocaleValue() : v;
	}

	private static boolean isNull(Object v) {
		v = plain(v);
		return v == null || "".equals(v) || v instanceof Collection && ((Collection<?>) v).isEmpty();
	}

	private static boolean same(Object a, Object b) {
		a = plain(a);
		b = plain(b);
		if (a == null || b == null) {
			Object other = a == null ? b : a;
			return other == null || "".equals(other) || other instanceof Number && ((Number) other).longValue() == 0;
		}
		return a.equals(b) || order(a, b) == 0;
	}

	/** Negative, zero or positive as a is before, at or after b; Integer.MAX_VALUE when they don't compare. */
	private static int order(Object a, Object b) {
		a = plain(a);
		b = plain(b);
		if (a == null || b == null) {
			return Integer.MAX_VALUE;
		}
		if (a instanceof Boolean || b instanceof Boolean) {
			return Boolean.compare(truth(a), truth(b));
		}
		if (a instanceof Date || b instanceof Date) {
			Long x = time(a);
			Long y = time(b);
			return x == null || y == null ? Integer.MAX_VALUE : Long.compare(x, y);
		}
		if (a instanceof Number || b instanceof Number) {
			BigDecimal x = number(a);
			BigDecimal y = number(b);
			if (x != null && y != null) {
				return x.compareTo(y);
			}
		}
		return a.toString().compareTo(b.toString());
	}

	private static boolean truth(Object v) {
		return v instanceof Boolean ? (Boolean) v : "1".equals(v.toString()) || "true".equalsIgnoreCase(v.toString());
	}

	private static Long time(Object v) {
		if (v instanceof Date) {
			return ((Date) v).getTime();
		}
		if (v instanceof Number) {
			return ((Number) v).longValue();
		}
		try {
			Object date = new DateProp().convert(v);
			return date == null ? null : ((Date) date).getTime();
		} catch (IllegalArgumentException e) {
			return null;
		}
	}

	private static BigDecimal number(Object v) {
		try {
			return v instanceof BigDecimal ? (BigDecimal) v : new BigDecimal(v.toString().trim());
		} catch (NumberFormatException e) {
			return null;
		}
	}

	@Override
	public String toString() {
		StringBuilder text = new StringBuilder(property + " " + cp + " " + value);
		for (QFilter nest : nests) {
			text.append(" and (").append(nest).append(')');
		}
		return text.toString();
	}
}
