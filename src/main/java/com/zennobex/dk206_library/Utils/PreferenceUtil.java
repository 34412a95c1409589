/*
 * Saves a Bluetooth address in a private SharedPreferences file. init must run first, because the
 * setter and getter use the static fields it fills.
 */
package com.zennobex.dk206_library.Utils;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferenceUtil {
    private static final String name = "preference";
    private static SharedPreferences sharedPreferences;
    private static SharedPreferences.Editor editor;

    public static void init(Context context){
        sharedPreferences = context.getSharedPreferences(name, Context.MODE_PRIVATE);
        editor = sharedPreferences.edit();
    }

    private static final String BT_ADDRESS = "BT_ADDRESS";

    public static void setBtAddress(String address){
        editor.putString(BT_ADDRESS, address);
        // apply writes to disk in the background.
        editor.apply();
    }

    public static String getBtAddress(){
        // Returns null until an address has been saved.
        return sharedPreferences.getString(BT_ADDRESS, null);
    }
}
