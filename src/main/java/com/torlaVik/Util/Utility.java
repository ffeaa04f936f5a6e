package com.torlaVik.Util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.location.LocationManager;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

/**
 * Small screen and device helpers shared by the activities.
 */
public class Utility {

    /** Paints the activity's status bar black. */
    public static void status_bar_color_change(Activity activity) {
        Window window = activity.getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(Color.BLACK);
    }

    /**
     * Gives the text the Helvetica look. Android ships no Helvetica, so its sans-serif family
     * stands in for it.
     */
    public static void text_font_helvetica(Context context, TextView textView) {
        textView.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
    }

    /** True when the GPS location provider is on. */
    public static boolean checkGpsStatus(Context context) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    /** Instance form of checkGpsStatus. */
    public boolean checkGpsStatusT(Context context) {
        return checkGpsStatus(context);
    }
}
