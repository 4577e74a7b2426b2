// Stand-in for Google Play services' Node: a device of the data layer network.
package com.google.android.gms.wearable;

public interface Node
{
	String getId();
	String getDisplayName();
}
