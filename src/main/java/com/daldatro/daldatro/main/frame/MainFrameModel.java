/*
 * Turns stored device data into display text: it reformats timestamps and turns GPS coordinates
 * into an address, either at once through the platform Geocoder or later through a web geocoding
 * request queued on Volley. The only shared state is the Volley helper. `geocoding` returns before
 * any address exists, so callers must act inside the CallbackGeocoding they pass.
 */
package com.daldatro.daldatro.main.frame;

import android.app.Activity;
import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.toolbox.JsonObjectRequest;
import com.daldatro.daldatro.GestionRequestVolley;
import com.daldatro.daldatro.R;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;

public class MainFrameModel {

    /**
     * Every geocoding request is queued under the tag "json_obj_req_geo", and both response paths
     * cancel pending requests under that same tag.
     */
    private final GestionRequestVolley gestionRequestVolley = new GestionRequestVolley();

    /**
     * @brief change date from database format to user format
     * @param[in] date -> date to format
     * @param[in] mainFrameActivity -> activity
     * @return date change
     */
    String changeDateFormat(String date, Activity mainFrameActivity) throws ParseException {
        String changeDate;
        // String.matches must match the whole string, so only a date exactly equal to this marker
        // gets the localized unknown text.
        if (date.matches("unknoWn")) {
            changeDate = mainFrameActivity.getResources().getString(R.string.unknown);
        } else {
            // The Z pattern needs a numeric offset such as +0100, or ParseException reaches the
            // caller; the output drops seconds and offset and uses the default time zone.
            Date newDate = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ").parse(date);
            changeDate = new SimpleDateFormat("yyyy-MM-dd HH:mm").format(newDate);
        }
        return changeDate;
    }

    /**
     * @brief change coordinate into address
     * @param[in] latitude -> GPS coordinate
     * @param[in] longitude -> GPS coordinate
     * @param[in] context -> context
     * @return address, empty if none was found
     */
    String coordinateToAddress(Double latitude, Double longitude, Context context) throws IOException {
        Geocoder geocoder = new Geocoder(context, Locale.getDefault());
        // Asks for at most one result; the lookup may block the calling thread, and IOException
        // propagates.
        List<Address> addresses = geocoder.getFromLocation(latitude,longitude,1);
        String address = "";
        // With no match the empty string is returned.
        if (addresses.size() != 0) {
            address = addresses.get(0).getAddressLine(0);
            System.out.println("addresses1" + addresses.get(0).getAddressLine(0));
        }
        return address;
    }

    /**
     * @brief geocoding with Google API
     * @param[in] gpsLat -> latitude
     * @param[in] gpsLong -> longitude
     * @param[in] mainFrameActivity -> activity
     * @param[in] setAddress -> implements void complete(String result) from CallbackGeocoding
     * @return void
     */
    public void geocoding(final String gpsLat, final String gpsLong, Activity mainFrameActivity, CallbackGeocoding setAddress) {
        // Coordinates are concatenated exactly as given, without URL encoding.
        String url = mainFrameActivity.getResources().getString(R.string.GEOCODING_URL) + "?latlng=" + gpsLat + "," + gpsLong + "&key=YOUR_API_KEY";
        final JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.GET, url, null,
                response -> {
                    Log.e("Response", response.toString());
                    try {
                        // An empty "results" array makes getJSONObject(0) throw, which ends in the
                        // "null" string below.
                        JSONArray placesArray = response.getJSONArray("results");
                        Log.e("formatted_address", placesArray.getJSONObject(0).getString("formatted_address"));
                        setAddress.complete(placesArray.getJSONObject(0).getString("formatted_address"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                        setAddress.complete("null");
                    }
                    gestionRequestVolley.cancelPendingRequests("json_obj_req_geo");
                },
                error -> {
                    // HTTP and network errors deliver the literal string "null", the same value as
                    // a parse failure.
                    setAddress.complete("null");
                    gestionRequestVolley.cancelPendingRequests("json_obj_req_geo");
                });
        // The request runs asynchronously; either listener fires later on Volley's delivery
        // thread.
        gestionRequestVolley.addToRequestQueue(jsonObjReq, "json_obj_req_geo", mainFrameActivity);
    }
}
