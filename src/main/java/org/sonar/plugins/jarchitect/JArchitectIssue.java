/*
 * Holds one finding from a JArchitect report: rule key, file, line, message, severity text and
 * debt. All fields are final, so an instance never changes after construction.
 */
package org.sonar.plugins.jarchitect;

import java.io.File;

public class JArchitectIssue {
    private final String ruleKey;
    private final File file;
    private final int line;
    private final String message;
    /**
     * Kept as the report's raw text, such as "Critical", with no mapping applied here.
     */
    private final String severity;
    /**
     * Whole units taken from the report's Debt attribute.
     */
    private final int debt;

    public JArchitectIssue(String ruleKey, File file, int line, String message, String severity, int debt) {
        this.ruleKey = ruleKey;
        this.file = file;
        this.line = line;
        this.message = message;
        this.severity = severity;
        this.debt = debt;
    }

    public String getRuleKey() {
        return ruleKey;
    }

    public File getFile() {
        return file;
    }

    public int getLine() {
        return line;
    }

    public String getMessage() {
        return message;
    }

    public String getSeverity() {
        return severity;
    }

    public int getDebt() {
        return debt;
    }
}
