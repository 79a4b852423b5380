/*
 * Bridges Ant's javac task to the OJC compiler: execute() turns the task's settings and a few
 * project properties into an Options object, wraps each source file as a FileStorage, runs
 * Compiler.main, and then reads the error count back from the log. AntLog sends compiler output to
 * the task's log and keeps the counts that decide the result. Env lets compilation go on only
 * while the current thread is not interrupted. setJavac must be called before execute, which reads
 * the task without a null check.
 */
package oracle.ojc.ant.taskdefs;

import java.io.File;
import java.util.ArrayList;

import oracle.ojc.compiler.Message;
import oracle.ojc.compiler.Options;
import oracle.ojc.compiler.Scanner;
import oracle.ojc.compiler.Warning;
import oracle.ojc.interfaces.ErrorInfo;
import oracle.ojc.interfaces.IdeEnv;
import oracle.ojc.interfaces.Log;
import oracle.ojc.interfaces.Storage;
import oracle.ojc.storage.FileStorage;

import org.apache.tools.ant.Project;
import org.apache.tools.ant.taskdefs.Javac;
import org.apache.tools.ant.taskdefs.compilers.CompilerAdapter;
import org.apache.tools.ant.types.Path;

/**
 * Ant adapter for Oracle JDeveloper Compiler (OJC).
 *
 */
public class OjcAdapter implements CompilerAdapter {
    
    public final static String UNUSED_IMPORT_WARNINGS            = "ojc.unused.import.warnings";
    public final static String PARTIALLY_USED_IMPORT_WARNINGS    = "ojc.partially.used.import.warnings";
    public final static String OBFUSCATE                         = "ojc.obfuscate";
    public final static String QUIET                             = "ojc.quiet";
    public final static String EXCLUDE_CLASS                     = "ojc.exclude.class";
    
    /**
     * Set through setJavac by Ant before execute; execute and both inner classes read it, so it
     * must not be null when compiling.
     */
    private Javac javac = null;

    /**
     * Sets the Javac task.
     */
    public void setJavac(Javac javac) {
        this.javac = javac;
    }

    /**
     * Compiles the source files with Oracle JDeveloper Compiler.
     */
    public boolean execute() {
        //
        // Set Oracle JC options
        //
        Options options = new Options(new Env());
        
        // Log
        options.log = new AntLog(options);
        
        // Line numbers and sourcefile attribute
        options.lineNumbers = true;
        options.sourceFile = true;
        
        // Debugging
        if (javac.getDebug()) {
            // Debug builds also ask for local variable tables and the codecoach option, on top of
            // line numbers and the source file attribute, which are always on.
            options.codecoach = true;
            options.localVariables = true;
        }
        
        // Warnings
        Message.initializeMessages(options.log);
        // nowarn wins over deprecation: with both set, every warning is off and the deprecation
        // warning is not turned back on.
        if (javac.getNowarn()) {
            Warning.disableAllWarnings();
        } else {
            Warning.defaultAllWarnings();
            if (javac.getDeprecation()) {
                Warning.enableWarning(Message.warningIsDeprecated.getNumber());
            }
        }
        
        // Quiet option
        options.noquiet = !getBoolean(QUIET, !options.noquiet);
        
        // Source JDK version
        String source = javac.getSource();
        // Only the five values "1.1" to "1.5" are mapped, for example "1.4" to 140; any other
        // string, such as "1.6", keeps the default from Options.
        if (source != null) {
            if (source.equals("1.1")) {
                options.sourceJDKVersion = 110;
            } else if (source.equals("1.2")) {
                options.sourceJDKVersion = 120;
            } else if (source.equals("1.3")) {
                options.sourceJDKVersion = 130;
            } else if (source.equals("1.4")) {
                options.sourceJDKVersion = 140;
            } else if (source.equals("1.5")) {
                options.sourceJDKVersion = 150;
            }
        }
 
        // Target JDK version
        String target = javac.getTarget();
        // Same mapping as the source version, for example "1.3" to 130; values that do not match
        // keep the Options default.
        if (target != null) {
            if (target.equals("1.1")) {
                options.targetJDKVersion = 110;
            } else if (target.equals("1.2")) {
                options.targetJDKVersion = 120;
            } else if (target.equals("1.3")) {
                options.targetJDKVersion = 130;
            } else if (target.equals("1.4")) {
                options.targetJDKVersion = 140;
            } else if (target.equals("1.5")) {
                options.targetJDKVersion = 150;
            }
        }

        // Exclude class option
        String excludeClass = javac.getProject().getProperty(EXCLUDE_CLASS);
        // The property is split on the platform path separator, so "a.B:c.D" on Unix gives two
        // entries; without the property, excludeClasses keeps its Options default.
        if (excludeClass != null) {
            options.excludeClasses = new ArrayList<String>();
            String[] classes = Options.stringToArray(excludeClass, File.pathSeparator);
            for (int i = 0; i < classes.length; i++) {
                options.excludeClasses.add(classes[i]);
            }
        }

        // Verbose option
        options.verbose = javac.getVerbose();
        
        // Encoding option
        options.encoding = Options.getEncoding(javac.getEncoding());
       
        // Classpath and bootclasspath option
        Path classpath = javac.getClasspath();
        Path bootclasspath = javac.getBootclasspath();
        // The boot entries are placed first and the classpath is appended after them; the append
        // is made on a clone rather than on the Path the task returned.
        if (bootclasspath != null) {
            bootclasspath = (Path) bootclasspath.clone();
            bootclasspath.append(classpath);
            classpath = bootclasspath;
        }
        if (classpath != null) {
            options.classpathStr = classpath.toString();
        }
        else {
            // With no classpath and no bootclasspath, the JVM's sun.boot.class.path system
            // property is used as the search path.
            options.classpathStr = System.getProperty("sun.boot.class.path");
        }

        // Sourcepath option
        options.sourcepathStr = javac.getSrcdir().toString();
        
        // Destination option
        options.destinationDir = javac.getDestdir() == null ? null : javac.getDestdir().getPath();
        
        // Source files
        File[] fileList = javac.getFileList();
        // Each file from the task's list becomes one FileStorage, keeping the list's order.
        ArrayList<Storage> storages = new ArrayList<Storage>(fileList.length);
        for (int i = 0; i < fileList.length; i++) {
            storages.add(new FileStorage(fileList[i]));
        }
        
        // Compile
        oracle.ojc.compiler.Compiler.main(storages, options);
        
        // Result
        if (options.log.nerrors() > 1) {
            // The count comes from AntLog, which increments it once per printError call; more than
            // one error gives a plural message, and exactly one gives "1 error".
            javac.log(options.log.nerrors() + " errors");
            return false;
        } else if (options.log.nerrors() > 0) {
            javac.log("1 error");
            return false;
        }
        // Warnings alone do not fail the build; only a zero error count returns true.
        return true;
    }
    
    /**
     * Evaluates a boolean property.
     */
    private final boolean getBoolean(String name, boolean defaultValue) {
        // Only "true" or "false", in any case, override the default; any other value, such as
        // "yes", keeps defaultValue.
        boolean result = defaultValue;
        String value = javac.getProject().getProperty(name);
        if (value != null) {
            if (value.equalsIgnoreCase("true")) {
                result = true;
            } else if (value.equalsIgnoreCase("false")) {
                result = false;
            }
        }
        return result;
    }
    
    /**
     * Each authorize method returns false once the calling thread has its interrupt flag set, so
     * interrupting the build thread turns down further parsing, checking and writing.
     */
    private class Env implements IdeEnv {

        public boolean authorizeParsing(Storage storage, String path) {
            return !Thread.currentThread().isInterrupted();
        }
        public boolean authorizeChecking(Storage storage, String path) {
            return !Thread.currentThread().isInterrupted();
        }
        public boolean authorizeWriting(Storage storage, String path, byte[] code, int offset, int length) {
            return !Thread.currentThread().isInterrupted();
        }
    }
    
    /**
     * Ant log class.
     */
    private class AntLog implements Log {
        
        /**
         * Holds the Options so that print and println can read noquiet when they are called, after
         * the quiet property has been applied in execute.
         */
        Options options;
        int     nerr;
        int     nwarn;

        AntLog(Options options) {
            this.nerr = 0;
            this.nwarn = 0;
            this.options = options;
        }

        public void redirect(String filename) {
            System.out.println("AntLog.redirect: not implemented yet: " + filename);
        }

        public void print(String message) {
            // Plain messages are dropped in quiet mode; errors and warnings below are logged in
            // any case.
            if (options.noquiet) {
                javac.log(message);
            }
        }

        public void println(String message) {
            if (options.noquiet) {
                javac.log(message);
            }
        }

        public void printError(Storage storage, int position, ErrorInfo info) {
            javac.log(getMessage(storage, position, info, true), Project.MSG_ERR);
            // This count is what execute reads through nerrors to choose the return value.
            nerr++;
        }
        
        public void printWarning(Storage storage, int position, ErrorInfo info) {
            javac.log(getMessage(storage, position, info, false), Project.MSG_WARN);
            nwarn++;
        }
        
        private String getMessage(Storage storage, int position, ErrorInfo info, boolean error) {
            String result = "";
            String message = (error ? "error #" : "warning #") + info.getNumber() + ": " + info.getMessage();
            if (storage != null) {
                result = storage.getPath() + ":" + Scanner.positionToLine(position) + ": " + message;
            } else {
                result = message;
            }
            return result;
        }

        public int nerrors() {
            return nerr;
        }

        public int nwarnings() {
            return nwarn;
        }
    }
}
