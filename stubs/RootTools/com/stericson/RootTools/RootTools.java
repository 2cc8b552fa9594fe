/*
 * Stand-in for the RootTools library (no registry here serves it): only what the game calls.
 * getShell(true) gives a root shell ("su"), getShell(false) a plain one ("sh").
 */
package com.stericson.RootTools;

public class RootTools {

    public static Shell getShell(boolean root) {
        return new Shell(root);
    }
}
