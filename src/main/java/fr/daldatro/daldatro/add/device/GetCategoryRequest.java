/*
 * Asks the server whether a device, given by its brand name, can be registered, then opens
 * AddNewDeviceActivity in new-device mode if it can. A progress dialog covers the request and is
 * hidden in both callbacks; a status of "KO" shows the server's message instead. Errors are
 * reported by alert depending on the HTTP status, timeout or other failure, and the request tag is
 * cancelled once either callback runs.
 */
package fr.daldatro.daldatro.add.device;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.toolbox.JsonObjectRequest;

import fr.daldatro.daldatro.AppController;
import fr.daldatro.daldatro.GestionRequestVolley;
import fr.daldatro.daldatro.R;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class GetCategoryRequest {

    private final GestionRequestVolley gestionRequestVolley = new GestionRequestVolley();

    /**
     * The email and device address are not sent to the server; they are only passed on as extras
     * to the next activity.
     */
    public void getCategory(Activity activity, String email, String deviceAddress, String deviceName) {
        Map<String, String> jsonParams = new HashMap<>();
        jsonParams.put("device_brandname", deviceName);
        // The MAC address field is always sent as an empty string; only the brand name is sent
        // with a value.
        jsonParams.put("device_macaddress", "");
        final ProgressDialog mProgressDialog = new ProgressDialog(activity);
        mProgressDialog.setMessage("Loading...");
        mProgressDialog.show();
        JsonObjectRequest req = new JsonObjectRequest(Request.Method.POST, activity.getResources().getString(R.string.GET_CATEGORY_URL),
                new JSONObject(jsonParams), response -> {
                    mProgressDialog.hide();
                    Log.i("Response: ", response.toString());
                    try {
                        // Parsing json object response
                        if (response.has("status")) {
                            // A response without "status" only hides the dialog and does nothing
                            // more; any status other than "KO" counts as accepted.
                            String statut = response.getString("status");
                            if (statut.equals("KO")) {
                                AppController.getInstance().alert("Failed", "Your device cannot be registered. " + response.getString("msg"), activity);
                            } else {
                                // The empty image URL and "newDevice" make the next screen start
                                // in add mode with the image view hidden.
                                activity.startActivity(
                                        // Notre prochaine Activité
                                        new Intent(activity, AddNewDeviceActivity.class)
                                                // on ajoute des data à iTntent.
                                                .putExtra("email", email)
                                                .putExtra("deviceAddress", deviceAddress)
                                                .putExtra("deviceName", deviceName)
                                                .putExtra("deviceImageUrl", "")
                                                .putExtra("statut", "newDevice"));
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        AppController.getInstance().alert("Error", e.getLocalizedMessage(), activity);
                    }
                    gestionRequestVolley.cancelPendingRequests("json_obj_req_get_category");
                }, error -> {
                    mProgressDialog.hide();
                    // With an HTTP response, only status 401 with a body gives an alert, showing
                    // the body's "msg"; other codes are only logged.
                    if(error.networkResponse != null) {
                        String statusNet = String.valueOf(error.networkResponse.statusCode);
                        NetworkResponse networkResponse = error.networkResponse;
                        if (error.networkResponse.data != null) {
                            //Error wth network response
                            String body = null;
                            // A body that isn't JSON, or that has no "msg", makes the
                            // JSONException alert show instead.
                            if (statusNet.equals("401")) {
                                try {
                                    body = new String(networkResponse.data);
                                    JSONObject data = new JSONObject(body);
                                    String msg = data.getString("msg");
                                    Log.i("Response error: ", body);
                                    AppController.getInstance().alert("Error", msg, activity);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    AppController.getInstance().alert("Error", e.getLocalizedMessage(), activity);
                                }
                            }
                        }
                    }
                    else if (error.toString().equals("com.android.volley.TimeoutError")) {
                        AppController.getInstance().alert("Error", "Time out", activity);
                    } else {
                        AppController.getInstance().alert("Error", error.getLocalizedMessage(), activity);
                    }
                    Log.i("Response: ", String.valueOf(error.getLocalizedMessage()));
                    gestionRequestVolley.cancelPendingRequests("json_obj_req_get_category");
                }) {

            /**
             * Passing some request headers
             * */
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String>  params = new HashMap<>();
                // The same key header and content type as the upload request, read from the
                // calling activity's resources.
                params.put("x-locatme-key", activity.getResources().getString(R.string.LOCATME_KEY));
                params.put("Content-Type", "application/json");
                return params;
            }

        };
        // Queued under "json_obj_req_get_category", the tag both callbacks cancel once they are
        // done.
        gestionRequestVolley.addToRequestQueue(req, "json_obj_req_get_category", activity);
    }
}
