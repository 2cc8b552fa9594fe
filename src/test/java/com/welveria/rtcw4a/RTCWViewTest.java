/*
 * Drives RTCWView under Robolectric through Device, which starts the activity and runs renderer
 * calls on the view's GL thread. It checks what reaches the engine through ShadowRTCWJNI's
 * recorded calls, and what GLStandIn records as drawn. Each test first calls start(), which resets
 * the view's static state and brings up a fresh surface. After that, sent() drains the GL queue
 * and clears the record, so each assertion sees only the calls made since the previous sent().
 * Touches are built MotionEvents dispatched through the activity, with each pointer id equal to
 * its index.
 */
package com.welveria.rtcw4a;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.preference.PreferenceManager;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import javax.microedition.khronos.opengles.GL10;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * At 1280x720 and density 1 the controls' centres are: joystick (112, 608) r 75, fire (1187, 627),
 * jump (1243, 533), crouch (1243, 683), weapon slider (1162, 46) 124 wide, alt-fire (1193, 93),
 * activate (1093, 683), kick (1019, 683), save slider (62, 62) 125 high.
 */
@RunWith(RobolectricTestRunner.class)
public class RTCWViewTest {

    RTCWView view;
    Activity activity;

    /**
     * Must run before any other helper, since view and activity stay null until it does;
     * Device.start also clears the static control lists and the calls left by an earlier test.
     */
    void start() throws Exception {
        view = Device.start();
        activity = (Activity) view.getContext();
    }

    /** What the engine received since the last look, once the GL thread has run all it was given. */
    List<String> sent() throws Exception {
        // The empty task runs after everything queued on the GL thread before it, so those calls
        // are recorded by the time this returns.
        Device.onGL(view, () -> { });
        // Copies before clearing, so the returned list does not change when later calls are
        // recorded.
        List<String> calls = new ArrayList<String>(ShadowRTCWJNI.calls);
        ShadowRTCWJNI.calls.clear();
        return calls;
    }

    /** A touch event with pointer i at (xy[2i], xy[2i+1]). */
    void touchFrom(int source, int action, float... xy) {
        // The integer division drops a trailing odd value, so five values give two pointers.
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[xy.length / 2];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[xy.length / 2];
        for (int i = 0; i < props.length; i++) {
            props[i] = new MotionEvent.PointerProperties();
            // Because id equals index, Finger's findPointerIndex(1) finds the second coordinate
            // pair.
            props[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        // Down time and event time are 0, and meta, button, device and flags are 0, with precision
        // 1; only action, pointers and source vary. For POINTER_DOWN or POINTER_UP, the caller ORs
        // the acting index into action.
        activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, props.length, props, coords, 0, 0, 1, 1, 0, 0, source, 0));
    }

    void touch(int action, float... xy) {
        touchFrom(InputDevice.SOURCE_TOUCHSCREEN, action, xy);
    }

    /** One finger down at (x, y), moved to (x + dx, y + dy) and lifted there. */
    List<String> swipe(float x, float y, float dx, float dy) throws Exception {
        // Move and up land on the same point, so a zero offset is a tap, and a non-zero offset is
        // what a Slider measures from its down position.
        touch(MotionEvent.ACTION_DOWN, x, y);
        touch(MotionEvent.ACTION_MOVE, x + dx, y + dy);
        touch(MotionEvent.ACTION_UP, x + dx, y + dy);
        return sent();
    }

    /**
     * The expected pair for a tap or a slider release: the key down, then the key up, with the
     * state written as 1 or 0.
     */
    List<String> press(int key) {
        return Arrays.asList("key 1 " + key, "key 0 " + key);
    }

    @Test
    public void startInitialisesTheEngineAndLaysOutTheControls() throws Exception {
        start();
        List<String> calls = sent();
        assertEquals(1, calls.size());
        assertTrue(calls.get(0), calls.get(0).matches("init /.*/lib/libwolfsp\\.so 1280x720 /sdcard/rtcw4a /sdcard/rtcw4a/wolfsp\\.arm"));
        // The class comment lists nine controls, so the tenth touch target is one that paints
        // nothing.
        assertEquals(10, RTCWView.touch_elements.size());
        assertEquals(9, RTCWView.paint_elements.size());
    }

    @Test
    public void frameDrawsTheControlsAndRestoresTheEngineState() throws Exception {
        start();
        GLStandIn gl = Device.gl;
        gl.texture = 42;
        gl.texEnv = GL10.GL_REPLACE;
        gl.enabled.addAll(Arrays.asList(GL10.GL_COLOR_ARRAY, GL10.GL_CULL_FACE, GL10.GL_DEPTH_TEST));
        // Drops init, so the next sent() holds only the frame.
        sent();
        Device.frame(view);
        assertEquals(Arrays.asList("frame"), sent());
        // One draw per painted control, all at alpha 0.3 while no state lights a button.
        assertEquals(9, gl.draws.size());
        for (String draw : gl.draws)
            assertTrue(draw, draw.endsWith("@0.3"));
        // The frame dirtied texture, texture env and three capabilities beforehand; all must read
        // back unchanged, so the view has to restore what it changes.
        assertEquals(42, gl.texture);
        assertEquals(GL10.GL_REPLACE, gl.texEnv);
        assertEquals(new HashSet<Integer>(Arrays.asList(GL10.GL_COLOR_ARRAY, GL10.GL_CULL_FACE, GL10.GL_DEPTH_TEST)), gl.enabled);
    }

    @Test
    public void setStateLightsActivateAndKickInTheNextFrame() throws Exception {
        start();
        // State 5 is expected to lift actbutton and kickbutton to alpha 0.7 on the next frame,
        // leaving seven draws at 0.3; state 0 returns all nine to 0.3.
        view.setState(5);
        Device.frame(view);
        assertTrue(Device.gl.draws.contains(view.actbutton.tex[0] + "@0.7"));
        assertTrue(Device.gl.draws.contains(view.kickbutton.tex[0] + "@0.7"));
        assertEquals(7, Device.gl.draws.stream().filter(d -> d.endsWith("@0.3")).count());
        view.setState(0);
        // Clears the first frame's draws so the count covers only the second.
        Device.gl.draws.clear();
        Device.frame(view);
        assertEquals(9, Device.gl.draws.stream().filter(d -> d.endsWith("@0.3")).count());
    }

    @Test
    public void newSurfaceRestartsVideoAndReloadsEveryTexture() throws Exception {
        start();
        sent();
        Device.onGL(view, () -> view.onSurfaceCreated(Device.gl.gl, null));
        assertEquals(Arrays.asList("vidRestart"), sent());
        // GLStandIn numbers textures from 1 upward, so the first surface took 1 to 9 and this
        // second one 10 to 18; a tex[0] above 9 proves each control reloaded.
        assertEquals(18, Device.gl.textures);
        for (RTCWUtils.Paintable p : RTCWView.paint_elements)
            assertTrue(((RTCWUtils.Control) p).tex[0] > 9);
        // the activity recreated in the same process: its new view draws on its first surface
        view = Device.surface(Robolectric.buildActivity(RTCWActivity.class).setup().get().view);
        // The static state outlives the old activity, so the new view's first surface sends
        // vidRestart rather than a second init, followed by its frame.
        Device.frame(view);
        assertEquals(Arrays.asList("vidRestart", "frame"), sent());
    }

    @Test
    public void eachControlSendsItsKeys() throws Exception {
        start();
        sent();
        // Each row is x, y and the expected key for fire, jump, alt-fire, activate and kick, at
        // the centres in the class comment.
        int[][] buttons = {{1187, 627, 178}, {1243, 533, 32}, {1193, 93, 180}, {1093, 683, 102}, {1019, 683, 103}};
        for (int[] b : buttons)
            assertEquals(press(b[2]), swipe(b[0], b[1], 0, 0));
        // the corner of jump's square is outside its circle; crouch's square takes its corner
        assertEquals(Arrays.asList("motion 0.0 0.0", "motion 0.0 0.0"), swipe(1273, 503, 0, 0));
        // crouch holds until the second tap
        assertEquals(Arrays.asList("key 1 99"), swipe(1278, 718, 0, 0));
        // Tapping crouch's centre releases the key that the corner tap left held.
        assertEquals(Arrays.asList("key 0 99"), swipe(1243, 683, 0, 0));
        // a third of the weapon slider's 124 pixels is 41.3
        assertEquals(press(114), swipe(1162, 46, -41, 0));
        // The slider is 124 wide, so a third is 41.33. A 41 px move stays inside and gives the
        // middle key, 114. A 42 px move passes it and gives key1, 93, to the left, or key3, 91, to
        // the right.
        assertEquals(press(93), swipe(1162, 46, -42, 0));
        assertEquals(press(114), swipe(1162, 46, 41, 0));
        assertEquals(press(91), swipe(1162, 46, 42, 0));
        // The save slider runs along y and is 125 high, so a third is 41.67: 42 up gives 149 and
        // 42 down gives 153. A 30 px sideways move leaves y unchanged and gives the middle key,
        // 27.
        assertEquals(press(149), swipe(62, 62, 0, -42));
        assertEquals(press(27), swipe(62, 62, 30, 0));
        assertEquals(press(153), swipe(62, 62, 0, 42));
    }

    @Test
    public void joystickHoldsArrowsPastItsDeadZone() throws Exception {
        start();
        sent();
        // The dead zone is r/4 = 75/4 = 18.75, so dy = -18 holds nothing.
        touch(MotionEvent.ACTION_DOWN, 112, 608 - 18);
        assertEquals(Arrays.asList(), sent());
        // At (+19, -19), dy < -18.75 and dx > 18.75; hold runs up, down, left, right, so up (132)
        // goes down before right (135).
        touch(MotionEvent.ACTION_MOVE, 112 + 19, 608 - 19);
        assertEquals(Arrays.asList("key 1 132", "key 1 135"), sent());
        // Up stays held and sends nothing; left (134) goes down before right is released, in
        // hold's index order.
        touch(MotionEvent.ACTION_MOVE, 112 - 19, 608 - 19);
        assertEquals(Arrays.asList("key 1 134", "key 0 135"), sent());
        // ACTION_UP releases every held arrow, wherever the finger is.
        touch(MotionEvent.ACTION_UP, 112 - 19, 608 - 19);
        assertEquals(Arrays.asList("key 0 132", "key 0 134"), sent());
    }

    @Test
    public void eachFingerKeepsTheControlItWentDownOn() throws Exception {
        start();
        sent();
        touch(MotionEvent.ACTION_DOWN, 1187, 627);
        // The second pointer, index 1, goes down on jump while pointer 0 stays on fire.
        touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 1187, 627, 1243, 533);
        // the fire finger drags off its button onto empty screen: no look, no new key
        touch(MotionEvent.ACTION_MOVE, 640, 360, 1243, 533);
        // Button ignores moves, and the dragged finger still belongs to fire, so only the two
        // downs reach the engine.
        assertEquals(Arrays.asList("key 1 178", "key 1 32"), sent());
        // For finger 0 this POINTER_UP is another pointer's action, so only jump's finger sends
        // its up.
        touch(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 640, 360, 1243, 533);
        assertEquals(Arrays.asList("key 0 32"), sent());
        // The lift is far from fire, yet fire's key is released, because the finger's target was
        // fixed at its down.
        touch(MotionEvent.ACTION_UP, 640, 360);
        assertEquals(Arrays.asList("key 0 178"), sent());
    }

    @Test
    public void dragOffTheControlsLooksAroundAndTrackballHasItsOwnBaseline() throws Exception {
        start();
        sent();
        touch(MotionEvent.ACTION_DOWN, 640, 360);
        // obtain(downTime, eventTime, action, x, y, metaState): the trackball's own down at (1,
        // 1).
        activity.dispatchTrackballEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        activity.dispatchTrackballEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 3, 4, 0));
        touch(MotionEvent.ACTION_MOVE, 650, 355);
        touch(MotionEvent.ACTION_UP, 650, 355);
        // The trackball move (3, 4) gives 2, 3 from its baseline (1, 1). The touch move (650, 355)
        // gives 10, -5 from the touch's own baseline (640, 360), not from the trackball's.
        assertEquals(Arrays.asList("motion 0.0 0.0", "motion 0.0 0.0", "motion 2.0 3.0", "motion 10.0 -5.0"), sent());
        // The same points from a mouse source are expected to send nothing.
        touchFrom(InputDevice.SOURCE_MOUSE, MotionEvent.ACTION_DOWN, 640, 360);
        touchFrom(InputDevice.SOURCE_MOUSE, MotionEvent.ACTION_UP, 640, 360);
        assertEquals(Arrays.asList(), sent());
    }

    @Test
    public void keysBecomeEngineKeysButVolumeAndUnmappedKeysDoNot() throws Exception {
        start();
        sent();
        int[] keys = {KeyEvent.KEYCODE_A, KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_VOLUME_UP, KeyEvent.KEYCODE_F5};
        for (int key : keys) {
            activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
            activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, key));
        }
        // A gives 97 and DPAD_LEFT gives 134, the joystick's left arrow; volume up and F5 send
        // nothing.
        assertEquals(Arrays.asList("key 1 97", "key 0 97", "key 1 134", "key 0 134"), sent());
        // Returning false leaves volume keys to the system.
        assertFalse(view.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
    }

    /** A 16-byte input record: type at offset 8, code at 10, value at 12. */
    static byte[] record(int type, int code, int value) {
        // The absolute puts leave position at 0, and bytes 0 to 7 keep their zero fill.
        return ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN).putShort(8, (short) type).putShort(10, (short) code).putInt(12, value).array();
    }

    /**
     * Polls at most 100 times 50 ms, about five seconds, then returns whatever arrived, so a
     * shortfall fails an equality rather than hanging.
     */
    List<String> await(int count) throws Exception {
        for (int i = 0; i < 100 && ShadowRTCWJNI.calls.size() < count; i++)
            Thread.sleep(50);
        return sent();
    }

    @Test
    public void rawMouseDeviceReplacesTheOnScreenControls() throws Exception {
        File device = new File(RuntimeEnvironment.getApplication().getCacheDir(), "event");
        // A named pipe: writes reach the reader in order, and mode 600 lets only the owner read or
        // write it.
        assertEquals(0, new ProcessBuilder("mkfifo", "-m", "600", device.getPath()).start().waitFor());
        // commit() writes synchronously, so the layout at start() sees both settings.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("hideonscr", true).putString("eventdev", device.getPath()).commit();
        start();
        // With the on-screen controls hidden, one touch target remains and nothing is painted.
        assertEquals(1, RTCWView.touch_elements.size());
        assertEquals(0, RTCWView.paint_elements.size());
        sent();
        // Opening a pipe for writing blocks until a reader has opened it, so the permission check
        // below runs after that.
        try (FileOutputStream mouse = new FileOutputStream(device)) {
            // the reader gave itself the device before opening it, and no other app
            for (PosixFilePermission permission : Files.getPosixFilePermissions(device.toPath()))
                assertFalse(permission.toString(), permission.name().startsWith("OTHERS"));
            // Two x records of 5 and 2 and one y record of -3 are expected as a single motion of
            // 7, -3 once the type 0 record ends the batch.
            mouse.write(record(2, 0, 5));
            mouse.write(record(2, 1, -3));
            mouse.write(record(2, 0, 2));
            mouse.write(record(0, 0, 0));
            assertEquals(Arrays.asList("motion 7.0 -3.0"), await(1));
            // a click and a wheel step during a slow frame keep their own codes and states
            final CountDownLatch frame = new CountDownLatch(1);
            // Holds the GL thread on the latch, so the next records arrive while queued events
            // cannot run.
            view.queueEvent(() -> {
                try {
                    frame.await();
                } catch (InterruptedException e) {
                }
            });
            // The click is the 0x110 pair, down then up; the wheel step is code 8 with value 1.
            mouse.write(record(1, 0x110, 1));
            mouse.write(record(1, 0x110, 0));
            mouse.write(record(2, 8, 1));
            // Gives the reader time to take all three records before the GL thread is freed.
            Thread.sleep(500);
            frame.countDown();
            // Expected as four separate key events in arrival order, nothing merged while queued.
            assertEquals(Arrays.asList("key 1 178", "key 0 178", "key 1 184", "key 0 184"), await(4));
        }
    }
}
