/*
 * Runs StatusBarUtility against a StartActivity on a Robolectric display that has a standard
 * status bar during each test and none afterwards. initWindowFlag must come first: it sets the
 * window flags, the transparent bar color and the default light flag that the other calls build
 * on. Inset changes from setVisible are posted to the main looper. Each call is therefore followed
 * by idle() before insets or heights are read.
 */
package jp.valdefen.statusbar;

import static android.view.WindowManager.LayoutParams.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.*;
import static org.robolectric.util.ReflectionHelpers.ClassParameter.from;

import android.app.Activity;
import android.graphics.Color;
import android.os.Build;
import android.os.Looper;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowInsetsController;

import java.util.ArrayList;
import java.util.List;

import jp.valdefen.app.activity.StartActivity;
import jp.valdefen.app.activity.StartParameter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StatusBarUtilityTest {
	StartActivity a;
	View d;
	StatusBarUtility s = new StatusBarUtility();

	@Before public void setUp() throws Exception {
		StartParameter.getInstance().isInitialized = false;
		bar("STANDARD_STATUS_BAR");
		a = Robolectric.buildActivity(StartActivity.class).setup().get();
		d = a.getWindow().getDecorView();
		s.initWindowFlag(a);
		idle();
	}

	@After public void tearDown() throws Exception {
		// Takes the bar away again so whatever runs next does not inherit the standard status bar.
		bar("NO_STATUS_BAR");
	}

	// Robolectric's display has a status bar only when its package-private SystemUi is given one.
	void bar(String behavior) throws Exception {
		Class<?> c = Class.forName("org.robolectric.shadows.SystemUi");
		// setStatusBarBehavior takes a nested enum, so the constant named by behavior is read from
		// SystemUi$StatusBarBehavior and passed with that declared type.
		callInstanceMethod(callStaticMethod(c, "systemUiForDefaultDisplay"), "setStatusBarBehavior",
				from(Class.forName(c.getName() + "$StatusBarBehavior"), getStaticField(c, behavior)));
	}

	void idle() { shadowOf(Looper.getMainLooper()).idle(); }

	@Test public void initAndVisibility() {
		int f = FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS | FLAG_LAYOUT_INSET_DECOR | FLAG_LAYOUT_IN_SCREEN;
		int v = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
		assertEquals(f, a.getWindow().getAttributes().flags & f);
		assertEquals(v, d.getSystemUiVisibility() & v);
		assertEquals(Color.TRANSPARENT, a.getWindow().getStatusBarColor());
		assertTrue(s.isLightColor());
		// The game starts full screen: the first hide keeps the bar hidden, a show brings it.
		List<Boolean> heard = new ArrayList<>();
		s.setOnStatusBarChangeListener(heard::add);
		s.setVisible(a, false);
		idle();
		assertFalse(d.getRootWindowInsets().isVisible(WindowInsets.Type.statusBars()));
		assertEquals(0, s.getStatusBarHeight());
		s.setVisible(a, true);
		idle();
		int h = d.getRootWindowInsets().getInsets(WindowInsets.Type.statusBars()).top;
		assertTrue(h > 0);
		assertEquals(h, s.getStatusBarHeight());
		s.setVisible(a, false);
		idle();
		assertEquals(0, s.getStatusBarHeight());
		assertFalse(d.getRootWindowInsets().isVisible(WindowInsets.Type.statusBars()));
		// The first hide changed nothing, so only the show and the second hide were heard.
		assertEquals(List.of(true, false), heard);
	}

	@Test public void olderLevelsInitBeforeAttachAndToggleFullScreenFlag() {
		int sdk = Build.VERSION.SDK_INT;
		try {
			setStaticField(Build.VERSION.class, "SDK_INT", 28);
			// At 28, initWindowFlag is called on an activity that is only created, not resumed,
			// and must not throw.
			new StatusBarUtility().initWindowFlag(Robolectric.buildActivity(Activity.class).create().get());
			// At 26, visibility goes through FLAG_FULLSCREEN: showing clears it and hiding sets
			// it.
			setStaticField(Build.VERSION.class, "SDK_INT", 26);
			s.setVisible(a, true);
			assertEquals(0, a.getWindow().getAttributes().flags & FLAG_FULLSCREEN);
			s.setVisible(a, false);
			assertEquals(FLAG_FULLSCREEN, a.getWindow().getAttributes().flags & FLAG_FULLSCREEN);
		} finally {
			setStaticField(Build.VERSION.class, "SDK_INT", sdk);
		}
	}

	@Test public void lightColorAndDummyBackground() {
		WindowInsetsController w = d.getWindowInsetsController();
		// setLightColor(false) sets APPEARANCE_LIGHT_STATUS_BARS and setLightColor(true) clears
		// it.
		s.setLightColor(a, false);
		assertEquals(WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS, w.getSystemBarsAppearance());
		s.setLightColor(a, true);
		assertEquals(0, w.getSystemBarsAppearance());
		// Here the dummy background request leaves the flag false and creates no view.
		s.setDummyBackground(a, true);
		assertFalse(s.isShowDummyBackground);
		assertNull(s.dummyBackground);
	}
}
