package oracle.ojc.compiler;

import java.io.*;
import java.util.*;

/**
 * Collects the code of one method. generate_* leave the operand-stack height to the caller; the
 * other helpers keep it themselves.
 */
class ByteCodeGenerator
{
  Parser parser;

  ConstantPool constantPool;

  MethodSymbol methodSymbol;

  boolean doingStringConcatenation;

  byte[] code = new byte[128];
  int pc;
  int opStackHeight, maxStack, maxLocals;
  /** exception table: quadruples start, end, handler, catch type */
  int[] exceptionTable = new int[16];
  int exceptionCount;
  /** line number table: pairs pc, line */
  int[] lineTable = new int[32];
  int lineCount;
  /** pc of the last label placed (a branch target needs code after it) */
  int lastLabelPC = -1;
  boolean offsetTooLarge;
  /** set when the method is generated again because a 16-bit branch offset overflowed */
  boolean fatCode;
  /** in a constructor before its this(...)/super(...) returns: slot of the first captured value */
  int capturedBase = -1;

  ByteCodeGenerator(Parser parser, ConstantPool cp, MethodSymbol method) {
    this.parser = parser;
    this.constantPool = cp;
    this.methodSymbol = method;
    if (method != null && method.cmd != null)
      maxLocals = method.cmd.maxLocals;
  }

  private void put(int b) {
    // Doubles the buffer when it is full, starting from 128 bytes.
    if (pc == code.length)
      code = Arrays.copyOf(code, pc * 2);
    code[pc++] = (byte)b;
  }

  void generate_8(byte op) {
    put(op);
  }

  void generate_8_8(byte op1, byte op2) {
    put(op1);
    put(op2);
  }

  void generate_8_8_8(byte op1, byte op2, byte op3) {
    put(op1);
    put(op2);
    put(op3);
  }

  void generate_8_16(byte op, short index) {
    put(op);
    generate_16(index);
  }

  void generate_8_16_8(byte op1, short index, byte op2) {
    put(op1);
    generate_16(index);
    put(op2);
  }

  void generate_16(int value) {
    // Big-endian; only the low 16 bits of value are written.
    put(value >> 8);
    put(value);
  }

  void generate_32(int value) {
    generate_16(value >> 16);
    generate_16(value);
  }

  /** Pads with zero bytes up to a multiple of 4 (after tableswitch/lookupswitch). */
  void generateSwitchPadding() {
    // pc counts from the start of the method's code, which is the alignment the switch operands
    // require.
    while ((pc & 3) != 0)
      put(0);
  }

  void incOpStackHeight(int n) {
    opStackHeight += n;
    if (opStackHeight > maxStack)
      maxStack = opStackHeight;
  }

  void decOpStackHeight(int n) {
    opStackHeight -= n;
  }

  int getOpStackHeight() {
    return opStackHeight;
  }

  /**
   * Used at joins after branches; it still raises maxStack.
   */
  void setOpStackHeight(int height) {
    opStackHeight = height;
    if (height > maxStack)
      maxStack = height;
  }

  int generateGetPC() {
    return pc;
  }

  /** ifeq and ifne leave the stack height to the caller, which drops the tested value. */
  void generateBranch_ifeq(Label label) {
    branch(0x99, label);
  }

  void generateBranch_ifne(Label label) {
    branch(0x9a, label);
  }

  void generateBranch_goto(Label label) {
    generateBranch((byte)0xa7, label);
  }

  /** Emits a branch: if*, ifnull, ifnonnull pop 1; if_icmp*, if_acmp* pop 2; goto nothing. */
  void generateBranch(byte opcode, Label label) {
    int op = opcode & 0xff;
    if ((op >= 0x99 && op <= 0x9e) || op == 0xc6 || op == 0xc7)
      decOpStackHeight(1);
    else if (op >= 0x9f && op <= 0xa6)
      decOpStackHeight(2);
    branch(op, label);
  }

  private void branch(int op, Label label) {
    int at = pc;
    // With fatCode, a conditional jump becomes the inverted condition jumping 8 bytes (itself 3,
    // goto_w 5) over a goto_w to the label.
    if (fatCode && op != 0xa7) {
      // the inverted condition skips a goto_w
      put(op > 0xa8 ? op ^ 1 : ((op - 0x99) ^ 1) + 0x99);
      generate_16(8);
      // The goto_w offset is relative to its own opcode.
      at = pc;
      op = 0xa7;
    }
    // goto 0xa7 plus 0x21 is goto_w 0xc8.
    put(fatCode ? op + 0x21 : op); // goto_w
    generateOffset(label, at, fatCode);
  }

  /** Emits the 32-bit offset of label relative to switchPC (tableswitch/lookupswitch entries). */
  void generateSwitchOffset(Label label, int switchPC) {
    generateOffset(label, switchPC, true);
  }

  private void generateOffset(Label label, int at, boolean wide) {
    // A label still owned by an earlier method is reset, so no stale pc or reference is used.
    if (label.owner != this) {
      // a label left from another method's code (initializers are generated per constructor)
      label.owner = this;
      label.pc = -1;
      label.refCount = 0;
    }
    // A label already placed is a backward jump and is written now; a forward jump records a
    // reference and writes zeros that setLabel patches.
    if (label.pc >= 0) {
      int offset = label.pc - at;
      if (wide)
        generate_32(offset);
      else {
        checkOffset(offset);
        generate_16(offset);
      }
    }
    else {
      label.addRef(at, pc, wide);
      if (wide)
        generate_32(0);
      else
        generate_16(0);
    }
  }

  /**
   * Only records the overflow; writeCode then reports the method as too large.
   */
  private void checkOffset(int offset) {
    if (offset > 32767 || offset < -32768)
      offsetTooLarge = true;
  }

  void setLabel(Label label) {
    if (label.owner != this)
      label.refCount = 0;
    label.owner = this;
    label.pc = pc;
    lastLabelPC = pc;
    // refs holds triples: pc of the instruction, pc of its offset field, and nonzero for a 4-byte
    // offset.
    for (int i = 0; i < label.refCount; i += 3) {
      int offset = pc - label.refs[i], p = label.refs[i + 1];
      if (label.refs[i + 2] != 0) {
        code[p++] = (byte)(offset >> 24);
        code[p++] = (byte)(offset >> 16);
      }
      else
        checkOffset(offset);
      code[p++] = (byte)(offset >> 8);
      code[p] = (byte)offset;
    }
    label.refCount = 0;
  }

  /** 0 int-like, 1 long, 2 float, 3 double, 4 reference */
  static int loadStoreKind(TypeSymbol type) {
    switch (type.typeKind) {
    case 2: case 3: case 4: case 5: case 6: return 0;
    case 7: return 1;
    case 8: return 2;
    case 9: return 3;
    default: return 4;
    }
  }

  /** slots of a value of kind (as loadStoreKind) */
  static int slots(int kind) {
    return kind == 1 || kind == 3 ? 2 : 1;
  }

  /** Emits a load or store of local index; returns the slots it moves. */
  private int localAccess(int base, int shortBase, int kind, int index) {
    // Short forms: iload_0 0x1a plus kind times 4 plus index, e.g. aload_2 = 0x1a + 16 + 2 = 0x2c;
    // indexes above 255 need the wide prefix.
    if (index <= 3)
      put(shortBase + kind * 4 + index);
    else if (index <= 255) {
      put(base + kind);
      put(index);
    }
    else {
      put(0xc4); // wide
      put(base + kind);
      generate_16(index);
    }
    useLocal(index, slots(kind));
    return slots(kind);
  }

  void loadLocalVariable(TypeSymbol type, short index) {
    // The mask keeps slots above 32767 from turning negative.
    loadLocal(loadStoreKind(type), index & 0xffff);
  }

  /** kind as loadStoreKind: 0 int, 1 long, 2 float, 3 double, 4 reference */
  void loadLocal(int kind, int index) {
    incOpStackHeight(localAccess(0x15, 0x1a, kind, index));
  }

  void storeLocalVariable(TypeSymbol type, short index) {
    decOpStackHeight(localAccess(0x36, 0x3b, loadStoreKind(type), index & 0xffff));
  }

  /** Marks a local slot as used (for max_locals) without emitting code. */
  void useLocal(int index, int slots) {
    if (index + slots > maxLocals)
      maxLocals = index + slots;
  }

  /** ldc / ldc_w / ldc2_w of a constant-pool entry; pushes 1 or 2 slots. */
  void generateLoadConstant(short cpIndex, boolean twoSlots) {
    int index = cpIndex & 0xffff;
    // ldc2_w for long and double always has a 2-byte index; ldc takes a 1-byte index, ldc_w a
    // 2-byte one.
    if (twoSlots) {
      put(0x14);
      generate_16(index);
      incOpStackHeight(2);
    }
    else {
      if (index <= 255) {
        put(0x12);
        put(index);
      }
      else {
        put(0x13);
        generate_16(index);
      }
      incOpStackHeight(1);
    }
  }

  /** Pushes an int constant with the shortest instruction. */
  void generateLoadInt(int value) {
    // iconst_m1 to iconst_5 are 0x02 to 0x08, so the opcode is 3 plus value; then bipush, sipush,
    // else an ldc.
    if (value >= -1 && value <= 5)
      put(3 + value);
    else if (value >= -128 && value <= 127) {
      put(0x10);
      put(value);
    }
    else if (value >= -32768 && value <= 32767) {
      put(0x11);
      generate_16(value);
    }
    else {
      generateLoadConstant(constantPool.enterConstantPoolInteger(value), false);
      // generateLoadConstant has already raised the stack height.
      return;
    }
    incOpStackHeight(1);
  }

  /**
   * Emits an invoke. argSlots counts the argument slots without the receiver; the receiver is
   * popped too unless opcode is invokestatic. resultSlots are pushed.
   */
  void generateInvoke(byte opcode, short cpIndex, int argSlots, int resultSlots) {
    int op = opcode & 0xff;
    put(op);
    generate_16(cpIndex);
    if (op == 0xb9) {
      // invokeinterface carries a count of argument slots including the receiver, then a zero
      // byte.
      put(argSlots + 1);
      put(0);
    }
    decOpStackHeight(argSlots + (op == 0xb8 ? 0 : 1));
    incOpStackHeight(resultSlots);
  }

  /** index 0 int, 1 long, 2 float, 3 double for a typeClass; -1 for others */
  private static int numericIndex(int typeClass) {
    switch (typeClass) {
    case 4: return 0;
    case 8: return 1;
    case 16: return 2;
    case 32: return 3;
    default: return -1;
    }
  }

  private void convert(int from, int to) {
    if (from < 0 || to < 0 || from == to)
      return;
    // Indexes 0 int, 1 long, 2 float, 3 double; the opcode skips the identity case: i2l = 0x85,
    // d2f = 0x85 + 9 + 2 = 0x90.
    put(0x85 + from * 3 + (to < from ? to : to - 1));
    // Odd indexes (long, double) take two slots, so the height changes by the difference.
    int delta = ((to & 1) != 0 ? 2 : 1) - ((from & 1) != 0 ? 2 : 1);
    if (delta > 0)
      incOpStackHeight(delta);
    else
      decOpStackHeight(-delta);
  }

  void generateWideningPrimitiveConversion(byte fromTypeClass, byte toTypeClass) {
    convert(numericIndex(fromTypeClass), numericIndex(toTypeClass));
  }

  void generateNarrowingPrimitiveConversion(byte fromTypeClass, byte toTypeKind) {
    int to;
    switch (toTypeKind) {
    case 3: case 4: case 5: case 6: to = 0; break;
    case 7: to = 1; break;
    case 8: to = 2; break;
    case 9: to = 3; break;
    default: return;
    }
    convert(numericIndex(fromTypeClass), to);
    // Byte, char and short come from an int value: (byte) of a long is l2i then i2b.
    if (toTypeKind >= 3 && toTypeKind <= 5 && numericIndex(fromTypeClass) >= 0)
      put(toTypeKind == 3 ? 0x91 : toTypeKind == 4 ? 0x92 : 0x93); // i2b, i2c, i2s
  }

  /** Finds the synthetic field holding the enclosing instance (this$N) of cls. */
  static FieldSymbol getOuterThisField(RawClassSymbol cls) {
    if (cls.cd == null)
      return null;
    if (cls.cd.outerThisField != null)
      return cls.cd.outerThisField;
    for (Object o : cls.cd.fields) {
      FieldSymbol f = (FieldSymbol)o;
      if (f.identifier != null && (f.access & VariableExpression.ACC_STATIC) == 0 && new String(f.identifier.name).startsWith("this$"))
        return f;
    }
    return null;
  }

  /**
   * Reaches the instance of outerClass enclosing currentClass through this$0 fields, from `this`
   * pushed by the caller or, in a constructor, from the outer-this parameter (local 1).
   */
  void generateOuterClassFieldAccessor(RawClassSymbol outerClass, RawClassSymbol currentClass, boolean exactClass) {
    RawClassSymbol c = currentClass;
    MethodSymbol m = parser.currentMethodSymbol != null ? parser.currentMethodSymbol : methodSymbol;
    // In a constructor of currentClass, the outer instance comes from parameter 1 and the walk
    // starts at the outer class.
    if (m != null && m.isConstructor() && m.definingClass == currentClass) {
      c = currentClass.getOuterClass();
      loadLocalVariable(c, (short)1);
    }
    // Each getfield replaces the reference on the stack with the next outer instance, so the
    // height is unchanged; the walk stops where a this$ field or outer class is missing.
    while (c != null && !(exactClass ? c.equalTo(outerClass) : reaches(c, outerClass))) { // exactClass: Outer.this, Outer.super
      FieldSymbol f = getOuterThisField(c);
      RawClassSymbol next = c.getOuterClass();
      if (f == null || next == null)
        break;
      put(0xb4); // getfield
      generate_16(constantPool.enterConstantPoolFieldRef(c.getInternalName(), f.identifier.name,
                                                         f.type != null ? f.type.getSignature() : next.getSignature()));
      c = next;
    }
  }

  private static boolean reaches(RawClassSymbol c, RawClassSymbol outer) {
    return c == outer || c.equalTo(outer) || outer.isSuperclass(c) || (outer.isInterface() && c.implementsInterface(outer));
  }

  void addExceptionHandler(int startPC, int endPC, int handlerPC, short catchType) {
    // An empty range would give an exception-table entry with start equal to end.
    if (startPC == endPC)
      return;
    if (exceptionCount * 4 + 4 > exceptionTable.length)
      exceptionTable = Arrays.copyOf(exceptionTable, exceptionTable.length * 2);
    exceptionTable[exceptionCount * 4] = startPC;
    exceptionTable[exceptionCount * 4 + 1] = endPC;
    exceptionTable[exceptionCount * 4 + 2] = handlerPC;
    exceptionTable[exceptionCount * 4 + 3] = catchType & 0xffff;
    exceptionCount++;
  }

  void addLineNumber(int pos) {
    int line = Scanner.positionToLine(pos);
    if (line <= 0)
      return;
    if (lineCount > 0) {
      // Consecutive code on the same line adds no entry; a new line at an unchanged pc replaces
      // the last line.
      if (lineTable[lineCount * 2 - 1] == line)
        return;
      if (lineTable[lineCount * 2 - 2] == pc) {
        lineTable[lineCount * 2 - 1] = line;
        return;
      }
    }
    if (lineCount * 2 + 2 > lineTable.length)
      lineTable = Arrays.copyOf(lineTable, lineTable.length * 2);
    lineTable[lineCount * 2] = pc;
    lineTable[lineCount * 2 + 1] = line;
    lineCount++;
  }

  /** Writes the Code attribute (localVars: LocalVariableTable entries, or null); false when too large. */
  boolean writeCode(DataOutputStream out, boolean lineNumbers, ArrayList localVars, String thisDescriptor, boolean isStatic) throws IOException {
    // The JVM limits code to 65535 bytes; an overflowed 16-bit branch offset also makes the code
    // unusable.
    if (offsetTooLarge || pc > 65535) {
      parser.error(Message.errorCodeTooLarge, methodSymbol != null ? methodSymbol.pos : 0, false,
                   methodSymbol != null && methodSymbol.identifier != null ? methodSymbol.identifier.toString() : "");
      return false;
    }
    ConstantPool cp = constantPool;
    ArrayList<int[]> lvt = new ArrayList<int[]>();
    HashSet<String> seen = new HashSet<String>();
    if (localVars != null) {
      // The this entry covers the whole code at slot 0.
      if (!isStatic && thisDescriptor != null)
        lvt.add(new int[] {0, pc, cp.enterConstantPoolUtf8("this"), cp.enterConstantPoolUtf8(thisDescriptor), 0});
      for (Object o : localVars) {
        MethodVariableSymbol v = (MethodVariableSymbol)o;
        if (v == null || v.identifier == null || v.type == null)
          continue;
        int start = v.startPC & 0xffff, end = v.endPC & 0xffff;
        // An end of 0 or past the code means the variable lasts to the end.
        if (end == 0 || end > pc)
          end = pc;
        if (end <= start)
          continue;
        char[] sig = v.type.getSignature();
        if (sig == null)
          continue;
        int[] e = {start, end - start, cp.enterConstantPoolUtf8(v.identifier.name), cp.enterConstantPoolUtf8(sig), v.varStackIndex};
        // Identical entries are written once; each listed slot is counted in max_locals.
        if (seen.add(Arrays.toString(e))) {
          lvt.add(e);
          useLocal(v.varStackIndex, BoxingExpression.slots(v.type));
        }
      }
    }
    ByteArrayOutputStream bos = new ByteArrayOutputStream();
    DataOutputStream d = new DataOutputStream(bos);
    d.writeShort(maxStack);
    d.writeShort(maxLocals);
    d.writeInt(pc);
    d.write(code, 0, pc);
    d.writeShort(exceptionCount);
    for (int i = 0; i < exceptionCount * 4; i++)
      d.writeShort(exceptionTable[i]);
    int attributes = lvt.isEmpty() ? 0 : 1;
    if (lineNumbers && lineCount > 0)
      attributes++;
    d.writeShort(attributes);
    if (lineNumbers && lineCount > 0) {
      d.writeShort(cp.enterConstantPoolUtf8("LineNumberTable"));
      // Each entry is two u2 values, 4 bytes, after a u2 count.
      d.writeInt(2 + lineCount * 4);
      d.writeShort(lineCount);
      for (int i = 0; i < lineCount * 2; i++)
        d.writeShort(lineTable[i]);
    }
    if (!lvt.isEmpty()) {
      d.writeShort(cp.enterConstantPoolUtf8("LocalVariableTable"));
      // Each entry is five u2 values, 10 bytes.
      d.writeInt(2 + lvt.size() * 10);
      d.writeShort(lvt.size());
      for (int[] e : lvt)
        for (int x : e)
          d.writeShort(x);
    }
    out.writeShort(cp.enterConstantPoolUtf8("Code"));
    out.writeInt(bos.size());
    bos.writeTo(out);
    return true;
  }
}
