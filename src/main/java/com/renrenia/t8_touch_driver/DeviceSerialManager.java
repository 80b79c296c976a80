/*
 * Talks to the settings server over blocking HTTP POSTs with URL-encoded form bodies. request
 * joins the device_settings_url string and a path, sends the body, and returns the trimmed
 * response text, or null on any non-200 status or exception. checkItei and sendSerial both go
 * through it and block. Android refuses network calls on the main thread, so callers run them on
 * their own threads. sendSerial goes back to the main looper only to show its toast. itei is
 * shared state that a caller sets before checkItei reads it.
 */
package com.renrenia.t8_touch_driver;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Client of the device-settings server whose base URL is the string device_settings_url. It sends
 * the serial settings of a device, keyed by its itei, and asks whether an itei is valid.
 */
public final class DeviceSerialManager {
    public final Context context;
    /**
     * Starts empty; processMessage's itei handler stores a new value here before its check thread
     * starts.
     */
    public String itei = "";

    public DeviceSerialManager(Context context) {
        this.context = context;
    }

    /**
     * Asks the server whether itei is valid; no answer counts as not valid.
     */
    public boolean checkItei() throws UnsupportedEncodingException {
        // The value is form-encoded, so itei A B is sent as itei=A+B.
        String answer = request("itei", "itei=" + URLEncoder.encode(itei, "UTF-8"));
        // The trimmed answer must be exactly true in lower case. The null that request returns on
        // failure compares false.
        return "true".equals(answer);
    }

    /**
     * Sends the serial settings and the itei, and shows the failure toast when the server does not
     * accept them.
     */
    public static void sendSerial(DeviceSerialManager manager, String port, String baudRate, String dataBits,
                                  String parity, String stopBits, String flowControl, String itei,
                                  Boolean autoSetting) throws UnsupportedEncodingException {
        // Every text value is form-encoded, so commas, spaces or & inside a value cannot split the
        // body. autoSetting is appended as text: true, false, or null when the Boolean is null.
        String body = "itei=" + URLEncoder.encode(itei, "UTF-8")
                + "&port=" + URLEncoder.encode(port, "UTF-8")
                + "&baud=" + URLEncoder.encode(baudRate, "UTF-8")
                + "&data=" + URLEncoder.encode(dataBits, "UTF-8")
                + "&parity=" + URLEncoder.encode(parity, "UTF-8")
                + "&stop=" + URLEncoder.encode(stopBits, "UTF-8")
                + "&flow=" + URLEncoder.encode(flowControl, "UTF-8")
                + "&auto=" + autoSetting;
        if (!"OK".equals(manager.request("serial", body))) {
            // The toast is posted to the main looper because this runs on a caller's thread, and
            // views may only be touched from the main one.
            new Handler(Looper.getMainLooper()).post(new ToastRunnable(manager, 0));
        }
    }

    /**
     * Posts the form body to path and returns the answer of a 200 response, else null.
     */
    private String request(String path, String body) {
        HttpURLConnection connection = null;
        try {
            // The path is joined to the base string with a single slash.
            connection = (HttpURLConnection) new URL(context.getString(R.string.device_settings_url) + "/" + path)
                    .openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            // Connecting and each read wait at most 5 seconds before throwing, which the catch
            // below turns into null.
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = connection.getOutputStream()) {
                // Closing the stream ends the body; getResponseCode then waits for the server's
                // reply to it.
                out.write(body.getBytes("UTF-8"));
            }
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                // Any status other than 200, including other 2xx codes, yields null without
                // reading the body.
                return null;
            }
            ByteArrayOutputStream answer = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[1024];
                int length;
                // read returns -1 at the end of the stream, which ends the loop. Each pass appends
                // only the bytes actually read.
                while ((length = in.read(buffer)) > 0) {
                    answer.write(buffer, 0, length);
                }
            }
            // Trimming drops surrounding whitespace, so an answer of OK followed by a newline
            // still equals OK.
            return answer.toString("UTF-8").trim();
        } catch (Exception e) {
            // Every failure is logged and folded into null, so callers see a network error the
            // same way as a non-200 reply.
            Log.d("serial_log", "Server Err: " + e.getMessage());
            return null;
        } finally {
            if (connection != null) {
                // Runs on every path, including the early null return for a non-200 status.
                connection.disconnect();
            }
        }
    }
}
