/*
 * Tests the artist browsing of the main screen against the test media site. Most tests sign in a
 * member of their own, start MainActivity and tap through the menu, the artist list and an
 * artist's albums with shared helpers, reading each list's rows as text. Others call the loaders
 * directly, write rows into the local database to see how stored songs are grouped, or take the
 * site away to check the pause before an empty list loads again. The rest rebuild a list from its
 * fragment arguments or feed a row back to an adapter for reuse.
 */
package com.example.ztherest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.app.zimare.R;
import com.example.d.database.DatabaseManager;
import com.example.d.database.HttpHelper;
import com.example.media.AlbumLoader;
import com.example.media.ArtistAlbumsLoader;
import com.example.media.PlaylistLoader;
import com.example.media.PlaylistLoader2;
import com.example.media.SongLoader;
import com.example.media.VideoCategoryLoader;
import com.example.ztherest.util.UserSession;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Menu Artists: the artists, an artist's albums and singles, an album's songs and how a song that must be bought is marked. */
@RunWith(RobolectricTestRunner.class)
public class ArtistBrowseTest extends BrowseTestSupport {

	@Test
	public void artistsAreListedWithTheirPictures() {
		// Each test signs in a member of its own, so the purchases and playlists it makes at the
		// site belong to no other test.
		signIn("artist.lister");
		MainActivity main = startMain();
		menu(main, "Artists");
		ListView artists = list(main, R.id.lstartists);

		// The row texts are there as soon as the list shows, but the pictures load later, so the
		// test waits for all four row views and then for the icon of each.
		assertEquals(Arrays.asList("Ann Mwale / 1 album", "Bongo Brothers / 1 album", "Chipo Dube / 1 album", "Daniel Phiri / 0 album"), rows(artists));
		waitFor("the artist rows", () -> artists.getChildCount() == 4);
		for(int i = 0; i < 4; i++)
			waitForPicture("artist row " + i, (ImageView) artists.getChildAt(i).findViewById(R.id.imgicon));
	}

	@Test
	public void anArtistShowsAlbumsCollectionsAndSingles() {
		signIn("album.lister");
		MainActivity main = startMain();
		ListView albums = openArtist(main, "Ann Mwale");

		// The artist's heading is the first text of the screen, shown in capitals.
		assertTrue(texts(content(main)).startsWith("ANN MWALE\n"));
		assertEquals(Arrays.asList("Singles / Ann Mwale", "Morning Light / Ann Mwale", "Best of Zimare / Ann Mwale and various artists"), rows(albums));
		waitForPicture("the artist", (ImageView) content(main).findViewById(R.id.imgartist));

		// Row 0, Singles, opens the list of the artist's singles rather than an album's songs.
		tap(albums, 0);
		assertEquals(Arrays.asList("Hallelujah Song / Ann Mwale / 20", "New Day / Ann Mwale / 4"), rows(list(main, R.id.lstsingles)));
	}

	@Test
	public void anAlbumListsItsSongsInTrackOrder() {
		signIn("song.lister");
		MainActivity main = startMain();
		ListView songs = openAlbum(main, "Ann Mwale", "Morning Light");

		assertEquals(Arrays.asList("Sunrise / Ann Mwale / 12", "Grace Abounds / Ann Mwale / 30", "Still Waters / Ann Mwale / 7"), rows(songs));
		// The album heading reads the title in capitals, then the artist, then the song count.
		assertTrue(texts(content(main)).startsWith("MORNING LIGHT\nAnn Mwale\n3 songs.\n"));
		assertEquals(View.VISIBLE, content(main).findViewById(R.id.btnalbumoptns).getVisibility());
		assertEquals(View.VISIBLE, content(main).findViewById(R.id.btnstartshuffle).getVisibility());
		waitForPicture("the album art", (ImageView) content(main).findViewById(R.id.imgalbumartt));
	}

	@Test
	public void aCollectionNamesTheArtistOfEachSong() {
		signIn("collection.lister");
		MainActivity main = startMain();
		ListView songs = openAlbum(main, "Bongo Brothers", "Best of Zimare");

		// In a collection each row names the artist of its own song, not one artist for the whole
		// album.
		assertEquals(Arrays.asList("Grace Abounds (Live) / Ann Mwale / 8", "Zambezi (Radio Edit) / Bongo Brothers / 6", "Homecoming (Acoustic) / Chipo Dube / 3"), rows(songs));
	}

	@Test
	public void aSongThatIsNotFreeAndNotBoughtIsMarkedToBuy() {
		String member = signIn("song.buyer");
		MainActivity main = startMain();
		ListView songs = openAlbum(main, "Ann Mwale", "Morning Light");
		// Before the purchase, the first two songs of the album both offer Buy.
		assertTrue(options(main, songs, 0).contains("Buy"));
		assertTrue(options(main, songs, 1).contains("Buy"));

		// bought at the site: the app takes the purchase in when it next syncs them
		site.setBalance(member, "10");
		// The purchase is made at the site over HTTP, after the balance is set high enough to pay
		// for it. The app learns of it only when its repeated purchase sync writes it into the
		// local purchase table, which is what the test waits for.
		HttpHelper.postRequest(site.baseUrl() + "JSON/purchase.php?m_id=" + member + "&item_id=100&item_type=song&purchased_by=zcard&proof_id=0&currency=2&price=0.99&exchange_rate=1", null);
		waitFor("the purchase in the app", () -> DatabaseManager.countRows("select * from purchase where item_id='100'") > 0);
		// Only the bought song, row 0, loses Buy; row 1 keeps it.
		assertFalse(options(main, songs, 0).contains("Buy"));
		assertTrue(options(main, songs, 1).contains("Buy"));
	}

	@Test
	public void aFreeSongIsNotMarkedToBuy() {
		signIn("free.listener");
		MainActivity main = startMain();
		// The first song of River Songs is free and offers no Buy, while the first single of the
		// other artist does offer it.
		assertFalse(options(main, openAlbum(main, "Bongo Brothers", "River Songs"), 0).contains("Buy"));
		tap(openArtist(main, "Daniel Phiri"), 0);
		assertTrue(options(main, list(main, R.id.lstsingles), 0).contains("Buy"));
	}

	@Test
	public void aSecondLoadOnTheSameLoaderReportsThatLoadOnly() {
		String member = signIn("re.loader");
		MainActivity main = startMain();
		// Morning Light: three songs, none free or bought
		SongLoader songs = new SongLoader(main, "10");
		// Each loader runs twice; a skipped count of 3, not 6, shows that the second load reports
		// its own three songs instead of adding them to the first load's.
		songs.getAlbumSongs();
		songs.getAlbumSongs();
		assertEquals(3, songs.getSkippedCount());
		AlbumLoader album = new AlbumLoader(main, "10", "/media/ann-mwale/morning-light/", "Morning Light", "Ann Mwale", "Morning Light");
		album.getAlbumSongs();
		album.getAlbumSongs();
		assertEquals(3, album.getSkippedCount());

		// A playlist with one item is made at the site for this member, and the session is given
		// the same member before the playlist loaders run.
		HttpHelper.postRequest(site.baseUrl() + "JSON/add_playlist.php?mem_id=" + member + "&name=Again", null);
		String playlist = site.rows("playlists").stream().filter(r -> r.get("member_id").equals(member)).findFirst().get().get("play_id");
		HttpHelper.postRequest(site.baseUrl() + "JSON/add_playlist_item.php?p_id=" + playlist + "&loc_id=100&ismass=single", null);
		UserSession.memberId = member;
		PlaylistLoader playlists = new PlaylistLoader();
		playlists.loadPlaylists();
		// Each second call must return what a single load finds, one playlist, one track and the
		// two videos of the category, and the getters must agree with it.
		assertEquals(1, playlists.loadPlaylists().size());
		assertEquals(1, playlists.getPlaylistPairs().size());
		PlaylistLoader2 items = new PlaylistLoader2(main, playlist);
		items.getTracks();
		assertEquals(1, items.getTracks().size());
		assertEquals(1, items.getSongs().size());
		VideoCategoryLoader videos = new VideoCategoryLoader("kids");
		videos.fetchVideos();
		assertEquals(2, videos.fetchVideos().size());
		assertEquals(2, videos.getVideos().size());
	}

	@Test
	public void anArtistsAlbumsLoadWhenAnotherArtistIsStoredAlready() {
		signIn("one.stored");
		MainActivity main = startMain();
		// opening an album stores its artist, Ann Mwale, and no other
		new SongLoader(main, "10").getAlbumSongs();
		// Artist 3's albums must still be listed even though only another artist is stored
		// locally.
		assertEquals(1, DatabaseManager.countRows("select * from performers where person_type='artist'"));

		List<String> titles = new ArrayList<>();
		for(MediaItem album : new ArtistAlbumsLoader("3").getArtistAlbums())
			titles.add(album.title);
		assertEquals(Arrays.asList("River Songs", "Best of Zimare"), titles);
	}

	@Test
	public void aCollectionIsListedOnceWhenItsSongsAreStoredApart() {
		signIn("apart.lister");
		startMain();
		String[] details = {"content_id", "person_id", "title", "category", "type", "isalbum", "pic", "upload_time", "released_time", "free", "status"};
		String[] locations = {"location_id", "content_id", "person_id", "specific_title", "duration", "file", "likes", "shares", "playes"};
		// Two collections of person 3 are written straight into the local database, with their
		// song locations interleaved as 30, 31, 30, so the songs of one collection are not stored
		// next to each other.
		DatabaseManager.insertAll(DatabaseManager.splitIntoRows(new ArrayList<>(Arrays.asList(
				"30", "1", "Drums Vol 1", "song", "audio", "collection", "/media/various-artists/drums-1/", "2015-07-01 08:00:00", "2015-07-01 08:00:00", "no", "ready",
				"31", "1", "Drums Vol 2", "song", "audio", "collection", "/media/various-artists/drums-2/", "2015-08-01 08:00:00", "2015-08-01 08:00:00", "no", "ready")), details), "media_details");
		// the second song of Drums Vol 1 came after a song of Drums Vol 2
		DatabaseManager.insertAll(DatabaseManager.splitIntoRows(new ArrayList<>(Arrays.asList(
				"130", "30", "3", "Drum Call", "120", "/media/various-artists/drums-1/01-drum-call.mp3", "0", "0", "0",
				"131", "31", "3", "Drum Answer", "120", "/media/various-artists/drums-2/01-drum-answer.mp3", "0", "0", "0",
				"132", "30", "3", "Drum Roll", "120", "/media/various-artists/drums-1/02-drum-roll.mp3", "0", "0", "0")), locations), "media_location");

		List<String> titles = new ArrayList<>();
		for(MediaItem album : new ArtistAlbumsLoader("3").getArtistAlbums())
			titles.add(album.title);
		// Each collection must appear once in artist 3's albums, however its songs are split by
		// the other's.
		assertEquals(1, titles.stream().filter("Drums Vol 1"::equals).count());
		assertEquals(1, titles.stream().filter("Drums Vol 2"::equals).count());
	}

	@Test
	public void anEmptyListIsLoadedAgainAfterAPauseOnly() {
		signIn("offline.browser");
		MainActivity main = startMain();
		// From here on, every background load the app starts is counted before it runs.
		AtomicInteger loads = countLoads();

		// With the base URL pointing where nothing answers, the load fails and the list shows its
		// empty message.
		AppConfig.baseUrl = OFFLINE;
		menu(main, "Artists");
		waitFor("no artists", () -> texts(content(main)).contains("No Artist Found!"));
		// At most one load may start in the next second, so the empty list is not asked for again
		// at once.
		assertNoLoadStartsAtOnce(loads, "artists");
		AppConfig.baseUrl = site.baseUrl();
		// Moving the looper clock on by 5 s reaches LoadRetry.DELAY of 5000 ms, so the delayed
		// retry runs against the site, now back, and fills the list.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		ListView artists = list(main, R.id.lstartists);

		AppConfig.baseUrl = OFFLINE;
		tapRow(artists, "Ann Mwale");
		waitFor("no albums", () -> texts(content(main)).contains("No Album Found!"));
		assertNoLoadStartsAtOnce(loads, "albums");
		AppConfig.baseUrl = site.baseUrl();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		ListView albums = list(main, R.id.lstalbums);

		AppConfig.baseUrl = OFFLINE;
		tapRow(albums, "Morning Light");
		waitFor("no songs", () -> texts(content(main)).contains("No Songs to Display!"));
		assertNoLoadStartsAtOnce(loads, "album songs");
		AppConfig.baseUrl = site.baseUrl();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertEquals(Arrays.asList("Sunrise / Ann Mwale / 12", "Grace Abounds / Ann Mwale / 30", "Still Waters / Ann Mwale / 7"),
				rows(list(main, R.id.lstsngsinalbum)));
	}

	@Test
	public void listsRebuiltFromTheirArgumentsShowTheSame() {
		signIn("rebuilt.lister");
		MainActivity main = startMain();
		ListView albums = openArtist(main, "Ann Mwale");
		List<String> shown = rows(albums);
		// The rebuilt fragment gets only the class and arguments of the shown one, so it must show
		// the same rows from those alone.
		rebuild(main);
		assertEquals(shown, rows(list(main, R.id.lstalbums)));
		assertTrue(texts(content(main)).startsWith("ANN MWALE\n"));

		tapRow(list(main, R.id.lstalbums), "Singles");
		shown = rows(list(main, R.id.lstsingles));
		rebuild(main);
		assertEquals(shown, rows(list(main, R.id.lstsingles)));

		// Two back presses bring the album list back, so an album can be opened from it.
		main.onBackPressed();
		main.onBackPressed();
		settle(200);
		tapRow(list(main, R.id.lstalbums), "Morning Light");
		shown = rows(list(main, R.id.lstsngsinalbum));
		rebuild(main);
		assertEquals(shown, rows(list(main, R.id.lstsngsinalbum)));
		assertTrue(texts(content(main)).startsWith("MORNING LIGHT\nAnn Mwale\n"));
	}

	@Test
	public void aRecycledRowLosesTheLikeHighlight() {
		// A bare FragmentActivity hosts the adapter; no main screen is needed.
		FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		ArrayList<MediaItem> options = new ArrayList<>();
		options.add(new MediaItem("", "Like", "", false, null, "", ""));
		options.add(new MediaItem("", "Add to Playlist", "", false, null, "", ""));
		MediaListAdapter adapter = new MediaListAdapter(activity, options, R.layout.list_menu, 0);
		adapter.setHighlightLike(true);
		ListView parent = new ListView(activity);

		View row = adapter.getView(0, null, parent);
		assertEquals(Color.parseColor("#ffd700"), ((TextView) row.findViewById(R.id.txttitlee)).getCurrentTextColor());
		// The gold Like row is passed back as the convert view for row 1, which must come out
		// white, without shadow and without an icon, as a new row would.
		row = adapter.getView(1, row, parent);
		TextView title = (TextView) row.findViewById(R.id.txttitlee);
		assertEquals("Add to Playlist", title.getText().toString());
		assertEquals(Color.WHITE, title.getCurrentTextColor());
		assertEquals(0, title.getShadowRadius(), 0);
		assertNull(((ImageView) row.findViewById(R.id.imgicon)).getDrawable());
	}

	/** Puts a new list made as the system makes it again, from its class and arguments, in place of the shown one. */
	private static void rebuild(MainActivity main) {
		Fragment shown = main.getSupportFragmentManager().findFragmentById(R.id.activity_main_content_fragment);
		// Fragment.instantiate makes the new fragment from the class name and the same arguments
		// bundle, as the system does when it recreates one, so anything kept only in fields is
		// gone.
		Fragment rebuilt = Fragment.instantiate(main, shown.getClass().getName(), shown.getArguments());
		FragmentSwitcher.replaceFragmentWithTag(main, R.id.activity_main_content_fragment, rebuilt, "rebuilt");
		// The wait ends once the content shown is the rebuilt fragment's own view.
		waitFor("the rebuilt list", () -> content(main) != null && rebuilt.getView() == content(main));
	}

	private static ListView openArtist(MainActivity main, String name) {
		menu(main, "Artists");
		tapRow(list(main, R.id.lstartists), name);
		return list(main, R.id.lstalbums);
	}

	private static ListView openAlbum(MainActivity main, String artist, String album) {
		tapRow(openArtist(main, artist), album);
		return list(main, R.id.lstsngsinalbum);
	}

	/** The options a row's options button shows; the dialog is closed again. */
	private static List<String> options(MainActivity main, ListView songs, int row) {
		// A new view of the row is made and its options button clicked; the dialog fragment
		// appears later, so the test waits for it and for its view.
		songs.getAdapter().getView(row, null, songs).findViewById(R.id.imgoptions).performClick();
		waitFor("the options", () -> main.getSupportFragmentManager().findFragmentByTag("dialog") != null
				&& ((SongOptionsDialog) main.getSupportFragmentManager().findFragmentByTag("dialog")).getView() != null);
		SongOptionsDialog dialog = (SongOptionsDialog) main.getSupportFragmentManager().findFragmentByTag("dialog");
		ListView options = (ListView) dialog.getView().findViewById(R.id.lstoptions);
		List<String> shown = rows(options);
		dialog.dismiss();
		// Waiting until the tag is gone keeps the next call from finding this closed dialog.
		waitFor("the options to close", () -> main.getSupportFragmentManager().findFragmentByTag("dialog") == null);
		return shown;
	}
}
