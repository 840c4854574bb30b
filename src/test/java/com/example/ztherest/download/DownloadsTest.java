/*
 * Drives MainActivity under Robolectric the way a member would, from a song's or an album's
 * options through to My Downloads, then checks the local download table, the saved files and the
 * player. Each test signs in with start or signIn and moves through the screens with the step
 * helpers at the bottom. After Download is chosen it calls runService, because Robolectric only
 * records the start request and the test must build DownloadService from that recorded intent
 * itself. The fields main and member hold the current activity and member id for the helpers.
 * reset puts back the static state the code under test reads.
 */
package com.example.ztherest.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.app.zimare.R;
import com.example.d.database.DatabaseManager;
import com.example.d.database.HttpHelper;
import com.example.ztherest.AlbumSongsFragment;
import com.example.ztherest.AppConfig;
import com.example.ztherest.BrowseTestSupport;
import com.example.ztherest.MainActivity;
import com.example.ztherest.MediaHolder;
import com.example.ztherest.MediaItem;
import com.example.ztherest.SongListFragment;
import com.example.ztherest.account.Subscription;
import com.example.ztherest.mymedia.MyMediaFragment;
import com.example.ztherest.mymedia.PlaylistItemsFragment;
import com.example.ztherest.purchase.PurchaseChecker;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.http.NameValuePair;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;

/** Downloads (issue 13): from a song's or an album's options to My Downloads, playing and deleting. */
@RunWith(RobolectricTestRunner.class)
public class DownloadsTest extends BrowseTestSupport {

	/**
	 * The activity every step helper looks views and fragments up in; a test that starts a new
	 * MainActivity reassigns it so the helpers act on that one.
	 */
	MainActivity main;
	/**
	 * Member id from signIn, put into the purchase and subscribe requests sent to the site.
	 */
	String member;

	/**
	 * These static fields are read by the app code, so each test begins on the free plan, with no
	 * service marked running and no player from an earlier playback.
	 */
	@Before
	public void reset() {
		Subscription.subscriptionType = "free";
		DownloadService.serviceRunning = false;
		MediaHolder.player = null;
		// the device's free space (Robolectric reports none)
		org.robolectric.shadows.ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000000, 1000000, 1000000);
	}

	/**
	 * Full single-song path: the start notice, the song and its albumart.jpg stored in private
	 * storage under artist/Singles, the row in My Downloads, and a tap that plays the stored file.
	 */
	@Test
	public void downloadsSingleListsItAndPlaysTheLocalFile() {
		start("dl.single", true);
		openSingles("Ann Mwale");
		options(list(R.id.lstsingles), "Hallelujah Song");
		choose("Download");
		assertTrue(dialogText().contains("Download will start in a moment"));
		// Choosing Download only records a service start under Robolectric, so nothing is fetched
		// until the service is run here.
		runService();
		// The done row keeps the site path, while the file on disk is named from artist, album and
		// title: "/media/ann-mwale/singles/hallelujah-song.mp3" is saved as "Ann
		// Mwale/Singles/Hallelujah Song.mp3".
		waitFor("the single downloaded", () -> done().equals(List.of("/media/ann-mwale/singles/hallelujah-song.mp3")));
		File song = privateFile("Ann Mwale/Singles/Hallelujah Song.mp3");
		assertTrue(song.length() > 0);
		assertTrue(privateFile("Ann Mwale/Singles/albumart.jpg").length() > 0);

		openDownloads();
		assertEquals(List.of("Hallelujah Song"), titles(list(R.id.lstsingles)));
		tapRow(list(R.id.lstsingles), "Hallelujah Song");
		waitFor("the local file playing", () -> MediaHolder.player != null && MediaHolder.player.isPlaying());
		// currentSongUrl holding the absolute file path shows playback came from the downloaded
		// copy, not from the site.
		assertEquals(song.getAbsolutePath(), MediaHolder.currentSongUrl);
	}

	@Test
	public void downloadsAlbumNewestFirst() {
		start("dl.album", true);
		openFeaturedAlbum("River Songs");
		// Album options open from the btnalbumoptns button, not from a row; settle lets the
		// options dialog appear before choose looks it up.
		main.findViewById(R.id.btnalbumoptns).performClick();
		settle(200);
		choose("Download");
		runService();
		waitFor("the album downloaded", () -> done().size() == 2);
		assertTrue(privateFile("Bongo Brothers/River Songs/Zambezi.mp3").length() > 0);
		assertTrue(privateFile("Bongo Brothers/River Songs/Mbira Dance.mp3").length() > 0);
		openDownloads();
		assertEquals(List.of("Mbira Dance", "Zambezi"), titles(list(R.id.lstsingles)));
	}

	/** What is bought goes to, plays from and is deleted from the external storage. */
	@Test
	public void purchasedAlbumGoesToExternalStorage() {
		// No premium plan here: the member gets a balance of 20, which covers the 7.99 price, and
		// the purchase is posted to the site before MainActivity starts.
		member = signIn("dl.bought");
		site.setBalance(member, "20");
		// The item id and type are the ones PurchaseChecker is waited on below.
		HttpHelper.postRequest(site.baseUrl() + "JSON/purchase.php?m_id=" + member + "&item_id=10&item_type=album&purchased_by=zcard"
				+ "&proof_id=0&currency=2&price=7.99&exchange_rate=1", null);
		main = startMain();
		openFeaturedAlbum("Morning Light");
		// Waiting here keeps Download from being chosen before the app has loaded the purchase.
		waitFor("the purchase known", () -> PurchaseChecker.isPurchased("10", "album"));
		main.findViewById(R.id.btnalbumoptns).performClick();
		settle(200);
		choose("Download");
		runService();
		waitFor("the album downloaded", () -> done().size() == 3);
		// A bought song lives under the external storage root plus AppConfig.downloadPath, and no
		// copy of it may exist in the private directory.
		File song = new File(Environment.getExternalStorageDirectory(), AppConfig.downloadPath + "/Ann Mwale/Morning Light/Sunrise.mp3");
		assertTrue(song.length() > 0);
		assertTrue(!privateFile("Ann Mwale/Morning Light/Sunrise.mp3").exists());

		openDownloads();
		assertEquals(List.of("Still Waters", "Grace Abounds", "Sunrise"), titles(list(R.id.lstsingles)));
		tapRow(list(R.id.lstsingles), "Sunrise");
		waitFor("the local file playing", () -> MediaHolder.player != null && MediaHolder.player.isPlaying());
		assertEquals(song.getAbsolutePath(), MediaHolder.currentSongUrl);

		// Deleting one of the three songs removes its external file and leaves two done rows.
		delete("Sunrise");
		assertTrue(!song.exists());
		assertEquals(2, done().size());
	}

	/**
	 * After the only download is deleted, the download table is empty and the list falls back to
	 * its empty-state text.
	 */
	@Test
	public void deleteRemovesRowAndFile() {
		start("dl.delete", true);
		openSingles("Ann Mwale");
		options(list(R.id.lstsingles), "New Day");
		choose("Download");
		runService();
		waitFor("the single downloaded", () -> done().size() == 1);
		File song = privateFile("Ann Mwale/Singles/New Day.mp3");
		assertTrue(song.exists());

		openDownloads();
		delete("New Day");
		assertTrue(!song.exists());
		assertEquals(List.of(), DatabaseManager.queryRows("select * from download"));
		waitFor("the empty list", () -> screen(main).contains("No Songs to Display!"));
	}

	/** A single is stored under "Singles": the singles list and a playlist find it there. */
	@Test
	public void downloadedSingleIsKnownInSinglesListAndPlaylist() {
		// A downloaded single carries downloaded=true both in the singles list and in a playlist
		// it is added to, and a tap in the playlist plays the stored file.
		start("dl.playlist", true);
		openSingles("Ann Mwale");
		options(list(R.id.lstsingles), "Hallelujah Song");
		choose("Download");
		runService();
		waitFor("the single downloaded", () -> done().size() == 1);

		// Opened again so the singles list is rebuilt after the download finished.
		openSingles("Ann Mwale");
		assertTrue(row(list(R.id.lstsingles), "Hallelujah Song").downloaded);
		options(list(R.id.lstsingles), "Hallelujah Song");
		choose("Add to Playlist");
		waitFor("My Playlists", () -> content() instanceof MyMediaFragment && list(R.id.lstaddnewplaylist) != null);
		tapRow(list(R.id.lstaddnewplaylist), "Add New Playlist");
		Dialog add = ShadowDialog.getLatestDialog();
		((TextView) add.findViewById(R.id.txtplaylistname)).setText("Faves");
		add.findViewById(R.id.btnok).performClick();
		waitFor("the playlist listed", () -> list(R.id.lstplaylists).getAdapter() != null && list(R.id.lstplaylists).getAdapter().getCount() == 1);
		tapRow(list(R.id.lstplaylists), "Faves");
		// The latest dialog asks to add the song to Faves; its OK confirms.
		ShadowDialog.getLatestDialog().findViewById(R.id.btnok).performClick();
		waitFor("the playlist's song", () -> content() instanceof PlaylistItemsFragment && list(R.id.lstmedia).getCount() == 1);

		assertTrue(row(list(R.id.lstmedia), "Hallelujah Song").downloaded);
		// a tap plays the local file
		tapRow(list(R.id.lstmedia), "Hallelujah Song");
		waitFor("the local file playing", () -> MediaHolder.player != null && MediaHolder.player.isPlaying());
		assertEquals(privateFile("Ann Mwale/Singles/Hallelujah Song.mp3").getAbsolutePath(), MediaHolder.currentSongUrl);
	}

	/** MainActivity starts the service for rows left downloading, and stops a running service when destroyed. */
	@Test
	public void mainResumesUnfinishedDownloadsAndStopsTheServiceWhenDestroyed() {
		// MainActivity must start the service for a download left unfinished, and stop a running
		// service when destroyed.
		start("dl.resume", true);
		openSingles("Ann Mwale");
		options(list(R.id.lstsingles), "New Day");
		choose("Download");
		// Download is chosen but the service is never run, so the download stays unfinished when
		// this activity ends.
		main.finish();
		// With the recorded starts cleared, runService can only pick up a start made by the second
		// activity.
		shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();

		// setup takes the new activity through create, start and resume, where it starts the
		// service for the unfinished row.
		ActivityController<MainActivity> again = Robolectric.buildActivity(MainActivity.class).setup();
		mains.add(main = again.get());
		runService();
		waitFor("the single downloaded", () -> done().size() == 1);

		// while the service runs, a new download queues its rows without starting a second worker
		ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
		running.service = new ComponentName(main, DownloadService.class);
		// The shadow ActivityManager now lists DownloadService as running, which is what the app
		// checks before starting a worker.
		shadowOf((ActivityManager) main.getSystemService(Context.ACTIVITY_SERVICE)).setServices(List.of(running));
		openSingles("Ann Mwale");
		shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
		options(list(R.id.lstsingles), "Hallelujah Song");
		choose("Download");
		// No start is recorded: the new row is only queued for the worker already running.
		assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());

		// Destroying the activity records a stop request for DownloadService.
		again.destroy();
		Intent stopped = shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService();
		assertEquals(DownloadService.class.getName(), stopped.getComponent().getClassName());
	}

	/** A start while the service still downloads runs after that download: each row is fetched once. */
	@Test
	public void secondStartWhileDownloadingFetchesEachRowOnce() {
		start("dl.twice", true);
		openSingles("Ann Mwale");
		options(list(R.id.lstsingles), "Hallelujah Song");
		choose("Download");
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		// Two start commands, ids 1 and 2, reach the service before the first run ends.
		ServiceController<DownloadService> service = Robolectric.buildService(DownloadService.class, intent).create().startCommand(0, 1);
		service.startCommand(0, 2);
		waitFor("the single downloaded", () -> done().size() == 1 && shadowOf(service.get()).isStoppedBySelf());
		settle(500);
		// The progress text counts one item, so the second start did not fetch the row again.
		assertEquals("1 of 1", ((TextView) main.findViewById(R.id.txtprog)).getText().toString());
		// the service stops when the run of its last start ends
		assertEquals(2, shadowOf(service.get()).getStopSelfId());
	}

	/** A song the site does not have is not marked downloaded and leaves no file. */
	@Test
	public void songMissingOnTheSiteStaysQueued() {
		start("dl.missing", true);
		// A queued row with status 'downloading' is written straight into the table for a file the
		// site does not serve.
		DatabaseManager.execute("insert into download values (NULL,'104','/media/ann-mwale/singles/old-day.ogg','song','0','downloading','yes','Ann Mwale','Singles','Old Day')");
		// Built without an intent: the service works from the rows already in the table.
		ServiceController<DownloadService> service = Robolectric.buildService(DownloadService.class).create().startCommand(0, 1);
		waitFor("the service's run ended", () -> shadowOf(service.get()).isStoppedBySelf());
		// No row turns done, the row stays in 'downloading' and no mp3 is left behind.
		assertEquals(List.of(), done());
		assertEquals(1, DatabaseManager.countRows("select * from download where status='downloading'"));
		assertTrue(!privateFile("Ann Mwale/Singles/Old Day.mp3").exists());
	}

	/** MediaDownloader has the song and its picture saved where it looks for them. */
	@Test
	public void mediaDownloaderSavesWhereItLooks() {
		// Free plan, and MediaDownloader is driven directly for song 104 as a single, without the
		// options dialog.
		start("dl.manager", false);
		openSingles("Ann Mwale");
		new MediaDownloader(main, "104").startDownload(MediaDownloader.TYPE_SINGLE);
		// The reference column holds the DownloadManager id of the song's request.
		long song = Long.parseLong(DatabaseManager.queryRows("select reference from download where file='/media/ann-mwale/singles/new-day.mp3'").get(0).get(0).getValue());
		ShadowDownloadManager manager = shadowOf((DownloadManager) main.getSystemService(Context.DOWNLOAD_SERVICE));
		String root = Environment.getExternalStorageDirectory().getPath() + AppConfig.downloadPath;
		// The song's destination is the external root plus downloadPath plus the site path.
		assertEquals(Uri.fromFile(new File(root + "/media/ann-mwale/singles/new-day.mp3")), shadowOf(manager.getRequest(song)).getDestination());
		// the picture is enqueued just before the song
		assertEquals(Uri.fromFile(new File(root + "/media/ann-mwale/singles/")), shadowOf(manager.getRequest(song - 1)).getDestination());
	}

	// ---- steps ----

	void start(String username, boolean premium) {
		// The premium plan is bought on the site before MainActivity starts; the wait makes sure
		// the app has loaded it before any download is chosen.
		member = signIn(username);
		if(premium)
			HttpHelper.postRequest(site.baseUrl() + "JSON/subscribe.php?mem_id=" + member + "&newsubsn=premium&mnth_paid=1&discnt=0&purchase_id=-1", null);
		main = startMain();
		if(premium)
			waitFor("the premium plan", () -> Subscription.subscriptionType.equals("premium"));
	}

	/**
	 * The app's private "zim" directory plus downloadPath; privateFile("Ann Mwale/Singles/New
	 * Day.mp3") gives <zim>/<downloadPath>/Ann Mwale/Singles/New Day.mp3.
	 */
	File privateFile(String path) {
		return new File(main.getDir("zim", Context.MODE_PRIVATE), AppConfig.downloadPath + "/" + path);
	}

	/**
	 * The featured list shows titles in upper case, so the wait looks for "RIVER SONGS" while the
	 * tap matches the row title "River Songs".
	 */
	void openFeaturedAlbum(String title) {
		waitFor("the featured albums", () -> screen(main).contains(title.toUpperCase()));
		tapRow((AdapterView<?>) main.findViewById(R.id.falbumlist), title);
		waitFor("the album's songs", () -> content() instanceof AlbumSongsFragment && list(R.id.lstsngsinalbum).getAdapter() != null);
	}

	/** My Media, the My Downloads tab. */
	void openDownloads() {
		menu("My Media");
		waitFor("My Media", () -> content() instanceof MyMediaFragment && content().getView() != null);
		// Robolectric's TabHost puts the tab indicators aside without their click: the tap is setCurrentTab
		((TabHost) ((ViewGroup) content().getView()).getChildAt(0)).setCurrentTab(1);
		waitFor("the downloads", () -> list(R.id.lstsingles) != null && list(R.id.lstsingles).getAdapter() != null);
	}

	/** Delete in the options of a download, and yes. */
	void delete(String title) {
		options(list(R.id.lstsingles), title);
		choose("Delete");
		assertTrue(dialogText().contains("Are you sure you want to delete this song?"));
		ShadowDialog.getLatestDialog().findViewById(R.id.btnok).performClick();
		waitFor("My Downloads again", () -> content() instanceof MyMediaFragment && list(R.id.lstsingles) != null);
	}

	/**
	 * Linear search that returns the first row with the title; on a miss it fails the test and
	 * lists the titles that were there.
	 */
	static MediaItem row(ListView list, String title) {
		for(int i = 0; i < list.getAdapter().getCount(); i++)
			if(((MediaItem) list.getAdapter().getItem(i)).title.equals(title))
				return (MediaItem) list.getAdapter().getItem(i);
		throw new AssertionError(title + " not in " + titles(list));
	}

	/**
	 * Titles in adapter order, so the tests can compare the order rows are shown in.
	 */
	static List<String> titles(ListView list) {
		List<String> titles = new ArrayList<>();
		for(int i = 0; i < list.getAdapter().getCount(); i++)
			titles.add(((MediaItem) list.getAdapter().getItem(i)).title);
		return titles;
	}

	/** Artists, the artist, Singles. */
	void openSingles(String artist) {
		// Artists, then the artist, then the "Singles" row of the artist's albums, waiting for
		// each list's adapter before tapping into it.
		menu("Artists");
		waitFor("the artists", () -> list(R.id.lstartists) != null && list(R.id.lstartists).getAdapter() != null);
		tapRow(list(R.id.lstartists), artist);
		waitFor("the artist's albums", () -> list(R.id.lstalbums) != null && list(R.id.lstalbums).getAdapter() != null);
		tapRow(list(R.id.lstalbums), "Singles");
		waitFor("the singles", () -> content() instanceof SongListFragment && list(R.id.lstsingles).getAdapter() != null);
	}

	/** Starts what the app asked to start, as the system would. */
	DownloadService runService() {
		// Takes the oldest recorded start; when none was recorded this is null and the test fails
		// on the next line.
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(DownloadService.class.getName(), intent.getComponent().getClassName());
		// Runs create and one start command with id 1, as the system would after startService.
		return Robolectric.buildService(DownloadService.class, intent).create().startCommand(0, 1).get();
	}

	/** The files of the local download rows marked done. */
	static List<String> done() {
		// Reads the local download table, not the site, so a row counts only once the service
		// marks it done.
		ArrayList<ArrayList<NameValuePair>> rows = DatabaseManager.queryRows("select file from download where status='done'");
		return rows.stream().map(r -> r.get(0).getValue()).collect(Collectors.toList());
	}

	void choose(String option) {
		// The options dialog is found by its fragment tag "dialog", so an options dialog must be
		// showing.
		DialogFragment options = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("dialog");
		tapRow((ListView) options.getDialog().findViewById(R.id.lstoptions), option);
		// settle gives the chosen option time to open its dialog or screen before the next step.
		settle(200);
	}

	void menu(String title) {
		tapRow((ListView) main.findViewById(R.id.list_menu), title);
		settle(200);
	}

	ListView list(int id) {
		// Null while the view is not on screen, which the waitFor conditions test first.
		return (ListView) main.findViewById(id);
	}

	Fragment content() {
		// The fragment in the main content area, used to tell which screen is showing.
		return main.getSupportFragmentManager().findFragmentById(R.id.activity_main_content_fragment);
	}
}
