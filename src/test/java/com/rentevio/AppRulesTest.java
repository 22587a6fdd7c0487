/*
 * Drives three rules through the harness: which screen each home list row opens with and without a
 * search, how WebService reports success, error and failure to a WebServiceDelegate with the
 * caller's tag on the chosen thread, and when AppRater shows its rating question.
 */
package com.rentevio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;

import com.ralrimex.rentevio.R;
import com.rentevio.activities.HomeActivity;
import com.rentevio.activities.LocationActivity;
import com.rentevio.activities.ScratcherActivity;
import com.rentevio.activities.SignInActivity;
import com.rentevio.models.DataManager;
import com.rentevio.utilities.AppRater;
import com.rentevio.utilities.WebService;
import com.rentevio.utilities.WebServiceDelegate;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/** The home list's row mapping, the web service's answers, and when the rate question is asked. */
public class AppRulesTest extends AppHarness {

	private Intent tapped(HomeActivity home, ListView list, int position) {
		tapRow(list, position);
		// Consumes the intent the tap started, so the next call sees only its own tap; null when
		// the row opens nothing.
		return shadowOf(home).getNextStartedActivity();
	}

	@Test
	public void homeRowsMapToVisitsAndStoresWithAndWithoutSearch() throws Exception {
		HomeActivity home = signedInHome("BEAN100");
		moveTo(LAT, LNG);
		ListView list = (ListView) home.findViewById(R.id.listLocations);

		// With one prize, positions 0 and 2 open nothing, position 1 opens the visit, and position
		// 4 opens the store with LocationID 200.
		assertNull(tapped(home, list, 0));
		Intent visit = tapped(home, list, 1);
		assertEquals(ScratcherActivity.class.getName(), visit.getComponent().getClassName());
		assertEquals(DataManager.prizeAtIndex(0).VisitID, visit.getIntExtra("VisitID", 0));
		assertNull(tapped(home, list, 2));
		assertEquals(200, tapped(home, list, 4).getIntExtra("LocationID", 0));

		EditText search = (EditText) home.findViewById(R.id.txtSearch);
		search.setText("bean");
		// The done action runs the search; afterwards position 1 is the first match and opens
		// LocationID 101.
		search.onEditorAction(EditorInfo.IME_ACTION_DONE);
		Intent store = tapped(home, list, 1);
		assertEquals(LocationActivity.class.getName(), store.getComponent().getClassName());
		assertEquals(101, store.getIntExtra("LocationID", 0));
	}

	/** Keeps what the web service answered, the tag, and whether it came on the UI thread. */
	private static class Answer implements WebServiceDelegate {
		String kind;
		Object result;
		Object tag;
		boolean onUiThread;

		private void keep(String kind, Object result, Object tag) {
			// Recorded on the thread that delivered the answer, so the test can tell main-looper
			// delivery from a worker thread.
			this.onUiThread = Looper.myLooper() == Looper.getMainLooper();
			this.result = result;
			this.tag = tag;
			this.kind = kind;
		}

		public void callSuccess(Object result, Object tag) {
			keep("success", result, tag);
		}

		public void callFail(JSONObject result, Object tag) {
			keep("fail", result, tag);
		}

		public void callError(String error, Object tag) {
			keep("error", error, tag);
		}
	}

	@Test
	public void webServiceAnswersSuccessErrorOrFailWithTheCallersTag() throws Exception {
		Object tag = new Object();
		Answer success = new Answer();
		// With true the answer is expected on the main looper; with false, as in the
		// forgotPassword call below, on another thread.
		WebService.appVersion(success, tag, true);
		waitFor(() -> success.kind != null);
		assertEquals("success", success.kind);
		// The delta of 0 requires an exact match.
		assertEquals(1.0, ((JSONObject) success.result).getDouble("AppVersion"), 0);
		assertSame(tag, success.tag);
		assertTrue(success.onUiThread);

		Answer error = new Answer();
		WebService.forgotPassword("nobody@example.com", error, tag, false);
		waitFor(() -> error.kind != null);
		assertEquals("error", error.kind);
		assertEquals("No account uses this e-mail address.", error.result);
		assertFalse(error.onUiThread);

		// With the server stopped the call cannot connect, and the test expects callFail, still
		// carrying the tag.
		server.stop();
		Answer fail = new Answer();
		WebService.appVersion(fail, tag, true);
		waitFor(() -> fail.kind != null);
		assertEquals("fail", fail.kind);
		assertSame(tag, fail.tag);
	}

	@Test
	public void rateIsAskedAfterEnoughUsesAndDaysUntilNoThanks() throws Exception {
		Activity activity = launch(SignInActivity.class, null);
		// Called with true, no dialog appears, before or after one recorded use; called with false
		// it appears at once.
		AppRater.displayAsk2Rate(activity, 0, 1, true);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		AppRater.increaseAppUsed(activity);
		AppRater.displayAsk2Rate(activity, 1, 1, true);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		AppRater.displayAsk2Rate(activity, 0, 1, false);
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		// Not cancelable, so only its buttons dismiss it.
		assertFalse(shadowOf(ask).isCancelable());
		ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		// Clears the remembered dialog so the last check sees only a dialog shown after the
		// negative answer.
		ShadowAlertDialog.reset();
		AppRater.displayAsk2Rate(activity, 0, 1, true);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}
}
