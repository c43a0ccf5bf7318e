/*
 * Seek bar for a deck's track that draws its own layers instead of the stock progress track. The
 * layers are a darkened area up to a 1 dp thumb line, eight locator markers, a cue flag, a loop
 * region and a tint over the part already cached. The listener methods store new values and
 * schedule a redraw on the UI thread, so they can be fed from other threads. Pixel positions come
 * from a normalized value, or from a value divided by getMax(), multiplied by paddedWidth, which
 * onSizeChanged recomputes. setTrackDuration sets the maximum, and that maximum then caps the
 * view's width.
 */
package com.evlevan.crossdj.widgets;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

import com.evlevan.crossdj.CrossDJApplication;
import com.evlevan.crossdj.utils.CrossUtils;

import java.util.ArrayList;

public class StripSearchView extends SeekBar {
	/**
	 * Installed as the seek bar's thumb in onSizeChanged and drawn by onDraw.
	 */
	private ThumbDrawable thumb = new ThumbDrawable();

	private LoopDrawable loopDrawable = new LoopDrawable();
	/**
	 * Set from loopParams[3]; only an active loop is drawn.
	 */
	boolean loopActive = false;

	private ArrayList<LocatorDrawable> locators = new ArrayList<LocatorDrawable>();

	/**
	 * Width inside the horizontal padding; every position scales against it, and it stays 0 until
	 * the first size pass.
	 */
	int paddedWidth;
	Paint cueFlagPainter = new Paint(Paint.ANTI_ALIAS_FLAG);
	Paint cachePainter = new Paint(Paint.ANTI_ALIAS_FLAG);

	int playerIdx;

	/**
	 * Stays -1 until setTrackDuration runs; while negative, the width cap in onMeasure and
	 * onSizeChanged is skipped.
	 */
	private double trackDuration = -1;
	/**
	 * Fraction of the track cached, from 0 to 1, or Integer.MAX_VALUE once complete. At the
	 * initial 0, any touch with x above 0 is swallowed.
	 */
	double cachingProgress = 0;

	/**
	 * Loop start and length in the same unit as getMax(); both are -1 until loopListener sets
	 * them.
	 */
	float startLoopMs = -1;
	float lengthLoopMs = -1;

    /**
     * Cue position as a fraction of paddedWidth; a negative value hides the flag.
     */
    double currentCuePositionNormalized = -1;

    /**
     * Side length of the square cue flag, 5 dp.
     */
    int sizeFlag;

	public StripSearchView(Context context) {
		this(context, null);
	}

	public StripSearchView(Context context, AttributeSet attrs) {
		this(context, attrs, android.R.attr.seekBarStyle);
	}


	public StripSearchView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		float dp = getContext().getResources().getDisplayMetrics().density;
		cueFlagPainter.setColor(Color.WHITE);
		cueFlagPainter.setStrokeWidth(dp);
		for (int i = 0; i < 8; i++) {
			// The locators get the numbers 1 to 8, while locatorListener addresses them by list
			// index 0 to 7.
			locators.add(new LocatorDrawable(dp, i + 1));
		}
        sizeFlag = (int)(dp * 5);
	}

	@Override
	protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		int measuredWidth = this.getMeasuredWidth();
		// A view wider than the duration is narrowed to getMax(). For example, a track of 300
		// units on a 1080 px view is measured 300 px wide, so no unit gets more than one pixel.
		if ((this.trackDuration >= 0) && (measuredWidth > this.trackDuration)) {
			measuredWidth = this.getMax();
			setMeasuredDimension(measuredWidth, this.getMeasuredHeight());
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {

		if ((this.trackDuration >= 0) && (w > this.trackDuration)) {
			w = this.getMax();
		}
		super.onSizeChanged(w, h, oldw, oldh);
		Rect thumbBounds = thumb.getBounds();
		thumbBounds.top = 0;
		thumbBounds.bottom = h;
		float dp = getContext().getResources().getDisplayMetrics().density;

		// The thumb is 1 dp wide and spans the full height; setThumb installs it so the seek bar
		// moves it with progress.
		thumbBounds.right = (int) (thumbBounds.left + dp);
		thumb.setBounds(thumbBounds);
		setThumb(thumb);
		// The eight locators below are repositioned against this new width.
		paddedWidth = w - getPaddingLeft() - getPaddingRight();
		for (int i = 0; i < 8; i++) {
			LocatorDrawable loc = locators.get(i);
			loc.computeSize(h, false);
			loc.changePositionLocator(paddedWidth);
		}

		// Loop bounds depend on paddedWidth, so a stored loop is laid out again here; a loop that
		// was never set, still at -1, is skipped.
		if (startLoopMs >= 0 && lengthLoopMs > 0) {
			int startPos = (int) ((startLoopMs / (double) getMax()) * paddedWidth);
			int endPos = (int) ((lengthLoopMs / (double) getMax()) * paddedWidth);
			if (endPos == 0)
				endPos = 1;
			loopDrawable.setBounds(startPos, 0, startPos + endPos, h);
		}

	}

    @Override
    public synchronized void setProgress(int progress) {
        super.setProgress(progress);
    }

    public synchronized void setFloatProgress(float progress) {
        // Fractional progress is truncated; for example, 1234.9 becomes 1234.
        super.setProgress((int) progress);
    }

	public void setPlayerIdx(int playerIdx) {
		cachePainter.setColor(CrossUtils.getPlayerColor(playerIdx));
		// An alpha of 120 out of 255 keeps the cache tint translucent over the layers drawn before
		// it.
		cachePainter.setAlpha(120);
		this.playerIdx = playerIdx;
	}

	@Override
	protected synchronized void onDraw(Canvas canvas) {

		// super.onDraw is not called, so every visible layer is drawn here in padding-relative
		// coordinates; save and restore also undo the clip set for the cache tint.
		canvas.save();
		canvas.translate(getPaddingLeft(), getPaddingTop());
		int bottom = getBottom();

        int cuePositionPx;
		if (currentCuePositionNormalized>=0) {
			cuePositionPx = (int) (currentCuePositionNormalized*paddedWidth);
			canvas.drawLine(cuePositionPx, 0, cuePositionPx, bottom, cueFlagPainter);
			canvas.drawRect(cuePositionPx, 0, cuePositionPx+sizeFlag, sizeFlag, cueFlagPainter);
		}

		for (LocatorDrawable locator : locators) {
			locator.draw(canvas);
		}
		thumb.draw(canvas);
		if (loopActive) {
			loopDrawable.draw(canvas);
		}

		// The tint covers the cached part. It is skipped once caching is complete, because
		// cachingProgress then exceeds 1, and while this deck's state flag shows analysis in
		// progress.
		if (cachingProgress <= 1 && CrossDJApplication.deckStateFlags[playerIdx] != CrossDJApplication.dsAnalysisInProgress) {
			int cachedWidth = (int) (paddedWidth * cachingProgress);
			canvas.clipRect(0, 0, cachedWidth, bottom);
			canvas.drawPaint(cachePainter);
		}

		canvas.restore();

	}

	public synchronized void loopListener(float[] loopParams, int tabSize) {
		// Needs at least four values: [0] is the start, [1] the length and [3] the active flag;
		// [2] is not read here.
		if (tabSize >= 4) {
			startLoopMs = loopParams[0];
			lengthLoopMs = loopParams[1];
			loopActive = loopParams[3] > 0;
			if (loopActive) {

				// Example: with a max of 200000, a start of 50000 and paddedWidth 800, the loop
				// starts at x 200. A length of 100 gives 0.4 px, which is raised to 1 px so the
				// loop stays visible.
				int startPos = (int) ((startLoopMs / (double) getMax()) * paddedWidth);
				int endPos = (int) ((lengthLoopMs / (double) getMax()) * paddedWidth);
				if (endPos == 0)
					endPos = 1;
				loopDrawable.setBounds(startPos, 0, startPos + endPos, getHeight());
			}
			sendInvalidateOnUIThread();
		}
	}

	public void resetLocatorsAndLoops() {
		loopActive = false;
		for (int i = 0; i < locators.size(); i++) {
			locators.get(i).removeLocator();
		}
		sendInvalidateOnUIThread();
	}

	public void locatorListener(float[] locatorParams, int tabSize) {
		// Expects exactly [index, position]. The index must be 0 to 7, or get throws, and a
		// negative position removes that locator.
		if (tabSize == 2) {
			int locatorNum = (int) locatorParams[0];
			float positionNormalized = locatorParams[1];
			if (positionNormalized >= 0)
				locators.get(locatorNum).setLocator(positionNormalized, paddedWidth);
			else
				locators.get(locatorNum).removeLocator();

			sendInvalidateOnUIThread();
		}
	}

	/**
	 * Returning true without calling the seek bar's own handler means that no tap or drag beyond
	 * the cached width changes progress.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// touches beyond the cached part of the track are swallowed
		return ((event.getX() > cachingProgress * paddedWidth) ? true : super.onTouchEvent(event));
	}

	private void sendInvalidateOnUIThread() {
		// Listeners may run off the UI thread. An Activity context queues invalidate on its UI
		// thread; any other context falls back to postInvalidate.
		if (this.getContext() instanceof Activity) {
			((Activity) this.getContext()).runOnUiThread(new Runnable() {

				@Override
				public void run() {
					StripSearchView.this.invalidate();
				}
			});

		} else {
			this.postInvalidate();
		}
	}

    public synchronized void cuePosListener(double cuePosValue) {
        currentCuePositionNormalized = cuePosValue;
        sendInvalidateOnUIThread();
    }

    public void cacheProgressListener(double _cachingProgress) {
        // fully cached: no overlay is drawn and no touch is blocked
        if (_cachingProgress >= 1)
            cachingProgress = Integer.MAX_VALUE;
        else
            cachingProgress = _cachingProgress;

        sendInvalidateOnUIThread();

    }

    public void setTrackDuration(double totalSongDuration) {
        this.trackDuration = totalSongDuration;
        // The maximum is the duration truncated to an int, and onMeasure uses the same value as
        // the width cap.
        this.setMax((int) trackDuration);
    }

    /**
     * Marks the loop region with a white 1 dp line at each edge and a translucent triangle
     * pointing right; the triangle is rebuilt whenever the bounds change.
     */
    private class LoopDrawable extends Drawable {

        float borderWidth;
        private Paint borderLoopPainter;
        private Paint loopPainter;

        public LoopDrawable() {
            float dp = getContext().getResources().getDisplayMetrics().density;
            borderLoopPainter = new Paint(Paint.ANTI_ALIAS_FLAG);
            borderLoopPainter.setColor(Color.WHITE);
            this.borderWidth = dp;
            borderLoopPainter.setStrokeWidth(borderWidth);
            loopPainter = new Paint(Paint.ANTI_ALIAS_FLAG);
            loopPainter.setStyle(Paint.Style.FILL);
            loopPainter.setColor(Color.argb(150, 255, 255, 255));
        }

        private Path trianglePath = new Path();

        @Override
        public void draw(Canvas canvas) {
            Rect bounds = getBounds();
            canvas.drawLine(bounds.left, bounds.top, bounds.left, bounds.bottom, borderLoopPainter);
            canvas.drawLine(bounds.right, bounds.top, bounds.right, bounds.bottom, borderLoopPainter);
            canvas.drawPath(trianglePath, loopPainter);

        }

        @Override
        public void setAlpha(int alpha) {
        }

        @Override
        public void setColorFilter(ColorFilter cf) {
        }

        @Override
        public int getOpacity() {
            return 0;
        }

        @Override
        public void setBounds(int left, int top, int right, int bottom) {
            super.setBounds(left, top, right, bottom);
            Rect bounds = getBounds();
            trianglePath.reset();
            trianglePath.moveTo(bounds.left, bounds.top);
            trianglePath.lineTo(bounds.left, bounds.bottom);
            // The tip sits at bottom / 2, which is mid-height because the loop bounds always start
            // at top 0.
            trianglePath.lineTo(bounds.right, bounds.bottom >> 1);
            trianglePath.lineTo(bounds.left, bounds.top);
        }
    }

    /**
     * Thin playhead whose intrinsic size is its current bounds, so the seek bar keeps the 1 dp
     * width set in onSizeChanged.
     */
    private class ThumbDrawable extends Drawable {
        private Paint thumbPainter;

        public ThumbDrawable() {
            float dp = getContext().getResources().getDisplayMetrics().density;
            thumbPainter = new Paint();
            thumbPainter.setAntiAlias(true);
            thumbPainter.setColor(Color.WHITE);
            thumbPainter.setStyle(Paint.Style.STROKE);
            thumbPainter.setStrokeWidth(dp);

        }

        @Override
        public synchronized void draw(Canvas canvas) {

            canvas.save();
            // Darkens everything from x 0 to the thumb's right edge, then draws the white line at
            // the thumb's left edge.
            canvas.clipRect(0, getBounds().top, getBounds().right, getBounds().bottom);
            canvas.drawARGB(120, 0, 0, 0);
            canvas.restore();
            canvas.drawLine(getBounds().left, getBounds().top, getBounds().left, getBounds().bottom, thumbPainter);

        }

        @Override
        public int getOpacity() {
            return 0;
        }

        @Override
        public void setAlpha(int alpha) {
            // not implemented
        }

        @Override
        public void setColorFilter(ColorFilter cf) {
            // not implemented
        }

        @Override
        public int getIntrinsicWidth() {
            return (getBounds().right - getBounds().left);
        }

        @Override
        public int getIntrinsicHeight() {
            return (getBounds().bottom - getBounds().top);
        }
    }
}
