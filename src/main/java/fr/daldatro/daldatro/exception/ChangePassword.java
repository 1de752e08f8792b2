/*
 * Sends a password change for a given username and reports the server's answer through
 * AppController alerts. changePasswordRequest posts the new and old passwords with the username
 * while a progress dialog shows. The success and error callbacks dismiss it, pick an alert text
 * and then cancel pending requests tagged "json_obj_req". Every step acts on the activity passed
 * in, not on this class's own activity instance.
 */
package fr.daldatro.daldatro.exception;

import android.app.Activity;
import android.app.ProgressDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import fr.daldatro.daldatro.AppController;
import fr.daldatro.daldatro.GestionRequestVolley;
import fr.daldatro.daldatro.R;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ChangePassword extends AppCompatActivity {
    private final GestionRequestVolley gestionRequestVolley = new GestionRequestVolley();

    public void changePasswordRequest(final String username, final String oldPassword, final String newpassword, final Activity activity) {
        //Generating Json Object to Send with Request
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("newpassword", newpassword);
        params.put("oldpassword", oldPassword);
        params.put("username", username);

        //Creating ProgressDialog
        final ProgressDialog pDialog = new ProgressDialog(activity);
        pDialog.setMessage("Loading...");
        pDialog.show();

        //Initializing new Volley json request using POST method

        JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.POST, activity.getResources().getString(R.string.CHANGE_PASSWORD_URL), new JSONObject(params),
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        onChangePasswordResponse(pDialog, activity, response);
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                onChangePasswordError(pDialog, activity, error);
            }
        }) {

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("x-locatme-key", activity.getResources().getString(R.string.LOCATME_KEY));
                headers.put("Content-Type", "application/json");
                return headers;
            }

        };

        // This tag is the same literal that ChangeDeviceStatut uses for its status request.
        gestionRequestVolley.addToRequestQueue(jsonObjReq, "json_obj_req", activity);
    }

    void onChangePasswordResponse(ProgressDialog pDialog, Activity activity, JSONObject response) {

        pDialog.dismiss();
        Log.i("Response: ", response.toString());
        try {
            String status = response.getString("status");
            String message_succeed = response.getString("msg");
            // "OK" has no regex metacharacters, so matches acts as an exact, case-sensitive
            // comparison, and "ok" would be reported as an error. Whatever the status, the alert
            // text is the server's "msg".
            if (status.matches("OK")) {
                AppController.getInstance().alert("Success", message_succeed, activity);
            } else {
                AppController.getInstance().alert("Error", message_succeed, activity);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            Toast.makeText(activity, "Error: " + e.getMessage(), Toast.LENGTH_LONG).show();
            // A malformed reply is reported to the user as a connection failure, while the toast
            // shows the raw parse message.
            AppController.getInstance().alert("Error", "Internet connection failed", activity);

        }
        gestionRequestVolley.cancelPendingRequests("json_obj_req");
    }

    void onChangePasswordError(ProgressDialog pDialog, Activity activity, VolleyError error) {
        pDialog.dismiss();
        if (error.networkResponse != null) {
            String status = String.valueOf(error.networkResponse.statusCode);
            NetworkResponse response = error.networkResponse;
            if (error.networkResponse.data != null) {
                String res = new String(response.data);
                AppController.getInstance().trimMessage(res, "msg");
            }
            // Status codes map to fixed texts: 401 shows a password-mismatch text and 406 an
            // unknown-user text. Any other code shows the error's toString.
            if (status.equals("401")) {
                AppController.getInstance().alert("Error", "Password did not match", activity);
            } else if (status.equals("406")) {
                AppController.getInstance().alert("Error", "User id unknown", activity);
            } else {
                AppController.getInstance().alert("Error", error.toString(), activity);
            }
        } else {
            // With no HTTP response at all, the text comes from the alert_request_failed string
            // resource.
            AppController.getInstance().alert("Error", activity.getResources().getString(R.string.alert_request_failed), activity);
        }
        // Cancelling by tag runs after every error path, as it does in the response handler.
        gestionRequestVolley.cancelPendingRequests("json_obj_req");
    }


}
