/*
 * Creates a new account from a typed user name and a chosen league, with no external sign-in. The
 * create button runs createUser, which validates the form, generates a random password and sends
 * the request on a worker thread. A rejected status is shown as an alert dialog on the UI thread,
 * while a valid one saves the login details with the generated password and asks FormSignup to
 * finish.
 */
package com.zenlara.android.scorepredict.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import com.zenlara.android.scorepredict.R;
import com.zenlara.android.scorepredict.activities.FormSignup;
import com.zenlara.android.scorepredict.adapters.CountryAdapter;
import com.zenlara.android.scorepredict.model.Team;
import com.zenlara.android.scorepredict.tools.LoginResult2;
import com.zenlara.android.scorepredict.tools.UserDetails;
import com.zenlara.android.scorepredict.tools.LoginResult;
import com.zenlara.android.scorepredict.tools.LoginResult2.LoginStatus;

import java.util.ArrayList;

public class StandardSignupFragment extends Fragment {

	private Spinner leagueSpinner;
	private TextView userNameView;
	private Button createButton;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		View rootView = inflater.inflate(R.layout.fragment_new_user_standard, container, false);		
		userNameView = (TextView) rootView.findViewById(R.id.CUserName);
		leagueSpinner = (Spinner) rootView.findViewById(R.id.CLeague);
		createButton = (Button) rootView.findViewById(R.id.btnCreate);
		
		return rootView;
	}
	
	@Override
	public void onViewCreated(View v, Bundle savedInstanceState) {
		super.onViewCreated(v, savedInstanceState);
		try {
			// The league list comes from the local data helper; each item is a Team, which
			// createUser casts the selection back to.
			ArrayList<Team> teams = com.zenlara.android.scorepredict.tools.DataHelper.getInstance(getActivity()).getLeagues();
			CountryAdapter adapter = new CountryAdapter(getActivity(), R.layout.spinnercountry, teams, R.layout.spinnercountry);
			
			leagueSpinner.setAdapter(adapter);
			
			createButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Only acts when hosted by FormSignup, the activity that onSuccessfulLogin
					// later finishes.
					if (getActivity() instanceof FormSignup)
						createUser();
				}
			});
		}
		catch (Exception e) {
			com.zenlara.android.scorepredict.tools.Tools.logThrowable(getActivity(), "FragmentNewUserStandard.onViewCreated", e);
		}
	}
	
	/**
	 * Reads the views before starting the worker, so the worker never touches them; the captured
	 * values are final so the Runnable can use them. Nothing is sent when validateLogin returns
	 * false, and exceptions while reading the form are logged.
	 */
	public void createUser() {
		try {
			final Team team = (Team) leagueSpinner.getSelectedItem();
			final Activity activity = getActivity();
			final String userName = userNameView.getText().toString().trim();
			final String password = com.zenlara.android.scorepredict.tools.Tools.generateRandomString();
			
			if (com.zenlara.android.scorepredict.tools.Tools.validateLogin(activity, userName, team)) {	
				Thread userThread = new Thread(new Runnable() {
					public void run() {						
						// Network call made off the UI thread; the generated password sent here is
						// the one onSuccessfulLogin stores, so the saved credentials match the new
						// account.
						LoginResult<LoginResult2> result = com.zenlara.android.scorepredict.tools.WebInterface.createUser(activity, "", userName, password, team.id);
						if (result.error == com.zenlara.android.scorepredict.tools.ErrorCode.NoError) {						
							LoginStatus loginStatus = result.data.status;
							// Every status other than Valid, the login-style ones included, is
							// reported through the dialog.
							if (loginStatus != LoginStatus.Valid)
								showLoginError(activity, result.data.success, loginStatus);
							else
								onSuccessfulLogin(activity, result.data.details, password);
						}
						else
							com.zenlara.android.scorepredict.tools.Tools.showErrorToast(activity,  result.error);
					}
				});	
				userThread.setName("Creating User");
				userThread.start();	
			}
		}
		catch (Exception e) {
			com.zenlara.android.scorepredict.tools.Tools.logThrowable(getActivity(), "FragmentNewUserStandard.signup", e);
		}
	}
	
	/**
	 * Called from the worker thread, so the dialog is built inside a Runnable posted to the
	 * activity's UI thread, with its title and message chosen by the status.
	 */
	private void showLoginError(final Activity activity, final boolean success, final LoginStatus status) {
		try {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					try {
						// The request can finish after the fragment has gone, and getResources
						// needs it attached, so a late failure is dropped silently.
						if (isAdded() && !isDetached()) {
							AlertDialog dialog = new AlertDialog.Builder(activity).create();
							switch (status) {
								case IncorrectPassword:
									dialog.setTitle(getResources().getString(R.string.ErrorLoginFailed));
									dialog.setMessage(getResources().getString(R.string.ErrorIncorrectPassword));
									break;
								case IncorrectUserName:
									dialog.setTitle(getResources().getString(R.string.ErrorLoginFailed));
									dialog.setMessage(getResources().getString(R.string.ErrorIncorrectUserName));
									break;
								case DuplicateEmailID:
									dialog.setTitle(getResources().getString(R.string.ErrorUserCreateFailed));
									dialog.setMessage(getResources().getString(R.string.ErrorDuplicateEmail));
									break;
								case DuplicateUserName:
									dialog.setTitle(getResources().getString(R.string.ErrorUserCreateFailed));
									dialog.setMessage(getResources().getString(R.string.ErrorDuplicateUserName));
									break;
								case GeneralError:
									dialog.setTitle(getResources().getString(R.string.ErrorGeneralError));
									dialog.setMessage(getResources().getString(R.string.ErrorGeneralUserCreate));
									break;
							}
							dialog.show();
						}
					}
					catch (Exception e) {
						com.zenlara.android.scorepredict.tools.Tools.logThrowable(activity, "FragmentNewUserStandard.FailedLogin2", e);
					}
				}
			});
		}
		catch (Exception e) {
			com.zenlara.android.scorepredict.tools.Tools.logThrowable(getActivity(), "FragmentNewUserStandard.failedLogin", e);
		}
	}
	
	/**
	 * Called on the worker thread; saves the returned user id, name, email, league and cup flag
	 * with the generated password, then closes the signup flow when hosted by FormSignup.
	 */
	private void onSuccessfulLogin(Activity activity, UserDetails details, String password) {
		try {
			com.zenlara.android.scorepredict.tools.Tools.saveLoginDetails(activity, details.userId, details.userName, password, details.email, details.league, details.cupRegistered, false);
			if (activity instanceof FormSignup)
				((FormSignup)activity).finishWithResult();
		}
		catch (Exception e) {
			com.zenlara.android.scorepredict.tools.Tools.logThrowable(activity, "FragmentNewUserStandard.successfulLogin", e);			
		}
	}
}
