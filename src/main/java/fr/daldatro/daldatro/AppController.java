/*
 * Application subclass that runs when the process begins: it starts crash reporting, logs whether
 * location is on, publishes itself as a static instance and starts the foreground service. It also
 * offers a full-screen one-button alert dialog and a helper that reads one string field from JSON
 * text.
 */
package fr.daldatro.daldatro;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;

import fr.zalteno.locatme.internal.AppLog;

import io.fabric.sdk.android.Fabric;

import org.json.JSONException;
import org.json.JSONObject;

public class AppController extends Application {
    public static final String TAG = AppController.class.getSimpleName();

    /**
     * Set in onCreate, so getInstance returns null if called before the application has been
     * created.
     */
    private static AppController mInstance;

    public static synchronized AppController getInstance() {
        return mInstance;
    }

    public void alert(String title, String content, Activity activity) {
        final Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.custom_alert_single_button);
        // A null background drops the window's default frame, so only the custom layout is drawn
        // across the whole screen.
        dialog.getWindow().setBackgroundDrawable(null);
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        TextView titleText = (TextView) (dialog.findViewById(R.id.title));
        titleText.setText(title);
        TextView contentText = (TextView) (dialog.findViewById(R.id.content));
        contentText.setText(content);

        dialog.show();
        Button button_confirm = (Button) dialog.findViewById(R.id.button_confirm);
        // The confirm button only dismisses the dialog; no result is passed back to the caller.
        button_confirm.setOnClickListener(v -> dialog.dismiss());

    }

    @Override
    public void onCreate() {
        super.onCreate();
        Fabric.with(this, new Crashlytics());
        AppLog.d(TAG, "Application is activited!!!");
        if (!GPSEnableChecker.isGpsEnable(this.getApplicationContext())){
            AppLog.d(TAG, "GPS seems to be disabled");
        } else {
            AppLog.d(TAG, "GPS is enabled");
        }
        mInstance = this;
        startService(new Intent(this.getApplicationContext(), AppService.class));
    }

    @Override
    public void onLowMemory() {
        AppLog.d(TAG, "Application is on Low Memory!!!");
        super.onLowMemory();
    }

    @Override
    public void onTerminate() {
        AppLog.d(TAG, "Application is on terminate!!!");
        super.onTerminate();
    }

    @Override
    public void onTrimMemory(int level) {
        AppLog.d(TAG, "Application is on trim memory!!!");
        super.onTrimMemory(level);
    }

    /**
     * Returns null both when the text is not valid JSON and when the key is missing, because
     * getString throws JSONException in either case. For example, text {"message":"x"} with key
     * message gives x.
     */
    public String trimMessage(String json, String key) {
        String trimmedString = null;
        try {
            JSONObject obj = new JSONObject(json);
            trimmedString = obj.getString(key);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }

        return trimmedString;
    }
}
