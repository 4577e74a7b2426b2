/*
 * Holds the app's shared constants (game event codes, DataMap and preference keys,
 * calendar-provider projections and SQL selection clauses, location and fitness tuning values)
 * along with a per-instance store of user settings kept in a wearable DataMap. The constructor
 * seeds every setting key with a default, some from resources and some from the class constants.
 * The update and toggle methods only change keys that already exist, so the seeded set decides
 * which settings exist at all. loadSavedSettings copies a fixed set of keys from SharedPreferences
 * into the map, putSavedSettings writes that same set back, and the getters read straight from the
 * map. The static NUMBER_OF_REGULATION_PERIODS is rewritten by each constructor call and read by
 * loadSavedSettings as a fallback.
 */
package com.quavoza.refwatch.common;

import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.provider.CalendarContract;
import android.util.Log;

import com.google.android.gms.wearable.DataMap;
import com.quavoza.refwatch.R;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

public class RefWatchSettings {
    private static final String TAG =  "RefWatchSettings:";

    public static final boolean DEBUG = false;

    public static final String PACKAGE_NAME = "com.quavoza.refwatch";
    public static final String REFWATCH_PRO_SAVED_SETTINGS = "SOCCER";

    // Game event codes
    public static final String ACTION_KICKOFF = "ACTION_KICKOFF";
    public static final String ACTION_TERMINATED = "ACTION_TERMINATED";
    public static final String ACTION_GOAL_ADD = "ACTION_GOAL_ADD";
    public static final String ACTION_GOAL_SUBTRACT = "ACTION_GOAL_SUBTRACT";
    public static final String ACTION_YELLOW_CARD = "ACTION_YELLOW_CARD";
    public static final String ACTION_RED_CARD = "ACTION_RED_CARD";
    public static final String ACTION_FOUL_ADD = "ACTION_FOUL_ADD";
    public static final String ACTION_FOUL_SUBTRACT = "ACTION_FOUL_SUBTRACT";
    public static final String ACTION_OTHER = "ACTION_OTHER";


    //! Default for KEY_NOTIFICATION_DAYS
    private static final int NOTIFICATION_DAYS_DEFAULT = 7;
    public static final int LEAVE_BY_PRE_ALARM_MIN = 5;
    /**
     * TimeUnit turns the five- and ten-minute spans into 300,000 and 600,000 milliseconds, so
     * these can be compared directly with millisecond timestamps without further conversion.
     */
    public static final long TRAVEL_ALERT_DURATION_MILLIS = TimeUnit.MINUTES.toMillis(5);
    public static final long GAME_TIME_WINDOW_MILLIS = TimeUnit.MINUTES.toMillis(10);
    /**
     * Kept as a long in seconds, unlike the millisecond constants above it; multiply by 1000
     * before mixing it with those.
     */
    public static final long PATH_BEFORE_GOAL_DEFAULT_SECS = 30L;


    /**
     * Outline triangle glyphs given as Unicode escapes, so the source stays ASCII.
     */
    public static final String RIGHT_TRIANGLE = "\u25B7";
    public static final String LEFT_TRIANGLE = "\u25C1";

    // Constants for KEY_EVENT_*
    public static final String KEY_EVENT_CODE = "KEY_EVENT_CODE";
    public static final String KEY_OTHER_CODE = "KEY_OTHER_CODE";
    public static final String KEY_EVENT_TYPE = "KEY_EVENT_TYPE";
    public static final String KEY_EVENT_TEAM = "KEY_EVENT_TEAM";
    public static final String KEY_EVENT_PLAYER_NUMBER = "KEY_EVENT_PLAYER_NUMBER";
    public static final String KEY_EVENT_DESCRIPTION = "KEY_EVENT_DESCRIPTION";

    public static final String KEY_TEAM = "KEY_TEAM";
    public static final String KEY_DISTANCE = "KEY_DISTANCE";
    public static final String KEY_PLAYER_NUMBER = "KEY_PLAYER_NUMBER";
    public static final String KEY_RECORD = "KEY_RECORD";
    /**
     * The three fitness-recording flags are stored under KEY_RECORD followed by their index,
     * giving "KEY_RECORD0", "KEY_RECORD1" and "KEY_RECORD2". getFitnessMenuItemSet rebuilds the
     * same key from an index, so these index constants and the derived keys below must stay in
     * step.
     */
    public static final int KEY_RECORD_ACTIVITY_INDEX = 0;
    public static final int KEY_RECORD_LOCATION_INDEX = 1;
    public static final int KEY_RECORD_EVENTS_INDEX = 2;
    public static final String KEY_RECORD_ACTIVITY = KEY_RECORD + String.valueOf(KEY_RECORD_ACTIVITY_INDEX);
    public static final String KEY_RECORD_LOCATION = KEY_RECORD + String.valueOf(KEY_RECORD_LOCATION_INDEX);
    public static final String KEY_RECORD_EVENTS = KEY_RECORD + String.valueOf(KEY_RECORD_EVENTS_INDEX);

    public static final String KEY_EVENT_TIME = "KEY_EVENT_TIME";
    public static final String KEY_EVENT_GAME_TIME = "KEY_EVENT_GAME_TIME";
    public static final String KEY_EVENT_PERIOD = "KEY_EVENT_PERIOD";

    // Same constants for vectors holding event data
    public static final String KEY_EVENT_TYPES = "KEY_EVENT_TYPES";
    public static final String KEY_EVENT_TIMES = "KEY_EVENT_TIMES";
    public static final String KEY_EVENT_GAME_TIMES = "KEY_EVENT_GAME_TIMES";
    public static final String KEY_EVENT_PERIODS = "KEY_EVENT_PERIODS";
    public static final String KEY_EVENT_DESCRIPTIONS = "KEY_EVENT_DESCRIPTIONS";
    public static final String KEY_EVENT_DATAMAPS = "KEY_EVENT_DATAMAPS";

    public static final String KEY_GAME_TIME_SECONDS = "KEY_GAME_TIME_SECONDS";

    /**
     * Package-private, so only classes in this package can use these location keys.
     */
    static final String KEY_LOCATION = "KEY_LOCATION";
    static final String KEY_LOCATION_ALTITUDE = "KEY_LOCATION_ALTITUDE";
    static final String KEY_LOCATION_LATITUDE = "KEY_LOCATION_LATITUDE";
    static final String KEY_LOCATION_LONGITUDE = "KEY_LOCATION_LONGITUDE";
    static final String KEY_LOCATION_ACCURACY = "KEY_LOCATION_ACCURACY";
    static final String KEY_LOCATION_BEARING = "KEY_LOCATION_BEARING";
    static final String KEY_LOCATION_SPEED = "KEY_LOCATION_SPEED";
    static final String KEY_LOCATION_TIMESTAMP = "KEY_LOCATION_TIMESTAMP";

    // Calendar keywords: games are tagged with builtInKeyword, travel alerts with EXCLUSION_KEYWORD
    public static final String builtInKeyword = "#refwatch";
    public static final String EXCLUSION_KEYWORD = "#norefwatch";

    // Columns queried from the Calendars table
    public static final String CALENDARS_PROJECTION[] = {
        CalendarContract.Calendars._ID,
        CalendarContract.Calendars.ACCOUNT_NAME,
        CalendarContract.Calendars.CALENDAR_DISPLAY_NAME,
        CalendarContract.Calendars.OWNER_ACCOUNT
    };

    public static final Uri uriCalendars = CalendarContract.Calendars.CONTENT_URI;
    /**
     * Three positional ? placeholders, bound in order to account name, account type and owner
     * account; a calendar is selected only when all three match.
     */
    static final String selectCalendars = "((" + CalendarContract.Calendars.ACCOUNT_NAME
            + " = ?) AND ("
            + CalendarContract.Calendars.ACCOUNT_TYPE + " = ?) AND ("
            + CalendarContract.Calendars.OWNER_ACCOUNT + " = ?))";

    /**
     * Column positions in CALENDARS_PROJECTION. A cursor built from that array is read by
     * position, so each index must match the array's order.
     */
    public static final int CALENDARS_PROJECTION_ID_INDEX = 0;
    public static final int CALENDARS_PROJECTION_ACCOUNT_NAME_INDEX = 1;
    public static final int CALENDARS_PROJECTION_DISPLAY_NAME_INDEX = 2;
    public static final int CALENDARS_PROJECTION_OWNER_ACCOUNT_INDEX = 3;

    public static final Uri uriEvents = CalendarContract.Events.CONTENT_URI;

    /**
     * Matches an event whose title contains the built-in tag or the literal word Referee anywhere,
     * using LIKE with % on both sides. The keyword is inlined rather than bound, so the clause
     * takes no selection arguments, and it is a fixed string independent of the
     * KEY_CALENDAR_QUERY_KEYWORDS setting.
     */
    public static final String keywordClause =
            "("+ CalendarContract.Events.TITLE +" LIKE '%"
                    + RefWatchSettings.builtInKeyword + "%'"
                    +" OR "+ CalendarContract.Events.TITLE +" LIKE '%Referee%')";

    /**
     * DTSTART is in epoch milliseconds, and SQLite's strftime('%s','now') gives epoch seconds,
     * hence the factor 1000. The two ? arguments are millisecond offsets before and after now.
     * Example: binding 2,592,000,000 (30 days) and 1,209,600,000 (14 days) selects events starting
     * from 30 days ago up to 14 days ahead.
     */
    public static final String betweenDatesClause =
            "(" + CalendarContract.Events.DTSTART + " BETWEEN "
                    + "1000*strftime('%s','now')-?"
                    + " AND "
                    + "1000*strftime('%s','now')+? )";

    /**
     * The text of keywordClause and betweenDatesClause joined by AND, written out in full rather
     * than built from them, and taking the same two millisecond-offset arguments. Editing either
     * component constant does not change this one, so all three must be kept consistent by hand.
     */
    public static final String whereClauseEvents =
            "(("+ CalendarContract.Events.TITLE +" LIKE '%"
                    + RefWatchSettings.builtInKeyword + "%'"
                    +" OR "+ CalendarContract.Events.TITLE +" LIKE '%Referee%')"
                    +" AND (" + CalendarContract.Events.DTSTART + " BETWEEN "
                    + "1000*strftime('%s','now')-?"
                    + " AND "
                    + "1000*strftime('%s','now')+? ))";

    /**
     * A String.format template rather than a selection, with a leading " AND" so it can be
     * appended to another clause. "%%" becomes a literal % and %d the id. Example: formatting with
     * 42 yields " AND (description LIKE '%42')", which matches descriptions ending in 42.
     */
    public static final String whereClauseTravelAlertBySourceEventID = " AND (description LIKE '%%%d')";

    /**
     * One ? argument: the event _ID to fetch.
     */
    public static final String singleFutureGameByEventIDWhereClause = "("
            + CalendarContract.Events._ID+ "= ?)";

    /**
     * Travel alerts are recognised by EXCLUSION_KEYWORD in the title. The ? argument is a
     * millisecond timestamp, and the comparison is strict, so an alert starting exactly at that
     * instant is not selected.
     */
    public static final String allFutureTravelAlertsWhereClause = "("
            +CalendarContract.Events.TITLE +" LIKE '%"
            + RefWatchSettings.EXCLUSION_KEYWORD + "%')"
            + " AND ("
            +CalendarContract.Events.DTSTART
            + "> ?)";

    /**
     * Also strict, so an alert whose DTSTART equals the bound timestamp matches neither this
     * clause nor allFutureTravelAlertsWhereClause.
     */
    public static final String allPastTravelAlertsWhereClause = "("
            +CalendarContract.Events.TITLE +" LIKE '%"
            + RefWatchSettings.EXCLUSION_KEYWORD + "%')"
            + " AND ("
            +CalendarContract.Events.DTSTART
            + "< ?)";

    /**
     * Title test only, with no selection arguments, so it selects travel alerts at any date.
     */
    public static final String allTravelAlertsWhereClause = "("
            +CalendarContract.Events.TITLE +" LIKE '%"
            + RefWatchSettings.EXCLUSION_KEYWORD + "%')";


    /**
     * Two ? arguments, bound in order: first the DTSTART lower bound in milliseconds, then the
     * event _ID.
     */
    public static final String singleTravelAlertByEventIDWhereClause = "("
            +CalendarContract.Events.TITLE +" LIKE '%"
            + RefWatchSettings.EXCLUSION_KEYWORD + "%')"
            + " AND ("
            +CalendarContract.Events.DTSTART
            + "> ?)"
            + " AND ("
            + CalendarContract.Events._ID+ "= ?)";


    /**
     * Inverse of the travel-alert title test. Under SQL three-valued logic a row with a NULL title
     * makes NOT LIKE yield NULL, so such a row is not selected either.
     */
    public static final String excludeTravelAlertsWhereClause = "("
            +CalendarContract.Events.TITLE +" NOT LIKE '%"
            + RefWatchSettings.EXCLUSION_KEYWORD + "%')";

    public static final String EVENT_PROJECTION[] = {
            CalendarContract.Events.CALENDAR_ID,
            CalendarContract.Events.TITLE,
            CalendarContract.Events.DESCRIPTION,
            CalendarContract.Events.EVENT_LOCATION,
            CalendarContract.Events.DTSTART,  // UTC base time in milliseconds
            CalendarContract.Events.DTEND,  // UTC base time in milliseconds
            CalendarContract.Events.CALENDAR_TIME_ZONE,
            CalendarContract.Events._ID,
    };

    public static final String KEY_GAME_ID = "KEY_GAME_ID";
    public static final String KEY_ACTUAL_START_MS = "KEY_ACTUAL_START_MS";
    public static final String KEY_ACTUAL_END_MS = "KEY_ACTUAL_END_MS";
    static final String KEY_TITLE = "KEY_TITLE";
    static final String KEY_DESCRIPTION = "KEY_DESCRIPTION";
    /**
     * The constant names and their strings differ here (KEY_START_MS holds "KEY_START_TIME"). The
     * string is the actual key, so renaming a constant is harmless, but changing a string makes
     * data stored under the old key unreachable.
     */
    static final String KEY_START_MS = "KEY_START_TIME";
    static final String KEY_END_MS = "KEY_END_TIME";

    /**
     * Cursor positions for EVENT_PROJECTION; reordering that array without updating these would
     * read the wrong columns.
     */
    public static final int EVENTS_PROJECTION_CALENDAR_ID_INDEX = 0;
    public static final int EVENTS_PROJECTION_TITLE_INDEX = 1;
    public static final int EVENTS_PROJECTION_DESCRIPTION_INDEX = 2;
    public static final int EVENTS_PROJECTION_LOCATION_INDEX = 3;
    public static final int EVENTS_PROJECTION_DTSTART_INDEX = 4;
    public static final int EVENTS_PROJECTION_DTEND_INDEX = 5;
    public static final int EVENTS_PROJECTION_TIMEZONE_INDEX = 6;
    public static final int EVENTS_PROJECTION_ID_INDEX = 7;


    public static final Uri uriReminders = CalendarContract.Reminders.CONTENT_URI;
    /**
     * One ? argument: the event id whose reminders are wanted.
     */
    public static final String whereClauseReminders =
            "("+CalendarContract.Reminders.EVENT_ID+"= ? )";
    /**
     * Ascending order puts the reminder with the fewest minutes first; the leading "" only forces
     * string concatenation.
     */
    public static final String orderByMinutes = "" + CalendarContract.Reminders.MINUTES + " ASC";
    public static final String orderByEvents = "" + CalendarContract.Events.DTEND + " ASC";

    public static final String REMINDER_PROJECTION[] = {
            CalendarContract.Reminders.EVENT_ID,
            CalendarContract.Reminders.MINUTES,
            CalendarContract.Reminders.METHOD,
    };
    /**
     * Cursor positions for REMINDER_PROJECTION, in the same order as that array.
     */
    public static final int REMINDERS_PROJECTION_EVENT_ID_INDEX = 0;
    public static final int REMINDERS_PROJECTION_MINUTES_INDEX = 1;
    public static final int REMINDERS_PROJECTION_METHOD_INDEX = 2;
    public static final int INVALID_REMINDER_MINUTES = -1;


    //Default number of minutes to add reminder for before start of game
    public static final int ARRIVE_BEFORE_MINUTES_DEFAULT = 30;
    public static final String KEY_ARRIVE_BEFORE_MINUTES = "KEY_ARRIVE_BEFORE_MINUTES";

    // Travel time default when ARRIVAL ALARM IS SET
    public static final int TRAVEL_TIME_DEFAULT_MIN = 15;

    // Default values for metadata keys
    private static final int PERIOD_LENGTH_DEFAULT_SECS = (int)TimeUnit.MINUTES.toSeconds(45);
    private static final String INTERVAL_PATTERN_DEFAULT = "III";
    /**
     * Computed once at class initialisation by RefWatchUtil.sGetColorForName. Each is used both as
     * the seeded default in updateSettingsDefaults and as the fallback in loadSavedSettings.
     */
    private static final int HOME_TEAM_COLOR_DEFAULT = RefWatchUtil.sGetColorForName("White");
    private static final int AWAY_TEAM_COLOR_DEFAULT = RefWatchUtil.sGetColorForName("Black");
    private static final int BACKGROUND_EXPIRED_COLOR_DEFAULT = RefWatchUtil.sGetColorForName("Red");
    private static final int BACKGROUND_PAUSED_COLOR_DEFAULT = RefWatchUtil.sGetColorForName("Yellow");
    /**
     * Flags below are ints used as booleans. isPlayExtraTime and isFitnessMenuItemSet treat only
     * the value 1 as on, and toggleLocalSettingFromKey flips between 0 and 1.
     */
    private static final int COUNT_UP_OR_DOWN_DEFAULT = 1;
    private static final int RECORD_ACTIVITY_DEFAULT = 0;
    private static final int RECORD_LOCATION_DEFAULT = 0;
    private static final int RECORD_EVENTS_DEFAULT = 1;
    private static final int INTERVAL_LENGTH_DEFAULT = 10;
    /**
     * Stored in the map by ordinal, so the default becomes the int 2 (MONOCHROME's position in
     * PowerMode).
     */
    private static final PowerMode POWER_MODE_DEFAULT = PowerMode.MONOCHROME;
    private static final String GOOGLE_ACCOUNT_DEFAULT = "";
    private static final int INCLUDE_ADDED_TIME_DEFAULT = 1;
    private static final int PLAY_EXTRA_TIME_DEFAULT = 0;
    private static final int EXTRA_TIME_LENGTH_DEFAULT = 10;
    private static final int TRAVEL_ALERTS_DEFAULT = 0;
    private static final int TRAVEL_ALERT_MINUTES_DEFAULT = 30;
    private static final int WARN_BEFORE_REGULATION_SECS_DEFAULT = 60;
    private static final int WATCH_HINTS_DEFAULT = 1;

    // TODO move magic strings to resources
    private static final String CALENDAR_QUERY_CALENDAR_DEFAULT = "";
    private static final String CALENDAR_QUERY_QUERY_KEYWORDS_DEFAULT = "Referee";
    private static final int CALENDAR_QUERY_PAST_DAYS_DEFAULT = 30;
    private static final int CALENDAR_QUERY_FUTURE_DAYS_DEFAULT = 14;

    /**
     * Fixed copies of the defaults. They do not follow changes to the KEY_CALENDAR_QUERY_*_DAYS
     * settings, which getCalendarQueryPastDays and getCalendarQueryFutureDays read from the map.
     */
    public static final int QUERY_PAST_DAYS = CALENDAR_QUERY_PAST_DAYS_DEFAULT;
    public static final int QUERY_FUTURE_DAYS = CALENDAR_QUERY_FUTURE_DAYS_DEFAULT;

    public static final String KEY_GAMES_INDEX = "KEY_GAMES_INDEX";

    // App preferences
    public static final String KEY_DATA_MAP_VERSION = "4.5.02";
    /**
     * CURRENT holds the same value as DATA_MAP_VERSION_4601, so comparisons against either agree.
     * KEY_DATA_MAP_VERSION is a key string, not a number to compare.
     */
    public static final int DATA_MAP_VERSION_CURRENT = 4601;
    public static final int DATA_MAP_VERSION_4601 = 4601;
    public static final int DATA_MAP_VERSION_4502 = 4502;
    public static final String KEY_CONVERSION = "KEY_CONVERSION";

    public static final String KEY_HOME_GOALS = "KEY_HOME_GOALS";
    public static final String KEY_AWAY_GOALS = "KEY_AWAY_GOALS";
    public static final String KEY_HOME_RED_CARDS = "KEY_HOME_RED_CARDS";
    public static final String KEY_AWAY_RED_CARDS = "KEY_AWAY_RED_CARDS";
    public static final String KEY_HOME_YELLOW_CARDS = "KEY_HOME_YELLOW_CARDS";
    public static final String KEY_AWAY_YELLOW_CARDS = "KEY_AWAY_YELLOW_CARDS";
    public static final String KEY_HOME_TEAM_FOULS = "KEY_HOME_TEAM_FOULS";
    public static final String KEY_AWAY_TEAM_FOULS = "KEY_AWAY_TEAM_FOULS";
    public static final String KEY_HOME_TEAM_SCORE = "HOME_TEAM_SCORE";
    public static final String KEY_AWAY_TEAM_SCORE = "AWAY_TEAM_SCORE";
    public static final String KEY_TIMER_STATUS = "KEY_TIMER_STATUS";
    public static final String KEY_GAME_EVENTS = "KEY_GAME_EVENTS";
    public static final String KEY_CURRENT_PERIOD_LENGTH = "KEY_CURRENT_PERIOD_LENGTH";
    /**
     * Several keys here have strings without the KEY_ prefix, such as "PERIOD_LENGTH". These
     * strings, not the constant names, are what putSavedSettings writes to SharedPreferences and
     * what loadSavedSettings reads back, so changing one orphans previously saved values.
     */
    public static final String KEY_REGULATION_PERIOD_LENGTH = "PERIOD_LENGTH";
    public static final String KEY_NUMBER_OF_PERIODS = "NUMBER_OF_PERIODS";
    public static final String KEY_INTERVAL_LENGTH = "INTERVAL_LENGTH";
    public static final String KEY_HOME_TEAM_COLOR = "HOME_TEAM_COLOR";
    public static final String KEY_AWAY_TEAM_COLOR = "AWAY_TEAM_COLOR";
    public static final String KEY_COUNT_UP_OR_DOWN = "COUNT_UP_OR_DOWN";
    public static final String KEY_BACKGROUND_PAUSED_COLOR = "BACKGROUND_PAUSED_COLOR";
    public static final String KEY_BACKGROUND_EXPIRED_COLOR = "BACKGROUND_EXPIRED_COLOR";
    public static final String KEY_POWER_MODE = "POWER_MODE";

    public static final String KEY_GOOGLE_ACCOUNT = "KEY_GOOGLE_ACCOUNT";
    public static final String KEY_INTERVAL_PATTERN = "KEY_INTERVAL_PATTERN";
    public static final String KEY_INCLUDE_ADDED_TIME = "KEY_INCLUDE_ADDED_TIME";
    public static final String KEY_TIMER_STYLE = "KEY_TIMER_STYLE";
    public static final String KEY_PLAY_EXTRA_TIME = "KEY_PLAY_EXTRA_TIME";
    public static final String KEY_EXTRA_TIME_LENGTH = "KEY_EXTRA_TIME_LENGTH";
    public static final String KEY_NOTIFICATION_DAYS = "KEY_NOTIFICATION_DAYS";
    public static final String KEY_TRAVEL_ALERTS = "KEY_TRAVEL_ALERTS";
    public static final String KEY_TRAVEL_ALERT_MINUTES = "KEY_TRAVEL_ALERT_MINUTES";

    public static final String KEY_WARN_BEFORE_REGULATION_SECS = "KEY_WARN_BEFORE_REGULATION_SECS";
    public static final String KEY_WATCH_HINTS = "KEY_WATCH_HINTS";

    public static final String KEY_KICKOFF_DIRECTION = "KEY_KICKOFF_DIRECTION";

    //! RefWatch calendar query parameters
    public static final String KEY_CALENDAR_QUERY_CALENDAR = "KEY_CALENDAR_QUERY_CALENDAR";
    public static final String KEY_CALENDAR_QUERY_KEYWORDS = "KEY_CALENDAR_QUERY_KEYWORDS";
    public static final String KEY_CALENDAR_QUERY_PAST_DAYS = "KEY_CALENDAR_QUERY_PAST_DAYS";
    public static final String KEY_CALENDAR_QUERY_FUTURE_DAYS = "KEY_CALENDAR_QUERY_FUTURE_DAYS";

    // Reasons for card codes
    public static final String KEY_YELLOW_CARD_CODE = "KEY_YELLOW_CARD_CODE";
    public static final String KEY_RED_CARD_CODE = "KEY_RED_CARD_CODE";

    // Keys for activity and location data

    public static final String KEY_PERIOD_CALORIES = "KEY_PERIOD_CALORIES";
    public static final String KEY_MILLIS_AT_SPEED = "KEY_MILLIS_AT_SPEED";

    public static final String KEY_PERIOD_NUMBERS = "KEY_PERIOD_NUMBERS";
    public static final String KEY_PERIOD_NUM_LOCATIONS = "KEY_PERIOD_NUM_LOCATIONS";
    public static final String KEY_PERIOD_NUM = "KEY_PERIOD_NUM";

    public static final String KEY_PERIOD_STEPS = "KEY_PERIOD_STEPS";

    public static final String KEY_PERIOD_LOCATIONS = "KEY_PERIOD_LOCATIONS";
    public static final String KEY_PERIOD_LOCATION_TIMESTAMP = "KEY_PERIOD_LOCATION_TIMESTAMP";
    public static final String KEY_PERIOD_LOCATION_LATITUDE = "KEY_PERIOD_LOCATION_LATITUDE";
    public static final String KEY_PERIOD_LOCATION_LONGITUDE = "KEY_PERIOD_LOCATION_LONGITUDE";
    public static final String KEY_PERIOD_LOCATION_ACCURACY = "KEY_PERIOD_LOCATION_ACCURACY";
    public static final String KEY_PERIOD_LOCATION_ALTITUDE = "KEY_PERIOD_LOCATION_ALTITUDE";

    public static final String KEY_PERIOD_NUM_LOCATIONS_IN_FIT = "KEY_PERIOD_NUM_LOCATIONS_IN_FIT";

    public static final String KEY_EVENT_ID = "KEY_EVENT_ID";
    public static final String KEY_LOCATION_HISTORY = "KEY_LOCATION_HISTORY";

    //! Location request parameters
    public static final int LOCATION_LOW_FREQUENCY_SECS = 10*60;
    public static final int LOCATION_FASTEST_INTERVAL_SECS = 60;
    /**
     * Equal to LOCATION_LOW_FREQUENCY_SECS, that is 600 seconds.
     */
    public static final int LOCATION_MAX_WAIT_TIME_SECS = LOCATION_LOW_FREQUENCY_SECS;

    static final int LOCATION_MIN_DISTANCE_METERS = 100;

    /**
     * At the 60-second LOCATION_FASTEST_INTERVAL_SECS, 120 points span 7200 seconds, the same as
     * LOCATION_MAX_HISTORY_SECS.
     */
    static final int LOCATION_MAX_POINTS = 120;
    /**
     * 2*60*60 = 7200 seconds, two hours.
     */
    static final int LOCATION_MAX_HISTORY_SECS = 2*60*60;

    /**
     * Request codes have distinct values so that a result for one request cannot be mistaken for
     * another; keep new codes distinct as well.
     */
    public static final int REQUEST_CODE_SETTINGS = 100;
    public static final int REQUEST_CODE_CHECK_PERMISSIONS = 200;
    public static final int REQUEST_CODE_OAUTH = 300;
    public static final int REQUEST_CODE_FINE_LOCATION = 400;
    public static final int REQUEST_CODE_READ_CALENDAR = 500;
    public static final int REQUEST_CODE_WRITE_CALENDAR = 501;
    public static final int REQUEST_CODE_GET_ACCOUNTS = 600;
    public static final int REQUEST_CODE_BODY_SENSORS = 700;

    // Intent extra keys
    public static final String KEY_INTENT_FIT_CONNECTION_RESULT = "KEY_INTENT_FIT_CONNECTION_RESULT";
    public static final String KEY_INTENT_CHECK_PERMISSIONS = "KEY_INTENT_CHECK_PERMISSIONS";
    public static final String KEY_INTENT_DATA_SOURCES_RESULT = "KEY_INTENT_DATA_SOURCES_RESULT";
    public static final String KEY_INTENT_FIT_INSERT_RESULT = "KEY_INTENT_FIT_INSERT_RESULT";
    public static final String KEY_INTENT_SETTINGS = "KEY_INTENT_SETTINGS";
    public static final String KEY_INTENT_GAMES = "KEY_INTENT_GAMES";
    public static final String KEY_INTENT_GOALS_AND_CARDS = "KEY_INTENT_GOALS_AND_CARDS";

    /**
     * Divide a distance in metres by this to get miles; for example, 3218.68 m is 2.0 miles.
     */
    public static final double METRES_PER_MILE = 1609.34;

    //! Speed thresholds in metres per second
    public static final float MAX_WALKING_SPEED_MPERS = 1.78816f;
    /**
     * By value the thresholds rise walking (1.788) < jogging (2.235) < running (3.129) < sprinting
     * (9.8), which differs from the order they are declared in. Any comparison chain must follow
     * value order.
     */
    public static final float MAX_RUNNING_SPEED_MPERS = 3.1292799f;
    public static final float MAX_JOGGING_SPEED_MPERS = 2.2352f;
    public static final float MAX_SPRINTING_SPEED_MPERS = 9.8f;
    //! Constants used in establishing location settings
    public static final float FITNESS_MIN_DISPLACEMENT_METERS = 2.0f;
    public static final float FITNESS_MIN_ACCURACY_METERS = 100.0f;
    public static final int FITNESS_MAX_POINTS = 1000;
    /**
     * At the 60-second warm-up frequency, the 600-second warm-up period covers 10 samples, against
     * 300 samples at the 2-second high frequency.
     */
    public static final int FITNESS_WARMUP_FREQUENCY_SECS = 60;
    public static final int FITNESS_WARMUP_PERIOD_SECS = 10*60;
    public static final int FITNESS_HIGH_FREQUENCY_SECS = 2;
    public static final int FITNESS_FASTEST_INTERVAL_SECS = 1;
    public static final int FITNESS_MAX_WAIT_TIME_SECS = 60;

    /**
     * Slots 0 to 3 of a listener array. MAX_LISTENERS is derived as the last index plus one (4),
     * so adding a slot after DISTANCE_DELTA_IDX means rebasing MAX_LISTENERS on the new last
     * index.
     */
    public static final int ACTIVITY_SAMPLE_LISTENER_IDX = 0;
    public static final int LOCATION_SAMPLE_LISTENER_IDX = 1;
    public static final int SPEED_LISTENER_IDX = 2;
    public static final int DISTANCE_DELTA_IDX = 3;
    public static final int MAX_LISTENERS = DISTANCE_DELTA_IDX + 1;

    /**
     * Extra and result keys carry the package name as a prefix, so they stay unique among extras
     * from other packages.
     */
    public static final String GEO_LOCATION_DATA_EXTRA = "com.quavoza.refwatch.LOCATION_DATA_EXTRA";
    public static final String GEO_RECEIVER = "com.quavoza.refwatch.RECEIVER";
    public static final String GEO_RESULT_DATA_KEY = "com.quavoza.refwatch.RESULT_DATA_KEY";
    public static final String GEO_GAME = "com.quavoza.refwatch.GAME";
    /**
     * Status code representing a successful operation.
     */
    public static final int GEO_SUCCESS_RESULT = 0;
    /**
     * Status code representing a failed operation.
     */
    public static final int GEO_FAILURE_RESULT = 1;

    /**
     * Keys for per-period data.
     */
    public static final String KEY_PERIOD_START_TIME = "KEY_PERIOD_START_TIME";
    public static final String KEY_PERIOD_START_TIMES = "KEY_PERIOD_START_TIMES";
    public static final String KEY_PERIOD_START_BATTERY_PCT = "KEY_PERIOD_START_BATTERY_PCT";
    public static final String KEY_PERIOD_START_BATTERY_PCTS = "KEY_PERIOD_START_BATTERY_PCTS";
    public static final String KEY_PERIOD_END_TIME = "KEY_PERIOD_END_TIME";
    public static final String KEY_PERIOD_END_TIMES = "KEY_PERIOD_END_TIMES";
    public static final String KEY_PERIOD_END_BATTERY_PCT = "KEY_PERIOD_END_BATTERY_PCT";
    public static final String KEY_PERIOD_END_BATTERY_PCTS = "KEY_PERIOD_END_BATTERY_PCTS";

    public static final String KEY_PERIOD_NUMBER = "KEY_PERIOD_NUMBER";
    public static final String KEY_PERIOD_ACCOUNT = "KEY_PERIOD_ACCOUNT";
    public static final String KEY_PERIOD_ACCOUNTS = "KEY_PERIOD_ACCOUNTS";
    public static final String KEY_PERIOD_DATAMAPS = "KEY_PERIOD_DATAMAPS";

    /**
     * The single store for every setting value. All getters, the update and toggle methods, and
     * both SharedPreferences methods go through it, and getSettingsDataMap hands out this same
     * instance.
     */
    private DataMap mSettingsDataMap;

    //! Define default values for metadata
    public RefWatchSettings(Resources resources) {
        // Every setting key must be seeded before any update call, because the didUpdate and
        // toggle methods refuse keys the map does not already contain.
        mSettingsDataMap = new DataMap();

        // Clear any prior values
        mSettingsDataMap.clear();

        // Store defaults for all settings
        updateSettingsDefaults(resources);
    }

    /**
     * Puts a default under every setting key, so each getter has a value right after construction.
     * Period length, number of periods, interval pattern, interval length, count direction, timer
     * style and card reasons come from resources. The rest come from the class constants.
     */
    private void updateSettingsDefaults(Resources resources) {
        // loadSavedSettings does not reuse these resource values. When a key is absent from
        // SharedPreferences it falls back to the class constants instead, for example
        // PERIOD_LENGTH_DEFAULT_SECS (2700) and INTERVAL_LENGTH_DEFAULT (10).
        int periodLengthSecs = resources.getInteger(R.integer.period_length_default_secs);
        int numberOfPeriods = resources.getInteger(R.integer.number_of_periods_default);
        String pattern = resources.getString(R.string.interval_pattern_default);
        int intervalLength = resources.getInteger(R.integer.interval_length_default);
        int countUpOrDown = resources.getInteger(R.integer.count_up_or_down_default);
        String timerStyle = resources.getString(R.string.timer_style_default);
        String[] yellowReasons = resources.getStringArray(R.array.yellow_card_reasons_array);
        String[] redReasons = resources.getStringArray(R.array.red_card_reasons_array);

        mSettingsDataMap.putInt(KEY_CURRENT_PERIOD_LENGTH, periodLengthSecs);
        // Current and regulation period lengths start equal but are separate keys, so later
        // updates can make them diverge.
        mSettingsDataMap.putInt(KEY_REGULATION_PERIOD_LENGTH, periodLengthSecs);
        // The static field is shared by every instance; each construction overwrites it with this
        // resource value, and loadSavedSettings later uses it as its fallback.
        NUMBER_OF_REGULATION_PERIODS = numberOfPeriods;
        mSettingsDataMap.putInt(KEY_NUMBER_OF_PERIODS, NUMBER_OF_REGULATION_PERIODS);
        mSettingsDataMap.putInt(KEY_INTERVAL_LENGTH, intervalLength);
        mSettingsDataMap.putInt(KEY_HOME_TEAM_COLOR, HOME_TEAM_COLOR_DEFAULT);
        mSettingsDataMap.putInt(KEY_AWAY_TEAM_COLOR, AWAY_TEAM_COLOR_DEFAULT);
        mSettingsDataMap.putInt(KEY_COUNT_UP_OR_DOWN, countUpOrDown);
        mSettingsDataMap.putInt(KEY_BACKGROUND_PAUSED_COLOR, BACKGROUND_PAUSED_COLOR_DEFAULT);
        mSettingsDataMap.putInt(KEY_BACKGROUND_EXPIRED_COLOR, BACKGROUND_EXPIRED_COLOR_DEFAULT);
        // Stored as the ordinal, not the enum, which is what getPowerMode indexes back into
        // PowerMode.values().
        mSettingsDataMap.putInt(KEY_POWER_MODE, POWER_MODE_DEFAULT.ordinal());
        mSettingsDataMap.putInt(KEY_RECORD_ACTIVITY, RECORD_ACTIVITY_DEFAULT);
        mSettingsDataMap.putInt(KEY_RECORD_LOCATION, RECORD_LOCATION_DEFAULT);
        mSettingsDataMap.putInt(KEY_RECORD_EVENTS, RECORD_EVENTS_DEFAULT);
        mSettingsDataMap.putString(KEY_GOOGLE_ACCOUNT, GOOGLE_ACCOUNT_DEFAULT);
        mSettingsDataMap.putString(KEY_INTERVAL_PATTERN, pattern);
        mSettingsDataMap.putInt(KEY_INCLUDE_ADDED_TIME, INCLUDE_ADDED_TIME_DEFAULT);
        mSettingsDataMap.putString(KEY_TIMER_STYLE, timerStyle);
        mSettingsDataMap.putInt(KEY_PLAY_EXTRA_TIME, PLAY_EXTRA_TIME_DEFAULT);
        mSettingsDataMap.putInt(KEY_EXTRA_TIME_LENGTH, EXTRA_TIME_LENGTH_DEFAULT);
        mSettingsDataMap.putInt(KEY_NOTIFICATION_DAYS, NOTIFICATION_DAYS_DEFAULT);
        mSettingsDataMap.putInt(KEY_TRAVEL_ALERTS, TRAVEL_ALERTS_DEFAULT);
        mSettingsDataMap.putInt(KEY_TRAVEL_ALERT_MINUTES, TRAVEL_ALERT_MINUTES_DEFAULT);
        mSettingsDataMap.putInt(KEY_WARN_BEFORE_REGULATION_SECS, WARN_BEFORE_REGULATION_SECS_DEFAULT);
        mSettingsDataMap.putInt(KEY_WATCH_HINTS, WATCH_HINTS_DEFAULT);


        mSettingsDataMap.putString(KEY_CALENDAR_QUERY_CALENDAR, CALENDAR_QUERY_CALENDAR_DEFAULT);
        mSettingsDataMap.putString(KEY_CALENDAR_QUERY_KEYWORDS, CALENDAR_QUERY_QUERY_KEYWORDS_DEFAULT);
        mSettingsDataMap.putInt(KEY_CALENDAR_QUERY_PAST_DAYS, CALENDAR_QUERY_PAST_DAYS_DEFAULT);
        mSettingsDataMap.putInt(KEY_CALENDAR_QUERY_FUTURE_DAYS, CALENDAR_QUERY_FUTURE_DAYS_DEFAULT);

        // Defaults only available on mobile device
        if (RefWatchUtil.isMobile()) {
            // On a mobile device the reason lists come from the resource arrays.
            mSettingsDataMap.putStringArray(KEY_YELLOW_CARD_CODE, yellowReasons);
            mSettingsDataMap.putStringArray(KEY_RED_CARD_CODE, redReasons);
        }
        else {
            // Elsewhere the keys are put with no array, so getYellowCardCodes and getRedCardCodes
            // can return null and their callers must allow for it.
            mSettingsDataMap.putStringArray(KEY_YELLOW_CARD_CODE, null);
            mSettingsDataMap.putStringArray(KEY_RED_CARD_CODE, null);
        }
    }

    // Return true iff this actually updated the value of the setting
    public final boolean didUpdateLocalSettingFromKeyValue(String key, int value) {
        // Unknown keys are logged and ignored, so this method cannot add a new setting. Writing
        // the value a key already holds returns false. Example: with the current period length at
        // 2700, passing 2700 returns false, while passing 3000 stores it and returns true.
        boolean result = false;
        if (mSettingsDataMap.containsKey(key)) {
            if (mSettingsDataMap.getInt(key) != value) {
                mSettingsDataMap.putInt(key, value);
                result = true;
            }
        }
        else {
            Log.w(TAG, "Ignoring unknown config key: " + key);
        }
        return result;
    }
    public final boolean didUpdateLocalSettingFromKeyValue(String key, String value) {
        // The comparison calls equals on the stored string. Passing a value equal to the stored
        // one leaves the map untouched and returns false.
        boolean result = false;
        if (mSettingsDataMap.containsKey(key)) {
            if (!mSettingsDataMap.getString(key).equals(value)) {
                mSettingsDataMap.putString(key, value);
                result = true;
            }
        } else {
            Log.w(TAG, "Ignoring unknown config key: " + key);
        }
        return  result;
    }

    public final boolean didUpdateLocalSettingFromKeyValue(String key, ArrayList<String> value) {
        // Unlike the int and String overloads there is no equality check: any known key is
        // overwritten and true is returned even when the list is unchanged.
        boolean result = false;
        if (mSettingsDataMap.containsKey(key)) {
            mSettingsDataMap.putStringArrayList(key, value);
            result = true;
        } else {
            Log.w(TAG, "Ignoring unknown config key: " + key);
        }
        return result;
    }

    public final boolean didUpdateLocalSettingFromKeyValue(String key, String[] value) {
        // Same as the list overload: a known key is always overwritten and reported as updated.
        boolean result = false;
        if (mSettingsDataMap.containsKey(key)) {
            mSettingsDataMap.putStringArray(key, value);
            result = true;
        } else {
            Log.w(TAG, "Ignoring unknown config key: " + key);
        }
        return result;
    }

    public final int toggleLocalSettingFromKey(String key) {
        // Stored 0 becomes 1, and any other value (1, or even 2 or -1) becomes 0. The method
        // returns the value now stored, which is always 0 or 1, so the -1 returned for an unknown
        // key cannot be mistaken for a setting value.
        int result = -1;
        if (mSettingsDataMap.containsKey(key)) {
            if (mSettingsDataMap.getInt(key) == 0) {
                mSettingsDataMap.putInt(key, 1);
            }
            else {
                mSettingsDataMap.putInt(key, 0);
            }
            result = mSettingsDataMap.getInt(key);
        }
        else {
            Log.w(TAG, "Ignoring unknown config key: " + key);
        }
        return  result;
    }


    /**
     * Reads the current value rather than the regulation value; the two are separate keys and can
     * differ.
     */
    public final int getCurrentPeriodLengthSecs () {
        return mSettingsDataMap.getInt(KEY_CURRENT_PERIOD_LENGTH);
    }

    public final int getRegulationPeriodLengthSecs () {
        return mSettingsDataMap.getInt(KEY_REGULATION_PERIOD_LENGTH);
    }

    public final int getNumberOfPeriods() {
        return mSettingsDataMap.getInt(KEY_NUMBER_OF_PERIODS);
    }

    public final int getIntervalLength() {
        return mSettingsDataMap.getInt(KEY_INTERVAL_LENGTH);
    }

    public final int getHomeTeamColor() {
        return mSettingsDataMap.getInt(KEY_HOME_TEAM_COLOR);
    }

    public final int getAwayTeamColor() {
        return mSettingsDataMap.getInt(KEY_AWAY_TEAM_COLOR);
    }

    public final int getCountUpOrDown() {
        return mSettingsDataMap.getInt(KEY_COUNT_UP_OR_DOWN);
    }

    public final int getBackgroundPausedColor() {
        return mSettingsDataMap.getInt(KEY_BACKGROUND_PAUSED_COLOR);
    }

    public final int getBackgroundExpiredColor() {
        return mSettingsDataMap.getInt(KEY_BACKGROUND_EXPIRED_COLOR);
    }

    /**
     * Indexes PowerMode.values() by the stored ordinal, so the saved int depends on the enum's
     * declaration order. A stored value outside 0 to 3 makes the array access throw
     * ArrayIndexOutOfBoundsException.
     */
    public final PowerMode getPowerMode() {
        return PowerMode.values()[mSettingsDataMap.getInt(KEY_POWER_MODE)];
    }

    /**
     * Exactly five keys are listed here. The two card-code keys hold arrays and also return false,
     * so false does not by itself mean the key holds an int.
     */
    public static boolean isStringKey(String key) {
        return key.equals(KEY_GOOGLE_ACCOUNT)
                || key.equals(KEY_TIMER_STYLE)
                || key.equals(KEY_CALENDAR_QUERY_CALENDAR)
                || key.equals(KEY_CALENDAR_QUERY_KEYWORDS)
                || key.equals(KEY_INTERVAL_PATTERN);
    }

    /**
     * Returns true for the listed keys. KEY_COUNT_UP_OR_DOWN counts only when
     * RefWatchUtil.isRefWatchFree() is false; in the free variant that key returns false.
     */
    public static boolean updateLocalOnly(String key) {
        return (key.equals(KEY_COUNT_UP_OR_DOWN) && !RefWatchUtil.isRefWatchFree())
                || key.equals(KEY_BACKGROUND_EXPIRED_COLOR)
                || key.equals(KEY_BACKGROUND_PAUSED_COLOR)
                || key.equals(KEY_RECORD_ACTIVITY)
                || key.equals(KEY_RECORD_LOCATION)
                || key.equals(KEY_RECORD_EVENTS)
                || key.equals(KEY_POWER_MODE)
                || key.equals(KEY_INCLUDE_ADDED_TIME)
                || key.equals(KEY_WARN_BEFORE_REGULATION_SECS);
    }

    /**
     * True only for the four KEY_CALENDAR_QUERY_* keys, the ones that feed the calendar query
     * window and keywords.
     */
    public static boolean didUpdateGameQueryParameter(String key) {
        return key.equals(KEY_CALENDAR_QUERY_CALENDAR)
                || key.equals(KEY_CALENDAR_QUERY_FUTURE_DAYS)
                || key.equals(KEY_CALENDAR_QUERY_KEYWORDS)
                || key.equals(KEY_CALENDAR_QUERY_PAST_DAYS);
    }

    /**
     * Written as KEY_NOTIFICATION_DAYS.equals(key), so a null key returns false. The three methods
     * above call key.equals and would throw NullPointerException on null.
     */
    public static boolean didUpdateNotificationDaysParameter(String key) {
        return KEY_NOTIFICATION_DAYS.equals(key);
    }


    public final int getWarnBeforeRegulationSecs() {
        return mSettingsDataMap.getInt(KEY_WARN_BEFORE_REGULATION_SECS);
    }

    public final int getWatchHints() {
        return mSettingsDataMap.getInt(KEY_WATCH_HINTS);
    }

    /**
     * Returns the live map, not a copy, so anything the caller puts into it changes this object's
     * settings directly.
     */
    public final DataMap getSettingsDataMap() {
        return mSettingsDataMap;
    }

    private int getFitnessMenuItemSet(int item) {
        // Rebuilds the same "KEY_RECORD" plus index key used for the record constants: item 0
        // reads KEY_RECORD_ACTIVITY, 1 reads KEY_RECORD_LOCATION and 2 reads KEY_RECORD_EVENTS.
        int result = mSettingsDataMap.getInt(KEY_RECORD + String.valueOf(item));
        if (result >=0 || result <= 2) {
            return result;
        }
        return -1;
    }

    public final boolean isFitnessMenuItemSet(int item) {
        // Only a stored value of exactly 1 counts as set; 0 and any other value read as not set.
        return getFitnessMenuItemSet(item) == 1;
    }

    public final String getGoogleAccount() {
        return mSettingsDataMap.getString(KEY_GOOGLE_ACCOUNT);
    }

    public final String getIntervalPattern() {
        return mSettingsDataMap.getString(KEY_INTERVAL_PATTERN);
    }

    public final int getIncludeAddedTime() {
        return mSettingsDataMap.getInt(KEY_INCLUDE_ADDED_TIME);
    }


    public final String getCalendarQueryKeywords() {
        return mSettingsDataMap.getString(KEY_CALENDAR_QUERY_KEYWORDS);
    }

    public final String getCalendarQueryCalendar() {
        return mSettingsDataMap.getString(KEY_CALENDAR_QUERY_CALENDAR);
    }

    public final int getCalendarQueryPastDays() {
        return mSettingsDataMap.getInt(KEY_CALENDAR_QUERY_PAST_DAYS);
    }

    public final int getCalendarQueryFutureDays() {
        return mSettingsDataMap.getInt(KEY_CALENDAR_QUERY_FUTURE_DAYS);
    }

    public final String getTimerStyle() {
        return mSettingsDataMap.getString(KEY_TIMER_STYLE);
    }

    public final int getPlayExtraTime() {
        return mSettingsDataMap.getInt(KEY_PLAY_EXTRA_TIME);
    }

    /**
     * Only the stored value 1 means extra time is played.
     */
    public final boolean isPlayExtraTime() {
        return (getPlayExtraTime() == 1);
    }

    public final int getExtraTimeLengthMins() {
        return mSettingsDataMap.getInt(KEY_EXTRA_TIME_LENGTH);
    }

    public final int getNotificationDays() {
        return mSettingsDataMap.getInt(KEY_NOTIFICATION_DAYS);
    }

    public final int getTravelAlerts() {
        return mSettingsDataMap.getInt(KEY_TRAVEL_ALERTS);
    }

    public final int getTravelAlertMinutes() {
        return mSettingsDataMap.getInt(KEY_TRAVEL_ALERT_MINUTES);
    }
    /**
     * May be null on a non-mobile device, where updateSettingsDefaults puts no array.
     */
    public final String[] getYellowCardCodes () {
        return mSettingsDataMap.getStringArray(KEY_YELLOW_CARD_CODE);
    }

    public final String[] getRedCardCodes () {
        return mSettingsDataMap.getStringArray(KEY_RED_CARD_CODE);
    }

    /**
     * Passes each saved value through didUpdateLocalSettingFromKeyValue, so only keys already
     * seeded can change, and the per-key update results are discarded. Absent keys fall back to
     * the class constants, not the resource defaults. Keys outside this list, such as timer style,
     * interval pattern, notification days, travel alerts, calendar query settings and card codes,
     * keep whatever the map already holds.
     */
    public final void loadSavedSettings(SharedPreferences savedSettings) {

        didUpdateLocalSettingFromKeyValue(
                KEY_CURRENT_PERIOD_LENGTH,
                savedSettings.getInt(
                        KEY_CURRENT_PERIOD_LENGTH,
                        PERIOD_LENGTH_DEFAULT_SECS
                )
        );
        didUpdateLocalSettingFromKeyValue(
                KEY_REGULATION_PERIOD_LENGTH,
                savedSettings.getInt(
                        KEY_REGULATION_PERIOD_LENGTH,
                        PERIOD_LENGTH_DEFAULT_SECS
                )
        );
        // The fallback is the static NUMBER_OF_REGULATION_PERIODS, so it depends on the most
        // recent construction having set it from resources.
        didUpdateLocalSettingFromKeyValue(
                KEY_NUMBER_OF_PERIODS,
                savedSettings.getInt(
                        KEY_NUMBER_OF_PERIODS,
                        NUMBER_OF_REGULATION_PERIODS
                )
        );
        didUpdateLocalSettingFromKeyValue(
                KEY_INTERVAL_LENGTH,
                savedSettings.getInt(
                        KEY_INTERVAL_LENGTH,
                        INTERVAL_LENGTH_DEFAULT
                )
        );
        didUpdateLocalSettingFromKeyValue(
                KEY_HOME_TEAM_COLOR,
                savedSettings.getInt(KEY_HOME_TEAM_COLOR,
                        HOME_TEAM_COLOR_DEFAULT
                )
        );

        didUpdateLocalSettingFromKeyValue(
                KEY_AWAY_TEAM_COLOR,
                savedSettings.getInt(
                        KEY_AWAY_TEAM_COLOR,
                        AWAY_TEAM_COLOR_DEFAULT
                )
        );

        didUpdateLocalSettingFromKeyValue(
                KEY_COUNT_UP_OR_DOWN,
                savedSettings.getInt(
                        KEY_COUNT_UP_OR_DOWN,
                        COUNT_UP_OR_DOWN_DEFAULT
                )
        );
        didUpdateLocalSettingFromKeyValue(
                KEY_BACKGROUND_PAUSED_COLOR,
                savedSettings.getInt(
                        KEY_BACKGROUND_PAUSED_COLOR,
                        BACKGROUND_PAUSED_COLOR_DEFAULT
                )
        );
        didUpdateLocalSettingFromKeyValue(
                KEY_BACKGROUND_EXPIRED_COLOR,
                savedSettings.getInt(
                        KEY_BACKGROUND_EXPIRED_COLOR,
                        BACKGROUND_EXPIRED_COLOR_DEFAULT
                )
        );
        // The saved value is an ordinal; it is read back as a plain int and only turned into
        // PowerMode by getPowerMode.
        didUpdateLocalSettingFromKeyValue(
                KEY_POWER_MODE,
                savedSettings.getInt(
                        KEY_POWER_MODE,
                        POWER_MODE_DEFAULT.ordinal()
                )
        );

        didUpdateLocalSettingFromKeyValue(
                KEY_RECORD_ACTIVITY,
                savedSettings.getInt(
                        KEY_RECORD_ACTIVITY,
                        RECORD_ACTIVITY_DEFAULT
                )
        );
        didUpdateLocalSettingFromKeyValue(
                KEY_RECORD_LOCATION,
                savedSettings.getInt(
                        KEY_RECORD_LOCATION,
                        RECORD_LOCATION_DEFAULT
                )
        );

        didUpdateLocalSettingFromKeyValue(
                KEY_RECORD_EVENTS,
                savedSettings.getInt(
                        KEY_RECORD_EVENTS,
                        RECORD_EVENTS_DEFAULT
                )
        );

        // The String overload is used here because the account is the one string among the
        // persisted keys.
        didUpdateLocalSettingFromKeyValue(
                KEY_GOOGLE_ACCOUNT,
                savedSettings.getString(KEY_GOOGLE_ACCOUNT,
                GOOGLE_ACCOUNT_DEFAULT)
        );

        didUpdateLocalSettingFromKeyValue(
                KEY_INCLUDE_ADDED_TIME,
                savedSettings.getInt(KEY_INCLUDE_ADDED_TIME,
                INCLUDE_ADDED_TIME_DEFAULT)
        );

        didUpdateLocalSettingFromKeyValue(
                KEY_PLAY_EXTRA_TIME,
                savedSettings.getInt(KEY_PLAY_EXTRA_TIME,
                PLAY_EXTRA_TIME_DEFAULT)
        );
        didUpdateLocalSettingFromKeyValue(
                KEY_EXTRA_TIME_LENGTH,
                savedSettings.getInt(KEY_EXTRA_TIME_LENGTH,
                EXTRA_TIME_LENGTH_DEFAULT)
        );
    }

    /**
     * Writes the same 17 keys that loadSavedSettings reads, so a save followed by a load restores
     * them. Settings outside that list are not written to SharedPreferences by this method.
     */
    public final void putSavedSettings(SharedPreferences savedSettings) {
        SharedPreferences.Editor editSettings = savedSettings.edit();

        editSettings.putInt(KEY_CURRENT_PERIOD_LENGTH,
                mSettingsDataMap.getInt(KEY_CURRENT_PERIOD_LENGTH));

        editSettings.putInt(KEY_REGULATION_PERIOD_LENGTH,
                mSettingsDataMap.getInt(KEY_REGULATION_PERIOD_LENGTH));

        editSettings.putInt(KEY_INTERVAL_LENGTH,
                mSettingsDataMap.getInt(KEY_INTERVAL_LENGTH));

        editSettings.putInt(KEY_HOME_TEAM_COLOR,
                mSettingsDataMap.getInt(KEY_HOME_TEAM_COLOR));

        editSettings.putInt(KEY_AWAY_TEAM_COLOR,
                mSettingsDataMap.getInt(KEY_AWAY_TEAM_COLOR));

        editSettings.putInt(KEY_NUMBER_OF_PERIODS,
                mSettingsDataMap.getInt(KEY_NUMBER_OF_PERIODS));

        editSettings.putInt(KEY_COUNT_UP_OR_DOWN,
                mSettingsDataMap.getInt(KEY_COUNT_UP_OR_DOWN));

        editSettings.putInt(KEY_BACKGROUND_PAUSED_COLOR,
                mSettingsDataMap.getInt(KEY_BACKGROUND_PAUSED_COLOR));

        editSettings.putInt(KEY_BACKGROUND_EXPIRED_COLOR,
                mSettingsDataMap.getInt(KEY_BACKGROUND_EXPIRED_COLOR));

        editSettings.putInt(KEY_POWER_MODE,
                mSettingsDataMap.getInt(KEY_POWER_MODE));

        // Store local fitness settings
        editSettings.putInt(KEY_RECORD_ACTIVITY,
                mSettingsDataMap.getInt(KEY_RECORD_ACTIVITY));
        editSettings.putInt(KEY_RECORD_LOCATION,
                mSettingsDataMap.getInt(KEY_RECORD_LOCATION));
        editSettings.putInt(KEY_RECORD_EVENTS,
                mSettingsDataMap.getInt(KEY_RECORD_EVENTS));

        editSettings.putString(KEY_GOOGLE_ACCOUNT,
                mSettingsDataMap.getString(KEY_GOOGLE_ACCOUNT));

        editSettings.putInt(KEY_INCLUDE_ADDED_TIME,
                mSettingsDataMap.getInt(KEY_INCLUDE_ADDED_TIME));

        editSettings.putInt(KEY_PLAY_EXTRA_TIME,
                mSettingsDataMap.getInt(KEY_PLAY_EXTRA_TIME));
        editSettings.putInt(KEY_EXTRA_TIME_LENGTH,
                mSettingsDataMap.getInt(KEY_EXTRA_TIME_LENGTH));

        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // a read straight after this call already sees the new values.
        editSettings.apply();
    }

    public enum Team {
        HOME,
        AWAY
    }

    /**
     * Declaration order fixes the stored ordinals: POWER_SAVE 0, DIMMED 1, MONOCHROME 2, COLOR 3.
     * Inserting or reordering constants changes what previously saved ints mean.
     */
    public enum PowerMode {
        POWER_SAVE,
        DIMMED,
        MONOCHROME,
        COLOR,
    }

    /**
     * A mutable static with an initial value of 2, overwritten from resources by each
     * RefWatchSettings construction. All instances share it, and loadSavedSettings reads it as the
     * fallback for KEY_NUMBER_OF_PERIODS.
     */
    public static int NUMBER_OF_REGULATION_PERIODS = 2;
}
