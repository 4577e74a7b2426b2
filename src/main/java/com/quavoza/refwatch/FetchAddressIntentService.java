package com.quavoza.refwatch;

import android.app.IntentService;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.os.ResultReceiver;
import android.text.TextUtils;
import android.util.Log;

import com.quavoza.refwatch.common.RefWatchSettings;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Reverse-geocodes one Location. It reports either an address or an error message through the
 * ResultReceiver from the intent.
 */
public class FetchAddressIntentService extends IntentService {
  private static final String TAG = FetchAddressIntentService.class.getName();

  protected ResultReceiver mReceiver;

  public FetchAddressIntentService() {
    // Use the TAG to name the worker thread.
    super(TAG);
  }

  /**
   * Tries to get the location address using a Geocoder. If successful, sends an address to a
   * result receiver. If unsuccessful, sends an error message instead.
   *
   * This service calls this method from the default worker thread with the intent that started
   * the service. When this method returns, the service automatically stops.
   */
  @Override
  protected void onHandleIntent(@Nullable Intent intent) {
    Geocoder geocoder = new Geocoder(this, Locale.getDefault());
    String errorMessage = "";

    Location location = intent.getParcelableExtra(
        "com.quavoza.refwatch.LOCATION_DATA_EXTRA");

    // Get the results receiver passed to this service through an extra.
    mReceiver = intent.getParcelableExtra("com.quavoza.refwatch.RECEIVER");

    // With no receiver there is nobody to report to, so the work is skipped.
    if (mReceiver == null) {
      return;
    }

    List<Address> addresses = null;

    try {
      // A missing location goes through the same catch as bad coordinates, so it gets the invalid
      // lat/long message.
      if (location == null) {
        throw new IllegalArgumentException();
      }
      addresses = geocoder.getFromLocation(
          location.getLatitude(),
          location.getLongitude(),
          // Get just a single address.
          1);

    } catch (IOException ioException) {
      // Catch network or other I/O problems.
      errorMessage = getString(R.string.geo_service_not_available);
      Log.e(TAG, errorMessage, ioException);
    } catch (IllegalArgumentException illegalArgumentException) {
      // Catch invalid latitude or longitude values.
      errorMessage = getString(R.string.geo_invalid_lat_long_used);
      if (location == null) {
        Log.e(TAG, errorMessage + ". No location given", illegalArgumentException);
      } else {
        Log.e(TAG, errorMessage + ". " +
                "Latitude = " + location.getLatitude() +
                ", Longitude = " +
                location.getLongitude(), illegalArgumentException);
      }
    }

    // Handle case where no address was found.
    if (addresses == null || addresses.size()  == 0) {
      // An earlier I/O or argument error message is kept. Only a call that succeeded but found
      // nothing gets the no-address message.
      if (errorMessage.isEmpty()) {
        errorMessage = getString(R.string.geo_no_address_found);
        Log.e(TAG, errorMessage);
      }
      deliverResultToReceiver(RefWatchSettings.GEO_FAILURE_RESULT, errorMessage);
    } else {
      Address address = addresses.get(0);
      ArrayList<String> addressFragments = new ArrayList<String>();

      // Fetch the address lines using getAddressLine,
      // join them, and send them to the thread.
      for(int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
        addressFragments.add(address.getAddressLine(i));
      }
      // Lines are joined with the platform line separator, e.g. "1 Main St" and "Springfield"
      // become two lines in one string.
      String addressText = TextUtils.join(System.getProperty("line.separator"), addressFragments);
      deliverResultToReceiver(RefWatchSettings.GEO_SUCCESS_RESULT, addressText);
      Log.v(TAG, getString(R.string.geo_address_found, addressText));
    }
  }

  /**
   * Sends a resultCode and message to the receiver.
   */
  private void deliverResultToReceiver(int resultCode, String message) {
    Bundle bundle = new Bundle();
    // The receiver must read the message under this same key.
    bundle.putString("com.quavoza.refwatch.RESULT_DATA_KEY", message);
    mReceiver.send(resultCode, bundle);
  }
}
