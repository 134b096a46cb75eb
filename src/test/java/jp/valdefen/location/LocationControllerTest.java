/*
 * Drives LocationController inside a StartActivity through Robolectric's location and sensor
 * shadows. Fixes are fed with simulateLocation and magnetic and accelerometer readings with
 * sendSensorEventToListeners. The test then reads back position, timestamp, update count, headings
 * and the requests registered with the location manager. restart() stops the controller, sets an
 * accuracy with a fixed distance of 30, starts it again and returns the single request it made.
 * Other tests check the provider-enabled query, the settings intent, and how installed packages
 * are judged by getLocationSettings.
 */
package jp.valdefen.location;

import static android.location.LocationManager.GPS_PROVIDER;
import static android.location.LocationManager.NETWORK_PROVIDER;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.ServiceInfo;
import android.hardware.*;
import android.location.*;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;

import java.time.Duration;
import java.util.List;

import jp.valdefen.app.activity.StartActivity;
import jp.valdefen.app.activity.StartParameter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
public class LocationControllerTest {
	StartActivity a;
	ShadowLocationManager lm;
	SensorManager sm;
	LocationController c;
	int updates;

	@Before public void setUp() {
		StartParameter.getInstance().isInitialized = false;
		a = Robolectric.buildActivity(StartActivity.class).setup().get();
		lm = shadowOf((LocationManager) a.getSystemService(Context.LOCATION_SERVICE));
		sm = (SensorManager) a.getSystemService(Context.SENSOR_SERVICE);
		// Both sensors are added before the controller is built, and the test later expects the
		// controller registered as their listener.
		shadowOf(sm).addSensor(ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD));
		shadowOf(sm).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		c = new LocationController(a);
		c.setUpdateListener(() -> updates++);
	}

	void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	// Fixes 2 s apart, so the shadow's fastest-interval filter lets them through.
	void send(double lat, long time, boolean mock) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		Location l = new Location(GPS_PROVIDER);
		l.setLatitude(lat); l.setLongitude(139); l.setTime(time); l.setMock(mock);
		l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		lm.simulateLocation(l);
		idle();
	}

	/**
	 * Fails unless exactly one request is registered for the provider.
	 */
	LocationRequest only(String provider) {
		List<LocationRequest> r = lm.getLocationRequests(provider);
		assertEquals(1, r.size());
		return r.get(0);
	}

	LocationRequest restart(float accuracy, String provider) {
		c.stop();
		c.setRequestParameter(accuracy, 30);
		c.start();
		return only(provider);
	}

	@Test public void startsAfterSetupAndTakesFixes() {
		// A start straight after construction does nothing; start registers only after the main
		// looper has been idled.
		c.start();
		assertFalse(c.isStarted());
		idle();
		c.start();
		LocationRequest r = only(GPS_PROVIDER);
		// The default request uses a 1000 ms interval and a 10 m distance on the GPS provider,
		// alongside a sensor listener.
		assertEquals(1000, r.getIntervalMillis());
		assertEquals(10f, r.getMinUpdateDistanceMeters(), 0);
		assertTrue(shadowOf(sm).hasListener(c));
		send(35, 5000, false);
		assertEquals(35, c.getLastLatitude(), 0);
		assertEquals(139, c.getLastLongitude(), 0);
		// The fix time of 5000 ms is kept in whole seconds, as 5; a non-mock fix leaves
		// isValidLocation false.
		assertEquals(5, c.getLastTimestamp());
		assertEquals(1, updates);
		assertFalse(c.isValidLocation());
		c.stop();
		assertTrue(lm.getLocationRequests(GPS_PROVIDER).isEmpty());
		assertFalse(shadowOf(sm).hasListener(c));
	}

	@Test public void fixInSameSecondIsIgnoredButMockIsFlagged() {
		idle();
		c.start();
		send(35, 5000, false);
		// 5900 ms is still second 5, so this fix is ignored for position and count, yet its mock
		// flag alone makes isValidLocation true.
		send(35.1, 5900, true);
		assertEquals(35, c.getLastLatitude(), 0);
		assertEquals(1, updates);
		assertTrue(c.isValidLocation());
		// 7000 ms falls in second 7, so this fix is taken.
		send(35.2, 7000, false);
		assertEquals(35.2, c.getLastLatitude(), 0);
		assertEquals(2, updates);
	}

	/**
	 * Criteria's horizontal accuracy and power requirement are both expected to carry the same
	 * level.
	 */
	void criteria(int expected) {
		assertEquals(expected, c.locationClient.criteria.getHorizontalAccuracy());
		assertEquals(expected, c.locationClient.criteria.getPowerRequirement());
	}

	@Test public void accuracySetsCriteriaOnRestart() {
		idle();
		// Accuracy 200 gives MEDIUM, and the 30 m distance passed by restart reaches the request.
		assertEquals(30f, restart(200, GPS_PROVIDER).getMinUpdateDistanceMeters(), 0);
		criteria(Criteria.ACCURACY_MEDIUM);
		// Changing the parameter and calling start while already started keeps MEDIUM; the new
		// value applies only after a stop.
		c.setRequestParameter(600, 30);
		c.start();
		criteria(Criteria.ACCURACY_MEDIUM);
		// 600 gives LOW and 50 gives HIGH.
		restart(600, GPS_PROVIDER);
		criteria(Criteria.ACCURACY_LOW);
		restart(50, GPS_PROVIDER);
		criteria(Criteria.ACCURACY_HIGH);
	}

	@Test public void googleModeUsesFusedClientWithRequest() {
		idle();
		// In Google service mode the request takes the set interval and fastest interval, and its
		// quality follows accuracy. 50 gives high accuracy on GPS; 200 gives balanced and 500 low
		// power, both on the network provider, with the GPS request removed.
		c.setUseGoogleServiceMode(true);
		c.setRequestInterval(5000, 2000);
		LocationRequest r = restart(50, GPS_PROVIDER);
		assertEquals(5000, r.getIntervalMillis());
		assertEquals(2000, r.getMinUpdateIntervalMillis());
		assertEquals(30f, r.getMinUpdateDistanceMeters(), 0);
		assertEquals(LocationRequest.QUALITY_HIGH_ACCURACY, r.getQuality());
		// Fixes still reach the controller in this mode.
		send(36, 9000, false);
		assertEquals(36, c.getLastLatitude(), 0);
		assertEquals(LocationRequest.QUALITY_BALANCED_POWER_ACCURACY, restart(200, NETWORK_PROVIDER).getQuality());
		assertTrue(lm.getLocationRequests(GPS_PROVIDER).isEmpty());
		assertEquals(LocationRequest.QUALITY_LOW_POWER, restart(500, NETWORK_PROVIDER).getQuality());
	}

	void sense(int type, float... values) {
		shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sm.getDefaultSensor(type))
				.setValues(values).setAccuracy(SensorManager.SENSOR_STATUS_ACCURACY_HIGH).build());
	}

	/**
	 * With gravity along z and the field vector (-20 sin d, 20 cos d, -40), the heading the
	 * controller is expected to derive is d degrees.
	 */
	void north(double degrees) {
		double r = Math.toRadians(degrees);
		sense(Sensor.TYPE_MAGNETIC_FIELD, (float) (-20 * Math.sin(r)), (float) (20 * Math.cos(r)), -40);
	}

	@Test public void sensorsGiveHeadingsAfterFix() {
		idle();
		c.start();
		sense(Sensor.TYPE_ACCELEROMETER, 0, 0, 9.8f);
		north(90);
		// Before any fix, no heading is given and the value is -1.
		assertEquals(-1, c.getMagneticHeading(), 0);
		send(35, 5000, false);
		// Declination is taken at the fix's latitude and longitude, at altitude 0 and the current
		// time, and is added to the magnetic heading to give the true heading.
		float decl = new GeomagneticField(35, 139, 0, System.currentTimeMillis()).getDeclination();
		north(90);
		assertEquals(90, c.getMagneticHeading(), 0.01);
		assertEquals(90 + decl, c.getTrueHeading(), 0.01);
		// Headings are smoothed: one reading of 0 after 90 gives 45, and ten more readings bring
		// it to 0 within 0.01.
		north(0);
		assertEquals(45, c.getMagneticHeading(), 0.01);
		for (int i = 0; i < 10; i++) north(0);
		assertEquals(0, c.getMagneticHeading(), 0.01);
		// At magnetic 0 the true heading is expected as 360 plus the declination, not as the
		// declination alone.
		assertEquals(360 + decl, c.getTrueHeading(), 0.01);
	}

	@Test public void locationEnabledAndSettings() {
		// Location counts as enabled when either GPS or network is on.
		lm.setProviderEnabled(GPS_PROVIDER, false);
		lm.setProviderEnabled(NETWORK_PROVIDER, false);
		assertFalse(c.isLocationEnable());
		lm.setProviderEnabled(NETWORK_PROVIDER, true);
		assertTrue(c.isLocationEnable());
		c.openLocationSettings(a);
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(a).getNextStartedActivity().getAction());
	}

	/**
	 * Builds a package that requests one permission and declares services named name + ".service."
	 * + each given name.
	 */
	void install(String name, String permission, String... services) {
		PackageInfo p = new PackageInfo();
		p.packageName = name;
		p.requestedPermissions = new String[] {permission};
		p.services = new ServiceInfo[services.length];
		for (int i = 0; i < services.length; i++) {
			p.services[i] = new ServiceInfo();
			p.services[i].packageName = name;
			p.services[i].name = name + ".service." + services[i];
		}
		shadowOf(a.getPackageManager()).installPackage(p);
	}

	@Test public void mockLocationAppsSkipThisAppAndExclusions() {
		String mock = Manifest.permission.ACCESS_MOCK_LOCATION;
		install("x.plain", Manifest.permission.INTERNET);
		// This app itself requests mock location yet is not counted, and a plain INTERNET app is
		// not counted either.
		shadowOf(a.getPackageManager()).getInternalMutablePackageInfo(a.getPackageName()).requestedPermissions = new String[] {mock};
		assertFalse(c.getLocationSettings(a));
		install("x.mock", mock);
		// Another package requesting mock location is enough for true.
		assertTrue(c.getLocationSettings(a));
		c.excludedPackageNames = new String[] {"782e6d6f636b"}; // "x.mock", made up here
		assertFalse(c.getLocationSettings(a));
		// A package with only OverlayService, or only MapOverlayService, does not count; one with
		// both does.
		install("y.a", Manifest.permission.INTERNET, "OverlayService");
		install("y.b", Manifest.permission.INTERNET, "MapOverlayService");
		assertFalse(c.getLocationSettings(a));
		install("y.c", Manifest.permission.INTERNET, "OverlayService", "MapOverlayService");
		assertTrue(c.getLocationSettings(a));
	}
}
