package com.welveria.rtcw4a;

/**
 * JNI binding to the native engine. Every call is made from the GL thread.
 */
class RTCWJNI {

    static {
        System.loadLibrary("wolfsp");
    }

    public static native void init(String libPath, int width, int height, String baseDir, String cmdLine);

    public static native void drawFrame();

    public static native void sendKeyEvent(int state, int key);

    public static native void sendMotionEvent(float dx, float dy);

    public static native void vidRestart();
}
