// Stand-in for Google Play services' API client: there is no service to connect to, so it never
// fails and never calls its listener.
package com.google.android.gms.common.api;

import android.content.Context;
import android.support.v4.app.FragmentActivity;

import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.ConnectionResult;

public class GoogleApiClient
{
	public void stopAutoManage(FragmentActivity activity)
	{
	}

	public void disconnect()
	{
	}

	public interface OnConnectionFailedListener
	{
		void onConnectionFailed(ConnectionResult result);
	}

	public static class Builder
	{
		public Builder(Context context)
		{
		}

		public Builder enableAutoManage(FragmentActivity activity, OnConnectionFailedListener listener)
		{
			return this;
		}

		public Builder addApi(Object api, GoogleSignInOptions options)
		{
			return this;
		}

		public GoogleApiClient build()
		{
			return new GoogleApiClient();
		}
	}
}
