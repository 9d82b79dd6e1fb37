/*
 * Shows a consent screen with accept and decline buttons and records the choice through
 * Tools.setConsentNeeded. Accepting clears the flag and asks the hosting FormSignup activity to
 * move to its signup fragment. Declining sets the flag and finishes the activity.
 */
package com.zenlara.android.scorepredict.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.zenlara.android.scorepredict.R;
import com.zenlara.android.scorepredict.activities.FormSignup;
import com.zenlara.android.scorepredict.tools.Tools;

public class ConsentFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with attachToRoot false because the fragment framework adds the returned view
        // to the container itself.
        View rootView = inflater.inflate(R.layout.fragment_consent, container, false);

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The buttons are looked up in onViewCreated, once the inflated view exists.
        Button acceptConsent = (Button)view.findViewById(R.id.btn_accept_consent);
        Button declineConsent = (Button)view.findViewById(R.id.btn_decline_consent);

        acceptConsent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both handlers do nothing unless the host is FormSignup. A detached fragment's
                // null activity also fails this instanceof test, so neither the flag nor
                // navigation is touched then.
                if (getActivity() instanceof FormSignup) {
                    Tools.setConsentNeeded(getActivity(), false);
                    ((FormSignup) getActivity()).moveToSignupFragment();
                }
            }
        });

        declineConsent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getActivity() instanceof FormSignup) {
                    // Declining leaves consent needed and closes the activity instead of moving
                    // on to signup.
                    Tools.setConsentNeeded(getActivity(), true);
                    getActivity().finish();
                }
            }
        });
    }
}
