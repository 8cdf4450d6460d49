/*
 * Holds one process-wide map from effect id to Bitmap, plus a single background bitmap. Access to
 * the map is synchronized on the map, while the background field is set and read without a lock.
 */
package com.syrorel.alauncher.model;

import android.graphics.Bitmap;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class BitmapCache {
	
	private Bitmap background;
	private static BitmapCache instance;
	private Map<Integer,Bitmap> bitmaps = new HashMap<Integer, Bitmap>();;
	
	public static synchronized BitmapCache getInstance(){
		if (instance == null){
			instance = new BitmapCache();
		}
		return instance;
	}
	
	public Bitmap getBitmap(int effect_id){
		Bitmap bitmap = null;
		synchronized (bitmaps) {
			bitmap = bitmaps.get(effect_id);
		}
		return bitmap;
	}
	
	/**
	 * Null bitmaps are ignored, so a null from getBitmap always means there is no entry.
	 */
	public void putBitmap(int effect_id,Bitmap bitmap){
		synchronized (bitmaps) {
			if (bitmap != null){
				bitmaps.put(effect_id, bitmap);
			}
		}
	}
	
	public void setBackground(Bitmap bitmap){
		background = bitmap;
	}
	
	public Bitmap getBackground(){
		return background;
	}
	
	public void clearBackground(){
		background = null;
	}
	
	/**
	 * Recycles every cached bitmap and empties the map, so bitmaps handed out earlier can no
	 * longer be drawn. The background is left as it is.
	 */
	public void recycleAll(){
		synchronized (bitmaps) {
			Iterator<Bitmap> itr = bitmaps.values().iterator();
			while (itr.hasNext()) {
				Bitmap bitmap = itr.next();
				if (bitmap != null){
					if (!bitmap.isRecycled()){
						bitmap.recycle();
					}
				}
			}
			bitmaps.clear();
		}
	}

}
