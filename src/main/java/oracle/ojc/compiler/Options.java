package oracle.ojc.compiler;

import java.util.*;
import oracle.ojc.interfaces.*;

public class Options
{
  public Options(IdeEnv env) {
  }

  public Log log;

  public boolean lineNumbers;

  public boolean sourceFile;

  public boolean codecoach;

  public boolean localVariables;

  public boolean noquiet;

  public boolean verbose;

  public int sourceJDKVersion;

  public int targetJDKVersion;

  public ArrayList<String> excludeClasses;

  public String encoding;

  public String classpathStr;

  public String sourcepathStr;

  public String destinationDir;

  public static String[] stringToArray(String str, String separator) {
    return null;
  }

  public static String getEncoding(String encoding) {
    return null;
  }

  ArrayList findClassesInPackage(PackageSymbol packageSymbol) {
    return null;
  }

  ArrayList findSourcesInPackage(PackageSymbol packageSymbol) {
    return null;
  }

  Storage findClassFile(String internalName) {
    return null;
  }

  Storage findSourceFile(String internalName) {
    return null;
  }
}
