package oracle.ojc.compiler;

import java.io.File;
import java.nio.charset.Charset;
import java.util.*;
import oracle.ojc.interfaces.*;
import oracle.ojc.storage.DirectoryStorage;
import oracle.ojc.storage.JarStorage;

/** What one compilation is asked to do, and where it finds classes and sources. */
public class Options
{
  /** Asked before parsing, checking and writing each file; null = everything allowed. */
  public IdeEnv env;

  /**
   * env may be null, in which case nothing is refused.
   */
  public Options(IdeEnv env) {
    this.env = env;
  }

  public Log log;

  public boolean lineNumbers = true;

  public boolean sourceFile = true;

  public boolean codecoach;

  public boolean localVariables;

  public boolean noquiet;

  public boolean verbose;

  public boolean verbosePath;

  /** -deprecation: warn about uses of deprecated classes and members. */
  public boolean deprecation;

  /** -nowrite: check only. */
  public boolean nowrite;

  /** -strictfp: ACC_STRICT on every method. */
  public boolean strictFP;

  /** -msglimit:N: print at most N messages; negative = no limit. */
  public int msglimit = -1;

  /** Versions as major*100 + minor*10: 110..150. */
  public int sourceJDKVersion = 150;

  public int targetJDKVersion = 150;

  /** Dotted names of classes checked but not written (their nested classes too). */
  public ArrayList<String> excludeClasses;

  /** Charset name of the sources; null = the platform's. */
  public String encoding;

  /** -bootclasspath; null = the system property sun.boot.class.path. */
  public String bootclasspathStr;

  /** -classpath; null = ".". */
  public String classpathStr;

  /** -sourcepath (entries split on ';' or File.pathSeparator); null = the class path. */
  public String sourcepathStr;

  public String destinationDir;

  private ArrayList<Storage> classPath, sourcePath;

  /** The non-empty pieces of str between any of the characters of separator. */
  public static String[] stringToArray(String str, String separator) {
    // A null string gives an empty array, and empty pieces are dropped. For example, "a;;b" split
    // on ";" gives ["a", "b"].
    if (str == null)
      return new String[0];
    StringTokenizer st = new StringTokenizer(str, separator);
    String[] result = new String[st.countTokens()];
    for (int i = 0; i < result.length; i++)
      result[i] = st.nextToken().trim();
    return result;
  }

  /** The canonical name of a supported charset, null for null, else the name as given. */
  public static String getEncoding(String encoding) {
    if (encoding == null || encoding.length() == 0)
      return null;
    // Charset.forName throws a RuntimeException for an illegal or unsupported name. In that case
    // the name is kept as given.
    try {
      return Charset.forName(encoding).name();
    } catch (RuntimeException e) {
      return encoding;
    }
  }

  /** 1.1 .. 1.5 (or 1 .. 5) as 110 .. 150; -1 for anything else. */
  static int parseVersion(String v) {
    if (v == null)
      return -1;
    // "1.4" and "4" both give 140. "1.6", "10" and "" give -1.
    if (v.startsWith("1."))
      v = v.substring(2);
    return v.length() == 1 && v.charAt(0) >= '1' && v.charAt(0) <= '5' ? 100 + 10 * (v.charAt(0) - '0') : -1;
  }

  /** The class path storages: boot class path first. */
  ArrayList<Storage> getClassPath() {
    // Built once and cached. Later changes to bootclasspathStr or classpathStr have no effect.
    if (classPath == null) {
      classPath = new ArrayList<Storage>();
      // Boot entries come first, so their classes win over same-named ones further on (findFile
      // stops at the first match).
      addEntries(classPath, bootclasspathStr != null ? bootclasspathStr : System.getProperty("sun.boot.class.path"));
      addEntries(classPath, classpathStr != null ? classpathStr : ".");
    }
    return classPath;
  }

  ArrayList<Storage> getSourcePath() {
    if (sourcePath == null) {
      sourcePath = new ArrayList<Storage>();
      addEntries(sourcePath, sourcepathStr != null ? sourcepathStr : classpathStr != null ? classpathStr : ".");
    }
    return sourcePath;
  }

  private static void addEntries(ArrayList<Storage> list, String path) {
    // Both ';' and the platform separator split entries. An entry that is neither a directory nor
    // a file is dropped without a message.
    for (String entry : stringToArray(path, ";" + File.pathSeparator)) {
      File f = new File(entry).getAbsoluteFile();
      if (f.isDirectory())
        list.add(new DirectoryStorage(f));
      else if (f.isFile())
        list.add(new JarStorage(f));
    }
  }

  /** The storage reached from dir by the '/'-separated path, or null. */
  private static Storage walk(Storage dir, String path) {
    int start = 0;
    // "java/lang/String.class" opens java, then lang, then the file, stopping at the first null.
    // An empty path returns dir itself.
    while (dir != null && start < path.length()) {
      int i = path.indexOf('/', start);
      if (i < 0)
        i = path.length();
      dir = dir.open(path.substring(start, i));
      start = i + 1;
    }
    return dir;
  }

  private static Storage findFile(ArrayList<Storage> path, String name) {
    for (Storage entry : path) {
      Storage s = walk(entry, name);
      // A directory with the wanted name is skipped. The first entry in path order wins.
      if (s != null && !s.isDirectory())
        return s;
    }
    return null;
  }

  /** The class file of "java/lang/String", or null. */
  Storage findClassFile(String internalName) {
    return findFile(getClassPath(), internalName + ".class");
  }

  /** The source file of "a/b/C" on the source path, or null. */
  Storage findSourceFile(String internalName) {
    return findFile(getSourcePath(), internalName + ".java");
  }

  /** Identifiers of the package's files (suffix removed), or null when no entry has the package. */
  private static ArrayList findInPackage(ArrayList<Storage> path, PackageSymbol packageSymbol, String suffix) {
    // The unnamed package gives "", so walk returns each path entry itself.
    String name = packageSymbol == null ? "" : packageSymbol.getFullName().replace('.', '/');
    ArrayList<Identifier> result = null;
    HashSet<String> seen = new HashSet<String>();
    for (Storage entry : path) {
      Storage dir = walk(entry, name);
      if (dir == null || !dir.isDirectory())
        continue;
      // Once any entry has the directory, result is non-null even if it stays empty. This tells
      // "package exists but has no files" apart from null.
      if (result == null)
        result = new ArrayList<Identifier>();
      ArrayList list = dir.listStorage();
      if (list != null)
        for (Object o : list) {
          Storage s = (Storage) o;
          String n = s.getName();
          // Names that are not identifiers and directories are skipped. A name seen in an earlier
          // entry is listed only once.
          if (n.endsWith(suffix) && isIdentifier(n = n.substring(0, n.length() - suffix.length()))
              && !s.isDirectory() && seen.add(n))
            result.add(Identifier.getIdentifier(n));
        }
    }
    return result;
  }

  /** Whether n is a Java identifier (so not module-info, package-info). */
  private static boolean isIdentifier(String n) {
    if (n.length() == 0 || !Character.isJavaIdentifierStart(n.charAt(0)))
      return false;
    for (int i = 1; i < n.length(); i++)
      if (!Character.isJavaIdentifierPart(n.charAt(i)))
        return false;
    return true;
  }

  ArrayList findClassesInPackage(PackageSymbol packageSymbol) {
    return findInPackage(getClassPath(), packageSymbol, ".class");
  }

  ArrayList findSourcesInPackage(PackageSymbol packageSymbol) {
    return findInPackage(getSourcePath(), packageSymbol, ".java");
  }

  /** Whether the class or an enclosing class is in excludeClasses. */
  boolean isExcluded(String internalName) {
    if (excludeClasses == null)
      return false;
    String name = internalName.replace('/', '.');
    for (String ex : excludeClasses) {
      ex = ex.replace('/', '.');
      // Accepts '/' or '.' and an optional ".class" suffix. Excluding "a.B" also excludes "a.B$C",
      // but not "a.BC".
      if (ex.endsWith(".class"))
        ex = ex.substring(0, ex.length() - 6);
      if (name.equals(ex) || name.startsWith(ex + "$"))
        return true;
    }
    return false;
  }
}
