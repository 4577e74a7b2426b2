// Stand-in for Google Fit's Fitness: the Fit entry points, backed by an in-process store.
package com.google.android.gms.fitness;

import com.google.android.gms.common.api.Api;

public final class Fitness
{
	private Fitness() { }

	public static final Api SESSIONS_API = new Api("Fitness.SESSIONS_API");
	public static final Api RECORDING_API = new Api("Fitness.RECORDING_API");
	public static final Api HISTORY_API = new Api("Fitness.HISTORY_API");
	public static final SessionsApi SessionsApi = new SessionsApi();
	public static final RecordingApi RecordingApi = new RecordingApi();
	public static final HistoryApi HistoryApi = new HistoryApi();
}
