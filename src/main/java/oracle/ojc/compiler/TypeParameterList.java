package oracle.ojc.compiler;

import java.util.*;
import oracle.ojc.interfaces.*;

class TypeParameterList
{
  TypeParameterSymbol typeParameter;

  TypeParameterList next;

  TypeParameterList(TypeParameterSymbol typeParameter, TypeParameterList next) {
    this.typeParameter = typeParameter;
    this.next = next;
  }
}
