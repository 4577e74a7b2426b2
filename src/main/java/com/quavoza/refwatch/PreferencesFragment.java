/*
 * Offers a count-up or count-down choice as radio buttons and keeps it in step with the
 * COUNT_UP_OR_DOWN setting, which is stored as 1 for up and -1 for down. The listener turns the
 * checked button's label into that number. Updates from the host go through the base
 * updateOnlyUIFromValue(int), which posts setCheckedRadioButton to the UI thread. There the
 * listener is detached while the matching button is checked, so the programmatic change is not
 * sent back to the host.
 */
package com.quavoza.refwatch;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

public class PreferencesFragment extends RefWatchFragment {

    /**
     * Stored so setCheckedRadioButton can reattach the same listener after detaching it; null
     * until onCreateView runs.
     */
    RadioGroup.OnCheckedChangeListener mCountUpDownOnCheckedChangedListener = null;

    /**
     * Returns a new instance of this fragment for the given menu name.
     */
    static PreferencesFragment newInstance(String menuName) {
        PreferencesFragment fragment = new PreferencesFragment();

        fragment.setArgs(menuName);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.fragment_preferences, container, false);

        // Set the Title
        TextView textView = (TextView) mRootView.findViewById(R.id.section_label);
        textView.setText(getString(R.string.menu_format, getArguments().getString("menu_name")));

        RadioGroup radioGroup = (RadioGroup) mRootView.findViewById(R.id.count_up_or_down_radio_group);

        // Add all of the radio buttons
        String[] countUpOrDown = getResources().getStringArray(R.array.count_up_or_down_array);
        for (String countUpOrDownStr  : countUpOrDown) {
            RadioButton button = new RadioButton(getContext());
            button.setText(countUpOrDownStr);
            radioGroup.addView(button);
        }

        mCountUpDownOnCheckedChangedListener = new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                updateSettings(group, checkedId);
            }

            private void updateSettings(RadioGroup radioGroup, int checkedId) {
                RadioButton selectedRadioButton = (RadioButton)radioGroup.findViewById(checkedId);
                // 1 counts up, -1 counts down
                int direction = selectedRadioButton.getText().toString().equalsIgnoreCase(getString(R.string.count_up)) ? 1 : -1;
                mRWFI.updateSingleSettingFromUI("COUNT_UP_OR_DOWN", direction);
            }
        };

        // Finally, connect that method to all items in the group
        radioGroup.setOnCheckedChangeListener(mCountUpDownOnCheckedChangedListener);

        // Update the UI based on the underlying settings
        updateOnlyUIFromValue(mRWFI.getCountUpOrDown());

        return mRootView;
    }

    @Override
    protected final void setCheckedRadioButton(int newValue) {
        RadioGroup radioGroup = (RadioGroup) mRootView.findViewById(R.id.count_up_or_down_radio_group);

        // Turn off the listener to avoid infinite recursion
        radioGroup.setOnCheckedChangeListener(null);

        // Then turn on the selected one
        for (int buttonIndex = 0; buttonIndex < radioGroup.getChildCount(); buttonIndex++) {
            RadioButton radioButton = (RadioButton) radioGroup.getChildAt(buttonIndex);

            // Only 1 and -1 can match a button; any other value leaves the current selection as it
            // is.
            if ((radioButton.getText().toString().equalsIgnoreCase(getString(R.string.count_up)) && newValue == 1) ||
                (radioButton.getText().toString().equalsIgnoreCase(getString(R.string.count_down)) && newValue == -1)) {
                radioGroup.check(radioButton.getId());
                radioGroup.invalidate();
                break;
            }
        }

        // Finally, turn the listener back on
        radioGroup.setOnCheckedChangeListener(mCountUpDownOnCheckedChangedListener);
    }

}
