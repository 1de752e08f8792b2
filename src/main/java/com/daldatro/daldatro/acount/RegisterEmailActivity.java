/*
 * First step of registration: reads the typed email and rejects it when it is empty or does not
 * match Android's email pattern. Otherwise it stores the email with SaveSharedPreference and opens
 * RegisterPasswordActivity. The email passes between the two screens only through that shared
 * preference, which RegisterPasswordActivity reads back when it submits.
 */
package com.daldatro.daldatro.acount;

import android.content.Intent;
import android.os.Bundle;
import android.util.Patterns;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import com.daldatro.daldatro.AppController;
import com.daldatro.daldatro.R;
import com.daldatro.daldatro.SaveSharedPreference;

public class RegisterEmailActivity extends AppCompatActivity implements View.OnClickListener {

    private EditText editTextEmail;
    private Button buttonNext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_register_email);

        editTextEmail = findViewById(R.id.editText_Email_register);
        buttonNext = findViewById(R.id.register_email_next_button);
        buttonNext.setTransformationMethod(null); //show word in origin
        buttonNext.setOnClickListener(this);

    }

    @Override
    public void onClick(View view) {

        switch (view.getId()) {

            case R.id.register_email_next_button:

                // Trimmed first, so an entry of only spaces counts as empty and surrounding spaces
                // never reach the pattern check or the stored value.
                String email = editTextEmail.getText().toString().trim();

                //alert if edittext is empty
                if (email.matches("")) {
                    // Both failure alerts pass an empty title, and each returns early, so nothing
                    // is stored and no screen opens.
                    AppController.getInstance().alert("", getResources().getString(R.string.enter_email_title), this);
                    return;
                }else{

                    //alert if email is not march pattern
                    if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {

                        AppController.getInstance().alert("", getResources().getString(R.string.Email_is_not_march_pattern),this);
                        return;

                    }else{ //if email march pattern

                        //send the user's email to RegisterPasswordActivity
                        SaveSharedPreference.setPrefRegisterEmail(this, email);
                        //move to enter password page
                        startActivity(new Intent(this, RegisterPasswordActivity.class));
                    }
                }
                // Reached only after a valid email has been saved and the next screen started;
                // this activity is not finished, so back returns here.
                break;
            default:
                break;
        }
    }
}
