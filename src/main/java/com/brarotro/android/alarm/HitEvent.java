/*
 * Carries a hit's running count and the distance value that triggered it.
 */
package com.brarotro.android.alarm;

public class HitEvent {
    private int count;
    private float diff;

    public void setCount(int count) {
        this.count = count;
    }

    public int getCount() {
        return count;
    }

    public void setDiff(float diff) {
        this.diff = diff;
    }

    public float getDiff() {
        return diff;
    }
}
