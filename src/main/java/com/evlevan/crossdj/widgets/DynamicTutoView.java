/*
 * Draws a fifteen-slide tutorial overlay on top of the DJ screens. Each slide dims the whole view
 * with translucent black, except for holes cut around the controls it explains, then draws a grey
 * title bar and white labels placed next to those controls. The host passes in the on-screen
 * positions of those controls through the setters, which store rectangles and build circular or
 * rounded clip paths ahead of time. currentSlideIndex picks the slide drawn in onDraw and where
 * the buttons go in onLayout. Stepping through slides with manageIndex tells the listeners which
 * screen and sub-layout to show, so the highlighted controls exist underneath, and finishTutorial
 * restores those screens and hides the view.
 */
package com.evlevan.crossdj.widgets;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.evlevan.crossdj.utils.CrossUtils;
import com.evlevan.crossdjhero.R;

/**
 * This is a plain View, not a ViewGroup, so its three CrossButton objects are never added as
 * children: their layout, drawing and touch routing are all done by hand in onLayout, onDraw and
 * dispatchTouchEvent.
 */
public class DynamicTutoView extends View {

	/**
	 * Bounds of the first player's vinyl in this view's coordinates. Slides one to three place
	 * text around it, and setVinylZonePlayerA builds vinylPath and both pitch edit zones from it,
	 * so that setter must run before those slides are drawn.
	 */
	Rect vinylZonePlayerA;
	Rect vinylZonePlayerB;
	Rect playBtnZone;
	Rect syncBtnZone;
	Rect titleRect;
	/**
	 * Side length in pixels of a square anchored at the view's top-left corner. Slides one and
	 * four cut this square out of the dimming, and the first slide writes its welcome lines to the
	 * right of it, around its vertical middle.
	 */
	int collectionBtnZone;
	private RectF crossfaderZone;
	Path vinylPath;

	/**
	 * Shared by slides two and three: each one resets it and fills it from its own pitch edit zone
	 * just before clipping, so the shape always matches the slide being drawn.
	 */
	Path vinylPitchEditPath = new Path();
	RectF pitchEditZoneA = new RectF();
	RectF pitchEditZoneB = new RectF();

	/**
	 * One paint serves every slide, and its text alignment persists between calls. Each slide
	 * therefore sets CENTER for its title, and labels drawn without a later setTextAlign call stay
	 * centered on their x position.
	 */
	TextPaint textPainter = new TextPaint(Paint.ANTI_ALIAS_FLAG);

	Rect timeLoopZone;
	private int btnToggleMoreCenterX;
	private int btnToggleMoreCenterY;
	private int btnToggleMoreRadius;

	/**
	 * Circle around the toggle button, built by setBtnToggleMoreZone and cut out of the dimming on
	 * slide four (index 3).
	 */
	Path secondSlidePath = new Path();

	Path timeLessLoopZonePath = new Path();
	Path timeMoreLoopZonePath = new Path();

	Rect killLocatorBtnZone = new Rect();
	Rect slipLoopZone = new Rect();
	Rect sliptLoopBtnZone = new Rect();
	private Rect settingsBtnZone;
	private Rect locatorBtnZone;
	Paint titleRectPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	private Rect cueBtnZone;
	private Rect locSwitchBtnZone;
	private Rect mixSwitchBtnZone;
	private Rect fxSwitchBtnZone;
	private Rect masterDownBeatBtnZone;
	private Rect textBounds = new Rect();

	private RectF volumeZone = new RectF();
	private Path volumePath = new Path();
	private RectF hiEqZone = new RectF();
	private Path hiEqPath = new Path();
	private Path crossfaderPath = new Path();
	private RectF midEqZone = new RectF();
	private Path midEqPath = new Path();
	private RectF lowEqZone = new RectF();
	private Path lowEqPath = new Path();

	private Rect selectFxBtnZone = new Rect();
	private Rect fxPadZone = new Rect();
	private Rect holdFxBtnZone = new Rect();
	private Rect monitorBtnZone;

	private Path locSwitchBtnPath = new Path();
	private Path mixSwitchBtnPath = new Path();
	private Path fxSwitchBtnPath = new Path();
	/**
	 * Stays null except while the fifteenth slide is shown. manageIndex creates it on entering
	 * that slide and nulls it on the fourteenth, finishTutorial nulls it too, and
	 * drawFifteenthSlide draws nothing while it is null.
	 */
	private Path monitorBtnPath = null;

	TutoListener tutoListener;

	TutoForLocLoopListener tutoForLocLoopListener;

	TutoForFxListener tutoForFxListener;


	private String welcomeTuto;
	private String[] tutoFirstSlideDescs;
	private String[] tutoSecondSlideDescs;
	private String[] tutoThirdSlideDescs;
	private String[] tutoFourthSlideDescs;
	private String[] tutoFifthSlideDescs;
	private String[] tutoSixthSlideDescs;
	private String[] tutoSeventhSlideDescs;
	private String[] tutoEighthSlideDescs;
	private String[] tutoNinthSlideDescs;
	private String[] tutoTenthSlideDescs;
	private String[] tutoEleventhSlideDescs;
	private String[] tutoTwelthSlideDescs;
	private String[] tutoThirteenthSlideDescs;
	private String[] tutoForteenthSlideDescs;
	private String[] tutoFifteenthSlideDescs;

	private CrossButton skipTutoBtn;
	private CrossButton previousTutoBtn;
	private CrossButton nextTutoBtn;

	/**
	 * Read from the default_margin dimension in pixels. It is used as both horizontal and vertical
	 * spacing around buttons, labels and the title bar.
	 */
	private float defaultXMargin;

	public DynamicTutoView(Context context) {
		this(context, null);
	}

	public DynamicTutoView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// The listeners are dropped on detach, so the tutorial stops calling into the host
		// screens; they must be set again if the view is attached later.
		tutoListener = null;
		tutoForLocLoopListener = null;
		tutoForFxListener = null;
	}

	public DynamicTutoView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);


		// Density converts dp to pixels; for example, the 18 dp text size below becomes 36 px at
		// density 2.
		float dp = getResources().getDisplayMetrics().density;

		// The slide strings are loaded once here; every draw method indexes into these arrays, so
		// they must be filled before the first onDraw.
		initStrings(getResources());

		textPainter.setColor(Color.WHITE);
		textPainter.setTextSize(18 * dp);

		titleRectPaint.setColor(0xFF666666);

		// The exit button uses player 0 colours: the state list shows the selected colour only in
		// the pressed state and otherwise falls back to the entry with an empty state set.
		skipTutoBtn = new CrossButton(context);
		skipTutoBtn.setTextToDisplay(context.getString(R.string.exit_tutorial));
		skipTutoBtn.setIsDefaultButton(false);
		skipTutoBtn.setTextColor(Color.WHITE);
		StateListDrawable skipTutoDrawable = new StateListDrawable();
		skipTutoDrawable.addState(new int[]{android.R.attr.state_pressed,},
				new ColorDrawable(CrossUtils.getStartButtonColorSelected(0)));
		skipTutoDrawable.addState(new int[]{},
				new ColorDrawable(CrossUtils.getPlayerColor(0)));
		skipTutoBtn.setBackground(skipTutoDrawable);
		skipTutoBtn.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Pressing or moving shows the pressed background. invalidate is needed because
				// this button is drawn by the overlay's onDraw, not by the view system.
				if (event.getAction() == MotionEvent.ACTION_DOWN
						|| event.getAction() == MotionEvent.ACTION_MOVE) {
					v.setPressed(true);
					invalidate();
				}
				// The tutorial ends on the ACTION_UP that reaches this button; dispatchTouchEvent
				// only routes an event here when its position lies inside this button's hit
				// rectangle.
				if (event.getAction() == MotionEvent.ACTION_UP) {
					v.setPressed(false);
					finishTutorial();
				}
				return true;
			}
		});

		previousTutoBtn = new CrossButton(context);
		previousTutoBtn.setIsDefaultButton(false);
		// The arrow image is rebuilt from the button's new size each time its size changes, so the
		// arrow follows the layout that onLayout applies.
		previousTutoBtn.setOnButtonSizeChangedListener(new CrossButton.OnButtonSizeChangedListener() {
			@Override
			public void onButtonSizeWillChange(int w, int h, int oldw, int oldh) {
			}

			@Override
			public void onButtonSizeHasChanged(int w, int h, int oldw, int oldh) {
				// The arrow box is a quarter of the height wide and half the height tall, centered
				// horizontally and spanning the middle half vertically; for a 100 x 48 button this
				// gives (44, 12, 56, 36).
				Rect arrowRect = new Rect(w / 2 - h / 8, h / 4, w / 2 + h / 8, h / 4 * 3);
				ArrowDrawable arrow = new ArrowDrawable(arrowRect, Color.WHITE,
						ArrowDrawable.Orientation.left);
				previousTutoBtn.setImageDrawable(arrow);
			}
		});
		// The previous and next buttons share player 1 colours, with the selected colour while
		// pressed.
		StateListDrawable navigationTutoDrawable = new StateListDrawable();
		navigationTutoDrawable.addState(new int[]{android.R.attr.state_pressed,},
				new ColorDrawable(CrossUtils.getEndButtonColorSelected(1)));
		navigationTutoDrawable.addState(new int[]{},
				new ColorDrawable(CrossUtils.getPlayerColor(1)));
		previousTutoBtn.setBackground(navigationTutoDrawable);
		previousTutoBtn.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Only the release moves to another slide; press and move just switch the
				// background. The final invalidate redraws the overlay, because the button has no
				// parent that would redraw it.
				if (event.getActionMasked() == MotionEvent.ACTION_UP) {
					manageIndex(false);
					v.setPressed(false);
				}
				if (event.getActionMasked() == MotionEvent.ACTION_DOWN
						|| event.getActionMasked() == MotionEvent.ACTION_MOVE) {
					v.setPressed(true);
				}
				invalidate();
				return true;
			}
		});


		nextTutoBtn = new CrossButton(context);
		nextTutoBtn.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		nextTutoBtn.setIsDefaultButton(false);
		// newDrawable gives the next button its own drawable instance built from the same constant
		// state, so its pressed state is tracked apart from the previous button's.
		nextTutoBtn.setBackground(navigationTutoDrawable.getConstantState().newDrawable());
		nextTutoBtn.setOnButtonSizeChangedListener(new CrossButton.OnButtonSizeChangedListener() {
			@Override
			public void onButtonSizeWillChange(int w, int h, int oldw, int oldh) {
			}

			@Override
			public void onButtonSizeHasChanged(int w, int h, int oldw, int oldh) {
				Rect arrowRect = new Rect(w / 2 - h / 8, h / 4, w / 2 + h / 8, h / 4 * 3);
				ArrowDrawable arrow = new ArrowDrawable(arrowRect, Color.WHITE,
						ArrowDrawable.Orientation.right);
				nextTutoBtn.setImageDrawable(arrow);
			}
		});
		nextTutoBtn.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getActionMasked() == MotionEvent.ACTION_UP) {
					manageIndex(true);
					v.setPressed(false);
				}
				if (event.getActionMasked() == MotionEvent.ACTION_DOWN
						|| event.getActionMasked() == MotionEvent.ACTION_MOVE) {
					v.setPressed(true);
				}
				invalidate();
				return true;
			}
		});
		// The margin is only read in onLayout, onSizeChanged and the draw methods, which all run
		// after construction, so reading it last is enough.
		defaultXMargin = getResources().getDimension(R.dimen.default_margin);
	}

	/**
	 * Index 0 of each array is the slide title, and the rest are labels. The draw methods read, in
	 * slide order, 4, 4, 3, 7, 5, 5, 3, 2, 6, 2, 2, 3, 10, 4 and 3 entries. A shorter array throws
	 * ArrayIndexOutOfBoundsException during drawing, which onDraw does not catch.
	 */
	private void initStrings(Resources res) {
		String appName = res.getString(R.string.app_name);
		// The app name is passed as the format argument of the welcome_cross_dj string.
		welcomeTuto = res.getString(R.string.welcome_cross_dj, appName);
		tutoFirstSlideDescs = res.getStringArray(R.array.tutoFirstSlide);
		tutoSecondSlideDescs = res.getStringArray(R.array.tutoSecondSlide);
		tutoThirdSlideDescs = res.getStringArray(R.array.tutoThirdSlide);
		tutoFourthSlideDescs = res.getStringArray(R.array.tutoFourthSlide);
		tutoFifthSlideDescs = res.getStringArray(R.array.tutoFifthSlide);
		tutoSixthSlideDescs = res.getStringArray(R.array.tutoSixthSlide);
		tutoSeventhSlideDescs = res.getStringArray(R.array.tutoSeventhSlide);
		tutoEighthSlideDescs = res.getStringArray(R.array.tutoEighthSlide);
		tutoNinthSlideDescs = res.getStringArray(R.array.tutoNinthSlide);
		tutoTenthSlideDescs = res.getStringArray(R.array.tutoTenthSlide);
		tutoEleventhSlideDescs = res.getStringArray(R.array.tutoEleventhSlide);
		tutoTwelthSlideDescs = res.getStringArray(R.array.tutoTwelthSlide);
		tutoThirteenthSlideDescs = res.getStringArray(R.array.tutoThirteenthSlide);
		tutoForteenthSlideDescs = res.getStringArray(R.array.tutoFourteenthSlide);
		tutoFifteenthSlideDescs = res.getStringArray(R.array.tutoFifteenthSlide);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);

		// All bounds below are in this view's own coordinates, and onDraw and dispatchTouchEvent
		// use them the same way.
		int width = getWidth();

		float density = getResources().getDisplayMetrics().density;

		// The control strip is five sixteenths of the width. For width 1600 this gives 500, a
		// quarter of it is 125 and three quarters is 375.
		final int zoneControlTuto = (getWidth() >> 4) * 5;
		final int heightBtn = getResources().getDimensionPixelSize(R.dimen.btn_tuto_height);

		// With margin 16 and heightBtn 48, every button spans y 80 to 128. On a middle slide at
		// width 1600, previous spans x 1084 to 1193, exit spans 1209 to 1459 and next spans 1475
		// to 1584.
		if (currentSlideIndex > 0) {
			previousTutoBtn.layout((int) (width - zoneControlTuto - defaultXMargin),
					(int) (heightBtn + 2 * defaultXMargin),
					(int) (width - (zoneControlTuto >> 2) * 3 - 2 * defaultXMargin),
					(int) (heightBtn * 2 + 2 * defaultXMargin));
			if (currentSlideIndex == FIFTEENTH_SLIDE) {
				// On the last slide the exit button takes the place of the next button
				skipTutoBtn.layout((int) (width - (zoneControlTuto >> 2) * 3 - defaultXMargin),
						(int) (heightBtn + 2 * defaultXMargin), (int) (width - defaultXMargin),
						(int) (heightBtn * 2 + 2 * defaultXMargin));
				// Returning here leaves nextTutoBtn at its old bounds. The wider exit button fully
				// covers them, is drawn after it and is hit-tested before it, so the next button
				// is neither seen nor touched.
				return;
			} else {
				skipTutoBtn.layout((int) (width - (zoneControlTuto >> 2) * 3 - defaultXMargin),
						(int) (heightBtn + 2 * defaultXMargin),
						(int) (width - (zoneControlTuto >> 2) - defaultXMargin),
						(int) (heightBtn * 2 + 2 * defaultXMargin));
			}
		} else {
			// On the first slide the previous button is not laid out, and the exit button
			// stretches over its place (1084 to 1459 at width 1600). Any bounds the previous
			// button kept from a later slide are covered, drawn under and hit-tested after the
			// exit button.
			skipTutoBtn.layout((int) (width - zoneControlTuto - defaultXMargin),
					(int) (heightBtn + 2 * defaultXMargin),
					(int) (width - (zoneControlTuto >> 2) - defaultXMargin),
					(int) (heightBtn * 2 + 2 * defaultXMargin));
		}
		// The next button is laid out on every slide but the last. Its left edge is width minus a
		// quarter of the strip, with no margin subtracted.
		nextTutoBtn.layout(width - (zoneControlTuto >> 2),
				(int) (heightBtn + 2 * defaultXMargin),
				(int) (width - defaultXMargin),
				(int) (heightBtn * 2 + 2 * defaultXMargin));

	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);

		int heightBtn = getResources().getDimensionPixelSize(R.dimen.btn_tuto_height);

		// The title bar starts at eleven sixteenths of the width, shifted left by the margin, and
		// has the button height. For w = 1600, margin 16 and heightBtn 48 it is (1084, 16, 1584,
		// 64), whose left edge matches the control strip's. The bar stays null until the first
		// size change.
		titleRect = new Rect((int) ((w >> 4) * 11 - defaultXMargin), (int) defaultXMargin,
				(int) (w - defaultXMargin), (int) (defaultXMargin + heightBtn));
	}

	/**
	 * Ranges over the slide constants below, 0 to 14. Only manageIndex and finishTutorial change
	 * it, and onLayout reads it as well as onDraw, which is why manageIndex requests a new layout.
	 */
	int currentSlideIndex = 0;
	private static final int FIRST_SLIDE = 0;
	private static final int SECOND_SLIDE = 1;
	private static final int THIRD_SLIDE = 2;
	private static final int FORTH_SLIDE = 3;
	private static final int FIFTH_SLIDE = 4;
	private static final int SIXTH_SLIDE = 5;
	private static final int SEVENTH_SLIDE = 6;
	private static final int EIGHTH_SLIDE = 7;
	private static final int NINTH_SLIDE = 8;
	private static final int TENTH_SLIDE = 9;
	private static final int ELEVENTH_SLIDE = 10;
	private static final int TWELTH_SLIDE = 11;
	private static final int THIRTEENTH_SLIDE = 12;
	private static final int FORTEENTH_SLIDE = 13;
	private static final int FIFTEENTH_SLIDE = 14;

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// The save count is recorded so a slide that throws partway, after its own canvas.save,
		// can be unwound before the buttons are drawn.
		final int slideSaveCount = canvas.getSaveCount();
		try {
			switch (currentSlideIndex) {
				case FIRST_SLIDE:
					drawFirstSlide(canvas);
					break;
				case SECOND_SLIDE:
					drawSecondSlide(canvas);
					break;
				case THIRD_SLIDE:
					drawThirdSlide(canvas);
					break;
				case FORTH_SLIDE:
					drawForthSlide(canvas);
					break;
				case FIFTH_SLIDE:
					drawFifthSlide(canvas);
					break;
				case SIXTH_SLIDE:
					drawSixthSlide(canvas);
					break;
				case SEVENTH_SLIDE:
					drawSeventhSlide(canvas);
					break;
				case EIGHTH_SLIDE:
					drawEighthSlide(canvas);
					break;
				case NINTH_SLIDE:
					drawNinthSlide(canvas);
					break;
				case TENTH_SLIDE:
					drawTenthSlide(canvas);
					break;
				case ELEVENTH_SLIDE:
					drawEleventhSlide(canvas);
					break;
				case TWELTH_SLIDE:
					drawTwelthSlide(canvas);
					break;
				case THIRTEENTH_SLIDE:
					drawThirteenthSlide(canvas);
					break;
				case FORTEENTH_SLIDE:
					drawForteenthSlide(canvas);
					break;
				case FIFTEENTH_SLIDE:
					drawFifteenthSlide(canvas);
					break;
			}

		} catch (NullPointerException npe) {
			npe.printStackTrace();
			canvas.restoreToCount(slideSaveCount);
		}
		// The buttons are drawn after the slide's clip is restored, so they sit on top of the
		// dimming and are not cut by its holes. Each one is translated to its layout position
		// because View.draw paints at the origin.
		canvas.save();
		canvas.translate(previousTutoBtn.getLeft(), previousTutoBtn.getTop());
		previousTutoBtn.draw(canvas);
		canvas.restore();

		canvas.save();
		canvas.translate(nextTutoBtn.getLeft(), nextTutoBtn.getTop());
		nextTutoBtn.draw(canvas);
		canvas.restore();

		canvas.save();
		canvas.translate(skipTutoBtn.getLeft(), skipTutoBtn.getTop());
		skipTutoBtn.draw(canvas);
		canvas.restore();

	}

	private void drawFirstSlide(Canvas canvas) {

		canvas.save();
		Paint.FontMetrics fontsMetrics = textPainter.getFontMetrics();
		float leading = textPainter.getFontSpacing();

		// Each DIFFERENCE clip removes an area from the drawable region: here the vinyl circle,
		// the top-left collection square and the play button. Those areas are left out of the dark
		// fill and stay at full brightness.
		canvas.clipPath(vinylPath, Region.Op.DIFFERENCE);
		canvas.clipRect(0, 0, collectionBtnZone, collectionBtnZone, Region.Op.DIFFERENCE);
		canvas.clipRect(playBtnZone, Region.Op.DIFFERENCE);

		// Fills what is left of the clip with black at alpha 200 out of 255. The clips must come
		// before this call, and canvas.restore at the end removes them.
		canvas.drawARGB(200, 0, 0, 0);

		textPainter.setTextAlign(Paint.Align.CENTER);
		// The title bar and labels are drawn under the same clip, so any text falling inside a
		// hole would be cut away; labels are placed beside their controls for this reason.
		canvas.drawRect(titleRect, titleRectPaint);
		// Baseline that roughly centers the title vertically: with top 16, bottom 64, text size 36
		// and a bottom metric of 10, it is (16 + 64 + 36 - 10) / 2 = 53.
		canvas.drawText(tutoFirstSlideDescs[0],
				(titleRect.left + titleRect.right) / 2,
				(titleRect.bottom + titleRect.top + textPainter.getTextSize() - fontsMetrics.bottom) / 2,
				textPainter);

		textPainter.setTextAlign(Paint.Align.LEFT);
		// The welcome line ends its descent at the collection square's middle, and the next line
		// starts a descent plus one font spacing lower, so the two lines sit on either side of
		// that middle.
		canvas.drawText(welcomeTuto,
				collectionBtnZone + defaultXMargin, (collectionBtnZone >> 1) - fontsMetrics.descent,
				textPainter);

		canvas.drawText(tutoFirstSlideDescs[1],
				collectionBtnZone + defaultXMargin, (collectionBtnZone >> 1) + fontsMetrics.descent + leading,
				textPainter);

		// exactCenterY puts the baseline on the vinyl's vertical middle, just right of its edge.
		canvas.drawText(tutoFirstSlideDescs[2],
				vinylZonePlayerA.right + defaultXMargin,
				vinylZonePlayerA.exactCenterY(),
				textPainter);

		canvas.drawText(tutoFirstSlideDescs[3],
				playBtnZone.right + defaultXMargin,
				playBtnZone.exactCenterY(),
				textPainter);
		canvas.restore();
	}

	private void drawSecondSlide(Canvas canvas) {
		canvas.save();

		final float dp = getResources().getDisplayMetrics().density;

		final Paint.FontMetrics fontMetrics = textPainter.getFontMetrics();


		vinylPitchEditPath.reset();
		// The highlighted band gets 5 dp rounded corners; for a vinyl at (0, 0, 400, 400) it is
		// (100, 0, 300, 300).
		vinylPitchEditPath.addRoundRect(pitchEditZoneA, 5 * dp, 5 * dp, Path.Direction.CW);

		canvas.clipPath(vinylPitchEditPath, Region.Op.DIFFERENCE);
		canvas.clipRect(syncBtnZone, Region.Op.DIFFERENCE);

		canvas.drawARGB(200, 0, 0, 0);

		textPainter.setTextAlign(Paint.Align.CENTER);
		canvas.drawRect(titleRect, titleRectPaint);
		canvas.drawText(tutoSecondSlideDescs[0],
				(titleRect.left + titleRect.right) / 2,
				(titleRect.bottom + titleRect.top + textPainter.getTextSize() - fontMetrics.bottom) / 2,
				textPainter);

		textPainter.setTextAlign(Paint.Align.LEFT);
		// Entry 2 sits one margin above the vinyl, and entry 1 is drawn one more font spacing
		// higher, so the array order reads top to bottom.
		canvas.drawText(tutoSecondSlideDescs[2], vinylZonePlayerA.left,
				vinylZonePlayerA.top - fontMetrics.descent - defaultXMargin, textPainter);

		canvas.drawText(tutoSecondSlideDescs[1],
				vinylZonePlayerA.left,
				vinylZonePlayerA.top + fontMetrics.ascent - textPainter.getFontSpacing() - defaultXMargin,
				textPainter);

		String syncDesc = tutoSecondSlideDescs[3];
		// Measuring the text lets it end at the sync button's left edge while the paint stays
		// LEFT-aligned: x is the button's left minus the text width.
		textPainter.getTextBounds(syncDesc, 0, syncDesc.length(), textBounds);
		canvas.drawText(syncDesc,
				syncBtnZone.left - (textBounds.right - textBounds.left),
				syncBtnZone.exactCenterY() + (textPainter.getTextSize() - fontMetrics.descent) / 2,
				textPainter);
		canvas.restore();
	}

	private void drawThirdSlide(Canvas canvas) {
		canvas.save();

		final float dp = getResources().getDisplayMetrics().density;

		final Paint.FontMetrics fontMetrics = textPainter.getFontMetrics();


		vinylPitchEditPath.reset();
		vinylPitchEditPath.addRoundRect(pitchEditZoneB, 5 * dp, 5 * dp, Path.Direction.CW);

		canvas.clipPath(vinylPitchEditPath, Region.Op.DIFFERENCE);

		canvas.drawARGB(200, 0, 0, 0);

		textPainter.setTextAlign(Paint.Align.CENTER);
		canvas.drawRect(titleRect, titleRectPaint);
		canvas.drawText(tutoThirdSlideDescs[0],
				(titleRect.left + titleRect.right) / 2,
				(titleRect.bottom + titleRect.top + textPainter.getTextSize() - fontMetrics.bottom) / 2,
				textPainter);

		textPainter.setTextAlign(Paint.Align.LEFT);
		// The anchor is halfway between the vinyl's top and its center, which is the top edge of
		// pitchEditZoneB, minus the margin, so both lines sit above the highlighted band.
		canvas.drawText(tutoThirdSlideDescs[2], vinylZonePlayerA.left,
				(vinylZonePlayerA.top + vinylZonePlayerA.centerY()) / 2
						- defaultXMargin, textPainter);

		canvas.drawText(tutoThirdSlideDescs[1],
				vinylZonePlayerA.left,
				(vinylZonePlayerA.top + vinylZonePlayerA.centerY()) / 2
						- defaultXMargin + fontMetrics.ascent - textPainter.getFontSpacing(),
				textPainter);
		canvas.restore();
	}

	private void drawForthSlide(Canvas canvas) {
		canvas.save();

		// Four holes are cut: the three switch circles, the collection square and the toggle
		// circle. Paths whose setter never ran are still empty Path objects, so they cut nothing.
		canvas.clipPath(locSwitchBtnPath, Region.Op.DIFFERENCE);
		canvas.clipPath(mixSwitchBtnPath, Region.Op.DIFFERENCE);
		canvas.clipPath(fxSwitchBtnPath, Region.Op.DIFFERENCE);

		canvas.clipRect(0, 0, collectionBtnZone, collectionBtnZone, Region.Op.DIFFERENCE);
		canvas.clipPath(secondSlidePath, Region.Op.DIFFERENCE);

		// Integer metrics are used here. ascent is negative, so subtracting it moves a baseline
		// down by the text's height above the baseline.
		Paint.FontMetricsInt fontsMetrics = textPainter.getFontMetricsInt();


		canvas.drawARGB(200, 0, 0, 0);

		textPainter.setTextAlign(Paint.Align.CENTER);
		canvas.drawRect(titleRect, titleRectPaint);
		canvas.drawText(tutoFourthSlideDescs[0],
				(titleRect.left + titleRect.right) / 2,
				(titleRect.bottom + titleRect.top + textPainter.getTextSize() - fontsMetrics.bottom) / 2,
				textPainter);

		// Only the mix switch label is guarded; a null locator or fx switch zone throws below, and
		// onDraw catches it.
		if (mixSwitchBtnZone != null) {
			canvas.drawText(tutoFourthSlideDescs[3],
					mixSwitchBtnZone.exactCenterX(),
					mixSwitchBtnZone.bottom - fontsMetrics.ascent + defaultXMargin,
					textPainter);
		}

		// Centered on the toggle circle, with its baseline a descent plus one margin above the
		// circle's top.
		canvas.drawText(tutoFourthSlideDescs[5],
				btnToggleMoreCenterX,
				btnToggleMoreCenterY - btnToggleMoreRadius - fontsMetrics.descent - defaultXMargin,
				textPainter);

		// With RIGHT alignment, both locator switch lines end at the switch's right edge; the
		// second one is one extra descent plus font spacing below the first.
		textPainter.setTextAlign(Paint.Align.RIGHT);

		canvas.drawText(tutoFourthSlideDescs[1],
				locSwitchBtnZone.right, locSwitchBtnZone.bottom + defaultXMargin
						- fontsMetrics.ascent,
				textPainter);
		canvas.drawText(tutoFourthSlideDescs[2],
				locSwitchBtnZone.right, locSwitchBtnZone.bottom + defaultXMargin - fontsMetrics.ascent + fontsMetrics.descent + textPainter.getFontSpacing(),
				textPainter);
		textPainter.setTextAlign(Paint.Align.LEFT);

		canvas.drawText(tutoFourthSlideDescs[4],
				fxSwitchBtnZone.left, fxSwitchBtnZone.bottom - fontsMetrics.ascent + defaultXMargin,
				textPainter);
		canvas.drawText(tutoFourthSlideDescs[6],
				defaultXMargin, collectionBtnZone - fontsMetrics.ascent + defaultXMargin,
				textPainter);

		canvas.restore();
	}

	private void drawFifthSlide(Canvas canvas) {

		// The whole slide, dimming included, is skipped while no loop zone has been set.
		if (timeLoopZone != null) {
			final Paint.FontMetrics fontsMetrics = textPainter.getFontMetrics();
			canvas.save();
			canvas.clipRect(timeLoopZone, Region.Op.DIFFERENCE);
			canvas.clipPath(locSwitchBtnPath, Region.Op.DIFFERENCE);
			canvas.clipPath(timeLessLoopZonePath, Region.Op.DIFFERENCE);
			canvas.clipPath(timeMoreLoopZonePath, Region.Op.DIFFERENCE);

			canvas.drawARGB(200, 0, 0, 0);

			textPainter.setTextAlign(Paint.Align.CENTER);
			canvas.drawRect(titleRect, titleRectPaint);
			canvas.drawText(tutoFifthSlideDescs[0],
					(titleRect.left + titleRect.right) / 2,
					(titleRect.bottom + titleRect.top + textPainter.getTextSize() - fontsMetrics.bottom) / 2,
					textPainter);

			// Labels stay centered under the loop zone and are stacked one text height plus one
			// margin apart. With ascent -34 and margin 16, the lines fall at bottom + 50, bottom +
			// 100 and bottom + 150.
			canvas.drawText(tutoFifthSlideDescs[1],
					timeLoopZone.exactCenterX(),
					timeLoopZone.top - defaultXMargin,
					textPainter);

			canvas.drawText(tutoFifthSlideDescs[2],
					timeLoopZone.exactCenterX(),
					timeLoopZone.bottom - fontsMetrics.ascent + defaultXMargin,
					textPainter);

			canvas.drawText(tutoFifthSlideDescs[3],
					timeLoopZone.exactCenterX(),
					timeLoopZone.bottom - 2 * fontsMetrics.ascent + 2 * defaultXMargin,
					textPainter);

			canvas.drawText(tutoFifthSlideDescs[4],
					timeLoopZone.exactCenterX(),
					timeLoopZone.bottom - 3 * fontsMetrics.ascent + 3 * defaultXMargin,
					textPainter);

			canvas.restore();
		}
	}

	private void drawSixthSlide(Canvas canvas) {

		final Paint.FontMetrics fontsMetrics = textPainter.getFontMetrics();

		canvas.save();
		canvas.clipPath(locSwitchBtnPath, Region.Op.DIFFERENCE);
		canvas.clipRect(slipLoopZone, Region.Op.DIFFERENCE);
		canvas.clipRect(sliptLoopBtnZone, Region.Op.DIFFERENCE);

		canvas.drawARGB(200, 0, 0, 0);

		textPainter.setTextAlign(Paint.Align.CENTER);
		canvas.drawRect(titleRect, titleRectPaint);
		canvas.drawText(tutoSixthSlideDescs[0],
				(titleRect.left + titleRect.right) / 2,
				(titleRect.bottom + titleRect.top + textPainter.getTextSize() - fontsMetrics.bottom) / 2,
				textPainter);

		textPainter.setTextAlign(Paint.Align.LEFT);

		// These two lines sit beside the slip button. The first has its descent ending half a
		// margin above the button's middle, and the second has its top starting half a margin
		// below it.
		canvas.drawText(tutoSixthSlideDescs[1],
				sliptLoopBtnZone.right + defaultXMargin,
				sliptLoopBtnZone.exactCenterY() - defaultXMargin / 2 - fontsMetrics.descent,
				textPainter);

		canvas.drawText(tutoSixthSlideDescs[2],
				sliptLoopBtnZone.right + defaultXMargin,
				sliptLoopBtnZone.exactCenterY() + defaultXMargin / 2 - fontsMetrics.ascent,
				textPainter);


		// These two lines are left-aligned under the slip loop zone, one text height plus one
		// margin apart.
		canvas.drawText(tutoSixthSlideDescs[3],
				slipLoopZone.left, slipLoopZone.bottom + defaultXMargin - fontsMetrics.ascent,
				textPainter);

		canvas.drawText(tutoSixthSlideDescs[4],
				slipLoopZone.left, slipLoopZone.bottom + 2 * defaultXMargin - 2 * fontsMetrics.ascent,
				textPainter);

		canvas.restore();
	}

	private void drawSeventhSlide(Canvas canvas) {
		final Paint.FontMetrics fontsMetrics = textPainter.getFontMetrics();
		canvas.save();
		canvas.clipRect(locatorBtnZone, Region.Op.DIFFERENCE);
		canvas.clipPath(locSwitchBtnPath, Region.Op.DIFFERENCE);

		canvas.drawARGB(200, 0, 0, 0);

		textPainter.setTextAlign(Paint.Align.CENTER);
		canvas.drawRect(titleRect, titleRectPaint);
		canvas.drawText(tutoSeventhSlideDescs[0],
				(titleRect.left + titleRect.right) / 2,
				(titleRect.bottom + titleRect.top + textPainter.getTextSize() - fontsMetrics.bottom) / 2,
				textPainter);

		textPainter.setTextAlign(Paint.Align.LEFT);

		// Entry 1 sits just above the locator button and entry 2 one line higher, so the array
		// reads bottom to top on screen.
		canvas.drawText(tutoSeventhSlideDescs[1],
				locatorBtnZone.left,
				locatorBtnZone.top - defaultXMargin - fontsMetrics.descent,
				textPainter);
		canvas.drawText(tutoSeventhSlideDescs[2],
				locatorBtnZone.left,
				locatorBtnZone.top - 2 * defaultXMargin - fontsMetrics.descent + fontsMetrics.ascent,
				textPainter);
		canvas.restore();
	}

	private void drawEighthSlide(Canvas canvas) {

		final Paint.FontMetrics fontsMetrics = textPainter.getFontMetrics();

		canvas.save();
		canvas.clipRect(locatorBtnZone, Region.Op.DIFFERENCE);
		canvas.clipRect(killLocatorBtnZone, Region.Op.DIFFERENCE);
		canvas.clipPath(locSwitchBtnPath, Region.Op.DIFFERENCE);

		canvas.drawARGB(200, 0, 0, 0);

		textPainter.setTextAlign(Paint.Align.CENTER);
		canvas.drawRect(titleRect, titleRectPaint);
		canvas.drawText(tutoEighthSlideDescs[0],
				(titleRect.left + titleRect.right) / 2,
				(titleRect.bottom + titleRect.top + textPainter.getTextSize() - fontsMetrics.bottom) / 2,
				textPainter);

		// No alignment is set after the title, so this label stays centered under the kill button.
		canvas.drawText(tutoEighthSlideDescs[1],
				killLocatorBtnZone.exactCenterX(),
				killLocatorBtnZone.bottom + defaultXMargin - fontsMetrics.ascent,
				textPainter);
		canvas.restore();
	}

	private void drawNinthSlide(Canvas canvas) {
		final Paint.FontMetrics fontsMetrics = textPainter.getFontMetrics();
		canvas.save();
		// Five rounded holes cover the volume, three EQ and crossfader zones; only volume, mid EQ
		// and crossfader get labels, each with the upper line drawn last.
		canvas.clipPath(mixSwitchBtnPath, Region.Op.DIFFERENCE);

		canvas.clipPath(volumePath, Region.Op.DIFFERENCE);
		canvas.clipPath(hiEqPath, Region.Op.DIFFERENCE);
		canvas.clipPath(midEqPath, Region.Op.DIFFERENCE);
		canvas.clipPath(lowEqPath, Region.Op.DIFFERENCE);
		canvas.clipPath(crossfaderPath, Region.Op.DIFFERENCE);

		canvas.drawARGB(200, 0, 0, 0);

		textPainter.setTextAlign(Paint.Align.CENTER);
		canvas.drawRect(titleRect, titleRectPaint);
		canvas.drawText(tutoNinthSlideDescs[0],
				(titleRect.left + titleRect.right) / 2,
				(titleRect.bottom + titleRect.top + textPainter.getTextSize() - fontsMetrics.bottom) / 2,
				textPainter);

		// Centered above the volume zone; the next call puts entry 1 one margin and one text
		// height above it.
		canvas.drawText(tutoNinthSlideDescs[2],
				volumeZone.centerX(), volumeZone.top - defaultXMargin - fontsMetrics.descent,
				textPainter);

		canvas.drawText(tutoNinthSlideDescs[1],
				volumeZone.centerX(),
				volumeZone.top - 2 * defaultXMargin - fontsMetrics.descent + fontsMetrics.ascent,
				textPainter);

		canvas.drawText(tutoNinthSlideDescs[4],
				midEqZone.centerX(), midEqZone.top - defaultXMargin - fontsMetrics.descent,
				textPainter);

		canvas.drawText(tutoNinthSlideDescs[3],
				midEqZone.centerX(),
				midEqZone.top - 2 * defaultXMargin - fontsMetrics.descent + fontsMetrics.ascent,
				textPainter);

		canvas.drawText(tutoNinthSlideDescs[5],
				crossfaderZone.centerX(), crossfaderZone.top - defaultXMargin - fontsMetrics.descent,
				textPainter);


		canvas.restore();
	}

	private void drawTenthSlide(Canvas canvas) {
		final Paint.FontMetrics fontsMetrics = textPainter.getFontMetrics();
		canvas.save();

		canvas.clipPath(fxSwitchBtnPath, Region.Op.DIFFERENCE);

		// The fx pad and select button are cut out; the single label stays centered above the
		// select button.
		canvas.clipRect(fxPadZone, Region.Op.DIFFERENCE);
		canvas.clipRect(selectFxBtnZone, Region.Op.DIFFERENCE);

		canvas.drawARGB(200, 0, 0, 0);

		textPainter.setTextAlign(Paint.Align.CENTER);
		canvas.drawRect(titleRect, titleRectPaint);
		canvas.drawText(tutoTenthSlideDescs[0],
				(titleRect.left + titleRect.right) / 2,
				(titleRect.bottom + titleRect.top + textPainter.getTextSize() - fontsMetrics.bottom) / 2,
				textPainter);

		canvas.drawText(tutoTenthSlideDescs[1],
				selectFxBtnZone.exactCenterX(),
				selectFxBtnZone.top - defaultXMargin - fontsMetrics.descent,
				textPainter);

		canvas.restore();
	}

	private void drawEleventhSlide(Canvas canvas) {
		final Paint.FontMetrics fontsMetrics = textPainter.getFontMetrics();
		canvas.save();

		canvas.clipPath(fxSwitchBtnPath, Region.Op.DIFFERENCE);

		canvas.clipRect(fxPadZone, Region.Op.DIFFERENCE);

		canvas.drawARGB(200, 0, 0, 0);

		textPainter.setTextAlign(Paint.Align.CENTER);
		canvas.drawRect(titleRect, titleRectPaint);
		canvas.drawText(tutoEleventhSlideDescs[0],
				(titleRect.left + titleRect.right) / 2,
				(titleRect.bottom + titleRect.top + textPainter.getTextSize() - fontsMetrics.bottom) / 2,
				textPainter);

		// The label is centered above the fx pad, which is the only hole besides the fx switch.
		canvas.drawText(tutoEleventhSlideDescs[1],
				fxPadZone.exactCenterX(), fxPadZone.top - defaultXMargin - fontsMetrics.descent,
				textPainter);

		canvas.restore();
	}

	private void drawTwelthSlide(Canvas canvas) {
		final Paint.FontMetrics fontsMetrics = textPainter.getFontMetrics();
		canvas.save();
		canvas.clipPath(fxSwitchBtnPath, Region.Op.DIFFERENCE);
		canvas.clipRect(fxPadZone, Region.Op.DIFFERENCE);
		canvas.clipRect(holdFxBtnZone, Region.Op.DIFFERENCE);

		canvas.drawARGB(200, 0, 0, 0);

		textPainter.setTextAlign(Paint.Align.CENTER);
		canvas.drawRect(titleRect, titleRectPaint);
		canvas.drawText(tutoTwelthSlideDescs[0],
				(titleRect.left + titleRect.right) / 2,
				(titleRect.bottom + titleRect.top + textPainter.getTextSize() - fontsMetrics.bottom) / 2,
				textPainter);

		// Entry 2 sits just above the hold button, and entry 1 one line higher.
		canvas.drawText(tutoTwelthSlideDescs[2],
				holdFxBtnZone.exactCenterX(), holdFxBtnZone.top - defaultXMargin - fontsMetrics.descent,
				textPainter);
		canvas.drawText(tutoTwelthSlideDescs[1],
				holdFxBtnZone.exactCenterX(),
				holdFxBtnZone.top - 2 * defaultXMargin - fontsMetrics.descent + fontsMetrics.ascent,
				textPainter);

		canvas.restore();
	}

	private void drawThirteenthSlide(Canvas canvas) {
		final Paint.FontMetrics fontsMetrics = textPainter.getFontMetrics();

		// Both zones must be set, otherwise the slide draws nothing at all.
		if (masterDownBeatBtnZone != null && cueBtnZone != null) {
			canvas.save();

			canvas.clipRect(masterDownBeatBtnZone, Region.Op.DIFFERENCE);
			canvas.clipRect(cueBtnZone, Region.Op.DIFFERENCE);

			canvas.drawARGB(200, 0, 0, 0);

			textPainter.setTextAlign(Paint.Align.CENTER);
			canvas.drawRect(titleRect, titleRectPaint);
			canvas.drawText(tutoThirteenthSlideDescs[0],
					(titleRect.left + titleRect.right) / 2,
					(titleRect.bottom + titleRect.top + textPainter.getTextSize() - fontsMetrics.bottom) / 2,
					textPainter);
			final int h = getHeight();
			// The first three instructions start a quarter of the way down; for a height of 1000
			// their baselines are 250, then 250 - ascent + margin, then twice that step.
			final int topMasterInstructions = h / 4;
			textPainter.setTextAlign(Paint.Align.LEFT);
			final float masterdownBeatOffset = masterDownBeatBtnZone.right + defaultXMargin;
			canvas.drawText(tutoThirteenthSlideDescs[1],
					defaultXMargin, topMasterInstructions, textPainter);
			canvas.drawText(tutoThirteenthSlideDescs[2],
					defaultXMargin, topMasterInstructions - fontsMetrics.ascent + defaultXMargin,
					textPainter);
			canvas.drawText(tutoThirteenthSlideDescs[3],
					defaultXMargin, topMasterInstructions + 2 * (defaultXMargin - fontsMetrics.ascent),
					textPainter);

			// Three lines are stacked upward above the cue button: entry 6 is lowest, then 5, then
			// 4 on top.
			canvas.drawText(tutoThirteenthSlideDescs[6],
					defaultXMargin, cueBtnZone.top - 3 * defaultXMargin,
					textPainter);
			canvas.drawText(tutoThirteenthSlideDescs[5],
					defaultXMargin, cueBtnZone.top + (fontsMetrics.ascent - 4 * defaultXMargin),
					textPainter);
			canvas.drawText(tutoThirteenthSlideDescs[4],
					defaultXMargin, cueBtnZone.top + (2 * fontsMetrics.ascent - 5 * defaultXMargin),
					textPainter);

			// Three lines rise from the bottom edge just right of the master downbeat button:
			// entry 9 is lowest and entry 7 is highest.
			canvas.drawText(tutoThirteenthSlideDescs[9],
					masterdownBeatOffset, h - defaultXMargin,
					textPainter);
			canvas.drawText(tutoThirteenthSlideDescs[8],
					masterdownBeatOffset, h + fontsMetrics.ascent - 2 * defaultXMargin,
					textPainter);
			canvas.drawText(tutoThirteenthSlideDescs[7],
					masterdownBeatOffset, h + 2 * fontsMetrics.ascent - 3 * defaultXMargin,
					textPainter);

			canvas.restore();
		}
	}

	private void drawForteenthSlide(Canvas canvas) {
		final Paint.FontMetrics fontsMetrics = textPainter.getFontMetrics();

		// Without a settings zone the slide draws nothing.
		if (settingsBtnZone != null) {
			canvas.save();

			canvas.clipRect(settingsBtnZone, Region.Op.DIFFERENCE);
			canvas.drawARGB(200, 0, 0, 0);

			textPainter.setTextAlign(Paint.Align.CENTER);
			canvas.drawRect(titleRect, titleRectPaint);
			canvas.drawText(tutoForteenthSlideDescs[0],
					(titleRect.left + titleRect.right) / 2,
					(titleRect.bottom + titleRect.top + textPainter.getTextSize() - fontsMetrics.bottom) / 2,
					textPainter);

			textPainter.setTextAlign(Paint.Align.LEFT);

			// Entry 2 sits just above the settings button and entry 1 one line higher; entry 3 is
			// vertically centered to its right.
			canvas.drawText(tutoForteenthSlideDescs[2],
					defaultXMargin,
					settingsBtnZone.top - defaultXMargin,
					textPainter);

			canvas.drawText(tutoForteenthSlideDescs[1],
					defaultXMargin,
					settingsBtnZone.top + fontsMetrics.ascent - 2 * defaultXMargin,
					textPainter);

			canvas.drawText(tutoForteenthSlideDescs[3],
					settingsBtnZone.right + defaultXMargin,
					settingsBtnZone.exactCenterY() + (textPainter.getTextSize() - fontsMetrics.descent) / 2,
					textPainter);
			canvas.restore();
		}
	}

	private void drawFifteenthSlide(Canvas canvas) {
		final Paint.FontMetrics fontsMetrics = textPainter.getFontMetrics();

		if (monitorBtnZone != null && monitorBtnPath != null){
			// The circle is rebuilt on every draw from the current monitor zone, with a radius of
			// half its width.
			monitorBtnPath.reset();
			monitorBtnPath.addCircle(monitorBtnZone.exactCenterX(), monitorBtnZone.exactCenterY(),
					(monitorBtnZone.right - monitorBtnZone.left)/2, Path.Direction.CCW);

			canvas.save();
			canvas.clipPath(monitorBtnPath, Region.Op.DIFFERENCE);

			canvas.drawARGB(200, 0, 0, 0);

			textPainter.setTextAlign(Paint.Align.CENTER);
			canvas.drawRect(titleRect, titleRectPaint);
			canvas.drawText(tutoFifteenthSlideDescs[0],
					(titleRect.left + titleRect.right) / 2,
					(titleRect.bottom + titleRect.top + textPainter.getTextSize() - fontsMetrics.bottom) / 2,
					textPainter);

			textPainter.setTextAlign(Paint.Align.LEFT);

			// These two lines are left-aligned under the monitor button, one text height plus one
			// margin apart.
			canvas.drawText(tutoFifteenthSlideDescs[1],
					monitorBtnZone.left,
					monitorBtnZone.bottom + defaultXMargin - fontsMetrics.ascent,
					textPainter);

			canvas.drawText(tutoFifteenthSlideDescs[2],
					monitorBtnZone.left,
					monitorBtnZone.bottom + 2 * (defaultXMargin - fontsMetrics.ascent),
					textPainter);

			canvas.restore();
		}
	}

	/**
	 * Stores only the square's side length, since the square always starts at the origin.
	 */
	public void setCollectionBtnZone(int collectionBtnZone) {
		this.collectionBtnZone = collectionBtnZone;
	}

	public void setVinylZonePlayerA(Rect vinylZonePlayerA) {
		// The vinyl is treated as a circle whose diameter is the rectangle's width.
		this.vinylZonePlayerA = vinylZonePlayerA;
		vinylPath = new Path();
		vinylPath.addCircle(vinylZonePlayerA.exactCenterX(),
				vinylZonePlayerA.exactCenterY(),
				(vinylZonePlayerA.right - vinylZonePlayerA.left) / 2,
				Path.Direction.CW);

		// Integer midpoints between the edges and the center: for (0, 0, 400, 400), zone A is
		// (100, 0, 300, 300), the middle half in width and the top three quarters in height, and
		// zone B is (0, 100, 400, 300), the full width and the middle half in height.
		pitchEditZoneA.set((vinylZonePlayerA.left + vinylZonePlayerA.centerX()) / 2,
				vinylZonePlayerA.top,
				(vinylZonePlayerA.right + vinylZonePlayerA.centerX()) / 2,
				(vinylZonePlayerA.bottom + vinylZonePlayerA.centerY()) / 2);
		pitchEditZoneB.set(vinylZonePlayerA.left,
				(vinylZonePlayerA.top + vinylZonePlayerA.centerY()) / 2,
				vinylZonePlayerA.right,
				(vinylZonePlayerA.bottom + vinylZonePlayerA.centerY()) / 2);
	}

	public void setVinylZonePlayerB(Rect vinylZonePlayerB) {
	}

	public void setPlayBtnZone(Rect playBtnZone) {
		this.playBtnZone = playBtnZone;
	}

	public void setSyncBtnZone(Rect syncBtnZone) {
		this.syncBtnZone = syncBtnZone;
	}

	public void setCueBtnZone(Rect cueBtnZone) {
		this.cueBtnZone = cueBtnZone;
	}

	public void setMasterDownBeatBtnZone(Rect masterDownBeatBtnZone) {
		this.masterDownBeatBtnZone = masterDownBeatBtnZone;
	}

	public void setLocSwitchBtnZone(Rect locSwitchBtnZone) {
		this.locSwitchBtnZone = locSwitchBtnZone;
		locSwitchBtnPath.reset();
		// Subtraction binds tighter than the shift, so the radius is half the width; a 60 px wide
		// switch gives radius 30.
		locSwitchBtnPath.addCircle(locSwitchBtnZone.exactCenterX(),
				locSwitchBtnZone.exactCenterY(),
				locSwitchBtnZone.right - locSwitchBtnZone.left >> 1,
				Path.Direction.CW);
	}

	public void setMixSwitchBtnZone(Rect mixSwitchBtnZone) {
		this.mixSwitchBtnZone = mixSwitchBtnZone;
		mixSwitchBtnPath.reset();
		mixSwitchBtnPath.addCircle(mixSwitchBtnZone.exactCenterX(),
				mixSwitchBtnZone.exactCenterY(),
				mixSwitchBtnZone.right - mixSwitchBtnZone.left >> 1,
				Path.Direction.CW);
	}

	public void setFxSwitchBtnZone(Rect fxSwitchBtnZone) {
		this.fxSwitchBtnZone = fxSwitchBtnZone;
		fxSwitchBtnPath.reset();
		fxSwitchBtnPath.addCircle(fxSwitchBtnZone.exactCenterX(),
				fxSwitchBtnZone.exactCenterY(),
				fxSwitchBtnZone.right - fxSwitchBtnZone.left >> 1,
				Path.Direction.CW);
	}

	@Override
	protected void onVisibilityChanged(View changedView, int visibility) {
		super.onVisibilityChanged(changedView, visibility);
		// Each time this view itself becomes visible, the host is asked to show the player view,
		// matching the first slide that finishTutorial left selected.
		if (visibility == View.VISIBLE && changedView == this) {
			if (tutoListener != null)
				tutoListener.needToCallPlayerView();
		}
	}

	/**
	 * The center and radius are also kept so slide four can place its label above the circle.
	 */
	public void setBtnToggleMoreZone(int centerX, int centerY, int radius) {
		this.btnToggleMoreCenterY = centerY;
		this.btnToggleMoreCenterX = centerX;
		this.btnToggleMoreRadius = radius;

		secondSlidePath.reset();
		secondSlidePath.addCircle(centerX, centerY, radius, Path.Direction.CW);
	}

	public void setCrossfaderZone(RectF crossfaderZone) {
		final float dp = getResources().getDisplayMetrics().density;
		this.crossfaderZone = crossfaderZone;
		crossfaderPath.reset();
		// The stored RectF is used directly for the crossfader label's position on slide nine.
		crossfaderPath.addRoundRect(crossfaderZone, 5 * dp, 5 * dp, Path.Direction.CW);
	}

	public void setVolumeZone(float left, float top, float bottom, float right) {
		final float dp = getResources().getDisplayMetrics().density;
		volumeZone.set(left, top, bottom, right);
		volumePath.reset();
		// Copies the values into the reusable volumeZone and rebuilds its outline with 5 dp
		// corners, which is 10 px at density 2.
		volumePath.addRoundRect(volumeZone, 5 * dp, 5 * dp, Path.Direction.CW);
	}

	public void setHiEqZone(float left, float top, float bottom, float right) {
		final float dp = getResources().getDisplayMetrics().density;
		hiEqZone.set(left, top, bottom, right);
		hiEqPath.reset();
		hiEqPath.addRoundRect(hiEqZone, 5 * dp, 5 * dp, Path.Direction.CW);
	}

	public void setMidEqZone(float left, float top, float bottom, float right) {
		final float dp = getResources().getDisplayMetrics().density;
		midEqZone.set(left, top, bottom, right);
		midEqPath.reset();
		midEqPath.addRoundRect(midEqZone, 5 * dp, 5 * dp, Path.Direction.CW);
	}

	public void setLowEqZone(float left, float top, float bottom, float right) {
		final float dp = getResources().getDisplayMetrics().density;
		lowEqZone.set(left, top, bottom, right);
		lowEqPath.reset();
		lowEqPath.addRoundRect(lowEqZone, 5 * dp, 5 * dp, Path.Direction.CW);
	}

	/**
	 * Moves one slide forward or back, then asks the host to show whatever the new slide
	 * highlights. Going back from the first slide keeps it on the first slide, and going forward
	 * from the last one ends the tutorial.
	 */
	private void manageIndex(boolean shouldIncrement) {

		if (shouldIncrement)
			currentSlideIndex++;
		else
			currentSlideIndex--;

		if (currentSlideIndex < FIRST_SLIDE) currentSlideIndex = FIRST_SLIDE;

		// Stepping forward from the fifteenth slide calls finishTutorial, which resets the index
		// to the first slide and hides the view.
		if (currentSlideIndex > FIFTEENTH_SLIDE) {
			finishTutorial();
		} else {
			switch (currentSlideIndex) {
				// Slides one to four explain the player view, so only that screen is requested.
				case THIRD_SLIDE:
				case SECOND_SLIDE:
				case FIRST_SLIDE:
				case FORTH_SLIDE:
					if (tutoListener != null) {
						tutoListener.needToCallPlayerView();
					}
					break;
				// Slides five to eight use the locator view. The four flags follow the listener's
				// parameter order (slip mode, lo grid, loop panels, loc pads): slide five sets
				// loop panels, six slip mode, seven loc pads, and eight lo grid plus loc pads.
				case FIFTH_SLIDE:
					if (tutoListener != null) {
						tutoListener.needToCallLocatorView();
					}
					if (tutoForLocLoopListener != null) {
						tutoForLocLoopListener.needToCallSpecificLayout(false, false, true, false);
					}
					break;
				case SIXTH_SLIDE:
					if (tutoListener != null) {
						tutoListener.needToCallLocatorView();
					}
					if (tutoForLocLoopListener != null) {
						tutoForLocLoopListener.needToCallSpecificLayout(true, false, false, false);
					}
					break;
				case SEVENTH_SLIDE:
					if (tutoListener != null) {
						tutoListener.needToCallLocatorView();
					}
					if (tutoForLocLoopListener != null) {
						tutoForLocLoopListener.needToCallSpecificLayout(false, false, false, true);
					}
					break;
				case EIGHTH_SLIDE:
					if (tutoListener != null) {
						tutoListener.needToCallLocatorView();
					}
					if (tutoForLocLoopListener != null) {
						tutoForLocLoopListener.needToCallSpecificLayout(false, true, false, true);
					}
					break;
				// The mixer slide clears all locator layout flags so the locator screen goes back
				// to its default layout.
				case NINTH_SLIDE:
					if (tutoListener != null) {
						tutoListener.needToCallMixerView();
					}
					if (tutoForLocLoopListener != null) {
						tutoForLocLoopListener.needToCallSpecificLayout(false, false, false, false);
					}
					break;
				// Slides ten to twelve use the fx view: ten asks for the standard fx layout,
				// eleven for neither flag, and twelve for hold mode while also switching the
				// master downbeat view off.
				case TENTH_SLIDE:
					if (tutoListener != null) {
						tutoListener.needToCallFxView();
					}
					if (tutoForFxListener != null) {
						tutoForFxListener.needToCallSpecificLayout(true, false);
					}
					break;
				case ELEVENTH_SLIDE:
					if (tutoListener != null) {
						tutoListener.needToCallFxView();
					}
					if (tutoForFxListener != null) {
						tutoForFxListener.needToCallSpecificLayout(false, false);
					}
					break;
				case TWELTH_SLIDE:
					if (tutoListener != null) {
						tutoListener.needToCallFxView();
						tutoListener.needToCallSetMasterDownBeatView(false);
					}
					if (tutoForFxListener != null) {
						tutoForFxListener.needToCallSpecificLayout(false, true);
					}
					break;
				// Slide thirteen returns to the player with the master downbeat view on and the
				// more view hidden.
				case THIRTEENTH_SLIDE:
					if (tutoListener != null) {
						tutoListener.needToCallPlayerView();
						tutoListener.needToCallSetMasterDownBeatView(true);
						tutoListener.needToCallMoreView(false);
					}
					break;
				case FORTEENTH_SLIDE:
					if (tutoListener != null) {
						tutoListener.needToCallSetMasterDownBeatView(false);
						tutoListener.needToCallMoreView(true);
						tutoListener.needToCallPrecueingView(false);
					}
					// Nulling the path here means that coming back from the last slide leaves the
					// monitor hole unset until the last slide is entered again.
					monitorBtnPath = null;
					break;
				case FIFTEENTH_SLIDE:
					if (tutoListener != null) {
						tutoListener.needToCallMixerView();
						tutoListener.needToCallMoreView(false);
						tutoListener.needToCallPrecueingView(true);
					}
					// A fresh path is needed before drawFifteenthSlide will draw anything.
					monitorBtnPath = new Path();
					break;

			}
		}

		// requestLayout is needed because onLayout places the buttons differently on the first and
		// last slides; invalidate draws the new slide.
		requestLayout();
		invalidate();
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		// Coordinates are truncated to whole pixels to test them against the integer hit
		// rectangles.
		int eventX = (int) event.getX();
		int eventY = (int) event.getY();

		// Every event clears the pressed state of all three buttons first, so at most the button
		// under the finger appears pressed.
		skipTutoBtn.setPressed(false);
		previousTutoBtn.setPressed(false);
		nextTutoBtn.setPressed(false);

		// Hit rectangles come from each button's layout bounds, which are in this view's
		// coordinates. The event is passed on unchanged, and the button listeners above only read
		// its action.
		Rect hitRect = new Rect();
		skipTutoBtn.getHitRect(hitRect);

		// The exit button is tested first; on the first and last slides it overlaps the bounds
		// kept by the previous or next button, and this order gives it the touch.
		if (hitRect.contains(eventX, eventY)) {
			return skipTutoBtn.dispatchTouchEvent(event);
		}

		previousTutoBtn.getHitRect(hitRect);
		if (hitRect.contains(eventX, eventY)) {
			return previousTutoBtn.dispatchTouchEvent(event);
		}

		nextTutoBtn.getHitRect(hitRect);
		if (hitRect.contains(eventX, eventY)) {
			return nextTutoBtn.dispatchTouchEvent(event);
		}

		// A redraw is requested so the cleared pressed states are shown when the touch falls
		// outside every button.
		invalidate();

		// Touches outside the navigation buttons go through the default handling
		return super.dispatchTouchEvent(event);
	}

	/**
	 * Puts the host back to its normal state: player view, more view shown, master downbeat and
	 * precueing off, and both sub-layouts reset. It then hides the overlay with the first slide
	 * selected for next time.
	 */
	public void finishTutorial() {
		currentSlideIndex = FIRST_SLIDE;
		if (tutoListener != null) {
			tutoListener.needToCallPlayerView();
			tutoListener.needToCallMoreView(true);
			tutoListener.needToCallSetMasterDownBeatView(false);
			tutoListener.needToCallPrecueingView(false);
		}
		if (tutoForLocLoopListener != null) {
			tutoForLocLoopListener.needToCallSpecificLayout(false, false, false, false);
		}
		if (tutoForFxListener != null) {
			tutoForFxListener.needToCallSpecificLayout(false, false);
		}
		monitorBtnPath = null;
		// GONE also removes the view from layout; making it visible again triggers
		// onVisibilityChanged, which requests the player view.
		setVisibility(View.GONE);
	}

	public void setTutoListener(TutoListener tutoListener) {
		this.tutoListener = tutoListener;
	}

	public void setTutoForLocLoopListener(TutoForLocLoopListener tutoForLocLoopListener) {
		this.tutoForLocLoopListener = tutoForLocLoopListener;
	}

	public void setTutoForFxListener(TutoForFxListener tutoForFxListener) {
		this.tutoForFxListener = tutoForFxListener;
	}

	public void setTimeLoopZone(Rect timeLoopZone) {
		this.timeLoopZone = timeLoopZone;
	}

	public void setTimeLessLoopZonePath(float left, float top, float right, float bottom, float radius) {

		// Builds a left-pointing triangle with its apex at the middle of the left edge and its
		// base on the right edge; for (0, 0, 40, 60) the points are (40, 0), (0, 30) and (40, 60).
		timeLessLoopZonePath.reset();
		timeLessLoopZonePath.moveTo(right, top);
		timeLessLoopZonePath.lineTo(left, (bottom + top)/2);
		timeLessLoopZonePath.lineTo(right, bottom);
		timeLessLoopZonePath.close();
	}

	public void setTimeMoreLoopZonePath(float left, float top, float right, float bottom, float radius) {

		// The mirror of the path above: a right-pointing triangle with its apex at the middle of
		// the right edge.
		timeMoreLoopZonePath.reset();
		timeMoreLoopZonePath.moveTo(left, top);
		timeMoreLoopZonePath.lineTo(right, (bottom + top)/2);
		timeMoreLoopZonePath.lineTo(left, bottom);
		timeMoreLoopZonePath.close();
	}

	public void setSettingsBtnZone(Rect settingsBtnZone) {
		this.settingsBtnZone = settingsBtnZone;
	}

	public void setLocatorBtnZone(Rect locatorBtnZone) {
		this.locatorBtnZone = locatorBtnZone;
	}

	public void setKillLocatorBtnZone(int left, int top, int right, int bottom) {
		// The values are copied into this view's own Rect, so later changes to the caller's values
		// do not move the hole.
		killLocatorBtnZone.set(left, top, right, bottom);
	}

	public void setSlipLoopZone(int left, int top, int right, int bottom) {
		slipLoopZone.set(left, top, right, bottom);
	}

	public void setSlipBtnZone(int left, int top, int right, int bottom) {
		sliptLoopBtnZone.set(left, top, right, bottom);
	}

	public void setSelectFxBtnZone(int left, int top, int right, int bottom) {
		selectFxBtnZone.set(left, top, right, bottom);
	}

	public void setFxPadZone(int left, int top, int right, int bottom) {
		fxPadZone.set(left, top, right, bottom);
	}

	public void setFxHoldBtnZone(int left, int top, int right, int bottom) {
		holdFxBtnZone.set(left, top, right, bottom);
	}

	public void setMonitorBtnZone(Rect monitorBtnZone) {
		this.monitorBtnZone = monitorBtnZone;
	}

	/**
	 * Screen-switching callbacks: manageIndex calls them on each slide change, and finishTutorial
	 * calls them on exit. Each slide names the screen it needs, because the overlay only
	 * highlights controls that the host is showing.
	 */
	public interface TutoListener {

		void needToCallPlayerView();

		void needToCallMoreView(boolean show);

		void needToCallMixerView();

		void needToCallLocatorView();

		void needToCallFxView();

		void needToCallSetMasterDownBeatView(boolean needTo);

		void needToCallPrecueingView(boolean needTo);
	}

	/**
	 * Tells the locator screen which parts to show; manageIndex and finishTutorial pass all false
	 * to return it to its default layout.
	 */
	public interface TutoForLocLoopListener {
		void needToCallSpecificLayout(boolean needToCallSlipMode,
									  boolean needToCallLoGrid,
									  boolean needToCallLoopPanels,
									  boolean needToCallLocPads);
	}

	/**
	 * Tells the fx screen whether to show its standard layout or hold mode; all false is the reset
	 * used on exit.
	 */
	public interface TutoForFxListener {
		void needToCallSpecificLayout(boolean needToCallStandardFxLayout,
									  boolean needToCallHoldMode);
	}
}
