/*
 * Sends a request that changes a device's status on the server and reports the result in a
 * full-screen dialog. changeStatut records the device in device_list, builds a JSON body with the
 * saved username, that list and the status name, shows a progress dialog and queues the request.
 * Volley then calls onStatutResponse or onStatutError. Each cancels the progress dialog before
 * calling alertRefreshDeviceList, whose button restarts the activity. Error texts come from
 * RemoveDevice.getErrorMessage.
 */
package fr.daldatro.daldatro.devicePopupMenu;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import fr.daldatro.daldatro.GestionRequestVolley;
import fr.daldatro.daldatro.R;
import fr.daldatro.daldatro.SaveSharedPreference;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ChangeDeviceStatut {
    private final GestionRequestVolley gestionRequestVolley = new GestionRequestVolley();

    /**
     * Sent as devices_list_id. changeStatut removes index 0 before adding the device, so a list
     * that starts with at most one entry ends up holding just the current device.
     */
    public List<String> device_list = new ArrayList<String>();

    /**
     * Shows the result dialog and restarts the activity when confirmed
     */

    private void alertRefreshDeviceList(String title, String body, final Activity activity) {
        final Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.custom_alert_single_button);
        dialog.getWindow().setBackgroundDrawable(null);
        // MATCH_PARENT for both sides, together with the null background, makes the dialog cover
        // the whole window.
        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        ((TextView) dialog.findViewById(R.id.title)).setText(title);
        ((TextView) dialog.findViewById(R.id.content)).setText(body);

        dialog.show();

        Button button_ok = (Button) dialog.findViewById(R.id.button_confirm);
        button_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                // Finishing the activity and then starting its own intent recreates the screen
                // from the same intent.
                activity.finish();
                activity.startActivity(activity.getIntent());
            }
        });
    }

    public void changeStatut(final String my_device, final String statutName, final Activity activity) {


        //Remove previous device and add current device
        if (device_list.size() > 0) {

            device_list.remove(0);
            device_list.add(my_device);
        } else {
            device_list.add(my_device);
        }

        String tag_json_obj = "json_obj_req";

        //Generating Json Object to Send with Request
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("username", SaveSharedPreference.getUserName(activity));
        params.put("devices_list_id", device_list);
        params.put("status", statutName);

        //Creating ProgressDialog
        final ProgressDialog pDialog = new ProgressDialog(activity);
        pDialog.setMessage("Waiting...");
        pDialog.show();

        //Initializing new Volley json request using POST method
        JsonObjectRequest jsonObjReq = new JsonObjectRequest(activity.getResources().getString(R.string.STATUS_URL), new JSONObject(params),
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        onStatutResponse(pDialog, statutName, activity, response);

                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                onStatutError(pDialog, activity, error);
            }
        }) {

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                // The request carries the key string resource and a JSON content type.
                headers.put("x-locatme-key", activity.getResources().getString(R.string.LOCATME_KEY));
                headers.put("Content-Type", "application/json");
                return headers;
            }

        };

        gestionRequestVolley.addToRequestQueue(jsonObjReq, tag_json_obj, activity);
    }

    /**
     * Both "status" and "msg" must be present, because getString throws on a missing key. A reply
     * lacking "msg" therefore goes to the toast even when status is "ok". Only the exact lowercase
     * "ok" counts as success, and in that case the status name is shown instead of the server's
     * message.
     */
    void onStatutResponse(ProgressDialog pDialog, String statutName, Activity activity, JSONObject response) {
        pDialog.cancel();
        Log.i("Response: ", response.toString());
        try {
            String status = response.getString("status");
            String message_succeed = response.getString("msg");
            if (status.equals("ok")) {
                alertRefreshDeviceList("Success ", "Status is changed to " + statutName, activity);

            } else {
                alertRefreshDeviceList("Error", message_succeed, activity);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            Toast.makeText(activity, "Error: " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    void onStatutError(ProgressDialog pDialog, Activity activity, VolleyError error) {
        pDialog.cancel();

        // Error mapping is borrowed from RemoveDevice, so both popup actions show the same texts;
        // for example, a timeout with no response shows "Time out".
        String message = new RemoveDevice().getErrorMessage(error);
        alertRefreshDeviceList("Error", message, activity);
    }

}
