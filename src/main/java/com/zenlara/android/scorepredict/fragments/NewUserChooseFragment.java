/*
 * Offers a yes-or-no choice during signup and hands the answer to the host activity. Buttons are
 * found in onCreateView and their listeners attached in onViewCreated; yes calls
 * FormSignup.moveToNewUserGoogle and no calls moveToNewUserStandard. If the host is not a
 * FormSignup, taps do nothing.
 */
package com.zenlara.android.scorepredict.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.zenlara.android.scorepredict.R;
import com.zenlara.android.scorepredict.activities.FormSignup;

public class NewUserChooseFragment extends Fragment {

    /**
     * Kept as fields because onCreateView finds them and onViewCreated later attaches their
     * listeners.
     */
    private Button yesButton;
    private Button noButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_new_user_choose, container, false);

        yesButton = (Button)v.findViewById(R.id.btnYes);
        noButton = (Button)v.findViewById(R.id.btnNo);

        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // yes button
        yesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Activity activity = NewUserChooseFragment.this.getActivity();
                // The instanceof check keeps the tap harmless when the fragment is hosted by any
                // other activity.
                if (activity instanceof FormSignup) {
                    FormSignup fs = (FormSignup)activity;
                    fs.moveToNewUserGoogle();
                }
            }
        });

        // no button
        noButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Activity activity = NewUserChooseFragment.this.getActivity();
                if (activity instanceof FormSignup) {
                    FormSignup fs = (FormSignup)activity;
                    fs.moveToNewUserStandard();
                }
            }
        });
    }
}
