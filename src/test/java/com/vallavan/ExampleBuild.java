package com.vallavan;

import java.io.File;
import java.io.PrintStream;
import java.util.Map;

import org.apache.tools.ant.DefaultLogger;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.ProjectHelper;

/**
 * Runs a target of example/build.xml as Ant does, logging to the given stream.
 */
public class ExampleBuild {

    public static Project run(String target, Map<String, String> userProperties, PrintStream log) {
        Project project = new Project();
        // Surefire sets a basedir system property, which Ant would take as the build file's.
        project.setUserProperty("basedir", new File("example").getAbsolutePath());
        userProperties.forEach(project::setUserProperty);
        DefaultLogger logger = new DefaultLogger();
        logger.setOutputPrintStream(log);
        logger.setErrorPrintStream(log);
        logger.setMessageOutputLevel(Project.MSG_INFO);
        project.addBuildListener(logger);
        project.init();
        ProjectHelper.configureProject(project, new File("example/build.xml"));
        project.executeTarget(target);
        return project;
    }

}
