package oracle.ojc.compiler;

/** Linked list of declared type parameters of a class or method. */
class TypeParameterList
{
  TypeParameterSymbol typeParameter;

  /**
   * null ends the list. applyTypeVariables walks this list in step with a TypeVariableList.
   */
  TypeParameterList next;

  TypeParameterList(TypeParameterSymbol typeParameter, TypeParameterList next) {
    this.typeParameter = typeParameter;
    this.next = next;
  }
}
