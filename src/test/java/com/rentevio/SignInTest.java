/*
 * Walks the sign-in screens against the stub server. It covers e-mail and password sign-in with
 * its field checks, and a password reset that the server mails out. It also covers sign-in on
 * launch from a stored user, by login ID, by Facebook ID, or refused. The returning-user tests
 * seed the stored user with storeUser; all but the first turn the old login method off before
 * launching HomeActivity.
 */
package com.rentevio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ralrimex.rentevio.R;
import com.rentevio.activities.HomeActivity;
import com.rentevio.activities.SignInActivity;
import com.rentevio.activities.SignUpActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Jobs 3, 4 and 6: signing in, a forgotten password, and signing in again on return. */
public class SignInTest extends AppHarness {

	@Test
	public void signInWithEmailAndPassword() throws Exception {
		registerOnServer("Ann Lee", "ann@example.com", null);
		SignUpActivity signUp = follow(launch(HomeActivity.class, null));
		click(signUp, R.id.btnSignIn);
		SignInActivity signIn = follow(signUp);

		// An empty e-mail is reported before the password, each by toast, while a wrong password
		// is the server's answer shown in a dialog.
		click(signIn, R.id.btnSignIn);
		assertEquals("You must enter your email address.", ShadowToast.getTextOfLatestToast());
		type(signIn, R.id.txtEmail, "ann@example.com");
		click(signIn, R.id.btnSignIn);
		assertEquals("You must enter your password.", ShadowToast.getTextOfLatestToast());
		type(signIn, R.id.txtPassword, "wrong-password");
		click(signIn, R.id.btnSignIn);
		waitFor(() -> "The e-mail address or password is wrong.".equals(dialogMessage()));

		type(signIn, R.id.txtPassword, "secret1");
		click(signIn, R.id.btnSignIn);
		waitFor(() -> app.isSignedIn);
		assertTrue(signIn.isFinishing());
		assertEquals("ann@example.com", app.currentUser.Email);
		// The app's login ID is the MobileUserID the server gave the account.
		assertEquals(server.userWith("Email", "ann@example.com").getInt("MobileUserID"), app.userLoginId);
	}

	@Test
	public void forgotPasswordResetsItOnTheServer() throws Exception {
		registerOnServer("Ann Lee", "ann@example.com", null);
		SignInActivity signIn = launch(SignInActivity.class, null);
		press(signIn, signIn.getString(R.string.forgot_your_password));
		assertEquals("You must enter your email address.", ShadowToast.getTextOfLatestToast());

		type(signIn, R.id.txtEmail, "ann@example.com");
		press(signIn, signIn.getString(R.string.forgot_your_password));
		waitFor(() -> signIn.getString(R.string.updated_password_msg).equals(dialogMessage()));
		String newPassword = server.userWith("Email", "ann@example.com").getString("Password");
		// The server stores a new password and mails it, with the password at the very end of the
		// mail.
		assertTrue(server.mails.get(0).endsWith(newPassword));
	}

	@Test
	public void returningUserOfTheFirstVersionsSignsInByLoginId() throws Exception {
		int userId = registerOnServer("Ann Lee", "ann@example.com", null);
		// Only the login ID is stored. With the old login method still on, launching signs in with
		// it, and the splash view is gone.
		storeUser(userId, null, null, null);
		HomeActivity home = launch(HomeActivity.class, null);
		waitFor(() -> app.isSignedIn);
		assertEquals(userId, app.userLoginId);
		assertNull(home.findViewById(R.id.viewSplash));
	}

	@Test
	public void returningUserSignsInByFacebookId() throws Exception {
		app.stopUsingOldAppLoginMethod();
		storeUser(registerOnServer("Ben Fox", null, "1001"), null, null, "1001");
		launch(HomeActivity.class, null);
		waitFor(() -> app.isSignedIn);
		assertEquals("1001", app.currentUser.FacebookID);
	}

	@Test
	public void refusedSignInSignsOutAndOpensSignUp() throws Exception {
		app.stopUsingOldAppLoginMethod();
		// The stored password differs from the server's, so sign-in is refused: the user is signed
		// out, the stored LoginID reads 0 and sign-up opens.
		storeUser(registerOnServer("Ann Lee", "ann@example.com", null), "ann@example.com", "changed-elsewhere", null);
		HomeActivity home = launch(HomeActivity.class, null);
		waitFor(() -> app.currentUser == null);
		assertEquals("The e-mail address or password is wrong.", dialogMessage());
		assertEquals(0, app.prefs.getInt("LoginID", 0));
		assertTrue(follow(home) instanceof SignUpActivity);
	}
}
