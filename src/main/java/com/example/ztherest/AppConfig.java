package com.example.ztherest;

public class AppConfig {

	public static String baseUrl = "https://www.media-site.example/";
	public static String siteUrl = "https://www.media-site.example";
	public static String passwordResetUrl = "https://www.media-site.example/password/reset";
	/**
	 * The member id of the moment goes at its end when it is opened.
	 */
	public static String creditUrl = "https://www.media-site.example/credit/app/0987654321/";
	public static String downloadPath = "/mediadownload";
	/**
	 * Version string this configuration reports.
	 */
	public static String appVersion = "1.0";
	public static String albumArtFileName = "albumart.jpg";
	public static String albumArtMediumFileName = "albumart_medium.jpg";
	public static String albumArtSmallFileName = "albumart_small.jpg";

}
