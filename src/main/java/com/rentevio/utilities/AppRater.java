/*
 * Keeps a use count and a first-use time in its own preferences file. The app calls
 * increaseAppUsed on each use and displayAsk2Rate wherever the question may appear;
 * displayAsk2Rate reads the same keys and stores the user's refusal.
 */
package com.rentevio.utilities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

/**
 * Counts the uses of the app and, once there have been enough, asks the user to rate it.
 */
public class AppRater {

	private static final String PREFS_NAME = "apprater";
	private static final String USES = "uses";
	private static final String FIRST_USE = "firstUse";
	private static final String DONT_SHOW_AGAIN = "dontShowAgain";
	private static final long DAY_MS = 24L * 60 * 60 * 1000;

	/**
	 * Counts one use; the first one also starts the count of days.
	 */
	public static void increaseAppUsed(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putLong(USES, prefs.getLong(USES, 0) + 1);
		// Only an unset first-use time is written, so later calls never move the start of the day
		// count.
		if (prefs.getLong(FIRST_USE, 0) == 0) {
			editor.putLong(FIRST_USE, System.currentTimeMillis());
		}
		editor.commit();
	}

	/**
	 * Asks to rate the app once it has been used usesUntilPrompt times and daysUntilPrompt days
	 * have passed since the first use, unless the user said "No thanks" before.
	 *
	 * @param cancelable whether Back may dismiss the question without an answer
	 */
	public static void displayAsk2Rate(final Context context, int daysUntilPrompt, int usesUntilPrompt, boolean cancelable) {
		final SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		long uses = prefs.getLong(USES, 0);
		long firstUse = prefs.getLong(FIRST_USE, 0);
		if (prefs.getBoolean(DONT_SHOW_AGAIN, false) || uses < usesUntilPrompt
				|| System.currentTimeMillis() < firstUse + daysUntilPrompt * DAY_MS) {
			return;
		}

		new AlertDialog.Builder(context)
		.setTitle("Rate RenteVio")
		.setMessage("If you enjoy RenteVio, please take a moment to rate it. Thanks for your support!")
		.setCancelable(cancelable)
		.setPositiveButton("Rate now", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
				context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getPackageName())));
			}
		})
		.setNeutralButton("Later", null)
		.setNegativeButton("No thanks", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				// Only this button sets the flag that stops every later question.
				prefs.edit().putBoolean(DONT_SHOW_AGAIN, true).commit();
				dialog.dismiss();
			}
		})
		.show();
	}
}
