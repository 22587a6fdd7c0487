/*
 * Runs the app under Robolectric against the harness's server object and checks whole flows. These
 * are the profile screen's stats, gift preferences and sign-out, the new-version dialog, push
 * registration and notifications, and the loop that drops expired prizes and gifts. Most steps
 * start WebService calls on background threads, so the assertions on their results sit inside
 * waitFor conditions. The server object holds the data the app reads; tests edit it mid-run or
 * call it directly to read its state back.
 */
package com.rentevio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.ralrimex.rentevio.R;
import com.rentevio.activities.HomeActivity;
import com.rentevio.activities.UserProfileActivity;
import com.rentevio.models.DataManager;
import com.rentevio.utilities.BCReceiver;

import java.util.Collections;
import java.util.Date;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPendingIntent;

/** Jobs 20, 21, 23 and 24: the profile, the new-version check, push, and the upkeep loop. */
public class AccountTest extends AppHarness {

	@Test
	public void profileShowsStatsAndTogglesGiftsAndSignsOut() throws Exception {
		HomeActivity home = signedInHome("BEAN100", "SLICE200");
		waitFor(() -> DataManager.giftCount() == 2);
		click(home, R.id.btnProfile);
		UserProfileActivity profile = follow(home);

		// Two scans with one win give a win percentage of 1 / 2 = 50. The wait covers both the
		// stats and the profile, which arrive in separate replies.
		waitFor(() -> "2".equals(text(profile, R.id.txtPrizeScans)) && "May 17, 1990".equals(text(profile, R.id.txtBirthday)));
		assertEquals("1", text(profile, R.id.txtPrizesWon));
		assertEquals("50", text(profile, R.id.txtPrizeWinPercent));
		assertEquals("2", text(profile, R.id.txtGiftsReceived));
		assertEquals("0", text(profile, R.id.txtGiftsRedeemed));
		assertEquals("Female", text(profile, R.id.txtGender));
		assertEquals("ann@example.com", text(profile, R.id.txtEmail));
		assertEquals("10004", text(profile, R.id.txtZip));

		// A profile with no birthday still refreshes, and the known birthday stays.
		server.userWith("Email", "ann@example.com").put("Birthday", JSONObject.NULL).put("PostalCode", "10005");
		UserProfileActivity again = launch(UserProfileActivity.class, null);
		waitFor(() -> "10005".equals(text(again, R.id.txtZip)));
		assertEquals("May 17, 1990", text(again, R.id.txtBirthday));

		click(profile, R.id.btnPreferences);
		assertEquals(profile.findViewById(R.id.preferencesView), ((ViewFlipper) profile.findViewById(R.id.flipMode)).getCurrentView());
		ListView businesses = (ListView) profile.findViewById(R.id.listGiftAllowed);
		// The allowed-gift list comes from the server, so the wait holds until both businesses are
		// in the adapter.
		waitFor(() -> businesses.getAdapter().getCount() == 2);
		View pizza = businesses.getAdapter().getView(1, null, businesses);
		assertEquals("Slice of Life", ((TextView) pizza.findViewById(R.id.txtBusinessName)).getText().toString());
		assertEquals("1 locations", ((TextView) pizza.findViewById(R.id.txtBusinessCount)).getText().toString());
		CheckBox allowed = (CheckBox) pizza.findViewById(R.id.chkSendGifts);
		assertTrue(allowed.isChecked());
		allowed.performClick();
		// Clicking the box must reach the server. The test reads AllowedGiftList straight from it,
		// passing the login ID as the app would, until the second business reports GiftAllowed
		// false.
		waitFor(() -> !server.call("AllowedGiftList", new JSONObject().put("MobileUserID", app.userLoginId))
				.getJSONArray("Data").getJSONObject(1).getBoolean("GiftAllowed"));

		click(profile, R.id.btnSignOut);
		// Sign-out must finish the screen and clear both the app's user and its signed-in flag.
		assertTrue(profile.isFinishing());
		assertNull(app.currentUser);
		assertFalse(app.isSignedIn);
	}

	@Test
	public void newerVersionShowsTheUpdateDialogOnceADay() throws Exception {
		// A server version of 2.0, against the running 1.0, triggers the dialog.
		server.data.put("AppVersion", 2.0);
		HomeActivity home = launch(HomeActivity.class, null);
		waitFor(() -> dialogMessage() != null);
		assertEquals("Front Flip version 2.0 is available. You are currently using version 1.0.", dialogMessage());
		((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		// The positive button must open the store page for the app's package.
		assertEquals("https://play.google.com/store/apps/details?id=com.ralrimex.rentevio&hl=en", shadowOf(home).getNextStartedActivity().getDataString());

		// Resetting the shadow clears the record of dialogs, so a null message after the second
		// launch means no dialog appeared within the same day.
		ShadowAlertDialog.reset();
		launch(HomeActivity.class, null);
		// The pause lets a version check run before asserting that no dialog came.
		pass(500);
		assertNull(dialogMessage());
	}

	@Test
	public void pushRegistersWhenTheServerAsks() throws Exception {
		signedInHome();
		// A fresh sign-in must start the C2DM registration service, which the test then runs by
		// hand.
		Intent registration = shadowOf(app).getNextStartedService();
		assertEquals("com.google.android.c2dm.intent.REGISTRATION", registration.getAction());
		Robolectric.buildService(C2DMReceiver.class, registration).create().get().onHandleIntent(registration);
		String id = registration.getStringExtra("registration_id");
		// The registration ID must be stored under registrationKey and sent to the server as the
		// user's NotificationCode.
		waitFor(() -> id.equals(app.prefs.getString("registrationKey", null)));
		assertEquals(id, server.userWith("Email", "ann@example.com").getString("NotificationCode"));

		app.SignOut();
		storeUser(server.userWith("Email", "ann@example.com").getInt("MobileUserID"), "ann@example.com", "secret1", null);
		launch(HomeActivity.class, null);
		waitFor(() -> app.isSignedIn);
		// Signing in again from a stored user must not start another registration.
		assertNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void pushMessagePostsANotificationInEachAppState() throws Exception {
		ActivityManager manager = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		C2DMReceiver receiver = Robolectric.buildService(C2DMReceiver.class).create().get();
		Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("message", "A gift from Bean There").putExtra("title", "Gift");

		ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo();
		process.processName = "com.ralrimex.rentevio";
		process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
		shadowOf(manager).setProcesses(Collections.singletonList(process));
		// With the app in the foreground, the notification broadcasts to BCReceiver and carries
		// the message as messageNotify.
		receiver.onHandleIntent(message);
		ShadowPendingIntent running = shadowOf(shadowOf(notifications).getNotification(0).contentIntent);
		assertTrue(running.isBroadcastIntent());
		assertEquals(BCReceiver.class.getName(), running.getSavedIntent().getComponent().getClassName());
		assertEquals("A gift from Bean There", running.getSavedIntent().getStringExtra("messageNotify"));
		receiver.onHandleIntent(new Intent(message).putExtra("message", "A second gift"));
		// A second message replaces notification 0 instead of adding another.
		assertEquals("A second gift", shadowOf(shadowOf(notifications).getNotification(0).contentIntent).getSavedIntent().getStringExtra("messageNotify"));

		process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_BACKGROUND;
		ActivityManager.RecentTaskInfo task = new ActivityManager.RecentTaskInfo();
		task.baseIntent = new Intent().setComponent(new ComponentName("com.ralrimex.rentevio", HomeActivity.class.getName()));
		shadowOf(manager).setRecentTasks(Collections.singletonList(task));
		receiver.onHandleIntent(message);
		// In the background with a recent task, the notification reopens that task's own base
		// intent, and C2DMReceiver.isRecentIntent is set.
		assertEquals(task.baseIntent, shadowOf(shadowOf(notifications).getNotification(0).contentIntent).getSavedIntent());
		assertTrue(C2DMReceiver.isRecentIntent);

		shadowOf(manager).setRecentTasks(Collections.<ActivityManager.RecentTaskInfo>emptyList());
		// With no recent task and an empty message, the notification opens HomeActivity flagged
		// hasGift and shows the default gift text.
		receiver.onHandleIntent(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("message", ""));
		Notification stopped = shadowOf(notifications).getNotification(0);
		Intent open = shadowOf(stopped.contentIntent).getSavedIntent();
		assertEquals(HomeActivity.class.getName(), open.getComponent().getClassName());
		assertTrue(open.getBooleanExtra("hasGift", false));
		assertEquals("You have a new gift!", stopped.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
	}

	@Test
	public void upkeepDropsExpiredVisitsAndGifts() throws Exception {
		HomeActivity first = signedInHome("BEAN100");
		waitFor(() -> DataManager.giftCount() == 2);
		ViewGroup firstBadgeFrame = (ViewGroup) first.findViewById(R.id.giftButtonContainer).getParent();
		waitFor(() -> "2".equals(((TextView) firstBadgeFrame.getChildAt(1)).getText().toString()));

		// The loop goes on for the home screen made anew, as after a rotation.
		HomeActivity home = recreate(first);
		ViewGroup badgeFrame = (ViewGroup) home.findViewById(R.id.giftButtonContainer).getParent();

		// A scan two hours old and a gift whose end date has passed must both be dropped by the
		// loop on its own, with no user action.
		DataManager.prizeAtIndex(0).ScanUtc = new Date(System.currentTimeMillis() - 2 * 3600 * 1000L);
		DataManager.giftAtIndex(0).EndClockDate = "01/01/2020";
		waitFor(() -> DataManager.prizeCount() == 0 && DataManager.giftCount() == 1);
		// The gift badge is the second child of the button's parent frame, and it must fall from 2
		// to 1.
		waitFor(() -> "1".equals(((TextView) badgeFrame.getChildAt(1)).getText().toString()));
		assertEquals(0, ((ListView) home.findViewById(R.id.listLocations)).getAdapter().getCount());
	}
}
