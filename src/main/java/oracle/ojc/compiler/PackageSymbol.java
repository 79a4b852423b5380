package oracle.ojc.compiler;

import java.util.*;
import oracle.ojc.interfaces.*;

class PackageSymbol extends Symbol
{
  PackageSymbol(int pos, Identifier identifier, PackageScope packageScope) {
  }

  PackageScope packageScope;
}
