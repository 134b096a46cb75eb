/*
 * Sends device location fixes to a single listener. It uses the fused provider when Play Services
 * is available and the caller has chosen Google service mode, and the platform LocationManager
 * otherwise. The constructor starts an asynchronous Play Services check, and only when that check
 * finishes does configure build the request and criteria and set initialized, so start does
 * nothing until then. start maps desiredAccuracy to a priority tier, registers on the given looper
 * and records which path it used, and stop unregisters from that same path. dispose stops updates
 * and drops every reference.
 */
package jp.valdefen.location;

import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApi;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

public class LocationClient {

	public FusedLocationProviderClient fusedLocationClient;
	public LocationRequest locationRequest;

	public LocationManager locationManager;
	public Criteria criteria;
	/**
	 * Records whether start chose the fused path, so stop removes updates from the same source
	 * that was registered.
	 */
	public boolean fusedUpdatesRunning;
	public LocationClientListener locationClientListener;

	/**
	 * Stays false until the availability check completes, and also when the check fails.
	 */
	public boolean playServicesAvailable;
	public boolean initialized = false; //has call it setup
	public boolean started     = false;

	/**
	 * Meters. start maps values below 100 to the high tier, below 500 to the balanced or medium
	 * tier, and anything else to low. For example, 250 gives balanced.
	 */
	public float desiredAccuracy  = 10;
	public float distanceFilter   = 10;
	/**
	 * Milliseconds. Only the fused path uses requestInterval. The platform path uses
	 * fastestInterval as its minimum time between updates.
	 */
	public int   requestInterval  = 10 * 1000;
	public int   fastestInterval  = 1000;
	public boolean useGoogleServiceMode = false;

	public interface LocationClientListener {
		void onLocationUpdate(Location location);
	}

	/**
	 * FusedLocationProviderClientとLocationManagerはContextを持っているため、アプリケーションの生存期間に必ず
	 * 寄り添う。
	 * よって内部メモリーリークを発生させないように必ずdisposeを呼ぶこと。
	 * @param context
	 */
	public LocationClient(final Context context) {
		fusedLocationClient = LocationServices.getFusedLocationProviderClient(context);
		locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

		// configure runs whether the check succeeds or fails, and only the success flag differs.
		GoogleApiAvailability.getInstance().checkApiAvailability(fusedLocationClient, new GoogleApi[0]).addOnCompleteListener(new OnCompleteListener<Void>() {
			@Override
			public void onComplete(Task<Void> task) {
				playServicesAvailable = task.isSuccessful();
				configure(context);
			}
		});
	}

	/**
	 * Updates are removed before the clients are nulled, because stop needs them.
	 */
	public void dispose() {
		stop();

		fusedLocationClient = null;
		locationRequest = null;
		locationManager = null;
		criteria = null;
		locationClientListener = null;
	}

	public boolean getUseGoogleServiceMode() {
		return useGoogleServiceMode;
	}

	public boolean isInitialized() {
		return initialized;
	}

	/**
	 * The non-short-circuit | means both providers are queried. The result is true if either one
	 * is enabled.
	 */
	public boolean isLocationEnable() {
		return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
				| locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
	}

	public boolean isStarted() {
		return started;
	}

	public void setDesiredAccuracy(float value) {
		desiredAccuracy = value;
	}

	public void setDistanceFilter(float value) {
		distanceFilter = value;
	}

	public void setLocationClientListener(LocationClientListener listener) {
		locationClientListener = listener;
	}

	/**
	 * New values take effect only at the next start.
	 */
	public void setRequestInterval(int baseRequestInterval, int minRequestInterval) {
		requestInterval = baseRequestInterval;
		fastestInterval = minRequestInterval;
	}

	public void setUseGoogleServiceMode(boolean value) {
		useGoogleServiceMode = value;
	}

	public void start() {
		start(Looper.getMainLooper());
	}

	/**
	 * Returning early when already started stops updates from being registered twice. Settings
	 * changed while running apply only after a stop and a new start.
	 */
	public void start(Looper mainLooper) {
		if (!initialized || started) {
			return;
		}

		if (playServicesAvailable && useGoogleServiceMode) {
			locationRequest.setSmallestDisplacement(distanceFilter).setInterval(requestInterval).setFastestInterval(fastestInterval);
			if (desiredAccuracy < 100) {
				locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
			} else if (desiredAccuracy < 500) {
				locationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
			} else {
				locationRequest.setPriority(LocationRequest.PRIORITY_LOW_POWER);
			}

			fusedLocationClient.setMockMode(false);
			fusedLocationClient.requestLocationUpdates(locationRequest, locationCallback, mainLooper);
			fusedUpdatesRunning = true;
		} else {
			if (desiredAccuracy < 100) {
				criteria.setHorizontalAccuracy(Criteria.ACCURACY_HIGH);
				criteria.setVerticalAccuracy(Criteria.ACCURACY_HIGH);
				criteria.setPowerRequirement(Criteria.POWER_HIGH);
			} else if (desiredAccuracy < 500) {
				criteria.setHorizontalAccuracy(Criteria.ACCURACY_MEDIUM);
				criteria.setVerticalAccuracy(Criteria.ACCURACY_MEDIUM);
				criteria.setPowerRequirement(Criteria.POWER_MEDIUM);
			} else {
				criteria.setHorizontalAccuracy(Criteria.ACCURACY_LOW);
				criteria.setVerticalAccuracy(Criteria.ACCURACY_LOW);
				criteria.setPowerRequirement(Criteria.POWER_LOW);
			}
			// The criteria decide which platform provider is used. Updates arrive at most every
			// fastestInterval ms and only after a move of distanceFilter meters.
			locationManager.requestLocationUpdates(fastestInterval, distanceFilter, criteria, locationListener, mainLooper);
			fusedUpdatesRunning = false;
		}
		started = true;
	}

	public void stop() {
		if (!started) {
			return;
		}

		// If the fused path is not running, the platform listener registered by start is the one
		// removed.
		if (playServicesAvailable && fusedUpdatesRunning) {
			fusedLocationClient.removeLocationUpdates(locationCallback);
			fusedUpdatesRunning = false;
		} else {
			locationManager.removeUpdates(locationListener);
		}
		started = false;
	}

	/**
	 * locationRequest exists only when Play Services is available, and start checks that same flag
	 * before using it. The high-accuracy defaults set here are overwritten by start's accuracy
	 * tiers.
	 */
	private void configure(Context context) {
		if (playServicesAvailable) {
			locationRequest = LocationRequest.create().setInterval(requestInterval).setFastestInterval(fastestInterval);
		}

		criteria = new Criteria();
		criteria.setHorizontalAccuracy(Criteria.ACCURACY_HIGH);
		criteria.setVerticalAccuracy(Criteria.ACCURACY_HIGH);
		criteria.setAltitudeRequired(true);
		criteria.setSpeedRequired(true);
		criteria.setSpeedAccuracy(Criteria.ACCURACY_HIGH);
		criteria.setCostAllowed(true);
		criteria.setPowerRequirement(Criteria.POWER_HIGH);

		initialized = true;
	}

	/**
	 * Sends each platform fix to the current listener and ignores status and provider events.
	 */
	public final LocationListener locationListener = new LocationListener() {
		@Override
		public void onLocationChanged(Location location) {
			if (locationClientListener != null) {
				locationClientListener.onLocationUpdate(location);
			}
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onProviderDisabled(String provider) {
		}
	};

	/**
	 * From each fused batch, only the newest location is forwarded.
	 */
	public final LocationCallback locationCallback = new LocationCallback() {
		@Override
		public void onLocationResult(LocationResult locationResult) {
			Location location = locationResult.getLastLocation();
			if (locationClientListener != null) {
				locationClientListener.onLocationUpdate(location);
			}
		}

		@Override
		public void onLocationAvailability(LocationAvailability locationAvailability) {
		}
	};
}
