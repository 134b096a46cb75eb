/*
 * Exercises NetworkHelper's cached host and version name and AssetServiceManager's binding of
 * AssetService. All of these keep static state, so reset() clears those fields and the
 * StartParameter flag before every test. The service test follows one binding from GetAsset,
 * through the started intent, to a real AssetService. It checks that the service's handler thread
 * starts and ends on destroy, and that stopping the activity unbinds exactly once.
 */
package jp.valdefen.libs;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.Intent;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import jp.valdefen.app.activity.StartActivity;
import jp.valdefen.app.activity.StartParameter;
import jp.valdefen.libs.network.NetworkHelper;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

import java.util.List;
import java.util.concurrent.*;

@RunWith(RobolectricTestRunner.class)
public class AssetTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private final ShadowApplication shadowApp = shadowOf(app);

	@Before public void reset() {
		NetworkHelper.host = null;
		NetworkHelper.versionName = null;
		AssetServiceManager.mBound = false;
		AssetInfo.context = null;
		StartParameter.getInstance().isInitialized = false;
	}

	private void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test public void hostIsKeptAndReadOnceAndVersionIsCached() {
		Robolectric.buildActivity(StartActivity.class).setup();
		// The host is read once during StartActivity setup and kept as "", so the preference
		// written afterwards is not seen.
		assertEquals("", NetworkHelper.GetHost());
		app.getSharedPreferences(NetworkHelper.PREFERENCE_NAME, 0).edit().putString("host", "other").commit();
		assertEquals("", NetworkHelper.GetHost());
		NetworkHelper.SetHost("cdn.local");
		assertEquals("cdn.local", NetworkHelper.GetHost());
		// With the field cleared, GetHost gives back the value SetHost stored, so SetHost also
		// persists it.
		NetworkHelper.host = null;
		assertEquals("cdn.local", NetworkHelper.GetHost());

		assertEquals("1.0", NetworkHelper.GetVersionName());
		// The version name was cached by the first call; changing the package info and clearing
		// currentActivity does not change the answer.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "1.2";
		UnityPlayer.currentActivity = null;
		assertEquals("1.0", NetworkHelper.GetVersionName());
	}

	@Test public void getAssetBindsServiceThatRunsAssetAndStopUnbindsOnce() throws Exception {
		// From a plain Activity, GetAsset still returns 0 but starts no service.
		assertEquals(0, AssetServiceManager.GetAsset(Robolectric.buildActivity(Activity.class).setup().get(), "x"));
		idle();
		assertNull(shadowApp.getNextStartedService());

		ActivityController<StartActivity> activity = Robolectric.buildActivity(StartActivity.class).setup();
		// Binding from StartActivity records an intent for AssetService carrying the asset name as
		// the "asset" extra, and sets AssetInfo.context to the application.
		assertEquals(0, AssetServiceManager.GetAsset(UnityPlayer.currentActivity, "list"));
		idle();
		Intent bound = shadowApp.getNextStartedService();
		assertEquals(AssetService.class.getName(), bound.getComponent().getClassName());
		assertEquals("list", bound.getStringExtra("asset"));
		assertSame(app, AssetInfo.context);
		ServiceController<AssetService> controller = Robolectric.buildService(AssetService.class, bound).create().bind();
		AssetService service = controller.get();
		CountDownLatch ran = new CountDownLatch(1);
		// Posting to the service handler and waiting shows its looper thread is running before the
		// service is torn down.
		service.mServiceHandler.post(ran::countDown);
		assertTrue(ran.await(5, TimeUnit.SECONDS));
		Thread thread = service.mServiceLooper.getThread();
		// Unbinding and destroying must quit that looper, so the thread ends within the join
		// timeout.
		controller.unbind().destroy();
		thread.join(5000);
		assertFalse(thread.isAlive());

		// While already bound, asking for "other" yields no intent with that name: the next
		// recorded intent still carries "list", and mBound stays true.
		assertEquals(0, AssetServiceManager.GetAsset(activity.get(), "other"));
		idle();
		assertEquals("list", shadowApp.getNextStartedService().getStringExtra("asset"));
		assertTrue(AssetServiceManager.mBound);
		// The activity is stopped twice, yet the connection is unbound exactly once.
		activity.pause().stop().restart().start().resume().pause().stop();
		assertEquals(List.of(AssetServiceManager.mServiceConnection), shadowApp.getUnboundServiceConnections());
	}
}
