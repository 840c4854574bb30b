// Stand-in for com.a.a.a.a_2, a kit of the crash-reporting kit (Crashlytics, not served).
package com.a.a.a;

public class a_2 {}
