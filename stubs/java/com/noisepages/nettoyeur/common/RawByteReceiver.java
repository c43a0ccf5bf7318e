// Stand-in for the USB-MIDI library com.noisepages.nettoyeur (not on Maven Central): receiver of raw MIDI bytes,
// one MIDI message per onBytesReceived, grouped into blocks.
package com.noisepages.nettoyeur.common;

public interface RawByteReceiver {
	boolean beginBlock();

	void onBytesReceived(int n, byte[] buffer);

	void endBlock();
}
