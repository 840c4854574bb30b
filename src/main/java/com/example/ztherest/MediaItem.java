package com.example.ztherest;

/**
 * One row of a list: a song, album, artist, banner or video, as the loaders build it.
 */
public class MediaItem {
	public String id;
	public String title;
	public String detail;
	public boolean c;
	public String image;
	public String e;
	public String f;
	public String h;

	public MediaItem(String id, String title, String detail, boolean c, String image, String e, String f) {
		this(id, title, detail, c, image, e, f, "");
	}

	public MediaItem(String id, String title, String detail, boolean c, String image, String e, String f, String h) {
		this.id = id;
		this.title = title;
		this.detail = detail;
		this.c = c;
		this.image = image;
		this.e = e;
		this.f = f;
		this.h = h;
	}
}
