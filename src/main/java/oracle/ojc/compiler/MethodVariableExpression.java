/*
 * Represents a read or write of a parameter or local variable through checking and code
 * generation. resolveAndCheck reports reads that parser.defSet does not mark as assigned and folds
 * final locals that have constant initializers. When NameExpression sets capturedIn, it also
 * records the variable in the static capturedVariables map under the capturing class. The order of
 * that list fixes the slot offset from bcg.capturedBase in generateByteCode, so checking must
 * finish before code generation. Writes store straight to varStackIndex, and markDefined sets the
 * variable's bit in defSet and posSet after an assignment.
 */
package oracle.ojc.compiler;

import java.util.ArrayList;
import java.util.HashMap;

/** A local variable or parameter; one captured by a local or anonymous class is read from its val$name field. */
class MethodVariableExpression extends VariableExpression
{
  MethodVariableSymbol variable;
  /**
   * Null unless the use sits inside a local or anonymous class nested within the variable's scope;
   * then it is the class that captures the variable.
   */
  RawClassSymbol capturedIn;

  MethodVariableExpression(int pos, MethodVariableSymbol variable) {
    super(pos);
    this.variable = variable;
    setType(variable.type);
  }

  /** Final locals of enclosing methods used by each local or anonymous class, in first-use order. */
  static HashMap<RawClassSymbol, ArrayList<MethodVariableSymbol>> capturedVariables = new HashMap<RawClassSymbol, ArrayList<MethodVariableSymbol>>();

  /**
   * An unknown class gets a fresh empty list that is not stored in the map, so adding to the
   * result registers nothing.
   */
  static ArrayList<MethodVariableSymbol> getCapturedVariables(RawClassSymbol cls) {
    ArrayList<MethodVariableSymbol> list = capturedVariables.get(cls);
    return list != null ? list : new ArrayList<MethodVariableSymbol>();
  }

  /**
   * A variable named count gives val$count; generateByteCode reads this field when capturedBase is
   * negative.
   */
  static Identifier capturedFieldName(MethodVariableSymbol variable) {
    return Identifier.getIdentifier("val$" + variable.identifier);
  }

  short getAccess() {
    return variable.access;
  }

  String errorName() {
    return variable.identifier.toString();
  }

  /**
   * Fields of the current class take the low bits, then one bit per local slot; with 3 fields,
   * slot 2 maps to bit 5, the same as MethodContext.bit.
   */
  private int bit(Parser parser) {
    return parser.currentClassSymbol.cd.fieldCount + variable.varStackIndex;
  }

  Expression resolveAndCheck(Parser parser) {
    setType(variable.type);
    // Captured uses skip the definite-assignment check, as do all uses while data-flow checking is
    // suspended or no defSet exists.
    if (capturedIn == null && !parser.suspendDataFlowChecking && parser.defSet != null && !parser.defSet.get(bit(parser)))
      parser.error(Message.errorNotInitialized, pos, false, errorName());
    // a final local with a constant initializer is a constant
    if ((variable.access & ACC_FINAL) != 0 && variable instanceof LocalVariableSymbol) {
      // A foldable initializer replaces the use with a constant, and the return skips the capture
      // bookkeeping below, so this use never adds the variable to capturedVariables.
      Expression constant = ConstantExpression.constantValue(((LocalVariableSymbol)variable).initializer, variable.type, pos);
      if (constant != null)
        return constant;
    }
    if (capturedIn != null) {
      // A non-final captured variable is reported but still recorded, so code generation stays
      // consistent.
      if ((variable.access & ACC_FINAL) == 0)
        parser.error(Message.errorNotFinal, pos, false, errorName());
      ArrayList<MethodVariableSymbol> list = capturedVariables.get(capturedIn);
      if (list == null)
        capturedVariables.put(capturedIn, list = new ArrayList<MethodVariableSymbol>());
      // One entry per variable in first-use order, so later uses never shift the slot offsets of
      // variables already listed.
      if (!list.contains(variable))
        list.add(variable);
    }
    return this;
  }

  Expression resolveAndCheckWrite(Parser parser) {
    setType(variable.type);
    // Assignment is rejected for any captured variable and for any final parameter; a final local
    // is rejected only once posSet shows it may already be assigned, which lets a blank final get
    // its one assignment.
    if (capturedIn != null || (variable.access & ACC_FINAL) != 0
        && (!(variable instanceof LocalVariableSymbol) || parser.posSet != null && parser.posSet.get(bit(parser))))
      parser.error(Message.errorFinalCannotBeAssigned, pos, false, errorName());
    return this;
  }

  Expression resolveAndCheckReadBeforeWrite(Parser parser) {
    // Compound assignment and increments need a plain local: a folded constant, a captured
    // variable or any final one is rejected.
    if (resolveAndCheck(parser) != this || capturedIn != null || (variable.access & ACC_FINAL) != 0) {
      parser.error(Message.errorFinalCannotBeAssigned, pos, false, errorName());
      return ErrorExpression.errorExpression;
    }
    return this;
  }

  /**
   * Called after an assignment: the variable counts as definitely assigned (defSet) and as
   * possibly assigned (posSet).
   */
  void markDefined(Parser parser) {
    int bit = bit(parser);
    if (parser.defSet != null)
      parser.defSet.set(bit);
    if (parser.posSet != null)
      parser.posSet.set(bit);
  }

  void generateByteCode(ByteCodeGenerator bcg) {
    // With capturedBase at zero or above, the value sits at the base plus the slots of each
    // variable captured before it; base 1 with one earlier variable of 2 slots loads from slot 3.
    // Otherwise it is read from capturedIn's val$ field through slot 0.
    int slot = bcg.capturedBase;
    if (capturedIn != null && slot >= 0) {
      for (MethodVariableSymbol v : getCapturedVariables(capturedIn)) {
        if (v == variable)
          break;
        slot += BoxingExpression.slots(v.type);
      }
      bcg.loadLocalVariable(variable.type, (short)slot);
    }
    else if (capturedIn != null) {
      bcg.loadLocalVariable(capturedIn, (short)0);
      bcg.generate_8_16((byte)0xb4, bcg.constantPool.enterConstantPoolFieldRef(capturedIn.getInternalName(),
          capturedFieldName(variable).name, variable.type.getSignature())); // getfield
      // getfield pops the object reference and pushes the field value, whose width slots gives.
      bcg.decOpStackHeight(1);
      bcg.incOpStackHeight(BoxingExpression.slots(variable.type));
    }
    else
      bcg.loadLocalVariable(variable.type, variable.varStackIndex);
  }

  /**
   * Only uncaptured, non-final variables get here, since resolveAndCheckReadBeforeWrite returns
   * ErrorExpression for the others.
   */
  void generateByteCodeReadBeforeWrite(ByteCodeGenerator bcg, boolean belowBuffer) {
    bcg.loadLocalVariable(variable.type, variable.varStackIndex);
  }

  void generateByteCodeWrite(ByteCodeGenerator bcg) {
    bcg.storeLocalVariable(variable.type, variable.varStackIndex);
  }
}
