/*
 * Plays the device's part under Robolectric, for the start command and the tests: starts the
 * launcher activity, then calls the view's renderer on its GL thread with the GL stand-in, as a
 * device's GL thread would. Run alone, it brings up a surface the size of the screen that
 * robolectric.properties sets (1280x720), draws three frames and prints what the engine
 * stand-in received and what was drawn.
 */
package com.welveria.rtcw4a;

import static java.util.concurrent.TimeUnit.SECONDS;

import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Device {

    public static GLStandIn gl;

    /** Starts the launcher activity and brings up its first surface, the size of the view. */
    public static RTCWView start() throws Exception {
        // RTCWView's state is static and lives as long as the process; each start is a new process
        RTCWView.mInit = false;
        RTCWView.touch_elements.clear();
        RTCWView.paint_elements.clear();
        ShadowRTCWJNI.calls.clear();
        gl = new GLStandIn();
        return surface(Robolectric.buildActivity(RTCWActivity.class).setup().get().view);
    }

    /** Gives the view its surface, the size of the view, as a device's GL thread does. */
    public static RTCWView surface(final RTCWView view) throws Exception {
        onGL(view, () -> {
            view.onSurfaceCreated(gl.gl, null);
            view.onSurfaceChanged(gl.gl, view.getWidth(), view.getHeight());
        });
        return view;
    }

    /** Runs r on the view's GL thread after everything queued before it, and waits for it. */
    public static void onGL(RTCWView view, final Runnable r) throws Exception {
        final Throwable[] failure = new Throwable[1];
        final CountDownLatch done = new CountDownLatch(1);
        view.queueEvent(() -> {
            try {
                r.run();
            } catch (Throwable t) {
                failure[0] = t;
            }
            done.countDown();
        });
        if (!done.await(10, SECONDS))
            throw new AssertionError("the GL thread did not run the event");
        if (failure[0] != null)
            throw new AssertionError(failure[0]);
    }

    public static void frame(final RTCWView view) throws Exception {
        onGL(view, () -> view.onDrawFrame(gl.gl));
    }

    @Test
    public void run() throws Exception {
        RTCWView view = start();
        for (int i = 0; i < 3; i++)
            frame(view);
        for (String call : ShadowRTCWJNI.calls)
            System.out.println("engine: " + call);
        System.out.println("drawn (texture@alpha): " + gl.draws);
    }
}
