/*
 * Lets the user pick the away team's color from radio buttons built at runtime from the
 * color_array string resource. Each button's label is lowercased and mapped to a color int by
 * RefWatchUtil.sGetColorForName. Choosing a button stores that int through mRWFI.
 * setCheckedRadioButton does the reverse, checking the button whose label maps to a given int.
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

public class AwayTeamColorFragment extends RefWatchFragment {
    RadioGroup.OnCheckedChangeListener mAwayColorOnCheckedChangedListener = null;

    static AwayTeamColorFragment newInstance(String arg) {
        AwayTeamColorFragment fragment = new AwayTeamColorFragment();
        fragment.setArgs(arg);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.fragment_away_team_color, container, false);
        TextView label = (TextView) mRootView.findViewById(R.id.section_label);
        label.setText(getString(R.string.menu_format, getArguments().getString("menu_name")));

        // populate the values for the colors
        RadioGroup radioGroup = (RadioGroup) mRootView.findViewById(R.id.team_colors_radio_group);
        String[] colorsStringArray = getResources().getStringArray(R.array.color_array);
        // One button is added per array entry, in array order. The label text is the only link
        // between a button and its color.
        for (int i = 0; i < colorsStringArray.length; i++) {
            RadioButton rb = new RadioButton(getContext());
            rb.setText(colorsStringArray[i]);
            radioGroup.addView(rb);
        }

        mAwayColorOnCheckedChangedListener =  new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                RadioButton rb = (RadioButton) group.findViewById(checkedId);
                // The label is lowercased the same way setCheckedRadioButton does, so both
                // directions map a label to the same int.
                String name = rb.getText().toString().toLowerCase();
                int color = RefWatchUtil.sGetColorForName(name);

                mRWFI.updateSingleSettingFromUI("AWAY_TEAM_COLOR", color);
            }
        };
        radioGroup.setOnCheckedChangeListener(mAwayColorOnCheckedChangedListener);

        // Runs after the buttons and listener exist, so the stored color can be shown as checked.
        updateOnlyUIFromValue(mRWFI.getAwayTeamColor());

        return mRootView;
    }

    @Override
    protected final void setCheckedRadioButton(int resultValue) {
        RadioGroup radioGroup = (RadioGroup) mRootView.findViewById(R.id.team_colors_radio_group);
        // The listener is muted while checking, so a programmatic check does not write the same
        // color back as if the user chose it.
        radioGroup.setOnCheckedChangeListener(null);
        for (int i = 0; i < radioGroup.getChildCount(); i++) {
            RadioButton button = (RadioButton) radioGroup.getChildAt(i);
            String name = button.getText().toString().toLowerCase();
            int color = RefWatchUtil.sGetColorForName(name);
            // The first label whose color equals the value wins. For example, a value matching the
            // third label stops the loop at i = 2. If no label matches, the group keeps whatever
            // was checked before.
            if (color == resultValue) {
                radioGroup.check(button.getId());
                radioGroup.invalidate();
                break;
            }
        }
        radioGroup.setOnCheckedChangeListener(mAwayColorOnCheckedChangedListener);
    }
}
