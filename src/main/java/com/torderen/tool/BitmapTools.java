/*
 * Builds text Paints, decodes drawable resources into bitmaps scaled to a target side or to the
 * screen, and wraps sound playback. Decoding goes through decodeSampledBitmap, which reads only
 * the bounds, picks a power-of-two sample size with calculateInSampleSize, then decodes, doubling
 * the sample size on memory errors. The loaders then scale the result exactly and recycle
 * intermediate bitmaps unless createScaledBitmap returned the same object. SoundPlayer holds
 * either a SoundPool clip or a looping MediaPlayer, depending on which constructor built it.
 */
package com.torderen.tool;

import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.media.SoundPool;

public class BitmapTools
{
	/**
	 * Multiplies the text size by scale before building the Paint, e.g. scale 2 and size 12 give
	 * 24 px text.
	 */
	public static Paint createScaledPaint(float scale, float textSize, Paint.Align align, int color, Typeface typeFace ) {
		return BitmapTools.createPaint( scale*textSize, align, color, typeFace );
	}
	
	public static Paint createPaint(float textSize, Paint.Align align, int color, Typeface typeFace ) {
		Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
		p.setStyle(Paint.Style.FILL);
		p.setColor(color);
		p.setTypeface(typeFace);
		p.setTextAlign(align);
		p.setTextSize(textSize);
		return p;
	}
	
	/**
	 * Uses DP scaling with a load scale of 1, the only load scale loadBitmapScaled accepts when DP
	 * scaling is on.
	 */
	public static Bitmap loadBitmap(Resources res, int id, float scale, int side, boolean fixWidth) {
		return loadBitmapScaled(res, id, scale, side, fixWidth, true, 1.0f);
	}
	
	/**
	 * fixWidth chooses which side becomes targetSize; the other side keeps the decoded image's
	 * aspect ratio.
	 */
	public static Bitmap loadBitmapScaled(Resources res, int id, float scale, int side, boolean fixWidth, boolean useDPscaling, float resourceLoadScale) {
		if( useDPscaling && resourceLoadScale != 1.0f ) {
			throw new IllegalStateException("You either want to scale with DP or to match screen size - never both!");
		}
		// Example: side 50, DP scale 2.0 and load scale 1.0 give a target side of 100 px.
		// The int cast truncates, so a result below 1 becomes 0.
		final int targetSize = (int)(side * (useDPscaling ? scale : 1) * resourceLoadScale);
		Bitmap loaded = null;
		if( fixWidth ) {
			// A required size of 1 on the free side lets the sample size depend almost only on the
			// fixed side.
			loaded = decodeSampledBitmap(res, id, targetSize, 1);
		}
		else {
			loaded = decodeSampledBitmap(res, id, 1, targetSize);
		}
	    int w = targetSize;
		int h = targetSize;
		
		if( fixWidth ) {
			// Integer math truncates; e.g. a decoded 200x300 image with fixWidth and targetSize
			// 100 gives h = 300*100/200 = 150.
			h = (loaded.getHeight() * targetSize)/ loaded.getWidth();
		} else {
			w = (loaded.getWidth() * targetSize) / loaded.getHeight();
		}
		Bitmap scaled = Bitmap.createScaledBitmap(loaded, w, h, true);
		// createScaledBitmap can return the same bitmap when the size already matches; recycling
		// it then would free the result.
		if( loaded != scaled ) {
			loaded.recycle();
		}
		return scaled;
	}

	

	/**
	 * Accepts only images whose height/width ratio is within 1% of srcRatio. It scales the image
	 * so its inner 2:3 area fits the screen, then crops or pads it to at most the screen size.
	 */
	public static Bitmap loadFullscreenBitmap(Resources res, int id)
	{
		final double ratio = (double)ScreenTools.screenHeight / ScreenTools.screenWidth;
		double size = ScreenTools.screenWidth;
		// Screens wider than 2:3 take size from the height, so 1.5*size equals the screen height;
		// e.g. a 1080x1440 screen (ratio 1.333) gives size 960.
		if( ratio < 1.5d ) {
			size = ScreenTools.screenHeight / 1.5d;
		}
		final double srcRatio = 1.5182222506666667; 
		
		final double optimalXMargin = 0.08594d;
		final double optimalYMargin = 0.13956333d;
		
		// The margins are the extra border around the 2:3 area, as fractions of its width.
		double xMargin = optimalXMargin * size;
		double yMargin = optimalYMargin * size;
		
		Bitmap loaded = decodeSampledBitmap(res, id, (int)Math.ceil(size + 2*xMargin), (int)Math.ceil(1.5d*size + 2*yMargin));
		final double loadedRatio = (double)loaded.getHeight() / loaded.getWidth(); 
		final double err = 0.01d;
		if( loadedRatio <= srcRatio*(1+err) && loadedRatio >= srcRatio*(1-err) ) {
			Bitmap scaled = Bitmap.createScaledBitmap(loaded, (int)Math.ceil(size + 2*xMargin), (int)Math.ceil(1.5d*size + 2*yMargin), true);
			if( loaded != scaled ) {
				loaded.recycle();
			}
			// On a taller screen part of the y margin becomes visible, so less is cut; e.g. ratio
			// 1.7 shows 0.1*size extra on each side.
			if( ratio > 1.5d ) { // cut on the Y axis
				double yDrawnRatio = ((ratio - 1.5d)/2.0d);
				double yMarginDrawn = size * yDrawnRatio;
				yMargin = yMargin - yMarginDrawn;
			} else { // cut on the x axis
				// Example: ratio 1.333 gives (1.5-1.333)/(2*1.333) ≈ 0.0625 of size shown on each
				// side.
				double xDrawnRatio = ((1.5d - ratio)/(2.0d*ratio));
				double xMarginDrawn = size * xDrawnRatio;
				xMargin = xMargin - xMarginDrawn;
			}

			Bitmap niceBitmap;
			// A negative margin means the screen shows more than the image holds, so the image is
			// centered on a black canvas instead of being cropped.
			if( xMargin >= 0 && yMargin >= 0 ) {
				niceBitmap = Bitmap.createBitmap(scaled, (int)(xMargin), (int)(yMargin), Math.min((int)Math.ceil(scaled.getWidth()-2*xMargin), ScreenTools.screenWidth), Math.min((int)Math.ceil(scaled.getHeight()-2*yMargin), ScreenTools.screenHeight));
			} else {
				niceBitmap = Bitmap.createBitmap(Math.min((int)Math.ceil(scaled.getWidth()-2*xMargin), ScreenTools.screenWidth), Math.min((int)Math.ceil(scaled.getHeight()-2*yMargin), ScreenTools.screenHeight), scaled.getConfig());
				// fill the background with black, then draw the image centered
				Canvas c = new Canvas(niceBitmap);
				Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
				p.setColor(0xFF000000);
				DrawingTools.fillCanvas(c, p);
				DrawingTools.drawBitmapCentered(c, scaled, c.getWidth()/2.0f, c.getHeight()/2.0f );
			}
			// createBitmap can return its source when the crop covers all of it, and that bitmap
			// must not be recycled.
			if( niceBitmap != scaled ) {
				scaled.recycle();
			}
			return niceBitmap;
		} else {
			throw new IllegalArgumentException("Image ration should be: " + srcRatio);
		}
	}
	
	/**
	 * Loops until a non-null bitmap decodes. A null result or an OutOfMemoryError doubles
	 * inSampleSize. A null with inSampleSize above 4 throws NullPointerException, and an
	 * IllegalArgumentException is rethrown once inSampleSize exceeds 8.
	 */
	public static Bitmap decodeSampledBitmap(Resources res, int resId, int reqWidth, int reqHeight) 
	{
	    // First decode with inJustDecodeBounds=true to check dimensions
		BitmapFactory.Options options = new BitmapFactory.Options();
	    options.inJustDecodeBounds = true;
	    // With inJustDecodeBounds set, only outWidth and outHeight are filled and no pixels are
	    // allocated.
	    BitmapFactory.decodeResource(res, resId, options);

	    // Calculate inSampleSize
	    options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);

	    // Decode bitmap with inSampleSize set
	    options.inJustDecodeBounds = false;
	    
	    // On failure, retry with a doubled sample size
	    Bitmap bitmap = null;
	    boolean done = false;
	    while(!done) {
		    try {
		    	bitmap = BitmapFactory.decodeResource(res, resId, options);
		    	if( bitmap == null ) { // a null result is treated like an out of memory error
		    		if( options.inSampleSize > 4 ) {
		    			throw new NullPointerException("Loaded bitmap (" + resId + ") is null after retrying a few times, and OOM wasn't thrown.");
		    		} else {
		    			throw new OutOfMemoryError();
		    	    }
		    	}
		    	done = true;
		    } catch (OutOfMemoryError e) {
		    	System.gc();
	    		// Raises a sample size below 1 to 1 so that doubling actually grows it.
	    		if( options.inSampleSize < 1 ) {  
			    		options.inSampleSize = 1;
			    }
			    options.inSampleSize = options.inSampleSize * 2;
		    } catch( IllegalArgumentException e ) {
		    	if( options.inSampleSize > 8 ) {
		    		throw e;
		    	}
		    	else {
		    		System.gc();
		    		if( options.inSampleSize < 1 ) {  
			    		options.inSampleSize = 1;
			    	}
			    	options.inSampleSize = options.inSampleSize * 2;
		    	}
		    } 
	    }
	    return bitmap;
	}

	/**
	 * Example: a 1000x800 image with a 200x200 request has halves 500 and 400; at 1 both exceed
	 * 200, so it becomes 2; at 2, 400/2 = 200 is not above 200, so 2 is returned, decoding
	 * 500x400.
	 */
	public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) 
	{
	    // Raw height and width of image
	    final int height = options.outHeight;
	    final int width = options.outWidth;
	    int inSampleSize = 1;

	    // An image no larger than the request on both sides keeps sample size 1.
	    if (height > reqHeight || width > reqWidth) {

	        final int halfHeight = height / 2;
	        final int halfWidth = width / 2;

	        // Calculate the largest inSampleSize value that is a power of 2 and keeps both
	        // half height and half width larger than the requested height and width.
	        while ((halfHeight / inSampleSize) > reqHeight
	                && (halfWidth / inSampleSize) > reqWidth) {
	            inSampleSize *= 2;
	        }
	    }

	    return inSampleSize;
	}
	
	/**
	 * The backend not chosen by the constructor stays null, so play only acts for a SoundPool clip
	 * and updateMusic only for a MediaPlayer.
	 */
	public static class SoundPlayer
	{
		private int soundId;
		private final MediaPlayer mediaPlayer;
		private final SoundPool soundPool;
		private float volume;
		private boolean started;

		public SoundPlayer(final AssetManager assets, final String path, final SoundPool soundpool, final float volume) {
			boolean ok = false;
			try {
				final AssetFileDescriptor afd = assets.openFd(path);
				soundId = soundpool.load(afd, 0);
				afd.close();
				ok = true;
			} catch (final Exception e) {
				ok = false;
			}

			// If loading failed, soundPool stays null and play does nothing.
			soundPool = ok ? soundpool : null;

			this.volume = volume;
			mediaPlayer = null;
		}

		public SoundPlayer(final AssetManager manager, final String path, final float volume) {
			boolean ok = false;
			MediaPlayer mediaPlayer = null;
			try {
				final AssetFileDescriptor afd = manager.openFd(path);
				mediaPlayer = new MediaPlayer();
				mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
				afd.close();
				mediaPlayer.prepare();
				ok = true;
			} catch (final Exception e) {
				ok = false;
				if (mediaPlayer != null) {
					// Releases a partly set-up player; the field is then left null, so updateMusic
					// does nothing.
					mediaPlayer.release();
				}
			}
			this.mediaPlayer = ok ? mediaPlayer : null;
			this.volume = volume;
			this.soundPool = null;
			soundId = -1;

			if (this.mediaPlayer != null) {
				this.mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
					@Override
					public void onPrepared(final MediaPlayer player) {
					}
				});

				this.mediaPlayer.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
					@Override
					public void onSeekComplete(final MediaPlayer player) {
					}
				});
			}
		}

		/**
		 * Plays at the stored volume on both channels, with priority 0, no loop and normal rate.
		 */
		public synchronized void play(final boolean play) {
			if ((soundPool != null) && play) {
				soundPool.play(soundId, volume, volume, 0, 0, 1);
			}
		}

		/**
		 * Pauses the music when the app is inactive or sound is off; otherwise it sets the volume
		 * and starts looping playback once. started records whether start has run since the last
		 * pause.
		 */
		public synchronized void updateMusic(final boolean appActive, final boolean soundOn, final float newVolume) {
			if (mediaPlayer != null) {
				// Checked only when a player exists; a volume outside [0,1] throws.
				if (newVolume < 0 || newVolume > 1) {
					throw new IllegalArgumentException("Volume has to be [0,1]");
				}
				if (!soundOn || !appActive) {
					if (mediaPlayer.isPlaying()) {
						mediaPlayer.pause();
					}
					started = false;
				}
				else if (appActive && soundOn) {
					// The volume is squared, e.g. 0.5 becomes 0.25.
					mediaPlayer.setVolume(newVolume * newVolume, newVolume * newVolume);
					if (started == false) {
						mediaPlayer.setLooping(true);
						mediaPlayer.start();
						started = true;
					}
				}
			}
		}
	}
}
