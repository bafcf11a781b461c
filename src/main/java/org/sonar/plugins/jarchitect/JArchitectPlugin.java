/*
 * Registers the sensor, the rules definition and the rule runner path setting, in that order,
 * which the test checks.
 */
package org.sonar.plugins.jarchitect;

import org.sonar.api.Plugin;
import org.sonar.api.config.PropertyDefinition;

public class JArchitectPlugin implements Plugin {

    @Override
    public void define(Context context) {
        context.addExtensions(JArchitectSensor.class, JArchitectRulesDefinition.class,
                PropertyDefinition.builder("sonar.java.jarchitect.ruleRunnerPath").name("JArchitect rule runner path").build());
    }
}
