// Stand-in for the Facebook SDK's AsyncFacebookRunner: each request is answered on a new
// background thread from the account the host put in with Facebook.setAccount ("me", "fql"
// friends, "me/feed" posts, which are recorded); nothing goes over the network.
package com.facebook.android;

import android.content.Context;
import android.os.Bundle;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;

import org.json.JSONArray;
import org.json.JSONObject;

public class AsyncFacebookRunner {

	private final Facebook facebook;

	public AsyncFacebookRunner(Facebook facebook) {
		this.facebook = facebook;
	}

	/**
	 * A GET request with no parameters and a null state.
	 */
	public void request(String graphPath, RequestListener listener) {
		request(graphPath, new Bundle(), "GET", listener, null);
	}

	/**
	 * Answers the request on a new background thread; state is handed back to the listener.
	 */
	public void request(final String graphPath, final Bundle parameters, final String httpMethod,
			final RequestListener listener, final Object state) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				answer(graphPath, parameters, httpMethod, listener, state);
			}
		}, "AsyncFacebookRunner").start();
	}

	/**
	 * Clears the session's token; a listener is told "true" at once.
	 */
	public void logout(Context context, RequestListener listener) {
		// Runs on the caller's thread and makes no network call, whereas the SDK's runner logs out
		// on a new thread and hands the server's reply to onComplete.
		facebook.setAccessToken(null);
		facebook.setAccessExpires(0);
		if (listener != null) {
			listener.onComplete("true", null);
		}
	}

	/**
	 * Only onComplete and onFacebookError are ever called here; the I/O and URL callbacks that the
	 * SDK's network requests can trigger never fire.
	 */
	private void answer(String graphPath, Bundle parameters, String httpMethod,
			RequestListener listener, Object state) {
		JSONObject profile = Facebook.getProfile();
		if (!facebook.isSessionValid()) {
			listener.onFacebookError(new FacebookError("The Facebook session is not valid."), state);
		} else if (profile == null) {
			listener.onFacebookError(new FacebookError("No Facebook account is signed in on this device."), state);
		} else if ("me".equals(graphPath)) {
			listener.onComplete(profile.toString(), state);
		} else if ("fql".equals(graphPath)) {
			JSONArray friends = Facebook.getFriends();
			String data = (friends != null ? friends.toString() : "[]");
			listener.onComplete("{\"data\": " + data + "}", state);
		} else if ("me/feed".equals(graphPath) && "POST".equalsIgnoreCase(httpMethod)) {
			Bundle post = (parameters != null ? new Bundle(parameters) : new Bundle());
			int number = Facebook.addPost(post);
			listener.onComplete("{\"id\":" + JSONObject.quote(profile.optString("id") + "_" + number) + "}", state);
		} else {
			listener.onFacebookError(new FacebookError("Unsupported request: " + httpMethod + " " + graphPath), state);
		}
	}

	public static interface RequestListener {

		void onComplete(String response, Object state);

		void onIOException(IOException e, Object state);

		void onFileNotFoundException(FileNotFoundException e, Object state);

		void onMalformedURLException(MalformedURLException e, Object state);

		void onFacebookError(FacebookError e, Object state);
	}
}
