package oracle.ojc.compiler;

/** A scope of a package or of the whole class path (GlobalScope): holds classes, packages, imports. */
abstract class StorageScope extends Scope
{
  StorageScope(byte kind, int size, Parser parser) {
    super(kind, size, parser);
  }

  /** The ImportSymbol of this scope named identifier whose imported symbol has a kind bit of kind. */
  ImportSymbol lookupImportSymbol(Identifier identifier, byte kind) {
    Symbol[] symbols = (Symbol[])symbolTable;
    for (Symbol s = symbols[identifier.hashCode() & (symbols.length - 1)]; s != null; s = s.nextHashed)
      if (s.identifier == identifier && s instanceof ImportSymbol
          && (((ImportSymbol)s).importedSymbol.kind & kind) != 0)
        return (ImportSymbol)s;
    return null;
  }
}
