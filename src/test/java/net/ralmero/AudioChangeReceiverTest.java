/*
 * Checks that two audio sources reach a listener as intents. AudioChangeReceiver passes on a
 * headset-plug broadcast, and AudioDeviceListener turns device callbacks into intents with their
 * own action names. Both listeners add to one list, so the assertion also fixes the order of their
 * events.
 */
package net.ralmero;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.AudioDeviceInfoBuilder;

@RunWith(RobolectricTestRunner.class)
public class AudioChangeReceiverTest {
	@Test public void changesReachListener() {
		Context ctx = RuntimeEnvironment.getApplication();
		List<String> heard = new ArrayList<>();
		ctx.registerReceiver(new AudioChangeReceiver(i -> heard.add(i.getAction())), new IntentFilter(AudioManager.ACTION_HEADSET_PLUG));
		ctx.sendBroadcast(new Intent(AudioManager.ACTION_HEADSET_PLUG));
		// Broadcasts are delivered on the main looper, so it is idled before the device callbacks
		// add to the same list.
		shadowOf(Looper.getMainLooper()).idle();
		AudioManager am = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
		am.registerAudioDeviceCallback(new AudioDeviceListener(i -> heard.add(i.getAction())), null);
		AudioDeviceInfo d = AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_USB_HEADSET).build();
		shadowOf(am).addOutputDevice(d, true);
		shadowOf(am).removeOutputDevice(d, true);
		assertEquals(List.of(AudioManager.ACTION_HEADSET_PLUG, "VxaDevicesAdded", "VxaDevicesAdded", "VxaDevicesRemoved"), heard);
	}
}
