/*
 * Runs BitmapLoader on real JPEG files written into the activity's cache directory. It decodes the
 * base64 string that BitmapLoader hands back and checks the bitmap's size and EXIF turning.
 * image() writes a blank JPEG with an optional orientation tag and returns its file URI. load()
 * starts a load and blocks until both the background work and the main-thread callback have run.
 * Two more tests call BitmapLoadTask.applyExifOrientation and calculateInSampleSize directly,
 * without loading anything.
 */
package jp.valdefen.imagepicker;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.util.Base64;
import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BitmapLoaderTest {
	Activity a = Robolectric.buildActivity(Activity.class).get();

	String image(int w, int h, String orientation) throws Exception {
		Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		// The file is named by width only, so images of the same width overwrite each other; each
		// test reads the file right after writing it.
		File f = new File(a.getCacheDir(), w + ".jpg");
		try (FileOutputStream o = new FileOutputStream(f)) {
			b.compress(Bitmap.CompressFormat.JPEG, 100, o);
		}
		if (orientation != null) {
			ExifInterface e = new ExifInterface(f.getPath());
			e.setAttribute(ExifInterface.TAG_ORIENTATION, orientation);
			e.saveAttributes();
		}
		return Uri.fromFile(f).toString();
	}

	Bitmap load(String uri, int size) throws Exception {
		String[] r = new String[1];
		BitmapLoader.load(a, uri, size, s -> r[0] = s);
		CountDownLatch done = new CountDownLatch(1);
		// The latch task is queued behind whatever already sits on the serial executor, so once it
		// counts down the earlier load work is done; idling the main looper then delivers the
		// callback into r[0].
		AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
		assertTrue(done.await(10, TimeUnit.SECONDS));
		shadowOf(Looper.getMainLooper()).idle();
		// An empty string stands for failure, and load returns null for it instead of decoding.
		assertTrue(r[0].isEmpty() || r[0].startsWith("iVBOR"));
		byte[] png = Base64.decode(r[0], 0);
		return r[0].isEmpty() ? null : BitmapFactory.decodeByteArray(png, 0, png.length);
	}

	@Test public void loadsShrunkAndTurnedPng() throws Exception {
		// 800x600 with orientation 6 is turned to 600x800, then scaled so the longer side is 100:
		// 600 * 100 / 800 = 75 wide.
		Bitmap b = load(image(800, 600, "6"), 100);
		assertEquals(75, b.getWidth());
		assertEquals(100, b.getHeight());
	}

	@Test public void keepsSizeAtZeroAndFailsOnUnreadableUri() throws Exception {
		// Size 0 disables scaling, so the 40x30 image with orientation 8 only swaps sides to
		// 30x40; the 40x20 image at size 100 stays 40x20, so smaller images are not enlarged.
		Bitmap b = load(image(40, 30, "8"), 0);
		assertEquals(30, b.getWidth());
		assertEquals(40, b.getHeight());
		b = load(image(40, 20, null), 100);
		assertEquals(40, b.getWidth());
		assertNull(load("file:///missing.jpg", 100));
	}

	// Where each orientation sends the x and y axes: 5 is a transpose, 7 a transverse.
	@Test public void exifOrientationTurnsAndFlipsAsItsMeaning() throws Exception {
		// Row o - 2 holds the mapped x unit vector followed by the mapped y unit vector; for 6, x
		// goes to (0, 1) and y to (-1, 0).
		float[][] want = {{-1, 0, 0, 1}, {-1, 0, 0, -1}, {1, 0, 0, -1}, {0, 1, 1, 0}, {0, 1, -1, 0}, {0, -1, -1, 0}, {0, -1, 1, 0}};
		for (int o = 2; o <= 8; o++) {
			Matrix m = new Matrix();
			// The task is built only to reach applyExifOrientation, so its callback is null; the
			// method must return true for every orientation from 2 to 8.
			assertTrue(new BitmapLoader.BitmapLoadTask(a.getContentResolver(), Uri.parse(image(4, 2, "" + o)), 0, null).applyExifOrientation(m));
			float[] axes = {1, 0, 0, 1};
			m.mapVectors(axes);
			assertArrayEquals("orientation " + o, want[o - 2], axes, 1e-4f);
		}
	}

	@Test public void sampleSizeIsPowerOfTwoBelowShorterSideRatio() {
		BitmapFactory.Options o = new BitmapFactory.Options();
		// The expected value is the largest power of two strictly below the shorter side divided
		// by 500, and at least 1: 3000 / 500 = 6 gives 4, 2000 / 500 = 4 gives 2, and 1000 / 500 =
		// 2 gives 1.
		int[][] c = {{4000, 3000, 4}, {3000, 4000, 4}, {1000, 2000, 1}, {4000, 2000, 2}, {100, 50, 1}};
		for (int[] x : c) {
			o.outWidth = x[0];
			o.outHeight = x[1];
			assertEquals(x[2], BitmapLoader.calculateInSampleSize(o, 500));
		}
	}
}
