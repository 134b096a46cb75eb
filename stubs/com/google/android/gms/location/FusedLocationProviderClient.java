// Stand-in for Play services' FusedLocationProviderClient (not available here): hands each
// request on to the platform LocationManager and gives the callback the fixes that it delivers.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApi;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FusedLocationProviderClient extends GoogleApi {
	private final LocationManager locationManager;
	private final Map<LocationCallback, LocationListener> listeners = new HashMap<>();

	FusedLocationProviderClient(Context context) {
		locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	/** This client injects no fixes of its own; the project only turns mock mode off. */
	public void setMockMode(boolean isMockMode) {
	}

	/**
	 * High accuracy asks the GPS provider, other priorities the network provider. A new request for
	 * the same callback replaces the earlier one. The callback runs on looper.
	 */
	public void requestLocationUpdates(LocationRequest request, final LocationCallback callback, Looper looper) {
		removeLocationUpdates(callback);
		LocationListener listener = new LocationListener() {
			@Override
			public void onLocationChanged(Location location) {
				callback.onLocationResult(LocationResult.create(Collections.singletonList(location)));
			}

			@Override
			public void onLocationChanged(List<Location> locations) {
				callback.onLocationResult(LocationResult.create(locations));
			}
		};
		// One platform provider serves each request, unlike the fused provider, which blends GPS,
		// Wi-Fi and cell sources; a device without the chosen provider makes LocationManager throw
		// IllegalArgumentException.
		String provider = request.priority == LocationRequest.PRIORITY_HIGH_ACCURACY
				? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER;
		android.location.LocationRequest platformRequest = new android.location.LocationRequest.Builder(request.interval)
				.setMinUpdateIntervalMillis(request.fastestInterval)
				.setMinUpdateDistanceMeters(request.smallestDisplacement)
				.setQuality(request.priority)
				.build();
		locationManager.requestLocationUpdates(provider, platformRequest, new Handler(looper)::post, listener);
		listeners.put(callback, listener);
	}

	public void removeLocationUpdates(LocationCallback callback) {
		LocationListener listener = listeners.remove(callback);
		if (listener != null) {
			locationManager.removeUpdates(listener);
		}
	}
}
