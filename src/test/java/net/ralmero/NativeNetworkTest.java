/*
 * Tests NativeNetwork's socket layer against a loopback ServerSocket. setUp connects id 1 and
 * keeps the accepted server end in s; tearDown destroys id 1. Plain bytes go both ways through
 * writeData and received, and upgradeToSsl switches the same connection to TLS against a peer
 * thread that wraps s. Failed connects report -1 and failed upgrades 0. The shared tls() context
 * holds one self-signed key as both key and trust store, and tests install it as the JVM default
 * around upgrades; the last test covers the device-info getters and the stored application UUID.
 */
package net.ralmero;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import jp.valdefen.libs.adid.AdidHelper;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.*;
import java.net.*;
import java.security.KeyStore;
import java.util.concurrent.*;
import java.util.function.BooleanSupplier;

import javax.net.ssl.*;

@RunWith(RobolectricTestRunner.class)
public class NativeNetworkTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private final NativeNetwork net = NativeNetwork.getInstance();
	private final ExecutorService peer = Executors.newSingleThreadExecutor();
	/**
	 * Built once and kept for every test in the JVM; tls() is synchronized so that concurrent
	 * first calls make only one key.
	 */
	private static SSLContext tls;
	private ServerSocket server;
	private Socket s;

	/** Uses and trusts a key that keytool makes. */
	public static synchronized SSLContext tls() throws Exception {
		if (tls == null) {
			File f = File.createTempFile("key", ".p12");
			// The empty temp file is deleted so keytool writes a new keystore at that path.
			f.delete();
			f.deleteOnExit();
			// The key is valid for localhost and for AdidHelper.SEND_URL's host, so the same
			// context can serve either name.
			String san = "SAN=dns:localhost,dns:" + URI.create(AdidHelper.SEND_URL).getHost();
			assertTrue(new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keyalg", "EC", "-keystore",
					f.getPath(), "-storepass", "secret", "-dname", "CN=localhost", "-ext", san).inheritIO().start().waitFor() == 0);
			char[] pw = "secret".toCharArray();
			KeyStore ks = KeyStore.getInstance("PKCS12");
			ks.load(new FileInputStream(f), pw);
			KeyManagerFactory kmf = KeyManagerFactory.getInstance("PKIX");
			kmf.init(ks, pw);
			TrustManagerFactory tmf = TrustManagerFactory.getInstance("PKIX");
			// The same store is the trust material, so a client on this context trusts the
			// self-signed key.
			tmf.init(ks);
			tls = SSLContext.getInstance("TLS");
			tls.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
		}
		return tls;
	}

	public static void until(BooleanSupplier done) throws InterruptedException {
		// Polls for up to about 10 seconds, 1000 checks 10 ms apart, then asserts once more so a
		// timeout fails the test.
		for (int i = 0; i < 1000 && !done.getAsBoolean(); i++)
			Thread.sleep(10);
		assertTrue(done.getAsBoolean());
	}

	@Before public void setUp() throws Exception {
		net.setContext(app);
		net.received(1);
		server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		assertEquals(0, net.createTlsSocket(1, "127.0.0.1", server.getLocalPort(), true));
		s = server.accept();
		s.setSoTimeout(5000);
	}

	@After public void tearDown() throws IOException {
		net.destroyTlsSocket(1);
		server.close();
		peer.shutdownNow();
	}

	private static String read(Socket from, int n) throws IOException {
		return new String(from.getInputStream().readNBytes(n));
	}

	private void receives(String data) throws InterruptedException {
		StringBuilder got = new StringBuilder();
		// Chunks from successive received(1) calls are appended until they equal data; a total
		// that overshoots never matches and times out.
		until(() -> got.append(new String(net.received(1))).toString().equals(data));
	}

	private Future<SSLSocket> serveTls() {
		return peer.submit(() -> {
			// Wraps the accepted plain socket in a server-mode SSLSocket without autoClose, and
			// handshakes on the peer thread in step with upgradeToSsl on the test thread.
			SSLSocket t = (SSLSocket) tls().getSocketFactory().createSocket(s, null, 0, false);
			t.setUseClientMode(false);
			t.startHandshake();
			return t;
		});
	}

	@Test public void socketSendsReceivesAndUpgradesToTls() throws Exception {
		assertEquals(2, net.writeData(1, "ab".getBytes()));
		assertEquals(3, net.writeData(1, "cde".getBytes()));
		assertEquals("abcde", read(s, 5));
		s.getOutputStream().write("hello".getBytes());
		receives("hello");

		SSLContext defaults = SSLContext.getDefault();
		// The upgrade has to trust the peer's self-signed key, so tls() is installed as the
		// default and the old default is restored in finally.
		SSLContext.setDefault(tls());
		try {
			Future<SSLSocket> tls = serveTls();
			assertEquals(1, net.upgradeToSsl(1, "localhost"));
			SSLSocket t = tls.get(10, TimeUnit.SECONDS);
			assertEquals(6, net.writeData(1, "secret".getBytes()));
			// Data sent after the upgrade is flushed before the peer reads it; the plain writes
			// above arrived without a flush.
			net.flush(1);
			assertEquals("secret", read(t, 6));
			t.getOutputStream().write("inside".getBytes());
			receives("inside");
			net.destroyTlsSocket(1);
			// destroyTlsSocket closes the connection, so the peer reads end of stream; afterwards
			// writes return -1 and an upgrade returns 0.
			assertEquals(-1, t.getInputStream().read());
		} finally {
			SSLContext.setDefault(defaults);
		}
		assertEquals(-1, net.writeData(1, "x".getBytes()));
		assertEquals(0, net.upgradeToSsl(1, "localhost"));
	}

	@Test public void upgradeRefusesCertificateOfAnotherHost() throws Exception {
		SSLContext defaults = SSLContext.getDefault();
		SSLContext.setDefault(tls());
		try {
			serveTls();
			// The certificate names only localhost and SEND_URL's host, so the name check fails
			// and the upgrade returns 0.
			assertEquals(0, net.upgradeToSsl(1, "other.example"));
		} finally {
			SSLContext.setDefault(defaults);
		}
	}

	@Test public void peerCloseEndsTheReader() throws Exception {
		assertEquals(1, net.writeData(1, "a".getBytes()));
		// tlsSockets maps each id to its connection; its readThread must end on its own once the
		// peer closes.
		Thread reader = NativeNetwork.tlsSockets.get(1).readThread;
		s.close();
		reader.join(5000);
		assertFalse(reader.isAlive());
	}

	@Test public void failedUpgradeKeepsThePlainConnection() throws Exception {
		assertEquals(1, net.writeData(1, "a".getBytes()));
		assertEquals("a", read(s, 1));
		peer.submit(() -> {
			// The peer reads the client's first TLS bytes and answers with plain text, so the
			// handshake fails.
			s.getOutputStream().write(("no tls" + s.getInputStream().read(new byte[4096])).getBytes());
			return null;
		});
		assertEquals(0, net.upgradeToSsl(1, "localhost"));
		assertEquals(5, net.writeData(1, "after".getBytes()));
		String got = "";
		// Leftover bytes are skipped until "after" arrives, showing the plain connection still
		// works after the failed upgrade.
		while (!got.endsWith("after"))
			got += (char) s.getInputStream().read();
	}

	@Test public void connectFailureAndDeviceInfo() throws IOException {
		server.close();
		assertEquals(-1, net.createTlsSocket(2, "127.0.0.1", server.getLocalPort(), false));

		ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
		NetworkInfo wifi = ShadowNetworkInfo.newInstance(null, ConnectivityManager.TYPE_WIFI, 0, true, true);
		ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
		shadowOf(cm).setActiveNetworkInfo(wifi);
		TelephonyManager tm = app.getSystemService(TelephonyManager.class);
		shadowOf(tm).setNetworkOperatorName("Carrier");
		shadowOf(tm).setNetworkCountryIso("jp");
		assertEquals("wifi Carrier jp " + app.getCacheDir().getAbsolutePath(), new String(net.getNetworkType()) + " "
				+ new String(net.getCarrier()) + " " + new String(net.getCountry()) + " " + new String(net.getCacheFolder()));
		String uuid = new String(net.getApplicationUUID());
		assertTrue(uuid.matches("[0-9a-f]{32}"));
		assertEquals(uuid, new String(net.getApplicationUUID()));
		// Overwriting the UUID file with 32 bytes that are not hex makes the next call return
		// empty, and the call after it makes a new id.
		try (OutputStream o = app.openFileOutput("lanrodex_uuid.txt", 0)) {
			o.write(new byte[32]);
		}
		assertEquals(0, net.getApplicationUUID().length);
		String renewed = new String(net.getApplicationUUID());
		assertTrue(renewed.matches("[0-9a-f]{32}"));
		assertNotEquals(uuid, renewed);

		net.setContext(null);
		for (byte[] empty : new byte[][] {net.getNetworkType(), net.getCarrier(), net.getCountry(), net.getApplicationUUID()})
			assertEquals(0, empty.length);
		assertEquals(".", new String(net.getCacheFolder()));
	}
}
