package com.quavoza.refwatch;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.util.concurrent.TimeUnit;

/**
 * Period length is stored in seconds. Button labels are whole minutes, and the custom field shows
 * decimal minutes.
 */
public class PeriodLengthFragment extends RefWatchFragment {

    RadioGroup.OnCheckedChangeListener mOnCheckedChangedListener = null;

    /**
     * Returns a new instance of this fragment for the given menu name.
     */
    static PeriodLengthFragment newInstance(String menuName) {
        PeriodLengthFragment fragment = new PeriodLengthFragment();

        fragment.setArgs(menuName);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.fragment_period_length, container, false);

        // Set the Title
        TextView textView = (TextView) mRootView.findViewById(R.id.section_label);
        textView.setText(getString(R.string.menu_format, getArguments().getString("menu_name")));

        RadioGroup radioGroup = (RadioGroup) mRootView.findViewById(R.id.period_length_radio_group);

        // Add all of the radio buttons
        String[] periodLengths = getResources().getStringArray(R.array.period_length_array);
        for (String periodLength : periodLengths) {
            RadioButton button = new RadioButton(getContext());
            button.setText(periodLength);
            radioGroup.addView(button);
        }

        // Tapping the custom field opens a dialog that takes a decimal number of minutes.
        final EditText customPeriod = (EditText)mRootView.findViewById(R.id.custom_period);
        customPeriod.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

                builder.setTitle(R.string.custom_period_dialog);

                // Set-up the text field.
                final EditText input = new EditText(getContext());

                input.setText(customPeriod.getText());

                input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);

                builder.setView(input);

                // Set up the buttons
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            // Empty or non-numeric text throws NumberFormatException. It is caught
                            // below, and the setting is left unchanged.
                            float value = Float.valueOf(input.getText().toString());

                            // Converts minutes to seconds, truncating: 1.5 gives 90 and 0.99 gives
                            // 59.
                            int newPeriodLength = (int) (TimeUnit.MINUTES.toSeconds(1) * value);

                            // The buttons are then refreshed from the value read back from the
                            // host, not from the typed value.
                            mRWFI.updateSingleSettingFromUI("PERIOD_LENGTH", newPeriodLength);
                            // Finally, make sure the card reflects the custom value.
                            updateCustomPeriod(newPeriodLength);

                            // Then, update the UI again with the actual value
                            updateOnlyUIFromValue("PERIOD_LENGTH",
                                    mRWFI.getRegulationPeriodLengthSecs());

                        } catch (NumberFormatException nfe) {
                            // Ignore input that isn't a number
                        }
                    }
                });
                builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });

                builder.show();
            }
        });

        // Kept in a field so setCheckedRadioButton can detach and reattach this same instance.
        mOnCheckedChangedListener = new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                updateSettings(group, checkedId);
            }

            private void updateSettings(RadioGroup radioGroup, int checkedId) {
                RadioButton selectedRadioButton = (RadioButton)radioGroup.findViewById(checkedId);

                // Update the PERIOD_LENGTH setting
                int newPeriodLength = (int) TimeUnit.MINUTES.toSeconds(
                        Integer.parseInt(selectedRadioButton.getText().toString()));
                // A label of "45" stores 2700 seconds.
                mRWFI.updateSingleSettingFromUI("PERIOD_LENGTH", newPeriodLength);

                // Finally, make sure the card reflects the selected value.
                updateCustomPeriod(newPeriodLength);
            }
        };

        // Finally, connect that method to all items in the group
        radioGroup.setOnCheckedChangeListener(mOnCheckedChangedListener);

        // Update the UI based on the underlying settings
        updateOnlyUIFromValue("PERIOD_LENGTH", mRWFI.getRegulationPeriodLengthSecs());

        return mRootView;
    }

    @Override
    protected final void setCheckedRadioButton(int newValue) {
        // A dummy; this one is never used
    }

    /**
     * Posts to the UI thread. Does nothing before onCreateView has inflated the view.
     */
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

    /**
     * Only PERIOD_LENGTH changes the selection; any other key just invalidates the view.
     */
    @Override
    protected final void setCheckedRadioButton(final String configKey, final int newValue) {
        if (mRootView == null)
            return;

        if (configKey.equals("PERIOD_LENGTH")) {
            RadioGroup radioGroup = (RadioGroup) mRootView.findViewById(R.id.period_length_radio_group);

            // Turn off the listener to avoid infinite recursion
            radioGroup.setOnCheckedChangeListener(null);

            // Then turn on the selected one
            for (int periodIndex = 0; periodIndex < radioGroup.getChildCount(); periodIndex++) {
                RadioButton radioButton = (RadioButton) radioGroup.getChildAt(periodIndex);

                // Compares in seconds, so a value that is not whole minutes, such as 90, matches
                // no button and every button ends unchecked. A label that is not an integer
                // throws.
                if (newValue == TimeUnit.MINUTES.toSeconds(Integer.parseInt(radioButton.getText().toString()))) {
                    // Match found! Check the radio button and break
                    radioGroup.check(radioButton.getId());
                    break;
                }
                else {
                    // No match. Uncheck the radio button
                    radioButton.setChecked(false);
                }
            }

            // The custom field is updated even when a button matched, so it always shows the
            // current value.
            updateCustomPeriod(newValue);

            // Finally, turn the listener back on
            radioGroup.setOnCheckedChangeListener(mOnCheckedChangedListener);
        }

        mRootView.invalidate();
    }

    private void updateCustomPeriod(int newValue) {
        // Make sure the Custom Value shows the latest data, in minutes
        if (mRootView != null) {
            EditText customPeriod = (EditText) mRootView.findViewById(R.id.custom_period);
            // 90 seconds shows "1.5" and 2700 shows "45.0".
            customPeriod.setText(String.valueOf(newValue / 60.0));
            customPeriod.invalidate();
        }
    }
}
