package oracle.ojc.compiler;

import java.util.*;
import oracle.ojc.interfaces.*;

class UnresolvedStaticImportList
{
  UnresolvedStaticImportList(ImportDescriptor descriptor, UnresolvedClassSymbol classSymbol, Identifier memberName) {
  }

  UnresolvedStaticImportList next;
}
