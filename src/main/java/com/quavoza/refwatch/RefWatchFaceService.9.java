package com.quavoza.refwatch;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.wearable.watchface.CanvasWatchFaceService;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.fitness.Fitness;
import com.google.android.gms.fitness.data.DataType;
import com.google.android.gms.fitness.data.Subscription;
import com.google.android.gms.fitness.result.ListSubscriptionsResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.wearable.DataApi;
import com.google.android.gms.wearable.DataEvent;
import com.google.android.gms.wearable.DataEventBuffer;
import com.google.android.gms.wearable.DataItem;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.DataMapItem;
import com.quavoza.refwatch.common.AsyncDBTask;
import com.quavoza.refwatch.common.Game;
import com.quavoza.refwatch.common.RefWatchSettings;
import com.quavoza.refwatch.common.RefWatchUtil;
import com.quavoza.refwatch.common.SortedLocationList;
import com.quavoza.refwatch.common.WatchGame;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Set;

public class RefWatchFaceService extends CanvasWatchFaceService {

    private class Engine
            extends CanvasWatchFaceService.Engine
            implements DataApi.DataListener{

        RefWatchSettings mRefWatchSettings = new RefWatchSettings (getResources());
        WatchGame mCurrentGame = null;
        ArrayList<Game> mGames = new ArrayList<Game>(20);
        /**
         * Null until the first settings fetch reports this node's id.
         */
        private String mLocalNode = null;
        GoogleApiClient mDataApiClient = null;
        GoogleApiClient mFitnessApiClient = null;
        /**
         * Empty means no account has been chosen yet, and the Fitness client uses the default
         * account.
         */
        private String mGoogleAccountName = "";

        // Sorted list of locations received via the Location API
        // Gets flushed to the mDataApiClient as Data Items periodically
        private SortedLocationList mSortedLocationList = new SortedLocationList();

        private GoogleApiClient mLocationApiClient = null;

        /**
         * Builds the client but does not connect it. The free app, or an empty account name, uses
         * the default account. Only the paid app adds the Recording API.
         */
        private GoogleApiClient buildFitnessClient(final String accountName) {
            GoogleApiClient.Builder builder;

            Log.d("RefWatchFace:","Entering buildFitnessClient");
            builder = new GoogleApiClient.Builder(RefWatchFaceService.this)
                    .addApi(Fitness.SESSIONS_API)
                    .addConnectionCallbacks(
                            new GoogleApiClient.ConnectionCallbacks() {
                                @Override
                                public void onConnected(@Nullable Bundle connectionHint) {
                                    // This reads the mFitnessApiClient field, which is assigned
                                    // the built client before connect() is called, so it refers to
                                    // the client that just connected.
                                    ConnectionResult sessionsResult =
                                            mFitnessApiClient.getConnectionResult(Fitness.SESSIONS_API);
                                    Log.d("RefWatchFace:", "Connection result:\n\t\tFitness Session: "
                                            + sessionsResult.toString());
                                    // The Recording API is added to the client only in the paid
                                    // app, so its connection result is read only there.
                                    if (!RefWatchUtil.isRefWatchFree()) {
                                        ConnectionResult recordingResult =
                                                mFitnessApiClient.getConnectionResult(Fitness.RECORDING_API);
                                        Log.d("RefWatchFace:", String.format("\t\tFitness Sensors: %s" +
                                                        "\n\t\tRecording: %s\n\t\tHistory: %s",
                                                "Removed in 4.6.01k",
                                                recordingResult.toString(),
                                                "Removed in 4.6.01k"));
                                        if (!sessionsResult.isSuccess())
                                            Toast.makeText(getBaseContext(),
                                                    "Sessions " + sessionsResult,
                                                    Toast.LENGTH_LONG).show();
                                        if (!recordingResult.isSuccess())
                                            Toast.makeText(getBaseContext(),
                                                    "Recording " + recordingResult,
                                                    Toast.LENGTH_LONG).show();

                                        // With fitness menu item 0 off, any subscriptions left
                                        // from an earlier session are removed as soon as the
                                        // client connects.
                                        if (!mRefWatchSettings.isFitnessMenuItemSet(0)) {
                                            unsubscribeFitnessSessions();
                                        }
                                    }
                                }

                                @Override
                                public void onConnectionSuspended(int i) {
                                    Log.d("RefWatchFace:", "FitnessAPI onConnectionSuspended: " + i);
                                }
                            }
                    )
                    .addOnConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener() {
                        @Override
                        public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
                            Log.d("RefWatchFace:", "onConnectionFailed (Fit): "
                                    +connectionResult.toString());
                            Toast.makeText(getBaseContext(),
                                    "RefWatchFace: Could not connect to Google Fitness Api: " +
                                            "Error " + connectionResult.getErrorCode(),
                                    Toast.LENGTH_LONG).show();
                            // A resolution is offered only when the failure has one. Otherwise the
                            // toast is the only feedback.
                            if (connectionResult.hasResolution()) {
                                openInAppOnConnectionFailed(connectionResult);
                            }
                        }
                    });

            // Recording API is not supported in our free app
            if (!RefWatchUtil.isRefWatchFree())
                builder.addApi(Fitness.RECORDING_API);

            // We must use an account in the paid app if one is specified
            if (!RefWatchUtil.isRefWatchFree() && !accountName.isEmpty()) {
                Log.d("RefWatchFace:","Building Fitness API using account "+accountName);
                builder.setAccountName(accountName);
            } else {
                Log.d("RefWatchFace:", "Building Fitness API using default account");
                builder.useDefaultAccount();
            }
            return builder.build();
        }

        /**
         * mFitnessApiClient must be non-null here. A client that is neither connecting nor
         * connected is reported as "unknown".
         */
        private void logFitnessAPIState() {
            Log.d("RefWatchFace:", String.format("\tFitnessAPI is %s",
                    mFitnessApiClient.isConnecting()
                            ? "connecting"
                            : mFitnessApiClient.isConnected()
                            ? "connected"
                            : "unknown"));
        }

        /**
         * Fetches all settings items. A fetch that does not report its writer node is treated as
         * local.
         */
        private void updateSettingsAndUiOnConnected() {
            RefWatchUtil.sFetchAllDataMap(mDataApiClient, "/RefWatch/Settings",
                    new RefWatchUtil.FetchDataMapCallback() {
                        @Override
                        public void onDataMapFetched(DataMap dataMap) {
                            updateSettingsFromDataMap(dataMap, true);
                        }

                        @Override
                        public void onDataMapFetchedWithDataMapItem(DataMap dataMap,
                                                                    DataMapItem dataMapItem,
                                                                    String dataNode, String myNodeId)
                        {
                            // The local node id is taken from the first fetch that reports one and
                            // is never replaced afterwards.
                            if (mLocalNode == null)
                                mLocalNode = myNodeId;

                            // A settings item with no known writer node counts as coming from
                            // another node, so its local-only keys are ignored.
                            updateSettingsFromDataMap(dataMap, dataNode != null && dataNode.equals(myNodeId));
                        }
                    });
        }

        @Override
        public void onDataChanged(DataEventBuffer dataEventBuffer) {

            for (DataEvent event : dataEventBuffer) {
                DataItem item = event.getDataItem();
                String itemPath = item.getUri().getPath();

                DataMapItem mapItem = DataMapItem.fromDataItem(item);
                DataMap dataMap = mapItem.getDataMap();

                if (event.getType() == DataEvent.TYPE_CHANGED) {
                    if (itemPath.equals("/RefWatch/Settings")) {
                        // The URI host is the node that wrote the data item
                        String nodeName = item.getUri().getHost();
                        Log.v("RefWatchFace:", String.format("OnDataChanged from node %s (local node = %s):",
                                nodeName, mLocalNode == null ? "NULL" : mLocalNode));
                        // Until the local node id is known, every settings change counts as local,
                        // so local-only keys are applied no matter which node wrote them.
                        boolean dataChangedOnThisNode = mLocalNode == null || mLocalNode.equals(nodeName);
                        updateSettingsFromDataMap(dataMap, dataChangedOnThisNode);
                    } else if (itemPath.startsWith(RefWatchUtil.PATH_FOR_GAMES_FOR_WATCH) &&
                            !RefWatchUtil.isRefWatchFree()) {
                        deleteAndReloadGames();
                    }
                } else if (event.getType() == DataEvent.TYPE_DELETED) {
                    if (itemPath.startsWith(RefWatchUtil.PATH_FOR_GAMES_FOR_WATCH) &&
                            !RefWatchUtil.isRefWatchFree()) {
                        deleteAndReloadGames();
                    }
                }
            }
        }

        private void updateSettingsFromDataMap(DataMap dataMap, boolean myNode) {
            boolean didUpdateSetting = false;
            mRefWatchSettings.getGoogleAccount();

            Set<String> keys = dataMap.keySet();
            for (String configKey : keys) {
                int configValue = 1;

                if (!dataMap.containsKey(configKey)) {
                    continue;
                }

                if (RefWatchSettings.isStringKey(configKey)) {
                    String valStr = dataMap.getString(configKey);
                    if (!mRefWatchSettings.didUpdateLocalSettingFromKeyValue(configKey, valStr)) {
                        Log.v("RefWatchFace:", String.format("\tUnchanged: %s (value=%s)", configKey, valStr));
                    } else {
                        Log.v("RefWatchFace:", "\tUpdated " + configKey + " -> " + valStr);
                        didUpdateSetting = true;
                    }
                } else if ("KEY_YELLOW_CARD_CODE".equals(configKey) ||
                           "KEY_RED_CARD_CODE".equals(configKey)) {
                    // Card settings are read but not applied
                    dataMap.getStringArray(configKey);
                } else {
                    // Handle setting as integers
                    configValue = dataMap.getInt(configKey);
                    // Local-only keys are taken only from data items written by this node. Values
                    // from other nodes are logged and dropped without marking the face for a
                    // redraw.
                    if (!myNode && RefWatchSettings.updateLocalOnly(configKey)) {
                        Log.v("RefWatchFace:", String.format("\tIgnoring non-local configKey %s, value %d",
                                configKey, configValue));
                    } else if (!handlePeriodRelated(configKey, configValue)) {
                        if (!mRefWatchSettings.didUpdateLocalSettingFromKeyValue(configKey, configValue)) {
                            Log.v("RefWatchFace:", String.format("\tUnchanged: %s (value=%d)", configKey, configValue));
                        } else {
                            Log.v("RefWatchFace:", "\tUpdated " + configKey + " -> " + configValue);
                            didUpdateSetting = true;
                        }
                    }
                }

                // This check runs for every record-activity key, whichever branch handled it, so
                // turning off fitness menu item 0 removes all current recording subscriptions.
                if (RefWatchSettings.KEY_RECORD_ACTIVITY.equals(configKey)) {
                    if (!mRefWatchSettings.isFitnessMenuItemSet(0)) {
                        unsubscribeFitnessSessions();
                    }
                }
            }

            // Redraw only when at least one stored setting actually changed. Ignored keys and keys
            // taken by handlePeriodRelated do not count.
            if (didUpdateSetting)
                invalidate();

            // If using the paid app, make sure we are connected using the correct Google Account
            if (!RefWatchUtil.isRefWatchFree()) {
                // This runs after every settings update, even when nothing changed. It is harmless
                // then because the same account with a live or connecting client leads to no
                // action.
                checkGoogleAccountAndReconnect();
            }
        }

        /**
         * Keeps the Fitness client on the account from settings. With the same account, build the
         * client if missing and connect it if it is idle. With a different non-empty account, drop
         * the old client and build and connect a new one. With a new empty account and a non-empty
         * old one, nothing happens and the old client stays.
         */
        private void checkGoogleAccountAndReconnect() {
            if (RefWatchUtil.isRefWatchFree())
                return;     // Not supported in free app

            String newGoogleAccount = mRefWatchSettings.getGoogleAccount();
            // Two blank accounts fall into the equality branch below, and buildFitnessClient with
            // "" uses the default account.
            if (mGoogleAccountName.isEmpty() && newGoogleAccount.isEmpty()) {
                Log.d("RefWatchFace:", "checkGoogleAccountAndReconnect: New and old accounts blank"
                        +" - will use default account");
            }

            if (mGoogleAccountName.equals(newGoogleAccount)) {
                // Updated accounts are the same as what we know already
                Log.d("RefWatchFace:", String.format(
                        "checkGoogleAccountAndReconnect: New and old accounts the same (%s)",
                        newGoogleAccount));
                if (mFitnessApiClient == null) {
                    Log.d("RefWatchFace:", "\tmFitnessApiClient=null - rebuilding");
                    mFitnessApiClient = buildFitnessClient(mGoogleAccountName);
                }
                // A client that is already connecting or connected is left alone rather than being
                // connected a second time.
                if (!mFitnessApiClient.isConnected() &&
                    !mFitnessApiClient.isConnecting()) {
                    Log.d("RefWatchFace:", "\tFitnessAPI not connected/connecting"
                            +" - reconnecting");
                    mFitnessApiClient.connect();
                } else {
                    // We're already either connected or reconnecting
                    Log.d("RefWatchFace:", String.format("\tFitnessAPI %s - doing nothing",
                            mFitnessApiClient.isConnecting()
                                    ? "connecting"
                                    : mFitnessApiClient.isConnected()
                                    ? "connected"
                                    : "unknown"));
                }
            } else if (!newGoogleAccount.isEmpty()) {
                Log.d("RefWatchFace:", String.format(
                        "checkGoogleAccountAndReconnect: New (%s) " +
                                "and old (%s) accounts different",
                        newGoogleAccount, mGoogleAccountName));
                // Disconnect the existing client (if any)
                if (mFitnessApiClient != null && (mFitnessApiClient.isConnected()
                            || mFitnessApiClient.isConnecting())) {
                    Log.d("RefWatchFace:", "\tDisconnecting existing Fitness API Client (which was "
                            + (mFitnessApiClient.isConnecting()
                            ? "connecting)" : mFitnessApiClient.isConnected()
                            ? "connected)" : "unknown)"));
                    mFitnessApiClient.disconnect();
                }
                // The name must be stored before building, so the new client gets the new account
                // and the next call finds the accounts equal.
                mGoogleAccountName = newGoogleAccount;
                // Now build the Fitness Client using the desired account
                // and connect it
                Log.d("RefWatchFace:", "\tFitnessAPI building and connecting");
                mFitnessApiClient = buildFitnessClient(mGoogleAccountName);
                mFitnessApiClient.connect();
            }
        }

        /**
         * The list is emptied first and then handed over to be refilled, so games that were
         * deleted do not survive the reload.
         */
        private void deleteAndReloadGames() {
            Log.d("RefWatchFace:", "Clearing and reloading games...");
            mGames.clear();
            RefWatchWearUtil.updateGamesOnConnected(mDataApiClient, mGames, null, null);
            invalidate();
        }

        private void updateDataMapAndGames() {
            // The data items are written before the in-memory list is updated. A null current game
            // writes nothing, but is still passed to addOrUpdateGame.
            updateDataItemFromGame(mCurrentGame);
            Game.addOrUpdateGame(mGames, mCurrentGame);
        }

        /**
         * Writes {gameID: gameMap} to both PATH_FOR_GAMES/<id> and PATH_FOR_GAMES_FOR_WATCH/<id>,
         * and records the id in the games index. A null game is ignored.
         */
        private void updateDataItemFromGame(Game game) {
            if (game != null) {
                DataMap gameMap = game.buildDataMap();
                DataMap keyMap = new DataMap();

                // Game ID (String) is the key to the gameMap sub-DataMap
                keyMap.putDataMap(game.getmGameID(), gameMap);
                Log.v("RefWatchFace:", String.format("This game (#%s) size=%d; Game bundle size=%d",
                        game.getmGameID(), gameMap.toByteArray().length, keyMap.toByteArray().length));
                String path = RefWatchUtil.PATH_FOR_GAMES.concat("/").concat(game.getmGameID());
                RefWatchUtil.mergeLocalDataMaps(mDataApiClient, keyMap, path);
                addToGamesIndex(game.getmGameID());
                // Also merge the data maps on the game-specific path for the watch
                String watchPath = RefWatchUtil.PATH_FOR_GAMES_FOR_WATCH.concat("/").concat(game.getmGameID());
                RefWatchUtil.mergeLocalDataMaps(mDataApiClient, keyMap, watchPath);
                Log.v("RefWatchFace:", String.format(
                        "Wrote game #%s size=%d to %s and %s",
                        game.getmGameID(), gameMap.toByteArray().length, path,
                        watchPath));
            }
        }

        /**
         * A null id is ignored. The index is read, changed and written back asynchronously, and
         * only when the id is not already in it.
         */
        private void addToGamesIndex(final String addGameID) {
            if (addGameID == null) {
                return;
            }

            // Fetch the DataMap, which will be either empty or a list of previously transmitted games
            // See if it contains our game; if not, merge back with it added in
            RefWatchUtil.sFetchLocalDataMap(mDataApiClient, RefWatchUtil.PATH_FOR_GAMES_INDEX,
                    new RefWatchUtil.FetchDataMapCallback() {
                        @Override
                        public void onDataMapFetched(DataMap dataMap) {
                            addAndMergeBackGamesIndex(dataMap, addGameID);
                        }

                        @Override
                        public void onDataMapFetchedWithDataMapItem(DataMap dataMap,
                                                                    DataMapItem dataMapItem,
                                                                    String dataNode, String myNodeId) {
                            addAndMergeBackGamesIndex(dataMap, addGameID);
                        }
            });
        }

        /**
         * A missing data map or a missing KEY_GAMES_INDEX list starts an empty index. An id
         * already present causes no write, so ids are never duplicated.
         */
        private void addAndMergeBackGamesIndex(DataMap dataMap, String addGameID) {
            ArrayList<String> gameIDs;

            if (dataMap == null) {
                dataMap = new DataMap();
                gameIDs = new ArrayList<>();
            } else if ((gameIDs = dataMap.getStringArrayList("KEY_GAMES_INDEX")) ==
                    null) {
                gameIDs = new ArrayList<>();
            }
            if (!gameIDs.contains(addGameID)) {
                if (gameIDs.add(addGameID)) {
                    dataMap.putStringArrayList("KEY_GAMES_INDEX", gameIDs);
                    RefWatchUtil.putLocalDataMapOnPath(mDataApiClient, dataMap,
                            RefWatchUtil.PATH_FOR_GAMES_INDEX);
                }
            }
        }

        /**
         * Nothing is written unless the location client exists and is connected. The copy is taken
         * in the flush result callback, after the batched locations have been flushed.
         */
        private void flushAndUpdateLocationDataItems(final String gameID, final int gamePeriod) {
            if (mLocationApiClient != null && mLocationApiClient.isConnected()
                    && mSortedLocationList != null) {
                LocationServices.FusedLocationApi.flushLocations(mLocationApiClient)
                        .setResultCallback(new ResultCallback<Status>() {
                            @Override
                            public void onResult(@NonNull Status status) {
                                // Check we have a game; if so, write out the sorted location history
                                if (mCurrentGame != null) {
                                    // The clone, not the live list, goes to the background task,
                                    // while mSortedLocationList keeps taking new locations.
                                    SortedLocationList sortedLocationList = (SortedLocationList) mSortedLocationList.clone();
                                    updateLocationDataItems(gameID, gamePeriod, sortedLocationList);
                                }
                            }

                        });
            }
        }

        private void updateLocationDataItems(final String gameID, final int gamePeriod,
                                             final SortedLocationList sortedLocationList) {

            Log.d("RefWatchFace:", "Writing locations for Game (Async)");

            // A null or empty list writes no batches at all.
            if (sortedLocationList == null || sortedLocationList.isEmpty())
                return;

            // The list may be very large
            // We should do this asynchronously to ensure we don't block the UI thread
            // Write the location history sublists to paths of the form
            //	[PATH_FOR_GAMES]/[GAME_ID]/[GAME_PERIOD]/<batch>
            new AsyncDBTask() {
                @Override
                protected Void doInBackground(Void... params) {
                    long startTime = RefWatchUtil.logNanoTime("updateLocationDataItems(Async)", -1);
                    ArrayList<DataMap> wholeList = sortedLocationList.toArrayListOfDataMaps();
                    ArrayList<DataMap> splitList = new ArrayList<>(100);
                    int splitLogIndex = 0, wholeListStartIndex = 0, wholeListEndIndex;
                    DataMap splitLogDataMap = new DataMap();

                    // The list is written in batches of at most 100, numbered from 0. For example,
                    // 250 locations give batches 0, 1 and 2 of 100, 100 and 50 at
                    // .../<gameID>/<period>/0, /1 and /2.
                    while (wholeListStartIndex < wholeList.size()) {
                        wholeListEndIndex = wholeListStartIndex + 100;
                        if (wholeListEndIndex > wholeList.size())
                            wholeListEndIndex = wholeList.size();
                        // Create a split list of up to 100 locations
                        splitList.clear();
                        splitList.addAll(wholeList.subList(wholeListStartIndex, wholeListEndIndex));
                        // Set up forms of the data map to write out
                        splitLogDataMap.putInt("4.5.02", 4601);
                        splitLogDataMap.putString("KEY_GAME_ID", gameID);
                        splitLogDataMap.putDataMapArrayList("KEY_LOCATION_HISTORY", splitList);
                        String path = RefWatchUtil.PATH_FOR_GAMES.concat("/").concat(gameID)
                                .concat("/").concat(Integer.toString(gamePeriod))
                                .concat("/").concat(Integer.toString(splitLogIndex));
                        Log.d("RefWatchFace:", String.format("Game %s, Period %d, batch %d; " +
                                        "%d Location DataMap ArrayList size=%d writing to %s",
                                gameID, gamePeriod, splitLogIndex,
                                wholeListEndIndex-wholeListStartIndex,
                                splitLogDataMap.toByteArray().length, path));
                        RefWatchUtil.putLocalDataMapOnPath(mDataApiClient, splitLogDataMap, path);
                        // The next batch starts where this one ended, so every location is written
                        // exactly once.
                        wholeListStartIndex = wholeListEndIndex;
                        splitLogIndex += 1;
                    }

                    RefWatchUtil.logNanoTime("updateLocationDataItems(Async)", startTime);
                    return null;
                }
            }.execute();
        }

        /**
         * Returns true only if the client is connected and all four subscribe calls were issued
         * without throwing. Their results arrive later and are only logged. An exception stops the
         * remaining types from being subscribed, in the order shown.
         */
        private boolean subscribeFitnessSessions() {
            Log.d("RefWatchFace:", "Entering subscribeFitnessSessions with mFitnessApiClient="
                    + (mFitnessApiClient == null
                        ? "null"
                        : mFitnessApiClient.toString()+" Connected="+mFitnessApiClient.isConnected()));
            boolean subscribed = false;
            if (mFitnessApiClient != null && mFitnessApiClient.isConnected()) {
                try {
                    subscribeFitnessType(DataType.TYPE_ACTIVITY_SAMPLE);
                    subscribeFitnessType(DataType.TYPE_STEP_COUNT_DELTA);
                    subscribeFitnessType(DataType.TYPE_SPEED);
                    subscribeFitnessType(DataType.TYPE_LOCATION_SAMPLE);
                    subscribed = true;
                } catch (SecurityException se) {
                    Log.w("RefWatchFace:", String.format("Security exception in subscribeFitnessType: %s",
                            se.getLocalizedMessage()));
                    // A SecurityException from any subscribe call leads to a location permission
                    // check. The method then returns false.
                    checkForLocationPermission();
                } catch (IllegalArgumentException ile) {
                    Log.e("RefWatchFace:", "Illegal Argument exception (API not configured?): "
                            +ile.getLocalizedMessage());
                }
            }
            return subscribed;
        }

        /**
         * The subscription outcome is only logged. Callers are not told whether it failed.
         */
        private void subscribeFitnessType(final DataType dataType) {
            Fitness.RecordingApi.subscribe(mFitnessApiClient, dataType)
                    .setResultCallback(new ResultCallback<Status>() {
                        @Override
                        public void onResult(@NonNull Status status) {
                            if (status.isSuccess()) {
                                Log.d("RefWatchFace:", "Successfully subscribed to Fitness Recording of data type "+dataType.getName());
                            } else {
                                Log.w("RefWatchFace:", "There was a problem subscribing to Fitness Recording of data type "+
                                        dataType.getName()+": "+status.getStatusCode()+" "+status.getStatusMessage());
                            }
                        }

                    });
        }

        /**
         * Removes every recording subscription this client has, whatever its data type. Nothing
         * happens if the client is missing or not connected.
         */
        private void unsubscribeFitnessSessions() {
            Log.d("RefWatchFace:", "Entering unsubscribeFitnessSessions");
            if (mFitnessApiClient != null && mFitnessApiClient.isConnected()) {
                // List any current subscriptions for the watch face to this API
                // We're not concerned what the data type is
                Fitness.RecordingApi.listSubscriptions(mFitnessApiClient)
                    .setResultCallback(new ResultCallback<ListSubscriptionsResult>() {
                        @Override
                        public void onResult(@NonNull ListSubscriptionsResult listSubscriptionsResult) {
                            // If the subscription list cannot be fetched, no unsubscribe is
                            // attempted.
                            if (listSubscriptionsResult.getStatus().isSuccess()) {
                                Iterator<Subscription> subIter = listSubscriptionsResult.getSubscriptions().iterator();
                                while (subIter.hasNext()) {
                                    final Subscription sub = subIter.next();
                                    Fitness.RecordingApi.unsubscribe(mFitnessApiClient, sub)
                                            .setResultCallback(new ResultCallback<Status>() {
                                                @Override
                                                public void onResult(@NonNull Status status) {
                                                    if (status.isSuccess()) {
                                                        Log.v("RefWatchFace:", "Unsubscribed from " + sub.toString());
                                                    } else {
                                                        Log.w("RefWatchFace:", "Unable to unsubscribe from "+ sub.toString());
                                                    }
                                                }
                                            });
                                }
                            } else {
                                Log.e("RefWatchFace:", "unsubscribeFitnessSessions: unable to get subscription list");
                            }
                        }
                    });
            }
        }

    }

}
