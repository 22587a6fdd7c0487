// Stand-in for C2DM's C2DMBaseReceiver: an IntentService that hands registration answers and
// push messages to the app's receiver; the intents come from C2DMessaging (or the host program)
// instead of Google's push service.
package com.google.android.c2dm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.io.IOException;

public abstract class C2DMBaseReceiver extends IntentService {

	static final String REGISTRATION_ACTION = "com.google.android.c2dm.intent.REGISTRATION";
	static final String RECEIVE_ACTION = "com.google.android.c2dm.intent.RECEIVE";
	static final String EXTRA_REGISTRATION_ID = "registration_id";
	static final String EXTRA_ERROR = "error";

	private static final String TAG = "C2DMBaseReceiver";

	public C2DMBaseReceiver(String senderId) {
		super(senderId);
	}

	/**
	 * Routes a registration answer to onRegistered (or onError when it carries an "error" extra)
	 * and a push message to onMessage, with this service as the context.
	 */
	@Override
	public final void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		String action = intent.getAction();
		if (REGISTRATION_ACTION.equals(action)) {
			// C2DM's receiver also handles an "unregistered" extra, retries after
			// SERVICE_NOT_AVAILABLE, holds a wake lock and stores the registration ID; none of
			// that happens here.
			String error = intent.getStringExtra(EXTRA_ERROR);
			if (error != null) {
				onError(this, error);
			} else {
				try {
					onRegistered(this, intent.getStringExtra(EXTRA_REGISTRATION_ID));
				} catch (IOException e) {
					Log.e(TAG, "Registration could not be completed", e);
				}
			}
		} else if (RECEIVE_ACTION.equals(action)) {
			onMessage(this, intent);
		}
	}

	/**
	 * Called with the new registration ID.
	 */
	public void onRegistered(Context context, String registrationId) throws IOException {
	}

	/**
	 * Called with a push message; its data are the intent's extras.
	 */
	protected abstract void onMessage(Context context, Intent intent);

	/**
	 * Called when registration failed, with the error ID.
	 */
	public abstract void onError(Context context, String errorId);
}
