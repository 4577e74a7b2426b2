/*
 * Keeps a game's location fixes in a set ordered by fix time and converts them to and from lists
 * of DataMaps for transfer. Because ordering comes only from the timestamp, two fixes with the
 * same time count as one for the TreeSet, and the later add is dropped. sToDataMap and
 * sDataMapToLocation form a matched pair: optional altitude, speed and bearing are written as -1.0
 * when absent and restored only when the stored value is not -1.0.
 */
package com.quavoza.refwatch.common;

import android.location.Location;
import android.util.Log;

import com.google.android.gms.wearable.DataMap;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.TreeSet;

public class SortedLocationList extends TreeSet<Location> {
    public static final  double LOCATION_ELEMENT_NOT_PRESENT = -1.0;
    public static final  int    LOCATION_DATA_MAP_BATCH_SIZE = 100;
    private static final String TAG = SortedLocationList.class.toString();

    ///////////////////////////////////////////////////////////////////////////
    // Public Methods
    ///////////////////////////////////////////////////////////////////////////
    public SortedLocationList() {
        // Orders fixes by Location.getTime(), so first() is the oldest fix and last() is the
        // newest.
        super(new Comparator<Location>() {
            @Override
            public int compare(Location lhs, Location rhs) {
                return Long.compare(lhs.getTime(), rhs.getTime());
            }
        });
    }

    /**
     * Keeps only the newest fix; for example, a list of 250 fixes ends with 1. An empty list is
     * left unchanged.
     */
    public void trimToLastPoint() {
        int origSize = size();

        // Nothing to do if no data
        if(origSize>0) {
            // Retrieve just the last element
            Location lastLoc = last();

            // Empty the list
            clear();

            // Add the last element back in
            add(lastLoc);
        }

        // For debugging
        Log.d(TAG, String.format("Original location list size=%d; after trim size=%d",
                origSize, size()));
    }

    ///////////////////////////////////////////////////////////////////////////
    // DataMap Methods
    ///////////////////////////////////////////////////////////////////////////
    public ArrayList<DataMap> toArrayListOfDataMaps() {
        // Iterates in ascending time order, so the output list is oldest first.
        ArrayList<DataMap> locHist = new ArrayList<DataMap>(this.size());
        for (Location loc : this) {
            locHist.add(sToDataMap(loc));
        }
        return locHist;
    }

    /**
     * Altitude, speed and bearing fall back to -1.0 when the Location lacks them. Accuracy is
     * written either way.
     */
    public static DataMap sToDataMap(Location inLoc) {
        DataMap dataMap = new DataMap();

        dataMap.putLong("KEY_LOCATION_TIMESTAMP", inLoc.getTime());
        dataMap.putDouble("KEY_LOCATION_LATITUDE", inLoc.getLatitude());
        dataMap.putDouble("KEY_LOCATION_LONGITUDE", inLoc.getLongitude());
        dataMap.putDouble("KEY_LOCATION_ALTITUDE",
                (inLoc.hasAltitude()) ? inLoc.getAltitude() : LOCATION_ELEMENT_NOT_PRESENT);
        dataMap.putFloat("KEY_LOCATION_SPEED",
                (inLoc.hasSpeed()) ? inLoc.getSpeed() : (float) LOCATION_ELEMENT_NOT_PRESENT);
        dataMap.putFloat("KEY_LOCATION_BEARING",
                (inLoc.hasBearing()) ? inLoc.getBearing() : (float) LOCATION_ELEMENT_NOT_PRESENT);
        dataMap.putFloat("KEY_LOCATION_ACCURACY", inLoc.getAccuracy());

        return dataMap;
    }

    /**
     * A null input gives null, not an empty list. Entries with equal timestamps collapse into one
     * fix.
     */
    public static SortedLocationList sFromArrayListOfDataMaps(ArrayList<DataMap> locDataMaps) {
        SortedLocationList locHist = null;
        if(locDataMaps!=null) {
            locHist = new SortedLocationList();
            Log.v(TAG, "Recovered Location History size="+locDataMaps.size());
            for(DataMap locDM : locDataMaps) {
                Location loc = sDataMapToLocation(locDM);
                locHist.add(loc);
            }
        }

        return locHist;
    }

    /**
     * Optional fields are set only when the stored value differs from -1.0, so an absent field
     * leaves the matching has-check false. A missing timestamp reads as 0.
     */
    public static Location sDataMapToLocation(DataMap locDM) {
        Location loc = new Location("From Location History");
        loc.setTime(locDM.getLong("KEY_LOCATION_TIMESTAMP"));
        loc.setLatitude(locDM.getDouble("KEY_LOCATION_LATITUDE"));
        loc.setLongitude(locDM.getDouble("KEY_LOCATION_LONGITUDE"));
        if(locDM.getDouble("KEY_LOCATION_ALTITUDE", LOCATION_ELEMENT_NOT_PRESENT)!=
                LOCATION_ELEMENT_NOT_PRESENT) {
            loc.setAltitude(locDM.getDouble("KEY_LOCATION_ALTITUDE"));
        }
        if(locDM.getFloat("KEY_LOCATION_SPEED", (float) LOCATION_ELEMENT_NOT_PRESENT) !=
                (float) LOCATION_ELEMENT_NOT_PRESENT) {
            loc.setSpeed(locDM.getFloat("KEY_LOCATION_SPEED"));
        }
        if(locDM.getFloat("KEY_LOCATION_BEARING", (float) LOCATION_ELEMENT_NOT_PRESENT) !=
                (float) LOCATION_ELEMENT_NOT_PRESENT) {
            loc.setBearing(locDM.getFloat("KEY_LOCATION_BEARING"));
        }
        loc.setAccuracy(locDM.getFloat("KEY_LOCATION_ACCURACY"));

        return loc;
    }
}
