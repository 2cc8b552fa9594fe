/*
 * Stand-in for the GL renderer that GLSurfaceView's thread hands to the view: a GL10/GL11 proxy
 * that keeps the state the view reads and restores, and records what is drawn.
 */
package com.welveria.rtcw4a;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

public class GLStandIn implements InvocationHandler {

    public final GL10 gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] {GL10.class, GL11.class}, this);
    public int texture, texEnv = GL10.GL_MODULATE, textures;
    public float alpha = 1;
    /** Enabled capabilities and client arrays. */
    public final Set<Integer> enabled = new HashSet<Integer>();
    /** "texture@alpha" for each draw call. */
    public final List<String> draws = new ArrayList<String>();

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) {
        switch (method.getName()) {
            case "glBindTexture": texture = (Integer) args[1]; break;
            case "glTexEnvi": texEnv = (Integer) args[2]; break;
            case "glColor4f": alpha = (Float) args[3]; break;
            case "glEnable": case "glEnableClientState": enabled.add((Integer) args[0]); break;
            case "glDisable": case "glDisableClientState": enabled.remove(args[0]); break;
            case "glIsEnabled": return enabled.contains(args[0]);
            case "glGetIntegerv": ((IntBuffer) args[1]).put(0, texture); break;
            case "glGetTexEnviv": ((IntBuffer) args[2]).put(0, texEnv); break;
            case "glGenTextures":
                for (int i = 0; i < (Integer) args[0]; i++)
                    ((int[]) args[1])[(Integer) args[2] + i] = ++textures;
                break;
            case "glDrawArrays": draws.add(texture + "@" + alpha); break;
        }
        return method.getReturnType() == int.class ? (Object) 0 : null;
    }
}
