/*
 * Application subclass, created once per process. onCreate starts Crashlytics through Fabric, logs
 * whether a location provider is enabled, stores itself as the instance returned by getInstance,
 * and starts AppService. It also offers two full-screen alert dialogs with one button for
 * activities: one only closes, and the other also closes the calling activity and opens the login
 * page. trimMessage pulls one string value out of JSON object text.
 */
package com.daldatro.daldatro;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.daldatro.daldatro.acount.RegisterAndLoginPageActivity;

import fr.zalteno.locatme.internal.AppLog;

import io.fabric.sdk.android.Fabric;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * AppController. Application singleton that also provides alert dialogs and a JSON helper.
 */

public class AppController extends Application {
	
	public static final String TAG = AppController.class.getSimpleName();
	
	/**
	 * Singleton instance
	 */
	private static AppController mInstance;

	/**
	 * Returns null until onCreate has run, because mInstance is assigned only there.
	 */
	public static synchronized AppController getInstance() {
		return mInstance;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();

		Fabric.with(this, new Crashlytics());

		//Use Timber if you want
		AppLog.d(TAG, "Application is activited!!!");
		// GPSEnableChecker also counts the network provider, so true here does not mean the GPS
		// provider itself is on.
		boolean flag = GPSEnableChecker.isGpsEnable(getApplicationContext());
		if(!flag){
			AppLog.d(TAG, "GPS seems to be disabled");
		}
		else{
			AppLog.d(TAG, "GPS is enabled");
		}

		// get singleton instance
		mInstance = this;
		// AppService makes itself a foreground service in its own onCreate, so starting it here is
		// all that is needed.
		startService(new Intent(this.getApplicationContext(), AppService.class));
	}


	@Override
	public void onTerminate() {
		// being called when application is terminate
		AppLog.d(TAG, "Application is on terminate!!!");
		super.onTerminate();
	}
	
	 @Override
	 public void onLowMemory() {
	     // 通知进程当前含以前后台状态的阈值在一般情况下已被遗忘，并且设备没有更多的记录的情况下还是低运行
	     // 低内存系统的前台进程（应用程序），清除残留的应用程序尽可能多的资源，但你必须考虑到这样的应用程序将具有长寿。 
		 AppLog.d(TAG, "Application is on Low Memory!!!");
	     super.onLowMemory();
	 }

	 @Override
	 public void onTrimMemory(int level) {
		 // level is the trim level the system passes in; it is logged and then handed to the base
		 // class unchanged.
		 AppLog.d(TAG, "Application is on trim memory!!! " + level);
		 super.onTrimMemory(level);
	}

	/**
	 * The dialog is tied to the given activity, not to the Application, because a Dialog needs an
	 * activity context to show its window.
	 */
	public void alert(String title, String content, Activity activity) {
		final Dialog dialog = new Dialog(activity);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE); //Remove title bar
		dialog.setContentView(R.layout.custom_alert_single_button);
		dialog.getWindow().setBackgroundDrawable(null); //Make dialog background transparent
		dialog.getWindow().setLayout(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);

		TextView titleText = dialog.findViewById(R.id.title);
		titleText.setText(title);
		TextView contentText = dialog.findViewById(R.id.content);
		contentText.setText(content);
		dialog.show();

		Button confirm = dialog.findViewById(R.id.button_confirm);
		confirm.setOnClickListener(v -> dialog.dismiss());
	}

	public void alertWithEvent(String title, String content, Activity activity) {
		final Dialog dialog = new Dialog(activity);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE); //Remove title bar
		dialog.setContentView(R.layout.custom_alert_single_button);
		dialog.getWindow().setBackgroundDrawable(null); //Make dialog background transparent
		dialog.getWindow().setLayout(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);

		TextView titleText = dialog.findViewById(R.id.title);
		titleText.setText(title);
		TextView contentText = dialog.findViewById(R.id.content);
		contentText.setText(content);
		dialog.show();

		Button confirm = dialog.findViewById(R.id.button_confirm);
		// Dismiss first, then finish the caller, then start the login page from it. The finished
		// caller is then not on the back stack behind the login page.
		confirm.setOnClickListener(v -> {
			dialog.dismiss();
			activity.finish();
			Intent goToLoginActivity = new Intent(activity, RegisterAndLoginPageActivity.class);
			activity.startActivity(goToLoginActivity);
		});
	}

	/**
	 * Returns the value under key as a string, or null when json is not a JSON object or the key
	 * is absent. Example: {"message":"ok"} with key "message" gives "ok". A number such as
	 * {"code":5} gives "5".
	 */
	public String trimMessage(String json, String key){
		String trimmedString;

		try {
			JSONObject obj = new JSONObject(json);
			trimmedString = obj.getString(key);
		} catch(JSONException e){
			e.printStackTrace();
			return null;
		}

		return trimmedString;
	}
}
