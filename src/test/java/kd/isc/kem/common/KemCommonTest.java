/*
 * Checks shared constants and helpers by their results: ParamType converting a value to its type
 * or giving null when it does not fit, TargetParamFormat wrapping a parameter text by kind code,
 * and the encryption and signature types making and checking keys. Case tables run through one
 * loop each, and every assertion message carries the type and input, so a failing row names
 * itself.
 */
package kd.isc.kem.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.isc.kem.common.constants.ParamType;
import kd.isc.kem.common.constants.TargetParamFormat;
import kd.isc.kem.common.encrypt.KemEncryptType;
import kd.isc.kem.common.encrypt.KemSignType;
import kd.isc.kem.common.exception.KemException;

class KemCommonTest {

	@Test
	void paramTypeChecksValuesAgainstItsType() {
		// Each row is {type, input, expected result}; the validator must convert, not just accept:
		// Long turns BigDecimal 5.0 into 5L, Boolean turns "TRUE" into true, String turns 12 into
		// "12". Both a date-time and a date-only text come back as the same string.
		Object[][] valid = {{ParamType.String, 12, "12"}, {ParamType.Enum, "A", "A"}, {ParamType.Integer, "7", 7},
				{ParamType.Long, new BigDecimal("5.0"), 5L}, {ParamType.Double, "1.5", 1.5D},
				{ParamType.Decimal, 2, new BigDecimal("2")}, {ParamType.Boolean, "TRUE", true},
				{ParamType.DateTime, "2024-02-29 10:00:00", "2024-02-29 10:00:00"},
				{ParamType.DateTime, "2024-02-29", "2024-02-29"}, {ParamType.Struct, Map.of("a", 1), Map.of("a", 1)},
				{ParamType.Multilingual, Map.of("zh_CN", "x"), Map.of("zh_CN", "x")}, {ParamType.Any, List.of(1), List.of(1)}};
		for (Object[] c : valid) {
			assertEquals(c[2], ((ParamType) c[0]).validator("paraname", c[1], false), c[0] + " " + c[1]);
		}
		// Each row must give null, which is how a mismatch is reported here rather than an
		// exception: "9999999999" is beyond int range, "2024-02-30" is no real date, and even Any
		// refuses null.
		Object[][] invalid = {{ParamType.String, Map.of()}, {ParamType.Enum, List.of()}, {ParamType.Integer, "1.5"},
				{ParamType.Integer, "9999999999"}, {ParamType.Long, "x"}, {ParamType.Double, "NaN"},
				{ParamType.Decimal, Map.of()}, {ParamType.Boolean, "yes"}, {ParamType.DateTime, "2024-02-30"},
				{ParamType.Struct, "a"}, {ParamType.Multilingual, List.of("x")}, {ParamType.Any, null}};
		for (Object[] c : invalid) {
			assertNull(((ParamType) c[0]).validator("paraname", c[1], false), c[0] + " " + c[1]);
		}
		// With the last argument true the value must be a list: each element is converted ("1"
		// becomes 1), one bad element nulls the whole result, and a bare 1 is refused.
		assertEquals(List.of(1, 2), ParamType.Integer.validator("paraname", List.of("1", 2), true));
		assertNull(ParamType.Integer.validator("paraname", List.of("1", "b"), true));
		assertNull(ParamType.Integer.validator("paraname", 1, true));
		assertEquals(List.of(1), ParamType.Integer.getExample(true));
		// An unknown type name falls back to Any instead of giving null.
		assertEquals(ParamType.Any, ParamType.getParamType("no such type"));
	}

	@Test
	void targetParamFormatWrapsEachKind() {
		// Kind "1" quotes the text as a literal, "2" wraps it as #{...}, "3" wraps it as <%...%>.
		assertEquals("\"a b\"", TargetParamFormat.format("a b", "1"));
		assertEquals("#{$data.x}", TargetParamFormat.format("$data.x", "2"));
		assertEquals("<%return 1;%>", TargetParamFormat.format("return 1;", "3"));
	}

	@Test
	void keysAreGeneratedAndChecked() {
		KemEncryptType aes = KemEncryptType.getEncryptType("1");
		// For each AES key length, a generated key must pass the check at its own length and fail
		// at the other, taken as 256 when len is 128 and 128 otherwise.
		for (int len : aes.lens()) {
			String key = aes.getKey(len);
			aes.validBase64Key(key, len);
			int other = len == 128 ? 256 : 128;
			assertThrows(KemException.class, () -> aes.validBase64Key(key, other));
		}
		assertThrows(KemException.class, () -> aes.validBase64Key("not base64!", 128));
		assertThrows(KemException.class, () -> aes.getKey(100));
		// Type "0" offers no key lengths, so a loop like the one above does nothing for it.
		assertEquals(0, KemEncryptType.getEncryptType("0").lens().length);
		KemSignType sign = KemSignType.getSignType("1");
		// Two calls giving different keys shows each signing key is freshly random; type "0" makes
		// an empty key.
		assertNotEquals(sign.getKey(), sign.getKey());
		assertEquals("", KemSignType.getSignType("0").getKey());
	}
}
