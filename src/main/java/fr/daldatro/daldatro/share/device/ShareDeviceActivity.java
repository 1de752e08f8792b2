/*
 * Lets the signed-in user share one device with another user and manage the list of contacts it is
 * shared with. onCreate reads the user's email from saved preferences and the device id from the
 * launching intent, wires the views, then loads the contact list from the server into a ListView.
 * Confirming the share posts a request; a successful share leads to a dialog whose button adds the
 * other user as a contact. Deleting starts from a list row through alertRemoveEmail and
 * deleteContact. Add and delete both end in a dialog that restarts the activity, so the list is
 * always rebuilt by a new fetch rather than edited in place.
 */
package fr.daldatro.daldatro.share.device;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.JsonObjectRequest;

import fr.daldatro.daldatro.AppController;
import fr.daldatro.daldatro.GestionRequestVolley;
import fr.daldatro.daldatro.R;
import fr.daldatro.daldatro.SaveSharedPreference;
import fr.daldatro.daldatro.main.frame.MainFrameActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShareDeviceActivity extends AppCompatActivity implements View.OnClickListener{

    // declare the variables
    private ArrayList<String> data_list = new ArrayList<String>();
    /**
     * Both are set once in onCreate and read by the request bodies: email is sent as "username" by
     * the share, add and list requests, and deviceIdShared as "device_id" by the share request.
     */
    private String deviceIdShared, email;
    private TextView shareLabel;
    private ListView listView;
    private Button confirmButton;
    private EditText editTextUserShared;
    /**
     * One helper for every request here; each request is queued under a string tag so an error
     * handler can cancel pending requests with that same tag.
     */
    private final GestionRequestVolley gestionRequestVolley = new GestionRequestVolley();

    /**
     * Shows a full-screen, one-button confirmation after a successful share; only when the user
     * presses the button does addContact run, so the shared-with user is saved as a contact after
     * the success has been acknowledged.
     */
    private void alertAddContact(String title, String msg, String contact)
    {
        final Dialog dialog = new Dialog(ShareDeviceActivity.this);

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        dialog.setContentView(R.layout.custom_alert_single_button);


        // Clearing the window background lets the custom layout draw its own, and the MATCH_PARENT
        // size makes the dialog cover the whole screen; the other dialogs in this class use the
        // same two steps.
        dialog.getWindow().setBackgroundDrawable(null);
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        TextView alertTitleTxtView = (TextView) dialog.findViewById(R.id.title);
        TextView alertContentTxtView = (TextView) dialog.findViewById(R.id.content);


        alertTitleTxtView.setText(title);
        alertContentTxtView.setText(msg);

        dialog.show();

        Button confirm = (Button) dialog.findViewById(R.id.button_confirm);
        confirm.setOnClickListener(view -> {
            dialog.dismiss();
            addContact(contact);
        });

    }


    /**
     * Used after the add-contact request: pressing the button closes this activity and starts a
     * new one from the same intent, so the deviceAddress extra carries over and onCreate fetches a
     * fresh contact list.
     */
    private void alertRefreshEmailList(String title, String msg, Activity activity)
    {
        final Dialog dialog = new Dialog(activity);

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        dialog.setContentView(R.layout.custom_alert_single_button);


        dialog.getWindow().setBackgroundDrawable(null);
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);


        TextView alertTitleTxtView = (TextView) dialog.findViewById(R.id.title);
        TextView AlertContentTxtView = (TextView) dialog.findViewById(R.id.content);

        alertTitleTxtView.setText(title);
        AlertContentTxtView.setText(msg);

        dialog.show();

        Button confirm = (Button) dialog.findViewById(R.id.button_confirm);
        confirm.setOnClickListener(view -> {
            dialog.dismiss();
            activity.finish();
            activity.startActivity(activity.getIntent());

        });

    }

    /**
     * Same as alertRefreshEmailList but reached from deleteContact with a plain Context; the
     * context must really be an Activity, since the button handler casts it to finish it and to
     * read its intent.
     */
    private void alertRefreshEmailListFromAdapter(String title, String msg, Context context)
    {

        final Dialog dialog = new Dialog(context);

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        dialog.setContentView(R.layout.custom_alert_single_button);


        dialog.getWindow().setBackgroundDrawable(null);
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        TextView alertTitleTxtView = dialog.findViewById(R.id.title);
        TextView AlertContentTxtView = dialog.findViewById(R.id.content);


        alertTitleTxtView.setText(title);
        AlertContentTxtView.setText(msg);

        dialog.show();

        Button confirm = dialog.findViewById(R.id.button_confirm);
        confirm.setOnClickListener(view -> {
            dialog.dismiss();
            ((Activity)context).finish();
            context.startActivity(((Activity) context).getIntent());

        });

    }

    /**
     * Checks the input, then posts the share request; on empty input or an empty device id, an
     * alert is shown and no request is sent.
     */
    private void shareWithUser()
    {
        // Trimming first means input of only spaces becomes "" and is rejected by the check below,
        // e.g. "  " gives "".
        String userShared = editTextUserShared.getText().toString().trim();

        // matches("") is true only for the empty string, so this acts as an emptiness test.
        if(userShared.matches(""))
        {
            AppController.getInstance().alert("user identify is empty", "Write user email or identify, please", ShareDeviceActivity.this);
        }
        else
        {
           // deviceIdShared comes from the intent in onCreate; an empty id means no device was
           // chosen.
           if(deviceIdShared.matches(""))
            {
                AppController.getInstance().alert("", "Choose a device to share, please", ShareDeviceActivity.this);
            }
            else
            {
                // configuring the request body
                Map<String, String> mainMap = new HashMap<>();
                // The server identifies the owner by "username", the device by "device_id" and the
                // recipient by "shared_with".
                mainMap.put("username", email);
                mainMap.put("device_id", deviceIdShared);
                mainMap.put("shared_with", userShared);

                System.out.println("username:"+email+", device_id:"+deviceIdShared+", shared_with:"+userShared+";");

                final ProgressDialog progressDialog = new ProgressDialog(ShareDeviceActivity.this);
                progressDialog.setMessage("Loading...");
                progressDialog.show();

                // POST to the share URL with the map as JSON body; the progress dialog is closed
                // first in both the success and the error handler.
                JsonObjectRequest jsArrayRequest = new JsonObjectRequest(Request.Method.POST, getResources().getString(R.string.SHARE_URL), new JSONObject(mainMap), response -> {

                    // close the progress dialog

                    progressDialog.dismiss();
                    Log.i("Response: ", response.toString());

                    try {

                        // A response without the "device shared" key throws JSONException and goes
                        // to the catch, which shows both a toast and an alert with the parse
                        // message.
                        String device_shared = response.getString("device shared");

                        // Parsing json object response
                        // response will be a json object
                        if(device_shared.equals("OK"))
                        {

                            String title = "Success ";
                            String OKmessage = "successfully shared to " + userShared;
                           // The recipient is passed on so the dialog's button can add them as a
                           // contact.
                           alertAddContact(title, OKmessage,userShared);


                        }
                        else
                        {
                            // On a non-OK share result both "msg" and "status" must be present; an
                            // alert appears only when status is "KO", and any other status closes
                            // the progress dialog and shows nothing.
                            String msg = response.getString("msg");

                            String status = response.getString("status");

                            if(status.equals("KO"))
                            {
                                AppController.getInstance().alert("Error", msg, ShareDeviceActivity.this);
                            }

                        }

                    } catch (JSONException e) {

                        e.printStackTrace();
                        Toast.makeText(getApplicationContext(),
                                "Error: " + e.getMessage(),
                                Toast.LENGTH_LONG).show();
                        AppController.getInstance().alert("Error", e.getMessage(), ShareDeviceActivity.this);
                    }


                }, error -> {
                    // errorMessage stays null unless a response body was received; with a 401 and
                    // no body the alert is shown with a null message.
                    String errorMessage = null;
                    progressDialog.dismiss();

                    VolleyLog.e("Error: ", error.getMessage());
                    Log.i("Response: ", error.toString());


                    // No network response means the request got no HTTP answer at all, so a
                    // generic failure string from resources is shown instead of server text.
                    if(error.networkResponse != null)
                    {
                        // The status code is turned into text so it can be compared with "401",
                        // e.g. 401 becomes "401" and takes the first branch.
                        String statusCode = String.valueOf(error.networkResponse.statusCode);

                        //get response body and parse with appropriate encoding
                        if(error.networkResponse.data != null)
                        {
                            NetworkResponse errResp = error.networkResponse;
                            // Decodes the body with the platform default charset before
                            // trimMessage pulls out its "msg" value.
                            String data = new String(errResp.data);
                            errorMessage = AppController.getInstance().trimMessage(data, "msg");
                        }
                        if(statusCode.equals("401"))
                        {
                            AppController.getInstance().alert("Error", errorMessage, ShareDeviceActivity.this);
                        }
                        else
                        {
                            // Any status other than 401 shows the Volley error's own description
                            // rather than the server's message.
                            AppController.getInstance().alert("Error", error.toString(), ShareDeviceActivity.this);
                        }

                    }
                    else
                    {
                        AppController.getInstance()
                                .alert("Error", getResources().getString(R.string.alert_request_failed), ShareDeviceActivity.this);
                    }
                })
                {
                    // Each request here sends the same two headers: a key read from string
                    // resources and a JSON content type.
                    @Override
                    public Map<String, String> getHeaders() throws AuthFailureError
                    {
                        Map<String, String> headerMap = new HashMap<>();
                        headerMap.put("x-locatme-key", getResources().getString(R.string.LOCATME_KEY));
                        headerMap.put("Content-Type", "application/json");

                        return headerMap;
                    }
                };

                // Queued under "json_obj_req", a tag that no cancel call in this class uses.
                gestionRequestVolley.addToRequestQueue(jsArrayRequest, "json_obj_req", getApplicationContext());
            }
        }
    }

    /**
     * Posts the signed-in user and the new contact to the add-contact URL; Volley sends this
     * constructor form as POST because the body is not null.
     */
    public void addContact(String contact)
    {
        // configuring the request body
        Map<String, String> mainMap = new HashMap<>();
        mainMap.put("username", email);
        mainMap.put("contact", contact);


        final ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Loading...");
        progressDialog.show();


        JsonObjectRequest jsArrayRequest = new JsonObjectRequest(
                getResources().getString(R.string.CONTACT_ADD_URL), new JSONObject(mainMap), response -> {

            // close the progress dialog

            progressDialog.cancel();

            try {

                String status = response.getString("status");
                String msg = response.getString("msg");

                // OK and non-OK results both end in the restarting dialog; only the title differs,
                // and the server's "msg" is shown either way.
                if(status.equals("OK"))
                {
                    alertRefreshEmailList("Success",msg, this);

                }
                else
                {
                    alertRefreshEmailList("Error",msg, this);

                }

            } catch (JSONException e) {

                // A malformed response only shows a toast, so the activity is not restarted and
                // the list stays as it was.
                e.printStackTrace();
                Toast.makeText(getApplicationContext(),
                        "Error: " + e.getMessage(),
                        Toast.LENGTH_LONG).show();
            }


        }, error -> {
            String errorMessage = null;
            progressDialog.dismiss();
            if(error.networkResponse != null)
            {
                String statusCode = String.valueOf(error.networkResponse.statusCode);

                //get response body and parse with appropriate encoding
                if(error.networkResponse.data != null)
                {
                    NetworkResponse errResp = error.networkResponse;

                    String data = new String(errResp.data);

                    errorMessage = AppController.getInstance().trimMessage(data, "msg");
                }
                if(statusCode.equals("401"))
                {
                    AppController.getInstance().alert("Error", errorMessage, ShareDeviceActivity.this);
                }
                else
                {
                    AppController.getInstance().alert("Error", error.toString(), ShareDeviceActivity.this);
                }

            }
            else
            {
                AppController.getInstance()
                        .alert("Error", getResources().getString(R.string.alert_request_failed), ShareDeviceActivity.this);
            }

            // After reporting the error, any other add-contact requests still waiting under this
            // tag are dropped.
            gestionRequestVolley.cancelPendingRequests("json_add_contact");
        })
        {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError
            {
                Map<String, String> headerMap = new HashMap<>();
                headerMap.put("x-locatme-key", getResources().getString(R.string.LOCATME_KEY));
                headerMap.put("Content-Type", "application/json");

                return headerMap;
            }
        };

        gestionRequestVolley.addToRequestQueue(jsArrayRequest, "json_add_contact", getApplicationContext());

    }

    /**
     * The list adapter calls this on a ShareDeviceActivity it constructs itself, so every dialog,
     * view and resource here is taken from the context argument and not from this instance.
     */
    public void alertRemoveEmail(String msg, String contact, String username, Context context)
    {

        final Dialog dialog = new Dialog(context);

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        dialog.setContentView(R.layout.custom_alert_dialog);


        dialog.getWindow().setBackgroundDrawable(null);
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        TextView alert_text = dialog.findViewById(R.id.content);
        alert_text.setText(msg);

        dialog.show();

        Button confirm = dialog.findViewById(R.id.button_confirm);
        confirm.setOnClickListener(view -> {
            dialog.dismiss();
            // username is the email the adapter was given, which getContactList sets to the
            // signed-in user's email.
            deleteContact(contact, context, username);
        });

        Button cancel = dialog.findViewById(R.id.button_cancel);
        cancel.setOnClickListener(view -> {
            dialog.dismiss();

        });

    }


    /**
     * Posts the owner and the contact to remove; like alertRemoveEmail it reads resources and
     * builds dialogs only through the passed context, which must be an Activity for the casts in
     * the error handler and in the refresh dialog.
     */
    public void deleteContact(String contact, Context context, String username)
    {

        // configuring the request body
        Map<String, String> mainMap = new HashMap<>();
        mainMap.put("username", username);
        mainMap.put("contact", contact);

        final ProgressDialog progressDialog = new ProgressDialog(context);
        progressDialog.setMessage("Loading...");
        progressDialog.show();

        JsonObjectRequest jsArrayRequest = new JsonObjectRequest(context.getResources().getString(R.string.CONTACT_DELETE_URL),
            new JSONObject(mainMap), response -> {

                // close the progress dialog

                progressDialog.cancel();

                try {

                    String status = response.getString("status");
                    String msg = response.getString("msg");

                    if(status.equals("OK"))
                    {
                        // Both outcomes restart the activity that owns the context, so the deleted
                        // row disappears only through the fresh fetch in the new onCreate.
                        alertRefreshEmailListFromAdapter("Success", msg, context);

                    }
                    else
                    {
                        alertRefreshEmailListFromAdapter("Error", msg, context);

                    }

                } catch (JSONException e) {

                    e.printStackTrace();
                    // Uses the application context of the passed context for the toast, since this
                    // instance may not be a started activity.
                    Toast.makeText(context.getApplicationContext(),
                            "Error: " + e.getMessage(),
                            Toast.LENGTH_LONG).show();
                }

                // Cancels pending delete requests under this tag on success as well as on error.
                gestionRequestVolley.cancelPendingRequests("json_delete_contact");

            }, error -> {
            String errorMessage = null;
            progressDialog.dismiss();
            if(error.networkResponse != null)
            {
                String statusCode = String.valueOf(error.networkResponse.statusCode);

                //get response body and parse with appropriate encoding
                if(error.networkResponse.data != null)
                {
                    NetworkResponse errResp = error.networkResponse;
                    String data = new String(errResp.data);
                    errorMessage = AppController.getInstance().trimMessage(data, "msg");

                }
                if(statusCode.equals("401"))
                {
                    // The alert needs an Activity, so the context is cast here, as in the two
                    // branches below.
                    AppController.getInstance().alert("Error", errorMessage, (Activity) context);
                }
                else
                {
                    AppController.getInstance().alert("Error", error.toString(), (Activity) context);
                }

            }
            else
            {
                AppController.getInstance()
                        .alert("Error", context.getResources().getString(R.string.alert_request_failed), (Activity) context);
            }

            gestionRequestVolley.cancelPendingRequests("json_delete_contact");
        })
        {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError
            {
                Map<String, String> headerMap = new HashMap<>();
                headerMap.put("x-locatme-key", context.getResources().getString(R.string.LOCATME_KEY));
                headerMap.put("Content-Type", "application/json");

                return headerMap;
            }
        };

        gestionRequestVolley.addToRequestQueue(jsArrayRequest, "json_delete_contact", context);

    }


    /**
     * Fetches the contacts the user shares with and fills the list; the response must hold a
     * "contactlist" array, otherwise the catch shows a toast and the list stays hidden or
     * unchanged.
     */
    public void getContactList()
    {

        Map<String, String> mainMap = new HashMap<>();
        mainMap.put("username", email);

        // showing a progress dialog before making http call
        final ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Loading...");
        progressDialog.show();


        JsonObjectRequest jsArrayRequest = new JsonObjectRequest(getResources().getString(R.string.CONTACT_LIST_URL), new JSONObject(mainMap), response -> {

            // close the progress dialog

            progressDialog.cancel();

            try {

                JSONArray contactList = response.getJSONArray("contactlist");

                int nbOfContacts = contactList.length();

                // An empty array hides both the label and the list, leaving only the input field
                // and confirm button.
                if (nbOfContacts == 0)//if there is no sharing happening

                {
                    shareLabel.setVisibility(View.INVISIBLE);
                    listView.setVisibility(View.INVISIBLE);

                }
                else
                {
                    //if there is some sharing and users and devices are shared and in the contact list
                    for (int index=0; index < contactList.length(); index++)
                    {
                        String contact = contactList.get(index).toString();
                        // Entries are appended to data_list without clearing it; a restarted
                        // activity begins with an empty list, so two entries give rows 0 and 1.
                        data_list.add(contact);
                    }

                    System.out.println("bleDeviceList: " + data_list);
                    // The adapter receives data_list itself and the user's email, which later
                    // becomes the username of a delete request.
                    EmailListAdapter emailListAdapter = new EmailListAdapter(this, data_list, email);
                    listView.setAdapter(emailListAdapter);

                    shareLabel.setVisibility(View.VISIBLE);
                    listView.setVisibility(View.VISIBLE);

                }

                } catch (JSONException e) {

                e.printStackTrace();
                Toast.makeText(getApplicationContext(),
                        "Error: " + e.getMessage(),
                        Toast.LENGTH_LONG).show();
            }


        }, error -> {
            String errorMessage = null;
            progressDialog.dismiss();
            if(error.networkResponse != null)
            {
                String statusCode = String.valueOf(error.networkResponse.statusCode);

                //get response body and parse with appropriate encoding
                if(error.networkResponse.data != null)
                {
                    NetworkResponse errResp = error.networkResponse;
                    String data = new String(errResp.data);
                    errorMessage = AppController.getInstance().trimMessage(data, "msg");
                }
                if(statusCode.equals("401"))
                {
                    AppController.getInstance().alert("Error", errorMessage, ShareDeviceActivity.this);
                }
                else
                {
                    AppController.getInstance().alert("Error", error.toString(), ShareDeviceActivity.this);
                }

            }
            else
            {
                AppController.getInstance()
                        .alert("Error", getResources().getString(R.string.alert_request_failed), ShareDeviceActivity.this);
            }

            // Drops other pending list requests under the same tag after the error has been
            // reported.
            gestionRequestVolley.cancelPendingRequests("json_get_contact");

            VolleyLog.e("Error: ", error.getMessage());
            Log.i("Response: ", error.toString());

        })
        {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError
            {
                Map<String, String> headerMap = new HashMap<>();
                headerMap.put("x-locatme-key", getResources().getString(R.string.LOCATME_KEY));
                headerMap.put("Content-Type", "application/json");

                return headerMap;
            }
        };

        gestionRequestVolley.addToRequestQueue(jsArrayRequest, "json_get_contact", getApplicationContext());

    }

    /**
     * Only the confirm button registers this activity as its listener, so every click here starts
     * a share attempt.
     */
    @Override
    public void onClick(View v)
    {
        //get the ids (current user and user that will have the access)
        shareWithUser();

    }


    /**
     * Order matters: email and deviceIdShared must be set and the views found before
     * getContactList runs, because its response handler writes to shareLabel and listView.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share_device);

        //the current user logged email is retrieved trough the SaveSharedPreferences
        email = SaveSharedPreference.getUserName(this);

        //the device id to be shared is retrieved through the Intent
        Intent intent = getIntent();
        // The device to share arrives as the "deviceAddress" string extra; if the extra is missing
        // this is null.
        deviceIdShared = intent.getStringExtra("deviceAddress");

        confirmButton = findViewById(R.id.confirmButton);
        confirmButton.setOnClickListener(this);
        shareLabel = findViewById(R.id.share_label);
        listView = findViewById(R.id.emailListView);
        editTextUserShared = findViewById(R.id.editTextUserShared);

        // Replaces the standard action bar content with a custom view holding a title and a back
        // button.
        ActionBar actionBar = getSupportActionBar();

        // enabling action bar app icon and behaving it as toggle button
        actionBar.setHomeButtonEnabled(true);
        // The app icon and default title are hidden so that only the custom view is visible.
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowTitleEnabled(false);

        // Get a customView here
        final View actionbar_view = LayoutInflater.from(ShareDeviceActivity.this).inflate(R.layout.custom_actionbar, null);
        final TextView titleTextView = actionbar_view.findViewById(R.id.title_text);
        titleTextView.setText("Manage sharing");

        final ImageButton backButton = actionbar_view.findViewById(R.id.back);
        //onClick imageButton
        backButton.setOnClickListener(v -> {
            // Going back opens the main screen with the user's email as an extra; this activity is
            // not finished here.
            Intent intent1 = new Intent(getApplicationContext(), MainFrameActivity.class);
            intent1.putExtra("email", email);
            startActivity(intent1);
        });

        actionBar.setCustomView(actionbar_view);

        actionBar.setDisplayShowCustomEnabled(true);


        // Fills the list on every creation, including the restarts done by the refresh dialogs.
        getContactList();//get the current contact list

        //add dynamically the address to field shared with by clicking on the row in the listview
        listView.setOnItemClickListener((parent, view, position, id) -> editTextUserShared.setText(data_list.get(position)));

    }

}
