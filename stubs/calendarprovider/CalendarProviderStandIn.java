// Stand-in for the phone's calendar provider (content://com.android.calendar): SQLite tables
// Calendars, Events and Reminders with the columns RefWatch uses. Selections, arguments and sort
// orders go to SQLite as given; a /<id> URI also limits the call to that row. Events are read
// through a view that adds the owning calendar's time zone and name, as the real provider does.
// Not in the manifest: starts and tests register it, e.g. under Robolectric with
// Robolectric.buildContentProvider(CalendarProviderStandIn.class).create(CalendarContract.AUTHORITY).
package calendarprovider;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Calendars;
import android.provider.CalendarContract.Events;
import android.provider.CalendarContract.Reminders;

public class CalendarProviderStandIn extends ContentProvider
{
	private static final String[] TABLES = { "Calendars", "Events", "Reminders" };
	private static final String EVENTS_VIEW = "view_events";
	private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

	static {
		String[] paths = { "calendars", "events", "reminders" };
		for (int i = 0; i < paths.length; i++) {
			MATCHER.addURI(CalendarContract.AUTHORITY, paths[i], 2 * i);
			MATCHER.addURI(CalendarContract.AUTHORITY, paths[i] + "/#", 2 * i + 1);
		}
	}

	private SQLiteOpenHelper mHelper;

	@Override
	public boolean onCreate()
	{
		mHelper = new SQLiteOpenHelper(getContext(), "calendar_stand_in.db", null, 1)
		{
			@Override
			public void onCreate(SQLiteDatabase db)
			{
				// Only these columns and the three tables exist here; the platform provider has
				// many more columns and further URIs, such as Instances, which throw here as
				// unknown.
				db.execSQL("CREATE TABLE Calendars (" + Calendars._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
						+ Calendars.ACCOUNT_NAME + " TEXT, " + Calendars.ACCOUNT_TYPE + " TEXT, "
						+ Calendars.CALENDAR_DISPLAY_NAME + " TEXT, " + Calendars.OWNER_ACCOUNT + " TEXT, "
						+ Calendars.CALENDAR_TIME_ZONE + " TEXT)");
				db.execSQL("CREATE TABLE Events (" + Events._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
						+ Events.CALENDAR_ID + " INTEGER, " + Events.TITLE + " TEXT, " + Events.DESCRIPTION + " TEXT, "
						+ Events.EVENT_LOCATION + " TEXT, " + Events.DTSTART + " INTEGER, " + Events.DTEND + " INTEGER, "
						+ Events.EVENT_TIMEZONE + " TEXT, " + Events.HAS_ALARM + " INTEGER DEFAULT 0)");
				db.execSQL("CREATE TABLE Reminders (" + Reminders._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
						+ Reminders.EVENT_ID + " INTEGER, " + Reminders.MINUTES + " INTEGER, "
						+ Reminders.METHOD + " INTEGER DEFAULT 0)");
				db.execSQL("CREATE VIEW " + EVENTS_VIEW + " AS SELECT Events.*, Calendars."
						+ Calendars.CALENDAR_TIME_ZONE + " AS " + Events.CALENDAR_TIME_ZONE + ", Calendars."
						+ Calendars.CALENDAR_DISPLAY_NAME + " AS " + Events.CALENDAR_DISPLAY_NAME
						+ " FROM Events LEFT JOIN Calendars ON Events." + Events.CALENDAR_ID + " = Calendars." + Calendars._ID);
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
			{
			}
		};
		return true;
	}

	private static int match(Uri uri)
	{
		int code = MATCHER.match(uri);
		if (code < 0) {
			throw new IllegalArgumentException("Unknown calendar URI " + uri);
		}
		return code;
	}

	// A /<id> URI adds "_id = ?" ahead of the caller's selection; its value goes first in the arguments.
	private static String selection(Uri uri, String selection)
	{
		if (match(uri) % 2 == 0) {
			return selection;
		}
		return "(_id = ?)" + (selection == null || selection.isEmpty() ? "" : " AND (" + selection + ")");
	}

	private static String[] arguments(Uri uri, String[] selectionArgs)
	{
		if (match(uri) % 2 == 0) {
			return selectionArgs;
		}
		int n = selectionArgs == null ? 0 : selectionArgs.length;
		String[] args = new String[n + 1];
		args[0] = String.valueOf(ContentUris.parseId(uri));
		if (n > 0) {
			System.arraycopy(selectionArgs, 0, args, 1, n);
		}
		return args;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
	{
		int code = match(uri);
		String table = code / 2 == 1 ? EVENTS_VIEW : TABLES[code / 2];
		Cursor cursor = mHelper.getReadableDatabase().query(table, projection, selection(uri, selection),
				arguments(uri, selectionArgs), null, null, sortOrder);
		cursor.setNotificationUri(getContext().getContentResolver(), uri);
		return cursor;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values)
	{
		int code = match(uri);
		if (code % 2 == 1) {
			throw new IllegalArgumentException("Insert into a row URI " + uri);
		}
		// No values are checked before the insert. The platform provider lets only sync adapters
		// insert calendars, and it rejects an event without CALENDAR_ID, DTSTART, EVENT_TIMEZONE,
		// or DTEND for a non-recurring event.
		long id = mHelper.getWritableDatabase().insertOrThrow(TABLES[code / 2], null, values);
		notifyChange(uri);
		return ContentUris.withAppendedId(uri.buildUpon().clearQuery().build(), id);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
	{
		int count = mHelper.getWritableDatabase().update(TABLES[match(uri) / 2], values,
				selection(uri, selection), arguments(uri, selectionArgs));
		if (count > 0) {
			notifyChange(uri);
		}
		return count;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs)
	{
		int count = mHelper.getWritableDatabase().delete(TABLES[match(uri) / 2],
				selection(uri, selection), arguments(uri, selectionArgs));
		if (count > 0) {
			notifyChange(uri);
		}
		return count;
	}

	@Override
	public String getType(Uri uri)
	{
		// Always null here; the platform provider returns a MIME type for each of its URIs.
		return null;
	}

	// Tells the observers of the table and, through it, those of its rows and of the authority.
	private void notifyChange(Uri uri)
	{
		Uri table = new Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT).authority(CalendarContract.AUTHORITY)
				.appendPath(uri.getPathSegments().get(0)).build();
		getContext().getContentResolver().notifyChange(table, null);
	}
}
