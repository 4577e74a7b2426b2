package com.quavoza.refwatch;

import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.DataMapItem;
import com.quavoza.refwatch.common.AsyncDBTask;
import com.quavoza.refwatch.common.Game;
import com.quavoza.refwatch.common.RefWatchUtil;

import java.util.ArrayList;

class RefWatchWearUtil {

    /**
     * Fetches the latest data maps once connected to phone/tablet. Adds the new games onto the supplied game list.
     * @param client Google API client to be used during Data API calls (should already be connected).
     * @param games Existing game list to be updated with any new games.
     * @param configActivity Launching activity to be called back with a "show game detail request" once the details have been fetched.
     * @param gameID Game ID to be selected in the list once the request details are fetched.
     */
    static void updateGamesOnConnected(final GoogleApiClient client, final ArrayList<Game> games,
                                       final RefWatchWearableConfigActivity configActivity,
                                       final String gameID) {

        // The Data API fetch runs in doInBackground, so the caller's thread is not blocked. The
        // games list is changed inside the callbacks below, not in onPostExecute.
        new AsyncDBTask() {

            @Override
            protected Void doInBackground(Void... params) {
                RefWatchUtil.sFetchAllDataMapsWithPrefix(client, RefWatchUtil.PATH_FOR_GAMES_FOR_WATCH,
                        new RefWatchUtil.FetchDataMapCallback() {

                    @Override
                    public void onDataMapFetched(DataMap dataMap) {
                        // Only the count of newly added games matters here. Zero or a negative
                        // value means the map brought nothing new, so no detail is shown either.
                        int addedCount = Game.updateGamesFromDataMap(games, dataMap);
                        if (addedCount <= 0) {
                            Log.v("updateGamesOnConnected3", "No game found - ignored");
                            return;
                        }
                        Log.v("updateGamesOnConnected3", String.format("Added %d game(s); new size=%d", addedCount, games.size()));

                        // Show the requested game once its data has arrived.
                        if (gameID != null && configActivity != null && dataMap.containsKey(gameID)) {
                            // Only a map that carries the requested ID as a key opens the detail
                            // view, so several maps may arrive before one does.
                            configActivity.showGameDetail(gameID);
                        }
                    }

                    @Override
                    public void onDataMapFetchedWithDataMapItem(DataMap dataMap,
                                                                DataMapItem dataMapItem,
                                                                String destinationNodeID,
                                                                String thisNodeID) {
                        // Handled the same as onDataMapFetched. The item and the two node IDs are
                        // not used.
                        int addedCount = Game.updateGamesFromDataMap(games, dataMap);
                        if (addedCount <= 0) {
                            Log.v("updateGamesOnConnected4", "No game found - ignored");
                            return;
                        }
                        Log.v("updateGamesOnConnected4", String.format("Added %d game(s); new size=%d", addedCount, games.size()));

                        // Show the requested game once its data has arrived.
                        if (gameID != null && configActivity != null && dataMap.containsKey(gameID)) {
                            configActivity.showGameDetail(gameID);
                        }
                    }
                });
                // The task has no result, so null is always returned.
                return null;
            }

        }.execute();
    }

}
