/*
 * Asks the server whether a device name is accepted and, if so, opens AddNewDeviceActivity in add
 * mode. getCategory posts a JSON body and shows a progress dialog until either callback runs. Each
 * callback turns a "KO" status, an HTTP 401 body or a transport failure into an alert.
 */
package com.daldatro.daldatro.add.device;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.toolbox.JsonObjectRequest;
import com.daldatro.daldatro.AppController;
import com.daldatro.daldatro.GestionRequestVolley;
import com.daldatro.daldatro.R;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class GetCategoryRequest {
    private final GestionRequestVolley gestionRequestVolley = new GestionRequestVolley();//gestion des requêtes volley


    /**
     * The activity supplies the resources, the dialogs and the context for the next screen. email
     * and deviceAddress are not sent here; they are only forwarded as extras.
     */
    public void getCategory(Activity activity,String email, String deviceAddress, String deviceName) {

        final HashMap<String,String> getCategoryParams = new HashMap<>();
        // Only the name identifies the device to this endpoint; the MAC address field is sent
        // empty.
        getCategoryParams.put("device_brandname",deviceName);
        getCategoryParams.put("device_macaddress","");

        final String URL = activity.getResources().getString(R.string.GET_CATEGORY_URL);
        final ProgressDialog pDialog = new ProgressDialog(activity);
        pDialog.setMessage(activity.getResources().getString(R.string.loading));
        pDialog.show();

        final String tag_json_obj_get_category = "json_obj_req_get_category";

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST,
                URL , new JSONObject(getCategoryParams),
                response -> {
                    pDialog.cancel();
                    Log.i("Response: ", response.toString());
                    try {

                            // A reply without "status" only closes the dialog, with no alert and
                            // no navigation.
                            if (response.has("status")) {
                                // A "KO" status appends the server's msg to the localized
                                // cannot-register text.
                                if (response.getString("status").equals("KO")) {
                                    AppController.getInstance().alert(activity.getResources().getString(R.string.error), activity.getResources().getString(R.string.device_cannot_registered)+response.getString("msg"), activity);
                                } else {
                                    // These extras match what AddNewDeviceActivity reads. "statut"
                                    // set to "newDevice" selects add mode and the add URL, and the
                                    // empty image URL is never loaded in that mode.
                                    Intent intent = new Intent(activity, AddNewDeviceActivity.class);
                                    intent.putExtra("email", email);
                                    intent.putExtra("deviceAddress", deviceAddress);
                                    intent.putExtra("deviceName", deviceName);
                                    intent.putExtra("deviceImageUrl","");
                                    intent.putExtra("statut", "newDevice");
                                    activity.startActivity(intent);


                                }
                            }

                    } catch (JSONException e) {
                        e.printStackTrace();
                        AppController.getInstance().alert(activity.getResources().getString(R.string.error), e.getLocalizedMessage(), activity);
                    }
                    gestionRequestVolley.cancelPendingRequests(tag_json_obj_get_category);

                },
                error -> {
                    pDialog.cancel();
                    // With an HTTP reply, only status 401 with a body raises an alert, which shows
                    // its msg; other codes just close the dialog.
                    if (error.networkResponse != null) {
                        String codeError = String.valueOf(error.networkResponse.statusCode);

                        if (error.networkResponse.data != null) {
                            try {
                                if (codeError.equals("401")) {
                                    String json = new String(error.networkResponse.data);
                                    JSONObject response = new JSONObject(json);
                                    Log.i("Response error: ", json);

                                    AppController.getInstance().alert(activity.getResources().getString(R.string.error), response.getString("msg"), activity);
                                }

                            } catch (JSONException e) {
                                e.printStackTrace();
                                AppController.getInstance().alert(activity.getResources().getString(R.string.error), e.getLocalizedMessage(), activity);
                            }
                        }
                    } else {
                        // Throwable.toString returns the bare class name when the error has no
                        // message, so this detects a TimeoutError without a message. Other
                        // failures show Volley's localized message.
                        if (error.toString().equals("com.android.volley.TimeoutError")) {
                            AppController.getInstance().alert(activity.getResources().getString(R.string.error), activity.getResources().getString(R.string.Time_out), activity);
                        }else
                            AppController.getInstance().alert(activity.getResources().getString(R.string.error), error.getLocalizedMessage(), activity);

                    }
                    gestionRequestVolley.cancelPendingRequests(tag_json_obj_get_category);

                }) {

            //adding My headers
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                params.put("x-locatme-key", activity.getResources().getString(R.string.LOCATME_KEY));
                params.put("Content-Type", "application/json");
                return params;
            }
        };

        // The request is queued under a fixed tag, which both callbacks later pass to
        // cancelPendingRequests.
        gestionRequestVolley.addToRequestQueue(jsonObjectRequest, tag_json_obj_get_category,activity);

    }
}
