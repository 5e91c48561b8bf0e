package com.torderen.particle;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import com.torderen.GameContext.Callback;
import com.torderen.tool.AnimationQueue;
import com.torderen.tool.ScaledBitmapCache;
import com.torderen.tool.Vector2;

/**
 * A sprite that turns in place while it grows from minSize to maxSize percent and back, fading in
 * and out, for lifetimeMs. With a size cache the sprite is taken from it at each size; otherwise
 * the given sprite is scaled. Its callback runs once it is finished.
 */
public class SpinningSpriteParticle implements AnimationQueue.Animation {
  private final Vector2 position;
  private final float minSize, maxSize, lifetimeMs, maxAlpha, spinSpeed;
  private final ScaledBitmapCache sizes;
  private final Bitmap sprite;
  private final Callback callback;
  private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
  private float ageMs = 0;

  /**
   * baseScale: the screen scale, which the sprites already carry; maxAlpha: 0 to 1; spinSpeed:
   * radians per second.
   */
  public SpinningSpriteParticle(float baseScale, Vector2 position, float minSize, float maxSize, float lifetimeMs,
                                float maxAlpha, float spinSpeed, ScaledBitmapCache sizes, Bitmap sprite, Callback callback) {
    this.position = position;
    this.minSize = minSize;
    this.maxSize = maxSize;
    this.lifetimeMs = lifetimeMs;
    this.maxAlpha = maxAlpha;
    this.spinSpeed = spinSpeed;
    this.sizes = sizes;
    this.sprite = sprite;
    this.callback = callback;
  }

  /** seconds: the time since the last frame. */
  @Override
  public void update(float seconds, Canvas g) {
    ageMs += seconds * 1000;
    // Half a sine over the lifetime: 0 at the start, 1 halfway, 0 at the end; past the end it
    // stays at 0.
    float wave = (float) Math.sin(Math.PI * Math.min(1, ageMs / lifetimeMs));
    // With minSize 50 and maxSize 150 the sprite is at 150 halfway through its lifetime.
    float size = minSize + (maxSize - minSize) * wave;
    Bitmap b = sizes != null ? sizes.getScaled(size) : sprite;
    // Without a cache the size is a percentage of the sprite: size 150 draws it at 1.5 times.
    float scale = sizes != null ? 1 : size / 100;
    // With maxAlpha 0.5 the alpha peaks at 127.
    paint.setAlpha((int) (255 * maxAlpha * wave));
    // Save and restore keep the move, turn and scale from reaching later drawing on the canvas.
    g.save();
    g.translate(position.x, position.y);
    // Radians to degrees for Canvas.rotate: spinSpeed 3.14 turns the sprite half a turn each
    // second.
    g.rotate((float) Math.toDegrees(spinSpeed * ageMs / 1000));
    g.scale(scale, scale);
    g.drawBitmap(b, -b.getWidth() / 2f, -b.getHeight() / 2f, paint);
    g.restore();
  }

  @Override
  public boolean isFinished() { return ageMs >= lifetimeMs; }

  @Override
  public Callback getCallback() { return callback; }
}
