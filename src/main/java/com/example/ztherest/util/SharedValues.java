package com.example.ztherest.util;

public class SharedValues {
	public static String pendingUrl = "";
	public static String pendingTag = "";
	public static String pendingData = "";
}
