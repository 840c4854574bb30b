/*
 * Robolectric tests of buying a song from its options on the first featured album, Morning Light.
 * openMorningLight opens the album from the home screen and waits until its songs and the
 * CurrencyManager prices have loaded. buyFirstSong then opens the first song's options, chooses
 * Buy, checks the shown price, pays by balance and closes the answer dialog. Each test checks the
 * site's purchases and balances rows and PurchaseChecker.isPurchased for item 100, the first song
 * Sunrise.
 */
package com.example.ztherest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.support.v4.app.DialogFragment;
import android.widget.AdapterView;
import android.widget.ListView;

import com.app.zimare.R;
import com.example.currency.CurrencyManager;
import com.example.ztherest.account.Subscription;
import com.example.ztherest.purchase.PurchaseChecker;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Buy in a song's options: the price in the member's currency, paid from the balance, and the song then plays. */
@RunWith(RobolectricTestRunner.class)
public class BuySongTest extends AppTestSupport {

	/**
	 * Static currency, subscription and player state carries over between tests, so it is cleared
	 * here.
	 */
	@Before
	public void reset() {
		// Cleared so that the wait for prices needs a load made by this test's app.
		CurrencyManager.currencyLoaded = false;
		Subscription.subscriptionType = "free";
		MediaHolder.playerVisible = false;
		// Releases a player left by an earlier test before dropping it.
		if(MediaHolder.player != null) {
			MediaHolder.player.release();
			MediaHolder.player = null;
		}
	}

	/** Opens the featured album Morning Light (not free) from the home screen; its first song is Sunrise. */
	private static ListView openMorningLight(MainActivity main) {
		AdapterView<?> albums = (AdapterView<?>) main.findViewById(R.id.falbumlist);
		// The featured albums load after start; Morning Light must be row 0.
		waitFor("the featured albums", () -> albums.getAdapter() != null && albums.getAdapter().getCount() > 0);
		assertEquals("Morning Light", ((MediaItem) albums.getAdapter().getItem(0)).title);
		albums.performItemClick(albums.getAdapter().getView(0, null, albums), 0, 0);
		waitFor("the album's songs", () -> main.findViewById(R.id.lstsngsinalbum) != null
				&& ((ListView) main.findViewById(R.id.lstsngsinalbum)).getAdapter() != null);
		// Prices depend on the loaded currency, so the payment dialog waits on it.
		waitFor("the prices", () -> CurrencyManager.currencyLoaded);
		return (ListView) main.findViewById(R.id.lstsngsinalbum);
	}

	/** Opens the first song's options, chooses Buy and pays, and waits for the answer. */
	private static void buyFirstSong(MainActivity main, ListView songs, String answer) {
		songs.getAdapter().getView(0, null, songs).findViewById(R.id.imgoptions).performClick();
		waitFor("the song's options", () -> main.getSupportFragmentManager().findFragmentByTag("dialog") != null
				&& ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag("dialog")).getView() != null);
		ListView options = (ListView) ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag("dialog")).getView().findViewById(R.id.lstoptions);
		// Buy's row position is not fixed, so the options are scanned for the row titled Buy.
		int buy = 0;
		while(!((MediaItem) options.getAdapter().getItem(buy)).title.equals("Buy"))
			buy++;
		options.performItemClick(options.getAdapter().getView(buy, null, options), buy, buy);
		// Choosing Buy opens the payment dialog, which is the latest dialog shown.
		Dialog payment = ShadowDialog.getLatestDialog();
		assertTrue(texts(payment.getWindow().getDecorView()).contains("Price: $0.99"));
		// Pays from the member's balance; the site's reply decides which answer text appears.
		payment.findViewById(R.id.btnpayzcard).performClick();
		waitFor(answer, () -> dialogText().contains(answer));
		// The answer dialog is now the latest dialog, and OK closes it.
		ShadowDialog.getLatestDialog().findViewById(R.id.btnok).performClick();
	}

	private static void playFirstSong(ListView songs) {
		songs.performItemClick(songs.getAdapter().getView(0, null, songs), 0, 0);
	}

	@Test
	public void buyingWithoutBalanceIsRefusedAndTheSongStaysLocked() {
		String id = signIn("poor.buyer");
		MainActivity main = startMain();
		ListView songs = openMorningLight(main);

		buyFirstSong(main, songs, "You don't have enough balance to purchase this item. Please recharge your account.");
		// A refused purchase leaves no purchases row for this member and no local record.
		assertTrue(site.rows("purchases").stream().noneMatch(p -> p.get("member_id").equals(id)));
		assertFalse(PurchaseChecker.isPurchased("100", "song"));

		playFirstSong(songs);
		waitFor("the purchase notice", () -> dialogText().contains("You must purchase the song before you can stream it."));
	}

	@Test
	public void buyingWithBalancePaysRecordsAndThenPlays() {
		String id = signIn("rich.buyer");
		// A balance of 5 pays 0.99 and leaves 4.01.
		site.setBalance(id, "5");
		MainActivity main = startMain();
		ListView songs = openMorningLight(main);

		buyFirstSong(main, songs, "Thank you for purchasing the song.");
		Map<String, String> purchase = site.rows("purchases").stream().filter(p -> p.get("member_id").equals(id)).findFirst().get();
		assertEquals("100", purchase.get("item_id"));
		assertEquals("song", purchase.get("item_type"));
		assertEquals("4.01", site.rows("balances").stream().filter(b -> b.get("member_id").equals(id)).findFirst().get().get("amount"));
		assertTrue(PurchaseChecker.isPurchased("100", "song"));

		playFirstSong(songs);
		waitFor("the song to play", () -> MediaHolder.player != null && MediaHolder.player.isPlaying());
		assertFalse(dialogText().contains("You must purchase"));
	}

	@Test
	public void aPurchaseMadeElsewhereIsCopiedIntoTheLocalTable() throws Exception {
		String id = signIn("other.device.buyer");
		site.setBalance(id, "5");
		// Records the purchase on the site directly, before the app starts, as a purchase made on
		// another device would be.
		HttpURLConnection elsewhere = (HttpURLConnection) new URL(site.baseUrl() + "JSON/purchase.php?m_id=" + id
				+ "&item_id=100&item_type=song&purchased_by=zcard&proof_id=0&currency=2&price=0.99&exchange_rate=1").openConnection();
		elsewhere.setRequestMethod("POST");
		// Reading the response makes the connection send the POST.
		elsewhere.getInputStream().close();
		startMain();

		waitFor("the purchase in the local table", () -> PurchaseChecker.isPurchased("100", "song"));
		// Only the bought item is copied; the album's next song, item 101, stays unpurchased.
		assertFalse(PurchaseChecker.isPurchased("101", "song"));
	}
}
