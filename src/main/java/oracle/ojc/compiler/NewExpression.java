/*
 * Models a class instance or array creation expression. resolveAndCheck resolves the created type
 * and follows one of three paths. Array creation resolves each dimension expression, unboxes and
 * promotes it, and counts it into dimension. Qualified inner creation looks the inner class up in
 * the type of the outer expression. Unqualified creation checks for abstract classes and a missing
 * enclosing instance. generateByteCode depends on newType, dimExprList, dimension and
 * outerClassExpression as resolveAndCheck leaves them. It emits array allocation, or the object
 * allocation with its hidden outer argument. The constructor call itself is not emitted here.
 */
package oracle.ojc.compiler;

/**
 * A <code>NewExpression</code> is used to allocate object storage and call 
 * constructor for Java objects, or to allocate array storage for Java arrays
 */
final class NewExpression extends Expression
{
  /**
   * Replaced during resolveAndCheck by the resolved type, and on the qualified path by a
   * parameterized class bound to the outer type.
   */
  TypeSymbol              newType;       // Class/Array to create new object
  /**
   * resolveAndCheck overwrites each element's expr in place with its unboxed and promoted form,
   * which generateByteCode later emits.
   */
  ExpressionList          dimExprList;   // Array Dimension expression list
  Expression              outerClassExpression;  // Outer class Expression.
  /**
   * Set only by resolveAndCheck to the number of dimension expressions; it stays 0 when
   * dimExprList is null.
   */
  int                     dimension;     // Array Dimension  

  /**
   * Mapping between primitive type kinds and newarray bytecode type codes.
   */
  static final byte[] newArrayKind = {
    0,      // invalid
    0,      // void
    4,      // boolean
    8,      // byte
    5,      // char
    9,      // short
    10,     // int
    11,     // long
    6,      // float
    7,      // double
    0, 0
  };

  /**
   * Constructor. 
   */
  NewExpression(int pos, TypeSymbol tSymbol, Expression oExpression, 
                ExpressionList dimensionExprList)
  {
    super(EK_NEW, pos);
    newType = tSymbol;
    outerClassExpression = oExpression;
    dimExprList = dimensionExprList;
  }

  /**
   * Resolve and Type Check. 
   */
  Expression resolveAndCheck(Parser parser)
  {
    TypeSymbol tSymbol;

    // The outer expression is resolved first, because an unresolved newType takes its lookup scope
    // from the outer class's scope. In a qualified new, the created type must be a simple name, so
    // a qualifier is reported as an error.
    if(outerClassExpression != null)
    {
      outerClassExpression = outerClassExpression.resolveAndCheck(parser);
      tSymbol = outerClassExpression.getType();

      if(!tSymbol.isClass())
      {
        parser.error(Message.errorObjectRequired, 
                     outerClassExpression.pos, tSymbol.isErroneous(), 
                     tSymbol.errorName());
        return ErrorExpression.errorExpression;
      }

      if (newType instanceof UnresolvedClassSymbol)
      {       
        UnresolvedClassSymbol uType = (UnresolvedClassSymbol) newType;
        uType.scope = ((ClassSymbol)tSymbol).getClassScope();
        if (uType.qualifierList != null)
        {
          parser.error(Message.errorIllegalQualifier, pos, false, "new");
        }
      }
    }

    // An anonymous class symbol skips resolveType. Every other type is resolved here, and the
    // result replaces newType.
    if(newType.isAnonymousInnerClass()) 
    {
      // Already resolved.
      tSymbol = newType;  
    }
    else
    {
      newType = newType.resolveType(parser, pos, false, true);
      tSymbol = newType;
    }

    if(tSymbol.isPrimitiveType()) 
    {
      parser.error(Message.errorDifferentKindRequired, pos, tSymbol.isErroneous(),
                   Message.classString, tSymbol.errorName());
      return ErrorExpression.errorExpression;
    }
    tSymbol.checkDeprecated(parser, pos);
    if(tSymbol.isArrayType())   // dimExprList==null for Array Initializer.
    {
      int eTypeClass;
      int dimension = 0;
      ExpressionList dimExprList = this.dimExprList;
      // Each dimension is resolved, checked for an integral type, unboxed where allowed, promoted,
      // and written back into the list.
      while(dimExprList != null)
      {
        Expression dimExpr = dimExprList.expr;
        dimExpr = dimExpr.resolveAndCheck(parser);
        tSymbol = dimExpr.getType();
        eTypeClass = tSymbol.typeClass;
        // This test passes when the type class has the bit that the int type class (4) carries.
        // Otherwise only source level 150 or above with a reference type that unboxes to such a
        // primitive is accepted.
        if((eTypeClass & 4) == 0)
        {
            TypeSymbol primitiveType;
            if( (parser.options.sourceJDKVersion < 150) ||
                (!(tSymbol).isReferenceType()) ||
                (((primitiveType =  
                  BoxingExpression.getPrimitiveType(parser, tSymbol)) == null) ||
                 (((primitiveType.typeClass) & 4) == 0)) )
          {                            
            parser.error(Message.errorIncompatibleTypes, dimExpr.pos, 
                         tSymbol.isErroneous(),tSymbol.errorName(),"int");

            return ErrorExpression.errorExpression;
          }
          else
          {
            // The boxed dimension is wrapped so it is unboxed before promotion, and tSymbol
            // becomes the primitive type.
            dimExpr = new AutoUnboxingExpression(dimExpr, 
                                                 primitiveType);
            tSymbol = primitiveType;
          }
       }

        // For example, a short dimension is promoted to int here.
        tSymbol = TypeSymbol.unaryNumericPromotion(parser, tSymbol);
        dimExprList.expr  = dimExpr.promoteType(parser, tSymbol);
        dimExprList = dimExprList.next;
        dimension++;
      }
      this.dimension = dimension;
      // The cast relies on isArrayType being true only for ArraySymbol, because newType was not
      // changed in this branch.
      ArraySymbol aSymbol = (ArraySymbol) newType;
      // Bounded wildcards are not allowed in array creation
      if(aSymbol.baseType.isParameterizedClass())
      {
        TypeVariableList tList = 
        ((ParameterizedClassSymbol)aSymbol.baseType).typeVariableList;
        while(tList != null)
        {
          if( (tList.typeVariable.typeVariableKind == 2) ||
            (tList.typeVariable.typeVariableKind == 3) )
          {
              parser.error(Message.errorBoundedWildcardInArrayCreation, 
                           pos, false);
              return ErrorExpression.errorExpression;
          }
          tList = tList.next;
        }          
      }
    }
    /* Qualified class instance creation: the inner class is looked up in
     * the type of the outer class expression. */
    else if(outerClassExpression != null)     
    {
      // For an anonymous class, the inner class to look up is named by its superclass, not by the
      // anonymous class itself.
      Identifier innerName = tSymbol.identifier;      
      AnonymousClassSymbol anonymousClass = null; // Optional
      
      if(tSymbol.isAnonymousInnerClass())
      {
        anonymousClass = (AnonymousClassSymbol)tSymbol;
        innerName = anonymousClass.superClass.identifier;
        
        if (anonymousClass.superClass instanceof UnresolvedClassSymbol)
        {
          UnresolvedClassSymbol uSymbol = 
          (UnresolvedClassSymbol)anonymousClass.superClass;
          if (uSymbol.qualifierList != null)
          {
            parser.error(Message.errorIllegalQualifier, pos, false, "new");
          }
        }
      }

      // From here on, tSymbol is the outer expression's type, so the inner class is found in that
      // type.
      tSymbol = outerClassExpression.getType();

      // A raw outer type is wrapped without type arguments, so the cast to
      // ParameterizedClassSymbol below holds.
      if(tSymbol.isRawClass())
      {
        /* Create parameterized Class from raw class. */
        tSymbol = ParameterizedClassSymbol.getParameterizedClassSymbol(
                   (RawClassSymbol)tSymbol, null, null);
      }
      
      ParameterizedClassSymbol pcSymbol = (ParameterizedClassSymbol) tSymbol;
      RawClassSymbol rawClassSymbol =
          pcSymbol.getClassSymbol().lookupInnerClassByName(innerName);
      // missing or static inner class
      if (rawClassSymbol == null || (rawClassSymbol.access & VariableExpression.ACC_STATIC) != 0)
      {
        // A static member class has no enclosing instance, so it is reported as not found, just
        // like a missing name.
        parser.error(Message.errorNotFound, pos, newType.isErroneous(), 
                     newType.errorName(), 
                     Message.inString + " " + pcSymbol.errorName());              
        return ErrorExpression.errorExpression;
      }
      parser.addAmbiguityCheck(pcSymbol.getClassSymbol(), rawClassSymbol);

      // Check accessibility
      if(!rawClassSymbol.isAccessible(parser.currentClassSymbol)  ||
         ( (rawClassSymbol.getTopLevelClass() != 
             parser.currentClassSymbol.getTopLevelClass()) &&
           ( (rawClassSymbol.access &  0x0002) != 0 )
         )
        )
      {
            // The message says "private" when the private access bit is set, and "protected"
            // otherwise.
            parser.error(Message.errorAccessError, pos, 
                         rawClassSymbol.isErroneous(), 
                         rawClassSymbol.errorName(), 
                         ((rawClassSymbol.access &  0x0002) != 0 ) ? 
                      "private": "protected", 
                    Message.inString + " " + parser.currentClassSymbol.errorName());
          
            return ErrorExpression.errorExpression;
      }
      // An abstract inner class may still be the superclass of an anonymous class. The error does
      // not stop resolution.
      if((rawClassSymbol.access & 0x0400) != 0 && anonymousClass == null)   // abstract
      {
        parser.error(Message.errorAbstractInstantiation, pos, 
                     rawClassSymbol.isErroneous(), 
                     rawClassSymbol.errorName());              
      }

      /*
       * Create a parameterized superclass of the anonymous inner class.
       */
      if(anonymousClass != null)
      {
        // The anonymous class's superclass is rebuilt as a parameterized class whose enclosing
        // type is the outer expression's type. It must be in place before completeAnonymousClass
        // runs.
        UnresolvedClassSymbol  uSymbol =
        (UnresolvedClassSymbol)anonymousClass.superClass;
        uSymbol.resolveActualTypeParameters(parser, pos, false);

        ParameterizedClassSymbol superClass =                    
          ParameterizedClassSymbol.getParameterizedClassSymbol(rawClassSymbol,
                                      uSymbol.typeVariableList, pcSymbol);
      
        superClass.checkActualTypeParameters(parser, pos);
        anonymousClass.superClass = superClass;
        anonymousClass.completeAnonymousClass(parser);
      }
      else
      {
        // The cast relies on resolveType having produced a parameterized class for a qualified
        // inner type. It is rebuilt with the same type arguments, bound to pcSymbol.
        ParameterizedClassSymbol newClassSymbol = (ParameterizedClassSymbol) newType;

        // Create a parameterized class    
        newType = 
          ParameterizedClassSymbol.getParameterizedClassSymbol(
                       newClassSymbol.genericClassSymbol,
                       newClassSymbol.typeVariableList, pcSymbol);
      }
    }
    else
    {
      // This is the unqualified class path. classSymbol is the raw class, or the anonymous class
      // itself when one is being created.
      RawClassSymbol classSymbol = ((ClassSymbol)tSymbol).getClassSymbol();

      if(classSymbol.isAnonymousInnerClass())
      {
        AnonymousClassSymbol aSymbol = (AnonymousClassSymbol)classSymbol;
        // On this path the anonymous class is completed before its superclass is resolved, which
        // is the reverse of the qualified path.
        aSymbol.completeAnonymousClass(parser);

        /* Resolve the super type */
        aSymbol.superClass = (ClassSymbol)
        aSymbol.superClass.resolveType(parser, pos, true, true);
        ClassSymbol superClass = aSymbol.superClass;

        /* for non-static inner classes inside static methods, show 'undefined 
         * this' error.
         */
        if(superClass.isNonStaticInnerClass())
        {
          // An anonymous subclass of a non-static inner class needs an enclosing this, which a
          // static method or static field initializer cannot supply.
          if( (parser.currentMethodSymbol != null &&
               (parser.currentMethodSymbol.access & VariableExpression.ACC_STATIC) != 0) ||

              (parser.currentFieldSymbol != null &&
               (parser.currentFieldSymbol.access & VariableExpression.ACC_STATIC) != 0) )
          {
            parser.error(Message.errorUndefinedThis, pos, 
                         superClass.isErroneous(), superClass.errorName());
          }
        }
      }

      /* showing unable to instantiation class error for abstract class*/
      if((classSymbol.access & 0x0400) != 0)
      {
        // For an anonymous class, this checks the anonymous class's own access bits, not those of
        // its superclass.
        parser.error(Message.errorAbstractInstantiation, pos, 
                     classSymbol.isErroneous(), 
                     classSymbol.errorName());              
      }

     /* for non-static inner classes inside static methods, show 
      * 'undefined this' error.
      * Also show error, if explicit outer does not exist for non-static inner class .
      */
      if(classSymbol.isNonStaticInnerClass())
      {
        // Ambiguity is checked against the outer class of the inner class actually named: the
        // superclass for an anonymous class, and the class itself otherwise. Local classes are
        // skipped.
        if(classSymbol.isAnonymousInnerClass())
        {
          ClassSymbol superClass = 
          ((AnonymousClassSymbol)classSymbol).superClass;
          if(superClass.isInnerClass() && !superClass.isLocalInnerClass())
          {
            parser.addAmbiguityCheck(superClass.getOuterClass(), 
                                     superClass.getClassSymbol());
          }
        }
        else if(!classSymbol.isLocalInnerClass())
        {
          parser.addAmbiguityCheck(classSymbol.getOuterClass(), 
                                   classSymbol);          
        }
        
        /* Inner class object created from a static class without an
           enclosing instance of its outer class */
        if(((parser.currentClassSymbol.access & VariableExpression.ACC_STATIC) != 0) &&
           (classSymbol.getTopLevelClass() == 
           parser.currentClassSymbol.getTopLevelClass()) && 
        (!classSymbol.isInnerClass(parser.currentClassSymbol)) &&
        (!parser.currentClassSymbol.equalTo(classSymbol)) && 
        (!parser.currentClassSymbol.isSuperclass(classSymbol)) &&
        (!classSymbol.getOuterClass().equalTo(parser.currentClassSymbol)) &&
        (!classSymbol.getOuterClass().isSuperclass(parser.currentClassSymbol)) )
        {
          // This fires when the current class is static, in the same top-level class, and
          // unrelated by nesting or inheritance to the created class or its outer class.
          parser.error(Message.errorUndefinedThis, pos, 
                       classSymbol.isErroneous(), classSymbol.errorName());
        }
        else if( (parser.currentMethodSymbol != null &&
               (parser.currentMethodSymbol.access & VariableExpression.ACC_STATIC) != 0) ||

              (parser.currentFieldSymbol != null &&
              (parser.currentFieldSymbol.access & VariableExpression.ACC_STATIC) != 0) )
        {          
          // In a static method or field, only a current class that is an inner class may supply
          // the outer instance, and not when it is itself static and unrelated to classSymbol.
          if( !parser.currentClassSymbol.isInnerClass() ||
            ( ( (parser.currentClassSymbol.access & VariableExpression.ACC_STATIC) != 0 ) &&
              ( !parser.currentClassSymbol.equalTo(classSymbol) ) &&
              ( !parser.currentClassSymbol.isSuperclass(classSymbol) ) ) )
          {
            parser.error(Message.errorUndefinedThis, pos, 
                         classSymbol.isErroneous(), classSymbol.errorName());
          }
        }
      }
    }

    // newType is read again, because the branches above may have replaced it. For an array, the
    // element type is checked instead.
    tSymbol = newType;
    if(tSymbol.isArrayType())
    {
      tSymbol = ((ArraySymbol)tSymbol).baseType;
    }
    if(tSymbol.isTypeParameter())
    {
      // The error still lets the type be set and the expression be returned.
      parser.error(Message.errorIllegalTypeParameterOperator, pos, 
                   false, toString());
    }
    setType(newType);
    return this;
  }
  

  /**
   * Generate bytecodes. 
   */
  void generateByteCode(ByteCodeGenerator codeGen)
  {
    short nameIndex, classIndex;
    ExpressionList dimExprList;
 
    // This is the class being compiled. It is used for outer-instance access and for InnerClass
    // attribute checks.
    RawClassSymbol currentClassSymbol = codeGen.parser.currentClassSymbol;
    TypeSymbol tSymbol = newType;

    if(tSymbol.isArrayType())
    {
      dimExprList = this.dimExprList;
      int dimension = this.dimension;
      ArraySymbol aSymbol = (ArraySymbol) tSymbol;

      /* Single dimension array */
      if(dimension == 1)
      {
        // Example: for new int[3][], newType has 2 dimensions and dimension is 1. The element type
        // therefore has 1 dimension and is not primitive, so the reference-array allocation is
        // used.
        dimExprList.expr.generateByteCode(codeGen);        
        TypeSymbol newArrayType = ArraySymbol.getArrayType(aSymbol.baseType, 
                                                   aSymbol.dimension - 1); 
        if(newArrayType.isPrimitiveType())
        {
          // The element's typeKind indexes newArrayKind to get the array type code.
          codeGen.generate_8_8((byte)0xbc, newArrayKind[newArrayType.typeKind]);
        }
        else
        {
          classIndex = codeGen.constantPool.enterConstantPoolClass(newArrayType.getInternalName());
          codeGen.generate_8_16((byte)0xbd, classIndex);
        }        
      }
      /* Multi dimension array */
      else
      {
        // Every dimension value is pushed, and then one multi-dimension instruction consumes all
        // of them and pushes one reference.
        while(dimExprList != null)
        {
          dimExprList.expr.generateByteCode(codeGen);
          dimExprList = dimExprList.next;
        }
        
        classIndex = codeGen.constantPool.enterConstantPoolClass(aSymbol.getInternalName());
        codeGen.generate_8_16_8((byte)0xc5, classIndex, (byte)dimension);
        // N dimension values are replaced by one array reference. For example, 3 dimensions lower
        // the recorded stack height by 2.
        codeGen.decOpStackHeight(dimension - 1);       
      }

      /* Pop the array reference if the value of the expression is not used. */
      if(getType().typeKind == 1)
      {
        // typeKind 1 is void in the newArrayKind table, so here the array reference is discarded.
        codeGen.generate_8((byte)0x57);
        codeGen.decOpStackHeight(1);
      }

      /* If class type is an out of package inner class, we need to add
       * InnerClass Attribute entry for it in the class file.
       */ 
      TypeSymbol baseType = aSymbol.baseType;
      if (baseType.isClass())
      {
        codeGen.constantPool.checkForOutOfPackageInnerClass(
                                                            currentClassSymbol, 
                                                            ((ClassSymbol) baseType).getClassSymbol());
      }    
    }
    else
    {
      /* Generate object creation code. */      
      classIndex = codeGen.constantPool.enterConstantPoolClass(tSymbol.getInternalName());
      // Two references are pushed. Beyond this method, one is presumably consumed by the
      // constructor call and the other is left as the result.
      codeGen.generate_8_16_8((byte)0xbb, classIndex, (byte)0x59);// new & dup
      codeGen.incOpStackHeight(2);
  
      
      /* Passing Hidden Actual Arguments */
      if (tSymbol.isAnonymousInnerClass()  
        && ((AnonymousClassSymbol)tSymbol).hasHiddenOuterThisArgument() )
      {
        // The enclosing instance is pushed as a hidden argument, loaded by one of two opcodes
        // depending on outerFromParameter.
        codeGen.generate_8(((AnonymousClassSymbol)tSymbol).outerFromParameter ? (byte)0x2b : (byte)0x2a);
        codeGen.incOpStackHeight(1);
      }
      if(outerClassExpression != null)
      {
        // The evaluated outer expression becomes the hidden enclosing instance argument.
        outerClassExpression.generateByteCode(codeGen);
        // null check of the outer instance through getClass()
        if ((!(outerClassExpression instanceof ThisExpression))
        || ((((ThisExpression)outerClassExpression).outerClassSymbol != null)) )
        {
          // A plain this cannot be null, so it skips the check. A qualified this with an
          // outerClassSymbol is still checked.
          nameIndex = 
          codeGen.constantPool.enterConstantPoolMethodRef(
               Identifier.javaLangObjectInternal.name,
               Identifier.getClassIdentifier.name, Identifier.javaLangClassMethodSignature.name);

          codeGen.generate_8((byte)0x59);       // dup
          codeGen.generate_8_16_8((byte)0xb6, nameIndex, (byte)0x57);// invokevirtual, pop
          // dup adds one value, the getClass call replaces its receiver with its result, and pop
          // removes that result, so the net change is zero.
          codeGen.incOpStackHeight(1);
          codeGen.decOpStackHeight(1);
        }
      }
      else   
      {
        /* Passing Hidden Actual Arguments */
        RawClassSymbol rawClass = 
          ((ClassSymbol)tSymbol).getClassSymbol();

        // An anonymous class takes its need for an outer instance from its superclass.
        if (rawClass.isAnonymousInnerClass())
        {
          rawClass = rawClass.getSuperClassSymbol().getClassSymbol();
        }
        if(rawClass.isNonStaticInnerClass())
        {
          RawClassSymbol outerClassSymbol = rawClass.getOuterClass();
          
          /* Current inner class is not related to the outer class:
           * reach the enclosing instance through the outer field accessor. */
          if( currentClassSymbol.isInnerClass() &&
              (!outerClassSymbol.equalTo(currentClassSymbol)) &&
              (!outerClassSymbol.isInnerClass(currentClassSymbol)) &&
              (!outerClassSymbol.isSuperclass(currentClassSymbol)))
          {
            // Outside a constructor, this is loaded before the accessor walk. Inside a
            // constructor, the accessor is generated without that load.
            if (!codeGen.parser.currentMethodSymbol.isConstructor())
              codeGen.loadLocalVariable(outerClassSymbol, (short)0); // Load this.
            codeGen.generateOuterClassFieldAccessor(outerClassSymbol, 
                    currentClassSymbol, false);
          }
          else
            codeGen.loadLocalVariable(outerClassSymbol, (short)0); // Load this.
        }            
      }
      
      // An InnerClass attribute entry is recorded when the created class is an inner class from
      // another package.
      codeGen.constantPool.checkForOutOfPackageInnerClass(currentClassSymbol, 
                                                          ((ClassSymbol)tSymbol).getClassSymbol()); 
    }
  }

  /**
   * Print function
   */
  public String toString()
  {
    // Error messages use this text to name the operator, as in the type-parameter check in
    // resolveAndCheck.
    return "new";
  }
}
