package oracle.ojc.compiler;

import java.util.*;
import oracle.ojc.interfaces.*;

public class Scanner
{
  public static int positionToLine(int pos) {
    return 0;
  }

  static int positionToColumn(int pos) {
    return 0;
  }
}
