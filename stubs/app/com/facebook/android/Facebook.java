// Stand-in for the Facebook SDK's Facebook session: sign-in is answered at once from the account
// the host program has put in with setAccount (no dialog, no network), and the feed posts made
// through AsyncFacebookRunner are recorded for the host to read with getPosts.
package com.facebook.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public class Facebook {

	/** How long a new access token lasts: 60 days, in seconds. */
	private static final long EXPIRES_IN_SECONDS = 60L * 24 * 60 * 60;

	private static JSONObject accountProfile;
	private static JSONArray accountFriends;
	private static final List<Bundle> posts = Collections.synchronizedList(new ArrayList<Bundle>());
	private static int postCount;

	private volatile String accessToken;
	private volatile long accessExpires;

	/**
	 * The application ID is not checked.
	 */
	public Facebook(String appId) {
	}

	/**
	 * True when an access token is set and has not expired (an expiry of 0 never expires).
	 */
	public boolean isSessionValid() {
		long expires = accessExpires;
		return accessToken != null && (expires == 0 || System.currentTimeMillis() < expires);
	}

	/**
	 * Signs in at once with the account on the device, calling the listener before returning:
	 * onComplete with "access_token" and "expires_in" when there is an account, otherwise
	 * onFacebookError.
	 */
	public void authorize(Activity activity, String[] permissions, DialogListener listener) {
		// Permissions are ignored and no login dialog or single sign-on runs, whereas the SDK's
		// authorize returns at once and reports through the listener later.
		if (getProfile() == null) {
			listener.onFacebookError(new FacebookError("No Facebook account is signed in on this device."));
			return;
		}
		String token = "fb-" + UUID.randomUUID();
		accessExpires = System.currentTimeMillis() + EXPIRES_IN_SECONDS * 1000;
		accessToken = token;

		Bundle values = new Bundle();
		values.putString("access_token", token);
		values.putString("expires_in", String.valueOf(EXPIRES_IN_SECONDS));
		listener.onComplete(values);
	}

	/**
	 * Nothing is left to finish here, as authorize signs in at once.
	 */
	public void authorizeCallback(int requestCode, int resultCode, Intent data) {
	}

	public String getAccessToken() {
		return accessToken;
	}

	public void setAccessToken(String token) {
		accessToken = token;
	}

	public long getAccessExpires() {
		return accessExpires;
	}

	public void setAccessExpires(long time) {
		accessExpires = time;
	}

	/**
	 * Host side: puts in who is signed in on the device. profile holds "id", "name", "email",
	 * "gender", "birthday"; each friend holds "uid", "name", "pic_square". A null profile means
	 * no account.
	 */
	public static synchronized void setAccount(JSONObject profile, JSONArray friends) {
		accountProfile = profile;
		accountFriends = friends;
	}

	/**
	 * Host side: the live list of the parameters of each feed post made, oldest first.
	 */
	public static List<Bundle> getPosts() {
		return posts;
	}

	static synchronized JSONObject getProfile() {
		return accountProfile;
	}

	static synchronized JSONArray getFriends() {
		return accountFriends;
	}

	/**
	 * Records a feed post and returns its number (1 for the first).
	 */
	static synchronized int addPost(Bundle parameters) {
		posts.add(parameters);
		postCount++;
		return postCount;
	}

	/**
	 * Has no onError(DialogError) or onCancel(), which the SDK's DialogListener also declares, so
	 * neither outcome is ever reported.
	 */
	public static interface DialogListener {

		void onComplete(Bundle values);

		void onFacebookError(FacebookError e);
	}
}
