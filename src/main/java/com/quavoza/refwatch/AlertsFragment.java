/*
 * Settings screen for alerts, with a number field for notification days and a checkbox for
 * automatic travel alerts, both read and written through mRWFI. onCreateView fills the widgets
 * from stored values. The number field is saved when it loses focus or the fragment pauses, while
 * the checkbox saves on every toggle. Values pushed back into the UI go through the keyed
 * setCheckedRadioButton, which mutes the checkbox listener so a programmatic change is not handled
 * as a user toggle.
 */
package com.quavoza.refwatch;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

public class AlertsFragment extends RefWatchFragment  {
    /**
     * Kept in a field so setCheckedRadioButton can detach and reattach the same listener around a
     * programmatic setChecked.
     */
    private CompoundButton.OnCheckedChangeListener mAutoAlertsCheckedChangeListener = null;

    static AlertsFragment newInstance(String arg) {
        AlertsFragment fragment = new AlertsFragment();
        fragment.setArgs(arg);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.fragment_alerts, container, false);

        TextView label = (TextView) mRootView.findViewById(R.id.section_label);
        label.setText(getString(R.string.menu_format, getArguments().getString("menu_name")));

        EditText editText = (EditText) mRootView.findViewById(R.id.notification_days);
        editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
               // Saving only on focus loss writes the setting once per edit instead of on every
               // keystroke.
               if (!hasFocus) {
                   updateNotificationDays();
               }
            }
        });

        CheckBox autoAlerts = (CheckBox) mRootView.findViewById(R.id.auto_alerts_checkbox);
        mAutoAlertsCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Stored as 1 or 0, and unchecking also asks mRWFI to delete all travel alerts.
                mRWFI.updateSingleSettingFromUI("KEY_TRAVEL_ALERTS", isChecked ? 1 : 0);
                if (!isChecked) mRWFI.RWFIdeleteAllTravelAlerts();
            }
        };
        autoAlerts.setOnCheckedChangeListener(mAutoAlertsCheckedChangeListener);

        // Loads the stored values only after both widgets and their listeners exist.
        updateOnlyUIFromValue("KEY_NOTIFICATION_DAYS", mRWFI.getNotificationDays());
        updateOnlyUIFromValue("KEY_TRAVEL_ALERTS", mRWFI.getAutoTravelAlerts());

        return mRootView;
    }

    @Override
    public void onPause() {
        // Saving here as well covers leaving the screen while the field still has focus.
        updateNotificationDays();

        super.onPause();
    }

    private void updateNotificationDays() {
        EditText editText = (EditText) mRootView.findViewById(R.id.notification_days);
        CharSequence days = editText.getText().toString();
        // Empty text leaves the setting unchanged. Text that does not parse as an int, such as
        // "12a" or "9999999999" (above Integer.MAX_VALUE), throws NumberFormatException and is
        // also ignored.
        if (days.length() > 0) {
            try {
                mRWFI.updateSingleSettingFromUI("KEY_NOTIFICATION_DAYS", Integer.valueOf((String) days).intValue());
            } catch (NumberFormatException nfe) {
                // don't do anything, no change...
            }
        }
    }

    @Override
    protected final void setCheckedRadioButton(int resultValue) {
    }

    @Override
    protected final void setCheckedRadioButton(String key, int value) {
        if (mRootView != null) {
            // A null root view means onCreateView has not run yet, so there is nothing to update.
            // Unknown keys change no widget but still invalidate the view.
            if (key.equals("KEY_NOTIFICATION_DAYS")) {
                EditText editText = (EditText) mRootView.findViewById(R.id.notification_days);
                editText.setText(String.valueOf(value));
            } else if (key.equals("KEY_TRAVEL_ALERTS")) {
                CheckBox autoAlerts = (CheckBox) mRootView.findViewById(R.id.auto_alerts_checkbox);
                // Without detaching, setChecked would fire the listener, store the value again
                // and, for 0, delete all travel alerts.
                autoAlerts.setOnCheckedChangeListener(null);
                autoAlerts.setChecked(value == 1);
                autoAlerts.setOnCheckedChangeListener(mAutoAlertsCheckedChangeListener);
            }
            mRootView.invalidate();
        }
    }
}
