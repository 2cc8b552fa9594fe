/* Stand-in for RootTools' CommandCapture: shell command lines that a Shell runs. */
package com.stericson.RootTools;

public class CommandCapture {

    final String[] commands;
    Process process;

    public CommandCapture(int id, String... commands) {
        this.commands = commands;
    }

    /** Waits until the shell has run every command. */
    public CommandCapture waitForFinish() throws InterruptedException {
        process.waitFor();
        return this;
    }
}
