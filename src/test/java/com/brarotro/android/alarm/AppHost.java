package com.brarotro.android.alarm;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSensor;

/**
 * The host's part that Robolectric leaves out: the grants that the manifest asks at install, an
 * accelerometer, and the SirenaService that the main screen starts and binds, since Robolectric
 * only records those calls.
 */
final class AppHost {
    static ServiceController<SirenaService> service;

    static void install() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String[] asked = app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
        shadowOf(app).grantPermissions(asked);
        SensorManager sensorManager = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensorManager).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
    }

    /** Creates the service and hands its binder to every bindService call for it. */
    static SirenaService createService() {
        Application app = RuntimeEnvironment.getApplication();
        service = Robolectric.buildService(SirenaService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, SirenaService.class), service.get().onBind(null));
        return service.get();
    }

    /** Runs onStartCommand for each startService call made since the last one. */
    static void deliverStarts() {
        Application app = RuntimeEnvironment.getApplication();
        while (shadowOf(app).getNextStartedService() != null) {
            service.startCommand(0, 1);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Launches the manifest's launcher activity, as a tap on the app's icon does. */
    static ActivityController<? extends Activity> launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> launcher =
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(launcher, intent).setup();
        deliverStarts();
        return controller;
    }

    /** Installs the app, creates its service and launches it. */
    static ActivityController<? extends Activity> start() throws Exception {
        install();
        createService();
        return launch();
    }
}
