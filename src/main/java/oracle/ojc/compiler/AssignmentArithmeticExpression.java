package oracle.ojc.compiler;

/** The -=, *=, /= and %= operators. */
final class AssignmentArithmeticExpression extends AssignmentOperationExpression
{
  AssignmentArithmeticExpression(byte kind, int pos, Expression lhs, Expression rhs) {
    super(kind, pos, lhs, rhs);
  }

  void generateByteCode(ByteCodeGenerator bcg) {
    // isub 0x64, imul 0x68, idiv 0x6c, irem 0x70, each followed by the l, f and d forms
    int op = 0x64 + 4 * (kind - EK_ASSIGNMENT_MINUS);
    // The four opcodes are the int, long, float and double forms, e.g. /= passes idiv 0x6c to ddiv
    // 0x6f.
    generateByteCode(bcg, (byte)op, (byte)(op + 1), (byte)(op + 2), (byte)(op + 3));
  }
}
