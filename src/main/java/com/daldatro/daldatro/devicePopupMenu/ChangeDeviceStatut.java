/*
 * Sends a request that sets a device's status for the stored user, then reports the outcome in a
 * full-screen dialog. changeStatut puts the device id into device_list, builds the JSON body,
 * shows a progress dialog and queues the request. Both the success and error callbacks close the
 * progress dialog and end in alertRefreshDeviceList. Closing that dialog finishes the calling
 * activity and starts it again with its own intent, so the screen reloads whatever the outcome.
 */
package com.daldatro.daldatro.devicePopupMenu;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.util.Log;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.daldatro.daldatro.GestionRequestVolley;
import com.daldatro.daldatro.R;
import com.daldatro.daldatro.SaveSharedPreference;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;

public class ChangeDeviceStatut {

    private final GestionRequestVolley gestionRequestVolley = new GestionRequestVolley();

    /**
     * Sent as "devices_list_id". It is public and lives as long as this object, so its contents
     * carry over between calls on the same instance.
     */
    public List<String> device_list = new ArrayList<>();

    public void changeStatut(String device_id, String statut, Activity activity) {

        // Replaces the first entry instead of appending, so a list touched only here holds exactly
        // one id: calling with "A" and then "B" sends ["A"] and then ["B"].
        if (device_list.size() > 0) {
            device_list.remove(0);
            device_list.add(device_id);
        } else {
            device_list.add(device_id);
        }

        HashMap<String, Object> params = new HashMap<>();
        params.put("username",SaveSharedPreference.getUserName(activity));
        params.put("devices_list_id", device_list);
        params.put("status", statut);

        final ProgressDialog loading = new ProgressDialog(activity);
        loading.setMessage("Waiting...");
        loading.show();

        // No method is passed, and Volley's JsonObjectRequest then sends POST because the body is
        // non-null.
        JsonObjectRequest jsonObjReq = new JsonObjectRequest(activity.getResources().getString(R.string.STATUS_URL), new JSONObject(params),
                response -> {
                    loading.cancel();
                    Log.i("Response: ", response.toString());
                    String status;
                    try {
                        status = response.getString("status");
                        // The comparison is exact and case-sensitive, so "OK" or any other value
                        // takes the error branch.
                        if (status.equals("ok"))
                        {
                            String listStatus = "";
                            // Only "lost" and "stolen" get their own labels; any other statut
                            // value, "normal" included, shows the normal label.
                            switch(statut)
                            {
                                case "lost":
                                    listStatus = activity.getResources().getString(R.string.lost_label);
                                    break;
                                case "stolen":
                                    listStatus = activity.getResources().getString(R.string.stolen_label);
                                    break;
                                default:
                                    listStatus = activity.getResources().getString(R.string.normal_label);
                            }
                            alertRefreshDeviceList(activity.getResources().getString(R.string.success), activity.getResources().getString(R.string.status_changed_to) + " " + listStatus, activity);
                        }
                        else
                        {
                            // The same status_401 text is shown for a non-ok status, a missing
                            // "status" field and any network or server error.
                            alertRefreshDeviceList(activity.getResources().getString(R.string.error), activity.getResources().getString(R.string.status_401), activity);
                        }
                    } catch (JSONException e) {
                        // A response without "status" is logged and shown as a failed request.
                        e.printStackTrace();
                        alertRefreshDeviceList(activity.getResources().getString(R.string.error), activity.getResources().getString(R.string.status_401), activity);

                    }
                },
                error -> {
                    loading.cancel();
                    alertRefreshDeviceList(activity.getResources().getString(R.string.error), activity.getResources().getString(R.string.status_401), activity);
                }) {


            /**
             * Passing some request headers
             */
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<>();
                // Volley calls getHeaders when it sends the request, so these values are read from
                // string resources each time.
                headers.put("x-locatme-key", activity.getResources().getString(R.string.LOCATME_KEY));
                headers.put("Content-Type", "application/json");
                return headers;
            }

        };

        gestionRequestVolley.addToRequestQueue(jsonObjReq, "json_obj_req", activity);
    }

    /**
     * Builds an untitled dialog from custom_alert_single_button; the null background and
     * MATCH_PARENT size let the layout fill the whole screen.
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
        // Finishing the activity and then starting it with its own intent recreates the screen, so
        // it shows fresh data after a status change.
        close.setOnClickListener(v -> {
            dialog.dismiss();
                activity.finish();
                activity.startActivity(activity.getIntent());
        });
    }
}
