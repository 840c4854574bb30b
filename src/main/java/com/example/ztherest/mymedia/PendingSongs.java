/*
 * Holds song ids that the playlist screen sends to the server, then clears, on its next view
 * creation.
 */
package com.example.ztherest.mymedia;

import java.util.ArrayList;

public class PendingSongs {
	
	public static String pendingSongId = null;
	public static ArrayList<String> pendingSongIds = null;
}
