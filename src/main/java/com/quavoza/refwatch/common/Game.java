/*
 * Moves games to and from Wearable DataMaps, keeps a game list sorted by start time, and splits
 * that list into past and future games. A wrapper DataMap holds one nested DataMap per game, keyed
 * by game ID. buildGameFromDataMap makes a CalendarGame when the nested map has KEY_EVENT_ID and a
 * WatchGame otherwise, then lets it parse itself. addOrUpdateGame merges each incoming game into
 * the list, and updatePastAndFutureGames pairs calendar and watch games before sorting them into
 * the two outputs. The base getters return sentinel defaults (INVALID_TIME 0, INVALID_SCORE -1,
 * null lists) that the static helpers read as "not set".
 */
package com.quavoza.refwatch.common;

import android.location.Location;
import android.util.Log;

import com.google.android.gms.wearable.DataMap;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class Game {
    /**
     * Puts each game's own DataMap into one wrapper under its game ID, skipping games whose
     * buildDataMap returns null; as with any map put, a later game with the same ID replaces the
     * earlier entry.
     */
    @Deprecated
    static DataMap buildWrapperDataMapFromGames(ArrayList<Game> inGames) {
        DataMap wrapperDataMap = new DataMap();
        for (Game game : inGames) {
            DataMap gameDataMap = game.buildDataMap();
            if (gameDataMap != null) {
                wrapperDataMap.putDataMap(game.getmGameID(), gameDataMap);
            }
        }

        return wrapperDataMap;
    }

    /**
     * Returns -1 without touching inGames when the map carries KEY_LOCATION_HISTORY, since that
     * map holds location data rather than games. Otherwise it returns how many nested maps became
     * games, counting updates and additions alike.
     */
    public static int updateGamesFromDataMap(ArrayList<Game> inGames, DataMap dataMap) {
        if (dataMap.containsKey("KEY_LOCATION_HISTORY")) {
            return -1;
        }
        int numUpdated = 0;

        for (String key : dataMap.keySet()) {
            if (dataMap.containsKey(key)) {
                try {
                    // Entries whose value is not a DataMap are skipped, either by the null check
                    // or by the catch, so one bad entry does not stop the rest.
                    DataMap gameDataMap = dataMap.getDataMap(key);
                    if (gameDataMap != null) {
                        Game game = buildGameFromDataMap(gameDataMap, key);
                        if(game!=null) {
                            addOrUpdateGame(inGames, game);
                            numUpdated++;
                        }
                    }
                } catch (ClassCastException e) {
                    Log.e(TAG, "Ignoring non-DataMap in Game data " + dataMap.toString());
                }
            }
        }

        return numUpdated;
    }

    /**
     * Returns only the first nested DataMap that yields a game, so a wrapper holding several games
     * gives back just one. It returns null for a null map, a location-history map, or a map with
     * no nested DataMap.
     */
    public static Game unbundleGameFromGameDataMap(DataMap dataMap) {
        if(dataMap==null || dataMap.containsKey("KEY_LOCATION_HISTORY"))
            return null;

        for (String key : dataMap.keySet()) {
                try {
                    DataMap gameDataMap = dataMap.getDataMap(key);
                    if (gameDataMap != null) {
                        Game game = buildGameFromDataMap(gameDataMap, key);
                        if(game!=null) {
                            return game;
                        }
                    }
                } catch (ClassCastException e) {
                    Log.e(TAG, "Ignoring non-DataMap in Game data " + dataMap.toString());
                }
        }

        return null;
    }

    /**
     * The ID is set before buildFromDataMap so that subclass parsing and the log line below
     * already see it. Any non-null map yields a game, because the subclass is chosen purely by
     * whether KEY_EVENT_ID is present.
     */
    public static Game buildGameFromDataMap(DataMap inDataMap, String gameID) {
        Game game = null;
        if(inDataMap ==null) {
            return null;
        } else if (inDataMap.containsKey("KEY_EVENT_ID")) {
            game = new CalendarGame();
        } else {
            game = new WatchGame();
        }
        game.setmGameID(gameID);
        game.buildFromDataMap(inDataMap);
        game.logDetail("buildGameFromDataMap:");

        return game;
    }

    /**
     * Counts every top-level key, so any non-game entry in the map is counted too.
     */
    public static int countGamesFromDataMap(DataMap dataMap) {
        return dataMap.size();
    }

    /**
     * A match is only tried between games of exactly the same class. isGamesMatchAndUpdate both
     * tests the match and updates the existing entry in place, and the loop stops at the first
     * match. A null game is ignored, and an unmatched game is inserted in start-time order.
     */
    public static void addOrUpdateGame(List<Game> inGames, Game newGame) {
        if (newGame==null) {
            return;
        }

        boolean foundIt = false;
        for (Game game : inGames) {
            // Handle New Calendar, Old Calendar, and WatchGame as separate cases
            if(game.getClass().equals(newGame.getClass()) && game.isGamesMatchAndUpdate(newGame)) {
                foundIt = true;
                game.logDetail("Matched against\n");
                break;
            }
        }

        if (!foundIt) {
            Log.v(TAG, "Not matched - adding\n");
            addSortedAsc(inGames, newGame);
        }
    }

    public static void updatePastAndFutureGames(ArrayList<Game> allGames, long currMillis,
                                                ArrayList<Game> PastGames,
                                                ArrayList<Game> FutureGames) {
        // The results are built in local lists and only copied into the caller's lists at the end,
        // so the caller's lists are replaced as a whole.
        ArrayList<Game> pastGames = new ArrayList<Game>(20);
        ArrayList<Game> futureGames = new ArrayList<Game>(20);
        pastGames.clear();
        futureGames.clear();

        Game matchingGame = null;
        // Every call recomputes the pairings, so links left over from an earlier call are cleared
        // first.
        for(Game game : allGames) {
            game.linkToGame(null);
        }

        Date date = new Date();
        // "Today" is the local calendar date of the device clock, formatted in the default locale.
        // The earlier-or-later test further down uses currMillis instead.
        String currDateStr = DateFormat.getDateInstance().format(date);
        for(Game game : allGames) {
            // A WatchGame already linked to a calendar game is left out, because its calendar
            // partner stands for it.
            if(game instanceof WatchGame) {
                if(game.getLinkedGame()!=null)
                    continue;
            } else {
                // Every game that is not a WatchGame must be a CalendarGame, or this cast throws.
                CalendarGame cGame = (CalendarGame)game;
                matchingGame = findAndLinkWatchGame(cGame, allGames);
                if(matchingGame!=null) {
                    // The paired WatchGame may have been placed earlier in this loop before it was
                    // linked, so it is taken back out of both lists.
                    pastGames.remove(matchingGame);
                    futureGames.remove(matchingGame);
                }
            }

            long gameTimeMillis = game.getStartTimeMillis();
            String gameDateStr = DateFormat.getDateInstance().format(new Date(gameTimeMillis));
            // When allGames is in ascending start order, as addSortedAsc keeps it, inserting at
            // index 0 leaves the past list newest-first and the future list oldest-first. A game
            // with no start time (0) goes to the end of the past list. For example, a game at
            // 09:00 today that has not started is still future at 15:00.
            if(gameTimeMillis==0) {
                pastGames.add(game);
            } else if(gameDateStr.equals(currDateStr)) {
                if(game.hasGameStarted()) {
                    pastGames.add(0, game);
                } else {
                    futureGames.add(game);
                }
            } else if(gameTimeMillis < currMillis) {
                pastGames.add(0, game);
            } else {
                futureGames.add(game);
            }
        }

        PastGames.clear();
        PastGames.addAll(pastGames);
        FutureGames.clear();
        FutureGames.addAll(futureGames);
    }

    /**
     * Linear search that returns the first game whose ID string is equal, or null when none is. It
     * logs every ID it passes.
     */
    public static Game findGameFromGameId(ArrayList<Game> Games, String gameId) {
        Log.v(TAG,
                String.format("Looking for game ID %s in Games array size %d", gameId, Games.size()));
        for(Game game : Games) {
            Log.v(TAG, "\tfound game ID " + game.getmGameID());
            if(game.getmGameID().equals(gameId)) {
                return game;
            }
        }

        return null;
    }

    /**
     * The arrive-before value is read only when the key is present and is clamped by its setter.
     * If the version key is absent, the version stays 0.
     */
    protected void buildFromDataMap(DataMap inDataMap) {
        if (inDataMap.containsKey(KEY_ARRIVE_BEFORE_MINUTES)) {
            setArriveBeforeMinutes(inDataMap.getInt(KEY_ARRIVE_BEFORE_MINUTES, INVALID_ARRIVE_BEFORE_MINUTES));
        }
        // Version of the data map format
        if(inDataMap.containsKey("4.5.02")) {
            setDataMapVersion(inDataMap.getInt("4.5.02"));
        }
    }

    /**
     * Always stamps the current data-map version, whatever version the game was loaded with.
     */
    public DataMap buildDataMap() {
        DataMap dataMap = new DataMap();

        dataMap.putInt(KEY_ARRIVE_BEFORE_MINUTES, getArriveBeforeMinutes());
        dataMap.putInt("4.5.02", RefWatchSettings.DATA_MAP_VERSION_CURRENT);

        return dataMap;
    }

    ///////////////////////////////////////////////////////////////////////////
    // Private Methods
    ///////////////////////////////////////////////////////////////////////////
    private boolean hasGameStarted() {
        // Any one of three signs counts as started: both scores at 0 or above (INVALID_SCORE is
        // -1), an actual start time set, or a non-null events list. With the base getters, none of
        // these holds.
        return (getHomeTeamScore()>=0 && getAwayTeamScore()>=0) ||
                (getActualStartMillis() != INVALID_TIME) ||
                (getEvents()!=null);
    }

    /**
     * Inserts before the first game whose start is strictly later, so a game with an equal start
     * goes after the existing ones. For example, starts 10,20,20,30 plus a new 20 give
     * 10,20,20,20,30. The break right after the insertion matters, because the list is changed
     * while it is being iterated.
     */
    private static void addSortedAsc(List<Game> inGames, Game newGame) {
        boolean foundIt        = false;
        long    newGameStartms = newGame.getStartTimeMillis();
        for(Game game : inGames) {
            if (newGameStartms < game.getStartTimeMillis()) {
                inGames.add(inGames.indexOf(game), newGame);
                foundIt = true;
                break;
            }
        }

        if(!foundIt) {
            inGames.add(newGame);
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    // Generic Functions
    ///////////////////////////////////////////////////////////////////////////
    protected void logDetail(String msg) {
        Log.v(TAG, String.format("%sGameID=%s",msg, getmGameID()));
    }

    ///////////////////////////////////////////////////////////////////////////
    // Base Game Getters and Setters
    ///////////////////////////////////////////////////////////////////////////
    public final String getmGameID() { return mGameID; }

    public int getArriveBeforeMinutes() {
        return mArriveBeforeMinutes;
    }

    public String getLocation() {
        return mLocation;
    }

    public int getDataMapVersion() {
        return mDataMapVersion;
    }

    /**
     * Holds the partner set by findAndLinkWatchGame; it is cleared at the start of each
     * updatePastAndFutureGames call.
     */
    protected final Game getLinkedGame() { return mLinkedGame; }

    ///////////////////////////////////////////////////////////////////////////
    // Generic Overridden Functions
    ///////////////////////////////////////////////////////////////////////////
    public ArrayList<DataMap> getLocationHistory() { return null; }
    public Location getLocationAtGameTime() { return null; }

    /**
     * Returning false here means addOrUpdateGame never matches a base Game and always inserts it.
     */
    protected boolean isGamesMatchAndUpdate(Game inGame)  { return false; }

    public String getTitle() {
        return "";
    }

    public String getDescription() {
        return "";
    }

    public int getHomeTeamScore() { return INVALID_SCORE; }

    public int getAwayTeamScore() { return INVALID_SCORE; }

    public int getHomeTeamColor() {
        return 0;
    }

    public int getAwayTeamColor() {
        return 0;
    }

    public int getHomeTeamFouls() { return 0; }

    public int getAwayTeamFouls() { return 0; }

    public void setLocationHistory(ArrayList<DataMap> locationDataMap) {
    }

    public void setLocation(String location) {
        // Null is stored as an empty string, so getLocation never returns null.
        mLocation = (location == null) ? "" : location;
    }

    /**
     * Values below -1 are raised to -1; for example, -5 is stored as -1.
     */
    public void setArriveBeforeMinutes(int mins) {
        mArriveBeforeMinutes = mins;
        if (mArriveBeforeMinutes < INVALID_ARRIVE_BEFORE_MINUTES) {
            mArriveBeforeMinutes = INVALID_ARRIVE_BEFORE_MINUTES;
        }
    }

    public void setDataMapVersion(int mDataMapVersion) {
        this.mDataMapVersion = mDataMapVersion;
    }

    public long getEventID() {
        return -1L;
    }

    /**
     * The sentinel 0 makes updatePastAndFutureGames put the game at the end of the past list.
     */
    public long getStartTimeMillis() {
        return INVALID_TIME;
    }

    public long getEndTimeMillis() {
        return INVALID_TIME;
    }

    public long getScheduledStartMillis() {
        return INVALID_TIME;
    }

    public long getScheduledEndMillis() {
        return INVALID_TIME;
    }

    public long getActualStartMillis() {
        return INVALID_TIME;
    }

    public long getActualEndMillis() {
        return INVALID_TIME;
    }

    public float getStartBatteryForPeriod(int periodNum) {
        return 0.0f;
    }

    public float getEndBatteryForPeriod(int periodNum) {
        return 0.0f;
    }


    // Set the name of the game after load
    public final void setmGameID(String mGameID) {
        this.mGameID = mGameID;
    }

    ///////////////////////////////////////////////////////////////////////////
    // Period-related
    ///////////////////////////////////////////////////////////////////////////
    public Period getPeriod(int periodNum) {
        return null;
    }
    public ArrayList<Period> getPeriods() { return null; }

    ///////////////////////////////////////////////////////////////////////////
    // Event-related
    ///////////////////////////////////////////////////////////////////////////
    public Event getEvent(int eventNum) { return null; }
    public ArrayList<Event> getEvents() { return null; }
    public long getActualStartForPeriodMillis(int periodNum) {
        return INVALID_TIME;
    }

    public long getActualEndForPeriodMillis(int periodNum) {
        return INVALID_TIME;
    }

    /**
     * Sets only this side of the link; findAndLinkWatchGame calls it on both games.
     */
    protected final void linkToGame(Game mate) {
        mLinkedGame = mate;
    }


    ///////////////////////////////////////////////////////////////////////////
    // Private / Protected Members
    ///////////////////////////////////////////////////////////////////////////
    private static final String TAG = "Game";

    /**
     * Games keep ID "0" until setmGameID is called, as buildGameFromDataMap does with the map key.
     */
    private String mGameID = "0";
    private Game   mLinkedGame = null;
    private int mArriveBeforeMinutes = INVALID_ARRIVE_BEFORE_MINUTES;
    private int mDataMapVersion = 0;
    private String mLocation = "";

    /**
     * A WatchGame matches when the calendar game has a positive scheduled start and end, and the
     * watch game's actual start is non-zero and falls in [scheduled start -
     * GAME_TIME_WINDOW_MILLIS, scheduled end]. For example, a 14:00-15:30 slot accepts a watch
     * start of 13:55 when the window is at least 5 minutes. The first match in list order is
     * linked both ways and returned.
     */
    static Game findAndLinkWatchGame(CalendarGame cGame, ArrayList<Game> allGames) {
        for(Game game : allGames) {
            if(game instanceof WatchGame) {
                WatchGame wGame = (WatchGame)game;
                if(cGame.getmScheduledStartMillis() >0 && cGame.getmScheduledEndMillis() >0 &&
                        wGame.getmActualStartMillis()!=0 &&
                        wGame.getmActualStartMillis() >=
                                cGame.getmScheduledStartMillis()-RefWatchSettings.GAME_TIME_WINDOW_MILLIS &&
                        wGame.getmActualStartMillis() <=
                                cGame.getmScheduledEndMillis()) {
                    // Consider it to be a Match!
                    cGame.linkToGame(wGame);
                    wGame.linkToGame(cGame);

                    return wGame;
                }
            }
        }

        return null;
    }


    ///////////////////////////////////////////////////////////////////////////
    // Constants
    ///////////////////////////////////////////////////////////////////////////
    public static final int INVALID_TIME = 0;

    public static final int INVALID_SCORE = -1;
    public static final int INVALID_ARRIVE_BEFORE_MINUTES = -1;

    private static final String KEY_ARRIVE_BEFORE_MINUTES = "KEY_ARRIVE_BEFORE_MINUTES";
}
