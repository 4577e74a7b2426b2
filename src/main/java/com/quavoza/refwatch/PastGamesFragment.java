/*
 * Lists past games from the host in an ExpandableListView through an ExpandableGameAdapter, which
 * also handles child clicks. It also shows an underlined count of past days, and tapping it opens
 * the calendar-query screen. onCreateView fills in the label and builds the adapter. refreshUI,
 * which runs whenever the fragment becomes visible, and refreshChildViewForPeriod both post
 * redraws to the UI thread. Both return early until the adapter exists, so calls made before
 * onCreateView do nothing.
 */
package com.quavoza.refwatch;

import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.quavoza.refwatch.common.Period;

public class PastGamesFragment extends RefWatchFragment {
    static final String TAG = "PastGamesFragment";

    /**
     * Null until connectAdapter runs; the refresh methods treat a non-null adapter as the sign
     * that the views exist.
     */
    ExpandableGameAdapter mGameAdapter;
    ExpandableListView mGamesListView;
    TextView mNumberOfDays;

    /**
     * Returns a new instance of this fragment for the given menu name.
     */
    static PastGamesFragment newInstance(String menuName) {
        PastGamesFragment fragment = new PastGamesFragment();

        fragment.setArgs(menuName);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.fragment_past_games_list, container, false);

        TextView sectionLabel = (TextView)mRootView.findViewById(R.id.section_label);
        mGamesListView = (ExpandableListView)mRootView.findViewById(R.id.games_listview);
        mNumberOfDays = (TextView) mRootView.findViewById(R.id.number_of_days);

        // The days label acts as a link that asks the host to show the calendar query settings.
        mNumberOfDays.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                mRWFI.showCalendarQueriesFragment();
            }
        });

        sectionLabel.setText(getString(R.string.menu_format, getArguments().getString("menu_name")));

        updateNumberOfDays();

        connectAdapter();

        return mRootView;
    }

    private void connectAdapter() {
        // Built once from mRWFI.getPastGames(); later refreshes call notifyDataSetChanged on this
        // same adapter instead of building a new one.
        mGameAdapter = new ExpandableGameAdapter(getContext(), mRWFI.getPastGames(), mRWFI);

        if (mGamesListView != null) {
            mGamesListView.setAdapter(mGameAdapter);
            mGamesListView.setOnChildClickListener(mGameAdapter);
        }

        if (mRootView != null)
            mRootView.invalidate();
    }

    @Override
    public void setUserVisibleHint(boolean visible)
    {
        super.setUserVisibleHint(visible);
        if (visible) {
            refreshUI();
        }
    }

    /*
    * Refresh the games list and the number of days shown.
    */
    void refreshUI() {
        if (mGameAdapter == null)
            return;

        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                mGameAdapter.notifyDataSetChanged();
                updateNumberOfDays();
                // Force the list to refresh
                mGamesListView.invalidateViews();
                mRootView.invalidate();
            }
        });
    }

    /**
     * Checks only the rows currently laid out, because getChildCount counts visible children
     * rather than all groups. It asks the adapter whether each row shows the period. On the first
     * match it rebinds all visible rows; if nothing matches, nothing is redrawn.
     */
    void refreshChildViewForPeriod(final Period period) {

        if (mGameAdapter == null)
            return;

        // Find the group view that displays this period and refresh the list
        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                for (int groupId = 0; groupId < mGamesListView.getChildCount(); groupId++) {
                    View groupView = mGamesListView.getChildAt(groupId);

                    if (mGameAdapter.viewDisplaysPeriod(period, groupView)) {

                        Log.v(TAG, String.format("Found period in Group View #%d", groupId));
                        mGamesListView.invalidateViews();
                        break;
                    }
                }
            }
        });
    }

    private void updateNumberOfDays() {
        // Uses mContext, which is set in onAttach, and fills the format with the host's day count.
        // The underline span then covers the whole text, from 0 to its length.
        String daysStr = String.format(this.mContext.getString(R.string.showing_days),
                mRWFI.getCalendarQueryPastDays());
        SpannableString ss = new SpannableString(daysStr);
        ss.setSpan(new UnderlineSpan(), 0, ss.length(), 0);

        mNumberOfDays.setText(ss);
    }

    @Override
    protected void setCheckedRadioButton(int newValue) {
        // A stub
    }
}
