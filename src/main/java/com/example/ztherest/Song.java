package com.example.ztherest;

/**
 * One playable track of a list: where it streams from, its art and its titles.
 */
public class Song {
	public String id;
	public String contentId;
	public String url;
	public String artLink;
	public String duration;
	public String title;
	public String album;
	public String artist;
	public String flag;

	/**
	 * Every value is kept as the string given, with no parsing; duration stays text too.
	 */
	public Song(String id, String contentId, String unused, String url, String artLink, String duration,
			String title, String album, String artist, String flag) {
		this.id = id;
		this.contentId = contentId;
		this.url = url;
		this.artLink = artLink;
		this.duration = duration;
		this.title = title;
		this.album = album;
		this.artist = artist;
		this.flag = flag;
	}
}
