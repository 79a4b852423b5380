package oracle.ojc.compiler;

import java.util.*;
import oracle.ojc.interfaces.*;

class FieldSymbol extends Symbol
{
  FieldSymbol(int pos, RawClassSymbol definingClass, Identifier identifier, TypeSymbol type, int flags, short access, Expression initializer) {
  }

  RawClassSymbol definingClass;

  Expression initializer;

  TypeSymbol type;
  int index;

  TypeSymbol getType(ClassSymbol receiverType) {
    return type;
  }
}
