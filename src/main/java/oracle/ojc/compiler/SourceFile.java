package oracle.ojc.compiler;

import java.util.*;
import oracle.ojc.interfaces.*;

class SourceFile
{
  StorageScope packageScope;

  ImportDescriptor importList;

  UnresolvedStaticImportList usil;

  Symbol[] importDeclarations;
}
