/*
 * Registers the device's push token with a server whenever Firebase refreshes it.
 * sendRegistrationToServer builds an OkHttp client and starts a background thread. That thread
 * fetches the current token, encrypts it and the device ID through FileUtil, and sends both as
 * query parameters in a GET request, logging the response body.
 */
package com.pelnotix.screencapture;

import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

import java.net.URLEncoder;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.logging.HttpLoggingInterceptor;

public class MyFirebaseInstanceIDService extends FirebaseInstanceIdService {

    private static final String TAG = "MyFirebaseIIDService";
    /**
     * Assigned in sendRegistrationToServer before the worker thread starts, then read by
     * save_token on that thread.
     */
    private OkHttpClient client;

    @Override
    public void onTokenRefresh() {
        String token = FirebaseInstanceId.getInstance().getToken();
        Log.d("apinfo", "刷新 token");
        sendRegistrationToServer(token);
    }

    private void sendRegistrationToServer(String token) {
        client = new OkHttpClient.Builder()
                .connectTimeout(30, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .writeTimeout(30, TimeUnit.SECONDS)
                .retryOnConnectionFailure(true)
                .addInterceptor(
                        new HttpLoggingInterceptor()
                                .setLevel(HttpLoggingInterceptor.Level.BASIC))
                .build();

        // A separate thread is needed because execute() below blocks until the response or a
        // 30-second timeout.
        Thread worker=new Thread(new Runnable() {
            @Override
            public void run() {
                save_token();

            }
        });
        worker.start();

    }

    private void save_token(){//執行存檔取得token

        String token1 = FirebaseInstanceId.getInstance().getToken();
        Log.w("appinfo","取得token");
        try {


            // Both values are URL-encoded because Base64 output can contain +, / and = and, with
            // the DEFAULT flag, line breaks.
            String my_url = "http://img.service.example/RegToken.ashx?a=YOUR_APP_KEY&b="+
                    URLEncoder.encode(FileUtil.getMyToken_en(token1), "utf-8")+
                    "&c="+URLEncoder.encode(FileUtil.getUniqueID_en(this), "utf-8")+"&d=android";

            Request request = new Request.Builder()
                    .url(my_url)
                    .build();
            Response myResponse = client.newCall(request).execute();

            // The body is read and logged in both outcomes; any network or I/O exception goes to
            // the catch instead.
            if(!myResponse.isSuccessful()){
                Log.w("appinfo","取得token結果:失敗"+myResponse.body().string());

            }else{
                Log.w("appinfo","取得token結果:"+myResponse.body().string());

            }

        } catch (Exception e) {
            Log.w("appinfo","取得token錯誤:"+e.toString());
        }


    }
}
