/*
 * Runs everything as one long-lived foreground service. onCreate builds the pipeline in order: the
 * notification and foreground state, the overlay window and screen size, the camera controller,
 * the web server, the serial manager, the audio router and broadcast receiver, and finally two
 * main-thread posts. Events arrive through the calibration and server callbacks and through
 * processMessage. Overlay changes from them are posted to mainHandler as runnables, since they may
 * arrive on other threads. The static helpers take the service and edit overlayView by id; the
 * window is a bar at the top except while the calibration layer fills the screen.
 */
package com.renrenia.t8_touch_driver;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import org.opencv.core.Size;

/**
 * The program's start: a foreground service holding the overlay window, the camera touch pipeline,
 * the web server and the message receiver.
 */
public final class tracking_service extends Service implements CalibrationListener, ServerEventListener {
    /**
     * Used both as the log tag and as the notification channel id.
     */
    public static final String TAG = "tracking_service";
    /**
     * Custom broadcast action the receiver listens for, alongside the shutdown and reboot system
     * actions.
     */
    public static final String MESSAGE_ACTION = "com.renrenia.t8_touch_driver.MESSAGE";
    public static final String KOLIBRI_PACKAGE = "org.learningequality.Kolibri";
    /**
     * Milliseconds a remote button validation may stay open; 30000 is 30 seconds.
     */
    public static final long VALIDATION_TIMEOUT = 30000L;

    /**
     * Overlay updates from callbacks and messages are posted here, so they run on the main thread
     * in the order posted.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public WindowManager windowManager;
    public View overlayView;
    /**
     * Taken from Build.DISPLAY. It goes to the controller, becomes the receiver's pinMap, and is
     * shown in the version text.
     */
    public String firmwareVersion;
    public TouchCameraController controller;
    public WebServer webServer;
    public MessageReceiver messageReceiver;
    public DeviceSerialManager deviceSerialManager;
    public AudioRouter audioRouter;

    @Override
    public void onCreate() {
        super.onCreate();
        NotificationManager notificationManager = getSystemService(NotificationManager.class);
        // The channel must exist before startForeground posts a notification on it; low importance
        // shows it without sound.
        notificationManager.createNotificationChannel(
                new NotificationChannel(TAG, getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
        // startForeground must follow the startForegroundService call from MainActivity promptly,
        // or the system stops the service. The id must not be 0.
        startForeground(1, new Notification.Builder(this, TAG)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getString(R.string.notification_text))
                .setSmallIcon(R.drawable.calibration_arrow)
                .build());

        windowManager = getSystemService(WindowManager.class);
        // Inflated with no parent, so the layout root's own size params are dropped and the window
        // params below decide its size.
        overlayView = LayoutInflater.from(this).inflate(R.layout.overlay, null);
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
        // Gravity TOP pins the window to the top edge while its height wraps its content.
        // setWindowHeight later switches the height between this and full screen.
        params.gravity = Gravity.TOP;
        windowManager.addView(overlayView, params);
        // The bounds are in pixels and are passed to the controller as the screen size.
        Rect bounds = windowManager.getCurrentWindowMetrics().getBounds();
        Size screenSize = new Size(bounds.width(), bounds.height());

        // Default product id, used when no attached USB device has the matched vendor id. With
        // several matches, the last one iterated wins.
        int cameraPid = 788;
        for (UsbDevice device : getSystemService(UsbManager.class).getDeviceList().values()) {
            if (device.getVendorId() == 0xEB1A) {
                cameraPid = device.getProductId();
            }
        }
        firmwareVersion = Build.DISPLAY;
        Log.d(TAG, "Starting with camera " + cameraPid + " firmware " + firmwareVersion);
        controller = new TouchCameraController(overlayView.findViewById(R.id.camera_view), screenSize, this,
                cameraPid, firmwareVersion);
        // The controller reports calibration states back to on_calibration_state through this
        // field.
        controller.calibrationListener = this;

        int uid = 0;
        try {
            // The package's uid, or 0 when it is not installed, is handed to the web server.
            uid = getPackageManager().getApplicationInfo(KOLIBRI_PACKAGE, 0).uid;
        } catch (PackageManager.NameNotFoundException e) {
            Log.d(TAG, "Kolibri not installed");
        }
        webServer = new WebServer(this, uid);
        webServer.listener = this;
        // The password comes from string resources and is set after construction and before start.
        webServer.password = getString(R.string.web_password);
        try {
            // A start failure is only logged, and the service keeps running without a working
            // server.
            webServer.start();
        } catch (Exception e) {
            Log.e(TAG, "Web server not started: " + e.getMessage());
        }

        deviceSerialManager = new DeviceSerialManager(this);
        audioRouter = new AudioRouter(this);
        messageReceiver = new MessageReceiver();
        // The receiver's pinMap is the firmware version string.
        messageReceiver.pinMap = firmwareVersion;
        IntentFilter filter = new IntentFilter(MESSAGE_ACTION);
        filter.addAction("android.intent.action.ACTION_SHUTDOWN");
        filter.addAction("android.intent.action.REBOOT");
        // RECEIVER_EXPORTED lets broadcasts from other apps reach the receiver, which the custom
        // MESSAGE_ACTION needs. Shutdown and reboot are system broadcasts.
        registerReceiver(messageReceiver, filter, Context.RECEIVER_EXPORTED);

        // Posted rather than called, so both run on the main thread after onCreate returns, in
        // this order.
        mainHandler.post(new ServiceActionRunnable(this, 4));
        mainHandler.post(new ServiceActionRunnable(this, 5));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Only RECONNECT_CAMERA does work. The system passes a null intent when it restarts a
        // sticky service, so the null check is needed.
        if (intent != null && "RECONNECT_CAMERA".equals(intent.getAction())) {
            Log.d(TAG, "Reconnecting camera");
            // The old camera is stopped and dropped before connectCamera, so it is not left
            // running beside the new connection.
            if (controller.camera != null) {
                controller.camera.stop();
                controller.camera = null;
            }
            controller.connectCamera();
            controller.startCamera();
        }
        // START_STICKY asks the system to recreate the service after it is killed.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // Teardown runs in the reverse order of onCreate's setup: receiver, server, camera, then
        // the overlay window.
        unregisterReceiver(messageReceiver);
        webServer.stop();
        if (controller.camera != null) {
            controller.camera.stop();
        }
        windowManager.removeView(overlayView);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void on_calibration_state(String state, String message) {
        Log.d(TAG, "Calibration state: " + state + " " + message);
        // Each known state maps to one main-thread runnable, and unknown states are only logged.
        // ball_calibration and calibration_done_debug share action 3. manual_calibration and
        // notification_set pass their message on to string handlers 2 and 1.
        switch (state) {
            case "calibration_focus_assistant":
                mainHandler.post(new ServiceActionRunnable(this, 0));
                break;
            case "calibration_white_screen":
                mainHandler.post(new ServiceActionRunnable(this, 2));
                break;
            case "manual_calibration":
                mainHandler.post(new ServiceStringRunnable(this, message, 2));
                break;
            case "ball_calibration":
            case "calibration_done_debug":
                mainHandler.post(new ServiceActionRunnable(this, 3));
                break;
            case "calibration_done":
                mainHandler.post(new ServiceActionRunnable(this, 1));
                break;
            case "notification_set":
                mainHandler.post(new ServiceStringRunnable(this, message, 1));
                break;
        }
    }

    @Override
    public void on_server_event(String id, String payload) {
        Log.d(TAG, "Server event: " + id);
        // Only start_button_validation is acted on; any other id is just logged.
        if ("start_button_validation".equals(id)) {
            // Showing the button lets someone at the device accept the validation through the
            // click handler that bindNotificationButtons sets.
            mainHandler.post(() -> overlayView.findViewById(R.id.remote_button).setVisibility(View.VISIBLE));
            // An unanswered validation ends once its time is over.
            mainHandler.postDelayed(() -> {
                // Both checks matter. A click clears validating, and a later validation that
                // resets validationStartTime makes this older timer find less than 30 seconds
                // elapsed. For example, with validations at 0 s and 20 s, the first timer fires at
                // 30 s, sees 10 s elapsed, and leaves the second running until its own timer at 50
                // s.
                if (webServer.validating
                        && System.currentTimeMillis() - webServer.validationStartTime >= VALIDATION_TIMEOUT) {
                    webServer.validating = false;
                    overlayView.findViewById(R.id.remote_button).setVisibility(View.GONE);
                }
            }, VALIDATION_TIMEOUT);
        }
    }

    /**
     * Takes a message "name:value" and hands it to the part that it names.
     */
    public void processMessage(String msg) {
        Log.d(TAG, "Message: " + msg);
        // Splits at the first colon only, so in color:1,2,3 the value is 1,2,3 and any later
        // colons stay in the value. A null or colon-less message gets an empty name and value and
        // ends at the ignored log.
        int colon = msg == null ? -1 : msg.indexOf(':');
        String name = colon < 0 ? "" : msg.substring(0, colon);
        String value = colon < 0 ? "" : msg.substring(colon + 1);
        try {
            switch (name) {
                case "calibrate": {
                    int state = Integer.parseInt(value);
                    // Only states 1, 21, 31 and 51 start calibration. Any other number breaks out
                    // of the switch and is logged as ignored.
                    if (state != 1 && state != 21 && state != 31 && state != 51) {
                        break;
                    }
                    // initializing and the detection start time are set before markTouch is called
                    // with the state.
                    controller.initializing = true;
                    controller.detectionStartTime = System.currentTimeMillis();
                    controller.markTouch(state, 0);
                    return;
                }
                case "color": {
                    // Value 255, 0, 10 splits into three parts that are trimmed and parsed. Fewer
                    // than three parts throws ArrayIndexOutOfBoundsException, caught below.
                    String[] rgb = value.split(",");
                    controller.setMainColor(Integer.parseInt(rgb[0].trim()), Integer.parseInt(rgb[1].trim()),
                            Integer.parseInt(rgb[2].trim()));
                    // Posted after setMainColor, so a handler that reads the controller's colour
                    // sees the new one.
                    mainHandler.post(new ServiceStringRunnable(this, value, 0));
                    return;
                }
                case "sensitivity":
                    // parseInt throws before the assignment, so a non-number leaves the level
                    // unchanged and the message is ignored.
                    controller.sensitivityLevel = Integer.parseInt(value);
                    controller.setIrFilter(true);
                    mainHandler.post(new ServiceStringRunnable(this, value, 1));
                    return;
                case "sound": {
                    audioRouter.setAudioRoute(Integer.parseInt(value));
                    // MediaPlayer.create returns null when the sound cannot be prepared; the test
                    // sound is then skipped, but the status still updates.
                    MediaPlayer player = MediaPlayer.create(this, R.raw.sound_test);
                    if (player != null) {
                        audioRouter.player = player;
                        // The completion listener gets the audio router, whose player field now
                        // holds this player.
                        player.setOnCompletionListener(new AudioReleaseListener(audioRouter));
                        player.start();
                    }
                    mainHandler.post(new ServiceStringRunnable(this, value, 3));
                    return;
                }
                case "serial": {
                    String[] settings = value.split(",");
                    // Expects seven comma-separated fields, and fewer throw, so the message is
                    // ignored. The last field becomes true only for true in any letter case;
                    // anything else is false. The work runs on its own thread.
                    new SerialSetupThread(deviceSerialManager, settings[0], settings[1], settings[2], settings[3],
                            settings[4], settings[5], Boolean.valueOf(settings[6])).start();
                    return;
                }
                case "itei":
                    // The value is stored on the shared manager before the thread starts, so a
                    // check run from that thread reads it.
                    deviceSerialManager.itei = value;
                    new SerialAutoThread(deviceSerialManager, valid -> {
                        // This callback may run on the worker thread, so the failure toast is
                        // posted to the main handler.
                        if (!valid) {
                            mainHandler.post(new ToastRunnable(deviceSerialManager, 1));
                        }
                    }).start();
                    return;
            }
        } catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
            // A value not of the named form counts as any other message.
        }
        // Reached for unknown names, rejected calibrate states, and values that fail to parse.
        Log.d(TAG, "Ignored message: " + msg);
    }

    public static void showCalibrationScreen(tracking_service service) {
        // Markers and camera view show; the white screen is hidden.
        setCalibrationViews(service, View.VISIBLE, View.GONE, View.VISIBLE);
    }

    public static void removeCalibrationWindow(tracking_service service) {
        // Only the layer is hidden. Its children keep their last visibility until
        // setCalibrationViews sets them again.
        service.overlayView.findViewById(R.id.calibration_layer).setVisibility(View.GONE);
        setWindowHeight(service, WindowManager.LayoutParams.WRAP_CONTENT);
    }

    public static void resetCalibrationViews(tracking_service service) {
        // The white screen shows alone, with the markers and camera view hidden.
        setCalibrationViews(service, View.GONE, View.VISIBLE, View.GONE);
    }

    public static void showTestingMode(tracking_service service) {
        // Only the camera view shows inside the calibration layer.
        setCalibrationViews(service, View.GONE, View.GONE, View.VISIBLE);
    }

    /**
     * Shows the calibration layer with the markers, white screen and camera view as given, and the
     * arrow hidden.
     */
    private static void setCalibrationViews(tracking_service service, int markers, int white, int camera) {
        View overlay = service.overlayView;
        overlay.findViewById(R.id.calibration_layer).setVisibility(View.VISIBLE);
        overlay.findViewById(R.id.marker_1).setVisibility(markers);
        overlay.findViewById(R.id.marker_2).setVisibility(markers);
        overlay.findViewById(R.id.marker_3).setVisibility(markers);
        overlay.findViewById(R.id.marker_4).setVisibility(markers);
        overlay.findViewById(R.id.white_screen).setVisibility(white);
        overlay.findViewById(R.id.camera_view).setVisibility(camera);
        // The arrow is always hidden here; updateCalibrationArrow shows it again for a valid
        // corner.
        overlay.findViewById(R.id.calibration_arrow).setVisibility(View.GONE);
        setWindowHeight(service, WindowManager.LayoutParams.MATCH_PARENT);
    }

    /** The window fills the screen while the calibration layer shows; otherwise it is the bar. */
    private static void setWindowHeight(tracking_service service, int height) {
        // The cast holds because overlayView was added to the window with
        // WindowManager.LayoutParams. updateViewLayout needs the view still attached.
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) service.overlayView.getLayoutParams();
        params.height = height;
        service.windowManager.updateViewLayout(service.overlayView, params);
    }

    public static void bindNotificationButtons(tracking_service service) {
        service.overlayView.findViewById(R.id.calibrate_button)
                .setOnClickListener(v -> service.processMessage("calibrate:1"));
        service.overlayView.findViewById(R.id.remote_button).setOnClickListener(v -> {
            // Accepting copies the pending token into validatedKey and ends the validation, so the
            // timeout runnable later finds validating false and does nothing.
            service.webServer.validatedKey = service.webServer.pendingToken;
            service.webServer.validating = false;
            v.setVisibility(View.GONE);
        });
    }

    public static void updateVersionText(tracking_service service) {
        // Empty by default, so the text still shows the firmware version when the package lookup
        // fails.
        String versionName = "";
        try {
            versionName = service.getPackageManager().getPackageInfo(service.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.d(TAG, "No version: " + e.getMessage());
        }
        ((TextView) service.overlayView.findViewById(R.id.version_text))
                .setText("v" + versionName + " / " + service.firmwareVersion);
    }

    /**
     * Shows the main colour that the message has just set on the controller.
     */
    public static void updateColorStatusIcon(tracking_service service, String color) {
        TouchCameraController controller = service.controller;
        // The swatch takes its colour from the controller's mainColor fields, which processMessage
        // set before posting this update.
        service.overlayView.findViewById(R.id.color_status).setBackgroundColor(
                Color.rgb(controller.mainColorR, controller.mainColorG, controller.mainColorB));
    }

    /**
     * Shows the sensitivity string exactly as the message gave it, without parsing.
     */
    public static void updateBtSensitivityIcon(tracking_service service, String sensitivity) {
        ((TextView) service.overlayView.findViewById(R.id.sensitivity_status)).setText(sensitivity);
    }

    public static void updateSoundStatusIcon(tracking_service service, String sound) {
        ((TextView) service.overlayView.findViewById(R.id.sound_status)).setText(sound);
    }

    /**
     * Points the arrow at corner N (1 top-left, 2 top-right, 3 bottom-right, 4 bottom-left) of the
     * white screen; any other N hides it.
     */
    public static void updateCalibrationArrow(tracking_service service, String corner) {
        ImageView arrow = service.overlayView.findViewById(R.id.calibration_arrow);
        int[] gravities = {Gravity.TOP | Gravity.LEFT, Gravity.TOP | Gravity.RIGHT,
                Gravity.BOTTOM | Gravity.RIGHT, Gravity.BOTTOM | Gravity.LEFT};
        // Corner 3 gives index 2, BOTTOM | RIGHT; 0 or 5 hide the arrow. A value that is not a
        // number throws NumberFormatException to the caller.
        int index = Integer.parseInt(corner) - 1;
        if (index < 0 || index >= gravities.length) {
            arrow.setVisibility(View.GONE);
            return;
        }
        // The cast requires the arrow's parent to be a FrameLayout. setLayoutParams is needed for
        // the new gravity to take effect.
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) arrow.getLayoutParams();
        params.gravity = gravities[index];
        arrow.setLayoutParams(params);
        arrow.setVisibility(View.VISIBLE);
    }
}
