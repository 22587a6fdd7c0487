/*
 * Launches HomeActivity under Robolectric against the stub server. It then prints each visible
 * text view of the screen the app ends up on, one indented line each. Main-looper work runs after
 * each launch. If HomeActivity started another screen, that screen is built from the started
 * intent and printed instead.
 */
package com.rentevio.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.ralrimex.rentevio.R;
import com.rentevio.activities.HomeActivity;
import com.rentevio.server.StubServer;
import com.rentevio.utilities.WebService;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * The app's start on this machine: Robolectric, its host, launches HomeActivity through the
 * app's own RenteVioApp, with the app pointed at the stub server from stubs/server. It prints
 * the screen the app is on and what that screen shows. Run it with
 * mvn -B test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		StubServer server = new StubServer(new File("stubs/server"));
		// Set before the first screen is built so the app's first requests already go to the stub
		// server.
		WebService.serverUrl = server.url() + "api/";
		// The host's part: MediaPlayer plays only media it has been told about.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://com.ralrimex.rentevio/" + R.raw.stamp),
				new ShadowMediaPlayer.MediaInfo(500, 0));

		Activity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		// Idling runs what the launch posted to the main thread, which may include starting
		// another screen.
		shadowOf(Looper.getMainLooper()).idle();
		Activity screen = home;
		Intent next = shadowOf(home).getNextStartedActivity();
		if (next != null) {
			@SuppressWarnings("unchecked")
			Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
			screen = Robolectric.buildActivity(type, next).setup().get();
			shadowOf(Looper.getMainLooper()).idle();
		}

		System.out.println();
		System.out.println("The app is on " + screen.getClass().getSimpleName()
				+ (screen == home ? "" : ", over " + home.getClass().getSimpleName()) + ". It shows:");
		show(screen.getWindow().getDecorView());
		System.out.println();
		server.stop();
	}

	private static void show(View view) {
		// Returning here skips a hidden view together with everything inside it.
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView) {
			TextView text = (TextView) view;
			// Edit fields also show their hint in brackets when they have one.
			String hint = (view instanceof EditText && text.getHint() != null) ? " (" + text.getHint() + ")" : "";
			System.out.println("  " + view.getClass().getSimpleName() + ": \"" + text.getText() + "\"" + hint);
		}
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				show(((ViewGroup) view).getChildAt(i));
	}
}
