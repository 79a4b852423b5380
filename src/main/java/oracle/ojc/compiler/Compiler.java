package oracle.ojc.compiler;

import java.util.*;
import oracle.ojc.interfaces.*;

public class Compiler
{
  public static void main(ArrayList<Storage> sources, Options options) {
  }
}
