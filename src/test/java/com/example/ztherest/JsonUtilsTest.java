/*
 * Checks JsonUtils alone: it joins the requested keys of each object with "&", in key order, and
 * splits rows back into values. Input that is not such JSON gives null.
 */
package com.example.ztherest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class JsonUtilsTest {

	@Test
	public void joinsRequestedKeysInOrderAndSplitsThem() {
		ArrayList<String> rows = JsonUtils.parseJsonAttributes(
				"{\"Response\":[{\"id\":\"3\",\"name\":\"a\"},{\"name\":\"b\"}]}", "Response", new String[] {"id", "name"});
		// The second object has no id, so its row starts empty.
		assertEquals(Arrays.asList("3&a", "&b"), rows);
		assertEquals(Arrays.asList("3", "a", "", "b"), JsonUtils.splitAll(rows, "&"));
	}

	@Test
	public void badAnswerGivesNull() {
		assertNull(JsonUtils.parseJsonAttributes("0\n", "Response", new String[] {"id"}));
		assertNull(JsonUtils.splitAll(null, "&"));
	}
}
