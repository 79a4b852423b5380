package oracle.ojc.compiler;

import java.util.*;
import oracle.ojc.interfaces.*;

public class Warning
{
  public static void disableAllWarnings() {
  }

  public static void defaultAllWarnings() {
  }

  public static void enableWarning(int number) {
  }
}
