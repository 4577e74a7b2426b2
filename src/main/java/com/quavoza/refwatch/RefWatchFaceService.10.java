package com.quavoza.refwatch;
import android.content.ComponentName;
import android.content.Intent;
import android.location.Location;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.wearable.watchface.CanvasWatchFaceService;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.fitness.Fitness;
import com.google.android.gms.fitness.FitnessActivities;
import com.google.android.gms.fitness.data.Session;
import com.google.android.gms.fitness.request.SessionInsertRequest;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.wearable.DataApi;
import com.quavoza.refwatch.common.CalendarGame;
import com.quavoza.refwatch.common.Event;
import com.quavoza.refwatch.common.Game;
import com.quavoza.refwatch.common.Period;
import com.quavoza.refwatch.common.RefWatchSettings;
import com.quavoza.refwatch.common.RefWatchUtil;
import com.quavoza.refwatch.common.SortedLocationList;
import com.quavoza.refwatch.common.WatchGame;

import java.lang.ref.WeakReference;
import java.util.concurrent.TimeUnit;

public class RefWatchFaceService extends CanvasWatchFaceService {

    private class Engine extends CanvasWatchFaceService.Engine implements DataApi.DataListener {
        RefWatchSettings mRefWatchSettings = new RefWatchSettings(getResources());
        WatchGame mCurrentGame = null;
        CalendarGame mNextGame = null;

        final HotSpot mBottomRightHotSpot = HotSpot.getInstance(HotSpot.Position.BOTTOM_RIGHT);
        long mGameTimeSoFarSecs = 0;
        long mCountUpSecs;
        int mCurrentPeriodNum = 0; // Half, Quarter, etc.
        TimerStatus mTimerStatus = TimerStatus.NOT_STARTED;
        RefWatchSettings.Team mKickoff = null;
        String mKickoffDirection = "";
        GoogleApiClient mFitnessApiClient = null;

        private SortedLocationList mSortedLocationList = new SortedLocationList();

        // Location tracking:
        private GoogleApiClient mLocationApiClient = null;
        private LocationRequest mApproxLocationRequest = null;
        private LocationCallback mApproxLocationCallback = null;
        private LocationRequest mExactLocationRequest = null;
        private LocationCallback mExactLocationCallback = null;

        private void insertFitSession(Game g, Period period) {

            try {
                // Also used as the session identifier, so the game start time plus the period
                // number must be distinct per period.
                final String sessionName = RefWatchUtil.timeMillisToDefaultShortDateTime(g.getStartTimeMillis())
                        + ": " + String.format(getResources().getString(R.string.fitness_period_label),
                            period.getPeriodNum());
                // The description comes from mCurrentGame, not g. If mCurrentGame is null, the
                // NullPointerException is caught below and no session is inserted.
                Session.Builder builder = new Session.Builder()
                        .setName(sessionName)
                        .setIdentifier(sessionName)
                        .setDescription(mCurrentGame.getDescription())
                        .setStartTime(period.getActualStartMillis(), TimeUnit.MILLISECONDS)
                        .setEndTime(period.getActualEndMillis(), TimeUnit.MILLISECONDS);

                // Outside this case, no activity is set on the session.
                if (RefWatchUtil.isRefWatchFree() || !mRefWatchSettings.isFitnessMenuItemSet(0)) {
                    builder.setActivity(FitnessActivities.RUNNING_JOGGING);
                }

                Session session = builder.build();

                // Build a session insert request
                SessionInsertRequest req = new SessionInsertRequest.Builder()
                        .setSession(session)
                        .build();

                // Insert in Google Fit:
                PendingResult<com.google.android.gms.common.api.Status> pr =
                        Fitness.SessionsApi.insertSession(mFitnessApiClient, req);

                // The result is only logged. A failed insert is not retried.
                pr.setResultCallback(new ResultCallback<com.google.android.gms.common.api.Status>() {
                    @Override
                    public void onResult(@NonNull com.google.android.gms.common.api.Status status) {
                    if (status.isSuccess()) {
                        Log.d("RefWatchFace:", "Successfully inserted Session " + sessionName);
                    } else {
                        Log.d("RefWatchFace:", "There was a problem inserting the session " + sessionName
                                + ": " + status.getStatusCode() + " "
                                + status.getStatusMessage());
                    }
                    }});
            } catch (RuntimeException e) {
                Log.e("RefWatchFace:", "There was a runtime exception inserting the session: "
                        + e.getLocalizedMessage());
            }

        } // end insertFitSession
        /** Calculate distance and time at speed from the series of location fixes in this period
         * @param period to store summary data in
         */
        private void computeSummaryFitnessData(Period period) {

            if (period == null) {
                return;
            }
            Log.v("RefWatchFace:", String.format(
                        "Looking for times in this period from %d-%d",
                        period.getActualStartMillis(), period.getActualEndMillis()));

            // Reset first so that recomputing a period does not add to earlier totals. This
            // happens even if the location list is null below.
            period.zeroMillisAtSpeed();
            double totalDistance = 0.0;
            Location previousLoc = null;
            int numLocations = 0, numLocationsInFit = 0;

            if (mSortedLocationList == null) {
                return;
            }

            for (Location loc : mSortedLocationList) {
                // Time bounds are inclusive. Fixes reporting accuracy above 100 m are skipped.
                if (loc.getTime() >= period.getActualStartMillis() &&
                        loc.getTime() <= period.getActualEndMillis() &&
                        !(loc.getAccuracy() > 100.0F)) {
                    // If not the first point in this period, add distance and time at speed:
                    if (previousLoc != null) {
                        double delta = previousLoc.distanceTo(loc);
                        long timeElapsed = loc.getTime() - previousLoc.getTime();
                        // Metres per second. For example, 20 m over 4000 ms gives 20 / 4.0 = 5
                        // m/s. If two fixes share a timestamp, the float division gives Infinity,
                        // or NaN when the distance is also 0. Both fail the check below, so the
                        // segment is dropped.
                        float speedMPS = (float) delta / (timeElapsed / (float) TimeUnit.SECONDS.toMillis(1));

                        // Segments faster than 9.8 m/s add neither distance nor time at speed.
                        // numLocations counts accepted segments, not fixes, so a period with a
                        // single fix reports 0.
                        if (speedMPS <= 9.8F) {
                            period.addMillisAtSpeed(speedMPS, timeElapsed);
                            totalDistance += delta;
                            numLocations++;
                        }
                    }
                    // The setters run only when a fix falls inside the period. With no such fix,
                    // distance and counts keep their earlier values; only time at speed was reset.
                    period.setDistance((float) totalDistance);
                    period.setNumLocations(numLocations);
                    period.setNumLocationsInFit(numLocationsInFit);
                    // Advances even when the segment was rejected, so the next segment is measured
                    // from this fix.
                    previousLoc = loc;
                }
            }
        } // end computeSummaryFitnessData

        /**
         * See if we should request/disable appropriate precision location fixes based on user settings.
         */
        private void checkCreateAndRequestLocationUpdates() {

            // Nothing changes while the location client is missing or disconnected. The check must
            // run again after it connects.
            if (mLocationApiClient != null &&
                mLocationApiClient.isConnected()) {

                // Never null. currentType can be null, so the first call on a connected client
                // always requests some kind of fixes.
                LocationFixType newTypeNeeded = typeOfLocationFixesToGet();
                LocationFixType currentType = typeOfCurrentLocationFix();
                // When nothing is running, currentType is null, so the else branch runs
                // removeExactLocationCallback. With no exact callback, that only clears the field.
                if (newTypeNeeded != currentType) {
                    if (typeOfCurrentLocationFix() == LocationFixType.APPROX) {
                        removeApproxLocationCallback();
                    } else {
                        removeExactLocationCallback();
                    }

                    if (newTypeNeeded == LocationFixType.APPROX) {
                        connectApproxLocationCallback();
                    } else {
                        connectExactLocationCallbackIfRecordLocationOn(newTypeNeeded);
                    }
                }
                // If there are Exact Location fixes, override Power Mode
                if (!(newTypeNeeded == LocationFixType.APPROX)
                        && mRefWatchSettings.getPowerMode() == RefWatchSettings.PowerMode.POWER_SAVE) {
                    // Written as the enum ordinal, so reordering RefWatchSettings.PowerMode
                    // changes the stored value.
                    mRefWatchSettings.didUpdateLocalSettingFromKeyValue(
                            "POWER_MODE",
                            RefWatchSettings.PowerMode.DIMMED.ordinal());
                    Log.v("RefWatchFace:", String.format(
                            "Overrode Power Mode to %s because Exact Location fixes are on",
                            RefWatchSettings.PowerMode.DIMMED.toString()));
                }
            }

        } // end checkCreateAndRequestLocationUpdates()

        /**
         * The free build, or fitness item 1 off, always gives APPROX, whatever the timer says.
         */
        private LocationFixType typeOfLocationFixesToGet() {
            if (RefWatchUtil.isRefWatchFree() ||
                !mRefWatchSettings.isFitnessMenuItemSet(1)) {
                return LocationFixType.APPROX;
            }

            // For Google Fit, record a few points before the start of the game, so you
            // get fitness info about the warm-up:
            if (isTimerNotRunning() || mTimerStatus == TimerStatus.SUSPENDED) {
                // Only NOT_STARTED can get exact fixes here. SUSPENDED always falls through to
                // APPROX.
                if (mTimerStatus == TimerStatus.NOT_STARTED) {

                    long now = System.currentTimeMillis();
                    // The warm-up window runs from 600,000 ms before the scheduled start until
                    // GAME_TIME_WINDOW_MILLIS after it, with both ends exclusive. A game at S is
                    // covered from S − 600000 + 1.
                    long warmupMillis = TimeUnit.SECONDS.toMillis(600L);

                    // Start recording warm-up locations 10 minutes before the next scheduled game:
                    if (mNextGame != null &&
                            now > mNextGame.getScheduledStartMillis() - warmupMillis &&
                            now < mNextGame.getScheduledStartMillis() + RefWatchSettings.GAME_TIME_WINDOW_MILLIS) {
                        return LocationFixType.EXACT_WARMUP;
                    } else if (mBottomRightHotSpot.isMode(HotSpot.HotSpotMode.TIMER) &&
                            !isInAmbientMode()) {
                        // Timer button mode is showing. Get more fixes:
                        return LocationFixType.EXACT_GAME;
                    }
                }

                // The timer isn't running, so get only occasional location fixes:
                return LocationFixType.APPROX;

            } else {
                // Every status for which the timer counts as running gets 2 s fixes.
                return LocationFixType.EXACT_GAME;
            }
        } // end typeOfLocationFixesToGet()

        /**
         * @return Currently running type of location fix
         */
        private LocationFixType typeOfCurrentLocationFix() {

            // No location fixes being requested:
            if (mExactLocationCallback == null) {
                // null means no fixes are requested at all.
                if (mApproxLocationCallback == null) {
                    return null;
                } else {
                    return LocationFixType.APPROX;
                }
            }

            // Must be EXACT_GAME or EXACT_WARMUP:
            if (mExactLocationRequest == null) {
                // An exact callback with no request also reads as "none".
                return null;
            } // end if mExactLocationRequest == null

            // Coupled to connectExactLocationCallbackIfRecordLocationOn: a 2000 ms interval is
            // what marks EXACT_GAME, and any other interval reads as EXACT_WARMUP. Changing either
            // interval there means changing this test too.
            if (mExactLocationRequest.getInterval() == TimeUnit.SECONDS.toMillis(2L)) {
                return LocationFixType.EXACT_GAME;
            } else {
                return LocationFixType.EXACT_WARMUP;
            }

        } // end typeOfCurrentLocationFix() 

        /**
         * Adjust frequency and accuracy of fixes as per settings & timer:
         * Fire off an event listener to get our own periodic location fixes.
         */
        private void connectExactLocationCallbackIfRecordLocationOn(
                final LocationFixType locationFixType) {
            if (RefWatchUtil.isRefWatchFree() ||
                mLocationApiClient == null ||
                !mLocationApiClient.isConnected() ||
                locationFixType == LocationFixType.APPROX) {
                return;
            }

            // Already on?
            if (mExactLocationCallback != null &&
                    mExactLocationRequest != null &&
                    locationFixType == LocationFixType.EXACT_GAME &&
                    typeOfCurrentLocationFix() == LocationFixType.EXACT_GAME) {
                return;
            }

            // Exact fixes need fitness item 1 as well as the checks above.
            if (mRefWatchSettings.isFitnessMenuItemSet(1)) {
                Log.d("RefWatchFace:", String.format(
                        "Entering connectExactLocationCallbackIfRecordLocationOn" +
                                " with mLocationApiClient=%s",
                        mLocationApiClient.toString()));
                try {
                    if (checkForLocationPermission()) {

                        // A fresh request object replaces any earlier one.
                        mExactLocationRequest = LocationRequest.create();
                        mExactLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

                        // Set the desired interval for active location updates:
                        mExactLocationRequest.setInterval(
                                TimeUnit.SECONDS.toMillis(2L));
                        // Warm-up replaces the 2 s interval with 60 s. typeOfCurrentLocationFix
                        // tells the two exact modes apart only by this interval.
                        if (locationFixType == LocationFixType.EXACT_WARMUP) {
                            mExactLocationRequest.setInterval(
                                    TimeUnit.SECONDS.toMillis(60L));
                        }

                        // Set the fastest rate for active location updates:
                        mExactLocationRequest.setFastestInterval(
                                TimeUnit.SECONDS.toMillis(1L));

                        // Set location change threshold:
                        mExactLocationRequest.setSmallestDisplacement(2.0F);

                        // Points don't have to be on a regular interval:
                        mExactLocationRequest.setMaxWaitTime(
                                TimeUnit.SECONDS.toMillis(2L));


                        // Set up the new callback's inline event handler
                        mExactLocationCallback = new LocationCallback() {
                            @Override
                            public void onLocationResult(LocationResult locationResult) {
                                final long now = System.currentTimeMillis();
                                for (Location loc : locationResult.getLocations()) {
                                    if (loc != null) {

                                        Log.v("RefWatchFace:", String.format(
                                            "onLocationResult(Exact): Now %d, Fix time %d; Lat %f, Long %f, Alt %f, Accuracy %f",
                                                now, loc.getTime(),
                                                loc.getLatitude(), loc.getLongitude(),
                                                loc.getAltitude(), loc.getAccuracy()));
                                        // Exact and approximate fixes go into the same list, which
                                        // computeSummaryFitnessData reads per period.
                                        if (mSortedLocationList != null) {
                                            mSortedLocationList.add(loc);
                                        }

                                    } else {
                                        Log.v("RefWatchFace:", String.format(
                                                "onLocationResult (Exact) called with null location"));
                                     }
                                } // end for all locations
                            }
                        };

                        if (mExactLocationCallback != null) {
                            // Request location updates, and add listener for result:
                            PendingResult<com.google.android.gms.common.api.Status> pendingResult =
                                    LocationServices.FusedLocationApi.requestLocationUpdates(mLocationApiClient,
                                            mExactLocationRequest, mExactLocationCallback, null);

                            // The result arrives asynchronously. Until then the callback field is
                            // already non-null, and that counts as "on".
                            pendingResult.setResultCallback(new ResultCallback<com.google.android.gms.common.api.Status>() {
                                @Override
                                public void onResult(@NonNull com.google.android.gms.common.api.Status status) {
                                    if (status.isSuccess()) {
                                        Log.d("RefWatchFace:",
                                                String.format("Successfully requested %s Exact Location updates",
                                                locationFixType.toString()));
                                    } else {
                                        Log.w("RefWatchFace:", "There was a problem requesting exact Location updates : "
                                                + status.getStatusCode() + " "
                                                + status.getStatusMessage());
                                        // Cleared on failure so typeOfCurrentLocationFix reports
                                        // no exact fixes and the next check requests them again.
                                        // mExactLocationRequest is left as it was.
                                        mExactLocationCallback = null;
                                    }
                                }
                            });
                        } else {
                            Log.w("RefWatchFace:", "There was a problem requesting exact Location updates because mExactLocationCallback=null");
                        }

                    } // end if checkLocationPermission
                } catch (SecurityException se) {
                    Log.w("RefWatchFace:", "Unable to get last location or request updates: " + se.getLocalizedMessage());
                }
            } // end if record location is on

        } // end connectExactLocationCallbackIfRecordLocationOn()

        /**
         * Request fewer location fixes because the timer isn't running:
         * Fire off an event listener to get our own periodic location fixes.
         */
        private void connectApproxLocationCallback() {
            // A non-null approximate callback means updates were already requested, so this call
            // does nothing.
            if (RefWatchUtil.isRefWatchFree() ||
                    mLocationApiClient == null ||
                    !mLocationApiClient.isConnected() ||
                    mApproxLocationCallback != null) {
                return;
            }

            try {
                if (checkForLocationPermission()) {
                    // Balanced power, at most one fix per 60 s and normally one per 600 s.
                    mApproxLocationRequest = LocationRequest.create();
                    mApproxLocationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);

                    // Set the desired interval for active location updates:
                    mApproxLocationRequest.setInterval(
                            TimeUnit.SECONDS.toMillis(600L));

                    // Set the fastest rate for active location updates:
                    mApproxLocationRequest.setFastestInterval(
                            TimeUnit.SECONDS.toMillis(60L));

                    // Points don't have to be on a regular interval:
                    mApproxLocationRequest.setMaxWaitTime(
                            TimeUnit.SECONDS.toMillis(600L));

                    // Set up the new callback's inline event handler
                    mApproxLocationCallback = new LocationCallback() {
                        @Override
                        public void onLocationResult(LocationResult locationResult) {
                            final long now = System.currentTimeMillis();
                            for (Location loc : locationResult.getLocations()) {
                                if (loc != null) {

                                    Log.v("RefWatchFace:", String.format(
                                            "onLocationResult(Approx): Now %d, Fix time %d; Lat %f, Long %f, Alt %f, Accuracy %f",
                                            now, loc.getTime(),
                                            loc.getLatitude(), loc.getLongitude(),
                                            loc.getAltitude(), loc.getAccuracy()));

                                    if (mSortedLocationList != null) {
                                        mSortedLocationList.add(loc);
                                    }

                                } else {
                                    Log.v("RefWatchFace:", String.format(
                                            "onLocationResult (Approx) called with null location"));
                                }
                            } // end for all locations
                        }
                    };

                    if (mApproxLocationCallback != null) {
                        // Request location updates, and add listener for result:
                        PendingResult<com.google.android.gms.common.api.Status> pendingResult =
                                LocationServices.FusedLocationApi.requestLocationUpdates(mLocationApiClient,
                                        mApproxLocationRequest, mApproxLocationCallback, null);

                        pendingResult.setResultCallback(new ResultCallback<com.google.android.gms.common.api.Status>() {
                            @Override
                            public void onResult(@NonNull com.google.android.gms.common.api.Status status) {
                                // Prune location history:
                                if (mSortedLocationList != null) {
                                    // Runs whenever an approximate request completes, on success
                                    // or failure. A summary computed later sees only what
                                    // trimToLastPoint keeps.
                                    mSortedLocationList.trimToLastPoint();
                                }

                                if (status.isSuccess()) {
                                    Log.d("RefWatchFace:", "Successfully requested Approx. Location updates ");
                                } else {
                                    Log.w("RefWatchFace:", "There was a problem requesting Location updates : "
                                            + status.getStatusCode() + " "
                                            + status.getStatusMessage());
                                    mApproxLocationCallback = null;
                                }
                            }
                        });
                    } else {
                        Log.w("RefWatchFace:", "There was a problem requesting exact Location updates because mApproxLocationCallback=null");
                    }

                } // end if checkLocationPermission
            } catch (SecurityException se) {
                Log.w("RefWatchFace:", "Unable to get last location or request updates: " + se.getLocalizedMessage());
            }


        } // end connectApproxLocationCallback()

        /**
         * Turn off exact Location updates
         */
        private void removeExactLocationCallback() {
            if (!RefWatchUtil.isRefWatchFree() &&
                    mLocationApiClient != null &&
                    mLocationApiClient.isConnected() &&
                    mExactLocationCallback != null) {
                LocationServices.FusedLocationApi.removeLocationUpdates(
                        mLocationApiClient, mExactLocationCallback);
                Log.i("RefWatchFace:", "Turned OFF Exact location fixes");
            }
            // Cleared unconditionally so typeOfCurrentLocationFix stops reporting exact fixes,
            // even if removal was skipped.
            mExactLocationCallback = null;
        } // end removeExactLocationCallback()

        private void removeApproxLocationCallback() {
            if (!RefWatchUtil.isRefWatchFree() &&
                    mLocationApiClient != null &&
                    mLocationApiClient.isConnected() &&
                    mApproxLocationCallback != null) {
                LocationServices.FusedLocationApi.removeLocationUpdates(
                        mLocationApiClient, mApproxLocationCallback);
                Log.i("RefWatchFace:", "Turned OFF Approx. location fixes");
            }
            // Cleared unconditionally for the same reason as the exact callback.
            mApproxLocationCallback = null;
        } // end removeApproxLocationCallback()

        /**
         * Opens the config activity on the screen selected by stringType.
         */
        private void openInApp(String stringType, String stringToHighlight) {

            Intent openInAppIntent =
                    Intent.makeMainActivity(new ComponentName("com.quavoza.refwatch",
                            RefWatchWearableConfigActivity.class.getName()));

            // NEW_TASK is required to start an activity from a service context. CLEAR_TASK makes
            // the config activity start in a fresh task.
            openInAppIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

            // Now display it in the UI:
            if (stringType.equals("KEY_INTENT_SETTINGS")) {
                openInAppIntent.putExtra("KEY_INTENT_SETTINGS", getString(R.string.settings_header));

                // Checking resolveActivity avoids ActivityNotFoundException; the user sees a toast
                // instead.
                if (openInAppIntent.resolveActivity(getPackageManager()) != null) {
                    startActivity(openInAppIntent);
                } else {
                    Toast.makeText(getBaseContext(), getString(R.string.use_long_press_hint), Toast.LENGTH_LONG).show();
                }

            } else if (stringType.equals("KEY_INTENT_GAMES")) {
                // A null highlight is sent as an empty string.
                openInAppIntent.putExtra("KEY_INTENT_GAMES", stringToHighlight == null ? "" : stringToHighlight);

                if (openInAppIntent.resolveActivity(getPackageManager()) != null) {
                    startActivity(openInAppIntent);
                } else {
                    Toast.makeText(getBaseContext(), getString(R.string.no_games_list), Toast.LENGTH_LONG).show();
                }
            } else if (stringType.equals("KEY_INTENT_GOALS_AND_CARDS")) {

                openInAppIntent.putExtra("KEY_INTENT_GOALS_AND_CARDS", stringToHighlight == null ? "" : stringToHighlight);

                // With no current game, the scores and fouls are sent as 0.
                openInAppIntent.putExtra("KEY_TEAM", mKickoff == null ? "" : mKickoff.toString());
                openInAppIntent.putExtra("HOME_TEAM_SCORE", mCurrentGame == null ? 0 : mCurrentGame.getmHomeTeamScore());
                openInAppIntent.putExtra("AWAY_TEAM_SCORE", mCurrentGame == null ? 0 : mCurrentGame.getmAwayTeamScore());
                // Foul extras are added only in the futsal pro build.
                if (RefWatchUtil.isRefWatchFutsalPro()) {
                    openInAppIntent.putExtra("KEY_HOME_TEAM_FOULS", mCurrentGame == null ? 0 : mCurrentGame.getHomeTeamFouls());
                    openInAppIntent.putExtra("KEY_AWAY_TEAM_FOULS", mCurrentGame == null ? 0 : mCurrentGame.getAwayTeamFouls());
                }
                openInAppIntent.putExtra("HOME_TEAM_COLOR", mRefWatchSettings.getHomeTeamColor());
                openInAppIntent.putExtra("AWAY_TEAM_COLOR", mRefWatchSettings.getAwayTeamColor());
                openInAppIntent.putExtra("KEY_PERIOD_NUM", mCurrentPeriodNum);
                // Sent as the constant's name, so renaming a TimerStatus constant changes what the
                // receiver gets.
                openInAppIntent.putExtra("KEY_TIMER_STATUS", mTimerStatus.toString());
                // Total shown time: seconds from earlier periods plus the current count-up.
                openInAppIntent.putExtra("KEY_GAME_TIME_SECONDS", mGameTimeSoFarSecs + mCountUpSecs);
                openInAppIntent.putExtra("KEY_KICKOFF_DIRECTION", mKickoffDirection);
                openInAppIntent.putParcelableArrayListExtra("KEY_GAME_EVENTS", mCurrentGame.getEvents());

                if (openInAppIntent.resolveActivity(getPackageManager()) != null) {
                    startActivity(openInAppIntent);
                } else {
                    Toast.makeText(getBaseContext(), getString(R.string.unable_to_show_goals_and_cards), Toast.LENGTH_LONG).show();
                }
            } // end if KEY_INTENT_GOALS_AND_CARDS

        } // end openInApp()

        // Shows the user how to resolve a failed Google Fit connection:
        private void openInAppOnConnectionFailed(ConnectionResult connectionResult) {
            // Without a resolution, nothing is shown to the user.
            if (!connectionResult.hasResolution()) {
                return;
            }

            Intent openInAppIntent =
                    Intent.makeMainActivity(new ComponentName("com.quavoza.refwatch",
                            RefWatchWearableConfigActivity.class.getName()));

            // No CLEAR_TASK here, unlike openInApp, so an existing task is kept.
            openInAppIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            // Now display it in the UI:
            openInAppIntent.putExtra("KEY_INTENT_FIT_CONNECTION_RESULT",
                    connectionResult);

            if (openInAppIntent.resolveActivity(getPackageManager()) != null) {
                startActivity(openInAppIntent);
            } else {
                Toast.makeText(getBaseContext(), getString(R.string.check_google_play_permissions),
                        Toast.LENGTH_LONG).show();
            }

        } // end openInAppOnConnectionFailed()

        /** Appends the player's number as text to the goal event
         */
        @Deprecated
        private void addPlayerNumber(String playerNum, String unsafePlayerNum) {
            // For example, "7" becomes " (#7)", which is appended to the latest goal event.
            String numbered_goal = String.format(" (#%s)", unsafePlayerNum);
            if (mCurrentGame != null) {
                mCurrentGame.updateEvent(Event.EventType.GOAL_ADD, numbered_goal);
            }
        } // end addPlayerNumber

        // Same hot spot tapped again within 500 ms:
        private boolean isDoubleTap(HotSpot currentHotSpot,
                                    long currentTimeMillis,
                                    HotSpot previousHotSpot,
                                    long previousTimeMillis) {
            // Compares by reference, so it must be the same HotSpot instance. The gap is
            // inclusive: taps at 1000 and 1500 ms count, 1000 and 1501 do not. A null hot spot is
            // never a double tap.
            return (currentHotSpot != null && currentHotSpot == previousHotSpot &&
                    (currentTimeMillis - previousTimeMillis <= 500L));
        }

    } // end class Engine

    /**
     * Static with a weak reference, so queued messages do not keep the Engine alive. Once the
     * Engine is collected, messages are dropped.
     */
    private static class EngineHandler extends Handler {
        private final WeakReference<RefWatchFaceService.Engine> mWeakReference;

        public EngineHandler(RefWatchFaceService.Engine reference) {
            mWeakReference = new WeakReference<>(reference);
        }

        @Override
        public void handleMessage(Message msg) {
            RefWatchFaceService.Engine engine = mWeakReference.get();
            if (engine != null) {
                switch (msg.what) {
                    // Only what == 0 is handled. Any other message is ignored.
                    case 0: // update time
                        engine.handleUpdateTimeMessage();
                        break;
                }
            }
        }
    }

    enum TimerStatus { NOT_STARTED, RUNNING, PAUSED, SUSPENDED,
        IN_ADDED_TIME, EXPIRED, INTERVAL, ENDED }

    /**
     * EXACT_GAME and EXACT_WARMUP use the same request settings except for the interval.
     */
    private enum LocationFixType { APPROX, EXACT_GAME, EXACT_WARMUP }
}
