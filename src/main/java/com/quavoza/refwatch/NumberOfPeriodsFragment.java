package com.quavoza.refwatch;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

/**
 * Settings page with one radio button per entry of number_of_periods_array. A selection is written
 * as NUMBER_OF_PERIODS, so every entry must parse as an integer.
 */
public class NumberOfPeriodsFragment extends RefWatchFragment {

    RadioGroup.OnCheckedChangeListener mNumberOfPeriodsOnCheckedChangedListener = null;

    /**
     * Returns a new instance of this fragment for the given menu name.
     */
    static NumberOfPeriodsFragment newInstance(String menuName) {
        NumberOfPeriodsFragment fragment = new NumberOfPeriodsFragment();

        fragment.setArgs(menuName);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.fragment_number_of_periods, container, false);

        // Set the Title
        TextView textView = (TextView) mRootView.findViewById(R.id.section_label);
        textView.setText(getString(R.string.menu_format, getArguments().getString("menu_name")));

        RadioGroup radioGroup = (RadioGroup) mRootView.findViewById(R.id.number_of_periods_radio_group);

        // Add all of the radio buttons
        String[] numberOfPeriods = getResources().getStringArray(R.array.number_of_periods_array);
        for (String numberOfPeriod : numberOfPeriods) {
            RadioButton button = new RadioButton(getContext());
            button.setText(numberOfPeriod);
            radioGroup.addView(button);
        }

        // Kept in a field so setCheckedRadioButton can detach and reattach this same instance.
        mNumberOfPeriodsOnCheckedChangedListener = new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                updatePeriods(group, checkedId);
            }

            private void updatePeriods(RadioGroup radioGroup, int checkedId) {
                RadioButton selectedRadioButton = (RadioButton)radioGroup.findViewById(checkedId);

                // Update the NUMBER_OF_PERIODS setting
                int numberOfPeriods = Integer.parseInt(selectedRadioButton.getText().toString());
                mRWFI.updateSingleSettingFromUI("NUMBER_OF_PERIODS", numberOfPeriods);
            }
        };

        // Finally, connect that method to all items in the group
        radioGroup.setOnCheckedChangeListener(mNumberOfPeriodsOnCheckedChangedListener);

        // Update the UI based on the underlying settings
        updateOnlyUIFromValue(mRWFI.getNumberOfPeriods());

        return mRootView;
    }

    /**
     * Reached only through the base updateOnlyUIFromValue(int), which has already returned if
     * mRootView is null.
     */
    @Override
    protected final void setCheckedRadioButton(int newValue) {
        RadioGroup radioGroup = (RadioGroup) mRootView.findViewById(R.id.number_of_periods_radio_group);

        // Turn off the listener to avoid infinite recursion
        radioGroup.setOnCheckedChangeListener(null);

        // Then turn on the selected one
        for (int periodIndex = 0; periodIndex < radioGroup.getChildCount(); periodIndex++) {
            RadioButton radioButton = (RadioButton) radioGroup.getChildAt(periodIndex);

            // There is no break, so every matching label is checked in turn and the group keeps
            // the last one. With no match, the previous selection stays.
            if (String.valueOf(newValue).equals(radioButton.getText())) {
                radioGroup.check(radioButton.getId());
            }
        }

        // Finally, turn the listener back on
        radioGroup.setOnCheckedChangeListener(mNumberOfPeriodsOnCheckedChangedListener);
    }

}
