/*
 * Checks the shell of MainActivity: side-menu navigation to each screen and its title, the offline
 * bar that follows Robolectric's connectivity state, and that destroying the activity ends its
 * background threads. Threads are found by scanning every live thread's stack for frames in nested
 * classes of MainActivity or ConnectionStatus. Each test signs in its own member before starting
 * the activity.
 */
package com.example.ztherest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.app.zimare.R;
import com.example.settings.SettingsFragment;
import com.example.ztherest.account.AccountFragment;
import com.example.ztherest.mymedia.MyMediaFragment;
import com.example.ztherest.util.ConnectionStatus;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends AppTestSupport {

	@Test
	public void menuOpensEachScreen() {
		signIn("menu.member");
		MainActivity main = startMain();
		assertTrue(shown(main) instanceof HomeFragment);
		assertEquals("menu.member", ((TextView) main.findViewById(R.id.txtaccountname)).getText().toString());

		ListView menu = (ListView) main.findViewById(R.id.list_menu);
		// Menu rows in order; the menu must hold exactly these six.
		Class<?>[] screens = {HomeFragment.class, SearchFragment.class, ArtistListFragment.class,
				MyMediaFragment.class, EventListFragment.class, SettingsFragment.class};
		assertEquals(screens.length, menu.getAdapter().getCount());
		for(int i = 0; i < screens.length; i++) {
			// settle lets the fragment transaction run before the shown fragment is checked.
			menu.performItemClick(menu.getAdapter().getView(i, null, menu), i, i);
			settle(100);
			assertEquals(screens[i], shown(main).getClass());
			String title = ((MediaItem) menu.getAdapter().getItem(i)).title.toUpperCase();
			// The title only has to end with the upper-cased menu title, so any prefix is allowed.
			assertTrue(((TextView) main.findViewById(R.id.activity_main_content_title)).getText().toString().endsWith(title));
		}

		main.findViewById(R.id.txtaccountname).performClick();
		settle(100);
		assertTrue(shown(main) instanceof AccountFragment);
	}

	@Test
	public void theOfflineBarShowsWhileTheNetworkIsGoneAndTheAppIsOnlineWhenItComesBack() {
		signIn("offline.member");
		MainActivity main = startMain();
		ConnectivityManager connectivity = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Keeps the current network to restore it afterwards.
		NetworkInfo network = connectivity.getActiveNetworkInfo();
		// A null active network reads as no connection.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		waitFor("the offline bar", () -> !ConnectionStatus.isOnline && main.findViewById(R.id.linconnstatus).getVisibility() == View.VISIBLE);
		shadowOf(connectivity).setActiveNetworkInfo(network);
		waitFor("the app online again", () -> ConnectionStatus.isOnline && main.findViewById(R.id.linconnstatus).getVisibility() != View.VISIBLE);
	}

	@Test
	public void aDestroyedMainActivityEndsItsPurchaseSyncAndConnectionMonitor() {
		signIn("destroyed.member");
		// Threads already running, from earlier tests too, are set aside so only this activity's
		// threads are counted.
		Set<Thread> before = loops();
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		mains.add(controller.get());
		// Gives the new threads time to start.
		settle(500);
		Set<Thread> started = loops();
		started.removeAll(before);
		assertEquals(3, started.size()); // the subscription's start, the purchase sync, the connection monitor
		// Runs the full teardown in lifecycle order.
		controller.pause().stop().destroy();
		// the subscription's start is left: it sleeps 12 s between tries and ends once it has seen it loaded
		waitFor("the sync and the monitor to end", () -> started.stream().filter(Thread::isAlive).count() == 1
				&& started.stream().filter(Thread::isAlive).noneMatch(t -> runs(t, ConnectionStatus.class)));
	}

	/** The threads that run loops of the main activity or of the connection monitor. */
	private static Set<Thread> loops() {
		Set<Thread> loops = new HashSet<>();
		// getAllStackTraces covers every live thread.
		for(Thread t : Thread.getAllStackTraces().keySet())
			if(runs(t, MainActivity.class) || runs(t, ConnectionStatus.class))
				loops.add(t);
		return loops;
	}

	/** Whether the thread runs code of one of the class's anonymous classes. */
	private static boolean runs(Thread thread, Class<?> owner) {
		for(StackTraceElement frame : thread.getStackTrace())
			if(frame.getClassName().startsWith(owner.getName() + "$"))
				return true;
		return false;
	}

	private static Fragment shown(MainActivity main) {
		return main.getSupportFragmentManager().findFragmentById(R.id.activity_main_content_fragment);
	}
}
