/*
 * Edits the calendar query settings: days in the past, days in the future, the calendar name and
 * comma-separated keywords. onCreateView fills the four fields from mRWFI. onPause writes them
 * back and then asks mRWFI to reload games from the calendar, so leaving the screen is what
 * applies a new query. While the screen is started, the host's next and previous buttons are
 * hidden and its close button is shown, and onStop reverses that.
 */
package com.quavoza.refwatch;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

public class CalendarQueryFragment extends RefWatchFragment {

    static CalendarQueryFragment newInstance(String arg) {
        CalendarQueryFragment fragment = new CalendarQueryFragment();
        fragment.setArgs(arg);
        return fragment;
    }

    @Override
    public void onStart() {
        super.onStart();
        ((RefWatch) mContext).setFabNextVisibility(View.GONE);
        ((RefWatch) mContext).setFabPrevVisibility(View.GONE);
        ((RefWatch) mContext).setFabCloseVisibility(View.VISIBLE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.fragment_calendar_query, container, false);

        TextView label = (TextView) mRootView.findViewById(R.id.section_label);
        label.setText(getString(R.string.menu_format, getArguments().getString("menu_name")));

        updateOnlyUIFromValue("KEY_CALENDAR_QUERY_PAST_DAYS", mRWFI.getCalendarQueryPastDays());
        updateOnlyUIFromValue("KEY_CALENDAR_QUERY_FUTURE_DAYS", mRWFI.getCalendarQueryFutureDays());
        updateOnlyUIFromValue("KEY_CALENDAR_QUERY_CALENDAR", mRWFI.getCalendarQueryCalendar());
        updateOnlyUIFromValue("KEY_CALENDAR_QUERY_KEYWORDS", mRWFI.getCalendarQueryKeywords());

        return mRootView;
    }

    @Override
    public void onPause() {
        CharSequence text;
        EditText editText;

        editText = (EditText) mRootView.findViewById(R.id.days_in_the_past);

        text = editText.getText().toString();
        // An empty or unparsable day count, such as "" or "3x", keeps the stored value.
        if (text.length() > 0) {
            try {
                mRWFI.updateSingleSettingFromUI("KEY_CALENDAR_QUERY_PAST_DAYS", Integer.valueOf((String) text).intValue());
            } catch (NumberFormatException nfe) {
                // don't do anything, no change...
            }
        }
        editText = (EditText) mRootView.findViewById(R.id.days_in_the_future);

        text = editText.getText().toString();
        if (text.length() > 0) {
            try {
                mRWFI.updateSingleSettingFromUI("KEY_CALENDAR_QUERY_FUTURE_DAYS", Integer.valueOf((String) text).intValue());
            } catch (NumberFormatException nfe) {
                // don't do anything, no change...
            }
        }

        editText = (EditText) mRootView.findViewById(R.id.comma_separated_keywords);
        text = editText.getText().toString();
        // Empty keywords are not saved, so clearing this field keeps the previous keywords.
        if (text.length() > 0) {
            mRWFI.updateSingleSettingFromUI("KEY_CALENDAR_QUERY_KEYWORDS", (String)text);
        }

        editText = (EditText) mRootView.findViewById(R.id.calendar_query_calendar);
        text = editText.getText().toString();
        // Unlike the other fields, the calendar name is saved even when empty, so clearing it does
        // clear the setting.
        mRWFI.updateSingleSettingFromUI("KEY_CALENDAR_QUERY_CALENDAR", (String)text);

        // Runs after all four settings are written, so the reload uses the values just entered.
        mRWFI.RWFIupdateGamesFromCalendar();
        super.onPause();
    }

    /**
     * Restores the host buttons that onStart hid, before the fragment stops.
     */
    @Override
    public void onStop() {
        ((RefWatch) mContext).setFabNextVisibility(View.VISIBLE);
        ((RefWatch) mContext).setFabPrevVisibility(View.VISIBLE);
        ((RefWatch) mContext).setFabCloseVisibility(View.GONE);
        super.onStop();
    }

    @Override
    protected final void setCheckedRadioButton(int resultValue) {
    }

    @Override
    protected final void setCheckedRadioButton(String key, int value) {
        // Before onCreateView the root view is null and the call is ignored. An unknown key only
        // triggers an invalidate.
        if (mRootView != null) {
            if (key.equals("KEY_CALENDAR_QUERY_PAST_DAYS")) {
                EditText editText = (EditText) mRootView.findViewById(R.id.days_in_the_past);
                editText.setText(String.valueOf(value));
            } else
            if (key.equals("KEY_CALENDAR_QUERY_FUTURE_DAYS")) {
                EditText editText = (EditText) mRootView.findViewById(R.id.days_in_the_future);
                editText.setText(String.valueOf(value));
            }
            mRootView.invalidate();
        }
    }

    @Override
    protected final void setCheckedRadioButton(String key, String value) {
        // Text counterpart of the int setter, used for the calendar name and the keywords.
        if (mRootView != null) {
            if (key.equals("KEY_CALENDAR_QUERY_CALENDAR")) {
                EditText editText = (EditText) mRootView.findViewById(R.id.calendar_query_calendar);
                editText.setText(value);
            } else
            if (key.equals("KEY_CALENDAR_QUERY_KEYWORDS")) {
                EditText editText = (EditText) mRootView.findViewById(R.id.comma_separated_keywords);
                editText.setText(value);
            }
            mRootView.invalidate();
        }
    }
}
