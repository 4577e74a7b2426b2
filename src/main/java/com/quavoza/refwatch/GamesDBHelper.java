/*
 * Stores refereed games in SQLite, with one GAMES row per game ID and PERIODS and EVENTS rows tied
 * to it by foreign keys that cascade on delete. A separate LOCATIONS table holds timestamped
 * position fixes and has no link to games. Callers get the one shared helper through getInstance
 * and open the database with openGamesDB; every other method reaches the database through
 * getGamesDB, so that open must come first. Incoming games replace any stored copy in one
 * transaction on a background task, and the context last passed to getInstance is then told. Reads
 * rebuild a WatchGame from a GAMES cursor, its periods, its events and the stored location nearest
 * its start, and the same reads feed a plain-text report of all games.
 */
package com.quavoza.refwatch;

import android.content.ContentValues;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.location.Location;
import android.util.Log;

import com.google.android.gms.wearable.DataMap;
import com.quavoza.refwatch.common.AsyncDBTask;
import com.quavoza.refwatch.common.Event;
import com.quavoza.refwatch.common.Game;
import com.quavoza.refwatch.common.Period;
import com.quavoza.refwatch.common.RefWatchSettings;
import com.quavoza.refwatch.common.RefWatchUtil;
import com.quavoza.refwatch.common.SortedLocationList;
import com.quavoza.refwatch.common.WatchGame;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.TimeUnit;

/**
 * Singleton open helper that also keeps the open database handle, so all callers share one
 * connection and one set of tables.
 */
class GamesDBHelper extends SQLiteOpenHelper  {
	/**
	 * The one shared helper, created by the first getInstance call that has a context and never
	 * replaced afterwards.
	 */
	private static GamesDBHelper mInstance = null;
	/**
	 * The handle from the open call, or null before openGamesDB and after closeGamesDB; the
	 * instance methods read it through getGamesDB.
	 */
	private SQLiteDatabase mGamesDB = null;
	/**
	 * The last context given, so the live activity is the one told of stored games.
	 */
	private static RefWatchFragInterface mRWFI;

	private final static String TAG = SQLiteOpenHelper.class.toString();

	private GamesDBHelper(Context context)
	{
		// onUpgrade branches on the version a database was made with. Raising this needs a
		// matching branch there.
		super(context, GamesContract.DATABASE_NAME, null, GamesContract.DATABASE_VERSION);
	}

	/**
	 * Only the first non-null context creates the instance, and it must implement
	 * RefWatchFragInterface, or the cast throws. A later context becomes the one told of stored
	 * games. With a null context this returns the existing instance, or null if none exists yet.
	 */
	static GamesDBHelper getInstance(Context context)
	{
		// A null context never creates the instance, so callers that pass null get back whatever
		// already exists.
		if ((mInstance == null) && (context != null))
		{
			mInstance = new GamesDBHelper(context);
		}
		if (context != null)
		{
			mRWFI = ((RefWatchFragInterface)context);
		}
		return mInstance;
	}

	SQLiteDatabase getGamesDB()
	{
		return mGamesDB;
	}

	/**
	 * Returns the database only on the call that actually opens it. Once it is open, a later call
	 * returns null, and callers use getGamesDB to get the open handle.
	 */
	SQLiteDatabase openGamesDB()
	{
		if ((mGamesDB == null) && (mInstance != null))
		{
			mGamesDB = mInstance.getWritableDatabase();
			return mGamesDB;
		}
		return null;
	}

	/**
	 * Returns true only when a handle existed and reports itself closed after close(); with
	 * nothing open it returns false. The handle is dropped either way, so the next openGamesDB
	 * call opens a fresh one.
	 */
	boolean closeGamesDB()
	{
		boolean dbClosed = false;

		if (getGamesDB() != null)
		{
			getGamesDB().close();
			dbClosed = !getGamesDB().isOpen();
			mGamesDB = null;
		}
		return dbClosed;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		if (db != null)
		{
			// The GAMES _id is the game ID string, so storing a game again under the same ID means
			// deleting the old row first, as deleteAndInsert does.
			db.execSQL("CREATE TABLE GAMES (_id TEXT PRIMARY KEY,ARRIVE_BEFORE_MINUTES INTEGER,EVENT_ID INTEGER,SCHEDULED_START_MILLIS INTEGER,SCHEDULED_END_MILLIS INTEGER,SCHEDULED_LOCATION TEXT,TITLE TEXT,DESCRIPTION TEXT,ACTUAL_START_MILLIS INTEGER,ACTUAL_END_MILLIS INTEGER,HOME_TEAM_COLOR INTEGER,AWAY_TEAM_COLOR INTEGER,HOME_TEAM_SCORE INTEGER,AWAY_TEAM_SCORE INTEGER,DATA_MAP_VERSION INTEGER,LOCATION TEXT)");
			// PERIODS and EVENTS rows reference GAMES(_id) with ON DELETE CASCADE, so deleting a
			// game row also removes its periods and events once foreign keys are enabled in
			// onConfigure.
			db.execSQL("CREATE TABLE PERIODS (_id INTEGER PRIMARY KEY AUTOINCREMENT,GAME_ID TEXT,PERIOD_NUM INTEGER,ACTUAL_START_MILLIS INTEGER,ACTUAL_END_MILLIS INTEGER,START_BATTERY_PCT FLOAT,END_BATTERY_PCT FLOAT,GOOGLE_ACCOUNT_NAME TEXT,NUM_LOCATIONS INTEGER,NUM_LOCATIONS_IN_FIT INTEGER,CALORIES INTEGER,STEPS INTEGER,DISTANCE_METRES INTEGER,WALKING_MILLIS INTEGER,RUNNING_MILLIS INTEGER,SPRINTING_MILLIS INTEGER,DESCRIPTION TEXT, FOREIGN KEY(GAME_ID) REFERENCES GAMES(_id) ON DELETE CASCADE)");
			db.execSQL("CREATE TABLE EVENTS (_id INTEGER PRIMARY KEY AUTOINCREMENT,GAME_ID TEXT,PERIOD_NUM INTEGER,EVENT_TIME_MILLIS INTEGER,EVENT_GAME_TIME_SEC INTEGER,EVENT_TYPE TEXT,TEAM TEXT,PLAYER_NUMBER TEXT,CARD_CODE TEXT,DESCRIPTION TEXT, FOREIGN KEY(GAME_ID) REFERENCES GAMES(_id) ON DELETE CASCADE)");
			// LOCATIONS has no foreign key, so its rows outlive the games they were recorded for
			// and are cleared only by dropping the table.
			db.execSQL("CREATE TABLE LOCATIONS (GAME_ID TEXT,TIME_MILLIS INTEGER,LATITUDE DOUBLE,LONGITUDE DOUBLE,ALTITUDE DOUBLE,SPEED FLOAT,BEARING FLOAT,ACCURACY FLOAT,DESCRIPTION TEXT)");
			db.execSQL("CREATE INDEX IF NOT EXISTS GAMES__id_IDX ON GAMES (_id)");
			db.execSQL("CREATE INDEX IF NOT EXISTS PERIODS_COLUMN_GAME_ID_PERIOD_NUM_IDX ON PERIODS (GAME_ID,PERIOD_NUM)");
			db.execSQL("CREATE INDEX IF NOT EXISTS EVENTS_COLUMN_GAME_ID_PERIOD_NUM_IDX ON EVENTS (GAME_ID,PERIOD_NUM)");
			// The unique index on TIME_MILLIS alone makes the fix time unique across the whole
			// table, not per game; insertLocations relies on this to skip fixes it already stored.
			db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS LOCATIONS_TIME_MILLIS ON LOCATIONS (TIME_MILLIS)");
		}
	}

	@Override
	public void onOpen(SQLiteDatabase db) {
		super.onOpen(db);
	}

	@Override
	public void onConfigure(SQLiteDatabase db) {
		super.onConfigure(db);

		// Runs for each connection before onCreate or onUpgrade. Without it SQLite ignores the
		// foreign keys, and deleting a game would leave orphan periods and events behind.
		db.setForeignKeyConstraintsEnabled(true);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		long upgradeStartNanos = RefWatchUtil.logNanoTime("onUpgrade: ", -1);

		// A database made before 460202 loses all stored games and locations and gets the current
		// schema.
		if (oldVersion < 460202) {
			// The drops below use getGamesDB(), which is set only once this open returns.
			mGamesDB = db;
			dropGamesTables();
			dropLocationsTable();
			onCreate(db);
		} else if (oldVersion == 460202) { // Rebuild the unique index on Locations
		    db.execSQL("DROP INDEX LOCATIONS_TIME_MILLIS");
		    db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS LOCATIONS_TIME_MILLIS ON LOCATIONS (TIME_MILLIS)");
        }

		RefWatchUtil.logNanoTime("onUpgrade: ", upgradeStartNanos);
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Don't downgrade - just allow it to happen
    }

	/**
	 * Wipes every game, period and event by dropping and recreating the tables, leaving LOCATIONS
	 * as it is. It does nothing unless the helper exists, and the drop and create calls also need
	 * an open handle.
	 */
	void deleteAllGamesFromDB()
	{
		GamesDBHelper helper = GamesDBHelper.getInstance(null);
		
		if (helper != null)
		{
			dropGamesTables();
			createGamesTables();
		}
	}

	private void dropGamesTables()
	{
		SQLiteDatabase db = getGamesDB();
		
		if (db != null)
		{
			// The child tables are dropped before GAMES because their foreign keys point at it.
			db.execSQL("DROP TABLE IF EXISTS PERIODS");
			db.execSQL("DROP TABLE IF EXISTS EVENTS");
			db.execSQL("DROP TABLE IF EXISTS GAMES");
			Log.i(TAG, "dropGamesTables: Complete");			
		}
	}

	/**
	 * These statements repeat the game part of onCreate; the two must stay the same, or a database
	 * wiped at run time would differ from a new one.
	 */
	private void createGamesTables()
	{
		SQLiteDatabase db = getGamesDB();

		if (db != null)
		{
			db.execSQL("CREATE TABLE GAMES (_id TEXT PRIMARY KEY,ARRIVE_BEFORE_MINUTES INTEGER,EVENT_ID INTEGER,SCHEDULED_START_MILLIS INTEGER,SCHEDULED_END_MILLIS INTEGER,SCHEDULED_LOCATION TEXT,TITLE TEXT,DESCRIPTION TEXT,ACTUAL_START_MILLIS INTEGER,ACTUAL_END_MILLIS INTEGER,HOME_TEAM_COLOR INTEGER,AWAY_TEAM_COLOR INTEGER,HOME_TEAM_SCORE INTEGER,AWAY_TEAM_SCORE INTEGER,DATA_MAP_VERSION INTEGER,LOCATION TEXT)");
			db.execSQL("CREATE TABLE PERIODS (_id INTEGER PRIMARY KEY AUTOINCREMENT,GAME_ID TEXT,PERIOD_NUM INTEGER,ACTUAL_START_MILLIS INTEGER,ACTUAL_END_MILLIS INTEGER,START_BATTERY_PCT FLOAT,END_BATTERY_PCT FLOAT,GOOGLE_ACCOUNT_NAME TEXT,NUM_LOCATIONS INTEGER,NUM_LOCATIONS_IN_FIT INTEGER,CALORIES INTEGER,STEPS INTEGER,DISTANCE_METRES INTEGER,WALKING_MILLIS INTEGER,RUNNING_MILLIS INTEGER,SPRINTING_MILLIS INTEGER,DESCRIPTION TEXT, FOREIGN KEY(GAME_ID) REFERENCES GAMES(_id) ON DELETE CASCADE)");
			db.execSQL("CREATE TABLE EVENTS (_id INTEGER PRIMARY KEY AUTOINCREMENT,GAME_ID TEXT,PERIOD_NUM INTEGER,EVENT_TIME_MILLIS INTEGER,EVENT_GAME_TIME_SEC INTEGER,EVENT_TYPE TEXT,TEAM TEXT,PLAYER_NUMBER TEXT,CARD_CODE TEXT,DESCRIPTION TEXT, FOREIGN KEY(GAME_ID) REFERENCES GAMES(_id) ON DELETE CASCADE)");
			db.execSQL("CREATE INDEX IF NOT EXISTS GAMES__id_IDX ON GAMES (_id)");
			db.execSQL("CREATE INDEX IF NOT EXISTS PERIODS_COLUMN_GAME_ID_PERIOD_NUM_IDX ON PERIODS (GAME_ID,PERIOD_NUM)");
			db.execSQL("CREATE INDEX IF NOT EXISTS EVENTS_COLUMN_GAME_ID_PERIOD_NUM_IDX ON EVENTS (GAME_ID,PERIOD_NUM)");
		}
	}

	/**
	 * Clears all stored fixes by dropping and recreating the table, which also rebuilds its unique
	 * index; games are left as they are.
	 */
	void deleteAllLocationsFromDB()
	{
		dropLocationsTable();
		createLocationsTable();
	}

	private void dropLocationsTable()
	{
		if (getGamesDB() != null)
		{
			getGamesDB().execSQL("DROP TABLE IF EXISTS LOCATIONS");
			Log.i(TAG, "dropLocationsTable: Complete");
		}
	}

	private void createLocationsTable()
	{
		SQLiteDatabase db = getGamesDB();

		if (db != null)
		{
			db.execSQL("CREATE TABLE LOCATIONS (GAME_ID TEXT,TIME_MILLIS INTEGER,LATITUDE DOUBLE,LONGITUDE DOUBLE,ALTITUDE DOUBLE,SPEED FLOAT,BEARING FLOAT,ACCURACY FLOAT,DESCRIPTION TEXT)");
			db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS LOCATIONS_TIME_MILLIS ON LOCATIONS (TIME_MILLIS)");
		}
	}

	/**
	 * Writes the game on a background task and then hands the same Game object to the context last
	 * passed to getInstance. The handle is read now, so a close and reopen before the task runs
	 * leaves the task with the old handle.
	 */
	void deleteAndInsertAsync(final Game newGame)
    {
        final SQLiteDatabase db = getGamesDB();

        AsyncDBTask deleteAndInsert = new AsyncDBTask()
        {
            @Override
            protected void onPreExecute()
            {
                // Asks the task to cancel when there is no usable handle. deleteAndInsert checks
                // the handle again, so a run that still goes ahead writes nothing.
                if (db == null || ! db.isOpen())
                {
                    this.cancel(true);
                }
            }
            @Override
            protected Void doInBackground(Void... params)
            {
                deleteAndInsert(db, newGame);
                return super.doInBackground(params);
            }

            @Override
            protected void onPostExecute(Void result)
            {
                mRWFI.RWFIupdateGamesFromGamesDBAsync(newGame);
            }
        };
        deleteAndInsert.execute();
    }

    /**
     * Replaces a stored game with the given one in a single transaction. The old GAMES row is
     * deleted, which cascades to its periods and events, and then the game, each period, each
     * event and any location history are inserted again. Nothing happens for a null game or a
     * missing or closed database.
     */
    private void deleteAndInsert(SQLiteDatabase db, Game newGame)
    {
        Log.d(TAG, "Entering deleteAndInsert (Game)...");
        if (db != null && db.isOpen() && newGame != null)
        {
            int numPeriodsInserted = 0;
            int numEventsInserted = 0;
            long rowId;

            try
            {
                db.beginTransaction();
                // A game stored again without a place keeps the address found for it before
                String location = newGame.getLocation().isEmpty()
                        ? DatabaseUtils.stringForQuery(db, "SELECT COALESCE((SELECT LOCATION FROM GAMES WHERE _id = ?), '')",
                                new String[]{newGame.getmGameID()})
                        : newGame.getLocation();
                // SQLite column names ignore case, so _ID here matches the _id key column.
                db.delete("GAMES",
                        "_ID = ?",
                        new String[]{newGame.getmGameID()});
                // Only these GAMES columns are written, so the scheduled times, title and
                // description of a stored game stay null.
                ContentValues gameValues = new ContentValues();
                gameValues.put("_id", newGame.getmGameID());
                gameValues.put("ACTUAL_START_MILLIS", newGame.getActualStartMillis());
                gameValues.put("ACTUAL_END_MILLIS", newGame.getActualEndMillis());
                gameValues.put("HOME_TEAM_COLOR", newGame.getHomeTeamColor());
                gameValues.put("AWAY_TEAM_COLOR", newGame.getAwayTeamColor());
                gameValues.put("HOME_TEAM_SCORE", newGame.getHomeTeamScore());
                gameValues.put("AWAY_TEAM_SCORE", newGame.getAwayTeamScore());
                gameValues.put("LOCATION", location);
                gameValues.put("DATA_MAP_VERSION", newGame.getDataMapVersion());
                rowId = db.insert("GAMES", null, gameValues);
                if (newGame.getPeriods() != null)
                {
                    for (Period nextPeriod : newGame.getPeriods())
                    {
                        // A period that fails to insert is only logged and left out of the count.
                        // The transaction still commits with the other rows.
                        ContentValues periodValues = new ContentValues(20);
                        periodValues.put("GAME_ID", newGame.getmGameID());
                        periodValues.put("PERIOD_NUM", nextPeriod.getPeriodNum());
                        periodValues.put("ACTUAL_START_MILLIS", nextPeriod.getActualStartMillis());
                        periodValues.put("ACTUAL_END_MILLIS", nextPeriod.getActualEndMillis());
                        periodValues.put("START_BATTERY_PCT", nextPeriod.getStartBatteryPct());
                        periodValues.put("END_BATTERY_PCT", nextPeriod.getEndBatteryPct());
                        periodValues.put("GOOGLE_ACCOUNT_NAME", nextPeriod.getGoogleFitAccountName());
                        periodValues.put("NUM_LOCATIONS", nextPeriod.getNumLocations());
                        periodValues.put("NUM_LOCATIONS_IN_FIT", nextPeriod.getNumLocationsInFit());
                        periodValues.put("CALORIES", nextPeriod.getCalories());
                        periodValues.put("STEPS", nextPeriod.getSteps());
                        periodValues.put("DISTANCE_METRES", nextPeriod.getDistance());
                        periodValues.put("WALKING_MILLIS", nextPeriod.getMillisAtSpeed(Period.WALKING_INDEX));
                        periodValues.put("RUNNING_MILLIS", nextPeriod.getMillisAtSpeed(Period.RUNNING_INDEX));
                        periodValues.put("SPRINTING_MILLIS", nextPeriod.getMillisAtSpeed(Period.SPRINTING_INDEX));
                        periodValues.put("DESCRIPTION", "Inserted by GamesDBHelper.deleteAndInsert");

                        long periodRowId = db.insert("PERIODS", null, periodValues);
                        if (periodRowId == -1)
                        {
                            Log.v(TAG, "Failed to insertLocations new Period row");
                        } else
                        {
                            Log.v(TAG, String.format("Inserted period %d for game %s with RowID %d",
                                    nextPeriod.getPeriodNum(), newGame.getmGameID(),
                                    periodRowId));
                            numPeriodsInserted++;
                        }
                    }
                }
                if (newGame.getEvents() != null)
                {
                    for (Event nextEvent : newGame.getEvents())
                    {
                        ContentValues eventValues = new ContentValues();
                        eventValues.put("GAME_ID", newGame.getmGameID());
                        eventValues.put("EVENT_TIME_MILLIS", nextEvent.getEventTime());
                        eventValues.put("EVENT_GAME_TIME_SEC", nextEvent.getGameTimeSec());
                        // The event type and team are stored by their toString text, so reading an
                        // event back depends on that text.
                        eventValues.put("EVENT_TYPE", nextEvent.getEventType().toString());
                        eventValues.put("TEAM", nextEvent.getTeam().toString());
                        eventValues.put("PLAYER_NUMBER", nextEvent.getPlayerNumber());
                        eventValues.put("CARD_CODE", nextEvent.getCode());
                        eventValues.put("DESCRIPTION", nextEvent.getDescription());
                        long eventRowId = db.insert("EVENTS", null, eventValues);
                        if (eventRowId == -1)
                        {
                            Log.e(TAG, "deleteAndInsert(Games): Failed to insertLocations " + eventValues.toString());
                        } else
                        {
                            numEventsInserted++;
                        }

                    }
                }
                if (newGame.getLocationHistory() != null)
                {
                    // insertLocations opens its own transaction inside this one, so its rows
                    // commit or roll back together with the game.
                    insertLocations(db, newGame.getLocationHistory(), newGame.getmGameID());
                }
                Log.v(TAG, String.format("Inserted GameID %s -> RowID %d with %d Period rows, %d Event rows",
                        newGame.getmGameID(), rowId, numPeriodsInserted, numEventsInserted));
                // If anything above throws, this is skipped and endTransaction rolls everything
                // back, including the delete, so the previously stored game stays.
                db.setTransactionSuccessful();
            } catch (Exception ex)
            {
                Log.e(TAG, String.format("deleteAndInsert (Games): Caught exception \"%s\"; transaction not completed", ex.getLocalizedMessage()));
            } finally
            {
                db.endTransaction();
            }

        }
    }

    /**
     * Stores fixes on a background task without telling any listener. The handle is read now, and
     * insertLocations does its own check for a null or closed database when the task runs.
     */
    void insertLocationsAsync(final ArrayList<DataMap> locationDataMapArrayList,
                              final String gameID)
    {
        final SQLiteDatabase db = getGamesDB();

        AsyncDBTask insertLocations = new AsyncDBTask()
        {
            @Override
            protected Void doInBackground(Void... params)
            {
                insertLocations(db, locationDataMapArrayList, gameID);
                return super.doInBackground(params);
            }
        };
        insertLocations.execute();
    }


    /**
     * Adds the fixes from the data maps to LOCATIONS in one transaction and leaves rows already
     * stored alone. It returns early on a null or closed database, a null list, or a list that
     * turns into no locations.
     */
    private void insertLocations(SQLiteDatabase db, ArrayList<DataMap> locations, String gameID)
    {
        if (db == null || ! db.isOpen() || locations == null)
        {
            Log.w(TAG, "Abandoning insertLocations (Locations) because db or locationList is null/closed...");
            return;
        }

        // The list built here gives the first and last fix times used only in the log line below,
        // and it is the list that gets inserted.
        SortedLocationList locationList = SortedLocationList.sFromArrayListOfDataMaps(locations);

        if (locationList == null || locationList.isEmpty())
        {
            return;
        }

        long firstLocationTimeMillis = locationList.first().getTime();
        long lastLocationTimeMillis = locationList.last().getTime();

        Log.d(TAG, String.format("Entering deleteAndInsert (Locations) with gameID=%s and %d locations between %d-%d...",
                gameID == null ? "null" : gameID, locations.size(), firstLocationTimeMillis, lastLocationTimeMillis));

        int numLocationsInserted = 0;
        long rowId;

        try
        {
            db.beginTransaction();

            // Insert each location, tagged with the game ID if there is one; rows already stored for the same time are kept
            for (Location nextLocation : locationList)
            {
                if (nextLocation != null)
                {
                    ContentValues locationValues = new ContentValues();
                    // A null or empty game ID leaves GAME_ID null, so the fixes are stored without
                    // a game.
                    if (gameID != null && ! gameID.isEmpty())
                    {
                        locationValues.put("GAME_ID", gameID);
                    }
                    locationValues.put("TIME_MILLIS", nextLocation.getTime());
                    locationValues.put("LATITUDE", nextLocation.getLatitude());
                    locationValues.put("LONGITUDE", nextLocation.getLongitude());
                    // Altitude, speed, bearing and accuracy are stored as NULL when the fix does
                    // not carry them, rather than as a default number.
                    locationValues.put("ALTITUDE", nextLocation.hasAltitude() ? nextLocation.getAltitude() : null);
                    locationValues.put("SPEED", nextLocation.hasSpeed() ? nextLocation.getSpeed() : null);
                    locationValues.put("BEARING", nextLocation.hasBearing() ? nextLocation.getBearing() : null);
                    locationValues.put("ACCURACY", nextLocation.hasAccuracy() ? nextLocation.getAccuracy() : null);

                    // CONFLICT_IGNORE together with the unique TIME_MILLIS index skips a fix whose
                    // time is already stored, and the insert returns -1. For example, 5 fixes
                    // where 2 times already exist give 3 new rows and a count of 3.
                    rowId = db.insertWithOnConflict("LOCATIONS", null,
                            locationValues, SQLiteDatabase.CONFLICT_IGNORE);
                    if (rowId != -1)
                    {
                        numLocationsInserted++;
                    }
                }
            }
            // A thrown exception skips this line, so none of the fixes from this call are kept.
            db.setTransactionSuccessful();
        } catch (Exception ex)
        {
            Log.e(TAG, String.format("insertLocations (Locations): Caught exception \"%s\"; transaction not completed", ex.getLocalizedMessage()));
        } finally
        {
            db.endTransaction();
        }
        Log.v(TAG, String.format ("Inserted  %d Location rows", numLocationsInserted));
    }

	/**
	 * Builds a WatchGame from the GAMES row the cursor is on, reading columns 0 to 8 in the order
	 * of the games projection, then adds its periods, its events and the fix nearest its actual
	 * start. It returns null if the cursor is null or closed or the database is not open, and it
	 * expects a handle from openGamesDB.
	 */
	Game buildGameFromDB(Cursor cursor)
	{
		Game newGame = null;
		
		if (getGamesDB().isOpen() && cursor != null && ! cursor.isClosed() )
		{	
			newGame = new WatchGame
					(
					cursor.getString(0),
					cursor.getLong(1),
					cursor.getLong(2),
					cursor.getInt(3),
					cursor.getInt(4),
					cursor.getInt(5),
					cursor.getInt(6), cursor.getInt(7));
			newGame.setLocation(cursor.getString(8));
		}
		else
		{
			return null;
		}

        Log.d(TAG, String.format("buildGameFromDB: Game=%s", newGame.getmGameID()));
		// If reading periods or events throws, this is only logged, and the game is returned with
		// whatever periods and events were already added.
		try
		{
			buildGamePeriodsFromDB((WatchGame)newGame);
			buildGameEventsFromDB((WatchGame)newGame);
		} catch (Exception ex)
		{
			Log.e(TAG,
				String.format("buildGameFromDB: Caught exception \"%s\"; buildGamePeriods/Events not completed", 
						ex.getLocalizedMessage()));
		}

        ((WatchGame) newGame).setActualLocation(getLocationAtGameTime(newGame.getActualStartMillis()));

		return newGame;
	}

	/**
	 * Adds the game's periods in ascending PERIOD_NUM order. It reads projection columns 2 to 15
	 * and skips the first two, so the Period constructor arguments must follow the order of
	 * Periods.PROJECTION.
	 */
	private void buildGamePeriodsFromDB(WatchGame constructedGame) throws Exception
	{
		String whereClause = "GAME_ID= ?";
		String[] whereValues = new String[] {constructedGame.getmGameID()};

		Cursor periodCursor = getGamesDB().query("PERIODS",
				GamesContract.Periods.PROJECTION, whereClause,
                whereValues, null, null,
				" PERIOD_NUM ASC");

        Period gamePeriod;

        while (periodCursor.moveToNext())
        {
            gamePeriod = new Period
                    (
                            periodCursor.getInt(2),
                            periodCursor.getLong(3),
                            periodCursor.getLong(4),
                            periodCursor.getFloat(5),
                            periodCursor.getFloat(6),
                            periodCursor.getString(7),
                            periodCursor.getInt(8),
                            periodCursor.getInt(9),
                            periodCursor.getInt(10),
                            periodCursor.getInt(11),
                            periodCursor.getInt(12),
                            periodCursor.getLong(13),
                            periodCursor.getLong(14),
                            periodCursor.getLong(15)
                    );
            constructedGame.addPeriod(gamePeriod);
        }
        periodCursor.close();
	}

	/**
	 * Adds the game's events ordered by EVENT_TIME_MILLIS. The eight constructor arguments come
	 * from projection columns 0 to 7, so changing Events.PROJECTION changes what each argument
	 * gets.
	 */
	private void buildGameEventsFromDB(WatchGame constructedGame) throws Exception
	{
		String whereClause = "GAME_ID= ?";
		String[] whereValues = new String[] {constructedGame.getmGameID()};

		Cursor eventCursor = getGamesDB().query("EVENTS",
                GamesContract.Events.PROJECTION, whereClause,
                whereValues, null, null,
                " EVENT_TIME_MILLIS ASC");

		Event gameEvent;
		
		while (eventCursor.moveToNext())
		{
			gameEvent = new Event
			(
				eventCursor.getInt(0),
				eventCursor.getLong(1),
				eventCursor.getLong(2),
				eventCursor.getString(3),
				eventCursor.getString(4),
				eventCursor.getString(5),
				eventCursor.getString(6),
				eventCursor.getString(7)
			);
			constructedGame.addEvent(gameEvent);
		}
		eventCursor.close();
	}

    /**
     * Sets only the LOCATION text of one game. It returns true when at least one row changed, so
     * an unknown game ID or a null or empty ID gives false. The database must already be open.
     */
    boolean updateGameTimeLocation(String gameID, String timeLocation)
    {
        boolean rowUpdated = false;
        SQLiteDatabase db = getGamesDB();

        if (db.isOpen() && gameID != null && ! gameID.isEmpty())
        {
            ContentValues updateValues = new ContentValues();
            updateValues.put("LOCATION", timeLocation);
            rowUpdated = db.updateWithOnConflict("GAMES", updateValues,
                    "_id= ?",
                    new String[]{gameID},
                    SQLiteDatabase.CONFLICT_IGNORE) >= 1;
        }
        return rowUpdated;
    }

    /**
     * Returns the stored fix closest in time to gameTime within 20 minutes on either side, or null
     * if there is none in that window.
     */
    private Location getLocationAtGameTime(long gameTime)
    {
        Location locationAtTime = null;
        String selection = "TIME_MILLIS BETWEEN ? AND ?";
        // 600 seconds doubled is 1,200,000 ms. For a gameTime of 1,000,000,000 the window is
        // 998,800,000 to 1,001,200,000.
        long plusMinusTwentyMinutesMillis = TimeUnit.SECONDS.toMillis(600) * 2;
        String[] selectionArgs = new String[] {Long.toString(gameTime - plusMinusTwentyMinutesMillis),
                            Long.toString(gameTime + plusMinusTwentyMinutesMillis)};

        Cursor timeLocationCursor = getGamesDB()
                .query("LOCATIONS",
                GamesContract.Locations.PROJECTION,
                selection, selectionArgs, null, null,
                " TIME_MILLIS ASC");

        // Keep the stored location closest in time to the game time
        while(timeLocationCursor.moveToNext())
        {
            Location thisLocation = new Location("From GamesDB");
            thisLocation.setTime(timeLocationCursor.getLong(0));
            thisLocation.setLatitude(timeLocationCursor.getDouble(1));
            thisLocation.setLongitude(timeLocationCursor.getDouble(2));
            thisLocation.setAltitude(timeLocationCursor.getDouble(3));
            thisLocation.setSpeed(timeLocationCursor.getFloat(4));
            thisLocation.setBearing(timeLocationCursor.getFloat(5));
            thisLocation.setAccuracy(timeLocationCursor.getFloat(6));

            // Fixes at 999,000,000 (1,000,000 ms away) and 1,000,500,000 (500,000 ms away) leave
            // the second. Because the test is strict and rows come in ascending time, the earlier
            // of two equally distant fixes is kept.
            if (locationAtTime == null ||
                    Math.abs(thisLocation.getTime() - gameTime) < Math.abs(locationAtTime.getTime() - gameTime))
            {
                locationAtTime = thisLocation;
            }
        }
        timeLocationCursor.close();

        return locationAtTime;
    }

	/**
	 * Converts the database file size in bytes to megabytes, so 3,145,728 bytes gives 3.0.
	 */
	float getDatabaseSizeMb()
	{
		File dbFile = new File(getGamesDB().getPath());
		return dbFile.length() / (float)(1024*1024);
	}

	/**
	 * Counts GAMES rows, giving 0 when the database is not open; it needs the handle to exist.
	 */
	long getNumberOfGames()
	{
		long numGames = 0;
		if (getGamesDB().isOpen())
		{
			numGames = DatabaseUtils.queryNumEntries(getGamesDB(), "GAMES");
		}
		
		return numGames;
	}

	long getNumberOfLocations()
	{
		long numLocations = 0;
		if (getGamesDB().isOpen())
		{
			numLocations = DatabaseUtils.queryNumEntries(getGamesDB(), "LOCATIONS");
		}

		return numLocations;
	}

	/**
	 * With a null game, builds one text block per stored game, in ascending game ID order, from
	 * fully rebuilt games. Each block has the times, location, title, description, scores, events
	 * and per-period fitness figures.
	 */
	String buildGameReport(Game singleGame, Resources resources)
	{
		// If game not null then return a report for that game only

		if (singleGame != null)
		{
			// Return the report for a specific game
			return "Not yet implemented";
		}

		// Since it's null return a report for ALL the games
		StringBuilder allGamesReport = new StringBuilder(2000);

		Cursor gamesCursor = getGamesDB()
				.query("GAMES",
						GamesContract.Games.PROJECTION,
						null, null, null, null, " _id ASC");
		Game thisGame;

		while (gamesCursor.moveToNext())
		{
			// Each game is rebuilt from its GAMES row, which runs further queries per game for its
			// periods, events and nearest fix.
			thisGame = GamesDBHelper.getInstance(null).buildGameFromDB(gamesCursor);
            if (thisGame != null)
            {
                // Build the Game information
                allGamesReport.append(RefWatchUtil.getEventTimeString(thisGame.getScheduledStartMillis(),
                        thisGame.getScheduledEndMillis(),
                        thisGame.getActualStartMillis(),
                        thisGame.getActualEndMillis(),
                        resources.getString(R.string.unknown_date)));
                allGamesReport.append("\n\n");
                if (!thisGame.getLocation().isEmpty())
                {
                    allGamesReport.append(thisGame.getLocation());
                    allGamesReport.append("\n");
                }
                if (!thisGame.getTitle().isEmpty())
                {
                    allGamesReport.append(thisGame.getTitle());
                    allGamesReport.append("\n");
                }
                if (!thisGame.getDescription().isEmpty())
                {
                    allGamesReport.append(thisGame.getDescription());
                    allGamesReport.append("\n");
                }
                // A negative score prints as " -" instead of a number, so a score of -1 shows no
                // value.
                allGamesReport.append(String.format("%s (%s):%s  %s (%s):%s",
                        resources.getString(R.string.home_team_score_label),
                        RefWatchUtil.sGetNameForColor(thisGame.getHomeTeamColor()),
                        thisGame.getHomeTeamScore() >= 0 ? thisGame.getHomeTeamScore() : " -",
                        resources.getString(R.string.away_team_score_label),
                        RefWatchUtil.sGetNameForColor(thisGame.getAwayTeamColor()),
                        thisGame.getAwayTeamScore() >= 0 ? thisGame.getAwayTeamScore() : " -"));
                allGamesReport.append("\n\n");
                for (Event thisEvent : thisGame.getEvents())
                {
                    allGamesReport.append(RefWatchUtil.timeMillisToDefaultShortTime(thisEvent.getEventTime()));
                    allGamesReport.append(" ");
                    allGamesReport.append(RefWatchUtil.gameTimeToString(thisEvent.getGameTimeSec()));
                    allGamesReport.append(" ");
                    allGamesReport.append(thisEvent.getEventType().getDescription(resources));
                    allGamesReport.append(" ");
                    allGamesReport.append(thisEvent.getDescription());
                    allGamesReport.append("\n");
                }
                allGamesReport.append("\n");
                // Periods are looked up by number from 1 to the most a game can have, and numbers
                // with no stored period are skipped.
                for (int periodNum = 1; periodNum <= WatchGame.MAX_NUMBER_OF_PERIODS; periodNum++)
                {
                    Period nextPeriod = thisGame.getPeriod(periodNum);
                    if (nextPeriod != null)
                    {
                        allGamesReport.append(String.format(resources.getString(R.string.half_label), periodNum));
                        allGamesReport.append(" ");
                        allGamesReport.append(String.format(resources.getString(R.string.distance_label),
                                nextPeriod.getDistance(),
                                nextPeriod.getDistance() / RefWatchSettings.METRES_PER_MILE));
                        allGamesReport.append("\n");
                        int walkingMins = Math.round(nextPeriod.getMinutesAtSpeed(Period.WALKING_INDEX));
                        int runningMins = Math.round(nextPeriod.getMinutesAtSpeed(Period.RUNNING_INDEX));
                        int sprintingMins = Math.round(nextPeriod.getMinutesAtSpeed(Period.SPRINTING_INDEX));
                        // The fitness line appears only if a rounded minute count is above zero. A
                        // game with 0.4 walking minutes and none of the others rounds to 0 and
                        // gets no line.
                        if (walkingMins > 0 || runningMins > 0 || sprintingMins > 0)
                        {
                            allGamesReport.append(String.format(resources.getString(R.string.fitness_minutes), walkingMins, runningMins, sprintingMins));
                            allGamesReport.append("\n");
                        }
                        // Power use is the battery drop over the period, so a start of 80.0 and an
                        // end of 72.5 print 7.5.
                        allGamesReport.append(String.format(resources.getString(R.string.power_use), nextPeriod.getStartBatteryPct() - nextPeriod.getEndBatteryPct()));
                        allGamesReport.append("\n");
                    }
                }
                allGamesReport.append("\n\n----------------------------------------------------------------\n");
            }
		}
		gamesCursor.close();

		return allGamesReport.toString();
	}
}
