package org.sonar.plugins.jarchitect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.sonar.api.batch.fs.internal.TestInputFileBuilder;
import org.sonar.api.batch.sensor.internal.SensorContextTester;
import org.sonar.api.config.internal.MapSettings;

public class JArchitectSensorTest {
    static final String RUNNER = new File("stubs/jarchitect-rule-runner").getAbsolutePath();
    private static final String RUNNER_KEY = "sonar.java.jarchitect.ruleRunnerPath";
    private static final String PROJECT_KEY = "sonar.java.jarchitect.projectPath";
    private static final String REPORT_KEY = "sonar.java.jarchitect.reportPath";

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
        context.fileSystem().setWorkDir(temp.newFolder("scannerwork", "work").toPath());
        String contents = "class A {\n  void f() { System.out.println(1); }\n  // TODO finish\n}\n";
        File file = Files.writeString(base.toPath().resolve("A.java"), contents).toFile();
        context.fileSystem().add(TestInputFileBuilder.create("demo", base, file).initMetadata(contents).build());
    }

    private JArchitectSensor sensor(String... keysAndValues) {
        MapSettings settings = new MapSettings();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            settings.setProperty(keysAndValues[i], keysAndValues[i + 1]);
        }
        context.setSettings(settings);
        return new JArchitectSensor(context.config(), null, null, null);
    }

    private List<String> issues() {
        return context.allIssues().stream().map(i -> i.ruleKey() + " " + i.primaryLocation().textRange().start().line() + " "
                + i.primaryLocation().message() + " " + i.gap() + " " + i.overriddenSeverity()).collect(Collectors.toList());
    }

    private static String issue(String file, int line, String severity) {
        return "<Issue Rule=\"R" + line + "\" File=\"" + file + "\" Line=\"" + line + "\" Severity=\"" + severity
                + "\" Debt=\"" + line + "\" Message=\"m\"/>";
    }

    @Test
    public void runsTheRuleRunnerAndReportsItsIssues() {
        sensor(RUNNER_KEY, RUNNER, PROJECT_KEY, project, "sonar.projectName", "demo").execute(context);

        assertTrue(new File(context.fileSystem().workDir().getParentFile(), "jarchitect-report.xml").isFile());
        assertEquals(List.of("jarchitect:AvoidSystemOut 2 Avoid System.out 5.0 MAJOR",
                "jarchitect:TodoComment 3 Complete TODO comments 10.0 INFO"), issues());
    }

    @Test
    public void readsAGivenReportAndDropsWhatItCannotPlace() throws IOException {
        String a = base + "/A.java";
        File report = temp.newFile();
        Files.writeString(report.toPath(), "<JArchitect><Project Name=\"demo\">" + issue(a, 2, "Critical") + issue(a, 3, "Unknown")
                + issue(base + "/B.java", 1, "High") + issue(a, 9, "High") + "</Project><Project Name=\"other\">"
                + issue(a, 1, "High") + "</Project></JArchitect>");

        // "false" as the runner fails the scan if it is started.
        sensor(RUNNER_KEY, "false", PROJECT_KEY, project, "sonar.projectName", "demo", REPORT_KEY, report.getPath()).execute(context);

        assertEquals(List.of("jarchitect:R2 2 m 2.0 CRITICAL", "jarchitect:R3 3 m 3.0 null"), issues());
    }

    @Test
    public void skipsWithoutProjectOrRunnerAndFailsOnABrokenReportOrRunner() throws IOException {
        sensor(RUNNER_KEY, RUNNER).execute(context);
        sensor(RUNNER_KEY, RUNNER, PROJECT_KEY, base + "/missing.japroj").execute(context);
        sensor(PROJECT_KEY, project).execute(context);
        assertTrue(context.allIssues().isEmpty());

        JArchitectSensor brokenReport = sensor(RUNNER_KEY, RUNNER, PROJECT_KEY, project, REPORT_KEY, temp.newFile().getPath());
        assertThrows(RuntimeException.class, () -> brokenReport.execute(context));
        JArchitectSensor failingRunner = sensor(RUNNER_KEY, "false", PROJECT_KEY, project);
        assertThrows(IllegalStateException.class, () -> failingRunner.execute(context));
    }
}
