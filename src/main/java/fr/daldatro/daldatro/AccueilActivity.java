/*
 * Welcome screen that asks for permissions and checks location when it is created. If the welcome
 * step was already passed, it then skips itself, sending the user to login or to the main frame
 * depending on whether a user name is stored. Otherwise its button records the step as passed and
 * opens login.
 */
package fr.daldatro.daldatro;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;

import fr.daldatro.daldatro.Utils.PermissionRequestUtils;
import fr.daldatro.daldatro.acount.UserloginActivity;
import fr.daldatro.daldatro.main.frame.MainFrameActivity;

public class AccueilActivity extends AppCompatActivity implements View.OnClickListener {

    private final PermissionRequestUtils permissionRequestUtils = new PermissionRequestUtils();

    /**
     * Does nothing until the welcome flag has been saved as true. After that, an empty stored user
     * name, which is the default when none was saved, selects login.
     */
    public void autologin() {

        if (SaveSharedPreference.CheckIsFirst(this)) {
            if (SaveSharedPreference.getUserName(this).length() == 0) {
                // no stored user: go to login
                Intent intent = new Intent(this, UserloginActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            } else {
                // stored user: go straight to the main frame
                Intent intent = new Intent(this, MainFrameActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        }
    }

    @Override
    public void onClick(View v) {

        SaveSharedPreference.setWelcomePagePassed(this, true);

        startActivity(new Intent(AccueilActivity.this, UserloginActivity.class));

        // Finishing removes the welcome screen from the back stack, so pressing Back from login
        // does not return here.
        finish();

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_acceuil);

        Button go = (Button) findViewById(R.id.NextButton);
        go.setTransformationMethod(null);
        go.setOnClickListener(this);

        //request permission
        permissionRequestUtils.requestPermission(this);
        //test if GPS enable
        permissionRequestUtils.isGpsEnable(this);

        //auto login
        autologin();

    }

}
