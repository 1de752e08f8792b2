/*
 * Asks the server to remove a device from the saved user's account and shows the outcome in a
 * full-screen dialog whose button restarts the activity. removeDevice posts the username and
 * device id while a progress dialog shows. The Volley callbacks close it, pick a message and call
 * alertRefreshDeviceList. getErrorMessage turns a Volley failure into display text and is also
 * used by ChangeDeviceStatut.
 */
package fr.daldatro.daldatro.devicePopupMenu;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import fr.daldatro.daldatro.AppController;
import fr.daldatro.daldatro.GestionRequestVolley;
import fr.daldatro.daldatro.R;
import fr.daldatro.daldatro.SaveSharedPreference;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class RemoveDevice {
    private final GestionRequestVolley gestionRequestVolley = new GestionRequestVolley();

    /**
     * Shows the result dialog and restarts the activity when confirmed
     */
    private void alertRefreshDeviceList(String title, String body, final Activity activity) {
        final Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.custom_alert_single_button);
        dialog.getWindow().setBackgroundDrawable(null);
        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        ((TextView) dialog.findViewById(R.id.title)).setText(title);
        ((TextView) dialog.findViewById(R.id.content)).setText(body);

        dialog.show();

        Button button_ok = (Button) dialog.findViewById(R.id.button_confirm);
        button_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                activity.finish();
                activity.startActivity(activity.getIntent());
            }
        });
    }


    /**
     * Uses the HTTP status when a response exists. A 401 keeps the "msg" field that trimMessage
     * takes from the body, or null if there was no body. Any other code, say 500, is replaced by
     * the disconnected text even when the body had a message. With no response, the only
     * distinction drawn is timeout versus disconnected.
     */
    public String getErrorMessage(VolleyError error) {
        String message = null;
        if (error.networkResponse != null) {
            String status = String.valueOf(error.networkResponse.statusCode);
            NetworkResponse response = error.networkResponse;
            if (error.networkResponse.data != null) {
                String res = new String(response.data);
                message = AppController.getInstance().trimMessage(res, "msg");
            }
            // Only a 401 keeps the server's message
            if (!status.equals("401")) {
                message = "Your smartphone is disconnected to the internet. Please connect to the internet and retry";
            }
        } else {
            // Throwable.toString gives the bare class name when the error has no message, so this
            // matches a message-less TimeoutError. A TimeoutError that carries a message falls
            // through to the disconnected text.
            if (error.toString().equals("com.android.volley.TimeoutError")) {
                message = "Time out";
            } else {
                message = "Your smartphone is disconnected to the internet. Please connect to the internet and retry";
            }
        }

        return message;
    }

    public void removeDevice(final String deviceID, final Activity activity) {

        // Both callbacks cancel this same tag by literal, so their strings must stay equal to it.
        final String tag_json_obj_remove = "json_obj_req_remove";

        //Generating Json Object to Send with Request
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("username", SaveSharedPreference.getUserName(activity));
        params.put("device_id", deviceID);

        //Creating ProgressDialog
        final ProgressDialog pDialogRemove = new ProgressDialog(activity);
        pDialogRemove.setMessage("Loading...");
        pDialogRemove.show();

        //Initializing new Volley json request using POST method
        JsonObjectRequest jsonObjReqRemove = new JsonObjectRequest(activity.getResources().getString(R.string.REMOVE_URL), new JSONObject(params),
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        onRemoveResponse(pDialogRemove, activity, response);
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                onRemoveError(pDialogRemove, activity, error);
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

        gestionRequestVolley.addToRequestQueue(jsonObjReqRemove, tag_json_obj_remove, activity);
    }

    /**
     * Only the exact uppercase "KO" is an error. Any other status, including "ok", is shown as
     * success with the server's message. A missing "status" or "msg" key throws and leads to both
     * a toast and an alert.
     */
    void onRemoveResponse(ProgressDialog pDialogRemove, Activity activity, JSONObject response) {
        pDialogRemove.cancel();
        try {
            String status = response.getString("status");
            String message_succeed = response.getString("msg");
            if (status.equals("KO")) {
                alertRefreshDeviceList("Error ", message_succeed, activity);
            } else {
                alertRefreshDeviceList("Success ", message_succeed, activity);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            Toast.makeText(activity, "Error: " + e.getMessage(), Toast.LENGTH_LONG).show();
            AppController.getInstance().alert("Error", e.getMessage(), activity);
        }
        // Runs after the reply has been handled, whether or not it parsed.
        gestionRequestVolley.cancelPendingRequests("json_obj_req_remove");
    }

    void onRemoveError(ProgressDialog pDialogRemove, Activity activity, VolleyError error) {
        // dismiss closes the dialog without firing a cancel listener, unlike the cancel call in
        // onRemoveResponse.
        pDialogRemove.dismiss();
        String message = getErrorMessage(error);
        gestionRequestVolley.cancelPendingRequests("json_obj_req_remove");
        // The dialog is shown even when getErrorMessage returns null, as it does for a 401 without
        // a body.
        alertRefreshDeviceList("Error ", message, activity);
    }
}
