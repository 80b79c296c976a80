/*
 * Sends real HttpURLConnection requests to the HTTP server that tracking_service starts on port
 * 8080. It covers the index page, the remote-control token handshake, the VNC page, the Kolibri
 * redirect and static files. Before each test the /sdcard/web_server folder is deleted, a fresh
 * service is created, and the main looper is idled so startup posts run. get keeps the connection
 * and raw body in fields, so tests can check status codes, headers and bytes afterwards. A remote
 * token is accepted only through a click on the overlay's remote_button.
 */
package com.renrenia.t8_touch_driver;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class WebServerTest {
    tracking_service service;
    HttpURLConnection c;
    byte[] body;

    @Before
    public void start() throws Exception {
        // Deleting the folder first leaves no files from an earlier run under it.
        Process p = Runtime.getRuntime().exec(new String[]{"rm", "-rf", "/sdcard/web_server"});
        p.waitFor();
        service = Robolectric.buildService(tracking_service.class).create().get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void stop() {
        service.onDestroy();
    }

    String get(String path) throws Exception {
        c = (HttpURLConnection) new URL("http://127.0.0.1:8080" + path).openConnection();
        // Redirects are not followed, so the 301 and its Location header stay readable.
        c.setInstanceFollowRedirects(false);
        // getInputStream throws for codes of 400 and up, so those bodies are read from the error
        // stream instead.
        InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
        body = in.readAllBytes();
        return new String(body);
    }

    String text(int id) {
        return service.getString(id);
    }

    @Test
    public void indexShowsKolibriStateAndRemoteButton() throws Exception {
        String page = get("/");
        assertTrue(page.contains("class=\"disabled\" href=\"javascript:alert('" + text(R.string.kolibri_not_started)));
        assertTrue(page.contains("<a href=\"remote\"><img class=\"extra-image\" src=\"img/remote_control.png\""));
        // Once a port is set, the Kolibri entry becomes a live link to that port instead of a
        // disabled alert.
        service.webServer.kolibriPort = 8000;
        assertTrue(get("/index.html").contains("class=\"\" href=\"http://t8:8000\""));
    }

    @Test
    public void remoteIsValidatedByTheButtonOnTheDevice() throws Exception {
        assertTrue(get("/remote?abc").contains(text(R.string.press_to_control)));
        // Showing the button is posted to the main looper, so it must run before the button is
        // visible.
        shadowOf(Looper.getMainLooper()).idle();
        View button = service.overlayView.findViewById(R.id.remote_button);
        assertEquals(View.VISIBLE, button.getVisibility());
        // While abc waits for the button, a second token is refused.
        assertTrue(get("/remote?xyz").startsWith("The remote control is in use."));
        assertEquals("Validating", get("/validate?abc"));
        button.performClick();
        assertEquals("Validated", get("/validate?abc"));
        assertEquals("Danied", get("/validate?xyz"));
        assertEquals(View.GONE, button.getVisibility());
    }

    @Test
    public void unansweredValidationEndsAfter30Seconds() throws Exception {
        get("/remote?abc");
        // The service's check reads the wall clock, which Robolectric's looper clock does not move.
        service.webServer.validationStartTime -= 30000;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(29));
        assertEquals("Validating", get("/validate?abc"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("Danied", get("/validate?abc"));
        // Once the first token has expired, the remote is free for another token.
        assertTrue(get("/remote?xyz").contains(text(R.string.press_to_control)));
    }

    @Test
    public void vncPageGivesControlOnlyToTheValidatedToken() throws Exception {
        get("/remote?abc");
        shadowOf(Looper.getMainLooper()).idle();
        service.overlayView.findViewById(R.id.remote_button).performClick();
        String page = get("/vnc/index.html?abc");
        assertTrue(page.contains("<p>Control</p>"));
        assertTrue(page.contains("var viewOnly = false;"));
        assertTrue(page.contains("\"" + text(R.string.web_password) + "\""));
        page = get("/vnc/index.html?xyz");
        assertTrue(page.contains("<p>View Only</p>"));
        assertTrue(page.contains("var viewOnly = true;"));
        assertTrue(page.contains("rgb(0, 0, 200)"));
    }

    @Test
    public void kolibriApiIsRedirectedToItsPort() throws Exception {
        service.webServer.kolibriPort = 8000;
        get("/api/kolibri/x");
        assertEquals(301, c.getResponseCode());
        // The path after /api/kolibri is appended to the host and the stored port.
        assertEquals("http://t8:8000/x", c.getHeaderField("Location"));
    }

    @Test
    public void filesAreServedWithTheirMimeTypeOnlyInsideTheRoot() throws Exception {
        get("/img/remote_control.png");
        assertEquals("image/png", c.getContentType());
        // The relative path resolves against the directory the tests run from, so the served bytes
        // must equal the packaged asset.
        assertArrayEquals(Files.readAllBytes(new File("src/main/assets/web_server/img/remote_control.png").toPath()),
                body);
        assertTrue(get("/vnc/no_permitted.html").contains(text(R.string.no_access)));
        assertTrue(get("/vnc/not_ready.html").contains("href=\"" + text(R.string.help_link) + "\""));
        get("/missing.html");
        assertEquals(404, c.getResponseCode());
        get("/../../etc/passwd");
        assertEquals(404, c.getResponseCode());
    }
}
