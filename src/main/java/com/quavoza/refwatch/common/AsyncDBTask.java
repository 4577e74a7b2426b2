/*
 * Runs its work off the main thread with no parameters, progress or result; subclasses put that
 * work in an overridden doInBackground.
 */
package com.quavoza.refwatch.common;

import android.os.AsyncTask;

public class AsyncDBTask extends AsyncTask<Void,Void,Void> {

    @Override
    protected Void doInBackground(Void... params) {
        // Implement by inheriting this class
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        super.onPostExecute(result);
    }
}
