/*
 * Binds calendar event rows from a cursor into past-game list items. Each row shows the event
 * title, a dash for both scores, a start-to-end time line with a calendar link, the location with
 * a maps link, and the description. Rows are read by column index, so the cursor must hold the
 * title at 1, description at 2, location at 3, start time in milliseconds at 4 and a time value at
 * 5.
 */
package com.quavoza.refwatch;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quavoza.refwatch.common.RefWatchUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

class CalendarEventCursorAdapter extends CursorAdapter {

    static String gCalDateFormat = "yyyymmdd";
    private RefWatchFragInterface mRWFI;

    public CalendarEventCursorAdapter(Context context, Cursor cursor, int flags, RefWatchFragInterface rwfi) {
        super(context, cursor, flags);
        mRWFI = rwfi;
    }

    // The newView method is used to inflate a new view and return it,
    // you don't bind any data to the view at this point.
    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return LayoutInflater.from(context).inflate(R.layout.fragment_past_game, parent, false);
    }

    // The bindView method is used to bind all data to a given view
    // such as setting the text on a TextView.
    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        TextView dateTimeTextView = (TextView) view.findViewById(R.id.game_date_time);
        TextView locationTextView = (TextView) view.findViewById(R.id.game_location);
        TextView descriptionTextView = (TextView) view.findViewById(R.id.game_description);
        TextView gameTitleTextView = (TextView) view.findViewById(R.id.game_title);
        TextView homeScoreTextView = (TextView) view.findViewById(R.id.home_team_score);
        TextView awayScoreTextView = (TextView) view.findViewById(R.id.away_team_score);

        cursor.getLong(7);
        cursor.getLong(0);
        String titleValue = cursor.getString(1);
        String description = cursor.getString(2);
        String location = cursor.getString(3);
        long dateTime = cursor.getLong(4);
        long duration = cursor.getLong(5);

        String startDate = RefWatchUtil.timeMillisToDefaultShortDateTime(dateTime);
        String endDate = RefWatchUtil.timeMillisToDefaultShortTime(duration);

        gameTitleTextView.setText(titleValue);
        // The cursor carries no scores, so both are shown as a dash.
        homeScoreTextView.setText("-");
        awayScoreTextView.setText("-");
        // Html.fromHtml turns the anchor into a link span, and the movement method set next is
        // what makes that link respond to taps.
        dateTimeTextView.setText(
                Html.fromHtml(String.format("%s-%s <a href=\"https://calendar.google.com/calendar?date=%s\">cal</a>",
                        startDate,
                        endDate,
                        endDate
                )));
        dateTimeTextView.setMovementMethod(LinkMovementMethod.getInstance());

        // A null or empty location clears the text, so a recycled view does not keep an earlier
        // row's location.
        if (location == null || location.isEmpty()) {
            locationTextView.setText("");
        } else {
            try {
                // the location comes from the calendar, so escape it before rendering as HTML
                locationTextView.setText(Html.fromHtml(String.format("%s <a href=\"https://maps.google.com/maps?q=%s\">map</a>",
                        TextUtils.htmlEncode(location),
                        URLEncoder.encode(location, "UTF-8")
                )));
                locationTextView.setMovementMethod(LinkMovementMethod.getInstance());
            } catch (UnsupportedEncodingException uee) {
                // Every Java platform must support UTF-8, so this plain-text fallback without a
                // link is not expected to run.
                locationTextView.setText(location);
            }
        }
        // Set on every bind, even when null, so a recycled view never shows an earlier row's
        // description.
        descriptionTextView.setText(description);
    }

}
