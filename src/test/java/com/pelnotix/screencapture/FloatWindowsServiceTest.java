/*
 * Robolectric tests of FloatWindowsService, the floating capture button, on a screen faked by
 * Phone. Each test starts the service against a local HTTPS server, takes the button as the first
 * added window and drives it with synthesized touches. A tap schedules a capture on the main
 * looper; the capture adds an overlay RelativeLayout that previews the frame and offers upload,
 * close and back. AsyncTasks run inline, and the consent lives in the service's static slot, so
 * setUp and tearDown reset it along with the fake screen.
 */
package com.pelnotix.screencapture;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadow.api.Shadow;

/**
 * The qualifier fixes the display at 720x1280 dp at mdpi, so dp equal pixels and the frame-size
 * asserts can use these numbers.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w720dp-h1280dp-mdpi")
public class FloatWindowsServiceTest {

    private static final String GAME = "com.nianticlabs.pokemongo";

    private final Application app = RuntimeEnvironment.getApplication();
    private MockWebServer server;
    private ServiceController<FloatWindowsService> controller;
    private ImageView button;

    @Before
    public void setUp() throws Exception {
        Phone.installScreen();
        // AsyncTasks run synchronously on the calling thread, so their work is done when the call
        // returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        FloatWindowsService.setResultData(Phone.consent());
    }

    @After
    public void tearDown() throws Exception {
        Phone.removeScreen();
        // The consent is static, so clearing it keeps it from leaking into the next test.
        FloatWindowsService.setResultData(null);
        if (server != null) {
            server.shutdown();
        }
    }

    private void startService(boolean failUploads) throws Exception {
        // The service is expected to reach the server over HTTPS on 443; failUploads makes the
        // server drop image uploads.
        server = Phone.server(443, failUploads);
        controller = Robolectric.buildService(FloatWindowsService.class).create();
        // Idling runs the work that create posted, after which the button is the first window in
        // the window manager.
        shadowOf(Looper.getMainLooper()).idle();
        button = (ImageView) windows().get(0);
    }

    private List<View> windows() {
        ShadowWindowManagerImpl windowManager = Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE));
        return windowManager.getViews();
    }

    private RelativeLayout overlay() {
        for (View view : windows()) {
            if (view instanceof RelativeLayout) {
                return (RelativeLayout) view;
            }
        }
        return null;
    }

    private void touch(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        button.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    private void tap() {
        touch(MotionEvent.ACTION_DOWN, 10, 10);
        touch(MotionEvent.ACTION_UP, 10, 10);
    }

    /** Taps the button and runs the capture that it schedules. */
    private RelativeLayout capture() {
        tap();
        // The capture is posted with a delay; 30 ms of virtual time reaches it, and the following
        // idle runs whatever it posts in turn.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(30));
        shadowOf(Looper.getMainLooper()).idle();
        // Null when the capture added no overlay.
        return overlay();
    }

    @Test
    public void createShowsTheButtonAndSendsTheLocation() throws Exception {
        Phone.giveLocation(25.033, 121.565);
        startService(false);
        assertEquals(View.VISIBLE, button.getVisibility());
        String path = Phone.request(server, "UuidLocation.ashx").getPath();
        // Latitude and longitude end the query, in that order.
        assertTrue(path, path.endsWith("&c=25.033&d=121.565"));
        assertTrue(path.contains("&b=" + java.net.URLEncoder.encode(FileUtil.getUniqueID_en(app), "utf-8")));
    }

    @Test
    public void dragMovesTheButtonAndLongPressOpensMainActivity() throws Exception {
        startService(false);
        WindowManager.LayoutParams start = (WindowManager.LayoutParams) button.getLayoutParams();
        int x = start.x, y = start.y;
        touch(MotionEvent.ACTION_DOWN, 500, 300);
        touch(MotionEvent.ACTION_MOVE, 520, 350);
        WindowManager.LayoutParams moved = (WindowManager.LayoutParams) button.getLayoutParams();
        // The button follows the finger: a move of (20, 50) from the down point shifts the window
        // position by the same (20, 50).
        assertEquals(x + 20, moved.x);
        assertEquals(y + 50, moved.y);
        touch(MotionEvent.ACTION_UP, 520, 350);

        touch(MotionEvent.ACTION_DOWN, 10, 10);
        // Holding still for a second counts as a long press, which starts MainActivity.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void tapWithoutLocationSaysSoAndShowsTheButton() throws Exception {
        startService(false);
        tap();
        // With no last-known location, the tap only shows the toast saying the position is
        // unavailable; no capture runs and the button stays visible.
        assertEquals("無法取得您的位置，暫時無法回報團體戰。", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, button.getVisibility());
        assertNull(overlay());
    }

    @Test
    public void tapCapturesTheScreenAndUploadsItWithTheLocation() throws Exception {
        Phone.giveLocation(25.033, 121.565);
        // The capture is exercised with power-save mode on.
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIsPowerSaveMode(true);
        startService(false);
        RelativeLayout overlay = capture();

        // While the overlay shows, the button is hidden and MainActivity is brought forward.
        assertEquals(View.GONE, button.getVisibility());
        Intent launcher = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), launcher.getComponent().getClassName());
        Bitmap frame = ((BitmapDrawable) ((ImageView) overlay.findViewById(R.id.preview_image)).getDrawable()).getBitmap();
        // The frame is scaled to 640 wide, keeping the 720:1280 ratio; the height is 640*1280/720
        // = 1137 with integer division.
        assertEquals(640, frame.getWidth());
        assertEquals(640 * 1280 / 720, frame.getHeight());
        // A pixel inside the frame has the colour Phone painted, and the virtual display was
        // released exactly once after the capture.
        assertEquals(Phone.SCREEN_COLOR, frame.getPixel(320, 500));
        assertEquals(1, Phone.releasedDisplays);

        overlay.findViewById(R.id.upload_btn).performClick();
        RecordedRequest upload = Phone.request(server, "GetRaidsImg.ashx");
        String body = upload.getBody().readString(java.nio.charset.StandardCharsets.ISO_8859_1);
        // The multipart body carries token, latitude, longitude and encrypted ID joined by carets,
        // then the image part, whose data starts with the JPEG marker bytes FF D8 FF.
        assertTrue(body.contains("YOUR_API_TOKEN^25.033^121.565^" + FileUtil.getUniqueID_en(app)));
        assertTrue(body.contains("Content-Type: image/jpg\r\nContent-Length: "));
        assertTrue(body.contains("\r\n\r\n\u00ff\u00d8\u00ff"));
        // The upload runs on a worker thread that posts back, so the looper is pumped until the
        // overlay closes and the button returns.
        Phone.idleUntil(() -> overlay() == null && button.getVisibility() == View.VISIBLE);
        assertEquals("回報成功，感謝您...", ShadowToast.getTextOfLatestToast());
        // Waits for the upload thread to end so that it does not run into the next test.
        Phone.idleUntil(() -> Thread.getAllStackTraces().values().stream().flatMap(Arrays::stream)
                .noneMatch(call -> call.getMethodName().equals("UploadToImgur")));
    }

    @Test
    public void failedUploadIsLoggedAndClosesTheOverlay() throws Exception {
        Phone.giveLocation(25.033, 121.565);
        startService(true);
        capture().findViewById(R.id.upload_btn).performClick();
        // A dropped upload makes the service post an error log to savelog.ashx, prefixed with the
        // bracketed plain device ID.
        String log = Phone.request(server, "savelog.ashx").getBody().readUtf8();
        assertTrue(log, log.startsWith("[" + FileUtil.getUniquePsuedoID(app) + "]上傳圖片錯誤："));
        Phone.idleUntil(() -> overlay() == null && button.getVisibility() == View.VISIBLE);

        // Every request is now answered with HTTP 500, which ends in the failure toast while the
        // overlay still closes.
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return new MockResponse().setResponseCode(500);
            }
        });
        capture().findViewById(R.id.upload_btn).performClick();
        Phone.idleUntil(() -> overlay() == null && button.getVisibility() == View.VISIBLE);
        assertEquals("回報失敗，請稍後再次上傳...", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void closeAndBackDismissTheOverlayAndBackOpensTheGame() throws Exception {
        // A launcher activity is registered for the game package, so the back button has an app to
        // start.
        ComponentName game = new ComponentName(GAME, GAME + ".Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(game);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(game, filter);
        Phone.giveLocation(25.033, 121.565);
        startService(false);

        capture().findViewById(R.id.close_btn).performClick();
        assertNull(overlay());
        assertEquals(View.VISIBLE, button.getVisibility());
        // Close only dismisses the overlay and starts no activity.
        assertNull(shadowOf(app).getNextStartedActivity());

        capture().findViewById(R.id.back_poke).performClick();
        assertNull(overlay());
        assertEquals(View.VISIBLE, button.getVisibility());
        assertEquals(GAME, shadowOf(app).getNextStartedActivity().getComponent().getPackageName());
    }

    @Test
    public void destroyRemovesTheButtonAndReleasesTheDisplay() throws Exception {
        startService(false);
        // startVirtual makes a virtual display so that destroy has one to release, which Phone
        // counts.
        controller.get().startVirtual();
        controller.destroy();
        assertTrue(windows().isEmpty());
        assertEquals(1, Phone.releasedDisplays);
    }

    @Test
    public void captureWithoutConsentOpensTheLauncherToAskAgain() throws Exception {
        // No consent is kept, so the capture cannot start a projection.
        FloatWindowsService.setResultData(null);
        Phone.giveLocation(25.033, 121.565);
        startService(false);
        // capture() returns null because no overlay was added; instead the service starts the
        // app's launcher intent to ask for consent again.
        assertNull(capture());
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_MAIN, started.getAction());
        assertTrue(started.hasCategory(Intent.CATEGORY_LAUNCHER));
        assertEquals(View.VISIBLE, button.getVisibility());
    }
}
