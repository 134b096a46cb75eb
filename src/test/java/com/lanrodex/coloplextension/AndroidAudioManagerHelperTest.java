/*
 * Robolectric tests of AndroidAudioManagerHelper's voice chat and Bluetooth microphone modes, run
 * against shadowed audio and Bluetooth services. setUp builds a live activity, its AudioManager
 * and a fresh helper, and registers a shadow headset as the adapter's HEADSET profile proxy. The
 * tests check the audio mode, the speakerphone, the headset audio link and the count of registered
 * receivers, before and after close().
 */
package com.lanrodex.coloplextension;

import static android.media.AudioManager.MODE_IN_COMMUNICATION;
import static android.media.AudioManager.MODE_NORMAL;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.media.audiofx.AudioEffect;
import android.os.Looper;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowAudioEffect;
import org.robolectric.shadows.ShadowBluetoothHeadset;

@RunWith(RobolectricTestRunner.class)
public class AndroidAudioManagerHelperTest {
	Activity a;
	AudioManager am;
	AndroidAudioManagerHelper h;
	BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
	BluetoothHeadset headset = Shadow.newInstanceOf(BluetoothHeadset.class);
	BluetoothDevice d = adapter.getRemoteDevice("00:11:22:33:44:55");

	@Before public void setUp() {
		a = Robolectric.buildActivity(Activity.class).setup().get();
		am = (AudioManager) a.getSystemService(Context.AUDIO_SERVICE);
		h = new AndroidAudioManagerHelper(a);
		shadowOf(adapter).setProfileProxy(BluetoothProfile.HEADSET, headset);
	}

	/**
	 * Counts the application's broadcast receivers, which shows whether the helper has registered
	 * or unregistered its listener.
	 */
	int receivers() { return shadowOf(a.getApplication()).getRegisteredReceivers().size(); }

	@Test public void voiceChatModeFollowsHeadset() {
		// Registers an echo canceller effect; the next test shows that without one the helper
		// changes neither mode nor speaker.
		ShadowAudioEffect.addEffect(new AudioEffect.Descriptor(AudioEffect.EFFECT_TYPE_AEC.toString(),
				"00000000-0000-0000-0000-000000000001", AudioEffect.EFFECT_AUXILIARY, "aec", "x"));
		h.startVoiceChatMode();
		assertEquals(1, receivers());
		assertEquals(MODE_IN_COMMUNICATION, am.getMode());
		assertTrue(am.isSpeakerphoneOn());
		AudioDeviceInfo wired = AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_WIRED_HEADSET).build();
		// Adding a wired headset with callbacks notified must, with no broadcast, drop back to
		// normal mode and turn the speaker off.
		shadowOf(am).addOutputDevice(wired, true);
		assertEquals(MODE_NORMAL, am.getMode());
		assertFalse(am.isSpeakerphoneOn());
		// The removal notifies no callbacks, so only the headset-plug broadcast, delivered when
		// the main looper idles, can restore communication mode and the speaker.
		shadowOf(am).removeOutputDevice(wired, false);
		a.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(MODE_IN_COMMUNICATION, am.getMode());
		assertTrue(am.isSpeakerphoneOn());
		h.close();
		assertEquals(0, receivers());
		assertEquals(MODE_NORMAL, am.getMode());
		assertFalse(am.isSpeakerphoneOn());
		// After close, a mode set from outside must survive a new headset, which shows that the
		// helper no longer reacts to device changes.
		am.setMode(MODE_IN_COMMUNICATION);
		shadowOf(am).addOutputDevice(wired, true);
		assertEquals(MODE_IN_COMMUNICATION, am.getMode());
	}

	@Test public void withoutEchoCancellerSpeakerIsLeftAlone() {
		// The speaker is already on and no echo canceller is registered, so the helper must not
		// enter communication mode and must not turn the speaker off on close.
		am.setSpeakerphoneOn(true);
		h.startVoiceChatMode();
		assertEquals(MODE_NORMAL, am.getMode());
		h.close();
		assertTrue(am.isSpeakerphoneOn());
	}

	@Test public void bluetoothMicOnConnectedHeadsetUntilClose() {
		((ShadowBluetoothHeadset) Shadow.extract(headset)).addConnectedDevice(d);
		// With a headset connected before the start, audio is linked at once; close ends the link,
		// closes the profile proxy and unregisters the receivers.
		h.startBluetoothMic();
		assertTrue(headset.isAudioConnected(d));
		h.close();
		assertFalse(headset.isAudioConnected(d));
		assertFalse(shadowOf(adapter).hasActiveProfileProxy(BluetoothProfile.HEADSET));
		assertEquals(0, receivers());
	}

	@Test public void bluetoothMicOnLaterHeadsetAfterASecond() {
		h.startBluetoothMic();
		((ShadowBluetoothHeadset) Shadow.extract(headset)).addConnectedDevice(d);
		a.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_CONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, d));
		shadowOf(Looper.getMainLooper()).idle();
		// Right after the ACL broadcast the audio link is still down; only one further second of
		// main-looper time brings it up.
		assertFalse(headset.isAudioConnected(d));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertTrue(headset.isAudioConnected(d));
	}
}
