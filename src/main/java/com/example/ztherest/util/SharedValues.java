/*
 * Holds album title, artist and image as shared public statics.
 */
package com.example.ztherest.util;

public class SharedValues {
	public static String albumTitle = "";
	public static String artistName = "";
	public static String albumImage = "";
}
