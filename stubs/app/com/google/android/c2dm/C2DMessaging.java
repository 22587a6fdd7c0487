// Stand-in for C2DM's C2DMessaging: register answers at once as the push service would, by
// handing the app's receiver service a new registration ID.
package com.google.android.c2dm;

import android.content.Context;
import android.content.Intent;

import java.util.UUID;

public class C2DMessaging {

	/**
	 * Starts the app's receiver service with a registration answer holding a new unique ID. The
	 * sender ID is not checked.
	 */
	public static void register(Context context, String senderId) {
		// C2DM's register sends a REGISTER intent to the push service; this one sends the
		// REGISTRATION answer itself.
		Intent intent = new Intent(C2DMBaseReceiver.REGISTRATION_ACTION);
		intent.setPackage(context.getPackageName());
		intent.putExtra(C2DMBaseReceiver.EXTRA_REGISTRATION_ID, "APA91-" + UUID.randomUUID());
		context.startService(intent);
	}
}
