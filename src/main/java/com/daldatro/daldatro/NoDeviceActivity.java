/*
 * Activity built around an add-device prompt. It reads the stored user name as the email and
 * builds a custom action bar with an add-device button and a settings button, plus an add button
 * on the page. Each button starts its activity with the email in the "email" extra. Permissions
 * and location providers are checked again on every resume. Back sends the whole task to the
 * background instead of closing the screen.
 */
package com.daldatro.daldatro;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.daldatro.daldatro.Settings.SettingsActivity;
import com.daldatro.daldatro.Utils.PermissionRequestUtils;
import com.daldatro.daldatro.add.device.ScanBLEActivity;

public class NoDeviceActivity extends AppCompatActivity implements View.OnClickListener {

    private final PermissionRequestUtils permissionRequestUtils = new PermissionRequestUtils();

    private String email;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_no_device);

        // Read once at creation and empty when no name is stored; a later change to the stored
        // name is not seen until the activity is recreated.
        email = SaveSharedPreference.getUserName(NoDeviceActivity.this);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setHomeButtonEnabled(true);
        // The home icon and the title are hidden so that only the custom view fills the action
        // bar.
        actionBar.setDisplayShowHomeEnabled(false);

        actionBar.setDisplayShowTitleEnabled(false);
        LayoutInflater inflater = LayoutInflater.from(this);
        // Inflated without a parent; it only appears once setCustomView is called and custom
        // display is turned on below.
        View customView = inflater.inflate(R.layout.custom_actionbar_main_frame, null);
        ImageButton addDevice = customView.findViewById(R.id.add_new_device);
        addDevice.setOnClickListener(v -> {
            Intent intent = new Intent(getApplicationContext(), ScanBLEActivity.class);
            intent.putExtra("email", email);
            startActivity(intent);
        });

        ImageButton settings = customView.findViewById(R.id.settings);
        settings.setOnClickListener(v -> {
            Intent intent = new Intent(getApplicationContext(), SettingsActivity.class);
            intent.putExtra("email", email);
            startActivity(intent);
        });

        actionBar.setCustomView(customView);
        actionBar.setDisplayShowCustomEnabled(true);
        // Same target and extra as the add button in the action bar.
        Button button_add = findViewById(R.id.add_button);
        button_add.setOnClickListener(v -> {
            Intent i = new Intent(getApplicationContext(), ScanBLEActivity.class);
            i.putExtra("email", email);
            startActivity(i);
        });
    }

    @Override
    public void onBackPressed() {
        // The activity is kept alive and the task is hidden, so Back from here never returns to an
        // earlier screen.
        this.moveTaskToBack(true);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Checked on each resume, so a permission or provider that was turned off while the user
        // was away is caught on return.
        permissionRequestUtils.checkPermission(this);

        permissionRequestUtils.isGpsEnable(this);
    }

    @Override
    public void onClick(View v) {
        //have nothing
    }
}
