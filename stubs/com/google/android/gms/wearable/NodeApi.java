// Stand-in for Google Play services' NodeApi: phone and watch run in one process here, so the
// network is one local node with a fixed id.
package com.google.android.gms.wearable;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

public class NodeApi
{
	static final String LOCAL_NODE_ID = "local-node";

	public interface GetLocalNodeResult extends Result
	{
		Node getNode();
	}

	private static final Node LOCAL_NODE = new Node()
	{
		@Override
		public String getId()
		{
			return LOCAL_NODE_ID;
		}

		@Override
		public String getDisplayName()
		{
			return "Local node";
		}
	};

	NodeApi() { }

	public PendingResult<GetLocalNodeResult> getLocalNode(GoogleApiClient client)
	{
		return new PendingResult<GetLocalNodeResult>(new GetLocalNodeResult()
		{
			@Override
			public Node getNode()
			{
				return LOCAL_NODE;
			}

			@Override
			public Status getStatus()
			{
				return new Status(0);
			}
		});
	}
}
