package oracle.ojc.compiler;

import java.util.*;
import oracle.ojc.interfaces.*;

class TypeVariableList
{
  TypeVariable typeVariable;

  TypeVariableList next;

  static TypeVariableList newTypeVariableList(TypeParameterList typeParameterList) {
    return null;
  }

  TypeVariableList(TypeVariable typeVariable, TypeVariableList next) {
    this.typeVariable = typeVariable;
    this.next = next;
  }
}
