/*
 * Records one period of a game: its actual start and end, battery at both ends, calories, steps,
 * distance, time spent in three speed bands, and location counts. The fields move to and from a
 * DataMap through paired buildDataMap and buildFromDataMap methods, which use the same keys.
 * During recording, addMillisAtSpeed adds time into the walking, running or sprinting band.
 * getIsMapAvailable combines the owning game's data-map version with the two location counts to
 * decide where a map's points can come from.
 */
package com.quavoza.refwatch.common;

import com.google.android.gms.wearable.DataMap;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

public class Period {
    /**
     * The possible results of getIsMapAvailable.
     */
    public enum MapAvailable {
        NOT_AVAILABLE,
        LOCATIONS_IN_GAMESDB,
        LOCATIONS_IN_FIT,
        RECEIVING_LOCATIONS_IN_FIT,
        NEED_TO_CHECK_FIT,
    }
    public static final int WALKING_INDEX = 0;
    public static final int RUNNING_INDEX = 1;
    public static final int SPRINTING_INDEX = 2;

    /**
     * Sentinel for numLocationsInFit meaning the count has not been looked up yet.
     */
    public static final int NEED_TO_CHECK = -1;

    ///////////////////////////////////////////////////////////////////////////
    // Public Methods
    ///////////////////////////////////////////////////////////////////////////
    Period() {
    }

    public Period(int num, long startTime, long endTime, float startBattery,
                  float endBattery, String googleAccount, int numLocations, int numLocationsInFit,
                  int calories, int steps, int dist, long walkTime, long runTime, long sprintTime) {
        periodNum = num;
        actualStartMillis = startTime;
        actualEndMillis = endTime;
        startBatteryPct = startBattery;
        endBatteryPct = endBattery;
        googleAccountName = googleAccount;
        this.numLocations = numLocations;
        this.numLocationsInFit = numLocationsInFit;
        this.calories = calories;
        this.steps = steps;
        this.distance = dist;
        setMillisAtSpeed(walkTime, runTime, sprintTime);
    }

    /**
     * Starts a period that is still open: the end time is 0 and the Fit location count is left as
     * NEED_TO_CHECK.
     */
    Period(int num, long startTime, String googleAccount, int numLocations) {
        periodNum = num;
        actualStartMillis = startTime;
        actualEndMillis = 0;
        googleAccountName = googleAccount;
        this.numLocations = numLocations;
        numLocationsInFit = NEED_TO_CHECK; // Not available yet
    }

    public void setCalories(int calories) {
        this.calories = calories;
    }
    public void setSteps(int steps) {
        this.steps = steps;
    }
    public void setDistance(float dist) {
        this.distance = dist;
    }

    /**
     * Uses strictly-greater thresholds, so a speed exactly at the walking maximum counts as
     * walking, and one exactly at the running maximum counts as running.
     */
    public void addMillisAtSpeed(float speed, long millis) {
        int speedIndex;
        // Speed thresholds in m/s
        if(speed> RefWatchSettings.MAX_RUNNING_SPEED_MPERS) {
            speedIndex = SPRINTING_INDEX;
        } else if(speed> RefWatchSettings.MAX_WALKING_SPEED_MPERS) {
            speedIndex = RUNNING_INDEX;
        } else {
            speedIndex = WALKING_INDEX;
        }
        millisAtSpeed[speedIndex] += millis;
    }

    public void zeroMillisAtSpeed() {
        setMillisAtSpeed(0L, 0L, 0L);
    }

    private void setMillisAtSpeed(long walk, long run, long sprint) {
        millisAtSpeed[WALKING_INDEX] = walk;
        millisAtSpeed[RUNNING_INDEX] = run;
        millisAtSpeed[SPRINTING_INDEX] = sprint;
    }
    public void setActualStartMillis(long millis) { actualStartMillis = millis; }
    public void setActualEndMillis(long millis)   { actualEndMillis = millis; }

    public void setStartBatteryPct(float pct) { startBatteryPct = pct; }
    public void setEndBatteryPct(float pct)   { endBatteryPct = pct; }

    public void setNumLocations(int num) { numLocations = num; }
    public void setNumLocationsInFit(int num) { numLocationsInFit = num;}

    ///////////////////////////////////////////////////////////////////////////
    // Public Get Methods
    ///////////////////////////////////////////////////////////////////////////
    public int getPeriodNum() {
        return periodNum;
    }
    public long getActualStartMillis() {
        return actualStartMillis;
    }
    public long getActualEndMillis() { return actualEndMillis; }
    public float getStartBatteryPct() {
        return startBatteryPct;
    }
    public float getEndBatteryPct() {
        return endBatteryPct;
    }
    public int getCalories() { return calories; }
    public int getSteps() { return steps; }
    public float getDistance() { return distance; }
    /**
     * Converts the stored milliseconds to minutes; for example, 90000 ms gives 1.5. An index of 3
     * or more returns -1.
     */
    public float getMinutesAtSpeed(int which) {
        return (which < millisAtSpeed.length) ?
                ((float) millisAtSpeed[which]) / TimeUnit.MINUTES.toMillis(1) : -1.0f;}
    public long getMillisAtSpeed(int which) {
        return (which < millisAtSpeed.length) ?
                millisAtSpeed[which] : -1;}
    public String getGoogleFitAccountName() { return googleAccountName; }
    public int getNumLocations() { return numLocations; }
    public int getNumLocationsInFit() { return numLocationsInFit; }

    /**
     * Checks run in this order. From DATA_MAP_VERSION_4601 on, only numLocations counts. For older
     * games, a positive Fit count wins, then a positive local count, then an unchecked Fit count.
     * For example, an older game with numLocationsInFit -1 and numLocations 0 gives
     * NEED_TO_CHECK_FIT.
     */
    public MapAvailable getIsMapAvailable(Game game) {
        MapAvailable ret = MapAvailable.NOT_AVAILABLE;
        if(game.getDataMapVersion()>= RefWatchSettings.DATA_MAP_VERSION_4601) {
            if(numLocations > 0)
                ret = MapAvailable.LOCATIONS_IN_GAMESDB;
        } else if(numLocationsInFit >0) {
            ret = MapAvailable.LOCATIONS_IN_FIT;
        } else if(numLocations >0 ) {
            ret = MapAvailable.RECEIVING_LOCATIONS_IN_FIT;
        } else if (numLocationsInFit == NEED_TO_CHECK) {
            ret = MapAvailable.NEED_TO_CHECK_FIT;
        }
        return ret; }

    ///////////////////////////////////////////////////////////////////////////
    // DataMap Methods
    ///////////////////////////////////////////////////////////////////////////
    final DataMap buildDataMap() {
        DataMap dataMap = new DataMap();

        dataMap.putInt("KEY_PERIOD_NUMBER", periodNum);
        dataMap.putLong("KEY_PERIOD_START_TIME", actualStartMillis);
        dataMap.putLong("KEY_PERIOD_END_TIME", actualEndMillis);
        dataMap.putString("KEY_PERIOD_ACCOUNT", googleAccountName);
        dataMap.putFloat("KEY_PERIOD_START_BATTERY_PCT", startBatteryPct);
        dataMap.putFloat("KEY_PERIOD_END_BATTERY_PCT", endBatteryPct);
        dataMap.putInt("KEY_PERIOD_CALORIES", calories);
        dataMap.putInt("KEY_PERIOD_STEPS", steps);
        dataMap.putFloat("KEY_DISTANCE", distance);
        dataMap.putLongArray("KEY_MILLIS_AT_SPEED", millisAtSpeed);
        dataMap.putInt("KEY_PERIOD_NUM_LOCATIONS", numLocations);
        dataMap.putInt("KEY_PERIOD_NUM_LOCATIONS_IN_FIT", numLocationsInFit);

        return dataMap;
    }

    /**
     * Keys missing from the map take fallbacks: battery becomes 100, counts and distance become 0,
     * the speed bands become three zeros, and the Fit count becomes NEED_TO_CHECK. The period
     * number and numLocations read as 0 through getInt's default, and the account may come back
     * null.
     */
    final void buildFromDataMap(DataMap inDataMap) {
        // This is where Sanitization of the data happens:
        periodNum = inDataMap.getInt("KEY_PERIOD_NUMBER");
        actualStartMillis = inDataMap.getLong("KEY_PERIOD_START_TIME", 0L);
        actualEndMillis = inDataMap.getLong("KEY_PERIOD_END_TIME", 0L);
        googleAccountName = inDataMap.getString("KEY_PERIOD_ACCOUNT");
        startBatteryPct = inDataMap.getFloat("KEY_PERIOD_START_BATTERY_PCT",
                100.0f);
        endBatteryPct = inDataMap.getFloat("KEY_PERIOD_END_BATTERY_PCT",
                100.0f);
        calories = inDataMap.getInt("KEY_PERIOD_CALORIES", 0);
        steps = inDataMap.getInt("KEY_PERIOD_STEPS", 0);
        distance = inDataMap.getFloat("KEY_DISTANCE", 0.0f);
        millisAtSpeed = inDataMap.getLongArray("KEY_MILLIS_AT_SPEED");
        if(millisAtSpeed==null)
            millisAtSpeed = new long[3];
        numLocations = inDataMap.getInt("KEY_PERIOD_NUM_LOCATIONS");
        numLocationsInFit = inDataMap.getInt("KEY_PERIOD_NUM_LOCATIONS_IN_FIT", NEED_TO_CHECK);
    }

    public ArrayList<DataMap> getLocations() { return null; }

    ///////////////////////////////////////////////////////////////////////////
    // Private Members
    ///////////////////////////////////////////////////////////////////////////
    static final String TAG = Period.class.toString();

    // Attributes
    private int        periodNum           = 0;
    private long       actualStartMillis   = 0;
    private long       actualEndMillis     = 0;
    private float      startBatteryPct     = 0;
    private float      endBatteryPct       = 0;
    /**
     * Starts at -1, which getIsMapAvailable treats like zero, since only values above 0 show
     * locations.
     */
    private int        numLocations        = -1; // Unknown - need to check!
    private int        numLocationsInFit   = NEED_TO_CHECK; // Unknown - need to check!
    private int        calories            = 0;
    private int        steps               = 0;
    private float      distance            = 0.0f;
    /**
     * Indexed by WALKING_INDEX, RUNNING_INDEX and SPRINTING_INDEX.
     */
    private long[]     millisAtSpeed       = new long[3];
    private String     googleAccountName;
}
