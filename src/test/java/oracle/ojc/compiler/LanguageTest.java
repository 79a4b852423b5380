/*
 * Compiles whole programs with ojc and checks both what they print and which numbered messages the
 * checks give. compile writes (name, text) pairs into a directory and compiles them there with
 * extra options; messages shrinks ojc's result to a compact status-and-codes string so one
 * assertion can state every expected error and warning. everyConstructRuns runs one large program
 * over a wide range of constructs, eachCheckHasItsError puts one fault on each line, and flowRules
 * sets flow-correct code against code that must be rejected.
 */
package oracle.ojc.compiler;

import static oracle.ojc.compiler.CompilerTest.*;
import static org.junit.Assert.*;

import java.io.File;
import java.util.*;
import java.util.stream.Collectors;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The whole language compiled and run; the checks' numbered errors and warnings. */
public class LanguageTest
{
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /** Writes the (name, text) files into dir, compiles them with the options and -d dir; returns ojc's result. */
  static String compile(File dir, String options, String... files) throws Exception {
    // Options come as one space-separated string; empty pieces are skipped, so "" adds none.
    List<String> args = new ArrayList<String>();
    for (String o : options.split(" "))
      if (!o.isEmpty())
        args.add(o);
    // -d points at the same directory the sources are written to, so classes land next to them.
    args.addAll(Arrays.asList("-d", dir.getPath()));
    // files alternates names and texts, so it must have even length.
    for (int i = 0; i < files.length; i += 2)
      args.add(write(dir, files[i], files[i + 1]).getPath());
    return ojc(args.toArray(new String[0]));
  }

  /** ojc's result as "STATUS LINEeN LINEwN ..." (error/warning #N), sorted by line; other lines unchanged. */
  static String messages(String result) {
    String[] l = result.split("\n");
    // Each message line reduces to line, kind letter and number: "Bad.java:3: error #13: text"
    // becomes "3e13", and a result of "1" and that line becomes "1 3e13".
    return l[0] + Arrays.stream(l, 1, l.length).map(s -> s.replaceAll("^\\S*\\.java:(\\d+): ([ew])(rror|arning) #(\\d+): .+", "$1$2$4"))
      .sorted(Comparator.comparingInt(s -> s.matches("\\d+[ew]\\d+") ? Integer.parseInt(s.split("[ew]")[0]) : 0))
      .map(s -> " " + s).collect(Collectors.joining());
  }

  @Test
  public void everyConstructRuns() throws Exception {
    // The program mixes inheritance, initializers, enums with bodies, generics, inner, local and
    // anonymous classes, boxing, labeled loops, switches, try/finally, assert and most operators,
    // printing a line per group.
    String r = compile(tmp.getRoot(), "", "L.java", """
      import java.util.*;
      import static java.lang.Math.max;
      import static java.lang.Integer.*;
      
      interface Shape { int SIDES = 4; double area(); }
      abstract class Base implements Shape {
        static int made; String name;
        static { made = 100; }
        { made++; }
        Base(String n) { name = n; }
        Base() { this("base"); }
        public String toString() { return name + ":" + area(); }
      }
      public class L extends Base {
        enum Op {
          ADD("+") { int ap(int a, int b) { return a + b; } },
          MUL("*") { int ap(int a, int b) { return a * b; } };
          final String sym;
          Op(String s) { sym = s; }
          abstract int ap(int a, int b);
        }
        static class Box<T extends Comparable<T>> { T v; Box(T v) { this.v = v; } boolean gt(T o) { return v.compareTo(o) > 0; } }
        class In { int get() { return secret++ * 2 + L.this.secret; } }
        private int secret = 7;
        private static String hid() { return "h"; }
        static final int K = 3 * 4;
        L() { super("L"); }
        public double area() { return 2.5; }
        @Override public String toString() { return "<" + super.toString() + ">"; }
        static int sum(int... xs) { int s = 0; for (int x : xs) s += x; return s; }
        static <T extends Comparable<T>> T maxOf(Iterable<T> it) { T b = null; for (T x : it) if (b == null || x.compareTo(b) > 0) b = x; return b; }
        static String sw(int x) { String r = ""; switch (x) { case 1: r += "a"; case 2: r += "b"; break; case 50: r = "c"; break; default: r = "d"; } return r; }
        static String en(Op o) { switch (o) { case ADD: return "add"; default: return "other"; } }
        static int tr(int x) {
          int r = 0;
          try { try { if (x == 0) throw new IllegalStateException(); r = 10 / (x - 1); } finally { r += 100; } }
          catch (IllegalStateException e) { r = -1; } catch (ArithmeticException e) { r = -2; }
          return r;
        }
        static int fin() { try { return 1; } finally { System.out.print("fin "); } }
        @SuppressWarnings({ "unchecked", "rawtypes" }) public static void main(String[] args) {
          L l = new L();
          System.out.println(l + " " + made + " " + l.new In().get() + hid() + SIDES + K);
          System.out.println(Op.ADD.ap(2, 3) + Op.MUL.sym + Op.MUL.ap(2, 3) + Op.valueOf("MUL").ordinal() + Op.values().length + en(Op.MUL) + en(Op.ADD));
          List<String> ls = new ArrayList<String>(); ls.add("b"); ls.add("c"); ls.add("a");
          String m = maxOf(ls);
          System.out.println(new Box<Integer>(5).gt(3) + m + sum() + sum(1, 2, 3) + max(3, 8) + MAX_VALUE + parseInt("5"));
          final int base = 10;
          class Loc { int f(int x) { return x + base; } }
          Shape an = new Shape() { public double area() { return base * 1.5; } };
          System.out.println(new Loc().f(1) + " " + an.area());
          Integer bx = 7; int ub = bx; Object ob = 5; bx++;
          List<Integer> li = new ArrayList<Integer>(); li.add(ub); li.add(40);
          int tot = 0; for (int v : li) tot += v;
          System.out.println(bx + " " + ob + " " + tot + " " + (li.get(1) + bx));
          int acc = 0;
          outer:
          for (int i = 0; i < 5; i++) {
            for (int j = 0; ; j++) {
              if (j == 2) continue outer;
              if (i == 3) break outer;
              acc += i * 10 + j;
            }
          }
          int k = 0; do { k += 3; } while (k < 10);
          int w = 1; while (w < 100) w *= 3;
          if (k > w) ; else acc = -acc;
          System.out.println(acc + " " + k + " " + w);
          System.out.println(sw(1) + sw(2) + sw(50) + sw(7) + tr(0) + tr(1) + tr(3) + fin());
          synchronized (l) { System.out.println("sync"); }
          try { assert k < 0 : "k=" + k; } catch (AssertionError e) { System.out.println(e.getMessage()); }
          int[][] g = { { 1, 2 }, { 3 }, new int[2] };
          int s = 0; for (int[] row : g) for (int c : row) s += c;
          System.out.println(s + " " + g.length + g[2].length);
          int x = 7, y = -3;
          System.out.println((x + y) + " " + (x - y) + " " + x * y + " " + x / y + " " + x % y + " " + (x << 2) + (y >> 1) + (y >>> 28) + " " + (x & 3) + (x | 8) + (x ^ 5) + ~x + -x + +x);
          System.out.println((x < y) + " " + (x > y) + (x <= 7) + (x >= 8) + (x == 7) + (x != 7) + (x > 0 && y > 0) + (x > 0 || y > 0) + !(x > 0) + (x > 0 ? "p" : "n") + (ob instanceof Integer));
          int c = 5; c += 2; c -= 1; c *= 3; c /= 4; c %= 3; c <<= 4; c >>= 1; c >>>= 1; c &= 12; c |= 3; c ^= 6;
          int p = c++ + ++c - c-- - --c;
          long lg = 1L << 40; lg += MAX_VALUE; double d = lg / 3.0; float f = 1.5f; char ch = 'A'; ch++; byte b = (byte) 200; short sh = (short) 70000;
          System.out.println(c + " " + p + " " + lg + " " + (long) d + " " + f * 2 + ch + (char) (ch + 1) + " " + b + " " + sh + " " + (int) 3.9 + " " + (MAX_VALUE + 1) + " " + 7.5 % 2 + " " + (-1L >>> 60));
          int[] ar = new int[3]; ar[0] += 5; ar[1]++; ++ar[2]; ar[2] <<= 3; l.secret -= 2;
          String st = "x"; st += ch; st += 1.5; boolean fl = false; fl |= true; fl &= !fl; fl ^= true; Integer cb = x > 3 ? x : null;
          System.out.println(ar[0] + ar[1] + ar[2] + st + fl + cb + l.secret);
          Object o = "str"; String n = null;
          System.out.println(((String) o).length() + n + true + 'c' + 1.25 + String.class.getName() + int.class + int[].class.getName());
          Byte bb = 127; bb++; Character cc = 'y'; ++cc; int sd = 1; sd <<= bx;
          System.out.println(bb + " " + cc + sd);
        }
      }
      """);
    // A clean compile: status 0 and no error text, so a failure shows ojc's messages rather than a
    // missing class.
    assertTrue(r, r.startsWith("0\n") && !r.contains("error"));
    // One line per println in main; the assert line prints "k=12" because java runs with -ea.
    assertEquals("0\n" + """
      <L:2.5> 101 22h412
      5*612otheradd
      truec06821474836475
      11 15.0
      8 5 47 48
      -63 12 243
      fin abbcd-1-21051
      sync
      k=12
      6 32
      4 10 -21 -2 1 28-215 3152-8-77
      false truetruefalsetruefalsefalsetruefalseptrue
      1 0 1101659111423 367219703807 3.0BC -56 4464 3 -2147483648 1.5 15
      14xB1.5true76
      3nulltruec1.25java.lang.Stringint[I
      -128 z256
      """, java(tmp.getRoot(), "L"));
  }

  @Test
  public void eachCheckHasItsError() throws Exception {
    File d = tmp.getRoot();
    assertEquals("1 2e13 3e11 4e12 5e54 6e14 7e15 8e1 9e54", messages(compile(d, "", "Bad.java", """
      class Bad {
        int f() { int x; return x; }
        int g() { }
        void h() { return; h(); }
        void i() { int i = "s"; }
        void j() { throw new Exception(); }
        void k() { break; }
        void l(int y) { case 1: y++; }
        void m(int i) { Long l; l = i; }
      }
      """)));
    // Errors stop Bad.class from being written.
    assertFalse(new File(d, "Bad.class").exists());
    assertEquals("0 4w203 5w202", messages(compile(d, "", "Warn.java", """
      class Warn {
        int x;
        Warn(int x) { this.x = x; }
        void a(int y) { x = x;
          switch (y) { case 1: y++; case 2: y--; }
          switch (y) { case 1: case 2: y++; break; case 3: return; default: } }
      }
      """)));
    // Warnings alone still let the class be written.
    assertTrue(new File(d, "Warn.class").isFile());
  }

  /** Definite assignment, reachability and exceptions: no false errors, and the errors where due. */
  @Test
  public void flowRules() throws Exception {
    File d = tmp.getRoot();
    // Each method assigns or exits along every path, including a while (true) left by break, if
    // (false), a labeled block and a rethrown checked exception, so nothing may be reported.
    assertEquals("0\n", compile(d, "", "Ok.java", """
      class Ok {
        final int f; static final int S;
        static { S = 1; }
        Ok(boolean c) { if (c) f = 1; else f = 2; }
        int a(boolean c, int n) {
          int x, y, z, w; boolean b;
          if (c) x = 1; else x = 2;
          switch (n) { case 1: y = 1; break; default: y = 2; }
          while (true) { z = 3; break; }
          try { w = 1; } catch (RuntimeException e) { w = 2; }
          if (c && (b = true)) return b ? x : 0;
          for (;;) { if (n > 0) break; }
          do { n--; } while (n > 0);
          if (false) { return 0; }
          return x + y + z + w;
        }
        int b(int n) { while (true) { if (n++ > 5) return n; } }
        int c() { throw new IllegalStateException(); }
        void d() throws java.io.IOException { try { throw new java.io.FileNotFoundException(); } catch (java.io.FileNotFoundException e) { throw e; } finally { } }
        void e() { try { d(); } catch (Exception e) { } }
        int g(int n) { L: { if (n > 0) break L; return 0; } return 1; }
      }
      """));
    assertEquals("1 3e13 9e13 9e13 9e13 11e12 12e14 13e11", messages(compile(d, "", "Flow.java", """
      class Flow {
        final int f;
        Flow(boolean c) { if (c) f = 1; }
        int a(boolean c, int n) {
          int x, y, z;
          if (c) x = 1;
          switch (n) { case 1: y = 1; }
          while (c) { z = 3; }
          return x + y + z;
        }
        void b() { while (true) { } int q; }
        void d() { try { throw new java.io.IOException(); } catch (RuntimeException e) { } finally { } }
        int e(int n) { if (n > 0) return 1; }
        void g() { for (;;) { } }
        void h() { L: while (true) { continue L; } }
      }
      """)));
    // As with Bad, errors mean no class file.
    assertFalse(new File(d, "Flow.class").exists());
  }
}
