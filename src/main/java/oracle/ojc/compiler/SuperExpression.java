/*
 * Resolves and emits a `super` reference, either qualified by an enclosing class name or preceded
 * by a qualifier expression. It reuses the ThisExpression fields and code generation.
 * resolveAndCheck must run first: it rewrites outerClassSymbol to the resolved raw class, or to
 * null when the qualifier names the current class, and it sets the type to the relevant
 * superclass. generateByteCode then relies on those results.
 */
package oracle.ojc.compiler;

final class SuperExpression extends ThisExpression {

    /**
     * Optional qualifier expression. resolveAndCheck asserts it is never set together with an
     * outerClassSymbol qualifier, and generateByteCode emits it after the receiver load.
     */
    Expression              outerClassExpr;

    SuperExpression(int pos, RawClassSymbol classSymbol, Expression outerClassExpr) {
        super(pos, classSymbol);
        this.outerClassExpr = outerClassExpr;
    }

    /* Expression */

    Expression resolveAndCheck(Parser parser) {
        // Like this, super is rejected inside a static method and inside a static field's
        // initializer.
        if (parser.currentMethodSymbol != null && (parser.currentMethodSymbol.access & ACC_STATIC) != 0
         || parser.currentFieldSymbol != null && (parser.currentFieldSymbol.access & ACC_STATIC) != 0) {
            parser.error(Message.errorUndefinedThis, pos, false, "super");
            return ErrorExpression.errorExpression;
        }

        if (outerClassSymbol != null) {
            assert outerClassExpr == null;

            TypeSymbol type = outerClassSymbol.resolveType(parser, pos, true, true);
            if (type.typeKind != 10) {
                parser.error(Message.errorObjectRequired, pos, type.isErroneous(), type.errorName());
                return ErrorExpression.errorExpression;
            }
            outerClassSymbol = ((ClassSymbol)type).getClassSymbol();

            // A qualified super is only accepted inside a non-static inner class or when the
            // qualifier names the current class.
            if (!classSymbol.isNonStaticInnerClass() && !classSymbol.equalTo(outerClassSymbol)) {
                parser.error(Message.errorIllegalQualifierNotInner, pos, false, classSymbol.errorName());
                return ErrorExpression.errorExpression;
            }
            // Qualifying with the current class itself is plain super, so outerClassSymbol is
            // cleared and code generation loads only local slot 0.
            if (classSymbol.equalTo(outerClassSymbol)) {
                outerClassSymbol = null;
                setType(classSymbol.getSuperClassSymbol());
            } else {
                if (!classSymbol.isInnerClass((RawClassSymbol)outerClassSymbol)) {
                    parser.error(Message.errorIllegalQualifierNotInner, pos, false,
                                 outerClassSymbol.errorName());
                    return ErrorExpression.errorExpression;
                }

                // walk outward to the qualifying class; a static class on the way has no enclosing instance
                RawClassSymbol enclosingClass = classSymbol;
                // Take class C, inner to B, which is inner to A, with qualifier A. The loop checks
                // C, then B, and stops at A, so a static C or B ends in an error.
                while (!enclosingClass.equalTo(outerClassSymbol)
                    && enclosingClass.isInnerClass()) {
                    if ((enclosingClass.access & ACC_STATIC) != 0) {
                        parser.error(Message.errorUndefinedThis, pos, false, "this");
                        return ErrorExpression.errorExpression;
                    }
                    enclosingClass = enclosingClass.getOuterClass();
                }
                // The type is the superclass of the qualifying outer class, not the superclass of
                // the current class.
                setType(((RawClassSymbol)outerClassSymbol).getSuperClassSymbol());
            }
        } else {
            if (outerClassExpr != null) {
                outerClassExpr = outerClassExpr.resolveAndCheck(parser);
            }

            // Unqualified super needs a superclass. The qualifier expression is resolved, but it
            // does not affect the type.
            if (classSymbol.getSuperClassSymbol() == null) {
                parser.error(Message.errorNoSuperclass, pos, false);
                return ErrorExpression.errorExpression;
            }
            setType(classSymbol.getSuperClassSymbol());
        }

        return this;
    }

    void generateByteCode(ByteCodeGenerator bcg) {
        // Slot 0 holds the receiver in an instance method. It is skipped only in a constructor
        // that has an outer-class qualifier, where only the outer-class accessor is emitted.
        if (!bcg.parser.currentMethodSymbol.isConstructor() || outerClassSymbol == null) {
            bcg.loadLocalVariable(getType(), (short)0);
        }
        if (outerClassSymbol != null) {
            bcg.generateOuterClassFieldAccessor((RawClassSymbol)outerClassSymbol, classSymbol, true);
        } else if (outerClassExpr != null) {
            outerClassExpr.generateByteCode(bcg);
        }
    }
}
