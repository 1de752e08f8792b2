/*
 * Lets the signed-in user share one device, whose id arrives as the deviceAddress intent extra,
 * with another account by email, and manages the saved contact list shown below the input.
 * onCreate wires the views and posts getContactList, whose response fills data_list and an
 * EmailListAdapter; tapping a row copies its address into the input. Confirm runs shareWithUser,
 * and a successful share opens a dialog whose button calls addContact to save the recipient. Row
 * remove buttons go through alertRemoveEmail to deleteContact, and both add and delete end in a
 * dialog that finishes and restarts the activity with its own intent so the list reloads.
 */
package com.daldatro.daldatro.share.device;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.daldatro.daldatro.AppController;
import com.daldatro.daldatro.GestionRequestVolley;
import com.daldatro.daldatro.R;
import com.daldatro.daldatro.SaveSharedPreference;
import com.daldatro.daldatro.main.frame.MainFrameActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShareDeviceActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Each request below is queued through this helper with its own tag (json_obj_req,
     * json_get_contact, json_add_contact, json_delete_contact), so error paths can cancel by tag.
     */
    private final GestionRequestVolley gestionRequestVolley = new GestionRequestVolley();

    private EditText editTextUserShared;
    private String deviceIdShared;
    private Button confirmButton; // Confirm sharing
    /**
     * Signed-in account name, read from saved preferences in onCreate and sent as username by
     * shareWithUser, getContactList and addContact; deleteContact takes it as a parameter instead.
     */
    private String email;
    private ListView listView;
    private TextView shareLabel;
    /**
     * Contact emails from the contact list response, in server order; the row click listener
     * indexes it by position, so it must match what the adapter shows.
     */
    private ArrayList<String> data_list = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share_device);

        // get user email and device
        email = SaveSharedPreference.getUserName(ShareDeviceActivity.this);
        // May be empty; shareWithUser checks it and asks the user to choose a device instead of
        // posting.
        deviceIdShared = getIntent().getStringExtra("deviceAddress");

        // confirm button
        confirmButton = findViewById(R.id.confirmButton);
        confirmButton.setOnClickListener(ShareDeviceActivity.this);
        shareLabel= findViewById(R.id.share_label );

        listView = findViewById(R.id.emailListView);
        editTextUserShared = findViewById(R.id.editTextUserShared);

        //get the actionbar and disable the home and title
        ActionBar actionBar = getSupportActionBar();
        // requireNonNull turns a missing action bar into an exception here, before the calls below
        // use it.
        Objects.requireNonNull(actionBar).setHomeButtonEnabled(true);
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowTitleEnabled(false);

        //inflate the custom action bar
        LayoutInflater inflater = LayoutInflater.from(this);
        // Inflated with no parent, which is why the lint warning is suppressed; setCustomView
        // attaches it further down.
        @SuppressLint("InflateParams") View actionBarView = inflater.inflate(R.layout.custom_actionbar, null);
        TextView title = actionBarView.findViewById(R.id.title_text);
        title.setText(getResources().getString(R.string.share_title));
        ImageButton back = actionBarView.findViewById(R.id.back);
        // Back launches MainFrameActivity with the email extra; this activity is not finished
        // here.
        back.setOnClickListener((View view) -> {
            //back to main frame
            Intent intent = new Intent(getApplicationContext(), MainFrameActivity.class);
            intent.putExtra("email", email);
            startActivity(intent);
        });

        actionBar.setCustomView(actionBarView);
        actionBar.setDisplayShowCustomEnabled(true);

        //call the list of contacts
        getContactList();

        // Listener on click at a contact
        listView.setOnItemClickListener((AdapterView<?> adapterView, View view, int position, long id) ->
                editTextUserShared.setText(data_list.get(position)));

    }

    /**
     * Only confirmButton registers this listener, so every click that reaches here is a share
     * attempt.
     */
    @Override
    public void onClick(View view) {
        // button confirm at bottom
        shareWithUser();
    }


    /**
     * Validates the input, then posts username, device_id and shared_with to SHARE_URL. Input made
     * only of spaces trims to empty and gets the empty-id alert.
     */
    private void shareWithUser() {
        String emailShared = editTextUserShared.getText().toString().trim();

        // matches("") is a full-string regex match, so it is true only for the empty string.
        if (emailShared.matches("")) {
            AppController.getInstance().alert(getResources().getString(R.string.user_id_empty),
                    getResources().getString(R.string.enter_id_or_email),this);
        }
        else if (deviceIdShared.matches("")) {
            AppController.getInstance().alert("", getResources().getString(R.string.choose_device_to_share),this);
        }
        else {
            String url = getResources().getString(R.string.SHARE_URL);

            // ---- Post JSON ----
            // Body JSON parameters
            Map<String, String> params = new HashMap<>();
            params.put("username", email);
            params.put("device_id", deviceIdShared);
            params.put("shared_with", emailShared);
            System.out.println("username:" + email + ", device_id:" + deviceIdShared + ", shared_with:" + emailShared + ";");

            // Shown before the request is queued; both listeners dismiss it as their first step.
            ProgressDialog pDialog;
            pDialog = new ProgressDialog(this);
            pDialog.setMessage(getResources().getString(R.string.loading));
            pDialog.show();

            JsonObjectRequest jsonPostRequest = new JsonObjectRequest(Request.Method.POST, url,
                    new JSONObject(params), (JSONObject response) -> {
                pDialog.dismiss();
                Log.i("Response: ", response.toString());
                try {
                    // Success is judged by a "Device shared" key; if the body lacks it, getString
                    // throws and the catch shows the exception message instead.
                    String status = response.getString("Device shared");
                    if (status.equals("OK")){
                        // Confirming this dialog saves the recipient as a contact through
                        // addContact, which then restarts the screen so the new address shows in
                        // the list.
                        alertAddContact(getResources().getString(R.string.success),
                                getResources().getString(R.string.successfully_shared) + emailShared, emailShared);
                    }
                    else {
                        // Without an OK, the reply must contain both msg and status or the catch
                        // takes over; only status KO produces an alert, and any other value ends
                        // with nothing shown.
                        String msg = response.getString("msg");
                        status = response.getString("status");
                        if (status.equals("KO")) {
                            AppController.getInstance().alert(getResources().getString(R.string.error), msg, this);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    AppController.getInstance().alert(getResources().getString(R.string.error),
                            e.getMessage(), this);
                }

            },(VolleyError error) -> {
                pDialog.dismiss();
                Log.i("Response: ", error.toString());
                // A null networkResponse means no HTTP reply came back, as with a timeout or no
                // connection, and falls to the generic request-failed text at the end.
                if (error.networkResponse != null) {
                    // The code becomes text so the branches compare strings; 401 becomes "401".
                    String statusCode = String.valueOf(error.networkResponse.statusCode);
                    String msg = null;
                    NetworkResponse response = error.networkResponse;
                    if (error.networkResponse.data != null) {
                        // The body is decoded with the platform default charset and handed to
                        // trimMessage with the key msg.
                        String json = new String(response.data);
                        msg = AppController.getInstance().trimMessage(json, "msg");
                    }
                    if (statusCode.equals("401") && msg != null) {
                        // These patterns hold no regex metacharacters, so each matches only that
                        // exact server message; a 401 with any other message shows that message as
                        // sent.
                        if (msg.matches("Device already shared")) {
                            AppController.getInstance().alert(getResources().getString(R.string.error),
                                    getResources().getString(R.string.share_401_already),this);
                        }
                        else if (msg.matches("Email unknown")) {
                            AppController.getInstance().alert(getResources().getString(R.string.error),
                                    getResources().getString(R.string.share_401_email),this);
                        }
                        else if (msg.matches("Device unknown")) {
                            AppController.getInstance().alert(getResources().getString(R.string.error),
                                    getResources().getString(R.string.share_401_device),this);
                        }
                        else if (msg.matches("No value for device shared")) {
                            AppController.getInstance().alert(getResources().getString(R.string.error),
                                    getResources().getString(R.string.share_error),this);
                        }
                        else {
                            AppController.getInstance().alert(getResources().getString(R.string.error), msg, this);
                        }
                    }
                    else {
                        // Only a 401 with a msg gets specific texts. Any other status shows the
                        // raw error.
                        AppController.getInstance().alert(getResources().getString(R.string.error), error.toString(), this);
                    }
                } else {
                    AppController.getInstance().alert(getResources().getString(R.string.error), getResources().getString(R.string.alert_request_failed), this);
                }
            }) {
                // Every request in this class sends these same two headers: the API key from
                // string resources and a JSON content type.
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    Map<String, String> headers = new HashMap<>();
                    headers.put("x-locatme-key", getResources().getString(R.string.LOCATME_KEY));
                    headers.put("Content-Type", "application/json");
                    return headers;
                }
            };

            // Adding request to request queue
            gestionRequestVolley.addToRequestQueue(jsonPostRequest, "json_obj_req", getApplicationContext());
            // ---------- Fin de Post JSON ----------
        }
    }

    /**
     * Posts username to CONTACT_LIST_URL and expects a contactlist array. An empty array hides the
     * label and the list; otherwise each element is appended to data_list and a new adapter is
     * set. data_list is not cleared first, and onCreate calls this once per instance.
     */
    public void getContactList() {
        String urlContact = getResources().getString(R.string.CONTACT_LIST_URL);

        // ---- Post JSON ----
        // Body JSON parameters
        Map<String, String> params = new HashMap<>();
        params.put("username", email);

        ProgressDialog pDialog;
        pDialog = new ProgressDialog(this);
        pDialog.setMessage(getResources().getString(R.string.loading));
        pDialog.show();

        // This Volley constructor takes no method argument; with a non-null body it sends a POST.
        JsonObjectRequest jsonPostRequest = new JsonObjectRequest(urlContact, new JSONObject(params),
                (JSONObject response)  -> {
                    pDialog.cancel();
                    try {
                        JSONArray jsonArray = response.getJSONArray("contactlist");
                        if (jsonArray.length() == 0){
                            // INVISIBLE keeps the views' space in the layout, unlike GONE.
                            shareLabel.setVisibility(View.INVISIBLE);
                            listView.setVisibility(View.INVISIBLE);
                        } else {
                            for (int i = 0; i < jsonArray.length(); i++){
                                // This local shadows the field only inside the loop, so the
                                // adapter below receives the field, the user's own email.
                                String email = jsonArray.get(i).toString();
                                data_list.add(email);
                            }
                            System.out.println("bleDeviceList: " + data_list);
                            // The activity is passed as the context; the delete path later casts
                            // that context to Activity.
                            EmailListAdapter adapter = new EmailListAdapter(this, data_list, email);
                            listView.setAdapter(adapter);
                            shareLabel.setVisibility(View.VISIBLE);
                            listView.setVisibility(View.VISIBLE);

                        }
                    } catch (JSONException e) {
                        // A missing or malformed contactlist is only logged; the progress dialog
                        // is already cancelled, so the list area simply stays as laid out.
                        e.printStackTrace();
                    }


                }, (VolleyError error) -> {
                    pDialog.dismiss();
                    if (error.networkResponse != null) {
                        String statusCode = String.valueOf(error.networkResponse.statusCode);

                        // A 401 gets the unknown-user text; any other code shows Volley's raw
                        // error string.
                        if (statusCode.equals("401")) {
                            // get : L’identifiant n’existe pas
                            AppController.getInstance().alert(getResources().getString(R.string.error),
                                    getResources().getString(R.string.get_401_unknown_user),this);
                        } else {
                            AppController.getInstance().alert(getResources().getString(R.string.error), error.toString(), this);
                        }
                    } else {
                        AppController.getInstance().alert(getResources().getString(R.string.error), getResources().getString(R.string.alert_request_failed), this);
                    }
                    // Runs after every failure branch and asks the helper to drop any other
                    // request still queued under this tag.
                    gestionRequestVolley.cancelPendingRequests("json_get_contact");
                    Log.i("Response: ", error.toString());
                }
        ) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<>();
                headers.put("x-locatme-key",getResources().getString(R.string.LOCATME_KEY));
                headers.put("Content-Type","application/json");
                return headers;
            }
        };

        // Adding request to request queue
        gestionRequestVolley.addToRequestQueue(jsonPostRequest,"json_get_contact",  getApplicationContext());
        // ---------- Fin de Post JSON ----------

    }

    /**
     * Posts username and contact to CONTACT_ADD_URL. OK and non-OK replies both go to
     * alertRefreshEmailList, so any reply that parses ends with the activity restarted and the
     * list reloaded.
     */
    public void addContact(String contact) {
        String contactAdd = getResources().getString(R.string.CONTACT_ADD_URL);

        // ---- POST ----
        // Body JSON parameters
        Map<String, String> params = new HashMap<>();
        params.put("username", email);
        params.put("contact", contact);

        ProgressDialog pDialog;
        pDialog = new ProgressDialog(this);
        pDialog.setMessage(getResources().getString(R.string.loading));
        pDialog.show();

        JsonObjectRequest jsonPostRequest = new JsonObjectRequest(contactAdd, new JSONObject(params),
                (JSONObject response) -> {
                    pDialog.cancel();
                    try {
                        // Both keys are read before branching; a reply without msg throws even
                        // when status is OK, and the catch only logs, so no dialog appears.
                        String status = response.getString("status");
                        String msg = response.getString("msg");
                        // contact successfully added
                        if (status.equals("OK")){
                            alertRefreshEmailList(getResources().getString(R.string.success), getResources().getString(R.string.register_201_save), this);
                        }
                        else{
                            alertRefreshEmailList(getResources().getString(R.string.error), msg, this);
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }, (VolleyError error) -> {
            pDialog.dismiss();
            if (error.networkResponse != null) {
                String statusCode = String.valueOf(error.networkResponse.statusCode);

                // 400 and 401 map to fixed texts; these alerts do not restart the activity.
                if (statusCode.equals("400")) {
                    AppController.getInstance().alert(getResources().getString(R.string.error),
                            getResources().getString(R.string.register_400_error_save),this);
                }
                else if (statusCode.equals("401")) {
                    AppController.getInstance().alert(getResources().getString(R.string.error),
                            getResources().getString(R.string.register_401_unknown_user),this);
                }
                else {
                    AppController.getInstance().alert(getResources().getString(R.string.error), error.toString(), this);
                }
            } else {
                AppController.getInstance().alert(getResources().getString(R.string.error), getResources().getString(R.string.alert_request_failed), this);
            }
            gestionRequestVolley.cancelPendingRequests("json_add_contact");
        }
        ) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<>();
                headers.put("x-locatme-key",getResources().getString(R.string.LOCATME_KEY));
                headers.put("Content-Type","application/json");
                return headers;
            }
        };

        // Adding request to request queue
        gestionRequestVolley.addToRequestQueue(jsonPostRequest,"json_add_contact",  getApplicationContext());
        // ---------- Fin de Post JSON ----------
    }

    /**
     * Single-button dialog shown after a successful share. Its button dismisses and then calls
     * addContact, so the recipient is saved only if the user presses it; closing the dialog any
     * other way skips the save.
     */
    private void alertAddContact(String title, String content,String contact) {
        Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.custom_alert_single_button);
        // A null background lets the custom layout draw its own frame across the match-parent
        // window set on the next line.
        Objects.requireNonNull(dialog.getWindow()).setBackgroundDrawable (null);
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        TextView textTitle = (TextView) dialog.findViewById(R.id.title);
        textTitle.setText(title);
        TextView textDialog = (TextView) dialog.findViewById(R.id.content);
        textDialog.setText(content);

        dialog.show();
        Button confirmBtn = (Button) dialog.findViewById(R.id.button_confirm);
        confirmBtn.setOnClickListener((View v) -> {
            dialog.dismiss();
            addContact(contact);
        });
    }

    /**
     * Reached on the instance that EmailListAdapter builds, so every resource lookup, dialog and
     * queue call uses the passed context instead of this. The error alerts cast that context to
     * Activity, so it must be one.
     */
    public void deleteContact(String contact, Context context, String myEmail){
        String contactDelete = context.getResources().getString(R.string.CONTACT_DELETE_URL);

        // ---- POST ----
        // Body JSON parameters
        Map<String, String> params = new HashMap<>();
        params.put("username", myEmail);
        params.put("contact", contact);

        ProgressDialog pDialog;
        pDialog = new ProgressDialog(context);
        pDialog.setMessage(context.getResources().getString(R.string.loading));
        pDialog.show();

        JsonObjectRequest jsonPostRequest = new JsonObjectRequest(contactDelete, new JSONObject(params),
                (JSONObject response) -> {
                    pDialog.cancel();
                    try {
                        String status = response.getString("status");
                        String msg = response.getString("msg");
                        // contact successfully deleted
                        if (status.equals("OK")){
                            alertRefreshEmailListFromAdapter(context.getResources().getString(R.string.success), context.getResources().getString(R.string.deleted_201), context);
                        }
                        else{
                            alertRefreshEmailListFromAdapter(context.getResources().getString(R.string.error), msg, context);
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // The success path cancels by tag as well, unlike addContact, which cancels
                    // only on error.
                    gestionRequestVolley.cancelPendingRequests("json_delete_contact");

                }, (VolleyError error) -> {
            pDialog.dismiss();
            if (error.networkResponse != null) {
                String statusCode = String.valueOf(error.networkResponse.statusCode);

                if (statusCode.equals("400")) {
                    AppController.getInstance().alert(context.getResources().getString(R.string.error),
                            context.getResources().getString(R.string.deleted_400_error),(Activity)context);
                }
                else if (statusCode.equals("401")) {
                    AppController.getInstance().alert(context.getResources().getString(R.string.error),
                            context.getResources().getString(R.string.deleted_401_unknown_user),(Activity)context);
                }
                else {
                    AppController.getInstance().alert(context.getResources().getString(R.string.error), error.toString(), (Activity)context);
                }
            } else {
                AppController.getInstance().alert(context.getResources().getString(R.string.error), context.getResources().getString(R.string.alert_request_failed), (Activity)context);
            }
            gestionRequestVolley.cancelPendingRequests("json_delete_contact");
        }
        ) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<>();
                headers.put("x-locatme-key",context.getResources().getString(R.string.LOCATME_KEY));
                headers.put("Content-Type","application/json");
                return headers;
            }
        };

        // Adding request to request queue
        gestionRequestVolley.addToRequestQueue(jsonPostRequest,"json_delete_contact",  context);
        // ---------- Fin de Post JSON ----------
    }

    /**
     * Two-button confirmation used by the list rows. Confirm runs deleteContact with the same
     * contact, owner email and context; cancel only closes the dialog. The caller builds the
     * content text.
     */
    public void alertRemoveEmail(String content, String contact, String myEmail, Context context) {
        Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.custom_alert_dialog);
        Objects.requireNonNull(dialog.getWindow()).setBackgroundDrawable (null);
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        TextView textDialog = (TextView) dialog.findViewById(R.id.content);
        textDialog.setText(content);

        dialog.show();
        Button confirmBtn = (Button) dialog.findViewById(R.id.button_confirm);
        confirmBtn.setOnClickListener((View v) -> {
            dialog.dismiss();
            deleteContact(contact, context, myEmail);
        });
        Button cancelBtn = (Button) dialog.findViewById(R.id.button_cancel);
        cancelBtn.setOnClickListener((View v) -> dialog.dismiss());
    }

    /**
     * Ends the add-contact flow. The button finishes this activity and starts it again with its
     * original intent, so deviceAddress is kept and onCreate fetches a fresh contact list.
     */
    private void alertRefreshEmailList(String title, String content, Activity activity) {
        Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.custom_alert_single_button);
        Objects.requireNonNull(dialog.getWindow()).setBackgroundDrawable (null);
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        TextView textTitle = (TextView) dialog.findViewById(R.id.title);
        textTitle.setText(title);
        TextView textDialog = (TextView) dialog.findViewById(R.id.content);
        textDialog.setText(content);

        dialog.show();
        Button confirmBtn = (Button) dialog.findViewById(R.id.button_confirm);
        confirmBtn.setOnClickListener((View v) -> {
            dialog.dismiss();
            // finish only marks the activity for closing, so the startActivity call on the next
            // line still runs and the old instance is replaced rather than stacked.
            activity.finish();
            activity.startActivity(activity.getIntent());
        });
    }

    /**
     * The same restart as alertRefreshEmailList, for the delete path, where only a Context is at
     * hand. The cast requires that context to be the hosting Activity, which holds when the
     * adapter was built from getContactList.
     */
    private void alertRefreshEmailListFromAdapter(String title, String content, Context context) {
        Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.custom_alert_single_button);
        Objects.requireNonNull(dialog.getWindow()).setBackgroundDrawable (null);
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        TextView textTitle = (TextView) dialog.findViewById(R.id.title);
        textTitle.setText(title);
        TextView textDialog = (TextView) dialog.findViewById(R.id.content);
        textDialog.setText(content);

        dialog.show();
        Button confirmBtn = (Button) dialog.findViewById(R.id.button_confirm);
        confirmBtn.setOnClickListener((View v) -> {
            dialog.dismiss();
            Activity activity = (Activity) context;
            activity.finish();
            context.startActivity(activity.getIntent());
        });
    }
}
