/*
 * Drives ShareHelper.share against a StartActivity whose package manager offers four ACTION_SEND
 * targets, one of them excluded, and unpacks the chooser it starts. The share helper returns the
 * chooser's main intent at index 0, followed by its per-app initial intents. Each test then checks
 * the content, type and text each target package gets. Cases cover an image copied into the cache
 * and handed out through a FileProvider URI, every target excluded on API 28, and a missing image
 * or a content URI.
 */
package jp.valdefen.share;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import java.io.File;
import java.nio.file.Files;
import jp.valdefen.app.activity.StartActivity;
import jp.valdefen.app.activity.StartParameter;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ShareHelperTest {
	Activity a;
	ShareHelper s = new ShareHelper();

	@Before public void setUp() {
		// Cleared before each build so every test starts StartActivity from the same
		// StartParameter state.
		StartParameter.getInstance().isInitialized = false;
		a = Robolectric.buildActivity(StartActivity.class).setup().get();
		// x.ex is registered like the others and then excluded below, so the chooser must leave it
		// out: four targets give three per-app intents.
		for (String p : new String[] {"com.twitter.android", "x.ex", "com.facebook.katana", "a.mail"}) {
			ResolveInfo r = new ResolveInfo();
			r.activityInfo = new ActivityInfo();
			r.activityInfo.packageName = p;
			r.activityInfo.name = p + ".S";
			r.nonLocalizedLabel = p;
			shadowOf(a.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND), r);
		}
		s.addExcludePackage("x.ex");
	}

	Intent[] share(String text, String url, String image) {
		s.share(a, text, url, image);
		Intent c = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, c.getAction());
		assertEquals("共有", c.getStringExtra(Intent.EXTRA_TITLE));
		// EXTRA_INITIAL_INTENTS has to be present even when empty; if it were missing, t would be
		// null and t.length would throw.
		Object[] t = c.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS);
		Intent[] r = new Intent[t.length + 1];
		r[0] = c.getParcelableExtra(Intent.EXTRA_INTENT);
		System.arraycopy(t, 0, r, 1, t.length);
		return r;
	}

	static Uri stream(Intent i) {
		return i.getParcelableExtra(Intent.EXTRA_STREAM);
	}

	@Test public void sharesImageThroughFileProviderToEachApp() throws Exception {
		File f = new File(a.getFilesDir(), "p.png");
		Files.write(f.toPath(), new byte[] {1, 2, 3});
		s.setTag("tag");
		Intent[] i = share("Hi", "http://u", f.getPath());
		Uri u = Uri.parse("content://jp.valdefen.app.fileprovider/share/image.png");
		assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(new File(a.getCacheDir(), "share/image.png").toPath()));
		assertEquals("image/*", i[0].getType());
		assertEquals(u, stream(i[0]));
		assertEquals("Hi\nhttp://u", i[0].getStringExtra(Intent.EXTRA_TEXT));
		assertEquals(4, i.length);
		// Expected in sorted package order with x.ex absent, so i[1] is a.mail and i[3] is
		// com.twitter.android.
		String[] p = {"a.mail", "com.facebook.katana", "com.twitter.android"};
		for (int n = 1; n < 4; n++) {
			assertEquals(p[n - 1], i[n].getComponent().getPackageName());
			assertEquals(u, stream(i[n]));
		}
		// Only the com.twitter.android intent carries the tag; a.mail keeps the base intent's
		// two-line text.
		assertEquals("Hi #tag http://u", i[3].getStringExtra(Intent.EXTRA_TEXT));
		assertEquals("Hi\nhttp://u", i[1].getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test public void everyAppExcludedBeforeApi29KeepsThePlainIntent() {
		for (String p : new String[] {"com.twitter.android", "com.facebook.katana", "a.mail"}) s.addExcludePackage(p);
		int sdk = Build.VERSION.SDK_INT;
		// The level is restored in finally so a failed assertion cannot leave SDK_INT at 28.
		ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 28);
		try {
			Intent[] i = share("Hi", null, null);
			assertEquals(1, i.length);
			assertEquals(Intent.ACTION_SEND, i[0].getAction());
		} finally {
			ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
		}
	}

	@Test public void withoutImageFacebookGetsUrlAndContentUriPassesAsIs() {
		s.setTwitterFormat("{url}{tag}");
		s.setTag("t");
		// This path does not exist, so no image is attached and the base intent falls back to
		// text/plain.
		Intent[] i = share("Hi", "http://u", "/missing/x.png");
		assertEquals("text/plain", i[0].getType());
		// i[2] is com.facebook.katana, which gets the URL alone; with the format {url}{tag},
		// com.twitter.android gets the URL followed by " #t".
		assertEquals("http://u", i[2].getStringExtra(Intent.EXTRA_TEXT));
		assertEquals("http://u #t", i[3].getStringExtra(Intent.EXTRA_TEXT));
		Uri c = Uri.parse("content://media/external/images/media/7");
		// A content URI reaches every target unchanged, and with no text or URL, a.mail's text is
		// empty rather than null.
		i = share(null, null, c.toString());
		for (int n = 1; n < 4; n++) assertEquals(c, stream(i[n]));
		assertEquals("", i[1].getStringExtra(Intent.EXTRA_TEXT));
	}
}
