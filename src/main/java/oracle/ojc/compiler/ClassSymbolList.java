/*
 * A singly linked list of class symbols; a null next ends it.
 */
package oracle.ojc.compiler;

class ClassSymbolList
{
  ClassSymbol classSymbol;

  ClassSymbolList next;

  ClassSymbolList(ClassSymbol classSymbol, ClassSymbolList next) {
    this.classSymbol = classSymbol;
    this.next = next;
  }
}
