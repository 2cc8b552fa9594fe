/* Stand-in for RootTools' shell: runs each added command in a new su or sh process. */
package com.stericson.RootTools;

import java.io.IOException;

public class Shell {

    private final boolean root;

    Shell(boolean root) {
        this.root = root;
    }

    public CommandCapture add(CommandCapture command) throws IOException {
        command.process = new ProcessBuilder(root ? "su" : "sh", "-c", String.join("\n", command.commands))
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.INHERIT).start();
        return command;
    }
}
