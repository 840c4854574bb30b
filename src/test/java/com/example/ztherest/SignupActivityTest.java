/*
 * Tests the sign-up screen, which is opened from the first page's button by openSignup and next.
 * fill completes the form, and each test then checks the site's rows and queries, the dialogs
 * shown and the activities started. The static session and the Facebook login are reset both
 * before and after every test, so no test starts with a member left signed in. Replies come from
 * background work, so results are polled with waitFor instead of being asserted at once.
 */
package com.example.ztherest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.app.zimare.R;
import com.example.currency.CurrencyManager;
import com.example.ztherest.util.UserSession;
import com.facebook.login.LoginManager;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Sign-up from the first page: the form, its checks and the site's answers, and the Facebook button. */
@RunWith(RobolectricTestRunner.class)
public class SignupActivityTest extends AppTestSupport {

	/**
	 * Runs both before and after each test because UserSession's static fields and the
	 * LoginManager singleton outlive any activity, so a member signed in by one test would
	 * otherwise carry over into the next.
	 */
	@Before
	@After
	public void loggedOut() {
		LoginManager.getInstance().logOut();
		UserSession.memberId = "";
		UserSession.isSet = 0;
		UserSession.loggedOut = true;
		UserSession.loggedInFacebook = false;
	}

	@Test
	public void formSignupStoresTheMemberOnTheFreePlanAndItsPasswordLogsIn() {
		// Cleared first so that the later waitFor on currencyLoaded can only pass because this
		// sign-up loaded the currency.
		CurrencyManager.currencyLoaded = false;
		Activity signup = openSignup();
		fill(signup, "form.signup", "pass123", "form.signup@example.com");
		signup.findViewById(R.id.btnsignup).performClick();
		// peekNextStartedActivity leaves the intent in place, so next(signup) can still consume it
		// further down.
		waitFor("the sign-up answer", () -> shadowOf(signup).peekNextStartedActivity() != null);
		// The dialog text is passed as the failure message, so a failing run shows what the app
		// actually said.
		assertTrue(dialogText(), dialogText().contains("signup successfull."));
		Map<String, String> member = member("username", "form.signup");
		assertEquals("pass123", member.get("password"));
		// the password went in the request's body, not in its URL
		assertTrue(site.queries().stream().filter(q -> q.startsWith("insertMember?")).noneMatch(q -> q.contains("pass123")));
		// the new member's balance and currency were loaded, and are known to be
		waitFor("the currency", () -> CurrencyManager.currencyLoaded);
		assertEquals("form.signup@example.com", member.get("email"));
		// The picker was set to month index 4, and 4 is May because months count from zero, so the
		// stored date is 1990-5-12, without zero padding.
		assertEquals("1990-5-12", member.get("birth_date"));
		assertEquals("m", member.get("sex"));
		// The free plan row can land after the next activity has started, so the test polls for
		// it.
		waitFor("the free plan", () -> !subscriptions(member.get("member_id")).isEmpty());
		assertEquals("free", subscriptions(member.get("member_id")).get(0).get("type"));

		Activity login = next(signup);
		assertEquals(LoginActivity.class, login.getClass());
		((EditText) login.findViewById(R.id.txtloginusername)).setText("form.signup");
		((EditText) login.findViewById(R.id.txtloginpassword)).setText("pass123");
		login.findViewById(R.id.btnlogin).performClick();
		waitFor("the main screen", () -> shadowOf(login).peekNextStartedActivity() != null);
		// Unlike the peek above, getNextStartedActivity consumes the intent.
		assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
		assertEquals(member.get("member_id"), UserSession.memberId);
	}

	@Test
	public void takenUsernameOrEmailShowsTheSiteAnswerAndStoresNothing() {
		// Seeds a member whose username and email each collide with one of the three attempts
		// below.
		site.addMember("signup.taken", "secret12", "signup.taken@example.com");
		Activity signup = openSignup();
		fill(signup, "signup.taken", "pass123", "signup.other@example.com");
		assertSignupRefused(signup, "username exists.");
		fill(signup, "signup.other", "pass123", "signup.taken@example.com");
		assertSignupRefused(signup, "email exists.");
		fill(signup, "signup.taken", "pass123", "signup.taken@example.com");
		assertSignupRefused(signup, "username and email exists.");
		// The second attempt used signup.other with the taken email, and this checks that the
		// refusal stored no row for it.
		assertTrue(site.rows("members").stream().noneMatch(m -> m.get("username").equals("signup.other")));
	}

	@Test
	public void anEmptyFieldIsRefusedBeforeAnythingIsSent() {
		Activity signup = openSignup();
		// The count is taken before the click so the test can show that no row was added.
		int members = site.rows("members").size();
		fill(signup, "good.name", "pass123", "good@example.com");
		((EditText) signup.findViewById(R.id.txtregpassword)).setText("");
		signup.findViewById(R.id.btnsignup).performClick();
		// Asserted without waiting: the refusal comes straight from the click, before any request
		// is sent. The OK button's label follows the message text.
		assertEquals("Please enter password.\nOK\n", dialogText());
		// Gives any request that was sent anyway time to land before the rows are counted.
		settle(200);
		assertEquals(members, site.rows("members").size());
		assertNull(shadowOf(signup).getNextStartedActivity());
	}

	@Test
	public void backReturnsToTheFirstPage() {
		Activity signup = openSignup();
		signup.onBackPressed();
		assertEquals(FirstPageActivity.class.getName(), shadowOf(signup).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void facebookSignupSavesTheSessionSubscribesAndOpensMain() {
		// Sets the profile that the login button's flow hands back. The birthday is written as
		// month/day/year.
		LoginManager.getInstance().setTestUser("fb-4711", "Tendai Moyo", "tendai@example.com", "male", "03/15/1992",
				"https://graph.example/4711.jpg");
		Activity signup = openSignup();
		signup.findViewById(R.id.login_button).performClick();
		waitFor("the main screen", () -> shadowOf(signup).peekNextStartedActivity() != null);
		assertEquals(MainActivity.class.getName(), shadowOf(signup).getNextStartedActivity().getComponent().getClassName());
		Map<String, String> member = member("fb_id", "fb-4711");
		assertEquals("tendai@example.com", member.get("email"));
		assertEquals(member.get("member_id"), UserSession.memberId);
		// Besides the static session, the member id is persisted under "ID" in the "pref"
		// preferences.
		assertEquals(member.get("member_id"), RuntimeEnvironment.getApplication().getSharedPreferences("pref", Context.MODE_PRIVATE).getString("ID", ""));
		waitFor("the free plan", () -> !subscriptions(member.get("member_id")).isEmpty());
		assertEquals("free", subscriptions(member.get("member_id")).get(0).get("type"));
	}

	@Test
	public void facebookLoginCancelledDoesNothing() {
		// No test user is set here, so the login button's flow has no profile to return, and the
		// test expects no activity, no dialog and no new member.
		int members = site.rows("members").size();
		Activity signup = openSignup();
		signup.findViewById(R.id.login_button).performClick();
		settle(300);
		assertNull(shadowOf(signup).getNextStartedActivity());
		// An empty string means no dialog was shown.
		assertEquals("", dialogText());
		assertEquals(members, site.rows("members").size());
	}

	private static Activity openSignup() {
		// setup() drives the activity through create, start and resume, so its views and click
		// handlers exist.
		Activity first = Robolectric.buildActivity(FirstPageActivity.class).setup().get();
		first.findViewById(R.id.btnsignup).performClick();
		Activity signup = next(first);
		assertEquals(SignupActivity.class, signup.getClass());
		return signup;
	}

	/** Fills the form; the birth date is picked in the date picker. */
	private static void fill(Activity signup, String username, String password, String email) {
		((EditText) signup.findViewById(R.id.txtsignupusername)).setText(username);
		((EditText) signup.findViewById(R.id.txtregpassword)).setText(password);
		((EditText) signup.findViewById(R.id.txtemail)).setText(email);
		// Tapping the birth date field opens a DatePickerDialog, which is then taken as the latest
		// dialog.
		signup.findViewById(R.id.txtbirthdate).performClick();
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		picker.updateDate(1990, 4, 12);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs whatever the positive button posted to the main looper, so the chosen date reaches
		// the form before the sex is picked.
		shadowOf(Looper.getMainLooper()).idle();
		signup.findViewById(R.id.radiomale).performClick();
	}

	private static void assertSignupRefused(Activity signup, String message) {
		signup.findViewById(R.id.btnsignup).performClick();
		waitFor("the message " + message, () -> dialogText().equals(message + "\nOK\n"));
		// The refusal dialog is dismissed so that the next attempt's dialog is the one dialogText
		// reads.
		ShadowDialog.getLatestDialog().dismiss();
		assertNull(shadowOf(signup).getNextStartedActivity());
	}

	private static Map<String, String> member(String col, String value) {
		// orElseThrow fails the test if no member row has that value in that column.
		return site.rows("members").stream().filter(m -> value.equals(m.get(col))).findFirst().orElseThrow();
	}

	private static List<Map<String, String>> subscriptions(String memberId) {
		return site.rows("subscriptions").stream().filter(s -> s.get("member_id").equals(memberId)).collect(Collectors.toList());
	}

	private static Activity next(Activity from) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		try {
			// Rebuilds the started activity from its intent's class name, so the extras the
			// previous screen put in the intent reach it.
			return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
		} catch(ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}
}
