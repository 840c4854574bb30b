/*
 * Builds the account area's two tabs, profile and subscription, as child fragments in a
 * FragmentTabHost. The host itself is returned as the fragment's view, and each tab gets a custom
 * label view.
 */
package com.example.ztherest.account;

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

public class AccountTabFragment extends Fragment {

    FragmentTabHost tabHost;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_acc_tab, null);

        SessionHolder.authToken = "acctab";

        tabHost = new FragmentTabHost(getActivity());
        // The child fragment manager nests the tab fragments under this fragment, so they follow
        // its lifecycle.
        tabHost.setup(getActivity(), getChildFragmentManager(), R.layout.fragment_acc_tab);
        View profileTabView = createTabIndicator(tabHost.getContext(), "My Profile");
        tabHost.addTab(tabHost.newTabSpec("profile").setIndicator(profileTabView), ProfileFragment.class, null);

        View subscriptionTabView = createTabIndicator(tabHost.getContext(), "Subscription");
        tabHost.addTab(tabHost.newTabSpec("subscription").setIndicator(subscriptionTabView), SubscriptionFragment.class, null);



        return tabHost;
    }

    /**
     * Inflates the tab label layout and sets its text, giving each tab the same look.
     */
    private View createTabIndicator(Context context, String text) {
        final View tabIndicator = LayoutInflater.from(context).inflate(R.layout.tab_layout, null);
        TextView tv = (TextView) tabIndicator.findViewById(R.id.textView);
        tv.setText(text);
        return tabIndicator;
    }
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Drops the host reference once the view is gone, so this fragment no longer holds the
        // destroyed views.
        tabHost = null;
    }
}
