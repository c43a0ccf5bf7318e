/*
 * Paints a sampler pad as a rounded rectangle with a radial gradient fill. A darker gradient is
 * laid over it while pressed, a border shows while the pad plays or blinks, and pictograms appear
 * for loop, edit and record modes. onBoundsChange has to run before drawing, because it places the
 * pictograms and builds the gradient shaders from the bounds. The mode setters change flags, and
 * most of them request a redraw. BlinkingCentral drives the border through doBlink and
 * finishTransition.
 */
package com.evlevan.crossdj.widgets;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.util.StateSet;

import com.evlevan.crossdj.BlinkingCentral;
import com.evlevan.crossdjhero.R;

public class SamplerPadDrawable extends Drawable implements BlinkingCentral.BlinkingClient {

	private Paint colorBgPainter = new Paint(Paint.ANTI_ALIAS_FLAG|Paint.DITHER_FLAG);
	private Paint shadowPressedBgPainter = new Paint(Paint.ANTI_ALIAS_FLAG|Paint.DITHER_FLAG);
	private Paint borderBgPainter = new Paint();
	
	/**
	 * A value of -1 means no blinking, so the border follows isPlaying; 1 forces the border on and
	 * 0 forces it off.
	 */
	private int mBlinkingMode = -1;
	
	Drawable loopDrawableOn;
	Drawable loopDrawableOff;
	Drawable copyDrawable;
	Drawable deleteDrawable;
	Drawable realPadBackground;
	Drawable recordModeDrawableOn;
	Drawable recordModeDrawableOff;
	Drawable colourChooserDrawable;


	float radiusX;
	float radiusY;

	RectF roundedRect = new RectF();
	private static final int[] pressedStateSet = {android.R.attr.state_pressed};
	boolean isPressed = false;



	private boolean isInEditMode = false;
	private boolean isDrawingActiveLoop = false;
	private boolean isInRecordMode = false;
	private boolean isInDraggableMode = false;
	private boolean isPlaying = false;


	private float dp;
	private int paddingEditPicto = 0;
	int startColor;
	int endColor;

	public SamplerPadDrawable(Resources res) {
		loopDrawableOn = res.getDrawable(R.drawable.picto_pad_loop_on);
		loopDrawableOff = res.getDrawable(R.drawable.picto_pad_loop_off);
		copyDrawable = res.getDrawable(R.drawable.picto_pad_copy);
		deleteDrawable = res.getDrawable(R.drawable.picto_pad_delete);
		realPadBackground = res.getDrawable(R.drawable.btn_sampler_pad);
		recordModeDrawableOn = res.getDrawable(R.drawable.picto_pad_micro_on);
		recordModeDrawableOff = res.getDrawable(R.drawable.picto_pad_micro_off);
        colourChooserDrawable = res.getDrawable(R.drawable.picto_pad_colour_chooser);
		// Gap in pixels between the pad edge and each corner pictogram.
		paddingEditPicto = res.getDimensionPixelSize(R.dimen.padding_picto_pad);

        dp = res.getDisplayMetrics().density;

		// The corner radius is 6 dp, which is 18 px at density 3.
		radiusY = 6f*dp;
		radiusX = radiusY;

		borderBgPainter.setStrokeWidth(dp*3f);
		borderBgPainter.setStyle(Paint.Style.STROKE);

        // The default fill runs from startColor at the centre to endColor at the edge; setColors
        // replaces both colours.
        startColor = 0xFF5EDAFE;
        endColor = 0xFF3EAAE0;
	}

	@Override
	protected void onBoundsChange(Rect bounds) {
		super.onBoundsChange(bounds);
		int drawableWidth;
		int drawableHeight;

		drawableWidth = loopDrawableOff.getIntrinsicWidth();
		drawableHeight = loopDrawableOff.getIntrinsicHeight();
		// The loop pictograms sit in the bottom-left corner; both states share the same bounds, so
		// switching between them needs no new layout.
		loopDrawableOff.setBounds(paddingEditPicto, bounds.bottom - drawableHeight - paddingEditPicto, paddingEditPicto+drawableWidth, bounds.bottom - paddingEditPicto);
		loopDrawableOn.setBounds(paddingEditPicto, bounds.bottom - drawableHeight - paddingEditPicto, paddingEditPicto+drawableWidth, bounds.bottom - paddingEditPicto);

		drawableWidth = copyDrawable.getIntrinsicWidth();
		drawableHeight = copyDrawable.getIntrinsicHeight();
		// The copy pictogram sits in the top-left corner.
		copyDrawable.setBounds(paddingEditPicto, paddingEditPicto, paddingEditPicto + drawableWidth, paddingEditPicto + drawableHeight);

		drawableWidth = copyDrawable.getIntrinsicWidth();
		drawableHeight = copyDrawable.getIntrinsicHeight();
		// The delete pictogram sits in the top-right corner.
		deleteDrawable.setBounds(bounds.right - drawableWidth - paddingEditPicto, paddingEditPicto, bounds.right - paddingEditPicto, paddingEditPicto + drawableHeight);

        drawableWidth = colourChooserDrawable.getIntrinsicWidth();
        drawableHeight = colourChooserDrawable.getIntrinsicHeight();
        // The colour chooser sits in the bottom-right corner.
        colourChooserDrawable.setBounds(bounds.right - drawableWidth - paddingEditPicto, bounds.bottom - drawableHeight - paddingEditPicto, bounds.right - paddingEditPicto, bounds.bottom - paddingEditPicto);

        drawableWidth = recordModeDrawableOn.getIntrinsicWidth();
		drawableHeight = recordModeDrawableOn.getIntrinsicHeight();
		// Both record pictograms are centred on the pad, using the size of the on-state pictogram.
		recordModeDrawableOff.setBounds(bounds.centerX() - drawableWidth / 2, bounds.centerY() - drawableHeight / 2,
				bounds.centerX() + drawableWidth / 2, bounds.centerY() + drawableHeight / 2);
		recordModeDrawableOn.setBounds(bounds.centerX() - drawableWidth / 2, bounds.centerY() - drawableHeight / 2,
				bounds.centerX() + drawableWidth / 2, bounds.centerY() + drawableHeight / 2);

        // The gradient radius is the horizontal centre, which is half the width when the bounds
        // start at 0; for example, a pad 200 px wide gets a radius of 100.
        colorBgPainter.setShader(new RadialGradient(bounds.exactCenterX(), bounds.exactCenterY(), bounds.exactCenterX(), startColor, endColor, Shader.TileMode.CLAMP));
        // The pressed shade fades from darker at the top to lighter at the bottom.
        shadowPressedBgPainter.setShader(new LinearGradient(bounds.exactCenterX(), 0, bounds.exactCenterX(), bounds.bottom, 0x55000000, 0x11000000, Shader.TileMode.CLAMP));
        // The 2 dp inset on each side keeps the outer half of the 3 dp border stroke inside the
        // bounds.
        roundedRect.set(2*dp, 2*dp, bounds.width()-2*dp, bounds.height()-2*dp);


        borderBgPainter.setColor(startColor);
        // The overlay filter blends the border colour with light grey.
        borderBgPainter.setColorFilter(new PorterDuffColorFilter(0xFFAAAAAA, PorterDuff.Mode.OVERLAY));
	}

	@Override
	public void draw(Canvas canvas) {
		canvas.drawRoundRect(roundedRect, radiusX, radiusY, colorBgPainter);

		if (isPressed) {
			canvas.drawRoundRect(roundedRect, radiusX, radiusY, shadowPressedBgPainter);
		}
		// Because && binds before ||, the border shows while playing with no blink running, or
		// during the on phase of a blink; phase 0 hides it even while playing.
		if (isPlaying && mBlinkingMode < 0 || mBlinkingMode > 0)
		{
			canvas.drawRoundRect(roundedRect, radiusX, radiusY, borderBgPainter);
		}
		
		// The active-loop pictogram is drawn in every mode; the inactive one appears only in edit
		// mode.
		if (isDrawingActiveLoop)
			loopDrawableOn.draw(canvas);

		if (isInEditMode) {
			if (!isDrawingActiveLoop) {
				loopDrawableOff.draw(canvas);
			}
			copyDrawable.draw(canvas);
			deleteDrawable.draw(canvas);
            colourChooserDrawable.draw(canvas);
		}

		if (isInRecordMode) {

			// In record mode the record pictogram switches to its on state while the pad is
			// pressed.
			if (isPressed) {
				recordModeDrawableOn.draw(canvas);
			} else {
				recordModeDrawableOff.draw(canvas);
			}

		}


	}

	@Override
	protected boolean onStateChange(int[] state) {
		// The pad counts as pressed when the new state contains state_pressed.
		if (StateSet.stateSetMatches(pressedStateSet, state)) {
			isPressed = true;
		} else {
			isPressed = false;
		}
		Rect bounds = getBounds();
		// No redraw is requested while the drawable has no size; the method reports a change on
		// every state update.
		if (!bounds.isEmpty())
			invalidateSelf();
		return true;
	}

	@Override
	public boolean isStateful() {
		return true;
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

	public void setEditMode(boolean isInEditMode) {
		if (this.isInEditMode != isInEditMode) {
			this.isInEditMode = isInEditMode;
			invalidateSelf();
		}
	}


	public void setRecordMode(boolean isInRecordMode) {
		if (this.isInRecordMode != isInRecordMode) {
			this.isInRecordMode = isInRecordMode;
			invalidateSelf();
		}
	}

	/**
	 * No redraw is requested here; the new border state shows at the next draw, such as one caused
	 * by a blink or a state change.
	 */
	public void setPlayingState(boolean isPlaying) {
		if (this.isPlaying != isPlaying) {
			this.isPlaying = isPlaying;
		}
	}

	public void setDragEventMode(boolean isInDraggableMode) {
		if (this.isInDraggableMode != isInDraggableMode) {
			this.isInDraggableMode = isInDraggableMode;

            // LIGHTEN keeps the lighter of the fill and startColor in each channel, which
            // brightens the pad while it can be dragged.
            if (isInDraggableMode){
                colorBgPainter.setColorFilter(new PorterDuffColorFilter(startColor, PorterDuff.Mode.LIGHTEN));

            }
            else {
                colorBgPainter.setColorFilter(null);
            }

			invalidateSelf();
		}
	}

	/**
	 * As with setPlayingState, no redraw is requested, so the loop pictogram changes at the next
	 * draw.
	 */
	public void setShouldDrawActiveLoop(boolean isDrawingActiveLoop) {
		if (this.isDrawingActiveLoop != isDrawingActiveLoop) {
			this.isDrawingActiveLoop = isDrawingActiveLoop;
		}
	}




    /**
     * Reads the start colour from index 0 and the end colour from index 1. If the drawable already
     * has bounds, the fill shader and border colour are rebuilt at once; otherwise onBoundsChange
     * uses the new colours later.
     */
    public void setColors(int[] colors) {
        if (colors.length>=2 || colors[0]<=0) {
            startColor = colors[0];
            endColor = colors[1];

            Rect bounds = getBounds();
            if (!bounds.isEmpty()){
                colorBgPainter.setShader(new RadialGradient(bounds.exactCenterX(), bounds.exactCenterY(), bounds.exactCenterX(), startColor, endColor, Shader.TileMode.CLAMP));
                borderBgPainter.setColor(startColor);
            }

            invalidateSelf();
        }
    }


	@Override
	public void doBlink(boolean mode) {
		// true selects the on phase, which shows the border, and false the off phase, which hides
		// it.
		mBlinkingMode = mode?1:0;
		invalidateSelf();
	}

	@Override
	public void finishTransition() {
		// Returns to -1, where isPlaying alone decides whether the border shows.
		mBlinkingMode = -1;
		invalidateSelf();
	}
}
