/*
 * Runs a draggable overlay button that captures the screen through MediaProjection when tapped,
 * shows the capture in a panel, and uploads it as a JPEG along with the last known location.
 * onCreate builds the HTTP client, starts a location lookup, adds the button and creates the
 * ImageReader. A tap runs startScreenShot, which goes on only once a location is known;
 * startVirtual then mirrors the display into the reader, and startCapture hands the newest frame
 * to SaveTask, whose onPostExecute scales the frame, opens the panel and releases the projection.
 * The upload runs on its own thread and uses the handler field to show toasts, restore the button
 * and remove the panel. A projection can be made only after setResultData has stored the consent
 * intent.
 */
package com.pelnotix.screencapture;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.hardware.display.VirtualDisplay;
import android.location.Location;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.v4.os.AsyncTaskCompat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.logging.HttpLoggingInterceptor;

import org.json.JSONObject;

/**
 * Lives as long as the service; onDestroy removes both overlay windows and releases the display,
 * the projection and the reader.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class FloatWindowsService extends Service {


    private static final int REQUEST_PERMISSIONS_REQUEST_CODE = 34;
    /**
     * Receives frames of the mirrored display at the screen size read in createFloatView; it holds
     * at most two images, so acquireLatestImage drops older ones.
     */
    private ImageReader mImageReader;
    private WindowManager mWindowManager;
    /**
     * Positions the floating button and is changed in place while dragging; mLayoutParams_c holds
     * the panel's full-width placement at the top-left.
     */
    private WindowManager.LayoutParams mLayoutParams;
    private WindowManager.LayoutParams mLayoutParams_c;
    private ImageView mFloatView;
    /**
     * Read once from the default display in createFloatView; the reader and virtual display both
     * reuse them, so captures match the screen size at service creation.
     */
    private int mScreenWidth, mScreenHeight, mScreenDensity;
    /**
     * Consent result of the screen-capture prompt, held statically so it can be stored whether or
     * not the service is running; while null, no projection can be created.
     */
    private static Intent mResultData = null;
    private MediaProjection mMediaProjection;
    private VirtualDisplay mVirtualDisplay;
    private RelativeLayout mContentView;
    private ImageView mPreview_image;
    private GestureDetector mGestureDetector;

    private Context mainContext;
    /**
     * Message code that makes the handler show the floating button again.
     */
    public static final int MEG_INVALIDATE = 9527;
    private static final String IMGUR_CLIENT_ID = "YOUR_CLIENT_ID";
    private static final MediaType MEDIA_TYPE_JPG = MediaType.parse("image/jpg");
    private static final MediaType MEDIA_TYPE_PNG = MediaType.parse("image/png");
    private Button mUpload_btn;
    private Button mBack_poke_btn;
    private TextView mUpload_txt;
    private Button mClose_btn;



    /**
     * Latest captured and scaled screenshot, the one shown in the panel and stored on the
     * application.
     */
    private Bitmap myBitmap;

    /**
     * Replaced in onCreate by a client with timeouts and logging.
     */
    private OkHttpClient client = new OkHttpClient();

    private int OkHttpClient_usetime = 0;

    private FusedLocationProviderClient mFusedLocationClient ;
    /**
     * Null until the first successful location lookup; startScreenShot refuses to capture while
     * dLatitude is null.
     */
    private Double dLatitude;
    private Double dLongitude;
    protected Location mLastLocation;
    /**
     * String forms of the coordinates sent with uploads and location reports; null until a
     * location arrives.
     */
    private String mLatitudeLabel;
    private String mLongitudeLabel;

    /**
     * Set to Y or N after each capture from the power-save state; when Y, the app's launcher
     * activity opens after capture and another package is launched after upload.
     */
    private String SavePowerMode="";

    public static Intent getResultData() {
        return mResultData;
    }

    public static void setResultData(Intent mResultData) {
        FloatWindowsService.mResultData = mResultData;
    }

    /**
     * Copies every extra of the given intent into the service intent; a null intent gives a plain
     * start intent.
     */
    public static Intent newIntent(Context context, Intent intent) {
        Intent intent1 = new Intent(context, FloatWindowsService.class);
        if (intent != null) {
            intent1.putExtras(intent);
        }
        intent1.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        return intent1;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        Log.d("twpkinfo", "onCreate.....");

        // 30-second connect, read and write timeouts, retry on connection failure, and BASIC
        // logging of request and response lines.
        client = new OkHttpClient.Builder()
                .connectTimeout(30L, TimeUnit.SECONDS)
                .readTimeout(30L, TimeUnit.SECONDS)
                .writeTimeout(30L, TimeUnit.SECONDS)
                .retryOnConnectionFailure(true)
                .addInterceptor(new HttpLoggingInterceptor().setLevel(HttpLoggingInterceptor.Level.BASIC)) // 設置日誌攔截器，用於記錄請求
                .build();

        // All views, toasts and location calls in this service use this application context.
        mainContext= ScreenCaptureApplication.getAppContext();
        // The location lookup is asynchronous, so it is started first; createFloatView must run
        // before createImageReader because it fills in the screen size the reader uses.
        getLocation();

        createFloatView();
        createImageReader();


    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        Log.d("twpkinfo", "onStartCommand.....");

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        Log.d("twpkinfo", "onDestroy.....");

        try {

            if (mFloatView != null) {
                mWindowManager.removeView(mFloatView); //刪除懸浮視窗
            }
            // getWindowToken is null once the panel is detached, which stops it from being removed
            // twice.
            if (mContentView != null && mContentView.getWindowToken() != null) { mWindowManager.removeView(mContentView); }
            Log.d("twpkinfo", "service onDestroy. mContentView ...." + String.valueOf(mContentView != null));
            stopVirtual();//停止抓取螢幕
            tearDownMediaProjection();//停止抓取螢幕
            // An exception at any step skips the steps after it and is only logged.
            mImageReader.close();
        } catch (Exception e) {
            Log.d("twpkinfo", "service onDestroy. ERROR...." + e.toString());
        }
        Log.d("twpkinfo", "service onDestroy. OK....");
    }

    private void getLocation() {

        Log.d("twpkinfo", "執行定位點.....");

        // getLastLocation fills the coordinate fields asynchronously through this client.
        mFusedLocationClient = LocationServices.getFusedLocationProviderClient(mainContext);

        getLastLocation();

    }




    /**
     * Measures the screen, then adds the button as its own overlay window at x = screen width, y =
     * 100 px, sized to its image.
     */
    private void createFloatView()

    {
        mGestureDetector = new GestureDetector(mainContext, new FloatGestrueTouchListener());
        mLayoutParams = new WindowManager.LayoutParams();
        mWindowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        DisplayMetrics displayMetrics = new DisplayMetrics();
        mWindowManager.getDefaultDisplay().getMetrics(displayMetrics);
        mScreenDensity = displayMetrics.densityDpi;
        mScreenWidth = displayMetrics.widthPixels;
        mScreenHeight = displayMetrics.heightPixels;
        // Android O and later take only TYPE_APPLICATION_OVERLAY for app overlays; older releases
        // use TYPE_PHONE.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            mLayoutParams.type = LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            mLayoutParams.type = LayoutParams.TYPE_PHONE;
        }
        mLayoutParams.format = PixelFormat.RGBA_8888;
        // Not focusable and not touch-modal, so key input and touches outside the button reach the
        // app underneath.
        mLayoutParams.flags = LayoutParams.FLAG_NOT_FOCUSABLE | LayoutParams.FLAG_NOT_TOUCH_MODAL;
        mLayoutParams.gravity = Gravity.LEFT | Gravity.TOP;
        mLayoutParams.x = mScreenWidth;
        mLayoutParams.y = 100;
        mLayoutParams.width = LayoutParams.WRAP_CONTENT;
        mLayoutParams.height = LayoutParams.WRAP_CONTENT;
        mFloatView = new ImageView(mainContext);
        mFloatView.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_screencapture_c));
        mWindowManager.addView(mFloatView, mLayoutParams);
        // Every touch goes through the gesture detector: a tap captures, a drag moves the button,
        // and a long press opens MainActivity.
        mFloatView.setOnTouchListener(new View.OnTouchListener() {
                                          @Override
                                          public boolean onTouch(View v, MotionEvent event) {

                                              return mGestureDetector.onTouchEvent(event);
                                          }
                                      }


        );
    }


    /**
     * Each call inflates a new panel, adds it as an overlay and repoints mContentView and the
     * button fields to it; the upload listener keeps the bitmap passed here.
     */
    private void createFlowContentView(final Bitmap bitmap

    ) {


        mLayoutParams_c = new WindowManager.LayoutParams();


        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            mLayoutParams_c.type = LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            mLayoutParams_c.type = LayoutParams.TYPE_PHONE;
        }

        mLayoutParams_c.format = PixelFormat.RGBA_8888;
        mLayoutParams_c.flags = LayoutParams.FLAG_NOT_FOCUSABLE | LayoutParams.FLAG_NOT_TOUCH_MODAL;
        mLayoutParams_c.gravity = Gravity.LEFT | Gravity.TOP;

        mLayoutParams_c.x = 0;
        mLayoutParams_c.y = 0;
        mLayoutParams_c.width = LayoutParams.MATCH_PARENT;
        mLayoutParams_c.height = LayoutParams.WRAP_CONTENT;

        mContentView = (RelativeLayout) LayoutInflater.from(mainContext).inflate(R.layout.service_upload, null, false);
        mWindowManager.addView(mContentView, mLayoutParams_c);

        mUpload_btn = (Button) mContentView.findViewById(R.id.upload_btn);
        mBack_poke_btn = (Button) mContentView.findViewById(R.id.back_poke);
        mUpload_txt = (TextView) mContentView.findViewById(R.id.upload_resoult);
        mPreview_image = (ImageView) mContentView.findViewById(R.id.preview_image);
        mClose_btn = (Button) mContentView.findViewById(R.id.close_btn);

        mUpload_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Toast.makeText(mainContext, "圖片上傳中...", Toast.LENGTH_SHORT).show();
                mUpload_txt.setText("圖片上傳中...");
                // The button stays disabled and grey for the rest of this panel's life, so one
                // panel sends at most one upload.
                mUpload_btn.setClickable(false);
                mUpload_btn.setTextAppearance(mainContext,R.style.GrayButton);

                // The upload blocks on network I/O, so it runs on a new thread and reports back
                // through ShowToast and the handler.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        UploadToImgur(bitmap);
                    }
                }).start();
            }
        });

        mBack_poke_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Closes the panel, shows the button again, and launches another installed package
                // when it has a launch intent.
                if (mContentView.getWindowToken() != null) { mWindowManager.removeView(mContentView); }
                mFloatView.setVisibility(View.VISIBLE);
                //開啟寶可夢
                final String packageName = "com.nianticlabs.pokemongo";
                Intent intent = getPackageManager().getLaunchIntentForPackage(packageName);
                if(intent != null) {startActivity(intent);}
                return;


            }



        });

        mClose_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Closes the panel without uploading and brings the button back.
                if (mContentView.getWindowToken() != null) { mWindowManager.removeView(mContentView); }
                mFloatView.setVisibility(View.VISIBLE);
            }



        });




    }

    /**
     * Sizes the preview as a square whose sides are both screen height / 2.5, so a 1920-pixel-tall
     * screen gives 768 by 768, then shows the bitmap in it.
     */
    private void show_preview_image(Bitmap InputBitmap
    ) {

        DisplayMetrics dm = new DisplayMetrics();
        mWindowManager.getDefaultDisplay().getMetrics(dm);

        int screenWidth = dm.widthPixels;
        int screenHeight = dm.heightPixels;

        int numberevenHeight = (int) (screenHeight / 2.5);
        int numberevenWidth = (int) (screenHeight / 2.5);
        Log.e("twpkinfo", "numberevenWidth:" + String.valueOf(numberevenWidth) + "/" + String.valueOf(numberevenHeight));

        myimageviewsize(mPreview_image, numberevenWidth, numberevenHeight);

        mPreview_image.setImageBitmap(InputBitmap);


    }

    /**
     * Changes the size inside the view's own layout params and sets them again so the layout is
     * redone.
     */
    private void myimageviewsize(ImageView myimageview, int newWidth, int newHeight){
        ViewGroup.LayoutParams pp=   myimageview.getLayoutParams();
        pp.width= newWidth;
        pp.height=newHeight;
        myimageview.setLayoutParams(pp);
    }

    /**
     * Turns gestures on the button into actions; fling and show-press do nothing, and a fling
     * returns false.
     */
    private class FloatGestrueTouchListener implements GestureDetector.OnGestureListener {
        int lastX, lastY;
        int paramX, paramY;

        @Override
        public boolean onDown(MotionEvent event) {
            // Stores the raw touch point and the window position at the start of each gesture;
            // onScroll measures from these, not from per-event distances.
            lastX = (int) event.getRawX();
            lastY = (int) event.getRawY();
            paramX = mLayoutParams.x;
            paramY = mLayoutParams.y;
            return true;
        }

        @Override
        public void onShowPress(MotionEvent e) {

        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {

            startScreenShot();

            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // Example: down at raw (500, 300) with the window at (900, 100), then a move to (450,
            // 350), places the window at (850, 150).
            int dx = (int) e2.getRawX() - lastX;
            int dy = (int) e2.getRawY() - lastY;
            mLayoutParams.x = paramX + dx;
            mLayoutParams.y = paramY + dy;

            // 更新懸浮球控制
            mWindowManager.updateViewLayout(mFloatView, mLayoutParams);
            return true;
        }

        @Override
        public void onLongPress(MotionEvent e) {

            Log.w("twpkinfo", "壓好久....");

            Intent intent = new Intent(mainContext, MainActivity.class);
            // NEW_TASK is required to start an activity from a service; CLEAR_TOP and SINGLE_TOP
            // bring back an existing MainActivity instead of stacking another.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

            startActivity(intent);


        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            return false;
        }
    }

    /**
     * Hides the button so it is not in the capture and asks for a fresh location. Because the
     * lookup is asynchronous, the check below sees a location from an earlier lookup, not from
     * this one.
     */
    private void startScreenShot() {


        Log.w("twpkinfo", "截圖中...截圖中...截圖中...截圖中...");

        mFloatView.setVisibility(View.GONE);

        getLastLocation();

        if(dLatitude != null) {

            Toast.makeText(mainContext, "截圖中...", Toast.LENGTH_SHORT).show();

            // Both runnables go to the main looper with the same 30 ms delay and run in the order
            // posted, so startVirtual creates the display before startCapture reads from it.
            Handler handler1 = new Handler();
            handler1.postDelayed(new Runnable() {
                public void run() {
                    startVirtual();
                }
            }, 30);


            Handler handler2 = new Handler();
            handler2.postDelayed(new Runnable() {
                public void run() {
                    startCapture();
                }
            }, 30);
        }else{
            Log.w("twpkinfo","沒定位點無法截圖中...");
            Toast.makeText(mainContext,"無法取得您的位置，暫時無法回報團體戰。",Toast.LENGTH_LONG).show();
            mFloatView.setVisibility(View.VISIBLE);

        }

    }

    private void createImageReader() {
        Log.w("twpkinfo", "createImageReader：0");

        // Two RGBA_8888 buffers at full screen size.
        mImageReader = ImageReader.newInstance(mScreenWidth, mScreenHeight, PixelFormat.RGBA_8888, 2);
        Log.w("twpkinfo", "createImageReader：1");
    }

    /**
     * Reuses an existing projection, or else creates one first; with no consent intent stored no
     * projection exists, virtualDisplay logs the exception, and no display is made.
     */
    public void startVirtual() {

        if (mMediaProjection != null) {
            virtualDisplay();
        } else {

            setUpMediaProjection();
            virtualDisplay();

        }

    }

    /**
     * With no consent data it starts an implicit main/launcher intent instead of creating a
     * projection.
     */
    public void setUpMediaProjection() {
        if (mResultData == null) {
            Log.w("twpkinfo", "mResultData == null :  startActivity(intent);");
            try {
                Intent intent = new Intent(Intent.ACTION_MAIN);
                intent.addCategory(Intent.CATEGORY_LAUNCHER);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            } catch (Exception e) {
                Log.d("twpkinfo", "startActivity(intent); ERROR...." + e.toString());
            }

        } else {

            Log.w("twpkinfo", "mMediaProjection getMediaProjection ....");

            // getMediaProjection takes the result code and the data intent from the consent
            // prompt.
            mMediaProjection = getMediaProjectionManager().getMediaProjection(Activity.RESULT_OK, getResultData());
        }
    }

    private MediaProjectionManager getMediaProjectionManager() {
        return (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);
    }

    private void virtualDisplay() {

        Log.w("twpkinfo", "視窗寬度：" + String.valueOf(mScreenWidth) + ",高度:" + String.valueOf(mScreenHeight));


        try {
            // AUTO_MIRROR makes the virtual display show the default display's content, rendered
            // into the reader's surface at the stored size and density; a null projection throws
            // here and is only logged.
            mVirtualDisplay = mMediaProjection.createVirtualDisplay("screen-mirror",
                    mScreenWidth, mScreenHeight, mScreenDensity, android.hardware.display.DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR ,
                    mImageReader.getSurface(), null, null);
        } catch (Exception e) {

            Log.d("twpkinfo", "mVirtualDisplay異常:" + e.toString());

        }

    }

    /**
     * Runs on the main thread and waits 300 ms there before reading, so the mirror has time to
     * deliver a frame. With no display it only restores the button.
     */
    private void startCapture() {
        if (mVirtualDisplay != null) {
            SystemClock.sleep(300);
            final Image image = mImageReader.acquireLatestImage();
            if (image == null) {
                Log.w("twpkinfo", "mImageReader.acquireLatestImage()........null");
                // A null frame releases this display and restarts the whole sequence, including
                // hiding the button and checking the location again.
                stopVirtual();
                // No further delay is posted, so this call runs straight away and recurses while
                // frames keep coming back null.
                startScreenShot();
            } else {
                Log.w("twpkinfo", "mImageReader.acquireLatestImage()........SaveTask");
                // Frame conversion runs off the main thread; executeParallel uses the thread-pool
                // executor, so it does not queue behind other AsyncTasks.
                AsyncTaskCompat.executeParallel(new SaveTask(), image);
            }
        } else {
            mFloatView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Turns an Image into a Bitmap in the background, then on the main thread scales it, stores
     * it, opens the panel and releases the capture resources.
     */
    public class SaveTask extends AsyncTask<Image, Void, Bitmap> {
        @Override
        protected Bitmap doInBackground(Image... params) {
            if (params == null || params.length < 1 || params[0] == null) {
                return null;
            }
            Image image = params[0];
            int width = image.getWidth();
            int height = image.getHeight();
            final Image.Plane[] planes = image.getPlanes();
            final ByteBuffer buffer = planes[0].getBuffer();
            int pixelStride = planes[0].getPixelStride();
            int rowStride = planes[0].getRowStride();
            // Rows may be longer than width times pixelStride. With width 1080, pixelStride 4 and
            // rowStride 4352, rowPadding is 32 bytes, so the bitmap is made 1088 pixels wide to
            // take the buffer as it is, then cropped back to 1080.
            int rowPadding = rowStride - pixelStride * width;
            // create bitmap
            Bitmap bitmap = Bitmap.createBitmap(width + rowPadding / pixelStride, height, Bitmap.Config.ARGB_8888);
            bitmap.copyPixelsFromBuffer(buffer);
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height);
            // Closing the image hands its buffer back to the reader for later frames.
            image.close();
            mMediaProjection.stop();

            if (bitmap != null) {
                return bitmap;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            super.onPostExecute(bitmap);



            if (bitmap != null) {

                int ibitmapWidth = bitmap.getWidth();

                int ibitmapHeight = bitmap.getHeight();

                // Frames wider than 640 px are scaled to 640 wide with the aspect kept: 1080x1920
                // becomes 640x1137 (1920*640/1080 in integer division). Narrower frames are kept
                // as they are.
                int targetWidth = 640;
                int targetHeight = ibitmapHeight * targetWidth / ibitmapWidth;

                if (ibitmapWidth>targetWidth) {

                    myBitmap = Bitmap.createScaledBitmap(bitmap, targetWidth, targetHeight, false);

                }else{
                    myBitmap = bitmap;
                }



                ((ScreenCaptureApplication) getApplication()).setmScreenCaptureBitmap(myBitmap);


                Log.w("twpkinfo", "獲取圖片成功!");

                // Asks for the location again; the answer arrives asynchronously and may update
                // the labels before the upload reads them.
                getLocation();


                // The power-save state is read at every capture, and the mode is stored for use
                // after upload in CloseFlowContentView.
                PowerManager pm = (PowerManager) mainContext.getSystemService(mainContext.POWER_SERVICE);
                boolean isPowerSaveMode = pm.isPowerSaveMode();
                if(isPowerSaveMode==true){ SavePowerMode="Y"; }else{ SavePowerMode="N"; }

                if(SavePowerMode=="Y") {

                    Intent launchIntent = getPackageManager().getLaunchIntentForPackage("com.pelnotix.screencapture");
                    if (launchIntent != null) {startActivity(launchIntent);}// null pointer check in case package name was not found
                }




                Log.i("twpkinfo", "mContentView："+ String.valueOf(mContentView==null));

                // Either way a new panel is inflated and added, and mContentView then points to
                // it.
                if(mContentView==null){

                    createFlowContentView(myBitmap);
                    show_preview_image(myBitmap);

                }else{

                    createFlowContentView(myBitmap);
                    show_preview_image(myBitmap);

                }


                // The display and projection are released after every capture, so the next tap
                // builds a new projection from the stored consent intent.
                stopVirtual();//停止抓取螢幕
                tearDownMediaProjection();//停止抓取螢幕
            }
        }
    }

    /**
     * Stops the projection and forgets it; does nothing when none exists.
     */
    private void tearDownMediaProjection() {
        if (mMediaProjection != null) {
            mMediaProjection.stop();
            mMediaProjection = null;
        }
    }

    /**
     * Releases the virtual display and forgets it; does nothing when none exists.
     */
    private void stopVirtual() {
        if (mVirtualDisplay == null) {
            return;

        }
        mVirtualDisplay.release();
        mVirtualDisplay = null;
    }

    /**
     * Created with the service on the main thread, so its messages and posted runnables run there;
     * worker threads go through it to change views.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MEG_INVALIDATE: //懸浮球顯示
                    mFloatView.setVisibility(View.VISIBLE);
                    break;
                // Removes the upload panel, but only while it is still attached.
                case 224: //圖層關閉
                    if (mContentView.getWindowToken() != null) { mWindowManager.removeView(mContentView); }
                    break;
                default:
                    break;
            }
            super.handleMessage(msg);
        }
    };

    /**
     * Can be called from any thread, because the visibility change happens in handleMessage on the
     * main thread.
     */
    private void ShowServiceButton() {

        Message msg = new Message();
        msg.what = MEG_INVALIDATE;
        handler.sendMessage(msg);


    }

    /**
     * Shows a long toast from a worker thread by posting it to the main thread, so the worker
     * thread can end.
     */
    private void ShowToast(final String text) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(mainContext, text, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * After an upload, launches another package when power-save was on at capture time, then has
     * the handler remove the panel. startActivity runs on the calling thread; the removal runs on
     * the main thread.
     */
    private void CloseFlowContentView() {

        if(SavePowerMode=="Y") {

            Log.i("twpkinfo", "上傳完重新打開寶可夢.....");
            final String packageName = "com.nianticlabs.pokemongo";
            Intent intent = getPackageManager().getLaunchIntentForPackage(packageName);
            if (intent != null) {
                startActivity(intent);
            }
        }

        Message msg1 = new Message();
        msg1.what = 224;
        handler.sendMessage(msg1);
    }

    /**
     * Runs on a worker thread and blocks on the HTTP call. Every outcome, whether success, HTTP
     * error or exception, closes the panel and shows the button again.
     */
    private void UploadToImgur(Bitmap InputBitmap) {

        Log.i("twpkinfo", "開始上傳圖片到imgur...");

        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // JPEG at quality 100 of the already scaled bitmap.
        InputBitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
        byte[] byteArray = stream.toByteArray();
        try {


            // Fields are joined with ^ in the order token, latitude, longitude, device ID; with no
            // location yet, the labels come out as the text null.
            String params2 ="YOUR_API_TOKEN"
                    +"^"+mLatitudeLabel
                    +"^"+mLongitudeLabel
                    +"^"+FileUtil.getUniqueID_en(mainContext)
                    ;

            Log.d("twpkinfo", "組參數...."+mLatitudeLabel+"^"+mLongitudeLabel);

            // Two parts: the text field pkinfo with no content type, and the JPEG under image with
            // content type image/jpg and file name image1.
            RequestBody body = new MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addPart(
                            Headers.of("Content-Disposition","form-data; name=\"pkinfo\"")
                            ,RequestBody.create(null, params2)
                    )
                    .addPart(
                            Headers.of("Content-Disposition","form-data; name=\"image\"; filename=\"image1\""),
                            RequestBody.create(MEDIA_TYPE_JPG, byteArray)
                    )
                    .build();


            // The Authorization header carries the IMGUR_CLIENT_ID value as it stands.
            Request request = new Request.Builder()
                    .header("Authorization", IMGUR_CLIENT_ID)
                    .url("https://img.raidreport.example/GetRaidsImg.ashx")
                    .post(body)
                    .build();

            Response response = client.newCall(request).execute();



            if (!response.isSuccessful()) {

                // string() reads the whole body and closes it, so it can be read only once.
                String body1 = response.body().string();
                Log.d("twpkinfo", "呼叫API 失敗："+body1);
                ShowToast("回報失敗，請稍後再次上傳...");
                CloseFlowContentView();
                ShowServiceButton();



            } else
            {
                Log.d("twpkinfo", "呼叫API OK："+response.body().string());

                ShowToast("回報成功，感謝您...");
                CloseFlowContentView();
                ShowServiceButton();
            }




        } catch (Exception e) {
            // Exceptions, including timeouts past the 30-second limits, are also sent through
            // SaveLog; unlike an HTTP failure, no toast is shown.
            SaveLog("上傳圖片錯誤："+e.getMessage()+" / "+e.toString());
            CloseFlowContentView();

            ShowServiceButton();
            Log.d("twpkinfo", "上傳錯誤："+e.getMessage()+" / "+e.toString());
        }
    }

    /**
     * Reads success and data.link from a JSON reply. If a latitude is known, it sends the link,
     * coordinates and device ID as a GET query and reports the result by toast. Any exception
     * restores the button and is only logged.
     */
    private void ParseJson(String json){

        Log.d("twpkinfo", "開始解析JSON....");

        try {

            JSONObject jObject = new JSONObject(json);
            Log.d("twpkinfo", "success："+jObject.getString("success"));
            JSONObject data = jObject.getJSONObject("data");
            String link = data.getString("link");



            Log.d("twpkinfo", "圖片URL："+link);


            // A latitude of exactly 0 counts as no location, the same as null.
            if(dLatitude!=null && dLatitude != 0) {

                Log.d("twpkinfo", "開始傳資料到server....." + mLatitudeLabel + "/" + mLongitudeLabel);

                // The link and device ID are URL-encoded; the coordinate labels go in as they are,
                // joined by a comma under b.
                String get_urlencoder = "t=YOUR_API_TOKEN&a="
                        + URLEncoder.encode(link, "utf-8")
                        + "&b="
                        + mLatitudeLabel
                        + "," + mLongitudeLabel
                        + "&c="
                        + URLEncoder.encode(FileUtil.getUniqueID_en(mainContext), "utf-8");

                Log.d("twpkinfo", "開始傳資料到server....." + "https://raidreport.example/mobile/upic.ashx");

                Request GetData_request = new Request.Builder().url("https://raidreport.example/mobile/upic.ashx?" + get_urlencoder).build();

                // enqueue returns at once; the callbacks run on OkHttp's dispatcher threads, so
                // they reach the UI only through ShowToast and ShowServiceButton.
                client.newCall(GetData_request).enqueue(new okhttp3.Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {

                        ShowToast("回報失敗，請稍後再次上傳...");
                        ShowServiceButton();

                        SaveLog("回報失敗："+e.getMessage()+" / "+e.toString());

                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {

                        Log.d("twpkinfo", "呼叫API OK："+response.body().string());
                        ShowToast("回報成功，感謝您...");
                        ShowServiceButton();
                    }
                });

            }else{

                Toast.makeText(mainContext,"回報失敗，請稍後再次上傳...(定位失敗)",Toast.LENGTH_LONG).show();
                ShowServiceButton();
                Log.d("twpkinfo", "沒有定位點不要呼叫API.....");

                SaveLog("回報失敗，定位失敗：");

            }

        } catch (Exception e) {
            ShowServiceButton();
            Log.d("twpkinfo", "JSON錯誤："+e.getMessage());
        }

    }

    /**
     * Returns the system ANDROID_ID setting for this device.
     */
    private String GetDeviceID(){

        String android_id = android.provider.Settings.Secure.getString(mainContext.getContentResolver(),
                android.provider.Settings.Secure.ANDROID_ID);

        return android_id;
    }

    /**
     * Asks the fused provider for its cached last location; the listener runs on the main thread.
     * On success it sets both numeric and string coordinates and reports them; a null result or
     * failure keeps the old values and is logged remotely.
     */
    private void getLastLocation() {

        // Get last known recent location

        Log.d("twpkinfo", "開始取最後定位點資料...");

        mFusedLocationClient.getLastLocation()
                .addOnCompleteListener(new OnCompleteListener<Location>() {
                    @Override
                    public void onComplete(@NonNull Task<Location> task) {
                        if (task.isSuccessful() && task.getResult() != null) {
                            mLastLocation = task.getResult();

                            dLatitude = mLastLocation.getLatitude();
                            dLongitude = mLastLocation.getLongitude();


                            mLatitudeLabel = String.valueOf(mLastLocation.getLatitude());
                            mLongitudeLabel = String.valueOf(mLastLocation.getLongitude());

                            Log.d("twpkinfo", "mLatitudeLabel = "+mLatitudeLabel+" / mLongitudeLabel = "+mLongitudeLabel);

                            SaveTokenLocation();

                        } else {
                            Log.w("twpkinfo", "getLastLocation:exception", task.getException());
                            SaveLog("getLastLocation:exception=="+task.getException());
                        }
                    }
                });

    }

    /**
     * Sends the encoded device ID and current labels as a GET on a new thread; the reply is only
     * logged and every exception is caught.
     */
    private void SaveTokenLocation(){

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {

                    String urlservice = "https://img.raidreport.example/UuidLocation.ashx?a=YOUR_API_KEY&b="
                            + URLEncoder.encode(FileUtil.getUniqueID_en(mainContext), "utf-8")
                            + "&c=" + mLatitudeLabel
                            + "&d=" + mLongitudeLabel;

                    Log.w("twpkinfo", "【定位UuidLocation】資料 c="+mLatitudeLabel+"&d="+mLongitudeLabel);


                    Request GetData_request = new Request.Builder()
                            .url(urlservice)

                            .build();

                    Response response = client.newCall(GetData_request).execute();


                    if (!response.isSuccessful()) {


                        Log.w("twpkinfo", "取得UuidLocation結果:失敗"+response.body().string());

                    } else
                    {

                        Log.w("twpkinfo", "取得UuidLocation結果:"+response.body().string());
                    }
                }catch(Exception e){

                    Log.w("twpkinfo", "取得UuidLocation錯誤:"+e.toString());
                }
            }
        }).start();

    }

    /**
     * Posts one plain-text line prefixed with a bracketed pseudo-ID, with double quotes turned
     * into ^. It uses a new default client, not the configured one, and a failure is dropped
     * silently.
     */
    private void SaveLog(String mLog){

        RequestBody body = RequestBody.create(MediaType.parse("text/plain;charset=utf-8"),"["+FileUtil.getUniquePsuedoID(mainContext)+"]"+mLog.replace("\"","^"));

        Request request = new Request.Builder()
                .url("https://raidreport.example/mobile/savelog.ashx")
                .post(body).build();

        OkHttpClient client = new OkHttpClient();
        client.newCall(request).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {

            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {

                // Reading the body fully also closes it, which frees the connection.
                response.body().string();

            }
        });

    }




}
