/*
 * Compiles small programs with ojc, runs them under java -ea and compares the exact output, so the
 * generated code goes through the JVM's verifier and must also print the right text; javap then
 * reads back class file versions and debug attributes. verifiedCodeRuns covers long and double
 * arithmetic and conversions, sparse switches, enum switches, nested try/catch/finally with
 * continue, break and return, and locals captured by anonymous and local classes; largeMethods
 * builds sources large enough to need wide instruction forms.
 */
package oracle.ojc.compiler;

import static oracle.ojc.compiler.CompilerTest.*;
import static oracle.ojc.compiler.LanguageTest.*;
import static org.junit.Assert.*;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Generated code runs with the verifier on; debug tables and class file versions. */
public class ByteCodeTest
{
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void verifiedCodeRuns() throws Exception {
    // compile returns "0\n" only when ojc exits with status 0 and prints nothing, so a warning
    // would fail this assertion too.
    assertEquals("0\n", compile(tmp.getRoot(), "-g", "B.java", """
      public class B {
        enum E { A, B, C, D }
        static long fib(int n) { long a = 0, b = 1; while (n-- > 0) { long t = a + b; a = b; b = t; } return a; }
        static String sw(int x) {
          switch (x) { case -1: return "m"; case 0: case 2: return "t"; case 5: return "f"; case 1000: return "k"; case 1 << 30: return "g"; default: return "."; }
        }
        static int en(E e) { switch (e) { case D: return 4; case B: return 2; default: return 0; } }
        static String tc(int x) {
          String s = "";
          for (int i = 0; i < 3; i++) {
            try {
              try { if (x == i) throw new RuntimeException("r" + i); if (i == 1) continue; s += "a"; }
              catch (RuntimeException e) { s += e.getMessage(); if (x == 2) return s + "!"; }
              finally { s += "f"; if (i == 2) break; }
            } finally { s += i; }
          }
          return s;
        }
        interface F { String f(); }
        public static void main(String[] args) {
          long l = 0x7fffffffffffL; double d = 1e300; float fl = 3.4e38f;
          l = l * 3 - (l >> 3) + (l % 1000) / 7 ^ 0xffL | 0x100L & l; d = d * 10 / 1e10 - 0.5; int i = (int) l; long dl = (long) d;
          System.out.println(fib(90) + " " + l + " " + d + " " + i + " " + dl + " " + (float) d + " " + fl * 10 + " " + (0.0 / 0 != 0.0 / 0) + (d > Double.NaN) + (l < 1L) + (-0.0 == 0.0) + (long) -1e30 + (int) Double.NaN);
          String r = ""; for (int x = -2; x < 7; x++) r += sw(x); r += sw(1000) + sw(1 << 30);
          for (E e : E.values()) r += en(e);
          System.out.println(r + " " + tc(0) + " " + tc(1) + " " + tc(2) + " " + tc(5));
          final long cap = 5L; final double dc = 0.5; final String str = "s";
          F f = new F() {
            int n = 1;
            public String f() { return new F() { public String f() { return str + cap + dc + n; } }.f() + cap; }
          };
          class Loc { long g() { return cap * 2; } }
          System.out.println(f.f() + new Loc().g());
          String cat = ""; StringBuilder ignored = null; char c = 'a';
          for (int k = 0; k < 4; k++) { cat += k + ":" + c++ + (k * 0.5) + (k % 2 == 0) + ","; }
          System.out.println(cat + ignored);
        }
      }
      """));
    // One line per println in main, in the same order; the leading 0 is java's exit status.
    assertEquals("0\n" + """
      2880067194370816120 404620279022035 1.0000000000000001E291 467 9223372036854775807 Infinity Infinity truefalsefalsetrue-92233720368547758080
      .mt.t..f.kg0204 r0f0f1af2 af0r1f1af2 af0f1r2f2 af0f1af2
      s50.51510
      0:a0.0true,1:b0.5false,2:c1.0true,3:d1.5false,null
      """, java(tmp.getRoot(), "B"));
  }

  /** Over 255 locals (wide), over 256 constants (ldc_w), a jump over 32 KB of code (goto_w). */
  @Test
  public void largeMethods() throws Exception {
    File d = tmp.getRoot();
    StringBuilder w = new StringBuilder();
    // 300 locals push slot numbers past 255, and 300 distinct string constants push the constant
    // pool past 256 entries.
    for (int i = 0; i < 300; i++)
      w.append("int v" + i + " = " + i + "; s += \"k" + i + "\";");
    assertEquals("0\n", compile(d, "", "W.java", "public class W { public static void main(String[] a) { String s = \"\"; " + w
      + " v299++; v298 += 2; long l = v297; double x = l * 1e9; s += v299 + v298 + x; System.out.println(s.length() + s.substring(s.length() - 12)); } }"));
    // The output is the string's length followed by its last 12 characters.
    assertEquals("0\n1104970000006E11\n", java(d, "W"));
    // 4500 copies of the statement sit between the continue and the loop's end, so that jump spans
    // more than 32 KB of code.
    assertEquals("0\n", compile(d, "", "G.java", "public class G { public static void main(String[] a) { int x = 0; "
      + "for (int i = 0; i < 2; i++) { if (i > 5) continue; " + "x = x * 31 + 7;".repeat(4500) + " } System.out.println(x); } }"));
    assertEquals("0\n1141952896\n", java(d, "G"));
  }

  @Test
  public void debugTablesAndVersions() throws Exception {
    File d = tmp.getRoot();
    String j = "public class J {\n  static int f(int a) {\n    int b = a * 2;\n    return b + 1;\n  }\n}\n";
    // javap comes from the same JDK as the running tests.
    String javap = System.getProperty("java.home") + "/bin/javap";
    assertEquals("0\n", compile(d, "-g", "J.java", j));
    String v = run(null, javap, "-v", "-cp", d.getPath(), "J");
    assertTrue(v, v.matches("(?s).*major version: 49\n.*line 3: 0\\s+line 4: 4\\s+LocalVariableTable:\\s+Start\\s+Length\\s+Slot\\s+Name\\s+Signature"
                            + "\\s+0\\s+8\\s+0\\s+a\\s+I\\s+4\\s+4\\s+1\\s+b\\s+I\\s.*SourceFile: \"J.java\".*"));
    // -g:lines with -target 1.4 gives major version 48 and keeps line numbers but drops the local
    // variable table.
    assertEquals("0\n", compile(d, "-g:lines -target 1.4", "J.java", j));
    v = run(null, javap, "-v", "-cp", d.getPath(), "J");
    assertTrue(v, v.contains("major version: 48\n") && v.contains("line 4: 4") && !v.contains("LocalVariableTable"));
    assertEquals("0\n", compile(d, "-g:none", "J.java", j));
    v = run(null, javap, "-v", "-cp", d.getPath(), "J");
    // -g:none leaves out all three debug attributes.
    assertFalse(v, v.contains("LineNumberTable") || v.contains("LocalVariableTable") || v.contains("SourceFile"));
  }
}
