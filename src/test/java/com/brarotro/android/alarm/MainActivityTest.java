/*
 * Runs the app end to end under Robolectric. AppHost grants permissions, adds an accelerometer,
 * creates SirenaService and launches the launcher activity, and each test then acts on
 * MainActivity's views, menu and lifecycle. Time moves only when the test idles the paused main
 * looper, so the arming countdown is stepped in whole seconds. Sensor events travel through the
 * shadow SensorManager to the service's accelerometer. Assertions read the status text and image,
 * the accelerometer, the wake lock, notifications, toasts, started or stopped intents, sent SMS
 * and MediaPlayer states through Sounds.
 */
package com.brarotro.android.alarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceManager;
import android.telephony.SmsManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** Each job of the main screen, through the real activities and the service as the start binds it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityTest {
    private Application app;
    private Sounds sounds;
    /**
     * Kept so a test can drive the activity's lifecycle (pause, stop, restart, resume) after
     * start.
     */
    private ActivityController<? extends Activity> controller;
    private MainActivity activity;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        sounds = new Sounds();
        // Animations would otherwise move the clock past the whole countdown at the first idle.
        ValueAnimator.setDurationScale(0f);
    }

    @After
    public void tearDown() {
        // The animator scale is global and static, so it would otherwise stay at zero for later
        // tests in the same process.
        ValueAnimator.setDurationScale(1f);
    }

    private void start() throws Exception {
        controller = AppHost.start();
        activity = (MainActivity) controller.get();
    }

    /**
     * Advances the main looper's clock by the given seconds and runs whatever falls due. With 0 it
     * runs only tasks that are already due.
     */
    private void idle(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    private String status() {
        return ((TextView) activity.findViewById(R.id.status_text_view)).getText().toString();
    }

    private void pressGuard() {
        activity.findViewById(R.id.guard_button).performClick();
        idle(0);
    }

    /**
     * Eight seconds covers the countdown. As the arming test shows, the status reads 6 one second
     * after the press, and guarding has begun by second 8.
     */
    private void arm() {
        pressGuard();
        idle(8);
    }

    /**
     * Guarding is judged by whether the service's accelerometer is enabled, not by anything on the
     * screen.
     */
    private boolean guarding() {
        return AppHost.service.get().getAccelerometer().isEnabled();
    }

    /**
     * Sends one z reading to every listener on the default accelerometer that AppHost.install
     * added, then runs the main looper so that reactions posted there take effect.
     */
    private static void jolt(float z, long second) {
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        Sensor sensor = sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sensor)
                .setValues(new float[] {0, 0, z}).setTimestamp(second * 1000000000L).build());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A reading at rest, then one far beyond the sensitivity. */
    private static void hit() {
        jolt(9.8f, 1);
        jolt(20f, 2);
    }

    /**
     * Gives the resource id the dog image's drawable was created from, so tests can compare it
     * with R.drawable ids.
     */
    private int shownImage() {
        return shadowOf(((ImageView) activity.findViewById(R.id.image_view)).getDrawable()).getCreatedFromResId();
    }

    private SharedPreferences.Editor prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app).edit();
    }

    @Test
    public void startBindsTheServiceShowsReadyAndPostsANotificationThatOpensTheMainScreen() throws Exception {
        start();
        assertEquals("Ready", status());
        // Expects exactly one connection: the launched screen's bind, which AppHost answers with
        // the service's binder.
        assertEquals(1, shadowOf(app).getBoundServiceConnections().size());
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification is looked up by the id R.string.app_name, and its content intent must
        // open MainActivity.
        Notification notification = shadowOf(manager).getNotification(R.string.app_name);
        assertEquals("The dog is on duty", shadowOf(notification).getContentText());
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
    }

    @Test
    public void armingCountsDownInRedThenWatchesWithSettingsHidden() throws Exception {
        start();
        pressGuard();
        idle(1);
        // One second into the countdown the status reads 6 in red, and guarding has not begun yet.
        assertEquals("6", status());
        assertEquals(app.getResources().getColor(R.color.red),
                ((TextView) activity.findViewById(R.id.status_text_view)).getCurrentTextColor());
        assertFalse(guarding());
        idle(7);
        assertTrue(guarding());
        assertEquals("Watching", status());
        assertEquals(R.drawable.watching, shownImage());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.setting_button).getVisibility());
    }

    @Test
    public void guardButtonDuringTheCountdownCancelsIt() throws Exception {
        start();
        pressGuard();
        idle(2);
        // A second press two seconds in cancels the countdown. The following ten seconds show that
        // no arming was left pending.
        pressGuard();
        assertEquals("Ready", status());
        idle(10);
        assertEquals("Ready", status());
        assertFalse(guarding());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.setting_button).getVisibility());
    }

    @Test
    public void guardButtonWhileGuardingDisarmsWithoutPassword() throws Exception {
        start();
        arm();
        // Arming is expected to hold a wake lock, and disarming must release it.
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        pressGuard();
        assertFalse(guarding());
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertEquals("Ready", status());
        assertEquals(R.drawable.ready, shownImage());
    }

    @Test
    public void passwordGuardsDisarmingAndSettings() throws Exception {
        // Written before start, so password protection is already on when the screen is created.
        prefs().putBoolean("password_protection", true).putString("password", "1234").commit();
        start();
        arm();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.password_layout).getVisibility());
        EditText password = activity.findViewById(R.id.password_edit_text);
        // A wrong password keeps guarding and shows a toast. Pressing Enter in the field with the
        // right password later disarms, just as the button does.
        password.setText("0000");
        pressGuard();
        assertTrue(guarding());
        assertEquals("Wrong password", ShadowToast.getTextOfLatestToast());

        // While guarding, the settings menu only shows a toast and starts no activity.
        shadowOf(activity).clickMenuItem(R.id.menu_settings);
        assertEquals("Settings are locked while guarding", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());

        password.setText("1234");
        password.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        assertFalse(guarding());
        assertEquals("Ready", status());
    }

    @Test
    public void hitShowsTheBarkingDogAndPlaysTheAlarmOncePerQuietPeriod() throws Exception {
        start();
        arm();
        hit();
        assertEquals(R.drawable.detected, shownImage());
        assertTrue(sounds.reaches(R.raw.small_angry_dog, ShadowMediaPlayer.State.STARTED));
        // A bigger jolt one second after the hit falls inside the quiet period, so the count stays
        // at one.
        jolt(30f, 3);
        assertEquals(1, AppHost.service.get().getAccelerometer().getHitCount());
    }

    @Test
    public void hitWithNoScreenBoundOpensTheMainScreen() throws Exception {
        // Nothing is launched here, so no screen is bound when the directly enabled service sees
        // the hit, and the service is expected to open MainActivity itself.
        AppHost.install();
        AppHost.createService().setEnabled(true);
        hit();
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
    }

    @Test
    public void hitWithSmsProtectionSendsTheTextToTheNumber() throws Exception {
        prefs().putBoolean("sms_protection", true).putString("sms_phone", "5550100")
                .putString("sms_text", "The dog barks").commit();
        start();
        arm();
        hit();
        // The text goes through the default SmsManager, using the number and text from the
        // preferences.
        ShadowSmsManager.TextSmsParams sent = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
        assertEquals("5550100", sent.getDestinationAddress());
        assertEquals("The dog barks", sent.getText());
    }

    @Test
    public void tapNearTheDogWhileDisarmedBarksOnceAndFarFromItDoesNothing() throws Exception {
        start();
        ImageView dog = activity.findViewById(R.id.image_view);
        // Touches are offset to the right of the image's centre. At 250 pixels away the touch is
        // expected to go unhandled and leave the image unchanged. At 50 pixels it is handled,
        // switches the image to an animation and plays the single-bark sound.
        float cx = dog.getWidth() / 2f;
        float cy = dog.getHeight() / 2f;
        assertFalse(dog.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, cx + 250, cy, 0)));
        assertEquals(R.drawable.ready, shownImage());

        assertTrue(dog.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, cx + 50, cy, 0)));
        assertTrue(dog.getDrawable() instanceof AnimationDrawable);
        assertTrue(sounds.reaches(R.raw.small_angry_dog_once, ShadowMediaPlayer.State.STARTED));
    }

    @Test
    public void settingsOpenFromButtonAndMenuAndReachTheService() throws Exception {
        start();
        // Both the settings button and the menu item must start UserSettingsActivity.
        activity.findViewById(R.id.setting_button).performClick();
        Intent fromButton = shadowOf(activity).getNextStartedActivity();
        shadowOf(activity).clickMenuItem(R.id.menu_settings);
        Intent fromMenu = shadowOf(activity).getNextStartedActivity();
        assertEquals(UserSettingsActivity.class.getName(), fromButton.getComponent().getClassName());
        assertEquals(UserSettingsActivity.class.getName(), fromMenu.getComponent().getClassName());

        UserSettingsActivity settings = Robolectric.buildActivity(UserSettingsActivity.class, fromMenu).setup().get();
        // Expects nine preferences. Unchecking sound_enable in the settings screen must reach the
        // running service, turning isPlayMusic off once the main looper runs.
        assertEquals(9, settings.getPreferenceScreen().getPreferenceCount());
        assertTrue(AppHost.service.get().isPlayMusic());
        ((CheckBoxPreference) settings.findPreference("sound_enable")).setChecked(false);
        idle(0);
        assertFalse(AppHost.service.get().isPlayMusic());
    }

    @Test
    public void aboutShowsTheVersionName() throws Exception {
        start();
        shadowOf(activity).clickMenuItem(R.id.about);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class, intent).setup().get();
        assertEquals("Version: 1.0", ((TextView) about.findViewById(R.id.app_version_view)).getText().toString());
    }

    @Test
    public void leavingWhileGuardingKeepsGuardingAndComingBackShowsTheHit() throws Exception {
        start();
        arm();
        // Pausing and stopping while guarding must not stop the service, so no stopped-service
        // intent is recorded.
        controller.pause().stop();
        assertNull(shadowOf(app).getNextStoppedService());
        assertTrue(guarding());
        hit();
        // A hit that happened while the screen was away must show on return: the status still
        // reads Watching and the image shows the detected dog.
        controller.restart().resume();
        idle(0);
        assertEquals("Watching", status());
        assertEquals(R.drawable.detected, shownImage());
    }

    @Test
    public void leavingDuringTheCountdownAndAgainOnceGuardingKeepsGuarding() throws Exception {
        start();
        pressGuard();
        // Leaving during the countdown does not cancel it. After coming back, eight seconds still
        // end in guarding.
        controller.pause().stop();
        controller.restart().resume();
        idle(8);
        assertTrue(guarding());
        controller.pause().stop();
        assertNull(shadowOf(app).getNextStoppedService());
        assertTrue(guarding());
    }

    @Test
    public void leavingWhileIdleStopsTheService() throws Exception {
        start();
        // Leaving while idle is expected to stop the service and remove its notification.
        controller.pause().stop();
        Intent stopped = shadowOf(app).getNextStoppedService();
        assertEquals(SirenaService.class.getName(), stopped.getComponent().getClassName());
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNull(shadowOf(manager).getNotification(R.string.app_name));
    }

    @Test
    public void readingsArePlottedOnTheGraph() throws Exception {
        start();
        GraphView graph = activity.findViewById(R.id.graph_view);
        // The screen's GraphView must be the same object the service's accelerometer draws to.
        assertSame(graph, AppHost.service.get().getAccelerometer().getGrapher());
        assertFalse(hasRed(graph));
        // With no readings the graph has no red. After a reading at rest and two at 11.3, red
        // pixels appear.
        jolt(9.8f, 1);
        jolt(11.3f, 2);
        jolt(11.3f, 3);
        assertTrue(hasRed(graph));
        // Narrower than the readings plotted so far: drawing keeps to the new width.
        graph.layout(0, 0, 2, graph.getHeight());
        // The result is ignored here: drawing at a 2-pixel width only has to complete without
        // throwing.
        hasRed(graph);
    }

    /**
     * Renders the view into a bitmap of its laid-out size and looks for a pixel whose red exceeds
     * its green by more than 50. Black, white and grey have equal channels, so they never count. A
     * pixel of (200, 40, 40) does count, since 200 > 90.
     */
    private static boolean hasRed(View view) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        for (int x = 0; x < bitmap.getWidth(); x++) {
            for (int y = 0; y < bitmap.getHeight(); y++) {
                int pixel = bitmap.getPixel(x, y);
                if (Color.red(pixel) > Color.green(pixel) + 50) {
                    return true;
                }
            }
        }
        return false;
    }
}
