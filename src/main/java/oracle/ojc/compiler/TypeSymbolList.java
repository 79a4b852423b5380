/*
 * Singly linked list of types, one type per node plus its successor.
 */
package oracle.ojc.compiler;

class TypeSymbolList
{
  TypeSymbol typeSymbol;

  TypeSymbolList next;

  TypeSymbolList(TypeSymbol typeSymbol, TypeSymbolList next) {
    this.typeSymbol = typeSymbol;
    this.next = next;
  }
}
