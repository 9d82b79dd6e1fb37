/*
 * Sets up a Google sign-in client that asks for an ID token, starts the sign-in screen when the
 * button is pressed, and sends the returned token to the server on a worker thread. The client is
 * built in onCreate, used by the button and by onActivityResult, and released in onDestroy.
 * enableAutoManage ties the client's connection to the host activity, so onDestroy stops that
 * management and then disconnects. Connection failures are only logged.
 */
package com.zenlara.android.scorepredict.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.zenlara.android.scorepredict.R;
import com.zenlara.android.scorepredict.tools.ErrorCode;
import com.zenlara.android.scorepredict.tools.LoginResult;
import com.zenlara.android.scorepredict.tools.Tools;
import com.zenlara.android.scorepredict.tools.WebInterface;

/**
 * Links the registered account to a Google sign-in, so that the Google credential signs the same
 * user in later. The host is FormLinkGoogleSignin, which ends with RESULT_OK once linked.
 */
public class GoogleSignInFragment extends Fragment implements GoogleApiClient.OnConnectionFailedListener {

    private GoogleApiClient googleApiClient;
    /**
     * Any value works as long as onActivityResult checks this same field.
     */
    private int signInRequestCode = 383;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // requestIdToken makes a successful sign-in return an ID token issued for the server's
        // client id, which linkAccount then sends on.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(getString(R.string.server_client_id))
                .build();

        googleApiClient = new GoogleApiClient.Builder(getActivity())
                .enableAutoManage(getActivity(), this)
                .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                .build();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_google_signin, container, false);
        rootView.findViewById(R.id.sign_in_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The sign-in screen's result comes back to this fragment's onActivityResult
                // because the fragment starts it.
                startActivityForResult(Auth.GoogleSignInApi.getSignInIntent(googleApiClient), signInRequestCode);
            }
        });
        return rootView;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == signInRequestCode) {
            // The result is read from the returned intent even when the user backed out, and then
            // isSuccess is false.
            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
            // A cancelled or failed sign-in leaves the user on this screen.
            if (result.isSuccess())
                linkAccount(result.getSignInAccount().getIdToken());
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        googleApiClient.stopAutoManage(getActivity());
        googleApiClient.disconnect();
    }

    private void linkAccount(final String idToken) {
        // The activity is captured on the UI thread, because getActivity returns null once the
        // fragment is detached while the worker may still be running.
        final Activity activity = getActivity();
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                LoginResult<Boolean> r = WebInterface.linkAccount(activity, idToken);
                if (r.error != ErrorCode.NoError) {
                    Tools.showErrorToast(activity, r.error);
                } else if (!r.data) {
                    Tools.showErrorToast(activity, ErrorCode.GeneralError);
                } else {
                    // RESULT_OK tells the host activity's caller that linking succeeded; finish
                    // closes it together with this fragment.
                    activity.setResult(Activity.RESULT_OK);
                    activity.finish();
                }
            }
        });
        thread.setName("Linking Google sign-in");
        thread.start();
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        // The log entry holds the connection result's message and its numeric error code.
        Tools.logMessage(getActivity(), "GoogleSignInFragment.onConnectionFailed", "Message : " + connectionResult.getErrorMessage()
                + "\r\nErrorCode : " + String.valueOf(connectionResult.getErrorCode()));
    }
}
