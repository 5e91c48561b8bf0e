/*
 * Turns accelerometer and magnetometer readings into a compass heading for a display turned by a
 * Surface rotation. Each event stores the latest vector of its sensor, and once both sensors have
 * reported, the two vectors give a rotation matrix. That matrix is remapped for the display
 * rotation and read as an azimuth. The heading and the face-down flag are volatile, so a thread
 * other than the sensor thread sees their latest values.
 */
package com.torderen.tool.sensor;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.view.Surface;

/**
 * Compass heading from the accelerometer and the magnetometer, for a display turned by the given
 * Surface rotation.
 */
public class CompassSensor implements SensorEventListener {
  private final int rotation;
  private final float[] gravity = new float[3];
  private final float[] geomagnetic = new float[3];
  private boolean hasGravity, hasGeomagnetic;
  private volatile float angle = 0;
  private volatile boolean inverted = false;

  public CompassSensor(int rotation) {
    this.rotation = rotation;
  }

  /** The heading in radians: 0 when the top of the screen points north. */
  public float getAngle() { return angle; }

  /** Whether the screen faces the ground, which mirrors the heading. */
  public boolean isInverted() { return inverted; }

  @Override
  public void onSensorChanged(SensorEvent event) {
    if(event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
      System.arraycopy(event.values, 0, gravity, 0, 3);
      hasGravity = true;
      // A negative z of the acceleration means the screen faces the ground.
      inverted = gravity[2] < 0;
    } else if(event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
      System.arraycopy(event.values, 0, geomagnetic, 0, 3);
      hasGeomagnetic = true;
    }
    if(!hasGravity || !hasGeomagnetic)
      return;
    float[] r = new float[9];
    // getRotationMatrix returns false when the two vectors give no matrix, and the previous angle
    // is then kept.
    if(!SensorManager.getRotationMatrix(r, null, gravity, geomagnetic))
      return;
    float[] remapped = new float[9];
    switch(rotation) {
      case Surface.ROTATION_90:
        SensorManager.remapCoordinateSystem(r, SensorManager.AXIS_Y, SensorManager.AXIS_MINUS_X, remapped);
        break;
      case Surface.ROTATION_180:
        SensorManager.remapCoordinateSystem(r, SensorManager.AXIS_MINUS_X, SensorManager.AXIS_MINUS_Y, remapped);
        break;
      case Surface.ROTATION_270:
        SensorManager.remapCoordinateSystem(r, SensorManager.AXIS_MINUS_Y, SensorManager.AXIS_X, remapped);
        break;
      default:
        // ROTATION_0, and any value not matched above, uses the matrix unchanged.
        remapped = r;
    }
    float[] orientation = new float[3];
    SensorManager.getOrientation(remapped, orientation);
    // Element 0 of getOrientation is the azimuth in radians, from -π to π.
    angle = orientation[0];
  }

  @Override
  public void onAccuracyChanged(Sensor sensor, int accuracy) { }
}
