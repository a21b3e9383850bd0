package com.pelnotix.screencapture;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.preference.SwitchPreference;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/**
 * The app's start, run by start.sh against the server replacement (not a test): opens MainActivity
 * as the launcher does, allows what it asks for as a user would, gives the phone a location fix,
 * starts FloatWindowsService as the system does and prints what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        ShadowActivity screen = shadowOf(activity);

        shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        ShadowSettings.setCanDrawOverlays(true);
        Phone.giveLocation(25.0478, 121.5170);
        screen.receiveResult(screen.getNextStartedActivityForResult().intent, Activity.RESULT_OK, Phone.consent());
        Robolectric.buildService(FloatWindowsService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        Phone.idleUntil(() -> ShadowLog.getLogsForTag("twpkinfo").stream()
                .anyMatch(log -> log.msg.startsWith("取得UuidLocation")));

        System.out.println("== The settings screen");
        PreferenceScreen rows = ((PreferenceFragment) activity.getFragmentManager()
                .findFragmentById(android.R.id.content)).getPreferenceScreen();
        for (int i = 0; i < rows.getPreferenceCount(); i++) {
            Preference row = rows.getPreference(i);
            Object value = row instanceof SwitchPreference ? (((SwitchPreference) row).isChecked() ? "on" : "off") : row.getSummary();
            System.out.println(row.getTitle() + ": " + value + (row.isEnabled() ? "" : " (disabled)"));
        }
        System.out.println("== Over other apps");
        ShadowWindowManagerImpl windows = Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE));
        for (View view : windows.getViews()) {
            if (!(view instanceof ImageView)) {
                continue;
            }
            WindowManager.LayoutParams at = (WindowManager.LayoutParams) view.getLayoutParams();
            System.out.println("floating button " + view.getWidth() + "x" + view.getHeight() + " at " + at.x + "," + at.y
                    + (view.getVisibility() == View.VISIBLE ? ", shown" : ", hidden"));
        }
        for (ShadowLog.LogItem log : ShadowLog.getLogsForTag("twpkinfo")) {
            if (log.msg.startsWith("取得UuidLocation")) {
                System.out.println("== The location sent: " + log.msg);
            }
        }
    }
}
