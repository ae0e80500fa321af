package kd.isc.kem;

import static java.nio.charset.StandardCharsets.UTF_8;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import com.sun.net.httpserver.HttpServer;

/**
 * A webhook receiver on 127.0.0.1 for the tests, on a free port: it keeps each body and signature,
 * and answers 500 to a path ending in "flaky" while it is down (only once when made so).
 */
public final class HookServer {
	public final List<String> received = new CopyOnWriteArrayList<>();
	public final List<String> signatures = new CopyOnWriteArrayList<>();
	/**
	 * Starts true, so the first flaky request fails. With downOnce that request also turns it off;
	 * otherwise a test must clear it by hand.
	 */
	public final AtomicBoolean down = new AtomicBoolean(true);
	private final HttpServer server;

	public HookServer(boolean downOnce) throws IOException {
		// Port 0 lets the system pick a free port; url() reads the one actually bound.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// The context matches every path under "/hook", so "ok" and "flaky" share this handler.
		server.createContext("/hook", exchange -> {
			// Recorded before the answer, so failed attempts show in received and signatures too.
			received.add(new String(exchange.getRequestBody().readAllBytes(), UTF_8));
			signatures.add(exchange.getRequestHeaders().getFirst("X-Kem-Timestamp") + " "
					+ exchange.getRequestHeaders().getFirst("X-Kem-Signature"));
			boolean flaky = exchange.getRequestURI().getPath().endsWith("flaky");
			// getAndSet lets exactly one request fail, even when requests arrive together.
			boolean fail = flaky && (downOnce ? down.getAndSet(false) : down.get());
			byte[] answer = "{\"ok\":true}".getBytes(UTF_8);
			exchange.sendResponseHeaders(fail ? 500 : 200, answer.length);
			exchange.getResponseBody().write(answer);
			exchange.close();
		});
		server.start();
	}

	public String url(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/hook/" + path;
	}

	public void stop() {
		// Delay 0 stops at once without waiting for open exchanges.
		server.stop(0);
	}
}
