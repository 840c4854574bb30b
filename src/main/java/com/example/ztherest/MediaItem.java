package com.example.ztherest;

/**
 * One row of a list: a song, album, artist, banner or video, as the loaders build it.
 */
public class MediaItem {
	public String id;
	public String title;
	public String detail;
	public boolean downloaded;
	public String image;
	public String likes;
	public String unused;
	public String locationId;

	/**
	 * Without a location, locationId is "", never null.
	 */
	public MediaItem(String id, String title, String detail, boolean downloaded, String image, String likes, String unused) {
		this(id, title, detail, downloaded, image, likes, unused, "");
	}

	public MediaItem(String id, String title, String detail, boolean downloaded, String image, String likes, String unused, String locationId) {
		this.id = id;
		this.title = title;
		this.detail = detail;
		this.downloaded = downloaded;
		this.image = image;
		this.likes = likes;
		this.unused = unused;
		this.locationId = locationId;
	}
}
