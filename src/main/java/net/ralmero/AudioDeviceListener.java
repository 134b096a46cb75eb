/*
 * Audio device callback for API level 23 (M) and later that turns each device add or remove event
 * into a bare intent and passes it to the listener's a method.
 */
package net.ralmero;

import android.annotation.TargetApi;
import android.content.Intent;
import android.media.AudioDeviceCallback;
import android.media.AudioDeviceInfo;
import android.os.Build;

import com.lanrodex.sdk.AudioChangeListener;

@TargetApi(Build.VERSION_CODES.M)
public class AudioDeviceListener extends AudioDeviceCallback {

    public AudioChangeListener listener;

    public AudioDeviceListener(AudioChangeListener listener) {
        this.listener = listener;
    }

    @Override public void onAudioDevicesAdded(AudioDeviceInfo[] addedDevices) {
        // The device array is not passed on, so the action name is the only thing that tells the
        // listener which event happened.
        Intent intent = new Intent("VxaDevicesAdded");
        listener.a(intent);
    }

    @Override public void onAudioDevicesRemoved(AudioDeviceInfo[] removedDevices) {
        Intent intent = new Intent("VxaDevicesRemoved");
        listener.a(intent);
    }
}
