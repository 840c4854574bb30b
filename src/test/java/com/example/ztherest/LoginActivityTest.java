/*
 * Drives login from FirstPageActivity's login button into LoginActivity, types a username and
 * password, and checks which activity starts next. A good login must start MainActivity, set
 * UserSession.memberId, keep the password out of login queries, and make a fresh first page go
 * straight to MainActivity. A wrong password or an empty field shows a dialog and starts nothing.
 */
package com.example.ztherest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import com.app.zimare.R;
import com.example.ztherest.util.UserSession;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest extends AppTestSupport {

	private static LoginActivity openLogin() {
		FirstPageActivity first = Robolectric.buildActivity(FirstPageActivity.class).setup().get();
		first.findViewById(R.id.btnlogin).performClick();
		// getNextStartedActivity takes the intent off the queue; LoginActivity is built with that
		// same intent.
		Intent intent = shadowOf(first).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
	}

	private static void logIn(LoginActivity login, String username, String password) {
		((EditText) login.findViewById(R.id.txtloginusername)).setText(username);
		((EditText) login.findViewById(R.id.txtloginpassword)).setText(password);
		login.findViewById(R.id.btnlogin).performClick();
	}

	@Test
	public void goodPasswordOpensMainAndIsRemembered() {
		String id = site.addMember("login.good", "secret12", "good@example.com");
		LoginActivity login = openLogin();
		logIn(login, "login.good", "secret12");
		// Peek leaves the intent queued for the assertion below.
		waitFor("the main screen", () -> shadowOf(login).peekNextStartedActivity() != null);

		assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
		assertEquals(id, UserSession.memberId);
		// No recorded login query may hold the password as typed.
		assertTrue(site.queries().stream().filter(q -> q.startsWith("login?")).noneMatch(q -> q.contains("secret12")));
		// A new first page that starts MainActivity at once shows that the session was kept.
		FirstPageActivity again = Robolectric.buildActivity(FirstPageActivity.class).setup().get();
		assertEquals(MainActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void wrongPasswordOrEmptyFieldStays() {
		site.addMember("login.wrong", "secret12", "wrong@example.com");
		LoginActivity login = openLogin();

		// Empty fields are refused before any request, so the dialog is checked without waiting.
		logIn(login, "", "secret12");
		assertTrue(dialogText().contains("Please enter username."));
		logIn(login, "login.wrong", "");
		assertTrue(dialogText().contains("Please enter password."));

		logIn(login, "login.wrong", "secret13");
		waitFor("the refusal", () -> dialogText().contains("wrong username or password."));
		assertNull(shadowOf(login).getNextStartedActivity());
	}
}
