// Stand-in for the USB-MIDI library com.noisepages.nettoyeur (not on Maven Central): thrown by UsbMidiDevice.
package com.noisepages.nettoyeur.usb;

public class DeviceNotConnectedException extends Exception {
}
