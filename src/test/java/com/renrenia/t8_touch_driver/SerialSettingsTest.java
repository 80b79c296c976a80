/*
 * Checks that serial: and itei: messages to tracking_service reach the local DeviceSettingsServer
 * on port 8091, and that a Toast appears only when the exchange fails. Each test starts the server
 * and a created service whose itei is T8-1. send pushes a message through processMessage, joins
 * the setup threads it starts, then idles the main looper so any Toast they posted is shown.
 */
package com.renrenia.t8_touch_driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import host.DeviceSettingsServer;

import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SerialSettingsTest {
    private final DeviceSettingsServer server = new DeviceSettingsServer();
    private tracking_service service;

    @Before
    public void start() throws Exception {
        server.start();
        service = Robolectric.buildService(tracking_service.class).create().get();
        // The server files settings under the form's itei, so the lookups below must use this same
        // value.
        service.deviceSerialManager.itei = "T8-1";
    }

    @After
    public void stop() {
        service.onDestroy();
        server.stop();
    }

    /** Sends msg as the receiver does, waits for the thread it starts, then runs what it posted. */
    private void send(String msg) throws InterruptedException {
        service.processMessage(msg);
        // Every live SerialSetupThread or SerialAutoThread is joined so its network round trip
        // ends before the looper runs; idling first could miss a Toast posted later.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread instanceof SerialSetupThread || thread instanceof SerialAutoThread) {
                thread.join();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void serialMessageStoresSettingsAndFailsWithoutServer() throws Exception {
        send("serial:/dev/ttyS3,115200,8,none,1,none,true");
        Map<String, String> stored = server.settings.get("T8-1");
        assertEquals("/dev/ttyS3", stored.get("port"));
        assertEquals("115200", stored.get("baud"));
        assertEquals("true", stored.get("auto"));
        assertNull(ShadowToast.getTextOfLatestToast());

        // With the server down the next message cannot be delivered, which must surface as the
        // failure Toast.
        server.stop();
        send("serial:/dev/ttyS3,9600,8,none,1,none,false");
        assertEquals("Something Failed", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void iteiMessageIsValidOnlyWhenServerHoldsItsSettings() throws Exception {
        send("serial:/dev/ttyS3,115200,8,none,1,none,true");
        send("itei:T8-1");
        assertNull(ShadowToast.getTextOfLatestToast());

        // No settings were stored under T8-2, so the server answers false and the service must
        // Toast.
        send("itei:T8-2");
        assertEquals("No se pudo validar el ITEI", ShadowToast.getTextOfLatestToast());
    }
}
