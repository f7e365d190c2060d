/*
 * Holds the shared preferences file name for the alarm package.
 */
package com.brarotro.android.alarm;

public interface Constants {
    String PREFERENCE_NAME = "com.brarotro.android.alarm";
}
