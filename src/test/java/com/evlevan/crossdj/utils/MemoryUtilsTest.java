/*
 * Checks which file paths MemoryUtils.getCachingMode accepts: mp3 (including an upper-case
 * extension), ogg, m4a, flac and wav must get a mode of zero or more, while mid, rtttl, wma and a
 * path with no extension must get a negative one; every call passes the same third argument,
 * 180000.
 */
package com.evlevan.crossdj.utils;

import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MemoryUtilsTest {

	/** A negative mode makes the decks refuse the track with "format not supported". */
	@Test
	public void decodableFormatsGetACachingModeOthersAreRefused() {
		Context context = RuntimeEnvironment.getApplication();
		for (String path : new String[]{"/sdcard/Music/a.mp3", "/sdcard/Music/B.MP3", "/sdcard/Music/CrossDJRecords/mix.ogg",
				"/sdcard/a.m4a", "/sdcard/a.flac", "/sdcard/a.wav"}) {
			// The path is also the assertion message, so a failure names the file that got the
			// wrong mode.
			assertTrue(path, MemoryUtils.getCachingMode(context, path, 180000) >= 0);
		}
		for (String path : new String[]{"/sdcard/Music/tune.mid", "/sdcard/ring.rtttl", "/sdcard/a.wma", "/sdcard/noextension"}) {
			assertTrue(path, MemoryUtils.getCachingMode(context, path, 180000) < 0);
		}
	}
}
