/*
 * Login screen that sends either the typed credentials or a password-reset email to the server and
 * reacts to the reply. login and forgotPassword both validate the fields and build a JSON body
 * keyed by string resources. Each then shows a progress dialog and queues a Volley POST tagged
 * "json_obj_req" with the key and content-type headers. Their listeners dismiss the dialog, pick
 * an alert from the body or HTTP status, and cancel pending requests with that tag. A successful
 * login saves the credentials through SaveSharedPreference, opens MainFrameActivity and closes
 * this screen.
 */
package com.daldatro.daldatro.acount;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.AuthFailureError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.daldatro.daldatro.AppController;
import com.daldatro.daldatro.GestionRequestVolley;
import com.daldatro.daldatro.R;
import com.daldatro.daldatro.SaveSharedPreference;
import com.daldatro.daldatro.main.frame.MainFrameActivity;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class UserloginActivity extends AppCompatActivity implements View.OnClickListener {

	private EditText editTextEmail, editTextPassword;
	private Button buttonLogin, buttonForgotPassword;
	/**
	 * Shared by both requests; when either request completes, it calls cancelPendingRequests with
	 * the tag both requests use.
	 */
	private final GestionRequestVolley gestionRequestVolley = new GestionRequestVolley();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		
		editTextEmail = findViewById(R.id.editTextEmail);
		editTextPassword = findViewById(R.id.editTextPassword);

		buttonLogin = findViewById(R.id.login_button);
		buttonForgotPassword = findViewById(R.id.forgotPw_button);

		buttonLogin.setTransformationMethod(null); //show word in origin
		buttonForgotPassword.setTransformationMethod(null);

		buttonLogin.setOnClickListener(this);
		buttonForgotPassword.setOnClickListener(this);
	}
	
	//forgot password
	private void forgotPassword(){

		//get login credentials from edit texts
		final String email = editTextEmail.getText().toString().trim();

		// For the reset request the email must be non-empty and match Android's email pattern;
		// both failures show the same alert text.
		if(email.matches("")){
			//alert if edittext is empty
			AppController.getInstance().alert(getResources().getString(R.string.Email_is_empty),getResources().getString(R.string.enter_email_get_enter_password),this);
			return;
		}else {
			//alert if email is not march pattern
			if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {

				AppController.getInstance().alert(getResources().getString(R.string.Email_is_empty),getResources().getString(R.string.enter_email_get_enter_password),this);

			} else {
				// Post parameters
				HashMap<String, String> params = new HashMap<String, String>();
				// The JSON key for the email comes from a string resource rather than a literal.
				params.put(getResources().getString(R.string.KEY_EMAIL), email);

				//spinning wheel
				final ProgressDialog pDialog = new ProgressDialog(this);
				pDialog.setMessage(getResources().getString(R.string.loading));
				pDialog.show();

				// Because the body is non-null, this Volley constructor sends a POST.
				JsonObjectRequest jsonObjReq = new JsonObjectRequest(
						getResources().getString(R.string.FORGOT_PASSWORD_URL), new JSONObject(params),
						response -> {
							pDialog.dismiss();
							Log.i("Response: ", response.toString());

							try {
								// A reply carrying "email_password" counts as success. Without it
								// the server's "msg" is shown, and if "msg" is also missing,
								// getString throws and the connection-failed alert appears.
								if(response.optString("email_password", null)==null){

									//alert ERROR
									AppController.getInstance().alert(getResources().getString(R.string.error),response.getString("msg"),this);

								}else{

									//alert SUCCESSFUL
									AppController.getInstance().alert(getResources().getString(R.string.success),getResources().getString(R.string.send_new_password),this);

								}
							} catch (JSONException e) {
								//Alert network problem
								AppController.getInstance().alert(getResources().getString(R.string.error),getResources().getString(R.string.Internet_connection_failed),this);
								e.printStackTrace();
							}
							gestionRequestVolley.cancelPendingRequests("json_obj_req");
						},
						error -> {
							pDialog.dismiss();

							//if response status code isn't null
							if (error.networkResponse != null) {
								// Only 401 gets its own message here; other statuses show the
								// VolleyError text, and a null network response means no reply
								// arrived, which shows request-failed.
								String StatusCode = String.valueOf(error.networkResponse.statusCode);

								// specific cases
								if(StatusCode.equals("401")){

									AppController.getInstance().alert(getResources().getString(R.string.error),getResources().getString(R.string.forgot_password_401),this);

								}else{
									AppController.getInstance().alert(getResources().getString(R.string.error), error.toString(),this);
								}
							} else {
								//Alert network problem
								AppController.getInstance().alert(getResources().getString(R.string.error), getResources().getString(R.string.alert_request_failed), this);
							}
							gestionRequestVolley.cancelPendingRequests("json_obj_req");
						}){ @Override
					public Map<String, String> getHeaders() throws AuthFailureError {
						// A fresh header map is built for each request, carrying the key read from
						// resources and the JSON content type.
						Map<String, String> params = new HashMap<String, String>();
						params.put("x-locatme-key", getResources().getString(R.string.LOCATME_KEY));
						params.put("Content-Type", "application/json");
						return params;
					}
				};
				// Adding request to request queue
				gestionRequestVolley.addToRequestQueue(jsonObjReq, "json_obj_req", getApplicationContext());
			}
		}

	}
	
	
	// we perform the login
	private void login(){
		// get login credentials from edit texts
		final String email = editTextEmail.getText().toString().trim();
		// Both values are trimmed before the empty check, so spaces-only input is rejected and the
		// password is sent and saved without outer spaces.
		final String password = editTextPassword.getText().toString().trim();
		
		//if edittext is empty
		if( email.matches("") || password.matches("")){

			//alert if edittext is empty
			AppController.getInstance().alert(getResources().getString(R.string.error),getResources().getString(R.string.enter_email_password),this);

		}else{
			// Post parameters
			HashMap<String, String> params = new HashMap<>();
			// Field names for email and password are read from string resources, the same
			// KEY_EMAIL resource that the reset request uses.
			params.put(getResources().getString(R.string.KEY_EMAIL), email);
			params.put(getResources().getString(R.string.KEY_PASSWORD), password);
			System.out.println("email : " + email);

			//spinning wheel
			final ProgressDialog pDialog = new ProgressDialog(this);
			pDialog.setMessage(getResources().getString(R.string.loading));
			pDialog.show();

			// Making a request to url and getting response
			JsonObjectRequest jsonObjReq = new JsonObjectRequest(
					getResources().getString(R.string.LOGIN_URL), new JSONObject(params),
					response -> {
						// The dialog is dismissed first, so it is closed before any of the alerts
						// below appears.
						pDialog.dismiss();
						Log.i("Response: ", response.toString());
						
						//extracting json
						try {
							// "login" is read as a string and compared as text: "true" logs in,
							// "false" means wrong credentials, and any other value is treated as
							// an invalid key. A missing field throws, and its exception message is
							// shown.
							String getLogin = response.getString("login");
							if(getLogin.equals("true")){

								//saving the user's credentials in SharedPreference
								SaveSharedPreference.setUserName(this, email, password);
								//Starting profile activity
								startActivity(new Intent(this, MainFrameActivity.class));
								// finish removes the login screen, so back from MainFrameActivity
								// does not return here.
								finish();
								
							}else if(getLogin.equals("false")){
								
								//alert ERROR
								AppController.getInstance().alert(getResources().getString(R.string.error),getResources().getString(R.string.Login_failed),this);
								
							// any other value: invalid authentication key
							}else {
								
								// alert ERROR
								AppController.getInstance().alert(getResources().getString(R.string.error),getResources().getString(R.string.Invalid_auth_key),this);
							}
						} catch (JSONException e) {
							//(print a stack)
							e.printStackTrace();
							AppController.getInstance().alert(getResources().getString(R.string.error),e.getMessage(),this);  
						}
						gestionRequestVolley.cancelPendingRequests("json_obj_req");
					},
					error -> {
						pDialog.dismiss();
						Log.i("Response: ", error.toString());
						
						//if response status code isn't null
						if (error.networkResponse != null) {
							// 401 and 406 both show the same Login_failed text as a "false" login
							// field.
							String StatusCode = String.valueOf(error.networkResponse.statusCode);

							// we display a message according to the status code
							if(StatusCode.equals("401")||StatusCode.equals("406")){
								
								AppController.getInstance().alert(getResources().getString(R.string.error),getResources().getString(R.string.Login_failed),this);
							} else {
								AppController.getInstance().alert(getResources().getString(R.string.error), error.toString(), this);
							}

						} else {
							//Alert network problem
							AppController.getInstance().alert(getResources().getString(R.string.error), getResources().getString(R.string.alert_request_failed), this);  
						}
						// Cleanup runs after every error branch, as it does in the success
						// listener.
						gestionRequestVolley.cancelPendingRequests("json_obj_req");
					}){

				@Override
				public Map<String, String> getHeaders() throws AuthFailureError {
					Map<String, String> params = new HashMap<>();
					params.put("x-locatme-key", getResources().getString(R.string.LOCATME_KEY));
					params.put("Content-Type", "application/json");
					return params;
				}
			};

			// Adding request to request queue
			gestionRequestVolley.addToRequestQueue(jsonObjReq, "json_obj_req", getApplicationContext());
		}
	}

	@Override
	public void onClick(View view) {
		// Dispatches by view id to login or forgotPassword; other ids are ignored.
		switch(view.getId()){
		
			//if login button is pressed
			case R.id.login_button:
				
				login();
				break;
				
			//if forgot password button is pressed
			case R.id.forgotPw_button:
				
				forgotPassword();
				break;

			default:break;
		}
	}

}
