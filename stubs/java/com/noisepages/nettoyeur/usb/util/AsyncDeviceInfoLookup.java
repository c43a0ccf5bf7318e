// Stand-in for the USB-MIDI library com.noisepages.nettoyeur (not on Maven Central): reads the devices' descriptions
// off the UI thread, then calls onLookupComplete on it.
package com.noisepages.nettoyeur.usb.util;

import android.os.AsyncTask;

import com.noisepages.nettoyeur.usb.midi.UsbMidiDevice;

public abstract class AsyncDeviceInfoLookup extends AsyncTask<UsbMidiDevice, Void, Void> {
	@Override
	protected Void doInBackground(UsbMidiDevice... devices) {
		for (UsbMidiDevice device : devices)
			device.getCurrentDeviceInfo();
		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		onLookupComplete();
	}

	protected abstract void onLookupComplete();
}
