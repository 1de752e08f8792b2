/*
 * Settings screen with two actions. onCreate keeps the two password fields, makes this activity
 * the click listener of both buttons and draws a titled action bar. onClick tells the buttons
 * apart by view id. The change button sends the saved user name and the typed passwords to
 * ChangePassword. The logout button drops the saved credentials and restarts at the login choice.
 */
package com.daldatro.daldatro.Settings;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import com.daldatro.daldatro.R;
import com.daldatro.daldatro.SaveSharedPreference;
import com.daldatro.daldatro.Utils.DrawActionBarUtil;
import com.daldatro.daldatro.acount.RegisterAndLoginPageActivity;
import com.daldatro.daldatro.exception.ChangePassword;

/**
 * Settings screen: change the password, or log out back to the login choice.
 */
public class SettingsActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Read only inside onClick, so they must be bound in onCreate before either button can be
     * clicked.
     */
    private EditText editTextOldPassword, editTextNewPassword;
    private final DrawActionBarUtil drawActionBarUtil = new DrawActionBarUtil();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        editTextOldPassword = findViewById(R.id.editText_old_password);
        editTextNewPassword = findViewById(R.id.editText_new_password);
        findViewById(R.id.change_password_button).setOnClickListener(this);
        findViewById(R.id.logout_button).setOnClickListener(this);

        // With a null statut, actionBarWithTitle keeps the settings title as given, and its back
        // button opens the main frame with the saved user name as the "email" extra.
        drawActionBarUtil.actionBarWithTitle(this, R.layout.custom_actionbar, R.id.back, null, R.id.title_text, getResources().getString(R.string.settings_title));
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.change_password_button:
                // Both passwords are trimmed, so leading or trailing spaces typed in the fields
                // are never sent; this activity is passed along as the context.
                new ChangePassword().changePasswordRequest(SaveSharedPreference.getUserName(this),
                        editTextOldPassword.getText().toString().trim(), editTextNewPassword.getText().toString().trim(), this);
                break;

            case R.id.logout_button:
                // The credentials are cleared before the next screen starts, so getUserName
                // already returns an empty string there.
                SaveSharedPreference.clearUserNamePassword(this);
                Intent intent = new Intent(this, RegisterAndLoginPageActivity.class);
                // CLEAR_TASK with NEW_TASK removes every activity of the task, so Back cannot
                // return to screens of the logged-out user; finish() ends this one as well.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                finish();
                break;
            default:
                break;
        }
    }
}
