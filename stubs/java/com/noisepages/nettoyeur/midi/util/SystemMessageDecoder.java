// Stand-in for the USB-MIDI library com.noisepages.nettoyeur (not on Maven Central): picks the MIDI system messages
// (status 0xF0-0xFF, MIDI 1.0 spec) out of a byte stream and leaves every other byte to the caller.
package com.noisepages.nettoyeur.midi.util;

import java.io.ByteArrayOutputStream;

public class SystemMessageDecoder {
	// data bytes after 0xF0..0xF7: SysEx (until a status byte), MTC quarter frame, song position, song select,
	// two undefined, tune request, end of SysEx
	private static final int[] DATA_BYTES = {-1, 1, 2, 1, 0, 0, 0, 0};
	private final SystemMessageReceiver receiver;
	private final ByteArrayOutputStream message = new ByteArrayOutputStream();
	private int pending = 0; // data bytes still due to the current system message, -1 inside a SysEx

	public SystemMessageDecoder(SystemMessageReceiver receiver) {
		this.receiver = receiver;
	}

	/** Returns true if the byte belongs to a system message (which goes to the receiver when whole), else false. */
	public boolean decodeByte(byte b) {
		int v = b & 0xff;
		if (v >= 0xf8) { // real-time: a message of its own, allowed anywhere, even inside a SysEx
			receiver.onSystemMessage(new byte[] {b});
			return true;
		}
		if (v < 0x80) {
			if (pending == 0)
				return false;
			message.write(v);
			if (pending > 0 && --pending == 0)
				deliver();
			return true;
		}
		if (pending < 0) { // a SysEx ends at 0xF7, or at any other status byte
			if (v == 0xf7) {
				message.write(v);
				deliver();
				return true;
			}
			deliver();
		}
		pending = 0;
		message.reset(); // an unfinished system common message is dropped
		if (v < 0xf0)
			return false;
		if (v == 0xf7) // end of SysEx outside a SysEx
			return true;
		message.write(v);
		pending = DATA_BYTES[v - 0xf0];
		if (pending == 0)
			deliver();
		return true;
	}

	private void deliver() {
		pending = 0;
		receiver.onSystemMessage(message.toByteArray());
		message.reset();
	}
}
