package oracle.ojc.compiler;

import java.util.*;
import oracle.ojc.interfaces.*;

class MethodSymbol extends Symbol
{
  CompiledMethodData cmd;

  boolean isConstructor() {
    return false;
  }

  RawClassSymbol definingClass;
  TypeSymbol returnType;
  TypeParameterList typeParameters;
  MethodVariableSymbol[] parameters;
  TypeSymbolList exceptions;
  StatementList body;
  boolean isVarargs;

  MethodSymbol(int pos, RawClassSymbol definingClass, Identifier identifier, short access, TypeSymbol returnType, TypeParameterList typeParameters) {
    this.pos = pos;
    this.definingClass = definingClass;
    this.identifier = identifier;
    this.access = access;
    this.returnType = returnType;
    this.typeParameters = typeParameters;
  }

  TypeSymbol getReturnType(Parser parser, ClassSymbol receiverType, TypeSymbol[] argTypes) {
    return returnType;
  }
}
