/*
 * Plays the phone and the server for the tests. consent builds the intent the capture dialog
 * returns, and giveLocation sets a last-known GPS fix. installScreen wraps the display manager so
 * each new virtual display is painted in one colour and each release is counted. server starts a
 * MockWebServer on the loopback interface. request and idleUntil let tests wait for the network
 * traffic and looper posts of the app's background threads. installScreen and removeScreen must be
 * paired, since they set process-wide compatibility overrides and hold an image open.
 */
package com.pelnotix.screencapture;

import static org.robolectric.Shadows.shadowOf;

import android.compat.Compatibility;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.hardware.display.DisplayManagerGlobal;
import android.hardware.display.VirtualDisplayConfig;
import android.location.Location;
import android.location.LocationManager;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.MediaProjectionManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.Looper;
import android.view.Surface;

import java.io.FileInputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.security.KeyStore;
import java.util.Collections;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import okhttp3.Protocol;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;

/**
 * Plays the phone's and the server's part for the tests: the capture consent, the screen's frame,
 * a location fix, and the app's server on this machine (the hosts file in stubs/ maps its names).
 */
final class Phone {

    /** The colour of the screen that the virtual display mirrors. */
    static final int SCREEN_COLOR = Color.rgb(200, 30, 40);
    /**
     * Counts releaseVirtualDisplay calls since the last installScreen.
     */
    static int releasedDisplays;
    /**
     * First frame of the latest virtual display, taken off its reader so the frame the app reads
     * is a later draw; closed when the next display is made or in removeScreen.
     */
    private static Image held;

    /** The consent result that the screen-capture dialog hands back when the user allows it. */
    static Intent consent() {
        Bundle extras = new Bundle();
        // The projection result is a binder under EXTRA_MEDIA_PROJECTION, and an empty Binder
        // fills that slot.
        extras.putBinder(MediaProjectionManager.EXTRA_MEDIA_PROJECTION, new Binder());
        return new Intent().putExtras(extras);
    }

    static void giveLocation(double latitude, double longitude) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setTime(System.currentTimeMillis());
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
    }

    /** Lets projections run as on the app's target, and fills each virtual display with the screen. */
    static void installScreen() throws Exception {
        // Disables the compatibility change with this ID and enables none; this stays in force for
        // the process until removeScreen clears it.
        Compatibility.setOverrides(new Compatibility.ChangeConfig(Collections.emptySet(), Collections.singleton(269849258L)));
        releasedDisplays = 0;
        DisplayManagerGlobal global = DisplayManagerGlobal.getInstance();
        // The private mDm field holds the display manager interface. Swapping in a proxy passes
        // every call through while adding work to virtual display creation and release.
        Field field = DisplayManagerGlobal.class.getDeclaredField("mDm");
        field.setAccessible(true);
        Object displayManager = field.get(global);
        Class<?> type = field.getType();
        field.set(global, Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
            // Each call is forwarded first, so the display and its surface exist before drawing,
            // and the result is returned unchanged.
            Object result = method.invoke(displayManager, args);
            if (method.getName().equals("createVirtualDisplay")) {
                Surface surface = ((VirtualDisplayConfig) args[0]).getSurface();
                // Robolectric's shadow surface keeps the ImageReader behind it, reached through
                // its private getter.
                Method reader = Shadow.extract(surface).getClass().getDeclaredMethod("getContainerImageReader");
                reader.setAccessible(true);
                // The first draw's frame is acquired and held, then a second draw leaves a fresh
                // frame queued for the app to read.
                draw(surface);
                if (held != null) {
                    held.close();
                }
                held = ((ImageReader) reader.invoke(Shadow.extract(surface))).acquireNextImage();
                draw(surface);
            } else if (method.getName().equals("releaseVirtualDisplay")) {
                releasedDisplays++;
            }
            return result;
        }));
    }

    static void removeScreen() {
        Compatibility.clearOverrides();
        if (held != null) {
            held.close();
            held = null;
        }
    }

    private static void draw(Surface surface) {
        // drawColor fills the whole canvas, so every pixel of the frame gets SCREEN_COLOR.
        Canvas canvas = surface.lockHardwareCanvas();
        canvas.drawColor(SCREEN_COLOR);
        surface.unlockCanvasAndPost(canvas);
    }

    /** The app's server: HTTPS on 443 (the certificate that the build makes) or HTTP on 80. */
    static MockWebServer server(int port, boolean failUploads) throws Exception {
        MockWebServer server = new MockWebServer();
        if (port == 443) {
            char[] password = "changeit".toCharArray();
            KeyStore keyStore = KeyStore.getInstance("JKS");
            // The key store named by javax.net.ssl.trustStore also supplies the server's key, so a
            // client that trusts that store accepts this server.
            try (FileInputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
                keyStore.load(in, password);
            }
            KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keys.init(keyStore, password);
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(keys.getKeyManagers(), null, null);
            // false means requests arrive directly rather than through a CONNECT proxy tunnel.
            server.useHttps(ssl.getSocketFactory(), false);
        }
        // HTTP/1.1 only, so no HTTP/2 is negotiated.
        server.setProtocols(Collections.singletonList(Protocol.HTTP_1_1));
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // With failUploads, image uploads have the connection closed after the request is
                // read, so the client sees an I/O failure instead of a response.
                if (failUploads && request.getPath().contains("GetRaidsImg")) {
                    return new MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AFTER_REQUEST);
                }
                return new MockResponse().setBody("OK");
            }
        });
        // Binds to the fixed port on loopback; the port must be free.
        server.start(InetAddress.getByName("127.0.0.1"), port);
        return server;
    }

    /** The next request to the given endpoint, skipping the others. */
    static RecordedRequest request(MockWebServer server, String endpoint) throws InterruptedException {
        RecordedRequest request;
        do {
            // Each wait lasts up to 20 s, and a timeout returns null, which ends the loop.
            request = server.takeRequest(20, TimeUnit.SECONDS);
        } while (request != null && !request.getPath().contains(endpoint));
        if (request == null) {
            throw new AssertionError("no request to " + endpoint);
        }
        return request;
    }

    /** Runs the main looper until the condition holds: the app's worker threads post to it. */
    static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        // At most 200 rounds, each idling the main looper and then sleeping 50 ms: about 10 s in
        // all before the timeout error.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        if (!condition.getAsBoolean()) {
            throw new AssertionError("timed out");
        }
    }
}
