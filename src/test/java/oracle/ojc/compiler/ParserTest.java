/*
 * Compiles small sources into a temporary folder, then checks either the reported diagnostics or,
 * for a valid program, the compile output and what the program prints.
 */
package oracle.ojc.compiler;

import static oracle.ojc.compiler.CompilerTest.*;
import static oracle.ojc.compiler.LanguageTest.*;
import static org.junit.Assert.*;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Syntax and literal errors at their lines, parsing going on; literals, escapes and comments. */
public class ParserTest
{
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void syntaxErrorsAtTheirLines() throws Exception {
    assertEquals("1 3e1 5e1 6e5 7e3 8e5 9e5 9e5 10e3", messages(compile(tmp.getRoot(), "", "P.java", """
      class P {
        void f() {
          int x = ;
        }
        void g() { foo(1 2); }
        int h = 2147483648;
        char c = 'ab';
        long k = 9223372036854775808L; int m = -2147483648; long n = -9223372036854775808L;
        float f = 1e40f; double d = 1e400;
        String s = "abc
      }
      """)));
    // A file with errors must not leave a class file.
    assertFalse(new File(tmp.getRoot(), "P.class").exists());
  }

  @Test
  public void literalsEscapesAndComments() throws Exception {
    assertEquals("0\n", compile(tmp.getRoot(), "", "T.java", """
      /* block */ public class T { // line
        /** doc */ static int \\u0061b = 0x1F + 017 + 0X10 + 'A';
        public static void main(String[] args) {
          long l = 0xFFFFFFFFFFL + 9223372036854775807L + 0777L; int m = -2147483648, h = 0xffffffff;
          double d = 1e3 + .5 + 2. + 1.5e-3d + 0x1p4; float f = 1.5e2f + 3F + 2f;
          String s = "q\\"\\u00e9\\t\\101\\7\\\\\\n'/*//" + '\\'' + '"' + '\\u0041' + '\\0' + '\\377', o = "";
          for (char c : s.toCharArray()) o += (int) c + ",";
          System.out.println(ab + " " + l + " " + m + h + " " + d + " " + f + " " + -9223372036854775808L + " " + o);
        }
      }
      """));
    // Here ab is 31+15+16+65 = 127, and l wraps: Long.MAX_VALUE + 1099511627775 + 511 gives
    // -9223370937343147523. The values m and h are joined as strings, giving -2147483648-1.
    assertEquals("0\n127 -9223370937343147523 -2147483648-1 1018.5015 155.0 -9223372036854775808 113,34,233,9,65,7,92,10,39,47,42,47,47,39,34,65,0,255,\n", java(tmp.getRoot(), "T"));
  }
}
