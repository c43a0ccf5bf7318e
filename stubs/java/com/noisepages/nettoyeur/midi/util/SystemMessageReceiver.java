// Stand-in for the USB-MIDI library com.noisepages.nettoyeur (not on Maven Central): receiver of the MIDI system
// messages SystemMessageDecoder recognises.
package com.noisepages.nettoyeur.midi.util;

public interface SystemMessageReceiver {
	/** A whole system message, status byte first; a SysEx runs from 0xF0 to its 0xF7. */
	void onSystemMessage(byte[] message);

	class DummyReceiver implements SystemMessageReceiver {
		@Override
		public void onSystemMessage(byte[] message) {
		}
	}
}
