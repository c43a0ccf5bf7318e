/*
 * Checks that a PadButton's playing, looping and blinking states each change what it draws. It
 * renders the pad into bitmaps and compares them pixel for pixel. It sets looping from a second
 * thread and runs the blink on a BlinkingCentral created on the test's main looper.
 */
package com.evlevan.crossdj.widgets;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.evlevan.crossdj.BlinkingCentral;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PadButtonTest {

	/**
	 * A 100 x 100 ARGB bitmap the size of the laid-out pad, so two states can be compared with
	 * sameAs.
	 */
	private static Bitmap draw(View view) {
		Bitmap bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		return bitmap;
	}

	@Test
	public void padShowsPlayingLoopingAndBlinkingThroughItsDrawable() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		GridPadLayout grid = new GridPadLayout(activity, null);
		// The grid creates its pads itself; the first child is cast to a PadButton.
		final PadButton pad = (PadButton) grid.getChildAt(0);
		pad.layout(0, 0, 100, 100);
		Bitmap idle = draw(pad);

		pad.setPlaying(true);
		Bitmap playing = draw(pad);
		assertFalse(playing.sameAs(idle));

		// the engine reports loops from its own thread; the pad then stops instead of replaying
		Thread engine = new Thread(() -> pad.setLooping(true));
		engine.start();
		// join makes sure the other thread's call has finished before the state is asserted.
		engine.join();
		assertTrue(pad.isLooping());
		Bitmap looping = draw(pad);
		assertFalse(looping.sameAs(playing));

		// each test starts on a fresh main looper: start the blink clock on it
		BlinkingCentral.blinkingCentral = new BlinkingCentral();
		pad.setBlink(true);
		boolean borderHidden = false;
		// Four 250 ms steps give one second of looper time; the border must be hidden in at least
		// one of the frames.
		for (int i = 0; i < 4; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
			borderHidden |= !draw(pad).sameAs(looping);
		}
		assertTrue(borderHidden);
		pad.setBlink(false);
		// Turning the blink off brings back exactly the looping image.
		assertTrue(draw(pad).sameAs(looping));
	}
}
