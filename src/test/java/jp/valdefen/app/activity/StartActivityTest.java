package jp.valdefen.app.activity;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.net.Uri;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartActivityTest {
	private final StartParameter parameter = StartParameter.getInstance();

	@Before public void resetSharedParameter() {
		parameter.isInitialized = false;
		parameter.clear();
	}

	@Test public void startByLinkStoresPathAndQueryAndSavesAllowedKey() {
		Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("valdefen://open/news?k=lt&v=42"));
		Robolectric.buildActivity(StartActivity.class, link).setup();

		assertEquals("valdefen", parameter.targetSchemeName);
		assertEquals("/news?k=lt&v=42", parameter.getDefaultSchemeParam());
		assertEquals("42", parameter.loadPlayerPrefs("lt"));
	}
}
