/*
 * Lets a user who already has an account sign in with a Google account instead of the standard
 * form. onCreate builds a GoogleApiClient that is auto-managed by the hosting FormSignup, and the
 * sign-in button starts the Google sign-in activity. onActivityResult passes the returned result
 * through handleSignInResult to loginWithGoogle, which sends the ID token to the server on a
 * worker thread. On an invalid status it shows an error dialog through the UI thread; on a valid
 * one it saves the returned login details and asks FormSignup to finish. The no button hands over
 * to FormSignup's standard existing-user step, and onDestroy releases the client.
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
import android.widget.Button;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.zenlara.android.scorepredict.R;
import com.zenlara.android.scorepredict.activities.FormSignup;
import com.zenlara.android.scorepredict.tools.ErrorCode;
import com.zenlara.android.scorepredict.tools.LoginResult;
import com.zenlara.android.scorepredict.tools.LoginResult2;
import com.zenlara.android.scorepredict.tools.Tools;
import com.zenlara.android.scorepredict.tools.UserDetails;
import com.zenlara.android.scorepredict.tools.WebInterface;

/**
 * Also acts as the client's connection-failure listener, registered in onCreate through
 * enableAutoManage.
 */
public class ExistingUserChooseFragment extends Fragment implements GoogleApiClient.OnConnectionFailedListener {

    private Button noButton;
    private GoogleApiClient googleApiClient;
    /**
     * Tags the sign-in activity launch; onActivityResult acts only on results carrying this same
     * value, so other results reaching the fragment go no further than the super call.
     */
    private int signInRequestCode = 383;

    public ExistingUserChooseFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Requesting the ID token with the server client id makes a successful sign-in return an
        // account carrying a token that loginWithGoogle can send to the server.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(getString(R.string.server_client_id))
                .build();

        FragmentActivity activity = this.getActivity();

        // The cast requires the host to be a FormSignup, otherwise creation throws a
        // ClassCastException; auto-management ties the connection to that activity's lifecycle and
        // routes unresolved connection failures to onConnectionFailed.
        googleApiClient = new GoogleApiClient.Builder(activity)
                .enableAutoManage((FormSignup)activity, this)
                .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                .build();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_existing_user_choose, container, false);
        noButton = (Button)rootView.findViewById(R.id.btnNo);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        view.findViewById(R.id.sign_in_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(googleApiClient);
                startActivityForResult(signInIntent, signInRequestCode);
            }
        });

        noButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The check lets the fragment sit in another host without crashing; there the
                // button does nothing.
                if (getActivity() instanceof FormSignup) {
                    ((FormSignup)getActivity()).moveToExistingUserStandard();
                }
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == signInRequestCode) {
            // Only a successful result goes on to the server login; a failed or cancelled sign-in
            // is just logged in handleSignInResult.
            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
            handleSignInResult(result);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            // stopAutoManage detaches the client from the activity's lifecycle handling before
            // disconnect closes the connection; any exception from either is ignored so
            // destruction continues.
            googleApiClient.stopAutoManage(this.getActivity());
            googleApiClient.disconnect();
        } catch (Exception e) {

        }
    }

    private void handleSignInResult(GoogleSignInResult result) {
        Log.d("SP", "handleSignInResult:" + result.isSuccess());
        if (result.isSuccess()) {
            GoogleSignInAccount acct = result.getSignInAccount();
            loginWithGoogle(acct.getIdToken());
        }
    }

    public void loginWithGoogle(final String idToken) {
        // The activity is captured on the calling thread so the worker keeps one reference even if
        // the fragment later detaches and getActivity starts returning null.
        final Activity activity = this.getActivity();
        Tools.generateRandomString();

        Thread thread = new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                try {
                    // The network call runs off the UI thread; any exception from it or from
                    // handling its result is logged rather than escaping the thread.
                    LoginResult<LoginResult2> r = WebInterface.loginWithCredential(activity, idToken);
                    // An error code means the request itself failed and is shown as a toast; even
                    // with NoError the returned status still decides whether the login counts.
                    if (r.error == ErrorCode.NoError) {
                        // r.data is cast to LoginResult2 only after a NoError code.
                        if (r.data.status != LoginResult2.LoginStatus.Valid) {
                            showLoginError(activity, r.data.success, r.data.status);
                        } else {
                            // Runs on the worker thread; the password saved is the one in the
                            // server's returned details.
                            onLoginSuccess(activity, r.data.details, r.data.details.password);
                        }
                    } else {
                        Tools.showErrorToast(activity, r.error);
                    }
                } catch (Exception ex) {
                    Tools.logThrowable(activity, "FragmentExistingUserChoose.login",ex);
                }
            }

        });
        thread.setName("Creating User with Google");
        thread.start();
    }

    private void showLoginError(final Activity activity, boolean success, final LoginResult2.LoginStatus status) {
        try {
            // The dialog has to be built on the UI thread, because this is called from the worker
            // thread in loginWithGoogle.
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    try {
                        // By the time the runnable runs, the fragment may have left its activity,
                        // and getResources needs it attached, so the dialog is skipped then.
                        if (ExistingUserChooseFragment.this.isAdded() && !ExistingUserChooseFragment.this.isDetached()) {
                            AlertDialog dialog = new AlertDialog.Builder(activity).create();
                            // Login failures and account-creation failures get different titles:
                            // the incorrect-name and incorrect-password statuses use
                            // ErrorLoginFailed, and the two duplicate statuses use
                            // ErrorUserCreateFailed.
                            switch (status) {
                                case IncorrectUserName:
                                    dialog.setTitle(getResources().getString(R.string.ErrorLoginFailed));
                                    dialog.setMessage(getResources().getString(R.string.ErrorIncorrectUserName));
                                    break;
                                case IncorrectPassword:
                                    dialog.setTitle(getResources().getString(R.string.ErrorLoginFailed));
                                    dialog.setMessage(getResources().getString(R.string.ErrorIncorrectPassword));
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
                    } catch (Exception ex) {
                        Tools.logThrowable(activity, "FragmentExistingUserChoose.FailedLogin2", ex);
                    }
                }
            });
        } catch (Exception e) {
            Tools.logThrowable(getActivity(), "FragmentExistingUserChoose.failedLogin",e);
        }
    }

    private void onLoginSuccess(final Activity activity, UserDetails details, String password)
    {
        try {
            // Saving runs before finishWithResult, so if saving throws, the activity is not
            // finished and the exception is logged.
            Tools.saveLoginDetails(activity, details.userId, details.userName, password, details.email, details.league, details.cupRegistered, false);
            if (activity instanceof FormSignup) {
                ((FormSignup) activity).finishWithResult();
            }
        } catch (Exception e)
        {
            Tools.logThrowable(activity, "FragmentExistingUserChoose - SuccessfulLogin", e);
        }
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        // The message and the numeric code go into one log entry, separated by a CRLF.
        String errorDetails = "Message : " + connectionResult.getErrorMessage() + "\r\nErrorCode : " + String.valueOf(connectionResult.getErrorCode());
        Tools.logMessage(this.getActivity(),"FragmentExistingUserChoose.onConnectionFailed" ,errorDetails);
    }
}
