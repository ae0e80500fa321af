// Stand-in for the host platform's multi-language text; this stand-in keeps the one language it shows.
package kd.bos.dataentity.entity;

import java.util.Map;

public class LocaleString {
	private final String value;

	public LocaleString(String value) {
		this.value = value;
	}

	public static LocaleString fromMap(Map<String, String> map) {
		if (map == null || map.isEmpty()) {
			return new LocaleString(null);
		}
		String zh = map.get("zh_CN");
		return new LocaleString(zh != null ? zh : map.values().iterator().next());
	}

	public String getLocaleValue() {
		return value;
	}

	@Override
	public String toString() {
		return value == null ? "" : value;
	}
}
