package oracle.ojc.compiler;

/** A static import queued on SourceFile.usil (memberName null for import static C.*). */
class UnresolvedStaticImportList
{
  ImportDescriptor descriptor;
  UnresolvedClassSymbol classSymbol;
  Identifier memberName;
  RawClassSymbol resolvedClass;
  UnresolvedStaticImportList next;

  /**
   * The constructor leaves next and resolvedClass null.
   */
  UnresolvedStaticImportList(ImportDescriptor descriptor, UnresolvedClassSymbol classSymbol, Identifier memberName) {
    this.descriptor = descriptor;
    this.classSymbol = classSymbol;
    this.memberName = memberName;
  }
}
