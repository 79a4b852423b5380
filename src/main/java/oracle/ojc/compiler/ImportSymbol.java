package oracle.ojc.compiler;

/**
 * An import entry in a package scope: kind = 4 | importedSymbol.kind. flags: 1 explicit import,
 * 4 on-demand/automatic (replaceable), 8 inner-class import.
 */
class ImportSymbol extends Symbol
{
  Symbol importedSymbol;
  ImportDescriptor descriptor;

  ImportSymbol(int pos, RawClassSymbol importedClass, ImportDescriptor descriptor) {
    // Lookups unwrap this entry to importedSymbol.
    super(pos, importedClass.identifier, 4 | 32, (short)0);
    this.importedSymbol = importedClass;
    this.descriptor = descriptor;
  }

  /** The symbol itself, or the imported one for an ImportSymbol. */
  static Symbol unwrap(Symbol symbol) {
    // Other symbols are returned unchanged, so callers may unwrap any symbol.
    return symbol instanceof ImportSymbol ? ((ImportSymbol)symbol).importedSymbol : symbol;
  }

  String errorName() {
    return importedSymbol.errorName();
  }
}
