// Stand-in for Play services' LocationRequest (not available here): the settings that
// FusedLocationProviderClient hands on to the platform LocationManager.
package com.google.android.gms.location;

public class LocationRequest {
	// Same numbers as the platform's LocationRequest qualities.
	public static final int PRIORITY_HIGH_ACCURACY = 100;
	public static final int PRIORITY_BALANCED_POWER_ACCURACY = 102;
	public static final int PRIORITY_LOW_POWER = 104;

	// Defaults of the real create(): balanced, every hour, at most every 10 minutes.
	int priority = PRIORITY_BALANCED_POWER_ACCURACY;
	long interval = 60 * 60 * 1000;
	long fastestInterval = 10 * 60 * 1000;
	float smallestDisplacement;

	public static LocationRequest create() {
		return new LocationRequest();
	}

	public LocationRequest setPriority(int priority) {
		this.priority = priority;
		return this;
	}

	/** Milliseconds between wanted updates. */
	public LocationRequest setInterval(long millis) {
		// fastestInterval stays at 10 minutes; the real setter makes it interval/6 unless
		// setFastestInterval was called, so 60000 gives 10000.
		interval = millis;
		return this;
	}

	/** The shortest gap in milliseconds at which updates are taken. */
	public LocationRequest setFastestInterval(long millis) {
		fastestInterval = millis;
		return this;
	}

	/** Metres moved before a new update. */
	public LocationRequest setSmallestDisplacement(float meters) {
		smallestDisplacement = meters;
		return this;
	}
}
