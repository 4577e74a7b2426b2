/*
 * Backs an expandable list of past games: each group row shows a game's time, place, scores and a
 * table of per-period stats, and each child row shows one recorded event. Tapping a period's map
 * link starts an asynchronous load of that period's location points, padded by 30 seconds on each
 * side, from either the local games database or Fit history. The loaded points land in
 * mLatLngsWithTimes beside mGameToMap, and prepMap and showMap then hand them to a map fragment.
 * onMapReady draws one colored segment per pair of accepted points and places event markers at
 * interpolated positions. It links segments to nearby markers so that tapping a marker isolates
 * its track. A dialog opened by a floating button changes the three speed-band colors, and
 * setNewColor recolors the drawn segments to match.
 */
package com.quavoza.refwatch;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.support.annotation.NonNull;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.fitness.Fitness;
import com.google.android.gms.fitness.data.DataPoint;
import com.google.android.gms.fitness.data.DataSet;
import com.google.android.gms.fitness.data.DataType;
import com.google.android.gms.fitness.data.Field;
import com.google.android.gms.fitness.request.DataReadRequest;
import com.google.android.gms.fitness.result.DataReadResult;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.quavoza.refwatch.common.AsyncDBTask;
import com.quavoza.refwatch.common.Event;
import com.quavoza.refwatch.common.Game;
import com.quavoza.refwatch.common.Period;
import com.quavoza.refwatch.common.RefWatchSettings;
import com.quavoza.refwatch.common.RefWatchUtil;
import com.quavoza.refwatch.common.WatchGame;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

/**
 * Serves as the map-ready callback too, so onMapReady draws whatever period the shared fields last
 * describe at the moment the map becomes ready.
 */
public class ExpandableGameAdapter extends BaseExpandableListAdapter
        implements OnMapReadyCallback, ExpandableListView.OnChildClickListener {

    private static final String TAG = "EGA";
    static String gCalDateFormat = "yyyymmdd";

    /**
     * Games shown as groups, held by reference and not copied; group positions index straight into
     * this list.
     */
    private ArrayList<Game> mPastGames;
    /**
     * Points for the period being mapped, in ascending time. Each map request clears this list;
     * the Fit callback then refills it, or the database task replaces it whole.
     */
    private ArrayList<LatLngWithTime> mLatLngsWithTimes = new ArrayList<>(100);
    /**
     * Speeds read from Fit with their timestamps for the same window; only the Fit path fills this
     * list.
     */
    private ArrayList<SpeedWithTime> mSpeedsWithTime = new ArrayList<>(100);
    private RefWatchFragInterface mRWFI;
    private FragmentActivity mContext;
    /**
     * Game whose period is being mapped; onMapReady reads its team colors and events, so it must
     * be set before showMap runs.
     */
    private Game mGameToMap = null;
    /**
     * Query window in epoch milliseconds. displayPeriodMap sets it; both loaders read it, and
     * onMapReady uses it to filter events. It holds -1 until a map is first requested.
     */
    private long mQueriedPointsStartMillis = -1;
    private long mQueriedPointsEndMillis = -1;

    /**
     * Current segment color for each speed band. setNewColor changes these, and they are read
     * whenever segments are drawn or swatches are painted.
     */
    private int mSprintingColor = Color.RED;
    private int mRunningColor = Color.YELLOW;
    private int mWalkingColor = Color.GREEN;
    /**
     * One entry per drawn segment, rebuilt on each onMapReady; marker clicks, map clicks and
     * recoloring all walk this list.
     */
    private ArrayList<PolylineToTimeMarker> mPTTMArrayList;
    /**
     * Picker layout, inflated once and reused by the dialog; onMapReady re-wires its swatches and
     * grid each time a map is drawn.
     */
    private View mColorPickerView;
    private FloatingActionButton mFabColors;

    /**
     * The context must be a FragmentActivity whose layout already holds the colors button, because
     * both the cast and the listener setup happen here. The dialog is built once and only shown
     * again on each tap.
     */
    ExpandableGameAdapter(Context context, ArrayList<Game> games, RefWatchFragInterface rwfi) {
        mContext = (FragmentActivity) context;
        mPastGames = games;
        mRWFI = rwfi;

        LayoutInflater inflater = mContext.getLayoutInflater();
        mColorPickerView = inflater.inflate(R.layout.map_color_picker, null);
        final AlertDialog colorChooserAlert = new AlertDialog.Builder(mContext)
                .setTitle(R.string.path_colors)
                .setMessage(R.string.tap_to_change_path_colors)
                .setNeutralButton(R.string.dialog_close, null)
                .setView(mColorPickerView)
                .create();
        mFabColors = (FloatingActionButton) mContext.findViewById(R.id.fab_colors);
        mFabColors.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                colorChooserAlert.show();
            }
        });

    }


    /**
     * Tells whether a row view currently holds the given period. Rows are matched by actual start
     * time rather than object identity, so a reloaded Period with the same start still counts.
     * Returns false when either argument is null or the view carries no holder.
     */
    boolean viewDisplaysPeriod(Period period, View view) {
        if (period == null || view == null) {
            return false;
        }

        ViewHolder viewHolder = (ViewHolder) view.getTag();
        if (viewHolder == null) {
            return false;
        }
        for (ViewHolder.PeriodDetailRow pdr : viewHolder.mPeriodDetailRows) {
            if (pdr.mPeriod != null &&
                    pdr.mPeriod.getActualStartMillis() == period.getActualStartMillis()) {
                return true;
            }
        }

        return false;
    }

    @Override
    public Object getGroup(int groupPosition) {
        return mPastGames.get(groupPosition);
    }


    /**
     * Binds one game row. It builds or reuses the holder and fills the header fields. When the row
     * is expanded it also wires the report dialog. The period loop then fills the table and the
     * summary text that the dialog shows.
     */
    @Override
    public View getGroupView(int groupPosition, boolean isExpanded,
                             View convertView, ViewGroup parent) {
        ViewHolder holder;

        final Game game = (Game) getGroup(groupPosition);


        View v;
        // A fresh view gets a holder and one hidden table row per possible period up front, so
        // later binds only toggle and fill rows that already exist.
        if (convertView == null) {
            holder = new ViewHolder();
            LayoutInflater inflater = LayoutInflater.from(mContext);
            v = inflater.inflate(R.layout.fragment_past_game, parent, false);
            holder.mDateAndTime = (TextView) v.findViewById(R.id.game_date_time);
            holder.mLocation = (TextView) v.findViewById(R.id.game_location);
            holder.mDescription = (TextView) v.findViewById(R.id.game_description);
            holder.mTitle = (TextView) v.findViewById(R.id.game_title);
            holder.mHomeLabel = (TextView) v.findViewById(R.id.home_team_score_label);
            holder.mAwayLabel = (TextView) v.findViewById(R.id.away_team_score_label);
            holder.mHomeScore = (TextView) v.findViewById(R.id.home_team_score);
            holder.mAwayScore = (TextView) v.findViewById(R.id.away_team_score);

            holder.mGameReport = (TextView) v.findViewById(R.id.game_report_link);
            holder.mGameReport.setTypeface(null, Typeface.NORMAL);
            holder.mGameReport.setPaintFlags(holder.mGameReport.getPaintFlags() |
                    Paint.UNDERLINE_TEXT_FLAG);

            holder.mPeriodsTableLayout = (TableLayout) v.findViewById(R.id.periods);
            // Rows are added once, in period order. A reused view keeps its rows, so each bind
            // below must reset every row's visibility and state for the new game.
            for (int i = 0; i < holder.mPeriodDetailRows.length; i++) {
                ViewHolder.PeriodDetailRow pdr = new ViewHolder.PeriodDetailRow();
                holder.mPeriodDetailRows[i] = pdr;

                pdr.mTableRow = (TableRow) inflater.inflate(
                        R.layout.past_game_period_table_row, parent, false);
                pdr.mPeriodNumView = (TextView) pdr.mTableRow.findViewById(R.id.period_number);
                pdr.mBatteryUsageView = (TextView) pdr.mTableRow.findViewById(R.id.battery_usage);
                pdr.mDistanceView = (TextView) pdr.mTableRow.findViewById(R.id.distance);
                pdr.mFitnessMinutesView =
                        (TextView) pdr.mTableRow.findViewById(R.id.fitness_minutes);
                pdr.mCoverageMapView = (TextView) pdr.mTableRow.findViewById(R.id.coverage_map_link);
                pdr.mTableRow.setVisibility(View.GONE);
                holder.mPeriodsTableLayout.addView(pdr.mTableRow);
            }

            v.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
            v = convertView;
        }

        String title = game.getTitle();
        String description = game.getDescription();
        String location = game.getLocation();
        int homeScore = game.getHomeTeamScore();
        int awayScore = game.getAwayTeamScore();
        final String eventTimeString = RefWatchUtil.getEventTimeString(
                game.getScheduledStartMillis(),
                game.getScheduledEndMillis(),
                game.getActualStartMillis(),
                game.getActualEndMillis(),
                mContext.getString(R.string.unknown_date));

        holder.mDateAndTime.setText(eventTimeString);

        String homeColorName = RefWatchUtil.sGetNameForColor(game.getHomeTeamColor());
        String awayColorName = RefWatchUtil.sGetNameForColor(game.getAwayTeamColor());
        holder.mHomeLabel.setText(String.format("%s (%s):",
                mContext.getResources().getString(R.string.home_team_score_label), homeColorName));
        holder.mAwayLabel.setText(String.format("%s (%s):",
                mContext.getResources().getString(R.string.away_team_score_label), awayColorName));

        // A negative score means no score and is shown as a dash; for example -1 gives " -" while
        // 0 gives "0".
        holder.mHomeScore.setText(homeScore >= 0 ? String.valueOf(homeScore) : " -");

        holder.mAwayScore.setText(awayScore >= 0 ? String.valueOf(awayScore) : " -");

        if (title.isEmpty()) {
            holder.mTitle.setVisibility(View.GONE);
        } else {
            holder.mTitle.setVisibility(View.VISIBLE);
            holder.mTitle.setText(title);
        }
        // An empty location asks the host to reverse-geocode the game; this request repeats on
        // every bind for as long as the location stays empty.
        if (location.isEmpty()) {
            holder.mLocation.setVisibility(View.GONE);
            mRWFI.startReverseGeoCoding(game);
        } else {
            holder.mLocation.setVisibility(View.VISIBLE);
            holder.mLocation.setText(location);
        }
        if (description.isEmpty()) {
            holder.mDescription.setVisibility(View.GONE);
        } else {
            holder.mDescription.setVisibility(View.VISIBLE);
            holder.mDescription.setText(description);
        }

        // summaryAndReportSB collects period lines during the loop below. reportSB holds the
        // header and event lines and is appended after the loop, so the summary comes first.
        StringBuilder summaryAndReportSB = new StringBuilder(200);
        StringBuilder reportSB = new StringBuilder(200);

        // Report text is built only for expanded rows. It reads the header views just set, so a
        // hidden title, location or description contributes no line.
        if (isExpanded) {
            final ViewHolder viewHolder = holder;
            holder.mGameReport.setVisibility(View.VISIBLE);

            reportSB.append(holder.mDateAndTime.getText()).append("\n");
            reportSB.append((holder.mLocation.getVisibility() == View.VISIBLE) ?
                    holder.mLocation.getText() + "\n" : "");
            reportSB.append((holder.mTitle.getVisibility() == View.VISIBLE) ?
                    holder.mTitle.getText() + "\n" : "");
            reportSB.append((holder.mDescription.getVisibility() == View.VISIBLE) ?
                    holder.mDescription.getText() + "\n" : "");
            reportSB.append(holder.mHomeLabel.getText());
            reportSB.append(holder.mHomeScore.getText()).append("  ");
            reportSB.append(holder.mAwayLabel.getText());
            reportSB.append(holder.mAwayScore.getText()).append("\n");
            // Each event adds one line made of wall-clock time, game time, event type and
            // description, separated by spaces.
            if (game.getEvents() != null) {
                for (Event event : game.getEvents()) {
                    reportSB.append("\n").append(
                            RefWatchUtil.timeMillisToDefaultShortTime(event.getEventTime()));
                    reportSB.append(" ").append(RefWatchUtil.gameTimeToString(event.getGameTimeSec())
                    );
                    reportSB.append(" ").append(event.getEventType().getDescription(
                            mContext.getResources()));
                    reportSB.append(" ").append(event.getDescription());
                }
            }
            // The period summary is prepended below, and the report appended to it
            final StringBuilder fullReportString = summaryAndReportSB;
            holder.mGameReport.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(mContext).setTitle(
                            mContext.getString(R.string.game_report_for) + eventTimeString);

                    // Each tap builds a new dialog with selectable text inside a scroll view, so a
                    // long report can be read and partly selected.
                    TextView message = new TextView(mContext);
                    message.setMinLines(5);
                    message.setFocusable(true);
                    message.setTextIsSelectable(true);
                    message.setText(fullReportString);
                    message.setPadding(20, message.getPaddingTop(), 10,
                            message.getPaddingBottom());
                    ScrollView sv = new ScrollView(mContext);
                    sv.setLayoutParams(new ViewGroup.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT));
                    sv.addView(message);
                    sv.setScrollbarFadingEnabled(false);
                    builder.setView(sv);

                    builder.setNeutralButton(android.R.string.cancel,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            });

                    // Copy puts the full report on the clipboard as plain text with a null label,
                    // then confirms with a short toast.
                    builder.setNegativeButton(R.string.action_copy,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    ClipboardManager clipboard = (ClipboardManager)
                                            mContext.getSystemService(
                                            Context.CLIPBOARD_SERVICE);
                                    ClipData clip = ClipData.newPlainText(null, fullReportString);
                                    clipboard.setPrimaryClip(clip);

                                    Toast.makeText(mContext, R.string.copied_to_clipboard,
                                            Toast.LENGTH_SHORT).show();
                                }
                            });

                    // Send passes the shown date string and the full report text to the host
                    // interface; this adapter does no sending itself.
                    builder.setPositiveButton(R.string.action_send,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    mRWFI.sendGameReport(viewHolder.mDateAndTime.getText().toString(),
                                            fullReportString.toString());
                                }
                            });
                    builder.show();
                }
            });
        } else {
            // A collapsed row hides the link and drops its listener, so a reused view cannot open
            // a dialog built for an earlier bind.
            holder.mGameReport.setVisibility(View.GONE);
            holder.mGameReport.setOnClickListener(null);
        }

        // Walks period numbers from 1, with period i filling row i-1. A missing period hides its
        // row and clears mPeriod, so viewDisplaysPeriod stops matching that row.
        for (int i = 1; i <= WatchGame.MAX_NUMBER_OF_PERIODS; i++) {
            final Period period = game.getPeriod(i);

            final ViewHolder.PeriodDetailRow pdr = holder.mPeriodDetailRows[i - 1];
            if (pdr == null) {
                break;
            }

            if (period == null) {
                pdr.mPeriod = null;
                pdr.mTableRow.setVisibility(View.GONE);
            } else {
                final int periodNum = i;
                pdr.mPeriod = period;
                pdr.mPeriodNumView.setText(
                        String.format(mContext.getString(R.string.half_label), i));

                // For each present period the summary gets its label, then the distance and
                // fitness lines when those are shown, then battery use.
                summaryAndReportSB.append(pdr.mPeriodNumView.getText());

                // Battery use is the start percentage minus the end percentage; for example 80 and
                // 65 give 15. On collapsed rows it is hidden, yet it is still added to the
                // summary.
                pdr.mBatteryUsageView.setText(String.format(
                        mContext.getString(R.string.power_use),
                        period.getStartBatteryPct() - period.getEndBatteryPct()));
                pdr.mBatteryUsageView.setVisibility(isExpanded ? View.VISIBLE : View.GONE);

                // Distance appears only when positive and is formatted twice from the same value:
                // in metres, and in miles after dividing by the metres-per-mile setting.
                if (period.getDistance() > 0) {
                    pdr.mDistanceView.setVisibility(View.VISIBLE);
                    pdr.mDistanceView.setText(String.format(
                            mContext.getString(R.string.distance_label),
                            period.getDistance(), period.getDistance() / RefWatchSettings.METRES_PER_MILE));

                    summaryAndReportSB.append(pdr.mDistanceView.getText()).append("\n");
                } else {
                    pdr.mDistanceView.setVisibility(View.GONE);
                }

                // Values are rounded, so a period with 0.4 minutes at each speed hides the row.
                int totalWalking = Math.round(period.getMinutesAtSpeed(Period.WALKING_INDEX));
                int totalRunning = Math.round(period.getMinutesAtSpeed(Period.RUNNING_INDEX));
                int totalSprinting = Math.round(period.getMinutesAtSpeed(Period.SPRINTING_INDEX));
                if (totalWalking == 0 && totalRunning == 0 && totalSprinting == 0) {
                    pdr.mFitnessMinutesView.setVisibility(View.GONE);
                } else {
                    pdr.mFitnessMinutesView.setVisibility(View.VISIBLE);
                    pdr.mFitnessMinutesView.setText(String.format(
                            mContext.getString(R.string.fitness_minutes),
                            totalWalking,
                            totalRunning,
                            totalSprinting));

                    summaryAndReportSB.append(pdr.mFitnessMinutesView.getText()).append("\n");
                }

                summaryAndReportSB.append(pdr.mBatteryUsageView.getText()).append("\n");

                // The map link has four looks. Points held locally or in Fit give an underlined,
                // tappable link. Fit still receiving, or still to be checked, gives italic status
                // text with no listener. Any other state hides the link.
                Period.MapAvailable mapAvailable = period.getIsMapAvailable(game);
                pdr.mCoverageMapView.setVisibility(View.VISIBLE);
                if (mapAvailable == Period.MapAvailable.LOCATIONS_IN_GAMESDB ||
                        mapAvailable == Period.MapAvailable.LOCATIONS_IN_FIT) {
                    pdr.mCoverageMapView.setText(R.string.tap_for_map);
                    pdr.mCoverageMapView.setTypeface(null, Typeface.NORMAL);
                    pdr.mCoverageMapView.setPaintFlags(pdr.mCoverageMapView.getPaintFlags() |
                            Paint.UNDERLINE_TEXT_FLAG);
                    pdr.mCoverageMapView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            displayPeriodMap(game, periodNum);
                        }
                    });
                } else if (mapAvailable == Period.MapAvailable.RECEIVING_LOCATIONS_IN_FIT) {
                    pdr.mCoverageMapView.setText(R.string.receiving_map);
                    pdr.mCoverageMapView.setTypeface(null, Typeface.ITALIC);
                    // Replacing the paint flags outright drops any underline a reused row may
                    // carry from an earlier link state.
                    pdr.mCoverageMapView.setPaintFlags(Paint.ANTI_ALIAS_FLAG);
                    pdr.mCoverageMapView.setOnClickListener(null);
                } else if (mapAvailable == Period.MapAvailable.NEED_TO_CHECK_FIT) {
                    pdr.mCoverageMapView.setVisibility(View.VISIBLE);
                    pdr.mCoverageMapView.setText(R.string.checking_for_fitness_info);
                    pdr.mCoverageMapView.setTypeface(null, Typeface.ITALIC);
                    pdr.mCoverageMapView.setPaintFlags(Paint.ANTI_ALIAS_FLAG);
                    pdr.mCoverageMapView.setOnClickListener(null);
                } else {
                    pdr.mCoverageMapView.setVisibility(View.GONE);
                }

                pdr.mTableRow.setVisibility(View.VISIBLE);
            }
        }

        // Done after the loop so that the report dialog, which holds this same builder, shows the
        // period summary first and the report after it.
        summaryAndReportSB.append("\n\n").append(reportSB);

        return v;
    }

    @Override
    public void onGroupCollapsed(int groupPosition) {
        super.onGroupCollapsed(groupPosition);

    }

    @Override
    public void onGroupExpanded(int groupPosition) {
        super.onGroupExpanded(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return mPastGames.size();
    }

    /**
     * Children are the game's events; a null event list gives zero children.
     */
    @Override
    public int getChildrenCount(int groupPosition) {
        Game g = (Game) this.getGroup(groupPosition);
        return g.getEvents() == null ? 0 : g.getEvents().size();
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        Game g = (Game) this.getGroup(groupPosition);
        return g.getEvent(childPosition);
    }

    /**
     * Ids are plain positions, which matches hasStableIds returning false.
     */
    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    /**
     * Binds one event per child row. No holder is kept here, so the child views are looked up
     * again on every call.
     */
    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View view,
                             ViewGroup viewGroup) {

        Game g = (Game) getGroup(groupPosition);
        Event event = g.getEvent(childPosition);

        if (view == null) {
            LayoutInflater inflater = LayoutInflater.from(mContext);
            view = inflater.inflate(R.layout.fragment_game_detail, viewGroup, false);
        }

        TextView eventTimeView = (TextView) view.findViewById(R.id.event_time);
        TextView eventTypeView = (TextView) view.findViewById(R.id.event_type);
        TextView gameTimeView = (TextView) view.findViewById(R.id.game_time);
        TextView eventDescriptionView = (TextView) view.findViewById(R.id.event_description);

        eventTimeView.setText(RefWatchUtil.timeMillisToDefaultShortTime(event.getEventTime()));
        gameTimeView.setText(RefWatchUtil.gameTimeToString(event.getGameTimeSec()));
        eventTypeView.setText(event.getEventType().getDescription(mContext.getResources()));
        eventDescriptionView.setText(" " + event.getDescription());

        return view;
    }

    /**
     * Event rows are display-only; onChildClick also returns false, which leaves clicks to the
     * list's default handling.
     */
    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return false;
    }

    @Override
    public boolean onChildClick(ExpandableListView parent, View view, int groupPosition,
                                int childPosition, long id) {
        return false;
    }

    /**
     * Caches a group row's views on its tag. The period rows are shared by whichever games reuse
     * the view, and each row's mPeriod records which period it currently shows, or null when the
     * row is hidden.
     */
    private static class ViewHolder {
        TextView mTitle;
        TextView mDateAndTime;
        TextView mLocation;
        TextView mDescription;
        TextView mHomeLabel;
        TextView mAwayLabel;
        TextView mHomeScore;
        TextView mAwayScore;
        TextView mGameReport;

        TableLayout mPeriodsTableLayout;
        PeriodDetailRow[] mPeriodDetailRows = new PeriodDetailRow[WatchGame.MAX_NUMBER_OF_PERIODS];

        private static class PeriodDetailRow {
            TableRow mTableRow;
            TextView mPeriodNumView;
            TextView mBatteryUsageView;
            TextView mDistanceView;
            TextView mFitnessMinutesView;
            TextView mCoverageMapView;
            Period mPeriod;
        }

    }

    /**
     * Starts loading points for one period and returns before they arrive. It does nothing when
     * the game is null or either period bound is zero. The shared window and game are set before
     * the point lists are cleared.
     */
    private void displayPeriodMap(Game game, int periodNum) {
        if (game == null ||
                game.getActualStartForPeriodMillis(periodNum) == 0 ||
                game.getActualEndForPeriodMillis(periodNum) == 0) {
            return;
        }

        Period period = game.getPeriod(periodNum);
        if (period == null) {
            return;
        }

        // The window is padded by 30 seconds on each side; for example, a period from 1,000,000 to
        // 3,700,000 ms is queried from 970,000 to 3,730,000 ms.
        mQueriedPointsStartMillis = game.getActualStartForPeriodMillis(periodNum) -
                TimeUnit.SECONDS.toMillis(30);
        mQueriedPointsEndMillis = game.getActualEndForPeriodMillis(periodNum) +
                TimeUnit.SECONDS.toMillis(30);

        mGameToMap = game;
        mLatLngsWithTimes.clear();
        mSpeedsWithTime.clear();

        // Points in the local database are used when the period has them. Otherwise Fit is tried,
        // which needs fine-location permission and a fitness client; either lack ends in a toast
        // and no map.
        if (period.getIsMapAvailable(game) == Period.MapAvailable.LOCATIONS_IN_GAMESDB) {
            String msg = String.format(
                    mContext.getResources().getString(R.string.preparing_map_from_DB_with_points),
                    period.getNumLocations(), periodNum);
            Toast.makeText(mContext, msg, Toast.LENGTH_LONG).show();

            GamesDBHelper gdb = GamesDBHelper.getInstance(mContext);
            displayPeriodMapFromGamesDBAsync(gdb.getGamesDB());
        } else {

            if (!mRWFI.checkAccessFineLocation()) {
                String msg =
                        mContext.getResources().getString(R.string.missing_permissions);
                Toast.makeText(mContext, msg, Toast.LENGTH_LONG).show();
                return;
            }

            if (mRWFI.getFitnessClient() != null) {
                String msg;
                if (period.getNumLocationsInFit() > 0) {
                    msg = String.format(
                                    mContext.getResources().getString(R.string.preparing_map_from_Fit_with_points),
                                    period.getNumLocationsInFit(), periodNum);
                } else {
                    msg = String.format(
                                    mContext.getResources().getString(R.string.preparing_map),
                                    periodNum);
                }

                Toast.makeText(mContext,msg, Toast.LENGTH_LONG).show();

                //Start the map displaying process by reading location information first
                displayPeriodMapFromFit(period);
            } else {
                Toast.makeText(mContext,
                        R.string.fit_authorization_cancelled,
                        Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Reads the window's rows in ascending time on a background thread. Then, on the main thread,
     * it swaps in the new list and moves on to prepMap.
     */
    private void displayPeriodMapFromGamesDBAsync(final SQLiteDatabase db) {
        AsyncDBTask adbt = new AsyncDBTask() {
            // Filled here and handed over on the main thread, where a later tap clears the list.
            private final ArrayList<LatLngWithTime> mRead = new ArrayList<>(100);

            @Override
            protected Void doInBackground(Void... unused) {

                String args[] = {Long.toString(mQueriedPointsStartMillis),
                        Long.toString(mQueriedPointsEndMillis)};
                // BETWEEN includes both ends of the window. The window fields are read when the
                // task runs, not when it is created.
                Cursor c = db.query("LOCATIONS", GamesContract.Locations.PROJECTION,
                        "TIME_MILLIS BETWEEN ? AND ?", args, null,
                        null, " TIME_MILLIS ASC");

                Log.v(TAG, String.format("Using GamesDB between %d-%d\n" +
                                "Timestamp\t\tLatitude\tLongitude\tAltitude\tAccuracy",
                        mQueriedPointsStartMillis, mQueriedPointsEndMillis));
                // Columns are read by position in the projection: time, latitude, longitude,
                // altitude and speed at indexes 0 to 4, and accuracy at index 6. Altitude is only
                // logged.
                while (c.moveToNext()) {
                    long millis = c.getLong(0);
                    double lat = c.getDouble(1);
                    double lon = c.getDouble(2);
                    double alt = c.getDouble(3);
                    float speed = c.getFloat(4);
                    float accuracy = c.getFloat(6);

                    mRead.add(
                            new LatLngWithTime(millis, lat, lon, speed, accuracy));

                    Log.v(TAG, String.format("%d\t%f\t%f\t%f\t%f", millis, lat, lon, alt,
                            accuracy));
                }
                Log.d(TAG, String.format("Wrote %d lat-longs", mRead.size()));
                c.close();

                return null;
            }

            @Override
            protected void onPostExecute(Void v) {
                // Runs once the query has filled mRead.
                mLatLngsWithTimes = mRead;
                prepMap();
            }
        };
        adbt.execute();
    }

    /**
     * Asks Fit history for location samples and speeds within the window. The callback fills both
     * lists and then calls prepMap.
     */
    private void displayPeriodMapFromFit(final Period period) {

        DataReadRequest readRequest = new DataReadRequest.Builder()
                .read(DataType.TYPE_LOCATION_SAMPLE)
                .read(DataType.TYPE_SPEED)
                .setTimeRange(mQueriedPointsStartMillis, mQueriedPointsEndMillis,
                        TimeUnit.MILLISECONDS)
                .build();

        PendingResult<DataReadResult> pendingResult = Fitness.HistoryApi.readData(
                mRWFI.getFitnessClient(), readRequest);

        pendingResult.setResultCallback(new ResultCallback<DataReadResult>() {
            @Override
            public void onResult(@NonNull DataReadResult dataReadResult) {
                // A failed read is only logged, so the user gets neither a map nor a toast.
                if (!dataReadResult.getStatus().isSuccess()) {
                    Log.e(TAG, "Failed to read location data Fitness History: " +
                            dataReadResult.getStatus().toString());
                    return;
                }

                DataSet dataSetLocations =
                        dataReadResult.getDataSet(DataType.TYPE_LOCATION_SAMPLE);
                Log.d(TAG, String.format("Using Fit data: Found %d data points for data " +
                                "type %s",
                        dataSetLocations.getDataPoints().size(),
                        dataSetLocations.getDataType().getName()));

                // An empty result shows the no-locations toast, records zero Fit locations on the
                // period and returns before prepMap.
                if (dataSetLocations.getDataPoints().isEmpty()) {
                    Toast.makeText(mContext,
                            mContext.getResources().getString(R.string.no_locations_for_map),
                            Toast.LENGTH_LONG).show();
                    period.setNumLocationsInFit(0);
                    return;
                }

                if (dataSetLocations.getDataType().equals(DataType.TYPE_LOCATION_SAMPLE)) {
                    Log.v(TAG, "Timestamp\t\tLatitude\tLongitude\tAltitude\tAccuracy");
                    mLatLngsWithTimes.clear();
                    for (DataPoint dp : dataSetLocations.getDataPoints()) {
                        // Fit points get a speed of 0 here, so onMapReady derives each segment's
                        // speed from distance over time. Coordinates pass through float on the way
                        // in.
                        mLatLngsWithTimes.add(
                                new LatLngWithTime(dp.getTimestamp(TimeUnit.MILLISECONDS),
                                        dp.getValue(Field.FIELD_LATITUDE).asFloat(),
                                        dp.getValue(Field.FIELD_LONGITUDE).asFloat(),
                                        0,
                                        dp.getValue(Field.FIELD_ACCURACY).asFloat()));
                        Log.v(TAG, String.format("%d\t%f\t%f\t%f\t%f",
                                dp.getTimestamp(TimeUnit.MILLISECONDS),
                                dp.getValue(Field.FIELD_LATITUDE).asFloat(),
                                dp.getValue(Field.FIELD_LONGITUDE).asFloat(),
                                dp.getValue(Field.FIELD_ALTITUDE).asFloat(),
                                dp.getValue(Field.FIELD_ACCURACY).asFloat()));
                    }
                    Log.d(TAG, String.format("Wrote %d lat-longs", mLatLngsWithTimes.size()));
                }

                //Also get speeds
                DataSet dataSetSpeed =
                        dataReadResult.getDataSet(DataType.TYPE_SPEED);
                Log.d(TAG, String.format("Found %d data points for data type %s",
                        dataSetSpeed.getDataPoints().size(),
                        dataSetSpeed.getDataType().getName()));
                if (dataSetSpeed.getDataType().equals(DataType.TYPE_SPEED)) {
                    Log.v(TAG, "Timestamp\t\tSpeed (m/s)");
                    mSpeedsWithTime.clear();
                    for (DataPoint dp : dataSetSpeed.getDataPoints()) {
                        mSpeedsWithTime.add(
                                new SpeedWithTime(
                                        dp.getValue(Field.FIELD_SPEED).asFloat(),
                                        dp.getTimestamp(TimeUnit.MILLISECONDS)));
                        Log.v(TAG, String.format("%d\t%f",
                                dp.getTimestamp(TimeUnit.MILLISECONDS),
                                dp.getValue(Field.FIELD_SPEED).asFloat()));
                    }
                    Log.d(TAG, String.format("Wrote %d speeds", mSpeedsWithTime.size()));
                }
                prepMap();
            }
        });
    }

    /**
     * Stops with a toast when no points were loaded; otherwise it goes on to open or reuse the
     * map.
     */
    private void prepMap() {
        if (mLatLngsWithTimes == null
                || mLatLngsWithTimes.size() == 0) {
            Toast.makeText(mContext, R.string.no_locations_for_map,
                    Toast.LENGTH_LONG).show();
            return;
        }

        showMap();
    }

    private void showMap() {
        // Reuses a map fragment already in the content area. Otherwise it adds a new one on the
        // back stack, so Back removes it.
        SupportMapFragment map = (SupportMapFragment) mContext
                .getSupportFragmentManager().findFragmentById(R.id.main_content);
        if (map == null) {
            map = SupportMapFragment.newInstance();
            FragmentManager.enableDebugLogging(true);
            mContext.getSupportFragmentManager().beginTransaction()
                    .add(R.id.main_content, map, "Map").addToBackStack(null).commit();
        }
        // onMapReady on this adapter runs once the map is ready to draw on.
        map.getMapAsync(this);
    }

    /**
     * Draws the loaded period. It switches the activity's buttons to map mode and draws
     * speed-colored segments. It then adds event markers and wires marker clicks, map clicks and
     * the color picker. Finally it fits the camera to every accepted point and marker.
     */
    @Override
    public void onMapReady(GoogleMap map) {
        // The casts below need the context to be the RefWatch activity; the buttons are switched
        // before the empty check, so they change even when no map is drawn.
        map.setMapType(GoogleMap.MAP_TYPE_HYBRID);
        ((RefWatch)mContext).setFabNextVisibility(View.GONE);
        ((RefWatch)mContext).setFabPrevVisibility(View.GONE);
        ((RefWatch)mContext).setFabCloseVisibility(View.VISIBLE);
        ((RefWatch)mContext).setFabColorsVisibility(View.VISIBLE);

        if (mLatLngsWithTimes == null || mLatLngsWithTimes.size() == 0) {
            Toast.makeText(mContext, R.string.no_locations_for_map,
                    Toast.LENGTH_LONG).show();
            return;
        }

        // The segment list is rebuilt from scratch; it holds at most one entry fewer than the
        // number of points.
        mPTTMArrayList = new ArrayList<>(mLatLngsWithTimes.size());

        LatLngBounds.Builder bounds = new LatLngBounds.Builder();
        LatLngWithTime previous = null;
        LatLngWithTime first = null;
        int smallestDistances = 0;
        int smallerDistances = 0;
        Log.v(TAG, String.format("Using bounding information in %d lat-lngs",
                mLatLngsWithTimes.size()));
        Log.v(TAG, "Time\t\tLatitude\tLongitude\tAccuracy\tDistance\tInterpolated speed\tAveraged speed");
        for (LatLngWithTime llwt: mLatLngsWithTimes) {

            // Points with accuracy above 100 are skipped entirely: they are not added to the
            // bounds, not drawn and never become previous.
            if (llwt.accuracy > 100.0) {
                //ignore if accuracy is too low.
                Log.v(TAG, String.format("%d\t%f\t%f\t%.1f\t%.3f\t%.3f IGNORED (Accuracy)",
                        llwt.time, llwt.latLng.latitude,
                        llwt.latLng.longitude,
                        llwt.accuracy, 0.0, 0.0));
                continue;
            }

            if (first == null) {
                first = llwt;
            }
            bounds.include(llwt.latLng);
            // The first accepted point only seeds previous; each later point draws the segment
            // from previous to itself.
            if (previous == null) {
                //Don't draw the initial point
                previous = llwt;
                continue;
            }

            // Speed is the mean of the two endpoint speeds, unless both are zero, which is always
            // the case for Fit points.
            float averagedSpeed = (llwt.speed + previous.speed) / 2.0F;
            double distance = RefWatchUtil.distanceMetresFromLatLng(
                    previous.latLng, llwt.latLng);

            float speed;
            // For example, 6 m covered in 2,000 ms gives 6 / 2.0 = 3 m/s. Equal timestamps with a
            // nonzero distance give an infinite speed, which the 9999 check below skips.
            if (llwt.speed == 0.0 && previous.speed == 0.0) {
                //calculate based on distance instead
                speed = (float) distance / ((llwt.time - previous.time) / (float) TimeUnit.SECONDS.toMillis(1));
            } else {
                speed = averagedSpeed;
            }

            // Counts very short hops, under 1 m and under 2 m, only for the summary log line.
            if (distance < 2.0) {
                smallerDistances++;
                if (distance < 1.0) {
                    smallestDistances++;
                }
            }

            // Bands are tested fastest first against the running and walking limits; a negative
            // speed is drawn white.
            int color;
            if (speed > RefWatchSettings.MAX_RUNNING_SPEED_MPERS) {
                color = mSprintingColor;
            } else if (speed > RefWatchSettings.MAX_WALKING_SPEED_MPERS) {
                color = mRunningColor;
            } else if (speed < 0) {
                color = Color.WHITE;
            } else {
                color = mWalkingColor;
            }
            // A rejected segment is not drawn and previous stays where it was, so the next segment
            // starts from the last accepted point.
            if (speed > 9999) {  //arbitrarily high speed means bad data - ignore
                Log.v(TAG, String.format("%d\t%f\t%f\t%.1f\t%.3f\t%.3f IGNORED (Speed)",
                        llwt.time, llwt.latLng.latitude,
                        llwt.latLng.longitude,
                        llwt.accuracy, distance, speed));
            } else {
                Log.v(TAG, String.format("%d\t%f\t%f\t%.1f\t%.3f\t%.3f\t%.3f",
                        llwt.time, llwt.latLng.latitude,
                        llwt.latLng.longitude,
                        llwt.accuracy, distance, speed, averagedSpeed));
                PolylineOptions polylineOptions = new PolylineOptions();
                polylineOptions.add(previous.latLng).add(llwt.latLng).width(5).color(color);
                Polyline poly = map.addPolyline(polylineOptions);
                // Each segment is tagged with its start time and no marker; the event loop below
                // may attach one.
                mPTTMArrayList.add(new PolylineToTimeMarker(poly, null, previous.time));

                previous = llwt;
            }
        }
        Log.i(TAG, String.format("Total %d points; %d < 1m, %d < 2m",
                mLatLngsWithTimes.size(), smallestDistances, smallerDistances));

        BitmapDescriptor homeTeamMarkerIcon;
        // Black, white and gray team colors use bundled icons. Any other color becomes a default
        // marker tinted by the color's hue; pure blue, for example, has hue 240.
        if (mGameToMap.getHomeTeamColor() == Color.BLACK) {
            homeTeamMarkerIcon = BitmapDescriptorFactory.fromResource(R.drawable.black_marker);
        } else if (mGameToMap.getHomeTeamColor() == Color.WHITE) {
            homeTeamMarkerIcon = BitmapDescriptorFactory.fromResource(R.drawable.white_marker);
        } else if (mGameToMap.getHomeTeamColor() == Color.GRAY ||
                mGameToMap.getHomeTeamColor() == Color.LTGRAY ||
                mGameToMap.getHomeTeamColor() == Color.DKGRAY) {
             homeTeamMarkerIcon = BitmapDescriptorFactory.fromResource(R.drawable.grey_marker);
        } else {
            float[] hsv = new float[3];
            Color.colorToHSV(mGameToMap.getHomeTeamColor(), hsv);
            homeTeamMarkerIcon = BitmapDescriptorFactory.defaultMarker(hsv[0]);
        }
        BitmapDescriptor awayTeamMarkerIcon;
        if (mGameToMap.getAwayTeamColor() == Color.BLACK) {
            awayTeamMarkerIcon = BitmapDescriptorFactory.fromResource(R.drawable.black_marker);
        } else if (mGameToMap.getAwayTeamColor() == Color.WHITE) {
            awayTeamMarkerIcon = BitmapDescriptorFactory.fromResource(R.drawable.white_marker);
        } else if (mGameToMap.getAwayTeamColor() == Color.GRAY ||
                mGameToMap.getAwayTeamColor() == Color.LTGRAY ||
                mGameToMap.getAwayTeamColor() == Color.DKGRAY) {
            awayTeamMarkerIcon = BitmapDescriptorFactory.fromResource(R.drawable.grey_marker);
        } else {
            float[] hsv = new float[3];
            Color.colorToHSV(mGameToMap.getAwayTeamColor(), hsv);
            awayTeamMarkerIcon = BitmapDescriptorFactory.defaultMarker(hsv[0]);
        }


        //Add points of interest (goals, cards, period start and end)
        for (Event event: mGameToMap.getEvents()) {
            // Events are taken as ordered by time: those before the window are skipped, and the
            // first one after it ends the loop.
            if (event.getEventTime() < mQueriedPointsStartMillis) {
                continue;
            } else if (event.getEventTime() > mQueriedPointsEndMillis) {
                break;
            }
            // The position is interpolated over every loaded point, including points the drawing
            // loop skipped for accuracy.
            LatLng eventLatLng = sGetInterpolatedPosition(mLatLngsWithTimes,
                    event.getEventTime());
            String title = null;
            String snippet = "";
            if (eventLatLng != null) {
                boolean isHomeTeam = RefWatchSettings.Team.HOME.equals(event.getTeam());
                String teamLabel = mContext.getString(
                        (isHomeTeam? R.string.home: R.string.away));
                MarkerOptions marker = new MarkerOptions().position(eventLatLng);

                // Only goals, period starts and ends, and yellow and red cards get a marker; any
                // other type leaves title null and adds nothing. Goals and cards are titled by
                // game time, period bounds by clock time.
                if (event.getEventType() == Event.EventType.GOAL_ADD) {
                    marker.icon((isHomeTeam ? homeTeamMarkerIcon : awayTeamMarkerIcon));
                    snippet = teamLabel + " " + mContext.getString(R.string.GOAL_ADD);
                    title = RefWatchUtil.gameTimeToString(event.getGameTimeSec());
                }else if (event.getEventType() == Event.EventType.PERIOD_START) {
                    marker.icon(BitmapDescriptorFactory.fromResource(R.drawable.stopwatch_outline));
                    snippet = Event.EventType.PERIOD_START.getDescription(mContext.getResources());
                    title = RefWatchUtil.timeMillisToDefaultShortTime(event.getEventTime());
                } else if (event.getEventType() == Event.EventType.PERIOD_END) {
                    marker.icon(BitmapDescriptorFactory.fromResource(R.drawable.stopwatch_outline));
                    snippet = Event.EventType.PERIOD_END.getDescription(mContext.getResources());
                    title = RefWatchUtil.timeMillisToDefaultShortTime(event.getEventTime());
                } else if (event.getEventType() == Event.EventType.YELLOW_CARD) {
                    marker.icon(BitmapDescriptorFactory.fromResource(R.drawable.yellow_card));
                    snippet = String.format("%s #%s (%s)", teamLabel,
                            event.getPlayerNumber(), event.getCode());
                    title = RefWatchUtil.gameTimeToString(event.getGameTimeSec());
                } else if (event.getEventType() == Event.EventType.RED_CARD) {
                    marker.icon(BitmapDescriptorFactory.fromResource(R.drawable.red_card));
                    snippet = String.format("%s #%s (%s)", teamLabel,
                            event.getPlayerNumber(), event.getCode());
                    title = RefWatchUtil.gameTimeToString(event.getGameTimeSec());
                }

                if (title != null) {
                    marker.title(snippet.concat(" @").concat(title));
                    Marker markerentry = map.addMarker(marker);

                    // Segments that start less than 30 seconds before the event are linked to its
                    // marker; a later event that also fits takes the link over.
                    for (PolylineToTimeMarker pttm: mPTTMArrayList) {
                        long timeSinceEvent = event.getEventTime() - pttm.mTime;
                        if (timeSinceEvent > 0 &&
                                timeSinceEvent < TimeUnit.SECONDS.toMillis(30)) {
                            pttm.mMarker = markerentry;
                        }
                    }

                    bounds.include(eventLatLng);
                }
            }
        }

        // Tapping a marker shows only its linked segments, and returning false keeps the map's
        // default marker behavior. Tapping anywhere else shows every segment again.
        map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {
                for (PolylineToTimeMarker pttm: mPTTMArrayList) {
                    pttm.mPolyline.setVisible(marker.equals(pttm.mMarker));
                }

                return false;
            }
        });
        map.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng latLng) {
                for (PolylineToTimeMarker pttm : mPTTMArrayList) {
                    pttm.mPolyline.setVisible(true);
                }
            }
        });

        // The picker is re-wired on every map draw, with a new grid adapter and one shared
        // listener for all three swatches.
        final GridView grid = (GridView) mColorPickerView.findViewById(R.id.color_grid);
        final ColorPickerAdapter colorPickerAdapter = new ColorPickerAdapter(mContext, this);
        grid.setAdapter(colorPickerAdapter);

        final View sprintingImage = mColorPickerView.findViewById(R.id.sprinting_image);
        final TextView sprintingLabel = (TextView) mColorPickerView.findViewById(R.id.sprinting_label);
        final View walkingImage = mColorPickerView.findViewById(R.id.walking_image);
        final TextView walkingLabel = (TextView) mColorPickerView.findViewById(R.id.walking_label);
        final View runningImage = mColorPickerView.findViewById(R.id.running_image);
        final TextView runningLabel = (TextView) mColorPickerView.findViewById(R.id.running_label);

        // Tapping a swatch resets all three labels, bolds the tapped one, preselects that band's
        // current color in the grid and reveals the grid.
        final View.OnClickListener ocl = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                walkingLabel.setTypeface(null, Typeface.NORMAL);
                runningLabel.setTypeface(null, Typeface.NORMAL);
                sprintingLabel.setTypeface(null, Typeface.NORMAL);

                if (view.equals(sprintingImage)) {
                    sprintingLabel.setTypeface(null, Typeface.BOLD);
                    colorPickerAdapter.setSelectedColor(mSprintingColor);
                } else if (view.equals(runningImage)) {
                    runningLabel.setTypeface(null, Typeface.BOLD);
                    colorPickerAdapter.setSelectedColor(mRunningColor);
                } else if (view.equals(walkingImage)) {
                    walkingLabel.setTypeface(null, Typeface.BOLD);
                    colorPickerAdapter.setSelectedColor(mWalkingColor);
                }
                grid.setVisibility(View.VISIBLE);
            }
        };

        sprintingImage.setBackgroundColor(mSprintingColor);
        sprintingImage.setOnClickListener(ocl);
        runningImage.setBackgroundColor(mRunningColor);
        runningImage.setOnClickListener(ocl);
        walkingImage.setBackgroundColor(mWalkingColor);
        walkingImage.setOnClickListener(ocl);


        // Map should be displayed using the bounding information calculated above.
        Log.i(TAG, "Ready to display map");
        // bounds.build throws when nothing was included, for example when every point failed the
        // accuracy check; the catch turns that into the no-locations toast. The past-games view's
        // size and the app bar padding set the camera fit.
        try {
            map.moveCamera(CameraUpdateFactory.newLatLngBounds(
                    bounds.build(),
                    mContext.findViewById(R.id.past_games).getWidth(),
                    mContext.findViewById(R.id.past_games).getHeight(),
                    mContext.getResources().getDimensionPixelSize(R.dimen.appbar_padding_top)));
            return;
        } catch (Exception e) {
            Toast.makeText(mContext, R.string.no_locations_for_map, Toast.LENGTH_LONG).show();
            return;
        }

    }


    /**
     * Matches each segment by its current color, so every segment drawn with oldColor changes,
     * whatever its speed band.
     */
    private void recolorPolyLines(int oldColor, int newColor) {
        for (PolylineToTimeMarker pttm : mPTTMArrayList) {
            if (pttm.mPolyline.getColor() == oldColor) {
                pttm.mPolyline.setColor(newColor);
            }
        }
    }

    /**
     * Only repaints the three swatches from the current fields; segment colors are handled by
     * recolorPolyLines.
     */
    private void recolorLines() {
        final View sprintingImage = mColorPickerView.findViewById(R.id.sprinting_image);
        final View walkingImage = mColorPickerView.findViewById(R.id.walking_image);
        final View runningImage = mColorPickerView.findViewById(R.id.running_image);
        sprintingImage.setBackgroundColor(mSprintingColor);
        runningImage.setBackgroundColor(mRunningColor);
        walkingImage.setBackgroundColor(mWalkingColor);
    }

    /**
     * Receives the swatch's old color and the picked one. The fields are compared in sprint, run,
     * walk order and only the first match changes; segments and swatches are then updated.
     */
    void setNewColor(int oldColor, int newColor) {
        if (oldColor == mSprintingColor) {
            mSprintingColor = newColor;
        } else if (oldColor == mRunningColor) {
            mRunningColor = newColor;
        } else if (oldColor == mWalkingColor) {
            mWalkingColor = newColor;
        }


        recolorPolyLines(oldColor, newColor);
        recolorLines();

    }


    /**
     * One location sample: time in milliseconds, speed in metres per second (0 when it comes from
     * Fit) and the reported accuracy.
     */
    private class LatLngWithTime {
        private LatLng latLng;
        private float speed;
        private long time;
        private float accuracy;

        LatLngWithTime(long millis, double lat, double lon, float speed, float accuracy) {
            latLng = new LatLng(lat, lon);
            time = millis;
            this.accuracy = accuracy;
            this.speed = speed;
        }
    }

    private class SpeedWithTime {
        private float speed;
        private long time;

        SpeedWithTime(float speed, long millis) {
            time = millis;
            this.speed = speed;
        }
    }

    /**
     * Interpolates speed linearly at a given time and expects samples in ascending time. It
     * returns -1 when the time is before the first sample or at or after the last. For example, 2
     * m/s at 1,000 ms and 4 m/s at 3,000 ms give 3 m/s at 2,000 ms.
     */
    static float getInterpolatedSpeed(ArrayList<SpeedWithTime> path, long eventTimeMillis) {

        SpeedWithTime preEvent = null;
        for (SpeedWithTime swt: path) {
            if (eventTimeMillis >= swt.time) {
                preEvent = swt;
                continue;
            }

            return (preEvent == null? -1 :
                        preEvent.speed + (eventTimeMillis - preEvent.time) *
                                (swt.speed - preEvent.speed) / (swt.time - preEvent.time));
        }

        return -1;
    }

    /**
     * Interpolates position linearly at a given time. An empty path gives null; a single point, or
     * a time outside the path's range, gives the nearest end point. For example, latitude 10 at
     * 1,000 ms and 12 at 3,000 ms give 11 at 2,000 ms; longitude works the same way.
     */
    private static LatLng sGetInterpolatedPosition(ArrayList<LatLngWithTime> path,
                                                   long eventTimeMillis) {
        if (path.size() == 0) {
            return null;
        } else if (path.size() == 1) {
            return path.get(0).latLng;
        } else if (eventTimeMillis < path.get(0).time) {
            return path.get(0).latLng;
        } else if (eventTimeMillis >= path.get(path.size() - 1).time) {
            return path.get(path.size() - 1).latLng;
        }

        LatLng interpolatedLatLng = null;
        LatLngWithTime preEvent = null;
        LatLngWithTime postEvent;
        for (LatLngWithTime llwt: path) {
            if (eventTimeMillis >= llwt.time) {
                preEvent = llwt;
                continue;
            } else {
                postEvent = llwt;
                // Times before the first point have already returned early, so preEvent is set
                // whenever a later point is found here.
                if (preEvent != null && postEvent != null) {
                    interpolatedLatLng = new LatLng(
                            preEvent.latLng.latitude + (eventTimeMillis - preEvent.time) *
                                    (postEvent.latLng.latitude - preEvent.latLng.latitude) /
                                    (postEvent.time - preEvent.time),

                            preEvent.latLng.longitude + (eventTimeMillis - preEvent.time) *
                                    (postEvent.latLng.longitude - preEvent.latLng.longitude) /
                                    (postEvent.time - preEvent.time));
                }
                break;
            }
        }

        return interpolatedLatLng;
    }

    /**
     * Links one drawn segment to its start time and, once set, to the event marker that isolates
     * it on tap.
     */
    private class PolylineToTimeMarker {
        private Polyline mPolyline;
        private Marker mMarker;
        private long mTime;

        private PolylineToTimeMarker(Polyline p, Marker m, long t) {
            mPolyline = p;
            mMarker = m;
            mTime = t;
        }
    }
}
