/*
 * Broadcast receiver that repeats the welcome screen's auto-login choice on any broadcast it
 * receives. It does nothing if the welcome flag is unset and opens login if no user name is
 * stored. Otherwise it opens the main frame with the stored email and password passed as extras.
 */
package fr.daldatro.daldatro;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import fr.daldatro.daldatro.acount.UserloginActivity;
import fr.daldatro.daldatro.main.frame.MainFrameActivity;

public class BootBroadcastReceiver extends BroadcastReceiver {

    public void autologin(Context context) {

        if (SaveSharedPreference.CheckIsFirst(context)) {
            if (SaveSharedPreference.getUserName(context).length() == 0) {
                // no stored user: go to login
                Intent intent = new Intent(context, UserloginActivity.class);
                // FLAG_ACTIVITY_NEW_TASK is required here because the receiver's context is not an
                // activity and has no task to start into.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            } else {
                // stored user: go straight to the main frame
                String email = SaveSharedPreference.getUserName(context);
                String password = SaveSharedPreference.getPassword(context);

                Intent intent = new Intent(context, MainFrameActivity.class);
                intent.putExtra("email", email);
                intent.putExtra("password", password);
                System.out.println("************** *********** email: " + email);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        autologin(context);
    }

}
