/*
 * Imports JArchitect rule results into SonarQube as issues on Java files. execute passes a new
 * JArchitectExecutor to analyze. analyze stops early unless the project path exists and a rule
 * runner path is set. It then either runs the executor to write a report or uses a configured
 * report file. The report is parsed with IssuesResultParser for the current sonar.projectName, and
 * one issue is saved for each result whose file matches an indexed input file.
 */
package org.sonar.plugins.jarchitect;

import java.io.File;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.sonar.api.batch.fs.InputFile;
import org.sonar.api.batch.rule.ActiveRules;
import org.sonar.api.batch.rule.CheckFactory;
import org.sonar.api.batch.rule.Severity;
import org.sonar.api.batch.sensor.Sensor;
import org.sonar.api.batch.sensor.SensorContext;
import org.sonar.api.batch.sensor.SensorDescriptor;
import org.sonar.api.batch.sensor.issue.NewIssue;
import org.sonar.api.batch.sensor.issue.NewIssueLocation;
import org.sonar.api.config.Configuration;
import org.sonar.api.measures.FileLinesContextFactory;
import org.sonar.api.rule.RuleKey;

public final class JArchitectSensor implements Sensor {

    private static final Logger LOG = LoggerFactory.getLogger(JArchitectSensor.class);

    private ActiveRules rules;
    private final JArchitectConfiguration conf;
    private Configuration settings;

    public JArchitectSensor(
            Configuration settings,
            FileLinesContextFactory fileLinesContextFactory,
            CheckFactory checkFactory,
            ActiveRules rules) {
        this.rules = rules;
        this.settings = settings;
        this.conf = new JArchitectConfiguration(settings);
    }

    @Override
    public void describe(SensorDescriptor descriptor) {
        descriptor.onlyOnLanguage("java").name("JArchitectSensor");
    }

    @Override
    public void execute(SensorContext context) {
        this.analyze(context, new JArchitectExecutor());
    }

    /**
     * Because the executor is a parameter, callers can supply their own instance instead of the
     * one created in execute.
     */
    void analyze(SensorContext sensorContext, JArchitectExecutor executor) {
        if (!settings.get("sonar.java.jarchitect.projectPath").isPresent()) {
            LOG.info("JArchitect analysis skipped because no project file is specified. You have to define the sonar.java.jarchitect.projectPath key");
            return;
        }

        File projectFile = new File(settings.get("sonar.java.jarchitect.projectPath").get());
        if (!projectFile.exists()) {
            LOG.info("JArchitect analysis skipped because no project file is specified. You have to define the sonar.java.jarchitect.projectPath key");
            return;
        }

        // Only the presence of the runner path is checked here, not whether it exists on disk.
        if (!settings.get("sonar.java.jarchitect.ruleRunnerPath").isPresent()) {
            LOG.error("JArchitect analysis skipped because  the JArchitect SonarQube Rules Runner path is not configured, Please contact your server admin to set this path.");
            return;
        }

        String reportPath = conf.reportPath();
        File reportFile;
        // With no configured report, the executor produces the report as jarchitect-report.xml in
        // the parent of the scanner work directory. With a configured report, the executor is
        // never run.
        if (reportPath == null) {
            reportFile = new File(sensorContext.fileSystem().workDir().getParent(), "jarchitect-report.xml");
            // These values come from checkAbsolutePath, which only warns, so a relative or missing
            // path can reach the executor.
            executor.execute(conf.ruleRunnerPath(), conf.jarchitectProjectPath(), reportFile, conf.timeout());
        } else {
            LOG.debug("Using the provided JArchitect report " + reportPath);
            reportFile = new File(reportPath);
        }
        List<JArchitectIssue> issues;
        try {
            issues = IssuesResultParser.fromFile(reportFile)
                    .parse(settings.get("sonar.projectName").orElse(null));
        } catch (Exception e) {
            // Any parse failure is rethrown unchecked, which aborts this sensor instead of
            // reporting nothing.
            throw new RuntimeException(e);
        }
        for (JArchitectIssue issue : issues) {
            // Results are matched to indexed files by path; a result whose file has no match is
            // dropped silently.
            InputFile inputFile = sensorContext.fileSystem().inputFile(sensorContext.fileSystem().predicates().is(issue.getFile()));
            if (inputFile != null) {
                try {
                    NewIssue newIssue = sensorContext.newIssue().forRule(RuleKey.of("jarchitect", issue.getRuleKey()));
                    // selectLine rejects a line number outside the file; the catch below then
                    // skips only this issue.
                    NewIssueLocation location = newIssue.newLocation()
                            .on(inputFile)
                            .at(inputFile.selectLine(issue.getLine()))
                            .message(issue.getMessage());
                    newIssue.at(location);
                    // The result's debt value becomes the issue's remediation gap.
                    newIssue.gap((double) issue.getDebt());
                    // JArchitect and Sonar severity names are folded together, for example "High"
                    // or "Major" become MAJOR. A string not listed here keeps the rule's own
                    // severity.
                    if (issue.getSeverity().equals("Blocker")) {
                        newIssue.overrideSeverity(Severity.BLOCKER);
                    } else if (issue.getSeverity().equals("Critical")) {
                        newIssue.overrideSeverity(Severity.CRITICAL);
                    } else if (issue.getSeverity().equals("High") || issue.getSeverity().equals("Major")) {
                        newIssue.overrideSeverity(Severity.MAJOR);
                    } else if (issue.getSeverity().equals("Medium") || issue.getSeverity().equals("Minor")) {
                        newIssue.overrideSeverity(Severity.MINOR);
                    } else if (issue.getSeverity().equals("Low") || issue.getSeverity().equals("Info")) {
                        newIssue.overrideSeverity(Severity.INFO);
                    }

                    newIssue.save();
                } catch (Exception e) {
                    // issues that cannot be reported are skipped
                }
            }
        }


    }

    /**
     * Returns the simple class name, "JArchitectSensor".
     */
    public String toString() {
        return this.getClass().getSimpleName();
    }
}
