package com.renrenia.t8_touch_driver;

import static org.junit.Assert.assertNotNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    @Test
    public void serviceStarts() {
        tracking_service service = Robolectric.buildService(tracking_service.class).create().get();
        assertNotNull(service.controller.spotDetector);
        service.onDestroy();
    }
}
