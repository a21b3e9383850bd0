/*
 * Launcher activity that puts the settings fragment in the content area and, on API 23 and later,
 * asks for fine location and opens the overlay-permission screen when drawing over apps is not
 * allowed. It then either starts FloatWindowsService with the consent intent already kept in the
 * service's static slot, or opens the system screen-capture dialog. The dialog's answer arrives in
 * onActivityResult, which stores an accepted result in that slot before starting the service, so
 * later launches skip the dialog.
 */
package com.pelnotix.screencapture;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;

/**
 * The launcher activity: shows the settings screen, asks for what the floating button needs
 * (location, drawing over other apps, the screen-capture consent) and starts FloatWindowsService.
 */
public class MainActivity extends Activity {

    private static final int REQUEST_MEDIA_PROJECTION = 1;
    private static final int REQUEST_LOCATION = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getFragmentManager().beginTransaction()
                .replace(android.R.id.content, new settingsFragment())
                .commit();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_LOCATION);
            }
            if (!Settings.canDrawOverlays(this)) {
                startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                        Uri.parse("package:" + getPackageName())));
            }
        }

        // A consent kept from an earlier accept is reused, so the capture dialog appears only when
        // none is stored.
        if (FloatWindowsService.getResultData() != null) {
            startService(FloatWindowsService.newIntent(this, FloatWindowsService.getResultData()));
        } else {
            MediaProjectionManager manager = (MediaProjectionManager) getSystemService(MEDIA_PROJECTION_SERVICE);
            startActivityForResult(manager.createScreenCaptureIntent(), REQUEST_MEDIA_PROJECTION);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled dialog or a null result starts nothing and leaves the kept consent as it
        // was.
        if (requestCode == REQUEST_MEDIA_PROJECTION && resultCode == RESULT_OK && data != null) {
            FloatWindowsService.setResultData(data);
            startService(FloatWindowsService.newIntent(this, data));
        }
    }
}
