/*
 * Robolectric tests that play album songs through MainActivity and check the player page, the mini
 * player and the player notification. Most tests sign in a fresh member, open Menu, Artists, the
 * artist and the album, and tap a song row. They then read the shared static state in MediaHolder
 * (player, currentSong, songList, currentIndex, playerControls) and the site's rows for that
 * member. Results that arrive later are awaited with waitFor conditions instead of being checked
 * at once. Because the static fields outlive each test, resetPlayer clears them first.
 */
package com.example.ztherest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.app.zimare.R;
import com.example.d.database.DatabaseManager;
import com.example.d.database.HttpHelper;
import com.example.ztherest.account.Subscription;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.util.DataSource;

/** Audio playback: a song tapped in an album plays in the player page, the mini player and the notification. */
@RunWith(RobolectricTestRunner.class)
public class AudioPlayerDialogTest extends AppTestSupport {

	/**
	 * Id returned by signIn for the current test; likes and streams count only site rows whose
	 * member column equals it, and the last test's clean-up unlikes as this member.
	 */
	private String member;

	/**
	 * Clears the static player, list, notification, like and subscription state left by an earlier
	 * test, so no test sees another's player or song list.
	 */
	@Before
	public void resetPlayer() {
		MediaHolder.player = null;
		MediaHolder.playerControls = null;
		MediaHolder.playerVisible = false;
		MediaHolder.songList = null;
		MediaHolder.playlist = null;
		MediaHolder.pausedForCall = false;
		MediaHolder.notificationManager = null;
		MediaHolder.currentPicLink = "";
		MediaHolder.albumArt = null;
		AudioPlayerDialog.liked = false;
		Subscription.subscriptionType = "free";
		// The stream-limit waits look for 3600000, so resetting these makes them pass only once
		// this test's app has loaded the limit again.
		Subscription.maxStreamTime = -1;
		Subscription.streamTimeCounter = 0;
	}

	@Test
	public void songPlaysFromAlbumAndNextPreviousMoveThroughTheList() {
		// In River Songs, row 0 is Zambezi and row 1 is Mbira Dance, as the later skips show.
		MainActivity main = playFromAlbum("Bongo Brothers", "River Songs", 0);
		// The page text is passed as the failure message, so a mismatch shows what the page held.
		assertTrue(dialogText(), dialogText().contains("Zambezi\nBongo Brothers - River Songs\n"));
		assertTrue(dialogText().contains("1 OF 2"));
		// The player must be streaming the song's file from the site's media path, not only
		// showing its title.
		assertEquals(DataSource.toDataSource(site.siteUrl() + "/media/bongo-brothers/river-songs/01-zambezi.mp3"), shadowOf(MediaHolder.player).getDataSource());
		assertEquals("Zambezi", text(main, R.id.txtminisongname));

		page(R.id.btnnext).performClick();
		waitFor("the next song", () -> playing("Mbira Dance") && dialogText().contains("Mbira Dance\n"));
		assertTrue(dialogText().contains("2 OF 2"));
		page(R.id.btnnext).performClick(); // the last song, repeat off: stays
		settle(200);
		assertTrue(dialogText().contains("Mbira Dance\n"));

		// From the second song, previous goes back to row 0, and the mini player follows.
		page(R.id.btnprev).performClick();
		waitFor("the previous song", () -> playing("Zambezi") && dialogText().contains("Zambezi\n"));
		assertEquals("Zambezi", text(main, R.id.txtminisongname));
	}

	@Test
	public void miniPlayerTogglePausesAndPlaysAndReopensThePage() {
		// Starts on the last song, Mbira Dance, to show that the mini player keeps the song's own
		// names.
		MainActivity main = playFromAlbum("Bongo Brothers", "River Songs", 1);
		// Closing the page leaves no page text, but the song keeps playing and the mini player
		// shows.
		page(R.id.imgback).performClick();
		settle(100);
		assertEquals("", dialogText());
		assertTrue(playing());
		assertEquals(View.VISIBLE, main.findViewById(R.id.minplayer).getVisibility());
		assertEquals("Mbira Dance", text(main, R.id.txtminisongname));
		assertEquals("Bongo Brothers - River Songs", text(main, R.id.txtminiartistalbumname));

		// Art link and bitmap are taken while playing, then compared after a pause and play
		// through the mini player's toggle.
		String artLink = MediaHolder.currentSong.artLink;
		Bitmap art = MediaHolder.albumArt;
		main.findViewById(R.id.btnst).performClick();
		assertFalse(playing());
		main.findViewById(R.id.btnst).performClick();
		assertTrue(playing());
		assertEquals(artLink, MediaHolder.currentPicLink); // the song's art comes back, not what there was when the screen opened
		assertSame(art, MediaHolder.albumArt);

		// Tapping the mini player opens the page again on the same song.
		main.findViewById(R.id.minplayer).performClick();
		settle(100);
		assertTrue(dialogText(), dialogText().contains("Mbira Dance\n"));
	}

	@Test
	public void likeAndUnlikeReachTheSite() {
		playFromAlbum("Bongo Brothers", "River Songs", 0);
		// The site keeps the song's like total as text, so it is parsed to compare before and
		// after.
		long before = Long.parseLong(song("105").get("likes"));
		page(R.id.btnlike).performClick();
		// A like has to reach both the site's likes rows for this member and the local likes
		// table.
		waitFor("the like", () -> likes("105") == 1 && DatabaseManager.countRows("select * from likes where liked_item='105'") == 1);
		assertEquals(before + 1, Long.parseLong(song("105").get("likes")));

		page(R.id.btnlike).performClick();
		// The second tap unlikes, removing the row in both places.
		waitFor("the unlike", () -> likes("105") == 0 && DatabaseManager.countRows("select * from likes where liked_item='105'") == 0);
	}

	@Test
	public void freeMemberAtTheStreamLimitIsStoppedWithTheMessage() {
		member = signIn("limit.member");
		// Takes s_id of this member's subscription, which the stream counter endpoint needs.
		String subscription = site.rows("subscriptions").stream().filter(s -> s.get("member_id").equals(member)).findFirst().get().get("s_id");
		// Sets the member's heard time to 3600000 ms, one hour, on the site before the app starts,
		// so the app loads a counter equal to the limit.
		HttpHelper.postRequest(site.baseUrl() + "JSON/StreamTimeCounter.php?subsnid=" + subscription + "&time=3600000", null);
		MainActivity main = startMain();
		waitFor("the stream limit", () -> Subscription.maxStreamTime == 3600000 && PrefsHelper.getLong("time_counter") == 3600000);

		tapSong(main, "Bongo Brothers", "River Songs", 0);
		waitFor("the message", () -> dialogText().contains("You have reached your streaming limit."));
		// At the limit, no player is made and the mini player stays hidden.
		assertNull(MediaHolder.player);
		assertFalse(main.findViewById(R.id.minplayer).getVisibility() == View.VISIBLE);
	}

	@Test
	public void reachingTheLimitWhilePlayingStopsAtTheNextSong() {
		MainActivity main = playFromAlbum("Bongo Brothers", "River Songs", 0);
		waitFor("the stream limit", () -> Subscription.maxStreamTime == 3600000);
		PrefsHelper.putLong("time_counter", 3600000); // what the counter thread stores once an hour is heard

		// The limit is checked when the next song starts, not while the current one plays.
		page(R.id.btnnext).performClick();
		waitFor("the message", () -> dialogText().contains("You have reached your streaming limit."));
		assertNull(MediaHolder.player);
		// The player page fragment is removed along with the player.
		assertFalse(MediaHolder.playerControls.isAdded());
		main.onBackPressed(); // reads the player again
		assertNull(MediaHolder.player);
	}

	@Test
	public void songNotFreeAndNotBoughtDoesNotPlayAndBoughtPlays() {
		// Chipo Dube's Hill Country songs are not free, so this member cannot stream them until
		// bought.
		member = signIn("buyer.member");
		MainActivity main = startMain();
		tapSong(main, "Chipo Dube", "Hill Country", 0);
		waitFor("the message", () -> dialogText().contains("You must purchase the song before you can stream it."));
		assertNull(MediaHolder.player);
		assertFalse(main.findViewById(R.id.minplayer).getVisibility() == View.VISIBLE);

		// Balance 5 covers the 0.99 price, and the purchase goes straight to the site's endpoint
		// instead of through the app's screens.
		site.setBalance(member, "5");
		HttpHelper.postRequest(site.baseUrl() + "JSON/purchase.php?m_id=" + member + "&item_id=108&item_type=song&purchased_by=zcard&proof_id=0&currency=2&price=0.99&exchange_rate=1", null);
		waitFor("the purchase to sync", () -> com.example.ztherest.purchase.PurchaseChecker.isPurchased("108", "song"));
		ListView songs = (ListView) main.findViewById(R.id.lstsngsinalbum);
		// Row 1 has to be the song bought as item 108, Homecoming.
		click(songs, 1);
		waitFor("the bought song", () -> playing("Homecoming") && dialogText().contains("Homecoming\n"));
	}

	@Test
	public void aPlayIsCountedAfterThirtySecondsHeard() {
		// each drawn frame moves the clock on by this, and the song's position with it (by 15 ms, a second would soon go by)
		ShadowChoreographer.setFrameDelay(Duration.ofMillis(1));
		playFromAlbum("Bongo Brothers", "River Songs", 0);
		long before = Long.parseLong(song("105").get("playes"));
		// 25000 ms is under the thirty seconds needed, so no stream row may appear after 1.5 s of
		// frames.
		shadowOf(MediaHolder.player).setCurrentPosition(25000);
		settle(1500);
		assertEquals(0, streams("105"));
		// 31000 ms passes thirty seconds, so exactly one stream row is written for this member.
		shadowOf(MediaHolder.player).setCurrentPosition(31000);
		waitFor("the play count", () -> streams("105") == 1);
		assertEquals(before + 1, Long.parseLong(song("105").get("playes")));
		// Further playing must not count the same song a second time.
		settle(1500);
		assertEquals(1, streams("105"));
	}

	@Test
	public void theEndOfASongPlaysTheNextWithRepeatTheFirstElseClosesThePlayer() {
		MainActivity main = playFromAlbum("Bongo Brothers", "River Songs", 1);
		// The repeat toggle is stored in the audio_repeat preference.
		page(R.id.btnrepeatt).performClick();
		assertTrue(PrefsHelper.getBoolean("audio_repeat"));
		// Ending the last song with repeat on wraps around to row 0.
		shadowOf(MediaHolder.player).invokeCompletionListener();
		waitFor("the first song", () -> playing("Zambezi") && dialogText().contains("Zambezi\n"));

		page(R.id.btnrepeatt).performClick();
		// With repeat off, the end of the first song still moves on to the second.
		shadowOf(MediaHolder.player).invokeCompletionListener();
		waitFor("the next song", () -> playing("Mbira Dance") && dialogText().contains("Mbira Dance\n"));

		// The end of the last song with repeat off closes everything: no player, no page, no mini
		// player and no notification 1.
		shadowOf(MediaHolder.player).invokeCompletionListener();
		waitFor("the player to close", () -> MediaHolder.player == null && dialogText().isEmpty());
		assertFalse(main.findViewById(R.id.minplayer).getVisibility() == View.VISIBLE);
		assertNull(shadowOf(notifications()).getNotification(1));
	}

	@Test
	public void notificationButtonsWorkThroughTheReceivers() {
		playFromAlbum("Bongo Brothers", "River Songs", 0);
		assertTrue(notificationText(), notificationText().contains("Zambezi\nBongo Brothers - River Songs\n"));

		// The buttons are pressed only once the site's art shows in the notification.
		waitFor("the album art", () -> artLoaded());
		// Each button comes from a freshly built big view, so its click goes through the
		// notification's pending intents to the app's receivers.
		notificationButton(R.id.btnnextnotif).performClick();
		waitFor("the next song", () -> playing("Mbira Dance") && notificationText().contains("Mbira Dance\n"));
		notificationButton(R.id.btnprevnotif).performClick();
		waitFor("the previous song", () -> playing("Zambezi") && notificationText().contains("Zambezi\n"));

		notificationButton(R.id.btnplaypausenotif).performClick();
		waitFor("the pause", () -> !playing());
		notificationButton(R.id.btnplaypausenotif).performClick();
		waitFor("the play", () -> playing());

		// Close stops playback and removes notification 1.
		notificationButton(R.id.notifclose).performClick();
		waitFor("the close", () -> !playing() && shadowOf(notifications()).getNotification(1) == null);
	}

	@Test
	public void aRingingCallPausesAndTheEndOfTheCallResumes() {
		playFromAlbum("Bongo Brothers", "River Songs", 0);
		TelephonyManager phone = (TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE);
		// A ringing call pauses playback, and returning to idle plays again.
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING);
		assertFalse(playing());
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);
		assertTrue(playing());

		page(R.id.ToggleButton01).performClick(); // paused by the user: a call leaves it paused
		assertFalse(playing());
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING);
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);
		assertFalse(playing());
	}

	@Test
	public void theAudioScreenActsOnTheSongItPlaysAfterSkipsShuffleAndRepeat() throws Exception {
		playFromAlbum("Bongo Brothers", "River Songs", 0);
		waitFor("the stream limit", () -> Subscription.maxStreamTime == 3600000);
		// With shuffle and repeat off, the audio screen follows album order: index 0 Zambezi,
		// index 1 Mbira Dance.
		PrefsHelper.putBoolean("audio_shuffle", false);
		PrefsHelper.putBoolean("audio_repeat", false);
		// Opens the separate ZimareAudioPlayer activity while the album song already plays.
		ZimareAudioPlayer audio = Robolectric.buildActivity(ZimareAudioPlayer.class).setup().get();
		settle(500);
		String zambezi = MediaHolder.songList.get(0).id, mbira = MediaHolder.songList.get(1).id;

		audio.findViewById(R.id.btnnext).performClick();
		settle(500);
		audio.findViewById(R.id.imgbtnoptions).performClick();
		settle(100);
		// The options dialog keeps its song in a private itemId field, read here by reflection.
		Field item = SongOptionsDialog.class.getDeclaredField("itemId");
		item.setAccessible(true);
		assertEquals(mbira, item.get(audio.getSupportFragmentManager().findFragmentByTag("dialog"))); // the options are the playing song's
		((SongOptionsDialog) audio.getSupportFragmentManager().findFragmentByTag("dialog")).dismiss();

		audio.findViewById(R.id.btnshufflee).performClick(); // on: the playing song comes first
		assertEquals(0, MediaHolder.currentIndex);
		audio.findViewById(R.id.btnshufflee).performClick(); // off: back at its own place
		assertEquals(1, MediaHolder.currentIndex);

		// Repeat on lets next wrap from the last song to the first, and previous wrap back to the
		// last.
		audio.findViewById(R.id.btnrepeatt).performClick();
		audio.findViewById(R.id.btnnext).performClick(); // from the last song to the first
		settle(1000);
		// The like must land on Zambezi, the song now playing, not the one the screen opened on.
		audio.findViewById(R.id.btnlike).performClick();
		waitFor("the first song liked", () -> likes(zambezi) == 1);

		audio.findViewById(R.id.btnprev).performClick(); // from the first song to the last
		settle(1000);
		audio.findViewById(R.id.btnlike).performClick();
		waitFor("the last song liked", () -> likes(mbira) == 1);
		// Liking the second song leaves the first song's like in place.
		assertEquals(1, likes(zambezi));
		// the site's like counts go back to what the other tests read
		for(String song : new String[] {zambezi, mbira})
			HttpHelper.postRequest(site.baseUrl() + "JSON/unlikeItem.php?item=" + song + "&unlikedby=" + member, null);
	}

	// ---- steps ----

	/** Signs in a new member, starts the app and taps the song, waiting until it plays. */
	private MainActivity playFromAlbum(String artist, String album, int song) {
		// nanoTime gives each call a new member name, so this member's likes and streams start at
		// zero.
		member = signIn("play" + System.nanoTime());
		MainActivity main = startMain();
		tapSong(main, artist, album, song);
		// Waits until the player for the tapped row plays and the page shows its "n OF m"
		// position.
		waitFor("the song to play", () -> playing(MediaHolder.songList.get(song).title) && dialogText().contains("OF"));
		return main;
	}

	/** Menu, Artists, the artist, the album, then the song row. */
	private static void tapSong(MainActivity main, String artist, String album, int song) {
		// Opens Artists from the side menu, then drills down to the album's song list.
		ListView menu = (ListView) main.findViewById(R.id.list_menu);
		click(menu, indexOf(menu, "Artists"));
		open(main, R.id.lstartists, artist);
		open(main, R.id.lstalbums, album);
		// The song list is created after the album tap, so both the view and its adapter are
		// awaited.
		waitFor("the songs", () -> main.findViewById(R.id.lstsngsinalbum) != null && ((ListView) main.findViewById(R.id.lstsngsinalbum)).getAdapter() != null);
		click((ListView) main.findViewById(R.id.lstsngsinalbum), song);
	}

	/**
	 * Waits until the list exists and holds a row with this title before tapping it.
	 */
	private static void open(MainActivity main, int listId, String title) {
		waitFor(title, () -> main.findViewById(listId) != null && indexOf((ListView) main.findViewById(listId), title) >= 0);
		ListView list = (ListView) main.findViewById(listId);
		click(list, indexOf(list, title));
	}

	/**
	 * Gives -1 when the list has no adapter yet or no row has this title; open waits for a real
	 * index first.
	 */
	private static int indexOf(ListView list, String title) {
		for(int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++)
			if(((MediaItem) list.getAdapter().getItem(i)).title.equals(title))
				return i;
		return -1;
	}

	private static void click(ListView list, int i) {
		// Builds the row through the adapter and passes the position as both position and id, then
		// lets 50 ms of work settle.
		list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
		settle(50);
	}

	private static View page(int id) {
		// Looks up a view inside the player page fragment held in MediaHolder.playerControls.
		return MediaHolder.playerControls.getView().findViewById(id);
	}

	private static boolean playing() {
		// False when no player exists, as after a limit stop or a close.
		return MediaHolder.player != null && MediaHolder.player.isPlaying();
	}

	/** The song plays in the player made for it (a song change makes a new player on its own thread). */
	private static boolean playing(String title) {
		return playing() && MediaHolder.currentSong.title.equals(title)
				&& DataSource.toDataSource(MediaHolder.currentSong.url).equals(shadowOf(MediaHolder.player).getDataSource());
	}

	private static String text(MainActivity main, int id) {
		return ((TextView) main.findViewById(id)).getText().toString();
	}

	private static NotificationManager notifications() {
		return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
	}

	/** The player notification's big view as the shade shows it. */
	private static View notificationView() {
		// The player notification uses id 1; with none posted, an empty FrameLayout gives empty
		// text and null buttons.
		Notification n = shadowOf(notifications()).getNotification(1);
		return n == null ? new FrameLayout(RuntimeEnvironment.getApplication())
				: n.bigContentView.apply(RuntimeEnvironment.getApplication(), new FrameLayout(RuntimeEnvironment.getApplication()));
	}

	private static String notificationText() {
		return texts(notificationView());
	}

	/** Picasso hands over its images in batches after 200 ms of the (paused) clock, which only moves when told. */
	private static boolean artLoaded() {
		// Idling 250 ms moves the paused clock past Picasso's 200 ms batch delay.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
		return ((ImageView) notificationView().findViewById(R.id.imgnotifalbumart)).getDrawable().getIntrinsicWidth() == 64; // the site's art, not the placeholder
	}

	private static View notificationButton(int id) {
		return notificationView().findViewById(id);
	}

	private long likes(String song) {
		// Counts this member's site like rows for the song; the site starts with none for a fresh
		// member.
		return site.rows("likes").stream().filter(r -> r.get("item").equals(song) && r.get("liked_by").equals(member)).count();
	}

	private long streams(String song) {
		// Counts the site's stream rows for this song and member, one for each counted play.
		return site.rows("streams").stream().filter(r -> r.get("location_id").equals(song) && r.get("member_id").equals(member)).count();
	}

	private static Map<String, String> song(String id) {
		// The media_location row of the song, holding its likes and playes totals as text.
		return site.rows("media_location").stream().filter(r -> r.get("location_id").equals(id)).findFirst().get();
	}
}
