/*
 * Tests DatabaseManager on Robolectric: cutting a flat list of values into rows of named pairs,
 * inserting rows that replace those with the same key, and reading rows back through queries. It
 * also covers storing text with an apostrophe and cleanOrphans removing media that no download
 * refers to. Every test starts from a database opened again for the test's application.
 */
package com.example.d.database;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DatabaseManagerTest {

	@Before
	public void openFresh() throws Exception {
		// The static helper is cleared by reflection so that open builds a new one instead of
		// reusing the one an earlier test left.
		Field helper = DatabaseManager.class.getDeclaredField("helper");
		helper.setAccessible(true);
		helper.set(null, null);
		DatabaseManager.open(RuntimeEnvironment.getApplication());
	}

	private static ArrayList<ArrayList<NameValuePair>> rows(String[] keys, String... values) {
		return DatabaseManager.splitIntoRows(new ArrayList<String>(Arrays.asList(values)), keys);
	}

	@Test
	public void splitIntoRowsCutsEveryKeyCount() {
		// Keys a and b cut the five values into [a=1, b=x], [a=2, b=y] and [a=3]: the last row is
		// left short, with one pair, not padded.
		ArrayList<ArrayList<NameValuePair>> rows = rows(new String[] {"a", "b"}, "1", "x", "2", "y", "3");
		assertEquals(3, rows.size());
		assertEquals("b", rows.get(1).get(1).getName());
		assertEquals("y", rows.get(1).get(1).getValue());
		assertEquals(1, rows.get(2).size());
	}

	@Test
	public void insertReplacesByKeyAndQueryReadsRows() {
		String[] keys = {"person_id", "name", "person_type", "pic"};
		DatabaseManager.insertAll(rows(keys, "1", "Ann", "artist", "/a.png", "2", "Bo", "artist", "/b.png"), "performers");
		// Inserting person_id 1 again replaces that row, so the table still holds two rows and the
		// first now reads Anna.
		DatabaseManager.insertAll(rows(keys, "1", "Anna", "artist", "/a.png"), "performers");

		ArrayList<ArrayList<NameValuePair>> found = DatabaseManager.queryRows("select person_id, name from performers order by person_id");
		assertEquals(2, found.size());
		assertEquals("Anna", found.get(0).get(1).getValue());
		// A query that matches nothing gives an empty list.
		assertEquals(0, DatabaseManager.queryRows("select * from performers where person_id = 9").size());
	}

	@Test
	public void insertValuesBindsQuotesSafely() {
		ArrayList<NameValuePair> values = new ArrayList<NameValuePair>();
		values.add(new BasicNameValuePair("name", "It's mine"));
		DatabaseManager.insertValues(values, new String[] {"name"}, "playlist");
		assertEquals("It's mine", DatabaseManager.queryRows("select name from playlist").get(0).get(0).getValue());
	}

	@Test
	public void cleanOrphansKeepsOnlyDownloadedMedia() {
		DatabaseManager.insertAll(rows(new String[] {"person_id", "name"}, "1", "Ann", "2", "Bo"), "performers");
		String[] details = {"content_id", "person_id", "title", "upload_time", "released_time"};
		DatabaseManager.insertAll(rows(details, "10", "1", "Kept", "2020-01-01", "2020-01-01",
				"20", "2", "Gone", "2020-01-01", "2020-01-01"), "media_details");
		String[] locations = {"location_id", "content_id", "person_id", "specific_title", "duration", "file"};
		DatabaseManager.insertAll(rows(locations, "100", "10", "1", "One", "60", "/one.mp3",
				"200", "20", "2", "Two", "60", "/two.mp3"), "media_location");
		String[] download = {"id", "file", "item_type", "reference", "status", "is_free"};
		// Only location 100 is named in download: after cleanOrphans one location is left, and the
		// title and performer of content 10 are still there.
		DatabaseManager.insertAll(rows(download, "100", "/one.mp3", "song", "10", "done", "yes"), "download");

		DatabaseManager.cleanOrphans();

		assertEquals(1, DatabaseManager.countRows("select * from media_location"));
		assertEquals("Kept", DatabaseManager.queryRows("select title from media_details").get(0).get(0).getValue());
		assertEquals("Ann", DatabaseManager.queryRows("select name from performers").get(0).get(0).getValue());
	}
}
