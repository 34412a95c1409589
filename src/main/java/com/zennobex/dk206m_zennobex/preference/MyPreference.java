/*
 * Static wrapper over one private SharedPreferences file that holds a password, a flag for whether
 * the password dialog should still appear, and a saved Bluetooth device address. init must run
 * once with a Context before any other method, because every method uses the static fields it
 * sets. All writes go through one shared Editor and apply, which writes to disk in the background.
 */
package com.zennobex.dk206m_zennobex.preference;

import android.content.Context;
import android.content.SharedPreferences;

public class MyPreference {
    private final static String name = "preference";
    private final static String PASSWORD = "password";
    private final static String SHOW_DIALOG = "show_dialog";
    private final static String BT_ADDRESS = "BT_ADDRESS";
    private final static String psw = "888888";
    private static SharedPreferences sharedPreferences;
    private static SharedPreferences.Editor editor;

    public static void init(Context context) {
        sharedPreferences = context.getSharedPreferences(name, Context.MODE_PRIVATE);
        editor = sharedPreferences.edit();
    }

    public static boolean isShowPasswordDialog() {
        // Defaults to true, so the dialog is requested until a correct password has been entered
        // once.
        return sharedPreferences.getBoolean(SHOW_DIALOG, true);
    }

    public static boolean checkPassword(String passWord) {
        // Falls back to a built-in default when no password has been stored.
        String psw = sharedPreferences.getString(PASSWORD, "888888");
        if (psw.equals(passWord)) {
            // A successful check turns the dialog flag off for good; setPassword never turns it
            // back on.
            editor.putBoolean(SHOW_DIALOG, false);
            editor.apply();
            return true;
        }
        return false;
    }

    public static void setPassword(String psw) {
        editor.putString(PASSWORD, psw);
        editor.apply();
    }

    public static void setBtAddress(String btAddress) {
        editor.putString(BT_ADDRESS, btAddress);
        editor.apply();
    }

    public static String getBtAddress(){
        // Returns null when no address has been saved.
        return sharedPreferences.getString(BT_ADDRESS, null);
    }



}
