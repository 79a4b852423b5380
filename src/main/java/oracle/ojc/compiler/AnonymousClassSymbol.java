package oracle.ojc.compiler;

import java.util.*;
import oracle.ojc.interfaces.*;

class AnonymousClassSymbol extends InnerClassSymbol
{
  AnonymousClassSymbol(int pos, short access) {
    super(pos, null, access, null, null, true);
  }

  ClassSymbol superClass;

  void completeAnonymousClass(Parser parser) {
  }

  boolean hasHiddenOuterThisArgument() {
    return false;
  }
}
