/*
 * Runs the playlist screens through MainActivity under Robolectric: creating, renaming and
 * deleting playlists, adding a song or a whole album from their options, removing a song, and the
 * Goto Album and Goto Artist options. Results are checked both on screen and in the site's
 * playlists and playlist_items tables, narrowed to the signed-in member by playlists and items.
 * Each test begins with start, which fills the main and member fields the helpers use, and reset
 * first clears the static PendingSongs state.
 */
package com.example.ztherest.mymedia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.app.zimare.R;
import com.example.ztherest.AlbumListFragment;
import com.example.ztherest.AlbumSongsFragment;
import com.example.ztherest.BrowseTestSupport;
import com.example.ztherest.FragmentSwitcher;
import com.example.ztherest.MainActivity;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Song options and playlists (issue 12), run through the screens as a member uses them. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistsTest extends BrowseTestSupport {

	MainActivity main;
	String member;

	/**
	 * Static fields that would carry a song or song list from one test into the next; the
	 * single-song add test checks pendingSongId is null again after an add.
	 */
	@Before
	public void reset() {
		PendingSongs.pendingSongId = null;
		PendingSongs.pendingSongIds = null;
	}

	/**
	 * Names are compared regardless of case: "road trip" is refused against "Road Trip", the
	 * dialog stays open and no second playlist is made.
	 */
	@Test
	public void createsPlaylistAndRefusesTakenName() {
		start("pl.create");
		createPlaylist("Road Trip");
		waitFor("the new playlist listed", () -> screen(main).contains("Road Trip"));
		assertEquals(List.of("Road Trip"), playlists());

		tapRow(list(R.id.lstaddnewplaylist), "Add New Playlist");
		Dialog add = ShadowDialog.getLatestDialog();
		((TextView) add.findViewById(R.id.txtplaylistname)).setText("road trip");
		add.findViewById(R.id.btnok).performClick();
		waitFor("the taken-name message", () -> dialogText().contains("The playlist name already exists"));
		assertTrue(add.isShowing());
		assertEquals(List.of("Road Trip"), playlists());
	}

	@Test
	public void listsAPlaylistNameWithAccentsAsTyped() {
		start("pl.accents");
		createPlaylist("Café Música");
		waitFor("the new playlist listed", () -> screen(main).contains("Café Música"));
	}

	/**
	 * Grace Abounds has location id 101 on the site.
	 */
	@Test
	public void addsSongFromItsOptionsAndShowsItInThePlaylist() {
		start("pl.add");
		createPlaylist("Road Trip");
		addToPlaylist(false, "Grace Abounds", "Road Trip");
		assertEquals(List.of("101"), items());
		assertTrue(playlistScreen().contains("Grace Abounds"));
		assertEquals(null, PendingSongs.pendingSongId);
	}

	/**
	 * The whole Morning Light album is added at once as location ids 100, 101 and 102, compared
	 * after sorting.
	 */
	@Test
	public void addsAlbumFromAlbumOptionsAtOnce() {
		start("pl.album");
		createPlaylist("Road Trip");
		addToPlaylist(true, null, "Road Trip");
		assertEquals(List.of("100", "101", "102"), items());
		String shown = playlistScreen();
		assertTrue(shown, shown.contains("Sunrise") && shown.contains("Grace Abounds") && shown.contains("Still Waters"));
	}

	/**
	 * The refused rename leaves the same dialog open, so the second name is typed into it;
	 * playlists come back sorted, giving Gym before Long Drive.
	 */
	@Test
	public void renamesPlaylistAndRefusesTakenName() {
		start("pl.rename");
		createPlaylist("Gym");
		createPlaylist("Road Trip");
		openPlaylist("Road Trip");
		main.findViewById(R.id.imgbtnedit).performClick();
		Dialog edit = ShadowDialog.getLatestDialog();
		((TextView) edit.findViewById(R.id.txtplaylistname)).setText("Gym");
		edit.findViewById(R.id.btnok).performClick();
		waitFor("the taken-name message", () -> dialogText().contains("The playlist name already exists"));

		((TextView) edit.findViewById(R.id.txtplaylistname)).setText("Long Drive");
		edit.findViewById(R.id.btnok).performClick();
		waitFor("renamed", () -> dialogText().contains("playlist successfully Edited!"));
		assertEquals("Long Drive", ((TextView) main.findViewById(R.id.txtplaylistname)).getText().toString());
		assertEquals(List.of("Gym", "Long Drive"), playlists());
	}

	/**
	 * After removal the site has no items for the member and the playlist shows its empty-state
	 * text.
	 */
	@Test
	public void removesSongFromThePlaylist() {
		start("pl.remove");
		createPlaylist("Road Trip");
		addToPlaylist(false, "Grace Abounds", "Road Trip");
		options(list(R.id.lstmedia), "Grace Abounds");
		choose("Remove from Playlist");
		assertTrue(dialogText().contains("Remove song from this playlist?"));
		ShadowDialog.getLatestDialog().findViewById(R.id.btnok).performClick();
		waitFor("removed", () -> dialogText().contains("Song Successfully Deleted!"));
		assertEquals(List.of(), items());
		waitFor("the empty playlist", () -> screen(main).contains("No Song to Display!"));
		assertTrue(!screen(main).contains("Grace Abounds"));
	}

	@Test
	public void deletesPlaylist() {
		start("pl.delete");
		createPlaylist("Road Trip");
		addToPlaylist(false, "Grace Abounds", "Road Trip");
		// The current playlist's name is used as its play_id, read before deletion since the
		// playlist is gone afterwards.
		String id = PlaylistItemsFragment.currentPlaylist.getName();
		main.findViewById(R.id.imgbtndel).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.btnok).performClick();
		waitFor("deleted", () -> dialogText().contains("playlist successfully Deleted!"));
		assertEquals(List.of(), playlists());
		// Deleting a playlist must also remove its items on the site, not only its row in
		// playlists.
		assertTrue(site.rows("playlist_items").stream().noneMatch(r -> r.get("play_id").equals(id)));
		waitFor("My Media again", () -> content() instanceof MyMediaFragment && screen(main).contains("No Playlist to Display!"));
	}

	/**
	 * Zambezi is on River Songs by Bongo Brothers; Goto Artist is tried from the album's own
	 * options and from the song's options in the playlist.
	 */
	@Test
	public void gotoAlbumAndGotoArtistOpenTheirScreens() {
		start("pl.goto");
		createPlaylist("Road Trip");
		addToPlaylist(false, "Zambezi", "Road Trip");

		options(list(R.id.lstmedia), "Zambezi");
		choose("Goto Album");
		waitFor("the album's songs", () -> content() instanceof AlbumSongsFragment && screen(main).contains("Mbira Dance"));
		assertTrue(screen(main).contains("RIVER SONGS"));
		// the album's own options
		main.findViewById(R.id.btnalbumoptns).performClick();
		settle(200);
		choose("Goto Artist");
		waitFor("the artist's albums", () -> content() instanceof AlbumListFragment && screen(main).contains("River Songs"));
		assertTrue(screen(main).contains("Bongo Brothers"));

		// Two backs go from the artist's albums to the album, then to the playlist.
		main.onBackPressed();
		main.onBackPressed();
		waitFor("the playlist again", () -> content() instanceof PlaylistItemsFragment && list(R.id.lstmedia).getAdapter() != null);
		options(list(R.id.lstmedia), "Zambezi");
		choose("Goto Artist");
		waitFor("the artist's albums", () -> content() instanceof AlbumListFragment && screen(main).contains("River Songs"));
		assertTrue(screen(main).contains("Bongo Brothers"));
	}

	/**
	 * With no playlists the empty-state screen must not start another playlist load right away;
	 * loads counts the loads started from here on.
	 */
	@Test
	public void withNoPlaylistsTheListIsNotAskedForAgainAtOnce() {
		start("pl.none");
		AtomicInteger loads = countLoads();
		menu("My Media");
		waitFor("no playlists", () -> screen(main).contains("No Playlist to Display!"));
		assertNoLoadStartsAtOnce(loads, "playlists");
	}

	/**
	 * The screen is left before the site answers the removal: the removal still reaches the site,
	 * and no success message is shown for the screen that was left.
	 */
	@Test
	public void leavingBeforeARemovalIsAnsweredIsNoCrash() {
		start("pl.leave");
		createPlaylist("Road Trip");
		addToPlaylist(false, "Grace Abounds", "Road Trip");
		options(list(R.id.lstmedia), "Grace Abounds");
		choose("Remove from Playlist");
		ShadowDialog.getLatestDialog().findViewById(R.id.btnok).performClick();
		// Commits pending transactions so the pop acts on the playlist screen that is actually
		// shown.
		main.getSupportFragmentManager().executePendingTransactions();
		main.getSupportFragmentManager().popBackStackImmediate();
		waitFor("removed on the site", () -> items().isEmpty());
		settle(500);
		assertTrue(!dialogText().contains("Song Successfully Deleted!"));
	}

	/**
	 * A PlaylistItemsFragment made again from its arguments alone must still show the playlist's
	 * name and songs.
	 */
	@Test
	public void aPlaylistMadeAgainByTheFrameworkShowsItsSongs() {
		start("pl.again");
		createPlaylist("Road Trip");
		addToPlaylist(false, "Grace Abounds", "Road Trip");
		// as the framework makes it again after a rotation or a restore: the empty constructor and
		// the arguments it kept
		Fragment again = Fragment.instantiate(main, PlaylistItemsFragment.class.getName(), content().getArguments());
		FragmentSwitcher.replaceFragment(main, R.id.activity_main_content_fragment, again);
		waitFor("the playlist again", () -> content() == again && list(R.id.lstmedia).getAdapter() != null);
		assertEquals("Road Trip", ((TextView) main.findViewById(R.id.txtplaylistname)).getText().toString());
		assertTrue(screen(main).contains("Grace Abounds"));
	}

	// ---- steps ----

	void start(String username) {
		member = signIn(username);
		main = startMain();
	}

	/** From the menu's My Media: Add New Playlist, the name, OK. */
	void createPlaylist(String name) {
		// On success the add dialog must close, unlike the refused-name case.
		menu("My Media");
		waitFor("the playlists", () -> content() instanceof MyMediaFragment && main.findViewById(R.id.lstaddnewplaylist) != null);
		tapRow(list(R.id.lstaddnewplaylist), "Add New Playlist");
		Dialog add = ShadowDialog.getLatestDialog();
		((TextView) add.findViewById(R.id.txtplaylistname)).setText(name);
		add.findViewById(R.id.btnok).performClick();
		waitFor("created", () -> dialogText().contains("playlist successfully created!"));
		assertTrue(!add.isShowing());
	}

	/** Opens Morning Light (or River Songs) from the home's featured albums and adds the song, or the whole album, to the playlist. */
	void addToPlaylist(boolean wholeAlbum, String song, String playlist) {
		// Home lists the featured albums the song is picked from.
		menu("Home");
		// Zambezi is on River Songs; any other song, and a null song for a whole album, uses
		// Morning Light.
		String album = song != null && song.equals("Zambezi") ? "RIVER SONGS" : "MORNING LIGHT";
		waitFor("the featured albums", () -> screen(main).contains(album));
		AdapterView<?> featured = (AdapterView<?>) main.findViewById(R.id.falbumlist);
		tapRow(featured, album.equals("RIVER SONGS") ? "River Songs" : "Morning Light");
		waitFor("the album's songs", () -> content() instanceof AlbumSongsFragment && list(R.id.lstsngsinalbum).getAdapter() != null);
		if(wholeAlbum) {
			main.findViewById(R.id.btnalbumoptns).performClick();
			settle(200);
		}
		else
			options(list(R.id.lstsngsinalbum), song);
		choose("Add to Playlist");
		waitFor("My Playlists", () -> content() instanceof MyMediaFragment && list(R.id.lstplaylists) != null
				&& list(R.id.lstplaylists).getAdapter() != null);
		tapRow(list(R.id.lstplaylists), playlist);
		// Tapping a playlist asks for confirmation before the add is sent.
		assertTrue(dialogText().contains("Add Song in this playlist?"));
		ShadowDialog.getLatestDialog().findViewById(R.id.btnok).performClick();
		waitFor("added", () -> dialogText().contains("Song successfully inserted!"));
		// Waits until the playlist screen shows as many songs as the site holds; the text is not
		// needed here.
		playlistScreen();
	}

	/**
	 * Needs the playlist list already on screen, as after createPlaylist; it does not open My
	 * Media itself.
	 */
	void openPlaylist(String name) {
		waitFor("the playlists", () -> list(R.id.lstplaylists) != null && list(R.id.lstplaylists).getAdapter() != null
				&& screen(main).contains(name));
		tapRow(list(R.id.lstplaylists), name);
		waitFor("the playlist", () -> content() instanceof PlaylistItemsFragment);
	}

	String playlistScreen() {
		// Waits until the shown count equals the site count, so the returned text holds every
		// song; items counts all of the member's playlists, which matches when there is one.
		waitFor("the playlist's songs", () -> content() instanceof PlaylistItemsFragment && list(R.id.lstmedia).getAdapter() != null
				&& list(R.id.lstmedia).getAdapter().getCount() == items().size());
		return screen(main);
	}

	/** Taps an option of the shown options dialog. */
	void choose(String option) {
		DialogFragment options = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("dialog");
		tapRow((ListView) options.getDialog().findViewById(R.id.lstoptions), option);
		settle(200);
	}

	void menu(String title) {
		tapRow((ListView) main.findViewById(R.id.list_menu), title);
		settle(200);
	}

	ListView list(int id) {
		return (ListView) main.findViewById(id);
	}

	Fragment content() {
		return main.getSupportFragmentManager().findFragmentById(R.id.activity_main_content_fragment);
	}

	/**
	 * Sorted, so the expected lists do not depend on the order the site returns rows in.
	 */
	List<String> playlists() {
		return site.rows("playlists").stream().filter(r -> r.get("member_id").equals(member))
				.map(r -> r.get("playlist_name")).sorted().collect(Collectors.toList());
	}

	/** The songs (location ids) in the member's playlists on the site. */
	List<String> items() {
		// First the member's play_ids from playlists, then the location_id of each item in those
		// playlists, sorted.
		List<String> mine = site.rows("playlists").stream().filter(r -> r.get("member_id").equals(member))
				.map(r -> r.get("play_id")).collect(Collectors.toList());
		return site.rows("playlist_items").stream().filter(r -> mine.contains(r.get("play_id")))
				.map(r -> r.get("location_id")).sorted().collect(Collectors.toList());
	}
}
