/*
 * Connects one USB MIDI device to the native engine reached through CrossDJApplication.cross.
 * chooseMidiDevice looks up attached devices, selects the first and requests permission. The
 * broadcast handler installed by the constructor opens it on grant, attaches the first input of
 * the first interface to midiReceiver, takes the first output as midiOut and registers
 * midiMessageForOutput as the engine's outgoing-message callback, then manageDevice announces the
 * device name. Denial, detach and exit clear the shared midiDevice and midiOut state.
 */
package com.evlevan.crossdj.audio;

import android.app.FragmentManager;
import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.util.Log;

import com.evlevan.crossdj.CrossDJApplication;
import com.evlevan.crossdj.CrossInstanceAbstraction;
import com.evlevan.crossdj.utils.MemoryUtils;
import com.evlevan.crossdjhero.R;
import com.noisepages.nettoyeur.common.RawByteReceiver;
import com.noisepages.nettoyeur.midi.util.SystemMessageDecoder;
import com.noisepages.nettoyeur.midi.util.SystemMessageReceiver;
import com.noisepages.nettoyeur.usb.ConnectionFailedException;
import com.noisepages.nettoyeur.usb.DeviceNotConnectedException;
import com.noisepages.nettoyeur.usb.InterfaceNotAvailableException;
import com.noisepages.nettoyeur.usb.UsbBroadcastHandler;
import com.noisepages.nettoyeur.usb.midi.UsbMidiDevice;
import com.noisepages.nettoyeur.usb.util.AsyncDeviceInfoLookup;

import java.util.List;

public class MIDIManager {

	private Context context;
	private RawByteReceiver midiOut = null;

	/**
	 * Incoming bytes: if SystemMessageDecoder accepts the first byte, the rest go to it too and
	 * end in a DummyReceiver; otherwise the whole message is passed to the engine.
	 */
	private final RawByteReceiver midiReceiver = new RawByteReceiver() {
		private SystemMessageDecoder sysexDecoder = new SystemMessageDecoder(new SystemMessageReceiver.DummyReceiver());

		@Override
		public boolean beginBlock() {
			return false;
		}

		@Override
		public void onBytesReceived(int n, byte[] midiMessage) {
			if (sysexDecoder.decodeByte(midiMessage[0])) {
				for (int i = 1; i < n; ++i) {
					sysexDecoder.decodeByte(midiMessage[i]);
				}
			} else {
				CrossDJApplication.cross.midiMessageReceived(n, midiMessage);
			}

		}

		@Override
		public void endBlock() {

		}
	};

	private UsbMidiDevice midiDevice = null;


	/**
	 * Optionally copies the "mappings" assets from the APK into mappingDir, then installs the USB
	 * handler, which exit uninstalls.
	 */
	public MIDIManager(String mappingDir,boolean updateMappings, Context context) {

		this.context = context;

		if (updateMappings)
			MemoryUtils.updateFilesFromApk(context, "mappings", mappingDir);

		UsbMidiDevice.installBroadcastHandler(this.context, new UsbBroadcastHandler() {
			@Override
			public void onPermissionGranted(UsbDevice device) {
				// Only the device chosen in chooseMidiDevice is opened; grants for any other
				// device are ignored.
				if (MIDIManager.this.midiDevice != null) {
					if (midiDevice.matches(device)) {
						try {
							midiDevice.open(MIDIManager.this.context);
						} catch (ConnectionFailedException e) {
							Log.i("Cross MidiManager", "Connection failed.");
							// Clearing the selection makes later grant and detach events ignore
							// this device.
							midiDevice = null;
							return;
						}
						if (midiDevice.getInterfaces().size() > 0) {
							UsbMidiDevice.UsbMidiInterface iface = midiDevice.getInterfaces().get(0);
							boolean success = false;
							if (iface.getInputs().size() > 0) {
								UsbMidiDevice.UsbMidiInput in = iface.getInputs().get(0);
								in.setRawReceiver(midiReceiver);
								try {
									// A failed start is only logged; success still depends on the
									// output setup below.
									in.start();
								} catch (DeviceNotConnectedException e) {
									Log.i("Cross MidiManager", "MIDI device has been disconnected.");
								} catch (InterfaceNotAvailableException e) {
									Log.i("Cross MidiManager", "MIDI interface is unavailable.");
								}
								if (midiDevice.getInterfaces().size() > 0) {
									UsbMidiDevice.UsbMidiInterface iface2 = midiDevice.getInterfaces().get(0);
									if (iface2.getOutputs().size() > 0) {
										UsbMidiDevice.UsbMidiOutput out = iface2.getOutputs().get(0);

										try {
											midiOut = out.getMidiOutRawReceiver();
											// The callback is registered by method name and
											// signature "([BI)V", which must match
											// midiMessageForOutput(byte[], int).
											CrossDJApplication.cross.registerListener(CrossInstanceAbstraction.CBTarget.MIDI, "msg_to_send", "audio/MIDIManager", "midiMessageForOutput", "([BI)V", MIDIManager.this);

											success = true;
										} catch (DeviceNotConnectedException e) {
											Log.i("Cross MidiManager", "MIDI device has been disconnected");
										} catch (InterfaceNotAvailableException e) {
											Log.i("Cross MidiManager", "MIDI interface is unavailable");
										}
									}
								}
							}
							// success needs both an input and an output on the first interface;
							// otherwise the device stays open but is not announced.
							if (success) {
								manageDevice(device);
							}
						}
					}
				}
			}

			@Override
			public void onPermissionDenied(UsbDevice device) {
				if (MIDIManager.this.midiDevice != null) {
					if (MIDIManager.this.midiDevice.matches(device)) {
						// A denied request drops the selection, so a new choice is needed.
						Log.i("Cross MidiManager", "Permission denied for device " + midiDevice.getCurrentDeviceInfo() + ".");
						MIDIManager.this.midiDevice = null;
					}
				}

			}

			@Override
			public void onDeviceDetached(UsbDevice device) {
				Log.i("Cross MidiManager", "USB MIDI device detached.");
				if (MIDIManager.this.midiDevice != null) {
					if (midiDevice.matches(device)) {
						closeMidiDevice();
					}
				}

			}

		});
	}

	public void exit() {
		closeMidiDevice();
		UsbMidiDevice.uninstallBroadcastHandler(context);
	}

	/**
	 * Removes the engine listener, closes the device and clears both references; does nothing when
	 * no device is selected, so exit and detach can both call it.
	 */
	private void closeMidiDevice() {
		if(midiDevice!=null){
			CrossDJApplication.cross.unRegisterListener(CrossInstanceAbstraction.CBTarget.MIDI, this);
			midiDevice.close();
			midiDevice = null;
			midiOut = null;
			Log.i("Cross MidiManager", "USB MIDI connection closed.");
		}
	}


	public void chooseMidiDevice() {
		FragmentManager manager = CrossDJApplication.mainActivity.getFragmentManager();
		if (manager != null) {
			final List<UsbMidiDevice> devices = UsbMidiDevice.getMidiDevices(context);
			// Once the asynchronous lookup completes, any open device is closed and replaced by
			// the first device in the list taken before the lookup.
			AsyncDeviceInfoLookup deviceInfoLookup = new AsyncDeviceInfoLookup() {
				@Override
				protected void onLookupComplete() {
					if (devices.size() > 0) {
						closeMidiDevice();
						midiDevice = devices.get(0);
						Log.i("Cross MidiManager", "Selected device: " + midiDevice.getCurrentDeviceInfo());
						midiDevice.requestPermission(context);
					} else {
						if (CrossDJApplication.mainActivity != null)
							CrossDJApplication.showMessage(context.getString(R.string.usb_connection_failure), context.getString(R.string.no_device_detected), CrossDJApplication.mainActivity);
					}
				}
			};
			deviceInfoLookup.execute(devices.toArray(new UsbMidiDevice[devices.size()]));
		}
	}

	/**
	 * Called by the engine through the registered callback to send bytes to the device output
	 * taken on permission grant.
	 */
	public void midiMessageForOutput(byte[] msg, int size) {
		midiOut.onBytesReceived(size, msg);
	}

	/**
	 * Maps vendor and product ID pairs to display names. A match tells the engine the name and
	 * shows a success message; any other pair, including an unlisted product under a listed
	 * vendor, shows the unknown-device message.
	 */
	private void manageDevice(UsbDevice device) {
		String deviceName = null;
		switch (device.getVendorId()) {
			case 0x4446:
				switch (device.getProductId()) {
					case 0:
						deviceName = new String("EvleVan U-MIX CONTROL 2");
						break;
					case 1:
					case 0x3200:
						deviceName = new String("EvleVan U-MIX CONTROL PRO 2");
						break;
				}
				break;
			case 0x200c:
				switch (device.getProductId()) {
					case 0xd:
						deviceName = new String("EvleVan U-MIX CONTROL");
						break;
				}
				break;
			case 0x8087:
				switch (device.getProductId()) {
					case 0x8000:
						deviceName = new String("EvleVan U-MIX CONTROL PRO 2");
						break;
				}
				break;
			case 0x08E4:
				switch (device.getProductId()) {
					case 0x185:
						deviceName = new String("PIONEER DDJ-WeGO");
						break;
					case 0x190:
						deviceName = new String("PIONEER DDJ-SB");
						break;
				}

				break;
		}
		if ((deviceName != null)) {
			CrossDJApplication.cross.midiDeviceDetected(deviceName);
			if (CrossDJApplication.mainActivity != null) {
				String message = context.getResources().getString(R.string.connection_to_device_succeed, deviceName);
				CrossDJApplication.showMessage(context.getString(R.string.usb_device), message, CrossDJApplication.mainActivity);
			}
		} else {
			if (CrossDJApplication.mainActivity != null)
				CrossDJApplication.showMessage(context.getString(R.string.usb_connection_failure), context.getString(R.string.the_connected_device_is_unknown), CrossDJApplication.mainActivity);
		}
	}
}
