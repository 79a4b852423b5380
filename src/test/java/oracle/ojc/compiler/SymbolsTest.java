/*
 * Compiles sources that use library collections, a bounded generic class, wildcards and
 * inheritance, then checks the printed results or the reported diagnostics. Diagnostics are
 * expected as tokens led by the source line, counted from the first line of each text block. Each
 * test compiles into the same temporary folder that it later runs from.
 */
package oracle.ojc.compiler;

import static oracle.ojc.compiler.CompilerTest.*;
import static oracle.ojc.compiler.LanguageTest.*;
import static org.junit.Assert.*;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Library and own generic classes, method lookup and its errors. */
public class SymbolsTest
{
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void libraryAndGenerics() throws Exception {
    // The nested Nums class checks that the bound T extends Number lets doubleValue be called on
    // T, and that a field of type List<T> can be passed where List<? extends Number> is expected.
    assertEquals("0\n", compile(tmp.getRoot(), "", "S.java", """
      import java.util.*;
      public class S {
        static class Nums<T extends Number> {
          List<T> xs = new ArrayList<T>();
          void add(T t) { xs.add(t); }
          T first() { return xs.get(0); }
          double total() { double t = 0; for (T x : xs) t += x.doubleValue(); return t; }
        }
        static double sum(List<? extends Number> l) { return l.get(0).doubleValue() + l.size(); }
        public static void main(String[] a) {
          ArrayList<String> l = new ArrayList<String>(); l.add("b"); l.add("a");
          String s = l.get(1).toUpperCase() + Collections.max(l).length();
          HashMap<String, Integer> m = new HashMap<String, Integer>(); m.put("x", 41);
          int v = m.get("x") + 1;
          for (Map.Entry<String, Integer> e : m.entrySet()) v += e.getValue();
          StringBuilder sb = new StringBuilder();
          for (Iterator<String> it = l.iterator(); it.hasNext(); ) sb.append(it.next().charAt(0));
          Nums<Integer> n = new Nums<Integer>(); n.add(3); n.add(4);
          int f = n.first();
          System.out.println(s + v + sb + sb.length() + f + n.first().compareTo(5) + n.total() + sum(n.xs) + m.containsKey("y") + Character.toUpperCase('q'));
        }
      }
      """));
    // Traced: "A" + max("b").length() gives A1, v = 41+1+41 = 83, sb is "ba" with length 2,
    // first() is 3, 3 compareTo 5 is -1, total() is 7.0, and sum gives 3.0+2 = 5.0.
    assertEquals("0\nA183ba23-17.05.0falseQ\n", java(tmp.getRoot(), "S"));
  }

  @Test
  public void lookupErrors() throws Exception {
    assertEquals("1 4e9 5e9 6e68 7e7 8e8 9e10 10e18 14e19 16e9 17e9", messages(compile(tmp.getRoot(), "", "E.java", """
      import java.util.*;
      class E<T extends Number> {
        void f(List<String> l) {
          l.nosuch();
          l.add(5);
          E<String> e = null;
          int a = undefinedVar;
          Nosuch n;
          m(1, 1);
          int l = 2;
        }
        void m(Integer a, int b) { }
        void m(int a, Integer b) { }
        void m(int a, Integer b) { }
        <U extends Comparable<U>> U mx(U u) { return u; }
        void g() { mx(new Object());
          new ArrayList<String>().get("x"); }
      }
      """)));
    assertEquals("1 2e8", messages(compile(tmp.getRoot(), "", "p/Outer.java",
      "package p;\npublic class Outer { public static class Inner { public static class Deep { } } public static class Sibling { } }\n",
      "T.java", "import p.Outer.Inner.*;\nclass T { Deep d; Sibling s; }\n")));
  }

  @Test
  public void inheritanceRules() throws Exception {
    assertEquals("1 3e70 4e71 5e72 6e73 7e74", messages(compile(tmp.getRoot(), "", "O.java", """
      class B { final void f() {} void g() {} public void h() {} int i() { return 0; } void j() {} }
      class O extends B {
        void f() {}
        static void g() {}
        void h() {}
        long i() { return 0; }
        void j() throws Exception {}
      }
      """)));
    assertEquals("1 4e75", messages(compile(tmp.getRoot(), "", "Q.java", """
      class A { class In { } }
      interface I { class In { } }
      class B extends A implements I { }
      class Q { void f(B b) { b.new In(); } }
      """)));
    assertEquals("0\n", compile(tmp.getRoot(), "", "P.java", """
      public class P { private int k; P(int k) { this.k = k; }
        String g() { return new P(-1) { public String toString() { return "" + k; } }.toString(); }
        public static void main(String[] a) { System.out.println(new P(5).g()); } }
      """));
    // The private k is not inherited by the anonymous subclass, so inside it k refers to the
    // enclosing P(5) and prints 5, not -1.
    assertEquals("0\n5\n", java(tmp.getRoot(), "P"));
  }
}
