// Stand-in for Google Fit's SessionsApi: keeps the inserted sessions in this process.
package com.google.android.gms.fitness;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.fitness.data.Session;
import com.google.android.gms.fitness.request.SessionInsertRequest;

import java.util.ArrayList;
import java.util.List;

public class SessionsApi
{
	private final List<Session> mSessions = new ArrayList<Session>();

	SessionsApi() { }

	/**
	 * Sessions stay in this process's memory, unlike Google Fit, which stores them.
	 */
	public synchronized PendingResult<Status> insertSession(GoogleApiClient client, SessionInsertRequest request)
	{
		mSessions.add(request.getSession());
		return new PendingResult<Status>(new Status(0));
	}
}
