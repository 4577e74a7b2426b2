package com.quavoza.refwatch;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.annotation.DrawableRes;
import android.support.annotation.IdRes;
import android.support.annotation.LayoutRes;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.support.wearable.view.BoxInsetLayout;
import android.support.wearable.view.CircledImageView;
import android.support.wearable.view.WearableListView;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.fitness.result.DataSourcesResult;
import com.google.android.gms.wearable.DataApi;
import com.google.android.gms.wearable.DataEvent;
import com.google.android.gms.wearable.DataEventBuffer;
import com.google.android.gms.wearable.DataItem;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.DataMapItem;
import com.google.android.gms.wearable.Wearable;
import com.quavoza.refwatch.common.Event;
import com.quavoza.refwatch.common.Game;
import com.quavoza.refwatch.common.RefWatchSettings;
import com.quavoza.refwatch.common.RefWatchUtil;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

public class RefWatchWearableConfigActivity extends FragmentActivity implements
		WearableListView.ClickListener,
		WearableListView.OnScrollListener,
		// Updates going to or from the synced Shared Data Items
		DataApi.DataListener,
		// Google API client callbacks
		GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener
{

    private static final String TAG = "ConfigActivity";

    // Used when processing player numbers in the cards and goals dialogs
    private static final int MAX_PLAYER_NUM_LENGTH = 3;

    private GoogleApiClient mGoogleApiClient;

	private boolean mAuthInProgress = false;
	private TextView mHeader;
	/**
	 * Header string of the visible menu; onClick picks its branch by comparing it with the header
	 * resources. It stays empty until the first menu is shown.
	 */
	private String mCurrentMenu = "";
    /**
     * Games request taken from the intent and passed to updateGamesOnConnected. It is reset each
     * time the intent is read.
     */
    private String mGameInfo = "";

    private RefWatchSettings.Team mHomeOrAway = null;
    private RefWatchSettings.Team mKickoffTeam = null;
    /**
     * [0] is the chosen TO/FROM cell and [1] the AR or compass cell; null means not chosen.
     */
    private TextView mKickoffDirection[] = { null, null };
    private String mKickoffDirectionString = "";
    /**
     * Both scores stay -1 until the goals intent sets them.
     */
    private int mHomeScore = -1;
    private int mAwayScore = -1;
    private int mHomeColor = 0;
    private int mAwayColor = 0;
    private int mHomeFouls = 0;
    private int mAwayFouls = 0;
    private int mCurrentPeriod;

    /**
     * Number pad text, built digit by digit; empty means no number has been entered.
     */
    private String mPlayerNumber = "";
    private String mActionType = "";
    private String mPlayerCode = "";
    private int mGameTimeSeconds = 0;

    /**
     * True from a long press on a listed goal or card until OK or a team tap; mEditingEvent is the
     * event being changed.
     */
    private boolean mIsBeingEdited = false;
    private Event mEditingEvent = null;
    private ArrayList<Event> mCurrentGameEvents;
    private String mPreviousPlayerCode = null;
	
	/**
	 * ID of this device's node, learned from the first settings fetch. While it is null, data from
	 * any node is treated as local.
	 */
	private String mLocalNode = null;

	RefWatchSettings mRefWatchSettings;

    // The current Games
	ArrayList<Game> mGames = new ArrayList<Game>(20);
    /**
     * Filled from mGames by updatePastAndFutureGames each time a game list opens.
     */
    ArrayList<Game> mPastGames = new ArrayList<Game>(20);
    ArrayList<Game> mFutureGames = new ArrayList<Game>(20);

    // Adapter for the game list
    GamesListAdapter mGamesListAdapter;

    /**
     * Text shown on the About screen, rewritten by the connection callbacks.
     */
    private String mConnectionStatus = "";

	// Set by each MenuListAdapter and used by the MenuItems it creates
	@LayoutRes
	private int mPickerItemLayoutID = -1;
	/**
	 * Both picker fields are written by the MenuListAdapter constructor and read by every MenuItem
	 * it later inflates. Each adapter must therefore be built before its items are created, and
	 * the most recently built adapter sets the layout for all new MenuItems.
	 */
	@IdRes
	private int mPickerItemResourceID = -1;


	@Override
	protected void onCreate(Bundle bundle) {
		
		super.onCreate(bundle);

		// The client must exist before onStart connects it. Settings are created before the menu
		// is chosen because the goals screen and every menu read default colours and values from
		// them.
		mGoogleApiClient = buildGoogleClient();

		mRefWatchSettings = new RefWatchSettings(this.getResources());

        // Determine which menu is being selected, usually the main Settings menu
        selectMenuToOpen();
		
	} // end onCreate()


    // If the activity is de-stacked, onCreate() isn't called,
    // but this is, after which getIntent has the new Intent
    @Override
    protected void onNewIntent (Intent intent)
    {
        super.onNewIntent (intent);
        setIntent(intent);

        selectMenuToOpen();

    } // end onNewIntent()


    /**
     * Picks the screen from the current intent's extras; called from onCreate and onNewIntent.
     */
    @SuppressWarnings("unchecked")
    private void selectMenuToOpen()
    {
        // Extras are read in a fixed order: the Settings marker, then goals and cards,
        // permissions, games and the three Fit results. Only the first key found is acted on.
        Bundle bundle = getIntent().getExtras();

        // Clear game info--used to set to Settings view if set in Intent
        mGameInfo = "";

        // Determine which menus to load based on the Intent
        // But first, if there was a settings extra (possibly from the watchface),
        // we need to NOT show it again in the case of activity recreation
        if(bundle != null && !bundle.containsKey("KEY_INTENT_SETTINGS")) {
            // Check for the Goals and Cards (game time) menu first
            if (bundle.containsKey("KEY_INTENT_GOALS_AND_CARDS")) {
                // Read our game state info and set the initial glob of variables
                String tempString = bundle.getString("KEY_INTENT_GOALS_AND_CARDS", RefWatchSettings.Team.HOME.toString());
                // A missing extra defaults to HOME. Any other value, including an unknown one, is
                // treated as AWAY.
                RefWatchSettings.Team homeOrAway = tempString.equals(RefWatchSettings.Team.HOME.toString()) ?
                        RefWatchSettings.Team.HOME : RefWatchSettings.Team.AWAY;
                mHomeScore = bundle.getInt("HOME_TEAM_SCORE", 0);
                mAwayScore = bundle.getInt("AWAY_TEAM_SCORE", 0);

                // Fouls are read only on Futsal Pro; in other variants the fields keep their
                // current values.
                if (RefWatchUtil.isRefWatchFutsalPro()) {
                    mHomeFouls = bundle.getInt("KEY_HOME_TEAM_FOULS", 0);
                    mAwayFouls = bundle.getInt("KEY_AWAY_TEAM_FOULS", 0);
                }

                // Colours missing from the intent fall back to the saved team colours.
                mHomeColor = bundle.getInt("HOME_TEAM_COLOR", mRefWatchSettings.getHomeTeamColor());
                mAwayColor = bundle.getInt("AWAY_TEAM_COLOR", mRefWatchSettings.getAwayTeamColor());

                String tempKickoffTeamString = bundle.getString("KEY_TEAM", "");
                // An absent or unknown team leaves no kickoff team, so showScores draws no marker.
                if (RefWatchSettings.Team.HOME.toString().equals(tempKickoffTeamString)) {
                    mKickoffTeam =  RefWatchSettings.Team.HOME;
                }
                else if (RefWatchSettings.Team.AWAY.toString().equals(tempKickoffTeamString)) {
                    mKickoffTeam =  RefWatchSettings.Team.AWAY;
                }
                else {
                    mKickoffTeam = null; // just in case
                }

                String timerStatus = bundle.getString("KEY_TIMER_STATUS", RefWatchFaceService.TimerStatus.NOT_STARTED.toString());
                mCurrentPeriod = bundle.getInt("KEY_PERIOD_NUM", 1);
                mGameTimeSeconds = (int)bundle.getLong("KEY_GAME_TIME_SECONDS", 0);
                // May be null when the extra is absent. The kickoff OK handler keeps this value
                // unless both directions are chosen.
                mKickoffDirectionString = bundle.getString("KEY_KICKOFF_DIRECTION");
                mCurrentGameEvents = bundle.getParcelableArrayList("KEY_GAME_EVENTS");
                // A new empty list means later Event.add calls and loops never meet null.
                if (mCurrentGameEvents == null) {
                    mCurrentGameEvents = new ArrayList<Event>(50);
                }

                showGoalsAndCards(homeOrAway, timerStatus, mCurrentPeriod, mGameTimeSeconds);
            }// end if Goals and Cards
            else if (bundle.containsKey("KEY_INTENT_CHECK_PERMISSIONS")) {
                // Request the permission to get GPS location
                String thePermission = android.Manifest.permission.ACCESS_FINE_LOCATION;
                // Call handler to request permission
                checkAndRequestPermissions(new String[]{thePermission});
            }
            else if (bundle.containsKey("KEY_INTENT_GAMES")) {
                mGameInfo = bundle.getString("KEY_INTENT_GAMES", "");
                // A non-empty value shows no menu here. It is passed to updateGamesOnConnected
                // once the client connects.
                if (mGameInfo.equals("")) {
                    showGamesMenu(getResources().getString(R.string.games));
                }
            }
            // Launched from OS as a result of a Fit Connection Result
            else if (bundle.containsKey("KEY_INTENT_FIT_CONNECTION_RESULT")) {
                // Get the ConnectionResult
                Parcelable parcelConnectionResult = this.getIntent().getParcelableExtra("KEY_INTENT_FIT_CONNECTION_RESULT");

                if (parcelConnectionResult != null) {
                    ConnectionResult connectionResult = (ConnectionResult) parcelConnectionResult;
                    if (connectionResult.hasResolution()) {
                        // Request code 200 comes back in onActivityResult, which closes the
                        // activity after the resolution screen returns.
                        try {
                            // If we have a resolution, we need to start a Permission Resolution activity,
                            // which requires the called (this) activity
                            connectionResult.startResolutionForResult(this, 200);
                        } catch (IntentSender.SendIntentException e) {
                            // Log that we couldn't do a resolution
                            Log.e(TAG, "Unable to resolve ConnectionResult", e);
                        }
                    } else {
                        // No resolution, so show the Play Services error dialog, if any
                        final int errorCode = GoogleApiAvailability.getInstance()
                                .isGooglePlayServicesAvailable(this);
                        // A dialog appears only when Play Services itself reports a problem;
                        // otherwise nothing is shown.
                        if (errorCode != ConnectionResult.SUCCESS) {
                            GoogleApiAvailability.getInstance()
                                    .getErrorDialog(this, errorCode, 123).show();
                        }
                    } // end else no resolution
                } // end if the Parcelable in the Intent is not null
            } // end if this was launched as a result of a Fit Connection Result
            // Launched from OS as a result of a Fit DataSources Result
            else if (bundle.containsKey("KEY_INTENT_DATA_SOURCES_RESULT")) {
                Parcelable parcelDsr = this.getIntent().getParcelableExtra("KEY_INTENT_DATA_SOURCES_RESULT");

                if (parcelDsr != null) {
                    DataSourcesResult dataSourcesResult = (DataSourcesResult) parcelDsr;
                    if (dataSourcesResult.getStatus().hasResolution()) {
                        try {
                            // If we have a resolution, we need to start a Permission Resolution activity,
                            // which requires the called (this) activity
                            dataSourcesResult.getStatus().startResolutionForResult(this, 200);
                        } catch (IntentSender.SendIntentException e) {
                            Log.e(TAG, "Unable to resolve DataSources Connection Result", e);
                        }
                    } else {
                        // No resolution, so show the Play Services error dialog, if any
                        final int errorCode = GoogleApiAvailability.getInstance()
                                .isGooglePlayServicesAvailable(this);
                        if (errorCode != ConnectionResult.SUCCESS) {
                            GoogleApiAvailability.getInstance()
                                    .getErrorDialog(this, errorCode, 123).show();
                        }
                    } // end else no resolution
                } // end if the Parcelable in the Intent is not null
            } // end if this was launched as a result of Fit DataSources success/failure
            // Launched from OS as a result of a Fit Insert Result
            else if (bundle.containsKey("KEY_INTENT_FIT_INSERT_RESULT")) {
                Parcelable statusParcelable = this.getIntent().getParcelableExtra("KEY_INTENT_FIT_INSERT_RESULT");

                if (statusParcelable != null) {
                    Status insertStatus = (Status) statusParcelable;

                    if (insertStatus.getStatus().hasResolution()) {
                        try {
                            // If we have a resolution, we need to start a Permission Resolution activity,
                            // which requires the called (this) activity
                            insertStatus.getStatus().startResolutionForResult(this, 200);
                        } catch (IntentSender.SendIntentException e) {
                            Log.e(TAG, "Unable to resolve Fit Insert Result", e);
                        }
                    } else {
                        // No resolution, so show the Play Services error dialog, if any
                        final int errorCode = GoogleApiAvailability.getInstance()
                                .isGooglePlayServicesAvailable(this);
                        if (errorCode != ConnectionResult.SUCCESS) {
                            GoogleApiAvailability.getInstance()
                                    .getErrorDialog(this, errorCode, 123).show();
                        }
                    } // end else no resolution
                } // end if the Parcelable in the Intent is not null
            } // end if this was launched as a result of Fit insert completion result
            else // For default, use Settings
            {
                // Make sure we show the top-level menu
                showSettingsMenu();
            }
        } // end if this was launched from the watchface with a Settings option
        else {
            // Either there is no extra (null bundle) or this was put in by a previous
            // instantiation of the activity, so be sure to clear out the Settings tag and
            // show the Main settings menu
            getIntent().removeExtra("KEY_INTENT_SETTINGS");
            // A null bundle, or one carrying KEY_INTENT_SETTINGS, opens Settings. The marker is
            // removed from the intent first, so a later call on the same intent goes through the
            // branches above.
            showSettingsMenu();
        } // end else this was NOT launched from Settings from the watchface
    } // end selectMenuToOpen()

	@Override
	protected void onStart() {
		super.onStart();
		// Pairs with the disconnect in onStop; onConnected then adds the data listener and loads
		// settings and games.
		mGoogleApiClient.connect();
	} // end onStart()
	
	@Override
	protected void onStop() {
        // The listener is removed before disconnecting because removal goes through the client.
        // When the client is not connected, neither call is made.
        if (null != mGoogleApiClient && mGoogleApiClient.isConnected()) {
        	// Our Activity will be stopped, so make sure to remove the listener
			Wearable.DataApi.removeListener(mGoogleApiClient, this);
			mGoogleApiClient.disconnect();
		} // end if the GoogleAPIClient isn't null and is connected

		super.onStop();

	} // end onStop()


	/**
	 * Dispatch uses the visible menu's header string and the tapped label text, both taken from
	 * string resources. Labels in the menu arrays must match those strings exactly; the preference
	 * and extra-time toggles ignore case.
	 */
	@Override
	public void onClick(WearableListView.ViewHolder v) {
		

		Resources res = this.getResources();
		MenuItemViewHolder holder = ((MenuItemViewHolder) v);
		String item = holder.mMenuItem.getMenuItem();

		int itemIndex = holder.mMenuItem.getMenuItemIndex();
		int integerItemValue = 0;
		boolean didChange = false;

		Log.v(TAG, item);
		
		// SETTINGS MENU
		if (mCurrentMenu.equals(res.getString(R.string.settings_header))) {
			if (item.equals(res.getString(R.string.period_length))) {
				showPeriodLengthMenu(item);
			} else if (item.equals(res.getString(R.string.team_colors))) {
				showTeamsMenu(item);
			} else if (item.equals(res.getString(R.string.number_of_periods))) {
				showNumberOfPeriodsMenu(item);
			} else if (item.equals(res.getString(R.string.extra_time))) {
				showExtraTimeMenu(item);
			} else if (item.equals(res.getString(R.string.interval_length))) {
				showIntervalLengthMenu(item);
			} else if (item.equals(res.getString(R.string.preferences))) {
				showPreferencesMenu(item);
            } else if (item.equals(res.getString(R.string.timeouts))) {
				showTimeoutsMenu(item);
			} else if (item.equals(res.getString(R.string.power_mode))) {
				showPowerModeMenu(item);
			} else if (item.equals(res.getString(R.string.background))) {
				showWatchBackgroundsMenu(item);
			} else if (item.equals(res.getString(R.string.recording))) {
				showRecordMenu(item);
			} else if (item.equals(res.getString(R.string.games))) {
                showGamesMenu(item);
            } else if (item.equals(res.getString(R.string.about))) {
				showAboutMenu(item);
			} else if (item.equals(res.getString(R.string.done))) {
				this.finish();
			}
		} // end if mCurrentMenu equals string R.string.settings_header
		else if (mCurrentMenu.equals(res.getString(R.string.extra_time))) {
			if (item.equalsIgnoreCase(getString(R.string.play_extra_time))) {
				// Stored as 0 or 1, so subtracting from 1 flips it: 0 becomes 1 and 1 becomes 0.
				integerItemValue = 1 - mRefWatchSettings.getPlayExtraTime();
				// The Data Item is written only when the local update reports a change, so tapping
				// the current value sends nothing.
				if (mRefWatchSettings.didUpdateLocalSettingFromKeyValue("KEY_PLAY_EXTRA_TIME", integerItemValue))
				{
					updateConfigDataItem(integerItemValue, "KEY_PLAY_EXTRA_TIME");
					didChange = true;
				} // end if we got a change

				if (didChange) {
					showExtraTimeMenu(res.getString(R.string.extra_time));
				} // end if this was a SET operation
			} // end if
			else {
				try {
					// Any other label is a length in minutes. A non-numeric label sets nothing,
					// and both cases return to Settings.
					integerItemValue = Integer.parseInt(item);
					if (mRefWatchSettings.didUpdateLocalSettingFromKeyValue("KEY_EXTRA_TIME_LENGTH", integerItemValue))
					{
						updateConfigDataItem(integerItemValue, "KEY_EXTRA_TIME_LENGTH");
					}
				} catch (NumberFormatException nfe) {
					// Not a number, so nothing to set
				}
				showSettingsMenu();
			} // end else we aren't toggling play Extra Time

		} // end else if mCurrentMenu is R.string.extra_time

		// TEAM COLORS MENU
		else if (mCurrentMenu.equals(res.getString(R.string.team_colors))) {
			// Done returns to Settings. Any other label becomes the header of the colour menu,
			// which is how the home and away branches below know which team to colour.
			if (item.equals(res.getString(R.string.done)))
				showSettingsMenu();
			else
				showTeamColorsMenu(item);
		}
		else if (mCurrentMenu.equals(res.getString(R.string.background))) {
			// The tapped label, paused or expired, becomes the colour menu's header and so selects
			// the matching branch below.
			showWatchColorsMenu(item);
		}
		else if (mCurrentMenu.equals(res.getString(R.string.home))) {
			// Colour labels are lowercased before lookup, as ColorListAdapter does when filling
			// its circles, so the saved value matches the swatch shown.
			int colorSetting = RefWatchUtil.sGetColorForName(item.toLowerCase());
			if (mRefWatchSettings.didUpdateLocalSettingFromKeyValue("HOME_TEAM_COLOR", colorSetting))
			{
				updateConfigDataItem(colorSetting, "HOME_TEAM_COLOR");
			}
			// Returns to the team list rather than Settings, so the other team's colour can be
			// picked next.
			showTeamsMenu(res.getString(R.string.team_colors));
		}
		else if (mCurrentMenu.equals(res.getString(R.string.away))) {
			int colorSetting = RefWatchUtil.sGetColorForName(item.toLowerCase());
			if (mRefWatchSettings.didUpdateLocalSettingFromKeyValue("AWAY_TEAM_COLOR", colorSetting))
			{
				updateConfigDataItem(colorSetting, "AWAY_TEAM_COLOR");
			}
			showTeamsMenu(res.getString(R.string.team_colors));
		}
		else if (mCurrentMenu.equals(res.getString(R.string.background_paused))) {
			int colorSetting = RefWatchUtil.sGetColorForName(item.toLowerCase());
			if (mRefWatchSettings.didUpdateLocalSettingFromKeyValue("BACKGROUND_PAUSED_COLOR", colorSetting))
			{
				updateConfigDataItem(colorSetting, "BACKGROUND_PAUSED_COLOR");
			}
			showSettingsMenu();
		}
		else if (mCurrentMenu.equals(res.getString(R.string.background_expired))) {
			int colorSetting = RefWatchUtil.sGetColorForName(item.toLowerCase());
			if (mRefWatchSettings.didUpdateLocalSettingFromKeyValue("BACKGROUND_EXPIRED_COLOR", colorSetting))
			{
				updateConfigDataItem(colorSetting, "BACKGROUND_EXPIRED_COLOR");
			}
			showSettingsMenu();
		}
		else if (mCurrentMenu.equals(res.getString(R.string.preferences))) {
			if (item.equalsIgnoreCase(getString(R.string.count_up_down))) {
				// The count direction is stored as a sign: positive counts up, and negating flips
				// it (1 becomes -1). The next showPreferencesMenu picks its item array from this
				// sign.
				integerItemValue = -mRefWatchSettings.getCountUpOrDown();
				if (mRefWatchSettings.didUpdateLocalSettingFromKeyValue("COUNT_UP_OR_DOWN", integerItemValue))
				{
					updateConfigDataItem(integerItemValue, "COUNT_UP_OR_DOWN");
				}
				showPreferencesMenu(mCurrentMenu);
			}
			else if (item.equalsIgnoreCase(getString(R.string.include_added_time))) {
				integerItemValue = 1 - mRefWatchSettings.getIncludeAddedTime();
				if (mRefWatchSettings.didUpdateLocalSettingFromKeyValue("KEY_INCLUDE_ADDED_TIME", integerItemValue))
				{
					updateConfigDataItem(integerItemValue, "KEY_INCLUDE_ADDED_TIME");
				}
				showPreferencesMenu(mCurrentMenu);
			}
			else if (item.equalsIgnoreCase(getString(R.string.watch_hints))) {
				integerItemValue = 1 - mRefWatchSettings.getWatchHints();
				if (mRefWatchSettings.didUpdateLocalSettingFromKeyValue("KEY_WATCH_HINTS", integerItemValue))
				{
					updateConfigDataItem(integerItemValue, "KEY_WATCH_HINTS");
				}
				showPreferencesMenu(mCurrentMenu);
			}
            else if (item.equalsIgnoreCase(getString(R.string.warn_before_regulation))) {
                // The sign is the on/off switch and the size is kept, so 30 becomes -30 and then
                // 30 again. A stored 0 negates to 0 and stays off.
                integerItemValue = -mRefWatchSettings.getWarnBeforeRegulationSecs();
                if (mRefWatchSettings.didUpdateLocalSettingFromKeyValue("KEY_WARN_BEFORE_REGULATION_SECS", integerItemValue))
                {
                    updateConfigDataItem(integerItemValue, "KEY_WARN_BEFORE_REGULATION_SECS");
                }
                showPreferencesMenu(mCurrentMenu);
            }
			else if (item.equalsIgnoreCase(getString(R.string.done))) {
				showSettingsMenu();
			}
		}
		else if (mCurrentMenu.equals(res.getString(R.string.power_mode))) {
			// The list position is stored, and PowerModeListFromIndexAdapter highlights by enum
			// ordinal, so the array order must follow the enum order.
			integerItemValue = itemIndex;
			if (mRefWatchSettings.didUpdateLocalSettingFromKeyValue("POWER_MODE", integerItemValue))
			{
				updateConfigDataItem(integerItemValue, "POWER_MODE");
			}
			showSettingsMenu();
		}
		else if (mCurrentMenu.equals(res.getString(R.string.timeouts))) {
			// The label text itself is stored, and it is highlighted later by matching it against
			// getTimerStyle().
			String stringItemValue = item;
			if (mRefWatchSettings.didUpdateLocalSettingFromKeyValue("KEY_TIMER_STYLE", stringItemValue))
			{
				updateConfigDataItem(stringItemValue, "KEY_TIMER_STYLE");
			}
			showSettingsMenu();
		}
		else if (mCurrentMenu.equals(res.getString(R.string.recording))) {
			if(item.equals(res.getString(R.string.done))) {
				showSettingsMenu();
			}
			else {
				// The key is built from the item position, the same index
				// FitnessActivityListAdapter passes to isFitnessMenuItemSet.
				int itemValue = mRefWatchSettings.toggleLocalSettingFromKey("KEY_RECORD" + String.valueOf(itemIndex));

				// Only values 0 to 2 are written to the Data Item; any other value returned by the
				// toggle stays local.
				if ( (itemValue >= 0) && (itemValue <= 2))
				{
					updateConfigDataItem(itemValue, "KEY_RECORD" + String.valueOf(itemIndex));
				}

                // If this is an activity, check if we are using a Google account
                if( (0 == itemIndex) && mRefWatchSettings.isFitnessMenuItemSet(0)) {
                    // A null or empty account counts as no account.
                    if ((mRefWatchSettings.getGoogleAccount() == null) || (mRefWatchSettings.getGoogleAccount().isEmpty())) {
                        // If not, turn activity recording back off, as you need an account
                        // to record a local Activity
                        Toast.makeText(this, R.string.add_fit_account, Toast.LENGTH_LONG).show();
                        mRefWatchSettings.didUpdateLocalSettingFromKeyValue(RefWatchSettings.KEY_RECORD_ACTIVITY, 0);
                        updateConfigDataItem(0, RefWatchSettings.KEY_RECORD_ACTIVITY);
                    } // end if we don't have a Google account
                } // end if this was a Fitness Activity checkbox that turned on
                // If it's location recording, the user might need to do a couple of things
                else if( (1 == itemIndex) && mRefWatchSettings.isFitnessMenuItemSet(1)) {
                    // Tell the user whether the GPS provider is available
                    boolean gpsEnabled = ((LocationManager) getSystemService(LOCATION_SERVICE)).isProviderEnabled(LocationManager.GPS_PROVIDER);
                    if (!gpsEnabled) {
                        Toast.makeText(this, getResources().getString(R.string.gps_off_or_not_present), Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(this, getResources().getString(R.string.turn_off_mobile_location), Toast.LENGTH_SHORT).show();
                    }

                    String thePermission = android.Manifest.permission.ACCESS_FINE_LOCATION;
                    // The result arrives in onRequestPermissionsResult, which turns location
                    // recording off again if the permission is refused.
                    checkAndRequestPermissions(new String[]{thePermission});

                } // end else if it's location recording

				// Reload the menu with the new checkbox setting
				showRecordMenu(mCurrentMenu);
			} // end else we didn't click to return to Settings menu
		}
		else if (mCurrentMenu.equals(res.getString(R.string.games))) {
			// Any label other than past games opens the future list.
			if (item.equals(res.getString(R.string.past_games))) {
                showPastGames(item);
            }
			else {
			    showFutureGames(item);
            }
		} // end else if mCurrentMenu is R.string.games

		else {
			// The only thing left to consider are menus that could select a number
			integerItemValue = -1;
			try {
				integerItemValue = Integer.parseInt(item);
			} catch (NumberFormatException nfe) {
				// If the option/item was something with a String representation
				// instead of a number, the result of this is to show the Settings menu again
				showSettingsMenu();
			}
			// Period length
			if (mCurrentMenu.equals(res.getString(R.string.period_length))) {
				// Menu labels are in minutes and the setting is in seconds, so "45" becomes 2700.
				integerItemValue = (int) TimeUnit.MINUTES.toSeconds(integerItemValue);
				if (mRefWatchSettings.didUpdateLocalSettingFromKeyValue("PERIOD_LENGTH", integerItemValue))
				{
					updateConfigDataItem(integerItemValue, "PERIOD_LENGTH");
				}
			} // end if mCurrentMenu equals R.string.period_length
			else if (mCurrentMenu.equals(res.getString(R.string.number_of_periods))) {
				if (mRefWatchSettings.didUpdateLocalSettingFromKeyValue("NUMBER_OF_PERIODS", integerItemValue))
				{
					updateConfigDataItem(integerItemValue, "NUMBER_OF_PERIODS");
				}
			}
			else if (mCurrentMenu.equals(res.getString(R.string.interval_length))) {
				if (mRefWatchSettings.didUpdateLocalSettingFromKeyValue("INTERVAL_LENGTH", integerItemValue))
				{
					updateConfigDataItem(integerItemValue, "INTERVAL_LENGTH");
				}
			}

			
			// For all options that set values, show Settings afterwards
			showSettingsMenu();
			
		} // end else can assume that we have a number (for now)

	} // end onCLick(ViewHolder)

	@Override
	public void onTopEmptyRegionClick() {
		// Tapping above the list returns to Settings from any menu that uses the activity as click
		// listener.
		showSettingsMenu();
    } // end onTopEmptyRegionClick()

	@Override
	public void onAbsoluteScrollChange(int offset) {
		// Scroll the title up the exact offset
		float newTop = Math.min(-offset, 0);
		// An offset of 40 moves the header up 40 pixels. A negative offset gives 0, so the header
		// never moves below its resting place.
		mHeader.setTranslationY(newTop);
	} // end onAbsoluteScrollChange(int)

	@Override
	public void onScroll(int offset) {
		// Don't care about this call

	} // end onScroll(int)

	@Override
	public void onCentralPositionChanged(int centralPosition) {
		// Don't care about this call

	} // end onCentralPositionChanged(int)

	@Override
	public void onScrollStateChanged(int scrollState) {
		// Don't care about this call
	} // end onScrollStateChanged(int);

	private static class ListItemViewHolder extends
	WearableListView.ViewHolder {
		private final ListItem mListItem;

		public ListItemViewHolder(ListItem itemView) {
			super(itemView);
			mListItem = itemView;
		} // end ListItemViewHolder constructor
	} // end static class ListItemViewHolder


	/**
	 * A game list row with the start time as heading and the location as detail. The centred row
	 * shows full-size, fully opaque text, and other rows switch at once to 75% size and half alpha
	 * after any running animation is cancelled.
	 */
	private static class ListItem extends LinearLayout
	implements WearableListView.OnCenterProximityListener {

		private final TextView mItemHeading;
		private final TextView mItemDetail;
		private final float mHeaderTextSize;
		private final float mDetailTextSize;
		private final float mShrinkSize;
		private final float mExpandSize;

		private final ObjectAnimator mShrinkDetailAnimator;
		private final ObjectAnimator mExpandDetailAnimator;
		private final ObjectAnimator mShrinkHeadingAnimator;
		private final ObjectAnimator mExpandHeadingAnimator;
		private final AnimatorSet mShrinkAnimator;
		private final AnimatorSet mExpandAnimator;

		private static final float SHRINK_TEXT_RATIO = 0.75f;
		private static final float SHRINK_TEXT_ALPHA = 0.5f;
		private static final float EXPAND_TEXT_ALPHA = 1.0f;
		private static final int ANIMATION_DURATION_MS = 150;

		public ListItem(Context context) {
			super(context);
			inflate(context, R.layout.list_item, this);
			mItemHeading = ((TextView) findViewById(R.id.item_heading));
			mItemDetail = ((TextView) findViewById(R.id.item_detail));

			//  Retrieve the (expand) text sizes from the TextViews.
			mHeaderTextSize = mItemHeading.getTextSize();
			mDetailTextSize = mItemDetail.getTextSize();
			mExpandSize = mHeaderTextSize;
			// Example: a 40 px heading shrinks to 30 px.
			mShrinkSize = mExpandSize * SHRINK_TEXT_RATIO;
			mShrinkHeadingAnimator =
					ObjectAnimator.ofFloat(mItemHeading,"textSize",mExpandSize, mShrinkSize);
			mShrinkDetailAnimator =
					ObjectAnimator.ofFloat(mItemDetail,"alpha",EXPAND_TEXT_ALPHA, SHRINK_TEXT_ALPHA);
			mShrinkAnimator = new AnimatorSet().setDuration(ANIMATION_DURATION_MS);
			mShrinkAnimator.playTogether(mShrinkHeadingAnimator, mShrinkDetailAnimator);

			mExpandHeadingAnimator =
					ObjectAnimator.ofFloat(mItemHeading,"textSize",mShrinkSize, mExpandSize);
			mExpandDetailAnimator =
					ObjectAnimator.ofFloat(mItemDetail,"alpha",SHRINK_TEXT_ALPHA, EXPAND_TEXT_ALPHA);
			mExpandAnimator = new AnimatorSet().setDuration(ANIMATION_DURATION_MS);
			mExpandAnimator.playTogether(mExpandHeadingAnimator, mExpandDetailAnimator);
		} // end ListItem constructor

		@Override
		public void onCenterPosition(boolean animate) {
			mExpandAnimator.cancel();
			mItemHeading.setTextSize(TypedValue.COMPLEX_UNIT_PX, mHeaderTextSize);
			mItemHeading.setAlpha(EXPAND_TEXT_ALPHA);
			mItemDetail.setTextSize(TypedValue.COMPLEX_UNIT_PX, mDetailTextSize);
			mItemDetail.setAlpha(EXPAND_TEXT_ALPHA);

		} // end onCenterPosition()

		@Override
		public void onNonCenterPosition(boolean animate) {
			mShrinkAnimator.cancel();
			mItemHeading.setTextSize(TypedValue.COMPLEX_UNIT_PX, mShrinkSize);
			mItemHeading.setAlpha(SHRINK_TEXT_ALPHA);
			// The detail shrinks by the same ratio as the heading, starting from its own size.
			mItemDetail.setTextSize(TypedValue.COMPLEX_UNIT_PX, mDetailTextSize * SHRINK_TEXT_RATIO);
			mItemDetail.setAlpha(SHRINK_TEXT_ALPHA);
		} // end onNonCenterPosition()

		private void setListItem(Game newGame, int itemIndex) {
			mItemHeading.setText(RefWatchUtil.timeMillisToDefaultShortDateTime(newGame.getStartTimeMillis()));
			mItemDetail.setText(newGame.getLocation());
		} // end setListItem()

		private int getListItem() {
			return 0;
		} // end getListItem()
	} // end ListItem

	// The central game list adapter--used by all of the game lists, not the current game info list
	private class GamesListAdapter extends WearableListView.Adapter {
		protected final String mCurrentValue;
		protected final ArrayList<Game> mGamesList;

		public GamesListAdapter(ArrayList<Game> gamesList, String currentMenuValue)
		{
			// The caller's list is kept, not copied. The click handlers in showPastGames and
			// showFutureGames look up the same list by adapter position, so the two stay in step.
			mGamesList = gamesList;
			mCurrentValue = currentMenuValue;
		} // end parameterized GamesListAdapter constructor

		@Override
		public ListItemViewHolder onCreateViewHolder(ViewGroup parent,
													int viewType) {
			return new ListItemViewHolder(new ListItem(parent.getContext()));
		} // end onCreateViewHolder()

		@Override
		public void onBindViewHolder(WearableListView.ViewHolder holder,
									final int position) {
			ListItemViewHolder itemHolder = (ListItemViewHolder) holder;
			Game currentGame = mGamesList.get(position);
			itemHolder.mListItem.setListItem(currentGame, position);

			// Provide spacing between elements
			RecyclerView.LayoutParams layoutParams =
					new RecyclerView.LayoutParams(
							ViewGroup.LayoutParams.MATCH_PARENT,
							ViewGroup.LayoutParams.WRAP_CONTENT);

			int margin = (int) getResources().
					getDimension(R.dimen.menu_item_margin);
			// First item is given extra top margin.
			if (position == 0) {
				// A one-item list gets only the top margin, since position 0 is tested first.
				layoutParams.setMargins(0, margin, 0, 0);
			} else if (position == getItemCount() - 1) {
			// Last item is given extra bottom margin.
				layoutParams.setMargins(0, 0, 0, margin);
			} else {
				// All other items need no margin.
				layoutParams.setMargins(0, 0, 0, 0);
			}
			// Add margins to itemView's LayoutParams.
			holder.itemView.setLayoutParams(layoutParams);
		} // end onBindViewHolder()

		@Override
		public int getItemCount() {
			return mGamesList.size();
		} // end getItemCount()
	} // end GamesListAdapter class extending Wearable ListViewHolder Adapter


	private static class MenuItemViewHolder extends
	WearableListView.ViewHolder {
		private final MenuItem mMenuItem;

		public MenuItemViewHolder(MenuItem itemView) {
			super(itemView);
			mMenuItem = itemView;
		} // end MenuItemViewHolder constructor
	} // end static MenuItemViewHolder


	// Menu list item with a circle that shrinks and fades when away from the center
	private class MenuItem extends LinearLayout
	implements WearableListView.OnCenterProximityListener {

		private final TextView mLabel;
		private final CircledImageView mMenuItemView;
		// Stores the index of the MenuItem in the mMenuItems array
		private int mMenuItemIndex;

		private String mMenuItem;
		private final float mExpandCircleRadius;
		private final float mShrinkCircleRadius;

		private final ObjectAnimator mShrinkCircleAnimator;
		private final ObjectAnimator mExpandCircleAnimator;
		private final ObjectAnimator mShrinkLabelAnimator;
		private final ObjectAnimator mExpandLabelAnimator;
		private final AnimatorSet mShrinkAnimator;
		private final AnimatorSet mExpandAnimator;

		private static final float SHRINK_CIRCLE_RATIO = 0.75f;
		private static final float SHRINK_LABEL_ALPHA = 0.5f;
		private static final float EXPAND_LABEL_ALPHA = 1.0f;
		private static final int ANIMATION_DURATION_MS = 150;

		/**
		 * Inflates the layout stored by the latest MenuListAdapter constructor and finds the
		 * circle by the stored view ID. That layout must hold R.id.label and a CircledImageView
		 * with that ID.
		 */
		public MenuItem(Context context) {
			super(context);
			inflate(context, mPickerItemLayoutID, this);
			mLabel = ((TextView) findViewById(R.id.label));
			mMenuItemView =
					((CircledImageView) findViewById(mPickerItemResourceID));
			// Retrieve the (expand) circle radius from the CircledImageView.
			mExpandCircleRadius = mMenuItemView.getCircleRadius();
			mShrinkCircleRadius = mExpandCircleRadius * SHRINK_CIRCLE_RATIO;
			mShrinkCircleAnimator =
					ObjectAnimator.ofFloat(mMenuItemView,
							"circleRadius",
							mExpandCircleRadius,
							mShrinkCircleRadius);
			mShrinkLabelAnimator =
					ObjectAnimator.ofFloat(mLabel,
							"alpha",
							EXPAND_LABEL_ALPHA,
							SHRINK_LABEL_ALPHA);
			mShrinkAnimator = new AnimatorSet().setDuration(ANIMATION_DURATION_MS);
			mShrinkAnimator.playTogether(mShrinkCircleAnimator, mShrinkLabelAnimator);

			mExpandCircleAnimator =
					ObjectAnimator.ofFloat(mMenuItemView,
							"circleRadius",
							mShrinkCircleRadius,
							mExpandCircleRadius);
			mExpandLabelAnimator =
					ObjectAnimator.ofFloat(mLabel,
							"alpha",
							SHRINK_LABEL_ALPHA,
							EXPAND_LABEL_ALPHA);
			mExpandAnimator = new AnimatorSet().setDuration(ANIMATION_DURATION_MS);
			mExpandAnimator.playTogether(mExpandCircleAnimator, mExpandLabelAnimator);
		} // end MenuItem constructor

		@Override
		public void onCenterPosition(boolean animate) {
			// The animation starts from the current radius and alpha, so reversing part way
			// through does not jump. An expand that is already running is not restarted.
			if (animate) {
				mShrinkAnimator.cancel();
				if (!mExpandAnimator.isRunning()) {
					mExpandCircleAnimator.setFloatValues
							(mMenuItemView.getCircleRadius(), mExpandCircleRadius);
					mExpandLabelAnimator.setFloatValues
							(mLabel.getAlpha(), EXPAND_LABEL_ALPHA);
					mExpandAnimator.start();
				}
			} else {
				// Without animation, the final size and alpha are set directly once any expand in
				// progress has stopped.
				mExpandAnimator.cancel();
				mMenuItemView.setCircleRadius(mExpandCircleRadius);
				mLabel.setAlpha(EXPAND_LABEL_ALPHA);
			}
		} // end onCenterPosition()

		@Override
		public void onNonCenterPosition(boolean animate) {
			if (animate) {
				mExpandAnimator.cancel();
				if (!mShrinkAnimator.isRunning()) {
					mShrinkCircleAnimator.setFloatValues
							(mMenuItemView.getCircleRadius(), mShrinkCircleRadius);
					mShrinkLabelAnimator.setFloatValues
							(mLabel.getAlpha(), SHRINK_LABEL_ALPHA);
					mShrinkAnimator.start();
				}

			} else {
				mShrinkAnimator.cancel();
				mMenuItemView.setCircleRadius(mShrinkCircleRadius);
				mLabel.setAlpha(SHRINK_LABEL_ALPHA);
			}

		} // end onNonCenterPosition()

		// Sets the text in the list
		private void setMenuItem(String item, int itemIndex) {
			mLabel.setText(item);
			mMenuItem = item;
			// The index is the position in the adapter's array; the power mode and recording menus
			// store it or key settings by it.
			mMenuItemIndex = itemIndex;
		} // end setMenuItem()

		// Returns the text in the list
		private String getMenuItem() {
			return mMenuItem;
		} // end getMenuItem()

		// Returns the index of the selected item in the array
		private int getMenuItemIndex() {
			return mMenuItemIndex;
		} // end getMenuItemIndex()
	} // end class MenuItem

	// Central menu adapter, used by all menus, but an individual adapter handles each item
	private class MenuListAdapter extends WearableListView.Adapter {
		protected final String mCurrentValue;
		protected final String[] mMenuItems;

		public MenuListAdapter(String[] menuItems, String currentMenuValue,
				@LayoutRes final int pickerLayoutId, @LayoutRes final int itemLayoutId, @IdRes final int itemResourceId)
		{
			mMenuItems = menuItems;
			mCurrentValue = currentMenuValue;
			// This changes activity state, not adapter state. MenuItem reads these two fields when
			// it inflates, so building a second adapter also changes the layout used by the first
			// adapter's future items.
			mPickerItemLayoutID = itemLayoutId;
			mPickerItemResourceID = itemResourceId;
		} // end parameterized MenuListAdapter constructor

		@Override
		public MenuItemViewHolder onCreateViewHolder(ViewGroup parent,
				int viewType) {
			return new MenuItemViewHolder(new MenuItem(parent.getContext()));
		} // end onCreateViewHolder()

		@Override
		public void onBindViewHolder(WearableListView.ViewHolder holder,
									final int position) {
			MenuItemViewHolder itemHolder = (MenuItemViewHolder) holder;
			String item = mMenuItems[position];
			itemHolder.mMenuItem.setMenuItem(item, position);

			// Provide spacing between elements
			RecyclerView.LayoutParams layoutParams =
					new RecyclerView.LayoutParams(
							ViewGroup.LayoutParams.MATCH_PARENT,
							ViewGroup.LayoutParams.WRAP_CONTENT);

			int margin = (int) getResources().
					getDimension(R.dimen.menu_item_margin);
			// First item is given extra top margin.
			if (position == 0) {
				// A one-item menu gets only the top margin, since position 0 is tested first.
				layoutParams.setMargins(0, margin, 0, 0);
			} else if (position == mMenuItems.length - 1) {
			// Last item is given extra bottom margin.
				layoutParams.setMargins(0, 0, 0, margin);
			} else {
				// All other items need no margin.
				layoutParams.setMargins(0, 0, 0, 0);
			}
			// Add margins to itemView's LayoutParams.
			holder.itemView.setLayoutParams(layoutParams);

			// Views are recycled, so every bind either fills or clears the circle. Subclasses call
			// this first and may fill again afterwards.
			if ( itemHolder.mMenuItem.getMenuItem().equals(mCurrentValue) )
			{
				setCurrentMenuItemFill(holder);
			}
			else {
				setCurrentMenuItemClear(holder);
			}
		} // end onBindViewHolder()

		@Override
		public int getItemCount() {
			return mMenuItems.length;
		} // end getItemCount()
	} // end menu adapter class extending Wearable ListViewHolder Adapter


    private class PowerModeListFromIndexAdapter extends MenuListAdapter {

		public PowerModeListFromIndexAdapter(String[] menuItems,
				@LayoutRes final int pickerLayoutId, @LayoutRes final int itemLayoutId, @IdRes final int itemResourceId)
		{
			// An empty current value makes the base bind clear every item; the matching item is
			// then filled by ordinal.
			super(menuItems, "", pickerLayoutId, itemLayoutId, itemResourceId);
		}

		@Override
		public void onBindViewHolder(WearableListView.ViewHolder holder,
				final int position)
		{
			super.onBindViewHolder(holder, position);
			if (position == mRefWatchSettings.getPowerMode().ordinal())
			{
				setCurrentMenuItemFill(holder);
			}

		}
	}

	private class PreferencesListAdapter extends MenuListAdapter {

		public PreferencesListAdapter(String[] menuItems,
				@LayoutRes final int pickerLayoutId, @LayoutRes final int itemLayoutId, @IdRes final int itemResourceId)
		{
			super(menuItems, "", pickerLayoutId, itemLayoutId, itemResourceId);
		}

		@Override
		public void onBindViewHolder(WearableListView.ViewHolder holder,
				final int position)
		{
			super.onBindViewHolder(holder, position);
			String itemString = mMenuItems[position];
			if (itemString.equalsIgnoreCase(getString(R.string.count_up_down))) {
				// Reset the image if we're changing items
				if (mRefWatchSettings.getCountUpOrDown() > 0) {
					// The count item shows an arrow for the direction instead of a fill.
					setCurrentMenuItemImage(holder, R.drawable.ic_arrow_upward_white_36dp);
				}
				else {
					setCurrentMenuItemImage(holder, R.drawable.ic_arrow_downward_white_36dp);
				}
			}
			else if (itemString.equalsIgnoreCase(getString(R.string.include_added_time))) {
				if (mRefWatchSettings.getIncludeAddedTime() > 0) {
					setCurrentMenuItemFill(holder);
				}
			}
			else if (itemString.equalsIgnoreCase(getString(R.string.warn_before_regulation))) {
				if (mRefWatchSettings.getWarnBeforeRegulationSecs() > 0) {
					setCurrentMenuItemFill(holder);
				}
			}
			else if(itemString.equalsIgnoreCase(getString(R.string.watch_hints))) {
				if(mRefWatchSettings.getWatchHints() == 1)
				{
					setCurrentMenuItemFill(holder);
				}
			}
			
		}
	}
	
	private class ExtraTimeAdapter extends MenuListAdapter {

		public ExtraTimeAdapter(String[] menuItems, String currentValue,
				@LayoutRes final int pickerLayoutId, @LayoutRes final int itemLayoutId, @IdRes final int itemResourceId)
		{
			super(menuItems, currentValue, pickerLayoutId, itemLayoutId, itemResourceId);

		}

		@Override
		public void onBindViewHolder(WearableListView.ViewHolder holder,
				final int position)
		{
			super.onBindViewHolder(holder, position);
			String itemString = mMenuItems[position];
			// The toggle item is filled from the setting, and a numeric item is filled when it
			// equals the current length in minutes.
			if (itemString.equalsIgnoreCase(getString(R.string.play_extra_time))) {
				if (mRefWatchSettings.getPlayExtraTime() > 0) {
					setCurrentMenuItemFill(holder);
				}
			}
			else if (itemString.equals(mCurrentValue))
			{
				setCurrentMenuItemFill(holder);
			}

		}
	}


	private class BackgroundListAdapter extends MenuListAdapter {

		public BackgroundListAdapter(String[] menuItems,
				@LayoutRes final int pickerLayoutId, @LayoutRes final int itemLayoutId, @IdRes final int itemResourceId)
		{
			super(menuItems, "", pickerLayoutId, itemLayoutId, itemResourceId);
		}

		@Override
		public void onBindViewHolder(WearableListView.ViewHolder holder,
				final int position)
		{
			super.onBindViewHolder(holder, position);

			String itemString = mMenuItems[position];

			int colorValue;

			// Every item other than the paused entry is shown with the expired colour.
			if (itemString.equals(getResources().getString(R.string.background_paused))) {
				colorValue = mRefWatchSettings.getBackgroundPausedColor();
			}
			else {
				colorValue = mRefWatchSettings.getBackgroundExpiredColor();
			}
			setCurrentMenuItemFill(holder, colorValue);
		}
	}

	private class TeamListAdapter extends MenuListAdapter {

		public TeamListAdapter(String[] menuItems,
				@LayoutRes final int pickerLayoutId, @LayoutRes final int itemLayoutId, @IdRes final int itemResourceId)
		{
			super(menuItems, "", pickerLayoutId, itemLayoutId, itemResourceId);
		}

		@Override
		public void onBindViewHolder(WearableListView.ViewHolder holder,
				final int position)
		{
			super.onBindViewHolder(holder, position);

			String itemString = mMenuItems[position];

			// Clears the circle first, then fills home and away with their saved colours; other
			// items stay clear.
			setCurrentMenuItemClear(holder);
			if (itemString.equals(getResources().getString(R.string.home))) {
				setCurrentMenuItemFill(holder, mRefWatchSettings.getHomeTeamColor());
			}
			else if (itemString.equals(getResources().getString(R.string.away))) {
				setCurrentMenuItemFill(holder, mRefWatchSettings.getAwayTeamColor());
			}
		}
	}

	private class ColorListAdapter extends MenuListAdapter {

		public ColorListAdapter(String[] menuItems,
				@LayoutRes final int pickerLayoutId, @LayoutRes final int itemLayoutId, @IdRes final int itemResourceId)
		{
			super(menuItems, "", pickerLayoutId, itemLayoutId, itemResourceId);
		}

		@Override
		public void onBindViewHolder(WearableListView.ViewHolder holder,
				final int position)
		{
			super.onBindViewHolder(holder, position);
			
			String itemString = mMenuItems[position];
			
			// Each swatch is filled with the colour its own label names, lowercased as in onClick.
			setCurrentMenuItemFill(holder, RefWatchUtil.sGetColorForName(itemString.toLowerCase()) );

		}
	}

	private class FitnessActivityListAdapter extends MenuListAdapter {

		public FitnessActivityListAdapter(String[] menuItems,
				@LayoutRes final int pickerLayoutId, @LayoutRes final int itemLayoutId, @IdRes final int itemResourceId)
		{
			super(menuItems, "", pickerLayoutId, itemLayoutId, itemResourceId);
		}

		@Override
		public void onBindViewHolder(WearableListView.ViewHolder holder,
				final int position)
		{
			super.onBindViewHolder(holder, position);

			// The row position is the same index used to build the KEY_RECORD key in onClick.
			if(mRefWatchSettings.isFitnessMenuItemSet(position) )
			{
				setCurrentMenuItemFill(holder);
			}

		}
	}

	private void setCurrentMenuItemFill(WearableListView.ViewHolder holder) {
		setCurrentMenuItemFill(holder, getResources().getColor(R.color.color_item_selected_fill));
	}

	private void setCurrentMenuItemClear(WearableListView.ViewHolder holder) {
		setCurrentMenuItemFill(holder, getResources().getColor(R.color.color_item_unselected_fill));
	}

	/**
	 * color is a colour value, not a resource ID; the overloads above resolve the resources
	 * first.
	 */
	private void setCurrentMenuItemFill(WearableListView.ViewHolder holder, final int color) {
		((MenuItemViewHolder)holder).mMenuItem.mMenuItemView.setCircleColor(color);
	}

	private void setCurrentMenuItemImage(WearableListView.ViewHolder holder, @DrawableRes final int imageID)
	{
		((MenuItemViewHolder)holder).mMenuItem.mMenuItemView.setImageResource(imageID);
	}

	// Used in Picker subclasses to disable or enable items and their labels in the picker
	private void setCurrentMenuItemVisibility(WearableListView.ViewHolder holder, int visibility) {
		((MenuItemViewHolder)holder).mMenuItem.mMenuItemView.setVisibility(visibility);
		((MenuItemViewHolder)holder).mMenuItem.mLabel.setVisibility(visibility);
	}

	// SETTINGS MENU
	private void showSettingsMenu()
	{
		mCurrentMenu = getResources().getString(R.string.settings_header);

		// Each menu replaces the whole view tree, so the header and picker are looked up again
		// every time and mHeader always points into the current layout.
		setContentView(R.layout.activity_refwatch_config);

		mHeader = (TextView) findViewById(R.id.settings_header);

		WearableListView picker = setCommonMenuLayout(R.id.settings_picker);
		String[] settings = getResources().getStringArray(R.array.settings_array);

		// Make sure to set all pickers to the same layouts
		picker.setAdapter(new MenuListAdapter(settings, "",
				R.layout.activity_refwatch_config, R.layout.settings_menu_picker_item,
				R.id.settings_item));

	} // end showSettingsMenu()


	// PERIOD LENGTH MENU
	private void showPeriodLengthMenu(String caption)
	{
		mCurrentMenu = caption;

		setContentView(R.layout.period_length_picker);

		mHeader = (TextView) findViewById(R.id.period_length_header);

		WearableListView picker = setCommonMenuLayout(R.id.period_length_picker);
		// The highlight compares against the stored seconds converted back to whole minutes, so
		// 2700 shows "45".
		String[] periods = getResources().getStringArray(R.array.period_length_array);

		// Make sure to set all pickers to the same layouts
		picker.setAdapter(new MenuListAdapter(periods,
				(String.valueOf((int) TimeUnit.SECONDS.toMinutes(mRefWatchSettings.getRegulationPeriodLengthSecs())) ),
				R.layout.period_length_picker, R.layout.period_length_picker_item,
				R.id.period_length_item));

	} // end showPeriodLengthMenu(String)

	// EXTRA TIME MENU
	private void showExtraTimeMenu(String caption)
	{
		mCurrentMenu = caption;

		setContentView(R.layout.extra_time_picker);

		mHeader = (TextView) findViewById(R.id.extra_time_header);

		WearableListView picker = setCommonMenuLayout(R.id.extra_time_picker);
		String[] periods = getResources().getStringArray(R.array.extra_time_array);

		// Make sure to set all pickers to the same layouts
		picker.setAdapter(new ExtraTimeAdapter(periods,
				String.valueOf(mRefWatchSettings.getExtraTimeLengthMins()),
				R.layout.extra_time_picker, R.layout.extra_time_picker_item,
				R.id.extra_time_item));

	} // end showExtraTimeMenu(String)

	// NUMBER OF PERIODS MENU
	private void showNumberOfPeriodsMenu(String caption)
	{
		mCurrentMenu = caption;

		setContentView(R.layout.number_of_periods_picker);

		mHeader = (TextView) findViewById(R.id.number_of_periods_header);

		WearableListView picker = setCommonMenuLayout(R.id.number_of_periods_picker);
		String[] periods = getResources().getStringArray(R.array.number_of_periods_array);

		// Make sure to set all pickers to the same layouts
		picker.setAdapter(new MenuListAdapter(periods,
				Integer.toString(mRefWatchSettings.getNumberOfPeriods()),
				R.layout.number_of_periods_picker, R.layout.number_of_periods_picker_item,
				R.id.number_of_periods_item));

	} // end showNumberOfPeriodsMenu(String)

	// INTERVAL LENGTH MENU
	private void showIntervalLengthMenu(String caption)
	{
		mCurrentMenu = caption;

		setContentView(R.layout.interval_length_picker);

		mHeader = (TextView) findViewById(R.id.interval_length_header);

		WearableListView picker = setCommonMenuLayout(R.id.interval_length_picker);
		String[] periods = getResources().getStringArray(R.array.interval_length_array);

		// Make sure to set all pickers to the same layouts
		picker.setAdapter(new MenuListAdapter(periods,
				Integer.toString(mRefWatchSettings.getIntervalLength()),
				R.layout.interval_length_picker, R.layout.interval_length_picker_item,
				R.id.interval_length_picker_item));

	} // end showIntervalLengthMenu(String)

	// TIMEOUTS MENU
	private void showTimeoutsMenu(String caption)
	{
		mCurrentMenu = caption;

		setContentView(R.layout.timeouts_picker);

		mHeader = (TextView) findViewById(R.id.timeouts_header);

		WearableListView picker = setCommonMenuLayout(R.id.timeouts_picker);
		String[] timeouts = getResources().getStringArray(R.array.timeouts_array);

		// Make sure to set all pickers to the same layouts
		picker.setAdapter(new MenuListAdapter(timeouts, mRefWatchSettings.getTimerStyle(),
				R.layout.timeouts_picker, R.layout.timeouts_picker_item,
				R.id.timeouts_picker_item));

	} // end showTimeoutsMenu(String)

	// PREFERENCES MENU
	private void showPreferencesMenu(String caption)
	{
		mCurrentMenu = caption;

		setContentView(R.layout.preferences_picker);

		mHeader = (TextView) findViewById(R.id.preferences_header);

		// Counting up uses the full preferences array, and counting down uses the array without
		// the include-added-time item.
		WearableListView picker = setCommonMenuLayout(R.id.preferences_picker);

		// Choose the array with or without the include-added-time item
		String[] preferences = getResources()
				.getStringArray(
						(mRefWatchSettings.getCountUpOrDown() > 0) ?
								R.array.preferences_array : R.array.preferences_without_include_added_array);

		// Make sure to set all pickers to the same layouts
		picker.setAdapter(new PreferencesListAdapter(preferences,
				R.layout.preferences_picker, R.layout.preferences_picker_item,
				R.id.preferences_picker_item));

	} // end showPreferencesMenu(String)

	// TEAMS MENU
	private void showTeamsMenu(String caption)
	{
		mCurrentMenu = caption;

		setContentView(R.layout.team_picker);

		mHeader = (TextView) findViewById(R.id.team_header);

		WearableListView picker = setCommonMenuLayout(R.id.team_picker);
		String[] teams = getResources().getStringArray(R.array.teams_array);

		// Make sure to set all pickers to the same layouts
		picker.setAdapter(new TeamListAdapter(teams,
				R.layout.team_picker, R.layout.team_picker_item,
				R.id.team_picker_item));

	} // end showTeamsMenu(String)


	// TEAM COLORS MENU
	private void showTeamColorsMenu(String caption)
	{
		mCurrentMenu = caption;

		setContentView(R.layout.color_picker);

		mHeader = (TextView) findViewById(R.id.color_header);
		mHeader.setText(caption);

		WearableListView picker = setCommonMenuLayout(R.id.color_picker);
		String[] colors = getResources().getStringArray(R.array.color_array);

		// Make sure to set all pickers to the same layouts
		picker.setAdapter(new ColorListAdapter(colors,
				R.layout.color_picker, R.layout.color_picker_item,
				R.id.color_picker_item));

	} // end showTeamColorsMenu(String)


	// POWER MODE MENU
	private void showPowerModeMenu(String caption)
	{
		mCurrentMenu = caption;

		setContentView(R.layout.power_mode_picker);

		mHeader = (TextView) findViewById(R.id.power_mode_header);

		WearableListView picker = setCommonMenuLayout(R.id.power_mode_picker);
		String[] powerModes = getResources().getStringArray(R.array.power_save_mode_array);

		// Make sure to set all pickers to the same layouts (with indexed dual arrays)
		picker.setAdapter(new PowerModeListFromIndexAdapter(powerModes,
				R.layout.power_mode_picker, R.layout.power_mode_picker_item,
				R.id.power_mode_picker_item));

	} // end showPowerModeMenu(String)


	// WATCH BACKGROUND MENU
	private void showWatchBackgroundsMenu(String caption)
	{
		mCurrentMenu = caption;

		setContentView(R.layout.watch_backgrounds_picker);

		mHeader = (TextView) findViewById(R.id.backgrounds_header);

		WearableListView picker = setCommonMenuLayout(R.id.backgrounds_picker);
		String[] backgrounds = getResources().getStringArray(R.array.backgrounds_array);

		// Make sure to set all pickers to the same layouts (with indexed dual arrays)
		picker.setAdapter(new BackgroundListAdapter(backgrounds,
				R.layout.watch_backgrounds_picker, R.layout.color_picker_item,
				R.id.color_picker_item));

	} // end showWatchBackgroundsMenu(String)

	// WATCH COLORS MENU
	private void showWatchColorsMenu(String caption)
	{
		mCurrentMenu = caption;

		setContentView(R.layout.color_picker);

		mHeader = (TextView) findViewById(R.id.color_header);
		mHeader.setText(caption);

		WearableListView picker = setCommonMenuLayout(R.id.color_picker);
		String[] colors = getResources().getStringArray(R.array.color_array);

		// Make sure to set all pickers to the same layouts (with indexed dual arrays)
		picker.setAdapter(new ColorListAdapter(colors,
				R.layout.color_picker, R.layout.color_picker_item,
				R.id.color_picker_item));

	} // end showWatchColorsMenu(String)

    // GAMES menu
    public void showGamesMenu(View view) {
        showGamesMenu(getResources().getString(R.string.games));
    } // end showGamesMenu(View)

    private void showGamesMenu(String caption)
    {
        mCurrentMenu = caption;

        setContentView(R.layout.team_picker);

        mHeader = (TextView) findViewById(R.id.team_header);
        mHeader.setText(caption);

        WearableListView picker = setCommonMenuLayout(R.id.team_picker);
        String[] gameLists = getResources().getStringArray(R.array.games_array);

        // Set the adapter to the correct items
        picker.setAdapter(new MenuListAdapter(gameLists,
                "", R.layout.team_picker, R.layout.team_picker_item,
                R.id.team_picker_item));

    } // end showGamesMenu(String)

	// GAMES menu
	private void showFutureGames(String caption)
    {
        mCurrentMenu = caption;

		setContentView(R.layout.games_list);

		mHeader = (TextView) findViewById(R.id.games_header);
		mHeader.setText(caption);

		// setCommonMenuLayout makes the activity the click listener. The handler set just below
		// replaces it, so it must come after this call.
		WearableListView picker = setCommonMenuLayout(R.id.games_list);

		// Set the click listener to show the details of the selected Game
		picker.setClickListener(new WearableListView.ClickListener() {
			@Override
			public void onClick(WearableListView.ViewHolder viewHolder) {
                ListItemViewHolder holder = ((ListItemViewHolder) viewHolder);
                int itemIndex = holder.getAdapterPosition();

                // The adapter position indexes mFutureGames, the same list the adapter shows.
                Game selectedGame = mFutureGames.get(itemIndex);

                if (null != selectedGame) {
                    // Show details here
                    showGameDetail(selectedGame);
                }

			} // end onClick(viewHolder)

			@Override
			public void onTopEmptyRegionClick() {
				// Return to the game list menu
				showGamesMenu(getResources().getString(R.string.games));
			} // end onTopEmptyRegionClick()
		});

		// Past and future are split again against the current time each time the list opens.
		Game.updatePastAndFutureGames(mGames, System.currentTimeMillis(), mPastGames, mFutureGames);

		mGamesListAdapter = new GamesListAdapter(mFutureGames, "");
		picker.setAdapter(mGamesListAdapter);

	} // end showFutureGames(String)


    // showPastGames(String) equivalent
    private void showPastGames(String caption)
    {
        mCurrentMenu = caption;

        setContentView(R.layout.games_list);

        mHeader = (TextView) findViewById(R.id.games_header);
        mHeader.setText(caption);

        WearableListView picker = setCommonMenuLayout(R.id.games_list);

        // Set the click listener to show the details of the selected Game
        picker.setClickListener(new WearableListView.ClickListener() {
            @Override
            public void onClick(WearableListView.ViewHolder viewHolder) {
                ListItemViewHolder holder = ((ListItemViewHolder) viewHolder);
                int itemIndex = holder.getAdapterPosition();

                // The adapter position indexes mPastGames, the same list the adapter shows.
                Game selectedGame = mPastGames.get(itemIndex);

                if (null != selectedGame) {
                    // Show details here
                    showGameDetail(selectedGame);
                }

            } // end onClick(viewHolder)

            @Override
            public void onTopEmptyRegionClick() {
                // Return to the game list menu
                showGamesMenu(getResources().getString(R.string.games));
            } // end onTopEmptyRegionClick()
        });

        Game.updatePastAndFutureGames(mGames, System.currentTimeMillis(), mPastGames, mFutureGames);

        mGamesListAdapter = new GamesListAdapter(mPastGames, "");
        picker.setAdapter(mGamesListAdapter);

    } // end showPastGames(String)

	
	// GAMES menu
	public void showGameDetail(String gameId) {

		Game game = Game.findGameFromGameId(mGames, gameId);

		// May be called off the UI thread, so do the UI work on the UI thread
		final Game finalGame = game;
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// A game ID with no match returns to the games menu.
				if (null == finalGame) {
					showGamesMenu(getResources().getString(R.string.games));
				} else {
					showGameDetail(finalGame);
				} // end else we have a game
			}
		});
	} // end showGameDetail(String gameId)


	// GAMES menu
	private void showGameDetail(Game game) {

		setContentView(R.layout.game_detail);

		TextView gameTimesTextView = (TextView) findViewById(R.id.game_times);
		TextView gameResultsTextView = (TextView) findViewById(R.id.game_result);
		TextView gameLocationTextView = (TextView) findViewById(R.id.game_location);
		TextView gameTitleTextView = (TextView) findViewById(R.id.game_title);
		TextView gameDetails = (TextView) findViewById(R.id.game_description);
		TextView eventsTextView = (TextView) findViewById(R.id.game_events);

		int homeTeamScore = game.getHomeTeamScore();
		int awayTeamScore = game.getAwayTeamScore();

		gameTimesTextView.setText(RefWatchUtil.timeMillisToDefaultShortDateTime(game.getStartTimeMillis()));

		gameLocationTextView.setText(game.getLocation());

		// A negative score means none was recorded. Both negative hides the line, and one negative
		// shows " -"; for example, 2 and -1 give "Home: 2\tAway:  -".
		if ((homeTeamScore < 0) && (awayTeamScore < 0)) {
			gameResultsTextView.setVisibility(View.GONE);
		}
		else {
			gameResultsTextView.setVisibility(View.VISIBLE);
			gameResultsTextView.setText(String.format("Home: %s\tAway: %s",
					((homeTeamScore >= 0) ? String.valueOf(homeTeamScore) : " -"), ((awayTeamScore >= 0) ? String.valueOf(awayTeamScore) : " -") ));
		}

		if (game.getTitle().isEmpty()) {
			gameTitleTextView.setVisibility(View.GONE);
		}
		else {
			gameTitleTextView.setText(game.getTitle());
		}

		if (game.getDescription().isEmpty()) {
			gameDetails.setVisibility(View.GONE);
		}
		else {
			gameDetails.setText(game.getDescription());
		}

		// One line per event: clock time, game time, type and description.
		if (game.getEvents() != null) {
			StringBuilder sb = new StringBuilder(200);
			for (Event event : game.getEvents()) {
				sb.append(String.format("%s %s %s %s\n",
						RefWatchUtil.timeMillisToDefaultShortTime(event.getEventTime()),
						RefWatchUtil.gameTimeToString(event.getGameTimeSec()),
						event.getEventType().getDescription(this.getResources()),
						event.getDescription()));
			} // end foreach event

			eventsTextView.setText(sb.toString());
		}

	} // end showGameDetail(Game)

	// ABOUT MENU
	private void showAboutMenu(String caption) {
		// mConnectionStatus is read once when this screen opens; later connection callbacks do not
		// refresh it.
		mCurrentMenu = caption;

		setContentView(R.layout.about);

		mHeader = (TextView) findViewById(R.id.about_header);
		mHeader.setText(caption);

		// On this screen the header is the way back to Settings.
		mHeader.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showSettingsMenu();
			}
		});

		((TextView) findViewById(R.id.name_version_built)).setText(
				String.format("%s %s\n(Built %s)", this.getString(R.string.app_name),
						"4.7.11d",
						RefWatchUtil.timeMillisToDefaultShortDateTime(1550877675922L)
                )
        );

        ((TextView) findViewById(R.id.email_contact)).setText(
                String.format("%s", this.getString(R.string.email_contact))
        );

        ((TextView) findViewById(R.id.data_connection_status)).setText(mConnectionStatus);

	} // end showAboutMenu(String)

	/**
	 * Builds the in-game screen: team selectors, card, goal, foul and kickoff buttons, and the
	 * reason and number tables. The listeners capture timerStatus, currentPeriod and
	 * gameTimeSeconds, so events from these buttons carry the values from when the screen opened.
	 */
	private void showGoalsAndCards( RefWatchSettings.Team homeOrAway,
                                    String timerStatus,
                                    int currentPeriod,
                                    int gameTimeSeconds) {

		// A fixed tag rather than a resource header. onRequestPermissionsResult only needs it to
		// be non-empty.
		mCurrentMenu = "GoalsAndCards";

		setContentView(R.layout.goals_and_cards);
		
		String home = getString(R.string.home);
		String away = getString(R.string.away);
        final String homeColorString = RefWatchUtil.sGetNameForColor(mHomeColor);
        final String awayColorString = RefWatchUtil.sGetNameForColor(mAwayColor);
		
		// Refs can select actions to take while goals are scored, but not when not started
		final TextView homeScore = (TextView) findViewById(R.id.home_score);
		final TextView awayScore = (TextView) findViewById(R.id.away_score);
		final LinearLayout arrows = (LinearLayout) findViewById(R.id.arrows);
		final ImageView summaryIcon = (ImageView) findViewById(R.id.show_summary);
		final ImageView addFoul = (ImageView) findViewById(R.id.add_foul);
		final ImageView yellowCard = (ImageView) findViewById(R.id.yellow_card);
		final ImageView redCard = (ImageView) findViewById(R.id.red_card);
		final ImageView addGoal = (ImageView) findViewById(R.id.add_goal);
		final ImageView kickoff = (ImageView) findViewById(R.id.kickoff);
		final TableLayout ycReasons = (TableLayout) findViewById(R.id.yc_reasons);
		final TableLayout rcReasons = (TableLayout) findViewById(R.id.rc_reasons);
		final TableLayout playerNumberTable = (TableLayout) findViewById(R.id.player_number_table);
		final TableLayout kickoffDirections = (TableLayout) findViewById(R.id.kickoff_directions);

		final TableLayout rcMoreReasons = (TableLayout) findViewById(R.id.rc_more_reasons);

		// Set the click handlers for TEAM select
		homeScore.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				homeScore.setTypeface(Typeface.DEFAULT_BOLD);
				homeScore.setAlpha(1f);
				awayScore.setTypeface(Typeface.DEFAULT);
				awayScore.setAlpha(0.5f);

                // Selecting a team ends any edit of a card or goal
                mIsBeingEdited = false;
                mEditingEvent = null;

                mHomeOrAway = RefWatchSettings.Team.HOME;
                if (mRefWatchSettings.getWatchHints() != 0) {
                    toastAtTop(String.format(getString(R.string.team_is_color), mHomeOrAway.toString(), homeColorString));
                } // end if watch hints are enabled
                // Scores are redrawn before the buttons so the underline and the goal and foul
                // icons follow the new team.
                showScores(timerStatus);
                showContextAwareButtons(timerStatus, currentPeriod);

				hideTables(playerNumberTable, ycReasons, rcReasons, rcMoreReasons);
					
			} // end onClick(v);
		}); // end home touch listener
		
		awayScore.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				awayScore.setTypeface(Typeface.DEFAULT_BOLD);
				awayScore.setAlpha(1f);
				homeScore.setTypeface(Typeface.DEFAULT);
				homeScore.setAlpha(0.5f);

                // Selecting a team ends any edit of a card or goal
                mIsBeingEdited = false;
                mEditingEvent = null;

                mHomeOrAway = RefWatchSettings.Team.AWAY;
                if (mRefWatchSettings.getWatchHints() != 0) {
                    toastAtTop(String.format(getString(R.string.team_is_color), mHomeOrAway.toString(), awayColorString));
                } // end if watch hints are enabled
                showScores(timerStatus);
                showContextAwareButtons(timerStatus, currentPeriod);

				hideTables(playerNumberTable, ycReasons, rcReasons, rcMoreReasons);

			} // end onClick(v);
		}); // end away touch listener


		// Set the click listeners for generic actions
		yellowCard.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				hideAllButtons();
				playerNumberTable.setVisibility(View.GONE);
				rcReasons.setVisibility(View.GONE);
                ycReasons.setVisibility(View.VISIBLE);
                resetCellColors(ycReasons);

                // Set before a reason is picked; the number pad's OK handler sends it as the
                // broadcast action.
                mActionType = "ACTION_YELLOW_CARD";

			}

		});
		
		yellowCard.setOnLongClickListener(new View.OnLongClickListener() {
			
			@Override
			public boolean onLongClick(View v) {
				showGoalsAndCardsList();
				return true;
			}

		});
		
		
		redCard.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				hideAllButtons();
				playerNumberTable.setVisibility(View.GONE);
				rcReasons.setVisibility(View.VISIBLE);
				ycReasons.setVisibility(View.GONE);
                resetCellColors(rcReasons);

                // Set before a reason is picked; the number pad's OK handler sends it as the
                // broadcast action.
                mActionType = "ACTION_RED_CARD";

			}
		});

		redCard.setOnLongClickListener(new View.OnLongClickListener() {
			
			@Override
			public boolean onLongClick(View v) {
				showGoalsAndCardsList();
				return true;
			}

		});
		
		summaryIcon.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showGoalsAndCardsList();
			}
		});

        // Set the click and long-click listeners for foul action
        View.OnClickListener foulListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Any team other than HOME, including none chosen, is counted as away.
                if (mHomeOrAway == RefWatchSettings.Team.HOME) {
                    ++mHomeFouls;
                } else {
                    ++mAwayFouls;
                }
                showScores(timerStatus);
                // Broadcast all the info we need to (everything except PeriodNum)
                Intent intent = new Intent();
                intent.setAction("ACTION_FOUL_ADD");
                intent.putExtra("KEY_TEAM", mHomeOrAway.toString())
                        .putExtra("KEY_HOME_TEAM_FOULS", mHomeFouls)
                        .putExtra("KEY_AWAY_TEAM_FOULS", mAwayFouls);
                intent.putParcelableArrayListExtra("KEY_GAME_EVENTS", mCurrentGameEvents);
                sendBroadcast(intent);
                showContextAwareButtons(timerStatus, currentPeriod);
            }
        };

        addFoul.setOnClickListener(foulListener);

		addFoul.setOnLongClickListener(new View.OnLongClickListener() {
			// Returning true consumes the long press, so the click listener does not also add a
			// foul when the finger lifts. The count is lowered only when it is above zero, so this
			// path never takes it below zero.
			@Override
			public boolean onLongClick(View v) {
				// If the present home/away foul count is 0, there is nothing to subtract
				if ((mHomeOrAway == RefWatchSettings.Team.HOME && mHomeFouls > 0) ||
						(mHomeOrAway == RefWatchSettings.Team.AWAY && mAwayFouls > 0)) {
					// Switch to a (dark) minus image, but then switch
                    // back when the touch event passes
					((ImageView)v).setImageResource(R.drawable.ic_minus_whistle_white_48dp);
					if (mHomeOrAway == RefWatchSettings.Team.HOME) { // subtract HomeFouls
						--mHomeFouls;
					} else { // subtract from AwayFouls
						--mAwayFouls;
					}
					showScores(timerStatus);

					Intent intent = new Intent();
					intent.setAction("ACTION_FOUL_SUBTRACT");
					Event.removeLast(mCurrentGameEvents, currentPeriod, gameTimeSeconds,
                            Event.EventType.GOAL_ADD, mHomeOrAway, "", "", "");
					intent.putExtra("KEY_TEAM", mHomeOrAway.toString())
							.putExtra("KEY_HOME_TEAM_FOULS", mHomeFouls)
							.putExtra("KEY_AWAY_TEAM_FOULS", mAwayFouls);
					intent.putParcelableArrayListExtra("KEY_GAME_EVENTS", mCurrentGameEvents);
					sendBroadcast(intent);
				}
				showContextAwareButtons(timerStatus, currentPeriod);
				return true;
			}
		});

		// Returns false so the click and long-click listeners still get the touch. On release, the
		// minus icon shown during a long press is replaced by the one that matches the new count.
		addFoul.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_UP) {
					showContextAwareAddFoul();
				}
				return false;
			}
		});

		View.OnClickListener goalListener = new View.OnClickListener()
		{
			@Override
			public void onClick(View v) {
				hideAllButtons();
				rcReasons.setVisibility(View.GONE);
				ycReasons.setVisibility(View.GONE);
				if (mHomeOrAway == RefWatchSettings.Team.HOME) {
					++mHomeScore;
				}
				else {
					++mAwayScore;
				}
				showScores(timerStatus);
				Intent intent = new Intent();
				intent.setAction("ACTION_GOAL_ADD");

				// The goal is logged at once without a player number. The number picked later on
				// the pad is attached by Event.addPlayerNumber when OK or Skip is pressed.
				Event.add(mCurrentGameEvents, currentPeriod, gameTimeSeconds,
                        Event.EventType.GOAL_ADD, mHomeOrAway, "", "",
                        String.format("(%s)", (mHomeOrAway == RefWatchSettings.Team.HOME) ?
                                getString(R.string.home) : getString(R.string.away)));

				// Broadcast all the info we need to (everything except PeriodNum)
				intent.putExtra("KEY_TEAM", mHomeOrAway.toString())
						.putExtra("HOME_TEAM_SCORE", mHomeScore)
						.putExtra("AWAY_TEAM_SCORE", mAwayScore);
				intent.putParcelableArrayListExtra("KEY_GAME_EVENTS", mCurrentGameEvents);
				sendBroadcast(intent);

                // Set the goal action and show the player number table
                mActionType = "ACTION_GOAL_ADD";
                mPlayerCode = "";
                mPlayerNumber = "";

                initPlayerNumberView();
            } // end onClick
		};

		addGoal.setOnClickListener(goalListener);

		addGoal.setOnLongClickListener(new View.OnLongClickListener() {
			// Returning true keeps the click listener from adding a goal right after this
			// subtraction. A score of zero is never lowered, so the score stays at zero or above.
			@Override
			public boolean onLongClick(View v) {
				// If the present home/away score is 0, there is nothing to subtract
				if ((mHomeOrAway == RefWatchSettings.Team.HOME && mHomeScore > 0) ||
						(mHomeOrAway == RefWatchSettings.Team.AWAY && mAwayScore > 0) ) {
					// Switch to a (dark) minus image, but then switch back when the touch event passes
					((ImageView)v).setImageResource(R.drawable.ic_minus_plus_circle_white_48dp);
					if (mHomeOrAway == RefWatchSettings.Team.HOME) { // subtract HomeScore
						--mHomeScore;
					} else { // subtract from AwayScore
						--mAwayScore;
					}
					showScores(timerStatus);

					Intent intent = new Intent();
					intent.setAction("ACTION_GOAL_SUBTRACT");

					Event.removeLast(mCurrentGameEvents, currentPeriod, gameTimeSeconds,
							Event.EventType.GOAL_ADD, mHomeOrAway, "", "", "");

					// Broadcast all the info we need to (everything except PeriodNum)
					intent.putExtra("KEY_TEAM", mHomeOrAway.toString())
							.putExtra("HOME_TEAM_SCORE", mHomeScore)
							.putExtra("AWAY_TEAM_SCORE", mAwayScore);
					intent.putParcelableArrayListExtra("KEY_GAME_EVENTS", mCurrentGameEvents);
					sendBroadcast(intent);

                    // The button image is reset when the touch ends
				}
				return true;
			}
		});

        // Returns false so the click and long-click listeners still get the touch. On release, the
        // goal icon is recomputed from the selected team's score.
        addGoal.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    showContextAwareAddGoal();
                }
                return false;
            }
        });

		kickoff.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// The kickoff team is recorded and broadcast now. The direction follows in a
				// second ACTION_KICKOFF broadcast from the direction table's Skip or OK.
				mKickoffTeam = mHomeOrAway;
				showScores(timerStatus);

				Intent intent = new Intent();
				intent.setAction("ACTION_KICKOFF");

				intent.putExtra("KEY_TEAM", mHomeOrAway.toString());

				sendBroadcast(intent);
				hideAllButtons();
                // Directions start empty for each kickoff.
                mKickoffDirection[0] = null;
                mKickoffDirection[1] = null;

                initKickoffDirections();
				
			}
		});

		TextView backText = (TextView) findViewById(R.id.back_to_timer);
		backText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				RefWatchWearableConfigActivity.this.finish();
			} // end onClick()
		}); // end back_to_timer onClickListener

		TextView summaryText = (TextView) findViewById(R.id.show_summary2);
		summaryText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showGoalsAndCardsList();
            }
        });

        // Style the scores based on the set colors
        homeScore.setBackgroundColor(mHomeColor);
        awayScore.setBackgroundColor(mAwayColor);


        // Pick a readable text color for each team color
        boolean lightBackground = RefWatchUtil.luminanceFromColor(mHomeColor) > 0.5;
        // Luminance above 0.5 gets black text; anything else gets white.
        homeScore.setTextColor(lightBackground ? Color.BLACK : Color.WHITE);
        lightBackground = RefWatchUtil.luminanceFromColor(mAwayColor) > 0.5;
        awayScore.setTextColor(lightBackground ? Color.BLACK : Color.WHITE);

		// The starting team is set, then its score view is clicked in code so the same path as a
		// tap runs and lays out the buttons.
		mHomeOrAway = homeOrAway;
		showScores(timerStatus);
		if (mHomeOrAway == RefWatchSettings.Team.HOME)
		{
			homeScore.callOnClick();
		}
		else {
			awayScore.callOnClick();
		}

		// Tables are wired after the starting selection; the hideTables call during that selection
		// only changes visibility.
		setTableCellOnClick(ycReasons);
		setTableCellOnClick(rcReasons);
		setPlayerNumberCellOnClick(playerNumberTable, arrows, timerStatus);
		setRCMoreReasonsOnClick(rcMoreReasons);
		setKickoffDirectionsOnClick(kickoffDirections);

        if(mRefWatchSettings.getWatchHints() != 0) {
            toastAtTop(getString(R.string.swipe_to_return));
        } // end if watch hints are enabled

	} // end showGoalsAndCards()

    // Shows a short toast near the top of the screen
    private void toastAtTop(String message)
    {
        // Raised 20 pixels from the top so it stays on screen above the buttons.
        Toast toast = Toast.makeText(this, message, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.TOP, 0 , 20);
        toast.show();
    }

	/**
	 * Hides the action rows and the event list so a single table can take the screen.
	 */
	private void hideAllButtons()
	{
		LinearLayout control_buttons = (LinearLayout) findViewById(R.id.goal_actions);
		LinearLayout cards = (LinearLayout) findViewById(R.id.cards);
		ScrollView goals_and_cards_list = (ScrollView) findViewById(R.id.goals_and_cards_list);

		control_buttons.setVisibility(View.GONE);
		cards.setVisibility(View.GONE);
		goals_and_cards_list.setVisibility(View.GONE);
	} // end hideAllButtons()
	
	/**
	 * Shows the action rows and chooses which buttons appear for the timer state and for the
	 * Soccer Pro and Futsal Pro checks.
	 */
	private void showContextAwareButtons(String timerStatus, int currentPeriod) {
		LinearLayout control_buttons = (LinearLayout) findViewById(R.id.goal_actions);
		LinearLayout cards = (LinearLayout) findViewById(R.id.cards);
		ImageView summaryIcon = (ImageView) findViewById(R.id.show_summary);
        ImageView addFoul = (ImageView) findViewById(R.id.add_foul);
		ImageView addGoal = (ImageView) findViewById(R.id.add_goal);
		ImageView kickoff = (ImageView) findViewById(R.id.kickoff);
		LinearLayout arrows = (LinearLayout) findViewById(R.id.arrows);
		ScrollView goals_and_cards_list = (ScrollView) findViewById(R.id.goals_and_cards_list);
		LinearLayout kickoff_directions = (LinearLayout) findViewById(R.id.kickoff_directions);

		goals_and_cards_list.setVisibility(View.GONE);
		arrows.setVisibility(View.GONE);
		kickoff_directions.setVisibility(View.GONE);

		cards.setVisibility(View.VISIBLE);
		control_buttons.setVisibility(View.VISIBLE);

		// Before the first period starts, show kickoff instead of add goal
		if (timerStatus.equals(RefWatchFaceService.TimerStatus.NOT_STARTED.toString()) &&
                (currentPeriod == 1) )
		{
			addGoal.setVisibility(View.GONE);
			kickoff.setVisibility(View.VISIBLE);
        }
		else {
			addGoal.setVisibility(View.VISIBLE);
			kickoff.setVisibility(View.GONE);

            // The goal icon is refreshed only when the goal button is shown.
            showContextAwareAddGoal();
		}

        // Summary is always shown on Soccer Pro
        if (RefWatchUtil.isRefWatchSoccerPro()) {
            summaryIcon.setVisibility(View.VISIBLE);
            addFoul.setVisibility(View.GONE);
        }
        else if (RefWatchUtil.isRefWatchFutsalPro()) {
            // Futsal Pro shows the foul button only while play is on, not before the start or
            // during an interval; otherwise the summary icon takes its place. In other variants
            // both views keep the visibility set in the layout.
            if (timerStatus.equals(RefWatchFaceService.TimerStatus.NOT_STARTED.toString()) ||
                    timerStatus.equals(RefWatchFaceService.TimerStatus.INTERVAL.toString())) {
                summaryIcon.setVisibility(View.VISIBLE);
                addFoul.setVisibility(View.GONE);
            }
            else {
                summaryIcon.setVisibility(View.GONE);
                addFoul.setVisibility(View.VISIBLE);

                showContextAwareAddFoul();
            }
        }
	} // end showContextAwareButtons(String)

    // Show a plus when the selected team has no goals, otherwise a plus/minus
    private void showContextAwareAddGoal() {
        ImageView addGoal = (ImageView) findViewById(R.id.add_goal);
        if ((mHomeOrAway == RefWatchSettings.Team.HOME && mHomeScore == 0) ||
                (mHomeOrAway == RefWatchSettings.Team.AWAY && mAwayScore == 0)) {
            addGoal.setImageResource(R.drawable.baseline_add_circle_white_36);
        } else {
            addGoal.setImageResource(R.drawable.plus_minus_circle_white_48);
        }
    }

    // Show a whistle when the selected team has no fouls, otherwise a whistle minus
    private void showContextAwareAddFoul() {
        ImageView addFoul = (ImageView) findViewById(R.id.add_foul);
        if ((mHomeOrAway == RefWatchSettings.Team.HOME && mHomeFouls == 0) ||
                (mHomeOrAway == RefWatchSettings.Team.AWAY && mAwayFouls == 0)) {
            addFoul.setImageResource(R.drawable.whistle_filled_50dp);
        } else {
            addFoul.setImageResource(R.drawable.ic_whistle_minus_circle_white_48dp);
        }
    } // end showContextAwareAddFoul()

	private void hideTables(TableLayout playerNumberTable, TableLayout ycReasons,
			TableLayout rcReasons, TableLayout rcMoreReasons) {
		playerNumberTable.setVisibility(View.GONE);
		rcReasons.setVisibility(View.GONE);
		ycReasons.setVisibility(View.GONE);
		rcMoreReasons.setVisibility(View.GONE);
	} // end hideTables()

	/**
	 * Draws both score views from the current team, kickoff marker, period and foul counts.
	 */
	private void showScores(String timerStatus)
	{
		TextView homeScore = (TextView) findViewById(R.id.home_score);
		TextView awayScore = (TextView) findViewById(R.id.away_score);
		String homeScoreTxt = "";
		String awayScoreTxt = "";
		
		// Show the kickoff direction on the Home field or the Away field,
		// depending on the kickoff team and the period
		if ((mKickoffTeam == RefWatchSettings.Team.HOME && mCurrentPeriod == 1) ||
				(mKickoffTeam == RefWatchSettings.Team.AWAY && mCurrentPeriod == 2) ) {
			// Home kicks off period 1 and away period 2, or the other way round, so the marker
			// changes sides each period. Example: with away kicking off, period 2 puts the marker
			// on the home side. In any other period, or with no kickoff team, neither side shows
			// it.
			homeScoreTxt = "\u25c1"; // left-pointing triangle
		}
		else if ((mKickoffTeam == RefWatchSettings.Team.HOME && mCurrentPeriod == 2) ||
                (mKickoffTeam == RefWatchSettings.Team.AWAY && mCurrentPeriod == 1) ) {
			awayScoreTxt = "\u25b7"; // right-pointing triangle
		}

        // Show foul counts if it's futsal Pro's
        if (RefWatchUtil.isRefWatchFutsalPro()) {
            // Once play has started on Futsal Pro, the foul counts replace the kickoff marker on
            // both sides.
            if (!timerStatus.equals(RefWatchFaceService.TimerStatus.NOT_STARTED.toString())) {
                homeScoreTxt = Integer.toString(mHomeFouls) + " ";
                awayScoreTxt = " " + Integer.toString(mAwayFouls);
            }
        }

        String homeScoreNum = Integer.toString(mHomeScore);
        String awayScoreNum = Integer.toString(mAwayScore);

        SpannableString homeScoreFinal = new SpannableString(homeScoreTxt + homeScoreNum);
		SpannableString awayScoreFinal = new SpannableString(awayScoreNum + awayScoreTxt);

		// Any team other than HOME, including null, underlines the away side.
		if (mHomeOrAway == RefWatchSettings.Team.HOME)
		{
			// Only the score digits are underlined, not the marker or foul prefix. Example: home
			// fouls 3 and score 2 give "3 2", underlined from index 2 to 3.
			homeScoreFinal.setSpan(new UnderlineSpan(), homeScoreTxt.length(), homeScoreFinal.length(), 0);
		}
		else
		{
			// The away text puts the number first, so the underline runs from 0 to the number's
			// length.
			awayScoreFinal.setSpan(new UnderlineSpan(), 0, awayScoreNum.length(), 0);
		}
		homeScore.setText(homeScoreFinal);
		awayScore.setText(awayScoreFinal);
		
	} // end showScores(String)

	private void setTableCellOnClick(final TableLayout tl) {
		if (null == tl)
		{
			return;
		}
		// Labels each reason cell from the card codes and wires the taps. A code sets mPlayerCode
		// and opens the number pad, the rc_more image opens the extra red-card reasons, and the
		// summary image opens the list. Null tables are ignored.
		final TableLayout rcMoreReasons = (TableLayout) findViewById(R.id.rc_more_reasons);
		final TableLayout ycReasonsTable = (TableLayout) findViewById(R.id.yc_reasons);
		final TableLayout rcReasonsTable = (TableLayout) findViewById(R.id.rc_reasons);
		String[] rcCodes = mRefWatchSettings.getRedCardCodes();
		String[] ycCodes = mRefWatchSettings.getYellowCardCodes();
		int codeValue = 0;

		// Get the UI elements to control
		for(int i = 0; i < tl.getChildCount(); i++) {
			TableRow r = (TableRow) tl.getChildAt(i);

			// For each cell in the row
			for (int j = 0; j < r.getChildCount(); j++)
			{
				View cell = r.getChildAt(j);
				if (cell.isClickable()) {
					
					// If this is a TextView,
					// set it to the string array item equal to its tag
					if (cell instanceof TextView)
					{
						TextView tv = (TextView) cell;
						try {
							// Each clickable cell's tag is an index into the code array. A tag
							// that does not parse keeps the index left from the previous cell.
							codeValue = Integer.parseInt(tv.getTag().toString());
						}
						catch (NumberFormatException nfe) {
							// Keep the previous code value
						}
						// YC reasons
						if (tl.equals(ycReasonsTable) && (ycCodes != null))
						{
							// If the size is valid for this cell code
							if ( (codeValue >= 0) && (codeValue < ycCodes.length) ) {
								tv.setText(ycCodes[codeValue]);
								// If there's nothing there
								if (tv.getText().length() == 0) {
									// A cell whose code is blank becomes non-clickable and gets no
									// listener below.
									cell.setClickable(false);
								}
							}
						}
						// RC reasons
						else if (tl.equals(rcReasonsTable) && (rcCodes != null) && (codeValue >= 0) && (codeValue < rcCodes.length) ) {
							tv.setText(rcCodes[codeValue]);

							// If there's nothing in the cell
							if (tv.getText().length() == 0) {
								cell.setClickable(false);
							}
						}
					}

					// If it's still clickable (since blank, TextView items can be made non-clickable)
					if (cell.isClickable()) {
						// Since clicked, set the player code and go to the player number view
						cell.setOnClickListener(new View.OnClickListener() {
							
							// The "more" and summary image cells also pass through here. They are
							// matched by view before the final branch casts to TextView.
							@Override
							public void onClick(View v) {
								// If we selected "more" RC reasons
								if (v.equals(findViewById(R.id.rc_more))) {
									tl.setVisibility(View.GONE);
									rcMoreReasons.setVisibility(View.VISIBLE);
								}
								else if (v.equals(findViewById(R.id.show_summary3))) {
									tl.setVisibility(View.GONE);
									showGoalsAndCardsList();
								}
								else {
									TextView tv = (TextView) v;
									mPlayerCode = tv.getText().toString();
									// Actually go to the player number selector
									tl.setVisibility(View.GONE);
									initPlayerNumberView();
								}
							} // end onClick()
						}); // end setOnClickListener for the cell
					} // end if the cell is still clickable

				} // end if the cell is clickable from the start
			} // end foreach cell
		} // end foreach row
		
	}; // end setTableCellOnClick(TableLayout)


	/**
	 * Wires the number pad: digit cells append, Clear empties the number, and Skip/OK records or
	 * edits the event and broadcasts the event list.
	 */
	private void setPlayerNumberCellOnClick(final TableLayout playerNumberTable, final LinearLayout arrows, final String timerStatus) {
        // Get the views in the table that aren't number cells
        final TextView playerNumberView = (TextView) this.findViewById (R.id.player_number);
        final TextView clearView = (TextView) this.findViewById(R.id.clear_player_number);
        final TextView skipOrOkView = (TextView) this.findViewById(R.id.skip_or_ok);

        // Get the UI elements to control--heavy usage of anonymous inner classes
		for(int i = 0; i < playerNumberTable.getChildCount(); i++) {
			TableRow r = (TableRow) playerNumberTable.getChildAt(i);

			// For each cell in the row (same for both tablerows)
			for (int j = 0; j < r.getChildCount(); j++)
			{
				// Every cell in the number table must be a TextView.
				final TextView tv = (TextView) r.getChildAt(j);
                if (tv.isClickable()) {

                    // If this is the skipOrOk TextView, record the event on the onClick()
                    if (tv.equals (skipOrOkView)) {
                        tv.setOnClickListener (new View.OnClickListener() {

                            @Override
                            public void onClick (View v) {
                                // Broadcast the player code or player number and code, as appropriate
                                final Intent intent = new Intent();

                                // The action is whatever was chosen last: a card button, the goal
                                // button, or the goal action set when an edit began. mActionType
                                // must be set before the number pad is shown.
                                intent.setAction(mActionType);

                                // The event and the table view is being edited when this is set to true
                                if (mIsBeingEdited) {
                                    // An edit is applied only when an event is held and a number
                                    // is present. Otherwise nothing changes, but the broadcast
                                    // below still goes out with the current event list.
                                    if ((mEditingEvent != null) && !mPlayerNumber.isEmpty()) {
                                        // Special code to handle goals, which affect player number as well as the
                                        // score because of the possible edit operation
                                        if (mActionType.equals ("ACTION_GOAL_ADD")) {

                                            // A goal edited to the other team moves one point
                                            // between the scores. Example: home 2, away 1, and an
                                            // away goal edited to home gives home 3, away 0.
                                            if ((mHomeOrAway == RefWatchSettings.Team.HOME) && (mEditingEvent.getTeam() == RefWatchSettings.Team.AWAY)) {
                                                mHomeScore++;
                                                mAwayScore--;
                                                showScores(timerStatus);
                                            } // end if the event moved from away to home
                                            else if ((mHomeOrAway == RefWatchSettings.Team.AWAY) && (mEditingEvent.getTeam() == RefWatchSettings.Team.HOME)) {
                                                mHomeScore--;
                                                mAwayScore++;
                                                showScores(timerStatus);
                                            } // end else if the event moved from home to away

                                            // Broadcast the new score to the Timer
                                            // Broadcast all the info we need to (everything except PeriodNum)
                                            intent.putExtra ("KEY_TEAM", mHomeOrAway.toString())
                                                    .putExtra ("HOME_TEAM_SCORE", mHomeScore)
                                                    .putExtra ("AWAY_TEAM_SCORE", mAwayScore);

                                            // The team's description should reflect the change, if applicable
                                            mEditingEvent.update (mHomeOrAway, mPlayerNumber, mPlayerCode, String.format ("%s #%s",
                                                                                                                          getTeamString(mHomeOrAway),
                                                                                                                          mPlayerNumber));
                                        } // end if this was a goal action that edited the player number
                                        // Otherwise, it's a card
                                        else {
                                            // The team's description should reflect the change, if applicable
                                            mEditingEvent.update (mHomeOrAway, mPlayerNumber, mPlayerCode, String.format ("%s #%s (%s)",
                                                                                                                          getTeamString(mHomeOrAway),
                                                                                                                          mPlayerNumber, mPlayerCode));
                                        } // end else it was a card
                                    } // end if previous player number wasn't removed
                                        // OR at least one of the two objects doesn't exist


                                    // We're done editing the Card
                                    mIsBeingEdited = false;
                                }
                                // Otherwise it's a new card or goal
                                else {
                                    // Cards need a player number; with an empty number no card is
                                    // added, though the event list is still broadcast. Goals
                                    // accept an empty number and record it as "?".
                                    if ((mActionType.equals ("ACTION_YELLOW_CARD")) && !mPlayerNumber.isEmpty()) {
                                        intent.putExtra ("KEY_YELLOW_CARD_CODE", mPlayerCode);
                                        Event.add (mCurrentGameEvents, mCurrentPeriod, mGameTimeSeconds,
                                                   Event.EventType.YELLOW_CARD, mHomeOrAway, mPlayerNumber, mPlayerCode,
                                                   String.format ("%s #%s (%s)",
                                                                  getTeamString(mHomeOrAway), mPlayerNumber, mPlayerCode));
                                    }
                                    else if ((mActionType.equals ("ACTION_RED_CARD")) && !mPlayerNumber.isEmpty()) {
                                        intent.putExtra ("KEY_RED_CARD_CODE", mPlayerCode);
                                        Event.add (mCurrentGameEvents, mCurrentPeriod, mGameTimeSeconds,
                                                   Event.EventType.RED_CARD, mHomeOrAway, mPlayerNumber, mPlayerCode,
                                                   String.format ("%s #%s (%s)",
                                                                  getTeamString(mHomeOrAway), mPlayerNumber, mPlayerCode));
                                    }
                                    else if (mActionType.equals ("ACTION_GOAL_ADD")) {
                                        // Put the player number in even if we're skipping
                                        if (mPlayerNumber.isEmpty()) {
                                            mPlayerNumber = "?";
                                        }

                                        Event.addPlayerNumber (mCurrentGameEvents, mCurrentPeriod, mGameTimeSeconds,
                                                               Event.EventType.GOAL_ADD, mHomeOrAway, mPlayerNumber, mPlayerCode,
                                                               String.format ("%s #%s", getTeamString(mHomeOrAway), mPlayerNumber));
                                        // Broadcast the goal info
                                        intent.putExtra ("KEY_TEAM", mHomeOrAway.toString())
                                                .putExtra ("HOME_TEAM_SCORE", mHomeScore)
                                                .putExtra ("AWAY_TEAM_SCORE", mAwayScore);
                                    }
                                } // end else it's a new card or goal entry

                                // Broadcast the event list
                                intent.putParcelableArrayListExtra ("KEY_GAME_EVENTS", mCurrentGameEvents);
                                sendBroadcast (intent);
                                
                                // Cleared after every OK or Skip, so the next goal or card starts
                                // from an empty number and code.
                                mPlayerNumber = "";
                                mPlayerCode = "";

                                playerNumberTable.setVisibility(View.GONE);
                                arrows.setVisibility(View.VISIBLE);

                            } // end onClick()
                        }); // end setOnClickListener
                    }
                    // If this the Clear TextView
                    else if (tv.equals (clearView)) {
                        tv.setOnClickListener (new View.OnClickListener() {

                            @Override
                            public void onClick (View view) {
                                mPlayerNumber = "";
                                // Refresh UI to show blank number and skip button
                                initPlayerNumberView();
                            } // end onClick()
                        }); // end setOnClickListener

                    }
                    // Otherwise it's one of the numbers
                    else {
                        tv.setOnClickListener (new View.OnClickListener() {

                            @Override
                            public void onClick (View v) {
                                if (mPlayerNumber.length() < MAX_PLAYER_NUM_LENGTH) {
                                    // Digits are appended as text, so "1" then "0" gives "10".
                                    mPlayerNumber += tv.getText();
                                    initPlayerNumberView();
                                } // end if the length is within bounds
                            } // end onClick()
                        }); // end setOnClickListener for the cell
                    } // end else this is one of the TextViews

                } // end if the cell is clickable
			} // end foreach cell
		} // end foreach row
		
	}; // end setPlayerNumberCellOnClick(TableLayout)

	/**
	 * Shows the number pad for the current action, code and number. It is called again after each
	 * digit or Clear to refresh the buttons and colours.
	 */
	private void initPlayerNumberView() {
		TableLayout playerNumberTable = (TableLayout) findViewById(R.id.player_number_table);
		TextView skipOrOk = (TextView) findViewById(R.id.skip_or_ok);
		TextView clear = (TextView) findViewById(R.id.clear_player_number);
		TextView player_action =  (TextView) findViewById(R.id.player_action);
		TextView player_number =  (TextView) findViewById(R.id.player_number);

		hideAllButtons();
		playerNumberTable.setVisibility(View.VISIBLE);
		// If we haven't started setting player number
		if (mPlayerNumber.isEmpty()) {
			// For a goal action, we can skip entering the player number
            if (mActionType.equals("ACTION_GOAL_ADD")) {
				// A goal can be saved without a number using Skip; a card keeps OK disabled until
				// a digit is entered.
				skipOrOk.setText(R.string.skip);
				skipOrOk.setEnabled(true);
			} else {
				skipOrOk.setText(android.R.string.ok);
				skipOrOk.setEnabled(false);
			}
			clear.setEnabled(false);
		}
		else {
			skipOrOk.setText(android.R.string.ok);
			skipOrOk.setEnabled(true);
			clear.setEnabled(true);
		}
		
		player_action.setText(mPlayerCode);
		player_number.setText(mPlayerNumber);

        // Check if there's a card for an entered player of the appropriate team
        // If there is one, show the number in the card's color
        Event.EventType cardType = hasCardOfType(mHomeOrAway, mPlayerNumber);
        if (Event.EventType.YELLOW_CARD.equals(cardType)) {
            player_number.setTextColor(Color.BLACK);
            player_number.setBackgroundColor(Color.YELLOW);
        } else if (Event.EventType.RED_CARD.equals(cardType) ){
            player_number.setTextColor(Color.BLACK);
            player_number.setBackgroundColor(Color.RED);
        } else {
            // White text on a black background
            player_number.setTextColor(Color.WHITE);
            player_number.setBackgroundColor(Color.BLACK);
        }
    } // end initPlayerNumberView()

    /**
     * Returns the type of the first yellow or red card, in event order, for this team and number.
     * Returns null when there is none or when an input is empty, so a yellow recorded before a red
     * gives YELLOW_CARD.
     */
    private Event.EventType hasCardOfType(RefWatchSettings.Team team, String playerNumber) {
        if ( (mCurrentGameEvents == null) || playerNumber.isEmpty() || (null == team) ){
            return null; // just in case
        }

        // Go through each card and see if the player matches
        for (Event anEvent : mCurrentGameEvents) {
            if (playerNumber.equals(anEvent.getPlayerNumber()) &&
                    (team == anEvent.getTeam()) &&
                    ((Event.EventType.YELLOW_CARD == anEvent.getEventType()) ||
                            (Event.EventType.RED_CARD == anEvent.getEventType())) ) {
                return anEvent.getEventType();
            }
        } // end foreach aCard

        return null; // no match
    } // end hasCardOfType()


	/**
	 * Wires the extra red-card reasons: each tap records an event named by its row, or returns to
	 * the arrows on Cancel.
	 */
	private void setRCMoreReasonsOnClick(final TableLayout rcMoreReasons) {
		final LinearLayout arrows = (LinearLayout) findViewById(R.id.arrows);

		// Get the views and TextView to control
		for(int i = 0; i < rcMoreReasons.getChildCount(); i++) {
			TableRow r = (TableRow) rcMoreReasons.getChildAt(i);

			// For each cell in the row
			for (int j = 0; j < r.getChildCount(); j++)
			{
				TextView cell = (TextView) r.getChildAt(j);
				// Every cell of a row acts on the row's first cell, whose text names the reason.
				final TextView firstCell = (TextView)r.getChildAt(0);
				if (cell.isClickable()) {
					// Since clicked, record the event named in the row's first cell
					cell.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							resetCellColors(rcMoreReasons);
							TextView tappedCell = (TextView) v;
							
							// Set the bg color
							tappedCell.setTextColor(Color.BLACK);
							tappedCell.setBackgroundColor(Color.WHITE);
							
							rcMoreReasons.setVisibility(View.GONE);
							// if this is the Cancel string
							if (firstCell.getText().equals(getResources().getString(android.R.string.cancel))) {
								// Cancel only returns to the arrows; nothing is broadcast.
								arrows.setVisibility(View.VISIBLE);
							}
							else {
								final Intent intent = new Intent();
								String eventReason = firstCell.getText().toString();
								Event.EventType eventType;

								intent.setAction("ACTION_OTHER")
								.putExtra("KEY_TEAM", mHomeOrAway.toString());
                                // TOD becomes a dismissal described by team, and ABAN and TERM
                                // send ACTION_TERMINATED with an empty reason. Any other label
                                // becomes an OTHER event carrying that label.
                                if (eventReason.equals(getResources().getString(R.string.TOD))) {
                                    eventType = Event.EventType.DISMISSED;
                                    eventReason = String.format("(%s)", getTeamString(mHomeOrAway));
                                }
								else if (eventReason.equals(getResources().getString(R.string.ABAN))) {
									eventType = Event.EventType.ABANDONED;
                                    intent.setAction("ACTION_TERMINATED");
									eventReason = "";
								}
                                else if (eventReason.equals(getResources().getString(R.string.TERM))) {
									eventType = Event.EventType.TERMINATED;
                                    intent.setAction("ACTION_TERMINATED");
									eventReason = "";
								}
								else {
									eventType = Event.EventType.OTHER;
								}

								Event.add(mCurrentGameEvents, mCurrentPeriod, mGameTimeSeconds,
										eventType, mHomeOrAway,
										mPlayerNumber, mPlayerCode, eventReason);

								// Broadcast the event list
								intent.putParcelableArrayListExtra("KEY_GAME_EVENTS", mCurrentGameEvents);
								sendBroadcast(intent);

								// Every reason recorded from this table closes the activity after
								// the broadcast.
								finish();
							}
						} // end onClick()
					}); // end setOnClickListener
				} // end if the cell is still clickable
			} // end foreach cell
		} // end foreach row
		
	}; // end setRCMoreReasonsOnClick(TableLayout)

	/**
	 * Slot 0 holds the TO/FROM choice. The AR and compass rows share slot 1, so picking from one
	 * replaces a pick from the other.
	 */
	private void setKickoffDirectionsOnClick(final TableLayout kickoffTable) {
		final LinearLayout arrows = (LinearLayout) findViewById(R.id.arrows);
		// Need one IDs for both left and right sides of directions
		final TableRow toFromRow = (TableRow) findViewById(R.id.to_from_directions);
		final TableRow ARRow = (TableRow) findViewById(R.id.ar_directions);
		final TableRow compassRow = (TableRow) findViewById(R.id.compass_directions);
		final TextView clearDirections = (TextView) findViewById(R.id.clear_directions);
		final TextView skipOrOk2 = (TextView) findViewById(R.id.skip_or_ok2);

		// Get the views and TextView to control
		for(int i = 0; i < kickoffTable.getChildCount(); i++) {
			final TableRow r = (TableRow) kickoffTable.getChildAt(i);

			// For each cell in the row
			for (int j = 0; j < r.getChildCount(); j++)
			{
				final TextView cell = (TextView) r.getChildAt(j);
				if (cell.isClickable()) {
					// Since clicked, broadcast the kickoff with its direction
					if (cell.equals(skipOrOk2)) {
						cell.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								mActionType = "ACTION_KICKOFF";
								Intent intent = new Intent();
								intent.setAction("ACTION_KICKOFF");

								// If both kickoff directions are set
								if ( (mKickoffDirection[0] != null) && (mKickoffDirection[1] != null) ) {
									// The string is rebuilt only when both parts are chosen; parts
									// "A" and "B" give "A B". After Skip it keeps its earlier
									// value, which may be the one read from the intent.
									mKickoffDirectionString = mKickoffDirection[0].getText() +
											" " + mKickoffDirection[1].getText();
								}

								// mKickoffTeam must be set; the kickoff button sets it before this
								// table is shown.
								Toast.makeText(RefWatchWearableConfigActivity.this,
										String.format(getString(R.string.kicks_off),
												mKickoffTeam.toString(),
												RefWatchUtil.sGetNameForColor((mKickoffTeam == RefWatchSettings.Team.HOME) ? mHomeColor : mAwayColor),
												mKickoffDirectionString),
										Toast.LENGTH_SHORT).show();

								intent.putExtra("KEY_KICKOFF_DIRECTION", mKickoffDirectionString);
								sendBroadcast(intent);
								// Close the kickoff view
								kickoffTable.setVisibility(View.GONE);
								arrows.setVisibility(View.VISIBLE);
							} // end onClick()
						}); // end setOnClickListener
					} // end if this is the skipOrOk view
					
					else if (cell.equals(clearDirections) ) {
						// Since clicked, clear both directions
						cell.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								mKickoffDirection[0] = null; // the TO/FROM direction
								mKickoffDirection[1] = null; // the AR or Compass direction
								initKickoffDirections();
							} // end onClick()
						}); // end setOnClickListener
					} // end else if this is the clear 
					
					else {
						cell.setOnClickListener(new View.OnClickListener() {
							
							@Override
							public void onClick(View v) {
								// Set the direction value in our variables (TO, AR, or Compass)
								if (r.equals(toFromRow)) {
									mKickoffDirection[0] = cell;
								}
								else if (r.equals(ARRow) ||
										r.equals(compassRow)) {
									mKickoffDirection[1] = cell;
								}
								
								initKickoffDirections();
							} // end onClick()
						}); // end setOnClickListener
					} // end else this is one of the other TextViews
					

				} // end if the cell is clickable
			} // end foreach cell
		} // end foreach row
		
	}; // end setKickoffDirectionsOnClick()

	/**
	 * Shows only the direction table and enables rows and OK/Clear from the current picks. The AR
	 * and compass rows stay dimmed until a TO/FROM cell is chosen.
	 */
	private void initKickoffDirections() {
		TableLayout kickoffDirections = (TableLayout) findViewById(R.id.kickoff_directions);
		TableRow toFromRow = (TableRow) findViewById(R.id.to_from_directions);
		TableRow arRow = (TableRow) findViewById(R.id.ar_directions);
		TableRow compassRow = (TableRow) findViewById(R.id.compass_directions);
		TextView skipOrOk = (TextView) findViewById(R.id.skip_or_ok2);
		TextView clear = (TextView) findViewById(R.id.clear_directions);
		
		// Show only the kickoff directions table
		hideAllButtons();
		kickoffDirections.setVisibility(View.VISIBLE);

		// We can always skip
		skipOrOk.setText(R.string.skip);
		skipOrOk.setEnabled(true);
		
		// Clear is only shown once both directions are set
		clear.setVisibility(View.INVISIBLE);

		// If there isn't a selected TO direction
		// Allow TO to be set, but not the other directions
		if (mKickoffDirection[0] == null) {
			toFromRow.setEnabled(true);
			arRow.setEnabled(false);
			arRow.setAlpha(0.5f);
			compassRow.setEnabled(false);
			compassRow.setAlpha(0.5f);
		}
		else {
			// If there is no AR or Compass direction
			if (mKickoffDirection[1] == null) {
				// Allow TO to be changed
				toFromRow.setEnabled(true);
				arRow.setEnabled(true);
				compassRow.setEnabled(true);
				arRow.setAlpha(1f);
				compassRow.setAlpha(1f);
			}
			else {
				// Both values are set--enable Ok and Clear
				skipOrOk.setText(android.R.string.ok);
				skipOrOk.setEnabled(true);
				clear.setVisibility(View.VISIBLE);
			}
		}
		
		// All cells go back to white on black before the chosen ones are highlighted; in the other
		// order the highlight would be wiped.
		resetCellColors(kickoffDirections);
		
		clear.setBackground(getDrawable(R.drawable.ic_backspace_white_36dp));
		
		// Set the TO
		if (mKickoffDirection[0] != null) {
			mKickoffDirection[0].setTextColor(Color.BLACK);
			mKickoffDirection[0].setBackgroundColor(Color.WHITE);
		}
		// If we have a set AR or compass direction
		if (mKickoffDirection[1] != null) {
			mKickoffDirection[1].setTextColor(Color.BLACK);
			mKickoffDirection[1].setBackgroundColor(Color.WHITE);
		}

	} // end initKickoffDirections()

	/**
	 * Every TextView in the table goes back to white on black; cells that are not TextViews are
	 * left alone.
	 */
	private void resetCellColors(TableLayout tl) {
		// For each table row
		for(int i = 0; i < tl.getChildCount(); i++) {
			TableRow r = (TableRow) tl.getChildAt(i);

			// For each cell in the row
			for (int j = 0; j < r.getChildCount(); j++)
			{
                if (r.getChildAt(j) instanceof TextView) {
                    TextView tv = (TextView) r.getChildAt(j);
                    // Clear the last-selected cell's coloring for re-use
                    // Regardless of if we enable it again or not
                    tv.setTextColor(Color.WHITE);
                    tv.setBackgroundColor(Color.BLACK);

                    // When editing, highlight the previously selected code
                    if (mIsBeingEdited) {
                        // mPreviousPlayerCode must be non-null while editing. It is set together
                        // with mIsBeingEdited in the long-press handler of setItemText.
                        if (mPreviousPlayerCode.equals(tv.getText().toString()))
                        {
                            tv.setTextColor(Color.BLACK);
                            tv.setBackgroundColor(Color.WHITE);
                        }
                    }
                } // end if this is a TextView
			} // end foreach cell
		} // end foreach row
	} // end resetCellColors(TableLayout)

	/**
	 * Replaces the buttons with the event list. The tables are emptied first, so opening the list
	 * again does not duplicate rows.
	 */
	private void showGoalsAndCardsList() {

		LinearLayout arrows = (LinearLayout) findViewById(R.id.arrows);
		TextView kickoffDirection = (TextView) findViewById(R.id.kickoff_direction);
		ScrollView goals_and_cards_list = (ScrollView) findViewById(R.id.goals_and_cards_list);
		

		hideAllButtons();
		arrows.setVisibility(View.GONE);
		goals_and_cards_list.setVisibility(View.VISIBLE);
		
		final TableLayout homeTeamTable = (TableLayout) findViewById(R.id.home_team);
		final TableLayout awayTeamTable = (TableLayout) findViewById(R.id.away_team);

		// Clear out any previously-added rows
		homeTeamTable.removeAllViews();
		awayTeamTable.removeAllViews();
		
		// Tell them to tap to get details if we have hints on
		if (mRefWatchSettings.getWatchHints() != 0) {
			Toast.makeText(this, this.getString(R.string.tap_to_add_more2), Toast.LENGTH_SHORT).show();
		}

		kickoffDirection.setText(mKickoffDirectionString);
		
		// Goals first, then yellow cards, then red cards, each block appending rows below the
		// previous one.
		layoutGoalsOrCards(Event.EventType.GOAL_ADD, getColor(android.R.color.transparent));
		layoutGoalsOrCards(Event.EventType.YELLOW_CARD, getColor(R.color.bright_yellow));
		layoutGoalsOrCards(Event.EventType.RED_CARD, getColor(R.color.bright_red));
		
	} // end showGoalsAndCardsList()

	private void layoutGoalsOrCards(Event.EventType type, int bgColor) {
		TableLayout homeTeamTable = (TableLayout) findViewById(R.id.home_team);
		TableLayout awayTeamTable = (TableLayout) findViewById(R.id.away_team);
		ImageView yellowCard = (ImageView) findViewById(R.id.yellow_card);
		ImageView redCard = (ImageView) findViewById(R.id.red_card);
		boolean notDone = true;
		int homeLastFound = 0;
		int awayLastFound = 0;

		TableRow homeRow;
		TableRow awayRow;

		int fontColor;

		fontColor = (RefWatchUtil.luminanceFromColor(bgColor) > 0.5) ? Color.BLACK : Color.WHITE;

		// Nothing is laid out for a null or empty list, or when neither team has an event of this
		// type, so no blank rows are added.
		if (mCurrentGameEvents != null && !mCurrentGameEvents.isEmpty())
		{
			// Check if we have any events of this type, so we don't create blank screens
			if ( (findNextEvent(0, RefWatchSettings.Team.HOME, type) != mCurrentGameEvents.size()) ||
					(findNextEvent(0, RefWatchSettings.Team.AWAY, type) != mCurrentGameEvents.size()) ) {

				TextView[] rowValues = new TextView[4];
				TextView[] hiddenCellValues = new TextView[4];
				
				do {
					homeRow = (TableRow) LayoutInflater.from(this).inflate(R.layout.goals_and_cards_list_row, null);
					rowValues[0] = (TextView) homeRow.findViewById(R.id.tv0);
					hiddenCellValues[0] = (TextView) homeRow.findViewById(R.id.hidden_tv0);
					awayRow = (TableRow) LayoutInflater.from(this).inflate(R.layout.goals_and_cards_list_row, null);
					rowValues[1] = (TextView) awayRow.findViewById(R.id.tv0);
					hiddenCellValues[1] = (TextView) awayRow.findViewById(R.id.hidden_tv0);

					// Find the next Events for the team(s)
					homeLastFound = findNextEvent(homeLastFound, RefWatchSettings.Team.HOME, type);
					// findNextEvent returns the list size when no match remains, so a team that
					// has run out leaves its cell empty in this row. The post-increment moves the
					// next search past the event just shown.
					if (homeLastFound < mCurrentGameEvents.size()) {
						setItemText(rowValues[0], hiddenCellValues[0], mCurrentGameEvents.get(homeLastFound++), bgColor, fontColor);
					}
					awayLastFound = findNextEvent(awayLastFound, RefWatchSettings.Team.AWAY, type);
					if (awayLastFound < mCurrentGameEvents.size()) {
						setItemText(rowValues[1], hiddenCellValues[1], mCurrentGameEvents.get(awayLastFound++), bgColor, fontColor);
					}

					// Rows are appended while either team still has an event of this type after
					// its last shown index. Example: three home goals and one away goal give three
					// rows, with the away cell blank in rows two and three.
					notDone = (findNextEvent(homeLastFound, RefWatchSettings.Team.HOME, type) < mCurrentGameEvents.size()) ||
							(findNextEvent(awayLastFound, RefWatchSettings.Team.AWAY, type) < mCurrentGameEvents.size());

					homeTeamTable.addView(homeRow);
					awayTeamTable.addView(awayRow);

				} while (notDone);

			} // end if there was at least 1 event for at least 1 team
		} // end if this is not for a null array or empty array
	} // end layoutGoalsOrCards()

	/**
	 * Returns the index of the first event at or after startingIndex that matches both team and
	 * type, or mCurrentGameEvents.size() when there is none. Callers treat size() as "not found",
	 * and mCurrentGameEvents must not be null.
	 */
	private int findNextEvent(int startingIndex, RefWatchSettings.Team team, Event.EventType type) {
		int i = startingIndex;
		for (int max = mCurrentGameEvents.size(); i < max; i++)
		{
			final Event thisEvent = mCurrentGameEvents.get(i);
			if (thisEvent.getTeam() == team)
			{
				if (thisEvent.getEventType() == type)
				{
					break;
				}
			}
		}

		return i;
	} // end findNextEvent()

	/**
	 * Fills one list cell for an event and wires a tap to show details and a long press to edit.
	 */
	private void setItemText(final TextView tv, final TextView hiddenTv, final Event event, int bgColor, int fontColor) {
        final ImageView yellowCard = (ImageView) findViewById(R.id.yellow_card);
        final ImageView redCard = (ImageView) findViewById(R.id.red_card);
        ImageView addGoalView = (ImageView) findViewById(R.id.add_goal);
        final TableLayout ycReasons = (TableLayout) findViewById(R.id.yc_reasons);
        final TableLayout rcReasons = (TableLayout) findViewById(R.id.rc_reasons);
		String title;
		String details;

        // Goals are titled by game minute. Cards are titled by player number, with code and minute
        // in the hidden detail. Other types show "?".
        switch (event.getEventType())
        {
            case GOAL_ADD:
                title = RefWatchUtil.gameTimeMinutesToString(event.getGameTimeSec());
                details = event.getDescription();
                break;
            case YELLOW_CARD:
            case RED_CARD:
                title = "#" + event.getPlayerNumber();
                details = String.format("%s (%s@%s)", title, event.getCode(), RefWatchUtil.gameTimeMinutesToString(event.getGameTimeSec()));
                break;
            default: // OTHER
                title = "?";
                details = event.getDescription();
                break;

        }
		
		// The event is stored in the tag so the long-press handler edits that exact object.
		tv.setTag(event);
		tv.setText(title);
		tv.setBackgroundColor(bgColor);
		tv.setTextColor(fontColor);
		hiddenTv.setText(details);
		
		tv.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Show the event details
                toastAtTop(hiddenTv.getText().toString());
			}
		});

		// Long-click opens the goal or card entry views for editing the event
		tv.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				// Starts edit mode. The tagged event stays in mEditingEvent until OK or a team tap
				// ends the edit. mPreviousPlayerCode is set here because resetCellColors reads it
				// whenever mIsBeingEdited is true.
				mIsBeingEdited = true;
				mEditingEvent = (Event) tv.getTag();
				mPlayerNumber = event.getPlayerNumber();
				mPreviousPlayerCode = event.getCode();

				// A card reopens its reason table through the card button's own click handler,
				// which hides the buttons and sets mActionType. After a reason is picked, the
				// number already held in mPlayerNumber is shown on the pad.
				if (event.getEventType() == Event.EventType.YELLOW_CARD) {
					resetCellColors(ycReasons);
					yellowCard.callOnClick();
				}
				else if (event.getEventType() == Event.EventType.RED_CARD) {
					resetCellColors(rcReasons);
					redCard.callOnClick();
				}
				else if (event.getEventType() == Event.EventType.GOAL_ADD) {
					mActionType = "ACTION_GOAL_ADD";
					initPlayerNumberView();
				}
				// Returning false lets the ordinary click fire on release as well, so the details
				// toast also shows.
				return false;
			}
		});

	} // end setItemText()


	/**
	 * Team label from resources, used in event descriptions.
	 */
	private String getTeamString(RefWatchSettings.Team team) {
		return getString(team == RefWatchSettings.Team.HOME ? R.string.home : R.string.away);
	}

	// RECORDING MENU
	private void showRecordMenu(String caption)
	{
		// Builds the recording menu, where each item toggles one KEY_RECORD setting.
		mCurrentMenu = caption;

		setContentView(R.layout.fitness_picker);

		mHeader = (TextView) findViewById(R.id.fitness_picker_header);

		TextView needAcctHelp = (TextView) findViewById(R.id.need_account_help);

		WearableListView picker = setCommonMenuLayout(R.id.fitness_picker);
		
		// If there is no account, reset our record activity setting just in case
        if ((mRefWatchSettings.getGoogleAccount() == null) || (mRefWatchSettings.getGoogleAccount().isEmpty()))
		{
			// Without an account, activity recording is switched off before the adapter is
			// attached.
			mRefWatchSettings.didUpdateLocalSettingFromKeyValue(RefWatchSettings.KEY_RECORD_ACTIVITY, 0);
		}

		String[] fitActivities = getResources().getStringArray(R.array.recording_array);

		// Make sure to set all pickers to the same layouts
		picker.setAdapter(new FitnessActivityListAdapter(fitActivities,
				R.layout.fitness_picker, R.layout.fitness_picker_item,
				R.id.fitness_picker_item));

	} // end showRecordMenu(String)

	// Builds and sets up the default layout with common elements
	// for showing any menu
	// Returns a WearableListView to be used if adapters need to be
	// set up, etc.
	private WearableListView setCommonMenuLayout(@IdRes int pickerId) {
		WearableListView picker = (WearableListView) findViewById(pickerId);
		BoxInsetLayout content = (BoxInsetLayout) findViewById(R.id.content);

		// To allow the activity to correctly fill the letter-box surrounding
		// a round screen, let the root view handles the window insets.
		content.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
			@Override
			public WindowInsets onApplyWindowInsets(
					View view,
					WindowInsets windowInsets) {
				// Square screens get start padding; round screens keep the BoxInsetLayout insets.
				if (!windowInsets.isRound()) {
					view.setPaddingRelative(
							getResources().getDimensionPixelSize(R.dimen.content_padding_start),
							view.getPaddingTop(),
							view.getPaddingEnd(),
							view.getPaddingBottom());
				}
				return view.onApplyWindowInsets(windowInsets);
			}
		});

		// These settings improve performance for use when layout does not change
		picker.setHasFixedSize(true);

		// Every menu uses the activity as click and scroll listener; the game lists replace the
		// click listener afterwards.
		picker.setClickListener(this);
		picker.addOnScrollListener(this);

		return picker;
	}


	/**
	 * Handles the results of the request made in checkAndRequestPermissions.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String[] permissions,
										   int[] grantResults) {

		Log.d(TAG, "onRequestPermissionsResult callback, with " + permissions.length + " result");

		// If request is cancelled, the result arrays are empty.
		if(permissions.length == 0){
			return;
		}

		// For each permission, check if it was granted
		for(int i=0; i < permissions.length; i++) {
			// Assumes grantResults has the same length and order as permissions.
			if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
				Log.d(TAG , "Permission granted to " + permissions[i]);

				// If we just launched from a tap event, the current menu won't be set yet;
				// in that case, we need to finish() for the menu selection to work.
				if((mCurrentMenu == null) || mCurrentMenu.isEmpty())
				{
					finish();
				}
			} // end if permission was granted
			else // I.e., if no permission, or the dialog was canceled
			{
				Log.w(TAG , "Permission denied for " + permissions[i]);
				// A refused location permission turns location recording off locally and pushes
				// every setting to the Data Item so other nodes see it. The recording menu is then
				// redrawn to show the cleared item.
				if (permissions[i].equals(android.Manifest.permission.ACCESS_FINE_LOCATION)) {
					Toast.makeText(this, getResources().getString(R.string.location_permission_denied), Toast.LENGTH_LONG).show();
					// Set location recording with Fit to false (0)
					mRefWatchSettings.didUpdateLocalSettingFromKeyValue(RefWatchSettings.KEY_RECORD_LOCATION, 0);
					RefWatchUtil.updateAllSettingsToLocalDataItem(mGoogleApiClient, mRefWatchSettings.getSettingsDataMap());
					// After it's set, we need to be sure to show it
					showRecordMenu(getResources().getString(R.string.recording));
				} // end if we were denied FINE location permission
				else if (permissions[i].equals(android.Manifest.permission.BODY_SENSORS)) {
					Toast.makeText(this, getResources().getString(R.string.location_permission_denied), Toast.LENGTH_LONG).show();
				} // end if we were denied body sensors permission

            } // end else permission was denied by user
		} // end foreach permission
	} // end onRequestPermissionsResult(int, String[], int[])

	/**
	 * Checks for the first given permission and requests the permissions if needed.
	 * @return true if permission has been granted, false otherwise.
	 */
	private boolean checkAndRequestPermissions(String[] permissions){
		Log.d(TAG, "checkAndRequestPermissions, with " + permissions[0]);

		// permissions must hold at least one entry. Only the first entry is checked, but the whole
		// array is requested under request code 400.
		if (ContextCompat.checkSelfPermission(this, permissions[0])
				!= PackageManager.PERMISSION_GRANTED) {

			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					permissions[0]))
			{
				// The rationale is only logged; the request is made either way.
				Log.w(TAG, "\t Should show request-permission-reason if you have Denied before");
			} // end if we need to show user a permission rationale

			// The callback method gets the result of the request.
			ActivityCompat.requestPermissions(this,
					permissions,
					RefWatchSettings.REQUEST_CODE_FINE_LOCATION);
			return false;
		} // end if we don't have the permission

		return true;

	} // end checkAndRequestPermissions()

    // Build the Google API client
	private GoogleApiClient buildGoogleClient() {
		GoogleApiClient.Builder builder = new GoogleApiClient.Builder(this);
		builder.addApi(Wearable.API)
				// Register callbacks for Google API client events
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this);

		return builder.build();
	} // end buildGoogleClient()

	/**
	 * Runs after each successful connect, including the reconnect after an authorisation result.
	 */
	@Override
	public void onConnected(Bundle connectionHint) {
		ConnectionResult result;

		// Set up a listener for data change events
		Wearable.DataApi.addListener(mGoogleApiClient, this);

		// The result is only logged and kept as text for the About screen.
		result = mGoogleApiClient.getConnectionResult(Wearable.API);

		Log.d(TAG, String.format("Connection results: Wearable: %s", result.toString()));

		mConnectionStatus = String.format(getString(R.string.wearable_connection_result), result.toString());

		// Settings are loaded first, then games, both through the now-connected client.
		updateSettingsAndUiOnStartup();

        RefWatchWearUtil.updateGamesOnConnected(mGoogleApiClient, mGames, this, mGameInfo);
	} // end onConnected()

	@Override
	public void onConnectionSuspended(int cause) {
        Log.d(TAG, "onConnectionSuspended: " + cause);

        mConnectionStatus = String.format(getString(R.string.wearable_connection_result), getString(R.string.connection_suspended));
	} // end onConnectionSuspended()

	@Override
	public void onConnectionFailed(ConnectionResult newResult) {
        Log.d(TAG, "onConnectionFailed: " + newResult);

        mConnectionStatus = String.format(getString(R.string.wearable_connection_result), getString(R.string.connection_failed) + newResult.getErrorCode());

		Toast.makeText(getBaseContext(),
				"ConfigActivity Could not connect to Google Play services: Error " + newResult.getErrorCode(),
				Toast.LENGTH_LONG)
				.show();
		// With no resolution, only the error dialog is shown and no retry is attempted.
		if (!newResult.hasResolution()) {
			// Show a generic dialog if there isn't a resolution
			GooglePlayServicesUtil.getErrorDialog(newResult.getErrorCode(), this, 0).show();
			return;
		}

		// Only one resolution runs at a time. The flag is cleared when request code 300 comes back
		// in onActivityResult.
		if (!mAuthInProgress) {
			Log.d(TAG , "Attempting to resolve...");
			try {
				Toast.makeText(this, getResources().getString(R.string.attempt_resolution),
						Toast.LENGTH_SHORT).show();
				mAuthInProgress = true;
				newResult.startResolutionForResult(this, RefWatchSettings.REQUEST_CODE_OAUTH);
			} catch (IntentSender.SendIntentException e) {
				Toast.makeText(this, getResources().getString(R.string.exception_resolution) + e.getMessage(),
						Toast.LENGTH_LONG).show();
            }
		} // end if an authorization is not in progress
	} // end onConnectionFailed()

	/**
	 * Request code 300 comes from onConnectionFailed, and 200 from the Fit resolutions started in
	 * selectMenuToOpen.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent){
        if( requestCode == RefWatchSettings.REQUEST_CODE_OAUTH){
            Log.d(TAG, "onActivityResult: REQUEST_CODE_OAUTH");
            mAuthInProgress = false;
            // On success, reconnect unless a connection is already open or in progress, so
            // connect() is not issued twice.
            if (resultCode == RESULT_OK) {
                // Make sure the app is not already connected or attempting to connect
                if (!mGoogleApiClient.isConnecting() && !mGoogleApiClient.isConnected()) {
                    Log.d(TAG, "onActivityResult: Attempting to reconnect");
                    mGoogleApiClient.connect();
                }
            }
            else if (resultCode == RESULT_CANCELED) {
                Toast.makeText(this,
                        String.format(getResources().getString(R.string.fit_authorization_cancelled), resultCode),
                        Toast.LENGTH_LONG).show();

            }

        } // end if this is an OAuth version request code
		// Result of a Fit authorization resolution
		else if( requestCode == 200) {
			// Every reply to request code 200, whether success, cancel or anything else, ends the
			// activity below.
			if (resultCode == RESULT_OK) {
				Toast.makeText(this, R.string.fit_data_next_time,
					Toast.LENGTH_LONG).show();

			} // end if the user successfully authorized Fit access
			else if (resultCode == RESULT_CANCELED) {
				Toast.makeText(this,
						String.format(getResources().getString(R.string.fit_authorization_cancelled), resultCode),
						Toast.LENGTH_LONG).show();

			}

			// Set the app back to a valid state when a reply comes in from the authorization screen
			this.finish();

		} // end if this is a Fit authorization resolution
	} // end onActivityResult()

	/**
	 * Fetches the stored settings once after connecting, so the menus reflect values already in
	 * the Data Layer.
	 */
	private void updateSettingsAndUiOnStartup() {
		// Load any items that are already in the Data Layer so they're reflected in the ConfigActivity
		RefWatchUtil.sFetchAllDataMap(mGoogleApiClient, "/RefWatch/Settings", new RefWatchUtil.FetchDataMapCallback() {
			@Override
			public void onDataMapFetchedWithDataMapItem(DataMap config, DataMapItem dataMapItem,
					String thisNode, String localNode) {

				// Only the first reported local node is kept, and onDataChanged compares incoming
				// hosts against it.
				if (mLocalNode == null) {
					mLocalNode = localNode;
				}
				// Local-only settings are only applied when the data came from the local node
				updateSettingsFromDataMap(config, (thisNode != null && thisNode.equals(localNode) ) );
			}

			@Override
			public void onDataMapFetched(DataMap config) {
				// With no node information the data is treated as local, so local-only keys are
				// applied too.
				updateSettingsFromDataMap(config, true);
			} // end onDataMapFetched()

		}); // end callback for fetchAllDataMap()

	} // end updateSettingsAndUiOnStartup()


	@Override
	public void onDataChanged(DataEventBuffer dataEvents) {

		// Apply each changed Settings data item
		for (DataEvent event : dataEvents) {
			switch (event.getType()) {
				case DataEvent.TYPE_CHANGED:

					DataItem dataItem = event.getDataItem();

					// Only settings items are handled; other paths and deletions are skipped.
					if(dataItem.getUri().getPath().equals( "/RefWatch/Settings" )) {

						// Get the map from the data item
						DataMapItem dataMapItem = DataMapItem.fromDataItem(dataItem);
						DataMap config = dataMapItem.getDataMap();
						if (Log.isLoggable(TAG, Log.DEBUG)) {
							Log.d(TAG, "Config DataItem updated:" + config);
						}

						// The URI host is the ID of the node that wrote the item.
						String thisNode = dataItem.getUri().getHost();
						Log.v(TAG, String.format("OnDataChanged from node %s (local node = %s):",
								thisNode, (mLocalNode == null) ? "NULL" : mLocalNode));

						// If we need to set ALL local settings, or
						// if we're only concerned about the local node and the message is from the same node
						// process the data with this boolean
						boolean isLocalNodeOrAnyNode = ( (mLocalNode == null) || mLocalNode.equals(thisNode) );

						// Until mLocalNode is known, every node counts as local and all keys are
						// applied.
						updateSettingsFromDataMap(config, isLocalNodeOrAnyNode);
					} // end if this is a RefWatch Config update

					break;
			} // end event type switch
		} // end foreach event
	} // end onDataChanged()
	

	// Called by routines where we already have the Map (from Messages or Data Items)
	// to process the list and update the UI state or menu in use
	// The bool value set in isLocalNode indicates either if the message is from
	// the local node (can handle ALL messages then), or that it's from a non-local
	// node and we should skip the local-only settings

	private void updateSettingsFromDataMap(DataMap config, boolean isLocalNode) {
		// Applies a settings DataMap key by key, by key type. isLocalNode decides whether
		// local-only int keys are applied.
		int val = -1;

		TableLayout ycReasons = (TableLayout) findViewById(R.id.yc_reasons);
		TableLayout rcReasons = (TableLayout) findViewById(R.id.rc_reasons);

		DataMap configToSet = new DataMap();

        for (String key : config.keySet()) {
            // Only look for keys where the new Data Item has them set, so we aren't
            // falsely processing and over-writing old and new data items
            if (config.containsKey(key)) {
                if (RefWatchSettings.isStringKey(key))
                {
                    String string = config.getString(key);
					Log.d(TAG, "\tUpdating config key: " + key + " -> " + string);
                    mRefWatchSettings.didUpdateLocalSettingFromKeyValue(key, string);
                }
                // Special case--card reasons
                else if ("KEY_YELLOW_CARD_CODE".equals(key) || "KEY_RED_CARD_CODE".equals(key))
                {
                    String[] stringArray = config.getStringArray(key);
					// Card reason tables are rebound only when the stored codes actually change.
					// setTableCellOnClick returns at once when the goals screen is not shown and
					// the tables came back null.
					if (mRefWatchSettings.didUpdateLocalSettingFromKeyValue(key, stringArray)) {
						if ("KEY_YELLOW_CARD_CODE".equals(key)) {
							setTableCellOnClick(ycReasons);
						} else if ("KEY_RED_CARD_CODE".equals(key)) {
							setTableCellOnClick(rcReasons);
						}
					}
                } // end if this was a card code key

                // Otherwise it's an int setting
                else {

                    // Every key that is neither a string key nor a card-code key is read as an
                    // int. Only these int keys are filtered by node: a local-only key from another
                    // node is ignored, while string and card-code keys are applied from any node.
                    val = config.getInt(key);

                    // If this is from a non-local node and the setting is never shared, don't process it
                    if (!isLocalNode && RefWatchSettings.updateLocalOnly(key) ) {
                        Log.v(TAG, String.format("\tIgnoring non-local configKey %s, value %d", key, val) );
                    } // end if this is not the local node and the key is for a local-only setting
                    else {
						// Else update that equivalent locally
						Log.d(TAG, "\tUpdating config key: " + key + " -> " + Integer.toString(val));
						mRefWatchSettings.didUpdateLocalSettingFromKeyValue(key, val);
					}
                } // end else this was an int (for now)

            } // end if this key was set in the new Data Item
        } // end foreach key in the Data Item

	} // end updateSettingsFromDataMap()


	
	// Update a single int setting in the Data Item
	private void updateConfigDataItem(final int value, final String key) {

		// Callers update mRefWatchSettings first; this only publishes the value under its key.
		RefWatchUtil.updateSingleSettingToDataItem(mGoogleApiClient, value, key);
	} // end updateConfigDataItem(int)

	
	// Update a single String setting in the Data Item
	private void updateConfigDataItem(final String value, final String key) {

		// Callers update mRefWatchSettings first; this only publishes the value under its key.
		RefWatchUtil.updateSingleSettingToDataItem(mGoogleApiClient, value, key);
	} // end updateConfigDataItem(String)
	
} // end class ConfigActivity
