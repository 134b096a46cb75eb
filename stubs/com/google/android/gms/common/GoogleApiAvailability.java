// Stand-in for Play services' GoogleApiAvailability (not available here): the stand-in clients
// are served in this process, so every availability check succeeds.
package com.google.android.gms.common;

import com.google.android.gms.common.api.GoogleApi;
import com.google.android.gms.tasks.Task;

public class GoogleApiAvailability {
	private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

	public static GoogleApiAvailability getInstance() {
		return INSTANCE;
	}

	public Task<Void> checkApiAvailability(GoogleApi api, GoogleApi... apis) {
		return new Task<>(true);
	}
}
