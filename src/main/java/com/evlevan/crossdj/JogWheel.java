/*
 * Draws a square turntable view for one of two decks and turns touches on it into scratch, tempo
 * and pitch-bend commands sent to the shared `cross` engine. Drawing uses two bitmaps that are
 * rebuilt on each size change: a static gradient disc, and a rotating overlay whose angle follows
 * the playback position reported by a registered native callback. Touch handling is a small state
 * machine over JOG_MODE. A touch down on the outer ring starts Scratch, a touch down on the inner
 * circle starts Edit, and dragging out of Edit upward or sideways picks Pitch or Bend; touch up or
 * cancel ends the gesture and returns to None. A timer thread and the touch handler share the
 * pitch acceleration fields under a lock on the view.
 */
package com.evlevan.crossdj;

import static com.evlevan.crossdj.CrossDJApplication.cross;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.preference.PreferenceManager;
import android.support.v4.view.GestureDetectorCompat;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.evlevan.crossdj.CrossInstanceAbstraction.CBTarget;
import com.evlevan.crossdj.CrossInstanceAbstraction.PlayerParameter;
import com.evlevan.crossdj.utils.CrossUtils;
import com.evlevan.crossdjhero.R;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

/*
 * This class is used to create the jog wheels, also knows as turntables.
 * It reacts to "scratch" tracks, and also react to touch events to temporary adjust the player 's pitch.
 */
public class JogWheel extends View implements SharedPreferences.OnSharedPreferenceChangeListener, GestureDetector.OnGestureListener, GestureDetector.OnDoubleTapListener {

	/**
	 * In Pitch mode each degree dragged moves lastProgress by this amount times accelerationCoeff,
	 * so 5 degrees at coefficient 7 gives 5 × 0.000004 × 7 = 0.00014.
	 */
	private final static double	ANGLE_TO_PITCH_RATIO			= .000004;

	private int				playerIdx					= 0;
	private final double	JOG_WHEEL_MS_PER_DEGREE			= 8d;
	/**
	 * One full turn of the disc stands for 8 × 360 = 2880 ms of playback; the same per-degree
	 * ratio turns a scratch drag angle into a time offset.
	 */
	private final double	JOG_WHEEL_MS_PER_FULL_REVOLUTION= JOG_WHEEL_MS_PER_DEGREE * 360d;

	private int size;
	Rect vinylZone				= new Rect();

	private final PointF					wheelCenter					= new PointF();
	/**
	 * Drawn rotation of the overlay in degrees, set from the playback position or, while position
	 * updates are muted, from scratch drags.
	 */
	private float							absoluteDiscRotation		= 0;
	private Matrix matrix = new Matrix();

	/**
	 * When true, playback position callbacks leave the disc angle alone; each touch up or cancel
	 * resets it to false.
	 */
	private boolean							mutePositionListener = false;
	/**
	 * Offsets that center the size×size bitmaps in the view; touch coordinates are view-relative,
	 * so every hit test adds them to wheelCenter.
	 */
	private int								xOffset						= 0;
	private int								yOffset						= 0;

	private PointF touchPosition				= new PointF();
	private PointF pitchCirclePosition			= new PointF();
	/**
	 * Hit borders in view coordinates, inset by the arrow margin from the inner circle; Edit
	 * switches to Bend once a drag passes the left or right one.
	 */
	private float insideCircleBorderLeft		= 0;
	private float insideCircleBorderRight		= 0;
	private float insideCircleBorderUp			= 0;

	private int sizeArrow						= 10;
	private int marginArrow						= 5;
	private Path							mArrowsBendPath				= new Path();
	private Path							mArrowPitchPath				= new Path();
	private Path							mVinylPath					= new Path();

	private Bitmap							rotatingImg;
	private Bitmap							topImg;

	/**
	 * Inner circle radius, set by createRotatingImage, and outer disc radius, set by
	 * createBackgroundImage; both stay at 1 until the first size change.
	 */
	private float							radiusCircleWithin			= 1;
	private float							radiusCircle				= 1;
	private float radiusPitchCircle;

	private String							pitchValueStr				= "0.0%";	// changed by the listener

	/**
	 * lastRotation holds the previous touch angle in degrees for scratch and pitch drags;
	 * lastProgress is the tempo value in 0..1 sent as PITCH_VALUE, with 0.5 matching a pitch of
	 * 1.0 in pitchListener.
	 */
	private double lastRotation, lastProgress = 0.5;

	/**
	 * Largest bend magnitude, equal to the pitch_bend preference divided by 100, so the default of
	 * 4 gives 0.04.
	 */
	private double							bendMaxValue				= 0;
	private Timer							accelerationTimer			= null;
	/**
	 * Degrees dragged since the last timer tick, and the multiplier the tick derives from them;
	 * inside the touch handler and the timer task both are accessed in synchronized blocks on the
	 * view, because the timer runs on its own thread.
	 */
	private float							accelerationAccu			= 0;
	private float							accelerationCoeff			= 1;

	/**
	 * None is idle, Scratch is a drag on the outer ring, and Edit is a touch inside the inner
	 * circle that has not yet chosen a direction; Pitch and Bend are the two directions Edit can
	 * turn into.
	 */
	private enum JOG_MODE {
		None, Scratch, Edit, Pitch, Bend
	};

	private JOG_MODE						currentJogMode				= JOG_MODE.None;

	/** painters */
	Paint jogPainter = new Paint(Paint.ANTI_ALIAS_FLAG);
	Paint arrowPainter = new Paint(Paint.ANTI_ALIAS_FLAG);
	Paint maskPainter = new Paint(Paint.ANTI_ALIAS_FLAG);

	TextPaint pitchPainter = new TextPaint(Paint.ANTI_ALIAS_FLAG);

	/**
	 * Interface definition for a callback to be invoked when a scratch event is
	 * executed on the jog wheel.
	 */
	public interface JogScratchListener {
		/**
		 * Called when a scratch event is raised on the bound jogwheel.
		 * @param hasStartedScratch
		 * @param playerIdx
		 */
		public void onJogScratchEvent(boolean hasStartedScratch, int playerIdx);
	}

	/**
	 * A set, so adding the same listener twice notifies it once; it is emptied on detach.
	 */
	Set<JogScratchListener>	jogScratchListeners			= new HashSet<JogScratchListener>();

	public void addJogScratchListener(JogScratchListener jogScratchListener) {
		jogScratchListeners.add(jogScratchListener);
	}

	/**
	 * Undoes what attachment and setPlayerIdx set up: the scratch listeners, the preference
	 * listener, a running pitch timer and the native position and pitch callbacks.
	 */
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		jogScratchListeners.clear();
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getContext());
		sharedPrefs.unregisterOnSharedPreferenceChangeListener(this);
		if (accelerationTimer != null) {
			accelerationTimer.cancel();
		}
		unRegisterNativeListeners();
	}

	/**
	 * Native callbacks are bound using playerIdx at attach time, so setPlayerIdx must run before
	 * the view is attached for deck B to be followed.
	 */
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		registerNativeListeners();
	}

	/**
	 * Index 0 maps to PLAYER_A and any other value maps to PLAYER_B.
	 */
	protected void unRegisterNativeListeners() {

		CBTarget target;
		if (playerIdx == 0)
			target = CBTarget.PLAYER_A;
		else
			target = CBTarget.PLAYER_B;

		cross.unRegisterListener(target, this);
	}

	protected void registerNativeListeners() {
		CBTarget target;
		if (playerIdx == 0)
			target = CBTarget.PLAYER_A;
		else
			target = CBTarget.PLAYER_B;

		// The method names and the "(D)V" descriptor, the JVM signature of a method taking one
		// double and returning void, match positionListener and pitchListener below.
		cross.registerListener(target, "position", "JogWheel", "positionListener", "(D)V", this);
		cross.registerListener(target, "pitch", "JogWheel", "pitchListener", "(D)V", this);
	}

	private void callJogScratchListeners(boolean hasStartedScratch) {
		for (JogScratchListener listener : jogScratchListeners) {
			listener.onJogScratchEvent(hasStartedScratch, playerIdx);
		}
	}

	public JogWheel(Context context) {
		this(context, null);
	}

	/**
	 * Sets up the touch listener and paints, and outside the layout editor a gesture detector
	 * whose only consuming callback is the double tap.
	 */
	public JogWheel(Context context, AttributeSet attrs) {
		super(context, attrs);

		setOnTouchListener(touchListenner);

		maskPainter.setColor(Color.rgb(30, 30, 30));
		// setAlpha has to follow setColor, because setColor replaces the alpha; 191 leaves the
		// dark mask about three quarters opaque.
		maskPainter.setAlpha(191);
		maskPainter.setStyle(Paint.Style.FILL);
		maskPainter.setAntiAlias(true);

		arrowPainter.setColor(Color.WHITE);

		if (!isInEditMode()) {
			mDetector = new GestureDetectorCompat(context, this);
			mDetector.setOnDoubleTapListener(this);
			mDetector.setIsLongpressEnabled(false);
		}
		dotsDrawable = (BitmapDrawable) context.getResources().getDrawable(R.drawable.dots_evlevan);
	}

	private GestureDetectorCompat mDetector;

	public int getPlayerIdx() {
		return playerIdx;
	}

	/**
	 * Besides storing the index, for indices 0 and 1 outside edit mode it sets the engine's pitch
	 * range to 1.0, starts listening to preferences and loads the bend limit; any other index only
	 * gets a text color.
	 */
	public void setPlayerIdx(int playerIdx) {
		this.playerIdx = playerIdx;
		if (!isInEditMode() && this.playerIdx >= 0 && this.playerIdx <= 1) {

			cross.setPlayerParameter(JogWheel.this.playerIdx, PlayerParameter.PITCH_RANGE, 1.0d);

			SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getContext());
			sharedPrefs.registerOnSharedPreferenceChangeListener(this);

			int pitchBendSetting = sharedPrefs.getInt("pitch_bend", 4);
			bendMaxValue = pitchBendSetting / 100d;

		}
		pitchPainter.setColor(CrossUtils.getPlayerColor(playerIdx));
	}


	/**
	 * Forces a square as large as the smaller of the offered sizes, so 600×400 becomes 400×400,
	 * whatever the measure modes are.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);

		int sz = Math.min(widthSize, heightSize);

		setMeasuredDimension(sz, sz);
	}

	private BitmapDrawable dotsDrawable;

	/**
	 * Rebuilds both bitmaps and every geometry value derived from the size. The two image builders
	 * set radiusCircle and radiusCircleWithin, so they must run before the offsets, the pitch
	 * circle radius and the borders below. For 500×400 at density 2 this gives size 400, xOffset
	 * 50, yOffset 0, center (200, 200) in bitmap space, outer radius 196, inner radius about 90.9
	 * and pitch circle radius about 45.5.
	 */
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);

		if (w > 0 && h > 0) {

			size = Math.min(w, h);
			float d = getContext().getResources().getDisplayMetrics().density;

			topImg = createBackgroundImage();
			rotatingImg = createRotatingImage();

			xOffset = (w - topImg.getWidth()) / 2;
			yOffset = (h - topImg.getHeight()) / 2;
			wheelCenter.set(rotatingImg.getWidth() / 2, rotatingImg.getHeight() / 2);
			radiusPitchCircle = radiusCircleWithin / 2F;

			// Integer division, so a 400 px wheel gets a text size of 33.
			pitchPainter.setTextSize(size / 12);
			pitchPainter.setTextAlign(Paint.Align.CENTER);
			pitchPainter.setLinearText(true);

			int sizeArrowDensity = (int) (sizeArrow * d);
			int marginArrowDensity = (int) (marginArrow * d);

			// Values used for touch listeners
			insideCircleBorderLeft = xOffset + wheelCenter.x - radiusCircleWithin + marginArrowDensity;
			insideCircleBorderRight = xOffset + wheelCenter.x + radiusCircleWithin - marginArrowDensity;
			insideCircleBorderUp = yOffset + wheelCenter.y - radiusCircleWithin + marginArrowDensity;

			// The dots fill a box 0.8 × the inner radius wide and one inner radius tall, centered
			// on the wheel.
			int dotsLeft = (int) (xOffset + wheelCenter.x - radiusCircleWithin / 2.5F);
			int dotsRight = (int) (xOffset + wheelCenter.x + radiusCircleWithin / 2.5F);
			int dotsTop = (int) (yOffset + wheelCenter.y - radiusCircleWithin / 2F);
			int dotsBottom = (int) (yOffset + wheelCenter.y + radiusCircleWithin / 2F);

			dotsDrawable.setBounds(dotsLeft, dotsTop, dotsRight, dotsBottom);

			// The pitch path is an upward chevron at the top of the inner circle. The bend path is
			// a short dash on the left and a plus sign on the right, the plus made by a vertical
			// stroke crossing the right dash at its middle.
			mArrowsBendPath.reset();
			mArrowPitchPath.reset();

			//Pen for Arrows
			arrowPainter.setStyle(Paint.Style.STROKE);
			arrowPainter.setStrokeWidth(2f * d);

			//creating paths fro arrows
			//Path for TOP Arrow
			mArrowPitchPath.moveTo(xOffset + wheelCenter.x - sizeArrowDensity, insideCircleBorderUp + sizeArrowDensity);
			mArrowPitchPath.lineTo(xOffset + wheelCenter.x, insideCircleBorderUp);
			mArrowPitchPath.lineTo(xOffset + wheelCenter.x + sizeArrowDensity, insideCircleBorderUp + sizeArrowDensity);

			//Paths for Left and Right Arrows
			mArrowsBendPath.moveTo(insideCircleBorderLeft, yOffset + wheelCenter.y);
			mArrowsBendPath.lineTo(insideCircleBorderLeft + sizeArrowDensity, yOffset + wheelCenter.y);
			mArrowsBendPath.moveTo(insideCircleBorderRight - sizeArrowDensity, yOffset + wheelCenter.y);
			mArrowsBendPath.lineTo(insideCircleBorderRight, yOffset + wheelCenter.y);
			mArrowsBendPath.moveTo(insideCircleBorderRight - sizeArrowDensity / 2, yOffset + wheelCenter.y - sizeArrowDensity / 2);
			mArrowsBendPath.lineTo(insideCircleBorderRight - sizeArrowDensity / 2, yOffset + wheelCenter.y + sizeArrowDensity / 2);
		}
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
	}

	/**
	 * Reports the drawn square in window coordinates to the tutorial overlay; topImg is only built
	 * in onSizeChanged, so this needs the view to have been sized.
	 */
	public void calculateVinylZoneForTuto() {
		int[] point = new int[2];
		getLocationInWindow(point);
		vinylZone.set(point[0] + xOffset, point[1] + yOffset, topImg.getWidth() + point[0] + xOffset, topImg.getHeight() + point[1] + yOffset);

		if (playerIdx == 0) {
			CrossDJActivity.tutoView.setVinylZonePlayerA(vinylZone);
		} else {
			CrossDJActivity.tutoView.setVinylZonePlayerB(vinylZone);
		}
	}

	/**
	 * Draws back to front: the static disc, the rotated overlay, the mode hints, then either the
	 * dots when the deck is empty or the pitch text. Labels sit 8 dp plus the font bottom above
	 * the center and the pitch value sits one font bottom below it, so both fit inside the inner
	 * circle.
	 */
	@Override
	protected void onDraw(Canvas canvas) {

		if (topImg != null)
			canvas.drawBitmap(topImg, xOffset, yOffset, null);

		float d = getContext().getResources().getDisplayMetrics().density;
		Paint.FontMetricsInt metrics = pitchPainter.getFontMetricsInt();

		if (rotatingImg != null) {
			canvas.save();
			canvas.translate(xOffset, yOffset);
			// Rotation pivots on the bitmap center; the translate before it places the bitmap at
			// its centered offset.
			matrix.setRotate(absoluteDiscRotation, wheelCenter.x, wheelCenter.y);
			canvas.drawBitmap(rotatingImg, matrix, null);
			canvas.restore();
		}

		if (currentJogMode == JOG_MODE.Edit) {
			canvas.drawPath(mArrowPitchPath, arrowPainter);
			canvas.drawPath(mArrowsBendPath, arrowPainter);
		}

		if (currentJogMode == JOG_MODE.Bend) {

			canvas.drawPath(mArrowsBendPath, arrowPainter);
			canvas.drawText("BEND", wheelCenter.x + xOffset, wheelCenter.y + yOffset - 8f * d - metrics.bottom, pitchPainter);
		}

		if (currentJogMode == JOG_MODE.Pitch) {

			canvas.drawCircle(pitchCirclePosition.x, pitchCirclePosition.y, radiusPitchCircle, maskPainter);
			canvas.drawText("TEMPO", wheelCenter.x + xOffset, wheelCenter.y + yOffset - 8f * d - metrics.bottom, pitchPainter);
		}

		if(CrossDJApplication.deckStateFlags[playerIdx] == CrossDJApplication.dsEmpty ) {

			dotsDrawable.draw(canvas);
		}else{

			canvas.drawText(pitchValueStr, wheelCenter.x + xOffset, wheelCenter.y + yOffset + metrics.bottom, pitchPainter);
		}
	}

	/**
	 * Fills a disc of radius size/2 − 2 dp with a radial gradient in the player's colors, draws
	 * 360 / 1.875 = 192 faint spokes (alpha 76) from the center, and strokes a black border along
	 * the same path. It also sets radiusCircle.
	 */
	public Bitmap createBackgroundImage() {

		Bitmap jogBmp = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);

		float dp = getResources().getDisplayMetrics().density;
		float borderWidth = 2f * dp;
		int centerCircle = size / 2;
		radiusCircle = centerCircle - borderWidth;

		Canvas jogCanvas = new Canvas(jogBmp);

		jogPainter.setShader(new RadialGradient(centerCircle, centerCircle , radiusCircle, CrossUtils.getEndButtonColorSelected(playerIdx), CrossUtils.getStartButtonColorSelected(playerIdx), Shader.TileMode.REPEAT));
		jogPainter.setStyle(Paint.Style.FILL);

		mVinylPath.reset();
		mVinylPath.moveTo(centerCircle, centerCircle);
		mVinylPath.addCircle(centerCircle, centerCircle, radiusCircle, Path.Direction.CW);
		mVinylPath.close();

		jogCanvas.drawPath(mVinylPath, jogPainter);

		Paint linePaint = new Paint();
		linePaint.setColor(CrossUtils.getPlayerColor(playerIdx));
		linePaint.setAlpha(76);
		linePaint.setStrokeWidth(2);
		linePaint.setStrokeMiter(2);
		linePaint.setStyle(Paint.Style.FILL);
		linePaint.setAntiAlias(true);

		for(float i = 0; i < 360; i+=1.875) {

			float angle = (float) Math.toRadians(i);
			float endPointX = (float) (centerCircle + (radiusCircle * Math.cos(angle)));
			float endPointY = (float) (centerCircle - (radiusCircle * Math.sin(angle)));

			jogCanvas.drawLine(centerCircle, centerCircle, endPointX, endPointY, linePaint);
		}

		Paint jogBorderPainter = new Paint(Paint.ANTI_ALIAS_FLAG);
		jogBorderPainter.setColor(Color.BLACK);
		jogBorderPainter.setStyle(Paint.Style.STROKE);
		jogBorderPainter.setStrokeWidth(borderWidth);

		jogCanvas.drawPath(mVinylPath, jogBorderPainter);

		return jogBmp;
	}

	public Bitmap createRotatingImage() {

		Bitmap rotatingJogBmp = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);

		// The inner radius is size / 4.4, about 90.9 px for a 400 px wheel.
		radiusCircleWithin = size / 4.4f;
		int centerCircle = size / 2;
		float dp = getResources().getDisplayMetrics().density;
		float borderWidth = 2f * dp;

		Canvas rotatingJogCanvas = new Canvas(rotatingJogBmp);

		Path circlePath = new Path();
		circlePath.moveTo(centerCircle, centerCircle);
		circlePath.addCircle(centerCircle, centerCircle, radiusCircleWithin, Path.Direction.CW);
		circlePath.close();

		rotatingJogCanvas.drawPath(circlePath, maskPainter);
		
		// The 16-degree wedge centered on the 3 o'clock direction is the marker that shows
		// rotation. SRC mode writes the mask color over the pixels instead of blending it onto the
		// inner circle. The wedge is left out in Pitch mode. The xfermode is cleared afterwards
		// because onDraw also fills the pitch circle with this paint.
		if(currentJogMode != JOG_MODE.Pitch) {
			maskPainter.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
			RectF arcRect = new RectF(borderWidth, borderWidth, size - borderWidth, size - borderWidth);
			rotatingJogCanvas.drawArc(arcRect, -8f, 16f, true, maskPainter);
		}
		maskPainter.setXfermode(null);

		return rotatingJogBmp;
	}

	/**
	 * Maps the position onto the disc angle modulo one revolution: 3600 ms gives 3600 mod 2880 =
	 * 720, and 720 × 360 / 2880 = 90 degrees.
	 */
	public void positionListener(double positionMs) {
		if (!mutePositionListener) {
			absoluteDiscRotation = (float) (((positionMs % JOG_WHEEL_MS_PER_FULL_REVOLUTION) * 360d / JOG_WHEEL_MS_PER_FULL_REVOLUTION));
			invalidate();
		}
	}

	/**
	 * Stores tempo as lastProgress = (2 − pitch) / 2 and shows the percent away from neutral:
	 * pitch 1.04 gives lastProgress 0.48 and the text "4.0 %", while pitch 0.955 gives "-4.5 %".
	 * The fields are updated on the UI thread through the hosting Activity, so the context must be
	 * an Activity.
	 */
	public void pitchListener(final double pitchValue) {
		final float relativePitchRatio = (float) ((2.0 - pitchValue) / 2);

		((Activity) getContext()).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				lastProgress = relativePitchRatio;
				double pitchPercent = (pitchValue - 1.0) * 100.0;
				DecimalFormat decimalFormat = (DecimalFormat) DecimalFormat.getInstance();
				// English symbols keep the decimal separator a dot whatever the device locale is.
				decimalFormat.setDecimalFormatSymbols(new DecimalFormatSymbols(Locale.ENGLISH));
				decimalFormat.applyPattern("#0.0");
				pitchValueStr = decimalFormat.format(pitchPercent) + " %";
				invalidate();
			}
		});
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

		// Only the pitch_bend key matters here; the default of 4 mirrors setPlayerIdx.
		if (key.equals("pitch_bend")) {
			int pitchBendSetting = sharedPreferences.getInt(key, 4);
			bendMaxValue = pitchBendSetting / 100d;
		}
	}

	// Angle in degrees of the touch point around the wheel center, counter-clockwise from the right
	private double getCurrentAngle(float lastX, float lastY){

		double newAngle = 0d;
		double deltaY = wheelCenter.y + yOffset - lastY;
		double deltaX = lastX - (wheelCenter.x + xOffset);

		// Covers a vertical line through the center, where atan would divide by zero.
		if (deltaX == 0) {
			if (deltaY < 0) {
				newAngle = 270;
			} else if (deltaY > 0) {
				newAngle = 90;
			}
		} else {
			newAngle = Math.toDegrees(Math.atan(deltaY / deltaX));
		}

		// atan only covers −90..90, and this quadrant correction brings the result into 0..360.
		// With deltaX −10 and deltaY 10 the result is −45 + 180 = 135; with deltaX 10 and deltaY
		// −10 it is −45 + 360 = 315. A touch exactly on the center returns 0.
		if (deltaX < 0) {
			newAngle += 180;
		} else if (deltaY < 0 && deltaX > 0) {
			newAngle += 360;
		}

		return newAngle;
	}

	/**
	 * Runs on every touch event and returns true in every branch, so the view keeps receiving the
	 * rest of the gesture.
	 */
	private OnTouchListener touchListenner = new OnTouchListener() {

		// Set when entering Pitch removes the marker wedge, so that touch up knows to rebuild the
		// overlay with the wedge.
		private boolean needToRecreateImage = false;

		@Override
		public boolean onTouch(View myView, MotionEvent event) {

			final int action = event.getAction();

			// Stored before the gesture detector runs, because onDoubleTapEvent reads
			// touchPosition rather than its own event.
			touchPosition.x = event.getX();
			touchPosition.y = event.getY();
			// With no track loaded no mode starts; a touch down on the disc only notifies the
			// scratch listeners with true.
			if (CrossDJApplication.deckStateFlags[playerIdx] == CrossDJApplication.dsEmpty){

				float xSide = touchPosition.x - wheelCenter.x - xOffset;
				float ySide = touchPosition.y - wheelCenter.y - yOffset;

				if(event.getAction() == MotionEvent.ACTION_DOWN) {
					if (xSide * xSide + ySide * ySide <= radiusCircle * radiusCircle) {
						callJogScratchListeners(true);
					}
				}
			}else {
				// A double tap landing in the inner circle is consumed here and skips the mode
				// handling below.
				if (!mDetector.onTouchEvent(event)) {

					if (action == MotionEvent.ACTION_MOVE) {

						switch (currentJogMode) {

							case Scratch: {
								double newRotation= getCurrentAngle(touchPosition.x, touchPosition.y);

								// Unwraps a crossing of the 0/360 line. A last angle of 350 and a
								// new angle of 10 turns the new angle into 370, for a delta of
								// +20; a last angle of 10 and a new angle of 350 turns the last
								// angle into 370, for a delta of −20.
								if (Math.abs(newRotation - lastRotation) > 200)
									if (newRotation < lastRotation)
										newRotation += 360;
									else
										lastRotation += 360;
								final double rotationDelta = newRotation - lastRotation;

								lastRotation = newRotation;

								// Brings the stored angle back into range after either side was
								// raised by 360.
								while (lastRotation > 360)
									lastRotation -= 360;

								if (mutePositionListener) {
									absoluteDiscRotation -= rotationDelta;
									invalidate();
								}
								// Counter-clockwise is positive in getCurrentAngle, so negating
								// makes a clockwise drag move forward: 20 degrees clockwise sends
								// +160 ms.
								cross.scratchEvent(playerIdx, PlayerParameter.SCRATCH_MOVE, -rotationDelta * JOG_WHEEL_MS_PER_DEGREE, event.getEventTime());
								break;
							}
							case Edit:
								// Dragging above the inner circle picks tempo. The mode is changed
								// first so that createRotatingImage leaves out the wedge, and a 33
								// ms repeating timer starts updating the acceleration coefficient.
								if (touchPosition.y < yOffset + wheelCenter.y - radiusCircleWithin) {
									currentJogMode = JOG_MODE.Pitch;

									rotatingImg = createRotatingImage();
									needToRecreateImage = true;

									accelerationTimer = new Timer();
									accelerationTimer.schedule(new AccelerationPitchTimerTask(), 33, 33);
									invalidate();
								}else if (touchPosition.x < insideCircleBorderLeft || touchPosition.x > insideCircleBorderRight) {
									currentJogMode = JOG_MODE.Bend;
								}
								break;
							case Pitch: {
								double pitchDeltaAngle = 0d;
								double newRotation= getCurrentAngle(touchPosition.x, touchPosition.y);
								// The tempo handle rides the middle of the band between the inner
								// circle and half the size. For size 400 and inner radius 90.9,
								// its distance from the center is 200 − 54.5 = 145.5.
								int sizeFac2Activity = size >> 1;
								pitchCirclePosition.x =  (float) ((sizeFac2Activity - (sizeFac2Activity - radiusCircleWithin) / 2F) * Math.cos(Math.toRadians(newRotation)) + wheelCenter.x + xOffset);
								pitchCirclePosition.y = (float) (-(sizeFac2Activity - (sizeFac2Activity - radiusCircleWithin) / 2F) * Math.sin(Math.toRadians(newRotation)) + wheelCenter.y + yOffset);

								boolean isDecreased = (newRotation < lastRotation);
								// Angles over 180 are measured the short way round, and steps over
								// 90 degrees count as zero, so a jump does not change tempo.
								pitchDeltaAngle = Math.abs(newRotation - lastRotation);
								if (pitchDeltaAngle > 180)
									pitchDeltaAngle = 360 - pitchDeltaAngle;
								if (pitchDeltaAngle>90) {
									pitchDeltaAngle = 0;
								}

								lastRotation = newRotation;
								double deltaPitch;
								// Shares accelerationAccu and accelerationCoeff with the timer
								// thread.
								synchronized (JogWheel.this) {
									accelerationAccu += pitchDeltaAngle;
									deltaPitch = (pitchDeltaAngle * ANGLE_TO_PITCH_RATIO) * accelerationCoeff;
								}
								if (isDecreased)
									lastProgress -= deltaPitch;
								else
									lastProgress += deltaPitch;
								// Keeps lastProgress within 0..1 before it is sent.
								if (lastProgress < 0)
									lastProgress = 0;
								else if (lastProgress > 1)
									lastProgress = 1;
								cross.setPlayerParameter(playerIdx, PlayerParameter.PITCH_VALUE, lastProgress);

								invalidate();
								break;
							}
							case Bend:

								// Only the horizontal distance matters, and it is capped at the
								// outer radius. Inside the inner radius the bend is 0; beyond it
								// the bend grows linearly to bendMaxValue at the rim, positive to
								// the right. With outer radius 196, inner radius 90.9 and limit
								// 0.04, a distance of 143.45 gives 0.04 × 52.55 / 105.1 = 0.02.
								double relativePosValue = touchPosition.x - xOffset - wheelCenter.x ;
								double absRelativePosValue = Math.min(Math.abs(relativePosValue), radiusCircle);

								if (absRelativePosValue <= radiusCircleWithin) {
										cross.setPlayerParameter(playerIdx, PlayerParameter.BEND, 0);
									break;
								}
								double absBendValue= bendMaxValue*(absRelativePosValue-radiusCircleWithin)/(radiusCircle-radiusCircleWithin);

								cross.setPlayerParameter(playerIdx, PlayerParameter.BEND, Math.signum(relativePosValue)*absBendValue);
								break;
							default:break;
						}
					}

					// Ends the current gesture in a mode-specific way, then returns to None and
					// restores the marker wedge if Pitch removed it.
					if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {

						switch (currentJogMode) {
							case Scratch:
								cross.scratchEvent(playerIdx, PlayerParameter.SCRATCH_END, 0d, 0d);
								callJogScratchListeners(false);
								break;
							case Pitch:
								// accelerationTimer is non-null here because the Edit-to-Pitch
								// switch creates it.
								accelerationTimer.cancel();
								break;
							case Bend:

								cross.setPlayerParameter(playerIdx, PlayerParameter.BEND, 0);
								break;
							default:
								break;
						}
						mutePositionListener = false;
						currentJogMode = JOG_MODE.None;

						if (needToRecreateImage) {
							rotatingImg = createRotatingImage();
							needToRecreateImage = false;
						}
						invalidate();
					}

					// A down inside the inner circle enters Edit, which waits for a move to pick
					// Pitch or Bend. A down on the ring starts Scratch from the touch angle. A
					// down outside the disc leaves the mode at None.
					if (action == MotionEvent.ACTION_DOWN) {

						float xSide = touchPosition.x - wheelCenter.x - xOffset;
						float ySide = touchPosition.y - wheelCenter.y - yOffset;

						if (xSide * xSide + ySide * ySide <= (radiusCircleWithin) * (radiusCircleWithin)) {

							currentJogMode = JOG_MODE.Edit;
							invalidate();

						} else if (xSide * xSide + ySide * ySide <= (radiusCircle) * (radiusCircle)) {

							currentJogMode = JOG_MODE.Scratch;
							lastRotation = getCurrentAngle(touchPosition.x, touchPosition.y);

							cross.scratchEvent(playerIdx, PlayerParameter.SCRATCH_START, 0d, event.getEventTime());
							callJogScratchListeners(true);
						}
					}
				}
			}
			return true;
		}
	};

	/**
	 * Every 33 ms it turns the degrees dragged since the last tick into a multiplier and resets
	 * the count. A count of 0 gives 1, 5 gives 1 + 5 × 1.2 = 7, and 30 gives 1 + 30 × 1.6 = 49;
	 * counts of 40 or more use a factor of 2. Fast drags therefore change tempo much faster.
	 */
	private class AccelerationPitchTimerTask extends TimerTask {

		@Override
		public void run() {
			synchronized (JogWheel.this) {
				float coeff = 2;
				if (accelerationAccu < 10.0f)
					coeff = 1.2f;
				else if (accelerationAccu < 20.0f)
					coeff = 1.4f;
				else if (accelerationAccu < 40.0f)
					coeff = 1.6f;

				accelerationCoeff = 1 + (accelerationAccu * coeff);
				accelerationAccu = 0;
			}
		}
	}

	/**
	 * Every gesture callback here returns false except onDoubleTapEvent, so only double taps are
	 * consumed by the detector.
	 */
	@Override
	public boolean onDown(MotionEvent event) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent event) {}

	@Override
	public boolean onSingleTapUp(MotionEvent event) {
		return false;
	}

	@Override
	public boolean onScroll(MotionEvent event1, MotionEvent event2, float distanceX, float distanceY) {
		return false;
	}

	@Override
	public void onLongPress(MotionEvent event) {

	}

	@Override
	public boolean onFling(MotionEvent event1, MotionEvent event2, float velocityX, float velocityY) {
		return false;
	}

	@Override
	public boolean onSingleTapConfirmed(MotionEvent event) {
		return false;
	}

	@Override
	public boolean onDoubleTap(MotionEvent event) {

		return false;
	}

	/**
	 * The detector calls this for the down, move and up events of the second tap; while the stored
	 * touch is inside the inner circle it resets tempo to 0.5, the value pitchListener maps to
	 * pitch 1.0.
	 */
	@Override
	public boolean onDoubleTapEvent(MotionEvent event) {
		boolean flag = false;
		float xSide = touchPosition.x - wheelCenter.x - xOffset;
		float ySide = touchPosition.y - wheelCenter.y - yOffset;

		if (xSide * xSide + ySide * ySide <= radiusCircleWithin * radiusCircleWithin) {
			cross.setPlayerParameter(playerIdx, CrossInstanceAbstraction.PlayerParameter.PITCH_VALUE, 0.5f);
			flag = true;
		}
		return flag;
	}
}
