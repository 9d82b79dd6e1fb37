// Stand-in for Google Play services' signed-in account: only the ID token the app reads.
package com.google.android.gms.auth.api.signin;

public class GoogleSignInAccount
{
	private final String idToken;

	GoogleSignInAccount(String idToken)
	{
		this.idToken = idToken;
	}

	public String getIdToken()
	{
		return idToken;
	}
}
