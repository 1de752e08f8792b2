/*
 * Entry screen of the account flow with two buttons: one opens UserloginActivity and the other
 * starts registration at RegisterEmailActivity.
 */
package com.daldatro.daldatro.acount;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

import com.daldatro.daldatro.R;

public class RegisterAndLoginPageActivity extends AppCompatActivity implements View.OnClickListener {

    private Button buttonLogin, buttonRegister;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register_and_login_page);

        buttonLogin = findViewById(R.id.move_to_login_page_button);
        buttonRegister = findViewById(R.id.move_to_register_page_button);

        buttonLogin.setTransformationMethod(null); //show word in origin
        buttonRegister.setTransformationMethod(null);

        // The activity itself listens to both buttons, so onClick tells them apart by view id.
        buttonLogin.setOnClickListener(this);
        buttonRegister.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {

        // Any other view id falls through to default and does nothing. This activity is not
        // finished, so it stays on the back stack under the screen it starts.
        switch (view.getId()) {

            // if login button is pressed
            case R.id.move_to_login_page_button:
                startActivity(new Intent(this, UserloginActivity.class));
                break;

            case R.id.move_to_register_page_button:
                startActivity(new Intent(this, RegisterEmailActivity.class));
                break;
            default:
                break;
        }
    }
}
