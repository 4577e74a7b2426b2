/*
 * Shows each Game as one list row, filling a reused row layout through a cached ViewHolder so the
 * child views are looked up only once per inflated row. getView picks the date line from which of
 * the scheduled start, actual start and actual end times are set, treating 0 as unset. Title,
 * location and description are hidden when empty. A location is shown as escaped text followed by
 * a tappable map search link built from the URL-encoded location.
 */
package com.quavoza.refwatch;

import android.content.Context;
import android.support.annotation.LayoutRes;
import android.support.v4.app.FragmentActivity;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.quavoza.refwatch.common.Game;
import com.quavoza.refwatch.common.RefWatchUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

/**
 * A Game Adapter for the ListView
 */
class GameAdapter extends ArrayAdapter<Game> {
    static String gCalDateFormat = "yyyymmdd";
    /**
     * The adapter's own context, kept as a FragmentActivity so that string resources can be read
     * while the date line is built.
     */
    private FragmentActivity mContext;

    /**
     * Constructor
     * @param context The Context
     * @param resource The resource
     */
    GameAdapter(Context context, @LayoutRes int resource,
                ArrayList<Game> objects) {
        super(context, resource, objects);
        // The constructor needs a FragmentActivity; any other Context makes this cast throw
        // ClassCastException as soon as the adapter is built.
        mContext = (FragmentActivity) context;

    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Game game = getItem(position);

        // Now view holder pattern
        ViewHolder viewHolder;
        View result;

        // A new row is inflated only when the list has no recycled view to offer; the holder is
        // stored as the tag so a later reuse can skip every findViewById call.
        if (convertView == null) {
            viewHolder = new ViewHolder();

            LayoutInflater inflater = LayoutInflater.from(getContext());
            result = inflater.inflate(R.layout.fragment_future_game, parent, false);


            viewHolder.mDateAndTime = result.findViewById(R.id.game_date_time);
            viewHolder.mLocation = result.findViewById(R.id.game_location);
            viewHolder.mDescription = result.findViewById(R.id.game_description);
            viewHolder.mTitle = result.findViewById(R.id.game_title);

            result.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
            result = convertView;
        }

        // Now update values

        String titleText = game.getTitle();
        String descriptionText = game.getDescription();
        String locationText = game.getLocation();
        String dateText;
        // A time of 0 counts as unset, and the branches choose in this order: no scheduled and no
        // actual start gives the unknown date text; actual times only give "start" or "start-end";
        // a scheduled time with no actual start shows the schedule; otherwise the actual times go
        // in brackets, e.g. "scheduled (start-end)".
        if(game.getScheduledStartMillis() == 0) {
            if(game.getActualStartMillis() == 0) {
                dateText = mContext.getString(R.string.unknown_date);
            } else if (game.getActualEndMillis() == 0) {
                dateText = String.format("%s", RefWatchUtil.timeMillisToDefaultShortDateTime(game.getActualStartMillis()));
            } else
                dateText = String.format("%s-%s", RefWatchUtil.timeMillisToDefaultShortDateTime(game.getActualStartMillis()), RefWatchUtil.timeMillisToDefaultShortTime(game.getActualEndMillis()));
        }
        else if(game.getActualStartMillis() == 0){
            // -1 means no arrival time was set
            if(game.getArriveBeforeMinutes() == -1) {
                dateText = String.format("%s", RefWatchUtil.timeMillisToDefaultShortDateTime(game.getScheduledStartMillis()));
            } else {
                // The arrival time is counted back from the scheduled start; for example, a 10:00
                // start with ArriveBeforeMinutes 30 gives 9:30, which is passed to the arrive_at
                // string together with the scheduled date and time.
                long arriveTimeMillis = game.getScheduledStartMillis() - TimeUnit.MINUTES.toMillis(game.getArriveBeforeMinutes());
                dateText = mContext.getResources().getString(R.string.arrive_at, RefWatchUtil.timeMillisToDefaultShortDateTime(game.getScheduledStartMillis()),RefWatchUtil.timeMillisToDefaultShortTime(arriveTimeMillis));
            }
        } else {
            if(game.getActualEndMillis() == 0) {
                dateText = String.format("%s (%s)", RefWatchUtil.timeMillisToDefaultShortDateTime(game.getScheduledStartMillis()), RefWatchUtil.timeMillisToDefaultShortTime(game.getActualStartMillis()));
            } else
                dateText = String.format("%s (%s-%s)", RefWatchUtil.timeMillisToDefaultShortDateTime(game.getScheduledStartMillis()), RefWatchUtil.timeMillisToDefaultShortTime(game.getActualStartMillis()), RefWatchUtil.timeMillisToDefaultShortTime(game.getActualEndMillis()));
        }
        viewHolder.mDateAndTime.setText(dateText);
        // Each field is set to VISIBLE again when it has text, because a recycled row may have
        // been hidden for an earlier game; getTitle, getDescription and getLocation must not
        // return null, or isEmpty throws.
        if(titleText.isEmpty()) {
            viewHolder.mTitle.setVisibility(View.GONE);
        } else {
            viewHolder.mTitle.setVisibility(View.VISIBLE);
            viewHolder.mTitle.setText(titleText);
        }
        if(locationText.isEmpty()) {
            viewHolder.mLocation.setVisibility(View.GONE);
        } else {
            try {
                viewHolder.mLocation.setVisibility(View.VISIBLE);
                // The location is encoded in two ways: URL-encoded for the query, where "Field 3 &
                // 4" becomes "Field+3+%26+4", and HTML-escaped for the visible text, so that
                // Html.fromHtml does not read it as markup.
                String encodedLocation = URLEncoder.encode(locationText, "UTF-8");
                viewHolder.mLocation.setText(Html.fromHtml(String.format("%s <a href=\"https://www.google.com/maps/search/?api=1&query=%s\">map</a>", TextUtils.htmlEncode(locationText), encodedLocation)));
                // Without LinkMovementMethod the anchor is drawn as a link but taps on it do
                // nothing.
                viewHolder.mLocation.setMovementMethod(LinkMovementMethod.getInstance());
                Log.v("GameAdapter", String.format("Google Maps Encoded location=%s, URL=%s", encodedLocation, viewHolder.mLocation.getText()));
            } catch (UnsupportedEncodingException e) {
                // If UTF-8 encoding is refused, the row falls back to the plain location text with
                // no map link.
                viewHolder.mLocation.setText(locationText);
            }
        }
        if(descriptionText.isEmpty()) {
            viewHolder.mDescription.setVisibility(View.GONE);
        } else {
            viewHolder.mDescription.setVisibility(View.VISIBLE);
            viewHolder.mDescription.setText(descriptionText);
        }

        return result;
    }


    /**
     * View holder containing cached views to populate each row view
     */
    private static class ViewHolder {
        /**
         * These hold the child views of one inflated row, found once when that row is first
         * created.
         */
        TextView mDescription;
        TextView mLocation;
        TextView mDateAndTime;
        TextView mTitle;
    }
}
