package oracle.ojc.compiler;

import java.util.*;
import oracle.ojc.interfaces.*;

class ByteCodeGenerator
{
  Parser parser;

  ConstantPool constantPool;

  MethodSymbol methodSymbol;

  boolean doingStringConcatonation;

  void generate_8(byte op) {
  }

  void generate_8_8(byte op1, byte op2) {
  }

  void generate_8_8_8(byte op1, byte op2, byte op3) {
  }

  void generate_8_16(byte op, short index) {
  }

  void generate_8_16_8(byte op1, short index, byte op2) {
  }

  void incOpStackHeight(int n) {
  }

  void decOpStackHeight(int n) {
  }

  int getOpStackHeight() {
    return 0;
  }

  void setOpStackHeight(int height) {
  }

  int generateGetPC() {
    return 0;
  }

  void generateBranch_ifeq(Label label) {
  }

  void generateBranch_ifne(Label label) {
  }

  void generateBranch_goto(Label label) {
  }

  void setLabel(Label label) {
  }

  void loadLocalVariable(TypeSymbol type, short index) {
  }

  void generateOuterClassFieldAccessor(RawClassSymbol outerClass, RawClassSymbol currentClass, boolean flag) {
  }

  void generateWideningPrimitiveConversion(byte fromTypeClass, byte toTypeClass) {
  }

  void generateNarrowingPrimitiveConversion(byte fromTypeClass, byte toTypeKind) {
  }

  void generateLoadConstant(short cpIndex, boolean twoSlots) {
  }

  void storeLocalVariable(TypeSymbol type, short index) {
  }

  void generateInvoke(byte opcode, short cpIndex, int argSlots, int resultSlots) {
  }

  void generateBranch(byte opcode, Label label) {
  }

  void addExceptionHandler(int startPC, int endPC, int handlerPC, short catchType) {
  }

  void addLineNumber(int pos) {
  }
}
