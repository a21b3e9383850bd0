package com.pelnotix.screencapture;

import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;

/**
 * The app's Application: hands out the application context to the services, records the last
 * page and the floating button's state, and keeps the last captured frame.
 */
public class ScreenCaptureApplication extends Application {

    private static Context mAppContext;

    public String mLastPage;
    public boolean mFloatButtonStatus;

    private Bitmap mScreenCaptureBitmap;

    @Override
    public void onCreate() {
        super.onCreate();
        mAppContext = getApplicationContext();
    }

    public static Context getAppContext() {
        return mAppContext;
    }

    public void setmScreenCaptureBitmap(Bitmap mScreenCaptureBitmap) {
        this.mScreenCaptureBitmap = mScreenCaptureBitmap;
    }
}
