// Stand-in for Firebase's MessageForwardingService (Firebase is not here): a plain Service that
// StartActivity forwards push messages to; it handles nothing itself.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class MessageForwardingService extends Service {
	@Override public IBinder onBind(Intent intent) {
		return null;
	}
}
