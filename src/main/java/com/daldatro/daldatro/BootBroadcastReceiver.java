/*
 * Broadcast receiver that repeats the welcome screen's auto-login decision from a plain Context.
 * Nothing happens until the welcome flag is set. Then it opens the user login activity when no
 * user name is stored. Otherwise it opens the main frame and passes the stored email and password
 * as extras.
 */
package com.daldatro.daldatro;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.daldatro.daldatro.acount.UserloginActivity;
import com.daldatro.daldatro.main.frame.MainFrameActivity;

public class BootBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // "Intent intent" 是指系统发出的广播消息，利用所接受到的intent信息，再创建一个新的intent，从而来启动相应的组件

        autologin(context);
    }

    public void autologin(Context context){
        if(SaveSharedPreference.CheckIsFirst(context)){ //normal login and get&set completed preference
            if(SaveSharedPreference.getUserName(context).length() == 0) { // call Login Activity
                Intent intent = new Intent(context, UserloginActivity.class);
                // A receiver's Context is not an activity, and starting an activity from it
                // without NEW_TASK throws an exception.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }else {// Else do what you want

                String email = SaveSharedPreference.getUserName(context);
                String password = SaveSharedPreference.getPassword(context);
                Intent intent = new Intent(context, MainFrameActivity.class);
                // The extras are read from preferences at the moment the broadcast arrives.
                intent.putExtra("email", email);
                intent.putExtra("password",password);
                System.out.println("************** *********** email: "+email);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }
        }
    }
}
