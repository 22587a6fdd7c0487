/*
 * Drives the scratch card through the app's screens against the stub server. A code scanned on the
 * home screen, by link or on a store screen opens ScratcherActivity. The tests then scratch,
 * redeem, boast and return from the background. The helpers wrap the shared steps: scanAtHome
 * waits for the started screen before following it, scratch renders the card before stroking it,
 * and answer presses a dialog button and lets the main looper run. Assertions read both the
 * screens and the server's visit records, which the tests also edit to steer the app's next
 * answer.
 */
package com.rentevio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.facebook.android.Facebook;
import com.ralrimex.rentevio.R;
import com.rentevio.activities.HomeActivity;
import com.rentevio.activities.LocationActivity;
import com.rentevio.activities.ScratcherActivity;
import com.rentevio.models.DataManager;
import com.rentevio.models.Prize;
import com.rentevio.utilities.WebService;

import java.util.Collections;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Jobs 11 to 14 and 22: scanning a store's code, the scratch card, redeeming, boasting, rating. */
public class ScratcherTest extends AppHarness {

	/** Scans the code on the home screen and opens the scratcher it leads to. */
	private ScratcherActivity scanAtHome(HomeActivity home, String code) throws Exception {
		click(home, R.id.btnScan);
		scanWith(home, code);
		// The scratcher is started only once the scan has been answered, hence the wait before
		// following it.
		waitFor(() -> shadowOf(home).peekNextStartedActivity() != null);
		return follow(home);
	}

	/** Scratches the card with a finger stroke across it. */
	private void scratch(ScratcherActivity scratcher) {
		render(scratcher);
		stroke(scratcher.findViewById(R.id.scratch_card), 20, 200, 80);
	}

	private void answer(String button) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Any label other than Yes presses the negative button. idle lets the button's handler run
		// before the caller checks the result.
		dialog.getButton(button.equals("Yes") ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
	}

	@Test
	public void scanAtHomeOrByLinkOpensTheScratcherAndReportsBadCodes() throws Exception {
		HomeActivity home = signedInHome();
		ScratcherActivity scratcher = scanAtHome(home, "BEAN100");
		assertEquals("Bean There Downtown", text(scratcher, R.id.txtLocationName));
		assertEquals(1, server.visits.size());

		click(home, R.id.btnScan);
		scanWith(home, "NOPE");
		waitFor(() -> "This code does not belong to any store.".equals(dialogMessage()));

		home.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("rentevio://scan/SLICE200")));
		waitFor(() -> shadowOf(home).peekNextStartedActivity() != null);
		assertEquals("Slice of Life SoHo", text(follow(home), R.id.txtLocationName));

		// Scanned again the same day once its time is used up.
		server.visits.get(1).put("MinutesAllowed", 0);
		// The link's code is lower case yet is refused as the same code, so codes match regardless
		// of case and no third visit is created.
		home.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("rentevio://scan/slice200")));
		waitFor(() -> "You can not scan the same Flip Code twice on the same day.".equals(dialogMessage()));
		assertEquals(2, server.visits.size());

		// Links without a host or a code are passed over.
		home.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("rentevio://scan")));
		home.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("rentevio:scan")));
		// Nothing can be waited for here, so a fixed pause gives any wrongly started scan time to
		// reach the server before the count is checked.
		pass(200);
		assertEquals(2, server.visits.size());
	}

	@Test
	public void scanOnTheStoreScreen() throws Exception {
		HomeActivity home = signedInHome();
		moveTo(LAT, LNG);
		// Row 0 is the nearby stores header, so row 2 is the second nearest store.
		tapRow((ListView) home.findViewById(R.id.listLocations), 2);
		LocationActivity store = follow(home);
		click(store, R.id.btnScan);
		scanWith(store, "SLICE200");
		waitFor(() -> shadowOf(store).peekNextStartedActivity() != null);
		ScratcherActivity scratcher = follow(store);
		assertEquals("Slice of Life SoHo", text(scratcher, R.id.txtLocationName));
	}

	@Test
	public void scratchRevealsAWinnerAndIsRemembered() throws Exception {
		HomeActivity home = signedInHome();
		ScratcherActivity scratcher = scanAtHome(home, "BEAN100");
		assertEquals("Winner!", text(scratcher, R.id.txtWinner));
		assertEquals("Free Latte", text(scratcher, R.id.txtPrize));
		assertEquals("Any size, one per visit.", text(scratcher, R.id.txtConditions));
		// The pattern takes 59 or 60 minutes because the countdown may already have ticked below
		// the full hour.
		waitFor(() -> text(scratcher, R.id.txtTimer).matches("(59|60)m \\d+s"));

		scratch(scratcher);
		Prize visit = DataManager.prizeAtIndex(0);
		assertTrue(visit.scratched);
		// The main looper is advanced two seconds before the bar is checked, so delayed work
		// posted after the scratch has run.
		shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
		assertEquals(View.VISIBLE, scratcher.findViewById(R.id.barBottom2).getVisibility());

		// A fresh scratcher for the same visit shows the card already removed, so the scratched
		// state outlives the screen. The home list row likewise now names the prize.
		ScratcherActivity again = launch(ScratcherActivity.class, new Intent(app, ScratcherActivity.class).putExtra("VisitID", visit.VisitID));
		assertEquals(View.INVISIBLE, again.findViewById(R.id.scratch_card).getVisibility());
		ListView list = (ListView) home.findViewById(R.id.listLocations);
		assertEquals("Free Latte", row(list, 1, R.id.txtName));

		// Its time runs out while the screen is away; coming back closes it.
		visit.ScanUtc = new java.util.Date(visit.ScanUtc.getTime() - 61 * 60 * 1000L);
		resume(scratcher);
		waitFor(() -> scratcher.isFinishing());
	}

	@Test
	public void scratchRevealsALoser() throws Exception {
		ScratcherActivity scratcher = scanAtHome(signedInHome(), "SLICE200");
		scratch(scratcher);
		assertEquals("Sorry!", text(scratcher, R.id.txtWinner));
		assertEquals("Not a winner", text(scratcher, R.id.txtPrize));
		assertTrue(DataManager.prizeAtIndex(0).scratched);
		assertEquals(View.INVISIBLE, scratcher.findViewById(R.id.barBottom2).getVisibility());

		// The card's vibration thread ends with its screen.
		long vibrating = threads("com.rentevio.views.ScratchCardView$VibrateThread");
		// The new screen starts its own thread, so a count back at its earlier value means the old
		// thread stopped rather than piling up.
		recreate(scratcher);
		waitFor(() -> threads("com.rentevio.views.ScratchCardView$VibrateThread") == vibrating);
	}

	@Test
	public void redeemAfterConfirming() throws Exception {
		ScratcherActivity scratcher = scanAtHome(signedInHome(), "BEAN100");
		scratch(scratcher);
		click(scratcher, R.id.btnRedeem2);
		assertEquals("Are you sure you want to redeem now?", dialogMessage());
		// The button stays disabled while the question is open, so a second tap cannot ask twice.
		// No enables it again and leaves the server visit unredeemed.
		assertFalse(scratcher.findViewById(R.id.btnRedeem2).isEnabled());
		answer("No");
		assertTrue(scratcher.findViewById(R.id.btnRedeem2).isEnabled());
		assertFalse(server.visits.get(0).getBoolean("Redeemed"));

		// A refusal or a failed call takes the progress down and lets the user try again.
		server.visits.get(0).put("Redeemed", true);
		click(scratcher, R.id.btnRedeem2);
		answer("Yes");
		waitFor(() -> "This prize was already redeemed.".equals(dialogMessage()));
		assertTrue(scratcher.findViewById(R.id.btnRedeem2).isEnabled());
		assertFalse(progressShown());
		server.visits.get(0).put("Redeemed", false);
		// Pointing the client at a path the server does not serve makes the call fail. The working
		// path is restored before the last attempt.
		WebService.serverUrl = server.url() + "gone/";
		click(scratcher, R.id.btnRedeem2);
		answer("Yes");
		waitFor(() -> scratcher.findViewById(R.id.btnRedeem2).isEnabled() && !progressShown());
		WebService.serverUrl = server.url() + "api/";

		click(scratcher, R.id.btnRedeem2);
		answer("Yes");
		// Success must reach both the server record and the local prize before the stamp shows.
		waitFor(() -> server.visits.get(0).getBoolean("Redeemed") && DataManager.prizeAtIndex(0).Redeemed);
		assertEquals(View.VISIBLE, scratcher.findViewById(R.id.redeemed_stamp).getVisibility());
	}

	@Test
	public void boastPostsToFacebookThenTheServer() throws Exception {
		Facebook.setAccount(facebookProfile("1001", "Ann Lee"), friends());
		ScratcherActivity scratcher = scanAtHome(signedInHome(), "BEAN100");
		scratch(scratcher);
		click(scratcher, R.id.btnBoast2);
		assertEquals(scratcher.findViewById(R.id.boastView), ((android.widget.ViewFlipper) scratcher.findViewById(R.id.flipMode)).getCurrentView());

		press(scratcher, "Send");
		assertEquals("You must enter a Boast message.", dialogMessage());
		EditText message = (EditText) scratcher.findViewById(R.id.editText);
		// 125 characters are appended but the field holds 120, and the counter shows what is left,
		// so it reads 0/120. The 19-character message below leaves 101.
		for (int i = 0; i < 125; i++)
			message.append("x");
		assertEquals(120, message.length());
		assertEquals("0/120", text(scratcher, R.id.txtCharacterCount));
		message.setText("");
		message.setText("Best latte in town!");
		assertEquals("101/120", text(scratcher, R.id.txtCharacterCount));
		press(scratcher, "Send");
		// Sending needs at least one service on, a rule checked after the empty-message one.
		assertEquals("You must turn Facebook and/or Twitter On.", dialogMessage());

		click(scratcher, R.id.chkFacebook);
		// Turning Facebook on links the account and sets the current user's FacebookID before the
		// send.
		waitFor(() -> "1001".equals(app.currentUser.FacebookID));
		press(scratcher, "Send");
		waitFor(() -> !server.visits.get(0).isNull("Boast"));
		assertEquals("Best latte in town!", server.visits.get(0).getString("Boast"));
		assertEquals("F", server.visits.get(0).getString("BoastedTo"));
		assertEquals("Best latte in town!", Facebook.getPosts().get(Facebook.getPosts().size() - 1).getString("message"));
		waitFor(() -> scratcher.findViewById(R.id.boastContainer2).getVisibility() == View.INVISIBLE);
	}

	@Test
	public void rateIsAskedAfterAWinAtMostOnceADay() throws Exception {
		HomeActivity home = signedInHome();
		ActivityManager manager = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
		scanAtHome(home, "BEAN100");
		// The last check is set 25 hours back, past the one-day gap. Earlier dialogs are cleared
		// so that only prompts from the loop below are counted.
		app.prefs.edit().putLong("LastAppRateCheck", System.currentTimeMillis() - 25 * 3600 * 1000L).commit();
		ShadowAlertDialog.reset();

		// Each pass sends the app to the background and back, 1.5 seconds apart. Two returns give
		// one prompt because the first stamps the check time anew.
		for (int visit = 0; visit < 2; visit++) {
			setProcess(manager, ActivityManager.RunningAppProcessInfo.IMPORTANCE_BACKGROUND);
			pass(1500);
			setProcess(manager, ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND);
			pass(1500);
		}
		assertTrue(System.currentTimeMillis() - app.prefs.getLong("LastAppRateCheck", 0) < 60000);
		int prompts = 0;
		for (android.app.Dialog dialog : ShadowAlertDialog.getShownDialogs())
			if (dialog instanceof AlertDialog && "Rate RenteVio".contentEquals(shadowOf((AlertDialog) dialog).getTitle()))
				prompts++;
		assertEquals(1, prompts);
	}

	private static boolean progressShown() {
		for (Dialog dialog : ShadowDialog.getShownDialogs())
			if (dialog instanceof ProgressDialog && dialog.isShowing())
				return true;
		return false;
	}

	private void setProcess(ActivityManager manager, int importance) {
		ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo();
		// The single listed process carries the app's package name, and its importance marks
		// background or foreground.
		process.processName = "com.ralrimex.rentevio";
		process.importance = importance;
		shadowOf(manager).setProcesses(Collections.singletonList(process));
	}
}
