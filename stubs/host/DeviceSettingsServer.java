// Stands in for the device-settings server that DeviceSerialManager talks to (base URL: the string
// device_settings_url). POST /serial stores the form's settings under its itei and answers "OK";
// POST /itei answers "true" when it holds settings for the form's itei, else "false".
package host;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import fi.iki.elonen.NanoHTTPD;

public class DeviceSettingsServer extends NanoHTTPD {
    public final Map<String, Map<String, String>> settings = new ConcurrentHashMap<>();

    public DeviceSettingsServer() {
        super("127.0.0.1", 8091);
    }

    @Override
    public Response serve(IHTTPSession session) {
        try {
            session.parseBody(new HashMap<>());
        } catch (Exception e) {
            return newFixedLengthResponse(Response.Status.BAD_REQUEST, MIME_PLAINTEXT, String.valueOf(e));
        }
        Map<String, String> form = session.getParms();
        String itei = form.get("itei");
        if ("/serial".equals(session.getUri()) && itei != null) {
            settings.put(itei, new HashMap<>(form));
            return newFixedLengthResponse("OK");
        }
        if ("/itei".equals(session.getUri())) {
            return newFixedLengthResponse(String.valueOf(itei != null && settings.containsKey(itei)));
        }
        return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "");
    }

    public static void main(String[] args) throws Exception {
        new DeviceSettingsServer().start(SOCKET_READ_TIMEOUT, false);
    }
}
