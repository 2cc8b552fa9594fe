/*
 * Stand-in for the native engine (libwolfsp.so behind RTCWJNI), registered in
 * robolectric.properties: loads no library and records each call the game makes, in order.
 */
package com.welveria.rtcw4a;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(RTCWJNI.class)
public class ShadowRTCWJNI {

    public static final List<String> calls = Collections.synchronizedList(new ArrayList<String>());

    /**
     * Empty here, so RTCWJNI's static block never calls System.loadLibrary and no native library
     * loads.
     */
    @Implementation
    protected static void __staticInitializer__() {
    }

    @Implementation
    protected static void init(String libPath, int width, int height, String baseDir, String cmdLine) {
        calls.add("init " + libPath + " " + width + "x" + height + " " + baseDir + " " + cmdLine);
    }

    @Implementation
    protected static void drawFrame() {
        calls.add("frame");
    }

    @Implementation
    protected static void sendKeyEvent(int state, int key) {
        calls.add("key " + state + " " + key);
    }

    @Implementation
    protected static void sendMotionEvent(float dx, float dy) {
        calls.add("motion " + dx + " " + dy);
    }

    @Implementation
    protected static void vidRestart() {
        calls.add("vidRestart");
    }
}
