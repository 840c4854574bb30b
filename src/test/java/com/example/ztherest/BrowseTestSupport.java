package com.example.ztherest;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import com.app.zimare.R;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** What the browse and search tests share: the menu, list rows, the shown screen and its pictures. */
public abstract class BrowseTestSupport extends AppTestSupport {

	/**
	 * Taps every row with this title, not only the first.
	 */
	protected static void menu(MainActivity main, String title) {
		ListView menu = (ListView) main.findViewById(R.id.list_menu);
		for(int i = 0; i < menu.getAdapter().getCount(); i++)
			if(((MediaItem) menu.getAdapter().getItem(i)).title.equals(title))
				tap(menu, i);
	}

	protected static void tap(AdapterView<?> list, int row) {
		// The row's position is passed as the id as well.
		list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
	}

	/** Taps the row whose item has this title. */
	protected static void tapRow(AdapterView<?> list, String title) {
		for(int i = 0; i < list.getAdapter().getCount(); i++)
			if(((MediaItem) list.getAdapter().getItem(i)).title.equals(title)) {
				tap(list, i);
				return;
			}
		// The failure lists the rows there were.
		throw new AssertionError("no row " + title + " in " + rows(list));
	}

	/** Taps the options button of the song row titled so. */
	protected static void options(ListView list, String title) {
		for(int i = 0; i < list.getAdapter().getCount(); i++)
			if(((MediaItem) list.getAdapter().getItem(i)).title.equals(title)) {
				list.getAdapter().getView(i, null, list).findViewById(R.id.imgoptions).performClick();
				// Gives the options dialog time to open.
				settle(200);
				return;
			}
		throw new AssertionError(title + " not in the list");
	}

	/** The view of the fragment shown in the main content frame. */
	protected static View content(MainActivity main) {
		return main.getSupportFragmentManager().findFragmentById(R.id.activity_main_content_fragment).getView();
	}

	/** The list with this id on the shown screen, once its adapter is set. */
	protected static ListView list(MainActivity main, int id) {
		// The shown fragment may not have this list, or the list its adapter, yet.
		waitFor("the list " + main.getResources().getResourceEntryName(id), () -> {
			View view = content(main).findViewById(id);
			return view != null && ((ListView) view).getAdapter() != null;
		});
		// Looked up again after the wait.
		return (ListView) content(main).findViewById(id);
	}

	/** The texts of each row of the list, as its adapter shows them, joined by " / ". */
	protected static List<String> rows(AdapterView<?> list) {
		List<String> rows = new ArrayList<>();
		for(int i = 0; i < list.getAdapter().getCount(); i++)
			rows.add(texts(list.getAdapter().getView(i, null, list)).trim().replace("\n", " / "));
		return rows;
	}

	/** Waits until the picture has come from the site; the clock moves so that Picasso delivers it. */
	protected static void waitForPicture(String what, ImageView image) {
		// Gives up after 15 s of real time.
		long end = System.currentTimeMillis() + 15000;
		while(!isLoaded(image) && System.currentTimeMillis() < end) {
			// The main looper's clock is paused, so it is moved on for Picasso to hand over what
			// it loaded.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			settle(25);
		}
		if(!isLoaded(image))
			throw new AssertionError("no picture came for " + what + ": " + image.getDrawable());
	}

	private static boolean isLoaded(ImageView image) {
		// A missing drawable, or one of any other class, counts as not loaded.
		return image.getDrawable() != null && image.getDrawable().getClass().getSimpleName().equals("PicassoDrawable");
	}
}
