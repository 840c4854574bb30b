package com.example.ztherest;

/**
 * Static holder of the authentication token for the current session.
 */
public class SessionHolder {
	/**
	 * Null until a value is assigned.
	 */
	public static String authToken;
}
