package com.example.currency;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.example.ztherest.AppConfig;
import com.example.ztherest.AppTestSupport;

import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.UnaryOperator;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Loading the currency when a service answers otherwise than the media site does. */
@RunWith(RobolectricTestRunner.class)
public class CurrencyManagerTest extends AppTestSupport {

	private HttpServer front;
	private final List<String> asked = new CopyOnWriteArrayList<>();

	/** Puts a server before the site that answers the named call with the function of the site's answer. */
	private void answerOtherwise(String call, UnaryOperator<String> answer) throws Exception {
		// Read before baseUrl is replaced below, so the server forwards to the site and not to
		// itself.
		String siteUrl = AppConfig.baseUrl;
		// Reset so the test waits for a load it started and not an earlier one.
		CurrencyManager.currencyLoaded = false;
		// Port 0 lets the system choose a free port; it is read back for the new baseUrl.
		front = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
		front.createContext("/", ex -> {
			// The path without its leading slash, query included, so it can be appended to the
			// site URL.
			String path = ex.getRequestURI().toString().substring(1);
			String body;
			try (InputStream in = new URL(siteUrl + path).openStream()) {
				body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
			}
			// Matched by prefix, so the query does not matter. Every other call gets the site's
			// answer unchanged.
			if(path.startsWith("JSON/" + call + ".php"))
				body = answer.apply(body);
			// Recorded after the answer is made, so a test sees only calls that have been
			// answered.
			asked.add(path);
			byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
			ex.sendResponseHeaders(200, bytes.length);
			ex.getResponseBody().write(bytes);
			ex.close();
		});
		front.start();
		AppConfig.baseUrl = "http://127.0.0.1:" + front.getAddress().getPort() + "/";
	}

	@After
	public void stopFront() {
		// Null when a test failed before starting the server.
		if(front != null)
			front.stop(0);
	}

	/** An IP service that answers with an error text, not address%%type, still lets the currency load. */
	@Test
	public void theCurrencyLoadsWhenTheIpServiceAnswersWithAnErrorText() throws Exception {
		answerOtherwise("MYIP", body -> "Service unavailable");
		CurrencyManager.initCurrency(null);
		waitFor("the currency", () -> CurrencyManager.currencyLoaded);
		assertEquals("USD", CurrencyManager.currencyCode);
	}

	/** A balance refresh that gets a currency whose song price the site has not set leaves it not loaded, and the app running. */
	@Test
	public void aBalanceRefreshWithAnEmptySongPriceEndsQuietly() throws Exception {
		String id = signIn("refresh.member");
		answerOtherwise("getCurrency", body -> body.replace("\"song_price\":\"0.99\"", "\"song_price\":\"\""));
		List<Throwable> crashes = new CopyOnWriteArrayList<>();
		Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
		// Crashes on any thread are collected here instead of ending the run. The earlier handler
		// is put back in finally.
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
		try {
			CurrencyManager.refreshAccountBalance(id);
			// Waits for the currency call that carries an IP number, then idles so the answer's
			// handling has run before the checks.
			waitFor("the currency asked", () -> asked.stream().anyMatch(p -> p.startsWith("JSON/getCurrency.php") && p.contains("ipnum=")));
			settle(500);
			assertTrue(crashes.toString(), crashes.isEmpty());
			assertTrue(!CurrencyManager.currencyLoaded);
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(before);
		}
	}
}
