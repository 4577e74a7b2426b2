// Stand-in for Google Fit's Session: a named span of activity. A session must have a start time,
// and an end time (if given) later than the start.
package com.google.android.gms.fitness.data;

import java.util.concurrent.TimeUnit;

/**
 * Only the end time can be read back here; Google Fit's Session also gives its name, identifier,
 * description, activity and start time.
 */
public final class Session
{
	private final String mName;
	private final String mIdentifier;
	private final String mDescription;
	private final String mActivity;
	private final long mStartMillis;
	private final long mEndMillis;

	private Session(Builder builder)
	{
		mName = builder.mName;
		mIdentifier = builder.mIdentifier;
		mDescription = builder.mDescription;
		mActivity = builder.mActivity;
		mStartMillis = builder.mStartMillis;
		mEndMillis = builder.mEndMillis;
	}

	public long getEndTime(TimeUnit timeUnit)
	{
		return timeUnit.convert(mEndMillis, TimeUnit.MILLISECONDS);
	}

	@Override
	public String toString()
	{
		return "Session{name=" + mName + ", id=" + mIdentifier + ", description=" + mDescription
				+ ", activity=" + mActivity + ", start=" + mStartMillis + ", end=" + mEndMillis + "}";
	}

	public static final class Builder
	{
		private String mName;
		private String mIdentifier;
		private String mDescription;
		private String mActivity;
		private long mStartMillis;
		private long mEndMillis;

		public Builder setName(String name)
		{
			mName = name;
			return this;
		}

		public Builder setIdentifier(String identifier)
		{
			mIdentifier = identifier;
			return this;
		}

		public Builder setDescription(String description)
		{
			mDescription = description;
			return this;
		}

		public Builder setActivity(String activity)
		{
			mActivity = activity;
			return this;
		}

		public Builder setStartTime(long time, TimeUnit timeUnit)
		{
			mStartMillis = timeUnit.toMillis(time);
			return this;
		}

		public Builder setEndTime(long time, TimeUnit timeUnit)
		{
			mEndMillis = timeUnit.toMillis(time);
			return this;
		}

		public Session build()
		{
			if (mStartMillis <= 0)
			{
				throw new IllegalStateException("Start time should be specified.");
			}
			if (mEndMillis != 0 && mEndMillis <= mStartMillis)
			{
				throw new IllegalStateException("End time should be later than start time.");
			}
			return new Session(this);
		}
	}
}
