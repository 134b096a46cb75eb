// Stand-in for Play services' LocationAvailability (not available here): only the type that
// LocationCallback.onLocationAvailability takes; the fused stand-in never reports it.
package com.google.android.gms.location;

public final class LocationAvailability {
	private LocationAvailability() {
	}
}
