/*
 * Signs an existing user in from a user-name and password form hosted by FormSignup. The button
 * click calls signIn, which reads both fields and runs WebInterface.login on a separate thread. A
 * valid login saves the returned details and asks FormSignup to finish, a rejected login shows an
 * alert dialog on the UI thread chosen by status, and any other error code is passed to
 * Tools.showErrorToast.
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
import android.widget.TextView;

import com.zenlara.android.scorepredict.R;
import com.zenlara.android.scorepredict.activities.FormSignup;
import com.zenlara.android.scorepredict.tools.ErrorCode;
import com.zenlara.android.scorepredict.tools.LoginResult;
import com.zenlara.android.scorepredict.tools.LoginResult2;
import com.zenlara.android.scorepredict.tools.Tools;
import com.zenlara.android.scorepredict.tools.UserDetails;
import com.zenlara.android.scorepredict.tools.WebInterface;

public class ExistingUserFragment extends Fragment {

    /**
     * Set in onCreateView; signIn reads them, so it must not run before the view exists.
     */
    private TextView userNameView;
    private TextView passwordView;
    private Button signInButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_existing_user, container, false);
        userNameView = (TextView) rootView.findViewById(R.id.CUserName);
        passwordView = (TextView) rootView.findViewById(R.id.CPassword);
        signInButton = (Button) rootView.findViewById(R.id.btnSignin);

        return rootView;
    }

    @Override
    public void onViewCreated(View viewFromOnCreateView, Bundle savedInstanceState) {
        super.onViewCreated(viewFromOnCreateView, savedInstanceState);

        // The click signs in only when the host is FormSignup; otherwise it does nothing.
        signInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Activity activity = getActivity();
                if (activity instanceof FormSignup) {
                    ExistingUserFragment.this.signIn();
                }
            }
        });

    }

    public void signIn() {

        final Activity activity = getActivity();

        // Both values are trimmed and read on the calling thread before the worker starts, so the
        // worker never touches the views.
        final String userName = userNameView.getText().toString().trim();
        final String password = passwordView.getText().toString().trim();
        final Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The login call and all result handling run on this worker thread.
                    LoginResult<LoginResult2> loginResult = WebInterface.login(activity, userName, password);
                    if (loginResult.error == ErrorCode.NoError) {
                        if (loginResult.data.status != LoginResult2.LoginStatus.Valid) {
                            // The User could not be logged in.
                            showLoginError(activity, loginResult.data.success,
                                    loginResult.data.status);

                        } else {
                            // onLoginSuccess runs on this worker thread, not on the UI thread.
                            onLoginSuccess(activity, loginResult.data.details, password);
                        }
                    } else {
                        // For any error code other than NoError, loginResult.data is never read.
                        Tools.showErrorToast(activity, loginResult.error);
                    }
                } catch (Exception ex) {
                    Tools.logThrowable(getActivity(), "FragmentExistingUser.signin", ex);
                }
            }
        });
        // Each call starts a new named thread; repeated clicks start separate logins.
        thread.setName("User Login");
        thread.start();
    }

    private void showLoginError(final Activity activity, final boolean success,
                                final LoginResult2.LoginStatus status) {
        // Show a message saying the login failed.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The runnable may run after the fragment has left its activity, and
                    // getResources needs an attached fragment.
                    if (isAdded()) {
                        if (!isDetached()) {
                            AlertDialog dlg = new AlertDialog.Builder(activity)
                                    .create();
                            // The duplicate statuses reuse the user-create-failed title; a status
                            // matching none of these cases shows a dialog with no title or
                            // message.
                            switch (status) {
                                case IncorrectUserName: {
                                    dlg.setTitle(getResources().getString(
                                            R.string.ErrorLoginFailed));
                                    dlg.setMessage(getResources().getString(
                                            R.string.ErrorIncorrectUserName));
                                    break;
                                }
                                case IncorrectPassword: {
                                    dlg.setTitle(getResources().getString(
                                            R.string.ErrorLoginFailed));
                                    dlg.setMessage(getResources().getString(
                                            R.string.ErrorIncorrectPassword));
                                    break;
                                }
                                case DuplicateEmailID: {
                                    dlg.setTitle(getResources().getString(
                                            R.string.ErrorUserCreateFailed));
                                    dlg.setMessage(getResources().getString(
                                            R.string.ErrorDuplicateEmail));
                                    break;
                                }
                                case DuplicateUserName: {
                                    dlg.setTitle(getResources().getString(
                                            R.string.ErrorUserCreateFailed));
                                    dlg.setMessage(getResources().getString(
                                            R.string.ErrorDuplicateUserName));
                                    break;
                                }
                                case GeneralError: {
                                    dlg.setTitle(getResources().getString(
                                            R.string.ErrorGeneralError));
                                    dlg.setMessage(getResources().getString(
                                            R.string.ErrorGeneralUserCreate));
                                    break;
                                }
                            }
                            dlg.show();
                        }
                    }
                } catch (Exception ex) {
                    Tools.logThrowable(activity, "FragmentExistingUser.FailedLogin2", ex);
                }
            }
        });
    }

    private void onLoginSuccess(Activity activity, UserDetails userDetails, String password ){
        try{

            // Next, save the login details...
            Tools.saveLoginDetails(activity, userDetails.userId, userDetails.userName, password,
                    userDetails.email, userDetails.league, userDetails.cupRegistered, false);

            // Only a FormSignup host is finished; a failure in saving or finishing is logged.
            if(activity instanceof FormSignup) {
                ((FormSignup) activity).finishWithResult();
            }

        }catch(Exception ex){
            Tools.logThrowable(activity,
                    "FragmentExistingUser - SuccessfulLogin", ex);
        }

    }

}
