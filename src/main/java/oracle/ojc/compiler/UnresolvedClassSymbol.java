package oracle.ojc.compiler;

import java.util.*;
import oracle.ojc.interfaces.*;

class UnresolvedClassSymbol extends ClassSymbol
{
  UnresolvedClassSymbol(IdentifierList qualifierList, Identifier identifier, TypeVariableList typeVariableList, Scope scope) {
    super(0, identifier, (byte)10, (short)0, scope);
  }

  IdentifierList qualifierList;

  TypeVariableList typeVariableList;

  void resolveActualTypeParameters(Parser parser, int pos, boolean flag) {
  }
}
