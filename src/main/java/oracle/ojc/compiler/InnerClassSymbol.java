package oracle.ojc.compiler;

/** A member or local class (local: isLocal). Added to its outer class with outer.addInnerClass. */
class InnerClassSymbol extends RawClassSymbol
{
  /**
   * isLocal is passed through; the other flag is always false for an inner class.
   */
  InnerClassSymbol(int pos, Identifier identifier, short access, TypeParameterList typeParameters, SourceFile sourceFile, boolean isLocal) {
    super(pos, identifier, access, typeParameters, sourceFile, false, isLocal);
  }
}
