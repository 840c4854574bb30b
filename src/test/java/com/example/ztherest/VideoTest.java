/*
 * Tests the video screens: the Kids category list reached from the home screen's grid, and the
 * full-screen ZimareVideoPlayer started by tapping a row. Robolectric's VideoView never prepares
 * or finishes by itself, so play and the tests call its prepared and completion listeners by hand.
 * Results are read from the player's views, from its requested orientation and from the site's
 * likes, streams and media_location rows, which the app writes from background work and the tests
 * poll with waitFor.
 */
package com.example.ztherest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import com.app.zimare.R;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Issue 11: a video category's list, and the full-screen player on it. */
@RunWith(RobolectricTestRunner.class)
public class VideoTest extends AppTestSupport {

	/** Opens the Kids videos with the home screen's button. */
	private static ListView kidsVideos(MainActivity main) {
		// The grid must hold all 6 categories before child 1, the Kids entry, is tapped.
		waitFor("the home screen's categories", () -> ((ViewGroup) main.findViewById(R.id.gridcategory)).getChildCount() == 6);
		((ViewGroup) main.findViewById(R.id.gridcategory)).getChildAt(1).findViewById(R.id.btncategoryname).performClick();
		// The list fragment's view may not exist yet, so the null check guards the adapter lookup.
		waitFor("the kids videos", () -> main.findViewById(R.id.lstvideos) != null
				&& ((ListView) main.findViewById(R.id.lstvideos)).getAdapter() != null);
		return (ListView) main.findViewById(R.id.lstvideos);
	}

	/** Taps a row of the list, starts the activity it asks for and lets its video get ready. */
	private static ZimareVideoPlayer play(MainActivity main, ListView list, int position) {
		// A fresh row view built by the adapter stands in for the tapped child. Both the position
		// and the id passed are the row index.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(ZimareVideoPlayer.class.getName(), intent.getComponent().getClassName());
		ZimareVideoPlayer player = Robolectric.buildActivity(ZimareVideoPlayer.class, intent).setup().get();
		// Calls the prepared listener by hand, with no media player, so the player acts as though
		// its video is ready.
		shadowOf((VideoView) player.findViewById(R.id.videoView1)).getOnPreparedListener().onPrepared(null);
		settle(300);
		return player;
	}

	/** Taps the video, which shows or hides the controls. */
	private static void tapVideo(ZimareVideoPlayer player) {
		player.findViewById(R.id.videoSurfaceContainer).performClick();
	}

	private static String path(ZimareVideoPlayer player) {
		return shadowOf((VideoView) player.findViewById(R.id.videoView1)).getVideoPath();
	}

	private static String title(ZimareVideoPlayer player) {
		return ((TextView) player.findViewById(R.id.txttitle)).getText().toString();
	}

	/**
	 * Scans every like row for a match on both the item and the member.
	 */
	private static boolean liked(String memberId, String item) {
		for(Map<String, String> like : site.rows("likes"))
			if(like.get("item").equals(item) && like.get("liked_by").equals(memberId))
				return true;
		return false;
	}

	@Test
	public void aCategoryListsItsVideos() {
		signIn("video.list");
		MainActivity main = startMain();
		ListView list = kidsVideos(main);
		List<String> rows = new ArrayList<>();
		for(int i = 0; i < list.getAdapter().getCount(); i++)
			rows.add(texts(list.getAdapter().getView(i, null, list)).trim().replace('\n', '|'));
		assertEquals(List.of("Counting Drums|Bongo Brothers", "Shapes and Colours|Bongo Brothers"), rows);
		assertTrue(screen(main).contains("KIDS"));
	}

	@Test
	public void aTapPlaysThatVideoAndItsControlsMoveOnAndRotate() {
		signIn("video.play");
		MainActivity main = startMain();
		ZimareVideoPlayer player = play(main, kidsVideos(main), 0);

		// This local site holds the site's URL and hides the inherited site field for the rest of
		// the method.
		String site = AppConfig.siteUrl;
		assertEquals(site + "/media/videos/kids/counting-drums.mp4", path(player));
		// The controls are not in the view tree until the video is tapped.
		assertNull(player.findViewById(R.id.pause));
		tapVideo(player);
		assertTrue(player.findViewById(R.id.pause).isShown());
		assertEquals("Counting Drums - Bongo Brothers", title(player));

		player.findViewById(R.id.btnnext).performClick();
		assertEquals(site + "/media/videos/kids/shapes-and-colours.mp4", path(player));
		assertEquals("Shapes and Colours - Bongo Brothers", title(player));
		// Moving to the next video resets the elapsed time shown.
		assertEquals("00:00", ((TextView) player.findViewById(R.id.time)).getText().toString());
		shadowOf((VideoView) player.findViewById(R.id.videoView1)).getOnPreparedListener().onPrepared(null);
		// Once the new video is prepared the controls are gone again, so they have to be tapped
		// back before Next can be pressed.
		assertNull(player.findViewById(R.id.btnnext));
		tapVideo(player);

		// Row 1 is the last video, so Next keeps the same path.
		player.findViewById(R.id.btnnext).performClick();
		assertEquals(site + "/media/videos/kids/shapes-and-colours.mp4", path(player));
		player.findViewById(R.id.btnprev).performClick();
		assertEquals(site + "/media/videos/kids/counting-drums.mp4", path(player));

		// Each tap switches the requested orientation: portrait first, then landscape again.
		player.findViewById(R.id.rotatescreen).performClick();
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, player.getRequestedOrientation());
		player.findViewById(R.id.rotatescreen).performClick();
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, player.getRequestedOrientation());
	}

	private static long plays(String memberId, String location) {
		return site.rows("streams").stream().filter(s -> s.get("location_id").equals(location) && s.get("member_id").equals(memberId)).count();
	}

	private static String playes(String location) {
		// findFirst().get() throws if the location has no row, and "playes" is the site's stored
		// count, kept as a string.
		return site.rows("media_location").stream().filter(l -> l.get("location_id").equals(location)).findFirst().get().get("playes");
	}

	@Test
	public void aPlayCountsWhenAVideoEndsOrIsSkippedPastHalfway() {
		String member = signIn("video.watch");
		long played = Long.parseLong(playes("114"));
		MainActivity main = startMain();
		ZimareVideoPlayer player = play(main, kidsVideos(main), 0);
		VideoView video = (VideoView) player.findViewById(R.id.videoView1);
		// The duration is 120000 ms. Seeking to 30000 is 25% watched, and seeking to 90000 is 75%.
		shadowOf(video).setDuration(120000);
		tapVideo(player);

		video.seekTo(30000); // a quarter watched: skipping on counts no play
		player.findViewById(R.id.btnnext).performClick();
		video.seekTo(90000); // three quarters watched: skipping back counts one
		player.findViewById(R.id.btnprev).performClick();
		// Worked trace: skipping 114 at 25% counts nothing, skipping back from 118 at 75% counts
		// one for 118, and this completion counts one for 114 and moves on to 118.
		shadowOf(video).getOnCompletionListener().onCompletion(null);
		assertEquals(AppConfig.siteUrl + "/media/videos/kids/shapes-and-colours.mp4", path(player));
		assertEquals("Shapes and Colours - Bongo Brothers", title(player));
		// The completion on the last video counts a second play for 118 and finishes the player,
		// which gives the totals 114→1 and 118→2, that is 3.
		shadowOf(video).getOnCompletionListener().onCompletion(null);
		assertTrue(player.isFinishing());

		waitFor("the plays counted", () -> plays(member, "114") + plays(member, "118") == 3);
		assertEquals(1, plays(member, "114"));
		assertEquals(2, plays(member, "118"));
		// Only the one completed play of 114 raised its counter over the reading taken before the
		// test.
		assertEquals(String.valueOf(played + 1), playes("114"));
	}

	@Test
	public void likeAndUnlikeAVideo() {
		String member = signIn("video.like");
		MainActivity main = startMain();
		ZimareVideoPlayer player = play(main, kidsVideos(main), 1);
		tapVideo(player);

		player.findViewById(R.id.btnlike).performClick();
		waitFor("the like stored", () -> liked(member, "118"));
		// The icon is identified by the drawable resource it was created from.
		assertEquals(R.drawable.like_glow_vid,
				shadowOf(((ImageButton) player.findViewById(R.id.btnlike)).getDrawable()).getCreatedFromResId());

		player.findViewById(R.id.btnlike).performClick();
		waitFor("the like removed", () -> !liked(member, "118"));
		assertEquals(R.drawable.like_white_vid,
				shadowOf(((ImageButton) player.findViewById(R.id.btnlike)).getDrawable()).getCreatedFromResId());
	}

	@Test
	public void aCategoryListRebuiltFromItsArgumentsShowsTheSameVideos() {
		signIn("video.rebuilt");
		MainActivity main = startMain();
		ListView list = kidsVideos(main);
		Fragment shown = main.getSupportFragmentManager().findFragmentById(R.id.activity_main_content_fragment);
		// as the system makes it again: from its class and arguments
		Fragment rebuilt = Fragment.instantiate(main, shown.getClass().getName(), shown.getArguments());
		// The rebuilt fragment goes into the same container as the original, so the screen then
		// shows only its list.
		FragmentSwitcher.replaceFragmentWithTag(main, R.id.activity_main_content_fragment, rebuilt, "rebuilt");
		waitFor("the rebuilt list", () -> rebuilt.getView() != null && ((ListView) rebuilt.getView().findViewById(R.id.lstvideos)).getAdapter() != null);
		assertEquals(list.getAdapter().getCount(), ((ListView) rebuilt.getView().findViewById(R.id.lstvideos)).getAdapter().getCount());
		List<String> lines = List.of(screen(main).split("\n"));
		// Splitting the screen into lines checks that "KIDS" and a title each appear as a line of
		// their own.
		assertTrue(lines.toString(), lines.contains("KIDS") && lines.contains("Counting Drums"));
	}

	@Test
	public void anEmptyCategoryOfflineIsLoadedAgainAfterAPauseOnly() {
		signIn("video.offline");
		MainActivity main = startMain();
		waitFor("the home screen's categories", () -> ((ViewGroup) main.findViewById(R.id.gridcategory)).getChildCount() == 6);
		// Loads are counted from here, before the app goes offline.
		AtomicInteger loads = countLoads();

		AppConfig.baseUrl = OFFLINE;
		((ViewGroup) main.findViewById(R.id.gridcategory)).getChildAt(1).findViewById(R.id.btncategoryname).performClick();
		waitFor("no videos", () -> screen(main).contains("New Content Coming Soon!"));
		// The empty category must not trigger an immediate reload.
		assertNoLoadStartsAtOnce(loads, "videos");

		AppConfig.baseUrl = site.baseUrl();
		// Advances the main looper's clock by 5 s, so a load scheduled after a pause can run
		// against the site, which is reachable again.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		waitFor("the kids videos", () -> ((ListView) main.findViewById(R.id.lstvideos)).getAdapter() != null);
		assertEquals(2, ((ListView) main.findViewById(R.id.lstvideos)).getAdapter().getCount());
	}
}
