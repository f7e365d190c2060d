/*
 * Callback through which the accelerometer reports each detected hit.
 */
package com.brarotro.android.alarm;

public interface AccelerometerListener {
    void hitPerformed(HitEvent event);
}
