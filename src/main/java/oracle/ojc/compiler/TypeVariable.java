package oracle.ojc.compiler;

import java.util.*;
import oracle.ojc.interfaces.*;

class TypeVariable
{
  TypeSymbol refSymbol;

  byte typeVariableKind;

  TypeVariable(byte typeVariableKind, TypeSymbol refSymbol) {
    this.typeVariableKind = typeVariableKind;
    this.refSymbol = refSymbol;
  }
}
