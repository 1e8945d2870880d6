/*
 * Builds one summary coverage report from a directory of per-test coverage XML reports and writes
 * it to an output file. calculateStmtCoverage reads every report and counts, for each covered
 * line, the reports in which it ran. It also keeps a copy of the first report as a template.
 * buildSpectrumCoverageReport then trims that template and writes the tallies into its count
 * attributes. It tags method lines with a feature name and line number taken from a marker comment
 * in the Java source, then writes the result. Both setters must be called before execute, and the
 * counting step must run before the report step because it creates the counter array and the
 * template document.
 */
package com.vallavan.coverage;

import com.vallavan.file.FileWriterHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.apache.tools.ant.BuildException;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.parser.Parser;
import org.jsoup.select.Elements;

public class SpectrumCoverageConverter {

    private static final String XML_TAG_FILE = "file";
    private static final String XML_TAG_LINE = "line";
    private static final String XML_TAG_METRICS = "metrics";
    private static final String XML_TAG_CLASS = "class";

    private static final String XML_ATTR_COUNT = "count";
    private static final String XML_ATTR_COMPLEXITY = "complexity";

    /**
     * Matches line elements that carry a count attribute; counters are matched to these elements
     * by position.
     */
    private static final String XML_COV_LINE_SELECTOR = String.format("%s[%s]", XML_TAG_LINE, XML_ATTR_COUNT);
    private static final String XML_COND_LINE_SELECTOR = String.format("%s[type=cond]", XML_TAG_LINE);
    private static final String XML_METHOD_LINE_SELECTOR = String.format("%s[type=method]", XML_TAG_LINE);

    /**
     * Captures the part of the path after the last "model_m_<dir>/src/", e.g.
     * ".../model_m_ca2_0001/src/pkg/Graph.java" gives "pkg/Graph.java".
     */
    private Pattern javaFilePathPattern = Pattern.compile("^.+model_m_[^//]+/src/(.+.java)$");

    private String featureMappingPrefix = "//__feature_mapping__";
    /**
     * Matches a marker such as "//__feature_mapping__ [F] [12:30]", giving feature "F", beginLine
     * 12 and endLine 30.
     */
    private Pattern featureMappingPattern = Pattern.compile(
            String.format("^%s \\[(?<feature>[^]]+)\\] \\[(?<beginLine>\\d+):(?<endLine>\\d+)\\]$", featureMappingPrefix)
    );


    private String coverageDir;
    private String outputPath;
    /**
     * One counter per counted line of the first report, holding how many reports executed that
     * line.
     */
    private int[] stmtAppearInTestsCounterContainer;
    private Document convertedDoc;


    /**
     * Runs the conversion with fixed paths for the passed-test coverage of one variant.
     */
    public static void main(String[] args) {

        SpectrumCoverageConverter converter = new SpectrumCoverageConverter();
        converter.setCoverageDir("/Users/sample-user/Desktop/Software_Analysis/configurable_system/InputPreparation/projects/Mutated-GPL-Test/mutated_projects/WeightedWithNeighbors.GPL.Graph.ROR_1/variants/model_m_ca2_0001/coverage/passed");
        converter.setOutputPath("/Users/sample-user/Desktop/Software_Analysis/configurable_system/InputPreparation/projects/Mutated-GPL-Test/mutated_projects/WeightedWithNeighbors.GPL.Graph.ROR_1/variants/model_m_ca2_0001/coverage/spectrum_passed_coverage.xml");
        converter.execute();
    }

    /**
     * The location of coverage dir
     *
     * @param coverageDir The location of coverage dir
     */
    public void setCoverageDir(String coverageDir) {
        this.coverageDir = coverageDir;
    }

    /**
     * The location of output coverage file
     *
     * @param outputPath The location of output file
     */
    public void setOutputPath(String outputPath) {
        this.outputPath = outputPath;
    }


    /**
     * Converts the coverage files into a spectrum coverage report
     */
    public void execute() throws BuildException {
        try {
            calculateStmtCoverage();
            // Runs only after counting, which sets convertedDoc and the counter array that this
            // step reads.
            this.buildSpectrumCoverageReport();
        } catch (NoSuchFileException e) {
            // A missing coverage directory or a missing source file ends up here, but only the
            // directory is named in the message; the cause names the missing file.
            throw new BuildException(String.format("Invalid dir %s", coverageDir), e);
        } catch (Exception e) {
            // Other failures fail the Ant build too, as no output file was written.
            throw new BuildException(e);
        }
    }


    /**
     * Pruning comes first so that empty file elements are gone before their source files are
     * looked up during mapping.
     */
    private void buildSpectrumCoverageReport() throws Exception {
        this.removeRedundantXMLTag();
        this.aggregateSpectrumCoverageLineCount();
        this.mappingLineNumberToFeature();
        FileWriterHelper.writeString(outputPath, convertedDoc.toString());
    }

    private void mappingLineNumberToFeature() throws Exception {

        Elements files = convertedDoc.select(XML_TAG_FILE);
        for (Element file : files) {
            String javaFilePath = file.attr("path");
            String relativeJavaFilePath = extractRelativePathFromJavaFilePath(javaFilePath);
            // Only the attribute is rewritten; the absolute path is still used below to read the
            // source file.
            file.attr("path", relativeJavaFilePath);

            String className = convertRelativeJavaFilePathToClass(relativeJavaFilePath);
            file.attr("name", className);

            Elements coverageMethodLines = file.select(XML_METHOD_LINE_SELECTOR);
            // Source lines come from the absolute path in the report, so a missing file surfaces
            // as NoSuchFileException in execute.
            try (Stream<String> stream = Files.lines(Paths.get(javaFilePath))) {
                String[] javaLines = stream.toArray(String[]::new);

                for (Element coverageMethodLine : coverageMethodLines) {
                    int lineNumber = Integer.parseInt(coverageMethodLine.attr("num"));
                    String featureBackwardTracingComment = javaLines[lineNumber - 2].trim();
                    Matcher matcher = featureMappingPattern.matcher(featureBackwardTracingComment);

                    if (matcher.find()) {
                        String feature = matcher.group("feature");
                        int beginLine;
                        int endLine;
                        try {
                            beginLine = Integer.parseInt(matcher.group("beginLine"));
                            endLine = Integer.parseInt(matcher.group("endLine"));
                            // This check only runs when the JVM has assertions enabled.
                            assert beginLine > 0 && endLine > 0 && beginLine <= endLine;
                        } catch (Exception ex) {
                            // Digits matched by the pattern fail to parse only when they overflow
                            // int.
                            throw new Exception(String.format("Invalid feature line number mapping\n%s\n[%s]", featureBackwardTracingComment, javaFilePath));
                        }


                        // For example, feature "F" and class "pkg.Graph" give "F.pkg.Graph".
                        String featureClassName = String.format("%s.%s", feature, className);
                        Element currentCoverageLine = coverageMethodLine;

                        // set feature for method line and the lines following it
                        while (currentCoverageLine != null) {
                            int currentLineNumber = Integer.parseInt(currentCoverageLine.attr("num"));
                            // Mapping is by line-number offset, e.g. with the method at num 40 and
                            // [12:30], num 45 maps to 17 and any num past 58 stops the walk. A
                            // later method with its own marker overwrites these attributes, since
                            // method lines are visited in document order.
                            int currentFeatureLineNumber = beginLine + (currentLineNumber - lineNumber);
                            if (currentFeatureLineNumber > endLine) {
                                break;
                            }
                            currentCoverageLine.attr("featureClass", featureClassName);
                            currentCoverageLine.attr("featureLineNum", String.valueOf(currentFeatureLineNumber));
                            currentCoverageLine = currentCoverageLine.nextElementSibling();
                        }

                    }

                }
            }
        }
    }


    private void removeRedundantXMLTag() {
        // Drops cond lines, metrics and class elements.
        convertedDoc.select(String.format("%s,%s,%s", XML_COND_LINE_SELECTOR, XML_TAG_METRICS, XML_TAG_CLASS)).remove();
        // File elements left with no children are then removed.
        for (Element element : convertedDoc.select(XML_TAG_FILE)) if (element.childrenSize() <= 0) element.remove();
    }

    private void aggregateSpectrumCoverageLineCount() {
        Elements lines = convertedDoc.select(XML_COV_LINE_SELECTOR);
        for (int i = 0; i < lines.size(); i++) {
            Element line = lines.get(i);
            // Replaces the execution count with the number of reports that ran the line, e.g. ran
            // in two of three reports gives count="2".
            line.attr(XML_ATTR_COUNT, String.valueOf(stmtAppearInTestsCounterContainer[i]));
            if (line.hasAttr(XML_ATTR_COMPLEXITY)) {
                line.removeAttr(XML_ATTR_COMPLEXITY);
            }
        }
    }


    private String extractRelativePathFromJavaFilePath(String javaFilePath) {
        Matcher matcher = javaFilePathPattern.matcher(javaFilePath);
        if (matcher.find()) {
            return matcher.group(1);
        } else {
            // This unchecked exception reaches execute as a generic failure.
            throw new InvalidPathException(javaFilePath, "Can't extract class name from java file path");
        }
    }


    private String convertRelativeJavaFilePathToClass(String relativeJavaFilePath) {
        // For example, "pkg/sub/Graph.java" becomes "pkg.sub.Graph".
        return relativeJavaFilePath.replace("/", ".").replaceFirst("\\.java$", "");
    }


    private void calculateStmtCoverage() throws IOException {
        Path[] filePaths;
        // The listing is not recursive and its order is not specified, so whichever report comes
        // first becomes the template. Every entry is parsed as a report, and a missing directory
        // throws NoSuchFileException.
        try (Stream<Path> list = Files.list(new File(coverageDir).toPath())) {
            filePaths = list.toArray(Path[]::new);
        }

        for (int i = 0; i <= filePaths.length - 1; i++) {
            Document doc = this.parseXMLDoc(filePaths[i]);
            Elements lines = doc.select(XML_COV_LINE_SELECTOR);
            // The directory must hold at least one report, or convertedDoc stays unset.
            if (i == 0) {
                // A clone is used so that the template stays separate from the document being
                // counted.
                this.initConverter(doc.clone(), lines.size());
            }

            // Each report must list its counted lines in the same order as the first report, as
            // counters are indexed by position.
            for (int j = 0; j <= lines.size() - 1; j++) {
                Element line = lines.get(j);
                int executedCount = Integer.parseInt(line.attr(XML_ATTR_COUNT));
                // A report adds at most one per line however often the line ran, e.g. counts 5 and
                // 0 across two reports add 1.
                if (executedCount > 0) {
                    stmtAppearInTestsCounterContainer[j]++;
                }
            }

        }
    }

    private Document parseXMLDoc(Path filePath) throws IOException {
        File file = filePath.toFile();
        FileInputStream fis = new FileInputStream(file);
        // A null charset lets jsoup detect the encoding; the XML parser keeps tag names as written
        // instead of building an HTML tree.
        return Jsoup.parse(fis, null, "", Parser.xmlParser());
    }

    private void initConverter(Document doc, int lineCount) {
        // The array is sized from the first report's counted lines.
        this.stmtAppearInTestsCounterContainer = new int[lineCount];
        this.convertedDoc = doc;
    }

}
