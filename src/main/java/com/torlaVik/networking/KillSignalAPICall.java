/*
 * Runs one asynchronous restriction query per call and, when the server answers with a success
 * code, overwrites the two stored preference values; a failed request keeps the previous ones.
 */
package com.torlaVik.networking;

import android.content.Context;
import android.content.SharedPreferences;

import com.torlaVik.Util.GlobalConstants;
import com.torlaVik.model.SignalBeans;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Asks the server whether the account is restricted and stores the answer in FCMSignalStatus
 * ("0" = restricted: the senders then drop their signals) and FCMSignalmessage.
 */
public class KillSignalAPICall {

    public static void getKillSignal(Context context) {
        // The returned object is unused; touching WebRequest loads the class, whose static block
        // builds apiInterface.
        WebRequest.getSingleton(context);
        final SharedPreferences preferences = context.getSharedPreferences(GlobalConstants.PREF_NAME, Context.MODE_PRIVATE);
        // With no stored number, the empty default is sent as the number field.
        Call<SignalBeans> call = WebRequest.apiInterface.getKillSignal(preferences.getString("number", ""));
        call.enqueue(new Callback<SignalBeans>() {
            @Override
            public void onResponse(Call<SignalBeans> call, Response<SignalBeans> response) {
                if (response.isSuccessful()) {
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putString("FCMSignalStatus", response.body().getStatus());
                    editor.putString("FCMSignalmessage", response.body().getMessage());
                    // commit writes synchronously, on the main thread where WebRequest delivers
                    // callbacks.
                    editor.commit();
                }
            }

            @Override
            public void onFailure(Call<SignalBeans> call, Throwable t) {
                t.printStackTrace();
            }
        });
    }
}
