/*
 * Final registration step: takes the typed password and alerts when it is empty. Otherwise it
 * calls Register.register with the email saved by RegisterEmailActivity, passing this activity as
 * the host for dialogs and alerts.
 */
package com.daldatro.daldatro.acount;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import com.daldatro.daldatro.AppController;
import com.daldatro.daldatro.R;
import com.daldatro.daldatro.SaveSharedPreference;

public class RegisterPasswordActivity extends AppCompatActivity implements View.OnClickListener {

    private EditText editTextPassword;
    private Button buttonNext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_register_password);

        editTextPassword = findViewById(R.id.editText_Password_register);
        buttonNext = findViewById(R.id.register_password_next_button);
        buttonNext.setTransformationMethod(null); //show word in origin
        buttonNext.setOnClickListener(this);

    }

    @Override
    public void onClick(View view) {

        switch (view.getId()) {

            case R.id.register_password_next_button:

                // Trimming drops leading and trailing spaces from the password sent to the server,
                // and a spaces-only entry is treated as empty.
                String password = editTextPassword.getText().toString().trim();

                //alert if edittext is empty
                if (password.matches("")) {
                    AppController.getInstance().alert("", getResources().getString(R.string.enter_password_title), this);
                    return;
                }else{

                   // A new Register is created on each click, so each submission uses its own
                   // GestionRequestVolley instance.
                   Register registerToMain = new Register();
                   registerToMain.register(SaveSharedPreference.getPrefRegisterEmail(this),password, RegisterPasswordActivity.this);

                }
                break;
            default:
                break;
        }
    }
}
