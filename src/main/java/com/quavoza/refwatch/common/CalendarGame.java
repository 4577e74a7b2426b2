/*
 * Represents a game read from a calendar event, holding its scheduled times, title, description,
 * calendar ID, timezone and alert event ID next to the base Game data. buildGameFromCalendar
 * creates one whose game ID is its start time, and isGamesMatchAndUpdate merges a fresher copy
 * into an existing game, matching by game ID or event ID and copying only values that are set.
 * buildDataMap and buildFromDataMap add six calendar keys to the base map and leave calendar ID,
 * timezone and alert ID out. When a linked game is set, the location fallback, actual-time, score,
 * colour, event, period and version getters return its values instead of this game's own.
 */
package com.quavoza.refwatch.common;

import android.util.Log;

import com.google.android.gms.wearable.DataMap;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * This class represents game data obtained from the Android Calendar Provider.  It extends Game in
 * order to integrate with the Wear app and the RefWatch protocol using DataMaps.
 */
public class CalendarGame extends Game {
    private static final String APP_TAG = "CalendarGame";

    /**
     * DataMap key names written next to the base Game keys; changing a string stops
     * buildFromDataMap from reading maps written under the old name.
     */
    private static final String KEY_EVENT_ID = "KEY_EVENT_ID";
    private static final String KEY_START_TIME = "KEY_START_TIME";
    private static final String KEY_END_TIME = "KEY_END_TIME";
    private static final String KEY_LOCATION = "KEY_LOCATION";
    private static final String KEY_TITLE = "KEY_TITLE";
    private static final String KEY_DESCRIPTION = "KEY_DESCRIPTION";

    /**
     * Zero means no calendar event: it turns off event-ID matching in isGamesMatchAndUpdate and
     * keeps the game in the list in removeCalendarGames.
     */
    private long mEventID;
    private long mScheduledStartMillis;
    private long mScheduledEndMillis;
    private String mGameTitle;
    private String mGameDescription;
    private long mCalendarID;
    private String mTimezone;    /* timezone string, e.g. America/Los_Angeles */
    private long mAutoAlertEventID;    /* eventID of the automatic "arrive early" alert for this game, -1 if none */

    /**
     * Strings start empty rather than null so the isEmpty and equals calls in
     * updateCalendarDataFromCalendar work; calendar and alert IDs start at -1.
     */
    CalendarGame() {
        mEventID = 0;
        mScheduledStartMillis = 0;
        mScheduledEndMillis = 0;
        mGameTitle = "";
        mGameDescription = "";
        mCalendarID = -1;
        mTimezone = null;
        mAutoAlertEventID = -1;
    }

    /** Creates a new game from calendar data.
     *
     * @param eventID
     * @param startTimeMillis
     * @param endTimeMillis
     * @param location
     * @param gameTitle
     * @param gamesDescription
     * @param calendarID - Calendar ID
     * @param tz - Timezone string, e.g. "America/Los_Angeles"
     * @param arriveEarly - minutes to set the automated "arrive early" event
     * @return new game
     */
    public static CalendarGame buildGameFromCalendar(long eventID,
                                                long startTimeMillis,
                                                long endTimeMillis,
                                                String location,
                                                String gameTitle,
                                                String gamesDescription,
                                                long calendarID,
                                                String tz,
                                                int arriveEarly) {
        CalendarGame game = new CalendarGame();
        // The game ID is the decimal start time, so a start of 3600000 ms gives ID "3600000", and
        // two events starting in the same millisecond get the same ID and match each other in
        // isGamesMatchAndUpdate.
        game.setmGameID(Long.toString(startTimeMillis));
        game.setmEventID(eventID);
        game.setmScheduledStartMillis(startTimeMillis);
        game.setmScheduledEndMillis(endTimeMillis);
        // setLocation is the base setter; the getLocation override below falls back to a linked
        // game only when this value is empty.
        game.setLocation(location);
        game.setmGameTitle(gameTitle);
        game.setmGameDescription(gamesDescription);
        // Calendar ID and timezone have no setters, so they are assigned directly here.
        game.mCalendarID = calendarID;
        game.mTimezone = tz;
        // No alert exists yet; setAutoAlertEventID records one later.
        game.mAutoAlertEventID = -1;
        // arriveEarly is in minutes and is kept by the base Game.
        game.setArriveBeforeMinutes(arriveEarly);
        game.logDetail("buildGameFromCalendar\n");
        return game;
    }

    /**
     * Logs the base detail first, then event ID, start, end, title, location and description at
     * verbose level.
     */
    @Override
    protected final void logDetail(String prefix) {
        super.logDetail(prefix);
        Log.v(APP_TAG, String.format("%d %d %d\n%s\n%s\n%s\n\n", mEventID, mScheduledStartMillis, mScheduledEndMillis, mGameTitle, getLocation(), mGameDescription));
    }

    /**
     * other must be a CalendarGame, since it is cast before any check. A non-empty equal game ID
     * matches first; otherwise equal non-zero event IDs do. On a match this game takes other's set
     * values and true is returned: game IDs "" and "" with event IDs 7 and 7 match, while event
     * IDs 0 and 0 do not.
     */
    @Override
    public final boolean isGamesMatchAndUpdate(Game other) {
        CalendarGame otherCal = (CalendarGame) other;
        // Games match by game ID or, failing that, by calendar event ID.
        if ((!getmGameID().isEmpty() && getmGameID().equals(other.getmGameID())) ||
            (mEventID != 0 && mEventID == otherCal.mEventID)) {
            updateCalendarDataFromCalendar(otherCal);
            return true;
        }
        return false;
    }

    /**
     * Copies a value only when it is set in other (non-zero time, non-empty string) and differs,
     * so a partial update never blanks a field. other.getLocation() is the overridden getter, so a
     * linked game's location can be copied into this game's own location.
     */
    private void updateCalendarDataFromCalendar(CalendarGame other) {
        if (other.mScheduledStartMillis != 0 && mScheduledStartMillis != other.mScheduledStartMillis) {
            mScheduledStartMillis = other.mScheduledStartMillis;
        }
        if (other.mScheduledEndMillis != 0 && mScheduledEndMillis != other.mScheduledEndMillis) {
            mScheduledEndMillis = other.mScheduledEndMillis;
        }
        if (!other.getLocation().isEmpty() && !getLocation().equals(other.getLocation())) {
            setLocation(other.getLocation());
        }
        if (!other.mGameTitle.isEmpty() && !mGameTitle.equals(other.mGameTitle)) {
            mGameTitle = other.mGameTitle;
        }
        if (!other.mGameDescription.isEmpty() && !mGameDescription.equals(other.mGameDescription)) {
            mGameDescription = other.mGameDescription;
        }
    }

    /**
     * Removes only CalendarGame entries with a non-zero event ID, going through the iterator so
     * the list can shrink inside the loop without a ConcurrentModificationException. For a plain
     * Game, a CalendarGame with event ID 5 and one with event ID 0, one entry is removed and two
     * are left.
     */
    public static void removeCalendarGames(ArrayList<Game> games) {
        int count = 0;
        Iterator<Game> gameIterator = games.iterator();
        while (gameIterator.hasNext()) {
            Game g = gameIterator.next();
            // The instanceof test runs before the cast, so plain Game entries are skipped.
            if (g instanceof CalendarGame && ((CalendarGame) g).getmEventID() != 0) {
                gameIterator.remove();
                ++count;
            }
        }
        Log.d("removeCalendarGames", String.format("Removed %d calendar games from mGames, leaving %d",
                count, games.size()));
    }

    /**
     * Starts from the base map and adds the six calendar keys; location is written through the
     * overridden getter, so it can be the linked game's location when this game has none.
     */
    @Override
    public final DataMap buildDataMap() {
        DataMap dataMap = super.buildDataMap();

        dataMap.putLong(KEY_EVENT_ID, mEventID);
        dataMap.putLong(KEY_START_TIME, mScheduledStartMillis);
        dataMap.putLong(KEY_END_TIME, mScheduledEndMillis);
        dataMap.putString(KEY_LOCATION, getLocation());
        dataMap.putString(KEY_TITLE, mGameTitle);
        dataMap.putString(KEY_DESCRIPTION, mGameDescription);

        // Note: other variables in CalendarGame are not recorded to the dataMap.

        return dataMap;
    }

    /**
     * Reads only keys present in the map and ignores unknown ones, so a missing calendar key
     * leaves its field as it was. The calendar location is applied after the base step, so it
     * replaces any location that step set.
     */
    @Override
    protected final void buildFromDataMap(DataMap dataMap) {
        super.buildFromDataMap(dataMap);

        for (String key : dataMap.keySet()) {
            switch (key) {
                case KEY_EVENT_ID:
                    setmEventID(dataMap.getLong(key));
                    break;
                case KEY_START_TIME:
                    setmScheduledStartMillis(dataMap.getLong(key));
                    break;
                case KEY_END_TIME:
                    setmScheduledEndMillis(dataMap.getLong(key));
                    break;
                case KEY_LOCATION:
                    setLocation(dataMap.getString(key));
                    break;
                case KEY_TITLE:
                    setmGameTitle(dataMap.getString(key));
                    break;
                case KEY_DESCRIPTION:
                    setmGameDescription(dataMap.getString(key));
                    break;
                default:
                    break;
            }
        }
    }


    /* Most of these getters and setters are package-private.
       These values are returned as originally retrieved by the calendar or set by the user. */
    void setmEventID(long eventID) {
        mEventID = eventID;
    }
    void setmScheduledStartMillis(long autoStart) {
        mScheduledStartMillis = autoStart;
    }
    void setmScheduledEndMillis(long autoEnd) {
        mScheduledEndMillis = autoEnd;
    }
    void setmGameTitle(String title) {
        // Null becomes "", keeping the title non-null for the isEmpty and equals calls in
        // updateCalendarDataFromCalendar.
        mGameTitle = (title != null) ? title : "";
    }
    void setmGameDescription(String description) {
        // Same null-to-empty rule as the title.
        mGameDescription = (description != null) ? description : "";
    }
    public void setAutoAlertEventID(long autoAlertEventID) {
        mAutoAlertEventID = autoAlertEventID;
    }
    long getmEventID() {
        return mEventID;
    }
    public long getmScheduledStartMillis() {
        return mScheduledStartMillis;
    }
    public long getmScheduledEndMillis() {
        return mScheduledEndMillis;
    }
    String getmGameTitle() {
        return mGameTitle;
    }
    String getmGameDescription() {
        return mGameDescription;
    }
    public long getCalendarID() {
        return mCalendarID;
    }
    public String getTimezone() {
        return mTimezone;
    }
    public long getAutoAlertEventID() {
        return mAutoAlertEventID;
    }


    // The calendar fields come from this game.  The game data getters below return data from the linked
    // game when there is one, otherwise from the basic Game data.

    @Override
    public final long getEventID() {
        // Event ID, start, end, title and description come from this game even when a linked game
        // exists.
        return getmEventID();
    }
    @Override
    public final long getStartTimeMillis() {
        // Start and end reported here are the scheduled calendar times; recorded times come from
        // getActualStartMillis and getActualEndMillis.
        return getmScheduledStartMillis();
    }
    @Override
    public final long getEndTimeMillis() {
        return getmScheduledEndMillis();
    }
    @Override
    public long getScheduledStartMillis() {
        return getmScheduledStartMillis();
    }
    @Override
    public long getScheduledEndMillis() {
        return getmScheduledEndMillis();
    }
    @Override
    public final String getTitle() {
        return getmGameTitle();
    }
    @Override
    public final String getDescription() {
        return getmGameDescription();
    }
    @Override
    public final String getLocation() {
        // Own non-empty location first, then the linked game's, else "", so the result is never
        // null: own "" with linked "Field 3" gives "Field 3".
        String ret = "";
        if (super.getLocation() != null && !super.getLocation().isEmpty()) {
            ret = super.getLocation();
        } else if (getLinkedGame() != null) {
            ret = getLinkedGame().getLocation();
        }
        return ret;
    }
    @Override
    public final long getActualStartMillis() {
        // Once a game is linked, its recorded start and end take priority over this game's own
        // values.
        if (getLinkedGame() != null) {
            return getLinkedGame().getActualStartMillis();
        }
        return super.getActualStartMillis();
    }
    @Override
    public final long getActualEndMillis() {
        if (getLinkedGame() != null) {
            return getLinkedGame().getActualEndMillis();
        }
        return super.getActualEndMillis();
    }
    @Override
    public final int getHomeTeamScore() {
        // Scores and team colours follow the linked game in the same way.
        if (getLinkedGame() != null) {
            return getLinkedGame().getHomeTeamScore();
        }
        return super.getHomeTeamScore();
    }
    @Override
    public final int getAwayTeamScore() {
        if (getLinkedGame() != null) {
            return getLinkedGame().getAwayTeamScore();
        }
        return super.getAwayTeamScore();
    }
    @Override
    public final int getHomeTeamColor() {
        if (getLinkedGame() != null) {
            return getLinkedGame().getHomeTeamColor();
        }
        return super.getHomeTeamColor();
    }
    @Override
    public final int getAwayTeamColor() {
        if (getLinkedGame() != null) {
            return getLinkedGame().getAwayTeamColor();
        }
        return super.getAwayTeamColor();
    }
    @Override
    public final ArrayList<Event> getEvents() {
        // Events and periods are read from the linked game; indexes are passed through unchanged.
        if (getLinkedGame() != null) {
            return getLinkedGame().getEvents();
        }
        return super.getEvents();
    }
    @Override
    public final Event getEvent(int index) {
        if (getLinkedGame() != null) {
            return getLinkedGame().getEvent(index);
        }
        return super.getEvent(index);
    }
    @Override
    public final ArrayList<Period> getPeriods() {
        if (getLinkedGame() != null) {
            return getLinkedGame().getPeriods();
        }
        return super.getPeriods();
    }
    @Override
    public final long getActualStartForPeriodMillis(int index) {
        if (getLinkedGame() != null) {
            return getLinkedGame().getActualStartForPeriodMillis(index);
        }
        return super.getActualStartForPeriodMillis(index);
    }
    @Override
    public final long getActualEndForPeriodMillis(int index) {
        if (getLinkedGame() != null) {
            return getLinkedGame().getActualEndForPeriodMillis(index);
        }
        return super.getActualEndForPeriodMillis(index);
    }
    @Override
    public final Period getPeriod(int index) {
        if (getLinkedGame() != null) {
            return getLinkedGame().getPeriod(index);
        }
        return super.getPeriod(index);
    }
    @Override
    public int getDataMapVersion() {
        // The version reported follows the linked game, like the other game-data getters.
        if (getLinkedGame() != null) {
            return getLinkedGame().getDataMapVersion();
        }
        return super.getDataMapVersion();
    }
}
