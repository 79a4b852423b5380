package oracle.ojc.compiler;

/** Linked list of the interfaces a class implements (ClassSymbol.getImplementationList). */
class ImplementationList
{
  ClassSymbol classSymbol;

  ImplementationList next;

  ImplementationList(ClassSymbol classSymbol, ImplementationList next) {
    this.classSymbol = classSymbol;
    this.next = next;
  }
}
