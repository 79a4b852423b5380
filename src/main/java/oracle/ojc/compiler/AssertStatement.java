/*
 * Compiles the assert statement. resolveAndCheck checks the condition and the optional message,
 * checking the message under a definite-assignment set derived from the condition. It also obtains
 * the class's assertions-disabled field. generateByteCode reads that static flag and skips the
 * whole check when it is set. Otherwise it branches past when the condition holds, and throws a
 * new AssertionError built with the constructor matching the message type.
 */
package oracle.ojc.compiler;

import java.util.BitSet;

final class AssertStatement extends Statement
{
  Expression condition;
  Expression message;
  FieldSymbol assertionsDisabled;

  AssertStatement(StatementList parent, int pos, Expression condition, Expression message) {
    super(parent, pos, (byte)19);
    this.condition = condition;
    this.message = message;
  }

  void resolveAndCheck(Parser parser) {
    if (parser.options.sourceJDKVersion < 140)
      parser.error(Message.errorSourceVersion, pos, false, "assert", "1.4");
    // The set is restored afterwards, since assignments in the condition or message may never run
    // when assertions are off.
    BitSet def = (BitSet)parser.defSet.clone();
    condition = checkCondition(parser, condition);
    if (message != null) {
      parser.defSet = conditionSets(parser, condition)[1];
      message = message.resolveAndCheck(parser);
      if (typeOf(message).typeKind == 1)
        parser.error(Message.errorIncompatibleTypes, message.pos, false, message.getType().errorName(), "java.lang.Object");
    }
    parser.defSet = def;
    assertionsDisabled = ClassFileWriter.getAssertionsDisabledField(parser, parser.currentClassSymbol);
  }

  void generateByteCode(ByteCodeGenerator bcg) {
    ConstantPool cp = bcg.constantPool;
    Label end = new Label();
    bcg.generate_8_16((byte)0xb2, cp.enterConstantPoolFieldRef(assertionsDisabled.definingClass.getInternalName(), assertionsDisabled.identifier.name, "Z".toCharArray()));
    bcg.incOpStackHeight(1);
    // ifne jumps to end when the flag is nonzero, that is, when assertions are disabled.
    bcg.generateBranch_ifne(end);
    bcg.decOpStackHeight(1);
    if (!isConstant(condition, true)) {
      // A constant boolean condition reaching here emits no test, so the throw follows the flag
      // check directly.
      if (!condition.isConstantBooleanExpression())
        condition.generateByteCodeBranch(bcg, end, false);
      char[] error = "java/lang/AssertionError".toCharArray();
      bcg.generate_8_16((byte)0xbb, cp.enterConstantPoolClass(error)); // new
      bcg.generate_8((byte)0x59); // dup
      // new and dup push two references; invokespecial consumes one plus the message slots, and
      // athrow pops the last.
      bcg.incOpStackHeight(2);
      String desc = "()V";
      int slots = 0;
      if (message != null) {
        message.generateByteCode(bcg);
        TypeSymbol type = message.getType();
        switch (type.typeKind) {
        case 2: desc = "(Z)V"; break;
        case 4: desc = "(C)V"; break;
        case 3: case 5: case 6: desc = "(I)V"; break;
        case 7: desc = "(J)V"; break;
        case 8: desc = "(F)V"; break;
        case 9: desc = "(D)V"; break;
        default: desc = "(Ljava/lang/Object;)V";
        }
        // Long and double messages take two slots (typeClass mask 0x28).
        slots = (type.typeClass & 0x28) != 0 ? 2 : 1;
      }
      bcg.generateInvoke((byte)0xb7, cp.enterConstantPoolMethodRef(error, Identifier.initializerIdentifier.name, desc.toCharArray()), slots, 0);
      bcg.generate_8((byte)0xbf); // athrow
      bcg.decOpStackHeight(1);
    }
    bcg.setLabel(end);
  }
}
