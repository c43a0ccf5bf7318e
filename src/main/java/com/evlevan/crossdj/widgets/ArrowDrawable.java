/*
 * Draws a filled triangle that points left, right, up or down, with an optional stroked outline
 * and optional rounded corners. The constructor builds one Path from the given Rect and sets up a
 * fill Paint. When borderWidth is above zero it also sets up a stroke Paint. draw paints that same
 * path with the fill and then with the outline. The path is fixed at construction, so the arrow
 * always lands inside that Rect, whatever bounds are later set on the drawable.
 */
package com.evlevan.crossdj.widgets;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.CornerPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

public class ArrowDrawable extends Drawable {


	public enum Orientation {
		left,
		right,
		top,
		bottom
	}

	/**
	 * arrowBorderPainter stays null unless borderWidth is above zero, and draw checks for null to
	 * skip the outline.
	 */
	Paint arrowPainter, arrowBorderPainter;
	boolean isRounded = false;
	private Path arrowPath = new Path();

	/**
	 * Fill only: the border is transparent with zero width, so no border paint is created.
	 */
	public ArrowDrawable(Rect bounds, int color, Orientation orientation) {
		this(bounds, color, Color.TRANSPARENT, orientation, 0);
	}

	public ArrowDrawable(Rect bounds, int color, int colorBorder, Orientation orientation, float borderWidth) {
		this(bounds, color, colorBorder, orientation, borderWidth, 0);
	}

	/**
	 * roundedPath is the CornerPathEffect radius; zero or less keeps sharp corners.
	 */
	public ArrowDrawable(Rect bounds, int color, int colorBorder, Orientation orientation, float borderWidth, float roundedPath) {
		arrowPainter = new Paint(Paint.ANTI_ALIAS_FLAG);
		arrowPainter.setColor(color);
		arrowPainter.setStyle(Paint.Style.FILL);
		if (isRounded) {
			constructRoundedPath(bounds, orientation);
		} else {
			constructPath(bounds, orientation);
		}
		if (roundedPath > 0) {
			arrowPainter.setPathEffect(new CornerPathEffect(roundedPath));
		}

		if (borderWidth > 0) {
			arrowBorderPainter = new Paint(Paint.ANTI_ALIAS_FLAG);
			arrowBorderPainter.setColor(colorBorder);
			arrowBorderPainter.setStyle(Paint.Style.STROKE);
			arrowBorderPainter.setStrokeWidth(borderWidth);

			// The outline gets the same corner radius as the fill, so both follow the same rounded
			// shape.
			if (roundedPath > 0) {
				arrowBorderPainter.setPathEffect(new CornerPathEffect(roundedPath));
			}
		}
	}

	/**
	 * The tip sits at the middle of the side the arrow points to, and the base spans the opposite
	 * side. Midpoints use integer division: top 10 and bottom 31 give a tip y of 10 + 21 / 2 = 20.
	 */
	private void constructPath(Rect bounds, Orientation orientation) {
		switch (orientation) {
			case left:
				arrowPath.moveTo(bounds.right, bounds.top);
				arrowPath.lineTo(bounds.left, bounds.top + (bounds.bottom - bounds.top) / 2);
				arrowPath.lineTo(bounds.right, bounds.bottom);
				arrowPath.close();
				break;
			case right:
				arrowPath.moveTo(bounds.left, bounds.top);
				arrowPath.lineTo(bounds.right, bounds.top + (bounds.bottom - bounds.top) / 2);
				arrowPath.lineTo(bounds.left, bounds.bottom);
				arrowPath.close();
				break;
			case top:
				arrowPath.moveTo(bounds.left, bounds.bottom);
				arrowPath.lineTo(bounds.left + (bounds.right - bounds.left) / 2, bounds.top);
				arrowPath.lineTo(bounds.right, bounds.bottom);
				arrowPath.close();
				break;
			case bottom:
				arrowPath.moveTo(bounds.left, bounds.top);
				arrowPath.lineTo(bounds.left + (bounds.right - bounds.left) / 2, bounds.bottom);
				arrowPath.lineTo(bounds.right, bounds.top);
				arrowPath.close();
				break;
		}

	}

	private void constructRoundedPath(Rect bounds, Orientation orientation) {
		switch (orientation) {
			case left:
				arrowPath.moveTo(bounds.right, bounds.top);
				arrowPath.lineTo(bounds.left, bounds.top + (bounds.bottom - bounds.top) / 2);
				arrowPath.lineTo(bounds.right, bounds.bottom);
				arrowPath.close();
				break;
			case right:
				arrowPath.moveTo(bounds.left, bounds.top);
				arrowPath.lineTo(bounds.right, bounds.top + (bounds.bottom - bounds.top) / 2);
				arrowPath.lineTo(bounds.left, bounds.bottom);
				arrowPath.close();
				break;
			case top:
				arrowPath.moveTo(bounds.left, bounds.bottom);
				arrowPath.lineTo(bounds.left + (bounds.right - bounds.left) / 2, bounds.top);
				arrowPath.lineTo(bounds.right, bounds.bottom);
				arrowPath.close();
				break;
			case bottom:
				arrowPath.moveTo(bounds.left, bounds.top);
				arrowPath.lineTo(bounds.left + (bounds.right - bounds.left) / 2, bounds.bottom);
				arrowPath.lineTo(bounds.right, bounds.top);
				arrowPath.close();
				break;
		}

	}

	@Override
	public void draw(Canvas canvas) {
		// The fill is drawn first and the stroke second, so the outline lies on top. The stroke is
		// centred on the path, so half of borderWidth reaches past the Rect.
		canvas.drawPath(arrowPath, arrowPainter);
		if (arrowBorderPainter != null) {
			canvas.drawPath(arrowPath, arrowBorderPainter);
		}
	}

	/**
	 * Alpha, shader and colour filter are applied only to the fill paint; the border paint keeps
	 * its own settings.
	 */
	public void setAlpha(int alpha) {
		arrowPainter.setAlpha(alpha);
	}

	public void setPaintShader(Shader shaderToApply) {
		arrowPainter.setShader(shaderToApply);
	}

	public void setColorFilter(ColorFilter cf) {
		arrowPainter.setColorFilter(cf);
	}

	/**
	 * Reported as translucent whatever the colours, since the fill may carry alpha and the area
	 * outside the triangle is left empty.
	 */
	public int getOpacity() {
		return PixelFormat.TRANSLUCENT;
	}
}
