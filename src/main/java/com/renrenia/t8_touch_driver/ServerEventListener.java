/*
 * Callback through which the web server reports named events with a payload.
 */
package com.renrenia.t8_touch_driver;

public interface ServerEventListener {
    void on_server_event(String id, String payload);
}
