package oracle.ojc.compiler;

/**
 * The <code>EndOfScopeStatement</code> class implements an artificial statement
 * marking the end of a scope. It records the end PC of the scope's local
 * variables for the local variable table.
 */

final class EndOfScopeStatement extends Statement
{
    /** A reference to the <code>Scope</code> or array of <code>Symbol</code>s 
     * of this end-of-scope statement.
     */
    Object scopeOrDeclList;

	/**
     * Constructor
     * 
     * @param list the statement list.
     * @param scopeOrDeclList the scope or declaration list of a scope statement.
     */
    EndOfScopeStatement(StatementList list, Object scopeOrDeclList) {
        super(list, 0, (byte) 21);
        //{{{ EndOfScopeStatement.EndOfScopeStatement(StatementList, Object)BODY
        assert (scopeOrDeclList != null);
        this.scopeOrDeclList = scopeOrDeclList;
        //}}}
    }

    /**
     * This method resolves and checks an end-of-scope statement.
     * 
     * @param   parser  the compiler parser.
     */
    void resolveAndCheck(Parser parser) {
        // {{{ EndOfScopeStatement.resolveAndCheck(Parser):void
        // do nothing
        // }}}
    }
    
    /**
     * This method generates the byte code for an end-of-scope statement.
     * 
     * @param   bcg the byte code generator.
     */
    void generateByteCode(ByteCodeGenerator bcg) {
        // {{{ EndOfScopeStatement.generateByteCode(ByteCodeGenerator):void
        int pc = bcg.generateGetPC() & 0xFFFF;
		// Every local whose scope closes here gets the current PC as its end. The PC is masked to
		// 16 bits and stored as a short, so values above 32767 read back as negative.
		Symbol[] localVars = scopeOrDeclList instanceof Scope ?
				((Scope)scopeOrDeclList).getSymbols() : (Symbol[])scopeOrDeclList;

		for (int i = 0, n = localVars.length; i < n; i++) {
			Symbol v = localVars[i];
			// Only method variables carry an end PC; other symbols are skipped.
			if (v instanceof MethodVariableSymbol) {
				((MethodVariableSymbol)v).endPC = (short)pc;
			}
		}
        // }}}
    }
    
    /**
     * This method tests if a statement is a real code statement.
     * 
     * @return  <code>true</code> if the statement is a real code statements, <code>false</code>
     *          otherwise.
     */
    boolean isCodeStatement() {
        // {{{ EndOfScopeStatement.isCodeStatement():boolean
        if (next == null) {
        	// This marker is never a code statement itself. It answers for the next statement and
        	// takes over that statement's position, so the query changes pos as a side effect.
        	return false;
        } 
        // take over the position of the following statement
        pos = next.pos;
        return next.isCodeStatement();
        // }}}
    }
    
    /**
     * This method tests if the code after the statement can be reached.
     * 
     * @param   reachable   <code>true</code> if the statement can be reached,
     *                      <code>false</code> otherwise.
     * 
     * @return  <code>true</code> if the statement following this statement
     *              can be reached; <code>false</code> otherwise.
     */
    boolean canReachNextStatement(boolean reachable) {
    	// {{{ EndOfScopeStatement.canReachNextStatement(boolean):boolean
        if (prev != null) {
        	// The marker is transparent for reachability and repeats what the previous statement
        	// reports. As the first statement in a list it passes the argument on.
        	return prev.canReachNextStatement(reachable);
        }
        return reachable;
        // }}}
    }
}
