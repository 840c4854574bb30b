package com.example.ztherest;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.example.d.database.DatabaseManager;
import com.example.ztherest.util.UserSession;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import mediasite.MediaSite;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * What the tests and the start share: the media site stand-in that AppConfig points at, a fresh
 * local database, the device's media info for the site's files, and ways to wait for the app's
 * background work and read what it shows.
 */
public abstract class AppTestSupport {

	protected static MediaSite site;

	/** The main activities started by the tests so far (a test that builds its own adds it). */
	protected static final List<MainActivity> mains = new ArrayList<>();

	@Before
	public void startSite() throws Exception {
		// Started once per run and shared. Members added by earlier tests stay on the site.
		if(site == null)
			site = MediaSite.start();
		// Reset in every test, because tests point baseUrl at OFFLINE or at a server of their own.
		AppConfig.baseUrl = site.baseUrl();
		AppConfig.siteUrl = site.siteUrl();
		// the purchase syncs of earlier tests' main activities go on every 5 s for the member of the
		// moment: with none until this test's main activity loads its own, they copy no one else's
		// purchases into this test's database
		UserSession.memberId = "";
		// Cleared so the next DatabaseManager.open makes a fresh database.
		Field helper = DatabaseManager.class.getDeclaredField("helper");
		helper.setAccessible(true);
		helper.set(null, null);
		// a main activity starts the subscription every 12 s until it has seen it loaded: an earlier
		// test's one would start it in this test, with its own old preferences, so theirs end here
		Field initComplete = MainActivity.class.getDeclaredField("initComplete");
		initComplete.setAccessible(true);
		for(MainActivity main : mains)
			initComplete.set(main, true);
		mains.clear();
		// between tests the host drops a preference write still pending, and a thread that commits it
		// then waits for good: when that is an earlier test's AsyncTask, it must not hold up this test's
		// tasks, so they run one after another on their own thread, as AsyncTask runs them
		ShadowPausedAsyncTask.overrideExecutor(Executors.newSingleThreadExecutor());
		// Every media source reports a length of 120000 ms (2 min), so players prepare without
		// real files.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(120000, 0));
	}

	/** Saves a logged-in session of a new member of the site, as LoginActivity leaves it. */
	protected static String signIn(String username) {
		String id = site.addMember(username, "secret12", username + "@example.com");
		// Committed rather than applied, so the session is on disk before the next activity reads
		// it.
		RuntimeEnvironment.getApplication().getSharedPreferences("pref", Context.MODE_PRIVATE).edit()
				.putString("ID", id).putInt("IS_SET", 1).putString("username", username)
				.putString("email", username + "@example.com").putBoolean("loggedout", false).commit();
		return id;
	}

	protected static MainActivity startMain() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Kept so the next test's startSite can end this activity's subscription retries.
		mains.add(main);
		settle(500);
		return main;
	}

	/** Runs the main looper until the condition holds, while the app's threads do their work. */
	protected static void waitFor(String what, BooleanSupplier condition) {
		// Gives up after 15 s. The main looper is idled each round, so results posted from the
		// app's threads run on the test thread.
		long end = System.currentTimeMillis() + 15000;
		while(System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			if(condition.getAsBoolean())
				return;
			sleep(25);
		}
		fail("timed out waiting for " + what);
	}

	protected static void settle(long millis) {
		long end = System.currentTimeMillis() + millis;
		// Idles at least once, even for 0 ms.
		do {
			shadowOf(Looper.getMainLooper()).idle();
			sleep(25);
		} while(System.currentTimeMillis() < end);
	}

	private static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch(InterruptedException e) {
			// Keeps the interrupt for the caller instead of dropping it.
			Thread.currentThread().interrupt();
		}
	}

	/** The texts of every shown TextView (buttons and fields too) under the view, one a line. */
	protected static String texts(View view) {
		StringBuilder out = new StringBuilder();
		collect(view, out);
		return out.toString();
	}

	private static void collect(View view, StringBuilder out) {
		// An invisible or gone view is skipped together with all its children.
		if(view.getVisibility() != View.VISIBLE)
			return;
		if(view instanceof TextView && ((TextView) view).getText().length() > 0)
			out.append(((TextView) view).getText()).append('\n');
		if(view instanceof ViewGroup)
			for(int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				collect(((ViewGroup) view).getChildAt(i), out);
	}

	/** Where nothing answers: the device is offline. */
	protected static final String OFFLINE = "http://127.0.0.1:1/";

	/** Counts the background loads the app starts from now on; they still run one after another. */
	protected static AtomicInteger countLoads() {
		AtomicInteger loads = new AtomicInteger();
		ExecutorService serial = Executors.newSingleThreadExecutor();
		// Each task is counted, then handed to one thread, so loads still run in the order
		// started.
		ShadowPausedAsyncTask.overrideExecutor(task -> {
			loads.incrementAndGet();
			serial.execute(task);
		});
		return loads;
	}

	/** An empty list is loaded again only once the clock has moved on: in a second of idling, no load starts. */
	protected static void assertNoLoadStartsAtOnce(AtomicInteger loads, String what) {
		int before = loads.get();
		settle(1000);
		// One load in the second is allowed, since one may already be under way. Two or more mean
		// the empty list is asked again at once.
		assertTrue((loads.get() - before) + " loads of the empty " + what + " in a second", loads.get() - before <= 1);
	}

	protected static String screen(Activity activity) {
		return texts(activity.getWindow().getDecorView());
	}

	protected static String dialogText() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		// No dialog, or one no longer showing, gives "".
		return dialog == null || !dialog.isShowing() ? "" : texts(dialog.getWindow().getDecorView());
	}
}
