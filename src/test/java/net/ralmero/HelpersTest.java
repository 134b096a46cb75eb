/*
 * Unit checks for small helpers: IoUtils stream copying and its string, hex and close utilities,
 * LicenseEntry parceling and ordering, and a Retrofit converter factory. They also cover the a_2.a
 * overloads and proxy strings from ProxyGetter.
 */
package net.ralmero;

import static org.junit.Assert.*;

import android.os.Parcel;

import com.google.android.gms.internal.oss_licenses.LicenseEntry;

import jp.valdefen.sakura.ProxyGetter;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.*;
import java.util.*;

import f.c.a.a_2;
import java.lang.annotation.Annotation;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;
import okio.Buffer;
import retrofit2.Retrofit;

@RunWith(RobolectricTestRunner.class)
public class HelpersTest {
	@Test public void ioUtils() throws IOException {
		byte[] data = new byte[10000];
		new Random(1).nextBytes(data);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		IoUtils.copyStream(new ByteArrayInputStream(data), out);
		assertArrayEquals(data, out.toByteArray());
		out.reset();
		// The limit is a byte count: a limit of 5000 on 10000 bytes stops early and returns false
		// with the first 5000 bytes written, while a limit equal to the length returns true.
		assertFalse(IoUtils.copyStreamLimited(new ByteArrayInputStream(data), out, 5000));
		assertArrayEquals(Arrays.copyOf(data, 5000), out.toByteArray());
		out.reset();
		assertTrue(IoUtils.copyStreamLimited(new ByteArrayInputStream(data), out, 10000));
		assertArrayEquals(data, out.toByteArray());

		assertTrue(IoUtils.isEmpty(null) && IoUtils.isEmpty("") && !IoUtils.isEmpty(" "));
		assertTrue(IoUtils.isHex("09afAF".getBytes()) && IoUtils.isHex(new byte[0]));
		// "abc" fails for its odd length; "0g" and "G0" fail for a non-hex character in either
		// position.
		assertFalse(IoUtils.isHex("0g".getBytes()) || IoUtils.isHex("abc".getBytes()) || IoUtils.isHex("G0".getBytes()));
		boolean[] closed = new boolean[2];
		// The null is skipped and the first closer's IOException is swallowed, so the second
		// closer still runs.
		IoUtils.closeQuietly(null, () -> { closed[0] = true; throw new IOException(); }, () -> closed[1] = true);
		assertTrue(closed[0] && closed[1]);
	}

	@Test public void licenseEntryParcelsAndSortsByName() {
		// 1L << 40 needs more than 32 bits, so the round trip catches a size parcelled as an int.
		LicenseEntry e = LicenseEntry.create("Okio", 1L << 40, 3, "lic/okio");
		Parcel p = Parcel.obtain();
		e.writeToParcel(p, 0);
		p.setDataPosition(0);
		LicenseEntry r = LicenseEntry.CREATOR.createFromParcel(p);
		assertEquals(List.of("Okio", 1L << 40, 3, "lic/okio"), List.of(r.toString(), r.getSize(), r.getCount(), r.getPath()));
		LicenseEntry[] list = {e, LicenseEntry.create("gson", 0, 0, ""), LicenseEntry.create("AndroidX", 0, 0, "")};
		Arrays.sort(list);
		// Ordering ignores case: a case-sensitive sort would put gson after Okio, since lower-case
		// letters follow upper-case ones.
		assertEquals("[AndroidX, gson, Okio]", Arrays.toString(list));
		// compareTo compiles with a String argument, so it takes any Object and casts it, which
		// throws here.
		assertThrows(ClassCastException.class, () -> e.compareTo("Okio"));
	}

	public static class Item { String name; int count; }

	@Test public void jsonConverters() throws IOException {
		Retrofit retrofit = new Retrofit.Builder().baseUrl("http://localhost/")
				.addConverterFactory(i.p.a.a_2.create()).build();
		Item item = new Item();
		item.name = "café";
		item.count = 2;
		RequestBody body = retrofit.<Item>requestBodyConverter(Item.class, new Annotation[0], new Annotation[0]).convert(item);
		Buffer sent = new Buffer();
		body.writeTo(sent);
		assertEquals("application/json; charset=UTF-8", body.contentType().toString());
		// Fields come out in declaration order, and é is written as UTF-8 rather than escaped.
		assertEquals("{\"name\":\"café\",\"count\":2}", sent.readUtf8());

		item = retrofit.<Item>responseBodyConverter(Item.class, new Annotation[0]).convert(ResponseBody.create("{\"name\":\"thé\",\"count\":5}", null));
		assertEquals("thé5", item.name + item.count);
		assertThrows(NullPointerException.class, () -> i.p.a.a_2.create(null));
	}

	/** Says its size is n but iterates the list. */
	private static Collection<Object> sized(int n, List<Object> list) {
		return new AbstractCollection<Object>() {
			public Iterator<Object> iterator() { return list.iterator(); }
			public int size() { return n; }
		};
	}

	@Test public void collectionToArray() {
		List<Object> many = new ArrayList<>(Collections.nCopies(20, "x"));
		assertSame(a_2.a, a_2.a(List.of()));
		assertArrayEquals(new Object[] {1, 2, 3}, a_2.a(List.of(1, 2, 3)));
		// sized makes size() disagree with iteration, 4 claimed for one element and 2 for twenty,
		// so these assertions require the result to follow the iterator.
		assertArrayEquals(new Object[] {1}, a_2.a(sized(4, List.of(1))));
		assertEquals(many, List.of(a_2.a(sized(2, many))));

		String[] given = {"a", "b", "c", "d"};
		assertSame(given, a_2.a(List.of(), given));
		assertNull(given[0]);
		assertSame(given, a_2.a(List.of("x", "y"), given));
		// With room to spare, the slot after the last copied element is nulled and later slots
		// keep their values.
		assertArrayEquals(new String[] {"x", "y", null, "d"}, given);
		// A length-1 array is too small for twenty elements, so a new one comes back with the same
		// String component type.
		Object[] grown = a_2.a(sized(2, many), new String[1]);
		assertEquals(String[].class, grown.getClass());
		assertEquals(many, List.of(grown));
		assertArrayEquals(new String[] {"p"}, a_2.a(sized(3, List.of("p")), new String[1]));
	}

	private static String proxy(boolean https, String... keyValues) {
		for (int i = 0; i < keyValues.length; i += 2)
			System.setProperty(keyValues[i], keyValues[i + 1]);
		return ProxyGetter.getNetworkProxySettings(https);
	}

	@Test public void proxySettings() {
		Properties saved = (Properties) System.getProperties().clone();
		try {
			for (String k : "http.proxyHost http.proxyPort https.proxyHost https.proxyPort http.nonProxyHosts".split(" "))
				System.clearProperty(k);
			assertNull(proxy(false));
			assertNull(proxy(false, "http.proxyHost", ""));
			assertEquals("p.lan", proxy(false, "http.proxyHost", "p.lan"));
			// p.lan comes from the previous call; with a port the result is host:port, and
			// nonProxyHosts follows on a new line.
			assertEquals("p.lan:8080\nlocalhost", proxy(false, "http.proxyPort", "8080", "http.nonProxyHosts", "localhost"));
			assertNull(proxy(true));
			// The https settings use their own host and port but share http.nonProxyHosts.
			assertEquals("s.lan:8443\nlocalhost", proxy(true, "https.proxyHost", "s.lan", "https.proxyPort", "8443"));
		} finally {
			System.setProperties(saved);
		}
	}
}
