/*
 * Checks that the renderer survives a draw before any surface callback is set. It also checks that
 * setting the callback delivers exactly one non-null Surface at once, after which drawing goes on.
 */
package com.renrenia.camera;

import static org.junit.Assert.*;

import android.opengl.GLSurfaceView;
import android.view.Surface;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RenderBeautyTest {
    @Test
    public void drawsBeforeAndAfterTheSurfaceCallbackIsSet() {
        RenderBeauty render = new RenderBeauty(new GLSurfaceView(RuntimeEnvironment.getApplication()));
        render.onSurfaceCreated(null, null);
        // no callback yet, so no SurfaceTexture: the frame is skipped
        render.onDrawFrame(null);
        List<Surface> surfaces = new ArrayList<>();
        render.setSurfaceCallback(surfaces::add);
        assertEquals(1, surfaces.size());
        assertNotNull(surfaces.get(0));
        // Only the absence of an exception is checked for this second draw.
        render.onDrawFrame(null);
    }
}
