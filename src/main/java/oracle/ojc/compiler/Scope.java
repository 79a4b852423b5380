/*
 * A base class for nested symbol scopes. Each scope keeps its own chained hash table of symbols
 * indexed by Identifier hash code and doubles it as it fills. Symbols are chained through their
 * own nextHashed field and get their scope field set on entry, so a symbol can sit in only one
 * table at a time. While a declaration list is installed, qualifying symbols are also appended to
 * it in entry order. Subclasses supply lookups that reach outer scopes, nesting tests and error
 * names.
 */
package oracle.ojc.compiler;

import java.util.ArrayList;

abstract class Scope
{
  byte kind;

  Parser parser;
  int symbolCount;
  /**
   * Allocated only when the constructor gets a positive size; every index is hashCode &
   * (length-1), which spreads over all slots only for a power-of-two length, and doubling keeps it
   * one.
   */
  Object symbolTable;
  
  ArrayList declList;

  // Scope kind values:

  static final byte SC_GLOBAL = 0;
  static final byte SC_PACKAGE = 1;
  static final byte SC_CLASS = 2;
  static final byte SC_METHOD = 3;
  static final byte SC_BLOCK = 4;
  
  Scope(byte kind, int size, Parser parser) {
    this.kind = kind;
    this.parser = parser;
    if (0 < size)
      symbolTable = new Symbol[size];
  }
  
  /**
   * Installs a new recording list and returns the previous one, so a caller can restore it once a
   * nested declaration pass ends.
   */
  final ArrayList recordDeclarations(ArrayList declList) {
    ArrayList oldDeclList = this.declList; this.declList = declList; return oldDeclList;
  }

  final void enterDeclarations(Symbol[] decls) {
    if (decls != null)
      for (Symbol symbol : decls)
        enterSymbol(symbol);
  }
  
  final void removeDeclarations(Symbol[] decls) {
    if (decls != null)
      for (Symbol symbol : decls)
        removeSymbol(symbol);
  }

  /**
   * The symbol must be in this table; the assert fires if the chain ends without finding it.
   */
  void removeSymbol(Symbol symbol) {
    Symbol[] symbols = (Symbol[])symbolTable;
    int symbolIndex = symbol.identifier.hashCode() & (symbols.length-1);
    Symbol prevSymbol = symbols[symbolIndex];
    if (prevSymbol == symbol)
      symbols[symbolIndex] = symbol.nextHashed;
    else
      for ( ; ; prevSymbol = prevSymbol.nextHashed)
      {
        Symbol nextSymbol = prevSymbol.nextHashed;
        assert nextSymbol != null;
        if (nextSymbol == symbol)
        {
          prevSymbol.nextHashed = symbol.nextHashed;
          break;
        }
      }
    symbolCount--;
  }
  
  /**
   * Doubles the table and reinserts each symbol at the head of its new bucket, which reverses
   * order within a chain; maxCount counts moved symbols so the loop stops once all have been
   * moved.
   */
  private final int rehash() { // Return new length.
    Symbol[] symbols = (Symbol[])symbolTable;
    int oldLength = symbols.length; // At least 1.
    int maxCount = symbolCount;
    int newLength = oldLength << 1; // At least 2.
    Symbol newSymbols[] = new Symbol[newLength];
    for (int i = 0; i < oldLength; i++)
    {
      Symbol entry = symbols[i];
      if (entry != null)
        for ( ; ; )
        {
          maxCount--;
          Symbol next = entry.nextHashed;
          int j = entry.identifier.hashCode() & (newLength-1);
          entry.nextHashed = newSymbols[j];
          newSymbols[j] = entry;
          if ((entry = next) == null)
            break;
        }
      if (maxCount == 0)
        break; // Optimization to save skipping over null entries.
    }
    symbolTable = newSymbols;
    return newLength;
  }
  
  void enterSymbol(Symbol symbol) {
    assert !(symbol instanceof UnresolvedSymbol || symbol instanceof UnresolvedClassSymbol);
    int count = symbolCount; // Resize hash table.
    Symbol[] symbols = (Symbol[])symbolTable;
    int length = symbols.length;
    // Grows when the current count exceeds three quarters of the length: with length 8, entering a
    // symbol when count is 7 (7 > 6) first grows the table to 16.
    if (count > length - (length >> 2))
    {
      length = rehash();
      symbols = (Symbol[])symbolTable;
    }
    symbolCount = count + 1;
    int i = symbol.identifier.hashCode() & (length-1);
    symbol.scope = this;
    // New symbols go to the head of their chain, so lookups find the latest symbol with a given
    // identifier before older ones.
    symbol.nextHashed = symbols[i];
    symbols[i] = symbol;
    // Recorded only while a list is installed, for class, method or block scopes or symbols with
    // kind bit 4, and never for kinds with bits above 0x7f.
    if (declList != null && (kind > SC_PACKAGE || (symbol.kind & 4) != 0) && (symbol.kind & ~0x7f) == 0)
      declList.add(symbol);
  }

  Symbol lookupSymbolInScope(Identifier identifier, boolean useImplicit) {
    Symbol[] symbols = (Symbol[])symbolTable;
    Symbol symbol = symbols[identifier.hashCode() & (symbols.length-1)];
    // Identifiers are compared by reference; with useImplicit set, symbols whose kind has bit 4
    // are skipped.
    for ( ; symbol != null; symbol = symbol.nextHashed)
      if (identifier == symbol.identifier && (!useImplicit || (symbol.kind & 4) == 0))
        return symbol;
    return null;
  }

  Symbol lookupSpecificSymbolInScope(Identifier identifier, int flags, boolean useImplicit) {
    Symbol[] symbols = (Symbol[])symbolTable;
    Symbol symbol = symbols[identifier.hashCode() & (symbols.length-1)];
    for ( ; symbol != null; symbol = symbol.nextHashed)
      if ((symbol.kind & flags) != 0 && identifier == symbol.identifier && (!useImplicit || (symbol.kind & 4) == 0))
        return symbol;
    return null;
  }
  
  /**
   * Collects symbols in bucket and chain order, which is not declaration order.
   */
  Symbol[] getSymbols() {
    Symbol[] symbolTable = (Symbol[])this.symbolTable;
    ArrayList symbols = new ArrayList();
    for (int i = 0; i < symbolTable.length; i++)
      for (Symbol symbol = symbolTable[i]; symbol != null; symbol = symbol.nextHashed)
        symbols.add(symbol);
    return (Symbol[]) symbols.toArray(new Symbol[symbols.size()]);
  }
  
  abstract Symbol lookupSymbol(Identifier identifier, boolean useProtected);

  abstract Symbol lookupSpecificSymbol(Identifier identifier, int flags, boolean useProtected);
  
  abstract String errorName();
  
  abstract boolean isSubScopeOf(Scope scope);
  
  abstract Scope getOuterScope();
}
