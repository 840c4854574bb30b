package com.example.ztherest.controller;

import android.app.Activity;
import android.content.SharedPreferences;

public class PreferenceHolder {
    private static SharedPreferences prefs = null;

    public static void init(Activity activity){
        // Mode 0 is Context.MODE_PRIVATE; repeat calls only rebind the same "pref" file.
        prefs = activity.getSharedPreferences("pref",0);
    }
}
