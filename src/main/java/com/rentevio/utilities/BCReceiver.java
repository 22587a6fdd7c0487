/*
 * A broadcast receiver that keeps the context of the latest broadcast and ignores its intent.
 */
package com.rentevio.utilities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BCReceiver extends BroadcastReceiver {
	Context context;
	
	@Override
	public void onReceive(Context context, Intent intent) {
		this.context = context;
	}
	
}
