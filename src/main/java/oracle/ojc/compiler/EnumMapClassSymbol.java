package oracle.ojc.compiler;

import java.util.ArrayList;

/** 
 * This class represents the enum map class symbol.
 */
final class EnumMapClassSymbol extends AnonymousClassSymbol
{
    /**
     * This enum descriptor class keeps our work of mapping the enum types.
     */
    static final class EnumDescriptor
    {
        /** The next descriptor linked list */
        EnumDescriptor next;
        
        /** The enum class symbol */
        RawClassSymbol enumClassSymbol;
        
        /** The enum constants */
        ArrayList enumConstList;
        
        /** The enum map field */
        FieldSymbol enumMapField;
    }
    
    /** Contains the enum list */
    EnumDescriptor enumList;
    
    /**
     * This is the EnumMapClassSymbol constructor
     * 
     * @param	parser	the compiler parser instance.
     * @param	cs 		the class symbol
     */
    EnumMapClassSymbol(Parser parser, RawClassSymbol cs) {
        // 4104 = static | synthetic
        super(0, (short) 4104);
        // Requires target level 150 or later.
        assert(parser.options.targetJDKVersion >= 150);
        superClass = parser.javaLangObjectPcs;
        flags |= 0x120;
        cd.ccd.sourceFile = cs.cd.ccd.sourceFile;
        scope = cs.classScope;
        classScope = new ClassScope(this, cs.classScope, parser);   
        cd.ccd.constantPool = new ConstantPool(parser);
        // The class is registered as an inner class of cs, which is how getEnumMapClass finds it
        // again. That keeps it to one map class per outer class.
        parser.classSymbolList.add(this);
        cs.addInnerClass(this);
        this.getClassInitializer();
    }
    
    /**
     * This method tells if the class is a local inner class.
     * 
     * @return	always <code>false</code>.
     */
    boolean isLocalInnerClass() {
    	return false;
    }

    /**
     * This method either returns the installed enum class map or creates a new one.
     * 
     * @param	parser	the compiler parser.
     * @param	cs		the class symbol.
     * 
     * @return	the requested enum map class symbol.
     */
    static EnumMapClassSymbol getEnumMapClass(Parser parser, RawClassSymbol cs) {
    	TypeSymbolList tl;
    	// The first map class found among cs's inner classes is reused.
    	for (tl = cs.cd.innerClassList; tl != null; tl = tl.next) {
    		if (tl.typeSymbol instanceof EnumMapClassSymbol) {
    			return (EnumMapClassSymbol)tl.typeSymbol;
    		}
    	}	 
    	return new EnumMapClassSymbol(parser, cs);
    }
    
    /**
     * This method returns the map name.
     * 
     * @param	enumClass		the enum class symbol.
     * @param	enumMapIndex	the number of extra '$' characters used to make the name unique.
     * 
     * @return	the map name.
     */
    private Identifier getEnumMapName(RawClassSymbol enumClass, int enumMapIndex) {
        // {{{ EnumMapClassSymbol.getEnumMapName(RawClassSymbol, int):Identifier
        StringBuffer sb = new StringBuffer(Identifier.dollarString + "sm$");
        // Each index step adds one '$' before the enum name. For example, index 2 gives
        // dollarString + "sm$$$" + name.
        while (--enumMapIndex >= 0) {
        	sb.append('$');
        }
        sb.append(enumClass.identifier.name);
        return Identifier.getIdentifier(sb.toString());
        // }}}
    }
    
    /**
     * This method adds a new enum map field.
     * 
     * @param	enumClass	the enum symbol.
     * 
     * @return	the created enum mapping field for the enum class symbol.
     */
    private FieldSymbol addNewEnumMap(RawClassSymbol enumClass) { 
        // {{{ EnumMapClassSymbol.addNewEnumMap(RawClassSymbol):FieldSymbol
        int enumMapIndex = 0;
        // Indices are tried from 0 upward until the name is not yet declared in this class scope,
        // so colliding enum names still get distinct fields. The field type is a one-dimensional
        // int array.
        for (;;enumMapIndex++) {
        	Identifier mapName = getEnumMapName(enumClass, enumMapIndex);
            FieldSymbol fs = (FieldSymbol)
         			classScope.lookupSpecificSymbolInScope(mapName, 2, true);
         	if (fs == null) {
         		// 4120 = static | final | synthetic
         		fs = new FieldSymbol(0, this, mapName, 
         							 ArraySymbol.getArrayType(TypeSymbol.intSymbol, 1), 
         							 0, (short) 4120, 
         					   		 null);
				fs.flags |= 0xffffa001;
         		addField(fs);
         		return fs;    
         	}	
        }	
        // }}}
    }
    
    /**
     * This method add a new enum descriptor.
     * 
     * @param	enumClass	the enum class for which we need an enum descriptor.
     * 
     * @return	EnumDescriptor	the created enum descriptor.
     */
    private EnumDescriptor addEnumDescriptor(RawClassSymbol enumClass) {
        // {{{ EnumMapClassSymbol.addEnumDescriptor(RawClassSymbol):EnumDescriptor
        EnumDescriptor enumDesc = new EnumDescriptor();
        enumDesc.enumClassSymbol = enumClass;
        enumDesc.enumConstList = new ArrayList();
        enumDesc.enumMapField = addNewEnumMap(enumClass);
        // New descriptors go to the head of the list. All lookups compare the enum class symbol by
        // identity.
        enumDesc.next = enumList;
        enumList = enumDesc;
        return enumDesc;
        // }}}
    }
    
    /**
     * This method retrieves the enum index
     * 
     * @param	enumClass		the enum class symbol.
     * @param	enumConstField	the enum field
     * 
     * @return	the 1-based index of the enum constant in the map.
     */
    int getEnumConst(RawClassSymbol enumClass, FieldSymbol enumConstField) { 
        // {{{ EnumMapClassSymbol.getEnumConst(RawClassSymbol, FieldSymbol):int
        EnumDescriptor enumDesc = enumList;
        // The first request for an enum creates its descriptor and map field. Positions are
        // 1-based, so 0 is never returned.
        while (enumDesc != null) {
        	if (enumDesc.enumClassSymbol == enumClass) {
        		break;
        	}
        	enumDesc = enumDesc.next;
        }
        if (enumDesc == null) {
		  	enumDesc = addEnumDescriptor(enumClass);
        	enumDesc.enumConstList.add(enumConstField);
        	return 1;	
		}
		int enumConstCnt = enumDesc.enumConstList.size();
		int i = 0;
		while (i < enumConstCnt) {
			// Constants are matched by identity, so a repeated request returns its existing
			// position. A new constant gets size + 1; for example, a third distinct constant gets
			// 3.
			if (enumConstField == enumDesc.enumConstList.get(i)) {
				return i + 1;
			}
			i++;
		}    
		enumDesc.enumConstList.add(enumConstField);
		return enumConstCnt + 1;
        // }}}
    }
    
    /**
     * This method returns the mapping field name for an enum class type.
     * 
     * @param	enumClass		the enum class symbol.
     * 
     * @return	the map name.
     */
    char[] getMapName(RawClassSymbol enumClass) { 
        // {{{ EnumMapClassSymbol.getMapName(RawClassSymbol):char[]
        EnumDescriptor enumDesc = enumList;
        while (enumDesc != null) {
        	if (enumDesc.enumClassSymbol == enumClass) {
        		return enumDesc.enumMapField.identifier.name;
        	}
        	enumDesc = enumDesc.next;
        }
        enumDesc = addEnumDescriptor(enumClass);
        return enumDesc.enumMapField.identifier.name;
        // }}}
    }   
}
