package com.torlaVik.networking;

import android.content.Context;
import android.content.SharedPreferences;

import com.torlaVik.Util.GlobalConstants;

/**
 * Position update: stores the given fix as the current coordinates and sends a "PUD" signal,
 * which PwonSignal reads back from those preferences.
 */
public class UpdateLocationSignal {

    public static void sendUpdateSignal(Context context, double latitude, double longitude) {
        SharedPreferences preferences = context.getSharedPreferences(GlobalConstants.PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("currentLATTITUDE", String.valueOf(latitude));
        editor.putString("currentLONGITUDE", String.valueOf(longitude));
        editor.commit();
        PwonSignal.sendPWONSignal(context, "PUD");
    }
}
