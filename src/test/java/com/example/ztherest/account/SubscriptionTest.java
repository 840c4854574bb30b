package com.example.ztherest.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TextView;

import com.app.zimare.R;
import com.example.currency.CurrencyManager;
import com.example.ztherest.AppTestSupport;
import com.example.ztherest.MainActivity;
import com.example.ztherest.util.UserSession;

import java.lang.reflect.Field;
import java.time.LocalDate;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import mediasite.MediaSite;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The plans: buying premium from the Subscription tab, and the plan engine's expiry, renewal and free counter. */
@RunWith(RobolectricTestRunner.class)
public class SubscriptionTest extends AppTestSupport {

	private static final String EXPIRED = "Your PREMIUM subscription is expired. Switching to FREE subscription.";

	/**
	 * The plan lives in static fields of Subscription, so each test starts from a free plan with
	 * nothing loaded.
	 */
	@Before
	public void resetPlan() {
		CurrencyManager.currencyLoaded = false;
		Subscription.subscriptionType = "free";
		Subscription.expiryDate = "";
		Subscription.status = "";
		Subscription.subscriptionId = "";
		Subscription.streamStartDate = "";
		Subscription.subscriptionLoaded = false;
		Subscription.oneTimePurchase = false;
	}

	/** The member's last row of the table as the site holds it (the live row, to set up a case). */
	@SuppressWarnings("unchecked")
	private static Map<String, String> liveRow(String table, String memberId) throws Exception {
		// Reads MediaSite's private "tables" field by reflection, so a change to the row is one
		// the site itself then serves.
		Field tables = MediaSite.class.getDeclaredField("tables");
		tables.setAccessible(true);
		List<Map<String, String>> rows = ((Map<String, List<Map<String, String>>>) tables.get(site)).get(table);
		// reduce keeps the member's last matching row, the one in force.
		return rows.stream().filter(s -> s.get("member_id").equals(memberId)).reduce((a, b) -> b).get();
	}

	private static Map<String, String> subscription(String memberId) {
		return site.rows("subscriptions").stream().filter(s -> s.get("member_id").equals(memberId)).reduce((a, b) -> b).get();
	}

	private static String balance(String memberId) {
		return site.rows("balances").stream().filter(b -> b.get("member_id").equals(memberId)).findFirst().get().get("amount");
	}

	private boolean expiredPlan;

	/**
	 * Every load of an expired plan starts an expiry that waits 5 s before it renews or goes back to
	 * free for whoever is the member by then: let them all end before the next test's member comes.
	 */
	@After
	public void letTheExpiriesEnd() {
		// Only tests that set up an expired plan wait. The others start no expiry.
		if(expiredPlan)
			waitFor("the loads of the plan and their expiries to end", () -> !planAtWork() && shadowOf(Looper.getMainLooper()).isIdle());
	}

	/** Whether a load of the plan (its task) or an expiry it started (checkOnlineExpiry's thread) is still at work. */
	private static boolean planAtWork() {
		// Matches on the names Subscription$SubscriptionFetchTask and Subscription$2, so those
		// must stay with the load's task and the expiry thread.
		return Thread.getAllStackTraces().values().stream().flatMap(Arrays::stream).map(StackTraceElement::getClassName)
				.anyMatch(c -> c.equals(Subscription.class.getName() + "$SubscriptionFetchTask") || c.equals(Subscription.class.getName() + "$2"));
	}

	/** Makes the member's plan a premium one that ran out at the end of January 2020. */
	private void expiredPremium(String memberId) throws Exception {
		expiredPlan = true;
		// The row is changed while holding the site's monitor, since the app's requests use the
		// site from other threads.
		synchronized(site) {
			Map<String, String> s = liveRow("subscriptions", memberId);
			s.putAll(Map.of("type", "premium", "subsn_type", "1", "subsn_date", "2019-12-31", "subsn_exp_date", "2020-01-31"));
		}
	}

	private static TabHost findTabHost(View view) {
		if(view instanceof TabHost)
			return (TabHost) view;
		if(view instanceof ViewGroup)
			for(int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				TabHost found = findTabHost(((ViewGroup) view).getChildAt(i));
				if(found != null)
					return found;
			}
		return null;
	}

	private static void payForPremium(MainActivity main, String answer) {
		main.findViewById(R.id.btnsubscribepremium).performClick();
		Dialog payment = ShadowDialog.getLatestDialog();
		// Three months of 4.99 at 10% off: 3 × 4.49 = 13.47.
		assertTrue(texts(payment.getWindow().getDecorView()).contains("Price: $ 13.47"));
		payment.findViewById(R.id.btnpayzcard).performClick();
		waitFor(answer, () -> dialogText().contains(answer));
		ShadowDialog.getLatestDialog().findViewById(R.id.btnok).performClick();
	}

	@Test
	public void premiumIsRefusedWithoutBalanceThenBoughtThenLeftForFree() {
		String id = signIn("premium.member");
		MainActivity main = startMain();
		AccountFragmentTest.openAccount(main);
		// On the free plan the ad space is wrap_content. Buying premium below closes it to height
		// 0.
		waitFor("the free plan's ad space", () -> MainActivity.bannerAd.getLayoutParams().height == ViewGroup.LayoutParams.WRAP_CONTENT);
		// (Robolectric's TabHost keeps the tab indicators off its TabWidget, so the tab is chosen as a tap on it does)
		findTabHost(main.getWindow().getDecorView()).setCurrentTab(1);
		waitFor("the premium price", () -> main.findViewById(R.id.spinner) != null
				&& ((Spinner) main.findViewById(R.id.spinner)).getAdapter() != null
				&& ((TextView) main.findViewById(R.id.txtprice)).getText().toString().equals("4.99"));
		((Spinner) main.findViewById(R.id.spinner)).setSelection(1); // 3 months at 10% off
		// 4.99 × 0.9 = 4.491, shown as 4.49 a month.
		waitFor("the discounted price", () -> ((TextView) main.findViewById(R.id.txtprice)).getText().toString().equals("4.49"));

		payForPremium(main, "You don't have enough balance to purchase this item.");
		assertEquals("free", subscription(id).get("type"));

		site.setBalance(id, "20");
		payForPremium(main, "Subscription successful! you are now using PREMIUM subscription.");
		Map<String, String> plan = subscription(id);
		assertEquals("premium", plan.get("type"));
		// Three months from today, the length picked in the spinner.
		assertEquals(LocalDate.now().plusMonths(3).toString(), plan.get("subsn_exp_date"));
		// 20 − 13.47 = 6.53 left after buying.
		assertEquals("6.53", balance(id));
		waitFor("the ad space to close", () -> MainActivity.bannerAd.getLayoutParams().height == 0);
		waitFor("the balance shown", () -> ((TextView) main.findViewById(R.id.txtaccbalance)).getText().toString().equals("$6.53"));

		// and back to the free plan, once confirmed
		main.findViewById(R.id.btnsubscribefree).performClick();
		Dialog confirm = ShadowDialog.getLatestDialog();
		assertTrue(texts(confirm.getWindow().getDecorView()).contains("Are you sure to acitvate FREE subscription?"));
		confirm.findViewById(R.id.btnok).performClick();
		waitFor("the free plan", () -> dialogText().contains("Subscription successful! you are now using FREE subscription."));
		assertEquals("free", subscription(id).get("type"));
	}

	/** On a device whose language writes a decimal comma, the discounted price still opens the payment. */
	@Test
	public void aDiscountedPriceOpensThePaymentWhereTheLanguageWritesAComma() {
		Locale language = Locale.getDefault();
		// Germany writes a decimal comma. The default is put back in finally, so other tests keep
		// theirs.
		Locale.setDefault(Locale.GERMANY);
		try {
			signIn("comma.member");
			MainActivity main = startMain();
			AccountFragmentTest.openAccount(main);
			findTabHost(main.getWindow().getDecorView()).setCurrentTab(1);
			waitFor("the premium price", () -> main.findViewById(R.id.spinner) != null
					&& ((Spinner) main.findViewById(R.id.spinner)).getAdapter() != null
					&& ((TextView) main.findViewById(R.id.txtprice)).getText().toString().equals("4.99"));
			((Spinner) main.findViewById(R.id.spinner)).setSelection(1); // 3 months at 10% off
			settle(300);

			main.findViewById(R.id.btnsubscribepremium).performClick();
			// The price of 13.47 is shown with the language's comma, and the payment still opens.
			assertTrue(texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("Price: $ 13,47"));
		} finally {
			Locale.setDefault(language);
		}
	}

	@Test
	public void anExpiredPremiumWithoutBalanceGoesBackToFree() throws Exception {
		String id = signIn("expired.member");
		expiredPremium(id);
		String premiumId = subscription(id).get("s_id");
		startMain();

		waitFor("the expiry message", () -> dialogText().contains(EXPIRED));
		waitFor("the free plan", () -> subscription(id).get("type").equals("free"));
		// The premium row is marked expired, and a new free row becomes the member's last. With no
		// balance, nothing is bought.
		assertEquals("expired", site.rows("subscriptions").stream().filter(s -> s.get("s_id").equals(premiumId)).findFirst().get().get("status"));
		assertTrue(site.rows("purchases").stream().noneMatch(p -> p.get("member_id").equals(id)));
	}

	@Test
	public void anExpiredPremiumIsRenewedFromTheBalanceWhenAutoRenewIsOn() throws Exception {
		String id = signIn("renewing.member");
		expiredPremium(id);
		site.setBalance(id, "10");
		startMain();

		waitFor("the renewal", () -> subscription(id).get("subsn_exp_date").equals(LocalDate.now().plusMonths(1).toString()));
		assertEquals("premium", subscription(id).get("type"));
		// The renewal takes one month at 4.99 from the balance: 10 − 4.99 = 5.01.
		assertEquals("5.01", balance(id));
		// A renewed plan shows no expiry message.
		assertTrue(!dialogText().contains(EXPIRED));
	}

	@Test
	public void anExpiredPremiumWithAutoRenewOffGoesBackToFreeAndKeepsTheBalance() throws Exception {
		String id = signIn("norenew.member");
		expiredPremium(id);
		site.setBalance(id, "10");
		startMainWithAutoRenewOff(id);

		waitFor("the expiry message", () -> dialogText().contains(EXPIRED));
		waitFor("the free plan", () -> subscription(id).get("type").equals("free"));
		// With auto-renew off, nothing is taken: the balance stays at 10.
		assertEquals("10", balance(id));
	}

	/** The member turned auto-renew off earlier: the site and the app's settings both say so. */
	private static MainActivity startMainWithAutoRenewOff(String id) throws Exception {
		synchronized(site) {
			liveRow("members", id).put("renew", "no");
		}
		// The app's own setting is turned off too, as "NO", to match the site's "no".
		RuntimeEnvironment.getApplication().getSharedPreferences("pref", Context.MODE_PRIVATE).edit().putString("SUBSNRENEW", "NO").commit();
		return startMain();
	}

	@Test
	public void theFreeStreamCounterStartsAgainAfterThirtyDays() throws Exception {
		String id = signIn("counter.member");
		synchronized(site) {
			// The counter started 40 days ago, more than 30, so loading the plan resets it to 0
			// seconds, starting today.
			liveRow("subscriptions", id).putAll(Map.of("stream_counter_secs", "3000", "stream_counter_start_date", LocalDate.now().minusDays(40).toString()));
		}
		startMain();

		waitFor("the counter to start again", () -> subscription(id).get("stream_counter_start_date").equals(LocalDate.now().toString()));
		assertEquals("0", subscription(id).get("stream_counter_secs"));
	}

	/** The check on the stored expiry date: a plan runs to the end of its day, and a free plan's 0000-00-00 never expires. */
	@Test
	public void theStoredExpiryDateExpiresThePlanOnlyAfterItsDay() {
		// Id "0" belongs to no member, so nothing loaded from the site overrides the check.
		UserSession.memberId = "0"; // no such member: nothing loaded from the site overrides the check
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		settle(500); // what the app's threads were still loading has landed
		// A free plan's "0000-00-00" never expires, a plan is still ongoing on its last day, and
		// it expires the day after.
		assertEquals("ongoing", statusAfterStartWithExpiry(activity, "0000-00-00"));
		assertEquals("ongoing", statusAfterStartWithExpiry(activity, LocalDate.now().toString()));
		assertEquals("expired", statusAfterStartWithExpiry(activity, LocalDate.now().minusDays(1).toString()));
	}

	private static String statusAfterStartWithExpiry(Activity activity, String expiryDate) {
		// The status is set to "ongoing" before each check, so a result of "expired" comes only
		// from this expiry date.
		Subscription.status = "ongoing";
		Subscription.expiryDate = expiryDate;
		Subscription.startSubscription(activity, "0");
		return Subscription.status;
	}
}
