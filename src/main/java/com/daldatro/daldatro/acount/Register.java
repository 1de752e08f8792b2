/*
 * Builds and sends the account-creation request for the registration flow and turns the server's
 * reply into an alert on the calling activity. register reads a device identifier from
 * getMacAddress and packs it with the email and password into a JSON body. It then shows a
 * progress dialog and queues a Volley request under the tag "json_obj_req" through the
 * GestionRequestVolley field. The success and error listeners each dismiss the dialog, choose an
 * alert from the response status or body, and then cancel pending requests with the same tag. The
 * caller passes its own activity, which hosts the dialog and alerts and supplies every string
 * resource.
 */
package com.daldatro.daldatro.acount;

import android.app.Activity;
import android.app.ProgressDialog;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.toolbox.JsonObjectRequest;
import com.daldatro.daldatro.AppController;
import com.daldatro.daldatro.GestionRequestVolley;
import com.daldatro.daldatro.R;

import fr.zalteno.locatme.internal.AppLog;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Register extends AppCompatActivity {

    /**
     * One helper per Register object; the same tag string ties the queueing call to the cancel
     * calls in both listeners.
     */
    private final GestionRequestVolley gestionRequestVolley = new GestionRequestVolley();
    private String devMacAddress ;

    /**
     * Returns the hardware address of "eth1", or of "wlan0" when "eth1" does not exist, as
     * colon-separated upper-case hex pairs. A missing interface, a null address or a
     * SocketException all yield the same fixed fallback string.
     */
    private String getMacAddress() {
        try {
            NetworkInterface networkInterface = NetworkInterface.getByName("eth1");
            if (networkInterface == null) {
                networkInterface = NetworkInterface.getByName("wlan0");
            }
            if (networkInterface == null)
                return "02:00:00:00:00:02";

            byte[] macBytes = networkInterface.getHardwareAddress();
            if (macBytes == null)
                return "02:00:00:00:00:02";
            StringBuilder res1 = new StringBuilder();
            // Each byte becomes two hex digits plus a colon, so bytes 0x1A, 0x2B give "1A:2B:";
            // the trailing colon is removed below, leaving "1A:2B".
            for (byte b : macBytes) {
                res1.append(String.format("%02X:", b));
            }
            // The length check keeps deleteCharAt from running on an empty builder when the
            // interface reports a zero-length address.
            if (res1.length() > 0) {
                res1.deleteCharAt(res1.length() - 1);
            }
            return res1.toString();

        } catch (SocketException e) {
            e.printStackTrace();

        }
        return "02:00:00:00:00:02";
    }


    /**
     * email and password must be non-null, since matches is called on both. An empty value in
     * either skips the network call and shows the enter-email-and-password alert instead.
     */
    public void register(String email, String password, Activity currentActivity) {


        // Recomputed on every call, so the field holds the identifier sent with the latest
        // request.
        devMacAddress = getMacAddress();

        //if edittext is empty
       if( !email.matches("") && !password.matches("")){

            // The name and role fields are sent as empty strings; only email, password and device
            // carry values.
            HashMap<String, String> params = new HashMap<String, String>();
            params.put("firstname", "");
            params.put("lastname", "");
            params.put("email", email);
            params.put("password", password);
            params.put("device", devMacAddress);
            params.put("role", "");

            System.out.println("email: " + email + ", device: " + devMacAddress);


            final ProgressDialog pDialog = new ProgressDialog(currentActivity);
            pDialog.setMessage(currentActivity.getResources().getString(R.string.loading));
            pDialog.show();

            // The JSON body is built from the map, and getHeaders below adds the key header and
            // the JSON content type to this POST.
            JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.POST,
                    currentActivity.getResources().getString(R.string.REGISTER_URL), new JSONObject(params),
                    response -> {
                        pDialog.dismiss();
                        AppLog.d("Response: ", response.toString());
                        try {
                            // getString throws JSONException when "status" or "msg" is absent,
                            // which lands in the catch and shows the connection-failed alert.
                            String getStatus = response.getString("status");
                            String getMsg = response.getString("msg");

                            // Only an exact "OK" status counts as success and shows the created
                            // message through alertWithEvent; any other status shows the server's
                            // "msg" text.
                            if (getStatus.matches("OK")) {

                                AppController.getInstance().alertWithEvent(currentActivity.getResources().getString(R.string.success),currentActivity.getResources().getString(R.string.create_201),currentActivity);
                            } else {

                                AppController.getInstance().alert(currentActivity.getResources().getString(R.string.error), getMsg, currentActivity);
                            }
                        } catch (JSONException e) {
                            //Alert network problem
                            AppController.getInstance().alert(currentActivity.getResources().getString(R.string.error),currentActivity.getResources().getString(R.string.Internet_connection_failed),currentActivity);
                            e.printStackTrace();
                        }
                        gestionRequestVolley.cancelPendingRequests("json_obj_req");

                    },  error -> {
                        pDialog.dismiss();

                        String StatusCode ="";

                        String MessageError="";


                        //if response status code isn't null
                        if (error != null) {
                        // With no network response there is no status code, so the generic
                        // request-failed alert is shown.
                        if (error.networkResponse != null) {
                            StatusCode = String.valueOf(error.networkResponse.statusCode);
                            final NetworkResponse networkResponse = error.networkResponse;

                            if (error.networkResponse.data != null) {
                                // The body is decoded with the platform default charset, and its
                                // "msg" value is pulled out by trimMessage for the 401 check
                                // below.
                                final String body = new String(networkResponse.data);
                                MessageError = AppController.getInstance().trimMessage(body, "msg");
                            }


                            // we display a message according to the status code
                            if (StatusCode.equals("401")){


                                AppLog.e(currentActivity.getLocalClassName(),"statusCode.equals " + MessageError.toString());
                                // A 401 whose message is exactly "User already registered" maps to
                                // the already-created alert. Any other 401, including one with no
                                // body where MessageError stays "", maps to the generic 401 alert.
                                if(MessageError.toString().matches("User already registered")){

                                    AppController.getInstance().alert(currentActivity.getResources().getString(R.string.error),currentActivity.getResources().getString(R.string.create_401_already_created),currentActivity);

                                }else{

                                    AppController.getInstance().alert(currentActivity.getResources().getString(R.string.error),currentActivity.getResources().getString(R.string.create_401),currentActivity);
                                }
                            }


                            else {

                                // Statuses other than 401 show the VolleyError's own text.
                                AppController.getInstance().alert(currentActivity.getResources().getString(R.string.error), error.toString(), currentActivity);
                            }
                        } else {
                            //Alert network problem
                            AppController.getInstance().alert(currentActivity.getResources().getString(R.string.error), currentActivity.getResources().getString(R.string.alert_request_failed), currentActivity);
                        }
                    }
                    // Runs after every error branch, mirroring the cleanup in the success
                    // listener.
                    gestionRequestVolley.cancelPendingRequests("json_obj_req");

                    }){

                     @Override
                     public Map<String, String> getHeaders() throws AuthFailureError {
                         Map<String, String> params = new HashMap<String, String>();
                         params.put("x-locatme-key", currentActivity.getResources().getString(R.string.LOCATME_KEY));
                         params.put("Content-Type", "application/json");
                         return params;
                     }
             };

            // Adding request to request queue
            gestionRequestVolley.addToRequestQueue(jsonObjReq, "json_obj_req", currentActivity);


        }else{
            //alert if edittext is empty
            AppController.getInstance().alert(currentActivity.getResources().getString(R.string.error),currentActivity.getResources().getString(R.string.enter_email_password_register),currentActivity);
        }
    }


}
