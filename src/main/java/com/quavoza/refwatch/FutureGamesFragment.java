/*
 * Shows the upcoming games from mRWFI in a list, under an underlined line stating how many future
 * days the calendar query covers. onCreateView builds the views and attaches a GameAdapter.
 * refreshUI runs whenever the page becomes visible: it redraws the list, toggles a help text when
 * there are no future games and refreshes the day count, so changes made elsewhere appear when the
 * user returns.
 */
package com.quavoza.refwatch;

import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

public class FutureGamesFragment extends RefWatchFragment {
    ListView mGamesListView;
    GameAdapter mGameAdapter;
    TextView mNumberOfDays;

    static FutureGamesFragment newInstance(String arg) {
        FutureGamesFragment fragment = new FutureGamesFragment();
        fragment.setArgs(arg);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.fragment_future_games_list, container, false);
        TextView label = (TextView) mRootView.findViewById(R.id.section_label);
        mGamesListView = (ListView) mRootView.findViewById(R.id.games_listview);
        mNumberOfDays = (TextView) mRootView.findViewById(R.id.number_of_days);
        // Tapping the day count opens the calendar query screen, where that count is edited.
        mNumberOfDays.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mRWFI.showCalendarQueriesFragment();
            }
        });

        label.setText(getString(R.string.menu_format, getArguments().getString("menu_name")));
        updateNumberOfDays();
        connectAdapter();

        return mRootView;
    }

    private void connectAdapter() {
        mGameAdapter = new GameAdapter(getContext(), R.layout.fragment_future_game, mRWFI.getFutureGames());
        if (mGamesListView != null) {mGamesListView.setAdapter(mGameAdapter);}
        if (mRootView != null) mRootView.invalidate();
    }

    @Override
    protected void setCheckedRadioButton(int resultValue) {
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        // Visibility can change before onCreateView has run, and refreshUI then does nothing
        // because no adapter exists yet.
        if (isVisibleToUser) {
            refreshUI();
        }
    }

    void refreshUI() {
        if (mGameAdapter != null) {
            // Posting to the UI thread lets refreshUI be called from any thread, because the view
            // and adapter changes must happen there.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mGameAdapter.notifyDataSetChanged();
                    TextView textView = (TextView) mRootView.findViewById(R.id.no_future_games_help);
                    // The help text is visible only while the future game list is empty.
                    if (mRWFI.getFutureGames().isEmpty()) {
                        textView.setVisibility(View.VISIBLE);
                    } else {
                        textView.setVisibility(View.GONE);
                    }
                    updateNumberOfDays();
                    mRootView.invalidate();
                }
            });
        }
    }

    private void updateNumberOfDays() {
        int numberOfDays = mRWFI.getCalendarQueryFutureDays();

        // The showing_days string is a format that receives the day count, so 14 future days is
        // written into it as 14.
        SpannableString content = new SpannableString(String.format(mContext.getString(R.string.showing_days), numberOfDays));
        // Underlines the whole text, from 0 to its length, as a cue that it can be tapped.
        content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
        mNumberOfDays.setText(content);
    }
}
