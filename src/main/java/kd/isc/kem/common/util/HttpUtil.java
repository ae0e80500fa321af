/*
 * Sends JSON POST requests through one shared HttpClient and turns transport failures,
 * interruptions and non-2xx answers into KemException messages that carry the URL and the reason.
 */
package kd.isc.kem.common.util;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;

import kd.isc.kem.common.exception.KemException;

public class HttpUtil {

	private static final String PROJECT = "isc-kem-common";

	/**
	 * Thirty seconds bounds both connecting, on the client, and waiting for the whole response, on
	 * each request.
	 */
	private static final Duration TIMEOUT = Duration.ofSeconds(30);

	private static final HttpClient CLIENT = HttpClient.newBuilder().connectTimeout(TIMEOUT).build();

	private HttpUtil() {
	}

	/**
	 * POSTs the JSON body (none when null) and returns the response body. A failed connection or
	 * a status outside 2xx throws a KemException.
	 */
	public static String postJson(String url, String json) {
		HttpRequest request = HttpRequest.newBuilder(URI.create(url)).timeout(TIMEOUT)
				.header("Content-Type", "application/json;charset=UTF-8")
				.POST(HttpRequest.BodyPublishers.ofString(json == null ? "" : json)).build();
		HttpResponse<String> response;
		try {
			response = CLIENT.send(request, HttpResponse.BodyHandlers.ofString());
		} catch (IOException e) {
			throw new KemException(e, PROJECT, "POST {0} failed: {1}", url, e.toString());
		} catch (InterruptedException e) {
			// Restores the interrupt flag that catching InterruptedException cleared, so callers
			// further up can still see the thread was interrupted.
			Thread.currentThread().interrupt();
			throw new KemException(e, PROJECT, "POST {0} interrupted", url);
		}
		// Integer division keeps only the status class: 200 and 204 give 2 and pass, while 302
		// gives 3 and 404 gives 4, which throw with the response body in the message.
		if (response.statusCode() / 100 != 2) {
			throw new KemException(null, PROJECT, "POST {0} answered HTTP {1}: {2}", url,
					String.valueOf(response.statusCode()), response.body());
		}
		return response.body();
	}
}
