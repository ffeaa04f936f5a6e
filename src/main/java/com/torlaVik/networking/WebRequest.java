/*
 * Builds one Retrofit service for the whole app in a static initializer and exposes it as
 * apiInterface, through which the other classes enqueue their form POSTs. Each declared method
 * maps to one server path and one reply type that Gson fills. OkHttp logs each exchange in full,
 * and every callback is moved onto the main thread. getSingleton only returns a stateless object
 * and causes the class to load.
 */
package com.torlaVik.networking;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.torlaVik.Kotlin.ApiClient;
import com.torlaVik.model.GetAllNotificationFinalResponse;
import com.torlaVik.model.LoginBeans;
import com.torlaVik.model.LogoutModel;
import com.torlaVik.model.SettingsBeans;
import com.torlaVik.model.SignalBeans;
import com.torlaVik.model.TriggerSignalBeans;
import com.torlaVik.model.UserEscalationModel.UserEscalationFinalResponse;
import com.torlaVik.model.VerifyBeans;
import com.torlaVik.model.escalation.AddUserEscalationResponse;
import com.torlaVik.model.escalation.UserEscalation;

import java.util.List;
import java.util.concurrent.Executor;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;
import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

/**
 * The app's client for the monitoring server: Retrofit with Gson and a BODY-level logging OkHttp,
 * as in ApiClient, on the same base URL (ApiClient.SERVER_URL). apiInterface is built once when the
 * class loads, so screens may use it without calling getSingleton first.
 */
public class WebRequest {

    /**
     * Assigned once by the static block below, which runs when the class first loads, before any
     * reader can see it.
     */
    public static ApiInterface apiInterface;
    /**
     * Created lazily by getSingleton; it has no instance fields, so an instance only shows that
     * the class has been loaded.
     */
    private static WebRequest webRequest;

    static {
        HttpLoggingInterceptor interceptor = new HttpLoggingInterceptor();
        // BODY level logs the headers and full form bodies of every request and reply, so every
        // field passed to the calls below appears in the log.
        interceptor.setLevel(HttpLoggingInterceptor.Level.BODY);
        // One OkHttpClient serves all calls, so connections are pooled across every endpoint.
        OkHttpClient client = new OkHttpClient.Builder().addInterceptor(interceptor).build();

        // Replies are delivered on the main thread, as Retrofit does on a device, because every
        // callback updates views.
        Executor mainThread = new Executor() {
            @Override
            public void execute(Runnable command) {
                // Each reply makes a new Handler, but all of them post to the main looper's single
                // queue, so callbacks still run in the order they are posted.
                new Handler(Looper.getMainLooper()).post(command);
            }
        };

        // Retrofit requires the base URL to end with a slash, otherwise baseUrl throws; relative
        // paths such as signal/ then resolve beneath it.
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(ApiClient.SERVER_URL)
                .addConverterFactory(GsonConverterFactory.create())
                .client(client)
                .callbackExecutor(mainThread)
                .build();
        // create returns a proxy whose methods only build a Call; nothing is sent until enqueue or
        // execute runs on that Call, and each Call runs only once.
        apiInterface = retrofit.create(ApiInterface.class);
    }

    /**
     * The context is not needed: the client is shared by the whole app.
     */
    public static WebRequest getSingleton(Context context) {
        if (webRequest == null) {
            webRequest = new WebRequest();
        }
        return webRequest;
    }

    /**
     * Every request is a form POST. Paths are relative to the base URL.
     */
    public interface ApiInterface {

        /**
         * One signal of the given type (PWON, FDA, STA, AMST, ...). lat/lng may be blank.
         */
        @FormUrlEncoded
        @POST("signal/")
        Call<SignalBeans> signal(@Field("dateTime") String dateTime, @Field("imei") String imei,
                                 @Field("number") String number, @Field("type") String type,
                                 @Field("lat") String latitude, @Field("lng") String longitude,
                                 @Field("signalDateTime") String signalDateTime, @Field("postType") String postType,
                                 @Field("status") String status, @Field("interval") String interval,
                                 @Field("appVersion") String appVersion);

        /**
         * The trigger record. Longitude comes before latitude here.
         */
        @FormUrlEncoded
        @POST("trigger/")
        Call<TriggerSignalBeans> getSignal(@Field("ref") String refId, @Field("dateTime") String dateTime,
                                           @Field("imei") String imei, @Field("number") String number,
                                           @Field("type") String type, @Field("lng") String longitude,
                                           @Field("lat") String latitude, @Field("signalDateTime") String signalDateTime,
                                           @Field("postType") String postType, @Field("status") String status,
                                           @Field("subtype") String subtype, @Field("appVersion") String appVersion,
                                           @Field("fcmSignalStatus") String fcmSignalStatus);

        /**
         * Asks for an OTP for the number; status "0" means the number is unknown.
         */
        @FormUrlEncoded
        @POST("login/")
        Call<LoginBeans> userLogin(@Field("number") String number, @Field("appHash") String appHash,
                                   @Field("appName") String appName);

        /**
         * Checks the OTP; status "1" carries the account in data.
         */
        @FormUrlEncoded
        @POST("verify/")
        Call<VerifyBeans> verifyOTP(@Field("product") String product, @Field("version") String version,
                                    @Field("imei") String imei, @Field("number") String number,
                                    @Field("appName") String appName, @Field("deviceType") String deviceType,
                                    @Field("androidId") String androidId, @Field("deviceToken") String deviceToken,
                                    @Field("otp") String otp, @Field("carrier") String carrier,
                                    @Field("model") String model, @Field("osVersion") String osVersion);

        @FormUrlEncoded
        @POST("logout/")
        Call<LogoutModel> logoutUser(@Field("number") String number);

        /**
         * Returns the whole list in one reply; there is no paging parameter.
         */
        @FormUrlEncoded
        @POST("notifications/")
        Call<GetAllNotificationFinalResponse> getAllNotification(@Field("number") String number);

        /**
         * The reply carries only a status and a message, not the remaining list.
         */
        @FormUrlEncoded
        @POST("notifications_clear/")
        Call<LogoutModel> clearAllNotification(@Field("number") String number);

        /**
         * Deletes by broadcast id alone, the messageBroadcastId of a NotificationTitleData.
         */
        @FormUrlEncoded
        @POST("notification_delete/")
        Call<LogoutModel> deleteNotification(@Field("broadcastId") String messageBroadcastId);

        /**
         * The one message, as a list of one in data; the server marks it read.
         */
        @FormUrlEncoded
        @POST("notification_detail/")
        Call<GetAllNotificationFinalResponse> getNotificationDetail(@Field("composeId") String messageComposeId,
                                                                    @Field("broadcastId") String messageBroadcastId);

        /**
         * Replies with the editable local contacts, whose customerContactIdentifier the edit and
         * delete calls send as identifier.
         */
        @FormUrlEncoded
        @POST("escalation_local/")
        Call<UserEscalationFinalResponse> getUserEscaltion(@Field("lindex") String lIndex);

        /**
         * The global list maps to Datum, which keeps only name, so any other key in the reply is
         * dropped.
         */
        @FormUrlEncoded
        @POST("escalation_global/")
        Call<UserEscalation> getGlobalEscalationEscalation(@Field("lindex") String lIndex);

        /**
         * Success is read from AddUserEscalationResponse.error, because Retrofit counts any 2xx
         * reply as successful whatever error says.
         */
        @FormUrlEncoded
        @POST("escalation_add/")
        Call<AddUserEscalationResponse> addEscalation(@Field("lindex") String lIndex, @Field("name") String name,
                                                      @Field("officeNumber") String officeNumber,
                                                      @Field("homeNumber") String homeNumber,
                                                      @Field("mobileNumber") String mobileNumber,
                                                      @Field("email") String email, @Field("groupId") String groupId);

        /**
         * Takes the same fields as add, plus identifier, which selects the contact to change.
         */
        @FormUrlEncoded
        @POST("escalation_edit/")
        Call<AddUserEscalationResponse> editEscalation(@Field("lindex") String lIndex,
                                                       @Field("identifier") String customerContactIdentifier,
                                                       @Field("name") String name,
                                                       @Field("officeNumber") String officeNumber,
                                                       @Field("homeNumber") String homeNumber,
                                                       @Field("mobileNumber") String mobileNumber,
                                                       @Field("email") String email, @Field("groupId") String groupId);

        /**
         * Needs both the list index and the contact identifier; a null for either drops that field
         * from the form.
         */
        @FormUrlEncoded
        @POST("escalation_delete/")
        Call<AddUserEscalationResponse> deleteEscalationContact(@Field("lindex") String lIndex,
                                                                @Field("identifier") String customerContactIdentifier);

        /**
         * The new order, one repeated "priority" field per contact ("name,lindex,identifier").
         */
        @FormUrlEncoded
        @POST("escalation_priority/")
        Call<AddUserEscalationResponse> updateEscalationPositionDetail(@Field("priority") List<String> priorityList,
                                                                       @Field("groupId") String groupId);

        /**
         * Restriction status of the account: status "0" means restricted.
         */
        @FormUrlEncoded
        @POST("kill_signal/")
        Call<SignalBeans> getKillSignal(@Field("number") String number);

        /**
         * The reply's keys must match the SettingsBeans field names exactly, because Gson maps by
         * name.
         */
        @FormUrlEncoded
        @POST("settings/")
        Call<SettingsBeans> getSettings(@Field("number") String number);
    }
}
