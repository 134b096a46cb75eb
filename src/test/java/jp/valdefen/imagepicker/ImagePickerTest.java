/*
 * Drives the ImagePicker fragment inside a StartActivity. Each test asks the picker to open the
 * gallery or the camera, answers the started activity through Robolectric's shadow, and reads the
 * listener's callbacks from got. A picked URI is stored as is and a cancel as "cancel". The camera
 * test also checks the content resolver's recorded inserts and deletes.
 */
package jp.valdefen.imagepicker;

import static android.app.Activity.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import java.util.ArrayList;
import java.util.List;
import jp.valdefen.app.activity.StartActivity;
import jp.valdefen.app.activity.StartParameter;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;

@RunWith(RobolectricTestRunner.class)
public class ImagePickerTest {
	Activity a;
	ImagePicker p;
	List<String> got = new ArrayList<>();

	@Before public void setUp() {
		// StartParameter is a singleton that lives across tests in the same JVM; clearing
		// isInitialized lets each StartActivity set up from scratch.
		StartParameter.getInstance().isInitialized = false;
		a = Robolectric.buildActivity(StartActivity.class).setup().get();
		p = ImagePicker.create(a);
		// The picker is added through a fragment transaction, and idling runs it so the tag lookup
		// in the first test finds p.
		idle();
		p.setImagePickerListener(new ImagePicker.ImagePickerListener() {
			public void onPicked(String uri) { got.add(uri); }
			public void onCancel() { got.add("cancel"); }
		});
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Takes the intent the picker just started, returns the result to the activity, then idles so
	 * the listener has run before the caller checks got.
	 */
	Intent answer(int code, Intent data) {
		Intent i = shadowOf(a).getNextStartedActivity();
		shadowOf(a).receiveResult(i, code, data);
		idle();
		return i;
	}

	@Test public void picksFromGalleryAndDisposes() {
		assertSame(p, a.getFragmentManager().findFragmentByTag(ImagePicker.TAG));
		p.open();
		Intent i = answer(RESULT_OK, new Intent().setData(Uri.parse("content://m/1")));
		assertEquals(Intent.ACTION_PICK, i.getAction());
		assertEquals("image/*", i.getType());
		assertEquals("[content://m/1]", got.toString());
		p.dispose();
		idle();
		assertNull(a.getFragmentManager().findFragmentByTag(ImagePicker.TAG));
	}

	@Test public void cameraWritesToReservedRowAndOtherResultsCancel() {
		p.openCamera();
		String u = p.saveUri.toString();
		// A camera result with RESULT_OK and no data makes the picker report its own saveUri, the
		// row it inserted into MediaStore.
		Intent i = answer(RESULT_OK, null);
		ShadowContentResolver.InsertStatement s = shadowOf(a.getContentResolver()).getInsertStatements().get(0);
		assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, s.getUri());
		assertEquals("image/jpeg", s.getContentValues().getAsString(MediaStore.Images.Media.MIME_TYPE));
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, i.getAction());
		assertEquals(p.saveUri, i.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
		p.openCamera();
		// When the camera does return data, that URI is reported instead; RESULT_CANCELED and
		// RESULT_FIRST_USER both report a cancel.
		answer(RESULT_OK, new Intent().setData(Uri.parse("content://c/2")));
		p.open();
		answer(RESULT_CANCELED, null);
		p.openCamera();
		answer(RESULT_FIRST_USER, null);
		assertEquals("[" + u + ", content://c/2, cancel, cancel]", got.toString());
		// Across three camera launches only one delete is recorded, and it targets the picker's
		// current saveUri.
		assertEquals(List.of(p.saveUri), shadowOf(a.getContentResolver()).getDeletedUris());
	}
}
