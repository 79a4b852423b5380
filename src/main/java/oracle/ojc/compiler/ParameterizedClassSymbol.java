package oracle.ojc.compiler;

import java.util.*;
import oracle.ojc.interfaces.*;

class ParameterizedClassSymbol extends ClassSymbol
{
  RawClassSymbol genericClassSymbol;

  TypeVariableList typeVariableList;

  ParameterizedClassSymbol outerClassSymbol;

  static ParameterizedClassSymbol getParameterizedClassSymbol(RawClassSymbol genericClass, TypeVariableList typeVariables, ParameterizedClassSymbol outerClass) {
    return null;
  }

  void checkActualTypeParameters(Parser parser, int pos) {
  }

  void checkBounds(Parser parser, int pos, ParameterizedClassSymbol actualArgument) {
  }

  ParameterizedClassSymbol(RawClassSymbol genericClassSymbol) {
    super(genericClassSymbol.pos, genericClassSymbol.identifier, (byte)10, genericClassSymbol.access, null);
  }
}
