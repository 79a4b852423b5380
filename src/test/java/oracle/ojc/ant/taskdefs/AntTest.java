/*
 * Tests both Ant routes into the compiler: the javac adapter and the ojc task. build writes the
 * sources into a fresh directory, sets the user properties that the BUILD project file refers to,
 * runs one target with a logger that appends every message to log, and then runs Hello from the
 * output directory; fails expects the target to throw a BuildException instead. After the build
 * file runs, each test also sets up a task object by hand to check what it passes on.
 */
package oracle.ojc.ant.taskdefs;

import static oracle.ojc.compiler.CompilerTest.*;
import static org.junit.Assert.*;

import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.apache.tools.ant.BuildEvent;
import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.DefaultLogger;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.ProjectHelper;
import org.apache.tools.ant.taskdefs.Javac;
import org.apache.tools.ant.types.Commandline;
import org.apache.tools.ant.types.Path;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The two Ant entry points, driven through Ant's own API on a build.xml. */
public class AntTest
{
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /** Every message logged, as "priority text" lines. */
  private final StringBuilder log = new StringBuilder();

  /**
   * Four targets: adapter runs javac with OjcAdapter as compiler, task runs the ojc task, nofiles
   * omits the sources and baddeprecation passes an invalid deprecation value; each ${...} comes
   * from a setUserProperty call in build.
   */
  private static final String BUILD =
    "<project name='t' default='adapter'>\n"
    + "  <taskdef name='ojc' classname='oracle.ojc.ant.taskdefs.Ojc'/>\n"
    + "  <target name='adapter'>\n"
    + "    <mkdir dir='${out}'/>\n"
    + "    <javac srcdir='${src}' destdir='${out}' compiler='oracle.ojc.ant.taskdefs.OjcAdapter'\n"
    + "           bootclasspath='${jdk}' includeantruntime='false'/>\n"
    + "  </target>\n"
    + "  <target name='task'>\n"
    + "    <mkdir dir='${out}'/>\n"
    + "    <ojc executable='${ojc}' sourcepath='${src}' sourcefiles='${files}' destdir='${out}' bootclasspath='${jdk}'/>\n"
    + "  </target>\n"
    + "  <target name='nofiles'><ojc executable='${ojc}' destdir='${out}'/></target>\n"
    + "  <target name='baddeprecation'><ojc executable='${ojc}' sourcefiles='${files}' deprecation='maybe'/></target>\n"
    + "</project>\n";

  /** Runs target on the build file with src holding the given sources (name, text pairs). */
  private void build(String target, String... sources) throws Exception {
    // The src prefix ends in a space, so every source path holds one; out takes its name from src,
    // so each call writes to its own directory.
    File src = Files.createTempDirectory(tmp.getRoot().toPath(), "src ").toFile(), out = new File(tmp.getRoot(), "out" + src.getName());
    StringBuilder files = new StringBuilder();
    for (int i = 0; i < sources.length; i += 2)
      files.append(files.length() > 0 ? "," : "").append(write(src, sources[i], sources[i + 1]).getPath());
    File buildFile = write(tmp.getRoot(), "build.xml", BUILD);
    Project project = new Project();
    DefaultLogger logger = new DefaultLogger() {
      @Override
      public void messageLogged(BuildEvent event) {
        // The priority goes first so tests can match error lines as "0 ...", MSG_ERR being 0.
        log.append(event.getPriority()).append(' ').append(event.getMessage()).append('\n');
      }
    };
    logger.setMessageOutputLevel(Project.MSG_DEBUG);
    // Console output is discarded; log alone keeps the messages.
    logger.setOutputPrintStream(new PrintStream(OutputStream.nullOutputStream()));
    logger.setErrorPrintStream(new PrintStream(OutputStream.nullOutputStream()));
    project.addBuildListener(logger);
    project.init();
    project.setUserProperty("src", src.getPath());
    project.setUserProperty("out", out.getPath());
    project.setUserProperty("jdk", jdk());
    project.setUserProperty("files", files.toString());
    project.setUserProperty("ojc", new File(baseDir(), "bin/ojc").getPath());
    ProjectHelper.configureProject(project, buildFile);
    project.executeTarget(target);
    // Reached only when the target succeeded; the expected text is java's exit status 0 and
    // Hello's output.
    assertEquals("0\n" + EXPECTED, java(out, "Hello"));
  }

  private void fails(String target, String message, String... sources) throws Exception {
    try {
      build(target, sources);
      fail("no BuildException");
    } catch (BuildException e) {
      assertTrue(e.getMessage(), e.getMessage().contains(message));
    }
  }

  @Test
  public void javacAdapter() throws Exception {
    build("adapter", "Hello.java", HELLO, "Shapes.java", SHAPES);
    fails("adapter", "Compile failed", "Bad.java", BAD);
    assertTrue(log.toString(), log.toString().matches("(?s).*\n0 [^\n]*Bad\\.java:3: error #\\d+: .*\n\\d 1 error\n.*"));

    // The task's own boot class path is left as it was set.
    Javac javac = new Javac();
    javac.setProject(new Project());
    File src = tmp.newFolder("boot src");
    write(src, "Hello.java", HELLO);
    write(src, "Shapes.java", SHAPES);
    javac.setSrcdir(new Path(javac.getProject(), src.getPath()));
    javac.setBootclasspath(new Path(javac.getProject(), jdk()));
    javac.setClasspath(new Path(javac.getProject(), src.getPath()));
    javac.setCompiler(OjcAdapter.class.getName());
    javac.setIncludeantruntime(false);
    javac.execute();
    // execute must leave the boot class path exactly as set at 445.
    assertEquals(jdk(), javac.getBootclasspath().toString());
  }

  @Test
  public void ojcTask() throws Exception {
    build("task", "Hello.java", HELLO, "Shapes.java", SHAPES);
    fails("task", "OJC failed", "Bad.java", BAD);
    assertTrue(log.toString(), log.toString().matches("(?s).*\n0 [^\n]*Bad\\.java:3: error #\\d+: .*"));
    fails("nofiles", "packages or sourcefiles must be specified");
    fails("baddeprecation", "invalid value 'maybe' for deprecation parameter", "Hello.java", HELLO);

    Ojc ojc = new Ojc();
    ojc.setProject(new Project());
    // An empty lib.jar in the ext directory should show up at the end of -classpath.
    File ext = tmp.newFolder("ext dir"), jar = write(ext, "lib.jar", "");
    ojc.setExtdirs(ext.getPath());
    ojc.setEncoding("ISO-8859-1");
    ojc.setSourcepath(new Path(ojc.getProject(), ext.getPath()));
    ojc.setSourcefiles("A.java");
    // getCommandLine yields one string; splitting it back gives the arguments, so each check reads
    // the value after its option.
    List<String> args = Arrays.asList(Commandline.translateCommandline(ojc.getCommandLine()));
    assertTrue(args.toString(), args.get(args.indexOf("-classpath") + 1).endsWith(File.pathSeparator + jar.getPath())
               && args.get(args.indexOf("-encoding") + 1).equals("ISO-8859-1") && args.get(args.indexOf("-sourcepath") + 1).equals(ext.getPath()));
  }
}
