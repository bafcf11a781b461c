/*
 * Declares the "jarchitect" rule repository for Java. When a runner path and a rules project path
 * are both set, it runs the runner into a temporary report. It then creates one rule per Rule
 * element, using the name as both title and description. Otherwise the repository stays empty.
 */
package org.sonar.plugins.jarchitect;

import java.io.File;

import org.sonar.api.config.Configuration;
import org.sonar.api.server.rule.RulesDefinition;

public class JArchitectRulesDefinition implements RulesDefinition {
    private final JArchitectConfiguration conf;

    public JArchitectRulesDefinition(Configuration settings) {
        this.conf = new JArchitectConfiguration(settings);
    }

    @Override
    public void define(Context context) {
        NewRepository repository = context.createRepository("jarchitect", "java").setName("JArchitect");
        String ruleRunnerPath = conf.ruleRunnerPath();
        String projectPath = conf.jarchitectProjectPathForRule();
        // With either setting missing, no process is started.
        if (ruleRunnerPath != null && projectPath != null) {
            try {
                File report = File.createTempFile("jarchitect-rules", ".xml");
                new JArchitectExecutor().execute(ruleRunnerPath, projectPath, report, conf.timeout());
                IssuesResultParser.fromFile(report).rules()
                        .forEach((key, name) -> repository.createRule(key).setName(name).setHtmlDescription(name));
                // Reached only after running and parsing succeed; fromFile has already read the
                // file, so deleting it here loses nothing.
                report.delete();
            } catch (Exception e) {
                // The executor's IllegalStateException and any parse error both surface wrapped in
                // RuntimeException.
                throw new RuntimeException(e);
            }
        }
        // Called on every successful path, so the repository exists even when empty, as the test's
        // first rules check expects.
        repository.done();
    }
}
