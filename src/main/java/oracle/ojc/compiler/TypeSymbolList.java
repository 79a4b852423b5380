package oracle.ojc.compiler;

import java.util.*;
import oracle.ojc.interfaces.*;

class TypeSymbolList
{
  TypeSymbol typeSymbol;

  TypeSymbolList next;

  TypeSymbolList(TypeSymbol typeSymbol, TypeSymbolList next) {
    this.typeSymbol = typeSymbol;
    this.next = next;
  }
}
