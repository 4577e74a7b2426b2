/*
 * WatchGame holds one game as recorded on the watch: start and end times, team colors, scores,
 * fouls, location, a list of periods where index i holds period i+1, and a list of events.
 * Scoring, card and goal-correction methods record the change as an Event through addEvent, while
 * period methods index mPeriods by periodNum - 1. buildDataMap writes the fields plus nested
 * period and event DataMaps, and buildFromDataMap reads them back, switching to a flat
 * parallel-array layout when the "4.5.02" version key is absent. start(…, 1) must run before
 * scoring so scores move from INVALID_SCORE to zero.
 */
package com.quavoza.refwatch.common;

import android.location.Location;
import android.util.Log;

import com.google.android.gms.wearable.DataMap;

import java.util.ArrayList;

/**
 * WatchGame: game data as kept on the watch.
 *
 */
public class WatchGame extends Game {
  final static String TAG = "WatchGame";
  /**
   * Wall-clock milliseconds; zero means unset, and isGamesMatchAndUpdate never matches on a zero
   * start time.
   */
  private long mActualStartMillis;
  private long mActualEndMillis;

  /**
   * Still written and read under PERIOD_LENGTH and logged, so removing it changes the DataMap
   * contents.
   */
  @Deprecated private int mPeriodLengthSecs;

  private int mHomeTeamColor;
  private int mAwayTeamColor;
  /**
   * Scores start as INVALID_SCORE in the no-argument constructor and become 0 only when start is
   * called for period 1.
   */
  private int mHomeTeamScore;
  private int mAwayTeamScore;
  private int mHomeTeamFouls;
  private int mAwayTeamFouls;

  private Location mActualLocation;
  /**
   * Position i holds period number i+1; addPeriod keeps that mapping by filling gaps with
   * placeholder periods.
   */
  private ArrayList<Period> mPeriods;
  private ArrayList<Event> mEvents;

  /**
   * Stays null until setLocationHistory receives a non-null list.
   */
  private ArrayList<DataMap> mLocationHistory;
  /**
   * Upper bound for period numbers accepted by every addPeriod overload, and the initial capacity
   * of mPeriods.
   */
  public static final int MAX_NUMBER_OF_PERIODS = 10;
  /**
   * Only an initial list capacity; the event list grows without limit.
   */
  public static final int AVERAGE_NUMBER_OF_EVENTS = 10;
  private boolean wasLinked = false;

  // region Constructors and Initialization

  /**
   * Creates an empty game with unset scores
   */
  public WatchGame() {
    super();

    mPeriodLengthSecs = 0;
    mActualStartMillis = 0;
    mActualEndMillis = 0;

    mHomeTeamColor = 0;
    mAwayTeamColor = 0;
    // INVALID_SCORE marks a game whose scores have not been zeroed by start.
    mHomeTeamScore = INVALID_SCORE;
    mAwayTeamScore = INVALID_SCORE;
    mHomeTeamFouls = 0;
    mAwayTeamFouls = 0;

    mActualLocation = null;
    mLocationHistory = null;

    // Capacities only; both lists start empty.
    mPeriods = new ArrayList<>(MAX_NUMBER_OF_PERIODS);
    mEvents = new ArrayList<>(AVERAGE_NUMBER_OF_EVENTS);
  }

  /**
   * Builds the game from the given values.
   *  @param ggID ID
   * @param actualStartMillis Actual start time
   * @param actualEndMillis Actual end time
    * @param homeColor Home color
    * @param awayColor Away color
    * @param homeScore home score
    * @param awayScore away score
   * @param dataMapVersion datamap version
   */
  public WatchGame(String ggID, long actualStartMillis, long actualEndMillis, int homeColor, int awayColor, int homeScore, int awayScore, int dataMapVersion) {
    // The implicit super() still runs; fields not assigned here keep Java defaults, so period
    // length and fouls are 0 and location and history are null.
    mPeriods = new ArrayList<>(MAX_NUMBER_OF_PERIODS);
    mEvents = new ArrayList<>(AVERAGE_NUMBER_OF_EVENTS);
    // The game ID comes from the caller here rather than from the start time as in start.
    setmGameID(ggID);
    mActualStartMillis = actualStartMillis;
    mActualEndMillis = actualEndMillis;
    mHomeTeamColor = homeColor;
    mAwayTeamColor = awayColor;
    mHomeTeamScore = homeScore;
    mAwayTeamScore = awayScore;
    setDataMapVersion(dataMapVersion);
  }

  // endregion   Constructors and Initialization

  // region Period and Event Mutator Methods

  /**
   * Add a Period to mPeriods.  The list will grow as needed (up to 10 periods)
   *
   * @param periodNum 1-based period number
   * @param periodName Name (not needed, but appears on the display)
   * @return the new period, or null if periodNum is out of range
   */
  public  Period addPeriod(int periodNum, String periodName, boolean isClearEvents) {
    // Period numbers outside 1..MAX_NUMBER_OF_PERIODS return null and leave the list unchanged.
    if (periodNum > 0 && periodNum <= MAX_NUMBER_OF_PERIODS) {
      // Example: with one period stored and periodNum 4, the loop adds placeholder periods 2 and 3
      // with the current time and the same name, then period 4 goes to index 3, which is the end
      // of the list.
      if (mPeriods.size() < periodNum) {
        // need to fill with dummy periods
        for (int i = mPeriods.size(); i < (periodNum - 1); i++)
          mPeriods.add(new Period((i + 1), System.currentTimeMillis(), periodName, -1));
        mPeriods.add((periodNum - 1), new Period(periodNum, System.currentTimeMillis(), periodName, -1));
      } else {
        // An existing period is replaced by a fresh one, so its earlier start, end and battery
        // values are lost.
        mPeriods.set((periodNum - 1), new Period(periodNum, System.currentTimeMillis(), periodName, -1));
      }
    } else
      return null;

    return mPeriods.get(periodNum - 1);
  }

  /**
   * Used when restoring the older layout: the public overload creates or replaces the period, then
   * its stored times and battery levels overwrite the defaults.
   */
  private void addPeriod(int periodNum, long actualStartMs, long actualEndMs, float startBatteryPct, float endBatteryPct,
                         String periodName, boolean isClearEvents) {
    // Out-of-range numbers are skipped silently instead of throwing.
    if (periodNum > 0 && periodNum <= MAX_NUMBER_OF_PERIODS) {
      Period p = addPeriod(periodNum, periodName, isClearEvents);
      if (p == null) {
        throw new IndexOutOfBoundsException("addPeriod: addPeriod returned null");

      } else {
        p.setActualStartMillis(actualStartMs);
        p.setActualEndMillis(actualEndMs);
        p.setStartBatteryPct(startBatteryPct);
        p.setEndBatteryPct(endBatteryPct);
      }
    }
  }

  /**
   * Null or out-of-range periods are ignored.
   */
  public void addPeriod(final Period newPeriod) {
    if (newPeriod == null || newPeriod.getPeriodNum() < 1 || newPeriod.getPeriodNum() > MAX_NUMBER_OF_PERIODS)
      return;

    // ArrayList.add inserts and shifts later periods; the index must not exceed the current size,
    // so periods must arrive in ascending order from 1 without gaps, or ArrayList throws
    // IndexOutOfBoundsException. A repeated number inserts a second entry instead of replacing the
    // first.
    mPeriods.add(newPeriod.getPeriodNum() - 1, newPeriod);
  }

  /**
   * addEvent - Add an event to the Event list
   *
   * @param periodNum      Period
   * @param type           EventType from GG Events
   * @param gameTimeMillis Game time
   * @param eventDetails   String containing details.  Just a string at this point!
   */
  public void addEvent(final int periodNum, final Event.EventType type, final long gameTimeMillis, String eventDetails) {
    // Stamps the event with the current wall-clock time alongside the caller's game time.
    final long actualTime = System.currentTimeMillis();
    addEvent(periodNum, actualTime, gameTimeMillis, type, eventDetails, false);
  }

  public void addEvent(int periodNum, long actualTimeMs, long gameTimeMs, Event.EventType eventType, String details, boolean isCorrection) {
    // Recreates the list if it is null, with capacity 50.
    if (mEvents == null) {
      mEvents = new ArrayList<>(50);
    }

    mEvents.add(new Event(periodNum, actualTimeMs, gameTimeMs, eventType, details));
  }

  public void addEvent(final Event newEvent) {
    // Null events are dropped without error.
    if (newEvent != null) {
      if (mEvents == null) {
        mEvents = new ArrayList<>(50);
      }

      mEvents.add(newEvent);
    }
  }

  /**
   * Update the most current event (with description)
   *
   * @param eventType   events uses EventType for its event types
   * @param description Text for description
   */
  public void updateEvent(final Event.EventType eventType, final String description) {
    // appends text to the last event if it was the same
    if ((eventType == Event.EventType.GOAL_ADD) && (mEvents != null)) {
      // Needs at least one event; on an empty list get(-1) throws. Text is appended only when the
      // last event is also GOAL_ADD, for example adding the scorer to the goal just recorded by
      // incrementHomeTeamScore.
      Event e = mEvents.get(mEvents.size() - 1);
      if (e.getEventType() == eventType)
        e.appendToDescription(description);
    }
  }

  /**
   * The caller's list becomes this game's list, so later changes through either reference are
   * shared; null keeps the current list.
   */
  public void replaceEvents(final ArrayList<Event> newEventList) {
    if (newEventList != null)
      mEvents = newEventList;
  }

  // endregion

  /**
   * WatchGame.start - Called at start of the first period to make sure game values are all set to default values
   *
   * @param periodLengthSecs Length of period
   * @param period           Period that is starting
   * @return True if game started; false otherwise
   */
  public boolean start(int periodLengthSecs, int period) {
    boolean retValue = true;

    // Only period 1 is accepted; any other number logs an error, returns false and changes
    // nothing.
    if (period == 1) {
      // do period-independent setup
      mPeriodLengthSecs = periodLengthSecs;
      // setActualStartMs already derives the game ID from the new start time, so the next line
      // sets the same ID again.
      setActualStartMs();
      // set the gameID
      super.setmGameID(Long.toString(getmActualStartMillis()));

      // Moves both scores from INVALID_SCORE to 0 so that increments count from zero.
      zeroAwayTeamScore();
      zeroHomeTeamScore();
    } else {
      retValue = false;
      Log.e("WatchGame.start", "Invalid Period #" + period);
    }

    return retValue;
  }

  // region getters and setters

  @Override
  protected final boolean isGamesMatchAndUpdate(Game otherGame) {
    // A match needs either a non-empty, equal game ID or a non-zero, equal start time. On a match,
    // otherGame is cast to WatchGame, which throws ClassCastException for any other Game subclass.
    boolean matchFound = false;

    // check for a match
    if (!getmGameID().isEmpty() && getmGameID().equals(otherGame.getmGameID())) {
      matchFound = true;
    } else if ((mActualStartMillis != 0) && (mActualStartMillis == otherGame.getStartTimeMillis())) {
      matchFound = true;
    }

    if (matchFound) {
      updateFromWatchGame((WatchGame) otherGame);
    }

    return matchFound;
  }

  /**
   * Copies scores, colors, end time and period length, but not start time, game ID, fouls or
   * location. The lists are assigned by reference, so both games share one period list and one
   * event list afterward.
   */
  private void updateFromWatchGame(final WatchGame game) {
    mPeriodLengthSecs = game.mPeriodLengthSecs;
    mActualEndMillis = game.mActualEndMillis;
    mHomeTeamColor = game.mHomeTeamColor;
    mAwayTeamColor = game.mAwayTeamColor;
    mHomeTeamScore = game.mHomeTeamScore;
    mAwayTeamScore = game.mAwayTeamScore;
    mPeriods = game.mPeriods;
    mEvents = game.mEvents;
  }

  @Override
  protected final void buildFromDataMap(final DataMap dataMap) {
    // The base class reads its own fields first; this method then adds the watch-specific ones.
    super.buildFromDataMap(dataMap);

    // Check to see if the dataStructure is new-format or old-format
    if (dataMap.containsKey("4.5.02")) {
      // new design: this datamap was build in version 4.5.02 or later
      int mapVersion = dataMap.getInt("4.5.02");
      // If the version key is present but lower than DATA_MAP_VERSION_4502, no watch-specific
      // fields are read at all.
      if (mapVersion >= RefWatchSettings.DATA_MAP_VERSION_4502) {
        // Keys not named in the switch are ignored, so extra entries do no harm.
        for (String key : dataMap.keySet()) {
          switch (key) {
            case "PERIOD_LENGTH":
              setPeriodLengthSecs(dataMap.getInt(key));
              break;
            case "KEY_ACTUAL_START_MS":
              setmActualStartMillis(dataMap.getLong(key));
              break;
            case "KEY_ACTUAL_END_MS":
              setmActualEndMillis(dataMap.getLong(key));
              break;
            case "HOME_TEAM_COLOR":
              setmHomeTeamColor(dataMap.getInt(key));
              break;
            case "AWAY_TEAM_COLOR":
              setmAwayTeamColor(dataMap.getInt(key));
              break;
            case "HOME_TEAM_SCORE":
              setmHomeTeamScore(dataMap.getInt(key));
              break;
            case "AWAY_TEAM_SCORE":
              setmAwayTeamScore(dataMap.getInt(key));
              break;
            case "KEY_LOCATION":
              setLocation(dataMap.getString(key));
              break;
            case "KEY_LOCATION_HISTORY":
              setLocationHistory(dataMap.getDataMapArrayList(key));
              break;
            case "KEY_EVENT_DATAMAPS": {
              ArrayList<DataMap> dataMapList = dataMap.getDataMapArrayList(key);
              // Each nested map becomes an Event appended to the existing list, so building into a
              // game that already has events adds to them.
              for (DataMap d : dataMapList) {
                Event event = new Event();
                event.buildFromDataMap(d);

                this.addEvent(event);
              }
              break;
            }
            case "KEY_PERIOD_DATAMAPS": {
              ArrayList<DataMap> dataMapList = dataMap.getDataMapArrayList(key);
              // Periods go through addPeriod(Period), so the stored list must hold them in
              // ascending order from 1 or the insert throws.
              for (DataMap dm : dataMapList) {
                Period p = new Period();
                p.buildFromDataMap(dm);

                this.addPeriod(p);
              }
              break;
            }
            // Last case, so the missing break has no effect.
            case "4.5.02":
              setDataMapVersion(dataMap.getInt(key));
          }
        }
      }
    } else {
      // old design: this datamap was build in a version before 4.5.02 (or version unknown)
      buildFromDataMapPre4502(dataMap);
    }
  }

  /**
   * DataMap key order is arbitrary, so all parallel arrays are collected first and combined into
   * periods and events only after the loop.
   */
  private void buildFromDataMapPre4502(final DataMap dataMap) {
    int numberOfPeriods;
    int numberOfEvents = 0;
    long eventTimes[] = null;
    long periodNumbers[] = null;
    long periodStarts[] = null;
    long periodEnds[] = null;
    float startBatteryPcts[] = null;
    float endBatteryPcts[] = null;
    long eventPeriods[] = null;
    long eventGameTimes[] = null;
    ArrayList<String> periodNames = null;
    ArrayList<String> eventTypes = null;
    ArrayList<String> eventDetails = null;

    // Set up
    for (String key : dataMap.keySet()) {
      switch (key) {
        case "PERIOD_LENGTH":
          setPeriodLengthSecs(dataMap.getInt(key));
          break;
        case "KEY_ACTUAL_START_MS":
          setmActualStartMillis(dataMap.getLong(key));
          break;
        case "KEY_ACTUAL_END_MS":
          setmActualEndMillis(dataMap.getLong(key));
          break;
        case "HOME_TEAM_COLOR":
          setmHomeTeamColor(dataMap.getInt(key));
          break;
        case "AWAY_TEAM_COLOR":
          setmAwayTeamColor(dataMap.getInt(key));
          break;
        case "HOME_TEAM_SCORE":
          setmHomeTeamScore(dataMap.getInt(key));
          break;
        case "AWAY_TEAM_SCORE":
          setmAwayTeamScore(dataMap.getInt(key));
          break;
        case "KEY_LOCATION":
          setLocation(dataMap.getString(key));
          break;
        case "KEY_PERIOD_NUMBERS":
          periodNumbers = dataMap.getLongArray(key);
          break;
        case "KEY_PERIOD_ACCOUNTS":
          periodNames = dataMap.getStringArrayList(key);
          break;
        case "KEY_PERIOD_START_TIMES":
          periodStarts = dataMap.getLongArray(key);
          break;
        case "KEY_PERIOD_END_TIMES":
          periodEnds = dataMap.getLongArray(key);
          break;
        case "KEY_PERIOD_START_BATTERY_PCTS":
          startBatteryPcts = dataMap.getFloatArray(key);
          break;
        case "KEY_PERIOD_END_BATTERY_PCTS":
          endBatteryPcts = dataMap.getFloatArray(key);
          break;
        case "KEY_EVENT_TIMES":
          eventTimes = dataMap.getLongArray(key);
          break;
        case "KEY_EVENT_PERIODS":
          eventPeriods = dataMap.getLongArray(key);
          break;
        case "KEY_EVENT_GAME_TIMES":
          eventGameTimes = dataMap.getLongArray(key);
          break;
        case "KEY_EVENT_TYPES":
          eventTypes = dataMap.getStringArrayList(key);
          break;
        case "KEY_EVENT_DESCRIPTIONS":
          eventDetails = dataMap.getStringArrayList(key);
          break;
      }  // end switch (key)
    }  // end for (String key : dataMap.keySet()) {...}

    // Add the periods back
    if (periodNames != null && periodNumbers != null) {
      // The count comes from periodNames; periodNumbers, periodStarts and periodEnds are indexed
      // by the same i. The start and end arrays have no null check, so they must be present
      // whenever names and numbers are.
      numberOfPeriods = periodNames.size();
      for (int i = 0; i < numberOfPeriods; i++) {
        int periodNum = (int) periodNumbers[i];
        long startMs = periodStarts[i];
        long endMs = periodEnds[i];
        // Battery levels default to 100 when their arrays are missing.
        float startBatteryPct = 100.0f;
        if (startBatteryPcts != null)
          startBatteryPct = startBatteryPcts[i];
        float endBatteryPct = 100.0f;
        if (endBatteryPcts != null)
          endBatteryPct = endBatteryPcts[i];
        String periodName = periodNames.get(i);

        // Goes through the private overload, so a repeated period number replaces the earlier one.
        addPeriod(periodNum, startMs, endMs, startBatteryPct, endBatteryPct, periodName, false);
      }
    }

    // Add the events back; missing details, game times and periods keep the previous event's value
    if (eventTimes != null && eventTypes != null) {
      // eventTypes must hold at least as many entries as eventTimes. valueOf throws
      // IllegalArgumentException for a name that is not an EventType.
      numberOfEvents = eventTimes.length;
      long eventTime = 0;
      Event.EventType type;
      int eventPeriodNum = 0;
      long eventGameTime = 0;
      String details = "";

      for (int i = 0; i < numberOfEvents; i++) {
        eventTime = eventTimes[i];
        type = Event.EventType.valueOf(eventTypes.get(i));
        // Example: with three events and two detail strings, the third event reuses the second
        // event's details.
        if (eventDetails != null && eventDetails.size() > i)
          details = eventDetails.get(i);
        if (eventGameTimes != null && eventGameTimes.length > i)
          eventGameTime = eventGameTimes[i];
        if (eventPeriods != null && eventPeriods.length > i)
          eventPeriodNum = (int) eventPeriods[i];
        addEvent(eventPeriodNum, eventTime, eventGameTime, type, details, false);
      }
    }

    logDetail("buildGameFromDataMap:");
  }

  @Override
  public final DataMap buildDataMap() {
    // create a map to return and write the Super items into it
    DataMap dataMap = super.buildDataMap();

    // The scalar fields are written on every call, including zeros and INVALID_SCORE.
    dataMap.putInt("PERIOD_LENGTH", mPeriodLengthSecs);
    dataMap.putLong("KEY_ACTUAL_START_MS", mActualStartMillis);
    dataMap.putLong("KEY_ACTUAL_END_MS", mActualEndMillis);
    dataMap.putInt("HOME_TEAM_COLOR", getmHomeTeamColor());
    dataMap.putInt("AWAY_TEAM_COLOR", getmAwayTeamColor());
    dataMap.putInt("HOME_TEAM_SCORE", getmHomeTeamScore());
    dataMap.putInt("AWAY_TEAM_SCORE", getmAwayTeamScore());
    dataMap.putString("KEY_LOCATION", getLocation());

    // Nested lists are written only when non-empty, and null period or event maps are skipped; on
    // reading, an absent key simply adds nothing.
    if (mPeriods != null && !mPeriods.isEmpty()) {
      ArrayList<DataMap> arrayList = new ArrayList<>(mPeriods.size());
      for (Period p : mPeriods) {
        DataMap dm = p.buildDataMap();
        if (dm != null)
          arrayList.add(dm);
      }
      dataMap.putDataMapArrayList("KEY_PERIOD_DATAMAPS", arrayList);
    }

    if (mEvents != null && !mEvents.isEmpty()) {
      ArrayList<DataMap> arrayList = new ArrayList<>(mEvents.size());
      for (Event e : mEvents) {
        DataMap dm = e.buildDataMap();
        if (dm != null)
          arrayList.add(dm);
      }
      dataMap.putDataMapArrayList("KEY_EVENT_DATAMAPS", arrayList);
    }

    return dataMap;
  }  // end public DataMap buildDataMap() {...}

  @Override
  protected final void logDetail(String message) {
    super.logDetail(message);
    // Logs period length, start time, both colors and both scores on one line.
    Log.v(TAG, String.format("%d %d %d %d %d %d\n\n", mPeriodLengthSecs, mActualStartMillis, mHomeTeamColor, mAwayTeamColor,
            mHomeTeamScore, mAwayTeamScore));
  }

  /**
   * The game ID becomes the start time as a decimal string, for example 123456 ms gives "123456".
   */
  public void setActualStartMs() {
    mActualStartMillis = System.currentTimeMillis();
    super.setmGameID(Long.toString(getmActualStartMillis()));
  }

  /**
   * Unlike setActualStartMs, this leaves the game ID unchanged; used when restoring from a
   * DataMap.
   */
  void setmActualStartMillis(final long time) {
    mActualStartMillis = time;
  }

  public void setActualEndMs() {
    mActualEndMillis = System.currentTimeMillis();
  }

  void setmActualEndMillis(final long timeMS) {
    mActualEndMillis = timeMS;
  }

  public void setmHomeTeamColor(final int mHomeTeamColor) {
    this.mHomeTeamColor = mHomeTeamColor;
  }

  public void setmAwayTeamColor(final int mAwayTeamColor) {
    this.mAwayTeamColor = mAwayTeamColor;
  }

  public void zeroHomeTeamScore() {
    mHomeTeamScore = 0;
  }

  public void zeroAwayTeamScore() {
    mAwayTeamScore = 0;
  }

  // region Event utility methods
  public int incrementHomeTeamScore(final int period, final long gameTimeMillis, final String scoringPlayer) {
    // Pre-increment returns the new value, for example a score of 2 returns 3.
    addEvent(period, Event.EventType.GOAL_ADD, gameTimeMillis, scoringPlayer);
    // Returns the score after the goal, as the decrements do. The GOAL_ADD event is recorded first.
    return ++mHomeTeamScore;
  }

  public int incrementAwayTeamScore(final int period, final long gameTimeMillis, final String scoringPlayer) {
    addEvent(period, Event.EventType.GOAL_ADD, gameTimeMillis, scoringPlayer);
    return ++mAwayTeamScore;
  }

  public int decrementHomeTeamScore(final int period, final long gameTimeMillis) {
    // Example: from 0 the score drops to -1 and is reset to 0 with no event; from 2 it becomes 1
    // and a GOAL_SUBTRACT event is recorded.
    mHomeTeamScore--;
    if (mHomeTeamScore < 0)
      zeroHomeTeamScore();
    else
      addEvent(period, Event.EventType.GOAL_SUBTRACT, gameTimeMillis, "");
    return mHomeTeamScore;
  }

  public int decrementAwayTeamScore(final int period, final long gameTimeMillis) {
    // Same rule as the home team: the score never stays below zero, and an event is added only
    // when the score actually dropped.
    mAwayTeamScore--;
    if (mAwayTeamScore < 0)
      zeroAwayTeamScore();
    else
      addEvent(period, Event.EventType.GOAL_SUBTRACT, gameTimeMillis, "");
    return mAwayTeamScore;
  }

  public void zeroHomeFouls() {
    mHomeTeamFouls = 0;
  }

  public void zeroAwayFouls() {
    mAwayTeamFouls = 0;
  }

  public void setmHomeTeamScore(final int score) {
    mHomeTeamScore = score;
  }

  public void setmAwayTeamScore(final int score) {
    mAwayTeamScore = score;
  }

  public void setHomeTeamFouls(final int fouls) {
    mHomeTeamFouls = fouls;
  }

  public void setAwayTeamFouls(final int fouls) {
    mAwayTeamFouls = fouls;
  }

  public void addCard(final int period, final long gameTimeMillis, final Event.EventType type, final String team, final String playerName, final String number) {
    // Builds a description such as "P #7 (Home)" from the name, number and team, then records it
    // as an event of the given card type.
    addEvent(period, type, gameTimeMillis, String.format("%s #%s (%s)", playerName, number, team));
  }
  // endregion  Event utility methods

  // region Period update methods
  public void setPeriodLengthSecs(int lengthSec) {
    mPeriodLengthSecs = lengthSec;
  }

  /**
   * The period must already exist; an unknown number makes ArrayList.get throw.
   */
  public void setPeriodEnd(int periodNum) {
    long endTime = System.currentTimeMillis();
    mPeriods.get(periodNum - 1).setActualEndMillis(endTime);
  }

  public void setPeriodStartBattery(int periodNum, float battery) {
    // Like setPeriodEnd, this needs an existing period and throws otherwise.
    mPeriods.get(periodNum - 1).setStartBatteryPct(battery);
  }

  public void setPeriodEndBattery(int periodNum, float battery) {
    mPeriods.get(periodNum - 1).setEndBatteryPct(battery);
  }

  @Override
  public void setLocationHistory(ArrayList<DataMap> history) {
    // Null is ignored. The elements are copied into this game's own list, so later changes to the
    // caller's list do not affect it.
    if (history != null) {
      if (mLocationHistory == null) {
        mLocationHistory = new ArrayList<>(history.size());
      } else {
        mLocationHistory.clear();
      }

      mLocationHistory.addAll(history);
      Log.v(TAG, String.format("setLocationHistory: Transferred %d locations to Location History", mLocationHistory.size()));
    }
  }

  public void setActualLocation(Location location) {
    mActualLocation = location;
  }

  @Override
  public final Period getPeriod(int periodNum) {
    // Out-of-range numbers return null instead of throwing.
    if (periodNum <= 0 || periodNum > mPeriods.size()) {
      return null;
    } else {
      return mPeriods.get(periodNum - 1);
    }
  }

  @Override
  public final ArrayList<Period> getPeriods() {
    // Returns the live list; changes through it affect this game directly.
    return mPeriods;
  }

  public long getmActualStartMillis() {
    return mActualStartMillis;
  }

  long getmActualEndMillis() {
    return mActualEndMillis;
  }

  public int getmHomeTeamColor() {
    return mHomeTeamColor;
  }

  public int getmAwayTeamColor() {
    return mAwayTeamColor;
  }

  public int getmHomeTeamScore() {
    return mHomeTeamScore;
  }

  public int getmAwayTeamScore() {
    return mAwayTeamScore;
  }

  @Override
  public final long getStartTimeMillis() {
    // getStartTimeMillis and getActualStartMillis both return the same field.
    return getmActualStartMillis();
  }

  @Override
  public final long getEndTimeMillis() {
    return getmActualEndMillis();
  }

  @Override
  public long getActualStartMillis() {
    return getmActualStartMillis();
  }

  @Override
  public long getActualEndMillis() {
    return getmActualEndMillis();
  }

  @Override
  public final Location getLocationAtGameTime() {
    return mActualLocation;
  }

  @Override
  public final ArrayList<DataMap> getLocationHistory() {
    return mLocationHistory;
  }

  @Override
  public final int getHomeTeamScore() {
    return getmHomeTeamScore();
  }

  @Override
  public final int getAwayTeamScore() {
    return getmAwayTeamScore();
  }

  @Override
  public final int getHomeTeamColor() {
    return getmHomeTeamColor();
  }

  @Override
  public final int getAwayTeamColor() {
    return getmAwayTeamColor();
  }

  @Override
  public final int getHomeTeamFouls() {
    return mHomeTeamFouls;
  }

  @Override
  public final int getAwayTeamFouls() {
    return mAwayTeamFouls;
  }

  @Override
  public final ArrayList<Event> getEvents() {
    return mEvents;
  }

  @Override
  public final Event getEvent(final int index) {
    // No bounds check; an invalid index makes ArrayList.get throw.
    return mEvents.get(index);
  }

  @Override
  public final long getActualStartForPeriodMillis(final int periodNumber) {
    // Out-of-range numbers return 0, the same value as an unset time.
    if (periodNumber < 1 || periodNumber > mPeriods.size()) {
      return 0;
    } else {
      return mPeriods.get(periodNumber - 1).getActualStartMillis();
    }
  }

  @Override
  public final long getActualEndForPeriodMillis(final int periodNumber) {
    if (periodNumber < 1 || periodNumber > mPeriods.size()) {
      return 0;
    }
    else
      return mPeriods.get(periodNumber - 1).getActualEndMillis();
  }

  @Override
  public final float getStartBatteryForPeriod(final int periodNum) {
    // Out-of-range numbers return 0 rather than the 100% default used when restoring.
    if (periodNum < 1 || periodNum > mPeriods.size()) {
      return 0;
    } else {
      return mPeriods.get(periodNum - 1).getStartBatteryPct();
    }
  }

  @Override
  public final float getEndBatteryForPeriod(final int periodNum) {
    if (periodNum < 1 || periodNum > mPeriods.size()) {
      return 0;
    }
    else
      return mPeriods.get(periodNum - 1).getEndBatteryPct();
  }

  // endregion  getters and setters

}
