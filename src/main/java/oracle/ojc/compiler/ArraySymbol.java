package oracle.ojc.compiler;

import java.util.*;
import oracle.ojc.interfaces.*;

class ArraySymbol extends ReferenceTypeSymbol
{
  TypeSymbol baseType;

  int dimension;

  static TypeSymbol getArrayType(TypeSymbol baseType, int dimension) {
    return null;
  }
}
