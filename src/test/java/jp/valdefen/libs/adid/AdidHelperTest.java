/*
 * Sends the advertising-id form through Android's own HTTPS stack to a server inside the test. It
 * checks both the posted fields and what AdidHelper saves in the default shared preferences. Every
 * connection is routed through a proxy that is this test's loopback socket. serve() answers the
 * CONNECT, takes over the tunnel as the TLS side, records the request head and body in posts, and
 * replies with the status in code. send() runs one sendAdidWithUid call, waits for that request
 * and for mTransState to settle, and returns the form fields.
 */
package jp.valdefen.libs.adid;

import static jp.valdefen.libs.adid.AdidHelper.*;
import static net.ralmero.NativeNetworkTest.*;
import static org.junit.Assert.*;

import android.app.Application;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.android.okhttp.HttpsHandler;
import com.android.okhttp.internal.tls.OkHostnameVerifier;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.*;
import java.net.*;
import java.util.*;
import java.util.concurrent.*;

import javax.net.ssl.*;

@RunWith(RobolectricTestRunner.class)
public class AdidHelperTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
	private final BlockingQueue<String> posts = new LinkedBlockingQueue<>();
	private final ProxySelector proxies = ProxySelector.getDefault();
	private ServerSocket server;
	private volatile int code = 200;

	@Before public void setUp() throws Exception {
		// mTransState is static, so it is reset along with the preferences before each test.
		mTransState = TransState.INIT;
		prefs.edit().clear().commit();
		// Android's own https client, as on a device; SEND_URL's host via a proxy: this test's server.
		try {
			// The factory can be set only once per JVM; later tests hit the Error and keep the
			// handler already in place.
			URL.setURLStreamHandlerFactory(p -> p.equals("https") ? new HttpsHandler() : null);
		} catch (Error alreadySet) {
		}
		HttpsURLConnection.setDefaultSSLSocketFactory(tls().getSocketFactory());
		HttpsURLConnection.setDefaultHostnameVerifier(OkHostnameVerifier.INSTANCE);
		// Port 0 picks a free port; the socket listens on loopback only, with a backlog of 5.
		server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
		ProxySelector.setDefault(ProxySelector.of((InetSocketAddress) server.getLocalSocketAddress()));
		new Thread(this::serve).start();
	}

	@After public void tearDown() throws IOException {
		ProxySelector.setDefault(proxies);
		server.close();
	}

	/**
	 * Handles one connection at a time until tearDown closes the socket, which makes accept throw
	 * and ends the loop; any failure inside a connection is dropped and the loop carries on.
	 */
	private void serve() {
		while (!server.isClosed())
			try (Socket s = server.accept()) {
				head(s.getInputStream());
				// The first head is the proxy CONNECT; after the 200 reply the same socket carries
				// the TLS tunnel, so it is wrapped as the server side of the handshake.
				s.getOutputStream().write("HTTP/1.1 200 OK\r\n\r\n".getBytes());
				SSLSocket t = (SSLSocket) tls().getSocketFactory().createSocket(s, null, 0, false);
				t.setUseClientMode(false);
				String head = head(t.getInputStream());
				// The body length comes from the Content-Length header, matched case-insensitively
				// across lines; a request without that header makes parseInt throw here, and the
				// request is dropped.
				int n = Integer.parseInt(head.replaceAll("(?si).*content-length: *(\\d+).*", "$1"));
				posts.add(head + new String(t.getInputStream().readNBytes(n), "UTF-8"));
				t.getOutputStream().write(("HTTP/1.1 " + code + " X\r\nContent-Length: 0\r\nConnection: close\r\n\r\n").getBytes());
				t.close();
			} catch (Exception e) {
			}
	}

	/**
	 * Reads lines until the blank one that ends the head; the returned text ends with "\n\n", so
	 * send can split the head from the body there.
	 */
	private static String head(InputStream in) throws IOException {
		String h = "", l;
		for (DataInputStream d = new DataInputStream(in); !(l = d.readLine()).isEmpty(); )
			h += l + "\n";
		return h + "\n";
	}

	private Map<String, String> send(String uid, BuildMode mode) throws Exception {
		sendAdidWithUid(app, uid, mode);
		String post = posts.poll(10, TimeUnit.SECONDS);
		// The post can arrive before the helper has handled the reply, so the test also waits
		// until the state leaves PREPARE and RUNNING.
		until(() -> mTransState != TransState.PREPARE && mTransState != TransState.RUNNING);
		assertTrue(post.startsWith("POST " + URI.create(SEND_URL).getPath() + " "));
		// Prefixing "?" lets Uri parse the form body as a query string and decode values such as
		// "u 1".
		Uri form = Uri.parse("?" + post.split("\n\n")[1]);
		Map<String, String> m = new HashMap<>();
		for (String k : form.getQueryParameterNames())
			m.put(k, form.getQueryParameter(k));
		return m;
	}

	@Test public void sendPostsFormAndSchedulesNextSend() throws Exception {
		long before = System.currentTimeMillis();
		Map<String, String> form = send("u 1", BuildMode.DEBUG);
		assertEquals(TransState.DONE, mTransState);
		long ts = Long.parseLong(form.remove("ts"));
		assertTrue(ts >= before / 1000 && ts <= System.currentTimeMillis() / 1000);
		// The expected id is read off the main thread, as AdvertisingIdClient requires.
		String adid = Executors.newSingleThreadExecutor().submit(() -> AdvertisingIdClient.getAdvertisingIdInfo(app).getId()).get();
		// ts was removed above because it varies; a DEBUG send adds debug=1, and optout is
		// expected as "1".
		assertEquals(Map.of("bundleid", app.getPackageName(), "uid", "u 1", "os", "Android", "adid", adid, "optout", "1", "debug", "1"), form);
		assertEquals("u 1", prefs.getString(PREF_KEY_USER_ID, null));
		int hour = prefs.getInt(PREF_KEY_BASE_HOUR, -1);
		// The next send is planned at one of four base hours six hours apart, at minute 0, later
		// than the post and less than 25 hours (90,000,000 ms) after it.
		assertTrue(List.of(3, 9, 15, 21).contains(hour));
		long next = prefs.getLong(PREF_KEY_NEXT_SEND_TIME, -1);
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(next);
		assertTrue(next > ts * 1000 && next < ts * 1000 + 90000000L);
		assertEquals(hour * 60, c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE));

		// The same user before the planned time posts nothing and leaves the state at DONE.
		sendAdidWithUid(app, "u 1", BuildMode.RELEASE);
		assertEquals(TransState.DONE, mTransState);
		// A new user id is sent at once in RELEASE mode, without debug; it replaces the stored id
		// while the base hour and the next time stay as they were.
		form = send("u2", BuildMode.RELEASE);
		assertEquals(TransState.DONE, mTransState);
		assertEquals(List.of("u2", false), List.of(form.get("uid"), form.containsKey("debug")));
		assertEquals("u2", prefs.getString(PREF_KEY_USER_ID, null));
		assertEquals(hour, prefs.getInt(PREF_KEY_BASE_HOUR, -1));
		assertEquals(next, prefs.getLong(PREF_KEY_NEXT_SEND_TIME, -1));
	}

	@Test public void failedPostSavesNothingAndGateRules() throws Exception {
		code = 500;
		// A 500 reply ends in ERROR and stores no user id.
		send("u", BuildMode.RELEASE);
		assertEquals(TransState.ERROR, mTransState);
		assertFalse(prefs.contains(PREF_KEY_USER_ID));
		prefs.edit().putString(PREF_KEY_USER_ID, "u").commit();
		// With the same user, sending is allowed both when no next time is stored and when the
		// stored time has just been reached.
		assertTrue(canSendAdid(prefs, "u"));
		prefs.edit().putLong(PREF_KEY_NEXT_SEND_TIME, System.currentTimeMillis()).commit();
		assertTrue(canSendAdid(prefs, "u"));
		mTransState = TransState.PREPARE;
		// While a send is in PREPARE, even a new user is refused.
		assertFalse(canSendAdid(prefs, "v"));
		// DEFAULT mode and the overload without a mode both throw IllegalArgumentException.
		assertThrows(IllegalArgumentException.class, () -> sendAdidWithUid(app, "u", BuildMode.DEFAULT));
		assertThrows(IllegalArgumentException.class, () -> sendAdidWithUid(app, "u"));
	}
}
