/*
 * Main screen for arming and disarming the motion alarm. It starts and binds the alarm service in
 * onStart and unbinds it in onStop. Once connected, it reads the service's accelerometer to
 * restore the shown state, attaches the graph view and registers a hook that shows the detected
 * image on each hit. Arming runs a countdown and then enables the service; disarming cancels the
 * countdown or, with password protection on, first checks the typed password. The onGuard,
 * countDownTimer and isStopServiceOnExit fields decide what the buttons do and whether leaving the
 * screen stops the service.
 */
package com.brarotro.android.alarm;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewPropertyAnimator;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crash.FirebaseCrash;
import com.brarotro.android.logger.Logger;

public class MainActivity extends Activity {
    public static final int ONE_BARK_DELAY_MILLIS = 300;
    /**
     * Three full turns, used for the settings button spin on each resume.
     */
    public static final int ROTATION_DEGREE = 360 * 3;
    public static final int ANIM_DURATION_MS = 3000;
    private static final Logger logger = Logger.getLogger();

    private ImageButton guardButton;
    private TextView statusTextView;
    private ImageView imageView;
    private EditText passwordEditText;
    private View passwordLayout;
    private View settingsView;
    private SharedPreferences prefs;
    private SharedPreferences.OnSharedPreferenceChangeListener preferenceListener;
    private int statusTextColor;
    private int redColor;
    /**
     * Set from doBindService until unbinding, so unbindService is only called after a bind was
     * requested.
     */
    private boolean isBound = false;

    /**
     * Decides in doUnbindService whether the service is released and stopped when the screen
     * stops; it is false while counting down or armed, so the alarm keeps running.
     */
    private boolean isStopServiceOnExit = true;
    private SirenaService sirenaService = null;
    private boolean passwordLockEnabled = false;
    private CountDownTimer countDownTimer;
    /**
     * Countdown before arming, in seconds; it also sets the guard button spin at one turn per
     * second.
     */
    private int startDelay = 7;
    /**
     * The screen's copy of the armed state, used to show the password field and hide the settings
     * button.
     */
    private boolean onGuard = false;
    private Handler handler;
    private FirebaseAnalytics mFirebaseAnalytics;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created on the UI thread, so the delayed bark reset posted to it runs on that thread.
        handler = new Handler();
        setContentView(R.layout.main);
        FirebaseCrash.log("Activity created");
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        guardButton = (ImageButton) findViewById(R.id.guard_button);
        guardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                guardButtonClicked();
            }
        });
        statusTextView = (TextView) findViewById(R.id.status_text_view);
        imageView = (ImageView) findViewById(R.id.image_view);
        imageView.setOnTouchListener(mImageViewTouchListener);
        passwordEditText = (EditText) findViewById(R.id.password_edit_text);
        passwordEditText.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only an Enter key-down disarms; returning false leaves every key to the text
                // field's normal handling.
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (keyCode == KeyEvent.KEYCODE_ENTER) {
                        turnOff();
                    }
                }
                return false;
            }
        });
        passwordLayout = findViewById(R.id.password_layout);
        // Keeps the layout's default color so disarming can restore it after the red countdown.
        statusTextColor = statusTextView.getCurrentTextColor();
        redColor = getResources().getColor(R.color.red);
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Keeps the password settings current while the activity lives; it is unregistered in
        // onDestroy.
        preferenceListener = new PreferenceListenter();
        prefs.registerOnSharedPreferenceChangeListener(preferenceListener);
        settingsView = findViewById(R.id.setting_button);
        settingsView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showSettingsActivity();
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.menu_settings:
                showSettingsActivity();
                break;
            case R.id.about:
                about();
                break;
            default:
                // Items not handled here fall through to the superclass result.
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

    private void showSettingsActivity() {
        // While armed with password protection, settings stay closed so the lock cannot be
        // switched off from there.
        if (passwordLockEnabled && onGuard) {
            toast(R.string.on_guard_menu_pressed);
        } else {
            Util.firebaseLogStartActivity(mFirebaseAnalytics, "user_settings");
            Intent intent = new Intent(this, UserSettingsActivity.class);
            startActivity(intent);
        }
    }

    private void about() {
        Intent intent = new Intent(this, AboutActivity.class);
        startActivity(intent);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Placeholder status until the service connection shows the real state.
        statusTextView.setText(R.string.init);
        doBindService();
        // Password settings are read on every start, before the visibility updates that depend on
        // them.
        passwordLockEnabled  = prefs.getBoolean("password_protection", false);
        password = prefs.getString("password", "");
        updatePasswordLayoutVisibility();
        updateSettingButtonVisibility();
        Util.firebaseLogStartActivity(mFirebaseAnalytics, "main_activity");
    }

    @Override
    protected void onResume() {
        super.onResume();
        logger.info("start rotation");
        ViewPropertyAnimator anim = settingsView.animate();
        anim.rotationBy(ROTATION_DEGREE);
        anim.setDuration(ANIM_DURATION_MS);
        anim.start();
    }

    private void updatePasswordLayoutVisibility() {
        if (passwordLockEnabled && onGuard) {
            passwordLayout.setVisibility(View.VISIBLE);
        } else {
            passwordLayout.setVisibility(View.INVISIBLE);
        }
    }

    private void updateSettingButtonVisibility() {
        if (onGuard) {
            settingsView.setVisibility(View.INVISIBLE);
        } else {
            settingsView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Pairs with the bind in onStart and may also stop the service, depending on
        // isStopServiceOnExit.
        doUnbindService();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (prefs != null && preferenceListener != null) {
            prefs.unregisterOnSharedPreferenceChangeListener(preferenceListener);
        }
    }

    private void guardButtonClicked() {
        if (sirenaService != null) {
            Accelerometer accelerometer = sirenaService.getAccelerometer();
            if (accelerometer != null) {
                // Three cases: an armed alarm disarms, an idle one starts the countdown, and a
                // press during the countdown cancels it without asking for the password.
                if (accelerometer.isEnabled()) {
                    turnOff();
                } else if (countDownTimer == null) {
                    turnOn();
                } else {
                    turnOffImpl();
                }
            }
        }
    }

    private void turnOff() {
        if (passwordLockEnabled) {
            turnOffWithPassword();
        } else {
            turnOffImpl();
        }
    }

    private void turnOn() {
        // Cleared before the countdown, so leaving the screen during it keeps the service alive.
        isStopServiceOnExit = false;
        ViewPropertyAnimator animation = guardButton.animate();
        // One spin per countdown second; e.g. a 7 s delay gives 2520 degrees over 7000 ms.
        animation.rotationBy(startDelay*360);
        animation.setDuration(startDelay*1000);
        animation.start();
        settingsView.setVisibility(View.INVISIBLE);
        // Ticks every second and shows the whole seconds left, e.g. 6400 ms remaining shows 6.
        countDownTimer = new CountDownTimer(startDelay*1000, 1000) {

            @Override
            public void onTick(long millisUntilFinished) {
                String text = String.valueOf(millisUntilFinished / 1000);
                statusTextView.setText(text);
                statusTextView.setTextColor(redColor);
            }

            @Override
            public void onFinish() {
                // Arming happens only when the countdown completes; countDownTimer stays non-null
                // afterwards until turnOffImpl clears it.
                turnOnImpl();
            }
        };
        countDownTimer.start();
    }

    private void turnOnImpl() {
        // Requires sirenaService to be set; turnOn is only reached after guardButtonClicked has
        // checked it.
        sirenaService.setEnabled(true);
        onGuard = true;
        statusTextView.setTextColor(redColor);
        statusTextView.setText(R.string.watching);
        // Focusing the cleared password field lets the user type the disarm password straight
        // away.
        passwordEditText.setVisibility(View.VISIBLE);
        passwordEditText.setText("");
        passwordEditText.requestFocus();
        guardButton.setImageResource(R.drawable.ic_lock);
        setImage(R.drawable.watching);
        updatePasswordLayoutVisibility();
        updateSettingButtonVisibility();
    }

    private void turnOffImpl() {
        // Cancelling the countdown first means a press during it never reaches turnOnImpl.
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }
        sirenaService.setEnabled(false);
        onGuard = false;
        setImage(R.drawable.ready);
        guardButton.setImageResource(R.drawable.ic_done);
        statusTextView.setTextColor(statusTextColor);
        statusTextView.setText(R.string.ready);
        // Back to idle, so leaving the screen now stops the service.
        isStopServiceOnExit  = true;
        // Hides the keyboard that the focused password field may have opened while armed.
        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(passwordEditText.getWindowToken(), 0);
        updatePasswordLayoutVisibility();
        updateSettingButtonVisibility();
    }

    private void turnOffWithPassword() {
        logger.debug("checkPassword");
        // Exact, case-sensitive match against the password read from preferences; a mismatch only
        // shows a toast and the alarm stays armed.
        if (password.equals(passwordEditText.getText().toString())) {
            turnOffImpl();
        } else {
            toast(R.string.wrong_password);
        }
    }

    private void toast(int textResId) {
        Toast.makeText(this, textResId, Toast.LENGTH_SHORT).show();
    }

    private void hitDetectedImpl(HitEvent hitEvent) {
        // Posted with runOnUiThread so the view is only touched on the UI thread, whichever thread
        // reports the hit.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setImage(R.drawable.detected);
            }
        });
    }

    private void setImage(int resourceId) {
        imageView.setImageResource(resourceId);
        Drawable drawable = imageView.getDrawable();
        // Only animation drawables are started; still images are just shown.
        if (drawable instanceof AnimationDrawable) {
            AnimationDrawable animation = (AnimationDrawable) drawable;
            animation.start();
        }
    }

    /**
     * Plays the short bark animation once, optionally with sound, then returns to the ready
     * image after ONE_BARK_DELAY_MILLIS.
     */
    private void barkOnce(boolean playBark) {
        Drawable drawable = getResources().getDrawable(R.drawable.detected_short);
        // The cast requires detected_short to be an animation resource.
        final AnimationDrawable detected = (AnimationDrawable) drawable;
        detected.setOneShot(true);
        imageView.setImageDrawable(detected);
        detected.start();
        if (playBark) {
            Player.playOnce(this, R.raw.small_angry_dog_once);
        }
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                detected.setOneShot(false);
                detected.stop();
                setImage(R.drawable.ready);
            }
        }, ONE_BARK_DELAY_MILLIS);
    }

    private View.OnTouchListener mImageViewTouchListener =  new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Only touch-downs while the alarm is disarmed are handled; any other event returns
            // false and passes on.
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                if (sirenaService == null) {
                    return false;
                }
                Accelerometer accelerometer = sirenaService.getAccelerometer();
                if (accelerometer.isEnabled()) {
                    return false;
                }
                float x = event.getX();
                float y = event.getY();
                // Integer division happens before the conversion to float, e.g. a width of 501
                // gives cx 250.
                float cx = v.getWidth() / 2;
                float cy = v.getHeight() / 2;
                float r = 200;
                // The service's music setting decides whether the bark also plays its sound.
                boolean playBark = sirenaService.isPlayMusic();
                // A touch barks only within 200 px of the center, compared squared to avoid a
                // square root; e.g. offsets 120 and 150 give 36900 < 40000, which counts.
                if ((x - cx) * (x - cx) + (y - cy) * (y - cy) < r * r) {
                    barkOnce(playBark);
                    return true;
                }
            }
            return false;
        }
    };

    private AccelerometerListener acceloremeterListenerHook = new AccelerometerListener() {
        @Override
        public void hitPerformed(HitEvent hitEvent) {
            hitDetectedImpl(hitEvent);
        }
    };

    private void doBindService() {
        // Starting the service before binding keeps it running after unbind until stopService is
        // called.
        startService(new Intent(this, SirenaService.class));
        bindService(new Intent(this, SirenaService.class), mServiceConnection, Context.BIND_AUTO_CREATE);
        isBound = true;
    }

    private ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            sirenaService = ((SirenaService.SirenaServiceBinder) binder).getService();
            // Registers the hook so hits switch the image to detected while this screen is bound.
            sirenaService.setActivityAccelerometerListener(acceloremeterListenerHook);
            isBound = true;
            Accelerometer accelerometer = sirenaService.getAccelerometer();
            boolean enabled = false;
            if (accelerometer != null) {
                enabled = accelerometer.isEnabled();
                // Gives the accelerometer the graph view so readings are plotted; the link is
                // cleared again on disconnect.
                accelerometer.setGrapher((GraphView) findViewById(R.id.graph_view));
            }
            onGuard = enabled;
            if (enabled) {
                guardButton.setImageResource(R.drawable.ic_lock);
                statusTextView.setText(R.string.watching);
                // A nonzero count means a hit was already detected while armed, so the detected
                // image is shown at once.
                int count = accelerometer.getHitCount();
                if (count == 0) {
                    setImage(R.drawable.watching);
                } else {
                    setImage(R.drawable.detected);
                }
            } else {
                guardButton.setImageResource(R.drawable.ic_done);
                statusTextView.setText(R.string.ready);
                setImage(R.drawable.ready);
            }
            updatePasswordLayoutVisibility();
            updateSettingButtonVisibility();
            // If already guarding or counting down, leaving the screen keeps the service running.
            isStopServiceOnExit  = !enabled && countDownTimer == null;
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Detaches the graph and the hook before the service reference is dropped.
            Accelerometer accelerometer = sirenaService.getAccelerometer();
            accelerometer.setGrapher(null);
            sirenaService.clearActivityAccelerometerListener();
            // With the reference cleared, the guard button and the touch handler do nothing until
            // the service reconnects.
            sirenaService = null;
            isBound = false;
        }
    };


    private void doUnbindService() {
        // Release and stopService run only when idle; when armed or counting down, only the hook
        // is removed and the binding ended.
        if (isBound) {
            // Detach our existing connection.
            if (isStopServiceOnExit) {
                if (sirenaService != null) {
                    sirenaService.release();
                }
                stopService(new Intent(this, SirenaService.class));
            }
            if (sirenaService != null) {
                sirenaService.clearActivityAccelerometerListener();
            }
            unbindService(mServiceConnection);
            isBound = false;
        }
    }

    private class PreferenceListenter implements SharedPreferences.OnSharedPreferenceChangeListener {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            // Only the two password keys matter; other preference changes are ignored.
            if ("password_protection".equals(key)) {
                passwordLockEnabled = sharedPreferences.getBoolean("password_protection", false);
                updatePasswordLayoutVisibility();
            } else if ("password".equals(key)) {
                password = sharedPreferences.getString("password", "");
            }
        }
    }

    /**
     * Disarm password, loaded in onStart and refreshed by PreferenceListenter.
     */
    private String password;


}
