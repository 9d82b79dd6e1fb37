// Stand-in for Google Play services' sign-in result: a sign-in succeeded when the Intent handed back
// to onActivityResult carries an "idToken" extra, the credential the app sends to its web service.
package com.google.android.gms.auth.api.signin;

public class GoogleSignInResult
{
	private final GoogleSignInAccount account;

	public GoogleSignInResult(String idToken)
	{
		account = idToken == null ? null : new GoogleSignInAccount(idToken);
	}

	public boolean isSuccess()
	{
		return account != null;
	}

	public GoogleSignInAccount getSignInAccount()
	{
		return account;
	}
}
