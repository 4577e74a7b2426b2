/*
 * Contract that the hosting activity must implement, because RefWatchFragment casts the attaching
 * context to this type. Fragments read settings through the getters and push single changes by key
 * name, such as INTERVAL_LENGTH or COUNT_UP_OR_DOWN, through updateSingleSettingFromUI. The host
 * also supplies the past and future game lists and the screen navigation these fragments trigger.
 */
package com.quavoza.refwatch;

import android.location.Location;

import com.google.android.gms.common.api.GoogleApiClient;
import com.quavoza.refwatch.common.Game;

import java.util.ArrayList;

interface RefWatchFragInterface {

    /**
     * For settings whose value is text; the int overload carries the numeric choices made with the
     * radio buttons.
     */
    void updateSingleSettingFromUI(String configKey, String s);

    void updateSingleSettingFromUI(String configKey, int newValue);

    int getIncludeAddedTime();
    int getNotificationDays();
    String getCalendarQueryCalendar();
    int getCalendarQueryPastDays();
    int getCalendarQueryFutureDays();
    String getCalendarQueryKeywords();
    int getHomeTeamColor();
    int getAwayTeamColor();
    int getAutoAlertMinutes();
    int getAutoTravelAlerts();
    String getTimerStyle();
    int getNumberOfPeriods();
    int getCountUpOrDown();
    int getIntervalLength();
    int getRegulationPeriodLengthSecs();
    int getPlayExtraTime();
    int getExtraTimeLength();

    int RWFIupdateGamesFromGamesDBAsync(Game game);

    void RWFIupdateGamesFromCalendar();

    void RWFIdeleteAllTravelAlerts();

    ArrayList<Game> getFutureGames();

    ArrayList<Game> getPastGames();

    void showCalendarQueriesFragment();
    void startReverseGeoCoding(Game game);

    boolean checkAccessFineLocation();

    void sendReverseGeocodingRequest(Location loc, Game game);

    boolean sendGameReport(String addr, String reportTxt);

    GoogleApiClient getFitnessClient();

    String getConnectionStatus();
}
