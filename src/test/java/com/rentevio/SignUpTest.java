/*
 * Follows a new user from the first launch through sign-up, by e-mail and password or by a
 * Facebook account. Sign-up leads to the profile setup, which registers the user on the stub
 * server and signs in. Each step checks the app's input rules by the toast they raise, then the
 * user record the server received.
 */
package com.rentevio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import com.facebook.android.Facebook;
import com.ralrimex.rentevio.R;
import com.rentevio.activities.HomeActivity;
import com.rentevio.activities.SetupProfileActivity;
import com.rentevio.activities.SignInActivity;
import com.rentevio.activities.SignUpActivity;

import java.util.Locale;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Jobs 1, 2 and 5: the start, signing up with e-mail, and with Facebook. */
public class SignUpTest extends AppHarness {

	@Test
	public void startShowsSplashAndOpensSignUp() throws Exception {
		HomeActivity home = launch(HomeActivity.class, null);
		assertEquals(View.VISIBLE, home.findViewById(R.id.viewSplash).getVisibility());
		assertTrue(follow(home) instanceof SignUpActivity);
	}

	@Test
	public void signUpWithEmailRegistersAndSignsIn() throws Exception {
		HomeActivity home = launch(HomeActivity.class, null);
		SignUpActivity signUp = follow(home);
		type(signUp, R.id.txtName, "Ann Lee");
		// An address without a domain ending is refused.
		type(signUp, R.id.txtEmail, "ann@example");
		type(signUp, R.id.txtPassword, "secret1");
		type(signUp, R.id.txtConfirmPassword, "secret1");
		click(signUp, R.id.btnSignUp);
		assertEquals("You must enter a valid email address.", ShadowToast.getTextOfLatestToast());

		type(signUp, R.id.txtEmail, "ann@example.com");
		// The length check comes before the comparison: the five-character password fails it
		// although the confirmation also differs.
		type(signUp, R.id.txtPassword, "short");
		click(signUp, R.id.btnSignUp);
		assertEquals("You must enter a 6+ character password.", ShadowToast.getTextOfLatestToast());

		type(signUp, R.id.txtPassword, "secret1");
		type(signUp, R.id.txtConfirmPassword, "secret2");
		click(signUp, R.id.btnSignUp);
		assertEquals("You must enter the same password twice.", ShadowToast.getTextOfLatestToast());

		type(signUp, R.id.txtConfirmPassword, "secret1");
		click(signUp, R.id.btnSignUp);
		SetupProfileActivity setup = follow(signUp);
		// A four-digit postal code is refused; five digits pass.
		type(setup, R.id.txtZip, "1000");
		click(setup, R.id.btnRegister);
		assertEquals("You must enter a valid postal code.", ShadowToast.getTextOfLatestToast());

		// A locale whose digits are not ASCII still sends the birthday in ASCII digits.
		Locale.setDefault(new Locale("ar"));
		type(setup, R.id.txtZip, "10004");
		click(setup, R.id.btnRegister);
		waitFor(() -> app.isSignedIn);
		assertTrue(setup.isFinishing());

		JSONObject user = server.userWith("Email", "ann@example.com");
		assertEquals("Ann Lee", user.getString("Name"));
		assertEquals("1982-09-20", user.getString("Birthday"));
		// Neither birthday nor gender is typed here, so these are the setup screen's own starting
		// values.
		assertEquals("male", user.getString("Gender"));
		assertEquals("10004", user.getString("PostalCode"));
		assertEquals(user.getInt("MobileUserID"), app.currentUser.LoginId);

		// Once the user is signed in, resuming sign-up finishes it and resuming home shows no
		// splash.
		resume(signUp);
		assertTrue(signUp.isFinishing());
		resume(home);
		assertNull(home.findViewById(R.id.viewSplash));
	}

	@Test
	public void facebookSignUpThenSignIn() throws Exception {
		Facebook.setAccount(facebookProfile("1001", "Ben Fox"), friends());
		HomeActivity home = launch(HomeActivity.class, null);
		SignUpActivity signUp = follow(home);
		// With an account set on Facebook, the button leads to the profile setup rather than
		// signing in at once.
		click(signUp, R.id.btnFacebook);
		waitFor(() -> shadowOf(signUp).peekNextStartedActivity() != null);
		SetupProfileActivity setup = follow(signUp);
		// Coming back to sign-up does not run the answered Facebook sign-in again.
		resume(signUp);
		// Half a second is given for any repeated Facebook call to start a screen; none may.
		pass(500);
		assertNull(shadowOf(signUp).peekNextStartedActivity());
		assertTrue(((android.widget.RadioButton) setup.findViewById(R.id.radioGenderMale)).isChecked());
		type(setup, R.id.txtZip, "10012");
		click(setup, R.id.btnRegister);
		waitFor(() -> app.isSignedIn);
		JSONObject user = server.userWith("FacebookID", "1001");
		assertEquals("Ben Fox", user.getString("Name"));
		assertEquals("1985-03-04", user.getString("Birthday"));

		// Signed out, the known Facebook ID signs in again.
		app.SignOut();
		SignInActivity signIn = launch(SignInActivity.class, null);
		click(signIn, R.id.btnFacebook);
		waitFor(() -> app.isSignedIn);
		assertEquals("1001", app.currentUser.FacebookID);
		// The Facebook sign-in finds the account made above, and the old login method ends up
		// switched off.
		assertEquals(user.getInt("MobileUserID"), app.currentUser.LoginId);
		assertFalse(RenteVioApp.UseOldAppUserLoginMethod);
	}
}
