/*
 * Screen with a custom action bar and a central button. The action bar's add button and the
 * central button both open the BLE scan screen, and the settings button opens settings; each
 * passes on the stored user's email. On every resume the screen rechecks permissions and location.
 */
package fr.daldatro.daldatro;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;

import fr.daldatro.daldatro.Settings.SettingsActivity;
import fr.daldatro.daldatro.Utils.PermissionRequestUtils;
import fr.daldatro.daldatro.add.device.ScanBLEActivity;

public class NoDeviceActivity extends AppCompatActivity implements View.OnClickListener {

    private String email;
    private final PermissionRequestUtils permissionRequestUtils = new PermissionRequestUtils();

    @Override
    public void onBackPressed() {

        // Back sends the whole task to the background instead of finishing this screen, so the
        // user cannot go back to earlier screens from here.
        moveTaskToBack(true);

    }

    @Override
    public void onClick(View v) {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_no_device);

        // Read once at creation, so a user name saved or cleared later is not seen until the
        // activity is recreated. An empty string is passed along when no user is stored.
        email = SaveSharedPreference.getUserName(this);

        // get the action bar reference
        final ActionBar actionBar = this.getSupportActionBar();
        assert actionBar != null;

        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowTitleEnabled(false);
        LayoutInflater mInflater = LayoutInflater.from(this);
        View mCustomView = mInflater.inflate(R.layout.custom_actionbar_main_frame, null);

        ImageButton add = (ImageButton) mCustomView.findViewById(R.id.add_new_device);
        add.setOnClickListener(v -> {
            Intent scan_intent = new Intent(getApplicationContext(), ScanBLEActivity.class);
            scan_intent.putExtra("email", email);
            startActivity(scan_intent);
        });

        ImageButton settings = (ImageButton) mCustomView.findViewById(R.id.settings);
        settings.setOnClickListener(v -> {
            Intent settings_intent = new Intent(getApplicationContext(), SettingsActivity.class);
            settings_intent.putExtra("email", email);
            startActivity(settings_intent);
        });
        actionBar.setCustomView(mCustomView);
        actionBar.setDisplayShowCustomEnabled(true);

        Button button = (Button) findViewById(R.id.add_button);
        button.setOnClickListener(v -> {
            Intent intent = new Intent(getApplicationContext(), ScanBLEActivity.class);
            intent.putExtra("email", email);
            startActivity(intent);
        });

    }

    @Override
    protected void onResume() {
        super.onResume();

        //check permission
        permissionRequestUtils.checkPermission(this);
        //test if GPS enable
        permissionRequestUtils.isGpsEnable(this);
    }
}
