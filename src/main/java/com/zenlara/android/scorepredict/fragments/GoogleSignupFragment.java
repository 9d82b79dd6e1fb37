/*
 * Signs a new user up through Google: the fragment builds a Google sign-in client tied to the
 * hosting FormSignup activity, and the sign-in button launches Google's account picker. The
 * picker's result comes back through onActivityResult. Its ID token, together with the typed user
 * name, the chosen league and a generated random password, is sent to the server on a background
 * thread. A rejected status becomes an alert dialog posted to the UI thread, while a valid one
 * saves the login details and asks FormSignup to finish.
 */
package com.zenlara.android.scorepredict.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.zenlara.android.scorepredict.R;
import com.zenlara.android.scorepredict.activities.FormSignup;
import com.zenlara.android.scorepredict.adapters.CountryAdapter;
import com.zenlara.android.scorepredict.model.Team;
import com.zenlara.android.scorepredict.tools.LoginResult2;
import com.zenlara.android.scorepredict.tools.UserDetails;
import com.zenlara.android.scorepredict.tools.LoginResult;
import com.zenlara.android.scorepredict.tools.LoginResult2.LoginStatus;

import java.util.ArrayList;

public class GoogleSignupFragment extends Fragment implements GoogleApiClient.OnConnectionFailedListener {

	/**
	 * Created in onCreate and managed by the activity's lifecycle; stays null if building it
	 * throws, and onDestroy's empty catch then absorbs the resulting failure.
	 */
	private GoogleApiClient apiClient;
	private Spinner leagueSpinner;
	private TextView userNameView;
	/**
	 * Request code tagging the sign-in launch so onActivityResult can tell its result apart from
	 * other results delivered to this fragment.
	 */
	private int signInRequestCode = 383;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			// The options ask Google for an ID token issued for the server's client id, which is
			// what createUserWithGoogle forwards to the server.
			final GoogleSignInOptions googleOptions = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
					.requestIdToken(getString(R.string.server_client_id)).build();
			final FragmentActivity activity = getActivity();
			
			// enableAutoManage lets the activity connect and disconnect the client along with its
			// own lifecycle and routes failures to onConnectionFailed; the cast means the host
			// must be a FormSignup, otherwise the exception is logged and apiClient stays null.
			apiClient = new GoogleApiClient.Builder(activity)
					.enableAutoManage((FormSignup) activity, this)
					.addApi(Auth.GOOGLE_SIGN_IN_API,googleOptions)
					.build();
		}
		catch (Exception e) {
			com.zenlara.android.scorepredict.tools.Tools.logThrowable(getActivity(), "FragmentNewUserGoogle.onCreate", e);		
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		View rootView = inflater.inflate(R.layout.fragment_new_user_google, container, false);		
		userNameView = (TextView) rootView.findViewById(R.id.CUserName);
		leagueSpinner = (Spinner) rootView.findViewById(R.id.CLeague);

		return rootView;
	}
	
	@Override
	public void onViewCreated(View v, Bundle savedInstanceState) {
		super.onViewCreated(v, savedInstanceState);
		try {
			// Fills the league spinner from the local data helper; createUserWithGoogle later
			// casts the selected item back to Team.
			ArrayList<Team> teams = com.zenlara.android.scorepredict.tools.DataHelper.getInstance(getActivity()).getLeagues();
			CountryAdapter adapter = new CountryAdapter(getActivity(), R.layout.spinnercountry, teams, R.layout.spinnercountry);
			
			leagueSpinner.setAdapter(adapter);
		    
		    v.findViewById(R.id.sign_in_button).setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// startActivityForResult is called on the fragment rather than the activity,
					// so the result is routed back to this fragment's onActivityResult.
					Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(apiClient);
	                startActivityForResult(signInIntent, signInRequestCode);
				}
			});
		}
		catch (Exception e) {
			com.zenlara.android.scorepredict.tools.Tools.logThrowable(getActivity(), "FragmentNewUserGoogle.onViewCreated", e);
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		try {
			// Detaches the client from the activity's auto-management before disconnecting; any
			// exception is swallowed so destruction carries on.
			apiClient.stopAutoManage(getActivity());
			apiClient.disconnect();
		}
		catch (Exception e) {}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	    super.onActivityResult(requestCode, resultCode, data);

	    // Result returned from launching the Intent from GoogleSignInApi.getSignInIntent(...);
	    if (requestCode == signInRequestCode) {
	        // Only results carrying this fragment's request code are parsed; any other result is
	        // left to the superclass call above.
	        GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
	        handleSignInResult(result);
	    }
    }
	
	private void handleSignInResult(GoogleSignInResult result) {
        Log.d("SP", "handleSignInResult:" + result.isSuccess());
        // A failed or cancelled sign-in is only logged, leaving the form as it was so the user can
        // try again.
        if (result.isSuccess()) {
            GoogleSignInAccount acct = result.getSignInAccount();
            String token = acct.getIdToken();
            createUserWithGoogle(token);
        }
    }
	
	@Override
	public void onConnectionFailed(ConnectionResult result) {
		// Logs the client's error message and numeric error code; nothing is shown to the user.
		com.zenlara.android.scorepredict.tools.Tools.logMessage(getActivity(), "FragmentNewUserGoogle.onConnectionFailed", "Message : " + result.getErrorMessage() + "\r\n" +
				"ErrorCode : " + String.valueOf(result.getErrorCode()));
	}
	
	/**
	 * Reads the form on the calling thread, validates it, then sends the account creation request
	 * on a worker thread. The password is generated locally rather than typed, so the string sent
	 * to the server is the same one saved on success. When validateLogin rejects the input nothing
	 * is sent, and any exception while reading the form is logged.
	 */
	public void createUserWithGoogle(String idToken) {
		try {
			// The team is handed to validateLogin first, and team.id is read only after validation
			// has passed.
			final Team team = (Team) leagueSpinner.getSelectedItem();
			final Activity activity = getActivity();
			final String userName = userNameView.getText().toString().trim();
			final String password = com.zenlara.android.scorepredict.tools.Tools.generateRandomString();
			
			if (com.zenlara.android.scorepredict.tools.Tools.validateLogin(activity, userName, team)) {	
				Thread googleThread = new Thread(new Runnable() {
					public void run() {						
						// Network call made off the UI thread, with three outcomes: an error code
						// shown through showErrorToast, a non-Valid status shown as a dialog, or a
						// Valid status that saves the login.
						LoginResult<LoginResult2> result = com.zenlara.android.scorepredict.tools.WebInterface.createUserWithCredential(activity, userName, idToken, password, team.id);
						if (result.error == com.zenlara.android.scorepredict.tools.ErrorCode.NoError) {						
							LoginStatus loginStatus = result.data.status;
							if (loginStatus != LoginStatus.Valid)
								showLoginError(activity, result.data.success, loginStatus);
							else
								onSuccessfulLogin(activity, result.data.details, password);
						}
						else
							com.zenlara.android.scorepredict.tools.Tools.showErrorToast(activity,  result.error);
					}
				});	
				googleThread.setName("Creating User with Google");
				googleThread.start();	
			}
		}
		catch (Exception e) {
			com.zenlara.android.scorepredict.tools.Tools.logThrowable(getActivity(), "FragmentNewUserGoogle.signup", e);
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
						// The request can finish after the fragment has left, and getResources
						// needs it attached, so a late failure is dropped rather than shown.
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
						com.zenlara.android.scorepredict.tools.Tools.logThrowable(activity, "FragmentNewUserGoogle.FailedLogin2", e);
					}
				}
			});
		}
		catch (Exception e) {
			com.zenlara.android.scorepredict.tools.Tools.logThrowable(getActivity(), "FragmentNewUserGoogle.failedLogin", e);
		}
	}
	
	/**
	 * Runs on the worker thread; stores the server-returned user details with the locally
	 * generated password, then asks FormSignup to close the signup flow. With any other host the
	 * details are still saved but nothing is finished.
	 */
	private void onSuccessfulLogin(Activity activity, UserDetails details, String password) {
		try {
			com.zenlara.android.scorepredict.tools.Tools.saveLoginDetails(activity, details.userId, details.userName, password, details.email, details.league, details.cupRegistered, false);
	    	if (activity instanceof FormSignup)
	    		((FormSignup)activity).finishWithResult();
		}
		catch (Exception e) {
			com.zenlara.android.scorepredict.tools.Tools.logThrowable(activity, "FragmentNewUserGoogle.SuccessfulLogin", e);
		}
	}
}
