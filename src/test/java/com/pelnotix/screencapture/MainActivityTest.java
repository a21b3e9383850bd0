/*
 * Robolectric tests of MainActivity's start-up. It shows the preference fragment, asks for fine
 * location, opens the overlay settings and requests screen-capture consent. An accepted consent is
 * stored in FloatWindowsService and starts it; a refused one starts nothing. A second launch with
 * a kept consent asks no more.
 */
package com.pelnotix.screencapture;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.preference.PreferenceFragment;
import android.provider.Settings;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSettings;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        // The consent sits in a static slot, so it is cleared after each test.
        FloatWindowsService.setResultData(null);
    }

    @Test
    public void startAsksWhatTheButtonNeedsAndStartsTheService() {
        // Drawing over apps is reported as not allowed, so the overlay settings screen must be
        // opened.
        ShadowSettings.setCanDrawOverlays(false);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        PreferenceFragment settings = (PreferenceFragment) activity.getFragmentManager().findFragmentById(android.R.id.content);
        assertNotNull(settings.findPreference("switch_preference_push_msg"));
        ShadowActivity shadow = shadowOf(activity);
        assertArrayEquals(new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION},
                shadow.getLastRequestedPermission().requestedPermissions);
        List<String> started = new ArrayList<>();
        // Drains the queue of started activities, collecting the action of each.
        for (Intent intent; (intent = shadow.getNextStartedActivity()) != null; ) {
            started.add(intent.getAction());
        }
        assertTrue(started.contains(Settings.ACTION_MANAGE_OVERLAY_PERMISSION));
        ShadowActivity.IntentForResult consentRequest = shadow.getNextStartedActivityForResult();
        // Before any consent comes back, no service has been started.
        assertNull(shadowOf(app).getNextStartedService());

        Intent consent = Phone.consent();
        // Feeding the dialog's result back as RESULT_OK must store that same intent object and
        // start the service.
        shadow.receiveResult(consentRequest.intent, Activity.RESULT_OK, consent);
        assertSame(consent, FloatWindowsService.getResultData());
        assertEquals(FloatWindowsService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        // with a consent kept, the next start asks no more
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The consent dialog's intent names a component, so requests that name none show that
        // consent was not asked again.
        for (ShadowActivity.IntentForResult asked; (asked = shadowOf(again).getNextStartedActivityForResult()) != null; ) {
            assertNull("no consent asked", asked.intent.getComponent());
        }
        assertEquals(FloatWindowsService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void refusedConsentStartsNothing() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowActivity shadow = shadowOf(activity);
        // A cancelled dialog with no data leaves the slot empty and starts no service.
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertNull(FloatWindowsService.getResultData());
        assertNull(shadowOf(app).getNextStartedService());
    }
}
