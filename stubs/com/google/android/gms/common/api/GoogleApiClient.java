// Stand-in for Google Play services' GoogleApiClient: connecting always succeeds (the stand-in
// services live in this process); onConnected comes through the main looper.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class GoogleApiClient
{
	public interface ConnectionCallbacks
	{
		void onConnected(Bundle connectionHint);
		void onConnectionSuspended(int cause);
	}

	public interface OnConnectionFailedListener
	{
		void onConnectionFailed(ConnectionResult result);
	}

	public static final class Builder
	{
		private final Context mContext;
		private final Set<Api> mApis = new HashSet<Api>();
		private final List<ConnectionCallbacks> mCallbacks = new ArrayList<ConnectionCallbacks>();

		public Builder(Context context)
		{
			mContext = context;
		}

		public Builder addApi(Api api)
		{
			mApis.add(api);
			return this;
		}

		public Builder addConnectionCallbacks(ConnectionCallbacks callbacks)
		{
			mCallbacks.add(callbacks);
			return this;
		}

		// Connecting never fails here, so the listener is never called.
		public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener)
		{
			return this;
		}

		// One user in this process: the account choice changes nothing.
		public Builder setAccountName(String accountName)
		{
			return this;
		}

		public Builder useDefaultAccount()
		{
			return this;
		}

		public GoogleApiClient build()
		{
			// Built even with no API added; the library's build() throws IllegalArgumentException
			// until addApi() has been called at least once.
			return new GoogleApiClient(mContext, mApis, mCallbacks);
		}
	}

	private final Context mContext;
	private final Set<Api> mApis;
	private final List<ConnectionCallbacks> mCallbacks;
	private volatile boolean mConnecting;
	private volatile boolean mConnected;

	private GoogleApiClient(Context context, Set<Api> apis, List<ConnectionCallbacks> callbacks)
	{
		mContext = context;
		mApis = new HashSet<Api>(apis);
		mCallbacks = new ArrayList<ConnectionCallbacks>(callbacks);
	}

	public Context getContext()
	{
		return mContext;
	}

	public void connect()
	{
		if (mConnected || mConnecting)
		{
			return;
		}
		mConnecting = true;
		new Handler(Looper.getMainLooper()).post(new Runnable()
		{
			@Override
			public void run()
			{
				// A disconnect() before this runs cancels the connect.
				if (!mConnecting)
				{
					return;
				}
				mConnecting = false;
				mConnected = true;
				for (ConnectionCallbacks callbacks : mCallbacks)
				{
					callbacks.onConnected(null);
				}
			}
		});
	}

	/**
	 * Returns at once on any thread; the library's blockingConnect() waits for the connection and
	 * throws IllegalStateException when called on the main thread.
	 */
	public ConnectionResult blockingConnect()
	{
		mConnecting = false;
		mConnected = true;
		return new ConnectionResult(ConnectionResult.SUCCESS);
	}

	public void disconnect()
	{
		mConnecting = false;
		mConnected = false;
	}

	public boolean isConnected()
	{
		return mConnected;
	}

	public boolean isConnecting()
	{
		return mConnecting;
	}

	public ConnectionResult getConnectionResult(Api api)
	{
		if (!mApis.contains(api))
		{
			throw new IllegalArgumentException("GoogleApiClient was not built with " + api);
		}
		if (!mConnected)
		{
			throw new IllegalStateException("GoogleApiClient is not connected");
		}
		return new ConnectionResult(ConnectionResult.SUCCESS);
	}
}
