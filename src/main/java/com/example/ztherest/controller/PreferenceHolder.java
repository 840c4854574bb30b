package com.example.ztherest.controller;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

public class PreferenceHolder {
    private static SharedPreferences prefs = null;

    public static void init(Activity activity){
        // Repeat calls only rebind the same "pref" file.
        prefs = activity.getSharedPreferences("pref", Context.MODE_PRIVATE);
    }
}
