/*
 * Shows a screen with a single button that opens MainFrameActivity; the activity is its own click
 * listener and ignores clicks from any other view id.
 */
package com.daldatro.daldatro.add.device;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

import com.daldatro.daldatro.R;
import com.daldatro.daldatro.main.frame.MainFrameActivity;

/**
 * Description : alertCategoryAcitvity
 * <p>
 * Shown to the user before moving on to the main activity
 * </p>
 */

public class alertCategoryActivity  extends AppCompatActivity implements View.OnClickListener {

    private Button buttonOk;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alert_category);
        buttonOk = (Button) findViewById(R.id.button_move_to_main_activity);
        buttonOk.setOnClickListener(this);
    }


    @Override
    public void onClick(View v) {
        // Dispatches on the view id; in onCreate only the OK button has this activity as its
        // listener.
        switch (v.getId()) {
            case R.id.button_move_to_main_activity:
                startActivity(new Intent(alertCategoryActivity.this, MainFrameActivity.class));
                break;

            default:
                break;
        }
    }
}
