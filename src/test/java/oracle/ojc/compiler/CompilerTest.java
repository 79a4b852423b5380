package oracle.ojc.compiler;

import static org.junit.Assert.*;

import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The command line, Compiler.compile(String[]), on small sources written here. */
public class CompilerTest
{
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  public static final String HELLO =
    "import java.util.List;\n"
    + "public class Hello {\n"
    + "  public static void main(String[] args) {\n"
    + "    System.out.println(\"Hello, world\");\n"
    + "    List<Shape> shapes = Shapes.all();\n"
    + "    System.out.println(\"total \" + Shapes.total(shapes));\n"
    + "  }\n"
    + "}\n";

  public static final String SHAPES =
    "import java.util.ArrayList;\n"
    + "import java.util.List;\n"
    + "abstract class Shape { abstract double area(); }\n"
    + "class Square extends Shape { double s; Square(double s) { this.s = s; } double area() { return s * s; } }\n"
    + "class Rect extends Shape { double w, h; Rect(double w, double h) { this.w = w; this.h = h; } double area() { return w * h; } }\n"
    + "public class Shapes {\n"
    + "  static List<Shape> all() { List<Shape> l = new ArrayList<Shape>(); l.add(new Square(2)); l.add(new Rect(2, 3)); return l; }\n"
    + "  static double total(List<Shape> l) { double t = 0; for (Shape s : l) t += s.area(); return t; }\n"
    + "}\n";

  public static final String BAD = "class Bad {\n  void f() {\n    int x = \"s\";\n  }\n}\n";

  public static final String EXPECTED = "Hello, world\ntotal 10.0\n";

  /** The project directory (Maven's basedir). */
  public static File baseDir() {
    // Maven sets basedir; without it the working directory is used.
    return new File(System.getProperty("basedir", System.getProperty("user.dir"))).getAbsoluteFile();
  }

  /** The JDK's class library as a class directory, extracted once with jimage. */
  public static synchronized String jdk() throws Exception {
    // The directory is built once and reused by later runs; synchronized stops two callers in this
    // JVM from extracting at the same time.
    File lib = new File(baseDir(), "target/jdk/java.base");
    if (!lib.isDirectory()) {
      String home = System.getProperty("java.home");
      // Extracting into a temporary directory and renaming afterwards means lib only appears once
      // it is complete, which the isDirectory check above relies on.
      File tmp = Files.createTempDirectory(new File(baseDir(), "target").toPath(), "jdk").toFile();
      run(null, home + "/bin/jimage", "extract", "--dir", tmp.getPath(), "--include",
          "regex:/java.base/.*", home + "/lib/modules");
      lib.getParentFile().mkdirs();
      new File(tmp, "java.base").renameTo(lib);
      tmp.delete();
      assertTrue(lib.isDirectory());
    }
    return lib.getPath();
  }

  public static File write(File dir, String name, String text) throws IOException {
    File f = new File(dir, name);
    // Creates parent directories for names such as p/A.java.
    f.getParentFile().mkdirs();
    Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
    return f;
  }

  /** Runs a command in dir (null = here); returns its exit status and then its output. */
  public static String run(File dir, String... command) throws Exception {
    // Standard error is merged in, so messages land in the returned text.
    ProcessBuilder pb = new ProcessBuilder(command).redirectErrorStream(true);
    if (dir != null)
      pb.directory(dir);
    Process p = pb.start();
    // All output is read before waitFor, so a child filling its pipe cannot block forever.
    String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    return p.waitFor() + "\n" + out;
  }

  public static String java(File classes, String main) throws Exception {
    // -ea makes assert statements in the compiled programs run.
    return run(null, System.getProperty("java.home") + "/bin/java", "-ea", "-cp", classes.getPath(), main);
  }

  /** Compiler.compile(args) with -bootclasspath; returns the status, a newline and what it printed. */
  static String ojc(String... args) throws Exception {
    ArrayList<String> all = new ArrayList<String>(Arrays.asList("-bootclasspath", jdk()));
    all.addAll(Arrays.asList(args));
    PrintStream err = System.err;
    ByteArrayOutputStream buf = new ByteArrayOutputStream();
    // The tests find the compiler's messages in this captured stream; the finally restores the old
    // stream even if compile throws.
    System.setErr(new PrintStream(buf, true, "UTF-8"));
    int status;
    try {
      status = Compiler.compile(all.toArray(new String[0]));
    } finally {
      System.setErr(err);
    }
    // For example a clean run gives "0\n" and one error gives "1\n" followed by the message lines.
    return status + "\n" + buf.toString("UTF-8");
  }

  private String[] sources() throws IOException {
    File src = tmp.getRoot();
    return new String[] { write(src, "Hello.java", HELLO).getPath(), write(src, "Shapes.java", SHAPES).getPath() };
  }

  @Test
  public void compilesAndRuns() throws Exception {
    File out = tmp.newFolder("out");
    String[] src = sources();
    // Compiles both sample files into out, then runs Hello from there.
    assertEquals("0\n", ojc("-d", out.getPath(), "-s", src[0], src[1]));
    assertEquals("0\n" + EXPECTED, java(out, "Hello"));
  }

  @Test
  public void errorsGiveFileLineAndStatus() throws Exception {
    File bad = write(tmp.getRoot(), "Bad.java", BAD);
    String result = ojc("-d", tmp.newFolder("out").getPath(), bad.getPath());
    assertTrue(result, result.matches("(?s)1\n.*Bad\\.java:3: error #\\d+: .*"));
  }

  @Test
  public void unavailableAndUnknownOptions() throws Exception {
    String hello = sources()[0];
    // Each option problem ends the run with status 1 and exactly one numbered message.
    assertEquals("1\nerror #34: option -make is not available in this compiler\n", ojc("-make", "x", hello));
    assertEquals("1\nerror #33: unknown option -frobnicate\n", ojc("-frobnicate", hello));
    assertEquals("1\nerror #35: invalid value 1.9 for option -source\n", ojc("-source", "1.9", hello));
  }

  @Test
  public void optionsDoWhatTheySay() throws Exception {
    String[] src = sources();
    File out = tmp.newFolder("o1");
    assertEquals("0\n", ojc("-nowrite", "-d", out.getPath(), src[0], src[1]));
    // -nowrite still checks the sources but leaves out empty.
    assertEquals(0, out.list().length);
    // -exclude takes a semicolon-separated list of class names whose class files are not written;
    // the other classes still are.
    assertEquals("0\n", ojc("-exclude", "Shapes;Square", "-d", out.getPath(), src[0], src[1]));
    assertTrue(new File(out, "Hello.class").isFile() && new File(out, "Rect.class").isFile());
    assertFalse(new File(out, "Shapes.class").exists() || new File(out, "Square.class").exists());
    // The samples use generics and for-each loops, and with -source 1.4 the run must report an
    // error.
    String r = ojc("-source", "1.4", "-nowrite", src[0], src[1]);
    assertTrue(r, r.startsWith("1\n") && r.contains("error #"));

    File tree = tmp.newFolder("tree");
    write(tree, "p/A.java", "package p;\npublic class A { }\n");
    write(tree, "p/q/B.java", "package p.q;\npublic class B { }\n");
    write(tree, "p/x/C.java", "package p.x;\nclass C { bad }\n");
    File o2 = tmp.newFolder("o2"), o3 = tmp.newFolder("o3");
    // -recurse takes in subpackages of p while -rx x skips p.x, whose C.java would fail; without
    // -recurse only p itself is compiled.
    assertEquals("0\n", ojc("-recurse", "-rx", "x", "-p", "p", "-sourcepath", tree.getPath(), "-d", o2.getPath()));
    assertTrue(new File(o2, "p/A.class").isFile() && new File(o2, "p/q/B.class").isFile());
    assertEquals("0\n", ojc("-p", "p", "-sourcepath", tree.getPath(), "-d", o3.getPath()));
    assertTrue(new File(o3, "p/A.class").isFile() && !new File(o3, "p/q/B.class").exists());

    File sp = tmp.newFolder("sp"), o4 = tmp.newFolder("o4");
    write(sp, "B.java", "import java.util.List;\npublic class B { int m(List<String> l) { return l.size(); } }\n");
    File a = write(tmp.getRoot(), "A.java", "import java.util.List;\nimport java.util.ArrayList;\npublic class A {\n  public static void main(String[] args) {\n"
                   + "    List<String> l = new ArrayList<String>();\n    l.add(\"x\");\n    System.out.println(new B().m(l));\n  }\n}\n");
    // B is not on the command line; it is found through -sourcepath and compiled along with A.
    assertEquals("0\n", ojc("-sourcepath", sp.getPath(), "-d", o4.getPath(), a.getPath()));
    assertEquals("0\n1\n", java(o4, "A"));

    File dep = write(tmp.getRoot(), "Dep.java", "class Dep { Integer i = new Integer(5); }\n");
    // new Integer(int) is deprecated, but warning 200 appears only with -deprecation, and -nowarn
    // suppresses it again.
    assertEquals("0\n", ojc("-nowrite", dep.getPath()));
    r = ojc("-nowrite", "-deprecation", dep.getPath());
    assertTrue(r, r.matches("(?s)0\n.*Dep\\.java:1: warning #200: .*"));
    assertEquals("0\n", ojc("-nowrite", "-deprecation", "-nowarn", dep.getPath()));
    r = ojc("-nowrite", "-msglimit:1", write(tmp.getRoot(), "Bad2.java", "class Bad2 { int a = \"\"; int b = \"\"; }\n").getPath());
    // Bad2 has two errors; with -msglimit:1 the text holds just the status line and one message.
    assertEquals(r, 2, r.split("\n").length);
  }
}
