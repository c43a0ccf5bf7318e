// Stand-in for the USB-MIDI library com.noisepages.nettoyeur (not on Maven Central): USB audio-class MIDI-streaming
// devices from Android's UsbManager, carrying MIDI as USB-MIDI 1.0 event packets over their bulk endpoints.
package com.noisepages.nettoyeur.usb.midi;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Build;

import com.noisepages.nettoyeur.common.RawByteReceiver;
import com.noisepages.nettoyeur.usb.ConnectionFailedException;
import com.noisepages.nettoyeur.usb.DeviceNotConnectedException;
import com.noisepages.nettoyeur.usb.InterfaceNotAvailableException;
import com.noisepages.nettoyeur.usb.UsbBroadcastHandler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Finds USB devices that have audio-class MIDI-streaming interfaces, splits each such interface's
 * bulk endpoints into inputs and outputs, and carries MIDI between them and RawByteReceivers as
 * 4-byte event packets. open() must come before an input's start() or an output's
 * getMidiOutRawReceiver(): both claim the interface and throw DeviceNotConnectedException while
 * there is no connection. close() stops the input threads, releases any claimed interfaces and
 * drops the connection. Permission answers and detach events go to the one static handler set by
 * installBroadcastHandler, which replaces any earlier one. Inputs pass on packets from every cable
 * to the same receiver, and outputs send everything on cable 0.
 */
public class UsbMidiDevice {
	private static final String ACTION_USB_PERMISSION = "com.noisepages.nettoyeur.usb.USB_PERMISSION";
	private static final int SUBCLASS_MIDI_STREAMING = 3;
	private static final int TIMEOUT_MS = 100;
	// MIDI bytes in an event packet, by its code index number (low nibble of the packet's first byte)
	private static final int[] CIN_LENGTH = {0, 0, 2, 3, 3, 1, 2, 3, 3, 3, 3, 3, 2, 2, 3, 1};
	private static BroadcastReceiver broadcastReceiver = null;
	private static Context broadcastContext = null;

	private final UsbDevice device;
	private final List<UsbMidiInterface> interfaces = new ArrayList<>();
	private UsbDeviceConnection connection = null;
	private String info = null;

	private UsbMidiDevice(UsbDevice device) {
		this.device = device;
		for (int i = 0; i < device.getInterfaceCount(); i++) {
			UsbInterface iface = device.getInterface(i);
			if (iface.getInterfaceClass() == UsbConstants.USB_CLASS_AUDIO && iface.getInterfaceSubclass() == SUBCLASS_MIDI_STREAMING)
				interfaces.add(new UsbMidiInterface(iface));
		}
	}

	public static List<UsbMidiDevice> getMidiDevices(Context context) {
		List<UsbMidiDevice> devices = new ArrayList<>();
		UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
		if (manager != null) {
			for (UsbDevice usbDevice : manager.getDeviceList().values()) {
				UsbMidiDevice midiDevice = new UsbMidiDevice(usbDevice);
				if (!midiDevice.interfaces.isEmpty())
					devices.add(midiDevice);
			}
		}
		return devices;
	}

	public static void installBroadcastHandler(Context context, final UsbBroadcastHandler handler) {
		uninstallBroadcastHandler(context);
		broadcastReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent intent) {
				UsbDevice usbDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
				if (usbDevice == null)
					return;
				if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(intent.getAction()))
					handler.onDeviceDetached(usbDevice);
				else if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false))
					handler.onPermissionGranted(usbDevice);
				else
					handler.onPermissionDenied(usbDevice);
			}
		};
		IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
		filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
		if (Build.VERSION.SDK_INT >= 33)
			context.registerReceiver(broadcastReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
		else
			context.registerReceiver(broadcastReceiver, filter);
		broadcastContext = context;
	}

	/** Unregisters the handler from the context it was installed on. */
	public static void uninstallBroadcastHandler(Context context) {
		if (broadcastReceiver != null) {
			try {
				broadcastContext.unregisterReceiver(broadcastReceiver);
			} catch (IllegalArgumentException e) {
				// gone already with the context it was installed on
			}
			broadcastReceiver = null;
			broadcastContext = null;
		}
	}

	public boolean matches(UsbDevice other) {
		return device.getDeviceName().equals(other.getDeviceName());
	}

	/** The answer comes to the broadcast handler. */
	public void requestPermission(Context context) {
		Intent intent = new Intent(ACTION_USB_PERMISSION).setPackage(context.getPackageName());
		int flags = Build.VERSION.SDK_INT >= 31 ? PendingIntent.FLAG_MUTABLE : 0;
		((UsbManager) context.getSystemService(Context.USB_SERVICE)).requestPermission(device, PendingIntent.getBroadcast(context, 0, intent, flags));
	}

	public void open(Context context) throws ConnectionFailedException {
		connection = ((UsbManager) context.getSystemService(Context.USB_SERVICE)).openDevice(device);
		if (connection == null)
			throw new ConnectionFailedException();
	}

	public void close() {
		for (UsbMidiInterface iface : interfaces)
			iface.release();
		if (connection != null) {
			connection.close();
			connection = null;
		}
	}

	public List<UsbMidiInterface> getInterfaces() {
		return interfaces;
	}

	/** Ids and the names the device reports. */
	public synchronized String getCurrentDeviceInfo() {
		if (info == null)
			info = String.format("%04x:%04x %s %s", device.getVendorId(), device.getProductId(), device.getManufacturerName(), device.getProductName());
		return info;
	}

	public class UsbMidiInterface {
		private final UsbInterface iface;
		private final List<UsbMidiInput> inputs = new ArrayList<>();
		private final List<UsbMidiOutput> outputs = new ArrayList<>();
		private boolean claimed = false;

		private UsbMidiInterface(UsbInterface iface) {
			this.iface = iface;
			for (int i = 0; i < iface.getEndpointCount(); i++) {
				UsbEndpoint endpoint = iface.getEndpoint(i);
				if (endpoint.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK)
					continue;
				if (endpoint.getDirection() == UsbConstants.USB_DIR_IN)
					inputs.add(new UsbMidiInput(this, endpoint));
				else
					outputs.add(new UsbMidiOutput(this, endpoint));
			}
		}

		public List<UsbMidiInput> getInputs() {
			return inputs;
		}

		public List<UsbMidiOutput> getOutputs() {
			return outputs;
		}

		private UsbDeviceConnection claim() throws DeviceNotConnectedException, InterfaceNotAvailableException {
			if (connection == null)
				throw new DeviceNotConnectedException();
			if (!claimed && !connection.claimInterface(iface, true))
				throw new InterfaceNotAvailableException();
			claimed = true;
			return connection;
		}

		private void release() {
			for (UsbMidiInput in : inputs)
				in.stop();
			if (claimed && connection != null)
				connection.releaseInterface(iface);
			claimed = false;
		}
	}

	public class UsbMidiInput {
		private final UsbMidiInterface iface;
		private final UsbEndpoint endpoint;
		private volatile RawByteReceiver receiver = null;
		private Thread reader = null;

		private UsbMidiInput(UsbMidiInterface iface, UsbEndpoint endpoint) {
			this.iface = iface;
			this.endpoint = endpoint;
		}

		public void setRawReceiver(RawByteReceiver receiver) {
			this.receiver = receiver;
		}

		/** Reads event packets until the device is closed and hands each MIDI message to the receiver. */
		public void start() throws DeviceNotConnectedException, InterfaceNotAvailableException {
			final UsbDeviceConnection c = iface.claim();
			stop();
			reader = new Thread("UsbMidiInput") {
				@Override
				public void run() {
					byte[] buffer = new byte[Math.max(4, endpoint.getMaxPacketSize())];
					while (!isInterrupted()) {
						int n = c.bulkTransfer(endpoint, buffer, buffer.length, TIMEOUT_MS);
						RawByteReceiver r = receiver;
						if (n < 4 || r == null)
							continue;
						r.beginBlock();
						for (int i = 0; i + 4 <= n; i += 4) {
							int length = CIN_LENGTH[buffer[i] & 0x0f];
							if (length > 0)
								r.onBytesReceived(length, Arrays.copyOfRange(buffer, i + 1, i + 1 + length));
						}
						r.endBlock();
					}
				}
			};
			reader.start();
		}

		private void stop() {
			if (reader == null)
				return;
			reader.interrupt();
			try {
				reader.join();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			reader = null;
		}
	}

	public class UsbMidiOutput {
		private final UsbMidiInterface iface;
		private final UsbEndpoint endpoint;

		private UsbMidiOutput(UsbMidiInterface iface, UsbEndpoint endpoint) {
			this.iface = iface;
			this.endpoint = endpoint;
		}

		/** Each block of bytes goes out as event packets on cable 0. */
		public RawByteReceiver getMidiOutRawReceiver() throws DeviceNotConnectedException, InterfaceNotAvailableException {
			final UsbDeviceConnection c = iface.claim();
			return new RawByteReceiver() {
				@Override
				public boolean beginBlock() {
					return false;
				}

				@Override
				public void onBytesReceived(int n, byte[] buffer) {
					byte[] packets = new byte[4 * n];
					int p = 0;
					for (int i = 0; i < n; p += 4) {
						int status = buffer[i] & 0xff;
						int length = status >= 0x80 && status < 0xf0 ? CIN_LENGTH[status >> 4] : 0;
						if (length > 0 && i + length <= n) { // a whole channel message: its code index number is its status nibble
							packets[p] = (byte) (status >> 4);
							System.arraycopy(buffer, i, packets, p + 1, length);
							i += length;
						} else { // anything else byte by byte (code index number 0xF)
							packets[p] = 0x0f;
							packets[p + 1] = buffer[i++];
						}
					}
					c.bulkTransfer(endpoint, packets, p, TIMEOUT_MS);
				}

				@Override
				public void endBlock() {
				}
			};
		}
	}
}
