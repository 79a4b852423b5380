/*
 * Drives a compilation. compile parses the command line into Options and warning settings, gathers
 * sources from the named files and package folders, and calls main(sources, options). main reads
 * and parses every source, processes imports, resolves and checks the classes in
 * parser.classSymbolList, and writes class files when no error was logged. The static entered
 * records whose imports sit in a package scope right now. Any work that moves to another file's
 * class goes through switchSourceFile, so lookups see that file's imports; main clears entered on
 * entry and in its finally block.
 */
package oracle.ojc.compiler;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.*;
import oracle.ojc.interfaces.*;
import oracle.ojc.storage.DirectoryStorage;
import oracle.ojc.storage.FileStorage;

/** The compiler's driver: a compilation of a list of sources, and the command line. */
public class Compiler
{
  /** The source file whose imports are entered in its package scope now. */
  private static SourceFile entered;

  /**
   * Makes sf the file being worked on (its imports entered in its package scope, the previous
   * file's removed); returns the previous file, to switch back to.
   */
  static SourceFile switchSourceFile(Parser parser, SourceFile sf) {
    // The previous file is returned so the caller can switch back to it afterwards.
    SourceFile old = entered;
    // Switching to the file already entered skips the removal and re-entry of the same imports.
    if (old != sf) {
      // The old file's imports leave its package scope first, so a name imported by one file does
      // not resolve in another file of the same package.
      if (old != null && old.packageScope != null)
        old.packageScope.removeDeclarations(old.importDeclarations);
      entered = sf;
      if (sf != null && sf.packageScope != null)
        sf.packageScope.enterDeclarations(sf.importDeclarations);
    }
    // These parser fields are set even when sf is already entered; with a null sf, storage and the
    // package scope keep their previous values.
    parser.sourceFile = sf;
    if (sf != null) {
      if (sf.storage != null)
        parser.storage = sf.storage;
      parser.currentPackageScope = sf.packageScope;
    }
    return old;
  }

  /** Reports static imports of missing members, as javac. */
  static void checkStaticImports(Parser parser, SourceFile sf) {
    // The error is reported only when the imported class was found but has no field, method or
    // member class of that name; an unfound class is not reported here.
    for (UnresolvedStaticImportList l = sf.usil; l != null; l = l.next) {
      RawClassSymbol c = NameExpression.staticImportClass(parser, l);
      Identifier id = l.memberName;
      if (c != null && id != null && NameExpression.lookupField(c, id) == null && !InvokeExpression.hasMethod(parser, c, id)
          && UnresolvedClassSymbol.lookupMemberClass(parser, c, id, 0) == null)
        parser.error(Message.errorNotFound, l.descriptor.pos, false, "symbol " + id, "in " + c.errorName());
    }
  }

  static void error(Options options, Storage storage, ErrorInfo info, String... args) {
    options.log.printError(storage, 0, Message.format(info, args));
  }

  /** The text of a source file in the options' encoding, or null after an error message. */
  static char[] readSource(Options options, Storage storage) {
    Charset cs;
    try {
      // A null encoding means the platform default; an unknown or illegal name throws a runtime
      // exception, which is reported as an invalid -encoding value.
      cs = options.encoding == null ? Charset.defaultCharset() : Charset.forName(options.encoding);
    } catch (RuntimeException e) {
      error(options, null, Message.errorInvalidOptionValue, "-encoding", options.encoding);
      return null;
    }
    try {
      storage.open();
      try {
        String text = new String(storage.read(), cs);
        // A leading byte order mark decodes to U+FEFF and is dropped before parsing.
        if (text.length() > 0 && text.charAt(0) == '\uFEFF')
          text = text.substring(1);
        return text.toCharArray();
      } finally {
        storage.close();
      }
    } catch (IOException | RuntimeException e) {
      // Any read failure is reported with the path, and null tells main to skip the file.
      error(options, null, Message.errorCannotReadFile, storage.getPath());
      return null;
    }
  }

  private static boolean hasSource(RawClassSymbol cls) {
    // Only classes carrying their source file are resolved and checked; EnumMapClassSymbol
    // instances never are.
    return cls.cd != null && cls.cd.sourceFile != null && !(cls instanceof EnumMapClassSymbol);
  }

  /** One whole compilation of the sources: parse, resolve, check, and (without errors) write. */
  public static void main(ArrayList<Storage> sources, Options options) {
    if (Message.log == null)
      Message.initializeMessages(options.log);
    Log log = options.log;
    IdeEnv env = options.env;
    // OjcAdapter turns deprecation warnings on through Warning only.
    options.deprecation |= Warning.isEnabled(Message.warningIsDeprecated.getNumber());
    long start = System.currentTimeMillis();
    Expression.initializeExpressions();
    // This clears any file left over from an earlier run, so switchSourceFile does not remove its
    // imports from a scope of this run.
    entered = null;
    try {
      // The global scope and the parser refer to each other, so the scope is created first and
      // then given the parser; java.lang is set up before any source is parsed.
      GlobalScope globalScope = new GlobalScope(null);
      Parser parser = new Parser(options, globalScope);
      globalScope.parser = parser;
      ClassSymbol.initializeJavaLang(parser);
      if (options.verbosePath) {
        log.println("[class path: " + options.getClassPath() + "]");
        log.println("[source path: " + options.getSourcePath() + "]");
      }
      ArrayList<SourceFile> files = new ArrayList<SourceFile>();
      for (Storage storage : sources) {
        String path = storage.getPath();
        // The environment may refuse a file, which is then neither parsed nor compiled.
        if (env != null && !env.authorizeParsing(storage, path))
          continue;
        char[] text = readSource(options, storage);
        if (text == null)
          continue;
        if (options.verbose)
          log.println("[parsing " + path + "]");
        SourceFile sf = parser.parse(storage, text);
        if (sf != null)
          files.add(sf);
      }
      // Imports are processed only once every source has been parsed, with parser.sourceFile
      // cleared.
      for (SourceFile sf : files) {
        parser.storage = sf.storage;
        parser.sourceFile = null;
        ImportDescriptor.processImports(parser, sf);
      }
      parser.sourceFile = null;
      // Resolve and check; classes that appear meanwhile join the list.
      ArrayList list = parser.classSymbolList;
      HashSet<SourceFile> refused = new HashSet<SourceFile>();
      HashSet<SourceFile> asked = new HashSet<SourceFile>(), importsChecked = new HashSet<SourceFile>();
      // resolved runs ahead of checked: before each class is checked, every class listed so far
      // has its members resolved. For example, with list [A, B], A and B are resolved, then A is
      // checked; if that adds C, the next pass resolves C, then checks B, then C. The loop ends
      // when checked reaches the list's size.
      for (int resolved = 0, checked = 0; checked < list.size(); ) {
        while (resolved < list.size()) {
          RawClassSymbol cls = (RawClassSymbol) list.get(resolved++);
          if (hasSource(cls)) {
            switchSourceFile(parser, cls.cd.sourceFile);
            cls.resolveMembers(parser);
          }
        }
        RawClassSymbol cls = (RawClassSymbol) list.get(checked++);
        if (!hasSource(cls))
          continue;
        SourceFile sf = cls.cd.sourceFile;
        switchSourceFile(parser, sf);
        // asked makes the environment answer once per file, and refused keeps a refusal, so the
        // file's other classes are neither checked nor written.
        if (env != null && asked.add(sf) && !env.authorizeChecking(parser.storage, parser.storage == null ? null : parser.storage.getPath()))
          refused.add(sf);
        if (refused.contains(sf))
          continue;
        if (options.verbose)
          log.println("[checking " + cls.errorName() + "]");
        // A file's static imports are checked once, at its first checked class.
        if (importsChecked.add(sf))
          checkStaticImports(parser, sf);
        ClassChecker.checkClass(parser, cls);
      }
      switchSourceFile(parser, null);
      // Nothing is written if any error was logged or -nowrite was given.
      if (log.nerrors() == 0 && !options.nowrite) {
        DirectoryStorage root = null;
        if (options.destinationDir != null) {
          File dir = new File(options.destinationDir);
          dir.mkdirs();
          root = new DirectoryStorage(dir);
        }
        for (int i = 0; i < list.size(); i++) {
          RawClassSymbol cls = (RawClassSymbol) list.get(i);
          char[] internal = cls.getInternalName();
          // Classes without an internal name, and those whose file was refused, are not written.
          if (internal == null || (cls.cd != null && refused.contains(cls.cd.sourceFile)))
            continue;
          String name = new String(internal);
          // -exclude entries are compared with the slash form, such as "p/A".
          if (options.isExcluded(name))
            continue;
          // The class's own file is entered while it is written; classes without a source get
          // null.
          switchSourceFile(parser, hasSource(cls) ? cls.cd.sourceFile : null);
          byte[] code = ClassFileWriter.writeClass(parser, cls);
          if (code != null)
            writeClassFile(options, cls, root, name, code);
        }
        switchSourceFile(parser, null);
      }
      if (options.verbose)
        log.println("[done in " + (System.currentTimeMillis() - start) + " ms]");
    } finally {
      // This runs even after an exception, so a later run does not start with this run's file
      // entered.
      entered = null;
      Expression.releaseExpressions();
    }
  }

  /** Writes code as name.class under root (in package folders), or beside its source without -d. */
  private static void writeClassFile(Options options, RawClassSymbol cls, Storage root, String name, byte[] code) {
    Storage source = null;
    // Walks out through the enclosing classes until one has a source, so a member or local class
    // is written beside its top-level class's source.
    for (RawClassSymbol c = cls; source == null && c != null && c.cd != null; c = c.cd.outerClass)
      source = c.cd.sourceFile == null ? null : c.cd.sourceFile.storage;
    // For example, "p/q/A$B" gives slash 3, file name "A$B.class" and package folders "p" and "q".
    int slash = name.lastIndexOf('/');
    String fileName = name.substring(slash + 1) + ".class";
    Storage dir = root;
    String path = null;
    try {
      // Without -d, the file goes into the source's folder; with no source or no parent folder, it
      // goes into the current directory.
      if (dir == null && source != null && new File(source.getPath()).getAbsoluteFile().getParentFile() != null)
        dir = new DirectoryStorage(new File(source.getPath()).getAbsoluteFile().getParentFile());
      else if (dir == null)
        dir = new DirectoryStorage(new File("."));
      // Package folders are created only under -d.
      if (root != null)
        for (String part : Options.stringToArray(slash < 0 ? "" : name.substring(0, slash), "/"))
          dir = dir.createDir(part);
      path = new File(dir.getPath(), fileName).getPath();
      // The environment may refuse the write; the method then returns without a message.
      if (options.env != null && !options.env.authorizeWriting(source, path, code, 0, code.length))
        return;
      Storage out = dir.create(fileName);
      try {
        out.write(code, 0, code.length);
      } finally {
        out.close();
      }
      if (options.verbose)
        options.log.println("[wrote " + path + "]");
    } catch (IOException | RuntimeException e) {
      // path is still null if the failure came before it was computed, so the message falls back
      // to the class name.
      error(options, null, Message.errorCannotWriteFile, path != null ? path : name + ".class");
    }
  }

  /** A log that prints only the first limit messages (counting every error). */
  private static final class LimitedLog implements Log {
    final Log log;
    final int limit;
    int printed, nerr, nwarn;

    LimitedLog(Log log, int limit) {
      this.log = log;
      this.limit = limit;
    }
    public void redirect(String fileName) {
      log.redirect(fileName);
    }
    public void print(String message) {
      log.print(message);
    }
    public void println(String message) {
      log.println(message);
    }
    /**
     * printed counts errors and warnings together, while nerr counts every error whether printed
     * or not. For example, with limit 2 and three errors, two are printed and nerrors() returns 3,
     * which keeps the exit status right.
     */
    public void printError(Storage file, int pos, ErrorInfo err) {
      nerr++;
      if (printed++ < limit)
        log.printError(file, pos, err);
    }
    public void printWarning(Storage file, int pos, ErrorInfo err) {
      nwarn++;
      if (printed++ < limit)
        log.printWarning(file, pos, err);
    }
    public int nerrors() {
      return nerr;
    }
    public int nwarnings() {
      return nwarn;
    }
  }

  public static void main(String[] args) {
    System.exit(compile(args));
  }

  private static String next(String[] args, int i) {
    return i + 1 < args.length ? args[i + 1] : null;
  }

  /** Runs the command line; returns the exit status (0 without errors, else 1). */
  static int compile(String[] args) {
    IdeLog ideLog = new IdeLog();
    Options options = new Options(null);
    options.log = ideLog;
    Message.initializeMessages(ideLog);
    ArrayList<String> files = new ArrayList<String>(), packages = new ArrayList<String>();
    ArrayList<String> rx = new ArrayList<String>();
    ArrayList<Integer> warnings = new ArrayList<Integer>(); // +N enable, -N-1 disable, in order
    boolean nowarn = false, recurse = false, inPackages = false;
    int depth = -1;
    for (int i = 0; i < args.length; i++) {
      // v only peeks at the next argument; an option consumes it only through args[++i].
      String a = args[i], v = next(args, i);
      // Plain arguments and a lone "-" are files, or package names after -p until -s.
      if (!a.startsWith("-") || a.length() == 1) {
        (inPackages ? packages : files).add(a);
        continue;
      }
      String[] bad = null;
      boolean takesValue = a.equals("-classpath") || a.equals("-bootclasspath") || a.equals("-sourcepath")
        || a.equals("-d") || a.equals("-exclude") || a.equals("-rx") || a.equals("-source") || a.equals("-target") || a.equals("-encoding");
      // A value option given last on the line reports an invalid option with an empty value.
      if (takesValue && v == null)
        bad = new String[] { a, "" };
      else if (a.equals("-classpath"))
        options.classpathStr = args[++i];
      else if (a.equals("-bootclasspath"))
        options.bootclasspathStr = args[++i];
      else if (a.equals("-sourcepath"))
        options.sourcepathStr = args[++i];
      else if (a.equals("-d"))
        options.destinationDir = args[++i];
      else if (a.equals("-encoding"))
        options.encoding = Options.getEncoding(args[++i]);
      else if (a.equals("-s"))
        inPackages = false;
      else if (a.equals("-p"))
        inPackages = true;
      else if (a.equals("-recurse")) {
        recurse = true;
        // Only an all-digit next argument is taken as the depth; otherwise depth stays -1 (no
        // limit), and that argument is read as usual.
        if (v != null && v.matches("\\d+"))
          depth = Integer.parseInt(args[++i]);
      } else if (a.equals("-rx"))
        rx.addAll(Arrays.asList(Options.stringToArray(args[++i], ",;" + File.pathSeparator)));
      else if (a.equals("-exclude")) {
        if (options.excludeClasses == null)
          options.excludeClasses = new ArrayList<String>();
        options.excludeClasses.addAll(Arrays.asList(Options.stringToArray(args[++i], ",;" + File.pathSeparator)));
      } else if (a.equals("-g"))
        options.localVariables = options.lineNumbers = options.sourceFile = true;
      else if (a.startsWith("-g:")) {
        // -g: first turns all three off, then turns on those listed; "none" leaves them off.
        options.localVariables = options.lineNumbers = options.sourceFile = false;
        for (String g : Options.stringToArray(a.substring(3), ",")) {
          if (g.equals("lines"))
            options.lineNumbers = true;
          else if (g.equals("vars"))
            options.localVariables = true;
          else if (g.equals("source"))
            options.sourceFile = true;
          else if (!g.equals("none"))
            bad = new String[] { "-g", g };
        }
      } else if (a.equals("-nowarn"))
        nowarn = true;
      else if (a.startsWith("-warn:") || a.startsWith("-nowarn:")) {
        String n = a.substring(a.indexOf(':') + 1);
        if (!n.matches("\\d{1,4}"))
          bad = new String[] { a.substring(0, a.indexOf(':')), n };
        else
          warnings.add(a.startsWith("-warn:") ? Integer.parseInt(n) : -Integer.parseInt(n) - 1);
      } else if (a.equals("-deprecation") || a.equals("-deprecation:self"))
        options.deprecation = true;
      else if (a.equals("-verbose"))
        options.verbose = true;
      else if (a.equals("-verbosepath"))
        options.verbosePath = true;
      else if (a.equals("-noquiet"))
        options.noquiet = true;
      else if (a.equals("-nowrite"))
        options.nowrite = true;
      else if (a.equals("-strictfp"))
        options.strictFP = true;
      else if (a.equals("-source") || a.equals("-target")) {
        int version = Options.parseVersion(args[++i]);
        if (version < 0)
          bad = new String[] { a, args[i] };
        else if (a.equals("-source"))
          options.sourceJDKVersion = version;
        else
          options.targetJDKVersion = version;
      } else if (a.startsWith("-msglimit:")) {
        String n = a.substring(10);
        if (!n.matches("-?\\d{1,9}"))
          bad = new String[] { "-msglimit", n };
        else
          options.msglimit = Integer.parseInt(n);
      } else if (a.equals("-make") || a.equals("-rebuild") || a.equals("-library") || a.equals("-deploy")
                 || a.startsWith("-updateimports") || a.equals("-obfucate") || a.equals("-warningtags")) {
        // These options are recognized but not supported, and end the run with status 1.
        error(options, null, Message.errorFeatureNotAvailable, a);
        return 1;
      } else {
        error(options, null, Message.errorUnknownOption, a);
        return 1;
      }
      if (bad != null) {
        // The first invalid value stops the run with status 1.
        error(options, null, Message.errorInvalidOptionValue, bad);
        return 1;
      }
    }
    // Warning numbers from -warn: and -nowarn: are applied afterwards in command-line order, so
    // they override both -nowarn and the defaults, and a later number wins.
    if (nowarn)
      Warning.disableAllWarnings();
    else {
      Warning.defaultAllWarnings();
      if (options.deprecation)
        Warning.enableWarning(Message.warningIsDeprecated.getNumber());
    }
    for (int w : warnings)
      if (w >= 0)
        Warning.enableWarning(w);
      else
        Warning.disableWarning(-w - 1);
    // The limit covers only what is logged from here on; earlier errors went straight to ideLog
    // and returned.
    if (options.msglimit >= 0)
      options.log = new LimitedLog(ideLog, options.msglimit);
    // The sources: the files named, and every source of the packages named.
    ArrayList<Storage> sources = new ArrayList<Storage>();
    // Keeps first-seen order and drops a source listed twice under the same path.
    LinkedHashSet<File> seen = new LinkedHashSet<File>();
    for (String f : files)
      seen.add(new File(f));
    // Package roots are the source path, else the class path, else ".", split on ';' and the
    // platform separator.
    String[] roots = Options.stringToArray(options.sourcepathStr != null ? options.sourcepathStr
                                           : options.classpathStr != null ? options.classpathStr : ".", ";" + File.pathSeparator);
    for (String p : packages) {
      String rel = p.replace('.', File.separatorChar);
      boolean found = false;
      for (String root : roots) {
        File dir = new File(root, rel);
        if (dir.isDirectory()) {
          found = true;
          // Every root that holds the package folder adds its sources; without -recurse, depth 0
          // takes only that folder.
          addPackageSources(dir, p.replace('.', '/'), recurse ? depth : 0, rx, seen);
        }
      }
      if (!found)
        error(options, null, Message.errorDirectoryAccessError, p);
    }
    for (File f : seen)
      sources.add(new FileStorage(f));
    if (options.log.nerrors() > 0)
      return 1;
    if (sources.isEmpty()) {
      error(options, null, Message.errorNoSourceFiles);
      return 1;
    }
    try {
      main(sources, options);
    } catch (RuntimeException | AssertionError | StackOverflowError e) {
      // An internal failure prints its message and stack trace and gives status 1.
      ideLog.println("error: internal compiler error: " + e);
      for (StackTraceElement t : e.getStackTrace())
        ideLog.println("\tat " + t);
      return 1;
    }
    return options.log.nerrors() == 0 ? 0 : 1;
  }

  /** Adds dir's .java files and those of its subfolders down to depth (negative = all), skipping rx. */
  private static void addPackageSources(File dir, String pkg, int depth, ArrayList<String> rx, Set<File> seen) {
    File[] list = dir.listFiles();
    // listFiles returns null for a non-folder or an I/O error; the folder is then skipped.
    if (list == null)
      return;
    // Sorting adds sources in stable name order.
    Arrays.sort(list);
    for (File f : list)
      if (f.isFile() && f.getName().endsWith(".java"))
        seen.add(f);
    // A negative depth never reaches 0 when decremented, so -1 walks the whole tree; depth 1 adds
    // this folder and its direct subfolders.
    if (depth == 0)
      return;
    for (File f : list) {
      String sub = pkg + "/" + f.getName();
      // A subfolder is skipped if rx holds its name, slash path, dotted package, path or absolute
      // path; for example, "b", "a/b" or "a.b" skips folder b of package a.
      if (f.isDirectory() && !rx.contains(f.getName()) && !rx.contains(sub) && !rx.contains(sub.replace('/', '.'))
          && !rx.contains(f.getPath()) && !rx.contains(f.getAbsolutePath()))
        addPackageSources(f, sub, depth - 1, rx, seen);
    }
  }
}
