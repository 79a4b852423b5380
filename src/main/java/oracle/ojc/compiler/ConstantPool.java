package oracle.ojc.compiler;

import java.util.*;
import oracle.ojc.interfaces.*;

class ConstantPool
{
  ConstantPool(Parser parser) {
  }

  short enterConstantPoolClass(char[] internalName) {
    return 0;
  }

  short enterConstantPoolMethodRef(char[] className, char[] methodName, char[] signature) {
    return 0;
  }

  void checkForOutOfPackageInnerClass(RawClassSymbol currentClass, RawClassSymbol usedClass) {
  }

  short enterConstantPoolInterfaceMethodRef(char[] className, char[] methodName, char[] signature) {
    return 0;
  }

  short enterConstantPoolFieldRef(char[] className, char[] fieldName, char[] signature) {
    return 0;
  }

  short enterConstantPoolString(char[] value) {
    return 0;
  }

  short enterConstantPoolInteger(int value) {
    return 0;
  }

  short enterConstantPoolLong(long value) {
    return 0;
  }

  short enterConstantPoolFloat(float value) {
    return 0;
  }

  short enterConstantPoolDouble(double value) {
    return 0;
  }

  short enterConstantPoolUtf8(char[] value) {
    return 0;
  }
}
