package oracle.ojc.compiler;

import java.util.*;
import oracle.ojc.interfaces.*;

class MethodVariableSymbol extends Symbol
{
  short varStackIndex;

  short endPC;

  TypeSymbol type;
  short startPC;

  MethodVariableSymbol(int pos, Identifier identifier, TypeSymbol type, short access) {
    this.pos = pos;
    this.identifier = identifier;
    this.type = type;
    this.access = access;
    this.kind = 2;
  }
}
