/*
 * Robolectric tests of the settings fragment inside MainActivity. Rows show their stored values as
 * summaries and follow later changes to shared preferences. The push switch enables the two
 * dependent switches, and the UUID row copies the device ID to the clipboard. Pausing the activity
 * sends the settings to the server.
 */
package com.pelnotix.screencapture;

import static org.junit.Assert.*;

import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;

import java.net.URLEncoder;

import okhttp3.mockwebserver.MockWebServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsFragmentTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    private ActivityController<MainActivity> controller;
    private PreferenceFragment settings;

    @Before
    public void setUp() {
        // Values are committed before the activity is built, so the fragment reads them when it is
        // created; push is off and 5-star is on.
        prefs.edit()
                .putString("edittext_preference_nickname", "小明")
                .putString("edittext_preference_email", "ming@example.com")
                .putString("edittext_preference_levelname", "Lv 30")
                .putString("edittext_preference_report_times", "12")
                .putString("edittext_preference_report_times_weeks", "3")
                .putBoolean("switch_preference_push_msg", false)
                .putBoolean("switch_preference_5star", true)
                .commit();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        settings = (PreferenceFragment) controller.get().getFragmentManager().findFragmentById(android.R.id.content);
    }

    private Preference row(String key) {
        return settings.findPreference(key);
    }

    @Test
    public void showsTheSettingsAndFollowsChanges() {
        assertEquals("小明", row("edittext_preference_nickname").getSummary());
        assertEquals("ming@example.com", row("edittext_preference_email").getSummary());
        assertEquals("Lv 30", row("edittext_preference_levelname").getSummary());
        assertEquals("12", row("edittext_preference_report_times").getSummary());
        assertEquals("3", row("edittext_preference_report_times_weeks").getSummary());
        // The version summary is 1.0, and the UUID row shows the plain device ID, not the
        // encrypted one.
        assertEquals("1.0", row("edittext_preference_ver").getSummary());
        String id = FileUtil.getUniquePsuedoID(app);
        assertEquals(id, row("edittext_preference_btn_uuid").getSummary());
        // Showing the fragment records its name as the application's last page.
        assertEquals("settingsFragment", ((ScreenCaptureApplication) app).mLastPage);

        // Both switches follow the push switch: disabled while it is false, enabled once it is
        // committed true.
        assertFalse(row("switch_preference_5star").isEnabled());
        assertFalse(row("switch_preference_vipgym").isEnabled());
        prefs.edit().putBoolean("switch_preference_push_msg", true).commit();
        assertTrue(row("switch_preference_5star").isEnabled());
        assertTrue(row("switch_preference_vipgym").isEnabled());

        // Summaries change as soon as the values are committed, without rebuilding the fragment.
        prefs.edit().putString("edittext_preference_nickname", "阿明").putString("edittext_preference_email", "a@b.tw").commit();
        assertEquals("阿明", row("edittext_preference_nickname").getSummary());
        assertEquals("a@b.tw", row("edittext_preference_email").getSummary());

        // Clicking the UUID row puts the plain ID on the clipboard and shows a toast saying it was
        // copied.
        row("edittext_preference_btn_uuid").performClick(settings.getPreferenceScreen());
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(id, clipboard.getPrimaryClip().getItemAt(0).getText());
        assertEquals("已複製", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void leavingSendsTheSettingsToTheServer() throws Exception {
        MockWebServer server = Phone.server(443, false);
        try {
            // Pausing the activity triggers the upload of the settings.
            controller.pause();
            String path = Phone.request(server, "UuidSetting.ashx").getPath();
            // The query holds the encrypted ID and the URL-encoded nickname, then three Y/N flags
            // matching the stored switches, then the email with its at-sign percent-encoded.
            assertEquals("/UuidSetting.ashx?a=YOUR_API_KEY&b=" + URLEncoder.encode(FileUtil.getUniqueID_en(app), "utf-8")
                    + "&c=" + URLEncoder.encode("小明", "utf-8") + "&d=N&e=Y&f=N&g=ming%40example.com", path);
        } finally {
            server.shutdown();
        }
    }
}
