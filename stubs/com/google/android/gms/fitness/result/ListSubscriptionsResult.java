// Stand-in for Google Fit's ListSubscriptionsResult: the current recording subscriptions.
package com.google.android.gms.fitness.result;

import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.fitness.data.Subscription;

import java.util.List;

public final class ListSubscriptionsResult implements Result
{
	private final List<Subscription> mSubscriptions;

	public ListSubscriptionsResult(List<Subscription> subscriptions)
	{
		mSubscriptions = subscriptions;
	}

	@Override
	public Status getStatus()
	{
		// Always gives status code 0, success, unlike Google Fit's result.
		return new Status(0);
	}

	public List<Subscription> getSubscriptions()
	{
		return mSubscriptions;
	}
}
