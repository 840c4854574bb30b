/*
 * Holds shared settings as public static fields, so every part of the process sees one copy, with
 * no synchronization.
 */
package com.example.ztherest.purchase;

public class AppState {
	public static String selectedItemId = "-1";
	public static String selectedItemType = "";
	public static boolean isRunning = false;
	public static int repeatMode = 1;
	public static boolean isShuffle = false;
	public static double volume = 0.0;
	public static String sortOrder = "1";
	public static String pageSize = "1";
	public static String pageIndex = "1";
}
