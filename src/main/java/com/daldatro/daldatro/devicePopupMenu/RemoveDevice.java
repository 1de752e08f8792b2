/*
 * Deletes a device for the stored user through a JSON request and tells the user the result.
 * removeDevice shows a progress dialog and queues the request under the tag "json_obj_req_remove".
 * Either callback closes the progress dialog, shows one alert and then cancels requests still
 * pending under that tag. Only replies that parse with both fields go through
 * alertRefreshDeviceList, whose close button relaunches the activity; parse failures and network
 * or server errors use AppController's alert instead. getErrorMessage turns a VolleyError into a
 * message string by status code, without showing anything.
 */
package com.daldatro.daldatro.devicePopupMenu;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.daldatro.daldatro.AppController;
import com.daldatro.daldatro.GestionRequestVolley;
import com.daldatro.daldatro.R;
import com.daldatro.daldatro.SaveSharedPreference;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;

public class RemoveDevice {

    private final GestionRequestVolley gestionRequestVolley = new GestionRequestVolley();

    public void removeDevice(String device_id, Activity activity) {

        HashMap<String, Object> params = new HashMap<>();
        params.put("username",SaveSharedPreference.getUserName(activity));
        params.put("device_id", device_id);

        final ProgressDialog loading = new ProgressDialog(activity);
        loading.setMessage(activity.getResources().getString(R.string.loading));
        loading.show();

        JsonObjectRequest jsonObjReq = new JsonObjectRequest(activity.getResources().getString(R.string.REMOVE_URL), new JSONObject(params),
                response -> {
                    loading.cancel();
                    String status;
                    String msg = "";
                    try {
                        status = response.getString("status");
                        // Both "status" and "msg" are required: getString throws when either is
                        // missing, so a successful reply without "msg" ends in the catch block.
                        msg = response.getString("msg");

                        // Only the exact value "KO" counts as a failure and shows the server's
                        // msg; any other status, such as "OK" or "ok", shows the fixed success
                        // text.
                        if (status.equals("KO")) {
                            alertRefreshDeviceList(activity.getResources().getString(R.string.error),msg, activity);
                        }
                        else{
                            alertRefreshDeviceList(activity.getResources().getString(R.string.success),activity.getResources().getString(R.string.device_delete_201), activity);

                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                        // The exception's own message becomes the alert text.
                        AppController.getInstance().alert(activity.getResources().getString(R.string.error), e.getMessage(), activity);
                    }


                    // Runs after every parse outcome and clears anything else still queued under
                    // this request's tag.
                    gestionRequestVolley.cancelPendingRequests("json_obj_req_remove");
                },
                error -> {
                    loading.dismiss();
                    // A null error shows no alert, but the code still reaches the cancel below.
                    if(error != null) {
                        if (error.networkResponse != null) {
                            String serverCode = String.valueOf(error.networkResponse.statusCode);
                            String json = "";
                            NetworkResponse response = error.networkResponse;

                            if ((error.networkResponse.data != null)){
                                String jsonError = new String(response.data);
                                // trimMessage pulls the "msg" value out of the body; json stays ""
                                // when the response carries no data.
                                json = AppController.getInstance().trimMessage(jsonError, "msg");
                            }

                            // Only 401 goes through message matching; any other HTTP status shows
                            // error.toString() directly.
                            if (serverCode.equals("401")) {
                                System.out.println("json = " + json + ", string = " + activity.getResources().getString(R.string.device_delete_401));
                                // matches tests the whole string as a regular expression, and
                                // these patterns hold no special characters, so each acts as an
                                // exact, case-sensitive comparison with the server's msg.
                                if(json.matches("Device not owned by user")) {
                                    AppController.getInstance().alert(activity.getResources().getString(R.string.error),activity.getResources().getString(R.string.device_delete_401), activity);
                                    // Returning here skips the cancelPendingRequests call at the
                                    // end of this callback.
                                    return;
                                }
                                if(json.matches("Can’t delete device")) {
                                    AppController.getInstance().alert(activity.getResources().getString(R.string.error),activity.getResources().getString(R.string.device_delete_401_cannot_delete), activity);
                                    return;
                                }
                                if(json.matches("Unknown user")) {
                                    AppController.getInstance().alert(activity.getResources().getString(R.string.error),activity.getResources().getString(R.string.device_delete_401_unknown), activity);
                                    return;
                                }
                                // A 401 whose msg matches none of the three known texts shows the
                                // raw msg, which is "" when the body was empty.
                                AppController.getInstance().alert(activity.getResources().getString(R.string.error),json, activity);
                            } else {
                                AppController.getInstance().alert(activity.getResources().getString(R.string.error),error.toString(), activity);
                            }
                        } else {
                            // A null networkResponse means no HTTP answer arrived, so only the
                            // generic failure text is shown.
                            AppController.getInstance().alert(activity.getResources().getString(R.string.error),activity.getResources().getString(R.string.alert_request_failed), activity);
                        }
                    }
                    gestionRequestVolley.cancelPendingRequests("json_obj_req_remove");
                }) {
            /**
             * Passing some request headers
             */
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<>();
                headers.put("x-locatme-key", activity.getResources().getString(R.string.LOCATME_KEY));
                headers.put("Content-Type", "application/json");

                return headers;
            }

        };


        gestionRequestVolley.addToRequestQueue(jsonObjReq, "json_obj_req_remove", activity);
    }

    /**
     * Builds an error text without showing it. A 401 returns the body's msg, which is null when
     * the body has no data; other codes give the generic failure text. With no response, "Time
     * out" is returned only when error.toString() equals the bare class name, which
     * Throwable.toString produces only when the error's message is null.
     */
    public String getErrorMessage(VolleyError error, Activity activity){

        String result = null;
        if(error.networkResponse != null) {
            String serverCode = String.valueOf(error.networkResponse.statusCode);
            String json = null;
            NetworkResponse response = error.networkResponse;

            if ((error.networkResponse.data != null)){
                String jsonError = new String(response.data);
                json = AppController.getInstance().trimMessage(jsonError, "msg");
            }

            if (serverCode.equals("401")) {
                result = json;
            }else{
                result = activity.getResources().getString(R.string.alert_request_failed);
            }
        }else {
            String str = error.toString();
            String compareTOut = "com.android.volley.TimeoutError";
            if (str.equals(compareTOut)){
                result = "Time out";
            } else {
                result = activity.getResources().getString(R.string.alert_request_failed);
            }
        }
        return result;
    }

    /**
     * Closing this full-screen dialog finishes the activity and starts it again with its own
     * intent, so the screen reloads after a successful or refused removal.
     */
    private void alertRefreshDeviceList(String title, String content, Activity activity) {

        final Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.custom_alert_single_button);
        dialog.getWindow().setBackgroundDrawable(null);
        dialog.getWindow().setLayout(MATCH_PARENT, MATCH_PARENT);

        TextView titleText = dialog.findViewById(R.id.title);
        titleText.setText(title);
        TextView contentText = dialog.findViewById(R.id.content);
        contentText.setText(content);

        dialog.show();

        Button close = dialog.findViewById(R.id.button_confirm);
        close.setOnClickListener(v -> {
            dialog.dismiss();
            activity.finish();
            activity.startActivity(activity.getIntent());

        });
    }
}
