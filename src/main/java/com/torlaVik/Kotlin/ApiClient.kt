package com.torlaVik.Kotlin

import com.torlaVik.model.UserDataBeans

import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor

import retrofit2.Call
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.POST

object ApiClient {
    /**
     * Retrofit rejects a base URL that does not end in "/". The system property "orbis.server"
     * overrides it (for example the stub server on this machine); WebRequest uses the same value.
     */
    @JvmField
    val SERVER_URL: String = System.getProperty("orbis.server", "https://test-server.example/app/api/index.php/")

    /*
       * Function to initiate the retrofit interceptor
       * to print the request and responses response body
       * in logcat
     */
    private fun interceptor(): HttpLoggingInterceptor {
        val interceptor = HttpLoggingInterceptor()
        // BODY logs headers and full request and response bodies.
        interceptor.level = HttpLoggingInterceptor.Level.BODY
        return interceptor
    }

    private var servicesApiInterface: ServicesApiInterface? = null

    interface ServicesApiInterface {

        /**
         * Relative path, resolved against SERVER_URL.
         */
        @POST("user/")
        fun login(): Call<UserDataBeans>

    }


    /**
     * Builds a new Retrofit on each call and overwrites the cached interface. The result is never
     * null despite the nullable type.
     */
    fun build(): ServicesApiInterface? {
        val builder = Retrofit.Builder()
                .baseUrl(SERVER_URL)
                .addConverterFactory(GsonConverterFactory.create())

        val httpClient = OkHttpClient.Builder()

        httpClient.addInterceptor(interceptor())
        val retrofit = builder
                .client(httpClient.build())
                .build()

        servicesApiInterface = retrofit.create(ServicesApiInterface::class.java)
        return servicesApiInterface
    }


}
