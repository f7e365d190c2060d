/*
 * Declares the package's C2D_MESSAGE permission name as a constant.
 */
package com.brarotro.android.alarm;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.brarotro.android.alarm.permission.C2D_MESSAGE";
    }
}
