// Stand-in for Google Play services' PendingResult: the stand-in services do their work when
// called, so the result is known at once; callbacks get it later through the main looper, await()
// returns it directly.
package com.google.android.gms.common.api;

import android.os.Handler;
import android.os.Looper;

public class PendingResult<R extends Result>
{
	private final R mResult;

	public PendingResult(R result)
	{
		mResult = result;
	}

	public R await()
	{
		return mResult;
	}

	public void setResultCallback(final ResultCallback<? super R> callback)
	{
		new Handler(Looper.getMainLooper()).post(new Runnable()
		{
			@Override
			public void run()
			{
				callback.onResult(mResult);
			}
		});
	}
}
