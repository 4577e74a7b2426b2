// Stand-in for Google Fit's SessionInsertRequest: a finished session to insert.
package com.google.android.gms.fitness.request;

import com.google.android.gms.fitness.data.Session;

import java.util.concurrent.TimeUnit;

public final class SessionInsertRequest
{
	private final Session mSession;

	private SessionInsertRequest(Session session)
	{
		mSession = session;
	}

	public Session getSession()
	{
		return mSession;
	}

	/**
	 * Only the session is set here; Google Fit's builder can also add data sets.
	 */
	public static final class Builder
	{
		private Session mSession;

		public Builder setSession(Session session)
		{
			mSession = session;
			return this;
		}

		public SessionInsertRequest build()
		{
			if (mSession == null)
			{
				throw new IllegalStateException("Must specify a valid session.");
			}
			if (mSession.getEndTime(TimeUnit.MILLISECONDS) <= 0)
			{
				throw new IllegalStateException("Must specify a valid end time, cannot insert a continuing session.");
			}
			return new SessionInsertRequest(mSession);
		}
	}
}
