package oracle.ojc.compiler;

import oracle.ojc.interfaces.*;

/** One parsed compilation unit. */
class SourceFile
{
  StorageScope packageScope;

  ImportDescriptor importList;

  UnresolvedStaticImportList usil;

  Symbol[] importDeclarations;

  Storage storage;

  /** "a.b" ("" when unnamed). */
  String packageName = "";

  /** Number of errors reported while parsing (lexical and syntax). */
  int syntaxErrors;
}
