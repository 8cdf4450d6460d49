/*
 * Shows its picture clipped to the outline of the shape_2 drawable. The clipped bitmap is built
 * lazily during onDraw once the view has a size, from a bitmap given to setImageBitmap or else
 * from a BitmapDrawable already shown. The result is handed to the parent ImageView and reused
 * until setImageBitmap supplies a new source.
 */
package com.syrorel.alauncher.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.syrorel.ilauncher.Logger;
import com.syrorel.ilauncherhd.R;

public class AdIcon extends ImageView {
	static String TAG = AdIcon.class.getSimpleName();
	Bitmap sourceBitmap = null;
	Bitmap resultBitmap = null;

	public AdIcon(Context context) {
		super(context);

	}

	public AdIcon(Context context, AttributeSet attrs) {
		super(context, attrs);

	}

	/**
	 * Returns early while the width or height is 0, because the result bitmap takes the view's
	 * exact size; the next draw tries again.
	 */
	private void initBitmap() {
		int w = this.getWidth();
		int h = this.getHeight();
		if (w == 0 || h == 0)
			return;
		// The drawable is used only when no bitmap was given; a drawable that is not a
		// BitmapDrawable leaves the source null, so no mask is built and the image draws
		// unchanged.
		if (resultBitmap == null && sourceBitmap == null) {
			Logger.log(TAG, "initBitmap  dst=null, src=null");
			Drawable drawable = getDrawable();
			if (drawable instanceof BitmapDrawable) {
				sourceBitmap = ((BitmapDrawable) drawable).getBitmap();
				Logger.log(TAG, "initBitmap  src=getDrawable().getBitmap()");
			}
		}
		// The result is built once per picture, and later draws reuse it.
		if (resultBitmap == null && sourceBitmap != null) {

			Bitmap dst = ((BitmapDrawable) getResources().getDrawable(R.drawable.shape_2)).getBitmap();

			// Source and mask are both stretched to w by h, so a 96x96 source in a 144x144 view is
			// scaled by 1.5.
			resultBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);

			Canvas canvas = new Canvas(resultBitmap);
			canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
			Paint p = new Paint();
			p.setAlpha(255);
			p.setAntiAlias(true);

			// draw the source, then keep only the part covered by the mask shape
			canvas.drawBitmap(sourceBitmap, new Rect(0, 0, sourceBitmap.getWidth(), sourceBitmap.getHeight()), new Rect(0, 0, w, h), p);
			// DST_IN keeps the pixels already drawn, weighted by the mask's alpha: they stay where
			// the mask is opaque and become clear where it is transparent.
			p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
			canvas.drawBitmap(dst, new Rect(0, 0, dst.getWidth(), dst.getHeight()), new Rect(0, 0, w, h), p);

			Logger.log(TAG, "initBitmap  setImageBitmap()");
			// Calling super skips the override below, which would treat the result as a new
			// source, clear it and redraw without end.
			super.setImageBitmap(resultBitmap);
		}
	}
	
	/**
	 * initBitmap runs before the parent draws, so the parent draws the masked bitmap just set on
	 * it.
	 */
	protected void onDraw(Canvas canvas) {
		try {
			initBitmap();
			super.onDraw(canvas);
		} catch (Exception e) {
		}
	}

	@Override
	public void setImageBitmap(Bitmap bm) {
		Logger.log(TAG, "setImageBitmap  bm=" + bm + ", src=" + sourceBitmap);
		sourceBitmap = bm;
		// The next draw masks the new picture.
		resultBitmap = null;
		invalidate();
	}
}
