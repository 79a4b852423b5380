package oracle.ojc.compiler;

import java.util.*;
import oracle.ojc.interfaces.*;

abstract class ReferenceTypeSymbol extends TypeSymbol
{
  static ReferenceTypeSymbol nullTypeSymbol;

  boolean isCastCompatible(Parser parser, ReferenceTypeSymbol type) {
    return false;
  }

  boolean isAssignmentCompatible(Parser parser, ReferenceTypeSymbol type) {
    return false;
  }

  boolean isReifiable() {
    return false;
  }
}
