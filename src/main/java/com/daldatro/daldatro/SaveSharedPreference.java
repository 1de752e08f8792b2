/*
 * Static helpers over the app's default SharedPreferences. They hold the logged-in user's email
 * and password, the email given at registration, and the flag that the welcome page was passed.
 * Each setter opens an editor, writes and commits synchronously, so the value is stored before the
 * call returns. Getters fall back to an empty string or false when a key is absent. Logout clears
 * the three string keys but keeps the welcome flag, so auto-login then leads to the login screen,
 * not the welcome page.
 */
package com.daldatro.daldatro;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class SaveSharedPreference {
    static final String PREF_USER_NAME= "username";
    static final String PREF_USER_PASSWORD= "password";
    static final String PREF_FIRST_PAGE = "first"; // if has passed welcome page, save in preference
    static final String PREF_REGISTER_EMAIL = "register_email";

    /**
     * Every helper goes through this, so all keys live in the one default preferences file of the
     * package.
     */
    static SharedPreferences getSharedPreferences(Context ctx){
        return PreferenceManager.getDefaultSharedPreferences(ctx);
    }

    /**
     * putBoolean takes a primitive, so a null isPassed would throw NullPointerException when
     * unboxed.
     */
    public static void setWelcomePagePassed(Context ctx, Boolean isPassed)  {
        SharedPreferences.Editor editor = getSharedPreferences(ctx).edit();
        editor.putBoolean(PREF_FIRST_PAGE, isPassed);
        editor.commit();

        System.out.println("************** *********** saved in AccueilActivity; isPassed: "+ isPassed);
    }

    /**
     * Name and password are written in one commit, so they are stored together.
     */
    public static void setUserName(Context ctx, String email, String password) {
        SharedPreferences.Editor editor = getSharedPreferences(ctx).edit();
        editor.putString(PREF_USER_NAME, email);
        editor.putString(PREF_USER_PASSWORD, password);
        editor.commit();

        System.out.println("************** *********** saved in login; email: "+ email);
    }

    public static void setPrefRegisterEmail(Context ctx, String email) {
        SharedPreferences.Editor editor = getSharedPreferences(ctx).edit();
        editor.putString(PREF_REGISTER_EMAIL, email);
        editor.commit();

        System.out.println("************** *********** saved in register; email: "+ email);
    }


    /**
     * Returns the welcome flag: true only after setWelcomePagePassed stored true, and false by
     * default.
     */
    public static Boolean CheckIsFirst(Context ctx) {
        return getSharedPreferences(ctx).getBoolean(PREF_FIRST_PAGE, false);
    }

    /**
     * Gives an empty string rather than null when absent, which is why callers test length() == 0
     * to mean no user.
     */
    public static String getUserName(Context ctx) {
        return getSharedPreferences(ctx).getString(PREF_USER_NAME, "");
    }

    public static String getPrefRegisterEmail(Context ctx) {
        return getSharedPreferences(ctx).getString(PREF_REGISTER_EMAIL, "");
    }

    public static String getPassword(Context ctx){
        return getSharedPreferences(ctx).getString(PREF_USER_PASSWORD,"");
    }

    /**
     * The registration email is removed as well; the welcome flag stays.
     */
    public static void clearUserNamePassword(Context ctx)
    {
        SharedPreferences.Editor editor = getSharedPreferences(ctx).edit();
        editor.remove(PREF_USER_NAME);
        editor.remove(PREF_USER_PASSWORD);
        editor.remove(PREF_REGISTER_EMAIL);
        editor.commit();

        System.out.println("************** *********** clear in setting logout;");
    }

}
