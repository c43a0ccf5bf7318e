/*
 * Pad-style locator button that draws a rounded background chosen by state, with a thin coloured
 * bar along its top padding. Background and text colours are rebuilt from the view size in
 * onSizeChanged. Pressed or selected shows the gradient fill; selected together with the custom
 * remove state adds a red border and red text; otherwise a flat off colour with a grey border
 * shows. setRemoveState adds or drops the remove state and setState posts the selected state.
 * Pressing darkens whichever background layer is current through a grey multiply filter.
 */
package com.evlevan.crossdj.widgets;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;

import com.evlevan.crossdj.utils.CrossUtils;
import com.evlevan.crossdjhero.R;

public class LocatorButton extends CrossButton {

	/**
	 * Extra drawable state, merged in while mRemoveState is set.
	 */
	private static final int[] STATE_REMOVE = {R.attr.state_remove};

	private LocatorBarDrawable barDrawable = new LocatorBarDrawable();
	/**
	 * Multiplies each channel by 0xBB/0xFF, about 73%, which darkens without changing hue. The top
	 * bar carries this filter permanently; the background carries it only while pressed.
	 */
	PorterDuffColorFilter greyFilter = new PorterDuffColorFilter(0xFFBBBBBB, PorterDuff.Mode.MULTIPLY);

	boolean mRemoveState = false;

	private Drawable greyedDrawable;

	private int locatorNum;

	public LocatorButton(Context context, AttributeSet attrs, int defStyle) {

		super(context, attrs, defStyle);

		makeDefaultButton = false;
		isPad = true;

		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.LocatorButton, defStyle, 0);
		// The locator number sets the bar's first colour; setPlayerIdx later replaces it with the
		// player colour.
		locatorNum = a.getInteger(0, 0);
		barDrawable.setBarColor(CrossUtils.getLocatorColor(locatorNum));
		textRatio = a.getFloat(15, .25f);

		a.recycle();

		barDrawable.setColorFilter(greyFilter);

	}

	public int getLocatorNum() {
		return locatorNum;
	}

	private void constructLocator(int w, int h) {

		mPath.reset();

		backgroundOffPainter.setColor(CrossUtils.getPadColorOff(10));

		float density = getResources().getDisplayMetrics().density;
		float strokeWidth = getResources().getDimension(R.dimen.buttonBorder);
		float halfStroke = strokeWidth / 2f;

		borderPaint.setColor(0xFF4A4D54);
		borderPaint.setStrokeWidth(strokeWidth);
		borderPaint.setStyle(Paint.Style.STROKE);

		RadialGradient radialGradOn = new RadialGradient(w / 2, h / 2, w / 2, CrossUtils.getPadBrightGradientColor(playerIdx), CrossUtils.getPadDarkGradientColor(playerIdx), Shader.TileMode.CLAMP);

		// Insetting the rectangle by half the stroke keeps the whole border inside the insets
		// rather than half outside them.
		mPath.addRoundRect(new RectF(mInsetLeft + halfStroke, mInsetTop + halfStroke, w - mInsetRight - halfStroke, h - mInsetBottom - halfStroke), roundedCorner, Path.Direction.CCW);
		mPath.close();

		backgroundOnPainter.setShader(radialGradOn);

		Drawable buttonReleased = new DefaultButtonDrawable(mPath, null, backgroundOnPainter, null);
		Drawable buttonUnreleased = new DefaultButtonDrawable(mPath, mPath, backgroundOffPainter, borderPaint);
		Paint repeatBorderPainter = new Paint(Paint.ANTI_ALIAS_FLAG);
		repeatBorderPainter.setStrokeWidth(strokeWidth);
		repeatBorderPainter.setStyle(Paint.Style.STROKE);
		repeatBorderPainter.setColor(0xFFE8313F);

		Drawable buttonReleasedSetDrawable = new DefaultButtonDrawable(mPath, mPath, backgroundOnPainter, repeatBorderPainter);

		StateListDrawable background = new StateListDrawable();

		// A StateListDrawable uses the first entry whose states all match, so selected-with-remove
		// must come before plain selected, with the empty set last as the fallback. The colour
		// list below follows the same order.
		background.addState(new int[]{android.R.attr.state_selected, R.attr.state_remove}, buttonReleasedSetDrawable);
		background.addState(new int[]{android.R.attr.state_selected}, buttonReleased);
		background.addState(new int[]{android.R.attr.state_pressed}, buttonReleased);
		background.addState(new int[0], buttonUnreleased);

		setBackground(background);

		stateTextColors = new ColorStateList(
				new int[][]{
						new int[]{android.R.attr.state_selected, R.attr.state_remove},
						new int[]{android.R.attr.state_selected},
						new int[]{android.R.attr.state_pressed},
						new int[]{}},

				new int[]{
						0xFFE8313F,
						0xFF000000,
						0xFF000000,
						0xFFFFFFFF});

		// Applies the colour for the current state at once, since building the list alone does not
		// recolour the painter.
		currentTextColor = stateTextColors.getColorForState(getDrawableState(), 0xFFFFFFFF);
		textPainter.setColor(currentTextColor);

	}


	public LocatorButton(Context context) {
		this(context, null);
	}

	public LocatorButton(Context context, AttributeSet attrs) {

		this(context, attrs, 0);

	}


	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {

		super.onSizeChanged(w, h, oldw, oldh);

		float density = getContext().getResources().getDisplayMetrics().density;

		// The bar spans the padded width and is 5 dp tall from the top padding. It is drawn after
		// super.onDraw, so it lies over the background.
		Rect boun = barDrawable.getBounds();
		boun.left = getPaddingLeft();
		boun.right = w - getPaddingRight();
		boun.top = getPaddingTop();
		boun.bottom = (int) (getPaddingTop() + 5f * density);

		barDrawable.setBounds(boun);

		constructLocator(w, h);

	}

	@Override
	public void setPlayerIdx(int playerIdx) {
		super.setPlayerIdx(playerIdx);
		barDrawable.setBarColor(CrossUtils.getPlayerColor(playerIdx));
	}

	@Override
	protected void onDraw(Canvas canvas) {

		super.onDraw(canvas);

		barDrawable.draw(canvas);

	}

	@Override
	public int[] onCreateDrawableState(int extraSpace) {

		// Reserves one extra slot so mergeDrawableStates has room for STATE_REMOVE.
		final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);

		if (mRemoveState) {
			mergeDrawableStates(drawableState, STATE_REMOVE);
		}

		return drawableState;
	}

	public void setRemoveState(boolean state) {
		mRemoveState = state;
		// refreshDrawableState calls onCreateDrawableState again, so the new flag selects the
		// matching background and text colour entries.
		refreshDrawableState();
		invalidate();
	}


	public void setState(boolean isActive) {
		postSelected(isActive);
	}


	@Override
	public void setPressed(boolean pushed) {
		super.setPressed(pushed);
		// Remembers the layer that got the filter. After release the current layer is the
		// unpressed one, and clearing only that would leave the pressed layer grey the next time
		// it is used.
		if (pushed) {
			greyedDrawable = getBackground().getCurrent();
			greyedDrawable.setColorFilter(greyFilter);
		} else {
			getBackground().getCurrent().setColorFilter(null);
			if (greyedDrawable != null) {
				greyedDrawable.setColorFilter(null);
				greyedDrawable = null;
			}
		}
		invalidate();
	}

	@Override
	public void invalidate() {
		super.invalidate();
	}

	/**
	 * Filled rectangle covering its bounds; setAlpha is ignored, and only the colour and the
	 * colour filter change how it looks.
	 */
	private class LocatorBarDrawable extends Drawable {

		Paint painter;

		public LocatorBarDrawable() {
			painter = new Paint();
			painter.setStyle(Paint.Style.FILL);
		}

		public void setBarColor(int color) {
			painter.setColor(color);
		}

		@Override
		public void draw(Canvas canvas) {

			float density = LocatorButton.this.getContext().getResources().getDisplayMetrics().density;

			RectF rect = new RectF(getBounds().left, getBounds().top, getBounds().right, getBounds().bottom);

			canvas.drawRect(rect, painter);

		}

		@Override
		public void setAlpha(int alpha) {

		}

		@Override
		public void setColorFilter(ColorFilter cf) {
			painter.setColorFilter(cf);
		}

		@Override
		public int getOpacity() {
			return 0;
		}
	}

}
