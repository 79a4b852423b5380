package oracle.ojc.compiler;

/**
 * A static import queued on SourceFile.usil: classSymbol names the class, memberName the member
 * (null for import static C.*). resolvedClass is set by whoever resolves it.
 */
class UnresolvedStaticImportList
{
  ImportDescriptor descriptor;
  UnresolvedClassSymbol classSymbol;
  Identifier memberName;
  RawClassSymbol resolvedClass;
  UnresolvedStaticImportList next;

  UnresolvedStaticImportList(ImportDescriptor descriptor, UnresolvedClassSymbol classSymbol, Identifier memberName) {
    this.descriptor = descriptor;
    this.classSymbol = classSymbol;
    this.memberName = memberName;
  }
}
