/*
 * Turns raw sensor readings into hit events. Each reading is compared with a baseline vector, and
 * the distance is sent to an optional graph. While enabled, a distance above the threshold counts
 * as a hit and notifies the listener. After a hit, readings within the cooldown only refresh the
 * baseline, so one shake is not counted repeatedly.
 */
package com.brarotro.android.alarm;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;

import com.brarotro.android.logger.Logger;

public class Accelerometer implements SensorEventListener {
    private static final int AXIS = 3;
    private float sensability = 2;
    /**
     * Cooldown in nanoseconds, the unit of SensorEvent.timestamp; the default of 30 s is 30 * 10^9
     * ns.
     */
    private long timeSensability = 30 * 1000000000L;
    private int hitCount = 0;
    private boolean enable = false;
    private long lastHitTimestamp = 0;
    private float[] initialValues = null;
    private static Logger logger = Logger.getLogger();

    private AccelerometerListener mAccelerometerListener = null;
    private GraphView mGrapher;

    public void onSensorChanged(SensorEvent event) {
        float[] values = event.values;
        // The first reading after the baseline is cleared becomes the new baseline, so its diff is
        // 0.
        if (initialValues == null) {
            initialValues = values.clone();
        }
        float diff = abs(event.values, initialValues);
        if (mGrapher != null) {
            mGrapher.accelerometer(diff);
        }
        logger.verbose("diff="+diff);
        if (enable) {
            if (lastHitTimestamp > 0) {
                long between = event.timestamp - lastHitTimestamp;
                // Inside the cooldown the baseline follows each reading and no hit is counted;
                // e.g. with a 30 s cooldown, a reading 10 s after a hit only refreshes the
                // baseline.
                if (between < timeSensability) {
                    // collect negative hits value
                    initialValues = values.clone();
                    return;
                }
                lastHitTimestamp = 0;
                initialValues = null;
            }
            if (diff > sensability) {
                lastHitTimestamp = event.timestamp;
                initialValues = null;
                logger.debug("DIFF=" + diff);
                hitCount(++hitCount, diff);
            }
        }
    }

    private void hitCount(int hitCount, float diff) {
        HitEvent event = new HitEvent();
        event.setCount(hitCount);
        event.setDiff(diff);
        if (mAccelerometerListener != null) {
            mAccelerometerListener.hitPerformed(event);
        }
    }

    public int getHitCount() {
        return hitCount;
    }

    public void setAccelerometerListener(AccelerometerListener mAccelerometerListener) {
        this.mAccelerometerListener = mAccelerometerListener;
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    public void setEnabled(boolean haveToEnabled) {
        enable = haveToEnabled;
        initialValues = null;
        // Disabling goes through reset, which swaps the cleared baseline for a zero vector, so
        // while disabled diff is the length of the raw reading.
        if (!haveToEnabled) {
            reset();
        }
        logger.debug("accelerometer:" + enable);
    }

    public boolean isEnabled() {
        return enable;
    }

    public void setSensability(float sensability) {
        this.sensability = sensability;
        if (mGrapher != null) {
            mGrapher.setSensability(sensability);
        }
    }

    public void setAfterHitDisable(int afterHitDisableSeconds) {
        timeSensability = afterHitDisableSeconds * 1000000000L;
    }

    public void reset() {
        hitCount = 0;
        this.initialValues = new float[AXIS];
        lastHitTimestamp = 0;
        logger.debug("reset");
    }

    public void setGrapher(GraphView grapher) {
        mGrapher = grapher;
    }

    public GraphView getGrapher() {
        return mGrapher;
    }

    /**
     * Returns the Euclidean distance between the vectors, e.g. (3,4,0) against (0,0,0) gives 5; it
     * loops over one's length, so other must be at least as long.
     */
    public static float abs(float[] one, float[] other) {
        float dif = 0;
        for (int i = 0; i < one.length; i++) {
            float pow = one[i] - other[i];
            dif += pow * pow;
        }
        return (float) Math.sqrt(dif);
    }
}
