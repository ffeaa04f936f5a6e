package com.torlaVik.Util;

/**
 * App-wide constants. PREF_NAME is the one SharedPreferences file every class reads and writes.
 */
public class GlobalConstants {
    public static final String PREF_NAME = "OrbisRedAlertPrefs";
}
