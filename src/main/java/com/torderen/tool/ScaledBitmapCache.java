/*
 * Maps a percent scale to one of levelCount slots, creates that slot's scaled bitmap on first
 * request and reuses it afterwards. The top slot returns the source itself. recycleAll frees only
 * the cached copies.
 */
package com.torderen.tool;

import android.graphics.Bitmap;

/**
 * Caches scaled copies of a bitmap, one per size level.
 */
public class ScaledBitmapCache
{
	private final int levelCount;
	private final Bitmap[] cache;
	private final Bitmap source;
	private final int sourceWidth, sourceHeight;
	private final int minSide; 
	
	public ScaledBitmapCache(final Bitmap source, final int levelCount) {
		if (source == null) throw new IllegalArgumentException();
		
		this.source = source;
		this.levelCount = levelCount;
		cache = new Bitmap[levelCount];
		
		sourceHeight = source.getHeight();
		sourceWidth = source.getWidth();
		
		minSide = Math.min(sourceHeight, sourceWidth);
		
	}
	
	/**
	 * Scale is a percent of the shorter side, clamped to 1..100. E.g. minSide 200, levelCount 10
	 * and scale 37 give newMinSide 74 and index 3, made at 74 px, so later requests landing in
	 * slot 3 get that size.
	 */
	public Bitmap getScaled(double scale) {
		if( scale < 1 ) scale = 1;
		if( scale > 100 ) scale = 100;
		int newMinSide = (int)(scale * (minSide/100.0));
		// Small sources or scales can truncate to 0, and a zero size is not a valid bitmap size.
		if( newMinSide == 0 ) {
			newMinSide = 1;
		}
		// NOTE: bitmap with same desired size will result in same index every time.
		final int index = (newMinSide * levelCount / minSide); 
		
		// Only scale 100 makes newMinSide equal minSide, giving index levelCount, so that case
		// alone returns the unscaled source.
		if( index == levelCount ) {
			// Special case  -- the full bitmap...
			return source;
		} else {
		
			if( cache[index] == null ) {
			
				int newWidth = sourceWidth;
				// The shorter side becomes newMinSide and the longer side keeps the ratio; e.g.
				// 400x200 at newMinSide 100 gives 200x100.
				if( newWidth <= sourceHeight ) {
					newWidth = newMinSide;
				} else {
					newWidth = (int)( ((double)newWidth*newMinSide)/sourceHeight );
				}
				int newHeight = sourceHeight;
				if( sourceHeight <= sourceWidth ) {
					newHeight = newMinSide;
		  		}  else {
		  			newHeight = (int)( ((double)newMinSide*newHeight)/sourceWidth );
		  		}
				
				cache[index] = Bitmap.createScaledBitmap(source, newWidth, newHeight, true);
			}
			return cache[index];
		}
	}
	
	/**
	 * Only cached copies are recycled; the source stays usable, and slots refill on the next
	 * getScaled.
	 */
	public void recycleAll() {
		for( int i = 0; i < cache.length; i++ ) {
			if( cache[i] != null  ) {
				cache[i].recycle();
				cache[i] = null;
			}
		}
	}
	
	public void precomputeAll() {
		for( int i = 1; i <= levelCount; i++ ) {
			getScaled(i);
		}
	}
}
