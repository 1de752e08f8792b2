/*
 * Welcome screen opened at launch. It requests and checks permissions, and checks that a location
 * provider is on, through PermissionRequestUtils. If the welcome page was passed before, it sends
 * the user on to the login page, or to the main frame when a user name is stored. Otherwise it
 * waits for the Next button, which records the welcome page as passed and opens the login page.
 */
package com.daldatro.daldatro;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

import com.daldatro.daldatro.Utils.PermissionRequestUtils;
import com.daldatro.daldatro.acount.RegisterAndLoginPageActivity;
import com.daldatro.daldatro.main.frame.MainFrameActivity;

public class AccueilActivity extends AppCompatActivity implements View.OnClickListener {

    private final PermissionRequestUtils permissionRequestUtils = new PermissionRequestUtils();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_acceuil);
        final Button next = (Button) this.findViewById(R.id.NextButton);
        next.setTransformationMethod(null); // to hide buttons word in UpperCase
        next.setOnClickListener(this);


        // These permission and location checks run on every creation, before autologin can send
        // the user to another screen.
        permissionRequestUtils.requestPermission(this);
        permissionRequestUtils.checkPermission(this);
        permissionRequestUtils.isGpsEnable(this);

        autologin();
    }

    public void autologin(){
        // CheckIsFirst is true only after onClick has stored the welcome flag. On a first launch
        // it is false and nothing happens here, so the Next button is the only way on.
        if(SaveSharedPreference.CheckIsFirst(AccueilActivity.this)){ //normal login and get&set completed preference
            // getUserName returns an empty string, not null, when no name was saved, so length
            // zero means no one is logged in.
            if(SaveSharedPreference.getUserName(AccueilActivity.this).length() == 0) { // call Login Activity
                Intent intent = new Intent(AccueilActivity.this, RegisterAndLoginPageActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }else {// Else do what you want
                Intent intent = new Intent(AccueilActivity.this, MainFrameActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Storing the flag first lets autologin skip this wait on later launches.
        SaveSharedPreference.setWelcomePagePassed(AccueilActivity.this, true); // save “first” preference with value true
        Intent goToLoginActivity = new Intent(this, RegisterAndLoginPageActivity.class);
        startActivity(goToLoginActivity);
        finish(); // Prevent user press BACK in LoginActivity jump back to AccueilActivity
    }

}
