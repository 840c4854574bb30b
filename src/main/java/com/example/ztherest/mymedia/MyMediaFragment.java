/*
 * Builds a two-tab screen, playlists and downloads, whose tab fragments live in a FragmentTabHost
 * driven by this fragment's child fragment manager. The host itself is returned as the view. The
 * constructor flag decides whether the downloads tab is selected once both tabs have been added.
 */
package com.example.ztherest.mymedia;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTabHost;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.app.zimare.R;
import com.example.ztherest.SessionHolder;
import com.example.ztherest.TitleHelper;
import com.example.ztherest.download.DownloadsFragment;

public class MyMediaFragment extends Fragment {

    FragmentTabHost tabHost;
    /**
     * Read only in onCreateView; false leaves the first tab added, playlists, selected.
     */
    boolean startOnDownloads = false;

    public MyMediaFragment() {

    }

    /**
     * Sets the flag that onCreateView reads to open on the downloads tab.
     */
    public MyMediaFragment(boolean openInDownloads) {
        startOnDownloads = openInDownloads;
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_mymedia, null);
        SessionHolder.authToken = "mymedia";
        TitleHelper.setTitle(getActivity(), "MY MEDIA");

        tabHost = new FragmentTabHost(getActivity());
        tabHost.setup(getActivity(), getChildFragmentManager(), R.layout.fragment_mymedia);

        // Each tab gets its own indicator view from createTabIndicator.
        View playlistTabView = createTabIndicator(tabHost.getContext(), "My Playlists");
        tabHost.addTab(tabHost.newTabSpec("playlists").setIndicator(playlistTabView),
                MyPlaylistsFragment.class,
                null);

        View downloadsTabView = createTabIndicator(tabHost.getContext(), "My Downloads");
        tabHost.addTab(tabHost.newTabSpec("downloads").setIndicator(downloadsTabView),
                DownloadsFragment.class,
                null);

        if (startOnDownloads) {
            // Tabs are indexed in addTab order, so index 1 is the downloads tab.
            tabHost.setCurrentTab(1);
        }

        return tabHost;
    }

    /**
     * Inflates tab_layout with no parent and writes the label into its textView, returning a fresh
     * view on each call.
     */
    private View createTabIndicator(Context context, String tabText) {
        View v = LayoutInflater.from(context).inflate(R.layout.tab_layout, null);

        TextView tabTextView = (TextView) v.findViewById(R.id.textView);
        tabTextView.setText(tabText);

        return v;
    }

    // Releases the tab host reference
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        tabHost = null;
    }

}
