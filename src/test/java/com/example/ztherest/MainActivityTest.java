package com.example.ztherest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.widget.ListView;
import android.widget.TextView;

import com.app.zimare.R;
import com.example.settings.SettingsFragment;
import com.example.ztherest.account.AccountFragment;
import com.example.ztherest.mymedia.MyMediaFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends AppTestSupport {

	@Test
	public void menuOpensEachScreen() {
		signIn("menu.member");
		MainActivity main = startMain();
		assertTrue(shown(main) instanceof HomeFragment);
		assertEquals("menu.member", ((TextView) main.findViewById(R.id.txtaccountname)).getText().toString());

		ListView menu = (ListView) main.findViewById(R.id.list_menu);
		Class<?>[] screens = {HomeFragment.class, SearchFragment.class, ArtistListFragment.class,
				MyMediaFragment.class, EventListFragment.class, SettingsFragment.class};
		assertEquals(screens.length, menu.getAdapter().getCount());
		for(int i = 0; i < screens.length; i++) {
			menu.performItemClick(menu.getAdapter().getView(i, null, menu), i, i);
			settle(100);
			assertEquals(screens[i], shown(main).getClass());
			String title = ((MediaItem) menu.getAdapter().getItem(i)).title.toUpperCase();
			assertTrue(((TextView) main.findViewById(R.id.activity_main_content_title)).getText().toString().endsWith(title));
		}

		main.findViewById(R.id.txtaccountname).performClick();
		settle(100);
		assertTrue(shown(main) instanceof AccountFragment);
	}

	private static Fragment shown(MainActivity main) {
		return main.getSupportFragmentManager().findFragmentById(R.id.activity_main_content_fragment);
	}
}
