/*
 * Shows the interval-length choices as radio buttons built from a string array resource and keeps
 * them in step with the INTERVAL_LENGTH setting held by the host. When the user checks a button,
 * the listener parses the button's text as an integer and sends it to the host through mRWFI. When
 * the value changes elsewhere, updateOnlyUIFromValue posts setCheckedRadioButton(configKey, value)
 * to the UI thread. That method detaches the listener, checks the button whose text equals the
 * value, and then reattaches the listener. Until onCreateView has set mRootView, updates are
 * dropped.
 */
package com.quavoza.refwatch;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

public class IntervalLengthFragment extends RefWatchFragment {

    /**
     * Kept in a field so setCheckedRadioButton can detach and reattach this same listener around
     * programmatic checks; it is null until onCreateView builds it.
     */
    RadioGroup.OnCheckedChangeListener mIntervalOnCheckedChangedListener = null;

    /**
     * Returns a new instance of this fragment for the given menu name.
     */
    static IntervalLengthFragment newInstance(String menuName) {
        IntervalLengthFragment fragment = new IntervalLengthFragment();

        fragment.setArgs(menuName);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.fragment_interval_length, container, false);

        // Set the Title
        TextView textView = (TextView) mRootView.findViewById(R.id.section_label);
        textView.setText(getString(R.string.menu_format, getArguments().getString("menu_name")));

        RadioGroup radioGroup = (RadioGroup) mRootView.findViewById(R.id.interval_length_radio_group);

        // Add all of the radio buttons
        String[] intervalLengths = getResources().getStringArray(R.array.interval_length_array);
        // No id is set on these buttons, so later matching goes by label text rather than by id.
        for (String intervalLength : intervalLengths) {
            RadioButton button = new RadioButton(getContext());
            button.setText(intervalLength);
            radioGroup.addView(button);
        }

        mIntervalOnCheckedChangedListener = new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                updateSettings(group, checkedId);
            }

            private void updateSettings(RadioGroup radioGroup, int checkedId) {
                RadioButton selectedRadioButton = (RadioButton)radioGroup.findViewById(checkedId);

                // Update the INTERVAL_LENGTH setting
                int newIntervalValue = Integer.parseInt(selectedRadioButton.getText().toString());
                mRWFI.updateSingleSettingFromUI("INTERVAL_LENGTH", newIntervalValue);
            }
        };

        // Finally, connect that method to all items in the group
        radioGroup.setOnCheckedChangeListener(mIntervalOnCheckedChangedListener);

        // Update the UI based on the underlying settings
        updateOnlyUIFromValue("INTERVAL_LENGTH", mRWFI.getIntervalLength());

        return mRootView;
    }

    @Override
    protected final void updateOnlyUIFromValue(final String configKey, final int newValue) {
        if (mRootView == null)
            return;

        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                setCheckedRadioButton(configKey, newValue);
                mRootView.invalidate();
            }
        });
    }

    @Override
    protected final void setCheckedRadioButton(int newValue) {
        // A dummy; this one is never used
    }

    @Override
    protected final void setCheckedRadioButton(final String configKey, final int newValue) {
        if (mRootView == null)
            return;

        // Keys other than INTERVAL_LENGTH leave the group unchanged and only invalidate the root
        // view.
        if (configKey.equals("INTERVAL_LENGTH")) {
            RadioGroup radioGroup = (RadioGroup) mRootView.findViewById(R.id.interval_length_radio_group);

            // Turn off the listener to avoid infinite recursion
            radioGroup.setOnCheckedChangeListener(null);

            // Then turn on the selected one
            for (int intervalIndex = 0; intervalIndex < radioGroup.getChildCount(); intervalIndex++) {
                RadioButton radioButton = (RadioButton) radioGroup.getChildAt(intervalIndex);

                // Compares the value's decimal text with the label. If no label matches, for
                // example 7 when the labels are 5 and 10, no check() runs and the previous
                // selection stays.
                if (String.valueOf(newValue).equals(radioButton.getText())) {
                    radioGroup.check(radioButton.getId());
                    radioGroup.invalidate();
                    break;
                }
            }

            // Finally, turn the listener back on
            radioGroup.setOnCheckedChangeListener(mIntervalOnCheckedChangedListener);
        }

        mRootView.invalidate();
    }
}
