/*
 * Gives each test a fresh StubServer over the files under stubs/server and points WebService at
 * it. After the test it closes every screen the test opened, stops the server and closes
 * DataManager's database. Screens are opened through launch or follow and kept in controllers,
 * which is how resume, recreate and teardown find them again. Work on other threads is awaited
 * with waitFor, which alternates running the main looper with short sleeps until a condition
 * holds; settle uses it to wait out WebService's threads. Other helpers type, click, stroke, feed
 * location fixes and scanner results, and seed users on the server or the phone.
 */
package com.rentevio;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.content.Intent;
import android.location.LocationManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.facebook.android.Facebook;
import com.google.zxing.client.android.CaptureActivity;
import com.ralrimex.rentevio.R;
import com.rentevio.activities.HomeActivity;
import com.rentevio.models.DataManager;
import com.rentevio.models.User;
import com.rentevio.server.StubServer;
import com.rentevio.utilities.WebService;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Runs the app in Robolectric against the stub server, and drives its screens as a user would.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppHarness {

	/** Near the New York stores of the stub server's data. */
	protected static final double LAT = 40.7130, LNG = -74.0050;

	/**
	 * Made anew in every test and stopped in stopAll; subclasses read what it recorded to check
	 * what the app sent.
	 */
	protected StubServer server;
	protected RenteVioApp app;
	/**
	 * Kept in launch order, so stopAll can close the newest screens first, as a back stack
	 * unwinds.
	 */
	private final List<ActivityController<? extends Activity>> controllers = new ArrayList<ActivityController<? extends Activity>>();

	@Before
	public void startServer() throws Exception {
		server = new StubServer(new File("stubs/server"));
		// serverUrl is a static field, so it must be set here, before any screen starts a call, or
		// calls would go to the previous test's address.
		WebService.serverUrl = server.url() + "api/";
		// Registers the stamp sound resource with ShadowMediaPlayer as 500 ms long with no
		// preparation delay; Robolectric's player needs registered info for a data source before
		// it can prepare it.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://com.ralrimex.rentevio/" + R.raw.stamp),
				new ShadowMediaPlayer.MediaInfo(500, 0));
		// setAccount is static, so clearing it keeps an account set by one test from reaching the
		// next; tests that need an account set it after this.
		Facebook.setAccount(null, null);
		// Robolectric starts each test with a new application, but the app's own statics stay.
		DataManager.clearSearchResults();
		// Taken after the statics are reset, so it is this test's application.
		app = RenteVioApp.App();
	}

	@After
	public void stopAll() {
		for (int i = controllers.size() - 1; i >= 0; i--) {
			try {
				// A screen that was already finished or destroyed can throw here; the exception is
				// swallowed so the other screens, the server and the database still get closed.
				controllers.get(i).pause().stop().destroy();
			} catch (RuntimeException e) {
				// already gone
			}
		}
		server.stop();
		DataManager.closeDatabase();
	}

	protected <T extends Activity> T launch(Class<T> type, Intent intent) {
		// setup runs the screen through create, start, resume and making it visible; the
		// controller is kept for teardown, and idle then runs what those steps posted.
		ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
		controllers.add(controller);
		idle();
		return controller.get();
	}

	/** Opens the screen the activity started last. */
	@SuppressWarnings("unchecked")
	protected <T extends Activity> T follow(Activity from) throws Exception {
		// getNextStartedActivity takes the intent off the shadow's queue, so each start can be
		// followed only once; the class named in it is launched with that same intent so its
		// extras arrive.
		Intent next = shadowOf(from).getNextStartedActivity();
		assertNotNull("no screen was opened", next);
		return (T) launch((Class<T>) Class.forName(next.getComponent().getClassName()), next);
	}

	/** Comes back to a screen, as when the one above it closes. */
	protected void resume(Activity activity) {
		// Matches by identity; an activity not opened through launch or follow is passed over
		// silently.
		for (ActivityController<? extends Activity> controller : controllers)
			if (controller.get() == activity)
				controller.pause().resume();
		idle();
	}

	/** Destroys the screen and makes it anew, as a rotation does, and lets its server calls be answered. */
	@SuppressWarnings("unchecked")
	protected <T extends Activity> T recreate(T activity) throws Exception {
		for (ActivityController<? extends Activity> controller : controllers)
			if (controller.get() == activity) {
				// The controller now holds a new activity; callers must use the returned one,
				// since the argument refers to the destroyed instance.
				controller.recreate();
				settle();
				return (T) controller.get();
			}
		throw new IllegalArgumentException("not launched here");
	}

	/** How many threads of the class with that name are alive. */
	protected static long threads(String className) {
		// Matches the exact runtime class of each Thread, so it counts instances of Thread
		// subclasses such as a nested thread class, not tasks run on plain threads.
		return Thread.getAllStackTraces().keySet().stream().filter(thread -> thread.getClass().getName().equals(className)).count();
	}

	/** Draws the screen once, as the display would. */
	protected void render(Activity activity) {
		View root = activity.getWindow().getDecorView();
		// The bitmap takes the root's laid-out size; Bitmap.createBitmap rejects a zero width or
		// height, so the window must have been laid out, as setup does.
		root.draw(new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888)));
	}

	/**
	 * Runs the flipper's in animation on the view it now shows, as ViewFlipper does on a device
	 * (Robolectric's ViewFlipper switches views without animating).
	 */
	protected void runFlip(Activity activity) {
		ViewFlipper flipper = (ViewFlipper) activity.findViewById(R.id.flipMode);
		flipper.getCurrentView().startAnimation(flipper.getInAnimation());
		// Advances the main looper's clock by one second, so the animation runs to its end along
		// with anything else due in that time.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	protected void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Lets the server and the app's threads work until the condition holds. */
	protected void waitFor(Callable<Boolean> condition) throws Exception {
		// 1000 rounds with a 10 ms sleep give about ten seconds of wall time; the condition is
		// checked after each idle, so callbacks that background threads posted to the main looper
		// have run before it is tested.
		for (int i = 0; i < 1000; i++) {
			idle();
			if (condition.call())
				return;
			Thread.sleep(10);
		}
		fail("timed out");
	}

	/** Lets the app's threads and the main looper run for that long. */
	protected void pass(long millis) throws Exception {
		// Uses wall time, not the looper's clock: pass(300) loops about 30 times, and a span past
		// waitFor's ten-second cap fails with a timeout.
		long until = System.currentTimeMillis() + millis;
		waitFor(() -> System.currentTimeMillis() > until);
	}

	/**
	 * Sets the text directly, with no key events and no idle; whatever that posts runs at the next
	 * idle.
	 */
	protected void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	protected void click(Activity activity, int id) {
		activity.findViewById(id).performClick();
		idle();
	}

	/** Presses the shown button with this text. */
	protected void press(Activity activity, String label) {
		// Searches only the activity's own window; a dialog has its own window, so its buttons are
		// pressed through the dialog instead.
		View button = find(activity.getWindow().getDecorView(), label);
		assertNotNull("no button " + label, button);
		button.performClick();
		idle();
	}

	private static View find(View view, String label) {
		// A view that is INVISIBLE or GONE hides its whole subtree; the search is depth first and
		// the first match in child order wins.
		if (view.getVisibility() != View.VISIBLE)
			return null;
		// The match is exact and case-sensitive; buttons qualify because Button extends TextView.
		if (view instanceof TextView && label.contentEquals(((TextView) view).getText()))
			return view;
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = find(((ViewGroup) view).getChildAt(i), label);
				if (found != null)
					return found;
			}
		return null;
	}

	protected String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	protected String dialogMessage() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Reads the latest dialog shown since the last ShadowAlertDialog.reset, even if it has
		// since been dismissed; null when none was shown.
		return dialog == null ? null : shadowOf(dialog).getMessage().toString();
	}

	/** Registers a user on the server, as an earlier install would have. */
	protected int registerOnServer(String name, String email, String facebookId) throws Exception {
		// Calls the server directly rather than through the app; the password here is the one
		// signedInHome later stores on the phone.
		JSONObject reply = server.call("RegisterUser", new JSONObject().put("Name", name).put("Email", email)
				.put("Password", "secret1").put("FacebookID", facebookId).put("Gender", "female")
				.put("Birthday", "1990-05-17").put("PostalCode", "10004"));
		// getJSONObject and getInt throw JSONException if the reply lacks Data or MobileUserID.
		return reply.getJSONObject("Data").getInt("MobileUserID");
	}

	/**
	 * A returning user, ann@example.com, stored on the phone by an earlier run and signed in
	 * again by HomeActivity; the user scanned the codes earlier today.
	 */
	protected HomeActivity signedInHome(String... scannedCodes) throws Exception {
		int userId = registerOnServer("Ann Lee", "ann@example.com", null);
		for (String code : scannedCodes)
			server.call("RequestPrize", new JSONObject().put("MobileUserID", userId).put("FlipCode", code));
		storeUser(userId, "ann@example.com", "secret1", null);
		HomeActivity home = launch(HomeActivity.class, null);
		// Waits until the app has signed in and pulled exactly one prize per code; with no codes,
		// only the sign-in is awaited.
		waitFor(() -> app.isSignedIn && DataManager.prizeCount() == scannedCodes.length);
		settle();
		return home;
	}

	/**
	 * Waits until the server has answered every call the app has made, and lets the answers run.
	 * A refresh that lands later would rebuild the caches under a screen opened meanwhile.
	 */
	private void settle() throws Exception {
		// Matches threads whose class name starts with WebService's, which covers its nested and
		// anonymous classes such as WebService$1; a call that never ends makes this time out after
		// about ten seconds.
		waitFor(() -> Thread.getAllStackTraces().keySet().stream()
				.noneMatch(thread -> thread.getClass().getName().startsWith(WebService.class.getName())));
		// Idles once more so the callbacks posted by the last thread before it ended also run.
		idle();
	}

	/** Strokes a finger across the view from one point to another. */
	protected void stroke(View view, float fromX, float toX, float y) {
		// All three events share the down time t and are stamped 0, 50 and 100 ms after it; the
		// single MOVE jumps straight to toX, so the view sees the stroke in one step.
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, toX, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, toX, y, 0));
		idle();
	}

	/** Stores the user as signed in on the phone, then starts the app again. */
	protected void storeUser(int loginId, String email, String password, String facebookId) {
		User user = new User();
		user.LoginId = loginId;
		user.Name = "Ann Lee";
		user.Email = email;
		user.Password = password;
		user.FacebookID = facebookId;
		user.save();
		// commit writes synchronously, so the LoginID is stored before onCreate runs.
		app.prefs.edit().putInt("LoginID", loginId).commit();
		// Closing the database and calling onCreate again imitates the app starting afresh on what
		// was just saved.
		DataManager.closeDatabase();
		app.onCreate();
	}

	/** The text shown by the view with that id in the list's row at that position. */
	protected String row(ListView list, int position, int id) {
		// A null convertView makes the adapter build a new row on every call; positions count
		// header rows as the adapter does.
		View row = list.getAdapter().getView(position, null, list);
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/** Taps the list's row at that position. */
	protected void tapRow(ListView list, int position) {
		// The item click gets a freshly built row, not the one on screen, with the position also
		// passed as the id.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
		idle();
	}

	/** A location fix reaches the app; it waits for the nearby stores. */
	protected void moveTo(double lat, double lng) throws Exception {
		android.location.Location fix = new android.location.Location(LocationManager.PASSIVE_PROVIDER);
		fix.setLatitude(lat);
		fix.setLongitude(lng);
		// Stamped with the current time so the fix is as fresh as a real one.
		fix.setTime(System.currentTimeMillis());
		final int[] updates = new int[1];
		// Registered before the fix is simulated, so a broadcast sent as a result of it is not
		// missed.
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				updates[0]++;
			}
		}, new IntentFilter("LOCATIONS_UPDATED"));
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
		// Any LOCATIONS_UPDATED broadcast from now on satisfies the wait, whichever part of the
		// app sends it.
		waitFor(() -> updates[0] > 0);
	}

	/** Scans a code with the scanner screen that the activity opened. */
	protected void scanWith(Activity from, String code) throws Exception {
		// Takes the activity's pending start, which must be the scanner request; launching with
		// that same intent lets the result below match it.
		Intent request = shadowOf(from).getNextStartedActivity();
		Activity capture = launch(CaptureActivity.class, request);
		// Relies on the capture screen's content being a form whose first child is the code field
		// and whose second is the button that returns it.
		android.view.ViewGroup form = (android.view.ViewGroup) ((android.view.ViewGroup) capture.findViewById(android.R.id.content)).getChildAt(0);
		((EditText) form.getChildAt(0)).setText(code);
		form.getChildAt(1).performClick();
		// Hands the capture screen's result code and intent to the opener as the result of that
		// same request, as closing the scanner would.
		shadowOf(from).receiveResult(request, shadowOf(capture).getResultCode(), shadowOf(capture).getResultIntent());
		idle();
	}

	protected static JSONObject facebookProfile(String id, String name) throws Exception {
		return new JSONObject().put("id", id).put("name", name).put("email", name.split(" ")[0].toLowerCase() + "@example.com")
				.put("gender", "male").put("birthday", "03/04/1985");
	}

	protected JSONArray friends(Object... idsAndNames) throws Exception {
		JSONArray friends = new JSONArray();
		// Arguments alternate id and name; an odd count throws ArrayIndexOutOfBoundsException on
		// the last id. Every friend's picture points at the server's image.
		for (int i = 0; i < idsAndNames.length; i += 2)
			friends.put(new JSONObject().put("uid", idsAndNames[i]).put("name", idsAndNames[i + 1]).put("pic_square", server.url() + "images/friend.png"));
		return friends;
	}
}
