/*
 * Runs the external rule runner as a child process with the runner path, the project path and the
 * absolute report path as arguments. It waits for the runner and turns a timeout, a nonzero exit,
 * an I/O failure or an interruption into IllegalStateException.
 */
package org.sonar.plugins.jarchitect;

import java.io.File;
import java.util.concurrent.TimeUnit;

public class JArchitectExecutor {

    public void execute(String ruleRunnerPath, String projectPath, File reportFile, int timeout) {
        try {
            // inheritIO sends the runner's output to this process's own streams, so no pipe needs
            // draining to keep the child from blocking.
            Process process = new ProcessBuilder(ruleRunnerPath, projectPath, reportFile.getAbsolutePath()).inheritIO().start();
            // A timeout of 0 waits without limit; a value of 5 waits up to five minutes, then
            // destroys the process and throws.
            if (timeout == 0) {
                process.waitFor();
            } else if (!process.waitFor(timeout, TimeUnit.MINUTES)) {
                process.destroy();
                throw new IllegalStateException("The JArchitect rule runner timed out");
            }
            if (process.exitValue() != 0) {
                throw new IllegalStateException("The JArchitect rule runner exited with " + process.exitValue());
            }
        } catch (java.io.IOException | InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }
}
