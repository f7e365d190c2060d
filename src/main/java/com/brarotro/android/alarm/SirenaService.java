/*
 * Runs as a foreground service that listens to the accelerometer and reacts to each reported hit.
 * On a hit it may show a toast, then either forwards the event to a bound activity's listener or
 * launches MainActivity, then plays the bark sound and asks SMSSender to send. onCreate sets up
 * the sensor listener, wake lock, preference listener and SMSSender, then reads settings;
 * onStartCommand posts the ongoing notification. updatePrefs runs at creation and on each
 * preference change, pushing values into Player's static fields and into SMSSender. In-process
 * clients bind, call setEnabled to arm or disarm detection and the wake lock, and release undoes
 * the setup from onCreate.
 */
package com.brarotro.android.alarm;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Binder;
import android.os.IBinder;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.view.Gravity;
import android.widget.Toast;

import com.brarotro.android.logger.Logger;

/**
 * Local foreground service that watches the accelerometer and, on a detected
 * hit, opens the main activity, plays the barking sound and sends an SMS.
 */
public class SirenaService extends Service {
	/**
	 * notify, startForeground and cancel all receive this id, so they refer to the same status-bar
	 * entry.
	 */
	private static final int NOTIFICATION_ID = R.string.app_name;
	private static final String WAKE_LOCK_TAG = "SirenaService";

	private static Logger logger = Logger.getLogger();

	private NotificationManager mNotificationManager;
	private PowerManager.WakeLock mWakeLock;

	private boolean mPlayMusic = false;
	private Accelerometer mAccelerometer;
	private SensorManager mSensorManager;
	private Sensor mAccelerometerSensor;

	private SharedPreferences mPrefs;

	//phone variables
	private boolean mPhoneEnabled = false;
	private String mPhoneNumber;

	private SMSSender mSMSSender;

	private boolean showWowToast = false;

	private AccelerometerListener activityAccelerometerListener;
	private boolean autoLunchActivity = true;

	private static boolean sEnableWakeLock = true;

	/**
	 * Class for clients to access. Because we know this service always runs in
	 * the same process as its clients, we don't need to deal with IPC.
	 */
	public class SirenaServiceBinder extends Binder {
		/**
		 * Bound clients get the running instance and call its methods directly, with no IPC
		 * marshalling.
		 */
		SirenaService getService() {
			return SirenaService.this;
		}
	}

	@Override
	public void onCreate() {
		logger.debug("Service.onCreate");

		mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

		// The sound is loaded before the accelerometer is registered, so a hit that arrives at
		// once can already play it.
		Player.init(this, R.raw.small_angry_dog);

		//create sensor listeners
		createAccelerometer();

		if (sEnableWakeLock) {
			if (mWakeLock == null) {
				PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
				// Created but not acquired here; setEnabled(true) acquires it.
				mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, WAKE_LOCK_TAG);
			}
		}
		mPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		mPrefs.registerOnSharedPreferenceChangeListener(preferenceListener);

		// SMSSender must exist before updatePrefs, which writes its on flag, number and text.
		mSMSSender = new SMSSender(this);
		updatePrefs(mPrefs);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		logger.debug("Service.onStartCommand");

		if (mPrefs != null) {
			// Only the sound flag is reread on each start. A setPlayMusic(false) from a client is
			// replaced by the stored preference on the next start command.
			mPlayMusic = mPrefs.getBoolean("sound_enable", true);
		}

		// Display a notification about us starting.  We put an icon in the status bar.
		showNotification();

		// START_STICKY asks the system to recreate the service after it is killed.
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		logger.debug("Service.onDestroy");
		release();
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	/**
	 * Show a notification while this service is running.
	 */
	@SuppressWarnings("deprecation")
	private void showNotification() {
		// The PendingIntent to launch our activity if the user selects this notification
		Intent intent = new Intent(this, MainActivity.class);
		// SINGLE_TOP reuses MainActivity when it is already at the top instead of stacking a new
		// copy.
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent, 0);

		String title = getString(R.string.notification_title);
		String message = getString(R.string.notification_text);

		NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
		Notification notification = builder.setContentIntent(contentIntent)
				.setSmallIcon(R.drawable.logo)
				.setTicker(message)
				.setWhen(System.currentTimeMillis())
				.setAutoCancel(true).setContentTitle(title)
				.setContentText(message).build();

		// Send the notification.
		mNotificationManager.notify(NOTIFICATION_ID, notification);

		// Passing the same notification promotes the service to the foreground while it keeps
		// watching the sensor.
		startForeground(NOTIFICATION_ID, notification);
	}

	public void release() {
		logger.debug("Service.release()");

		if (mWakeLock != null) {
			if (mWakeLock.isHeld()) {
				mWakeLock.release();
				mWakeLock = null;
			}
		}
		// The first call removes the listener from every sensor; the second names the
		// accelerometer explicitly.
		mSensorManager.unregisterListener(mAccelerometer);
		mSensorManager.unregisterListener(mAccelerometer, mAccelerometerSensor);
		// Detaching the callback stops hitDetected from running for any sensor event still
		// delivered.
		mAccelerometer.setAccelerometerListener(null);

		// Cancel the persistent notification.
		mNotificationManager.cancel(NOTIFICATION_ID);
		mPrefs.unregisterOnSharedPreferenceChangeListener(preferenceListener);

		clearActivityAccelerometerListener();
		// Unregisters the receivers that SMSSender's constructor registered.
		mSMSSender.unregisterReceivers();
	}

	private void createAccelerometer() {
		// Setup the accelerometer
		mSensorManager = (SensorManager) this.getSystemService(Context.SENSOR_SERVICE);
		mAccelerometerSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		mAccelerometer = new Accelerometer();
		mAccelerometer.setAccelerometerListener(new AccelerometerListener() {
			@Override
			public void hitPerformed(HitEvent evt) {
				hitDetected(evt);
			}
		});
		// SENSOR_DELAY_NORMAL is the slowest of the standard rates; the Accelerometer decides what
		// counts as a hit.
		mSensorManager.registerListener(mAccelerometer, mAccelerometerSensor, SensorManager.SENSOR_DELAY_NORMAL);
	}

	private void hitDetected(HitEvent evt) {
		if (showWowToast) {
			Toast toast = Toast.makeText(this, R.string.bow_wow, Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.BOTTOM, 0, 100);
			toast.show();
		}
		// A listener set by the activity takes precedence. Only when none is set does the service
		// start MainActivity, and FLAG_ACTIVITY_NEW_TASK is required to start an activity from a
		// service.
		if (activityAccelerometerListener != null) {
			activityAccelerometerListener.hitPerformed(evt);
		} else if (autoLunchActivity) {
			Intent dialogIntent = new Intent(this, MainActivity.class);
			dialogIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(dialogIntent);
		}

		// Sound and SMS follow whichever branch ran above.
		if (mPlayMusic) {
			Player.play();
		}

		// startSend applies its own checks on the on flag, number and text.
		if (mSMSSender != null) {
			mSMSSender.startSend();
		}
	}

	public Accelerometer getAccelerometer() {
		return mAccelerometer;
	}

	public void setPlayMusic(boolean value) {
		mPlayMusic = value;
		// Turning sound off also stops any playback in progress; turning it on affects only the
		// next hit.
		if (!value) {
			Player.stop();
		}
	}

	public boolean isPlayMusic() {
		return mPlayMusic;
	}

	/**
	 * Disabling stops playback and releases the wake lock, which enabling acquires again.
	 */
	public void setEnabled(boolean value) {
		logger.debug("Service.setEnabled=" + value);
		// A partial wake lock keeps the CPU running while the screen is off, so sensor events keep
		// arriving while armed.
		mAccelerometer.setEnabled(value);
		if (value) {
			//turn on wake lock
			if (mWakeLock != null) {
				if (!mWakeLock.isHeld()) {
					logger.debug("mWakeLock.acquire()");
					mWakeLock.acquire();
				}
			}
		} else {
			Player.stop();
			if (mWakeLock != null) {
				if (mWakeLock.isHeld()) {
					mWakeLock.release();
				}
			}
		}
	}

	public void setPhoneNumber(String phoneNumber) {
		mPhoneNumber = phoneNumber;
	}

	public String getPhoneNumber() {
		return mPhoneNumber;
	}

	public void setPhoneCallEnabled(boolean value) {
		mPhoneEnabled = value;
	}

	/**
	 * ACCELEROMETER LISTENER
	 */
	public void setActivityAccelerometerListener(AccelerometerListener listener) {
		activityAccelerometerListener = listener;
	}

	public void clearActivityAccelerometerListener() {
		activityAccelerometerListener = null;
	}

	private void updatePrefs(SharedPreferences prefs) {
		mPlayMusic = prefs.getBoolean("sound_enable", true);
		Player.AUTO_MAXIMIZE_SOUND_VOLUME = prefs.getBoolean("maximize_sound_volume", true);
		Player.AUTO_STOP = prefs.getBoolean("auto_barking_off", false);
		// The value is stored as a string. Text that does not parse, such as "abc" or an empty
		// value, leaves the default of 100 seconds.
		String secondsString = prefs.getString("barking_seconds", "100");
		int seconds = 100;
		try {
			seconds = Integer.parseInt(secondsString);
		} catch (NumberFormatException nfe) {
			logger.debug("Incorrect barking seconds", nfe);
		}
		Player.AUTO_STOP_SECONDS = seconds;
		boolean smsEnabled = prefs.getBoolean("sms_protection", false);
		if (smsEnabled) {
			try {
				// Permission checks are done by name at runtime.
				int result = checkCallingOrSelfPermission("android.permission.SEND_SMS");
				// Any result other than granted keeps SMS off.
				if (result != PackageManager.PERMISSION_GRANTED) {
					smsEnabled = false;
				}
			} catch (Exception e) {
				smsEnabled = false;
				logger.debug("check permission error", e);
			}
			if (!smsEnabled) {
				logger.debug("sms disabled");
			}
		}
		// false reaches SMSSender when the preference is off, when the permission is not granted,
		// or when the check throws.
		mSMSSender.setTurnOn(smsEnabled);
		// Empty defaults make startSend skip sending until both a number and a text are stored.
		String phone = prefs.getString("sms_phone", "");
		mSMSSender.setPhoneNumber(phone);
		String msg = prefs.getString("sms_text", "");
		mSMSSender.setMessage(msg);
	}

	/**
	 * Any key change reruns all of updatePrefs, not only the part for the changed key.
	 */
	private SharedPreferences.OnSharedPreferenceChangeListener preferenceListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
		@Override
		public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
			updatePrefs(prefs);
		}
	};

	// This is the object that receives interactions from clients.
	private final IBinder mBinder = new SirenaServiceBinder();
}
