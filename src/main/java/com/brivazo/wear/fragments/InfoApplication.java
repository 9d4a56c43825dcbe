/*
 * Displays the about screen: it inflates the apropos layout, shows a fixed version string, sets
 * the host activity's title and makes the host's back button trigger back navigation.
 */
package com.brivazo.wear.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brivazo.demo.R;
import com.brivazo.wear.activities.MyActivity;
import com.brivazo.wear.ui.StdFragment;

public class InfoApplication extends StdFragment {

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v= inflater.inflate(R.layout.apropos, container, false);
        // The host activity is cast to MyActivity without a check to reach setTitle and
        // backButton, so the fragment must be hosted by a MyActivity.
        TextView tvVersion= (TextView) v.findViewById(R.id.txtVersion);
        // The version text is a literal and is not read from the package.
        tvVersion.setText("Version 2.6.0");

        ((MyActivity) getActivity()).setTitle(getString(R.string.Remerciements));
        ((MyActivity) getActivity()).backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The fragment may be detached by the time of the click, so getActivity() can be
                // null then.
                if(getActivity() != null)
                    getActivity().onBackPressed();
            }
        });

        return v;
    }
}
