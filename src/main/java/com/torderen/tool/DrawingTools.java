/*
 * Static drawing helpers for an Android Canvas. They fill rectangles, draw bitmaps centered or
 * rotated, stroke paths, draw elevation shadows with GameResources paints, and scale bitmaps while
 * keeping their aspect ratio. Helper paints and a rotation matrix live in static fields and are
 * set up again on each call, so one call's settings remain until the next call. BitmapFrames holds
 * a set of bitmaps, each with its own Canvas, and a valid flag that gates drawing. BitmapClone
 * keeps one reusable copy of a source bitmap, which it paints back onto a canvas of the same size.
 */
package com.torderen.tool;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.Rect;

import com.torderen.tangram.GameResources;

public class DrawingTools
{
    /**
     * Anti-aliased paint exposed for callers; nothing in this class changes it after the static
     * block.
     */
    public final static Paint defaultPaint;
    /**
     * Shared by every fillRect call, which sets its color and fill style each time, so it holds
     * whatever the last call left.
     */
    private static Paint fillPaint;

    /**
     * Created on the first drawStrokedPath call. Its stroke width is fixed then from the baseScale
     * of that moment, so later baseScale changes are not applied.
     */
    private static Paint strokePaint;
    /**
     * Created lazily and shared by both rotation methods, each of which resets it before use.
     */
    private static Matrix rotationMatrix;

    private static Rect scratchRect = new Rect();
    private static Rect scratchRect2 = new Rect();

    static
    {
        defaultPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    }

    /**
     * Turns width and height into right and bottom edges: x 10 with width 5 covers 10 to 15.
     */
    public static void fillRect(Canvas canvas, int x, int y, int width, int height, int color)
    {
        fillPaint.setColor(color);
        fillPaint.setStyle(Paint.Style.FILL);
        canvas.drawRect(x, y, x + width, y + height, fillPaint);
    }

    /**
     * Holds an array of frame bitmaps, each with its own Canvas, so callers can redraw a frame in
     * place and then blit it. valid is true after construction, is cleared by clear and recycle,
     * and must be set back with setValid before drawFrame works again. currentIndex and dirty are
     * only stored for callers; no method here reads them.
     */
    public static class BitmapFrames
    {
        /**
         * The caller's array itself, so recycle nulls the caller's entries too.
         */
        private final Bitmap[] bitmaps;
        private final Canvas[] canvases;
        private final Rect[] bounds;
        /**
         * Sizes are kept as floats so drawFrameCentered halves them without integer truncation.
         */
        private final float[] widths;
        private final float[] heights;
        private final int frameCount;
        private boolean valid = false;
        private int currentIndex = 0;
        private boolean dirty = false;

        /**
         * Every entry must be non-null, since each is read for its size and wrapped in a Canvas.
         * An empty array gives zero frames and a set that is valid but has nothing to draw.
         */
        public BitmapFrames(final Bitmap[] _bitmaps)
        {
            frameCount = _bitmaps.length;
            bitmaps = _bitmaps;
            canvases = new Canvas[frameCount];
            bounds = new Rect[frameCount];
            widths = new float[frameCount];
            heights = new float[frameCount];

            for(int i=0; i < frameCount; i++)
            {
                canvases[i] = new Canvas(_bitmaps[i]);
                bounds[i] = new Rect(0,0,_bitmaps[i].getWidth(), _bitmaps[i].getHeight());
                widths[i] = _bitmaps[i].getWidth();
                heights[i] = _bitmaps[i].getHeight();
            }

            valid = true;
        }

        /**
         * Throws while the set is invalid; otherwise draws the frame with its top-left at x, y and
         * no paint. An index outside the array throws ArrayIndexOutOfBoundsException.
         */
        public void drawFrame(int ndx, Canvas _canvas, float x, float y)
        {
            if(!valid)
                throw new IllegalStateException("Bitmap is not valid");

            _canvas.drawBitmap(bitmaps[ndx], x, y, null);
        }

        /**
         * Shifts by half the frame size: a 100 by 60 frame drawn at 200, 200 gets its top-left at
         * 150, 170.
         */
        public void drawFrameCentered(int ndx, Canvas _canvas, float x, float y)
        {
            drawFrame(ndx, _canvas, x - widths[ndx] / 2, y - heights[ndx] / 2);
        }

        public Canvas getCanvas(int ndx)
        {
            return canvases[ndx];
        }

        public Bitmap getBitmap(int ndx)
        {
            return bitmaps[ndx];
        }

        public float getFrameWidth(int i)
        {
            return widths[i];
        }

        public float getFrameHeight(int i)
        {
            return heights[i];
        }

        public void setValid(boolean _valid)
        {
            valid = _valid;
        }

        public void setCurrentIndex(int _currentIndex)
        {
            currentIndex = _currentIndex;
        }

        public int getCurrentIndex()
        {
            return currentIndex;
        }

        public void setDirty(boolean _dirty)
        {
            dirty = _dirty;
        }
        public boolean isDirty()
        {
            return dirty;
        }

        /**
         * Erases every frame to transparent through its own canvas with CLEAR mode. The set stays
         * invalid until setValid(true), so callers redraw the frames first.
         */
        public void clear()
        {
            valid = false;

            for(int i=0; i < frameCount; i++)
            {
                canvases[i].drawColor(0, PorterDuff.Mode.CLEAR);
            }
        }

        public boolean isValid()
        {
            return valid;
        }

        /**
         * Recycles each bitmap, empties its slot and leaves valid false, so drawFrame throws
         * afterwards.
         */
        public void recycle()
        {
            for(int i=0; i < frameCount; i++)
            {
                // The null check lets recycle run twice, since the first call already nulls each
                // slot.
                if(bitmaps[i] != null)
                    bitmaps[i].recycle();

                bitmaps[i] = null;
            }
            valid = false;
        }
    }

    /**
     * Keeps one off-screen copy of a source bitmap to paint back later. cloned is only a flag for
     * callers: resetCloned clears it but keeps the bitmap, while release frees the bitmap as well.
     */
    public static class BitmapClone
    {
        private Bitmap bitmap = null;
        private boolean cloned = false;
        private Rect cloneRect = null;

        /**
         * The target is allocated on the first call with the source's size and config, and reused
         * after that. A later source is drawn unscaled into its top-left area at the later
         * source's own size, and cloneRect takes that size.
         */
        public void cloneFrom(Bitmap source)
        {
            if(bitmap == null)
                bitmap = Bitmap.createBitmap(source.getWidth(), source.getHeight(), source.getConfig());

            final Canvas canvas = new Canvas(bitmap);
            canvas.drawBitmap(source, null, new Rect(0,0,source.getWidth(), source.getHeight()), null);

            cloned = true;
            cloneRect = new Rect(0,0,source.getWidth(), source.getHeight());
        }

        /**
         * Needs a prior cloneFrom and a canvas exactly as large as the stored bitmap; the copy is
         * drawn into cloneRect.
         */
        public void drawClone(Canvas canvas)
        {
            if(bitmap == null)
                throw new IllegalStateException("cloneBitmap was never called");

            if(bitmap.getWidth() != canvas.getWidth() || bitmap.getHeight() != canvas.getHeight())
                throw new IllegalArgumentException("Bitmap has to be of the same size as bitmap provided to cloneBitmap() method!");

            canvas.drawBitmap(bitmap,null,cloneRect,null);
        }

        public void resetCloned()
        {
            cloned = false;
        }

        public boolean isCloned()
        {
            return cloned;
        }

        /**
         * Recycles the copy and resets the state, so the next cloneFrom allocates a new bitmap.
         */
        public void release()
        {
            if(bitmap != null)
                bitmap.recycle();

            bitmap = null;
            cloned = false;
        }
    }

    /**
     * Divides by 2.0f so odd sizes keep the half pixel: a 101-pixel-wide bitmap centered at x 50
     * starts at -0.5.
     */
    public static void drawBitmapCentered(Canvas canvas, Bitmap bitmap, float x, float y)
    {
        canvas.drawBitmap(bitmap, x-bitmap.getWidth()/2.0f, y-bitmap.getHeight()/2.0f, null);
    }
    public static void drawBitmapCentered(Canvas canvas, Bitmap bitmap, Vector2 position)
    {
        canvas.drawBitmap(bitmap, position.x - bitmap.getWidth()/2.0f, position.y - bitmap.getHeight()/2.0f, null);
    }

    /**
     * Same as the overload below, with no paint.
     */
    public static void drawBitmapRotated(Canvas canvas, Bitmap bitmap, Vector2 position, double angle)
    {
        drawBitmapRotated(canvas, bitmap, position, angle, null);
    }
    /**
     * angle is in sixteenths of a turn: angle 4 gives 4*360/16 = 90 degrees. postTranslate applies
     * after the rotation, so the pivot stays the bitmap's own center and that center then lands on
     * position.
     */
    public static void drawBitmapRotated(Canvas canvas, Bitmap bitmap, Vector2 position, double angle, Paint paint)
    {
        if(rotationMatrix==null)
            rotationMatrix = new Matrix();

        rotationMatrix.reset();
        rotationMatrix.setRotate((float)(angle*360/16),bitmap.getWidth()/2.0f,bitmap.getHeight()/2.0f);
        rotationMatrix.postTranslate(position.x - bitmap.getWidth()/2.0f, position.y - bitmap.getHeight()/2.0f);
        canvas.drawBitmap(bitmap, rotationMatrix, paint);
    }

    /**
     * Same steps as drawBitmapRotated, but takes x and y directly and an angle in radians: Math.PI
     * / 2 becomes 90 degrees.
     */
    public static void drawBitmapRotatedAt(Canvas canvas, Bitmap bitmap, float x, float y, double angle, Paint paint)
    {
        if(rotationMatrix==null)
            rotationMatrix = new Matrix();

        rotationMatrix.reset();
        rotationMatrix.setRotate((float)Math.toDegrees(angle),bitmap.getWidth()/2.0f,bitmap.getHeight()/2.0f);
        rotationMatrix.postTranslate(x -bitmap.getWidth()/2.0f, y - bitmap.getHeight()/2.0f);
        canvas.drawBitmap(bitmap, rotationMatrix, paint);
    }

    /**
     * Draws only the outline in the given color, at the width strokePaint was created with.
     */
    public static void drawStrokedPath(final Canvas canvas, final Path path, final int color)
    {
        if(strokePaint == null)
        {
            strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            strokePaint.setStyle(Paint.Style.STROKE);
            strokePaint.setStrokeWidth(1f * GameResources.getInstance().baseScale);
        }

        strokePaint.setColor(color);
        canvas.drawPath(path, strokePaint);
    }


    /**
     * Elevation levels, each mapped by drawShadow to one pair of shadow paints and one pair of
     * offsets in GameResources.
     */
    public enum Elevation
    {
        EVEL2dp, EVEL4dp, EVEL6dp, EVEL8dp, EVEL12dp, EVEL16dp, EVEL24dp
    }
    /**
     * Draws the outer shadow layer first and the inner layer over it, using the paints
     * GameResources holds for the chosen elevation. Example with outerOffset 6 and insetOffset 2:
     * the path moves by +6, then by -4 (now at +2), then by -2, ending back at 0.
     */
    public static void drawShadow(final Canvas canvas, Path path, Elevation elevation, boolean outer)
    {
        int outerOffset = 0;
        int insetOffset = 0;
        // Every Elevation value has a case here, so the default branch is reached only by a value
        // without one; a null elevation throws NullPointerException at the switch.
        switch(elevation)
        {

            case EVEL2dp:
                if(outer)
                {
                    outerOffset = GameResources.getInstance().shadowOffset0;
                    insetOffset = GameResources.getInstance().insetOffset0;
                }
                // The path is moved in place: down by outerOffset for the outer shadow, then by
                // insetOffset - outerOffset for the inner one, then back by -insetOffset, so the
                // caller gets it at its start position. With outer false both offsets stay 0 and
                // both layers draw at the path's own spot.
                path.offset(0, outerOffset);
                canvas.drawPath(path, GameResources.getInstance().shadowLayer0);
                path.offset(0, -outerOffset + insetOffset);
                canvas.drawPath(path, GameResources.getInstance().innerShadow0);
                path.offset(0, -insetOffset);
                break;

            case EVEL4dp:
                if(outer)
                {
                    outerOffset = GameResources.getInstance().shadowOffset1;
                    insetOffset = GameResources.getInstance().insetOffset1;
                }
                path.offset(0, outerOffset);
                canvas.drawPath(path, GameResources.getInstance().shadowLayer1);
                path.offset(0, -outerOffset + insetOffset);
                canvas.drawPath(path, GameResources.getInstance().innerShadow1);
                path.offset(0, -insetOffset);
                break;

            case EVEL6dp:
                if(outer)
                {
                    outerOffset = GameResources.getInstance().shadowOffsetMid12;
                    insetOffset = GameResources.getInstance().insetOffsetMid12;
                }
                path.offset(0, outerOffset);
                canvas.drawPath(path, GameResources.getInstance().shadowLayerMid12);
                path.offset(0, -outerOffset + insetOffset);
                canvas.drawPath(path, GameResources.getInstance().innerShadowMid12);
                path.offset(0, -insetOffset);
                break;

            case EVEL8dp:
                if(outer)
                {
                    outerOffset = GameResources.getInstance().shadowOffset2;
                    insetOffset = GameResources.getInstance().insetOffset2;
                }
                path.offset(0, outerOffset);
                canvas.drawPath(path, GameResources.getInstance().shadowLayer2);
                path.offset(0, -outerOffset + insetOffset);
                canvas.drawPath(path, GameResources.getInstance().innerShadow2);
                path.offset(0, -insetOffset);
                break;

            case EVEL12dp:
                if(outer)
                {
                    outerOffset = GameResources.getInstance().shadowOffsetMid23;
                    insetOffset = GameResources.getInstance().insetOffsetMid23;
                }
                path.offset(0, outerOffset);
                canvas.drawPath(path, GameResources.getInstance().shadowLayerMid23);
                path.offset(0, -outerOffset +insetOffset);
                canvas.drawPath(path, GameResources.getInstance().innerShadowMid23);
                path.offset(0, -insetOffset);
                break;

            case EVEL16dp:
                if(outer)
                {
                    outerOffset = GameResources.getInstance().shadowOffset3;
                    insetOffset = GameResources.getInstance().insetOffset3;
                }
                path.offset(0, outerOffset);
                canvas.drawPath(path, GameResources.getInstance().shadowLayer3);
                path.offset(0, -outerOffset + insetOffset);
                canvas.drawPath(path, GameResources.getInstance().innerShadow3);
                path.offset(0, -insetOffset);
                break;

            case EVEL24dp:
                if(outer)
                {
                    outerOffset = GameResources.getInstance().shadowOffset4;
                    insetOffset = GameResources.getInstance().insetOffset4;
                }
                path.offset(0, outerOffset);
                canvas.drawPath(path, GameResources.getInstance().shadowLayer4);
                path.offset(0, -outerOffset + insetOffset);
                canvas.drawPath(path, GameResources.getInstance().innerShadow4);
                path.offset(0, -insetOffset);
                break;

            default:
                throw new IllegalArgumentException("Provided Elevation not supported!");

        }
    }

    /**
     * Fits the longer side to scale and keeps the aspect ratio: a 200 by 100 bitmap with scale 50
     * gives height 100*50/200 = 25, so 50 by 25.
     */
    public static Bitmap scaleBitmap(Bitmap bitmap, int scale)
    {
        final int w = bitmap.getWidth();
        final int h = bitmap.getHeight();
        int targetWidth;
        int targetHeight;

        if(w < h)
        {
            targetWidth = (int)(w * ((double)scale) / h);
            targetHeight = scale;
        }
        else
        {
            targetHeight = (int)(h * ((double)scale) / w);
            targetWidth = scale;
        }

        // Clamps so a very thin image still yields a valid size: 1000 by 1 with scale 100 gives a
        // height of 0, which is raised to 1.
        if(targetWidth < 1)
            targetWidth = 1;

        if(targetHeight < 1)
            targetHeight = 1;

        // If the longer target side equals the source's size, it is made one pixel smaller: 50 by
        // 25 at scale 50 becomes 49 by 25. When the width is not larger, only the height is
        // compared, so a 64 by 64 source at scale 64 becomes 64 by 63.
        if (((targetWidth > targetHeight) && (targetWidth == bitmap.getWidth())))
        {
            targetWidth --;
        } else if(targetHeight == bitmap.getHeight())
        {
            targetHeight --;
        }

        return Bitmap.createScaledBitmap(bitmap, targetWidth, targetHeight, true);
    }

    /**
     * Covers the canvas from 0, 0 to its full width and height with the given paint.
     */
    public static void fillCanvas(Canvas c, Paint paint)
    {
        c.drawRect(0, 0, c.getWidth(), c.getHeight(), paint);
    }
}
