package oracle.ojc.compiler;

import java.util.*;
import oracle.ojc.interfaces.*;

class UnresolvedSymbol extends Symbol
{
  IdentifierList qualifierList;
}
