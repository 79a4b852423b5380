package oracle.ojc.compiler;

import java.util.BitSet;

/**
 * This class represents the conditional expression AST node.
 */
final class ConditionalExpression extends Expression
{
	/**
	 * The condition of the conditional expression.
	 */
    Expression condition;
    
    /**
     * The expression representing <code>true</code>.
     */
    Expression trueExpr;
    
    /**
     * The expression representing <code>false</code>.
     */
    Expression falseExpr;
    
    /**
     * The definition set of the <code>true</code> branch
     */
    BitSet trueDefSet;
    
    /**
     * The definition set of the <code>false</code> branch
     */
    BitSet falseDefSet;
    
	/**
     * Constructs a <code>ConditionalExpression</code> object .
     * 
     * @param   pos     the source code position.
     * @param   cond    the condition.
     * @param   t       the expression representing <code>true</code>.
     * @param   f       the expression representing <code>false</code>.
     */
    ConditionalExpression(int pos, Expression cond, Expression t, Expression f)
    {
        // Other code identifies the node by this kind code; foldExpression tests the condition's
        // kind before casting it.
        super(EK_CONDITIONAL, pos);
        //{{{ConditionalExpression()BODY
        condition = cond;
        trueExpr = t;
        falseExpr = f;
        //}}}
    }
    
	/**
	 * Checks if the target type should be passed to this expression.
	 * This is used in the resolve and check phase.
	 * 
	 * @return	<code>true</code> if the target type should be passed,
	 *			<code>false</code> otherwise.
	 */
	boolean takeAssignmentContext() {
	    //{{{ ConditionalExpression.takeAssignmentContext():boolean
	    return true;
	    //}}}
	}
	
    /**
     * This method folds a resolved and checked conditional expression.
     * 
     * @return	the folded expression.
     */
    Expression foldExpression() {
        // {{{ ConditionalExpression.foldExpression():Expression
        Expression folded;
        
        // Folding happens only when the condition node itself is EK_CONSTANT, which is what makes
        // the cast to BooleanConstantExpression hold. A condition that merely evaluates to a
        // constant keeps the node, and generateByteCode handles it.
        if (condition.kind == EK_CONSTANT) {
        	if (((BooleanConstantExpression)condition).bval) {
        		folded = trueExpr;
        	} else {
        		folded = falseExpr;
        	} 
   			// The chosen branch can have a type other than the one computed for this node.
   			// Wrapping it in a cast keeps the replacement's type equal to what the parent already
   			// saw.
   			TypeSymbol t = getType();
       		if (!folded.getType().equalTo(t)) {
       			folded = new CastExpression(pos, folded, t);
    			folded.setType(t);
    		}
    		return folded;
        } else {
        	// A non-literal condition leaves the node unchanged.
        	return this;
        } 
        // }}}   
    }
    
    /**
     * This method implements the constant folding optimization technique.
     * 
     * @return 	the modified expression.
     */
    Expression constantFolding() {
        // {{{ ConditionalExpression.constantFolding():Expression
        condition = condition.constantFolding();
        // Only the condition is folded here, not the branches. If it became a boolean literal,
        // foldExpression replaces this node with the selected branch.
        return foldExpression();
        // }}}
    }
    
    /**
     * Finds a common type for the ? and : expressions (old style)
     * 
     * @param	parser	the compiler parser
     * @param	t		the <code>true</code> expression.
     * @param	f		the other expression
     * 
     * @return	the folded expression, or <code>null</code> if no common type was found.
     */
    private Expression findAndSetNumericType(Parser parser, Expression t, Expression f) {
        // {{{ ConditionalExpression.findAndSetNumericType(Parser, Expression, Expression):Expression
        TypeSymbol tType = t.getType();
        TypeSymbol fType = f.getType();
        // Identical types need no promotion. On this path, and on every non-null return, the
        // node's type and both branches are set before folding.
        if (tType.equalTo(fType)) {
        	setType(tType);
        	trueExpr = t;
        	falseExpr = f;
        	return foldExpression();
        } if (((tType.typeClass & 0x3c) != 0) &&
        	  ((fType.typeClass & 0x3c) != 0)) {
        	// special cases first: mixed kinds 3/5 and int constants fitting the other type
        	byte tKind = tType.typeKind;
        	byte fKind = fType.typeKind;
        	// Kinds 3 and 5 meet at kind 5 in either order. Only the kind-3 operand is promoted.
        	if (tKind == 3 && fKind == 5) {
        		trueExpr = t.promoteType(parser, fType);
        		falseExpr = f;
        		setType(fType);
        		return foldExpression();
        	 } else if (tKind == 5 && fKind == 3) {
        		    trueExpr = t;
        		    falseExpr = f.promoteType(parser, tType);
        		    setType(tType);
        		    return foldExpression();
        	 } else if (t.kind == EK_CONSTANT && tKind == 6) {
        	 	  int ival = ((ConstantExpression)t).getIntConstValue();
        		  // An int constant is narrowed to the other operand's kind only if its
        		  // value fits the range tested for that kind. For example, 100 passes the Byte
        		  // bounds and 200 does not. When it passes, the whole expression takes the other
        		  // operand's type.
        		  if ((fKind == 3 && Byte.MIN_VALUE <= ival && ival <= Byte.MAX_VALUE) ||
        		  	  (fKind == 5 && Short.MIN_VALUE <= ival && ival <= Short.MAX_VALUE) ||
        		  	  (fKind == 4 && 0 <= ival && ival <= Character.MAX_VALUE)) {
        		  	trueExpr = t.promoteType(parser, fType);
        		    falseExpr = f;
        		  	setType(fType);
        			return foldExpression();
        	 	  }
        	 } else if (f.kind == EK_CONSTANT && fKind == 6) {
        		  // This mirror case is reached only when the true operand is not an int constant.
        		  int ival = ((ConstantExpression)f).getIntConstValue();
        		  if ((tKind == 3 && Byte.MIN_VALUE <= ival && ival <= Byte.MAX_VALUE) ||
        		  	  (tKind == 5 && Short.MIN_VALUE <= ival && ival <= Short.MAX_VALUE) ||
        		  	  (tKind == 4 && 0 <= ival && ival <= Character.MAX_VALUE)) {
        		  	trueExpr = t;
        		    falseExpr = f.promoteType(parser, tType);
        		  	setType(tType);
        			return foldExpression();
        	 	  }
        	 }
			// Also reached when a constant did not fit the other operand's range. Both sides are
			// then promoted to one common numeric type.
			TypeSymbol type = TypeSymbol.binaryNumericPromotion(parser, tType, fType);	
        	setType(type);
        	trueExpr = t.promoteType(parser, type);
        	falseExpr = f.promoteType(parser, type);
        	return foldExpression();	
        }	
        // Nothing on this node has been changed, so the caller can still try the unboxing or
        // reference rules.
        return null;
        // }}}
    }
    
	/**
	 * Finds a common type for the ? and : expressions (new style)
	 * 
	 * @param	parser			the compiler parser
	 * @param	t				the <code>true</code> expression.
	 * @param	f				the other expression
	 * @param	forceBoxing		indicates if a boxing is to be applied.
	 * 
	 * @return	the new expression, or <code>null</code> if no common type was found.
	 */
    private Expression findAndSetReferenceType(Parser parser, Expression t, Expression f, 
    														boolean forceBoxing) {
	    // {{{ ConditionalExpression.findAndSetReferenceType(Parser, Expression, Expression, boolean):Expression
	    TypeSymbol tType = t.getType();
	    TypeSymbol fType = f.getType();
	    // Boxing lets a primitive operand meet a reference operand under the reference rules
	    // below. This is only legal from source level 150.
	    if (forceBoxing) {
	    	assert(parser.options.sourceJDKVersion >= 150);
	    	if (tType.isPrimitiveType()) {
				tType = BoxingExpression.getBoxedType(parser, tType);
	    	}
	    	if (fType.isPrimitiveType()) {
				fType = BoxingExpression.getBoxedType(parser, fType);
	    	}	
	    }	
	    // Only pairs of reference types are handled. Anything else returns null without touching
	    // the node.
	    if (((tType.typeClass & ~0x3f) != 0) &&
        	 ((fType.typeClass & ~0x3f) != 0)) {
        	// begin the least upper bound business	
        	ReferenceTypeSymbol fSymbol = (ReferenceTypeSymbol) fType;
        	ReferenceTypeSymbol tSymbol = (ReferenceTypeSymbol) tType;
        	TypeSymbol result = null;
        	// The null type takes the other operand's type. Otherwise the first
        	// assignment-compatibility test that succeeds picks one operand's type unchanged, and
        	// the order of the tests decides which one wins when both pass.
        	if (fSymbol == ReferenceTypeSymbol.nullTypeSymbol) {
        		result = tType;
        	} else if (tSymbol == ReferenceTypeSymbol.nullTypeSymbol) {
        		   result = fType;
        	} else if (fSymbol.isAssignmentCompatible(parser, tSymbol)) {
        		    result = tType;
        	} else if (tSymbol.isAssignmentCompatible(parser, fSymbol)) {
        			result = fType;
        	}	
        	// From source level 150, two generic types fall back to their least upper bound. After
        	// that comes a common superclass, but only when neither type is an interface, so two
        	// unrelated interfaces end with null.
        	if (result == null && parser.options.sourceJDKVersion >= 150) {
        		if (fType.involvesGenerics() && tType.involvesGenerics() && !fType.isArrayType() && !tType.isArrayType()) {
					// generic types: compute the least upper bound
        			result = InvokeExpression.computeLeastUpperBound(parser, 
        									(ClassSymbol)fType, (ClassSymbol)tType);
        		}
        		if (result == null && 
        			!fType.isInterface() && !tType.isInterface()) {
					result = findCommonSuperclass(parser, fType, tType);		
        		}
        	}  
        	if (result != null) {
        		setType(result);
        		// Both branches are promoted so each already carries the expression's type.
        		trueExpr = t.promoteType(parser, result);
        		falseExpr = f.promoteType(parser, result);
        		return foldExpression();
        	}	
        } 
        return null;
	    // }}}
    }
    
    /**
     * This method resolves and checks a conditional expression.
     * 
     * @param   parser  the compiler parser.
     * 
     * @return  the modified expression or an <code>ErrorExpression</code> object.
     */
    Expression resolveAndCheck(Parser parser) {
        // {{{ ConditionalExpression.resolveAndCheck(Parser):Expression
    	TypeSymbol savedAssignmentContext = parser.assignmentContext;
    	// The condition is never in assignment context. Only branches that ask for it get the
    	// saved context back.
    	parser.assignmentContext = null;
    	Expression cond = condition.resolveAndCheck(parser);
    	TypeSymbol condType = cond.getType();
    	// From source level 150 a java.lang.Boolean condition is unboxed. Any other non-boolean
    	// type reports an error, but checking continues so that the branches are still resolved.
    	if (condType.typeKind != 2) {
    		if (parser.options.sourceJDKVersion >= 150 &&
    		      condType.equalTo(parser.javaLangBooleanSymbol)) {
    			cond = cond.promoteType(parser, TypeSymbol.booleanSymbol);  	
    		} else {
    			parser.error(Message.errorIncompatibleTypes, cond.pos, 
    					 	 condType.isErroneous(), 
	    					 condType.errorName(), "boolean");
	    		cond = ErrorExpression.errorExpression; 
    		}
    	} 
    	condition = cond;
    	// These are copies, because the branches replace or mutate the parser's sets. The false
    	// branch must start from the state after the condition, not from what the true branch
    	// defined.
    	BitSet savedDefSet = (BitSet)parser.defSet.clone();
    	BitSet savedPosSet = (BitSet)parser.posSet.clone();
    	BitSet savedUseSet = (BitSet)parser.useSet.clone();
    	if (cond.isLogicalExpression()) {
    		parser.defSet = cond.getLogicalExpressionTrueDefSet();
    	}
        boolean savedSuspendDataFlowChecking = parser.suspendDataFlowChecking;
        // A constant false condition makes the true branch unreachable, so data-flow errors in it
        // are suppressed. The saved flag is restored afterwards, which keeps any suspension
        // already in force from outside.
        if (cond.isConstantBooleanExpression()) {
        	if (!cond.getConstantBooleanExpressionValue()) {
        		parser.suspendDataFlowChecking = true;
        	}	
        }
        if (trueExpr.takeAssignmentContext()) {
    		parser.assignmentContext = savedAssignmentContext;
        }	
    	Expression t = trueExpr.resolveAndCheck(parser);
    	parser.suspendDataFlowChecking = savedSuspendDataFlowChecking;
    	// The true branch's results are kept for merging. posSet and useSet restart from the
    	// snapshots for the false branch.
    	BitSet defAfterTrue = parser.defSet;
    	BitSet posAfterTrue = parser.posSet;
    	BitSet useAfterTrue = parser.useSet;
    	parser.posSet = savedPosSet;
    	parser.useSet = savedUseSet;
    	if (cond.isLogicalExpression()) {
    		parser.defSet = cond.getLogicalExpressionFalseDefSet();
    	} else {
    		parser.defSet = savedDefSet;
    	}  
        if (cond.isConstantBooleanExpression()) {
        	if (cond.getConstantBooleanExpressionValue()) {
        		parser.suspendDataFlowChecking = true;
        	}	
        }
        if (falseExpr.takeAssignmentContext()) {
    		parser.assignmentContext = savedAssignmentContext;
        }    	
    	Expression f = falseExpr.resolveAndCheck(parser);
    	parser.suspendDataFlowChecking = savedSuspendDataFlowChecking;
    	TypeSymbol tType = t.getType();
    	TypeSymbol fType = f.getType();
    	// An erroneous branch yields an error expression without reporting another message here.
    	if (tType.isErroneous() || fType.isErroneous()) {
    		return ErrorExpression.errorExpression;
    	}	
    	// These sets describe the expression used as a boolean condition. A bit stays set only if
    	// both branches define it under that outcome. For example, {1,2} from the true branch and
    	// {2,3} from the false branch give {2}.
    	if (t.isLogicalExpression()) {
    		trueDefSet = t.getLogicalExpressionTrueDefSet();
    		falseDefSet = t.getLogicalExpressionFalseDefSet();
    	} else {
    		// These are clones because the and() calls below must not alter defAfterTrue, which is
    		// merged again further down.
    		trueDefSet = (BitSet)defAfterTrue.clone();
    		falseDefSet = (BitSet)defAfterTrue.clone();
    	}
    	if (f.isLogicalExpression()) {
    		trueDefSet.and(f.getLogicalExpressionTrueDefSet());
    		falseDefSet.and(f.getLogicalExpressionFalseDefSet());
    	} else {
    		trueDefSet.and(parser.defSet);
    		falseDefSet.and(parser.defSet);
    	}
    	// With a constant true condition, the true branch's def and use sets replace the current
    	// ones. With constant false, the current sets already come from the false branch.
    	// Otherwise definitions are intersected and the pos and use sets are united.
    	if (cond.isConstantBooleanExpression()) {
    		if (cond.getConstantBooleanExpressionValue()) {
    			parser.defSet = defAfterTrue;
    			parser.useSet = useAfterTrue;
    		}	
    	} else {
    		parser.defSet.and(defAfterTrue);
			parser.posSet.or(posAfterTrue);
			parser.useSet.or(useAfterTrue);			
    	}	
    	// Type rules are tried in this order: identical types, numeric rules, numeric rules after
    	// unboxing (from 150), reference rules, then reference rules after boxing (from 150). The
    	// first that succeeds fixes the type.
    	if (tType.equalTo(fType)) {
    		setType(tType);
    		trueExpr = t;
    		falseExpr = f;
    		return foldExpression();
    	}   
    	Expression result =	findAndSetNumericType(parser, t, f);	
    	if (result != null) {
    		return result;
    	}
    	if (parser.options.sourceJDKVersion >= 150) { 
        	Expression unbox1 = t;
			if (tType.isReferenceType()) {
        		TypeSymbol primitiveType = BoxingExpression.getPrimitiveType(parser, tType);
        		if (primitiveType != null) {
        			unbox1 = t.promoteType(parser, primitiveType);
        		}
			}
			Expression unbox2 = f;
			if (fType.isReferenceType()) {
				TypeSymbol primitiveType = BoxingExpression.getPrimitiveType(parser, fType);
        		if (primitiveType != null) {
        			unbox2 = f.promoteType(parser, primitiveType);
        		}
			}
			// The numeric rules are retried only if an operand was actually unboxed, for example
			// Integer with long. With no change they already failed above.
			if ((t != unbox1 || f != unbox2)) {
				result = findAndSetNumericType(parser, unbox1, unbox2);
				if (result != null) {
					return result;
				}	
			}
        }	
    	result = findAndSetReferenceType(parser, t, f, false);
        if (result != null) {
        	return result;
        }	
        if (parser.options.sourceJDKVersion >= 150) {
	        result = findAndSetReferenceType(parser, t, f, true);
	        if (result != null) {
	        	return result;
	        }	
        }
        parser.error(Message.errorIncompatibleTypes, t.pos, 
        			 fType.isErroneous() | tType.isErroneous(),
        			 tType.errorName(), fType.errorName());    	
        return ErrorExpression.errorExpression;
        // }}}
    }
    
    /**
     * This method tests if the expression is a constant boolean expression.
     * 
     * @return  <code>true</code> if the expression is a boolean constant expression, 
     *          <code>false</code> otherwise.
     */
    boolean isConstantBooleanExpression() {
        // {{{ ConditionalExpression.isConstantBooleanExpression():boolean
        if (condition.isConstantBooleanExpression()) {
        	// With a constant condition only the selected branch matters. Otherwise both branches
        	// must be constant and equal, as in c ? true : true.
        	if (condition.getConstantBooleanExpressionValue()) {
        		return trueExpr.isConstantBooleanExpression();
        	} else {
        		return falseExpr.isConstantBooleanExpression();
        	} 
        } else if (trueExpr.isConstantBooleanExpression() &&
        				   falseExpr.isConstantBooleanExpression()) {
        	return trueExpr.getConstantBooleanExpressionValue() ==
        			   				   falseExpr.getConstantBooleanExpressionValue();
        }
        return false;       
        // }}}
    }
    
    /**
     * This method retrieves the value of an constant boolean expression.
     * The method <code>isConstantBooleanExpression</code> is called to test if
     * the expression is a constant boolean expression.
     * 
     * @return  the value of the constant boolean expression.
     */
    boolean getConstantBooleanExpressionValue() {
        // {{{ ConditionalExpression.getConstantBooleanExpressionValue():boolean
        assert isConstantBooleanExpression();
        if (condition.isConstantBooleanExpression()) {
        	if (condition.getConstantBooleanExpressionValue()) {
        		return trueExpr.getConstantBooleanExpressionValue();
        	} else {
        		return falseExpr.getConstantBooleanExpressionValue();
        	} 
        } 
        // Both branches hold the same value here, so either one can be used.
        return trueExpr.getConstantBooleanExpressionValue();
        // }}}
    }

    
    /**
     * This method tests if the expression is a logical expression.
     * 
     * @return  <code>true</code> if the expression is a logical expression, <code>false</code> otherwise.
     */
    boolean isLogicalExpression() {
        // {{{ ConditionalExpression.isLogicalExpression():boolean
        return true;
        // }}}
    }
    
    /**
     * This method retrieves the definition sets of an expression before the logical expression returns true.
     * 
     * @return  the definition sets of an expression.
     */
    BitSet getLogicalExpressionTrueDefSet() {
        // {{{ ConditionalExpression.getLogicalExpressionTrueDefSet():BitSet
        return trueDefSet;
        // }}}
    }
    
    /**
     * This method retrieves the definition sets of an expression before the logical expression returns false.
     * 
     * @return  the definition sets of an expression.
     */
    BitSet getLogicalExpressionFalseDefSet() {
        // {{{ ConditionalExpression.getLogicalExpressionFalseDefSet():BitSet
        return falseDefSet;
        // }}}
    }
    
    /**
     * This method generates the byte code for a conditional expression.
     * 
     * @param   bcg the byte code generator.
     */
    void generateByteCode(ByteCodeGenerator bcg) {
        // {{{ ConditionalExpression.generateByteCode(ByteCodeGenerator):void
        if (condition.isConstantBooleanExpression()) {	
        	// A constant condition that is not a literal is still evaluated for its side effects,
        	// and its value is discarded. The tracked stack height is lowered to match. Only the
        	// selected branch is emitted.
        	if (condition.kind != EK_CONSTANT) {
        		// evaluate the condition and discard its value
        		condition.generateByteCode(bcg);
        		bcg.generate_8((byte) 87);
        		bcg.decOpStackHeight(1);
        	}
        	if (condition.getConstantBooleanExpressionValue()) {
        		trueExpr.generateByteCode(bcg);
        	} else {
        		falseExpr.generateByteCode(bcg);
        	}  
        } else {
        	Label falseTarget = new Label();
        	condition.generateByteCodeBranch(bcg, falseTarget, true);
        	// Both branches must start from the same stack height. Resetting it before the false
        	// branch keeps the joined value counted only once.
        	int saveHeight = bcg.getOpStackHeight();
        	boolean saveDoingStringConcatenation = bcg.doingStringConcatenation;
        	// Concatenation mode is cleared so each branch produces a standalone value. The
        	// caller's mode is restored only after both branches.
        	bcg.doingStringConcatenation = false;
        	trueExpr.generateByteCode(bcg);
        	Label overAll = new Label();
        	bcg.generateBranch_goto(overAll);
        	bcg.setLabel(falseTarget);
        	bcg.setOpStackHeight(saveHeight);
        	bcg.doingStringConcatenation = false;
        	falseExpr.generateByteCode(bcg);
        	bcg.doingStringConcatenation = saveDoingStringConcatenation;
        	bcg.setLabel(overAll);	
        }
        // }}}
    }
    
    /**
     * This method generates the byte code for a conditional expression.
     * 
     * @param   bcg     the byte code generator.
     * @param   target  the branch target.
     * @param   jumpWhen    the branch condition flag passed on to the selected operands.
     */
    void generateByteCodeBranch(ByteCodeGenerator bcg, Label target, boolean jumpWhen) {
        // {{{ ConditionalExpression.generateByteCodeBranch(ByteCodeGenerator, Label, boolean):void
        if (condition.isConstantBooleanExpression()) {	
        	if (condition.kind != EK_CONSTANT) {
        		// evaluate the condition and discard its value
        		condition.generateByteCode(bcg);
        		bcg.generate_8((byte) 87);
        		bcg.decOpStackHeight(1);
        	}
        	if (condition.getConstantBooleanExpressionValue()) {
        		trueExpr.generateByteCodeBranch(bcg, target, jumpWhen);
        	} else {
        		falseExpr.generateByteCodeBranch(bcg, target, jumpWhen);
        	}  
        } else {
			Label falseLabel = new Label();
			condition.generateByteCodeBranch(bcg, falseLabel, true);
			// The false branch starts from the height recorded before the true branch was emitted.
			int saveHeight = bcg.getOpStackHeight();
			trueExpr.generateByteCodeBranch(bcg, target, jumpWhen);
			Label overAll = new Label();
			bcg.generateBranch_goto(overAll);
			bcg.setLabel(falseLabel);
			bcg.setOpStackHeight(saveHeight);
			falseExpr.generateByteCodeBranch(bcg, target, jumpWhen);
			bcg.setLabel(overAll);	
        }
        // }}}
    }
    
    /**
     * This debug method returns a string representing an expression.
     * 
     * @return  The <em>nice</em> string representing an expression.
     */
    public String toString() {
        // {{{ ConditionalExpression.toString():String
        return "?:";
        // }}}
    }
}
