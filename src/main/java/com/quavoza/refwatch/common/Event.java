/*
 * Records one occurrence in a game, such as a goal, card or period boundary, with its period,
 * wall-clock time, game-clock seconds, type, team, player number, code and description. Events
 * travel as Parcelables and as DataMaps; both formats carry all eight fields, with the enums
 * passed as values or as names. Static helpers act on an event list, adding at the end or
 * searching backwards so the latest matching event is the one removed or amended. EventType maps
 * each type to a localized string resource.
 */
package com.quavoza.refwatch.common;

import android.content.res.Resources;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.wearable.DataMap;
import com.quavoza.refwatch.R;
import com.quavoza.refwatch.common.RefWatchSettings.Team;

import java.util.ArrayList;

/**
 * Represents an event during a game.
 */
public class Event implements Parcelable {
    /**
     * Types of events that may occur during a game.
     */
    public enum EventType {
        /**
         * Constant names are written to DataMaps and parsed back with valueOf, so renaming one
         * makes older maps and string-built events throw IllegalArgumentException.
         */
        GOAL_ADD, GOAL_SUBTRACT, PERIOD_START, PERIOD_END, PAUSE_START, PAUSE_END, SUSPEND_START, SUSPEND_END, YELLOW_CARD, RED_CARD, DISMISSED, TERMINATED, ABANDONED, OTHER;

        /**
         * Each type has its own string resource; OTHER and the default branch share one, and
         * DISMISSED, ABANDONED and TERMINATED use differently named resources.
         */
        public final String getDescription(Resources resources) {
            String ret = null;
            switch (this) {
                case GOAL_ADD:
                    ret = resources.getString(R.string.GOAL_ADD);
                    break;

                case GOAL_SUBTRACT:
                    ret = resources.getString(R.string.GOAL_SUBTRACT);
                    break;

                case PERIOD_START:
                    ret = resources.getString(R.string.PERIOD_START);
                    break;

                case PERIOD_END:
                    ret = resources.getString(R.string.PERIOD_END);
                    break;

                case PAUSE_START:
                    ret = resources.getString(R.string.PAUSE_START);
                    break;

                case PAUSE_END:
                    ret = resources.getString(R.string.PAUSE_END);
                    break;

                case SUSPEND_START:
                    ret = resources.getString(R.string.SUSPEND_START);
                    break;

                case SUSPEND_END:
                    ret = resources.getString(R.string.SUSPEND_END);
                    break;

                case YELLOW_CARD:
                    ret = resources.getString(R.string.YELLOW_CARD);
                    break;

                case RED_CARD:
                    ret = resources.getString(R.string.RED_CARD);
                    break;
                case DISMISSED:
                    ret = resources.getString(R.string.dismissed_team_official);
                    break;
                case ABANDONED:
                    ret = resources.getString(R.string.abandoned_game);
                    break;
                case TERMINATED:
                    ret = resources.getString(R.string.terminated_game);
                    break;
                case OTHER:
                default:
                    ret = resources.getString(R.string.OTHER);
                    break;
            }
            return ret;
        }
    }

    private static final String TAG = Event.class.toString();
    /**
     * These defaults hold for the no-argument constructor: team HOME, empty player number and
     * code, and a null description.
     */
    private int periodNum = 0;
    private long eventTimeMillis = 0;
    private long eventGameTimeSec = 0;
    /**
     * eventType starts null, and buildDataMap calls toString on it, so it must be set before an
     * event is written to a DataMap.
     */
    private EventType eventType = null;
    private Team team = Team.HOME;
    private String playerNumber = "";
    private String code = "";
    private String description;

    Event() {
    }

    /**
     * Takes the type as an enum directly; team, player number and code keep their field defaults.
     */
    Event(int period, long timeMillis, long gameTimeSec, EventType type, String description) {
        this.periodNum = period;
        this.eventTimeMillis = timeMillis;
        this.eventGameTimeSec = gameTimeSec;
        this.eventType = type;
        this.description = description;
    }

    /**
     * Takes type and team as enum names, e.g. "GOAL_ADD" and "HOME"; a name matching no constant
     * makes valueOf throw IllegalArgumentException, and null throws NullPointerException.
     */
    public Event(int period, long timeMillis, long gameTimeSec, String type, String team, String playerNumber, String code, String description) {
        this.periodNum = period;
        this.eventTimeMillis = timeMillis;
        this.eventGameTimeSec = gameTimeSec;
        this.eventType = EventType.valueOf(type);
        this.team = Team.valueOf(team);
        this.playerNumber = playerNumber;
        this.code = code;
        this.description = description;
    }

    /**
     * Used by add: chains to the five-argument form, then fills team, player number and code.
     */
    private Event(int period, long timeMillis, long gameTimeSec, EventType type, Team team, String playerNumber, String code, String description) {
        this(period, timeMillis, gameTimeSec, type, description);
        this.team = team;
        this.playerNumber = playerNumber;
        this.code = code;
        this.description = description;
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them; a change to one method must
     * be mirrored in the other.
     */
    protected Event(Parcel in) {
        periodNum = in.readInt();
        eventTimeMillis = in.readLong();
        eventGameTimeSec = in.readLong();
        eventType = (EventType) in.readValue(EventType.class.getClassLoader());
        team = (Team) in.readValue(Team.class.getClassLoader());
        playerNumber = in.readString();
        code = in.readString();
        description = in.readString();
    }

    public long getEventTime() {
        return eventTimeMillis;
    }

    public String getDescription() { return description;}

    public long getGameTimeSec() {
        return eventGameTimeSec;
    }

    public EventType getEventType() {
        return eventType;
    }

    public int getPeriodNum() {
        return periodNum;
    }

    public Team getTeam() { return team; }

    public String getPlayerNumber() { return playerNumber; }

    public String getCode() {
        return code;
    }

    public void appendToDescription(String text) {
        this.description += text;
    }

    /**
     * A null list is ignored. The wall-clock time is taken at the moment of the call, while the
     * game time is the caller's value, so an event logged at game second 754 keeps 754.
     */
    public static void add(ArrayList<Event> events, int periodNum, long gameTimeSec, EventType type, Team team, String playerNumber, String code, String description) {
        if (events == null)
            return;

        // The event time is the current wall-clock time
        long eventTime = System.currentTimeMillis();
        Event event = new Event(periodNum, eventTime, gameTimeSec, type, team, playerNumber, code, description);
        events.add(event);
    }

    /**
     * Searches from the end and removes only the first match on type, team and period; game time,
     * player number, code and description take no part. With GOAL_ADD HOME p1, GOAL_ADD AWAY p1,
     * GOAL_ADD HOME p1, removing GOAL_ADD HOME p1 drops the third entry. A null or empty list, or
     * no match, leaves the list unchanged.
     */
    public static void removeLast(ArrayList<Event> events, int periodNum, long gameTimeSec, EventType type, Team team, String playerNumber, String code, String description) {
        if (events == null || events.isEmpty())
            return;


        // Removes the most recent event of this type for the team in this period
        for (int i = events.size() - 1; i >= 0; --i) {
            Event e = events.get(i);
            if (e.getEventType() == type
                    && e.getTeam() == team
                    && e.getPeriodNum() == periodNum) {
                events.remove(i);
                break;
            }
        }
    }

    public static void addPlayerNumber(ArrayList<Event> events, int periodNum, long gameTimeSec, EventType type, Team team, String playerNumber, String code, String description) {
        if (events == null || events.isEmpty())
            return;


        // Like removeLast but also requires the same game-clock second, so it picks out one
        // specific event; the match gets the new player number, code and description, and no match
        // changes nothing.
        for (int i = events.size() - 1; i >= 0; --i) {
            Event e = events.get(i);
            if (e.getEventType() == type
                    && e.getTeam() == team
                    && e.getPeriodNum() == periodNum
                    && e.getGameTimeSec() == gameTimeSec) {
                e.playerNumber = playerNumber;
                e.code = code;
                e.description = description;
                break;
            }
        }
    }

    /**
     * A field is replaced only when the new value is non-null and differs, so passing null keeps
     * the current value.
     */
    public void update(Team newTeam, String newPlayerNumber, String newCode, String newDescription) {
        if (this.team != newTeam && newTeam != null) this.team = newTeam;
        if (newPlayerNumber != null && !this.playerNumber.equals(newPlayerNumber)) this.playerNumber = newPlayerNumber;
        if (newCode != null && !this.code.equals(newCode)) this.code = newCode;
        if (newDescription != null && !this.description.equals(newDescription)) this.description = newDescription;
    }


    //**************************
    // Handling of Parcelables
    //**************************

    public static final Parcelable.Creator<Event> CREATOR = new Parcelable.Creator<Event>() {
        // Rebuilds each event through the Parcel constructor.
        @Override
        public Event createFromParcel(Parcel in) {
            return new Event(in);
        }

        @Override
        public Event[] newArray(int size) {
            return new Event[size];
        }
    };

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This order defines the parcel layout; the enums go through writeValue and come back
        // through readValue with their class loader.
        dest.writeInt(periodNum);
        dest.writeLong(eventTimeMillis);
        dest.writeLong(eventGameTimeSec);
        dest.writeValue(eventType);
        dest.writeValue(team);
        dest.writeString(playerNumber);
        dest.writeString(code);
        dest.writeString(description);
    }


    //**************************
    // Event to DataMap
    //**************************

    private static final String KEY_EVENT_PERIOD = "KEY_EVENT_PERIOD";
    /**
     * DataMap keys for the eight event fields; buildDataMap and buildFromDataMap must use the same
     * strings.
     */
    private static final String KEY_EVENT_TIME = "KEY_EVENT_TIME";
    private static final String KEY_EVENT_GAME_TIME = "KEY_EVENT_GAME_TIME";
    private static final String KEY_EVENT_TYPE = "KEY_EVENT_TYPE";
    private static final String KEY_EVENT_DESCRIPTION = "KEY_EVENT_DESCRIPTION";
    private static final String KEY_EVENT_TEAM = "KEY_EVENT_TEAM";
    private static final String KEY_EVENT_PLAYER_NUMBER = "KEY_EVENT_PLAYER_NUMBER";
    private static final String KEY_EVENT_CODE = "KEY_EVENT_CODE";


    /**
     * Writes every field; enums go in as their names so buildFromDataMap can parse them with
     * valueOf.
     */
    final DataMap buildDataMap() {
        DataMap dataMap = new DataMap();

        dataMap.putInt(KEY_EVENT_PERIOD, periodNum);
        dataMap.putLong(KEY_EVENT_TIME, eventTimeMillis);
        dataMap.putLong(KEY_EVENT_GAME_TIME, eventGameTimeSec);
        dataMap.putString(KEY_EVENT_TYPE, eventType.toString());
        dataMap.putString(KEY_EVENT_DESCRIPTION, description);
        dataMap.putString(KEY_EVENT_TEAM, team.toString());
        dataMap.putString(KEY_EVENT_PLAYER_NUMBER, playerNumber);
        dataMap.putString(KEY_EVENT_CODE, code);

        return dataMap;
    }

    /**
     * Both times fall back to 0 when missing and the period takes getInt's default. Type and team
     * names must be present and valid, since valueOf throws on null or an unknown name.
     */
    final void buildFromDataMap(DataMap dataMap) {
        periodNum = dataMap.getInt(KEY_EVENT_PERIOD);
        eventTimeMillis = dataMap.getLong(KEY_EVENT_TIME, 0);
        eventGameTimeSec = dataMap.getLong(KEY_EVENT_GAME_TIME, 0);
        eventType = EventType.valueOf(dataMap.getString(KEY_EVENT_TYPE));
        description = dataMap.getString(KEY_EVENT_DESCRIPTION);
        team = Team.valueOf(dataMap.getString(KEY_EVENT_TEAM));
        playerNumber = dataMap.getString(KEY_EVENT_PLAYER_NUMBER);
        code = dataMap.getString(KEY_EVENT_CODE);
    }

}
