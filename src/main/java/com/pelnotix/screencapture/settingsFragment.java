/*
 * Shows a settings screen inflated from a preference XML, copies stored values into each entry's
 * summary, and sends the user's settings to a remote endpoint each time the screen pauses.
 * onCreate reads the default shared preferences once to fill the summaries and to set whether two
 * dependent switches are enabled. Between onResume and onPause the fragment is registered as a
 * change listener, and onSharedPreferenceChanged keeps those summaries and that enabled state in
 * step with edits. onCreate and onPause both write the page name and whether the floating-window
 * service is running into the application object. SaveSettingValues reads the same preferences on
 * a new thread and sends them as URL query parameters.
 */
package com.pelnotix.screencapture;

import android.app.ActivityManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.SwitchPreference;
import android.support.annotation.Nullable;
import android.text.Spannable;
import android.text.SpannableString;
import android.util.Log;
import android.widget.Toast;

import java.net.URLEncoder;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.logging.HttpLoggingInterceptor;

/**
 * Implements the change listener so edits show up immediately in summaries; it only receives
 * events while registered, between onResume and onPause.
 */
public class settingsFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {

    private SwitchPreference switch_pre_push_msg;
    /**
     * The 5star and vipgym switches depend on the push switch: they are enabled only while it is
     * on, both here in onCreate and in the listener.
     */
    private SwitchPreference switch_pre_5star;
    private SwitchPreference switch_pre_vipgym;
    private EditTextPreference edittext_pre_nickname;
    private EditTextPreference edittext_pre_email;
    /**
     * Read-only entry that shows the device ID and copies it to the clipboard when tapped.
     */
    private Preference edittext_pre_btn_uuid;
    private Preference edittext_pre_levelname;
    private Preference edittext_pre_report_times;
    private Preference edittext_pre_report_times_weeks;
    private Preference edittext_pre_ver;

    /**
     * Filled in onCreate; the click listener reads this field at tap time rather than the summary
     * text.
     */
    private String btn_uuid ="";

    /**
     * Assigned in onCreate and used later by onPause and by the upload thread, so both depend on
     * onCreate having run first.
     */
    private ScreenCaptureApplication SCA;

    private static final String TAG = "twpkinfo"; //LogCat String

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before any findPreference call below, because those look up entries that this
        // XML creates.
        addPreferencesFromResource(R.xml.preferences);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());

        switch_pre_push_msg  = (SwitchPreference)findPreference("switch_preference_push_msg");
        // The default is true here, so an unset key leaves the dependent switches enabled on first
        // launch, while the listener and the upload both treat an unset key as false.
        boolean swtich_push_msg_value = prefs.getBoolean("switch_preference_push_msg", true);
        switch_pre_5star = (SwitchPreference)findPreference("switch_preference_5star");
        switch_pre_vipgym = (SwitchPreference)findPreference("switch_preference_vipgym");
        if(swtich_push_msg_value)
        {
            switch_pre_5star.setEnabled(true);
            switch_pre_vipgym.setEnabled(true);
        }else
        {
            switch_pre_5star.setEnabled(false);
            switch_pre_vipgym.setEnabled(false);
        }

        edittext_pre_nickname = (EditTextPreference)findPreference("edittext_preference_nickname");
        // An unset key yields an empty summary; setDefaultValue seeds the edit dialog with the
        // same stored text.
        Spannable edittext_pre_nickname_text = new SpannableString(prefs.getString("edittext_preference_nickname",""));
        edittext_pre_nickname.setSummary(edittext_pre_nickname_text.toString());
        edittext_pre_nickname.setDefaultValue(edittext_pre_nickname_text.toString());
        edittext_pre_email = (EditTextPreference)findPreference("edittext_preference_email");
        Spannable edittext_pre_email_text = new SpannableString(prefs.getString("edittext_preference_email",""));
        edittext_pre_email.setSummary(edittext_pre_email_text.toString());
        edittext_pre_email.setDefaultValue(edittext_pre_email_text.toString());

        edittext_pre_btn_uuid = findPreference("edittext_preference_btn_uuid");
        // Computed once per onCreate and shown as the summary; the uploaded ID comes from a
        // different FileUtil call, getUniqueID_en.
        btn_uuid = FileUtil.getUniquePsuedoID(getActivity());
        Spannable edittext_pre_btn_uuid_text = new SpannableString(btn_uuid); //程式特徵碼
        edittext_pre_btn_uuid.setSummary(edittext_pre_btn_uuid_text.toString());
        edittext_pre_btn_uuid.setDefaultValue(edittext_pre_btn_uuid_text.toString());
        // Returning true marks the click as handled, so the preference takes no further default
        // action.
        edittext_pre_btn_uuid.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                    ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(getActivity().CLIPBOARD_SERVICE);
                    ClipData clip = ClipData.newPlainText("label",btn_uuid);
                    clipboard.setPrimaryClip(clip);
                Toast.makeText(getActivity(), "已複製",Toast.LENGTH_SHORT).show();
                return true;
            }
        });


        // Level name and the two report counts are display-only here; the listener does not handle
        // their keys, so their summaries refresh only when onCreate runs again.
        edittext_pre_levelname = findPreference("edittext_preference_levelname");
        Spannable  edittext_pre_levelname_text = new SpannableString(prefs.getString("edittext_preference_levelname",""));
        edittext_pre_levelname.setSummary(edittext_pre_levelname_text.toString());
        edittext_pre_levelname.setDefaultValue(edittext_pre_levelname_text.toString());

        edittext_pre_report_times = findPreference("edittext_preference_report_times");
        Spannable  edittext_pre_report_times_text = new SpannableString(prefs.getString("edittext_preference_report_times",""));
        edittext_pre_report_times.setSummary(edittext_pre_report_times_text.toString());
        edittext_pre_report_times.setDefaultValue(edittext_pre_report_times_text.toString());

        edittext_pre_report_times_weeks = findPreference("edittext_preference_report_times_weeks");
        Spannable  edittext_pre_report_times_weeks_text = new SpannableString(prefs.getString("edittext_preference_report_times_weeks",""));
        edittext_pre_report_times_weeks.setSummary(edittext_pre_report_times_weeks_text.toString());
        edittext_pre_report_times_weeks.setDefaultValue(edittext_pre_report_times_weeks_text.toString());

        edittext_pre_ver = findPreference("edittext_preference_ver");
        // Stays empty if the package lookup throws, which leaves the version summary blank.
        String version = "";
        try {
            PackageInfo pInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
            version = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        Spannable  edittext_pre_ver_text = new SpannableString(version);
        edittext_pre_ver.setSummary(edittext_pre_ver_text.toString());
        edittext_pre_ver.setDefaultValue(edittext_pre_ver_text.toString());


        //紀錄目前所在頁面
        SCA = (ScreenCaptureApplication) getActivity().getApplication();
        SCA.mLastPage = "settingsFragment";
        // Stored on the application object so other screens can read the floating button state
        // after leaving this page.
        SCA.mFloatButtonStatus = isMyServiceRunning(FloatWindowsService.class);
    }


    /**
     * Gets the running-service list from ActivityManager, asking for up to Integer.MAX_VALUE
     * entries, and compares fully qualified class names; it returns false when nothing matches or
     * the list is empty.
     */
    private boolean isMyServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getActivity().getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }


    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

        Log.d(TAG, "推播 onSharedPreferenceChanged ");

        // Only five keys are handled; any other key falls through the switch and changes nothing.
        switch (key)
        {
            case "switch_preference_push_msg"://: check button
                // Re-applies the same enabled rule as onCreate, so toggling push off immediately
                // greys out both dependent switches.
                boolean swtich_push_msg_value = sharedPreferences.getBoolean(key, false);
                if(swtich_push_msg_value)
                {
                    switch_pre_5star.setEnabled(true);
                    switch_pre_vipgym.setEnabled(true);
                }else
                {
                    switch_pre_5star.setEnabled(false);
                    switch_pre_vipgym.setEnabled(false);
                }
                Log.d(TAG, "推播 onSharedPreferenceChanged: " + swtich_push_msg_value);
                break;
            case "switch_preference_5star"://: check button
                Log.d(TAG, "通知5星頭目 onSharedPreferenceChanged: " + sharedPreferences.getBoolean(key, false));
                break;
            case "switch_preference_vipgym"://看到一張VIP 道館就通知我: check button
                Log.d(TAG, "通知超夢道館有頭目 onSharedPreferenceChanged: " + sharedPreferences.getBoolean(key, false));
                break;
            case "edittext_preference_nickname"://暱稱: edittext button
                // Updating both the summary and the default value means the summary shows the new
                // text and the dialog opens with it next time.
                Spannable edittext_pre_nickname_text = new SpannableString(sharedPreferences.getString(key,""));
                edittext_pre_nickname.setSummary(edittext_pre_nickname_text.toString());
                edittext_pre_nickname.setDefaultValue(edittext_pre_nickname_text.toString());
                Log.d(TAG, "暱稱 edittext_pre_nickname : " + edittext_pre_nickname_text.toString());
                break;
            case "edittext_preference_email"://EMAIL: edittext button
                Spannable edittext_pre_email_text = new SpannableString(sharedPreferences.getString(key,""));
                edittext_pre_email.setSummary(edittext_pre_email_text.toString());
                edittext_pre_email.setDefaultValue(edittext_pre_email_text.toString());
                Log.d(TAG, "EMAIL edittext_pre_email : " + edittext_pre_email_text.toString());
                break;

        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Paired with the unregister in onPause so change callbacks arrive only while the screen
        // is visible.
        PreferenceManager.getDefaultSharedPreferences(getActivity()).registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onPause() {
        // Starts the upload and returns at once; the thread reads the preferences when it runs,
        // not at this moment.
        SaveSettingValues();
        //紀錄目前所在頁面
        SCA.mLastPage = "settingsFragment";
        SCA.mFloatButtonStatus = isMyServiceRunning(FloatWindowsService.class);
        super.onPause();
        // Unregistered after super.onPause, which keeps the register and unregister calls
        // symmetric with onResume.
        PreferenceManager.getDefaultSharedPreferences(getActivity()).unregisterOnSharedPreferenceChangeListener(this);
        Log.d(TAG, "離開....要儲存... ");
    }

    //將設定值上傳到伺服器
    public void SaveSettingValues() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Reads through the application object instead of getActivity(), so the worker
                // thread does not go through the fragment's activity.
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(SCA);
                String mswitch_preference_push_msg = "";
                // Switch values are sent as Y or N, and an unset key counts as N.
                if (prefs.getBoolean("switch_preference_push_msg", false)) {
                    mswitch_preference_push_msg = "Y";
                } else {
                    mswitch_preference_push_msg = "N";
                }

                String mswitch_preference_5star = "";
                if (prefs.getBoolean("switch_preference_5star", false)) {
                    mswitch_preference_5star = "Y";
                } else {
                    mswitch_preference_5star = "N";
                }

                String mswitch_preference_vipgym = "";
                if (prefs.getBoolean("switch_preference_vipgym", false)) {
                    mswitch_preference_vipgym = "Y";
                } else {
                    mswitch_preference_vipgym = "N";
                }

                String medittext_preference_nickname = prefs.getString("edittext_preference_nickname", "");

                String medittext_preference_email = prefs.getString("edittext_preference_email", "");


                // A new client is built on every call, with 30-second connect, read and write
                // timeouts; BASIC logging records each request line and response status.
                OkHttpClient http = new OkHttpClient.Builder()
                        .connectTimeout(30, TimeUnit.SECONDS)
                        .readTimeout(30, TimeUnit.SECONDS)
                        .writeTimeout(30, TimeUnit.SECONDS)
                        .retryOnConnectionFailure(true)
                        .addInterceptor(new HttpLoggingInterceptor().setLevel(HttpLoggingInterceptor.Level.BASIC))
                        .build();

                try {
                    String http_url = "https://img.settings-sync.example/UuidSetting.ashx?a=YOUR_API_KEY";
                    // Free-text values are URL-encoded as UTF-8, so a nickname such as "Ann Lee"
                    // is sent as "Ann+Lee"; the Y/N flags are single letters and are appended as
                    // they are.
                    http_url += "&b=" + URLEncoder.encode(FileUtil.getUniqueID_en(SCA), "utf-8");
                    http_url += "&c=" + URLEncoder.encode(medittext_preference_nickname, "utf-8");
                    http_url += "&d=" + mswitch_preference_push_msg;
                    http_url += "&e=" + mswitch_preference_5star;
                    http_url += "&f=" + mswitch_preference_vipgym;
                    http_url += "&g=" + URLEncoder.encode(medittext_preference_email,"utf-8");
                    Request request = new Request.Builder()
                            .url(http_url)
                            .build();
                    // execute() blocks until the response or a timeout, which is why this runs on
                    // the worker thread, since Android rejects network calls on the main thread.
                    Response response = http.newCall(request).execute();
                    // Both branches log the response body; a non-2xx status only changes the log
                    // message.
                    if (!response.isSuccessful()) {
                        Log.w(TAG, "取得token結果:失敗" + response.body().string());
                    } else {
                        Log.w(TAG, "取得token結果:" + response.body().string());
                    }
                } catch (Exception e) {
                    // Any exception, such as an encoding error, a network failure or a timeout, is
                    // logged and swallowed; OkHttp's connection retry is the only retry involved.
                    Log.w(TAG, "取得token錯誤:" + e.toString());
                }
            }
        }).start();

    }
}
