// Stand-in for the USB-MIDI library com.noisepages.nettoyeur (not on Maven Central): USB permission and detach callbacks.
package com.noisepages.nettoyeur.usb;

import android.hardware.usb.UsbDevice;

public interface UsbBroadcastHandler {
	void onPermissionGranted(UsbDevice device);

	void onPermissionDenied(UsbDevice device);

	void onDeviceDetached(UsbDevice device);
}
