/*
 * Runs the example build's spectrum target and checks the coverage XML it writes. One test reads
 * the shared report and checks its shape, per-line counts and feature attributes. The other points
 * the build at a directory that doesn't exist and checks that the build fails before any report is
 * written.
 */
package com.vallavan.coverage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.vallavan.ExampleBuild;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.tools.ant.BuildException;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.parser.Parser;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SpectrumCoverageConverterTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @Test
    public void reportCountsFilesThatRanEachLineAndMapsFeatures() throws Exception {
        File report = new File("target/example/spectrum_passed_coverage.xml");
        // Removing an earlier report means the parse below can only read a report this run writes.
        report.delete();
        ExampleBuild.run("spectrum", Collections.emptyMap(), System.out);

        Document doc = Jsoup.parse(report, "UTF-8", "", Parser.xmlParser());
        // Only file and line elements should remain: no condition lines, metrics, class entries or
        // complexity attributes.
        assertTrue(doc.select("line[type=cond], metrics, class, [complexity]").isEmpty());
        assertEquals(1, doc.select("file").size());
        Element file = doc.selectFirst("file");
        assertEquals("graph/Graph.java", file.attr("path"));
        assertEquals("graph.Graph", file.attr("name"));

        // The feature line numbers 20 and 22 match the range in Graph's mapping comment, and
        // featureClass joins that feature name with the class name.
        assertLine(doc, "7", "3", "Weighted.graph.Graph", "20");
        assertLine(doc, "9", "2", "Weighted.graph.Graph", "22");
        // This line must exist, since selectFirst would give null and throw, but it carries no
        // featureLineNum attribute.
        assertFalse(doc.selectFirst("line[num=13]").hasAttr("featureLineNum"));
        assertLine(doc, "14", "1", "", "");
    }

    /**
     * Jsoup's attr gives an empty string for a missing attribute, so an expected "" accepts absent
     * or empty values.
     */
    private static void assertLine(Document doc, String num, String count, String featureClass, String featureLineNum) {
        Element line = doc.selectFirst("line[num=" + num + "]");
        assertEquals(count, line.attr("count"));
        assertEquals(featureClass, line.attr("featureClass"));
        assertEquals(featureLineNum, line.attr("featureLineNum"));
    }

    @Test
    public void missingCoverageDirFailsTheBuild() throws Exception {
        // Both paths sit in the temporary folder, so this failing run never touches the report
        // under target.
        File missing = new File(temp.getRoot(), "missing");
        File report = new File(temp.getRoot(), "report.xml");
        Map<String, String> properties = new HashMap<>();
        properties.put("coverage.dir", missing.getPath());
        properties.put("spectrum.report", report.getPath());
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        try {
            ExampleBuild.run("spectrum", properties, new PrintStream(output, true));
            // Reached only if the build ran to the end without failing.
            fail("The build went on");
        } catch (BuildException e) {
            assertEquals("Invalid dir " + missing.getPath(), e.getMessage());
        }

        String log = output.toString();
        // The summary line and report file must both be absent, showing that the directory check
        // stops the build first.
        assertFalse(log, log.contains("Spectrum report: "));
        assertFalse(report.exists());
    }

}
