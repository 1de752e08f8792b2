/*
 * Registers a new account by posting the entered email and password, this device's hardware
 * address and blank name and role fields as JSON to the register URL from resources. register
 * checks the inputs, shows a progress dialog, and queues a Volley request tagged "json_obj_req" on
 * its own GestionRequestVolley helper. Either callback then closes the dialog, shows the outcome
 * through AppController's alert on the passed activity, and cancels any other requests still
 * pending under that tag. The passed activity supplies all resources and dialogs.
 */
package fr.daldatro.daldatro.acount;

import android.app.Activity;
import android.app.ProgressDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import fr.daldatro.daldatro.AppController;
import fr.daldatro.daldatro.GestionRequestVolley;
import fr.daldatro.daldatro.R;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Register extends AppCompatActivity {
    /**
     * Queues the register request and cancels requests by tag once a callback has run.
     */
    private final GestionRequestVolley gestionRequestVolley = new GestionRequestVolley();
    /**
     * Refreshed by register on every call, just before the request body is built.
     */
    private String devMacAddress;

    //  Mac address getter, falls back to a fixed address when no interface is found
    private String getMacAddress() {
        // Tries the "eth1" interface first and "wlan0" second; any missing interface, missing
        // address or SocketException yields the same fixed fallback string.
        try {
            NetworkInterface intf = NetworkInterface.getByName("eth1");
            if (intf == null) {
                intf = NetworkInterface.getByName("wlan0");
            }
            if (intf == null) {
                return "02:00:00:00:00:02";
            }

            // getHardwareAddress returns null when the interface has no address or it cannot be
            // read.
            byte[] macArray = intf.getHardwareAddress();
            if (macArray == null) {
                return "02:00:00:00:00:02";
            }

            StringBuilder buf = new StringBuilder();
            // Each byte becomes two uppercase hex digits and a colon, with negative bytes printed
            // unsigned; bytes 0x0A and 0xFF give "0A:FF:".
            for (byte aMacArray : macArray) {
                buf.append(String.format("%02X:", aMacArray));
            }

            // Strips the trailing colon, so "0A:FF:" becomes "0A:FF"; an empty address array
            // leaves an empty string.
            if (buf.length() > 0) buf.deleteCharAt(buf.length() - 1);
            return buf.toString();
        } catch (SocketException ex) {
            ex.printStackTrace();
            return "02:00:00:00:00:02";
        }
    }

    /**
     * Runs when the server returns a JSON body; both "status" and "msg" must be present, or the
     * JSONException branch shows a toast and a generic alert instead.
     */
    void onRegisterResponse(ProgressDialog loading, Activity activity, JSONObject response) {
        loading.dismiss();
        Log.i("Response: ", response.toString());
        try {
            String status = response.getString("status");
            String msg = response.getString("msg");
            // matches takes a regex, and "OK" has no special characters, so only a status of
            // exactly "OK" counts as success.
            if (status.matches("OK")) {
                AppController.getInstance().alert("Success", msg, activity);
            } else {
                AppController.getInstance().alert("Error", msg, activity);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            Toast.makeText(activity, "Error: " + e.getMessage(),
                    Toast.LENGTH_LONG).show();
            AppController.getInstance().alert("Error", "Internet connection failed", activity);
        }
        // Runs after both the success path and the JSONException path.
        gestionRequestVolley.cancelPendingRequests("json_obj_req");
    }

    /**
     * No networkResponse means the request never got an HTTP reply, so the request-failed string
     * resource is shown; with a reply, only status 401 gets its own message.
     */
    void onRegisterError(ProgressDialog loading, Activity activity, VolleyError error) {
        loading.dismiss();
        if (error.networkResponse != null) {
            String statusCode = String.valueOf(error.networkResponse.statusCode);
            NetworkResponse networkResponse = error.networkResponse;
            if (error.networkResponse.data != null) {
                String jsonError = new String(networkResponse.data);

                AppController.getInstance().trimMessage(jsonError, "msg");
            }
            // The code is compared as text, so 401 becomes "401" before this check.
            if (statusCode.equals("401")) {
                AppController.getInstance().alert("Error", "Login failed", activity);
            } else {
                AppController.getInstance().alert("Error", error.toString(), activity);
            }
        } else {
            AppController.getInstance().alert("Error", activity.getResources().getString(R.string.alert_request_failed), activity);
        }
        gestionRequestVolley.cancelPendingRequests("json_obj_req");
    }

    /**
     * Callers must pass non-null strings; matches("") is true only for an empty string, so
     * whitespace-only input passes this check unless the caller trims first.
     */
    public void register(String email, String password, Activity activity) {
        devMacAddress = getMacAddress();

        //  check if user input some required information
        if (email.matches("") || password.matches("")) {
            AppController.getInstance().alert("Error", "Please enter an email and password before registering.", activity);
        } else {
            // The name and role fields are always sent as empty strings.
            HashMap<String, String> kvParams = new HashMap<>();
            kvParams.put("firstname", "");
            kvParams.put("lastname", "");
            kvParams.put("email", email);
            kvParams.put("password", password);
            kvParams.put("device", devMacAddress);
            kvParams.put("role", "");

            System.out.println("email: " + email + ", device: " + devMacAddress);

            // Pass the kvParams
            JSONObject jsonObject = new JSONObject(kvParams);

            //  Show Loading Progress Dialog
            final ProgressDialog loading = new ProgressDialog(activity);
            loading.setMessage("Loading...");
            loading.show();

            // The success and error lambdas run on the main thread, Volley's default delivery, so
            // they can dismiss the dialog and show alerts directly.
            JsonObjectRequest jsonObjreq = new JsonObjectRequest(Request.Method.POST, activity.getResources().getString(R.string.REGISTER_URL), jsonObject,
                    response -> onRegisterResponse(loading, activity, response),
                    error -> {
                        onRegisterError(loading, activity, error);
                    }
            ) {
                // Every attempt of this request carries the API key from resources plus a JSON
                // content type.
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    Map<String, String> headers = new HashMap<>();
                    headers.put("x-locatme-key", activity.getResources().getString(R.string.LOCATME_KEY)); // Locat!me key
                    headers.put("Content-Type", "application/json"); // JSON content-type
                    return headers;
                }
            };
            // Uses the same tag that both callbacks cancel.
            gestionRequestVolley.addToRequestQueue(jsonObjreq, "json_obj_req", activity);
        }
    }

}
