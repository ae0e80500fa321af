// Stand-in for the host platform's fast filter column of a list.
package kd.bos.filter;

public class FilterColumn {
	private final String fieldName;
	private String defaultValue;

	public FilterColumn(String fieldName) {
		this.fieldName = fieldName;
	}

	public String getFieldName() {
		return fieldName;
	}

	public String getDefaultValue() {
		return defaultValue;
	}

	public void setDefaultValue(String defaultValue) {
		this.defaultValue = defaultValue;
	}
}
