package oracle.ojc.compiler;

import java.util.*;
import oracle.ojc.interfaces.*;

class ClassScope extends Scope
{
  ClassScope(RawClassSymbol classSymbol, ClassScope outerScope, Parser parser) {
    super(SC_CLASS, 16, parser);
  }

  Symbol lookupSymbol(Identifier identifier, boolean useProtected) {
    return null;
  }

  Symbol lookupSpecificSymbol(Identifier identifier, int flags, boolean useProtected) {
    return null;
  }

  String errorName() {
    return null;
  }

  boolean isSubScopeOf(Scope scope) {
    return false;
  }

  Scope getOuterScope() {
    return null;
  }
}
