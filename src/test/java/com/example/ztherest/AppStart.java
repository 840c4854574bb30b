/*
 * Builds every activity by hand. The first comes from the launch intent the package manager gives
 * for the app's package, and each next one from the intent the shadow of the previous activity
 * recorded, since Robolectric records started activities without creating them. Between steps the
 * main looper is idled while the app's threads work, and show draws the whole window into a bitmap
 * before printing what it displays.
 */
package com.example.ztherest;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.app.zimare.R;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: runs the app on Robolectric against the media site stand-in, from the manifest's
 * launcher through a log-in to each screen of the menu, writing a PNG of each screen to
 * target/start/ and printing the texts it shows. Run it with
 * mvn -B test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart extends AppTestSupport {

	@Test
	public void start() throws Exception {
		site.addMember("demo.member", "secret12", "demo@example.com");
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.app.zimare");
		Activity first = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
		show(first, "first-page");

		first.findViewById(R.id.btnlogin).performClick();
		Activity login = next(first);
		((EditText) login.findViewById(R.id.txtloginusername)).setText("demo.member");
		((EditText) login.findViewById(R.id.txtloginpassword)).setText("secret12");
		show(login, "login");
		login.findViewById(R.id.btnlogin).performClick();
		// Login answers from a worker thread, so the looper is run until LoginActivity has started
		// its next activity.
		waitFor("the main screen", () -> shadowOf(login).peekNextStartedActivity() != null);
		Activity main = next(login);
		settle(3000);
		show(main, "home");

		ListView menu = (ListView) main.findViewById(R.id.list_menu);
		// Entries from index 1 on are clicked, each with its index as id; entry 0 is left out.
		for(int i = 1; i < menu.getAdapter().getCount(); i++) {
			menu.performItemClick(menu.getAdapter().getView(i, null, menu), i, i);
			settle(3000);
			show(main, ((MediaItem) menu.getAdapter().getItem(i)).title);
		}
		main.findViewById(R.id.txtaccountname).performClick();
		settle(3000);
		show(main, "account");
	}

	private static Activity next(Activity from) {
		// getNextStartedActivity takes the intent off the recorded list, so each call returns the
		// next one not yet used.
		Intent intent = shadowOf(from).getNextStartedActivity();
		try {
			return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
		} catch(ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	private static void show(Activity activity, String name) throws Exception {
		View root = activity.getWindow().getDecorView().getRootView();
		// The bitmap takes the laid-out size of the decor view; Bitmap.createBitmap throws if
		// either side is zero.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// A title such as "Top Songs" is written as target/start/top-songs.png.
		File file = new File("target/start/" + name.replace(' ', '-').toLowerCase() + ".png");
		file.getParentFile().mkdirs();
		try(FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("== " + name + " (" + file + ")\n" + screen(activity) + dialogText());
	}
}
