/*
 * Emits |=, ^= and &= through the shared compound-assignment code, with the int opcode from
 * BitOperatorExpression.opcode and the long opcode right after it.
 */
package oracle.ojc.compiler;

/** The |=, ^= and &= operators. */
final class AssignmentBitExpression extends AssignmentBitOperationExpression
{
  AssignmentBitExpression(byte kind, int pos, Expression lhs, Expression rhs) {
    super(kind, pos, lhs, rhs);
  }

  void generateByteCode(ByteCodeGenerator bcg) {
    int op = BitOperatorExpression.opcode(kind - EK_ASSIGNMENT_BIT_OR);
    generateByteCode(bcg, (byte)op, (byte)(op + 1));
  }
}
