/*
 * Checks the events screen reached from the side menu by driving a signed-in MainActivity under
 * Robolectric. The tests open the list, tap a row into its detail, and pay for tickets from the
 * member's balance. Each test signs in its own member, so purchase and balance rows are filtered
 * by that member's id. The helpers chain together: buy calls openEvent, which calls openEvents,
 * which waits for the list's adapter to hold rows. Results are read back from the views and from
 * the shared site's tables.
 */
package com.example.ztherest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.app.zimare.R;

import java.lang.reflect.Field;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import mediasite.MediaSite;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Events from the menu: the list, one event's detail, and buying its tickets with the balance. */
@RunWith(RobolectricTestRunner.class)
public class EventsTest extends AppTestSupport {

	@Test
	public void theListShowsTheSiteEvents() {
		signIn("event.lister");
		MainActivity main = startMain();
		ListView events = openEvents(main);
		// Four events, each as title then date with a trailing newline, joined by "|" in list
		// order.
		assertEquals("GOSPEL NIGHT\nThursday June 20, 2030\n|JAZZ WEEKEND\nThursday July 04, 2030\n|KIDS FUN DAY\nThursday August 01, 2030\n"
				+ "|JOHANNESBURG CONCERT\nThursday September 12, 2030\n", rows(events));
	}

	@Test
	public void aLastRowWithAMissingFieldIsLeftOutAndTheOthersOpen() throws Exception {
		signIn("event.partial");
		// siteTable hands back the live list, not a copy, so adding a row changes what the site
		// serves; the finally block removes it so later tests still see four events.
		List<Map<String, String>> siteEvents = siteTable("events");
		// Copies the first event so the extra row has every field, then sets a new id and title
		// and leaves the price empty.
		Map<String, String> partial = new LinkedHashMap<>(siteEvents.get(0));
		partial.putAll(Map.of("event_id", "9", "title", "No Price Yet", "price", ""));
		siteEvents.add(partial);
		try {
			MainActivity main = startMain();
			ListView events = openEvents(main);
			// The fifth row, with its empty price, is dropped, so the count stays at 4.
			assertEquals(4, events.getAdapter().getCount());
			// Position 3 is the last row kept; it must open its own event and not the left-out
			// row.
			events.performItemClick(events.getAdapter().getView(3, null, events), 3, 3);
			// The buy button appearing shows that the detail's view has been built.
			waitFor("the detail", () -> main.findViewById(R.id.btnbuy) != null);
			assertEquals("JOHANNESBURG CONCERT", ((TextView) main.findViewById(R.id.txttitle)).getText().toString());
		} finally {
			siteEvents.remove(partial);
		}
	}

	@Test
	public void aFreeEventOrOneInAnotherCurrencyOffersNoBuy() {
		signIn("event.looker");
		MainActivity main = startMain();
		// Event at position 2 is free and the one at 3 shows "--.--"; in both cases the buy button
		// is invisible, so it still takes its space in the layout.
		openEvent(main, 2);
		assertEquals("FREE", ((TextView) main.findViewById(R.id.txtprice)).getText().toString());
		assertEquals(View.INVISIBLE, main.findViewById(R.id.btnbuy).getVisibility());
		openEvent(main, 3);
		assertEquals("--.--", ((TextView) main.findViewById(R.id.txtprice)).getText().toString());
		assertEquals(View.INVISIBLE, main.findViewById(R.id.btnbuy).getVisibility());
	}

	@Test
	public void aTapShowsThatEventsDetail() {
		signIn("event.viewer");
		MainActivity main = startMain();
		openEvent(main, 1);
		// texts gathers every text under the content area: title, date range, organiser,
		// description and price, in that order.
		String shown = texts(main.findViewById(R.id.activity_main_content_fragment));
		assertTrue(shown, shown.contains("JAZZ WEEKEND\nFrom: Thursday July 04, 2030 to: Friday July 05, 2030\nBy Bongo Brothers\n"
				+ "Two days of afro-jazz by the river\n$25\n"));
	}

	@Test
	public void buyingWithNoBalanceGetsTheNotEnoughBalanceMessage() {
		String member = signIn("event.broke");
		MainActivity main = startMain();
		// Two tickets for the event at position 0, with no balance set for this member.
		buy(main, 0, "2");
		waitFor("the answer", () -> dialogText().contains("You don't have enough balance to purchase this item."));
		// A refused purchase leaves no purchase row for the member.
		assertTrue(purchases(member).isEmpty());
	}

	@Test
	public void buyingWithABalanceRecordsTheTicketsAndTakesThePrice() {
		String member = signIn("event.goer");
		site.setBalance(member, "30");
		MainActivity main = startMain();
		buy(main, 0, "2");
		waitFor("the answer", () -> dialogText().contains("Thank you for Purchasing a ticket for this event."));
		assertEquals(1, purchases(member).size());
		// The row at position 0 is stored as event_id "1".
		assertEquals("1", purchases(member).get(0).get("event_id"));
		assertEquals("2", purchases(member).get(0).get("num"));
		// The balance falls from 30 to 10, so 20 was taken for the two tickets.
		assertEquals("10", site.rows("balances").stream().filter(b -> b.get("member_id").equals(member)).findFirst().orElseThrow().get("amount"));
	}

	@Test
	public void anEventsDetailMadeAgainByTheFrameworkShowsTheEvent() {
		signIn("event.turner");
		MainActivity main = startMain();
		openEvent(main, 1);
		// as the framework makes it again after a rotation or a restore: the empty constructor and
		// the arguments it kept
		Fragment shown = main.getSupportFragmentManager().findFragmentById(R.id.activity_main_content_fragment);
		// Fragment.instantiate goes through the public no-argument constructor and sets the kept
		// arguments, so the detail must rebuild from its arguments alone.
		Fragment again = Fragment.instantiate(main, EventDetailFragment.class.getName(), shown.getArguments());
		FragmentSwitcher.replaceFragment(main, R.id.activity_main_content_fragment, again);
		waitFor("the detail again", () -> again.getView() != null);
		assertEquals("JAZZ WEEKEND", ((TextView) again.getView().findViewById(R.id.txttitle)).getText().toString());
	}

	private static ListView openEvents(MainActivity main) {
		ListView menu = (ListView) main.findViewById(R.id.list_menu);
		int events = 4;
		// Menu row 4 must be "Events" before it is tapped, so a reordered menu fails here and does
		// not open another screen.
		assertEquals("Events", ((MediaItem) menu.getAdapter().getItem(events)).title);
		menu.performItemClick(menu.getAdapter().getView(events, null, menu), events, events);
		// Waits for the list, its adapter and at least one row before returning it.
		waitFor("the events", () -> main.findViewById(R.id.lstevents) != null
				&& ((ListView) main.findViewById(R.id.lstevents)).getAdapter() != null
				&& ((ListView) main.findViewById(R.id.lstevents)).getAdapter().getCount() > 0);
		return (ListView) main.findViewById(R.id.lstevents);
	}

	private static void openEvent(MainActivity main, int position) {
		ListView events = openEvents(main);
		events.performItemClick(events.getAdapter().getView(position, null, events), position, position);
		waitFor("the detail", () -> main.findViewById(R.id.btnbuy) != null);
	}

	/** Opens the event, asks for the tickets and pays with the balance (Z-Card). */
	private static void buy(MainActivity main, int position, String tickets) {
		openEvent(main, position);
		((EditText) main.findViewById(R.id.txttickets)).setText(tickets);
		main.findViewById(R.id.btnbuy).performClick();
		// The latest dialog is the one the buy button opened.
		Dialog payment = ShadowDialog.getLatestDialog();
		assertTrue(dialogText(), dialogText().contains("Choose a payment method"));
		payment.findViewById(R.id.btnpayzcard).performClick();
	}

	/** The texts of each row of the list, as its adapter makes them, joined by "|". */
	private static String rows(ListView list) {
		StringBuilder out = new StringBuilder();
		// "|" goes only between rows, never before the first.
		for(int i = 0; i < list.getAdapter().getCount(); i++)
			out.append(i == 0 ? "" : "|").append(texts(list.getAdapter().getView(i, null, list)));
		return out.toString();
	}

	/** The stand-in's own table, for a row that its data file and hooks do not offer. */
	@SuppressWarnings("unchecked")
	private static List<Map<String, String>> siteTable(String name) throws Exception {
		// Reads the private "tables" field of the shared site object by reflection and returns the
		// named table's list itself.
		Field tables = MediaSite.class.getDeclaredField("tables");
		tables.setAccessible(true);
		return ((Map<String, List<Map<String, String>>>) tables.get(site)).get(name);
	}

	private static List<Map<String, String>> purchases(String member) {
		// Filtering by member keeps rows from other tests out of the count.
		return site.rows("event_purchases").stream().filter(p -> p.get("member_id").equals(member)).collect(Collectors.toList());
	}
}
