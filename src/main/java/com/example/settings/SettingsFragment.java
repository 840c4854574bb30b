/*
 * Inflates the settings layout and sets the activity title to SETTINGS whenever the fragment's
 * view is created.
 */
package com.example.settings;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.app.zimare.R;
import com.example.ztherest.TitleHelper;

public class SettingsFragment extends Fragment {
	
	/**
	 * Android recreates fragments through this no-argument constructor.
	 */
	public SettingsFragment(){}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {		
        View rootView = inflater.inflate(R.layout.fragment_settings, null);
        TitleHelper.setTitle(getActivity(), "SETTINGS");
        return rootView;
    }
}
