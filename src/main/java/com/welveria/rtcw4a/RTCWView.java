/*
 * Hosts the game's native renderer in a GLSurfaceView that is its own Renderer, and turns Android
 * touch, key and trackball input and an optional raw input device into calls on RTCWJNI. The first
 * onSurfaceChanged starts the native engine, builds the on-screen controls into the static touch
 * and paint lists, creates the finger slots and may start the device-reading thread; mInit then
 * blocks any repeat of that setup. Each frame runs the native draw, then paints the controls over
 * it with saved and restored GL state. Input handlers never call RTCWJNI directly but wrap each
 * call in a Runnable passed to queueEvent, so every native call runs on the GL thread.
 */
package com.welveria.rtcw4a;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Process;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.TypedValue;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.stericson.RootTools.CommandCapture;
import com.stericson.RootTools.RootTools;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

class RTCWView extends GLSurfaceView implements GLSurfaceView.Renderer {

    /**
     * Set only by the first onSurfaceChanged and used both for the overlay's orthographic
     * projection and for placing every control.
     */
    public static int width, height;

    /**
     * Becomes true only at the end of the first onSurfaceChanged; until then touches are swallowed
     * and onSurfaceCreated does nothing, and afterwards onSurfaceChanged returns at once.
     */
    public static boolean mInit = false;

    /**
     * Indexed directly by the MotionEvent pointer id; the slots are filled in onSurfaceChanged,
     * before mInit lets any touch through.
     */
    public static RTCWUtils.Finger[] fingers = new RTCWUtils.Finger[10];

    /**
     * Order matters: a new touch goes to the first listener whose isInside accepts it, so the
     * MouseControl added last only gets touches that no other control claims.
     */
    public static ArrayList<RTCWUtils.TouchListener> touch_elements = new ArrayList<RTCWUtils.TouchListener>(0);
    public static ArrayList<RTCWUtils.Paintable> paint_elements = new ArrayList<RTCWUtils.Paintable>(0);

    /**
     * Written only inside queued runnables, so these positions change only on the GL thread.
     */
    static float last_motion_x, last_motion_y;
    static float last_trackball_x, last_trackball_y;

    /**
     * One-int direct buffer reused for each glGet query; its position is reset after each read so
     * the next query writes at index 0 again.
     */
    private IntBuffer tmpbuf = ByteBuffer.allocateDirect(4)
            .order(ByteOrder.nativeOrder()).asIntBuffer();

    /**
     * Summed on the reader thread and drained with getAndSet(0) on the GL thread, so motion that
     * arrives between a read and the reset is kept for the next flush.
     */
    private AtomicInteger readmouse_dx = new AtomicInteger();
    private AtomicInteger readmouse_dy = new AtomicInteger();
    /**
     * Scratch values set by the reader thread; QKeyEvent copies them when it is built, so later
     * changes do not reach events already queued.
     */
    private int readmouse_keycode = 0;
    private int readmouse_keystate = 0;
    /**
     * False while a motion flush is queued and not yet run, which keeps at most one flush runnable
     * waiting at a time.
     */
    private boolean qevnt_available = true;
    /**
     * Stays null unless the hideonscr preference is set, and the reader thread is started only
     * when it is not null.
     */
    private String mouse_name = null;

    public Thread readmouse = new Thread(new Runnable()
    {

        public void run()
        {
            try
            {
                // The root shell command must finish before the device is opened, so the
                // waitForFinish call must stay ahead of the streams. The device is given to this
                // app's user alone, and the quoted path stays one word for the shell.
                String device = "'" + mouse_name.replace("'", "'\\''") + "'";
                // The path is quoted only for the shell; the streams below open mouse_name as it
                // stands.
                CommandCapture command = new CommandCapture(0, "chown "+Process.myUid()+" "+device+" && chmod 660 "+device);
                RootTools.getShell(true).add(command).waitForFinish();
                // Input and output use the same path, so records are read from the device file and
                // writeback is written to it.
                FileInputStream fis = new FileInputStream(mouse_name);
                FileOutputStream fout = new FileOutputStream(mouse_name);
                byte[] record = new byte[16];
                byte[] writeback = new byte[48];
                writeback[8]=2;
                writeback[12]=127;

                writeback[24]=2;
                writeback[26]=1;
                writeback[28]=127;

                writeback[44]=127;

                // A single instance is reused for every flush, which only works because
                // qevnt_available stops it from being queued twice.
                final Runnable qevnt_runnable = new Runnable() {
                    @Override
                    public void run() {
                        RTCWJNI.sendMotionEvent(readmouse_dx.getAndSet(0), readmouse_dy.getAndSet(0));
                        qevnt_available = true;
                    }
                };

                // Each key event keeps the state and code it was queued with, as later records
                // change them before the GL thread runs it.
                class QKeyEvent implements Runnable {
                    /**
                     * Set when the object is built on the reader thread, not when run() is called
                     * on the GL thread.
                     */
                    final int keystate = readmouse_keystate, keycode = readmouse_keycode;

                    @Override
                    public void run() {
                        RTCWJNI.sendKeyEvent(keystate, keycode);
                    }
                }

                // Reads stop at end of stream; any exception ends the thread through the catch
                // below.
                while (fis.read(record, 0, 16)!=-1)
                {
                    // Any 16-byte record with 127 at offset 12 is dropped. Each 16-byte record in
                    // writeback also carries 127 at offset 12.
                    if (record[12]==127)
                        continue;
                    // The byte at offset 8 chooses the branch: 0 flushes motion, 1 is a key record
                    // and 2 is a motion or wheel record.
                    if (record[8]==0)
                    {
                        // Accumulated motion is flushed once per queued event
                        if (qevnt_available)
                        {
                            qevnt_available = false;
                            queueEvent(qevnt_runnable);
                        }
                        // writeback is written to the same device file once per record whose
                        // offset 8 is 0.
                        fout.write(writeback);
                    }
                    // Only the five values of offset 10 listed here give a key code; any other
                    // leaves it 0, and nothing is queued. The key state is the byte at offset 12.
                    if (record[8]==1)
                    {
                        readmouse_keycode = 0;
                        if (record[10]==16)
                            readmouse_keycode = 178;
                        if (record[10]==17)
                            readmouse_keycode = 179;
                        if (record[10]==18)
                            readmouse_keycode = 180;
                        if (record[10]==19)
                            readmouse_keycode = 181;
                        if (record[10]==20)
                            readmouse_keycode = 182;
                        readmouse_keystate = record[12];
                        if (readmouse_keycode != 0)
                            queueEvent(new QKeyEvent());
                    }
                    // Offset 12 is added as a signed byte, so a stored -3 lowers the running total
                    // by 3 until the next flush takes it.
                    if (record[8]==2)
                    {
                        if (record[10]==0)
                        {
                            readmouse_dx.addAndGet(record[12]);
                        }
                        if (record[10]==1)
                        {
                            readmouse_dy.addAndGet(record[12]);
                        }
                        // The wheel direction chooses the key: a value of 1 at offset 12 gives 184
                        // and any other value gives 183.
                        if (record[10]==8)
                        {
                            // Wheel movement becomes a short key press
                            if (record[12]==1)
                                readmouse_keycode = 184;
                            else
                                readmouse_keycode = 183;
                            readmouse_keystate = 1;
                            queueEvent(new QKeyEvent());
                            // Press and release are queued 25 ms apart, and no further record is
                            // read during that pause.
                            Thread.sleep(25);
                            readmouse_keystate = 0;
                            queueEvent(new QKeyEvent());
                        }
                    }
                }
            }catch (Throwable e) {
                // Covers a failed shell command or open as well as read errors; the thread ends
                // and is not restarted.
                Log.e("RTCWView", "Mouse input from " + mouse_name + " stopped", e);
            }
        }});

    boolean notinmenu = true;

    /**
     * setRenderer starts the GL thread that calls the three Renderer methods below, and the focus
     * flags let the view receive key events.
     */
    public RTCWView(Context context) {
        super(context);
        setRenderer(this);
        setFocusable(true);
        setFocusableInTouchMode(true);
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        // The native frame is drawn first so the controls appear on top; the state saved below is
        // the state the native draw left behind.
        RTCWJNI.drawFrame();

        // The bound texture, texture env mode and two client-array flags are saved here and
        // restored after the overlay, so the next native frame starts from its own state.
        gl.glGetIntegerv(GL11.GL_TEXTURE_BINDING_2D, tmpbuf);
        int texture = tmpbuf.get(); tmpbuf.position(0);

        ((GL11) gl).glGetTexEnviv(GL10.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_MODE, tmpbuf);
        int texEnv = tmpbuf.get(); tmpbuf.position(0);

        boolean disabletex = !((GL11) gl).glIsEnabled(GL10.GL_TEXTURE_COORD_ARRAY);
        boolean enableclr = ((GL11) gl).glIsEnabled(GL10.GL_COLOR_ARRAY);

        gl.glMatrixMode(GL10.GL_PROJECTION);
        gl.glLoadIdentity();
        // Bottom and top are swapped so y grows downward from the top-left corner, matching touch
        // coordinates, and controls are drawn where they are hit.
        gl.glOrthof(0,width,height,0,-1,1);
        gl.glDisable(GL10.GL_CULL_FACE);
        gl.glDisable(GL10.GL_DEPTH_TEST);
        gl.glDisableClientState(GL10.GL_COLOR_ARRAY);
        ((GL11) gl).glTexEnvi ( GL10.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_MODE, GL10.GL_MODULATE);
        gl.glEnableClientState( GL10.GL_TEXTURE_COORD_ARRAY );

        // Every control is drawn through this 0.3 colour alpha; the colour is reset to opaque
        // white afterwards.
        gl.glColor4f(1,1,1,0.3f);
        for (RTCWUtils.Paintable p : paint_elements)
            p.Paint((GL11) gl);
        gl.glColor4f(1,1,1,1);

        // Face culling and depth testing are switched back on whatever they were before, unlike
        // the saved values restored below.
        gl.glEnable(GL10.GL_CULL_FACE);
        gl.glEnable(GL10.GL_DEPTH_TEST);
        if (disabletex)
            gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
        if (enableclr)
            gl.glEnableClientState(GL10.GL_COLOR_ARRAY);
        ((GL11) gl).glTexEnvi ( GL10.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_MODE, texEnv);
        gl.glBindTexture(GL10.GL_TEXTURE_2D, texture);
    }

    /**
     * Converts using the screen density, then cuts off the fraction; for example 75 dip at density
     * 2.0 gives 150 px.
     */
    public int dip2px(int dip)
    {
        return (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, dip, getResources().getDisplayMetrics());
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int _width, int _height) {
        // Later size changes keep the first size and layout, because the native engine and
        // controls are set up only once.
        if (mInit) return;
        width=_width;
        height=_height;

        // The native library folder is found by replacing every "cache" in the cache path, for
        // example a path ending in /cache becomes one ending in /lib.
        String lib_dir = getContext().getCacheDir().getAbsolutePath().replace("cache", "lib");
        SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        boolean hideonscr = mPrefs.getBoolean("hideonscr",false);
        // A mouse device is read only when the on-screen controls are hidden.
        mouse_name = hideonscr ? mPrefs.getString("eventdev", "/dev/input/event9") : null;
        RTCWJNI.init(lib_dir + "/libwolfsp.so", width, height,"/sdcard/rtcw4a", "/sdcard/rtcw4a/"+mPrefs.getString("params", "wolfsp.arm"));

        // At density 2.0, r is 150 px, rightoffset 112, savsldrw 250 and sldrh 125; the right-hand
        // controls are placed from the right and bottom edges using these.
        int r = dip2px(75), rightoffset=r*3/4;
        int savsldrw = dip2px(125), sldrh = savsldrw/2;

        // With r = 150 the joystick centre is at (225, height - 225).
        RTCWUtils.Joystick js = new RTCWUtils.Joystick(this, gl, r * 3 / 2, height - r * 3 / 2, r);
        RTCWUtils.Button sht = new RTCWUtils.Button(this, gl, width - r / 2 - rightoffset, height - r / 2 - rightoffset, r * 3 / 2, r * 3 / 2, R.drawable.btn_sht, 178, 0, false);
        RTCWUtils.Button jmp = new RTCWUtils.Button(this, gl, width - r / 2, height - r - rightoffset*2, r, r, R.drawable.btn_jump, 32, 0, false); //'space'
        RTCWUtils.Button crch = new RTCWUtils.Button(this, gl, width - r / 2, height - r / 2, r, r, R.drawable.btn_crouch, 99, 1, true); //'c'
        RTCWUtils.Slider sldr = new RTCWUtils.Slider(this, gl, width - sldrh - rightoffset, sldrh*3/4, sldrh*2, sldrh, R.drawable.btn_reload, 93, 114, 91, 0);//[ ]
        RTCWUtils.Button alt = new RTCWUtils.Button(this, gl, width - sldrh/2 - rightoffset, sldrh*3/2, sldrh, sldrh/2, R.drawable.btn_altfire, 180, 2, false);
        // Kept in fields rather than locals so that setState can change their alpha later.
        actbutton = new RTCWUtils.Button(this, gl, width - r - rightoffset*2, height - r/2, r, r, R.drawable.btn_activate, 102, 0, false); //102 is 'f'
        kickbutton = new RTCWUtils.Button(this, gl, width - r/2 - rightoffset*4, height - r/2, r, r, R.drawable.btn_kick, 103, 0, false); //'g'
        actbutton.alpha = 0.3f;
        kickbutton.alpha = 0.3f;
        RTCWUtils.Slider savsldr = new RTCWUtils.Slider(this, gl, savsldrw/2, savsldrw/2, savsldrw, savsldrw, R.drawable.btn_pause, 149, QK_ESCAPE, 153, 1);
        // With controls hidden, none of these is added to either list and no textures are loaded;
        // only MouseControl below takes touches.
        if (!hideonscr)
        {
            touch_elements.add(js);
            touch_elements.add(sht);
            touch_elements.add(sldr);
            touch_elements.add(jmp);
            touch_elements.add(crch);
            touch_elements.add(actbutton);
            touch_elements.add(kickbutton);
            touch_elements.add(savsldr);
            touch_elements.add(alt);
        }
        // Added in both modes and always last, so it only gets touches that fall outside every
        // control listed above it.
        touch_elements.add(new RTCWUtils.MouseControl(this));

        if (!hideonscr)
        {
            paint_elements.add(sht);
            paint_elements.add(js);
            paint_elements.add(sldr);
            paint_elements.add(jmp);
            paint_elements.add(crch);
            paint_elements.add(actbutton);
            paint_elements.add(kickbutton);
            paint_elements.add(savsldr);
            paint_elements.add(alt);

            for (RTCWUtils.Paintable p : paint_elements)
                p.loadtex(gl);
        }

        // Each pointer id gets one slot; a slot with a null target ignores events until a new
        // touch picks a target for it.
        for (int i = 0; i < fingers.length; i++) {
            fingers[i] = new RTCWUtils.Finger(null, i);
        }

        // Started at most once, since this code runs only while mInit is false.
        if (mouse_name != null)
            readmouse.start();

        mInit = true;
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        // A call before the first onSurfaceChanged has nothing to rebuild. Later calls come with a
        // new GL context, so the native video and each control texture are loaded again.
        if (!mInit) {
            return;
        }
        RTCWJNI.vidRestart();
        for (RTCWUtils.Paintable p : paint_elements)
            p.loadtex(gl);
    }

    RTCWUtils.Button actbutton;
    RTCWUtils.Button kickbutton;

    /**
     * Bit 0 brightens the activate button and bit 2 (value 4) the kick button; for example st = 5
     * brightens both and st = 4 only the kick button.
     */
    public void setState(int st)
    {
        if (actbutton != null)
            actbutton.alpha = ((st&1)==1)?0.7f:0.3f;
        if (kickbutton != null)
            kickbutton.alpha = ((st&4)==4)?0.7f:0.3f;
    };

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returning false for the volume keys leaves them to the system.
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP)
            return false;
        int qKeyCode = androidKeyCodeToRTCW(keyCode, event);
        return sendKeyEvent(true, qKeyCode);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP)
            return false;
        int qKeyCode = androidKeyCodeToRTCW(keyCode, event);
        return sendKeyEvent(false, qKeyCode);
    }

    @SuppressLint("NewApi")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!mInit) return true;
        // getSource needs API 9, so older devices always take the touch path; mouse-sourced events
        // on newer ones are changed to a cancel and consumed.
        if ((Build.VERSION.SDK_INT < 9) || (event.getSource() != InputDevice.SOURCE_MOUSE))
        {
            // Only a new pointer picks a target, taking the first listener that contains it; if
            // none does, the slot keeps a null target and the pointer is ignored.
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN || event.getActionMasked() == MotionEvent.ACTION_POINTER_DOWN) {
                int pid = event.getPointerId(event.getActionIndex());
                int x = (int) event.getX(event.getActionIndex());
                int y = (int) event.getY(event.getActionIndex());
                for (RTCWUtils.TouchListener tl : touch_elements) {
                    if (tl.isInside(x, y)) {
                        fingers[pid].target = tl;
                        break;
                    }
                }
            }
            // The whole event goes to every finger with a target, not just the pointer that
            // changed.
            for (RTCWUtils.Finger f : fingers) {
                if (f.target != null)
                    f.onTouchEvent(event);
            }
            // The target is cleared after dispatch, so the listener still gets the up or cancel
            // event for its pointer.
            if (event.getActionMasked() == MotionEvent.ACTION_UP || event.getActionMasked() == MotionEvent.ACTION_POINTER_UP || event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
                int pid = event.getPointerId(event.getActionIndex());
                fingers[pid].target = null;
            }
        }
        else
            event.setAction(MotionEvent.ACTION_CANCEL);
        return true;
    }

    @Override
    public boolean onTrackballEvent(MotionEvent event) {
        // Only ACTION_DOWN resets the trackball reference point; every other action sends a delta
        // from the last position.
        return sendTrackballEvent(event.getAction() == MotionEvent.ACTION_DOWN, event.getX(), event.getY());
    }

    /**
     * A key code of 0 means no mapping: nothing is queued, but true is still returned so the event
     * is consumed.
     */
    public boolean sendKeyEvent(final boolean down, final int keycode)
    {
        if (keycode != 0) {
            queueEvent(new Runnable() {
                @Override
                public void run() {
                    RTCWJNI.sendKeyEvent(down ? 1 : 0, keycode);
                }
            });
        }
        return true;
    }

    /**
     * Sends the change since the last position; for a press at (100,50) the delta is (0,0), and a
     * move to (110,45) then sends (10,-5).
     */
    public boolean sendMotionEvent(final boolean down, final float x, final float y)
    {
        queueEvent(new Runnable() {
            @Override
            public void run() {
                if (down)
                {
                    last_motion_x = x;
                    last_motion_y = y;
                }
                RTCWJNI.sendMotionEvent(x-last_motion_x, y-last_motion_y);
                last_motion_x = x;
                last_motion_y = y;
            }
        });
        return true;
    }

    /**
     * Works like sendMotionEvent but keeps its own last position, so trackball and touch motion do
     * not disturb each other's deltas.
     */
    private boolean sendTrackballEvent(final boolean down, final float x, final float y)
    {
        queueEvent(new Runnable() {
            @Override
            public void run() {
                if (down)
                {
                    last_trackball_x = x;
                    last_trackball_y = y;
                }

                RTCWJNI.sendMotionEvent(x - last_trackball_x, y - last_trackball_y);
                last_trackball_x = x;
                last_trackball_y = y;
            }
        });
        return true;
    }

    /**
     * Key codes passed to RTCWJNI.sendKeyEvent; the ones without private are also used from
     * outside this class.
     */
    private static final int QK_BACKSPACE = 127;
    private static final int QK_CONSOLE = 340;
    private static final int QK_CTRL = 137;
    static final int QK_DOWN = 133;
    private static final int QK_ENTER = 13;
    private static final int QK_ESCAPE = 27;
    private static final int QK_F1 = 145;
    private static final int QK_F2 = 146;
    private static final int QK_F3 = 147;
    private static final int QK_F4 = 148;
    static final int QK_LEFT = 134;
    static final int QK_RIGHT = 135;
    private static final int QK_SHIFT = 138;
    static final int QK_UP = 132;

    /**
     * Named keys map to fixed codes; any other key uses its Unicode character, for example 'a'
     * gives 97. A key with no character gives 0, and any character of 127 or more is turned into
     * 0, so sendKeyEvent drops both.
     */
    private int androidKeyCodeToRTCW(int aKeyCode, KeyEvent event)
    {
        switch(aKeyCode) {
            case KeyEvent.KEYCODE_BACK:
                return QK_ESCAPE;

            case KeyEvent.KEYCODE_DPAD_LEFT:
                return QK_LEFT;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                return QK_RIGHT;
            case KeyEvent.KEYCODE_DPAD_UP:
                return QK_UP;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                return QK_DOWN;

            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ALT_LEFT:
                return QK_CTRL;

            case KeyEvent.KEYCODE_SHIFT_LEFT:
                return QK_SHIFT;

            case KeyEvent.KEYCODE_SEARCH:
                return QK_CONSOLE;

            case KeyEvent.KEYCODE_DEL:
                return QK_BACKSPACE;
            case KeyEvent.KEYCODE_ENTER:
                return QK_ENTER;

            case KeyEvent.KEYCODE_VOLUME_UP:
                return QK_F3;
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                return QK_F2;

            case KeyEvent.KEYCODE_FOCUS:
                return QK_F1;

            default:
            {
                int uchar = event.getUnicodeChar();
                if (uchar >= 127)
                    return 0;
                return uchar;
            }
        }
    }
}
