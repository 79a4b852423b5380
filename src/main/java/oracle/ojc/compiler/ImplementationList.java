package oracle.ojc.compiler;

/** Interfaces a class implements (ClassSymbol.getImplementationList; never computed). */
class ImplementationList
{
}
