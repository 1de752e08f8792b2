/*
 * Foreground service that keeps the app process running behind a minimal-priority notification and
 * records its running instance in a static field for package access.
 */
package fr.daldatro.daldatro;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.v7.app.NotificationCompat;

import fr.zalteno.locatme.config.Config;
import fr.zalteno.locatme.internal.AppLog;

public class AppService extends Service {

    private static AppService sInstance = null;

    static AppService getInstance() {
        return sInstance;
    }

    public static void startForeground(Service service) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(service);
        builder.setContentTitle("on running")
            .setContentText("")
            .setWhen(System.currentTimeMillis())
            .setPriority(Notification.PRIORITY_MIN)
            .setAutoCancel(true);
        // startForeground requires a non-zero notification id. The same id is reused on every
        // start command, so repeated starts update a single notification.
        service.startForeground(8887, builder.build());
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        sInstance = this;
        AppLog.d(Config.TAG, "Daldatro Foreground Service Created");
    }

    @Override
    public void onDestroy() {
        stopForeground(true);
        stopSelf();
        AppLog.d(Config.TAG, "Daldatro Foreground Service Destroyed");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(this);
        // START_NOT_STICKY means that if the system kills the process, the service is not
        // recreated until something starts it again.
        return START_NOT_STICKY;
    }

}
