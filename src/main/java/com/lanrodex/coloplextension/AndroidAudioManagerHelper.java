/*
 * Sets the audio mode and speakerphone for voice chat, depending on whether a headset is connected
 * and whether echo cancellation is available. It can also start Bluetooth headset voice
 * recognition on a connected headset. startVoiceChatMode registers a headset-plug receiver and,
 * from API 23, an audio device callback; both re-run changeVoiceChatMode on each event.
 * startBluetoothMic requests the headset profile proxy and listens for new ACL connections, and
 * the listeners share headset, headsetDevice and closed. close() sets closed first so late
 * callbacks return early, undoes only what the start methods set up, then restores MODE_NORMAL.
 */
package com.lanrodex.coloplextension;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioDeviceCallback;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.media.audiofx.AcousticEchoCanceler;
import android.os.Build;
import android.os.Handler;

import java.util.List;

/* ====================================================================================================================
 * Class for managing audio mode of app and enable device bluetooth connection
 =====================================================================================================================*/

public class AndroidAudioManagerHelper implements Cloneable
{
	
	public AudioManager audioManager;
	public Context context;
	/**
	 * voiceChatStarted and bluetoothMicStarted tell close() which receivers were registered.
	 * Unregistering a receiver that was never registered throws IllegalArgumentException.
	 */
	public boolean voiceChatStarted;
	/**
	 * Set whenever changeVoiceChatMode toggles the speakerphone; close() then turns the
	 * speakerphone off.
	 */
	public boolean speakerphoneChanged;
	public boolean bluetoothMicStarted;
	public boolean closed;
	public BluetoothAdapter bluetoothAdapter;
	/**
	 * Set by profileListener when the proxy connects, cleared on service disconnect or close().
	 */
	public BluetoothHeadset headset;
	public BluetoothDevice headsetDevice;
	
	// Create the Receiver that will be notified when a new Bluetooth device connects. //
	public BroadcastReceiver aclReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (action == null || closed)
			{
				return;
			}
			if (action == BluetoothDevice.ACTION_ACL_CONNECTED)
			{
				// Keeps the newly connected device and starts voice recognition 1000 ms later on
				// this thread's looper. It starts only if close() has not run meanwhile and the
				// proxy is still held.
				headsetDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				new Handler().postDelayed(new Runnable() {
					public void run() {
						if (closed)
						{
							return;
						}
						if (headset != null && headsetDevice != null)
						{
							headset.startVoiceRecognition(headsetDevice);
						}
					}
				}, 1000);
			}
		}
	};
	
	// Create the listener //
	public BluetoothProfile.ServiceListener profileListener = new BluetoothProfile.ServiceListener()
	{
		// Takes the first connected device, if there is one. When none is connected, aclReceiver
		// picks up the next connection.
		public void onServiceConnected(int profile, BluetoothProfile proxy)
		{
			headset = (BluetoothHeadset) proxy;
			List<BluetoothDevice> devices = headset.getConnectedDevices();
			if (devices.size() > 0)
			{
				headsetDevice = devices.get(0);
				headset.startVoiceRecognition(headsetDevice);
			}
		}

		// Stops recognition on the stored device before dropping the proxy. headsetDevice is kept,
		// and close() clears it later.
		public void onServiceDisconnected(int profile)
		{
			if (headset != null && headsetDevice != null)
			{
				headset.stopVoiceRecognition(headsetDevice);
			}
			headset = null;
		}
	};
	
	// Device plugged or removed from audio jack //
	public BroadcastReceiver headsetPlugReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (action == null || closed)
			{
				return;
			}
			if (action == Intent.ACTION_HEADSET_PLUG)
			{
				changeVoiceChatMode();
			}
		}
	};

	// Callback added in SDK 23 (6.0), notifies when an audio device is connected or disconnected //
	public AudioDeviceCallback audioDeviceCallback = new AudioDeviceCallback() {
		@Override
		public void onAudioDevicesAdded(AudioDeviceInfo[] deviceInfos) {
			changeVoiceChatMode();
		}

		@Override
		public void onAudioDevicesRemoved(AudioDeviceInfo[] deviceInfos) {
			changeVoiceChatMode();
		}
	};
	
	// Constructor //
	public AndroidAudioManagerHelper(Context context) {
		this.context = context;
		audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
	}

	/**
	 * Applies the mode once right away, so the starting state does not wait for a device event.
	 */
	public void startVoiceChatMode()
	{
		voiceChatStarted = true;
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(Intent.ACTION_HEADSET_PLUG);
		context.registerReceiver(headsetPlugReceiver, intentFilter);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			audioManager.registerAudioDeviceCallback(audioDeviceCallback, null);
		}
		changeVoiceChatMode();
	}

	/**
	 * The proxy arrives later, through profileListener. aclReceiver covers headsets that connect
	 * after this call.
	 */
	public void startBluetoothMic()
	{
		bluetoothMicStarted = true;
		// Initialize the BluetoothAdapter. //
		bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		// Initialize the headset proxy object. //
		bluetoothAdapter.getProfileProxy(context, profileListener, BluetoothProfile.HEADSET);
		// Register your BroadcastReceiver //
		IntentFilter filter = new IntentFilter();
		filter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
		context.registerReceiver(aclReceiver, filter);
	}

	/**
	 * With a headset connected, the mode is MODE_NORMAL and the speakerphone is turned off if it
	 * was on. With no headset and AEC available, the mode is MODE_IN_COMMUNICATION and the
	 * speakerphone is forced on. With no headset and no AEC, the mode is MODE_NORMAL and the
	 * speakerphone is left as it was.
	 */
	public void changeVoiceChatMode()
	{
		if (isHeadsetOn() || !isAvailableAEC())
		{
			audioManager.setMode(AudioManager.MODE_NORMAL);
			if (isHeadsetOn() && audioManager.isSpeakerphoneOn())
			{
				speakerphoneChanged = true;
				audioManager.setSpeakerphoneOn(false);
			}
		}
		else
		{
			audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
			if (!audioManager.isSpeakerphoneOn())
			{
				speakerphoneChanged = true;
				audioManager.setSpeakerphoneOn(true);
			}
		}
	}

	/**
	 * Below API 23 it only checks wired and A2DP routing. Otherwise it returns true on the first
	 * wired, USB, A2DP or SCO output, and false when none match or the list is empty.
	 */
	public boolean isHeadsetOn()
	{
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
		{
			return audioManager.isWiredHeadsetOn() || audioManager.isBluetoothA2dpOn();
		}
		AudioDeviceInfo[] outputDevices = audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS);
		for (int n = 0; n < outputDevices.length; n++)
		{
			AudioDeviceInfo device = outputDevices[n];
			if (device.getType() == AudioDeviceInfo.TYPE_WIRED_HEADPHONES ||
				device.getType() == AudioDeviceInfo.TYPE_WIRED_HEADSET ||
				device.getType() == AudioDeviceInfo.TYPE_USB_DEVICE ||
				device.getType() == AudioDeviceInfo.TYPE_USB_HEADSET ||
				device.getType() == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP ||
				device.getType() == AudioDeviceInfo.TYPE_BLUETOOTH_SCO)
			{
				return true;
			}
		}
		return false;
	}

	public boolean isAvailableAEC()
	{
		return AcousticEchoCanceler.isAvailable();
	}

	/**
	 * The flag is set before anything is torn down, so a pending delayed Runnable or broadcast
	 * sees it and does nothing.
	 */
	public void close()
	{
		closed = true;
		if (bluetoothMicStarted)
		{
			context.unregisterReceiver(aclReceiver);
			audioManager.setBluetoothScoOn(false);
			if (headsetDevice != null)
			{
				// The headset proxy may already be gone after a service disconnect //
				if (headset != null)
				{
					headset.stopVoiceRecognition(headsetDevice);
				}
				headsetDevice = null;
			}
			// Releases the proxy only if it is still held; after onServiceDisconnected it is
			// already null.
			if (headset != null)
			{
				bluetoothAdapter.closeProfileProxy(BluetoothProfile.HEADSET, headset);
				headset = null;
			}
		}
		if (voiceChatStarted)
		{
			context.unregisterReceiver(headsetPlugReceiver);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			{
				audioManager.unregisterAudioDeviceCallback(audioDeviceCallback);
			}
		}
		// Runs whichever start methods were called. The speakerphone is forced off only if this
		// helper changed it.
		audioManager.setMode(AudioManager.MODE_NORMAL);
		if (speakerphoneChanged)
		{
			audioManager.setSpeakerphoneOn(false);
		}
	}

	public int getMode()
	{
		return audioManager.getMode();
	}
}
