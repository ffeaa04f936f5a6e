package com.torlaVik.services;

import android.content.Context;
import android.content.SharedPreferences;

import com.torlaVik.Util.GlobalConstants;
import com.torlaVik.networking.ServiceCall;

/**
 * Fall detection on the accelerometer: a free fall (magnitude below 3 m/s²) followed within 1 s by
 * an impact above the sensitivity's threshold sends the "FDA" signal through ServiceCall.
 */
public class FallDetectService extends AccelerometerService {
    private static final float FREE_FALL_THRESHOLD = 3f;
    private static final long IMPACT_WINDOW_MS = 1000;
    // Impact thresholds in m/s² by 0-based sensitivity index, as in the spinner array_fall_status:
    // index 0 is the lowest sensitivity and needs the hardest impact. The index is
    // FallDetectSenstivityApi - 1 (that pref is 1-based both from the server and from the spinner),
    // else falldetectedsensitivity (the spinner's 0-based index), else 2 (the spinner's default);
    // indexes past the end use the last threshold.
    private static final float[] IMPACT_THRESHOLDS = {30f, 25f, 20f, 15f};

    private long freeFallTime = 0;

    @Override
    protected void onAcceleration(double magnitude, long now) {
        if (magnitude < FREE_FALL_THRESHOLD) {
            freeFallTime = now;
        } else if (freeFallTime != 0) {
            if (now - freeFallTime > IMPACT_WINDOW_MS) {
                freeFallTime = 0;
            } else if (magnitude > impactThreshold()) {
                freeFallTime = 0;
                ServiceCall.sendSignal(this);
            }
        }
    }

    /** The impact threshold for the stored fall sensitivity (see IMPACT_THRESHOLDS). */
    private float impactThreshold() {
        SharedPreferences preferences = getSharedPreferences(GlobalConstants.PREF_NAME, Context.MODE_PRIVATE);
        int index;
        try {
            index = Integer.parseInt(preferences.getString("FallDetectSenstivityApi", "")) - 1;
        } catch (Exception e) {
            try {
                index = Integer.parseInt(preferences.getString("falldetectedsensitivity", ""));
            } catch (Exception e1) {
                index = 2;
            }
        }
        index = Math.max(0, Math.min(index, IMPACT_THRESHOLDS.length - 1));
        return IMPACT_THRESHOLDS[index];
    }
}
