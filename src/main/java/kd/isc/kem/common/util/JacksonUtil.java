/*
 * Wraps one shared ObjectMapper so callers can parse JSON into trees, classes or generic types and
 * write values as compact or indented text. Each failure surfaces as an unchecked KemException
 * built by fail. isJson is the one method that answers bad input with false instead of throwing.
 */
package kd.isc.kem.common.util;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import kd.isc.kem.common.exception.KemException;

/**
 * Jackson reading and writing without checked exceptions: bad JSON throws a KemException. Unknown
 * properties are ignored when reading into a class.
 */
public class JacksonUtil {

	private static final String PROJECT = "isc-kem-common";

	/**
	 * Configured once here at class load and afterwards only used for reading and writing, which
	 * lets one ObjectMapper serve every thread.
	 */
	private static final ObjectMapper MAPPER = new ObjectMapper()
			.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

	private JacksonUtil() {
	}

	public static JsonNode readTree(String json) {
		try {
			JsonNode node = MAPPER.readTree(json);
			// Jackson answers empty or whitespace-only input with null or a missing node instead
			// of an exception, so this turns that case into an error as well. This KemException is
			// not a JsonProcessingException, so the catch below lets it pass.
			if (node == null || node.isMissingNode()) {
				throw new KemException(null, PROJECT, "no JSON content");
			}
			return node;
		} catch (JsonProcessingException e) {
			throw fail(e);
		}
	}

	public static <T> T readValue(String json, Class<T> type) {
		try {
			return MAPPER.readValue(json, type);
		} catch (JsonProcessingException e) {
			throw fail(e);
		}
	}

	/**
	 * The TypeReference form keeps generic element types, for example Map<String, Object>, which a
	 * Class argument would lose.
	 */
	public static <T> T readValue(String json, TypeReference<T> type) {
		try {
			return MAPPER.readValue(json, type);
		} catch (JsonProcessingException e) {
			throw fail(e);
		}
	}

	public static String writeValueAsString(Object value) {
		try {
			return MAPPER.writeValueAsString(value);
		} catch (JsonProcessingException e) {
			throw fail(e);
		}
	}

	public static String writeValueAsPrettyString(Object value) {
		try {
			return MAPPER.writerWithDefaultPrettyPrinter().writeValueAsString(value);
		} catch (JsonProcessingException e) {
			throw fail(e);
		}
	}

	/**
	 * True only for text holding a JSON object or array; false for null, scalars and bad JSON.
	 */
	public static boolean isJson(String text) {
		if (text == null) {
			return false;
		}
		try {
			JsonNode node = MAPPER.readTree(text);
			// Only objects and arrays are containers: "[1]" gives true, while "42" or "\"x\""
			// parse fine but give false, and empty text gives null or a missing node, hence false.
			return node != null && node.isContainerNode();
		} catch (JsonProcessingException e) {
			return false;
		}
	}

	private static KemException fail(JsonProcessingException e) {
		// The original message leaves out Jackson's location suffix, so the user sees only the
		// reason.
		return new KemException(e, PROJECT, e.getOriginalMessage());
	}
}
