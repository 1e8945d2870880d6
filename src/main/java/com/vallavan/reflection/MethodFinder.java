package com.vallavan.reflection;

import com.vallavan.loader.CustomLoader;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Stream;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.Task;
import org.apache.tools.ant.types.FileSet;
import org.apache.tools.ant.types.Path;
import org.apache.tools.ant.types.Reference;

/**
 * Ant task that loads every class in the filesets, lists all of their declared methods as test
 * cases in testcases.properties, and sets the given property to that file's absolute path.
 */
public class MethodFinder extends Task {

  private String testCasesListFileProperty = null;

    private List<FileSet> filesets = new ArrayList<>();
  private Path classpath;


    /**
   * Store a list of testcases in a properties file.
   *
   * @param testCasesListFileProperty Property holding the filename
   *                                    holding the list of test cases
   */
    public void setTestCasesListFileProperty(String testCasesListFileProperty) {
    this.testCasesListFileProperty = testCasesListFileProperty;
  }

    /**
     * Add a new single test source to the test suite.
     *
     */
    public void addFileset(FileSet fileset) {
        this.filesets.add(fileset);
    }

    /**
   * Set the classpath to be used for loading the classes.
   *
   * @param classpath an Path object containing the classpath.
   */
  public void setClasspath(Path classpath) {
    this.classpath = classpath;
  }

  /**
   * Gets the classpath to be used for loading the classes. Creates
   * an empty one if none already created.
   *
   * @return the classpath to be used for loading the classes.
   */
  public Path createClasspath() {
    if (this.classpath == null) {
        this.classpath = new Path(this.getProject());
      }
      // Returns a new nested path element, not the classpath itself.
      return this.classpath.createPath();
  }

  /**
   * Adds a reference to a CLASSPATH defined elsewhere.
   *
   * @param r a reference to a classpath
   */
  public void setClasspathRef(Reference r) {
    createClasspath().setRefid(r);
      }

      @Override
      public void execute() throws BuildException {
          Project project = getProject();
          CustomLoader loader = new CustomLoader();
          loader.setProject(project);
          loader.setClassPath(this.classpath);

    StringBuilder outputData = new StringBuilder();

          // A mutable counter that the lambda can change; ids keep counting across all filesets,
          // starting at detected_test_0.
          AtomicInteger i = new AtomicInteger();
          List<String> testCaseIds = new ArrayList<>();

          this.filesets.forEach(fileset -> fileset.forEach(file -> {
              Class clazz;
              try {
                  InputStream classInputStream = file.getInputStream();
                  clazz = loader.loadClass(classInputStream);
              } catch (IOException e) {
                  // One unreadable class stops the whole task.
                  throw new BuildException("Couldn't load class [" + e.getMessage() + "], in [" + file.getLocation().toString() + "]");
              }

              // Covers every declared method, private and helper ones included, but no inherited
              // methods.
              Method[] methods = clazz.getDeclaredMethods();
              String[] methodNameList = Stream.of(methods).map(Method::getName).toArray(String[]::new);
              String clazzName = clazz.getName();

              for (String methodName : methodNameList) {
                  String testCaseId = String.format("detected_test_%s", i.toString());
                  // For example "detected_test_0.class=a.B" and "detected_test_0.method=m".
                  outputData.append(String.format("%1$s.class=%2$s\n%1$s.method=%3$s\n", testCaseId, clazzName, methodName));
                  testCaseIds.add(testCaseId);
                  i.getAndIncrement();
              }
          }));

          String strTestCaseIds = String.format("testcases.list=%s\n", String.join(",", testCaseIds));
          // The list line is built last because the ids are only known after the scan, but it must
          // come first in the file.
          outputData.insert(0, strTestCaseIds);

          FileWriter fileWriter = null;
          // Relative to the JVM working directory and overwritten on each run.
          File file = new File("testcases.properties");
          try {
              fileWriter = new FileWriter(file);
              fileWriter.write(outputData.toString());
              fileWriter.close();
          }catch (IOException e){
              throw new BuildException(e.getMessage());
          }
          getProject().setProperty(testCasesListFileProperty, file.getAbsolutePath());
      }

}
