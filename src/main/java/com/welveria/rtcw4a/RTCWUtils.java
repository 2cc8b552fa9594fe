package com.welveria.rtcw4a;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLUtils;
import android.view.MotionEvent;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

class RTCWUtils {

    public interface TouchListener {
        boolean isInside(int x, int y);

        /** action is MotionEvent.ACTION_DOWN, ACTION_MOVE or ACTION_UP (also for a cancel). */
        void onTouch(int action, float x, float y);
    }

    public interface Paintable {
        void Paint(GL11 gl);

        void loadtex(GL10 gl);
    }

    /**
     * One per pointer id. While it has a target, it hands on its own pointer's down, every move,
     * and its own up or a cancel.
     */
    public static class Finger {
        public TouchListener target;
        int id;

        public Finger(TouchListener target, int id) {
            this.target = target;
            this.id = id;
        }

        public void onTouchEvent(MotionEvent event) {
            int index = event.findPointerIndex(id);
            if (index < 0)
                return;
            int action = event.getActionMasked();
            boolean own = event.getActionIndex() == index;
            float x = event.getX(index), y = event.getY(index);
            if (action == MotionEvent.ACTION_MOVE)
                target.onTouch(MotionEvent.ACTION_MOVE, x, y);
            else if (action == MotionEvent.ACTION_CANCEL || (own && (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_POINTER_UP)))
                target.onTouch(MotionEvent.ACTION_UP, x, y);
            else if (own && (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_POINTER_DOWN))
                target.onTouch(MotionEvent.ACTION_DOWN, x, y);
        }
    }

    /**
     * A textured square centred at (x, y), w x h pixels, in the view's top-down coordinates. A
     * round control takes touches inside the circle that fits it, others the whole rectangle.
     */
    static abstract class Control implements TouchListener, Paintable {
        RTCWView view;
        int x, y, w, h;
        int drawable;
        boolean round;
        int[] tex = new int[1];
        FloatBuffer vertices, texcoords;

        Control(RTCWView view, int x, int y, int w, int h, int drawable) {
            this.view = view;
            this.x = x;
            this.y = y;
            this.w = w;
            this.h = h;
            this.drawable = drawable;
            vertices = floatBuffer(new float[] {x - w / 2, y - h / 2, x - w / 2, y + h / 2, x + w / 2, y - h / 2, x + w / 2, y + h / 2});
            texcoords = floatBuffer(new float[] {0, 0, 0, 1, 1, 0, 1, 1});
        }

        static FloatBuffer floatBuffer(float[] values) {
            FloatBuffer fb = ByteBuffer.allocateDirect(values.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
            fb.put(values).position(0);
            return fb;
        }

        public boolean isInside(int px, int py) {
            int r = Math.min(w, h) / 2;
            if (round)
                return (px - x) * (px - x) + (py - y) * (py - y) <= r * r;
            return Math.abs(px - x) <= w / 2 && Math.abs(py - y) <= h / 2;
        }

        public void loadtex(GL10 gl) {
            gl.glGenTextures(1, tex, 0);
            gl.glBindTexture(GL10.GL_TEXTURE_2D, tex[0]);
            gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
            gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
            Bitmap bmp = BitmapFactory.decodeResource(view.getResources(), drawable);
            GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bmp, 0);
            bmp.recycle();
        }

        public void Paint(GL11 gl) {
            gl.glBindTexture(GL10.GL_TEXTURE_2D, tex[0]);
            gl.glVertexPointer(2, GL10.GL_FLOAT, 0, vertices);
            gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, texcoords);
            gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
        }
    }

    /**
     * Sends its key down on press and up on lift. A sticky button toggles: one tap holds the key,
     * the next lets it go. Style 0 is round, any other style takes the whole rectangle.
     */
    public static class Button extends Control {
        public float alpha = 0.3f;
        int key;
        boolean sticky, pressed;

        public Button(RTCWView view, GL10 gl, int x, int y, int w, int h, int drawable, int key, int style, boolean sticky) {
            super(view, x, y, w, h, drawable);
            this.key = key;
            this.sticky = sticky;
            round = style == 0;
        }

        public void onTouch(int action, float px, float py) {
            if (action == MotionEvent.ACTION_DOWN) {
                pressed = !sticky || !pressed;
                view.sendKeyEvent(pressed, key);
            } else if (action == MotionEvent.ACTION_UP && !sticky) {
                pressed = false;
                view.sendKeyEvent(false, key);
            }
        }

        @Override
        public void Paint(GL11 gl) {
            gl.glColor4f(1, 1, 1, alpha);
            super.Paint(gl);
            // back to the view's tint for the elements painted after this one
            gl.glColor4f(1, 1, 1, 0.3f);
        }
    }

    /**
     * On lift, presses and releases key1 when the finger slid toward the start of the axis (left
     * or up) by more than a third of the slider's length, key3 when it slid as far toward the end,
     * else key2. Style 0 slides along x, style 1 along y.
     */
    public static class Slider extends Control {
        int key1, key2, key3, style;
        float start;

        public Slider(RTCWView view, GL10 gl, int x, int y, int w, int h, int drawable, int key1, int key2, int key3, int style) {
            super(view, x, y, w, h, drawable);
            this.key1 = key1;
            this.key2 = key2;
            this.key3 = key3;
            this.style = style;
        }

        public void onTouch(int action, float px, float py) {
            float pos = (style == 0) ? px : py;
            if (action == MotionEvent.ACTION_DOWN)
                start = pos;
            else if (action == MotionEvent.ACTION_UP) {
                float third = ((style == 0) ? w : h) / 3f;
                int key = (pos - start < -third) ? key1 : (pos - start > third) ? key3 : key2;
                view.sendKeyEvent(true, key);
                view.sendKeyEvent(false, key);
            }
        }
    }

    /** Holds the arrow keys while the finger is past the dead zone in their direction. */
    public static class Joystick extends Control {
        static final int[] keys = {RTCWView.QK_UP, RTCWView.QK_DOWN, RTCWView.QK_LEFT, RTCWView.QK_RIGHT};
        boolean[] held = new boolean[4];
        int r;

        public Joystick(RTCWView view, GL10 gl, int x, int y, int r) {
            super(view, x, y, r * 2, r * 2, R.drawable.btn_joystick);
            this.r = r;
            round = true;
        }

        public void onTouch(int action, float px, float py) {
            float dx = px - x, dy = py - y, dead = r / 4f;
            boolean touching = action != MotionEvent.ACTION_UP;
            hold(0, touching && dy < -dead);
            hold(1, touching && dy > dead);
            hold(2, touching && dx < -dead);
            hold(3, touching && dx > dead);
        }

        void hold(int i, boolean down) {
            if (held[i] != down) {
                held[i] = down;
                view.sendKeyEvent(down, keys[i]);
            }
        }
    }

    /** Takes every point; dragging looks around. */
    public static class MouseControl implements TouchListener {
        RTCWView view;

        public MouseControl(RTCWView view) {
            this.view = view;
        }

        public boolean isInside(int x, int y) {
            return true;
        }

        public void onTouch(int action, float x, float y) {
            if (action != MotionEvent.ACTION_UP)
                view.sendMotionEvent(action == MotionEvent.ACTION_DOWN, x, y);
        }
    }
}
