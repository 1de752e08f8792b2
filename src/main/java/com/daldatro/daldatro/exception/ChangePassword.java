/*
 * Sends a password change for a given user and reports the result through AppController's alert
 * dialog. changePasswordRequest posts the new password, the old password and the username as JSON,
 * and shows a progress dialog until either callback runs. Each callback maps the reply or the HTTP
 * status to a message, then cancels anything still pending under the "json_obj_req" tag. Although
 * the class extends AppCompatActivity, this method uses only the activity passed in for its
 * resources and dialogs.
 */
package com.daldatro.daldatro.exception;

import android.app.Activity;
import android.app.ProgressDialog;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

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

public class ChangePassword extends AppCompatActivity {

    private final GestionRequestVolley gestionRequestVolley = new GestionRequestVolley();

    public void changePasswordRequest(String username, String oldPassword, String newPassword, Activity activity) {


        HashMap<String, Object> params = new HashMap<>();
        params.put("newpassword",newPassword);
        params.put("oldpassword",oldPassword);
        params.put("username",username);

        final ProgressDialog loading = new ProgressDialog(activity);
        loading.setMessage(activity.getResources().getString(R.string.loading));
        loading.show();

        JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.POST, activity.getResources().getString(R.string.CHANGE_PASSWORD_URL), new JSONObject(params),
                response -> {
                    loading.dismiss();
                    // Parsing json object response
                    // response will be a json object
                    Log.i("Response: ", response.toString());
                    String status;
                    String msg = "";
                    try {
                        status = response.getString("status");
                        // msg is read before the status check, so a reply without "msg" lands in
                        // the catch block even when status is "OK".
                        msg = response.getString("msg");

                        // Because "OK" has no regex characters, matches acts as an exact,
                        // case-sensitive comparison here: a status of "ok" shows the server's msg
                        // as an error.
                        if (status.matches("OK")) {
                            AppController.getInstance().alert(activity.getResources().getString(R.string.success),activity.getResources().getString(R.string.password_change_201), activity);
                        } else {
                            AppController.getInstance().alert(activity.getResources().getString(R.string.error),msg, activity);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        // Any parse failure is reported with the connection-failure text, not with
                        // the exception's message.
                        AppController.getInstance().alert(activity.getResources().getString(R.string.error), activity.getResources().getString(R.string.Internet_connection_failed), activity);
                    }

                    gestionRequestVolley.cancelPendingRequests("json_obj_req");
                },
                error -> {
                    loading.dismiss();
                    if(error.networkResponse != null) {
                        String serverCode = String.valueOf(error.networkResponse.statusCode);
                        // Known status codes map to fixed texts: 401 to password_not_match and 406
                        // to user_id_unknown; any other code shows error.toString().
                        if (serverCode.equals("401")) {
                            AppController.getInstance().alert(activity.getResources().getString(R.string.error),activity.getResources().getString(R.string.password_not_match), activity);
                        } else if (serverCode.equals("406")) {
                            AppController.getInstance().alert(activity.getResources().getString(R.string.error),activity.getResources().getString(R.string.user_id_unknown), activity);
                        } else {
                            AppController.getInstance().alert(activity.getResources().getString(R.string.error),error.toString(), activity);
                        }

                    } else {
                        // A null networkResponse means no HTTP answer arrived, so only the generic
                        // failure text is shown.
                        AppController.getInstance().alert(activity.getResources().getString(R.string.error),activity.getResources().getString(R.string.alert_request_failed), activity);
                    }
                    gestionRequestVolley.cancelPendingRequests("json_obj_req");
                }) {


            /**
             * Passing some request headers
             */
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<>();
                // Both headers are rebuilt on every call; the key header's value comes from the
                // LOCATME_KEY string resource.
                headers.put("x-locatme-key", activity.getResources().getString(R.string.LOCATME_KEY));
                headers.put("Content-Type", "application/json");

                return headers;
            }

        };
        // The request is queued under the same tag that both callbacks cancel once they finish.
        gestionRequestVolley.addToRequestQueue(jsonObjReq, "json_obj_req", activity);
    }
}
