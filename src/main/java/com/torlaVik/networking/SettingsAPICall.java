package com.torlaVik.networking;

import android.content.Context;
import android.content.SharedPreferences;

import com.torlaVik.Util.GlobalConstants;
import com.torlaVik.model.SettingsBeans;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Fetches the account's server-side settings after login and stores them under the keys the
 * screens read (SMS and amber numbers, fixed amber time, fall-detection policy, contact details).
 */
public class SettingsAPICall {

    public static void getSettings(Context context) {
        WebRequest.getSingleton(context);
        final SharedPreferences preferences = context.getSharedPreferences(GlobalConstants.PREF_NAME, Context.MODE_PRIVATE);
        Call<SettingsBeans> call = WebRequest.apiInterface.getSettings(preferences.getString("number", ""));
        call.enqueue(new Callback<SettingsBeans>() {
            @Override
            public void onResponse(Call<SettingsBeans> call, Response<SettingsBeans> response) {
                if (response.isSuccessful()) {
                    SettingsBeans settings = response.body();
                    SharedPreferences.Editor editor = preferences.edit();
                    put(editor, "redalertsmsnumber", settings.getRedalertsmsnumber());
                    put(editor, "AmberAlertNumber", settings.getAmberAlertNumber());
                    put(editor, "amberalertnumber", settings.getAmberalertnumber());
                    put(editor, "fixedambertime", settings.getFixedambertime());
                    put(editor, "allow_user", settings.getAllow_user());
                    put(editor, "falldetectenabled", settings.getFalldetectenabled());
                    put(editor, "falldetectedsensitivity", settings.getFalldetectedsensitivity());
                    put(editor, "City", settings.getCity());
                    put(editor, "address", settings.getAddress());
                    put(editor, "email", settings.getEmail());
                    put(editor, "emailaddress", settings.getEmailaddress());
                    editor.commit();
                }
            }

            @Override
            public void onFailure(Call<SettingsBeans> call, Throwable t) {
                t.printStackTrace();
            }
        });
    }

    /**
     * An empty or missing value removes the key, so readers get their own default. FallMove tests
     * falldetectenabled with != "", which only the default literal passes.
     */
    private static void put(SharedPreferences.Editor editor, String key, String value) {
        if (value == null || value.isEmpty()) {
            editor.remove(key);
        } else {
            editor.putString(key, value);
        }
    }
}
