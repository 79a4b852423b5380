/*
 * Runs an external compiler as an Ant task. Attributes and nested elements that Ant sets fill the
 * fields, and execute checks them, builds one command line and starts it as a child process in the
 * project's base directory. Comma-separated attributes and nested elements feed the same lists, so
 * both forms add up. getCommandLine turns each set option into flags in a fixed order, and on its
 * first call it also reads the package file into the package list. Two RedirectOutput threads copy
 * the child's output into the Ant log, and a non-zero exit code fails the build.
 */
package oracle.ojc.ant.taskdefs;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.Task;
import org.apache.tools.ant.types.Commandline;
import org.apache.tools.ant.types.Path;
import org.apache.tools.ant.types.Reference;

/**
 * Each field holds one compiler option. Null, false, empty or a negative sentinel means the flag
 * is left off the command line.
 */
public class Ojc extends Task {

    /**
     * The list fields only grow. Each setter call and each nested element appends to them, and
     * nothing removes entries, so repeating an attribute adds to what is there.
     */
    private ArrayList packages = new ArrayList();
    private ArrayList sourcefiles = new ArrayList();
    private ArrayList excludes = new ArrayList();
    private ArrayList excludeDirs = new ArrayList();
    private ArrayList extDirs = new ArrayList();
    private Path sourcePath = null;
    private File destDir = null;
    private boolean recurse = false;
    /**
     * Minus one means no depth is given. Any value of zero or more both forces -recurse and is
     * passed as its argument.
     */
    private int recurseLevel = -1;
    private boolean rebuild = false;
    private File make = null;
    private boolean verbose = false;
    private boolean verbosePath = false;
    private String target = null;
    private String source = null;
    
    private boolean noquiet = false;
    private boolean nowarn = false;
    private ArrayList enableWarnings = new ArrayList();
    private ArrayList disableWarnings = new ArrayList();
    private ArrayList warningTags = new ArrayList();
    private String updateImports = null;
    private boolean obfuscate = false;

    private String deprecation = null;
    private String encoding = null;
    
    private boolean debug = false;
    private String debugLevel = null;
    private boolean strictFP = false;
    /**
     * Minus two means unset. Minus one and higher are emitted, so setting -1 still produces
     * "-msglimit:-1".
     */
    private int msgLimit = -2;
    
    private boolean nowrite = false;
    private File library = null;
    private String deploy = null;

    /**
     * Passed through Commandline.setLine, so it is split into separate arguments at whitespace,
     * with quotes kept together.
     */
    private String additionalParam = null;
    /**
     * When null, getCommandLine falls back to the plain executable name "ojc", found through the
     * system search path.
     */
    private String executable = null;    
    
    private Path classpath = null;
    private Path bootClasspath = null;    
    /**
     * Resolved against the project base directory only when the command line is built. After it
     * has been read, loadPackageFile sets it back to null.
     */
    private String packageFile = null;
    
    public Ojc() {
    }

    /* 
     * -classpath 
     */
    public void setClasspath(Path path) {
        // A second setClasspath call appends to the path already held instead of replacing it. The
        // bootclasspath and sourcepath setters follow the same rule.
        if (classpath == null) {
            classpath = path;
        } else {
            classpath.append(path);
        }
    }
    
    public Path getClasspath() {
        return classpath;
    }
    
    /**
     * Creates the outer path on first use and hands Ant a fresh nested path inside it, so each
     * nested classpath element adds entries.
     */
    public Path createClasspath() {
        if (classpath == null) {
            classpath = new Path(getProject());
        }
        return classpath.createPath();
    }    
    
    /**
     * A reference is attached to a new nested path, so it adds to any classpath already set rather
     * than replacing it.
     */
    public void setClasspathRef(Reference ref) {
        createClasspath().setRefid(ref);
    }
    
    /*
     * -bootclasspath 
     */
    public void setBootclasspath(Path path) {
        if (bootClasspath == null) {
            bootClasspath = path;
        } else {
            bootClasspath.append(path);
        }
    }
    
    public Path getBootclasspath() {
        return bootClasspath;
    }
    
    public Path createBootclasspath() {
        if (bootClasspath == null) {
            bootClasspath = new Path(getProject());
        }
        return bootClasspath.createPath();
    }    
    
    public void setBootclasspathRef(Reference ref) {
        createBootclasspath().setRefid(ref);
    }    
    
    /*
     * -p 
     */
    public void setPackages(String packageList) {
        // StringTokenizer skips empty tokens but does not trim. "a,,b" gives two packages, while
        // "a, b" gives "a" and " b" with a leading space.
        StringTokenizer tokenizer = new StringTokenizer(packageList, ",");
        while (tokenizer.hasMoreTokens()) {
            String pack = tokenizer.nextToken();
            packages.add(new Element(pack));
        }
    }
    
    /**
     * Joins the names with commas, so a list filled from "a,b" comes back as "a,b". An empty list
     * returns an empty string.
     */
    public String getPackages() {
        StringBuffer buffer = new StringBuffer();
        for (int i=0; i<packages.size(); i++) {
            buffer.append(  ((Element)packages.get(i)).getName() );
            if (i+1 < packages.size()) buffer.append(",");
        }
        return buffer.toString();
    }
    
    /**
     * Ant calls this for each nested package element. It then fills in the returned Element
     * through setName.
     */
    public Element createPackage() {
        Element packageElement = new Element();
        packages.add(packageElement);
        return packageElement;
    }    
    
    /*
     * -s 
     */    
    public void setSourcefiles(String sourceFileList) {
        StringTokenizer tokenizer = new StringTokenizer(sourceFileList,",");
        while (tokenizer.hasMoreTokens()) {
            String sourcefile = tokenizer.nextToken();
            sourcefiles.add(new Element(sourcefile));
        }
    }
    
    public String getSourcefiles() {
        StringBuffer buffer = new StringBuffer();
        for (int i=0; i<sourcefiles.size(); i++) {
            buffer.append( ((Element)sourcefiles.get(i)).getName() );
            if (i+1 < sourcefiles.size()) buffer.append(",");
        }
        return buffer.toString();
    }

    public Element createSourcefile() {
        Element sourcefileElement = new Element();
        sourcefiles.add(sourcefileElement);
        return sourcefileElement;
    }        
    
    /*
     * -exclude
     */
    public void setExcludes(String excludesList) {
        // Stored one entry per token here. getCommandLine rejoins them with semicolons for the
        // -exclude argument.
        StringTokenizer tokenizer = new StringTokenizer(excludesList, ",");
        while (tokenizer.hasMoreTokens()) {
            String exclude = tokenizer.nextToken();
            excludes.add(new Element(exclude));
        }
    }

    public String getExcludes() {
        StringBuffer buffer = new StringBuffer();
        for (int i=0; i<excludes.size(); i++) {
            buffer.append(((Element)excludes.get(i)).getName());
            if (i+1 < excludes.size()) buffer.append(",");
        }
        return buffer.toString();
    }

    public Element createExclude() {
        Element excludeElement = new Element();
        excludes.add(excludeElement);
        return excludeElement;
    }

    /*
     * -rx
     */
    public void setExcludedirs(String excludeDirList) {
        // Rejoined with commas for the -rx argument.
        StringTokenizer tokenizer = new StringTokenizer(excludeDirList, ",");
        while (tokenizer.hasMoreTokens()) {
            String excludeDir = tokenizer.nextToken();
            excludeDirs.add(new Element(excludeDir));
        }
    }

    public String getExcludedirs() {
        StringBuffer buffer = new StringBuffer();
        for (int i=0; i<excludeDirs.size(); i++) {
            buffer.append(((Element)excludeDirs.get(i)).getName());
            if (i+1 < excludeDirs.size()) buffer.append(",");
        }
        return buffer.toString();
    }

    public Element createExcludedir() {
        Element excludedirElement = new Element();
        excludeDirs.add(excludedirElement);
        return excludedirElement;
    }
    
    /*
     * -sourcepath 
     */
    public void setSourcepath(Path path) {
        if (sourcePath == null) {
            sourcePath = path;
        } else {
            sourcePath.append(path);
        }
    }
    
    public Path getSourcepath() {
        return sourcePath;
    }
    
    public Path createSourcepath() {
        if (sourcePath == null) {
            sourcePath = new Path(getProject());
        }
        return sourcePath.createPath();
    }    
    
    public void setSourcepathRef(Reference ref) {
        createSourcepath().setRefid(ref);
    }    
    
    /**
     * Each directory name is later wrapped in its own Path and expanded by Path.addExtdirs into
     * the files it contains.
     */
    public void setExtdirs(String extdirlist) {
        StringTokenizer tokenizer = new StringTokenizer(extdirlist, ",");
        while (tokenizer.hasMoreTokens()) {
            String extdir = tokenizer.nextToken();
            extDirs.add(new Element(extdir));
        }
    }
    
    public String getExtdirs() {
        StringBuffer buffer = new StringBuffer();
        for (int i=0; i<extDirs.size(); i++) {
            buffer.append(((Element)extDirs.get(i)).getName());
            if (i+1 < extDirs.size()) buffer.append(",");
        }
        return buffer.toString();
    }    

    public Element createExtdir() {
        Element extdirElement = new Element();
        extDirs.add(extdirElement);
        return extdirElement;
    }        
    
    /*
     * -recurse
     */
     public void setRecurse(boolean recurse) {
         this.recurse = recurse;
     }
     
     public boolean getRecurse() {
         return recurse;
     }
     
     /**
      * A level of zero or more emits -recurse even when recurse is false.
      */
     public void setRecurseLevel(int level) {
         recurseLevel = level;
     }
     
     public int getRecurseLevel() {
         return recurseLevel;
     }

     /*
      * -rebuild
      */
     public void setRebuild(boolean rebuild) {
         this.rebuild = rebuild;
     }
     
     public boolean getRebuild() {
         return rebuild;
     }
     
     /*
      * -make
      */
    public void setMake(File makefile) {
        make = makefile;
    }    
    
    public File getMake() {
        return make;
    }
    
    /*
     * -d
     */
    public void setDestdir(File destdir) {
        destDir = destdir;
    }
    
    public File getDestdir() {
        return destDir;
    }
    
    /*
     * -verbose
     */
    public void setVerbose(boolean verbose) {
        this.verbose = verbose;
    }
    
    public boolean getVerbose() {
        return verbose;
    }
    
    /*
     * -verbosepath
     */
    public void setVerbosepath(boolean verbosepath) {
        this.verbosePath = verbosepath;
    }
    
    public boolean getVerbosepath() {
        return verbosePath;
    }    
    
    /*
     * -target 
     */
    public void setTarget(String target) {
        this.target = target;
    }

    public String getTarget() {
        return target;
    }    
    
    /*
     * -source 
     */
    public void setSource(String source) {
        this.source = source;
    }

    public String getSource() {
        return source;
    }   
    
    /*
     * -noquiet
     */
    public void setNoquiet(boolean noquiet) {
        this.noquiet = noquiet;
    }
    
    public boolean getNoquiet() {
        return noquiet;
    }
    
    /*
     * -nowarn
     */
    public void setNowarn(boolean nowarn) {
        this.nowarn = nowarn;
    }
    
    public boolean getNowarn() {
        return nowarn;
    }    
    
    /*
     * -warn:tag
     */
    public void setEnablewarnings(String enablewarnings) {
        // Each token becomes its own "-warn:" argument. Warning tags, by contrast, are joined back
        // into a single argument.
        StringTokenizer tokenizer = new StringTokenizer(enablewarnings,",");
        while (tokenizer.hasMoreTokens()) {
            String enablewarning = tokenizer.nextToken();
            enableWarnings.add(enablewarning);
        }
    }
    
    public String getEnablewarnings() {
        StringBuffer buffer = new StringBuffer();
        for (int i=0; i<enableWarnings.size(); i++) {
            buffer.append((String)enableWarnings.get(i));
            if (i+1 < enableWarnings.size()) buffer.append(",");
        }
        return buffer.toString();
    }

    /*
     * -nowarn:tag
     */
    public void setDisablewarnings(String disablewarnings) {
        StringTokenizer tokenizer = new StringTokenizer(disablewarnings,",");
        while (tokenizer.hasMoreTokens()) {
            String disablewarning = tokenizer.nextToken();
            disableWarnings.add(disablewarning);
        }
    }
    
    /**
     * Returns the disabled warning tags joined with commas, in the order they were added.
     */
    public String getDisblewarnings() {
        StringBuffer buffer = new StringBuffer();
        for (int i=0; i<disableWarnings.size(); i++) {
            buffer.append((String)disableWarnings.get(i));
            if (i+1 < disableWarnings.size()) buffer.append(",");
        }
        return buffer.toString();
    }    
    
    /*
     * -updateimports
     */
    public void setUpdateimports(String updateimports) {
        // Only "none", "class" and "jar" pass validateParameters, in any letter case. The value is
        // then appended as given after "-updateimports:".
        this.updateImports = updateimports;
    }
    
    public String getUpdateImports() {
        return updateImports;
    }
    
    /*
     * -deprecation
     */
    public void setDeprecation(String deprecation) {
        // Only "on", "off" and "self" pass validation, in any letter case. "off" emits no flag at
        // all.
        this.deprecation = deprecation;
    }
    
    public String getDeprecation() {
        return deprecation;
    }

    public void setEncoding(String encoding) {
        this.encoding = encoding;
    }
    
    public String getEncoding() {
        return encoding;
    }
    
    /*
     * -strictfp
     */
    public void setStrictfp(boolean strictFp) {
        this.strictFP = strictFp;
    }
    
    public boolean getStrictfp() {
        return strictFP;
    }

    /*
     * -g
     */
    public void setDebug(boolean debug) {
        this.debug = debug;
    }
    
    public boolean getDebug() {
        return debug;
    }    
    
    /*
     * -g:level
     */
    public void setDebuglevel(String debuglevel) {
        // When set, this replaces the plain -g flag rather than being added alongside it.
        this.debugLevel = debuglevel;
    }
    
    public String getDebuglevel() {
        return debugLevel;
    }

    /*
     * -msglimit
     */
    public void setMsglimit(int msglimit) {
        this.msgLimit = msglimit;
    }
    
    public int getMsglimit() {
        return msgLimit;
    }

    /*
     * -nowrite
     */
    public void setNowrite(boolean nowrite) {
        this.nowrite = nowrite;
    }
    
    public boolean getNowrite() {
        return nowrite;
    }

    /*
     * -library
     */
    public void setLibrary(File library) {
        this.library = library;
    }
    
    public File getLibrary() {
        return library;
    }    

    /*
     * -deploy
     */
    public void setDeploy(String deploy) {
        this.deploy = deploy;
    }

    public String getDeploy() {
        return deploy;
    }   
    
    /*
     * -warningtags
     */
    public void setWarningtags(String warningtags) {
        StringTokenizer tokenizer = new StringTokenizer(warningtags,",");
        while(tokenizer.hasMoreTokens()) {
            String warningtag = tokenizer.nextToken();
            warningTags.add(warningtag);
        }
    }
    
    public String getWarningtags() {
        StringBuffer buffer = new StringBuffer();
        for (int i=0; i<warningTags.size(); i++) {
            buffer.append((String)warningTags.get(i));
            if (i+1 < warningTags.size()) buffer.append(",");
        }
        return buffer.toString();
    }
    
    /*
     * <any-other-parameter> 
     */
    public void setAdditionalparam(String additionalParam) {
        // Appended after all other options but before the package, source, sourcepath and
        // destination arguments.
        this.additionalParam = additionalParam;
    }
    
    public String getAdditionalparam() {
        return additionalParam;
    }
    
    /*
     * executable 
     */
    public void setExecutable(String executable) {
        this.executable = executable;
    }
    
    public String getExecutable() {
        return executable;
    }

    /**
     * the name of the file that contains a list of classes and/or packages
     */
    public void setPackagefile(String packageFile) {
        this.packageFile = packageFile;
    }

    /**
     * return the name of the file that contains a list of classes and/or
     * packages
     */
    public String getPackagefile() {
        return packageFile;
    }

    
    /**
     * Validation runs first, so bad parameters fail before any process starts. Any exception while
     * launching or waiting is wrapped with the task's location.
     */
    public void execute() throws BuildException {
        this.validateParameters();
        boolean error = false;
        try {
            String commandLine = getCommandLine();
            log("OJC Command Line: "+commandLine, Project.MSG_VERBOSE);
            // Commandline.toString quotes any argument that contains spaces, and
            // translateCommandline splits the string back at those quotes. Paths with spaces
            // therefore survive the round trip as single arguments.
            Process process = Runtime.getRuntime().exec(Commandline.translateCommandline(commandLine), null, getProject().getBaseDir());
            // Both pipes are drained on their own threads so that the child cannot block on a full
            // output buffer while this thread waits for it to end.
            RedirectOutput outputGobbler = new RedirectOutput(process.getInputStream());
            RedirectOutput errorGobbler = new RedirectOutput(process.getErrorStream());
            outputGobbler.start();
            errorGobbler.start();
            // waitFor only returns once the process has ended. The joins that follow make sure
            // every remaining line has been logged before the exit code is judged.
            process.waitFor();
            outputGobbler.join();
            errorGobbler.join();
            // Any non-zero exit code counts as failure. The compiler's own messages have already
            // been logged by then.
            error = process.exitValue() != 0;
            process.destroy();
        } catch (Exception exception) {
            throw new BuildException("error executing OJC!",exception,getLocation());
        }
        if (error) {
            // Thrown outside the try so that it is not wrapped by the generic launch error.
            throw new BuildException("OJC failed, messages should have been provided");
        }
    }
    
    /**
     * Checks values before anything runs. Having a package file set is enough to pass the first
     * check, even though its contents are only read later.
     */
    protected void validateParameters() throws BuildException {
        if (packages.size() == 0 && sourcefiles.size() == 0 && packageFile == null) {
            throw new BuildException("packages or sourcefiles must be specified!",getLocation());
        }
        // The comparisons ignore case, so "ON" and "Self" are accepted, and getCommandLine
        // compares the same way.
        if (deprecation != null && !deprecation.equalsIgnoreCase("on") && 
                                   !deprecation.equalsIgnoreCase("off") &&
                                   !deprecation.equalsIgnoreCase("self")) {
            throw new BuildException("invalid value '"+deprecation+"' for deprecation parameter",getLocation());
        }
        if (updateImports != null && !updateImports.equalsIgnoreCase("none") && 
                                     !updateImports.equalsIgnoreCase("class") &&
                                     !updateImports.equalsIgnoreCase("jar")) {
            throw new BuildException("invalid value '"+updateImports+"' for updateImports parameter",getLocation());
        }
    }
    
    /**
     * Builds the arguments in a fixed order: path and mode options, then warnings, language, debug
     * and output options, then exclusions, extra parameters, packages, source files, sourcepath
     * and finally -d. A call with a package file set changes state, because it appends the file's
     * entries to packages and clears packageFile.
     */
    protected String getCommandLine() {
        
        Commandline commandline = new Commandline();
        if (executable != null) {
            commandline.setExecutable(executable);
        } else {
            commandline.setExecutable("ojc");
        }

        // The files in the extension directories follow the classpath, which ojc defaults to ".".
        if (classpath != null || extDirs.size() > 0) {
            // The classpath is copied into a fresh Path so that adding extension directories
            // leaves the task's own classpath unchanged.
            Path path = new Path(getProject());
            // When only extension directories are given, "." is placed first. For example, extDirs
            // "lib" gives "." followed by the files found in lib.
            path.append(classpath != null ? classpath : new Path(getProject(), "."));
            for (int i=0; i<extDirs.size(); i++) {
                path.addExtdirs(new Path(getProject(), ((Element)extDirs.get(i)).getName()));
            }
            commandline.createArgument().setValue("-classpath");
            commandline.createArgument().setPath(path);
        }
        
        if (bootClasspath != null) {
            commandline.createArgument().setValue("-bootclasspath");
            commandline.createArgument().setPath(bootClasspath);
        }
        
        // -recurse with no number means unlimited depth. A level of 2, for example, emits
        // "-recurse" then "2".
        if (recurse || recurseLevel > -1) {
            commandline.createArgument().setValue("-recurse");
            if (recurseLevel > -1) {
                commandline.createArgument().setValue(Integer.toString(recurseLevel));
            }
        }
        
        if (make != null) {
            commandline.createArgument().setValue("-make");
            commandline.createArgument().setFile(make);
        }  
        
        if (rebuild) {
            commandline.createArgument().setValue("-rebuild");
        }
        
        if (verbose) {
            commandline.createArgument().setValue("-verbose");
        }
        
        if (verbosePath) {
            commandline.createArgument().setValue("-verbosepath");
        }  
        
        if (noquiet) {
            commandline.createArgument().setValue("-noquiet");
        }
        
        if (nowarn) {
            commandline.createArgument().setValue("-nowarn");
        }

        for(int i=0; i<enableWarnings.size(); i++) {
            commandline.createArgument().setValue("-warn:"+enableWarnings.get(i));
        }
        
        for(int i=0; i<disableWarnings.size(); i++) {
            commandline.createArgument().setValue("-nowarn:"+disableWarnings.get(i));
        }
        
        if (warningTags.size() > 0) {
            commandline.createArgument().setValue("-warningtags");
            commandline.createArgument().setValue(getWarningtags());
        }
        
        if (target != null) {
            commandline.createArgument().setValue("-target");
            commandline.createArgument().setValue(target);
        }
        
        if (source != null) {
            commandline.createArgument().setValue("-source");
            commandline.createArgument().setValue(source);
        }
        
        if (updateImports != null) {
            commandline.createArgument().setValue("-updateimports:"+updateImports);
        }
        
        if (obfuscate) {
            commandline.createArgument().setValue("-obfucate");
        }
        
        // When the debug level is "lines", for example, this emits only "-g:lines", even if debug
        // is true.
        if (debugLevel != null) {
            commandline.createArgument().setValue("-g:"+debugLevel);
        } else if (debug) { // -g:level overrides -g
            commandline.createArgument().setValue("-g");
        }
        
        if (encoding != null) {
            commandline.createArgument().setValue("-encoding");
            commandline.createArgument().setValue(encoding);
        }
        
        if (strictFP) {
            commandline.createArgument().setValue("-strictfp");
        }
        
        // Written as a single token with a colon. A limit of 50, for example, becomes
        // "-msglimit:50".
        if (msgLimit > -2) {
            commandline.createArgument().setValue("-msglimit:"+Integer.toString(msgLimit));
        }
        
        if (nowrite) {
            commandline.createArgument().setValue("-nowrite");
        }
        
        if (library != null) {
            commandline.createArgument().setValue("-library");
            commandline.createArgument().setFile(library);
        }        
        
        if (deploy != null) {
            commandline.createArgument().setValue("-deploy");
            commandline.createArgument().setValue(deploy);
        }
        
        if (deprecation != null) {
            if (deprecation.equalsIgnoreCase("on")) {
                commandline.createArgument().setValue("-deprecation");
            } else if (deprecation.equalsIgnoreCase("self")) {
                commandline.createArgument().setValue("-deprecation:self");
            }
        }

        // multiple excludes use ; as a separator
        if (excludes.size() > 0) {
            commandline.createArgument().setValue("-exclude");
            StringBuffer buffer = new StringBuffer();
            for (int i=0; i<excludes.size(); i++) {
                buffer.append(((Element)excludes.get(i)).getName());
                if (i+1 < excludes.size()) buffer.append(";");
            }
            commandline.createArgument().setValue(buffer.toString());
        }
        
        // Unlike excludes, which are joined with semicolons, excluded directories are joined with
        // commas into one argument.
        if (excludeDirs.size() > 0) {
            commandline.createArgument().setValue("-rx");
            StringBuffer buffer = new StringBuffer();
            for (int i=0; i<excludeDirs.size(); i++) {
                buffer.append(((Element)excludeDirs.get(i)).getName());
                if (i+1 < excludeDirs.size()) buffer.append(",");
            }
            commandline.createArgument().setValue(buffer.toString());
        }  
        
        if (additionalParam != null) {
            // setLine splits the string, so "-x -y" becomes two separate arguments rather than
            // one.
            commandline.createArgument().setLine(additionalParam);
        }
        
        // Loads the package file before the -p block so that its entries are emitted along with
        // any packages given directly.
        if (packageFile != null) {
            loadPackageFile();
        }
        
        // A single -p is followed by every package name as its own argument, for example "-p",
        // "a.b", "c.d".
        if (packages.size() > 0) {
            commandline.createArgument().setValue("-p");
            for (int i=0; i<packages.size(); i++) {
                commandline.createArgument().setValue(((Element)packages.get(i)).getName());
            }
        }

        if (sourcefiles.size() > 0) {
            commandline.createArgument().setValue("-s");
            for (int i=0; i<sourcefiles.size(); i++) {
                String sourcefile = ((Element)sourcefiles.get(i)).getName();
                commandline.createArgument().setValue(sourcefile);
            }
        }
       
        // sourcePath.list resolves every nested path and reference into plain file names. If that
        // yields nothing, the -sourcepath flag is omitted entirely.
        if (sourcePath != null) {
            String[] paths = sourcePath.list();
            if (paths.length > 0) {
                commandline.createArgument().setValue("-sourcepath");
                StringBuffer buffer = new StringBuffer();
                for (int i=0; i<paths.length; i++) {
                    buffer.append(paths[i]);
                    // The entries are joined with semicolons whatever the host platform's path
                    // separator is.
                    if (i+1 < paths.length) buffer.append(";");
                }
                commandline.createArgument().setValue(buffer.toString());
            }
        }
        
        if (destDir != null) {
            commandline.createArgument().setValue("-d");
            commandline.createArgument().setFile(destDir);
        }

        // Returns one string, which execute splits back into arguments through
        // translateCommandline.
        return commandline.toString();
        
    }
    
    /**
     * Loads packagelist from packagefile and sets them as packages.
     */
    private void loadPackageFile() {
        // packageFile is resolved against the project base directory, and a missing file fails the
        // build with its absolute path.
        if (packageFile != null) {
            Project p = getProject();
            File pfile = p.resolveFile(packageFile);
            if (!pfile.exists()) {
                throw new BuildException("Packagefile " + pfile.getAbsolutePath()
                                         + " not found.");
            }
            readPackages(pfile, packages, p);
            // Clearing the name stops a second getCommandLine call from appending the same entries
            // again.
            packageFile = null;
        }

    }
    
    /**
     * Reads the file line by line and appends one Element per kept line to packagelist. An I/O
     * error while reading fails the build, and the reader is closed in every case.
     */
    private void readPackages(File file, List packagelist, Project project) {
        BufferedReader in = null;
        try {
            in = new BufferedReader(new FileReader(file));
            String line = in.readLine();
            while(line != null) {
                // Lines are kept untrimmed. A blank line of length zero is skipped, a line whose
                // trimmed text starts with "#" is a comment, and a line of only spaces is kept
                // because its length is above zero.
                if (line.length() > 0 && !line.trim().startsWith("#")) {
                    // directly expand properties in the packagenames.
                    String packagename = project.replaceProperties(line);
                    // The expanded line is added as it is, with no splitting at commas.
                    packagelist.add(new Element(packagename));
                }
                line = in.readLine();
            }
            
        } catch (IOException ioe) {
            throw new BuildException("Error loading packagefile " 
                                      + file.getAbsolutePath(), ioe);
        } finally {
            if (in != null) {
                // A failure while closing is dropped so that it cannot hide the result of the
                // read.
                try { in.close(); } catch (IOException ioe) { // ignore
                }
            }
        }
    }
    
    /**
     * Redirect and handle an output stream from OJC.
     * Note: Update this class when the behaviour of OJC logging changes.
     */
    private class RedirectOutput extends Thread {
        
        /**
         * The child's stdout or stderr pipe. The thread reads it until end of stream and then
         * closes it.
         */
        private InputStream stream;
        
        public RedirectOutput(InputStream output) {
            stream = output;
        }
        
        /**
         * Logs through the enclosing task's log method from this worker thread. If an IOException
         * ends the read, the lines read so far stay logged and the rest are lost.
         */
        public void run() {
            BufferedReader input = new BufferedReader(new InputStreamReader(stream));
            String line = null;
            
            try {
                while ((line = input.readLine()) != null) {  
                    int logLevel = Project.MSG_INFO;
                    // The error check comes first, so a line containing both "error #" and
                    // "warning #" is logged as an error. Lines matching neither are logged at info
                    // level.
                    if (line.indexOf("error #") != -1) {
                        logLevel = Project.MSG_ERR;
                    } else if (line.indexOf("warning #") != -1) {
                        logLevel = Project.MSG_WARN;
                    }
                    
                    log(line, logLevel);
                }
                
            } catch (IOException exception) {
                // ignore
            } finally {
                try {
                    input.close();
                } catch (IOException ignore) {}
            }
        }
    }
    
    /**
     * Holds one name for a nested element or a list entry. The no-argument constructor leaves the
     * name null until Ant calls setName.
     */
    public class Element {
        private String name;
        
        public Element() { };
        
        public Element(String name) {
            this.name = name;
        }
        
        public void setName(String name) {
            this.name = name;
        }
        
        public String getName() {
            return name;
        }
    }
    
}
