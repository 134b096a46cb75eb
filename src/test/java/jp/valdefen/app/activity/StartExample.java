/*
 * Nothing is asserted, so the run passes for any link; for the default link StartActivityTest
 * expects /news?k=lt&v=42 and a saved lt of 42.
 */
package jp.valdefen.app.activity;

import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start, as Unity does it: launches StartActivity with a link of the app's scheme (the system
 * property "link") and prints what the plug-in made of it. Run: mvn -q test -Dtest=StartExample
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
	@Test public void start() {
		String link = System.getProperty("link", "valdefen://open/news?k=lt&v=42");
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
		Robolectric.buildActivity(StartActivity.class, intent).setup();
		// The parameter is read only after setup, because StartActivity fills the shared singleton
		// during setup.
		StartParameter parameter = StartParameter.getInstance();
		System.out.println("link: " + link);
		System.out.println("start parameter: " + parameter.getDefaultSchemeParam());
		System.out.println("saved lt: " + parameter.loadPlayerPrefs("lt"));
	}
}
