package org.sonar.plugins.jarchitect;

import org.sonar.api.Plugin;

public class JArchitectPlugin implements Plugin {

    @Override
    public void define(Context context) {
        context.addExtension(JArchitectSensor.class);
    }
}
