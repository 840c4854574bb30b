/*
 * Exercises the home screen of MainActivity: the banner slider, the featured albums, the three top
 * lists and the category grid, and where tapping each one leads. openHome signs in, starts the
 * activity and waits for the banners and featured albums before any test touches them. The helpers
 * read rows from adapters, tap rows or banners, and wait for the next fragment together with its
 * list adapter. Each back press is followed by settle, so the home views are back before the next
 * tap. The last test points AppConfig.baseUrl at OFFLINE and back to check when loads start again.
 */
package com.example.ztherest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ListView;

import com.app.zimare.R;
import com.daimajia.slider.library.SliderLayout;
import com.daimajia.slider.library.Tricks.InfinitePagerAdapter;
import com.daimajia.slider.library.Tricks.ViewPagerEx;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Issue 7: the home screen's banners, featured albums and categories, and where each leads. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest extends AppTestSupport {

	private MainActivity openHome(String member) {
		signIn(member);
		MainActivity main = startMain();
		// the slider divides by its page count, so it is asked only once the banners are in
		ViewPagerEx pager = (ViewPagerEx) slider(main).findViewById(com.daimajia.slider.library.R.id.daimajia_slider_viewpager);
		// getRealCount is the number of banners without the infinite adapter's wrap-around.
		waitFor("the banners and featured albums", () -> ((InfinitePagerAdapter) pager.getAdapter()).getRealCount() > 0
				&& slider(main).getCurrentSlider() != null && featured(main).getAdapter() != null);
		return main;
	}

	private static SliderLayout slider(MainActivity main) {
		return (SliderLayout) main.findViewById(R.id.slider);
	}

	private static AdapterView<?> featured(MainActivity main) {
		return (AdapterView<?>) main.findViewById(R.id.falbumlist);
	}

	private static Fragment shown(MainActivity main) {
		return main.getSupportFragmentManager().findFragmentById(R.id.activity_main_content_fragment);
	}

	/** What each row of the adapter view shows, one string a row. */
	private static List<String> rows(AdapterView<?> list) {
		List<String> rows = new ArrayList<>();
		Adapter adapter = list.getAdapter();
		for(int i = 0; i < adapter.getCount(); i++)
			rows.add(texts(adapter.getView(i, null, list)).trim().replace('\n', '|'));
		return rows;
	}

	private static void clickRow(AdapterView<?> list, int position) {
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
	}

	/** Taps a banner: its page as the slider draws it, which carries the slider's click listener. */
	private static void tapBanner(MainActivity main, int position) {
		waitFor("the banners", () -> slider(main).getCurrentSlider() != null);
		// Moves to the page without smooth scrolling, so the current slider is the requested
		// banner at once.
		slider(main).setCurrentPosition(position, false);
		slider(main).getCurrentSlider().getView().performClick();
	}

	private static ListView songList(MainActivity main, String title) {
		// Waits for the song list fragment and its adapter, because the list view can exist before
		// it has an adapter.
		waitFor(title + " songs", () -> shown(main) instanceof SongListFragment
				&& ((ListView) main.findViewById(R.id.lstsingles)).getAdapter() != null);
		return (ListView) main.findViewById(R.id.lstsingles);
	}

	private static List<String> albumSongs(MainActivity main, String what) {
		waitFor(what, () -> shown(main) instanceof AlbumSongsFragment
				&& ((ListView) main.findViewById(R.id.lstsngsinalbum)).getAdapter() != null);
		return titles((ListView) main.findViewById(R.id.lstsngsinalbum));
	}

	private static List<String> sorted(List<String> list) {
		List<String> copy = new ArrayList<>(list);
		// A null comparator sorts in natural order; the tests use it where they check which songs
		// appear but not their order.
		copy.sort(null);
		return copy;
	}

	private static List<String> titles(ListView list) {
		List<String> titles = new ArrayList<>();
		for(int i = 0; i < list.getAdapter().getCount(); i++)
			titles.add(((MediaItem) list.getAdapter().getItem(i)).title);
		return titles;
	}

	@Test
	public void homeShowsBannersFeaturedAlbumsAndCategories() {
		MainActivity main = openHome("home.shows");
		assertTrue(shown(main) instanceof HomeFragment);

		SliderLayout slider = slider(main);
		List<String> banners = new ArrayList<>();
		for(int i = 0; i < 3; i++) {
			slider.setCurrentPosition(i, false);
			banners.add(slider.getCurrentSlider().getUrl());
		}
		// The expected URLs are built from AppConfig.siteUrl, so they follow whichever site the
		// tests point at.
		String site = AppConfig.siteUrl;
		assertEquals(List.of(site + "/media/banners/morning-light.jpg", site + "/media/banners/gospel-night.jpg",
				site + "/media/banners/best-of-zimare.jpg"), banners);

		assertEquals(List.of("MORNING LIGHT|Ann Mwale", "RIVER SONGS|Bongo Brothers", "BEST OF ZIMARE|Various Artists",
				"HILL COUNTRY|Chipo Dube"), rows(featured(main)));
		assertEquals(List.of("New Releases", "Top 25 Most Played", "Top 25 Most Liked"),
				rows((AdapterView<?>) main.findViewById(R.id.lsthomelist)));
		assertEquals(List.of("Song Videos", "Kids", "Instrumental", "Sermons", "Testemony", "Events"),
				rows((AdapterView<?>) main.findViewById(R.id.gridcategory)));
	}

	@Test
	public void aMusicCategoryOpensItsSongsInOrder() {
		MainActivity main = openHome("home.categories");
		AdapterView<?> categories = (AdapterView<?>) main.findViewById(R.id.lsthomelist);

		// Row 1 is "Top 25 Most Played"; all 13 songs come back in play order.
		clickRow(categories, 1);
		assertEquals(List.of("Hallelujah Song", "Zambezi", "Sunrise", "Mbira Dance", "Grace Abounds", "Homecoming", "Hill Country",
				"Still Waters", "Grace Abounds (Live)", "Zambezi (Radio Edit)", "Walk in Faith", "New Day", "Homecoming (Acoustic)"),
				titles(songList(main, "most played")));
		assertTrue(screen(main).contains("Top 25 Most Played Songs"));

		main.onBackPressed();
		settle(200);
		clickRow((AdapterView<?>) main.findViewById(R.id.lsthomelist), 2);
		assertEquals(List.of("Grace Abounds", "Zambezi", "Hallelujah Song", "Mbira Dance", "Homecoming", "Sunrise", "Hill Country",
				"Grace Abounds (Live)", "Still Waters", "Zambezi (Radio Edit)", "Walk in Faith", "New Day", "Homecoming (Acoustic)"),
				titles(songList(main, "most liked")));

		main.onBackPressed();
		settle(200);
		clickRow((AdapterView<?>) main.findViewById(R.id.lsthomelist), 0);
		// New releases: 13 songs. The first three and the last three are compared sorted, so only
		// which songs they are is checked, while position 3 must be "Walk in Faith".
		List<String> newest = titles(songList(main, "new releases"));
		assertEquals(13, newest.size());
		assertEquals(List.of("Grace Abounds (Live)", "Homecoming (Acoustic)", "Zambezi (Radio Edit)"), sorted(newest.subList(0, 3)));
		assertEquals("Walk in Faith", newest.get(3));
		assertEquals(List.of("Grace Abounds", "Still Waters", "Sunrise"), sorted(newest.subList(10, 13)));
	}

	@Test
	public void bannersAndFeaturedAlbumsOpenWhatTheyShow() {
		MainActivity main = openHome("home.banners");

		// Banner 0 leads to an album of three songs; banner 1 leads to an event's detail.
		tapBanner(main, 0);
		assertEquals(List.of("Grace Abounds", "Still Waters", "Sunrise"), sorted(albumSongs(main, "the banner's album")));

		main.onBackPressed();
		settle(200);
		tapBanner(main, 1);
		waitFor("the banner's event", () -> shown(main) instanceof EventDetailFragment);
		assertTrue(screen(main).contains("GOSPEL NIGHT"));
		assertTrue(screen(main).contains("By Ann Mwale"));

		main.onBackPressed();
		settle(200);
		// Featured row 1 is RIVER SONGS, with two songs.
		waitFor("the featured albums", () -> featured(main).getAdapter() != null);
		clickRow(featured(main), 1);
		assertEquals(List.of("Mbira Dance", "Zambezi"), sorted(albumSongs(main, "the featured album")));
		assertTrue(screen(main).contains("RIVER SONGS"));
	}

	@Test
	public void videoButtonsOpenTheirCategoryAndEventsTheEventList() {
		MainActivity main = openHome("home.videos");
		// Screen titles and expected first videos for grid cells 0 to 4, matched by index.
		String[] titles = {"MUSIC VIDEOS", "KIDS", "INSTRUMENTAL", "SERMON", "TESTEMONY"};
		String[] firstVideo = {"Morning Light (Official Video)", "Counting Drums", "River Instrumental", "Sunday Sermon - Hope", "My Story"};
		for(int i = 0; i < titles.length; i++) {
			ViewGroup grid = (ViewGroup) main.findViewById(R.id.gridcategory);
			// The click goes to the button inside each cell, not to the cell.
			grid.getChildAt(i).findViewById(R.id.btncategoryname).performClick();
			waitFor(titles[i] + " videos", () -> shown(main) instanceof VideoListFragment
					&& ((ListView) main.findViewById(R.id.lstvideos)).getAdapter() != null);
			// Splitting into lines makes each title and video match a whole line, not part of one.
			List<String> lines = Arrays.asList(screen(main).split("\n"));
			assertTrue(lines.toString(), lines.contains(titles[i]) && lines.contains(firstVideo[i]));
			main.onBackPressed();
			settle(200);
		}
		((ViewGroup) main.findViewById(R.id.gridcategory)).getChildAt(5).findViewById(R.id.btncategoryname).performClick();
		waitFor("the events", () -> shown(main) instanceof EventListFragment && screen(main).contains("GOSPEL NIGHT"));
	}

	@Test
	public void anEventBannerLeftBeforeItsEventComesOpensNothing() {
		MainActivity main = openHome("home.event.left");
		tapBanner(main, 1);
		// Cancels the dialog the tap opened, then leaves for Artists before the event arrives.
		ShadowDialog.getLatestDialog().cancel();
		menu(main, "Artists");
		settle(200);
		ArtistListFragment artists = (ArtistListFragment) shown(main);
		// the artists load after the event, one after the other
		waitFor("the artists", () -> artists.adapter != null);
		// Gives the late event time to land; the Artists fragment must still be the one shown.
		settle(200);
		assertTrue(String.valueOf(shown(main)), shown(main) == artists);
	}

	@Test
	public void offlineTopListsAndHomeAreLoadedAgainAfterAPauseOnly() {
		MainActivity main = openHome("home.offline");
		// countLoads gives a running count of loads, which assertNoLoadStartsAtOnce checks after
		// the failure.
		AtomicInteger loads = countLoads();

		// With OFFLINE every load fails, so the list shows its empty message.
		AppConfig.baseUrl = OFFLINE;
		clickRow((AdapterView<?>) main.findViewById(R.id.lsthomelist), 1);
		waitFor("no songs", () -> screen(main).contains("No Song to Display!"));
		assertNoLoadStartsAtOnce(loads, "most played songs");
		AppConfig.baseUrl = site.baseUrl();
		// Advances the main looper's clock 5 s against the real site again, so a delayed reload
		// can run; it must bring all 13 songs.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertEquals(13, titles(songList(main, "most played")).size());

		AppConfig.baseUrl = OFFLINE;
		main.onBackPressed();
		waitFor("no banners nor featured albums", () -> screen(main).contains("No banners Found!") && screen(main).contains("No Featured Album Found!"));
		// no new load in the time a featured-album load takes twice
		HomeFragment home = (HomeFragment) shown(main);
		// Keeps the task objects, so the same objects after 4.5 s mean that no new load was
		// started.
		Object banners = home.bannerTask, albums = home.featuredTask;
		settle(4500);
		assertTrue("home loaded again at once", home.bannerTask == banners && home.featuredTask == albums);
		AppConfig.baseUrl = site.baseUrl();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		ViewPagerEx pager = (ViewPagerEx) slider(main).findViewById(com.daimajia.slider.library.R.id.daimajia_slider_viewpager);
		waitFor("the banners and featured albums", () -> ((InfinitePagerAdapter) pager.getAdapter()).getRealCount() > 0
				&& featured(main).getAdapter() != null);
	}

	/**
	 * Taps every row whose title matches and does not wait; callers settle or wait themselves.
	 */
	private static void menu(MainActivity main, String title) {
		ListView menu = (ListView) main.findViewById(R.id.list_menu);
		for(int i = 0; i < menu.getAdapter().getCount(); i++)
			if(((MediaItem) menu.getAdapter().getItem(i)).title.equals(title))
				clickRow(menu, i);
	}
}
