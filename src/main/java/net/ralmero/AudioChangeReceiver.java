/*
 * Broadcast receiver that passes every received intent, unchanged, to the a method of the listener
 * given at construction.
 */
package net.ralmero;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.lanrodex.sdk.AudioChangeListener;

public class AudioChangeReceiver extends BroadcastReceiver {

    public AudioChangeListener listener;

    public AudioChangeReceiver(AudioChangeListener listener) {
        this.listener = listener;
    }

    @Override public void onReceive(Context context, Intent intent) {
        listener.a(intent);
    }
}
