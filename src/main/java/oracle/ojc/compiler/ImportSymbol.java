package oracle.ojc.compiler;

import java.util.*;
import oracle.ojc.interfaces.*;

class ImportSymbol extends Symbol
{
  ImportSymbol(int pos, RawClassSymbol importedClass, ImportDescriptor descriptor) {
  }

  Symbol importedSymbol;
}
