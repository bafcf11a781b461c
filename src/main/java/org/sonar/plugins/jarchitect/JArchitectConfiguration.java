/*
 * Reads the JArchitect plugin's settings from the SonarQube configuration and returns three file
 * paths, an optional report path and a timeout. Each required path goes through checkAbsolutePath,
 * which prints a warning to standard output when the value is unset, not absolute or not on disk.
 * It still returns the value unless the property is unset, in which case it returns null.
 */
package org.sonar.plugins.jarchitect;

import java.io.File;

import org.sonar.api.config.Configuration;

public class JArchitectConfiguration {
    private final Configuration settings;

    public JArchitectConfiguration(Configuration settings) {
        this.settings = settings;
    }

    public String ruleRunnerPath() {
        return checkAbsolutePath("sonar.java.jarchitect.ruleRunnerPath");
    }

    public String jarchitectProjectPathForRule() {
        return checkAbsolutePath("sonar.java.jarchitect.projectPathForRules");
    }

    public String jarchitectProjectPath() {
        return checkAbsolutePath("sonar.java.jarchitect.projectPath");
    }

    public String reportPath() {
        // The report path is optional, so an unset value returns null without the warning that
        // checkAbsolutePath would print.
        String reportPath = this.settings.get("sonar.java.jarchitect.reportPath").orElse(null);
        if (reportPath == null) {
            return null;
        } else {
            return this.checkAbsolutePath("sonar.java.jarchitect.reportPath");
        }
    }

    public int timeout() {
        // A missing timeout property yields 0.
        return this.settings.getInt("sonar.java.jarchitect.timeoutMinutes").orElse(0);
    }


    /**
     * Only an unset property gives null; a relative or nonexistent path is reported and then
     * returned unchanged, so callers can receive a path such as "reports/out.xml".
     */
    private String checkAbsolutePath(String property) {
        String path = this.settings.get(property).orElse(null);
        if (path == null) {
            System.out.println("The property \"" + property + "\" must be set (to an absolute path).");
            return null;
        }

        File file = new File(path);
        if (!file.isAbsolute()) {
            System.out.println("The property \"" + property + "\" must be set (to an absolute path).");
        }
        if (!file.exists()) {
            System.out.println("The absolute path provided in the property \"" + property + "\" does not exist: " + path);
        }

        return path;
    }
}
