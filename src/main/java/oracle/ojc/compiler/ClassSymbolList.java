package oracle.ojc.compiler;

import java.util.*;
import oracle.ojc.interfaces.*;

class ClassSymbolList
{
  ClassSymbol classSymbol;

  ClassSymbolList next;

  ClassSymbolList(ClassSymbol classSymbol, ClassSymbolList next) {
    this.classSymbol = classSymbol;
    this.next = next;
  }
}
