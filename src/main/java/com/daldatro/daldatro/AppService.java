/*
 * Service whose only work is to keep the app running as a foreground service with a notification.
 * onCreate stores itself in sInstance and calls startForeground. From Android O on it first
 * creates a notification channel; on older releases it uses a plain minimum-priority notification.
 * Binding is refused, and START_NOT_STICKY tells the system not to recreate the service after
 * killing it. onDestroy removes the notification.
 */
package com.daldatro.daldatro;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.core.app.NotificationCompat;

import fr.zalteno.locatme.config.Config;
import fr.zalteno.locatme.internal.AppLog;

public class AppService extends Service {

    private static AppService sInstance;
	
	String CHANNEL_ID = "channel_2";
	String CHANNEL_NAME = "geo4cast forground service";

    /**
     * Null until onCreate has run.
     */
    static AppService getInstance() {
        return sInstance;
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind; the service can only be started.
        return null;
    }

    @Override
    public void onCreate() {
        sInstance = this;
	    // service is being created
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
		    startForgroundService(this);
	    } else {
		    startForeground(this);
	    }

        AppLog.d(Config.TAG, "Daldatro Foreground Service Created");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // service is being started
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // service will be destroyed
	    stopForeground(true);
	    stopSelf();
        AppLog.d(Config.TAG, "Daldatro Foreground Service Destroyed");
    }
	
	public static void startForeground(Service service) {
		
		NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(service);
		notificationBuilder.setContentTitle("on running")
				.setContentText("")
				.setWhen(System.currentTimeMillis())
				.setPriority(NotificationCompat.PRIORITY_MIN)
				.setAutoCancel(true);
		// startForeground needs a nonzero notification id; 8887 is used on this pre-O path.
		service.startForeground(8887, notificationBuilder.build());
		
	}
	
	@RequiresApi(api = Build.VERSION_CODES.O)
	public void startForgroundService(Service service) {
		
		// Creating a channel with an id that already exists does not add a second one, so repeated
		// onCreate calls reuse channel_2.
		NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_HIGH);
		
		NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		
		manager.createNotificationChannel(notificationChannel);
		
		Notification notification = new Notification.Builder(service, CHANNEL_ID).build();
		
		// Id 1 is used on this path; it is nonzero, as startForeground requires.
		startForeground(1, notification);
	}
}
