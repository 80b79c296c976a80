// Stand-in for the app's host, Android, played by Robolectric: it starts the device-settings
// server stand-in, attaches the USB camera (vendor 0xEB1A, pid from the property t8.camera.pid, 316
// when unset), delivers BOOT_COMPLETED, brings up the activity and the service that the app starts,
// has the camera stand-in play the frames of the folder given, sends the messages given as
// broadcasts, runs the main looper for the seconds given and prints the app's log to stdout. The
// screen is 1280x720, landscape.
// Arguments: <frames folder> <seconds> [message ...]
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.media.AudioManager;
import android.os.Looper;

import com.renrenia.t8_touch_driver.tracking_service;

import java.time.Duration;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi", shadows = Host.HostAudioManager.class)
public class Host {

    /** Android takes key=value pairs with or without a closing ';', Robolectric's AudioManager only with one. */
    @Implements(AudioManager.class)
    public static class HostAudioManager extends ShadowAudioManager {
        @Implementation
        @Override
        protected void setParameters(String keyValuePairs) {
            super.setParameters(keyValuePairs.endsWith(";") ? keyValuePairs : keyValuePairs + ";");
        }
    }

    public static void main(String[] args) {
        // The sandbox loads this class anew, so the arguments go in as properties.
        System.setProperty("t8.camera.frames", args[0]);
        System.setProperty("host.seconds", args[1]);
        System.setProperty("host.messages", String.join("\n", Arrays.copyOfRange(args, 2, args.length)));
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        Result result = JUnitCore.runClasses(Host.class);
        result.getFailures().forEach(failure -> System.out.println(failure.getTrace()));
        // The app's timers and camera thread never end by themselves.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        new DeviceSettingsServer().start();
        Application app = RuntimeEnvironment.getApplication();
        UsbDevice camera = new UsbDevice.Builder("/dev/bus/usb/001/002", 0xEB1A,
                Integer.getInteger("t8.camera.pid", 316), 239, 2, 1, null, null, "1.0",
                new UsbConfiguration[0], null, false, false, false, false, true).build(new IUsbSerialReader.Default());
        shadowOf(app.getSystemService(UsbManager.class)).addOrUpdateUsbDevice(camera, true);
        // Robolectric delivers no broadcast to receivers of the manifest, and hands receivers
        // registered by a service the service's base context; Android does both as below.
        Intent boot = new Intent(Intent.ACTION_BOOT_COMPLETED);
        for (ResolveInfo receiver : app.getPackageManager().queryBroadcastReceivers(boot, 0)) {
            ((BroadcastReceiver) Class.forName(receiver.activityInfo.name).getConstructor().newInstance())
                    .onReceive(app, boot);
        }
        // Only the first activity that the boot receivers started is built, and it is taken all
        // the way to resumed and visible, whereas Android would start every activity requested.
        Intent activity = shadowOf(app).getNextStartedActivity();
        Robolectric.buildActivity(Class.forName(activity.getComponent().getClassName()).asSubclass(Activity.class),
                activity).setup();
        // Likewise only the first requested service is created and started, with start id 1,
        // whereas Android starts each service the app asks for.
        Intent service = shadowOf(app).getNextStartedService();
        Service started = Robolectric.buildService(
                Class.forName(service.getComponent().getClassName()).asSubclass(Service.class), service)
                .create().startCommand(0, 1).get();
        for (String message : System.getProperty("host.messages").split("\n")) {
            if (message.isEmpty()) {
                continue;
            }
            Intent intent = new Intent(tracking_service.MESSAGE_ACTION).putExtra("Message", message);
            // Each message goes straight to the receivers registered at this moment and runs at
            // once on this thread, whereas Android queues a broadcast and delivers it later on the
            // main looper.
            for (ShadowApplication.Wrapper registered : shadowOf(app).getRegisteredReceivers()) {
                if (registered.intentFilter.matchAction(intent.getAction())) {
                    registered.broadcastReceiver.onReceive(started, intent);
                }
            }
        }
        long end = System.currentTimeMillis() + 1000L * Integer.parseInt(System.getProperty("host.seconds"));
        while (System.currentTimeMillis() < end) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }
}
