/*
 * First screen of the signup flow, offering two buttons that hand control back to the hosting
 * FormSignup: one to create a new user and one for an existing user. The buttons are looked up in
 * onCreateView and wired in onViewCreated, and they do nothing when the host is another activity.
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

public class SignupChoiceFragment extends Fragment {

	private Button newUserButton;
	private Button existingUserButton;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View rootView = inflater.inflate(R.layout.fragment_signup, container, false);		
		newUserButton = (Button) rootView.findViewById(R.id.btnNewUser);
		existingUserButton = (Button) rootView.findViewById(R.id.btnExistingUser);
		return rootView;		
    }
	
	@Override
	public void onViewCreated(View v, Bundle savedInstanceState) {
		super.onViewCreated(v, savedInstanceState);
		
		newUserButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The instanceof check keeps the cast from failing when the fragment sits in a
				// different activity.
				if (getActivity() instanceof FormSignup)
					((FormSignup) getActivity()).moveToNewUserChoose();
			}
		});
		
		existingUserButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (getActivity() instanceof FormSignup)
					((FormSignup) getActivity()).moveToExistingUserChoose();
			}
		});
	}
}
