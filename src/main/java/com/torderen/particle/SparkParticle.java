package com.torderen.particle;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import com.torderen.GameContext.Callback;
import com.torderen.tool.AnimationQueue;
import com.torderen.tool.ScaledBitmapCache;
import com.torderen.tool.Vector2;

/**
 * A star of the win sequence: it flies out from the origin in a random direction, slows down,
 * shrinks and fades out.
 */
public class SparkParticle implements AnimationQueue.Animation {
  private final ScaledBitmapCache stars;
  private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
  private final float lifetime;
  private final float startSize;
  private float x, y, vx, vy;
  private float age = 0;

  /** large: the stars fly farther, for large screens. */
  public SparkParticle(float baseScale, Vector2 origin, ScaledBitmapCache stars, boolean large) {
    this.stars = stars;
    x = origin.x;
    y = origin.y;
    double direction = Math.random() * Math.PI * 2;
    // 150 to 400 pixels per second before scaling; large stars get 1.5 times that, 225 to 600.
    float speed = (float) (150 + Math.random() * 250) * baseScale * (large ? 1.5f : 1f);
    vx = (float) Math.cos(direction) * speed;
    vy = (float) Math.sin(direction) * speed;
    // Each star lives 0.8 to 1.6 seconds and starts 40 to 100 in size.
    lifetime = (float) (0.8 + Math.random() * 0.8);
    startSize = (float) (40 + Math.random() * 60);
  }

  /** seconds: the time since the last frame. */
  @Override
  public void update(float seconds, Canvas g) {
    age += seconds;
    x += vx * seconds;
    y += vy * seconds;
    // Air drag: the speed halves about every 0.35 s.
    float drag = (float) Math.pow(0.14, seconds);
    vx *= drag;
    vy *= drag;
    // Goes from 1 to 0 over the lifetime; clamped so size and alpha never go negative.
    float left = Math.max(0, 1 - age / lifetime);
    Bitmap star = stars.getScaled(startSize * left);
    paint.setAlpha((int) (255 * left));
    // Drawn around its centre, since the scaled star shrinks each frame.
    g.drawBitmap(star, x - star.getWidth() / 2f, y - star.getHeight() / 2f, paint);
  }

  @Override
  public boolean isFinished() { return age >= lifetime; }

  @Override
  public Callback getCallback() { return null; }
}
