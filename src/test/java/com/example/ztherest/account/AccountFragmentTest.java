package com.example.ztherest.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import com.app.zimare.R;
import com.example.currency.CurrencyManager;
import com.example.ztherest.AppTestSupport;
import com.example.ztherest.FirstPageActivity;
import com.example.ztherest.MainActivity;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The account screen: the balance, adding credit with a Z-card, logging out. */
@RunWith(RobolectricTestRunner.class)
public class AccountFragmentTest extends AppTestSupport {

	@Before
	public void resetCurrency() {
		// Cleared so that each test waits on its own member's currency load.
		CurrencyManager.currencyLoaded = false;
	}

	/** Opens the account screen from the menu's account name and waits for the balance. */
	static TextView openAccount(MainActivity main) {
		main.findViewById(R.id.txtaccountname).performClick();
		// The balance view exists only once the account screen is shown. It starts with "$" once
		// the balance has loaded.
		waitFor("the balance", () -> main.findViewById(R.id.txtaccbalance) != null
				&& ((TextView) main.findViewById(R.id.txtaccbalance)).getText().toString().startsWith("$"));
		return (TextView) main.findViewById(R.id.txtaccbalance);
	}

	private static void addCard(MainActivity main, String number) {
		main.findViewById(R.id.btnaddcard).performClick();
		// The first dialog picks how to pay. Z-card opens a second dialog, which is then the
		// latest.
		ShadowDialog.getLatestDialog().findViewById(R.id.btnpayzcard).performClick();
		Dialog cardDialog = ShadowDialog.getLatestDialog();
		((TextView) cardDialog.findViewById(R.id.txtcardnum)).setText(number);
		cardDialog.findViewById(R.id.btnok).performClick();
	}

	@Test
	public void aCardTheTestAddedRaisesTheBalance() {
		String id = signIn("card.member");
		site.addCard("7001002003", "2", "20");
		MainActivity main = startMain();
		TextView balance = openAccount(main);
		// The card is not used yet: the balance starts at $0 and should end at $20, the card's
		// amount.
		assertEquals("$0", balance.getText().toString());

		addCard(main, "7001002003");
		waitFor("the recharge message", () -> dialogText().contains("recharged successfully. the recharged amount is 20USD"));
		waitFor("the new balance", () -> balance.getText().toString().equals("$20"));
		assertEquals("20", site.rows("balances").stream().filter(b -> b.get("member_id").equals(id)).findFirst().get().get("amount"));
		// The card's only row now names this member as the one who used it.
		assertEquals(id, site.rows("cards").get(0).get("used_by"));
	}

	@Test
	public void anUnknownCardGetsTheMessageAndNoMoney() {
		String id = signIn("nocard.member");
		MainActivity main = startMain();
		TextView balance = openAccount(main);

		addCard(main, "1234");
		waitFor("the refusal", () -> dialogText().contains("The card is either used before or doesn't exist."));
		// A fixed pause, so that a late balance change would still be caught.
		settle(300);
		assertEquals("$0", balance.getText().toString());
		assertEquals("0", site.rows("balances").stream().filter(b -> b.get("member_id").equals(id)).findFirst().get().get("amount"));
	}

	/** The PayPal credit page opened is the one of the member signed in now. */
	@Test
	public void payPalCreditOpensTheMembersOwnPage() {
		String id = signIn("paypal.member");
		MainActivity main = startMain();
		openAccount(main);

		main.findViewById(R.id.btnaddcard).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.btnpaypal).performClick();
		Intent page = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, page.getAction());
		// The member id ends the page's path, so a page left from an earlier member fails here.
		assertTrue(page.getDataString(), page.getDataString().endsWith("/credit/app/0987654321/" + id));
	}

	/** Opening the account screen again at once leaves one balance poll running, not one more each time. */
	@Test
	public void reopeningTheAccountKeepsOneBalancePoll() {
		signIn("reopening.member");
		MainActivity main = startMain();
		openAccount(main);
		openAccount(main);
		// Counting right after the reopenings would still find the old polls asleep.
		settle(6000); // the polls of the views that are gone wake from their 5 s sleep and end
		assertEquals(1, balancePolls());
	}

	/** The threads at work in the balance poll of an account view. */
	private static long balancePolls() {
		// Matches on the class name AccountFragment$1 running run(), so that name must keep
		// belonging to the balance poll.
		return Thread.getAllStackTraces().values().stream().filter(stack -> Arrays.stream(stack)
				.anyMatch(e -> e.getClassName().equals(AccountFragment.class.getName() + "$1") && e.getMethodName().equals("run"))).count();
	}

	@Test
	public void logoutReturnsToTheFirstPage() {
		String id = signIn("leaving.member");
		MainActivity main = startMain();
		openAccount(main);

		main.findViewById(R.id.btnlogout).performClick();
		Dialog ask = ShadowDialog.getLatestDialog();
		assertTrue(texts(ask.getWindow().getDecorView()).contains("Are you sure you want to logout?"));
		ask.findViewById(R.id.btnok).performClick();

		Intent next = shadowOf(main).getNextStartedActivity();
		assertEquals(FirstPageActivity.class.getName(), next.getComponent().getClassName());
		// Logging out closes the main screen as well as starting the first page.
		assertTrue(main.isFinishing());
		// the site hears of it from a thread of its own
		waitFor("the member to be offline", () -> site.rows("members").stream().filter(m -> m.get("member_id").equals(id)).findFirst().get().get("online").equals("no"));
		// The "loggedout" flag in "pref" is what the first page finds when it opens again.
		assertTrue(RuntimeEnvironment.getApplication().getSharedPreferences("pref", Context.MODE_PRIVATE).getBoolean("loggedout", false));
		// the first page now stays, asking to log in, instead of passing on to the main screen
		Activity first = Robolectric.buildActivity(FirstPageActivity.class, next).setup().get();
		// A login button that shows, and a first page that is not finishing, mean it stayed
		// instead of moving on.
		assertNotNull(first.findViewById(R.id.btnlogin));
		assertTrue(!first.isFinishing());
	}
}
