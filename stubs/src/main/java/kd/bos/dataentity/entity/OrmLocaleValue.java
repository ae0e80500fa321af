// Stand-in for the host platform's stored multi-language value.
package kd.bos.dataentity.entity;

public class OrmLocaleValue extends LocaleString {
	public OrmLocaleValue(String value) {
		super(value);
	}
}
