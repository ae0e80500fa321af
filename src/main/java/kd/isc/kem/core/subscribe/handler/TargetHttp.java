/*
 * Sends one HTTP request for a target and returns the answer as parsed JSON or as raw text. One
 * shared client with a 30-second timeout serves every call. Connection errors, interruption and
 * any status outside 2xx all become a KemException naming the method and URL.
 */
package kd.isc.kem.core.subscribe.handler;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.Map;

import kd.isc.kem.common.exception.KemException;
import kd.isc.kem.common.util.JacksonUtil;

/**
 * HTTP calls of the targets: a failed connection or an answer outside 2xx throws.
 */
final class TargetHttp {
	private static final String ISC_KEM_FORMPLUGIN = "isc-kem-formplugin";
	private static final Duration TIMEOUT = Duration.ofSeconds(30);
	private static final HttpClient CLIENT = HttpClient.newBuilder().connectTimeout(TIMEOUT).build();

	private TargetHttp() {
	}

	/** Sends the request (no body when body is null) and returns the answer, parsed when it is JSON. */
	static Object send(String method, String url, Map<String, String> headers, String body) {
		// The method is upper-cased here, so "post" from a caller still works; the timeout limits
		// the wait for the response.
		HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(url)).timeout(TIMEOUT)
				.method(method.toUpperCase(), body == null ? HttpRequest.BodyPublishers.noBody()
						: HttpRequest.BodyPublishers.ofString(body));
		if (body != null) {
			request.header("Content-Type", "application/json;charset=UTF-8");
		}
		// Caller headers are added after Content-Type, and header() appends, so a caller's own
		// Content-Type gives a second value.
		headers.forEach(request::header);
		HttpResponse<String> response;
		try {
			response = CLIENT.send(request.build(), HttpResponse.BodyHandlers.ofString());
		} catch (IOException e) {
			throw new KemException(e, ISC_KEM_FORMPLUGIN, "{0} {1} 请求失败：{2}", method, url, e.toString());
		} catch (InterruptedException e) {
			// Restores the interrupt flag so code further up can still see it.
			Thread.currentThread().interrupt();
			throw new KemException(e, ISC_KEM_FORMPLUGIN, "{0} {1} 请求被中断", method, url);
		}
		String text = response.body();
		// Integer division keeps the status class: 204 gives 2 and passes, while 302 gives 3 and
		// throws.
		if (response.statusCode() / 100 != 2) {
			throw new KemException((Throwable) null, ISC_KEM_FORMPLUGIN, "{0} {1} 返回 HTTP {2}：{3}", method, url,
					String.valueOf(response.statusCode()), text);
		}
		return JacksonUtil.isJson(text) ? JacksonUtil.readValue(text, Object.class) : text;
	}
}
