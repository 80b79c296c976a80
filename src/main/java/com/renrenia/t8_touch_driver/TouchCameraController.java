/*
 * Drives a camera-based touch surface. The constructor gets root access to the video devices, sets
 * up the GPIO pin and the PWM lights, opens the camera through CameraAPI, builds the spot detector
 * and calibration processor, and schedules periodic FanControlTask timers. Frames are delivered to
 * frameCallback, and the SpotDetector built in startCamera shares this object's TouchInjector and
 * reports back to it. connectCamera must run before startCamera, because startCamera only acts
 * once connectCamera has stored a camera and sized frameWidth and frameHeight. The sensitivity
 * level, IR filter state and main light color are shared fields that setIrFilter,
 * setCameraExposure, autoAdjustSensitivity and applyColorSettings read and change.
 */
package com.renrenia.t8_touch_driver;

import android.app.Instrumentation;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Surface;
import android.widget.ImageView;
import android.widget.Toast;

import app.calibration.ui.FrameCallback;
import app.calibration.ui.TouchListener;

import com.renrenia.camera.CameraAPI;
import com.renrenia.camera.ISurfaceCallback;

import tasks.ToastRunnable;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Timer;

import org.opencv.android.OpenCVLoader;
import org.opencv.aruco.DetectorParameters;
import org.opencv.aruco.Dictionary;
import org.opencv.calib3d.Calib3d;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Point;
import org.opencv.core.Rect;
import org.opencv.core.Scalar;
import org.opencv.core.Size;

public final class TouchCameraController implements ISurfaceCallback {
    /**
     * PWM chip index of the auxiliary light; the constructor always sets it to 2.
     */
    public final int auxPin;
    public CalibrationListener calibrationListener;
    /**
     * When true, autoAdjustSensitivity leaves autoSensitivity as it is at level 1.
     */
    public boolean autoSensitivityLocked = false;
    public Boolean autoSensitivity;
    public int cameraPid;
    /**
     * PWM chip indices and GPIO line come from the firmware's major version: 4, 1, 5 and 139 for
     * major version 3, and 1, 5, 0 and 29 for anything else.
     */
    public final int pwmPinA;
    public final int pwmPinB;
    public final int pwmPinC;
    public final int gpioPin;
    public final CalibrationProcessor spotState;
    public TouchSample touchState;
    public long lastTouchTime;
    /**
     * pending, touchMode, stateDelay and lastTouchTime are set together by markTouch. The
     * constructor calls markTouch(1, 0), so a pending mode-1 state exists from startup.
     */
    public boolean pending = false;
    public int stateDelay = 0;
    public final ImageView touchView;
    public final Context context;
    /**
     * Starts true in the constructor. While it is true, applyColorSettings ignores color changes,
     * so setMainColor only records the values.
     */
    public boolean initializing;
    /**
     * Main light color, green by default; applyColorSettings copies it into the main PWM
     * controller.
     */
    public int mainColorR = 0;
    public int mainColorG = 255;
    public int mainColorB = 0;
    public CameraAPI camera;
    public double detectionStartTime = 0.0d;
    public SpotDetector spotDetector;
    /**
     * Exposure level as read by setCameraExposure, where 0 means auto exposure. setIrFilter
     * applies it when the filter is enabled, and autoAdjustSensitivity reads it.
     */
    public int sensitivityLevel = 0;
    /**
     * Counts calls to autoAdjustSensitivity since the last adjustment. An adjustment only happens
     * on the second call or later, and it resets the count to 0.
     */
    public long notificationCount = 0;
    public Mat overlayMat;
    public final TouchInjector automation;
    /**
     * Default frame size, replaced in connectCamera by the largest resolution the camera supports.
     */
    public int frameWidth = 1280;
    public int frameHeight = 720;
    public long lastFrameTime;
    public Boolean pendingNotification = Boolean.FALSE;
    public final Size screenSize;
    public long lastEventTime = 0;
    public int touchMode;
    /**
     * Output pin written with "0" when the IR filter is enabled and "1" when it is disabled.
     */
    public final GpioPin gpio;
    /**
     * Buffers allocated in connectCamera at the chosen frame size: colorMat has two 8-bit channels
     * per pixel, grayMat has one.
     */
    public Mat colorMat;
    public Bitmap frameBitmap;
    public Mat grayMat;
    /**
     * Three-channel light on pins A, B and C, which a timer task receives every 50 ms from
     * construction on.
     */
    public final FanController mainPwmLight;
    public final FanController auxPwmLight;
    public ArrayList listeners = new ArrayList();
    public final String logTag = "tomi_touch_core";
    /**
     * Created during field initialization, before the constructor body runs, so startCamera can
     * hand it to the camera.
     */
    public final FrameCallback frameCallback = new FrameCallback(this);

    /**
     * Runs the whole start-up in a fixed order. If the camera can't be opened, camera and
     * spotDetector stay null while the lights, GPIO and calibration processor are still set up.
     */
    public TouchCameraController(ImageView imageView, Size size, Context context, int cameraId, String firmwareVersion) {
        this.context = context;
        this.touchView = imageView;
        this.cameraPid = cameraId;
        imageView.setOnTouchListener(new TouchListener(1, this));
        this.screenSize = size;
        // Runs before the camera is opened. This way the /dev/video* ownership and mode change is
        // in place, and a reboot for duplicate cameras happens before anything else is configured.
        checkCameraConflicts();
        // OpenCV native code must be loaded before any Mat is created, including the ones built
        // further down.
        OpenCVLoader.initDebug();
        TouchInjector injector = new TouchInjector();
        injector.activePointerIds = new ArrayList<>();
        injector.instrumentation = new Instrumentation();
        injector.instrumentation.getUiAutomation();
        this.automation = injector;
        // Takes the text before the first dot as the major version, so "3.1.0" gives "3". A
        // version with no dot, or one that starts with a dot, gives "X" and therefore the non-3
        // pin layout.
        String majorVersion = firmwareVersion.indexOf('.') > 0 ? firmwareVersion.substring(0, firmwareVersion.indexOf('.')) : "X";
        if (majorVersion.equals("3")) {
            this.pwmPinA = 4;
            this.pwmPinB = 1;
            this.pwmPinC = 5;
            this.gpioPin = 139;
        } else {
            this.pwmPinA = 1;
            this.pwmPinB = 5;
            this.pwmPinC = 0;
            this.gpioPin = 29;
        }
        this.auxPin = 2;
        this.gpio = new GpioPin(this.gpioPin, "out");
        int i = this.pwmPinA;
        int i2 = this.pwmPinB;
        int i3 = this.pwmPinC;
        FanController controller1 = new FanController();
        Timer timerPwm1 = new Timer();
        controller1.logTag = "PWM_light";
        controller1.maxDuty = 10000;
        controller1.mode = "";
        controller1.pinA = i;
        controller1.pinB = i2;
        controller1.pinC = i3;
        // All three PWM chips are exported before the timer task starts running against this
        // controller.
        controller1.exportPwmChip(i);
        controller1.exportPwmChip(i2);
        controller1.exportPwmChip(i3);
        // FanControlTask with id 0 runs on the timer's own thread, starting at once and repeating
        // every 50 ms.
        timerPwm1.schedule(new FanControlTask(0, controller1), 0L, 50L);
        this.mainPwmLight = controller1;
        int auxPinValue = this.auxPin;
        FanController controller2 = new FanController();
        controller2.logTag = "PWM_light";
        controller2.maxDuty = 10000;
        controller2.mode = "";
        controller2.pwmChip = auxPinValue;
        controller2.exportPwmChip(auxPinValue);
        this.auxPwmLight = controller2;
        this.auxPwmLight.setFanSpeed(20);
        // connectCamera has to come first. It stores camera only when the frame size is accepted,
        // and startCamera does nothing while camera is null.
        connectCamera();
        startCamera();
        int pid = this.cameraPid;
        // The calibration processor is built by filling each field directly; heading receives the
        // camera PID and frameSize receives the screen size.
        CalibrationProcessor processor = new CalibrationProcessor();
        processor.direction = "";
        processor.countdownStarted = false;
        processor.transformReady = false;
        processor.startTime = 0L;
        processor.lastFirstCorner = new Point();
        processor.lastThirdCorner = new Point();
        processor.cornerFilled = new Boolean[4];
        processor.cornerArea = new Integer[4];
        processor.primaryText = "";
        processor.secondaryText = "";
        processor.markersDetected = false;
        processor.firstFactor = 0.0F;
        processor.secondFactor = 0.0F;
        processor.primaryColor = new Scalar(40.0, 68.0, 0.0);
        processor.secondaryColor = new Scalar(72.0, 252.0, 255.0);
        processor.homography = new Mat();
        processor.TAG = "calibration";
        processor.flag = false;
        processor.pendingSend = false;
        processor.heading = pid;
        processor.inset = 105;
        processor.dictionary = Dictionary.get(0);
        processor.detectorParams = DetectorParameters.create();
        processor.frameSize = size;
        this.spotState = processor;
        this.spotState.countdownSeconds = 5;
        this.autoSensitivity = Boolean.FALSE;
        this.initializing = true;
        // Marks a pending touch state of mode 1 with no delay, stamped with the current time.
        markTouch(1, 0);
        // A second timer runs FanControlTask with id 1 on this controller at once and then every
        // 30 seconds.
        new Timer().schedule(new FanControlTask(1, this), 0L, 30000L);
        Log.d("tomi_touch_core", "Limpiando caché");
        // clears the package installer and Play Store data through a root shell
        Process process = null;
        DataOutputStream dataOutputStream = null;
        try {
            // The commands go to the root shell's standard input; only its error stream is read
            // and logged.
            process = Runtime.getRuntime().exec("su 0");
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getErrorStream()));
            StringBuilder stringBuilder = new StringBuilder();
            dataOutputStream = new DataOutputStream(process.getOutputStream());
            dataOutputStream.writeBytes("pm clear com.android.packageinstaller\n");
            dataOutputStream.writeBytes("pm clear com.android.vending\n");
            dataOutputStream.writeBytes("exit 0\n");
            dataOutputStream.flush();
            // Waiting for the shell to exit first means its error output is read only after every
            // command has finished.
            process.waitFor();
            while (true) {
                String readLine = reader.readLine();
                if (readLine != null) {
                    stringBuilder.append(readLine);
                    stringBuilder.append("\n");
                } else {
                    Log.d("tomi_touch_core", "Limpieza de caché aplicada: " + stringBuilder.toString());
                    try {
                        dataOutputStream.close();
                        process.destroy();
                        return;
                    } catch (Exception e) {
                        e.printStackTrace();
                        return;
                    }
                }
            }
        } catch (Exception e2) {
            e2.printStackTrace();
            Log.d("tomi_touch_core", "activatePin Err:" + e2.getMessage());
        } catch (Throwable th) {
            try {
                if (dataOutputStream != null) {
                    dataOutputStream.close();
                }
                if (process != null) {
                    process.destroy();
                }
            } catch (Exception e3) {
                e3.printStackTrace();
            }
            throw th;
        }
        // Reached only after an Exception. If closing the stream fails, the method returns without
        // destroying the process.
        if (dataOutputStream != null) {
            try {
                dataOutputStream.close();
            } catch (Exception e4) {
                e4.printStackTrace();
                return;
            }
        }
        try {
            if (process != null) {
                process.destroy();
            }
        } catch (Exception e5) {
            e5.printStackTrace();
        }
    }

    /**
     * Switches the IR filter through the GPIO pin and sets exposure to match. Enabling writes "0"
     * and reapplies sensitivityLevel; disabling writes "1" and switches to auto exposure.
     */
    public final void setIrFilter(boolean z) {
        String str = this.logTag;
        StringBuilder stringBuilder = new StringBuilder("IRfilter: ");
        stringBuilder.append(z);
        stringBuilder.append(" PID: ");
        stringBuilder.append(this.cameraPid);
        Log.d(str, stringBuilder.toString());
        GpioPin gpio = this.gpio;
        if (z) {
            // For PID 316, backlight compensation is turned off then on here, and on then off in
            // the disable branch. This leaves it on while the filter is enabled and off while it
            // is disabled.
            if (this.cameraPid == 316 && this.camera != null) {
                this.camera.setBacklightCompensation(false);
                this.camera.setBacklightCompensation(true);
            }
            gpio.setValue("0");
            if (this.camera != null) {
                Log.d(this.logTag, "setCameraExposure:" + this.sensitivityLevel);
                setCameraExposure(this.sensitivityLevel);
                return;
            }
            Log.d(this.logTag, "V4L2 se puso null");
            return;
        }
        if (this.cameraPid == 316 && this.camera != null) {
            this.camera.setBacklightCompensation(true);
            this.camera.setBacklightCompensation(false);
        }
        gpio.setValue("1");
        if (this.camera != null) {
            setCameraExposure(0);
        } else {
            Log.d(this.logTag, "V4L2 se puso null");
        }
    }

    /**
     * Opens the camera once, selects its largest frame size and allocates matching buffers. camera
     * is assigned only when setFrameSize succeeds, so a later call tries again while it is still
     * null.
     */
    public final void connectCamera() {
        String str = this.logTag;
        StringBuilder stringBuilder;
        try {
            if (this.camera == null) {
                CameraAPI cameraAPI = new CameraAPI();
                // Return code 18 is logged as a connection error, but the method still queries
                // frame sizes. Any code other than 0 skips setFrameSize, which leaves camera null.
                int create = cameraAPI.create(this.cameraPid, 60186);
                if (create == 18) {
                    stringBuilder = new StringBuilder("Error connecting camera 60186-");
                    stringBuilder.append(this.cameraPid);
                    Log.d(str, stringBuilder.toString());
                } else {
                    stringBuilder = new StringBuilder("Connected Camara 60186- PID:");
                    stringBuilder.append(this.cameraPid);
                    stringBuilder.append(" ret:");
                    stringBuilder.append(create);
                    Log.d(str, stringBuilder.toString());
                }
                int[][] supportFrameSize = cameraAPI.getSupportFrameSize();
                if (supportFrameSize == null || supportFrameSize.length == 0) {
                    Log.d("Camera", "Get support preview size failed.");
                    return;
                }
                // Sets frameWidth and frameHeight, which size the buffers allocated just below.
                selectLargestResolution(supportFrameSize);
                stringBuilder = new StringBuilder("Selected Res: ");
                stringBuilder.append(this.frameWidth);
                stringBuilder.append("x");
                stringBuilder.append(this.frameHeight);
                Log.d(str, stringBuilder.toString());
                this.colorMat = new Mat(this.frameHeight, this.frameWidth, CvType.CV_8UC2);
                this.grayMat = new Mat(this.frameHeight, this.frameWidth, CvType.CV_8UC1);
                this.frameBitmap = Bitmap.createBitmap(this.frameWidth, this.frameHeight, Bitmap.Config.ARGB_8888);
                boolean frameSizeSet = false;
                if (create == 0) {
                    int format = 0;
                    // PID 788 uses frame format 1; every other camera uses format 0.
                    if (this.cameraPid == 788) {
                        format = 1;
                    }
                    frameSizeSet = cameraAPI.setFrameSize(this.frameWidth, this.frameHeight, format);
                }
                stringBuilder = new StringBuilder("ret:");
                stringBuilder.append(frameSizeSet);
                Log.d(str, stringBuilder.toString());
                if (frameSizeSet) {
                    this.camera = cameraAPI;
                }
                return;
            }
            Log.d(str, "Camera had benn created");
        } catch (Exception e) {
            stringBuilder = new StringBuilder("err");
            stringBuilder.append(e.getMessage());
            Log.d(str, stringBuilder.toString());
        }
    }

    /**
     * Starts the launcher activity of a fixed package, and does nothing when the package manager
     * has no launch intent for it.
     */
    public final void launchClassesApp() {
        Context context = this.context;
        Intent launchIntentForPackage = context.getPackageManager().getLaunchIntentForPackage("digital.tomi8.classes");
        if (launchIntentForPackage != null) {
            context.startActivity(launchIntentForPackage);
        }
    }

    /**
     * On the second or later call since the last adjustment, level 1 clears autoSensitivity
     * (unless locked), and levels 2 and above notify the listener and drop exposure to level 1.
     * Example: at level 2 with notificationCount 0, the first call only raises the count to 1, and
     * the second call sees 2, resets it to 0 and sets exposure level 1. At level 0 the count keeps
     * growing and nothing is adjusted.
     */
    public final void autoAdjustSensitivity(String spotSize) {
        String str;
        long j = this.notificationCount + 1;
        this.notificationCount = j;
        String str2 = "";
        Context context = this.context;
        int i = this.sensitivityLevel;
        if (i == 1 && j > 1) {
            this.notificationCount = 0;
            StringBuilder stringBuilder = new StringBuilder(" ");
            if (!this.autoSensitivityLocked) {
                this.autoSensitivity = Boolean.FALSE;
            }
            stringBuilder.append(context.getString(2131820763));
            str = stringBuilder.toString();
        } else if (i < 2 || j <= 1) {
            str = str2;
        } else {
            this.notificationCount = 0;
            this.calibrationListener.on_calibration_state("notification_set", "sensitivity_low");
            setCameraExposure(1);
            StringBuilder stringBuilder2 = new StringBuilder(" ");
            stringBuilder2.append(context.getString(2131820627));
            str = stringBuilder2.toString();
        }
        // A toast is shown only when an adjustment happened. Only MANY_SPOTS and BIG_SPOT add a
        // prefix to the text, and any other reason leaves str2 as the empty string.
        if (!str.isEmpty()) {
            if (spotSize.equals("MANY_SPOTS")) {
                str2 = context.getString(2131820545) + str;
            } else if (spotSize.equals("BIG_SPOT")) {
                str2 = context.getString(2131820544) + str;
            }
            StringBuilder stringBuilder3 = new StringBuilder("Auto Sensitivity Adjust");
            stringBuilder3.append(str2);
            Log.d(this.logTag, stringBuilder3.toString());
            // Posting through a main-looper Handler makes the toast show on the UI thread,
            // whichever thread calls this method.
            new Handler(Looper.getMainLooper()).post(new ToastRunnable(11, Toast.makeText(context, str2, 1)));
        }
    }

    /**
     * Uses a root shell twice. The first counts cameras by facing in the media camera service dump
     * and reboots if two cameras share a facing. The second gives this app's uid ownership of
     * /dev/video* with mode 660.
     */
    public final void checkCameraConflicts() {
        String str = this.logTag;
        String str2 = "cameraConflicts";
        Log.d(str2, "Checking Conflicts");
        Process process = null;
        DataOutputStream dataOutputStream = null;
        boolean hasFrontCamera = false;
        boolean hasBackCamera = false;
        boolean conflictDetected = false;
        try {
            process = Runtime.getRuntime().exec("su 0");
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            dataOutputStream = new DataOutputStream(process.getOutputStream());
            // grep keeps only lines containing "Facing"; each line is then classed as front or
            // back by a case-insensitive substring check.
            dataOutputStream.writeBytes("dumpsys media.camera | grep -E \"Facing\"\n");
            dataOutputStream.writeBytes("exit 0\n");
            dataOutputStream.flush();
            process.waitFor();
            while (true) {
                String readLine = reader.readLine();
                if (readLine == null) {
                    break;
                }
                StringBuilder stringBuilder = new StringBuilder("Conflicting checking Line: ");
                stringBuilder.append(readLine);
                Log.d(str2, stringBuilder.toString());
                // a second camera facing the same way counts as a conflict
                if (readLine.toLowerCase().contains("front")) {
                    Log.d(str2, "FRONT Camera detected");
                    if (!hasFrontCamera) {
                        hasFrontCamera = true;
                    } else {
                        conflictDetected = true;
                    }
                } else if (readLine.toLowerCase().contains("back")) {
                    Log.d(str2, "BACK Camera detected");
                    if (!hasBackCamera) {
                        hasBackCamera = true;
                    } else {
                        conflictDetected = true;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.d(str2, "activatePin Err:" + e.getMessage());
        } finally {
            try {
                if (dataOutputStream != null) {
                    dataOutputStream.close();
                }
                if (process != null) {
                    process.destroy();
                }
            } catch (Exception e2) {
                e2.printStackTrace();
            }
            // This is decided in finally, so a reboot still happens when reading failed after a
            // duplicate had already been seen.
            if (conflictDetected) {
                Log.d(str2, "Camera conflict detected");
                SystemUtils.reboot();
            } else {
                Log.d(str2, "No camera conflict detected");
            }
        }
        // makes the video devices accessible to the camera library
        process = null;
        DataOutputStream permissionStream = null;
        try {
            process = Runtime.getRuntime().exec(new String[]{"su", "0"});
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getErrorStream()));
            StringBuilder stringBuilder = new StringBuilder();
            permissionStream = new DataOutputStream(process.getOutputStream());
            permissionStream.writeBytes("chown " + android.os.Process.myUid() + " /dev/video*\n");
            permissionStream.writeBytes("chmod 660 /dev/video*\n");
            permissionStream.writeBytes("exit\n");
            permissionStream.flush();
            // This shell is not waited for; reading the error stream to its end blocks until the
            // shell closes it on exit.
            while (true) {
                String readLine = reader.readLine();
                if (readLine == null) {
                    break;
                }
                stringBuilder.append(readLine);
                stringBuilder.append("\n");
            }
            Log.d(str, "Permission Camera requested>> " + stringBuilder);
        } catch (Exception e3) {
            StringBuilder stringBuilder2 = new StringBuilder("Error Requesting Camera Permission ");
            stringBuilder2.append(e3.getMessage());
            Log.d(str, stringBuilder2.toString());
        } finally {
            try {
                if (permissionStream != null) {
                    permissionStream.close();
                }
                if (process != null) {
                    process.destroy();
                }
            } catch (Exception e4) {
                Log.d(str, "Error Closing Camera Permission " + e4.getMessage());
            }
        }
    }

    /**
     * Level 0 selects auto exposure. Manual levels map to values that depend on the camera: for
     * PID 788, levels 1, 2 and 3 give 10, 900 and 4500, and otherwise 60, 250 and 500. Any other
     * nonzero level uses the level-1 value, so level 3 on PID 316 gives 500. camera must be
     * non-null.
     */
    public final void setCameraExposure(int level) {
        StringBuilder stringBuilder = new StringBuilder("setCameraExposure Level: ");
        stringBuilder.append(level);
        Log.d(this.logTag, stringBuilder.toString());
        boolean isPid788 = this.cameraPid == 788;
        int defaultExp = isPid788 ? 10 : 60;
        int lowExp = isPid788 ? 900 : 250;
        int highExp = isPid788 ? 4500 : 500;
        if (level == 0) {
            Log.d(this.logTag, "setCameraExposure: Auto");
            this.camera.setAutoExposure(true);
            return;
        }
        if (level == 2) {
            defaultExp = lowExp;
        } else if (level == 3) {
            defaultExp = highExp;
        }
        Log.d(this.logTag, "setCameraExposure: " + defaultExp);
        this.camera.setAutoExposure(false);
        this.camera.setExposureLevel(defaultExp);
    }

    /**
     * Keeps the entry with the largest width times height. Because the comparison is strict, a tie
     * keeps the earlier entry, so from 640x480, 1920x1080 and 1280x720 it picks 1920x1080. If
     * every area is 0 or less, frameWidth and frameHeight keep their previous values.
     */
    public final void selectLargestResolution(int[][] supportFrameSize) {
        int index = 0;
        int largestResolution = 0;
        while (index < supportFrameSize.length) {
            StringBuilder stringBuilder = new StringBuilder("supportFrameSize[");
            stringBuilder.append(index);
            stringBuilder.append("] = ");
            stringBuilder.append(supportFrameSize[index][0]);
            stringBuilder.append("x");
            stringBuilder.append(supportFrameSize[index][1]);
            Log.d(this.logTag, stringBuilder.toString());
            int[] iArr = supportFrameSize[index];
            if (iArr[0] * iArr[1] > largestResolution) {
                this.frameWidth = iArr[0];
                this.frameHeight = iArr[1];
                largestResolution = this.frameWidth * iArr[1];
            }
            index++;
        }
    }

    public final void markTouch(int touchMode, int stateDelay) {
        this.pending = true;
        this.touchMode = touchMode;
        this.stateDelay = stateDelay;
        this.lastTouchTime = System.currentTimeMillis();
    }

    /**
     * Stores the color and passes it to the main light. During initialization the values are kept
     * but not applied.
     */
    public final void setMainColor(int r, int g, int b) {
        this.mainColorR = r;
        this.mainColorG = g;
        this.mainColorB = b;
        StringBuilder stringBuilder = new StringBuilder("set_main_color_value: ");
        stringBuilder.append(this.mainColorR);
        stringBuilder.append(",");
        stringBuilder.append(this.mainColorG);
        stringBuilder.append(",");
        stringBuilder.append(this.mainColorB);
        Log.d(this.logTag, stringBuilder.toString());
        applyColorSettings();
    }

    public final void applyColorSettings() {
        if (!this.initializing) {
            int r = this.mainColorR;
            int g = this.mainColorG;
            int b = this.mainColorB;
            FanController controller = this.mainPwmLight;
            // The old R, G and B move into pulseMin, pulseMax and pulseIndex as the starting
            // point, and the new color becomes the target. The step count is reset to 0 over a
            // 10-step duration, and mode is set to "softset".
            controller.pulseMin = controller.pulseRate;
            controller.pulseMax = controller.pulseDepth;
            controller.pulseIndex = controller.pulseSpeed;
            controller.pulseRate = r;
            controller.pulseDepth = g;
            controller.pulseSpeed = b;
            controller.elapsedSteps = 0;
            controller.pulseDuration = 10;
            controller.mode = "softset";
        }
    }

    /**
     * Starts frame delivery and builds the SpotDetector only when connectCamera has stored a
     * camera. Otherwise it only logs, and spotDetector stays null.
     */
    public final void startCamera() {
        String str;
        StringBuilder stringBuilder = new StringBuilder("Camera status ");
        stringBuilder.append(this.camera);
        Log.d(this.logTag, stringBuilder.toString());
        CameraAPI cameraAPI = this.camera;
        if (cameraAPI != null) {
            cameraAPI.setFrameCallback(this.frameCallback);
            this.camera.start();
            Size size = new Size((double) this.frameWidth, (double) this.frameHeight);
            Scalar scalar = new Scalar(255.0, 255.0, 255.0);
            // White four-channel overlay with the same size as the camera frames.
            this.overlayMat = new Mat(size, CvType.CV_8UC4, scalar);
            str = this.logTag;
            stringBuilder = new StringBuilder("Camera Type ");
            stringBuilder.append(this.cameraPid);
            Log.d(str, stringBuilder.toString());
            int i = this.frameWidth;
            int i2 = this.frameHeight;
            int pid = this.cameraPid;
            Integer valueOf = Integer.valueOf(pid);
            SpotDetector detector = new SpotDetector();
            detector.ignoredSpots = new ArrayList<>();
            detector.logTag = "spot_detector";
            // roi stays an empty rectangle unless the PID 788 branch fills it through
            // getOptimalNewCameraMatrix. For other cameras, scratchMat2 and edgeMat are therefore
            // created with zero size.
            Rect roi = new Rect();
            detector.frameSize = this.screenSize;
            detector.cameraId = valueOf;
            Log.d("spot_detector", "CameraID:" + valueOf);
            if (pid == 788) {
                // lens intrinsics and distortion coefficients used to undistort this camera's frames
                detector.cameraMatrix = new Mat(3, 3, CvType.CV_64FC1);
                detector.cameraMatrix.put(0, 0, new double[]{1043.281027682792, 0.0, 404.47486481367173});
                detector.cameraMatrix.put(1, 0, new double[]{0.0, 1042.0680357327478, 208.69790641947014});
                detector.cameraMatrix.put(2, 0, new double[]{0.0, 0.0, 1.0});
                detector.distCoeffs = new Mat(1, 5, CvType.CV_64FC1);
                detector.distCoeffs.put(0, 0,
                        new double[]{-0.36091447823918493, 0.2862264529539726, 0.010087362189740868,
                        -0.0032899729095084234, -0.6853080531315975});
                detector.rectification = new Mat(3, 3, CvType.CV_64FC1);
                double d = (double) i;
                double d2 = (double) i2;
                // With alpha 1.0 the new camera matrix keeps all source pixels, and roi receives
                // the region of valid pixels after undistortion.
                detector.rectification = Calib3d.getOptimalNewCameraMatrix(detector.cameraMatrix, detector.distCoeffs, new Size(d, d2), 1.0, new Size(d, d2), roi);
            }
            detector.scratchMat = new Mat(i, i2, CvType.CV_8UC2);
            detector.scratchMat2 = new Mat(roi.width, roi.height, CvType.CV_8UC2);
            detector.edgeMat = new Mat(roi.width, roi.height, CvType.CV_8UC1);
            SpotTracker tracker = new SpotTracker();
            tracker.lastIndex = 0;
            detector.tracker = tracker;
            detector.drawMat = new Mat(i, i2, CvType.CV_8UC4);
            this.spotDetector = detector;
            // The detector injects touches through the same TouchInjector this controller created
            // and reports results back to this controller.
            detector.injector = this.automation;
            detector.reporter = this;
        }
    }

    /**
     * Surface events are ignored here; frame input arrives only through frameCallback.
     */
    @Override
    public final void onSurface(Surface surface) {
    }

}
