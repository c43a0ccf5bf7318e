package com.evlevan.crossdj.audio;

import static org.junit.Assert.assertArrayEquals;

import com.noisepages.nettoyeur.common.RawByteReceiver;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MIDIManagerTest {

	// Test hook of the engine stand-in (stubs/native): the bytes of the last midiMessageReceived call.
	private static native byte[] lastMidiMessage();

	@Test
	public void passesChannelMessagesToTheEngineAndDropsSystemMessages() throws Exception {
		MIDIManager manager = new MIDIManager("", false, RuntimeEnvironment.getApplication());
		Field field = MIDIManager.class.getDeclaredField("midiReceiver");
		field.setAccessible(true);
		RawByteReceiver fromDevice = (RawByteReceiver) field.get(manager);
		byte[] noteOn = {(byte) 0x90, 0x40, 0x7f};
		byte[] controlChange = {(byte) 0xb0, 0x10, 0x01};

		fromDevice.onBytesReceived(3, noteOn);
		assertArrayEquals(noteOn, lastMidiMessage());
		fromDevice.onBytesReceived(3, new byte[] {(byte) 0xf0, 0x7e, 0x01});
		fromDevice.onBytesReceived(1, new byte[] {(byte) 0xf8});
		fromDevice.onBytesReceived(2, new byte[] {0x02, (byte) 0xf7});
		assertArrayEquals(noteOn, lastMidiMessage());
		fromDevice.onBytesReceived(3, controlChange);
		assertArrayEquals(controlChange, lastMidiMessage());
		manager.exit();
	}
}
