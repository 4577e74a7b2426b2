/*
 * Base for these fragments. It stores the menu name as a fragment argument, and in onAttach it
 * takes the host activity as both the context and the RefWatchFragInterface. Its
 * updateOnlyUIFromValue overloads move to the UI thread and call the matching
 * setCheckedRadioButton. Subclasses must set mRootView in onCreateView; until then every update is
 * skipped.
 */
package com.quavoza.refwatch;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;

abstract class RefWatchFragment extends Fragment {

    protected Context mContext = null;
    protected View mRootView;
    protected RefWatchFragInterface mRWFI;

    protected void setArgs(String menuName) {
        Bundle args = new Bundle();
        // Subclasses read this back with getArguments().getString("menu_name") to fill in their
        // title.
        args.putString("menu_name", menuName);
        this.setArguments(args);
    }

    protected void updateOnlyUIFromValue(final int newValue) {
        if (mRootView == null)
            return;

        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                setCheckedRadioButton(newValue);
                mRootView.invalidate();
            }
        });
    }

    protected abstract void setCheckedRadioButton(int newValue);

    protected void updateOnlyUIFromValue(final String configKey, final int newValue) {
        if (mRootView == null)
            return;

        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                setCheckedRadioButton(configKey, newValue);
                mRootView.invalidate();
            }
        });
    }

    protected void updateOnlyUIFromValue(final String configKey, final String newValue) {
        if (mRootView == null)
            return;

        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                setCheckedRadioButton(configKey, newValue);
                mRootView.invalidate();
            }
        });
    }

    protected void setCheckedRadioButton(final String configKey, final int newValue) {
        // By default the key is ignored, so a subclass that only implements the int version still
        // works with keyed update calls.
        setCheckedRadioButton(newValue);
    }

    protected void setCheckedRadioButton(String configKey, final String newValue) {
        // Default is a stub
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that does not implement the interface causes a ClassCastException here.
        mRWFI = (RefWatchFragInterface)context;
        mContext = context;
    }

    @Override
    public Context getContext() {
        return mContext;
    }
}
