/*
 * Receives a Surface to draw into, or null when that surface goes away.
 */
package com.renrenia.camera;

import android.view.Surface;

public interface ISurfaceCallback {
    void onSurface(Surface surface);
}
