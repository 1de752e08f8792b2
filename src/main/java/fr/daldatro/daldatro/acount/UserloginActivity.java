/*
 * Drives the login screen: onCreate binds the email and password fields and three buttons, and
 * onClick sends each button to login, forgotPassword or a Register helper. login and
 * forgotPassword trim and check the fields, build a JSON body keyed by resource strings, show a
 * progress dialog and queue a Volley request tagged "json_obj_req" with an API key header. Each
 * callback closes that dialog, reports the outcome with AppController's alert, then cancels
 * pending requests under the tag. A successful login stores the credentials through
 * SaveSharedPreference, opens MainFrameActivity and finishes this screen.
 */
package fr.daldatro.daldatro.acount;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.JsonObjectRequest;

import fr.daldatro.daldatro.AppController;
import fr.daldatro.daldatro.GestionRequestVolley;
import fr.daldatro.daldatro.R;
import fr.daldatro.daldatro.SaveSharedPreference;
import fr.daldatro.daldatro.main.frame.MainFrameActivity;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class UserloginActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * The views are assigned in onCreate; onClick, login and forgotPassword read them, so they
     * depend on onCreate having run.
     */
    private Button buttonLogin;
    private Button buttonRegister;
    private Button buttonForgotPassword;
    private EditText editTextEmail;
    private EditText editTextPassword;

    /**
     * Shared by the login and forgot-password flows; the tag used here is the one each callback
     * cancels.
     */
    private final GestionRequestVolley gestionRequestVolley = new GestionRequestVolley();

    /**
     * Stops with an alert and sends nothing when the trimmed email is empty or fails
     * Patterns.EMAIL_ADDRESS; both cases show the same alert text.
     */
    private void forgotPassword() {
        String email = editTextEmail.getText().toString().trim();

        if (email.matches("")) {
            AppController.getInstance().alert("Email is empty", "Please enter your account email address, then you will recieve new password by email", this);
            return;
        }

        if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            AppController.getInstance().alert("Email is empty", "Please enter your account email address, then you will recieve new password by email", this);
            return;
        }

        //  Add the request params to Hash Map
        HashMap<String, String> kvParams = new HashMap<String, String>();
        // The body holds only the email, under the key named by the KEY_EMAIL resource.
        kvParams.put(getResources().getString(R.string.KEY_EMAIL), email);

        // Pass the kvParams
        JSONObject jsonObject = new JSONObject(kvParams);

        // Show Loading Progress Dialog
        final ProgressDialog loading = new ProgressDialog(UserloginActivity.this);
        loading.setMessage("Waiting...");
        loading.show();

        // This constructor takes no method argument; Volley then uses POST because the JSON body
        // is not null.
        JsonObjectRequest jsonObjreq = new JsonObjectRequest(getResources().getString(R.string.FORGOT_PASSWORD_URL),
                jsonObject,
                response -> onForgotPasswordResponse(loading, response),
                error -> onForgotPasswordError(loading, error)
        ) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("x-locatme-key", getResources().getString(R.string.LOCATME_KEY)); // Locat!me key
                headers.put("Content-Type", "application/json"); // JSON content-type
                return headers;
            }
        };
        gestionRequestVolley.addToRequestQueue(jsonObjreq, "json_obj_req", getApplicationContext());
    }

    /**
     * Both fields are trimmed, so a password with leading or trailing spaces is sent and later
     * stored without them.
     */
    private void login() {
        String email = editTextEmail.getText().toString().trim();
        String password = editTextPassword.getText().toString().trim();

        if (email.matches("") || password.matches("")) {
            AppController.getInstance().alert("Error", "Please enter an email and password before login.", this);
        } else {
            //  To Login request

            //  Add the request params to Hash Map
            HashMap<String, String> kvParams = new HashMap<String, String>();
            kvParams.put(getResources().getString(R.string.KEY_EMAIL), email);
            kvParams.put(getResources().getString(R.string.KEY_PASSWORD), password);

            // Pass the kvParams
            JSONObject jsonObject = new JSONObject(kvParams);

            // Show Loading Progress Dialog
            final ProgressDialog loading = new ProgressDialog(UserloginActivity.this);
            loading.setMessage("Loading...");
            loading.show();

            // Also POST, since the body is not null.
            JsonObjectRequest jsonObjreq = new JsonObjectRequest(getResources().getString(R.string.LOGIN_URL),
                    jsonObject,
                    response -> onLoginResponse( loading, email, password, response),
                    error -> {
                        onLoginError(loading, error);
                    }
            ) {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    Map<String, String> headers = new HashMap<>();
                    headers.put("x-locatme-key", getResources().getString(R.string.LOCATME_KEY)); // Locat!me key
                    headers.put("Content-Type", "application/json"); // JSON content-type
                    return headers;
                }
            };
            gestionRequestVolley.addToRequestQueue(jsonObjreq, "json_obj_req", getApplicationContext());

        }
    }

    /**
     * A present "email_password" key means success, and its value is never shown; without it the
     * server's "msg" is shown, and if "msg" is missing too the JSONException branch runs.
     */
    void onForgotPasswordResponse(ProgressDialog loading, JSONObject response) {
        loading.dismiss();
        Log.i("Response: ", response.toString());
        try {
            String email_password = response.optString("email_password", null);
            if (email_password == null) {
                AppController.getInstance().alert("Error", response.getString("msg"), this);
            } else {
                AppController.getInstance().alert("Success", "Your new password will send to your email address", this);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            Toast.makeText(getApplicationContext(), "Error: " + e.getMessage(),
                    Toast.LENGTH_LONG).show();
            AppController.getInstance().alert("Error", "Internet connection failed", this);
        }
        gestionRequestVolley.cancelPendingRequests("json_obj_req");
    }

    /**
     * Same branching as onLoginError, so a 401 here also reads "Login failed".
     */
    void onForgotPasswordError(ProgressDialog loading, VolleyError error) {
        loading.dismiss();

        if (error.networkResponse != null) {
            String statusCode = String.valueOf(error.networkResponse.statusCode);
            NetworkResponse networkResponse = error.networkResponse;
            if (error.networkResponse.data != null) {
                String jsonError = new String(networkResponse.data);
            }
            if (statusCode.equals("401")) {
                AppController.getInstance().alert("Error", "Login failed", UserloginActivity.this);
            } else {
                AppController.getInstance().alert("Error", error.toString(), UserloginActivity.this);
            }
        } else {
            AppController.getInstance().alert("Error", getResources().getString(R.string.alert_request_failed), UserloginActivity.this);
        }
        gestionRequestVolley.cancelPendingRequests("json_obj_req");
    }

    /**
     * The "login" value is read as text, so a JSON boolean true and the string "true" both
     * succeed; "false" means wrong credentials, any other value gives the auth-key alert, and a
     * missing key lands in the catch block.
     */
    void onLoginResponse( ProgressDialog loading, String email, String password, JSONObject response) {
        loading.dismiss();
        Log.i("Response: ", response.toString());
        try {
            String login = response.getString("login");

            // Credentials are saved before MainFrameActivity starts, and finish removes this
            // screen so Back does not return to it.
            if (login.equals("true")) {
                //  Creating shared preferences
                SaveSharedPreference.setUserName(UserloginActivity.this, email, password);
                Intent intent = new Intent(UserloginActivity.this, MainFrameActivity.class);
                startActivity(intent);
                finish();   // close this activity
            } else if (login.equals("false")) {
                AppController.getInstance().alert("Error", "Login failed", UserloginActivity.this);
            } else {
                AppController.getInstance().alert("Error", "Invalid auth key", UserloginActivity.this);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            Toast.makeText(getApplicationContext(), "Error: " + e.getMessage(),
                    Toast.LENGTH_LONG).show();
            AppController.getInstance().alert("Error", e.getMessage(), UserloginActivity.this);
        }
        gestionRequestVolley.cancelPendingRequests("json_obj_req");
    }

    /**
     * Logs the error first, then alerts: the request-failed string resource when no HTTP reply
     * came back, "Login failed" for 401, and the error's text for any other status.
     */
    void onLoginError( ProgressDialog loading, VolleyError error) {
        loading.dismiss();
        VolleyLog.e("Error: ", error.getMessage());
        Log.i("Response: ", error.toString());

        if (error.networkResponse != null) {
            String statusCode = String.valueOf(error.networkResponse.statusCode);
            NetworkResponse networkResponse = error.networkResponse;
            if (error.networkResponse.data != null) {
                String jsonError = new String(networkResponse.data);

                AppController.getInstance().trimMessage(jsonError, "msg");
            }
            if (statusCode.equals("401")) {
                AppController.getInstance().alert("Error", "Login failed", UserloginActivity.this);
            } else {
                AppController.getInstance().alert("Error", error.toString(), UserloginActivity.this);
            }
        } else {
            AppController.getInstance().alert("Error", getResources().getString(R.string.alert_request_failed), UserloginActivity.this);

        }
        gestionRequestVolley.cancelPendingRequests("json_obj_req");
    }

    /**
     * Dispatches on the clicked view's id; ids not listed are ignored.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.login_button:
                login();
                break;
            case R.id.forgotPw_button:
                forgotPassword();
                break;
            case R.id.register_button:
                // A new Register is made per click and handed the trimmed field values and this
                // activity, which it uses for its dialog, resources and alerts.
                Register register = new Register();
                register.register(editTextEmail.getText().toString().trim(), editTextPassword.getText().toString().trim(), this);
                break;
        }

    }

    /**
     * The layout must be set before findViewById, or every lookup returns null.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        editTextEmail = findViewById(R.id.editTextEmail);
        editTextPassword = findViewById(R.id.editTextPassword);
        buttonLogin = findViewById(R.id.login_button);
        buttonRegister = findViewById(R.id.register_button);
        buttonForgotPassword = findViewById(R.id.forgotPw_button);

        // Clearing the transformation method shows button labels as written rather than in the
        // default all-caps style.
        buttonLogin.setTransformationMethod(null);
        buttonRegister.setTransformationMethod(null);
        buttonForgotPassword.setTransformationMethod(null);

        // This activity is the single listener for all three buttons, and onClick tells them apart
        // by id.
        buttonLogin.setOnClickListener(this);
        buttonRegister.setOnClickListener(this);
        buttonForgotPassword.setOnClickListener(this);
    }
}
