package oracle.ojc.compiler;

import java.util.*;
import oracle.ojc.interfaces.*;

class LocalVariableSymbol extends MethodVariableSymbol
{
  Expression initializer;

  LocalVariableSymbol(int pos, Identifier identifier, TypeSymbol type, short access) {
    super(pos, identifier, type, access);
  }
}
