/*
 * Robolectric tests of start-up and USB handling for the tracking service. A boot broadcast with
 * the camera attached starts MainActivity, which finishes itself, and then the service. Creating
 * the service is checked to build the foreground notification, the overlay, the camera controller,
 * the web server and the message receiver. Another test sends USB attach and detach broadcasts:
 * only the detach of the expected vendor asks the service to reconnect, after which frames flow
 * again. A last test checks which pin number the shutdown handler picks for two firmware version
 * strings.
 */
package com.renrenia.t8_touch_driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Looper;
import android.widget.TextView;

import com.renrenia.camera.CameraAPI;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
public class BootTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Builds a UsbDevice with the given vendor id and product id 316, the value the service later
     * reports as the camera pid.
     */
    private static UsbDevice device(int vendor) {
        return new UsbDevice.Builder("/dev/bus/usb/001/002", vendor, 316, 239, 2, 1, null, null, "1.0",
                new UsbConfiguration[0], null, false, false, false, false, true).build(new IUsbSerialReader.Default());
    }

    @Test
    public void bootStartsActivityThenServiceWithPipeline() throws Exception {
        // The device is added with permission granted, so the boot path sees an attached, usable
        // camera.
        shadowOf(app.getSystemService(UsbManager.class)).addOrUpdateUsbDevice(device(0xEB1A), true);
        Intent boot = new Intent(Intent.ACTION_BOOT_COMPLETED);
        // The receiver class is looked up from the manifest rather than named directly, so the
        // cast also proves that BootReceiver is registered for the boot action.
        String receiver = app.getPackageManager().queryBroadcastReceivers(boot, 0).get(0).activityInfo.name;
        ((BootReceiver) Class.forName(receiver).getConstructor().newInstance()).onReceive(app, boot);

        Intent activity = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), activity.getComponent().getClassName());
        assertTrue(Robolectric.buildActivity(MainActivity.class, activity).setup().get().isFinishing());
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(tracking_service.class.getName(), start.getComponent().getClassName());

        tracking_service service = Robolectric.buildService(tracking_service.class, start).create().get();
        // onDestroy runs in finally, so whatever the service started is torn down even when an
        // assertion fails.
        try {
            assertNotNull(shadowOf(service).getLastForegroundNotification());
            assertTrue(((ShadowWindowManagerImpl) Shadow.extract(service.windowManager)).getViews().contains(service.overlayView));
            assertEquals(316, service.controller.cameraPid);
            assertNotNull(service.controller.camera);
            assertNotNull(service.controller.spotDetector);
            assertSame(service, service.controller.calibrationListener);
            assertSame(service, service.webServer.listener);
            assertEquals(app.getString(R.string.web_password), service.webServer.password);
            // pinMap holds the firmware display string, the same field the shutdown test sets by
            // hand.
            assertEquals(Build.DISPLAY, service.messageReceiver.pinMap);
            boolean registered = false;
            // The service's receiver must be registered with one filter that covers both the
            // message action and shutdown.
            for (ShadowApplication.Wrapper wrapper : shadowOf(app).getRegisteredReceivers()) {
                registered |= wrapper.broadcastReceiver == service.messageReceiver
                        && wrapper.intentFilter.hasAction(tracking_service.MESSAGE_ACTION)
                        && wrapper.intentFilter.hasAction(Intent.ACTION_SHUTDOWN);
            }
            assertTrue(registered);
            // Idling runs the posted version-text update before the overlay is read.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("v1.0 / " + Build.DISPLAY,
                    ((TextView) service.overlayView.findViewById(R.id.version_text)).getText().toString());
        } finally {
            service.onDestroy();
        }
    }

    @Test
    public void usbCameraChangeReconnectsAndFramesFlowAgain() throws Exception {
        // One all-zero 1280 by 720 byte frame is written, and its directory is named in a system
        // property for the camera. The property is cleared in finally, so later tests do not see
        // it.
        File frames = Files.createTempDirectory("frames").toFile();
        Files.write(new File(frames, "0.raw").toPath(), new byte[1280 * 720]);
        System.setProperty("t8.camera.frames", frames.getPath());
        tracking_service service = Robolectric.buildService(tracking_service.class).create().get();
        try {
            // An attach from a different vendor must start nothing.
            Intent other = new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, device(0x1234));
            new BootReceiver().onReceive(app, other);
            assertNull(shadowOf(app).getNextStartedService());

            // A detach of the expected vendor makes the receiver ask the service to reconnect the
            // camera.
            Intent detached = new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, device(0xEB1A));
            new BootReceiver().onReceive(app, detached);
            Intent reconnect = shadowOf(app).getNextStartedService();
            assertEquals("RECONNECT_CAMERA", reconnect.getAction());

            CameraAPI old = service.controller.camera;
            service.onStartCommand(reconnect, 0, 2);
            assertNotSame(old, service.controller.camera);
            // markTouch(1, 0) starts detection; the loop then polls every 50 ms for up to 5 s.
            // Reaching touch mode 2 is taken as proof that frames from the new camera reached the
            // controller.
            service.controller.markTouch(1, 0);
            long end = System.currentTimeMillis() + 5000;
            while (service.controller.touchMode != 2 && System.currentTimeMillis() < end) {
                Thread.sleep(50);
            }
            assertEquals(2, service.controller.touchMode);
        } finally {
            service.onDestroy();
            System.clearProperty("t8.camera.frames");
        }
    }

    @Test
    public void shutdownPicksTheRouterResetPinOfTheFirmware() {
        MessageReceiver receiver = new MessageReceiver();
        // For "3.2.1" the expected pin is 40 and for "2.0" it is 139; both the shutdown and the
        // reboot broadcast lead to the choice.
        receiver.pinMap = "3.2.1";
        receiver.onReceive(app, new Intent(Intent.ACTION_SHUTDOWN));
        assertEquals(40, receiver.pinNumber);
        receiver.pinMap = "2.0";
        receiver.onReceive(app, new Intent(Intent.ACTION_REBOOT));
        assertEquals(139, receiver.pinNumber);
    }
}
