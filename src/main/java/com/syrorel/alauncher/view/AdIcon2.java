/*
 * Shows its picture clipped to the outline of the shape_2 drawable, building the masked bitmap
 * lazily during onDraw. The source is a bitmap passed to setImageBitmap, or else the current image
 * drawable, or else the background. A drawable that is not a BitmapDrawable is first drawn into a
 * bitmap of the view's size. The result goes to the parent ImageView and is reused until
 * setImageBitmap gives a new source; the other image setters only log and delegate, so they leave
 * the cached bitmaps as they are.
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
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.syrorel.ilauncher.Logger;
import com.syrorel.ilauncherhd.R;

public class AdIcon2 extends ImageView {
	static String TAG = AdIcon2.class.getSimpleName();
	Bitmap sourceBitmap = null;
	Bitmap resultBitmap = null;


	public AdIcon2(Context context) {
		super(context);

	}

	public AdIcon2(Context context, AttributeSet attrs) {
		super(context, attrs);

	}

	/**
	 * Does nothing while the view has zero width or height, because the result bitmap takes the
	 * view's size; the next draw retries.
	 */
	private void initBitmap() {
		int w = this.getWidth();
		int h = this.getHeight();
		if (w == 0 || h == 0)
			return;
		if (resultBitmap == null && sourceBitmap == null) {
			Logger.log(TAG, "initBitmap  dst=null, src=null");
			Drawable drawable = getDrawable();
			// Falls back to the background when no image drawable is set; if both are missing, it
			// returns and retries on the next draw.
			if (drawable == null) {
				Logger.log(TAG, "initBitmap  drawable=null");
				drawable = getBackground();
				if (drawable == null) {
					Logger.log(TAG, "initBitmap  getBackground=null");
					return;
				}
			}
			if (drawable instanceof BitmapDrawable) {
				sourceBitmap = ((BitmapDrawable) drawable).getBitmap();
				Logger.log(TAG, "initBitmap  src=getDrawable().getBitmap()");
			} else {
				Logger.log(TAG, "initBitmap  drawable.draw(canvas)");

				// Drawables such as shapes have no bitmap of their own, so the drawable is drawn
				// with its current bounds onto a cleared canvas the size of the view.
				sourceBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
				Canvas canvas = new Canvas(sourceBitmap);
				canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

				drawable.draw(canvas);

			}
			// This holds when the background was taken as the source.
			if (drawable == getBackground()) {
				// Now that the source holds it, alpha 0 keeps the view from painting this
				// background itself.
				drawable.setAlpha(0);
			}
		}

		if (resultBitmap == null && sourceBitmap != null) {

			Bitmap dst = ((BitmapDrawable) getResources().getDrawable(R.drawable.shape_2)).getBitmap();

			// Source and mask are both stretched to w by h, whatever their own sizes.
			resultBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);

			Canvas canvas = new Canvas(resultBitmap);
			canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
			Paint p = new Paint();
			p.setAlpha(255);
			p.setAntiAlias(true);

			// draw the source, then keep only the part covered by the mask shape
			canvas.drawBitmap(sourceBitmap, new Rect(0, 0, sourceBitmap.getWidth(), sourceBitmap.getHeight()), new Rect(0, 0, w, h), p);
			// DST_IN keeps what is already drawn only where the mask is opaque, weighted by its
			// alpha.
			p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
			canvas.drawBitmap(dst, new Rect(0, 0, dst.getWidth(), dst.getHeight()), new Rect(0, 0, w, h), p);


			Logger.log(TAG, "initBitmap  setImageBitmap()");
			// Calling super skips this class's override, which would turn the result into a new
			// source and clear it again.
			super.setImageBitmap(resultBitmap);
		}
	}

	/**
	 * Masking is prepared before the parent draws, so the parent draws the result just set.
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
		// Replacing the source and clearing the result makes the next initBitmap build a new
		// masked bitmap at the current size.
		sourceBitmap = bm;
		// The next draw masks the new picture.
		resultBitmap = null;
		invalidate();
	}

	/**
	 * Logs and delegates only; it does not clear sourceBitmap or resultBitmap, so once a mask
	 * exists initBitmap builds none for this drawable.
	 */
	public void setImageDrawable(Drawable drawable) {
		Logger.log(TAG, "setImageDrawable");
		super.setImageDrawable(drawable);
	}

	public void setImageIcon(Icon icon) {
		Logger.log(TAG, "setImageIcon");
		super.setImageIcon(icon);
	}

	public void setImageResource(int resId) {
		Logger.log(TAG, "setImageResource  resId=" + resId);
		super.setImageResource(resId);
	}

	public void setImageURI(Uri uri) {
		Logger.log(TAG, "setImageURI  uri=" + uri);
		super.setImageURI(uri);
	}



}
