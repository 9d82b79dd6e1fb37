// Stand-in for Google Play services' sign-in API (not available here): only the members the app calls.
// getSignInIntent gives an Intent that nothing on this machine answers; the Intent handed back to
// onActivityResult carries the outcome (see GoogleSignInResult).
package com.google.android.gms.auth.api;

import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.api.GoogleApiClient;

public final class Auth
{
	public static final Object GOOGLE_SIGN_IN_API = new Object();
	public static final SignInApi GoogleSignInApi = new SignInApi();

	public static final class SignInApi
	{
		public Intent getSignInIntent(GoogleApiClient client)
		{
			return new Intent("com.google.android.gms.auth.GOOGLE_SIGN_IN");
		}

		public GoogleSignInResult getSignInResultFromIntent(Intent data)
		{
			return new GoogleSignInResult(data == null ? null : data.getStringExtra("idToken"));
		}
	}
}
