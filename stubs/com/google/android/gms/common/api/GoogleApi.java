// Stand-in for Play services' GoogleApi (not available here): the base of the API clients that
// GoogleApiAvailability checks.
package com.google.android.gms.common.api;

public abstract class GoogleApi {
}
