package oracle.ojc.compiler;

/** A scope of a package or of the whole class path (GlobalScope): holds classes, packages, imports. */
abstract class StorageScope extends Scope
{
  StorageScope(byte kind, int size, Parser parser) {
    super(kind, size, parser);
  }

  /** Single-type imports first, then the classes and packages of this scope, then on-demand imports (flags 4). */
  Symbol lookupSpecificSymbolInScope(Identifier identifier, int flags, boolean useImplicit) {
    Symbol[] symbols = (Symbol[])symbolTable;
    Symbol best = null;
    int bestRank = 3;
    // The bucket index masks the hash, so the table length must be a power of two.
    for (Symbol s = symbols[identifier.hashCode() & (symbols.length - 1)]; s != null; s = s.nextHashed) {
      // Lower rank wins: single-type import 0, own class or package 1, on-demand import 2; on a
      // tie the first one in the bucket stays.
      int rank = !(s instanceof ImportSymbol) ? 1 : (s.flags & 4) != 0 ? 2 : 0;
      // With useImplicit, symbols carrying kind bit 4 are skipped.
      if ((s.kind & flags) != 0 && s.identifier == identifier && (!useImplicit || (s.kind & 4) == 0) && rank < bestRank) {
        best = s;
        bestRank = rank;
      }
    }
    return best;
  }

  Symbol lookupSymbolInScope(Identifier identifier, boolean useImplicit) {
    // flags -1 has every bit set, so any kind matches.
    return lookupSpecificSymbolInScope(identifier, -1, useImplicit);
  }

  /** The ImportSymbol of this scope named identifier whose imported symbol has a kind bit of kind. */
  ImportSymbol lookupImportSymbol(Identifier identifier, byte kind) {
    Symbol[] symbols = (Symbol[])symbolTable;
    // The first match in the bucket is returned.
    for (Symbol s = symbols[identifier.hashCode() & (symbols.length - 1)]; s != null; s = s.nextHashed)
      if (s.identifier == identifier && s instanceof ImportSymbol
          && (((ImportSymbol)s).importedSymbol.kind & kind) != 0)
        return (ImportSymbol)s;
    return null;
  }
}
