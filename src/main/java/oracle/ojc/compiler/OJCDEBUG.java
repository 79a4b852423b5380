package oracle.ojc.compiler;

import java.util.ArrayList;
import java.util.BitSet;

/**
 * This class contains debugging functions that print to stdout.
 * These methods make it easier to print out useful debug information in one
 * line, such as the set of local variables in a bitset.
 */
final class OJCDEBUG
{
  private static Identifier className;
  private static Identifier methodName;
  
  private static boolean doDebug(Parser parser)
  {
    // A null filter matches everything. Identifiers are compared by reference, so a filter matches
    // only the same Identifier instance.
    if ( (className != null &&  
          parser.currentClassSymbol.identifier != className) ||
         (methodName != null &&
          parser.currentMethodSymbol.identifier != methodName) 
       )
    {
      return false;
    }
    return true;
  }
  
  /**
   * Set the class and method you want to output debugging on.
   */
  static void setMethod(String cName, String mName)
  {
    className = Identifier.getIdentifier(cName);
    methodName = Identifier.getIdentifier(mName);
  }
  
  static void printEmptyLine(Parser parser)
  {
    if (!doDebug(parser))
      return;

    System.out.println();
  }
  
  /**
   * Lookup and print all of the variables in a bitset.
   */
  static void printLocalsInSet(Parser parser, String setName, BitSet set)
  {
    if (!doDebug(parser))
      return;

    System.out.print(setName+":  ");

    if (set != null)
    {
      short fieldCount = parser.currentClassSymbol.cd.fieldCount;
      ArrayList localVariables = parser.currentMethodSymbol.cmd.localVariables;
      int size = set.size();
      
      // Bit indices below fieldCount are fields and are skipped. Bit i maps to local i -
      // fieldCount, so with fieldCount 3, bit 5 is local 2. size() can exceed the highest set bit,
      // and get returns false beyond it.
      for (int i = fieldCount; i < size; i++)
      {
        if (set.get(i))
        {
          MethodVariableSymbol localVar = (MethodVariableSymbol)localVariables.get(i - fieldCount);
          if (localVar != null && localVar.identifier != null)
            System.out.print(localVar.identifier.toString()+"  ");
        }
      }
    }
    System.out.println();
  }
}
