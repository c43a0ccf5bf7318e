package com.evlevan.crossdj.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class KeyUtilsTest {

	/** Analysis stores CamelotKeys.indexOf(key) in harmonic_key; the lists show getKeyFromIndex of it. */
	@Test
	public void storedIndexReadsBackAsTheAnalysedKeyAndUnknownReadsEmpty() {
		assertEquals(24, KeyUtils.CamelotKeys.size());
		assertEquals(0, KeyUtils.CamelotKeys.indexOf("1A"));
		assertEquals(23, KeyUtils.CamelotKeys.indexOf("12B"));
		for (int n = 1; n <= 12; n++) {
			for (String mode : new String[]{"A", "B"}) {
				int stored = KeyUtils.CamelotKeys.indexOf(n + mode);
				assertEquals(n + mode, KeyUtils.getKeyFromIndex(stored));
			}
		}
		// -1: the column default, and the value of my mixes and cloud rows in history
		assertEquals("", KeyUtils.getKeyFromIndex(-1));
		assertEquals("", KeyUtils.getKeyFromIndex(24));
	}
}
