/*
 * Represents `this`, optionally qualified by an enclosing class name, as a final variable
 * expression. resolveAndCheck rejects static contexts and resolves the qualifier in
 * outerClassSymbol to a raw class, clearing it when it names the current class. It then checks
 * that the current class reaches that class through non-static inner classes, and types the
 * expression as that class parameterized by its own type parameters. generateByteCode uses the
 * resolved outerClassSymbol to decide between loading local slot 0 and emitting an outer-class
 * accessor.
 */
package oracle.ojc.compiler;

class ThisExpression extends VariableExpression {

    RawClassSymbol      classSymbol;
    /**
     * Qualifier class. It holds the unresolved type until resolveAndCheck replaces it with the raw
     * class, or with null when it names the current class.
     */
    TypeSymbol          outerClassSymbol;

    ThisExpression(int pos, RawClassSymbol classSymbol) {
        super(pos);
        this.classSymbol = classSymbol;
    }

    /* Symbol */

    short getAccess() {
        // Reporting ACC_FINAL makes this behave as a final variable.
        return ACC_FINAL;
    }

    String errorName() {
        return "this";
    }

    /* Expression */

    Expression resolveAndCheck(Parser parser) {
        // This local holds the class whose type the expression gets, while the field keeps the
        // current class.
        RawClassSymbol classSymbol;

        if (parser.currentMethodSymbol != null && (parser.currentMethodSymbol.access & ACC_STATIC) != 0
         || parser.currentFieldSymbol != null && (parser.currentFieldSymbol.access & ACC_STATIC) != 0) {
            parser.error(Message.errorUndefinedThis, pos, false, "this");
            return ErrorExpression.errorExpression;
        }

        if (outerClassSymbol != null) {
            TypeSymbol type = outerClassSymbol.resolveType(parser, pos, true, true);
            if (type.typeKind != 10) {
                parser.error(Message.errorObjectRequired, pos, type.isErroneous(), type.errorName());
                return ErrorExpression.errorExpression;
            }
            outerClassSymbol = ((ClassSymbol)type).getClassSymbol();

            if (this.classSymbol.equalTo(outerClassSymbol)) {
                outerClassSymbol = null;
                classSymbol = this.classSymbol;
            } else {
                if (!this.classSymbol.isInnerClass((RawClassSymbol)outerClassSymbol)) {
                    parser.error(Message.errorIllegalQualifierNotInner, pos, false,
                                 outerClassSymbol.errorName());
                    return ErrorExpression.errorExpression;
                }

                RawClassSymbol enclosingClass = this.classSymbol;
                // Every class passed through before reaching the qualifier must be non-static,
                // because a static nested class has no enclosing instance to follow.
                while (!enclosingClass.equalTo(outerClassSymbol)
                    && enclosingClass.isInnerClass()) {
                    if ((enclosingClass.access & ACC_STATIC) != 0) {
                        parser.error(Message.errorUndefinedThis, pos, false, "this");
                        return ErrorExpression.errorExpression;
                    }
                    enclosingClass = enclosingClass.getOuterClass();
                }
                classSymbol = (RawClassSymbol)outerClassSymbol;
            }

        } else {
            classSymbol = this.classSymbol;
        }

        // The expression is typed as the class applied to its own type parameters. Inside a class
        // declared with parameter T, this has that class of T as its type, not the raw form.
        TypeVariableList typeVariableList = TypeVariableList.newTypeVariableList(classSymbol.cd.getTypeParameterList());
        setType(ParameterizedClassSymbol.getParameterizedClassSymbol(classSymbol, typeVariableList, null));

        return this;
    }

    Expression resolveAndCheckReadBeforeWrite(Parser parser) {
        // The assignment to this is reported, but resolution still proceeds so the operand gets a
        // type and later checks can run.
        parser.error(Message.errorFinalCannotBeAssigned, pos, false, errorName());
        return resolveAndCheck(parser);
    }

    Expression resolveAndCheckWrite(Parser parser) {
        parser.error(Message.errorFinalCannotBeAssigned, pos, false, errorName());
        return resolveAndCheck(parser);
    }

    void generateByteCode(ByteCodeGenerator bcg) {
        // Local slot 0 is loaded unless this is a constructor with an outer-class qualifier. With
        // a qualifier, the accessor for the outer instance follows.
        if (!bcg.parser.currentMethodSymbol.isConstructor() || outerClassSymbol == null) {
            bcg.loadLocalVariable(getType(), (short)0);
        }
        if (outerClassSymbol != null) {
            bcg.generateOuterClassFieldAccessor((RawClassSymbol)outerClassSymbol, classSymbol, true);
        }
    }

    void generateByteCodeReadBeforeWrite(ByteCodeGenerator bcg, boolean belowBuffer) {
        assert false;
    }

    void generateByteCodeWrite(ByteCodeGenerator bcg) {
        assert false;
    }
}
