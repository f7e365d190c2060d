/*
 * Tests the alarm's core rules with Robolectric by calling Accelerometer, SMSSender, SirenaService
 * and Player directly rather than through the screens. Sensor readings are built by hand with
 * chosen z values and whole-second timestamps, so hit counting can be traced one reading at a
 * time. Player's static fields are changed and then reset in a finally block, because values left
 * in them would carry into later tests in the same runner.
 */
package com.brarotro.android.alarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.telephony.SmsManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;

/** The rules that the jobs rest on: hit counting, the SMS guards, the barking time and auto-stop. */
@RunWith(RobolectricTestRunner.class)
public class AlarmRulesTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Builds an accelerometer event that has only a z value. The second is scaled to nanoseconds,
     * the unit of SensorEvent timestamps, so second 35 becomes 35,000,000,000.
     */
    private static SensorEvent reading(float z, long second) {
        return SensorEventBuilder.newBuilder().setSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER))
                .setValues(new float[] {0, 0, z}).setTimestamp(second * 1000000000L).build();
    }

    /**
     * Runs every task queued on the paused main looper, so work posted there happens before the
     * next assertion.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void accelerometerCountsHitsOnlyWhenEnabledAgainstAFreshReferenceAfterTheQuietPeriod() {
        Accelerometer accelerometer = new Accelerometer();
        accelerometer.onSensorChanged(reading(9.8f, 1));
        accelerometer.onSensorChanged(reading(30f, 2));
        assertEquals(0, accelerometer.getHitCount());

        accelerometer.setEnabled(true);
        // The first reading after enabling is the reference, however far from the last one.
        accelerometer.onSensorChanged(reading(9.8f, 3));
        // With 9.8 as the reference, a reading of 11 is expected not to count and a reading of 20
        // to count once.
        accelerometer.onSensorChanged(reading(11f, 4));
        assertEquals(0, accelerometer.getHitCount());
        accelerometer.onSensorChanged(reading(20f, 5));
        assertEquals(1, accelerometer.getHitCount());
        // 30 s later the quiet period is over: that reading becomes the new reference.
        accelerometer.onSensorChanged(reading(9.8f, 35));
        // This reading equals the new reference of 9.8, so it adds no hit. The reading of 20 at
        // second 37 then gives the second hit.
        accelerometer.onSensorChanged(reading(9.8f, 36));
        assertEquals(1, accelerometer.getHitCount());
        accelerometer.onSensorChanged(reading(20f, 37));
        assertEquals(2, accelerometer.getHitCount());

        accelerometer.setEnabled(false);
        assertEquals(0, accelerometer.getHitCount());
    }

    @Test
    public void smsIsNotSentWhenOffWithoutNumberOrTextOrWithoutThePermission() {
        SMSSender sender = new SMSSender(context);
        // Makes three sends, each missing one condition: SMS still off (setTurnOn has not been
        // called yet), then an empty number, then an empty message.
        sender.setPhoneNumber("5550100");
        sender.setMessage("The dog barks");
        sender.startSend();
        sender.setTurnOn(true);
        sender.setPhoneNumber("");
        sender.startSend();
        sender.setPhoneNumber("5550100");
        sender.setMessage("");
        sender.startSend();
        idle();
        assertNull(shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams());

        // SEND_SMS is not granted here, so the service keeps SMS off.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("sms_protection", true)
                .putString("sms_phone", "5550100").putString("sms_text", "The dog barks").commit();
        // The service is created after the commit, so SMS protection, the number and the text are
        // already set. Only the missing SEND_SMS grant is left to block the text.
        SirenaService service = Robolectric.buildService(SirenaService.class).create().get();
        service.setEnabled(true);
        service.getAccelerometer().onSensorChanged(reading(9.8f, 1));
        service.getAccelerometer().onSensorChanged(reading(20f, 2));
        idle();
        assertEquals(1, service.getAccelerometer().getHitCount());
        assertNull(shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams());
    }

    @Test
    public void barkingSecondsFallBackTo100WhenNotANumber() {
        // Creating the service is the only step before the commits. Each later commit is expected
        // to update Player.AUTO_STOP_SECONDS by itself, and a value that does not parse as a
        // number is expected to give 100.
        Robolectric.buildService(SirenaService.class).create();
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("barking_seconds", "30").commit();
        assertEquals(30, Player.AUTO_STOP_SECONDS);
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("barking_seconds", "abc").commit();
        assertEquals(100, Player.AUTO_STOP_SECONDS);
    }

    @Test
    public void playerStopsByItselfOnlyWithAutoStop() throws Exception {
        Sounds sounds = new Sounds();
        Player.init(context, R.raw.small_angry_dog);
        // With zero seconds of barking, AUTO_STOP on is expected to reach END right away. With
        // AUTO_STOP off, the same zero must leave the sound playing even after 300 ms.
        Player.AUTO_STOP_SECONDS = 0;
        try {
            Player.AUTO_STOP = true;
            Player.play();
            assertTrue(sounds.reaches(R.raw.small_angry_dog, ShadowMediaPlayer.State.END));

            Player.AUTO_STOP = false;
            Player.play();
            assertTrue(sounds.reaches(R.raw.small_angry_dog, ShadowMediaPlayer.State.STARTED));
            Thread.sleep(300);
            assertTrue(sounds.reaches(R.raw.small_angry_dog, ShadowMediaPlayer.State.STARTED));
        } finally {
            // Puts the statics back to AUTO_STOP off and 100 seconds, the values the other tests
            // rely on.
            Player.stop();
            Player.AUTO_STOP = false;
            Player.AUTO_STOP_SECONDS = 100;
        }
    }
}
