/*
 * Runs the methods target on the example sources and checks the properties file it writes. The
 * file must name each method declared in FooTest and in its superclass ZBaseTest.
 */
package com.vallavan.reflection;

import static org.junit.Assert.assertEquals;

import com.vallavan.ExampleBuild;

import java.io.File;
import java.io.FileReader;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

import org.apache.tools.ant.Project;
import org.junit.Test;

public class MethodFinderTest {

    @Test
    public void listsEveryDeclaredMethodOfAClassAndItsSuperclass() throws Exception {
        Project project = ExampleBuild.run("methods", Collections.emptyMap(), System.out);

        // The file is relative to the working directory, and the build publishes its absolute path
        // as testcases.file.
        File list = new File("testcases.properties");
        assertEquals(list.getAbsolutePath(), project.getProperty("testcases.file"));
        // The first line lists three ids numbered from zero, one per method.
        assertEquals("testcases.list=detected_test_0,detected_test_1,detected_test_2",
                Files.readAllLines(list.toPath()).get(0));
        Properties testCases = new Properties();
        try (FileReader reader = new FileReader(list)) {
            testCases.load(reader);
        }
        // Comparing sets lets methods match ids in any order.
        Set<String> methods = new HashSet<>();
        // Each id has id.class and id.method properties, joined here as class#method.
        for (String id : testCases.getProperty("testcases.list").split(",")) {
            methods.add(testCases.getProperty(id + ".class") + "#" + testCases.getProperty(id + ".method"));
        }
        assertEquals(new HashSet<>(Arrays.asList("sample.FooTest#testAdd", "sample.FooTest#testRemove",
                "sample.ZBaseTest#setUp")), methods);
    }

}
