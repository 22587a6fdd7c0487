/*
 * Holds the app-wide state that activities reach through App() and the static fields. onCreate
 * opens the database, loads the fonts and the Facebook session, and restores the stored user;
 * userSignedIn then starts the server refreshes. Each refresh sends a WebService request tagged
 * with one of the REQUEST_TYPE numbers and passes this object as the delegate, so every answer
 * comes back to callSuccess. callSuccess picks its branch by tag and writes the data through
 * DataManager. Each passive location fix asks for the stores around it, and the stored result is
 * announced with a LOCATIONS_UPDATED local broadcast. The progress dialog and the UI handler are
 * static and shared by every activity.
 */
package com.rentevio;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.google.android.c2dm.C2DMessaging;
import com.rentevio.models.DataManager;
import com.rentevio.models.User;
import com.rentevio.models.WrappingPaper;
import com.rentevio.utilities.WebService;
import com.rentevio.utilities.WebServiceDelegate;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The application: the signed-in user, the current location, the shared Facebook session and
 * fonts, and the background refreshes of prizes, gifts, wrapping papers and nearby stores.
 */
public class RenteVioApp extends Application implements WebServiceDelegate {

	/** Stores within this many miles of the current location are kept and listed. */
	private static final double RADIUS_IN_MILES = 25;
	private static final String FACEBOOK_APP_ID = "rentevio";
	private static final String[] FACEBOOK_PERMISSIONS = { "email", "user_birthday", "publish_stream" };
	private static final String C2DM_SENDER = "dummy@google.com";

	private static final String PREF_LOGIN_ID = "LoginID";
	private static final String PREF_OLD_LOGIN_METHOD = "UseOldAppUserLoginMethod";

	/**
	 * Set in onCreate before any activity runs and never cleared; App() returns it.
	 */
	private static RenteVioApp app;

	/** True from launch until the first HomeActivity starts its update thread. */
	public static boolean AppStarting;
	/** True while nearby stores are being stored, so the lists leave the location cache alone. */
	public static boolean updatingLocations;
	/** Users of the app's first versions sign in by login ID until they sign in another way. */
	public static boolean UseOldAppUserLoginMethod;

	public static Facebook facebook;
	public static AsyncFacebookRunner asyncFacebook;

	public static Typeface tfTrebuchetMS;
	public static Typeface tfTrebuchetMSBold;
	public static Typeface tfGeorgiaBoldItalic;
	public static Typeface tfLeagueGothic;

	private static Handler uiHandler;
	private static ProgressDialog progressDialog;

	public SharedPreferences prefs;
	public User currentUser;
	public android.location.Location currentLocation;
	public boolean isSignedIn;
	/**
	 * Stays 0 while signed out; WebService sends it as MobileUserID whenever isSignedIn is true.
	 */
	public int userLoginId;

	// Tags of this class's own web service requests
	private final Number REQUEST_TYPE_PRIZES = 0;
	private final Number REQUEST_TYPE_GIFTS = 1;
	private final Number REQUEST_TYPE_PAPERS = 2;
	private final Number REQUEST_TYPE_LOCATIONS = 3;

	public static RenteVioApp App() {
		return app;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		app = this;
		AppStarting = true;
		updatingLocations = false;
		// Bound to the main looper, so DisplayProgress and RemoveProgress work from worker threads
		// such as those delivering WebService answers.
		uiHandler = new Handler(Looper.getMainLooper());

		prefs = getSharedPreferences("RenteVio", Context.MODE_PRIVATE);
		// Defaults to true, so the old login-ID method stays on until stopUsingOldAppLoginMethod
		// stores false.
		UseOldAppUserLoginMethod = prefs.getBoolean(PREF_OLD_LOGIN_METHOD, true);

		// The database is opened ahead of the user lookup and the cache reload below.
		DataManager.openDatabase(this, RADIUS_IN_MILES);

		tfTrebuchetMS = Typeface.createFromAsset(getAssets(), "fonts/TrebuchetMS.ttf");
		tfTrebuchetMSBold = Typeface.createFromAsset(getAssets(), "fonts/TrebuchetMS-Bold.ttf");
		tfGeorgiaBoldItalic = Typeface.createFromAsset(getAssets(), "fonts/Georgia-BoldItalic.ttf");
		tfLeagueGothic = Typeface.createFromAsset(getAssets(), "fonts/LeagueGothic.ttf");

		facebook = new Facebook(FACEBOOK_APP_ID);
		asyncFacebook = new AsyncFacebookRunner(facebook);

		// The stored user comes back by its login ID; HomeActivity signs it in again.
		int loginId = prefs.getInt(PREF_LOGIN_ID, 0);
		// PREF_LOGIN_ID defaults to 0, so a first launch, or a launch after SignOut, skips the
		// lookup and leaves currentUser null.
		if (loginId > 0) {
			currentUser = DataManager.getUserByLoginId(loginId);
		}
		if (currentUser != null) {
			// Restoring the saved token and expiry lets the Facebook session outlive a restart
			// without a new authorize.
			facebook.setAccessToken(currentUser.FacebookAccessToken);
			facebook.setAccessExpires(currentUser.FacebookExpirationDate);
		}

		DataManager.reloadCache();
	}

	// Sign-in

	public void userSignedIn(int loginId, boolean sendNotificationCode) {
		// This flag must be set first. updateActivePrizes and updateActiveGifts do nothing while
		// it is false, and WebService adds MobileUserID only when it is true.
		isSignedIn = true;
		userLoginId = loginId;
		// Saved so the next onCreate can find the user again.
		prefs.edit().putInt(PREF_LOGIN_ID, loginId).commit();

		DataManager.reloadPrizeCache();
		DataManager.reloadGiftCache();
		updateActivePrizes();
		updateActiveGifts();

		if (sendNotificationCode) {
			// Push registration runs only when the caller passes true.
			C2DMessaging.register(this, C2DM_SENDER);
		}
	}

	public void SignOut() {
		isSignedIn = false;
		userLoginId = 0;
		currentUser = null;
		// Removing the stored ID makes the next onCreate find no user.
		prefs.edit().remove(PREF_LOGIN_ID).commit();
		DataManager.flushUserData();
	}

	public void stopUsingOldAppLoginMethod() {
		UseOldAppUserLoginMethod = false;
		// Persisted so that onCreate on later launches reads false.
		prefs.edit().putBoolean(PREF_OLD_LOGIN_METHOD, false).commit();
	}

	/**
	 * Signs in to Facebook, keeps the session on the current user and announces it with a local
	 * FACEBOOK_LOGIN broadcast.
	 */
	public void FacebookAuthorize(final Activity activity) {
		facebook.authorize(activity, FACEBOOK_PERMISSIONS, new Facebook.DialogListener() {
			public void onComplete(Bundle values) {
				// With no current user the login is still broadcast but nothing is saved, so the
				// session lives only in the shared Facebook object.
				if (currentUser != null) {
					currentUser.FacebookAccessToken = facebook.getAccessToken();
					currentUser.FacebookExpirationDate = facebook.getAccessExpires();
					currentUser.save();
				}
				LocalBroadcastManager.getInstance(RenteVioApp.this).sendBroadcast(new Intent("FACEBOOK_LOGIN"));
			}

			public void onFacebookError(FacebookError e) {
				DisplayError(activity, e.getMessage());
			}
		});
	}

	// Server refreshes

	/**
	 * Marks the cached prizes invalid when asking, so that the reply's purge drops those the
	 * server no longer has but keeps a prize scanned while the request was on its way.
	 */
	public void updateActivePrizes() {
		if (isSignedIn) {
			DataManager.invalidatePrizes();
			WebService.requestActivePrizes(this, REQUEST_TYPE_PRIZES, true);
		}
	}

	/**
	 * Follows the same invalidate-then-request order as updateActivePrizes, so purgeGifts in the
	 * reply drops only the gifts the server no longer lists.
	 */
	public void updateActiveGifts() {
		if (isSignedIn) {
			DataManager.invalidateGifts();
			WebService.requestActiveGifts(this, REQUEST_TYPE_GIFTS, true);
		}
	}

	public void updateGiftWrappingPaper() {
		// Runs whether or not anyone is signed in. The answer arrives on the request thread
		// because the papers branch of callSuccess downloads each image, and such network reads
		// cannot run on the UI thread.
		WebService.requestWrappingPapers(this, REQUEST_TYPE_PAPERS, false);
	}

	// Location

	private LocationListener locationListener = new LocationListener() {
		public void onLocationChanged(android.location.Location location) {
			// Stored before asking, so currentLocation holds this fix even if the request fails.
			currentLocation = location;
			// With onUiThread false, the locations branch of callSuccess runs on the request
			// thread.
			WebService.requestNearbyLocations(location.getLatitude(), location.getLongitude(), RADIUS_IN_MILES, RenteVioApp.this, REQUEST_TYPE_LOCATIONS, false);
		}

		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

		public void onProviderEnabled(String provider) {
		}

		public void onProviderDisabled(String provider) {
		}
	};

	/**
	 * Passive updates: the app takes the fixes that other apps ask for, at no cost of its own.
	 */
	public void startLocationUpdates() {
		LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		// A minimum time and distance of 0 deliver every passive fix, and each fix starts its own
		// nearby-stores request.
		locationManager.requestLocationUpdates(LocationManager.PASSIVE_PROVIDER, 0, 0, locationListener);
	}

	public void stopLocationUpdates() {
		LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		// Removal works only with the same listener object that startLocationUpdates registered.
		locationManager.removeUpdates(locationListener);
	}

	// Messages

	public void DisplayError(final Activity activity, final String message) {
		activity.runOnUiThread(new Runnable() {
			public void run() {
				// A finishing activity may have no window left to show the dialog in.
				if (!activity.isFinishing()) {
					new AlertDialog.Builder(activity).setMessage(message).setPositiveButton("OK", null).show();
				}
			}
		});
	}

	/**
	 * Shows the one progress dialog over the activity; RemoveProgress takes it down. Both may be
	 * called from any thread.
	 */
	public static void DisplayProgress(final Activity activity) {
		uiHandler.post(new Runnable() {
			public void run() {
				// Dismissing the previous dialog keeps at most one on screen even when
				// DisplayProgress is called twice.
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
				progressDialog = ProgressDialog.show(activity, null, "Please wait...", true);
			}
		});
	}

	public static void RemoveProgress() {
		uiHandler.post(new Runnable() {
			public void run() {
				// Both methods post through the same handler. A RemoveProgress made after a
				// DisplayProgress therefore always runs after it.
				if (progressDialog != null) {
					progressDialog.dismiss();
					progressDialog = null;
				}
			}
		});
	}

	// Web service answers

	public void callSuccess(Object result, Object tag) throws Exception {
		// The tags are compared with ==, which matches because WebService hands back the same
		// Number object this class passed in.
		if (tag == REQUEST_TYPE_PRIZES) {
			JSONArray prizes = (JSONArray) result;
			for (int i = 0; i < prizes.length(); i++) {
				// Prizes and gifts were requested with onUiThread true, so these two branches run
				// on the main thread.
				DataManager.updatePrize(prizes.getJSONObject(i));
			}
			// The purge runs only after every prize in the reply has been stored, so it removes
			// only those still marked invalid.
			DataManager.purgePrizes();
		} else if (tag == REQUEST_TYPE_GIFTS) {
			JSONArray gifts = (JSONArray) result;
			for (int i = 0; i < gifts.length(); i++) {
				DataManager.updateGift(gifts.getJSONObject(i));
			}
			DataManager.purgeGifts();
			// The gift list shows each gift on its own paper; fetch the papers when one is new.
			for (int i = 0; i < DataManager.giftCount(); i++) {
				// The break sends at most one papers request per gifts reply. That request takes
				// no parameters, and the papers branch stores whatever it returns.
				if (DataManager.getWrappingPaper(DataManager.giftAtIndex(i).GiftWrappingPaperID) == null) {
					updateGiftWrappingPaper();
					break;
				}
			}
		} else if (tag == REQUEST_TYPE_PAPERS) {
			JSONArray papers = (JSONArray) result;
			for (int i = 0; i < papers.length(); i++) {
				WrappingPaper paper = DataManager.updateWrappingPaper(papers.getJSONObject(i));
				try {
					// Each paper is saved as one file under the app's files directory. A failed
					// download or write is logged, and the loop moves on to the next paper.
					FileOutputStream out = new FileOutputStream(new File(getFilesDir(), paper.fileName()));
					out.write(WebService.fetch(paper.Image));
					out.close();
				} catch (IOException e) {
					Log.e("RenteVioApp", "wrapping paper " + paper.GiftWrappingPaperID + " not saved", e);
				}
			}
		} else if (tag == REQUEST_TYPE_LOCATIONS) {
			JSONObject nearby = (JSONObject) result;
			// Raised before the first write and cleared in finally, so a missing Accounts, Groups
			// or Locations array still clears it. The exception then reaches WebService, which
			// turns it into callFail, and no broadcast is sent.
			updatingLocations = true;
			try {
				JSONArray accounts = nearby.getJSONArray("Accounts");
				for (int i = 0; i < accounts.length(); i++) {
					DataManager.updateAccount(accounts.getJSONObject(i));
				}
				JSONArray groups = nearby.getJSONArray("Groups");
				for (int i = 0; i < groups.length(); i++) {
					DataManager.updateGroup(groups.getJSONObject(i));
				}
				JSONArray locations = nearby.getJSONArray("Locations");
				for (int i = 0; i < locations.length(); i++) {
					DataManager.updateLocation(locations.getJSONObject(i));
				}
				// The location cache is reloaded once, after all three lists are stored.
				DataManager.reloadLocationCache();
			} finally {
				updatingLocations = false;
			}
			// Sent from the request thread; LocalBroadcastManager accepts broadcasts from any
			// thread.
			LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("LOCATIONS_UPDATED"));
		}
	}

	public void callError(String error, Object tag) {
		// Errors and failures are only logged: no retry is made and no broadcast is sent.
		Log.e("RenteVioApp", "server refused: " + error);
	}

	public void callFail(JSONObject result, Object tag) {
		Log.e("RenteVioApp", "request failed");
	}
}
