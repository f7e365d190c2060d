/*
 * Sends one text message to a configured number when asked and shows the radio's sent and
 * delivered results as short toasts. The constructor builds PendingIntents for the "SMS_SENT" and
 * "SMS_DELIVERED" actions and registers a receiver for each; SmsManager fires them after a send.
 * Callers set the number, text and on flag, then call startSend. startSend checks all three and
 * posts the send to the Handler, and stopSend removes a send that has not yet run.
 * unregisterReceivers drops both receivers from the context once the sender is no longer needed.
 */
package com.brarotro.android.alarm;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.telephony.SmsManager;
import android.text.TextUtils;
import android.widget.Toast;

import com.brarotro.android.logger.Logger;

public class SMSSender {

	private Context mContext;
	private PendingIntent mSentPendingIntent, mDeliveredPendingIntent;
	private BroadcastReceiver mSentReceiver, mDeliveredReceiver;
	/**
	 * A Handler built without a Looper argument binds to the looper of the thread that constructs
	 * this object, so sendSMS runs on that thread.
	 */
	private Handler mHandler = new Handler();
	private Logger logger = Logger.getLogger();
	private String mPhoneNumber;
	private String mMessage;
	private Runnable mSMSSenderRunnable;
	/**
	 * Starts false, so startSend does nothing until setTurnOn(true) is called.
	 */
	private boolean mTurnOn = false;

	private boolean createPendingIntentHook = true;

	public SMSSender(Context context) {
		this.mContext = context;
		// Keeping a single Runnable instance lets stopSend remove a post that startSend queued but
		// that has not yet run.
		mSMSSenderRunnable = new Runnable() {
			@Override
			public void run() {
				sendSMS();
			}
		};
		if (createPendingIntentHook) {
			registerBroadcasters();
		}
	}

	/**
	 * Broadcast receivers for SMS sending event
	 */
	public void registerBroadcasters() {
		String SENT = "SMS_SENT";
		String DELIVERED = "SMS_DELIVERED";

		// These intents carry no extras. The receivers read only getResultCode(), which the system
		// sets to the outcome of the send or delivery.
		mSentPendingIntent = PendingIntent.getBroadcast(mContext, 0, new Intent(SENT), 0);
		mDeliveredPendingIntent = PendingIntent.getBroadcast(mContext, 0, new Intent(DELIVERED), 0);

		// ---when the SMS has been sent---
		mSentReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context receiverContext, Intent intent) {
				Context context = mContext.getApplicationContext();
				// Result codes not listed here show no toast.
				switch (getResultCode()) {
				case Activity.RESULT_OK:
					Toast.makeText(context, "SMS sent", Toast.LENGTH_SHORT).show();
					break;
				case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
					Toast.makeText(context, "Generic failure", Toast.LENGTH_SHORT).show();
					break;
				case SmsManager.RESULT_ERROR_NO_SERVICE:
					Toast.makeText(context, "No service", Toast.LENGTH_SHORT).show();
					break;
				case SmsManager.RESULT_ERROR_NULL_PDU:
					Toast.makeText(context, "Null PDU", Toast.LENGTH_SHORT).show();
					break;
				case SmsManager.RESULT_ERROR_RADIO_OFF:
					Toast.makeText(context, "Radio off", Toast.LENGTH_SHORT).show();
					break;
				}
			}
		};
		mContext.registerReceiver(mSentReceiver, new IntentFilter(SENT));
		// ---when the SMS has been delivered---
		mDeliveredReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context receiverContext, Intent intent) {
				Context context = mContext.getApplicationContext();
				// A delivery report arrives only if the network returns one, so this toast may
				// never appear.
				switch (getResultCode()) {
				case Activity.RESULT_OK:
					Toast.makeText(context, "SMS delivered", Toast.LENGTH_SHORT).show();
					break;
				case Activity.RESULT_CANCELED:
					Toast.makeText(context, "SMS not delivered", Toast.LENGTH_SHORT).show();
					break;
				}
			}
		};
		mContext.registerReceiver(mDeliveredReceiver, new IntentFilter(DELIVERED));
	}

	public void setMessage(String message) {
		mMessage = message;
	}

	public void setPhoneNumber(String phoneNumber) {
		mPhoneNumber = phoneNumber;
	}

	public void setTurnOn(boolean turnOn) {
		mTurnOn = turnOn;
	}

	/**
	 * Each guard logs and returns without posting. For example, if SMS is on and a number is set
	 * but the text is empty, nothing is sent. Each call that passes the guards queues another
	 * send.
	 */
	public void startSend() {
		if (!mTurnOn) {
			logger.debug("SMSSender disabled");
			return;
		}
		if (TextUtils.isEmpty(mPhoneNumber)) {
			logger.debug("phone number is not specified");
			return;
		}
		if (TextUtils.isEmpty(mMessage)) {
			logger.debug("message is not specified");
			return;
		}
		mHandler.post(mSMSSenderRunnable);
	}

	public void stopSend() {
		mHandler.removeCallbacks(mSMSSenderRunnable);
	}

	private void sendSMSTest() {
		Toast.makeText(mContext, "Send SMS on tel: " + mPhoneNumber + "SMS: " + mMessage, Toast.LENGTH_SHORT).show();
	}

	private void sendSMS() {
		logger.debug("sendSMS");
		SmsManager sms = SmsManager.getDefault();
		// A null service centre argument uses the default one. The two PendingIntents route the
		// outcome to the receivers registered above.
		sms.sendTextMessage(mPhoneNumber, null, mMessage, mSentPendingIntent, mDeliveredPendingIntent);
		logger.debug("sendSMS:" + mPhoneNumber + "/" + mMessage);
	}

	/**
	 * Each field is nulled after the attempt, so a second call skips that receiver. Any exception
	 * from unregistering is logged rather than thrown.
	 */
	public void unregisterReceivers() {
		if (mDeliveredReceiver != null) {
			try {
				mContext.unregisterReceiver(mDeliveredReceiver);
			} catch (Exception e) {
				logger.warning("unreg mDeliveredReceiver", e);
			}
			mDeliveredReceiver = null;
		}
		if (mSentReceiver != null) {
			try {
				mContext.unregisterReceiver(mSentReceiver);
			} catch (Exception e) {
				logger.warning("unreg mSentReceiver", e);
			}
			mSentReceiver = null;
		}
	}
}
