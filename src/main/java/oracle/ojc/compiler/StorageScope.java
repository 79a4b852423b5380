package oracle.ojc.compiler;

import java.util.*;
import oracle.ojc.interfaces.*;

abstract class StorageScope extends Scope
{
  StorageScope(byte kind, int size, Parser parser) {
    super(kind, size, parser);
  }

  ImportSymbol lookupImportSymbol(Identifier identifier, byte kind) {
    return null;
  }
}
