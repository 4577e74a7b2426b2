/*
 * Lets the user pick the home and away team colors from two radio groups, each filled with the
 * same color names from a string array resource. When a button is checked, its name is turned into
 * a color int and sent to the shared mRWFI object under HOME_TEAM_COLOR or AWAY_TEAM_COLOR. Going
 * the other way, updateOnlyUIFromValue checks the button whose color matches a stored value. It
 * takes the listener off while doing so, so a value set from the stored state is not sent straight
 * back as a change. The view is built first, then the listeners, then the groups are set from
 * mRWFI's current colors.
 */
package com.quavoza.refwatch;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.quavoza.refwatch.common.RefWatchUtil;

public class HomeTeamColorFragment extends RefWatchFragment {
    /**
     * These are kept as fields so setCheckedRadioButton can put the same listener back after
     * checking a button in code.
     */
    RadioGroup.OnCheckedChangeListener mHomeColorOnCheckedChangedListener = null;
    RadioGroup.OnCheckedChangeListener mAwayColorOnCheckedChangedListener = null;

    public HomeTeamColorFragment() {
    }

    /**
     * Returns a new instance of this fragment with the given arguments.
     */
    static HomeTeamColorFragment newInstance(String args) {
        // The argument string is handed to setArgs from the parent fragment class.
        HomeTeamColorFragment fragment = new HomeTeamColorFragment();
        fragment.setArgs(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.fragment_home_team_color, container, false);
        TextView textView = mRootView.findViewById(R.id.home_section_label);
        textView.setText(getString(R.string.home_team_color));
        textView = mRootView.findViewById(R.id.away_section_label);
        textView.setText(getString(R.string.away_team_color));
        String[] colorArray = getResources().getStringArray(R.array.color_array);
        RadioGroup radioGroup = mRootView.findViewById(R.id.home_team_colors_radio_group);
        // The buttons get no explicit ids; RadioGroup assigns one to each child as it is added,
        // and check() later depends on that id.
        for (int i = 0; i < colorArray.length; i++) {
            RadioButton button = new RadioButton(getContext());
            button.setText(colorArray[i]);
            radioGroup.addView(button);
        }
        mHomeColorOnCheckedChangedListener = new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // The label is lower-cased before its color is looked up, and the result is stored
                // for the home team through mRWFI.
                RadioButton rb = (RadioButton) group.findViewById(checkedId);
                String name = rb.getText().toString().toLowerCase();
                int color = RefWatchUtil.sGetColorForName(name);
                mRWFI.updateSingleSettingFromUI("HOME_TEAM_COLOR", color);
            }
        };
        radioGroup.setOnCheckedChangeListener(mHomeColorOnCheckedChangedListener);
        radioGroup = mRootView.findViewById(R.id.away_team_colors_radio_group);
        for (int i = 0; i < colorArray.length; i++) {
            RadioButton button = new RadioButton(getContext());
            button.setText(colorArray[i]);
            radioGroup.addView(button);
        }
        mAwayColorOnCheckedChangedListener = new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                RadioButton rb = (RadioButton) group.findViewById(checkedId);
                String name = rb.getText().toString().toLowerCase();
                int color = RefWatchUtil.sGetColorForName(name);
                mRWFI.updateSingleSettingFromUI("AWAY_TEAM_COLOR", color);
            }
        };
        radioGroup.setOnCheckedChangeListener(mAwayColorOnCheckedChangedListener);
        // Both listeners exist by this point, so the re-attach step inside setCheckedRadioButton
        // restores real listeners rather than null.
        updateOnlyUIFromValue("HOME_TEAM_COLOR", mRWFI.getHomeTeamColor());
        updateOnlyUIFromValue("AWAY_TEAM_COLOR", mRWFI.getAwayTeamColor());
        return mRootView;
    }

    /**
     * Not used by this fragment; the colors are set per team key instead.
     *
     * @param value The Config value to set the radio button to
     */
    @SuppressWarnings("EmptyMethod")
    @Override
    protected final void setCheckedRadioButton(int value) {
    }

    /**
     * Checks the radio button whose color matches the passed value.
     *
     * @param configKey  The key to the Config setting to change
     * @param colorValue The int value of the color to check
     */
    @Override
    protected final void setCheckedRadioButton(String configKey, int colorValue) {
        if (mRootView != null) {
            if (configKey.equals("HOME_TEAM_COLOR")) {
                RadioGroup radioGroup = mRootView.findViewById(R.id.home_team_colors_radio_group);
                // The listener is removed while the button is checked, so setting the UI from a
                // stored value does not call updateSingleSettingFromUI again.
                radioGroup.setOnCheckedChangeListener(null);
                for(int i = 0; i < radioGroup.getChildCount(); i++) {
                    RadioButton button = (RadioButton) radioGroup.getChildAt(i);
                    int buttonColor = RefWatchUtil.sGetColorForName(button.getText().toString());
                    // The first button whose name maps to the given color is checked; if none
                    // match, the group keeps whatever was checked before.
                    if(buttonColor == colorValue) {
                        radioGroup.check(button.getId());
                        radioGroup.invalidate();
                        break;
                    }
                }
                radioGroup.setOnCheckedChangeListener(mHomeColorOnCheckedChangedListener);
            } else if (configKey.equals("AWAY_TEAM_COLOR")) {
                RadioGroup radioGroup = mRootView.findViewById(R.id.away_team_colors_radio_group);
                radioGroup.setOnCheckedChangeListener(null);
                for(int i = 0; i < radioGroup.getChildCount(); i++) {
                    RadioButton button = (RadioButton) radioGroup.getChildAt(i);
                    int buttonColor = RefWatchUtil.sGetColorForName(button.getText().toString());
                    if(buttonColor == colorValue) {
                        radioGroup.check(button.getId());
                        radioGroup.invalidate();
                        break;
                    }
                }
                radioGroup.setOnCheckedChangeListener(mAwayColorOnCheckedChangedListener);
            }
            mRootView.invalidate();
        }
    }

    /**
     * This updates ONLY the UI with the given value, and doesn't trigger the onSetValue for the fragment
     *
     * @param value The value to update the UI with
     */
    @Override
    protected final void updateOnlyUIFromValue(final String configKey, final int value) {
        if (mRootView != null) {
            // The work is posted to the UI thread so callers on any thread can use this; when
            // called from onCreateView, which already runs on that thread, it runs at once.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    setCheckedRadioButton(configKey, value);
                    mRootView.invalidate();
                }
            });
        }
    }

}
