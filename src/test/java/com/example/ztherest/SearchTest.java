/*
 * Drives the Search screen from the side menu: it types a term, presses the keyboard's search
 * action, then reads the three tab counts and the rows of the single results list. SearchFragment
 * keeps its last query, tab and results in static fields, so a search comes back after an album,
 * an artist or the menu. forgetLastSearch resets those fields before each test, so no test sees
 * another's search. Some tests also clear the static state of MediaHolder to check what a tap
 * plays and what the player's list keeps. rows, list, tap, content, menu and waitForPicture are
 * inherited.
 */
package com.example.ztherest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.app.zimare.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Menu Search: a term finds songs, albums and artists, each tab lists its own, and the search comes back. */
@RunWith(RobolectricTestRunner.class)
public class SearchTest extends BrowseTestSupport {

	@Before
	public void forgetLastSearch() {
		SearchFragment.restoreState = false;
		SearchFragment.lastQuery = "";
		SearchFragment.savedTab = "SONG";
		SearchFragment.savedSongResults = new ArrayList<MediaItem>();
		SearchFragment.savedSongItems = new ArrayList<Song>();
		SearchFragment.savedAlbumResults = new ArrayList<MediaItem>();
		SearchFragment.savedArtistResults = new ArrayList<MediaItem>();
	}

	@Test
	public void aOneWordTermFindsSongsAlbumsAndArtists() {
		signIn("word.searcher");
		MainActivity main = startMain();
		search(main, "on");

		// One song, one album and one artist, in that order.
		assertEquals("1 1 1", counts(main));
		// Song rows read title / artist / number; album rows read title / artist.
		assertEquals(Arrays.asList("Hallelujah Song / Ann Mwale / 20"), rows(results(main)));
		// Each tab swaps what the one results list shows.
		content(main).findViewById(R.id.linalbums).performClick();
		assertEquals(Arrays.asList("River Songs / Bongo Brothers"), rows(results(main)));
		content(main).findViewById(R.id.linartists).performClick();
		assertEquals(Arrays.asList("Bongo Brothers / 1 album"), rows(results(main)));
		// The row view must exist before its picture can be checked.
		waitFor("the artist row", () -> results(main).getChildCount() == 1);
		waitForPicture("the artist", (ImageView) results(main).getChildAt(0).findViewById(R.id.imgicon));
	}

	@Test
	public void aTwoWordTermIsSearchedAsOne() {
		signIn("words.searcher");
		MainActivity main = startMain();
		// "hill country" is searched as one term: it finds the song and the album but no artist,
		// so "1 1 0".
		search(main, "hill country");

		assertEquals("1 1 0", counts(main));
		assertEquals(Arrays.asList("Hill Country / Chipo Dube / 9"), rows(results(main)));
		content(main).findViewById(R.id.linalbums).performClick();
		assertEquals(Arrays.asList("Hill Country / Chipo Dube"), rows(results(main)));
	}

	@Test
	public void anAlbumOpensItsSongsAndTheSearchComesBack() {
		signIn("album.searcher");
		MainActivity main = startMain();
		search(main, "on");
		content(main).findViewById(R.id.linalbums).performClick();
		tap(results(main), 0);

		assertEquals(Arrays.asList("Zambezi / Bongo Brothers / 25", "Mbira Dance / Bongo Brothers / 18"), rows(list(main, R.id.lstsngsinalbum)));
		assertTrue(texts(content(main)).startsWith("RIVER SONGS\nBongo Brothers\n"));

		// Goes back to the search at once, without waiting for a queued transaction.
		main.getSupportFragmentManager().popBackStackImmediate();
		waitFor("the search again", () -> "1 1 1".equals(counts(main)));
		assertEquals("on", ((EditText) content(main).findViewById(R.id.editText1)).getText().toString());
		// The albums tab comes back selected along with the query and its rows.
		assertTrue(selected(content(main).findViewById(R.id.linalbums)));
		assertEquals(Arrays.asList("River Songs / Bongo Brothers"), rows(results(main)));
	}

	@Test
	public void anArtistOpensTheirAlbumsAndTheSearchComesBackFromTheMenu() {
		signIn("artist.searcher");
		MainActivity main = startMain();
		search(main, "on");
		content(main).findViewById(R.id.linartists).performClick();
		tap(results(main), 0);

		assertEquals(Arrays.asList("River Songs / Bongo Brothers", "Best of Zimare / Bongo Brothers and various artists"), rows(list(main, R.id.lstalbums)));
		assertTrue(texts(content(main)).startsWith("BONGO BROTHERS\n"));
		waitForPicture("the artist", (ImageView) content(main).findViewById(R.id.imgartist));

		// Coming back through the menu also restores the query, the artists tab and its rows.
		menu(main, "Search");
		waitFor("the search again", () -> "1 1 1".equals(counts(main)));
		assertEquals("on", ((EditText) content(main).findViewById(R.id.editText1)).getText().toString());
		assertTrue(selected(content(main).findViewById(R.id.linartists)));
		assertEquals(Arrays.asList("Bongo Brothers / 1 album"), rows(results(main)));
	}

	@Test
	public void aTermWithNoResultsShowsNothingFound() {
		signIn("nothing.searcher");
		MainActivity main = startMain();
		search(main, "zzz");

		assertEquals("0 0 0", counts(main));
		// With no results, the message image built from srchnone is shown and the results list is
		// hidden.
		ImageView message = (ImageView) content(main).findViewById(R.id.imgmessage);
		assertEquals(View.VISIBLE, message.getVisibility());
		assertEquals(R.drawable.srchnone, shadowOf(message.getDrawable()).getCreatedFromResId());
		assertEquals(View.INVISIBLE, results(main).getVisibility());
	}

	@Test
	public void aSearchAgainLeavesTheShownSongsAndThePlayersListAsTheyAre() {
		// Clears the player state so the tap below alone sets the current song.
		MediaHolder.player = null;
		MediaHolder.songList = null;
		MediaHolder.playlist = null;
		signIn("again.searcher");
		MainActivity main = startMain();
		search(main, "on");
		tap(results(main), 0);
		assertEquals("Hallelujah Song", MediaHolder.currentSong.title);

		// an album and back: the search comes back and clears its lists, the player keeps its songs
		content(main).findViewById(R.id.linalbums).performClick();
		tap(results(main), 0);
		main.getSupportFragmentManager().popBackStackImmediate();
		waitFor("the search again", () -> "1 1 1".equals(counts(main)));
		// The player's list still holds only the first search's song.
		assertEquals(Arrays.asList("Hallelujah Song"), titles(MediaHolder.songList));

		// a new search: until its songs are shown, a tap plays the row tapped
		content(main).findViewById(R.id.linsongs).performClick();
		EditText box = (EditText) content(main).findViewById(R.id.editText1);
		box.setText("hill country");
		box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		// the songs are found, but not yet shown: the main looper waits
		long end = System.currentTimeMillis() + 15000;
		while(!rowTitles(SearchFragment.savedSongResults).contains("Hill Country") && System.currentTimeMillis() < end)
			sleep(25);
		// The list still shows the old row, and a tap on it plays that old song.
		assertEquals(Arrays.asList("Hallelujah Song / Ann Mwale / 20"), rows(results(main)));
		tap(results(main), 0);
		assertEquals("Hallelujah Song", MediaHolder.currentSong.title);
		// Once the looper runs, the new counts and rows appear, and the player's list is left as
		// it was.
		waitFor("the new counts", () -> "1 1 0".equals(counts(main)));
		assertEquals(Arrays.asList("Hill Country / Chipo Dube / 9"), rows(results(main)));
		assertEquals(Arrays.asList("Hallelujah Song"), titles(MediaHolder.songList));
	}

	@Test
	public void aSongRowStillShownUnderTheAlbumTabPlaysThatSong() {
		MediaHolder.player = null;
		signIn("tab.searcher");
		MainActivity main = startMain();
		search(main, "on");
		((EditText) content(main).findViewById(R.id.editText1)).setText("");
		content(main).findViewById(R.id.linalbums).performClick();
		assertEquals(Arrays.asList("Hallelujah Song / Ann Mwale / 20"), rows(results(main)));
		tap(results(main), 0);
		assertEquals("Hallelujah Song", MediaHolder.currentSong.title);
		// The search screen is still shown after the tap.
		assertTrue(content(main).findViewById(R.id.editText1) != null);
	}

	@Test
	public void leavingBeforeTheResultsComeIsNoCrash() {
		signIn("leaving.searcher");
		MainActivity main = startMain();
		// One term with results and one without, each left before it answers.
		for(String term : new String[] {"on", "zzz"}) {
			menu(main, "Search");
			waitFor("the search screen", () -> content(main) != null && content(main).findViewById(R.id.editText1) != null);
			EditText box = (EditText) content(main).findViewById(R.id.editText1);
			box.setText(term);
			box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
			menu(main, "Home");
			// Runs the Home transaction now, then waits 1.5 s for the late answer to reach a
			// fragment that is no longer shown.
			main.getSupportFragmentManager().executePendingTransactions();
			settle(1500);
			assertTrue(!(main.getSupportFragmentManager().findFragmentById(R.id.activity_main_content_fragment) instanceof SearchFragment));
		}
	}

	/** Types the term and presses the keyboard's search; waits for the three counts. */
	private static void search(MainActivity main, String term) {
		menu(main, "Search");
		waitFor("the search screen", () -> content(main) != null && content(main).findViewById(R.id.editText1) != null);
		EditText box = (EditText) content(main).findViewById(R.id.editText1);
		box.setText(term);
		box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		// counts turns non-null only once all three counts are visible.
		waitFor("the counts", () -> counts(main) != null);
	}

	/** The counts on the songs, albums and artists tabs, or null while one is not shown. */
	private static String counts(MainActivity main) {
		String counts = "";
		for(int id : new int[] {R.id.txtnumofsngsfnd, R.id.txtnumofalbmsfnd, R.id.txtnumofartsfnd}) {
			TextView count = (TextView) content(main).findViewById(id);
			// Any count that is missing or hidden makes the whole result null.
			if(count == null || count.getVisibility() != View.VISIBLE)
				return null;
			counts += " " + count.getText();
		}
		// Each count is added with a leading space, so " 1 1 1" trims to "1 1 1".
		return counts.trim();
	}

	private static ListView results(MainActivity main) {
		return (ListView) content(main).findViewById(R.id.lstsrcheditems);
	}

	private static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch(InterruptedException e) {
			// Sets the interrupt flag again so callers can still see it.
			Thread.currentThread().interrupt();
		}
	}

	private static List<String> titles(List<Song> songs) {
		return songs.stream().map(song -> song.title).collect(Collectors.toList());
	}

	private static List<String> rowTitles(List<MediaItem> items) {
		return items.stream().map(item -> item.title).collect(Collectors.toList());
	}

	private static boolean selected(View tab) {
		// A tab counts as selected when its background was made from tab_selected.
		return shadowOf(tab.getBackground()).getCreatedFromResId() == R.drawable.tab_selected;
	}
}
