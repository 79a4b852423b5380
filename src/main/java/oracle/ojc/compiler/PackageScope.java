package oracle.ojc.compiler;

import java.util.ArrayList;

/**
 * A <code>PackageScope</code> is an extension of <code>StorageScope</code>
 * and contains a hashtable of symbols used in a specific package.  Lookups
 * that fail here fall back to the global scope.
 */
final class PackageScope extends StorageScope
{
  StorageScope outerScope;     // The enclosing scope
  PackageSymbol packageSymbol; // The package associated with this scope
  private boolean readFromDisk; // Has this package scope been populated yet?
  private static final int PACKAGE_SYMBOLTABLE_SIZE = 64;
  
  /**
   * A constructor that takes a parser and an outer scope reference and makes
   * a new scope with an initial size of PACKAGE_SYMBOLTABLE_SIZE.
   */
  PackageScope(Parser parser, StorageScope outerScope)
  {
    super(SC_PACKAGE, PACKAGE_SYMBOLTABLE_SIZE, parser);
    // outerScope must be non-null because isSubScopeOf and getOuterScope rely on it.
    assert (outerScope != null);
    this.outerScope = outerScope;
  }

  /**
   * Import all of the classes in this package into the current package
   * scope (import on demand).
   *
   * @param descriptor - The import descriptor of the import statement.
   * @param pos - The position in the source code where the package was imported.
   * @param explicitImport - true if the import was written in the source,
   *                         false for an automatic import
   */
  void importPackage(ImportDescriptor descriptor, int pos, boolean explicitImport)
  {
    // readPackage runs before the table is walked so that the scope is populated. Only explicit
    // imports report a package that yields nothing.
    if (!GlobalScope.hasClass(this) && explicitImport)
    {
      parser.error(Message.errorDirectoryAccessError, pos, false,
                   packageSymbol.errorName());
    }
    Symbol[] symbolTable = (Symbol[]) this.symbolTable;
    for (int i = 0, size = symbolTable.length; i < size; i++)
    {
      // Walks every hash bucket and its chain through nextHashed.
      for (Symbol symbol = symbolTable[i]; symbol != null;
           symbol = symbol.nextHashed)
      {
        if ((symbol.kind & 0x24) == 32)   // class symbols only
        {
          RawClassSymbol classSymbol = (RawClassSymbol) symbol;
          if (explicitImport)
          {
            /* If the class is already declared or imported, then do not
             * add the import entry for the class, unless the existing one
             * is an automatic import.*/
            ImportSymbol existingImport;
            // An existing import of the same class only draws a duplicate warning. An automatic
            // import is overridden by a new explicit entry. An import of a different class with
            // the same name is kept, and nothing is added.
            if ((existingImport = 
                 parser.currentPackageScope.
                 lookupImportSymbol(classSymbol.identifier, 
                                    (byte)32)) != null)
            {
              if (existingImport.importedSymbol == classSymbol)
              {
                parser.warning(null, Message.warningDuplicateImport,
                               pos, existingImport.errorName());
              }
              else if ((existingImport.flags & 4) != 0) 
              {
                /*if import symbol is of automatic type, then we can over write 
                  it*/
                ImportSymbol newSym = new ImportSymbol(0, classSymbol,
                                                       descriptor);
                newSym.flags |= 5;
                descriptor.importSymbolList.add(newSym);
                parser.currentPackageScope.enterSymbol(newSym);                
              }
            }
            else if (parser.currentPackageScope.
                     lookupSpecificSymbolInScope(classSymbol.identifier, 
                                                 32, false)
                                                   == null)
            {
              ImportSymbol newSym = new ImportSymbol(0, classSymbol,
                                                     descriptor);
              newSym.flags |= 5;
              descriptor.importSymbolList.add(newSym);
              parser.currentPackageScope.enterSymbol(newSym);
            }            
          }
          else
          {
            // Automatic imports are not added to descriptor.importSymbolList and are not checked
            // for duplicates.
            ImportSymbol newSym = new ImportSymbol(0, classSymbol, descriptor);
            newSym.flags |= 4;   // automatic import
            parser.currentPackageScope.enterSymbol(newSym);
          }
        }
      }
    }
  }

  /*
   * Get the package classes from the disk.
   */
  boolean readPackage()
  {
    if (readFromDisk)
    {
      return true;
    }
    boolean anyClass = false; // did it find ANY classes in the package?
    boolean classEntered = false; // was a class file symbol entered?
    // This is set before searching, so a package that yields nothing returns false only on the
    // first call. Later calls return true without rereading.
    readFromDisk = true;  // true for this package

    // Get the directory contents from the compiler.
    ArrayList packageDirectoryContents = 
    parser.options.findClassesInPackage(packageSymbol);

    // anyClass becomes true whenever a list is returned, even an empty one.
    if (packageDirectoryContents != null)
    {
      anyClass = true;
      int i = packageDirectoryContents.size();
      while (--i >= 0)
      {
        Identifier classId = (Identifier)packageDirectoryContents.get(i);
        Symbol symbol;
        // Names with '$' after the first character are skipped. A leading '$' gives lastIndexOf 0
        // and is kept. Symbols already in scope are not replaced.
        if (((symbol = lookupSymbolInScope(classId, false)) == null) &&
            (classId.toString().lastIndexOf('$') <= 0))
        {           
          symbol = new RawClassSymbol(
            0, classId, (short)1, null, null, false, false);          
          enterSymbol(symbol);
          classEntered = true;
        }
      }
    }
    // Sources are consulted only when no new class-file symbol was entered, which includes the
    // case where every class file was already in scope. Source names are not filtered for '$'.
    if (!classEntered)  // Try java files
    {
      ArrayList packageDirectoryContentsJava = 
        parser.options.findSourcesInPackage(packageSymbol);

      if (packageDirectoryContentsJava != null)
      {
        anyClass = true;
        int i = packageDirectoryContentsJava.size();
        while (--i >= 0)
        {
          Identifier classId = 
          (Identifier)packageDirectoryContentsJava.get(i);

          Symbol symbol;
          if ((symbol = lookupSymbolInScope(classId, false)) == null )
          {
            symbol = new RawClassSymbol(
                0, classId, (short)1, null, null, false, 
                false);                                 
            enterSymbol(symbol);
          }
        }
      }
    }
    return anyClass;
  }

  /**
   * An overridden lookupSymbol function that first checks the package scope
   * and then checks the global scope.
   *
   * @param id - The name of the symbol.
   */
  Symbol lookupSymbol(Identifier id, boolean useProtected)
  {
    // Package entries shadow global ones of the same name.
    Symbol symbol;
    if ((symbol = lookupSymbolInScope(id, useProtected)) != null)
      return symbol;
    else
      return parser.globalScope.lookupSymbol(id, useProtected);
  }

  /**
   * An overridden lookupSpecificSymbol function that checks the package scope
   * and then, if that fails, then checks the global scope.
   *
   * @param id - The name of the symbol.
   * @param flags - Do we want packages, raw classes, etc.?
   */
  Symbol lookupSpecificSymbol(Identifier id, int flags, 
                              boolean useProtected)
  {
    Symbol symbol;
    if ((symbol = lookupSpecificSymbolInScope(id, flags, useProtected)) 
        != null)
      return symbol;
    else
      return parser.globalScope.lookupSpecificSymbol(id, flags, 
                                                     useProtected);
  }

  /**
   *  Get a printable description of this scope's symbol.
   */
  String errorName()
  {
    return packageSymbol.errorName();
  }

  /**
   * Is this the same or within the given scope?
   */
  boolean isSubScopeOf(Scope possibleSuperScope)
  {
    if (this == possibleSuperScope)
      return true;

    return outerScope.isSubScopeOf(possibleSuperScope);
  }

  /**
   * Return the enclosing scope.
   */
  Scope getOuterScope()
  {
    return outerScope;
  }
}
