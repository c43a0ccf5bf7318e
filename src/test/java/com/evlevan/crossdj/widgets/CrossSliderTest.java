/*
 * Drives CrossSlider through synthetic MotionEvents and checks the values it produces. The first
 * test puts the slider inside a PitchView and reads the thumb position back through fillValues.
 * The second test reads the values the change listener collects in reported, with the user lock on
 * and then off. At density 1 the thumb is 24 px, so the track runs from 12 px in from one end to
 * 12 px in from the other.
 */
package com.evlevan.crossdj.widgets;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import com.cyrero.hero.CoverAPI;
import com.evlevan.crossdj.PitchView;
import com.evlevan.crossdjhero.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CrossSliderTest {

	/**
	 * Every value the change listener reports, in order.
	 */
	private final List<Double> reported = new ArrayList<Double>();

	/** A slider wired as MixerView wires its faders, laid out at w x h px (density 1: 24 px thumb). */
	private CrossSlider slider(int w, int h) {
		Context context = RuntimeEnvironment.getApplication();
		CrossSlider slider = new CrossSlider(context);
		slider.setOnCrossSliderChangeListener((s, value) -> reported.add(value));
		// Touches reach the slider through this listener, so it is what applies lockUserAction.
		slider.setOnTouchListener(new CrossSlider.OnBlockingSliderTouchListener(context, slider));
		slider.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
		slider.layout(0, 0, w, h);
		return slider;
	}

	private static void touch(View view, int action, float x, float y) {
		// Down time and event time are 0 and the meta state is 0; only the action and the
		// coordinates matter.
		MotionEvent event = MotionEvent.obtain(0, 0, action, x, y, 0);
		view.dispatchTouchEvent(event);
		event.recycle();
	}

	@Test
	public void pitchFaderTouchGoesThroughTheEngineBackToTheThumb() {
		// PitchView wires its slider, sends the touched value to the engine and moves the thumb
		// when the engine reports the new pitch. Track from y 512 (0) up to y 12 (1).
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		PitchView pitchView = new PitchView(activity);
		CrossSlider slider = new CrossSlider(activity);
		slider.setId(R.id.pitchSlider);
		pitchView.addView(slider, new LinearLayout.LayoutParams(40, 524));
		pitchView.setPlayerIdx(0);
		pitchView.setPitchRange(8);
		activity.setContentView(pitchView);
		// Runs the main looper's pending work so the views are ready before the touch.
		shadowOf(Looper.getMainLooper()).idle();

		touch(slider, MotionEvent.ACTION_DOWN, 20, 387);
		CoverAPI.ComponentInfo cover = new CoverAPI.ComponentInfo();
		slider.fillValues(cover);
		// With the track from y 512 to y 12, y 387 gives (512 - 387) / 500 = 0.25.
		assertEquals(0.25f, cover.x_value, 0.0015f);
	}

	@Test
	public void crossfaderRunsLeftToRightAndIgnoresTouchesWhileAutomixHoldsIt() {
		// track from x 12 (0) to x 412 (1)
		CrossSlider crossfader = slider(424, 40);
		crossfader.lockUserAction(true);
		touch(crossfader, MotionEvent.ACTION_DOWN, 112, 20);
		touch(crossfader, MotionEvent.ACTION_MOVE, 412, 20);
		touch(crossfader, MotionEvent.ACTION_UP, 412, 20);
		// While the slider is locked, none of the three touches reports a value.
		assertEquals(List.of(), reported);

		crossfader.lockUserAction(false);
		touch(crossfader, MotionEvent.ACTION_DOWN, 112, 20);
		touch(crossfader, MotionEvent.ACTION_MOVE, 500, 20);
		// x 112 gives (112 - 12) / 400 = 0.25; x 500 is past the end at 412, so the value is
		// clamped to 1.0.
		assertEquals(List.of(0.25, 1.0), reported);
	}
}
