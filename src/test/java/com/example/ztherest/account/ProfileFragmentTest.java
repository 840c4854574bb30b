/*
 * Tests the My Profile part of the account screen: the member's details, the edit and
 * change-password dialogs, and the auto-renew switch. openProfile reaches it through
 * AccountFragmentTest.openAccount, and submit fills a dialog, waits for the site's answer and
 * closes the answer dialog. The form dialog stays open after a refusal, so each test submits it a
 * second time with good values and then compares the site's member row.
 */
package com.example.ztherest.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.Switch;
import android.widget.TextView;

import com.app.zimare.R;
import com.example.currency.CurrencyManager;
import com.example.ztherest.AppTestSupport;
import com.example.ztherest.MainActivity;

import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** My Profile: the member's details, editing them, changing the password, the auto-renew switch. */
@RunWith(RobolectricTestRunner.class)
public class ProfileFragmentTest extends AppTestSupport {

	/**
	 * Each test starts with the currency not loaded, as in AccountFragmentTest.
	 */
	@Before
	public void resetCurrency() {
		CurrencyManager.currencyLoaded = false;
	}

	private static MainActivity openProfile(String username) {
		MainActivity main = startMain();
		AccountFragmentTest.openAccount(main);
		// The profile fills in after the balance appears, so the wait is on the username shown.
		waitFor("the profile", () -> ((TextView) main.findViewById(R.id.txtusername)).getText().toString().equals(username));
		return main;
	}

	private static Map<String, String> member(String id) {
		// get() throws if the site has no member with that id.
		return site.rows("members").stream().filter(m -> m.get("member_id").equals(id)).findFirst().get();
	}

	/** Fills the open dialog's two fields and presses its OK, then waits for the site's answer. */
	private static void submit(Dialog form, int field1, String value1, int field2, String value2, String answer) {
		((TextView) form.findViewById(field1)).setText(value1);
		((TextView) form.findViewById(field2)).setText(value2);
		// The site's answer appears in a new dialog, so the answer dialog, not the form, is the
		// latest one closed below.
		form.findViewById(R.id.btnok).performClick();
		waitFor(answer, () -> dialogText().contains(answer));
		ShadowDialog.getLatestDialog().findViewById(R.id.btnok).performClick();
	}

	@Test
	public void editProfileRefusesATakenUsernameThenSaves() {
		// Seeds the username that the first edit tries to take.
		site.addMember("taken.name", "secret12", "taken@example.com");
		String id = signIn("editing.member");
		MainActivity main = openProfile("editing.member");

		main.findViewById(R.id.btnedit).performClick();
		Dialog form = ShadowDialog.getLatestDialog();
		submit(form, R.id.editusername, "taken.name", R.id.editemail, "editing.member@example.com", "The username you edited already exists");
		// A refused edit leaves the site's row unchanged.
		assertEquals("editing.member", member(id).get("username"));

		submit(form, R.id.editusername, "renamed.member", R.id.editemail, "renamed@example.com", "Profile Successfully Edited!");
		assertEquals("renamed.member", member(id).get("username"));
		assertEquals("renamed@example.com", member(id).get("email"));
		// The menu's account name is a static view on MainActivity, and it updates after the
		// answer, so the test polls it.
		waitFor("the new name in the menu", () -> MainActivity.accountNameView.getText().toString().equals("renamed.member"));
		assertEquals("renamed@example.com", ((TextView) main.findViewById(R.id.txtemail)).getText().toString());
	}

	@Test
	public void changePasswordRefusesAWrongOldOneThenChanges() {
		String id = signIn("password.member");
		MainActivity main = openProfile("password.member");

		main.findViewById(R.id.imgchangepassword).performClick();
		Dialog form = ShadowDialog.getLatestDialog();
		submit(form, R.id.editoldpassword, "wrong12", R.id.editnewpassword, "newpass12", "The Old Password do not exist.");
		// signIn's member has the password secret12, which the second submit uses as the correct
		// old password.
		assertEquals("secret12", member(id).get("password"));

		submit(form, R.id.editoldpassword, "secret12", R.id.editnewpassword, "newpass12", "Password Successfully Changed!");
		assertEquals("newpass12", member(id).get("password"));
		// the passwords went in the requests' bodies, not in their URLs
		assertTrue(site.queries().stream().filter(q -> q.startsWith("changePassword?"))
				.noneMatch(q -> q.contains("wrong12") || q.contains("secret12") || q.contains("newpass12")));
	}

	/** The switch shows the site's setting, and the member's own toggle reaches the site. */
	@Test
	public void theAutoRenewToggleReachesTheSite() {
		String id = signIn("renew.member");
		MainActivity main = openProfile("renew.member");
		Switch renew = (Switch) main.findViewById(R.id.autorenewswitch);
		// The switch starts checked only once the site's setting has loaded.
		waitFor("the site's setting", renew::isChecked);

		renew.performClick();
		waitFor("the site to hear of it", () -> member(id).get("renew").equals("no"));
		// Waits a little longer to show that no later reload of the setting flips the switch back
		// on.
		settle(200);
		assertTrue(!renew.isChecked());
	}
}
