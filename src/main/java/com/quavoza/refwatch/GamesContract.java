/*
 * Defines the SQLite schema as string constants: the database file name and version, plus one
 * nested class each for the games, locations, events and periods tables. Each class has its table
 * and column names, the CREATE and DROP statements, its indexes, and the selection and ordering
 * clauses to use with them. Each PROJECTION array comes with *_INDEX constants that give each
 * column's position in the array. The events and periods rows point to a game through GAME_ID,
 * with a foreign key to GAMES._id that cascades on delete.
 */
package com.quavoza.refwatch;

import android.provider.BaseColumns;

/**
 * GamesContract provides names for databases, tables and columns
 */
class GamesContract {
    static final int DATABASE_VERSION = 460203;
    static final String DATABASE_NAME = "Games.db";

    // Suppress default constructor for noninstantiability
    private GamesContract() {
    }

    /**
     * Main Game table contents
     */
    public static class Games implements BaseColumns {
        static final String TABLE_NAME = "GAMES";
        static final String COLUMN_DESCRIPTION = "DESCRIPTION";
        static final String COLUMN_TITLE = "TITLE";
        static final String COLUMN_LOCATION = "LOCATION";
        static final String COLUMN_ACTUAL_START_MILLIS = "ACTUAL_START_MILLIS";
        static final String COLUMN_ACTUAL_END_MILLIS = "ACTUAL_END_MILLIS";
        static final String COLUMN_SCHEDULED_START_MILLIS = "SCHEDULED_START_MILLIS";
        static final String COLUMN_SCHEDULED_END_MILLIS = "SCHEDULED_END_MILLIS";
        static final String COLUMN_SCHEDULED_LOCATION = "SCHEDULED_LOCATION";
        static final String COLUMN_HOME_TEAM_COLOR = "HOME_TEAM_COLOR";
        static final String COLUMN_AWAY_TEAM_COLOR = "AWAY_TEAM_COLOR";
        static final String COLUMN_HOME_TEAM_SCORE = "HOME_TEAM_SCORE";
        static final String COLUMN_AWAY_TEAM_SCORE = "AWAY_TEAM_SCORE";
        static final String COLUMN_DATA_MAP_VERSION = "DATA_MAP_VERSION";
        static final String COLUMN_ARRIVE_BEFORE_MINUTES = "ARRIVE_BEFORE_MINUTES";
        static final String COLUMN_EVENT_ID = "EVENT_ID";
        /**
         * The *_INDEX constants below are positions in this array, not in the table; reordering or
         * adding entries here means changing those indexes too, e.g. LOCATION sits at 8 because it
         * is the ninth entry.
         */
        static final String[] PROJECTION = {_ID, COLUMN_ACTUAL_START_MILLIS, COLUMN_ACTUAL_END_MILLIS, COLUMN_HOME_TEAM_COLOR, COLUMN_AWAY_TEAM_COLOR, COLUMN_HOME_TEAM_SCORE, COLUMN_AWAY_TEAM_SCORE, COLUMN_DATA_MAP_VERSION, COLUMN_LOCATION};
        static final int COLUMN_ID_INDEX = 0;
        static final int COLUMN_ACTUAL_START_MILLIS_INDEX = 1;
        static final int COLUMN_ACTUAL_END_MILLIS_INDEX = 2;
        static final int COLUMN_HOME_TEAM_COLOR_INDEX = 3;
        static final int COLUMN_AWAY_TEAM_COLOR_INDEX = 4;
        static final int COLUMN_HOME_TEAM_SCORE_INDEX = 5;
        static final int COLUMN_AWAY_TEAM_SCORE_INDEX = 6;
        static final int COLUMN_DATA_MAP_VERSION_INDEX = 7;
        static final int COLUMN_LOCATION_INDEX = 8;
        /**
         * The single placeholder takes the game id; _ID comes from BaseColumns.
         */
        static final String WHERE = _ID + "= ?";
        static final String SQL_DROP_TABLE = "DROP TABLE IF EXISTS " + TABLE_NAME;
        /**
         * SQLite gives rows that already exist NULL in the added column, and it raises an error if
         * the column is already there, so this should only run on a table created without
         * DATA_MAP_VERSION.
         */
        static final String ADD_COLUMN_DATA_MAP_VERSION = "ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + COLUMN_DATA_MAP_VERSION + " INTEGER";
        /**
         * The game id is a TEXT primary key, so ids are supplied by the caller rather than
         * generated, and inserting a second row with the same id fails the uniqueness check.
         */
        static final String SQL_CREATE_TABLE =
                "CREATE TABLE " + TABLE_NAME + " (" +
                        _ID + " TEXT PRIMARY KEY," +
                        COLUMN_ARRIVE_BEFORE_MINUTES + " INTEGER," +
                        COLUMN_EVENT_ID + " INTEGER," +
                        COLUMN_SCHEDULED_START_MILLIS + " INTEGER," +
                        COLUMN_SCHEDULED_END_MILLIS + " INTEGER," +
                        COLUMN_SCHEDULED_LOCATION + " TEXT," +
                        COLUMN_TITLE + " TEXT," +
                        COLUMN_DESCRIPTION + " TEXT," +
                        COLUMN_ACTUAL_START_MILLIS + " INTEGER," +
                        COLUMN_ACTUAL_END_MILLIS + " INTEGER," +
                        COLUMN_HOME_TEAM_COLOR + " INTEGER," +
                        COLUMN_AWAY_TEAM_COLOR + " INTEGER," +
                        COLUMN_HOME_TEAM_SCORE + " INTEGER," +
                        COLUMN_AWAY_TEAM_SCORE + " INTEGER," + COLUMN_DATA_MAP_VERSION +
                        " INTEGER," + COLUMN_LOCATION + " TEXT)";
        /**
         * SQLite column names are case-insensitive, so "_ID" here matches the "_id" column from
         * BaseColumns.
         */
        static final String SQL_DELETE_BY_ID =
                "_ID = ?";
        /**
         * This holds only the head of the statement; the column list and values have to be
         * appended before it can run.
         */
        static final String SQL_INSERT =
                "INSERT INTO " + TABLE_NAME;
        static final String SQL_CREATE_INDEX = "CREATE INDEX IF NOT EXISTS GAMES__id_IDX ON GAMES (_id)";
        static final String ORDER_BY_ID_ASC = " " + _ID + " ASC";
        static final String ORDER_BY_ID_DESC = " " + _ID + " DESC";

    }

    /**
     *
     * Location table contents
     *
     */
    static class Locations {
        static final String TABLE_NAME = "LOCATIONS";
        @SuppressWarnings("unused")
        static final String COLUMN_GAME_ID = "GAME_ID";
        static final String COLUMN_TIME_MILLIS = "TIME_MILLIS";
        static final String COLUMN_LATITUDE = "LATITUDE";
        @SuppressWarnings("unused")
        static final String COLUMN_LONGITUDE = "LONGITUDE";
        static final String COLUMN_ALTITUDE = "ALTITUDE";
        static final String COLUMN_SPEED = "SPEED";
        static final String COLUMN_BEARING = "BEARING";
        static final String COLUMN_ACCURACY = "ACCURACY";
        @SuppressWarnings("WeakerAccess")
        static final String COLUMN_DESCRIPTION = "DESCRIPTION";
        static final String ORDER_BY = " " + COLUMN_TIME_MILLIS + " ASC";
        /**
         * The index is UNIQUE, so two location rows with the same TIME_MILLIS cannot both be
         * stored, even when they belong to different games.
         */
        static final String SQL_CREATE_INDEX = "CREATE UNIQUE INDEX IF NOT EXISTS " + TABLE_NAME + "_" +
                COLUMN_TIME_MILLIS + " ON " + TABLE_NAME + " (" + COLUMN_TIME_MILLIS + ")";
        /**
         * The dropped name is built from the same parts as the index created just above, so both
         * must change together to keep referring to the same index.
         */
        static final String SQL_DROP_INDEX_COLUMN_TIME_MILLIS =
                "DROP INDEX " + TABLE_NAME + "_" + COLUMN_TIME_MILLIS;
        /**
         * BETWEEN is inclusive at both ends, so bounds 1000 and 2000 match rows stamped exactly
         * 1000 or 2000 as well as those in between.
         */
        static final String WHERE = COLUMN_TIME_MILLIS + " BETWEEN ? AND ?";
        /**
         * This table declares no primary key or foreign key, so deleting a game does not cascade
         * to its location rows.
         */
        static final String SQL_CREATE_TABLE =
                "CREATE TABLE " + TABLE_NAME + " (" +
                        COLUMN_GAME_ID + " TEXT," +
                        COLUMN_TIME_MILLIS + " INTEGER," +
                        COLUMN_LATITUDE + " DOUBLE," +
                        COLUMN_LONGITUDE + " DOUBLE," +
                        COLUMN_ALTITUDE + " DOUBLE," +
                        COLUMN_SPEED + " FLOAT," +
                        COLUMN_BEARING + " FLOAT," +
                        COLUMN_ACCURACY + " FLOAT," +
                        COLUMN_DESCRIPTION + " TEXT)";
        static final String SQL_DROP_TABLE = "DROP TABLE IF EXISTS " + TABLE_NAME;
        /**
         * The *_INDEX constants below give positions in this array, e.g. LONGITUDE is 2.
         */
        static final String[] PROJECTION = {COLUMN_TIME_MILLIS, COLUMN_LATITUDE, COLUMN_LONGITUDE,
                COLUMN_ALTITUDE, COLUMN_SPEED, COLUMN_BEARING, COLUMN_ACCURACY};
        static final int COLUMN_TIME_MILLIS_INDEX = 0;
        static final int COLUMN_LATITUDE_INDEX = 1;
        static final int COLUMN_LONGITUDE_INDEX = 2;
        static final int COLUMN_ALTITUDE_INDEX = 3;
        static final int COLUMN_SPEED_INDEX = 4;
        static final int COLUMN_BEARING_INDEX = 5;
        static final int COLUMN_ACCURACY_INDEX = 6;
        static final int COLUMN_DESCRIPTION_INDEX = 7;
        /**
         * Location rows are deleted by time range with the same inclusive BETWEEN as WHERE, not by
         * game id.
         */
        static final String SQL_DELETE_BY_ID =
                COLUMN_TIME_MILLIS + " BETWEEN ? AND ?";

    }

    /**
     * Event Table
     */
    static class Events implements BaseColumns {
        /**
         * Members here are referenced as Events.X because several are declared further down; a
         * qualified forward reference is allowed in a static initializer, and since these are
         * constant strings the compiler folds them in, so declaration order does not affect the
         * values.
         */
        static final String ORDER_BY = " " + Events.COLUMN_EVENT_TIME_MILLIS + " ASC";
        /**
         * The composite index serves lookups by game and by game plus period, matching WHERE and
         * the period column.
         */
        static final String SQL_CREATE_INDEX = "CREATE INDEX IF NOT EXISTS EVENTS_COLUMN_GAME_ID_PERIOD_NUM_IDX ON EVENTS (GAME_ID,PERIOD_NUM)";
        @SuppressWarnings("FieldCanBeLocal")
        static final String TABLE_NAME = "EVENTS";
        @SuppressWarnings("WeakerAccess")
        static final String WHERE = Events.COLUMN_GAME_ID + "= ?";
        static final String SQL_DROP_TABLE = "DROP TABLE IF EXISTS " + TABLE_NAME;
        /**
         * The *_INDEX constants below match this order, from PERIOD_NUM at 0 to DESCRIPTION at 7;
         * the event _ID and GAME_ID are not selected.
         */
        @SuppressWarnings("WeakerAccess")
        static final String[] PROJECTION = {Events.COLUMN_PERIOD_NUM, Events.COLUMN_EVENT_TIME_MILLIS, Events.COLUMN_EVENT_GAME_TIME_SEC,
                Events.COLUMN_EVENT_TYPE, Events.COLUMN_TEAM, Events.COLUMN_PLAYER_NUMBER, Events.COLUMN_CARD_CODE, Events.COLUMN_DESCRIPTION};
        @SuppressWarnings("WeakerAccess")
        static final int COLUMN_PERIOD_NUM_INDEX = 0;
        @SuppressWarnings("WeakerAccess")
        static final String COLUMN_PERIOD_NUM = "PERIOD_NUM";
        static final int COLUMN_EVENT_TIME_MILLIS_INDEX = 1;
        static final String COLUMN_EVENT_TIME_MILLIS = "EVENT_TIME_MILLIS";
        static final int COLUMN_EVENT_GAME_TIME_SEC_INDEX = 2;
        static final String COLUMN_EVENT_GAME_TIME_SEC = "EVENT_GAME_TIME_SEC";
        @SuppressWarnings("unused")
        static final int COLUMN_EVENT_TYPE_INDEX = 3;
        static final String COLUMN_EVENT_TYPE = "EVENT_TYPE";
        static final int COLUMN_TEAM_INDEX = 4;
        static final String COLUMN_TEAM = "TEAM";
        static final int COLUMN_PLAYER_NUMBER_INDEX = 5;
        static final String COLUMN_PLAYER_NUMBER = "PLAYER_NUMBER";
        @SuppressWarnings("unused")
        static final int COLUMN_CARD_CODE_INDEX = 6;
        static final String COLUMN_CARD_CODE = "CARD_CODE";
        @SuppressWarnings("unused")
        static final int COLUMN_DESCRIPTION_INDEX = 7;
        static final String COLUMN_DESCRIPTION = "DESCRIPTION";
        static final String COLUMN_GAME_ID = "GAME_ID";
        static final String COLUMN_4600_PERIOD_ID = "PERIOD_ID";

        /**
         * Event ids are generated by AUTOINCREMENT. The foreign key ties each event to a game, and
         * ON DELETE CASCADE removes a game's events along with it; SQLite applies that only while
         * foreign key enforcement is turned on for the connection.
         */
        static final String SQL_CREATE_TABLE =
                "CREATE TABLE " + Events.TABLE_NAME + " (" +
                        Events._ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
                        Events.COLUMN_GAME_ID + " TEXT," +
                        Events.COLUMN_PERIOD_NUM + " INTEGER," +
                        Events.COLUMN_EVENT_TIME_MILLIS + " INTEGER," +
                        Events.COLUMN_EVENT_GAME_TIME_SEC + " INTEGER," +
                        Events.COLUMN_EVENT_TYPE + " TEXT," +
                        Events.COLUMN_TEAM + " TEXT," +
                        Events.COLUMN_PLAYER_NUMBER + " TEXT," +
                        Events.COLUMN_CARD_CODE + " TEXT," +
                        Events.COLUMN_DESCRIPTION + " TEXT, FOREIGN KEY(" + Events.COLUMN_GAME_ID + ") REFERENCES " +
                        Games.TABLE_NAME + "(" + Games._ID + ") ON DELETE CASCADE)";
    }

    /**
     * Period Table
     */
    static class Periods implements BaseColumns {
        /**
         * The indexes are listed by name, not by position, but each one equals its column's place
         * in PROJECTION below, from _ID at 0 to DESCRIPTION at 16; the two must be kept in step.
         */
        static final int COLUMN_ACTUAL_START_MILLIS_INDEX = 3;
        static final int COLUMN_ACTUAL_END_MILLIS_INDEX = 4;
        static final int COLUMN_CALORIES_INDEX = 10;
        static final int COLUMN_DESCRIPTION_INDEX = 16;
        static final int COLUMN_DISTANCE_METRES_INDEX = 12;
        static final int COLUMN_END_BATTERY_PCT_INDEX = 6;
        static final int COLUMN_GAME_ID_INDEX = 1;
        static final int COLUMN_GOOGLE_ACCOUNT_NAME_INDEX = 7;
        static final int COLUMN_NUM_LOCATIONS_INDEX = 8;
        static final int COLUMN_NUM_LOCATIONS_IN_FIT_INDEX = 9;
        @SuppressWarnings("WeakerAccess")
        static final int COLUMN_PERIOD_NUM_INDEX = 2;
        static final int COLUMN_RUNNING_MILLIS_INDEX = 14;
        static final int COLUMN_SPRINTING_MILLIS_INDEX = 15;
        static final int COLUMN_START_BATTERY_PCT_INDEX = 5;
        static final int COLUMN_STEPS_INDEX = 11;
        static final int COLUMN_WALKING_MILLIS_INDEX = 13;
        static final String COLUMN_GAME_ID = "GAME_ID";
        static final String COLUMN_PERIOD_NUM = "PERIOD_NUM";
        static final String COLUMN_ACTUAL_START_MILLIS = "ACTUAL_START_MILLIS";
        static final String COLUMN_ACTUAL_END_MILLIS = "ACTUAL_END_MILLIS";
        static final String COLUMN_START_BATTERY_PCT = "START_BATTERY_PCT";
        static final String COLUMN_END_BATTERY_PCT = "END_BATTERY_PCT";
        static final String COLUMN_GOOGLE_ACCOUNT_NAME = "GOOGLE_ACCOUNT_NAME";
        static final String COLUMN_NUM_LOCATIONS = "NUM_LOCATIONS";
        static final String COLUMN_NUM_LOCATIONS_IN_FIT = "NUM_LOCATIONS_IN_FIT";
        static final String COLUMN_CALORIES = "CALORIES";
        static final String COLUMN_STEPS = "STEPS";
        static final String COLUMN_DISTANCE_METRES = "DISTANCE_METRES";
        static final String COLUMN_WALKING_MILLIS = "WALKING_MILLIS";
        static final String COLUMN_RUNNING_MILLIS = "RUNNING_MILLIS";
        static final String COLUMN_SPRINTING_MILLIS = "SPRINTING_MILLIS";
        @SuppressWarnings("WeakerAccess")
        static final String COLUMN_DESCRIPTION = "DESCRIPTION";
        @SuppressWarnings("WeakerAccess")
        static final String TABLE_NAME = "PERIODS";
        @SuppressWarnings("WeakerAccess")
        static final String WHERE = COLUMN_GAME_ID + "= ?";
        /**
         * The same game-plus-period pairing as the events index, for reading one game's periods in
         * PERIOD_NUM order.
         */
        static final String SQL_CREATE_INDEX = "CREATE INDEX IF NOT EXISTS PERIODS_COLUMN_GAME_ID_PERIOD_NUM_IDX ON PERIODS (GAME_ID,PERIOD_NUM)";
        static final String ORDER_BY = " " + COLUMN_PERIOD_NUM + " ASC";
        static final String SQL_DROP_TABLE = "DROP TABLE IF EXISTS " + TABLE_NAME;
        static final String[] PROJECTION = {
                Periods._ID,
                Periods.COLUMN_GAME_ID,
                Periods.COLUMN_PERIOD_NUM,
                Periods.COLUMN_ACTUAL_START_MILLIS,
                Periods.COLUMN_ACTUAL_END_MILLIS,
                Periods.COLUMN_START_BATTERY_PCT,
                Periods.COLUMN_END_BATTERY_PCT,
                Periods.COLUMN_GOOGLE_ACCOUNT_NAME,
                Periods.COLUMN_NUM_LOCATIONS,
                Periods.COLUMN_NUM_LOCATIONS_IN_FIT,
                Periods.COLUMN_CALORIES,
                Periods.COLUMN_STEPS,
                Periods.COLUMN_DISTANCE_METRES,
                Periods.COLUMN_WALKING_MILLIS,
                Periods.COLUMN_RUNNING_MILLIS,
                Periods.COLUMN_SPRINTING_MILLIS,
                Periods.COLUMN_DESCRIPTION
        };
        /**
         * Like events, periods get AUTOINCREMENT ids and a foreign key to GAMES._id that cascades
         * on delete.
         */
        static final String SQL_CREATE_TABLE =
                "CREATE TABLE " + TABLE_NAME + " (" +
                        Periods._ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
                        COLUMN_GAME_ID + " TEXT," +
                        COLUMN_PERIOD_NUM + " INTEGER," +
                        COLUMN_ACTUAL_START_MILLIS + " INTEGER," +
                        COLUMN_ACTUAL_END_MILLIS + " INTEGER," +
                        COLUMN_START_BATTERY_PCT + " FLOAT," +
                        COLUMN_END_BATTERY_PCT + " FLOAT," +
                        COLUMN_GOOGLE_ACCOUNT_NAME + " TEXT," +
                        COLUMN_NUM_LOCATIONS + " INTEGER," +
                        COLUMN_NUM_LOCATIONS_IN_FIT + " INTEGER," +
                        COLUMN_CALORIES + " INTEGER," +
                        COLUMN_STEPS + " INTEGER," +
                        COLUMN_DISTANCE_METRES + " INTEGER," +
                        COLUMN_WALKING_MILLIS + " INTEGER," +
                        COLUMN_RUNNING_MILLIS + " INTEGER," +
                        COLUMN_SPRINTING_MILLIS + " INTEGER," +
                        COLUMN_DESCRIPTION + " TEXT, FOREIGN KEY(" + COLUMN_GAME_ID + ") REFERENCES " +
                        Games.TABLE_NAME + "(" + Games._ID + ") ON DELETE CASCADE)";

    }
}
