/*
 * Fills one corner piece in a colour from the view's attributes, on every onDraw after the parent
 * has drawn. cornerType 1 to 4 picks top-left, top-right, bottom-left or bottom-right; any other
 * value draws nothing. initPaint sets colour and type 1 as defaults before delegating to the
 * parent, and creates the fill paint once, afterwards. drawCorner sets the paint's colour from the
 * field on each draw.
 */
package com.syrorel.alauncher.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.syrorel.ilauncherhd.R;

public class CornerView extends StyledView {
	private static final int DEFAULT_COLOR = Color.parseColor("#555588");
	int color;
	int cornerType;

	private Paint paint;

	public CornerView(Context context) {
		super(context);
	}

	public CornerView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CornerView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	private Paint createPaint(int color, int shadow, Paint.Style style) {
		// setColor sets all four channels, so the alpha comes from the colour, not from the
		// setAlpha(1) before it.
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FAKE_BOLD_TEXT_FLAG);
		paint.setAntiAlias(true);
		paint.setAlpha(1);
		paint.setColor(color);
		paint.setStyle(style);
		paint.setStrokeWidth(shadow);
		paint.setStrokeCap(Paint.Cap.ROUND);
		paint.setTextAlign(Paint.Align.CENTER);
		paint.setStrokeCap(Paint.Cap.ROUND);
		paint.setDither(true);
		paint.setStrokeJoin(Paint.Join.ROUND);
		paint.setSubpixelText(true);
		return paint;
	}

	private RectF bounds;

	/**
	 * The arc is a quarter of a circle inscribed in a radius-by-radius square, so its own radius
	 * is radius / 2; the two lines close it at the square's corner, and the fill covers the area
	 * between that corner and the arc.
	 */
	private void drawCorner(Canvas canvas) {
		paint.setColor(color);
		bounds = new RectF(0, 0, radius, radius);
		Path path = new Path();
		switch (cornerType) {
		case 1: { // top left
			log("  11   drawCorner  radius = " + radius);
			// For type 1 the arc runs clockwise from (0, r/2) to (r/2, 0), then the path goes to
			// (0, 0) and back, so with radius 40 it fills the 20 by 20 corner outside the circle.
			path.addArc(bounds, 180, 90);
			path.lineTo(0, 0);
			path.lineTo(0, radius / 2);
		}
			break;
		case 2: { // top right
			log("  222   drawCorner  radius = " + radius);
			// For type 2 the arc runs from the top middle to the right middle, and the fill closes
			// through (radius, 0).
			path.addArc(bounds, 270, 90);
			path.lineTo(radius, 0);
			path.lineTo(radius / 2, 0);
		}
			break;
		case 3: { // bottom left
			log("  3   drawCorner  radius = " + radius);
			// For type 3 the arc runs from the bottom middle to the left middle, and the fill
			// closes through (0, radius).
			path.addArc(bounds, 90, 90);
			path.lineTo(0, radius);
			path.lineTo(radius / 2, radius);
		}
			break;
		case 4: { // bottom right
			log("  4444   drawCorner  radius = " + radius);
			// For type 4 the arc runs from the right middle to the bottom middle, and the fill
			// closes through (radius, radius).
			path.addArc(bounds, 0, 90);
			path.lineTo(radius, radius);
			path.lineTo(radius, radius / 2);
		}
			break;
		}
		canvas.drawPath(path, paint);
	}

	@Override
	protected void initPaint(Context context, AttributeSet attrs, int defStyleAttr) {
		color = DEFAULT_COLOR;
		cornerType = 1;
		super.initPaint(context, attrs, defStyleAttr);

		// The paint is created only once; later colour changes still show because drawCorner sets
		// the colour each draw.
		if (paint == null) {
			paint = createPaint(color, 1, Paint.Style.FILL);
		}
	}

	
	@Override
	protected void readAttributes(TypedArray ta) {
		color = ta.getColor(R.styleable.CornerView_cornerColor, DEFAULT_COLOR);
		// A missing attribute falls back to the default colour and to type 1, top left.
		cornerType = ta.getInteger(R.styleable.CornerView_cornerType, 1);
	}

	@Override
	protected int[] getStyleable() {
		return R.styleable.CornerView;
	}
	@Override
	protected void onInit() {
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		drawCorner(canvas);
	}
}
