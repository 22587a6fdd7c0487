/*
 * Each public request method names one server method and hands call a body built by params. call
 * runs the request on a new thread and passes the parsed reply to answer, which picks the delegate
 * callback and the thread it runs on. fetch is a plain blocking download and must be called off
 * the UI thread.
 */
package com.rentevio.utilities;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.rentevio.RenteVioApp;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Calls the app's web service. Each call posts its parameters as a JSON object to serverUrl plus
 * the method name, on a thread of its own. The server answers {"Success": true, "Data": ...} or
 * {"Success": false, "Message": "..."}; the delegate gets callSuccess with the data, callError
 * with the message, or callFail when the request fails or the reply is not understood. The tag
 * comes back unchanged, and the last argument of each call says whether the answer is delivered
 * on the UI thread.
 */
public class WebService {

	/** The server's base address; the start and the tests point it at the server on this machine. */
	public static String serverUrl = "http://localhost:8080/api/";

	// Sign-in and registration

	public static void signIn(String email, String password, String facebookId, WebServiceDelegate delegate, Object tag, boolean onUiThread) {
		// A sign-in made while signed out carries no MobileUserID, because call adds it only when
		// isSignedIn is true.
		call("SignIn", params("Email", email, "Password", password, "FacebookID", facebookId), delegate, tag, onUiThread);
	}

	/**
	 * Signs in by login ID alone, the method of the app's first versions.
	 */
	public static void OldSignIn(int loginId, WebServiceDelegate delegate, Object tag, boolean onUiThread) {
		call("OldSignIn", params("LoginID", loginId), delegate, tag, onUiThread);
	}

	public static void registerUser(String name, String email, String password, String facebookId, String facebookEmail, String gender, String dob, String zip, WebServiceDelegate delegate, Object tag, boolean onUiThread) {
		call("RegisterUser", params("Name", name, "Email", email, "Password", password, "FacebookID", facebookId, "FacebookEmail", facebookEmail, "Gender", gender, "Birthday", dob, "PostalCode", zip), delegate, tag, onUiThread);
	}

	public static void forgotPassword(String email, WebServiceDelegate delegate, Object tag, boolean onUiThread) {
		call("ForgotPassword", params("Email", email), delegate, tag, onUiThread);
	}

	public static void appVersion(WebServiceDelegate delegate, Object tag, boolean onUiThread) {
		call("AppVersion", params(), delegate, tag, onUiThread);
	}

	public static void updateNotificationCode(String code, WebServiceDelegate delegate, Object tag, boolean onUiThread) {
		call("UpdateNotificationCode", params("NotificationCode", code), delegate, tag, onUiThread);
	}

	// Stores

	public static void requestNearbyLocations(double lat, double lng, double radiusInMiles, WebServiceDelegate delegate, Object tag, boolean onUiThread) {
		call("NearbyLocations", params("Lat", lat, "Lng", lng, "RadiusInMiles", radiusInMiles), delegate, tag, onUiThread);
	}

	// Visits and prizes

	public static void requestPrize(String flipcode, double lat, double lng, WebServiceDelegate delegate, Object tag, boolean onUiThread) {
		call("RequestPrize", params("FlipCode", flipcode, "Lat", lat, "Lng", lng), delegate, tag, onUiThread);
	}

	public static void requestActivePrizes(WebServiceDelegate delegate, Object tag, boolean onUiThread) {
		call("ActivePrizes", params(), delegate, tag, onUiThread);
	}

	public static void redeemPrize(int visitId, WebServiceDelegate delegate, Object tag, boolean onUiThread) {
		call("RedeemPrize", params("VisitID", visitId), delegate, tag, onUiThread);
	}

	public static void boastPrize(int visitId, String boast, String boastedTo, WebServiceDelegate delegate, Object tag, boolean onUiThread) {
		call("BoastPrize", params("VisitID", visitId, "Boast", boast, "BoastedTo", boastedTo), delegate, tag, onUiThread);
	}

	// Gifts

	public static void requestActiveGifts(WebServiceDelegate delegate, Object tag, boolean onUiThread) {
		call("ActiveGifts", params(), delegate, tag, onUiThread);
	}

	public static void requestWrappingPapers(WebServiceDelegate delegate, Object tag, boolean onUiThread) {
		call("WrappingPapers", params(), delegate, tag, onUiThread);
	}

	public static void openGift(int visitId, WebServiceDelegate delegate, Object tag, boolean onUiThread) {
		call("OpenGift", params("VisitID", visitId), delegate, tag, onUiThread);
	}

	public static void redeemGift(int visitId, String flipcode, double lat, double lng, WebServiceDelegate delegate, Object tag, boolean onUiThread) {
		call("RedeemGift", params("VisitID", visitId, "FlipCode", flipcode, "Lat", lat, "Lng", lng), delegate, tag, onUiThread);
	}

	/**
	 * Gives a copy of the gift to the recipient: the user with recipientLoginId when it is above
	 * 0, otherwise the app user with that Facebook ID.
	 */
	public static void shareGift(int visitId, int recipientLoginId, String facebookId, String message, WebServiceDelegate delegate, Object tag, boolean onUiThread) {
		// Reads the current user's FacebookID on the caller's thread, so a current user must exist
		// when this is called.
		call("ShareGift", params("VisitID", visitId, "RecipientID", recipientLoginId, "FacebookID", facebookId, "Message", message,
				"FromFacebookID", RenteVioApp.App().currentUser.FacebookID), delegate, tag, onUiThread);
	}

	// Profile

	public static void requestUserStats(WebServiceDelegate delegate, Object tag, boolean onUiThread) {
		call("UserStats", params(), delegate, tag, onUiThread);
	}

	public static void requestUserProfile(WebServiceDelegate delegate, Object tag, boolean onUiThread) {
		call("UserProfile", params(), delegate, tag, onUiThread);
	}

	public static void requestAllowedGiftList(WebServiceDelegate delegate, Object tag, boolean onUiThread) {
		call("AllowedGiftList", params(), delegate, tag, onUiThread);
	}

	public static void allowedGiftToggle(int groupId, boolean allowed, WebServiceDelegate delegate, Object tag, boolean onUiThread) {
		// allowed is sent as a JSON boolean under GiftAllowed.
		call("AllowedGiftToggle", params("GroupID", groupId, "GiftAllowed", allowed), delegate, tag, onUiThread);
	}

	/**
	 * Reads the whole body of a GET request, such as a picture the server serves.
	 */
	public static byte[] fetch(String url) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try {
			// Any status other than 200 becomes an IOException naming the URL and the code.
			// disconnect runs in finally on every path.
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
				throw new IOException(url + " answered " + connection.getResponseCode());
			return readAll(connection.getInputStream());
		} finally {
			connection.disconnect();
		}
	}

	// Plumbing

	/**
	 * Builds the request from name and value pairs; a null value leaves its name out.
	 */
	private static JSONObject params(Object... namesAndValues) {
		JSONObject json = new JSONObject();
		try {
			// Names sit at even indexes and values at odd ones. For example, params("VisitID", 7,
			// "Boast", null) gives {"VisitID":7}. An odd count throws
			// ArrayIndexOutOfBoundsException, and a non-String name throws ClassCastException.
			for (int i = 0; i < namesAndValues.length; i += 2)
				json.put((String) namesAndValues[i], namesAndValues[i + 1]);
		} catch (JSONException e) {
			// org.json rejects NaN and infinite doubles. That rejection reaches the caller's
			// thread as an IllegalArgumentException, before any thread starts.
			throw new IllegalArgumentException(e);
		}
		return json;
	}

	private static void call(final String method, final JSONObject params, final WebServiceDelegate delegate, final Object tag, final boolean onUiThread) {
		new Thread() {
			public void run() {
				JSONObject reply = null;
				try {
					RenteVioApp app = RenteVioApp.App();
					// Read on the worker thread at send time, and the ID is put into the params
					// object itself.
					if (app.isSignedIn)
						params.put("MobileUserID", app.userLoginId);

					// serverUrl is read when each request starts, so a change affects only later
					// calls.
					HttpURLConnection connection = (HttpURLConnection) new URL(serverUrl + method).openConnection();
					try {
						connection.setDoOutput(true);
						connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
						OutputStream out = connection.getOutputStream();
						out.write(params.toString().getBytes("UTF-8"));
						out.close();
						// The body and the reply are both UTF-8. A reply that is not JSON throws
						// here, leaving reply null.
						reply = new JSONObject(new String(readAll(connection.getInputStream()), "UTF-8"));
					} finally {
						connection.disconnect();
					}

					// A missing Success, or a missing Data on success, throws JSONException, and
					// callFail then gets the parsed reply. A Data of null arrives as
					// JSONObject.NULL and still counts as success.
					if (reply.getBoolean("Success"))
						answer(delegate, tag, reply.get("Data"), null, null, onUiThread);
					else
						answer(delegate, tag, null, reply.getString("Message"), null, onUiThread);
				} catch (Exception e) {
					Log.e("WebService", method + " failed", e);
					// reply is null when the connection or parsing failed, and is the parsed
					// object when only its fields were wrong.
					answer(delegate, tag, null, null, reply, onUiThread);
				}
			}
		}.start();
	}

	/**
	 * Hands the outcome to the delegate: success when there is no error message and no failure,
	 * otherwise the error, otherwise the failure. A callSuccess that throws counts as a reply
	 * that was not understood.
	 */
	private static void answer(final WebServiceDelegate delegate, final Object tag, final Object data, final String error, final JSONObject failure, boolean onUiThread) {
		// failed is true only when neither data nor a message came. The success path never has
		// null data, because get returns JSONObject.NULL rather than null.
		final boolean failed = (data == null && error == null);
		Runnable runnable = new Runnable() {
			public void run() {
				if (error != null) {
					delegate.callError(error, tag);
				} else if (failed) {
					delegate.callFail(failure, tag);
				} else {
					try {
						delegate.callSuccess(data, tag);
					} catch (Exception e) {
						Log.e("WebService", "reply not understood", e);
						// On the success path failure is null, so a callSuccess that throws leads
						// to callFail(null, tag).
						delegate.callFail(failure, tag);
					}
				}
			}
		};
		// Posting only queues the runnable on the main thread. Otherwise the delegate runs on the
		// request thread and may do blocking work there.
		if (onUiThread)
			new Handler(Looper.getMainLooper()).post(runnable);
		else
			runnable.run();
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int n;
		// read returns -1 at the end of the stream, which ends the loop; the stream is closed here
		// once fully read.
		while ((n = in.read(buffer)) > 0)
			bytes.write(buffer, 0, n);
		in.close();
		return bytes.toByteArray();
	}
}
