/*
 * Hands raw bytes to the private receiver that MIDIManager gives a device, and checks through a
 * probe registered for the engine's msg_to_send event which messages reach the engine. The note-on
 * and control-change messages pass in order, while a SysEx message split over two calls, with a
 * clock byte between them, passes nothing.
 */
package com.evlevan.crossdj.audio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.evlevan.crossdj.CrossDJApplication;
import com.evlevan.crossdj.CrossInstanceAbstraction;
import com.noisepages.nettoyeur.common.RawByteReceiver;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MIDIManagerTest {

	/** The engine stand-in echoes each message it is handed to the controller's output listeners. */
	public static class OutputProbe {
		final List<byte[]> messages = new ArrayList<byte[]>();

		public void midiMessageForOutput(byte[] data, int size) {
			messages.add(Arrays.copyOf(data, size));
		}
	}

	@Test
	public void passesChannelMessagesToTheEngineAndDropsSystemMessages() throws Exception {
		MIDIManager manager = new MIDIManager("", false, RuntimeEnvironment.getApplication());
		OutputProbe engine = new OutputProbe();
		CrossDJApplication.cross.registerListener(CrossInstanceAbstraction.CBTarget.MIDI, "msg_to_send", "audio/MIDIManagerTest$OutputProbe",
				"midiMessageForOutput", "([BI)V", engine);
		// midiReceiver is private, so reflection fetches the receiver that a device's bytes would
		// go to.
		Field field = MIDIManager.class.getDeclaredField("midiReceiver");
		field.setAccessible(true);
		RawByteReceiver fromDevice = (RawByteReceiver) field.get(manager);
		// Channel messages: the status byte 0x90 opens a note-on and 0xb0 a control change, each
		// followed by two data bytes.
		byte[] noteOn = {(byte) 0x90, 0x40, 0x7f};
		byte[] controlChange = {(byte) 0xb0, 0x10, 0x01};

		fromDevice.onBytesReceived(3, noteOn);
		// 0xf0 opens a SysEx message that only ends with the 0xf7 two calls later; the 0xf8 clock
		// byte arrives in between.
		fromDevice.onBytesReceived(3, new byte[] {(byte) 0xf0, 0x7e, 0x01});
		fromDevice.onBytesReceived(1, new byte[] {(byte) 0xf8});
		fromDevice.onBytesReceived(2, new byte[] {0x02, (byte) 0xf7});
		fromDevice.onBytesReceived(3, controlChange);
		// Unregistered before exit and before the checks, so later engine calls never reach this
		// probe.
		CrossDJApplication.cross.unRegisterListener(CrossInstanceAbstraction.CBTarget.MIDI, engine);
		manager.exit();

		// Two messages in the order sent; a SysEx or clock byte passed on would add a third.
		assertEquals(2, engine.messages.size());
		assertArrayEquals(noteOn, engine.messages.get(0));
		assertArrayEquals(controlChange, engine.messages.get(1));
	}
}
