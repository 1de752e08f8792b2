package com.daldatro.daldatro.Utils;

import android.content.Intent;
import android.content.res.TypedArray;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.daldatro.daldatro.R;
import com.daldatro.daldatro.SaveSharedPreference;
import com.daldatro.daldatro.main.frame.MainFrameActivity;

/**
 * Puts the app's custom views in place of the action bar's title.
 */
public class DrawActionBarUtil {

    /**
     * Custom bar from the given layout; every view whose id is listed in the given array gets the
     * click listener.
     */
    public void drawActionBar(AppCompatActivity activity, int layoutId, int buttonIdsArray, View.OnClickListener listener) {
        View customView = setCustomView(activity, layoutId);
        TypedArray buttonIds = activity.getResources().obtainTypedArray(buttonIdsArray);
        for (int i = 0; i < buttonIds.length(); i++) {
            customView.findViewById(buttonIds.getResourceId(i, 0)).setOnClickListener(listener);
        }
        buttonIds.recycle();
    }

    /**
     * Custom bar with a title and a back button that returns to the main frame. With a statut, the
     * title names the add ("newDevice") or modify mode.
     */
    public void actionBarWithTitle(AppCompatActivity activity, int layoutId, int backId, String statut, int titleId, String title) {
        View customView = setCustomView(activity, layoutId);
        if (statut != null) {
            title = activity.getResources().getString(statut.equals("newDevice") ? R.string.new_device : R.string.Modify_device);
        }
        ((TextView) customView.findViewById(titleId)).setText(title);
        customView.findViewById(backId).setOnClickListener(v -> {
            Intent intent = new Intent(activity, MainFrameActivity.class);
            intent.putExtra("email", SaveSharedPreference.getUserName(activity));
            activity.startActivity(intent);
        });
    }

    private View setCustomView(AppCompatActivity activity, int layoutId) {
        ActionBar actionBar = activity.getSupportActionBar();
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowTitleEnabled(false);
        View customView = LayoutInflater.from(activity).inflate(layoutId, null);
        actionBar.setCustomView(customView);
        actionBar.setDisplayShowCustomEnabled(true);
        return customView;
    }
}
