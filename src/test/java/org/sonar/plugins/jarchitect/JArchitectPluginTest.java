/*
 * Exercises the plugin end to end with a stub rule runner, a temporary project folder holding an
 * empty demo.japroj, and one Java file. Each test builds settings through settings(), which
 * replaces the context's settings, then runs the sensor through scan(). Results are compared as
 * strings built by issues(). The tests cover extension registration, rules read from the runner,
 * scanning with the runner, reading a hand-written report, and skipping or failing on bad setup.
 */
package org.sonar.plugins.jarchitect;

import static org.junit.Assert.*;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.sonar.api.Plugin;
import org.sonar.api.SonarEdition;
import org.sonar.api.SonarQubeSide;
import org.sonar.api.batch.fs.internal.TestInputFileBuilder;
import org.sonar.api.batch.sensor.internal.SensorContextTester;
import org.sonar.api.config.Configuration;
import org.sonar.api.config.PropertyDefinition;
import org.sonar.api.config.internal.MapSettings;
import org.sonar.api.internal.SonarRuntimeImpl;
import org.sonar.api.server.rule.RulesDefinition;
import org.sonar.api.utils.Version;

public class JArchitectPluginTest {
    /**
     * Resolved against the test run's working directory; the expected rule keys, messages and
     * debts below come from what this stub writes.
     */
    private static final String RUNNER = "stubs/jarchitect-rule-runner";

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private SensorContextTester context;
    private File base;
    private String project;

    @Before
    public void setUp() throws IOException {
        base = temp.newFolder("demo");
        project = Files.createFile(base.toPath().resolve("demo.japroj")).toString();
        context = SensorContextTester.create(base);
        // The work dir is a separate temp folder, so its parent is the temp root where the runner
        // test looks for the report.
        context.fileSystem().setWorkDir(temp.newFolder().toPath());
        String contents = "class A {\n  void f() { System.out.println(1); }\n  // TODO finish\n}\n";
        File file = Files.writeString(base.toPath().resolve("A.java"), contents).toFile();
        context.fileSystem().add(TestInputFileBuilder.create("demo", base, file).initMetadata(contents).build());
    }

    /** projectPath serves as projectPathForRules too; null leaves a setting unset. */
    private Configuration settings(String ruleRunnerPath, String projectPath, String reportPath) {
        // Each call replaces all settings, so nothing carries over between scans. The project name
        // "demo" matches the Project Name in the hand-written report.
        context.setSettings(new MapSettings().setProperty("sonar.projectName", "demo")
                .setProperty("sonar.java.jarchitect.ruleRunnerPath", ruleRunnerPath)
                .setProperty("sonar.java.jarchitect.projectPath", projectPath)
                .setProperty("sonar.java.jarchitect.projectPathForRules", projectPath)
                .setProperty("sonar.java.jarchitect.reportPath", reportPath));
        return context.config();
    }

    private void scan(String ruleRunnerPath, String projectPath, String reportPath) {
        new JArchitectSensor(settings(ruleRunnerPath, projectPath, reportPath), null, null, null).execute(context);
    }

    private List<String> issues() {
        // Flattens an issue to "ruleKey line message gap severity", e.g. "jarchitect:R 2 m 2.0
        // CRITICAL". Gap prints as a double, and severity prints null when none was set.
        return context.allIssues().stream().map(i -> i.ruleKey() + " " + i.primaryLocation().textRange().start().line() + " "
                + i.primaryLocation().message() + " " + i.gap() + " " + i.overriddenSeverity()).collect(Collectors.toList());
    }

    private static String issue(String file, int line, String severity) {
        return String.format("<Issue Rule=\"R\" File=\"%s\" Line=\"%d\" Severity=\"%s\" Debt=\"%2$d\" Message=\"m\"/>", file, line, severity);
    }

    @Test
    public void registersItsPartsAndDefinesTheRunnersRules() {
        Plugin.Context plugin = new Plugin.Context(
                SonarRuntimeImpl.forSonarQube(Version.create(9, 9), SonarQubeSide.SERVER, SonarEdition.COMMUNITY));
        new JArchitectPlugin().define(plugin);
        assertEquals(List.of(JArchitectSensor.class, JArchitectRulesDefinition.class), plugin.getExtensions().subList(0, 2));
        assertEquals("sonar.java.jarchitect.ruleRunnerPath", ((PropertyDefinition) plugin.getExtensions().get(2)).key());

        RulesDefinition.Context rules = new RulesDefinition.Context();
        // Without a project path the runner is not started, leaving the repository empty.
        new JArchitectRulesDefinition(settings(RUNNER, null, null)).define(rules);
        assertTrue(rules.repository("jarchitect").rules().isEmpty());
        rules = new RulesDefinition.Context();
        new JArchitectRulesDefinition(settings(RUNNER, project, null)).define(rules);
        assertEquals("Avoid System.out", rules.repository("jarchitect").rule("AvoidSystemOut").name());
    }

    @Test
    public void runsTheRuleRunnerAndReportsItsIssues() {
        scan(RUNNER, project, null);

        // The sensor run must leave jarchitect-report.xml in the temp root, the work dir's parent.
        assertTrue(new File(context.fileSystem().workDir().getParentFile(), "jarchitect-report.xml").isFile());
        assertEquals(List.of("jarchitect:AvoidSystemOut 2 Avoid System.out 5.0 MAJOR",
                "jarchitect:TodoComment 3 Complete TODO comments 10.0 INFO"), issues());
    }

    @Test
    public void readsAGivenReportAndDropsWhatItCannotPlace() throws IOException {
        String a = base + "/A.java";
        String report = Files.writeString(temp.newFile().toPath(), "<JArchitect><Project Name=\"demo\">"
                + issue(a, 2, "Critical") + issue(a, 3, "Unknown") + issue(base + "/B.java", 1, "High") + issue(a, 9, "High")
                + "</Project><Project Name=\"other\">" + issue(a, 1, "High") + "</Project></JArchitect>").toString();

        scan("false", project, report); // "false" as the runner fails the scan if it is started.

        assertEquals(List.of("jarchitect:R 2 m 2.0 CRITICAL", "jarchitect:R 3 m 3.0 null"), issues());
    }

    @Test
    public void skipsWithoutProjectOrRunnerAndFailsOnBadReportOrRunner() throws IOException {
        // A missing project path, a project file that does not exist in the temp root, and a
        // missing runner each end the scan quietly with no issues.
        scan(RUNNER, null, null);
        scan(RUNNER, temp.getRoot() + "/demo.japroj", null);
        scan(null, project, null);
        assertTrue(context.allIssues().isEmpty());

        // An empty file is not valid XML, so reading it as the report fails.
        String broken = temp.newFile().getPath();
        assertThrows(RuntimeException.class, () -> scan(RUNNER, project, broken));
        // Running "false" exits nonzero, so the executor's IllegalStateException reaches the test.
        assertThrows(IllegalStateException.class, () -> scan("false", project, null));
    }
}
